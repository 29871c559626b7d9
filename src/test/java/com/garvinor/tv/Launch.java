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

/**
 * The start: opens the player as the device would, with Robolectric standing in for the device.
 * Not a test (mvn test runs only *Test classes); the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        Intent intent = new Intent().putExtra("server", System.getProperty("server", "http://127.0.0.1:8080")).putExtra("user", System.getProperty("user", ""))
            .putExtra("pass", System.getProperty("pass", "")).putExtra("item", System.getProperty("item", "{}"));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("playing " + shadowOf(app.video).getVideoPath());
        // The device's part: it learns the duration and prepares the stream.
        shadowOf(app.video).setDuration(Integer.getInteger("duration", 0));
        shadowOf(app.video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Real time passes too, so that a server can answer the guide request.
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); }
        print(app.getWindow().getDecorView());
        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: target/screen.png, " + screen.getWidth() + " x " + screen.getHeight());
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        else if (v.getContentDescription() != null) System.out.println("  [" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
