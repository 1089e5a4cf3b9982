/*
 * Runs the reader handshake off the main thread once AudioLib.audioInitial has set initing. It
 * waits for power-on, applies the high-rate half-bit timing, then plays the init command up to
 * three times per mode across modes 1 to 3. AudioLib.onDataReceived sets initDone when the
 * matching reply arrives. Progress and failure are posted to AudioLib's handler.
 */
package mpos.sdk.lib;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeoutException;

import mpos.sdk.lib.util.Commands;

final class InitThread extends Thread {

	private AudioLib audioLib;

	InitThread(AudioLib audioLib) {
		super();
		this.audioLib = audioLib;
	}

	@Override
	public final void run() {
		int mode = 1;

		if (AudioLib.logEnabled) {
			Log.d(AudioLib.Audio_TAG, "sleep 1000ms for power on....");
			Log.d(AudioLib.Audio_TAG, "now=" + SystemClock.uptimeMillis());
			Log.d(AudioLib.Audio_TAG, "High rate  mode...");
		}
		// Waits one second so the reader can power on before the first command.
		SystemClock.sleep(1000L);
		AudioLib.MSG_SYNC_MODE = 1;

		// high rate half bit timing
		if (audioLib.player != null) {
			if (audioLib.recorder == null) {
				throw new IllegalStateException(
						"JsLib recorder is null, you should call initRecord() at first.");
			}
			audioLib.recorder.setHalfBitTimein(5);
			audioLib.player.setHalfBitTimeOut(10);
		}
		audioLib.handler.obtainMessage(AudioLib.MSG_MODE_HIGH_RATE)
				.sendToTarget();

		if (AudioLib.logEnabled)
			Log.d(AudioLib.Audio_TAG, "start Init...");

		// Ends early when a headset unplug or a failure clears initing, so at most 3 × 3 = 9 plays
		// are made.
		while (mode < 4 & audioLib.initing) {
			int count = 1;
			while (count < 4 & audioLib.initing) {
				try {
					if (AudioLib.logEnabled) {
						Log.d(AudioLib.Audio_TAG, "Init" + mode + "." + count
								+ "...");
					}

					// initDone is set from the recorder callback, so it is checked both before and
					// after each play.
					if (audioLib.initDone) {
						if (AudioLib.logEnabled)
							Log.d(AudioLib.Audio_TAG, "Init OK!!!");
						break;
					}
					audioLib.clearAll();
					// This action must be set before playing, because onDataReceived only treats
					// data as the init reply while it matches this action.
					audioLib.currentAction = Commands.BASIC_COPMMANDS[0]
							.split(";")[2];
					audioLib.setCurrentAction(audioLib.currentAction);
					audioLib.player.play(Commands.BASIC_COPMMANDS[0]
							.split(";")[0], false);
					if (audioLib.initDone) {
						if (AudioLib.logEnabled)
							Log.d(AudioLib.Audio_TAG, "Init OK!!!");
						break;
					}
					sleep(2000);
				} catch (Exception e) {
					if (e instanceof TimeoutException) {
						if (AudioLib.logEnabled)
							Log.e(AudioLib.Audio_TAG, "Init timeout" + mode
									+ "." + count);
						// A timeout on the last try of mode 2 skips count++ and leaves the inner
						// loop at once.
						if (mode == 2 && count == 3) {
							break;
						}
						try {
							sleep(50L);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} else {
						if (AudioLib.logEnabled)
							Log.d(AudioLib.Audio_TAG, "Reader initial fail");
						audioLib.initing = false;
						audioLib.handler.obtainMessage(AudioLib.MSG_FAIL_INIT)
								.sendToTarget();
						return;
					}
				}
				count++;
			}
			if (audioLib.initDone) {
				break;
			}
			mode++;
			// Mode 2 doubles both half-bit times; mode 3 retries with those same medium-rate
			// values.
			if (mode == 2) {
				AudioLib.MSG_SYNC_MODE = 2;
				// medium rate half bit timing
				if (audioLib.player != null) {
					if (audioLib.recorder == null) {
						throw new IllegalStateException(
								"JsLib recorder is null, you should call initRecord() at first.");
					}
					audioLib.recorder.setHalfBitTimein(10);
					audioLib.player.setHalfBitTimeOut(20);
				}

				audioLib.handler.obtainMessage(AudioLib.MSG_MODE_MEDIUM_RATE,
						Integer.valueOf(count)).sendToTarget();
				if (AudioLib.logEnabled) {
					Log.d(AudioLib.Audio_TAG, "Medium rate  mode...");
				}
			}
		}

		audioLib.initing = false;
		if (!audioLib.initDone) {
			if (AudioLib.logEnabled)
				Log.d(AudioLib.Audio_TAG, "Reader initial fail");
			audioLib.handler.obtainMessage(AudioLib.MSG_FAIL_INIT)
					.sendToTarget();
			return;
		}

	}

}
