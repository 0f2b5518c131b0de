/*
 * Started by the repeating alarm that the main activity schedules, it opens an Airpush smart wall
 * ad when created and then stops itself.
 */
package com.dordefen.narutolwp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.airpush.android.Airpush;

public class Services extends Service {
    Airpush airpush;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        airpush = new Airpush(getApplicationContext());
        airpush.startSmartWallAd();

        stopSelf();
    }
}
