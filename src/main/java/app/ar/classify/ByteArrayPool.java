/*
 * Singleton pool of reusable byte arrays. returnBuffer zeroes an array and records it in two
 * lists, one in arrival order and one sorted by length. getBuffer hands back a pooled array of
 * exactly the requested length, or a new one. Pooled bytes are capped at 10 KiB by evicting the
 * oldest arrays first.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 字节数组池 */
public final class ByteArrayPool
{
  private ByteArrayPool(){}
  /** 获取单例 */
  public static ByteArrayPool getInstance(){return INSTANCE;}
  private static ByteArrayPool INSTANCE=new ByteArrayPool();

  private final List<byte[]> insertionOrder=new ArrayList<byte[]>(32);
  private final List<byte[]>      sizeSorted=new ArrayList<byte[]>(32);
  /**
   * totalSize is the sum of lengths of the arrays held, and both lists always hold the same
   * arrays.
   */
  private int totalSize=0,maxTotalSize=10*1024;
  public final synchronized byte[] getBuffer(int size)
  {
    // Only an exact length matches: if a 128-byte array is pooled, a request for 100 allocates a
    // new array.
    for(int i=0;i<sizeSorted.size();i++)
    {
      byte[] buffer;
      if((buffer=sizeSorted.get(i)).length==size)
      {
        totalSize-=buffer.length;
        sizeSorted.remove(i);
        // List.remove(Object) compares byte arrays by identity, so this removes exactly the array
        // taken from sizeSorted.
        insertionOrder.remove(buffer);
        return buffer;
      }
    }
    return new byte[size];
  }
  public final synchronized void returnBuffer(byte[] buffer)
  {
    // An array longer than the cap is dropped, since trimToSize would evict it at once anyway.
    if (buffer == null || buffer.length > maxTotalSize) {
      return;
    }
    //归零
    Arrays.fill(buffer, (byte) 0);
    //编号
    insertionOrder.add(buffer);
    //大小排序
    int insertAt;
    // With equal lengths present, binarySearch returns one of their indexes. A miss returns
    // -(insertion point)-1, which the next line turns back into an index.
    if((insertAt=Collections.binarySearch(sizeSorted,buffer,sizeComparator))<0)
    {
      insertAt=-insertAt-1;
    }
    sizeSorted.add(insertAt,buffer);
    totalSize+=buffer.length;
    trimToSize();
  }
  //缩小容量
  private synchronized void trimToSize()
  {
    while(totalSize>maxTotalSize)
    {
      byte[] buffer=insertionOrder.remove(0);
      sizeSorted.remove(buffer);
      totalSize-=buffer.length;
    }
  }
  //按长度升序排列byte数组
  private static Comparator<byte[]> sizeComparator=new Comparator<byte[]>()
  {
    @Override public final int compare(byte[] b1,byte[] b2)
    {
      return b1.length-b2.length;
    }
  };
}
