/*
 * Drives the share button of a launched DianaActivity under Robolectric and checks what it leaves
 * on disk, in the content resolver's insert log, on the clipboard and in the queue of started
 * activities. The helper saved() expects exactly one file in the Pictures/Diana Photo folder, so a
 * test can call it only after exactly one successful save. The second test blocks that folder with
 * a plain file to show that a failed write sets no merged Uri and opens no chooser, and that the
 * next share still works. The third switches the picture size through the settings list before
 * sharing.
 */
package eu.calroren.dianaphoto;

import static eu.calroren.dianaphoto.Host.assertColor;
import static eu.calroren.dianaphoto.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

/**
 * Job 9: sharing saves the composition, adds it to the MediaStore, copies the hashtags and opens
 * the share chooser; the HD setting renders it at 1536.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() {
        Host.boot();
    }

    /**
     * File.listFiles returns null when the folder is missing, so calling this before any save
     * fails with a NullPointerException rather than at the count check.
     */
    static File saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Diana Photo").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void shareAsksForStorageThenSavesTheWatermarkedJpegCopiesHashtagsAndOpensTheChooser() {
        DianaActivity activity = Host.launch();
        Host.answerPermissions(activity, false);
        Host.wait(1000);

        ((View) field(activity, "shareB")).performClick();
        // The share click must itself ask for storage with request code 2; only the grant answered
        // next lets the save go ahead.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);
        Host.wait(1000);

        File jpeg = saved();
        // The name is diana_photo_, a four-digit group, then five underscore-prefixed two-digit
        // groups, then .jpg.
        assertTrue(jpeg.getName().matches("diana_photo_\\d{4}(_\\d\\d){5}\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(jpeg.getPath());
        // 640 is the default size, the same value the third test reads from Const.getPicWH before
        // changing it; (320, 320) is the centre.
        assertEquals(640, image.getWidth());
        assertColor(MainScreenTest.LIGHTEN, image.getPixel(320, 320));
        // Row 630 lies 10 pixels above the bottom edge, in the band the test name calls the
        // watermark.
        assertColor(Color.MAGENTA, image.getPixel(320, 630));

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, so earlier inserts in the log don't affect the test.
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(jpeg.getPath(), row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Hashtags.hashtagsForFilter("no_filter"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Intent chooser;
        // Other activities may be queued before the chooser, so this skips intents until a chooser
        // appears; if none does, chooser ends up null and the loop throws.
        do {
            chooser = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be the Uri the app keeps in DianaImg.mergedCompUri.
        assertEquals(DianaImg.mergedCompUri, send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aJpegThatCannotBeWrittenOpensNoChooserAndTheNextShareSavesIt() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        // A file stands where the folder belongs, so the JPEG can't be written.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Diana Photo");
        folder.getParentFile().mkdirs();
        // createNewFile gives true only if nothing stood there, proving the folder did not exist
        // yet.
        assertTrue(folder.createNewFile());
        ((View) field(activity, "shareB")).performClick();
        Host.wait(1000);
        assertNull(DianaImg.mergedCompUri);
        // Drains the whole queue, so the check after the second share sees only what that share
        // started.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }

        // Removing the blocking file lets the second share create the folder; saved() then finds
        // its single JPEG.
        assertTrue(folder.delete());
        ((View) field(activity, "shareB")).performClick();
        Host.wait(1000);
        saved();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theHdSettingSharesAt1536AndSetsTheCamerasSquareTo1536() {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DianaActivity activity = Host.launch();
        assertEquals(640, Const.getPicWH(activity));

        SettingsTest.openSettings(activity).getChildAt(2).performClick();
        Host.wait(1000);
        assertEquals(1536, Const.getPicWH(activity));
        ((View) field(activity, "shareB")).performClick();
        Host.wait(1000);

        Bitmap image = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(1536, image.getWidth());
        // 768 is the centre of a 1536 square, as 320 is of 640.
        assertColor(MainScreenTest.LIGHTEN, image.getPixel(768, 768));
    }
}
