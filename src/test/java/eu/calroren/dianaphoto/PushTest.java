/*
 * Checks push registration and delivery. The first launch stores a registration id with app
 * version 1 and subscribes an SNS endpoint to the app's topic; a second launch repeats neither
 * step. deliver sends a GCM receive broadcast, takes the service intent that broadcast starts and
 * runs GcmIntentService.onHandleIntent on it. The posted notification is then read from the
 * NotificationManager's shadow.
 */
package eu.calroren.dianaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Jobs 12 and 13: registering for push, and a push message's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() {
        Host.boot();
    }

    static List<String> subscriptions() {
        // Each subscription is logged under the tag SNS, so the number of lines is the number of
        // subscriptions.
        return ShadowLog.getLogsForTag("SNS").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void theFirstStartRegistersOncePerVersionAndSubscribesTheEndpointToTheTopic() {
        DianaActivity activity = Host.launch();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        assertFalse(registrationId.isEmpty());
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals(1, subscriptions().size());
        // The endpoint id after Android_DianaPhoto/ varies and is matched by \S+; the rest of the
        // line is fixed.
        assertTrue(subscriptions().get(0).matches("subscribed arn:aws:sns:eu-west-1:000000000000:endpoint/GCM/Android_DianaPhoto/\\S+"
                + " to arn:aws:sns:eu-west-1:000000000000:Android_DianaPhoto over application in eu-west-1"));

        // A launch at the same version keeps the stored id and subscribes nothing new.
        Host.launch();
        assertEquals(registrationId, prefs.getString("registration_id", ""));
        assertEquals(1, subscriptions().size());
    }

    /** A GCM broadcast reaching the app, and the service it starts run as the phone runs it. */
    static NotificationManager deliver(Intent message) {
        Application app = RuntimeEnvironment.getApplication();
        // The package name is added as a category so the app's receiver takes the broadcast.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        Host.wait(100);
        Intent work = shadowOf(app).getNextStartedService();
        // The service is created and its onHandleIntent is called directly on the intent that was
        // started.
        Robolectric.buildService(GcmIntentService.class, work).create().get().onHandleIntent(work);
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensTheAppAndOtherTypesPostNone() {
        NotificationManager notifications = deliver(new Intent().putExtra("title", "Hot Stuff").putExtra("default", "New filters are in"));
        Notification posted = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Hot Stuff", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New filters are in", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DianaActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The sound is the raw pin resource, addressed through the app's package.
        assertEquals(Uri.parse("android.resource://eu.calroren.dianaphoto/" + R.raw.pin), posted.sound);

        notifications.cancelAll();
        // A deleted_messages message posts nothing, so after cancelAll the manager holds no
        // notification.
        deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "gone"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
