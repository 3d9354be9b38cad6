/*
 * Runs the app's single main screen, which blends two square photos through a chosen filter and
 * lets the user share the result. onCreate builds every view in code, restores the saved filter
 * and settings, then starts a MergePhotos task that renders the current, previous and next filters
 * into static DianaImg bitmaps; swipes, taps, shakes and picker results change filterId, swap,
 * ivxId or the source photos and then call mergePhotos again. The fields swap (+1 or -1), ivxId (1
 * or 2), filterId and renderNextPrev are shared by the touch handlers, onActivityResult and the
 * background merge, and each handler sets them before starting a merge. Saving, sharing, premium
 * status through in-app billing, interstitial ads and push registration sit beside this loop and
 * read the same cached compositions and preferences.
 */
package eu.calroren.dianaphoto;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.android.vending.billing.IInAppBillingService;
import com.beltavel.android.BeltavelConst;
import com.beltavel.android.BeltavelCropView;
import com.beltavel.android.BeltavelImageHelper;
import com.beltavel.android.BeltavelRoot;
import com.beltavel.android.WebData;
import com.beltavel.android.XScrollView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole screen lives in this one Activity: views are fields created in onCreate, and nested
 * listeners and AsyncTasks read and write those fields directly, so any handler can change the
 * state that the next merge or share will use.
 */
public class DianaActivity extends Activity {

    /**
     * appPrefsPriv is the activity-private store for setting switches, the premium flag, version
     * markers, the push registration id and the merge counter; appPrefs is the named "UserPref"
     * file, which only holds the last used filter.
     */
    private SharedPreferences appPrefsPriv, appPrefs;

    /**
     * Static, so one tracker is created per process and then reused by every later instance of
     * this activity.
     */
    private static Tracker mTracker;
    /**
     * Synchronized so that two first calls cannot both see null and each build a tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }

    /**
     * Stays null until the billing service connects in mServiceConn, and goes back to null if it
     * disconnects; buyPro and dianaPremium call through it.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Codes for buyProAlert: 3 and 4 select their own message text, while 1, 2 and any other value
     * fall through to the general buy-premium text.
     */
    private static final int BUY_PRO_ALERT_TIMER = 1;
    private static final int BUY_PRO_ALERT_WATERMARK = 2;
    private static final int BUY_PRO_ALERT_BUY_PREMIUM = 3;
    private static final int BUY_PRO_ALERT_FILTER = 4;

    private RelativeLayout lay, freezeV, iv1V, iv2V, ivT, settingsVClose, settingsVDim, settingsVBar, settingsSVLocker, hotStuffV, splashV;
    private HorizontalScrollView ivSV;
    private ScrollView filterGridSV;
    private LinearLayout filterGridBackV;
    private FrameLayout camVBox, menuLTop;
    private ImageView iv, iv1, iv2, ivOver, ivTitle, ivBTitle, ivLock, ivBLock, ivWatermark, bottomIV, ivB, hotStuffAlertIV, hotStuffAlertIVX;
    private ImageButton settingsB, shareB, shakeB;
    private WebView hotStuffWV;
    /**
     * Base animation length in milliseconds; many animations use multiples of it, such as the 560
     * ms filter swipe and the 140 ms button fade.
     */
    private long animTime = 280;
    private int dianaColor, dianaColorGray, dianaColorLight;
    private XScrollView settingsSV;
    private HashMap<String, DianaSettings.DianaSetting> dianaSettings;
    private ObjectAnimator animFreezeV, showivTitle, hideivTitle;
    /**
     * Boxed Booleans; canUseGalleryRead and canUseGalleryWrite stay null until onCreate, a
     * permission result or sharePrepare sets them. shakeLocked records whether the accelerometer
     * listener is currently unregistered, so lock and unlock never register or remove it twice.
     */
    private Boolean isMovingPic = false,
            isMovingComp = false,
            shakeLocked = false,
            settingsLocked = true,
            canUseGalleryRead, canUseGalleryWrite;
    /**
     * Tells MergePhotos how much to render: 0 renders all six compositions, 1 shifts the cache
     * after a move to the next filter, -1 shifts it after a move to the previous one.
     */
    private int renderNextPrev;
    /**
     * Index into originalPaths for photos picked at random; MergePhotos resets it to 0, then each
     * successful randomGal call fills one slot and moves it on.
     */
    private int path_switch;
    /**
     * Static per-slot records of where each source photo came from, kept across calls; onCreate
     * resets them because static fields outlive a single activity instance.
     */
    public static String originalPaths[];
    public static int coords[][];
    public static boolean cropped;
    /**
     * Per-slot flag, true when the photo came from a content URI or the crop flow, and false when
     * it came from a resolved file path or a random gallery pick.
     */
    private boolean[] croppedId;
    /**
     * swap is +1 when photo 1 sits on the left and -1 when the two photos are exchanged; ivxId is
     * 1 or 2 for the half of the bottom strip last touched, measured on screen, not by photo.
     */
    public static int swap,
            ivxId;
    private int menuPosH,
            topH;
    /**
     * Per-slot sample factor used when a picked image was larger than 4096 px; stays 1 when no
     * downscaling was needed.
     */
    private int[] preScaled = new int[]{1, 1};
    private float density;
    private Context c;
    GoogleCloudMessaging gcm;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The sections below add views to lay in order, and that order is their drawing order:
        // views added later are drawn above and get touches first.
        super.onCreate(savedInstanceState);

        // GLOBAL VARS, SETTINGS AND WORLD
        c = getApplicationContext();
        // Settings are looked up by "SETTINGS_..." keys throughout this class, and every get(...)
        // result is used without a null check, so each key used here must exist in this map.
        dianaSettings = DianaSettings.getInstance(this);
        Log.e("SET PHOTOS", "DEFAULT");
        // Loads the bundled default photos into both slots first, so a merge has two inputs even
        // before the user picks anything or grants gallery access.
        DianaImg.squarePhoto1 = getDefaultPhoto(1);
        DianaImg.squarePhoto2 = getDefaultPhoto(2);
        mTracker = getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("MAIN SCREEN");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // isInDebugMode decides whether a sandbox notice is shown on launch; the same check picks
        // the push topic in sendRegistrationIdToBackend.
        if (isInDebugMode()) {
            new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle("SANDBOX")
                    .setMessage("Diana Photo is in DEBUG mode.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        // Static fields survive activity recreation, so they are reset here to give a new instance
        // a clean slate with no cropped slots and a sample factor of 1.
        originalPaths = new String[2];
        coords = new int[2][4];
        cropped = false;
        croppedId = new boolean[]{false, false};
        preScaled[0] = 1;
        preScaled[1] = 1;
        // Gives animFreezeV an object before shakeLock or shakeUnlock replace it, so their
        // isStarted() checks have something to ask; freezeV itself is still null at this point.
        animFreezeV = ObjectAnimator.ofFloat(freezeV, View.ALPHA, 0f);
        appPrefsPriv = getPreferences(Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("UserPref", Context.MODE_PRIVATE);
        // Restores the last chosen filter, or 0 on first run; filterId(int) writes it back on
        // every change.
        filterId = appPrefs.getInt("FILTERS last", 0);

        // Must run before any merge, because hd() sets picWH, which the pickers and the save path
        // size their bitmaps with.
        hd();

        // The screen size is stored in DianaLays and is the base for nearly every size below; the
        // composition is a square as wide as the screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        int dpi = (int) metrics.xdpi;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;
        DianaLays.setScrWH(w, h);
        // unit is only written to the log line below.
        float unit = (float) DianaLays.scrW / (float) dpi;

        Log.d("", "DPI:" + dpi + " SW:" + DianaLays.scrW + " UNIT:" + unit);

        int buttonWHl;
        dianaColor = 0xff000000;
        dianaColorGray = 0xff959292;
        dianaColorLight = 0xff444444;
        // Sizes in density pixels; menuPosH is a settings row height and topH is the settings bar
        // height.
        menuPosH = dp(80);
        topH = dp(70);
        buttonWHl = dp(100);
        // Top buttons are 100dp but never wider than a quarter of the screen: at 720 px wide and
        // density 2, dp(100)=200 while 720/4=180, so buttonWH becomes 180.
        buttonWH = Math.min(buttonWHl, (int) (DianaLays.scrW / 4.0f));
        // Start with photo 1 on the left and a full six-bitmap render.
        swap = 1;
        renderNextPrev = 0;

        lay = new RelativeLayout(this);
        RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.setLayoutParams(layParams);
        lay.setBackgroundColor(0xFFFFFFFF);
        setContentView(lay, layParams);

        // BACKGROUND IMAGE
        ViewGroup.LayoutParams ivBParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        // ivB sits under the swiping composition and shows the neighbouring filter's render while
        // ivTT drags the top view aside.
        ivB = new ImageView(this);
        ivB.setLayoutParams(ivBParams);
        ivB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivB.setPadding(0, 0, 0, 0);
        ivB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivB.setAdjustViewBounds(true);
        lay.addView(ivB);

        // BACKGROUND IMAGE LABEL
        ViewGroup.LayoutParams ivBTitleParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                (int) (DianaLays.scrW * 70.0f / 320.0f ));
        ivBTitle = new ImageView(this);
        ivBTitle.setLayoutParams(ivBTitleParams);
        ivBTitle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivBTitle.setPadding(0, 0, 0, 0);
        ivBTitle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivBTitle.setAdjustViewBounds(true);
        // The filter-name image sits 200/320 of the way down the square and is 70/320 of its width
        // tall: at 1080 px wide that is 675 px down and 236 px high.
        ivBTitle.setTranslationY(DianaLays.scrW * 200 / 320.0f);
        lay.addView(ivBTitle);

        // BACKGROUND IMAGE PREMIUM LOCK
        ViewGroup.LayoutParams ivBLockParams = new ViewGroup.LayoutParams(
                dp(100),
                dp(100));
        ivBLock = new ImageView(this);
        ivBLock.setImageResource(R.drawable.diana_icon_lock);
        ivBLock.setLayoutParams(ivBLockParams);
        ivBLock.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivBLock.setPadding(0, 0, 0, 0);
        ivBLock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivBLock.setAdjustViewBounds(true);
        // Centres the 100dp lock icon on the square by moving its top-left corner to the middle
        // minus half its size.
        ivBLock.setTranslationX(DianaLays.scrW / 2.0f - dp(50));
        ivBLock.setTranslationY(DianaLays.scrW / 2.0f - dp(50));
        lay.addView(ivBLock);

        // SCROLLVIEW
        ViewGroup.LayoutParams ivSVParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        // The scroll view is not scrolled; it works as a clipping window. During a swipe ivTT
        // moves it by dx and moves iv inside it by -dx, so the picture stays put while its visible
        // area slides off and reveals ivB underneath.
        ivSV = new HorizontalScrollView(this);
        ivSV.setLayoutParams(ivSVParams);
        ivSV.setPadding(0, 0, 0, 0);
        lay.addView(ivSV);

        // CONTAINER
        ViewGroup.LayoutParams ivContainerParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        RelativeLayout ivContainer = new RelativeLayout(this);
        ivContainer.setLayoutParams(ivContainerParams);
        ivSV.addView(ivContainer);

        // IMAGE VIEW WITH PHOTOS
        ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        iv = new ImageView(this);
        iv.setLayoutParams(ivParams);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setPadding(0, 0, 0, 0);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setAdjustViewBounds(true);
        ivContainer.addView(iv);

        // ivOver is the crossfade layer for a swap: it is given the old composition at full alpha
        // and then faded to 0 over the new one.
        ivOver = new ImageView(this);
        ivOver.setLayoutParams(ivParams);
        ivOver.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivOver.setPadding(0, 0, 0, 0);
        ivOver.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivOver.setAdjustViewBounds(true);
        ivContainer.addView(ivOver);
        ivOver.setAlpha(0f);

        // Preview of the watermark over the composition; it is shown only while settings are open
        // with the watermark switch on.
        ivWatermark = new ImageView(this);
        ivWatermark.setLayoutParams(ivParams);
        ivWatermark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivWatermark.setPadding(0, 0, 0, 0);
        ivWatermark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivWatermark.setAdjustViewBounds(true);
        ivWatermark.setImageResource(R.drawable.app_watermark);
        ivContainer.addView(ivWatermark);
        ivWatermark.setAlpha(0f);

        // CONTAINER TOUCH EVENTS
        ViewGroup.LayoutParams ivTParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        // Transparent touch layer over the square; ivTT handles swipes, and a touch that ends with
        // dx 0 calls performClick, which reaches toggleFilterGrid.
        ivT = new RelativeLayout(this);
        ivT.setLayoutParams(ivTParams);
        ivT.setClickable(true);

        RelativeLayout.OnClickListener toggleFilterGrid = new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterGrid();
            }
        };
        ivT.setOnClickListener(toggleFilterGrid);
        ivT.setOnTouchListener(ivTT);
        lay.addView(ivT);

