/*
 * Forwards an alarm broadcast to RingtonePlayingService and copies its "state", "position" and
 * "alarmId" extras. When an extra is absent, the defaults are false, 0 and 0. startWakefulService
 * keeps a wake lock held until the service completes the wakeful intent.
 */
package fr.melnotia.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import fr.melnotia.service.RingtonePlayingService;

public class AlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){

		boolean state = intent.getBooleanExtra("state",false);
		int position = intent.getIntExtra("position", 0);
		long alarmId = intent.getLongExtra("alarmId",0);

		Intent intentService = new Intent(context, RingtonePlayingService.class);
		intentService.putExtra("state", state);
		intentService.putExtra("position", position);
		intentService.putExtra("alarmId",alarmId);

		startWakefulService(context, intentService);
	}
}
