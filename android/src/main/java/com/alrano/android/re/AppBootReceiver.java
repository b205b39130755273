/*
 * Starts AppBootReceiverService for whatever broadcast reaches this receiver, so the re-engagement
 * load runs in a service rather than in onReceive.
 */
package com.alrano.android.re;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppBootReceiver extends BroadcastReceiver
{
	 public AppBootReceiver()
	 {
		 super();
	 }

	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
		 
		 Intent serv = new Intent(context, AppBootReceiverService.class);
		 context.startService(serv);
	 }


}
