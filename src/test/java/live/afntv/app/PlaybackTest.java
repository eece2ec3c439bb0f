/*
 * Checks MainActivity's ExoPlayer against the local server: the media item and limits it gets,
 * reconnection with a growing delay, the retry and back-to-live buttons, release on stop and media
 * keys. A fake decoder is registered before each test so the player can reach READY in
 * Robolectric. error() and reconnectDelay() step the main looper until the player fails and then
 * rebuffers, timing that gap on the looper's clock. Tests that call start() without schedule()
 * have no server listening, so the player only fails and reconnects; stopStub() makes the next
 * failure after a ready state.
 */
package live.afntv.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Screen {
  /** The host's part: a fake H.264 decoder, as Robolectric lists no codecs. */
  @Before public void decoder() {
    // The codec advertises one 1280×720 video/avc format and no profile levels, which is enough
    // for MediaCodecUtil to list it as a decoder.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
            .setColorFormats(new int[] {21}).setProfileLevels(new CodecProfileLevel[0]).build()).build());
    // The codec copies each input buffer to its output unchanged, so frames pass through without
    // real decoding.
    ShadowMediaCodec.addDecoder("fake.avc", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> out.put(in)));
    // MediaCodecUtil caches decoder lists, so without this the codec added above might not be
    // seen.
    MediaCodecUtil.clearDecoderInfoCache();
  }

  /**
   * The cast holds only while the PlayerView's player is an ExoPlayer.
   */
  ExoPlayer exo() { return (ExoPlayer) player().getPlayer(); }

  /** Waits for the next player error and checks what the screen shows. */
  void error() throws Exception {
    // Both conditions are needed, so the wait ends only once the error has left the player idle,
    // when the screen should show the retry state.
    until(() -> exo().getPlayerError() != null && exo().getPlaybackState() == Player.STATE_IDLE);
    assertEquals("Connexion interrompue • nouvelle tentative…", statusText());
    assertEquals(View.VISIBLE, find("Réessayer le direct").getVisibility());
  }

  /** Waits for the next player error and measures, on the looper's clock, the delay until the reconnect. */
  long reconnectDelay() throws Exception {
    // at[0] is the error time and at[1] the next move to BUFFERING. The listener is added before
    // error() so that it sees the coming error.
    long[] at = new long[2];
    exo().addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException error) { at[0] = SystemClock.uptimeMillis(); }
      @Override public void onPlaybackStateChanged(int state) { if (state == Player.STATE_BUFFERING) at[1] = SystemClock.uptimeMillis(); }
    });
    error();
    // The looper moves 10 ms per step with no sleep, so the delay is found to within 10 ms. The
    // cap of 4000 steps is 40 s of looper time, above the 30 s longest delay.
    for (int i = 0; exo().getPlaybackState() == Player.STATE_IDLE; i++) {
      assertTrue(i < 4000);
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }
    assertEquals("Connexion au direct…", statusText());
    return at[1] - at[0];
  }

  @Test public void playsTheLiveStreamAndShowsTheTitleOnceReady() throws Exception {
    schedule();
    start();
    MediaItem item = exo().getCurrentMediaItem();
    assertEquals("https://stream.example/live.m3u8", item.localConfiguration.uri.toString());
    assertEquals(MimeTypes.APPLICATION_M3U8, item.localConfiguration.mimeType);
    assertEquals(30000, item.liveConfiguration.targetOffsetMs);
    assertEquals(1280, exo().getTrackSelectionParameters().maxVideoWidth);
    assertEquals(720, exo().getTrackSelectionParameters().maxVideoHeight);
    assertEquals(C.USAGE_MEDIA, exo().getAudioAttributes().usage);
    assertTrue(exo().getPlayWhenReady());
    // The programme loads while the player buffers: the title waits until the player is ready.
    for (int i = 0; programmeText().startsWith("Chargement"); i++) { assertTrue(i < 500); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    assertEquals("Connexion au direct…", statusText());
    ready();
    assertTrue(exo().isCurrentMediaItemLive());
    // After READY the status shows the title of the entry begun at midnight that schedule() always
    // writes.
    assertEquals("Déjà commencé", statusText());
  }

  @Test public void reconnectsAfterErrorsWithGrowingDelayUpTo30s() throws Exception {
    start();
    // The expected delays are n=1 → 3000, n=4 → 12000 and n=10 → 30000, then n=11 → min(30000,
    // 33000) = 30000, which shows the cap. The 50 ms tolerance covers the 10 ms steps.
    for (int n = 1; n <= 11; n++) assertEquals(Math.min(30000, 3000 * n), reconnectDelay(), 50);
  }

  @Test public void readyResetsTheBackoffAndHidesTheRetryButton() throws Exception {
    start();
    reconnectDelay();
    // The second error in a row waits 2 × 3000 ms.
    assertEquals(6000, reconnectDelay(), 50);
    schedule();
    ready();
    assertEquals(View.GONE, find("Réessayer le direct").getVisibility());
    // Stopping the server after READY makes the next failure; its delay of 3000 shows that READY
    // restarted the count.
    stopStub();
    assertEquals(3000, reconnectDelay(), 50);
  }

  @Test public void retryReconnectsAtOnceAndResetsTheBackoff() throws Exception {
    start();
    reconnectDelay();
    error();
    // After the second error the click must leave IDLE at once, with no looper time passing,
    // rather than waiting for the 6000 ms delay.
    find("Réessayer le direct").performClick();
    assertEquals(Player.STATE_BUFFERING, exo().getPlaybackState());
    // The count restarts: the next reconnect comes 3 s after the next error.
    assertEquals(3000, reconnectDelay(), 50);
  }

  @Test public void backToLiveSeeksToTheLiveEdgeAndPlays() throws Exception {
    schedule();
    start();
    ready();
    // Three seconds of playback lets the live window grow before the test seeks away to 0.
    run(3000);
    exo().pause();
    exo().seekTo(0);
    find("Retour au direct").performClick();
    assertTrue(exo().getPlayWhenReady());
    // A position above 0 shows only that the click moved the player off position 0, not how close
    // it came to the edge.
    assertTrue(exo().getCurrentPosition() > 0);
  }

  @Test public void stopReleasesThePlayerAndStartRestoresThePlayState() throws Exception {
    start();
    ExoPlayer first = exo();
    assertTrue(first.getPlayWhenReady());
    first.pause();
    // Pausing before stop checks that the paused state, not the default of playing, is kept over
    // the release.
    controller.pause().stop();
    assertTrue(first.isReleased());
    controller.restart().resume();
    assertNotSame(first, exo());
    assertFalse(exo().getPlayWhenReady());
    // recreate() builds a new activity instance, so activity must be refreshed because player()
    // and find() reach the views through it.
    controller.recreate();
    activity = controller.get();
    assertFalse(exo().getPlayWhenReady());
  }

  @Test public void mediaKeysGoToThePlayerFirst() throws Exception {
    start();
    // The key is sent to the activity, not the PlayerView, so the activity must pass media keys on
    // to the player.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
    assertFalse(exo().getPlayWhenReady());
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
    assertTrue(exo().getPlayWhenReady());
  }
}
