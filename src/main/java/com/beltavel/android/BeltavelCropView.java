/*
 * Shows a bitmap fitted inside the view, with a crop button below it and a draggable, resizable
 * square crop box on top, and turns the box into a cropped bitmap. setImageBitmap must run first,
 * because setCropParams reads the bitmap's size and ratio to work out, in view pixels, where
 * FIT_CENTER draws the image and where the first box sits. updateCropSquare clamps the box to that
 * image rectangle and lays it out again after each touch move. The crop button scales the box to
 * bitmap pixels, stores it in DianaActivity.coords and hands the cropped bitmap to the listener.
 */
package com.beltavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import eu.calroren.dianaphoto.DianaActivity;
import eu.calroren.dianaphoto.R;

public class BeltavelCropView extends RelativeLayout {
    private Context c;
    private ImageView cropIV;
    /**
     * The code uses sw and sh as the full width and height to lay out in, margin as spacing around
     * the image and button, cornerSize as the side of each corner handle (three times it is the
     * smallest box side), and buttonSize as the crop button's side.
     */
    private int cornerSize, buttonSize, margin, sw, sh, color;
    /**
     * imagePixel* is the rectangle, in view pixels, where the bitmap is drawn; cropSquare* is the
     * crop box in the same coordinates, kept square by copying W into H.
     */
    private int imagePixelW, imagePixelH, imagePixelX, imagePixelY, cropSquareX, cropSquareY, cropSquareW, cropSquareH;
    /**
     * cropTouchX/Y is the touch-down point relative to the box; Diff is the offset from that point
     * (positive when the finger moves left or up), and DiffStep is the change since the previous
     * move event.
     */
    private int cropTouchX, cropTouchY, cropTouchXDiff, cropTouchYDiff, cropTouchXDiffStep, cropTouchYDiffStep;
    private Bitmap cropB;
    private RelativeLayout cropSquare;
    /**
     * cropBScale is bitmap pixels per view pixel; one factor serves both axes because FIT_CENTER
     * keeps the aspect ratio.
     */
    private float screenRatio, imageRatio, cropBScale;
    private CropState cropState;
    private int cropBW, cropBH;

    public Bitmap croppedBitmap;

    /**
     * Called only from the crop button, after the box has been written to DianaActivity.coords;
     * with no listener set, pressing the button does nothing.
     */
    private OnBeltavelCropViewCroppedListener onBeltavelCropViewCropped;
    public interface OnBeltavelCropViewCroppedListener {
        public void onBeltavelCropViewCropped(Bitmap croppedBitmap);
    }
    public void setOnBeltavelCropViewCropped(OnBeltavelCropViewCroppedListener callback) {
        this.onBeltavelCropViewCropped = callback;
    }

