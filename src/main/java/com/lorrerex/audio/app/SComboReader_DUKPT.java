/*
 * Drives a card reader reached through AudioSeries: it builds framed commands, sends them, and
 * turns the replies into status codes and byte arrays. It also offers hex-string helpers for DES,
 * triple-DES and AES, and a key derivation driven by a KSN counter. Simple commands build one
 * fixed frame and call AudioSeriesPortAccess on the caller's thread. APDU-style commands start an
 * AccessCard_Thread, which splits the CAPDU into 60-byte packages and waits for a status after
 * each one. The static ProcCMD holds the command in progress: it blocks a second command while a
 * Handler is registered, picks the frame builder in the thread, and becomes Message.what when
 * onCallbackProc reports to the Handler.
 */
package com.lorrerex.audio.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrerex.audio.base.CardReaderAudioBase;
import com.lorrerex.audio.sdk.AudioSeries;
import com.lorrerex.audio.sdk.AudioSeries.ReaderCommand;
import com.lorrerex.audio.sdk.AudioSeries.ReaderResponse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handler, mySW and IsInner belong to each instance, but audio_series and ProcCMD are static, so
 * all instances share one port and one in-progress command.
 */
public class SComboReader_DUKPT {

	/**
	 * Status codes returned by the public methods and carried in Message.arg1; the same values
	 * come back from the device through the listener and are compared against mySW during packaged
	 * transfers.
	 */
	public static final int OK							= 0;
	public static final int CMDERROR					= 1;
	public static final int PARAMEERROR					= 2;
	public static final int CRCERROR					= 3;
	public static final int TIMEOUT						= 4;
	public static final int SW_MAG_NOT_SWIPE			= 5;
	public static final int SW_PASSWORD_NOT_PRESS		= 6;
	public static final int SW_NEXT_PACKAGE				= 10;
	public static final int SW_RESEND					= 11;
	/**
	 * Sentinel meaning no status has arrived yet; WaitForSW polls until mySW differs from it, and
	 * AccessCard_Thread resets mySW to it before each wait.
	 */
	public static final int SW_NONE						= 0xFFFF;

	/**
	 * Fills cmd with one package in the layout every builder below shares: 0x1B, the package
	 * serial, a length byte equal to the payload plus the two command bytes, the two command
	 * bytes, PackageLen payload bytes copied from capdu.CAPDU starting at offset i, and a trailing
	 * CRC. For PackageLen 60 the frame is 66 bytes: length byte 62, payload at indexes 5 to 64,
	 * CRC at 65.
	 */
	private void GetPINBlockWithPAN12CMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		// PACKAGE_SIZE keeps PackageLen at 60 or below, so this value never exceeds 62 and fits in
		// one byte.
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x45;
		cmd.CmdBuf[4] = (byte)0x15;
		
		// i is this package's offset into CAPDU, PackageIndex * PACKAGE_SIZE, so the caller must
		// ensure CAPDU holds at least i + PackageLen bytes.
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		// The CRC call receives CmdLength - 2, the index just before the CRC slot, matching the
		// fixed 6-byte frames that pass 4 and store the CRC at index 5.
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same layout as GetPINBlockWithPAN12CMD with second command byte 0x14; AccessCard_Thread uses
	 * it when ProcCMD is CMD_Get_PIN_Block_With_PAN.
	 */
	private void GetPINBlockWithPANCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x45;
		cmd.CmdBuf[4] = (byte)0x14;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	/**
	 * Same package layout; chosen by AccessCard_Thread for CMD_ICC_Access, which ICCAccess stores
	 * in ProcCMD before starting the thread.
	 */
	private void ICCAccessCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x38;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Load_Initial_Key_DUKPT, set by LoadInitialKeyDUKPT.
	 */
	private void LoadInitialKeyDUKPTCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x77;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	/**
	 * Same package layout; chosen for CMD_Mifare_Auth, set by MifareAuth.
	 */
	private void MifareAuthCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x15;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Mifare_Decrement, set by MifareDecrement.
	 */
	private void MifareDecrementCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x19;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Mifare_Increment, set by MifareIncrement.
	 */
	private void MifareIncrementCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x18;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Mifare_Read_Block, set by MifareReadBlock.
	 */
	private void MifareReadCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x16;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Mifare_Write_Block, set by MifareWriteBlock.
	 */
	private void MifareWriteCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6; 
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x17;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_PICC_Access, set by PICCAccess.
	 */
	private void PICCAccessCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x14;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Read_Customer_Information, set by
	 * ReadCustomerInformation.
	 */
	private void ReadCustomerInformationCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = 0xA2;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Same package layout; chosen for CMD_Restore_With_Unlock, set by RestoreWithUnlock.
	 */
	private void RestoreWithUnlockCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x73;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Attaches onCallbackProc to audio_series only while a Handler is registered and clears the
	 * listener otherwise. The multi-package path in AccessCard_Thread relies on this listener to
	 * put each device status into mySW, so packaged transfers longer than one frame need a
	 * Handler. RegisterMessage and SComboReaderOpen both call this, so either may come first.
	 */
	private void SetCallbackFunction()
	{
		if (audio_series != null)
		{
			if (myMessageHandler == null)
			{
				audio_series.setOnCallbackListener(null);
			}
			else 
			{
				audio_series.setOnCallbackListener(onCallbackProc);
			}
		}
	}
	
