/*
 * Tests the push-ad cycle end to end against a local AdServer that serves the JSON held in a temp
 * file. CyteVio.setNotification pings the server in the background, stores the answer in default
 * preferences and schedules one alarm for Push. Firing that alarm posts notification 1001. Tapping
 * the notification starts ShowPush, which requests the click URL and opens the landing page. The
 * end of a background ping is detected by polling ShadowLog for a CyteVio message, so logging is
 * switched on before every test.
 */
package com.cytevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** The push ads' ping and notification and click, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class PushAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shadow of the app's alarm manager, so scheduled alarms can be listed and fired by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Path adFile;
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        // Without this, HLog drops every message and awaitPing never sees the one it waits for.
        HLog.enableLog(true);
        // This id appears as ad_id and im in the request URLs the tests expect.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Each test gets its own copy, so a test that rewrites the ad leaves the source file under
        // stubs unchanged.
        adFile = Files.createTempFile("ad", ".json");
        Files.copy(Path.of("stubs/ad.json"), adFile, StandardCopyOption.REPLACE_EXISTING);
        server = new AdServer(adFile);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs setNotification's ping in the background, as the app does, until it has finished. */
    private void ping() throws InterruptedException {
        // Clearing first stops a message from an earlier ping from ending this wait.
        ShadowLog.clear();
        new CyteVio(app).setNotification();
        awaitPing();
    }

    private static void awaitPing() throws InterruptedException {
        // Polls every 10 ms for up to 1000 rounds, about ten seconds, then fails if the message
        // never came.
        for (int i = 0; i < 1000 && !logged("doInBackground Run"); i++) Thread.sleep(10);
        assertTrue(logged("doInBackground Run"));
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CyteVio")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** Fires the one alarm for Push, checking that it is due after the delay. */
    private void firePush(long delay) {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(Push.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Allows a minute either way, since the alarm's time was taken from the clock before this
        // call.
        assertEquals(System.currentTimeMillis() + delay, alarm.getTriggerAtMs(), 60 * 1000);
        alarms.fireAlarm(alarm);
        // Runs the work the fired alarm posted to the main looper before the test looks at the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pingStoresTheAdThatPushShowsThenPingsAgain() throws Exception {
        ping();
        String ping = server.requests.get(0);
        // Only the fixed prefix and suffix are checked; the b= and model values are not pinned.
        assertTrue(ping, ping.startsWith("/ads/?id=com.dordefen.narutolwp&ad_id=356938035643809&v=2&l=en&b="));
        assertTrue(ping, ping.contains("&model=") && ping.endsWith("&andv=35"));
        assertEquals("t42", prefs.getString("trackid", null));
        assertEquals("http://ads.example/landing", prefs.getString("url", null));

        firePush(0);
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("New wallpapers", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to see them", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.btn_star_big_on, notification.icon);

        ShadowLog.clear();
        // firePush again requires exactly one alarm, so the first firing must have left just this
        // later one in place.
        firePush(4 * 60 * 60 * 1000L);  // type 1 now: pings again
        awaitPing();
        // Index 0 was the first ping; a second request shows the alarm led back to the server.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void anAdNotToShowPostsNothing() throws Exception {
        // Rewritten before the ping, so the server answers with this instead of the copied ad.
        Files.writeString(adFile, "{\"show\": \"0\"}");
        ping();
        firePush(0);
        // The alarm is still scheduled and fired; it is the show value of 0 that keeps
        // notification 1001 from appearing.
        assertNull(shadowOf(notifications).getNotification(1001));
    }

    @Test
    public void withoutTheServerNothingIsStoredOrPosted() throws Exception {
        // Stopped before the ping, so the ping cannot connect.
        server.stop();
        ping();
        assertTrue(logged("Notification will not be loaded - no internet connection"));
        assertFalse(prefs.contains("show"));
        // With no answer stored, no alarm for Push is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void tappingTheNotificationOpensTheAdAndRegistersTheClick() throws Exception {
        ping();
        firePush(0);
        Notification notification = shadowOf(notifications).getNotification(1001);
        // The intent the notification would send, reused as ShowPush's starting intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        ShowPush activity = Robolectric.buildActivity(ShowPush.class, tap).create().get();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://ads.example/landing", view.getDataString());
        // The click request is made while ShowPush is created, so it follows the ping at index 0.
        assertEquals("/ads/x.php?id=com.dordefen.narutolwp&im=356938035643809&trackid=t42", server.requests.get(1));
        // ShowPush finishes itself during create, after starting the view intent.
        assertTrue(activity.isFinishing());
    }
}
