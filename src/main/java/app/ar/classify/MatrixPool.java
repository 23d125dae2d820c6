/*
 * Pools Matrix objects in two separate caches under one lock. Non-square matrices go into an
 * area-sorted list plus an insertion-order list, capped at maxSize total elements, with the oldest
 * dropped first. Square matrices go into per-dimension buckets of up to ten each, with their own
 * element count keySize.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** {@link Matrix} 数据池 */
public final class MatrixPool
{
  private MatrixPool(){}
  /** 获取 {@link MatrixPool} 单例 */
  public static MatrixPool getInstance(){return INSTANCE;}
  private static MatrixPool INSTANCE=new MatrixPool();

  /** 记录顺序，用于添加了顺序缓存 */
  private final List<Matrix> insertionOrder=new ArrayList<>(32);
  private final List<Matrix>      sizeSorted=new ArrayList<>(32);

  /**
   * Both totals count matrix elements, not bytes; the 10240 cap is shared by both caches but each
   * cache checks it against its own total.
   */
  private int totalSize=0,maxSize=10*1024;
  public final synchronized Matrix getItem(int rows,int cols)
  {
    // Non-square requests need an exact rows and cols match found by a linear scan; a miss builds
    // a new matrix, which never enters the pool until returned.
    if (rows!= cols)
    {
      for(int i=0;i<sizeSorted.size();i++)
      {
        Matrix item;
        if((item=sizeSorted.get(i)).rows==rows&&item.cols==cols)
        {
          totalSize-=rows*cols;
          sizeSorted.remove(i);
          insertionOrder.remove(item);
          return item;
        }
      }
      //缓存不够时的弹性设计
      return new Matrix(rows,cols);
    }else
    {
      //当rows=cols时，按尺寸缓存
      List<Matrix> bucket;
      if(AppUtils.isEmptyCollection((bucket=buckets.get(rows))))
      {
        //缓存不够时的弹性设计
        return new Matrix(rows,cols);
      }
      // Takes the most recently returned matrix from the bucket and subtracts its n*n elements
      // from keySize.
      int size=rows*cols;
      keySize-=size;
      return bucket.remove(bucket.size()-1);
    }
  }
  /** 归还实例，归还前会清零 */
  public final synchronized void returnItem(Matrix item)
  {
    int size=item==null?0:item.rows*item.cols;
    // Null items and matrices of more than 10240 elements are dropped, not pooled.
    if (item != null && size <= maxSize)
    {
      //强制Matrix归零
      Logger.setZero(item);
      if (item.rows!= item.cols)
      {
        //编号
        insertionOrder.add(item);
        //大小排序
        int insertAt;
        // A negative binarySearch result encodes the insertion point as -(point)-1, so -3 means
        // index 2; equal areas may land on either side.
        if ((insertAt = Collections.binarySearch(sizeSorted, item, sizeComparator)) < 0)
        {
          insertAt = -insertAt - 1;
        }
        sizeSorted.add(insertAt, item);
        totalSize += size;
        trimToSize();
      } else
      {
        //当rows=cols时，按尺寸缓存
        List<Matrix> bucket;
        if ((bucket = buckets.get(item.rows)) == null)
        {
          bucket = new ArrayList<>();
          buckets.put(item.rows, bucket);
        }
        //每个尺寸最多缓存10个
        if (bucket.size() >= 10) return;
        keySize += size;
        bucket.add(item);
        trimKeyed();
      }
    }
  }
  /** 批量归还实例，归还前会清零 */
  public final synchronized void returnItems(Matrix... items)
  {
    for (Matrix item:items) returnItem(item);
  }

  //缩小容量
  private synchronized void trimToSize()
  {
    // Evicts from the head of insertionOrder, e.g. a total of 10300 removes the oldest matrices
    // until at most 10240 remain.
    while(totalSize>maxSize)
    {
      Matrix item=insertionOrder.remove(0);
      sizeSorted.remove(item);
      totalSize-=item.rows*item.cols;
    }
  }
  //按面积升序排列Matrix
  private static Comparator<Matrix> sizeComparator=new Comparator<Matrix>()
  {
    @Override public final int compare(Matrix b1,Matrix b2)
    {
      // Compares by area only, so 2x3 and 3x2 rank as equal.
      return b1.rows*b1.cols-b2.rows*b2.cols;
    }
  };

  //按尺寸缓存
  private final HashMap<Integer,List<Matrix>> buckets=new HashMap<>();
  private int keySize=0;

  private synchronized void trimKeyed()
  {
    // Walks buckets in HashMap order and removes from each bucket's front until keySize fits, so
    // which sizes lose items does not depend on age.
    for(Map.Entry<Integer,List<Matrix>> entry:buckets.entrySet())
    {
      if(keySize <= maxSize) break;
      List<Matrix> bucket;
      if (AppUtils.isEmptyCollection((bucket = entry.getValue()))) continue;

      int size=entry.getKey()*entry.getKey();
      for(Iterator<Matrix> iter=bucket.iterator();iter.hasNext()&&keySize>maxSize;)
      {
        //逐个删除
        iter.next();
        iter.remove();
        keySize -= size;
      }
    }
  }//end -- trimKeyed()
}
