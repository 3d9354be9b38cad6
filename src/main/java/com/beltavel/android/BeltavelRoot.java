/*
 * Static helpers: text sizes taken from dimension resources, drawables and strings looked up by
 * name at run time, the current day of the week, and a timestamp string for the current time.
 */
package com.beltavel.android;

import android.content.Context;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BeltavelRoot {
    /**
     * getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX stops the size being scaled
     * for density a second time.
     */
    public static void setTextSize(Context context, TextView tv, int dimenRes) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(dimenRes));
    }

    public static void setTextSize(Context context, EditText et, int dimenRes) {
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(dimenRes));
    }

    /**
     * The name is lowercased before lookup; getIdentifier returns 0 when nothing matches, and the
     * view then keeps its current drawable.
     */
    public static void setImageDrawable(Context context, ImageButton imageButton, String sName) {
        int resId = context.getResources().getIdentifier(sName.toLowerCase(), "drawable", context.getPackageName());
        if (resId > 0) {
            imageButton.setImageDrawable(context.getResources().getDrawable(resId));
        }
    }
    public static void setImageDrawable(Context context, ImageView imageView, String sName) {
        int resId = context.getResources().getIdentifier(sName.toLowerCase(), "drawable", context.getPackageName());
        if (resId > 0) {
            imageView.setImageDrawable(context.getResources().getDrawable(resId));
        }
    }

    /**
     * A missing name yields an empty string; unlike the drawable lookups, the name is not
     * lowercased.
     */
    public static String getResString(Context context, String sName) {
        int resId = context.getResources().getIdentifier(sName, "string", context.getPackageName());
        String returnString;
        if (resId > 0) {
            returnString = context.getResources().getString(resId);
        } else {
            returnString = "";
        }
        return returnString;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
     */
    public static int getDayNum() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static String getCurrentTime() {
        String dateTime = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        dateTime = sdf.format(c.getTime());

        return dateTime;
    }
}
