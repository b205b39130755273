/*
 * Checks re-engagement from end to end on the mock server. Init and boot load the /rg config and
 * schedule an alarm; the alarm holds a wake lock and runs a service that posts the notification.
 * Malformed configs are refused, a negative start cancels the alarm, and failed loads are retried
 * with a counter kept in preferences. The dispatcher reads rg and rgStatus as each request
 * arrives, so a test can change them before it starts a load.
 */
package com.alrano.android.re;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.alrano.android.MockApi;
import com.alrano.android.track.AppTracker;

import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppReControllerTest extends MockApi {

	/**
	 * Registered as the launcher activity in the notification test, where the notification is
	 * expected to open it.
	 */
	public static class Launcher extends Activity {
	}

	/**
	 * reengagementstart is in seconds, so 3600 puts the alarm about one hour after now.
	 */
	private String rg = "{\"config\":{\"reengagementstart\":3600},\"message\":{\"title\":\"Hello\",\"body\":\"Come back\"}}";
	private int rgStatus = 200;

	@Before
	public void answerRg() {
		server.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest r) {
				// Every other path gets a 404 with the same body.
				return status(r.getPath().endsWith("/rg") ? rgStatus : 404).setBody(rg);
			}
		});
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("ALRANO", Context.MODE_PRIVATE);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Checks that the started intent targets the expected service, then creates the service and
	 * delivers the intent once with start id 1; idle() lets the results it posts run.
	 */
	private void runService(Class<? extends android.app.Service> service, Intent intent) {
		assertEquals(service.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		idle();
	}

	@Test
	public void initStoresTheKeyAndSetsTheAlarm() throws Exception {
		long now = System.currentTimeMillis();
		AppTracker.init(app, "key");
		idle();
		assertEquals("key", prefs().getString("A", null));
		// The key saved by init forms the path: the domain, then the key, then /rg.
		assertEquals("/key/rg", server.takeRequest().getPath());
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// 60 s of slack covers the time between now and the moment the alarm is set.
		assertEquals(now + 3600 * 1000, alarm.triggerAtTime, 60 * 1000);
		assertEquals(AppReEngagement.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootLoadsAgainAndSetsTheAlarm() throws Exception {
		prefs().edit().putString("A", "key").commit();
		// The key is already stored, so the boot path can load without init; the receiver starts
		// AppBootReceiverService, which this test runs by hand.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		runService(AppBootReceiverService.class, shadowOf(app).getNextStartedService());
		assertEquals("/key/rg", server.takeRequest().getPath());
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void alarmPostsTheNotification() throws Exception {
		ComponentName launcher = new ComponentName(app, Launcher.class);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		AppTracker.init(app, "key");
		idle();

		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		// The wake lock is held from the alarm firing until the service finishes, and it is
		// released afterwards.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		runService(AppReEngagementService.class, shadowOf(app).getNextStartedService());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(launcher, shadowOf(n.contentIntent).getSavedIntent().getComponent());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// After one posted notification, SD_ITERATION_COUNTER_AF reads 1.
		assertEquals(1, prefs().getInt("SD_ITERATION_COUNTER_AF", 0));
	}

	@Test
	public void configNeedsEveryKey() throws Exception {
		assertEquals("Come back", AppReController.fromJSONObject(new JSONObject(rg)).content);
		// Renaming message.body, or config, makes fromJSONObject return null.
		assertNull(AppReController.fromJSONObject(new JSONObject(rg.replace("body", "text"))));
		assertNull(AppReController.fromJSONObject(new JSONObject(rg.replace("config", "other"))));
	}

	@Test
	public void negativeStartCancelsTheAlarm() throws Exception {
		AppTracker.init(app, "key");
		idle();
		assertNotNull(alarms().peekNextScheduledAlarm());
		// A start of -1 seconds cancels the alarm that init set.
		rg = rg.replace("3600", "-1");
		new AppReController(app).loadReEngagement();
		idle();
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void failedLoadOnAlarmRetriesAndResetsAfterTwentyFiveAttempts() throws Exception {
		rgStatus = 500;
		prefs().edit().putString("A", "key").commit();
		long now = System.currentTimeMillis();
		runService(AppReEngagementService.class, new Intent(app, AppReEngagementService.class));
		// With /rg answering 500, the service makes two requests, posts no notification, records
		// attempt "1" and schedules a retry about 10 s out.
		assertEquals(2, server.getRequestCount());
		assertEquals("1", prefs().getString("SD_ALARM_ATTEMPTED_AF", null));
		assertEquals(now + 10 * 1000, alarms().peekNextScheduledAlarm().triggerAtTime, 5 * 1000);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// The attempt count is stored as a string and the interval in seconds; with 26 attempts
		// recorded, the counter goes back to "0" and the next alarm falls at the stored 3600 s
		// interval.
		prefs().edit().putString("SD_ALARM_ATTEMPTED_AF", "26").putLong("SD_ALARM_INTERVAL_AF", 3600).commit();
		runService(AppReEngagementService.class, new Intent(app, AppReEngagementService.class));
		assertEquals("0", prefs().getString("SD_ALARM_ATTEMPTED_AF", null));
		assertEquals(now + 3600 * 1000, alarms().peekNextScheduledAlarm().triggerAtTime, 60 * 1000);
	}

}
