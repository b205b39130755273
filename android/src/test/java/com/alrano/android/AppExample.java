/*
 * No executor is overridden here, so requests run on background threads, and the results they post
 * wait on the main looper until the loop below idles it. The session posts an OPEN event, asks for
 * the "welcome" module and tries to turn the answer into an ad, then reports the alarm that init
 * scheduled.
 */
package com.alrano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alrano.android.listener.AppListener;
import com.alrano.android.module.AppAd;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * An app's use of the SDK, run under Robolectric against the server at alrano.domains (see the
 * README): start, an OPEN event, a module turned into an ad, and the re-engagement alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

	/**
	 * Set by the listener; it stays null when no answer or no valid ad arrives.
	 */
	private AppAd ad;
	private boolean answered;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppTracker.init(app, "example-key");
		AppRequest.request(app, AppRequest.TYPE.OPEN, "example-key", "session-1", 0L, 0L);
		AppRequest.requestModule(app, AppRequest.TYPE.MODULE, "", "example-key", "welcome", new AppListener() {
			public void onServerSync(ArrayList<String> result) {
				answered = true;
				try {
					// A null result makes get(0) throw, which lands in the catch and prints "No
					// ad".
					ad = AppAd.createWithJsonData(new JSONObject(result.get(0)));
				} catch (Exception e) {
					System.out.println("No ad: " + result);
				}
			}
		});

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// the app's main loop: run what the finished tasks post to it
		for (int i = 0; i < 200 && (!answered || shadowOf(alarms).peekNextScheduledAlarm() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Ad: " + ad);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		System.out.println("Re-engagement alarm: " + (alarm == null ? "none" : new Date(alarm.triggerAtTime)));
	}

}
