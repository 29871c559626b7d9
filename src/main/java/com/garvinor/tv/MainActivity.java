/*
 * Builds a full-screen player for one live or on-demand stream described by the item extra, with
 * helpers for building views, seeking, track menus and guide requests. onCreate reads the extras,
 * builds the view tree, wires VideoView's listeners and sets the stream path. Preparation then
 * sets media, applies the saved mute flag and resume point, and starts playback. Movie positions
 * are kept in the "player" preferences under the stream id: saveProgress writes them and
 * preparation reads them back. Network work runs through request on the shared pool via async,
 * whose results and failures return on the main thread.
 */
package com.garvinor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** The player, opened with extras "server", "user", "pass" and "item", the stream's JSON as the server lists it. */
public class MainActivity extends Activity {
    /**
     * Holds a guide answer's rows as one cache value; the tests find guideCache keys shaped
     * server|user|stream_id.
     */
    static final class GuideData { final JSONArray rows; GuideData(JSONArray rows) { this.rows = rows; } }
    /** Static because each opening of the player is a new MainActivity; only the main thread touches it. */
    static final Map<String, GuideData> guideCache = new HashMap<>();
    /**
     * One pool shared by every opening; a cached pool starts threads as requests need them and
     * reuses idle ones, so a slow guide request does not hold up the next.
     */
    static final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Posts background results back to the main thread, the only place views and guideCache are
     * touched.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    VideoView video;
    /**
     * Null until the stream is prepared; saveProgress, tracks and playbackMenu check for that
     * before using it.
     */
    MediaPlayer media;
    SharedPreferences prefs;
    TextView status;
    JSONObject playingItem;
    String server, user, pass;
    CinemaControls controls;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        server = getIntent().getStringExtra("server"); user = getIntent().getStringExtra("user"); pass = getIntent().getStringExtra("pass");
        // String.valueOf turns a missing extra into the text null, which JSONObject rejects, so an
        // opening without an item fails here with IllegalArgumentException, as does one whose item
        // is not a JSON object.
        try { playingItem = new JSONObject(String.valueOf(getIntent().getStringExtra("item"))); }
        catch (JSONException e) { throw new IllegalArgumentException("item", e); }
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        // Only the exact stream_type live counts as live; anything else, a missing type included,
        // gets the movie path with its container_extension.
        boolean live = "live".equals(playingItem.optString("stream_type"));
        String id = playingItem.optString("stream_id");
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        controls = new CinemaControls(this, root, playingItem.optString("name"), live);
        setContentView(root);
        // The spinner stays until the stream is prepared, and comes back while it buffers.
        controls.loading(true);
        // Returning false leaves every info event to VideoView's own handling as well.
        video.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) controls.loading(true); else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) controls.loading(false);
            return false;
        });
        video.setOnPreparedListener(mp -> {
            // The saved mute flag goes on this player before start, so playback begins silent when
            // it is set.
            media = mp; if (prefs.getBoolean("playerMuted", false)) mp.setVolume(0, 0);
            // The key is the stream id as text, the same one saveProgress writes; with nothing
            // saved the seek is to 0.
            if (!live) video.seekTo(prefs.getInt(id, 0));
            video.start(); controls.loading(false);
        });
        // Handled here, so VideoView shows no dialog of its own over the player.
        video.setOnErrorListener((mp, what, extra) -> { controls.loading(false); say("The stream could not be played (error " + what + ", " + extra + ")"); return true; });
        video.setVideoPath(server + (live ? "/live/" : "/movie/") + user + "/" + pass + "/" + id + "." + (live ? "ts" : playingItem.optString("container_extension")));
    }

    /**
     * Leaving the screen stores the movie position, so the next opening resumes from it.
     */
    @Override protected void onPause() { super.onPause(); saveProgress(); }
    /**
     * The tests show closing the controls dismisses an open volume dialog, stops the time display
     * and drops a guide answer that arrives later.
     */
    @Override protected void onDestroy() { controls.close(); super.onDestroy(); }

    /**
     * Touches a view, so it must run on the main thread; async posts its failures here through
     * main.
     */
    void say(String message) { status.setText(message); status.setVisibility(View.VISIBLE); }

    /**
     * Rounds dp to whole pixels; at xhdpi's density of 2, dp(24) gives 48.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /** A TV, or a tablet in landscape: wide enough for the transport row on one line. */
    boolean wide() {
        Configuration c = getResources().getConfiguration();
        // && binds tighter than ||, so a television qualifies in either orientation, while
        // anything else needs both a 600 dp smallest width and landscape.
        return (c.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || c.smallestScreenWidthDp >= 600 && c.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    TextView text(String s, int sp, int colour) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(colour); return t; }
    Button button(String s, Runnable action) { Button b = new Button(this); b.setText(s); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Every shape from here gets a 24 dp corner radius and ReferenceStyle's 2 dp stroke.
     */
    GradientDrawable shape(int fill, int stroke) { return new ReferenceStyle(this).shape(fill, stroke, 24); }

    /** Relative to the position, kept inside 0..duration; a stream with no duration is not seekable. */
    void seek(int ms) { int d = video.getDuration(); if (d > 0) video.seekTo(Math.max(0, Math.min(d, video.getCurrentPosition() + ms))); }

    /** Only once prepared: before that the position reads 0 and would wipe the resume point. */
    void saveProgress() {
        // Live streams are never stored, and a movie is not stored before preparation.
        if (media == null || !"movie".equals(playingItem.optString("stream_type"))) return;
        // apply writes in the background, so onPause does not wait on storage.
        prefs.edit().putInt(playingItem.optString("stream_id"), video.getCurrentPosition()).apply();
    }

    /**
     * names are the track languages; indexes are positions in getTrackInfo, the numbers
     * selectTrack and deselectTrack take.
     */
    void tracks(boolean subtitles) {
        List<String> names = new ArrayList<>(); List<Integer> indexes = new ArrayList<>();
        // Index -1 stands for "Off", which turns the subtitles off.
        if (subtitles) { names.add("Off"); indexes.add(-1); }
        // Before preparation the list is empty, so the message below shows instead of a dialog.
        TrackInfo[] info = media == null ? new TrackInfo[0] : media.getTrackInfo();
        for (int i = 0; i < info.length; i++) {
            int type = info[i].getTrackType();
            if (subtitles ? type == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE || type == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT : type == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) { names.add(info[i].getLanguage()); indexes.add(i); }
        }
        // The subtitle list always holds Off, so it counts as empty at one entry; the audio list
        // counts as empty at none.
        if (indexes.size() == (subtitles ? 1 : 0)) { say(subtitles ? "This stream has no subtitles" : "This stream has no audio tracks"); return; }
        new AlertDialog.Builder(this).setTitle(subtitles ? "Subtitles" : "Audio tracks").setItems(names.toArray(new String[0]), (dialog, which) -> {
            // With tracks video, audio eng, audio fre and subtitle spa, choosing fre selects 2 and
            // choosing spa selects 3.
            if (indexes.get(which) >= 0) { media.selectTrack(indexes.get(which)); return; }
            // Off deselects whichever subtitle or timed-text track is on; a negative index from
            // getSelectedTrack means none of that type, and it is skipped.
            for (int type : new int[]{TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT}) { int on = media.getSelectedTrack(type); if (on >= 0) media.deselectTrack(on); }
        }).show();
    }

    void playbackMenu() {
        new AlertDialog.Builder(this).setTitle("More options").setItems(new String[]{"Start over", "Stream info"}, (dialog, which) -> {
            // Start over also calls start, so it resumes a paused stream from 0.
            if (which == 0) { video.seekTo(0); video.start(); }
            else say(media == null ? "The stream has not started yet" : "Video " + media.getVideoWidth() + " × " + media.getVideoHeight());
        }).show();
    }

    /**
     * user and pass are URL-encoded but action goes in as given, so callers can append more
     * parameters after it, as in get_short_epg&stream_id=1&limit=2.
     */
    String api(String action) { return server + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass) + "&action=" + action; }
    String enc(String s) { return Uri.encode(s); }

    String request(String url) throws IOException {
        // Ten seconds to connect and fifteen between reads, so an unreachable server ends as an
        // IOException rather than holding a pool thread.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(15000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("the server answered HTTP " + c.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            try (InputStream in = c.getInputStream()) { for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n); }
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /** A failure shows on status instead of reaching done. */
    void async(Callable<Object> work, Consumer<Object> done) {
        // done runs on the main thread and only after work returns; any exception from work
        // becomes a status message, and done is then not called.
        background.execute(() -> {
            try { Object result = work.call(); main.post(() -> done.accept(result)); }
            catch (Exception e) { main.post(() -> say("Request failed: " + e.getMessage())); }
        });
    }

    /** The guide sends titles base64-encoded; one that is not base64 of UTF-8 text stays as sent. */
    String guideTitle(String s) {
        // newDecoder reports malformed input instead of replacing it, so bytes that are not UTF-8
        // throw CharacterCodingException, and text that is not base64 throws
        // IllegalArgumentException from Base64.decode.
        try { return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(s, Base64.DEFAULT))).toString(); }
        catch (IllegalArgumentException | CharacterCodingException e) { return s; }
    }
    /**
     * Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss value are its HH:mm, so a value ending 18:30:00
     * gives 18:30; shorter text is returned whole.
     */
    String guideTime(String s) { return s.length() >= 16 ? s.substring(11, 16) : s; }
}
