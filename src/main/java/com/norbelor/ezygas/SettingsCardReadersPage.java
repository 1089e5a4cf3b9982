/*
 * Lets the user choose an MPOS bank and a card reader from two spinners and saves them with any
 * bank credentials they require. onCreate fills both spinners from string arrays and restores
 * saved choices and keys from SessionManager. onItemSelected copies both current selections into
 * fields and shows the ICICI or SBI key fields to match. Saving runs isValidate, which checks the
 * pair and may store bank keys, before the main settings are stored and the screen closes. Labels
 * are compared against both English and Devanagari-script strings.
 */
package com.norbelor.ezygas;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

public class SettingsCardReadersPage extends SmartLPG implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner bankPOSSp;
	private Button saveBtn;
	private Spinner smartcardReadSp;
	/**
	 * These are set only in onItemSelected and read by isValidate, so a selection event must have
	 * arrived before Save is pressed.
	 */
	String selectedBankPos, selectedCardReader;
	SessionManager sessionManager;

	EditText hidEt;
	EditText appIdEt;
	EditText saltKeyEt;
	LinearLayout iciciLayout;
	LinearLayout sbiLayout;
	EditText apiKeyEt;
	EditText deliveryBoyMobileEt;

	/**
	 * Leaving by Back sets a shared flag that SettingsMenu.onActivityResult checks to decide
	 * whether it stays open.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Constants.SETTINGSCARDREADERSPAGE_BACKPRESSED = true;
	}

	@Override
	public void onClick(View v) {


		if(bankPOSSp.getSelectedItem().toString().equals("")){
			
		}
		
		if(bankPOSSp.getSelectedItem().toString().equals("")){
			
		}
		// isValidate may already have stored bank keys; the pair and the true flag are stored only
		// when validation passes, and the screen then closes.
		if(isValidate() ){
			sessionManager.storeSettingsData(selectedBankPos, selectedCardReader, true);
			finish();
		}
	}

	
	
	/**
	 * With an MPOS chosen, a card reader must be chosen too. With no MPOS chosen, only Rennetix is
	 * accepted, and it returns before any bank keys are checked or saved. ICICI or POGO requires
	 * HID, APP ID and salt key. SBI or Eze Tap requires an API key and a mobile number. These keys
	 * are stored here, before the caller stores the main settings.
	 */
	private boolean isValidate() {
		
		// Any of the three "Select MPOS" labels means no MPOS is chosen.
		if ( !(selectedBankPos.equals("Select MPOS") ||selectedBankPos.equals("एमपीओएस चुनें") || selectedBankPos.equals("एमपीओएस निवडा"))){
			
			if(selectedCardReader.equals("Select CardReader") || selectedCardReader.equals("कार्ड रीडर चयन करे") || selectedCardReader.equals("कार्ड रीडर निवडा")  ){
				showToastMsg(getResources().getString(R.string.PleaseSelectSmartCardReader));
				return false;
			}
		}else {
			if(selectedCardReader.equals(getResources().getString(R.string.Rennetix))){
				iciciLayout.setVisibility(View.INVISIBLE);
				sbiLayout.setVisibility(View.GONE);
				return true;
			}else {
				showToastMsg(getResources().getString(R.string.BlockedDevice));
				return false;
			}
		}
		
		// The ICICI test runs first, so the reader alone can pick the branch. For example, "SBI
		// Bank" with "POGO Device" asks for HID, APP ID and salt key, not the SBI key.
		if(selectedBankPos.equals("ICICI Bank") || selectedCardReader.equals("POGO Device")|| selectedBankPos.equals("आय सी आय सी आय बँक") || selectedCardReader.equals("पोगो डिव्हाइस")){
			if(isValidateICICIDetails()){
				sessionManager.storeSettingsICICIData(hidEt.getText().toString(), appIdEt.getText().toString(), saltKeyEt.getText().toString());
			}else {
				return false;
			}
		}else if(selectedBankPos.equals("SBI Bank") || selectedCardReader.equals("Eze Tap")|| selectedBankPos.equals("एसबीआय बँक") || selectedCardReader.equals("एझेटॅप") ){
			if(isValidateSBIDetails()){
				sessionManager.storeSettingsSBIData(apiKeyEt.getText().toString(), deliveryBoyMobileEt.getText().toString());
			}else {
				return false;
			}
		}

		// Any other MPOS and reader pair passes with no bank keys checked.
		return true;
	}

	/**
	 * Returns false after a toast for the first empty field, checked in order: API key, then
	 * mobile. Whitespace-only input counts as empty, though values are stored untrimmed.
	 */
	private boolean isValidateSBIDetails() {
		if(apiKeyEt.getText().toString().trim().equals("")){
			showToastMsg(getResources().getString(R.string.Pleaseenterapikey));
		}else if(deliveryBoyMobileEt.getText().toString().trim().equals("")){
			showToastMsg(getResources().getString(R.string.PleaseenterBankRegisteredMobileNo));
		}else{
			return true;
		}
		return false;
	}

	/**
	 * Follows the same pattern as the SBI check, for HID, APP ID and salt key in that order.
	 */
	public Boolean isValidateICICIDetails() {
		if(hidEt.getText().toString().trim().equals("")){
			showToastMsg(getResources().getString(R.string.PleaseenterHID));
		}else if(appIdEt.getText().toString().trim().equals("")){
			showToastMsg(getResources().getString(R.string.PleaseenterAPPID));
		}else if(saltKeyEt.getText().toString().trim().equals("")){
			showToastMsg(getResources().getString(R.string.PleaseenterSaltKe));
		}else {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_cardreaderspage);



		sessionManager = new SessionManager(this);

		saveBtn = findViewById(R.id.saveBtn);
		bankPOSSp = findViewById(R.id.bankPOSSp);
		smartcardReadSp = findViewById(R.id.smartcardReadSp);

		hidEt = findViewById(R.id.hid);
		appIdEt = findViewById(R.id.appid);
		saltKeyEt = findViewById(R.id.saltKey);

		iciciLayout = findViewById(R.id.iciciLL);
		sbiLayout = findViewById(R.id.sbiLL);

		apiKeyEt = findViewById(R.id.api_key);
		deliveryBoyMobileEt = findViewById(R.id.delivery_boymno);



		String[] mpos_options = getResources().getStringArray(
				R.array.mpos_options);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				SettingsCardReadersPage.this,
				android.R.layout.simple_spinner_item, mpos_options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bankPOSSp.setAdapter(adapter);
		
		if(sessionManager.getMPOS() != null){
			// getPosition gives -1 when the saved label is not in the current array, and the
			// spinner then keeps its first item.
			int position = adapter.getPosition(sessionManager.getMPOS());
		    if(position >= 0){
		    	bankPOSSp.setSelection(position);
		    }
		    // When an MPOS was saved, both key panels start hidden here; onItemSelected sets their
		    // final visibility.
		    sbiLayout.setVisibility(View.GONE);
		    iciciLayout.setVisibility(View.GONE);
		}
		

		String[] cardreader_options = getResources().getStringArray(
				R.array.cardreader_options);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<>(
				SettingsCardReadersPage.this,
				android.R.layout.simple_spinner_item, cardreader_options);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		smartcardReadSp.setAdapter(adapter1);
		
		if(sessionManager.getCardReader() != null){
			int position = adapter1.getPosition(sessionManager.getCardReader());
			if(position >= 0){
				smartcardReadSp.setSelection(position);
			}
		}

		// The app id and salt key are restored only when a HID was saved.
		if(sessionManager.getICICIHID() != null){
			hidEt.setText(sessionManager.getICICIHID());
			appIdEt.setText(sessionManager.getICICIAPPID());
			saltKeyEt.setText(sessionManager.getICICISaltKey());
		}

		if(sessionManager.getApiKey() != null){
			apiKeyEt.setText(sessionManager.getApiKey());
			deliveryBoyMobileEt.setText(sessionManager.getDeliveryBoyMNo());
		}

		// Listeners are attached last, after the spinners and saved values are in place.
		saveBtn.setOnClickListener(this);
		bankPOSSp.setOnItemSelectedListener(this);
		smartcardReadSp.setOnItemSelectedListener(this);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Both spinners are read rather than only the one passed in, so a change in either
		// refreshes both fields.
		selectedBankPos = bankPOSSp.getSelectedItem().toString();
		selectedCardReader = smartcardReadSp.getSelectedItem().toString();

		sbiLayout.setVisibility(View.GONE);
		// ICICI wins when both conditions match; anything else hides both panels.
		if(selectedBankPos.equals("ICICI Bank") || selectedCardReader.equals("POGO Device") || selectedBankPos.equals("आय सी आय सी आय बँक") || selectedCardReader.equals("पोगो डिव्हाइस")){
			iciciLayout.setVisibility(View.VISIBLE);
			sbiLayout.setVisibility(View.GONE);
		}else if(selectedBankPos.equals("SBI Bank") || selectedCardReader.equals("Eze Tap")|| selectedBankPos.equals("एसबीआय बँक") || selectedCardReader.equals("एझेटॅप")){
			iciciLayout.setVisibility(View.GONE);
			sbiLayout.setVisibility(View.VISIBLE);
		}else{
			iciciLayout.setVisibility(View.GONE);
			sbiLayout.setVisibility(View.GONE);
		}  
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	
}
