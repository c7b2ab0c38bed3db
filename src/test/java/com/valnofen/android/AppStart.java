package com.valnofen.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TabWidget;

import com.valnofen.stub.ExtensionServer;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric, its host here: the launcher starts the app, a person answers
 * its screens, and each screen's texts and buttons are printed. Run by the README's start command,
 * not as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	private Host host;

	@Test
	public void start() throws Exception
	{
		host = new Host();
		show(host.launch());
		host.tap(Host.view(host.top(), "Accept"));
		show(host.top());

		// The server stand-in, and the settings link that points the app at it.
		ExtensionServer server = new ExtensionServer();
		// Port 0 asks for any free port, and start returns the one it got.
		int port = server.start(0);
		System.out.println("==== server stand-in on 127.0.0.1:" + port);
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("extension://EXTENSION/settings?server=127.0.0.1:" + port
				+ "&phone-number=" + Host.PHONE)));
		// The login page waits for this push registration answer.
		host.register("registration_id", "start-token");
		show(host.top());
		System.out.println("(typing ann / ann-pass, Enter)");
		host.signIn("ann", "ann-pass");

		EITabActivity tabs = (EITabActivity) host.top();
		System.out.println("==== EITabActivity tabs:");
		TabWidget widget = tabs.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++)
			System.out.print("  tab " + i + ": " + Host.screen(widget.getChildTabViewAt(i)));
		show(tabs);
		server.stop();
	}

	private void show(Activity activity) throws Exception
	{
		System.out.println("==== " + activity.getClass().getSimpleName());
		// The pattern "(?m)^" matches at every line start and indents each line by two spaces.
		System.out.print(Host.screen(activity.getWindow().getDecorView()).replaceAll("(?m)^", "  "));
		for (WebView web : Host.views(activity.getWindow().getDecorView(), WebView.class))
		{
			String url = Shadows.shadowOf(web).getLastLoadedUrl();
			System.out.println("(web page " + url + ")");
			try (InputStream in = activity.getAssets().open(url.replace("file:///android_asset/", "")))
			{
				// The delimiter "\\A" makes the whole stream one token.
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				// This drops the head, strips the tags and folds runs of blank lines into one.
				System.out.println(html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", "").replaceAll("\n\\s*\n+", "\n").trim());
			}
		}
	}
}
