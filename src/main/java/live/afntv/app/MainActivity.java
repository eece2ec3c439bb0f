/*
 * Plays one HLS live stream and shows a list of upcoming programmes fetched from a JSON endpoint.
 * onStart builds the ExoPlayer and MediaSession and starts a once-a-minute refresh loop on the
 * main-thread handler. onStop tears both down and records whether playback should resume. buildUI
 * rebuilds the whole view tree on creation and on each configuration change, reattaching the
 * current player and restoring the cached title and programme text. Player errors schedule
 * reconnect attempts with growing delays, and the started flag gates posted tasks so they do
 * nothing while the activity is stopped.
 */
package live.afntv.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Root URL shared by the stream (/live.m3u8), the schedule endpoint (/api/etat) and the browser
   * button.
   */
  private static final String BASE = "https://stream.example";
  private static final int BG = Color.rgb(16, 21, 18);
  private static final int FG = Color.rgb(245, 245, 238);
  private static final int ORANGE = Color.rgb(232, 118, 27);

  /**
   * UI updates and the reconnect and refresh timers all run through this main-looper handler, so
   * onStop can clear every pending message on it in one call.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread runs the network fetches, so at most one schedule request runs at a
   * time and later ones queue behind it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private ExoPlayer player;
  private MediaSession mediaSession;
  private PlayerView playerView;
  private TextView status, programme;
  private Button retry;
  /**
   * resumePlayback carries the play/pause intent across onStop/onStart and saved state; full
   * mirrors landscape orientation and selects the layout in buildUI.
   */
  private boolean started = false, resumePlayback = true, full = false;
  /**
   * Counts consecutive failed reconnects to grow the retry delay; it is reset on STATE_READY and
   * when the retry button is pressed.
   */
  private int attempts = 0;
  /**
   * Cached so buildUI can put the latest title and schedule back after it rebuilds the views on
   * rotation.
   */
  private String programmeText = "Chargement du programme…", nowTitle = "AFN TV • En direct";

  /**
   * Reloads from the live edge after an error: seekToDefaultPosition jumps to the default live
   * position before prepare restarts loading. Does nothing once onStop has released the player.
   */
  private final Runnable reconnect = () -> {
    if (started && player != null) {
      player.seekToDefaultPosition();
      player.prepare();
      player.play();
    }
  };
  /**
   * Reschedules itself every 60 s and stops as soon as started is false; onStop also removes the
   * pending callback.
   */
  private final Runnable refresh = new Runnable() {
    public void run() {
      if (!started) return;
      fetchProgramme();
      handler.postDelayed(this, 60000);
    }
  };

  /**
   * Converts dp to pixels, rounding to nearest: at density 2.75, dp(18) = (int)(49.5 + 0.5) = 50.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  private TextView text(String s, int sp, int color) {
    TextView textView = new TextView(this);
    textView.setText(s);
    textView.setTextColor(color);
    textView.setTextSize(sp);
    textView.setPadding(dp(18), dp(10), dp(18), dp(10));
    return textView;
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(FG);
    button.setMinHeight(dp(48));
    button.setOnClickListener(v -> action.run());
    // The orange focus highlight shows D-pad users which button is selected.
    button.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? ORANGE : Color.rgb(34, 44, 37)));
    button.setBackgroundColor(Color.rgb(34, 44, 37));
    return button;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Restores the play-when-ready flag saved in onSaveInstanceState, defaulting to playing when
    // the key is absent.
    if (state != null) resumePlayback = state.getBoolean("playing", true);
    buildUI();
  }

  private void buildUI() {
    // Detaches the player from the old view before a new PlayerView is created, so the player
    // stays bound to one view at a time.
    if (playerView != null) playerView.setPlayer(null);
    int orientation = getResources().getConfiguration().orientation;
    full = orientation == Configuration.ORIENTATION_LANDSCAPE;
    getWindow().getDecorView().setSystemUiVisibility(full
      ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      : View.SYSTEM_UI_FLAG_VISIBLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    setContentView(root);
    // Window insets become padding only in portrait; in fullscreen the content draws under the
    // hidden system bars.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(full ? 0 : insets.getSystemWindowInsetLeft(), full ? 0 : insets.getSystemWindowInsetTop(),
        full ? 0 : insets.getSystemWindowInsetRight(), full ? 0 : insets.getSystemWindowInsetBottom());
      return insets;
    });
    root.requestApplyInsets();

    if (!full) {
      TextView title = text("AFN TV", 26, FG); title.setTypeface(null, android.graphics.Typeface.BOLD); root.addView(title);
      root.addView(text("RÉSILIENCE ET DÉVELOPPEMENT", 12, Color.rgb(145, 220, 160)));
    }
    FrameLayout videoHost = new FrameLayout(this);
    // Landscape gives the video all remaining height through weight 1. Portrait sizes it to 16:9
    // of the screen width, so a 1080 px wide screen gives (int)607.5 = 607 px.
    root.addView(videoHost, full ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f) :
      new LinearLayout.LayoutParams(MATCH_PARENT, (int)(getResources().getDisplayMetrics().widthPixels * 9f / 16f)));
    playerView = new PlayerView(this);
    playerView.setKeepScreenOn(true);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
    playerView.setControllerShowTimeoutMs(5000);
    playerView.setShowNextButton(false); playerView.setShowPreviousButton(false); playerView.setShowFastForwardButton(false); playerView.setShowRewindButton(false);
    videoHost.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // On first creation player is still null because initPlayer runs later in onStart and attaches
    // it itself; on rotation the existing player is reattached here.
    playerView.setPlayer(player);
    status = text(nowTitle, full ? 16 : 14, FG); status.setBackgroundColor(0xc0101512);
    FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP); videoHost.addView(status, statusLp);
    // A manual retry clears the backoff counter and any pending delayed attempt, then reconnects
    // at once.
    retry = button("Réessayer le direct", () -> { attempts = 0; handler.removeCallbacks(reconnect); reconnect.run(); });
    retry.setVisibility(View.GONE);
    FrameLayout.LayoutParams retryLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
    videoHost.addView(retry, retryLp);

    if (full) {
      // The status overlay follows the player controls in fullscreen
      playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> status.setVisibility(visibility));
      // Takes focus so remote-control keys reach the player controls, since fullscreen skips the
      // toolbar and programme list.
      playerView.requestFocus();
      return;
    }
    LinearLayout toolbar = new LinearLayout(this); toolbar.setPadding(dp(12), dp(10), dp(12), dp(10));
    // Jumps back to the live edge without re-preparing the player, unlike reconnect.
    toolbar.addView(button("Retour au direct", () -> { if (player != null) { player.seekToDefaultPosition(); player.play(); }}), new LinearLayout.LayoutParams(0, dp(48), 1));
    // Falls back to a toast when starting the view intent throws, for example when no app can open
    // it.
    toolbar.addView(button("Site / Chromecast", () -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE))); } catch (Exception e) { Toast.makeText(this, "Ouvrez stream.example dans votre navigateur", Toast.LENGTH_LONG).show(); }}), new LinearLayout.LayoutParams(0, dp(48), 1));
    root.addView(toolbar);
    root.addView(text("À suivre • heure de Niamey", 19, Color.rgb(145, 220, 160)));
    ScrollView scroll = new ScrollView(this);
    programme = text(programmeText, 16, FG); programme.setLineSpacing(dp(5), 1); scroll.addView(programme);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
  }

  private void initPlayer() {
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
      .setBufferDurationsMs(30000, 60000, 1500, 3000).build();
    player = new ExoPlayer.Builder(this).setLoadControl(loadControl).build();
    // Passing true lets the player manage audio focus itself.
    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
    player.setHandleAudioBecomingNoisy(true);
    // Caps video track selection at 1280x720 whatever the screen size.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSize(1280, 720).build());
    player.addListener(new Player.Listener() {
      @Override public void onPlaybackStateChanged(int state) {
        // Only buffering and ready states change the overlay text; READY also clears the backoff
        // counter and hides the retry button.
        if (state == Player.STATE_BUFFERING) status.setText("Connexion au direct…");
        else if (state == Player.STATE_READY) { attempts = 0; retry.setVisibility(View.GONE); status.setText(nowTitle); }
      }
      @Override public void onPlayerError(PlaybackException error) {
        status.setVisibility(View.VISIBLE);
        status.setText("Connexion interrompue • nouvelle tentative…");
        retry.setVisibility(View.VISIBLE);
        // Drops any pending attempt so that repeated errors do not stack several reconnects.
        handler.removeCallbacks(reconnect);
        // Linear backoff, capped at 30 s
        long delay = Math.min(30000, (++attempts) * 3000L);
        // Delays run 3 s, 6 s, 9 s and so on, reaching the 30 s cap on the tenth consecutive
        // attempt.
        handler.postDelayed(reconnect, delay);
      }
    });
    // The live configuration asks the player to stay about 30 s behind the live edge.
    MediaItem item = new MediaItem.Builder().setUri(BASE + "/live.m3u8").setMimeType(MimeTypes.APPLICATION_M3U8)
      .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(30000).build())
      .setMediaMetadata(new MediaMetadata.Builder().setTitle("AFN TV — En direct").build()).build();
    player.setMediaItem(item);
    playerView.setPlayer(player);
    // The session exposes the player to system media controls; onStop releases it before the
    // player.
    mediaSession = new MediaSession.Builder(this, player).build();
    player.prepare();
    // Honours the saved play/pause state instead of always starting playback.
    player.setPlayWhenReady(resumePlayback);
  }

  private void fetchProgramme() {
    // Network work runs on the executor thread; results are posted back to the main thread, where
    // the views are touched.
    executor.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(BASE + "/api/etat").openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[4096]; int read;
          while ((read = input.read(buffer)) != -1) {
            // Stops reading once the body would pass 1,000,000 bytes; the catch below treats this
            // like any other failure.
            if (output.size() + read > 1000000) throw new java.io.IOException("Réponse trop grande");
            output.write(buffer, 0, read);
          }
        }
        JSONObject json = new JSONObject(output.toString("UTF-8"));
        JSONObject nowObject = json.optJSONObject("enCours");
        String title = nowObject != null ? nowObject.optString("titre", "AFN TV • En direct") : "AFN TV • En direct";
        JSONArray array = json.optJSONArray("grille");
        StringBuilder sb = new StringBuilder(); int count = 0;
        // Keeps at most 10 entries whose debut, compared as epoch milliseconds with
        // currentTimeMillis, is now or later; entries without debut read as 0 and are skipped.
        if (array != null) for (int i = 0; i < array.length() && count < 10; i++) {
          JSONObject item = array.getJSONObject(i);
          long start = item.optLong("debut");
          if (start >= System.currentTimeMillis()) { sb.append(item.optString("heure")).append("   ").append(item.optString("nom")).append("\n\n"); count++; }
        }
        String newText = sb.length() > 0 ? sb.toString() : "Le direct continue. La programmation sera actualisée prochainement.";
        handler.post(() -> {
          // The activity may have stopped while the request ran, in which case the result is
          // dropped.
          if (!started) return;
          nowTitle = title; programmeText = newText;
          if (programme != null) programme.setText(newText);
          // The title replaces the status only during playback, so buffering or error text stays
          // visible.
          if (player != null && player.getPlaybackState() == Player.STATE_READY) status.setText(nowTitle);
        });
      } catch (Exception ignored) {
        handler.post(() -> {
          // The failure message appears only while the loading text is still cached, so a schedule
          // loaded earlier stays on screen after a later failure.
          if (started && programme != null && programmeText.startsWith("Chargement")) programme.setText("Programme indisponible pour le moment. Le lecteur reste accessible.");
        });
      } finally { if (connection != null) connection.disconnect(); }
    });
  }

  /**
   * started must be true before refresh runs, because refresh and reconnect both return early
   * otherwise.
   */
  @Override protected void onStart() { super.onStart(); started = true; initPlayer(); handler.post(refresh); }
  @Override protected void onStop() {
    // removeCallbacksAndMessages(null) drops reconnect, refresh and any posted fetch results at
    // once.
    started = false; handler.removeCallbacksAndMessages(null);
    if (player != null) {
      // Records the current play/pause intent so the next initPlayer restores it.
      resumePlayback = player.getPlayWhenReady();
      if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
      playerView.setPlayer(null); player.release(); player = null;
    }
    super.onStop();
  }
  /**
   * shutdownNow interrupts any fetch still running; the executor is not used again after this.
   */
  @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
  /**
   * After onStop the player is gone, so the flag recorded there is saved instead.
   */
  @Override public void onSaveInstanceState(Bundle out) { if (player != null) out.putBoolean("playing", player.getPlayWhenReady()); else out.putBoolean("playing", resumePlayback); super.onSaveInstanceState(out); }
  /**
   * Rebuilds the whole layout for the new configuration while the player keeps running.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); buildUI(); }
  /**
   * Media keys go to the player first; any key it does not handle falls through to normal
   * dispatch.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) { return (playerView != null && playerView.dispatchMediaKeyEvent(event)) || super.dispatchKeyEvent(event); }
  @Override public void onBackPressed() {
    // In fullscreen the first back press only hides visible controls; otherwise a dialog asks
    // before finishing.
    if (full && playerView.isControllerFullyVisible()) { playerView.hideController(); return; }
    new AlertDialog.Builder(this).setTitle("Quitter AFN TV ?").setNegativeButton("Continuer", null)
      .setPositiveButton("Quitter", (d, w) -> finish()).show();
  }
}
