/*
 * Manages slide-in menus built from named template blocks and attached to the root of the current
 * activity's window. menuReady builds a LeftMenuView for a block once, tags it with the block name
 * so later calls find it by tag, records it per activity and fills it with the current Jevil data.
 * menuOpen refreshes and raises that view and records it as the open block, and menuClose lowers
 * it. The shared instance tracks one open block name across all activities, and update reapplies
 * data to every menu recorded for an activity.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;

public class DevilDrawer {


    static DevilDrawer instance = null;

    public static DevilDrawer getInstance() {
        if (instance == null) {
            instance = new DevilDrawer();
        }

        return instance;
    }

    /**
     * Keyed by activity so that update() refreshes only the menus of the given screen; the
     * activity's entry is removed when it is destroyed.
     */
    public Map<Activity, List<LeftMenuView>> menuInstance = new HashMap<>();

    /**
     * Name of the block whose menu is up, or null; only one menu counts as open at a time.
     */
    String openedBlock = null;

    public boolean isOpen() {
        return openedBlock != null;
    }

    public static void menuReady(String blockName, JSONObject option) throws Exception {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        View content = activity.findViewById(android.R.id.content);
        // The menu is added to the window's root view, above the activity content; the cast
        // requires that root to be a FrameLayout.
        FrameLayout rootLayout = (FrameLayout) content.getRootView();

        // A view already tagged with this name means the menu was built earlier, so only the data
        // is reapplied below.
        LeftMenuView menuView = rootLayout.findViewWithTag(blockName);

        if (menuView == null) {
            String show = option.optString("show");
            // A missing offset is 0, converted to pixels by WildCardUtil.convertSketchToPixel.
            int offset = WildCardUtil.convertSketchToPixel(activity, option.optInt("offset", 0));
            menuView = new LeftMenuView(activity);
            menuView.setTag(blockName);
            // The per-activity list is created on first use.
            if (DevilDrawer.getInstance().menuInstance.get(activity) == null) {
                DevilDrawer.getInstance().menuInstance.put(activity, new ArrayList<>());
            }
            DevilDrawer.getInstance().menuInstance.get(activity).add(menuView);
            String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
            // The layer is built with a null parent, so its own layout width and height are handed
            // to the menu as its size.
            WildCardFrameLayout frameLayout = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, null, WildCardConstructor.getInstance().getBlockJson(blockId), activity);
            menuView.setContentView(activity, frameLayout,
                    frameLayout.getLayoutParams().width,
                    frameLayout.getLayoutParams().height,
                    show,
                    offset);

            // The menu fills the root, less margins equal to FlexScreen's status-bar and
            // bottom-bar heights.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            p.topMargin = FlexScreen.getInstance().getStatusBarHeight();
            p.bottomMargin = FlexScreen.getInstance().getBottomBarHeight();
            rootLayout.addView(menuView, p);
        }

        JSONObject data = JevilInstance.getCurrentInstance().getData();

        WildCardConstructor.applyRule(activity, menuView.getContentView(), data);
    }

    /**
     * menuReady must already have run for this block on the current activity, or menuView is null.
     */
    public static void menuOpen(String blockName) throws Exception {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        View content = activity.findViewById(android.R.id.content);
        FrameLayout rootLayout = (FrameLayout) content.getRootView();

        LeftMenuView menuView = rootLayout.findViewWithTag(blockName);

        JSONObject data = JevilInstance.getCurrentInstance().getData();
        WildCardConstructor.applyRule(activity, menuView.getContentView(), data);

        // bringToFront moves the menu to the end of the root's children so it draws above views
        // added after it, before uiUp shows it.
        menuView.bringToFront();
        menuView.uiUp();

        DevilDrawer.getInstance().openedBlock = blockName;
    }

    public static void menuClose() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        View content = activity.findViewById(android.R.id.content);
        FrameLayout rootLayout = (FrameLayout) content.getRootView();
        // With nothing open this does nothing; if the tagged view is gone, the open state is still
        // cleared.
        if (DevilDrawer.getInstance().openedBlock != null) {
            LeftMenuView menuView = rootLayout.findViewWithTag(DevilDrawer.getInstance().openedBlock);

            if(menuView != null){
                menuView.uiDown();
            }

            DevilDrawer.getInstance().openedBlock = null;
        }
    }

    /**
     * The loop reads the map again on each pass; an activity with no entry leaves every menu
     * untouched.
     */
    public static void update(DevilActivity activity) {

        JSONObject data = JevilInstance.getCurrentInstance().getData();
        for (int i=0; DevilDrawer.getInstance().menuInstance.get(activity) != null && i<DevilDrawer.getInstance().menuInstance.get(activity).size(); i++) {
            LeftMenuView menuView = DevilDrawer.getInstance().menuInstance.get(activity).get(i);
            WildCardConstructor.applyRule(activity, menuView.getContentView(), data);
        }
    }

}
