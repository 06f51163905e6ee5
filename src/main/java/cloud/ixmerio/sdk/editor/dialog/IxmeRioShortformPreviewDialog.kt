/*
 * Plays the video at path in a full-screen black dialog with a tap-to-pause surface, a draggable
 * seek bar and a close button, and replays it from the start whenever it ends. onCreate wires the
 * views, registers a lifecycle observer on the owner and then calls init, which prepares the
 * player. Once the player reports ready, the bar's range is set to the duration and playback
 * starts. startVideo and pauseVideo pair player control with the polling coroutine held in
 * seekbarSync. dismiss and the owner's ON_DESTROY both stop and release the player.
 */
package cloud.ixmerio.sdk.editor.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * lifecycleOwner supplies the scope for every coroutine here, and its lifecycle pauses, resumes
 * and releases the player; path is both the video source and, parsed as a Uri, the input for
 * measuring the video size.
 */
class IxmeRioShortformPreviewDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val path:String
) : IxmeRioBaseDialog(context, cloud.ixmerio.sdk.common.R.style.Theme_IxmeRioSDK_Common) {

    private val player by lazy {
        findViewById<IxmeRioExoPlayer>(R.id.player)
    }

    private val seekBar by lazy {
        findViewById<SeekBar>(R.id.seekbar)
    }

    private val btPlay by lazy {
        findViewById<View>(R.id.btPlay)
    }


    private val btClose by lazy {
        findViewById<View>(R.id.btClose)
    }

    /**
     * Drag positions go through debounce with a 100 ms window on the owner's scope; the progress
     * value is used directly as a seek position, which holds because the bar's max is set to the
     * duration.
     */
    private val seekToDebounce = debounce<Long>(
        100L,
        lifecycleOwner.lifecycleScope,
        { position ->
            "SEND_COMMENT".debugIxmeRioLog()
            player.seekTo(position)
        }
    )

    // Every access launches a new coroutine that keeps the seek bar in sync with playback; the
    // running one is kept in seekbarSync, so that pause and dismiss stop it.
    private var seekbarSync: Job? = null
    private val seekbarJob: Job
        get() = lifecycleOwner.lifecycleScope.launch {
            if (!isActive) {
                this@IxmeRioShortformPreviewDialog.cancel()
                return@launch
            }
            try {
                // Polls every 10 ms, writing the position only while playing, so a paused bar
                // keeps whatever the user dragged it to; cancellation ends the loop through the
                // catch.
                repeat(Int.MAX_VALUE) {
                    if (player.isPlaying()) {
                        seekBar.setProgress(player.currentPosition.toInt())
                    }
                    delay(10)
                }
            } catch (_: Exception) {
            }
        }

    /**
     * Ties playback to the owner's lifecycle, which can outlast the dialog, so dismiss must remove
     * it.
     */
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                player.stopVideo()
                player.releasePlayer()
            }

            Lifecycle.Event.ON_PAUSE -> pauseVideo()
            Lifecycle.Event.ON_RESUME -> startVideo()
            else -> {

            }
        }
    }


    private fun init() {
        with(player) {
            initializePlayer()
            addListener(object : IxmeRioExoPlayer.Listener {
                override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
                    when (state) {
                        IxmeRioExoPlayer.State.STATE_READY -> {
                            // For a 15000 duration the bar spans 0..15000, and dragging to 7500
                            // seeks to position 7500.
                            seekBar.setMax(this@with.duration.toInt())
                            startVideo()
                        }

                        IxmeRioExoPlayer.State.STATE_ENDED -> {
                            // After a 300 ms pause the video rewinds to 0 and plays again; the
                            // sync coroutine is not cancelled here, so it resumes updating once
                            // playback restarts.
                            lifecycleOwner.lifecycleScope.launch {
                                delay(300)
                                this@with.seekTo(0)
                                playVideo()
                            }
                        }

                        else -> {

                        }
                    }
                }

                // Only hides the play button; it becomes visible again solely through the tap
                // handler.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        btPlay.isVisible = false
                    }
                }

            })
            // Called after the listener is added so the ready and ended states reach it.
            prepareVideo(path)
        }
    }

    private fun startVideo() {
        player.playVideo()
        // Reading seekbarJob launches a new coroutine, so the old one is cancelled first to keep
        // only one sync loop running.
        seekbarSync?.cancel()
        seekbarSync = seekbarJob
    }

    private fun pauseVideo() {
        player.pauseVideo()
        seekbarSync?.cancel()
    }

    override fun show() {
        try {
            // An exception while showing is dropped, leaving the dialog unshown instead of
            // crashing the caller.
            super.show()
        } catch (_: Exception) {
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_short_form_preview_ixmerio)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Tablets and landscape videos (width greater than height) fit inside the view; portrait
        // videos on phones zoom to fill it.
        lifecycleOwner.lifecycleScope.launch {
            val size = Uri.parse(path).getSize(context)
            if (context.isTablet() || (size.width > size.height)) {
                player.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
            } else {
                player.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            }
        }

        player.setShutterBackgroundColor(Color.BLACK)
        player.setOnClickListener {
            if (player.isPlaying()) {
                btPlay.isVisible = true
                pauseVideo()
            } else {
                btPlay.isVisible = false
                startVideo()
            }
        }
        btClose.setOnClickListener {
            dismiss()
        }
        seekBar.setPadding(20, 0, 20, 0)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) seekToDebounce(progress.toLong())
            }

            // Pausing during a drag stops the sync loop so it cannot pull the thumb back while the
            // user moves it.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                pauseVideo()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                startVideo()
            }

        })
        // Registered before init so owner pause and resume events control playback from the start.
        lifecycleOwner.lifecycle.addObserver(observer)
        init()
    }

    override fun dismiss() {
        super.dismiss()
        // Sync is cancelled before the player is released so the loop never queries a released
        // player, and the observer is removed last so later owner events do not touch it.
        seekbarSync?.cancel()
        player.stopVideo()
        player.releasePlayer()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }


}
