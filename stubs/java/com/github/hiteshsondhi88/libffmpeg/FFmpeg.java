/*
 * Stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg), which ships an ffmpeg binary for the
 * device: this one hands each command to the machine's ffmpeg (Debian's package) on a background thread
 * and reports to the handler on the UI thread, one command at a time.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private volatile boolean running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Nothing to unpack here: fails when the machine has no ffmpeg. */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Unlike the library's loader, which reports onStart, onSuccess or onFailure and onFinish,
        // this one only checks that ffmpeg -version exits with 0 and never throws
        // FFmpegNotSupportedException; a missing ffmpeg gives just onFailure.
        try {
            if (new ProcessBuilder("ffmpeg", "-version").start().waitFor() == 0) {
                return;
            }
        } catch (Exception e) {
            // reported below
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure();
            }
        });
    }

    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        final Handler ui = new Handler(Looper.getMainLooper());
        ui.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean ok = false;
                try {
                    List<String> args = new ArrayList<>();
                    // The library runs its own bundled binary, but here the command goes to the
                    // ffmpeg on the PATH, with -nostdin added ahead of the caller's arguments.
                    args.add("ffmpeg");
                    args.add("-nostdin");
                    for (String arg : cmd) {
                        args.add(arg);
                    }
                    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        final String progress = line;
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    ok = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                }
                final boolean success = ok;
                final String message = output.toString();
                running = false;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                    }
                });
            }
        }.start();
    }
}
