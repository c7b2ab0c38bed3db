/*
 * Shows the bundled welcome.html page in a full-screen WebView with zoom and JavaScript on. While
 * alive, it publishes itself in the static mEIWelcomePage, and its options menu mails the log file
 * or opens the preferences screen.
 */
package com.valnofen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class EIWelcomePage extends Activity {
	
	private final static String CLASS = "EIWelcomePage";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no welcome page exists.
	 */
	public static EIWelcomePage mEIWelcomePage;
	
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			super.onCreate(savedInstanceState);
			mEIWelcomePage = this;
			
			// A window feature request must come before setContentView, which is called at the end
			// of this block.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WebView webView = new WebView(this);
			webView.loadUrl("file:///android_asset/welcome.html");
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			// Together with the wide viewport below, this scales the page so its full width fits
			// the screen when first shown.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			setContentView(webView);
			
		} catch(Exception e) {
			EILogger.logErrorMessage(CLASS, "onCreate", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		}
	}
	
	public void onDestroy() {
		
		try {
			super.onDestroy();
			mEIWelcomePage = null;
		} catch(Exception e) {
			EILogger.logErrorMessage(CLASS, "onDestroy", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean success = true;

        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);

            EILogger.logDebugMessage(CLASS, "onCreateOptionsMenu", "Created Options Menu");

        } catch (Exception e) {
            EILogger.logErrorMessage(CLASS, "onCreateOptionsMenu",
                    "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
            // Returning false means no options menu is shown.
            success = false;
        }

        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;

        try {
            switch (item.getItemId()) {

                case R.id.email:
                    EILogger.mailLogFile(this);
                    break;

                case R.id.settings:
                    Intent newIntent = new Intent().setClass(this, EIPreferencesActivity.class);
                    startActivity(newIntent);
                    break;

                case R.id.version:
                    // The version item is consumed with no action and reports success.
                    break;

                default:
                    // Unknown items are left to the base Activity, whose result is returned.
                    success = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (Exception e) {
            EILogger.logErrorMessage(CLASS, "onOptionsItemSelected",
                    "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
            success = false;
        }

        return success;
    }
}
