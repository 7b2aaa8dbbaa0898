/*
 * Drives SplashActivity under Robolectric against the local backend that TestSupport starts, and
 * checks where a first start leads. The cases are registration for a new device, confirmation for
 * a user with a number, storing a recommender from a dynamic link, and the not-allowed dialog.
 * Each test seeds the backend over HTTP and builds the splash from an intent. It then lets the
 * main looper run until an activity is started or a dialog shows, and asserts on the started
 * intent, stored values or backend records.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream.ModelConstants;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import es.zalridex.modumapi.models.entity.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first start, from the launcher to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Prefix of the backend's user endpoints; create.lua and getMembershipInfo are appended to it.
     */
    private static final String U = "/lua/jokesphone/user/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The country is a static field, so it is cleared to keep a value settled in an earlier
        // test from carrying into this one.
        DataStore.country = null;
    }

    /**
     * JSON body for create.lua. For example, user("x@jokesphone") gives
     * {"did":"x@jokesphone","dtype":"adr","tags":{}}; the id is inserted without escaping.
     */
    private static String user(String did) {
        return "{\"did\":\"" + did + "\",\"dtype\":\"adr\",\"tags\":{}}";
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    private SplashActivity start(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // The one-element array lets the lambda keep the intent it fetched, because a lambda can
        // capture only effectively final locals. An intent without a component is consumed and the
        // wait goes on. If none arrives in 20 seconds, the assertion fails.
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null, 20);
        assertNotNull("the splash routes on", started[0]);
        return started[0];
    }

    @Test
    public void aNewDeviceIsCreatedOnTheServerAndGoesOnToRegistration() throws Exception {
        String did = TestSupport.device("splash-new");
        // Granted beforehand here; the next test leaves it ungranted and answers the request
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Intent next = next(start(new Intent(app, SplashActivity.class)));

        assertEquals(RegisterScreen.class.getName(), next.getComponent().getClassName());
        // post returns null unless /usr answers 200, so a non-null reply means the splash created
        // this device's user.
        assertNotNull(TestSupport.post("/usr", "{\"id\":{\"did\":\"" + did + "\"}}"));
    }

    @Test
    public void aUserWithANumberGoesOnToTheConfirmationEvenWhenNotificationsAreDenied() throws Exception {
        String did = TestSupport.device("splash-registered");
        // The user exists with an msisdn tag before the splash starts; this is the case that must
        // lead to ConfirmActivity rather than RegisterScreen.
        TestSupport.post(U + "create.lua", user(did));
        TestSupport.post("/usr/set-tags", "{\"uid\":\"" + did + "\",\"tags\":{\"msisdn\":\"34600111222\"}}");
        SplashActivity splash = start(new Intent(app, SplashActivity.class));
        // Waits until the splash has asked for a permission, then calls the result callback
        // directly with a denial under request code 200.
        TestSupport.idleUntil(() -> shadowOf(splash).getLastRequestedPermission() != null, 20);

        splash.onRequestPermissionsResult(200, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(ConfirmActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void theRecommenderOfAnIncomingLinkIsStoredAndSentWhenTheUserIsCreated() throws Exception {
        String friend = "splash-friend@jokesphone";
        TestSupport.post(U + "create.lua", user(friend));
        // srl is the friend's code; the link below ends in mgm_ followed by it.
        String srl = TestSupport.post(U + "getMembershipInfo", "{\"did\":\"" + friend + "\"}").getString("srl");
        String did = TestSupport.device("splash-invited");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent link = new Intent(app, SplashActivity.class);
        // The link data is serialised into the extra under the key that Firebase Dynamic Links
        // reads, so the splash receives it as an incoming link.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null,
                "https://links-short.example/mgm_" + srl, 0, 0L, null, null), link,
                "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");

        // The started intent is not checked; the call only waits until the splash has routed on.
        next(start(link));

        assertEquals(srl, Utils.getRecommender(app));
        // The new user's msrl must equal the friend's srl, which shows the recommender reached the
        // server with the create call.
        assertEquals(srl, TestSupport.post(U + "getMembershipInfo", "{\"did\":\"" + did + "\"}").getString("msrl"));
    }

    @Test
    public void aNetworkOrStatusTheServiceDoesNotServeEndsOnTheNotAllowedDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A new user on a SIM whose MCC the server refuses: create.lua answers "not allowed mcc".
        String refused = TestSupport.device("splash-mcc-refused");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("90101");
        start(new Intent(app, SplashActivity.class));
        assertTrue(TestSupport.idleUntil(() -> notAllowedShown(), 20));
        // A null reply means /usr has no user for the refused device, so the refusal created
        // nothing.
        assertEquals(null, TestSupport.post("/usr", "{\"id\":{\"did\":\"" + refused + "\"}}"));

        // A known user whose status says the service is not enabled for it.
        ShadowDialog.reset();
        String disabled = TestSupport.device("splash-disabled");
        // A different operator, so that this part meets the status check instead of the MCC
        // refusal.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("21401");
        TestSupport.post(U + "create.lua", user(disabled));
        TestSupport.post("/stub/status", "{\"uid\":\"" + disabled + "\",\"status\":{\"enabled\":false}}");
        SplashActivity splash = start(new Intent(app, SplashActivity.class));
        assertTrue(TestSupport.idleUntil(() -> notAllowedShown(), 20));
        // No activity was started, so the dialog is where this route ends.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aTelephonyIdLongerThanTheKeyIsXoredWithTheZeroPaddedKey() {
        // The 15 hex digits are read as the long 0x867530912345678 and XORed with the key
        // 105101115112564848. The expected did is the result in lowercase hex, followed by "@" and
        // ModelConstants.UV.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530912345678");
        // The empty braces make an anonymous subclass. Its construction computes did from the
        // telephony id set above.
        UserEntity user = new UserEntity(app) { };
        assertEquals(Long.toHexString(0x867530912345678L ^ 105101115112564848L) + "@" + ModelConstants.UV, user.did);
    }

    private boolean notAllowedShown() {
        // Only the latest dialog counts. It must still be showing, and its dialogMessage view must
        // hold the notallowed string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && app.getString(R.string.notallowed).equals(((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
    }
}
