package com.AlraRia.Tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.AlraRia.Dream.Dream;
import com.android.internal.policy.PhoneWindow;

/**
 * Starts the app under Robolectric, which stands in for the Android device here, against a
 * running stand-in server (-Dserver, default 127.0.0.1):
 *   mvn -q test -Dtest=StartApp -Dserver=127.0.0.1
 * It prints what the main screen shows and saves target/screenshot.png. With -Dstart=widget or
 * -Dstart=dream it then, in the same process as on a device, places the home-screen widget on the
 * room shown (target/widget.png) or starts the daydream (target/dream.png). Its static methods do
 * the host's part that Robolectric leaves out (see PROJECT.md, "Host"); the tests use them too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	/** Device state as on a tablet with Wi-Fi connected at 127.0.0.1; parallel AsyncTasks as target 12 gets. */
	static void host() throws Exception {
		// A new process: the statics the app keeps across screens start as they are declared.
		ViewByRoom.appInitialized = false;
		ViewByRoom.firstStartup = false;
		ViewByRoom.startWifi = false;
		ViewByRoom.ctNotFoundCounter = ViewByRoom.zoneSource = 0;
		ViewByRoom.zoneStatusChangeTest = "";
		ViewByRoom.serverPort = "8735";
		ViewByRoom.zonesArray = ViewByRoom.sourcesArray = null;
		ViewByRoom.zoneNames = ViewByRoom.sourceNames = null;
		ViewByRoom.zoneIDs = ViewByRoom.zoneSources = ViewByRoom.sourceIDs = ViewByRoom.sourceTypes = null;
		ViewByRoom.zonePowers = null;
		ViewByRoom.displayInfos = null;
		// As a device does for a target of 12 or lower; an executor the app names stays its own.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The server address as setup stores it. */
	static void storeServer(String ip) {
		RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit()
				.putString("CT Server IP", ip).putInt("Previous App Major Version", 4).commit();
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		run(200);
		return controller;
	}

	static Intent main() {
		return new Intent(RuntimeEnvironment.getApplication(), ViewByRoom.class);
	}

	/** Starts the main screen on the stand-in server, as set up before, and waits until it shows the room. */
	static ViewByRoom connect() {
		storeServer("127.0.0.1");
		ViewByRoom.appInitialized = false;
		ViewByRoom activity = launch(ViewByRoom.class, main()).get();
		if (!runUntil(15000, () -> ViewByRoom.appInitialized)) throw new AssertionError("not connected");
		return activity;
	}

	/** Lets the app run for about the given time: starts and stops the services it asks for, runs the main looper. */
	static void run(long millis) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		do {
			Intent intent;
			// The app stops a service before it starts it again (SystemSetup.restartApp).
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
				if (service != null) service.destroy();
			}
			// No service runs before a server address is stored: WebService would send to the
			// "not configured" marker 255.255.255.255.
			while (!"255.255.255.255".equals(ViewByRoom.serverIP) && (intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> service = services.get(name);
				if (service == null) services.put(name, service = Robolectric.buildService(serviceClass(name), intent).create());
				service.withIntent(intent).startCommand(0, services.size());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try { return (Class<? extends Service>) Class.forName(name); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
	}

	/** Runs until the check holds, at most the given time; returns whether it held. */
	static boolean runUntil(long millis, java.util.function.BooleanSupplier check) {
		long end = System.currentTimeMillis() + millis;
		while (!check.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			run(100);
		}
		return true;
	}

	static String title(Activity activity) {
		View bar = activity.getActionBar().getCustomView();
		return ((TextView) bar.findViewById(R.id.actiontitle)).getText() + " / "
				+ ((TextView) bar.findViewById(R.id.actionsubtitle)).getText();
	}

	/** The texts of the visible views, in layout order. */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}

	/** The widget host: allocates a widget id for CTWidget and gives the configure intent for it. */
	static Intent placeWidget() {
		Context app = RuntimeEnvironment.getApplication();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CTWidget.class, R.layout.widget);
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/** The widget's views as the host shows them. */
	static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
	}

	/** The system's part for a daydream: a window for it, then onAttachedToWindow and onDreamingStarted. */
	static Dream dream() throws ReflectiveOperationException {
		Dream dream = Robolectric.buildService(Dream.class).create().get();
		Window window = new PhoneWindow(dream);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowManager((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
		Field field = DreamService.class.getDeclaredField("mWindow");
		field.setAccessible(true);
		field.set(dream, window);
		window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		return dream;
	}

	/** The size of what a view shows: an ImageView's image, other views' own size. */
	static String size(View view) {
		if (view instanceof ImageView) {
			android.graphics.drawable.Drawable image = ((ImageView) view).getDrawable();
			return image == null ? "none" : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight();
		}
		return view.getWidth() + "x" + view.getHeight();
	}

	static void screenshot(View view, String file) throws IOException {
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 160);
		}
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	/** Ends the activities and services started, as the end of the app's process does. */
	@After
	public void stop() {
		stopServices();
	}

	static void stopServices() {
		for (ActivityController<? extends Activity> activity : activities)
			if (!activity.get().isDestroyed()) {
				try { activity.pause(); } catch (RuntimeException e) { /* not resumed */ }
				try { activity.stop(); } catch (RuntimeException e) { /* not started */ }
				activity.destroy();
			}
		activities.clear();
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		services.clear();
	}

	@Test
	public void start() throws Exception {
		host();
		storeServer(System.getProperty("server", "127.0.0.1"));
		ViewByRoom activity = launch(ViewByRoom.class, main()).get();
		runUntil(15000, () -> ViewByRoom.appInitialized);
		run(2000);
		System.out.println("Action bar: " + title(activity));
		System.out.println("Screen:\n" + texts(activity.getWindow().getDecorView()));
		screenshot(activity.getWindow().getDecorView(), "target/screenshot.png");
		if ("widget".equals(System.getProperty("start"))) {
			Intent intent = placeWidget();
			WidgetConfig config = launch(WidgetConfig.class, intent).get();
			runUntil(10000, () -> config.getListAdapter() != null);
			shadowOf(config.getListView()).performItemClick(Math.max(0, ViewByRoom.zoneIDs.indexOf(ViewByRoom.zoneID)));
			run(5000);
			View widget = widget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			System.out.println("Widget:\n" + texts(widget) + "Power: " + (widget.findViewById(R.id.widgetpoweroff).getVisibility() == View.VISIBLE ? "on" : "off"));
			screenshot(widget, "target/widget.png");
		} else if ("dream".equals(System.getProperty("start"))) {
			Dream dream = dream();
			run(12000);
			System.out.println("Dream: cover art " + size(dream.findViewById(R.id.coverart)) + ", slide show image "
					+ size(dream.findViewById(R.id.slide1)) + " (slides view " + size(dream.findViewById(R.id.slides)) + ")");
			screenshot(dream.getWindow().getDecorView(), "target/dream.png");
			dream.onDreamingStopped();
		}
	}
}
