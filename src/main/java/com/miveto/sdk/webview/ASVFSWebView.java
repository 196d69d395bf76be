/*
 * Shows a full-screen ad in a custom web view. onCreate reads the frame style, ad markup,
 * environment URL and event values from the launching intent, reports an event, builds the HTML
 * and loads it, either with cached URLs swapped in or as-is while also caching it. Callbacks from
 * the page's JavaScript bridge report further events and set result 1, and the exit callback also
 * closes the activity. The static loadingHandler and flag are shared with other code: a message
 * arriving while flag is true drops the progress dialog, shows an error screen and has
 * errMsgService close the activity one second later. Orientation changes are passed to the page
 * and restart any video the web view has registered.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ASVFSWebView extends Activity implements ASVConstant {

	private ASVCustomWebView mWebView;
	private VideoView mVideoView;
	private String sdkFrameStyle;
	private String adResponse;
	private String envURL;
	private String[] eventValue;
	/**
	 * Static and reset to true in onDestroy; loadingHandler reads it to choose between the error
	 * layout and the web view's layout.
	 */
	public static boolean flag = true;
	/**
	 * Set only when a video view is found on a configuration change; onResume and onPause touch
	 * mVideoView only when this is true.
	 */
	private boolean bVideo;
	/**
	 * Static so code outside this activity can post to it; set at the end of onCreate and cleared
	 * in onDestroy.
	 */
	public static Handler loadingHandler;
	private RelativeLayout errorLayout;
	private Timer errMsgTimer;
	private TextView view;
	private String htmlAD;
	/**
	 * Static timer that loadingHandler cancels after handling a message; onDestroy also cancels it
	 * when it is non-null.
	 */
	public static Timer loadingTimer;
	private Context context;
	private ASVScreenReceiver screenReceiver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Screen on and off broadcasts go to ASVScreenReceiver, whose wasScreenOn flag gates the
		// video calls in onResume and onPause; the receiver is unregistered in onDestroy.
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ASVScreenReceiver();
		registerReceiver(screenReceiver, screenFilter);
		/* Setting Error Message layout */
		errorLayout = new RelativeLayout(this);
		errorLayout.setGravity(Gravity.CENTER);
		errorLayout.setBackgroundColor(Color.WHITE);
		view = new TextView(this);
		view.setText("Error loading Advertisement...");
		view.setTextColor(Color.BLACK);
		errorLayout.addView(view);

		// Without extras all four fields stay null, and the web view is built with a null envURL
		// and eventValue.
		Bundle bundleObject = getIntent().getExtras();
		if (bundleObject != null) {
			sdkFrameStyle = bundleObject.getString("sdkFrameStyle");
			adResponse = bundleObject.getString("adResponse");
			envURL = bundleObject.getString("envURL");
			eventValue = bundleObject.getStringArray("eventValue");
		}
		mWebView = new ASVCustomWebView(this, envURL, eventValue);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.clearCache(true);
		mWebView.setBackgroundColor(Color.WHITE);
		final ASVJSInterface jsInterface = new ASVJSInterface(mWebView);
		// The bridge object is registered under the name jsinterface only from API 17 on; on older
		// versions the page has no such object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mWebView.addJavascriptInterface(jsInterface, "jsinterface");
		try {

			ASVUtils.adListenerStatus(107);
			ASVConnectionUtils
					.doHttpUrlConnectionAction(ASVUtils.EventURLType(
							"6", envURL, getBaseContext(),
							eventValue));
			// With a frame style the response is placed into it by placeAdResponseValue; without
			// one the raw response is the whole page.
			if (sdkFrameStyle != null)
				htmlAD = ASVUtils.placeAdResponseValue(sdkFrameStyle,
						adResponse);
			else
				htmlAD = adResponse;


			// checkcache sets ASVUtils.cacheToggle, which chooses between the database-backed path
			// and a plain load.
			ASVUtils.checkcache(getApplicationContext());
			if (ASVUtils.cacheToggle) {
				ASVAdManager.mySQLiteAdapter.openToRead();
				// The URL found in the ad HTML is the cache key: when it is stored, the HTML is
				// loaded with its URLs replaced by replaceUrl; otherwise the original is loaded,
				// then the adapter is reopened for writing and the HTML is cached.
				if (ASVAdManager.mySQLiteAdapter.isExist(ASVUtils
						.findURLFromHTML(htmlAD))) {

					webViewLoadData(mWebView, ASVUtils.replaceUrl(
							getApplicationContext(), htmlAD));

				} else {

					webViewLoadData(mWebView, htmlAD);
					ASVAdManager.mySQLiteAdapter.openToWrite();
					ASVUtils.loadInCache(getApplicationContext(), htmlAD);

				}
				// Runs after both branches; onDestroy closes the adapter again if it is still set.
				if (ASVAdManager.mySQLiteAdapter != null) {

					ASVAdManager.mySQLiteAdapter.close();
				}
			} else {

				ASVUtils.checkcache(getApplicationContext());
				webViewLoadData(mWebView, htmlAD);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception above is only printed, so the web view's layout is shown even when nothing
		// was loaded.
		setContentView(mWebView.getLayout());

		// A page-driven exit reports event "14", sets result 1 and finishes, which is the same
		// event the back key sends.
		jsInterface.setOnExitAppListener(new ASVOnExitAppListener() {
			@Override
			public void onAppExit() {
				try {
					ASVConnectionUtils
							.doHttpUrlConnectionAction(ASVUtils.EventURLType(
									"14", envURL,
									getBaseContext(), eventValue));
					setResult(1);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		jsInterface
				.setOnActionButtonListener(new ASVOnActionButtonListener() {
					@Override
					public void onActionButtonClicked(String eventId,
							String destinationUrl) {
						try {
							// A null eventId skips the report, but result 1 is still set and the
							// activity keeps running.
							if (eventId != null) {
								ASVConnectionUtils
										.doHttpUrlConnectionAction(ASVUtils
												.EventURLType(eventId, envURL,
														getBaseContext(),
														eventValue));
							}
							setResult(1);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		
		/* Handler for loading dialog */
		 loadingHandler = new Handler() {

		     public void handleMessage(Message msg) {   
		    	// With flag true the dialog is dismissed if showing and the error layout replaces
		    	// the page until errMsgService closes the activity; with flag false the web view's
		    	// layout is restored.
		    	if(flag){
		    									  if(mWebView.pDialog.isShowing()){
		    										   mWebView.pDialog.dismiss(); 				//disable progress dialog
		    										  }  		    										  		    									 
		    									  setContentView(errorLayout);					//enable error message layout
		    									  errMsgService();			//call now this method after some delay/time.
		    			  }
		    									 else
		    										 setContentView(mWebView.getLayout());
		    									 // Cancelled after either branch, so no further tasks
		    									 // scheduled on this timer run.
		    									 loadingTimer.cancel();
		     						}

		 };
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The web view's state goes into the bundle; nothing in this class reads it back.
		mWebView.saveState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is set again, then the page's updateOrientation is called with 0 for portrait
		// or 90 for landscape.
		setContentView(mWebView.getLayout());
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWebView.loadUrl("javascript:updateOrientation(0);");
			// A video registered under vView is restarted and sought to the web view's saved
			// position, and bVideo is set so the lifecycle methods handle it.
			if (mWebView.getVideoInfo().containsKey("vView")) {
				mVideoView = (VideoView) mWebView.getVideoInfo().get("vView");
				bVideo = true;
				mVideoView.start();
				mVideoView.seekTo(mWebView.getSeekValue());
			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mWebView.loadUrl("javascript:updateOrientation(90);");

			if (mWebView.getVideoInfo().containsKey("vView")) {
				mVideoView = (VideoView) mWebView.getVideoInfo().get("vView");
				bVideo = true;
				mVideoView.start();
				mVideoView.seekTo(mWebView.getSeekValue());
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Video focus is requested only when the receiver last saw the screen on and a video was
		// picked up in onConfigurationChanged.
		if (ASVScreenReceiver.wasScreenOn && bVideo)
			mVideoView.requestFocus();
		mWebView.requestFocus();
		mWebView.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ASVScreenReceiver.wasScreenOn && bVideo) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes what onCreate set up: receiver, both timers, the database adapter, and the static
		// handler and flag, so the next instance starts with flag true.
		unregisterReceiver(screenReceiver);
		if (errMsgTimer != null)
			errMsgTimer.cancel();
		if (loadingTimer != null)
			loadingTimer.cancel();
		if (ASVAdManager.mySQLiteAdapter != null) {
			ASVAdManager.mySQLiteAdapter.close();
		}
		ASVUtils.adListenerStatus(109);
		loadingHandler = null;
		errMsgHandler = null;
		flag =true;
	}

	public void onStop() {
		super.onStop();
		mWebView.stopLoading();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes a custom view and consumes the key; otherwise it reports event
			// "14" and finishes.
			if (mWebView.inCustomView()) {
				mWebView.hideCustomView();
				return true;
			}
			try {
				ASVConnectionUtils
						.doHttpUrlConnectionAction(ASVUtils.EventURLType(
								"14", envURL, getBaseContext(),
								eventValue));
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached for every other key and for back after finish(), so the default handling still
		// runs.
		return super.onKeyDown(keyCode, event);
	}

	private final void webViewLoadData(WebView web, String html) {

		// Base URL and history URL are null; the markup is loaded as UTF-8 HTML.
		web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

	}
	/*
	 * Handler for failing events
	 */
	Handler errMsgHandler = new Handler() {
		// The handler is created with the activity, so finish() runs on the main thread rather
		// than the timer thread.
		public void handleMessage(Message msg) {
			finish();
			errMsgTimer.cancel();
		}

	};

	/**
	 * Schedules a one-shot task 1000 ms out that only posts to errMsgHandler, keeping finish() off
	 * the timer thread.
	 */
	private void errMsgService() {
		TimerTask task = new TimerTask() {

			public void run() {
				errMsgHandler.sendEmptyMessage(0);
				errMsgTimer.cancel();
			}
		};
		// Each call replaces errMsgTimer, so onDestroy cancels only the latest timer.
		errMsgTimer = new Timer();
		// 1*1000 1 Sec
		errMsgTimer.schedule(task, 1000);
	}

}
