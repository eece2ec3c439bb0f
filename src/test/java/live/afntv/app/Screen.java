package live.afntv.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does, from the manifest's launcher intent, and finds its views. */
abstract class Screen {
  static final Path LOG = Path.of("target/stub/server.log");
  ActivityController<MainActivity> controller;
  MainActivity activity;

  void start() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, launch).create();
    activity = controller.get();
  }

  /** Starts the stand-in of stubs/ with the given schedule file and waits until it serves the stream. */
  static Process stub(String schedule) throws Exception {
    Files.deleteIfExists(LOG);
    Process server = new ProcessBuilder("java", "stubs/StreamServer.java", schedule)
        .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
    while (!Files.exists(LOG) || !Files.readString(LOG).contains("ready")) Thread.sleep(100);
    return server;
  }

  /** Runs the main looper for ms milliseconds in small steps, in real time, so other threads keep pace. */
  static void run(long ms) throws InterruptedException {
    for (long t = 0; t < ms; t += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
    }
  }

  View root() { return activity.getWindow().getDecorView(); }

  PlayerView player() { return find(root(), PlayerView.class); }

  TextView status() { return (TextView) ((ViewGroup) player().getParent()).getChildAt(1); }

  TextView programme() {
    ScrollView scroll = find(root(), ScrollView.class);
    return scroll == null ? null : (TextView) scroll.getChildAt(0);
  }

  TextView find(String text) { return find(root(), TextView.class, text); }

  static <T extends View> T find(View v, Class<T> type) { return find(v, type, null); }

  static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }
}
