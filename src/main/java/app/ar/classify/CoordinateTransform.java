/*
 * Converts between WGS-84 latitude/longitude and north/east metre offsets from a reference point
 * using ellipsoid radii at the reference latitude. It also converts WGS-84 to GCJ-02, either
 * through a closed-form offset formula or through a reflective library call, and provides an
 * iterative inverse. Points outside the ChinaBorder polygon pass through both GCJ-02 paths
 * unchanged. Several methods write through the shared static scratch array, so calls must not
 * overlap across threads, and results must be read before the next call.
 */
package app.ar.classify;

import java.util.Arrays;

public final class CoordinateTransform
{
  /**
   * Two-slot work array. It is also the output passed to the reflective call, which is why
   * reflectParamTypes takes its class.
   */
  public static final double[] scratch =new double[2];
  public static final GeoPoint scratchPoint =new GeoPoint();

  /** 通过WGS84参考点 {@code (bkPtLat,bkPtLon)} 计算 ({@code lat.lng}) 相对于参考点的大地坐标差 */
  public static void projectToMeters(double[] dstXY,double lat,double lng,double bkPtLat,double bkPtLon)
  {
    // Zero offsets give plain metre differences from the reference point.
    projectToMetersOffset(dstXY,lat,lng,bkPtLat,bkPtLon,0.0D,0.0D);
  }
  /** 通过WGS84参考点 {@code (bkPtLat,bkPtLon)} 计算 ({@code lat.lng}) 相对于参考点的大地坐标偏移<p> */
  private static void projectToMetersOffset(double[] dstXY,double lat,double lng,double bkPtLat,double bkPtLon,
                                            double offsetX,double offsetY){
    //简化WGS84椭球体计算，以测量地球两点的长度
    double phi=Math.toRadians(bkPtLat);
    double temp=Math.sin(phi),sec2=temp*temp;
    // N is the prime-vertical radius from the WGS-84 semi-major axis and eccentricity squared.
    // phi_r is the reciprocal of the meridian radius N(1-e²)/(1-e²sin²φ), and lambda_r is the
    // reciprocal of the parallel radius N·cosφ.
    double N=6378137.0 / Math.sqrt(1.0 - sec2 * 0.0066943799901413165);
    double E2=1.0 / N;
    double phi_r=1.0 / (N * 0.9933056200098587 / (1.0 - sec2 * 0.0066943799901413165));
    double lambda_r=E2 / Math.cos(phi);
    // rotation is fixed at 0, so cos is 1 and sin is 0, and the outputs reduce to north and east
    // metres plus the offsets.
    double rotation=0.0;
    // atan(1/radius) in degrees is the degrees per metre. For example, at the equator the meridian
    // radius is about 6,335,439 m, about 9.04e-6°/m, so a latitude difference of 0.001° gives
    // about 110.6 m north.
    double dLat=(lat - bkPtLat) / Math.toDegrees(Math.atan(phi_r));
    double dLon=(lng - bkPtLon) / Math.toDegrees(Math.atan(lambda_r));
    dstXY[0] =Math.cos(rotation) * dLat + Math.sin(rotation) * dLon + offsetX;
    dstXY[1] =-Math.sin(rotation) * dLat + Math.cos(rotation) * dLon + offsetY;
  }
  public static void projectFromOrigin(GeoPoint dstLatLon,double x,double y,double[] origin)
  {
    // origin uses the layout that setOrigin writes: [lat, lon, offsetX, offsetY]. x and y are
    // passed in as latitude and longitude, and the resulting metre values plus the offsets go into
    // dstLatLon.
    double latOri=origin[0],lonOri=origin[1],offsetX=origin[2],offsetY=origin[3];
    projectToMetersOffset(scratch,x,y,latOri,lonOri,offsetX,offsetY);
    dstLatLon.setLatLng(scratch[0],scratch[1]);
  }

