/*
 * Runs a two-way data link over the audio jack: an output thread encodes queued command bytes into
 * square-wave samples and streams them to an AudioTrack, while an input thread records from the
 * microphone, turns samples into half-bit levels and decodes framed bytes into a receive queue.
 * Init must run before Start, because it sizes the buffers and builds the AudioRecord and
 * AudioTrack that the threads start and then release when stopped. The threads share
 * AudioReceiveCount: each output buffer taken while the encode queue holds data sets it to 2, and
 * input reads only happen while it is positive. Callers enqueue bytes with AddCommandQueue and
 * take replies with PoolReceiveData, and the listener gets MSG_RECEIVE_DONE after a decoded byte.
 */
package com.lorrerex.audio.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorrerex.audio.sdk.AudioSeries;

public class CardReaderAudioBase {
	/* CONSTANT VALUE */
	public static final String TAG = "CardReaderAudioBase";
	/**
	 * Gates every Log.v call in the decoder.
	 */
	private static boolean IS_DEBUG = false;
	/**
	 * Set by Init to 11025 Hz for model LT22i and to 44100 Hz otherwise, for both directions.
	 */
	private static int audio_in_frequency = 0;
	private static int audio_out_frequency = 0;
	private static final int audio_in_channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	private static final int audio_in_audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private static final int audio_out_channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
	private static final int audio_out_audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	// sync quantity
	private static final int SYNC_COUNT = 8;
	// min sync quantity
	private static final int SYNC_MIN_COUNT = 1;
	// end of frame time
	private static final int END_OF_FRAME = 8;
	/**
	 * V_P and V_N are the two square-wave levels; they are static and swapped by setInvSQUARE, so
	 * inversion applies to every instance.
	 */
	private static short V_P = -32767;// INVERT VALUE -32767
	private static short V_N = 32767;// INVERT VALUE 32767
	private static final short V_ZERO = 0;
	private static final short V_IDLE = 0;
	/**
	 * Copied from V_P once at class load, so it stays -32767 even after setInvSQUARE swaps the
	 * levels.
	 */
	private static final double SINE_VSS = CardReaderAudioBase.V_P;
	private static final int CYCLE_TIME = 4;
	/**
	 * Each encoded half-bit is 5 queue entries and each entry fills one stereo frame, so one
	 * Manchester bit lasts 10 frames, about 227 microseconds at 44100 Hz.
	 */
	private static final int HALF_BIT_TIME = 5;
	private static final int ONE_BIT_TIME = 10;
	private static final int TOLERANCE_TIME = 2;
	/**
	 * Lower bounds, in shorts, for the input and output arrays chosen by Init.
	 */
	private static final int IN_MINI_ARRAY_SIZE = 100000;
	private static final int OUT_MINI_ARRAY_SIZE = 32768;
	/**
	 * The decoder emits one level for every 5 equal samples, and emits a leftover run of 3 to 7
	 * samples when the level changes.
	 */
	private static final int HALF_BIT_TIME_IN = 5;
	private static final int ONE_BIT_TIME_IN = 10;

	/* CLASS NESTED DEFINE */
	public interface OnMessageListener {
		void onMessage(int message, int p1, int p2, String arg);
	}

	/* MEMBER */
	// instance manchester encode queue
	private CQUEUE manchester_encode_qeueue;
	// input buffer
	private short[] in_buffer;
	// input buffer size
	private int in_buffer_size;
	// ouput buffer size
	private int out_buffer_size;
	// output buffer
	private short[] out_buffer;
	// instance command queue
	private CQUEUE command_queue = new CQUEUE();
	// ahead of sampling value
	private short samval = -32767;// INVERT VALUE -32767

	/**
	 * Samples whose magnitude is below this are skipped by the decoder; Decode_Manchester raises
	 * it for a few models.
	 */
	private short AVG_V = 2000;

	/**
	 * Read and written by both threads; the input thread reads the mic only while this is
	 * positive.
	 */
	private volatile int AudioReceiveCount = 0;
	/**
	 * After the last output buffer with data, the input gets up to two reads that decode nothing
	 * before it stops reading.
	 */
	private final int CONST_AudioReceiveCount = 2;
	// device of ouput audio
	public AudioTrack audioOut;
	// device of input_audio
	public AudioRecord audioIn;

