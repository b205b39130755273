/*
 * Turns a JSON ad description into an AppAd that holds layout, mask, click and close tracking, and
 * cache settings along with the ad's HTML. createWithJsonData is the only code here that reads
 * JSON. It reads the required "config" object, then the required "html" string, then an optional
 * cache expiry. If a required part is missing or malformed, it logs the error and returns null.
 * The instance is a plain Serializable holder whose getters and setters do no checks.
 */
package com.alrano.android.module;

import com.alrano.android.util.AppLog;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAd implements Serializable {

	/**
	 * cache time, default 21 days
	 */
	private static final long AD_CACHE_EXPIRE_TIME = 3 * 7 * 24 * 60 * 60;

	/**
	 * json key for html
	 */
	private static final String JSON_KEY_HTML = "html";

	/**
	 * json key for height
	 */
	private static final String JSON_KEY_H = "h";

	/**
	 * json key for width
	 */
	private static final String JSON_KEY_W = "w";

	/**
	 * json key for position x
	 */
	private static final String JSON_KEY_POSITIONX = "positionX";

	/**
	 * json key for position y
	 */
	private static final String JSON_KEY_POSITIONY = "positionY";

	/**
	 * json key for shouldClickTrack, if should track clicks
	 */
	private static final String JSON_KEY_SHOULDCLICKTRACK = "shouldClickTrack";

	/**
	 * json key for realTimeCloseTracking
	 */
	private static final String JSON_KEY_REALTIMECLOSETRACKING = "realTimeCloseTracking";

	/**
	 * json key for realTimeClickTracking
	 */
	private static final String JSON_KEY_REALTIMECLICKTRACKING = "realTimeClickTracking";

	/**
	 * json key for close tracking url
	 */
	private static final String JSON_KEY_CLOSETRACKINGURL = "closeTrackingUrl";

	/**
	 * json key for full screen or not
	 */
	private static final String JSON_KEY_FULLSCREEN = "fullScreen";

	/**
	 * json key for mask alpha
	 */
	private static final String JSON_KEY_MASKALPHA = "maskAlpha";

	/**
	 * json key for url array
	 */
	private static final String JSON_KEY_URLS = "urls";

	/**
	 * json key for click tracking url
	 */
	private static final String JSON_KEY_CLICKTRACKINGURL = "clickTrackingUrl";

	/**
	 * json key for landing url
	 */
	private static final String JSON_KEY_LANDINGURL = "landingUrl";

	/**
	 * json key for cache expiry
	 */
	private static final String JSON_KEY_CACHEEXPIRE = "cacheExpiry";

	/**
	 * Kept fixed so that serialized instances stay readable after the class changes; changing it
	 * makes ads serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 6143504164927898177L;

	/**
	 * init a ad with json data
	 */
	public static AppAd createWithJsonData(JSONObject jsonAd) {
		// Null input is logged and yields null rather than an exception, the same as every other
		// parse failure in this method.
		if (null == jsonAd) {
			AppLog.e("AlraNo",
					"createWithJsonData got null input");
			return null;
		}
		// Defaults used when an optional key is absent: width and height 0, mask alpha 0.5, and
		// cache expiry 3*7*24*60*60 = 1,814,400, which is 21 days counted in seconds.
		String html = "";
		int h = 0;
		int w = 0;
		int px = 0;
		int py = 0;
		float ma = 0.5F;
		long ce = AD_CACHE_EXPIRE_TIME;
		JSONObject config = null;
		boolean fullScreen = false;
		boolean shouldClickTrack = false;
		boolean realTimeCloseTracking = false;
		boolean realTimeClickTracking = false;
		String co = null;
		HashMap<String, String> urls = null;
		try {
			// A missing or non-object config aborts the whole parse, so every later step can
			// assume config is non-null.
			config = jsonAd.getJSONObject("config");
		} catch (JSONException e) {
			AppLog.e(
					"AlraNo",
					"createWithJsonData config part JSONException="
							+ e.toString());
			return null;
		}
		try {
			// Only h and w are optional in this block. Each later key is required, and a missing
			// or mistyped one throws into the catch below, so the method returns null.
			if (config.has(JSON_KEY_H)) {
				h = config.getInt(JSON_KEY_H);
			}
			if (config.has(JSON_KEY_W)) {
				w = config.getInt(JSON_KEY_W);
			}
			px = config.getInt(JSON_KEY_POSITIONX);
			py = config.getInt(JSON_KEY_POSITIONY);
			// Flags arrive as integers and only exactly 1 means true, so 0, 2 and -1 all give
			// false.
			shouldClickTrack = config.getInt(JSON_KEY_SHOULDCLICKTRACK) == 1;
			realTimeCloseTracking = config.getInt(JSON_KEY_REALTIMECLOSETRACKING) == 1;
			realTimeClickTracking = config.getInt(JSON_KEY_REALTIMECLICKTRACKING) == 1;
			co = config.getString(JSON_KEY_CLOSETRACKINGURL);
			fullScreen = config.getInt(JSON_KEY_FULLSCREEN) == 1;
			// The nested try means any failure reading maskAlpha, including its absence, keeps 0.5
			// instead of rejecting the ad.
			try {
				ma = (float) config.getDouble(JSON_KEY_MASKALPHA);
			} catch (Exception e) {
				ma = 0.5F;
			}
			// Keys are landing URLs and values are their click tracking URLs; a later entry with
			// the same landing URL replaces an earlier one.
			urls = new HashMap<String, String>();
			JSONArray uc = config.getJSONArray(JSON_KEY_URLS);
			for (int i = 0; i < uc.length(); i++) {
				JSONObject cur = uc.getJSONObject(i);
				String c = null;
				String l = null;
				c = cur.getString(JSON_KEY_CLICKTRACKINGURL);
				l = cur.getString(JSON_KEY_LANDINGURL);
				// An entry whose click tracking URL is shorter than two characters is dropped,
				// e.g. "" or "x" leaves that landing URL out of the map.
				if (null != c && c.length() > 1) {
					urls.put(l, c);
				}
			}
		} catch (JSONException e) {
			AppLog.e(
					"AlraNo",
					"createWithJsonData config part got JSONException="
							+ e.toString());
			return null;
		}

		try {
			// html is read only after config has parsed, so a bad config returns null before html
			// is looked at; a missing html also returns null.
			html = jsonAd.getString(JSON_KEY_HTML);
			AppLog.d("AlraNo", "createWithJsonData html data="
					+ html);
		} catch (Exception e) {
			AppLog.e(
					"AlraNo",
					"createWithJsonData html part Exception="
							+ e.toString());
			return null;
		}
		// cacheExpiry is optional, and a value that is present but not readable as a long falls
		// back to the default rather than failing the ad.
		if (jsonAd.has(JSON_KEY_CACHEEXPIRE)) {
			try {
				ce = jsonAd.getLong(JSON_KEY_CACHEEXPIRE);
			} catch (JSONException e) {
				AppLog.e("AlraNo",
						"createWithJsonData cacheExpire part Exception="
								+ e.toString());
				ce = AD_CACHE_EXPIRE_TIME;
			}
		} else {
			ce = AD_CACHE_EXPIRE_TIME;
		}
		AppAd ad = new AppAd();
		ad.setWidth(w);
		ad.setHeight(h);
		ad.setFullScreen(fullScreen);
		ad.setPositionX(px);
		ad.setPositionY(py);
		ad.setMaskAlpha(ma);
		ad.setShouldClickTrack(shouldClickTrack);
		ad.setClickTrackUrls(urls);
		ad.setCloseTrackingUrl(co);
		ad.setRealTimeCloseTracking(realTimeCloseTracking);
		ad.setRealTimeClickTracking(realTimeClickTracking);
		ad.setHtml(html);
		ad.setCacheExpirye(ce);
		// timeStamp always starts at 0 here; this method never records a real time.
		ad.setTimeStamp(0L);

		return ad;
	}

	private int width;

	private int height;

	private boolean fullScreen;

	private int positionX;

	private int positionY;

	private boolean shouldClickTrack;

	private float maskAlpha;

	HashMap<String, String> clickTrackUrls;

	private String closeTrackingUrl;

	private boolean realTimeCloseTracking;

	private boolean realTimeClickTracking;

	private String html;

	private long timeStamp;

	private long cacheExpiry;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public int getPositionX() {
		return positionX;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	public float getMaskAlpha() {
		return maskAlpha;
	}

	public void setMaskAlpha(float maskAlpha) {
		this.maskAlpha = maskAlpha;
	}

	public boolean isShouldClickTrack() {
		return shouldClickTrack;
	}

	public void setShouldClickTrack(boolean shouldClickTrack) {
		this.shouldClickTrack = shouldClickTrack;
	}

	public HashMap<String, String> getClickTrackUrls() {
		return clickTrackUrls;
	}

	public void setClickTrackUrls(HashMap<String, String> clickTrackUrls) {
		this.clickTrackUrls = clickTrackUrls;
	}

	public String getCloseTrackingUrl() {
		return closeTrackingUrl;
	}

	public void setCloseTrackingUrl(String closeTrackingUrl) {
		this.closeTrackingUrl = closeTrackingUrl;
	}

	public boolean isRealTimeCloseTracking() {
		return realTimeCloseTracking;
	}

	public void setRealTimeCloseTracking(boolean realTimeCloseTracking) {
		this.realTimeCloseTracking = realTimeCloseTracking;
	}

	public boolean isRealTimeClickTracking() {
		return realTimeClickTracking;
	}

	public void setRealTimeClickTracking(boolean realTimeClickTracking) {
		this.realTimeClickTracking = realTimeClickTracking;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public long getCacheExpiry() {
		return cacheExpiry;
	}

	/**
	 * Stores the expiry with no range check, so a zero or negative value from JSON is kept as
	 * given.
	 */
	public void setCacheExpirye(long ce) {
		this.cacheExpiry = ce;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("width=").append(width);
		builder.append(", height=").append(height);
		builder.append(", positionX=").append(positionX);
		builder.append(", positionY=").append(positionY);
		builder.append(", fullScreen=").append(fullScreen);
		builder.append(", maskAlpha=").append(maskAlpha);
		builder.append(", shouldClickTrack=").append(shouldClickTrack);
		builder.append(", realTimeCloseTracking=")
				.append(realTimeCloseTracking);
		builder.append(", realTimeClickTracking=")
				.append(realTimeClickTracking);
		builder.append(", closeTrackingUrl=").append(closeTrackingUrl);
		builder.append(", clickTrackUrls=").append(clickTrackUrls);
		builder.append(", cacheExpiry=").append(cacheExpiry);
		builder.append(", timeStamp=").append(timeStamp);
		builder.append(", html=").append(html);
		return builder.toString();
	}

}
