/*
 * Shows one screen of a JSON-defined project, chosen by the "screen_id" extra. It first runs the
 * project-wide JavaScript and then the screen's "javascript_on_create" through a JevilCtx, and it
 * builds the header, footer and content only once those scripts report completion. The first block
 * is placed in one of three containers: a plain frame when it fits the screen or is short, a
 * ScrollView when it is taller, or the list view when the screen has several blocks or a list-type
 * first item. Every WildCardMeta created is kept in thisMetas so that pause, resume and finish
 * reach each one. View actions come back through onInstanceCustomAction, and tab() replaces the
 * shown screen inside this same activity.
 */
package kr.co.ralnodor.devil.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardListView;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilDrawer;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;

public class DevilActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {
    /**
     * Screen state given to every script run and rule application; it is replaced from the "data"
     * extra in onCreate and in tab().
     */
    public JSONObject data = new JSONObject();
    FrameLayout contentView;
    DevilFooter devilFooter;
    DevilHeader devilHeader;

    WildCardFrameLayout insideFooter;

    JevilCtx jevil;

    String screenName;
    String screenId;
    String projectId;
    /**
     * These three flags are set by updateHasFunction and decide whether onResume(), onFinish() and
     * onCreated() are called in the script context.
     */
    boolean hasOnResume = false;
    boolean hasOnFinish = false;
    boolean hasOnCreated = false;

    boolean fit_screen;
    ScrollView scrollView;
    WildCardListView listView;
    public WildCardFrameLayout mainWc;

    boolean shouldBeList = false;
    /**
     * Both heights are in sketch units, not pixels, and are subtracted from the available height
     * when deciding whether the first block fits the screen.
     */
    float header_sketch_height = 0.0f;
    float footer_sketch_height = 0.0f;

    boolean fix_footer = false;

    /**
     * Footer height in pixels, used as the ScrollView's bottom margin.
     */
    int footer_height = 0;

    /**
     * Used as a set, with each meta mapped to itself, so that a list cell's meta is registered
     * once however often the cell updates.
     */
    Map<WildCardMeta, WildCardMeta> thisMetas = new HashMap<>();

