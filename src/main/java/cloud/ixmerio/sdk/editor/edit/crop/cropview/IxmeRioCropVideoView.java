/*
 * Shows a video under a crop overlay and turns the overlay's on-screen rectangle into a crop area
 * in video pixels. The embedded filter player reports its MediaPlayer through an initialize
 * callback; the first report sets the overlay's aspect ratio, and every report notifies the
 * listener. Callers must call initBounds with the video's size and rotation before layout, because
 * onSizeChanged and getCropRect scale by those values. Play and pause come from taps on the
 * overlay, taps on the view itself, or public calls. While the video plays, a main-thread runnable
 * polls the position every 100 ms, and playVideo uses that position to loop back inside the
 * leftProgress to rightProgress range.
 */
package cloud.ixmerio.sdk.editor.edit.crop.cropview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.common.extension.ViewExtensionKt;
import cloud.ixmerio.sdk.editor.R;
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor;
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterVideoPlayerGLSurfaceView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Nearly every player call is wrapped so that a missing player or a MediaPlayer exception makes
 * the call do nothing, or return false or 0.
 */
public class IxmeRioCropVideoView extends ConstraintLayout {

    private IxmeRioFilterVideoPlayerGLSurfaceView videoView;
    private ImageView backgroundView;
    private IxmeRioCropView cropView;
    private ImageView playButtonView;
    private ImageView pauseButtonView;

    /**
     * Video size in pixels as given to initBounds, read by onSizeChanged and getCropRect; both are
     * zero until initBounds runs.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Only 90 and 270 take the rotated branches; any other value is handled as unrotated.
     */
    private int videoRotationDegrees;
    /**
     * These defaults hold for the one-argument constructor; the XML constructor overwrites them
     * from attributes before init forwards them to the crop view.
     */
    private int guidelines = 1;
    private boolean fixAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /**
     * Makes sure the aspect ratio is taken from the player only once, even when the player
     * initializes again, so a later re-initialization cannot reset a ratio the caller changed.
     */
    private AtomicBoolean isInitLock = new AtomicBoolean(false);
    private Listener listener = null;
    /**
     * Playback position in ms, last set by the progress runnable or by seekTo; playVideo uses it
     * to detect the end of the range, and seekTo uses it to skip repeat seeks.
     */
    private long lastPosition = 0L;

    /**
     * Trim range in ms: playback restarts at leftProgress once the last known position is within
     * 300 ms of rightProgress.
     */
    public long leftProgress = 0L;
    public long rightProgress = 0L;

