/*
 * Robolectric tests that start the app fresh, where the licence screen opens over the login page,
 * and press its buttons. Each test checks what the chosen button stores under EULA_ACCEPTED in the
 * "preferences" file and which activities remain. Accepting lets the login page carry on to the
 * welcome page, and declining leaves nothing on the host's stack.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence agreement on a new install. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAgreementTest
{
	private final Host host = new Host();

	@Test
	public void licenceAgreementAcceptGoesOnToTheLoginPage()
	{
		host.launch();
		// The login page is found under the licence screen, so both are open at launch and the
		// login page can be checked after the licence screen closes.
		EILoginPage login = host.find(EILoginPage.class);
		assertTrue(host.top() instanceof EIEULAActivity);
		String screen = Host.screen(host.top().getWindow().getDecorView());
		assertTrue(screen.contains("END USER LICENCE AGREEMENT\n"));
		assertTrue(screen.contains("or Decline to close the application.\n\n[Accept]\n[Decline]"));

		host.tap(Host.view(host.top(), "Accept"));

		// The default of false means this passes only if Accept wrote true.
		assertTrue(host.app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("EULA_ACCEPTED", false));
		// The login page went on: with nothing set up, it hands over to the welcome page and closes.
		assertTrue(login.isFinishing());
		assertTrue(host.top() instanceof EIWelcomePage);
	}

	@Test
	public void declineFinishesTheLoginPageOnItsNextResume()
	{
		host.launch();
		EILoginPage login = host.find(EILoginPage.class);
		host.tap(Host.view(host.top(), "Decline"));

		// Here the default is true, so this passes only if Decline wrote false explicitly.
		assertFalse(host.app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("EULA_ACCEPTED", true));
		assertTrue(login.isFinishing());
		// An empty stack means the licence screen and the login page have both closed.
		assertEquals(0, host.stack.size());
	}
}
