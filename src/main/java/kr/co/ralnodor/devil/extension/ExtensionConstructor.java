package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.ReplaceRuleExtention;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.view.WildCardEditText;

import org.json.JSONObject;

/**
 * Builds and updates extension nodes, the nodes with an "extension" object. Its "type" picks the
 * kind; "watch" names the data key the extension reads or writes.
 * <ul>
 * <li>"input" (1): a WildCardEditText that writes what is typed into data[watch]. Options
 * "maxLine" (multiline up to that many lines) and "variableHeight":"Y".</li>
 * <li>"pagecontrol" (2): a BillBoardPagerControl with a dot per page of the pager in the node named
 * by "vp", as for strips.</li>
 * <li>"checkbox" (5): the node itself; a tap toggles data[watch] between "Y" and "N" and shows
 * the child node named by "onnode" or "offnode", the same keys strips use.</li>
 * <li>"progress" (6): child nodes progress_background, progress_bar and the optional
 * seek_bar_cap, sized by ProgressUtil to data[watch] percent; a background taller than wide
 * stands upright.</li>
 * <li>any other type (0): WildCardConstructor.customExtension, if one is set.</li>
 * </ul>
 * Only kinds 5 and 6 have their child layers built, since they are drawn by them.
 */
public class ExtensionConstructor {

    /**
     * These are the numbers construct and update switch on; 3 and 4 are not used here.
     */
    static final int TYPE_CUSTOM = 0;
    static final int TYPE_INPUT = 1;
    static final int TYPE_PAGE_CONTROL = 2;
    static final int TYPE_CHECKBOX = 5;
    static final int TYPE_PROGRESS = 6;

    /**
     * extension must not be null. A missing "type" reads as "" and so gives TYPE_CUSTOM.
     */
    public static int getExtensionType(JSONObject extension) {
        String type = extension.optString("type");
        if ("input".equals(type)) return TYPE_INPUT;
        if ("pagecontrol".equals(type)) return TYPE_PAGE_CONTROL;
        if ("checkbox".equals(type)) return TYPE_CHECKBOX;
        if ("progress".equals(type)) return TYPE_PROGRESS;
        return TYPE_CUSTOM;
    }

    /**
     * Returns the view the caller adds to the wrapper, or null for no extension. A checkbox
     * returns the wrapper itself, which the caller does not add.
     */
    public static View construct(Context context, final WildCardFrameLayout wrapper, JSONObject layer, final WildCardMeta meta) {
        final JSONObject extension = layer.optJSONObject("extension");
        switch (getExtensionType(extension)) {
            case TYPE_INPUT: {
                // The editor itself writes the typed text into data[watch] through meta.
                WildCardEditText editText = new WildCardEditText(context, meta, extension.optString("watch"));
                if (extension.has("maxLine")) {
                    editText.setMultiline(extension.optInt("maxLine"));
                }
                // Anything but "Y", including no value, keeps the height fixed.
                editText.setVariableHeight("Y".equals(extension.optString("variableHeight")));
                return editText;
            }
            case TYPE_PAGE_CONTROL:
                return new BillBoardPagerControl(context);
            case TYPE_CHECKBOX:
                // The listener sits on the wrapper, so the whole node is the tap target.
                wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String watch = extension.optString("watch");
                            // Anything but "Y", even a missing key, counts as unchecked, so the
                            // first tap stores "Y".
                            boolean checked = !"Y".equals(meta.correspondData.optString(watch));
                            meta.correspondData.put(watch, checked ? "Y" : "N");
                            // The views switch at once, without waiting for the next update.
                            showChecked(meta, extension, checked);
                        } catch (Exception e) {
                            // A failing tap is only logged, so the click never throws.
                            WildCardTrace.e(e);
                        }
                    }
                });
                return wrapper;
            case TYPE_PROGRESS:
                // The bar is drawn by the child layers; this empty view only stands for the
                // extension, so that its rule is registered.
                return new View(context);
            default:
                if (WildCardConstructor.customExtension != null) {
                    // The custom extension supplies the view; a null from it means no extension.
                    return WildCardConstructor.customExtension.onCreate(context, meta, layer);
                }
                return null;
        }
    }

    /**
     * Pushes the bound data into the extension; rule.replaceView is the node's wrapper.
     */
    public static void update(Context context, WildCardMeta meta, ReplaceRuleExtention rule, JSONObject data) {
        JSONObject layer = rule.replaceJsonLayer;
        JSONObject extension = layer.optJSONObject("extension");
        String watch = extension.optString("watch");
        ViewGroup wrapper = (ViewGroup) rule.replaceView;
        switch (getExtensionType(extension)) {
            case TYPE_INPUT: {
                // The editor is the wrapper's first child, added there by the caller of construct.
                WildCardEditText editText = (WildCardEditText) wrapper.getChildAt(0);
                // Only a value that differs is set, so the cursor stays put while typing.
                if (data.has(watch) && !data.optString(watch).equals(editText.getText().toString())) {
                    editText.setText(data.optString(watch));
                }
                break;
            }
            case TYPE_PAGE_CONTROL:
                // The pager may be built after this node, so it is looked up on the first update.
                if (!rule.constructed) {
                    // Set before the lookup, so the lookup runs once even when no ViewPager is
                    // found and the dots stay unbound.
                    rule.constructed = true;
                    // The pager is the first child of the node named by "vp".
                    View vp = ((ViewGroup) meta.getView(extension.optString("vp"))).getChildAt(0);
                    if (vp instanceof ViewPager) {
                        ((BillBoardPagerControl) wrapper.getChildAt(0)).setDot(0, 0, (ViewPager) vp);
                    }
                }
                break;
            case TYPE_CHECKBOX:
                // Same rule as a tap: only "Y" counts as checked.
                showChecked(meta, extension, "Y".equals(data.optString(watch)));
                break;
            case TYPE_PROGRESS: {
                View background = meta.getView("progress_background");
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) background.getLayoutParams();
                // The nodes are found by fixed names. The percent is 0 when missing or not a
                // number, and a 20 x 200 background counts as upright.
                ProgressUtil.rateToView(data.optInt(watch), lp.height > lp.width, meta.getView("progress_bar"), background, meta.getView("seek_bar_cap"));
                break;
            }
            default:
                // customExtension must be set here; it receives the view it built in construct.
                WildCardConstructor.customExtension.onUpdate(context, wrapper.getChildAt(0), meta, layer, data);
                break;
        }
    }

    /**
     * Either node may be missing, and only those found are switched. When both exist, exactly one
     * of them is visible.
     */
    private static void showChecked(WildCardMeta meta, JSONObject extension, boolean checked) {
        View on = meta.getView(extension.optString("onnode"));
        View off = meta.getView(extension.optString("offnode"));
        if (on != null) on.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (off != null) off.setVisibility(checked ? View.GONE : View.VISIBLE);
    }
}