    /**
     * Reads "fix_footer" only when the screen has a footer block; otherwise the field keeps its
     * earlier value. ADJUST_NOTHING leaves the window size unchanged when the keyboard opens,
     * while ADJUST_RESIZE shrinks it.
     */
    public void updateFooterFix(){
        if (WildCardConstructor.getInstance().getFooterBlock(screenId) != null) {
            fix_footer = WildCardConstructor.getInstance().getScreen(screenId).optBoolean("fix_footer", false);
        }
        if(fix_footer) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_sdk_activity);
        contentView = (FrameLayout) findViewById(R.id.contentView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        listView = (WildCardListView) findViewById(R.id.listView);
        // Registers this activity as the current one before any script runs or any block is built,
        // since both go through these shared instances.
        WildCardConstructor.getInstance().setCurrentActivity(this);
        JevilInstance.getCurrentInstance().setActivity(this);
        // A missing id only shows an alert and returns, which leaves the activity open with empty
        // content and no script context.
        screenId =getIntent().getStringExtra("screen_id");

        if (screenId == null) {
            showAlert("Screen Id is null");
            return;
        }

        // When no project is loaded, control goes back to the SDK's entry activity and this one
        // closes.
        if (WildCardConstructor.getInstance().getAllBlockJson() == null) {
            // 프로젝트 초기화 된게 없는 상태


            Intent intent = new Intent(this,DevilSdk.get_class());
            // If the entry activity is already in the task, CLEAR_TOP removes every activity above
            // it, including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        screenName = screen.optString("name");
        projectId = screen.optString("project_id");
        // The debug view is attached only for this one package, and there only when the project id
        // differs from the single fixed id.
        if (getApplicationContext().getPackageName().equals("kr.co.ralnodor.cloudjsonviewer")) {
            if (!projectId.equals("1605234988599")) {

                debugView();

            }
        }
        try{
            // Each activity owns its script context; it is released in onDestroy and replaced in
            // tab().
            jevil  = new JevilCtx(this);
            String dataString = getIntent().getStringExtra("data");
            // A malformed "data" extra throws JSONException, which is caught below and shown as an
            // alert.
            if (dataString != null) {
                data = new JSONObject(dataString);
            }

            // Joins the project's common script, its embed code and the declared code with
            // newlines. The screen script is started from the completion callback, whatever
            // is_success is, so it always runs after this code.
            String code  = WildCardConstructor.getInstance().getProject().optString("common_javascript") + "\n" +WildCardConstructor.getInstance().getProject().optString("embed_code",null) + "\n" + WildCardConstructor.getInstance().getDeclaredCode();
            if(code.isEmpty()){
                step_screen_javascript();
            }
            else {
                jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {
                        try {
                            step_screen_javascript();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            // Clears any pending callback data and function, so the resume() that onResume runs
            // next only calls onResume() when it is declared.
            JevilInstance.getGlobalInstance().setCallbackData(null);
            JevilInstance.getGlobalInstance().setCallbackfunction(null);

        }catch (Exception e){
            showAlert(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Detection is a plain substring search for the exact text, so "function onResume ()" with a
     * space before the parentheses would not set the flag. All three flags are reset before the
     * search.
     */
    public void updateHasFunction(){
        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        hasOnResume = false;
        hasOnFinish = false;
        hasOnCreated = false;
        if(!screen.optString("javascript_on_create").isEmpty()){
            String code = screen.optString("javascript_on_create");

            if(code.contains("function onCreated()")){
                hasOnCreated = true;
            }
            if(code.contains("function onResume()")){
                hasOnResume = true;
            }
            if(code.contains("function onFinish()")){
                hasOnFinish = true;
            }

        }
    }
    /**
     * Builds the header, footer and content either after the screen script completes or at once
     * when there is no script. Exceptions inside the callback go to DevilExceptionHandler; in the
     * direct branch they propagate to the caller.
     */
    public void step_screen_javascript() throws Exception{
        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        if(!screen.optString("javascript_on_create").isEmpty()){
            String code = screen.optString("javascript_on_create");
            updateHasFunction();
            jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean is_success, String txt) {

                    try {
                        constructHeaderAndFooter();
                        constructContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        }
        else {
            constructHeaderAndFooter();
            constructContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{

            // Iterates over a copy of the keys, so a meta callback that adds to thisMetas cannot
            // break the loop with a ConcurrentModificationException.
            Object[] metas = thisMetas.keySet().toArray();

            for (Object key : metas) {
                ((WildCardMeta)key).paused();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Handles three cases in order. Pending callback data runs "callback(<json>)", so {"a":1}
     * becomes callback({"a":1}). Otherwise a pending function name "foo" runs "var a = foo()".
     * Otherwise onResume() runs directly. In the first two cases onResume() follows from the
     * script's completion callback, and the pending value is cleared right after code() returns so
     * it is used once.
     */
    protected void resume(){
        try{

            if (JevilInstance.getGlobalInstance().getCallbackData() != null ) {
                jevil.code(this, "callback(" + JevilInstance.getGlobalInstance().getCallbackData().toString() + ")", data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {
                        try {
                            callOnResumeIfHas();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                JevilInstance.getGlobalInstance().setCallbackData(null);
            }
            else if(JevilInstance.getGlobalInstance().getCallbackfunction() != null) {
                String code = "var a = " + JevilInstance.getGlobalInstance().getCallbackfunction() + "()";
                jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {
                        try {
                            callOnResumeIfHas();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                JevilInstance.getGlobalInstance().setCallbackfunction(null);
            }
            else {
                callOnResumeIfHas();
            }
            // The metas' resumed() is called as soon as the code() calls above return; it does not
            // wait for their completion callbacks.
            Object[] metas = thisMetas.keySet().toArray();

            for (Object key : metas) {
                ((WildCardMeta)key).resumed();
            }
        }
        catch (Exception e){
            DevilExceptionHandler.handle(this,data,e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looks up the constructor for this screen's project before the shared instance is used
        // below.
        if(projectId != null){
            WildCardConstructor.getInstance(projectId);
        }

        WildCardConstructor.getInstance().setCurrentActivity(this);

        JevilInstance.getCurrentInstance().setData(data);
        JevilInstance.getCurrentInstance().setJevilCtx(jevil);
        JevilInstance.getCurrentInstance().setActivity(this);
        // When a main block exists, its meta's correspondData becomes the current data instead of
        // the activity's data.
        if(mainWc != null && mainWc.getTag(R.id.wcMeta) != null) {
            JevilInstance.getCurrentInstance().setData(((WildCardMeta) mainWc.getTag(R.id.wcMeta)).correspondData);
        }

        resume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // jevil is null when onCreate returned early, for example on a missing screen id.
        if(jevil != null){
            jevil.release();
        }
        DevilDrawer.getInstance().menuInstance.remove(this);

        // Every callback registered with DevilSdk is told about this activity's destruction.
        for(DevilSdk.OnActivityDestory onDestory : DevilSdk.getCustomActivityDestory()){
            onDestory.onDestory(this);
        }
    }

    @Override
    public void finish() {
        try{
            // When onCreate returned early, hasOnFinish is false and thisMetas is empty, so this
            // method reaches super.finish() without using the null jevil. Errors are only logged,
            // so the activity always finishes.
            if(hasOnFinish){
                jevil.code(this, "onFinish()", data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {

                    }
                });
            }

            Object[] metas = thisMetas.keySet().toArray();



            for (Object key : metas) {
                ((WildCardMeta)key).destroy();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.finish();

    }

    public void callOnResumeIfHas() throws Exception{
        if(hasOnResume) {
            jevil.code(this, "onResume()", data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean is_success, String txt) {
                }
            });
        }
    }

    /**
     * Exceptions are handled here, so the construct methods and the list listener can call this
     * method without a try block.
     */
    public void callOnCreatedIfHas() {
        try{
            if(hasOnCreated) {
                jevil.code(this, "onCreated()", data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {
                    }
                });
            }
        }catch (Exception e){
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Header height in sketch units is its pixel layout height plus the status bar height,
     * converted. Without a header, the content's top margin is set to the Android Y adjustment
     * instead.
     */
    public void constructHeaderAndFooter() throws Exception{
        header_sketch_height = 0;
        if(WildCardConstructor.getInstance().getHeaderBlock(screenId) != null) {

            // devilHeader is assigned only here, so updateMeta skips the header on screens that
            // have none.
            devilHeader = (DevilHeader) findViewById(R.id.header);
            JSONObject header = WildCardConstructor.getInstance().getHeaderBlock(screenId);
            ((DevilHeader)findViewById(R.id.header)).setHeaderBlock(this, header, this, data);

            header_sketch_height = WildCardConstructor.convertPixcelToSketch(this,  ((DevilHeader)findViewById(R.id.header)).getLayoutParams().height + FlexScreen.getInstance().getStatusBarHeight());
        }
        else {
            findViewById(R.id.header).setVisibility(View.GONE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.content).getLayoutParams();
            lp.topMargin = DevilUtil.getAndroidAdjustY(this);
        }

        footer_sketch_height = 0;
        if(WildCardConstructor.getInstance().getFooterBlock(screenId) != null) {

            JSONObject footer = WildCardConstructor.getInstance().getFooterBlock(screenId);

            updateFooterFix();
            // The footer is treated as 2 sketch units shorter than its frame: h 60 gives 58, which
            // is then converted to pixels for footer_height.
            footer_sketch_height = (float) footer.optJSONObject("frame").optDouble("h") -2;
            footer_height = WildCardUtil.convertSketchToPixel(getApplicationContext(), footer_sketch_height);

            devilFooter = (DevilFooter) findViewById(R.id.footer);
            devilFooter.setVisibility(View.VISIBLE);
            devilFooter.setFooterBlock(this, footer, this, data);

        }
        else {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        if(WildCardConstructor.getInstance().getInsideFooterBlock(screenId) != null) {

            JSONObject insideFooterBlock = WildCardConstructor.getInstance().getInsideFooterBlock(screenId);
            // The inside-footer block is built into the R.id.inside_footer frame, and its rules
            // are applied with the current data.
            FrameLayout frameLayout =findViewById(R.id.inside_footer);
            insideFooter = (WildCardFrameLayout)WildCardConstructor.constructLayer(getApplicationContext(), frameLayout, insideFooterBlock,this);
            WildCardConstructor.applyRule(getApplicationContext(),insideFooter,data);
        }


        // The space offered to the first block is reduced by the header and footer heights. On a
        // tablet with no header the Android Y adjustment is subtracted; otherwise
        // SKETCH_STATUS_BAR_HEIGHT is added. On a phone with header 50 and footer 58, the offset
        // is -108 plus SKETCH_STATUS_BAR_HEIGHT.
        fit_screen = WildCardConstructor.getInstance().firstBlockFitScreenIfTrue(getApplicationContext(), screenId,-header_sketch_height-footer_sketch_height+(WildCardUtil.isTablet(this) &&  header_sketch_height == 0  ?  -DevilUtil.getAndroidAdjustY(this): WildCardUtil.SKETCH_STATUS_BAR_HEIGHT) );
    }

    public void setRootBackgroundIfHas(String screenId){
        try{
            // A null first block or a colour string that Color.parseColor rejects throws an
            // exception, which is only logged, so the background stays unchanged.
            JSONObject firstBlock = WildCardConstructor.getInstance().getBlockJson(WildCardConstructor.getInstance().getFirstBlockId(screenId));
            if(firstBlock.has("backgroundColor")){
                findViewById(R.id.root).setBackgroundColor(Color.parseColor(firstBlock.optString("backgroundColor")));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void constructContent()throws Exception {



        // The screen becomes a list when it has more than one block, or when its first "list"
        // entry has type "list" or "combinedList". The length check comes before optJSONObject(0)
        // is read.
        shouldBeList = WildCardConstructor.getInstance().getBlockLength(screenId) > 1;
        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        if(screen.optJSONArray("list").length() > 0 && ( screen.optJSONArray("list").optJSONObject(0).optString("type").equals("list") || screen.optJSONArray("list").optJSONObject(0).optString("type").equals("combinedList")) ){
            shouldBeList = true;
        }

        JSONObject firstBlock = WildCardConstructor.getInstance().getBlockJson(WildCardConstructor.getInstance().getFirstBlockId(screenId));
        int h = 0;
        if(firstBlock != null){
            h = firstBlock.optJSONObject("frame").optInt("h");
        }


        // fit_screen takes precedence over the list decision; a fitted first block is always built
        // as a plain frame.
        if(fit_screen){
            constructContent(WildCardConstructor.getInstance().getFirstBlockId(screenId));
        }
        else {

            if (shouldBeList){
                constructListView(screenId);
            }
            else{
                // A height of -2, or one taller than the sketch height left under the header, goes
                // to the ScrollView. With a sketch height of 640 and a header of 50, h 600 scrolls
                // and h 500 does not.
                if(h == -2 || h > WildCardUtil.getSketchHeight()  - header_sketch_height){
                    constructScrollView(WildCardConstructor.getInstance().getFirstBlockId(screenId));
                }
                else {
                    constructContent(WildCardConstructor.getInstance().getFirstBlockId(screenId));
                }
            }
        }

        // The root background is taken from the first block only when it is shown alone, not as a
        // list; a list left by an earlier screen in tab() is hidden then.
        if(!shouldBeList){
            listView.setVisibility(View.GONE);
            setRootBackgroundIfHas(screenId);
        }
    }

    /**
     * Builds the block directly into contentView and applies rules with the activity as context.
     * It then gives the root meta this screen's script context, registers it and fires created()
     * before onCreated().
     */
    public void constructContent(String blockId){
        JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
        mainWc = (WildCardFrameLayout) WildCardConstructor.constructLayer(getApplicationContext(), contentView, block, this);
        WildCardConstructor.applyRule(this,mainWc,data);
        WildCardMeta meta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);
        meta.jevil = jevil;
        thisMetas.put(meta,meta);
        meta.created();
        callOnCreatedIfHas();
    }

    public void constructScrollView(String blockId) {
        JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
        // The block is built without a parent and wrapped in a wrap-content frame, because a
        // ScrollView holds only one direct child.
        mainWc = (WildCardFrameLayout) WildCardConstructor.constructLayer(getApplicationContext(), null, block, this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(mainWc);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        scrollView.addView(frameLayout);
        ((FrameLayout.LayoutParams)scrollView.getLayoutParams()).bottomMargin = footer_height;
        WildCardConstructor.applyRule(this,mainWc, data);
        WildCardMeta meta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);
        meta.jevil = jevil;
        thisMetas.put(meta,meta);
        meta.created();
        callOnCreatedIfHas();
    }


    /**
     * The 200-pixel bottom padding with clipToPadding off lets the last cells scroll up into the
     * padded area instead of being cut off at the padding.
     */
    public void constructListView(String screenId) throws Exception{
        listView.setVisibility(View.VISIBLE);
        listView.init(screenId, this);
        listView.setData(data);
        listView.setClipToPadding(false);
        listView.setPadding(0,0,0,200);
        listView.setWildCardListViewListener(new WildCardListView.WildCardListViewListener() {
            @Override
            public void cellUpdated(int n, WildCardMeta meta) {
                // Every update, including reuse of a registered cell, hands the meta this
                // activity's current script context.
                meta.jevil = jevil;
                // created() runs only on the first update of a cell, when its meta is not yet
                // registered; onCreated() is tied to the cell at position 0.
                if( thisMetas.get(meta) != null){
                }
                else {
                    meta.created();
                    if(n == 0){
                        callOnCreatedIfHas();
                    }

                }
                thisMetas.put(meta,meta);
            }
        });
    }

    /**
     * Pushes the current data back into everything built: the main block, or the list when no main
     * block exists, then the header, footer, inside footer and drawer. The header and footer
     * receive this.data, not the main meta's data.
     */
    public void updateMeta(){
        if(mainWc != null){
            WildCardMeta meta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);
            meta.update(this);
        }
        else {
            listView.notifyDataSetChanged();
        }

        if(devilHeader != null){
            devilHeader.setData(this.data);
            devilHeader.update();
        }

        if(devilFooter != null){
            devilFooter.setData(this.data);
            devilFooter.update();
        }

        if(insideFooter != null){
            WildCardConstructor.applyRule(getApplicationContext(),insideFooter,data);
        }

        DevilDrawer.getInstance().update(this);


    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String customAction, List<String> parameter, View v) {

        try {
            // "Jevil.script" must be tested before the broader "Jevil." prefix. Every single quote
            // is removed from its first parameter, so 'go()' becomes go(), while "script" passes
            // its parameter unchanged.
            if (customAction.startsWith("Jevil.script")) {

                String script = parameter.get(0).replaceAll("'","");

                meta.lastClick = v;

                jevil.code(this, script, data, meta,new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {

                    }
                });
                return false;
            }
            if (customAction.startsWith("script")) {
                String script = parameter.get(0);

                meta.lastClick = v;
                jevil.code(this, script, data, meta,new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean is_success, String txt) {
                    }
                });
                return false;
            }
            // Returns true only for other "Jevil." actions and after an error; script actions and
            // unknown actions return false.
            if(customAction.startsWith("Jevil.")){

                meta.jevil = jevil;
                meta.lastClick = v;
                JevilAction.act(customAction, parameter, this,meta);
                return true;
            }

            return false;
        }catch (Exception e){
            e.printStackTrace();
            showAlert(e.getLocalizedMessage());
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // A back-press callback that returns true consumes the press entirely.
        if(onBackPressCallback != null) {


            if (onBackPressCallback.onBackPress()) {
                return;
            }
        }

        if(DevilDrawer.getInstance().isOpen()){
            DevilDrawer.menuClose();
        }

        else {
            if (WildCardConstructor.getInstance().getScreen(screenId) != null && WildCardConstructor.getInstance().getScreen(screenId).optBoolean("double_back_to_finish")) {
                // With "double_back_to_finish", a press more than 1000 ms after the recorded one
                // shows a toast and records the time. Presses at 0 and 700 ms finish the activity;
                // presses at 0 and 1500 ms show the toast twice. Because lastQuitPress starts at
                // 0, the first press always shows the toast.
                if (System.currentTimeMillis() - lastQuitPress > 1000) {
                    Toast.makeText(this, "뒤로가기 버튼을 한번 더 누르시면 종료됩니다", Toast.LENGTH_SHORT).show();
                    lastQuitPress = System.currentTimeMillis();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }
    long lastQuitPress = 0;

    public void debugView(){
        DebugView.construct(this);
    }

    /**
     * Switches to another screen inside this activity. The old script context is released and a
     * new one created, and data is reset from the "data" extra or to an empty object, so changes
     * made by the previous screen are dropped. The header is not rebuilt, and the earlier header
     * and footer sketch heights are reused.
     */
    public void tab(String screen_id) throws Exception{
        screenId = screen_id;

        jevil.release();
        jevil  = new JevilCtx(this);

        String dataString = getIntent().getStringExtra("data");
        if (dataString != null) {
            data = new JSONObject(dataString);
        }
        else {
            data = new JSONObject();
        }

        String code  = WildCardConstructor.getInstance().getProject().optString("common_javascript") + "\n" +WildCardConstructor.getInstance().getProject().optString("embed_code","") + "\n" + WildCardConstructor.getInstance().getDeclaredCode();
        if(code.isEmpty()){
            step_screen_javascript_tab();
        }
        else {
            jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean is_success, String txt) {
                    try {
                        step_screen_javascript_tab();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }





    }


    public void step_screen_javascript_tab() throws Exception{

        // Differs from the onCreate calculation: on a tablet with a header the extra term is 0,
        // and only phones add SKETCH_STATUS_BAR_HEIGHT.
        fit_screen = WildCardConstructor.getInstance().firstBlockFitScreenIfTrue(getApplicationContext(), screenId,-header_sketch_height-footer_sketch_height+(WildCardUtil.isTablet(this) ?  (header_sketch_height == 0  ?  -DevilUtil.getAndroidAdjustY(this): 0)  : WildCardUtil.SKETCH_STATUS_BAR_HEIGHT) );

        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);


        updateFooterFix();
        if(!screen.optString("javascript_on_create").isEmpty()){
            String code = screen.optString("javascript_on_create");
            updateHasFunction();
            jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean is_success, String txt) {

                    try {
                        if(devilFooter != null) {
                            devilFooter.setData(data);
                            devilFooter.update();
                        }
                        // The old main block is removed only when one exists; a list left by the
                        // previous screen is hidden by constructContent when the new screen is not
                        // a list.
                        if (mainWc != null) {
                            mainWc = null;
                            contentView.removeAllViews();
                            scrollView.removeAllViews();
                        }
                        constructContent();
                        // resume() runs after the rebuild, so a pending callback and the new
                        // screen's onResume() apply to the new content.
                        resume();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
        else {
            if (mainWc != null) {
                mainWc = null;
                contentView.removeAllViews();
                scrollView.removeAllViews();
            }

            constructContent();
            resume();
            if(devilFooter != null) {
                devilFooter.setData(data);
                devilFooter.update();
            }
        }
    }


    public boolean useListView() {
        return shouldBeList;
    }

    public WildCardListView getListView() {
        return listView;
    }

    /**
     * Returns the live map itself, so callers that change it change this activity's registered
     * metas.
     */
    public Map<WildCardMeta, WildCardMeta> getThisMetas() {
        return thisMetas;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getProjectId() {
        return projectId;
    }

    public DevilFooter getDevilFooter() {
        return devilFooter;
    }

    public JevilCtx getJevil() {
        return jevil;
    }

    public WildCardFrameLayout getMainWc() {
        return mainWc;
    }
}
