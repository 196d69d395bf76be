/*
 * Static holders shared across the SDK: the cache's URL record, made by checkcache, and the host
 * app's status listener.
 */
package com.miveto.sdk.manager;

import com.miveto.sdk.utils.ASVSQLiteAdapter;

public class ASVAdManager {

	/** The cache's record of stored ad assets, made by ASVUtils.checkcache. */
	public static ASVSQLiteAdapter mySQLiteAdapter;

	/** The host app's listener; none is told anything while it is null. */
	public static ASVAdListener adListener;
}
