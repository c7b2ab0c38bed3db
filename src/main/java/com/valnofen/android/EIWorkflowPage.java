/*
 * Builds an Activity's screen from page descriptions parsed from server responses, and keeps a
 * logical stack of pages as a list of Intents whose extras hold each page's url, title and tag.
 * onResume reads the top Intent: tag 0 builds a navigation menu from the tab activity's shared
 * parser, and any other tag fetches and parses the URL in LoadPageTask, then onResume2 lays out
 * header, navigation, contents and footer widgets in a vertical layout inside a scroll view. Taps
 * on buttons, links and list rows push a new Intent through loadPage, which runs onResume again,
 * and back pops one. A bottom seek bar rescales the static font size shared by all instances and
 * rebuilds the page, then hides itself after five seconds.
 */
package com.valnofen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * This class fills an Activity with buttons and widgets, based on a page layout received from a server.
 */
public class EIWorkflowPage extends Activity implements OnSeekBarChangeListener, OnTouchListener
{
    /**
     * Tag passed as the first argument of every EILogger call in this class.
     */
    private static final String CLASS = "EIWorkflowPage";
    /**
     * Current page instance: set in onCreate and in each full onResume, and cleared in onDestroy
     * only while it still points at this object, so a newer instance stays registered.
     * LoadPageTask uses it as the Context for the loading activity and the request, and the dial
     * error dialog is built on it.
     */
    public static EIWorkflowPage mEIWorkflowPage;
    private static Button mHomePageButton = null;
    /**
     * Base text size; widget sizes are this value, or FONT_SIZE, multiplied by each widget's own
     * mSize.
     */
    private static int DEFAULT_FONT_SIZE = 20;
    /**
     * Static, so a size picked on the seek bar applies to every page instance and survives page
     * changes; onProgressChanged keeps it between 20 and 40 for progress 0 to 100.
     */
    private static int FONT_SIZE = DEFAULT_FONT_SIZE;
    /**
     * Parsed model of the page on screen. LoadPageTask replaces it for fetched pages, tag 0 points
     * it at the tab activity's parser, and layout and form submission read it.
     */
    private EIXMLParser mXMLParser;
    /**
     * Page tag parsed in base 10 from the top Intent. 0 selects the navigation menu, 256 selects
     * the home page layout, and loadPage gives each child the parent's tag plus one.
     */
    public int mTag;
    private ScrollView mScrollView;
    private LinearLayout mLinearLayout;
    private SeekBar mSeekBar;
    /**
     * Delayed hide task for the seek bar; cancelled and replaced whenever the bar is shown or a
     * drag ends.
     */
    private TextSizeTask textSizeTimer;
    /**
     * One frame per item of a home page list, reallocated for each list found.
     */
    private FrameLayout []mFrameLayout;
    /**
     * Title pushed to the tab activity's title bar; layoutPage overwrites it with the first header
     * heading.
     */
    private String mTitle;
    private String mUrl;
    /**
     * URL queued by queueAlertPage; the next full onResume consumes it once and loads it as a
     * child page.
     */
    private String mAlertPage;
    /**
     * Size of the buttons in the current flow row, shared by button and link rows; a different
     * size starts a new row.
     */
    private float mButtonSize;
    
    // Set while the loading activity is shown, so that the next onResume is skipped.
    boolean mLoadingActivityShown = false;
    
