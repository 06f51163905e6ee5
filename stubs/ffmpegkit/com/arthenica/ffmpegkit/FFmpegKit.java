// Stand-in for FFmpegKit (com.arthenica.ffmpegkit): hands the command to Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(command);
        session.run(null, null);
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(command);
        AbstractSession.executor.execute(() -> {
            session.run(logCallback, statisticsCallback);
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }

    /** Ends every running session; their return code becomes {@link ReturnCode#CANCEL}. */
    public static void cancel() {
        AbstractSession.cancelAll();
    }
}
