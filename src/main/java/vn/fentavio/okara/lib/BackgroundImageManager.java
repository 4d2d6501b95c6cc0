/*
 * Downloads background images over HTTP into a cache folder, naming each file by the MD5 of its
 * URL so later calls can find it without any index. One shared instance, created on the first
 * getInstance call, holds the Context and two folders chosen at construction: the cache root for
 * partial downloads and its "background" subfolder for finished files. downloadListImage walks a
 * URL list one item at a time, skipping URLs already on disk and starting each next download from
 * the previous one's success callback. Each download runs in an AsyncTask that writes to a temp
 * file and then renames it into the background folder.
 */
package vn.fentavio.okara.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.ArrayList;
import java.util.HashSet;

public class BackgroundImageManager {
	private static final String TAG = "BackgroundImageManager";

	/**
	 * Set on the first getInstance call and kept for the life of the process; later calls ignore
	 * their Context argument.
	 */
	private static BackgroundImageManager instance;

	private static final String DIR_BACKGROUND = "background";
	private Context context;
	File dirBackgroundImage;
	File dirFileTemp;

	private ArrayList<String> listUrl;

	/**
	 * Lazy creation with no synchronization, so callers should reach it from a single thread such
	 * as the UI thread.
	 */
	public static BackgroundImageManager getInstance(Context context) {
		if(instance == null) {
			instance = new BackgroundImageManager(context);
		}
		return instance;
	}

	private BackgroundImageManager(Context context) {
		this.context = context;
		dirBackgroundImage = getDiskCacheDir(DIR_BACKGROUND);

		dirFileTemp = getFileTempDir();
	}

