/*
 * Stand-in for the reader SDK's audio-jack output (the modem that plays commands to the reader):
 * silent, plays nothing, so no reader ever answers.
 */
package mpos.sdk.lib.audio;

import mpos.sdk.lib.interfaces.DataListener;

public class MainPlayer implements DataListener {

	public MainPlayer() {
	}

	public MainPlayer(int sampleRate, boolean soundEffect) {
	}

	public void play(String command, boolean record) {
	}

	public void play(String[] packets) {
	}

	public void setHalfBitTimeOut(int halfBitTime) {
	}

	public void stopPlay() {
	}

	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onDataReceived() {
	}
}
