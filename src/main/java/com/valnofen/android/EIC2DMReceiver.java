/*
 * Handles the two Google C2DM intents. Registration results update the static device-token fields
 * and notify the login page. A pushed message opens an EIAlertDialog with the message extras,
 * closes several open pages, broadcasts the badge count and plays the named sound on a worker
 * thread. handleReceive passes the sound name and context to run through instance fields that it
 * sets before starting that thread.
 */
package com.valnofen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

public class EIC2DMReceiver extends BroadcastReceiver implements Runnable 
{
	//-----------------------------------------------------------------------------------------------------------------------------------
	private final static String CLASS = "EIC2DMReceiver";
	//-----------------------------------------------------------------------------------------------------------------------------------
	public static String mDeviceToken        = null;
	/**
	 * mDeviceToken holds a registration id, an error or unregistration text, or a placeholder;
	 * only this flag tells a real id apart from the others.
	 */
	public static boolean mDeviceTokenIsValid = false;
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private Context mContext;
	/**
	 * Set by handleReceive and read by run on the worker thread.
	 */
	private String  mSoundFile;
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			// Any other action is ignored.
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(context, intent);
			} else 
				if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
					handleReceive(context, intent);
				} 
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "onReceive","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleRegistration(Context context, Intent intent) {

		try
		{
			String registrationId = intent.getStringExtra("registration_id");

			// Reset first, so every branch except a received registration id leaves the token
			// marked invalid.
			mDeviceTokenIsValid = false;
			// Checked in the order error, unregistered, registration_id, so an error extra wins
			// even when an id is also present.
			if (intent.getStringExtra("error") != null) 
				// Registration failed.
				mDeviceToken = intent.getStringExtra("error");
			else 
				if (intent.getStringExtra("unregistered") != null) 
					// Unregistration done.
					mDeviceToken = intent.getStringExtra("unregistered");
				else 
					if (registrationId != null) {
						mDeviceToken         = new String(registrationId);
						mDeviceTokenIsValid = true;
					} else
						mDeviceToken = "registration-id-not-received";

			EILogger.logDebugMessage(CLASS, "handleRegistration","device-token= "+mDeviceToken);
			// Needs EILoginPage.mEILoginPage set; the token fields are written before this call,
			// so they keep their values if it throws.
			EILoginPage.mEILoginPage.onC2DMRegistrationComplete();
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "handleRegistration","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleReceive(Context context, Intent intent) 
	{
		try
		{
			EILogger.logDebugMessage(CLASS, "handleReceive",intent.getStringExtra("alert"));	
			// Forwards six extras unchanged; any missing one is passed on as null.
			Intent new_intent = new Intent().setClass(context, EIAlertDialog.class);
			new_intent.putExtra("alert", intent.getStringExtra("alert"));
			new_intent.putExtra("sound", intent.getStringExtra("sound"));
			new_intent.putExtra("badge", intent.getStringExtra("badge"));
			new_intent.putExtra("link",  intent.getStringExtra("link"));
			new_intent.putExtra("mdt", intent.getStringExtra("mdt"));
			new_intent.putExtra("dsid", intent.getStringExtra("dsid"));
			// The workflow page is closed only when it lacks window focus, so one the user is
			// looking at stays open.
			if ( EIWorkflowPage.mEIWorkflowPage != null && !EIWorkflowPage.mEIWorkflowPage.hasWindowFocus( )) {
				EILogger.logDebugMessage(CLASS, "handleReceive","Destroy Workflow Page");
				EIWorkflowPage.mEIWorkflowPage.finish();	
			}
			if ( EILoginPage.mEILoginPage != null ) {
				EILogger.logDebugMessage(CLASS, "handleReceive","Destroy Login Page");
				EILoginPage.mEILoginPage.finish();	
			}
			if ( EIWelcomePage.mEIWelcomePage != null ) {
				EILogger.logDebugMessage(CLASS, "handleReceive","Destroy Welcome Page");
				EIWelcomePage.mEIWelcomePage.finish();	
			}			
			if ( EIPreferencesActivity.preferencesActivity != null ) {
				EILogger.logDebugMessage(CLASS, "handleReceive","Destroy Settings Page");
				EIPreferencesActivity.preferencesActivity.finish();	
			}
			// NEW_TASK is needed to start an activity from a receiver's context, which is not an
			// activity.
			new_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(new_intent);
			// The badge number is relayed as the raw string from the push message.
			Intent app_intent = new Intent ("com.valnofen.set_badge_number");
			app_intent.putExtra("com.valnofen.badge_number",intent.getStringExtra("badge"));
			context.sendBroadcast(app_intent);	
			
			// The fields are set before start, so the new thread sees these values.
			mContext   = context;
			mSoundFile = intent.getStringExtra("sound");
			Thread thread = new Thread(this);
	        thread.start();
		}
		catch(Exception e) 
		{
			EILogger.logErrorMessage(CLASS, "handleReceive","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	public void run ()
	{	
	   MediaPlayer mediaPlayer = null;
	   
	   try {
	       // Drops the last four characters and lowercases the rest to name a raw resource, so
	       // "Alert.wav" becomes "alert"; a name shorter than four characters makes substring
	       // throw, and the catch logs it.
	       Uri url = Uri.parse("android.resource://com.valnofen.android/raw/" + mSoundFile.substring(0,mSoundFile.length()-4).toLowerCase());
           if (url != null) {	        	   
     	       mediaPlayer = MediaPlayer.create(mContext, url);
   		       // Polls every 100 ms so the thread holds the player until playback ends.
   		       mediaPlayer.start(); 
		       while(mediaPlayer.isPlaying()) Thread.sleep(100);
 	       }	
        } catch (Exception e) {
		    EILogger.logErrorMessage(CLASS, "run","Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
 	    } finally {
 	       // Released in finally, so the player is freed after playback or after any exception,
 	       // including an interrupted sleep.
 	       if ( mediaPlayer != null )
 		     mediaPlayer.release();
 	    }	
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------------
}
