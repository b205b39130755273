/*
 * Saves the API key at start-up and keeps a queue of unsent tracking actions as a JSON array
 * string in the "ALRANO" preferences. init must run first, because the read and write helpers use
 * the context it saves. storeActions and loadActions each read the whole list, change it and write
 * it back while holding the class lock, so two callers cannot lose each other's entries.
 */
package com.alrano.android.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alrano.android.re.AppReController;
import com.alrano.android.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The SDK's start, and the store of tracking actions not yet sent.
 */
public class AppTracker {

	/**
	 * Holds the application context, so this static field keeps no Activity alive.
	 */
	private static Context context;

	/**
	 * Called once by the app: keeps the API key under "A" and starts re-engagement.
	 */
	public static void init(Context ctx, String apikey) {
		context = ctx.getApplicationContext();
		SharedPreferences.Editor editor = context.getSharedPreferences("ALRANO", Context.MODE_PRIVATE).edit();
		editor.putString("A", apikey);
		// commit writes before it returns, so the key is stored before loadReEngagement runs.
		editor.commit();
		new AppReController(context).loadReEngagement();
	}

	public static boolean isInternetAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Puts the actions into the stored list at the given index.
	 */
	public static synchronized void storeActions(ArrayList<String> actions, int index) {
		ArrayList<String> stored = readActions();
		// index must be from 0 to size, or addAll throws; with stored [x] and actions [a, b] at
		// index 0, the list becomes [a, b, x].
		stored.addAll(index, actions);
		writeActions(new JSONArray(stored));
	}

	/**
	 * Returns the stored actions and clears them; what is still not sent is stored again.
	 */
	public static synchronized ArrayList<String> loadActions() {
		ArrayList<String> stored = readActions();
		writeActions(new JSONArray());
		return stored;
	}

	private static ArrayList<String> readActions() {
		ArrayList<String> stored = new ArrayList<String>();
		try {
			JSONArray json = new JSONArray(context.getSharedPreferences("ALRANO", Context.MODE_PRIVATE).getString("actions", "[]"));
			for (int i = 0; i < json.length(); i++) {
				stored.add(json.getString(i));
			}
		} catch (Exception e) {
			AppLog.printStackTrace("AlraNo", e);
		}
		return stored;
	}

	private static void writeActions(JSONArray actions) {
		SharedPreferences.Editor editor = context.getSharedPreferences("ALRANO", Context.MODE_PRIVATE).edit();
		editor.putString("actions", actions.toString());
		editor.commit();
	}

}
