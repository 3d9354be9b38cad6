/*
 * Exercises the helper library and Hashtags under Robolectric. It covers hashtag strings, text
 * fetched over HTTP from a local server that serves a temp folder, the sample sizes used to decode
 * large photos, the crop square's limits and the photo pixels it reports, and the resource and
 * time helpers. The crop view writes into DianaActivity's static coords, swap and ivxId, so the
 * crop test sets those first.
 */
package com.beltavel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import eu.calroren.dianaphoto.DianaActivity;
import eu.calroren.dianaphoto.Hashtags;
import eu.calroren.dianaphoto.Host;

import example.hotstuff.HotStuffServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 16: the com.beltavel.android helpers and Hashtags as their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hashtagsAreTheAppsTagsAndTheFiltersOwn() {
        assertTrue(Hashtags.appHashtags().startsWith("@samplephotoaccount #dianaphotoapp"));
        assertEquals(Hashtags.appHashtags() + " #nofilter", Hashtags.hashtagsForFilterId(0));
        assertEquals(Hashtags.appHashtags() + " #redhot", Hashtags.hashtagsForFilter("red_hot"));
        // An unknown key still gives the app tags and a separating space, with nothing after them,
        // while null throws instead of falling back.
        assertEquals(Hashtags.appHashtags() + " ", Hashtags.hashtagsForFilter("no_such_filter"));
        assertThrows(NullPointerException.class, () -> Hashtags.hashtagsForFilter(null));
    }

    @Test
    public void webDataJoinsLinesSplitsThemAndGivesNullOnFailure() throws IOException {
        File site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "lines").toPath(), "a|b\nc|d\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(site, "empty").toPath(), new byte[0]);
        // Port 0 lets the system pick a free port, which is read back below from the server's
        // address.
        HttpServer server = HotStuffServer.start(site, 0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            WebData web = new WebData(context);
            // The file ends in a newline that the result drops.
            assertEquals("a|b\nc|d", web.getWebData(url + "lines"));
            assertArrayEquals(new String[]{"a|b", "c|d"}, web.getWebDataArr(url + "lines", "\n"));
            assertNull(web.getWebData(url + "missing"));
            // After a successful fetch, the array call for a missing page gives back those earlier
            // lines. An empty page instead gives one row of four none fields, for a new WebData as
            // for this one.
            assertArrayEquals(new String[]{"a|b", "c|d"}, web.getWebDataArr(url + "missing", "\n"));
            assertNull(web.getWebData("no url"));
            assertArrayEquals(new String[]{"none|none|none|none"}, new WebData(context).getWebDataArr(url + "empty", "\n"));
            assertArrayEquals(new String[]{"none|none|none|none"}, web.getWebDataArr(url + "empty", "\n"));

            // With no active network, getWebData gives null even though the server is still
            // running.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertNull(web.getWebData(url + "lines"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Fills only the bounds, as a decode with inJustDecodeBounds leaves them, so no bitmap is
     * needed.
     */
    static BitmapFactory.Options size(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void sampleSizesFollowTheShorterSideOrAPowerOfTwo() throws IOException {
        // At 4, the 4000x3000 photo decodes to 1000x750, whose shorter side is still at least 640,
        // while 8 would give 375. The source label and the order of the sides do not change the
        // result, and 900x600 is already under 640, so it keeps 1.
        assertEquals(4, BeltavelImageHelper.calculateInSampleSize("CAMERA", context, size(4000, 3000), 640));
        assertEquals(4, BeltavelImageHelper.calculateInSampleSize("GALLERY", context, size(3000, 4000), 640));
        assertEquals(1, BeltavelImageHelper.calculateInSampleSize("GALLERY", context, size(900, 600), 640));
        // Against a 1000x1000 box, 4 gives 1000x750 where 2 would give 2000x1500, and 1000x800
        // already fits.
        assertEquals(4, BeltavelImageHelper.calculateInSampleSize(size(4000, 3000), 1000, 1000));
        assertEquals(1, BeltavelImageHelper.calculateInSampleSize(size(1000, 800), 1000, 1000));

        File file = Host.photo("photo", 1400, 1300, Color.RED, Color.RED);
        // The 1400x1300 photo decodes at half size, 700x650, with the shorter side staying above
        // 640, and a missing file gives null.
        Bitmap sampled = BeltavelImageHelper.decodeSampledBitmapFromPath(context, file.getPath(), 640);
        assertEquals(700, sampled.getWidth());
        assertEquals(650, sampled.getHeight());
        assertNull(BeltavelImageHelper.decodeSampledBitmapFromPath(context, "/no/such/photo.jpg", 640));
    }

    @Test
    public void theCropSquareStartsOnTheImageStaysInsideItAndCropsWhatItCovers() {
        // The crop writes its result into these statics: row 0 of coords while swap is 1, and row
        // 1 when swap is -1.
        DianaActivity.coords = new int[2][4];
        DianaActivity.swap = 1;
        DianaActivity.ivxId = 1;
        BeltavelCropView crop = new BeltavelCropView(context);
        crop.setImageBitmap(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888));
        // A 1200x800 photo on a 360x640 screen: shown 320x213 at (20, 163), 3.75 photo pixels a screen pixel.
        crop.setCropParams(360, 640, 20, 30, 80, Color.BLACK);
        Bitmap[] cropped = new Bitmap[1];
        crop.setOnBeltavelCropViewCropped(bitmap -> cropped[0] = bitmap);
        View button = crop.getChildAt(1), square = crop.getChildAt(2);

        // The first crop is the centred square as tall as the photo: 213 screen pixels, which is
        // 798 photo pixels, starting at x 198 (about 53 × 3.75).
        button.performClick();
        assertArrayEquals(new int[]{198, 0, 798, 798}, DianaActivity.coords[0]);
        assertEquals(798, cropped[0].getWidth());

        // A 1000-pixel drag stops where the square meets the photo's right edge: 20 + 320 − 213 =
        // 127 on screen, and 107 × 3.75 ≈ 401 in the photo.
        Host.drag(square, 100, 100, 1100, 100);
        assertEquals(127f, square.getTranslationX(), 0f);
        button.performClick();
        assertArrayEquals(new int[]{401, 0, 798, 798}, DianaActivity.coords[0]);

        // Dragging 200 pixels left from (200, 200) inside the square shrinks it to 90 screen
        // pixels, 90 × 3.75 ≈ 337 photo pixels, while its left edge stays at 401.
        Host.drag(square, 200, 200, 0, 200);
        assertEquals(90, square.getLayoutParams().width);
        button.performClick();
        assertArrayEquals(new int[]{401, 0, 337, 337}, DianaActivity.coords[0]);

        DianaActivity.swap = -1;
        // With swap at -1, the same square lands in row 1 of coords.
        button.performClick();
        assertArrayEquals(new int[]{401, 0, 337, 337}, DianaActivity.coords[1]);
    }

    @Test
    public void resourceStringsByNameAndSortableTimeStamps() {
        assertEquals("Diana Photo", BeltavelRoot.getResString(context, "app_name"));
        // A missing string name gives an empty string instead of throwing. The time stamp is four
        // digits followed by five two-digit groups, each joined by an underscore.
        assertEquals("", BeltavelRoot.getResString(context, "NO_SUCH_STRING"));
        assertTrue(BeltavelRoot.getCurrentTime().matches("\\d{4}(_\\d\\d){5}"));
    }
}
