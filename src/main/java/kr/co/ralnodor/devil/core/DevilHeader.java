/*
 * Builds an app header from a JSON block whose "layers" array can name a left icon row, a right
 * icon row, a logo, a title and a bottom line. setHeaderBlock inflates the layout and stores the
 * block and a new WildCardMeta that holds the constructor callback and the data. It then calls
 * initHeader once to create and style the views, and update to apply visibility and title text
 * taken from the data. update can run again after setData replaces the data, and finds icons by
 * the name tag that createIconUnder puts on each icon frame. Taps on icons or the logo run an
 * action string or a script through Action, with a Trigger named "nodeClicked" from "header".
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.StaticConfig;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A header view built from a header block <br>
 *
 */
public class DevilHeader extends FrameLayout{

  Activity activity;
  /**
   * Built in setHeaderBlock. Its correspondData is read by update and by the click triggers, and
   * setData replaces it.
   */
  WildCardMeta meta;
  JSONObject block;
  Context context;
  boolean inited ;

  public DevilHeader(Context context) {
    super(context);
    this.context = context;
  }

  public DevilHeader(Context context, AttributeSet attr) {
    super(context, attr);
    this.context = context;
  }

  /**
   * Must run before initHeader or update, because both read block and meta, which are set here.
   */
  public void setHeaderBlock(Activity activity, JSONObject block, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstance,JSONObject data){
    LayoutInflater.from(this.context).inflate(R.layout.devil_sdk_header,this);

    String backgroundColor = block.optString("backgroundColor");
    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on any other
    // string, so a missing or malformed backgroundColor stops the setup at this point.
    findViewById(R.id.header_bg).setBackgroundColor(Color.parseColor(backgroundColor));
    // Each header gets its own meta, so its callback and data are separate from the screen's other
    // views.
    WildCardMeta meta = new WildCardMeta();
    meta.wildCardConstructorInstanceCallback = wildCardConstructorInstance;
    meta.cloudJson = block;
    meta.correspondData = data;

    this.meta = meta;
    this.activity = activity;
    this.block = block;
    inited = false;

    // initHeader has to come first: update finds each icon frame by the tag that initHeader
    // creates.
    initHeader();
    update();
  }

