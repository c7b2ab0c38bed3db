package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen and the settings link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Host host = new Host();
	/**
	 * The application context; every preference below is written and read through it.
	 */
	private final Context context = host.app();
	private EIPreferencesActivity settings;

	private void openSettings()
	{
		// acceptLicence returns the activity whose menu holds the settings item, and the settings
		// activity then becomes the top activity.
		Host.menu(host.acceptLicence(), R.id.settings);
		host.settle();
		settings = (EIPreferencesActivity) host.top();
	}

	private Preference pref(String title)
	{
		// Searches the screen's preferences by title, and fails with the missing title rather than
		// returning null.
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (title.contentEquals(screen.getPreference(i).getTitle()))
				return screen.getPreference(i);
		throw new AssertionError(title);
	}

	private void click(String title)
	{
		pref(title).performClick(settings.getPreferenceScreen());
		host.settle();
	}

	private void type(String title, String text)
	{
		// Clicking opens the preference's dialog, then the text is set on its EditText and
		// confirmed.
		click(title);
		((EditTextPreference) pref(title)).getEditText().setText(text);
		host.answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void settingsScreenStoresEachValueAndShowsItAsTheSummary()
	{
		openSettings();

		type("Server", "server.example:3000");
		// The Server field's input connection reports which keyboard it asks for, and that is the
		// text class, not the number class.
		EditorInfo keyboard = new EditorInfo();
		((EditTextPreference) pref("Server")).getEditText().onCreateInputConnection(keyboard);
		assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
		type("Phone Number", "5550100");
		click("Use SSL/TLS");
		click("Use Cisco Jabber");
		click("Log Level");
		// The third entry of the log-level list, which the asserts below expect to be
		// LOG_LEVEL_DEBUG.
		shadowOf(Host.dialog()).clickOnItem(2);
		host.settle();

		assertEquals("server.example:3000", EIPreferences.getServerAddress(context));
		assertEquals("server.example:3000", pref("Server").getSummary().toString());
		assertEquals("5550100", EIPreferences.getPhoneNumber(context));
		assertEquals("5550100", pref("Phone Number").getSummary().toString());
		assertTrue(EIPreferences.SSLEnabled(context));
		assertTrue(EIPreferences.ciscoMobileEnabled(context));
		assertEquals(EILogger.LOG_LEVEL_DEBUG, EIPreferences.getLogLevel(context));
		// The choice updates both the stored level and the logger's static level.
		assertEquals(EILogger.LOG_LEVEL_DEBUG, EILogger.mLogLevel);
	}

	@Test
	public void tickingPinWhileSignedInSaysItAppliesNextLogin()
	{
		openSettings();
		// A signed-in user name is what makes ticking PIN show the next-login notice.
		EILoginPage.mUsername = "alice";

		click("Use PIN Authentication");

		assertTrue(EIPreferences.PINAuthenticationEnabled(context));
		assertEquals("PIN Authentication will be applied on the next login.", shadowOf(Host.dialog()).getMessage().toString());
	}

	@Test
	public void untickingPinClearsMultiUserAndTheCurrentUser()
	{
		EIPreferences.enablePINAuthentication(context, true);
		EIPreferences.enableMultiUser(context, true);
		EIPreferences.setCurrentUser(context, "alice");
		openSettings();
		assertEquals("alice", pref("Current User").getSummary().toString());

		click("Use PIN Authentication");

		assertFalse(EIPreferences.PINAuthenticationEnabled(context));
		assertFalse(EIPreferences.MultiUserEnabled(context));
		assertFalse(((CheckBoxPreference) pref("Allow multiple users")).isChecked());
		assertEquals("", EIPreferences.getCurrentUser(context));
		assertEquals("", pref("Current User").getSummary().toString());
		// Unticking shows no dialog.
		assertNull(Host.dialog());
	}

	@Test
	public void currentUserDialogClearsTheUser()
	{
		EIPreferences.enablePINAuthentication(context, true);
		EIPreferences.setCurrentUser(context, "alice");
		openSettings();

		click("Current User");
		assertEquals("Current user: alice", shadowOf(Host.dialog()).getMessage().toString());
		host.answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals("", EIPreferences.getCurrentUser(context));
	}

	private Intent link(String query)
	{
		// Wraps the given query in a view intent for the settings link.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("extension://EXTENSION/settings?" + query));
	}

	@Test
	public void settingsLinkStoresEachValue()
	{
		// Every setting in one query. The licence screen comes first, and the values are checked
		// after Accept.
		host.start(link("server=server.example:3000&phone-number=5550100&use-ssl=true&use-cisco-mobile=true"
				+ "&log-level=3&multiple-users=true&use-pin=true"));
		assertTrue(host.top() instanceof EIEULAActivity);
		host.tap(Host.view(host.top(), "Accept"));

		assertEquals("server.example:3000", EIPreferences.getServerAddress(context));
		assertEquals("5550100", EIPreferences.getPhoneNumber(context));
		assertTrue(EIPreferences.SSLEnabled(context));
		assertTrue(EIPreferences.ciscoMobileEnabled(context));
		// log-level is taken as a number: 3 is stored and applied to the logger.
		assertEquals(3, EIPreferences.getLogLevel(context));
		assertEquals(3, EILogger.mLogLevel);
		assertTrue(EIPreferences.MultiUserEnabled(context));
		assertTrue(EIPreferences.PINAuthenticationEnabled(context));
	}

	@Test
	public void settingsLinkFalseValuesAndUnknownNames()
	{
		EIPreferences.enableSSL(context, true);
		EIPreferences.enablePINAuthentication(context, true);
		// "false" in any case unticks a box. The unknown name colour is not stored. Settings that
		// are not named keep their defaults: an empty phone number and Cisco off.
		host.start(link("use-ssl=false&use-pin=FALSE&colour=blue&server=s.example"));
		host.tap(Host.view(host.top(), "Accept"));

		assertFalse(EIPreferences.SSLEnabled(context));
		assertFalse(EIPreferences.PINAuthenticationEnabled(context));
		assertEquals("s.example", EIPreferences.getServerAddress(context));
		assertEquals("", EIPreferences.getPhoneNumber(context));
		assertFalse(EIPreferences.ciscoMobileEnabled(context));
		// The default preferences file is named after the package with "_preferences" added.
		assertFalse(context.getSharedPreferences(context.getPackageName() + "_preferences", 0).contains("colour"));
	}
}
