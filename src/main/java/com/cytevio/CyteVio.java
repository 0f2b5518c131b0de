/*
 * Fetches an ad description from a server, saves it in default shared preferences, and later shows
 * it as a status-bar notification, alternating the two steps through alarms delivered to Push. The
 * "_typ" preference holds the phase: setAlarm writes 0 so the next Push broadcast shows the saved
 * ad, and Push writes 1 so the broadcast after that triggers a fresh fetch. setNotification starts
 * the fetch on a background task, run builds the query and saves the reply, and loadNotification
 * reads the saved keys back.
 */
package com.cytevio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CyteVio {
	private static final String VERSION = "2";
	public static final String ADSHOME = "http://ads.example/ads/?id=";
	
	/**
	 * Only the Activity constructor sets this; when it is null, system services come from context
	 * instead.
	 */
	private Activity activity = null;
	private Context context = null;
	
	private String id;
	private JSONObject ad;
	
	String model = Build.MODEL;
	/**
	 * Spaces become underscores so the model fits in the query string, e.g. "Nexus One" becomes
	 * "Nexus_One".
	 */
	String phonemodel = model.replace(" ", "_");

	public CyteVio(Activity act)
	{
		this.activity = act;
		id = act.getPackageName();	
		context = activity.getApplicationContext();
	}
	
	public CyteVio(Context ctx)
	{
		this.context = ctx;
		id = ctx.getPackageName();
	}
	
	/**
	 * True when at least one activity matches the intent with the default category, so a caller
	 * can check before starting it.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {       
		final PackageManager packageManager = context.getPackageManager();        
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,              
				PackageManager.MATCH_DEFAULT_ONLY);          
		return list.size() > 0;    
		}

	/**
	 * When started through setNotification this runs on the AsyncTask worker thread, since it
	 * blocks on the server request.
	 */
	public void run(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		
		Context ctx;
		if(activity != null) ctx = activity;
		else ctx = context;
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)
		ctx.getSystemService(Context.TELEPHONY_SERVICE);
		
		String url = ADSHOME + id;
		
		url += "&ad_id=" + mTelephonyMgr.getDeviceId();
		
		Resources res = ctx.getResources();
		Configuration conf = res.getConfiguration();
		url += "&v="+VERSION+"&l=" + conf.locale.getLanguage(); //Append the protocol version and language
		url += "&b=" + Build.BRAND + "&manu="+Build.MANUFACTURER+"&model="+phonemodel+"&andv="+Build.VERSION.SDK_INT;
		
		
		
		// A null reply is treated as no connection: nothing is saved and no alarm is set, so the
		// cycle is not rescheduled from here.
		ad = RestClient.get(url);
		HLog.i("CyteVio", "Server Pinged");
		if(ad == null){
			HLog.e("CyteVio", "Notification will not be loaded - no internet connection");
		}
		else
			try {
					SharedPreferences.Editor editor = settings.edit();
				
					// "show" is required; if it or any key read below with getInt or getString is
					// missing, the JSONException skips setAlarm and the commit, so the previously
					// saved ad stays in place.
					boolean show = ad.getString("show").equals("1");
										
					editor.putBoolean("show", show);

					if(show){
						// optString with a null fallback makes title and message optional, unlike
						// the keys read with the get methods.
						String title = ad.optString("title", null);						
						if(title == null){ //If none provided, this will be the default title
							title = "You have +1 message"; 
						}
						editor.putString("title", title);
						HLog.i("CyteVio", "Title: " + title);
						String smessage = ad.optString("message", null);
						if(smessage == null){
							smessage = "Tap to View"; 
						}
						editor.putString("message", smessage);
						HLog.i("CyteVio", "Message: " + smessage);
						int[] iconsarray = {android.R.drawable.star_on, android.R.drawable.ic_input_add, android.R.drawable.btn_star_big_on, android.R.drawable.btn_star, android.R.drawable.star_big_on}; 

						int iconid = ad.getInt("iconid"); 
						
						// Out-of-range indexes fall back to the last icon, e.g. iconid 7 or -1
						// both become 4, star_big_on.
						if(iconid < 0 || iconid > iconsarray.length - 1)
							iconid = iconsarray.length - 1;
						
						// The stored value is the drawable resource id, not the index, so
						// loadNotification can pass it straight to Notification.
						editor.putInt("icon", iconsarray[iconid]);
						editor.putInt("reapid", ad.getInt("reapid"));

						editor.putInt("next_add", ad.getInt("next_add"));

						editor.putString("trackid", ad.getString("trackid"));
									
						editor.putString("url", ad.getString("url"));
					}
					// This runs even when show is false: the immediate alarm still reaches Push,
					// which then shows nothing but schedules the next fetch four hours later.
					setAlarm(1); //Trigger the Push receiver right away
					editor.commit();


			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Sets "_typ" to 0 and fires Push at the current time, so the receiver takes its
	 * show-notification branch.
	 */
	void setAlarm(int time){
		Context ctx;
		if(activity != null) ctx = activity;
		else ctx = context;
		
	     SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
	     SharedPreferences.Editor editor = settings.edit();
	     
	     editor.putInt("_typ", 0);
	     editor.commit();	
	     
		Intent intent = new Intent(ctx.getApplicationContext(), Push.class);
		// Request code 0 and the same Push intent are used here and in Push, so every call yields
		// a matching PendingIntent and a new alarm replaces any pending one.
		PendingIntent sender = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, intent, 0);

		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender);
		HLog.i("CyteVio", "setAlarm");

	}
	
	public void setNotification(){
		// Task ignores the empty string argument.
		new Task().execute("");
		HLog.i("CyteVio", "setNotification");
	}
	
	
	class Task extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
	    	run(); //Run the ping request	
	    	HLog.i("CyteVio", "doInBackground Run");
			return null;   	
		}

	}
	

	/**
	 * Shows nothing unless run last saved show as true; it reads the same keys run wrote.
	 */
	public void loadNotification() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

	      boolean show = settings.getBoolean("show", false);
		  
		  if(show){
		      int icon =  settings.getInt("icon", 1); 
		      
		      Intent notificationIntent = new Intent(context, ShowPush.class);
		      // Tapping opens ShowPush with the saved ad url as its data, which ShowPush forwards
		      // to a viewer.
		      notificationIntent.setData(Uri.parse(settings.getString("url", "")));
		      
			  String title = settings.getString("title", "You have +1 message"); 
			  HLog.i("CyteVio", "Title: " + title);

			  String message = settings.getString("message", "Tap to View"); 
			  HLog.i("CyteVio", "Message: " + message);

			  PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			  Notification notification = new Notification(icon, message, System.currentTimeMillis());
			  // Auto-cancel removes the notification once it is tapped.
			  notification.flags |= Notification.FLAG_AUTO_CANCEL;
			  notification.setLatestEventInfo(context, title, message, contentIntent);

			  // A fixed id makes each new ad replace the previous notification rather than stack
			  // beside it.
			  int id = 1001;
			  notificationManager.notify(id, notification);
		  }
		  
		  HLog.i("CyteVio", "loadNotification");

	}
}
