/*
 * Covers how a side gets its photo. A tap on a strip quarter starts either the gallery picker or
 * DianaCamActivity for a result, which is then handed back to the main activity with
 * receiveResult. A gallery photo goes through the crop view, where the square that was dragged
 * becomes a 640 by 640 photo. A camera shot comes back already square. Either way the new photo
 * ends up in DianaImg.squarePhoto1, shown in iv1, with mergedComp rebuilt. Separate tests cover
 * the preview's orientation, the camera being got again, and a refused camera permission.
 */
package eu.calroren.dianaphoto;

import static eu.calroren.dianaphoto.Host.assertColor;
import static eu.calroren.dianaphoto.Host.field;
import static eu.calroren.dianaphoto.Host.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;

import com.beltavel.android.BeltavelCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs 5 and 6: a side's photo from the gallery or the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Each test launches the activity into this field before tapQuarter reads it.
     */
    DianaActivity activity;

    @Before
    public void setUp() {
        Host.boot();
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the quarter of the photo strip: 0 and 2 open the camera, 1 and 3 the gallery. */
    ShadowActivity.IntentForResult tapQuarter(int quarter) {
        // Quarter q's centre lies at (2q+1)/8 of the screen width, for example 3/8 for quarter 1;
        // the drag starts and ends at that same value, so it acts as a tap.
        Host.drag(MainScreenTest.strip(activity), DianaLays.scrW * (2 * quarter + 1) / 8f, DianaLays.scrW * (2 * quarter + 1) / 8f);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void aGalleryPhotoIsRotatedByItsExifCroppedWhereTheSquareIsDraggedAndMerged() throws Exception {
        activity = Host.launch();
        Bitmap before = DianaImg.mergedComp;
        File landscape = Host.photo("landscape", 400, 200, Color.RED, Color.BLUE);
        ExifInterface exif = new ExifInterface(landscape.getPath());
        // The orientation tag of 90 turns the 400 by 200 file upright, 200 wide and 400 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Host.gallery(landscape);

        ShadowActivity.IntentForResult picker = tapQuarter(1);
        // Request code 1 is the gallery; the camera uses 2.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, DianaActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // Upright, the photo is red above blue; the square starts on its middle and is dragged 50 px down.
        BeltavelCropView crop = field(activity, "cropV");
        // Child 2 of the crop view is dragged from (100,100) to (100,150), and child 1 is then
        // clicked to accept the crop.
        Host.drag(crop.getChildAt(2), 100, 100, 100, 150);
        crop.getChildAt(1).performClick();
        Host.wait(1000);

        assertNull(field(activity, "cropV"));
        // The square is scaled to 640, so row 50 falls in the red above the square's colour
        // boundary and row 300 in the blue below it.
        assertEquals(640, DianaImg.squarePhoto1.getWidth());
        assertEquals(640, DianaImg.squarePhoto1.getHeight());
        assertColor(Color.RED, DianaImg.squarePhoto1.getPixel(320, 50));
        assertColor(Color.BLUE, DianaImg.squarePhoto1.getPixel(320, 300));
        assertSame(DianaImg.squarePhoto1, shown(field(activity, "iv1")));
        // The merge made a new composition, so mergedComp is a different bitmap.
        assertNotSame(before, DianaImg.mergedComp);

        // A row whose file is no image is told, and the photo stays.
        File note = new File(activity.getCacheDir(), "note.jpg");
        // A file holding plain text is given for the same gallery row, so decoding it fails.
        Files.write(note.toPath(), "no image".getBytes());
        Host.gallery(note);
        picker = tapQuarter(1);
        shadowOf(activity).receiveResult(picker.intent, DianaActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The failed decode shows a toast, opens no crop view and leaves the earlier squarePhoto1
        // on screen.
        assertEquals("Could not load image :(", ShadowToast.getTextOfLatestToast());
        assertNull(field(activity, "cropV"));
        assertSame(DianaImg.squarePhoto1, shown(field(activity, "iv1")));
    }

    @Test
    public void aCameraShotComesBackSquareRotatedMirroredForTheFrontCameraAndMerged() throws Exception {
        // The camera, flash and front camera are all declared present, so the fragment's flash and
        // front-back buttons are live.
        Host.grant(Manifest.permission.CAMERA);
        PackageManager features = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(features).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(features).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(features).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        activity = Host.launch();
        // Saving originals is on, so the shot is also written to the pictures folder, which is
        // checked at the end.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("SETTINGS_save_original", true).commit();
        Bitmap before = DianaImg.mergedComp;

        ShadowActivity.IntentForResult camera = tapQuarter(0);
        // Quarter 0 starts the camera with request code 2.
        assertEquals(2, camera.requestCode);
        DianaCamActivity screen = Robolectric.buildActivity(DianaCamActivity.class, camera.intent).setup().get();
        CameraFragment fragment = (CameraFragment) screen.getSupportFragmentManager().getFragments().get(0);

        // The default camera's largest picture size, and a screen-wide preview of the same ratio.
        CamSurfaceView preview = field(fragment, "camV");
        // 800 by 600 and 640 by 480 share the 4:3 ratio, so the preview is 4/3 of the screen width
        // tall; on a 720 px wide screen that is 960.
        assertEquals(800, preview.camPicW);
        assertEquals(600, preview.camPicH);
        assertEquals(640, preview.camPrevW);
        assertEquals(480, preview.camPrevH);
        assertEquals(DianaLays.scrW * 4 / 3, preview.getLayoutParams().height);

        ImageButton flash = fragment.getView().findViewById(R.id.flashB);
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF};
        // Each click steps through on, auto and off and saves the next state as (i+1) % 3, giving
        // 1, 2 and then 0.
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], ((Camera) field(fragment, "cam")).getParameters().getFlashMode());
            assertEquals((i + 1) % 3, Const.getAppPrefs(activity).getInt("camFlashState", -1));
        }

        // Back from the front camera, the flash is on again; a camera opened anew starts with its flash off.
        flash.performClick();
        // The back camera's parameters are set to off after switching away; coming back still
        // gives flash on, so the mode comes from the saved state and not from those parameters.
        Camera.Parameters back = ((Camera) field(fragment, "cam")).getParameters();
        View frontBack = fragment.getView().findViewById(R.id.frontBackB);
        frontBack.performClick();
        back.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        frontBack.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, ((Camera) field(fragment, "cam")).getParameters().getFlashMode());

        // On the front camera, the flash button is disabled and dimmed to 0.4 alpha, and the front
        // choice is saved.
        frontBack.performClick();
        assertFalse(flash.isEnabled());
        assertEquals(0.4f, flash.getAlpha(), 0.01f);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Const.getAppPrefs(activity).getBoolean("camFrontState", false));

        byte[] jpeg = Files.readAllBytes(Host.photo("shot", 800, 600, Color.RED, Color.GREEN).toPath());
        // The shot goes straight to the fragment's picture callback, which finishes the camera
        // screen with RESULT_OK; the result is then passed on to the main activity.
        fragment.mPictureCallback.onPictureTaken(jpeg, null);
        assertTrue(screen.isFinishing());
        assertEquals(DianaCamActivity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(camera.intent, DianaCamActivity.RESULT_OK, null);
        Host.wait(1000);

        // The sensor's left side turns to the top, and the front camera mirrors it to the bottom.
        assertEquals(640, DianaImg.squarePhoto1.getWidth());
        assertColor(Color.GREEN, DianaImg.squarePhoto1.getPixel(320, 40));
        assertColor(Color.RED, DianaImg.squarePhoto1.getPixel(320, 600));
        assertSame(DianaImg.squarePhoto1, shown(field(activity, "iv1")));
        assertNotSame(before, DianaImg.mergedComp);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Diana Photo");
        // Exactly one file in Pictures/Diana Photo: the original, kept because of the setting
        // above.
        assertEquals(1, saved.listFiles().length);
    }

    @Test
    public void thePreviewTurnsAgainstTheDisplayAndGetsACameraAgainWhenItsSurfaceIsMadeAgain() {
        // With the display turned 90 degrees, sizing the surface to 360 by 480 sets the camera's
        // display orientation to 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CamSurfaceView preview = new CamSurfaceView(RuntimeEnvironment.getApplication(), Camera.open());
        SurfaceHolder holder = preview.getHolder();
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 360, 480);
        assertEquals(0, shadowOf((Camera) field(preview, "cam")).getDisplayOrientation());

        // After the surface is destroyed and made again, the view holds a camera that is not
        // released and is previewing.
        preview.surfaceDestroyed(holder);
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 360, 480);
        assertFalse(shadowOf((Camera) field(preview, "cam")).isReleased());
        assertTrue(shadowOf((Camera) field(preview, "cam")).isPreviewing());
    }

    @Test
    public void withTheCameraPermissionRefusedTheMainScreenToastsIt() {
        activity = Host.launch();
        ShadowActivity.IntentForResult camera = tapQuarter(2);
        DianaCamActivity screen = Robolectric.buildActivity(DianaCamActivity.class, camera.intent).setup().get();
        // Without the camera permission, the camera screen asks for it first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // Refusing finishes the camera screen; its result code and intent are forwarded to the
        // main activity, which shows the toast, and the camera screen has no view with id lay.
        Host.answerPermissions(screen, false);
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(camera.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("No camera permission", ShadowToast.getTextOfLatestToast());
        assertNull(screen.findViewById(R.id.lay));
    }
}
