/*
 * Maps the notification actions "snoozeIntent" and "dismissIntent" to a start of
 * RingtonePlayingService, with a "snooze" or "dismiss" extra set to true. Other actions are
 * ignored, and no wake lock is taken here.
 */
package fr.melnotia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.melnotia.service.RingtonePlayingService;

public class NotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){
		if(intent.getAction().equals("snoozeIntent")){
			Intent intentService = new Intent(context, RingtonePlayingService.class);
			intentService.putExtra("snooze", true);
			context.startService(intentService);
		}
		if(intent.getAction().equals("dismissIntent")){
			Intent intentService = new Intent(context, RingtonePlayingService.class);
			intentService.putExtra("dismiss", true);
			context.startService(intentService);
		}
	}
}
