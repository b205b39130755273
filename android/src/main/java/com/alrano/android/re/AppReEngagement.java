/*
 * Handles the alarm set by AppReController. It calls AppWakeLock.acquire and then starts
 * AppReEngagementService, whose finally block makes the matching AppWakeLock.release call.
 */
package com.alrano.android.re;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrano.android.util.AppLog;

public class AppReEngagement extends BroadcastReceiver 
{
	NotificationManager nm;


	@Override
	public void onReceive ( Context context, Intent intent ) {
		AppWakeLock.acquire( context );


		AppLog.i("AlraNo", "Alarm triggered going to start service");
		 Intent serv = new Intent(context, AppReEngagementService.class);
		 context.startService(serv);
	}
}
