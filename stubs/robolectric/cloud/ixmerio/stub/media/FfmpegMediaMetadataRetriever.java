// Stand-in for the device's media framework under Robolectric: Robolectric's MediaMetadataRetriever shadow,
// fed from the real file through MediaFeed (ffprobe for the metadata, ffmpeg for each frame asked for).
package cloud.ixmerio.stub.media;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class FfmpegMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private DataSource source;
    private File file;
    private MediaFeed.Info info;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        open(null, path, toDataSource(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        open(context, uri.toString(), toDataSource(context, uri));
        super.setDataSource(context, uri);
    }

    private void open(Context context, String name, DataSource dataSource) {
        file = MediaFeed.resolve(context, name);
        if (file == null) return;
        info = MediaFeed.probe(file);
        source = dataSource;
        info.metadata.forEach((key, value) -> addMetadata(dataSource, key, value));
    }

    /** Any time: the frame is made when first asked for (the option is not told apart). */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap bitmap = super.getFrameAtTime(timeUs, option);
        if (bitmap != null || file == null) return bitmap;
        Bitmap frame = MediaFeed.frame(file, info, Math.max(timeUs, 0));
        if (frame == null) return null;
        addFrame(source, timeUs, frame);
        return super.getFrameAtTime(timeUs, option);
    }
}
