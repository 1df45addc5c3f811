/*
 * Turns JSON layout descriptions from a project into Android view trees, then fills those views
 * with data. Each project id gets its own instance, which holds that project's block, screen and
 * layout maps, loaded from an asset file or over HTTP through the registered loader; static fields
 * hold settings and callbacks that every instance shares. Building a view takes two recursive
 * passes over the layout JSON: constructLayer1 creates one WildCardFrameLayout per node and
 * records views by name and replace rules in a WildCardMeta, then constructLayer2 links position
 * chains and strips once every named view exists. The meta is tagged on the root view, and
 * applyRule later runs each recorded rule against a data object. An init call must finish before
 * block or screen lookups, because those dereference the loaded maps.
 */
package kr.co.ralnodor.devil;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.extension.ExtensionConstructor;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardStrip;
import kr.co.ralnodor.devil.view.WildCardTimer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields hold one loaded project, while the static fields hold settings that apply to
 * every project and to every layout built.
 */
public class WildCardConstructor {

    /**
     * When true, getBlockJson checks tabletCloudJsonMap before the phone map, and each init stores
     * "Y" or "N" for this flag under the project's preference key.
     */
    public static boolean IS_TABLET = false; // tablet 템플릿 처리 적용


	protected final static String STUMP = "stump";

	/**
	 * Instantiated through a constructor that takes a Context, only for localImageContent nodes
	 * when the last init was online.
	 */
	public static Class imageViewClass;
	
	/**
	 * Serves two roles: it is the HTTP client for initWithOnLine and the image loader for online
	 * local images and local-image rules. It has to be set before either of those is used.
	 */
	public static ImageLoader networkImageLoader;

	public static CustomActionCallback customActionCallback;

	public static CustomExtension customExtension;
	/**
	 * Called once per text node right after its WildCardTextView is created, before text, gravity
	 * and size are applied. Changes it makes to those properties can therefore be overwritten.
	 */
	protected static TextViewCreatedCallback textViewCreatedCallback;

	TextEditChangeLinstener textEditChangeLinstener = null;

	/**
	 * When set, every text node's displayed text goes through trans, both the node-name fallback
	 * and the textSpec text.
	 */
	public static TextTranslater textTranslater;
	/**
	 * When set, it fully replaces the built-in text size conversion and the top-margin table for
	 * text nodes.
	 */
	protected static TextProcessCallback textProcessCallback;
	WildCardAnalytics wildCardAnalytics;

	/**
	 * One instance per project id. getInstance creates an entry the first time an id is used, and
	 * no method here removes one. A null id is a valid HashMap key, so lookups before any default
	 * is set still return an instance.
	 */
	private static Map<String, WildCardConstructor> instanceMap = new HashMap<String, WildCardConstructor>();
	
	/**
	 * This is static, so the most recent init of any project decides how localImageContent loads
	 * for all projects: through the network loader, or from the images assets folder.
	 */
	private static boolean onLineMode = false;

	/**
	 * Keyed by block id. Each value is the root layout node that constructLayer consumes. Null
	 * until an init stores a project.
	 */
	private JSONObject cloudJsonMap = null;
	/**
	 * Same keys as cloudJsonMap. It is consulted first only while IS_TABLET is true, and stays
	 * null if the project response has no tabletCloudJsonMap.
	 */
	private JSONObject tabletCloudJsonMap = null; // tablet cloudJsonMap 
	/**
	 * Keyed by screen id. Each entry carries a name, a splash flag, a "list" of block entries with
	 * block_id, and optional header, footer and inside-footer block ids.
	 */
	private JSONObject screenMap = null;
	/**
	 * Keyed by block id. Holds per-block metadata such as name and fit_to_screen, separate from
	 * the layout JSON in cloudJsonMap.
	 */
	private JSONObject blockMap = null;
	private JSONObject project = null;

	private Activity currentActivity;

    /**
     * Design width in sketch units that sizes are scaled against. updateSketchWidth resets it for
     * each public constructLayer call, so the last layout built decides conversions for any later
     * code that reads it.
     */
    protected static int SKETCH_WIDTH = 360;
	
	/**
	 * Rewritten by every getInstance(id) and init call, so the no-argument getInstance returns
	 * whichever project was used most recently.
	 */
	public static String defaultProjectId;


	public static void setDefaultProjectId(String projectId) {
		defaultProjectId = projectId;
	}

	/**
	 * The class has to be an ImageView subclass with a constructor taking a Context, because
	 * constructLayer1 creates it reflectively with newInstance.
	 */
	public static void setOnNetworkImageCall(Class<? extends ImageView> imageViewClass, ImageLoader networkImageLoader) {
		WildCardConstructor.imageViewClass = imageViewClass;
		WildCardConstructor.networkImageLoader = networkImageLoader;
	}
	
	public static void setOnCustomAction(CustomActionCallback customActionCallback){
		WildCardConstructor.customActionCallback = customActionCallback;
	}

	public static void setOnCustomExtension(CustomExtension customExtension){
		WildCardConstructor.customExtension = customExtension;
	}

	// 시스템 폰트처리
	public static void setTextProcessCallback(
			TextProcessCallback textProcessCallback) {
		WildCardConstructor.textProcessCallback = textProcessCallback;
	}
	public static TextProcessCallback getTextProcessCallback() {
		return textProcessCallback;
	}

	// 텍스트뷰 콜백
	public static void setTextViewCreatedCallback(
			TextViewCreatedCallback textViewCreatedCallback) {
		WildCardConstructor.textViewCreatedCallback = textViewCreatedCallback;
	}

	public static void setTextTranslater(TextTranslater textTranslater) {
		WildCardConstructor.textTranslater = textTranslater;
	}

	public void setTextEditChangeLinstener(
			TextEditChangeLinstener textEditChangeLinstener) {
		this.textEditChangeLinstener = textEditChangeLinstener;
	}

	public TextEditChangeLinstener getTextEditChangeLinstener() {
		return textEditChangeLinstener;
	}
	public void setWildCardAnalytics(WildCardAnalytics wildCardAnalytics) {
		this.wildCardAnalytics = wildCardAnalytics;
	}

	/**
	 * Resolves through defaultProjectId, so the project it returns depends on the most recent
	 * getInstance(id) or init call.
	 */
	public static WildCardConstructor getInstance() {
        return getInstance(defaultProjectId);
	}

	/**
	 * Creates the instance on first use. Every call also makes this id the default, even when it
	 * only reads an existing instance.
	 */
	public static WildCardConstructor getInstance(String project_id) {
		if (null == instanceMap.get(project_id)) {
            instanceMap.put(project_id, new WildCardConstructor());
		}
		defaultProjectId = project_id;
		return instanceMap.get(project_id);
	}

	/**
	 * Looks in the tablet map first, then the phone map, and returns null when neither has the
	 * key. When IS_TABLET is true the project must have loaded a tabletCloudJsonMap, because that
	 * map is read before the phone map.
	 */
	public JSONObject getBlockJson(String blockKey) {
		// 태블릿이면 tablet 데이터 우선 확인
		if(IS_TABLET == true && tabletCloudJsonMap.optJSONObject(blockKey) != null)return tabletCloudJsonMap.optJSONObject(blockKey);
		else if(cloudJsonMap.optJSONObject(blockKey) != null)return cloudJsonMap.optJSONObject(blockKey);
		return null;
	}

	/**
	 * Returns only the phone map; tablet layouts are reachable only through getBlockJson.
	 */
	public JSONObject getAllBlockJson() {
		return cloudJsonMap;
	}

	// 블럭이름으로 아이디 얻기
	public String getBlockIdByName(String blockName) {
		// Linear scan of blockMap in key iteration order. The first block whose name matches wins,
		// so repeated names return whichever id comes first. Every value has to be a JSON object
		// for optString to be reached.
		Iterator keys = blockMap.keys();
		while (keys.hasNext()) {
			String blockId = (String) keys.next();
			if (blockMap.optJSONObject(blockId).optString("name").equals(blockName))
				return blockId;
		}
		return null;
	}

