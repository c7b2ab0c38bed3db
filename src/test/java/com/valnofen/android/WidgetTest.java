/*
 * Checks the home-screen widget under Robolectric. The tests send the app the broadcasts that feed
 * it a title list, a current title or a badge count, press its two buttons, and read back its text
 * views. Tests that need server data first sign in to an in-process ExtensionServer, whose seeded
 * alerts fix the expected counts and subtitles.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valnofen.stub.ExtensionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home-screen widget and its subtitles. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();
	/**
	 * JUnit builds a new instance for each test method, so this runs once per test and every test
	 * starts with a freshly placed widget id.
	 */
	private final int widget = host.placeWidget();

	@After
	public void stopServer()
	{
		server.stop();
	}

	private String text(int id)
	{
		TextView view = host.widget(widget).findViewById(id);
		// Folding visibility into the string lets one assertEquals check both what is shown and
		// what is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	private String badges()
	{
		return text(R.id.appwidget_badge_small) + "|" + text(R.id.appwidget_badge_medium) + "|" + text(R.id.appwidget_badge_large);
	}

	private void send(Intent intent)
	{
		host.app().sendBroadcast(intent);
		host.settle();
	}

	private void titles(String... titles)
	{
		// These lists match the one the home page broadcasts after sign-in: the fixed first entry,
		// then category names with a trailing space.
		send(new Intent("com.valnofen.set_title_items").putExtra("com.valnofen.set_titles", titles));
	}

	private void press(int button)
	{
		host.widget(widget).findViewById(button).performClick();
		host.settle();
	}

	@Test
	public void widgetButtonsStepThroughTheTitlesAndOpenTheApp()
	{
		press(R.id.appwidget_button1);
		// With no title list received yet, the first button keeps the fixed entry and its version
		// subtitle.
		assertEquals("EXTENSION Mobile|Version 1.0", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));

		titles("EXTENSION Mobile", "Lab Results ", "Code Blue ");
		// A new list resets the widget to its first entry with an empty subtitle; each press of
		// button1 then moves one entry on.
		assertEquals("EXTENSION Mobile|", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));
		press(R.id.appwidget_button1);
		assertEquals("Lab Results ", text(R.id.appwidget_text_title));
		press(R.id.appwidget_button1);
		assertEquals("Code Blue ", text(R.id.appwidget_text_title));

		// button2 opens the app at EIEULAActivity, while the login page's intent carries the
		// current title in com.valnofen.title.
		press(R.id.appwidget_button2);
		assertTrue(host.top() instanceof EIEULAActivity);
		assertEquals("Code Blue ", host.find(EILoginPage.class).getIntent().getStringExtra("com.valnofen.title"));

		// Pressing past the last entry wraps to the first, which shows its version subtitle again.
		press(R.id.appwidget_button1);
		assertEquals("EXTENSION Mobile|Version 1.0", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));
	}

	@Test
	public void theSameTitlesAgainKeepTheCurrentOne()
	{
		titles("EXTENSION Mobile", "Lab Results ");
		press(R.id.appwidget_button1);
		// Resending an identical list keeps the current position; a list that differs resets to
		// the first entry.
		titles("EXTENSION Mobile", "Lab Results ");
		assertEquals("Lab Results ", text(R.id.appwidget_text_title));

		titles("EXTENSION Mobile", "Code Blue ");
		assertEquals("EXTENSION Mobile", text(R.id.appwidget_text_title));
	}

	@Test
	public void setTitleMarksTheTitleAndShowsItsSubtitle()
	{
		// A title that is in no list is shown as given, together with the subtitle sent alongside
		// it.
		send(new Intent("com.valnofen.set_title").putExtra("com.valnofen.title", "Paging").putExtra("com.valnofen.subtitle", "No pages"));
		assertEquals("Paging|No pages", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));

		titles("EXTENSION Mobile", "Lab Results ", "Code Blue ");
		// A title from the list becomes the current one, so the next press wraps from the last
		// entry back to the first.
		send(new Intent("com.valnofen.set_title").putExtra("com.valnofen.title", "Code Blue "));
		assertEquals("Code Blue |", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));
		press(R.id.appwidget_button1);
		assertEquals("EXTENSION Mobile", text(R.id.appwidget_text_title));
	}

	@Test
	public void badgeNumberPicksTheBadgeBySize()
	{
		// With no count received all three badge views are hidden. Each count then shows in
		// exactly one view chosen by its size, and 0 hides them all.
		assertEquals("(hidden)|(hidden)|(hidden)", badges());
		String[] counts = { "7", "42", "150", "0" };
		String[] shown = { "7|(hidden)|(hidden)", "(hidden)|42|(hidden)", "(hidden)|(hidden)|150", "(hidden)|(hidden)|(hidden)" };
		for (int i = 0; i < counts.length; i++)
		{
			send(new Intent("com.valnofen.set_badge_number").putExtra("com.valnofen.badge_number", counts[i]));
			assertEquals(shown[i], badges());
		}
	}

	@Test
	public void badgeNumberWithoutACountAsksTheServer() throws Exception
	{
		host.signedIn(server, "", "ann", "ann-pass");
		server.raise("ann", "Code Blue", "Code blue in room 9", "chime.wav");

		// Without a badge_number extra the client asks the server's /alert_count, which finds the
		// user by device number and counts undelivered alerts. ann's three seeded alerts plus the
		// one raised here make 4.
		send(new Intent("com.valnofen.set_badge_number"));
		assertEquals("4|(hidden)|(hidden)", badges());

		// With no phone number on record no user matches, the server answers 404, and every badge
		// is hidden.
		server.users.get("ann").phoneNumber = null;
		send(new Intent("com.valnofen.set_badge_number"));
		assertEquals("(hidden)|(hidden)|(hidden)", badges());
		// /alert_count is answered without signIn, so it never sets a session cookie.
		assertNull(EIURLConnection.mCookie);
	}

	@Test
	public void widgetSubtitlesComeFromTheTitlesAlertPage() throws Exception
	{
		host.signedIn(server, "", "ann", "ann-pass");
		press(R.id.appwidget_button1);

		// The server lists a category's alerts newest first. Of ann's Lab Results alerts 1 and 2,
		// the subtitle is therefore alert 2's text.
		assertEquals("Lab Results |Glucose 45 for bed 3", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));

		// Without a session cookie the widget is expected to make no category request and to leave
		// the subtitle empty.
		EIURLConnection.removeSessionCookie(host.app());
		server.requests.clear();
		press(R.id.appwidget_button1);
		assertEquals("Code Blue |", text(R.id.appwidget_text_title) + "|" + text(R.id.appwidget_text_subtitle));
		assertFalse(server.requests.toString().contains("category"));
	}

	@Test
	public void widgetButtonTwoOpensTheAppAtTheCurrentTitle() throws Exception
	{
		host.signedIn(server, "", "ann", "ann-pass");
		press(R.id.appwidget_button1);

		press(R.id.appwidget_button2);
		// Once push registration completes, the app is expected to land on the Alert page for the
		// subtitle's alert rather than on Home.
		host.register("registration_id", "token-2");

		EITabActivity tabs = (EITabActivity) host.top();
		assertEquals("Alert", Host.text(tabs, R.id.title));
		assertTrue(Host.screen(EIWorkflowPage.mEIWorkflowPage.getWindow().getDecorView()).contains("Glucose 45 for bed 3"));
	}
}
