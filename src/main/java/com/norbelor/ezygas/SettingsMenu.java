/*
 * Opens the general settings page or the card reader settings page for a result, and closes itself
 * when a page returns unless either page's Back flag is set.
 */
package com.norbelor.ezygas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norbelor.ezygas.utils.Constants;

public class  SettingsMenu extends SmartLPG implements View.OnClickListener{
	Button settingsButton, cardReadersButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Neither the request code nor the result code is checked. For example, a card reader page
		// closed by Save leaves its flag unchanged, and if both flags are false the menu finishes
		// too.
		if(Constants.SETTINGSPAGE_BACKPRESSED == false && Constants.SETTINGSCARDREADERSPAGE_BACKPRESSED == false)
			finish();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.settingsBtn1:
			intent = new Intent(SettingsMenu.this, SettingsPage.class);
			startActivityForResult(intent, 1);
			break;
			
		case R.id.cardReadersBtn1:
			intent = new Intent(SettingsMenu.this, SettingsCardReadersPage.class);
			startActivityForResult(intent, 1);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_menu);
		
		settingsButton = findViewById(R.id.settingsBtn1);
		cardReadersButton = findViewById(R.id.cardReadersBtn1);
		
		settingsButton.setOnClickListener(this);
		cardReadersButton.setOnClickListener(this);
	}

}
