/*
 * Runs a command-and-response exchange with an audio-jack card reader through one static
 * CardReaderAudioBase, with replies reported asynchronously. The base's message listener copies
 * received bytes into receive_queue. For each command passed to AudioSeriesPortAccess, a
 * ReceiveThread sends it, reads framed packages from that queue through WaitForData, checks each
 * package, and collects the payload in a ReaderResponse. It asks for further packages or resends
 * as needed, then reports a status code to the registered OnCallbackListener. AudioSeriesPortOpen
 * must succeed first, because Init, Start, Access and Close all return PARAMEERROR while the
 * shared base is null.
 */
package com.lorrerex.audio.sdk;

import android.os.SystemClock;

import com.lorrerex.audio.app.SComboReader_DUKPT;
import com.lorrerex.audio.base.CQUEUE;
import com.lorrerex.audio.base.CardReaderAudioBase;

public class AudioSeries {
	// 回应类
	public static class ReaderResponse {
		public int ResLength;
		public int[] ResBuf;

		/**
		 * The 1024-entry buffer is the most payload one response can hold; ReceiveThread rejects
		 * packages that would pass it.
		 */
		public ReaderResponse() {
			ResLength = 0;
			ResBuf = new int[1024];
		}
	}

	// 封包類
	public static class ReaderCommand {
		public int CmdLength;
		public int[] CmdBuf;

		public ReaderCommand() {
			CmdLength = 0;
			CmdBuf = new int[1024];
		}
	}

	public interface OnCallbackListener {
		public void onMessage(int msgid, ReaderResponse readerres);
	}

	public static class AudioSeriesPort {
		// =================================
		// 裝置基本資料,需在宣告物件時指定
		// =================================
		// Port 號碼
		public int PortNum = 0;
		// 頻率
		public int AudioFrequency = 1;
		// 音量大小
		public float AudioVolume = 1.0f;
		// 是否啟動起來錄音
		public boolean AudioEnable = true;
		// 协议类型
		public ProtocolType ProtocolType_2 = ProtocolType.Manchester;

		// 逾时时间
		public int Timeout = 5000;
		// Byte间最大间隔时间
		public int MaxByteInterval = 0;
		// Byte间最小间隔时间
		public int MinByteInterval = 0;

		@Override
		public AudioSeriesPort clone() {
			// Every field is a primitive or enum value, so the copy can be changed without
			// affecting this port.
			AudioSeriesPort aiCopy = new AudioSeriesPort();
			aiCopy.PortNum = PortNum;
			aiCopy.AudioFrequency = AudioFrequency;
			aiCopy.AudioVolume = AudioVolume;
			aiCopy.AudioEnable = AudioEnable;
			aiCopy.ProtocolType_2 = ProtocolType_2;
			aiCopy.Timeout = Timeout;
			aiCopy.MaxByteInterval = MaxByteInterval;
			aiCopy.MinByteInterval = MinByteInterval;
			return aiCopy;
		}
	}

	/// <summary>
	/// 发送型别,调整音吗摩不同的发送模式
	/// </summary>
	public static enum ProtocolType {
		/// <summary>
		/// 内定模式
		/// </summary>
		Manchester,

		FSK
	};

	/**
	 * Owns one whole exchange on its own thread, so AudioSeriesPortAccess returns at once and the
	 * result arrives only through SendMessage.
	 */
	private class ReceiveThread extends Thread {
		private ReaderCommand readercmd;
		private ReaderResponse readerres;
		/**
		 * Starts at 2, which equals PARAMEERROR, until the thread sets a final state.
		 */
		public int iRetState = 2;

		public ReceiveThread(ReaderCommand readercmd, ReaderResponse readerres) {
			this.readercmd = readercmd;
			this.readerres = readerres;
		}

