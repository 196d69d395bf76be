/*
 * Callback through which the host app learns the ad's status codes.
 */
package com.miveto.sdk.manager;

/**
 * Set by the host app on ASVAdManager.adListener to hear what happens to the ad:
 * 107 shown, 108 clicked, 109 closed.
 */
public interface ASVAdListener {

	void onAdStatus(int status);
}
