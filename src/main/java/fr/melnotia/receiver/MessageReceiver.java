/*
 * Starts MessageService under a wake lock for every broadcast it receives. The incoming action and
 * extras are not passed on.
 */
package fr.melnotia.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import fr.melnotia.service.MessageService;

public class MessageReceiver extends WakefulBroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){

		Intent intentService = new Intent(context, MessageService.class);

		startWakefulService(context, intentService);
	}
}
