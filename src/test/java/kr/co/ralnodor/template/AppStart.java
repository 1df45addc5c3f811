/*
 * Walks the launch flow and snapshots each screen through shot, while HeldRequests keeps Volley
 * requests queued until release at the end. Robolectric only records the permission request, so
 * the test grants the permissions on the shadow application and calls onRequestPermissionsResult
 * itself. It then builds MainActivity from the intent FirstActivity started and clicks through
 * whichever tabs the layout has.
 */
package kr.co.ralnodor.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import kr.co.ralnodor.template.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would, in Robolectric: the launcher screen, the permission question
 * answered by granting, then MainActivity and each of its tabs. Each screen is drawn to
 * target/screens/&lt;flavour&gt;/*.png and its visible texts go to stdout. Web pages are not fetched
 * (their address is printed instead) and no request leaves the machine.
 * Not in the test suite (the name matches no test pattern):
 * mvn -B test -Dtest=AppStart [-Dapp.package=kr.co.craders.hygerab2b]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Output folder, set in start before any shot: b2b or b2c under target/screens, resolved
     * against the basedir property when it is set.
     */
    File dir;

    @Test
    public void start() throws Exception {
        HeldRequests requests = new HeldRequests();
        dir = new File(System.getProperty("basedir", "."), "target/screens/" + (App.getInstance().isB2b() ? "b2b" : "b2c"));
        dir.mkdirs();

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        shot("1-first", first.getWindow().getDecorView());
        // 300 ms of looper time lets the intro delay pass, so the permission dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog ask = ShadowDialog.getLatestDialog();
        shot("2-permission-dialog", ask.getWindow().getDecorView());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        System.out.println("permissions asked and granted: " + Arrays.toString(request.requestedPermissions));
        // Every requested permission is granted, and the result array holds one granted entry per
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        Intent next = shadowOf(first).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // When no battery prompt appeared, the latest dialog is still the permission dialog. So it
        // is only photographed and declined when it is a different dialog that is showing.
        Dialog battery = ShadowDialog.getLatestDialog();
        if (battery != ask && battery.isShowing()) {
            shot("3-battery-dialog", battery.getWindow().getDecorView());
            ((AlertDialog) battery).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }

        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
        // Stops at the first tab id missing from the layout, so a build with fewer tabs snaps only
        // the tabs it has.
        for (int i = 0; i < tabs.length && main.findViewById(tabs[i]) != null; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shot("4-main-tab" + (i + 1), main.getWindow().getDecorView());
        }
        // Lets the Volley queue run again; requests held until now are cancelled first.
        requests.release();
    }

    void shot(String name, View root) throws Exception {
        // Idling first lets pending layout and posted work finish, so the view is drawn at its
        // final size.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + file);
        texts(root);
    }

    /**
     * Walks the visible tree depth first. A WebView prints its last loaded address without
     * visiting its children, and a non-empty TextView prints its text with newlines shown as
     * slashes. Other groups recurse into their children, and hidden views are skipped with their
     * whole subtree.
     */
    static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   [web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
