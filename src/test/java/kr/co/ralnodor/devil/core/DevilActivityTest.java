/*
 * Drives DevilActivity on the local project "t4b" in Robolectric. Each test starts the activity
 * for a screen id, idles the main looper, then reads the built views through their WildCardMeta
 * tags and the screen's data object. The setup initializes FlexScreen from a plain activity, loads
 * the project and installs an image loader that does nothing. The teardown clears that loader and
 * the first-activity setting, because both are static and would carry into later tests. Together
 * the tests cover script order, header and footer, clicks, navigation with a result, update,
 * device language, SDK callbacks, double back, list screens and the error cases.
 */
package kr.co.ralnodor.devil.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardListView;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Fixes screen size and density for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DevilActivityTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadProject() {
        // As the app's first activity does before any screen.
        FlexScreen.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        WildCardConstructor.getInstance("t4b").initWithLocal(app, "t4b");
        // The app's image loader for header icons; nothing is loaded here.
        WildCardConstructor.setOnNetworkImageCall(ImageView.class, (WildCardConstructor.ImageLoader) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{WildCardConstructor.ImageLoader.class}, (p, m, a) -> null));
    }

    @After
    public void clearLoader() {
        // Both settings are static, so they are reset after each test.
        WildCardConstructor.setOnNetworkImageCall(null, null);
        DevilSdk.setFirstActivity(null);
    }

    private ActivityController<DevilActivity> start(String screenId) {
        Intent intent = new Intent(app, DevilActivity.class);
        // With a null screen id the intent gets no "screen_id" extra, which is the first case
        // errorPaths checks.
        if (screenId != null) intent.putExtra("screen_id", screenId);
        ActivityController<DevilActivity> c = Robolectric.buildActivity(DevilActivity.class, intent).setup();
        // Runs work posted to the main looper during setup, so the screen is fully built before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static WildCardMeta metaOf(View v) {
        // Each built block view carries its meta under the R.id.wcMeta tag; a view without one
        // gives null.
        return (WildCardMeta) v.getTag(R.id.wcMeta);
    }

    private static String alertText() {
        // Reads the message text of the most recent dialog, which is how these tests read alerts.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void screenRunsItsScriptsThenBuildsHeaderFooterAndContent() {
        ActivityController<DevilActivity> c = start("s1");
        DevilActivity a = c.get();
        // greet() from common_javascript, declared and embed_code all ran before javascript_on_create,
        // and the script filled data before the text rule was applied.
        assertEquals("hi-D1", metaOf(a.getMainWc()).getTextView("label").getText().toString());
        // The create script's flag is set once, and "resumed" counts onResume calls: 1 after
        // setup, then 2 after one pause and resume.
        assertEquals(true, a.data.opt("created"));
        assertEquals(1, a.data.opt("resumed"));
        c.pause().resume();
        assertEquals(2, a.data.opt("resumed"));

        // The title shows the same data-bound value as the label. In the header, the back icon is
        // shown, the menu icon is hidden and the line is shown, and the footer binds the same
        // data.
        assertEquals("hi-D1", ((TextView) a.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.leftIcon).findViewWithTag("back").getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rightIcon).findViewWithTag("menu").getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.line).getVisibility());
        assertEquals(View.VISIBLE, a.getDevilFooter().getVisibility());
        assertEquals("hi-D1", a.getDevilFooter().getMeta().getTextView("ftext").getText().toString());
    }

    @Test
    public void clicksRunScriptsAndJevilActionsOnTheScreenData() {
        DevilActivity a = start("s1").get();
        WildCardMeta meta = metaOf(a.getMainWc());
        // Two clicks on "plus" make n equal 2, and one click on "seven" makes m equal 7. The
        // header's back icon sets "back". The back icon is outside the block, so the block's
        // lastClick stays on "seven".
        meta.getView("plus").performClick();
        meta.getView("plus").performClick();
        meta.getView("seven").performClick();
        a.findViewById(R.id.leftIcon).findViewWithTag("back").performClick();
        assertEquals(2, a.data.opt("n"));
        assertEquals(7, a.data.opt("m"));
        assertEquals("clicked", a.data.opt("back"));
        assertSame(meta.getView("seven"), meta.lastClick);

        // This click script shows an alert, read back through the latest dialog.
        meta.getView("hello").performClick();
        assertEquals("hello", alertText());
    }

    @Test
    public void goOpensAScreenByNameWhoseResultReachesTheCallback() {
        ActivityController<DevilActivity> a = start("s1");
        // The click starts another DevilActivity; pausing the first one follows the order of a
        // real screen change.
        metaOf(a.get().getMainWc()).getView("go").performClick();
        a.pause();
        // The second activity is built from the intent the first one started, and shows the first
        // screen's value in "msg".
        DevilActivity b = Robolectric.buildActivity(DevilActivity.class, shadowOf(a.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WildCardMeta meta = metaOf(b.getMainWc());
        assertEquals("hi-D1", meta.getTextView("msg").getText().toString());
        // "done" finishes the second screen. The answer, the sent value plus "!", is checked only
        // after the first screen resumes.
        meta.getView("done").performClick();
        assertTrue(b.isFinishing());
        a.resume();
        assertEquals("hi-D1!", a.get().data.opt("answer"));
    }

    @Test
    public void updateShowsWhatAClickScriptChanged() {
        DevilActivity a = start("s1").get();
        metaOf(a.getMainWc()).getView("upd").performClick();
        // The idle lets the redraw the click script posted run before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("updated", metaOf(a.getMainWc()).getTextView("label").getText().toString());
    }

    @Test
    @Config(qualifiers = "ja-w360dp-h640dp-xxhdpi")
    public void blockTextsAreInTheDeviceLanguageAfterTheAppStarts() {
        DevilActivity a = start("s1").get();
        assertEquals("こんにちは", metaOf(a.getMainWc()).getTextView("greeting").getText().toString());
    }

    @Test
    public void customScriptClassesAndActivityCallbacksRegisteredWithTheSdk() {
        List<Object> seen = new ArrayList<>();
        // Each callback records what it receives: the request and result code, or the activity
        // being destroyed.
        DevilSdk.OnActivityResult result = (act, request, code, data) -> seen.add(request + ":" + code);
        DevilSdk.OnActivityDestory destroy = seen::add;
        // UUID becomes reachable by name from screen scripts: fromString('0-0-0-0-2a') has least
        // significant bits 0x2a, which is 42.
        DevilSdk.addCustomJevil(UUID.class);
        DevilSdk.addActivityResultCallback(result);
        DevilSdk.addActivityDestoryCallback(destroy);
        try {
            ActivityController<DevilActivity> c = start("s1");
            DevilActivity a = c.get();
            a.getJevil().code(a, "data.v = UUID.fromString('0-0-0-0-2a').getLeastSignificantBits()", a.data, null, (ok, m) -> { });
            assertEquals(42, a.data.opt("v"));

            // Request code 7 with RESULT_OK is recorded as "7:-1", since RESULT_OK is -1, and
            // destroy then adds the activity itself, in that order.
            a.startActivityForResult(new Intent("pick"), 7);
            shadowOf(a).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
            c.destroy();
            assertEquals(List.of("7:" + Activity.RESULT_OK, a), seen);
        } finally {
            // The SDK lists are static, so each registration is removed even when an assertion
            // fails.
            DevilSdk.getCustomJevil().remove(UUID.class);
            DevilSdk.getCustomActivityResult().remove(result);
            DevilSdk.getCustomActivityDestory().remove(destroy);
        }
    }

    @Test
    public void doubleBackToFinish() {
        DevilActivity a = start("s1").get();
        // The first back press only shows a toast and the activity stays open; the second press
        // finishes it.
        a.onBackPressed();
        assertEquals("뒤로가기 버튼을 한번 더 누르시면 종료됩니다", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void multiBlockScreenIsAListBoundToTheData() throws Exception {
        DevilActivity a = start("s2").get();
        // Screen "s2" uses a list. Each list row wraps the cell view, whose tag holds the meta.
        WildCardListView list = a.getListView();
        assertTrue(a.useListView());
        assertEquals(View.VISIBLE, list.getVisibility());
        View cell0 = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        View cell1 = ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("cell", metaOf(cell0).getTextView("label").getText().toString());
        assertEquals("second", metaOf(cell1).getTextView("label2").getText().toString());
        // The first bind of cell 0 runs onCreated(); a rebind does not run it again.
        assertEquals(1, a.data.opt("created"));

        // The script changes data in place, and updateMeta rebinds the shown cells; "created"
        // stays 1 because a rebind skips onCreated().
        a.getJevil().code(a, "data.title = 'changed'", a.data, null, (ok, m) -> { });
        a.updateMeta();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("changed", metaOf(cell0).getTextView("label").getText().toString());
        assertEquals(1, a.data.opt("created"));

        // tab() to a screen of one plain block builds it alone, and the list is hidden.
        a.tab("s4");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.useListView());
        assertEquals(View.GONE, list.getVisibility());
        assertNotNull(metaOf(a.getMainWc()).getTextView("msg"));
    }

    @Test
    public void errorPaths() throws Exception {
        // No screen id: only the alert.
        DevilActivity noId = start(null).get();
        assertEquals("Screen Id is null", alertText());
        // Without a screen id no Jevil context is made.
        assertNull(noId.getJevil());

        // A throwing screen script reports false; what it set before the throw is kept and the
        // screen is built.
        DevilActivity bad = start("s3").get();
        assertEquals("kept", metaOf(bad.getMainWc()).getTextView("label").getText().toString());
        ArrayList<Object> result = new ArrayList<>();
        // The failing run reports false, and its message names the missing function.
        bad.getJevil().code(bad, "noSuchFunction()", bad.data, null, (ok, m) -> { result.add(ok); result.add(m); });
        assertEquals(false, result.get(0));
        assertTrue(result.get(1).toString().contains("noSuchFunction"));
        WildCardMeta meta = metaOf(bad.getMainWc());
        // An unknown Jevil action still counts as handled (true) and shows an alert naming it.
        assertTrue(bad.onInstanceCustomAction(bad, meta, "Jevil.nope", new ArrayList<>(), bad.getMainWc()));
        assertEquals("Unknown action: Jevil.nope", alertText());

        // Going to a screen name the project lacks opens a screen with no screen id.
        metaOf(bad.getMainWc()).getView("lost").performClick();
        // The intent started for the unknown name carries no screen id, so the new screen shows
        // the same alert as a screen started without one.
        Robolectric.buildActivity(DevilActivity.class, shadowOf(bad).getNextStartedActivity()).setup();
        assertEquals("Screen Id is null", alertText());

        // No project loaded: back to the entry activity, and this one closes.
        WildCardConstructor.getInstance("t4b_none");
        // The first activity is set to a plain Activity class so the test can check that this
        // class name is what gets started.
        DevilSdk.setFirstActivity(Activity.class);
        DevilActivity none = start("s1").get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }
}