  /**
   * 与{@link #projectToMeters(double[], double, double, double, double)}正好相反，用于处理逆运算<p>
   * 由相对参考点的大地坐标偏移计算经纬度
   */
  public static void metersToLatLng(double[] latLng,double xMeter,double yMeter,double oriLat,double oriLon)
  {
    double phi0=Math.toRadians(oriLat),rotation=0.0;
    double rotatedX=Math.cos(rotation)*xMeter -Math.sin(rotation)*yMeter;
    double rotatedY=Math.sin(rotation)*xMeter +Math.cos(rotation)*yMeter;
    double temp=Math.sin(phi0),sec2=temp*temp;
    double N=6378137.0 / Math.sqrt(1.0 - sec2 * 0.0066943799901413165);
    double E2=1.0 / N;
    double phi_r=1.0 / (N * 0.9933056200098587 / (1.0 - sec2 * 0.0066943799901413165));
    double lambda_r=E2 / Math.cos(phi0);
    // Inverse of the projection: metres times degrees per metre. At the equator, 110.6 m north
    // adds about 0.001° of latitude.
    double dLat=rotatedX * Math.toDegrees(Math.atan(phi_r));
    double dLon=rotatedY * Math.toDegrees(Math.atan(lambda_r));
    double latRes=oriLat+dLat,lngRes=oriLon+dLon;
    latLng[0]=latRes;
    latLng[1]=lngRes;
  }
  /** {@link #metersToLatLng(double[], double, double, double, double)} 的结果写入 {@code dstLatLon} */
  public static void metersToLatLngInto(GeoPoint dstLatLon,double x,double y,double _bkPtLat,double _bkPtLon)
  {
    metersToLatLng(scratch,x,y,_bkPtLat,_bkPtLon);
    dstLatLon.setLatLng(scratch[0],scratch[1]);
  }

  public static void setOrigin(double[] origin, double lat, double lng, double offsetX, double offsetY)
  {
    // origin must have at least four slots.
    origin[0] = lat;
    origin[1] = lng;
    origin[2] = offsetX;
    origin[3] = offsetY;
  }
  /** 通过反射调用原生库对坐标编码 */
  public static void encryptCoordinate(GeoPoint dstCoord,double lat,double lng)
  {
    // Points outside the polygon are copied through unchanged, and no library is needed for them.
    if (!ChinaBorder.contains(lat, lng))
    {
      dstCoord.setLatLng(lat, lng);
      return;
    }
    boolean excepted=false;
    try
    {
      // Class.forName throws rather than returning null when the class is missing, so that case is
      // handled in the catch block.
      Class<?> aClass=Class.forName("com.tencent.tencentmap.lbssdk.service.e");
      excepted=aClass==null;
      if(!excepted)
      {
        // Scales to millionths of a degree, truncating toward zero.
        int latTemp=(int)(lat * 1.0e6),lngTemp=(int)(lng * 1.0e6);
        //由摘要字符串的各字符累加出异或密钥
        int key=0;
        // Each digest character adds to the key: uppercase letters add 0–25, lowercase 64–89,
        // digits 128–137, and any other character 256.
        String digest=Logger.digest("tencent_loc_lib","MD5");
        for(int i=0;i<digest.length();i++)
        {
          char cs=digest.charAt(i);
          int tmp=256;
          if(cs>='A'&&cs<='Z') tmp=cs-65;
          if(cs>='a'&&cs<='z') tmp=cs-97+64;
          if(cs>='0'&&cs<='9') tmp=cs+128-48;
          key+=tmp;
        }
        latTemp^=key;
        lngTemp^=key;
        // Cleared so that values from an earlier call cannot be taken as this result if the target
        // writes nothing.
        Arrays.fill(scratch,0.0D);
        Logger.invokeMethod(aClass, null,"b",reflectParamTypes,new Object[]{latTemp,lngTemp,scratch});
        dstCoord.setLatLng(scratch[0],scratch[1]);
      }
    }catch(Exception e)
    {
      excepted=true;
    }
    // Any reflective failure surfaces as IllegalStateException, so callers need to catch it or use
    // wgs84ToGcj02 instead.
    if(excepted)
    {
      throw new IllegalStateException("invoke method \"com.tencent.tencentmap.lbssdk.service.e.b()\" error.");
    }
  }//end -- encryptCoordinate(GeoPoint dstCoord,double lat,double lng)

  /**
   * The types (int, int, double[]) select the target method's overload. The field is declared
   * after scratch, so scratch is already set when this static initializer runs.
   */
  private static Class[] reflectParamTypes=new Class[]{int.class,int.class,scratch.getClass()};

