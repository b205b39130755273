/*
 * One controller is built per service start. loadReEngagement launches an AppRequest.AppReTask
 * that is handed this controller and the stored API key. setResults turns a response JSON into a
 * ReConfig. reEngagementInitialized then acts on it, so it must come after setResults, because it
 * needs both results and reConfig. Acting means re-arming the AppReEngagement alarm and, only when
 * the alarm-fired flag is set, either posting the notification or scheduling a retry. createAlarm
 * and retryAlarm build the same broadcast PendingIntent, so whichever runs last replaces the
 * other's pending alarm.
 */
package com.alrano.android.re;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.alrano.android.request.AppRequest;
import com.alrano.android.util.AppLog;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the re-engagement config, schedules the alarm and posts the notification; shared state
 * lives in the "ALRANO" preferences file.
 */
public class AppReController {
	
	/**
	 * reengagementstart is a delay in seconds from now, and a negative value schedules nothing.
	 * title serves as both the ticker text and the notification title, and content is the body.
	 */
	public static class ReConfig {
		public int reengagementstart;
		public String title;
		public String content;
	}
	
	protected Context context;

	
	/**
	 * reConfig is null until setResults parses a response, and it goes back to null when
	 * setResults gets null or an unparsable response.
	 */
	private ReConfig reConfig;
	private AlarmManager alm;
	private PendingIntent pendingAlarmIntent;
	/**
	 * setResults does not clear this on a null response, so callers check reConfig as well.
	 */
	private JSONObject results;
	/**
	 * This holds the last request started. loadReEngagement checks its status so that one
	 * controller never runs two requests at once.
	 */
	private AppRequest.AppReTask reTask = null;
	
	public AppReController(final Context ctx) {
		context = ctx;
	}

	
	/*** RE- ENGAGEMENT ***/	

	public void reEngagementInitialized() {
		 // The alarm is re-armed on every call that has a config, whether or not the fired flag is
		 // set.
		 if ( results != null && reConfig != null) {
		 	createAlarm();
		 }
		 SharedPreferences pref = context.getSharedPreferences("ALRANO", Context.MODE_PRIVATE);  
		 SharedPreferences.Editor editor = pref.edit();
		 // Only AppReEngagementService sets this flag, when the alarm fires. A load from the boot
		 // service leaves it false and posts nothing.
		 boolean isAlarm = pref.getBoolean("reengagementalarm", false);
		 
		 if ( isAlarm ) {
			 // The flag is cleared before posting, so a later load in the same cycle does not post
			 // again.
			 editor.putBoolean("reengagementalarm", false); // Set reengagement alarm
			 editor.commit();
			 reEngagementAlarm();
		 }
	 }
	 
	@SuppressWarnings("unchecked")
	private  void reEngagementAlarm()
	 {
		 // With no parsed config there is nothing to show, so retryAlarm schedules another attempt
		 // instead.
		 if ( results != null && reConfig != null) { 
		     final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		     // find the app's launcher activity
		     Class classToUse = null;
		     PackageManager pm;
		     String activityName;
		     // This searches this package's MAIN/LAUNCHER activities and keeps the first one whose
		     // class loads. A tap on the notification opens that activity.
		     try {
		    	 pm = context.getPackageManager();
		       	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		    	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    	mainIntent.setPackage(context.getPackageName());
		    	List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
		    	for(ResolveInfo info : appList) {
		    		try {
		    			activityName = info.activityInfo.name;
		    			classToUse = Class.forName(activityName);
		    			AppLog.d("AlraNo", "Class Name - " + activityName);
		    			break;
		    		} catch(Exception e) { }
		    	}
		    } catch(Exception e) {  }
	
		    Intent notificationIntent = new Intent(context, classToUse);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                                                              
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		 
		    // set text
		    CharSequence contentTitle = null;
	
	
			// The icon stays -1 if the application info lookup throws.
			int icon = -1;
		    try
		    {
		    	ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		    	icon = app.icon;
		    }
		    catch (Exception ex)
		    {
		    	AppLog.e("AlraNo", "Error with getting icon - " + ex.getMessage());
		    }
			AppLog.d("AlraNo", "After Icon - " + icon);
				
			CharSequence contentText = null;  
			CharSequence notificationText = null;  
		    // The title is used both as the ticker text and as the expanded title.
		    try {
		    	contentTitle = reConfig.title;
		    	notificationText = reConfig.title;
		    	contentText = reConfig.content;
		    } catch(Exception e) { return; }
	
		    triggerNotification(context, icon, notificationText, contentTitle, contentText, notificationManager, contentIntent, null);
		} else {
			retryAlarm();
		}
	 }
	 
