/*
 * Runs a camera capture screen. onResume reads the saved flash mode and front/back choice, checks
 * the device's camera features and opens a camera through camSetup. camSetup picks picture and
 * preview sizes and places a CamSurfaceView sized for the preview, and onPause releases it again.
 * The shoot button starts a capture whose callback crops the photo to a square, rotates it, stores
 * it in one of two static DianaImg slots and finishes the activity with RESULT_OK. The flash and
 * front/back buttons change state kept in the app preferences, and front/back rebuilds the camera
 * through camSetup.
 */
package eu.calroren.dianaphoto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltavel.android.BeltavelImageHelper;

import java.util.List;

public class CameraFragment extends Fragment implements View.OnClickListener {

    private Camera cam;
    private boolean camOK;
    private boolean camFlashOK;
    private boolean camFrontOK;

    /**
     * Flash mode index: 0 off, 1 on, 2 auto, as applied in setupFlashB and cycled in onClick.
     */
    private int camFlashState;
    /**
     * Boxed and null until onResume loads it; true makes camSetup try the front camera first.
     */
    private Boolean camFrontState;

    private FrameLayout camVBox;
    private CamSurfaceView camV;

    private boolean camDidSetup = true;


    private ImageButton shootB;

    private ImageButton flashB;

    private ImageButton frontBackB;


    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        this.shootB = (ImageButton) view.findViewById(R.id.shootB);
        this.shootB.setOnClickListener(this);
        this.flashB = (ImageButton) view.findViewById(R.id.flashB);
        this.flashB.setOnClickListener(this);

        this.frontBackB = (ImageButton) view.findViewById(R.id.frontBackB);
        this.frontBackB.setOnClickListener(this);

        RelativeLayout lay = (RelativeLayout) view.findViewById(R.id.lay);
        this.camVBox = new FrameLayout(getContext());
        lay.addView(this.camVBox);


