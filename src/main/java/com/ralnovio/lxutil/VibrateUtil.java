/*
 * Drives the vibrator with a two-step pattern of delay then vibration, which can repeat, choosing
 * the API by SDK level. A stored tick marks when the last non-overlapping pulse started, so a
 * start inside that window cancels the running vibration first.
 */
package com.ralnovio.lxutil;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public class VibrateUtil {
	private Vibrator _vibrator;
	private long _tick;

	public VibrateUtil(Vibrator vibrator) {
		_vibrator = vibrator;
		_tick = 0;
	}
	
	public boolean start(int millisecond, int latencyMilisecond, int repeat) {
		boolean ret = false;

		if (_vibrator != null) {
			// With millisecond 100 and latency 50, a call 200 ms after the tick is past the 150 ms
			// window and moves the tick. A call 100 ms after it cancels the vibration instead and
			// leaves the tick unchanged.
			if (_tick + (millisecond + latencyMilisecond) < System.currentTimeMillis()) {
				_tick = System.currentTimeMillis();
			}
			else {
				_vibrator.cancel();
			}
			// Off time comes first, then on time; repeat is an index into this array, and -1 plays
			// it once.
			long[] pattern = new long[2];
			pattern[0] = latencyMilisecond;
			pattern[1] = millisecond;

			if (Build.VERSION.SDK_INT >= 21) {
				if (Build.VERSION.SDK_INT >= 26) {
					_vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
				}
				else {
					_vibrator.vibrate(pattern, repeat);
				}
			}
			else {
				// Below SDK 21, pulses shorter than 500 ms are skipped, yet start still returns
				// true.
				if (millisecond >= 500) {
					_vibrator.vibrate(pattern, repeat);
				}
			}

			Log.println(Log.INFO, "LOUTIL", String.format("vibrate delay: %d, time: %d, repeat: %d", pattern[0], pattern[1], repeat));
			ret = true;
		} // if _vibrator

		return ret;
	}
	
	public void stop() {
		if (_vibrator != null)
		{
			_vibrator.cancel();
		}
	}
}
