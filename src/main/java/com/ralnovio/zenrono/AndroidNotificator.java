package com.ralnovio.zenrono;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules local notifications through AlarmManager and clears them. The action and channel
 * constants are shared with AndroidNotificationReceiver.
 */
public class AndroidNotificator {
	public static final String RECEIVER_ACTION_NOTIFICATION = "com.zenrono.UNITY_NOTIFICATOR";
	public static final String NOTIFICATION_CHANNEL_ID = "channel_game_dustsettle";
	public static final String NOTIFICATION_CHANNEL_NAME = "DustSettle";
    /**
     * This is the next notification ID. It lives only in memory, so a new process starts again
     * from 0.
     */
    public static int lastID = 0;

	/**
	 * Cancels IDs lastID down to 0 inclusive, then restarts numbering at 0.
	 */
	public static void ClearNotification() {
		NotificationManager manager = (NotificationManager)Main.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    	for (int i=lastID; i>=0; i--) {
    		manager.cancel(i);
    	}
    	lastID = 0;
	}

	/**
	 * pDelaySecond must be 0 or more, otherwise IllegalArgumentException is thrown.
	 */
	public static void ShowNotification(String pAppName, String pTitle, String pContent, int pDelaySecond, boolean isPruduction) throws IllegalArgumentException {
		if (pDelaySecond < 0) {
			throw new IllegalArgumentException("The param: pDelaySecond < 0");
		}
	
		Activity activity = Main.getActivity();
		Log.println(Log.WARN, "LXUTIL", "(Notification) ShowNotification : (" + pAppName + ") " + pTitle + " (" + pDelaySecond + "," + isPruduction + ")");
	
		// Notification
		Intent intent = new Intent();
		intent.setAction(RECEIVER_ACTION_NOTIFICATION);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setPackage(activity.getPackageName());
			// From Android O on, manifest receivers need an explicit component to get this
			// broadcast.
			intent.setComponent(new ComponentName(activity, AndroidNotificationReceiver.class));
		}
	
		intent.putExtra("appname", pAppName);
		intent.putExtra("title", pTitle);
		intent.putExtra("content", pContent);
		
		// Every call uses request code 0 with the same action. AlarmManager therefore replaces any
		// alarm scheduled earlier rather than adding a second one.
		PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		
		// The alarms below run on the elapsed-realtime clock, so the delay is counted from now on it.
		long firsttime = SystemClock.elapsedRealtime() + pDelaySecond * 1000L;
		
		// When isPruduction is set, the alarm repeats daily and the first time is counted from midnight
		if (isPruduction) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, pDelaySecond);
			// firsttime is first the milliseconds from local midnight of the target day to the
			// target time. For example, a delay of 3600 at 22:30 gives 23:30, which is 84,600,000.
			firsttime = cal.getTimeInMillis();
			
			cal.set(		
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),                   
					cal.get(Calendar.DAY_OF_MONTH),
					0, 0, 0
				);
			
			firsttime -= cal.getTimeInMillis();
			// That offset is then counted from the midnight's place on the elapsed-realtime clock.
			firsttime += SystemClock.elapsedRealtime() - (System.currentTimeMillis() - cal.getTimeInMillis());
		}
		
		if (isPruduction) {
			// Up to KitKat, set and setRepeating fire exactly. Later versions need setExact for
			// exactness, and repeating alarms may drift.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				alarm.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firsttime,
						AlarmManager.INTERVAL_DAY,
						broadcast
						);				
			} else {
				alarm.setInexactRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firsttime,
						AlarmManager.INTERVAL_DAY,
						broadcast
						);				
			}
		} else {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				alarm.set(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firsttime,
						broadcast
						);						
			} else {
				alarm.setExact(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firsttime,
						broadcast
						);						
			}
		}
	}
}
