/*
 * Robolectric tests for the full-screen ad activity, driven through its intent, WebView clients
 * and JS bridge against a local HTTP server. The server records each request's query, so every
 * report sent to envURL shows up in events, while the host listener fills statuses. start fills
 * the intent, runs setup and reads the private WebView, and tests then inspect shadows. Static SDK
 * state outlives activities, so setUp resets it.
 */
package com.miveto.sdk.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ASVFSWebViewTest {

	private static final String FRAME = "<html><body>{AD_RESPONSE}</body></html>";
	private static final byte[] ASSET = { 1, 2, 3 };

	private HttpServer server;
	private String base;
	private final List<String> events = new ArrayList<String>();
	private final List<Integer> statuses = new ArrayList<Integer>();
	private ActivityController<ASVFSWebView> controller;
	private ASVFSWebView activity;
	private ASVCustomWebView webView;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; base uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /ad.png gets a body, the ASSET bytes. Raw queries are stored, so b%20c is compared
		// as sent.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/ad.png") ? ASSET : new byte[0];
			if (exchange.getRequestURI().getRawQuery() != null)
				events.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Nulling the adapter makes checkcache build a new one with this test's context.
		ASVAdManager.mySQLiteAdapter = null;
		ASVAdManager.adListener = status -> statuses.add(status);
		// progressClosesTheDialog expects this flag to end false, and screenOffIsNoted leaves the
		// receiver's flag false, so both are reset.
		ASVFSWebView.flag = true;
		ASVScreenReceiver.wasScreenOn = true;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Both event values go on every report, so each expected query ends in value=a&value=b%20c.
	 */
	private void start(String frame, String response) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASVFSWebView.class)
				.putExtra("sdkFrameStyle", frame).putExtra("adResponse", response)
				.putExtra("envURL", base + "/event").putExtra("eventValue", new String[] { "a", "b c" });
		// setup runs create, start and resume, so the ad is loaded before start returns.
		controller = Robolectric.buildActivity(ASVFSWebView.class, intent).setup();
		activity = controller.get();
		webView = ReflectionHelpers.getField(activity, "mWebView");
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	private WebChromeClient chrome() {
		return shadowOf(webView).getWebChromeClient();
	}

	/**
	 * Posted main-looper work, such as the error screen, runs only when a test idles.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private VideoView showVideo(List<Boolean> hidden) {
		return showVideo(hidden, new VideoView(activity));
	}

	/**
	 * The focused video, with a 10000 ms duration, is shown inside a holder. The hide callback
	 * adds true to hidden, and onPrepared is fired by hand as if playback were ready.
	 */
	private VideoView showVideo(List<Boolean> hidden, VideoView video) {
		FrameLayout holder = new FrameLayout(activity);
		holder.addView(video);
		video.requestFocus();
		shadowOf(video).setDuration(10000);
		chrome().getVideoLoadingProgressView();
		chrome().onShowCustomView(holder, () -> hidden.add(true));
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		return video;
	}

	@Test
	public void showsTheAdAndReportsIt() {
		// The placeholder is filled, event 6 is reported and the listener hears 107.
		start(FRAME, "<b>ad</b>");
		assertEquals("<html><body><b>ad</b></body></html>", loaded());
		assertEquals(List.of("event=6&value=a&value=b%20c"), events);
		assertEquals(List.of(107), statuses);

		// A null frame style loads the response alone; events and statuses are not cleared between
		// the two starts.
		start(null, "<b>ad</b>");
		assertEquals("<b>ad</b>", loaded());
	}

	@Test
	public void cachesTheAssetThenLoadsItFromTheCache() {
		// Mounted storage turns caching on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String ad = "<img src=\"" + base + "/ad.png\">";
		start(FRAME, ad);
		// The first start stores /ad.png as one file and records its URL; the adapter's handle
		// must be opened before isExist.
		File[] cached = activity.getExternalCacheDir().listFiles();
		assertEquals(1, cached.length);
		ASVAdManager.mySQLiteAdapter.openToRead();
		assertTrue(ASVAdManager.mySQLiteAdapter.isExist(base + "/ad.png"));

		// The second start finds the URL recorded and points src at the cached file.
		start(FRAME, ad);
		assertEquals("<html><body><img src=\"" + Uri.fromFile(cached[0]) + "\"></body></html>", loaded());
	}

	@Test
	public void linksOpenOutsideAndReportClicks() {
		start(FRAME, "ad");
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// true means the client handled the link itself: it starts a view intent, reports event 7
		// and sends status 108.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/p"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/p", view.getDataString());
		assertTrue(events.contains("event=7&value=a&value=b%20c"));
		assertTrue(statuses.contains(108));

		// mailto becomes a send intent, with to and cc as one-element arrays and subject and body
		// as strings.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:to@x.org?subject=Hi&cc=cc@x.org&body=Text"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "to@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "cc@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

		// false leaves the ftp link for the WebView to load itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "ftp://example.com/f"));
	}

	@Test
	public void pageBridgeReportsActionsAndExits() {
		start(FRAME, "ad");
		ASVJSInterface bridge = (ASVJSInterface) shadowOf(webView).getJavascriptInterface("jsinterface");
		// An action click reports its own event id, sets result code 1 and opens the destination
		// without finishing.
		bridge.actionButtonClicked("30", "http://example.com/buy");
		assertTrue(events.contains("event=30&value=a&value=b%20c"));
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("http://example.com/buy", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());

		// exitApp reports event 14 and finishes.
		bridge.exitApp();
		assertTrue(events.contains("event=14&value=a&value=b%20c"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressClosesTheDialog() {
		start(FRAME, "ad");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
		assertTrue(webView.pDialog.isShowing());
		// Progress 75 hides the dialog shown at page start and clears the flag.
		chrome().onProgressChanged(webView, 75);
		assertFalse(webView.pDialog.isShowing());
		assertFalse(ASVFSWebView.flag);
	}

	@Test
	public void pageStillLoadingShowsTheErrorThenFinishes() throws Exception {
		start(FRAME, "ad");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
		ASVFSWebView.loadingHandler.sendEmptyMessage(0); // what the loading timer sends when it fires
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The error screen's TextView is the first child of the content's first child.
		TextView error = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("Error loading Advertisement...", error.getText().toString());
		// The finish comes after the error screen, so the looper is idled up to 100 times, 50 ms
		// apart, about 5 s in all.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingBeforeTheErrorTimerFiresIsNoCrash() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from any thread are collected instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		start(FRAME, "ad");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
		ASVFSWebView.loadingHandler.sendEmptyMessage(0);
		idle();
		// The activity is torn down while the error shows; the 1.5 s wait gives any pending step
		// time to run.
		controller.pause().stop().destroy();
		Thread.sleep(1500);
		// The handler is restored before asserting, so a failure doesn't leave it installed for
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void backKeyHidesTheVideoElseCloses() {
		start(FRAME, "ad");
		showVideo(new ArrayList<Boolean>());
		// With a video showing, back only hides it; with none, back reports event 14 and finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(webView.inCustomView());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(events.contains("event=14&value=a&value=b%20c"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoReportsStartAndEnd() {
		start(FRAME, "ad");
		List<Boolean> hidden = new ArrayList<Boolean>();
		VideoView video = showVideo(hidden);
		// Showing the custom view reports event 17.
		assertTrue(webView.inCustomView());
		assertTrue(events.contains("event=17&value=a&value=b%20c"));
		assertNotNull(chrome().getDefaultVideoPoster());

		// Completion reports event 21, calls the hide callback once and leaves custom-view mode.
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertTrue(events.contains("event=21&value=a&value=b%20c"));
		assertEquals(List.of(true), hidden);
		assertFalse(webView.inCustomView());
		// Running one more task after idling must leave the looper empty, so nothing stays
		// rescheduled after the end.
		idle();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void videoQuartersAreCheckedOnePassAtATime() {
		start(FRAME, "ad");
		// Each position read returns 10 ms more, so the video advances only as the activity reads
		// it.
		showVideo(new ArrayList<Boolean>(), new VideoView(activity) {
			private int position;

			@Override
			public int getCurrentPosition() {
				return position += 10; // the video plays on between reads
			}
		});
		// An idle plus one task is not enough for event 18; a further idle sends 18, 19 and 20.
		idle();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(events.contains("event=18&value=a&value=b%20c"));
		idle();
		assertTrue(events.containsAll(List.of("event=18&value=a&value=b%20c", "event=19&value=a&value=b%20c",
				"event=20&value=a&value=b%20c")));
	}

	@Test
	public void webViewFromALayoutTakesItsPlace() {
		start(FRAME, "ad");
		FrameLayout parent = new FrameLayout(activity);
		// Construction from an attribute set, as layout inflation does it, must work.
		parent.addView(new ASVCustomWebView(activity, Robolectric.buildAttributeSet().build()));
		assertEquals(1, parent.getChildCount());
	}

	@Test
	public void screenOffIsNoted() {
		start(FRAME, "ad");
		// The broadcast reaches the receiver once the looper idles.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(ASVScreenReceiver.wasScreenOn);
	}

	@Test
	public void turningTheScreenTellsThePageAndResumesTheVideoWhereItWas() {
		start(FRAME, "ad");
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// Landscape sends updateOrientation(90) and portrait sends updateOrientation(0).
		assertEquals("javascript:updateOrientation(90);", shadowOf(webView).getLastLoadedUrl());

		VideoView video = showVideo(new ArrayList<Boolean>());
		// A video at 4200 ms must be back there and playing after the change.
		video.seekTo(4200);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		assertEquals("javascript:updateOrientation(0);", shadowOf(webView).getLastLoadedUrl());
		assertEquals(4200, video.getCurrentPosition());
		assertTrue(video.isPlaying());
	}

	@Test
	public void geolocationPromptAnswersAndTitleIsShown() {
		start(FRAME, "ad");
		List<Boolean> answers = new ArrayList<Boolean>();
		// Each button gets a fresh prompt: positive allows and negative denies.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			chrome().onGeolocationPermissionsShowPrompt("http://o", (origin, allow, retain) -> answers.add(allow));
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			idle();
		}
		assertEquals(List.of(true, false), answers);

		// A received title becomes the activity's title.
		chrome().onReceivedTitle(webView, "Offer");
		assertEquals("Offer", activity.getTitle());
	}
}