  public void initHeader() {
    // Each layer is handled by its "name" and unknown names are skipped. Array order sets the
    // order in which icons are added to a row.
    JSONArray array = block.optJSONArray("layers");
    for(int i = 0 ; i<array.length() ; i++){
      JSONObject object = array.optJSONObject(i);
      String name = object.optString("name");
      // left
      if(name.equals("left")){
        // The catch wraps the whole row. A failing icon skips the icons after it in that row, but
        // the other layers are still built.
        try {
          LinearLayout iconRow = (LinearLayout) findViewById(R.id.leftIcon);
          JSONArray iconLayers= object.optJSONArray("layers");
          for(int j = 0 ; j<iconLayers.length() ; j++){
            createIconUnder(iconLayers.optJSONObject(j), meta.wildCardConstructorInstanceCallback,meta.correspondData, iconRow);
          }
        }catch (Exception e){
          e.printStackTrace();
        }
      }
      // right
      else    if(name.equals("right")){
        try {
          LinearLayout iconRow = (LinearLayout) findViewById(R.id.rightIcon);
          JSONArray iconLayers= object.optJSONArray("layers");
          for(int j = 0 ; j<iconLayers.length() ; j++){
            createIconUnder(iconLayers.optJSONObject(j), meta.wildCardConstructorInstanceCallback,meta.correspondData, iconRow);
          }
        }catch (Exception e){
          e.printStackTrace();
        }
      }
      // logo
      else  if(name.equals("logo")){
        try {
          // The image view class is taken from WildCardConstructor.imageViewClass and created by
          // reflection through its (Context) constructor, so any class set there must declare one.
          final ImageView logo = (ImageView) WildCardConstructor.imageViewClass.getDeclaredConstructor(Context.class).newInstance(context);
          logo.setScaleType(ImageView.ScaleType.FIT_XY);
          logo.setAdjustViewBounds(true);
          FrameLayout.LayoutParams layoutParam = WildCardConstructor.getLayoutParam(context, object);
          // Only width and height are kept from the layer's layout params. The logo is centered in
          // the header background frame, and the layer's margins are dropped.
          logo.setLayoutParams(new FrameLayout.LayoutParams(layoutParam.width, layoutParam.height, Gravity.CENTER));
          FrameLayout frameLayout = (FrameLayout) findViewById(R.id.header_bg);
          frameLayout.addView(logo);
          // When a layer has both keys, clickContent wins and clickJavascript is ignored.
          if (object.has("clickContent")) {
            logo.setClickable(true);
            logo.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                String s = object.optString("clickContent");
                Action.parseAndConducts(new Trigger(DevilHeader.this.context,DevilHeader.this.meta, "nodeClicked","header",logo), s,DevilHeader.this.context,DevilHeader.this.meta);
              }
            });
          } else if (object.has("clickJavascript")) {
            logo.setClickable(true);
            logo.setOnClickListener(new OnClickListener() {

              @Override
              public void onClick(View v) {
                try {
                  String s = object.optString("clickJavascript");
                  Action.script(new Trigger(DevilHeader.this.context,DevilHeader.this.meta, "nodeClicked","header",logo), s,DevilHeader.this.context,DevilHeader.this.meta);
                } catch (Exception e) {
                  // Script errors are logged through WildCardTrace and are not passed up to the
                  // click handler.
                  WildCardTrace.e(e);
                }
              }
            });
          }
          WildCardConstructor.networkImageLoader.onLoad(meta, logo, object.optString("localImageContent"), true);
        }catch (Exception e){
          e.printStackTrace();
        }
      }
      // title
      else   if(name.equals("title")) {
        TextView title = (TextView) findViewById(R.id.titleText);
        // Only the size (converted by convertTextSize and applied in dip) and the color are set
        // here; update sets the title text.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WildCardConstructor.convertTextSize(object.optJSONObject("textSpec").optInt("textSize")));
        title.setTextColor(Color.parseColor(object.optJSONObject("textSpec").optString("textColor")));
      }
      // line
      else  if(name.equals("line")){
        View line = findViewById(R.id.line);
        // Only this layer shows and colors the line; update never touches it.
        line.setVisibility(View.VISIBLE);
        line.setBackgroundColor(Color.parseColor(object.optString("backgroundColor")));
      }
    }
  }

  public void update() {
    JSONArray array = block.optJSONArray("layers");
    for(int i = 0 ; i<array.length() ; i++){
      JSONObject object = array.optJSONObject(i);
      String name = object.optString("name");
      if(name.equals("left")){
        LinearLayout iconRow = (LinearLayout) findViewById(R.id.leftIcon);

        JSONArray iconLayers = object.optJSONArray("layers");
        for(int j = 0 ; j<iconLayers.length() ; j++){
          String iconName = iconLayers.optJSONObject(j).optString("name");
          // Matches the plain tag that createIconUnder sets to the icon's name. If two icons share
          // a name, the search returns only one of them.
          View icon = iconRow.findViewWithTag(iconName);
          // No frame when building this icon failed in initHeader.
          if(icon == null){
            continue;
          }
          // An icon is shown only when the data holds an object under "left" whose flag for that
          // icon is true. For example, {"left":{"back":true}} shows "back" and hides every other
          // left icon, and a missing flag counts as false.
          if(meta.correspondData.has("left") && meta.correspondData.optJSONObject("left").optBoolean(iconName)){
            icon.setVisibility(View.VISIBLE);
          }else{
            icon.setVisibility(View.GONE);
          }
        }
      }else if(name.equals("right")){
        LinearLayout iconRow = (LinearLayout) findViewById(R.id.rightIcon);
        JSONArray iconLayers = object.optJSONArray("layers");
        for(int j = 0 ; j<iconLayers.length() ; j++){
          String iconName = iconLayers.optJSONObject(j).optString("name");
          View icon = iconRow.findViewWithTag(iconName);
          // No frame when building this icon failed in initHeader.
          if(icon == null){
            continue;
          }
          // Same rule for the right row, read from the data's "right" object.
          if(meta.correspondData.has("right") && meta.correspondData.optJSONObject("right").optBoolean(iconName)){
            icon.setVisibility(View.VISIBLE);
          }else{
            icon.setVisibility(View.GONE);
          }
        }
      }else if(name.equals("logo")){

      }else if(name.equals("title")){
        TextView title = (TextView) findViewById(R.id.titleText);
        // A non-empty "title" in the data wins. For example, {"title":"Cart"} shows "Cart", while
        // {} falls back to textSpec.text from the block.
        if(meta.correspondData.optString("title").isEmpty()){
          title.setText( object.optJSONObject("textSpec").optString("text"));
        }else{
          title.setText( meta.correspondData.optString("title"));
        }
      }
    }
  }


  /**
   * Wraps each icon image in a padded, clickable frame that is added to the given row. Reflection
   * errors propagate to initHeader's per-row catch.
   */
  private void createIconUnder( final JSONObject layer, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstance, JSONObject data, LinearLayout iconRow) throws Exception{
    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    final WildCardFrameLayout frame =  new WildCardFrameLayout(context);
    // Converts 7 dp of horizontal padding to pixels using the display density; at density 3.0 this
    // gives 21 px.
    int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics()));
    frame.setTag(layer.optString("name"));
    // The same name is also stored as a keyed tag under StaticConfig.RidwcName, next to the plain
    // tag that update searches for.
    frame.setTag(StaticConfig.RidwcName, layer.optString("name"));
    frame.setPadding(padding,0,padding,0);
    iconRow.addView(frame, param);

    ImageView icon = (ImageView) WildCardConstructor.imageViewClass.getDeclaredConstructor(Context.class).newInstance(context);
    icon.setScaleType(ImageView.ScaleType.FIT_XY);
    FrameLayout.LayoutParams layoutParam = WildCardConstructor.getLayoutParam(context, layer);
    // Zeroing the margins and centering keeps the icon in the middle of the padded frame, wherever
    // the layer was placed.
    layoutParam.topMargin = 0;
    layoutParam.leftMargin = 0;
    layoutParam.gravity = Gravity.CENTER;
    icon.setLayoutParams(layoutParam);
    frame.addView(icon);
    WildCardConstructor.networkImageLoader.onLoad(meta,icon, layer.optString("localImageContent"),true);
    if (layer.has("clickContent")) {
      frame.setEffect(true);
      frame.setClickable(true);
      frame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String s = layer.optString("clickContent");
          Action.parseAndConducts(new Trigger(DevilHeader.this.context,DevilHeader.this.meta, "nodeClicked","header",frame),s,DevilHeader.this.context,DevilHeader.this.meta);
        }
      });
    }else if (layer.has("clickJavascript")) {
      if(layer.has("accessibility")){
        // The accessibility text is resolved against the data, and it is applied only to icons
        // that use clickJavascript.
        frame.setContentDescription(MappingSyntaxInterpreter.interpret(layer.optString("accessibility"),data));
      }

      frame.setEffect(true);
      frame.setClickable(true);
      frame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            String s = layer.optString("clickJavascript");
            Action.script(new Trigger(DevilHeader.this.context,DevilHeader.this.meta, "nodeClicked","header",frame),s,DevilHeader.this.context,DevilHeader.this.meta);
          } catch (Exception e) {
            WildCardTrace.e(e);
          }
        }
      });
    }
  }

  /**
   * Only replaces the data; call update afterward to refresh icon visibility and the title.
   */
  public void setData(JSONObject data) {
    meta.correspondData = data;
  }


}
