/*
 * Screen shown after a recording, offering four actions for the Song passed in the song extra.
 * Home sends the back-home event, sing again reopens the recorder and finishes, upload image opens
 * ChoseImageActivity, and continue opens PreviewActivity with the five default images in random
 * order. onCreate first copies those images from assets into the cache folder. getDiskCacheDir
 * picks that folder for both the copy and Continue, so they agree on the path.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.DeviceInfo;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.model.Song;

public class AfterRecordActivity extends BaseActivity implements View.OnClickListener {
	Song song;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_record);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null && bundle.containsKey("song")) {
			song = (Song) bundle.getSerializable("song");
		}
		findView();
		copyDefaultImages();
	}

	/**
	 * Puts the five default images the app ships (assets images/1.jpg to 5.jpg) into the cached
	 * images folder, where Continue expects them.
	 */
	private void copyDefaultImages() {
		File dir = getDiskCacheDir("images");
		dir.mkdirs();
		byte[] buffer = new byte[8192];
		for (int i = 1; i <= 5; i++) {
			File file = new File(dir, i + ".jpg");
			// Files already present are skipped, so the copy runs once per cache folder; a failed
			// copy is logged and the remaining images are still tried.
			if (file.exists()) continue;
			try {
				InputStream in = getAssets().open("images/" + i + ".jpg");
				OutputStream out = new FileOutputStream(file);
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 8192
				// bytes is written as it is read.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				XLog.e(e.toString());
			}
		}
	}

	private void findView() {
		findViewById(R.id.ll_home).setOnClickListener(this);
		findViewById(R.id.ll_resing).setOnClickListener(this);
		findViewById(R.id.ll_btn_upload_image).setOnClickListener(this);
		findViewById(R.id.rl_btn_continue).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ll_home:
				XUtil.sendEvent(this, Constant.EVENT_BACK_HOME_ACTIVITY);
				break;

			case R.id.ll_resing:
				Intent intentToRecord = new Intent(this, SongRecordV2Activity.class);
				intentToRecord.putExtra("song", song);
				startActivity(intentToRecord);
				finish();
				break;

			case R.id.ll_btn_upload_image:
				Intent intent = new Intent(this, ChoseImageActivity.class);
				intent.putExtra("song", song);
				startActivity(intent);
				break;

			case R.id.rl_btn_continue:
				ArrayList<String> imagesPath = new ArrayList<>();
				String imagesFolderPath = getDirSaveImages();
				// With no images folder, Continue does nothing.
				if (imagesFolderPath == null) break;

				ArrayList<Integer> imagesName = new ArrayList<>();
				imagesName.add(1);
				imagesName.add(2);
				imagesName.add(3);
				imagesName.add(4);
				imagesName.add(5);
				// limitCount is taken before the loop because each pass shrinks imagesName.
				int limitCount = imagesName.size();

				for (int i = 0; i < limitCount; i++) {
					Random rand = new Random();
					// Picks a random remaining name and removes it, so each of 1 to 5 appears
					// once: index 2 of [1,2,3,4,5] yields 3.jpg and leaves [1,2,4,5].
					int index = rand.nextInt(imagesName.size());
					String name = imagesName.get(index) + ".jpg";
					imagesPath.add(imagesFolderPath + "/" + name);
					imagesName.remove(index);
				}

				if (imagesPath.size() == limitCount) {
					Intent intentToPreview = new Intent(this, PreviewActivity.class);
					Bundle bundleToPreview = new Bundle();
					bundleToPreview.putSerializable("song", song);
					bundleToPreview.putStringArrayList("list_image", imagesPath);
					bundleToPreview.putBoolean("isAutoSelectImage", true);
					intentToPreview.putExtra("data", bundleToPreview);
					startActivity(intentToPreview);
				}
				break;
		}
	}

	private String getDirSaveImages() {
		String dirName = "images";
		File file = getDiskCacheDir(dirName);
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			return null;
		}
	}

	private File getDiskCacheDir(String uniqueName) {
		String cachePath;

		// The external cache is used when storage is mounted or not removable, otherwise the app's
		// internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !DeviceInfo.isExternalStorageRemovable()) {
			cachePath = DeviceInfo.getExternalCacheDir(this).getPath();
		} else {
			cachePath = this.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}
}