  /** GCJ02 编码坐标 */
  public static void wgs84ToGcj02(GeoPoint dst, double wgsLat, double wgsLng)
  {
    if(!ChinaBorder.contains(wgsLat, wgsLng))
    {
      dst.setLatLng(wgsLat, wgsLng);
      return;
    }
    // x is longitude and y is latitude; both offset polynomials are centred on 105°E, 35°N.
    double x=wgsLng, y=wgsLat;
    double mgsLat, mgsLng;
    double a=6378137.0D;
    double ee=0.00669342162296594323;
    double[] dOut=scratch;
    Arrays.fill(scratch, 0.0D);
    double tLatTemp = -100.0D + 2.0D * (x - 105.0D) + 3.0D * (y - 35.0D) + 0.2D * (y - 35.0D) * (y - 35.0D) + 0.1D * (x - 105.0D) * (y - 35.0D) + 0.2D * Math.sqrt(Math.abs(x - 105.0D)) + (20.0D * Math.sin(6.0D * (x - 105.0D) * 3.14159265358979324D) + 20.0D * Math.sin(2.0D * (x - 105.0D) * 3.14159265358979324D)) * 2.0D / 3.0D + (20.0D * Math.sin((y - 35.0D) * 3.14159265358979324D) +
            40.0D * Math.sin((y - 35.0D) / 3.0D * 3.14159265358979324D)) * 2.0D / 3.0D + (160.0D * Math.sin((y - 35.0D) / 12.0D * 3.14159265358979324D) + 320.0D * Math.sin((y - 35.0D) * 3.14159265358979324D / 30.0D)) * 2.0D / 3.0D;
    double tLngTemp = 300.0D + (x - 105.0D) + 2.0D * (y - 35.0D) + 0.1D * (x - 105.0D) * (x - 105.0D) + 0.1D * (x - 105.0D) * (y - 35.0D) + 0.1D * Math.sqrt(Math.abs(x - 105.0D)) + (20.0D * Math.sin(6.0D * (x - 105.0D) * 3.14159265358979324D) + 20.0D * Math.sin(2.0D * (x - 105.0D) * 3.14159265358979324D)) * 2.0D / 3.0D + (20.0D * Math.sin((x - 105.0D) * 3.14159265358979324D) + 40.0D * Math
            .sin((x - 105.0D) / 3.0D * 3.14159265358979324D)) * 2.0D / 3.0D + (150.0D * Math.sin((x - 105.0D) / 12.0D * 3.14159265358979324D) + 300.0D * Math.sin((x - 105.0D) / 30.0D * 3.14159265358979324D)) * 2.0D / 3.0D;
    double radLat = y / 180.0D * 3.14159265358979324D;
    double magic = Math.sin(radLat);
    double magicTemp=1.0D - ee * magic * magic;
    double sqrtMagity=Math.sqrt(magicTemp);
    //6335445.439889961 = a * (1 - ee)
    dOut[0]=tLatTemp * 180.0D / (6335445.439889961D / (sqrtMagity * magicTemp) * 3.14159265358979324D);
    // The longitude offset is scaled by the parallel radius a/sqrt(1-ee·sin²)·cos(lat) instead.
    dOut[1]=tLngTemp * 180.0D / (a / sqrtMagity * Math.cos(radLat) * 3.14159265358979324D);
    mgsLat=y + dOut[0];
    mgsLng=x + dOut[1];
    dst.setLatLng(mgsLat, mgsLng);
  }//end -- wgs84ToGcj02(GeoPoint dst,double wgsLat,double wgsLng)

  /** GCJ-02 back to WGS-84: the WGS-84 point whose GCJ-02 offset lands on ({@code gcjLat,gcjLng}) */
  public static void gcj02ToWgs84(GeoPoint dst, double gcjLat, double gcjLng)
  {
    double lat=gcjLat, lng=gcjLng;
    // Fixed-point inverse: each round applies the forward transform to the current guess and moves
    // the guess back by how far its result misses the target. Outside the polygon the forward
    // transform is the identity, so the miss is 0 and the input returns unchanged. dst serves as a
    // work value until the final setLatLng.
    for(int i=0;i<5;i++)
    {
      wgs84ToGcj02(dst, lat, lng);
      lat-=dst.latitude-gcjLat;
      lng-=dst.longitude-gcjLng;
    }
    dst.setLatLng(lat, lng);
  }
}
