/*
 * Singleton pool of reusable double arrays. returnBuffer zeroes an array and records it both in
 * arrival order and sorted by length, and getBuffer returns a pooled array of exactly the
 * requested length or allocates a new one. The total pooled element count is capped at 4096 by
 * evicting the oldest arrays first.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** double 数组池 */
public final class DoubleArrayPool
{
  private DoubleArrayPool(){}
  /** 获取单例 */
  public static DoubleArrayPool getInstance(){return INSTANCE;}
  private static DoubleArrayPool INSTANCE=new DoubleArrayPool();

  private final List<double[]> insertionOrder=new ArrayList<double[]>(32);
  private final List<double[]>      sizeSorted=new ArrayList<double[]>(32);
  /**
   * Both sizes count elements, not bytes, so the cap is 4096 doubles, which is 32 KiB of data.
   */
  private int totalSize=0,maxTotalSize=4*1024;
  public final synchronized double[] getBuffer(int size)
  {
    for(int i=0;i<sizeSorted.size();i++)
    {
      double[] buffer;
      // Only an exact length matches; a request for 3 elements never reuses a pooled array of 4.
      if((buffer=sizeSorted.get(i)).length==size)
      {
        totalSize-=buffer.length;
        sizeSorted.remove(i);
        insertionOrder.remove(buffer);
        return buffer;
      }
    }
    return new double[size];
  }
  public final synchronized void returnBuffer(double[] buffer)
  {
    // Arrays longer than the cap are dropped, since trimToSize would evict them immediately.
    if (buffer == null || buffer.length > maxTotalSize) return;
    //归零
    Arrays.fill(buffer, 0.0D);
    //编号
    insertionOrder.add(buffer);
    //大小排序
    int insertAt;
    // A negative result encodes -(insertion point)-1, which keeps sizeSorted in ascending length
    // order.
    if((insertAt=Collections.binarySearch(sizeSorted,buffer,sizeComparator))<0)
    {
      insertAt=-insertAt-1;
    }
    sizeSorted.add(insertAt,buffer);
    totalSize+=buffer.length;
    trimToSize();
  }
  /** 回收数组 */
  public final synchronized void returnBuffers(double[]... buffers)
  {
    // Null elements are skipped by returnBuffer, but a null buffers array itself throws
    // NullPointerException.
    for (double[] buffer:buffers) returnBuffer(buffer);
  }
  //缩小容量
  private synchronized void trimToSize()
  {
    while(totalSize>maxTotalSize)
    {
      // Trimming after each insert keeps totalSize at or below the cap, evicting the oldest array
      // first.
      double[] buffer=insertionOrder.remove(0);
      sizeSorted.remove(buffer);
      totalSize-=buffer.length;
    }
  }
  //按长度升序排列double数组
  private static Comparator<double[]> sizeComparator=new Comparator<double[]>()
  {
    @Override public final int compare(double[] b1,double[] b2)
    {
      return b1.length-b2.length;
    }
  };
}
