package eu.calroren.dianaphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;
import com.sun.net.httpserver.HttpServer;

import example.hotstuff.HotStuffServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The phone's part, done by the start and the tests, never by the app: it runs the app's
 * background tasks, binds the billing stand-in to the store's billing intent, serves Hot Stuff and
 * answers permission requests as a user would.
 */
final class Host {
    static UnpaidBillingService billing;

    /** Sets up the phone for one run; the app is then started by the caller. */
    static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        // The background tasks run at once and post their results to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        billing = new UnpaidBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** The Hot Stuff stand-in on port 80, where the hosts file sends hotstuff.example. */
    static HttpServer serveHotStuff() throws IOException {
        return HotStuffServer.start(new File("stubs/hotstuff"), 80);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the activity's last permission request, granting or refusing all it asked. */
    static void answerPermissions(Activity activity, boolean granted) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets the phone's clock run, so that posted work and animations finish. */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the screen of the activity shows now. */
    static Bitmap screenshot(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        return shot;
    }
}
