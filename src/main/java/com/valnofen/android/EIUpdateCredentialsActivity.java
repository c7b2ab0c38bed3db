/*
 * Shows a form asking for a new password, a new PIN, or both, as selected by the intent's expiry
 * flags, and posts the entries URL-encoded to the server's /users/update/<userid> with Basic
 * credentials. The server's HTML reply is scanned for a validation error, whose first message is
 * shown in an alert. On acceptance it stores the new password in EILoginPage, drops the session
 * cookie so the next request re-authenticates, and replaces itself with EITabActivity, passing on
 * any url extra. Submission is triggered by the button or by Enter in the last confirmation field.
 */
package com.valnofen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class EIUpdateCredentialsActivity extends Activity implements View.OnClickListener, View.OnKeyListener {
	
	/**
	 * Set once from the intent in onCreate. The two flags decide which field pairs exist, and the
	 * fields for a false flag stay null, so submit tests a flag before reading its fields.
	 */
	private boolean updatePassword;
	private boolean updatePIN;
    
	private EditText password;
	private EditText verifyPassword;
	
	private EditText PIN;
	private EditText verifyPIN;
	
	/**
	 * Appends a row of label and edit field to the table and returns the field. Every field is
	 * masked by PasswordTransformationMethod, so PIN entries are hidden too.
	 */
	private EditText addField(String label, String hint, int inputType, TableLayout table) {
		
		TableRow template = new TableRow(this);
		template.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(18f);
        
		EditText editField = new EditText(this);
		editField.setHint(hint);
		editField.setInputType(inputType);
		editField.setTransformationMethod(new PasswordTransformationMethod());
		
		template.addView(labelView);
		template.addView(editField);
		table.addView(template);
		
		return editField;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Both flags default to false; with neither set, the screen holds only the Submit button
		// and an empty form is posted.
		updatePIN = getIntent().getBooleanExtra("com.valnofen.PIN_expired", false);
		updatePassword = getIntent().getBooleanExtra("com.valnofen.password_expired", false);
		
		setTitle("Please update your credentials");
		
		TableLayout table = new TableLayout(this);
		
		ScrollView scroll = new ScrollView(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setPadding(20, 20, 20, 20);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		if (updatePassword) {
			
			password = addField("Password: ", "Enter new password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, table);	
			verifyPassword = addField("Confirm: ", "Confirm new password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, table);
			// Only the confirmation fields listen for keys, so Enter in them can submit the form.
			verifyPassword.setOnKeyListener(this);
		}
		
		if (updatePIN) {
			
			PIN = addField("PIN: ", "Enter new PIN", InputType.TYPE_CLASS_PHONE, table);	
			verifyPIN = addField("Confirm: ", "Confirm new PIN", InputType.TYPE_CLASS_PHONE, table);
			verifyPIN.setOnKeyListener(this);
		}
		
		Button submitButton = new Button(this);
		submitButton.setText("Submit");
		submitButton.setOnClickListener(this);
		submitButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Column 1 holds the edit fields, so they stretch to fill the width left by the labels.
        table.setColumnStretchable(1, true);
		
		layout.addView(table);
		layout.addView(submitButton);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		scroll.addView(layout);
		setContentView(scroll);
	}

	@Override
	public void onClick(View v) {
		
		submit();
	}
	
	/**
	 * Forwards any url extra, which sendSynchronousRequest may have set to a post-redirect URL,
	 * and finishes this activity so it is not left on the back stack.
	 */
	private void startTabActivity() {
		
		try {
			Intent newIntent = new Intent().setClass(this, EITabActivity.class);
			if (getIntent() != null && getIntent().getStringExtra("com.valnofen.url") != null) {
				EILogger.logDebugMessage("EIUpdatePasswordActivity", "startTabActivity", getIntent().getStringExtra("com.valnofen.url"));
				newIntent.putExtra("com.valnofen.url", getIntent().getStringExtra("com.valnofen.url"));
			}
			
			startActivity(newIntent);
			finish();
			
		} catch (Exception e) {
			EILogger.logErrorMessage("EIUpdatePasswordActivity", "startTabActivity", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		}
	}
	
	/**
	 * The alert cannot be cancelled with Back; the OK button only dismisses it.
	 */
	private void showAlert(String message) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setPositiveButton("OK", null);
		alert.setCancelable(false);

		alert.setMessage(message);

		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	@SuppressWarnings("deprecation")
	private void submit() {
		
		String url = new String((EIPreferences.SSLEnabled(this) ? "https://" : "http://") + EIPreferences.getServerAddress(this) + "/users/update/" + getIntent().getIntExtra("com.valnofen.userid", 0));
		
		HttpParams params = new BasicHttpParams();
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");
		HttpPost postRequest = new HttpPost(url);
			    
	    postRequest.addHeader("device-number", EIPreferences.getPhoneNumber(this));
				    
	    // Always uses Basic credentials from the login page and never the session cookie.
	    String credentials = EILoginPage.mUsername + ":" + EILoginPage.mPassword;

		String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		
		postRequest.addHeader("Authorization", "Basic " + auth);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (updatePassword) {
			
			// Only emptiness is checked here; both entries are posted, and the server is given the
			// confirmation value alongside the new one.
			if (password.getText().length() == 0 || verifyPassword.getText().length() == 0) {
				
				showAlert("Please provide a new password.");
				return;
				
			} else {
				
				nameValuePairs.add(new BasicNameValuePair("user[password]", password.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("user[password_confirmation]", verifyPassword.getText().toString()));
			}

		}
		
		if (updatePIN) {
			
			if (PIN.getText().length() == 0 || verifyPIN.getText().length() == 0) {
				
				showAlert("Please provide a new PIN.");
				return;
			} else {
				
				nameValuePairs.add(new BasicNameValuePair("user[pin]", PIN.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("user[pin_confirmation]", verifyPIN.getText().toString()));
			}
		}
		
		try {
			// Encodes the pairs as UTF-8 form data, e.g. "user[pin]" is sent as
			// "user%5Bpin%5D=...".
			postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
		} catch (UnsupportedEncodingException e2) {
			
			EILogger.logErrorMessage("EIUpdateCredentialsActivity", "submit", "Couldn't submit updated credentials.", e2);
			showAlert("Couldn't submit updated credentials. Please try again.");
			return;
		}
		
		// A registry is built for each submit, unlike the shared one in EIURLConnection.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		HttpClient httpClient = new DefaultHttpClient(mgr, params);
		
		try {
			HttpResponse response = httpClient.execute(postRequest);
			
			InputStream is = response.getEntity().getContent();
			String html = EIURLConnection.Stream2String(is);
			
			// Show the first server-side validation error, if any
			int index = html.indexOf("errorExplanation");
			if (index > 0) {
				// The 8 added characters skip the "<ul><li>" tag itself. For
				// "errorExplanation...<ul><li>Too short</li>" the alert shows "Too short".
				int start = html.indexOf("<ul><li>", index) + 8;
				int end = html.indexOf("</li>", start);
				showAlert(html.substring(start, end));
				return;
			}
			
			// A refusal without validation errors, such as a failed authorization
			if (response.getStatusLine().getStatusCode() >= 400) {
				showAlert("Couldn't submit updated credentials. Please try again.");
				return;
			}
			
		} catch (ClientProtocolException e) {
			
			EILogger.logErrorMessage("EIUpdateCredentialsActivity", "submit", "Couldn't submit updated credentials.", e);
			showAlert("Couldn't submit updated credentials. Please try again.");
			return;
		} catch (IOException e) {
			EILogger.logErrorMessage("EIUpdateCredentialsActivity", "submit", "Couldn't submit updated credentials.", e);
			showAlert("Couldn't submit updated credentials. Please try again.");
			return;
		} finally {
			// Runs on every path, including the early returns after an alert, so the manager's
			// connections are released.
			mgr.shutdown();
		}
		
		// Update the static login page password
		if (updatePassword)
			EILoginPage.mPassword = password.getText().toString();
		
		// With the cookie gone, the next request sends Basic credentials, including any password
		// just stored above.
		EIURLConnection.removeSessionCookie(this);
		startTabActivity();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Acts on the key-down of Enter only. When a PIN is being updated, only the PIN
		// confirmation field submits; otherwise the password confirmation field, the only other
		// listener, does. Returning false lets the key event carry on to the view.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			if (updatePIN == false || v.equals(verifyPIN))
				submit();	
		}
		
		return false;
	}
}