    /**
     * Builds a relative layout where the scroll view fills the screen and the seek bar, added
     * after it, is drawn over its bottom edge. Page widgets are added to mLinearLayout later by
     * the layout methods. Any exception is logged and the rest of the setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	try
    	{
	        super.onCreate(savedInstanceState);
	        
	        // The tag extra is a decimal string, the same form loadPage writes, and is logged here
	        // in hex.
	        EILogger.logDebugMessage(CLASS, "OnCreate", "Created page 0x" + Integer.toHexString(Integer.parseInt(getIntent().getStringExtra("com.valnofen.tag"), 10)));
	        mEIWorkflowPage = this;
	        // The launching Intent becomes entry 0 of the page stack; onResume always shows the
	        // last entry.
	        mIntentList.add(getIntent());

	        LinearLayout linearLayout = new LinearLayout(this);
	        linearLayout.setOrientation(LinearLayout.VERTICAL);
	        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        linearLayout.setBackgroundColor(Color.rgb(244, 244, 244));
	        
	        RelativeLayout relativeLayout = new RelativeLayout(this);
	        relativeLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        relativeLayout.setBackgroundColor(Color.rgb(244, 244, 244));

	        RelativeLayout.LayoutParams scrollLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	        // Scroll view fills the parent from the top.
	        scrollLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

	        RelativeLayout.LayoutParams sizeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // Seek bar spans the width at the bottom and wraps its height.
	        sizeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

	        mScrollView = new ScrollView(this);
	        mLinearLayout = new LinearLayout(this);
	        mLinearLayout.setOrientation(LinearLayout.VERTICAL);

	        mScrollView.addView(mLinearLayout);
	        mScrollView.setLayoutParams(scrollLayout);
	        // Touches on the scroll area reach onTouch, which hides the size bar and the soft
	        // keyboard.
	        mScrollView.setOnTouchListener(this);
	        relativeLayout.addView(mScrollView);
	        
	    	mSeekBar = new SeekBar(this);
	    	mSeekBar.setPadding(20,  20, 20, 20);
	    	mSeekBar.setLayoutParams(sizeLayout);
	    	// Starts hidden; toggleSeekBarVisibility shows it.
	    	mSeekBar.setVisibility(SeekBar.INVISIBLE);
	    	mSeekBar.setBackgroundColor(Color.DKGRAY);
	    	mSeekBar.setOnSeekBarChangeListener(this);
	        relativeLayout.addView(mSeekBar);
	        
	        setContentView(relativeLayout);
	        // Registers this page with the tab activity, which holds the title bar and back button
	        // this class updates.
	        EITabActivity.mEITabActivity.setWorkflowPagePtr(this);
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "onCreate", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Pops one logical page while the stack holds more than the launching Intent; with only that
     * entry left, the activity finishes. The superclass method is not called.
     */
    public void onBackPressed()
    {
    	try
    	{
    		EILogger.logDebugMessage(CLASS, "onBackPressed", "Entered.");
	    	if (mIntentList.size() > 1)
	    		removeChild();
	    	else finish();
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "onBackPressed", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    public void onDestroy()
    {
    	try
    	{
    		super.onDestroy();
    		EILogger.logDebugMessage(CLASS, "onDestroy", "Destroyed page: 0x" + Integer.toHexString(mTag));
        	// Cleared only if no newer page has taken the static slot since.
        	if (mEIWorkflowPage == this)
        		mEIWorkflowPage = null;
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "onDestroy", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Gaining focus puts this page's title back on the shared title bar; losing it hides the size
     * bar and cancels its timer.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	try
    	{
    		EILogger.logDebugMessage(CLASS, "onWindowFocusChanged", "hasFocus= " + hasFocus);
    		// Focus may come back after another activity, such as the loading screen, covered this
    		// one.
    		if (hasFocus)
    		{
    			EITabActivity.mEITabActivity.setTitleBarTitle(mTitle);
    		}
    		else
    		{
    			hideTextSizeBar();
    		}
       	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "onWindowFocusChanged", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Fetches the page whose URL is in the Intent's "com.valnofen.url" extra and parses it off the
     * UI thread. It first shows the loading activity and sets mLoadingActivityShown, so the
     * onResume that follows when that activity closes does no reload. onResume2 closes it with the
     * same request code.
     */
    private class LoadPageTask extends AsyncTask<Intent, Void, EIURLResult>
	{
		@Override
		protected EIURLResult doInBackground(Intent... params)
		{
	        // The flag is set before the activity starts, so the resume on its return always sees
	        // it.
	        Intent intent = new Intent(mEIWorkflowPage, EILoadingActivity.class);
	        mLoadingActivityShown = true;
	        startActivityForResult(intent, 8392356);
			mXMLParser = new EIXMLParser();
			// This runs off the UI thread. A FAILURE result means the session is not valid, and
			// that response body is read as text in onResume2 instead of being parsed.
			EIURLResult result = EIURLConnection.sendSynchronousRequest(mEIWorkflowPage, params[0].getStringExtra("com.valnofen.url"), params[0]);
			// A failure body is left unread here so that onResume2 can read it as text.
			if (result.getResultCode() != EIURLResult.FAILURE)
			{
				mXMLParser.parseDocument(result.getInputStream());
			}
			return (result);
		}
		
		@Override
		protected void onPostExecute(EIURLResult result)
		{
			// Runs on the UI thread, where views can be changed.
			onResume2(result);
		}
	}
    
    /**
     * Handles a finished fetch. On failure it drops the session cookie, opens the login page and
     * finishes this one; otherwise it builds the widgets, broadcasts a badge refresh and scrolls
     * to the top.
     */
    public void onResume2(EIURLResult result)
    {
    	// Same request code as in LoadPageTask, which closes the loading activity.
    	finishActivity(8392356);
		if (result.getResultCode() == EIURLResult.FAILURE)
		{
			EIURLConnection.removeSessionCookie(this);

			Intent newIntent = new Intent().setClass(this, EILoginPage.class);
			// The failure body is read once into a string; all three checks below search that
			// string.
			String resultString = EIURLConnection.Stream2String(result.getInputStream());
					
			// Each phrase is distinct, so the both-expired text matches neither single-expiry
			// branch; each expiry case sets login_failed and passes the user id parsed from the
			// body.
			if (resultString.contains("Your password has expired"))
			{
				newIntent.putExtra("com.valnofen.login_failed", "true");
				newIntent.putExtra("com.valnofen.password_expired", true);
				newIntent.putExtra("com.valnofen.userid", EIURLConnection.parseID(resultString));
			}
			else if (resultString.contains("Your PIN has expired"))
			{
				newIntent.putExtra("com.valnofen.login_failed", "true");
				newIntent.putExtra("com.valnofen.PIN_expired", true);
				newIntent.putExtra("com.valnofen.userid", EIURLConnection.parseID(resultString));
			}
			else if (resultString.contains("Your password and PIN have both expired"))
			{
				newIntent.putExtra("com.valnofen.login_failed", "true");
				newIntent.putExtra("com.valnofen.PIN_expired", true);
				newIntent.putExtra("com.valnofen.password_expired", true);
				newIntent.putExtra("com.valnofen.userid", EIURLConnection.parseID(resultString));
			}
			else
			{
				// Any other failure clears the stored username and password on the login page
				// class and adds no expiry extras.
				EILoginPage.mUsername = null;
				EILoginPage.mPassword = null;
			}
			// With FLAG_ACTIVITY_SINGLE_TOP an existing login page at the top of the task is
			// reused rather than stacked again.
			newIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
			finish();
		}
		else
		{
	        // The layout runs before the bar is hidden and before the scroll reset, so the reset
	        // applies to the new content.
	        layoutPage();
	        hideTextSizeBar();

		    Intent badgeIntent = new Intent("com.valnofen.set_badge_number");
	        sendBroadcast(badgeIntent);

	        mScrollView.scrollTo(0, 0);
		}
    }
    
    /**
     * Has two modes. Returning from the loading activity only clears the flag, so the fetch does
     * not start again. Otherwise it re-registers this instance, hides the keyboard, reads the top
     * Intent, sets the back button label, then loads a queued alert page, lays out the menu page,
     * or starts a fetch. loadPage and removeChild call it directly to show a new top page.
     */
    public void onResume()
    {
    	try
    	{
    		super.onResume();
			// If we're returning from the loading activity, we want to do nothing here.
			if (mLoadingActivityShown)
			{
	    		mLoadingActivityShown = false;
			}
			else
			{
				mEIWorkflowPage = this;
		
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
		
		        // The last Intent in the stack is the page to show.
		        Intent intent = mIntentList.get(mIntentList.size() - 1);
		        // Get the tag for this page
		        mTag = (Integer.parseInt(intent.getStringExtra("com.valnofen.tag"), 10));
		        mTitle = new String(intent.getStringExtra("com.valnofen.title"));
		        mUrl = intent.getStringExtra("com.valnofen.url");
		
		        // Tags with a zero low byte, such as 0 and 256, get the "aA" label; loadPage adds
		        // one per level, so 256 yields 257, which shows "Back".
		        if ((mTag & 0xff) > 0)
		        	EITabActivity.mEITabActivity.showBackButton("Back");
		        else
		        	EITabActivity.mEITabActivity.showBackButton("aA");
		
			    // The queued page is pushed as a child of the page on top.
			    if (mAlertPage != null)
			    {
			    	EILogger.logDebugMessage(CLASS, "onResume", "Found queued page: " + mAlertPage);
		        	String alertPage = mAlertPage;
		        	// Cleared before loadPage because loadPage calls onResume again, which would
		        	// load the same page again if it were still queued.
		        	mAlertPage = null;
		        	loadPage(alertPage, mTag, true);
			    }
			    else
			    {
			    	EILogger.logDebugMessage(CLASS, "onResume", "Page 0x" + Integer.toHexString(mTag) + ": " + mUrl);
			    	EITabActivity.mEITabActivity.setTitleBarTitle(mTitle);
			
			        // A non-null parser means widgets were laid out before, so they are removed
			        // before rebuilding.
			        if (mXMLParser != null)
			        {
			        	mLinearLayout.removeAllViews();
			        }
			        // The menu page needs no fetch: it reuses the parser the tab activity already
			        // holds and is laid out at once.
			        if (mTag == 0)
			        {
			        	mXMLParser = EITabActivity.mEIXMLParser;
			        	layoutMorePage();
			        	hideTextSizeBar();
			
					    Intent badgeIntent = new Intent("com.valnofen.set_badge_number");
				        sendBroadcast(badgeIntent);
			
				        mScrollView.scrollTo(0, 0);
			        }
			        else
			        {
			        	// Any other tag is fetched; layout happens later in onResume2.
			        	new LoadPageTask().execute(intent);
			        }
			    }
			}
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "onResume", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
   }
   
    /**
     * Only stores the URL; it is shown at the next onResume that is not a return from the loading
     * activity.
     */
    public void queueAlertPage(String url)
    {
    	try
    	{
	        EILogger.logDebugMessage(CLASS, "queueAlertPage", url);
        	mAlertPage = url;
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "queueAlertPage", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Pops the top page and shows the new top page by calling onResume, which fetches its URL
     * again because no earlier layout is kept.
     */
    public void removeChild()
    {
    	try
    	{
	    	if (mIntentList.size() > 1)
	    	{
	        	// Only the top Intent is removed, so the launching Intent always stays.
	        	mIntentList.remove(mIntentList.size() - 1);
				onResume();
	    	}
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "removeChild", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Pops every page above the launching Intent without calling onResume, so the screen does not
     * change until onResume next runs.
     */
    public void removeChildren()
    {
    	try
    	{
	    	// Removes from the end until one entry is left; with one or zero entries nothing is
	    	// removed.
	    	for (; mIntentList.size() > 1;)
	        	mIntentList.remove(mIntentList.size() - 1);
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "removeChildren", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Loads a new URL and page in response to an action by the user. A new Intent is created to run the new page,
     * and is added to the list of Intents representing the logical stack for this activity.
     * @param url The URL to load into the new activity.
     * @param tag The tag identifying the current page; the new page gets this tag plus one.
     * @param shouldResume Flag indicating whether to load the page immediately or wait until a later time.
     */
    public void loadPage(String url, Integer tag, boolean shouldResume)
    {
    	try
    	{
    		// Create a new intent...
    		Intent intent;
    		// The Intent is only stored in mIntentList and read back by onResume; it is never
    		// started here. The tag extra is written as a decimal string because onCreate and
    		// onResume parse it in base 10.
    		intent = new Intent().setClass(this, EIWorkflowPage.class);

    		// ... then set the URL of the new page to load...
    		intent.putExtra("com.valnofen.url", url);
    		// ... then set the temporary title of the page...
    		intent.putExtra("com.valnofen.title", "");

    		// ... then set the page tag for the new page...
    		intent.putExtra("com.valnofen.tag", Integer.toString(tag + 1));

    		// ... add it to the list of intents...
    		mIntentList.add(intent);

    		// ... then resume the activity to load the new page.
    		if (shouldResume)
    		{
    			// With false the Intent stays on the stack unseen until the next full onResume
    			// shows it.
    			onResume();
    		}
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "loadPage", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
   }
    
    /**
     * private void layoutMorePage()
     * This function constructs and lays out the cascaded list of navigation links that the user clicks on
     * to load a new "page" into the EIWorkflowPage activity.
     */
    private void layoutMorePage()
    {
    	try
    	{
    		// One listener shared by all menu buttons, each found by the navigation index in its
    		// tag.
    		OnTouchListener onTouchListener =
    			new OnTouchListener()
		    	{
		            public boolean onTouch(View view, MotionEvent event)
		            {
		    			try
		    			{
		    				if (event.getAction() == MotionEvent.ACTION_UP)
		    				{
		    					// The tag is the navigation index set when the button was built.
		    					Integer i = (Integer)view.getTag();
		    					EIButton eiButton = (EIButton)EITabActivity.mEIXMLParser.mNavigation.get(i);
		    					// The child's tag is ((i + 1) << 8) + 1: for i = 4, loadPage turns
		    					// 1280 into 1281, whose nonzero low byte shows "Back". Returning
		    					// false leaves the button's own press handling in place.
		    					loadPage(eiButton.mLink, (i + 1) << 8, true);
		    				}
		    			}
		            	catch (Exception e)
		            	{
		                	EILogger.logErrorMessage(CLASS, "onTouchListener", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		            	}
		        		return (false);
		            }
		    	};
    	
		    /* Layout the view with only the navigation buttons (no headings) */
		    for (int i = 4; i < EITabActivity.mEIXMLParser.mNavigation.size(); i++)
		    {
		    	// The loop starts at index 4, so earlier navigation entries get no button: with
		    	// six entries only 4 and 5 are shown. Each button sits in a padded layout with a
		    	// gap above.
		    	addSpace();
		    	LinearLayout linearLayout = new LinearLayout(this);
		    	linearLayout.setOrientation(LinearLayout.VERTICAL);
		    	linearLayout.setPadding(10, 0, 10, 0);
		    	{
			    	EIButton eiButton = (EIButton)EITabActivity.mEIXMLParser.mNavigation.get(i);
		
			    	/* By setting the Button's tag to an Integer, we know what's been pressed when an Activity catches onTouch */
			    	Button button = new Button(this);
			    	// Index stored as the tag, read back by the shared listener.
			    	button.setTag(new Integer(i));
			    	button.setText(eiButton.mLabel);
			    	button.setTextSize(FONT_SIZE);
			    	button.setTypeface(Typeface.DEFAULT_BOLD);
			    	button.setTextColor(Color.BLACK);
			    	button.setBackgroundResource(R.drawable.default_button);
		
				    button.setOnTouchListener(onTouchListener);
			
			    	button.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			    	linearLayout.addView(button);
		    	}
		    	mLinearLayout.addView(linearLayout);
		    }
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutMorePage", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
   }
    
    /**
     * private void layoutPage()
     * This function constructs and lays out the UI for a page, drawing widgets based on data received in an XML stream.
     */
    private FlowLayout mButtonLayout = null;
    /**
     * Current flow rows for buttons and for text-style links. Null means the next widget of that
     * kind starts a new row. layoutButtonWidget nulls the other row when it opens one, and every
     * non-button content widget nulls both.
     */
    private FlowLayout mLinkButtonLayout = null;
    /**
     * Sets the title from the first heading in the header, then either hands off to the home
     * layout when mTag is 256 or lays out navigation, contents, footer and a final gap, in that
     * order. Widgets are matched by exact class, so subclasses of these types are skipped.
     */
    private void layoutPage()
    {
    	try
    	{
	    	// Rows from an earlier layout are dropped, since their views were already removed.
	    	mButtonLayout = null;
	    	mLinkButtonLayout = null;
	
	        EIObject eiObject;
	        /* EIHeading widgets in the header section set the title bar text */
	        if (mXMLParser.mHeader != null)
	        {
		        for (int i = 0; i < mXMLParser.mHeader.size(); i++)
		        {
		        	eiObject = mXMLParser.mHeader.get(i);
		            // Only the first heading in the header is used; break stops the search.
		            if (eiObject.getClass() == EIHeading.class)
		            {
		            	EIHeading heading = (EIHeading)eiObject;
	            		mTitle = heading.mHeading;
		            	EITabActivity.mEITabActivity.setTitleBarTitle(mTitle);
		            	break;
		            }
		        }
	        }
	
	        /* If this is the home page, lay it out and stop here */
		    if (mTag == 256)
		    {
		    	// The home page uses only the header title and its contents lists; navigation and
		    	// footer are skipped.
		    	layoutHomePage();
		    	return;
		    }
		    else
		    {
			    /* Otherwise, layout the navigation widgets on top. */
		    	if (mTag != 256 && mXMLParser.mNavigation != null)
		    	{
			        for( int i = 0; i < mXMLParser.mNavigation.size(); i++ )
			        {
			        	eiObject = mXMLParser.mNavigation.get(i);
			            if (eiObject.getClass() == EIHeading.class)
			            {
			            	layoutHeadingWidget((EIHeading)eiObject);
			            }
			            else if (eiObject.getClass() == EIButton.class)
				    	{
			            	layoutButtonWidget((EIButton)eiObject);
				    	}
			        }
		    	}
		
		    	/* Layout the widgets of the content section */
		    	if (mXMLParser.mContents != null)
		    	{
		            // Updated only for buttons, so it holds the most recent button even after
		            // other widgets in between.
		            EIObject lastObject = null;
		            for( int i = 0; i < mXMLParser.mContents.size(); i++ )
		            {
		            	eiObject = mXMLParser.mContents.get(i);
		                if (eiObject.getClass() == EIHeading.class)
		                {
		                	layoutHeadingWidget((EIHeading)eiObject);
		                	mLinkButtonLayout = null;
		                	mButtonLayout = null;
		                }
		                else if (eiObject.getClass() == EIParagraph.class)
		                {
		                	layoutParagraphWidget((EIParagraph)eiObject, false);
		                	mLinkButtonLayout = null;
		                	mButtonLayout = null;
		                }
		                else if (eiObject.getClass() == EIButton.class)
		                {
		                	// This check goes by mType alone, while layoutButtonWidget also looks
		                	// at mDisplayAsButton. A plain button followed by a link shown as a
		                	// button therefore still starts a new row, since mButtonLayout is
		                	// cleared here.
		                	if ((lastObject != null) && (lastObject.getClass() == EIButton.class))
		                	{
		                		EIButton lastButton = (EIButton)lastObject;
		                		EIButton thisButton = (EIButton)eiObject;
		                		
		                		if (lastButton.mType.equalsIgnoreCase("link"))
		                		{
			                		if (!thisButton.mType.equalsIgnoreCase("link"))
			                		{
			                			mLinkButtonLayout = null;
			                		}
		                		}
		                		else
		                		{
			                		if (thisButton.mType.equalsIgnoreCase("link"))
			                		{
			                			mButtonLayout = null;
			                		}
		                		}
		                	}
		                	// Consecutive buttons of one kind and size share a flow row.
		                	layoutButtonWidget((EIButton)eiObject);
		                	lastObject = eiObject;
		                }
		                else if (eiObject.getClass() == EIList.class)
		                {
		                	layoutListWidget((EIList)eiObject);
		                	mLinkButtonLayout = null;
		                	mButtonLayout = null;
		                }
		                else if (eiObject.getClass() == EIEdit.class)
		                {
		                	layoutEditWidget((EIEdit)eiObject);
		                	mLinkButtonLayout = null;
		                	mButtonLayout = null;
		                }
		                else if (eiObject.getClass() == EITextBox.class)
		                {
		                	layoutTextBoxWidget((EITextBox)eiObject);
		                	mLinkButtonLayout = null;
		                	mButtonLayout = null;
		                }
		            }
		    	}
		
		        /* EIParagraph and EIButton widgets in the footer */
		        if (mXMLParser.mFooter != null)
		        {
			        for (int i = 0; i < mXMLParser.mFooter.size(); i++)
			        {
			        	eiObject = mXMLParser.mFooter.get(i);
			            // Footer paragraphs are italic and centred. Footer buttons can join the
			            // last content row, because rows are not reset before the footer.
			            if (eiObject.getClass() == EIParagraph.class)
			            {
			            	layoutParagraphWidget((EIParagraph)eiObject, true);
			            }
			            else if (eiObject.getClass() == EIButton.class)
				    	{
			            	layoutButtonWidget((EIButton)eiObject);
				    	}
			        }
		        }
		        // Final gap below the last widget.
		        addSpace();
		    }
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutPage", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }

  
    /**
     * Strips a trailing parenthesized part from a label when it holds only digits and spaces.
     */
    public static String getButtonText(String originalString)
    {
    	// With no "(" the label is returned unchanged.
    	String returnString = originalString;
    	if (originalString.contains("("))
    	{
    		// Text between the first "(" and the first ")"; n counts the characters that are
    		// neither digits nor spaces. "Inbox (12)" gives n = 0, so "Inbox " is returned with
    		// its trailing space; "Inbox (new)" gives n = 3 and is unchanged; "()" gives n = 0 and
    		// is stripped.
    		String s = originalString.substring(originalString.indexOf("(") + 1, originalString.indexOf(")"));
    		char c;
    		int j, n = s.length();
    		for (j = 0; j < s.length(); j++)
    		{
    			c = s.charAt(j);
    			if ((c == ' ') || ((c >= '0') && (c <= '9')))
    			{
    				n--;
    			}
    		}
    		if (n == 0)
    		{
    			// Keeps everything before the first "(".
    			returnString = originalString.substring(0, originalString.indexOf("("));
    		}
    	}
    	return (returnString);
    }
   
    
    /**
     * Builds one badge button per item of each list in the contents and sends the item labels,
     * counts stripped, to "com.valnofen.set_title_items" with a fixed first title. A tap loads the
     * item's link as a child of this page, so 256 yields 257.
     */
    private void layoutHomePage()
    {
    	try
    	{
	    	String titles[] = null;
	    	// Returning false leaves the badge button's own touch handling in place.
	    	OnTouchListener onTouchListener =
		    	new OnTouchListener()
				{
			        public boolean onTouch(View view, MotionEvent event)
			        {
						try
						{
							if (event.getAction() == MotionEvent.ACTION_UP)
							{
								// The cast expects the touched view's tag to be the EIListItem;
								// any other tag throws, and the error is logged.
								EIListItem eiListItem = (EIListItem)view.getTag();
								loadPage(eiListItem.mLink, mTag, true);
							}
						}
			        	catch (Exception e)
			        	{
			            	EILogger.logErrorMessage(CLASS, "onTouchListener", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
			        	}
						return (false);
			        }
				};
	
		    if (mXMLParser.mContents != null)
		    {
				EIObject eiObject;
			    for( int i = 0; i < mXMLParser.mContents.size(); i++ )
			    {
			        eiObject = mXMLParser.mContents.get(i);
			        if (eiObject.getClass() == EIList.class)
			        {
			        	EIList eiList = (EIList)eiObject;
			        	if (eiList.mListItems.size() > 0)
			        	{
			        		// One slot more than the items, because slot 0 holds the fixed title:
			        		// three items give four entries. An empty list keeps any earlier
			        		// array.
			        		titles = new String[eiList.mListItems.size() + 1];
			        	}
			        	if (titles != null)
			        	{
			        		titles[0] = "EXTENSION Mobile";
			        	}
				        // Reallocated for each list, so after several lists only the last list's
				        // frames remain in this array.
				        mFrameLayout = new FrameLayout[eiList.mListItems.size()];
				        EIListItem eiListItem;
				    	for (int j = 0; j < eiList.mListItems.size(); j++)
				    	{
				    		eiListItem = eiList.mListItems.get(j);
				        	// Item labels lose a trailing all-digit part, so "Inbox (12)" is sent
				        	// as "Inbox ".
				        	titles[j + 1] = getButtonText(eiListItem.mItem);
		
					        addSpace();
				    		mFrameLayout[j] = new FrameLayout(this);
					    	mFrameLayout[j].setPadding(10, 0, 10, 0);
					    	EIBadgeButton eiBadgeButton = new EIBadgeButton(this, eiListItem, FONT_SIZE, onTouchListener);
					    	mFrameLayout[j].addView(eiBadgeButton);
					    	mLinearLayout.addView(mFrameLayout[j]);
				    	}
			        }
			    }
		    }
		    // Nothing is broadcast when no list had items.
		    if (titles != null)
		    {
			    Intent titleIntent = new Intent("com.valnofen.set_title_items");
			    titleIntent.putExtra("com.valnofen.set_titles", titles);
			    sendBroadcast(titleIntent);
		    }
	    }
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutHomePage", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }
    
    /**
     * private void addSpace()
     * This routine simply adds a LinearLayout that has vertical padding to add some vertical space between peer layouts.
     */
    private void addSpace()
    {
    	try
    	{
	    	LinearLayout linearLayout = new LinearLayout(this);
	    	linearLayout.setOrientation(LinearLayout.VERTICAL);
	    	// An empty layout whose height comes only from 20 extra pixels of top padding.
	    	linearLayout.setPadding(linearLayout.getPaddingLeft(), linearLayout.getPaddingTop() + 20, linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());
	    	mLinearLayout.addView(linearLayout);
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "addSpace", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }
    
    /**
     * private void layoutHeadingWidget(EIHeading heading)
     * This routine lays out a heading widget.
     */
    private void layoutHeadingWidget(EIHeading heading)
    {
    	try
    	{
	        addSpace();
	    	TextView textView = new TextView(this);
	    	textView.setPadding(10,  0,  10,  0);
	    	textView.setText(heading.mHeading);
	    	// A color equal to the default button drawable means "no color" and gives black text.
	    	// The check comes before getTextColor, which would map the same id to light gray.
	    	textView.setTextColor((heading.mColor == R.drawable.default_button) ? Color.BLACK : getTextColor(heading.mColor));
	    	textView.setTypeface(Typeface.DEFAULT_BOLD);
	    	// Text size in sp is the shared size times the heading's factor: 20 × 1.5 gives 30.
	    	textView.setTextSize(FONT_SIZE * heading.mSize);
	    	mLinearLayout.addView(textView);
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutHeadingWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }
    
    /**
     * private void layoutParagraphWidget(EIParagraph paragraph, boolean isFooter)
     * This routine lays out a paragraph object.
     */
    private void layoutParagraphWidget(EIParagraph paragraph, boolean isFooter)
    {
    	try
    	{
	        addSpace();
	    	LinearLayout linearLayout = new LinearLayout(this);
	    	linearLayout.setPadding(10,  0,  10,  0);
	
	    	TextView textView = new TextView(this);
	    	textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	textView.setText(paragraph.mText);
	    	// Same colour rule as headings: the default button drawable means black text, and
	    	// other drawable ids pass through getTextColor.
	    	textView.setTextColor((paragraph.mColor == R.drawable.default_button) ? Color.BLACK : getTextColor(paragraph.mColor));
	    	textView.setTextSize(FONT_SIZE * paragraph.mSize);
	    	textView.setBackgroundResource(R.drawable.white);
	    	// Footer paragraphs are italic sans serif and centred; body paragraphs keep the
	    	// default style.
	    	if (isFooter)
	    	{
	    		textView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
	    		textView.setGravity(Gravity.CENTER);
	    	}
	    	linearLayout.addView(textView);
	    	mLinearLayout.addView(linearLayout);
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutParagraphWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }
    
    /**
     * private void layoutTextBoxWidget(EITextBox textBox)
     * This method lays out a text box widget.
     */
    private void layoutTextBoxWidget(EITextBox textBox)
    {
    	try
    	{
	        // A label is shown only when it is non-null and non-empty.
	        if ((textBox.label != null) && (textBox.label.length() > 0))
	        {
		        addSpace();
		    	TextView textView = new TextView(this);
		    	textView.setPadding(10,  0,  10,  0);
		    	textView.setText(textBox.label);
		    	textView.setTextColor(Color.BLACK);
		    	textView.setTextSize(FONT_SIZE * textBox.mSize);
	
		    	mLinearLayout.addView(textView);
	        }
	    
		    // The EditText is stored on the model because onButtonWidgetTouched reads
		    // textBox.editText when it builds the query.
		    textBox.editText = new EditText(this);
		    if (textBox.defaultText != null)
		    	textBox.editText.setText(textBox.defaultText);
	
		    addSpace();
	    	textBox.editText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	textBox.editText.setTextColor(Color.BLACK);
	    	textBox.editText.setTextSize(FONT_SIZE * textBox.mSize);
	    	textBox.editText.setBackgroundResource(R.drawable.white);
	    	// The box's height is its row count, with text starting at the top and multi-line
	    	// input allowed.
	    	textBox.editText.setLines(textBox.rows);
	    	textBox.editText.setGravity(Gravity.TOP);
	    	textBox.editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    	// Edit fields are excluded from keyboard hiding in onTouch, so touching one still
	    	// hides the size bar but keeps the keyboard.
	    	textBox.editText.setOnTouchListener(this);
	
	    	LinearLayout linearLayout = new LinearLayout(this);
    	
	    	linearLayout.setPadding(10, 0, 10, 0);
	    	linearLayout.addView(textBox.editText);
	    	
	    	mLinearLayout.addView(linearLayout);
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutTextBoxWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }
    
    /**
     * private void layoutEditWidget(EIEdit edit)
     * This method lays out an edit widget.
     */
	private void layoutEditWidget(EIEdit edit)
    {
    	try
    	{
	        // Hidden fields never show a label.
	        if (!edit.mIsHidden && edit.mLabel.length() > 0)
	        {
		        addSpace();
		    	TextView textView = new TextView(this);
		    	textView.setPadding(10, 0, 10, 0);
		    	textView.setText(edit.mLabel);
		    	textView.setTextColor(Color.BLACK);
		    	textView.setTextSize(FONT_SIZE * edit.mSize);
	
		    	mLinearLayout.addView(textView);
	        }
	    
		    // Built even for hidden fields, holding the default value, though only visible ones
		    // are added to the screen.
		    edit.mEditText = new EditText(this);
		    if (edit.mDefault != null)
		    	edit.mEditText.setText(edit.mDefault);
	    	
	        // A hidden field's value is taken from mDefault when the form is sent, not from this
	        // EditText.
	        if (!edit.mIsHidden)
	        {
			    addSpace();
		    	edit.mEditText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		    	edit.mEditText.setTextColor(Color.BLACK);
		    	edit.mEditText.setTextSize(FONT_SIZE * edit.mSize);
		    	edit.mEditText.setBackgroundResource(R.drawable.white);
		    	edit.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		    	edit.mEditText.setOnTouchListener(this);
	
		        LinearLayout linearLayout = new LinearLayout(this);
		    	linearLayout.setPadding(10, 0, 10, 0);
		    	linearLayout.addView(edit.mEditText);
		    	mLinearLayout.addView(linearLayout);
		    
	        }
    	}
	    catch (Exception e)
	    {
	    	EILogger.logErrorMessage(CLASS, "layoutEditWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
	    }
    }
    
	/**
	 * private int getTextColor(int color)
	 * This routine translates button drawable ids into text colors.
	 * @return The Color that corresponds to the button drawable, black if unknown.
	 */
	private int getTextColor(int color)
	{
		// Unknown drawable ids fall through the switch and give black.
		int c = Color.BLACK;
		switch(color)
		{
		case (R.drawable.blue_button):
			c = Color.BLUE;
			break;
		case (R.drawable.darkgray_button):
			c = Color.DKGRAY;
			break;
		// The default drawable maps to light gray here; headings and paragraphs check for it first
		// to get black, while link buttons do not.
		case (R.drawable.default_button):
			c = Color.LTGRAY;
			break;
		case (R.drawable.green_button):
			c = Color.GREEN;
			break;
		case (R.drawable.lightgray_button):
			c = Color.LTGRAY;
			break;
		case (R.drawable.orange_button):
			try
			{
				c = Color.rgb(255, 128, 0);
			}
		    catch (Exception e)
		    {
		    	EILogger.logErrorMessage(CLASS, "getColor", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		    }
			break;
		case (R.drawable.purple_button):
			c = Color.MAGENTA;
			break;
		case (R.drawable.red_button):
			c = Color.RED;
			break;
		case (R.drawable.yellow_button):
			c = Color.YELLOW;
			break;
		}
		return (c);
	}
   

    /**
     * private void layoutButtonWidget(EIButton eiButton)
     * This method lays out a button widget.
     * @param eiButton The EIButton object parsed from the XML stream.
     */
    private void layoutButtonWidget(EIButton eiButton)
    {
    	try
    	{
	    	Paint paint = new Paint();
	    	paint.setTextSize(FONT_SIZE * eiButton.mSize);
	    	paint.setTypeface(Typeface.DEFAULT_BOLD);
	    	float measuredTextSize = paint.measureText(eiButton.mLabel);
	    	float borderSize;
	    	DisplayMetrics metrics = EILoginPage.mDisplayMetrics;
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
			{
				borderSize = measuredTextSize / 2;
				measuredTextSize = measuredTextSize + borderSize;
			}
			else
			{
				borderSize = measuredTextSize;
				measuredTextSize = borderSize * 2;
			}
	
			// A widget goes into the button row unless it is a link shown as text; a link with
			// mDisplayAsButton counts as a button.
			if (!eiButton.mType.equalsIgnoreCase("link") || eiButton.mDisplayAsButton)
			{
				// A new row starts when none is open or the size changes: a button of size 1.0
				// followed by one of 1.5 starts a second row. Opening it also closes the link row.
				if ((mButtonLayout == null) || (eiButton.mSize != mButtonSize))
				{
		        	addSpace();
		        	mButtonSize = eiButton.mSize;
			    	mButtonLayout = new FlowLayout(this);
			    	mLinearLayout.addView(mButtonLayout);
			    	mLinkButtonLayout = null;
				}
			}
			else
			{
		    	if ((mLinkButtonLayout == null) || (eiButton.mSize != mButtonSize))
		    	{
		    		addSpace();
		    		mButtonSize = eiButton.mSize;
		    		mLinkButtonLayout = new FlowLayout(this);
		    		
		    		mLinearLayout.addView(mLinkButtonLayout);
		    		mButtonLayout = null;
		    	}
			}
	
	    	// Buttons get white text on the drawable named by mColor; text-style links get a
	    	// transparent background and underlined text coloured through getTextColor.
	    	Button button = new Button(this);
			if (!eiButton.mType.equalsIgnoreCase("link") || eiButton.mDisplayAsButton)
			{
				button.setText(eiButton.mLabel);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(eiButton.mColor);
			}
			else
			{
				SpannableString spannableString = new SpannableString(eiButton.mLabel);
				spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
				button.setBackgroundResource(R.drawable.clear_button);
				button.setText(spannableString);
				button.setTextColor(getTextColor(eiButton.mColor));
			}
			// The model object is the tag that onButtonWidgetTouched reads back.
			button.setTag(eiButton);
			button.setOnTouchListener(onButtonWidgetTouched);
			button.setTextSize(FONT_SIZE * eiButton.mSize);
			button.setTypeface(Typeface.DEFAULT_BOLD);
			
			if (!eiButton.mType.equalsIgnoreCase("link") || eiButton.mDisplayAsButton)
			{
				// The row chosen above is always non-null here.
				mButtonLayout.addView(button);
				
			}
			else
			{
				mLinkButtonLayout.addView(button);
			}
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "layoutButtonWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    /**
     * Acts on ACTION_UP only and dispatches on mType: "link" navigates, "dial" starts a call, and
     * any other type sends the page's form. Returning false leaves the button's own touch handling
     * in place.
     */
    View.OnTouchListener onButtonWidgetTouched =
    new View.OnTouchListener()
    {
		public boolean onTouch(View view, MotionEvent event)
		{
			try
			{
				EIButton eiButton = (EIButton)view.getTag();
	
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (eiButton.mType.equalsIgnoreCase("link"))
					{
						// Absolute links containing the configured server address open inside this
						// activity; other absolute links go to the system viewer through
						// ACTION_VIEW, and relative links always load here.
						if (eiButton.mLink.startsWith("http://") | eiButton.mLink.startsWith("https://"))
						{
							if (eiButton.mLink.contains(EIPreferences.getServerAddress(view.getContext())))
							{
								loadPage(eiButton.mLink, mTag, true);
							}
							else
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(eiButton.mLink));
								startActivity(intent);
							}
						}
						else
						{
							loadPage(eiButton.mLink, mTag, true);
						}
					}
					else
					if (eiButton.mType.equalsIgnoreCase("dial"))
					{
						/* Use the following block to generate a mock external call event */
						if (EILoginPage.mDataPlayer != null && eiButton.mSourceNum.contains("wav"))
						{
							// Sent explicitly to EIC2DMReceiver with the label as the alert, the
							// source number as the sound and the destination number as the link,
							// plus fixed badge, mdt and dsid values.
							Intent intent = new Intent().setClass(EITabActivity.mEITabActivity, EIC2DMReceiver.class);
							intent.setAction("com.google.android.c2dm.intent.RECEIVE");
							intent.putExtra("alert",  eiButton.mLabel);
							intent.putExtra("sound", eiButton.mSourceNum);
							intent.putExtra("link", eiButton.mDestNum);
							intent.putExtra("badge", "1");
							intent.putExtra("mdt", "2");
							intent.putExtra("dsid", "3");
							EITabActivity.mEITabActivity.sendBroadcast(intent);
						}
						else
						if (EIPreferences.ciscoMobileEnabled(view.getContext()))
						{
							/*
							 * Place either a Cisco Mobile call or ...
							 */
				            EILogger.logDebugMessage(CLASS, "layoutButtonWidget.onTouch", "Placing CiscoMobile call to: " + eiButton.mDestNum);
				            // Tries the first external dialer package, then a second package with
				            // the same activity class; the alert appears only when both are
				            // missing.
				            try
				            {
					            Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.cisco.telephony.provider", "com.cisco.soundwave.ui.DialerOptionsActivity");
				            	intent.putExtra("com.cisco.uc.cumc.appscreens.DialogActivity.phonenumber", eiButton.mDestNum);
				            	startActivity(intent);
				            }
				            catch (android.content.ActivityNotFoundException anf)
				            {
					            try
					            {
				            		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.cisco.jabber", "com.cisco.soundwave.ui.DialerOptionsActivity");
				            		intent.putExtra("com.cisco.uc.cumc.appscreens.DialogActivity.phonenumber", eiButton.mDestNum);
				            		startActivity(intent);
					            }
					            catch (android.content.ActivityNotFoundException anf2)
					            {
					            	EILogger.logErrorMessage(CLASS, "layoutButtonWidget.onTouch", "Could not place call using Cisco Jabber.", anf2);
					            	AlertDialog.Builder alert = new AlertDialog.Builder(mEIWorkflowPage);
					            	alert.setTitle("Could not place call.");
					            	alert.setMessage("Please install the Cisco Jabber application to place VoIP calls.");
					            	alert.setPositiveButton("OK", null);
					            	alert.setCancelable(false);
					            	alert.create().show();
					            }
				            }
						}
						else
						{
							/*
							 * Place a traditional telco call or ...
							 */
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + eiButton.mDestNum));
							// ACTION_DIAL opens the dialer with the number filled in and leaves
							// placing the call to the user.
							startActivity(intent);
				            EILogger.logDebugMessage(CLASS, "layoutButtonWidget.onTouch", "Placing telco call to: " + eiButton.mDestNum);
						}
					}
					else
					{
						// The first parameter is joined with "?" unless the link already contains
						// one, and every later one with "&". Link "save.do" with hidden id 7 and
						// name "Ann Lee" gives "save.do?id=7&name=Ann+Lee", since URLEncoder turns
						// spaces into "+".
						String concatString = "?";
						if (eiButton.mLink.contains(concatString))
						{
							concatString = "&";
						}
						StringBuilder stringBuilder = new StringBuilder(eiButton.mLink);
						// Only the contents section is scanned, in order, which is also the only
						// section where edits and text boxes are laid out.
						for (int i = 0; i < mXMLParser.mContents.size(); i++)
						{
							EIObject eiObject = mXMLParser.mContents.get(i);
							if (eiObject.getClass() == EIEdit.class)
							{
								EIEdit edit = (EIEdit)eiObject;
								// Hidden fields always send their default value.
								if (edit.mIsHidden)
								{
									stringBuilder.append(concatString + URLEncoder.encode(edit.mName, "UTF-8") + "=" + URLEncoder.encode(edit.mDefault, "UTF-8"));
								}
								else
								{
									// A visible field sends its typed text, else its non-empty
									// default, else the name with an empty value.
									if ((edit.mEditText.getText() != null) && (edit.mEditText.getText().length() > 0))
									{
										stringBuilder.append(concatString + URLEncoder.encode(edit.mName, "UTF-8") + "=" + URLEncoder.encode(edit.mEditText.getText().toString(), "UTF-8"));
									}
									else
									if ((edit.mDefault != null) && (edit.mDefault.length() > 0))
									{
										stringBuilder.append(concatString + URLEncoder.encode(edit.mName, "UTF-8") + "=" + URLEncoder.encode(edit.mDefault, "UTF-8"));
									}
									else
									{
										stringBuilder.append(concatString + URLEncoder.encode(edit.mName, "UTF-8") + "=");
									}
								}
								// After any field is added, the rest are joined with "&".
								concatString = "&";
							}
							else
							if (eiObject.getClass() == EITextBox.class)
							{
								EITextBox textBox = (EITextBox)eiObject;
								// Text boxes always send their current text, even when it is
								// empty.
								stringBuilder.append(concatString + URLEncoder.encode(textBox.name, "UTF-8") + "=");
								stringBuilder.append(URLEncoder.encode(textBox.editText.getText().toString(), "UTF-8"));
								concatString = "&";
							}
						}
						// The built URL is pushed as a child page, so its response replaces the
						// screen.
						loadPage(stringBuilder.toString(), mTag, true);
					}
				}
			}
			catch (Exception e)
			{
	        	EILogger.logErrorMessage(CLASS, "layoutButtonWidget.onTouch", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
			}
    		return (false);
		}
    };

    /**
     * Adds one white, full-width, bold row for a list item, followed by a separator line; the
     * row's tag is the item, read back by onListWidgetTouched.
     */
    private void addRowToListWidget(EIListItem eiListItem, Integer i)
    {
    	try
    	{
	    	DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	
	    	TextView textView = new TextView(this);
	    	textView.setBackgroundColor(Color.WHITE);
	    	textView.setPadding(10, 10, 10, 10);
	    	textView.setTag(eiListItem);
	    	textView.setText(eiListItem.mItem);
	    	textView.setTextColor(Color.BLACK);
	    	textView.setTextSize(FONT_SIZE);
	    	textView.setTypeface(Typeface.DEFAULT_BOLD);
	    	// The width is the screen width in pixels, from the window's display metrics.
	    	textView.setWidth(displayMetrics.widthPixels);
	    	textView.setClickable(true);
			textView.setOnTouchListener(onListWidgetTouched);
	
	        LinearLayout linearLayout = new LinearLayout(this);
	        linearLayout.setPadding(10, 0, 10, 0);
	        linearLayout.addView(textView);
	        
	        mLinearLayout.addView(linearLayout);
	        // With the separator added by layoutListWidget, a two-item list reads: separator, row,
	        // separator, row, separator.
	        addSeparator();
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "addRowToListWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
 
    /**
     * Highlights a row on press, restores white on release or cancel, and loads the item's link as
     * a child page on release.
     */
    View.OnTouchListener onListWidgetTouched =
    		new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					EIListItem eiListItem = (EIListItem)view.getTag();
					// The tag cast runs on every event, before the action is checked.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						view.setBackgroundColor(Color.rgb(255, 165, 0));
					}
					else
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						view.setBackgroundColor(Color.WHITE);
						loadPage(eiListItem.mLink, mTag, true);
					}
					else
					if (event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						view.setBackgroundColor(Color.WHITE);
					}
					// Returning true consumes every event, so the row's own click handling never
					// runs and the later events of the gesture keep coming here.
					return (true);
				}
			};
	
    /**
     * A one-pixel gray line inset 10 pixels on each side.
     */
    private void addSeparator()
    {
    	try
    	{
	        LinearLayout linearLayout = new LinearLayout(this);
	        linearLayout.setPadding(10, 0, 10, 0);
	        
	    	View view = new View(this);
	    	view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
	    	view.setBackgroundColor(Color.GRAY);
	    	linearLayout.addView(view);
	
	    	mLinearLayout.addView(linearLayout);
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "addSeparator", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }
    
    /**
     * private void layoutListWidget(EIList eiList)
     * This method lays out a list widget.
     * @param eiList The EIList object parsed from the XML stream.
     */
    private void layoutListWidget(EIList eiList)
    {
    	try
    	{
			// An empty list adds nothing, not even its gap.
			if (eiList.mListItems.size() > 0)
			{
		        addSpace();
				addSeparator();
				for (int i = 0; i < eiList.mListItems.size(); i++)
				{
					EIListItem eiListItem = eiList.mListItems.get(i);
					addRowToListWidget(eiListItem, i);
				}
			}
    	}
    	catch (Exception e)
    	{
        	EILogger.logErrorMessage(CLASS, "layoutListWidget", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	try
    	{
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.menu, menu);
	    	EILogger.logDebugMessage(CLASS, "onCreateOptionsMenu", "Created Options Menu");
    	}
        catch (Exception e)
        {
        	EILogger.logErrorMessage(CLASS, "onCreateOptionsMenu", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
        	// Returning false when inflation fails means the menu is not shown.
        	return (false);
        }
    	return (true);
   } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       	try
    	{
	        switch (item.getItemId())
	        {
	        	// The version item does nothing but still counts as handled.
	        	case (R.id.version):
	        		break;
	           	case (R.id.email):
	            	EILogger.mailLogFile(this);
	        		break;
		        case (R.id.settings):
		        	Intent intent = new Intent().setClass(this, EIPreferencesActivity.class);
		        	startActivity(intent);
		            break;
		        default:
		            return super.onOptionsItemSelected(item);
	        }
        }
        catch (Exception e)
        {
        	EILogger.logErrorMessage(CLASS, "onOptionsItemSelected", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
            return super.onOptionsItemSelected(item);
        }
        return (true);
  }
    
    /**
     * Hides the bar when it is showing. Otherwise it hides the keyboard, sets the bar to the
     * current size, shows it and starts a new five-second hide timer, cancelling one still
     * running.
     */
    public void toggleSeekBarVisibility()
    {
    	if (mSeekBar.getVisibility() == SeekBar.VISIBLE)
    	{
    		hideTextSizeBar();
    	}
    	else
    	{
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
    	    // Inverse of onProgressChanged: size 30 gives (30 − 20) / 20 × 100 = 50.
    	    int progress = (int)((float)(FONT_SIZE - DEFAULT_FONT_SIZE) / DEFAULT_FONT_SIZE * 100.0);
	    	mSeekBar.setProgress(progress);
	    	mSeekBar.setVisibility(SeekBar.VISIBLE);
			// A cancelled task skips onPostExecute, so the old timer cannot hide the bar early.
			if (textSizeTimer != null && textSizeTimer.getStatus() != AsyncTask.Status.FINISHED)
			{
				textSizeTimer.cancel(true);
			}
			textSizeTimer = new TextSizeTask();
			textSizeTimer.execute();
    	}
    }

	/**
	 * Maps progress to a size and rebuilds the page from the parser already held, with no new
	 * fetch. setProgress in toggleSeekBarVisibility also calls this when the value changes.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
    	// Progress 50 gives 20 + 10 = 30. Truncation makes the steps coarse: progress 33 gives 26,
    	// which the toggle maps back to 30.
    	FONT_SIZE = DEFAULT_FONT_SIZE + (int)((double)progress / 100 * DEFAULT_FONT_SIZE);
    	mLinearLayout.removeAllViews();
    	// The menu page is rebuilt with its own method; any other tag goes through layoutPage,
    	// which also handles the home page.
    	if (mTag == 0)
    	{
        	layoutMorePage();
    	}
    	else
    	{
            layoutPage();
    	}
	}
	
	/**
	 * Stops the timer while the user drags, so the bar stays visible.
	 */
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		textSizeTimer.cancel(true);
	}
	
	/**
	 * Restarts the five-second hide timer when the drag ends.
	 */
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		textSizeTimer = new TextSizeTask();
		textSizeTimer.execute();
	}
	
	/**
	 * Waits five seconds on a worker thread, then hides the seek bar on the UI thread.
	 * cancel(true) interrupts the sleep, and a cancelled task skips onPostExecute, so it never
	 * hides the bar.
	 */
	private class TextSizeTask extends AsyncTask<Void, Void, Void>
	{
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	try
			{
				// An interruption ends the wait early and is ignored.
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}
			return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	// Hides the bar without cancelling anything, since this task is the timer.
	    	if (mSeekBar != null)
	    	{
		    	mSeekBar.setVisibility(SeekBar.INVISIBLE);
	    	}
	    }
	}
	
	/**
	 * Hides the SeekBar (not removing it from the UI) and, for views other than edit fields, the soft keyboard.
	 * @param view The touched view.
	 * @param motionEvent MotionEvent received from the view hierarchy.
	 * @return Always returns false, so that the event is not consumed.
	 */
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
    	// isShown is true only while the bar and all its parents are visible; touches on the bar
    	// itself never hide it.
    	if (mSeekBar.isShown() && !view.equals(mSeekBar))
    	{
    		hideTextSizeBar();
    	}

    	// Edit fields keep the keyboard so that the user can type.
    	if (!(view instanceof EditText))
    	{
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
    	}

    	return (false);
		}
	
	/**
	 * Hides the bar and cancels a pending timer; does nothing to the bar if it has not been
	 * created yet.
	 */
	private void hideTextSizeBar()
	{
    	if (mSeekBar != null)
    	{
    		mSeekBar.setVisibility(SeekBar.INVISIBLE);
    	}
    	// A timer that has finished needs no cancelling.
    	if (textSizeTimer != null && textSizeTimer.getStatus() != AsyncTask.Status.FINISHED)
    	{
    		textSizeTimer.cancel(true);
    	}
	}
	
    /**
     * Logical page stack: index 0 is the launching Intent and the last entry is the page shown.
     * Field initializers run before onCreate, so the list exists by the time onCreate adds to it.
     */
    private ArrayList<Intent>mIntentList = new ArrayList<Intent>();    
}
