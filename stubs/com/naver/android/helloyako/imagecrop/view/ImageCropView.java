// Stand-in for the unserved library ImageCropView (com.naver.android.helloyako:imagecropview), written from its
// callers (DevilCameraActivity and its layout devil_sdk_camera_activity). A small working crop view: the bitmap
// fills the view, and the crop is the centred part of the bitmap inside a frame of the set aspect ratio. The
// library's pan and zoom gestures are not reproduced.
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageCropView extends ImageView {

    private int aspectWidth = 1;
    private int aspectHeight = 1;
    private Bitmap bitmap;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Frame of width:height; for example 1080, 1620 crops a 2:3 portrait part.
     */
    public void setAspectRatio(int aspectRatioWidth, int aspectRatioHeight) {
        this.aspectWidth = aspectRatioWidth;
        this.aspectHeight = aspectRatioHeight;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * The largest centred part of the bitmap with the frame's aspect ratio, or null without a bitmap.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Full width when the bitmap is taller than the frame, else full height.
        int cropW = w;
        int cropH = Math.round((float) w * aspectHeight / aspectWidth);
        if (cropH > h) {
            cropH = h;
            cropW = Math.round((float) h * aspectWidth / aspectHeight);
        }
        return Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
    }
}
