/*
 * Tests session recording and demo playback using an ExtensionServer. record signs in as
 * eisupport, agrees to record, visits two pages, logs out and reaches the upload prompt. The
 * upload tests then check the saved file, its external copy and the send intent. The playback
 * tests open a recording as a viewed file on a wiped app, with the server stopped. They check that
 * the recorded pages are served, and that a file holding an unexpected object is refused. The
 * title and tap helpers read static fields, so they work only once the tab activity and a workflow
 * page exist.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.valnofen.stub.ExtensionServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session recording and demo playback, with a dial button's local alert. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest
{
	private final Host host = new Host();
	private final ExtensionServer server = new ExtensionServer();

	@After
	public void stopServer()
	{
		server.stop();
	}

	private String title()
	{
		// The tab activity is held in a static field, and its title view shows the current page's
		// name.
		return Host.text(EITabActivity.mEITabActivity, R.id.title);
	}

	private void tap(String text)
	{
		// Finds the view by its text in the workflow page shown now, which is also held in a
		// static field.
		host.tap(Host.view(EIWorkflowPage.mEIWorkflowPage.getWindow().getDecorView(), text));
	}

	/** eisupport records a session: home, Lab Results, an alert; then logs out. */
	private void record() throws Exception
	{
		// Signing in as eisupport brings up the "Record Session?" prompt checked next.
		host.signedIn(server, "", "eisupport", "support-pass");
		assertEquals("Record Session?", org.robolectric.Shadows.shadowOf(Host.dialog()).getMessage().toString());
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// The trailing space is what getButtonText leaves after it removes a count from the label.
		tap("Lab Results ");
		tap("Potassium 6.1 for bed 12");
		host.tap(EITabActivity.mEITabActivity.findViewById(R.id.logout));
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// After logout and a new registration token, the login page asks whether to upload the
		// recording.
		host.register("registration_id", "token-2");
		assertEquals("Upload recording?", org.robolectric.Shadows.shadowOf(Host.dialog()).getMessage().toString());
	}

	@Test
	public void sessionRecordingIsSavedAndUploaded() throws Exception
	{
		record();
		host.answer(DialogInterface.BUTTON_POSITIVE);

		File saved = new File(host.app().getFilesDir(), "android-demo.extension");
		assertTrue(saved.length() > 0);
		// ISO-8859-1 maps every byte to one char, so the serialized file can be searched for a
		// page's text.
		assertTrue(Files.readString(saved.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Potassium 6.1 for bed 12"));
		File copy = new File(Environment.getExternalStorageDirectory(), "android-demo.extension");
		assertEquals(saved.length(), copy.length());
		// host.external holds intents sent outside the app, and the first one carries the
		// ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
		Intent send = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/octet-stream", send.getType());
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The recorder is cleared once the upload is offered.
		assertNull(EILoginPage.mDataRecorder);
	}

	@Test
	public void sessionRecordingNotUploadedIsKept() throws Exception
	{
		record();
		host.answer(DialogInterface.BUTTON_NEGATIVE);

		// Declining sends no intent, and the recording stays in the files directory.
		assertTrue(host.external.isEmpty());
		assertTrue(new File(host.app().getFilesDir(), "android-demo.extension").length() > 0);
	}

	/** A new, unconfigured phone opens the file as a person opens a mail's attachment. */
	private void openOnANewPhone(File recording)
	{
		// Clears the activity stack, static state, default preferences and the saved recording, so
		// that only the given file carries anything from record() into playback.
		host.stack.clear();
		Host.resetApp();
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().clear().commit();
		new File(host.app().getFilesDir(), "android-demo.extension").delete();
		host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(recording), "application/octet-stream"));
	}

	@Test
	public void demoPlaybackServesTheRecordedPages() throws Exception
	{
		record();
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		File recording = new File(host.app().getCacheDir(), "demo.extension");
		Files.copy(new File(Environment.getExternalStorageDirectory(), "android-demo.extension").toPath(), recording.toPath());
		// Takes the port from the "host:port" address used while recording. Playback is expected
		// to reuse it on 127.0.0.1.
		int port = Integer.parseInt(EIPreferences.getServerAddress(host.app()).split(":")[1]);
		// With the server stopped, the recorded pages can only come from the file.
		server.stop();

		openOnANewPhone(recording);

		// Opening the file copies it into the files directory, turns demo mode on and sets the
		// server address and phone number.
		assertTrue(new File(host.app().getFilesDir(), "android-demo.extension").exists());
		assertTrue(EIPreferences.demoEnabled(host.app()));
		assertEquals("127.0.0.1:" + port, EIPreferences.getServerAddress(host.app()));
		assertEquals(Host.PHONE, EIPreferences.getPhoneNumber(host.app()));
		EITabActivity tabs = (EITabActivity) host.top();
		// The logout button is hidden during playback.
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.logout).getVisibility());
		assertEquals("Home", title());
		tap("Lab Results ");
		tap("Potassium 6.1 for bed 12");
		assertEquals("Alert", title());

		// In playback, a dial button whose source names a sound raises a local alert.
		tap("Call back");
		EIAlertDialog alert = (EIAlertDialog) host.top();
		assertEquals("Call back", alert.getIntent().getStringExtra("alert"));
		assertEquals("labresult.wav", alert.getIntent().getStringExtra("sound"));
		host.tap(Host.view(alert, "Close"));

		// The third tab was not visited while recording, so playback has no page for it.
		host.tap(tabs.getTabWidget().getChildTabViewAt(2));
		assertTrue(Host.screen(EIWorkflowPage.mEIWorkflowPage.getWindow().getDecorView()).contains("Page not present."));

		// EITabActivity.run steps the tabs every five seconds.
		int tab = tabs.getTabHost().getCurrentTab();
		// Waits just past one five-second step, then settle lets the tab change take effect.
		Thread.sleep(5500);
		host.settle();
		assertFalse(tab == tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void aRecordingHoldingAnotherClassIsRefused() throws Exception
	{
		File recording = new File(host.app().getCacheDir(), "bad.extension");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(recording)))
		{
			Hashtable<String, Object> table = new Hashtable<>();
			// The spa_menu key maps to an ArrayList, a class that a recording does not hold.
			table.put("spa_menu", new ArrayList<String>());
			out.writeObject(table);
		}
		// openOnANewPhone clears only the default preferences, and the licence flag lives in the
		// "preferences" file, so the licence stays accepted and the file reaches playback.
		host.acceptLicence();

		openOnANewPhone(recording);

		// The refused file leaves no player and demo mode off, and the tabs never open.
		assertNull(EILoginPage.mDataPlayer);
		assertFalse(EIPreferences.demoEnabled(host.app()));
		assertFalse(host.opened.contains(EITabActivity.class));
	}
}
