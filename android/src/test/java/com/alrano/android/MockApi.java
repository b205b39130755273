/*
 * Shared setup for tests that call the API: every test gets a fresh MockWebServer as the only
 * entry in AppConstants.DOMAINS, and an AsyncTask executor that runs each task at once on the
 * caller's thread. Results that tasks post to the main looper still wait until idle() runs them,
 * so tests call idle() before they check listeners. Helpers build responses, hold tasks back, make
 * refused domains and decode the encrypted request body.
 */
package com.alrano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.alrano.android.listener.AppListener;
import com.alrano.android.module.AppModuleCache;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppConstants;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests that talk to the API: a MockWebServer as the only domain, AsyncTasks run at
 * once, and the "ref" form field decoded.
 */
public abstract class MockApi {

	protected MockWebServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Running tasks inline makes requests reach the server in the order they are made.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		server = new MockWebServer();
		server.start();
		AppConstants.DOMAINS = new String[] { domain(server) };
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	protected static String domain(MockWebServer s) {
		return s.url("/").toString();
	}

	/** A domain whose connections are refused. */
	protected static String deadDomain() throws Exception {
		MockWebServer dead = new MockWebServer();
		dead.start();
		String url = domain(dead);
		// Shutting the server down right after start leaves a URL whose port no longer listens.
		dead.shutdown();
		return url;
	}

	protected static MockResponse status(int code) {
		return new MockResponse().setResponseCode(code);
	}

	/** Holds the tasks started from now on; each runs when the test calls its run(). */
	protected static List<Runnable> holdTasks() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				held.add(r);
			}
		});
		return held;
	}

	/** Runs what the finished tasks posted to the main thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tests change element 0 after the dispatcher is installed, and each dispatch reads the
	 * current value.
	 */
	protected final int[] trackStatus = { 500 };

	/** Starts the SDK; /rg is not found and every other path answers trackStatus. */
	protected void initWithTracking() {
		server.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest r) {
				return status(r.getPath().endsWith("/rg") ? 404 : trackStatus[0]);
			}
		});
		AppTracker.init(app, "key");
		idle();
	}

	protected static String time(String action) {
		return action.substring(action.lastIndexOf("=;+;=") + "=;+;=".length());
	}

	/** The JSON that the request's "ref" field carries. */
	protected static JSONObject ref(RecordedRequest request) throws Exception {
		String body = request.getBody().readUtf8();
		// The body is "ref=" followed by URL-encoded Base64 text; this undoes the URL encoding and
		// the Base64 before the AES decryption.
		String field = URLDecoder.decode(body.substring("ref=".length()), "UTF-8");
		byte[] clear = AppModuleCache.decryptDataWithKey(Base64.decode(field, Base64.NO_WRAP));
		return new JSONObject(new String(clear, "UTF-8"));
	}

	public static class Result implements AppListener {
		/**
		 * Lets a test tell a call with a null result apart from no call at all.
		 */
		public boolean called;
		public ArrayList<String> result;

		public void onServerSync(ArrayList<String> res) {
			called = true;
			result = res;
		}
	}

}
