/*
 * Builds a caption string of hashtags for a photo filter. The fixed app tags always come first,
 * followed by one tag chosen by filter name. Callers holding a numeric filter id go through
 * hashtagsForFilterId, which resolves the name with Filter.nameForId and then uses the same
 * switch.
 */
package eu.calroren.dianaphoto;

public class Hashtags {
	public static String hashtagsForFilterId(final int id) {
		return hashtagsForFilter(Filter.nameForId(id));
	}
	/**
	 * Matching is exact and case-sensitive. A null name throws NullPointerException at the switch,
	 * because a String switch calls hashCode.
	 */
	public static String hashtagsForFilter(final String name) {
		String ret = appHashtags();
		switch (name) {
			case "no_filter":
				ret += " #nofilter";
				break;
			case "ghost":
				ret += " #ghost";
				break;
			case "silhouette":
				ret += " #silhouette";
				break;
			case "island":
				ret += " #island";
				break;
			case "silversepia":
				ret += " #silversepia";
				break;
			case "hipster":
				ret += " #hipster";
				break;
			case "heartbeats":
				ret += " #heartbeats";
				break;
			case "throughaprism":
				ret += " #throughaprism";
				break;
			case "underhere":
				ret += " #underhere";
				break;
			// A tag does not always equal its key: "red_hot" becomes "#redhot", while "black_ink"
			// keeps its underscore.
			case "red_hot":
				ret += " #redhot";
				break;
			case "hazy":
				ret += " #hazy";
				break;
			case "fussy":
				ret += " #fussy";
				break;
			case "savanna":
				ret += " #savanna";
				break;
			case "western":
				ret += " #western";
				break;
			case "enlightened":
				ret += " #enlightened";
				break;
			case "looped":
				ret += " #looped";
				break;
			case "beyond":
				ret += " #beyond";
				break;
			case "summer_time":
				ret += " #summertime";
				break;
			case "black_ink":
				ret += " #black_ink";
				break;
			case "hawaii":
				ret += " #hawaii";
				break;
			case "lazer":
				ret += " #lazer";
				break;
			case "bonfire":
				ret += " #bonfire";
				break;
			case "candle_light":
				ret += " #candlelight";
				break;
			case "rusty":
				ret += " #rusty";
				break;
			case "hurry":
				ret += " #hurryupweareonfire";
				break;
			case "zombie":
				ret += " #zombieapocalypse";
				break;
			case "morningblues":
				ret += " #morningblues";
				break;
			case "fruitpunch":
				ret += " #fruitpunch";
				break;
			case "dreamland":
				ret += " #dreamland";
				break;
			case "vhs":
				ret += " #vhs";
				break;
			case "unicornschoice":
				ret += " #unicornschoice";
				break;
			case "seapunk":
				ret += " #seapunk";
				break;
			case "glittermama":
				ret += " #glittermama";
				break;
			// An unmatched name adds only a single space, so the result is the app tags plus a
			// trailing space.
			default:
				ret += " ";
				break;
		}
		return ret;
	}
	/**
	 * The result is a constant, and every string from hashtagsForFilter begins with it.
	 */
	public static String appHashtags() {
		return "@samplephotoaccount #dianaphotoapp #dianaphoto #diana #doubleexposure #android #photoApp #myedit #like #instaphoto";
	}
}
