/*
 * Formats double and float arrays as comma-separated decimals at a given scale, with or without
 * brackets, nests those strings for 2-D arrays, and zeroes matrices in place.
 */
package app.ar.classify;

import java.util.Arrays;

/** 数组基础工具箱 */
public final class ArrayUtils
{
  public static final byte[] EMPTY_BYTES=new byte[0];

  public static String toString(final double[] array,final int scale,boolean wrapped)
  {
    if (array == null) return "null";
    int iMax;
    // iMax is -1 only for an empty array, which becomes "[]" or "" depending on wrapped.
    if ((iMax=array.length-1)==-1) return wrapped?"[]":"";
    StringBuilder b=new StringBuilder();
    if(wrapped) b.append('[');
    // No loop bound is needed: the return at i == iMax ends the loop, so two elements give "[a,b]"
    // with no trailing comma.
    for(int i=0;;i++)
    {
      b.append(Logger.formatDecimal(array[i],scale));
      if (i==iMax) return wrapped?b.append(']').toString():b.toString();
      b.append(",");
    }
  }

  public static String toString(final float[] array,final int scale,boolean wrapped)
  {
    if (array == null) return "null";
    int iMax;
    if ((iMax=array.length-1)==-1) return wrapped?"[]":"";
    StringBuilder b=new StringBuilder();
    if(wrapped) b.append('[');
    for(int i=0;;i++)
    {
      b.append(Logger.formatDecimal(array[i],scale));
      if (i==iMax) return wrapped?b.append(']').toString():b.toString();
      b.append(",");
    }
  }

  public static String toNestedString(final double[][] array,final int scale)
  {
    if(array!=null)
    {
      StringBuilder sb=new StringBuilder("[");
      for(int i=0;i<array.length;i++)
      {
        // A null row appears as "null" inside the outer brackets.
        sb.append(toString(array[i],scale,true));
        if(i!=array.length-1) sb.append(",");
      }
      sb.append("]");
      return sb.toString();
    }
    return "null";
  }

  public static void zeroAll(double[][] matrix)
  {
    // The matrix and each of its rows must be non-null, or Arrays.fill throws.
    for(int i=0;i<matrix.length;i++) Arrays.fill(matrix[i],0.0);
  }
}