	/**
	 * Same package layout; chosen for CMD_Set_Reader_SN, set by SetReaderSN.
	 */
	private void SetReaderSNCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x25;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Triple-DES encrypts hex clear_data under a hex key in ECB mode without padding and returns
	 * uppercase hex, or null if any step throws. Data must be a whole number of 8-byte blocks,
	 * since NoPadding makes doFinal throw otherwise. Unlike TriDesDecryption it does not strip
	 * spaces, so GenerateIPEK strips them before calling.
	 */
	private String TriDesEecryption(String clear_key, String clear_data)
	{
		Log.v("SComboReader", "clear_data="+clear_data);
		byte[] key=parseHexStr2Byte(clear_key);

		// A 16-byte key is widened to 24 bytes by repeating its first 8 bytes at indexes 16 to 23,
		// the K1 K2 K1 form DESede accepts; a 24-byte key is used unchanged.
		if(key.length==16){
			byte[] temp=new byte[24];
			System.arraycopy(key,0, temp, 0, 16);
			System.arraycopy(key,0,temp,16,8);
			key=temp;
		}
		
		SecretKey deskey = null;
		String clear_data_encry=null;
		try {
			deskey =  new SecretKeySpec(key, "DESede");
			Cipher Tdes = Cipher.getInstance("DESede/ECB/NoPadding");
			Tdes.init(Cipher.ENCRYPT_MODE, deskey );
			clear_data_encry= parseByte2HexStr(Tdes.doFinal(parseHexStr2Byte(clear_data)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clear_data_encry;
	}
	/**
	 * Same package layout; chosen for CMD_Update_Main_Key, set by UpdateMainKey.
	 */
	private void UpdateMainKeyCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x74;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	/**
	 * Same package layout; chosen for CMD_Update_Working_Key, set by UpdateWorkingKey.
	 */
	private void UpdateWorkingKeyCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x75;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	
	/**
	 * Blocks the calling thread until the listener stores a status in mySW or iWaitTime
	 * milliseconds pass, returning true only in the first case. A helper thread checks mySW about
	 * every millisecond while the caller polls isAlive at the same rate, which amounts to joining
	 * it. mySW must be reset to SW_NONE before the call, or a status left over from an earlier
	 * package ends the wait at once.
	 */
	private boolean WaitForSW(final int iWaitTime)
	{
		class WaitForDataThread  extends Thread
		{
			private int iWaitTime;
			public boolean bResult = false;
			
			public WaitForDataThread(int _iWaitTime) 
			{
				iWaitTime = _iWaitTime;
			}
			
			@Override
			public void run() 
			{
				// The clock starts inside the helper, so thread start-up delay is not counted
				// against iWaitTime.
				long lTimeStart = System.currentTimeMillis();
				long lTimeCurrent = 0;
				
				while(true)
				{
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					lTimeCurrent = System.currentTimeMillis();
					
					// The status is checked before the deadline, so a status seen in the same pass
					// as the timeout still counts as success.
					if(mySW != SW_NONE)
					{
						bResult = true;
						break;
					}
					
					if((lTimeCurrent - lTimeStart) >= iWaitTime)
					{
						bResult = false;
						break;
					}
				}
			}
		}
		 
		WaitForDataThread myWaitForDataThread = new WaitForDataThread(iWaitTime);
		myWaitForDataThread.start();
		
		while(true)
		{
			if(myWaitForDataThread.isAlive())
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		}
				
		// bResult is read only after the helper has ended, so its final value is the one returned.
		return myWaitForDataThread.bResult;
	}
	
	private void WriteCustomerInformationCMD(ReaderCommand cmd, CAPDU capdu, int i, int PackageLen , int PackageSN)
	{
		cmd.CmdLength = PackageLen + 6;
		cmd.CmdBuf[0] = (byte) 0x1B;
		cmd.CmdBuf[1] = PackageSN;
		cmd.CmdBuf[2] = (byte) (PackageLen+2);
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = 0xA1;
		
		for (int j = 0; j < PackageLen; j++) {
			cmd.CmdBuf[j + 5] = capdu.CAPDU[i + j];
		}
		cmd.CmdBuf[cmd.CmdLength - 1] = audio_series.CRC(cmd.CmdBuf, 0, cmd.CmdLength - 2);
	}
	/**
	 * Turns each pair of hex digits into one byte; an odd trailing character is ignored and
	 * non-hex input makes Integer.parseInt throw NumberFormatException. Example: "0AFF" gives
	 * {0x0A, (byte)0xFF}.
	 */
	public static byte[] convertHexString(String ss) 
	{
		byte digest[] = new byte[ss.length() / 2];
		for (int i = 0; i < digest.length; i++) 
		{
			String byteString = ss.substring(2 * i, 2 * i + 2);
			int byteValue = Integer.parseInt(byteString, 16);
			digest[i] = (byte) byteValue;
		}
		return digest;
	}
	/**
	 * Cuts the array at its first 0xFF byte; the decryption helpers apply it to their plaintext.
	 * {0x12, 0x34, 0xFF, 0xFF} becomes {0x12, 0x34}, a leading 0xFF yields an empty array, and an
	 * array with no 0xFF is returned itself rather than copied. Any 0xFF byte, even one inside
	 * real data, ends the result.
	 */
	private static byte[] removePadding(byte[] dfsf) 
	{
		int count = 0;
		for (int i = 0; i < dfsf.length; i++) 
		{
			if (dfsf[i] != (byte) 0xFF) 
			{
				count++;
			} 
			else 
			{
				break;
			}
		}

		if (count != dfsf.length) 
		{
			byte[] newdfsf = new byte[count];
			System.arraycopy(dfsf, 0, newdfsf, 0, count);
			return newdfsf;
		} 
		else 
		{
			return dfsf;
		}
	}
	
	/**
	 * Strips spaces from the hex key and ciphertext, decrypts with AES in ECB mode without
	 * padding, cuts the plaintext at the first 0xFF byte and returns uppercase hex. An empty key
	 * string returns null before any cipher work, and an exception from doFinal also returns null.
	 */
	public String AESDecryption(String KeyAES_128,String CipherText)
	{	
		String clear_key = KeyAES_128.replace(" ", "");
		String bytes_head = CipherText.replace(" ", "");
		byte[] decKey_ft = parseHexStr2Byte(clear_key);
		if (decKey_ft == null)
		{
			System.out.print("Key为空null");
			return null;
		}
		SecretKeySpec skeySpec = new SecretKeySpec(decKey_ft, "AES");
		Cipher cipher = null;
		
		try 
		{
			cipher = Cipher.getInstance("AES/ECB/NoPadding ");
		} 
		catch (NoSuchAlgorithmException e1) 
		{
			e1.printStackTrace();
			cipher = null;
		} 
		catch (NoSuchPaddingException e1) 
		{
			e1.printStackTrace();
			cipher = null;
		}
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		byte[] temp_data = parseHexStr2Byte(bytes_head);
		try 
		{
			return parseByte2HexStr(removePadding(cipher.doFinal(temp_data)));
		} 
		catch (Exception e) 
		{
			System.out.println(e.toString());
		}
		return null;
	}
	
	/**
	 * Single-DES ECB decryption of hex text without padding, after stripping spaces. DESKeySpec
	 * reads only the first 8 key bytes, so a 16-byte hex key decrypts with its left half. The
	 * plaintext is cut at the first 0xFF byte and returned as uppercase hex, or null for an empty
	 * key or any cryptographic exception.
	 */
	public String DesDecryption(String KeyDES_168, String CipherText)
	{
		String clear_key = KeyDES_168.replace(" ", "");
		String bytes_head = CipherText.replace(" ", "");
		byte[] decKey_ft = parseHexStr2Byte(clear_key);
		if (decKey_ft == null)
		{
			Log.e("SComboReader", "Decryption_data key is null!!!");
			return null;
		}
		try 
		{
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(decKey_ft);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, sr);
			byte[] temp_data = parseHexStr2Byte(bytes_head);
			return parseByte2HexStr(removePadding(cipher.doFinal(temp_data)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Single-DES ECB encryption of hex text, returning uppercase hex without any 0xFF trimming;
	 * spaces are not stripped. GenerateCTKey passes its whole 16-byte working key here, and
	 * because DESKeySpec reads only the first 8 bytes, each of its encryptions is keyed by the
	 * left half.
	 */
	public String DesEecryption(String clear_key, String clear_data)
	{
		byte[] decKey_ft = parseHexStr2Byte(clear_key);
		if (decKey_ft == null)
		{
			Log.e("SComboReader", "Encryption_data key is null!!!");
			return null;
		}
		try 
		{
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(decKey_ft);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, sr);
			byte[] temp_data = parseHexStr2Byte(clear_data);
			return parseByte2HexStr(cipher.doFinal(temp_data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Pattern shared by the fixed-frame query methods: refuse with PARAMEERROR when no port is
	 * open, or when a Handler is registered and ProcCMD is still set; record the command in
	 * ProcCMD; send a 6-byte frame of 0x1B, serial 0, length 2, two command bytes and a CRC over
	 * indexes 0 to 4. Only without a Handler does it clear ProcCMD and copy the reply into
	 * ReaderResponseData on OK. With a Handler, ProcCMD stays set until onCallbackProc posts the
	 * result and clears it.
	 */
	public int DetectBatteryEnergy(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		// Set before sending so that a callback for this frame reports it as Message.what.
		ProcCMD = CMD_Detect_Battery_Energy;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x2B;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			// An exception leaves iRet at its starting PARAMEERROR.
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			// CMDERROR, and any code not listed, falls through to the final return without
			// touching ReaderResponseData.
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				// The copy is sized to ResLength and keeps the low 8 bits of each ResBuf element;
				// an empty reply gives a zero-length array.
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
	
		return iRet;		
	}
	/**
	 * Same fixed-frame pattern as DetectBatteryEnergy with its own command byte;
	 * ReaderResponseData is filled only on OK with no Handler registered.
	 */
	public int DetectICCInsertedOrNot(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Detect_ICC_Inserted_Or_Not;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x35;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;
	}
	/**
	 * Derives a key from a 16-byte starting key, passed as BDK in hex with optional spaces, and a
	 * KSN, by running one derivation step for each set bit of a 21-bit counter, highest bit first,
	 * then XORing bytes 7 and 15 with 0xFF. KSN is read without stripping spaces: its first 16 hex
	 * characters give the base register and bytes 5 to 7 give the counter. Example: counter bytes
	 * E0 00 01 give count 1, so only the lowest bit runs a step; E1 02 03 give 0x010203, whose
	 * bits 16, 9, 1 and 0 run four steps.
	 */
	public String GenerateCTKey(String BDK, String KSN)
	{
		String DUKPT;
		byte[] IPEK_TEMP = parseHexStr2Byte(BDK.replace(" ", ""));
		// KSN register with the 21-bit counter cleared
		byte[] ModKSN = parseHexStr2Byte(KSN.substring(0, 16));
		ModKSN[7] = 0;
		ModKSN[6] = 0;
		ModKSN[5] &= 0xE0;
		
		byte[] KSN_TEMP = parseHexStr2Byte(KSN);
		// The counter is the low 5 bits of byte 5 plus bytes 6 and 7; masking each byte first
		// keeps sign extension of negative bytes out of the shifted value.
		long KSNCnt = (long) (((KSN_TEMP[5] &0x1F) <<16) | ((KSN_TEMP[6] & 0xFF) <<8)  |  (KSN_TEMP[7] & 0xFF));
		byte [] IPEK_RightTemp = new byte[8];
		byte [] IPEK_LeftTemp = new byte[8];
		
		// one derivation step for every set counter bit, highest bit first
		for (long i = 0x00100000; i > 0; i >>=1)
		{
			if ((i & KSNCnt) != 0)
			{
				// Each set bit is ORed into ModKSN and kept there, so every later, lower bit
				// derives from a register that already holds all higher set bits.
				ModKSN[5] |= (i >>> 16) & 0x1F;
				ModKSN[6] |= (i >>> 8) & 0xFF;
				ModKSN[7] |= (i & 0xFF);
				for (int j = 0; j < 8; j++)
				{
					// Right half: XOR the key's right half with the register, DES-encrypt under
					// the key's left half, then XOR again with the key's right half.
					IPEK_RightTemp[j] = (byte) (IPEK_TEMP[j + 8] ^ ModKSN[j]);
					}
				// Round-trips through hex because DesEecryption works on strings.
				IPEK_RightTemp = parseHexStr2Byte(DesEecryption(parseByte2HexStr(IPEK_TEMP), parseByte2HexStr(IPEK_RightTemp)));
				for (int j = 0; j < 8; j++)
				{
					IPEK_RightTemp[j] = (byte) ((IPEK_RightTemp[j] & 0xFF) ^ (IPEK_TEMP[j + 8] & 0xFF));
					}
				// The key is changed in place only after the right half is done; bytes 0 to 3 and
				// 8 to 11 are XORed with 0xC0 and the left half is computed from this altered key.
				for (int j = 0; j < 4; j++)
				{
					IPEK_TEMP[j] = (byte) (IPEK_TEMP[j] ^ 0xC0);
					IPEK_TEMP[j + 8] = (byte) (IPEK_TEMP[j + 8] ^ 0xC0);
					}
				for (int j = 0; j < 8; j++ )
				{
					IPEK_LeftTemp[ j ] = (byte) (((IPEK_TEMP[ j + 8]) & 0xFF)^ (ModKSN[j] & 0xFF));
					}
				IPEK_LeftTemp = parseHexStr2Byte(DesEecryption(parseByte2HexStr(IPEK_TEMP), parseByte2HexStr(IPEK_LeftTemp)));
				for (int j = 0; j < 8; j++ )
				{
					IPEK_LeftTemp[ j ] = (byte) (IPEK_LeftTemp[ j ] ^ (IPEK_TEMP[ j + 8] & 0xFF));
					}
				// Both halves are written back only now, which discards the 0xC0 alteration and
				// makes the new left and right halves the key for the next set bit.
				for (int t = 0; t < 8; t++ )
				{
					IPEK_TEMP[t+8] = IPEK_RightTemp[t];
					}
				for (int t = 0; t < 8; t++ )
				{
					IPEK_TEMP[t] = IPEK_LeftTemp[t];
					}
				}
			}
		
		// Applied once after all steps; with a zero counter no step runs and this is the only
		// change to the input key.
		IPEK_TEMP[7] =(byte)(IPEK_TEMP[7]^0xFF);
		IPEK_TEMP[15] =(byte)(IPEK_TEMP[15]^0xFF);
		
		DUKPT =  parseByte2HexStr(IPEK_TEMP);
		return DUKPT;
		}
	/**
	 * Strips spaces, triple-DES encrypts the first 16 hex characters of the KSN under the BDK for
	 * the left half, then XORs BDK bytes 0 to 3 and 8 to 11 with 0xC0 and encrypts the same KSN
	 * prefix again for the right half. The result is 16 bytes as uppercase hex pairs separated by
	 * single spaces, 47 characters in all. The BDK must be at least 12 bytes for the XOR loop to
	 * stay in range.
	 */
	public String GenerateIPEK(String BDK, String KSN)
	{
		String IPEK;
		BDK = BDK.replace(" ", "");
		KSN = KSN.replace(" ", "");
		String TempLeft=TriDesEecryption(BDK,KSN.substring(0, 16));
		// The same 8-byte KSN prefix feeds both encryptions; only the key differs between the
		// halves.
		String TempKSN=KSN.substring(0, 16);
		byte[] tempbdk10=parseHexStr2Byte(BDK);
		for(int i=0;i<4;i++)
		{
			tempbdk10[i]=(byte)(tempbdk10[i]^0xc0);
			tempbdk10[i+8]=(byte)(tempbdk10[i+8]^0xc0);
		}
		BDK=parseByte2HexStr(tempbdk10);
		String TempRight=TriDesEecryption(BDK,TempKSN);
		// Each 16-character half becomes eight pairs with seven spaces; the join below adds one
		// more, giving 32 hex digits and 15 spaces.
		TempLeft=TempLeft.substring(0,2)+" "+TempLeft.substring(2,4)+" "+TempLeft.substring(4,6)+" "+TempLeft.substring(6,8)+" "+TempLeft.substring(8,10)+" "+TempLeft.substring(10,12)+" "+TempLeft.substring(12,14)+" "+TempLeft.substring(14,16);
		TempRight=TempRight.substring(0,2)+" "+TempRight.substring(2,4)+" "+TempRight.substring(4,6)+" "+TempRight.substring(6,8)+" "+TempRight.substring(8,10)+" "+TempRight.substring(10,12)+" "+TempRight.substring(12,14)+" "+TempRight.substring(14,16);
		IPEK = TempLeft+" "+TempRight;
		return IPEK;
		}
	public String GetBDK() 
	{
		return BDK;
	}
	
	/**
	 * Maps a status code to display text, with "ERROR" for anything unmatched; 10 and 11 are the
	 * same values as SW_NEXT_PACKAGE and SW_RESEND.
	 */
	public String GetCSW(int CSW) 
	{
		return CSW == OK ? "OK" :
               CSW == CMDERROR ? "Command Error" :
               CSW == PARAMEERROR ? "Parameter Error" :
               CSW == CRCERROR ? "CRC Error" :
               CSW == TIMEOUT ? "Time-out" :
               CSW == SW_MAG_NOT_SWIPE ? "MagCard not swipe" :
               CSW == SW_PASSWORD_NOT_PRESS ? "Passwords not pressed" :
               CSW == (byte) 0x0A ? "Net Paackage" :
               CSW == (byte) 0x0B ? "Re-Send Package" :
               CSW == (byte) 0x0C ? "Entry Sleep Mode" :
               
               CSW == (byte) 0x11 ? "Track1 Data Error" :
               CSW == (byte) 0x12 ? "Track2 Data Error" :
               CSW == (byte) 0x13 ? "Track3 Data Error" :
               CSW == (byte) 0x14 ? "Track1,Track2 Data Error" :
               CSW == (byte) 0x15 ? "Track2,Track3 Data Error" :
               CSW == (byte) 0x16 ? "Track1,Track3 Data Error" :
               CSW == (byte) 0x17 ? "Track1,Track2,Track3 Data Error" : "ERROR";
	}
	public String GetKSN() 
	{
		return KSN;
	}
	/**
	 * Same fixed-frame query pattern, with first command byte 0x45 like the other PIN-pad
	 * commands; ReaderResponseData is filled only on OK without a Handler.
	 */
	public int GetPIN(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) 
		{
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Get_PIN;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x45;
		cmd.CmdBuf[4] = (byte)0x12;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}		
		
		return iRet;
	}
	/**
	 * Same fixed-frame query pattern as GetPIN with its own second command byte.
	 */
	public int GetPINBlock(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Get_PIN_Block;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x45;
		cmd.CmdBuf[4] = (byte)0x13;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;		
	}
	/**
	 * Asynchronous: returns OK as soon as the AccessCard_Thread starts, before anything is sent.
	 * Success or failure reaches the caller only as a Handler message whose what is
	 * CMD_Get_PIN_Block_With_PAN, with a RAPDU in obj on OK. The thread reads capdu; the reply
	 * arrives in the message's RAPDU rather than in rapdu.
	 */
	public int GetPINBlockWithPAN(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		// ProcCMD must keep this value while the thread runs, because the thread chooses its frame
		// builder from it.
		ProcCMD = CMD_Get_PIN_Block_With_PAN;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;
		
		return iRet;		
	}
	
	/**
	 * Same asynchronous flow as GetPINBlockWithPAN, tagged CMD_Get_PIN_Block_With_PAN12 so the
	 * thread uses the 0x15 builder.
	 */
	public int GetPINBlockWithPAN12(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Get_PIN_Block_With_PAN12;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;
		
		return iRet;		
	}
	/**
	 * Unlike most siblings, iRet starts at CMDERROR and an exception sets PARAMEERROR explicitly,
	 * so a throwing port still reports PARAMEERROR.
	 */
	public int GetReaderSN(ArrayByteValue ReaderResponseData)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Get_Reader_SN;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x24;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			iRet = PARAMEERROR;
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;		
	}
	
	/**
	 * Same fixed-frame query pattern as GetReaderSN, including the explicit PARAMEERROR on
	 * exception.
	 */
	public int GetVersion(ArrayByteValue ReaderResponseData)
	{
		
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Get_Version;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x21;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			iRet = PARAMEERROR;
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}			
		
		return iRet;
	}
	
	/**
	 * Fixed 6-byte frame with no reply data to copy. Like every command it is refused while a
	 * Handler is registered and ProcCMD is set, so it cannot interrupt a command still waiting for
	 * its callback.
	 */
	public int GiveupAction()
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Give_Up_Action;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x27;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; the result arrives only through the Handler with what set to
	 * CMD_ICC_Access.
	 */
	public int ICCAccess(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_ICC_Access;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;
		
		return iRet;
	}
	
	/**
	 * Same fixed-frame query pattern; ReaderResponseData is filled only on OK without a Handler.
	 */
	public int ICCInformation(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_ICC_Information;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x40;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;
	}
	
	/**
	 * Fixed frame with no reply data; onCallbackProc posts CMD_ICC_Power_Off with no obj because
	 * the id is in neither data list.
	 */
	public int ICCPowerOff()
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_ICC_Power_Off;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x37;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Same fixed-frame query pattern; the reply bytes are copied only on OK without a Handler.
	 */
	public int ICCPowerOn(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_ICC_Power_On;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x36;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; capdu is split into 60-byte packages if longer than 60 bytes,
	 * which needs a registered Handler for the per-package status.
	 */
	public int LoadInitialKeyDUKPT(CAPDU capdu, RAPDU rapdu) 
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Load_Initial_Key_DUKPT;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Fixed frame with no reply data; returns the port access code, or PARAMEERROR on exception.
	 */
	public int LockWholeKey()
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Lock_Whole_Key;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x72;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Same fixed-frame query pattern, but its command bytes are 0x10 0x11 rather than one of the
	 * 0x25, 0x35 or 0x45 groups.
	 */
	public int MagCardRead(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_MagCard_Read;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = 0x10;
		cmd.CmdBuf[4] = 0x11;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err) 
		{
			err.printStackTrace();
		}
		
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Mifare_Auth.
	 */
	public int MifareAuth(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Mifare_Auth;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}

	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Mifare_Decrement.
	 */
	public int MifareDecrement(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Mifare_Decrement;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Mifare_Increment.
	 */
	public int MifareIncrement(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Mifare_Increment;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; the block contents come back as the RAPDU in the Handler
	 * message.
	 */
	public int MifareReadBlock(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Mifare_Read_Block;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Mifare_Write_Block.
	 */
	public int MifareWriteBlock(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Mifare_Write_Block;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_PICC_Access.
	 */
	public int PICCAccess(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))){
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_PICC_Access;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Same fixed-frame query pattern for the 0x35 group; fills ReaderResponseData only on OK
	 * without a Handler.
	 */
	public int PICCActivate(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_PICC_Activate;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x11;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;
	}
	
	/**
	 * Fixed frame with no reply data; only ProcCMD handling differs between the Handler and
	 * no-Handler cases.
	 */
	public int PICCDeactivate()
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_PICC_Deactivate;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x12;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
		
		return iRet;
	}
	
	/**
	 * Same fixed-frame query pattern; reply copied only on OK without a Handler.
	 */
	public int PICCRate(ArrayByteValue ReaderResponseData)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0)))
		{
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_PICC_Rate;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
		
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x35;
		cmd.CmdBuf[4] = (byte)0x13;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
			
			if (iRet == CMDERROR)
			{
			}
			else  if (iRet == PARAMEERROR)
			{
				return iRet;
			}
			else  if (iRet == CRCERROR)
			{
				return iRet;
			}
			else  if (iRet == TIMEOUT)
			{
				return iRet;
			}
			else if (iRet == OK)
			{
				ReaderResponseData.Value = new byte[response.ResLength];

				for (int i = 0; i < response.ResLength; i++)
				{
					ReaderResponseData.Value[i] = (byte) (response.ResBuf[i] & 0xFF);
				}

				return iRet;
			}
			
		}					
		
		return iRet;	
	}
	/**
	 * Asynchronous packaged command; the data read comes back as the RAPDU in the Handler message.
	 */
	public int ReadCustomerInformation(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Read_Customer_Information;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Stores the Handler and, if a port is open, attaches or detaches the listener at once.
	 * Passing null makes fixed-frame commands copy their results synchronously again and removes
	 * the ProcCMD busy check from the guard.
	 */
	public void RegisterMessage(Handler iMessageHandler)
	{
		myMessageHandler = iMessageHandler;
		
		if (audio_series != null) {
			SetCallbackFunction();
		}
	}
	
	/**
	 * Fixed frame with no reply data; returns the port access code.
	 */
	public int ResetChip()
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Reset_Chip;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x20;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err) 
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Fixed frame with no reply data; returns the port access code.
	 */
	public int ResetWholeKey()
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Reset_Whole_Key;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 2;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x71;
		cmd.CmdBuf[5] = audio_series.CRC(cmd.CmdBuf, 0, 4);
		cmd.CmdLength = 6;
		
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Restore_With_Unlock.
	 */
	public int RestoreWithUnlock(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Restore_With_Unlock;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	        
	/**
	 * Returns PARAMEERROR when nothing is open; otherwise closes the port and nulls the static
	 * field so SComboReaderOpen can create a new one.
	 */
	public int SComboReaderClose()
	{
		int iRet = 0;
		
		if (audio_series == null)
		{
			iRet = PARAMEERROR;
		}
		else 
		{
			iRet = audio_series.AudioSeriesPortClose();
			audio_series = null;
		}
		
		return iRet;
	}
	
	/**
	 * Requires an open port: with audio_series null this throws NullPointerException rather than
	 * returning PARAMEERROR.
	 */
	public int SComboReaderInit()
	{
		return audio_series.AudioSeriesPortInit();
	}
	
	/**
	 * Fails with PARAMEERROR if a port is already open, since audio_series is static and only one
	 * exists. The listener is attached before AudioSeriesPortOpen runs.
	 */
	public int SComboReaderOpen(AudioSeries.AudioSeriesPort PortNumber)
	{
		int iRet = 0;
		
		if (audio_series != null)
		{
			iRet = PARAMEERROR;
		}
		else 
		{
			audio_series = new AudioSeries();								
			SetCallbackFunction();			
			iRet = audio_series.AudioSeriesPortOpen(PortNumber);
		}
		
		return iRet;
	}
	
	/**
	 * Sets the static CardReaderAudioBase.frequency flag before running the port initialisation
	 * again; needs an open port like SComboReaderInit.
	 */
	public int SComboReaderReInit()
	{
		CardReaderAudioBase.frequency = true;
		
		return audio_series.AudioSeriesPortInit();
	}

	/**
	 * Needs an open port; otherwise throws NullPointerException.
	 */
	public int SComboReaderStart()
	{
		return audio_series.AudioSeriesPortStart();
	}

	/**
	 * 7-byte frame: length byte 3 covers the two command bytes and EncryptMode, and the CRC goes
	 * at index 6 with 5 passed as the end. No reply data is copied.
	 */
	public int SelectEncryptMode(int EncryptMode)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Select_Encrypt_Mode;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 3;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x70;
		cmd.CmdBuf[5] = EncryptMode;
		cmd.CmdBuf[6] = audio_series.CRC(cmd.CmdBuf, 0, 5);
		cmd.CmdLength = 7;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * 8-byte frame carrying KeyType and KeyIndex after the command bytes, with length byte 4 and
	 * the CRC at index 7 over indexes 0 to 6.
	 */
	public int SelectWorkingKey(int KeyType, int KeyIndex)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Select_Working_Key;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 4;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x76;
		cmd.CmdBuf[5] = KeyType;
		cmd.CmdBuf[6] = KeyIndex;
		cmd.CmdBuf[7] = audio_series.CRC(cmd.CmdBuf, 0, 6);
		cmd.CmdLength = 8;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	public void SetBDK(String BDK)
	{
		this.BDK = BDK;
	}
	public void SetKSN(String KSN)
	{
		this.KSN = KSN;
	}
	/**
	 * Same 8-byte layout as SelectWorkingKey, under the 0x45 command group.
	 */
	public int SetPinpadMode(int Mode, int Mask)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Set_Pinpad_Mode;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 4;
		cmd.CmdBuf[3] = (byte)0x45;
		cmd.CmdBuf[4] = (byte)0x11;
		// The cast binds before the mask, so the stored value is the low 8 bits of Mode as 0 to
		// 255; Mask is handled the same way.
		cmd.CmdBuf[5] = (byte)Mode & 0xFF;
		cmd.CmdBuf[6] = (byte)Mask & 0xFF;
		cmd.CmdBuf[7] = audio_series.CRC(cmd.CmdBuf, 0, 6);
		cmd.CmdLength = 8;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err)
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Set_Reader_SN.
	 */
	public int SetReaderSN(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Set_Reader_SN;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}

	/**
	 * 7-byte frame with one parameter byte; only the low 8 bits of Time_ms are sent, so 300
	 * (0x12C) goes out as 0x2C, which is 44.
	 */
	public int SetTimeIntoPowerDown(int Time_ms)
	{
		int iRet = PARAMEERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Set_Time_Into_Power_Down;
		
		ReaderCommand cmd = new ReaderCommand();
		ReaderResponse response = new ReaderResponse();
			
		cmd.CmdBuf[0] = 0x1B;
		cmd.CmdBuf[1] = 0;
		cmd.CmdBuf[2] = 3;
		cmd.CmdBuf[3] = (byte)0x25;
		cmd.CmdBuf[4] = (byte)0x2C;
		cmd.CmdBuf[5] = (byte)Time_ms & 0xFF;
		cmd.CmdBuf[6] = audio_series.CRC(cmd.CmdBuf, 0, 5);
		cmd.CmdLength = 7;
			
		try 
		{
			iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
		} 
		catch (Exception err) 
		{
			err.printStackTrace();
		}
				
		if (myMessageHandler == null)
		{
			ProcCMD = 0;
		}
				
		return iRet;
	}
	
	/**
	 * Inverse of TriDesEecryption: strips spaces, widens a 16-byte key the same way, decrypts,
	 * then cuts the plaintext at the first 0xFF byte; returns null if any step throws.
	 */
	public String TriDesDecryption(String clear_key, String clear_data)
	{
		clear_key = clear_key.replace(" ", "");
		clear_data = clear_data.replace(" ", "");
		byte[] key=parseHexStr2Byte(clear_key);

		if(key.length==16)
		{
			byte[] temp=new byte[24];
			System.arraycopy(key,0, temp, 0, 16);
			System.arraycopy(key,0,temp,16,8);
			key=temp;
		}
		
		SecretKey deskey = null;
		String clear_data_decry=null;
		try {
			deskey =  new SecretKeySpec(key, "DESede");
			Cipher Tdes = Cipher.getInstance("DESede/ECB/NoPadding");
			Tdes.init(Cipher.DECRYPT_MODE, deskey );
			clear_data_decry= parseByte2HexStr(removePadding(Tdes.doFinal(parseHexStr2Byte(clear_data))));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return clear_data_decry;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Update_Main_Key.
	 */
	public int UpdateMainKey(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Update_Main_Key;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Update_Working_Key.
	 */
	public int UpdateWorkingKey(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Update_Working_Key;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Asynchronous packaged command; result through the Handler as CMD_Write_Customer_Information.
	 */
	public int WriteCustomerInformation(CAPDU capdu, RAPDU rapdu)
	{
		int iRet = CMDERROR;
		
		if((audio_series == null) || ((myMessageHandler != null) && (ProcCMD != 0))) {
			return PARAMEERROR;
		}
		
		ProcCMD = CMD_Write_Customer_Information;
				
		AccessCard_Thread myAccessCard_Thread = new AccessCard_Thread(capdu, rapdu);
		myAccessCard_Thread.start();
		
		iRet = OK;

		return iRet;
	}
	
	/**
	 * Reads the text two characters per pass, since the index is bumped inside the loop as well,
	 * and turns each hex pair into the char with that code; a pair of only blanks is skipped.
	 * "4142" gives "AB". With odd length the final substring runs past the end and throws
	 * StringIndexOutOfBoundsException.
	 */
	public String changeHexString2CharStringData(String temp_data)
	{	
		String str = "";

		for (int i = 0; i < temp_data.length(); i++) {
			i++;
			String temp = temp_data.substring(i - 1, i + 1);
			if (temp.trim().equals(""))
				continue;
			int ch_temp = 0;
			ch_temp = Integer.parseInt(temp, 16);
			char ch = (char)ch_temp;
			str += ch;
		}
		return str;
	}
	
	/**
	 * Two uppercase hex digits per byte, zero-padded, so {0x0A, (byte)0xFF} gives "0AFF" and an
	 * empty array gives an empty string; the 0xFF mask stops negative bytes from printing as eight
	 * digits.
	 */
	public String parseByte2HexStr(byte buf[]) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
		String hex = Integer.toHexString(buf[i] & 0xFF);
		if (hex.length() == 1) {
		hex = '0' + hex;
		}
		sb.append(hex.toUpperCase());
		}
		return sb.toString();
		} 

		/**
		 * Returns null for an empty string, which the DES and AES helpers check as their empty-key
		 * case; otherwise each pair of hex digits becomes one byte and an odd trailing digit is
		 * dropped. Spaces make parseInt throw, which is why callers strip them first.
		 */
		public byte[] parseHexStr2Byte(String hexStr) {
		if (hexStr.length() < 1)
		return null;
		byte[] result = new byte[hexStr.length()/2];
		for (int i = 0;i< hexStr.length()/2; i++) {
		int high = Integer.parseInt(hexStr.substring(i*2, i*2+1), 16);
		int low = Integer.parseInt(hexStr.substring(i*2+1, i*2+2), 16);
		result[i] = (byte) (high * 16 + low);
		}
		return result;
		} 
		
	/**
	 * Result holder for fixed-frame replies, filled by the synchronous methods when no Handler is
	 * registered or created by onCallbackProc as Message.obj.
	 */
	public static class ArrayByteValue
	{
		public byte[] Value;		
	}
	
	/**
	 * Reply holder that onCallbackProc builds for packaged commands; LenRAPDU equals the array
	 * length there.
	 */
	public static class RAPDU
	{
		public int LenRAPDU;
		public byte[] RAPDU;
	}
	
	/**
	 * Input for packaged commands: AccessCard_Thread reads LenCAPDU bytes from CAPDU, so the array
	 * must hold at least that many.
	 */
	public static class CAPDU
	{
		public int LenCAPDU;
		public byte[] CAPDU;
	}
	
	public static final String TAG = "SComboReader";
	
	/**
	 * Command ids stored in ProcCMD and sent as Message.what; 0 means nothing pending, so no id
	 * may be 0.
	 */
	public static final int CMD_Reset_Chip						= 1;
	public static final int CMD_Get_Version						= 2;
	public static final int CMD_Get_Reader_SN					= 3;	
	public static final int CMD_Set_Reader_SN					= 4;	
	public static final int CMD_Give_Up_Action					= 5;
	public static final int CMD_Detect_Battery_Energy			= 6;
	public static final int CMD_Set_Time_Into_Power_Down		= 7;
	public static final int CMD_Write_Customer_Information		= 8;
	public static final int CMD_Read_Customer_Information		= 9;
	public static final int CMD_Detect_ICC_Inserted_Or_Not		= 10;
	public static final int CMD_ICC_Information					= 11;
	public static final int CMD_ICC_Power_On					= 12;
	public static final int CMD_ICC_Power_Off					= 13;
	public static final int CMD_ICC_Access						= 14;
	public static final int CMD_Select_Encrypt_Mode				= 15;
	public static final int CMD_Reset_Whole_Key					= 16;
	public static final int CMD_Lock_Whole_Key					= 17;
	public static final int CMD_Restore_With_Unlock				= 18;
	public static final int CMD_Update_Main_Key					= 19;
	public static final int CMD_Update_Working_Key				= 20;
	public static final int CMD_Select_Working_Key				= 21;
	public static final int CMD_Load_Initial_Key_DUKPT			= 22;
	public static final int CMD_MagCard_Read					= 23;
	public static final int CMD_PICC_Activate					= 24;
	public static final int CMD_PICC_Deactivate					= 25;
	public static final int CMD_PICC_Rate						= 26;	
	public static final int CMD_PICC_Access						= 27;
	public static final int CMD_Mifare_Auth						= 28;
	public static final int CMD_Mifare_Read_Block				= 29;
	public static final int CMD_Mifare_Write_Block				= 30;
	public static final int CMD_Mifare_Increment				= 31;
	public static final int CMD_Mifare_Decrement				= 32;
	public static final int CMD_Set_Pinpad_Mode					= 33;
	public static final int CMD_Get_PIN							= 34;
	public static final int CMD_Get_PIN_Block					= 35;
	public static final int CMD_Get_PIN_Block_With_PAN			= 36;
	public static final int CMD_Get_PIN_Block_With_PAN12		= 37;
	
	private static final boolean IS_DEBUG = false;
	/**
	 * Shared by all instances and threads: read by every command's guard, by AccessCard_Thread to
	 * pick a builder, and by onCallbackProc, which resets it to 0 after posting.
	 */
	public static int ProcCMD = 0;
	
	/**
	 * Largest payload per frame; a longer CAPDU is sent in packages of this size, the last one
	 * shorter.
	 */
	private static final int PACKAGE_SIZE = 60;
	/**
	 * Resend requests per package at which the transfer gives up with TIMEOUT.
	 */
	private static final int ERROR_COUNT = 5;
	private Handler myMessageHandler = null;
    
	/**
	 * Last status delivered while IsInner is true; volatile because the listener's thread writes
	 * it and WaitForSW's helper thread polls it.
	 */
	private volatile int mySW = SW_NONE;
	/**
	 * True only during a multi-package transfer; while true onCallbackProc puts results into mySW
	 * instead of posting them.
	 */
	private volatile boolean IsInner = false;
	
	/**
	 * One port object for the process because the field is static; SComboReaderOpen creates it and
	 * SComboReaderClose nulls it.
	 */
	private static AudioSeries audio_series = null;

	public final String Strlen1 = "04";
	public final String Strlen2 = "06";
	public final String Strlen3 = "08";
	public final String Strenc1 = "00";
	public final String Strenc2 = "01";
	public final String Strenc3 = "02";
	public final String Strdis1 = "00";
	public final String Strdis2 = "01";	
	public String Strlen;
	public String Strenc;
	public String Strdis;
	public String ipek;
	
	/**
	 * Read back by GetBDK and replaced by SetBDK; GenerateIPEK and GenerateCTKey take their keys
	 * as parameters instead.
	 */
	private String BDK = "0123456789ABCDEFFEDCBA9876543210";
	private String KSN = "FFFF9876543210E00000";
	
	/**
	 * Listener set on audio_series by SetCallbackFunction, also called directly by
	 * AccessCard_Thread for send errors, timeouts and the final status of a packaged transfer.
	 */
	private AudioSeries.OnCallbackListener onCallbackProc = new AudioSeries.OnCallbackListener()
	{
		@Override
		public void onMessage(final int result, final ReaderResponse response)
		{					
			// During a multi-package transfer each status only goes back to the waiting
			// AccessCard_Thread, and ProcCMD is left alone.
			if (IsInner)
			{				
				mySW = result;
			}
			else 
			{
				if (myMessageHandler != null)
				{
					Message myMsg = new Message();
					
					// what comes from ProcCMD at callback time, so ProcCMD must still hold the
					// command that produced this result.
					myMsg.what = ProcCMD;		
					myMsg.arg1 = result;
					myMsg.arg2 = 0;
					
					// Data is attached only on OK; failures post with arg1 set and obj null, so
					// the null response AccessCard_Thread passes on errors is never read.
					if (result == OK)
					{
						switch (ProcCMD)
						{
						// Packaged commands receive their reply as a RAPDU.
						case CMD_Write_Customer_Information:
						case CMD_Read_Customer_Information:
						case CMD_Set_Reader_SN:
						case CMD_Load_Initial_Key_DUKPT:
						case CMD_Update_Main_Key:
						case CMD_Update_Working_Key:
						case CMD_ICC_Access:
						case CMD_Restore_With_Unlock:
						case CMD_PICC_Access:	
						case CMD_Mifare_Auth:
						case CMD_Mifare_Read_Block:
						case CMD_Mifare_Write_Block:
						case CMD_Mifare_Increment:
						case CMD_Mifare_Decrement:
						case CMD_Get_PIN_Block_With_PAN:
						case CMD_Get_PIN_Block_With_PAN12:
							
							RAPDU myRAPDU_C = new RAPDU();
							myRAPDU_C.LenRAPDU = response.ResLength;
							myRAPDU_C.RAPDU = new byte[response.ResLength];
										
							// Copies ResLength bytes keeping the low 8 bits of each element, so
							// obj owns its own array.
							for(int i=0; i < response.ResLength; i++)
							{
								myRAPDU_C.RAPDU[i] = (byte)(response.ResBuf[i] & 0xFF);
							}
							
							myMsg.obj = myRAPDU_C;
						
							break;
					
						// Fixed-frame queries receive an ArrayByteValue, the same shape the
						// synchronous path fills.
						case CMD_Detect_Battery_Energy:
						case CMD_Get_Reader_SN:					
						case CMD_Get_Version:						
						case CMD_Detect_ICC_Inserted_Or_Not:		
						case CMD_ICC_Information:					
						case CMD_ICC_Power_On:					
						case CMD_MagCard_Read:					
						case CMD_PICC_Activate:					
						case CMD_PICC_Rate:						
						case CMD_Get_PIN:
						case CMD_Get_PIN_Block:
							
							ArrayByteValue myArrayByteValue_C = new ArrayByteValue();

							myArrayByteValue_C.Value = new byte[response.ResLength];
										
							for(int i=0; i < response.ResLength; i++)
							{
								myArrayByteValue_C.Value[i] = (byte)(response.ResBuf[i] & 0xFF);
							}

							myMsg.obj = myArrayByteValue_C;
						
							break;
					
						// Commands with no reply data, such as CMD_ICC_Power_Off or
						// CMD_Lock_Whole_Key, post without obj.
						default:
							break;
						}
					}
					
					myMessageHandler.sendMessage(myMsg);		
					
					// Cleared after posting so the guard admits the next command; this happens
					// only when a Handler is registered.
					ProcCMD = 0;
				}
			}
		}
	};
	
	/**
	 * Sends one packaged command on a background thread: splits capdu into PACKAGE_SIZE pieces,
	 * builds each with the builder chosen by ProcCMD, and when there is more than one piece waits
	 * for a status after each send to decide whether to advance, resend or stop. Results and
	 * errors leave only through onCallbackProc; iRet holds the last send code.
	 */
	private class AccessCard_Thread extends Thread
	{
		public CAPDU capdu;
		public RAPDU rapdu;
		
		public int iRet = OK;
		
		public AccessCard_Thread(final CAPDU _capdu, final RAPDU _rapdu) 
		{
			capdu = _capdu;
			rapdu = _rapdu;
		}
		
		public void run() 
		{
			ReaderCommand cmd = new ReaderCommand();
			ReaderResponse response = new ReaderResponse();

			int PackageCounts = 0;
			int PackageLen = 0;
			int PackageSN = 0;
			int PackageIndex = 0;
			int ResendCount = 0;

			// Example: LenCAPDU 130 gives 130 / 60 = 2 plus 1 for the remainder, so 3 packages of
			// 60, 60 and 10 bytes. A CAPDU of 60 bytes or fewer is sent as one frame with serial 0
			// and no status wait.
			if(capdu.LenCAPDU > PACKAGE_SIZE)
			{
				PackageCounts = (capdu.LenCAPDU / PACKAGE_SIZE);

				if((capdu.LenCAPDU % PACKAGE_SIZE) != 0)
				{
					PackageCounts += 1;
				}

				// Set before the first send so the status for package one already goes to mySW
				// rather than the Handler.
				IsInner = true;
			}
			else
			{
				IsInner = false;
			}
			
			while(true)
			{
				int i = PackageIndex * PACKAGE_SIZE;

				// Only the last package can be shorter: for 130 bytes, index 2 starts at 120 and
				// carries 10 bytes.
				if(((i) + PACKAGE_SIZE) > capdu.LenCAPDU)
				{
					PackageLen = capdu.LenCAPDU - i;
				}
				else
				{
					PackageLen = PACKAGE_SIZE;
				}

				// high nibble: package number (1-based), low nibble: package count
				if(PackageCounts != 0)
				{
					// With 3 packages the serials are 0x13, 0x23 and 0x33.
					PackageSN = (((PackageIndex + 1) << 4) | PackageCounts);			
				}

				// Only the two command bytes differ between these builders, each tied to the id
				// its public method stored in ProcCMD.
				if(ProcCMD == CMD_Set_Reader_SN)
				{
					SetReaderSNCMD(cmd, capdu, i, PackageLen, PackageSN);	
				}
				else if(ProcCMD == CMD_Write_Customer_Information)
				{
					WriteCustomerInformationCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Read_Customer_Information)
				{
					ReadCustomerInformationCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Restore_With_Unlock)
				{
					RestoreWithUnlockCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Update_Main_Key)
				{
					UpdateMainKeyCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Update_Working_Key)
				{
					UpdateWorkingKeyCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Load_Initial_Key_DUKPT)
				{
					LoadInitialKeyDUKPTCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_ICC_Access)
				{
					ICCAccessCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_PICC_Access)
				{
					PICCAccessCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Mifare_Auth)
				{
					MifareAuthCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Mifare_Read_Block)
				{
					MifareReadCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Mifare_Write_Block)
				{
					MifareWriteCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Mifare_Increment)
				{
					MifareIncrementCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Mifare_Decrement)
				{
					MifareDecrementCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Get_PIN_Block_With_PAN)
				{
					GetPINBlockWithPANCMD(cmd, capdu, i, PackageLen, PackageSN);
				}
				else if(ProcCMD == CMD_Get_PIN_Block_With_PAN12)
				{
					GetPINBlockWithPAN12CMD(cmd, capdu, i, PackageLen, PackageSN);
				}

				try 
				{
					// Each package is its own AudioSeriesPortAccess call, reusing the same cmd and
					// response objects.
					iRet =  audio_series.AudioSeriesPortAccess(cmd, response);
				} 
				catch (Exception err)
				{
					err.printStackTrace();
					iRet = PARAMEERROR;
				}
				
				if(iRet != OK)
				{
					// IsInner is cleared before calling onCallbackProc so the error goes to the
					// Handler instead of into mySW.
					IsInner = false;					
					onCallbackProc.onMessage(iRet, null);
					return;
				}
				
				// Single-frame commands stop here; their result reaches the Handler when the
				// listener fires with IsInner false.
				if(PackageCounts == 0)
				{
					IsInner = false;
					return;
				}
				
				// Reset just before waiting so only a status for this package ends the wait.
				mySW = SW_NONE;
				
				// Allows 30 s per package; on expiry the Handler receives TIMEOUT.
				if(WaitForSW(30000) == false)
				{
					IsInner = false;
					onCallbackProc.onMessage(TIMEOUT, response);
					return;
				}
				
				if(mySW == SW_NEXT_PACKAGE)
				{
					// The device asked for the next package; the resend counter restarts for it.
					PackageIndex++;

					if(PackageIndex < PackageCounts)
					{
						ResendCount = 0;
						continue;
					}
					else
					{
						IsInner = false;
						onCallbackProc.onMessage(TIMEOUT, response);
						return;
					}
				}
				else if(mySW == SW_RESEND)
				{
					// Up to four resend requests are honoured by sending the same package again;
					// the fifth ends the transfer with TIMEOUT.
					ResendCount++;
										
					if(ResendCount < ERROR_COUNT)
					{
						continue;
					}
					else 
					{
						IsInner = false;					
						onCallbackProc.onMessage(TIMEOUT, response);
						return;
					}
				}
				else if(mySW == 0x0C)
				{
					// This status ends the thread without posting a message to the Handler.
					IsInner = false;
					return;
				}
				else 
				{
					// Any other status, including OK after the final package, is forwarded with
					// IsInner already false, so onCallbackProc posts it to the Handler together
					// with the response.
					IsInner = false;					
					onCallbackProc.onMessage(mySW, response);	
					return;
				}
			}			
		}
	}
}
