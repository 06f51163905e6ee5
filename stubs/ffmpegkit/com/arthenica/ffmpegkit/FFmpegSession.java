// Stand-in for FFmpegKit (com.arthenica.ffmpegkit): hands the command to Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    FFmpegSession(String command) {
        super("ffmpeg", command);
    }
}
