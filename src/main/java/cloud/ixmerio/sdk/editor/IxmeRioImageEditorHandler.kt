package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Every callback is a no-op by default, so subclasses override only what they need.
 */
@Keep
open class IxmeRioImageEditorHandler {

    /**
     * 이미지 인코딩 성공시 호출됩니다.
     * @param result 이미지 인코딩 성공시 전달되는 데이터
     */
    open fun onSuccess(result: IxmeRioEditorResultData) {
    }

    /**
     * payload is an empty map when the caller omits it.
     */
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = emptyMap()) {
    }

    /**
     * 이미지 인코딩 실패시 호출됩니다.
     * @param error 이미지 인코딩 실패시 전달되는 error 정보
     */
    open fun onError(error: IxmeRioCommonError) {
    }

    /**
     * 유저가 이미지 편집 기능을 종료할 때 호출됩니다.
     */
    open fun onCancel() {}
}
