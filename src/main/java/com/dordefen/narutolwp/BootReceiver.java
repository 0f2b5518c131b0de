/*
 * Handles a received broadcast by calling setNotification on a new CyteVio, then schedules
 * AlarmManager to start Services repeatedly.
 */
package com.dordefen.narutolwp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytevio.CyteVio;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
	PendingIntent pintent;
	Intent intent;
	@Override
	public void onReceive(Context context, Intent receivedIntent) 
	{
		new CyteVio(context).setNotification();
		
	      Calendar cal = Calendar.getInstance();
	      cal.setTimeInMillis(System.currentTimeMillis());
	      // Adding 12 to Calendar.HOUR moves the first trigger 12 hours past the current time, so
	      // a broadcast received at 08:00 first fires at 20:00.
	      cal.add(Calendar.HOUR, 12);
	      intent = new Intent(context, Services.class);
	      // The explicit intent and request code 0 identify the pending intent, and RTC_WAKEUP
	      // fires at wall-clock time even if the device is asleep.
	      pintent = PendingIntent.getService(context, 0, intent, 0);
	      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	      // Start the service every hour, beginning 12 hours from now.
	      
	      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pintent);
	}
	
}
