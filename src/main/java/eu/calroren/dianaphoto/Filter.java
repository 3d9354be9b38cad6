/*
 * Turns a numeric filter id or a string filter key into an ordered list of FilterLayers objects.
 * forId resolves the id to a key through the Filters.FILTERS array and passes it to forKey. forKey
 * matches the key against a fixed set of string cases; each case builds fresh FilterLayers objects
 * by calling photoLayer, imageLayer, colorLayer, grayscale and layersLayer on them. Many cases put
 * layers built from photoLayer(1) at the top level and gather layers built from photoLayer(2) into
 * a nested list, which becomes a single layersLayer entry with its own mode string. No state is
 * kept between calls, and alpha255 turns percentages into the integer alpha values passed to
 * photoLayer and imageLayer.
 */
package eu.calroren.dianaphoto;

import java.util.ArrayList;

/**
 * Holds only static methods, so callers use it without creating an instance, and every method
 * works only on its arguments and the Filters.FILTERS array.
 */
public class Filter {
    /**
     * Looks up the key by plain array index with no range check of its own, so an id below zero,
     * or at or past the array length, throws ArrayIndexOutOfBoundsException rather than returning
     * a default name.
     */
    public static String nameForId(int id) {
        return Filters.FILTERS[id];
    }

    /**
     * Chains the two lookups. An id outside the array fails in nameForId before forKey runs, while
     * an id whose name has no matching case below comes back as an empty list.
     */
    public static ArrayList<FilterLayers> forId(int id) {
        return forKey(Filter.nameForId(id));
    }

    /** Builds the layers to apply for the given filter key; an unknown key gives an empty list. */
    public static ArrayList<FilterLayers> forKey(String filterKey) {
        // Starts empty so that a key matching no case still returns a non-null list. Cases from
        // savanna onward append to this instance; a few earlier cases first replace it with
        // another empty list, which gives the same result.
        ArrayList<FilterLayers> layers = new ArrayList<>();

        // Scratch list for the cases that build a nested group without declaring their own list:
        // summer_time, black_ink, hawaii and rusty. It is created on every call and only one case
        // runs per call, so entries never carry over between filters or calls.
        ArrayList<FilterLayers> difflayersonly = new ArrayList<>();
        // Shared by several cases for the layer currently being configured; each case assigns it a
        // new FilterLayers before calling any setter on it.
        FilterLayers layer;

        // A String switch compares keys with equals, so a key must match exactly, including case
        // and underscores. A null key throws NullPointerException here instead of reaching
        // default.
        switch (filterKey) {
            // Yields one top-level entry: a group holding photo 1 with no mode and photo 2 with
            // lighten, wrapped by layersLayer without a mode string of its own.
            case "no_filter": {
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(1);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "lighten");

                ArrayList<FilterLayers> lighten = new ArrayList<>();
                lighten.add(bottomLayer);
                lighten.add(topLayer);

                layer = new FilterLayers();
                layer.layersLayer(lighten);
                layers.add(layer);
                break;
            }

            // Same shape as no_filter, differing only in the mode given to photo 2, so a
            // structural change to one usually belongs in the other as well.
            case "ghost": {
                // Replaces the empty list created at the top with another empty one; appending
                // afterwards gives the same result as appending to the original.
                layers = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(1);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "multiply");

                ArrayList<FilterLayers> multiply = new ArrayList<>();
                multiply.add(bottomLayer);
                multiply.add(topLayer);

                layer = new FilterLayers();
                layer.layersLayer(multiply);
                layers.add(layer);
                break;
            }