	// 스크린이름으로 아이디 얻기
	public String getScreenIdByName(String screenName) {
		// Same scan as getBlockIdByName but over screenMap. Returns null when no screen has that
		// name.
		Iterator keys = screenMap.keys();
		while (keys.hasNext()) {
			String screenId = (String) keys.next();
			if (screenMap.optJSONObject(screenId).optString("name").equals(screenName))
				return screenId;
		}
		return null;
	}

	public int getBlockLength(String screenId) throws Exception {
		// Throws when the screen or its list is missing; callers get this as the declared
		// Exception.
		return screenMap.optJSONObject(screenId).optJSONArray("list").length();
	}


	public String getFirstBlockId(String screenId) throws Exception {
		// Returns the block_id of the first entry in the screen's list, or null when the list is
		// empty.
		JSONArray ja = screenMap.optJSONObject(screenId).optJSONArray("list");
		if (ja.length() > 0) {
			return ja.optJSONObject(0).optString("block_id");
		}
		return null;
	}

	/**
	 * Checks only the first block of the screen. When its metadata has fit_to_screen, the layout
	 * JSON is passed to WildCardUtil.fitToScreen along with the extra height, and true is
	 * returned. Any other case returns false and leaves the layout untouched.
	 */
	public boolean firstBlockFitScreenIfTrue(Context context, String screenId, float sketch_height_more) throws Exception {
		JSONArray ja = screenMap.optJSONObject(screenId).optJSONArray("list");
		if (ja.length() > 0) {
			String block_id = ja.optJSONObject(0).optString("block_id");
			JSONObject block = blockMap.optJSONObject(block_id);
			if(null!=block && block.optBoolean("fit_to_screen")){
				// Picks the tablet layout when IS_TABLET applies. updateSketchWidth runs before
				// fitToScreen, so SKETCH_WIDTH and the status-bar height match this block during
				// fitting.
				JSONObject blockjson = getBlockJson(block_id);
				updateSketchWidth(context,blockjson);
				WildCardUtil.fitToScreen(blockjson,sketch_height_more);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the same array as getScreenIfList: the screen's ordered block entries.
	 */
	public JSONArray getIfList(String screenKey) {
		return screenMap.optJSONObject(screenKey).optJSONArray("list");
	}

	public JSONObject getHeaderBlock(String screenKey) {
		// A screen without header_block_id yields an empty id from optString, and the result then
		// comes from getBlockJson's lookup of that id.
		String header_block_id = screenMap.optJSONObject(screenKey).optString("header_block_id");
		if (header_block_id != null)
			return getBlockJson(header_block_id);
		else
			return null;
	}

	public JSONObject getFooterBlock(String screenKey) {
		// Same lookup as getHeaderBlock, for the footer block id.
		String footer_block_id = screenMap.optJSONObject(screenKey).optString("footer_block_id");
		if (footer_block_id != null)
			return getBlockJson(footer_block_id);
		else
			return null;
	}

	public JSONObject getInsideFooterBlock(String screenKey) {
		// Same lookup as getHeaderBlock, for the inside-footer block id.
		String inside_footer_block_id = screenMap.optJSONObject(screenKey).optString("inside_footer_block_id");
		if (inside_footer_block_id != null)
			return getBlockJson(inside_footer_block_id);
		else
			return null;
	}
	
	/**
	 * Returns block metadata from blockMap, not the layout JSON that getBlockJson returns.
	 */
	public JSONObject getBlock(String blockKey){
		return blockMap.optJSONObject(blockKey);
	}
	
	/**
	 * The only screen lookup that tolerates a project not yet loaded: it returns null instead of
	 * dereferencing a null map.
	 */
	public JSONObject getScreen(String screenKey) {
		if (screenMap == null) return null;
        return screenMap.optJSONObject(screenKey);
    }
	
	/**
	 * Treats the first screen flagged splash, in key iteration order, as the starting screen.
	 * Returns null when no screen has the flag.
	 */
	public String getFirstScreenId() {
		Iterator keys = screenMap.keys();
		while (keys.hasNext()) {
			String screenId = (String) keys.next();
			if (screenMap.optJSONObject(screenId).optBoolean("splash"))
				return screenId;
		}
		return null;
	}
	
	

	/**
	 * Uses only the phone map. It searches the subtree under the block entry's "cloudJson" field
	 * for a node with the given name, and returns null when the block or its cloudJson is missing.
	 */
	public JSONObject getBlockJson(String blockKey, String nodeName) {
		if (cloudJsonMap.optJSONObject(blockKey) != null) return findJsonRoot(cloudJsonMap.optJSONObject(blockKey).optJSONObject("cloudJson"), nodeName);
		else return null;
	}
	// 변수영역 정보 append
	public String getDeclaredCode(){
		// Joins every value of the project's "declared" object, each followed by a newline, in key
		// iteration order. For example, values a and b produce "a\nb\n". Requires a loaded project
		// that has a declared object.
		JSONObject dec = project.optJSONObject("declared");
		Iterator keys = dec.keys();
		String ret = "";
		while(keys.hasNext()){
			String key = (String)keys.next();
			String value = dec.optString(key);
			ret += value+"\n";
		}

		return ret;
	}

	/**
	 * Depth-first pre-order search: a node is tested before its layers, and layers in array order,
	 * so the first match wins. For a root A with layers [B, C[D]], searching for D visits A, B, C,
	 * then D. Entries in layers that are not objects arrive as null and are skipped.
	 */
	public JSONObject findJsonRoot(JSONObject json, String nodeName) {
		if (json == null) return null;
		String name = json.optString("name");
		if (name.equals(nodeName)) return json;
		JSONArray layers = json.optJSONArray("layers");
		if (layers != null)
			for (int i = 0; i < layers.length(); i++) {
				JSONObject child = findJsonRoot(layers.optJSONObject(i), nodeName);
				if (null != child) return child;
			}
		return null;
	}

	/**
	 * Stored per instance, so each project keeps its own activity.
	 */
	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Synchronous: it reads assets/json/<project_id>.json and stores the project before returning.
	 * Any failure, such as a missing asset, bad JSON or a failed preference write, is only logged
	 * through WildCardTrace. In that case earlier maps stay in place, unless initWithProject had
	 * already replaced them before it threw.
	 */
	public void initWithLocal(Context context, String project_id) {
		try {
            setDefaultProjectId(project_id);
            // Set before reading, so later localImageContent nodes load from the images assets
            // folder rather than through networkImageLoader.
            onLineMode = false;
            InputStream is = context.getAssets().open("json/" + project_id + ".json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators. The lines are joined directly, which JSON tolerates
            // because raw newlines may only appear between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            initWithProject(context, project_id, new JSONObject(sb.toString()));
        } catch (Exception e) {
            WildCardTrace.e(e);
        }
	}
	
	/**
	 * Stores into this instance, the one the init was called on, so a response that arrives after
	 * another project's init still fills its own project; then saves device details in preferences
	 * under keys suffixed with the project id.
	 */
	private void initWithProject(Context context, String project_id, JSONObject projectRes) throws Exception {
		// Replaces all five fields at once. A key missing from the response leaves its field null;
		// for example, a project without tablet layouts gets a null tabletCloudJsonMap.
		this.cloudJsonMap = projectRes.optJSONObject("cloudJsonMap");
		this.tabletCloudJsonMap = projectRes.optJSONObject("tabletCloudJsonMap");
		this.screenMap = projectRes.optJSONObject("screenMap");
		this.blockMap = projectRes.optJSONObject("block");
		this.project = projectRes.optJSONObject("project");

		// The device's ANDROID_ID, saved with the other device details below.
		String uuid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// commit writes synchronously. Suffixing each key with the project id, for example UDID_p1
		// for project p1, keeps several projects' entries apart in the same "pref" file.
		// getPackageInfo can throw, and that exception reaches the caller of initWithProject.
		context.getSharedPreferences("pref", Context.MODE_PRIVATE)
		.edit()
		.putString("UDID_" + project_id, uuid)
		.putString("MODEL_" + project_id, android.os.Build.MODEL)
		.putString("OS_" + project_id, "Android")
		.putString("OS_VERSION_" + project_id, String.valueOf(android.os.Build.VERSION.SDK_INT))
		.putString("APP_VERSION_" + project_id, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
		.putString("IS_TABLET_" + project_id, IS_TABLET ? "Y" : "N")
		.commit();		
	}

	/**
	 * Loads images/<strName> from assets. Returns null when the file is missing (the exception is
	 * logged) or when BitmapFactory cannot decode the data.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		Bitmap bitmap = null;
		AssetManager assetManager = context.getAssets();
		InputStream istr;
		try {
			istr = assetManager.open("images/" + strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (Exception e) {
			WildCardTrace.e(e);
		}
		return bitmap;
	}

	/**
	 * Receives true once the fetched project is stored, and false when the loader reports a null
	 * response.
	 */
	public interface InitComplete {
		public void onComplete(boolean complete);
	}

	/**
	 * Asynchronous: the default id and online mode change immediately, while the maps change only
	 * when the loader delivers the project JSON for this id. Callers must wait for the callback
	 * before building layouts.
	 */
	public void initWithOnLine(final Context context, final String project_id,
			final InitComplete callback) {
        setDefaultProjectId(project_id);
        onLineMode = true;
		String url = "https://console-api.wildcard.example/api/project/" + project_id;
		networkImageLoader.onHttp(url, new WildCardHttpResponse() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A null response is the loader's failure signal and reports false. If
					// initWithProject throws, for example while saving preferences after the maps
					// are already assigned, the exception is only printed and the callback is not
					// called.
					if (null != response) {
						initWithProject(context, project_id, response);
						callback.onComplete(true);
					} else {
						callback.onComplete(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Works like the other overload, but fetches a prebuilt JSON file whose path contains the
	 * given type and the project id. The response handling is identical.
	 */
	public void initWithOnLine(final Context context, final String project_id, final String type,
			final InitComplete callback) {
        setDefaultProjectId(project_id);
        onLineMode = true;
		
		String url = "https://img.wildcard.example/dist/" +project_id+"/"+type+"/json/" +project_id+ ".json";

		networkImageLoader.onHttp(url, new WildCardHttpResponse() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (null != response) {
						initWithProject(context, project_id, response);
						callback.onComplete(true);
					} else {
						callback.onComplete(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public JSONObject getProject(){
		return project;
	}

	public static String getDefaultProjectId() {
		return defaultProjectId;
	}

	public JSONArray getScreenIfList(String screenKey) {
		return screenMap.optJSONObject(screenKey).optJSONArray("list");
	}

	/**
	 * Returns a negative top offset in pixels that pulls text up inside its box. Sizes 9 to 20
	 * have tabled dp values and any other size gives 0. Bold sizes 14 to 20 are scaled by 1.2. For
	 * example, bold 16 gives -3.15 × 1.2 = -3.78 dp, which at density 3 is -11.34 px and truncates
	 * to -11.
	 */
	protected static int getTextSizeTopMargin(Context context,int textSize,boolean isBold)
	{
		if(textProcessCallback != null)
			return textProcessCallback.getTopmarginPx(context,textSize,isBold);
		float topMargin = 0;
		switch(textSize){
			case 9:
			case 10: topMargin = -2.54f; break;
			case 11: topMargin = -2.55f; break;
			case 12: topMargin = -2.58f; break;
			case 13: topMargin = -2.2f; break;
			case 14: topMargin = -3.0f; break;
			case 15: topMargin = -2.9f; break;
			case 16: topMargin = -3.15f; break;
			case 17: topMargin = -3.3f; break;
			case 18: topMargin = -4.15f; break;
			case 19: topMargin = -4.4f; break;
			case 20: topMargin = -4.5f; break;
		}
		
		if( isBold ) {
			switch(textSize){
			case 14:
			case 15: 
			case 16: 
			case 17: 
			case 18: 
			case 19: 
			// Adding a fifth of the value is a 1.2 factor; since the value is negative, the offset
			// grows more negative.
			case 20: topMargin = topMargin + topMargin*0.2f; break;
			
			}
		}
		// The int cast truncates toward zero, so small negative offsets round to a smaller
		// magnitude; -0.9 px becomes 0.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, context.getResources().getDisplayMetrics());
	}


	public static int convertSketchToPixel(Context context, float sketchPixel) {
		return WildCardUtil.convertSketchToPixel(context, sketchPixel);
	}
	
	/**
	 * Maps device pixels back to sketch units with the current SKETCH_WIDTH. For example, 540 px
	 * on a 1080 px screen with width 360 gives 180.
	 */
	public static float convertPixcelToSketch(Context context, float pixelvalue) {
		return (pixelvalue * SKETCH_WIDTH) / FlexScreen.getInstance().getScreenWidth();
	}
	/**
	 * Second pass over the same JSON tree, run after constructLayer1 has created and named every
	 * view, so a rule can refer to a node that is built later. It registers neighbour chains in
	 * wcMeta, links strips to their view pagers, and skips the same nodes the first pass skipped.
	 * Unlike the first pass, its exceptions are not caught inside constructLayer.
	 */
	private static void constructLayer2(final Context context, final ViewGroup layerContainer, final JSONObject cloudJson, final JSONObject parentCloudJson, final WildCardMeta wcMeta, final int depth, final int index) {

    	JSONObject extension = cloudJson.optJSONObject("extension");
		if (cloudJson.has("hNextTo")) {
			String hNextToNodeName = cloudJson.optString("hNextTo");
			String name = cloudJson.optString("name");
			// generatedViews is keyed by node name, so when names repeat this resolves to the view
			// created last in pre-order.
			View targetView = wcMeta.generatedViews.get(hNextToNodeName);
			// A missing target throws a RuntimeException, which escapes from constructLayer to its
			// caller.
			if (targetView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", hNextToNodeName));
			}
			if (name == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", name));
			}
			View v = wcMeta.generatedViews.get(name);
			int spacing = cloudJson.optInt("hNextToMargin", 0);
			FlexScreen screen = FlexScreen.getInstance();
            // The spacing is scaled by screen width over the design width converted to pixels. At
            // density 3 with SKETCH_WIDTH 360, the sketch width is 1080 px. On a 1440 px screen
            // the ratio is 1.333, so a spacing of 8 gives 24 px and then an offset of 32.
            float sketchWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SKETCH_WIDTH , context.getResources().getDisplayMetrics());
            float sketchRatio = screen.getScreenWidth() / sketchWidth;
			int offset = (int)(sketchRatio * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics()));
			// The last argument marks the direction: 0 for hNextTo, 2 for hPrevTo and 1 for
			// vNextTo. The target's parent is cast to WildCardFrameLayout, so a target must sit
			// inside one.
			wcMeta.addNextChain(targetView, v, offset, 0);
			((WildCardFrameLayout)targetView.getParent()).setMeta(wcMeta);
		} 
		if (cloudJson.has("hPrevTo")) {
			String hPrevToNodeName = cloudJson.optString("hPrevTo");
			String name = cloudJson.optString("name");
			View targetView = wcMeta.generatedViews.get(hPrevToNodeName);
			View v = wcMeta.generatedViews.get(name);
			if (targetView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", hPrevToNodeName));
			}
			if (name == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", name));
			}
			int spacing = cloudJson.optInt("hPrevToMargin", 0);
            FlexScreen screen = FlexScreen.getInstance();
            float sketchWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SKETCH_WIDTH , context.getResources().getDisplayMetrics());
            float sketchRatio = screen.getScreenWidth() / sketchWidth;
            int offset = (int)(sketchRatio * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics()));
            // Same offset calculation as hNextTo, registered with direction 2.
            wcMeta.addNextChain(targetView, v, offset, 2);
			((WildCardFrameLayout)targetView.getParent()).setMeta(wcMeta);
		}
		
		if (cloudJson.has("vNextTo")) {
			String vNextToNodeName = cloudJson.optString("vNextTo");
			String name = cloudJson.optString("name");
			View targetView = wcMeta.generatedViews.get(vNextToNodeName);
			View v = wcMeta.generatedViews.get(name);
			if (targetView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", vNextToNodeName));
			}
			if (name == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", name));
			}
			int spacing = cloudJson.optInt("vNextToMargin", 0);
			FlexScreen screen = FlexScreen.getInstance();
            float sketchWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SKETCH_WIDTH, context.getResources().getDisplayMetrics());
            float sketchRatio = screen.getScreenWidth() / sketchWidth;
            int offset = (int)(sketchRatio * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics()));
            // Same offset calculation, registered with direction 1 for vertical placement.
            wcMeta.addNextChain(targetView, v, offset, 1);
			((WildCardFrameLayout)targetView.getParent()).setMeta(wcMeta);

		}

		String nodeName = cloudJson.optString("name");

		// Linked in this pass because the pager node may come after the strip in the tree and
		// would not exist while the first pass built the strip. The strip and the pager each have
		// to be the first child of their node's frame.
		if (cloudJson.has("strip")) {
			JSONObject strip = cloudJson.optJSONObject("strip");
            ViewGroup stripNode = (ViewGroup)wcMeta.generatedViews.get(nodeName);
            WildCardStrip stripView = (WildCardStrip)stripNode.getChildAt(0);
            String pagerNodeName = strip.optString("vp");
            ViewGroup pagerNode = (ViewGroup)wcMeta.generatedViews.get(pagerNodeName);
            View pagerView = pagerNode.getChildAt(0);

            // When the pager node's first child is not a ViewPager, the strip is left unlinked.
            if(pagerView instanceof ViewPager) {
                stripView.setViewPager((ViewPager)pagerView);
            }
		}

		String arrayTargetNode = null;
		String arrayTargetNodeFirst = null;
		String arrayTargetNodeLast = null;
		String arrayTargetNodeSelected = null;
		// These names mark template children that ReplaceRuleRepeat builds from data, so they are
		// skipped when walking children below.
		if (cloudJson.has("arrayContent")) {
			JSONObject jsonObject = cloudJson.optJSONObject("arrayContent");
			arrayTargetNode = jsonObject.optString("targetNode");
			arrayTargetNodeFirst = jsonObject.optString("targetNodePrefix");
			arrayTargetNodeLast = jsonObject.optString("targetNodeSurfix");
			arrayTargetNodeSelected = jsonObject.optString("targetNodeSelected");
		}
		
		JSONArray layers = cloudJson.optJSONArray("layers");
		for (int i = 0; layers != null && i < layers.length(); i++) {

			JSONObject layer = layers.optJSONObject(i);
			String name = layer.optString("name");

			if (arrayTargetNode != null &&
					(name.equals(arrayTargetNode) || name.equals(arrayTargetNodeLast)
							|| name.equals(arrayTargetNodeFirst) || name.equals(arrayTargetNodeSelected))) {
				//skip for pattern case
				continue;
			}
			// 확장 노드는 타입 5, 6만 자식을 구성
			if (null != extension && (ExtensionConstructor.getExtensionType(extension) != 5
					&& ExtensionConstructor.getExtensionType(extension) != 6)) {
				break;
			}
			// Nodes flagged ignore were never built by the first pass, so they are skipped here as
			// well.
			if (layer.optBoolean("ignore", false)) {
				continue;
			}

			// The recursion shares wcMeta, so every node in the tree resolves names against one
			// generatedViews map.
			constructLayer2(context, null, layers.optJSONObject(i), cloudJson, wcMeta, depth + 1, i);
		}
	}
	/**
	 * Resolves the block through the default instance, so it builds from whichever project
	 * getInstance was last called with.
	 */
	public static View constructLayer(Context context, ViewGroup layerContainer, String blockKey) {
		return constructLayer(context, layerContainer, WildCardConstructor.getInstance().getBlockJson(blockKey));
	}
	/**
	 * Uses the layout's frame width, with a floor of 360. For example, 375 sets 375 and 320 sets
	 * 360. It also recomputes the status-bar height in sketch units with the new width, and the
	 * layout must have a frame object.
	 */
	public static void updateSketchWidth(Context context, JSONObject cloudJson){
		int wd = cloudJson.optJSONObject("frame").optInt("w");
		if(wd > 360){
			SKETCH_WIDTH = wd;
		}else{
			SKETCH_WIDTH = 360;
		} 
		WildCardUtil.SKETCH_STATUS_BAR_HEIGHT = WildCardUtil.convertPixelToSketch(context, FlexScreen.getInstance().getStatusBarHeight());
	}
	public static View constructLayer(Context context, ViewGroup layerContainer, JSONObject cloudJson) {
		return constructLayer(context, layerContainer, cloudJson, null);
	}

	public static View constructLayer(Context context,
			ViewGroup layerContainer, String blockKey, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstance) {
		return constructLayer(context, layerContainer, WildCardConstructor.getInstance().getBlockJson(blockKey), wildCardConstructorInstance);
	}

	/**
	 * The public entry points reset SKETCH_WIDTH here. The protected overload below does not, so
	 * its callers build with whatever width was set last.
	 */
	public static View constructLayer(Context context,
			ViewGroup layerContainer, JSONObject cloudJson, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstance) {
		updateSketchWidth(context, cloudJson);
		return constructLayer(context, layerContainer, cloudJson, null, null, wildCardConstructorInstance);
	}

	protected static View constructLayer(Context context,
			ViewGroup layerContainer, JSONObject cloudJson, WildCardMeta pmeta, String repeat_type, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstance) {
		
		// The value of one sketch unit in pixels is cached on the first build, using the sketch
		// width current at that moment; -1 marks it as not yet computed.
		if( WildCardStatic.dp1 == -1 ) WildCardStatic.dp1 = convertSketchToPixel(context,1 );

		// Each build gets a fresh meta that owns its views, rules and triggers. When a parent meta
		// is given, the new meta is appended to its childMetas, and that list is created on first
		// use.
		WildCardMeta wcMeta = new WildCardMeta();
		wcMeta.wildCardConstructorInstanceCallback = wildCardConstructorInstance;
		wcMeta.cloudJson = cloudJson;
		wcMeta.parentMeta = pmeta;
		
		
		if( pmeta != null ) {
			if( pmeta.childMetas == null ) pmeta.childMetas = new ArrayList<WildCardMeta>();
			pmeta.childMetas.add( wcMeta );
		}
		
		// The first pass has to complete before the second, because constructLayer2 looks up every
		// chained and strip node in wcMeta.generatedViews.
		View v = constructLayer1(context, layerContainer, cloudJson, null, wcMeta , 0, 0, wildCardConstructorInstance);
		wcMeta.rootView = v;
		constructLayer2(context, layerContainer, cloudJson, null, wcMeta, 0 , 0 );
		
			
		// applyRule(Context, View, JSONObject) reads the meta back from this tag, so data must be
		// applied through the returned root view.
		v.setTag( StaticConfig.RidwcMeta, wcMeta );

		return v;
	}

	/**
	 * Converts a node's frame from sketch units to a FrameLayout.LayoutParams. Negative sizes pass
	 * through unconverted, so -1 and -2 act as MATCH_PARENT and WRAP_CONTENT. A missing coordinate
	 * reads as NaN, which fails the >= 0 tests and becomes 0 after the int cast.
	 */
	public static FrameLayout.LayoutParams getLayoutParam(Context context, JSONObject cloudJson) {

		JSONObject frame = cloudJson.optJSONObject("frame");

		float w = (float) frame.optDouble("w");
		float h = (float) frame.optDouble("h");
		float x = (float) frame.optDouble("x");
		float y = (float) frame.optDouble("y");

		String name = cloudJson.optString("name");

        String clazz = cloudJson.optString("_class");

        if(clazz.equals("text")) {
            if (frame.has("alignment")) {
                int align = frame.optInt("alignment");
                WildCardMeta.hasGravityBottom(align);
            }else{
				//스케치 text에서 alignment 값이 없지만 간혹 textSpec에서 관리되는 경우가 있음.
				if(cloudJson.optJSONObject("textSpec") != null ){
					// Text nodes without a frame alignment take their alignment from textSpec.
					// When that resolves to bottom gravity the height becomes WRAP_CONTENT, and
					// text with no textSpec at all always wraps.
					JSONObject textSpec = cloudJson.optJSONObject( "textSpec" );
						int verticalAlign = textSpec.optInt("valignment",1);
						int horizontalAlign = textSpec.optInt("alignment",1);

						// Converts sketch alignment codes to Gravity flags: 3 stays LEFT, 17
						// becomes CENTER_HORIZONTAL, 5 stays RIGHT; 0, 1 and 2 become TOP,
						// CENTER_VERTICAL and BOTTOM. For example, valignment 2 with alignment 3
						// gives 80 | 3 = 83.
						if( horizontalAlign == 3) horizontalAlign = Gravity.LEFT;
						else if( horizontalAlign == 17 ) horizontalAlign = Gravity.CENTER_HORIZONTAL;
						else if( horizontalAlign == 5 ) horizontalAlign = Gravity.RIGHT;

						if( verticalAlign == 0 ) verticalAlign = Gravity.TOP;
						else if( verticalAlign == 1 ) verticalAlign = Gravity.CENTER_VERTICAL;
						else if( verticalAlign == 2 ) verticalAlign = Gravity.BOTTOM;

						int align = verticalAlign|horizontalAlign;
						if(WildCardMeta.hasGravityBottom(align)) {
							h = FrameLayout.LayoutParams.WRAP_CONTENT;
						}
				}else{
					h = FrameLayout.LayoutParams.WRAP_CONTENT;
				}
            }
        }

		// Only non-negative values are converted, which preserves the negative layout constants.
		if (w >= 0) {
			w = convertSketchToPixel(context, w);
		}
		if (h >= 0) {
			h = convertSketchToPixel(context, h);
		}
		if (x >= 0) {
			x = convertSketchToPixel(context, x);
		}
		if (y >= 0) {
			y = convertSketchToPixel(context, y);
		}
		
		// Without a frame alignment the node is placed absolutely: top-left gravity with x and y
		// as margins.
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams((int)w, (int)h, Gravity.LEFT | Gravity.TOP);

		if (frame.has("alignment")) {
			int align = frame.optInt("alignment");
			
			// The sketch alignment value is used directly as the FrameLayout gravity.
			layoutParam.gravity = align;

			// x is kept only when the gravity does not anchor the node right or centre it
			// horizontally. For example, TOP|RIGHT (53) drops the left margin but keeps y as the
			// top margin, and CENTER (17) drops both margins. Combinations not in these lists keep
			// both margins.
			if ((Gravity.TOP | Gravity.RIGHT) != align && (Gravity.CENTER_VERTICAL | Gravity.RIGHT) != align
					&& (Gravity.BOTTOM | Gravity.RIGHT) != align && (Gravity.TOP | Gravity.CENTER_HORIZONTAL) != align
					&& Gravity.CENTER != align && (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) != align
					&& Gravity.RIGHT != align && Gravity.CENTER_HORIZONTAL != align) {
				layoutParam.leftMargin = (int) x;
			}
			if ((Gravity.CENTER_VERTICAL | Gravity.LEFT) != align && Gravity.CENTER != align
					&& (Gravity.CENTER_VERTICAL | Gravity.RIGHT) != align && (Gravity.BOTTOM | Gravity.LEFT) != align
					&& (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) != align && (Gravity.BOTTOM | Gravity.RIGHT) != align
					&& Gravity.CENTER_VERTICAL != align && Gravity.BOTTOM != align) {
				layoutParam.topMargin = (int) y;
			}

		} else {
			layoutParam.leftMargin = (int) x;
			layoutParam.topMargin = (int) y;
		}
		return layoutParam;
	}

	/**
	 * First pass: builds one WildCardFrameLayout per node in pre-order, adds it to layerContainer,
	 * and records rules, triggers and views in wcMeta. Any exception is printed and the node
	 * returns null. A child that fails after being attached stays attached, and its siblings are
	 * still built.
	 */
	private static View constructLayer1(final Context context,
			final ViewGroup layerContainer, final JSONObject cloudJson, JSONObject cloudJsonRoot, final WildCardMeta wcMeta,
			int layer, int index,
			WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstance) {
		
		// Every node appends to this one list in pre-order, and applyRule later runs the rules in
		// that order.
		List<ReplaceRule> replaceRules = wcMeta.replaceRules;

		String clazz = cloudJson.optString("_class");
        String nodeName = cloudJson.optString("name");
        JSONObject trigger = cloudJson.optJSONObject("trigger");
		JSONObject extension = cloudJson.optJSONObject("extension");
		JSONObject frame = cloudJson.optJSONObject("frame");

        try {
        	////////////////////////////////////////////////////////////////////////////////////////////////////////
        	// Create WildCardFrameLayout.
        	////////////////////////////////////////////////////////////////////////////////////////////////////

			WildCardFrameLayout v = new WildCardFrameLayout(context);
			// Registered before its children are built, so later nodes and the second pass can
			// find it by name. A later node with the same name replaces this entry.
			wcMeta.generatedViews.put(nodeName, v);
			v.setTag( StaticConfig.RidwcName, cloudJson.optString("name") );

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Set LayoutParams.
			////////////////////////////////////////////////////////////////////////////////////////////////////
			FrameLayout.LayoutParams layoutParam = getLayoutParam(context, cloudJson);

			// Only the right and bottom margins come from "margin"; left and top were already set
			// from the frame.
			if (cloudJson.has("margin")) {
				JSONObject margin = cloudJson.optJSONObject("margin");
				layoutParam.rightMargin = convertSketchToPixel(context, margin.optInt("marginRight", 0));
				layoutParam.bottomMargin = convertSketchToPixel(context, margin.optInt("marginBottom", 0));
			}

			// Text nodes with a fixed height keep at least their design height; wrapping text is
			// left free.
			if ("text".equals(clazz) && layoutParam.height != FrameLayout.LayoutParams.WRAP_CONTENT) {
				v.setMinimumHeight(layoutParam.height);
			}

			if (cloudJson.optBoolean("match_h")) {
				v.match_parent = true;
			}

			// Captured before an input extension may switch the height to WRAP_CONTENT, so the
			// content children added below still use the design size.
			int width = layoutParam.width;
			int height = layoutParam.height;
			v.setLayoutParams(layoutParam);

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Extension
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if (extension != null) {

				// The extension view fills the node from its origin, so it takes the node's size
				// with both offsets cleared.
				View extensionView = ExtensionConstructor.construct(context, v, cloudJson, wcMeta);

				if ( extensionView != null) {

					FrameLayout.LayoutParams layoutParamForExt = getLayoutParam(context, cloudJson);
					layoutParamForExt.leftMargin = 0;
					layoutParamForExt.topMargin = 0;

					if ("input".equals(extension.optString("type"))) {
						// A variable-height input makes both the extension and its frame wrap
						// content. An input extension has to produce a WildCardEditText for this
						// cast to succeed.
						if (((WildCardEditText) extensionView).isVariableHeight()) {
							layoutParamForExt.height = FrameLayout.LayoutParams.WRAP_CONTENT;
							layoutParam.height = FrameLayout.LayoutParams.WRAP_CONTENT;
						}
					}

					// Checkbox extension views are not added as children at this point; every
					// other extension view is added and makes the frame focusable.
					if (!"checkbox".equals(extension.optString("type"))) {
						v.addView(extensionView, layoutParamForExt);
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
					}

					ReplaceRuleExtention rr = new ReplaceRuleExtention(nodeName, v, cloudJson, null);
					replaceRules.add(rr);
				}
				// Overwriting the class keeps extension nodes out of the text branch below, even
				// when their _class was text.
				clazz = "extension";
			}

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Market Link
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if (cloudJson.has("market")) {
				ReplaceRuleMarket rr = new ReplaceRuleMarket();
				rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, null);
				replaceRules.add(rr);
			}

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Triggers
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if (trigger != null) {
				// Impression triggers also record a replace rule tied to this node; click triggers
				// only register the trigger action.
				if (trigger.has("nodeImpressed")) {
					Trigger currentTrigger = new Trigger(context, wcMeta, "nodeImpressed", nodeName, v, trigger.optJSONArray("nodeImpressed"));
					wcMeta.addTriggerAction(currentTrigger);
					ReplaceRuleImpression rr = new ReplaceRuleImpression(nodeName, v, cloudJson, null);
					replaceRules.add(rr);
				}
				if (trigger.has("nodeClicked")) {
					Trigger currentTrigger = new Trigger(context, wcMeta, "nodeClicked", nodeName, v, trigger.optJSONArray("nodeClicked"));
					wcMeta.addTriggerAction(currentTrigger);
				}
			}

			// Accessibility settings are read only for clickable nodes. Non-clickable nodes have
			// the frame's effect turned off.
			if (cloudJson.has("clickContent") || cloudJson.has("clickJavascript")) {
				ReplaceRuleClick rr = new ReplaceRuleClick();
				rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, null);
				replaceRules.add(rr);

				// 접근성
				if (cloudJson.has("accessibility")) {
					ReplaceRuleAccessibility rr2 = new ReplaceRuleAccessibility();
					rr2.construct(context, wcMeta, layerContainer, v, cloudJson, layer, null);
					replaceRules.add(rr2);
				}
			} else {
				v.setEffect( false );
			}

			// hiddenCondition takes precedence: showCondition is read only when there is no hidden
			// condition. Both become one hidden rule, and applyRuleCore tells them apart by
			// checking the layer again.
			if(cloudJson.has("hiddenCondition")){
				ReplaceRuleHidden rr = new ReplaceRuleHidden(nodeName, v, cloudJson, cloudJson.optString("hiddenCondition"));
				replaceRules.add(rr);
			}else if(cloudJson.has("showCondition")){
				ReplaceRuleHidden rr = new ReplaceRuleHidden(nodeName, v, cloudJson, cloudJson.optString("showCondition"));
				replaceRules.add(rr);
			}

            ////////////////////////////////////////////////////////////////////////////////////////////////////
            // Padding
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            if (cloudJson.has("padding")) {
                final JSONObject padding = cloudJson.optJSONObject("padding");
                v.setPadding(convertSketchToPixel(context, padding.optInt("paddingLeft", 0)), convertSketchToPixel(context, padding.optInt("paddingTop", 0)),
                        convertSketchToPixel(context, padding.optInt("paddingRight", 0)), convertSketchToPixel(context, padding.optInt("paddingBottom", 0)));
            }
            
            //////////////////////////////////////////////////////////////////////////////////////////////////////
            // Add to parent here. but, not show.
            ///////////////////////////////////////////////////////////////////////////////////////////////////////
            if (layerContainer != null) layerContainer.addView(v);
            
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            // Background
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            if (cloudJson.has("backgroundGradient")) {
            	// A gradient takes precedence over backgroundColor. An unparseable color makes
            	// Color.parseColor throw, and the outer catch then drops the whole node.
            	final JSONObject backgroundGradient = cloudJson.optJSONObject("backgroundGradient");
                float fX = (float) backgroundGradient.optDouble("fromX");
                float fY = (float) backgroundGradient.optDouble("fromY");
                float tX = (float) backgroundGradient.optDouble("toX");
                float tY = (float) backgroundGradient.optDouble("toY");
                int fromColor = Color.parseColor(backgroundGradient.optString("fromColor"));
                int toColor = Color.parseColor(backgroundGradient.optString("toColor"));
                v.setGradientColor(fX, fY, tX, tY, fromColor, toColor);
            } else if (cloudJson.has("backgroundColor")) {
                v.setBackgroundColor(Color.parseColor(cloudJson.optString("backgroundColor")));
            }
            
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            // Shadow
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            if (cloudJson.has("shadow")) {
                // Shadows apply only when the container is a WildCardFrameLayout, and they are
                // drawn through that container. A missing color defaults to fully transparent.
                if (layerContainer != null) {
                    final JSONObject shadow = cloudJson.optJSONObject("shadow");
                    float x = convertSketchToPixel(context, shadow.optInt("offsetX"));
                    float y = convertSketchToPixel(context, shadow.optInt("offsetY"));
                    float blurRadius = convertSketchToPixel(context, shadow.optInt("blurRadius"));
                    int color = Color.parseColor(shadow.optString("color", "#00000000"));

                    if( layerContainer instanceof  WildCardFrameLayout ) {
                        ((WildCardFrameLayout) layerContainer).addShadow(v, blurRadius, x, y, color);
                    }
                }
            }
            
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            // Border
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            if (cloudJson.has("alpha")) {
                v.setAlpha((float) cloudJson.optDouble("alpha"));
            }
            
            // A border needs both a color and a width; the width defaults to 1 sketch unit. The
            // string "null" skips the color but still applies the rounding settings.
            if (cloudJson.has("borderColor") && cloudJson.has("borderWidth")) {
                int borderWidth = convertSketchToPixel(context, cloudJson.optInt("borderWidth", 1));
                if( !cloudJson.optString("borderColor").equals("null") )
                    v.setBorderColor(Color.parseColor(cloudJson.optString("borderColor")), borderWidth);
                if (cloudJson.optBoolean("borderRound")) {
                    if (cloudJson.has("borderRoundCorner")) {
                        v.setBorderRoundCorner(convertSketchToPixel(context, cloudJson.optInt("borderRoundCorner", 1)));
                        // Per-corner radii are read only together with borderRoundCorner, four
                        // entries in array order.
                        if (cloudJson.has("borderRoundCorners")) {
                            final JSONArray corners = cloudJson.optJSONArray("borderRoundCorners");
                            v.setBorderRoundCorners(convertSketchToPixel(context, corners.optInt(0)),
                                    convertSketchToPixel(context, corners.optInt(1)),
                                    convertSketchToPixel(context, corners.optInt(2)),
                                    convertSketchToPixel(context, corners.optInt(3)));
                        }
                    }
                    v.setBorderRound(true);
                    // For rounded nodes the background color is moved into the frame's fill and
                    // the plain background is cleared, so the color is painted through the rounded
                    // shape.
                    if (cloudJson.has("backgroundColor")) {
                        v.setFillColor(Color.parseColor(cloudJson.optString("backgroundColor")));
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
            
            ///////////////////////////////////////////////////////////////////////////////////////////////////
            // Color Mapping here.
            ///////////////////////////////////////////////////////////////////////////////////////////////////
            if (cloudJson.has("colorMapping")) {
                final ReplaceRuleColor rr = new ReplaceRuleColor();
                rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, null);
                replaceRules.add(rr);
            }
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Content
			////////////////////////////////////////////////////////////////////////////////////////////////////
			Map<String, Object> imageInfo = new HashMap<String, Object>();

			List<String> shouldContinueChild = new ArrayList<String>();
			// The content kinds exclude each other; the first key present in this order wins:
			// qrcode, imageContent, imageContentResource, video, localImageContent, web, icon,
			// lottie, strip.
			if (cloudJson.has("qrcode")) {
                final ReplaceRuleQrcode rr = new ReplaceRuleQrcode();
                rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, imageInfo);
                replaceRules.add(rr);
			} else if (cloudJson.has("imageContent")) {
				final ReplaceRuleImage rr = new ReplaceRuleImage();
                rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, imageInfo);
                replaceRules.add(rr);
			} else if (cloudJson.has("imageContentResource")) {

				// The image stays empty until applyRuleCore resolves the resource id from data.
				ImageView imageView = new ImageView(context);
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				ReplaceRuleImageResource rr = new ReplaceRuleImageResource(nodeName, imageView, cloudJson,
						cloudJson.optString("imageContentResource"));
				replaceRules.add(rr);

				v.addView(imageView, new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP));

			} else if (cloudJson.has("video")) {
				final ReplaceRuleVideo rr = new ReplaceRuleVideo();
                rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, imageInfo);
                replaceRules.add(rr);
			} else if (cloudJson.has("localImageContent")) {

				// Online, the node's value is passed to networkImageLoader as the image address,
				// using the configured ImageView class. Offline, only the file name after the last
				// slash is used: "a/b/c.png" loads images/c.png from assets, and a value without a
				// slash is used whole.
				if( onLineMode == true ) {
					ImageView imageView = (ImageView) imageViewClass.getDeclaredConstructor(Context.class).newInstance(context);
					imageView.setAdjustViewBounds(true);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					networkImageLoader.onLoad( wcMeta, imageView, cloudJson.optString("localImageContent"), true);
					
					v.addView(imageView, new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP));
				} else {
					ImageView imageView = new ImageView(context);
					imageView.setAdjustViewBounds(true);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					String content = cloudJson.optString("localImageContent");
					content = content.substring(content.lastIndexOf('/') + 1);
					imageView.setImageBitmap(getBitmapFromAsset(
							context, content));
					
					v.addView(imageView, new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP));
				}
				
				
			} else if (cloudJson.has("web")) {
                final ReplaceRuleWeb rr = new ReplaceRuleWeb();
                rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, null);
                replaceRules.add(rr);
			} else if (cloudJson.has("icon")) {
				ReplaceRuleIcon rr = new ReplaceRuleIcon(nodeName, v, cloudJson, cloudJson.optString("icon"));
                replaceRules.add(rr);
			} else if (cloudJson.has("lottie")) {
				JSONObject lottie = cloudJson.optJSONObject("lottie");
				String url = lottie.optString("url");
				// A Lottie view sized to the node and loaded from the url. "Y" in infinite repeats
				// the animation forever, and "Y" in autoStart plays it immediately.
				LottieAnimationView lottieView = new LottieAnimationView(context);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);

				lottieView.setAnimationFromUrl(url);
				lottieView.setLayoutParams(lp);
				if ("Y".equals(lottie.optString("infinite"))) // 무한 재생
					lottieView.setRepeatCount(LottieDrawable.INFINITE);
				if ("Y".equals(lottie.optString("autoStart")))
					lottieView.playAnimation();

				v.addView(lottieView);

			} else if (cloudJson.has("strip")) {
				// The strip view is created now, but it is connected to its view pager only in
				// constructLayer2.
				WildCardStrip view = WildCardConstructorStripMaker.construct(context, cloudJson, v);
                ReplaceRuleStrip rr = new ReplaceRuleStrip(nodeName, view, cloudJson);
                replaceRules.add(rr);
			}
			
			//==================================================================================================
			// replace text
			//==================================================================================================
			if ("text".equals(clazz)) {

				WildCardTextView textView = new WildCardTextView(context);

				// "Y" makes the text selectable; any other value leaves selection off.
				if( "Y".equals( cloudJson.optString( "textSelection" ) ) ) {
					textView.setTextIsSelectable(true);
				}

				// Copies the minimum height set on the frame for fixed-height text, so the text
				// view does not shrink below it either.
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					textView.setMinimumHeight( v.getMinimumHeight() );
				}

				JSONObject textSpec = cloudJson.optJSONObject("textSpec");

				// 텍스트뷰 콜백
				if( WildCardConstructor.textViewCreatedCallback != null ) {
					WildCardConstructor.textViewCreatedCallback.textCreated( textView, nodeName, wcMeta);
				}

				int verticalAlign = Gravity.CENTER_HORIZONTAL;
				int horizontalAlign = Gravity.CENTER_HORIZONTAL;

				/**************************************************************************************************************************************
				 text 1
				 **************************************************************************************************************************************/
				if (textSpec == null) {

					// Without a textSpec the node shows its own name, centered, in black at size
					// 12 with no padding.
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(12);
					textView.setPadding(0, 0, 0, 0);

					if (null != textTranslater) {
						textView.setText( textTranslater.trans(nodeName));
					} else {
						textView.setText( nodeName );
					}
					
				/**************************************************************************************************************************************
				 text 2
				 **************************************************************************************************************************************/
				} else {

					// The node name is the default text. U+2028 line separators become newlines so
					// TextView breaks the line there.
					String text = textSpec.optString("text", nodeName);

					text = text.replaceAll("\u2028", "\n");

					if (null != textTranslater) {
						textView.setText(textTranslater.trans(text));
					} else {
						textView.setText(text);
					}
					
					if (textSpec.optBoolean("bold")) {
						textView.setTypeface(null, Typeface.BOLD);
					}

					if( textSpec.optBoolean("stroke")) {
						textView.setStroke(true);
					}
					/**************************************************************************************************************************************
					 Gravity Handling
					 **************************************************************************************************************************************/
					verticalAlign = textSpec.optInt("valignment", 1);
					horizontalAlign = textSpec.optInt("alignment", 1);

					// sketch alignment: 0 1 2  and 3 17 5...etc
					if( horizontalAlign == 3 ) horizontalAlign = Gravity.LEFT;
					else if( horizontalAlign == 17 ) horizontalAlign = Gravity.CENTER_HORIZONTAL;
					else if( horizontalAlign == 5 ) horizontalAlign = Gravity.RIGHT;

					if( verticalAlign == 0 ) verticalAlign = Gravity.TOP;
					else if( verticalAlign == 1 ) verticalAlign = Gravity.CENTER_VERTICAL;
					else if( verticalAlign == 2 ) verticalAlign = Gravity.BOTTOM;

					int align = horizontalAlign|verticalAlign;
					
					textView.setGravity(align);
					// textColor has to be a color string that Color.parseColor accepts; otherwise
					// the outer catch drops the node.
					textView.setTextColor(Color.parseColor(textSpec
							.optString("textColor")));

					// Sizes 9 to 14 are enlarged by one; for example, 12 becomes 13 dip while 16
					// stays 16.
					float size = convertTextSize(textSpec.optInt("textSize"));

					// 시스템 폰트처리
					if(textProcessCallback != null)
						textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP , textProcessCallback.getTextSizeDip( textSpec.optInt("textSize") ) );
					else textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

				}
				
				
				/**************************************************************************************************************************************
				 Math TextView Top Margin
				 **************************************************************************************************************************************/

