/*
 * Checks that the help screen's send-mail button offers a mail through a chooser and then closes
 * the screen. The mail's recipient part carries the device id in braces as its subject, and the
 * same tagged id is copied to the clipboard. Once a sign-in address is stored in the app's
 * preferences, the subject names both ids. The terms and privacy screens are checked to show their
 * string resources as toolbar title and body text.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.oblelia.app.jokesphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help / contact support, the terms and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class HelpTermsPrivacyTest {

    /** Taps "send mail" on the help screen; returns the mail the chooser offers. */
    private static Intent sendMail() {
        // setup() runs the activity through create, start and resume, so the button's listener is
        // attached before the click.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.sendMailButton).performClick();
        // getNextStartedActivity pops the started intent, so each sendMail call sees only the
        // chooser its own click started.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(help.isFinishing());
        // The chooser wraps the real mail under EXTRA_INTENT; unwrapping it lets callers check its
        // action and data.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void helpMailsSupportWithTheUsersIds() {
        String did = TestSupport.device("help-mail");
        Context context = ScreenHelp.app();
        Intent mail = sendMail();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String to = mail.getData().getSchemeSpecificPart();
        // The subject travels inside the mailto scheme-specific part after a query mark, not as a
        // separate extra, so it is matched on that string.
        assertTrue(to, to.startsWith("support@help.example?subject={" + did + "} JokesPhone"));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("{" + did + "}"));

        // After Google sign-in the DID is the account's e-mail: the mail names both ids.
        context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).edit().putString("facebookId", "ana@mail.example").commit();
        // sendMail builds a new help screen, so this mail is made after the preference was
        // committed.
        to = sendMail().getData().getSchemeSpecificPart();
        assertTrue(to, to.contains("{" + did + " - Google: ana@mail.example }"));
    }

    @Test
    public void termsAndPrivacyPolicyShowTheirTexts() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals(terms.getString(R.string.terminos), ((Toolbar) terms.findViewById(R.id.toolbar)).getTitle());
        assertEquals(terms.getString(R.string.terms_text), ((TextView) terms.findViewById(R.id.termsText)).getText().toString());

        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals(privacy.getString(R.string.politica_privacidad), ((Toolbar) privacy.findViewById(R.id.toolbar)).getTitle());
        assertEquals(privacy.getString(R.string.privacy_policy_text), ((TextView) privacy.findViewById(R.id.policyText)).getText().toString());
    }
}
