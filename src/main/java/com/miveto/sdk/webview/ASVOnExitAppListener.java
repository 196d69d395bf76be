/*
 * Callback telling the activity that the page asked to exit.
 */
package com.miveto.sdk.webview;

public interface ASVOnExitAppListener {

	void onAppExit();
}
