/*
 * Shared string constant for the SDK's HTML handling.
 */
package com.miveto.sdk.utils;

public interface ASVConstant {

	/** Where the frame style's HTML takes the ad response. */
	String AD_RESPONSE_PLACEHOLDER = "{AD_RESPONSE}";
}
