package eu.calroren.dianaphoto;

import android.content.Context;
import android.content.SharedPreferences;

public class Const {
    /**
     * The store's public key for in-app billing, in parts that are joined with "a" from index 1
     * on. The key is not in the sources: this placeholder verifies no purchase.
     */
    public static final String[] SETUP_IAP_APP_KEY = {"SETUP_IAP_APP_KEY", "YOUR_IAP_PUBLIC_KEY"};

    /**
     * The prefs DianaActivity keeps as appPrefs: the last filter, and the camera's flash and facing.
     */
    public static SharedPreferences getAppPrefs(Context context) {
        return context.getSharedPreferences("UserPref", Context.MODE_PRIVATE);
    }

    /**
     * The side of a square photo: 1536 with the HD setting on, else 640, as DianaActivity.hd() gives.
     */
    public static int getPicWH(Context context) {
        return isSettingOn(context, "SETTINGS_hd") ? 1536 : 640;
    }

    /**
     * A settings switch, read where DianaActivity writes it: in its getPreferences file.
     */
    static boolean isSettingOn(Context context, String setting) {
        return context.getSharedPreferences(DianaActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getBoolean(setting, DianaSettings.getInstance(context).get(setting).defaultSwitchValue());
    }
}
