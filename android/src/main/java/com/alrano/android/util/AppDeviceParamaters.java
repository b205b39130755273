/*
 * Builds the device description that every request sends as "d", from the package, Build fields
 * and the default locale.
 */
package com.alrano.android.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceParamaters {

	/**
	 * The "d" object of every request: package, app version, OS version, manufacturer, model and
	 * locale.
	 */
	public static JSONObject appDeviceParamaters(Context ctx) throws JSONException {
		JSONObject d = new JSONObject();
		d.put("p", ctx.getPackageName());
		// If the version lookup fails, "av" is left out and the error is logged, while the other
		// keys are still filled.
		try {
			d.put("av", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (Exception e) {
			AppLog.e("AlraNo", "No app version - " + e.getMessage());
		}
		d.put("os", Build.VERSION.RELEASE);
		d.put("mf", Build.MANUFACTURER);
		d.put("md", Build.MODEL);
		d.put("l", Locale.getDefault().toString());
		return d;
	}

}
