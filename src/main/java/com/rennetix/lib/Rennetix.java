/*
 * Static fields carry state between pieces: signatureView and preferences are filled from
 * MosCallback, and handlers reach the controller through Controller.instance. The signature flow
 * is hidden pad, then Done, which turns the drawing into PNG bytes for the controller and posts
 * UPDATE_TC; the account dialog hands the chosen type to one of three controller handlers.
 */
package com.rennetix.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The SDK's screens inside the host's: the signature pad, the account choice, and its error texts. */
public class Rennetix {

	static View signatureView;
	static SharedPreferences preferences;
	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final Map<String, String> ERRORS = new HashMap<String, String>();

	static {
		ERRORS.put("MD17", "No internet connection.");
		ERRORS.put("MD19", "Unable to connect to the card reader.");
		ERRORS.put("MD21", "Please change your password.");
		ERRORS.put("MD23", "Transaction failed.");
		ERRORS.put("MD38", "Card reader not found.");
		ERRORS.put("MD39", "No USB card reader attached.");
		ERRORS.put("MD42", "Transaction timed out.");
		ERRORS.put("MD43", "Transaction status unknown, please check Transaction History.");
		ERRORS.put("MD47", "Location lookup is not supported on this device.");
		ERRORS.put("MD48", "Serial card reader is not supported on this device.");
	}

	private final Context context;

	Rennetix(Context context) {
		this.context = context;
	}

	static String getErrorMessage(String code) {
		String message = ERRORS.get(code);
		// Never null: an unknown code reads as "Error " plus the code, so "MD99" gives "Error
		// MD99".
		return message == null ? "Error " + code : message;
	}

	/** Asks the holder's account type (the controller's list) and passes the choice to the controller. */
	void showAccountSelection(Set accounts) {
		final Controller controller = Controller.instance;
		// Labels come from controller.getAccount(); the clicked index maps back into that same
		// array.
		final String[] types = controller.getAccount();
		// Not cancelable, so the dialog only closes through a choice.
		new AlertDialog.Builder(context).setTitle("Select account").setCancelable(false)
				.setItems(types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ("saving".equals(types[which])) {
							controller.handleButtonSaving();
						} else if ("current".equals(types[which])) {
							controller.handleButtonCurrent();
						} else {
							// Anything that is neither saving nor current counts as checking.
							controller.handleButtonChecking();
						}
					}
				}).show();
	}

	/** The signature pad (hidden until asked for) with its Done button, which sends the signature. */
	View createSignatureView(int penColor, int buttonColor) {
		final SignaturePad pad = new SignaturePad(context, penColor);
		Button done = new Button(context);
		done.setText("Done");
		done.setTextColor(Color.WHITE);
		done.setBackgroundColor(buttonColor);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The PNG is taken before the path is reset, else a blank image would be sent; the
				// pad is cleared for the next signature before UPDATE_TC is posted.
				signatureView.setVisibility(View.GONE);
				Controller.instance.setSignatureBytes(pad.toPng());
				pad.path.reset();
				pad.invalidate();
				Controller.instance.sendPost(ConnectionManager.PostType.UPDATE_TC);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		// Height 0 with weight 1 lets the pad take all the space above the button.
		layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(done);
		layout.setVisibility(View.GONE);
		return layout;
	}

	static class SignaturePad extends View {
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignaturePad(Context context, int penColor) {
			super(context);
			paint.setColor(penColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_DOWN starts a new stroke; every other action, moves and lifts alike, extends
			// it with a straight line.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
			} else {
				path.lineTo(event.getX(), event.getY());
			}
			invalidate();
			return true;
		}

		byte[] toPng() {
			// Math.max keeps the size at least 1x1, since createBitmap throws on zero width or
			// height before layout.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// White fill, since an ARGB_8888 bitmap starts transparent.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			return png.toByteArray();
		}
	}
}
