package eu.calroren.dianaphoto;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start (see README): DianaActivity on Robolectric's phone. The phone grants the storage
 * permission when asked, then the first composition is saved as target/diana-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class DianaStart {
    @Test
    public void start() throws IOException {
        Host.boot();
        HttpServer hotStuff = null;
        try {
            hotStuff = Host.serveHotStuff();
        } catch (IOException e) {
            System.out.println("Hot Stuff stand-in not served (" + e + "): the app starts without it");
        }
        try {
            DianaActivity activity = Robolectric.buildActivity(DianaActivity.class).setup().get();
            // At a first start the app asks for the storage permission: the user grants it.
            Host.answerPermissions(activity, true);
            Host.wait(3000);
            Bitmap shot = Host.screenshot(activity);
            try (FileOutputStream out = new FileOutputStream("target/diana-start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            int filterId = Const.getAppPrefs(activity).getInt("FILTERS last", 0);
            System.out.println("Screenshot: target/diana-start.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
            System.out.println("Filter shown: " + Filter.nameForId(filterId));
        } finally {
            if (hotStuff != null) hotStuff.stop(0);
        }
    }
}