	private CIN_Thread myInThread = null;
	private COUT_Thread myOutThread = null;

	public final int MSG_GETDATA = 0x0001;
	public final int MSG_MESSAGE = 0x0002;
	public final int MSG_RECEIVE_DONE = 0x0003;

	private float MaxVolume = 1;
	private boolean R_AudioEnable = true;
	private boolean is_inv = false;
	/**
	 * Sine step factor: sample n is SINE_VSS*sin(pi*(n*P+0.5)), so 0.5 gives a 4-frame period
	 * (11025 Hz at 44100) and 1 alternates full-scale signs every frame (22050 Hz).
	 */
	private double SineWave_PARAM = 0.5;
	/**
	 * 0 or 1 selects the stereo layout used when filling the output buffer; any other value leaves
	 * the buffer contents unchanged.
	 */
	public int BaseChangeRL = 0;

	private Handler mDataHandler = null;

	private OnMessageListener listenerAdapter = null;

	/**
	 * The listener always receives an empty string as its last argument; arg is not passed on.
	 */
	private void SendMessage(int message, int p1, int p2, Object arg) {
		if (listenerAdapter != null) {
			listenerAdapter.onMessage(message, p1, p2, "");
		}
	}

	/**
	 * Posts a message with what 0 and arg1 set to the length.
	 */
	private void NotifyDataReady(int iLen) {
		if (mDataHandler != null) {
			mDataHandler.sendMessage(mDataHandler.obtainMessage(0, iLen, 0));
		}
	}

	/**
	 * When Build.MODEL equals this, or frequency is true, the decoder uses the same pair polarity
	 * as the listed device models.
	 */
	public static String readMODEL = null;

	public static boolean frequency = false;

	private AudioSeries.ProtocolType FMProtocolType;

	private class CIN_Thread extends Thread {
		private volatile boolean bStop = false;
		private int Save_SampleValue = -1;
		private int SampleValue = -1;
		private int SampleCount = 0;

		/**
		 * Decodes pairs of half-bit levels through the states sync, start bit, eight data bits
		 * sent MSB first, and stop bit; each finished byte goes to Decode_qeueue.
		 */
		private class CDecodeManchester {
			public boolean isDecodeProc = false;
			private boolean isDecodeDone = false;
			private boolean isSyncCome = false;
			private boolean isStartBit = false;
			private boolean isStopBit = false;
			public boolean isDataBit1 = false;
			public boolean isDataBit0 = false;
			private int SyncCount = 0;
			private int bitCount = 0;
			private int byteValue = 0;
			private int bit1 = 0;
			private int bit2 = 0;
			private int valueCount = 0;
			private int buffer[] = new int[2];
			private CQUEUE manchester_decode_qeueue = new CQUEUE(in_buffer_size);

