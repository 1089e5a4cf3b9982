/*
 * Reads a magnetic stripe card through the SComboReader_DUKPT reader and returns the card number
 * to the calling activity. The swipe button starts a read; the reader posts the outcome to
 * myMessageHandler, which either shows the status text or passes the bytes to DispValue. DispValue
 * turns them into hex, decrypts according to str_Encrypt_Method, and cuts out track 1 between
 * byte-aligned markers. On a usable track it shows the number and relabels the button "Submit",
 * and a second press hands the number back through setResult and closes the screen.
 */
package com.norbelor.ezygas;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrerex.audio.app.SComboReader_DUKPT;
import com.norbelor.ezygas.utils.Constants;

public class CardReaderSS506MagneticCardActivity extends SmartLPG{

	private SComboReader_DUKPT sComboReader = null;
	private Button btn_Swipe;
	EditText cardNoView;
	TextView errorView;
	/**
	 * Key passed to the decryption routines and, in DUKPT mode, to IPEK generation.
	 */
	public String 	str_Decrypt_Key = "01 23 45 67 89 AB CD EF FE DC BA 98 76 54 32 10";
	public String 	str_Decrypt;
	public String 	str_Encrypt;
	public String	str_Encrypt_DUKPT=null;
	public String 	str_Display_Decrypt;
	public String	str_KSN=null;
	String cardNumber;