				int topMargin = textSpec == null ? 0 : getTextSizeTopMargin(context, textSpec.optInt("textSize"),
						textSpec.optBoolean("bold", false));

				if (WildCardMeta.hasGravityCenterVertical(layoutParam.gravity) || 
					WildCardMeta.hasGravityBottom(layoutParam.gravity) ||
					WildCardMeta.hasGravityCenterVertical(verticalAlign) || WildCardMeta.hasGravityBottom(verticalAlign) ) {
					
					topMargin = 0;
				}

				FrameLayout.LayoutParams lp;
				// With a fixed height the text box is stretched by twice the negative offset and
				// shifted up by it. A 60 px height with a -9 px offset gives a 78 px box starting
				// 9 px higher.
				if( height > 0 )	{
					lp = new FrameLayout.LayoutParams(width, height-topMargin*2, Gravity.LEFT | Gravity.TOP);
				}else{
					lp = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
				}
				

				// Left-aligned, fixed-width text without data binding gets 5 extra pixels of
				// width.
				if (width > 0 && Gravity.LEFT == horizontalAlign && !cloudJson.has("textContent")) {
					lp.width = lp.width + 5 ;
				}

				// The frame's horizontal padding becomes the text view's margins and is then
				// cleared on the frame, so the inset is applied once.
				lp.topMargin = topMargin;
				lp.leftMargin = v.getPaddingLeft();
				lp.rightMargin = v.getPaddingRight();
				
