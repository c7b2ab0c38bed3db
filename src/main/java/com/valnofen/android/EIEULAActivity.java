/*
 * Builds a scrollable license screen in code. It reads the raw EULA resource line by line into a
 * text view, then adds Accept and Decline buttons below it. Each button's touch listener stores
 * the choice as the EULA_ACCEPTED boolean in the private "preferences" file and then closes the
 * activity. Exceptions are logged through EILogger instead of being thrown, so if a step fails
 * before setContentView, no content view is set.
 */
package com.valnofen.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class implements our end user license agreement.
 */
public class EIEULAActivity extends Activity 
{
	/**
	 * Passed to EILogger as the class name in each error message.
	 */
	private static final String CLASS = "EIEULAActivity";
	
	/**
	 * Create our EULA activity UI.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		try
		{
			super.onCreate( savedInstanceState );

			ScrollView outerScrollView = new ScrollView( this );

			LinearLayout outerVerticalLayout = new LinearLayout( this );
			outerVerticalLayout.setOrientation( LinearLayout.VERTICAL );

			outerScrollView.addView( outerVerticalLayout );

			TextView eulaText = new TextView( this );
			eulaText.setPadding( 10, 20, 10, 20 );

			InputStream textInputStream = getResources().openRawResource( R.raw.eula2010 );
			InputStreamReader inputreader = new InputStreamReader( textInputStream );
			BufferedReader buffreader = new BufferedReader( inputreader );
			StringBuilder text = new StringBuilder();
			String line;

			// readLine strips line terminators, so '\n' is appended after each line. The text
			// therefore ends with a newline, and an empty resource gives empty text.
			while( ( line = buffreader.readLine() ) != null )
			{
				text.append( line );
				text.append( '\n' );
			}
			buffreader.close();

			eulaText.setText( text );

			outerVerticalLayout.addView( eulaText );

			LinearLayout horizontalLayout = new LinearLayout( this );
			horizontalLayout.setOrientation( LinearLayout.HORIZONTAL );
			horizontalLayout.setPadding( 0, 20, 0, 40 );
			horizontalLayout.setGravity( Gravity.CENTER_HORIZONTAL );

			outerVerticalLayout.addView( horizontalLayout );

			Button acceptButton = new Button( this );
			acceptButton.setText( "Accept" );
			// The listener fields are assigned during construction, before onCreate runs, so they
			// are non-null here.
			acceptButton.setOnTouchListener( onAcceptTouched );
			horizontalLayout.addView( acceptButton );

			Button declineButton = new Button( this );
			declineButton.setText( "Decline" );
			declineButton.setOnTouchListener( onDeclineTouched );
			horizontalLayout.addView( declineButton );

			setContentView( outerScrollView );
		}
		catch( Exception e )
		{
			EILogger.logErrorMessage( CLASS, "onCreate", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e );
		}
	}

	/**
	 * Handle "accept" button touches.
	 */
	View.OnTouchListener onAcceptTouched = new View.OnTouchListener() 
	{
		public boolean onTouch( View view, MotionEvent motion )
		{
			try
			{
				// Only the finger-lift event acts, so one press and release writes once, while
				// down and move events fall through.
				if( motion.getAction() == MotionEvent.ACTION_UP )
				{
					// This is the "preferences" file in private mode, not the default shared
					// preferences that EIPreferences reads and writes.
					SharedPreferences prefs = getSharedPreferences( "preferences", MODE_PRIVATE );
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean( "EULA_ACCEPTED", true );
					// commit writes synchronously before finish, so code that reads the file after
					// this activity closes sees the stored value.
					editor.commit();

					finish();
				}
			}
			catch( Exception e )
			{
				EILogger.logErrorMessage( CLASS, "onAcceptTouched", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e );
			}

			// Returning false leaves the event unconsumed, so the button still receives its normal
			// press handling.
			return( false );
		}
	};

	/**
	 * Handle "decline" button touches.
	 */
	View.OnTouchListener onDeclineTouched = new View.OnTouchListener() 
	{
		public boolean onTouch( View view, MotionEvent motion )
		{
			try
			{
				if( motion.getAction() == MotionEvent.ACTION_UP )
				{
					SharedPreferences prefs = getSharedPreferences( "preferences", MODE_PRIVATE );
					SharedPreferences.Editor editor = prefs.edit();
					// A decline stores false rather than removing the key, so readers can tell a
					// recorded decline from no answer.
					editor.putBoolean( "EULA_ACCEPTED", false );
					editor.commit();

					finish();
				}
			}
			catch( Exception e )
			{
				EILogger.logErrorMessage( CLASS, "onDeclineTouched", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e );
			}

			return( false );
		}
	};
}
