/*
 * Launches the editor activity and keeps its settings in companion fields, so every instance and
 * any caller share one data, customization and handler. The chaining setters overwrite those
 * fields and must run before start. Start builds an intent from local or camera entry data and
 * launches it through the activity result registry under one fixed key. Any non-OK result reaches
 * the shared handler's onCancel.
 */
package cloud.ixmerio.sdk.editor

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilter
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterType
import kotlin.jvm.JvmField

/**
 * Video editor entry point.
 *
 * **Usage**
 * 1. Configure via [setData], [setCustomize], and [setHandler].
 * 2. Call [start] with [IxmeRioEditorCameraData] or [IxmeRioEditorLocalData].
 */
class IxmeRioVideoEditor(private val activity: ComponentActivity) {
    companion object {
        @JvmField
        var handler: IxmeRioVideoEditorHandler = IxmeRioVideoEditorHandler()

        @JvmField
        var data: IxmeRioVideoEditorData = IxmeRioVideoEditorData()

        @JvmField
        var customizeData: IxmeRioVideoEditorCustomizeData = IxmeRioVideoEditorCustomizeData()

        /**
         * Each start call registers under this same key, so all launches share one registry entry.
         */
        private const val KEY_IXMERIO_VIDEO_EDITOR = "key_ixmerio_video_editor"
        const val CONST_EDIT_RESULT = "const_edit_result"

        /**
         * Shared cache filled by getFilters and returned as is, so every caller sees the same
         * mutable list.
         */
        private val _filters: MutableList<IxmeRioShortformFilter> = mutableListOf()

        /**
         * Fetch available filters, with a CGE filter first. Cached once non-empty.
         */
        suspend fun getFilters(): List<IxmeRioShortformFilter> {
            if (_filters.isNotEmpty()) return _filters
            _filters.clear()
            // On success the list is the CGE entry plus the service results, or just the CGE entry
            // when results is null, so it is never empty and stays cached; any thrown exception
            // gives an empty list, leaving the cache empty so the next call fetches again.
            val result = runCatching {
                listOf(IxmeRioShortformFilter(IxmeRioShortformFilterType.CGE, "", "")) +
                        (IxmeRioShortformServiceImpl().filters(IxmeRioCommon.accessKey).results ?: emptyList())
            }.getOrElse { emptyList() }
            _filters.addAll(result)
            return _filters
        }

        /**
         * Close the editor.
         */
        fun close() {
            IxmeRioVideoEditorActivity.finish()
        }
    }

    /**
     * Set core editor data.
     */
    fun setData(data: IxmeRioVideoEditorData): IxmeRioVideoEditor {
        Companion.data = data
        return this
    }

    /**
     * Set editor customization data.
     */
    fun setCustomize(data: IxmeRioVideoEditorCustomizeData): IxmeRioVideoEditor {
        Companion.customizeData = data
        return this
    }

    /**
     * Set the handler for editor callbacks.
     */
    fun setHandler(handler: IxmeRioVideoEditorHandler): IxmeRioVideoEditor {
        Companion.handler = handler
        return this
    }

    /**
     * Start editor with the provided entry data.
     *
     * @param data [IxmeRioEditorCameraData] or [IxmeRioEditorLocalData]; other types are ignored.
     */
    fun start(data: IxmeRioEditorBaseData) {
        // Any other entry type returns here, before anything is registered or launched.
        val intent = when (data) {
            is IxmeRioEditorLocalData -> IxmeRioVideoEditorActivity.intent(activity, data)
            is IxmeRioEditorCameraData -> IxmeRioVideoEditorActivity.intent(activity, data)
            else -> return
        }

        activity.activityResultRegistry.register(
            KEY_IXMERIO_VIDEO_EDITOR,
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // An OK result without a data intent ends the callback without calling the
                // handler.
                val intent = result.data ?: return@register
                // API 33 (TIRAMISU) and above use the class-typed getParcelableExtra overload;
                // older versions use the generic form.
                val editResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(CONST_EDIT_RESULT, IxmeRioEditorResultData::class.java)
                } else {
                    intent.getParcelableExtra<IxmeRioEditorResultData>(CONST_EDIT_RESULT)
                }
                // The parsed result is not used further here
            } else {
                // The handler is read from the companion when the result arrives, so one replaced
                // after start still gets the cancel.
                handler.onCancel()
            }
        }.launch(intent)
    }
}
