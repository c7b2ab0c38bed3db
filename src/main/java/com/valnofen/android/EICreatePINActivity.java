/*
 * Lets a user set a PIN on a screen built in code, with two masked PIN fields and Submit and
 * Dismiss buttons. Submit checks that both entries are filled and equal, then sends the PIN to the
 * server's set_pin address. On an "ok" reply it records EILoginPage.mUsername as the current user;
 * when the success dialog is dismissed, it clears the session cookie and opens EITabActivity. Each
 * failure shows a non-cancelable dialog and leaves the screen open for another try. The static
 * THIS points to the latest created instance and serves as the context for requests and dialogs.
 */
package com.valnofen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class EICreatePINActivity extends Activity {
	//-----------------------------------------------------------------------------------------------------------------------------------
	private static EICreatePINActivity THIS;
	//-----------------------------------------------------------------------------------------------------------------------------------
	private final String CLASS = "EICreatePINActivity";
	//-----------------------------------------------------------------------------------------------------------------------------------
	private EditText mPIN1;
	/**
	 * Both fields use the phone keypad and hide typed characters; their texts are compared on
	 * submit.
	 */
	private EditText mPIN2;
	//-----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);

			// Stored first so the touch listeners can use it as the request and dialog context.
			THIS = this;
			EILogger.logDebugMessage(CLASS, "OnCreate","Entered.");

			// The stored current user is reset on entry and is set again only after the server
			// accepts a PIN.
			EIPreferences.setCurrentUser(this, "");
			//---- create a new vertical layout to hold the PIN entries -----
			LinearLayout vert_ll = new LinearLayout(this);	
			// Add padding 10px to left and right
			vert_ll.setPadding(10, 0, 10, 0);
			vert_ll.setOrientation(LinearLayout.VERTICAL);
			{
				// First PIN entry
				TextView login_label_pin1 = new TextView(this);
				login_label_pin1.setText("Enter PIN");
				login_label_pin1.setTextColor(Color.WHITE);
				// Text size is in scaled pixels, while the padding values are raw pixels.
				login_label_pin1.setTextSize(22);
				login_label_pin1.setPadding(0, 20, 0, 10);
				vert_ll.addView(login_label_pin1);
			}
			{
				mPIN1 = new EditText(this);
				mPIN1.setInputType(InputType.TYPE_CLASS_PHONE);
				mPIN1.setTransformationMethod(PasswordTransformationMethod.getInstance());
				vert_ll.addView(mPIN1);
			}
			{
				// second PIN entry.
				TextView login_label_pin2 = new TextView(this);
				login_label_pin2.setText("Re-Enter PIN");
				login_label_pin2.setTextColor(Color.WHITE);
				login_label_pin2.setTextSize(22);
				login_label_pin2.setPadding(0, 20, 0, 10);
				vert_ll.addView(login_label_pin2);
			}
			{
				mPIN2 = new EditText(this);
				mPIN2.setInputType(InputType.TYPE_CLASS_PHONE);
				mPIN2.setTransformationMethod(PasswordTransformationMethod.getInstance());
				vert_ll.addView(mPIN2);
			}
			{
				//---- create a new horizontal linear layout for the buttons -----"
				LinearLayout hort_ll = new LinearLayout(this);	
				hort_ll.setOrientation(LinearLayout.HORIZONTAL);
				hort_ll.setPadding(0, 20, 0, 0);
				hort_ll.setGravity(Gravity.CENTER_HORIZONTAL);
				{
					Button submit_button = new Button(this);
					submit_button.setText("Submit");
					// Touch listeners rather than click listeners; both act on ACTION_UP and
					// return false, so the button still handles the touch itself.
					submit_button.setOnTouchListener(onSubmitTouched);
					hort_ll.addView(submit_button);
				}
				{
					Button dismiss_button = new Button(this);
					dismiss_button.setText("Dismiss");
					dismiss_button.setOnTouchListener(onDismissTouched);
					hort_ll.addView(dismiss_button);
				}
				vert_ll.addView(hort_ll);
			}
			// Set the contentView of the layout
			setContentView(vert_ll);
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "onCreate","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
	}
	//------------------------------------------- creates listener classes --------------------------------------------------------------
	View.OnTouchListener onSubmitTouched = new View.OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			try
			{
				// Only the finger-up event submits, so one tap sends one request.
				if ( event.getAction() == MotionEvent.ACTION_UP )
			    {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before any dialog is shown.
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

					// An empty field ends the handler with no dialog and no request.
					if (mPIN1.getText().length() == 0 || mPIN2.getText().length() == 0)
						return false;

					// Check that both PINs match.
					if (mPIN1.getText().toString().equals(mPIN2.getText().toString())) {
						// URLEncoder escapes symbols the phone keypad allows, so a PIN "12#4" is
						// sent as "12%234".
						String url       = "http://" + EIPreferences.getServerAddress(v.getContext())+
								"/accounts/set_pin?pin=" + URLEncoder.encode(mPIN1.getText().toString(), "UTF-8");
						// Blocking call on the thread that delivers the touch event; the whole
						// reply is read into a string below.
						EIURLResult result = EIURLConnection.sendSynchronousRequest(EICreatePINActivity.THIS,url,false, true);
						if (result.getResultCode() == EIURLResult.SUCCESS) {
							AlertDialog alert_dialog;
							String response_str = EIURLConnection.Stream2String(result.getInputStream());
							// Any reply other than "ok", compared without case, counts as a
							// failure and is shown as the dialog text.
							if (response_str.equalsIgnoreCase("ok")) {
								EILogger.logDebugMessage(CLASS, "onSubmitTouched.onTouch","Created PIN for user "+EILoginPage.mUsername);

								// Remember the user the PIN was created for.
								EIPreferences.setCurrentUser(v.getContext(), EILoginPage.mUsername);
								alert_dialog = new AlertDialog.Builder(EICreatePINActivity.THIS).create();
								alert_dialog.setCancelable(false);
								alert_dialog.setTitle    ("Success!");
								alert_dialog.setMessage  ("PIN creation was successful.");
								// Back cannot cancel the dialog, so Dismiss is the only way on,
								// and it leads to the tab screen.
								alert_dialog.setButton   ("Dismiss", 
										new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) {
										startEITabActivity();
									} 
								} );
								alert_dialog.show();

							} else {
								alert_dialog = new AlertDialog.Builder(EICreatePINActivity.THIS).create();
								alert_dialog.setCancelable(false);
								alert_dialog.setTitle    ("PIN creation failed.");
								alert_dialog.setMessage  (response_str);
								// Empty handler: the button only closes the dialog, and the user
								// stays on this screen.
								alert_dialog.setButton   ("Dismiss", 
										new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) {
									} 
								} );
								alert_dialog.show();
							}
						} else { 
							// Reached for any non-success result code, not only when no reply
							// arrives.
							EILogger.logErrorMessage(CLASS, "onSubmitTouched.onTouch","PIN creation failed for user "+EILoginPage.mUsername+".  No response from server");
							AlertDialog alert_dialog = new AlertDialog.Builder(EICreatePINActivity.THIS).create();
							alert_dialog.setCancelable(false);
							alert_dialog.setTitle    ("Error");
							alert_dialog.setMessage  ("No response from the server.");
							alert_dialog.setButton   ("Dismiss", 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) {
								} 
							} );
							alert_dialog.show();
						}
					} else {
						// Mismatched entries send nothing to the server.
						AlertDialog alert_dialog = new AlertDialog.Builder(EICreatePINActivity.THIS).create();
						alert_dialog.setCancelable(false);
						alert_dialog.setTitle    ("Error");
						alert_dialog.setMessage  ("PIN's do not match.");
						alert_dialog.setButton   ("Dismiss", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {
							} 
						} );
						alert_dialog.show();
					}
				}
			}
			catch(Exception e) 
			{
				EILogger.logErrorMessage(CLASS, "onSubmitTouched.onTouch","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
			}
			return false;
		}
	};
	View.OnTouchListener onDismissTouched = new View.OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			try
			{
				if ( event.getAction() == MotionEvent.ACTION_UP )
			    {
					// Dismiss closes the screen without setting a PIN; the current user stays as
					// reset in onCreate.
					finish();
				}
			}
			catch(Exception e) 
			{
				EILogger.logErrorMessage(CLASS, "onDismissTouched.onTouch","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
			}
			return false;
		}
	};
	//------------------------------------------------------------------------------------------------------------------------------------------
	private void startEITabActivity()
	{
		// Clear out the cookie.
		EIURLConnection.mCookie = null;
		// With the cookie cleared, lookups that need EIURLConnection.mCookie, such as those in
		// EIBroadcastReceiver, return null until a new cookie is set.
		Intent action_intent = new Intent(EICreatePINActivity.this, EITabActivity.class);
		startActivity(action_intent);
		// finish removes this screen, so Back from the tab screen does not return to it.
		finish();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------
}
