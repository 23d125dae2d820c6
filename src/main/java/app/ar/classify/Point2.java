package app.ar.classify;

/**
 * A point in a plane.
 */
public class Point2 {
    public double posX;
    public double posY;
}
