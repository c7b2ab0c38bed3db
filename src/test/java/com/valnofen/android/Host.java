package com.valnofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The platform's part, played for the app under Robolectric: an activity stack that starts what the
 * app starts and finishes what it finishes, the tab host's child activities, background tasks, and
 * a user's taps and keys.
 */
public final class Host
{
	/**
	 * The app's package, used for resource URIs, broadcast categories, resolved intents and the
	 * thread scan in resetApp.
	 */
	static final String PACKAGE = "com.valnofen.android";

	/** The activity stack, bottom first. */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app started for other apps (viewer, dialer, mail chooser). */
	final List<Intent> external = new ArrayList<>();
	/** Every activity the host opened, in order. */
	final List<Class<?>> opened = new ArrayList<>();
	/** Request codes that finishActivity closed before the host saw their start (another thread started them). */
	private final List<Integer> finishedEarly = new ArrayList<>();
	/** Request codes of activities started for a result, by activity. */
	private final Map<Activity, Integer> requestCodes = new HashMap<>();

	/**
	 * The shadows reach the host through this field; each new Host replaces it.
	 */
	static Host current;
	/**
	 * Background tasks queued or running; settle returns only when this is 0.
	 */
	static final AtomicInteger running = new AtomicInteger();
	/**
	 * The lock shared by background tasks and nextStarted over Robolectric's records of started
	 * activities.
	 */
	private static final Object RECORDS = new Object();
	/**
	 * Daemon threads, so a task that never ends does not keep the JVM alive; the pool is shared by
	 * all tests.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	/** The media players the app created, in order. */
	final List<org.robolectric.shadows.ShadowMediaPlayer> played = new java.util.concurrent.CopyOnWriteArrayList<>();

