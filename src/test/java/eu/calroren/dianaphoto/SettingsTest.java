/*
 * Tests the settings panel, premium and Hot Stuff. openSettings taps the settings button and
 * returns the panel's rows, which switch preferences, start links or show alerts. Premium is tried
 * with a purchase whose signature the store key does not verify, both when it is restored at
 * launch and when it comes back from the buy flow. Hot Stuff runs against a local server from
 * Host.serveHotStuff, which is stopped in finally.
 */
package eu.calroren.dianaphoto;

import static eu.calroren.dianaphoto.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavel.android.WebData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 8, 10 and 11: the settings panel, premium and Hot Stuff.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Purchase data for the premium product; IABSecurityTest signs this same string.
     */
    static final String PREMIUM = "{\"productId\":\"eu.calroren.dianaphoto.premium\",\"purchaseToken\":\"token\"}";

    @Before
    public void setUp() {
        Host.boot();
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the settings panel and gives its rows, the first being the space over the composition. */
    static ViewGroup openSettings(DianaActivity activity) {
        ((View) field(activity, "settingsB")).performClick();
        Host.wait(1000);
        return (ViewGroup) ((ViewGroup) field(activity, "settingsSV")).getChildAt(0);
    }

    static String title(ViewGroup row) {
        // Child 3 of a row holds its title text.
        return ((TextView) row.getChildAt(3)).getText().toString();
    }

    static CharSequence latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void theMenuButtonSlidesUpTheRowsThatSwitchOpenLinksAndCloseAtTheTop() {
        DianaActivity activity = Host.launch();
        ViewGroup rows = openSettings(activity);
        View panel = field(activity, "settingsSV");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, panel.getTranslationY(), 0.01f);
        String[] titles = {"Watermark", "HD photos", "Go premium", "Save original photo", "Shake mixes filters",
                "Shake mixes photos", "Hot Stuff", "Instagram", "Facebook", "Twitter", "Support", "Rate Diana Photo",
                "Privacy policy"};
        for (int i = 0; i < titles.length; i++) {
            // Row 0 is the space over the composition, so title i sits in row i + 1.
            assertEquals(titles[i], title((ViewGroup) rows.getChildAt(i + 1)));
        }

        // Row 4 is "Save original photo"; a click saves true and switches its child 1 to the on
        // art.
        ViewGroup saveOriginal = (ViewGroup) rows.getChildAt(4);
        ImageView saveOriginalSwitch = (ImageView) saveOriginal.getChildAt(1);
        saveOriginal.performClick();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("SETTINGS_save_original", false));
        assertTrue(Host.shown(saveOriginalSwitch).sameAs(Host.shown(MainScreenTest.tileOf(activity, R.drawable.diana_menu_element_on))));

        // For a free user, row 1, Watermark, shows the buy-pro alert instead of switching.
        rows.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.TXT_ALERT_BUY_PRO_TITLE), latestAlertTitle().toString());

        List<String> links = new ArrayList<>();
        // Rows 8 to 13 each start a view intent with their link, in row order from Instagram to
        // the privacy policy.
        for (int i = 8; i <= 13; i++) {
            rows.getChildAt(i).performClick();
            links.add(shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertEquals(Arrays.asList("http://instagram.com/_u/samplephotoaccount",
                "fb://facewebmodal/f?href=https://www.facebook.com/samplephotoaccount",
                "twitter://user?screen_name=samplephotoaccount", "http://hotstuff.example/support",
                "market://details?id=eu.calroren.dianaphoto", "http://hotstuff.example/privacy-policy"), links);

        // Scrolling up dims the composition; scrolled back to the top and let go, the panel closes.
        int dimRange = DianaLays.scrW - 70;
        // The dim range is the screen width less 70, so scrolling half of it sets settingsVDim's
        // alpha to 0.5.
        panel.scrollTo(0, dimRange / 2);
        assertEquals(0.5f, ((View) field(activity, "settingsVDim")).getAlpha(), 0.01f);
        panel.scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        // A finger lifted while the panel is scrolled to the top closes it.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
        Host.wait(1000);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void premiumIsRestoredAndBoughtOnlyWhenTheStoreSignedIt() {
        // The owned purchase's signature fails against the store key, so restoring must not grant
        // premium.
        Host.billing.addOwnedPurchase(PREMIUM, "Zm9yZ2Vk");
        // The saved filter is the last one, a pro filter, so the lock shows and sharing asks the
        // user to buy.
        Const.getAppPrefs(RuntimeEnvironment.getApplication()).edit().putInt("FILTERS last", Filters.count() - 1).commit();
        DianaActivity activity = Host.launch();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("premiumAppVersion", true));
        // A free user gets the watermark on.
        assertTrue(prefs.getBoolean("SETTINGS_watermark", false));
        assertEquals(View.VISIBLE, ((View) field(activity, "ivLock")).getVisibility());

        ((View) field(activity, "shareB")).performClick();
        assertEquals(activity.getString(R.string.TXT_ALERT_BUY_PRO_TEXT_FILTER),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ViewGroup premiumRow = (ViewGroup) openSettings(activity).getChildAt(3);
        assertEquals("Go premium", title(premiumRow));
        premiumRow.performClick();
        // The alert's positive button starts the purchase flow with request code 10001.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.wait(100);
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);

        // Even with response code 0, a failing signature leaves the app free, and sharing the pro
        // filter still shows the buy alert.
        activity.onActivityResult(10001, DianaActivity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PREMIUM).putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk"));
        assertFalse(prefs.getBoolean("premiumAppVersion", true));
        ((View) field(activity, "shareB")).performClick();
        assertEquals(activity.getString(R.string.TXT_ALERT_BUY_PRO_TEXT_FILTER),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewHotStuffTimecodeBadgesTheScreenUntilHotStuffIsOpened() throws Exception {
        // The server is started before launch; the test without it below shows that no badge is
        // made then.
        HttpServer server = Host.serveHotStuff();
        try {
            DianaActivity activity = Host.launch();
            View badge = field(activity, "hotStuffAlertIV");
            assertEquals(View.VISIBLE, badge.getVisibility());
            ViewGroup hotStuffRow = (ViewGroup) openSettings(activity).getChildAt(7);
            View rowBadge = field(activity, "hotStuffAlertIVX");
            // The badge in settings, hotStuffAlertIVX, sits inside the Hot Stuff row.
            assertEquals(hotStuffRow, rowBadge.getParent());

            hotStuffRow.performClick();
            Host.wait(1000);
            // Opening Hot Stuff stores the served timecode, hides both badges and shows hotStuffV
            // with its page.
            assertEquals("2026_12_01", activity.getPreferences(Context.MODE_PRIVATE).getString("hotStuffTimecode", null));
            assertEquals(View.GONE, badge.getVisibility());
            assertEquals(View.GONE, rowBadge.getVisibility());
            assertEquals(View.VISIBLE, ((View) field(activity, "hotStuffV")).getVisibility());
            WebView page = field(activity, "hotStuffWV");
            String url = shadowOf(page).getLastLoadedUrl();
            assertEquals("http://hotstuff.example/android/dianaphoto", url);
            // WebData fetches the same URL, and the page holds the Hot Stuff heading.
            assertTrue(new WebData(activity).getWebData(url).contains("<h1>Hot Stuff</h1>"));

            // A link to another site makes the client return true and start an ACTION_VIEW intent
            // for that link.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.instagram.com/samplephotoaccount/"));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals("https://www.instagram.com/samplephotoaccount/", outside.getDataString());

            // With the timecode already stored, a new launch makes no badge view.
            assertNull(field(Host.launch(), "hotStuffAlertIV"));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void withoutTheHotStuffServerTheAppStartsWithNoBadge() {
        DianaActivity activity = Host.launch();
        // With no server, no badge is ever made, yet the start still builds a composition.
        assertNull(field(activity, "hotStuffAlertIV"));
        assertNotNull(DianaImg.mergedComp);
    }
}
