/*
 * Each start with a non-null intent builds a new AppReController and calls loadReEngagement. Any
 * exception thrown along the way is caught and dropped.
 */
package com.alrano.android.re;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This is the service tht starts/runs the reengagement...
 *
 */
public class AppBootReceiverService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	 
	 public int onStartCommand(Intent intent, int flags, int startid )
	 {
		 
		 startReEngagement( intent );
		 // START_STICKY lets the system recreate the service after it is killed. Such a restart
		 // can pass a null intent, which startReEngagement then ignores.
		 return Service.START_STICKY;
	 }
	 
	 public AppBootReceiverService()
	 {
	 }
	
	 private void  startReEngagement( Intent intent )
	 {
		 try
		 {    
			 if ( intent != null )  // ensure there is an intent
			 {    
				 final AppReController reController = new AppReController(getApplicationContext());
				 reController.loadReEngagement();
			 }
		 } catch ( Exception ex )  { }
	 }
	 
}
