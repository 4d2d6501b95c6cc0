/*
 * Callbacks that TaskNet calls before its work, during it on a background thread, and after it.
 */
package vn.fentavio.okara.net;

public interface IDownloadListener {

	public void onPreExcute();

	public void onDoInBackground();

	public void onPostExcute();

}