            // Produces two top-level entries: a group with no mode that holds only a grayscale
            // photo 1, then a lighten group that pairs grayscale photo 2 with an overlay color
            // layer.
            case "silversepia": {
                layers = new ArrayList<>();
                FilterLayers layer1 = new FilterLayers();
                FilterLayers secFilter = new FilterLayers();

                ArrayList<FilterLayers> hardLight = new ArrayList<>();
                ArrayList<FilterLayers> lighten = new ArrayList<>();
                layer1.photoLayer(1);
                layer1.grayscale();
                //mix gray and color
                hardLight.add(layer1);
                // Reassigning layer1 leaves the grayscale photo layer inside hardLight untouched,
                // because the list keeps its own reference to the earlier object.
                layer1 = new FilterLayers();
                layer1.layersLayer(hardLight);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                lighten.add(layer1);

                // secFilter was created at the top of the case but is configured only now. It goes
                // after the grayscale photo 2 layer, and that add order is its only position in
                // the group.
                secFilter.colorLayer(255, 211, 197, 150, "overlay");
                lighten.add(secFilter);
                layer1 = new FilterLayers();
                layer1.layersLayer(lighten, "lighten");

                layers.add(layer1);

                break;

            }
            // Three top-level entries: a group of grayscale photo 1 with no mode, a lighten group
            // of grayscale photo 2, and a single multiply color layer appended after both groups.
            case "silhouette": {
                layers = new ArrayList<>();

                ArrayList<FilterLayers> lighten = new ArrayList<>();
                ArrayList<FilterLayers> divide = new ArrayList<>();

                FilterLayers layer2 = new FilterLayers();
                FilterLayers secFilter = new FilterLayers();

                layer2.photoLayer(1);
                layer2.grayscale();
                lighten.add(layer2);
                secFilter.layersLayer(lighten);
                layers.add(secFilter);

                // Both variables get new instances before photo 2 is configured, so the objects
                // already placed in the lighten list and in layers are not reconfigured.
                secFilter = new FilterLayers();
                layer2 = new FilterLayers();
                layer2.photoLayer(2);
                layer2.grayscale();
                divide.add(layer2);
                secFilter.layersLayer(divide, "lighten");
                layers.add(secFilter);


                // Added at the top level rather than into either group, so its place after both
                // groups comes only from the order of the add calls.
                secFilter = new FilterLayers();
                secFilter.colorLayer(0xff, 0xde, 0xde, 0xde, "multiply");
                layers.add(secFilter);

                break;
            }
            // Everything goes into one group with no group mode: photo 1, the white_bokeh image
            // with no mode, photo 2 in screen, and an overlay color layer.
            case "island": {
                layers = new ArrayList<>();

                ArrayList<FilterLayers> lighten = new ArrayList<>();
                layer = new FilterLayers();
                layer.photoLayer(1);
                lighten.add(layer);

                layer = new FilterLayers();
                layer.imageLayer("white_bokeh");
                lighten.add(layer);

                layer = new FilterLayers();
                layer.photoLayer(2, "screen");
                lighten.add(layer);
                lighten.add(layer);

                layer = new FilterLayers();
                // The only colorLayer call in this file with a sixth argument; every other call
                // passes four or five arguments.
                layer.colorLayer(0xff, 0x60, 0xec, 0xe7, "overlay", 76);
                lighten.add(layer);
                layer = new FilterLayers();
                layer.layersLayer(lighten);
                layers.add(layer);
                break;
            }

            // Two top-level groups. The first holds photo 1 and the grad6 image in darken, with no
            // group mode; the second holds photo 2 and the grad5 image in screen, wrapped in
            // overlay.
            case "hipster": {
                layers = new ArrayList<>();
                ArrayList<FilterLayers> lighten = new ArrayList<>();

                FilterLayers layer1 = new FilterLayers();
                FilterLayers secFilter = new FilterLayers();

                ArrayList<FilterLayers> screen = new ArrayList<>();

                layer1.photoLayer(1);
                lighten.add(layer1);
                secFilter.imageLayer("grad6", "darken");

                lighten.add(secFilter);
                layer1 = new FilterLayers();
                layer1.layersLayer(lighten);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                screen.add(layer1);
                // A new instance is needed because the previous secFilter is already an entry of
                // the lighten list; configuring it again would alter that entry.
                secFilter = new FilterLayers();
                secFilter.imageLayer("grad5", "screen");
                screen.add(secFilter);
                secFilter = new FilterLayers();
                secFilter.layersLayer(screen, "overlay");
                layers.add(secFilter);

                break;

            }

