/*
 * Starts RebootService under a wake lock for every broadcast it receives, passing no extras.
 */
package fr.melnotia.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import fr.melnotia.service.RebootService;

public class RebootReceiver extends WakefulBroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){

		Intent intentService = new Intent(context, RebootService.class);

		startWakefulService(context, intentService);
	}

}
