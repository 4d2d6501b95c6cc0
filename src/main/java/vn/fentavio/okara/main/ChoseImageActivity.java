/*
 * Lets the user pick up to ten images from external media and passes them, with an optional song,
 * to PreviewActivity. onCreate reads the song, builds the grid, then checks the read-storage
 * permission. loadImage runs at once if the permission is held, or after
 * onRequestPermissionsResult grants it. It fills listImage, which the grid's adapter shares. Taps
 * return through onClickImage, which toggles entries in the shared selection list and refreshes
 * the grid and the counter.
 */
package vn.fentavio.okara.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.ImageAdapter;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.Song;

public class ChoseImageActivity extends BaseActivity implements View.OnClickListener, ImageAdapter.ImageAdapterCallback {
	ArrayList<String> listImage = new ArrayList<String>();
	/**
	 * Selected paths in tap order. onClickImage keeps this list at ten entries or fewer, with no
	 * duplicates.
	 */
	private ArrayList<String> mListImageSelected = new ArrayList<>();
	GridView gridView;
	ImageAdapter imageAdapter;
	/**
	 * Opened on the UI thread in loadImage, then read and closed on the worker thread.
	 */
	private Cursor cursor = null;
	Song song;
	TextView tvSelectedCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chose_image);
		Bundle bundle = getIntent().getExtras();
		// Without a "song" extra the field stays null, and that null is forwarded to
		// PreviewActivity.
		if (bundle != null && bundle.containsKey("song") ) {
			song = (Song) bundle.getSerializable("song");
		}
		findView();
		checkPermissionStorage();
	}
	
	private void checkPermissionStorage() {
		// Below API 23 the permission is granted at install, so images load directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// The request code is the one checked in onRequestPermissionsResult.
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, Constant.REQUEST_PERMISSION_STORAGE);
			} else {
				loadImage();
			}
		} else {
			loadImage();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case Constant.REQUEST_PERMISSION_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
			        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadImage();
			} else {
				// A denied or cancelled request closes the screen.
				finish();
			}
			break;
		}
	}

	private void findView() {
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		tvSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
		tvSelectedCount.setText(mListImageSelected.size() + "/10");
		gridView = (GridView) findViewById(R.id.gridview);
		imageAdapter = new ImageAdapter(this,listImage,mListImageSelected);
		imageAdapter.setImageAdapterCallback(this);
		gridView.setAdapter(imageAdapter);
	}

	private void loadImage() {
		listImage.clear();
        // A null projection returns every column. The worker adds each row's string at column
        // index 1 to the list.
        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null, null, null, null);
        Thread thread = new Thread() {
			@Override
			public void run() {
				final ArrayList<String> paths = new ArrayList<String>();
				try {
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						paths.add(cursor.getString(1));
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The rows read on the worker thread reach listImage, which the
							// adapter shares, and the adapter is notified on the UI thread.
							listImage.addAll(paths);
							imageAdapter.notifyDataSetChanged();
						}
					});
					
				} catch (Exception e) {
					// Any failure is only logged, and the grid stays empty.
					XLog.e(e.getMessage());
				} finally {
					if (cursor != null) cursor.close();
				}
			}
        };
        thread.start();
    }
	
	/*******************************************************************************
	 * Implement onclick
	 ******************************************************************************/
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.tv_ok:
			// With nothing selected a toast is shown and the screen stays open.
			if (mListImageSelected.size() == 0) {
				Toast.makeText(this, getString(R.string.mess_chose_img_min), Toast.LENGTH_SHORT).show();
			}else {
				Intent intent = new Intent(ChoseImageActivity.this, PreviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("song",song);
				bundle.putStringArrayList("list_image",mListImageSelected);
				// The song and the path list travel in a nested bundle under "data", not as
				// top-level extras.
				intent.putExtra("data", bundle);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClickImage(String url) {
		boolean isSelected = false;
		// Linear scan for the tapped path: a match is removed, otherwise the path is appended
		// unless ten are already chosen.
		int position = 0;
		
		for (int i = 0; i < mListImageSelected.size(); i++) {
			if (mListImageSelected.get(i).equals(url)) {
				isSelected = true;
				position = i;
				break;
			}
		}
		if (isSelected) {
			mListImageSelected.remove(position);
		}else {
			// With ten selected, a new path is rejected by a toast and the method returns before
			// the grid or counter change. Tapping a selected one drops the count, so 10 becomes
			// "9/10".
			if (mListImageSelected.size() >= 10) {
				Toast.makeText(this, getString(R.string.mess_chose_img_max), Toast.LENGTH_SHORT).show();
				return;
			}
			mListImageSelected.add(url);
		}
		// The adapter holds the same selection list, so it only needs a refresh to redraw the
		// marks.
		imageAdapter.notifyDataSetChanged();
		tvSelectedCount.setText(mListImageSelected.size() + "/10");
	}
}
