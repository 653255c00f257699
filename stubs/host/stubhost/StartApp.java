package stubhost;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.Db;

/**
 * The README's start command: starts the replacement server with a few sample neighbours and
 * items, launches the manifest's launcher activity under Robolectric and follows the screens it
 * opens by itself, printing each screen's texts and saving a picture of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Db.seed();
        Activity screen = Host.launch();
        for (int i = 1; screen != null && i <= 5; i++) {
            Host.idle(500);
            show(screen, i);
            screen = Host.waitForNext(screen, 10000);
        }
    }

    private static void show(Activity screen, int number) throws Exception {
        File png = new File("target/screens", number + "-" + screen.getClass().getSimpleName() + ".png");
        Host.screenshot(screen, png);
        System.out.println("Screen " + number + ": " + screen.getClass().getName());
        System.out.println("  texts: " + Host.visibleTexts(screen));
        System.out.println("  picture: " + png.getAbsolutePath());
    }
}
