/*
 * Configures and launches the cover picker screen and routes its result back to the caller. The
 * setters write companion fields, so the data, customization and handler are shared by every
 * instance and stay until replaced. Set them before start, since the result callback reads these
 * fields. start turns the input into an intent, registers a callback on the host activity's result
 * registry under a fixed key and launches it at once.
 */
package cloud.ixmerio.sdk.editor

import android.app.Activity
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import cloud.ixmerio.sdk.editor.cover.IxmeRioCoverPickerActivity
import kotlin.jvm.JvmField

@Keep
class IxmeRioCoverPicker(private val activity: ComponentActivity) {

    companion object {
        /**
         * Extra key the result callback reads the chosen cover Uri from.
         */
        const val CONST_COVER_PICKER_RESULT = "const_cover_picker_result"

        private const val KEY_IXMERIO_COVER_PICKER = "key_ixmerio_cover_picker"

        @JvmField
        var handler = IxmeRioCoverPickerHandler()

        @JvmField
        var data = IxmeRioCoverPickerData()

        @JvmField
        var customizeData = IxmeRioCoverPickerCustomizeData()


        fun close() {
            IxmeRioCoverPickerActivity.finish()
        }
    }

    fun setData(data: IxmeRioCoverPickerData): IxmeRioCoverPicker {
        IxmeRioCoverPicker.data = data
        return this
    }

    fun setCustomize(data: IxmeRioCoverPickerCustomizeData): IxmeRioCoverPicker {
        IxmeRioCoverPicker.customizeData = data
        return this
    }

    fun setHandler(handler: IxmeRioCoverPickerHandler): IxmeRioCoverPicker {
        IxmeRioCoverPicker.handler = handler
        return this
    }

    fun start(data: IxmeRioCoverPickerBaseData) {
        // The when is exhaustive over the sealed input type. A null uri or url gives a null
        // intent, and then nothing is registered or launched.
        val intent = when (data) {
            is IxmeRioCoverPickerLocalData -> {
                data.uri?.let {
                    IxmeRioCoverPickerActivity.intent(activity, it)
                }
            }

            is IxmeRioCoverPickerUrlData -> {
                data.url?.let {
                    IxmeRioCoverPickerActivity.intent(activity, it)
                }
            }
        }
        intent?.let {
            // This register overload takes no LifecycleOwner, so it can be called after onCreate,
            // and every call uses the same key.
            activity.activityResultRegistry.register(
                KEY_IXMERIO_COVER_PICKER,
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let { intent ->
                        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(CONST_COVER_PICKER_RESULT, Uri::class.java)
                        } else {
                            intent.getParcelableExtra<Uri>(CONST_COVER_PICKER_RESULT)
                        }
                    }
                } else {
                    // Any result code other than RESULT_OK, including RESULT_CANCELED, reaches
                    // onCancel.
                    handler.onCancel()
                }
            }.launch(it)
        }
    }
}
