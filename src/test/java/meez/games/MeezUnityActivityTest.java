/*
 * Checks that the launcher activity writes the gd parameter of its VIEW link, decoded, to
 * DESCRIPTOR_PATH, and that back finishes it.
 */
package meez.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MeezUnityActivityTest {

  private static Activity start(String data) {
    // A null data string gives an intent with no data URI.
    Intent intent = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data));
    return Robolectric.buildActivity(MeezUnityActivity.class, intent).setup().get();
  }

  @Test
  public void linkWithDescriptorWritesItDecoded() throws Exception {
    // gd is URL-decoded, with + becoming a space and %26 becoming &, so the room value a+b%26c is
    // stored as a b&c.
    Activity activity = start("meeztowers://play?gd=%7B%22room%22%3A%22a+b%26c%22%7D");
    File file = activity.getFileStreamPath(MeezUnityActivity.DESCRIPTOR_PATH);
    assertEquals("{\"room\":\"a b&c\"}", new String(Files.readAllBytes(file.toPath())));
  }

  @Test
  public void noDataOrNoDescriptorWritesNothing() {
    // Neither a missing URI nor a link without gd creates the file.
    assertFalse(start(null).getFileStreamPath(MeezUnityActivity.DESCRIPTOR_PATH).exists());
    assertFalse(start("meeztowers://play?room=1").getFileStreamPath(MeezUnityActivity.DESCRIPTOR_PATH).exists());
  }

  @Test
  public void backFinishesThroughThePlayerActivity() {
    Activity activity = start(null);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
