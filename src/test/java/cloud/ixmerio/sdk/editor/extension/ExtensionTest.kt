/*
 * Tests two extensions. The first reads a file path for a content URI through a content provider
 * registered with Robolectric. The second parses JSON into a data class. The provider returns the
 * same one-row cursor for any query, so only its column name decides whether a path is found.
 */
package cloud.ixmerio.sdk.editor.extension

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionTest {
    /** A media provider whose one row has the file path in its DATA column. */
    open class MediaProvider(private val column: String = MediaStore.Video.Media.DATA) : ContentProvider() {
        override fun onCreate() = true
        /**
         * Projection, selection, arguments and sort order are ignored. Every query gives a fresh
         * cursor with one row whose single column is named by column.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(column)).apply { addRow(arrayOf("/sdcard/clip.mp4")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun getPathFromUriReadsTheDataColumn() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "test.media")
        val context = RuntimeEnvironment.getApplication()
        assertEquals("/sdcard/clip.mp4", context.getPathFromUri(Uri.parse("content://test.media/video/1")))
        assertNull(context.getPathFromUri(null))
    }

    /** A provider whose one row has no DATA column. */
    class NameProvider : MediaProvider(MediaStore.Video.Media.DISPLAY_NAME)

    @Test
    fun getPathFromUriWithoutTheDataColumnGivesNull() {
        Robolectric.setupContentProvider(NameProvider::class.java, "test.names")
        /**
         * The only column is DISPLAY_NAME, so there is no DATA value to read and the result is
         * null.
         */
        assertNull(RuntimeEnvironment.getApplication().getPathFromUri(Uri.parse("content://test.names/video/1")))
    }

    /**
     * Both fields are nullable, so a JSON object missing either key can still be parsed.
     */
    data class Shorts(val shortsId: String?, val tags: List<String>?)

    @Test
    fun fromJsonParsesOrGivesNull() {
        assertEquals(Shorts("s1", listOf("a")), """{"shortsId":"s1","tags":["a"]}""".fromJson<Shorts>())
        /**
         * Malformed JSON yields null instead of an exception.
         */
        assertNull("{not json".fromJson<Shorts>())
    }
}