            // Photo 1 appears three times at the top level (plain, then overlay twice), followed
            // by a multiply color layer. Photo 2 repeats that pattern with different color values
            // inside a lighten group.
            case "heartbeats": {
                layers = new ArrayList<>();
                ArrayList<FilterLayers> lighten = new ArrayList<>();

                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay");
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay");
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.colorLayer(0xff, 0xd3, 0x51, 0x51, "multiply");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.colorLayer(0xff, 0x53, 0x8b, 0xbe, "multiply");
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.layersLayer(lighten, "lighten");
                layers.add(layer1);
                break;
            }

            // Photo 1, a grayscale overlay copy of photo 1 and a color layer with no mode sit at
            // the top level. The same three steps on photo 2 form a lighten group, and a rainbow
            // image in overlay is appended last.
            case "throughaprism": {
                layers = new ArrayList<>();
                ArrayList<FilterLayers> lighten = new ArrayList<>();
                FilterLayers layer1 = new FilterLayers();

                layer1.photoLayer(1);
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay");
                layer1.grayscale();
                layers.add(layer1);
                layer1 = new FilterLayers();
                // Uses the four-argument colorLayer with no mode string; the same values are
                // repeated inside the photo 2 group below.
                layer1.colorLayer(100, 0xff, 0xff, 0xff);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.colorLayer(100, 0xff, 0xff, 0xff);
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.layersLayer(lighten, "lighten");
                // grayscale is called on the group layer itself, after layersLayer, and not only
                // on its members; no other case in this file does this.
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("rainbow", "overlay");
                layers.add(layer1);
                break;
            }

            // Grayscale photo 1 and the under image in overlay sit at the top level, followed by a
            // lighten group of grayscale photo 2, once plain and once in overlay.
            case "underhere": {
                layers = new ArrayList<>();
                ArrayList<FilterLayers> lighten = new ArrayList<>();
                FilterLayers layer1 = new FilterLayers();

                layer1.photoLayer(1);
                layer1.grayscale();
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.imageLayer("under", "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                lighten.add(layer1);
                layer1 = new FilterLayers();
                layer1.layersLayer(lighten, "lighten");
                layers.add(layer1);
                break;
            }

            // Flat list with no nested group: photo 2 is added directly at the top level,
            // grayscale and in lighten, after the three photo 1 and image entries.
            case "red_hot": {
                layers = new ArrayList<>();
                FilterLayers layer1 = new FilterLayers();

                layer1.photoLayer(1);
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.imageLayer("layer_3_1", "overlay");
                layers.add(layer1);
                layer1 = new FilterLayers();
                // alpha255(60) gives 153: 60 / 100.0 is 0.6, the float cast makes it about
                // 0.6000000238, multiplying by 255.0 gives about 153.000006, and the int cast
                // truncates to 153.
                layer1.photoLayer(1, "overlay", alpha255(60));
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                layers.add(layer1);
                break;
            }

            // Also flat: photo 1, layer_7_1 in lighten, photo 1 in overlay at alpha 153, grayscale
            // photo 2 in lighten, then layer_7_2 in screen and layer_7_3 in lighten.
            case "hazy": {
                layers = new ArrayList<>();
                FilterLayers layer1 = new FilterLayers();

                layer1.photoLayer(1);
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.imageLayer("layer_7_1", "lighten");
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay", alpha255(60));
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.imageLayer("layer_7_2", "screen");
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.imageLayer("layer_7_3", "lighten");
                layers.add(layer1);
                break;
            }

            // A flat list of eight entries that interleaves two photo 1 layers, two grayscale
            // photo 2 layers and four layer_11 images. The interleaving is kept only by the order
            // of the add calls.
            case "fussy": {
                layers = new ArrayList<>();
                FilterLayers layer1 = new FilterLayers();

                layer1.photoLayer(1);
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay", alpha255(60));
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_11_1", "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                // The one-argument imageLayer passes no mode string, unlike the image layers
                // around it.
                layer1.imageLayer("layer_11_2");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_11_3", "lighten");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_11_4", "overlay");
                layers.add(layer1);
                break;
            }

