/*
 * Screen shown after a karaoke take: it receives the song id and the recorded file's path as
 * extras, lets the user replay the recording, queues images from the gallery or camera and uploads
 * them. uploadRecord sends the audio first, and its response supplies recordId, which uploadImage
 * needs, so images go up only after the record succeeds. Images then upload one per request from
 * the front of listUris, each response starting the next. The final response shows the server
 * message and finishes with RESULT_OK. The MediaPlayer is owned here and released on completion,
 * on a second tap or in onStop.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.UploadProgressListener;
import vn.fentavio.okara.utils.AlertDialogUtils;
import vn.fentavio.okara.utils.IOnDialogClickListener;

public class AfterKaraokeActivity extends BaseAuthActivity implements View.OnClickListener{

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; GALLERY_ID and
	 * CAMERA_ID below are context menu item ids, a separate numbering.
	 */
	private static final int CAMERA_REQUEST = 0;
	private static final int GALLERY_REQUEST = 1;

	private String songId;
	private String filePath;
	private MediaPlayer mpReplayRecord;
	/**
	 * True while a replay is taken to be running; onClick uses it to choose between starting and
	 * stopping playback.
	 */
	private boolean isListeningReplay;
	/**
	 * Filled from the record upload response and sent with every image upload.
	 */
	private String recordId;
	private final int GALLERY_ID = 1;
	private final int CAMERA_ID = 2;
	/**
	 * Image URIs waiting to upload after the record. Camera and gallery results are appended here,
	 * and uploadImage removes them from the front.
	 */
	private ArrayList<Uri> listUris = new ArrayList<>();
	private ArrayList<Bitmap> listPhotos = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_record);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			songId = bundle.getString("song_id");
			filePath = bundle.getString("file_path");
		}
		findAndInitView();
	}

	/**
	 * Find view, set listener
	 */
	private void findAndInitView(){
		Button btnSingAgain = (Button) findViewById(R.id.btn_sing_again);
		btnSingAgain.setOnClickListener(this);
		Button btnListenAgain = (Button) findViewById(R.id.btn_listen_again);
		btnListenAgain.setOnClickListener(this);
		Button btnShareFacebook = (Button) findViewById(R.id.btn_share_fb);
		btnShareFacebook.setOnClickListener(this);
	}

	/**
	 * Upload record to server
	 */
	private void uploadRecord() {
		showLoading();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("song_id", songId);
		// commit is 1 here only when no images are queued; otherwise the last image request
		// carries it instead.
		if(listUris == null || listUris.size() == 0) params.put("commit", "1");

		HashMap<String, File> files = new HashMap<String, File>();
		files.put("file", new File(filePath));

		UploadProgressListener listener = new UploadProgressListener() {

			@Override
			public void transferred(final int num) {
				if (num < 100) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}

			@Override
			public void onResponse(ApiResponse responseData) {
				if(!responseData.isError()){
					recordId = responseData.getData().optString("record_id");
					// Image uploads start straight from this callback and receive the field
					// itself, so uploadImage removes entries from listUris as it goes.
					if(listUris != null && listUris.size() > 0){
						uploadImage(listUris);
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
								AlertDialogUtils.showInfoDialog(AfterKaraokeActivity.this, getString(R.string.upload_record_success), new IOnDialogClickListener() {
									@Override
									public void onClickOk() {
										setResult(RESULT_OK);
										finish();
									}

									@Override
									public void onClickCancel() {
									}
								});
							}
						});
					}
				}else {
					// An error response only hides the loading state and shows the generic error
					// message; nothing is retried.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							AlertDialogUtils.showInfoDialog(AfterKaraokeActivity.this, getString(R.string.error_mess), null);
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void add(int bytes) {
			}
		};
		ApiManager.getInstance().multipartRequestWithProgress(Constant.API_UPLOAD_RECORD, params, files, listener, 30);
	}

	@Override
	public void onLoggedIn() {

	}

	@Override
	public void onLoggedOut() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_listen_again:
			// A second tap stops and releases the player; a first tap, or one after playback
			// completed, starts a fresh replay.
			if(isListeningReplay){
				if(mpReplayRecord != null){
					mpReplayRecord.stop();
					mpReplayRecord.release();
					mpReplayRecord = null;
				}
				isListeningReplay = false;
			}else{
				replayRecord(filePath);
				// The flag is set even when replayRecord plays nothing (null path or missing
				// file), so the next tap only clears it.
				isListeningReplay = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Replay record of user
	 * @param filePath
	 * 			file path
	 */
	private void replayRecord(String filePath){
		if(filePath != null){
			File file = new File(filePath);
			if(file.exists()){
				mpReplayRecord = MediaPlayer.create(this, Uri.parse(filePath));
				mpReplayRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Completion releases the player and resets the flag, so the next tap
						// replays from the start.
						mp.release();
						mpReplayRecord = null;
						isListeningReplay = false;
					}
				});
				mpReplayRecord.start();
			}
		}
	}

	@Override
	protected void onStop() {
		// Stops only if still playing, then releases the player in either case, because a
		// MediaPlayer holds native resources while the screen is hidden.
		if(mpReplayRecord != null){
			if(mpReplayRecord.isPlaying()){
				mpReplayRecord.stop();
			}
			mpReplayRecord.release();
			mpReplayRecord = null;
		}
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Item GALLERY_ID picks from the gallery, and item CAMERA_ID opens the camera.
		switch (item.getItemId()) {
		case GALLERY_ID:
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, GALLERY_REQUEST);
			break;

		case CAMERA_ID:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, CAMERA_REQUEST);
			break;

		default:
			break;
		}
		// The superclass result is returned even for the two ids handled above.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
				// The camera returns a thumbnail bitmap in the "data" extra. A URI comes from
				// getData() only when the camera saved a full image; a thumbnail alone queues none.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				listPhotos.add(bitmap);
				Uri uri = data.getData();
				if(uri != null) listUris.add(uri);
		}else
			if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String path = getRealPathFromURI(uri);
			// Gallery results are queued by URI; uploadImage resolves the file path again when it
			// sends the image.
			listUris.add(uri);
		}
	}

	/**
	 * Upload the first image of the list, then the remaining ones
	 * @param list
	 * 			list uris
	 */
	private void uploadImage(final ArrayList<Uri> list){
		if(list != null && list.size() != 0){
			// commit is 1 only for the last queued image: with three URIs the requests send 0, 0,
			// then 1.
			String commit = list.size() == 1 ?  "1" : "0"; 
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("record_id", recordId);
			params.put("commit", commit);

			HashMap<String, File> files = new HashMap<String, File>();
			
			Uri uri = list.get(0); 
			// A null URI at the head ends the chain here.
			if(uri == null) return;
			
			String path = getRealPathFromURI(uri);
			
			//Send the rotation degree taken from the EXIF orientation
			ExifInterface exif;
			try {
				exif = new ExifInterface(path);
				// The default is ORIENTATION_NORMAL. Normal and any other unlisted
				// orientation send no degree.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					params.put("degree", "90");
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					params.put("degree", "180");
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					params.put("degree", "270");
					break;
				}
			} catch (IOException e) {
				// A failure reading EXIF is only printed; the image still uploads, just without a
				// degree.
				e.printStackTrace();
			}
			
			files.put("image", new File(path));

			ApiManager.getInstance().multipartRequest(Constant.API_UPLOAD_RECORD_IMAGE, params, files, new ApiManager.CompleteListener() {
				@Override
				public void onResponse(final ApiResponse responseData) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Every response, error or not, advances the chain: the head is
							// removed and the next image is sent. When one remains, its entry
							// stays in the list and the server's message is shown.
							if(list.size() > 1){
								list.remove(0);
								uploadImage(list);
							}else{
								hideLoading();
								AlertDialogUtils.showInfoDialog(AfterKaraokeActivity.this, responseData.getMessage(), new IOnDialogClickListener() {
									@Override
									public void onClickOk() {
										setResult(RESULT_OK);
										finish();
									}
									
									@Override
									public void onClickCancel() {
									}
								});
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Get real path of image
	 * @param contentUri
	 * 			Uri
	 * @return
	 * 		real path
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the MediaStore DATA column of the first row, the file-system path that
		// ExifInterface and File need in uploadImage.
		Cursor cursor = getContentResolver().query( contentUri,
				null, // All columns
				null,       // WHERE clause; which rows to return (all rows)
				null,       // WHERE clause selection arguments (none)
				null); // Default order
		cursor.moveToFirst();
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

		return cursor.getString(column_index);
	}
}
