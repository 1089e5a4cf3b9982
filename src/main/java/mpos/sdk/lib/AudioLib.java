package mpos.sdk.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import java.io.File;
import java.lang.reflect.Method;

import mpos.sdk.lib.audio.MainPlayer;
import mpos.sdk.lib.audio.MainRecorder;
import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.model.AudioParam;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

/**
 * Talks to a reader through audio: commands are played by MainPlayer and responses are decoded
 * from recorded input by MainRecorder, which reports back through onDataReceived. Construction
 * raises the music stream to maximum and switches vendor audio effects off. audioStop puts the
 * saved volume back.
 */
public class AudioLib extends CommonLib implements
		AudioManager.OnAudioFocusChangeListener, DataListener {

	/**
	 * if show log
	 */
	static boolean logEnabled = false;

	/**
	 * if add a trace log
	 */
	static boolean traceEnabled = false;

	/**
	 * AUDIO log Tag
	 */
	public static final String Audio_TAG = "AudioLib";

	/**
	 * message fail init
	 */
	public static final int MSG_FAIL_INIT = 5;

	/**
	 * message start init
	 */
	public static final int MSG_START_INIT = 4;

	/**
	 * File_ Path
	 */
	public static File fpath;

	/**
	 * message high rate mode
	 */
	public static final int MSG_MODE_HIGH_RATE = 1;

	/**
	 * message low rate mode
	 */
	public static final int MSG_MODE_LOW_RATE = 3;

	/**
	 * message medium rate mode
	 */
	public static final int MSG_MODE_MEDIUM_RATE = 2;

	/**
	 * SYNC MSG MODE
	 */
	public static int MSG_SYNC_MODE = 0; // default

	/**
	 * HIGH RATE
	 */
	public static final String SYNC_MODE_HIGH_RATE = "01";

	/**
	 * LOW RATE
	 */
	public static final String SYNC_MODE_LOW_RATE = "03";

	/**
	 * MEDIUM RATE
	 */
	public static final String SYNC_MODE_MEDIUM_RATE = "02";

	/**
	 * CRC_ERROR
	 */
	public static final String DATA_CRC_ERROR = "CRC_ERROR";

	/**
	 * Reflection handles for the optional DiracSound effect. acQ is the instance, and acR, acSet
	 * and acGet are its release, setMusic and getMusic. They stay null when that class is absent.
	 */
	public Method acR;
	public Object acQ;
	public Method acSet;
	public Method dbBind;
	public Method dbUnBind;
	public Method dbSet;
	public Method dbGet;
	public Method dbListener;
	public Method acGet;
	public Object dbS;

	/** length of audio data */
	private int commandLength = 54;

	/**
	 * Only onDataReceived sets initDone, when the init response arrives. initing is true while
	 * InitThread retries. A headset unplug also clears initing, which ends that thread's loops.
	 */
	boolean initDone = false;
	boolean initing = false;

	/** audio manager */
	private AudioManager audioManager;

	/** listener used for audio action */
	AudioListener audioListener = null;

	/** headset receiver */
	private HeadsetReceiver headsetReceiver = null;

	/** if true, headset state only can be detected */
	private boolean headsetEnabled = false;

	/** bind audio manager to play audio command */
	MainPlayer player = null;

	/** bind audio manager to record audio response */
	MainRecorder recorder = null;

	/** handler for init messages */
	AudioHandler handler;

	/** current action type */
	String currentAction = "";

	/**
	 * get origin music volume
	 */
	private static int getCurrentVolume(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		return currentVolume;
	}

	/** music volume */
	private int originalVolume;

	/**
	 * AudioLib Construct
	 * 
	 * @param context
	 * @param headsetEnabled
	 */
	public AudioLib(Context context, boolean headsetEnabled) throws Exception {

		// initPlayer and initRecorder
		player = new MainPlayer();
		setNextListener(player);

		// Must run before setMediaVolume(context, true), because this is the level audioStop
		// restores.
		originalVolume = getCurrentVolume(context);
		// set volume
		setMediaVolume(context, true);

		// Assigned before disableAudioEffects and initRecorder, since both read this.context.
		this.context = context;
		// Init progress messages are handled on the main thread, whichever thread posts them.
		handler = new AudioHandler(this, context.getMainLooper());

		this.headsetEnabled = headsetEnabled;

		if (headsetEnabled) {
			resumeListenHeadset();
		}
		// Needs player already built, because the close-session broadcast carries its audio
		// session id.
		disableAudioEffects();
		// Throws if the recorder fails to init, so a constructed AudioLib always has a recorder.
		try {
			initRecorder(null);
		} catch (Exception e) {
			releaseAfterInitFailure();
			throw e;
		}
	}

	/**
	 * 
	 * AudioLib Construct
	 * 
	 * @param context
	 * @param headsetEnabled
	 * @param aparam
	 * 
	 * */

	public AudioLib(Context context, boolean headsetEnabled, AudioParam aparam)
			throws Exception {
		// Unlike the two-argument constructor, a null parameter set is rejected rather than
		// replaced by defaults.
		if (aparam == null) {
			throw new Exception("null AudioParam");
		}

		player = new MainPlayer(aparam.sample_rate, aparam.issound_effect);
		setNextListener(player);

		originalVolume = getCurrentVolume(context);
		// set volume
		setMediaVolume(context, true);

		this.context = context;
		handler = new AudioHandler(this, context.getMainLooper());

		this.headsetEnabled = headsetEnabled;

		if (headsetEnabled) {
			resumeListenHeadset();
		}
		disableAudioEffects();
		// Same order of steps as the two-argument constructor, for the same reasons.
		try {
			initRecorder(aparam);
		} catch (Exception e) {
			releaseAfterInitFailure();
			throw e;
		}
	}

	/**
	 * undo receiver, volume and effect changes made before the recorder failed to init
	 */
	private void releaseAfterInitFailure() {
		pauseListenHeadset();
		setMediaVolume(context, false);
		try {
			if (acQ != null) {
				acR.invoke(acQ, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * set dirac NormalMusic setting
	 */
	private void setDiracMusicOff(int value) {
		try {
			Object[] array = new Object[1];
			array[0] = Integer.valueOf(value);
			// Any failure, including acSet being null, is only printed and the music setting stays
			// as it was.
			acSet.invoke(acQ, array);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * set the media volume
	 */
	private void setMediaVolume(Context context, boolean b) {

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// true sets the music stream to its maximum, and false restores originalVolume. Flags 0
		// means no volume panel is shown.
		if (b) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
					0);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					originalVolume, 0);
		}

	}

	/**
	 * init recorder
	 * 
	 * */
	private void initRecorder(AudioParam param) throws Exception {
		// A null param picks the default recorder, and init then receives that same null.
		if (param == null) {
			recorder = new MainRecorder(this, context);
		} else {
			recorder = new MainRecorder(this, context, param);
		}

		if (!recorder.init(param)) {
			throw new Exception("Init record error！");
		}
	}

	/**
	 * disable the audio effects <br>
	 * 1. disable SRS player params setting <br>
	 * 2. dirac effect closing <br>
	 * 3. set dirac music off <br>
	 * 4. close audio effect session broadcast<br>
	 * 5. global_enabled is false <br>
	 * 6. hifi mode off
	 */
	private void disableAudioEffects() {
		// SRS setting is 0
		String str = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE))
				.getParameters("srs_cfg:trumedia_enable");
		// getParameters answers as "key=value". A key is written back only when it reads as
		// enabled. A null or empty answer is skipped.
		if (str != null && !str.isEmpty()) {
			if (str.startsWith("srs_cfg:trumedia_enable=1")) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setParameters("srs_cfg:trumedia_enable=0");
			}
		}

		// dirac_enabled
		String strDirac = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE))
				.getParameters("dirac_enabled");
		if (strDirac != null && !strDirac.isEmpty()) {
			if (strDirac.startsWith("dirac_enabled=1")) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setParameters("dirac_enabled=0");
			}
		}

		// dirac
		String dirac = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE)).getParameters("dirac");
		if (dirac != null) {
			if (!dirac.isEmpty() && dirac.startsWith("dirac=1")) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setParameters("dirac=0");
			}
		}
		// dirac_music
		if (initDiracSound()) {
			// getDiracMusic falls back to 0 on any failure, so setMusic(0) is tried only when the
			// effect reports 1.
			int music = getDiracMusic();
			if (music == 1)
				setDiracMusicOff(0);
		}

		// close audio effect session
		Intent localIntent = new Intent(
				AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		// Closes any external effect control session bound to the player's audio session.
		localIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
				player.getAudioSessionId());
		localIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME,
				context.getPackageName());
		context.sendBroadcast(localIntent);

		// global enabled is false
		Intent globalIntent = new Intent("AudioEffect.ACTION_SET_PARAM");
		globalIntent.putExtra("AudioEffect.EXTRA_PARAM", "GLOBAL_ENABLED");
		globalIntent.putExtra("AudioEffect.EXTRA_VALUE", false);
		context.sendBroadcast(globalIntent);

		String hifi = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE))
				.getParameters("hifi_mode");
		if (hifi != null) {
			if (!hifi.isEmpty() && hifi.startsWith("hifi_mode=1")) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setParameters("hifi_mode=0");
			}
		}
	}

	/**
	 * initDiracSound
	 */
	private boolean initDiracSound() {
		// Returns false if the DiracSound class or any of its members is missing. acQ may already
		// be set by then.
		boolean res = true;
		try {
			// REFLECTION
			Class<?> DiracSoundClass = Class
					.forName("android.media.audiofx.DiracSound");
			// acQ is kept so that audioStop can release it through acR.
			acQ = (DiracSoundClass).getConstructor(
					new Class[] { Integer.TYPE, Integer.TYPE }).newInstance(
					new Object[] { Integer.valueOf(0), Integer.valueOf(0) });
			acR = DiracSoundClass.getMethod("release", new Class[0]);

			acSet = DiracSoundClass.getMethod("setMusic",
					new Class[] { Integer.TYPE });
			acGet = DiracSoundClass.getMethod("getMusic", new Class[0]);

		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * getDiracMusic
	 */
	private int getDiracMusic() {
		int res = 0;
		try {
			res = ((Integer) acGet.invoke(acQ, new Object[0]))
					.intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * abandonAudioFocus
	 */
	public boolean abandonAudioFocus() {
		boolean res = true;
		try {
			// The audioManager field is assigned only in getAudioFocus. Before that call this
			// throws inside the try, and false is returned.
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
					.abandonAudioFocus(this)) {

			} else {
				res = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * audio initial
	 */
	public void audioInitial() {

		// Re-entry guard: while an InitThread is still retrying, further calls do nothing.
		if (!initing) {
			handler.obtainMessage(MSG_START_INIT).sendToTarget();
			// Must be true before the thread starts, since its loops run only while initing is
			// set.
			initing = true;
			initDone = false;
			Thread t = new InitThread(this);
			t.start();

		}

	}

	/** start audio device */
	public boolean audioStart() {
		if (recorder != null) {
			recorder.startRecord();
			return true;
		}
		return false;
	}

	/**
	 * stop audio
	 */
	public void audioStop() {
		try {
			// player is cleared, so a repeated call skips the stop step.
			if (player != null) {
				player.stopPlay();
				recorder.stopRecord();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (headsetEnabled) {
			try {
				// Unregistering a receiver that isn't registered throws; that is caught and
				// printed.
				context.unregisterReceiver(this.headsetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// reset volume
		setMediaVolume(context, false);

		try {
			// acQ is non-null only if DiracSound was found while disabling effects.
			if (acQ != null) {
				acR.invoke(acQ, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mpos.sdk.lib.CommonLib#clearCommand()
	 */
	@Override
	public void clearCommand() {
		recorder.clearCommand();
	}

	/**
	 * cmdGetCardInfo
	 */
	@Override
	public void cmdGetCardInfo() {
		clearAll();
		// Command table entries are ";"-separated, with the command to play in field 0. EMV
		// entries hold the action name in field 1, BASIC entries in field 2.
		currentAction = Commands.EMV_COPMMANDS[1].split(";")[1];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.EMV_COPMMANDS[1].split(";")[0], true);

	}

	/**
	 * cmdGetDeviceInfo
	 */
	@Override
	public void cmdGetDeviceInfo(int type) {
		clearAll();
		clearAll();
		// Types other than 0, 1 and 2 keep the previous currentAction but still send the command.
		if (type == 0) {
			currentAction = "SerialNumber";
		} else if (type == 1) {
			currentAction = "BatteryLevel";
		} else if (type == 2) {
			currentAction = "SleepTimer";
		}
		setCurrentAction(currentAction);
		// "II" in the template is replaced by the type in hex.
		String temp = Commands.BASIC_COPMMANDS[8].split(";")[0].replaceAll("II",
				Util.intToHex(type));
		player.play(temp, true);
	}

	/**
	 * cmdGetMagCardData
	 */
	@Override
	public void cmdGetMagCardData() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[2].split(";")[2];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.BASIC_COPMMANDS[2].split(";")[0], true);
	}

	/**
	 * cmdGetPIN
	 */
	@Override
	public void cmdGetPIN() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[7].split(";")[2];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.BASIC_COPMMANDS[7].split(";")[0], true);

	}

	/**
	 * cmdGetTagsFromICCard
	 * 
	 * @param tlv
	 */
	public void cmdGetTagsFromICCard(String tlv) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[11].split(";")[1];
		setCurrentAction(currentAction);
		// The payload is split using commandLength, so setCommandLength changes how it is sent.
		String[] command = Util.splitCommandInLength(
				Commands.EMV_COPMMANDS[11].split(";")[0], tlv, commandLength);

		// play command and record test response
		player.play(command);

	}

	/**
	 * get Terminal Version
	 */
	@Override
	public void cmdGetTerminalVersion() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[1].split(";")[2];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.BASIC_COPMMANDS[1].split(";")[0], true);

	}

	/**
	 * IC Card access
	 * 
	 * @param command
	 */
	@Override
	public void cmdICCardAccess(String command) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[6].split(";")[2];
		setCurrentAction(currentAction);

		String[] temp = Util.splitCommandInLength(
				Commands.BASIC_COPMMANDS[6].split(";")[0], command, commandLength);

		// play command and record test response
		player.play(temp);

	}

	/**
	 * IC Card power down
	 */
	@Override
	public void cmdICCardPowerOff() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[5].split(";")[2];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.BASIC_COPMMANDS[5].split(";")[0], true);

	}

	/**
	 * IC Card power on
	 */
	@Override
	public void cmdICCardPowerOn() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[4].split(";")[2];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.BASIC_COPMMANDS[4].split(";")[0], true);

	}

	/**
	 * IC Card Status
	 */
	@Override
	public void cmdICCardStatus() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[3].split(";")[2];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.BASIC_COPMMANDS[3].split(";")[0], true);

	}

	/**
	 * cmdSetDeviceInfo
	 */
	@Override
	public void cmdSetDeviceInfo(int type, String info) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[9].split(";")[2];
		setCurrentAction(currentAction);

		// The type goes first, in hex, ahead of the caller's info.
		String str = Util.intToHex(type) + info;
		String[] command = Util.splitCommandInLength(
				Commands.BASIC_COPMMANDS[9].split(";")[0], str, commandLength);
		player.play(command);
	}

	/**
	 * cmdTransactionCancel
	 */
	@Override
	public void cmdTransactionCancel() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[2].split(";")[1];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.EMV_COPMMANDS[2].split(";")[0], true);
	}

	/**
	 * cmdTransactionLogGet
	 */

	@Override
	public void cmdTransactionLogGet(int index) {
		clearAll();

		currentAction = Commands.EMV_COPMMANDS[10].split(";")[1];
		setCurrentAction(currentAction);

		// "II" is replaced by the log index in hex.
		String command = Commands.EMV_COPMMANDS[10].split(";")[0].replaceAll("II",
				Util.intToHex(index));
		player.play(command, true);
	}

	/**
	 * cmdTransactionLogGetCount
	 */
	@Override
	public void cmdTransactionLogGetCount() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[9].split(";")[1];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.EMV_COPMMANDS[9].split(";")[0], true);

	}

	/**
	 * cmdTransactionLogReset
	 */
	@Override
	public void cmdTransactionLogReset() {

		clearAll();
		currentAction = Commands.EMV_COPMMANDS[8].split(";")[1];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.EMV_COPMMANDS[8].split(";")[0], true);

	}

	/**
	 * cmdTransactionOnlineProcessResult
	 * 
	 * @param resp
	 */
	@Override
	public void cmdTransactionOnlineProcessResult(String resp) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[7].split(";")[1];
		setCurrentAction(currentAction);

		// pack issuer data
		String[] data = Util.splitCommandInLength(
				Commands.EMV_COPMMANDS[7].split(";")[0], resp, commandLength);
		player.play(data);

	}

	/**
	 * cmdTransactionPinEntry
	 */
	@Override
	public void cmdTransactionPinEntry() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[5].split(";")[1];
		setCurrentAction(currentAction);
		// play command and record test response
		player.play(Commands.EMV_COPMMANDS[5].split(";")[0], true);

	}

	/**
	 * cmdTransactionSelectAid
	 * 
	 * @param index
	 */
	@Override
	public void cmdTransactionSelectAid(int index) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[4].split(";")[1];
		setCurrentAction(currentAction);
		String command = Commands.EMV_COPMMANDS[4].split(";")[0].replaceAll("II",
				Util.intToHex(index));

		// play command and record test response
		player.play(command, true);

	}

	/**
	 * cmdTransactionServerConnectivity
	 */
	@Override
	public void cmdTransactionServerConnectivity(boolean cnst) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[6].split(";")[1];
		setCurrentAction(currentAction);

		int temp = cnst ? 1 : 0;
		// "CT" is replaced by 1 or 0 in hex for the connectivity flag.
		String command = Commands.EMV_COPMMANDS[6].split(";")[0].replaceAll("CT",
				Util.intToHex(temp));
		player.play(command, true);
	}

	/**
	 * cmdTransactionStart
	 */
	@Override
	public void cmdTransactionStart(int terminalEntryCapability,
			boolean forceOnline, int supportedApplications,
			long currencyTransaction, long amountTransaction,
			String otherAmount, String extras) {

		clearAll();
		currentAction = Commands.EMV_COPMMANDS[3].split(";")[1];
		setCurrentAction(currentAction);
		// Field order is fixed: entry capability, force-online flag, supported applications,
		// currency, amount, then otherAmount and extras. The last two are appended as given,
		// without conversion.
		String temp = Util.intToHex(terminalEntryCapability)
				+ Util.intToHex(forceOnline ? 1 : 0)
				+ Util.intToHex(supportedApplications)
				+ Util.longToHex(currencyTransaction, 8)
				+ Util.longToHex(amountTransaction, 8) + otherAmount + extras;

		String[] command = Util.splitCommandInLength(
				Commands.EMV_COPMMANDS[3].split(";")[0], temp, commandLength);
		player.play(command);

	}

	/**
	 * get audio focus
	 */
	public boolean getAudioFocus() {
		// This is the only place the audioManager field is set. abandonAudioFocus and
		// requestAudioFocus depend on it.
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN)) {

			return true;
		} else {

			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mpos.sdk.lib.CommonLib#getCommand()
	 */
	@Override
	public String getCommand() {
		return recorder.getCommand();
	}

	/**
	 * get command length
	 */
	public int getCommandLength() {
		// With the default commandLength of 54 this returns 66.
		return commandLength + 12;
	}

	/**
	 * get Recorder Range
	 */
	public short getRecorderVRange() {
		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		return recorder.getVRange();
	}

	/**
	 * get sync count
	 * 
	 * @return sync count
	 */
	public int getSyncCount() {
		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		return recorder.getSyncCount();
	}

	/**
	 * get sync mode, return current bit rate mode
	 * 
	 * @return sync mode
	 */
	public String getSyncMode() {
		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		return recorder.getBitMode();
	}

	/**
	 * get initing
	 * 
	 * @return
	 */
	public boolean isIniting() {
		return initing;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mpos.sdk.lib.CommonLib#isStreamMode()
	 */
	@Override
	public boolean isStreamMode() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange
	 * (int)
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	/**
	 * onDataReceived
	 */
	@Override
	public void onDataReceived() {

		String data = getCommand();

		// extract init response from incoming audio
		if (Commands.BASIC_COPMMANDS[0].split(";")[2].equals(currentAction)) {
			if (Commands.BASIC_COPMMANDS[0].split(";")[1].equals(data)) {
				// initDone is set before initing is cleared. InitThread checks initDone after its
				// loops stop, so this order makes it see success.
				initDone = true;
				if (audioListener != null) {
					audioListener.onAudioDeviceInitialSuccess();
				}
				initing = false;
				clearAll();
			}

		} else {
			super.onDataReceived();
		}
	}

	/**
	 * if headset detect, remove the receiver
	 */
	public void pauseListenHeadset() {
		try {
			if (headsetReceiver != null) {
				context.unregisterReceiver(headsetReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request audio focus
	 */
	public boolean requestAudioFocus() {
		// Like abandonAudioFocus, this needs getAudioFocus to have set audioManager first;
		// otherwise it returns false.
		boolean res = true;
		try {
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
					.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN)) {

			} else {
				res = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * if headset detect, register receiver
	 */
	public void resumeListenHeadset() {
		// ACTION_HEADSET_PLUG is sticky, so the receiver gets the current state right after
		// registering. Each call makes a new receiver, and only the latest is kept for
		// unregistering.
		headsetReceiver = new HeadsetReceiver(this);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		this.context.registerReceiver(headsetReceiver, intentFilter);
	}

	/**
	 * setAudioListener
	 * 
	 * @param listener
	 */
	public void setAudioListener(AudioListener listener) {
		this.audioListener = listener;
	}

	/**
	 * set command length
	 * 
	 * @param commandLen
	 *            command bytes length, from 6 to 32, otherwise 32 is used
	 * @return the command length in use
	 */
	public int setCommandLength(int commandLen) {
		// Out-of-range lengths fall back to 32, not to the nearest bound.
		if (commandLen > 32 || commandLen < 6) {
			commandLen = 32;
		}
		// Stored as commandLen * 2 - 10: 32 gives 54, the default, and 6 gives 2. The caller gets
		// back the unadjusted value.
		this.commandLength = (commandLen << 1) - 10;
		return commandLen;
	}

	/**
	 * set recorder range
	 * 
	 * @param range
	 */
	public void setRecorderVRange(short range) {
		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		recorder.setVRange(range);
	}

	/**
	 * set sync head count, from 40 to 80, otherwise 80 is used
	 * 
	 * @param count
	 * @return
	 */
	public int setSyncCount(int count) {
		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		// Out-of-range counts fall back to 80. The returned value is the one applied.
		if (count > 80 || count < 40) {
			count = 80;
		}
		recorder.setSyncCount(count);
		return count;
	}

	/**
	 * start tracking for half bit timer check
	 */
	public void startTracking() {

		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		recorder.setTracking(true);
	}

	/**
	 * stop tracking
	 */
	public void stopTracking() {

		if (recorder == null) {
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		}
		recorder.setTracking(false);

	}

}
