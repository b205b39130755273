/*
 * Runs the same kinds of checks on the shared MockApi setup. The differences show in module
 * answers, which arrive reparsed as JSON or as null, and in init, whose /rg answer comes from the
 * response queue rather than a dispatcher.
 */
package com.alrano.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alrano.android.MockApi;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The request module's own AppRequest, which this module compiles in place of the android module's.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRequestTest extends MockApi {

	@Test
	public void openEventReachesEvent() throws Exception {
		server.enqueue(status(200));
		AppRequest.request(app, AppRequest.TYPE.OPEN, "key", "s1", 5L, 6L);
		idle();
		RecordedRequest open = server.takeRequest();
		assertEquals("/key/event", open.getPath());
		JSONObject ref = ref(open);
		// The device object rides along as "d", with the package name under "p".
		assertEquals(app.getPackageName(), ref.getJSONObject("d").getString("p"));
		assertEquals("open", ref.getJSONArray("e").getJSONObject(0).getString("n"));
	}

	@Test
	public void batchesMadeTogetherEachReachTheirPathAndTheListener() throws Exception {
		JSONArray installs = new JSONArray("[{\"n\":\"i\"}]");
		JSONArray events = new JSONArray("[{\"n\":\"a\"}]");
		server.enqueue(status(200));
		server.enqueue(status(200));
		Result result = new Result();
		List<Runnable> held = holdTasks();
		// install accepts a null listener; only the batch request's listener is checked.
		AppRequest.install(app, "key", installs, null);
		AppRequest.request(app, "key", events, result);
		for (Runnable task : held) {
			task.run();
		}
		idle();
		RecordedRequest install = server.takeRequest();
		assertEquals("/key/install", install.getPath());
		assertEquals(installs.toString(), ref(install).getJSONArray("e").toString());
		RecordedRequest batch = server.takeRequest();
		assertEquals("/key/event", batch.getPath());
		assertEquals(events.toString(), ref(batch).getJSONArray("e").toString());
		assertTrue(result.called);
		assertNull(result.result);
	}

	@Test
	public void moduleJsonReachesTheListenerAndOtherTextGivesNull() throws Exception {
		server.enqueue(status(200).setBody("{\"html\":\"<p>\"}"));
		server.enqueue(status(200).setBody("not json"));
		Result json = new Result();
		Result text = new Result();
		// Each request is idled before the next, so the two queued bodies meet them in order.
		AppRequest.requestModule(app, AppRequest.TYPE.MODULE, "u", "key", "start", json);
		idle();
		AppRequest.requestModule(app, AppRequest.TYPE.MODULE, "u", "key", "start", text);
		idle();

		RecordedRequest module = server.takeRequest();
		assertEquals("/key/appmodule", module.getPath());
		assertEquals("start", ref(module).getJSONObject("m").getString("p"));
		// The answer is reparsed, so the listener gets JSONObject.toString() with no trailing line
		// break; text that is not JSON gives a call with null.
		assertEquals(Arrays.asList(new JSONObject("{\"html\":\"<p>\"}").toString()), json.result);
		assertTrue(text.called);
		assertNull(text.result);
	}

	@Test
	public void unsentActionsAreStoredAndRetriedInTheNextBatch() throws Exception {
		// /rg answers 404 and other paths 500 until trackStatus changes.
		initWithTracking();
		String track = server.url("/track").toString();
		AppRequest.requestBatchAction(app, track, null, "key", false, null);
		idle();
		ArrayList<String> stored = AppTracker.loadActions();
		assertEquals(1, stored.size());
		String action = stored.get(0);
		assertTrue(action.startsWith(track + "=;+;="));

		// the real-time retries go to the new action; neither is sent, and both are stored
		String track2 = server.url("/new").toString();
		int before = server.getRequestCount();
		// The list stored by the first batch goes along with the new real-time action.
		AppRequest.requestBatchAction(app, track2, stored, "key", true, null);
		idle();
		// Ten attempts at the new action and one at the stored one make eleven requests.
		assertEquals(before + 11, server.getRequestCount());
		stored = AppTracker.loadActions();
		assertEquals(2, stored.size());
		// The new action is stored in front, with the older one behind it.
		assertTrue(stored.get(0).startsWith(track2 + "=;+;="));
		assertEquals(action, stored.get(1));

		trackStatus[0] = 200;
		before = server.getRequestCount();
		// At 200, the new action goes first and the stored one second.
		AppRequest.requestBatchAction(app, track2, new ArrayList<String>(Arrays.asList(action)), "key", true, null);
		idle();
		// Skipping every earlier request and the first new one leaves the stored action, whose
		// ma.ts keeps the time it was made with.
		for (int i = 0; i <= before; i++) {
			server.takeRequest();
		}
		assertEquals(time(action), ref(server.takeRequest()).getJSONObject("ma").getString("ts"));
		assertTrue(AppTracker.loadActions().isEmpty());

		// with no connection nothing is posted, and the new action is stored
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppRequest.requestBatchAction(app, track2, null, "key", true, null);
		idle();
		// before still counts up to the batch above, which sent two requests; offline adds none.
		assertEquals(before + 2, server.getRequestCount());
		assertEquals(1, AppTracker.loadActions().size());
	}

	@Test
	public void actionBatchesMadeTogetherEachSendTheirOwn() throws Exception {
		initWithTracking();
		trackStatus[0] = 200;
		int before = server.getRequestCount();
		List<Runnable> held = holdTasks();
		// Both tasks exist before either runs, and at 200 each sends one request.
		AppRequest.requestBatchAction(app, server.url("/a").toString(), null, "key", true, null);
		AppRequest.requestBatchAction(app, server.url("/b").toString(), null, "key", false, null);
		for (Runnable task : held) {
			task.run();
		}
		idle();
		assertEquals(before + 2, server.getRequestCount());
	}

	@Test
	public void initReadsTheReEngagementAnswerAndSetsTheAlarm() throws Exception {
		// With no dispatcher set, the /rg request takes this queued answer, and 3600 s puts the
		// alarm about an hour out.
		server.enqueue(status(200).setBody("{\"config\":{\"reengagementstart\":3600},\"message\":{\"title\":\"Hello\",\"body\":\"Come back\"}}"));
		long now = System.currentTimeMillis();
		AppTracker.init(app, "key");
		idle();
		assertEquals("/key/rg", server.takeRequest().getPath());
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// 60 s of slack covers the time spent before the alarm is set.
		assertEquals(now + 3600 * 1000, alarm.triggerAtTime, 60 * 1000);
	}

	@Test
	public void crashReportFailingOnEveryDomainGivesOne() throws Exception {
		// Both URLs refuse connections, so the listener gets the error code "1".
		AppConstants.DOMAINS = new String[] { deadDomain(), deadDomain() };
		Result result = new Result();
		AppRequest.crashReport(app, "key", new JSONArray("[\"trace\"]"), result);
		idle();
		assertEquals(Arrays.asList("1"), result.result);
	}

}
