/*
 * Runs the three callbacks of an IDownloadListener through AsyncTask, in order: onPreExcute on the
 * main thread, onDoInBackground on a worker thread, then onPostExcute on the main thread. A null
 * listener makes the task do nothing, and the Context argument is not stored.
 */
package vn.fentavio.okara.net;

import android.content.Context;
import android.os.AsyncTask;

public class TaskNet extends AsyncTask<Void, Void, Void> {

	private IDownloadListener mDownloadListener;

	public TaskNet(Context mContext, IDownloadListener mDownloadListener) {
		super();
		this.mDownloadListener = mDownloadListener;
	}

	@Override
	protected void onPreExecute() {
		if (mDownloadListener != null) {
			mDownloadListener.onPreExcute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mDownloadListener != null) {
			mDownloadListener.onDoInBackground();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mDownloadListener != null) {
			mDownloadListener.onPostExcute();
		}
	}
}
