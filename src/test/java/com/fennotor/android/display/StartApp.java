package com.fennotor.android.display;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the default test run): Robolectric, the app's host, creates
 * DisplayApplication and the manifest's launcher activity with the stand-in server and armband
 * running, and a screenshot of what the app shows is saved to target/start.png. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before the try so the finally clause only stops a server that
        // actually started.
        AppTestSupport.startServer();
        try {
            AppTestSupport.useStandIns();
            Activity shown = AppTestSupport.launch();
            View root = shown.getWindow().getDecorView();
            // The bitmap takes the launched window's size, so the screen has to be laid out first;
            // a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory has to exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app shows " + shown.getClass().getSimpleName() + ": target/start.png");
        } finally {
            AppTestSupport.stopServer();
        }
    }
}