	public final String str_No = "00";
	public final String str_Des = "10";
	public final String str_3DES_16 = "20";
	public final String str_3DES_24 = "21";
	public final String	str_AES_16 = "30";
	public final String	str_AES_24 = "31";
	public final String	str_AES_32 = "32";
	public final String	str_DUKPT = "40";
	/**
	 * In this class the method is only set here, to str_No, so DispValue just upper-cases the raw
	 * hex.
	 */
	public String str_Encrypt_Method=str_No;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardreader_ss506magneticcard_activity);
		cardNoView = findViewById(R.id.smartcardno_et);
		errorView = findViewById(R.id.smartcard_error);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				  				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		btn_Swipe = this.findViewById(R.id.btn_swipe);
		btn_Swipe.setOnClickListener(onClick);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The handler receives every read result; it is registered again in onResume.
		sComboReader = new SComboReader_DUKPT();
		sComboReader.RegisterMessage(myMessageHandler);
		
	}
	
	private Button.OnClickListener onClick = new Button.OnClickListener(){
		@Override
		public void onClick(View v){
			if (v == btn_Swipe)
			{
				// After a successful swipe the button turns into "Submit" and returns the card number
				if(btn_Swipe.getText().toString().equals("Submit")){
					cardNumber=cardNoView.getText().toString();
					Intent returnIntent = new Intent();
					returnIntent.putExtra("NUMBER",cardNumber);
					// The caller gets the number from the "NUMBER" extra with result code
					// Constants.SS506RESULTCODE.
					setResult(Constants.SS506RESULTCODE,returnIntent);
					finish();
				}else{
					// Starts a read; the button stays disabled until the handler receives the
					// result.
					Send_GetData();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume(){
		sComboReader.RegisterMessage(myMessageHandler);
		super.onResume();
	}

	public void startLocationSettings()
	{		
	showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
			getResources().getString(R.string.Pleaseenablelocationservices),
			getResources().getString(R.string.Enable), 
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int paramInt) {
					Intent gpsSettings = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(gpsSettings);
				}
			});

	}
	
	private void PutMessage(String msg)
	{
		errorView.setText("* "+msg);
	}
	
	private void DispState(int STAT)
	{
		String str_STAT = sComboReader.GetCSW(STAT);
		PutMessage(str_STAT);
	}

	/**
	 * Each byte becomes two lowercase hex digits, e.g. bytes 0x31 and 0xA2 give "31a2"; only the
	 * no-encryption branch upper-cases them before the uppercase marker search.
	 */
	private void DispValue(SComboReader_DUKPT.ArrayByteValue Value){
		String Disp_Data = "";
		for(int disp_cnt = 0 ; disp_cnt < Value.Value.length; disp_cnt ++)
		{
			Disp_Data += String.format("%02x", Value.Value[disp_cnt]);
		}
		str_Encrypt = Disp_Data;
		
		if(str_Encrypt_Method.equals(str_No)){
			this.str_Decrypt = str_Encrypt.toUpperCase();
		}else if(str_Encrypt_Method.equals(str_Des)){
			this.str_Decrypt = this.sComboReader.DesDecryption(str_Decrypt_Key, str_Encrypt);
		}else if(str_Encrypt_Method.equals(str_3DES_16)){
			this.str_Decrypt = this.sComboReader.TriDesDecryption(str_Decrypt_Key, str_Encrypt);
		}else if(str_Encrypt_Method.equals(str_3DES_24)){
			this.str_Decrypt = this.sComboReader.TriDesDecryption(str_Decrypt_Key, str_Encrypt);
		}else if(str_Encrypt_Method.equals(str_AES_16)){
			this.str_Decrypt = this.sComboReader.AESDecryption(str_Decrypt_Key, str_Encrypt);
		}else if(str_Encrypt_Method.equals(str_AES_24)){
			this.str_Decrypt = this.sComboReader.AESDecryption(str_Decrypt_Key, str_Encrypt);
		}else if(str_Encrypt_Method.equals(str_AES_32)){
			this.str_Decrypt = this.sComboReader.AESDecryption(str_Decrypt_Key, str_Encrypt);
		}else if(str_Encrypt_Method.equals(str_DUKPT)){
			// DUKPT data begins with a 16-digit KSN and the rest is ciphertext; an empty remainder
			// ends processing. The initial value for IPEK generation is "FFFF" plus the first 12
			// KSN digits.
			str_KSN = str_Encrypt.substring(0, 16);
			str_Encrypt_DUKPT = str_Encrypt.substring(16);

			if(str_Encrypt_DUKPT == null || str_Encrypt_DUKPT.length() ==0 ) return;

			String str_KEY = this.str_Decrypt_Key; // DEV Key
			String str_Init = "FFFF" + str_KSN.substring(0, 12);

			String str_IPEK = this.sComboReader.GenerateIPEK(str_KEY, str_Init);
			String str_CTKey = this.sComboReader.GenerateCTKey(str_IPEK, str_KSN);
			this.str_Decrypt = this.sComboReader.TriDesDecryption(str_CTKey, str_Encrypt_DUKPT);
		}

			// Expected layout: one leading byte, track 1, "A2", track 2, "A3", track 3. E.g. "00"
			// + "3132" + "A2"… gives a2_Pos 6 and track 1 "3132"; only track 1 sets the result.
			if(this.str_Decrypt != null){
				// Track data is delimited by the "A2" and "A3" markers
				int a2_Pos = indexOfMarker(this.str_Decrypt, "A2", 0);
				int a3_Pos = indexOfMarker(this.str_Decrypt, "A3", a2_Pos + 2);

				if((a2_Pos >= 2) && (a3_Pos >= 4)){
					
					String str_T1 = this.str_Decrypt.substring(2, a2_Pos);
					
					String str_T2 = this.str_Decrypt.substring(a2_Pos + 2, a3_Pos);
					
					String str_T3 = this.str_Decrypt.substring(a3_Pos + 2);
					

					
					// An empty track or F5 means no track 1 data, and F1 to F4 mean a read error;
					// both ask for another swipe and leave the button label unchanged.
					if(str_T1.equals("") || str_T1.equals("F5")){
						this.str_Display_Decrypt = "\nT1=T1 Empty";
						PutMessage(getResources().getString(R.string.PleaseSwipeCard));
					}else if(str_T1.equals("F1") || str_T1.equals("F2") || str_T1.equals("F3") || str_T1.equals("F4")){
						this.str_Display_Decrypt = "\nT1=T1 Error";
						PutMessage(getResources().getString(R.string.PleaseSwipeCard));
					}
					else{
						this.str_Display_Decrypt = "\nT1=" + this.sComboReader.changeHexString2CharStringData(str_T1);
						
						btn_Swipe.setText("Submit");
						String result = this.sComboReader.changeHexString2CharStringData(str_T1);
						// The number is shown masked as a password field, and the error text is
						// cleared.
						cardNoView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						cardNoView.setText(result);
						errorView.setText("");
					}
				}
			}
		
	}

	/**
	 * Skips matches at odd offsets so a marker is only found on a byte boundary: in "1A2B" the
	 * "A2" at index 1 is skipped, giving -1. A negative start is clamped to 0.
	 */
	private int indexOfMarker(String hex, String marker, int from) {
		int pos = hex.indexOf(marker, Math.max(from, 0));
		while (pos >= 0 && pos % 2 != 0) {
			pos = hex.indexOf(marker, pos + 1);
		}
		return pos;
	}

	private void Send_GetData() {
		// Disabling the button first blocks a second read while one is pending.
		BtnEnabled(false);
		sComboReader.MagCardRead(null);
	}
	
	private void BtnEnabled(boolean state)
	{
		if(state)
		{
			btn_Swipe.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));
			btn_Swipe.setEnabled(state);
		}
		else
		{
			btn_Swipe.setBackgroundColor(getResources().getColor(R.color.listPressedColor));
			btn_Swipe.setEnabled(state);
			errorView.setText("");
		}
	}
	
	public Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		// arg1 carries the reader status and obj the read bytes; the button is re-enabled after
		// every read result, success or failure.
		int Status = msg.arg1;
		switch (msg.what) {
			case SComboReader_DUKPT.CMD_MagCard_Read: // card read result from the reader
			SComboReader_DUKPT.ArrayByteValue Value = (SComboReader_DUKPT.ArrayByteValue)msg.obj;
			if(Status == SComboReader_DUKPT.OK)
			{
				DispValue(Value);
			}
			else
			{
				DispState(Status);
			}
			BtnEnabled(true);
			break;
			default:
			break;
	}
	super.handleMessage(msg);
	}
	};

	
}