    /**
     * Being clickable makes this view consume touches on its black background instead of passing
     * them to views behind it.
     */
    public BeltavelCropView(Context context) {
        super(context);
        this.c = context;
        setClickable(true);
        setBackgroundColor(Color.BLACK);

        cropIV = new ImageView(c);
        cropIV.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
        );
        cropIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(cropIV);
    }

    /**
     * Stores the bitmap's size and its width-to-height ratio, which setCropParams relies on, so
     * this must run before setCropParams.
     */
    public void setImageBitmap(Bitmap bitmap) {
        cropB = bitmap;

        cropBW = cropB.getWidth();
        cropBH = cropB.getHeight();
        imageRatio = (float)cropBW / (float)cropBH;
        cropIV.setImageBitmap(bitmap);

        Log.d("CROPXX", "CROP IMAGE W::" + cropBW + " CROP IMAGE H::" + cropBH + " RATIO::" + imageRatio);
    }

    /**
     * Lays out the image view, adds the crop button and creates the box. The image area is sw -
     * 2*margin wide and sh - buttonSize - 3*margin high. Every call adds another button, but the
     * box view is created only once.
     */
    public void setCropParams(int sw, int sh, int margin, int cornerSize, int buttonSize, int color) {
        this.sw = sw;
        this.sh = sh;
        this.margin = margin;
        this.cornerSize = cornerSize;
        this.buttonSize = buttonSize;
        this.color = color;

        Log.d("COLOR", "COLOR:" + color);

        Log.d("COLOR", "COLOR:" + this.color);

        // For example, sw=1080, sh=1920, margin=20 and buttonSize=100 give 1040 / 1760, about
        // 0.59.
        screenRatio = (float)(sw - (margin * 2)) / (float)(sh - (margin * 3) - (buttonSize));

        Log.d("SCREENXX", "SCREEN W::" + sw + " SCREEN H::" + sh + " RATIO::" + screenRatio);

        // A bitmap that is wider than the area in proportion is fitted to the width, any other
        // bitmap to the height. With the numbers above and a 2080x1040 bitmap (ratio 2), the
        // landscape branch runs: box side (int)(1040 / 2) = 520, X = (1080 - 520) / 2 = 280, Y =
        // (1920 - 100 - 20 - 520) / 2 = 640, and the image covers 1040x520 at (20, 640).
        if (imageRatio > screenRatio) {
            if (cropBW <= cropBH) {
                //Do SQUARE H > W fit to W
                cropSquareW = sw - (margin * 2);
                cropSquareH = cropSquareW;
                cropSquareX = margin;
                cropSquareY = (int)(((sh - buttonSize - margin - sw) / 2f)) + margin;

                imagePixelW = cropSquareW;
                imagePixelH = (int)(imagePixelW / imageRatio);
                imagePixelX = cropSquareX;
                imagePixelY = (int)((sh - buttonSize - margin - imagePixelH) / 2f);
            } else {
                //Do H < W fit to W
                cropSquareW = (int)((sw - (margin * 2)) / imageRatio);
                cropSquareH = cropSquareW;
                cropSquareX = (int)((sw - cropSquareW) / 2f);
                cropSquareY = (int)(((sh - buttonSize - margin - cropSquareH) / 2f));

                imagePixelW = sw - (margin * 2);
                imagePixelH = cropSquareH;
                imagePixelX = margin;
                imagePixelY = cropSquareY;
            }
        } else {
            //Do fit to H
            cropSquareW = (int)(((sh - buttonSize - (margin * 3)) * imageRatio));
            cropSquareH = cropSquareW;
            cropSquareX = (int)((sw - cropSquareW) / 2f);
            cropSquareY = (int)((sh - buttonSize - margin - cropSquareH) / 2f);

            imagePixelW = cropSquareW;
            imagePixelH = sh - (margin * 3) - buttonSize;
            imagePixelX = cropSquareX;
            imagePixelY = margin;
        }

        // In that example this is 2080 / 1040 = 2.
        cropBScale = (float)cropBW / (float)imagePixelW;

        // The image view spans the full width and the height above the button strip, and its
        // margin padding leaves exactly the image area used in the fit above.
        cropIV.setLayoutParams(new LayoutParams(sw, sh - buttonSize - margin));
        cropIV.setPadding(margin, margin, margin, margin);

        RelativeLayout.LayoutParams buttonRLP = new RelativeLayout.LayoutParams(buttonSize + (margin * 2), buttonSize + (margin * 2));
        buttonRLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonRLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ImageButton bCrop = new ImageButton(c);
        bCrop.setLayoutParams(buttonRLP);
        bCrop.setImageResource(R.drawable.beltavel_crop__button_crop);
        bCrop.setPadding(margin, margin, margin, margin);
        bCrop.setBackgroundColor(Color.TRANSPARENT);
        bCrop.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(bCrop);

        // Maps the box to bitmap pixels: each offset from the image origin is multiplied by
        // cropBScale and floored, and a negative result is raised to 0. In the example, cX = (280
        // - 20) * 2 = 520, cY = 0 and cW = cH = 520 * 2 = 1040.
        bCrop.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                if (onBeltavelCropViewCropped != null) {
                    int cX, cY, cW, cH;

                    cX = (int)Math.floor(((float)(cropSquareX - imagePixelX)) * cropBScale);
                    if (cX < 0) {
                        cX = 0;
                    }
                    cY = (int)Math.floor(((float)(cropSquareY - imagePixelY)) * cropBScale);
                    if (cY < 0) {
                        cY = 0;
                    }
                    cW = (int)Math.floor(((float)cropSquareW) * cropBScale);
                    cH = (int)Math.floor(((float)cropSquareH) * cropBScale);

                    // A scaled box that runs past the bitmap is moved left or up one pixel at a
                    // time; its size is kept, so it stays square.
                    while (cX + cW > cropBW) {
                        cX--;
                    }
                    while (cY + cH > cropBH) {
                        cY--;
                    }
                    // Picks the coords row. If swap > 0, ivxId 1 writes row 0 and any other value
                    // writes row 1; otherwise ivxId 2 writes row 0 and any other value writes row
                    // 1. A row holds x, y, width and height in bitmap pixels.
                    if (DianaActivity.swap > 0) {
                        if (DianaActivity.ivxId == 1) {
                            DianaActivity.coords[0][0] = cX;
                            DianaActivity.coords[0][1] = cY;
                            DianaActivity.coords[0][2] = cW;
                            DianaActivity.coords[0][3] = cH;
                        } else {
                            DianaActivity.coords[1][0] = cX;
                            DianaActivity.coords[1][1] = cY;
                            DianaActivity.coords[1][2] = cW;
                            DianaActivity.coords[1][3] = cH;
                        }
                    } else {
                        if (DianaActivity.ivxId == 2) {
                            DianaActivity.coords[0][0] = cX;
                            DianaActivity.coords[0][1] = cY;
                            DianaActivity.coords[0][2] = cW;
                            DianaActivity.coords[0][3] = cH;
                        } else {
                            DianaActivity.coords[1][0] = cX;
                            DianaActivity.coords[1][1] = cY;
                            DianaActivity.coords[1][2] = cW;
                            DianaActivity.coords[1][3] = cH;
                        }
                    }

                    // DianaActivity.cropped is set to false before the listener runs, so the
                    // listener already sees that value.
                    croppedBitmap = Bitmap.createBitmap(cropB, cX, cY, cW, cH);
                    DianaActivity.cropped = false;
                    onBeltavelCropViewCropped.onBeltavelCropViewCropped(croppedBitmap);
                }
            }
        });

        updateCropSquare();
    }

    /**
     * The first call builds the box view; every call then clamps cropSquare* to the image
     * rectangle and applies the size and translation. The checks run in order: far edges inside
     * the image, side capped at the image's shorter side, near edges no earlier than the image
     * origin, and a minimum side of 3*cornerSize. The minimum comes last, so it overrides the
     * others.
     */
    private void updateCropSquare() {
        if (cropSquare == null) {
            Log.d("COLOR", "COLOR:" + color);

            cropSquare = new RelativeLayout(c);
            cropSquare.setBackgroundColor(0x22ffffff);
            this.addView(cropSquare);

            // Four cornerSize squares in color mark the drag handles; their placement matches the
            // corner zones tested on ACTION_DOWN.
            RelativeLayout.LayoutParams ivTL = new RelativeLayout.LayoutParams(cornerSize, cornerSize);
            ivTL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ivTL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ImageView ivTopLeft = new ImageView(c);
            ivTopLeft.setLayoutParams(ivTL);
            ivTopLeft.setBackgroundColor(color);
            cropSquare.addView(ivTopLeft);

            RelativeLayout.LayoutParams ivTR = new RelativeLayout.LayoutParams(cornerSize, cornerSize);
            ivTR.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ivTR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ImageView ivTopRight = new ImageView(c);
            ivTopRight.setLayoutParams(ivTR);
            ivTopRight.setBackgroundColor(color);
            cropSquare.addView(ivTopRight);

            RelativeLayout.LayoutParams ivBR = new RelativeLayout.LayoutParams(cornerSize, cornerSize);
            ivBR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ivBR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ImageView ivBottomRight = new ImageView(c);
            ivBottomRight.setLayoutParams(ivBR);
            ivBottomRight.setBackgroundColor(color);
            cropSquare.addView(ivBottomRight);

            RelativeLayout.LayoutParams ivBL = new RelativeLayout.LayoutParams(cornerSize, cornerSize);
            ivBL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ivBL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ImageView ivBottomLeft = new ImageView(c);
            ivBottomLeft.setLayoutParams(ivBL);
            ivBottomLeft.setBackgroundColor(color);
            cropSquare.addView(ivBottomLeft);

            // Returning true for every event makes this listener keep receiving the MOVE events
            // that follow a DOWN.
            cropSquare.setOnTouchListener(new OnTouchListener(){
                public boolean onTouch(View view, MotionEvent e){
                    int action = e.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            // A touch within cornerSize of a left or right edge, and also of the
                            // top or bottom edge, selects that corner; any other touch drags the
                            // whole box.
                            cropTouchX = (int)e.getX();
                            cropTouchY = (int)e.getY();
                            cropTouchXDiff = 0;
                            cropTouchYDiff = 0;
                            cropTouchXDiffStep = 0;
                            cropTouchYDiffStep = 0;

                            Log.d("CROPXX", "X::" + cropTouchX + " Y::" + cropTouchY);

                            if (e.getX() <= cornerSize) {
                                if (e.getY() <= cornerSize) {
                                    //TOP_LEFT
                                    cropState = CropState.TOP_LEFT;
                                } else
                                if (e.getY() >= (cropSquareH - cornerSize)) {
                                    //BOTTOM_LEFT
                                    cropState = CropState.BOTTOM_LEFT;
                                } else {
                                    cropState = CropState.CENTER;
                                }
                            } else
                            if (e.getX() >= (cropSquareW - cornerSize)) {
                                if (e.getY() <= cornerSize) {
                                    //TOP_RIGHT
                                    cropState = CropState.TOP_RIGHT;
                                } else
                                if (e.getY() >= (cropSquareH - cornerSize)) {
                                    //BOTTOM_RIGHT
                                    cropState = CropState.BOTTOM_RIGHT;
                                } else {
                                    cropState = CropState.CENTER;
                                }
                            } else {
                                cropState = CropState.CENTER;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            int cTXD = cropTouchXDiff;
                            int cTYD = cropTouchYDiff;
                            // The box is moved by translation, and touch coordinates are relative
                            // to it. When the left edge follows the finger (CENTER, TOP_LEFT,
                            // BOTTOM_LEFT), the finger comes back near cropTouchX, so Diff works
                            // as the motion since the last update. The corners whose left edge
                            // stays put use Step instead.
                            cropTouchXDiff = cropTouchX - (int)e.getX();
                            cropTouchYDiff = cropTouchY - (int)e.getY();
                            cropTouchXDiffStep = cropTouchXDiff - cTXD;
                            cropTouchYDiffStep = cropTouchYDiff - cTYD;

                            Boolean allow;
                            switch (cropState) {
                                case CENTER:
                                    Log.d("CROPXX", "CENTER");
                                    cropSquareX = cropSquareX - cropTouchXDiff;
                                    cropSquareY = cropSquareY - cropTouchYDiff;
                                    break;
                                case TOP_LEFT:
                                    // Only horizontal motion resizes. Shrinking stops at the
                                    // minimum side, and growing stops once the left edge reaches
                                    // the image's left edge. A 10 px drag to the left adds 10 to W
                                    // and takes 10 from both X and Y, so the bottom-right corner
                                    // stays fixed.
                                    allow = !(cropSquareW <= (cornerSize * 3) && cropTouchXDiffStep <= 0);
                                    if (cropSquareX <= imagePixelX && cropTouchXDiffStep >= 0)
                                        allow = false;

                                    if (allow) {
                                        cropSquareW = cropSquareW + cropTouchXDiff;
                                        cropSquareH = cropSquareW;
                                        cropSquareX = cropSquareX - cropTouchXDiff;
                                        cropSquareY = cropSquareY - cropTouchXDiff;
                                    }
                                    break;
                                case TOP_RIGHT:
                                    // Moving right gives a negative step, which widens the box and
                                    // raises its top edge by the same amount, so the bottom-left
                                    // corner stays fixed. Growing stops when the right edge
                                    // reaches the image's right edge.
                                    allow = !(cropSquareW <= (cornerSize * 3) && cropTouchXDiffStep >= 0);
                                    if (cropSquareW >= (imagePixelW + imagePixelX - cropSquareX) && cropTouchXDiffStep <= 0)
                                        allow = false;

                                    if (allow) {
                                        cropSquareW = cropSquareW - cropTouchXDiffStep;
                                        cropSquareH = cropSquareW;
                                        cropSquareY = cropSquareY + cropTouchXDiffStep;
                                    }
                                    break;
                                case BOTTOM_RIGHT:
                                    // Same limits as TOP_RIGHT, but only the size changes, so the
                                    // top-left corner stays fixed.
                                    allow = !(cropSquareW <= (cornerSize * 3) && cropTouchXDiffStep >= 0);
                                    if (cropSquareW >= (imagePixelW + imagePixelX - cropSquareX) && cropTouchXDiffStep <= 0)
                                        allow = false;

                                    if (allow) {
                                        cropSquareW = cropSquareW - cropTouchXDiffStep;
                                        cropSquareH = cropSquareW;
                                    }
                                    break;
                                case BOTTOM_LEFT:
                                    // Same limits as TOP_LEFT; the left edge follows the finger
                                    // while the top edge stays, so the top-right corner stays
                                    // fixed.
                                    allow = !(cropSquareW <= (cornerSize * 3) && cropTouchXDiffStep <= 0);
                                    if (cropSquareX <= imagePixelX && cropTouchXDiffStep >= 0)
                                        allow = false;

                                    if (allow) {
                                        cropSquareW = cropSquareW + cropTouchXDiff;
                                        cropSquareH = cropSquareW;
                                        cropSquareX = cropSquareX - cropTouchXDiff;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            updateCropSquare();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            break;
                        }
                    }

                    return true;
                }
            });
        }

        if (cropSquareX > (imagePixelX + imagePixelW - cropSquareW)) {
            cropSquareX = (imagePixelX + imagePixelW - cropSquareW);
        }
        if (cropSquareY > (imagePixelY + imagePixelH - cropSquareH))
            cropSquareY = (imagePixelY + imagePixelH - cropSquareH);
        if (cropSquareW > (imagePixelW + imagePixelX - cropSquareX))
            cropSquareW = (imagePixelW + imagePixelX - cropSquareX);
        if (cropSquareH > (imagePixelH + imagePixelY - cropSquareY))
            cropSquareH = (imagePixelH + imagePixelY - cropSquareY);
        if (cropSquareW > Math.min(imagePixelW, imagePixelH))
            cropSquareW = Math.min(imagePixelW, imagePixelH);
        if (cropSquareH > Math.min(imagePixelW, imagePixelH))
            cropSquareH = Math.min(imagePixelW, imagePixelH);
        if (cropSquareX < imagePixelX)
            cropSquareX = imagePixelX;
        if (cropSquareY < imagePixelY)
            cropSquareY = imagePixelY;
        // A side of at least three handles keeps the two corner zones on each axis from
        // overlapping, leaving a middle band that drags the box.
        if (cropSquareW < (cornerSize * 3))
            cropSquareW = (cornerSize * 3);
        if (cropSquareH < (cornerSize * 3))
            cropSquareH = (cornerSize * 3);

        // The layout params set only the size, so the box keeps the parent's top-left origin and
        // the translation places it at cropSquareX/Y.
        RelativeLayout.LayoutParams squareParams = new RelativeLayout.LayoutParams(cropSquareW, cropSquareH);
        cropSquare.setLayoutParams(squareParams);
        cropSquare.setTranslationX(cropSquareX);
        cropSquare.setTranslationY(cropSquareY);
    }

    /**
     * Records which part of the box the current drag started on; it is set on ACTION_DOWN and read
     * on every ACTION_MOVE.
     */
    private enum CropState
    {
        CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
    }
}
