package cloud.ixmerio.sdk.common

import androidx.appcompat.app.AppCompatActivity

/** The AppCompat activity the SDK's screens extend. */
abstract class IxmeRioBaseActivity : AppCompatActivity()
