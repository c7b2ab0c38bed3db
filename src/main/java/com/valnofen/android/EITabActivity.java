/*
 * Hosts the main tabbed screen shown after login. onCreate wires the custom title bar's back and
 * logout buttons, builds a device identity and sends a synchronous menu request to the configured
 * server. A failed request sends the user back to the login page with flags describing the
 * failure; a successful one is parsed as XML and turned into up to five tabs, each launching
 * EIWorkflowPage for one menu link. Static fields expose this activity, its parser and a broadcast
 * receiver to other classes, and each tab view's tag holds the workflow page shown in it, which
 * the touch listener uses to reset pages. During data-player playback a background thread cycles
 * through the tabs.
 */
package com.valnofen.android;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLEncoder;

public class EITabActivity extends TabActivity implements Runnable
{
	private static final String CLASS="EITabActivity";
	/**
	 * Counter used only by the playback thread; it keeps rising and is reduced modulo 5 when
	 * selecting a tab.
	 */
	private static int mTabIndex=0;
	public static EITabActivity mEITabActivity=null;
	public static EIBroadcastReceiver mEIBroadcastReceiver=null;
	public static EIXMLParser mEIXMLParser = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
	        super.onCreate(savedInstanceState);
	        EILogger.logDebugMessage(CLASS, "onCreate", "Entered.");
	        
	        // Any workflow page left from an earlier session is finished first, so the static
	        // reference only points at pages created under this tab host.
	        if (EIWorkflowPage.mEIWorkflowPage!=null)
	        {
	        	EILogger.logDebugMessage(CLASS, "onCreate", "Destroy existing page");
	        	EIWorkflowPage.mEIWorkflowPage.finish();
	        	EIWorkflowPage.mEIWorkflowPage=null;
	        }
	        
	        mEITabActivity=this;
	        
