package eu.calroren.dianaphoto;

import java.util.Arrays;

/**
 * The filter keys in the order the swipes and the grid show them; a filter's id is its index here.
 */
public class Filters {
    public static final String[] FILTERS = {
            "no_filter", "ghost", "silversepia", "silhouette", "island", "hipster", "heartbeats",
            "throughaprism", "underhere", "red_hot", "hazy", "fussy", "savanna", "western",
            "enlightened", "looped", "beyond", "summer_time", "black_ink", "hawaii", "lazer",
            "bonfire", "candle_light", "rusty", "coral_reef", "aurora", "sunset", "pop",
            "message_in_the_bottle", "extraterrestial"
    };

    /**
     * The premium filters: shared only by premium users and locked in the grid while free.
     */
    private static final String[] PRO = {
            "coral_reef", "aurora", "sunset", "pop", "message_in_the_bottle", "extraterrestial"
    };

    public static int count() {
        return FILTERS.length;
    }

    public static boolean isPro(String name) {
        return Arrays.asList(PRO).contains(name);
    }
}
