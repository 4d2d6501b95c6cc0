/*
 * Downloads a song's subtitle and beat files into separate cache directories and reports the
 * results through a listener. One shared instance works out both directories once from its
 * context, using the external cache when storage is mounted or not removable. downloadSongData
 * starts a background task that fetches the subtitle URL first, then the beat URL, and skips any
 * URL whose final file already exists. Each download goes to a temporary file named by the URL's
 * MD5 and is renamed when complete. The subtitle file is then read into a string, and the listener
 * gets either the text with both files or an error message.
 */
package vn.fentavio.okara.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import vn.fentavio.okara.model.Song;

/**
 * Disk cache for downloaded song subtitles and beats.
 */
public class DiskKaraokeCache {
    /**
     * Name of the beats subdirectory under the chosen cache root; it is public so other code can
     * build the same path.
     */
    public static final String DIR_BEATS = "beats";
    private static final String DIR_SUBTITLES = "subtitles";
    private static final int MAX_SONGS = 5;

    private static final String TAG = "DiskKaraokeCache";

    /**
     * AsyncTask delivers these callbacks on the main thread, from onProgressUpdate and
     * onPostExecute.
     */
    public static interface CompleteListener {
        // called when both files are available
        public void onSucess(String subtitle, File beat, File subtitleFile);

        // called when a download fails
        public void onError(int errorCode, String errorMessage);

        // beat download progress in percent
        public void onProgressUpdate(int percent);

    }

    private static DiskKaraokeCache instance;

    /**
     * The instance is created lazily on the first call; later calls ignore their context argument
     * and return that first instance.
     */
    public static DiskKaraokeCache getInstance(Context context) {
        if (instance == null) {
            instance = new DiskKaraokeCache(context);
        }
        return instance;
    }

    Context context;
    File dirSubtitles;
    File dirBeats;

    /**
     * Both directories are resolved only here, so a later change in storage state is not picked up
     * by this instance.
     */
    private DiskKaraokeCache(Context context) {
        this.context = context;

        dirSubtitles = getDiskCacheDir(DIR_SUBTITLES);
        dirBeats = getDiskCacheDir(DIR_BEATS);
    }

    public void downloadSongData(Song song, CompleteListener completeListener) {
        DownloadTask downloadTask = new DownloadTask(completeListener);
        // Argument order matters: doInBackground treats index 0 as the subtitle URL and index 1 as
        // the beat URL.
        downloadTask.execute(song.getLink_subtitle(), song.getLink_beat());
    }

    public File getDiskCacheDir(String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !DeviceInfo.isExternalStorageRemovable() ? DeviceInfo.getExternalCacheDir(context).getPath()
                : context.getCacheDir().getPath();

        // For example, uniqueName "beats" gives cachePath/beats. The directory is not created
        // here; doInBackground creates it before writing.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * The fields below are filled on the background thread and read in onPostExecute once the task
     * finishes.
     */
    private class DownloadTask extends AsyncTask<String, Integer, File> {
        String subtitle = null;
        String error = null;
        File fileSubtitle = null;
        File fileBeat = null;
        CompleteListener listener;

        public DownloadTask(CompleteListener listener) {
            this.listener = listener;
        }

        @Override
        protected File doInBackground(String... sUrl) {
            if (!dirSubtitles.exists()) {
                dirSubtitles.mkdirs();
            }
            if (!dirBeats.exists()) {
                dirBeats.mkdirs();
            }
            // Pass 0 handles the subtitle and pass 1 handles the beat; a failure in either pass
            // ends the whole task.
            for (int i = 0; i < 2; i++) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    XLog.d(TAG, "dowload url: " + sUrl[i]);
                    URL urlObj = new URL(sUrl[i]);

                    // Naming by the URL's MD5 maps the same URL to the same files, e.g.
                    // subtitles/s_<md5>.mp3 and beats/b_<md5>.mp3.
                    String md5 = StringHelper.md5(sUrl[i]);
                    File dir = i == 0 ? dirSubtitles : dirBeats;
                    File temp_file = new File(dir, md5);
                    File out_file = new File(dir, (i == 0 ? "s_" : "b_") + md5 + ".mp3");
                    // A cache hit is judged only by the final file existing, and that file appears
                    // only through the rename after a complete read.
                    if (out_file.exists()) {
                        // already cached
                        if (i == 0) {
                            fileSubtitle = out_file;
                        } else {
                            fileBeat = out_file;
                        }
                        continue;
                    }
                    // Any leftover partial temp file from an earlier attempt is removed before
                    // writing again.
                    if (temp_file.exists()) {
                        temp_file.delete();
                    }

                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setInstanceFollowRedirects(true);
                    connection.setDoOutput(false);
                    connection.connect();

                    // Any status other than 200 returns null, which makes onPostExecute report
                    // this message through onError.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = "Server returned HTTP " + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                        XLog.e(TAG, error);
                        return null;
                    }

                    // getContentLength returns -1 when the length is unknown, so no progress is
                    // published in that case.
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(temp_file);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Returning after a cancel means AsyncTask skips onPostExecute, so the
                        // listener receives no callback.
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (i == 1 && fileLength > 0) {// only if total length is known
                            // Progress is reported only for the beat; for example, 50000 of 200000
                            // bytes gives 25.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                    // Renaming turns the finished temp file into the cached file that later runs
                    // detect.
                    temp_file.renameTo(out_file);
                    if (i == 0) {
                        fileSubtitle = out_file;
                    } else {
                        fileBeat = out_file;
                    }
                } catch (Exception e) {
                    // Catching any exception covers bad URLs and I/O failures; the task returns
                    // null and the message reaches onError.
                    error = "download file error: " + e.getMessage();
                    XLog.e(TAG, error);
                    return null;
                } finally {
                    // Streams and the connection are released on every path, including the
                    // cache-hit continue, where they are still null.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
            // Lines are appended without separators, so the subtitle string loses its line breaks.
            try {
                FileInputStream fis = new FileInputStream(fileSubtitle);
                BufferedInputStream bis = new BufferedInputStream(fis);
                InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
                BufferedReader buffreader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    sb.append(line);
                }
                buffreader.close();
                subtitle = sb.toString();
            } catch (IOException e) {
                // A read failure here leaves error null, so onError receives a null message.
                return null;
            }
            // A non-null beat file is what onPostExecute treats as success.
            return fileBeat;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            listener.onProgressUpdate(progress[0]);
        }

        @Override
        protected void onPostExecute(File f) {
            if (f == null) {
                // The error code passed here is always 0; only the message differs.
                listener.onError(0, error);
            } else {
                listener.onSucess(subtitle, fileBeat, fileSubtitle);
            }
        }
    }

}
