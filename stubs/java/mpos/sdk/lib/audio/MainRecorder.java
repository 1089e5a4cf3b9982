/*
 * Stand-in for the reader SDK's audio-jack input (the modem that decodes the reader's replies):
 * nothing is ever heard, so the DataListener is never told; settings are only kept.
 */
package mpos.sdk.lib.audio;

import android.content.Context;

import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.model.AudioParam;

public class MainRecorder {

	private short vRange;
	private int syncCount = 80;

	public MainRecorder(DataListener listener, Context context) {
	}

	public MainRecorder(DataListener listener, Context context, AudioParam param) {
	}

	public boolean init(AudioParam param) {
		return true;
	}

	public void startRecord() {
	}

	public void stopRecord() {
	}

	public void clearCommand() {
	}

	public String getCommand() {
		return "";
	}

	public short getVRange() {
		return vRange;
	}

	public void setVRange(short range) {
		vRange = range;
	}

	public int getSyncCount() {
		return syncCount;
	}

	public void setSyncCount(int count) {
		syncCount = count;
	}

	/**
	 * The bit rate of the last synced reply: none here.
	 */
	public String getBitMode() {
		return "";
	}

	public void setTracking(boolean tracking) {
	}

	public void setHalfBitTimein(int halfBitTime) {
	}
}
