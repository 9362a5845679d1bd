/*
 * Checks that the plugin singleton reports build and package details for the Unity activity, and
 * that its vibration helper starts and stops the system vibrator.
 */
package com.ralnovio.lxutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LXSystemPluginTest {
    @Test
    public void singletonReportsDeviceAndPackageAndVibrates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is assigned before the singleton is fetched, and the reported package
        // values are compared against it.
        UnityPlayer.currentActivity = activity;
        LXSystemPlugin plugin = LXSystemPlugin.getSingleton();

        assertEquals(Build.VERSION.SDK_INT, plugin.buildSDKLevel());
        assertEquals(Build.MODEL, plugin.buildModel());
        assertEquals(activity.getPackageName(), plugin.packageName());
        assertEquals("1.0", plugin.packageVersion());
        assertEquals(1, plugin.packageVersionCode());

        VibrateUtil vibrate = plugin.makeVibrateUtil();
        assertTrue(vibrate.start(100, 50, -1));
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrate.stop();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void vibrateWithoutVibratorIsNoOp() {
        // Without a vibrator, start reports false instead of vibrating or throwing.
        assertFalse(new VibrateUtil(null).start(100, 50, -1));
    }
}
