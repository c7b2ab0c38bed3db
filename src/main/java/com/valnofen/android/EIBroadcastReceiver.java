/*
 * Answers widget requests for a subtitle by looking up titles in the lists that EITabActivity's
 * shared parser already holds. For a matching item it fetches and parses that item's link and
 * reads the first item of the page it leads to. onReceive drives the subtitle lookup and pushes
 * the result into every placed EIAppWidgetProvider widget, and the static helpers can also be
 * called on their own. All three lookups read EITabActivity.mEIXMLParser contents and
 * EIURLConnection.mCookie, and make blocking requests with EITabActivity.mEITabActivity as
 * context. They return null on no match, no cookie or any exception.
 */
package com.valnofen.android;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class EIBroadcastReceiver extends BroadcastReceiver
{
	//-----------------------------------------------------------------------------------------------------------------------------------
	private final static String CLASS = "EIBroadcastReceiver";
	//-----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Any exception is logged and swallowed; if it comes before updateAppWidget, the widget
		// keeps its old text.
		try
		{
			// Only broadcasts carrying this extra are handled; any other intent does nothing.
			if ( intent.getStringExtra("com.valnofen.get_subtitle_for_title") != null ) {
				String title = intent.getStringExtra("com.valnofen.get_subtitle_for_title");
				// The lookup uses the tab activity as the request context, so nothing is updated
				// while it is not set.
				if ( EITabActivity.mEITabActivity != null ) {
					String strSubtitle = getSubtitleForTitle(title);
					RemoteViews rm = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
					// A null result writes an empty string rather than skipping the update, so a
					// subtitle from an earlier lookup is cleared.
					if ( strSubtitle != null )
						rm.setTextViewText(R.id.appwidget_text_subtitle, strSubtitle);
					else	
						rm.setTextViewText(R.id.appwidget_text_subtitle, "");
			        ComponentName comp = new ComponentName(context, EIAppWidgetProvider.class);
			        // Updating by ComponentName applies the same RemoteViews to every placed
			        // instance of the provider's widget.
			        AppWidgetManager.getInstance(context).updateAppWidget(comp, rm);
				}	    
			}
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "onCreate","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
	}
    //-----------------------------------------------------------------------------------------------------------------------------------		
	public static boolean isAlertPage(String page_name)
	{
		// True only when the text between the first '(' and the first ')' is one or more digits:
		// "Alerts (12)" gives "12", j = 2 equals length 2, so true; "Alerts (1a)" gives j = 1
		// against length 2, so false.
		if ( page_name.contains("(") ) {
			String str = page_name.substring(page_name.indexOf("(")+1,page_name.indexOf(")"));
			int i= 0 ,j = 0;
			while( i < str.length()) {
				if (str.charAt(i) >='0' && str.charAt(i) <= '9')
					j++;
				i++;
			}
			// j > 0 rejects empty parentheses such as "Alerts ()", where count and length are both
			// zero.
			if ( j>0 && str.length() == j )
				return true;
		}
			
		return false;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	public static String getSubtitleForTitle(String title)
	{
		try
		{
			EILogger.logDebugMessage(CLASS, "getSubtitleForTitle",title);
			// Without a session cookie no lookup or request is made.
			if ( EIURLConnection.mCookie == null ) 
				return null;
			
			if ( EITabActivity.mEIXMLParser.mContents != null ) 
			{
				for ( int i=0; i<EITabActivity.mEIXMLParser.mContents.size(); i++)
				{
					EIObject obj = EITabActivity.mEIXMLParser.mContents.get(i);
					// getClass is compared rather than instanceof, so only exact EIList objects
					// are searched.
					if( obj.getClass() == EIList.class )
					{
						EIList list = (EIList)obj;

						for ( int j=0; j<list.mListItems.size(); j++) 
						{
							EIListItem list_item = list.mListItems.get(j);
							// Matching is by substring, so the title "Mail" also matches an item
							// "Mail (3)".
							if (list_item.mItem.contains(title)) {
								// Only items ending in a numeric count lead to a fetch; a matching
								// item without one yields no subtitle from this list.
								if ( isAlertPage(list_item.mItem)) {
									EIXMLParser parser = new EIXMLParser();
									// Blocking request on the calling thread; the fetched page
									// goes into a fresh parser, so the shared parser's contents
									// are not replaced.
									EIURLResult result = EIURLConnection.sendSynchronousRequest(EITabActivity.mEITabActivity,list_item.mLink);
									if (result.getResultCode() == EIURLResult.SUCCESS ) {
										parser.parseDocument(result.getInputStream());
										// The subtitle is the text of the first item of the first
										// non-empty EIList on the fetched page.
										for ( int k=0; k<parser.mContents.size(); k++) 
										{
											EIObject obj1 = parser.mContents.get(k);
											if( obj1.getClass() == EIList.class )
											{
												EIList list1 = (EIList)obj1;
												if ( list1.mListItems.size() > 0) {
													EIListItem list_item1 = list1.mListItems.get(0);
													EILogger.logDebugMessage(CLASS, "getSubtitleForTitle","Subtitle is: "+list_item1.mItem);
													return list_item1.mItem;
												}
											}
										}
									}
								}
								// Only the first matching item in each list is tried; the outer
								// loop then moves on to the next top-level list.
								break;
							}
						}
					}
				}
			}
			return null;
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "getSubtitleForTitle","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
		return null;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	public static String getSubtitleLinkForTitle(String title)
	{
		// Same walk as getSubtitleForTitle, but with no alert-page check, and it returns the first
		// fetched item's link instead of its text.
		try
		{
			EILogger.logDebugMessage(CLASS, "getSubtitleLinkForTitle",title);
			if ( EIURLConnection.mCookie == null ) 
				return null;
			
			if ( EITabActivity.mEIXMLParser.mContents != null ) 
			{
				for ( int i=0; i<EITabActivity.mEIXMLParser.mContents.size(); i++)
				{
					EIObject obj = EITabActivity.mEIXMLParser.mContents.get(i);
					if( obj.getClass() == EIList.class )
					{
						EIList list = (EIList)obj;

						for ( int j=0; j<list.mListItems.size(); j++) 
						{
							EIListItem list_item = list.mListItems.get(j);
							if (list_item.mItem.contains(title)) {
								EIXMLParser parser = new EIXMLParser();
								EIURLResult result = EIURLConnection.sendSynchronousRequest(EITabActivity.mEITabActivity,list_item.mLink);
								if (result.getResultCode() == EIURLResult.SUCCESS ) {
									parser.parseDocument(result.getInputStream());
									for ( int k=0; k<parser.mContents.size(); k++) 
									{
										EIObject obj1 = parser.mContents.get(k);
										if( obj1.getClass() == EIList.class )
										{
											EIList list1 = (EIList)obj1;
											if ( list1.mListItems.size() > 0) {
												EIListItem list_item1 = list1.mListItems.get(0);
												EILogger.logDebugMessage(CLASS, "getSubtitleLinkForTitle","Link is: "+list_item1.mLink);
												return list_item1.mLink;
											}
										}
									}
								}
								break;
							}
						}
					}
				}
			}
			return null;
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "getSubtitleLinkForTitle","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
		return null;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	public static String getTitleForURL(String link)
	{
		// Reverse lookup: fetches the page behind each top-level list item in turn until one lists
		// an entry whose link query matches, so it can make one request per item.
		try
		{
			EILogger.logDebugMessage(CLASS, "getTitleForURL",link);
			if ( EIURLConnection.mCookie == null ) 
				return null;
			
			if ( EITabActivity.mEIXMLParser.mContents != null ) 
			{
				for ( int i=0; i<EITabActivity.mEIXMLParser.mContents.size(); i++)
				{
					EIObject obj = EITabActivity.mEIXMLParser.mContents.get(i);
					if( obj.getClass() == EIList.class )
					{
						EIList list = (EIList)obj;
						for ( int j=0; j<list.mListItems.size(); j++) 
						{
							EIListItem list_item = list.mListItems.get(j);
							EIXMLParser parser = new EIXMLParser();
							EIURLResult result = EIURLConnection.sendSynchronousRequest(EITabActivity.mEITabActivity,list_item.mLink);
							if (result.getResultCode() == EIURLResult.SUCCESS ) {
								parser.parseDocument(result.getInputStream());
								for ( int k=0; k<parser.mContents.size(); k++) 
								{
									EIObject obj1 = parser.mContents.get(k);
									if( obj1.getClass() == EIList.class )
									{
										EIList list1 = (EIList)obj1;
										for ( int l=0; l<list1.mListItems.size(); l++) 
										{
											EIListItem list_item1 = list1.mListItems.get(l);
											String item_link = list_item1.mLink.substring(list_item1.mLink.indexOf('?')+1);
											if ( link.contains(item_link) ) {
												EILogger.logDebugMessage(CLASS, "getTitleForURL","Title is: "+list_item.mItem);
												// Returns the outer item's label passed through
												// EIWorkflowPage.getButtonText, not the inner item's
												// text.
												return EIWorkflowPage.getButtonText(list_item.mItem);
										    }
										}
									}
								}
							}
						}
					}
				}
			}
			return null;
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "getTitleForURL","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
		return null;
	}
    //-----------------------------------------------------------------------------------------------------------------------------------		
}
