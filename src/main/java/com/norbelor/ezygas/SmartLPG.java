/*
 * Supplies an Activity with reusable dialog and toast helpers, plus a LocationManager fetched in
 * onCreate. Each helper builds and shows its dialog at once and leaves the follow-up to the button
 * handlers. Depending on the method, a handler may only close the dialog, finish the activity,
 * broadcast Constants.ACTION_HOME, set the static Constants.BACK_PRESSED flag, or start MainMenu
 * or SmartCardVerify. The radio dialog is held in a field, and myReceiver finishes the activity on
 * any intent delivered to it.
 */
package com.norbelor.ezygas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;

public class SmartLPG extends Activity {
	/**
	 * Set in onCreate from the system location service, so it is null for any code that reads it
	 * before onCreate has run.
	 */
	public LocationManager locationManager;
	public boolean isGPSEnabled = false;
	public boolean isNetworkEnabled = false;
	/**
	 * Holds the dialog built by the latest call to showCustomRadioDialogWithListener; each call
	 * overwrites it.
	 */
	AlertDialog radioDialog;

	public SmartLPG() {
		super();
	}

	/**
	 * Shows errMsg as a long toast, the same as showToastMsg.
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
	 * The dialog ignores back presses and outside taps, so Retry is the only way out and listener
	 * is the sole place to handle the outcome.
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
	 * With setCancelable(false) the user must pick a button: Retry goes to listener and Cancel
	 * goes to cancelclick.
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
	 * The button closes the dialog and then finishes the host activity, so the screen ends once
	 * the message is acknowledged.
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
	 * Nothing here closes the dialog or finishes the activity on a click; that is left to
	 * listener.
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
	 * Same as showCustomAlertDialog, except the button only cancels the dialog and the activity
	 * stays open.
	 */
	public void showCustomAlertDialognew(String titletext, String message,
			String buttontext) {
		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);
		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
					}
				});

		alertDialog.show();

	}

	/**
	 * The dialog is not cancelable, so the caller must keep the returned reference and dismiss it
	 * when the work is done, or it stays on screen.
	 */
	public AlertDialog showCustomProgressDialog(String titletext,
			String detailText) {
		AlertDialog alert;
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
				SmartLPG.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_progressdialog,
				(ViewGroup) findViewById(R.id.layout_root));

		// The custom_progressdialog layout must contain views with the ids title and text, which
		// receive the two arguments.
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
		// -1 means no item starts checked. Listener receives the tapped item's index as which, for
		// example 0 for items[0]. A single-choice list does not close itself on a tap, which is
		// why the dialog is kept in radioDialog.
		builder.setSingleChoiceItems(items, -1, listener);
		radioDialog = builder.create();
		radioDialog.show();

		// Tint the platform dialog's title and divider with the app colour
		int textViewId = radioDialog.getContext().getResources()
				.getIdentifier("android:id/alertTitle", null, null);
		// getIdentifier returns 0 when the platform has no id by that name, and in that case the
		// title is left untinted.
		if (textViewId != 0) {
			TextView tv = radioDialog.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.smart_redcolor));

		}
		int dividerId = radioDialog.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = radioDialog.findViewById(dividerId);
		// The divider is tinted only when the dialog actually has a view with that id.
		if (divider != null) {
			divider.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));
		}

	}

	
	/**
	 * The button closes the dialog, finishes the activity, broadcasts Constants.ACTION_HOME and
	 * sets the static Constants.BACK_PRESSED flag. The flag stays true for every later reader
	 * until something resets it.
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
						sendBroadcast(new Intent()
								.setAction(Constants.ACTION_HOME));
						Constants.BACK_PRESSED = true;
					}
				});

		alertDialog.show();

	}

	/**
	 * context is used only to build the MainMenu intent; the dialog itself is created on this
	 * activity.
	 */
	public void showCustomResponseAlertDialognew(final Context context,
			String titletext, String message, String buttontext) {

		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);
		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();

						 Intent i = new Intent(context, MainMenu.class);
						  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						  i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

						  i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						  // Each setFlags call replaces every flag set before it. After this line
						  // the intent carries only FLAG_ACTIVITY_CLEAR_TASK and
						  // FLAG_ACTIVITY_NEW_TASK, so MainMenu starts as the root of a fresh task
						  // and the old task's activities are cleared.
						  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						  finish();
					}
				});

		alertDialog.show();

	}

	
	/**
	 * The dialog is not cancelable, so the button is the only exit. In order, it broadcasts
	 * ACTION_HOME, opens MainMenu, finishes this activity, closes the dialog and sets
	 * BACK_PRESSED.
	 */
	public void showCustomResponseErrorAlertDialog(String titletext,
			String message, String buttontext) {
		final CustomDialog alertDialog = new CustomDialog(this);
		alertDialog.setTitle(titletext);
		alertDialog.setMessage(message);

		alertDialog.setCancelable(false);
		alertDialog.setButton(buttontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendBroadcast(new Intent()
								.setAction(Constants.ACTION_HOME));
						Intent i = new Intent(getApplicationContext(),
								MainMenu.class);
						startActivity(i);
						finish();
						alertDialog.cancel();
						Constants.BACK_PRESSED = true;

					}

				});

		alertDialog.show();

	}
	
	/**
	 * The button broadcasts ACTION_HOME and sets BACK_PRESSED but does not finish this activity.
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
	 * The dialog is built on the passed context, yet the button handlers call this activity's
	 * sendBroadcast, startActivity and finish. The message and a fixed question are joined by a
	 * blank line: a message "Saved" shows as "Saved", then an empty line, then the question.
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
							// Both buttons first broadcast ACTION_HOME and then finish this
							// activity. Yes leads to SmartCardVerify.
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
							// No leads to MainMenu.
							public void onClick(DialogInterface dialog, int id) {
								sendBroadcast(new Intent()
										.setAction(Constants.ACTION_HOME));
								Intent i = new Intent(context,
										MainMenu.class);
								startActivity(i);
								finish();

							}
						});

		// Builder.show creates and shows the dialog in one step. The dialog is cancelable by
		// default, so a back press dismisses it without running either handler.
		alertDialogBuilder.show();

	}

	public void showToastMsg(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Finishes this activity on any intent delivered to it, whatever the intent's action.
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intnet) {

			finish();
		}

	};

}
