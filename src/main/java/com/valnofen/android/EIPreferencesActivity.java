/*
 * Builds the app's settings screen in code and reacts to some of its changes. onCreate creates
 * each preference through small factory helpers, adds them to one root screen under four
 * categories, then wires dependencies and listeners. Edits to the server, phone number and log
 * level pass through onPreferenceChange, which pushes the log level into EILogger and shows other
 * new values as summaries. Toggling PIN authentication either warns that it applies at next login
 * or clears the multi-user option and the stored current user. A static field exposes the live
 * instance to other classes while it exists.
 */
package com.valnofen.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;

public class EIPreferencesActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener 
{
	public static EIPreferencesActivity preferencesActivity;
	
	/**
	 * Parallel to logValues: the label at index i is shown for the value at index i, and the
	 * chosen value is later parsed as an int log level.
	 */
	private String[] logNames = new String[] { "Error", "Info", "Debug", "Verbose" };
	private String[] logValues = new String[] { "0", "1", "2", "3" };
	
	private EditTextPreference server;
	private CheckBoxPreference sslCheckbox;
	private CheckBoxPreference pinCheckbox;
	private CheckBoxPreference multiuserCheckbox;
	private EditTextPreference phoneNumber;
	private CheckBoxPreference ciscoCheckbox;
	private ListPreference logLevel;
	private UserPreference currentUser;

	/**
	 * Dialog-only preference with no stored value of its own; its summary mirrors the current user
	 * held by EIPreferences, and confirming the dialog clears that user.
	 */
	private class UserPreference extends DialogPreference
	{
		public UserPreference(Context context, String name)
		{
			// A null attribute set is passed because the preference is built in code rather than
			// inflated from XML.
			super(context, null);
			setTitle(name);
			setSummary(EIPreferences.getCurrentUser(getContext()));
		}
		
