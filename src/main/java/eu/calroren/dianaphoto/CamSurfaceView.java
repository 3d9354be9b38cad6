/*
 * A SurfaceView that drives a Camera preview from its surface callbacks. When the surface changes,
 * it opens a camera if none is held and stops any running preview. It then sets the display
 * orientation from the screen rotation, applies the picture and preview sizes from its public
 * fields, binds the surface and starts the preview. When the surface is destroyed, it stops and
 * releases the camera. The size fields must be set before the surface is first changed.
 */
package eu.calroren.dianaphoto;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public class CamSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private Camera cam;
    private SurfaceHolder camH;
    /**
     * Records whether a preview is running; it is first set in surfaceCreated, which the holder
     * calls before surfaceChanged.
     */
    private Boolean camPrev;
    private Context ctx;
    public int camPrevW;
    public int camPrevH;
    public int camPicW;
    public int camPicH;

    public CamSurfaceView(Context context, Camera camera){
        super(context);
        this.ctx = context;
        this.cam = camera;
        this.camH = getHolder();
        camH.addCallback(this);
        camH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.camPrev = false;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if(this.cam==null){
            this.cam = Camera.open();
        }

        // A running preview is stopped before setParameters changes its size, then restarted
        // below.
        if(this.camPrev){
            this.cam.stopPreview();
        }

        Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int camOri;
        switch (display.getRotation()) {
            case Surface.ROTATION_0: camOri = 0;
                break;
            case Surface.ROTATION_90: camOri = 90;
                break;
            case Surface.ROTATION_180: camOri = 180;
                break;
            case Surface.ROTATION_270: camOri = 270;
                break;
            default: camOri = 0;
        }

        // Display rotation is turned into degrees and subtracted from 90, e.g. ROTATION_0 gives 90 and
        // ROTATION_270 gives 180.
        camOri = (90-camOri+360)%360;
        this.cam.setDisplayOrientation(camOri);

        Camera.Parameters camParms = this.cam.getParameters();
        // These sizes come from the public fields; CameraFragment fills them from sizes the camera
        // listed as supported before adding this view.
        camParms.setPictureSize(this.camPicW , this.camPicH);
        camParms.setPreviewSize(this.camPrevW , this.camPrevH);
        this.cam.setParameters(camParms);

        try {
            this.cam.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }


        this.cam.startPreview();
        this.camPrev = true;

    }



    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.camPrev = false;
        // The camera is released here, and surfaceChanged opens one again when the surface is
        // made again.
        this.cam.stopPreview();
        this.cam.release();
        this.cam = null;
    }


}