	Host()
	{
		current = this;
		// The statics are reset before the media players and executor are set up for this test.
		resetApp();
		// The device's part of sound: each raw resource is a short sound the media player can play.
		for (java.lang.reflect.Field raw : R.raw.class.getFields())
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app(),
					android.net.Uri.parse("android.resource://" + PACKAGE + "/raw/" + raw.getName())),
					new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		// Each media player the app creates is recorded in played, in creation order.
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		// AsyncTasks run on the pool, and the count goes up before queueing so settle never sees 0
		// between queueing and running.
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try
				{
					// Robolectric records the activities a task starts in lists that are not
					// thread-safe; the host reads them under the same lock.
					synchronized (RECORDS)
					{
						command.run();
					}
				}
				finally
				{
					// This is in finally so a task that throws still counts down and settle does
					// not wait out its deadline.
					running.decrementAndGet();
				}
			});
		});
	}

	/** The app's statics, which Robolectric keeps from one test to the next, as a new process has them. */
	static void resetApp()
	{
		// A new process has none of the old one's threads (the demo tab stepper, sound players).
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (thread != Thread.currentThread() && frame.getClassName().startsWith(PACKAGE + ".EI"))
				{
					// The current thread is skipped; break interrupts each matching thread once,
					// on its first matching frame.
					thread.interrupt();
					break;
				}
		EILoginPage.mUsername = null;
		EILoginPage.mPassword = null;
		EILoginPage.mDataPlayer = null;
		EILoginPage.mDataRecorder = null;
		EILoginPage.mEILoginPage = null;
		EIURLConnection.mCookie = null;
		EIWorkflowPage.mEIWorkflowPage = null;
		EITabActivity.mEITabActivity = null;
		EITabActivity.mEIXMLParser = null;
		EIC2DMReceiver.mDeviceToken = null;
		EIC2DMReceiver.mDeviceTokenIsValid = false;
		EIWelcomePage.mEIWelcomePage = null;
		EIPreferencesActivity.preferencesActivity = null;
		EILogger.mLogLevel = 0;
		// These statics are set by reflection, not by assignment.
		ReflectionHelpers.setStaticField(EILogger.class, "mLoggingFacilityInitialized", false);
		ReflectionHelpers.setStaticField(EILogger.class, "mLogFileName", null);
		ReflectionHelpers.setStaticField(EIAppWidgetProvider.class, "mTitleList", null);
		ReflectionHelpers.setStaticField(EIAppWidgetProvider.class, "mTitleIndex", 0);
		ReflectionHelpers.setStaticField(EIWorkflowPage.class, "FONT_SIZE", 20);
		ReflectionHelpers.setStaticField(EITabActivity.class, "mTabIndex", 0);
	}

	/** Launcher, then Accept on the licence agreement, as a person does on a new install. */
	Activity acceptLicence()
	{
		// The launcher activity is the licence page; Accept leads to the next page.
		launch();
		tap(view(top(), "Accept"));
		return top();
	}

	/** The phone number the tests give the app. */
	static final String PHONE = "5550100";

	/**
	 * A new install pointed at the server stand-in by the settings link, the licence accepted: the
	 * login page, waiting for the push service.
	 */
	EILoginPage configure(com.valnofen.stub.ExtensionServer server, String more) throws java.io.IOException
	{
		// Port 0 asks for any free port.
		int port = server.start(0);
		// The text in more is appended to the query as it stands, so any extra parameters must
		// start with "&".
		start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("extension://EXTENSION/settings?server=127.0.0.1:" + port
				+ "&phone-number=" + PHONE + more)));
		// Accept answers the licence agreement that follows the settings link.
		tap(view(top(), "Accept"));
		return (EILoginPage) top();
	}

	/** Configured, registered with the push service, and signed in: the tabs, as a person reaches them. */
	Activity signedIn(com.valnofen.stub.ExtensionServer server, String more, String... fields) throws java.io.IOException
	{
		configure(server, more);
		// This is the first push registration; tests that sign in again answer with a different
		// token.
		register("registration_id", "token-1");
		signIn(fields);
		return top();
	}

	/** The push service answers the app's REGISTER request with a REGISTRATION broadcast. */
	void register(String extra, String value)
	{
		// The app must have asked the Google push service to REGISTER; anything else fails the
		// test.
		Intent request = shadowOf(app()).getNextStartedService();
		if (!"com.google.android.c2dm.intent.REGISTER".equals(request.getAction()) || !"com.google.android.gsf".equals(request.getPackage()))
			throw new AssertionError("no REGISTER request: " + request);
		// The category addresses the app's receiver.
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PACKAGE);
		// A null value sends the answer with no extra at all.
		app().sendBroadcast(value == null ? answer : answer.putExtra(extra, value));
		settle();
	}

	/** The push service delivers an alert as a RECEIVE broadcast. */
	void push(com.valnofen.stub.ExtensionServer.Alert alert, String badge)
	{
		// The mdt and dsid values are built from the alert id, so tests can check what the app
		// sends back.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PACKAGE).putExtra("alert", alert.text)
				.putExtra("sound", alert.sound).putExtra("badge", badge).putExtra("link", alert.link).putExtra("mdt", "mdt-" + alert.id)
				.putExtra("dsid", "dsid-" + alert.id));
		settle();
	}

	/** A home-screen widget of the app, placed by the user; returns its id. */
	int placeWidget()
	{
		// Settle lets the provider's first update reach the widget.
		int id = shadowOf(android.appwidget.AppWidgetManager.getInstance(app())).createWidget(EIAppWidgetProvider.class, R.layout.appwidget_provider);
		settle();
		return id;
	}

	/** The widget's view as the home screen shows it. */
	View widget(int id)
	{
		return shadowOf(android.appwidget.AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	/** Types into the login page's form and presses Enter in its last field. */
	void signIn(String... fields)
	{
		// find also searches the tab children, so the login page is found even when it is not on
		// top.
		List<android.widget.EditText> edits = views(find(EILoginPage.class).getWindow().getDecorView(), android.widget.EditText.class);
		for (int i = 0; i < fields.length; i++)
			edits.get(i).setText(fields[i]);
		// Enter goes to the last field given; an empty field list fails here.
		enter(edits.get(fields.length - 1));
	}

	/** Chooses an item of the activity's options menu, as the menu key and a touch do. */
	static android.view.Menu menu(Activity activity, int item)
	{
		// A new menu is built on each call; an item of 0 only builds it.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		if (item != 0)
			activity.onOptionsItemSelected(menu.findItem(item));
		return menu;
	}

	Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity as the launcher does. */
	Activity launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
		// The first match is used; if no activity matches, this throws.
		intent.setClassName(PACKAGE, found.get(0).activityInfo.name);
		return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Starts an intent from outside the app, resolved as Android resolves it. */
	Activity start(Intent intent)
	{
		resolve(intent);
		// A request code of -1 means the activity was not started for a result.
		open(intent, -1);
		settle();
		return top();
	}

	Activity top()
	{
		// This is null when the stack is empty.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T find(Class<T> type)
	{
		// The stack is searched from the top first; destroyed tab children are skipped.
		for (int i = stack.size() - 1; i >= 0; i--)
			if (type.isInstance(stack.get(i).get()))
				return (T) stack.get(i).get();
		for (ActivityController<? extends Activity> c : TabChildren.children.values())
			if (type.isInstance(c.get()) && !c.get().isDestroyed())
				return (T) c.get();
		return null;
	}

	private void open(Intent intent, int requestCode)
	{
		Class<? extends Activity> type;
		try
		{
			// The intent needs a component, which resolve sets for the app's own activities.
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// Robolectric runs the main looper inside lifecycle calls, so the starter may ask to finish
		// this activity (finishActivity) while the one below pauses; then it never shows.
		if (top != null)
			top.windowFocusChanged(false).pause();
		// finishActivity already closed this request code, so the activity is never built and the
		// one below resumes. The cast makes this List.remove(Object), not a removal by index.
		if (requestCode >= 0 && finishedEarly.remove((Integer) requestCode))
		{
			top.resume().windowFocusChanged(true);
			return;
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
		// The activity goes onto the stack and into requestCodes before its lifecycle runs, so a
		// finishActivity during that lifecycle can find it.
		stack.add(c);
		opened.add(type);
		if (requestCode >= 0)
			requestCodes.put(c.get(), requestCode);
		// The old top stops only after the new activity is visible and focused.
		c.create().start().postCreate(null).resume().visible().windowFocusChanged(true);
		if (top != null)
			top.stop();
	}

	/** Runs the main looper, background tasks, and starts and finishes, until nothing is left. */
	void settle()
	{
		if (System.getenv("HOST_LOG") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		// After 20 seconds settle returns without raising any failure.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			for (Map.Entry<Activity, Activity> e : TabChildren.parents.entrySet())
				if (e.getKey().isFinishing() && !e.getValue().isFinishing())
				{
					// A tab's activity that finishes finishes its tab activity (Activity.finishFromChild).
					e.getValue().finish();
					changed = true;
				}
			if (openNextStarted())
				changed = true;
			// The loop runs over a copy because entries are removed from the stack inside it.
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
			{
				if (c.get().isFinishing() && !c.get().isDestroyed())
				{
					// Only the top is still resumed; activities below it were stopped when they
					// were covered.
					boolean wasTop = c == stack.get(stack.size() - 1);
					stack.remove(c);
					requestCodes.remove(c.get());
					if (wasTop)
						c.pause().stop();
					c.destroy();
					if (wasTop && !stack.isEmpty())
						stack.get(stack.size() - 1).restart().start().resume().windowFocusChanged(true);
					changed = true;
				}
			}
			// settle returns only when nothing changed in this pass, no task is running and the
			// looper is idle.
			if (!changed && running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			if (!changed)
				try { Thread.sleep(5); } catch (InterruptedException e) { return; }
		}
	}

	/** Gives an implicit intent its component when one of the app's activities takes it. */
	private void resolve(Intent intent)
	{
		if (intent.getComponent() == null)
		{
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			// Intents for other apps keep no component, and openNextStarted records them as
			// external.
			if (info != null && info.activityInfo.packageName.equals(PACKAGE))
				intent.setClassName(PACKAGE, info.activityInfo.name);
		}
	}

	/** Opens the next activity the app started, or keeps an intent for another app; false when none is left. */
	private boolean openNextStarted()
	{
		ShadowActivity.IntentForResult next = nextStarted();
		if (next == null)
			return false;
		resolve(next.intent);
		if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(PACKAGE))
			open(next.intent, next.requestCode);
		else
			external.add(next.intent);
		return true;
	}

	/** The next activity the app started, with its request code, from the instrumentation's record. */
	private ShadowActivity.IntentForResult nextStarted()
	{
		// The instrumentation's shadow is reached through the activity thread.
		Object instrumentation = org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		synchronized (RECORDS)
		{
			// This runs under RECORDS because tasks on the pool write these records.
			ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
			if (next != null)
				shadowOf(app()).getNextStartedActivity();
			return next;
		}
	}

	/** Runs what the main looper holds now, without waiting for background work. */
	void settleQuick()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the clock, as time passing on the device. */
	void wait(Duration time)
	{
		// Advancing the looper clock runs the messages that come due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	/** A finger down and up on the view. */
	void tap(View view)
	{
		touch(view);
		settle();
	}

	/** A finger down and up, without waiting for what follows. */
	void touch(View view)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
	}

	/** Enter pressed in the view. */
	void enter(View view)
	{
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
	}

	/** The dialog showing now, if any. */
	static AlertDialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is an AlertDialog that is showing.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Touches a button of the showing dialog. */
	void answer(int which)
	{
		// This throws when no dialog shows.
		dialog().getButton(which).performClick();
		settle();
	}

	/** The first view in the activity's window whose text is the given one. */
	static <T extends View> T view(Activity activity, String text)
	{
		return view(activity.getWindow().getDecorView(), text);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(View root, String text)
	{
		// The whole text must match; the search is depth-first in child order and the first match
		// wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = view(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The text of the activity's text view with that id, such as the title bar's title. */
	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every view of a type below the root, in order. */
	static <T extends View> List<T> views(View root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View root, Class<T> type, List<T> found)
	{
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				collect(((ViewGroup) root).getChildAt(i), type, found);
	}

	/** The texts and buttons a person sees in the window, one a line. */
	static String screen(View root)
	{
		StringBuilder out = new StringBuilder();
		for (TextView v : views(root, TextView.class))
		{
			// Hidden views are skipped; an empty view counts only when it has a hint, which is
			// shown in parentheses.
			if (!v.isShown() || (v.getText().length() == 0 && v.getHint() == null))
				continue;
			String text = v.getText().length() > 0 ? v.getText().toString() : "(" + v.getHint() + ")";
			// Button extends TextView, so buttons appear here too, in brackets.
			out.append(v instanceof Button ? "[" + text + "]" : text).append('\n');
		}
		return out.toString();
	}

	/** Brings back the real TabHost instead of Robolectric's stand-in. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup
	{
	}

	/** Brings back the real TabHost.TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}

	/** Brings back the real TabActivity. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity
	{
	}

	/**
	 * The platform's part of a tab's activity: built in the tab activity's state, resumed with it,
	 * and its window handed back to the tab host.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabChildren
	{
		/**
		 * The keys are a tab id plus the manager's identity hash, which keeps each manager's
		 * children apart in this shared map.
		 */
		static final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		/**
		 * Maps each child to its tab activity; settle finishes the tab activity when its child
		 * finishes.
		 */
		static final Map<Activity, Activity> parents = new HashMap<>();
		@org.robolectric.annotation.RealObject
		private LocalActivityManager real;
		private final java.util.Set<ActivityController<? extends Activity>> started = new java.util.HashSet<>();
		private ActivityController<? extends Activity> currentChild;
		private ActivityController<? extends Activity> resumedChild;
		private boolean groupResumed;

		@Resetter
		public static void reset()
		{
			children.clear();
			parents.clear();
		}

		@Implementation
		protected Window startActivity(String id, Intent intent)
		{
			ActivityController<? extends Activity> c = children.get(id + "@" + System.identityHashCode(this));
			if (c == null)
			{
				try
				{
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					// Only onCreate runs here; start and resume wait until the tab activity is
					// resumed.
					c = Robolectric.buildActivity(type, intent).create();
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
				children.put(id + "@" + System.identityHashCode(this), c);
				// The manager's mParent field holds the tab activity.
				parents.put(c.get(), (Activity) ReflectionHelpers.getField(real, "mParent"));
			}
			currentChild = c;
			if (groupResumed)
				resumeCurrent();
			// The tab host shows this window as the tab's content.
			return c.get().getWindow();
		}

		private void resumeCurrent()
		{
			if (resumedChild == currentChild)
				return;
			if (resumedChild != null)
				resumedChild.pause();
			if (currentChild.get().isDestroyed())
				return;
			// Each child starts, and gets postCreate, only once.
			if (started.add(currentChild))
				currentChild.start().postCreate(null);
			currentChild.resume();
			resumedChild = currentChild;
		}

		@Implementation
		protected Activity getCurrentActivity()
		{
			return currentChild == null ? null : currentChild.get();
		}

		/**
		 * Children are not restored from saved state, and saveInstanceState saves none.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state)
		{
		}

		@Implementation
		protected Bundle saveInstanceState()
		{
			return null;
		}

		@Implementation
		protected void dispatchResume()
		{
			groupResumed = true;
			if (currentChild != null)
				resumeCurrent();
		}

		@Implementation
		protected void dispatchPause(boolean finishing)
		{
			groupResumed = false;
			// A destroyed child is not paused again.
			if (resumedChild != null && !resumedChild.get().isDestroyed())
				resumedChild.pause();
			resumedChild = null;
		}

		@Implementation
		protected void dispatchStop()
		{
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing)
		{
			// Only this manager's children are destroyed; iterating over a copy allows removal.
			for (Map.Entry<String, ActivityController<? extends Activity>> e : new ArrayList<>(children.entrySet()))
				if (e.getKey().endsWith("@" + System.identityHashCode(this)))
				{
					if (!e.getValue().get().isDestroyed())
						e.getValue().destroy();
					children.remove(e.getKey());
				}
		}
	}

	/** The home screen's part of widget updates: an update for a provider reaches each of its widgets. */
	@Implements(android.appwidget.AppWidgetManager.class)
	public static class HomeScreen extends org.robolectric.shadows.ShadowAppWidgetManager
	{
		@Implementation
		protected void updateAppWidget(ComponentName provider, android.widget.RemoteViews views)
		{
			// An update for a provider goes to every widget id of that provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Closes the activity an activity started for a result, when it asks (finishActivity). */
	@Implements(Activity.class)
	public static class Tasks extends ShadowActivity
	{
		@Implementation
		protected void finishActivity(int requestCode)
		{
			Host host = current;
			// Activities started so far open first, without running anything else.
			while (host.openNextStarted())
				;
			boolean found = false;
			// The Integer value is compared with the int requestCode by unboxing, and every
			// activity with that code finishes.
			for (Map.Entry<Activity, Integer> e : host.requestCodes.entrySet())
				if (e.getValue() == requestCode)
				{
					e.getKey().finish();
					found = true;
				}
			if (!found)
				host.finishedEarly.add(requestCode);
		}
	}
}
