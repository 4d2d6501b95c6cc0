/*
 * Starts ConvertService on every broadcast it receives, whatever the intent's action or extras.
 */
package vn.fentavio.okara.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConvertReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, ConvertService.class));
	}

}
