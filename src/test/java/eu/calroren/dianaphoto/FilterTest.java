/*
 * Checks the filter table in three ways. It tests the layer stacks Filter.forKey builds for sample
 * filters, along with its edge cases. It tests the match between pro filters and filters that lack
 * a hashtag of their own. It also calls DianaActivity's flattenLayers by reflection on 64x64 solid
 * photos to show that every filter's composition depends on both photos.
 */
package eu.calroren.dianaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/**
 * The rules the filter jobs rest on: each filter's layer stack, the pro filters, and compositions
 * made from both photos.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    @Test
    public void forKeyBuildsEachFiltersStackAndNoneForAnUnknownKey() {
        for (String key : Filters.FILTERS) {
            assertFalse(key, Filter.forKey(key).isEmpty());
        }
        // Ghost is one group layer drawn over what lies below; inside the group, photo 1 is drawn
        // plain and photo 2 is multiplied at full opacity.
        FilterLayers ghost = Filter.forKey("ghost").get(0);
        assertNull(ghost.fMode);
        assertEquals(1, ghost.fLayers.get(0).fPhoto);
        assertNull(ghost.fLayers.get(0).fMode);
        assertEquals(2, ghost.fLayers.get(1).fPhoto);
        assertEquals("multiply", ghost.fLayers.get(1).fMode);
        assertEquals(255, ghost.fLayers.get(1).fAlpha);

        FilterLayers photoAt60 = Filter.forKey("red_hot").get(2);
        assertEquals("overlay", photoAt60.fMode);
        // Alphas are fractions of 255: 153 is 60 percent, 51 below is 20 percent, and island's 76
        // is about 30 percent.
        assertEquals(153, photoAt60.fAlpha);
        FilterLayers plainColour = Filter.forKey("throughaprism").get(2);
        assertEquals(100, plainColour.fColorA);
        assertNull(plainColour.fMode);
        FilterLayers imageAt20 = Filter.forKey("black_ink").get(2);
        assertEquals("m_layer_4_1", imageAt20.fImage);
        assertNull(imageAt20.fMode);
        assertEquals(51, imageAt20.fAlpha);
        ArrayList<FilterLayers> island = Filter.forKey("island").get(0).fLayers;
        // Island holds the same layer object at two positions, so it is drawn twice, and a change
        // to one changes both.
        assertSame(island.get(2), island.get(3));
        assertEquals(0x60, island.get(4).fColorR);
        assertEquals(76, island.get(4).fAlpha);
        assertTrue(Filter.forKey("silversepia").get(0).fLayers.get(0).fGrayscale);

        // An unknown key gives an empty list, null throws, and ids run only from 0 to count() − 1.
        assertTrue(Filter.forKey("no_such_filter").isEmpty());
        assertThrows(NullPointerException.class, () -> Filter.forKey(null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Filter.forId(Filters.count()));
    }

    @Test
    public void theProFiltersAreTheSixWithoutAHashtagOfTheirOwn() {
        int pro = 0;
        for (String key : Filters.FILTERS) {
            // A filter's own hashtag is anything beyond the app tags and a space. The loop
            // requires pro status exactly where that hashtag is missing, and requires six such
            // filters.
            boolean ownHashtag = !Hashtags.hashtagsForFilter(key).equals(Hashtags.appHashtags() + " ");
            assertEquals(key, !ownHashtag, Filters.isPro(key));
            if (Filters.isPro(key)) pro++;
        }
        assertEquals(6, pro);
        assertFalse(Filters.isPro("no_such_filter"));
    }

    static Bitmap solid(int color) {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    @Test
    public void everyFilterComposesBothPhotos() {
        Host.boot();
        // Host.boot runs first so that the billing binding and the media provider exist when the
        // activity is created; the activity is only created, not started.
        DianaActivity activity = Robolectric.buildActivity(DianaActivity.class).create().get();
        Bitmap photo1 = solid(Color.rgb(200, 120, 40)), photo2 = solid(Color.rgb(60, 140, 220));
        Bitmap dark = solid(Color.rgb(10, 30, 20)), bright = solid(Color.rgb(250, 245, 240));
        for (int id = 0; id < Filters.count(); id++) {
            Bitmap composition = flatten(activity, id, photo1, photo2);
            // Lighten and darken joins may hide a photo behind the other, but never whatever it shows.
            assertFalse(Filter.nameForId(id) + " ignores photo 1", composition.sameAs(flatten(activity, id, dark, photo2))
                    && composition.sameAs(flatten(activity, id, bright, photo2)));
            assertFalse(Filter.nameForId(id) + " ignores photo 2", composition.sameAs(flatten(activity, id, photo1, dark))
                    && composition.sameAs(flatten(activity, id, photo1, bright)));
        }
    }

    static Bitmap flatten(DianaActivity activity, int id, Bitmap photo1, Bitmap photo2) {
        // flattenLayers is reached by reflection with the stack for the id, a boxed false, the
        // side 64 that matches solid's bitmaps, and the two photos.
        return ReflectionHelpers.callInstanceMethod(activity, "flattenLayers",
                ClassParameter.from(ArrayList.class, Filter.forId(id)), ClassParameter.from(Boolean.class, false),
                ClassParameter.from(int.class, 64), ClassParameter.from(Bitmap.class, photo1), ClassParameter.from(Bitmap.class, photo2));
    }
}
