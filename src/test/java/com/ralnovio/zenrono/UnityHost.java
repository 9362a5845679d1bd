/*
 * Sets up a test the way the Unity host would. start builds a fresh Robolectric Activity and
 * publishes it as UnityPlayer.currentActivity. It nulls three static cache fields by reflection
 * and resets AndroidNotificator.lastID.
 */
package com.ralnovio.zenrono;

import android.app.Activity;

import com.ralnovio.lxutil.LXSystemPlugin;
import com.ralnovio.plugins.miui.UnityRateUSPlugin;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Plays Unity's part in tests: a fresh game activity, and the plugin's per-process caches cleared. */
public final class UnityHost {
    private UnityHost() {
    }

    public static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        clear(Main.class, "_unityActivity");
        clear(LXSystemPlugin.class, "_singleton");
        clear(UnityRateUSPlugin.class, "_singleton");
        AndroidNotificator.lastID = 0;
        return activity;
    }

    /**
     * The field must be static, because set receives null as its target. It must also be declared
     * on type itself and not inherited, or getDeclaredField throws NoSuchFieldException and the
     * test fails.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