	        // The custom title feature must be requested before setContentView, and the title
	        // layout applied after it.
	        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        setContentView(R.layout.eitabactivity);
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);  
		    RelativeLayout rl = (RelativeLayout) getWindow().findViewById(R.id.title_bar);
		    ViewParent parent = rl.getParent();
		    // The title layout's own background is made transparent and the drawable is put on its
		    // parent, so the bar's background also covers the parent's area around the layout.
		    rl.setBackgroundColor(0);
		    ((View)parent).setBackgroundResource(R.drawable.title_bar);
	
		    Button back_button = (Button) findViewById(R.id.back);
	        back_button.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) 
	            {
	            	EILogger.logDebugMessage(CLASS, "onClick", "Back button pressed");
	    		    Button back_button = (Button) findViewById(R.id.back);
	
	            	// The same button serves two roles: labelled "Back" it pops the current child
	            	// page, with any other label it shows or hides the workflow page's seek bar.
	            	if (back_button.getText().equals("Back")==true)
	            		EIWorkflowPage.mEIWorkflowPage.removeChild();
	            	else
	            		EIWorkflowPage.mEIWorkflowPage.toggleSeekBarVisibility();
	            }
	        });
	
	        Button logout_button = (Button) findViewById(R.id.logout);
	        logout_button.setOnClickListener(new View.OnClickListener()
	        {
	           public void onClick(View v)
	           {
	        	  onLogoutButtonClicked();
	           }
	        });
	        
	        // Hide logout button when a data player is in use
	        if (EILoginPage.mDataPlayer!=null)
	        {
	        	logout_button.setVisibility(Button.INVISIBLE);
	        	logout_button.setOnClickListener(null);
	        }
	     
	        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	        
	        String deviceID = telephonyManager.getDeviceId();
	        // When the telephony ID is missing or unusable, the WiFi MAC address is tried, and if
	        // that is also empty the configured phone number becomes the device ID.
	        if (deviceID == null || deviceID.equals("000000000000000"))
	        {
	        	/* Fall back to the WiFi MAC address, then to the phone number. */
	        	deviceID = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	        	if (deviceID == null || deviceID.length() == 0)
	        	{
	        		deviceID = EIPreferences.getPhoneNumber(this);
	        	}
	        }
	        
	        String notifications_enabled = "no";
	        if (EIC2DMReceiver.mDeviceTokenIsValid == true)
	        	notifications_enabled = "yes";
	        	
			// String.valueOf turns a null token into the text "null" before encoding.
			String deviceToken = EIC2DMReceiver.mDeviceToken;
			String phoneNumber = EIPreferences.getPhoneNumber(this);
	
		    String scheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(EIPreferences.USE_SSL, false) ? "https://" : "http://";
		    String filter_url=
		    	scheme + EIPreferences.getServerAddress(this) + "/spa_menu" + 
			    "?device_id="+URLEncoder.encode(deviceID)+"&device_token="+URLEncoder.encode(String.valueOf(deviceToken))+
			    "&smartphone_number="+URLEncoder.encode(phoneNumber)+"&model=Android&notifications="+notifications_enabled;
	
		    // Runs on the UI thread; onCreate does not continue until the server answers.
		    EIURLResult result=EIURLConnection.sendSynchronousRequest(this, filter_url);
		    if (result.getResultCode()==EIURLResult.FAILURE)
		    {
		    	// On failure the session cookie is dropped and the login page is started, carrying
		    	// over any alert URL so it can be shown after logging in again.
		    	EIURLConnection.removeSessionCookie(this);
	        	Intent new_intent = new Intent().setClass(this, EILoginPage.class);
	
	        	/* Pass on the alert url. */
	        	if (EITabActivity.this.getIntent().getStringExtra("com.valnofen.url")!=null)
	        	{
	        		new_intent.putExtra("com.valnofen.url", EITabActivity.this.getIntent().getStringExtra("com.valnofen.url"));
	        	}
	        	String html = EIURLConnection.Stream2String(result.getInputStream());
	    		// The error page text selects which expiry flags go to the login page, along with
	    		// the user ID parsed from the same page; when no expiry text matches, the saved
	    		// username and password are cleared instead.
	    		if (html.contains("Your password has expired"))
	    		{
	    			new_intent.putExtra("com.valnofen.password_expired", true);
    				new_intent.putExtra("com.valnofen.userid", EIURLConnection.parseID(html));
	    		}
	    		else if (html.contains("Your PIN has expired"))
	    		{
	    			new_intent.putExtra("com.valnofen.PIN_expired", true);
    				new_intent.putExtra("com.valnofen.userid", EIURLConnection.parseID(html));
	    		}
	    		else if (html.contains("Your password and PIN have both expired"))
	    		{
	    			new_intent.putExtra("com.valnofen.password_expired", true);
	    			new_intent.putExtra("com.valnofen.PIN_expired", true);
    				new_intent.putExtra("com.valnofen.userid", EIURLConnection.parseID(html));
	    		}
	    		else
	    		{
	    			EILoginPage.mUsername = null;
	    			EILoginPage.mPassword = null;
	    		}
	        	/* Pass login failed flag. */
	        	new_intent.putExtra("com.valnofen.login_failed", "true");
	        	new_intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        	new_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(new_intent);
		        finish();
		    }
		    else 
		    	layoutTabs(result.getInputStream());
    	}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "onCreate", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
    }

	public void run() 
	{
		try
		{
			// Loops while a workflow page exists, selecting the next of five tabs every five
			// seconds; the tab switch is posted to the UI thread because this loop runs on its own
			// thread.
			while (EIWorkflowPage.mEIWorkflowPage!=null)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
				        TabHost tabHost = getTabHost();
						tabHost.setCurrentTab(mTabIndex++ % 5);
					}
				});
				
				EILogger.logDebugMessage(CLASS, "run","count= "+mTabIndex);
				Thread.sleep(5000);
			}
			
			EILogger.logDebugMessage(CLASS, "run","Thread Stop");
		}
		catch (Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "run", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
			
			// The badge and subtitle broadcasts are sent only while a session cookie is still
			// held.
			if (EIURLConnection.mCookie!=null)
			{
			    {
			        Intent newIntent = new Intent("com.valnofen.set_badge_number");
			        sendBroadcast(newIntent);
	        	}
			    {
			        Intent newIntent = new Intent("com.valnofen.update_subtitle");
			        sendBroadcast(newIntent);
	        	}
			}
		}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "onCreate", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event) 
        {
        	try
        	{
	        	// Acts only when the finger lifts: every tab's workflow page drops its child
	        	// pages, and the touched tab, if already current, is resumed to reload its top
	        	// page.
	        	if (event.getAction() == MotionEvent.ACTION_UP)
	        	{
			        TabHost tabHost = getTabHost();
			        TabWidget tabWidget = tabHost.getTabWidget();
	
			        EILogger.logDebugMessage(CLASS, "onTouch", "currentTab= "+ tabHost.getCurrentTab());
	
			        for (int i = 0; i < tabWidget.getChildCount(); i++) 
		            {
			        	View currentTab=tabWidget.getChildTabViewAt(i);
			            // Relies on each tab view's tag holding its page, stored by
			            // setWorkflowPagePtr.
			            EIWorkflowPage eiWorkflowPage = (EIWorkflowPage)currentTab.getTag();
			            eiWorkflowPage.removeChildren();
	
			            if (currentTab==v && i == tabHost.getCurrentTab())
			            	eiWorkflowPage.onResume();
			        }
	        	}
        	}
        	catch (Exception e)
        	{
    	    	EILogger.logErrorMessage(CLASS, "onTouchListener", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
        	}    		
            // Returning false leaves the touch to the tab widget, so normal tab switching still
            // happens.
            return false;
        }
    };

	public void setTitleBarTitle(String title) 
	{
		try
		{
			float button_margin = 10;
			
			/* For back and logout buttons. */
			float length = 70F;
	        Button logout_button = (Button) findViewById(R.id.logout);
	        // Uses the logout button's measured width once it has been laid out, otherwise 70, and
	        // gives the back button the same width so the title stays centred.
	        if (logout_button.getWidth() > 0)
	        	length = logout_button.getWidth();
	
	        Button back_button = (Button) findViewById(R.id.back);
		    back_button.setWidth((int)length);
		    
		    /* We'll accept a title size up to this maximum size (leaving enough room for buttons). */
		    float maxLength = getWindowManager().getDefaultDisplay().getWidth();
		    // Room is left for both buttons plus a 10 margin each; e.g. a 480-wide display with
		    // 70-wide buttons leaves 480 - 80 - 80 = 320 for the title.
		    maxLength -= (length + button_margin);
		    maxLength -= (length + button_margin);
		    
		    float textSize = 24F;
		    TextView textView = (TextView) findViewById(R.id.title);
	        textView.setText(title);
		    textView.setTextSize(textSize);
	        textView.setTypeface(Typeface.DEFAULT_BOLD);
	
		    float textLength = textView.getPaint().measureText(title);
		    
		    /* For really long titles, start to scale them down. */
		    while (textLength > maxLength && textSize > 14F)
		    {
		    	textSize--;
			    textView.setTextSize(textSize);
			    textLength = textView.getPaint().measureText(title);
		    }
		    
		    /* If at smallest font and still too long, truncate. */
		    String ellipses = "...";
		    String t = title;
		    while (textLength > maxLength)
		    {    
		    	// Each pass cuts four characters and adds "...", so the text shortens by one per
		    	// pass; "ABCDEFGHIJ" becomes "ABCDEF...".
		    	t = t.substring(0, t.length()-1-(ellipses.length()))+ellipses;
		    	textView.setText(t);
		    	textLength = textView.getPaint().measureText(t);
		    }
		}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "setTitleBarTitle", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}

	public void hideBackButton() 
	{
		try
		{
		    Button back_button = (Button) findViewById(R.id.back);
		    back_button.setVisibility(Button.INVISIBLE);
    	}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "hideBackButton", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}

	public void showBackButton(String title) 
	{
		try
		{
		    Button back_button = (Button) findViewById(R.id.back);
		    back_button.setText(title);
		    back_button.setVisibility(Button.VISIBLE);
    	}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "showBackButton", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}

	private void logout()
	{
    	try
    	{
    		EILoginPage.mUsername = null;
    		EILoginPage.mPassword = null;
	    	EIURLConnection.removeSessionCookie(mEITabActivity);
	    	
	    	if (EIPreferences.MultiUserEnabled(this) == true)
	    	{
	    		EIPreferences.setCurrentUser(this, "");
	    	}
	    	
	        Intent new_intent = new Intent().setClass(mEITabActivity, EILoginPage.class);
	        new_intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        new_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(new_intent);
	        finish();
		}
		catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "logout", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}

	private void onLogoutButtonClicked()
    {
		try
		{
		    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setMessage("Logout?");
	    	alertDialog.setCancelable(false);
	    	alertDialog.setButton("Yes", new DialogInterface.OnClickListener()
	    	{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	logout();
	            }
	    	});
	    	
	    	alertDialog.setButton2("No", new DialogInterface.OnClickListener()
	    	{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            }
	    	});
	    	alertDialog.show();
    	}
    	catch (Exception e)
    	{
    		EILogger.logErrorMessage(CLASS, "onLogoutButtonClicked", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}
    }

	/* Gets the resource id given the string of the resource name. */
	private int getResId(String icon)
	{
		int resid;
		
		try
		{
			// The ".png" suffix is stripped and the name looked up as a drawable in this package,
			// e.g. "home.png" becomes "com.valnofen.android:drawable/home"; a lookup that finds
			// nothing returns 0, so the default icon is used.
			resid = this.getResources().getIdentifier("com.valnofen.android:drawable/" + icon.replace(".png", ""), null, null);
			if ( resid <= 0 ) {
				/* Fall back to the default resource. */
			    resid = R.drawable.add;
			}
		}
		catch (Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "getResId","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
			resid = R.drawable.add;
		}
		
		return(resid);
	}

	private void layoutTabs(InputStream in)
	{
		try
		{
			mEIXMLParser = new EIXMLParser();
			
	        Intent intent;
	        TabHost.TabSpec spec;
	        
	        mEIXMLParser.parseDocument(in);
	
			Resources res = getResources();
	        TabHost tabHost = getTabHost();
	
	        int i = 0;
	        int size = mEIXMLParser.mNavigation.size();
	        EIObject eiObject;

	        /* Verify all objects are of type EIButton. */
	        for (i=0; i<size; i++)
	        {
	        	eiObject = mEIXMLParser.mNavigation.get(i);

	        	if (eiObject.getClass()!=EIButton.class)
	        	{
	        		EILogger.logErrorMessage(CLASS, "layoutTabs", "Invalid widget found in the Navigation section, NOT a button");
	        		return;
	        	}
	        }
	        
	        /* Create tabs equal to the number of buttons in the menu. */
	        for (i=0; i < size; i++) 
	        {
	        	// With more than five buttons only the first four get tabs and the fifth slot
	        	// becomes "More"; e.g. seven buttons give tabs for buttons 0-3 plus More, while
	        	// exactly five give five button tabs.
	        	if (size > 5 && 4 == i)
	        		break;
	        	
	        	eiObject = mEIXMLParser.mNavigation.get(i);

	        	EIButton eiButton = (EIButton)eiObject;

	            intent = new Intent().setClass(this, EIWorkflowPage.class);
	            intent.putExtra("com.valnofen.url", eiButton.mLink);
	            /* Add a blank title at this point, as it will be set later, when they have clicked on the tab
	             * and the resulting page has come back. */
	            intent.putExtra("com.valnofen.title", "");

	            // The tag puts the tab number above the low 8 bits: tab 0 gets "256", tab 1 gets
	            // "512".
	            intent.putExtra("com.valnofen.tag", Integer.toString((i + 1) << 8));

	            spec = tabHost.newTabSpec(Integer.toString(i)).
	            			setIndicator(eiButton.mLabel, res.getDrawable(getResId(eiButton.mIcon))).
	            			setContent(intent);
	            
	            tabHost.addTab(spec);
	            // Each tab is selected as it is added, and the touch listener is attached to its
	            // view right after.
	            tabHost.setCurrentTab(i);
		        
		        /* Next, add a touch listener to the tab to detect the user selected */
		        TabWidget tabWidget = tabHost.getTabWidget();
		        View view=tabWidget.getChildTabViewAt(i);
		        view.setOnTouchListener(onTouchListener);

		        /* for the very first tab, display the alert page if needed. */
		        if (i == 0)
		        {
		        	if (EITabActivity.this.getIntent().getStringExtra("com.valnofen.url")!=null)
		        	{
		        		// The alert URL from the launching intent is queued on the static workflow
		        		// page right after the first tab is selected, so that page must be set by
		        		// then.
		        		EIWorkflowPage.mEIWorkflowPage.queueAlertPage(EITabActivity.this.getIntent().getStringExtra("com.valnofen.url"));
		        	}
		        }
	        }
	
	        if (mEIXMLParser.mNavigation.size() > 5)
	        {
	            intent = new Intent().setClass(this, EIWorkflowPage.class);
	            // The More tab loads the page named "more", with tag "0" and a fixed title instead
	            // of one filled in later.
	            intent.putExtra("com.valnofen.url", "more");
	            intent.putExtra("com.valnofen.tag", "0");
	            intent.putExtra("com.valnofen.title", "More");
	            spec = tabHost.newTabSpec(Integer.toString(4)).
	            				setIndicator("More", res.getDrawable(R.drawable.controls_3)).setContent(intent);
	            tabHost.addTab(spec);
	            
		        TabWidget tabWidget = tabHost.getTabWidget();
		        View view = tabWidget.getChildTabViewAt(4);
		        view.setOnTouchListener(onTouchListener);

		        tabHost.setCurrentTab(4);
	        }
	
	        // The first tab is selected last, so the screen opens on it no matter which tab was
	        // selected while building.
	        tabHost.setCurrentTab(0);

	        /* In demo playback, step through the tabs while a page is open. */
	        if (EILoginPage.mDataPlayer!=null)
	        	new Thread(this).start();
		}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "layoutTabs", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}
	
	/* Stores the workflow page on the current tab's view. */
	public void setWorkflowPagePtr(EIWorkflowPage eiWorkflowPage)
	{
    	try
    	{
	        TabHost tabHost = getTabHost();
	        TabWidget tabWidget = tabHost.getTabWidget();
	
	        int currentTab=tabHost.getCurrentTab();
	        // The page is attached to whichever tab is current when it is called, so it must be
	        // called while that page's tab is selected.
	        View v = tabWidget.getChildTabViewAt(currentTab);
	
	        v.setTag(eiWorkflowPage);
    	}
    	catch (Exception e)
    	{
	    	EILogger.logErrorMessage(CLASS, "setWorkflowPagePtr", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
    	}    		
	}
}
