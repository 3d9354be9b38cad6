/*
 * Drives DianaActivity's main screen under Robolectric. Each test boots Host, usually grants
 * storage, and launches the activity. It then taps, drags, presses keys or sends accelerometer
 * events. Afterwards it checks the bitmaps held in DianaImg, the visibility of views and the
 * filter index saved in preferences, mostly after a Host.wait. Colours are read at the
 * composition's centre pixel (320, 320) and compared with blends of the two default photos, so a
 * wrong filter shows up as a wrong colour. Interstitial shows and loads are counted from log lines
 * under the tag InterstitialAd.
 */
package eu.calroren.dianaphoto;

import static eu.calroren.dianaphoto.Host.assertColor;
import static eu.calroren.dianaphoto.Host.field;
import static eu.calroren.dianaphoto.Host.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;

/**
 * Jobs 1 to 4, 7, 14 and 15 on DianaActivity's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** Lighten (no_filter) and multiply (ghost) of the default photos (200,120,40) and (60,140,220). */
    static final int LIGHTEN = Color.rgb(200, 140, 220), MULTIPLY = Color.rgb(47, 66, 34);

    @Before
    public void setUp() {
        Host.boot();
    }

    /**
     * The strip is the grandparent of the first photo's view iv1V; taps on it pick a side's photo,
     * and drags on it swap the two.
     */
    static View strip(DianaActivity activity) {
        return (View) ((View) field(activity, "iv1V")).getParent().getParent();
    }

    /**
     * Reads the filter index the app keeps under "FILTERS last" in Const's app preferences, or 0
     * when nothing is stored.
     */
    static int lastFilter(Context context) {
        return Const.getAppPrefs(context).getInt("FILTERS last", 0);
    }

    /** A key pressed on the phone: it reaches the activity and its window through the decor view. */
    static void key(DianaActivity activity, int keyCode) {
        View screen = activity.getWindow().getDecorView();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Waits after both halves of the key press, so the caller's checks see what the key did.
        Host.wait(1000);
    }

    @Test
    public void launchShowsTheCompositionButtonsStripAndWhatsNewOnce() {
        // With storage granted, the launch merges the default photos without asking for permission
        // first.
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();

        Bitmap composition = shown(field(activity, "iv"));
        // Filter 0 blends with lighten, the maximum of each channel: max(200,60)=200,
        // max(120,140)=140 and max(40,220)=220, which is LIGHTEN.
        assertSame(DianaImg.mergedCompA, composition);
        assertColor(LIGHTEN, composition.getPixel(320, 320));
        for (String button : new String[]{"shareB", "shakeB", "settingsB"}) {
            View view = field(activity, button);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(1f, view.getAlpha(), 0.01f);
        }
        // Once the start is done, the splash view has been taken out of its parent.
        assertNull(((View) field(activity, "splashV")).getParent());
        assertSame(DianaImg.squarePhoto1, shown(field(activity, "iv1")));
        assertSame(DianaImg.squarePhoto2, shown(field(activity, "iv2")));

        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Diana Photo 1\nWhat's new", shadowOf(news).getTitle().toString());
        assertEquals(activity.getString(R.string.APP_VERSION_NEWS_1), shadowOf(news).getMessage().toString());
        // After the notes are dismissed with the negative button, a second launch must leave the
        // same dialog as the latest, so the notes show only once.
        news.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.wait(100);
        Host.launch();
        assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutStoragePermissionItAsksAndTheGalleryShowsThePermissionAlert() {
        DianaActivity activity = Host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 asks for storage; the gallery alert checked below is what follows when
        // this request is refused.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Even after the refusal, the default photos are still merged with lighten.
        Host.answerPermissions(activity, false);
        Host.wait(1000);
        assertColor(LIGHTEN, DianaImg.mergedComp.getPixel(320, 320));
        // Empties the queue of started activities, so the final check sees only what the tap
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests
        }

        // Starting and ending at 3/8 of the screen width hits the centre of the strip's second
        // quarter, the gallery side; without permission, this shows the alert and starts nothing.
        Host.drag(strip(activity), DianaLays.scrW * 3 / 8f, DianaLays.scrW * 3 / 8f);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.K_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_ALERT_TITLE), shadowOf(alert).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void swipingShowsThePreviousAndNextFilterWrappingAroundAndRemembersIt() {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        View composition = field(activity, "ivT");
        View lock = field(activity, "ivLock");

        // A drag from x 100 to 200 goes to the previous filter. From 0 it wraps to the last index,
        // Filters.count() - 1, which is a pro filter, so the lock shows.
        Host.drag(composition, 100, 200);
        Host.wait(1500);
        int last = Filters.count() - 1;
        assertEquals(last, lastFilter(activity));
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertTrue(shown(field(activity, "ivTitle")).sameAs(shown(tileOf(activity, R.drawable.diana_filter_title_extraterrestial))));

        // A drag the other way goes to the next filter, and from the last index it wraps to 0,
        // which has no lock.
        Host.drag(composition, 200, 100);
        Host.wait(1500);
        assertEquals(0, lastFilter(activity));
        assertEquals(View.GONE, lock.getVisibility());
        assertColor(LIGHTEN, shown(field(activity, "iv")).getPixel(320, 320));

        Host.drag(composition, 200, 100);
        Host.wait(1500);
        // The new launch reads index 1 and merges with multiply: 200*60/255≈47, 120*140/255≈66 and
        // 40*220/255≈34, which is MULTIPLY.
        DianaActivity restarted = Host.launch();
        assertEquals(1, lastFilter(restarted));
        assertColor(MULTIPLY, shown(field(restarted, "iv")).getPixel(320, 320));
    }

    @Test
    public void theGridOpensByTapOrMenuKeyAndATileMergesItsFilter() {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        View grid = field(activity, "filterGridSV");

        // A drag of zero length on the composition acts as a tap and opens the grid.
        Host.drag(field(activity, "ivT"), 100, 100);
        Host.wait(1000);
        assertEquals(View.VISIBLE, grid.getVisibility());
        ViewGroup tiles = (ViewGroup) ((ViewGroup) grid).getChildAt(0);
        // There is one tile per filter id, 30 in all.
        assertEquals(30, tiles.getChildCount());
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // A pro filter's art carries the "__premium" suffix, so each tile is matched against
            // the art for its own id.
            String name = Filter.nameForId(i) + (Filters.isPro(Filter.nameForId(i)) ? "__premium" : "");
            int art = activity.getResources().getIdentifier("diana_filter_" + name, "drawable", activity.getPackageName());
            assertTrue(shown((ImageView) tiles.getChildAt(i)).sameAs(shown(tileOf(activity, art))));
        }

        // Tile 1 closes the grid, saves index 1 and merges again with multiply.
        tiles.getChildAt(1).performClick();
        Host.wait(1000);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(1, lastFilter(activity));
        assertColor(MULTIPLY, shown(field(activity, "iv")).getPixel(320, 320));

        // The menu key reopens the grid without a tap.
        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    /**
     * Builds an ImageView holding a drawable, so its bitmap can be compared with what a view on
     * screen shows.
     */
    static ImageView tileOf(Context context, int drawable) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        return view;
    }

    @Test
    public void draggingThePhotoStripSwapsWhichPhotoIsOnTop() {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();

        // A 30 px drag leaves swap at 1, while the 150 px drag below turns it to -1. That puts
        // composition B on screen and in mergedComp, and shifts the first photo's view by half the
        // screen width.
        Host.drag(strip(activity), 50, 80);
        Host.wait(1000);
        assertEquals(1, DianaActivity.swap);

        Host.drag(strip(activity), 50, 200);
        Host.wait(1000);
        assertEquals(-1, DianaActivity.swap);
        assertSame(DianaImg.mergedCompB, shown(field(activity, "iv")));
        assertSame(DianaImg.mergedCompB, DianaImg.mergedComp);
        assertEquals(DianaLays.scrW / 2f, ((View) field(activity, "iv1V")).getTranslationX(), 1f);
    }

    @Test
    public void shakingMixesAsTheShakeSettingsSay() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        // With filter mixing off, a shake may change the photos but must keep filter 0.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("SETTINGS_shake_filters", false).commit();
        // The gallery holds only a green photo, so any photo a shake picks is green.
        Host.gallery(Host.photo("green", 400, 400, Color.GREEN, Color.GREEN));
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Bitmap before = DianaImg.mergedComp;

        // A z of gravity plus 8 does not count as a shake, so mergedComp stays the same bitmap.
        sensors.sendSensorEventToListeners(acceleration(SensorManager.GRAVITY_EARTH + 8));
        Host.wait(1000);
        assertSame(before, DianaImg.mergedComp);

        // A z of 40 counts as a shake, and both sides get the green photo.
        sensors.sendSensorEventToListeners(acceleration(40));
        Host.wait(1000);
        assertColor(Color.GREEN, DianaImg.squarePhoto1.getPixel(100, 100));
        assertColor(Color.GREEN, DianaImg.squarePhoto2.getPixel(100, 100));
        assertEquals(0, lastFilter(activity));

        // With photo mixing off as well, the shake button leaves mergedComp as the same object.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("SETTINGS_shake_photos", false).commit();
        Bitmap mixed = DianaImg.mergedComp;
        ((View) field(activity, "shakeB")).performClick();
        Host.wait(1000);
        assertSame(mixed, DianaImg.mergedComp);
    }

    /**
     * An accelerometer event with the whole force on the z axis and 0 on x and y.
     */
    static SensorEvent acceleration(float z) {
        return SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, z})
                .build();
    }

    @Test
    public void whileFreeAnInterstitialShowsAtTheEleventhMergeAndTheBuyAlertAtTheFifteenth() {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        View shake = field(activity, "shakeB");

        // Merges are numbered from 2 because the launch's composition is the first. "show" lines
        // must number 0 through merge 10 and exactly 1 from merge 11. The buy alert replaces the
        // latest dialog only at merge 15.
        for (int merge = 2; merge <= 15; merge++) {
            shake.performClick();
            Host.wait(200);
            long shown = ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.startsWith("show")).count();
            assertEquals("merge " + merge, merge >= 11 ? 1 : 0, shown);
            assertEquals("merge " + merge, merge == 15, ShadowAlertDialog.getLatestAlertDialog() != news);
        }
        assertEquals(activity.getString(R.string.TXT_ALERT_BUY_PRO_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anAppThatStartedAsPremiumAndFoundNoPurchaseLoadsAnInterstitialInItsTurn() {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This is the preferences file DianaActivity's getPreferences uses, so the launch starts
        // with the premium flag set.
        RuntimeEnvironment.getApplication().getSharedPreferences("DianaActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("premiumAppVersion", true).commit();
        DianaActivity activity = Host.launch();
        View shake = field(activity, "shakeB");
        for (int merge = 2; merge <= 12; merge++) {
            shake.performClick();
            Host.wait(200);
        }
        // After eleven clicks, reaching merge 12, exactly one interstitial load has been logged.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.startsWith("load")).count());
    }

    @Test
    public void backClosesTheGridHotStuffSettingsAndCropViewInThatOrderThenLeaves() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        View grid = field(activity, "filterGridSV"), hotStuff = field(activity, "hotStuffV"), settings = field(activity, "settingsSV");
        ((View) field(activity, "settingsB")).performClick();
        Host.wait(1000);
        ((ViewGroup) ((ViewGroup) settings).getChildAt(0)).getChildAt(7).performClick();
        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Each back press closes one more panel in the order grid, Hot Stuff, settings; after
        // press i, panels 0 to i are gone and the rest are still visible.
        View[] closing = {grid, hotStuff, settings};
        for (int i = 0; i < closing.length; i++) {
            key(activity, KeyEvent.KEYCODE_BACK);
            for (int j = 0; j < closing.length; j++) {
                assertEquals(j <= i ? View.GONE : View.VISIBLE, closing[j].getVisibility());
            }
        }

        // With all panels closed, a tap on the gallery quarter starts the picker, and the picked
        // file opens the crop view.
        Host.drag(strip(activity), DianaLays.scrW * 3 / 8f, DianaLays.scrW * 3 / 8f);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        File picked = Host.photo("picked", 300, 200, Color.RED, Color.BLUE);
        shadowOf(activity).receiveResult(picker, DianaActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(field(activity, "cropV") != null);
        // The first back clears cropV and keeps the activity open; only the next back finishes it.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertNull(field(activity, "cropV"));
        assertFalse(activity.isFinishing());

        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
