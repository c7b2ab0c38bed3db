/*
 * Covers sign-ins whose credentials the stub reports as expired: cal's form has two fields, dee's
 * two, and eve's four. Each test signs in, reaches the update form, fills its EditTexts in
 * on-screen order, presses Submit and settles. It then checks the stub's stored password or PIN,
 * EILoginPage.mPassword and which activity is on top. Refused updates are read from the showing
 * alert dialog's message.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.valnofen.stub.ExtensionServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An expired password or PIN. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Signs in; the server reports the expiry, and the login page hands over to the update form. */
	private EIUpdateCredentialsActivity signIn(String user, String password) throws Exception
	{
		// The second register answers a further REGISTER request the app sends during this
		// sign-in. Host.register fails if none is pending.
		host.signedIn(server, "", user, password);
		host.register("registration_id", "token-2");
		EIUpdateCredentialsActivity update = (EIUpdateCredentialsActivity) host.top();
		// getIntExtra defaults to 0, so a missing user id extra fails here instead of passing.
		assertEquals(server.users.get(user).id, update.getIntent().getIntExtra("com.valnofen.userid", 0));
		return update;
	}

	private void submit(EIUpdateCredentialsActivity update, String... values)
	{
		List<EditText> fields = Host.views(update.getWindow().getDecorView(), EditText.class);
		// The field count must equal the number of values, which ties the form's layout to what
		// expired: two fields for one credential, four for both.
		assertEquals(values.length, fields.size());
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		Host.view(update, "Submit").performClick();
		host.settle();
	}

	private String alert()
	{
		// Host.dialog returns null when no alert dialog shows, so this call throws in that case
		// instead of returning text.
		return shadowOf(Host.dialog()).getMessage().toString();
	}

	@Test
	public void expiredPasswordIsUpdatedAndTheTabsOpen() throws Exception
	{
		submit(signIn("cal", "cal-pass"), "new-pass", "new-pass");

		assertEquals("new-pass", server.users.get("cal").password);
		assertFalse(server.users.get("cal").passwordExpired);
		// The login page's static password is expected to follow the update.
		assertEquals("new-pass", EILoginPage.mPassword);
		assertTrue(host.top() instanceof EITabActivity);
	}

	@Test
	public void expiredPinAsksForANewPin() throws Exception
	{
		submit(signIn("dee", "dee-pass"), "8642", "8642");

		assertEquals("8642", server.users.get("dee").pin);
		assertTrue(host.top() instanceof EITabActivity);
	}

	@Test
	public void bothExpiredAskForBoth() throws Exception
	{
		submit(signIn("eve", "eve-pass"), "eve-new", "eve-new", "1357", "1357");

		assertEquals("eve-new", server.users.get("eve").password);
		assertEquals("1357", server.users.get("eve").pin);
		assertTrue(host.top() instanceof EITabActivity);
	}

	@Test
	public void aRefusedUpdateShowsTheServersFirstError() throws Exception
	{
		EIUpdateCredentialsActivity update = signIn("eve", "eve-pass");
		// Two faults are sent, a password mismatch and the PIN "12", and only the first error is
		// expected in the alert.
		submit(update, "eve-new", "eve-other", "12", "12");

		assertEquals("Password doesn't match confirmation", alert());
		assertEquals("eve-pass", server.users.get("eve").password);
		assertTrue(host.top() == update);
	}

	@Test
	public void anUpdateRefusedWithoutValidationErrorsIsNotTakenForSuccess() throws Exception
	{
		EIUpdateCredentialsActivity update = signIn("cal", "cal-pass");
		// Changing the password on the server behind the app's back makes the stub refuse the
		// update without any validation errors.
		server.users.get("cal").password = "reset-by-admin";
		submit(update, "new-pass", "new-pass");

		assertEquals("Couldn't submit updated credentials. Please try again.", alert());
		// mPassword keeps the old value, so a refused update changes nothing on the app side.
		assertEquals("cal-pass", EILoginPage.mPassword);
		assertTrue(host.top() == update);
	}

	@Test
	public void withSslOnTheUpdateIsNotSentInPlainText() throws Exception
	{
		EIUpdateCredentialsActivity update = signIn("cal", "cal-pass");
		// With SSL on, the update must not reach the stub's plain endpoint, so its path is absent
		// from the recorded requests.
		EIPreferences.enableSSL(update, true);
		submit(update, "new-pass", "new-pass");

		assertFalse(server.requests.contains("/users/update/" + server.users.get("cal").id));
		assertEquals("cal-pass", server.users.get("cal").password);
	}

	@Test
	public void anExpiryNoticeWithoutTheUpdateFormStillOpensTheUpdate() throws Exception
	{
		// The server's expiry reply then carries no update form, and the app is still expected to
		// open the update activity.
		server.expiryForm = false;
		host.signedIn(server, "", "cal", "cal-pass");
		host.register("registration_id", "token-2");

		assertTrue(host.top() instanceof EIUpdateCredentialsActivity);
	}

	@Test
	public void emptyFieldsAskForANewPasswordOrPin() throws Exception
	{
		EIUpdateCredentialsActivity update = signIn("eve", "eve-pass");
		submit(update, "", "", "1357", "1357");
		assertEquals("Please provide a new password.", alert());

		// The PIN confirmation is left empty this time. passwordExpired still being true shows
		// that neither submission changed the server.
		submit(update, "eve-new", "eve-new", "1357", "");
		assertEquals("Please provide a new PIN.", alert());
		assertTrue(server.users.get("eve").passwordExpired);
	}
}
