/*
 * Tests the log file that the app writes to its files directory: its header, the filtering by
 * level, and the rotation and joining of logs across runs. Each test stores a level or accepts the
 * licence before logging, then reads the files back through read. The last test starts the app
 * twice to get a backup file, then checks that combineLogFiles joins it with the current log.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log file. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest
{
	private final Host host = new Host();

	/**
	 * Reads a whole file from the app's internal files directory into a string in the platform's
	 * default charset.
	 */
	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(host.app().getFilesDir(), name).toPath()));
	}

	@Test
	public void logFileHoldsMessagesAtOrBelowTheLevelAfterItsHeader() throws Exception
	{
		// The level is stored before acceptLicence, so it is in place for the run the test then
		// logs in.
		EIPreferences.setLogLevel(host.app(), EILogger.LOG_LEVEL_INFO);
		host.acceptLicence();

		EILogger.logErrorMessage("Test", "run", "an error");
		EILogger.logInfoMessage("Test", "run", "some info");
		EILogger.logDebugMessage("Test", "run", "a debug line");
		EILogger.logVerboseDebugMessage("Test", "run", "a verbose line");

		String log = read("android.log");
		// The header begins with a line of dashes and the client version line, followed by another
		// line of dashes.
		assertTrue(log.startsWith("----------------------------------------------------------------------------"
				+ "----\n                      Android Client Version 1.0\n-----"));
		assertTrue(log.contains(" [ERROR]  Test.run : an error\n"));
		assertTrue(log.contains(" [INFO]  Test.run : some info\n"));
		// At INFO, error and info lines are written, while debug and verbose lines are dropped.
		assertFalse(log.contains("a debug line"));
		assertFalse(log.contains("a verbose line"));
	}

	@Test
	public void verboseLevelWritesEveryMessage() throws Exception
	{
		EIPreferences.setLogLevel(host.app(), EILogger.LOG_LEVEL_VERBOSE_DEBUG);
		host.acceptLicence();

		EILogger.logVerboseDebugMessage("Test", "run", "a verbose line");

		// A verbose message carries the same [DEBUG] tag as a debug message.
		assertTrue(read("android.log").contains(" [DEBUG]  Test.run : a verbose line\n"));
	}

	@Test
	public void aSecondStartKeepsThePreviousLogAsBackupAndCombineJoinsThem() throws Exception
	{
		host.acceptLicence();
		EILogger.logErrorMessage("Test", "run", "first run");

		// The second launch moves the first run's log to android.bak and begins a new android.log.
		host.launch();
		EILogger.logErrorMessage("Test", "run", "second run");

		assertTrue(read("android.bak").contains("first run"));
		assertFalse(read("android.log").contains("first run"));

		// combineLogFiles puts the backup ahead of the current log, deletes the backup and writes
		// the same text to external storage, as the next asserts show.
		EILogger.combineLogFiles();

		String combined = read("android.log");
		assertTrue(combined.indexOf("first run") < combined.indexOf("second run"));
		assertFalse(new File(host.app().getFilesDir(), "android.bak").exists());
		assertEquals(combined, new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "android.log").toPath())));
	}
}
