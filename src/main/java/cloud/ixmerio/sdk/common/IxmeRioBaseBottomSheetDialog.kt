package cloud.ixmerio.sdk.common

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

open class IxmeRioBaseBottomSheetDialog(context: Context) : BottomSheetDialog(context)
