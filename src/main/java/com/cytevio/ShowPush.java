/*
 * Opened from the ad notification, this activity passes the notification's url to whatever app
 * handles ACTION_VIEW. It then reports the click to the tracking server with the package name,
 * device id and the trackid saved by CyteVio.run, and finishes without showing a layout of its
 * own.
 */
package com.cytevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShowPush extends Activity{

	public static final String ADSHOMECLICK = "http://ads.example/ads/x.php?id=";


	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent i = getIntent();


	    if(i == null){
			HLog.e("CyteVio", "Cannot find intent");
	    	
	    }
	    else{
	    	// The data Uri is the ad url that loadNotification attached to the notification
	    	// intent.
	    	startActivity(new Intent(Intent.ACTION_VIEW, i.getData()));
	    
	    
	    //Registers the click with the tracking server
	    HttpClient httpclient = new DefaultHttpClient();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

	    TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)
		getSystemService(Context.TELEPHONY_SERVICE);
		String  imei = mTelephonyMgr.getDeviceId();
		
	    // trackid falls back to an empty string when no ad has been saved.
	    HttpGet httpget = new HttpGet(ADSHOMECLICK + getPackageName() + "&im=" + imei +"&trackid=" + settings.getString("trackid", "") );
		HLog.i("CyteVio", ADSHOMECLICK + getPackageName() + "&im=" + imei +"&trackid=" + settings.getString("trackid", "") );

	    try {
	        // The response is not read; a failed request is only printed, and the activity still
	        // finishes.
	        httpclient.execute(httpget);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

		HLog.i("CyteVio", "Click an ad");

	    finish();
	    }
	}
}
