/*
 * Builds a playback overlay over the activity's video view: a loading spinner, a title strip, and
 * a bottom panel with a timeline, skip and play buttons, a time readout, and track, volume and
 * menu actions. The constructor adds every view to the given root. It then starts a tick on the
 * main-thread handler that repeats every 700 ms, refreshing the play and volume glyphs and either
 * the timeline or, for live channels, the NOW/NEXT guide lines. show() reveals the overlay and
 * schedules hide after 4 seconds. close() sets a flag that the tick, hide, show, loading and guide
 * callbacks check, and clears every pending handler post.
 */
package com.garvinor.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CinemaControls {
    final MainActivity app;
    final FrameLayout chrome;
    final ProgressBar spinner;
    /**
     * Runs tick and hide on the main thread; close() removes all of its pending callbacks at once.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final SeekBar timeline;
    final TextView time;
    final ImageButton play;
    final ImageButton volume;
    final AudioManager audio;
    final Runnable hide;
    final Runnable tick;
    TextView liveLine, nextLine;
    JSONArray livePrograms;
    /**
     * dragging is true while the timeline is being touched, modal while the volume dialog is open,
     * and closed after close(); the first two keep hide from acting.
     */
    boolean dragging, modal, closed;
    AlertDialog volumePanel;

    CinemaControls(MainActivity app, FrameLayout root, String title, boolean live) {
        this.app = app;
        spinner = new ProgressBar(app);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        root.addView(spinner, new FrameLayout.LayoutParams(app.dp(32), app.dp(32), Gravity.CENTER));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        chrome = new FrameLayout(app);
        root.addView(chrome, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // ── Title strip ───────────────────────────────────────────────────
        LinearLayout header = app.row();
        header.setPadding(app.dp(30), app.dp(16), app.dp(30), app.dp(8));
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xDD000000, Color.TRANSPARENT}));
        TextView headerTitle = app.text(title, 18, Color.WHITE); headerTitle.setSingleLine(true); headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        chrome.addView(header, new FrameLayout.LayoutParams(MATCH_PARENT, app.dp(72), Gravity.TOP));
        // ── Bottom controls — simple column layout ────────────────────────
        LinearLayout bottom = app.column();
        bottom.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(20));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xEE000000, Color.TRANSPARENT}));
        // NOW / NEXT lines (Live-TV only)
        if (live) {
            liveLine = app.text("NOW • Live television", 12, Color.WHITE);
            nextLine = app.text("Guide information unavailable", 12, 0xFFB8BABC);
            bottom.addView(liveLine);
            bottom.addView(nextLine);
        }
        // Seekbar row
        timeline = new SeekBar(app);
        // Progress is in thousandths of the duration, so progress 250 on a 4,000,000 ms video
        // means 1,000,000 ms.
        timeline.setMax(1000);
        timeline.setProgressTintList(ColorStateList.valueOf(0xFFD0073D));
        timeline.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        bottom.addView(timeline, new LinearLayout.LayoutParams(MATCH_PARENT, app.dp(22)));
        timeline.setVisibility(View.VISIBLE);
        // A live stream cannot seek, so the bar stays visible but disabled; updateLive fills it
        // with the elapsed share of the current guide event instead.
        timeline.setEnabled(!live);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Only user drags rewrite the readout here. The long cast matters because
                // duration*1000 passes the int limit once a video runs past about 35.8 minutes.
                if (fromUser && app.video != null && app.video.getDuration() > 0)
                    time.setText(stamp((int)((long)app.video.getDuration()*p/1000)) + " / " + stamp(app.video.getDuration()));
            }
            // Setting dragging stops hide from firing and stops tick from overwriting the thumb
            // during the drag.
            public void onStartTrackingTouch(SeekBar sb) { dragging = true; show(); }
            // The seek happens once, on release, not on every progress change during the drag.
            public void onStopTrackingTouch(SeekBar sb) {
                dragging = false;
                if (app.video != null && app.video.getDuration() > 0)
                    app.video.seekTo((int)((long)app.video.getDuration()*sb.getProgress()/1000));
                show();
            }
        });
        // Transport row — overlaid via FrameLayout so time sits at left, buttons centred
        FrameLayout transport = new FrameLayout(app);
        // Centre buttons
        LinearLayout centres = app.row();
        centres.setGravity(Gravity.CENTER);
        centres.addView(icon("−10s", "rewind", () -> app.seek(-10000)));
        play = icon("Play / pause", "pause", this::togglePlayback);
        // The play button gets its own filled accent background, replacing the state list that
        // icon() set.
        play.setBackground(new ReferenceStyle(app).states(0xFFD0073D, false, 30));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(app.dp(48), app.dp(48));
        pp.setMargins(app.dp(8), 0, app.dp(8), 0);
        centres.addView(play, pp);
        centres.addView(icon("+10s", "forward", () -> app.seek(10000)));
        // On wide screens the buttons are centred in a 56 dp row. On narrow screens they sit at
        // the top of a 108 dp row, so the time and actions, anchored at the bottom, fall below
        // them.
        transport.addView(centres, new FrameLayout.LayoutParams(WRAP_CONTENT, app.dp(56),
            app.wide() ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Time on left
        time = app.text(live ? "LIVE" : "0:00 / 0:00", 12, Color.WHITE);
        time.setGravity(Gravity.CENTER_VERTICAL);
        transport.addView(time, new FrameLayout.LayoutParams(WRAP_CONTENT, app.dp(48), Gravity.BOTTOM | Gravity.LEFT));
        // Actions on right
        LinearLayout actions = app.row();
        actions.addView(icon("Audio tracks", "audio", () -> app.tracks(false)));
        actions.addView(icon("Subtitles", "cc", () -> app.tracks(true)));
        volume = icon("Volume", "volume", this::volumeDialog);
        actions.addView(volume);
        actions.addView(icon("More options", "more", app::playbackMenu));
        transport.addView(actions, new FrameLayout.LayoutParams(WRAP_CONTENT, app.dp(48), Gravity.BOTTOM | Gravity.RIGHT));
        bottom.addView(transport, new LinearLayout.LayoutParams(MATCH_PARENT, app.dp(app.wide() ? 56 : 108)));
        // The status line belongs to the activity, which can write to it later; it starts hidden.
        app.status = app.text("", 12, 0xFFB8BABC); app.status.setVisibility(View.GONE); bottom.addView(app.status);
        chrome.addView(bottom, new FrameLayout.LayoutParams(
            app.wide() ? app.dp(Math.min(820, app.getResources().getConfiguration().screenWidthDp-40)) : MATCH_PARENT,
            WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
        // Auto-hide only takes effect while video is actually playing, so a paused player keeps
        // its controls on screen.
        hide = () -> { if (!closed && !dragging && !modal && app.video != null && app.video.isPlaying()) chrome.setVisibility(View.INVISIBLE); };
        tick = new Runnable() { public void run() {
            if (closed) return;
            if (app.video != null) {
                // Glyphs are rebuilt each tick, so play/pause and mute icons follow changes made
                // anywhere, such as hardware keys.
                play.setImageDrawable(new Glyph(app.video.isPlaying() ? "pause" : "play"));
                volume.setImageDrawable(new Glyph(muted() ? "mute" : "volume"));
                if (live) updateLive();
                if (!live) {
                    int d = app.video.getDuration(), p = app.video.getCurrentPosition();
                    if (!dragging) {
                        // For example, position 90,000 ms in a 3,600,000 ms video gives progress
                        // 25.
                        if (d > 0) timeline.setProgress((int)((long)p*1000/d));
                        time.setText(stamp(p) + " / " + stamp(d));
                    }
                }
            }
            // The tick reschedules itself; it stops only through the closed check or the handler
            // clear in close().
            handler.postDelayed(this, 700);
        }};
        handler.post(tick);
        if (live) loadLive();
        // Taps on the video are consumed here and only toggle the overlay.
        app.video.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap on a visible overlay hides it immediately rather than waiting out the
                // 4-second timer.
                if (chrome.getVisibility() == View.VISIBLE && !dragging) chrome.setVisibility(View.INVISIBLE); else show();
            } return true;
        });
        show();
    }

    /**
     * Requests two listings, the current and the next programme, and keys the cache by server,
     * user and stream id so that accounts never share guide data.
     */
    void loadLive() {
        if (app.playingItem == null) return;
        String id = app.playingItem.optString("stream_id");
        String key = app.server + "|" + app.user + "|" + id;
        MainActivity.GuideData cached = MainActivity.guideCache.get(key);
        if (cached != null) { livePrograms = cached.rows; updateLive(); return; }
        String url = app.api("get_short_epg&stream_id=" + app.enc(id) + "&limit=2");
        app.async(() -> new JSONObject(app.request(url)), data -> {
            // The answer can arrive after the player has closed; in that case it is dropped.
            if (closed) return;
            livePrograms = ((JSONObject)data).optJSONArray("epg_listings"); updateLive();
            // Cached for the next opening of this channel; an answer without listings (a refused account) is not.
            if (livePrograms != null) MainActivity.guideCache.put(key, new MainActivity.GuideData(livePrograms));
        });
    }

    void updateLive() {
        // liveLine is null for on-demand playback, so this returns early there.
        if (livePrograms == null || livePrograms.length() == 0 || liveLine == null) return;
        JSONObject now = livePrograms.optJSONObject(0); if (now == null) return;
        liveLine.setText("NOW  •  " + app.guideTitle(now.optString("title")));
        if (livePrograms.length() > 1) {
            JSONObject next = livePrograms.optJSONObject(1);
            nextLine.setText("Next  ·  " + app.guideTitle(next.optString("title")) + "   ·   " + app.guideTime(next.optString("start")) + " – " + app.guideTime(next.optString("end")));
        }
        // Live television has no seekable duration. Render the current event's
        // position instead of leaving the timeline permanently stuck at zero.
        long start = now.optLong("start_timestamp"), stop = now.optLong("stop_timestamp", now.optLong("end_timestamp")), current = System.currentTimeMillis() / 1000L;
        if (stop > start && start > 0) {
            // For example, with start 1000, stop 4600 and now 2800, progress is 1800*1000/3600 =
            // 500 and the readout shows 30 min left. The clamp keeps clock skew inside 0..1000.
            timeline.setProgress((int)Math.max(0, Math.min(1000, (current - start) * 1000 / (stop - start))));
            time.setText(Math.max(0, (stop - current) / 60) + " min left");
        }
    }

    /**
     * Builds a 48 dp button with a drawn glyph. A state list gives focus a white outline for
     * remote navigation and press a grey fill. A click re-shows the overlay before running the
     * action.
     */
    ImageButton icon(String description, String kind, Runnable action) {
        ImageButton b = new ImageButton(app); b.setContentDescription(description); b.setImageDrawable(new Glyph(kind)); b.setScaleType(ImageView.ScaleType.CENTER); b.setPadding(0,0,0,0);
        StateListDrawable s = new StateListDrawable(); s.addState(new int[]{android.R.attr.state_focused}, app.shape(0x88404048, Color.WHITE)); s.addState(new int[]{android.R.attr.state_pressed}, app.shape(0x88404048, Color.TRANSPARENT)); s.addState(new int[]{}, app.shape(Color.TRANSPARENT, Color.TRANSPARENT)); b.setBackground(s);
        b.setLayoutParams(new LinearLayout.LayoutParams(app.dp(48), app.dp(48))); b.setOnClickListener(v -> { show(); action.run(); }); return b;
    }

    /**
     * Progress is saved before pausing, so the stored resume point matches where the user stopped.
     */
    void togglePlayback() { if (app.video == null) return; if (app.video.isPlaying()) { app.saveProgress(); app.video.pause(); } else app.video.start(); show(); }
    /**
     * Muted means either the app's own flag or a system music volume of zero, so muting by
     * hardware keys also counts.
     */
    boolean muted() { return app.prefs.getBoolean("playerMuted", false) || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0; }

    /**
     * modal holds the overlay open while the dialog is shown; the dismiss listener clears it.
     */
    void volumeDialog() {
        modal = true; LinearLayout box = app.column(); box.setPadding(app.dp(24), app.dp(12), app.dp(24), app.dp(12));
        TextView label = app.text("Media volume", 16, Color.WHITE); box.addView(label);
        SeekBar slider = new SeekBar(app); int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); slider.setMax(max); slider.setProgress(muted() ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC)); box.addView(slider, new LinearLayout.LayoutParams(MATCH_PARENT, app.dp(48)));
        // The real click handler is attached after the slider exists, because it has to move the
        // slider.
        Button mute = app.button(muted() ? "Unmute" : "Mute", () -> {});
        box.addView(mute);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label shows a percentage of the stream maximum; for example 7 of 15 rounds to
            // 47%. A user drag also clears the mute flag and restores the player's own volume.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { label.setText("Media volume • " + Math.round(progress * 100f / Math.max(1, max)) + "%"); if (fromUser) { audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0); app.prefs.edit().putBoolean("playerMuted", false).apply(); if (app.media != null) app.media.setVolume(1, 1); mute.setText(progress == 0 ? "Unmute" : "Mute"); } }
            public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Unmuting while the system volume is zero raises it to half of the maximum, and at least
        // 1; a maximum of 15 gives 7.
        mute.setOnClickListener(v -> { boolean next = !muted(); app.prefs.edit().putBoolean("playerMuted", next).apply(); if (!next && audio.getStreamVolume(AudioManager.STREAM_MUSIC)==0) audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, max/2), 0); if (app.media != null) app.media.setVolume(next?0:1, next?0:1); slider.setProgress(next?0:audio.getStreamVolume(AudioManager.STREAM_MUSIC)); mute.setText(next?"Unmute":"Mute"); });
        // Volume-up clears the mute state, and returning false lets the system still apply the
        // key.
        volumePanel = new AlertDialog.Builder(app).setTitle("Volume").setView(box).setPositiveButton("Done", (dialog, which) -> {})
            .setOnKeyListener((dialog, code, event) -> { if (code == KeyEvent.KEYCODE_VOLUME_UP && event.getAction()==KeyEvent.ACTION_DOWN) { app.prefs.edit().putBoolean("playerMuted", false).apply(); if (app.media!=null) app.media.setVolume(1,1); mute.setText("Mute"); } return false; })
            .setOnDismissListener(dialog -> { modal=false; show(); })
            .show();
    }

    /**
     * Ignored after close so a late loading callback cannot bring the spinner back.
     */
    void loading(boolean on) { if (!closed) spinner.setVisibility(on ? View.VISIBLE : View.GONE); }
    /**
     * Removing the pending hide first restarts the 4-second countdown instead of stacking timers.
     */
    void show() { if (closed) return; chrome.setVisibility(View.VISIBLE); handler.removeCallbacks(hide); handler.postDelayed(hide, 4000); }
    /**
     * Dismissing the volume dialog here also runs its dismiss listener, whose show() call returns
     * at once because closed is already set.
     */
    void close() { closed = true; spinner.setVisibility(View.GONE); handler.removeCallbacksAndMessages(null); if (volumePanel != null) volumePanel.dismiss(); }
    /**
     * Negative times clamp to zero; 125,000 ms gives 2:05 and 3,725,000 ms gives 1:02:05.
     */
    String stamp(int ms) { int s=Math.max(0,ms)/1000; return s>=3600?String.format(Locale.ROOT,"%d:%02d:%02d",s/3600,s/60%60,s%60):String.format(Locale.ROOT,"%d:%02d",s/60,s%60); }

    /**
     * Draws each icon as white strokes or fills on a 24-unit grid. Any kind not matched by name
     * falls to the last branch, which draws a skip arrow facing right for next and left otherwise.
     */
    final class Glyph extends Drawable {
        final String kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph(String kind) { this.kind = kind; }
        public void draw(Canvas canvas) {
            // The grid is scaled to the bounds so the same coordinates work at any button size.
            canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width()/24f, getBounds().height()/24f);
            p.setColor(Color.WHITE); p.setStrokeWidth(1.8f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            // A new path is built on each draw because the shape depends on kind.
            Path path = new Path();
            if (kind.equals("play")) { path.moveTo(8,5); path.lineTo(20,12); path.lineTo(8,19); path.close(); p.setStyle(Paint.Style.FILL); canvas.drawPath(path,p); }
            else if (kind.equals("pause")) { p.setStyle(Paint.Style.FILL); canvas.drawRect(6,5,10,19,p); canvas.drawRect(14,5,18,19,p); }
            else if (kind.equals("audio")) { path.moveTo(7,5); path.lineTo(20,2); path.lineTo(20,17); canvas.drawPath(path,p); canvas.drawLine(7,5,7,20,p); canvas.drawOval(2,17,8,23,p); canvas.drawOval(15,14,21,20,p); }
            else if (kind.equals("cc")) { canvas.drawRoundRect(2,4,22,20,3,3,p); p.setTextSize(10); p.setStyle(Paint.Style.FILL); p.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText("CC",4,16,p); }
            else if (kind.equals("back")) { path.moveTo(15,5); path.lineTo(8,12); path.lineTo(15,19); canvas.drawPath(path,p); }
            else if (kind.equals("more")) { p.setStyle(Paint.Style.FILL); for (int y : new int[]{5,12,19}) canvas.drawCircle(12,y,1.6f,p); }
            else if (kind.equals("volume") || kind.equals("mute")) { path.moveTo(3,9); path.lineTo(7,9); path.lineTo(12,5); path.lineTo(12,19); path.lineTo(7,15); path.lineTo(3,15); path.close(); canvas.drawPath(path,p); if (kind.equals("mute")) { canvas.drawLine(17,9,22,15,p); canvas.drawLine(22,9,17,15,p); } else { canvas.drawArc(new RectF(10,7,19,17),-65,130,false,p); canvas.drawArc(new RectF(7,3,23,21),-55,110,false,p); } }
            else if (kind.equals("rewind") || kind.equals("forward")) { boolean rewind=kind.equals("rewind"); canvas.drawArc(new RectF(3,4,21,22), rewind?-45:225, 270, false, p); path.moveTo(rewind?3:21,3); path.lineTo(rewind?3:21,9); path.lineTo(rewind?9:15,9); canvas.drawPath(path,p); p.setStyle(Paint.Style.FILL); p.setTextSize(8); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextAlign(Paint.Align.CENTER); canvas.drawText("10",12,16,p); }
            else { boolean next=kind.equals("next"); path.moveTo(next?6:18,5); path.lineTo(next?16:8,12); path.lineTo(next?6:18,19); path.close(); p.setStyle(Paint.Style.FILL); canvas.drawPath(path,p); canvas.drawRect(next?18:4,5,next?20:6,19,p); }
            // Restoring undoes the translate and scale so later drawing on the same canvas is
            // unaffected.
            canvas.restore();
        }
        /**
         * Reports a 24 dp intrinsic size and translucent opacity, since only the strokes are
         * opaque.
         */
        public void setAlpha(int alpha) { p.setAlpha(alpha); } public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); } public int getOpacity() { return PixelFormat.TRANSLUCENT; } public int getIntrinsicWidth() { return app.dp(24); } public int getIntrinsicHeight() { return app.dp(24); }
    }
}
