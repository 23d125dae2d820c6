/*
 * Keeps the application Context in a static volatile field for process-wide use. init must run
 * before getAppContext, which throws NullPointerException until then; the separate initialized
 * flag is set only by setInitialized.
 */
package app.ar.classify;

import android.content.Context;

/** 组件Context持有者 */
public final class AppContext
{
  /** 初始化 {@link Context} 持有者 */
  public synchronized static final void init(Context context)
  {
    // Stores a context only while none usable is held, so later init calls with other contexts are
    // ignored.
    if(AppContext.context==null||AppContext.context.getApplicationContext()==null)
    {
      if(context!=null&&context.getApplicationContext()!=null) AppContext.context=context.getApplicationContext();
      else throw new NullPointerException("context cannot be null.");
    }
  }
  /** 获取 Context */
  public synchronized static final Context getAppContext()
  {
    if (context != null)
    {
      return context;
    }
    throw new NullPointerException("u should init first.");
  }
  public static final void setInitialized(){initialized=true;}

  private static volatile Context context;
  protected static volatile boolean initialized=false;
}
