package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for FFmpegAndroid's handler of FFmpeg.loadBinary; called on the UI thread. */
public class LoadBinaryResponseHandler {
    public void onFailure() {
    }
}
