package com.brinedor.instapage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Start example (skipped by the plain test run): starts the server replacement with one published page,
 * starts the app as Android does (Application from the manifest, then MainActivity), waits for the Hot tab,
 * prints the texts on screen and saves a screenshot to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {
    @Test
    public void start() throws Exception {
        JSONObject ann = serverUser("Ann");
        publish(ann, "Beach day", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // The Hot tab loads asynchronously; texts and screenshot wait for the page title.
        idleUntil("the Hot tab loads", () -> texts(screen).contains("Beach day"));
        System.out.println("Main screen: " + texts(screen));

        // The screen must be laid out first: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or this throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
