package vn.fentavio.okara.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ConvertService extends Service {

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
			intent.getExtras();
			Log.d("MIX", "Mix service started");
			// A new MixThread is made on every start command; its start guard only applies per
			// instance.
			new MixThread(getApplicationContext()).start();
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
