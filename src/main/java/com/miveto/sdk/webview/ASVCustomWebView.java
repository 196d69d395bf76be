/*
 * A WebView for showing an ad page: it nests itself in a layered frame layout that callers take
 * from getLayout(). It hands taps on external links (web, mail, phone, SMS, market, map and
 * YouTube links) to other apps and reports a click event for each. Each page load shows a progress
 * dialog and starts a 5-second timeout, both tied to the static timer and handler in ASVFSWebView.
 * Full-screen HTML5 video is shown in mCustomViewContainer, where fireEventTask polls the playback
 * position and reports progress milestones until the video ends, is hidden or passes the last
 * milestone.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ASVCustomWebView extends WebView {

	/**
	 * Also used as the Activity for window, title and startActivity calls, so the view must be
	 * built with an Activity context.
	 */
	private Context mContext;
	
	/**
	 * Root of the hierarchy: mLayout holds mBrowserFrameLayout, which stacks mContentView (holding
	 * this WebView) under mCustomViewContainer (holding full-screen video).
	 */
	private FrameLayout mLayout;
	
	/**
	 * Non-null exactly while a full-screen custom view is shown; onShowCustomView,
	 * onHideCustomView, inCustomView and onKeyDown all test it.
	 */
	private View mCustomView; 
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	public ProgressDialog pDialog;

	private FrameLayout mContentView;
	
	private FrameLayout mBrowserFrameLayout;
	
	/**
	 * Spinner shown while a video buffers; created in getVideoLoadingProgressView and dismissed in
	 * onPrepared.
	 */
	private ProgressDialog dialog;
	
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private MyWebChromeClient mWebChromeClient;
	
	
	/**
	 * Set once a video has been prepared; getVideoInfo reads it to decide whether there is a video
	 * to pause.
	 */
	private boolean bVideo;
	private int videoSeek;
	private VideoView mVideoView;
	
	private int videoDuration;
	/**
	 * Milestone flags, reset in onPrepared; each is tested only after the one before it has fired,
	 * because fireEventTask checks them in an else-if chain.
	 */
	private boolean check25, check50, check75;
	/**
	 * Stops fireEventTask from reposting itself; set after the last milestone and when the custom
	 * view is hidden.
	 */
	public boolean shutdownRequested = false;
	
	/**
	 * Bound to the looper of the thread that builds the view, so fireEventTask runs on that
	 * thread.
	 */
	Handler fireEventHandler = new Handler();
	private String envURL;
	private String[] eventValue;
	
	/**
	 * Polls the video position; each run tests only the first milestone not yet reported, then
	 * reposts itself at once. For a 60000 ms video the windows are 14634 to 15000 ms (60000/4.1
	 * truncated), 28571 to 30000 ms and 30000 to 54000 ms.
	 */
	private Runnable fireEventTask = new Runnable() {
		public void run() {
			// A run does nothing and does not repost once shutdownRequested is set, which ends the
			// loop.
			if (!shutdownRequested) {
				try {
					if (!check25) {
						if ( ((int) (videoDuration / 4.1)) < mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition() < videoDuration / 4) {
							ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("18", envURL, mContext, eventValue));
							check25 = true;
						}
					}
					else if (!check50) {
						//check if current position is just below 50% of duration
						if ( ((int) (videoDuration / 2.1)) < mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition() < videoDuration / 2) {
							ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("19", envURL, mContext, eventValue));
							check50 = true;
						}
					}
					else if (!check75) {
						//check if current position is between 50% and 90% of duration
						if ( ((int) (videoDuration * 0.5)) < mVideoView.getCurrentPosition() && mVideoView.getCurrentPosition() < ((int) (videoDuration * 0.9)) ) {
							// After this last milestone, polling stops for this video.
							ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("20", envURL, mContext, eventValue));
							check75 = true;
							shutdownRequested = true;
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reposted with no delay, so it checks again on every pass of the message loop.
				fireEventHandler.post(this);
			}	
		}	
	};
	
	public ASVCustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
	
	public ASVCustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}
    
    /**
     * Only this constructor sets envURL and eventValue and puts the WebView into mContentView;
     * with the other constructors the event URLs are built from null values and the WebView is not
     * in the layout.
     */
    public ASVCustomWebView(Context context, String URL, String[] data) {
        super(context);
        init(context);
        mContentView.addView(this); // Add the WebView to the content view
        this.envURL = URL;
        this.eventValue = data;
    }
    
    private void init(Context context) {
    	this.mContext = context;
        this.mLayout = new FrameLayout(this.mContext); // Create the Frame Layout
        
		FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// One params object is shared by mContentView and mCustomViewContainer, so both fill and
		// centre in the browser layout.
		containerLayoutParams.gravity = Gravity.CENTER;
		
        this.mContentView = new FrameLayout(this.mContext);
        this.mContentView.setVisibility(View.VISIBLE);
        this.mContentView.setLayoutParams(containerLayoutParams);
        
        this.mCustomViewContainer = new FrameLayout(this.mContext);
        this.mCustomViewContainer.setVisibility(View.VISIBLE);
        this.mCustomViewContainer.setLayoutParams(containerLayoutParams);

        this.mBrowserFrameLayout = new FrameLayout(this.mContext); // This is the layout for the browser
        this.mBrowserFrameLayout.addView(this.mContentView);
        this.mBrowserFrameLayout.addView(this.mCustomViewContainer);
        this.mLayout.addView(this.mBrowserFrameLayout, COVER_SCREEN_PARAMS); // Add the browser layout to the main layout

        this.mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(this.mWebChromeClient);
        
        setWebViewClient(new MyWebViewClient());
        
        // A horizontal bar whose value onProgressChanged sets from page load progress.
        pDialog  = new ProgressDialog(this.mContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMessage("Advertisement Loading...");
		
		WebSettings s = getSettings();
		s.setBuiltInZoomControls(true);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSavePassword(true);
		s.setSaveFormData(true);
		// JavaScript is needed for the updateOrientation calls made from onLoadResource.
		s.setJavaScriptEnabled(true);
		s.setSupportZoom(false);
		s.setDomStorageEnabled(false);

		// Every load goes to the network instead of the cache.
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Pauses the video and saves its position in videoSeek, returning it under "vView"; before any
     * video is prepared the map is empty and nothing is paused.
     */
    public Map<String, Object> getVideoInfo() {
    	Map<String, Object> m = new HashMap<String, Object>();
    	if (bVideo == true) {
    		this.mVideoView.pause();
    		this.videoSeek = this.mVideoView.getCurrentPosition();
    		m.put("vView", this.mVideoView);
    	}
    	return m;
    }
    
    /**
     * Zero until getVideoInfo has run with a prepared video.
     */
    public int getSeekValue() { return this.videoSeek; } 
    
    public FrameLayout getLayout() {
        return this.mLayout;
    }
    
	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Runs for every resource the page loads and tells the page's updateOrientation function
		 * the rotation: 0 when the display is in its natural rotation, 90 for any other rotation,
		 * including 180 and 270.
		 */
		public void onLoadResource (WebView view, String url) {   
			final Activity parent = (Activity) getContext();
			final Display display = parent.getWindowManager().getDefaultDisplay();

			int deviceRotation = 0;
			// API 7 and lower only offer getOrientation; getRotation exists from API 8.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) { 
				deviceRotation = display.getOrientation();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				deviceRotation = display.getRotation();
			} 
			
			if (deviceRotation == 0) {
				view.loadUrl("javascript:updateOrientation(0);");
			} else {
				view.loadUrl("javascript:updateOrientation(90);");
			}	
		}
		
		/**
		 * Returns true for the listed schemes so the WebView does not load them itself; any other
		 * URL returns false and loads in place.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			// Web links open in an outside app; the status and click event are sent before launch,
			// so they are sent even if launching then fails.
			if (url.startsWith("http://") || url.startsWith("https://")) {  

				try {	
					ASVUtils.adListenerStatus(108);
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(i);
				return true;  
			}  
			else if (url.startsWith("mailto:")) {  
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				// EXTRA_CC is set to null when the link has no CC address.
				i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				mContext.startActivity(i);                
				try {	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The page reloads after the mail app is started.
				view.reload();
				return true;
			}
			else if (url.startsWith("tel:")) {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				mContext.startActivity(i);
				try {	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (url.startsWith("sms:")) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				i.putExtra("compose_mode", true);
				mContext.startActivity(i);
				try {	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (url.startsWith("market://")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(i);
				try {	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (url.startsWith("geo:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(i);
				try {	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (url.startsWith("vnd.youtube:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(i);
				try {	
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("7", envURL, mContext, eventValue));	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;

		}
		/**
		 * Each page start restarts the 5-second loading timeout and shows the progress dialog;
		 * onProgressChanged closes both.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			startService();

			pDialog.show();
		}
		
		
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;
		
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			
			// The WebView is hidden while the custom view covers the screen; onHideCustomView
			// shows it again.
			setVisibility(View.GONE);

			// Only one custom view at a time: a second request is refused at once through its
			// callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			
			// Recommended practice seems to be for clients to put up a blocking modal progress 
			// dialog while the user waits for playback to begin. No automatic capability for this is provided. 
			
			if( mContentView instanceof FrameLayout ){
				// The cast assumes the custom view is a FrameLayout; playback tracking is wired
				// only when its focused child is a VideoView.
				if( ( (FrameLayout)view ).getFocusedChild() instanceof VideoView ) { 
					mVideoView = (VideoView)( (FrameLayout)view ).getFocusedChild();
					
					// Final preparations for a full screen video View
					mVideoView.setOnCompletionListener(new OnCompletionListener() { 

						@Override
						public void onCompletion(MediaPlayer mp) {
							// Right here the user would have seen the complete video
							try {	
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("21", envURL, mContext, eventValue));	
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Stopping the player and hiding the custom view also sets
							// shutdownRequested, which ends the polling.
							mp.stop();

							hideCustomView();
						} 
					});

					mVideoView.setOnPreparedListener(new OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Closes the spinner from getVideoLoadingProgressView now that
							// playback can start.
							dialog.dismiss();
							mVideoView.start();
							bVideo = true;
							// Duration is read once here; fireEventTask compares positions against
							// it.
							videoDuration = mVideoView.getDuration();

							// Right here the user would have started the video
							try {	
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType("17", envURL, mContext, eventValue));	
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Start monitoring the video progress
							shutdownRequested = false;
							check25 = false;
							check50 = false;
							check75 = false;
							fireEventHandler.postDelayed(fireEventTask, 1000);
						}
					});

					// Video errors are left to the default handling
					mVideoView.setOnErrorListener(new OnErrorListener() {

						// Returning false makes MediaPlayer call the completion listener, so an
						// error also reports the completion event and closes the view.
						public boolean onError(MediaPlayer mp, int what, int extra) {						
							return false;
						}
					});
				}
			}
			
			ASVCustomWebView.this.mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			ASVCustomWebView.this.mCustomViewContainer.setVisibility(View.VISIBLE);			
			
		}
		
		@Override
		public void onHideCustomView() {
			// Nothing to do when no custom view is shown, so repeated calls are harmless.
			if (mCustomView == null)
				return;
			
			mCustomView.setVisibility(View.GONE);
			ASVCustomWebView.this.mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			shutdownRequested = true;
			ASVCustomWebView.this.mCustomViewContainer.setVisibility(View.GONE);
			// The callback is told only after the view has been removed and the container hidden.
			mCustomViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}
		
		@Override
		public Bitmap getDefaultVideoPoster()
		{
			// Decoded once and reused on later calls.
			if (mDefaultVideoPoster == null)
				mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), ASVUtils.getResourceID(mContext,"default_video_poster"));
			
			return mDefaultVideoPoster;
		}

		
		@Override
		public View getVideoLoadingProgressView()
		{
			// A new spinner is made only when none is showing, so repeated calls don't stack
			// dialogs.
			if (dialog == null || !dialog.isShowing()) 
			{
				dialog = new ProgressDialog(mContext);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Loading Video ...");
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.setOnCancelListener(
						new OnCancelListener() {

							public void onCancel(DialogInterface dialog) 
							{
								// Cancelling the spinner also closes the full-screen view.
								onHideCustomView();
							}
						}			
				);
				dialog.show();
			}
			
			return mVideoProgressView;
		}
        public void onReceivedTitle(WebView view, String title) {

            ((Activity) mContext).setTitle(title);
        }
        
		/**
		 * Progress runs 0 to 100; at 75 or more (for example 80) the dialog closes and the shared
		 * loading timer is cancelled so its timeout never fires.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			
			pDialog.setProgress(newProgress);
			pDialog.setSecondaryProgress(45);
			pDialog.setMax(100);
			if (newProgress >= 75) {
								
				// Guarded so the timer is cancelled only once per dialog showing.
				if (pDialog.isShowing())  {   
					pDialog.dismiss();
					ASVFSWebView.flag = false;
					ASVFSWebView.loadingTimer.cancel();
				}
			}
		} 
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
                new AlertDialog.Builder(mContext)
                        .setMessage(origin + " would like to use your current location.")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // Permission is granted for this origin only; the last argument
                                // false means it is not remembered.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {
                            // Closing the prompt without an answer counts as a refusal.
                            public void onCancel(DialogInterface d) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
        }
	}
	
	/**
	 * True while a full-screen view such as a video is shown.
	 */
	public boolean inCustomView() {
        return (mCustomView != null);
    }
    	
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	
	/**
	 * Back goes to the previous page only outside full-screen mode and when history exists;
	 * otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 /*
		  * KEYCODE_BACK:	Back key.
		  * Outside the custom view KEYCODE_BACK goes back to the previous page, if there's a previous page.
		  */
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null && this.canGoBack()) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
			
	/**
	 * Starts the loading timeout: unless onProgressChanged cancels the timer first, after 5000 ms
	 * it sends message 0 to ASVFSWebView.loadingHandler and cancels the timer.
	 */
	public void startService(){

		TimerTask loadingTimeoutTask = new TimerTask() {
			public void run() {

				ASVFSWebView.loadingHandler.sendEmptyMessage(0);
				ASVFSWebView.loadingTimer.cancel();

			}
		};
		// Replaces the static timer shared with ASVFSWebView, which onProgressChanged cancels once
		// loading is far enough along.
		ASVFSWebView.loadingTimer = new Timer();
		ASVFSWebView.loadingTimer.schedule(loadingTimeoutTask, 5000);
	}
	
}