    public IxmeRioCropVideoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public IxmeRioCropVideoView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute values are read before init so that init can pass them to the crop view;
        // recycle in finally frees the TypedArray even if a read throws.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CropVideoView, 0, 0);
        try {
            guidelines = ta.getInteger(R.styleable.CropVideoView_guidelines_ixmerio, 1);
            fixAspectRatio = ta.getBoolean(R.styleable.CropVideoView_fixAspectRatio_ixmerio, false);
            aspectRatioX = ta.getInteger(R.styleable.CropVideoView_aspectRatioX_ixmerio, 1);
            aspectRatioY = ta.getInteger(R.styleable.CropVideoView_aspectRatioY_ixmerio, 1);
        } finally {
            ta.recycle();
        }
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view itself, so every child lookup below depends on
        // that layout's ids.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_editor_crop_video_ixmerio, this, true);
        videoView = rootView.findViewById(R.id.videoGLSurfaceView);
        backgroundView = rootView.findViewById(R.id.videoBackgroundView);
        ViewExtensionKt.setCornerRounded(videoView, IxmeRioVideoEditor.customizeData.mainData.getVideoPlayerRadius());
        videoView.setPlayerInitializeCallback(new IxmeRioFilterVideoPlayerGLSurfaceView.PlayerInitializeCallback() {
            @Override
            public void initPlayer(MediaPlayer player) {
                // onPrepare fires on every player initialization, unlike the aspect-ratio setup
                // below, which runs only the first time.
                if (listener != null) listener.onPrepare();
                if (!isInitLock.getAndSet(true)) {
                    // A fixed editor ratio wins; otherwise the video's own pixel size is the
                    // ratio, e.g. 1920 by 1080 sets X=1920 and Y=1080.
                    if (IxmeRioVideoEditor.data.aspectRatio.isFixed) {
                        setAspectRatio(IxmeRioVideoEditor.data.aspectRatio.getWidth(), IxmeRioVideoEditor.data.aspectRatio.getHeight());
                    } else {
                        setAspectRatio(player.getVideoWidth(), player.getVideoHeight());
                    }
                }
                player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Once buffering reports 100 percent the listener detaches itself, so
                        // later updates do no work.
                        if (percent == 100) {
                            player.setOnBufferingUpdateListener(null);
                        }
                    }
                });
            }
        });
        cropView = rootView.findViewById(R.id.cropView);
        cropView.setInitialAttributeValues(guidelines, fixAspectRatio, aspectRatioX, aspectRatioY);
        // Shared play/pause toggle for overlay taps and view taps. With a listener set, the
        // listener gets onPauseVideo or onPlayVideo and nothing else happens here, so the listener
        // must start or stop playback itself. With no listener, the view does it. Icon changes
        // come first, so they show even if the listener does nothing.
        Runnable playStopVideoCallback = () -> {
            try {
                if (videoView.getPlayer() == null) return;
                if (videoView.getPlayer().isPlaying()) {
                    playButtonView.clearAnimation();
                    playButtonView.setVisibility(VISIBLE);
                    Animation fadeIn = AnimationUtils.loadAnimation(context, cloud.ixmerio.sdk.common.R.anim.ixmerio_fade_in);
                    fadeIn.setDuration(200);
                    playButtonView.startAnimation(fadeIn);
                    pauseButtonView.clearAnimation();
                    pauseButtonView.setVisibility(INVISIBLE);
                    if (listener != null) listener.onPauseVideo();
                    else pauseVideo();
                } else {
                    playButtonView.setVisibility(GONE);
                    pauseButtonView.clearAnimation();
                    pauseButtonView.setVisibility(VISIBLE);
                    Animation fadeOut = AnimationUtils.loadAnimation(context, cloud.ixmerio.sdk.common.R.anim.ixmerio_fade_out);
                    fadeOut.setDuration(200);
                    // The pause icon appears at once, stays for 3000 ms, then fades over 200 ms.
                    fadeOut.setStartOffset(3000);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The icon is hidden at the end only when the context is an Activity;
                            // otherwise it stays as the fade animation leaves it.
                            if (getContext() instanceof Activity) {
                                ((Activity) getContext()).runOnUiThread(() -> {
                                    if (pauseButtonView != null) {
                                        pauseButtonView.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    pauseButtonView.setAnimation(fadeOut);
                    if (listener != null) listener.onPlayVideo();
                    else playVideo();
                }
            } catch (Exception e) {

            }
        };
        // Taps on the overlay always toggle playback, while taps on this view are ignored while
        // the overlay is visible (see the check below).
        cropView.setListener(playStopVideoCallback::run);
        setOnClickListener(v -> {
            if (cropView.getVisibility() == View.VISIBLE) {
                return;
            }
            playStopVideoCallback.run();
        });

        // The indicator views are looked up after the toggle is built; the toggle reads them only
        // when it runs, by which time these fields are set.
        playButtonView = rootView.findViewById(R.id.playIndicatorView);
        playButtonView.setImageResource(IxmeRioVideoEditor.customizeData.mainData.playButtonRes);
        pauseButtonView = rootView.findViewById(R.id.pauseIndicatorView);
        pauseButtonView.setImageResource(IxmeRioVideoEditor.customizeData.mainData.pauseButtonRes);
        // The overlay's fixed-ratio mode follows the editor setting, while the ratio values
        // themselves come later from the player callback.
        setFixedAspectRatio(IxmeRioVideoEditor.data.aspectRatio.isFixed);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        ViewGroup.LayoutParams lparam = getLayoutParams();
        if (videoRotationDegrees == 90 || videoRotationDegrees == 270) {
            if (videoWidth >= videoHeight) {
                lparam.width = (int) (h * ((videoHeight * 1f) / videoWidth));
                lparam.height = h;
            } else {
                lparam.width = w;
                lparam.height = (int) (w * ((videoWidth * 1f) / videoHeight));
            }
        } else {
            if (videoWidth >= videoHeight) {
                lparam.width = w;
                lparam.height = (int) (w * ((videoHeight * 1f) / videoWidth));
            } else {
                lparam.width = (int) (h * ((videoWidth * 1f) / videoHeight));
                lparam.height = h;
            }
        }
        // If the computed width exceeds the screen width, scale is below 1 and both sides shrink
        // by it. E.g. width 1350 on a 1080-pixel screen gives scale 0.8, so the size becomes 1080
        // wide and the height is scaled by 0.8.
        float windowWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        float scale = windowWidth / lparam.width;
        if (lparam.width > windowWidth) {
            lparam.width = Math.round(lparam.width * scale);
            lparam.height = Math.round(lparam.height * scale);
        }
        setLayoutParams(lparam);
        Rect boundRect = new Rect(0, 0, lparam.width, lparam.height);
        // The overlay is bounded by the new layout size, not by w and h, and is reset so its
        // rectangle starts again within those bounds.
        cropView.setBitmapRect(boundRect);
        cropView.resetCropOverlayView();
        // Once a rotated video has been laid out in a portrait view, its stored width and height
        // are swapped and rotation is cleared, so later layouts and getCropRect use the unrotated
        // formulas with the displayed orientation.
        if ((videoRotationDegrees == 90 || videoRotationDegrees == 270) && getWidth() < getHeight()) {
            int temp = videoWidth;
            videoRotationDegrees = 0;
            videoWidth = videoHeight;
            videoHeight = temp;
        }
    }

    /**
     * Loads the fallback frame shown when playback fails. The radius is truncated to int, so a
     * radius below 1 (e.g. 0.6 becomes 0) means no corner rounding.
     */
    public void setBackgroundView(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        final RequestOptions options;
        if ((int) IxmeRioVideoEditor.customizeData.mainData.getVideoPlayerRadius() > 0) {
            options = new RequestOptions().transform(new RoundedCorners((int)IxmeRioVideoEditor.customizeData.mainData.getVideoPlayerRadius()));
        }else {
            options = new RequestOptions().dontTransform();
        }
        Glide.with(this).load(bitmap).apply(options).into(backgroundView);
    }

    /**
     * Hides the fallback image and shows the player before loading; on playback failure this is
     * reversed and the listener gets error 9800 with MediaPlayer's what and extra codes in the
     * message.
     */
    public void setVideoUri(@Nullable Uri videoUri) {
        if (videoUri == null) {
            return;
        }
        backgroundView.setVisibility(GONE);
        videoView.setAlpha(1f);
        videoView.setVideoUri(videoUri, new IxmeRioFilterVideoPlayerGLSurfaceView.PlayPreparedCallback() {
            @Override
            public void playPrepared(MediaPlayer mp) {

            }
        }, new IxmeRioFilterVideoPlayerGLSurfaceView.PlayCompletionCallback() {
            @Override
            public void playComplete(MediaPlayer mp) {
                if (listener != null) listener.onComplete();
            }

            @Override
            public boolean playFailed(MediaPlayer mp, int what, int extra) {
                backgroundView.setVisibility(VISIBLE);
                videoView.setAlpha(0f);
                if (listener != null) listener.onError(new IxmeRioCommonError(9800, getContext().getString(cloud.ixmerio.sdk.common.R.string.ixmerio_common_failed_player) + " what : " + what + " extra : " + extra, null));
                // Returning true marks the error as handled by this callback.
                return true;
            }
        });
    }

    public void playVideo() {
        playVideo(false);
    }

    /**
     * hideAnimation skips only the pause-icon flash; the play icon is always hidden. The progress
     * runnable is posted only when playback was actually started here, not when the player was
     * missing, already playing or threw.
     */
    public void playVideo(boolean hideAnimation) {
        playButtonView.setVisibility(INVISIBLE);
        if (!hideAnimation) {
            pauseButtonView.clearAnimation();
            pauseButtonView.setVisibility(VISIBLE);
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), cloud.ixmerio.sdk.common.R.anim.ixmerio_fade_out);
            fadeOut.setDuration(200);
            fadeOut.setStartOffset(3000);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).runOnUiThread(() -> {
                            if (pauseButtonView != null) {
                                pauseButtonView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            pauseButtonView.setAnimation(fadeOut);
        }
        try {
            if (videoView.getPlayer() == null) return;
            if (!videoView.getPlayer().isPlaying()) {
                // Loops the trim range: if the last known position is within 300 ms of
                // rightProgress, playback restarts at leftProgress. E.g. rightProgress 10000 and
                // lastPosition 9800 gives 200, which is below 300, so it seeks to leftProgress
                // first.
                if (rightProgress - lastPosition < 300) {
                    seekTo(leftProgress);
                }
                videoView.getPlayer().start();
            } else {
                return;
            }
        } catch (Exception e) {
            return;
        }
        videoHandler.post(mVideoRunnable);
    }

    public void pauseVideo() {
        pauseVideo(false);
    }

    /**
     * Like playVideo, the progress runnable is removed only when this call really paused a playing
     * player. The pause icon's pending fade is always cancelled.
     */
    public void pauseVideo(boolean hideAnimation) {
        if (!hideAnimation) {
            playButtonView.clearAnimation();
            playButtonView.setVisibility(VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), cloud.ixmerio.sdk.common.R.anim.ixmerio_fade_in);
            fadeIn.setDuration(200);
            playButtonView.startAnimation(fadeIn);
        }
        pauseButtonView.clearAnimation();
        try {
            if (videoView.getPlayer() == null) return;
            if (videoView.getPlayer().isPlaying()) {
                videoView.getPlayer().pause();
            } else {
                return;
            }
        } catch (Exception e) {
            return;
        }
        videoHandler.removeCallbacks(mVideoRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player when the view leaves the window; after this, videoView is null, so
        // methods that use it stop working until a new view is created.
        videoView.release();
        videoView = null;
    }

    /**
     * Maps the overlay edges from view pixels to video pixels. The returned Rect uses left and top
     * as the origin, and right and bottom as the crop width and height, not as far edges. Example,
     * unrotated 1920 video in a 1080-wide view, left 108 and right 972: left 192, right 1728, so
     * the stored width is 1536.
     */
    public Rect getCropRect() {
        float left = IxmeRioEdge.LEFT.getCoordinate();
        float top = IxmeRioEdge.TOP.getCoordinate();
        float right = IxmeRioEdge.RIGHT.getCoordinate();
        float bottom = IxmeRioEdge.BOTTOM.getCoordinate();

        Rect rect = new Rect();
        // In the rotated cases the view's x axis maps to video y and its y axis to video x, with
        // one axis flipped (from the video width for 90, from the height for 270).
        if (videoRotationDegrees == 90 || videoRotationDegrees == 270) {
            if (videoRotationDegrees == 90) {
                rect.left = videoWidth - (int) (bottom * videoWidth / getHeight());
                rect.right = videoWidth - (int) (top * videoWidth / getHeight());
                rect.top = (int) (left * videoHeight / getWidth());
                rect.bottom = (int) (right * videoHeight / getWidth());
            } else {
                rect.left = (int) (top * videoWidth / getHeight());
                rect.right = (int) (bottom * videoWidth / getHeight());
                rect.top = videoHeight - (int) (right * videoHeight / getWidth());
                rect.bottom = videoHeight - (int) (left * videoHeight / getWidth());
            }
            // Holds the computed right before it is overwritten; the right field then gets bottom
            // minus top, and the bottom field gets the old right minus left.
            int width = rect.right;
            rect.right = rect.bottom - rect.top;
            rect.bottom = width - rect.left;
        } else {
            rect.left = (int) (left * videoWidth / getWidth());
            rect.right = (int) (right * videoWidth / getWidth());
            rect.top = (int) (top * videoHeight / getHeight());
            rect.bottom = (int) (bottom * videoHeight / getHeight());
            rect.right -= rect.left;
            rect.bottom -= rect.top;
        }
        return rect;
    }

    /**
     * Passes getCropRect's fields in order, so the third and fourth values are sizes, not far
     * coordinates.
     */
    public IxmeRioCropArea getCropArea() {
        Rect rect = getCropRect();
        return new IxmeRioCropArea(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        cropView.setFixedAspectRatio(fixAspectRatio);
    }

    /**
     * Stores the ratio and forwards both parts to the overlay; the player callback calls this once
     * with the editor's ratio or the video's size.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.cropView.setAspectRatioX(this.aspectRatioX);
        this.cropView.setAspectRatioY(this.aspectRatioY);
    }

    /**
     * Must run before layout: onSizeChanged and getCropRect divide by these values, and a zero
     * height or width would make their ratios undefined.
     */
    public void initBounds(int videoWidth, int videoHeight, int rotationDegrees) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoRotationDegrees = rotationDegrees;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Tied to the main looper, so the progress runnable and its listener callbacks run on the UI
     * thread.
     */
    private final Handler videoHandler = new Handler(Looper.getMainLooper());
    /**
     * Progress poll: reports the position every 100 ms while playing and stops rescheduling itself
     * once the player is paused, stopped or gone.
     */
    Runnable mVideoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (videoView.getPlayer() == null) return;
                if (!videoView.getPlayer().isPlaying()) return;
                lastPosition = videoView.getPlayer().getCurrentPosition();
                if (listener != null) listener.onProgress(videoView.getPlayer().getCurrentPosition());
                videoHandler.postDelayed(mVideoRunnable, 100);
            } catch (Exception e) {

            }
        }
    };

    public IxmeRioFilterVideoPlayerGLSurfaceView getVideoView() {
        return videoView;
    }

    /**
     * Skips the seek when the target equals lastPosition, which avoids repeat seeks. Both
     * positions are updated before seeking; the millisecond value is cast to int. From API 26,
     * SEEK_CLOSEST goes to the exact frame; the older seekTo goes to a nearby sync frame.
     */
    public void seekTo(long positionMs) {
        try {
            if (videoView.getPlayer() == null) return;
            if (lastPosition == positionMs) return;
            videoView.lastPosition = positionMs;
            lastPosition = positionMs;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoView.getPlayer().seekTo((int) positionMs, MediaPlayer.SEEK_CLOSEST);
            } else {
                videoView.getPlayer().seekTo((int) positionMs);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Seeks to where the player already is, which has the player render that frame again; unlike
     * seekTo, it does not check or update lastPosition.
     */
    public void seekToCurrentPosition() {
        try {
            if (videoView.getPlayer() == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoView.getPlayer().seekTo((int) getCurrentPosition(), MediaPlayer.SEEK_CLOSEST);
            } else {
                videoView.getPlayer().seekTo((int) getCurrentPosition());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when there is no player or the player throws, so 0 can mean either the start or no
     * position.
     */
    public long getCurrentPosition() {
        int position = 0;
        try {
            if (videoView.getPlayer() == null) return 0L;
            position = videoView.getPlayer().getCurrentPosition();
        } catch (Exception e) {
            return 0L;
        }
        return position;
    }

    public Boolean isPlaying() {
        try {
            if (videoView.getPlayer() == null) return false;
            return videoView.getPlayer().isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public void initializePlaybackRate() {
        setPlaybackRate(1f);
    }

    /**
     * PlaybackParams exists only from API 23 (M), so on older devices the rate is silently
     * unchanged. Speed 1 is normal.
     */
    public void setPlaybackRate(@FloatRange(from = 0.5f, to = 2.0f) float rate) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            if (videoView.getPlayer() == null) return;
            PlaybackParams params = new PlaybackParams();
            params.setSpeed(rate);
            videoView.getPlayer().setPlaybackParams(params);
        } catch (Exception e) {
        }
    }

    public void initializeVolume() {
        setVolume(1f);
    }

    /**
     * The same volume goes to both the left and right channels.
     */
    public void setVolume(@FloatRange(from = 0f, to = 1.0f) float volume) {
        try {
            if (videoView.getPlayer() == null) return;
            videoView.getPlayer().setVolume(volume, volume);
        } catch (Exception e) {
        }
    }

    /**
     * Disabling the view also disables the overlay, but setCropViewEnabled can change the overlay
     * alone.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cropView.setEnabledCrop(enabled);
    }

    public void setCropViewEnabled(boolean enabled) {
        cropView.setEnabledCrop(enabled);
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's space in the layout; any non-visible state
     * also lets taps on this view toggle playback again.
     */
    public void setCropViewVisible(boolean visible) {
        if (visible) {
            cropView.setVisibility(View.VISIBLE);
        } else {
            cropView.setVisibility(View.INVISIBLE);
        }
    }


    public void setCropColor(@ColorInt int color) {
        cropView.setCropColor(color);
    }

    /**
     * Passes an empty config and full intensity 1 through the same methods, so a paused frame is
     * redrawn as well.
     */
    public void initializeFilter() {
        setFilterWithConfig("");
        setFilterIntensity(1f);
    }

    /**
     * After the filter changes, a paused player is re-seeked to its current position so the shown
     * frame is rendered again; a playing one keeps producing new frames.
     */
    public void setFilterWithConfig(@NonNull String config) {
        videoView.setFilterWithConfig(config);
        if (videoView.getPlayer() == null) return;
        if (!isPlaying()) {
            seekToCurrentPosition();
        }
    }

    public void setFilterIntensity(@FloatRange(from = 0f, to = 1.0f) float intensity) {
        videoView.setFilterIntensity(intensity);
        if (videoView.getPlayer() == null) return;
        if (!isPlaying()) {
            seekToCurrentPosition();
        }
    }

    public void resetCropOverlayView(){
        cropView.resetCropOverlayView();
    }

    /**
     * Events from the view. onPlayVideo and onPauseVideo replace the view's own play and pause on
     * taps; onProgress carries milliseconds every 100 ms while playing.
     */
    public interface Listener {
        void onPrepare();

        void onProgress(long currPosition);

        void onPlayVideo();

        void onPauseVideo();

        void onComplete();

        void onError(IxmeRioCommonError e);
    }
}
