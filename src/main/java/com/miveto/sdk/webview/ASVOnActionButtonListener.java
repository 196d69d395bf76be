/*
 * Callback for the page's action-button clicks, with event id and destination.
 */
package com.miveto.sdk.webview;

public interface ASVOnActionButtonListener {

	void onActionButtonClicked(String eventId, String destinationUrl);
}
