/*
 * Tests PIN sign-in against an ExtensionServer that the app is pointed at through the query passed
 * to host.configure or host.signedIn. A password login with use-pin and no PIN yet leads to the
 * create-PIN screen, and the PIN entered there is stored on the server for that user. A later
 * login shows only the PIN field, and repeated wrong PINs lock it. The server is stopped after
 * each test.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.valnofen.stub.ExtensionServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PIN authentication. */
@RunWith(RobolectricTestRunner.class)
public class PinTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();

	@After
	public void stopServer()
	{
		server.stop();
	}

	private String title()
	{
		return shadowOf(Host.dialog()).getTitle().toString();
	}

	/**
	 * Fills the first and second EditText of the create-PIN screen in layout order, then presses
	 * Submit.
	 */
	private void createPin(String first, String second)
	{
		EICreatePINActivity create = (EICreatePINActivity) host.top();
		List<EditText> pins = Host.views(create.getWindow().getDecorView(), EditText.class);
		pins.get(0).setText(first);
		pins.get(1).setText(second);
		host.tap(Host.view(create, "Submit"));
	}

	/** Signs in with a password, then logs out: the next login asks for the PIN. */
	private void signInThenLogOut(String user, String password)
	{
		host.signIn(user, password);
		host.tap(Host.view(host.top(), "Logout"));
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.register("registration_id", "token-2");
	}

	@Test
	public void pinCreationForAUserWithoutAPin() throws Exception
	{
		host.signedIn(server, "&use-pin=true", "ann", "ann-pass");

		createPin("2468", "2468");
		assertEquals("Success!", title());
		// The server's user record shows that the PIN reached the server, not only the phone.
		assertEquals("2468", server.users.get("ann").pin);
		host.answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(host.top() instanceof EITabActivity);
		assertEquals("ann", EIPreferences.getCurrentUser(host.app()));
	}

	@Test
	public void pinsThatDifferAreRefused() throws Exception
	{
		host.signedIn(server, "&use-pin=true", "ann", "ann-pass");

		createPin("2468", "2469");

		assertEquals("PIN's do not match.", shadowOf(Host.dialog()).getMessage().toString());
		// The mismatch is caught on the phone: nothing is sent, so the server still holds no PIN
		// for ann.
		assertEquals(null, server.users.get("ann").pin);
		assertTrue(host.top() instanceof EICreatePINActivity);
	}

	@Test
	public void theServerRefusingAPinShowsItsReason() throws Exception
	{
		host.signedIn(server, "&use-pin=true", "ann", "ann-pass");

		createPin("12", "12");

		assertEquals("PIN creation failed.", title());
		// The server's reason is shown as the message, under a fixed title.
		assertEquals("A PIN must have four digits or more.", shadowOf(Host.dialog()).getMessage().toString());
	}

	@Test
	public void nextLoginAsksForThePinOnly() throws Exception
	{
		host.configure(server, "&use-pin=true");
		host.register("registration_id", "token-1");
		signInThenLogOut("ben", "ben-pass");

		List<EditText> form = Host.views(host.top().getWindow().getDecorView(), EditText.class);
		// In PIN mode the first field's hint is "PIN", and the password field is INVISIBLE:
		// hidden, but it still takes up its space in the layout.
		assertEquals("PIN", form.get(0).getHint().toString());
		assertEquals(View.INVISIBLE, form.get(1).getVisibility());
		// The ExtensionServer accepts 1234 as ben's PIN.
		host.signIn("1234");

		assertTrue(host.top() instanceof EITabActivity);
	}

	@Test
	public void aLockedPinClearsTheCurrentUser() throws Exception
	{
		host.configure(server, "&use-pin=true");
		host.register("registration_id", "token-1");
		signInThenLogOut("ben", "ben-pass");

		// Each of three wrong PINs fails with the same "Authentication failed." title.
		for (int i = 0; i < 3; i++)
		{
			host.signIn("9999");
			assertEquals("Authentication failed.", title());
		}
		// After three failures even the correct PIN is refused as locked. The app then clears the
		// stored current user and goes back to the Username form.
		host.signIn("1234");

		assertEquals("PIN authentication locked", title());
		assertEquals("", EIPreferences.getCurrentUser(host.app()));
		assertEquals("Username", Host.views(host.top().getWindow().getDecorView(), EditText.class).get(0).getHint().toString());
	}

	@Test
	public void multiUserShowsSwitchUserWhichClearsTheUser() throws Exception
	{
		// A current user is stored before the login page appears, so the page opens with a user
		// already known.
		EIPreferences.setCurrentUser(host.app(), "ben");
		host.configure(server, "&use-pin=true&multiple-users=true");
		host.register("registration_id", "token-1");

		View switchUser = Host.view(host.top(), "Switch User");
		assertEquals(View.VISIBLE, switchUser.getVisibility());
		switchUser.performClick();
		// settle lets the screen change caused by the click finish before the asserts.
		host.settle();

		assertEquals("", EIPreferences.getCurrentUser(host.app()));
		assertEquals("Username", Host.views(host.top().getWindow().getDecorView(), EditText.class).get(0).getHint().toString());
	}

	@Test
	public void logoutWithMultiUserForgetsTheUser() throws Exception
	{
		host.signedIn(server, "&use-pin=true&multiple-users=true", "ben", "ben-pass");
		assertEquals("ben", EIPreferences.getCurrentUser(host.app()));

		host.tap(Host.view(host.top(), "Logout"));
		host.answer(DialogInterface.BUTTON_POSITIVE);

		// With multiple users on, logout forgets the user. In signInThenLogOut, with multiple
		// users off, the next login goes straight to the PIN field instead.
		assertEquals("", EIPreferences.getCurrentUser(host.app()));
	}
}