		@Override
		public void run() {
			int iBuff = 0;
			int iTemp = 0;
			int iTmp = 0;
			int State = 0;
			int LRC = 0;
			int iLength = 0;
			int errorcount = 0;
			int[] iData = null;

			Send_CMD(readercmd);
			readerres.ResLength = 0;

			// Each pass reads one package. A package is 0x1C, a header byte, a length, a state,
			// then length-1 payload bytes and a check byte.
			while (true) {

				// The wait limit is chosen again on each pass from ProcCMD: 0x17 gives 15000 ms,
				// 0x22 and 0x25 give 120000 ms, and anything else gives 5000 ms.
				if (SComboReader_DUKPT.ProcCMD == 0x17) {
					TimeOut = 0x3A98;
				} else if (SComboReader_DUKPT.ProcCMD == 0x22) {
					TimeOut = 0x1D4C0;
				} else if (SComboReader_DUKPT.ProcCMD == 0x25) {
					TimeOut = 0x1D4C0;
				} else {
					TimeOut = 5000;
				}

				// The first four bytes are the lead byte, header, length and state, which must all
				// be present before parsing starts.
				if (!WaitForData(receive_queue, TimeOut, 4)) {
					errorcount += 1;
					// With ERROR_COUNT at 3, the third failed attempt in a row ends the exchange
					// and reports that failure instead of asking again.
					if (errorcount >= ERROR_COUNT) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState, readerres);
						return;
					}
					// 23 equals 0x17, so for that command a timeout is not retried: a give-up
					// command is sent and TIMEOUT is reported.
					if (SComboReader_DUKPT.ProcCMD != 23) {
						GetNextPackage(RESEND);
					} else {
						GiveupAction();
						iRetState = TIMEOUT;
						SendMessage(iRetState, readerres);
						return;
					}

					continue;
				}
				
				try {
					iTemp = receive_queue.Pool();
				} catch (Exception e) {
					iTemp = 0;
					e.printStackTrace();
				}
				
