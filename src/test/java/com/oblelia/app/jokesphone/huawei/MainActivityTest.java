/*
 * Tests the main screen and offers helpers that other tests reuse. start registers a device with
 * the test backend, builds the main screen from an intent whose extras come as name-value pairs,
 * and returns once the view pager has its adapter. It keeps the controller in a static field so
 * later steps can send that screen new intents. The dialog helpers search Robolectric's shown
 * dialogs, either by the URL a notification dialog's web view loaded or by a view id, and tapLink
 * feeds a link to the web view client as a tap would. The tests cover tabs, buttons and exit,
 * returning to a page through a new intent, push and deep-link extras, the announce feed and the
 * new-user dialog.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.AnnounceDAO;
import com.oblelia.app.jokesphone.huawei.data.Splash;
import com.oblelia.app.jokesphone.huawei.gcm.NotificationDialog;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The main screen, its buttons, its exit dialog and the dialogs and pages it opens from extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static so a test can reach the controller after start returns; each start overwrites it, so
     * it holds the latest screen.
     */
    static ActivityController<MainActivity> controller;

    /** A user that the server knows opens the main screen (as ConfirmActivity does) with these extras. */
    static MainActivity start(String device, Object... extras) throws Exception {
        String did = TestSupport.device(device);
        Application app = RuntimeEnvironment.getApplication();
        // Initializing the default FirebaseApp a second time throws, hence the check on the apps
        // already registered.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app); // as SplashActivity does
        // Creating the user first makes the device one the backend knows before the main screen
        // asks for its data.
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        Intent intent = new Intent(app, MainActivity.class);
        // extras alternate name and value, so ("fragment_to_open", 2) puts int 2 under that key;
        // an odd count reads past the array's end and throws.
        for (int i = 0; i < extras.length; i += 2) {
            // Integers are unboxed to pick putExtra's int overload; any other value is cast to
            // String and a different type throws ClassCastException.
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // setup has returned but the pager's adapter is set later, so start waits for it before
        // handing the screen back.
        assertTrue(TestSupport.idleUntil(() -> pager(activity).getAdapter() != null, 20));
        return activity;
    }

    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.viewpager);
    }

    /** The showing notification dialog whose web view loads url (other dialogs may show too). */
    static NotificationDialog dialogLoading(String url) throws Exception {
        // The wait's result is ignored; a dialog that never appears makes the final find return
        // null.
        TestSupport.idleUntil(() -> find(url) != null, 10);
        return find(url);
    }

    private static NotificationDialog find(String url) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so a dismissed dialog that loaded the same URL is
            // skipped; every candidate must hold the web view id.
            if (d instanceof NotificationDialog && d.isShowing()
                    && url.equals(shadowOf((WebView) d.findViewById(R.id.notification_url_dialog_webview)).getLastLoadedUrl())) {
                return (NotificationDialog) d;
            }
        }
        return null;
    }

    /** The showing dialog that holds the view id. */
    static Dialog shown(int id) {
        // Returns the first showing dialog in Robolectric's list that holds id, or null when none
        // does.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }

    /** The user taps a link of the dialog's page. */
    static void tapLink(Dialog dialog, String link) {
        WebView web = dialog.findViewById(R.id.notification_url_dialog_webview);
        // There is no rendered page to tap, so the client's shouldOverrideUrlLoading is called
        // directly, as the web view would on a navigation.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    @Test
    public void mainScreen() throws Exception {
        DataStore.newUser = false;
        MainActivity activity = start("main-screen", "fragment_to_open", 2); // CreateTaskActivity's "no credit"
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Four tabs; index 3 is the config tab, which the buttonConfig click below selects.
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_config), tabs.getTabAt(3).getText().toString());
        // The fragment_to_open extra of 2 opened the pager on its third page.
        assertEquals(2, pager(activity).getCurrentItem());
        TextView credit = activity.findViewById(R.id.txtCredit);
        assertTrue(TestSupport.idleUntil(() -> credit.getText().toString().contains("3"), 10)); // a new user's 3 credits

        activity.findViewById(R.id.buttonBuy).performClick();
        // The buy screen starts after the click, so the test peeks without consuming until an
        // intent is there, then pops it.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5));
        assertEquals(ComprasAndroidActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonMgM).performClick();
        assertEquals(RecommendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonConfig).performClick();
        assertEquals(3, pager(activity).getCurrentItem());

        // Back shows an exit dialog instead of finishing; the activity finishes only once its
        // positive button is pressed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The exit dialog is found by android.R.id.message, the message view an AlertDialog shows.
        AlertDialog exit = (AlertDialog) shown(android.R.id.message);
        assertTrue(exit.isShowing() && !activity.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 2));
    }

    @Test
    public void programmedJokeBringsBackMyJokes() throws Exception {
        DataStore.newUser = false;
        MainActivity activity = start("main-programmed");
        // With no fragment_to_open extra the pager opens on page 0.
        assertEquals(0, pager(activity).getCurrentItem());
        // CreateTaskActivity, once the joke is programmed, returns to this screen (CLEAR_TOP | SINGLE_TOP)
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("fragment_to_open", 1)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // newIntent delivers the intent to the existing activity, so the page switch is seen on
        // the same pager without recreating it.
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void pushOpensItsDialogWhoseLinksLeadToPages() throws Exception {
        DataStore.newUser = false;
        // joke_to_play is static; it is cleared before and after so other tests start with no
        // pending joke.
        DataStore.joke_to_play = "";
        String page = Backend.start() + "/pub/offer.png?push";
        // The extras are those a push hands over: a caption, a body holding the page URL, a
        // content type and an event name.
        MainActivity activity = start("main-push", "caption", "News", "body", page, "content-type", "url/ext", "eventName", "ev_push");
        NotificationDialog dialog = dialogLoading(page);
        // A goJoke link carries a task id after the colon; here it turns to page 1 and stores
        // task42 for my jokes.
        tapLink(dialog, "goJoke:task42");
        assertTrue(TestSupport.idleUntil(() -> pager(activity).getCurrentItem() == 1, 5));
        assertEquals("task42", DataStore.joke_to_play); // my jokes opens this joke when its row binds
        DataStore.joke_to_play = "";
    }

    @Test
    public void deepLinksOpenConfigAndRecommend() throws Exception {
        DataStore.newUser = false;
        MainActivity activity = start("main-deeplink", "deepLink", "goConf");
        assertTrue(TestSupport.idleUntil(() -> pager(activity).getCurrentItem() == 3, 5));
        // A second start builds another screen for the same device, so the goMgM link is checked
        // on its own activity.
        MainActivity other = start("main-deeplink", "deepLink", "goMgM");
        assertEquals(RecommendActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void announceFeedShowsItsDialog() throws Exception {
        DataStore.newUser = false;
        // announceShown is a private static flag, reset by reflection so an announce shown in an
        // earlier test does not keep this one from showing.
        Field flag = MainActivity.class.getDeclaredField("announceShown");
        flag.setAccessible(true);
        flag.set(null, false);
        // Clearing currentAnnounce drops any feed an earlier test parsed.
        AnnounceDAO.currentAnnounce = null;
        start("main-announce");
        // data.json's promo p1, in force until 2099
        assertNotNull(dialogLoading(Backend.start() + "/pub/offer.png"));
    }

    @Test
    public void announceTextsThatTheParserHandsOverInPiecesAreKeptWhole() throws Exception {
        // The feed is a temporary file read through a file: URI, so no server is involved.
        File feed = File.createTempFile("announces", ".xml");
        // Each escaped ampersand may split a text node as the parser reports it, so the expected
        // values show the pieces joined and the entity decoded: a=1&amp;b=2 becomes a=1&b=2.
        Files.write(feed.toPath(), ("<AnnounceList><promos><promo id=\"p2\"><url_EN>http://h/offer?a=1&amp;b=2</url_EN>"
                + "<text_EN>Jokes &amp; more</text_EN></promo></promos></AnnounceList>").getBytes(StandardCharsets.UTF_8));
        AnnounceDAO.get(feed.toURI().toString());
        Splash promo = AnnounceDAO.currentAnnounce._splashList.get(0);
        // Resetting the static keeps this feed from showing in later main-screen tests.
        AnnounceDAO.currentAnnounce = null;
        assertEquals("http://h/offer?a=1&b=2", promo._url_EN);
        assertEquals("Jokes & more", promo._text_EN);
    }

    @Test
    public void newUserGetsTheFreeJokeDialog() throws Exception {
        DataStore.newUser = true; // SplashActivity.createUser
        MainActivity activity = start("main-newuser");
        // The free-joke page URL carries the country that Utils.getCountry reports, so the
        // expected URL is built the same way.
        NotificationDialog dialog = dialogLoading(Backend.start() + "/lua/jokesphone/joke_free?country=" + Utils.getCountry());
        tapLink(dialog, "goConf");
        assertTrue(TestSupport.idleUntil(() -> pager(activity).getCurrentItem() == 3, 5));
        // Following goConf both switches to the config page and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
