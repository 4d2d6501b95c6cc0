/*
 * Listener for upload progress: sizes added, amounts transferred, final ApiResponse.
 */
package vn.fentavio.okara.lib;

public interface UploadProgressListener {
	public void add(int size);
	public void transferred(int amount);
	public void onResponse(ApiResponse response);
}