				// Every response frame starts with 0x1C
				if (iTemp != 28) {
					errorcount += 1;
					if (errorcount >= ERROR_COUNT) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState, readerres);
						return;
					}
					GetNextPackage(RESEND);
					continue;
				}
				
				try {
		    		iBuff = receive_queue.Pool();
				} catch (Exception e) {
					iBuff = 0;
					e.printStackTrace();
		    	}
				
				// The check value starts from the lead byte and then takes in every later byte,
				// including the final check byte, so a valid package XORs to zero.
				LRC = iTemp ^ 0;
				iTemp = iBuff;
				LRC = LRC ^ iTemp;
				// Low nibble: current package, high nibble: last package
				iBuff = iTemp & 0xf;
				// Example: header 0x31 gives current package 1 of last package 3, and header 0x33
				// marks the final package.
				iTmp = iTemp >> 4;
				try {
		    		iLength = receive_queue.Pool();
				} catch (Exception e) {
					iLength = 0;
					e.printStackTrace();
		    	}
				LRC = LRC ^ iLength;
				try {
		    		State = receive_queue.Pool();
				} catch (Exception e) {
					State = -1;
					e.printStackTrace();
		    	}
				
				LRC = LRC ^ State;

				iData = null;
				// A length of 0 or 1 means no payload; a length of 3 means two payload bytes.
				if (iLength >= 2) {
					iData = new int[iLength - 1];
					if (!WaitForData(receive_queue, TimeOut, iLength - 1)) {
						errorcount += 1;
						if (errorcount >= ERROR_COUNT) {
							iRetState = PARAMEERROR;
							SendMessage(iRetState, readerres);
							return;
						}
						GetNextPackage(RESEND);
						continue;
					}
					for (int j = 0; j < iLength - 1; j++) {
						try {
							iTemp = receive_queue.Pool();
						} catch (Exception e) {
							iTemp = 0;
						}
						iData[j] = iTemp;
						LRC = LRC ^ iTemp;
					}
				}
				if (!WaitForData(receive_queue, TimeOut, 1)) {
					errorcount += 1;
					if (errorcount >= ERROR_COUNT) {
						iRetState = CRCERROR;
						SendMessage(iRetState, readerres);
						return;
					}
					GetNextPackage(RESEND);
					continue;
				}
				
				try {
					iTemp = receive_queue.Pool();
				} catch (Exception e) {
					iTemp = -1;
					e.printStackTrace();
				}
				
				LRC = iTemp ^ LRC;

				if (LRC != 0) {
					errorcount += 1;
					if (errorcount >= ERROR_COUNT) {
						iRetState = CRCERROR;
						SendMessage(iRetState, readerres);
						return;
					}
					GetNextPackage(RESEND);
					continue;
				}

				if (iData != null) {
					// Payload is appended only if it fits in the space left: with ResLength 1020,
					// a 5-byte payload is refused with PARAMEERROR.
					if (iData.length > readerres.ResBuf.length - readerres.ResLength) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState, readerres);
						return;
					}
					for (int j = 0; j < iData.length; j++) {
						readerres.ResBuf[readerres.ResLength + j] = iData[j];
					}
					readerres.ResLength += iData.length;
				}

				// The payload is already appended by this point, so a listener receiving an error
				// state may still see partial data in readerres.
				if (State == 1) {
					iRetState = CMDERROR;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 2) {
					iRetState = PARAMEERROR;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 3) {
					iRetState = CRCERROR;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 4) {
					iRetState = TIMEOUT;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 5) {
					iRetState = SW_MAG_NOT_SWIPE;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 6) {
					iRetState = SW_PASSWORD_NOT_PRESS;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 10) {
					iRetState = SW_NEXT_PACKAGE;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 11) {
					iRetState = SW_RESEND;
					SendMessage(iRetState, readerres);
					return;
				} else if (State == 12) {
					// Unlike the other device states, sleep mode is reported but does not end the
					// thread, which goes on waiting for the next package.
					iRetState = SW_ENTRY_SLEEP_MODE;
					SendMessage(iRetState, readerres);
					continue;
				} else if (State != 0) {

					errorcount+=1;
					if (errorcount >= ERROR_COUNT) {
						iRetState = PARAMEERROR;
						SendMessage(iRetState, readerres);
						return;
					}
					GetNextPackage(RESEND);
					continue;
				}

				// More packages follow: request the next one
				if (iBuff != iTmp) {
					GetNextPackage(0);
					errorcount = 0;
					continue;
				}

				iRetState = OK;
				SendMessage(iRetState, readerres);
				return;

			}

		}
	}
	
	public static final int OK = 0;
	public static final int CMDERROR = 1;
	public static final int PARAMEERROR = 2;
	public static final int CRCERROR = 3;
	public static final int TIMEOUT = 4;
	public static final int SW_MAG_NOT_SWIPE = 5;
	public static final int SW_PASSWORD_NOT_PRESS = 6;
	public static final int SW_NEXT_PACKAGE = 0xA;
	public static final int SW_RESEND = 0xB;
	public static final int SW_ENTRY_SLEEP_MODE = 0xC;
	public static final int SW_NONE = 0xFFFF;
	private static final int CONST_INIT_VALUE = 0xaa;
	private static final int CONST_INIT_REC_VALUE = 0xaa;
	private static final int NEXTPAGE = 0x0;
	private static final int RESEND = 0x1;
	
	private static final boolean IS_DEBUG = false;
	
	public int ASChangeRL = 0;
	
	private OnCallbackListener listenerAdapter = null;
	/**
	 * Filled by onMessage from the reader base and drained by ReceiveThread and
	 * AudioSeriesPortInit.
	 */
	private CQUEUE receive_queue = new CQUEUE();

	/**
	 * Static, so every AudioSeries instance shares one reader base; a Close on any instance stops
	 * it for all of them.
	 */
	private static CardReaderAudioBase ReaderBase = null;

	public static final String TAG = "AudioSeries";

	private static final int ERROR_COUNT = 3;
	/**
	 * Static and overwritten by each ReceiveThread pass, so concurrent exchanges share the latest
	 * value.
	 */
	private static int TimeOut = 5000;

	/**
	 * When true, any pending WaitForData returns false at its next 1 ms check.
	 */
	public static boolean giveupAction = false;

	private void SendMessage(int state, ReaderResponse readerres) {
		if (listenerAdapter != null) {
			listenerAdapter.onMessage(state, readerres);
		}
	}

	private void Send_CMD(ReaderCommand trncmd) {
		// Clearing both queues first means a resend never parses leftover bytes from an earlier,
		// rejected package.
		receive_queue.Clear();
		ReaderBase.ClearCommandQueue();
		ReaderBase.ClearReceiveData();
		ReaderBase.AddCommandQueue(trncmd.CmdBuf, trncmd.CmdLength);
	}

	public void Clear_CMD() {
		ReaderBase.ClearCommandQueue();
		ReaderBase.ClearReceiveData();
	}

	/**
	 * Sends the single 0xAA byte that AudioSeriesPortInit expects to get back.
	 */
	private void Send_Init() {
		ReaderCommand tmpCmd = new ReaderCommand();

		tmpCmd.CmdLength = 1;
		for (int i = 0; i < tmpCmd.CmdLength; i++)
			tmpCmd.CmdBuf[i] = CONST_INIT_VALUE;
		Send_CMD(tmpCmd);
	}

	public void setOnCallbackListener(OnCallbackListener oncallbacklistener) {
		listenerAdapter = oncallbacklistener;
	}

	// Define Port Information
	public int AudioSeriesPortOpen(AudioSeriesPort portinfo) {

		// Only one base may be open at a time; a second Open fails until Close clears it.
		if (ReaderBase != null) {
			return PARAMEERROR;
		} else {
			ReaderBase = new CardReaderAudioBase();

			ReaderBase.setOnMessageListener(onMessage);

			try {
				ReaderBase.SetFrequency(portinfo.AudioFrequency);
				ReaderBase.setAudioEnable(portinfo.AudioEnable);
				ReaderBase.Init();
				return OK;
			} catch (Exception e) {
				// Reset to null so a failed Open can be tried again.
				ReaderBase = null;
				return PARAMEERROR;
			}
		}
	}

	/**
	 * Handshake: sends 0xAA and waits up to 2000 ms for one byte. It succeeds when that byte is
	 * 0xAA and returns TIMEOUT after three missed or wrong replies.
	 */
	public int AudioSeriesPortInit() {

		int recData = 0;
		int iResultTimes = 0;

		if (ReaderBase != null) {

			while (true) {

				Send_Init();

				if (!WaitForData(receive_queue, 2000, 1)) {
					iResultTimes++;
					if (iResultTimes >= ERROR_COUNT) {
						return TIMEOUT;
					}
					continue;
				}

				try {
		    		recData = receive_queue.Pool();
				} catch (Exception e) {
					recData = 0;
					e.printStackTrace();
		    	}

				if (recData != CONST_INIT_REC_VALUE) {
					iResultTimes++;
					if (iResultTimes >= ERROR_COUNT) {
						return TIMEOUT;
					}
					continue;
				} else {
					break;
				}

			}

			return OK;
		}
		return PARAMEERROR;
	}

	/**
	 * Returns only whether the exchange could be started; the outcome comes later through the
	 * listener, which is why a listener is required.
	 */
	public int AudioSeriesPortAccess(ReaderCommand inReaderCommand,
			ReaderResponse outRederRespose) {

		int RetVal = OK;

		if (ReaderBase == null) {
			return PARAMEERROR;
		}

		if (listenerAdapter == null) {
			return PARAMEERROR;
		}

		ReceiveThread temprt = new ReceiveThread(inReaderCommand,
				outRederRespose);
		temprt.start();

		return RetVal;
	}

	public int AudioSeriesPortStart() {

		int RetVal = OK;
		if (ReaderBase == null) {
			return PARAMEERROR;
		}
		// ASChangeRL is copied only here, so changing it later takes effect only at the next
		// Start.
		ReaderBase.BaseChangeRL = ASChangeRL;
		boolean bResult = ReaderBase.Start();
		if (bResult) {
			RetVal = OK;
		} else {
			RetVal = PARAMEERROR;
		}
		return RetVal;

	}

	public int AudioSeriesPortClose() {

		int RetVal = OK;

		if (ReaderBase == null) {
			return PARAMEERROR;
		}

		ReaderBase.Stop();
		ReaderBase = null;

		return RetVal;

	}

	/**
	 * Blocks the caller by spinning until the helper thread ends. It returns true only if the
	 * queue reached reqlength entries before the wait time ran out or giveupAction was set.
	 */
	private boolean WaitForData(CQUEUE queue, int waittime, int reqlength) {
		WaitForDataThread thrwait = new WaitForDataThread(queue, waittime,
				reqlength);

		thrwait.start();

		while (thrwait.isAlive()) {
		}
		return thrwait.bResult;
	}

	class WaitForDataThread extends Thread {
		private CQUEUE queue;
		private int waittime = 0;
		private int reqlength = 0;
		public boolean bResult = false;

		public WaitForDataThread(CQUEUE queue, int waittime, int reqlength) {
			this.queue = queue;
			this.waittime = waittime;
			this.reqlength = reqlength;
		}

		@Override
		public void run() {

			long longBeginTime = System.currentTimeMillis();
			
			while (true) {

				SystemClock.sleep(1);
				try {
		    		// Polled every 1 ms; an exception from the queue counts as a failed wait
		    		// rather than a retry.
		    		if (queue.getDataSize() >= reqlength) {
		    			bResult = true;
						return;
					}
		    	} catch (Exception e1) {
		    		bResult = false;
					
					return;
				}

				if (System.currentTimeMillis() - longBeginTime >= waittime
						|| giveupAction == true) {
					bResult = false;
					return;
				}

			} // while

		} // run

	} // Thread

	/**
	 * Builds the seven-byte request 0x1B 0x00 0x03 0x25 0x26, then the flag (NEXTPAGE 0 or RESEND
	 * 1), then the XOR of the first six bytes.
	 */
	private void GetNextPackage(int bResend) {
		ReaderCommand readercommand = new ReaderCommand();
		readercommand.CmdLength = 7;
		readercommand.CmdBuf[0] = 0x1b;
		readercommand.CmdBuf[1] = 0x0;
		readercommand.CmdBuf[2] = 0x3;
		readercommand.CmdBuf[3] = 0x25;
		readercommand.CmdBuf[4] = 0x26;
		readercommand.CmdBuf[5] = (byte) bResend;
		readercommand.CmdBuf[6] = (int) CRC(readercommand.CmdBuf, 0, 5);
		Send_CMD(readercommand);
	}

	/**
	 * Builds the six-byte request 0x1B 0x00 0x02 0x25 0x27, then the XOR of those five bytes
	 * placed at index 5.
	 */
	private void GiveupAction() {
		ReaderCommand crc312cmd = new ReaderCommand();
		crc312cmd.CmdBuf[0] = 0x1B;
		crc312cmd.CmdBuf[1] = 0x00;
		crc312cmd.CmdBuf[2] = 0x02;
		crc312cmd.CmdLength = 3;
		crc312cmd.CmdBuf[crc312cmd.CmdLength++] = 0x25;
		crc312cmd.CmdBuf[crc312cmd.CmdLength++] = 0x27;
		crc312cmd.CmdBuf[crc312cmd.CmdLength] = (int) CRC(crc312cmd.CmdBuf, 0,
				crc312cmd.CmdLength - 1);
		crc312cmd.CmdLength++;
		Send_CMD(crc312cmd);
	}

	// XOR of buf[offset..length], both ends inclusive
	public int CRC(int[] buf, int offset, int length) {
		int CRC = 0x00;
		// Example: CRC(buf, 0, 5) XORs six entries, buf[0] through buf[5].
		for (int i = offset; i <= length; i++) {
			CRC ^= buf[i];
		}
		return (byte) (CRC & 0xFF);
	}

	/**
	 * Moves every byte waiting in the reader base into receive_queue, where ReceiveThread and Init
	 * read it; message codes other than 3 are ignored.
	 */
	private CardReaderAudioBase.OnMessageListener onMessage = new CardReaderAudioBase.OnMessageListener() {
		@Override
		public void onMessage(int arg0, int arg1, int arg2, String arg3) {
			switch (arg0) {
				// Received data is available in the reader base
				case 3:
					while (ReaderBase.HaveReceiveData()) {
						try {
							receive_queue.Add(ReaderBase.PoolReceiveData());
						} catch (Exception e) {
							// A failed read or add stops this drain; any bytes still in the base
							// are picked up by the next message.
							break;
						}
					}
					break;
			}

		}

	};

}
