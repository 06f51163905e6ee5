/*
 * Turns FFmpegKit statistics into an integer progress value on the dialog's LiveData. It does this
 * by dividing statistics.time by duration/1000.0 and rounding up. Two shared refs carry state
 * between calls: tempProgress holds the last rounded value, and sumProgress holds an offset that
 * grows whenever the raw value falls below what was already published.
 */
package cloud.ixmerio.sdk.editor.edit

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.StatisticsCallback
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EncodingStatisticsCallback(
    private val duration: Long,
    private val dialog: IxmeRioImageEditorDialog,
    private val sumProgress: Ref.DoubleRef,
    private val tempProgress: Ref.DoubleRef
): StatisticsCallback{
    override fun apply(statistics: Statistics) {
        // duration/1000.0 keeps the fraction, so 2500 ms gives 2.5.
        val progress = statistics.time/(duration/1000.0)
        Log.d("IxmeRioEncoding", "statistics:${statistics.time}, progress:${progress}")
        // Work is done on Main because LiveData.value must be set on the main thread, which also
        // keeps the ref updates on one thread.
        dialog.lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val tempCeil = ceil(progress)
            // When the reported progress drops, keep the previous progress as an offset
            if((tempCeil + sumProgress.element) < (dialog._encodingProgress.value ?: 0)){
                sumProgress.element += tempProgress.element
            }
            tempProgress.element = tempCeil
            dialog._encodingProgress.value = (tempCeil + sumProgress.element).toInt()
        }
    }

}
