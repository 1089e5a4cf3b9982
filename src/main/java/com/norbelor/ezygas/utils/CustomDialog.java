/*
 * Alert dialog that recolours its title text and title divider with the app's holo_red colour once
 * the dialog's views exist.
 */
package com.norbelor.ezygas.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norbelor.ezygas.R;

public class CustomDialog extends AlertDialog {

	public CustomDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources resources = getContext().getResources();

		int alertTitleColor = resources.getColor(R.color.holo_red);

		// The title and divider ids belong to the platform's internal layout, so they are looked
		// up by name; when a lookup finds no view the matching step is skipped.
		int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");

		View alertTitle = findViewById(alertTitleId);
		if (alertTitle != null) {
			((TextView) alertTitle).setTextColor(alertTitleColor);
		}

		int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");

		View titleDivider = findViewById(titleDividerId);
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(alertTitleColor);
		}
	}
}
