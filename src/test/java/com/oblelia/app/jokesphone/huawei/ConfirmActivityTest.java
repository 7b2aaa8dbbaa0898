/*
 * Covers the gate activity that runs before the main screen. open creates a server user and
 * optionally sets its status through /stub/status. alert waits for the latest alert dialog and
 * checks its message. termsShown tells whether the confirm buttons are visible. The tests cover
 * the first-run confirmation, the maintenance and update notices, recovery of a banned user, and
 * an unreachable status endpoint.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The legal and status gate between the splash and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmActivityTest {
    private static final String U = "/lua/jokesphone/user/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // country is static, so it is cleared to keep a value from an earlier test out of this
        // one.
        DataStore.country = null;
        FirebaseApp.initializeApp(app); // as at the process start, which the splash leads
    }

    /** A device whose user the server knows, with the given status settings; the gate opened for it. */
    private ConfirmActivity open(String name, String status) throws Exception {
        String did = TestSupport.device(name);
        TestSupport.post(U + "create.lua", "{\"did\":\"" + did + "\",\"dtype\":\"adr\",\"tags\":{}}");
        // status is inserted raw as a JSON value; null leaves the server's default status in
        // place.
        if (status != null) TestSupport.post("/stub/status", "{\"uid\":\"" + did + "\",\"status\":" + status + "}");
        return Robolectric.buildActivity(ConfirmActivity.class, new Intent(app, ConfirmActivity.class)).setup().get();
    }

    private static AlertDialog alert(String message) throws InterruptedException {
        // If no alert appears within the wait, the message read on the next line fails.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static boolean termsShown(ConfirmActivity gate) {
        return gate.findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void onTheFirstRunTheTermsAreConfirmedAndTheMainScreenOpens() throws Exception {
        ConfirmActivity gate = open("confirm-first-run", null);
        assertTrue(TestSupport.idleUntil(() -> termsShown(gate), 20));

        gate.findViewById(R.id.confirmButton).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        // The first confirmation is stored under firstConfirm in jokesphone_prefs.
        assertTrue(app.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).getBoolean("firstConfirm", false));
    }

    @Test
    public void maintenanceAndANewerVersionStopTheGateAtTheirNotices() throws Exception {
        // res KO in the status makes the gate show the maintenance notice.
        open("confirm-maintenance", "{\"res\":\"KO\"}");
        alert(app.getString(R.string.maintenaceNotice));

        // The reset drops the maintenance alert, so the next lookup finds only the update notice.
        ShadowAlertDialog.reset();
        // A status version of 318 makes the gate show the update notice.
        ConfirmActivity gate = open("confirm-update", "{\"version\":318}");
        AlertDialog dialog = alert(app.getString(R.string.versionNotice));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the update notice opens the app's store page and closes the gate.
        assertEquals("market://details?id=com.oblelia.app.jokesphone", shadowOf(gate).getNextStartedActivity().getDataString());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aBannedUserRecoversTheAccountAndTheGateGoesOn() throws Exception {
        String did = TestSupport.device("confirm-banned");
        TestSupport.post(U + "create.lua", "{\"did\":\"" + did + "\",\"dtype\":\"adr\",\"tags\":{}}");
        // Deleting the user leaves it banned on the server, which is why the gate is built
        // directly here rather than through open.
        TestSupport.post(U + "delete_user", "{\"did\":\"" + did + "\"}");
        ConfirmActivity gate = Robolectric.buildActivity(ConfirmActivity.class, new Intent(app, ConfirmActivity.class)).setup().get();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20);
        Dialog banned = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.banned), ((TextView) banned.findViewById(R.id.dialogMessage)).getText().toString());

        banned.findViewById(R.id.dialogPositive).performClick();

        assertTrue(TestSupport.idleUntil(() -> termsShown(gate), 20));
        assertFalse("the recovered user can reach the terms", banned.isShowing());
        // The positive button on the banned dialog reinstates the user on the server.
        assertFalse(TestSupport.post("/lua/jokesphone/get_status.lua", "{\"uid\":\"" + did + "\"}").getBoolean("banned"));
    }

    @Test
    public void aServerThatDoesNotAnswerTheStatusGivesTheNoDataNoticeThatCloses() throws Exception {
        TestSupport.device("confirm-no-server");
        String backend = System.getProperty("jokesphone.backend");
        try {
            // Adding /gone to the base URL makes every status request miss. The finally block
            // restores the property for the other tests.
            System.setProperty("jokesphone.backend", backend + "/gone");
            ConfirmActivity gate = Robolectric.buildActivity(ConfirmActivity.class, new Intent(app, ConfirmActivity.class)).setup().get();
            AlertDialog dialog = alert(app.getString(R.string.cantGetMaintenacenData));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(gate.isFinishing());
        } finally {
            System.setProperty("jokesphone.backend", backend);
        }
    }
}
