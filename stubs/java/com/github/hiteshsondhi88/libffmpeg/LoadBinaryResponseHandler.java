/*
 * Stand-in for FFmpegAndroid's handler of FFmpeg.loadBinary; called on the UI thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onFailure() {
    }
}