		@Override
		protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
		{
			builder.setTitle("Clear current user?");
			builder.setMessage("Current user: "+EIPreferences.getCurrentUser(getContext()));
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// Only the positive button clears anything; dismissing or pressing the negative button
			// leaves the stored user as it was.
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				setSummary("");
				EIPreferences.setCurrentUser(getContext(), "");
			}
		}
	}
	
	/**
	 * Each factory marks its preference persistent, so the value is saved under the given key in
	 * the default shared preferences.
	 */
	private EditTextPreference createEditTextPreference(CharSequence title,
			CharSequence summary, String key) 
	{
		EditTextPreference editTextPreference = new EditTextPreference(this);
		editTextPreference.setTitle(title);
		editTextPreference.setSummary(summary);
		editTextPreference.setKey(key);
		editTextPreference.setPersistent(true);

		return editTextPreference;
	}
	
	private CheckBoxPreference createCheckBoxPreference(CharSequence title, CharSequence summary,
			String key) 
	{
		CheckBoxPreference checkboxPreference = new CheckBoxPreference(this);
		checkboxPreference.setTitle(title);
		checkboxPreference.setSummary(summary);
		checkboxPreference.setKey(key);
		checkboxPreference.setPersistent(true);

		return checkboxPreference;
	}
	
	private PreferenceCategory createCategory(CharSequence title) 
	{
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);

		return category;
	}

	private ListPreference createListPreference(CharSequence title, CharSequence summary,
			String key, CharSequence[] entries, CharSequence[] entryValues) 
	{
		ListPreference listPreference = new ListPreference(this);
		listPreference.setTitle(title);
		listPreference.setSummary(summary);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entryValues);
		listPreference.setKey(key);
		listPreference.setPersistent(true);

		return listPreference;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Set before the screen is built so other classes can reach this instance; onDestroy
		// clears it again.
		preferencesActivity = this;

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
	
		CharSequence title, summary;
		String key;
		
		root.addPreference(createCategory("Appliance Settings"));
		
		title = "Server";
		key = EIPreferences.SERVER_ADDRESS;
		// The summary starts as the value already saved under this key, or empty when nothing has
		// been saved.
		server = createEditTextPreference(title, PreferenceManager.getDefaultSharedPreferences(this).getString(key, ""), key);
		server.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		server.getEditText().setTransformationMethod(SingleLineTransformationMethod.getInstance());
		
		root.addPreference(server);

		title = "Use SSL/TLS";
		summary = "use a secure connection";
		key = EIPreferences.USE_SSL;
		sslCheckbox = createCheckBoxPreference(title, summary, key);
		root.addPreference(sslCheckbox);

		root.addPreference(createCategory("PIN Settings"));
		
		title = "Use PIN Authentication";
		summary = "enable authentication using your PIN";
		key = EIPreferences.USE_PIN_AUTHENTICATION;
		pinCheckbox = createCheckBoxPreference(title, summary, key);
		root.addPreference(pinCheckbox);
		
		title = "Allow multiple users";
		summary = "logging out doesn't save your username";
		key = EIPreferences.USE_MULTIUSER;
		multiuserCheckbox = createCheckBoxPreference(title, summary, key);
		root.addPreference(multiuserCheckbox);

		title = "Current User";
		currentUser = new UserPreference(this, title.toString());
		root.addPreference(currentUser);
		
		root.addPreference(createCategory("Phone Settings"));
		
		title = "Phone Number";
		key = EIPreferences.PHONE_NUMBER;
		phoneNumber = createEditTextPreference(title, PreferenceManager.getDefaultSharedPreferences(this).getString(key, ""), key);
		phoneNumber.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		phoneNumber.getEditText().setTransformationMethod(SingleLineTransformationMethod.getInstance());
		
		root.addPreference(phoneNumber);

		title = "Use Cisco Jabber";
		summary = "handle calls using the Cisco Jabber app";
		key = EIPreferences.USE_CISCO_MOBILE;
		ciscoCheckbox = createCheckBoxPreference(title, summary, key);
		root.addPreference(ciscoCheckbox);
		
		root.addPreference(createCategory("Logging"));
	
		title = "Log Level";
		summary = "the type of messages to log";
		key = EIPreferences.LOG_LEVEL;
		logLevel = createListPreference(title, summary, key, logNames, logValues);
		root.addPreference(logLevel);
	
		setPreferenceScreen(root);
		
		// These are set after the preferences were added to the root screen, so the PIN key can be
		// found in the same hierarchy; both entries are disabled while the PIN checkbox is
		// unchecked.
		multiuserCheckbox.setDependency(EIPreferences.USE_PIN_AUTHENTICATION);
		currentUser.setDependency(EIPreferences.USE_PIN_AUTHENTICATION);
		server.setOnPreferenceChangeListener(this);
		currentUser.setOnPreferenceChangeListener(this);
		phoneNumber.setOnPreferenceChangeListener(this);
		logLevel.setOnPreferenceChangeListener(this);
		pinCheckbox.setOnPreferenceClickListener(this);
	}
	
	public boolean onPreferenceChange(Preference pref, Object newValue) 
	{
		// The log level takes effect immediately; every other listened-to preference just shows
		// its new text as the summary, e.g. a server edit to "host:8443" becomes the summary
		// "host:8443".
		if (pref.equals(logLevel))
			EILogger.mLogLevel = Integer.parseInt((String)newValue);
		else
			pref.setSummary((CharSequence)newValue);
		// Returning true lets the new value be saved.
		return true;
	}

	public boolean onPreferenceClick(Preference pref) {
		// The click listener runs after the checkbox has already toggled, so isChecked is the new
		// state.
		if (pinCheckbox.isChecked())
		{
			// The notice is shown only when someone is logged in, since the change can only matter
			// at their next login.
			if (EILoginPage.mUsername != null && EILoginPage.mUsername.length() > 0)
			{
				AlertDialog builder = new AlertDialog.Builder(this).create();		
				builder.setMessage("PIN Authentication will be applied on the next login.");
				builder.setCancelable(false);
				builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
				builder.show();
			}
		}
		else
		{
			// Turning PIN off also drops multi-user mode and forgets the stored current user.
			multiuserCheckbox.setChecked(false);
			currentUser.setSummary("");
			EIPreferences.setCurrentUser(this, "");
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleared only if the field still points here, so a newer instance created before this one
		// is destroyed keeps its reference.
		if (preferencesActivity == this)
			preferencesActivity = null;
	}
}
