/*
 * Drives MainActivity through Robolectric against a small local HTTP server that plays the remote
 * app list and its images. Each test begins in serve(), which clears the static list, starts the
 * server on a free port and sets the JVM's HTTP proxy to it. Each test ends in stop(), which
 * undoes both. start() builds the activity and waits for its background work. The tests then check
 * the buttons, the intents they start, the ad-call log, the downloaded list and the exit dialog.
 */
package com.cydanor.myphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private HttpServer server;
	/**
	 * Response bodies keyed by request path; a path with no entry gets 404 and no body. A test may
	 * replace an entry before the app asks for it.
	 */
	private final Map<String, byte[]> pages = new HashMap<>();
	/**
	 * Counts every request the server receives, so a test can show that no download was tried.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String base;

	/** Serves the app list on loopback; the placeholder host of MainActivity reaches it as a proxy. */
	@Before
	public void serve() throws Exception {
		// apps is static, so it is cleared here; otherwise a list left by an earlier test could
		// make a later assertion pass.
		MainActivity.apps = null;
		// Port 0 lets the system pick a free port, which is read back below for both the base URL
		// and the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A request sent through a proxy carries the full URL, and getPath() drops the host,
			// so a page is found by its path whatever host the app asked for.
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			// A length of -1 tells the server there is no body, which is how a missing page
			// becomes an empty 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG, whose width appListIsDownloadedWhenConnected checks after the app decodes
		// it.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		pages.put("/a.png", png.toByteArray());
		// gone.png has no entry in pages, so Beta's image request gets a 404.
		pages.put("/app.xml", ("<apps><app><image>" + base + "/a.png</image><name>Alpha</name><url>market://a</url></app>"
				+ "<app><image>" + base + "/gone.png</image><name>Beta</name><url>market://b</url></app></apps>").getBytes());
	}

	@After
	public void stop() {
		// Clearing the proxy keeps later tests in the same JVM from sending requests to a server
		// that is stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CountDownLatch listDone = new CountDownLatch(1);
		// The serial executor runs tasks one after another, so this marker runs only after every
		// AsyncTask queued before it, such as a download the activity started during setup. The
		// wait is capped at 20 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(listDone::countDown);
		assertTrue(listDone.await(20, TimeUnit.SECONDS));
		return activity;
	}

	private static void pressBack(MainActivity activity) {
		// A full key press needs both the down and the up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mainScreenShowsButtonsAndStartsTheAdSdk() throws Exception {
		MainActivity activity = start();
		for (int id : new int[] {R.id.mainrate, R.id.settingsbutton, R.id.setwallpaper, R.id.moreapps}) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		// Exactly one StartAppSDK log entry shows that the SDK was initialised once, and the first
		// StartAppAd entry must be the slider.
		assertEquals(1, ShadowLog.getLogsForTag("StartAppSDK").size());
		assertEquals("showSlider", ShadowLog.getLogsForTag("StartAppAd").get(0).msg);
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.mainrate).performClick();
		// getNextStartedActivity takes started intents off a queue in order, so each click is
		// checked against the intent it alone started.
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.cydanor.myphoto", rate.getDataString());

		activity.findViewById(R.id.setwallpaper).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("Select My photo live wallpaper from list", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.moreapps).performClick();
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("market://search?q=pub:Sample+Publisher", more.getDataString());

		activity.findViewById(R.id.settingsbutton).performClick();
		assertEquals(MyPhotoSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// more apps and settings each show an ad and load the next one
		assertEquals(Arrays.asList("showSlider", "showAd", "loadAd", "showAd", "loadAd"),
				ShadowLog.getLogsForTag("StartAppAd").stream().map(log -> log.msg).toList());
	}

	@Test
	public void appListIsDownloadedWhenConnected() throws Exception {
		start();
		assertEquals(2, MainActivity.apps.size());
		AppInfo alpha = MainActivity.apps.get(0), beta = MainActivity.apps.get(1);
		assertEquals("Alpha", alpha.getAppName());
		assertEquals("market://a", alpha.getAppUrl());
		assertEquals(8, alpha.getImage().getWidth());
		// an image that cannot be fetched leaves the app without image, its name and url kept
		assertNull(beta.getImage());
		assertEquals("Beta", beta.getAppName());
		assertEquals("market://b", beta.getAppUrl());
	}

	@Test
	public void noDownloadWhenNotConnectedAndExitDialogStillOpens() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ConnectionChecker reports offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = start();
		// Zero requests proves the app did not reach the server at all, not just that the list
		// failed to parse.
		assertEquals(0, requests.get());
		assertNull(MainActivity.apps);
		pressBack(activity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void parserWithoutAppsTagLeavesNoList() throws Exception {
		pages.put("/app.xml", "<list><app><name>Alpha</name><url>market://a</url></app></list>".getBytes());
		// Called directly on the test thread, with no activity, to check the parser alone.
		new AppXmlParser().parseXmlData(base + "/app.xml");
		assertNull(MainActivity.apps);
	}

	@Test
	public void exitDialogShowsTwoAppsAndClosesOrFinishes() throws Exception {
		MainActivity activity = start();
		pressBack(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog is 450/480 of the screen width; for example, a 480-pixel-wide screen gives
		// 450 and a 320-pixel one gives 300.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 450 / 480,
				dialog.findViewById(R.id.rootLayout).getLayoutParams().width);
		String first = ((TextView) dialog.findViewById(R.id.app1name)).getText().toString();
		String second = ((TextView) dialog.findViewById(R.id.app2name)).getText().toString();
		// Compared as a set, so the names may appear in either slot.
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta")), new HashSet<>(Arrays.asList(first, second)));

		// Tapping either the tile or the name of an app opens that app's URL.
		dialog.findViewById(R.id.app1).performClick();
		assertEquals(MainActivity.apps.get(0).getAppUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.app2name).performClick();
		assertEquals(MainActivity.apps.get(1).getAppUrl(), shadowOf(activity).getNextStartedActivity().getDataString());

		// Cancel only closes the dialog; the activity keeps running.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// A second back press opens a new dialog, so the latest one is fetched again before exit
		// is tapped.
		pressBack(activity);
		ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
	}
}
