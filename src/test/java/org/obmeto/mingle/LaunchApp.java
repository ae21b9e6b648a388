package org.obmeto.mingle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, as the Android host, creates the app from its manifest, launches the
 * main screen, prints the views it shows and writes a screenshot of it.
 * Run with: mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Native graphics mode makes the screenshot draw real pixels.
     */
    @Test
    public void launch() throws Exception {
        AppTestSupport.startApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1.5 s lets listeners, data and layout finish before the views are described and drawn.
        AppTestSupport.idle(1500);
        System.out.println(AppTestSupport.describe(activity.getWindow().getDecorView(), ""));
        System.out.println("Screenshot: " + AppTestSupport.screenshot(activity, "main-screen").getAbsolutePath());
    }
}
