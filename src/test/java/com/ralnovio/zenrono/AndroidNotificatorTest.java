/*
 * Tests the notification scheduler. ShowNotification sets an alarm a given number of seconds ahead
 * on the elapsed-realtime clock, and the broadcast that alarm carries is handed to a new
 * AndroidNotificationReceiver, which posts the notification. The tests check the alarm time and
 * repeat interval, the posted title, text and channel, the notification id counter and clearing,
 * and which activity the notification opens when no Unity activity exists.
 */
package com.ralnovio.zenrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificatorTest {
    @Test
    public void alarmBroadcastPostsNotificationAndClearCancels() throws Exception {
        Activity activity = UnityHost.start();
        // As the assertions below show, the second and third arguments become title and text, and
        // the delay of 5 seconds becomes a trigger 5000 ms after now.
        AndroidNotificator.ShowNotification("Game", "Come back", "Your gems are ready", 5, false);

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Robolectric's clock does not move on its own, so the trigger time can be compared
        // exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        // as Android does when the alarm fires: a new instance of the receiver the intent resolves to
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(fired, 0);
        // The saved intent has to resolve through the manifest to the receiver class, as it would
        // when the alarm fires.
        assertEquals(AndroidNotificationReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new AndroidNotificationReceiver().onReceive(activity, fired);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gems are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AndroidNotificator.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // lastID is 1 after this first notification; ClearNotification below both cancels the
        // notification and puts lastID back to 0.
        assertEquals(1, AndroidNotificator.lastID);

        AndroidNotificator.ClearNotification();
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, AndroidNotificator.lastID);
    }

    @Test
    public void productionAlarmRepeatsDailyAndNegativeDelayThrows() throws Exception {
        Activity activity = UnityHost.start();
        AndroidNotificator.ShowNotification("Game", "t", "c", 60, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // With the repeat flag set the alarm repeats once a day, and its trigger, 60 seconds as
        // 60000 ms, is checked to within 1000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs(), 1000);
        // A negative delay is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> AndroidNotificator.ShowNotification("Game", "t", "c", -1, false));
    }

    @Test
    public void alarmInANewProcessWithoutUnityActivityOpensTheLaunchActivity() throws Exception {
        Activity activity = UnityHost.start();
        AndroidNotificator.ShowNotification("Game", "Come back", "Your gems are ready", 5, false);
        Intent fired = shadowOf(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        // the game's manifest names its launch activity; the process the alarm starts has no Unity activity yet
        ComponentName game = new ComponentName(activity, Activity.class);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        UnityHost.start();
        // Clearing currentActivity after the restart means the receiver cannot use a Unity
        // activity to build the tap intent.
        UnityPlayer.currentActivity = null;

        // The receiver gets the application context, not an activity.
        new AndroidNotificationReceiver().onReceive(activity.getApplicationContext(), fired);
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent targets the launcher activity registered above.
        assertEquals(game, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }
}
