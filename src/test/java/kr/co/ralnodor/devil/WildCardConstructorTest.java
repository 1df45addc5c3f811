/*
 * Builds blocks from inline cloudJson and rebinds them with new data. The tests cover text,
 * colour, visibility, image resources, clicks, repeats as list, grid and pager, triggers, chained
 * placement, grid lines, round borders, and per-project online data. Each test gets a fresh
 * AppCompatActivity whose content view is host, the parent passed to constructLayer. layout()
 * measures host at exactly 1080 by 1920 px, so geometry can be compared in pixels. Actions from
 * clicks and triggers reach the shared callback, which records each one in calls as the action
 * name followed by its parameters' text.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.view.WildCardGridView;
import kr.co.ralnodor.devil.view.WildCardViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Builds blocks from inline cloudJson with WildCardConstructor.constructLayer and binds data with
 * applyRule, as the screens do. 360 dp at xxhdpi gives 1080 px, so one sketch unit is 3 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WildCardConstructorTest {

    AppCompatActivity activity;
    FrameLayout host;
    /**
     * Filled in call order, and tests compare the whole list, so an action that fires twice or out
     * of order fails.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Returns true for every action. The parameters' text form is bracketed, for example go['a',
     * b].
     */
    final WildCardMeta.WildCardConstructorInstanceCallback callback = (c, meta, action, params, view) -> {
        calls.add(action + params);
        return true;
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FlexScreen.init(activity);
        host = new FrameLayout(activity);
        // host is the content view, so built views are attached and can be measured and drawn.
        activity.setContentView(host);
    }

    /** JSON with ` for " so the strings stay readable. */
    static JSONObject json(String s) {
        try {
            return new JSONObject(s.replace('`', '"'));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String frame(int x, int y, int w, int h) {
        // Positions and sizes are sketch units, which are 3 px each on this screen.
        return "`frame`:{`x`:" + x + ",`y`:" + y + ",`w`:" + w + ",`h`:" + h + "}";
    }

    static String text(String name, int x, int y, int w, int h, String content) {
        // Every text layer made here has a textSpec; a layer without one shows its own name, as a
        // later test checks.
        return "{`_class`:`text`,`name`:`" + name + "`," + frame(x, y, w, h)
                + ",`textSpec`:{`textColor`:`#000000`,`textSize`:12},`textContent`:`" + content + "`}";
    }

    static String root(int h, String layers) {
        // The root is always 360 units wide, the full 1080 px, and only its height varies.
        return "{`name`:`root`," + frame(0, 0, 360, h) + ",`layers`:[" + layers + "]}";
    }

    View build(String cloudJson) {
        // The shared callback is passed so clicks and triggers in the block report into calls.
        return WildCardConstructor.constructLayer(activity, host, json(cloudJson), callback);
    }

    void bind(View root, String data) {
        // applyRule writes values from data into the views through the rules in the root's meta.
        // It may also write back into data, for example WC_INDEX.
        WildCardConstructor.applyRule(activity, root, json(data));
    }

    void layout() {
        // Geometry is valid only after this runs; tests call it again after each bind before
        // reading sizes or positions.
        host.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 1080, 1920);
    }

    static WildCardMeta meta(View v) {
        return (WildCardMeta) v.getTag(R.id.wcMeta);
    }

    static String label(View item) {
        // Reads the label text of a repeated item, which is name, then '#', then the item's index.
        return meta(item).getTextView("label").getText().toString();
    }

    @Test
    public void rendersABlockAndBindsData() {
        // hiddenCondition and showCondition are expressions over the bound data. colorMapping f
        // sets the text colour and b sets the background.
        View root = build(root(300,
                "{`_class`:`text`,`name`:`title`," + frame(0, 0, 200, 20)
                        + ",`textSpec`:{`text`:`-`,`textColor`:`#000000`,`textSize`:14},`textContent`:`title`,`colorMapping`:{`f`:`fg`}},"
                + "{`name`:`badge`," + frame(0, 30, 50, 50) + ",`hiddenCondition`:`hide == 'Y'`,`colorMapping`:{`b`:`bg`}},"
                + "{`name`:`star`," + frame(60, 30, 50, 50) + ",`showCondition`:`star == 'Y'`},"
                + "{`name`:`icon`," + frame(120, 30, 50, 50) + ",`imageContentResource`:`res`},"
                + "{`name`:`btn`," + frame(0, 100, 50, 50) + ",`clickContent`:`go('a', b)`},"
                + "{`name`:`js`," + frame(60, 100, 50, 50) + ",`clickJavascript`:`data.x = 1;`}"));
        WildCardMeta meta = meta(root);
        View badge = meta.getView("badge");
        View star = meta.getView("star");
        ImageView icon = (ImageView) ((ViewGroup) meta.getView("icon")).getChildAt(0);

        // res carries a drawable id as text, and the image rule shows that resource.
        bind(root, "{`title`:`Hello`,`fg`:`#ff0000`,`bg`:`#00ff00`,`hide`:`N`,`star`:`Y`,`res`:`"
                + android.R.drawable.ic_delete + "`}");
        assertEquals("Hello", meta.getTextView("title").getText().toString());
        // '#ff0000' becomes the opaque ARGB value 0xffff0000.
        assertEquals(0xffff0000, meta.getTextView("title").getCurrentTextColor());
        assertEquals(0xff00ff00, ((ColorDrawable) badge.getBackground()).getColor());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, star.getVisibility());
        assertEquals(android.R.drawable.ic_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());

        meta.getView("btn").performClick();
        meta.getView("js").performClick();
        // clickContent reports its own call, and clickJavascript reports a script action whose
        // parameter is the code.
        assertEquals(List.of("go['a', b]", "script[data.x = 1;]"), calls);

        // star is absent from this data, so its showCondition fails and star is hidden; hide is
        // 'Y', so badge is hidden too.
        bind(root, "{`title`:`Bye`,`fg`:`#0000ff`,`bg`:`#0000ff`,`hide`:`Y`,`res`:`"
                + android.R.drawable.ic_input_add + "`}");
        assertEquals("Bye", meta.getTextView("title").getText().toString());
        assertEquals(0xff0000ff, meta.getTextView("title").getCurrentTextColor());
        assertEquals(0xff0000ff, ((ColorDrawable) badge.getBackground()).getColor());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.GONE, star.getVisibility());
        assertEquals(android.R.drawable.ic_input_add, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    static String repeat(String name, String type, int y, String extra) {
        // Every repeat builds copies of cell from items, with a label of name, '#' and the
        // zero-based this_index(). The type strings used are '5' for list, '2' for grid and '3'
        // for pager, as the checks below show.
        return "{`name`:`" + name + "`," + frame(0, y, 360, 200) + extra
                + ",`arrayContent`:{`targetNode`:`cell`,`targetJson`:`items`,`repeatType`:`" + type + "`}"
                + ",`layers`:[{`name`:`cell`," + frame(0, 0, 100, 50) + ",`layers`:["
                + text("label", 0, 0, 100, 20, "/name+'#'+this_index()") + "]}]}";
    }

    @Test
    public void repeatsItemsAsListGridAndPager() {
        View root = build(root(600, repeat("list", "5", 0, "") + "," + repeat("grid", "2", 200, "")
                + "," + repeat("pager", "3", 400, "")));
        WildCardMeta meta = meta(root);
        JSONObject data = json("{`items`:[{`name`:`a`},{`name`:`b`},{`name`:`c`}]}");
        // The data object is kept so the indexes applyRule writes into it can be read back.
        WildCardConstructor.applyRule(activity, root, data);
        layout();

        // Item 1 gets WC_INDEX '1', the same zero-based index the labels show.
        assertEquals("1", data.optJSONArray("items").optJSONObject(1).optString("WC_INDEX"));
        RecyclerView list = (RecyclerView) ((ViewGroup) meta.getView("list")).getChildAt(0);
        WildCardGridView grid = (WildCardGridView) ((ViewGroup) meta.getView("grid")).getChildAt(0);
        WildCardViewPager pager = (WildCardViewPager) ((ViewGroup) meta.getView("pager")).getChildAt(0);
        assertEquals(3, list.getAdapter().getItemCount());
        // All three rows exist as children because three 50-unit rows (150 px each, 450 px in
        // total) fit in the 600 px list.
        assertEquals(3, list.getChildCount());
        assertEquals("c#2", label(list.getChildAt(2)));
        assertEquals(3, grid.repeatViews.size());
        assertEquals("b#1", label(grid.repeatViews.get(1)));
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("a#0", label(((ViewGroup) pager.getChildAt(0)).getChildAt(0)));

        // Binding a shorter list shrinks every repeat to two items; list children are read only
        // after layout().
        bind(root, "{`items`:[{`name`:`x`},{`name`:`y`}]}");
        layout();
        assertEquals(2, list.getChildCount());
        assertEquals("y#1", label(list.getChildAt(1)));
        assertEquals(2, grid.repeatViews.size());
        assertEquals("x#0", label(grid.repeatViews.get(0)));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("x#0", label(((ViewGroup) pager.getChildAt(0)).getChildAt(0)));
    }

    @Test
    public void triggersRunBeforeTheClickAndOnPageChange() {
        // Two nodeClicked actions, one with a quoted argument, plus the node's own clickContent;
        // the pager reacts to page changes through viewPagerChanged.
        View root = build(root(300, "{`name`:`btn`," + frame(0, 0, 50, 50)
                + ",`clickContent`:`own()`,`trigger`:{`nodeClicked`:[`first('x')`,`second()`]}},"
                + repeat("pager", "3", 60, ",`triggerMap`:{`viewPagerChanged`:[`paged()`]}")));
        WildCardMeta meta = meta(root);
        JSONObject data = json("{`items`:[{`name`:`a`},{`name`:`b`}]}");
        WildCardConstructor.applyRule(activity, root, data);
        layout();

        meta.getView("btn").performClick();
        assertEquals(List.of("first['x']", "second[]", "own[]"), calls);

        calls.clear();
        ((ViewPager) ((ViewGroup) meta.getView("pager")).getChildAt(0)).setCurrentItem(1);
        // One page change fires paged() once and sets WC_SELECTED on every item, 'Y' only for the
        // current page.
        assertEquals(List.of("paged[]"), calls);
        assertEquals("N", data.optJSONArray("items").optJSONObject(0).optString("WC_SELECTED"));
        assertEquals("Y", data.optJSONArray("items").optJSONObject(1).optString("WC_SELECTED"));
    }

    @Test
    public void chainsPlaceFollowersBesideAndBelowTheirTargets() {
        // head and right sit in a wrap-width row, which takes the width of the whole chain
        View root = build(root(300, "{`name`:`row`," + frame(0, 0, -2, 20) + ",`layers`:["
                + text("head", 10, 10, -2, 20, "h") + ","
                + "{`name`:`right`," + frame(0, 10, 20, 20) + ",`hNextTo`:`head`,`hNextToMargin`:5}]},"
                + text("body", 10, 40, 100, -2, "b") + ","
                + "{`name`:`below`," + frame(10, 0, 20, 20) + ",`vNextTo`:`body`,`vNextToMargin`:5}"));
        WildCardMeta meta = meta(root);
        View row = meta.getView("row"), head = meta.getView("head"), right = meta.getView("right");
        View body = meta.getView("body"), below = meta.getView("below");

        bind(root, "{`h`:`a`,`b`:`1`}");
        layout();
        // The widths and heights from the short content are kept, to show that the next bind grows
        // them.
        int narrow = head.getWidth(), low = body.getHeight();
        // right sits 5 units (15 px) past head's right edge; its own frame x of 0 is replaced by
        // the chain.
        assertEquals(head.getRight() + 15, right.getLeft());
        assertEquals(right.getRight(), row.getWidth());
        // below sits 5 units (15 px) under body; its frame y of 0 is replaced in the same way.
        assertEquals(body.getBottom() + 15, below.getTop());
        // The frame x of 10 units still applies: 30 px.
        assertEquals(30, below.getLeft());

        // Longer text and three lines grow head and body, and both followers and the wrap-width
        // row must move with them.
        bind(root, "{`h`:`a much longer head`,`b`:`1\\n2\\n3`}");
        layout();
        assertTrue(head.getWidth() > narrow);
        assertTrue(body.getHeight() > low);
        assertEquals(head.getRight() + 15, right.getLeft());
        assertEquals(right.getRight(), row.getWidth());
        assertEquals(body.getBottom() + 15, below.getTop());
    }

    @Test
    public void viewPagerChangedFiresForPlainStringPages() {
        // The items here are plain strings rather than objects.
        View root = build(root(300, repeat("pager", "3", 0, ",`triggerMap`:{`viewPagerChanged`:[`paged()`]}")));
        bind(root, "{`items`:[`a.png`,`b.png`]}");
        layout();
        ((ViewPager) ((ViewGroup) meta(root).getView("pager")).getChildAt(0)).setCurrentItem(1);
        assertEquals(List.of("paged[]"), calls);
    }

    @Test
    public void gridDrawsInnerLinesWithTheDefaultColour() {
        // innerLine Y is added to the grid's arrayContent without any colour.
        View root = build(root(300, repeat("grid", "2", 0, "").replace("`repeatType`", "`innerLine`:`Y`,`repeatType`")));
        bind(root, "{`items`:[{`name`:`a`},{`name`:`b`}]}");
        layout();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The first cell is 100 units (300 px) wide, so x 150 is the middle of its top edge. y 1
        // falls inside the 1 dp (3 px) line.
        host.draw(new Canvas(bitmap));
        // the top line of the first cell, 1 dp thick, in the default #dddddd
        assertEquals(0xffdddddd, bitmap.getPixel(150, 1));
    }

    @Test
    public void textNodeWithoutTextSpecShowsItsName() {
        // Without a textSpec the view shows the layer name until data is bound, then shows the
        // bound value.
        View root = build(root(100, "{`_class`:`text`,`name`:`plain`," + frame(0, 0, 100, 20) + ",`textContent`:`t`}"));
        TextView plain = meta(root).getTextView("plain");
        assertEquals("plain", plain.getText().toString());
        bind(root, "{`t`:`bound`}");
        assertEquals("bound", plain.getText().toString());
    }

    @Test
    public void matchHeightNodeKeepsItsWidthAndRoundFillDrawsWithoutBorder() {
        // gap has width -1 with match_h. pill has borderColor 'null' together with borderWidth 1
        // and round corners.
        View root = build(root(300, "{`name`:`gap`," + frame(0, 0, -1, 50) + ",`match_h`:true},"
                + "{`name`:`pill`," + frame(0, 100, 60, 30) + ",`backgroundColor`:`#ff0000`,`borderColor`:`null`,"
                + "`borderWidth`:1,`borderRound`:true,`borderRoundCorner`:10}"));
        layout();
        assertEquals(1080, meta(root).getView("gap").getWidth());
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        host.draw(new Canvas(bitmap));
        // (90, 345) is the pill's centre: x 30 units = 90 px, y 100 + 15 units = 115 units = 345
        // px. It must show the red fill.
        assertEquals(0xffff0000, bitmap.getPixel(90, 345));
    }

    @Test
    public void cornerRadiiSetAfterLayoutTakeEffect() {
        WildCardFrameLayout box = new WildCardFrameLayout(activity);
        box.setBorderColor(0xffff0000, 4);
        box.setBorderRound(true);
        box.setBorderRoundCorner(1);
        WildCardImageView image = new WildCardImageView(activity);
        host.addView(box, new FrameLayout.LayoutParams(100, 100));
        host.addView(image, new FrameLayout.LayoutParams(100, 100));
        layout();
        // The earlier corner radius was 1; the 40 px radii set after layout must take effect at
        // the next draw.
        box.setBorderRoundCorners(40, 40, 40, 40);
        image.setBorderRoundCorners(40, 40, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap));
        // the top left corner is cut away by the 40 px radius
        assertEquals(0, bitmap.getPixel(2, 2));
        // (50, 1) lies on the top border away from both corners, so it shows the red border
        // colour.
        assertEquals(0xffff0000, bitmap.getPixel(50, 1));
        // The image view builds its clip path from the same corner call.
        assertNotNull(image.cornerPath);
    }

    @Test
    public void onlineProjectsKeepTheirOwnDataWhenAnswersComeLate() {
        List<WildCardConstructor.WildCardHttpResponse> answers = new ArrayList<>();
        WildCardConstructor.ImageLoader loader = WildCardConstructor.networkImageLoader;
        String id = WildCardConstructor.getDefaultProjectId();
        // The stub loader sends nothing and keeps only each response callback (the second
        // argument), so answers can be replayed by hand.
        WildCardConstructor.networkImageLoader = (WildCardConstructor.ImageLoader) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{WildCardConstructor.ImageLoader.class}, (p, m, a) -> {
                    answers.add((WildCardConstructor.WildCardHttpResponse) a[1]);
                    return null;
                });
        try {
            // Both projects start online before any answer arrives, so their requests are pending
            // together.
            WildCardConstructor one = WildCardConstructor.getInstance("on1"), two = WildCardConstructor.getInstance("on2");
            one.initWithOnLine(activity, "on1", ok -> { });
            two.initWithOnLine(activity, "on2", ok -> { });
            // Only on1's answer arrives; on2 must not pick up on1's screen.
            answers.get(0).onResponse(json("{`screenMap`:{`s`:{`name`:`one`}}}"));
            assertNull(two.getScreen("s"));
            assertEquals("one", one.getScreen("s").optString("name"));
        } finally {
            WildCardConstructor.networkImageLoader = loader;
            // The default project id is restored along with the loader, so later tests keep the id
            // they had before.
            WildCardConstructor.setDefaultProjectId(id);
        }
    }
}
