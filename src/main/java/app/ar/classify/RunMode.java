/*
 * Holds a global integer run mode, starting at Level.ONE, read and written under the class lock;
 * setMode accepts any int, not only Level values.
 */
package app.ar.classify;

/** 全局运行模式 */
public final class RunMode
{
  public static final class Level
  {
    public static final int ONE=1;
    public static final int TWO=2;
    public static final int THREE=3;
  }

  /** 设置运行模式 */
  public synchronized static final void setMode(int mode)
  {
    RunMode.mode=mode;
  }//end -- setMode()
  /** 获取当前运行模式 */
  public synchronized static final int getMode()
  {
    return mode;
  }//end -- getMode()

  //当前运行模式
  private static int mode=Level.ONE;
}
