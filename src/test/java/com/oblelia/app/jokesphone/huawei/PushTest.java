/*
 * Drives MyFirebaseMessagingService directly through onMessageReceived and onNewToken, then reads
 * the outcome from Robolectric's shadow NotificationManager and from the intent saved in the
 * notification's PendingIntent. The push helper builds the service, delivers a data payload under
 * the "payload" key and returns notification id 0, so every test reads the first notification
 * posted. A tap intent is then handed to ScreenHelp.openMain to check the main screen's dialog and
 * its link handling. The token test checks that Utils.getFcm stays empty until FCMDAO.SaveFCMTask
 * succeeds for a user the backend knows.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.FCMDAO;
import com.oblelia.app.jokesphone.huawei.fcm.MyFirebaseMessagingService;
import com.oblelia.app.jokesphone.huawei.fragments.ListFragment;
import com.oblelia.app.jokesphone.huawei.gcm.MyNotificationdialog;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Push notifications, their token, and the dialog the tap opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push whose data payload is this JSON; returns the notification it posted, or null. */
    private static Notification push(JSONObject payload) {
        Context context = ScreenHelp.app();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The sender string only satisfies the builder; the JSON under "payload" is the message's
        // only data.
        service.onMessageReceived(new RemoteMessage.Builder("jokesphone@fcm.example").addData("payload", payload.toString()).build());
        // Reads the notification under id 0; null means the push posted nothing, which the awake
        // push relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void pushTapOpensTheMainScreenWithItsDialogAndLinks() throws Exception {
        // Only a device id is registered here; no user is created on the server for this test.
        TestSupport.device("push-user");
        String page = Backend.start() + "/lua/jokesphone/joke_free";
        // "c" becomes the notification text and the caption extra, and "p" is passed on as the
        // body.
        Notification notification = push(new JSONObject().put("c", "Tu broma está lista").put("p", page));
        assertEquals("Tu broma está lista", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Tu broma está lista", tap.getStringExtra("caption"));
        assertEquals(page, tap.getStringExtra("body"));
        // With "p" the body is the page's address and the content type "url/ext"; with "u" the
        // page is fetched and sent as HTML instead.
        assertEquals("url/ext", tap.getStringExtra("content-type"));

        // The tap: the main screen shows the page in its notification dialog.
        ListFragment main = ScreenHelp.openMain(tap, ListFragment.class);
        WebView web = null;
        // Several dialogs may be shown; only a showing MyNotificationdialog whose web view last
        // loaded this page is taken.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = d.findViewById(R.id.notification_url_dialog_webview);
            if (d instanceof MyNotificationdialog && d.isShowing() && page.equals(shadowOf(w).getLastLoadedUrl())) web = w;
        }
        assertNotNull(web);
        // A goConf link in the page turns the main screen to its config page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "#goConf"));
        ViewPager pager = main.requireActivity().findViewById(R.id.viewpager);
        // The page switch is not immediate, so the test waits up to 5 for item 3.
        assertTrue(TestSupport.idleUntil(() -> pager.getCurrentItem() == 3, 5));
    }

    @Test
    public void awakePushShowsNothingAndLinkPushTakesTheFetchedPage() throws Exception {
        TestSupport.device("push-link");
        // A payload with only this "name" posts no notification at all.
        assertNull(push(new JSONObject().put("name", "fcm_awake_1")));
        String page = Backend.start() + "/lua/jokesphone/joke_free";
        Intent tap = shadowOf(push(new JSONObject().put("c", "Novedades").put("u", page)).contentIntent).getSavedIntent();
        // The body holds the fetched page's markup, so it contains a "<".
        assertTrue(tap.getStringExtra("body").contains("<"));
        assertTrue(tap.getStringExtra("content-type").startsWith("text/html"));
    }

    @Test
    public void pushesWithNoDataOrAnEventWordAreHandled() throws Exception {
        TestSupport.device("push-plain");
        Context context = ScreenHelp.app();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A message with no data must be handled without posting or throwing.
        service.onMessageReceived(new RemoteMessage.Builder("jokesphone@fcm.example").build()); // a notification part only
        String page = Backend.start() + "/lua/jokesphone/joke_free";
        service.onMessageReceived(new RemoteMessage.Builder("jokesphone@fcm.example")
                .addData("payload", new JSONObject().put("c", "Un evento nuevo").put("p", page).toString()).addData("tema", "evento").build());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Un evento nuevo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tokenIsKeptOnlyOnceTheServerTakesIt() throws Exception {
        String did = TestSupport.device("push-token");
        Context context = ScreenHelp.app();
        // Play services are missing here: a new token is not even asked for.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        TestSupport.idleUntil(() -> false, 1);
        // An empty string is what getFcm gives when no token was kept.
        assertEquals("", Utils.getFcm(context));

        // The save step itself: refused for a user the server does not know, kept once it takes it.
        FCMDAO.SaveFCMTask(did, "fcm-token-1", context, false);
        // The server does not know this did yet, so the save is refused and nothing is kept.
        assertEquals("", Utils.getFcm(context));
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        assertTrue(FCMDAO.SaveFCMTask(did, "fcm-token-1", context, false));
        assertEquals("fcm-token-1", Utils.getFcm(context));
        // A second save of the same token returns false even though the server knows the user.
        assertFalse(FCMDAO.SaveFCMTask(did, "fcm-token-1", context, false));
    }
}
