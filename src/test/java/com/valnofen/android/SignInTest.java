/*
 * Drives the login page in Robolectric against an in-process ExtensionServer. Each test first
 * calls host.configure with the server, then feeds a push registration result or lets time pass,
 * and checks three things: whether the login form is visible, the device token the receiver
 * stored, and what the server recorded. Sign-in attempts go through host.signIn and are judged by
 * the dialog title shown and by which activity ends on top.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.valnofen.stub.ExtensionServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Push registration and logging in with a password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Returns the EditText views Host.views finds under the login page's window, by position; the
	 * tests only read 0 and 1.
	 */
	private EditText field(int index)
	{
		return Host.views(host.find(EILoginPage.class).getWindow().getDecorView(), EditText.class).get(index);
	}

	@Test
	public void pushRegistrationSetsTheTokenAndShowsTheLoginForm() throws Exception
	{
		host.configure(server, "");
		// Before any registration result arrives the form is expected to stay hidden.
		assertEquals(View.INVISIBLE, field(0).getVisibility());

		host.register("registration_id", "token-1");

		assertEquals("token-1", EIC2DMReceiver.mDeviceToken);
		assertTrue(EIC2DMReceiver.mDeviceTokenIsValid);
		assertEquals(View.VISIBLE, field(0).getVisibility());
		assertEquals(View.VISIBLE, field(1).getVisibility());
	}

	@Test
	public void pushRegistrationErrorStillShowsTheForm() throws Exception
	{
		host.configure(server, "");
		host.register("error", "SERVICE_NOT_AVAILABLE");

		// The error code is stored as the token itself, so only mDeviceTokenIsValid marks it as
		// unusable.
		assertEquals("SERVICE_NOT_AVAILABLE", EIC2DMReceiver.mDeviceToken);
		assertEquals(false, EIC2DMReceiver.mDeviceTokenIsValid);
		assertEquals(View.VISIBLE, field(0).getVisibility());
	}

	@Test
	public void pushRegistrationTimeoutShowsAToastAndTheForm() throws Exception
	{
		host.configure(server, "");
		// Nineteen seconds in, the form is still hidden; one more second brings the timeout toast,
		// so the limit falls after 19 and by 20 seconds.
		host.wait(Duration.ofSeconds(19));
		assertEquals(View.INVISIBLE, field(0).getVisibility());

		host.wait(Duration.ofSeconds(1));

		assertEquals("   C2DM Registration Timeout\n\nNotifications have been disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, field(0).getVisibility());
	}

	@Test
	public void logInWithTheRightPasswordOpensTheTabs() throws Exception
	{
		host.configure(server, "");
		host.register("registration_id", "token-1");
		host.signIn("ann", "ann-pass");
		assertTrue(host.top() instanceof EITabActivity);
		// The server's /spa_menu handler copies the smartphone_number and device_token query
		// values onto the user, so these show what the client sent once logged in.
		assertEquals("5550100", server.users.get("ann").phoneNumber);
		assertEquals("token-1", server.users.get("ann").deviceToken);
	}

	@Test
	public void logInWithAWrongPasswordSaysAuthenticationFailed() throws Exception
	{
		host.configure(server, "");
		host.register("registration_id", "token-1");
		// ann has no PIN, so the server's signIn turns the wrong secret away and route answers
		// 401. The client is expected to show a failure, stay on the login page, keep mUsername
		// unset and empty the first field.
		host.signIn("ann", "wrong");

		assertEquals("Authentication failed.", org.robolectric.Shadows.shadowOf(Host.dialog()).getTitle().toString());
		assertTrue(host.top() instanceof EILoginPage);
		assertNull(EILoginPage.mUsername);
		assertEquals("", field(0).getText().toString());
	}

	@Test
	public void logInWithTheServerDownSaysNoResponse() throws Exception
	{
		host.configure(server, "");
		host.register("registration_id", "token-1");
		// With the server stopped the request cannot connect at all, which the client reports with
		// a different title than a 401.
		server.stop();
		host.signIn("ann", "ann-pass");

		assertEquals("No response from the server.", org.robolectric.Shadows.shadowOf(Host.dialog()).getTitle().toString());
		assertTrue(host.top() instanceof EILoginPage);
		server.start(0);
	}

	@Test
	public void logInWithAnEmptyFieldSendsNothing() throws Exception
	{
		host.configure(server, "");
		host.register("registration_id", "token-1");
		// An empty password is expected to stop the attempt in the client: no dialog appears and
		// mUsername stays null.
		host.signIn("ann", "");

		assertNull(Host.dialog());
		assertNull(EILoginPage.mUsername);
		assertTrue(host.top() instanceof EILoginPage);
	}
}
