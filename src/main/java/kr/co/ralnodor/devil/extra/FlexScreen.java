/*
 * Keeps one shared instance holding the screen width and height and the status-bar and
 * navigation-bar heights read from an activity. init, or initInstance, must run before the
 * getters, which otherwise return 0. initInstance reads the display size, optionally swaps it so
 * width is the shorter side, adds the status bar height on Android Q and later, and reads both bar
 * heights from system dimen resources. setScreenHeightView can replace the height afterwards, and
 * hasNavigationBar works from a Context without touching the cached values.
 */
package kr.co.ralnodor.devil.extra;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AppCompatActivity;

public class FlexScreen{
  /**
   * Created on the first getInstance call and shared by both static init overloads.
   */
  private static FlexScreen instance;

  public static FlexScreen getInstance(){
    if(instance == null){
      instance = new FlexScreen();
    }
    return instance;
  }

  int screenWidth;
  int screenHeight;
  int statusBarHeight;
  int bottomBarHeight;

  public static void init(AppCompatActivity act){
    getInstance().initInstance(act, false);
  }

  public static void init (AppCompatActivity act, boolean is_landscape_start_with_changed_wh){
    getInstance().initInstance(act, is_landscape_start_with_changed_wh);
  }

  public void initInstance(AppCompatActivity act, boolean is_landscape_start_with_changed_wh ) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Display display = act.getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      // When the flag is set and the display is wider than tall, the sides are swapped, so 1920 x
      // 1080 is stored as width 1080 and height 1920.
      if(is_landscape_start_with_changed_wh && size.x > size.y){
        screenWidth = size.y;
        screenHeight = size.x;
      }else{
        screenWidth = size.x;
        screenHeight = size.y;
      }
    } else {
      // Older API levels use the Display width and height getters instead of getSize.
      Display display = act.getWindowManager().getDefaultDisplay();
      screenWidth = display.getWidth();
      screenHeight = display.getHeight();
    }
    //StatusBar
    int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
    // getIdentifier returns 0 when the resource is absent, so the status bar height then keeps its
    // previous value, 0 on the first init.
    if (resourceId > 0) {
        statusBarHeight = act.getResources().getDimensionPixelSize(resourceId);
      // On Q and later the status bar height is added to the stored height, for example 2000 + 63
      // gives 2063.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
          screenHeight += statusBarHeight;
      }
    }
    //BottomBar
    Resources res = act.getResources();
    int bottom_id = res.getIdentifier("navigation_bar_height", "dimen", "android");
    // The navigation bar height is read whenever the resource exists, whether or not
    // hasNavigationBar would report a bar.
    if (bottom_id > 0) {
      bottomBarHeight = res.getDimensionPixelSize(bottom_id);
    }
  }

  public void setScreenHeightView(View view){
    // getHeight is 0 until the view has been laid out, so this belongs after layout.
    screenHeight = view.getHeight();
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public int getStatusBarHeight() {
    return statusBarHeight;
  }
  public int getBottomBarHeight(){
    return  bottomBarHeight;
  }

  public static boolean hasNavigationBar(Context context){
    try {
      // KitKat and older are reported as having no navigation bar.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        return false;
      } else {
        // Builds whose fingerprint starts with "generic" are reported as having one.
        if (Build.FINGERPRINT.startsWith("generic")) {
          return true;
        } else {
          boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
          boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
          // hasHome is true only when the device has neither a permanent menu key nor a hardware
          // back key.
          boolean hasHome = !hasMenuKey && !hasBackKey;

          Resources resources = context.getResources();
          int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
          boolean hasNavigation = (id > 0 ? resources.getBoolean(id) : false);

          // Either the system config flag or the missing hardware keys counts as a navigation bar.
          return hasNavigation || hasHome;

        }
      }
    }catch(Exception e){
      // Any exception during the checks falls through to false.
      e.printStackTrace();
    }
    return false;
  }

}
