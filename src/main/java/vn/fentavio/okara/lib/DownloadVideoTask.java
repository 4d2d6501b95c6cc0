/*
 * A singleton that downloads a video URL on a background thread into a cache subfolder, naming the
 * file by the MD5 of the URL, so a repeat request finds the finished file and reports success at
 * once. Bytes go to a ".part" file that is renamed only when complete, so a partial download never
 * takes the final name. The thread field marks the current download: a new downloadVideo or
 * cancelDownload replaces it, the old thread stops at its next read, and post drops messages from
 * a thread that is no longer current. setmContext must come before downloadVideo, because the
 * cache folder is found through that context.
 */
package vn.fentavio.okara.lib;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a song's video into the cache's video_temp/&lt;md5(url)&gt;.mp4, one at a time, and tells its
 * callback on the UI thread. A file already there is handed over at once.
 */
public class DownloadVideoTask {
    public interface IDownloadVideoTaskCallback {
        void onSucess(File fileVideo);

        void onError(int code, String message);

        void onProgressUpdate(int count);
    }

    private static DownloadVideoTask instance;
    private IDownloadVideoTaskCallback callback;
    private Context mContext;
    private File file;
    /**
     * Volatile so the worker loop sees at once when the UI thread clears or replaces it.
     */
    private volatile Thread thread;

    public static synchronized DownloadVideoTask getInstance() {
        if (instance == null) {
            instance = new DownloadVideoTask();
        }
        return instance;
    }

    public void setCallback(IDownloadVideoTaskCallback callback) {
        this.callback = callback;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public void downloadVideo(final String url) {
        File dir = getDiskCacheDir("video_temp");
        // Does nothing when the folder exists; if it can't be made, opening the part file fails
        // later and the error path reports it.
        dir.mkdirs();
        file = new File(dir, StringHelper.md5(url) + ".mp4");
        // On a cache hit the callback runs on the caller's thread, not through post, and no thread
        // is started.
        if (file.exists()) {
            if (callback != null) {
                callback.onSucess(file);
            }
            return;
        }
        // Captures this request's file, because the file field is overwritten by the next
        // downloadVideo call.
        final File target = file;
        thread = new Thread() {
            @Override
            public void run() {
                File part = new File(target.getPath() + ".part");
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        post(this, -1, code, conn.getResponseMessage());
                        return;
                    }
                    // getContentLength is -1 when the server sends no length; then no percent
                    // updates are posted, only the final 100.
                    long total = conn.getContentLength();
                    long done = 0;
                    int percent = -1;
                    byte[] buf = new byte[8192];
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            // Left when cancelled or superseded, because cancelDownload clears
                            // thread and a newer downloadVideo replaces it. The finally blocks
                            // close the streams and delete the part file, and no callback is
                            // posted.
                            if (thread != this) {
                                return;
                            }
                            out.write(buf, 0, n);
                            done += n;
                            // Posts only when the whole percent changes, so a large file gives
                            // about 101 posts rather than one per 8 KB buffer. percent starts at
                            // -1, so the first value, 0, is always sent.
                            if (total > 0 && done * 100 / total != percent) {
                                percent = (int) (done * 100 / total);
                                post(this, percent, 0, null);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // Rename happens only after the whole stream was read. The part file is then
                    // gone, and the delete in finally has nothing to remove.
                    if (part.renameTo(target)) {
                        post(this, 100, 0, null);
                    } else {
                        post(this, -1, 0, "cannot write " + target);
                    }
                } catch (Exception e) {
                    post(this, -1, 0, e.toString());
                } finally {
                    // Removes a leftover part file after an error, a bad response or a cancel.
                    part.delete();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /** Tells the callback on the UI thread, unless this download was cancelled: a percent, the file at 100, or an error. */
    private void post(final Thread from, final int percent, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Drops messages from a download that was cancelled or replaced after posting
                // them, and all messages once the callback is cleared.
                if (thread != from || callback == null) {
                    return;
                }
                // A negative percent carries an error; clearing thread marks that no download is
                // running.
                if (percent < 0) {
                    thread = null;
                    callback.onError(code, message);
                } else {
                    callback.onProgressUpdate(percent);
                    // At 100 the progress callback gets 100 first, then onSucess with the file if
                    // it exists.
                    if (percent == 100 && file.exists()) {
                        thread = null;
                        callback.onSucess(file);
                    }
                }
            }
        });
    }

    public void deleteFile() {
        if (file != null) {
            file.delete();
        }
    }

    /** Stops the running download and forgets the screen that asked for it. */
    public void cancelDownload() {
        // With thread null, the worker exits at its next read, and every message still queued is
        // dropped by the check in post.
        thread = null;
        callback = null;
        mContext = null;
    }

    private File getDiskCacheDir(String uniqueName) {
        String cachePath;
        // The external cache is used when storage is mounted or not removable; otherwise the
        // internal cache folder is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !DeviceInfo.isExternalStorageRemovable()) {
            cachePath = DeviceInfo.getExternalCacheDir(mContext).getPath();
        } else {
            cachePath = mContext.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }
}
