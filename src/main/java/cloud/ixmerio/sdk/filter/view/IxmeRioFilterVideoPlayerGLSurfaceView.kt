package cloud.ixmerio.sdk.filter.view

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLSurfaceView
import android.util.AttributeSet

/**
 * Plays a video Uri through android.media.MediaPlayer with a CGE filter config and its intensity.
 * The player, its callbacks and the filter state are real; the drawing is IxmeRioStandInRenderer,
 * a stand-in, so no frame is drawn.
 */
class IxmeRioFilterVideoPlayerGLSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {
    fun interface PlayerInitializeCallback {
        fun initPlayer(player: MediaPlayer)
    }

    fun interface PlayPreparedCallback {
        fun playPrepared(mp: MediaPlayer)
    }

    interface PlayCompletionCallback {
        fun playComplete(mp: MediaPlayer)

        /** Returns whether the error was handled. */
        fun playFailed(mp: MediaPlayer, what: Int, extra: Int): Boolean
    }

    /** Where playback resumes when the player is opened again after release(). */
    @JvmField
    var lastPosition = 0L
    var filterConfig = ""
        private set
    var filterIntensity = 1f
        private set
    private var videoUri: Uri? = null
    private var preparedCallback: PlayPreparedCallback? = null
    private var completionCallback: PlayCompletionCallback? = null
    private var initializeCallback: PlayerInitializeCallback? = null
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false

    /** The prepared player; null before it is prepared and after release(). */
    val player: MediaPlayer? get() = mediaPlayer?.takeIf { prepared }

    init {
        setEGLContextClientVersion(2)
        setRenderer(IxmeRioStandInRenderer())
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setPlayerInitializeCallback(callback: PlayerInitializeCallback?) {
        initializeCallback = callback
    }

    fun setVideoUri(uri: Uri, preparedCallback: PlayPreparedCallback?, completionCallback: PlayCompletionCallback?) {
        release()
        videoUri = uri
        lastPosition = 0L
        this.preparedCallback = preparedCallback
        this.completionCallback = completionCallback
        open()
    }

    private fun open() {
        val uri = videoUri ?: return
        val mp = MediaPlayer()
        mediaPlayer = mp
        mp.setOnPreparedListener {
            prepared = true
            if (lastPosition > 0) it.seekTo(lastPosition.toInt())
            initializeCallback?.initPlayer(it)
            preparedCallback?.playPrepared(it)
        }
        mp.setOnCompletionListener { completionCallback?.playComplete(it) }
        mp.setOnErrorListener { p, what, extra -> completionCallback?.playFailed(p, what, extra) ?: false }
        try {
            mp.setDataSource(context, uri)
            mp.prepareAsync()
        } catch (e: Exception) {
            completionCallback?.playFailed(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        }
    }

    fun setFilterWithConfig(config: String) {
        filterConfig = config
        requestRender()
    }

    fun setFilterIntensity(intensity: Float) {
        filterIntensity = intensity
        requestRender()
    }

    /** Opens the video again, at lastPosition, when release() closed it. */
    override fun onResume() {
        super.onResume()
        if (mediaPlayer == null) open()
    }

    override fun onPause() {
        super.onPause()
        player?.takeIf { it.isPlaying }?.pause()
    }

    fun release() {
        val mp = mediaPlayer ?: return
        if (prepared) lastPosition = mp.currentPosition.toLong()
        mediaPlayer = null
        prepared = false
        mp.release()
    }
}
