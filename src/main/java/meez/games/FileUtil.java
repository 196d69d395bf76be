/*
 * Stream-closing helper that passes over null and close failures, for cleanup where a failed close
 * changes nothing.
 */
package meez.games;

import java.io.Closeable;
import java.io.IOException;

/**
 * File helpers for the game activity.
 */
public class FileUtil {

  /**
   * Closes the specified stream, passing over null and any IOException.
   */
  public static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      }
      catch (IOException e) {
        // Nothing more can be done with it
      }
    }
  }
}
