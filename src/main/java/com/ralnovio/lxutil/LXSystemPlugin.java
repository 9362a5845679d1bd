/*
 * Reports the device's build properties and the host app's package name and version, and creates
 * helper objects for a caller running inside a Unity player. One shared instance is created lazily
 * from the Unity activity. Its constructor reads the package info once and looks up the vibrator
 * service. The package getters return those cached values, and the factory methods pass the same
 * context or vibrator on to what they build.
 */
package com.ralnovio.lxutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.lxutil.LXBasePlugin;
import com.unity3d.player.UnityPlayer;

public class LXSystemPlugin {
	private static LXSystemPlugin _singleton = null;

	/**
	 * The first call fixes the context to whichever activity Unity holds at that moment, and every
	 * later call reuses that instance.
	 */
	public static LXSystemPlugin getSingleton(){
		if(null == _singleton) {
			Activity activity = UnityPlayer.currentActivity;
			_singleton = new LXSystemPlugin(activity);
		}
		return _singleton;
	}
	
	
	private Context _context;
	private String _packageName;
	private String _packageVersion;
	private int _packageVersionCode;
	private Object _vibratorService;

	public LXSystemPlugin(Context context) {
		_context = context;
		
		Log.println(Log.INFO, "LXUTIL", "Loading system plugin ...");

		Log.println(Log.INFO, "LXUTIL",
				String.format("Version check : release %s (SDK level:%d)",
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

		// If the lookup throws, the error is only logged, so the package getters return null, null
		// and 0.
		try {
			PackageInfo info = _context.getPackageManager().getPackageInfo(
					_context.getApplicationContext().getPackageName(), 0);
			_packageName = info.packageName;
			_packageVersion = info.versionName;
			_packageVersionCode = info.versionCode;
		} catch (Exception e) {
			Log.println(Log.ERROR, "LXUTIL",
					"Initialize Application info error : " + e.getMessage());
		}
		
		// Stored untyped and cast only in makeVibrateUtil; VibrateUtil handles a null result by
		// doing nothing.
		_vibratorService = _context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public String buildBorad() {
		return Build.BOARD;
	}
	
	public String buildManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public int buildSDKLevel() {
		return Build.VERSION.SDK_INT;
	}
	
	public String buildReleaseDesc() {
		return Build.VERSION.RELEASE;
	}
	
	public String buildID() {
		return Build.ID;
	}
	
	public String buildModel() {
		return Build.MODEL;
	}    

	public String buildBrandDesc() {
		return Build.BRAND;
	}
	
	public String buildProductDesc() {
		return Build.PRODUCT;
	}
	
	public String buildDeviceDesc() {
		return Build.DEVICE;
	}
	
	public String packageName(){
		return _packageName;
	}
	
	public String packageVersion(){
		return _packageVersion;
	}
	
	public int packageVersionCode(){
		return _packageVersionCode;
	}
	
	/**
	 * Creates the plugin with its class's simple name and this plugin's context, then loads it.
	 */
	public <T extends LXBasePlugin> T makePluginObject(Class<T> pluginClass) {
		// The class must have a public (String, Context) constructor; for a class named FooPlugin
		// the name passed is "FooPlugin". Any failure, including one inside loadPlugin, is logged
		// and yields null.
		try {
			T plugin = pluginClass.getConstructor(String.class, Context.class)
					.newInstance(pluginClass.getSimpleName(), _context);
			plugin.loadPlugin();
			return plugin;
		} catch (Exception e) {
			Log.println(Log.ERROR, "LXUTIL", "Make plugin error : " + e);
			return null;
		}
	}

	/**
	 * Each call returns a new wrapper with its own timing state.
	 */
	public VibrateUtil makeVibrateUtil() {
		return new VibrateUtil((Vibrator)_vibratorService);
	}
}
