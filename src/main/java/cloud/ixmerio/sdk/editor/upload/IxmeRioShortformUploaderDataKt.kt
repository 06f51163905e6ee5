@file:JvmName("IxmeRioShortformUploaderDataKt")

package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
fun IxmeRioShortformUploaderData.toWeb(): IxmeRioShortformUploaderDataToWeb {
    // The arguments are positional, so their order must match the
    // IxmeRioShortformUploaderDataToWeb constructor.
    return IxmeRioShortformUploaderDataToWeb(shortsId, tags, products)
}
