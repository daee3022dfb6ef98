/*
 * Writes, under Robolectric, what the app shows after it has started and played for a while: the
 * play state and the now-playing text go to standard output, and the rendered screen goes to a PNG
 * file.
 */
package com.elmeza.radiolight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.abacast.kkowam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (mvn -B test -Dtest=Start): the station stand-in serving stubs/station, then the
 * launcher activity under Robolectric for 25 s of app time, and its screen in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // try-with-resources tears down the activities and stops the station server even when the
        // test fails.
        try (Host host = new Host(new File("stubs/station"))) {
            MainActivity activity = host.start();
            // 250 steps of 100 ms, each followed by a real sleep, so this takes at least 25 s of
            // wall time.
            host.run(25000);
            View screen = activity.getWindow().getDecorView();
            System.out.println("Playing: " + PlayerService.getInstance().isPlaying() + ", now playing: "
                    + ((TextView) activity.findViewById(R.id.artist_and_album)).getText());
            // With w360dp-h640dp at xhdpi (2 px per dp), this is a 720 by 1280 px bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels are drawn only because of the NATIVE graphics mode on the class.
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        }
    }
}
