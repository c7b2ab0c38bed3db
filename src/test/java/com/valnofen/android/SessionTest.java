/*
 * Tests the session cookie saved across restarts, the tab bar built from the home page's
 * navigation buttons, and logout, all against an ExtensionServer. signIn signs in with a password
 * and reaches the tabs. restart clears the activity stack and static state before launching again,
 * so the new launch has only what the app stored on the device.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valnofen.stub.ExtensionServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved session, and the tabs and logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();

	@After
	public void stopServer()
	{
		server.stop();
	}

	private EITabActivity signIn() throws Exception
	{
		// An empty query keeps the default configuration, with PIN and multiple users off.
		return (EITabActivity) host.signedIn(server, "", "ann", "ann-pass");
	}

	/** The app's process ends with the phone's sleep; the launcher starts it anew. */
	private void restart()
	{
		// Only files and preferences survive these steps into the new launch.
		host.stack.clear();
		Host.resetApp();
		host.launch();
		host.register("registration_id", "token-2");
	}

	@Test
	public void savedSessionStillValidGoesStraightToTheTabs() throws Exception
	{
		signIn();
		restart();

		assertTrue(host.top() instanceof EITabActivity);
		// The saved cookie is read back into the static field.
		assertNotNull(EIURLConnection.mCookie);
	}

	@Test
	public void aLongSessionCookieIsRestoredWhole() throws Exception
	{
		// A 300-character session id checks that the saved cookie comes back whole.
		server.sessionIdLength = 300;
		signIn();
		restart();

		assertTrue(host.top() instanceof EITabActivity);
	}

	@Test
	public void savedSessionNoLongerValidIsRemovedAndTheFormShows() throws Exception
	{
		signIn();
		// The server forgets every session, so the saved cookie is refused on the next launch.
		server.sessions.clear();
		restart();

		assertTrue(host.top() instanceof EILoginPage);
		assertNull(EIURLConnection.mCookie);
		// The refused cookie is cleared from memory and its file is deleted.
		assertFalse(new File(host.app().getFilesDir(), "cookie").exists());
	}

	private int icon(TabWidget tabs, int index)
	{
		// The icon is the drawable of the first ImageView in the tab's view.
		Drawable icon = Host.views(tabs.getChildTabViewAt(index), ImageView.class).get(0).getDrawable();
		return shadowOf(icon).getCreatedFromResId();
	}

	@Test
	public void tabsOnePerNavigationButtonWithMore() throws Exception
	{
		EITabActivity tabs = signIn();
		TabWidget widget = tabs.getTabWidget();

		// With more navigation buttons than fit, there are still five tabs: four for buttons and a
		// fifth labelled More.
		assertEquals(5, widget.getTabCount());
		String[] labels = { "Home", "Form", "Links", "Directory", "More" };
		for (int i = 0; i < 5; i++)
			assertEquals(labels[i], Host.views(widget.getChildTabViewAt(i), TextView.class).get(0).getText().toString());
		assertEquals(R.drawable.home, icon(widget, 0));
		assertEquals(R.drawable.pencil, icon(widget, 1));
		assertEquals(R.drawable.add, icon(widget, 3));
		assertEquals(R.drawable.controls_3, icon(widget, 4));
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals("Home", Host.text(tabs, R.id.title));
		assertEquals("aA", Host.text(tabs, R.id.back));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.logout).getVisibility());
	}

	@Test
	public void fiveNavigationButtonsMakeFiveTabsAndNoMore() throws Exception
	{
		// Removing one page leaves five navigation buttons, and they fill all five tabs, so there
		// is no More tab.
		server.pages.remove(5);
		TabWidget widget = signIn().getTabWidget();

		assertEquals(5, widget.getTabCount());
		assertEquals("Schedule", Host.views(widget.getChildTabViewAt(4), TextView.class).get(0).getText().toString());
	}

	@Test
	public void logoutAsksThenReturnsToTheLoginPageWithTheSessionCleared() throws Exception
	{
		EITabActivity tabs = signIn();
		host.tap(tabs.findViewById(R.id.logout));
		assertEquals("Logout?", shadowOf(Host.dialog()).getMessage().toString());
		// Answering no keeps the tabs open.
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.top() instanceof EITabActivity);

		host.tap(tabs.findViewById(R.id.logout));
		host.answer(DialogInterface.BUTTON_POSITIVE);

		// Answering yes destroys the tabs, returns to the login page and clears the cookie and the
		// user name.
		assertTrue(tabs.isDestroyed());
		assertTrue(host.top() instanceof EILoginPage);
		assertNull(EIURLConnection.mCookie);
		assertNull(EILoginPage.mUsername);
	}
}
