package com.lxutil;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the plugins that the lxutil system plugin creates and loads.
 */
public class LXBasePlugin {
	protected Context _context;
	private final String _pluginName;

	public LXBasePlugin(String pluginName, Context context) {
		_pluginName = pluginName;
		_context = context;
	}

	public String getPluginName() {
		return _pluginName;
	}

	/**
	 * Returns false when the plugin has no context to work in.
	 */
	public boolean loadPlugin() {
		return _context != null;
	}

	/**
	 * The host forwards its activity results here.
	 */
	public void activityResult(int requestCode, int resultCode, Intent intent) {
	}
}
