/*
 * Checks the replace rules that no other test covers, using blocks built from inline JSON inside a
 * DevilActivity and bound with applyRule. start() loads project t9 locally, opens screen s1 and
 * stores an access token, which later shows up in the web URLs. The first test records image loads
 * through a proxy ImageLoader, then checks visibility, content description, the web URL, two-way
 * input and checkbox state, and the QR image. The second test feeds odd values and two QR codes in
 * quick succession. QR encoding finishes on the main looper, so both tests poll and idle that
 * looper.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The replace rules no other test binds: images, local image, icon, accessibility, QR code, web, video, extensions. */
@RunWith(RobolectricTestRunner.class)
public class RemainingRulesTest {

    /**
     * Every sibling layer is 100 by 40 units at x 0, and callers space them 40 apart so none
     * overlap.
     */
    private static String frame(int y) {
        return ",frame:{x:0,y:" + y + ",w:100,h:40}";
    }

    private static DevilActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The project is loaded before the activity is built with the screen_id extra s1.
        WildCardConstructor.getInstance("t9").initWithLocal(app, "t9");
        DevilActivity activity = Robolectric.buildActivity(DevilActivity.class,
                new Intent(app, DevilActivity.class).putExtra("screen_id", "s1")).setup().get();
        // The token is written after setup. The web rule reads it at bind time, as the token=T in
        // the asserted URLs shows.
        app.getSharedPreferences("pref", 0).edit().putString("x-access-token", "T").commit();
        return activity;
    }

    @Test
    public void rulesBindTheirDataIntoTheirViews() throws Exception {
        DevilActivity activity = start();
        List<String> loads = new ArrayList<>();
        // The proxy records only onLoad calls, as its third and fourth arguments. The assertion
        // shows these are the image key and a flag that is true only for the local image. Every
        // other method returns null.
        WildCardConstructor.setOnNetworkImageCall(ImageView.class, (WildCardConstructor.ImageLoader) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{WildCardConstructor.ImageLoader.class}, (p, m, a) -> {
                    if (m.getName().equals("onLoad")) loads.add(a[2] + " " + a[3]);
                    return null;
                }));

        JSONObject block = new JSONObject("{name:'r',frame:{x:0,y:0,w:360,h:500},layers:["
                + "{name:'pic',imageContent:'photo'" + frame(0) + "},"
                + "{name:'mode',icon:'mode'" + frame(40) + ",layers:[{name:'a'" + frame(0) + "},{name:'b'" + frame(0) + "}]},"
                + "{name:'btn',clickContent:'noop()',accessibility:'label'" + frame(80) + "},"
                + "{name:'code',qrcode:{code:'code',type:'qr'}" + frame(120) + "},"
                + "{name:'page',web:{url:'page'}" + frame(160) + "},"
                + "{name:'clip',video:{videoUrl:'clip',previewUrl:'shot',autoPlay:'N',blockClick:'Y'}" + frame(200) + "},"
                + "{name:'memo',extension:{type:'input',watch:'memo'}" + frame(240) + "},"
                + "{name:'agree',extension:{type:'checkbox',watch:'agree',onnode:'on',offnode:'off'}" + frame(280)
                + ",layers:[{name:'on'" + frame(0) + "},{name:'off'" + frame(0) + "}]}]}");
        JSONObject data = new JSONObject("{photo:'http://127.0.0.1:1/p.png',mode:'b',label:'Open',code:'T9-QR',page:'/a?x=1',"
                + "clip:'/sdcard/v.mp4',shot:'http://127.0.0.1:1/v.png',memo:'hello',agree:'N'}");
        View root = WildCardConstructor.constructLayer(activity, new FrameLayout(activity), block, activity);
        // The meta tagged on the root holds the named views and the replaceRules list that
        // applyRule walks.
        WildCardMeta meta = (WildCardMeta) root.getTag(R.id.wcMeta);
        // No layer makes a ReplaceRuleLocalImage; its rule type loads its key through the loader.
        meta.replaceRules.add(new ReplaceRuleLocalImage("logo", new ImageView(activity), block, "images/logo.png"));
        // One applyRule pass binds every rule in the meta, including the local-image rule added by
        // hand.
        WildCardConstructor.applyRule(activity, root, data);

        // Loads are recorded in rule order: the image layer, then the video preview, then the
        // hand-added local image.
        assertEquals(List.of("http://127.0.0.1:1/p.png false", "http://127.0.0.1:1/v.png false", "images/logo.png true"), loads);
        // mode is 'b', so the icon rule shows only the child named b and hides a.
        assertEquals(View.GONE, meta.getView("a").getVisibility());
        assertEquals(View.VISIBLE, meta.getView("b").getVisibility());
        assertEquals("Open", meta.getView("btn").getContentDescription());
        DevilWebView web = (DevilWebView) ((ViewGroup) meta.getView("page")).getChildAt(0);
        // The relative path is joined to the base host, and the stored token is appended after the
        // path's own query.
        assertEquals("http://127.0.0.1:1/a?x=1&token=T", shadowOf(web).getLastLoadedUrl());

        EditText memo = (EditText) ((ViewGroup) meta.getView("memo")).getChildAt(0);
        assertEquals("hello", memo.getText().toString());
        // The input extension writes edits back into the same data object, without another
        // applyRule.
        memo.setText("bye");
        assertEquals("bye", data.optString("memo"));
        // agree starts as 'N', so the on child starts hidden; the click below flips the value to
        // 'Y' and swaps the two children.
        assertEquals(View.GONE, meta.getView("on").getVisibility());
        meta.getView("agree").performClick();
        assertEquals("Y", data.optString("agree"));
        assertEquals(View.VISIBLE, meta.getView("on").getVisibility());
        assertEquals(View.GONE, meta.getView("off").getVisibility());

        // The QR code is encoded off the main thread and set from the main looper.
        ImageView code = (ImageView) ((ViewGroup) meta.getView("code")).getChildAt(0);
        // Polls at most 200 times, 20 ms apart (about 4 s), idling the main looper each time so
        // the posted bitmap can be set.
        for (int i = 0; i < 200 && code.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A 550 px BitmapDrawable means the encoded code has been set on the image view.
        assertEquals(550, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void rulesBindOddDataAndQuickChanges() throws Exception {
        DevilActivity activity = start();
        // Both repeat layers have no child layers and take their item block through targetNode;
        // they differ only in repeatType, '1' versus '0'.
        String repeat = ",arrayContent:{targetNode:'#body',targetJson:'items',repeatType:";
        JSONObject block = new JSONObject("{name:'r',frame:{x:0,y:0,w:360,h:500},layers:["
                + "{name:'page',web:{url:'page'}" + frame(0) + "},"
                + "{name:'tint',colorMapping:{f:'tint'}" + frame(40) + "},"
                + "{name:'t',_class:'text',textSpec:{textColor:'#000000',textSize:12},textContent:'t',"
                + "textContentHighLight:'hl',textContentHighLightColor:'#ff0000'" + frame(80) + "},"
                + "{name:'col'" + repeat + "'1'}" + frame(120) + ",layers:[]},"
                + "{name:'row'" + repeat + "'0'}" + frame(160) + ",layers:[]},"
                + "{name:'code',qrcode:{code:'code'}" + frame(200) + "}]}");
        View root = WildCardConstructor.constructLayer(activity, new FrameLayout(activity), block, activity);
        WildCardMeta meta = (WildCardMeta) root.getTag(R.id.wcMeta);
        // An invalid text color is ignored; the other rules still bind.
        WildCardConstructor.applyRule(activity, root, new JSONObject(
                "{page:'/b#/top',tint:'bluish',t:'a big cat',hl:'big cat',items:[{title:'x'}]}"));

        DevilWebView web = (DevilWebView) ((ViewGroup) meta.getView("page")).getChildAt(0);
        // The fragment #/top is kept at the end, so the token goes into the query and not after
        // the fragment.
        assertEquals("http://127.0.0.1:1/b?token=T#/top", shadowOf(web).getLastLoadedUrl());
        CharSequence text = meta.getTextView("t").getText();
        // Exactly one highlight span means 'big cat' was matched once within 'a big cat'; the
        // invalid tint did not stop this rule.
        assertEquals(1, new SpannableString(text).getSpans(0, text.length(), TextAppearanceSpan.class).length);
        // A repeat of a referenced block builds its items from that block, with no offset.
        ViewGroup col = (ViewGroup) ((ViewGroup) meta.getView("col")).getChildAt(0);
        // One element in items gives one built child.
        assertEquals(1, col.getChildCount());
        assertEquals(0, col.getPaddingTop());
        // The row repeat (type '0') is checked on its left padding, as col is checked on its top
        // padding.
        assertEquals(0, ((ViewGroup) ((ViewGroup) meta.getView("row")).getChildAt(0)).getPaddingLeft());

        // A code bound before the previous code's image is shown: the older image never shows.
        ReplaceRule qr = meta.replaceRules.stream().filter(r -> r instanceof ReplaceRuleQrcode).findFirst().get();
        ImageView code = (ImageView) ((ViewGroup) meta.getView("code")).getChildAt(0);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idling first runs any QR post left over from the earlier applyRule, so only codes A and
        // B can affect what is shown below.
        main.idle();
        qr.applyRule(activity, meta, new JSONObject("{code:'A'}"));
        // Waits until A's encoding has posted to the main looper, without running that post, so B
        // is bound while A's image is still pending.
        for (int i = 0; i < 200 && main.isIdle(); i++) Thread.sleep(20);
        qr.applyRule(activity, meta, new JSONObject("{code:'B'}"));
        // Runs A's pending post, which arrives after B was bound.
        main.idle();
        // shown is whatever is on the view now; the loop then waits for the drawable to change,
        // which means B's image has arrived.
        Drawable shown = code.getDrawable();
        for (int i = 0; i < 200 && code.getDrawable() == shown; i++) {
            Thread.sleep(20);
            main.idle();
        }
        assertNotNull(code.getDrawable());
        // Passes if nothing was set before B's image, or if what was set is already B's image; A's
        // image appearing in between fails.
        assertTrue(shown == null || shown == code.getDrawable());
    }
}
