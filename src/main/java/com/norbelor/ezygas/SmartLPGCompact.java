/*
 * Provides the same kind of dialog and toast helpers as SmartLPG, but for an AppCompatActivity,
 * and shares Constants.ACTION_HOME and the static Constants.BACK_PRESSED flag with it. Each helper
 * shows its dialog at once and leaves the follow-up to the button handlers. Several handlers
 * differ from SmartLPG's methods of the same name. Here the response dialogs never start MainMenu,
 * and the error dialog neither finishes the activity nor calls setCancelable(false).
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;

public class SmartLPGCompact extends AppCompatActivity {
	/**
	 * Null until onCreate fills it from the location service.
	 */
	public LocationManager locationManager;
	public boolean isGPSEnabled = false;
	public boolean isNetworkEnabled = false;
	/**
	 * The latest dialog from showCustomRadioDialogWithListener, overwritten on each call.
	 */
	AlertDialog radioDialog;

	public SmartLPGCompact() {
		super();
	}

	

	/**
	 * Same long toast as showToastMsg.
	 */
	public void displayPogoErrorMsg(String errMsg) {
		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		
	}

	/**
	 * Retry is the only way out, since the dialog ignores back presses and outside taps.
	 */
	public void showAlertDialogWithPSTVAButton(
			final android.content.DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Click Retry").setCancelable(false)
				.setPositiveButton("Retry", listener);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Both outcomes reach the caller: Retry goes to listener and Cancel goes to cancelclick.
	 */
	public void showAlertDialogWithPSTVAndNGTVButtons(
			final android.content.DialogInterface.OnClickListener listener,
			final android.content.DialogInterface.OnClickListener cancelclick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Click Retry or Cancel").setCancelable(false)
				.setPositiveButton("Retry", listener)
				.setNegativeButton("Cancel", cancelclick);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The button closes the dialog and then finishes the activity.
	 */
	public void showCustomAlertDialog(String titletext, String message,
			String buttontext) {
		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);

		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						finish();
					}
				});

		alertDialog.show();

	}

	/**
	 * Nothing here closes the dialog or finishes the activity; listener decides both.
	 */
	public void showCustomAlertDialogWithListener(String titletext,
			String message, String buttontext,
			final DialogInterface.OnClickListener listener) {

		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);

		alertDialog.setButton(buttontext, listener);

		alertDialog.show();

	}

	/**
	 * The dialog is not cancelable, so the caller must keep the returned dialog and dismiss it.
	 * The inflated layout needs views with the ids title and text.
	 */
	public AlertDialog showCustomProgressDialog(String titletext,
			String detailText) {
		AlertDialog alert;
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
				SmartLPGCompact.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_progressdialog,
				(ViewGroup) findViewById(R.id.layout_root));

		TextView title_txt = layout.findViewById(R.id.title);
		title_txt.setText(titletext);

		TextView text = layout.findViewById(R.id.text);
		text.setText(detailText);

		myAlertDialog.setView(layout);
		myAlertDialog.setCancelable(false);
		alert = myAlertDialog.create();
		alert.show();

		return alert;

	}

	public void showCustomRadioDialogWithListener(String titletext,
			final CharSequence[] items, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titletext);
		builder.setCancelable(true);
		// -1 leaves every item unchecked. A tap passes its index to listener as which without
		// closing the list, which is why the dialog is kept in radioDialog.
		builder.setSingleChoiceItems(items, -1, listener);
		radioDialog = builder.create();
		radioDialog.show();

		// Tint the platform dialog's title and divider with the app colour
		int textViewId = radioDialog.getContext().getResources()
				.getIdentifier("android:id/alertTitle", null, null);
		// A 0 id means the platform has no title view by that name, so tinting is skipped.
		if (textViewId != 0) {
			TextView tv = radioDialog.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.smart_redcolor));

		}
		int dividerId = radioDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = radioDialog.findViewById(dividerId);
		// The divider is tinted only when a view with that id exists.
		if (divider != null) {
			divider.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));
		}

	}

	
	/**
	 * The button only closes the dialog and finishes the activity. Unlike SmartLPG's method of the
	 * same name, it sends no broadcast and leaves BACK_PRESSED unchanged.
	 */
	public void showCustomResponseAlertDialog(String titletext, String message,
			String buttontext) {
		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);

		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						finish();
					}
				});

		alertDialog.show();

	}


	
	/**
	 * The button broadcasts ACTION_HOME, closes the dialog and sets BACK_PRESSED, but the activity
	 * stays open. setCancelable(false) is not called here.
	 */
	public void showCustomResponseErrorAlertDialog(String titletext,
			String message, String buttontext) {
		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);

		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendBroadcast(new Intent()
								.setAction(Constants.ACTION_HOME));
						alertDialog.cancel();
						Constants.BACK_PRESSED = true;

					}

				});

		alertDialog.show();

	}
	
	/**
	 * The broadcast goes out before the dialog closes and the flag is set. The activity is not
	 * finished.
	 */
	public void showCustomResponseSuccessAlertDialog(String titletext,
			String message, String buttontext) {
		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);

		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendBroadcast(new Intent()
								.setAction(Constants.ACTION_HOME));
						
						alertDialog.cancel();
						Constants.BACK_PRESSED = true;
						
					}
				});

		alertDialog.show();

	}


	/**
	 * The dialog is built on context, while the handlers act on this activity. The message gets a
	 * blank line and then the issue-new-card question appended.
	 */
	public void showCustomResponseSuccessAndSmartAlertDialog(
			final Context context, String message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		alertDialogBuilder.setTitle(getResources().getString(
				R.string.EZYGASCard));

		alertDialogBuilder
				.setMessage(
						message
								+ "\n\n"
								+ getResources()
										.getString(
												R.string.DoyouwanttoissuenewEZYGAScard))
				.setPositiveButton(getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							// Yes broadcasts ACTION_HOME, opens SmartCardVerify and then finishes
							// this activity.
							public void onClick(DialogInterface dialog, int id) {
								sendBroadcast(new Intent()
										.setAction(Constants.ACTION_HOME));
								Intent i = new Intent(context,
										SmartCardVerify.class);
								startActivity(i);
								
								finish();

							}
						})
				.setNegativeButton(getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							// No starts no activity. It broadcasts ACTION_HOME, sets BACK_PRESSED
							// and finishes this activity.
							public void onClick(DialogInterface dialog, int id) {
								sendBroadcast(new Intent()
										.setAction(Constants.ACTION_HOME));
								Constants.BACK_PRESSED = true;
								finish();
								

							}
						});

		// The dialog is cancelable by default, so back dismisses it without running either
		// handler.
		alertDialogBuilder.show();

	}

	public void showToastMsg(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
