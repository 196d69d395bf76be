/*
 * Runs one chosen activity under Robolectric from system properties, then prints its files, its
 * loaded ad HTML and whether it is finishing.
 */
package meez.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts one activity of the app with Robolectric as its host, and prints what came of it.
 * mvn -q test -Dtest=Launch -Dactivity=CLASS -Ddata=URI [-DsdkFrameStyle=… -DadResponse=… -DenvURL=… -DeventValue=a,b]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void launch() throws Exception {
    // The class comes from -Dactivity and defaults to MeezUnityActivity; asSubclass throws
    // ClassCastException for a class that isn't an Activity.
    Class<? extends Activity> activityClass = Class.forName(
        System.getProperty("activity", MeezUnityActivity.class.getName())).asSubclass(Activity.class);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
    String data = System.getProperty("data");
    // A data URI makes the intent ACTION_VIEW on that URI; without one the intent has neither.
    if (data != null) {
      intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
    }
    // Only properties that are set become extras, so the activity finds absent ones missing.
    for (String key : new String[] {"sdkFrameStyle", "adResponse", "envURL"}) {
      if (System.getProperty(key) != null) {
        intent.putExtra(key, System.getProperty(key));
      }
    }
    if (System.getProperty("eventValue") != null) {
      // Values are split on commas, so a,b gives the two-element array {a, b}.
      intent.putExtra("eventValue", System.getProperty("eventValue").split(","));
    }

    Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
    // Tasks the activity posted during setup run before anything is printed.
    shadowOf(Looper.getMainLooper()).idle();

    // Each file in the app's files dir is printed whole as text.
    for (File file : activity.getFilesDir().listFiles()) {
      System.out.println("file " + file.getName() + ": " + new String(Files.readAllBytes(file.toPath())));
    }
    WebView webView = findWebView(activity.getWindow().getDecorView());
    if (webView != null) {
      ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
      // Prints null when the WebView never had data loaded.
      System.out.println("ad html: " + (loaded == null ? null : loaded.data));
    }
    System.out.println("finishing: " + activity.isFinishing());
  }

  /**
   * Depth-first search returning the first WebView met, checking the view itself before its
   * children; null when there is none.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = findWebView(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
