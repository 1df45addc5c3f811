/*
 * Holds the SDK's app-wide static settings: the context given to init, a map from screen names to
 * activity classes, lists of custom hooks, a loading-dialog factory and some flags. init must run
 * before start, because start's callback uses the stored context to save the project id and launch
 * the activity. start loads the project online through WildCardConstructor, then opens the chosen
 * activity on the requested screen or on the project's first screen. setGlobalFont installs
 * callbacks on WildCardConstructor that change the font and text size of text views it creates
 * later.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

import org.json.JSONObject;

public class DevilSdk {

  /**
   * Set by init; start and the font callback use it.
   */
  private static Context context;
  /**
   * Set by setFirstActivity and returned by both getFirstActivity and get_class.
   */
  private static Class _class;

  /**
   * Screens with no entry here fall back to DevilActivity.
   */
  private static Map<String, Class> classByScreen = new HashMap<>();
  /**
   * Stays -1 until setNotificationIconResource is called.
   */
  private static int notificationIconResource = -1;
  /**
   * These lists only grow, and the getters return the lists themselves, so a caller's changes
   * affect what the SDK sees.
   */
  protected static List<Class> customJevils = new ArrayList<>();
  protected static List<OnActivityDestory> customActivityDestory = new ArrayList<>();
  protected static List<OnActivityResult> customActivityResult = new ArrayList<>();
  private static boolean appFullScreen = false;

  public static void init(Context context){
    DevilSdk.context = context;
    // IS_TABLET is worked out once here from the given context.
    WildCardConstructor.IS_TABLET = WildCardUtil.isTablet(context);
  }


  public static void setFirstActivity(Class _class) {
    DevilSdk._class = _class;
  }

  public static Class getFirstActivity() {
    return _class;
  }

  public static void registScreenActivity(String screenName, Class _class) {
    // Registering the same screen name again replaces the earlier class.
    classByScreen.put(screenName, _class);
  }

  public static Class getRegisteredScreenClassOrDevil(String screenName) {
    Class aClass = classByScreen.get(screenName);
    if (aClass != null) {
      return aClass;
    } else {
      return DevilActivity.class;
    }
  }

  public static Class get_class() {
    return _class;
  }

  public static void start(Activity act, String projectId, DevilSdkStartComplete _complete) {
    // A null start screen makes start use the project's first screen.
    start(act,projectId,null,DevilActivity.class,_complete);
  }

  public interface DevilSdkStartComplete {
    void onComplete(boolean startComplete);
  }


  public static void start(Activity act, String projectId, String startScreenId, Class activityClass, DevilSdkStartComplete _complete) {
    DebugView.clearLog();
    WildCardConstructor.getInstance(projectId).initWithOnLine(context, projectId,new WildCardConstructor.InitComplete() {
      @Override
      public void onComplete(boolean success) {
        if(success){
          // commit writes PROJECT_ID to the "pref" preferences synchronously, before the activity
          // launches.
          context.getSharedPreferences("pref",Context.MODE_PRIVATE).edit().putString("PROJECT_ID",projectId).commit();
          Intent intent = new Intent(act, activityClass);
          String firstScreenId = WildCardConstructor.getInstance(projectId).getFirstScreenId();
          // NEW_TASK lets the stored context, which need not be an Activity, start the activity;
          // CLEAR_TOP closes any activities above an existing instance of it in the task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // An explicit startScreenId wins, otherwise the project's first screen is used. If both
          // are null, an alert is shown and false is reported without launching. For example, a
          // null startScreenId with first screen "s1" opens "s1".
          if (startScreenId == null && firstScreenId == null) {
            Jevil.alert("Set \"Start Screen\" in Devil console, please");
            _complete.onComplete(false);
            return;
          } else if (startScreenId != null) {
            intent.putExtra("screen_id", startScreenId);
          } else {
            intent.putExtra("screen_id", firstScreenId);
          }
          context.startActivity(intent);
          _complete.onComplete(true);
        }else{
          _complete.onComplete(false);
        }
      }
    });
  }

  public static String getHost() {
    // Returns the project's "host" value, or an empty string when that key is missing.
    return WildCardConstructor.getInstance().getProject().optString("host");
  }


  public static JSONObject getProject() {
    return WildCardConstructor.getInstance().getProject();
  }


  public interface OnActivityDestory {
    void onDestory(Activity activity);

  }

  public static void addCustomJevil(Class _class) {
    customJevils.add(_class);
  }

  public static List<Class> getCustomJevil() {
    return customJevils;
  }

  public static void addActivityDestoryCallback(OnActivityDestory callback) {
    customActivityDestory.add(callback);
  }

  public static List<OnActivityDestory> getCustomActivityDestory() {
    return customActivityDestory;
  }

  public interface OnActivityResult {
    boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
  }

  public static void addActivityResultCallback(OnActivityResult callback) {
    customActivityResult.add(callback);
  }

  public static List<OnActivityResult> getCustomActivityResult() {
    return customActivityResult;
  }

  public static void setGlobalFont(final int font) {
    WildCardConstructor.setTextViewCreatedCallback(new WildCardConstructor.TextViewCreatedCallback() {
      @Override
      public void textCreated(TextView tv, String nodeName, WildCardMeta meta) {
        try {
          // The font resource is looked up for every new text view. If the lookup fails, the error
          // is printed and the view keeps its typeface.
          tv.setTypeface(ResourcesCompat.getFont(context, font));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    WildCardConstructor.setTextProcessCallback(new WildCardConstructor.TextProcessCallback() {
      @Override
      public float getTextSizeDip(int sketchTextSize){
        // Sizes 9 to 14 are raised by one; for example, 12 becomes 13. Every other size, such as
        // 16, is returned unchanged.
        switch (sketchTextSize){
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
            sketchTextSize = (int) (sketchTextSize+1f);
          break;
          default:
            break;
      }
        return sketchTextSize;
      }
      @Override
      public int getTopmarginPx(Context context, int textSizeInt,boolean isbold) {
        // Text gets no extra top margin for any size or weight.
        return 0;
      }
    });
  }

  public static void setAppFullScreen(boolean ok){
    appFullScreen = ok;
  }

  public static boolean getAppFullScreen(){
    return appFullScreen;
  }

  private static DevilLoadingDialogCallback devilLoadingDialogCallback;

  public static void setDevilLoadingDialogCallback(DevilLoadingDialogCallback _devilLoadingDialogCallback){
    devilLoadingDialogCallback = _devilLoadingDialogCallback;
  }

  public static DevilLoadingDialogCallback getDevilLoadingDialogCallback() {
    // Returns null until setDevilLoadingDialogCallback has been called.
    return devilLoadingDialogCallback;
  }

  public static void setNotificationIconResource(int id){
    notificationIconResource = id;
  }

  public static int getNotificationIconResource(){
    return notificationIconResource;
  }

  public interface DevilLoadingDialogCallback {
    DevilLoadingDialog getLoading(Activity act);
  }


}
