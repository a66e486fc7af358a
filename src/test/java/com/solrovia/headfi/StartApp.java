package com.solrovia.headfi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here, as README.md says:
 * mvn test -Dtest=StartApp -Dheadfi.speakers=FILE [-Dheadfi.seconds=N]
 * Android's part is AppHost's. The app runs for the given seconds (10 by default), and a PNG of its
 * screen is saved each second as target/screen-SECOND.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AppHost host = new AppHost(System.getProperty("headfi.speakers", ""));
        for (int second = 0; second <= Integer.getInteger("headfi.seconds", 10); second++) {
            if (second > 0) {
                host.run(1000);
            }
            View screen = host.activity.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream("target/screen-" + second + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        host.stopService();
    }
}
