/*
 * Builds event report URLs, fills the frame HTML, notifies the host listener and caches the ad's
 * one asset. Caching goes in order: checkcache decides from external storage whether caching is on
 * and makes the shared adapter. loadInCache downloads the first http src into the external cache
 * dir and records its URL, and replaceUrl then points the HTML at that file. Both name the file
 * from the URL's hash, so one URL always maps to one file.
 */
package com.miveto.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.miveto.sdk.manager.ASVAdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASVUtils {

	public static boolean cacheToggle;

	private static final Pattern ASSET_URL = Pattern.compile("src=\"(http[^\"]*)\"");

	/** The URL that reports the event: envURL with the event id and each event value. */
	public static String EventURLType(String eventId, String envURL, Context context, String[] eventValue) {
		Uri.Builder builder = Uri.parse(envURL).buildUpon().appendQueryParameter("event", eventId);
		if (eventValue != null) {
			for (String value : eventValue) {
				builder.appendQueryParameter("value", value);
			}
		}
		return builder.build().toString();
	}

	/** Tells the host app's listener the ad's status, when it has set one. */
	public static void adListenerStatus(int status) {
		if (ASVAdManager.adListener != null)
			ASVAdManager.adListener.onAdStatus(status);
	}

	/** The frame style with the ad response in its placeholder. */
	public static String placeAdResponseValue(String sdkFrameStyle, String adResponse) {
		// String.replace swaps every occurrence of the placeholder, not just the first.
		return sdkFrameStyle.replace(ASVConstant.AD_RESPONSE_PLACEHOLDER, adResponse);
	}

	/** Caching is on while external storage is mounted; makes the cache's adapter once. */
	public static void checkcache(Context context) {
		cacheToggle = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// The adapter is made only once, with the first context given; later calls only refresh
		// cacheToggle.
		if (ASVAdManager.mySQLiteAdapter == null)
			ASVAdManager.mySQLiteAdapter = new ASVSQLiteAdapter(context);
	}

	/** The ad's asset address: the first src="http..." in the HTML, or null. */
	public static String findURLFromHTML(String html) {
		Matcher matcher = ASSET_URL.matcher(html);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** Downloads the ad's asset into the cache and records its address. */
	public static void loadInCache(Context context, String html) throws IOException {
		String url = findURLFromHTML(html);
		if (url == null)
			return;
		InputStream in = new URL(url).openStream();
		try {
			OutputStream out = new FileOutputStream(cacheFile(context, url));
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// The URL is recorded only after the whole copy has finished, so a download that throws is
		// not recorded.
		ASVAdManager.mySQLiteAdapter.insert(url);
	}

	/** The HTML with the ad's asset address put as its cached file's address. */
	public static String replaceUrl(Context context, String html) {
		String url = findURLFromHTML(html);
		return html.replace(url, Uri.fromFile(cacheFile(context, url)).toString());
	}

	public static int getResourceID(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private static File cacheFile(Context context, String url) {
		return new File(context.getExternalCacheDir(), Integer.toHexString(url.hashCode()));
	}
}
