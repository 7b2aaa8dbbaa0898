/*
 * Creates users on the backend, reads each one's membership record (its "srl" code and
 * "deeplink"), then opens RecommendActivity or MGMActivity and compares what the screen shows and
 * shares with those values. open waits until the identifier view holds the link, and share taps
 * the button and unwraps the chooser to the ACTION_SEND intent inside. The shared text is always a
 * string resource, a blank line, the link and a blank line.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.oblelia.app.jokesphone.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Recommend a friend, on the recommend screen and on the member-get-member screen. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

    /**
     * The returned JSON supplies "srl", the user's own code, and "deeplink", the link the screens
     * show.
     */
    private static JSONObject membership(String did) throws Exception {
        return TestSupport.post("/lua/jokesphone/user/getMembershipInfo", "{\"did\":\"" + did + "\"}");
    }

    /** Opens the screen and waits until it shows the user's link. */
    private static Activity open(Class<? extends Activity> type, String link) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        TextView identifier = screen.findViewById(R.id.textViewIdentifier);
        // The screen fills the identifier after its own request, so the test polls for up to 20.
        assertTrue(TestSupport.idleUntil(() -> link.equals(identifier.getText().toString()), 20));
        return screen;
    }

    /** Taps the share button; returns the shared text. */
    private static String share(Activity screen) {
        screen.findViewById(R.id.buttonRecommend).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser wraps the real share intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void recommendShowsAndSharesTheLinkAndKeepsTheCodes() throws Exception {
        String friend = "recommend-friend@jokesphone";
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + friend + "\",\"tags\":{}}");
        String friendCode = membership(friend).getString("srl");
        String did = TestSupport.device("recommend-user");
        // The user is created with the friend's code as recommender, which the screen must then
        // keep in its preferences.
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{},\"recommender\":\"" + friendCode + "\"}");
        JSONObject mine = membership(did);
        Context context = ScreenHelp.app();

        String text = share(open(RecommendActivity.class, mine.getString("deeplink")));
        assertEquals(context.getString(R.string.share_deeplink) + "\n\n" + mine.getString("deeplink") + "\n\n", text);
        SharedPreferences prefs = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        // After opening, the preferences hold the user's own code under "identifier" and the
        // friend's under "recommender".
        assertEquals(mine.getString("srl"), prefs.getString("identifier", ""));
        assertEquals(friendCode, prefs.getString("recommender", ""));
    }

    @Test
    public void memberGetMemberCountsTheFreeJokesOfBoth() throws Exception {
        String did = TestSupport.device("recommend-mgm");
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        String link = membership(did).getString("deeplink");
        JSONObject status = TestSupport.post("/lua/jokesphone/get_status.lua", "{\"uid\":\"" + did + "\"}");
        Context context = ScreenHelp.app();

        Activity screen = open(MGMActivity.class, link);
        // The X in mgmtext1 stands for the user's free jokes; a status of 3 gives the text with X
        // replaced by "3".
        String userJokes = context.getString(R.string.mgmtext1).replace("X", String.valueOf(status.getInt("mgm_freejokes_user")));
        TextView mgmText = screen.findViewById(R.id.mgmtext1);
        assertTrue(TestSupport.idleUntil(() -> userJokes.equals(mgmText.getText().toString()), 20));
        String text = share(screen);
        String friendJokes = String.valueOf(status.getInt("mgm_freejokes_friend"));
        // In the shared text Y is replaced by the friend's free jokes from the same status.
        assertEquals(context.getString(R.string.share_deeplinkmgm).replace("Y", friendJokes) + "\n\n" + link + "\n\n", text);
    }

    @Test
    public void unknownUserGetsNoCode() throws Exception {
        // No user is created for this device, so the membership lookup fails and the screen must
        // show failToGetIdentifier.
        TestSupport.device("recommend-nobody");
        Context context = ScreenHelp.app();
        Robolectric.buildActivity(RecommendActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> ScreenHelp.dialogWith(context.getString(R.string.failToGetIdentifier)) != null, 20));
    }
}
