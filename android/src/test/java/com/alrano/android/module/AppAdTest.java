/*
 * Checks how AppAd.createWithJsonData maps the server's ad JSON: every key is read, a missing or
 * malformed required key gives null, and optional keys fall back to defaults.
 */
package com.alrano.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAdTest {

	static final String AD = "{\"html\":\"<b>ad</b>\",\"cacheExpiry\":600,\"config\":{\"h\":50,\"w\":320,"
			+ "\"positionX\":1,\"positionY\":2,\"shouldClickTrack\":1,\"realTimeCloseTracking\":0,"
			+ "\"realTimeClickTracking\":1,\"closeTrackingUrl\":\"http://close\",\"fullScreen\":1,\"maskAlpha\":0.8,"
			+ "\"urls\":[{\"clickTrackingUrl\":\"http://click\",\"landingUrl\":\"http://land\"},"
			+ "{\"clickTrackingUrl\":\"x\",\"landingUrl\":\"http://short\"}]}}";

	/**
	 * A plain text replace on the JSON, applied to every match, so find must occur only where the
	 * change is meant.
	 */
	static JSONObject ad(String find, String replace) throws Exception {
		return new JSONObject(AD.replace(find, replace));
	}

	@Test
	public void everyKeyIsRead() throws Exception {
		AppAd ad = AppAd.createWithJsonData(new JSONObject(AD));
		assertEquals("<b>ad</b>", ad.getHtml());
		assertEquals(600, ad.getCacheExpiry());
		assertEquals(50, ad.getHeight());
		assertEquals(320, ad.getWidth());
		assertEquals(1, ad.getPositionX());
		assertEquals(2, ad.getPositionY());
		assertTrue(ad.isShouldClickTrack());
		assertFalse(ad.isRealTimeCloseTracking());
		assertTrue(ad.isRealTimeClickTracking());
		assertTrue(ad.isFullScreen());
		assertEquals("http://close", ad.getCloseTrackingUrl());
		assertEquals(0.8F, ad.getMaskAlpha(), 0.001F);
		// The map is keyed by landing URL and holds only the first pair; the entry whose
		// clickTrackingUrl is "x" does not appear in it.
		HashMap<String, String> urls = new HashMap<String, String>();
		urls.put("http://land", "http://click");
		assertEquals(urls, ad.getClickTrackUrls());
	}

	@Test
	public void missingOrWrongRequiredKeysGiveNull() throws Exception {
		assertNull(AppAd.createWithJsonData(null));
		// Renaming a key removes it, so here positionX is gone; below, a string "x" placed before
		// the urls objects breaks the urls list.
		assertNull(AppAd.createWithJsonData(ad("positionX", "left")));
		assertNull(AppAd.createWithJsonData(ad("\"urls\":[{", "\"urls\":[\"x\",{")));
		assertNull(AppAd.createWithJsonData(ad("\"html\"", "\"body\"")));
	}

	@Test
	public void optionalKeysFallBack() throws Exception {
		// Only 1 turns shouldClickTrack on, so 2 reads as false. A non-numeric or missing
		// maskAlpha falls back to 0.5, a missing cacheExpiry to 21 days in seconds (1,814,400),
		// and a missing h to a height of 0.
		assertFalse(AppAd.createWithJsonData(ad("\"shouldClickTrack\":1", "\"shouldClickTrack\":2")).isShouldClickTrack());
		assertEquals(0.5F, AppAd.createWithJsonData(ad("\"maskAlpha\":0.8", "\"maskAlpha\":\"dim\"")).getMaskAlpha(), 0F);
		assertEquals(0.5F, AppAd.createWithJsonData(ad("maskAlpha", "alpha")).getMaskAlpha(), 0F);
		assertEquals(21 * 24 * 60 * 60, AppAd.createWithJsonData(ad("cacheExpiry", "expiry")).getCacheExpiry());
		assertEquals(0, AppAd.createWithJsonData(ad("\"h\"", "\"height\"")).getHeight());
	}

}
