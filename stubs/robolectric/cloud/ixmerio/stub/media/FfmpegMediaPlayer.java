// Stand-in for the device's media framework under Robolectric: Robolectric's MediaPlayer shadow, fed from
// the real file through MediaFeed (ffprobe's duration and displayed size).
package cloud.ixmerio.stub.media;

import static android.os.Build.VERSION_CODES.O;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class FfmpegMediaPlayer extends ShadowMediaPlayer {
    private MediaFeed.Info info;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        open(null, path, toDataSource(path));
        super.setDataSource(path);
    }

    @Implementation(minSdk = O)
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        open(context, uri.toString(), toDataSource(context, uri, headers, cookies));
        super.setDataSource(context, uri, headers, cookies);
    }

    /** A file ffprobe cannot read fails as on the device: setDataSource throws IOException. */
    private void open(Context context, String name, DataSource dataSource) {
        File file = MediaFeed.resolve(context, name);
        if (file == null) return;
        try {
            info = MediaFeed.probe(file);
            addMediaInfo(dataSource, new MediaInfo(info.durationMs, 0));
        } catch (IllegalArgumentException e) {
            addException(dataSource, new IOException(e.getMessage()));
        }
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return info != null ? info.width : super.getVideoWidth();
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return info != null ? info.height : super.getVideoHeight();
    }
}
