package com.valnofen.android;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * This class implements a preferences helper class.
 */
public final class EIPreferences
{
    /**
     * Constructor (private to prevent creation).
     */
    private EIPreferences()
    {
    }
    
    // Our preference keys.
	public static final String SERVER_ADDRESS = "server";
	/**
	 * These strings are the stored preference keys. Renaming one orphans the values already saved
	 * under the old name.
	 */
	public static final String USE_SSL = "useSSL";
	public static final String USE_PIN_AUTHENTICATION = "usePINAuthentication";
	public static final String USE_MULTIUSER = "useMultiUser";
	public static final String CURRENT_USER = "currentUser";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String LOG_LEVEL = "logLevel";
    public static final String USE_CISCO_MOBILE = "useCiscoMobile";
    public static final String USE_DEMO_FILE = "useDemo";
    public static final String DEMO_SERVER_ADDRESS = "demoServer";
    public static final String DEMO_PHONE_NUMBER = "demoPhoneNumber";
    public static final String DEMO_CISCO_MOBILE = "demoCiscoMobile";
    public static final String DEMO_SSL = "demoSSL";

	/**
	 * Helper function for accessing the current server.
	 * 
	 * @param context the current context.
	 * @return the current server address.
	 */
	public static final String getServerAddress( Context context )
	{
	    String serverAddress;	    
	    
	    // With demo mode on, the server address comes from the demo key. The setter below always
	    // writes the normal key, so a value set while demo is on is not returned until demo is
	    // off.
	    if( demoEnabled( context ) )
	    {
	        serverAddress = getDemoServerAddress( context );
	    }
	    else
	    {
	        // When nothing is stored, this returns an empty string, not null.
	        serverAddress = PreferenceManager.getDefaultSharedPreferences( context ).getString( SERVER_ADDRESS, "" );
	    }
	    
	    return( serverAddress );
	}
	
	/**
	 * Helper function for setting the server address.
	 * 
	 * @param context the current context.
	 * @param server the server address.
	 */
    public static final void setServerAddress( Context context, String server )
    {
        // commit writes synchronously, and the value is on disk when this returns.
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( SERVER_ADDRESS, server ).commit();
    }
	
	/**
	 * Helper function for accessing SSL enabled state.
	 * 
	 * @param context the current context.
	 * @return the SSL enabled state.
	 */
	public static final boolean SSLEnabled( Context context )
	{
        boolean SSLEnabled;       
             
        // Like the server address, the SSL state follows the demo flag. The setter writes only the
        // normal key.
        if( demoEnabled( context ) )
        {
            SSLEnabled = demoSSLEnabled( context );
        }
        else
        {
            SSLEnabled = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( USE_SSL, false );
        }   
	    
        return( SSLEnabled );
	}
	
	/**
	 * Helper function for setting SSL enabled state.
	 * 
	 * @param context the current context.
	 * @param enabled the SSL enabled state.
	 */
	public static final void enableSSL( Context context, boolean enabled )
	{
	    PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( USE_SSL, enabled ).commit();	    
	}
	
	/**
	 * Helper function for accessing PIN authentication enabled state.
	 * 
	 * @param context the current context.
	 * @return the PIN authentication enabled state.
	 */
	public static final boolean PINAuthenticationEnabled( Context context )
	{
		// PIN authentication has no demo variant and defaults to false.
		return( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( USE_PIN_AUTHENTICATION, false ) );
	}

	/**
	 * Helper function for setting PIN authentication state.
	 * 
	 * @param context the current context.
	 * @param enabled the PIN authentication enabled state.
	 */
	public static final void enablePINAuthentication( Context context, boolean enabled )
	{
	    PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( USE_PIN_AUTHENTICATION, enabled ).commit();	    
	}
	
    /**
     * Helper function for accessing MultiUser enabled state.
     * 
     * @param context the current context.
     * @return the MultiUser enabled state.
     */
    public static final boolean MultiUserEnabled( Context context )
    {
        // Multi-user has no demo variant and defaults to false.
        return( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( USE_MULTIUSER, false ) );
    }

