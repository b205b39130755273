/*
 * Sends tracking data to a remote server on background threads. Each task builds a JSON payload
 * from AppDeviceParamaters, encrypts it into a single "ref" form field, and POSTs it with Apache
 * HttpClient using a 3 s connect timeout and a 5 s read timeout. The static entry points create a
 * task, attach an optional listener and call execute. The result then reaches onPostExecute on the
 * main thread, which reports to AppListener.onServerSync, stores undelivered actions through
 * AppTracker, or hands the response to AppReController. Every task except the action task tries
 * the base addresses in AppConstants.DOMAINS in order, appends the api key and an endpoint path,
 * and stops at the first 200 answer; the action task posts to the URLs stored in its entries.
 */
package com.alrano.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.alrano.android.listener.AppListener;
import com.alrano.android.re.AppReController;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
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
	 * Posts crash traces together with device parameters to each domain's "crash" endpoint. The
	 * Integer result is 0 after a 200 answer, and 1 when the device is offline or every domain
	 * failed.
	 */
	private static class AppCrashTask extends AsyncTask<String, Integer, Integer>{

		private Context context;
		private JSONArray traces;
		private AppListener listener;
		
		public AppCrashTask(Context ctx, JSONArray tr){
			context = ctx;
			traces = tr;
		}
		
		public void setAppListener(AppListener l){
			listener = l;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			// crashReport passes exactly one element, the api key, which becomes part of every URL
			// below.
			String apikey = params[0];
			
			// When offline, no request is built, and 1 reaches onPostExecute as an error code.
			if (!AppTracker.isInternetAvailable(context)) {
				AppLog.d("AlraNo", "No Internet");
				return 1;
			}

			HttpResponse response = null;
			JSONObject ref = new JSONObject();
			List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
			
			// If building or encrypting the payload throws, pair stays empty and the POST below
			// goes out with an empty form body.
			try{
				JSONObject d = AppDeviceParamaters.appDeviceParamaters(context);
				AppLog.d("AlraNo", "Crash D = " + d);
				AppLog.d("AlraNo", "Crash C = " + traces);
				ref.put("d", d);
				ref.put("c", traces);
				pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(ref.toString())));
			}catch(Exception e){
				
			}
			
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			
			int ret = 1;
			boolean success = false;
			// Domains are tried in array order. For example, if the first domain answers 503 ten
			// times, connectionCount reaches 10, the while ends, and the second domain is tried; a
			// 200 from it sets success and ends this loop.
			for (int i=0; i<AppConstants.DOMAINS.length; i++) {
				String domain = AppConstants.DOMAINS[i];
				String url = domain + apikey + "/" + "crash";
				HttpPost httppost = new HttpPost(url);
				int connectionCount = 0;
				try {
					httppost.setEntity(new UrlEncodedFormEntity(pair));
				} catch (Exception e) {
				}

				// retry while the server answers with a non-200 status; on a connection error move to the next domain
				while(connectionCount < 10) {
					// A fresh client is made for each attempt, and the finally shuts it down even
					// when continue or break leaves the try, so no connection outlives its
					// attempt.
					HttpClient httpclient = new DefaultHttpClient(httpParams);
					try {
						response = httpclient.execute(httppost);
						AppLog.i("AlraNo", "Crash Report executed, URL - " + url + ", Response - " + response.getStatusLine().getStatusCode());
						if (response.getStatusLine().getStatusCode() != 200) {
							connectionCount++;
							continue;
						} else {
							success = true;
							ret = 0;
							break;
						}
					} catch (Exception e) {
						AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					break;
				}
				if (success) {
					break;
				}
			}

			return ret;
		}
		
		/**
		 * Runs on the main thread. Success calls onServerSync(null); failure passes a one-element
		 * list holding the code as text, here always "1".
		 */
		protected void onPostExecute(Integer result) {
			if(listener != null){
				if(result == 0)
					listener.onServerSync(null);
				else{
					ArrayList<String> errorList = new ArrayList<String>();
					String errorCode = "" + result;
					errorList.add(errorCode);
					listener.onServerSync(errorList);
				}
			}
			AppLog.d("AlraNo", "background Crash Report Task completed - " + result);
		}
	}
	
	/**
	 * Sends queued action entries, each a URL and a millisecond timestamp joined by the separator
	 * "=;+;=", from newest to oldest. It returns the entries that were not delivered so
	 * onPostExecute can store them again.
	 */
	private static class AppActionTask extends AsyncTask<String, Integer, ArrayList<String>> {

		private Context context;
		private ArrayList<String> events;
		private boolean isRealtime;

		/**
		 * A null list becomes an empty one so size() and add() below are always callable. A
		 * non-null list is kept as the same object, so the entry added in doInBackground also
		 * appears in the caller's list.
		 */
		public AppActionTask(Context ctx, ArrayList<String> evt, AppListener lis){
			context = ctx;
			if (evt == null) {
				events = new ArrayList<String>();
			} else {
				events = evt;
			}
			// Real-time is the default, but requestBatchAction always sets it explicitly.
			isRealtime = true;
		}
		
		public void setRealTime(boolean realtime) {
			isRealtime = realtime;
		}
		
		/**
		 * The timestamp comes from the entry being sent, not the current time, so a resent entry
		 * keeps its original time. If an exception occurs, the partly filled object is still
		 * returned and posted.
		 */
		private JSONObject getJsonForAction(String timestamp){
			
			JSONObject ref = new JSONObject();
			
			try{
				ref.put("d", AppDeviceParamaters.appDeviceParamaters(context));
				
				JSONObject ts = new JSONObject();
				ts.put("ts", timestamp);
				
				ref.put("ma", ts);
				
				AppLog.d("AlraNo", "wAction = " + events.toString());
			}catch(Exception e){
				AppLog.printStackTrace("AlraNo", e);
			}
			return ref;
		}
		
		@Override
		protected ArrayList<String> doInBackground(String... params){
			
			ArrayList<String> results = new ArrayList<String>();
			int cnt = 0;
			HttpResponse response = null;
			int newAction = -1;
			String postUrl = null;
			String originalTime = null;
			String urlPlusTime = null;
			boolean keepSending = true;
			int separatorIndex = 0;
			
			// requestBatchAction calls execute() with no arguments when there is no current
			// action; params[0] then throws, the exception is caught, and postUrl stays null.
			try{
				postUrl = params[0];
			}catch(Exception e){
				
			}

			// A null or empty URL means only queued entries are sent. With none queued, null is
			// returned and onPostExecute stores nothing.
			if (postUrl==null || postUrl.equals("")) {
				AppLog.d("AlraNo", "No postURL in WidgetRequestTask for w action");
				if (events.size() < 1) {
					AppLog.d("AlraNo", "No action to send at all");
					return null;
				}
				AppLog.d("AlraNo", "sending old actions - there are: " + events.size());
			} else {
				AppLog.d("AlraNo", "New postURL in WidgetRequestTask: " + postUrl);
				// newAction is the index the new entry receives, equal to the old size. With 3
				// queued entries it is 3, the last index, so the reverse loop visits it first.
				newAction = events.size();
				long timestamp = System.currentTimeMillis();
				// A URL u is stored as u followed by the separator and System.currentTimeMillis(),
				// the form the loop below splits again.
				urlPlusTime = postUrl + "=;+;=" + timestamp;
				events.add(urlPlusTime);
			}

			// Being offline does not return early: keepSending false makes the loop skip posting,
			// so every entry ends up in results and is stored.
			if(!AppTracker.isInternetAvailable(context)){
				AppLog.d("AlraNo", "No Internet");
				keepSending = false;
			}
			
			HttpPost httppost = null;
			JSONObject ref = new JSONObject();
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			// A single client serves every post of this run, which is why each response entity is
			// consumed in the finally blocks before the next execute.
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
			
			// Visits the newest entry first, so the new action, if any, is tried before older
			// ones.
			for (int i=events.size()-1; i>=0; i--){
				try{
					response = null;
					urlPlusTime = events.get(i);
					// lastIndexOf splits at the final separator, even if the URL itself contains
					// the sequence. An entry without the separator gives -1, is not posted, and
					// falls through to the storing branch with a null response.
					separatorIndex = urlPlusTime.lastIndexOf("=;+;=");
					if (separatorIndex > 0 && separatorIndex < urlPlusTime.length()) {

						postUrl = urlPlusTime.substring(0, separatorIndex);
						originalTime = urlPlusTime.substring(separatorIndex+"=;+;=".length());
						// With keepSending false the entry is only parsed, and response stays null
						// so it will be stored.
						if (keepSending) {
							try {
								ref = getJsonForAction(originalTime);
								pair.clear();
								pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(ref.toString())));
							} catch (Exception e) {
							}
							AppLog.d("AlraNo", "posting widget action to trackUrl: " + postUrl);
							httppost = new HttpPost(postUrl);
							httppost.setEntity(new UrlEncodedFormEntity(pair));
							response = httpclient.execute(httppost);
						}
						
					}
				}catch(Exception e){
					// Any failure stops posting for all remaining, older entries; each of them is
					// then stored.
					keepSending = false;
					AppLog.e("AlraNo", e.getMessage());
				}
				
				finally{
		            try {
		                if (response != null) {
		                	// Consuming the entity releases the connection so the shared client
		                	// can execute the next request.
		                	response.getEntity().consumeContent();
		                }
		            } catch (IOException e) {
		            }
		        }
				
				// Only a 200 answer counts as delivered; any other status or a missing response
				// leads to a retry or to storage.
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					AppLog.d("AlraNo", postUrl + " tracking URL sent successfully");
					cnt++;
				} else {
					// With no request built for it (no connection), the new action is stored too.
					if (isRealtime && i==newAction && httppost != null) {
						AppLog.d("AlraNo", "Re-trying real-time tracking URL");
						// retry the new URL up to 9 more times
						for (int connectionCount=1; connectionCount<10; connectionCount++) {
							try {
								response = httpclient.execute(httppost);
								AppLog.i("AlraNo", "Url executed, Response - " + response.getStatusLine().getStatusCode());
								if (response.getStatusLine().getStatusCode() == 200) {
									cnt++;
									break;
								}
							} catch (Exception e) {
								AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
							}
							finally{
					            try {
					                if (response != null) {
					                	response.getEntity().consumeContent();
					                }
					            } catch (IOException e) {
					            }
					        }
						}
						AppLog.d("AlraNo", "Sent off " + cnt + " actions");
						// response holds the last attempt that returned. If the final attempts
						// threw, it may still hold an earlier non-200 answer. Unlike the branch
						// below, keepSending is left as it was, so older entries are still posted
						// after a failed real-time retry.
						if (response == null || response.getStatusLine().getStatusCode() != 200) {
							results.add(urlPlusTime);
						}
					} else {
						// an old entry, or the new one with no request built - store it
						AppLog.d("AlraNo", "storing tracking URL");
						// Once an entry is stored, posting stops, so every older entry is stored
						// with it.
						keepSending = false;
						results.add(urlPlusTime);
					}
				}
			}
			// The shared client is shut down only after all entries have been handled.
			httpclient.getConnectionManager().shutdown();
			// For example, with 3 queued entries plus a new one and 2 delivered, this logs "2/4".
			AppLog.d("AlraNo", "Sent off " + cnt + "/" + events.size() + " actions");
			return results;
		}
		
		/**
		 * null (nothing to send) or an empty list stores nothing; otherwise the leftovers are
		 * passed to AppTracker.storeActions with 0 as the second argument.
		 */
		protected void onPostExecute(ArrayList<String> leftoverActions){
			AppLog.d("AlraNo", "background Action Task completed ");
			if (leftoverActions!=null && leftoverActions.size()>0) {
				//store actions again to file
				AppLog.d("AlraNo", "saving " + leftoverActions.size() + " action entries");
				AppTracker.storeActions(leftoverActions, 0);
			}
		}
	}
	
	/**
	 * Fetches a JSON object from each domain's "rg" endpoint and passes it, or null, to the
	 * AppReController on the main thread.
	 */
	public static class AppReTask extends AsyncTask<String, Void, JSONObject>{

		private Context context;
		/**
		 * Also serves as the domain loop's condition: domains are tried only while this is still
		 * null.
		 */
		private JSONObject results;
		private String domain;
		private String apikey;
		private AppReController reController;
		
		public AppReTask(AppReController controller, Context ctx, String key){
			context = ctx; 
			apikey = key;
			reController = controller;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			AppLog.i("AlraNo", "AdTask cancelled");
			super.onCancelled();
		}
	
		@Override
		protected JSONObject doInBackground(String ... arg0){
			
			// Only checks that an active network exists. With none, null is returned and the
			// controller receives null results.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			
			if(netInfo != null){
			
				HttpParams params=new BasicHttpParams();
			    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpClient httpclient = new DefaultHttpClient(params);
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 5000);
				
				String[] urlDomains = AppConstants.DOMAINS;
			    HttpResponse response = null;
			    
				// On API 17 and later this sets the process-wide system property http.keepAlive to
				// false before any request is made.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					System.setProperty("http.keepAlive", "false");
				}
			
		        AppLog.d("AlraNo", "Debug Line before adRefValues");
				int connectionCount = 0;
				
				List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
				
				JSONObject ref = new JSONObject();
				try {
					ref.put("d", AppDeviceParamaters.appDeviceParamaters(context));
				} catch (Exception e) {
					AppLog.printStackTrace("AlraNo", e);
				} 
				String url = null;
				// The payload is built once and reused for every domain and every attempt.
				pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(ref.toString())));			
				AppLog.d("AlraNo", "Debug Line after adRefValues");
				for (int i=0; i<urlDomains.length && results==null; i++) {
					domain = urlDomains[i];
					url = domain + apikey + "/" + "rg";
					AppLog.d("AlraNo", "URL = " + url);
					HttpPost httppost = new HttpPost(url);
					response = null;
					try {
						httppost.setEntity(new UrlEncodedFormEntity(pair));
					} catch (Exception e) {
						AppLog.printStackTrace("AlraNo", e);
					}

					connectionCount = 0;
					
					// At most two attempts per domain. For example, a first attempt that times out
					// leaves results null and the loop runs once more; two failures move on to the
					// next domain.
					while(connectionCount < 2){
						connectionCount++;
						try{
							AppLog.i("AlraNo", "before execute");
							response = httpclient.execute(httppost);
							AppLog.i("AlraNo", "after execute");
							AppLog.i("AlraNo", "url executed, Response - " + response.getStatusLine().getStatusCode());
							
							// The one client takes a new request only once this answer is consumed.
							if(response.getStatusLine().getStatusCode() != 200) {
								response.getEntity().consumeContent();
								continue;
							}
		
							AppLog.i("AlraNo", "Status 200 received");
							
							HttpEntity entity=response.getEntity();
							if(entity != null){
								AppLog.i("AlraNo", "Entity not null");
								InputStream instream=entity.getContent();
								String res=convertStreamToString(instream);
								AppLog.d("AlraNo", "Response String - " + res);
								// A body that is not a JSON object throws JSONException, which is
								// caught below, leaving results null and triggering a retry. A 200
								// answer with a null entity breaks out with results null, so the
								// next domain is tried.
								results = new JSONObject(res);
								instream.close(); 
							}
		
							break;
							
						}
						catch (ConnectTimeoutException c){
							AppLog.e("AlraNo", "Connection Timed out - " + c.getMessage());
							results = null;
						}
						catch(Exception ex){
							AppLog.e("AlraNo", "Issue with connection - " + ex.getMessage());
							AppLog.printStackTrace("AlraNo", ex);
							results = null;
						}
						finally{
							if (results != null){
								AppLog.i("AlraNo", "Results = " + results.toString());
							}
						}
					}
					
					// Stops at the first domain that yields a parsed object.
					if (results != null) {
						break;
					}
				}
				httpclient.getConnectionManager().shutdown();
				if (results != null) {
					return results;
				} else {
					return null;
				}
			}
			else{
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject res) {
			AppLog.d("AlraNo", "AppRequest.onPostExecute");
			if (reController != null) {
				reController.setResults(res);
				reController.reEngagementInitialized();
			}
		}
	
	}	
	
	/**
	 * Posts a module request to each domain's "appmodule" endpoint and returns the raw response
	 * body as a string, or null.
	 */
	private static class AppModuleTask extends AsyncTask<String, Integer, String>{
		
		private Context context;
		private String results;
		private AppListener listener;
		
		public AppModuleTask(Context ctx){
			context = ctx;
			results = null;
		}

		public void setListener(AppListener lis){
			listener = lis;
		}
		
		/**
		 * Device parameters go under "d", and the name goes under "p" inside an object keyed by
		 * the event argument; requestModule passes "m".
		 */
		private JSONObject getJsonForModule(String event, String name){
			
			JSONObject ref = new JSONObject();
			
			try{
				ref.put("d", AppDeviceParamaters.appDeviceParamaters(context));
				
				JSONObject evt = new JSONObject();
				evt.put("p", name);
				ref.put(event, evt);
				
				AppLog.d("AlraNo", "App Module = " + evt.toString());
			}catch(Exception e){
				AppLog.printStackTrace("AlraNo", e);
			}
			return ref;
		}
		
		@Override
		protected String doInBackground(String... params){
			
			// params are url, apikey, event and an optional name; a missing fourth element leaves
			// name null. The url is used only in the log line below, since the request URL is
			// built from the domains.
			String postUrl = params[0];
			String apikey = params [1];
			String event = params[2];
			String name = null;
			
			try{
				name = params[3];
			}catch(Exception e){
				
			}

			AppLog.d("AlraNo", "connecting to widget server - " + postUrl);
			
			if(!AppTracker.isInternetAvailable(context)){
				AppLog.d("AlraNo", "No Internet");
				// results is still null from the constructor, so an offline device leads to
				// onServerSync(null).
				return results;
			}
			
			HttpPost httppost = null;
			HttpResponse response = null;
			JSONObject ref = new JSONObject();
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			
			List<NameValuePair> pair = new ArrayList<NameValuePair>(2);
			
			try {
				ref = getJsonForModule(event, name);
				AppLog.d("AlraNo", ref.toString());
				pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(ref.toString())));
			} catch (Exception e) {
				AppLog.printStackTrace("AlraNo",e);
			}

			AppLog.d("AlraNo", "Going to make request now");
			results = null;
			String domain = null;
			for (int i=0; i<AppConstants.DOMAINS.length; i++) {
				domain = AppConstants.DOMAINS[i];
				String url = domain + apikey + "/" + "appmodule";
				AppLog.d("AlraNo", "URL - " + url);
				int connectionCount = 0;
				try {
					httppost = new HttpPost(url);
					httppost.setEntity(new UrlEncodedFormEntity(pair));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// connectionCount is raised before each attempt, so a non-200 answer retries up to
				// 10 attempts in total. An exception reaches the trailing break and the next
				// domain is tried. A 200 answer returns at once, with null if the entity is
				// missing.
				while(connectionCount < 10){
					connectionCount++;
					HttpClient httpclient = new DefaultHttpClient(httpParams);
					try{	
						response = httpclient.execute(httppost);
						AppLog.i("AlraNo", "Url executed (" + url + "), Response - " + response.getStatusLine().getStatusCode());
						
						if(response.getStatusLine().getStatusCode() != 200)
							continue;
	
						HttpEntity entity=response.getEntity();
						if(entity != null){
							InputStream instream=entity.getContent();
							String str=convertStreamToString(instream);
							AppLog.d("AlraNo", "server response - " + str);			
							results = str;
							instream.close(); 
						}
						
						// Returning from inside the try still runs the finally, so the client is
						// shut down.
						return results;
						
					}
					catch(Exception e){
						AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
					}
					finally{
						httpclient.getConnectionManager().shutdown();
					}
					break;
				}
			}
			
			return results;		
		}
		
		protected void onPostExecute(String curResult){
			AppLog.d("AlraNo", "*** background Widget Task completed ***");
			
			if(listener != null){
				AppLog.d("AlraNo", "got listener");
				// null (offline, every domain failed, or no entity) is reported as
				// onServerSync(null); otherwise the body is passed as a one-element list.
				if (curResult==null)
					listener.onServerSync(null);
				else {
					ArrayList<String> responseList = new ArrayList<String>();
					responseList.add(curResult);
					listener.onServerSync(responseList);
				}
			}
			else
				AppLog.d("AlraNo", "onPostExecute, but no listener");
			
		}	
		
	}
	
	/**
	 * Sends either one event built from the params or a prepared JSONArray of events to a domain
	 * endpoint. It returns 0 on success, 1 when offline or when every domain failed, and 2 for a
	 * blank endpoint path.
	 */
	private static class AppRequestTask extends AsyncTask<String, Integer, Integer>{
		
		private Context context;
		private JSONArray events;
		private AppListener listener;

		/**
		 * This constructor leaves events null, which is used by makeRequest. Its params always
		 * carry a non-null name, so the array branch of getJsonForEvent is never reached this way.
		 */
		public AppRequestTask(Context ctx){
			
			AppLog.d("AlraNo", "AppRequestTask constructor1 called");
			context = ctx;
			
		}
		
		public AppRequestTask(Context ctx, JSONArray evt){
			
			AppLog.d("AlraNo", "AppRequestTask constructor2 called");
			context = ctx;
			events = evt;
			
		}

		public void setListener(AppListener lis){
			listener = lis;
		}

		/**
		 * A non-null name builds a single-event array from the arguments; a null name sends the
		 * events array from the constructor as it is. Empty strings count as non-null.
		 */
		private JSONObject getJsonForEvent(String name, String intvalue, String floatvalue, String stringvalue, String currencyCode, String currencyType, String reference,String tso,String tsl,String sid){

			JSONObject ref = new JSONObject();

			try{
				ref.put("d", AppDeviceParamaters.appDeviceParamaters(context));
			}catch(JSONException e){

			}

			if(name != null){
				try{
					JSONObject evt = new JSONObject();
					evt.put("n", name);
					evt.put("v", intvalue);
					evt.put("cv", floatvalue);
					evt.put("g", stringvalue);
					evt.put("c", currencyCode);
					evt.put("ct", currencyType);
					evt.put("r", reference);
					// Current time in whole seconds since the epoch, with the milliseconds cut off
					// by integer division before the int cast.
					evt.put("ts", (int)(System.currentTimeMillis()/1000));
					evt.put("tso",tso);
					evt.put("tsl",tsl);
					evt.put("sid",sid);

					JSONArray e = new JSONArray();
					e.put(evt);

					ref.put("e", e);
					AppLog.d("AlraNo", "Event = " + evt.toString());
				}catch(Exception e){

				}
			}else{
				AppLog.d("AlraNo", "Events = " + events.toString());
				try{
					ref.put("e",events);
				}catch(Exception e){

				}
			}
			return ref;
		}

		@Override
		protected Integer doInBackground(String... params){

			AppLog.d("AlraNo", "AppRequestTask doInBackground");
			String postUrl = params[0];
			String apikey = params [1];
			String event = params[2];

			String sid = null;
			String name = null;
			String floatvalue = null;
			String stringvalue = null;
			String intvalue = null;
			String reference = null;
			String currencyCode = null;
			String currencyType= null;
			String tso= null;
			String tsl= null;

			// install and the array request pass only three elements, so params[3] throws and
			// every field stays null, including name. makeRequest passes all thirteen, in this
			// index order.
			try{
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
			}catch(Exception e){

			}

			AppLog.d("AlraNo", "going to fire pixel for " + event + " - " + postUrl);

			if(!AppTracker.isInternetAvailable(context)){
				AppLog.d("AlraNo", "No Internet");
				return 1;
			}

			// postUrl is the path placed after the api key: for example, domain + key + "/event".
			// A blank path returns 2 without any request.
			if (!postUrl.equals("")&&postUrl!=null){
				JSONObject ref=new JSONObject();
				List<NameValuePair> pair=new ArrayList<NameValuePair>(2);

				try {
					ref = getJsonForEvent(name, intvalue, floatvalue, stringvalue, currencyCode, currencyType, reference,tso,tsl,sid);
					AppLog.i("AlraNo", "Ref Values - " + ref.toString());
					pair.add(new BasicNameValuePair("ref", AppEncryption.encrypt(ref.toString())));
				} catch (Exception e) {
					AppLog.printStackTrace("AlraNo",e);
				}

				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

				AppLog.d("AlraNo", "Going to make request now");
				
				int ret = 1;
				boolean success = false;
				// Follows the crash task's scheme: up to 10 attempts per domain on non-200
				// answers, the next domain after an exception, and a stop at the first 200.
				for (int i=0; i<AppConstants.DOMAINS.length; i++) {
					String domain = AppConstants.DOMAINS[i];
					String url = domain + apikey + "/" + postUrl;
					AppLog.d("AlraNo", "URL - " + url);
					HttpPost httppost = new HttpPost(url);
					HttpResponse response = null;
					try {
						httppost.setEntity(new UrlEncodedFormEntity(pair));
					} catch (Exception e) {
						AppLog.printStackTrace("AlraNo",e);
					}

					// retry while the server answers with a non-200 status; on a connection error move to the next domain
					int connectionCount = 0;
					while(connectionCount < 10){
						HttpClient httpclient = new DefaultHttpClient(httpParams);
						try{
							response = httpclient.execute(httppost);
							AppLog.i("AlraNo", "Url executed (" + url + "), Response - " + response.getStatusLine().getStatusCode());
							if(response.getStatusLine().getStatusCode() != 200) {
								connectionCount++;
								continue;
							}
							else{
								success = true;
								ret = 0;
								break;
							}
						}
						catch(Exception e){
							AppLog.e("AlraNo", "Could not connect to server - " + e.getMessage());
						}
						finally{
							httpclient.getConnectionManager().shutdown();
						}
						break;
					}
					if (success) {
						break;
					}
				}
				return ret;
			}else{
				AppLog.d("AlraNo", "URL blank");
				return 2;
			}
		}

		/**
		 * 0 is reported as onServerSync(null); 1 or 2 is reported as a one-element list holding
		 * "1" or "2".
		 */
		protected void onPostExecute(Integer result){
			AppLog.d("AlraNo", "background Task completed - " + result);
			
			if(listener != null){
				if(result == 0)
					listener.onServerSync(null);
				else{
					ArrayList<String> errorList = new ArrayList<String>();
					String errorCode = "" + result;
					errorList.add(errorCode);
					listener.onServerSync(errorList);
				}
			}
		}

	}

	/**
	 * INSTALL selects the "install" path and event; every other type selects "event". OPEN and
	 * CLOSE set the name to "open" and "close", others to "". No listener is attached, so the
	 * outcome is only logged.
	 */
	public static void request(Context ctx, TYPE type, String apikey, String sid, long tso, long tsl) {
		AppLog.d("AlraNo", "request, ctx, type, apikey called");
		String event = (type == TYPE.INSTALL) ? "install" : "event";
		  String url = (type == TYPE.INSTALL) ? "install" : "event";		
		  String name = "";
		  switch(type) {
		  	case OPEN: name = "open"; break;
		  	case CLOSE: name = "close"; break;
		  	default: name = ""; 
		  }
		
		  makeRequest(ctx, url, apikey, sid, event, name, 0.0F, "", 0, "", "", "", tso, tsl);		
	}

	/**
	 * Sends one event with the caller's values; float and int become text such as "0.0" and "0".
	 * No listener is attached.
	 */
	public static void request(Context ctx, TYPE type, String apikey, String sid, String name, float floatval, String stringval, int intval, String ref, String currencyCode, String currencyType,long tso,long tsl) {
		String event = (type == TYPE.INSTALL) ? "install" : "event";
		String url = (type == TYPE.INSTALL) ? "install" : "event";
		makeRequest(ctx, url, apikey, sid, event, name, floatval, stringval, intval, ref, currencyCode, currencyType, tso, tsl);
	}

	/**
	 * Three params leave name null in doInBackground, so the whole ins array is posted to the
	 * "install" path.
	 */
	public static void install(Context ctx, String apikey, JSONArray ins, AppListener lis){
		
		AppLog.d("AlraNo", "request, ctx, apikey, events, lis, install - called");
		
		AppRequestTask req = new AppRequestTask(ctx, ins);
		
		AppLog.d("AlraNo", "after AppRequestTask initialize");
		
		if(lis != null)
			req.setListener(lis);
		
		AppLog.d("AlraNo", "AppRequest obj initialized - going to execute now!!");
		
		req.execute(new String[]{"install", apikey, "install"});
	
	}
	/**
	 * This static method accepts the JSON Array of event Objects and sends it to the Alrano API 
	 * 
	 * @param ctx
	 * @param apikey
	 * @param events
	 */
	public static void request(Context ctx, String apikey, JSONArray events) {

		AppLog.d("AlraNo", "request, ctx, apikey, events called");
		// Delegates with a null listener, so the outcome is only logged.
		request(ctx, apikey, events, null);

	}

	/**
	 * This method accepts the context, the JSON Array of events and also the implementation and sends the event on Api points
	 * 
	 * @param ctx
	 * @param apikey
	 * @param events
	 * @param lis
	 */
	public static void request(Context ctx, String apikey, JSONArray events, AppListener lis){
		
		AppLog.d("AlraNo", "request, ctx, apikey, events, lis, request - called");
		
		AppRequestTask req = new AppRequestTask(ctx, events);
		
		if(lis != null)
			req.setListener(lis);
		
		AppLog.d("AlraNo", "AppRequest obj initialized - going to execute now!!");
		
		// As in install, the three-element params send the whole array, here to the "event" path.
		req.execute(new String[]{"event", apikey, "event"});

	}	
	
	/**
	 * Only TYPE.MODULE starts a task; any other type returns false. A true result means the task
	 * was started, not that the server answered. A null or empty name defaults to "welcome".
	 */
	public static boolean requestModule(Context ctx, TYPE type, String url, String apikey, String name, AppListener lis){
		boolean res = true;
		AppLog.d("AlraNo", "ctx, type, url, apikey called");
		String event = "m";
		if(type == TYPE.MODULE){
			
				if (name==null || name.equals(""))
					name = "welcome";
				AppModuleTask req = new AppModuleTask(ctx);
				
				if(lis != null)
					req.setListener(lis);
				
				req.execute(new String[]{url, apikey, event, name});
			
		}else{
			AppLog.d("AlraNo", "requestWidget called, but type is not widget!!!");
			res = false;
		}
		return res;
	}

	/**
	 * Always returns true. A null curAction calls execute() with no params, so only the queued
	 * actions are sent.
	 */
	public static boolean requestBatchAction(Context ctx, String curAction, ArrayList<String> actions, String apikey, boolean realtime, AppListener listener){
		boolean res = true;
		AppLog.d("AlraNo", "ctx, type, url, apikey called");
			AppActionTask req = new AppActionTask(ctx,actions,listener);
			req.setRealTime(realtime);
			if (curAction == null) {
				req.execute();
			} else {
				req.execute(new String[]{curAction});
			}
		return res;
	}
	
	/**
	 * Sends the crash array to the "crash" endpoint; the api key is the only param.
	 */
	public static void crashReport(Context ctx, String apikey, JSONArray crashes, AppListener lis){
		
		AppCrashTask req = new AppCrashTask(ctx, crashes);
		
		if(lis != null)
			req.setAppListener(lis);
		
		req.execute(new String[]{apikey});
	}

	  /**
	   * The array order must match the indices read in AppRequestTask.doInBackground: 0 path, 1
	   * api key, 2 event, 3 sid, then name, float, string, int, ref, currency code, currency type,
	   * tso and tsl at 12.
	   */
	  private static void makeRequest(Context ctx, String url, String apikey, String sid, String event, String name, float floatValue, String stringValue, int intValue, String ref, String currencyCode, String currencyType,long tso,long tsl) {
		  AppRequestTask req = new AppRequestTask(ctx);
		  req.execute(new String[]{url,apikey,event,sid,name,String.valueOf(floatValue), stringValue, String.valueOf(intValue), ref, currencyCode, currencyType, String.valueOf(tso), String.valueOf(tsl)});
	  }
	  
	/**
	 * Decodes with the platform default charset and appends "\n" after every line, so the result
	 * always ends with a newline and CRLF line ends become LF. A read error returns whatever was
	 * read so far, and the stream is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {	
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
 
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }
	
	/**
	 * request treats every value other than INSTALL as an event, and requestModule accepts only
	 * MODULE.
	 */
	public enum TYPE {
		INSTALL, OPEN, EVENT, CLOSE, MODULE, WACTION
	};	

}
