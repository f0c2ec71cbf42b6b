package com.evravel.sabyan.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts each screen (as ScreenStartTest.start does) with the real manifest and resources and saves what it shows as
 * target/screens/NAME.png. Run by the README command (mvn test -Dtest=ScreenShot), not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenShot {

    @Test
    public void audio617692() throws IOException {
        save(ScreenStartTest.start(Audio617692.class));
    }

    /** With the content server running, as Audio617693's tracks live there. */
    @Test
    public void audio617693() throws IOException {
        ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT);
        server.start();
        try {
            save(ScreenStartTest.start(Audio617693.class));
        } finally {
            server.stop();
        }
    }

    private static void save(Activity screen) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
