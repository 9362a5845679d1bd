/*
 * Static bridge between this Java layer and the Unity player. getActivity finds
 * UnityPlayer.currentActivity by reflection and caches it, and the notification and UI helpers
 * take their Context from it. callUnity forwards a message to a Unity GameObject through
 * UnityPlayer.UnitySendMessage and reports only whether the call went through. GetCountryCode,
 * GetID and StartWebView return fixed results, while Rating and SendTip show UI on the cached
 * activity.
 */
package com.ralnovio.zenrono;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.ui.RatingDialogBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Main {
	private static Activity _unityActivity = null;
	private static Dialog mRatingDialog;

	// Config
	public static String GetCountryCode()
	{
		return "";
	}
	public static String GetID()
	{
		return "";
	}

	// WebView
	public static void StartWebView(String pUrl, final IWebViewCallback pCallback)
	{
		Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// No web view is opened. The callback gets -1 and an empty string, delivered on
				// the UI thread.
				pCallback.onCompleted(-1, "");
			}
		});
	}
	
	public static void Rating(String title, String content, String appId)
	{
		Activity activity = getActivity();
		/* xiaomi */
		MiGlobalGameSdk.init(activity, appId);
		// The SDK is initialised on every call. The dialog is not cancelable, so back presses and
		// outside taps do not dismiss it.
		mRatingDialog = new RatingDialogBuilder(activity)
				.setCancelable(false)
				.setTitle(title)
				.setContent(content)
				.setAcceptableStars(5)
				.show();
	}
	
	public static void SendTip(String message)
	{
		Context context = getActivity();
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	// Helper Functions
	static boolean callUnity(String _className, String _methodName, String _msg)
	{
		try {
			Class<?> unityPlayer =  Class.forName("com.unity3d.player.UnityPlayer");
			Method sendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
			// UnitySendMessage is static, so the Class object passed as receiver is ignored by
			// invoke.
			sendMessage.invoke(unityPlayer, _className, _methodName, _msg);
			return true;
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		// Any reflection failure returns false without logging, so callers cannot tell which step
		// failed.
		return false;
	}

	static Activity getActivity()
	{
		// The activity is looked up only until a lookup succeeds. After a failure this returns
		// null and the next call tries again.
		if (_unityActivity == null) {
			try {
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				_unityActivity = (Activity) unityPlayer.getDeclaredField("currentActivity").get(unityPlayer);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return _unityActivity;
	}
}
