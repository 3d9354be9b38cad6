/*
 * Builds the settings rows as a map from SETTINGS_ key to DianaSetting. Each row holds a drawable
 * name, a title read from resources, whether it is a switch, the switch's default and an optional
 * link. Const.isSettingOn falls back to the default found here when the stored prefs hold no
 * value, so these defaults decide how a fresh install behaves.
 */
package eu.calroren.dianaphoto;

import android.content.Context;

import java.util.HashMap;

/**
 * The rows of the settings panel by key: switches with their default, and links.
 */
public class DianaSettings {

    /**
     * Each call builds a new map of 13 rows and looks up all 13 titles, with nothing cached, so a
     * change made through setIsSwitch lives only in the map it was made on. A key absent from this
     * map makes Const.isSettingOn throw NullPointerException.
     */
    public static HashMap<String, DianaSetting> getInstance(Context context) {
        HashMap<String, DianaSetting> settings = new HashMap<>();
        // The arguments are drawable suffix, title string, is a switch, default value and link.
        // Watermark and the two shake switches start on, while HD and save original start off, so
        // Const.getPicWH gives 640 until HD is switched on.
        settings.put("SETTINGS_watermark", new DianaSetting(context, "watermark", R.string.TXT_SETTINGS_WATERMARK, true, true, null));
        settings.put("SETTINGS_hd", new DianaSetting(context, "hd", R.string.TXT_SETTINGS_HD, true, false, null));
        // Premium and hot stuff are rows without a switch or a link.
        settings.put("SETTINGS_diana_premium", new DianaSetting(context, "premium", R.string.TXT_SETTINGS_DIANA_PREMIUM, false, false, null));
        settings.put("SETTINGS_save_original", new DianaSetting(context, "save_original", R.string.TXT_SETTINGS_SAVE_ORIGINAL, true, false, null));
        settings.put("SETTINGS_shake_filters", new DianaSetting(context, "shake_filters", R.string.TXT_SETTINGS_SHAKE_FILTERS, true, true, null));
        settings.put("SETTINGS_shake_photos", new DianaSetting(context, "shake_photos", R.string.TXT_SETTINGS_SHAKE_PHOTOS, true, true, null));
        settings.put("SETTINGS_hot_stuff", new DianaSetting(context, "hot_stuff", R.string.TXT_SETTINGS_HOT_STUFF, false, false, null));
        // Each of the six rows from here on carries a link, and none of them is a switch.
        settings.put("SETTINGS_sm_instagram", new DianaSetting(context, "instagram", R.string.TXT_SETTINGS_SM_INSTAGRAM, false, false, "samplephotoaccount"));
        settings.put("SETTINGS_sm_facebook", new DianaSetting(context, "facebook", R.string.TXT_SETTINGS_SM_FACEBOOK, false, false, "https://www.facebook.com/samplephotoaccount"));
        settings.put("SETTINGS_sm_twitter", new DianaSetting(context, "twitter", R.string.TXT_SETTINGS_SM_TWITTER, false, false, "samplephotoaccount"));
        settings.put("SETTINGS_support", new DianaSetting(context, "support", R.string.TXT_SETTINGS_SUPPORT, false, false, "http://hotstuff.example/support"));
        settings.put("SETTINGS_rate", new DianaSetting(context, "rate", R.string.TXT_SETTINGS_RATE, false, false, "market://details?id=eu.calroren.dianaphoto"));
        settings.put("SETTINGS_privacy_policy", new DianaSetting(context, "privacy_policy", R.string.TXT_SETTINGS_PRIVACY_POLICY, false, false, "http://hotstuff.example/privacy-policy"));
        return settings;
    }

    public static class DianaSetting {
        /**
         * The only field that can change after construction, through setIsSwitch.
         */
        private boolean isSwitch;
        private final boolean defaultSwitchValue;
        private final String icon, title, link;

        DianaSetting(Context context, String icon, int title, boolean isSwitch, boolean defaultSwitchValue, String link) {
            this.icon = icon;
            // The title is looked up once, in the resources of the context given, so it keeps that
            // language for the life of the map.
            this.title = context.getString(title);
            this.isSwitch = isSwitch;
            this.defaultSwitchValue = defaultSwitchValue;
            this.link = link;
        }

        public boolean isSwitch() {
            return isSwitch;
        }

        public void setIsSwitch(boolean isSwitch) {
            this.isSwitch = isSwitch;
        }

        public boolean defaultSwitchValue() {
            return defaultSwitchValue;
        }

        /**
         * The row's icon, the drawable diana_menu_icon_ followed by this name.
         */
        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        /**
         * An Instagram or Twitter user name, or a URL; null for rows that open no link.
         */
        public String getLink() {
            return link;
        }
    }
}
