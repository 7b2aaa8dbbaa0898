/*
 * Tests the catalogue page of the main screen and shares helpers that other tests use to reach its
 * rows. catalogue waits until the ListFragment instance belongs to the given activity and its
 * recycler view has an adapter and laid-out children, then returns that view; title reads one
 * row's title. The tests cover search filtering, playing an item's example through
 * MediaPlayerManager, and opening CreateTaskActivity with the tapped item. They also cover an
 * audio id left in DataStore.audio_to_play being played once the list loads and then reset.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.data.MediaPlayerManager;
import com.oblelia.app.jokesphone.huawei.fragments.ListFragment;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The catalogue page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

    /** The catalogue's rows once the server's list has arrived on this main screen. */
    static RecyclerView catalogue(MainActivity activity) throws Exception {
        // Checking getActivity against this activity skips a ListFragment left by an earlier or
        // replaced main screen, such as the one a language change recreates.
        assertTrue(TestSupport.idleUntil(() -> ListFragment.instance() != null && ListFragment.instance().getActivity() == activity
                && rows().getAdapter() != null && rows().getChildCount() > 0, 20));
        return rows();
    }

    private static RecyclerView rows() {
        // instance() is read on every call, so rows follows the current fragment rather than one
        // captured earlier.
        return ListFragment.instance().getView().findViewById(R.id.recyclerView);
    }

    static String title(RecyclerView rows, int i) {
        // getChildAt counts laid-out children, not adapter positions, so i must be a row currently
        // on screen.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.titulo)).getText().toString();
    }

    /** The placeholder audio the server gives as an item's example plays here. */
    private static void playable(String url) {
        // Registers media info for the URL with a 60000 ms duration, so the shadow MediaPlayer can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void catalogue() throws Exception {
        DataStore.newUser = false;
        MediaPlayerManager.stop();
        MainActivity activity = MainActivityTest.start("list-catalogue");
        RecyclerView rows = catalogue(activity);
        assertEquals(3, rows.getAdapter().getItemCount()); // the English catalogue of data.json
        assertEquals("Parking ticket", title(rows, 0));

        EditText search = activity.findViewById(R.id.searchText);
        search.setText("PRIZE");
        // The upper-case query narrows three items to one, as the lower-case one below does, so
        // the filter ignores case.
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 2));
        search.setText(" "); // a blank search shows all again
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 3, 2));
        search.setText("prize");
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 2));
        assertEquals("Radio prize", title(rows, 0));

        playable(Backend.start() + "/pub/joke.wav");
        rows.getChildAt(0).findViewById(R.id.imageButtonSpeaker).performClick();
        // The speaker button starts the row's example and records its item id as currentJokeId.
        assertEquals("en_prize", MediaPlayerManager.currentJokeId);

        rows.getChildAt(0).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateTaskActivity.class.getName(), create.getComponent().getClassName());
        // The tapped item travels whole as a Parcelable extra, so its itemId arrives intact on the
        // create screen.
        assertEquals("en_prize", ((DialplanItem) create.getParcelableExtra("dialplan_item")).itemId);
        // MediaPlayerManager is static, so it is stopped to keep playback from carrying into the
        // next test.
        MediaPlayerManager.stop();
    }

    @Test
    public void audioALinkAskedForPlaysOnLoadAndLeavesTheEmptyValue() throws Exception {
        DataStore.newUser = false;
        MediaPlayerManager.stop();
        playable(Backend.start() + "/pub/joke.wav");
        DataStore.audio_to_play = "en_hello"; // as a goAudio link leaves it
        MainActivity activity = MainActivityTest.start("list-goaudio");
        catalogue(activity);
        // Playback of the asked-for audio starts only after the catalogue has loaded, so it is
        // awaited separately.
        assertTrue(TestSupport.idleUntil(() -> "en_hello".equals(MediaPlayerManager.currentJokeId), 5));
        // the inbox's adapter reads it with equalsIgnoreCase: it must stay non-null
        assertEquals("", DataStore.audio_to_play);
        MediaPlayerManager.stop();
    }
}
