package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Stand-in for FFmpegAndroid's exception: no ffmpeg can run here. */
public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