            // Four top-level layers (grayscale photo 1, grayscale photo 1 in screen, a multiply
            // color and a lighten color) are followed by one overlay group built from photo 2.
            case "savanna": {
                FilterLayers bottomphotolayer = new FilterLayers();
                bottomphotolayer.photoLayer(1);
                bottomphotolayer.grayscale();
                layers.add(bottomphotolayer);

                FilterLayers topphotolayer = new FilterLayers();
                topphotolayer.photoLayer(1, "screen");
                topphotolayer.grayscale();
                layers.add(topphotolayer);

                layer = new FilterLayers();
                layer.colorLayer(255, 231, 181, 27, "multiply");
                layers.add(layer);


                layer = new FilterLayers();
                layer.colorLayer(255, 30, 60, 90, "lighten");
                layers.add(layer);

                // A local group list. coral_reef and sunset build groups with identical contents,
                // so a change meant for all three filters has to be made in each case.
                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(2);
                bottomLayer.grayscale();
                difflayersonly1.add(bottomLayer);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "overlay");
                topLayer.grayscale();
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 255, 173, 129, "multiply");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 6, 0, 92, "lighten");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                // Image names are plain strings; m_layer_1_1 is also used by coral_reef, sunset,
                // message_in_the_bottle and extraterrestial.
                topLayer.imageLayer("m_layer_1_1", "screen");
                difflayersonly1.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.layersLayer(difflayersonly1, "overlay");
                layers.add(bottomLayer);
                break;
            }

            // Grayscale photo 1, grayscale photo 1 in screen and an overlay color make up the top
            // level. A lighten group follows, holding photo 2 plain, photo 2 in multiply and a
            // lighten color; here photo 2 is not made grayscale.
            case "western": {

                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(1);
                bottomLayer.grayscale();
                layers.add(bottomLayer);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(1, "screen");
                topLayer.grayscale();
                layers.add(topLayer);

                layer = new FilterLayers();
                layer.colorLayer(255, 70, 70, 80, "overlay");
                layers.add(layer);

                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();

                topLayer = new FilterLayers();
                topLayer.photoLayer(2);
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.photoLayer(2, "multiply");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 140, 80, 80, "lighten");
                difflayersonly1.add(topLayer);

                // bottomLayer gets a new instance before it becomes the group, so the earlier
                // object stays the first top-level entry.
                bottomLayer = new FilterLayers();
                bottomLayer.layersLayer(difflayersonly1, "lighten");
                layers.add(bottomLayer);
                break;
            }

            // Starts with a four-argument color layer with no mode as the first entry, so photo 1
            // comes second, in overlay.
            case "enlightened": {
                FilterLayers layer1 = new FilterLayers();
                layer1.colorLayer(255, 120, 80, 100);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay");
                layers.add(layer1);


                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                layers.add(layer1);

                // Photo 2 appears twice at the top level, in lighten and then in overlay, with the
                // m_layer_3_1 image added between the two.
                layer1 = new FilterLayers();
                layer1.imageLayer("m_layer_3_1", "overlay");
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                layers.add(layer1);
                break;
            }

            // The first entry is an image with no mode, not a photo. Photo 1 follows in screen and
            // grayscale photo 2 in overlay, then two more images.
            case "looped": {
                FilterLayers layer1 = new FilterLayers();
                layer1.imageLayer("layer_33_1");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(1, "screen");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_33_2", "screen");
                layers.add(layer1);
                layer1 = new FilterLayers();
                layer1.imageLayer("layer_33_3", "overlay");
                layers.add(layer1);
                break;
            }

            // Alternates photo 1 and grayscale photo 2 at the top level twice, with layer_34
            // images between them, and places an overlay color layer just before the last image.
            case "beyond": {
                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_34_1", "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_34_2", "lighten");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 0x24, 0x9a, 0x0d, "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_34_3", "overlay");
                layers.add(layer1);
                break;
            }

            // Grayscale photo 1 with an overlay color and a lighten color form the top level. A
            // lighten group is then built in the shared difflayersonly list, and a final overlay
            // color layer follows it.
            case "summer_time": {
                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 0xdf, 0x8f, 0x31, "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 0x9c, 0x71, 0x9d, "lighten");
                layers.add(layer1);

                // add into difflayersonly

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 0xae, 0x1e, 0x60, "lighten");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 0x63, 0x04, 0x60, "lighten");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.layersLayer(difflayersonly, "lighten");
                layers.add(layer1);

                layer1 = new FilterLayers();
                // Added to layers after the group is appended, so it sits outside the group at the
                // end of the top-level list.
                layer1.colorLayer(255, 0, 0, 0, "overlay");
                layers.add(layer1);
                break;
            }

            // The top level holds grayscale photo 1, a lighten color and m_layer_4_1. The shared
            // difflayersonly list then collects grayscale photo 2, an overlay color, grayscale
            // photo 2 in screen and a second overlay color, wrapped in darken.
            case "black_ink": {

                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 100, 100, 100, "lighten");
                layers.add(layer1);

                layer1 = new FilterLayers();
                // Uses the three-argument form with a null mode string to supply an alpha.
                // alpha255(20) is 51, since 0.2 as a float is about 0.2000000030, and 255 times
                // that truncates to 51.
                layer1.imageLayer("m_layer_4_1", null, alpha255(20));
                layers.add(layer1);


                // add to difflayersonly

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 0, 0, 0, "overlay");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "screen");
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 255, 255, 255, "overlay");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                // rusty builds a similar group, with one more color layer, under the same darken
                // mode.
                layer1.layersLayer(difflayersonly, "darken");
                layers.add(layer1);
                break;
            }

            // Photo 1 appears both at the top level, next to a screen color and a darken color,
            // and inside the first nested group. A second group built from photo 2 and a final
            // image follow.
            case "hawaii": {
                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 150, 90, 90, "screen");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 210, 100, 100, "darken");
                layers.add(layer1);

                // add into diffl
                layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay");
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 160, 40, 80, "lighten");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.layersLayer(difflayersonly, "overlay");
                layers.add(layer1);

                // add into diffl #1
                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                difflayersonly1.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                difflayersonly1.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 40, 50, 90, "screen");
                difflayersonly1.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 90, 210, 110, "darken");
                difflayersonly1.add(layer1);

                layer1 = new FilterLayers();
                layer1.layersLayer(difflayersonly1, "lighten");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("m_layer_5_1", "overlay");
                layers.add(layer1);
                break;
            }

            // Flat list: photo 1 plain and at alpha 153 in overlay, layer_2_1 in overlay,
            // grayscale photo 2 in lighten, then layer_2_2 in overlay.
            case "lazer": {
                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay", alpha255(60));
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_2_1", "overlay");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_2_2", "overlay");
                layers.add(layer1);
                break;
            }

            // The battlefield_light image, with no mode, is the only top-level entry besides the
            // group. Both photos, in grayscale, and battlefield_navy in overlay go into one
            // overlay group.
            case "bonfire": {

                FilterLayers layer1 = new FilterLayers();
                layer1.imageLayer("battlefield_light");
                layers.add(layer1);

                ArrayList<FilterLayers> ss = new ArrayList<>();
                layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layer1.grayscale();
                ss.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                ss.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("battlefield_navy", "overlay");
                ss.add(layer1);

                layer1 = new FilterLayers();
                layer1.layersLayer(ss, "overlay");
                layers.add(layer1);
                break;
            }

            // Seven flat entries: photo 1 plain and at alpha 153 in overlay, layer_5_1 in screen,
            // grayscale photo 2 in lighten and in overlay, then layer_5_2 in darken and layer_5_3
            // in overlay.
            case "candle_light": {

                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(1, "overlay", alpha255(60));
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_5_1", "screen");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "lighten");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "overlay");
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_5_2", "darken");
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.imageLayer("layer_5_3", "overlay");
                layers.add(layer1);
                break;
            }

            // Grayscale photo 1 and a lighten color form the top level. The shared difflayersonly
            // list then holds five photo 2 and color entries, wrapped in darken.
            case "rusty": {
                FilterLayers layer1 = new FilterLayers();
                layer1.photoLayer(1);
                layer1.grayscale();
                layers.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 90, 90, 90, "lighten");
                layers.add(layer1);

                // add into difflayersonly

                layer1 = new FilterLayers();
                layer1.photoLayer(2);
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 120, 60, 0, "overlay");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.photoLayer(2, "screen");
                layer1.grayscale();
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 20, 20, 20, "lighten");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.colorLayer(255, 255, 255, 255, "overlay");
                difflayersonly.add(layer1);

                layer1 = new FilterLayers();
                layer1.layersLayer(difflayersonly, "darken");
                layers.add(layer1);

                break;
            }

            // Same structure and group contents as savanna; only the two top-level color layers
            // differ.
            case "coral_reef": {
                FilterLayers bottomphotolayer = new FilterLayers();
                bottomphotolayer.photoLayer(1);
                bottomphotolayer.grayscale();

                layers.add(bottomphotolayer);

                FilterLayers topphotolayer = new FilterLayers();
                topphotolayer.photoLayer(1, "screen");
                topphotolayer.grayscale();

                layers.add(topphotolayer);

                layer = new FilterLayers();
                layer.colorLayer(255, 27, 195, 231, "multiply");
                layers.add(layer);

                layer = new FilterLayers();
                layer.colorLayer(255, 90, 30, 30, "lighten");
                layers.add(layer);

                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(2);
                bottomLayer.grayscale();
                difflayersonly1.add(bottomLayer);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "overlay");
                topLayer.grayscale();
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 255, 173, 129, "multiply");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 6, 0, 92, "lighten");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.imageLayer("m_layer_1_1", "screen");
                difflayersonly1.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.layersLayer(difflayersonly1, "overlay");
                layers.add(bottomLayer);

                break;
            }

            // Two groups and nothing else. Grayscale photo 1 with a multiply color has no group
            // mode; grayscale photo 2 with a multiply color is wrapped in lighten. pop uses the
            // same layout.
            case "aurora": {

                FilterLayers bottomLayer;
                FilterLayers topLayer;

                // mix grayscale and color
                ArrayList<FilterLayers> difflayersOnly = new ArrayList<>();

                topLayer = new FilterLayers();
                topLayer.photoLayer(1);
                topLayer.grayscale();
                difflayersOnly.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.colorLayer(255, 0, 255, 168, "multiply");
                difflayersOnly.add(bottomLayer);

                topLayer = new FilterLayers();
                topLayer.layersLayer(difflayersOnly);
                layers.add(topLayer);

                // A second list keeps the photo 2 pair out of the photo 1 group built just above.
                ArrayList<FilterLayers> difflayersOnly1 = new ArrayList<>();

                topLayer = new FilterLayers();
                topLayer.photoLayer(2);
                topLayer.grayscale();
                difflayersOnly1.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.colorLayer(255, 222, 222, 222, "multiply");
                difflayersOnly1.add(bottomLayer);

                topLayer = new FilterLayers();
                topLayer.layersLayer(difflayersOnly1, "lighten");
                layers.add(topLayer);
                break;
            }

            // Same structure and group contents as savanna and coral_reef; only the two top-level
            // color layers differ.
            case "sunset": {

                FilterLayers bottomphotolayer = new FilterLayers();
                bottomphotolayer.photoLayer(1);
                bottomphotolayer.grayscale();
                layers.add(bottomphotolayer);

                FilterLayers topphotolayer = new FilterLayers();
                topphotolayer.photoLayer(1, "screen");
                topphotolayer.grayscale();
                layers.add(topphotolayer);

                layer = new FilterLayers();
                layer.colorLayer(255, 231, 133, 27, "multiply");
                layers.add(layer);

                layer = new FilterLayers();
                layer.colorLayer(255, 90, 30, 75, "lighten");
                layers.add(layer);

                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(2);
                bottomLayer.grayscale();
                difflayersonly1.add(bottomLayer);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "overlay");
                topLayer.grayscale();
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 255, 173, 129, "multiply");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 6, 0, 92, "lighten");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.imageLayer("m_layer_1_1", "screen");
                difflayersonly1.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.layersLayer(difflayersonly1, "overlay");
                layers.add(bottomLayer);
                break;
            }

            // Same two-group layout as aurora, with different values for the two multiply color
            // layers.
            case "pop": {

                // mix grayscale and color

                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(1);
                bottomLayer.grayscale();

                difflayersonly1.add(bottomLayer);

                FilterLayers whiteMulti = new FilterLayers();
                whiteMulti.colorLayer(255, 255, 0, 84, "multiply");
                difflayersonly1.add(whiteMulti);

                FilterLayers topLayer = new FilterLayers();
                topLayer.layersLayer(difflayersonly1);
                layers.add(topLayer);

                ArrayList<FilterLayers> difflayersonly2 = new ArrayList<>();

                FilterLayers topLayer2 = new FilterLayers();
                topLayer2.photoLayer(2);
                topLayer2.grayscale();
                difflayersonly2.add(topLayer2);


                topLayer2 = new FilterLayers();
                topLayer2.colorLayer(255, 246, 255, 0, "multiply");
                difflayersonly2.add(topLayer2);

                topLayer2 = new FilterLayers();
                topLayer2.layersLayer(difflayersonly2, "lighten");
                layers.add(topLayer2);

                break;
            }

            // Same layout as savanna, but both the top-level colors and the two color layers
            // inside the overlay group have different values.
            case "message_in_the_bottle": {
                FilterLayers bottomphotolayer = new FilterLayers();
                bottomphotolayer.photoLayer(1);
                bottomphotolayer.grayscale();
                layers.add(bottomphotolayer);

                FilterLayers topphotolayer = new FilterLayers();
                topphotolayer.photoLayer(1, "screen");
                topphotolayer.grayscale();

                layers.add(topphotolayer);

                layer = new FilterLayers();
                layer.colorLayer(255, 231, 147, 27, "multiply");
                layers.add(layer);

                layer = new FilterLayers();
                layer.colorLayer(255, 41, 94, 18, "lighten");
                layers.add(layer);

                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(2);
                bottomLayer.grayscale();
                difflayersonly1.add(bottomLayer);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "overlay");
                topLayer.grayscale();
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 248, 129, 255, "multiply");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 30, 75, 34, "lighten");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.imageLayer("m_layer_1_1", "screen");
                difflayersonly1.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.layersLayer(difflayersonly1, "overlay");
                layers.add(bottomLayer);
                break;
            }

            // Same layout again; the top-level colors and the two color layers inside the group
            // both differ from savanna.
            case "extraterrestial": {
                FilterLayers bottomphotolayer = new FilterLayers();
                bottomphotolayer.photoLayer(1);
                bottomphotolayer.grayscale();
                layers.add(bottomphotolayer);


                FilterLayers topphotolayer = new FilterLayers();
                topphotolayer.photoLayer(1, "screen");
                topphotolayer.grayscale();
                layers.add(topphotolayer);

                layer = new FilterLayers();
                layer.colorLayer(255, 109, 231, 27, "multiply");
                layers.add(layer);

                layer = new FilterLayers();
                layer.colorLayer(255, 73, 18, 94, "lighten");
                layers.add(layer);

                ArrayList<FilterLayers> difflayersonly1 = new ArrayList<>();
                FilterLayers bottomLayer = new FilterLayers();
                bottomLayer.photoLayer(2);
                bottomLayer.grayscale();
                difflayersonly1.add(bottomLayer);

                FilterLayers topLayer = new FilterLayers();
                topLayer.photoLayer(2, "overlay");
                topLayer.grayscale();
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 194, 255, 129, "multiply");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.colorLayer(255, 75, 30, 50, "lighten");
                difflayersonly1.add(topLayer);

                topLayer = new FilterLayers();
                topLayer.imageLayer("m_layer_1_1", "screen");
                difflayersonly1.add(topLayer);

                bottomLayer = new FilterLayers();
                bottomLayer.layersLayer(difflayersonly1, "overlay");
                layers.add(bottomLayer);
                break;
            }

            // Also reached when Filters.FILTERS holds a name with no matching case, which is how
            // forId can return an empty list.
            default:
                break;
        }

        // Every call creates a new list and new layer objects, so a caller may modify or keep the
        // result without affecting later calls.
        return layers;
    }

    /** Converts a percentage to a 0-255 alpha value. */
    private static int alpha255(int percentage) {
        // Computes in double, narrows to float, widens back to double, and the final int cast
        // truncates, so alpha255(50) is 127, not 128. Nothing is clamped: 150 gives 382, and a
        // negative percentage gives a negative value.
        return (int) (255.0 * (float) (percentage / 100.0));
    }
}
