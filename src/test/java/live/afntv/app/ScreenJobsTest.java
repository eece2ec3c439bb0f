/*
 * Checks the screen's other jobs: the site button and its fallback, the programme built from
 * /api/etat and refreshed every minute, the fullscreen layout in landscape, and the back key.
 * loaded() waits for the first programme result, minute() makes one refresh fire, turn() changes
 * orientation, and back() sends a whole key press. The tests keep using the same activity after a
 * turn, so they rely on MainActivity handling the change itself.
 */
package live.afntv.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import androidx.media3.ui.PlayerView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends Screen {
  static final String UNAVAILABLE = "Programme indisponible pour le moment. Le lecteur reste accessible.";
  static final ZoneId NIAMEY = ZoneId.of("Africa/Niamey");
  static final String CONTINUES = "Le direct continue. La programmation sera actualisée prochainement.";

  void loaded() throws Exception { until(() -> !programmeText().startsWith("Chargement")); }

  /**
   * The 60 s jump makes a timer on the looper's clock fire at once. The following second of real
   * time lets the request and its answer finish.
   */
  void minute() throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
    run(1000);
  }

  void turn(String orientation) {
    RuntimeEnvironment.setQualifiers(orientation);
    controller.configurationChange();
  }

  void back() {
    // This sends a full press, down then up, and then idles the looper so that a dialog or a
    // hidden controller is ready to check.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void websiteOpensTheSiteOrNamesItInAToast() {
    create();
    find("Site / Chromecast").performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://stream.example", intent.getDataString());
    // With this set, startActivity throws when nothing can open the intent, so the second click
    // takes the toast path.
    shadowOf(activity.getApplication()).checkActivities(true);
    find("Site / Chromecast").performClick();
    assertEquals("Ouvrez stream.example dans votre navigateur", ShadowToast.getTextOfLatestToast());
  }

  @Test public void programmeListsTheNextTenEntriesAndTheTitle() throws Exception {
    // The coming entries start in two minutes, on the same day in Niamey.
    while (LocalTime.now(NIAMEY).isAfter(LocalTime.of(23, 57))) Thread.sleep(1000);
    // The first five characters of LocalTime.toString() are HH:mm.
    String next = LocalTime.now(NIAMEY).plusMinutes(2).toString().substring(0, 5);
    String[] lines = new String[11];
    String expected = "";
    for (int i = 0; i < 11; i++) {
      lines[i] = next + " Émission " + i;
      // Eleven entries are sent and ten are expected. The list shows the time, three spaces and
      // the name, with a blank line after each entry. It leaves out the entry begun at midnight,
      // which becomes the status title instead.
      if (i < 10) expected += next + "   Émission " + i + "\n\n";
    }
    schedule(lines);
    start();
    loaded();
    assertEquals(expected, programmeText());
    ready();
    assertEquals("Déjà commencé", statusText());
  }

  @Test public void programmeRefreshesEveryMinuteAndKeepsWhatLoadedOnFailure() throws Exception {
    start();
    loaded();
    // No server is running yet, so the first load fails and shows the unavailable text.
    assertEquals(UNAVAILABLE, programmeText());
    stop();
    schedule();
    start();
    loaded();
    // The schedule has only the entry on now, so there is nothing to list and this text is shown.
    assertEquals(CONTINUES, programmeText());
    minute();
    // Splitting gives one more piece than there are matches because the log goes on after the last
    // request. That means two requests: one at start and one after the minute.
    assertEquals(2, Files.readString(LOG).split("GET /api/etat").length - 1);
    stopStub();
    minute();
    // When the refresh fails, the text from the last good load stays.
    assertEquals(CONTINUES, programmeText());
    stop();
    // An answer carrying a name of a million characters must also give the unavailable text.
    schedule("23:59 " + "x".repeat(1000000));
    start();
    loaded();
    assertEquals(UNAVAILABLE, programmeText());
  }

  @Test public void landscapeShowsTheVideoAloneAndPortraitRestoresTheScreen() throws Exception {
    start();
    PlayerView portrait = player();
    turn("+land");
    assertNull(find("Retour au direct"));
    assertNull(programme());
    // The player moves to the PlayerView of the landscape layout, and the portrait view lets go of
    // it.
    assertNull(portrait.getPlayer());
    assertNotNull(player().getPlayer());
    assertTrue((root().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    player().showController();
    until(player()::isControllerFullyVisible);
    player().hideController();
    // In landscape, the status text follows the controls, hiding and showing with them.
    until(() -> status().getVisibility() == View.GONE);
    player().showController();
    until(() -> status().getVisibility() == View.VISIBLE);
    turn("+port");
    assertNotNull(find("Retour au direct"));
    assertNotNull(find("RÉSILIENCE ET DÉVELOPPEMENT"));
    assertNotNull(player().getPlayer());
  }

  @Test public void backHidesTheControlsInFullscreenOtherwiseAsksToQuit() throws Exception {
    start();
    turn("+land");
    player().showController();
    until(player()::isControllerFullyVisible);
    back();
    // In fullscreen, Back only hides the controls and shows no dialog.
    assertNull(ShadowDialog.getLatestDialog());
    until(() -> !player().isControllerFullyVisible());
    turn("+port");
    back();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Quitter AFN TV ?", shadowOf(dialog).getTitle().toString());
    // The negative button must leave the activity running, and the positive one, after a second
    // Back, must finish it.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    back();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}
