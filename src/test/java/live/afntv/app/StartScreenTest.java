/*
 * Checks the start screen right after create(), before start(), so no server or playback is
 * involved. It covers the manifest theme and icon, the title, the fixed labels and the loading
 * text, the video height, the status text in the video container, and the keep-screen-on flag.
 */
package live.afntv.app;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends Screen {
  @Test public void startScreenShowsTitleVideoButtonsAndProgramme() throws Exception {
    create();
    ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
    assertEquals(R.style.Theme_AFN, info.getThemeResource());
    assertEquals("AFN TV", activity.getTitle().toString());
    assertEquals(R.mipmap.ic_launcher, info.getIconResource());
    assertNotNull(activity.getDrawable(R.mipmap.ic_launcher));
    for (String s : new String[] {"AFN TV", "RÉSILIENCE ET DÉVELOPPEMENT", "Retour au direct", "Site / Chromecast",
        "À suivre • heure de Niamey", "Chargement du programme…"}) assertNotNull(s, find(s));
    View video = (View) player().getParent();
    // The video container is 16:9 at full width. For example, 1080 px gives 1080 × 9 / 16 = 607,
    // since integer division drops the .5.
    assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 16, video.getLayoutParams().height);
    // The status text has the same parent as the PlayerView.
    assertEquals(video, status().getParent());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }
}
