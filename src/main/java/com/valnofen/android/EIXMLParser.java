/*
 * Builds the header, navigation, contents and footer lists of EIObject items from an XML stream,
 * as a SAX handler that parseDocument hands to the platform parser. startElement creates an item
 * for each recognised tag, appends it to the list of the open section and empties mPCData.
 * characters appends text to mPCData, and endElement trims that text into a field of whichever
 * item is open. The mCurrent* fields are shared state: nested tags such as label and link-to are
 * routed by which of them is non-null. Each callback logs its own exceptions and returns, so
 * parsing carries on after a bad element.
 */
package com.valnofen.android;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

//************************************************************************
//
//	EIXMLParser
//
//	This class is the XML parser for the e:ios document.
//
//************************************************************************
public class EIXMLParser extends DefaultHandler
{
	//	The section storage.
	public ArrayList<EIObject> mHeader;
	/**
	 * Each list stays null until its section tag appears; a second section of the same type
	 * replaces the earlier list with a new one.
	 */
	public ArrayList<EIObject> mNavigation;
	public ArrayList<EIObject> mContents;
	public ArrayList<EIObject> mFooter;

	//	The current section item.
	private ArrayList<EIObject> mCurrentSection;
	/**
	 * Most of these are set by a start tag and reset to null by the matching end tag; the label,
	 * link-to, source-num, dest-num and icon handlers check which are non-null to decide which
	 * item receives the text.
	 */
	private EIHeading mCurrentHeading;
	private EIParagraph mCurrentParagraph;
	private EIButton mCurrentButton;
	private EIEdit mCurrentEdit;
	private EIList mCurrentList;
	private EIListItem mCurrentListItem;
	private EITextBox mCurrentTextBox;
	/**
	 * Text gathered by characters since the last reset; start tags of content items and each
	 * consumer in endElement set it back to empty.
	 */
	private String mPCData;

	/**
	 * Tag passed to every logger call from this class.
	 */
	private final static String CLASS = "EIXMLParser";
	
