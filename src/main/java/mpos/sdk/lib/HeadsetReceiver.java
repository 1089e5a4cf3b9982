/*
 * Turns headset plug and unplug broadcasts into calls on the owning AudioLib's listener, using the
 * broadcast's "state" extra: 0 means unplugged, 1 means plugged, and anything else is only logged.
 */
package mpos.sdk.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpos.sdk.lib.util.FileUtil;

final class HeadsetReceiver extends BroadcastReceiver {

	private AudioLib audioLib;

	HeadsetReceiver(AudioLib audioLib) {
		super();
		this.audioLib = audioLib;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		// get action
		String action = intent.getAction();
		// judge if is headset state changed action
		if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			// judge action content
			int status = intent.getIntExtra("state", -1);
			switch (status) {
			case 0:
				// unplug
				if (audioLib.audioListener != null) {
					// Clearing initing stops InitThread's retry loops, which check this flag
					// before each try; this only happens when a listener is set.
					audioLib.initing = false;
					audioLib.audioListener.onAudioHeadsetState(false);

					if (AudioLib.traceEnabled) {

						FileUtil.appendLog("Headset Unplug ...");
					}
				}

				break;
			case 1:
				// plugged
				if (audioLib.audioListener != null) {

					audioLib.audioListener.onAudioHeadsetState(true);
					if (AudioLib.traceEnabled) {

						FileUtil.appendLog("Headset Plugged ...");
					}
				}

				break;
			// A missing "state" extra falls back to -1 and lands here.
			default:
				if (AudioLib.logEnabled) {
					Log.d(AudioLib.Audio_TAG, "No idea what the headset state is...");
				}
				break;
			}

		}

	}

}
