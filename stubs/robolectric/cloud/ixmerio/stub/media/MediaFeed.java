// Stand-in for the device's media framework under Robolectric: MediaMetadataRetriever and MediaPlayer
// (Robolectric's shadows, extended by FfmpegMediaMetadataRetriever and FfmpegMediaPlayer) are fed from the
// real file, whose duration, size, rotation and frames Debian's ffprobe/ffmpeg read.
package cloud.ixmerio.stub.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared by the tests and the example. With the two shadows registered (robolectric.properties
 * {@code shadows=cloud.ixmerio.stub.media.FfmpegMediaMetadataRetriever,cloud.ixmerio.stub.media.FfmpegMediaPlayer}),
 * every data source that is a file path or a file: uri is read from that file, and a content: uri
 * from the bytes its ContentResolver gives. {@link #feed} names the file behind any other uri.
 */
public final class MediaFeed {
    private static final Map<String, File> fed = new ConcurrentHashMap<>();

    private MediaFeed() {
    }

    /** Makes the retriever and the player read {@code uri} (as the code passes it) from {@code file}. */
    public static void feed(Uri uri, File file) {
        fed.put(uri.toString(), file);
    }

    /** The file behind a data source given as a path or a uri string; null when it names none. */
    static File resolve(Context context, String source) {
        File file = fed.get(source);
        if (file != null) return file;
        Uri uri = Uri.parse(source);
        if (uri.getScheme() == null) return new File(source);
        if (uri.getScheme().equals("file")) return new File(uri.getPath());
        if (!uri.getScheme().equals("content") || context == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File copy = File.createTempFile("media", null, context.getCacheDir());
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    /** What ffprobe reads of a media file; IllegalArgumentException when it reads none, as the device's setDataSource. */
    static final class Info {
        final Map<Integer, String> metadata = new HashMap<>();
        int durationMs;
        /** The size as displayed, rotation applied (the player's and the frames' size). */
        int width;
        int height;
    }

    static Info probe(File file) {
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(run("ffprobe", "-v", "error", "-of", "json", "-show_entries",
                    "format=duration,format_name:stream=codec_type,codec_name,width,height:stream_side_data=rotation",
                    file.getPath()))).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("setDataSource failed: " + file, e);
        }
        Info info = new Info();
        String format = root.getAsJsonObject("format").get("format_name").getAsString();
        JsonElement duration = root.getAsJsonObject("format").get("duration");
        boolean image = format.endsWith("_pipe") || format.equals("image2");
        for (JsonElement element : root.getAsJsonArray("streams")) {
            JsonObject stream = element.getAsJsonObject();
            String type = stream.get("codec_type").getAsString();
            if (type.equals("audio")) info.metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            if (!type.equals("video") || info.width > 0) continue;
            int width = stream.get("width").getAsInt(), height = stream.get("height").getAsInt();
            if (image) {
                info.metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE, "yes");
                info.metadata.put(MediaMetadataRetriever.METADATA_KEY_IMAGE_WIDTH, String.valueOf(width));
                info.metadata.put(MediaMetadataRetriever.METADATA_KEY_IMAGE_HEIGHT, String.valueOf(height));
                info.metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                        "image/" + stream.get("codec_name").getAsString().replace("mjpeg", "jpeg"));
                continue;
            }
            // ffprobe gives the display matrix's counter-clockwise angle; Android gives clockwise degrees.
            int rotation = 0;
            if (stream.has("side_data_list")) {
                for (JsonElement side : stream.getAsJsonArray("side_data_list")) {
                    JsonObject data = side.getAsJsonObject();
                    if (data.has("rotation")) rotation = Math.floorMod(-Math.round(data.get("rotation").getAsFloat()), 360);
                }
            }
            boolean turned = rotation % 180 != 0;
            info.width = turned ? height : width;
            info.height = turned ? width : height;
            info.metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            info.metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            info.metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            info.metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            info.metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                    format.startsWith("mov,mp4") ? "video/mp4" : "video/" + format.split(",")[0]);
        }
        if (!image && duration != null) {
            info.durationMs = (int) Math.round(duration.getAsDouble() * 1000);
            info.metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.durationMs));
        }
        return info;
    }

    /** The frame shown at timeUs, upright as displayed; null past the end. */
    static Bitmap frame(File file, Info info, long timeUs) {
        if (info.width <= 0) return null;
        byte[] rgba;
        try {
            rgba = run("ffmpeg", "-v", "error", "-ss", String.valueOf(timeUs / 1e6), "-i", file.getPath(),
                    "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgba", "pipe:1");
        } catch (Exception e) {
            return null;
        }
        int[] colors = new int[info.width * info.height];
        if (rgba.length < colors.length * 4) return null;
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, info.width, info.height, Bitmap.Config.ARGB_8888);
    }

    private static byte[] run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        if (process.waitFor() != 0) throw new IllegalStateException(command[0] + " failed");
        return out.toByteArray();
    }
}
