package com.alrano.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrano.android.MockApi;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;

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
		server.enqueue(status(200));
		server.enqueue(status(200));
		AppRequest.request(app, AppRequest.TYPE.OPEN, "key", "s1", 5L, 6L);
		AppRequest.request(app, AppRequest.TYPE.INSTALL, "key", "s2", "buy", 1.5F, "gold", 3, "r", "EUR", "real", 7L, 8L);
		idle();

		RecordedRequest open = server.takeRequest();
		assertEquals("/key/event", open.getPath());
		JSONObject ref = ref(open);
		assertEquals(app.getPackageName(), ref.getJSONObject("d").getString("p"));
		JSONObject e = ref.getJSONArray("e").getJSONObject(0);
		assertEquals("open", e.getString("n"));
		assertEquals("s1", e.getString("sid"));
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
		JSONArray events = new JSONArray("[{\"n\":\"a\"},{\"n\":\"b\"}]");
		server.enqueue(status(200));
		server.enqueue(status(200));
		Result installed = new Result();
		Result sent = new Result();
		AppRequest.install(app, "key", events, installed);
		AppRequest.request(app, "key", events, sent);
		idle();

		RecordedRequest install = server.takeRequest();
		assertEquals("/key/install", install.getPath());
		assertEquals(events.toString(), ref(install).getJSONArray("e").toString());
		assertEquals("/key/event", server.takeRequest().getPath());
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
		assertEquals("welcome", ref(module).getJSONObject("m").getString("p"));
		assertEquals(Arrays.asList("{\"html\":\"<p>\"}\n"), result.result);
	}

	@Test
	public void unsentActionIsStoredAndHandedToTheNextBatch() throws Exception {
		initWithTracking();
		String track = server.url("/track").toString();
		AppRequest.requestBatchAction(app, track, null, "key", false, null);
		idle();

		ArrayList<String> stored = AppTracker.loadActions();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).startsWith(track + "=;+;="));
		assertTrue(AppTracker.loadActions().isEmpty());

		trackStatus[0] = 200;
		String storedTime = time(stored.get(0));
		int before = server.getRequestCount();
		AppRequest.requestBatchAction(app, server.url("/new").toString(), stored, "key", true, null);
		idle();
		assertEquals(before + 2, server.getRequestCount());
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
		AppRequest.requestBatchAction(app, server.url("/new").toString(), new ArrayList<String>(Arrays.asList(old)), "key", true, null);
		idle();
		assertEquals(before + 11, server.getRequestCount());
		assertEquals(Arrays.asList(old), AppTracker.loadActions());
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
		assertEquals(traces.toString(), ref(crash).getJSONArray("c").toString());
		assertTrue(ok.called);
		assertNull(ok.result);

		AppConstants.DOMAINS = new String[] { deadDomain(), deadDomain() };
		Result failed = new Result();
		AppRequest.crashReport(app, "key", traces, failed);
		idle();
		assertEquals(Arrays.asList("1"), failed.result);
	}

	@Test
	public void nonOkIsRetriedTenTimesAndRefusedMovesOn() throws Exception {
		MockWebServer second = new MockWebServer();
		second.enqueue(status(200));
		for (int i = 0; i < 10; i++) {
			server.enqueue(status(500));
		}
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
		assertFalse(AppRequest.requestModule(app, AppRequest.TYPE.EVENT, "u", "key", "x", new Result()));
		idle();
		assertEquals(0, server.getRequestCount());
	}

}
