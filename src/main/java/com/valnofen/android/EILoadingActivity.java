package com.valnofen.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * This class implements our "loading" activity.
 */
public class EILoadingActivity extends Activity 
{    
	/**
	 * Create our loading activity.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.eiloading );
		// The window animation style is set after setContentView, once the layout is in place.
		getWindow().setWindowAnimations( 2 );		
	}
}
