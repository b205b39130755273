/*
 * Runs when the alarm has fired. It records in preferences that the alarm fired, then loads the
 * config through a new AppReController, so reEngagementInitialized will post the notification
 * instead of only re-arming. The wake lock taken by AppReEngagement is released whatever happens.
 */
package com.alrano.android.re;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.alrano.android.util.AppLog;

/**
 * This is the service tht starts/runs the reengagement...
 *
 */
public class AppReEngagementService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	 
	 public int onStartCommand(Intent intent, int flags, int startid )
	 {
		 
		 startReEngagement( intent );
		 // A sticky restart may pass a null intent. That skips the load but still reaches the
		 // release in finally.
		 return Service.START_STICKY;
	 }
	 
	 public AppReEngagementService()
	 {
	 }
	
	 private void  startReEngagement( Intent intent )
	 {
		 try
		 {    
			 if ( intent != null )  // ensure there is an intent
			 {    
			    AppLog.d( "AlraNo", "Service startReEngagement ..." );

				Context ctx = getApplicationContext();

			    SharedPreferences sharedPreferences =  ctx.getSharedPreferences( "ALRANO", Context.MODE_PRIVATE );
			    SharedPreferences.Editor editor      = sharedPreferences.edit( );

			    // The flag is committed before the request starts, so it is already stored
			    // whenever reEngagementInitialized reads it.
			    editor.putBoolean( "reengagementalarm", true );
			    editor.commit( );
			    
				final AppReController reController = new AppReController(getApplicationContext());
				reController.loadReEngagement();
			 }
		 } catch ( Exception ex )  
		 { 
			 AppLog.printStackTrace("AlraNo", ex); 
		 }  
		 finally {        // always executed...  We need to release the lock from the broadcast receiver. 
			 AppWakeLock.release( );
		 }
	 }
	 
}
