/*
 * Sends analytics data to a server from background tasks and reports each outcome on the main
 * thread through an optional AppListener. The public static methods build one AsyncTask each and
 * start it with positional string parameters, which the task reads back by index. Event, install,
 * module and crash tasks encrypt a JSON body into a single "ref" form field and post it to each
 * entry of AppConstants.DOMAINS in turn, stopping at the first domain that returns 200. The action
 * task instead posts to stored tracking URLs and hands the entries that were not sent to
 * AppTracker.storeActions.
 */
package com.alrano.android.request;

import android.content.Context;
import android.os.AsyncTask;

import com.alrano.android.listener.AppListener;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppConstants;
import com.alrano.android.util.AppDeviceParamaters;
import com.alrano.android.util.AppEncryption;
import com.alrano.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRequest {
	/**
	 * INSTALL selects the install path, OPEN and CLOSE select an event name in the first request
	 * overload, and MODULE is the only type requestModule accepts.
	 */
	public enum TYPE {
		INSTALL, OPEN, EVENT, CLOSE, MODULE, WACTION
	}

	/**
	 * Sends one event named "open" or "close", or "" for any other type. The numeric defaults
	 * become strings, so floatval 0 reaches the server as "0.0" and intval as "0".
	 */
	public static void request(Context ctx, TYPE type, String apikey, String sid, long tso, long tsl) {
		AppLog.d("AlraNo", "request, ctx, type, apikey called");
		String event = (type == TYPE.INSTALL ? "install" : "event");
		String url = (type == TYPE.INSTALL ? "install" : "event");
		String name = "";
		switch (type) {
		case OPEN:
			name = "open";
			break;
		case CLOSE:
			name = "close";
			break;
		}
		makeRequest(ctx, url, apikey, sid, event, name, 0, "", 0, "", "", "", tso, tsl);
	}

	/**
	 * Builds a task with no event array, so name must not be null: only a non-null name makes
	 * getJsonForEvent build the single event from these arguments.
	 */
	public static void request(Context ctx, TYPE type, String apikey, String sid, String name, float floatval,
			String stringval, int intval, String ref, String currencyCode, String currencyType, long tso, long tsl) {
		String event = (type == TYPE.INSTALL ? "install" : "event");
		String url = (type == TYPE.INSTALL ? "install" : "event");
		makeRequest(ctx, url, apikey, sid, event, name, floatval, stringval, intval, ref, currencyCode, currencyType,
				tso, tsl);
	}

	/**
	 * Passes only three parameters, so the task leaves name null and posts the given events array
	 * under the install path.
	 */
	public static void install(Context ctx, String apikey, JSONArray events, AppListener lis) {
		AppLog.d("AlraNo", "request, ctx, apikey, events, lis called");
		AppRequestTask task = new AppRequestTask(ctx, events);
		if (lis != null) {
			task.setListener(lis);
		}
		task.execute(new String[] { "install", apikey, "install" });
	}

	public static void request(Context ctx, String apikey, JSONArray events) {
		AppLog.d("AlraNo", "request, ctx, apikey, events called");
		request(ctx, apikey, events, null);
	}

	/**
	 * Same as install but posts to the event path. A null listener means the result is only
	 * logged.
	 */
	public static void request(Context ctx, String apikey, JSONArray events, AppListener lis) {
		AppLog.d("AlraNo", "request, ctx, apikey, events, lis called");
		AppRequestTask task = new AppRequestTask(ctx, events);
		if (lis != null) {
			task.setListener(lis);
		}
		task.execute(new String[] { "event", apikey, "event" });
	}

	/**
	 * Returns false and starts nothing for any type but MODULE. True only means a task was
	 * started, not that the server answered. A null or empty name becomes "welcome", and event "m"
	 * becomes the JSON key that holds the page name.
	 */
	public static boolean requestModule(Context ctx, TYPE type, String url, String apikey, String name, AppListener lis) {
		boolean success = true;
		AppLog.d("AlraNo", "ctx, type, url, apikey called");
		String event = "m";
		if (type == TYPE.MODULE) {
			if (name == null || "".equals(name)) {
				name = "welcome";
			}
			AppModuleTask task = new AppModuleTask(ctx);
			if (lis != null) {
				task.setListener(lis);
			}
			task.execute(new String[] { url, apikey, event, name });
		} else {
			AppLog.d("AlraNo", "requestWidget called, but type is not widget!!!");
			success = false;
		}

		return success;
	}

	/**
	 * Always returns true. A null curAction starts the task with no parameters, so it only resends
	 * the entries already in actions.
	 */
	public static boolean requestBatchAction(Context ctx, String curAction, ArrayList<String> actions, String apikey,
			boolean isRealtime, AppListener lis) {
		boolean success = true;

		AppLog.d("AlraNo", "ctx, type, url, apikey called");

		AppActionTask task = new AppActionTask(ctx, actions, lis);
		task.setRealTime(isRealtime);

		if (curAction == null) {
			task.execute(new String[] {});
		} else {
			task.execute(new String[] { curAction });
		}

		return success;
	}

	/**
	 * Posts the crash traces to the crash path. The listener gets null on success or a one-item
	 * list holding the error code.
	 */
	public static void crashReport(Context ctx, String apikey, JSONArray crashes, AppListener lis) {
		AppCrashTask task = new AppCrashTask(ctx, crashes);
		if (lis != null) {
			task.setAppListener(lis);
		}
		task.execute(new String[] { apikey });
	}

	/**
	 * The order of this array must match the indexes doInBackground reads: 0 path, 1 apikey, 2
	 * event, 3 sid, then name, float, string, int, ref, currency code, currency type, tso and tsl.
	 */
	private static void makeRequest(Context ctx, String url, String apikey, String sid, String event, String name,
			float floatval, String stringval, int intval, String ref, String currencyCode, String currencyType,
			long tso, long tsl) {
		AppRequestTask task = new AppRequestTask(ctx);
		task.execute(new String[] { url, apikey, event, sid, name, floatval + "", stringval, intval + "", ref,
				currencyCode, currencyType, tso + "", tsl + "" });

	}

	/**
	 * Posts one event or one batch per instance. The constructor and setListener must run before
	 * execute, because the background and main-thread steps read these fields.
	 */
	private static class AppRequestTask extends AsyncTask<String, Integer, Integer> {

		private Context context;
		private JSONArray events;
		private AppListener listener;

		public AppRequestTask(Context ctx) {
			context = ctx;
		}

		public AppRequestTask(Context ctx, JSONArray evt) {
			context = ctx;
			events = evt;
		}

		public void setListener(AppListener lis) {
			listener = lis;
		}

		/**
		 * Returns 0 on a 200 response, 1 when there is no network or every domain fails, and 2
		 * when the path is blank.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			int result = 1;
			boolean postComplete = false;
			String postUrl = params[0];
			String apikey = params[1];
			String event = params[2];

			// event info - (only available for events)
			String sid = null;
			String name = null;
			String floatvalue = null;
			String stringvalue = null;
			String intvalue = null;
			String reference = null;
			String currencyCode = null;
			String currencyType = null;
			String tso = null, tsl = null;
			// Batch callers pass three parameters, so params[3] throws and the empty catch leaves
			// sid and every later field null. That null name is what selects the batch branch in
			// getJsonForEvent.
			try {
				sid = params[3];
				name = params[4];
				floatvalue = params[5];
				stringvalue = params[6];
				intvalue = params[7];
				reference = params[8];
				currencyCode = params[9];
				currencyType = params[10];
				tso = params[11];
				tsl = params[12];
			} catch (Exception e) {

			}

			AppLog.d("AlraNo", "going to fire pixel for " + event + " - " + postUrl);

			if (!AppTracker.isInternetAvailable(context)) {
				AppLog.d("AlraNo", "No Internet");
				return 1;

			} else {

				if (postUrl.equals("") || postUrl == null) {
					AppLog.d("AlraNo", "URL blank");
					result = 2;
				} else {
					JSONObject json = new JSONObject();
					List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
					// If building or encrypting the JSON throws, the error is logged, pair stays
					// empty and the post still goes out without a ref field.
					try {
						json = getJsonForEvent(name, intvalue, floatvalue, stringvalue, currencyCode, currencyType,
								reference, tso, tsl, sid);
						AppLog.i("AlraNo", "Ref Values - " + json.toString());
						pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(json.toString())));
					} catch (Exception e1) {
						AppLog.printStackTrace("AlraNo", e1);
					}

					HttpParams httpParams = new BasicHttpParams();
					httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
					// 3000 ms to connect and 5000 ms to wait for data, for every attempt.
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 5000);
					HttpClient httpclient;
					HttpResponse response;
					HttpPost httppost;

					// send to servers, cycling through domains as necessary
					AppLog.d("AlraNo", "Going to make request now");
					for (int i = 0; i < AppConstants.DOMAINS.length; i++) {
						String domain = AppConstants.DOMAINS[i];
						// For path "event" this gives the domain followed by the apikey and
						// "/event".
						String url_build = domain + apikey + "/" + postUrl;
						AppLog.d("AlraNo", "URL - " + url_build);
						httppost = new HttpPost(url_build);
						response = null;
						try {
							httppost.setEntity(new UrlEncodedFormEntity(pair));
						} catch (Exception e1) {
							AppLog.printStackTrace("AlraNo", e1);
						}
						// non-200 responses are retried, a connection failure moves on to the next domain
						for (int ii = 0; ii < 10; ii++) {
							// A new client for each attempt. The finally block shuts it down even
							// when the loop breaks, so at most 10 posts go to one domain.
							httpclient = new DefaultHttpClient(httpParams);
							try {
								response = httpclient.execute(httppost);
								AppLog.i("AlraNo", "Url executed (" + url_build + "), Response - "
										+ response.getStatusLine().getStatusCode());

								if (response.getStatusLine().getStatusCode() == 200) {
									postComplete = true;
									result = 0;
									break;
								}
							} catch (Exception e) {
								AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
								break;
							} finally {
								httpclient.getConnectionManager().shutdown();
							}
						}
						// A 200 stops the walk over domains. After the last domain fails, result
						// stays 1.
						if (postComplete) {
							break;
						}
					}

				}
			}

			return result;
		}

		/**
		 * Runs on the main thread. Success is signalled by null, and failure by a list with one
		 * code string, for example ["1"] for no network or ["2"] for a blank path.
		 */
		protected void onPostExecute(Integer result) {
			AppLog.d("AlraNo", "background Task completed - " + result);
			if (listener != null) {
				if (result == 0) {
					listener.onServerSync(null);
				} else {
					ArrayList<String> error = new ArrayList<String>();
					String errorCode = result + "";
					error.add(errorCode);

					listener.onServerSync(error);
				}

			}
		}

		/**
		 * Device parameters go under "d". If they throw, the key is left out and the event data is
		 * still added.
		 */
		private JSONObject getJsonForEvent(String name, String intvalue, String floatvalue, String stringvalue,
				String currencyCode, String currencyType, String reference, String tso, String tsl, String sid) {
			JSONObject json = new JSONObject();
			try {
				JSONObject d = AppDeviceParamaters.appDeviceParamaters(context);
				json.put("d", d);
			} catch (JSONException e1) {
			}
			if (name != null) {
				try {
					JSONObject evt = new JSONObject();
					evt.put("n", name);
					evt.put("v", intvalue);
					evt.put("cv", floatvalue);
					evt.put("g", stringvalue);
					evt.put("c", currencyCode);
					evt.put("ct", currencyType);
					evt.put("r", reference);
					Calendar now = Calendar.getInstance();
					// Seconds since the epoch, truncated to int. For example 12345678 ms becomes
					// 12345.
					evt.put("ts", (int) (now.getTimeInMillis() / 1000));
					evt.put("tso", tso);
					evt.put("tsl", tsl);
					evt.put("sid", sid);
					// Both branches store an array under "e": here it holds one event, and in the
					// batch branch it is the task's events.
					JSONArray e = new JSONArray();
					e.put(evt);
					json.put("e", e);
					AppLog.d("AlraNo", "Event = " + evt.toString());
				} catch (Exception e) {
				}
			} else {
				// Batch path: the events that this task was built with.
				AppLog.d("AlraNo", "Events = " + events.toString());
				try {
					json.put("e", events);
				} catch (Exception e) {
				}
			}

			return json;
		}

	}

	/**
	 * Fetches a module description for a page and returns the parsed response body, or null, to
	 * the listener.
	 */
	private static class AppModuleTask extends AsyncTask<String, Integer, JSONObject> {

		private Context context;
		private JSONObject results;
		private AppListener listener;

		public AppModuleTask(Context ctx) {
			context = ctx;
			results = null;
		}

		public void setListener(AppListener lis) {
			listener = lis;
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			// The request path is built from each domain and the fixed segment "appmodule".
			// params[0] appears only in the log.
			String postUrl = params[0];
			String apikey = params[1];
			String event = params[2];
			String name = null;
			try {
				name = params[3];
			} catch (Exception e) {

			}

			AppLog.d("AlraNo", "connecting to widget server - " + postUrl);

			if (!AppTracker.isInternetAvailable(context)) {
				AppLog.d("AlraNo", "No Internet");
				return results;
			} else {

				HttpClient httpclient = null;
				HttpResponse response = null;
				HttpPost httppost = null;
				JSONObject json = new JSONObject();
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
				try {
					// The body has the form {"d":{...},"m":{"p":name}}. On failure pair stays
					// empty and the post carries no ref.
					json = getJsonForModule(event, name);
					AppLog.d("AlraNo", json.toString());
					pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(json.toString())));
				} catch (Exception e1) {
					AppLog.printStackTrace("AlraNo", e1);
				}
				AppLog.d("AlraNo", "Going to make request now");
				results = null;
				String domain = null;
				for (int i = 0; i < AppConstants.DOMAINS.length; i++) {
					domain = AppConstants.DOMAINS[i];
					String url_build = domain + apikey + "/" + "appmodule";
					AppLog.d("AlraNo", "URL - " + url_build);
					try {
						httppost = new HttpPost(url_build);
						httppost.setEntity(new UrlEncodedFormEntity(pair));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// As in the event task, a non-200 response retries the same domain, up to 10
					// posts, and an exception moves on to the next domain.
					for (int ii = 0; ii < 10; ii++) {

						httpclient = new DefaultHttpClient(httpParams);
						try {
							response = httpclient.execute(httppost);
							AppLog.i("AlraNo", "Url executed (" + url_build + "), Response - "
									+ response.getStatusLine().getStatusCode());

							// A 200 returns at once, either with the parsed body or with null when
							// there is no entity, and finally still shuts the client down. A body
							// that is not valid JSON throws here, and the catch moves on to the
							// next domain.
							if (response.getStatusLine().getStatusCode() == 200) {
								HttpEntity entity = response.getEntity();

								if (entity != null) {

									InputStream instream = entity.getContent();
									String str = convertStreamToString(instream);
									AppLog.d("AlraNo", "server response - " + str);
									results = new JSONObject(str);
									instream.close();
								}
								return results;
							}
						} catch (Exception e) {
							AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
							break;
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
					}
				}

			}

			return results;

		}

		/**
		 * Unlike the other tasks, null here means no module was received, and a list holds the
		 * whole response as one JSON string.
		 */
		protected void onPostExecute(JSONObject curResult) {
			AppLog.d("AlraNo", "*** background Widget Task completed ***");
			if (listener != null) {
				AppLog.d("AlraNo", "got listener");
				if (curResult == null) {
					listener.onServerSync(null);
				} else {
					ArrayList<String> respList = new ArrayList<String>();
					respList.add(curResult.toString());
					listener.onServerSync(respList);
				}

			}

			else {
				AppLog.d("AlraNo", "onPostExecute, but no listener");
			}

		}

		/**
		 * For name "welcome" this builds {"d":{...},"m":{"p":"welcome"}}. An exception is logged
		 * and whatever was added so far is returned.
		 */
		private JSONObject getJsonForModule(String event, String name) {
			JSONObject json = new JSONObject();

			try {
				JSONObject d = AppDeviceParamaters.appDeviceParamaters(context);

				json.put("d", d);

				JSONObject evt = new JSONObject();
				evt.put("p", name);

				json.put(event, evt);
				AppLog.d("AlraNo", "App Module = " + evt.toString());
			} catch (Exception e) {
				AppLog.printStackTrace("AlraNo", e);
			}

			return json;
		}

	}

	/**
	 * Reads lines through an 8 KB buffer with the platform default charset and appends "\n" after
	 * each, including the last. A read error ends the loop silently and returns the text read so
	 * far. The stream is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader r = new BufferedReader(new InputStreamReader(is), 8 * 1024);
		StringBuilder total = new StringBuilder();
		String line = null;
		try {
			while ((line = r.readLine()) != null) {
				total.append(line + "\n");
			}
		} catch (IOException ex) {
		} finally {
			try {
				is.close();
			} catch (IOException e2) {
			}
		}
		return total.toString();
	}

	/**
	 * Each entry has the form URL + "=;+;=" + epoch milliseconds. Entries that were not sent come
	 * back to be stored for a later run.
	 */
	private static class AppActionTask extends AsyncTask<String, Integer, ArrayList<String>> {

		private Context context;
		private boolean isRealtime;
		/**
		 * The caller's own list. A new real-time action is appended to it.
		 */
		private ArrayList<String> events;

		/**
		 * A null list is replaced by an empty one. Real-time retry is on unless setRealTime turns
		 * it off.
		 */
		public AppActionTask(Context ctx, ArrayList<String> evt, AppListener listener) {
			context = ctx;
			if (evt == null) {
				events = new ArrayList<String>();
			} else {
				events = evt;
			}
			isRealtime = true;
		}

		public void setRealTime(boolean realTime) {
			isRealtime = realTime;
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			int successCount = 0;

			String postUrl = null;
			String urlPlusTime = null;
			// index of the action that gets retried in real time; -1 when there is no new action
			int realTimeIndex = -1;
			boolean keepSending = true;

			ArrayList<String> notSent = new ArrayList<String>();

			// With no parameters params[0] throws, the catch leaves postUrl null, and only the
			// existing entries are sent.
			try {
				postUrl = params[0];
			} catch (Exception ex) {

			}
			// is this is a real time action attempt, then add it to the pre-loaded actions list
			if (postUrl == null || postUrl.equals("")) {
				AppLog.d("AlraNo", "No postURL in WidgetRequestTask for w action");
				// Returns null when there is nothing to send, which onPostExecute skips.
				if (events.size() < 1) {
					AppLog.d("AlraNo", "No action to send at all");
					return null;
				} else {
					AppLog.d("AlraNo", "sending old actions - there are: " + events.size());
				}
			} else {
				AppLog.d("AlraNo", "New postURL in WidgetRequestTask: " + postUrl);
				// The new entry is appended last, so with two stored entries realTimeIndex is 2.
				realTimeIndex = events.size();
				Calendar now = Calendar.getInstance();
				long time_in_ms = now.getTimeInMillis();
				urlPlusTime = postUrl + "=;+;=" + time_in_ms;

				events.add(urlPlusTime);
			}

			// Without network nothing is posted, but the loop still visits every entry, so every
			// entry ends up in notSent.
			if (!AppTracker.isInternetAvailable(context)) {
				AppLog.d("AlraNo", "No Internet");
				keepSending = false;
			}

			HttpClient httpclient = null;
			HttpResponse response = null;
			HttpPost httppost = null;
			JSONObject json = new JSONObject();
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			// One client serves every entry and is shut down once, after the loop.
			httpclient = new DefaultHttpClient(httpParams);
			List<NameValuePair> pair = new ArrayList<NameValuePair>(2);

			// Walks from newest to oldest, so the new action is posted first. For example, with
			// [a, b, c] where c is new: c succeeds, b gets a 500, then a is not posted, and
			// notSent becomes [b, a].
			for (int i = events.size() - 1; i >= 0; i--) {
				response = null;
				try {
					urlPlusTime = events.get(i);
					// lastIndexOf lets the URL itself contain the separator. separatorIndex > 0 skips
					// entries with an empty URL part or no separator; those keep a null response and
					// are stored as not sent.
					int separatorIndex = urlPlusTime.lastIndexOf("=;+;=");
					if (separatorIndex > 0 && separatorIndex < urlPlusTime.length()) {
						postUrl = urlPlusTime.substring(0, separatorIndex);
						String timeString = urlPlusTime.substring(separatorIndex + "=;+;=".length());
						// Each entry is posted to its own full URL, not to DOMAINS. The body
						// carries only the device parameters and the entry's time under "ma".
						if (keepSending) {
							try {
								json = getJsonForAction(timeString);
								pair.clear();
								pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(json.toString())));
							} catch (Exception e1) {

							}
							AppLog.d("AlraNo", "posting widget action to trackUrl: " + postUrl);
							httppost = new HttpPost(postUrl);
							httppost.setEntity(new UrlEncodedFormEntity(pair));
							response = httpclient.execute(httppost);
						}
					}
				} catch (Exception ex) {
					// Any exception, including one from execute, stops posting for every older
					// entry. Those entries are then stored.
					keepSending = false;
					AppLog.e("AlraNo", ex.getMessage());
				} finally {
					try {
						if (response != null) {
							// Consuming the entity releases the connection, so the same client can
							// send the next request.
							response.getEntity().consumeContent();
						}
					} catch (IOException e1) {
					}
				}

				if (response == null || response.getStatusLine().getStatusCode() != 200) { // add the request to
																							// un-completed actions
					// With no request built for it (no network), the new action is stored too.
					if (isRealtime && i == realTimeIndex && httppost != null) {
						AppLog.d("AlraNo", "Re-trying real-time tracking URL");
						// Starts at 1 because the attempt above counts as the first, giving at
						// most 10 posts. The entry goes to notSent when every retry fails.
						for (int ii = 1; ii < 10; ii++) {
							try {
								response = httpclient.execute(httppost);
								AppLog.i("AlraNo",
										"Url executed, Response - " + response.getStatusLine().getStatusCode());

								if (response.getStatusLine().getStatusCode() == 200) {
									successCount++;
									break;
								}
							} catch (Exception e) {
								AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
							} finally {
								try {
									if (response != null) {
										response.getEntity().consumeContent();
									}
								} catch (IOException e1) {
								}
							}
						}
						// A real-time entry that still fails does not clear keepSending, so older
						// entries are still tried.
						AppLog.d("AlraNo", "Sent off " + successCount + " actions");
						if (response == null || response.getStatusLine().getStatusCode() != 200) {
							notSent.add(urlPlusTime);
						}

					} else {
						// An old entry that fails, or one met after sending stopped, is stored and
						// sets keepSending false. From then on every older entry is stored without
						// a post.
						AppLog.d("AlraNo", "storing tracking URL");
						keepSending = false;
						notSent.add(urlPlusTime);
					}
				} else {
					AppLog.d("AlraNo", postUrl + " tracking URL sent successfully");
					successCount++;
				}

			}
			httpclient.getConnectionManager().shutdown();
			AppLog.d("AlraNo", "Sent off " + successCount + "/" + events.size() + " actions");

			// notSent is in newest-first order, the reverse of the list order.
			return notSent;
		}

		/**
		 * Runs on the main thread and hands each failed entry to AppTracker.storeActions with 0.
		 * Nothing is stored when the list is null or empty.
		 */
		protected void onPostExecute(ArrayList<String> notSent) {
			AppLog.d("AlraNo", "background Action Task completed ");

			if (notSent != null && notSent.size() > 0) {
				AppLog.d("AlraNo", "saving " + notSent.size() + " action entries");
				AppTracker.storeActions(notSent, 0);
			}
		}

		/**
		 * The time is stored as the string taken from the entry, for example {"ma":{"ts":"300"}}.
		 */
		private JSONObject getJsonForAction(String timestamp) {
			JSONObject json = new JSONObject();
			try {
				JSONObject d = AppDeviceParamaters.appDeviceParamaters(context);
				json.put("d", d);
				JSONObject ts = new JSONObject();
				ts.put("ts", timestamp);
				json.put("ma", ts);
				AppLog.d("AlraNo", "wAction = " + events.toString());
			} catch (Exception e) {
				AppLog.printStackTrace("AlraNo", e);
			}
			return json;
		}

	}

	/**
	 * Posts a batch of crash traces with the same domain and retry rules as the event task.
	 */
	private static class AppCrashTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * These fields belong to each instance, so separate crash reports do not share state.
		 */
		private Context context;
		private AppListener listener;
		private JSONArray traces;

		public AppCrashTask(Context ctx, JSONArray tr) {
			context = ctx;
			traces = tr;
		}

		public void setAppListener(AppListener l) {
			listener = l;
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = 1;
			boolean postComplete = false;
			// params holds only the apikey.
			String apikey = params[0];

			if (!AppTracker.isInternetAvailable(context)) {
				AppLog.d("AlraNo", "No Internet");
				return 1;
			} else {
				JSONObject json = new JSONObject();
				List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
				try {
					JSONObject d = AppDeviceParamaters.appDeviceParamaters(context);
					AppLog.d("AlraNo", "Crash D = " + d);
					AppLog.d("AlraNo", "Crash C = " + traces);

					json.put("d", d);
					// The body has the form {"d":{...},"c":traces}. Any exception while building
					// it is swallowed, leaving pair empty.
					json.put("c", traces);
					pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(json.toString())));
				} catch (Exception e) {
				}

				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);

				// send to servers, cycling through domains as necessary
				for (int i = 0; i < AppConstants.DOMAINS.length; i++) {
					String domain = AppConstants.DOMAINS[i];
					String url = domain + apikey + "/" + "crash";

					HttpPost httppost = new HttpPost(url);
					HttpResponse response = null;

					try {
						httppost.setEntity(new UrlEncodedFormEntity(pair));
					} catch (Exception e1) {
					}

					// A non-200 response retries the same domain, up to 10 posts, and an exception
					// breaks to the next domain.
					for (int ii = 0; ii < 10; ii++) {
						HttpClient httpclient = new DefaultHttpClient(httpParams);
						try {
							response = httpclient.execute(httppost);
							AppLog.i("AlraNo", "Crash Report executed, URL - " + url + ", Response - "
									+ response.getStatusLine().getStatusCode());
							if (response.getStatusLine().getStatusCode() == 200) {
								postComplete = true;
								result = 0;
								break;
							}
						} catch (Exception e) {
							AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
							break;
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
					}
					if (postComplete) {
						break;
					}
				}
			}

			return result;
		}

		/**
		 * Result 0 gives the listener null. Result 1, from no network or every domain failing,
		 * gives ["1"].
		 */
		protected void onPostExecute(Integer result) {

			if (listener != null) {
				if (result == 0) {
					listener.onServerSync(null);
				} else {
					ArrayList<String> error = new ArrayList<String>();
					String errorCode = result + "";
					error.add(errorCode);

					listener.onServerSync(error);
				}
			}

			AppLog.d("AlraNo", "background Crash Report Task completed - " + result);
		}
	}
}
