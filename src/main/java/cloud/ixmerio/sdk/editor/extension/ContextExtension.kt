package cloud.ixmerio.sdk.editor.extension

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * Reads the DATA column of the first row only; returns null for a null uri, a null cursor, an
 * empty result or a result without that column.
 */
fun Context.getPathFromUri(uri: Uri?): String? {
    if (uri == null) return null
    var path: String? = null
    val projection = arrayOf(MediaStore.Video.Media.DATA)
    val cursor = contentResolver.query(uri, projection, null, null, null)
    if (cursor != null && cursor.count > 0 && cursor.columnCount > 0) {
        var columnIndex = -1
        try {
            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        if (columnIndex != -1) {
            cursor.moveToFirst()
            path = cursor.getString(columnIndex)
        }
    }
    cursor?.close()
    return path
}