	 /**
	  * A non-null contentView replaces the title/text layout. Returns false if anything throws,
	  * and the finally block calls AppWakeLock.release whether posting succeeded or failed.
	  */
	 private boolean  triggerNotification( Context ctx, int icon, CharSequence notificationText,  CharSequence contentTitle,  CharSequence contentText,
			 final NotificationManager notificationManager, PendingIntent contentIntent, RemoteViews contentView )
	 {
		 AppLog.d("AlraNo","triggerNotification Called");
		 // The id is fixed, so each post replaces the previous re-engagement notification instead
		 // of adding another one.
		 int notificationId = 800;
		 long when = System.currentTimeMillis();
		 try
		 {
			 Notification notification = new Notification( icon, notificationText, when );    
		
			 notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
			 if ( contentView != null  )
			 {
				 notification.contentIntent = contentIntent;
				 notification.contentView = contentView;
			 }
			 else
			 {
				 notification.setLatestEventInfo( ctx, contentTitle, contentText, contentIntent);
			 }
		
			 notificationManager.notify( notificationId, notification);
			 // The counter only advances after notify returns without throwing.
			 incrementIterationCounter();
			 return true;

		 } catch ( Exception ex ) { return false; 
		 } finally { AppWakeLock.release();  }
	 }

	 
	 /*** THIS IS THE AUTORUN REENGAGEMENT METHOD ***/	 
	 private  void createAlarm() {
		 // Schedules an RTC_WAKEUP broadcast to AppReEngagement. For example, reengagementstart
		 // 3600 sets the alarm one hour from now.
		 AppLog.i("AlraNo", "createAlarm called"); 
		 
		 final SharedPreferences sharedPreferences =  context.getSharedPreferences("ALRANO", android.content.Context.MODE_PRIVATE);
		 final SharedPreferences.Editor editor = sharedPreferences.edit();

		 int startat = reConfig.reengagementstart;
		 Intent intent = new Intent(context, AppReEngagement.class);
		 // Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent built in retryAlarm,
		 // so the cancel and set below also replace a pending retry.
		 pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		 Calendar cal  = Calendar.getInstance();
		 long now = System.currentTimeMillis() ;

		 try {
			 alm = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
	
			 // The cancel comes first, so a negative start leaves no alarm at all.
			 alm.cancel(pendingAlarmIntent );
			 if ( startat >= 0 ) {
		
				 cal.add(Calendar.SECOND, startat);
				 AppLog.d("AlraNo", "Alarm initialized - Scheduled at " + startat + (", current time = "+now) );
				 AppLog.d("AlraNo", "----------------------------------------");
	
				 alm.set( AlarmManager.RTC_WAKEUP,  cal.getTimeInMillis(), pendingAlarmIntent);
				 // The interval is saved so that retryAlarm can fall back to it after more than 25
				 // failed attempts.
				 editor.putLong("SD_ALARM_INTERVAL_AF", startat);
				 editor.commit();
		
			 } else {
				 AppLog.d("AlraNo","Alarm removed --------");
			 }
		} 
		catch ( Exception ex ) { 
			AppLog.e("AlraNo", "Error caused while setting Alarm (if case): " + ex.getMessage());
			AppLog.printStackTrace("AlraNo", ex);
		}
	}

