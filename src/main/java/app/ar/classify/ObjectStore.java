/*
 * Process-wide string-keyed map for sharing arbitrary objects, with every access synchronized on
 * the class.
 */
package app.ar.classify;

import java.util.HashMap;

/**
 * 资源存放<p>
 * 用户可根据此类存放各种临时资源
 */
public final class ObjectStore
{
  public synchronized static <T>T get(String key,T defaultValue)
  {
    // A key mapped to null returns defaultValue, the same as a missing key. The cast is unchecked,
    // so a wrong T fails later at the caller.
    if(store.get(key)==null) return defaultValue;
    return (T)store.get(key);
  }

  public synchronized static <T>void put(String key,T val)
  {
    store.put(key,val);
  }
  public synchronized static void remove(String name)
  {
    store.remove(name);
  }

  private static final HashMap<String,Object> store=new HashMap<String,Object>();
}
