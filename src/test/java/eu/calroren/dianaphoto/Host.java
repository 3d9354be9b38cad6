package eu.calroren.dianaphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.UnpaidBillingService;
import com.sun.net.httpserver.HttpServer;

import example.hotstuff.HotStuffServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;

/**
 * The phone's part, done by the start and the tests, never by the app: it runs the app's
 * background tasks, binds the billing stand-in to the store's billing intent, serves Hot Stuff and
 * answers permission requests as a user would.
 */
public final class Host {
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
        gallery();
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
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the screen of the activity shows now. */
    static Bitmap screenshot(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        return shot;
    }

    /** Starts DianaActivity as the launcher does and lets the first composition show. */
    static DianaActivity launch() {
        DianaActivity activity = Robolectric.buildActivity(DianaActivity.class).setup().get();
        wait(3000);
        return activity;
    }

    /** A view or value the activity keeps in a field: where the user finds it on the screen. */
    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** A finger put down at fromX, moved along to toX and lifted; at the same x, a tap. */
    static void drag(View view, float fromX, float toX) {
        drag(view, fromX, 10, toX, 10);
    }

    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        if (toX != fromX || toY != fromY) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        wait(100);
    }

    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void assertColor(int expected, int actual) {
        String message = String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF);
        assertEquals(message, Color.red(expected), Color.red(actual), 3);
        assertEquals(message, Color.green(expected), Color.green(actual), 3);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 3);
    }

    /** A JPEG photo, its left half in one colour and its right half in another. */
    public static File photo(String name, int width, int height, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(right);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * The phone's MediaStore, holding these image files as rows 1, 2, ... As for an app that targets
     * SDK 25 on a real phone (legacy storage), a row may be added by its file path.
     */
    static void gallery(File... images) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Media.class).create(info).get().images = images;
    }

    public static class Media extends ContentProvider {
        File[] images = new File[0];
        int inserts;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            for (int i = 0; i < images.length; i++) {
                if (!id.matches("\\d+") || id.equals(String.valueOf(i + 1))) rows.addRow(new Object[]{images[i].getPath()});
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(images.length + ++inserts));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
