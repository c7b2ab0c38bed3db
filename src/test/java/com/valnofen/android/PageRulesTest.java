/*
 * Tests the rules that the workflow pages are built on: how EIXMLParser reads a form document into
 * header, navigation, contents and footer lists, how getButtonText removes a trailing count from a
 * label, and which badge EIBadgeButton draws for that count. The parse helper feeds UTF-8 bytes to
 * parseDocument and returns the parser, so the tests read its public list fields directly. The
 * badge test sets EILoginPage's static display metrics before building any badge button.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the workflow pages rest on: the XML parser, button labels and badge counts. */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest
{
	/**
	 * The XML string is wrapped in a stream so parseDocument is called the same way as for any
	 * input stream, and the parser is returned so its section lists can be read.
	 */
	private static EIXMLParser parse(String xml)
	{
		EIXMLParser parser = new EIXMLParser();
		parser.parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return parser;
	}

	@Test
	public void parserReadsEachSectionAndWidget()
	{
		// One document holds one widget of each kind in contents, in a fixed order, so indices 0
		// to 8 below line up with them.
		EIXMLParser page = parse("<form><view><section type=\"header\"><heading>Title</heading></section>"
				+ "<section type=\"navigation\"><button type=\"link\"><label>Home</label><link-to>/home</link-to><icon>home.png</icon></button></section>"
				+ "<section type=\"contents\"><heading color=\"Purple\" size=\"Medium\">H</heading><text color=\"teal\" size=\"huge\"> T </text>"
				+ "<button type=\"link\"><label>L</label><link-to>/l</link-to></button>"
				+ "<button type=\"link\" display-as-button=\"TRUE\"><label>B</label><link-to>/b</link-to></button>"
				+ "<button type=\"dial\" color=\"red\"><label>D</label><source-num>chime.wav</source-num><dest-num>555</dest-num></button>"
				+ "<field name=\"h\" hidden=\"true\">secret</field><number-field name=\"n\"><label>N</label>7</number-field>"
				+ "<text-box name=\"t\" rows=\"x\"><label>TB</label>dflt</text-box>"
				+ "<selection><item>One (1)<link-to>/one</link-to></item><item>Two<link-to>/two</link-to></item></selection></section>"
				+ "<section type=\"footer\"><text>F</text></section></view></form>");

		assertEquals("Title", ((EIHeading) page.mHeader.get(0)).mHeading);
		EIButton nav = (EIButton) page.mNavigation.get(0);
		assertEquals("Home|/home|home.png", nav.mLabel + "|" + nav.mLink + "|" + nav.mIcon);
		List<EIObject> contents = page.mContents;
		// The nine are: heading, text, link, link shown as a button, dial button, hidden field,
		// number field, text box and selection.
		assertEquals(9, contents.size());
		// The colour name is matched whatever its case ("Purple" gives purple_button), and size
		// "Medium" gives a scale of 1.5.
		assertEquals(R.drawable.purple_button, (int) contents.get(0).mColor);
		assertEquals(1.5f, contents.get(0).mSize, 0);
		// The text " T " is trimmed to "T".
		assertEquals("T", ((EIParagraph) contents.get(1)).mText);
		// An unknown colour "teal" and size "huge" fall back to default_button and a scale of 1.
		assertEquals(R.drawable.default_button, (int) contents.get(1).mColor);
		assertEquals(1f, contents.get(1).mSize, 0);
		// A plain link with no colour gets black_button, while display-as-button="TRUE" (upper
		// case is accepted) gets darkgray_button.
		assertEquals(R.drawable.black_button, (int) contents.get(2).mColor);
		assertTrue(((EIButton) contents.get(3)).mDisplayAsButton);
		assertEquals(R.drawable.darkgray_button, (int) contents.get(3).mColor);
		EIButton dial = (EIButton) contents.get(4);
		assertEquals("dial|chime.wav|555", dial.mType + "|" + dial.mSourceNum + "|" + dial.mDestNum);
		assertEquals(R.drawable.red_button, (int) dial.mColor);
		EIEdit hidden = (EIEdit) contents.get(5);
		assertTrue(hidden.mIsHidden);
		assertEquals("secret", hidden.mDefault);
		EIEdit number = (EIEdit) contents.get(6);
		assertEquals("N|7", number.mLabel + "|" + number.mDefault);
		EITextBox box = (EITextBox) contents.get(7);
		// rows="x" is not a number and gives 1 row.
		assertEquals("TB|dflt|1", box.label + "|" + box.defaultText + "|" + box.rows);
		List<EIListItem> items = ((EIList) contents.get(8)).mListItems;
		// The item text keeps its parentheses, and the nested link-to is read apart from that
		// text.
		assertEquals("One (1)|/one|Two|/two", items.get(0).mItem + "|" + items.get(0).mLink + "|" + items.get(1).mItem + "|" + items.get(1).mLink);
		assertEquals("F", ((EIParagraph) page.mFooter.get(0)).mText);
	}

	@Test
	public void aPageLinkKeepsItsPage()
	{
		// Here link-to carries a page attribute and has no text.
		EIButton button = (EIButton) parse("<form><view><section type=\"contents\"><button type=\"link\"><label>P</label>"
				+ "<link-to page=\"/help\"/></button></section></view></form>").mContents.get(0);

		// mIsPage marks a link taken from the page attribute, and the attribute's value goes into
		// mLink.
		assertTrue(button.mIsPage);
		assertEquals("/help", button.mLink);
	}

	@Test
	public void aBrokenDocumentLeavesWhatWasReadBeforeIt()
	{
		// The document stops inside an open text element, after a complete header section.
		EIXMLParser page = parse("<form><section type=\"header\"><heading>Title</heading></section><section type=\"contents\"><text>");

		assertEquals("Title", ((EIHeading) page.mHeader.get(0)).mHeading);
		// No navigation section was reached, so the navigation list is still null rather than
		// empty.
		assertEquals(null, page.mNavigation);
	}

	@Test
	public void buttonTextDropsOnlyACount()
	{
		// A trailing number in parentheses, with spaces allowed inside, is removed, and so is
		// "()". The space before it is kept. Parentheses holding non-numeric text stay.
		assertEquals("Inbox ", EIWorkflowPage.getButtonText("Inbox (12)"));
		assertEquals("Inbox ", EIWorkflowPage.getButtonText("Inbox ( 1 )"));
		assertEquals("Inbox (new)", EIWorkflowPage.getButtonText("Inbox (new)"));
		assertEquals("Inbox", EIWorkflowPage.getButtonText("Inbox"));
		assertEquals("Inbox ", EIWorkflowPage.getButtonText("Inbox ()"));
	}

	/**
	 * Builds a badge button for one label and returns the second TextView's text with its
	 * background resource id, or "none" when there is only the label TextView and so no badge.
	 */
	private static String badge(String item)
	{
		EIListItem listItem = new EIListItem();
		listItem.mItem = item;
		List<TextView> texts = Host.views(new EIBadgeButton(RuntimeEnvironment.getApplication(), listItem, 20, null), TextView.class);
		if (texts.size() == 1)
			return "none";
		TextView count = texts.get(1);
		return count.getText() + "@" + shadowOf(count.getBackground()).getCreatedFromResId();
	}

	@Test
	public void badgeCountPicksTheBadgeBySize()
	{
		// A density of 160 dpi is Android's baseline (mdpi) density.
		EILoginPage.mDisplayMetrics = new DisplayMetrics();
		EILoginPage.mDisplayMetrics.densityDpi = 160;

		// Counts 7, 42 and 150 pick the small, medium and large badges, and spaces inside the
		// parentheses are allowed. A zero count, non-numeric text or no parentheses give no badge.
		assertEquals("7@" + R.drawable.badge_small, badge("A (7)"));
		assertEquals("42@" + R.drawable.badge_medium, badge("A (42)"));
		assertEquals("150@" + R.drawable.badge_large, badge("A (150)"));
		assertEquals("5@" + R.drawable.badge_small, badge("A ( 5 )"));
		assertEquals("none", badge("A (0)"));
		assertEquals("none", badge("A (n/a)"));
		assertEquals("none", badge("A"));
		// isAlertPage follows the same rule: a numeric count marks an alert page, and "n/a" does
		// not.
		assertFalse(EIBroadcastReceiver.isAlertPage("A (n/a)"));
		assertTrue(EIBroadcastReceiver.isAlertPage("A (3)"));
	}
}
