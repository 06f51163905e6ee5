/*
 * Wraps one media3 ExoPlayer in a controller-less PlayerView that fills this layout, and passes
 * the player's playback-state and is-playing changes to the registered listeners as this class's
 * own enum and Boolean. The player exists only between initializePlayer and releasePlayer, so
 * initializePlayer must come before prepareVideo, playVideo, seekTo and the rest. Resize mode and
 * shutter color go straight to the PlayerView and work with or without a player.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * A video view on media3's ExoPlayer (a PlayerView without controls). Taps go to this view's own
 * click listener. Every call is a no-op before initializePlayer() and after releasePlayer().
 */
@OptIn(UnstableApi::class)
class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * STATE_IDLE also covers any media3 state that playerListener does not map by name.
     */
    enum class State { STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED }

    /**
     * mode holds the AspectRatioFrameLayout constant that setResizeMode gives to the PlayerView.
     */
    enum class ResizeMode(internal val mode: Int) {
        RESIZE_MODE_FIT(AspectRatioFrameLayout.RESIZE_MODE_FIT),
        RESIZE_MODE_ZOOM(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
    }

    interface Listener {
        fun onPlaybackStateChanged(state: State)
        fun onIsPlayingChanged(isPlaying: Boolean)
    }

    private val playerView = PlayerView(context).apply { useController = false }
    private var player: ExoPlayer? = null
    private val listeners = mutableListOf<Listener>()

    /**
     * Added to the player in initializePlayer and removed in releasePlayer; it turns media3's Int
     * states into State.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val state = when (playbackState) {
                Player.STATE_BUFFERING -> State.STATE_BUFFERING
                Player.STATE_READY -> State.STATE_READY
                Player.STATE_ENDED -> State.STATE_ENDED
                else -> State.STATE_IDLE
            }
            // Iterating over a copy lets a listener call addListener during the callback without a
            // ConcurrentModificationException.
            listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
        }
    }

    /**
     * Milliseconds; 0 when there is no player.
     */
    val currentPosition: Long
        get() = player?.currentPosition ?: 0L

    /** 0 while unknown. */
    val duration: Long
        get() = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    init {
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Returning true keeps every touch from the PlayerView child and sends it to this view's own
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = true

    fun initializePlayer() {
        // A second call keeps the existing player, so playerListener is never added twice.
        if (player != null) return
        player = ExoPlayer.Builder(context).build().also {
            it.addListener(playerListener)
            playerView.player = it
        }
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    /** path: a URL, a content/file URI or a plain file path. */
    fun prepareVideo(path: String) {
        // With no player the path is dropped, not queued for later.
        player?.run {
            setMediaItem(MediaItem.fromUri(path))
            prepare()
        }
    }

    fun playVideo() {
        player?.play()
    }

    fun pauseVideo() {
        player?.pause()
    }

    fun stopVideo() {
        player?.stop()
    }

    fun releasePlayer() {
        player?.run {
            removeListener(playerListener)
            release()
        }
        player = null
        // Clears the view's reference to the released player; the next initializePlayer builds and
        // attaches a new one.
        playerView.player = null
    }

    fun isPlaying(): Boolean = player?.isPlaying ?: false

    /**
     * Milliseconds, passed to ExoPlayer unchanged.
     */
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun setResizeMode(mode: ResizeMode) {
        playerView.resizeMode = mode.mode
    }

    fun setShutterBackgroundColor(color: Int) {
        playerView.setShutterBackgroundColor(color)
    }
}
