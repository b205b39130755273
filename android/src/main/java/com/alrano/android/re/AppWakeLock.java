/*
 * One shared partial wake lock keeps the CPU running; it is made on the first acquire and reused
 * after that, and both methods lock the class so their calls never interleave.
 */
package com.alrano.android.re;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake from the alarm until re-engagement is done.
 */
public class AppWakeLock {

	private static PowerManager.WakeLock wakeLock;

	public static synchronized void acquire(Context ctx) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlraNo");
		}
		wakeLock.acquire();
	}

	public static synchronized void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

}
