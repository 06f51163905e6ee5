// Stand-in for FFmpegKit (com.arthenica.ffmpegkit): hands the command to Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback) {
        FFprobeSession session = new FFprobeSession(command);
        AbstractSession.executor.execute(() -> {
            session.run(null, null);
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }
}