			/**
			 * On any rejected pair, buffer[1] moves to buffer[0] and valueCount becomes 1, so
			 * pairing slides by one half-bit to find the true bit boundary.
			 */
			public void Add(int _dat) {
				manchester_decode_qeueue.Add(_dat);
				buffer[valueCount] = _dat;
				valueCount++;
				if (valueCount >= 2) {
					valueCount = 0;

					if (buffer[0] == 1) {
						bit1 = 1;
					} else {
						bit1 = 0;
					}

					if (buffer[1] == 1) {
						bit2 = 1;
					} else {
						bit2 = 0;
					}

					// One 0,1 pair is enough for sync because SYNC_MIN_COUNT is 1.
					if (isSyncCome == false) {
						if (bit1 == 0 && bit2 == 1) {
							SyncCount++;
						} else {
							SyncCount = 0;
							buffer[0] = buffer[1];
							valueCount = 1;
						}
						if (SyncCount == SYNC_MIN_COUNT) {
							isSyncCome = true;
							if (IS_DEBUG) {
								Log.v("Decode_Manchester()", "isSyncCome = true");
							}
						} else {
							isSyncCome = false;
						}
					} else if (isStartBit == false) {
						// On the listed models the expected polarity is reversed: start bit, data
						// 1 and stop bit are the pair 0,1 and data 0 is 1,0; elsewhere it is the
						// other way round.
						if (Build.MODEL.equalsIgnoreCase(readMODEL) || frequency
								|| Build.MODEL.equalsIgnoreCase("GT-I9000")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300T")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305N")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305T")
								|| Build.MODEL.equalsIgnoreCase("GT-I9308")
								|| Build.MODEL.equalsIgnoreCase("GT-I9082")
								|| Build.MODEL.equalsIgnoreCase("HTC Rhyme S510b")
								|| Build.MODEL.equalsIgnoreCase("Nexus S")
								|| Build.MODEL.equalsIgnoreCase("HTC Desire")
								|| Build.MODEL.equalsIgnoreCase("Nexus one")
								|| Build.MODEL.equalsIgnoreCase("GT-N7100")) {
							if (bit1 == 0 && bit2 == 1) {
								isStartBit = true;
							} else {
								isStartBit = false;
							}
						} else {
							if (bit1 == 1 && bit2 == 0) {
								isStartBit = true;
							} else {
								isStartBit = false;
							}
						}
						if (isStartBit == false) {
							buffer[0] = buffer[1];
							valueCount = 1;
						} else {
							byteValue = 0;
						}
					} else if (bitCount < 8) {
						if (Build.MODEL.equalsIgnoreCase(readMODEL) || frequency
								|| Build.MODEL.equalsIgnoreCase("GT-I9000")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300T")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305N")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305T")
								|| Build.MODEL.equalsIgnoreCase("GT-I9308")
								|| Build.MODEL.equalsIgnoreCase("GT-I9082")
								|| Build.MODEL.equalsIgnoreCase("HTC Rhyme S510b")
								|| Build.MODEL.equalsIgnoreCase("Nexus S")
								|| Build.MODEL.equalsIgnoreCase("HTC Desire")
								|| Build.MODEL.equalsIgnoreCase("Nexus one")
								|| Build.MODEL.equalsIgnoreCase("GT-N7100")) {
							if (bit1 == 0 && bit2 == 1) {
								isDataBit1 = true;
							} else {
								isDataBit1 = false;
							}
							if (bit1 == 1 && bit2 == 0) {
								isDataBit0 = true;
							} else {
								isDataBit0 = false;
							}
						} else {
							if (bit1 == 1 && bit2 == 0) {
								isDataBit1 = true;
							} else {
								isDataBit1 = false;
							}
							if (bit1 == 0 && bit2 == 1) {
								isDataBit0 = true;
							} else {
								isDataBit0 = false;
							}
						}

						// Bits shift in from the right, so the order 1,0,1,0,0,0,0,1 yields 0xA1.
						if (isDataBit1) {
							byteValue = (byteValue << 1) | 0x01;
							bitCount++;
						} else if (isDataBit0) {
							byteValue = (byteValue << 1) | 0x00;
							bitCount++;
						} else {
							// Equal halves are no valid bit, so the byte is dropped and the
							// start-bit search resumes; sync stays set.
							byteValue = 0;
							isStartBit = false;
							bitCount = 0;
							buffer[0] = buffer[1];
							valueCount = 1;
						}
					} else {
						if (Build.MODEL.equalsIgnoreCase(readMODEL) || frequency
								|| Build.MODEL.equalsIgnoreCase("GT-I9000")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300T")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305N")
								|| Build.MODEL.equalsIgnoreCase("GT-I9305T")
								|| Build.MODEL.equalsIgnoreCase("GT-I9308")
								|| Build.MODEL.equalsIgnoreCase("GT-I9082")
								|| Build.MODEL.equalsIgnoreCase("HTC Rhyme S510b")
								|| Build.MODEL.equalsIgnoreCase("Nexus S")
								|| Build.MODEL.equalsIgnoreCase("HTC Desire")
								|| Build.MODEL.equalsIgnoreCase("Nexus one")
								|| Build.MODEL.equalsIgnoreCase("GT-N7100")) {
							if (bit1 == 0 && bit2 == 1) {
								isStopBit = true;
							} else {
								isStopBit = false;
							}
						} else {
							if (bit1 == 1 && bit2 == 0) {
								isStopBit = true;
							} else {
								isStopBit = false;
							}
						}
						// Whether or not the stop bit matches, state returns to waiting for a
						// start bit, so later bytes need no new sync.
						if (isStopBit) {
							Decode_qeueue.Add(byteValue);
							if (IS_DEBUG) {
								Log.v("Decode_Manchester()", "Decode Value = " + String.valueOf(byteValue));
							}
							isDecodeDone = true;
							isDecodeProc = true;
						} else {
							buffer[0] = buffer[1];
							valueCount = 1;
						}
						byteValue = 0;
						isStopBit = false;
						isStartBit = false;
						bitCount = 0;
					}
				}
			}

			/**
			 * The pair buffer is not zeroed, but valueCount 0 means its old values are overwritten
			 * before use.
			 */
			public void Clear() {
				isDecodeProc = false;
				isDecodeDone = false;
				isSyncCome = false;
				isStartBit = false;
				isStopBit = false;
				SyncCount = 0;
				bitCount = 0;
				byteValue = 0;
				bit1 = 0;
				bit2 = 0;
				valueCount = 0;
				manchester_decode_qeueue.Clear();
			}

			public boolean getIsDecodeDone() {
				return isDecodeDone;
			}

			/**
			 * Drains the raw half-bit queue as a string of 1s and 0s; it runs only with IS_DEBUG
			 * set.
			 */
			public String ManchesterToString() {

				StringBuilder result = new StringBuilder();
				int i = 0;
				while (manchester_decode_qeueue.HasData()) {
					try {
						i = manchester_decode_qeueue.Pool();
						if (i == 1) {
							result.append("1");
						} else {
							result.append("0");
						}
					} catch (Exception e) {
						break;
					}
				}
				return result.toString();
			}
		}

		private CDecodeManchester decodeManchester = new CDecodeManchester();

		/**
		 * Run-length state resets at every call, so a level run split across two reads is counted
		 * as two runs. The returned isDecodeProc stays true after the first decoded byte until
		 * Clear.
		 */
		private boolean Decode_Manchester(int length, boolean isFirst) {
			int i = 0;
			if (Build.MODEL.equalsIgnoreCase("GT-I9100")) {
				AVG_V = 3000;
			}
			if (Build.MODEL.equalsIgnoreCase("GT-N7100")) {
				AVG_V = 3000;
			}
			if (Build.MODEL.equalsIgnoreCase("SM-N9002")) {
				AVG_V = 5000;
			}

			i = length;
			Save_SampleValue = -1;
			SampleValue = -1;
			SampleCount = 0;

			if (IS_DEBUG) {
				Log.v("Decode_Manchester()", String.format("<<<begin>>> length = %d", length));
			}

			if (isFirst) {
				decodeManchester.Clear();
			}

			for (int k = 0; k < i; k++) {
				// Skipped samples neither extend nor end the current run.
				if (Math.abs(in_buffer[k]) < AVG_V) {
					continue;
				}

				// Negative samples read as level 1 and positive ones as level 0.
				if (in_buffer[k] < 0) {
					SampleValue = 1;
				} else {
					SampleValue = 0;
				}

				// Example: a run of 8 emits at sample 5, then 3 remain and are emitted on the
				// level change, giving two halves; a run of 12 emits at 5 and 10, and the leftover
				// 2 is dropped.
				if (SampleValue == Save_SampleValue) {
					SampleCount++;
					if (SampleCount == HALF_BIT_TIME_IN) {
						decodeManchester.Add(SampleValue);
						SampleCount = 0;
					}
				} else {
					if (SampleCount >= (HALF_BIT_TIME_IN - 2) && SampleCount <= (HALF_BIT_TIME_IN + 2)) {
						decodeManchester.Add(Save_SampleValue);
					}
					Save_SampleValue = SampleValue;
					SampleCount = 1;
				}
			}
			// Only one MSG_RECEIVE_DONE is sent per read, even when the read completed several
			// bytes.
			if (decodeManchester.getIsDecodeDone()) {
				decodeManchester.isDecodeDone = false;
				SendMessage(MSG_RECEIVE_DONE, 0, 0, null);
				if (IS_DEBUG) {
					Log.v("Decode_Manchester()", "***MSG_RECEIVE_DONE");
				}
			}

			if (IS_DEBUG) {
				Log.v("Decode_Manchester()", "decode string = " + decodeManchester.ManchesterToString());
			}
			if (IS_DEBUG) {
				Log.v("Decode_Manchester()", String.format("<<<end>>>"));
			}

			return decodeManchester.isDecodeProc;
		}

		public CIN_Thread() {
		}

		public void Stop() {
			bStop = true;
		}

		@Override
		public void run() {
			// read data from mic to in_buffer
			boolean isFirst = true;

			// Recording starts with the thread, and the loop spins without sleeping while the
			// count is zero or less.
			audioIn.startRecording();
			while (!bStop) {
				if (AudioReceiveCount <= 0) {
					isFirst = true;
					continue;
				}

				// A negative read result makes the decode loop run zero times, which counts as an
				// empty read.
				int bufferReadResult = audioIn.read(in_buffer, 0, in_buffer_size);

				if (Decode_Manchester(bufferReadResult, isFirst)) {
					synchronized (CardReaderAudioBase.this) {
						AudioReceiveCount = 1;
					}
					isFirst = false;
				} else {
					synchronized (CardReaderAudioBase.this) {
						AudioReceiveCount--;
					}
					isFirst = false;
				}
			}
			// The recorder is released and nulled here, so Start fails after Stop until Init
			// builds a new one.
			audioIn.stop();
			audioIn.release();
			audioIn = null;
		}
	}

	private class COUT_Thread extends Thread {
		private volatile boolean bStop = false;
		private double phase = 0;

		private void Write_OutputQueue(int count, short bConst) {
			for (int k = 0; k < count; k++) {
				AddQueue(bConst);
			}
		}

		private void AddQueue(short bValue) {
			manchester_encode_qeueue.Add(bValue);
		}

		private boolean QueueHaveData() {
			return manchester_encode_qeueue.HasData();
		}

		/**
		 * Writes two header half-bits at -samval, then the bits LSB first: a 1 flips the level
		 * mid-bit, a 0 does not, and the level always flips at each bit boundary. samval carries
		 * the level over to the next byte.
		 */
		public void FSK_Encode(short in_dat) {
			int step = 0, state;

			// Add header
			Write_OutputQueue(HALF_BIT_TIME, (short) -samval);
			Write_OutputQueue(HALF_BIT_TIME, (short) -samval);
			// Add 8 bits time
			for (state = 0; state < 8; ++state) {
				step = in_dat & 0x01;
				in_dat = (short) ((in_dat >> 1) & 0x00FF);
				// Set state
				Write_OutputQueue(HALF_BIT_TIME, samval);
				samval = step > 0 ? (short) (-samval) : samval;
				Write_OutputQueue(HALF_BIT_TIME, samval);
				samval = (short) (-samval);
			}
			// Add tail
			Write_OutputQueue(HALF_BIT_TIME, samval);
			samval = (short) (-samval);
			Write_OutputQueue(HALF_BIT_TIME, samval);
		}

		/**
		 * Frames one byte as start pair V_P,V_N, eight bits MSB first (1 is V_P then V_N, 0 the
		 * reverse) and stop pair V_N,V_P, giving 100 queue entries per byte.
		 */
		public void Manchester_Encode(short in_dat) {
			Write_OutputQueue(HALF_BIT_TIME, V_P);
			Write_OutputQueue(HALF_BIT_TIME, V_N);

			int state;
			for (state = 0; state < 8; ++state) {
				int A = in_dat & (0x80);
				in_dat = (short) ((in_dat << 1) & 0x00FF);
				if (A > 0) {
					Write_OutputQueue(HALF_BIT_TIME, V_P);
					Write_OutputQueue(HALF_BIT_TIME, V_N);
				} else {
					Write_OutputQueue(HALF_BIT_TIME, V_N);
					Write_OutputQueue(HALF_BIT_TIME, V_P);
				}
			}
			Write_OutputQueue(HALF_BIT_TIME, V_N);
			Write_OutputQueue(HALF_BIT_TIME, V_P);
		}

		/**
		 * Eight V_N,V_P pairs, 80 queue entries, giving the decoder its sync pattern.
		 */
		private void Encode_SYNC() {
			for (int k = 0; k < SYNC_COUNT; k++) {
				Write_OutputQueue(HALF_BIT_TIME, V_N);
				Write_OutputQueue(HALF_BIT_TIME, V_P);
			}
		}

		private void Encode_IDLE(int count, short bV) {
			for (int k = 0; k < count; k++) {
				Write_OutputQueue(HALF_BIT_TIME, bV);
			}
		}

		public COUT_Thread() {
			this.setPriority(Thread.MAX_PRIORITY);
		}

		public void Stop() {
			bStop = true;
		}

		/**
		 * Drains the whole command queue into one frame: sync, the bytes, then 40 idle V_P
		 * entries, so n bytes take 120 + 100n entries.
		 */
		private void EncodeData() {
			if (command_queue.HasData()) {
				Encode_SYNC();
				while (command_queue.HasData()) {
					try {
						Manchester_Encode((short) (PoolCommandQueue() & 0xff));
					} catch (Exception e) {
						break;
					}
				}
				Encode_IDLE(END_OF_FRAME, V_P);
			}
		}

		/**
		 * In stream mode write blocks until the data is taken, which paces the output loop.
		 */
		private void AudoiOutput() {
			audioOut.write(out_buffer, 0, out_buffer_size);
			audioOut.flush();
		}

		private void GenSineWave() {
			for (int i = 0; i < out_buffer_size; i += 2) {
				double sample = 0;
				if (R_AudioEnable) {
					sample = SINE_VSS * Math.sin(Math.PI * (phase * SineWave_PARAM + 0.5));
				}
				if (BaseChangeRL == 0) {
					out_buffer[i] = V_ZERO;
					out_buffer[i + 1] = (short) sample;
				} else if (BaseChangeRL == 1) {
					out_buffer[i] = (short) sample;
					out_buffer[i + 1] = V_ZERO;
				}
				phase += 1;
			}
		}

		private short PoolQueue() {
			short w = 0;
			if (manchester_encode_qeueue.HasData()) {
				try {
					w = (short) manchester_encode_qeueue.Pool();
				} catch (Exception e) {
				}
			}

			return w;
		}

		/**
		 * Returns whether the queue held data before filling. An empty queue yields 0 samples.
		 * With layout 0 each value fills both samples of a frame; with layout 1 it fills the right
		 * sample of one frame and the left of the next, and the last short is left as it was.
		 */
		private boolean Fill_DataToBuffer() {
			boolean ret = false;
			ret = QueueHaveData();

			if (BaseChangeRL == 0) {
				for (int i = 0; i < out_buffer_size; i += 2) {
					short w = PoolQueue();

					out_buffer[i] = w;
					out_buffer[i + 1] = w;
				}
			} else if (BaseChangeRL == 1) {
				// starting at odd index, stop before writing past the end of the buffer
				for (int i = 1; i + 1 < out_buffer_size; i += 2) {
					short w = PoolQueue();

					out_buffer[i] = w;
					out_buffer[i + 1] = w;
				}
			}

			return ret;
		}

		@Override
		public void run() {
			// Each pass encodes pending commands, fills one buffer, renews the receive window if
			// data was sent, then writes the buffer.
			audioOut.play();

			while (!bStop) {
				boolean ret = false;

				EncodeData();

				ret = Fill_DataToBuffer();
				if (ret) {
					synchronized (CardReaderAudioBase.this) {
						AudioReceiveCount = CONST_AudioReceiveCount;
					}
				}
				AudoiOutput();
			}
			audioOut.stop();
			audioOut.release();
			audioOut = null;
		}
	}

	/**
	 * Filled by the input thread and drained by callers through PoolReceiveData and
	 * getDecodeQueue.
	 */
	private CQUEUE Decode_qeueue = new CQUEUE();

	public void AddCommandQueue(int _value) {
		command_queue.Add(_value);
	}

	public void AddCommandQueue(int[] value) {
		command_queue.Add(value, value.length);
	}

	public void AddCommandQueue(int[] value, int len) {
		command_queue.Add(value, len);
	}

	public void ClearCommandQueue() {
		command_queue.Clear();
	}

	public void ClearReceiveData() {
		Decode_qeueue.Clear();
	}

	public int GetReceiveSize() {
		return Decode_qeueue.getDataSize();
	}

	public boolean HaveReceiveData() {
		return Decode_qeueue.HasData();
	}

	/**
	 * The output size is rounded up to a multiple of CYCLE_TIME, so a minimum of 32770 becomes
	 * 32772; the input array holds at least 100000 shorts, about 2.3 s at 44100 Hz.
	 */
	public void Init() {
		if (Build.MODEL.equalsIgnoreCase("LT22i")) {
			audio_in_frequency = 11025;
			audio_out_frequency = 11025;
		} else {
			audio_in_frequency = 44100;
			audio_out_frequency = 44100;
		}

		in_buffer_size = AudioRecord.getMinBufferSize(audio_in_frequency, audio_in_channelConfiguration,
				audio_in_audioEncoding);
		if (in_buffer_size < IN_MINI_ARRAY_SIZE) {
			in_buffer_size = IN_MINI_ARRAY_SIZE;
		}

		out_buffer_size = AudioTrack.getMinBufferSize(audio_out_frequency, audio_out_channelConfiguration,
				audio_out_audioEncoding);
		if (out_buffer_size < OUT_MINI_ARRAY_SIZE) {
			out_buffer_size = OUT_MINI_ARRAY_SIZE;
		}

		int modInt = out_buffer_size / CYCLE_TIME;
		int modNat = out_buffer_size % CYCLE_TIME;
		if (modNat > 0) {
			modInt++;
		}
		out_buffer_size = modInt * CYCLE_TIME;

		manchester_encode_qeueue = new CQUEUE(out_buffer_size);
		in_buffer = new short[in_buffer_size];
		out_buffer = new short[out_buffer_size];

		audioIn = new AudioRecord(MediaRecorder.AudioSource.MIC, audio_in_frequency, audio_in_channelConfiguration,
				audio_in_audioEncoding, in_buffer_size);
		audioOut = new AudioTrack(AudioManager.STREAM_MUSIC, audio_out_frequency, audio_out_channelConfiguration,
				audio_out_audioEncoding, out_buffer_size, AudioTrack.MODE_STREAM);
		audioOut.setStereoVolume(MaxVolume, MaxVolume);
	}

	public int PoolCommandQueue() throws Exception {
		return command_queue.Pool();
	}

	public int PoolReceiveData() throws Exception {
		return Decode_qeueue.Pool();
	}

	/**
	 * 1 selects the 11025 Hz sine step and any other value selects 22050 Hz; getFrequency maps
	 * these back to 1 and 2.
	 */
	public void SetFrequency(int _f) {
		if (_f == 1) {
			SineWave_PARAM = 0.5;
		} else {
			SineWave_PARAM = 1;
		}
	}

	/**
	 * Returns false until Init has created both devices; a thread that is already running is not
	 * started again.
	 */
	public boolean Start() {
		boolean ret = false;

		if (audioOut != null && audioIn != null) {
			ret = true;
			if (myInThread == null) {
				myInThread = new CIN_Thread();
				myInThread.start();
			}

			if (myOutThread == null) {
				myOutThread = new COUT_Thread();
				myOutThread.start();
			}

		}
		return ret;
	}

	/**
	 * Start must have run first, because both thread fields are used without a null check; this
	 * method spins until both threads have exited and released their devices.
	 */
	public void Stop() {
		myInThread.Stop();
		myOutThread.Stop();
		while (myInThread.isAlive()) {
		}
		while (myOutThread.isAlive()) {
		}
		myInThread = null;
		myOutThread = null;
	}

	public boolean getAudioEnable() {
		return R_AudioEnable;
	}

	public Handler getDataHandle() {
		return mDataHandler;
	}

	public CQUEUE getDecodeQueue() {
		return Decode_qeueue;
	}

	public int getFrequency() {
		int ret = 1;
		if (SineWave_PARAM == 0.5) {
			ret = 1;
		} else {
			ret = 2;
		}
		return ret;
	}

	public boolean getInvSQUARE() {
		return is_inv;
	}

	public AudioSeries.ProtocolType getProtocolType() {
		return FMProtocolType;
	}

	public void setAudioEnable(boolean enable) {
		R_AudioEnable = enable;
	}

	public void setDataHandle(Handler mDataHandler) {
		this.mDataHandler = mDataHandler;
	}

	/**
	 * Only samples encoded after this call use the new polarity; entries already queued and the
	 * sine level keep their old values.
	 */
	public void setInvSQUARE(boolean inv) {
		is_inv = inv;
		if (is_inv) {
			V_P = 32767;
			V_N = -32767;
		} else {
			V_P = -32767;
			V_N = 32767;
		}
	}

	public void setOnMessageListener(OnMessageListener _listenerAdapter) {
		this.listenerAdapter = _listenerAdapter;
	}

	public void setProtocolType(AudioSeries.ProtocolType pt) {
		this.FMProtocolType = pt;
	}
}
