package com.valnofen.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class implements our logging facility.
 */
public class EILogger 
{
	/**
	 * Define our logging levels.
	 */
	public static final int LOG_LEVEL_ERROR = 0;
	/**
	 * Levels are cumulative. A message is emitted when mLogLevel is at least its level, so a level
	 * of 2 emits error, info and debug messages.
	 */
	public static final int LOG_LEVEL_INFO = 1;
	public static final int LOG_LEVEL_DEBUG = 2;
	public static final int LOG_LEVEL_VERBOSE_DEBUG = 3;
	
	/**
	 * Keep track of our logging level.
	 */
	public static int mLogLevel;
	
	/**
	 * Keep track of the current application version.
	 */
	public static String mVersionString;

    /**
     * Log an error message.
     * 
     * @param Class the class where the error occurred.
     * @param Method the method where the error occurred.
     * @param Message the detailed error message.
     */
	public static void logErrorMessage( String Class, String Method, String Message )
	{
		logErrorMessage( Class, Method, Message, null );
	}

    /**
     * Log an error message and exception.
     * 
     * @param Class the class where the error occurred.
     * @param Method the method where the error occurred.
     * @param Message the detailed error message.
     * @param e the exception that occurred.
     */
	public static void logErrorMessage( String Class, String Method, String Message, Exception e )
	{		
		// LOG_LEVEL_ERROR is 0, so errors pass whenever mLogLevel is zero or more.
		if( mLogLevel >= LOG_LEVEL_ERROR )
		{
			logMessage( Class, "ERROR", Method, Message, e );
		}
	}
	
    /**
     * Log an informational message.
     * 
     * @param Class the class where the informational event occurred.
     * @param Method the method where the informational event occurred.
     * @param Message the detailed informational message.
     */
	public static void logInfoMessage( String Class, String Method, String Message )
	{
		logInfoMessage( Class, Method, Message, null );
	}
	
    /**
     * Log an informational message.
     * 
     * @param Class the class where the informational event occurred.
     * @param Method the method where the informational event occurred.
     * @param Message the detailed informational message.
     * @param e the exception that occurred.
     */
	public static void logInfoMessage( String Class, String Method, String Message, Exception e )
	{
		if( mLogLevel >= LOG_LEVEL_INFO )
		{
			logMessage( Class, "INFO", Method, Message, e );
		}
	}
	
    /**
     * Log a debug message.
     * 
     * @param Class the class where the debug event occurred.
     * @param Method the method where the debug event occurred.
     * @param Message the detailed debug message.
     */
	public static void logDebugMessage( String Class, String Method, String Message )
	{
		logDebugMessage( Class, Method, Message, null );
	}

    /**
     * Log a debug message.
     * 
     * @param Class the class where the debug event occurred.
     * @param Method the method where the debug event occurred.
     * @param Message the detailed debug message.
     * @param e the exception that occurred.
     */
	public static void logDebugMessage( String Class, String Method, String Message, Exception e )
	{
		if( mLogLevel >= LOG_LEVEL_DEBUG )
		{
			logMessage( Class, "DEBUG", Method, Message, e );
		}
	}
	
    /**
     * Log a verbose debug message.
     * 
     * @param Class the class where the debug event occurred.
     * @param Method the method where the debug event occurred.
     * @param Message the detailed debug message.
     */
	public static void logVerboseDebugMessage( String Class, String Method, String Message )
	{
		logVerboseDebugMessage( Class, Method, Message, null );
	}
	
    /**
     * Log a verbose debug message.
     * 
     * @param Class the class where the debug event occurred.
     * @param Method the method where the debug event occurred.
     * @param Message the detailed debug message.
     * @param e the exception that occurred.
     */
	public static void logVerboseDebugMessage( String Class, String Method, String Message, Exception e )
	{
		if( mLogLevel >= LOG_LEVEL_VERBOSE_DEBUG )
		{
			// Verbose messages carry the same "DEBUG" tag as debug messages. Only the threshold
			// differs.
			logMessage( Class, "DEBUG", Method, Message, e );
		}
	}
	
	/**
	 * The log file name.
	 */
	private static String mLogFileName;

	/**
	 * The backup log file name.
	 */
	private static String mBackupFileName;
	
	/**
	 * The SD card log file name.
	 */
	private static String mSDCardFileName;
	
