/*
 * Opens the player once as a device would, so the result can be looked at by hand; nothing is
 * asserted. The extras come from system properties named server, user, pass and item. The stream
 * is then prepared with a duration taken from the duration property. The main looper and real time
 * run for about three seconds so a guide server can answer. The visible texts and content
 * descriptions are then printed, and the screen is drawn to target/screen.png.
 */
package com.garvinor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start, with Robolectric standing in for the device; no test, so mvn test leaves it out. The README gives its command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        Intent intent = new Intent();
        // An unset property gives a null extra; without item, onCreate throws.
        for (String extra : new String[]{"server", "user", "pass", "item"}) intent.putExtra(extra, System.getProperty(extra));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("playing " + shadowOf(app.video).getVideoPath());
        // The device's part: it learns the stream's duration and prepares it.
        shadowOf(app.video).setDuration(Integer.getInteger("duration", -1));
        shadowOf(app.video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Real time passes too, so that a server can answer.
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); }
        View screen = app.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /**
     * Depth first; an invisible or gone view hides its whole subtree, and buttons print their text
     * since Button is a TextView.
     */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println("  " + ((TextView) v).getText());
        else if (v.getContentDescription() != null) System.out.println("  [" + v.getContentDescription() + "]");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
