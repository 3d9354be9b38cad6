package com.beltavel.android;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class BeltavelImageHelper {
    /**
     * Adds a MediaStore row whose DATA column is the file path. Returns the new content Uri, or
     * null if the insert fails.
     */
    public static Uri getUriFromAddingFileToContentMediaProvider(Context context, File file) {
        ContentValues content = new ContentValues();
        content.put(MediaStore.Images.ImageColumns.DATA, file.toString());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
    }

    /**
     * Shorter side divided by 640, truncated, never below 1. E.g. 4000x3000 gives 4. The decoder
     * rounds values that are not powers of two down to one.
     */
    public static int calculateInSampleSize(String src, Context context, BitmapFactory.Options options, int reqSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        Log.d("", "SIZE :: " + width + "x" + height);

        // The shorter side is scaled relative to a fixed 640 px
        float f = 640f;
        int inSampleSize = 1;

        if (width > height) {
            inSampleSize = (int)(height / f);
        } else {
            inSampleSize = (int)(width / f);
        }
        if (inSampleSize <= 1) { inSampleSize = 1; }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromPath(Context context, String path, int reqSize) {
        Bitmap rBitmap;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size into outWidth and outHeight. No pixels are allocated, and the call
        // returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize("GALLERY", context, options, reqSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Null when the file cannot be decoded.
        rBitmap = BitmapFactory.decodeFile(path, options);

        return rBitmap;
    }

    /**
     * 1 if both sides fit. Otherwise 2 to the power ceil(log2(longer side / reqWidth)), e.g. 4000
     * against 1000 gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height <= reqHeight && width <= reqWidth) {
            return 1;
        }

        // Power of two that brings the larger side down towards reqWidth
        return (int) Math.pow(2.0,
                (int) Math.ceil(Math.log((double) reqWidth / Math.max(height, width)) / Math.log(0.5)));
    }

    public static Bitmap decodeSampledBitmapFromByteArray(Context context, byte[] src,  int reqSize) {
        Bitmap rBitmap;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A null array throws here.
        BitmapFactory.decodeByteArray(src, 0, src.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize("CAMERA", context, options, reqSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        rBitmap = BitmapFactory.decodeByteArray(src, 0, src.length, options);

        return rBitmap;
    }
}
