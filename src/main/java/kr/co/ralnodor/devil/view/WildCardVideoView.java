/*
 * A video tile that stacks a VideoView, a preview image, a thin progress bar and a centred
 * play/pause animation, and keeps them in step with playback. setVideo or setVideoForce loads a
 * source. The MediaPlayer listeners then crop the video to the view, swap the preview for the
 * progress bar when rendering starts, and bring the preview back on completion. Tapping the view
 * toggles playback. Every attached instance is also tracked in a static map, so that the static
 * autoplay() can play the tiles whose centre lies in the middle of the screen and pause all the
 * others.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class WildCardVideoView extends RelativeLayout
{
    VideoView videoView;
    ImageView previewView;
    WildCardProgressBar bar;
    String currentUrl; // 현재 설정된 동영상 경로
    boolean autoPlay;
    /**
     * Length in milliseconds, set in onPrepared; it stays 0 until the first source has been
     * prepared.
     */
    int duration;
    LottieAnimationView playPause;

    public WildCardVideoView(Context context)
    {
        super(context);
        init(context);
    }

    public WildCardVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public void play()
    {
        if (videoView != null) videoView.start();
    }

    public void pause()
    {
        if (videoView != null) videoView.pause();
    }

    public void init(Context context)
    {
        // Children are added bottom to top, so the preview covers the video, and the bar and the
        // animation are drawn over both.
        final WildCardVideoView self = this;

        videoView = new VideoView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(videoView, lp);

        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(previewView, lp);

        bar = new WildCardProgressBar(context);
        // The bar is 3dp tall and pinned to the bottom edge.
        int pixel = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()));
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, pixel);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(bar, lp);

        playPause = new LottieAnimationView(context);
        playPause.setAnimation(R.raw.play_pause);
        playPause.setAlpha(0.5f);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, context.getResources().getDisplayMetrics());
        lp = new LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        playPause.setVisibility(View.GONE);
        addView(playPause, lp);

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps do nothing until a source is set; a started video also hides the preview,
                // which starts the progress ticking.
                if (currentUrl != null)
                {
                    if (self.videoView.isPlaying())
                    {
                        self.videoView.pause();
                        self.blackPause();
                    } else
                    {
                        self.videoView.start();
                        hidePreview();
                        self.blackPlay();
                    }
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                self.duration = mp.getDuration();
                mp.setLooping(false);

                // 중앙 기준 FixedCrop 용.
                float prevRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();

                videoView.getLayoutParams().width = getWidth();
                videoView.getLayoutParams().height = getHeight();
                videoView.requestLayout();

                float scaleRatio = prevRatio / ((float) getWidth() / getHeight());
                if (scaleRatio >= 1)
                {
                    videoView.setScaleX(scaleRatio);
                    videoView.setScaleY(1);
                }
                else
                {
                    videoView.setScaleY(1 / scaleRatio);
                    videoView.setScaleX(1);
                }
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {

            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                // Only the first rendered frame removes the preview; any other info event, such as
                // buffering, brings it back. Returning false leaves the event unhandled for other
                // listeners.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                {
                    hidePreview();
                } else
                {
                    showPreview();
                }
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // The bar is filled before showPreview hides it, so it reads as full when it is
                // shown again.
                bar.progress(1);
                self.showPreview();
            }
        });
    }

    public void blackPlay()
    {
        playPause.setVisibility(View.VISIBLE);
        // Play and pause use the two halves of one animation, frames 30–60 and frames 0–30, and
        // the animation is hidden again after 500 ms.
        playPause.setMinAndMaxFrame(30, 60);
        playPause.setFrame(30);
        playPause.playAnimation();
        playPause.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                playPause.setVisibility(View.GONE);
            }
        }, 500);
    }

    public void blackPause()
    {
        playPause.setVisibility(View.VISIBLE);
        playPause.setMinAndMaxFrame(0, 30);
        playPause.setFrame(0);
        playPause.playAnimation();

        playPause.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                playPause.setVisibility(View.GONE);
            }
        }, 500);
    }

    // 중심이 화면 중앙 영역 안에 있는 VideoView 는 재생하고 나머지는 멈춘다.
    public static void autoplay()
    {
        // Takes a snapshot of the keys first, so attach or detach calls made while looping do not
        // change the list being walked. The target area runs horizontally from a quarter to three
        // quarters of the screen width, and vertically from half a screen width above the screen
        // centre to half a width below it. On a 1080x1920 screen that gives x in 270–810 and y in
        // 420–1500, with the bounds excluded.
        Object[] items = attachedViews.keySet().toArray();
        int screenWidth = FlexScreen.getInstance().getScreenWidth();
        int screenHalf = FlexScreen.getInstance().getScreenHeight() / 2;
        int half = screenWidth / 2;
        int sy = screenHalf - half;
        int ey = screenHalf + half;
        int sx = screenWidth / 4;
        int ex = screenWidth / 4 * 3;

        for (int n = 0, length = items.length; n < length; n++)
        {
            WildCardVideoView view = (WildCardVideoView) items[n];
            Rect rect = WildCardUtil.locateView(view);
            int centerX = (rect.left + rect.right) / 2;
            int centerY = (rect.top + rect.bottom) / 2;
            if (view.checkAutoPlayable() && sx < centerX && centerX < ex && sy < centerY && centerY < ey)
            {
                view.play();
            } else
            {
                view.pause();
            }
        }
    }


    /**
     * Used as a set of the views attached to a window, shared by all instances; each view is its
     * own key and value.
     */
    static private Map<WildCardVideoView, WildCardVideoView> attachedViews = new HashMap<>();

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        this.attachedViews.put(this, this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A detached view stops and shows its preview, and it drops out of what autoplay()
        // manages.
        videoView.pause();
        this.showPreview();
        this.attachedViews.remove(this);
    }

    public void tick()
    {
        // Refreshes the bar every 50 ms and reschedules itself only while the video is playing, so
        // the loop ends by itself after a pause or completion.
        this.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateProgress();
                if (videoView.isPlaying()) tick();
            }
        }, 50);
    }

    public void updateProgress()
    {
        // Position divided by duration gives a fraction from 0 to 1; 15000 ms into a 60000 ms
        // video gives 0.25. While duration is still 0, the float division gives NaN or Infinity
        // rather than throwing.
        float position = videoView.getCurrentPosition() / (float) duration;
        bar.progress(position);
    }

    public void setPreview(String previewUrl)
    {
        // A null url leaves the current preview as it is. An "http" prefix, which covers https
        // too, goes to the network loader. Anything else is decoded as a file path, and a file
        // that fails to decode leaves the image empty.
        if (previewUrl != null)
        {
            if (previewUrl.startsWith("http"))
            {
                WildCardConstructor.networkImageLoader.onLoad(null, previewView, previewUrl, false);
            } else
            {
                Bitmap bitmap = BitmapFactory.decodeFile(previewUrl);
                previewView.setImageBitmap(bitmap);
            }
            showPreview();
        }
    }

    public void showPreview()
    {
        bar.setVisibility(View.GONE);
        previewView.setVisibility(VISIBLE);
    }

    public void hidePreview()
    {
        // Playback has started: the progress bar shows and follows it.
        bar.setVisibility(View.VISIBLE);
        previewView.setVisibility(GONE);
        tick();
    }

    public void setVideo(String localPath)
    {
        // A null or empty path clears the source and currentUrl. Passing the same path again keeps
        // the current playback instead of reloading it.
        if (localPath != null && !("".equals(localPath)))
        {
            // 이전 놈과 동일한 놈이면 아무것도 하지 않는다.
            if (currentUrl == null || !currentUrl.equals(localPath))
            {
                currentUrl = localPath;
                previewView.setVisibility(VISIBLE);
                if (localPath.startsWith("http"))
                {
                    videoView.setVideoURI(Uri.parse(localPath));
                } else
                {
                    videoView.setVideoPath(localPath);
                }
            }
        } else
        {
            videoView.setVideoURI(null);
            currentUrl = null;
        }
    }

    public void setVideoForce(String localPath)
    {
        // Always reloads, even for the same path. The path must not be null. Unlike setVideo,
        // content URIs are parsed as URIs here rather than treated as file paths.
        currentUrl = localPath;
        this.showPreview();
        if (localPath.startsWith("http") || localPath.startsWith("content"))
        {
            videoView.setVideoURI(Uri.parse(localPath));
        } else
        {
            videoView.setVideoPath(localPath);
        }
    }


    public boolean checkAutoPlayable()
    {
        // Both a source and the autoPlay flag are required before autoplay() will start this view.
        return currentUrl != null && !currentUrl.isEmpty() && autoPlay;
    }

    public void setAutoPlay(boolean play)
    {
        autoPlay = play;
    }

    public void blockClick(boolean disabled)
    {
        // Passing true makes the view non-clickable, so taps no longer toggle playback.
        if (disabled) this.setClickable(false);
        else this.setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }
}
