/*
 * Shows a three-column picker of device pictures and videos, with a camera tile always in the
 * first cell, and returns the chosen items as JSON to the activity that started it. A JSON string
 * in the "param" intent extra sets the title, the allowed selection count, the video length limits
 * passed to the camera and which media types to list. DevilCamera.galleryList fills `data`, and
 * each adapter position p maps to data index p - 1 because position 0 is the camera tile. Tapping
 * a tile goes through check(), which keeps the same JSONObject instances in both `data` and
 * `selected`. A new camera shot is put at the front of `data` and is already selected. The
 * complete button checks the count against min and max, rewrites each selected item into file
 * paths and finishes with DevilCamera.RESULT_COMPLETE.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilGalleryActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {

    RecyclerView list = null;
    /**
     * Listed items, each a JSONObject read by key ("type", "url", "image", "preview", "selected");
     * galleryList replaces it, and a camera shot rebuilds it with the shot first.
     */
    JSONArray data = new JSONArray();
    /**
     * Shares its JSONObject instances with `data`, so an item put here is the same object the grid
     * binds, and check() removes items by identity.
     */
    JSONArray selected = new JSONArray();
    String title = "";
    boolean hasPicture = true;
    boolean hasVideo = true;
    /**
     * Bounds on the selection count, checked only when complete is pressed; check() itself lets
     * the count go past max.
     */
    int max = 1;
    int min = 1;
    /**
     * Passed unchanged to DevilCamera.camera when the camera tile is tapped; this class does not
     * read them otherwise.
     */
    int minSec = 3;
    int maxSec = 10;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_gallery_activity);

        try {

            // With no extra, every setting keeps its default: one item exactly, pictures and
            // videos both listed, the title left as in the layout.
            String param = getIntent().getStringExtra("param");

            if (param != null) {
                JSONObject request = new JSONObject(param);
                // has() guards each key, so an absent key keeps the field default rather than the
                // opt* fallback.
                if(request.has("title")) {
                    title = request.optString("title");
                    ((TextView) findViewById(R.id.title)).setText(title);
                }
                if(request.has("min")) {
                    min = request.optInt("min");
                }
                if(request.has("max")) {
                    max = request.optInt("max");
                }
                if(request.has("minSec")) {
                    minSec = request.optInt("minSec");
                }
                if(request.has("maxSec")) {
                    maxSec = request.optInt("maxSec");
                }
                if(request.has("hasPicture")) {
                    hasPicture = request.optBoolean("hasPicture");
                }
                if(request.has("hasVideo")) {
                    hasVideo = request.optBoolean("hasVideo");
                }
            }


            list = findViewById(R.id.list);
            // Three columns here must match the 3 given to DevilGridDevider and the screen-width /
            // 3 cell height set in onBindViewHolder.
            list.setLayoutManager(new GridLayoutManager(this, 3));
            list.addItemDecoration(new DevilGridDevider(5, 3));

            // View type 0 is the camera tile at position 0 and type 1 is a media cell;
            // getItemViewType and onBindViewHolder both rely on this split.
            list.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = null;
                    try {
                        if (viewType == 0) {
                            view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_gallery_item_camera, null);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {

                                        // Opens the camera with the picker's own media and
                                        // duration limits, and with "hasGallery" false for the
                                        // camera it opens.
                                        DevilCamera.camera(DevilGalleryActivity.this, new JSONObject()
                                                .put("hasVideo", hasVideo)
                                                .put("hasPicture", hasPicture)
                                                .put("minSec", minSec)
                                                .put("maxSec", maxSec)
                                                .put("hasGallery", false)
                                        , new DevilCamera.DevilCameraCallback() {
                                                    @Override
                                                    public void onComplete(boolean isSuccess, String message, JSONObject response) {
                                                        // On a failed or cancelled shot nothing changes; on
                                                        // success the shot is selected at once, without a
                                                        // tap on it.
                                                        if (isSuccess) {
                                                            try {
                                                                // The same object is put into `selected` and into
                                                                // `newData`, so a later tap on its cell can find and
                                                                // remove it by identity.
                                                                selected.put(response);
                                                                response.put("selected", "Y");
                                                                response.remove("r");

                                                                // A response with a "preview" key is treated as a
                                                                // video, and its "video" value becomes the "url"
                                                                // that onBindViewHolder uses to build a thumbnail;
                                                                // any other response is an image and is bound from
                                                                // its "image" key.
                                                                if (response.has("preview")) {
                                                                    response.put("type", "video");
                                                                    response.put("url", response.optString("video"));
                                                                } else {
                                                                    response.put("type", "image");
                                                                }

                                                                // JSONArray has no insert, so a new array is built
                                                                // with the shot first and the old items after it;
                                                                // every old item moves one position, hence the full
                                                                // notifyDataSetChanged.
                                                                JSONArray newData = new JSONArray();
                                                                newData.put(response);

                                                                for (int i = 0; i < data.length(); i++) {
                                                                    newData.put(data.opt(i));
                                                                }

                                                                data = newData;
                                                                list.getAdapter().notifyDataSetChanged();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Media cells get no click listener here; the image click is set on
                            // each bind, because it needs the position.
                            view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_gallery_item, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return new ViewHolder(view);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    // The camera tile has nothing to bind.
                    if (position == 0)
                        return;

                    final ImageView img = holder.itemView.findViewById(R.id.img);
                    // A cell is about a third of the screen wide, so fixing the height to
                    // screenWidth / 3 makes the thumbnails roughly square; on a 1080 px screen
                    // each is 360 px high.
                    img.getLayoutParams().height = FlexScreen.getInstance().getScreenWidth() / 3;
                    // Clears the bitmap left by the last item this recycled holder showed, so it
                    // doesn't appear while the new thumbnail loads.
                    img.setImageBitmap(null);
                    final JSONObject item = data.optJSONObject(position - 1);

                    // A missing "selected" key reads as "" and shows the empty check mark.
                    if (item.optString("selected").equals("Y")) {
                        holder.itemView.findViewById(R.id.check_on).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.check).setVisibility(View.GONE);
                    } else {
                        holder.itemView.findViewById(R.id.check_on).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.check).setVisibility(View.VISIBLE);
                    }

                    // The listener keeps this bind's position and passes it to check(), which maps
                    // it to data index position - 1.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            check(holder.itemView,position);
                        }
                    });
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Videos show the play badge; the thumbnail comes from the "url" if there is
                    // one, otherwise from a "preview" file.
                    if (item.optString("type").equals("video")) {
                        holder.itemView.findViewById(R.id.play).setVisibility(View.VISIBLE);

                        String url = item.optString("url", null);
                        // currentUrl is set on the main thread before the worker starts, so the
                        // post below sets the bitmap only if this holder was not bound again
                        // meanwhile.
                        if (url != null) {
                            ((ViewHolder) holder).currentUrl = url;
                            final Uri videoUri = Uri.parse(url.replace("gallery://", ""));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs off the main thread; the result is posted back to the
                                    // main looper, because ImageView can only be changed there.
                                    final Bitmap thumbnail = DevilCameraUtil.getPreview(getApplicationContext(), videoUri);

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // skip if the holder was recycled for another item meanwhile
                                            if (url.equals(((ViewHolder) holder).currentUrl))
                                                img.setImageBitmap(thumbnail);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // Without a "url", a "preview" value is used as a local file path;
                            // with neither key the cell keeps an empty image.
                            if (item.has("preview")) {
                                ((ViewHolder) holder).currentUrl = item.optString("preview");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String thisUrl = item.optString("preview");

                                        File previewFile = new File(thisUrl);
                                        // A missing file leaves the cell blank and posts nothing.
                                        if (previewFile.exists()) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 4 decodes at a quarter of the width and
                                            // height, so a 4000x3000 photo is decoded as 1000x750,
                                            // which is enough for a one-third-width cell.
                                            options.inSampleSize = 4;
                                            // modifyOrientation is given the file path along with
                                            // the bitmap, to correct how the image is turned.
                                            final Bitmap bitmap = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(thisUrl, options), thisUrl);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // skip if the holder was recycled for another item meanwhile
                                                    if (thisUrl.equals(((ViewHolder) holder).currentUrl))
                                                        img.setImageBitmap(bitmap);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }
                    } else {
                        // Images hide the play badge left over from a video this holder may have
                        // shown before.
                        holder.itemView.findViewById(R.id.play).setVisibility(View.GONE);


                        // Passing null as the fallback makes an absent "url" come back as null, so
                        // the "image" key is tried next.
                        String url = item.optString("url", null);

                        if (url == null) {
                            url = item.optString("image");
                        }

                        // Set here on the main thread, so the latest bind is the one the check below sees.
                        ((ViewHolder) holder).currentUrl = url;
                        final String thisUrl = url;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String path = thisUrl.replace("gallery://", "");

                                File file = new File(path);

                                // As for previews, a missing file leaves the cell blank.
                                if (file.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 4;

                                    final Bitmap bitmap = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path, options), path);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Ignores a bitmap that finished after the holder was
                                            // bound to another URL.
                                            if (thisUrl.equals(((ViewHolder) holder).currentUrl))
                                                img.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public int getItemCount() {
                    // One extra cell for the camera tile, so an empty list still shows the camera.
                    return data.length() + 1;
                }

                @Override
                public int getItemViewType(int position) {

                    if (position == 0)
                        return 0;
                    else
                        return 1;
                }
            });

            // The loading indicator stays up until galleryList calls back, whether it succeeds or
            // not.
            showIndicator();
            DevilCamera.galleryList(this, new JSONObject()
                    .put("hasPicture", hasPicture)
                    .put("hasVideo", hasVideo)
                    , new DevilCamera.DevilCameraCallback() {
                        @Override
                        public void onComplete(boolean isSuccess, String message, JSONObject response) {
                            hideIndicator();
                            // On failure `data` stays as it was (at first empty), so only the
                            // camera tile shows.
                            if (isSuccess) {

                                // Replaces the whole list; anything in `selected` from before is
                                // no longer shown in the grid.
                                data = response.optJSONArray("list");
                                list.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });

        } catch (Exception e) {
            // Any error while reading "param" or building the JSON leaves the activity open with
            // the state reached so far.
            e.printStackTrace();
        }
    }

    /**
     * Toggles selection of the item at the given adapter position (data index position - 1), updates its check
     * marks and the title count.
     */
    public void check(View itemView, int position) {
        try {


            // Position 1 is data index 0, the first cell after the camera tile.
            JSONObject item = data.optJSONObject(position - 1);
            // Flips "Y" and "N"; an item that has no "selected" key counts as not selected, so the
            // first tap selects it.
            item.put("selected", item.optString("selected").equals("Y") ? "N" : "Y");

            if (!item.optString("selected").equals("Y")) {
                itemView.findViewById(R.id.check_on).setVisibility(View.GONE);
                itemView.findViewById(R.id.check).setVisibility(View.VISIBLE);

                // Stops at the first match, so one tap removes one entry.
                for (int i = 0; i < selected.length(); i++) {
                    // Removal matches the same instance, since camera shots carry no id.
                    if (item == selected.optJSONObject(i)) {
                        selected.remove(i);
                        break;
                    }
                }

            } else {
                itemView.findViewById(R.id.check_on).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.check).setVisibility(View.GONE);

                // Added at the end, so `selected` keeps the order of selection and the result list
                // follows it.
                selected.put(item);
            }

            // With two items chosen the title shows the count 2; at zero it falls back to the
            // title from the request, or "" if none was given.
            int nSelect = selected.length();
            if(nSelect>0) {
                ((TextView) findViewById(R.id.title)).setText(nSelect+"개 선택");
            }else{
                ((TextView) findViewById(R.id.title)).setText(title);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Handles the back view, which closes with no result set, and the complete view; other view
     * ids do nothing.
     */
    public void onClick(View v) {
        if(v.getId()==R.id.back){
            finish();
        }else if(v.getId()==R.id.complete){

            try {
                // For example, with min 1 and nothing selected the alert shows and the activity
                // stays open; with max 1 and two selected the second check stops it.
                if(min>selected.length()){
                    showAlert(String.format("%d개 이상 선택해주세요",min));
                    return;
                }

                if(max<selected.length()){
                    showAlert(String.format("%d개 이하를 선택해주세요",max));
                    return;
                }

                // "list" holds the `selected` array itself, so the changes made to each item in
                // the loop below show up in the response.
                JSONObject response = new JSONObject()
                        .put("r", true)
                        .put("list", selected)
                        ;

                for(int i=0; i<selected.length(); i++) {
                    JSONObject item = selected.optJSONObject(i);

                    // For videos, "video" is changed from a URI to a file path, and "preview" is
                    // then worked out by getPreviewPath from the "video" value as it stands after
                    // that change.
                    if (item.has("preview")) {
                        if (item.has("video"))
                            item.put("video", DevilUtil.uriToPath(getApplicationContext(), item.optString("video")));

                        item.put("preview", DevilCameraUtil.getPreviewPath(getApplicationContext(), Uri.parse(item.optString("video"))));
                    }

                    if(item.has("image")){
                        // Each image is decoded at full size from its resolved path, turned
                        // upright, shrunk by resizeIfTooBig and written as a new JPEG.
                        String path = DevilUtil.uriToPath(getApplicationContext(), item.optString("image"));

                        Bitmap bitmap = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path), path);
                        bitmap = DevilUtil.resizeIfTooBig(bitmap);
                        // The copy goes in the app's external Pictures directory and its name
                        // carries the current time in milliseconds.
                        String copyPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/image_" + System.currentTimeMillis() + ".jpg";
                        // try-with-resources closes the stream even if compress throws; quality 60
                        // trades size for detail.
                        try (FileOutputStream fos = new FileOutputStream(copyPath)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                        }

                        // The caller gets the path of the copy, not the original image.
                        item.put("image", copyPath);
                    }
                    // Removes keys used only for the grid's display and selection, so they don't
                    // reach the caller.
                    item.remove("selected");
                    item.remove("url");
                    item.remove("id");
                }

                Intent intent = new Intent();
                // The result is sent as a JSON string under "result", with
                // DevilCamera.RESULT_COMPLETE as the result code.
                intent.putExtra("result", response.toString());
                setResult(DevilCamera.RESULT_COMPLETE, intent);
                finish();
            } catch (Exception e) {
                // If a step throws, the activity stays open and no result is set, but items
                // already processed keep their changes.
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * No custom actions are handled here; returning false for every action.
     */
    @Override
    public boolean onInstanceCustomAction(Context baseContext, WildCardMeta sender, String action, List<String> params, View callerView) {
        return false;
    }

    /**
     * Holder for both view types; only media cells use currentUrl.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * URL or preview path of the latest bind; background loads compare against it before they
         * set their bitmap.
         */
        String currentUrl;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
