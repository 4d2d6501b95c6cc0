/*
 * Helpers that work on file names only and never open the file.
 */
package vn.fentavio.okara.lib;

import java.net.URLConnection;

public class FileHelper {
    public static String getFileNameWithoutExtension(String fileName) {
        // Requiring dot > 0 keeps a leading-dot name whole: ".mp4" stays ".mp4", while
        // "song.live.mp4" gives "song.live".
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Guessed from the file name; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        // A name the platform table leaves unknown but ending in .mp3, in any letter case, still
        // gets audio/mpeg.
        if (mimeType == null && path.toLowerCase().endsWith(".mp3")) {
            mimeType = "audio/mpeg";
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }
}
