/*
 * Turns the alarm broadcast scheduled by AndroidNotificator into a posted system notification
 * whose title and text come from the intent's "title" and "content" extras. The constructor
 * records the Unity activity's class, and onReceive hands matching broadcasts to
 * processPushNotification, which builds the tap intent, the channel and the notification. The
 * notification id and the tap PendingIntent's request code both come from the static
 * AndroidNotificator.lastID, which goes up by one after each post. Below Android O the method
 * returns before anything is posted.
 */
package com.ralnovio.zenrono;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AndroidNotificationReceiver extends BroadcastReceiver {
	private Activity m_UnityActivity = null;
	private Class<?> m_UnityActivityClazz = null;

	public AndroidNotificationReceiver() {
		try {
			// If Main.getActivity returns null, getClass throws, the catch leaves the class field
			// null, and the tap intent later falls back to the package's launch intent.
			m_UnityActivity = Main.getActivity();
			m_UnityActivityClazz = m_UnityActivity.getClass();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		// Only the notification action is handled; a broadcast with any other action falls through
		// and does nothing.
		switch (action) {
		case AndroidNotificator.RECEIVER_ACTION_NOTIFICATION:
			processPushNotification(context, action, extras);
		}
	}

	public void processPushNotification(Context context, String action, Bundle extras) {
		Log.println(Log.WARN, "LXUTIL", "(Notification) onReceive : (" + action + ") " + (String)extras.get("title"));

		NotificationCompat.Builder builder = null;
		Notification notification = null;
		Intent tapIntent = null;
		PendingIntent pendingIntent = null;
		
		// The app's launcher icon resource is decoded into a bitmap so it can serve as the large
		// icon as well as the small one.
		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(),
				context.getApplicationInfo().icon);

		// Tapping the notification reopens the Unity activity, or the game's launch activity when
		// the alarm started a process that has none yet.
		tapIntent = m_UnityActivityClazz != null ? new Intent(context, m_UnityActivityClazz)
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The request code is the id this notification will get, so each posted notification has
		// its own PendingIntent; FLAG_UPDATE_CURRENT replaces the extras if that code is used
		// again.
		pendingIntent = PendingIntent.getActivity(
				context,
				AndroidNotificator.lastID,
				tapIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Create Notification Channel
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// Notification channels exist only from API 26. On older versions either else branch
        	// returns, so no notification is posted there.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            // The user-visible name of the channel.
	            CharSequence name = AndroidNotificator.NOTIFICATION_CHANNEL_NAME;
	            int importance = NotificationManager.IMPORTANCE_DEFAULT;
	            NotificationChannel notificationChannel = new NotificationChannel(AndroidNotificator.NOTIFICATION_CHANNEL_ID, name, importance);
	            // Configure the notification channel.
	            notificationChannel.enableLights(true);
	            notificationChannel.setLightColor(Color.GREEN);
	            notificationChannel.enableVibration(true);
	            // The vibration pattern alternates off and on: wait 100 ms, vibrate 200 ms, then
	            // pause 300 ms.
	            notificationChannel.setVibrationPattern(new long[]{100, 200, 300});	
	            // silent
	            notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
	            
	            // This runs on every receive with the same id. Once the channel exists, the system
	            // keeps its first lights, vibration and sound settings, so later changes here do
	            // not reach existing installs.
	            notificationManager.createNotificationChannel(notificationChannel);
	            
        	} else {
        		return;
        	}
        } else {
        	return;
        }
        
        builder = new NotificationCompat.Builder(context, AndroidNotificator.NOTIFICATION_CHANNEL_ID);
		
		builder.setLargeIcon(largeIcon);
		builder.setOngoing(false);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // Auto-cancel removes the notification when the user taps it. It is not ongoing, so the
        // user can also swipe it away.
        builder.setAutoCancel(true);
        builder.setNumber(1);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		
		// A missing "title" or "content" extra gives null, which shows as no text.
		builder.setContentTitle((String)extras.get("title"));
		builder.setContentText((String)extras.get("content"));
		builder.setSmallIcon(context.getApplicationInfo().icon);
		builder.setContentIntent(pendingIntent);
		
		
		notification = builder.build();
		
		if (notification != null) {
			// The id is used first and then advanced, so the next broadcast posts alongside this
			// one instead of replacing it. ClearNotification cancels ids from lastID down to 0 and
			// resets the counter.
			notificationManager.notify(AndroidNotificator.lastID, notification);
    		AndroidNotificator.lastID++;
		}
	}
}
