/*
 * Robolectric tests that drive the gallery activity, the settings dialog, the boot broadcast and
 * the Services service, then read the effects back through shadows. Airpush calls are checked as
 * log lines under the tag "Airpush", alarms come from the shadow AlarmManager, and the boot ping
 * is checked against requests recorded by a local AdServer. The boot test must start that server
 * before broadcasting, and it stops the server in finally so that port 80 is freed even when an
 * assertion fails.
 */
package com.dordefen.narutolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** More apps, the hourly alarm and the push notifications start. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The Airpush stand-in's log lines. */
    private static List<String> airpushCalls() {
        List<String> calls = new ArrayList<>();
        // Keeps only the message text, in log order, so callers match whole strings such as
        // "startSmartWallAd for com.dordefen.narutolwp".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Airpush")) calls.add(item.msg);
        return calls;
    }

    /** The alarms that start Services: there must be exactly one, repeating hourly from 12 hours on. */
    private void assertOneHourlyAlarmFromTwelveHoursOn() {
        List<ScheduledAlarm> services = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms whose saved intent targets another component are skipped, so only Services alarms
        // are counted.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (Services.class.getName().equals(intent.getComponent().getClassName())) services.add(alarm);
        }
        assertEquals(1, services.size());
        ScheduledAlarm alarm = services.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The interval must be 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
        long twelveHours = 12 * 60 * 60 * 1000L;
        // The trigger time may be up to 60,000 ms from now plus 43,200,000 ms; an alarm set 2 s
        // before this check is off by only 2,000 ms and passes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - twelveHours) < 60 * 1000L);
    }

    @Test
    public void moreAppsShowsTheSmartWallAdFromTheGalleryAndTheSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_more_apps).performClick();
        // Uses contains because gallery setup also logs startPushNotification.
        assertTrue(airpushCalls().contains("startSmartWallAd for com.dordefen.narutolwp"));

        // Clearing the log means the gallery's earlier line cannot satisfy the settings check.
        ShadowLog.clear();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings shows its dialog during setup; the latest dialog is the one that holds the
        // button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.more_apps_button).performClick();
        assertTrue(airpushCalls().contains("startSmartWallAd for com.dordefen.narutolwp"));
        assertFalse(dialog.isShowing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bootAndGallerySetTheHourlyAlarmAndBootPings() throws Exception {
        Path ad = Files.createTempFile("ad", ".json");
        Files.writeString(ad, "{\"show\": \"0\"}");
        AdServer server = new AdServer(ad);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Runs the queued main-looper work so the boot receiver has set the alarm before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertOneHourlyAlarmFromTwelveHoursOn();
            // The ping stores what the server answered once it is over.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Polls for up to about 10 s (1000 × 10 ms) while the ping writes "show", and gives up
            // without failing.
            for (int i = 0; i < 1000 && !prefs.contains("show"); i++) Thread.sleep(10);
            // If no request arrived, get(0) throws; the trailing "&" requires more query
            // parameters after the id.
            assertTrue(server.requests.get(0).startsWith("/ads/?id=com.dordefen.narutolwp&"));
        } finally {
            server.stop();
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        // Still exactly one alarm, so the gallery's alarm must replace the one set at boot rather
        // than add a second.
        assertOneHourlyAlarmFromTwelveHoursOn();
    }

    @Test
    public void servicesShowsTheSmartWallAdAndStops() {
        Services service = Robolectric.setupService(Services.class);
        // Whole-list equality: the service makes exactly one Airpush call.
        assertEquals(List.of("startSmartWallAd for com.dordefen.narutolwp"), airpushCalls());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void galleryStartsThePushNotifications() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The push start must pass false as its flag.
        assertTrue(airpushCalls().contains("startPushNotification(false) for com.dordefen.narutolwp"));
    }
}
