/*
 * Each test starts as a new install through Host.acceptLicence, which runs the launcher and then
 * Accept. Only the last test sets a server and phone number first. Menu choices call the
 * activity's menu callbacks through Host.menu, and then settle, so that any activity or external
 * intent they start is handled.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first-run welcome and the options menu of the login and welcome pages. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest
{
	private final Host host = new Host();

	@Test
	public void firstRunWelcomeShowsTheWelcomePageAndClosesTheLoginPage()
	{
		host.acceptLicence();

		EIWelcomePage welcome = (EIWelcomePage) host.top();
		WebView web = Host.views(welcome.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("file:///android_asset/welcome.html", shadowOf(web).getLastLoadedUrl());
		// A stack of one shows the login page finished when the welcome page opened.
		assertEquals(1, host.stack.size());
		assertEquals(welcome, EIWelcomePage.mEIWelcomePage);
	}

	@Test
	public void optionsMenuSettingsOpensTheSettingsScreen()
	{
		Menu menu = Host.menu(host.acceptLicence(), R.id.settings);
		host.settle();

		// Item order is fixed: info, version, email, settings.
		assertEquals(4, menu.size());
		assertEquals(R.id.info, menu.getItem(0).getItemId());
		assertEquals(R.id.version, menu.getItem(1).getItemId());
		assertEquals("Version 1.0", menu.getItem(1).getTitle().toString());
		assertEquals(R.id.email, menu.getItem(2).getItemId());
		assertEquals(R.id.settings, menu.getItem(3).getItemId());
		assertTrue(host.top() instanceof EIPreferencesActivity);
	}

	@Test
	public void optionsMenuEmailSendsTheLogAttached()
	{
		host.acceptLicence();
		Host.menu(host.top(), R.id.email);
		host.settle();

		// No activity of the app takes the chooser, so Host keeps it in external.
		Intent chooser = host.external.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Problem Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment is android.log on external storage.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "android.log")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void optionsMenuOfTheLoginPage()
	{
		// With a server and phone number stored before launch, accepting the licence leads to the
		// login page instead of the welcome page.
		EIPreferences.setServerAddress(host.app(), "server.example");
		EIPreferences.setPhoneNumber(host.app(), "5550100");
		host.acceptLicence();
		EILoginPage login = (EILoginPage) host.top();

		Host.menu(login, R.id.settings);
		host.settle();
		assertTrue(host.top() instanceof EIPreferencesActivity);

		// The login page is called directly even though settings is on top now.
		Host.menu(login, R.id.email);
		host.settle();
		assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());
	}
}
