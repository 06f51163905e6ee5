package cloud.ixmerio.sdk.filter.view

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.SurfaceHolder

/**
 * A filter thumbnail: an image with a CGE filter config and its intensity. The image, the filter
 * state and the surface callback are real; the drawing is IxmeRioStandInRenderer, a stand-in.
 */
class IxmeRioFilterImageGLSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {
    enum class DisplayMode { DISPLAY_ASPECT_FILL }

    private var displayMode = DisplayMode.DISPLAY_ASPECT_FILL
    var bitmap: Bitmap? = null
        private set
    var filterConfig = ""
        private set
    var filterIntensity = 1f
        private set
    private var surfaceCallback: (() -> Unit)? = null
    private var hasSurface = false

    init {
        setEGLContextClientVersion(2)
        setRenderer(IxmeRioStandInRenderer())
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
        requestRender()
    }

    /** Runs [callback] on the main thread once the surface exists (at once if it already does). */
    fun setSurfaceCreatedCallback(callback: (() -> Unit)?) {
        surfaceCallback = callback
        if (hasSurface) callback?.invoke()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        hasSurface = true
        surfaceCallback?.invoke()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
        super.surfaceDestroyed(holder)
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        requestRender()
    }

    fun setFilterWithConfig(config: String) {
        filterConfig = config
        requestRender()
    }

    fun setFilterIntensity(intensity: Float) {
        filterIntensity = intensity
        requestRender()
    }
}
