package com.norvezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.search.HomeFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here (not one of the tests): runs it until the home page
 * shows, prints the texts on screen and saves a screenshot to target/home.png.
 * mvn -q test -Dtest=AppLauncher [-Dalert="text for the alert server"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Without -Dalert the property is null, which start passes on as no alert text.
        MainActivity activity = AppDriver.start(System.getProperty("alert")).get();
        AppDriver.until(() -> AppDriver.page(activity) instanceof HomeFragment, 20);
        // After the home page shows, another 100 tasks run with 10 ms of clock each (1 s in all),
        // so the page can settle before it is captured.
        AppDriver.steps(100, 10);
        View screen = activity.getWindow().getDecorView();
        System.out.println(AppDriver.texts(screen));
        // Sized from the decor view, which fills the window set by the qualifiers: 360 by 640 dp
        // at xhdpi (2 px per dp) is 720 by 1280 px.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }
}
