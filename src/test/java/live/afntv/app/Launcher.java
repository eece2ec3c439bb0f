/*
 * Drives MainActivity against the local server for a person to watch, with no assertions. show()
 * keeps the last printed text in shown, so only changes are printed, and the loop calls show()
 * between steps of Screen.run(50).
 */
package live.afntv.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: starts the stand-in and MainActivity from the launcher intent, runs it in real
 * time for -Dseconds (default 30), prints the status line and programme as they change, then stops both.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends Screen {
  private String shown = "";

  private void show() {
    String now = statusText() + "\n" + programmeText();
    if (!now.equals(shown)) System.out.println("----\n" + (shown = now));
  }

  @Test public void launch() throws Exception {
    stub("stubs/schedule.txt");
    create();
    show();
    controller.start();
    show();
    controller.resume().visible();
    // The deadline is on the wall clock, and each run(50) also sleeps 50 ms real time, so the
    // default 30 s gives at most about 300 checks.
    for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30); System.currentTimeMillis() < end; run(50)) show();
    stop();
  }
}
