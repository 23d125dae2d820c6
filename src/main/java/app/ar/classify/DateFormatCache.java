package app.ar.classify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class DateFormatCache
{
  /** 获取当前线程的日期格式化实例 */
  public static synchronized SimpleDateFormat getFormat(String format)
  {
    ThreadLocal<SimpleDateFormat> sdf;
    if((sdf=formatters.get(format))==null)
    {
      sdf=new ThreadLocal<SimpleDateFormat>();
      formatters.put(format,sdf);
    }//end --if((sdf=formatters.get(format))==null)
    SimpleDateFormat f;
    if(sdf.get()==null)
    {
      f=new SimpleDateFormat(format,Locale.ENGLISH);
      sdf.set(f);
    }else
    {
      f=sdf.get();
    }
    return f;
  }//end -- getFormat(String format)

  /** 获取当前时间 {@code format} 格式化字符串 */
  public static String formatNow(String format)
  {
    return formatMillis(format,System.currentTimeMillis());
  }//end -- formatNow(String format)
  /** 毫秒时间转 {@code format} 格式化字符串 */
  public static String formatMillis(String format,long timeMillis)
  {
    return getFormat(format).format(new Date(timeMillis));
  }//end -- formatMillis(String format,long timeMillis)
  /** format 格式 {@code time} 转毫秒时间 */
  public static long parseTime(String format,String time) throws ParseException
  {
    return getFormat(format).parse(time).getTime();
  }//end -- parseTime(String format,String time)

  //---------------------------- tools -----------------------------
  //按照不同的格式缓存
  private static HashMap<String,ThreadLocal<SimpleDateFormat>> formatters=new HashMap<String,ThreadLocal<SimpleDateFormat>>();
}