    /**
     * Helper function for setting MultiUser state.
     * 
     * @param context the current context.
     * @param enabled the MultiUser enabled state.
     */
    public static final void enableMultiUser( Context context, boolean enabled )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( USE_MULTIUSER, enabled ).commit();        
    }
   
	/**
	 * Helper function for accessing current user.
	 * 
	 * @param context the current context.
	 * @return the current user name.
	 */
	public static final String getCurrentUser( Context context )
	{
		// This returns an empty string when no user has been stored.
		return( PreferenceManager.getDefaultSharedPreferences( context ).getString( CURRENT_USER, "" ) );
	}
	
	/**
	 * Helper function for setting current user.
	 * 
	 * @param context the current context.
	 * @param currentUser the current user name.
	 */
	public static final void setCurrentUser( Context context, String currentUser )
	{
	    PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( CURRENT_USER, currentUser ).commit();	    
	}
		
	/**
	 * Helper function for accessing phone number.
	 * 
	 * @param context the current context.
	 * @return the current phone number.
	 */
	public static final String getPhoneNumber( Context context )
	{
        String phoneNumber;

        // The phone number comes from the demo key while demo mode is on. setPhoneNumber always
        // writes the normal key.
        if( demoEnabled( context ) )
        {
            phoneNumber = getDemoPhoneNumber( context );
        }
        else
        {        
	        phoneNumber = PreferenceManager.getDefaultSharedPreferences( context ).getString( PHONE_NUMBER, "" );
        }
	    
        return( phoneNumber );
	}
		
	/**
	 * Helper function for setting phone number.
	 * 
	 * @param context the current context.
	 * @param phoneNumber the current phone number.
	 */
	public static final void setPhoneNumber( Context context, String phoneNumber )
	{
	    PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( PHONE_NUMBER, phoneNumber ).commit();	    
	}

    /**
     * Helper function for accessing Cisco Mobile enabled state.
     * 
     * @param context the current context.
     * @return the Cisco Mobile enabled state.
     */
    public static final boolean ciscoMobileEnabled( Context context )
    {
        boolean enabled;

        // This flag also follows demo mode. enableCiscoMobile writes only the normal key.
        if( demoEnabled( context ) )
        {
            enabled = demoCiscoMobileEnabled( context );
        }
        else
        {        
            enabled = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( USE_CISCO_MOBILE, false );
        }
        
        return( enabled );
    }
        
    /**
     * Helper function for setting Cisco Mobile enabled state.
     * 
     * @param context the current context.
     * @param enabled the Cisco Mobile enabled state.
     */
    public static final void enableCiscoMobile( Context context, boolean enabled )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( USE_CISCO_MOBILE, enabled ).commit();        
    }

    /**
     * Helper function for accessing the log level.
     * 
     * @param context the current context.
     * @return the current log level.
     */
    public static final int getLogLevel( Context context )
    {
        // The level is stored as a string and parsed here. When nothing is stored it defaults to
        // "0", which is LOG_LEVEL_ERROR. A non-numeric stored value throws NumberFormatException.
        return( Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString( LOG_LEVEL, "0" ) ) );
    }
        
    /**
     * Helper function for setting the log level.
     * 
     * @param context the current context.
     * @param logLevel the log level.
     */
    public static final void setLogLevel( Context context, int logLevel )
    {
        // The level is stored as a string so that getLogLevel can parse it back.
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( LOG_LEVEL, Integer.toString( logLevel ) ).commit();        
    }

    /**
     * Helper function for getting demo enabled state.
     * 
     * @param context the current context.
     * @return the demo enabled state.
     */
    public static final boolean demoEnabled( Context context )
    {
        // This single flag decides whether the demo keys replace the normal ones in the getters
        // above.
        return( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( USE_DEMO_FILE, false ) );
    }
    
    /**
     * Helper function for setting the demo enabled state.
     * 
     * @param context the current context.
     * @param enabled the demo enabled state.
     */
    public static final void enableDemo( Context context, boolean enabled )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( USE_DEMO_FILE, enabled ).commit();        
    }
    
    /**
     * Helper function for getting the demo server address.
     * 
     * @param context the current context.
     * @return the demo server address.
     */
    public static final String getDemoServerAddress( Context context )
    {
        // This returns the demo value even when demo mode is off, and an empty string if none is
        // stored.
        return( PreferenceManager.getDefaultSharedPreferences( context ).getString( DEMO_SERVER_ADDRESS, "" ) );
    }

    /**
     * Helper function for setting the demo server address.
     * 
     * @param context the current context.
     * @param server the demo server address.
     */
    public static final void setDemoServerAddress( Context context, String server )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( DEMO_SERVER_ADDRESS, server ).commit();
    }
    
    /**
     * Helper function for getting the demo phone number.
     * 
     * @param context the current context.
     * @return the demo phone number.
     */
    public static final String getDemoPhoneNumber( Context context )
    {
        return( PreferenceManager.getDefaultSharedPreferences( context ).getString( DEMO_PHONE_NUMBER, "" ) );
    }

    /**
     * Helper function for setting the demo phone number.
     * 
     * @param context the current context.
     * @param phoneNumber the demo phone number.
     */
    public static final void setDemoPhoneNumber( Context context, String phoneNumber )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( DEMO_PHONE_NUMBER, phoneNumber ).commit();
    }
       
    /**
     * Helper function for accessing demo Cisco Mobile enabled state.
     * 
     * @param context the current context.
     * @return the demo Cisco Mobile enabled state.
     */
    public static final boolean demoCiscoMobileEnabled( Context context )
    {
        return( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( DEMO_CISCO_MOBILE, false ) );
    }
        
    /**
     * Helper function for setting demo Cisco Mobile enabled state.
     * 
     * @param context the current context.
     * @param enabled the demo Cisco Mobile enabled state.
     */
    public static final void enableDemoCiscoMobile( Context context, boolean enabled )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( DEMO_CISCO_MOBILE, enabled ).commit();        
    }

    /**
     * Helper function for accessing demo SSL enabled state.
     * 
     * @param context the current context.
     * @return the demo SSL enabled state.
     */
    public static final boolean demoSSLEnabled( Context context )
    {
        return( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( DEMO_SSL, false ) );
    }
        
    /**
     * Helper function for setting demo SSL enabled state.
     * 
     * @param context the current context.
     * @param enabled the demo SSL enabled state.
     */
    public static final void enableDemoSSL( Context context, boolean enabled )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( DEMO_SSL, enabled ).commit();        
    }
}