	 /**
	  * Called when an alarm fired but no config was available. It counts the attempts and re-arms
	  * the alarm.
	  */
	 private  void retryAlarm() {
			final SharedPreferences sharedPreferences =  context.getSharedPreferences("ALRANO", android.content.Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			// The attempt count is stored as a decimal string, and a missing key reads as 0.
			long timesAttempted = Integer.valueOf( sharedPreferences.getString( "SD_ALARM_ATTEMPTED_AF", "0" )).intValue();
			long now = System.currentTimeMillis();
			long newStartTime = now + 10000;
		
			// Trace: counts 0 to 4 take the last branch, add one and retry after 10 s. Multiples
			// of 5 up to 25 take the middle branch, which also adds one and waits 10 s. At 26 the
			// count resets to 0 and the wait becomes the saved interval, e.g. 3600 gives now +
			// 3,600,000 ms, or now itself if no interval was ever saved.
			if ( timesAttempted > 25 ) {
				long alarminterval = sharedPreferences.getLong( "SD_ALARM_INTERVAL_AF", 0);
				AppLog.i("AlraNo", "No internet, already tried 25 times, set it to timer " + alarminterval + "s");
				AppLog.i("AlraNo", "Times attempted = " + timesAttempted);
				newStartTime = now + (alarminterval * 1000);
				editor.putString("SD_ALARM_ATTEMPTED_AF", "0");
				editor.commit();
			} else if ( timesAttempted % 5 == 0 && timesAttempted > 0 ) {
				newStartTime = now + 10000;
				AppLog.i("AlraNo", "No internet, retry alarm in 10 mins :" + timesAttempted);
				editor.putString("SD_ALARM_ATTEMPTED_AF", (timesAttempted + 1) + "");
				editor.commit();
			} else {
				AppLog.i("AlraNo", "No internet, retry alarm in 10s:" + timesAttempted);
				editor.putString("SD_ALARM_ATTEMPTED_AF", (timesAttempted + 1) + "");
				editor.commit();
			}
			  
		 	 alm = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
			 Intent intent = new Intent(context, AppReEngagement.class);
			 // This is the same PendingIntent identity as in createAlarm, so this set replaces any
			 // alarm already pending.
			 pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			 
			 try {
				 alm.set( android.app.AlarmManager.RTC_WAKEUP,  newStartTime , pendingAlarmIntent);
			} catch (Exception e) {
				AppLog.printStackTrace("AlraNo", e);
			}
		 
	}
 
	 
	 /**
	  * Adds one to an int preference after each notification is posted.
	  */
	 private  void  incrementIterationCounter()
	 {   
		 AppLog.i("AlraNo", "increment counter called"); 
		 final SharedPreferences sharedPreferences =  context.getSharedPreferences("ALRANO", android.content.Context.MODE_PRIVATE);
		 final SharedPreferences.Editor editor = sharedPreferences.edit();

		 int iterationcounter = sharedPreferences.getInt( "SD_ITERATION_COUNTER_AF", 0 );
		 editor.putInt( "SD_ITERATION_COUNTER_AF", iterationcounter + 1 );
		 editor.commit();
	
	 }
	 
	 /**
	  * Parsing failure also leaves reConfig null. In that case reEngagementInitialized skips
	  * createAlarm, and it retries if the fired flag is set.
	  */
	 public void setResults ( JSONObject res ) {
		 if ( res != null ) {
		 	this.results = res;
		 	this.reConfig = fromJSONObject( this.results );
		 } else {
		 	this.reConfig = null;
		 }
	}
	 
	/**
	 * A new request starts only when no task exists yet or the previous one reports FINISHED. A
	 * pending or running task blocks it.
	 */
	public void loadReEngagement() {
		boolean makeReq = true;
		if ( reTask != null ) {
			AppLog.i("AlraNo", "AdTask status - " + reTask.getStatus());
			if ( reTask.getStatus() == AsyncTask.Status.FINISHED ) {
				makeReq = true;
			} else {
				makeReq = false;
			}
		}
		if ( makeReq ) {
	     	SharedPreferences pref = context.getSharedPreferences("ALRANO", Context.MODE_PRIVATE);  
		    // The API key is read from preference key "A", the same file that holds the flags and
		    // counters.
		    String apikey = pref.getString("A", "");
			reTask = new AppRequest.AppReTask( this, context, apikey );
			reTask.execute( "" );
		} else {
			AppLog.i("AlraNo", "No request to be made");
		}
	}
	
	static int count = 0;
	
	/**
	 * Expects a "config" object with an int "reengagementstart" and a "message" object with
	 * "title" and "body". Any missing key or wrong type throws and is caught, so the result is
	 * either a fully filled ReConfig or null.
	 */
	public static ReConfig fromJSONObject ( JSONObject result ) {
		try {
			// gather the info from the server.
			if ( result == null ) return null;
			
			JSONObject jsConfig = result.getJSONObject("config");
			JSONObject jsMessage = result.getJSONObject("message");
			if ( jsConfig == null || jsMessage == null) return null;
			
			ReConfig config = new ReConfig();
			
			config.reengagementstart = jsConfig.getInt("reengagementstart");
			config.title = jsMessage.getString("title");
			config.content = jsMessage.getString("body");
		
			AppLog.i("AlraNo", "config:" + config.reengagementstart + "," + config.title + "," + config.content);
			
			return config;
		} catch (Exception e) {
			return null;
		}
	}
	
}
