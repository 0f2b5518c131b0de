/*
 * Stand-in for the Airpush ad SDK (com.airpush.android), which no registry serves. It shows no
 * ads: each call only writes one line to android's log naming the call and the package it serves.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {
	private final Context context;

	public Airpush(Context context) {
		this.context = context;
	}

	public void startPushNotification(boolean test) {
		Log.i("Airpush", "startPushNotification(" + test + ") for " + context.getPackageName());
	}

	public void startSmartWallAd() {
		Log.i("Airpush", "startSmartWallAd for " + context.getPackageName());
	}
}
