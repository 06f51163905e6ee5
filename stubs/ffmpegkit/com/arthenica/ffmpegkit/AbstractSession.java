// Stand-in for FFmpegKit (com.arthenica.ffmpegkit): hands the command to Debian's ffmpeg/ffprobe.
// One command run as a process; stdout carries ffmpeg's -progress (or ffprobe's output), stderr the log.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public abstract class AbstractSession {
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpegkit");
        t.setDaemon(true);
        return t;
    });
    private static final Set<AbstractSession> running = ConcurrentHashMap.newKeySet();
    private final List<String> arguments = new ArrayList<>();
    private final boolean ffmpeg;
    private final StringBuffer output = new StringBuffer();
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    AbstractSession(String program, String command) {
        ffmpeg = program.equals("ffmpeg");
        arguments.add(program);
        arguments.add("-hide_banner");
        if (ffmpeg) Collections.addAll(arguments, "-nostdin", "-nostats", "-progress", "pipe:1");
        Level level = FFmpegKitConfig.logLevel;
        if (level != null) Collections.addAll(arguments, "-loglevel", String.valueOf(level.getValue()));
        arguments.addAll(FFmpegKitConfig.parseArguments(command));
        running.add(this);
    }

    void run(LogCallback logCallback, StatisticsCallback statisticsCallback) {
        int code;
        try {
            Process p;
            synchronized (this) {
                if (cancelled) throw new IOException("cancelled");
                p = process = new ProcessBuilder(arguments).start();
            }
            Future<?> log = executor.submit(() -> readLines(p.getErrorStream(), line -> {
                if (ffmpeg) output.append(line).append('\n');
                if (logCallback != null) logCallback.apply(new Log(line));
            }));
            readLines(p.getInputStream(), line -> {
                if (!ffmpeg) output.append(line).append('\n');
                else if (line.startsWith("out_time_us=") && statisticsCallback != null) {
                    try {
                        statisticsCallback.apply(new Statistics(Long.parseLong(line.substring(12)) / 1000.0));
                    } catch (NumberFormatException ignored) { // N/A before the first frame
                    }
                }
            });
            code = p.waitFor();
            log.get();
        } catch (Exception e) {
            code = 1;
        } finally {
            running.remove(this);
        }
        synchronized (this) {
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
        }
    }

    private static void readLines(InputStream in, Consumer<String> consumer) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            for (String line; (line = reader.readLine()) != null; ) consumer.accept(line);
        } catch (IOException ignored) { // the process was destroyed
        }
    }

    static void cancelAll() {
        for (AbstractSession session : running) {
            synchronized (session) {
                session.cancelled = true;
                if (session.process != null) session.process.destroy();
            }
        }
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output.toString();
    }
}
