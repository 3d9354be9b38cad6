package eu.calroren.dianaphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.beltavel.android.BeltavelImageHelper;
import com.beltavel.android.BeltavelRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photos shared by the screens: the two square photos, the compositions merged from them (A
 * and B for either photo on top, L and R for the previous and next filter), and the Uri of the
 * last saved composition, null until it is saved again.
 */
public class DianaImg {
    public static Bitmap squarePhoto1, squarePhoto2;
    public static Bitmap mergedComp, mergedCompA, mergedCompB, mergedCompLA, mergedCompLB, mergedCompRA, mergedCompRB;
    public static Uri mergedCompUri;

    /**
     * With "save original" on, stores the camera's original photo as a JPEG in Pictures/Diana Photo
     * and adds it to the MediaStore.
     */
    public static void saveOriginal(Context context, Bitmap original) {
        if (!Const.isSettingOn(context, "SETTINGS_save_original")) return;

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Diana Photo");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, "diana_photo_" + BeltavelRoot.getCurrentTime() + ".jpg");

        try (FileOutputStream fOut = new FileOutputStream(file)) {
            original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        BeltavelImageHelper.getUriFromAddingFileToContentMediaProvider(context, file);
    }
}
