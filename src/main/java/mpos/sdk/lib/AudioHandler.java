package mpos.sdk.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs AudioLib's init progress messages on the given looper. Only a failed init is reported: the
 * last try's reply timer is dropped and the AudioListener told.
 */
final class AudioHandler extends Handler {

	private AudioLib audioLib;

	AudioHandler(AudioLib audioLib, Looper looper) {
		super(looper);
		this.audioLib = audioLib;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == AudioLib.MSG_FAIL_INIT) {
			audioLib.clearAll();
			if (audioLib.audioListener != null)
				audioLib.audioListener.onAudioDeviceInitialFail();
		}
	}
}
