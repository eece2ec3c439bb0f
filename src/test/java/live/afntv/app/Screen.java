/*
 * Base for the activity tests. create() and start() drive MainActivity through its lifecycle with
 * an ActivityController. stub() and schedule() run the stream server as a separate java process
 * that writes to LOG. run() and until() advance Robolectric's paused main looper while also
 * letting real time pass, so player and network threads keep up. The find helpers walk the view
 * tree from the decor view. schedule() or stub() must come before start() when a test needs the
 * server, and stop() runs after every test.
 */
package live.afntv.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does, from the manifest's launcher intent, and finds its views. */
abstract class Screen {
  /**
   * ScreenJobsTest reads this log to count the server's requests.
   */
  static final Path LOG = Path.of("target/stub/server.log");
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * This stays null until stub() runs, and stopStub() allows that.
   */
  Process server;

  void create() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, launch).create();
    activity = controller.get();
  }

  void start() {
    create();
    // visible() attaches the window, so the views are laid out before the tests look at them.
    controller.start().resume().visible();
  }

  /** Stops the activity, so that its media session, kept in a static registry, is released, then the stand-in. */
  @After public void stop() throws Exception {
    // The guard skips tests that never created the activity and activities already destroyed by an
    // earlier call to stop() in the same test, as ScreenJobsTest and Launcher make.
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    stopStub();
  }

  /** Starts the stand-in with a schedule of the given lines, after an entry begun at midnight. */
  void schedule(String... lines) throws Exception {
    Path file = Path.of("target/schedule.txt");
    // For example, schedule("12:00 A") writes "00:00 Déjà commencé\n12:00 A\n". With no lines the
    // file ends in a blank line, which the server skips.
    Files.writeString(file, "00:00 Déjà commencé\n" + String.join("\n", lines) + "\n");
    stub(file.toString());
  }

  /** Starts the stand-in of stubs/ with the given schedule file and waits until it serves the stream. */
  void stub(String schedule) throws Exception {
    // The old log is deleted first so that a "ready" from an earlier server is not taken for this
    // one.
    Files.deleteIfExists(LOG);
    server = new ProcessBuilder("java", "stubs/StreamServer.java", schedule).redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
    while (!Files.readString(LOG).contains("ready")) {
      // The wait has no time limit. It fails only if the process exits first, and the log then
      // becomes the failure message.
      assertTrue(Files.readString(LOG), server.isAlive());
      Thread.sleep(100);
    }
  }

  void stopStub() throws Exception {
    // waitFor() returns only once the process has exited, so the next stub() starts after this
    // server has closed its port. Calling it again on an exited process does no harm.
    if (server != null) { server.destroy(); server.waitFor(); }
  }

  /** Runs the main looper for ms milliseconds in small steps, in real time, so other threads keep pace. */
  static void run(long ms) throws InterruptedException {
    // The time is counted in 50 ms steps, so run(3000) takes 60 steps and about 3 s of real time.
    // A length that is not a multiple of 50 is rounded up.
    for (long t = 0; t < ms; t += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
    }
  }

  /** Runs the main looper, 50 ms of its clock for every 10 ms of real time, until the condition holds. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // The limit of 3000 steps is 150 s of looper time and at least 30 s of real time.
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 3000);
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
  }

  void ready() throws InterruptedException {
    until(() -> player().getPlayer().getPlaybackState() == Player.STATE_READY);
  }

  View root() { return activity.getWindow().getDecorView(); }

  PlayerView player() { return find(root(), PlayerView.class, null); }

  /**
   * This depends on the layout: the status text is the second child of the container that holds
   * the PlayerView.
   */
  TextView status() { return (TextView) ((ViewGroup) player().getParent()).getChildAt(1); }

  String statusText() { return status().getText().toString(); }

  TextView programme() {
    ScrollView scroll = find(root(), ScrollView.class, null);
    // In landscape there is no ScrollView, so this gives null, and programmeText() cannot be used
    // there.
    return scroll == null ? null : (TextView) scroll.getChildAt(0);
  }

  String programmeText() { return programme().getText().toString(); }

  TextView find(String text) { return find(root(), TextView.class, text); }

  static <T extends View> T find(View v, Class<T> type, String text) {
    // The search is depth-first and includes v itself; it returns the first match in child order.
    // Buttons are TextViews, so button labels match too. A text is only compared when the type is
    // a TextView.
    if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }
}