        LinearLayout camUI = (LinearLayout) view.findViewById(R.id.camUI);
        // Example: with scrW 1080 and scrH 1920 the control bar is 1080 by 840, pinned to the
        // bottom. bringToFront keeps it drawn over the preview box added just before.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DianaLays.scrW, DianaLays.scrH - DianaLays.scrW);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        camUI.setLayoutParams(params);
        camUI.bringToFront();

    }


    @Override
    public void onResume() {
        super.onResume();


        /* getting flash mode from prefs */
        this.camFlashState = Const.getAppPrefs(getContext()).getInt("camFlashState", 0);


        /* getting camera setup from prefs */
        this.camFrontState = Const.getAppPrefs(getContext()).getBoolean("camFrontState", false);


        // The preferences are read before camSetup because camSetup picks front or back from
        // camFrontState, and setupFlashB runs last because it needs the opened camera.
        PackageManager pm = getActivity().getPackageManager();

        /* checking, if camera is available */
        this.camOK = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        /* checking, if camera has a flash */
        this.camFlashOK = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        /* checking, if camera has a front camera */
        this.camFrontOK = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);




        // The flash button is disabled and dimmed while the front camera is selected, matching the
        // check in onClick.
        if(this.camFlashOK){
            flashB.setEnabled(!this.camFrontState);
            flashB.setAlpha(flashB.isEnabled() ? 1.0f : 0.4f);
        }


        /* creating an instance of the camera */
        if(this.camOK){
            this.camSetup();
        }


        /* setting up the flash button image based on the mode */
        this.setupFlashB();

    }


    @Override
    public void onPause() {
        super.onPause();
        this.releaseCam();
    }


    /**
     * On the first call cam and camV are null, so the first statement throws and the catch skips
     * the rest. The surface callback is removed before the view, so
     * CamSurfaceView.surfaceDestroyed does not stop and release the camera again after this method
     * releases it.
     */
    private void releaseCam(){
        try {
            this.cam.stopPreview();
            this.cam.setPreviewCallback(null);
            this.camV.getHolder().removeCallback(this.camV);
            this.camVBox.removeView(this.camV);
            this.camV = null;
            this.cam.release();
            this.cam = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void camSetup(){
        if(camOK){

            this.releaseCam();

            try {

                // If opening the front camera throws, cam stays null and the back camera is opened
                // instead.
                if(this.camFrontState){
                    try {
                        this.cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                if(this.cam==null){
                    this.cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                }


                Camera.Parameters camSetup = this.cam.getParameters();

                List<Camera.Size> camPics = camSetup.getSupportedPictureSizes();
                List<Camera.Size> camViews = camSetup.getSupportedPreviewSizes();

                Camera.Size camSize;
                int camItems;
                int camItem;

                int camMaxPicW = 0;
                int camMaxPicH= 0;
                int camOptPicW = 0;
                int camOptPicH = 0;

                // width of the previously listed picture size
                int camPrevPicW = 0;

                // The first pass finds the largest-area picture size. camPrevPicW ends up holding
                // the last entry's width, which the second pass compares with its first entry.
                camItems = camPics.size();
                for(camItem = 0; camItem < camItems; camItem++){
                    camSize = camPics.get(camItem);
                    camPrevPicW = camSize.width;
                    if(camSize.width *camSize.height > camMaxPicW * camMaxPicH){
                        camMaxPicW = camSize.width ;
                        camMaxPicH = camSize.height;
                    }
                }


                // The second pass takes sizes at least Const.getPicWH on both sides whose ratio
                // equals the largest size's ratio exactly. A size is taken when it is narrower
                // than the entry before it or while the current choice is still below that
                // minimum. Example, list largest first, minimum 1000: 4000x3000, 2048x1536,
                // 1280x960, 640x480 yields 1280x960.
                for(camItem = 0; camItem < camItems; camItem++){
                    camSize = camPics.get(camItem);

                    int camW = camSize.width ;
                    int camH = camSize.height;

                    // Reached only when every size so far had zero area; the current size then
                    // becomes both maximum and choice.
                    if(camMaxPicW <= 0){
                        camOptPicW = camW;
                        camMaxPicW = camW;

                        camOptPicH = camH;
                        camMaxPicH = camH;
                    }


                    if(camW >= Const.getPicWH(getContext()) &&
                            camH >= Const.getPicWH(getContext()) ){
                        float camPicProp = (float) camW / (float) camH;
                        float camMaxPicProp = (float) camMaxPicW / (float) camMaxPicH;
                        Log.d("__CAMERA PICTURE__", camPicProp + " " + camMaxPicProp);
                        if(((camW < camPrevPicW)
                        || (camOptPicW < Const.getPicWH(getContext())
                        || camOptPicH < Const.getPicWH(getContext())))

                        && camPicProp == camMaxPicProp){
                            camOptPicW = camW;
                            camOptPicH = camH;


                        }


                    }

                    Log.d("__CAMERA PICTURE__", "::" + camItem + ":: W::" +  camW + " H::" + camH);
                    camPrevPicW = camW;
                }

                // When no size qualified, the largest picture size is used.
                if(camOptPicW == 0 || camOptPicH == 0){
                    camOptPicW = camMaxPicW;
                    camOptPicH = camMaxPicH;
                }


                float camOptPicProp = (float) camOptPicW / (float) camOptPicH;


                Log.d("__CAMERA PICTURE__", "MAX :: W::" + camMaxPicW + " H::" + camMaxPicH + " prop: " + (float) camMaxPicW / (float) camMaxPicH);
                Log.d("__CAMERA PICTURE__", "OPT :: W::" + camOptPicW + " H::" + camOptPicH + " prop: " + camOptPicProp);




                int camMaxW = 0;
                int camMaxH = 0;
                int camOptW = 0;
                int camOptH = 0;

                camItems = camViews.size();
                // The preview is the largest size whose ratio exactly equals the chosen picture's
                // ratio, or the largest preview overall when none matches.
                for(camItem = 0; camItem < camItems; camItem++){

                    camSize = camViews.get(camItem);
                    int camW = camSize.width ;
                    int camH = camSize.height;

                    if(camW * camH > camMaxW * camMaxH){
                        camMaxW = camW;
                        camMaxH = camH;
                    }

                    if((float) camW / (float) camH == camOptPicProp){
                        if(camW * camH > camOptW * camOptH){
                            camOptW = camW;
                            camOptH = camH;
                        }
                    }


                    Log.d("__CAMERA PREVIEW__", "::" + camItem + ":: W::" +  camW + " H::" + camH);
                }

                if(camOptW == 0 || camOptH == 0){
                    camOptW = camMaxW;
                    camOptH = camMaxH;
                }

                Log.d("__CAMERA PREVIEW__", "MAX :: W::" + camMaxW + " H::" + camMaxH + " prop: " + (float) camMaxW / (float) camMaxH);

                // camRat is the preview's width over height, used to turn the screen width into a
                // box height. For example, 1280x960 with scrW 1080 gives boxH 1440 and boxY 180.
                float camRat = (float) camOptW / (float) camOptH;
                Log.d("__CAMERA PREVIEW__", "OPT :: W::" + camOptW + " H::" + camOptH + " prop: " + camRat);


                int boxX = 0;
                int boxY = 0;
                int boxW = DianaLays.scrW;
                float boxH = 0;
                if(camOptH > 0){
                    boxH = DianaLays.scrW * camRat;
                } else {
                    boxH = DianaLays.scrW;
                }

                boxY = (int) ((boxH - DianaLays.scrW)/2.0F);
                Log.d("__CAMERA PREVIEW__", "BOX :: X" + boxX + " Y" + boxY + " W" + boxW + " H" + boxH  + " prop:" + ((float) DianaLays.scrW / boxH));


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(boxW, (int) boxH);


                this.camV = new CamSurfaceView(getContext(), this.cam);
                // The sizes are set before addView because CamSurfaceView applies them when its
                // surface is changed after being attached.
                this.camV.camPicW = camOptPicW;
                this.camV.camPicH = camOptPicH;
                this.camV.camPrevW = camOptW;
                this.camV.camPrevH = camOptH;

                this.camV.setLayoutParams(params);
                // Shifting up by boxY brings the middle band of the box to the top; in the
                // example, rows 180 to 1260 show at 0 to 1080.
                this.camV.setTranslationY(-boxY);
                this.camVBox.addView(this.camV);
                // The preview starts before a surface is bound; surfaceChanged stops it and starts
                // it again once the surface exists.
                this.cam.startPreview();
            } catch (Error e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.shootB: {
                this.takePicture();
                break;
            }

            case R.id.flashB: {

                if (this.camFlashOK && !this.camFrontState) {

                    // Cycles 0, 1, 2, 0. commit writes synchronously, so the next onResume reads
                    // the new value.
                    this.camFlashState = this.camFlashState + 1;
                    if (this.camFlashState > 2) this.camFlashState = 0;

                    SharedPreferences.Editor appEdt = Const.getAppPrefs(getContext()).edit();
                    appEdt.putInt("camFlashState", this.camFlashState);
                    appEdt.commit();

                    this.setupFlashB();

                }
                break;
            }

            case R.id.frontBackB: {

                // The toggled value is saved, then camSetup releases the current camera and opens
                // the other one, and setupFlashB reapplies the flash mode.
                this.camFrontState = !this.camFrontState;

                if(this.camFlashOK){
                    flashB.setEnabled(!this.camFrontState);
                    flashB.setAlpha(flashB.isEnabled() ? 1.0f : 0.4f);
                }

                SharedPreferences.Editor appEdt = Const.getAppPrefs(getContext()).edit();
                appEdt.putBoolean("camFrontState", this.camFrontState);
                appEdt.commit();


                try {
                    Log.d("CAM", "FRONT/BACK -> camSetup()");
                    this.camSetup();
                    this.setupFlashB();
                } catch (Error e) {
                }

                break;
            }
        }

    }



    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            Log.d("","GET PIC");

            // The decoded bitmap is saved as the original first. extractThumbnail then scales it
            // and crops the centre to a square with sides of Const.getPicWH.
            Bitmap mPic = BeltavelImageHelper.decodeSampledBitmapFromByteArray(getContext(),
                    data, Const.getPicWH(getContext()));

            /* save original */
            DianaImg.saveOriginal(getContext(), mPic);


            /* square bitmap */
            Bitmap mSquareBmp =
                    ThumbnailUtils.extractThumbnail(mPic, Const.getPicWH(getContext()),
                            Const.getPicWH(getContext()));


            /* rotating bitmap */
            Matrix matrix = new Matrix();
            // A 90-degree turn matches the 90-degree display orientation the preview uses at
            // ROTATION_0. For the front camera, the vertical flip applied after the turn mirrors
            // the image.
            matrix.postRotate(90);

            if (camFrontState) {
                matrix.postScale(1, -1);
            }

            mSquareBmp = Bitmap.createBitmap(mSquareBmp, 0, 0, Const.getPicWH(getContext()),
                    Const.getPicWH(getContext()), matrix, true);



            /* setting value */


            if(DianaActivity.swap>0){
                // With swap above 0, ivxId 1 fills squarePhoto1; with swap 0 or less, ivxId 2
                // fills squarePhoto1; every other case fills squarePhoto2. Example: swap 0 and
                // ivxId 1 writes squarePhoto2.
                if(DianaActivity.ivxId==1){
                    DianaImg.squarePhoto1 = mSquareBmp;
                } else {
                    DianaImg.squarePhoto2 = mSquareBmp;
                }
            } else {
                if(DianaActivity.ivxId==2){
                    DianaImg.squarePhoto1 = mSquareBmp;
                } else {
                    DianaImg.squarePhoto2 = mSquareBmp;
                }
            }


            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

        }


    };


    private void takePicture() {
        // Disabling the button keeps a second tap from starting another capture; it stays disabled
        // because the callback finishes the activity.
        this.shootB.setEnabled(false);
        this.cam.takePicture(null, null, mPictureCallback);
    }


    private void setupFlashB(){

        // The icon name is built from the state, so state 2 loads drawable top_butt_camera_flash2.
        // Parameters are written only when there is a flash and the back camera is in use, and cam
        // must already be open.
        flashB.setImageResource(getResources().getIdentifier("top_butt_camera_flash" + this.camFlashState, "drawable", getActivity().getPackageName()));
        if(this.camFlashOK) {
            if (!this.camFrontState) {
                Camera.Parameters p = this.cam.getParameters();

                switch (this.camFlashState) {
                    case 0:
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        this.cam.setParameters(p);
                        break;

                    case 1:
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        this.cam.setParameters(p);
                        break;

                    case 2:
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        this.cam.setParameters(p);
                        break;
                }

            }
        }

    }

}
