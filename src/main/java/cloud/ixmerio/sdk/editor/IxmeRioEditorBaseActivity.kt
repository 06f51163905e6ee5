/*
 * Editor activities finish whenever Android recreates them with a saved Bundle, so an editor
 * session never restores from saved state.
 */
package cloud.ixmerio.sdk.editor

import android.os.Bundle
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity

abstract class IxmeRioEditorBaseActivity : IxmeRioBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            finish()
            return
        }
    }
}
