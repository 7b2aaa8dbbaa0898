/*
 * Covers the config page of the main screen. configTab opens the main activity on page 3 and
 * returns the fragment's view. cancelAccount taps the cancel button, confirms the question dialog,
 * and waits for the dialog that shows the outcome. One test uses a user the server knows and
 * checks that the server marks the account banned. The other uses a device with no user and
 * expects the error dialog.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.fragments.ConfigFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config tab (page 3 of the main screen). */
@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {

    private static View configTab() throws Exception {
        Context context = ScreenHelp.app();
        // The extra fragment_to_open set to 3 selects the config page.
        return ScreenHelp.openMain(new Intent(context, MainActivity.class).putExtra("fragment_to_open", 3), ConfigFragment.class).getView();
    }

    /** Confirms the cancel-account dialog; returns whether a dialog with this outcome then shows. */
    private static boolean cancelAccount(View config, int outcome) throws Exception {
        Context context = config.getContext();
        config.findViewById(R.id.buttonCancelAccount).performClick();
        // The question dialog is found by its message text, and its positive button sends the
        // cancellation.
        ScreenHelp.dialogWith(context.getString(R.string.cancelAccountMsg)).findViewById(R.id.dialogPositive).performClick();
        // The result is true only if a dialog with the expected outcome text appears before the
        // wait ends.
        return TestSupport.idleUntil(() -> ScreenHelp.dialogWith(context.getString(outcome)) != null, 20);
    }

    @Test
    public void opensHelpTermsPrivacyWithoutGoogleSignInAndCancelsTheAccount() throws Exception {
        String did = TestSupport.device("config-cancel");
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        View config = configTab();
        MainActivity main = (MainActivity) config.getContext();

        // Play services are missing here, so there is no Google sign-in button.
        assertEquals(View.GONE, config.findViewById(R.id.sign_in_button).getVisibility());
        config.findViewById(R.id.buttonEmail).performClick();
        assertNotNull(ScreenHelp.started(main, HelpActivity.class));
        config.findViewById(R.id.buttonTerms).performClick();
        assertNotNull(ScreenHelp.started(main, TermsActivity.class));
        config.findViewById(R.id.buttonPrivacity).performClick();
        assertNotNull(ScreenHelp.started(main, PrivacyPolicyActivity.class));

        // The OK button of the outcome ends the process (System.exit): the test does not press it.
        assertTrue(cancelAccount(config, R.string.borradosucess));
        // A cancelled account shows up on the server as banned.
        assertTrue(TestSupport.post("/lua/jokesphone/get_status.lua", "{\"uid\":\"" + did + "\"}").getBoolean("banned"));
    }

    @Test
    public void cancelAccountRefusedByTheServerShowsTheError() throws Exception {
        // No create call is made here, so the server refuses to cancel an unknown user.
        TestSupport.device("config-nobody");  // the server knows no user for this device
        assertTrue(cancelAccount(configTab(), R.string.errorborrado));
    }
}
