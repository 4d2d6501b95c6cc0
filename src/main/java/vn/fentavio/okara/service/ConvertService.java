package vn.fentavio.okara.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ConvertService extends Service {
	private MixThread mixThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		try {
			// A restart of this sticky service hands a null intent.
			if (intent != null)
				intent.getExtras();
			Log.d("MIX", "Mix service started");
			// One MixThread per service; a later start command meets its start guard.
			if (mixThread == null)
				mixThread = new MixThread(getApplicationContext());
			mixThread.start();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("Convert Service onDestroy", "onDestroy");
		super.onDestroy();

	}
}
