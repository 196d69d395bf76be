/*
 * Starts the Unity player activity after checking the launching intent's data string for a game
 * descriptor. When GameDescriptor.extractFromURL finds one, storeDescriptor writes it to the
 * private app file named by DESCRIPTOR_PATH, replacing any earlier content. This happens before
 * super.onCreate, so the file is in place when the player starts.
 */
package meez.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclass of the standard UnityPlayerActivity that
 * sees if it was triggered from external source and
 * honors the presence of a game descriptor in the URL
 * by writing the descriptor to an application file.
 */
public class MeezUnityActivity extends UnityPlayerActivity {

  public static final String DESCRIPTOR_PATH = "meeztowers";
  private static final String LOG_ID = "MeezGames";

  @Override
  public void onCreate(Bundle bundle) {
    Intent in = getIntent();
    Log.d(LOG_ID, "onCreate() intent=" + debugIntent(in));
    checkExtractDescriptor(in);
    super.onCreate(bundle);
  }

  @Override
  public void onBackPressed() {
    Log.d(LOG_ID, "onBackPressed() delegating to standard unity action");
    super.onBackPressed();
  }

  /**
   * Debug assistant - returns a string version of intent.
   */
  protected String debugIntent(Intent i) {
    // A null action or data string is appended as the text null.
    StringBuffer sb = new StringBuffer("Intent[");
    sb.append("\n-action=").append(i.getAction());
    sb.append("\n-dataString=").append(i.getDataString());
    sb.append("\n]");
    return sb.toString();
  }

  /**
   * Checks to see if there is a game descriptor in the intent.
   * If there is, writes the descriptor to an application file.
   */
  protected void checkExtractDescriptor(Intent in) {
    // No data, or data without a gd= tag, leaves any earlier descriptor file as it was.
    final String desc = in.getDataString();
    if (desc == null) {
      Log.d(LOG_ID, "No intent data available");
    }
    else {
      final String strIntentData = GameDescriptor.extractFromURL(desc);
      if (strIntentData == null) {
        Log.d(LOG_ID, "No descriptor present in '" + desc + "'");
      }
      else {
        storeDescriptor(strIntentData);
      }
    }
  }

  /**
   * Persists the specified descriptor as an application file.
   */
  protected void storeDescriptor(String strDesc) {
    Log.d(LOG_ID, "Writing to '" + getApplicationContext().getFileStreamPath(DESCRIPTOR_PATH) + "'");
    FileOutputStream fos = null;
    try {
      fos = openFileOutput(DESCRIPTOR_PATH, Context.MODE_PRIVATE);
      // getBytes uses the platform default charset, which is UTF-8 on Android.
      fos.write(strDesc.getBytes());
    }
    catch (IOException ioe) {
      Log.e(LOG_ID, "Unable to write to '" + DESCRIPTOR_PATH + "'", ioe);
    }
    finally {
      FileUtil.closeQuietly(fos);
    }
    // Logged even after a write failure, since the catch block only logs the error.
    Log.d(LOG_ID, "Wrote application file " + DESCRIPTOR_PATH + "='" + strDesc + "'");
  }
}
