/*
 * Drives the app through Host and the ExtensionServer stub. A test signs ann in, which starts the
 * server. The server raises an alert, and Host delivers it as a RECEIVE broadcast with badge "4".
 * Assertions then check the activity stack, the home-screen widget's views and the server's
 * delivery records. The @After method stops the server after each test.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valnofen.stub.ExtensionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** A push alert and the alert dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();
	/**
	 * Set by placeWidget before sign-in, so the widget updates caused by the push reach this
	 * widget.
	 */
	private int widget;

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Places the widget first so the push has a widget to update, and returns the alert so tests
	 * can compare the server's record of it.
	 */
	private ExtensionServer.Alert signInThenPush() throws Exception
	{
		widget = host.placeWidget();
		host.signedIn(server, "", "ann", "ann-pass");
		ExtensionServer.Alert alert = server.raise("ann", "Lab Results", "Sodium 120 for bed 7", "chime.wav");
		host.push(alert, "4");
		return alert;
	}

	private String widgetText(int id)
	{
		TextView view = host.widget(widget).findViewById(id);
		// "(hidden)" lets an assertion tell a hidden view apart from one that shows empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	@Test
	public void pushAlertClosesOpenPagesShowsTheAlertSetsTheBadgeAndPlaysItsSound() throws Exception
	{
		widget = host.placeWidget();
		host.signedIn(server, "", "ann", "ann-pass");
		EITabActivity tabs = (EITabActivity) host.top();
		// Opens settings over the tabs, so the push has more than one page to close.
		Host.menu(EIWorkflowPage.mEIWorkflowPage, R.id.settings);
		host.settle();
		EIPreferencesActivity settings = (EIPreferencesActivity) host.top();

		host.push(server.raise("ann", "Lab Results", "Sodium 120 for bed 7", "chime.wav"), "4");

		assertTrue(settings.isDestroyed());
		assertTrue(tabs.isDestroyed());
		assertNull(EIWorkflowPage.mEIWorkflowPage);
		EIAlertDialog alert = (EIAlertDialog) host.top();
		// endsWith leaves the dialog's earlier lines unchecked and fixes only the message and the
		// two buttons, in order.
		assertTrue(Host.screen(alert.getWindow().getDecorView()).endsWith("Sodium 120 for bed 7\n[Close]\n[View]\n"));
		assertEquals("4", widgetText(R.id.appwidget_badge_small));
		// The alert names "chime.wav", and the player is expected to get the raw resource "chime".
		assertEquals(DataSource.toDataSource(host.app(), Uri.parse("android.resource://com.valnofen.android/raw/chime")), host.played.get(0).getDataSource());
	}

	@Test
	public void alertDialogCloseRecordsDeliveryAndSetsTheWidgetTitle() throws Exception
	{
		ExtensionServer.Alert alert = signInThenPush();
		// After Close, the stub's undelivered count for ann's "Lab Results" is expected to fall by
		// one, from 3 to 2.
		assertEquals(3, server.undelivered(server.users.get("ann"), "Lab Results"));

		host.tap(Host.view(host.top(), "Close"));

		assertTrue(alert.delivered);
		// Host pushed these as "mdt-" and "dsid-" plus the id, so the server holding them shows
		// the app sent them back unchanged.
		assertEquals("mdt-" + alert.id, alert.mdt);
		assertEquals("dsid-" + alert.id, alert.dsid);
		assertEquals(2, server.undelivered(server.users.get("ann"), "Lab Results"));
		// The expected title keeps its trailing space.
		assertEquals("Lab Results ", widgetText(R.id.appwidget_text_title));
		assertEquals("Sodium 120 for bed 7", widgetText(R.id.appwidget_text_subtitle));
		assertTrue(host.top() instanceof EITabActivity);
	}

	@Test
	public void alertDialogViewOpensTheLinkInTheWorkflowPage() throws Exception
	{
		signInThenPush();
		host.tap(Host.view(host.top(), "View"));

		EITabActivity tabs = (EITabActivity) host.top();
		assertEquals("Alert", Host.text(tabs, R.id.title));
		assertTrue(Host.screen(EIWorkflowPage.mEIWorkflowPage.getWindow().getDecorView()).contains("Sodium 120 for bed 7\n[Call back]"));
	}

	@Test
	public void alertDialogViewWithoutASessionGoesThroughTheLoginPage() throws Exception
	{
		ExtensionServer.Alert alert = signInThenPush();
		// Dropping the session cookie sends View through the login page, and the alert stays
		// undelivered.
		EIURLConnection.removeSessionCookie(host.app());
		host.tap(Host.view(host.top(), "View"));

		assertFalse(alert.delivered);
		EILoginPage login = (EILoginPage) host.top();
		assertEquals(alert.link, login.getIntent().getStringExtra("com.valnofen.url"));
		// Host.register fails unless a REGISTER request is pending, so this also checks that the
		// login page asked the push service again.
		host.register("registration_id", "token-2");
		host.signIn("ann", "ann-pass");

		EITabActivity tabs = (EITabActivity) host.top();
		assertEquals("Alert", Host.text(tabs, R.id.title));
	}

	@Test
	public void alertDialogIgnoresBack() throws Exception
	{
		signInThenPush();
		EIAlertDialog alert = (EIAlertDialog) host.top();

		// Sends both down and up, as a real key press does, and the dialog must still stay open.
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();

		assertFalse(alert.isFinishing());
		assertEquals(alert, host.top());
	}
}
