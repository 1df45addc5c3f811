package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;

import java.io.File;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilUtil;

import org.json.JSONObject;

public class ReplaceRuleImage extends ReplaceRule {
    /**
     * Last URL requested; the gallery branch uses it to skip repeated loads and to drop stale
     * decode results.
     */
    String currentUrl = null;
    public ReplaceRuleImage() {

    }

    @Override
    public void construct(Context context, WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String, Object> instanceData) {
        super.construct(context, wcMeta, layerContainer, frame, jsonLayer, depth, instanceData);
        try {
            //Shapeableimageview
            ShapeableImageView imageView = new ShapeableImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            imageView.setLayoutParams(params);
            frame.addView(imageView);

            float[] cornerRadius = frame.getCornerPathRadius();
            // Per-corner radii are used only when the first radius is at most half the layout
            // height (integer division, so height 101 allows 50). Only even indices 0, 2, 4 and 6
            // are read, for top-left, top-right, bottom-left and bottom-right.
            if (cornerRadius != null && cornerRadius[0] <= frame.getLayoutParams().height /2) { // 각 모서리별 반경이 있어야함
                imageView.setShapeAppearanceModel(
                        imageView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius[0])
                                .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius[2])
                                .setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius[4])
                                .setBottomRightCorner(CornerFamily.ROUNDED, cornerRadius[6])
                                .build()
                );
            } else if (frame.getBorderRoundCorner() > 0) { // 기본 반경
                float radius = frame.getBorderRoundCorner();
                // The single radius is clamped to half the height only when it exceeds both
                // half-sizes. E.g. a 100x60 frame keeps radius 40 (40 > 30 but not > 50), while
                // radius 80 becomes 30.
                if (radius > frame.getLayoutParams().height /2 && radius > frame.getLayoutParams().width /2) {
                    radius = frame.getLayoutParams().height /2;
                }

                imageView.setShapeAppearanceModel(imageView.getShapeAppearanceModel()
                        .toBuilder()
                        .setAllCorners(CornerFamily.ROUNDED, radius)
                        .build()
                );
            }
            // If construction fails, the rule's view stays unset, so applyRule cannot draw into
            // it.
            this.replaceView = imageView;
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonObject) {
        String jsonKey = this.replaceJsonLayer.optString("imageContent");
        String url = null;
        // "stump" is read only when no imageContent key is set, which matches string items that
        // the pager adapter wraps as {"stump": value}.
        if (jsonKey.equals("") && jsonObject.has("stump")) {
            url = jsonObject.optString("stump");
        } else {
            url = MappingSyntaxInterpreter.interpret(jsonKey, jsonObject);
        }

        if (url == null) {
            ((ImageView)this.replaceView).setImageBitmap(null);
            // Resetting currentUrl makes a later request for the same gallery path load again.
            currentUrl = null;
        } else if (url != null && url.startsWith("gallery://")) {
            //사진 라이브러리 호출하는 쪽
            if (url.equals(currentUrl) == false) {
                ((ImageView)this.replaceView).setImageBitmap(null);
                // A repeated gallery URL is skipped; a new one clears the old image first and
                // records itself before the decode starts.
                currentUrl = url;
                String galleryUrl = url;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = galleryUrl.replace("gallery://", "");
                        File file = new File(path);
                        if (file.exists()) {
                            BitmapFactory.Options bo = new BitmapFactory.Options();
                            // inSampleSize 4 shrinks each dimension by four, e.g. a 4000x3000
                            // photo decodes to 1000x750.
                            bo.inSampleSize = 4; //네 배 작은 사이즈의 이미지를 생성합니다.
                            Bitmap decoded = BitmapFactory.decodeFile(path, bo);
                            Bitmap bm = DevilUtil.modifyOrientation(decoded, path);

                            // The bitmap is handed to the view on the main thread; a missing file
                            // posts nothing, so the image stays cleared.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            String thisUrl = galleryUrl;
                            // The bitmap is applied only if no other URL has been applied to this
                            // rule since the decode began.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //이미지는 변경되었을 수 있다. 변경됨을 확인 후 이미지 주입
                                    if (thisUrl.equals(currentUrl)) {
                                        ((ImageView) replaceView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        ((ImageView)replaceView).setImageBitmap(bm);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        else {
            // Network URLs are reloaded on every apply, with no check against the previous URL.
            currentUrl = url;
            WildCardConstructor.networkImageLoader.onLoad(wcMeta,(ImageView)this.replaceView, url, false);
            // Stores the URL on the image view under the wcVpPosition tag id.
            this.replaceView.setTag(R.id.wcVpPosition, currentUrl); //태그 등록
        }
    }
}
