package mpos.sdk.lib.interfaces;

public interface AudioListener {

	void onAudioHeadsetState(boolean plugged);

	void onAudioDeviceInitialSuccess();

	/**
	 * No init reply came in any of InitThread's rounds.
	 */
	void onAudioDeviceInitialFail();
}
