/*
 * Pulls a game descriptor out of a URL: everything after the first gd= is URL-decoded and
 * returned, or null when the tag is absent or decoding fails.
 */
package meez.games;

import android.util.Log;

import java.net.URLDecoder;

/**
 * Utility class for dealing with Meez game descriptors.
 */
public class GameDescriptor {
  private static final String LOG_ID = "MeezGames";

  /**
   * Finds the game descriptor in the specified url.
   */
  public static String extractFromURL(String url) {
    String s = null;
    String tag = "gd=";
    int i = url.indexOf(tag);
    // Later query parameters are kept: x?gd=a%20b&y=1 yields "a b&y=1".
    if (i != -1) {
      final String strGameDescriptor = url.substring(i + tag.length());
      Log.d(LOG_ID, "Extracted '" + strGameDescriptor + "' from '" + url + "'");
      try {
        s = URLDecoder.decode(strGameDescriptor);
      }
      catch (Exception e) {
        // Could not decode the descriptor
        Log.w(LOG_ID, "Unable to decode descriptor '" + strGameDescriptor + "'", e);
      }
    }
    return s;
  }
}
