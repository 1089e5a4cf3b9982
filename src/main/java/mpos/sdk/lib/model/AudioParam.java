package mpos.sdk.lib.model;

/**
 * Audio settings for AudioLib's player and recorder.
 */
public class AudioParam {

	public int sample_rate;
	public boolean issound_effect;
}