				v.setPadding( 0, v.getPaddingTop(), 0, v.getPaddingBottom() );
				
				
				if (width > 0) {
					// Only fixed-width text is limited: to textSpec lines (default 100), with an
					// ellipsis at the end.
					textView.setMaxLines(textSpec == null ? 100 : textSpec.optInt("lines", 100));
					textView.setEllipsize(TextUtils.TruncateAt.END);
				}

				textView.setLayoutParams(lp);

				v.addView(textView);

				// max_width is in sketch units minus horizontal padding. For example, 200 with
				// paddings of 10 and 10 limits the text to 180 units in pixels.
				if( frame.has("max_width") ) {
					int max_width = frame.optInt("max_width");
					int padding_left = 0;
					int padding_right = 0;
					
					if (cloudJson.has("padding")) {
						 final JSONObject padding = cloudJson.optJSONObject("padding");
						 if( padding.has("paddingLeft") ) padding_left = padding.optInt("paddingLeft");
						 if( padding.has("paddingRight") ) padding_right = padding.optInt("paddingRight");
					}
					textView.setMaxWidth( WildCardUtil.convertSketchToPixel(context, max_width - padding_left -padding_right) );
				}

				// The text rule is built after the text view is attached, so it can find the view
				// inside the frame.
				if (cloudJson.has("textContent")) {
					ReplaceRuleText rr = new ReplaceRuleText();
					rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, imageInfo);
					replaceRules.add(rr);
				}

				if ( cloudJson.has("timer") ) {
					// The timer starts from the text currently shown, after any translation.
					WildCardTimer timer = new WildCardTimer( context, wcMeta, textView, cloudJson, nodeName, v);
					timer.startTimeFrom( textView.getText().toString() );
				}
			}
			


            v.setFlip(cloudJson.optBoolean("isFlippedVertical", false), cloudJson.optBoolean("isFlippedHorizontal", false));
			// Recursive layer construction
			////////////////////////////////////////////////////////////////////////////////////

			JSONArray layers = cloudJson.optJSONArray("layers");

            // Built before the child loop, so its list of template names is ready and those
            // children are skipped below.
            if (cloudJson.has("arrayContent")) {
                final ReplaceRuleRepeat rr = new ReplaceRuleRepeat();
                rr.construct(context, wcMeta, layerContainer, v, cloudJson, layer, imageInfo);
                if (imageInfo.get("shouldContinueChild") != null) {
                    shouldContinueChild = (List<String>) imageInfo.get("shouldContinueChild");
                }
                replaceRules.add(rr);

            }

			// Children are built into this frame. Templates, ignored nodes and children of
			// extensions other than types 5 and 6 are left out, matching constructLayer2.
			for (int i = 0; layers != null && i < layers.length(); i++) {
				if( shouldContinueChild.indexOf(layers.optJSONObject(i).optString("name")) >= 0) {
					continue;
				}
				// 확장 노드는 타입 5, 6만 자식을 구성
				if (null != extension && (ExtensionConstructor.getExtensionType(extension) != 5
						&& ExtensionConstructor.getExtensionType(extension) != 6)) {
					break;
				}
				if (layers.optJSONObject(i).optBoolean("ignore", false)) {
					continue;
				}
				constructLayer1(context, v, layers.optJSONObject(i), cloudJson, wcMeta, layer + 1, i, wildCardConstructorInstance);
			}
			return v;
		} catch( Exception e) {
            e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Runs the rule's own applyRule first, then a type-specific update. A resource image rule
	 * parses the interpreted value as an integer resource id, and a null result leaves the image
	 * unchanged. A local image rule loads its stored key as the image address without reading
	 * data. Hidden rules set visibility and propagate it to the subtree.
	 */
	public static void applyRuleCore(final Context context, final WildCardMeta wcMeta, ReplaceRule rr, final JSONObject dataJson) {
		rr.applyRule(context, wcMeta, dataJson);

		if (rr.replaceType == ReplaceRule.RULE_TYPE_RESOURCE_IMAGE) { // image resource
			String path = MappingSyntaxInterpreter.interpret(rr.replaceJsonKey, dataJson);
			if (null != path) {
				// Throws NumberFormatException when the interpreted value is not an integer.
				int rId = Integer.parseInt(path);
				((ImageView) rr.replaceView).setImageResource(rId);
			}
		} else if (rr.replaceType == ReplaceRule.RULE_TYPE_LOCAL_IMAGE) { // image url
			String url = rr.replaceJsonKey;
			networkImageLoader.onLoad(wcMeta, (ImageView) rr.replaceView, url, true);
		}else if (rr.replaceType == ReplaceRule.RULE_TYPE_ICON) { // icon
			ReplaceRuleIcon.update((ReplaceRuleIcon)rr, dataJson);
		} else if (rr.replaceType == ReplaceRule.RULE_TYPE_HIDDEN) { // hidden / show condition

            if (rr.replaceJsonLayer.has("hiddenCondition")) {
                // The hidden branch passes true as the third argument to ifexpression and the show
                // branch passes false. A true result hides the node for hiddenCondition and shows
                // it for showCondition.
                if (MappingSyntaxInterpreter.ifexpression(rr.replaceJsonKey, dataJson, true)) {
                    rr.replaceView.setVisibility( View.GONE );
                    parentVisible( rr.replaceView,false);
                } else {
                    rr.replaceView.setVisibility( View.VISIBLE );
                    parentVisible( rr.replaceView,true);
                }
            } else {
                if (MappingSyntaxInterpreter.ifexpression(rr.replaceJsonKey, dataJson, false)) {
                    rr.replaceView.setVisibility( View.VISIBLE );
                    parentVisible( rr.replaceView,true);
                } else {
                    rr.replaceView.setVisibility( View.GONE );
                    parentVisible( rr.replaceView,false);
                }
            }

		} else if (rr.replaceType == ReplaceRule.RULE_TYPE_EXTENSION) { // extension
			ExtensionConstructor.update(context, wcMeta, (ReplaceRuleExtention) rr, dataJson);
		} else if (rr.replaceType == ReplaceRule.RULE_TYPE_STRIP) { // strip
            WildCardConstructorStripMaker.update(context, (ReplaceRuleStrip) rr, dataJson);
		}
	}
	/**
	 * Stores the data on the meta before running the rules, then fires the root trigger once all
	 * rules are applied.
	 */
	private static void applyRule(Context context, WildCardMeta wcMeta, JSONObject dataJson) {
		wcMeta.correspondData = dataJson;
		for (ReplaceRule rr : wcMeta.replaceRules) {
			applyRuleCore( context, wcMeta, rr, dataJson);
		}
		wcMeta.doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");
	}
	/**
	 * The view must be a root returned by constructLayer, because only that view carries the meta
	 * tag. Rules run in creation order, followed by the root "applyRuleAll" trigger.
	 */
	public static void applyRule(Context context, View v, JSONObject dataJson) {
		WildCardMeta wcMeta = (WildCardMeta) v.getTag(StaticConfig.RidwcMeta);
		wcMeta.correspondData = dataJson;
		for (ReplaceRule rr : wcMeta.replaceRules) {
            applyRuleCore( context, wcMeta, rr, dataJson);
		}
		wcMeta.doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");
	}
	
	/**
	 * Sets the parentVisible flag on every WildCardFrameLayout in the subtree. The recursion stops
	 * at other view types, such as text views.
	 */
	protected static void parentVisible(View v, boolean visible ) {
		if( v instanceof WildCardFrameLayout ) {
            WildCardFrameLayout rootView = (WildCardFrameLayout)v;
			rootView.parentVisible = visible;
			for (int i = 0; i < rootView.getChildCount(); i++) {
				parentVisible( rootView.getChildAt( i ), visible );
			}
		}
	}
	
	public interface WildCardAnalytics {

		public void onEvent(String type, String category, String key, JSONObject userInfo);

	}

	public interface WildCardHttpResponse {
		public void onResponse(JSONObject jsonObject);
	}

	/**
	 * Sizes 9 to 14 get one added, so 10 returns 11.0; every other size is returned unchanged as a
	 * float.
	 */
	public static float convertTextSize(int sketchTextSize) {
		float size = sketchTextSize;
		switch(sketchTextSize) {
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14: size=sketchTextSize+1;break;
		}

		return size;
	}

	public interface TextEditChangeLinstener {
		public void textChanged(WildCardMeta meta, EditText editText);
	}

	public interface TextTranslater {
		public String trans(String text);
	}

	public interface TextViewCreatedCallback {
		public void textCreated(TextView textView, String nodeName, WildCardMeta meta);
	}

	/**
	 * Implementations replace both built-in tables: getTextSizeDip instead of convertTextSize and
	 * getTopmarginPx instead of the top-margin switch.
	 */
	public interface TextProcessCallback {
		public float getTextSizeDip(int sketchTextSize);

		public int getTopmarginPx(Context context, int sketchTextSize, boolean isBold);
	}

	public interface CustomExtension {
		public View onCreate(Context context, WildCardMeta meta, JSONObject layer);

		public void onUpdate(Context context, View view, WildCardMeta meta, JSONObject layer, JSONObject data);
	}

	public interface CustomActionCallback {
		public void onAction(Context context, WildCardMeta meta, String function, List<String> args, View view);
	}

	/**
	 * Serves as both the HTTP client and the image loader. initWithOnLine fetches through onHttp,
	 * and image nodes load through onLoad.
	 */
	public interface ImageLoader {
		public void onHttp(String url, WildCardHttpResponse response);

		public void onHttpGet(String url, Map<String, String> header, WildCardHttpResponse response);

		public void onHttpPost(String url, Map<String, String> header, JSONObject body, WildCardHttpResponse response);

		public void onHttpPost(String url, Map<String, String> header, byte[] body, WildCardHttpResponse response);

		public void onHttpPut(String url, Map<String, String> header, JSONObject body, WildCardHttpResponse response);

		public void onLoad(WildCardMeta meta, ImageView imageView, String url, boolean withFade);
	}

}
