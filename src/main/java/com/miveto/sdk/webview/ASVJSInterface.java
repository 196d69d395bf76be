/*
 * Bridge that the ad page calls through its @JavascriptInterface methods. Each call forwards to a
 * listener the activity must set beforehand, and an action click then opens its destination with a
 * view intent.
 */
package com.miveto.sdk.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/** The calls that the ad page makes through "jsinterface". */
public class ASVJSInterface {

	private final ASVCustomWebView mWebView;
	private ASVOnExitAppListener onExitAppListener;
	private ASVOnActionButtonListener onActionButtonListener;

	public ASVJSInterface(ASVCustomWebView webView) {
		this.mWebView = webView;
	}

	public void setOnExitAppListener(ASVOnExitAppListener listener) {
		this.onExitAppListener = listener;
	}

	public void setOnActionButtonListener(ASVOnActionButtonListener listener) {
		this.onActionButtonListener = listener;
	}

	@JavascriptInterface
	public void exitApp() {
		onExitAppListener.onAppExit();
	}

	@JavascriptInterface
	public void actionButtonClicked(String eventId, String destinationUrl) {
		onActionButtonListener.onActionButtonClicked(eventId, destinationUrl);
		// The listener runs before the intent starts, so it hears the click even if starting the
		// activity throws.
		mWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl)));
	}
}
