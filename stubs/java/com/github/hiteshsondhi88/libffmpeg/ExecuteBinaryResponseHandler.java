/*
 * Stand-in for FFmpegAndroid's handler of FFmpeg.execute; every call comes on the UI thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of ffmpeg's output. */
    public void onProgress(String message) {
    }

    /** ffmpeg's whole output, after it exited with 0. */
    public void onSuccess(String message) {
    }

    /** ffmpeg's whole output, after it failed. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
