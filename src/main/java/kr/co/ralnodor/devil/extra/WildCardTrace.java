/*
 * Static logging helpers over android.util.Log, each gated by the isDebug switch and skipping null
 * messages, plus reflection tools that dump an object's fields and a logger for a URL's WebView
 * cookies. toString gathers fields through getInheritedFields, and printCookieInfo reports through
 * the v and e helpers.
 */
package kr.co.ralnodor.devil.extra;

import android.util.Log;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WildCardTrace {
  /**
   * Global switch checked by every Log-writing helper; it is public and mutable, so callers can
   * turn logging off at runtime.
   */
  public static boolean isDebug = true;
  public static boolean isDebugPreload = false;
  private static final String TAG = "Trace";

  /**
   * Logs only a throwable that carries a message, but printStackTrace runs whatever isDebug is.
   */
  public static void e(Throwable e) {
    if (isDebug) {
      if (e != null && e.getMessage() != null) {
        Log.e(TAG, "", e);
      }
    }
    e.printStackTrace();
  }

  public static void e(String tag, String msg , Throwable e) {
    if (isDebug) {
      if(msg!= null && e != null && e.getMessage() != null ){
        Log.e(tag, msg,e);
      }
    }
  }

  public static void e(String tag, String msg) {
    if (isDebug) {
      if(msg!=null){
        Log.e(tag, msg);
      }
    }
  }

  /**
   * The msg argument is used as the log tag here, with an empty log message.
   */
  public static void e(String msg, Exception e) {
    if (isDebug) {
      if (e != null && e.getMessage() != null) {
        Log.e(msg, "", e);
      }
    }
  }

  public static void w( String tag, String msg) {
    if (isDebug) {
      if(msg!=null){
        Log.w(tag, msg);
      }
    }
  }

  public static void i(String tag, String msg) {
    if (isDebug) {
      if(msg!=null){
        Log.i(tag, msg);
      }
    }
  }

  public static void d(String tag, String msg) {
    if (isDebug) {
      if(msg!= null){
        Log.d(tag, msg);
      }
    }
  }

  public static void v(String tag, String msg) {
    if (isDebug) {
      if(msg!=null){
        Log.v(tag, msg);
      }
    }
  }

  /**
   * Empty body: any exception passed here is discarded.
   */
  public static void nothing(Exception e) {

  }

  public static List<Field> getInheritedFields(Class<?> type) {
    List<Field> fields = new ArrayList<Field>();
      // Walks from the given class up the superclass chain, skipping Object, so subclass fields
      // come first and private and static fields are included.
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
        if(!c.getName().equals(Object.class.getName())){
          fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
      }
    return fields;
  }

  /**
   * Produces "\n[[ClassName]\n" followed by one "field [name = x, value = y]" line per field and a
   * closing "]"; a reflection failure is logged and the result falls back to obj.toString().
   */
  public static String toString(Object obj){
    try{
      StringBuilder sb = new StringBuilder();
      Class classType = obj.getClass();
      sb.append("\n[["+classType.getName());
      sb.append("]\n");

      List<Field> fields = getInheritedFields(classType);
      for(int i = 0 ; i < fields.size() ; i ++){
        Field f = fields.get(i);
        sb.append("field [");
        sb.append("name = ");
        sb.append(f.getName());
        sb.append(", ");
        // Needed so private fields can be read by f.get.
        f.setAccessible(true);
        sb.append("value = ");
        sb.append(f.get(obj));
        sb.append("]\n");
      }
      sb.append("]\n");
      return sb.toString();
    }catch(Exception e){
      WildCardTrace.e(e);
    }
    return obj.toString();
  }

  public static void printCookieInfo(String tag, String message, String url) {
    StringBuilder sb = new StringBuilder(message+"\n ");
    String cookieString = CookieManager.getInstance().getCookie(url);
    if (cookieString != null) {
      // The cookie header is split on ";" and each name=value pair goes on its own line, keeping
      // any leading space.
      String[] cookies = cookieString.split(";");
      for(String cookieName : cookies) {
        sb.append(cookieName+"\n");
      }
      v(tag, sb.toString());
    } else {
      // A URL with no cookies is reported at error level instead.
      e(tag, message + " Doesn't exist cookie.");
    }
  }

}
