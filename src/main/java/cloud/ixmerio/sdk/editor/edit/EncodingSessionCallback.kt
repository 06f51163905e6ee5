/*
 * Bridges an FFmpegKit session's completion into a suspended coroutine through the continuation it
 * was built with. A successful return code resumes with ReturnCode.SUCCESS. Cancellation resumes
 * with an IxmeRioEncodingException carrying ReturnCode.CANCEL, and every other outcome with one
 * carrying CODE_ERROR.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.IxmeRioEncodingException
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.ReturnCode
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class EncodingSessionCallback(private val continuation: Continuation<Int>): FFmpegSessionCompleteCallback {
    override fun apply(session: FFmpegSession) {
        // Resumes the continuation once per session, with SUCCESS on success and a
        // IxmeRioEncodingException otherwise.
        if(ReturnCode.isSuccess(session.returnCode)){
            continuation.resume(ReturnCode.SUCCESS)
        }else if(ReturnCode.isCancel(session.returnCode)){
            // The cancel case is checked before the catch-all branch, so a cancel is reported with
            // its own code rather than as a generic failure.
            continuation.resumeWithException(IxmeRioEncodingException(
                ReturnCode.CANCEL,
                "Canceled encoding."
            ))
        }else{
            continuation.resumeWithException(IxmeRioEncodingException(
                IxmeRioEncodingException.CODE_ERROR,
                "Fail encoding."
            ))
        }
    }
}