        // LABEL
        ViewGroup.LayoutParams ivTitleParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                (int) (DianaLays.scrW * 70.0f / 320.0f ));
        ivTitle = new ImageView(this);
        ivTitle.setLayoutParams(ivTitleParams);
        ivTitle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivTitle.setPadding(0, 0, 0, 0);
        ivTitle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivTitle.setAdjustViewBounds(true);
        ivTitle.setTranslationY(DianaLays.scrW * 200 / 320.0f);
        ivContainer.addView(ivTitle);

        // PREMIUM LOCK
        ViewGroup.LayoutParams ivLockParams = new ViewGroup.LayoutParams(
                dp(100),
                dp(100));
        ivLock = new ImageView(this);
        ivLock.setImageResource(R.drawable.diana_icon_lock);
        ivLock.setLayoutParams(ivLockParams);
        ivLock.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivLock.setPadding(0, 0, 0, 0);
        ivLock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivLock.setAdjustViewBounds(true);
        ivLock.setTranslationX(DianaLays.scrW / 2.0f - dp(50));
        ivLock.setTranslationY(DianaLays.scrW / 2.0f - dp(50));
        ivContainer.addView(ivLock);

        // Shared by the shake button; passing false counts the shake as a button press rather than
        // a gesture.
        View.OnClickListener doShake = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shake(false);
            }
        };

        // Share Button
        RelativeLayout.LayoutParams shareBParams = new RelativeLayout.LayoutParams(
                buttonWH,
                buttonWH);
        shareBParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        shareBParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        shareB = new ImageButton(this);
        shareB.setImageResource(R.drawable.icon_top_share);
        shareB.setBackgroundColor(0x00000000);
        shareB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shareB.setAdjustViewBounds(true);
        shareB.setLayoutParams(shareBParams);
        shareB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePrepare();
            }
        });
        shareB.setPadding(0, 0, 0, 0);
        // The top buttons start invisible; setCompositionAlpha fades them in once the first merge
        // finishes.
        shareB.setAlpha(0f);
        lay.addView(shareB);

        // Settings Button
        RelativeLayout.LayoutParams settingsBParams = new RelativeLayout.LayoutParams(
                buttonWH,
                buttonWH);
        settingsBParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        settingsBParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        settingsB = new ImageButton(this);
        settingsB.setImageResource(R.drawable.icon_top_menu);
        settingsB.setBackgroundColor(0x00000000);
        settingsB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        settingsB.setAdjustViewBounds(true);
        settingsB.setLayoutParams(settingsBParams);
        settingsB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSettings();
            }
        });
        settingsB.setPadding(0, 0, 0, 0);
        settingsB.setAlpha(0f);
        lay.addView(settingsB);

        // Shake Button
        RelativeLayout.LayoutParams shakeBParams = new RelativeLayout.LayoutParams(
                buttonWH,
                buttonWH);
        shakeBParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        shakeBParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        shakeB = new ImageButton(this);
        shakeB.setImageResource(R.drawable.icon_top_shake);
        shakeB.setBackgroundColor(0x00000000);
        shakeB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shakeB.setAdjustViewBounds(true);
        shakeB.setLayoutParams(shakeBParams);
        shakeB.setOnClickListener(doShake);
        shakeB.setPadding(0, 0, 0, 0);
        shakeB.setAlpha(0f);
        lay.addView(shakeB);

        // Tapping the composition opens the filter grid
        iv.setOnClickListener(toggleFilterGrid);

        ViewGroup.LayoutParams camVBoxParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);

        // Cam View Box
        camVBox = new FrameLayout(this);
        camVBox.setLayoutParams(camVBoxParams);

        lay.addView(camVBox);

        // Hide
        camVBox.setVisibility(View.GONE);

        // Cam LayoutParams
        ViewGroup.LayoutParams camParams = new ViewGroup.LayoutParams(
                (int) (DianaLays.scrW / 2.0f),
                (int) (DianaLays.scrW / 2.0f));
        ViewGroup.LayoutParams cam1Params = new ViewGroup.LayoutParams(
                (int) (DianaLays.scrW / 4.0f),
                (int) (DianaLays.scrW / 2.0f));

        // Each photo slot is a half-width square; slot 1 starts at x 0 and slot 2 at half the
        // screen width, which matches swap = +1.
        iv1V = new RelativeLayout(this);
        iv1V.setLayoutParams(camParams);
        iv2V = new RelativeLayout(this);
        iv2V.setLayoutParams(camParams);
        iv2V.setTranslationX((int) (DianaLays.scrW / 2.0f));

        // Placeholder View
        iv1 = new ImageView(this);
        iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv1.setLayoutParams(camParams);
        iv1V.addView(iv1);

        iv2 = new ImageView(this);
        iv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv2.setLayoutParams(camParams);
        iv2V.addView(iv2);

        // DRAGABLE MENU VIEW

        RelativeLayout.LayoutParams ivxTTParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                (int) (DianaLays.scrW / 2.0f));
        ivxTTParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Bottom band, half the screen width tall and aligned to the bottom; its touch listener
        // ivxTT drives both the drag-to-swap gesture and the camera or gallery taps on its four
        // quarters.
        FrameLayout ivxTT = new FrameLayout(this);
        ivxTT.setLayoutParams(ivxTTParams);
        ivxTT.setBackgroundColor(0xffffffff);
        ivxTT.setOnTouchListener(this.ivxTT);

        FrameLayout ivxV = new FrameLayout(this);
        ivxV.setLayoutParams(ivxTTParams);
        ivxV.setBackgroundColor(0xffffffff);

        // MENU: Placeholder View
        ivxV.addView(iv1V);
        ivxV.addView(iv2V);
        ivxTT.addView(ivxV);

        ViewGroup.LayoutParams menuLTopParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                buttonWH);
        // Places the icon strip along the lower edge of the band: its top is half the screen width
        // minus one button height.
        int menuTop = (int) (DianaLays.scrW / 2.0f) - buttonWH;
        menuLTop = new FrameLayout(this);
        menuLTop.setLayoutParams(menuLTopParams);
        menuLTop.setTranslationY(menuTop);
        menuLTop.setBackgroundColor(0x00000000);
        menuLTop.setAlpha(0f);
        ivxTT.addView(menuLTop);

        ViewGroup.LayoutParams pairParam = new ViewGroup.LayoutParams(
                buttonWH,
                buttonWH);

        // Left offset that centres a buttonWH icon inside the first quarter: at 1440 px wide,
        // density 3.5, the quarter is 360 and buttonWH is 350, so mtl is 5; each later icon is
        // shifted one quarter further.
        int mtl = (int) (((int) (DianaLays.scrW / 4.0f) - buttonWH) / 2.0f);

        // Icons run camera, gallery, camera, gallery from left to right, matching the quarter test
        // in ivxTT's ACTION_UP branch.
        ImageView mtlCam = new ImageView(this);
        mtlCam.setLayoutParams(pairParam);
        mtlCam.setImageResource(R.drawable.diana_icon_camera);
        mtlCam.setTranslationX(mtl);
        mtlCam.setBackgroundColor(0x00000000);
        menuLTop.addView(mtlCam);

        int mtlGal = mtl + (int) (DianaLays.scrW / 4.0f);
        ImageView mtlGal1 = new ImageView(this);
        mtlGal1.setLayoutParams(pairParam);
        mtlGal1.setImageResource(R.drawable.diana_icon_gallery);
        mtlGal1.setTranslationX(mtlGal);
        mtlGal1.setBackgroundColor(0x00000000);
        menuLTop.addView(mtlGal1);

        int mtrCam = mtlGal + (int) (DianaLays.scrW / 4.0f);
        ImageView mtrCam1 = new ImageView(this);
        mtrCam1.setLayoutParams(pairParam);
        mtrCam1.setImageResource(R.drawable.diana_icon_camera);
        mtrCam1.setTranslationX(mtrCam);
        mtrCam1.setBackgroundColor(0x00000000);
        menuLTop.addView(mtrCam1);

        int mtrGal = mtrCam + (int) (DianaLays.scrW / 4.0f);
        ImageView mtlGal2 = new ImageView(this);
        mtlGal2.setLayoutParams(pairParam);
        mtlGal2.setImageResource(R.drawable.diana_icon_gallery);
        mtlGal2.setTranslationX(mtrGal);
        mtlGal2.setBackgroundColor(0x00000000);
        menuLTop.addView(mtlGal2);

        lay.addView(ivxTT);

        // watermark
        RelativeLayout.LayoutParams wMarkLP = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                (int) (DianaLays.scrH - DianaLays.scrW*1.5f));
        wMarkLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        bottomIV = new ImageView(this);
        bottomIV.setImageResource(R.drawable.app_watermark_center);
        bottomIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bottomIV.setBackgroundColor(0xffffffff);
        bottomIV.setLayoutParams(wMarkLP);
        bottomIV.setPadding(0, 0, 0, 0);
        bottomIV.setTranslationY(DianaLays.scrW);

        lay.addView(bottomIV);

        // FILTER GRID

        // BACKGROUND CLICK AREA
        filterGridBackV = new LinearLayout(this);
        filterGridBackV.setBackgroundColor(0x00000000);
        filterGridBackV.setLayoutParams(DianaLays.lpWhole());
        filterGridBackV.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterGrid();
            }
        });
        lay.addView(filterGridBackV);
        filterGridBackV.setVisibility(View.GONE);

        // The grid content is built on first open in toggleFilterGrid; here the grid only starts
        // hidden and fully transparent.
        filterGridSV = new ScrollView(this);
        filterGridSV.setBackgroundColor(dianaColor);
        filterGridSV.setLayoutParams(DianaLays.lpWhole());
        filterGridSV.setVerticalScrollBarEnabled(false);
        lay.addView(filterGridSV);

        filterGridSV.setAlpha(0.0f);
        filterGridSV.setVisibility(View.GONE);

        // SETTINGS

        settingsVClose = new RelativeLayout(this);
        settingsVClose.setLayoutParams(DianaLays.lpWhole());
        settingsVClose.setBackgroundColor(0x00000000);
        settingsVClose.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSettings();
            }
        });
        settingsVClose.setVisibility(View.GONE);
        lay.addView(settingsVClose);

        RelativeLayout.LayoutParams settingsVDimParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        settingsVDimParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        settingsVDim = new RelativeLayout(this);
        settingsVDim.setLayoutParams(settingsVDimParams);
        settingsVDim.setAlpha(0f);
        settingsVDim.setBackgroundColor(dianaColor);
        settingsVClose.addView(settingsVDim);

        RelativeLayout.LayoutParams settingsSVParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrH);
        // The settings list starts one screen height below its place and is slid up by
        // toggleSettings; XScrollView supplies the stop, decelerate and change callbacks wired
        // below.
        settingsSV = new XScrollView(this);
        settingsSV.setVerticalScrollBarEnabled(false);
        settingsSV.setLayoutParams(settingsSVParams);
        settingsSV.setBackgroundColor(0x00000000);
        settingsSV.setVisibility(View.GONE);
        settingsSV.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lay.addView(settingsSV);
        settingsSV.setTranslationY(DianaLays.scrH);

        RelativeLayout.LayoutParams settingsSVLockerParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrH);
        // Clickable full-screen blocker, shown only while the close animation runs so touches
        // cannot start new actions underneath.
        settingsSVLocker = new RelativeLayout(this);
        settingsSVLocker.setLayoutParams(settingsSVLockerParams);
        settingsSVLocker.setClickable(true);
        lay.addView(settingsSVLocker);
        settingsSVLocker.setVisibility(View.GONE);

        RelativeLayout.LayoutParams settingsVBarParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                topH);
        settingsVBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        settingsVBar = new RelativeLayout(this);
        settingsVBar.setLayoutParams(settingsVBarParams);
        settingsVBar.setBackgroundColor(0x00000000);
        lay.addView(settingsVBar);
        // The bar is parked above the screen at -topH and slides to 0 once the settings list is in
        // place.
        settingsVBar.setTranslationY(-topH);
        settingsVBar.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSettings();
            }
        });

        RelativeLayout.LayoutParams settingsVBarTitleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsVBarTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        settingsVBarTitleParams.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView settingsVBarTitle = new TextView(this);
        settingsVBarTitle.setLayoutParams(settingsVBarTitleParams);
        settingsVBarTitle.setText(R.string.TXT_MENU_TITLE_SETTINGS);
        settingsVBarTitle.setTextColor(0xffffffff);
        settingsVBar.addView(settingsVBarTitle);

        RelativeLayout.LayoutParams settingsVBarCloseParams = new RelativeLayout.LayoutParams(
                topH,
                topH);
        settingsVBarCloseParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        settingsVBarCloseParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageButton settingsVBarClose = new ImageButton(this);
        settingsVBarClose.setLayoutParams(settingsVBarCloseParams);
        settingsVBarClose.setBackgroundColor(0x00000000);
        settingsVBarClose.setImageResource(R.drawable.diana_default_close);
        settingsVBarClose.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSettings();
            }
        });
        settingsVBar.addView(settingsVBarClose);

        // SETTINGS EVENTS

        settingsSV.setOnXScrollStoppedListener(new XScrollView.OnXScrollStoppedListener() {
            @Override
            public void onXScrollStopped() {
                if (settingsSV.getScrollY() == 0) {
                    toggleSettings();
                }
            }
        });
        // Both callbacks feed the live scroll offset into settingsVDim so the dim and the image
        // pan follow flings as well as drags.
        settingsSV.setOnXScrollDeceleratesListener(new XScrollView.OnXScrollDeceleratesListener() {
            @Override
            public void onXScrollDecelerates() {
                float sy = settingsSV.getScrollY();
                settingsVDim(sy);
            }
        });
        settingsSV.setOnXScrollChangedListener(new XScrollView.OnXScrollChangedListener() {
            @Override
            public void onXScrollChanged(XScrollView v, int l, int t, int oldl, int oldt) {
                settingsVDim(t);
            }
        });

        // HOT STUFF

        hotStuffV = new RelativeLayout(this);
        hotStuffV.setLayoutParams(DianaLays.lpWhole());
        hotStuffV.setBackgroundColor(dianaColor);
        hotStuffV.setVisibility(View.GONE);
        lay.addView(hotStuffV);

        RelativeLayout.LayoutParams hotStuffWVParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrH);
        hotStuffWVParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        hotStuffWV = new WebView(this);
        hotStuffWV.setLayoutParams(hotStuffWVParams);
        hotStuffWV.setBackgroundColor(0xffffffff);
        // Routes links from the embedded page: URLs matching the first pattern and any URL not
        // matching the second open in an outside app through ACTION_VIEW, while URLs matching the
        // second pattern load inside the same WebView; returning true stops the WebView's own
        // loading in all three cases.
        hotStuffWV.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Hot Stuff URL", url);
                Pattern patternI = Pattern.compile("^https://(www\\.)?instagram\\.com/");
                Matcher matcherI = patternI.matcher(url);
                if (matcherI.find() == true) {
                    Uri adr = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, adr);
                    startActivity(i);
                    return true;
                }

                Pattern patternA = Pattern.compile("^http://hotstuff\\.example/android/");
                Matcher matcherA = patternA.matcher(url);
                if (matcherA.find() == true) {
                    hotStuffWV.loadUrl(url);
                    return true;
                }

                Uri adr = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, adr);
                startActivity(i);
                return true;
            }
        });
        hotStuffV.addView(hotStuffWV);

        // The accelerometer listener is registered here while shakeLocked is false, and from then
        // on it is only removed or added again through shakeLock and shakeUnlock.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.00f;
        // Starting both readings at standard gravity makes the first delta about 0 for a phone at
        // rest, so the first event does not look like a shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // FREEZE while mixing
        ViewGroup.LayoutParams freezeVParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrH);

        // Half-dark, clickable overlay shown during a merge; it eats all touches, including on the
        // top buttons added before it.
        freezeV = new RelativeLayout(this);
        freezeV.setBackgroundColor(0xFF000000);
        freezeV.setAlpha(.3f);
        freezeV.setLayoutParams(freezeVParams);
        freezeV.setClickable(true);
        freezeV.setVisibility(View.GONE);

        lay.addView(freezeV);

        // FREEZE VIEW
        ViewGroup.LayoutParams freezeParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        RelativeLayout freezeLayer = new RelativeLayout(this);
        freezeLayer.setLayoutParams(freezeParams);

        freezeV.addView(freezeLayer);

        // FREEZE VIEW SPINNER
        RelativeLayout.LayoutParams sRelLayParams = new RelativeLayout.LayoutParams(dp(50), dp(50));
        sRelLayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setLayoutParams(sRelLayParams);

        freezeLayer.addView(spinner);

        Drawable progressDrawable = getResources().getDrawable(R.drawable.progress);
        spinner.setIndeterminateDrawable(progressDrawable);
        // Turns the spinner continuously on top of its own indeterminate drawable.
        ObjectAnimator spinOanim = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
        spinOanim.setDuration(800);
        spinOanim.setRepeatCount(ValueAnimator.INFINITE);
        spinOanim.setInterpolator(new LinearInterpolator());
        spinOanim.start();

        // Uses the premium flag cached from the last run until the billing service connects and
        // dianaPremium confirms or clears it.
        proOK = appPrefsPriv.getBoolean("premiumAppVersion", false);

        if (proOK == false) {
            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("LAUNCH")
                            .setAction("DIANA FREE")
                            .build()
            );
            // Only free users get an ad object, loaded now so it is ready when showInterstitial
            // asks for it.
            interstitialAdView = new InterstitialAd(this);
            interstitialAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAdView.loadAd(adRequest);
        } else {
            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("LAUNCH")
                            .setAction("DIANA PREMIUM")
                            .build()
            );
            // For premium users the watermark row stops acting as an on/off switch in the settings
            // list.
            dianaSettings.get("SETTINGS_watermark").setIsSwitch(false);

        }

        // These title animators are reused; hideivTitle is played with the freeze fade at the end
        // of every merge, and its end listener restores ivT, which a swipe hides.
        showivTitle = ObjectAnimator.ofFloat(ivTitle, View.ALPHA, 1f);
        showivTitle.setDuration(animTime);
        hideivTitle = ObjectAnimator.ofFloat(ivTitle, View.ALPHA, 0f);
        hideivTitle.setDuration(animTime);
        hideivTitle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                ivT.setVisibility(View.VISIBLE);
                ivTitle.setVisibility(View.GONE);
                ivBTitle.setVisibility(View.GONE);
            }
        });
        // Storage write permission also gates reading the gallery. If it is granted, the first
        // merge picks random photos; if a rationale is due, the merge still starts but
        // randomPhotos cannot take effect, so the defaults are used; otherwise the request (code
        // 1) is made and onRequestPermissionsResult starts the merge.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            canUseGalleryRead = true;
            mergePhotos(true);
        } else {
            canUseGalleryRead = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mergePhotos(true);
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }

        RelativeLayout.LayoutParams splashBgParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrH);
        splashBgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The splash is added late, so it covers everything built so far; it waits 4*animTime
        // (1120 ms), fades over 560 ms and is then removed from lay entirely.
        splashV = new RelativeLayout(this);
        splashV.setBackgroundColor(0xffffffff);
        splashV.setLayoutParams(splashBgParams);
        lay.addView(splashV);

        RelativeLayout.LayoutParams splashIVParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                DianaLays.scrW);
        splashIVParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        ImageView splashIV1 = new ImageView(this);
        splashIV1.setImageResource(R.drawable.diana_first);
        splashIV1.setBackgroundColor(0x00000000);
        splashIV1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashIV1.setLayoutParams(splashIVParams);
        splashIV1.setPadding(0, 0, 0, 0);

        splashV.addView(splashIV1);

        RelativeLayout.LayoutParams splashIV2Params = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        splashIV2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageView splashIV2 = new ImageView(this);
        splashIV2.setImageResource(R.drawable.diana_first_calroren);
        splashIV2.setBackgroundColor(0x00000000);
        splashIV2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashIV2.setLayoutParams(splashIV2Params);
        splashIV2.setPadding(0, 0, 0, 0);

        splashV.addView(splashIV2);

        ObjectAnimator aro = ObjectAnimator.ofFloat(splashV, View.ALPHA, 0f);
        aro.setStartDelay(animTime * 4);
        aro.setDuration(animTime * 2);
        aro.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                splashV.setVisibility(View.GONE);
                lay.removeView(splashV);
            }
        });
        aro.start();

        // Shows the release notes once per versionName; the version is only stored when OK is
        // pressed, so a dialog dismissed any other way comes back on the next launch.
        final String appVersionCode;

        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String currentAppVersionCode = appPrefsPriv.getString("appVersionCode", "");
            if(!currentAppVersionCode.equals(appVersionCode)){
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                        .setTitle("Diana Photo "+appVersionCode+"\n"+getResources().getString(R.string.TXT_WHATS_NEW_TITLE))
                        .setMessage(BeltavelRoot.getResString(getApplicationContext(), "APP_VERSION_NEWS_"+appVersionCode))
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor edit = appPrefsPriv.edit();
                                edit.putString("appVersionCode", appVersionCode);
                                edit.commit();
                            }
                        })
                        .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // dianaPremium needs a live mService, so it is called only from onServiceConnected; each
        // reconnection restores purchases again.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("@@@ IAP", "SERVICE DISCONNECTED");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                Log.d("@@@ IAP", "SERVICE CONNECTED");

                dianaPremium();
            }
        };

        // The billing bind intent names its package explicitly, as implicit service intents are
        // not allowed for binding on newer Android releases.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        // Fetches the current hot-stuff marker in the background; HotStuff.onPostExecute adds the
        // alert badge when it is new.
        new HotStuff().execute("");

        // Push
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Any answer to request 1 starts a merge: when denied, canUseGalleryRead is
                    // false, so MergePhotos skips the random pick and renders the photos already
                    // loaded.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        canUseGalleryRead = true;
                    } else {
                        canUseGalleryRead = false;
                    }
                    mergePhotos(true);
                } else {
                    canUseGalleryRead = false;
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With write access now granted, the save and share task starts straight away.
                    canUseGalleryWrite = true;
                    new SharePrepare().execute("");
                } else {
                    canUseGalleryWrite = false;
                }
            }
            break;
        }
    }

    // PUSH

    String regid;

    /**
     * Returns false when Play Services is missing or outdated; a recoverable problem shows the
     * system fix dialog (request 9000), and any other finishes the activity. onResume calls it
     * again on every return.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                Log.i("", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when no id is stored or the stored one belongs to another versionCode, which
     * makes onCreate register again after every app update. Stored values come from appPrefsPriv;
     * context is only used to read the version.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = appPrefsPriv;
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i("", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is dropped.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Uses the integer versionCode, not the versionName string the release-notes dialog compares;
     * the lookup of this app's own package is not expected to fail, so that case is rethrown
     * unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registration, the backend calls and storing the id all run on a worker thread because each
     * does network or disk I/O.
     */
    private void registerInBackground() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(c);
                    }
                    regid = gcm.register("000000000000");
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToBackend();
                    // The id is stored only after sendRegistrationIdToBackend returns; if it
                    // throws, the catch below skips storing, getRegistrationId still returns ""
                    // next launch, and the whole registration is tried again.
                    storeRegistrationId(c, regid);
                } catch (IOException | RuntimeException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Registers the push token with the cloud notification service: it creates a platform endpoint
     * for regid and subscribes that endpoint to a topic. These are blocking network calls, so this
     * must only run on the worker thread of registerInBackground.
     */
    private void sendRegistrationIdToBackend() {

        Log.d("PUSH", "\n\n\n\n\n\n" + regid + "\n\n\n\n\n\n");

        // Uses cached identity-pool credentials for unauthenticated access, so no user sign-in is
        // needed before making the calls below.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                this.getApplicationContext(),
                "000000000000",
                "eu-west-1:00000000-0000-0000-0000-000000000000",
                "arn:aws:iam::000000000000:role/Cognito_AndroidDianaPhotoUnauth_DefaultRole",
                "arn:aws:iam::000000000000:role/Cognito_AndroidDianaPhotoAuth_DefaultRole",
                BeltavelConst.AMAZON_AWS_REGION
        );

        // Amazon SNS
        AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);
        snsClient.setRegion(Region.getRegion(BeltavelConst.AMAZON_AWS_REGION));

        CreatePlatformEndpointRequest createEndpointReq = new CreatePlatformEndpointRequest();
        createEndpointReq.setToken(regid);
        createEndpointReq.setPlatformApplicationArn("arn:aws:sns:eu-west-1:000000000000:app/GCM/Android_DianaPhoto");
        CreatePlatformEndpointResult platformEndpoint = snsClient.createPlatformEndpoint(createEndpointReq);
        Log.w("", "Amazon Push reg result: " + platformEndpoint);

        SubscribeRequest subReq = new SubscribeRequest();
        subReq.setEndpoint(platformEndpoint.getEndpointArn());
        subReq.setProtocol("application");
        // The sandbox topic is chosen only when isInDebugMode() is true.
        if (isInDebugMode()) {
            subReq.setTopicArn("arn:aws:sns:eu-west-1:000000000000:Android_DianaPhotoSANDBOX");
        } else {
            subReq.setTopicArn("arn:aws:sns:eu-west-1:000000000000:Android_DianaPhoto");
        }
        snsClient.subscribe(subReq);

    }

    /**
     * Stores the id together with the current versionCode so getRegistrationId can tell whether it
     * was issued for an older build; commit writes synchronously on this worker thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = appPrefsPriv;
        int appVersion = getAppVersion(context);
        Log.i("", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Entry point of the share button. With write access, free users on a premium filter get the
     * buy alert instead of a save; without access, the settings alert is shown if a rationale is
     * due, otherwise permission is requested with code 2.
     */
    private void sharePrepare () {
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SHARE")
                        .setAction("SHARE")
                        .setLabel("SHARE/save as HD with filter: " + Filter.nameForId(filterId))
                        .build()
        );
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            canUseGalleryWrite = true;
            // True when the user is premium or the current filter is not marked pro.
            Boolean filterOK = proOK || !Filters.isPro(Filter.nameForId(filterId)) ? true : false;
            if (filterOK) {
                new SharePrepare().execute("");
            } else {
                buyProAlert(BUY_PRO_ALERT_FILTER);
            }
        } else {
            canUseGalleryWrite = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionAlert("K_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE");
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            }
        }
    }

    private SensorManager mSensorManager;
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    private static final float SHAKE_GESTURE_LIMIT = 6.0f;
    private static final float SHAKE_GESTURE_LIMIT_HARD = 12.0f;

    /**
     * Listens for shakes; it is unregistered during merges and while paused, so shakes cannot
     * start a merge on top of one already running.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];

            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector; about 9.81 for a phone lying still.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Example: at rest mAccel is about 0; one reading of 25 gives delta 15.2, so mAccel
            // becomes 15.2 and passes 12, firing a shake; the next reading of 9.81 gives 0.9*15.2
            // - 15.2, about -1.5, so one jolt fires once.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            // The softer limit only logs; only the hard limit starts a shake.
            if (mAccel > SHAKE_GESTURE_LIMIT) {
                Log.d("", "ACCEL "+mAccel);
            }
            if (mAccel > SHAKE_GESTURE_LIMIT_HARD) {
                shake(true);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private Boolean hdOK,
            proOK,
            randomPhotos;

    /**
     * Switches between HD (1536 px) and SD (640 px) output from the stored switch, and clears the
     * cached share URI so the next share saves again at the new size.
     */
    private void hd () {

        DianaImg.mergedCompUri = null;

        hdOK = appPrefsPriv.getBoolean("SETTINGS_hd", dianaSettings.get("SETTINGS_hd").defaultSwitchValue());

        picWH = hdOK ? 1536 : 640;
    }

    /**
     * Links the settings scroll to the composition: with the list fully slid in, the scroll offset
     * becomes a 0..1 fraction of (screen width - topH). At 1080 px wide with topH 210 that span is
     * 870, so scroll 435 gives 0.5: dim alpha 0.5 and the image raised by 217.5 px, while at 870
     * or more the bar turns opaque.
     */
    private void settingsVDim (float scrollY) {
        if (settingsSV.getTranslationY() == 0) {
            float scrDimBgFull = DianaLays.scrW - topH; // Where the BG stops changing to SETTINGS color
            float scrollDim = scrollY < scrDimBgFull ? (scrollY / scrDimBgFull) : 1f;
            if (scrollDim == 1f) {
                settingsVBar.setBackgroundColor(dianaColor);
            } else {
                settingsVBar.setBackgroundColor(0x00000000);
            }
            float imagePan = ((DianaLays.scrW - topH) / 2f) * scrollDim;
            ivSV.setTranslationY(0 - imagePan);
            settingsVDim.setAlpha(scrollDim);
        } else {
            settingsVBar.setBackgroundColor(0x00000000);
            ivSV.setTranslationY(0);
            settingsVDim.setAlpha(0f);
        }
    }

    /**
     * Rebuilds premium status from the purchases the store reports. Only entries whose signature
     * verifies are read, and one with the premium product id unlocks; a good reply with no such
     * entry locks, while a failed reply or a remote error leaves the current state unchanged.
     */
    private void dianaPremium() {
        Log.d("@@@ IAP", "RESTORING");
        try {
            Log.d("", "XXX1");
            // In-app billing API version 3, one-time products ("inapp"); a null token asks for the
            // first page of owned items.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            Log.d("", "XXX2");
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                Log.d("@@@ IAP", "RESPONDED");
                ArrayList<String> ownedDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                Boolean iapPremium = false;

                if (ownedDataList != null && !ownedDataList.isEmpty()) {
                    String publicKey = iapPublicKey();
                    for (int i = 0; i < ownedDataList.size(); ++i) {
                        String purchaseData = ownedDataList.get(i);
                        // The signature list is read at the same index as the data list; a missing
                        // entry gives null, which is passed on for verification.
                        String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
                        Log.d("", "DATA::: " + purchaseData);
                        if (!IABSecurity.verifyPurchase(publicKey, purchaseData, signature)) {
                            continue;
                        }
                        Log.d("", "PREMIUM ::: ::: ::: ::: ::: ::: ::: :::");
                        try {
                            Log.d("", "PREMIUM ::: ::: ::: ::: ::: ::: ::: :::");
                            JSONObject o = new JSONObject(purchaseData);
                            Log.d("", "PREMIUM ::: ::: ::: ::: ::: ::: ::: :::");
                            if (o.getString("productId").equals("eu.calroren.dianaphoto.premium")) {
                                iapPremium = true;
                                Log.d("", "PREMIUM ::: ::: ::: ::: ::: ::: ::: :::");
                                unlockPremium();
                                Log.d("", "PREMIUM ::: ::: ::: ::: ::: ::: ::: :::");
                                Log.d("", "PREMIUM ID ::: " + o.getString("productId"));
                                Log.d("", "PREMIUM TOKEN ::: " + o.getString("purchaseToken"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs once after the loop, so any single verified premium entry is enough to stay
                // unlocked.
                if (!iapPremium) lockPremium();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates toward zero: dp(100) at density 2.625 gives 262.
     */
    private int dp(int s) {
        return (int) (s * density);
    }

    /**
     * The loop starts at index 1, so element 0 is not used, and the separator goes only between
     * the parts taken: parts [x, p, q, r] give "paqar". The purchase branch of onActivityResult
     * rebuilds the same string with the same loop.
     */
    private String iapPublicKey() {
        // Rebuild the public key from its parts, joined with "a"
        String base64EncodedPublicKey = "";
        for (int i = 1; i < Const.SETUP_IAP_APP_KEY.length; ++i) {
            if (i > 1) base64EncodedPublicKey += "a";
            base64EncodedPublicKey += Const.SETUP_IAP_APP_KEY[i];
        }
        return base64EncodedPublicKey;
    }

    /**
     * Looks up the premium product first, then asks the service for a buy intent with a fixed
     * developer payload and starts it with request 10001, which onActivityResult handles. Any
     * remote, JSON or send failure is only logged, so the user sees nothing.
     */
    private void buyPro() {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("eu.calroren.dianaphoto.premium");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = null;
        try {
            skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");

                        Log.d("@@@ IAP", "PRODUCT DATA::: " + thisResponse);
                        Log.d("@@@ IAP", "PRODUCT AVAILABLE: " + sku + " PRICE: " + price);

                        if (sku.equals("eu.calroren.dianaphoto.premium")) {
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                    sku, "inapp", "eu.calroren.dianaphoto.premium.payload");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // The intent is started only when the store returned one in
                            // BUY_INTENT.
                            if (pendingIntent != null)
                                startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        10001, new Intent(), 0, 0, 0);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable two-button dialog; the text comes from the alert code, and both
     * buttons send an analytics event, with only the positive one starting buyPro.
     */
    private void buyProAlert (int buyProAlert) {
        int alertText = R.string.TXT_ALERT_BUY_PRO_TEXT;
        switch (buyProAlert) {
            case (BUY_PRO_ALERT_BUY_PREMIUM):
                alertText = R.string.TXT_ALERT_BUY_PRO_TEXT_DIANA_PREMIUM;
                break;
            case (BUY_PRO_ALERT_FILTER):
                alertText = R.string.TXT_ALERT_BUY_PRO_TEXT_FILTER;
                break;
            default :
                break;
        }
        new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                .setTitle(R.string.TXT_ALERT_BUY_PRO_TITLE)
                .setMessage(alertText)
                .setPositiveButton(R.string.TXT_ALERT_BUY_PRO_BUTTON_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("BUY PRO")
                                        .setAction("PREMIUM MENU BUTTON")
                                        .setLabel("BUY -> BUY")
                                        .build()
                        );
                        buyPro();
                    }
                })
                .setNegativeButton(R.string.TXT_ALERT_BUY_PRO_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("BUY PRO")
                                        .setAction("PREMIUM MENU BUTTON")
                                        .setLabel("BUY -> CANCEL")
                                        .build()
                        );
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds one settings row for key el. Children are added in a fixed order (border, switch or
     * arrow image, icon, text), and updateSettingItem relies on the switch image being child 1.
     * The click behaviour depends on the key, and keys without a special case fall back to opening
     * the setting's link if it has one.
     */
    private RelativeLayout menuPos (final String el) {

        final DianaSettings.DianaSetting dsDS = dianaSettings.get(el);

        ViewGroup.LayoutParams ivTParams = new ViewGroup.LayoutParams(
                DianaLays.scrW,
                menuPosH);
        RelativeLayout menuPosItem = new RelativeLayout(this);
        menuPosItem.setLayoutParams(ivTParams);
        menuPosItem.setBackgroundColor(dianaColorLight);

        RelativeLayout.LayoutParams mpsbgParams = new RelativeLayout.LayoutParams(
                dp(80),
                dp(50) );
        mpsbgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mpsbgParams.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams mpsiParams = new RelativeLayout.LayoutParams(
                dp(50),
                dp(50) );
        mpsiParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mpsiParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // The white (or pink for premium) face is one pixel shorter than the row, so a 1 px line
        // of dianaColorLight shows at the bottom as a separator.
        RelativeLayout.LayoutParams mpsBorderParams = new RelativeLayout.LayoutParams(
                DianaLays.scrW,
                menuPosH - 1);
        mpsBorderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageView mpsBorder = new ImageView(this);
        mpsBorder.setBackgroundColor(el.equals("SETTINGS_diana_premium") ? 0xFFF6CAC9 : 0xFFFFFFFF );
        mpsBorder.setLayoutParams(mpsBorderParams);
        menuPosItem.addView(mpsBorder);

        ImageView mpsElement = new ImageView(this);
        // Switch rows show the stored on/off state, or the setting's default when nothing is
        // stored; other rows show a plain arrow.
        if (dsDS.isSwitch()) {
            if (appPrefsPriv.getBoolean(el, dsDS.defaultSwitchValue())) {
                mpsElement.setImageResource(R.drawable.diana_menu_element_on);
            } else {
                mpsElement.setImageResource(R.drawable.diana_menu_element_off);
            }
        } else {
            if (el.equals("SETTINGS_diana_premium")) {
                mpsElement.setImageResource(R.drawable.diana_menu_element_white);
            } else {
                mpsElement.setImageResource(R.drawable.diana_menu_element);
            }
        }
        mpsElement.setLayoutParams(mpsbgParams);
        menuPosItem.addView(mpsElement);

        ImageView mpsItem = new ImageView(this);
        // The icon drawable is found by name "diana_menu_icon_" plus the setting's icon name; a
        // missing resource gives id 0 and no image.
        mpsItem.setImageResource(getResources().getIdentifier("diana_menu_icon_"+dsDS.getIcon(), "drawable", "eu.calroren.dianaphoto"));
        mpsItem.setLayoutParams(mpsiParams);
        menuPosItem.addView(mpsItem);

        RelativeLayout.LayoutParams mpsTxtParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mpsTxtParams.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView mpsTxt = new TextView(this);
        mpsTxt.setLayoutParams(mpsTxtParams);
        mpsTxt.setTextColor(el.equals("SETTINGS_diana_premium") ? 0xffffffff : dianaColorGray);
        mpsTxt.setText(dsDS.getTitle());
        mpsTxt.setPadding(dp(50), 0, 0, 0);
        menuPosItem.addView(mpsTxt);

        if (el.equals("SETTINGS_hot_stuff")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    toggleHotStuff();
                }
            });
        } else if (el.equals("SETTINGS_explore")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                }
            });
        } else if (el.equals("SETTINGS_save_original")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                    public void onClick(View view) {
                    updateSettingItem(el, (RelativeLayout) view);
                }
            });
        } else if (el.equals("SETTINGS_hd")) {
            // After toggling HD, the new state is applied at once; switching it on also closes
            // settings and starts a full random-photo merge, so the next share saves at 1536 px.
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    updateSettingItem(el, (RelativeLayout) view);
                    hd();
                    if (hdOK) {
                        toggleSettings();
                        renderNextPrev = 0;
                        mergePhotos(true);
                    }
                }
            });
        } else if (el.equals("SETTINGS_diana_premium")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The premium row is only added for free users, and it also rechecks proOK
                    // before offering the purchase.
                    if (!proOK) {
                        buyProAlert (0);
                    }
                }
            });
        } else if (el.equals("SETTINGS_watermark")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Premium users may toggle the watermark, which clears the cached share URI so
                    // the next share is saved again; free users get a buy dialog instead.
                    if (proOK) {
                        updateSettingItem(el, (RelativeLayout) view);
                        DianaImg.mergedCompUri = null;
                    } else {
                        new AlertDialog.Builder(new android.view.ContextThemeWrapper(DianaActivity.this, android.R.style.Theme_Holo_Light_Dialog))
                                .setTitle(R.string.TXT_ALERT_BUY_PRO_TITLE)
                                .setMessage(R.string.TXT_ALERT_BUY_PRO_TEXT)
                                .setPositiveButton(R.string.TXT_ALERT_BUY_PRO_BUTTON_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("BUY PRO")
                                                        .setAction("DISABLE WATERMARK")
                                                        .setLabel("BUY -> BUY")
                                                        .build()
                                        );
                                        buyPro();
                                    }
                                })
                                .setNegativeButton(R.string.TXT_ALERT_BUY_PRO_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("BUY PRO")
                                                        .setAction("DISABLE WATERMARK")
                                                        .setLabel("BUY -> CANCEL")
                                                        .build()
                                        );
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        } else if (el.equals("SETTINGS_shake_filters")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    updateSettingItem(el, (RelativeLayout) view);
                }
            });
        } else if (el.equals("SETTINGS_shake_photos")) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    updateSettingItem(el, (RelativeLayout) view);
                }
            });
        } else if (dsDS.getLink() != null && !dsDS.getLink().isEmpty()) {
            menuPosItem.setOnClickListener(new RelativeLayout.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent i;
                    // Social rows first try the matching installed app by package or URI scheme
                    // and fall back to a web link when starting it throws; other links open
                    // through a plain ACTION_VIEW.
                    switch (el) {
                        case "SETTINGS_sm_instagram":
                            Uri uri = Uri.parse("http://instagram.com/_u/" + dsDS.getLink());
                            i = new Intent(Intent.ACTION_VIEW, uri);
                            i.setPackage("com.instagram.android");

                            try {
                                startActivity(i);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + dsDS.getLink())));
                            }
                            break;

                        case "SETTINGS_sm_facebook":
                            uri = Uri.parse("fb://facewebmodal/f?href="+dsDS.getLink());
                            i = new Intent(Intent.ACTION_VIEW, uri);
                            i.setPackage("com.facebook.katana");
                            try {
                                startActivity(i);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dsDS.getLink())));
                            }
                            break;
                        case "SETTINGS_sm_twitter":
                            uri = Uri.parse("twitter://user?screen_name=" + dsDS.getLink());
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/"+dsDS.getLink())));
                            }
                            break;
                        default:
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(dsDS.getLink()));
                            startActivity(i);
                            break;
                    }
                }
            });
        }


        // Shows the new-content badge on the hot-stuff row when the server marker differs from the
        // last one the user opened; toggleHotStuff clears it.
        if (el.equals("SETTINGS_hot_stuff") && hotStuffTimecode != null && !hotStuffTimecode.equals( appPrefsPriv.getString("hotStuffTimecode", "") )) {

            RelativeLayout.LayoutParams hotStuffAlertPngParams = new RelativeLayout.LayoutParams(dp(50), dp(50));
            hotStuffAlertPngParams.addRule(RelativeLayout.CENTER_VERTICAL);
            hotStuffAlertPngParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            hotStuffAlertIVX = new ImageView(this);
            hotStuffAlertIVX.setImageResource(R.drawable.alert);
            hotStuffAlertIVX.setLayoutParams(hotStuffAlertPngParams);
            hotStuffAlertIVX.setPadding(dp(15), dp(15), dp(15), dp(15));
            menuPosItem.addView(hotStuffAlertIVX);
        }

        return menuPosItem;
    }

    /**
     * Flips a stored switch: el_s is the old value, the negation is written, and the row image and
     * watermark preview follow the new value. Example: old true gives stored false, the off image
     * and the watermark fading to 0.
     */
    private void updateSettingItem (String el, RelativeLayout ml) {
        Boolean el_s = appPrefsPriv.getBoolean(el, dianaSettings.get(el).defaultSwitchValue());
        SharedPreferences.Editor edit = appPrefsPriv.edit();
        edit.putBoolean(el, !el_s);
        edit.commit();

        // Child 1 is the switch image because of the order in which menuPos adds the row's
        // children.
        ImageView mtw = (ImageView) ml.getChildAt(1);

        if (el_s) {
            mtw.setImageResource(R.drawable.diana_menu_element_off);
            if (el.equals("SETTINGS_watermark")) {
                ObjectAnimator wmOanim = ObjectAnimator.ofFloat(ivWatermark, View.ALPHA, 0f);
                wmOanim.setDuration(animTime);
                wmOanim.start();
            }
        } else {
            mtw.setImageResource(R.drawable.diana_menu_element_on);
            if (el.equals("SETTINGS_watermark")) {
                ObjectAnimator wmOanim = ObjectAnimator.ofFloat(ivWatermark, View.ALPHA, 1f);
                wmOanim.setDuration(animTime);
                wmOanim.start();
            }
        }
    }

    /**
     * Returns false so the scroll view still does its own scrolling; on lift it starts
     * XScrollView's deceleration watcher, which raises the stop and decelerate callbacks set in
     * onCreate.
     */
    private View.OnTouchListener onSettingsSVTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!settingsLocked) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        settingsSV.startXScrollDeceleratingTask();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        settingsVDim(settingsSV.getScrollY());
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Opens or closes the settings sheet, using settingsVClose's visibility as the open flag.
     * Opening slides the list up while the top buttons fade out, then slides the bar down; closing
     * locks input, scrolls back to the top, slides everything away and restores the buttons.
     */
    private void toggleSettings () {
        if (settingsVClose.getVisibility() == View.GONE) {
            settingsLocked = false;
            settingsSV.setEnabled(true);
            settingsSV.setClickable(true);
            settingsSV.setOnTouchListener(onSettingsSVTouchListener);
            // Build the settings list once
            if (settingsSV.getChildCount() == 0) {
                LinearLayout settingsLay = new LinearLayout(this);
                settingsLay.setOrientation(LinearLayout.VERTICAL);
                settingsSV.addView(settingsLay);

                ViewGroup.LayoutParams settingsTopParams = new ViewGroup.LayoutParams(
                        DianaLays.scrW,
                        DianaLays.scrW);
                RelativeLayout settingsTop = new RelativeLayout(this);
                settingsTop.setLayoutParams(settingsTopParams);
                settingsTop.setOnClickListener(new RelativeLayout.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSettings();
                    }
                });
                settingsLay.addView(settingsTop);

                settingsLay.addView(menuPos("SETTINGS_watermark"));
                settingsLay.addView(menuPos("SETTINGS_hd"));
                // The buy row appears only for free users; lockPremium clears this list so it is
                // built again with the row included.
                if (!proOK) {
                    settingsLay.addView(menuPos("SETTINGS_diana_premium"));
                }
                settingsLay.addView(menuPos("SETTINGS_save_original"));
                settingsLay.addView(menuPos("SETTINGS_shake_filters"));
                settingsLay.addView(menuPos("SETTINGS_shake_photos"));
                settingsLay.addView(menuPos("SETTINGS_hot_stuff"));
                settingsLay.addView(menuPos("SETTINGS_sm_instagram"));
                settingsLay.addView(menuPos("SETTINGS_sm_facebook"));
                settingsLay.addView(menuPos("SETTINGS_sm_twitter"));
                settingsLay.addView(menuPos("SETTINGS_support"));
                settingsLay.addView(menuPos("SETTINGS_rate"));
                settingsLay.addView(menuPos("SETTINGS_privacy_policy"));

                ViewGroup.LayoutParams settingsBottomParams = new ViewGroup.LayoutParams(
                        DianaLays.scrW,
                        Math.max(0, DianaLays.scrH - topH - 7 * menuPosH));
                RelativeLayout settingsBottom = new RelativeLayout(this);
                settingsBottom.setBackgroundColor(dianaColorLight);
                settingsBottom.setLayoutParams(settingsBottomParams);
                settingsLay.addView(settingsBottom);
            }
            settingsVDim.setAlpha(0f);
            settingsSV.setTranslationY(DianaLays.scrH);
            settingsSV.setVisibility(View.VISIBLE);
            settingsVClose.setVisibility(View.VISIBLE);

            AnimatorSet hideC = setCompositionAlpha(0f, 0);
            ObjectAnimator OA1 = ObjectAnimator.ofFloat(settingsSV, View.TRANSLATION_Y, 0f);
            OA1.setDuration(animTime);
            OA1.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator OA2 = ObjectAnimator.ofFloat(settingsVBar, View.TRANSLATION_Y, 0f);
            OA2.setDuration(animTime);
            AnimatorSet as = new AnimatorSet();
            if (appPrefsPriv.getBoolean("SETTINGS_watermark", dianaSettings.get("SETTINGS_watermark").defaultSwitchValue())) {
                ObjectAnimator OA3 = ObjectAnimator.ofFloat(ivWatermark, View.ALPHA, 1f);
                OA3.setDuration(animTime);
                // The list slide, the button fade and the watermark preview run together, and the
                // bar slides in only after they finish.
                as.play(OA1).with(hideC).with(OA3).before(OA2);
            } else {
                as.play(OA1).with(hideC).before(OA2);
            }
            as.start();
        } else {
            settingsLocked = true;
            settingsSV.setEnabled(false);
            settingsSV.setClickable(false);
            settingsSV.setOnTouchListener(null);
            settingsSVLocker.setVisibility(View.VISIBLE);

            // The scroll back to the top lasts one millisecond per pixel, capped at animTime:
            // scrollY 100 gives 100 ms. At 0 the scroll step is dropped and the slide starts at
            // once.
            long scrollTime = Math.min(animTime, settingsSV.getScrollY());
            ObjectAnimator OA1 = ObjectAnimator.ofFloat(settingsVDim, View.ALPHA, 0f);
            OA1.setDuration(animTime);
            ObjectAnimator OA2 = ObjectAnimator.ofFloat(settingsVBar, View.TRANSLATION_Y, -topH);
            OA2.setDuration(animTime);
            AnimatorSet showC = setCompositionAlpha(1f, 0);
            ObjectAnimator OA3 = ObjectAnimator.ofInt(settingsSV, "scrollY", 0);
            OA3.setDuration(scrollTime);
            ObjectAnimator OA4 = ObjectAnimator.ofFloat(settingsSV, View.TRANSLATION_Y, DianaLays.scrH);
            OA4.setDuration(animTime);
            OA4.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator OA5 = ObjectAnimator.ofFloat(ivSV, View.TRANSLATION_Y, 0f);
            OA5.setDuration(animTime);
            ObjectAnimator OA6 = ObjectAnimator.ofFloat(ivWatermark, View.ALPHA, 0f);
            OA6.setDuration(animTime);

            AnimatorSet as = new AnimatorSet();
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    settingsSV.setVisibility(View.GONE);
                    settingsVClose.setVisibility(View.GONE);
                    settingsSVLocker.setVisibility(View.GONE);
                }
            });
            if (scrollTime > 0) {
                // Scrolled case: scroll to top, bar out, pan reset, watermark and dim fade
                // together; the list slides down and the buttons return only after that.
                as.play(OA3).with(OA2).with(OA5).with(OA6).with(OA1).before(OA4).before(showC);
            } else {
                as.play(OA2).with(OA5).with(OA6).with(OA4).with(OA1).before(showC);
            }
            as.start();
        }
    }

    /**
     * Returns an unstarted set fading the top buttons and icon strip (and the hot-stuff badge when
     * present) to alphaTo over 70% of... over animTime/2, 140 ms; the caller starts it or joins it
     * into a larger set.
     */
    private AnimatorSet setCompositionAlpha (final float alphaTo, long startDelay) {
        // Views are made visible before a fade-in, and set to GONE after a fade to 0, so invisible
        // buttons cannot take clicks.
        if (alphaTo > 0) {
            menuLTop.setVisibility(View.VISIBLE);
            shareB.setVisibility(View.VISIBLE);
            shakeB.setVisibility(View.VISIBLE);
            settingsB.setVisibility(View.VISIBLE);
            if (hotStuffAlertIV != null) hotStuffAlertIV.setVisibility(View.VISIBLE);
        }
        // One value holder is shared by all the animators, so every button fades from its own
        // current alpha to the same target.
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.ALPHA, alphaTo);
        ObjectAnimator OA1 = ObjectAnimator.ofPropertyValuesHolder(menuLTop, pvh);
        ObjectAnimator OA2 = ObjectAnimator.ofPropertyValuesHolder(shareB, pvh);
        ObjectAnimator OA3 = ObjectAnimator.ofPropertyValuesHolder(shakeB, pvh);
        ObjectAnimator OA4 = ObjectAnimator.ofPropertyValuesHolder(settingsB, pvh);
        ObjectAnimator OA5 = null;
        if (hotStuffAlertIV != null) OA5 = ObjectAnimator.ofPropertyValuesHolder(hotStuffAlertIV, pvh);

        AnimatorSet caol = new AnimatorSet();
        caol.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (alphaTo == 0f) {
                    menuLTop.setVisibility(View.GONE);
                    shareB.setVisibility(View.GONE);
                    shakeB.setVisibility(View.GONE);
                    settingsB.setVisibility(View.GONE);
                    if (hotStuffAlertIV != null) hotStuffAlertIV.setVisibility(View.GONE);
                }
            }
        });
        caol.setDuration((int) (animTime / 2.0f));
        caol.setStartDelay(startDelay);
        if (hotStuffAlertIV != null) {
            caol.playTogether(OA1, OA2, OA3, OA4, OA5);
        } else {
            caol.playTogether(OA1, OA2, OA3, OA4);
        }
        return caol;
    }

    private boolean didShowBuyProPopup = false;

    private boolean shouldTranslatePic = false;
    private boolean shouldTranslateComp = false;
    private int buttonWH;
    private float ivxTX, ivTX;
    /**
     * Touch handler for the bottom band. Dragging one half past 60dp exchanges the photos; a short
     * tap picks camera or gallery for the tapped half. Which slot is "touched" comes from the
     * stored down X, and the dragged view is brought to the front so it draws over the other.
     */
    private View.OnTouchListener ivxTT = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // dx is measured from ivxTX, the X of the last ACTION_DOWN; on the down event itself
            // ivxTX still holds the previous gesture's value and is updated below.
            float dx = event.getX() - ivxTX;
            ivxId = 1;

            // Under swap > 0 iv1V is the left view, otherwise iv2V is; the left one goes on top
            // first and is replaced by the right one when the touch started in the right half.
            if (swap > 0) {
                iv1V.bringToFront();
                iv1V.requestLayout();
            } else {
                iv2V.bringToFront();
                iv2V.requestLayout();
            }

            if (ivxTX > (int) (DianaLays.scrW / 2.0f)) {
                ivxId = 2;
                if (swap > 0) {
                    iv2V.bringToFront();
                    iv2V.requestLayout();
                } else {
                    iv1V.bringToFront();
                    iv1V.requestLayout();
                }
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    ivxTX = event.getX();

                    break;

                case MotionEvent.ACTION_UP:

                    isMovingPic = false;
                    shouldTranslatePic = false;

                    Boolean reMerge = false;

                    // A drag of more than 60dp flips swap, which selects the other pre-rendered
                    // composition, so no new merge is needed; the cached share URI is cleared
                    // because the output changed.
                    if (Math.abs(dx) > dp(60)) {
                        DianaImg.mergedCompUri = null;
                        swap = swap * (-1);
                        reMerge = true;
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("COMPOSITION")
                                        .setAction("SWAP")
                                        .build()
                        );
                    }

                    ObjectAnimator OA1, OA2;

                    if (swap > 0) {
                        OA1 = ObjectAnimator.ofFloat(iv1V, View.TRANSLATION_X, 0f);
                        OA1.setInterpolator(new DecelerateInterpolator());
                        OA2 = ObjectAnimator.ofFloat(iv2V, View.TRANSLATION_X, DianaLays.scrW / 2f);
                        OA2.setInterpolator(new DecelerateInterpolator());
                        // On a swap the outgoing composition is placed in ivOver at full alpha and
                        // faded out over the incoming one in iv.
                        if (reMerge) {
                            ivOver.setAlpha(1f);
                            ivOver.setImageBitmap(DianaImg.mergedCompB);
                        }
                        iv.setImageBitmap(DianaImg.mergedCompA);
                    } else {
                        OA1 = ObjectAnimator.ofFloat(iv1V, View.TRANSLATION_X, DianaLays.scrW / 2f);
                        OA1.setInterpolator(new DecelerateInterpolator());
                        OA2 = ObjectAnimator.ofFloat(iv2V, View.TRANSLATION_X, 0f);
                        OA2.setInterpolator(new DecelerateInterpolator());
                        if (reMerge) {
                            ivOver.setAlpha(1f);
                            ivOver.setImageBitmap(DianaImg.mergedCompA);
                        }
                        iv.setImageBitmap(DianaImg.mergedCompB);
                    }

                    ObjectAnimator OA3 = ObjectAnimator.ofFloat(ivOver, View.ALPHA, 0f);
                    OA3.setDuration(animTime);
                    AnimatorSet as = new AnimatorSet();
                    as.setDuration(animTime);
                    as.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator a) {
                            setCompositionAlpha(1f, 0).start();
                        }
                    });
                    as.playTogether(OA1, OA2, OA3);
                    as.start();

                    // mergedComp must follow swap because saveFileWithUri saves it for SD output.
                    DianaImg.mergedComp = swap > 0 ? DianaImg.mergedCompA : DianaImg.mergedCompB;

                    // A tap on one of the four quarters picks camera or gallery
                    float noTapTrans = 5f;
                    // A lift within 5dp of the down point counts as a tap; quarters from left to
                    // right pick camera, gallery, camera, gallery. At 1080 px wide, a tap at x 300
                    // falls in 270..540 and opens the gallery.
                    if (Math.abs(dx) < dp((int) noTapTrans) ) {
                        if (event.getX() < Math.floor(DianaLays.scrW / 4.0f)) {
                            useCam();
                        } else {
                            if (event.getX() < Math.floor(DianaLays.scrW / 2.0f)) {
                                useGal();
                            } else {
                                if (event.getX() < Math.floor(DianaLays.scrW * 3 / 4.0f)) {
                                    useCam();
                                } else {
                                    useGal();
                                }
                            }
                        }
                    }

                    break;

                case MotionEvent.ACTION_MOVE:

                    // The first move of a drag fades the top buttons out; the end-of-gesture
                    // animation fades them back in.
                    if (!isMovingPic) {
                        setCompositionAlpha(0.0f, 0).start();
                    }

                    isMovingPic = true;
                    float noDragTrans = 5f;

                    if (Math.abs(dx) > dp((int) noDragTrans) ) {
                        shouldTranslatePic = true;
                    }

                    // Once past 5dp, the dragged view follows dx and the other mirrors it, so they
                    // pass each other: with swap > 0 and the left photo dragged 100 px right, iv1V
                    // moves to 100 and iv2V to half the width minus 100.
                    if (shouldTranslatePic) {
                        if (ivxId == 1) {
                            // LEFT
                            if (swap > 0) {
                                iv1V.setTranslationX(dx);
                                iv2V.setTranslationX(DianaLays.scrW / 2f + (-dx));
                            } else {
                                iv1V.setTranslationX(DianaLays.scrW / 2f + (-dx));
                                iv2V.setTranslationX(dx);
                            }
                        } else {
                            // RIGHT
                            if (swap > 0) {
                                iv1V.setTranslationX(-dx);
                                iv2V.setTranslationX(DianaLays.scrW / 2f + dx);
                            } else {
                                iv1V.setTranslationX(DianaLays.scrW / 2f + dx);
                                iv2V.setTranslationX(-dx);
                            }
                        }
                    }

                    break;
            }

            return true;
        }
    };

    /**
     * Touch handler for the composition: it shows the filter title on down, moves the clipping
     * window during a drag to show the neighbouring filter, and on lift either changes filter
     * (past 60dp), snaps back, or passes on a click when the finger did not move.
     */
    private View.OnTouchListener ivTT = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float dx = event.getX() - ivTX;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    ivTitle.setImageResource(
                            getResources().getIdentifier(
                                    "diana_filter_title_" + Filter.nameForId(filterId),
                                    "drawable",
                                    "eu.calroren.dianaphoto"
                            )
                    );
                    showivTitle();
                    showivLock();

                    ivTX = event.getX();

                    break;

                case MotionEvent.ACTION_CANCEL:

                case MotionEvent.ACTION_UP:

                    isMovingComp = false;
                    shouldTranslateComp = false;

                    int tFilter;

                    // Exactly zero movement is treated as a tap and routed to the click listener
                    // (the filter grid); any movement hides ivT until hideivTitle's end listener
                    // shows it again.
                    if (dx == 0) {
                        v.performClick();
                    } else {
                        ivT.setVisibility(View.GONE);
                    }

                    renderNextPrev = 0;

                    if (Math.abs(dx) > dp(60) ) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("COMPOSITION")
                                        .setAction("SWIPE")
                                        .build()
                        );
                        // A left swipe (dx < 0) moves to the next filter and a right swipe to the
                        // previous one, both wrapping: with 20 filters, a left swipe at 19 gives
                        // 0. renderNextPrev tells the next merge which cache shift to do.
                        int a = dx < 0 ? -DianaLays.scrW : DianaLays.scrW;
                        if (dx < 0) {
                            renderNextPrev = 1;
                            tFilter = filterId < Filters.count() - 1 ? filterId + 1 : 0;
                            filterId(tFilter);
                        } else {
                            renderNextPrev = -1;
                            tFilter = filterId > 0 ? filterId - 1 : Filters.count() - 1;
                            filterId(tFilter);
                        }
                        animateAfterFilterSwipe(a, false);
                    } else {
                        animateAfterFilterSwipe(0, true);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:

                    if (!isMovingComp) {
                        setCompositionAlpha(0.0f, 0).start();
                    }

                    isMovingComp = true;
                    float noDragTrans = 5f;

                    // The preview filter defaults to the next one and becomes the previous one
                    // while dragging right, with the same wrap-around as the lift branch.
                    tFilter = filterId + 1 != Filters.count() ? filterId + 1 : 0;
                    if (dx > 0) tFilter = filterId - 1 < 0 ? Filters.count() - 1 : filterId - 1;

                    showivBLock(tFilter);
                    ivBTitle.setImageResource(
                            getResources().getIdentifier(
                                    "diana_filter_title_" + Filter.nameForId(tFilter),
                                    "drawable",
                                    "eu.calroren.dianaphoto"
                            )
                    );

                    if (Math.abs(dx) > dp((int) noDragTrans) ) {
                        shouldTranslateComp = true;
                    }

                    // ivB shows the cached left or right neighbour in the variant matching swap,
                    // so the preview needs no rendering during the drag.
                    if (dx > 0) {
                        ivB.setImageBitmap(swap > 0 ? DianaImg.mergedCompLA : DianaImg.mergedCompLB);
                    } else {
                        ivB.setImageBitmap(swap > 0 ? DianaImg.mergedCompRA : DianaImg.mergedCompRB);
                    }

                    // The window moves by dx while iv moves back by dx, so the picture stays fixed
                    // on screen and is wiped away, revealing ivB; ivTitle moves with the window
                    // while ivBTitle stays behind.
                    if (shouldTranslateComp) {
                        ivSV.setTranslationX(dx);
                        iv.setTranslationX(-dx);
                    }

                    break;
            }

            return true;
        }
    };

    /**
     * Grid button handler: the tag is the filter index set in toggleFilterGrid. A different filter
     * starts a full, non-random re-render; the grid closes in every case.
     */
    private View.OnClickListener filterBClick = new View.OnClickListener () {
        public void onClick(View v) {
            int tFilter = (Integer) v.getTag();

            if (filterId != tFilter) {
                // The analytics label names the filter that was active before this selection.
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("GRID")
                                .setAction("FILTER:" + Filter.nameForId(filterId))
                                .build()
                );
                filterId(tFilter);
                ivTitle.setImageResource(
                        getResources().getIdentifier(
                                "diana_filter_title_" + Filter.nameForId(filterId),
                                "drawable",
                                "eu.calroren.dianaphoto"
                        )
                );
                renderNextPrev = 0;
                mergePhotos (false);
            }
            toggleFilterGrid();
        }
    };

    private View.OnClickListener toggleCamGal = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleCamGal();
        }
    };

    /**
     * Clears cropV as well as removing it, because onBackPressed uses a non-null cropV to mean the
     * crop screen is open.
     */
    private void removeCropV () {
        if (cropV != null) {
            lay.removeView(cropV);
            cropV = null;
        }
    }

    private void toggleCamGal () {
    }

    /**
     * Opens the in-app camera with request 2; when it returns OK, onActivityResult shows the photo
     * it left in DianaImg.squarePhoto1 or squarePhoto2. Passing 0,0 turns off the transition
     * animation.
     */
    private void useCam () {
        startActivityForResult(new Intent(this, DianaCamActivity.class),2);
        overridePendingTransition(0, 0);
    }

    /**
     * Local images only, with request 1; without read access the user is sent toward the app's
     * permission settings instead.
     */
    private void useGal() {
        if (canUseGalleryRead) {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(i, 1);
        } else {
            permissionAlert("K_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE");
        }
    }

    /**
     * Title and text resources are looked up by name, permission plus "_ALERT_TITLE" and
     * "_ALERT_TEXT", so both strings must exist for every prefix passed in. The positive button
     * opens this app's system details page in a new task.
     */
    private void permissionAlert (String permission) {
        new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                .setTitle(getResources().getString(getResources().getIdentifier(permission + "_ALERT_TITLE", "string", getPackageName())))
                .setMessage(getResources().getString(getResources().getIdentifier(permission + "_ALERT_TEXT", "string", getPackageName())))
                .setNegativeButton(R.string.TXT_PERMISSIONS_REQUEST_ALERT_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // CANCEL
                    }
                })
                .setPositiveButton(R.string.TXT_PERMISSIONS_REQUEST_ALERT_BUTTON_SETTINGS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // GO TO PERMISSIONS
                        Context context = getApplicationContext();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 2 camera, 1 gallery, 3490 a crop result written to cropFile, 10001
        // purchase.
        if (requestCode == 2) {

            if (resultCode == RESULT_OK) {

                // A slot is chosen from ivxId and swap: when swapped, photo 1's view sits on the
                // right, so ivxId 2 updates photo 1. Example: swap -1 and ivxId 1 update photo 2.
                if (swap > 0) {
                    if (ivxId == 1) {
                        iv1.setImageBitmap(DianaImg.squarePhoto1);
                    } else {
                        iv2.setImageBitmap(DianaImg.squarePhoto2);
                    }
                } else {
                    if (ivxId == 2) {
                        iv1.setImageBitmap(DianaImg.squarePhoto1);
                    } else {
                        iv2.setImageBitmap(DianaImg.squarePhoto2);
                    }
                }

                renderNextPrev = 0;

                mergePhotos(false);
            } else if (data != null) {
                // A cancelled camera result can carry a reason code; only the permission reason
                // shows a message.
                int reasonCanceled = data.getIntExtra("CAMERA_REASON_CANCELED", 0);
                if (reasonCanceled > 0) {
                    switch (reasonCanceled) {
                        case DianaCamActivity.CAMERA_REASON_CANCELED:
                            Toast.makeText(this, "No camera permission", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
            toggleCamGal();

        } else if (requestCode == 1) {

            if (resultCode == RESULT_OK && data != null) {
                Log.d("ACTIVITY RESULT", "DATA::" + data.getData());
                String coll = null;
                Uri uri = data.getData();
                Bitmap picture = null;
                if (uri != null) {
                    try {
                        // First tries the URI path as a plain file path, which works for file
                        // URIs; on failure picture stays null and the lookups below take over.
                        picture = BeltavelImageHelper.decodeSampledBitmapFromPath(this, uri.getPath(), picWH);
                        // Records the source path for the slot picked by the same swap and ivxId
                        // mapping used for the camera result.
                        if (swap > 0) {
                            originalPaths[ivxId -1] = uri.getPath();
                            croppedId[ivxId -1] = true;
                        } else if (ivxId == 2) {
                            originalPaths[0] = uri.getPath();
                            croppedId[0] = true;
                        } else {
                            originalPaths[1] = uri.getPath();
                            croppedId[1] = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Next tries the media store's DATA column for this URI; when that is missing
                    // or null, the bitmap is read straight from the content stream.
                    if (picture == null) {
                        String[] projection = { MediaStore.Images.ImageColumns.DATA };
                        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0 && cursor.moveToFirst() ) {
                                final int column_index = cursor.getColumnIndex(projection[0]);
                                if (cursor.isNull( column_index )) {
                                    coll = null;
                                } else {
                                    coll = cursor.getString(column_index);
                                }
                            }
                            cursor.close();
                        }

                        if (coll == null) {
                            Log.d("KITKAT GALLERY", "STEP1");
                            data.getFlags();
                            Log.d("KITKAT GALLERY", "STEP2");
                            Log.d("KITKAT GALLERY", "STEP3");
                            try {
                                Log.d("KITKAT GALLERY", "STEP4");
                                InputStream is = getContentResolver().openInputStream(uri);
                                Log.d("KITKAT GALLERY", "STEP5");
                                picture = BitmapFactory.decodeStream(is, null, null);
                                is.close();

                                // ID
                                coll = "";

                                // Will return "image:x*"
                                String wholeID = DocumentsContract.isDocumentUri(this, uri) ? DocumentsContract.getDocumentId(uri) : "";

                                // Split at colon, use second item in the array
                                String[] splits = wholeID.split(":");
                                if (splits.length > 1) coll = splits[1];

                                if (coll.equals("")) {
                                    splits = wholeID.split("%3A");
                                    if (splits.length > 1) coll = splits[1];
                                }

                                if (!coll.equals("")) {
                                    projection = new String[]{MediaStore.Images.ImageColumns.DATA};
                                    String selection = MediaStore.Images.ImageColumns._ID + "=?";
                                    cursor = this.getContentResolver()
                                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    projection, selection, new String[]{coll}, null);

                                    coll = "";
                                    if (cursor != null ) {
                                        if (cursor.getCount() > 0) {
                                            int columnIndex = cursor.getColumnIndex(projection[0]);
                                            if (cursor.moveToFirst()) coll = cursor.getString(columnIndex);
                                        }
                                        cursor.close();
                                    }
                                    if (swap > 0) {
                                        originalPaths[ivxId -1] = coll;
                                        croppedId[ivxId -1] = true;
                                    } else if (ivxId == 2) {
                                        originalPaths[0] = coll;
                                        croppedId[0] = true;
                                    } else {
                                        originalPaths[1] = coll;
                                        croppedId[1] = true;
                                    }
                                }
                            } catch (IOException e) {
                                // handle errors
                                Log.e("ERRORS", e.getMessage());
                            }
                        } else {
                            // A file path was found: the image is decoded at picWH and turned
                            // upright from its EXIF orientation, and the slot's flag ends up
                            // false.
                            if (swap > 0) {
                                originalPaths[ivxId -1] = coll;
                                croppedId[ivxId -1] = true;
                            } else if (ivxId == 2) {
                                originalPaths[0] = coll;
                                croppedId[0] = true;
                            } else {
                                originalPaths[1] = coll;
                                croppedId[1] = true;
                            }

                            Log.d("ACTIVITY RESULT", "PATH::" + coll);
                            Log.d("PRE KITKAT GALLERY", "STEP1");
                            Bitmap photoOrig = BeltavelImageHelper.decodeSampledBitmapFromPath(this, coll, picWH);
                            int rotate = 0;
                            try {
                                File imageFile = new File(coll);
                                if (swap > 0) {
                                    originalPaths[ivxId -1] = coll;
                                    croppedId[ivxId -1] = false;
                                } else if (ivxId == 2) {
                                    originalPaths[0] = coll;
                                    croppedId[0] = false;
                                } else {
                                    originalPaths[1] = coll;
                                    croppedId[1] = false;
                                }

                                ExifInterface exif = new ExifInterface(
                                        imageFile.getAbsolutePath());
                                int orientation = exif.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION, 1);

                                // Only the three pure rotations are handled; mirrored or unknown
                                // orientations leave rotate at 0.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        rotate = 270;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        rotate = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        rotate = 90;
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Matrix m = new Matrix();
                            m.postRotate(rotate);
                            if (photoOrig != null) picture = Bitmap.createBitmap(photoOrig, 0, 0, photoOrig.getWidth(), photoOrig.getHeight(), m, true);
                        }
                    }
                } else {
                    // No URI at all: the picker may return a small bitmap in the "data" extra
                    // instead.
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("data")) picture = extras.getParcelable("data");
                }

                if (picture != null) {
                    cropV = new BeltavelCropView(this);
                    cropV.setLayoutParams(new ViewGroup.LayoutParams(DianaLays.scrW, DianaLays.scrH));
                    cropV.setVisibility(View.VISIBLE);
                    // Images over 4096 px on either side are scaled down by the helper's sample
                    // factor before cropping, and that factor is kept per slot in preScaled.
                    // Example: a factor of 2 turns 6000x4000 into 3000x2000.
                    if (picture.getHeight() > 4096 || picture.getWidth() > 4096) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.outHeight = picture.getHeight();
                        opt.outWidth = picture.getWidth();
                        int inSampleSize = BeltavelImageHelper.calculateInSampleSize(opt, 4096, 4096);
                        picture = Bitmap.createScaledBitmap(picture, picture.getWidth() / inSampleSize, picture.getHeight() / inSampleSize, false);
                        if (swap > 0) {
                            preScaled[ivxId-1] = inSampleSize;
                        } else if (ivxId == 2) {
                            preScaled[0] = inSampleSize;
                        } else {
                            preScaled[1] = inSampleSize;
                        }
                    }
                    cropV.setImageBitmap(picture);
                    cropV.setCropParams(DianaLays.scrW, DianaLays.scrH, dp(20), dp(30), dp(80), dianaColor);
                    lay.addView(cropV);
                    // When the user confirms the crop, the crop view is removed and the result is
                    // cut to a picWH square thumbnail for the slot chosen by swap and ivxId, then
                    // a full non-random merge runs.
                    cropV.setOnBeltavelCropViewCropped(new BeltavelCropView.OnBeltavelCropViewCroppedListener() {
                        @Override
                        public void onBeltavelCropViewCropped(Bitmap b) {

                            removeCropV();
                            Bitmap thumb = ThumbnailUtils.extractThumbnail(b, picWH,  picWH);

                            if (swap > 0) {
                                if (ivxId == 1) {
                                    DianaImg.squarePhoto1 = thumb;
                                    iv1.setImageBitmap(thumb);
                                } else {
                                    DianaImg.squarePhoto2 = thumb;
                                    iv2.setImageBitmap(thumb);
                                }
                            } else {
                                if (ivxId == 2) {
                                    DianaImg.squarePhoto1 = thumb;
                                    iv1.setImageBitmap(thumb);
                                } else {
                                    DianaImg.squarePhoto2 = thumb;
                                    iv2.setImageBitmap(thumb);
                                }
                            }

                            renderNextPrev = 0;

                            mergePhotos(false);
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Could not load image :(", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 3490) {
            if (resultCode == RESULT_OK && cropFile != null) {
                Bitmap loadedPhoto = BeltavelImageHelper.decodeSampledBitmapFromPath(this, cropFile.getPath(), picWH);
                Bitmap th = ThumbnailUtils.extractThumbnail(loadedPhoto, picWH,  picWH);
                if (swap > 0) {
                    if (ivxId == 1) {
                        DianaImg.squarePhoto1 = th;
                        iv1.setImageBitmap(th);
                    } else {
                        DianaImg.squarePhoto2 = th;
                        iv2.setImageBitmap(th);
                    }
                } else {
                    if (ivxId == 2) {
                        DianaImg.squarePhoto1 = th;
                        iv1.setImageBitmap(th);
                    } else {
                        DianaImg.squarePhoto2 = th;
                        iv2.setImageBitmap(th);
                    }
                }

                renderNextPrev = 0;

                mergePhotos(false);
            }
        } else if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                Log.d("", "INAPP :: RESULT_OK :)");
                // A missing RESPONSE_CODE extra reads as 0, the success code.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                Log.d("", "INAPP :: RESPONSE_CODE == " + responseCode);

                if (responseCode == 0) {
                    Log.d("", "INAPP :: BILLING_RESPONSE_RESULT_OK :)");
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    Log.d("IAP", "IAA purchaseData ::: " + purchaseData);
                    Log.d("IAP", "IAA dataSignature ::: " + dataSignature);
                    // Rebuild the public key from its parts, joined with "a"
                    String base64EncodedPublicKey = "";
                    for (int i = 1; i < Const.SETUP_IAP_APP_KEY.length; ++i) {
                        if (i > 1) base64EncodedPublicKey += "a";
                        base64EncodedPublicKey += Const.SETUP_IAP_APP_KEY[i];
                    }
                    Log.d("B64", "B64 ::: " + base64EncodedPublicKey);

                    // Premium unlocks only when the purchase data verifies against the signature;
                    // a failed check leaves the state unchanged and shows nothing.
                    if (IABSecurity.verifyPurchase(base64EncodedPublicKey, purchaseData, dataSignature)) {
                        unlockPremium();
                    }
                } else {
                    Log.d("", "INAPP :: BILLING_RESPONSE_RESULT_OK :(");
                }
            } else {
                Log.d("", "INAPP :: RESULT_OK :(");
            }
        }
    }

    /**
     * Falls back to the free state: the watermark becomes a forced-on switch, the flags are saved,
     * and the settings list is cleared so toggleSettings rebuilds it with the buy row.
     */
    private void lockPremium () {
        proOK = false;
        dianaSettings.get("SETTINGS_watermark").setIsSwitch(true);

        SharedPreferences.Editor edit = appPrefsPriv.edit();
        edit.putBoolean("premiumAppVersion", false);
        edit.putBoolean("SETTINGS_watermark", true);
        edit.commit();

        settingsSV.removeAllViews();
    }

    /**
     * Saves the premium flag, so the next launch starts unlocked even before the billing service
     * reconnects.
     */
    private void unlockPremium () {
        proOK = true;
        dianaSettings.get("SETTINGS_watermark").setIsSwitch(false);

        SharedPreferences.Editor edit = appPrefsPriv.edit();
        edit.putBoolean("premiumAppVersion", true);
        edit.commit();
    }

    /**
     * Every filter change goes through here so that the last filter is saved at once and restored
     * in onCreate.
     */
    private void filterId (int tFilter) {
        filterId = tFilter;
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt("FILTERS last", filterId);
        edit.commit();
    }

    private void showivTitle () {
        ivTitle.setVisibility(View.VISIBLE);
        ivBTitle.setVisibility(View.VISIBLE);
        showivTitle.start();
    }

    /**
     * The lock shows only for a pro filter while the user is not premium; showivBLock applies the
     * same rule to the preview filter behind.
     */
    private void showivLock () {
        if (proOK || !Filters.isPro(Filter.nameForId(filterId))) {
            ivLock.setVisibility(View.GONE);
        } else {
            ivLock.setVisibility(View.VISIBLE);
        }
    }

    private void showivBLock (int id) {
        if (proOK || !Filters.isPro(Filter.nameForId(id))) {
            ivBLock.setVisibility(View.GONE);
        } else {
            ivBLock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes a filter swipe: the window slides to a (plus or minus the screen width for a
     * change, 0 to snap back) while iv moves the opposite way, over 560 ms. When it ends, a
     * changed filter starts the shifted merge, and snapping back also hides the title and restores
     * the buttons.
     */
    private void animateAfterFilterSwipe (int a, Boolean doComposition) {
        ObjectAnimator hideivT = null;
        AnimatorSet showC = null;
        if (doComposition) {
            hideivT = hideivTitle;
            showC = setCompositionAlpha(1f, 0);
        }
        ObjectAnimator OA1 = ObjectAnimator.ofFloat(ivSV, View.TRANSLATION_X, a);
        OA1.setDuration(animTime * 2);
        OA1.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator OA2 = ObjectAnimator.ofFloat(iv, View.TRANSLATION_X, 0 - a);
        OA2.setDuration(animTime * 2);
        OA2.setInterpolator(new DecelerateInterpolator());
        OA2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (renderNextPrev != 0) mergePhotos(false);
            }
        });
        AnimatorSet as = new AnimatorSet();
        if (doComposition) {
            as.playTogether(hideivT, showC, OA1, OA2);
        } else {
            as.playTogether(OA1, OA2);
        }

        as.start();
    }

    private int filterId, picWH;
    private InterstitialAd interstitialAdView;

    /**
     * Writes the current composition as a JPEG at quality 100 into a subfolder of the shared
     * Pictures folder, named with the current time, and returns its media-store URI. It runs on
     * SharePrepare's worker thread; an I/O failure leaves the URI null, and the method waits 100
     * ms before returning that null.
     */
    private Uri saveFileWithUri () {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(path, "Diana Photo");
        if (!dir.exists()) dir.mkdirs();

        File file = new File(path, "Diana Photo/diana_photo_" + BeltavelRoot.getCurrentTime() + ".jpg");
        Uri uri = null;
        FileOutputStream fOut = null;
        Intent mediaScanIntent;

        try {

            fOut = new FileOutputStream(file);

            if (!appPrefsPriv.getBoolean("SETTINGS_watermark", dianaSettings.get("SETTINGS_watermark").defaultSwitchValue())) {
                // Without watermark
                if (hdOK) {
                    Boolean flip = swap < 0;
                    Bitmap fImg = flattenLayers(Filter.forId(filterId), flip, 1536);
                    fImg.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                } else {
                    DianaImg.mergedComp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                }
            } else {
                // With watermark
                Bitmap b = Bitmap.createBitmap(
                        picWH,
                        picWH,
                        Bitmap.Config.ARGB_8888
                );
                Canvas c = new Canvas(b);

                if (hdOK) {
                    Boolean flip = swap < 0;
                    Bitmap fImg = flattenLayers(Filter.forId(filterId), flip, 1536);
                    c.drawBitmap(fImg, null, new Rect(0, 0, picWH, picWH), null);
                } else {
                    c.drawBitmap(DianaImg.mergedComp, null, new Rect(0, 0, picWH, picWH), null);
                }
                c.save();

                Drawable wmIV = getResources().getDrawable(R.drawable.app_watermark);
                if (hdOK) wmIV = getResources().getDrawable(R.drawable.app_watermark_hd);
                wmIV.setBounds(0, 0, picWH, picWH);
                wmIV.draw(c);
                b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            }
            fOut.close();
            // Adds the file to the media provider and then asks for a media scan so galleries list
            // it.
            uri = BeltavelImageHelper.getUriFromAddingFileToContentMediaProvider(getApplicationContext(), file);

            mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            this.sendBroadcast(mediaScanIntent);

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (uri == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    /**
     * Save and share task: the UI steps lock shakes, show a saved message and copy the filter's
     * hashtags to the clipboard, then the worker saves, then the share chooser opens.
     */
    private class SharePrepare extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... arg) {
            // Saves only when no file exists for the current composition; any merge, swap, HD or
            // watermark change clears the URI, and otherwise the earlier file is shared again.
            if (DianaImg.mergedCompUri == null) {
                DianaImg.mergedCompUri = saveFileWithUri();
            }
            return null;
        }

        protected void onPostExecute(String s) {

            // Nothing was saved, so only the shake lock is released and no chooser is shown.
            if (DianaImg.mergedCompUri == null) {
                shakeUnlock(false);
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, DianaImg.mergedCompUri);

            Log.d("SHARE URI", DianaImg.mergedCompUri.toString());

            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.TXT_MENU_TITLE_SHARE)));
            shakeUnlock(false);
        }

        @Override protected void onPreExecute() {
            shakeLock(false);

            Toast.makeText(DianaActivity.this, getResources().getString(hdOK ? R.string.TXT_COMPOSITION_SAVED_HD : R.string.TXT_COMPOSITION_SAVED_SD), Toast.LENGTH_SHORT).show();

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Diana Photo hashtags", Hashtags.hashtagsForFilterId(filterId));
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Runs after every merge for free users. adCounter starts at 11 and counts down; at 0 the
     * loaded ad is shown and a new one loaded, then the gap grows by 2 each time, so ads follow
     * the 11th, 21st, 33rd and 47th merges. The 15th merge in this activity instance also offers
     * premium.
     */
    private void showInterstitial () {

        int mCounter = mergeCounter();

        sessionCounter++;
        adCounter--;

        if (adCounter == 0) {
            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ADS")
                            .setAction("SHOW INTERSTITIAL")
                            .setLabel("AD #" + (int) ( (mCounter - mCounter % 10) / 10f ) )
                            .build()
            );
            if (interstitialAdView != null) interstitialAdView.show();
            interstitialAdView = new InterstitialAd(this);
            interstitialAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAdView.loadAd(adRequest);
            adCounter = skipCounter;
            skipCounter += growSkipCounter;
        }

        if (sessionCounter == 15) {
            new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(R.string.TXT_ALERT_BUY_PRO_TITLE)
                    .setMessage(R.string.TXT_ALERT_BUY_PRO_TEXT)
                    .setNegativeButton(R.string.TXT_ALERT_BUY_PRO_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("BUY PRO")
                                            .setAction("REMOVE ADS")
                                            .setLabel("BUY -> CANCEL")
                                            .build()
                            );
                        }
                    })
                    .setPositiveButton(R.string.TXT_ALERT_BUY_PRO_BUTTON_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("BUY PRO")
                                            .setAction("REMOVE ADS")
                                            .setLabel("BUY -> BUY")
                                            .build()
                            );
                            buyPro();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The hardware menu key toggles the filter grid; returning false means no options menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toggleFilterGrid();
        return false;
    }

    /**
     * Builds the grid on first use, then fades it in or out using its visibility as the state.
     * Each button is tagged with its filter index for filterBClick.
     */
    private void toggleFilterGrid () {
        if (filterGridSV.getChildCount() == 0) {
            // Cells are (width - 2) / 3 wide but placed every width / 3 pixels: at 1080 px cells
            // are 359 wide on a 360 step, so the white background shows as 1 px lines. The height
            // counts floor(count / 3) full rows plus 1 px for each.
            int bwh = (int) ((DianaLays.scrW - 2) / 3.0f);
            ViewGroup.LayoutParams filterLayParams = new ViewGroup.LayoutParams(
                    (bwh * 3) + 2,
                    bwh * ((int) (Filters.count() / 3.0f)) + (int) (Filters.count() / 3.0f)
            );
            RelativeLayout filterLay = new RelativeLayout(this);
            filterLay.setLayoutParams(filterLayParams);
            filterLay.setBackgroundColor(0xffffffff);
            filterLay.setPadding(0, 0, 0, 0);
            filterGridSV.addView(filterLay);

            ViewGroup.LayoutParams bParams = new ViewGroup.LayoutParams(bwh, bwh);

            for (int i = 0; i < Filters.count(); ++i) {
                String prefix = "diana_filter_";
                String postfix = Filter.nameForId(i);
                String el = prefix + postfix;

                ImageButton b = new ImageButton(this);
                int identifier = getResources().getIdentifier(el, "drawable", getPackageName());

                // For free users, pro filters use the drawable with the "__premium" suffix.
                if (!proOK && Filters.isPro(postfix)) identifier = getResources().getIdentifier(el + "__premium", "drawable", getPackageName());

                b.setImageResource(identifier);
                b.setLayoutParams(bParams);
                b.setBackgroundColor(dianaColor);
                b.setAdjustViewBounds(true);
                b.setPadding(0, 0, 0, 0);
                b.setTag(i);
                b.setOnClickListener(filterBClick);

                // Three buttons per row
                b.setTranslationX((int) (DianaLays.scrW / 3.0f) * (i % 3));
                b.setTranslationY((int) (Math.floor(i / 3.0f) * (DianaLays.scrW / 3.0f)));
                filterLay.addView(b);
            }
        }
        if (filterGridSV.getVisibility() == View.GONE) {

            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("GRID")
                            .setAction("OPEN")
                            .build()
            );

            filterGridBackV.setVisibility(View.VISIBLE);
            filterGridSV.setVisibility(View.VISIBLE);
            filterGridSV.animate()
                    .setDuration(animTime)
                    .alpha(1.0f)
                    .setListener(null)
                    .start();
        } else {
            // On close the fade runs first; only after it ends are the grid and its catch area set
            // to GONE.
            filterGridSV.animate()
                    .setDuration(animTime)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            filterGridSV.setAlpha(0.0f);
                            filterGridSV.setVisibility(View.GONE);
                            filterGridBackV.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Draws the image through a saturation-0 color matrix into a new RGB_565 bitmap, so the result
     * has no alpha channel.
     */
    public Bitmap toGrayscale (Bitmap image) {
        int width, height;
        height = image.getHeight();
        width = image.getWidth();

        Bitmap grayBitmap = Bitmap.createBitmap
                (width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(image, 0, 0, paint);
        return grayBitmap;
    }

    /**
     * Picks a random image path from the media store, decodes it at 640 px and turns it upright. A
     * failed decode tries again with a new pick, up to three tries in all (fallbackCount 0, 1, 2),
     * and then, like having no access or no images, returns the default photo for photoNumber. It
     * runs on the merge worker thread.
     */
    private Bitmap randomGal (int photoNumber, int fallbackCount) {

        ArrayList<String> listOfAllImages = new ArrayList<String>();
        Uri uri;
        Cursor cursor;
        int column_index_data;
        String PathOfImage = null;

        if (canUseGalleryRead) {
            uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] projection = { MediaStore.MediaColumns.DATA };

            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    column_index_data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                    do {
                        PathOfImage = cursor.getString(column_index_data);

                        listOfAllImages.add(PathOfImage);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

        }

        Bitmap p;

        if (listOfAllImages.size() > 0) {
            Random r = new Random();
            int RLimit = listOfAllImages.size();

            PathOfImage = null;
            // Draws again while the picked entry is null, since DATA values can be null.
            while (PathOfImage == null) {
                PathOfImage = listOfAllImages.get(r.nextInt(RLimit));
            }

            Log.d("", ":: RANDOM PATH :: " + PathOfImage);
            Bitmap photoOrig = BeltavelImageHelper.decodeSampledBitmapFromPath(this, PathOfImage, 640);
            if (photoOrig == null) {
                Log.d("randomGal", "randomGal() retry #" + fallbackCount);
                if (fallbackCount + 1 < 3) {
                    return randomGal (photoNumber, fallbackCount + 1);
                } else {
                    p = getDefaultPhoto(photoNumber);
                }
            } else {
                // A successful pick fills originalPaths at path_switch and moves it on;
                // MergePhotos resets it to 0 before the two calls, so they fill slots 0 and 1.
                originalPaths[path_switch] = PathOfImage;
                croppedId[path_switch] = false;
                path_switch++;
                int rotate = 0;
                try {
                    File imageFile = new File(PathOfImage);

                    ExifInterface exif = new ExifInterface(
                            imageFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, 1);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Matrix m = new Matrix();
                m.postRotate(rotate);
                p = Bitmap.createBitmap(photoOrig, 0, 0, photoOrig.getWidth(), photoOrig.getHeight(), m, true);
            }
        } else {
            p = getDefaultPhoto(photoNumber);
        }
        return p;
    }

    /**
     * Loads drawable "default" plus rNumber; the resource must be a bitmap drawable for the cast,
     * and null comes back when the drawable cannot be loaded.
     */
    private Bitmap getDefaultPhoto (int rNumber) {
        Bitmap defaultPhoto = null;
        int drawableId = getResources().getIdentifier("default" + rNumber, "drawable", getPackageName());

        Drawable drawable = ResourcesCompat.getDrawable(
                getResources(),
                drawableId,
                null
        );

        if (drawable != null) {
            defaultPhoto = ((BitmapDrawable) drawable).getBitmap();
        }
        return defaultPhoto;
    }

    /**
     * Renders with the current slot photos.
     */
    private Bitmap flattenLayers (ArrayList<FilterLayers> layers, Boolean isActive, int photoSize) {
        return flattenLayers (layers, isActive, photoSize, DianaImg.squarePhoto1, DianaImg.squarePhoto2);
    }

    /**
     * Renders one filter as a square of photoSize pixels by painting its layers in list order onto
     * one ARGB canvas. Each layer's source is a photo (slot 1 or 2, exchanged when isActive is
     * true, optionally gray), a nested layer list flattened the same way, or none. A colour (when
     * its alpha is above 0) takes first place, then a named drawable, then the source as a clamped
     * shader over the whole square. Null photos fall back to the defaults.
     */
    private Bitmap flattenLayers (ArrayList<FilterLayers> layers, Boolean isActive, int photoSize, Bitmap pic1, Bitmap pic2) {

        if (pic1 == null) {
            pic1 = getDefaultPhoto(1);
        }
        if (pic2 == null) {
            pic2 = getDefaultPhoto(2);
        }

        Bitmap fillBitmap, flatBitmap;
        flatBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
        Canvas flatCanvas = new Canvas(flatBitmap);

        for (FilterLayers fillerLayer : layers) {

            Paint fillerPaint = new Paint();
            // Layer alpha and optional blend mode apply to whatever this layer draws, except
            // colour fills, which take the mode directly.
            fillerPaint.setAlpha(fillerLayer.fAlpha);
            if (fillerLayer.fMode != null) fillerPaint.setXfermode(new PorterDuffXfermode( blendMode(fillerLayer.fMode) ));

            if (fillerLayer.fPhoto > 0) {
                // The active (swapped) composition uses the photos the other way round
                if (!isActive) {
                    fillBitmap = fillerLayer.fPhoto == 1 ? pic1 : pic2;
                    fillBitmap = Bitmap.createScaledBitmap(fillBitmap, photoSize, photoSize, false);
                } else {
                    fillBitmap = fillerLayer.fPhoto == 1 ? pic2 : pic1;
                    fillBitmap = Bitmap.createScaledBitmap(fillBitmap, photoSize, photoSize, false);
                }

                if (fillerLayer.fGrayscale) fillBitmap = toGrayscale(fillBitmap);

            } else if (fillerLayer.fLayers != null) {
                fillBitmap = flattenLayers(fillerLayer.fLayers, isActive, photoSize, pic1, pic2);
            } else {
                fillBitmap = null;
            }

            if (fillerLayer.fColorA > 0) {

                int colAlpha = fillerLayer.fColorA;
                int colRed = fillerLayer.fColorR;
                int colGreen = fillerLayer.fColorG;
                int colBlue = fillerLayer.fColorB;

                int fCol = Color.argb(colAlpha, colRed, colGreen, colBlue);
                if (fillerLayer.fMode == null) {
                    flatCanvas.drawColor(fCol);
                } else {
                    flatCanvas.drawColor(fCol, blendMode(fillerLayer.fMode));
                }

            } else if (fillerLayer.fImage != null) {

                int pngId = getResources().getIdentifier(fillerLayer.fImage, "drawable", getPackageName());
                Drawable layerDrawable = getResources().getDrawable(pngId);
                layerDrawable.setBounds(0, 0, photoSize, photoSize);
                Bitmap layerBitmap = ((BitmapDrawable) layerDrawable).getBitmap();

                flatCanvas.drawBitmap(layerBitmap, null, new Rect(0, 0, photoSize, photoSize), fillerPaint);

            } else {
                if (fillBitmap != null) fillerPaint.setShader(new BitmapShader(fillBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

                // Without a source bitmap the rectangle is filled with the paint's default black
                // at the layer alpha.
                flatCanvas.drawRect(0, 0, photoSize, photoSize, fillerPaint);
            }

        }

        return flatBitmap;
    }

    /**
     * Maps a filter's blend name to a PorterDuff mode; "color" and "multiply" both map to
     * MULTIPLY, and unlisted names give null.
     */
    private PorterDuff.Mode blendMode (String blend) {
        PorterDuff.Mode returnBlend = null;
        switch (blend) {
            case ("color") :
                returnBlend = PorterDuff.Mode.MULTIPLY;
                break;
            case ("multiply") :
                returnBlend = PorterDuff.Mode.MULTIPLY;
                break;
            case ("add") :
                returnBlend = PorterDuff.Mode.ADD;
                break;
            case ("overlay") :
                returnBlend = PorterDuff.Mode.OVERLAY;
                break;
            case ("lighten") :
                returnBlend = PorterDuff.Mode.LIGHTEN;
                break;
            case ("darken") :
                returnBlend = PorterDuff.Mode.DARKEN;
                break;
            case ("screen") :
                returnBlend = PorterDuff.Mode.SCREEN;
                break;
        }
        return returnBlend;
    }

    /**
     * Merge task. The worker thread optionally replaces both photos with random gallery picks and
     * then renders the compositions the swipe cache needs into static DianaImg fields; the UI
     * thread then shows the result, restores controls and releases the freeze overlay started in
     * onPreExecute.
     */
    private class MergePhotos extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... urls) {

            // Random photos need both the caller's request and gallery access; otherwise the
            // current slot photos are kept.
            if (canUseGalleryRead && randomPhotos) {
                DianaImg.squarePhoto1 = null;
                DianaImg.squarePhoto2 = null;
                path_switch = 0;
                DianaImg.squarePhoto1 = ThumbnailUtils.extractThumbnail(randomGal(1, 0), picWH, picWH);
                DianaImg.squarePhoto2 = ThumbnailUtils.extractThumbnail(randomGal(2, 0), picWH, picWH);
                cropped = true;
            }

            // Calculate filters
            int k = ((filterId > 0) ? filterId : Filters.count()) - 1;
            int l = (filterId< Filters.count() - 1) ? filterId + 1: 0;

            // Each filter is cached twice, A with the photos in place and B exchanged, so a swap
            // never waits for a render. A full render makes six bitmaps at 640 px.
            if (renderNextPrev == 0) {
                DianaImg.mergedCompA = flattenLayers(Filter.forId(filterId), false, 640);
                DianaImg.mergedCompB = flattenLayers(Filter.forId(filterId), true, 640);
                DianaImg.mergedCompLA = flattenLayers(Filter.forId(k), false, 640);
                DianaImg.mergedCompLB = flattenLayers(Filter.forId(k), true, 640);
                DianaImg.mergedCompRA = flattenLayers(Filter.forId(l), false, 640);
                DianaImg.mergedCompRB = flattenLayers(Filter.forId(l), true, 640);
            } else if (renderNextPrev > 0) {
                // NEXT
                DianaImg.mergedCompLA = DianaImg.mergedCompA;
                DianaImg.mergedCompLB = DianaImg.mergedCompB;
                DianaImg.mergedCompA = DianaImg.mergedCompRA;
                DianaImg.mergedCompB = DianaImg.mergedCompRB;
                DianaImg.mergedCompRA = flattenLayers(Filter.forId(l), false, 640);
                DianaImg.mergedCompRB = flattenLayers(Filter.forId(l), true, 640);
            } else if (renderNextPrev < 0) {
                // PREV
                DianaImg.mergedCompRA = DianaImg.mergedCompA;
                DianaImg.mergedCompRB = DianaImg.mergedCompB;
                DianaImg.mergedCompA = DianaImg.mergedCompLA;
                DianaImg.mergedCompB = DianaImg.mergedCompLB;
                DianaImg.mergedCompLA = flattenLayers(Filter.forId(k), false, 640);
                DianaImg.mergedCompLB = flattenLayers(Filter.forId(k), true, 640);
            }

            // The output changed, so the next share must save a new file.
            DianaImg.mergedCompUri = null;
            return null;
        }

        protected void onPostExecute(String s) {

            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("COMPOSITION")
                            .setAction("MERGED")
                            .setLabel("MERGED with filter:" + Filter.nameForId(filterId))
                            .build()
            );


            bottomIV.setBackgroundColor(dianaColor);
            // Resets the swipe offsets so the new composition appears in place.
            ivSV.setTranslationX(0.0f);
            iv.setTranslationX(0.0f);

            ivTitle.setImageResource(
                    getResources().getIdentifier(
                            "diana_filter_title_" + Filter.nameForId(filterId),
                            "drawable",
                            "eu.calroren.dianaphoto"
                    )
            );

            if (DianaImg.squarePhoto1 == null) {
                Log.e("POST MERGE", "PHOTO NULL");
            } else {
                Log.e("POST MERGE", "PHOTO OK");
            }

            iv1.setImageBitmap(DianaImg.squarePhoto1);
            iv2.setImageBitmap(DianaImg.squarePhoto2);

            // Shows the variant matching swap and keeps it in mergedComp for SD saving.
            DianaImg.mergedComp = (swap > 0) ? DianaImg.mergedCompA : DianaImg.mergedCompB;
            iv.setImageBitmap(DianaImg.mergedComp);

            setCompositionAlpha(1.0f, 0).start();

            showivLock();
            if (proOK == false) showInterstitial();

            ivT.setVisibility(View.VISIBLE);
            // Releases the shake lock with its animation, which also fades out the freeze overlay
            // and the filter title.
            shakeUnlock(true);
        }

        /**
         * Locks shakes and shows the freeze overlay before the worker starts, so no second merge
         * can start from a shake or a touch meanwhile.
         */
        @Override protected void onPreExecute() {
            shakeLock(true);
            showivTitle ();
        }
    }

    /**
     * randomPhotos is a field rather than a task argument, and the task reads it when its worker
     * runs.
     */
    private void mergePhotos (Boolean isRandom) {
        Log.e("MERGE PHOTOS", "FIRED");
        randomPhotos = isRandom;
        new MergePhotos().execute("");
    }

    private int sessionCounter = 0;
    private int adCounter = 11;
    private int skipCounter = 10;
    private int growSkipCounter = 2;

    /**
     * Persistent merge count across launches, incremented and saved on every call;
     * showInterstitial uses it only for the ad label.
     */
    private int mergeCounter () {
        int mergeCounter = appPrefsPriv.getInt("mergeCounter", 0);
        mergeCounter++;
        SharedPreferences.Editor edit = appPrefsPriv.edit();
        edit.putInt("mergeCounter", mergeCounter);
        edit.commit();
        return mergeCounter;
    }

    /**
     * Handles a shake from the gesture or the button. Each switched-on option acts: shake filters
     * picks a random filter (possibly the same one), shake photos asks for random photos, and
     * either one starts a full merge; with both off, only the counters and the analytics event
     * change.
     */
    private void shake (Boolean shakeGesture) {
        shakeCounter++;
        if (shakeGesture) {
            shakeCounterGesture++;
        } else {
            shakeCounterButton++;
        }
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SHAKE EVENT")
                        .setAction(shakeGesture ? "GESTURE" : "BUTTON")
                        .setLabel("SHAKE #" + (shakeGesture ? shakeCounterGesture : shakeCounterButton) + " (" + shakeCounter + " overall)")
                        .build()
        );
        renderNextPrev = 0;

        Boolean shakeFilters = appPrefsPriv.getBoolean("SETTINGS_shake_filters", dianaSettings.get("SETTINGS_shake_filters").defaultSwitchValue());
        if (shakeFilters) {
            Random r = new Random();
            filterId(r.nextInt(Filters.count()));
        }

        Boolean shakePhotos = appPrefsPriv.getBoolean("SETTINGS_shake_photos", dianaSettings.get("SETTINGS_shake_photos").defaultSwitchValue());

        if (shakeFilters || shakePhotos) {
            mergePhotos(shakePhotos);
        }
    }

    /**
     * Counters for this activity instance, used only in the shake analytics label.
     */
    private long shakeCounter = 0;
    private long shakeCounterButton = 0;
    private long shakeCounterGesture = 0;

    @Override
    protected void onResume() {
        super.onResume();
        shakeUnlock(false);
        if (!canUseGalleryRead) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                canUseGalleryRead = true;
            } else {
                canUseGalleryRead = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d("PERMISSIONS", "shouldShowRequestPermissionRationale");
                } else {
                    if (Build.VERSION.SDK_INT >= 16) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        }

        checkPlayServices();
    }

    @Override
    protected void onPause() {
        shakeLock(false);
        super.onPause();
    }

    @Override
    public void onRestart () {
        super.onRestart();
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    @Override
    public void onDestroy () {
        if (mService != null) unbindService(mServiceConn);
        super.onDestroy();
    }

    /**
     * Lifts the shake lock. With animation, the overlay fades from 0.5 to 0 together with the
     * title, and the sensor is registered again only when that ends; without it, registration
     * happens at once. The shakeLocked check keeps the listener from being registered twice.
     */
    private void shakeUnlock (Boolean doAnimation) {
        if (doAnimation) {
            // Cancels any overlay fade still running so two animators do not fight over freezeV's
            // alpha.
            if (animFreezeV.isStarted()) animFreezeV.cancel();
            freezeV.setAlpha(0.5f);
            animFreezeV = ObjectAnimator.ofFloat(freezeV, View.ALPHA, 0.0f);
            animFreezeV.setDuration(animTime);
            animFreezeV.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    freezeV.setVisibility(View.GONE);
                    if (shakeLocked) mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    shakeLocked = false;
                }
            });
            AnimatorSet as = new AnimatorSet();
            as.playTogether(hideivTitle, animFreezeV);
            as.start();
        } else {
            if (shakeLocked) mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            shakeLocked = false;
        }
    }

    /**
     * Removes the sensor listener once, however many times this is called, and can also fade the
     * touch-blocking overlay in to 0.5.
     */
    private void shakeLock (Boolean doAnimation) {
        if (!shakeLocked) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        shakeLocked = true;
        if (doAnimation) {
            freezeV.setVisibility(View.VISIBLE);
            if (animFreezeV.isStarted()) animFreezeV.cancel();
            freezeV.setAlpha(0.0f);
            animFreezeV = ObjectAnimator.ofFloat(freezeV, View.ALPHA, 0.5f);
            animFreezeV.setDuration(animTime);
            animFreezeV.start();
        }
    }

    @Override
    public void onBackPressed() {
        if (filterGridSV.getVisibility() == View.VISIBLE) {
            toggleFilterGrid();
        } else if (hotStuffV.getVisibility() == View.VISIBLE) {
            toggleHotStuff();
        } else if (settingsSV.getVisibility() == View.VISIBLE) {
            toggleSettings();
        } else if (cropV != null) {
            removeCropV();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isInDebugMode() {
        return false;
    }

    private String hotStuffTimecode;

    private BeltavelCropView cropV;

    /**
     * Fetches the hot-stuff marker string on a worker thread; on the UI thread, a marker different
     * from the last one seen is stored in hotStuffTimecode and an alert badge is added beside the
     * settings button.
     */
    private class HotStuff extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... args) {
            return (new WebData(DianaActivity.this)).getWebData("http://hotstuff.example/android/");
        }

        protected void onPostExecute(String timeCode) {

            if (timeCode != null && !timeCode.equals( appPrefsPriv.getString("hotStuffTimecode", "")) ) {

                hotStuffTimecode = timeCode;

                // The badge is 62.5% of a button and padded to centre a 20dp image: with buttonWH
                // 270 and density 3 it is 168 px with padding (168 - 60) / 2 = 54.
                int imgWH = (int) (buttonWH * 0.625f);
                int imgVP = (int) ((imgWH - dp(20)) / 2.0f);

                RelativeLayout.LayoutParams hotStuffAlertPngParams = new RelativeLayout.LayoutParams(imgWH, imgWH);
                hotStuffAlertPngParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                hotStuffAlertPngParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                hotStuffAlertIV = new ImageView(DianaActivity.this);
                hotStuffAlertIV.setImageResource(R.drawable.alert);
                hotStuffAlertIV.setLayoutParams(hotStuffAlertPngParams);
                hotStuffAlertIV.setPadding(imgVP, imgVP, imgVP, imgVP);
                // Inserted right after settingsB in lay's child order, so it draws above that
                // button but under the overlays added later.
                lay.addView(hotStuffAlertIV , lay.indexOfChild(settingsB) + 1);
            }
        }

        @Override protected void onPreExecute() {
        }
    }

    /**
     * Opening marks the current marker as seen, which removes both badges now and stops them from
     * coming back next launch, then loads the page and fades the panel in. Closing fades it out
     * and then sets it to GONE.
     */
    private void toggleHotStuff () {
        if (hotStuffV.getVisibility() == View.GONE) {
            if (hotStuffTimecode != null) {
                SharedPreferences.Editor edit = appPrefsPriv.edit();
                edit.putString("hotStuffTimecode", hotStuffTimecode);
                edit.commit();
                if (hotStuffAlertIV != null) {
                    hotStuffAlertIV.setVisibility(View.GONE);
                    hotStuffAlertIV = null;
                }
                if (hotStuffAlertIVX != null) {
                    hotStuffAlertIVX.setVisibility(View.GONE);
                    hotStuffAlertIVX = null;
                }
            }
            hotStuffWV.loadUrl("http://hotstuff.example/android/dianaphoto");
            hotStuffV.setAlpha(0.0f);
            hotStuffV.setVisibility(View.VISIBLE);
            ObjectAnimator hotStuffAlpha = ObjectAnimator.ofFloat(hotStuffV, View.ALPHA, 1.0f);
            hotStuffAlpha.setDuration(animTime);
            hotStuffAlpha.start();

        } else {
            ObjectAnimator hotStuffAlpha = ObjectAnimator.ofFloat(hotStuffV, View.ALPHA, 0.0f);
            hotStuffAlpha.setDuration(animTime);
            hotStuffAlpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    hotStuffV.setVisibility(View.GONE);
                }
            });
            hotStuffAlpha.start();
        }
    }

    private File cropFile;

}