	/**
	 * Uses the external cache when storage is mounted or built in, otherwise the internal cache,
	 * and appends the given name, so "background" gives <cache>/background. The folder is not
	 * created here; DownloadTask creates it before writing.
	 */
	private File getDiskCacheDir(String uniqueName) {
		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final String cachePath =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
						!DeviceInfo.isExternalStorageRemovable() ? DeviceInfo.getExternalCacheDir(context).getPath() :
						context.getCacheDir().getPath();

				return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Makes the same storage choice but returns the cache root itself, where in-progress downloads
	 * are written before being renamed.
	 */
	private File getFileTempDir() {
		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final String cachePath =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
						!DeviceInfo.isExternalStorageRemovable() ? DeviceInfo.getExternalCacheDir(context).getPath() :
						context.getCacheDir().getPath();

				return new File(cachePath);
	}

	/**
	 * Works on a clone so the caller's list is never changed. For [a, b] with a already cached, a
	 * is dropped and the method recurses at once; b is then downloaded and the recursion continues
	 * from onSucess. An empty list ends the chain, and onError does nothing to continue it.
	 */
	public void downloadListImage(final ArrayList<String> listUrlOriginal, final int width, final int height) {
		final ArrayList<String> listUrlClone = (ArrayList<String>) listUrlOriginal.clone();
		if(listUrlClone != null && listUrlClone.size() > 0) {
			final String url = listUrlClone.get(0);

			if(checkImageDownloaded(url)) {
				// remove(url) drops the first equal element, which is index 0 here; a duplicate
				// later in the list is skipped as already downloaded when its turn comes.
				listUrlClone.remove(url);
				downloadListImage(listUrlClone, width, height);
			} else {			
				downloadImageBg(url, new CompleteListener() {

					@Override
					public void onSucess(File file) {
						listUrlClone.remove(url);
						downloadListImage(listUrlClone, width, height);
					}

					@Override
					public void onError(int code, String message) {
					}

					@Override
					public void onProgressUpdate(int progress) {
						
					}
				}, width, height);
			}
			
		}
	}

	/**
	 * Only existence is checked, so a file of any size counts as downloaded.
	 */
	private boolean checkImageDownloaded(String url) {

		String fileName = StringHelper.md5(url);
		File file = new File(dirBackgroundImage, fileName);
		if(file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the path where the image for this URL would be stored, whether or not the file
	 * exists; null only when resolving the canonical path fails.
	 */
	public String getPath(String url) {
		String fileName = StringHelper.md5(url);
		File file = new File(dirBackgroundImage, fileName);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns immediately; the listener is called on the UI thread once the task finishes.
	 */
	public void downloadImageBg(String url, CompleteListener listener, int width, int height) {
		new DownloadTask(listener, url, width, height).execute();
	}

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, which is where
	 * the listener gets called.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, File> {

		CompleteListener listener;
		String error = null;
		File fileImageBg = null;
		private String strUrl;
		private int width, height;

		public DownloadTask(CompleteListener listener, String url, int width, int height) {
			this.listener = listener;
			this.strUrl = url;
			this.width = width;
			this.height = height;
		}

		@Override
		protected File doInBackground(Void... arg0) {

			// The background folder must exist before the finished temp file can be renamed into
			// it.
			if(!dirBackgroundImage.exists()) {
				dirBackgroundImage.mkdirs();
			}

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(strUrl);
				String fileName = StringHelper.md5(strUrl);
				File fileTemp = new File(dirFileTemp, fileName);
				File fileBg = new File(dirBackgroundImage, fileName);
				// An existing finished file is recorded but the download still runs and replaces
				// it. Otherwise any temp file left by an earlier attempt is deleted first.
				if(fileBg.exists()) {
					fileImageBg = fileBg;
				} else {
					if (fileTemp.exists()) {
						fileTemp.delete();
					}
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setInstanceFollowRedirects(true);
				connection.setDoOutput(false);
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// A non-200 response ends the task before anything is written, so no error
					// page is saved as an image.
					error = "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
					XLog.e(TAG, error);
					return null;
				}

				connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(fileTemp);

				// Copies in 4 KB chunks until read returns -1.
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					// stop when the task was cancelled
					if (isCancelled()) {
						// On cancellation the partial temp file stays behind; the next attempt for
						// the same URL deletes it.
						input.close();
						return null;
					}
					output.write(data, 0, count);
				}
				// The file only appears under its final name after the whole body is written, so
				// checkImageDownloaded does not see a half-written download from this path.
				fileTemp.renameTo(fileBg);
				fileImageBg = fileBg;

			} catch (Exception e) {
				// The assignment inside the call also stores the message in error.
				XLog.e(TAG, error = "download file error: " + e.getMessage());
				return null;

			} finally {

				// Streams are closed and the connection dropped on every exit, including the early
				// returns; close failures are ignored.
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

			// Reads the saved file back line by line as UTF-8. Every path through this method
			// returns null, so the result reaches the listener through fileImageBg rather than
			// through the task result.
			try {
				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(fileImageBg));
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(bis, "UTF-8"));
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				bufferedReader.close();

			} catch (IOException e) {
				return null;
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Passes the first progress value to the listener on the UI thread.
			listener.onProgressUpdate(progress[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			// fileImageBg is null if the download failed before it was set, or the previously
			// cached file if one existed.
			this.listener.onSucess(fileImageBg);
		}

	}

	/**
	 * Callbacks used by downloadImageBg and downloadListImage.
	 */
	public interface CompleteListener {
		void onSucess(File result);
		void onError(int errorCode, String message);
		void onProgressUpdate(int progress);

	}


	/**
	 * Adds each URL whose file already exists to the given set. The set drops duplicates, and the
	 * input list is left unchanged.
	 */
	public void getDownloadedImages(
			ArrayList<String> listBackgroundImageUrl,
			HashSet<String> listBackgroundImageFinal) {
		for (String url : listBackgroundImageUrl) {
			if(checkImageDownloaded(url)) {
				listBackgroundImageFinal.add(url);
			}
		}

	}

	/**
	 * Decodes the file and overwrites it as a PNG scaled to width by height. Nothing happens if
	 * the file is missing, if width is over 800 or height over 480, if decoding fails, or if
	 * either side already matches. For example, a 1024x480 image with target 800x480 is left alone
	 * because the heights match.
	 */
	public void resizeImageWithSize(String pathImage, int width, int height) {
		OutputStream fOut = null;

		File file = new File(pathImage);
		if (file.exists()) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(file
						.getCanonicalPath());
				// Check if resizing is necessary.
				if (width > 800 || height > 480)
					return;
				else if (bitmap == null || bitmap.getWidth() == width || bitmap.getHeight() == height) {
					// DO NOTHING. No image or one of the sizes already matches.
					
					if(bitmap != null) bitmap.recycle();
					return;
				}

				// Otherwise, create a scaled bitmap.
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

				// The original bitmap is recycled as soon as the scaled copy exists, before the
				// write.
				if(bitmap != null) bitmap.recycle();
				// Compress and save the scaled bitmap to file.


				try {
					// Writes over the same path that was decoded.
					fOut = new FileOutputStream(file.getCanonicalPath());
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				} catch (Exception ex2) {
					ex2.printStackTrace();
				} finally {
					try {
						// fOut is null if opening the stream failed; catching Throwable also
						// absorbs the resulting NullPointerException.
						fOut.close();
					} catch (Throwable t) {
					}
					
					if(newBitmap != null) newBitmap.recycle();
				}

			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
	}
}