	/**
	 * Log the given message.
	 * 
	 * @param Class the class where the event occurred.
	 * @param Level the error event level.
	 * @param Method the method where the event occurred.
	 * @param Message the detailed informational message.
	 * @param e the exception that occurred.
	 */
	private static void logMessage( String Class, String Level, String Method, String Message, Exception e )
	{
		try
		{
			// On first use, initialization runs lazily with no context.
			if( !mLoggingFacilityInitialized )
			{
				initLoggingFacility( null );
			}
			
			if( e != null )
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter( sw );
				e.printStackTrace( pw );
				// Every message goes to the system log at verbose priority, whatever its level.
				// The stack trace goes only there, never into the file.
				Log.v( Class, "[" + Level + "] " + Method + " : " + Message + " Stack : " + sw.toString() );
			}
			else
			{
				Log.v( Class, "[" + Level + "] " + Method + " : " + Message );
			}
			
			// mLogFileName is set only once initialization has built the paths. Until then,
			// messages reach only the system log.
			if( mLogFileName != null )
			{
				// "hh" is the 12-hour clock and the pattern has no AM/PM marker, so 14:05 prints
				// as 02:05.
				String format = "yyyy-MM-dd hh:mm:ss";
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat( format );
				String Date = sdf.format( cal.getTime() );

				// The file is opened in append mode and closed again for each message, so every
				// line is written out before the method returns.
				FileOutputStream fileOutputStream = new FileOutputStream( mLogFileName, true );
				fileOutputStream.write( new String( Date + " " + "[" + Level + "] " + " " + Class + "." + Method + " : " + Message + "\n" ).getBytes() );				
				fileOutputStream.close();
			}
		}
		catch( Exception ex )
		{
			// Failures while logging are never rethrown. They go only to the system log, so
			// logging cannot break the caller.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			ex.printStackTrace( pw );
			Log.v( "logMessage", sw.toString() );
		}
	}
	
    /**
     * Keep track of whether the logging facility has been initialized.
     */
    static private boolean mLoggingFacilityInitialized = false;
	
	/**
	 * Initialize the logging facility.
	 */
	public static void initLoggingFacility( Context context )
	{
		try
		{			    
			// The level is read from the default shared preferences before any paths are built.
			mLogLevel = EIPreferences.getLogLevel( context );
			
			if( context != null )
			{
				mVersionString = context.getString( R.string.app_version );				
			}
			else
			{
				mVersionString = "";
			}
						
			// Rotation keeps exactly one previous run. Any older android.bak is deleted, the
			// current log is renamed to it, and a new log starts with a header.
			mLogFileName = new String( context.getFilesDir().getAbsolutePath() + "/android.log" );
			mBackupFileName = new String( context.getFilesDir().getAbsolutePath() + "/android.bak" );
            mSDCardFileName = new String( Environment.getExternalStorageDirectory() + "/android.log" );
						
			File logBackupFile = new File( mBackupFileName );
			File logFile = new File( mLogFileName );
			
			if( logBackupFile.exists() )
			{
				logBackupFile.delete();
			}
			
			if( logFile.exists() )
			{
				logFile.renameTo( logBackupFile );
			}
							
			FileOutputStream fileOutputStream = new FileOutputStream( mLogFileName );
			fileOutputStream.write( "--------------------------------------------------------------------------------\n".getBytes() );
			fileOutputStream.write( "                      Android Client ".getBytes() );
			// An empty version string is written when no context was given.
			fileOutputStream.write( new String( mVersionString + "\n" ).getBytes() );
			fileOutputStream.write( "--------------------------------------------------------------------------------\n".getBytes() );
			fileOutputStream.close();
			
			mLoggingFacilityInitialized = true;
		}
		catch( Exception e )
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace( pw );
			Log.v( "initLoggingFacility", sw.toString() );
			
			// The flag is set even when initialization fails, so it is not retried on every
			// message. File logging stays off if the paths were never set.
			mLoggingFacilityInitialized = true;
		}
	}
	
	/**
	 * Combines the backup and current log files.
	 */
	public static void combineLogFiles()
	{
		try
		{
			// This does work only when a backup exists. The current log is appended onto the
			// backup, the combined file replaces the current log, and it is then copied to
			// external storage.
			File logBackupFile = new File( mBackupFileName );
			File logFile = new File( mLogFileName );
			
			if( logBackupFile.exists() )
			{
				int b;
				FileInputStream logInputStream = new FileInputStream( mLogFileName );
				FileOutputStream backupOutputStream = new FileOutputStream( mBackupFileName, true );
				
				while( ( b = logInputStream.read() ) >= 0 )
				{
					backupOutputStream.write( b );
				}
				
				logInputStream.close();
				backupOutputStream.close();
				
				// The current log is deleted first so the combined backup can be renamed onto its
				// name.
				logFile.delete();
				logBackupFile.renameTo( logFile );
				
				int c;
				FileInputStream inputStream = new FileInputStream( mLogFileName );
				// The external copy is overwritten rather than appended each time.
				FileOutputStream outputStream = new FileOutputStream( mSDCardFileName );
							
				while( ( c = inputStream.read() ) >= 0 )
				{
					outputStream.write( c );
				}
				
				inputStream.close();
				outputStream.close();	
			}
		}
		catch( Exception e )
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace( pw );
			Log.v( "combineLogFiles", sw.toString() );			
		}		
	}
	
	/**
	 * Sends an email with the attached log file.
	 */
	public static void mailLogFile( Context context )
	{
		try
		{
			// Combining first refreshes the external-storage copy that is attached below.
			combineLogFiles();
			
			Intent intent = new Intent( Intent.ACTION_SEND ); 
			intent.setType( "plain/text" ); 
			intent.putExtra( android.content.Intent.EXTRA_SUBJECT, "Problem Report" ); 
			intent.putExtra( android.content.Intent.EXTRA_TEXT, "See attached" ); 
			// The attachment is the external-storage copy that combineLogFiles wrote.
			Uri uri = Uri.fromFile( new File( mSDCardFileName ) ); 
			intent.putExtra( Intent.EXTRA_STREAM, uri );
			// The chooser lets the user pick the sending app. If it cannot start, the error is
			// only logged.
			context.startActivity( Intent.createChooser( intent, "Send mail..." ) ); 
		}
        catch( Exception e )
        {
        	logErrorMessage( "EILogger", "mailLogFile", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e );
        }
	}
}
