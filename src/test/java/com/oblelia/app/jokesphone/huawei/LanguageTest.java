/*
 * Starts the main screen for a known user and checks that the catalogue first loads in English. It
 * then opens the language dialog from its button and picks the first listed language. It checks
 * that the choice is saved to preferences and that the main screen is replaced by a new instance
 * whose catalogue comes in Spanish.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing the catalogue language with the main screen's language button. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void choosingALanguageReloadsTheCatalogueInIt() throws Exception {
        // Clearing newUser keeps the free-joke dialog a new user gets from opening over the main
        // screen.
        DataStore.newUser = false;
        MainActivity activity = MainActivityTest.start("language-choice");
        assertEquals("Parking ticket", ListFragmentTest.title(ListFragmentTest.catalogue(activity), 0));
        View button = activity.findViewById(R.id.buttonLanguage);
        assertTrue(TestSupport.idleUntil(button::hasOnClickListeners, 10)); // once the languages arrived
        // nothing was chosen: the device's language (en_US here) is taken from the server's list
        assertEquals("en", activity.getSharedPreferences("prefs", 0).getString("selected_language", null));
        button.performClick();
        RecyclerView languages = MainActivityTest.shown(R.id.recyclerViewLanguages).findViewById(R.id.recyclerViewLanguages);
        // The wait's result is ignored here; the next assertion reports the actual count if the
        // two rows never appear.
        TestSupport.idleUntil(() -> languages.getChildCount() == 2, 2);
        assertEquals(2, languages.getChildCount()); // the server's languages
        View spanish = languages.getChildAt(0);
        assertEquals("Español", ((TextView) spanish.findViewById(R.id.textIdioma)).getText().toString());
        spanish.performClick();

        assertEquals("es", activity.getSharedPreferences("prefs", 0).getString("selected_language", null));
        // Waits for MainActivity.current to point at a different instance, the recreated screen,
        // before reading its catalogue.
        assertTrue(TestSupport.idleUntil(() -> MainActivity.current != activity, 5));
        MainActivity recreated = MainActivity.current;
        assertEquals("Multa de tráfico", ListFragmentTest.title(ListFragmentTest.catalogue(recreated), 0));
    }
}
