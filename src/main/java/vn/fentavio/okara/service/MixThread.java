/*
 * Polls the database every 10 seconds for recordings that are not finished. It mixes each
 * recording with its original track through SoxController, then uploads the mixed file when the
 * record's share flag asks for it. Each state change is written with DbConnection and announced
 * with a local ACTION_LISTEN_MIX broadcast. The overridden start runs this Runnable on a second
 * Thread, once per instance. uploadMix spins until the response arrives, so records are handled
 * one at a time.
 */
package vn.fentavio.okara.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.FileHelper;
import vn.fentavio.okara.lib.ShellCallback;
import vn.fentavio.okara.lib.SoxController;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.model.SongRecord;

public class MixThread extends Thread {
	private Context ctx;
	/**
	 * Created by start(). When it is non-null the loop is already running, so later start() calls
	 * do nothing.
	 */
	private Thread t;
	private SoxController soxController;
	/**
	 * Static, so each new MixThread replaces the connection that every instance uses.
	 */
	private static DbConnection dbConnection;
	/**
	 * onError receives the server's error code, or -1 when a successful response cannot be read.
	 */
	private interface UploadMixCallback {
		void onSuccess(String recordId, String recordLink);
		void onError(int e);
	}

	public MixThread(Context _ctx) {
		ctx = _ctx;
		dbConnection = new DbConnection(ctx);
		try {
			// Shell output and completion callbacks are ignored, so the value returned by
			// combineMix is the only result used. If this constructor throws, soxController stays
			// null. Every later mix then throws inside run() and is stored as IS_MIX_ERROR.
			soxController = new SoxController(_ctx, new ShellCallback() {
				@Override
				public void processComplete(int exitValue) {

				}

				@Override
				public void shellOut(String shellLine) {

				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Log.d("MIX", "Start MIX ");
		// Never ends. An interrupt during sleep is swallowed, so interrupting the thread does not
		// stop the loop.
		while (true) {
			// Check in database list cần mix
			ArrayList<SongRecord> needMix = dbConnection.getAllRecordNotFinished();
			if (needMix != null && needMix.size() > 0) {
				//Loop list cần mix
				for (final SongRecord sr : needMix) {
					try {
						long totalMIXTime = new Date().getTime();
						List<String> mixParam = new ArrayList<>();
						//Get file ghi âm
						String filePath = sr.getPathRecord();
						File file = new File(filePath);
						//Get file gốc
						String oriFileName = FileHelper
								.getFileNameWithoutExtension(file.getName());
						// Cuts the name at the last underscore, so "song_abc_1700" becomes
						// "song_abc". A name without an underscore gives lastIndexOf -1, which
						// makes substring throw, and the catch below stores IS_MIX_ERROR.
						oriFileName = oriFileName.substring(0, oriFileName.lastIndexOf("_")); // Get ten file goc
						// The original track is taken as an .mp3 with that base name in the
						// recording's directory. For example, /r/song_abc_1700.wav gives
						// /r/song_abc.mp3, provided the helper strips the extension.
						String oriFilePath = file.getAbsolutePath().substring(0,
								file.getAbsolutePath().lastIndexOf(File.separator))
								+ File.separator + oriFileName + ".mp3";
						// add file goc de mix
						mixParam.add(oriFilePath);
						// add file ghi am de mix
						mixParam.add(sr.getPathRecord());

						long currentTimeMillis = System.currentTimeMillis();
						// The output goes next to the inputs with a timestamp suffix, such as
						// /r/song_abc_mixed_1700000000000.mp3, so its name differs from earlier
						// outputs.
						String outputfile = file.getAbsolutePath().substring(0,
								file.getAbsolutePath().lastIndexOf(File.separator))
								+ File.separator + oriFileName + "_mixed_"+currentTimeMillis+".mp3";

						// Get thoi gian bat dau mix
						long mStart = 0;
						// A missing, empty or non-numeric mixStart leaves mStart at 0, which makes
						// needReconvertFromLastMixStart true.
						if(sr.getMixStart() != null && !sr.getMixStart().equalsIgnoreCase("")) {
							try {
								mStart = Long.parseLong(sr.getMixStart());
							} catch (Exception e) {
							}
						}
						long mixStartMillis = System.currentTimeMillis();
						//Neu bat dau mix hoac mix ma khong dc nua tiep tuc mix lai tu dau
						if (sr.getState() == SongRecord.IS_DEFAULT
								|| (sr.getState() == SongRecord.IS_PROCESS && needReconvertFromLastMixStart(mStart))) {
							//Cap nhat trang thai dang mix vao database
							sr.setMixStart("" + mixStartMillis);
							sr.setState(SongRecord.IS_PROCESS);
							dbConnection.updateRecord(sr, sr.getId());
							String combineMix = soxController.combineMix(mixParam, outputfile);
							//combineMix la file da dc mix
							long mixEndMillis = System.currentTimeMillis();
							// A null or empty result from combineMix counts as a failed mix.
							// continue skips the upload step for this record.
							if(combineMix == null || combineMix.equalsIgnoreCase("")){
								sr.setMixEnd("" + mixEndMillis);
								sr.setState(SongRecord.IS_MIX_ERROR);
								dbConnection.updateRecord(sr, sr.getId());
								LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(Constant.ACTION_LISTEN_MIX));
								continue;
							}
							long timeTotal = new Date().getTime() - totalMIXTime;
							Log.d("MIX", "Total Time=" + (timeTotal/1000) +"s");
							//Cap nhat trang thai da mix vao database
							sr.setMixPath(combineMix);
							sr.setMixEnd("" + mixEndMillis);
							sr.setState(SongRecord.IS_MIXED);
							dbConnection.updateRecord(sr, sr.getId());
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(Constant.ACTION_LISTEN_MIX));
						}
						//Mix da xong hoac dang cho up ma qua 1 tieng roi thi se up lai
						if ((sr.getState() == SongRecord.IS_MIXED || (sr.getState() == SongRecord.IS_UPLOADING && needReconvertFromLastMixStart(mStart)))
								 && sr.getEnableShare() == SongRecord.IS_SHARE_RECORDED) {
							if (sr.getEnableShare() == SongRecord.IS_SHARE_RECORDED) {
								//Dang upload
								sr.setState(SongRecord.IS_UPLOADING);
								dbConnection.updateRecord(sr, sr.getId());
								//Se healt tai day vi muon bat dong bo (downupload) cho xem xong toi moi lam tiep
								//(ham ben trong la bat dong bo)
								uploadMix(sr, new UploadMixCallback(){

									@Override
									public void onSuccess(String recordId,
											String recordLink) {
										// Back to MIXED with enableShare set to IS_SHARE_MIXED.
										// The upload condition above is then false on later
										// passes.
										sr.setState(SongRecord.IS_MIXED);
										sr.setEnableShare(SongRecord.IS_SHARE_MIXED);
										sr.setRecordId(recordId);
										sr.setRecordLink(recordLink);
										dbConnection.updateRecord(sr, sr.getId());
										//TODO bắn broadcast trả về up thành công va gồm luôn dữ liệu như recordId, recordLink
										LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(Constant.ACTION_LISTEN_MIX));
									}

									@Override
									public void onError(int e) {
										// Neither branch above matches UPDATE_ERROR, so this loop
										// does not retry the upload.
										sr.setState(SongRecord.IS_UPDATE_ERROR);
										dbConnection.updateRecord(sr, sr.getId());
										LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(Constant.ACTION_LISTEN_MIX));
									}});
							}
						}
					} catch (Exception e) {
						// Any exception in either step marks the record IS_MIX_ERROR, even when
						// the mix itself had finished. That includes path parsing errors and a
						// null recordId in uploadMix.
						sr.setState(SongRecord.IS_MIX_ERROR);
						dbConnection.updateRecord(sr, sr.getId());
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(Constant.ACTION_LISTEN_MIX));
					}
				}
			}
			try {
				// Waits 10 000 ms between polls, including after an empty result.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * True when more than 3600 whole seconds have passed since mStart. The integer division
	 * floors, so 3 600 999 ms gives 3600 (not enough) and 3 601 000 ms gives 3601.
	 */
	private boolean needReconvertFromLastMixStart(long mStart) {
		long currentTimeMillis = System.currentTimeMillis();
		return (((currentTimeMillis - mStart) / 1000) > 60 * 60);
	}

	@Override
	public void start() {
		if (t == null) {
			Log.d("MIX", "Create and start mix thread");
			// run executes on this new Thread. The MixThread object itself is never started,
			// because super.start() is not called.
			t = new Thread(this);
			t.start();
		}
	}

	private void uploadMix(final SongRecord song, final UploadMixCallback callback){
		Log.d("MIX", "Upload mix file " + song.getMixPath());
		HashMap<String, String> params = new HashMap<String, String>();
		// Every upload sends an empty message and commit 1. record_id is added only when the
		// record already has a non-empty id.
		params.put("message","");
		params.put("commit","1");
		// recordId must not be null here, or equals throws a NullPointerException that run()
		// catches.
		if (!song.getRecordId().equals(""))
		{
			params.put("record_id",song.getRecordId());
		}

		HashMap<String, File> fileDataMap = new HashMap<String, File>();
		// The mixed file is sent as the multipart part named "file".
		fileDataMap.put("file",new File(song.getMixPath()));
		// Shared with the response callback, which may run on another thread. AtomicBoolean makes
		// the cleared flag visible to the waiting loop.
		final AtomicBoolean waitingResponse = new AtomicBoolean(true);
		ApiManager.getInstance().multipartRequest(Constant.API_UPLOAD_RECORD, params, fileDataMap, new ApiManager.CompleteListener() {
			@Override
			public void onResponse(ApiResponse responseData) {
				// A non-error response must carry JSON with the string keys record_id and
				// linkshare. A missing key throws JSONException and leads to onError(-1).
				if(!responseData.isError()) {
					String json = responseData.getData().toString();
					Log.d("MIX", "Upload json=" + json);
					try {
						JSONObject jObjt = new JSONObject(json);
						String recordId = jObjt.getString("record_id");
						String recordLink = jObjt.getString("linkshare");
						Log.d("MIX", "recordId="+recordId);
						if (callback != null) {
							callback.onSuccess(recordId, recordLink);
						}
					} catch (Exception e) {
						Log.d("MIX", e.toString());
						if (callback != null) {
							callback.onError(-1);
						}
					}
				} else {
					// The server's error code is passed to the callback unchanged.
					Log.d("MIX", "Upload mix file error " + responseData.getCode() + " " + responseData.getMessage());
					if (callback != null) {
						callback.onError(responseData.getCode());
					}
				}
				// Cleared only after the callback has run, which ends the wait loop that follows.
				// If onResponse is never called, uploadMix does not return.
				waitingResponse.set(false);
			}
		});

		// Block until the upload response arrives
		while (waitingResponse.get()){}
	}
}
