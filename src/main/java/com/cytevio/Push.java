/*
 * Receives the alarms that drive the ad cycle and branches on the "_typ" preference. On 0 it shows
 * the ad saved by the last fetch, sets "_typ" to 1 and schedules itself four hours later. On 1 it
 * starts a new fetch, whose run sets "_typ" back to 0 and fires this receiver again at once.
 */
package com.cytevio;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Push extends BroadcastReceiver {
	NotificationManager manager;

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		try{	

		     int typ = settings.getInt("_typ",0);

		     if(typ == 0)
		     {
					CyteVio cytevio = new CyteVio(context);
					cytevio.loadNotification(); //Load notification from the previous run

				// Schedule the next server ping

				Intent intent = new Intent(context.getApplicationContext(), Push.class);
				
			     SharedPreferences.Editor editor = settings.edit();			     
			     // This is committed before the alarm is set, so the next broadcast takes the
			     // fetch branch.
			     editor.putInt("_typ", 1);
			     editor.commit();	

				PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);		
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				
				// 14400000 ms is 4 × 60 × 60 × 1000; the matching PendingIntent replaces any alarm
				// already pending for Push.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000L, sender); //4 hours from now
				
				HLog.i("CyteVio", "Next");

		     }
		     else
		     {
					CyteVio cytevio = new CyteVio(context);
					cytevio.setNotification(); //Load the latest ad from the server
		     }

		}
		catch(Exception e)
		{
			// Any failure in either branch is only logged, so a thrown exception leaves no new
			// alarm and the cycle stops until something schedules Push again.
			e.printStackTrace();
			HLog.d("CyteVio", "Exception Push.class - " + e.getMessage());
		}
	}

}
