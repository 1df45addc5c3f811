/*
 * Shows a data-bound string as a QR code or a CODE_128 barcode in an ImageView that fills the
 * layer's frame. construct adds the view and reads the "qrcode" object's "code" mapping and
 * "type". applyRule resolves the mapping against the data, encodes it on a worker thread and posts
 * the bitmap back to the main looper. lastCode is shared by the calling thread, the worker and the
 * posted runnable: it skips codes that have not changed and drops results for codes that have
 * since been replaced.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public class ReplaceRuleQrcode extends ReplaceRule {

    /**
     * Opaque ARGB colors: each set module of the BitMatrix becomes black and each clear one
     * becomes white.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    String lastCode = null;
    /**
     * Stays QR_CODE unless the layer's type is "bar", and any other type string keeps the current
     * value.
     */
    BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;

    @Override
    public void construct(final Context context, final WildCardMeta wcMeta, View layerContainer, final WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String,Object> instanceData) {
        super.construct(context,wcMeta,layerContainer,frame,jsonLayer,depth,instanceData);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType .FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        frame.addView(imageView);
        replaceView = imageView;

        // The "code" value is a mapping expression, and applyRule resolves it on every update; the
        // layer must carry a "qrcode" object because it is read without a null check.
        replaceJsonKey = jsonLayer.optJSONObject("qrcode").optString("code");

        String type = jsonLayer.optJSONObject("qrcode").optString("type","qr");
        if(type.equals("qr")) {
            barcodeFormat = BarcodeFormat.QR_CODE;
        }
        else if(type.equals("bar")) {
            barcodeFormat = BarcodeFormat.CODE_128;
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonData) {

        final String code = MappingSyntaxInterpreter.interpret(replaceJsonKey,jsonData);
        // A null result, or the same code as the previous call, returns early, so binding
        // identical data again does not encode again.
        if(code == null || code.equals(lastCode)) return;
        lastCode = code;

        // Each changed code starts its own thread, which keeps encoding and the pixel loop off the
        // calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ImageView imageView = (ImageView) replaceView;
                    // For barcodes, the size requested from the writer is the parent frame's
                    // declared layout width and height.
                    int img_width = ((View)imageView.getParent()).getLayoutParams().width;
                    int img_height = ((View)imageView.getParent()).getLayoutParams().height;

                    // QR codes request a fixed 550 by 550 matrix whatever the frame size is, and
                    // the FIT_XY ImageView stretches the bitmap to fit the frame.
                    if(barcodeFormat == BarcodeFormat.QR_CODE) {
                        img_width = 550;
                        img_height = 550;
                    }

                    // If encoding fails, bitmap is null and setImageBitmap(null) clears the image.
                    // A bitmap for a code that has been replaced meanwhile is dropped.
                    final Bitmap bitmap = encodeAsBitmap(code,barcodeFormat,img_width,img_height);
                    // Views may only be changed on the main thread, so the bitmap is set through a
                    // Handler on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(code.equals(lastCode)) imageView.setImageBitmap(bitmap);
                        }
                    });
                }
                catch (com.google.zxing.WriterException e) {
                    System.out.println(e.toString());
                }
            }
        }).start();


    }

    /**
     * Returns null for null contents or for input the writer rejects with
     * IllegalArgumentException or WriterException.
     */
    public Bitmap encodeAsBitmap(String contents,BarcodeFormat formatType,int img_width,int img_height) throws WriterException {
        if(contents == null) return null;

        // hints stays null for content that is entirely Latin-1, so the writer uses its default
        // character set.
        Map<EncodeHintType,Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix result;
        try {
            result = writer.encode(contents, formatType, img_width, img_height, hints);
        } catch (IllegalArgumentException | WriterException e) {
            System.out.println(e.toString());
            return null;
        }

        // The bitmap size comes from the returned matrix rather than from the requested width and
        // height.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major buffer: pixel (x, y) sits at index y * width + x. For example, x=3, y=2 in a
        // 550-wide matrix is index 1103.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the buffer has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // UTF-8 is only requested when a character lies outside Latin-1
    private String guessAppropriateEncoding(CharSequence contents) {
        // The check stops at the first char above 0xFF. For example, a char of 0xE9 alone keeps
        // the default, while 0x100 returns UTF-8.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
