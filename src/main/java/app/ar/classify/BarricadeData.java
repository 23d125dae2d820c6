/*
 * Plain holder for one floor's blocked-cell grid, with its building, origin, grid size and
 * threshold, as filled by IndoorRoadFiles.loadBarricade.
 */
package app.ar.classify;

public final class BarricadeData {
    public boolean[][] barricades = null;
    public String buildingId;
    public String dataType;
    public int[] gridSize;
    public double originX;
    public double originY;
    public double threshold;
}
