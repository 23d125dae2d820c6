/*
 * Tests whether a latitude/longitude lies inside a coarse polygon around China's border region.
 * The static initializer copies the vertex table into Point2 objects and records its bounding box.
 * contains rejects points outside that box, then counts how many polygon edges a ray from the
 * point crosses; an odd count means inside.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.List;

/** 中国周边区域 */
public final class ChinaBorder
{
  //中国周边区域坐标的近似采样
  private static double[][] polygon={{53.540307,122.380829},{53.399707,120.821285},{52.749594,119.919891},{49.951220,116.580048},{47.901614,115.437469},{47.070122,118.381805},{45.213004,112.009735},{42.714732,107.834930},{42.779275,100.100555},{42.908160,96.497040},{44.433780,95.442352},{45.614037,91.091766},{47.606163,91.003876},{49.439557,87.180634},{47.398349,82.961884},{44.964798,79.753876},{42.358544,79.885712},{40.513799,73.689423},{36.562600,73.758774},{33.760882,76.457977},{31.989442,77.688446},{28.497661,84.280243},{27.166695,88.394279},{26.755421,92.118645},{27.936181,97.379379},{24.166802,97.115707},{21.350781,99.972153},{21.105000,101.707993},{23.120154,105.355453},{21.915019,106.646605},{21.350781,107.684555},{16.762468,109.002914},{18.729502,111.174774},{21.268900,112.782211},{22.998852,117.176743},{25.019304,119.973391},{27.117813,120.890121},{27.761330,121.821041},{30.097613,123.451653},{33.155948,120.999985},{35.209722,120.143051},{36.914764,122.913322},{39.842286,124.273911},{41.294317,128.272934},{42.815551,131.197872},{45.026950,133.172836},{48.048710,135.040512},{48.618385,134.337387},{47.886881,131.700668},{49.196064,130.536118},{50.708634,127.613754},{53.133590,125.833969},{53.657661,123.329086}};
  /**
   * Starting min at 360 and max at -360 lets the first vertex set both. Despite the names,
   * minX/maxX bound latitude and minY/maxY bound longitude.
   */
  private static double minY=360,minX=360,maxY=-360,maxX=-360;
  private static List<Point2> borderPoints=new ArrayList<Point2>();
  static {initBounds();}
  private static void initBounds()
  {
    for(int k=0;k<polygon.length;k++)
    {
      double x=polygon[k][0],y=polygon[k][1];
      if (x < minX) minX = x;
      if (x > maxX) maxX = x;
      if (y < minY) minY = y;
      if (y > maxY) maxY = y;
      borderPoints.add(new Point2(x, y));
    }
  }
  public static boolean contains(double lat,double lng)
  {
    //边界剪枝，减少计算
    if(lat < minX || lng < minY || lat > maxX || lng > maxY) return false;
    double x = lat, y = lng;
    int intersectCount = 0;
    Point2 p1 = borderPoints.get(0);
    int size=borderPoints.size();
    // i runs up to size inclusive, and i % size wraps back to vertex 0, so the closing edge from
    // the last vertex to the first is tested too.
    for(int i = 1; i <= size; i ++){
      Point2 p2 = borderPoints.get(i % size);
      // The half-open latitude range (min, max] counts a vertex shared by two edges only once. The
      // point must also lie at or below the edge's larger longitude.
      if(x > Math.min(p1.x, p2.x) && x <= Math.max(p1.x, p2.x) && y <= Math.max(p1.y, p2.y)){
        if(p1.x != p2.x){
          // xinters is the edge's longitude at the point's latitude; the edge counts when the
          // point lies at or west of it. Edges with equal latitudes are skipped, which also avoids
          // dividing by zero.
          double xinters = (x - p1.x) * (p2.y - p1.y) / (p2.x - p1.x) + p1.y;
          if(p1.y == p2.y || y <= xinters){
            intersectCount ++;
          }
        }
      }
      p1 = p2;
    }
    return  (intersectCount % 2 != 0);
  }//end -- contains(...)

  static final class Point2
  {
    double x, y;
    public Point2(double x, double y)
    {
      this.x = x;
      this.y = y;
    }
  }
}