	//-----------------------------------------------------
	public void parseDocument(InputStream theStream)
	{
		// A null stream does nothing and leaves the section lists as they were.
		if(theStream!=null)
		{
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				//	Keep external entities out of the document where the parser allows it.
				XMLReader xr = sp.getXMLReader();
				disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
				disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
				// Passing this object as the handler drives startElement, characters and
				// endElement below; on a parse error the lists keep whatever was built before it.
				sp.parse(theStream, this);
			}
			catch(Exception ex)
			{
				EILogger.logErrorMessage(CLASS, "parseDocument", "Cause: "+ex.getCause()+" Message: "+ex.getMessage(), ex);
			}
		}
	}
	
	//-----------------------------------------------------
	private void disableFeature(XMLReader theReader, String theFeature)
	{
		try
		{
			// setFeature throws for a feature the reader does not recognise or support; the catch
			// swallows that so parsing can still go ahead.
			theReader.setFeature(theFeature, false);
		}
		catch(Exception ex)
		{
			//	Feature not supported by this parser; parse as before.
		}
	}
	
	//-----------------------------------------------------
	private float getSize(String theValue)
	{
		// Case-insensitive map of size names to scale factors: small 1, medium 1.5, large 2; e.g.
		// "Medium" gives 1.5f. Null gives 1 quietly, any other value gives 1 and logs an error.
		float value = 1;
		if(theValue == null)
			value = 1;
		else if(theValue.equalsIgnoreCase("small"))
			value = 1;
		else if(theValue.equalsIgnoreCase("medium"))
			value = 1.5f;
		else if(theValue.equalsIgnoreCase("large"))
			value =2;
		else
		{
			value = 1;
			EILogger.logErrorMessage(CLASS, "getSize", "Invalid value for <size> " + theValue);
		}
		return(value);		
	}
	
	
	//-----------------------------------------------------
	private int getColor(String theValue)
	{
		// Maps colour names, ignoring case, to drawable resource ids; null and unknown names both
		// fall back to default_button without any log.
		int value = R.drawable.default_button;
		if(theValue == null)
			value = R.drawable.default_button;
		else if(theValue.equalsIgnoreCase("red"))
			value = R.drawable.red_button;
		else if(theValue.equalsIgnoreCase("orange"))
			value = R.drawable.orange_button;
		else if(theValue.equalsIgnoreCase("yellow"))
			value = R.drawable.yellow_button;
		else if(theValue.equalsIgnoreCase("green"))
			value = R.drawable.green_button;
		else if(theValue.equalsIgnoreCase("blue"))
			value = R.drawable.blue_button;
		else if(theValue.equalsIgnoreCase("purple"))
			value = R.drawable.purple_button;
		else if(theValue.equalsIgnoreCase("lightgray"))
			value = R.drawable.lightgray_button;
		else if(theValue.equalsIgnoreCase("darkgray"))
			value = R.drawable.darkgray_button;
		else if(theValue.equalsIgnoreCase("black"))
			value = R.drawable.black_button;
		else
			value = R.drawable.default_button;
		return(value);		
	}
	
	//-----------------------------------------------------
	public void startElement(String namespaceURI,String localName,String qName, Attributes attributes) throws SAXException
	{
		try
		{
			// Only qName is compared, so a namespace-prefixed name such as "x:section" matches
			// none of these branches.
			if(qName.equalsIgnoreCase("section"))
			{
				EILogger.logVerboseDebugMessage(CLASS, "", "----------------------------------------------------------");
				// A missing type attribute makes getValue return null and this call throws, which
				// the catch logs; an unrecognised type leaves mCurrentSection as it was.
				if(attributes.getValue("type").equalsIgnoreCase("header"))
				{
					EILogger.logVerboseDebugMessage(CLASS, "", "header");
					mHeader = new ArrayList<EIObject>();
					mCurrentSection = mHeader;
				}
				else if(attributes.getValue("type").equalsIgnoreCase("navigation"))
				{
					EILogger.logVerboseDebugMessage(CLASS, "", "navigation");
					mNavigation = new ArrayList<EIObject>();
					mCurrentSection = mNavigation;
				}
				else if(attributes.getValue("type").equalsIgnoreCase("contents"))
				{
					EILogger.logVerboseDebugMessage(CLASS, "", "contents");
					mContents = new ArrayList<EIObject>();
					mCurrentSection = mContents;
				}
				else if(attributes.getValue("type").equalsIgnoreCase("footer"))
				{
					EILogger.logVerboseDebugMessage(CLASS, "", "footer");
					mFooter = new ArrayList<EIObject>();
					mCurrentSection = mFooter;
				}
				EILogger.logVerboseDebugMessage(CLASS, "", "----------------------------------------------------------");
			}
			else if(qName.equalsIgnoreCase("heading"))
			{
				EILogger.logVerboseDebugMessage(CLASS, "", "heading");
				// The item is added to the section at its start tag, so list order follows
				// document order and the text is filled in later by endElement.
				mCurrentHeading = new EIHeading();
				mCurrentHeading.mColor = getColor(attributes.getValue("color"));
				mCurrentHeading.mSize = getSize(attributes.getValue("size"));
				mCurrentSection.add(mCurrentHeading);
				mPCData = new String("");
			}
			else if(qName.equalsIgnoreCase("text"))
			{
				EILogger.logVerboseDebugMessage(CLASS, "", "text");
				mCurrentParagraph = new EIParagraph();
				mCurrentParagraph.mColor = getColor(attributes.getValue("color"));
				mCurrentParagraph.mSize = getSize(attributes.getValue("size"));
				mCurrentSection.add(mCurrentParagraph);
				mPCData = new String("");
			}
			else if(qName.equalsIgnoreCase("button"))
			{
				mCurrentButton = new EIButton();
				mCurrentButton.mSize = getSize(attributes.getValue("size"));
				// Only an explicit attribute changes mDisplayAsButton; any value other than "true"
				// sets it false.
				if(attributes.getValue("display-as-button")!=null) {
					mCurrentButton.mDisplayAsButton = attributes.getValue("display-as-button").equalsIgnoreCase("true");
				}
				mCurrentSection.add(mCurrentButton);
				// With no type attribute, new String throws here after the button is already in
				// the section, and the catch logs it.
				mCurrentButton.mType = new String(attributes.getValue("type"));
				if(attributes.getValue("color") == null) {
					//	A link not displayed as a button defaults to black, everything else to dark gray.
					if(mCurrentButton.mType.equalsIgnoreCase("link")==true && mCurrentButton.mDisplayAsButton==false )
						mCurrentButton.mColor = R.drawable.black_button;
					else
						mCurrentButton.mColor = R.drawable.darkgray_button;
				}
				else
					mCurrentButton.mColor = getColor(attributes.getValue("color"));
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "button"+": "+mCurrentButton.mType);
			}
			else if(qName.equalsIgnoreCase("field")||qName.equalsIgnoreCase("number-field"))
			{
				mCurrentEdit = new EIEdit();
				mCurrentEdit.mColor = getColor(attributes.getValue("color"));
				mCurrentEdit.mSize = getSize(attributes.getValue("size"));
				mCurrentSection.add(mCurrentEdit);
				mPCData = new String("");
				mCurrentEdit.mName = new String(attributes.getValue("name"));
				// Only the value "true", in any case, marks the field hidden.
				if(attributes.getValue("hidden")!=null) {
					if(attributes.getValue("hidden").equalsIgnoreCase("true")) {
						mCurrentEdit.mIsHidden = true;
						EILogger.logVerboseDebugMessage(CLASS, "", "field"+": isHidden");
					}
				}
				EILogger.logVerboseDebugMessage(CLASS, "", "field"+": "+mCurrentEdit.mName);
			}
			else if (qName.equalsIgnoreCase("text-box")) {
			  //<text-box color="blue" size="small" rows="5" name="missing-name">
				mCurrentTextBox = new EITextBox();
				mCurrentTextBox.mColor = getColor(attributes.getValue("color"));
				mCurrentTextBox.mSize = getSize(attributes.getValue("size"));
				EILogger.logVerboseDebugMessage(CLASS, "", "text-box"+" rows: "+attributes.getValue("rows"));
					// Missing or non-integer rows give 1; e.g. rows="5" gives 5 and rows="five"
					// gives 1, while a negative number is kept as parsed.
					if(attributes.getValue("rows")==null) {
							mCurrentTextBox.rows = 1;
					}
					else {
						try {
							mCurrentTextBox.rows = Integer.parseInt(attributes.getValue("rows"));
						}
						catch(NumberFormatException e) {
							mCurrentTextBox.rows = 1;
						}
					}

				mCurrentSection.add(mCurrentTextBox);
				mPCData ="";
				// Unlike field, a missing name is stored as null here.
				mCurrentTextBox.name = attributes.getValue("name");
				EILogger.logVerboseDebugMessage(CLASS, "", "text-box"+": "+mCurrentTextBox.name);
			}
			else if (qName.equalsIgnoreCase("selection")) {
				// The item list starts empty; entries are added as link-to tags open inside the
				// selection.
				mCurrentList = new EIList();
				mCurrentList.mListItems = new ArrayList<EIListItem>();
				mCurrentSection.add(mCurrentList);
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "selection");
			}
			else if(qName.equalsIgnoreCase("label")) {
				// A label opens no item and does not empty mPCData; its text is collected and
				// taken by the label branch of endElement.
				EILogger.logVerboseDebugMessage(CLASS, "", "label");
			}
			else if (qName.equalsIgnoreCase("link-to")) {
				//	A link-to can carry a page attribute like <link-to page="catalog">.
				EILogger.logVerboseDebugMessage(CLASS, "", "link-to");
				// An open button takes priority over a selection, so a link-to inside a button
				// never creates a list item.
				if(mCurrentButton!=null) {
					if(attributes.getValue("page")!=null) {
						mCurrentButton.mIsPage = true;
						mCurrentButton.mLink = attributes.getValue("page");
						EILogger.logVerboseDebugMessage(CLASS, "", "page"+"= "+mCurrentButton.mLink);
					}
				}
				else if (mCurrentList!=null) {
					//	Inside a selection a link-to starts a new list item.
					mCurrentListItem = new EIListItem();
					// The item name is the text gathered before the link-to opened; e.g.
					// <selection>Catalog<link-to>cat</link-to></selection> gives mItem "Catalog",
					// then the closing tag sets the link to "cat".
					mCurrentList.mListItems.add(mCurrentListItem);
					mCurrentListItem.mItem = mPCData.trim();
					mPCData = new String("");
					EILogger.logVerboseDebugMessage(CLASS, "", "item"+": "+mCurrentListItem.mItem);
				}
			}
			else if(qName.equalsIgnoreCase("source-num"))
			{
				EILogger.logVerboseDebugMessage(CLASS, "", "source-num");
			}
			else if(qName.equalsIgnoreCase("dest-num")) {
				EILogger.logVerboseDebugMessage(CLASS, "", "dest-num");
			}
			else if(qName.equalsIgnoreCase("item")) {
				// An item tag neither empties mPCData nor has an end handler, so its text stays in
				// mPCData and becomes the item name when the next link-to opens.
				EILogger.logVerboseDebugMessage(CLASS, "", "item");
			}
			else if(qName.equalsIgnoreCase("icon")) {
				EILogger.logVerboseDebugMessage(CLASS, "", "icon");
			}
		}
		catch(Exception ex)
		{
			// Swallowing the exception lets the parser go on to the next element.
			EILogger.logErrorMessage(CLASS, "startElement", "Cause: "+ex.getCause()+" Message: "+ex.getMessage(), ex);
		}
	}
	
	//-----------------------------------------------------
	public void endElement(String namespaceURI,String localName,String qName) throws SAXException
	{
		try
		{
			if(qName.equalsIgnoreCase("section"))
			{
				// Items that open after this and before another section have no list to join.
				mCurrentSection = null;
			}
			else if(qName.equalsIgnoreCase("heading"))
			{
				mCurrentHeading.mHeading = mPCData.trim();
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "/heading: "+mCurrentHeading.mHeading);
				mCurrentHeading = null;
			}
			else if(qName.equalsIgnoreCase("text"))
			{
				mCurrentParagraph.mText = mPCData.trim();
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "/text: "+mCurrentParagraph.mText);
				mCurrentParagraph = null;
			}
			else if(qName.equalsIgnoreCase("button"))
			{
				// Clearing the button here is what lets a later label or link-to reach a field,
				// text box or list item.
				mCurrentButton = null;
				EILogger.logVerboseDebugMessage(CLASS, "", "/button");
			}
			else if(qName.equalsIgnoreCase("label"))
			{
				// Label text goes to a button first, then a field, then a text box; with none open
				// the text is left in mPCData.
				if(mCurrentButton!=null) {
					mCurrentButton.mLabel = mPCData.trim();
					mPCData = new String("");
					EILogger.logVerboseDebugMessage(CLASS, "", "/label: "+mCurrentButton.mLabel);
				}
				else if(mCurrentEdit!=null) {
					mCurrentEdit.mLabel = mPCData.trim();
					mPCData = new String("");
					EILogger.logVerboseDebugMessage(CLASS, "", "/label: "+mCurrentEdit.mLabel);
				}
				else if(mCurrentTextBox!=null ) {
					mCurrentTextBox.label = mPCData.trim();
					mPCData ="";
					EILogger.logVerboseDebugMessage(CLASS, "", "/label: "+mCurrentTextBox.label);
				}
			}
			else if(qName.equalsIgnoreCase("field")||qName.equalsIgnoreCase("number-field"))
			{
				// Text after the label becomes the default; e.g. <field
				// name="q"><label>Find</label>abc</field> gives label "Find" and default "abc".
				mCurrentEdit.mDefault = mPCData.trim();
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "/field: "+mCurrentEdit.mLabel);
				mCurrentEdit = null;
			}
			else if(qName.equalsIgnoreCase("text-box")) {
				// As with field, text left after the label becomes the text box's default text.
				mCurrentTextBox.defaultText = mPCData.trim();
				mPCData ="";
				EILogger.logVerboseDebugMessage(CLASS, "", "/text-box: "+mCurrentTextBox.label);
				mCurrentTextBox = null;
			}
			else if (qName.equalsIgnoreCase("link-to")) {
				if(mCurrentButton!=null) {
					// Closing a link-to sets the link from its text, unless its start set a page
					// value.
					if(mCurrentButton.mIsPage==false)
						mCurrentButton.mLink = mPCData.trim();
					mPCData = new String("");
					EILogger.logVerboseDebugMessage(CLASS, "", "/link-to: "+mCurrentButton.mLink);
				}
				else if(mCurrentListItem!=null) {
					mCurrentListItem.mLink = mPCData.trim();
					mPCData = new String("");
					EILogger.logVerboseDebugMessage(CLASS, "", "/link-to: "+mCurrentListItem.mLink);
				}
			}
			else if(qName.equalsIgnoreCase("source-num"))
			{
				// These tags belong to the enclosing button; with no open button the access throws
				// and the catch logs it.
				mCurrentButton.mSourceNum = mPCData.trim();
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "/source-num: "+mCurrentButton.mSourceNum);
			}
			else if(qName.equalsIgnoreCase("dest-num"))
			{
				mCurrentButton.mDestNum = mPCData.trim();
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "/dest-num: "+mCurrentButton.mDestNum);
			}
			else if (qName.equalsIgnoreCase("selection")) {
				// Only the list is cleared; mCurrentListItem still points at its last item.
				mCurrentList = null;
				EILogger.logVerboseDebugMessage(CLASS, "", "/selection");
			}
			else if(qName.equalsIgnoreCase("icon")) {
				mCurrentButton.mIcon = mPCData.trim();
				mPCData = new String("");
				EILogger.logVerboseDebugMessage(CLASS, "", "/icon: "+mCurrentButton.mIcon);
			}
		}
		catch(Exception ex)
		{
			EILogger.logErrorMessage(CLASS, "endElement", "Cause: "+ex.getCause()+" Message: "+ex.getMessage(), ex);
		}
	}
	
	//-----------------------------------------------------
	public void characters(char ch[], int start, int length) throws SAXException
	{
		try
		{
			// SAX may split one text run across several calls, so chunks are appended rather than
			// assigned.
			mPCData = mPCData + new String(ch, start, length);
		}
		catch(Exception ex)
		{
			EILogger.logErrorMessage(CLASS, "characters", "Cause: "+ex.getCause()+" Message: "+ex.getMessage(), ex);
		}
	}
}
