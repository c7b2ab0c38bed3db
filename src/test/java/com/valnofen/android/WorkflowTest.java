/*
 * Signs in to an in-process ExtensionServer through Host and then works the tab activity the
 * client opens, checking how server page XML becomes views: colours, text sizes, underlined links,
 * button rows, forms and footers. Tabs are picked by index in the server's page order (Home, Form,
 * Links, Directory), with a More tab at index 4 for the rest. Views are found through the static
 * EIWorkflowPage.mEIWorkflowPage, so every check reads the page shown last. Navigation, external
 * intents, dial buttons, the text-size bar and the options menu are driven by taps, touches and
 * menu calls.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnofen.stub.ExtensionServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The workflow pages, their navigation and forms, dial buttons and text size, and the options menu on a page. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();
	private EITabActivity tabs;

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * more is passed to Host.signedIn unchanged; one dial test uses it to add an extra query flag.
	 */
	private void signIn(String more) throws Exception
	{
		tabs = (EITabActivity) host.signedIn(server, more, "ann", "ann-pass");
	}

	private View page()
	{
		// mEIWorkflowPage is static, so this reads whichever workflow page was shown last, not one
		// tied to a tab.
		return EIWorkflowPage.mEIWorkflowPage.getWindow().getDecorView();
	}

	private void openTab(int index)
	{
		host.tap(tabs.getTabWidget().getChildTabViewAt(index));
	}

	private String title()
	{
		return Host.text(tabs, R.id.title);
	}

	private <T extends TextView> T text(String text)
	{
		T view = Host.view(page(), text);
		// Failing with a dump of the page text shows what was on screen instead of a bare null.
		if (view == null)
			throw new AssertionError("not on the page: " + text + "\n" + Host.screen(page()));
		return view;
	}

	private FlowLayout row(View button)
	{
		// Buttons laid out together share a FlowLayout parent, so comparing parents tells whether
		// two buttons sit in one row.
		return (FlowLayout) button.getParent();
	}

	@Test
	public void workflowPagesLayOutHeadingsTextButtonRowsAndFooter() throws Exception
	{
		signIn("");
		openTab(2);

		assertEquals("Links", title());
		// The loading activity was opened on the way, yet the tabs end up on top again.
		assertTrue(host.opened.contains(EILoadingActivity.class));
		assertTrue(host.top() instanceof EITabActivity);
		TextView heading = text("Elsewhere");
		assertEquals(Color.BLUE, heading.getCurrentTextColor());
		// The server's size attributes map to text sizes here: small 20, medium 30, large 40.
		assertEquals(30f, heading.getTextSize(), 0.01);
		assertEquals(Color.GREEN, text("Pages on this server and beyond.").getCurrentTextColor());
		assertEquals(20f, text("Pages on this server and beyond.").getTextSize(), 0.01);

		Button example = text("Example site");
		// The span covers all 12 characters of the label of a plain link button.
		assertEquals(1, ((Spanned) example.getText()).getSpans(0, 12, UnderlineSpan.class).length);
		assertEquals(row(example), row(text("Form")));
		Button directory = text("Directory");
		// Directory is a link shown as a button; its text is white even though the XML asks for
		// orange, and it starts a new row.
		assertEquals(Color.WHITE, directory.getCurrentTextColor());
		assertFalse(row(directory) == row(example));
		Button home = text("Home");
		assertFalse(row(home) == row(directory));
		assertEquals(40f, home.getTextSize(), 0.01);

		TextView footer = text("Links footer");
		assertEquals(Color.DKGRAY, footer.getCurrentTextColor());
		// Masking with ITALIC checks the style bit whether or not bold is also set.
		assertEquals(Typeface.ITALIC, footer.getTypeface().getStyle() & Typeface.ITALIC);
		assertEquals(Gravity.CENTER, footer.getGravity());
	}

	@Test
	public void homePageShowsBadgeButtonsAndSendsItsTitlesToTheWidget() throws Exception
	{
		signIn("");

		List<EIBadgeButton> badges = Host.views(page(), EIBadgeButton.class);
		assertEquals(2, badges.size());
		// Each badge button shows a category and its undelivered count from the server. ann has
		// two Lab Results alerts and one Code Blue, none delivered yet.
		assertEquals("[Lab Results ]\n2\n", Host.screen(badges.get(0)));
		assertEquals("[Code Blue ]\n1\n", Host.screen(badges.get(1)));
		Intent titles = null;
		// The last set_title_items broadcast is kept, because it carries the titles the widget
		// ends up with.
		for (Intent sent : shadowOf(host.app()).getBroadcastIntents())
			if ("com.valnofen.set_title_items".equals(sent.getAction()))
				titles = sent;
		assertEquals(Arrays.asList("EXTENSION Mobile", "Lab Results ", "Code Blue "), Arrays.asList(titles.getStringArrayExtra("com.valnofen.set_titles")));

		host.tap(Host.view(badges.get(0), "Lab Results "));
		assertEquals("Lab Results", title());
		// Below a root page the back button reads Back.
		assertEquals("Back", Host.text(tabs, R.id.back));
		text("Potassium 6.1 for bed 12");
	}

	@Test
	public void morePageListsTheEntriesAfterTheFourth() throws Exception
	{
		signIn("");
		openTab(4);

		assertEquals("More", title());
		List<Button> buttons = Host.views(page(), Button.class);
		// The server offers six pages and four of them take tabs, so More lists the two after the
		// fourth.
		assertEquals(2, buttons.size());
		assertEquals("Schedule", buttons.get(0).getText().toString());
		assertEquals("Help", buttons.get(1).getText().toString());

		host.tap(buttons.get(1));
		assertEquals("Help", title());
		assertEquals(0x601, EIWorkflowPage.mEIWorkflowPage.mTag);
		text("Touch a tab to open its page.");
	}

	@Test
	public void formSubmitSendsTypedValuesDefaultsHiddenValuesAndTextBoxes() throws Exception
	{
		signIn("");
		openTab(1);

		List<EditText> edits = Host.views(page(), EditText.class);
		// The hidden token field gets no EditText, so only name, count and notes appear, each with
		// its default.
		assertEquals(3, edits.size());
		assertEquals("Ann", edits.get(0).getText().toString());
		assertEquals("1", edits.get(1).getText().toString());
		assertEquals("none", edits.get(2).getText().toString());
		text("Notes");
		assertNull(Host.view(page(), "t0k"));
		edits.get(0).setText("Zed Q");
		// An emptied count field is expected to submit its default, 1.
		edits.get(1).setText("");

		host.tap(text("Send"));

		assertEquals("Received", title());
		// The server echoes each query value on its own line in the order sent, and the regex
		// drops the header text before the first entry. Zed Q arrives decoded, and the hidden
		// token is sent as well.
		assertEquals("name = Zed Q\ntoken = t0k\ncount = 1\nnotes = none\n", Host.screen(page()).replaceAll("(?s)^.*?name =", "name ="));
	}

	@Test
	public void listRowsStackPagesBackPopsAndATabReturnsToItsRoot() throws Exception
	{
		signIn("");
		openTab(3);
		host.tap(text("ben"));
		assertEquals("ben", title());
		// ben has never signed in, so the server has no phone number for him.
		text("Phone: none");

		host.tap(tabs.findViewById(R.id.back));
		assertEquals("Directory", title());
		// Back at the Directory root the same button reads aA; touching it there brings up the
		// text-size bar, as the text-size test shows.
		assertEquals("aA", Host.text(tabs, R.id.back));

		host.tap(text("cal"));
		assertEquals("cal", title());
		// Selecting the open tab again returns it to its root from a page further in.
		openTab(3);
		assertEquals("Directory", title());
	}

	@Test
	public void linkToAnotherHostOpensTheViewer() throws Exception
	{
		signIn("");
		openTab(2);
		host.tap(text("Example site"));

		Intent view = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A link to another host goes out as an ACTION_VIEW intent and leaves the page in place,
		// while Form on the same server opens inside the tab.
		assertEquals("http://www.example.org/", view.getDataString());
		assertEquals("Links", title());

		host.tap(text("Form"));
		assertEquals("Form", title());
	}

	private void openAlert() throws Exception
	{
		host.tap(text("Lab Results "));
		host.tap(text("Potassium 6.1 for bed 12"));
		assertEquals("Alert", title());
	}

	@Test
	public void dialButtonDialsTheNumber() throws Exception
	{
		signIn("");
		openAlert();
		host.tap(text("Call back"));

		Intent dial = host.external.get(0);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number comes from the server's dest-num, 555010 followed by the alert id; the
		// Potassium alert is ann's alert 1, hence 5550101.
		assertEquals("tel:5550101", dial.getDataString());
	}

	@Test
	public void dialButtonWithJabberNotInstalledCannotPlaceTheCall() throws Exception
	{
		signIn("&use-cisco-mobile=true");
		openAlert();
		// This phone has no app that takes the Jabber dialer's intent.
		shadowOf(host.app()).checkActivities(true);
		// With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
		// when nothing resolves the intent, and the client is expected to report that in a dialog.
		host.tap(text("Call back"));

		assertEquals("Could not place call.", shadowOf(Host.dialog()).getTitle().toString());
	}

	@Test
	public void textSizeBarRebuildsThePageAndHides() throws Exception
	{
		signIn("");
		openTab(2);
		SeekBar bar = Host.views(page(), SeekBar.class).get(0);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		host.touch(tabs.findViewById(R.id.back));
		host.settleQuick();
		// The bar is already visible after settleQuick; after the full settle further down it is
		// hidden again.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(0, bar.getProgress());

		bar.setProgress(50);
		// Progress 50 scales the page's text by 1.5: the medium heading goes from 30 to 45, the
		// small text from 20 to 30.
		assertEquals(45f, text("Elsewhere").getTextSize(), 0.01);
		assertEquals(30f, text("Pages on this server and beyond.").getTextSize(), 0.01);

		host.touch(Host.views(page(), android.widget.ScrollView.class).get(0));
		// A touch on the page's scroll view hides the bar at once.
		assertEquals(View.INVISIBLE, bar.getVisibility());

		host.touch(tabs.findViewById(R.id.back));
		host.settleQuick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar keeps its last progress between showings.
		assertEquals(50, bar.getProgress());
		host.settle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void optionsMenuOfAWorkflowPage() throws Exception
	{
		signIn("");
		Host.menu(EIWorkflowPage.mEIWorkflowPage, R.id.email);
		host.settle();
		// The email item goes out as a chooser intent, and settings opens EIPreferencesActivity.
		assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());

		Host.menu(EIWorkflowPage.mEIWorkflowPage, R.id.settings);
		host.settle();
		assertTrue(host.top() instanceof EIPreferencesActivity);
	}
}
