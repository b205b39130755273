/*
 * Checks the ad file cache: files are named placement_timestamp_ad, with videos as _vi. It covers
 * encrypted storage, choosing a valid ad while deleting expired or unreadable files, and the
 * delete helpers. Each case creates files straight in the cache root.
 */
package com.alrano.android.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppModuleCacheTest {

	private AppModuleCache cache;
	private AppAd ad;

	@Before
	public void setUp() throws Exception {
		cache = new AppModuleCache(RuntimeEnvironment.getApplication());
		ad = AppAd.createWithJsonData(new JSONObject(AppAdTest.AD));
	}

	/**
	 * The time stamp set first becomes part of the file name; for example, "home" at 1234 gives
	 * home_1234_ad.
	 */
	private File store(String placement, long time, AppAd stored) {
		cache.setTimeStamp(time);
		File file = cache.getAdFileName(placement);
		assertTrue(cache.storeAdToCache(file, stored));
		return file;
	}

	/**
	 * Creates an empty file, since the cases that use it depend only on its name.
	 */
	private File file(String name) throws Exception {
		File file = new File(cache.getCacheRoot(), name);
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void storedAdIsEncryptedAndLoadsBack() throws Exception {
		File file = store("home", 1234L, ad);
		assertEquals("home_1234_ad", file.getName());
		assertEquals(1234L, cache.getTimeStampFromAdFile(file));

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(plain);
		out.writeObject(ad);
		out.close();
		byte[] onDisk = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the clear
		// HTML.
		assertFalse(new String(onDisk, "ISO-8859-1").contains("<b>ad</b>"));
		assertArrayEquals(plain.toByteArray(), AppModuleCache.decryptDataWithKey(onDisk));
		assertEquals(ad.toString(), cache.loadAdFromCache(file).toString());
	}

	@Test
	public void oldestValidAdIsReturnedAndInvalidFilesDeleted() throws Exception {
		long now = System.currentTimeMillis();
		File newer = store("home", 2L, ad);
		File older = store("home", 1L, ad);
		newer.setLastModified(now - 60 * 1000);
		older.setLastModified(now - 120 * 1000);
		// Changing the expiry after two stores affects only files written later; the two earlier
		// files keep 600 s.
		ad.setCacheExpirye(30);
		File expired = store("home", 3L, ad);
		// At 60 s old with a 30 s expiry this file has expired, while newer, also 60 s old but
		// with 600 s, is still valid.
		expired.setLastModified(now - 60 * 1000);
		File garbage = new File(cache.getCacheRoot(), "home_4_ad");
		Files.write(garbage.toPath(), "not an ad".getBytes("UTF-8"));
		File video = file("home_2_vi");
		File expiredVideo = file("home_3_vi");

		// Both valid ads qualify, and the older one (time stamp 1, modified 120 s ago) is
		// returned. The expired ad, its home_3_vi video and the unreadable home_4_ad are deleted.
		assertEquals(older, cache.getAdFileFromCache("home"));
		assertTrue(newer.exists() && video.exists());
		assertFalse(expired.exists() || expiredVideo.exists());
		assertFalse(garbage.exists());
	}

	@Test
	public void deletesWhatItNames() throws Exception {
		File ad1 = file("home_1_ad");
		File video1 = file("home_1_vi");
		File other1 = file("menu_1_ad");
		File ad2 = file("home_2_ad");

		assertTrue(cache.deleteFilesByAdFile(ad1));
		assertFalse(ad1.exists() || video1.exists());
		assertTrue(other1.exists() && ad2.exists());

		File again1 = file("home_1_ad");
		// Deleting by time stamp removes every file stamped 1, including menu_1_ad from another
		// placement.
		assertTrue(cache.deleteFilesByTimeStampOfAdFile(again1));
		assertFalse(again1.exists() || other1.exists());
		assertTrue(ad2.exists());

		assertTrue(cache.deleteAllCacheFiles());
		assertEquals(0, new File(cache.getCacheRoot()).list().length);
	}

}
