/*
 * Checks the android module's AppRequest against a MockWebServer: the path each kind of request
 * posts to, what the decrypted "ref" JSON carries, how listeners are called, and how tracking
 * actions are retried, stored and sent again. Tasks run inline unless holdTasks is used, and
 * idle() runs what they post back.
 */
package com.alrano.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alrano.android.MockApi;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRequestTest extends MockApi {

	@Test
	public void eventsReachEventAndInstall() throws Exception {
		// One 200 per request; the queue answers them in order.
		server.enqueue(status(200));
		server.enqueue(status(200));
		AppRequest.request(app, AppRequest.TYPE.OPEN, "key", "s1", 5L, 6L);
		// The values map to n, cv, g, v, r, c and ct in this order, and the last long becomes tsl;
		// in the OPEN call above, the first long becomes tso.
		AppRequest.request(app, AppRequest.TYPE.INSTALL, "key", "s2", "buy", 1.5F, "gold", 3, "r", "EUR", "real", 7L, 8L);
		idle();

		RecordedRequest open = server.takeRequest();
		assertEquals("/key/event", open.getPath());
		JSONObject ref = ref(open);
		assertEquals(app.getPackageName(), ref.getJSONObject("d").getString("p"));
		JSONObject e = ref.getJSONArray("e").getJSONObject(0);
		assertEquals("open", e.getString("n"));
		assertEquals("s1", e.getString("sid"));
		// getString also returns numbers as text, so 5L compares as "5".
		assertEquals("5", e.getString("tso"));

		RecordedRequest install = server.takeRequest();
		assertEquals("/key/install", install.getPath());
		e = ref(install).getJSONArray("e").getJSONObject(0);
		assertEquals("buy", e.getString("n"));
		assertEquals("3", e.getString("v"));
		assertEquals("1.5", e.getString("cv"));
		assertEquals("gold", e.getString("g"));
		assertEquals("EUR", e.getString("c"));
		assertEquals("real", e.getString("ct"));
		assertEquals("r", e.getString("r"));
		assertEquals("8", e.getString("tsl"));
	}

	@Test
	public void batchesReachTheirPathsAndTheListener() throws Exception {
		JSONArray installs = new JSONArray("[{\"n\":\"a\"},{\"n\":\"b\"}]");
		JSONArray events = new JSONArray("[{\"n\":\"c\"}]");
		server.enqueue(status(200));
		server.enqueue(status(200));
		Result installed = new Result();
		Result sent = new Result();
		// both are made before either runs, and each sends its own events
		List<Runnable> held = holdTasks();
		AppRequest.install(app, "key", installs, installed);
		AppRequest.request(app, "key", events, sent);
		for (Runnable task : held) {
			task.run();
		}
		idle();

		RecordedRequest install = server.takeRequest();
		assertEquals("/key/install", install.getPath());
		assertEquals(installs.toString(), ref(install).getJSONArray("e").toString());
		RecordedRequest event = server.takeRequest();
		assertEquals("/key/event", event.getPath());
		assertEquals(events.toString(), ref(event).getJSONArray("e").toString());
		// Both listeners are called, each with null for success.
		assertTrue(installed.called && sent.called);
		assertNull(installed.result);
		assertNull(sent.result);
	}

	@Test
	public void moduleBodyReachesTheListener() throws Exception {
		server.enqueue(status(200).setBody("{\"html\":\"<p>\"}"));
		Result result = new Result();
		assertTrue(AppRequest.requestModule(app, AppRequest.TYPE.MODULE, "u", "key", "", result));
		idle();

		RecordedRequest module = server.takeRequest();
		assertEquals("/key/appmodule", module.getPath());
		// An empty placement is sent as "welcome".
		assertEquals("welcome", ref(module).getJSONObject("m").getString("p"));
		// The listener gets the body as one item, followed by a line break.
		assertEquals(Arrays.asList("{\"html\":\"<p>\"}\n"), result.result);
	}

	@Test
	public void unsentActionIsStoredAndHandedToTheNextBatch() throws Exception {
		// /rg gets 404 and every other path gets 500, so the action below fails and is stored.
		initWithTracking();
		String track = server.url("/track").toString();
		AppRequest.requestBatchAction(app, track, null, "key", false, null);
		idle();

		ArrayList<String> stored = AppTracker.loadActions();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).startsWith(track + "=;+;="));
		// loadActions clears what it returns, so a second read is empty.
		assertTrue(AppTracker.loadActions().isEmpty());

		trackStatus[0] = 200;
		String storedTime = time(stored.get(0));
		int before = server.getRequestCount();
		// Now at 200, the new /new action and the stored /track action are both sent: two
		// requests.
		AppRequest.requestBatchAction(app, server.url("/new").toString(), stored, "key", true, null);
		idle();
		assertEquals(before + 2, server.getRequestCount());
		// Skips every earlier request and the first of the two new ones, which leaves the stored
		// action, sent with its original time in ma.ts.
		for (int i = 0; i <= before; i++) {
			server.takeRequest();
		}
		RecordedRequest old = server.takeRequest();
		assertEquals("/track", old.getPath());
		assertEquals(storedTime, ref(old).getJSONObject("ma").getString("ts"));
		assertTrue(AppTracker.loadActions().isEmpty());
	}

	@Test
	public void realTimeRetryIsForTheNewActionAndStoredOnesComeBack() throws Exception {
		initWithTracking();
		String old = server.url("/old").toString() + "=;+;=1";
		int before = server.getRequestCount();
		String track = server.url("/new").toString();
		// At 500 the real-time action is tried ten times and the stored one once, for eleven
		// requests; both are stored again, with the new action first.
		AppRequest.requestBatchAction(app, track, new ArrayList<String>(Arrays.asList(old)), "key", true, null);
		idle();
		assertEquals(before + 11, server.getRequestCount());
		ArrayList<String> stored = AppTracker.loadActions();
		assertEquals(2, stored.size());
		assertTrue(stored.get(0).startsWith(track + "=;+;="));
		// The stored action comes back unchanged, still with time 1.
		assertEquals(old, stored.get(1));

		// with no connection nothing is posted, and the new action is stored
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppRequest.requestBatchAction(app, track, null, "key", true, null);
		idle();
		// Offline, nothing is posted; the earlier loadActions cleared the list, so only the new
		// action is there.
		assertEquals(before + 11, server.getRequestCount());
		assertEquals(1, AppTracker.loadActions().size());
	}

	@Test
	public void actionBatchesMadeTogetherEachSendTheirOwn() throws Exception {
		initWithTracking();
		trackStatus[0] = 200;
		int before = server.getRequestCount();
		List<Runnable> held = holdTasks();
		AppRequest.requestBatchAction(app, server.url("/a").toString(), null, "key", true, null);
		AppRequest.requestBatchAction(app, server.url("/b").toString(), null, "key", false, null);
		for (Runnable task : held) {
			task.run();
		}
		idle();
		// At 200, each held task posts its own action once: two requests.
		assertEquals(before + 2, server.getRequestCount());
	}

	@Test
	public void crashReportSendsTracesAndFailsOnEveryDomain() throws Exception {
		JSONArray traces = new JSONArray("[\"trace\"]");
		server.enqueue(status(200));
		Result ok = new Result();
		AppRequest.crashReport(app, "key", traces, ok);
		idle();
		RecordedRequest crash = server.takeRequest();
		assertEquals("/key/crash", crash.getPath());
		// The traces travel under "c", and success reaches the listener as null.
		assertEquals(traces.toString(), ref(crash).getJSONArray("c").toString());
		assertTrue(ok.called);
		assertNull(ok.result);

		AppConstants.DOMAINS = new String[] { deadDomain(), deadDomain() };
		Result failed = new Result();
		AppRequest.crashReport(app, "key", traces, failed);
		idle();
		// When every domain refuses, the listener gets the code "1".
		assertEquals(Arrays.asList("1"), failed.result);
	}

	@Test
	public void nonOkIsRetriedTenTimesAndRefusedMovesOn() throws Exception {
		MockWebServer second = new MockWebServer();
		second.enqueue(status(200));
		for (int i = 0; i < 10; i++) {
			server.enqueue(status(500));
		}
		// The refused first domain is passed over at once, the second is tried ten times while it
		// answers 500, and the third answers 200, so the listener gets null.
		AppConstants.DOMAINS = new String[] { deadDomain(), domain(server), domain(second) };
		Result result = new Result();
		AppRequest.request(app, "key", new JSONArray(), result);
		idle();
		assertEquals(10, server.getRequestCount());
		assertEquals(1, second.getRequestCount());
		assertTrue(result.called);
		assertNull(result.result);
		second.shutdown();
	}

	@Test
	public void moduleOfAnotherTypeSendsNothing() throws Exception {
		// Only MODULE is accepted: EVENT returns false and nothing is sent.
		assertFalse(AppRequest.requestModule(app, AppRequest.TYPE.EVENT, "u", "key", "x", new Result()));
		idle();
		assertEquals(0, server.getRequestCount());
	}

}
