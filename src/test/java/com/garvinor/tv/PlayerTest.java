/*
 * Robolectric tests of the player, each driving MainActivity through views found by type and
 * content description. The device's part is played by hand: prepared sets a duration and calls
 * VideoView's prepared listener with a MediaPlayer, sometimes the Tracks subclass that records
 * track calls. Time moves only when the main looper is idled. Guide requests go on real threads to
 * a loopback HttpServer from serve, so waitFor polls and drains the looper until their posted
 * results land.
 */
package com.garvinor.tv;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerTest {
    /**
     * Stream ids are JSON numbers, but the player reads them with optString, so 7 becomes the text
     * 7 in paths and preference keys.
     */
    static final String MOVIE = "{\"stream_id\":7,\"name\":\"Night Train\",\"stream_type\":\"movie\",\"container_extension\":\"mkv\"}", LIVE = "{\"stream_id\":1,\"stream_type\":\"live\"}";
    /**
     * The same preferences file the activity opens, so tests can plant and read resume points and
     * the mute flag.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("player", 0);
    final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    /**
     * Copy-on-write because server threads add queries while the test thread reads them.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();

    static ActivityController<MainActivity> start(String server, String item) {
        // setup takes the activity through create, start and resume, so the path and listeners are
        // in place on return.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("server", server).putExtra("user", "ann").putExtra("pass", "pw").putExtra("item", item)).setup();
    }
    /** The device's part: the stream's duration is known and it is prepared. */
    static MainActivity prepared(MainActivity app, MediaPlayer media, int duration) {
        // The listener call is what makes media non-null, applies the resume point and starts
        // playback.
        shadowOf(app.video).setDuration(duration); shadowOf(app.video).getOnPreparedListener().onPrepared(media); return app;
    }
    /**
     * A ten-minute movie, 600,000 ms, on an address the tests treat as having no server.
     */
    static MainActivity playing(MediaPlayer media) { return prepared(start("http://localhost:1", MOVIE).get(), media, 600_000); }
    /** A guide server on a loopback port, noting each query. */
    String serve(Callable<String> body) throws Exception {
        // Port 0 lets the system pick a free port, read back for the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            // body is called per request, so it can answer by how many queries came before; its
            // checked exception is wrapped because the handler may only throw IOException.
            byte[] bytes; try { bytes = body.call().getBytes(StandardCharsets.UTF_8); } catch (Exception e) { throw new java.io.IOException(e); }
            // The length goes out with the headers, so the whole body is built first.
            exchange.sendResponseHeaders(200, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
        });
        server.start(); return "http://127.0.0.1:" + server.getAddress().getPort();
    }
    /**
     * Advances the main looper's clock and runs the posts that fall due, without real time
     * passing.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each draining the looper so posts from
        // pool threads run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }
    static <T extends View> T find(View v, Class<T> type, String description) {
        // A null description matches any view of the type; the first match in depth-first order
        // wins.
        if (type.isInstance(v) && (description == null || description.equals(v.getContentDescription()))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { T f = find(((ViewGroup) v).getChildAt(i), type, description); if (f != null) return f; }
        return null;
    }
    /**
     * The controls carry their labels as content descriptions, such as Play / pause or −10s.
     */
    static void click(MainActivity app, String description) { find(app.getWindow().getDecorView(), View.class, description).performClick(); }
    static String text(TextView view) { return view.getText().toString(); }
    /**
     * Reads which icon a control shows, such as play, pause or mute, from its CinemaControls.Glyph
     * drawable.
     */
    static String glyph(ImageButton b) { return ((CinemaControls.Glyph) b.getDrawable()).kind; }
    /**
     * At the view's vertical middle with times 0; x picks the spot along a seek bar.
     */
    static void touch(View v, int action, float x) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0)); }
    /**
     * Both act on the newest dialog, so each must follow the click that opened it.
     */
    static List<CharSequence> items() { return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()); }
    static void choose(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); }

    /** A video, two audio and a subtitle track. */
    static class Tracks extends MediaPlayer {
        final List<String> calls = new ArrayList<>();
        /**
         * Types 1, 2 and 4 are the platform's video, audio and subtitle track types; positions 0
         * to 3 are the indexes selectTrack receives.
         */
        @Override public TrackInfo[] getTrackInfo() { return new TrackInfo[]{track(1, "und"), track(2, "eng"), track(2, "fre"), track(4, "spa")}; }
        static TrackInfo track(int type, String language) {
            MediaFormat f = new MediaFormat(); f.setString(MediaFormat.KEY_LANGUAGE, language);
            // TrackInfo has no public constructor, so it is built by reflection from a type and a
            // format carrying the language.
            return ReflectionHelpers.callConstructor(TrackInfo.class, ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, f));
        }
        @Override public void selectTrack(int i) { calls.add("select " + i); }
        @Override public void deselectTrack(int i) { calls.add("deselect " + i); }
        /**
         * Subtitle track 3 reads as selected and no timed-text track does, so Off deselects only
         * 3.
         */
        @Override public int getSelectedTrack(int type) { return type == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ? 3 : -1; }
    }

    @Test public void movieOpensFullScreenShowsTimeAndResumes() {
        // commit rather than apply, so the value is stored before the activity reads it.
        prefs.edit().putInt("7", 3_000_000).commit();
        MainActivity app = start("http://localhost:1", MOVIE).get();
        assertEquals("http://localhost:1/movie/ann/pw/7.mkv", shadowOf(app.video).getVideoPath());
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals("Night Train", text(find(app.controls.chrome, TextView.class, null)));
        assertEquals(VISIBLE, app.controls.spinner.getVisibility());
        idle(700);   // no duration yet: nothing divides by zero
        assertEquals("0:00 / 0:00", text(app.controls.time));
        prepared(app, new MediaPlayer(), 7_200_000); idle(700);
        assertEquals(GONE, app.controls.spinner.getVisibility());
        // 3,000,000 ms is 50:00 of 2:00:00; in thousandths of the duration, 3,000,000 × 1000 /
        // 7,200,000 is 416.67, truncated to 416.
        assertEquals("50:00 / 2:00:00", text(app.controls.time));
        assertEquals(416, app.controls.timeline.getProgress());   // 3,000,000 * 1000 passes Integer.MAX_VALUE
    }

    @Test public void playPauseSavesTheResumePointAndSwapsTheGlyph() {
        MainActivity app = playing(new MediaPlayer());
        // Pausing with the button stores the position at once, without the activity pausing.
        app.video.seekTo(65_000); click(app, "Play / pause"); idle(700);
        assertEquals(65_000, prefs.getInt("7", -1));
        assertEquals("play", glyph(app.controls.play));
        click(app, "Play / pause"); idle(700);
        assertTrue(app.video.isPlaying());
        assertEquals("pause", glyph(app.controls.play));
    }

    @Test public void skipStaysInsideTheStream() {
        MainActivity app = playing(new MediaPlayer());
        // From 5,000 ms, −10s would reach −5,000 and is held at 0; from 595,000, +10s would reach
        // 605,000 and is held at the 600,000 duration.
        app.video.seekTo(5_000); click(app, "−10s");
        assertEquals(0, app.video.getCurrentPosition());
        app.video.seekTo(595_000); click(app, "+10s");
        assertEquals(600_000, app.video.getCurrentPosition());
    }

    @Test public void draggingTheTimelineShowsTheTargetAndSeeksOnRelease() {
        MainActivity app = playing(new MediaPlayer());
        SeekBar timeline = app.controls.timeline; float middle = timeline.getWidth() / 2f;
        touch(timeline, MotionEvent.ACTION_DOWN, middle); touch(timeline, MotionEvent.ACTION_MOVE, middle);
        // A 600,000 ms duration over 1000 steps makes each step 600 ms; the middle of the bar
        // should land between 40% and 60%.
        int target = 600 * timeline.getProgress();
        assertTrue(target > 240_000 && target < 360_000);
        idle(5000);   // the controls stay, and the tick leaves the preview alone, while dragging
        // Five seconds on, the text still shows the drag target rather than the playing position.
        assertEquals(app.controls.stamp(target) + " / 10:00", text(app.controls.time));
        assertEquals(VISIBLE, app.controls.chrome.getVisibility());
        touch(timeline, MotionEvent.ACTION_UP, middle);
        // Only the release seeks, and exactly to the previewed target.
        assertEquals(target, app.video.getCurrentPosition());
    }

    @Test public void controlsHideWhilePlayingStayWhilePausedAndToggleOnTap() {
        MainActivity app = playing(new MediaPlayer());
        // While playing, the controls hide between 3.9 and 4.1 seconds after preparation.
        idle(3900);
        assertEquals(VISIBLE, app.controls.chrome.getVisibility());
        idle(200);
        assertEquals(INVISIBLE, app.controls.chrome.getVisibility());
        // Each tap on the video toggles the controls.
        touch(app.video, MotionEvent.ACTION_UP, 10);
        assertEquals(VISIBLE, app.controls.chrome.getVisibility());
        touch(app.video, MotionEvent.ACTION_UP, 10);
        assertEquals(INVISIBLE, app.controls.chrome.getVisibility());
        click(app, "Play / pause"); idle(10_000);
        assertEquals(VISIBLE, app.controls.chrome.getVisibility());
    }

    @Test public void volumeDialogSetsVolumeMutesAndUnmutes() {
        MediaPlayer media = new MediaPlayer();
        MainActivity app = playing(media);
        click(app, "Volume");
        View box = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        SeekBar slider = find(box, SeekBar.class, null); Button mute = find(box, Button.class, null);
        // setProgressInternal with fromUser true makes the change look like the user's, so the
        // slider's listener sets the stream volume; plain setProgress reports fromUser false.
        ReflectionHelpers.callInstanceMethod(slider, "setProgressInternal", ClassParameter.from(int.class, 3), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 3 shown as 20% puts the stream's maximum at 15 here.
        assertEquals("Media volume • 20%", text((TextView) ((ViewGroup) slider.getParent()).getChildAt(0)));
        mute.performClick(); idle(5000);   // the controls stay while the dialog is open
        assertEquals(VISIBLE, app.controls.chrome.getVisibility());
        assertTrue(prefs.getBoolean("playerMuted", false));
        assertEquals(0f, shadowOf(media).getLeftVolume(), 0);
        assertEquals("mute", glyph(app.controls.volume));
        // With the system volume at 0, unmuting raises it to 7 and restores the player's volume to
        // 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); mute.performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1f, shadowOf(media).getLeftVolume(), 0);
        // Mute again; then a volume-up key pressed in the dialog clears the flag.
        mute.performClick(); ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(prefs.getBoolean("playerMuted", true));
    }

    @Test public void tracksAreListedSelectedAndSubtitlesTurnedOff() {
        Tracks media = new Tracks();
        MainActivity app = playing(media);
        click(app, "Audio tracks");
        // The video and subtitle tracks are left out of the audio list.
        assertEquals(Arrays.asList("eng", "fre"), items());
        choose(1); click(app, "Subtitles");
        assertEquals(Arrays.asList("Off", "spa"), items());
        // Choosing fre selects track 2, choosing spa selects 3, and Off deselects 3, giving the
        // three recorded calls.
        choose(1); click(app, "Subtitles"); choose(0);
        assertEquals(Arrays.asList("select 2", "select 3", "deselect 3"), media.calls);
        // A plain MediaPlayer gives the list only Off, so the message shows instead of a dialog.
        MainActivity none = playing(new MediaPlayer()); click(none, "Subtitles");
        assertEquals("This stream has no subtitles", text(none.status));
    }

    @Test public void moreOptionsStartsOverAndShowsStreamInfo() {
        MainActivity app = playing(new MediaPlayer());
        // Paused at 50 s, so Start over must both rewind and resume.
        app.video.seekTo(50_000); app.video.pause();
        click(app, "More options");
        assertEquals(Arrays.asList("Start over", "Stream info"), items());
        choose(0);
        assertEquals(0, app.video.getCurrentPosition());
        assertTrue(app.video.isPlaying());
        click(app, "More options"); choose(1);
        // A plain MediaPlayer reports a 0 × 0 picture.
        assertEquals("Video 0 × 0", text(app.status));
    }

    @Test public void liveChannelShowsNowAndNextThenFromTheCache() throws Exception {
        long now = System.currentTimeMillis() / 1000;   // NOW began 500 s ago and lasts 1000 s
        // The first listing has epoch timestamps; the second has only start and end text, which
        // the next line shows as HH:mm times.
        String guide = "{\"epg_listings\":[{\"title\":\"TcOpdMOpbw==\",\"start_timestamp\":\"" + (now - 500) + "\",\"stop_timestamp\":\"" + (now + 500)
            + "\"},{\"title\":\"UXVpeg==\",\"start\":\"2026-12-16 18:30:00\",\"end\":\"2026-12-16 19:15:00\"}]}";
        // Only the first query gets the listings; any later one gets an empty list, so a repeated
        // request for stream 1 would show, and stream 9 gets nothing.
        String server = serve(() -> asked.size() == 1 ? guide : "{\"epg_listings\":[]}");
        MainActivity app = start(server, LIVE).get();
        assertEquals(server + "/live/ann/pw/1.ts", shadowOf(app.video).getVideoPath());
        // A live timeline cannot be dragged but still shows how far the current programme has run.
        assertFalse(app.controls.timeline.isEnabled());
        waitFor(() -> text(app.controls.liveLine).equals("NOW  •  Météo"));
        // The guide request asks for two listings of stream 1, with user and pass in the query.
        assertEquals("username=ann&password=pw&action=get_short_epg&stream_id=1&limit=2", asked.get(0));
        assertEquals("Next  ·  Quiz   ·   18:30 – 19:15", text(app.controls.nextLine));
        // 500 s into a 1000 s programme is 500 thousandths; the margin covers seconds passing
        // during the test.
        assertTrue(app.controls.timeline.getProgress() >= 500 && app.controls.timeline.getProgress() <= 505);
        // 500 s left is 8 min 20 s, shown as 8 min.
        assertEquals("8 min left", text(app.controls.time));
        // A second opening shows the guide with no idling at all and sends no query, as the single
        // recorded one shows.
        assertEquals("NOW  •  Météo", text(start(server, LIVE).get().controls.liveLine));
        assertEquals(1, asked.size());
        MainActivity none = start(server, "{\"stream_id\":9,\"stream_type\":\"live\"}").get();
        // Even an empty answer is cached under server, user and stream id joined by |.
        waitFor(() -> MainActivity.guideCache.containsKey(server + "|ann|9"));
        assertEquals("Guide information unavailable", text(none.controls.nextLine));
    }

    @Test public void bufferingShowsTheSpinnerAndFailuresSaySo() throws Exception {
        MediaPlayer media = new MediaPlayer();
        MainActivity app = playing(media);
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(app.video, "mOnInfoListener");
        // Read from VideoView's private field by reflection.
        info.onInfo(media, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(VISIBLE, app.controls.spinner.getVisibility());
        info.onInfo(media, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(GONE, app.controls.spinner.getVisibility());
        shadowOf(app.video).getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // 1 and −1004 are the MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO values passed in.
        assertEquals("The stream could not be played (error 1, -1004)", text(app.status));
        MainActivity live = start("http://localhost:1", LIVE).get();   // no guide server there
        // The live stream's guide request fails on a pool thread and reaches the status through
        // the main looper.
        waitFor(() -> live.status.getVisibility() == VISIBLE);
        assertTrue(text(live.status).startsWith("Request failed: "));
    }

    @Test public void leavingSavesTheResumePointStopsTheControlsAndDropsALateGuide() throws Exception {
        ActivityController<MainActivity> controller = start("http://localhost:1", MOVIE);
        MainActivity app = prepared(controller.get(), new MediaPlayer(), 600_000);
        // The volume dialog is left open to check that leaving dismisses it.
        app.video.seekTo(90_000); idle(700); click(app, "Volume");
        controller.pause().stop().destroy();
        assertEquals(90_000, prefs.getInt("7", -1));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After destroy the time text no longer follows the position, so 120,000 never shows.
        app.video.seekTo(120_000); idle(2000);
        assertEquals("1:30 / 10:00", text(app.controls.time));
        CountDownLatch left = new CountDownLatch(1), answered = new CountDownLatch(1);
        // The server holds its answer until the activity is gone, then signals that it has
        // answered.
        ActivityController<MainActivity> live = start(serve(() -> { left.await(); answered.countDown(); return "{\"epg_listings\":[{\"title\":\"TGF0ZQ==\"}]}"; }), LIVE);
        live.pause().stop().destroy(); left.countDown(); answered.await();
        // Drains the looper for the late result's post; the live line must keep its default text.
        for (int i = 0; i < 30; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals("NOW • Live television", text(live.get().controls.liveLine));
    }

    @Test public void stampCountsNegativeTimeAsZero() { assertEquals("0:00", playing(new MediaPlayer()).controls.stamp(-5000)); }

    /**
     * Zero system music volume counts as muted even with playerMuted unset.
     */
    @Test public void zeroSystemVolumeCountsAsMutedWithoutTheFlag() {
        MainActivity app = playing(new MediaPlayer());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertTrue(app.controls.muted());
    }

    @Test public void guideTitlesThatAreNotBase64TextStayAsSent() {
        MainActivity app = playing(new MediaPlayer());
        // Neither decodes through base64 to UTF-8 text, so each comes back unchanged.
        assertEquals("News", app.guideTitle("News"));
        assertEquals("Evening news!", app.guideTitle("Evening news!"));
    }
}
