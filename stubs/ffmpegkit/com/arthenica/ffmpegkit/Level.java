// Stand-in for FFmpegKit (com.arthenica.ffmpegkit): hands the command to Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_QUIET(-8);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    /** ffmpeg's own number for the level, passed as -loglevel. */
    public int getValue() {
        return value;
    }
}
