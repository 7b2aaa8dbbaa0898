/*
 * Exercises the my-jokes page of the main screen against the test backend that TestSupport posts
 * to. Each test first creates a user on the server and stores the server's record of it in
 * DataStore.myUserData, then makes jokes through CreateTaskDao, then opens MainActivity on that
 * page and polls the RecyclerView until the expected rows show. Rows are found by their title
 * text, and their state is read from the visibility of the generate, speaker and status views. The
 * did and main fields are shared state, so user must run before joke, and openMyJokes before row
 * or playerOpened. Loads run off the main thread, so every check after a tap, refresh or search
 * waits with TestSupport.idleUntil.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.MyJokeRecyclerAdapter;
import com.oblelia.app.jokesphone.huawei.dao.CreateTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.GetMisBromasDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.fragments.ExamplesFragment;
import com.oblelia.app.jokesphone.huawei.fragments.MyJokesFragment;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.MyJokeViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * My jokes: the page of the main screen with the user's jokes from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyJokesFragmentTest {

    /**
     * The Robolectric application, used as the context for the DAOs, the system services and the
     * intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by user and read by joke and by the payloads that tests post; null until user runs.
     */
    private String did;
    /**
     * Set by openMyJokes; row and playerOpened read it, so they need openMyJokes first.
     */
    private MainActivity main;

    /**
     * The user is created on the server before /usr is read, so the record stored in
     * DataStore.myUserData is the one just made; the page reads the user from there when it loads.
     */
    private void user(String device) throws Exception {
        did = TestSupport.device(device);
        FirebaseApp.initializeApp(context);
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        DataStore.myUserData = TestSupport.post("/usr", "{\"id\":{\"did\":\"" + did + "\"}}");
    }

    /** A joke made on this phone by the app's own DAO, for f (Madrid time); returns its id. */
    private String joke(String name, String f) throws Exception {
        // The id is read back from params after the call, so the test relies on createTask writing
        // "_id" into this same object.
        JSONObject params = new JSONObject().put("uid", did).put("dst", "34600111222").put("f", f)
                .put("dial", "en_ticket").put("titulo", "Parking ticket").put("nombre", name).put("rec", true);
        Thread.sleep(1100); // the task id counts seconds
        assertEquals("OK", CreateTaskDao.createTask(params, context, false).getString("res"));
        return params.getString("_id");
    }

    /** The main screen opened on my jokes, as after a joke is created, until these rows show. */
    private void openMyJokes(String... names) throws Exception {
        // setup() drives the activity through create, start and resume, which starts the page's
        // load.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("fragment_to_open", 1)).setup().get();
        // The name is the assertion message, so a failure tells which row never appeared within
        // the 30 allowed.
        for (String name : names) assertTrue(name, TestSupport.idleUntil(() -> row(name) != null, 30));
        // A condition that never holds just runs the looper for the whole wait.
        TestSupport.idleUntil(() -> false, 3); // the other loads of the page's appearance
    }

    /**
     * Only the children attached to the RecyclerView are scanned, so a row filtered out or not
     * laid out gives null, as does a list not found. Titles match as name plus " - Parking
     * ticket", the title joke always uses.
     */
    private View row(String name) {
        RecyclerView list = main.findViewById(R.id.myJokes);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textTitle)).getText().toString().equals(name + " - Parking ticket")) return row;
        }
        return null;
    }

    /**
     * Tests compare the result only with View.VISIBLE, so INVISIBLE and GONE both count as not
     * shown.
     */
    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so two calls need two
     * starts; the joke comes back as the serialized "broma" extra.
     */
    private Bromas playerOpened() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyJokePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return (Bromas) intent.getSerializableExtra("broma");
    }

    @Test
    public void listsGeneratesAndOpensThePlayer() throws Exception {
        user("myjokes-job");
        String id = joke("Ana", "1-1-2025T10:0:00");
        openMyJokes("Ana");
        // The stored f "1-1-2025T10:0:00" is shown with slashes and the minutes padded to two
        // digits.
        assertEquals("1/1/2025 10:00:00", ((TextView) row("Ana").findViewById(R.id.textDate)).getText().toString());
        assertEquals(View.VISIBLE, shown(row("Ana"), R.id.imageGenerator));

        row("Ana").findViewById(R.id.imageGenerator).performClick();
        // Confirms the dialog that the generate tap opened; the player must start only after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        assertEquals(id, playerOpened().itemId);
        // get(0) is this user's only joke; its generated flag is what the server now reports.
        assertTrue(TestSupport.idleUntil(() -> GetMisBromasDao.getBromasList(context).get(0).generated, 10)); // on the server

        MyJokesFragment.instance().onRefresh(); // a swipe; the row is a recording now: its speaker opens the player
        // performClick returns true only when a listener ran, so the wait ends once the speaker is
        // both shown and wired.
        assertTrue(TestSupport.idleUntil(() -> row("Ana") != null && shown(row("Ana"), R.id.imageGenerator) != View.VISIBLE
                && shown(row("Ana"), R.id.buttonSpeaker) == View.VISIBLE && row("Ana").findViewById(R.id.buttonSpeaker).performClick(), 15));
        assertEquals(id, playerOpened().itemId);
    }

    @Test
    public void rowsShowWhatTheServerSays() throws Exception {
        user("myjokes-rows");
        // A 2035 date keeps this joke queued, so its row shows the exec drawable and neither
        // speaker nor generate button.
        joke("Ana", "1-1-2035T10:0:00"); // not called yet
        // This task is posted straight to the server with its own _id and no name, unlike the
        // jokes made by joke.
        TestSupport.post("/lua/jokesphone/user/create_task.lua", "{\"uid\":\"" + did + "\",\"_id\":\"elsewhere-" + did
                + "\",\"dial\":\"en_ticket\",\"dst\":\"34600999888\",\"f\":\"1-1-2025T10:00:00\"}"); // made on another phone
        openMyJokes("Ana", "??????");
        View queued = row("Ana");
        assertEquals(View.VISIBLE, shown(queued, R.id.imageView1));
        assertEquals(R.drawable.exec, shadowOf(((ImageView) queued.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        assertNotEquals(View.VISIBLE, shown(queued, R.id.buttonSpeaker));
        assertNotEquals(View.VISIBLE, shown(queued, R.id.imageGenerator));
        // The joke from the other phone is dated 2025, already past, so its row offers the
        // generate button.
        assertEquals(View.VISIBLE, shown(row("??????"), R.id.imageGenerator));

        // A search binds the rows again: the queued row gets a holder that showed a generate button.
        EditText search = main.findViewById(R.id.searchText);
        // "2025" matches only the other phone's joke, dated 2025; Ana's is dated 2035 and drops
        // out.
        search.setText("2025");
        assertTrue(TestSupport.idleUntil(() -> row("Ana") == null, 5));
        search.setText("");
        assertTrue(TestSupport.idleUntil(() -> row("Ana") != null, 5));
        // The queued row must not keep the generate button visibility left in the recycled holder.
        assertNotEquals(View.VISIBLE, shown(row("Ana"), R.id.imageGenerator));
    }

    /** A pager marks the page it opens on visible before the page is attached. */
    @Test
    public void pagesMarkedVisibleBeforeTheyAreAttachedLoadOnceTheyAre() throws Exception {
        user("myjokes-early");
        joke("Ana", "1-1-2025T10:0:00");
        JSONObject userData = DataStore.myUserData;
        List<Throwable> crashes = new ArrayList<>();
        // The previous handler is kept so the finally block can restore it for the tests that
        // follow.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            DataStore.myUserData = null; // a new user's, before the app has read it back
            // The fragment is never attached, so the visible hint arrives while it has no context.
            MyJokesFragment.newInstance(null, false, false, false, false).setUserVisibleHint(true);
            TestSupport.idleUntil(() -> false, 2);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            DataStore.myUserData = userData;
        }
        // Comparing against an empty list prints any caught crashes when the assertion fails.
        assertEquals(new ArrayList<Throwable>(), crashes); // a load without a context threw on its thread

        // The page is marked visible before it is added; commitNow attaches it at once, and its
        // load must then run.
        ExamplesFragment top = ExamplesFragment.newInstance(null, false);
        top.setUserVisibleHint(true);
        openMyJokes("Ana");
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, top).commitNow();
        RecyclerView rows = top.getView().findViewById(R.id.exampleJokes);
        // A set adapter shows that the load happened after attaching, within 20.
        assertTrue(TestSupport.idleUntil(() -> rows.getAdapter() != null, 20));
    }

    @Test
    public void aRowThatGeneratesByItselfOpensNoOtherJoke() throws Exception {
        user("myjokes-nolegal");
        // showlegal is turned off on the server for this user only, and this test never taps a
        // confirm dialog.
        TestSupport.post("/stub/status", "{\"uid\":\"" + did + "\",\"status\":{\"showlegal\":false}}");
        joke("Bob", "1-1-2025T10:0:00");
        openMyJokes("Bob"); // its row generates it, so the next load shows it with a speaker
        MyJokesFragment.instance().onRefresh();
        // A click listener on the speaker shows the refreshed load saw Bob's joke as generated.
        assertTrue(TestSupport.idleUntil(() -> row("Bob").findViewById(R.id.buttonSpeaker).hasOnClickListeners(), 15));
        // A later date than Bob's puts Ana first, so her row can reuse the holder that showed Bob.
        String ana = joke("Ana", "2-1-2025T10:0:00"); // first in the list
        MyJokesFragment.instance().onRefresh();
        assertTrue(TestSupport.idleUntil(() -> row("Ana") != null, 15));
        TestSupport.idleUntil(() -> false, 2);

        // Ana's row generates it too and shows a speaker; its holder showed Bob before.
        row("Ana").findViewById(R.id.buttonSpeaker).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Either nothing starts or the player gets Ana's id; a start carrying Bob's id fails the
        // test.
        assertTrue(opened == null || ana.equals(((Bromas) opened.getSerializableExtra("broma")).itemId));
    }

    @Test
    public void deleteWithASearchTypedRemovesTheJokeDeleted() throws Exception {
        user("myjokes-delete");
        joke("Bob", "1-1-2025T10:0:00");
        joke("Ana", "2-1-2025T10:0:00"); // first in the list
        openMyJokes("Bob", "Ana");
        EditText search = main.findViewById(R.id.searchText);
        // Lowercase "bob" must still match "Bob", and Ana's row must drop out.
        search.setText("bob");
        assertTrue(TestSupport.idleUntil(() -> row("Ana") == null, 5));

        // The long click opens the delete dialog, given a second to show before its positive
        // button is clicked.
        row("Bob").findViewById(R.id.lyt_general).performLongClick();
        TestSupport.idleUntil(() -> false, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        assertTrue(TestSupport.idleUntil(() -> row("Bob") == null, 10));
        search.setText("");
        assertTrue(TestSupport.idleUntil(() -> row("Ana") != null, 5));
        // With the search cleared the full list shows Ana but not Bob, so the deletion reached the
        // list behind the filter.
        assertNull(row("Bob"));
    }

    @Test
    public void withoutTheUnansweredFlagAJokeKeepsTheNumberTheServerSends() throws Exception {
        user("myjokes-number");
        joke("Ana", "1-1-2025T10:0:00");
        // With false as the second argument the number is the dst that joke sent, unchanged.
        assertEquals("34600111222", GetMisBromasDao.getBromasList(context, false).get(0).numero);
    }

    @Test
    public void aDownloadPathIsInTheDownloadsFolder() {
        // For the name "abc" the path ends in "/downloads/abc.mp3".
        assertTrue(MyJokeViewUtils.getFilePathManual(context, "abc").endsWith("/downloads/abc.mp3"));
    }

    @Test
    public void theListTakesWhatItIsGivenAndANewListLetsGoOfTheOldPlayer() throws Exception {
        user("myjokes-given");
        // No names are passed, so only the page itself is waited for.
        openMyJokes();
        MyJokeRecyclerAdapter adapter = (MyJokeRecyclerAdapter) ((RecyclerView) main.findViewById(R.id.myJokes)).getAdapter();
        adapter.swap(null); // copying the null list threw
        // Swapping in null leaves the adapter with no items.
        assertEquals(0, adapter.getItemCount());

        // A date with dashes, as the DAO's second pass keeps it, gets its age's stamp.
        Bromas given = new Bromas();
        given.itemId = "given-1";
        given.nombre = "Eva";
        given.titulo = "Parking ticket";
        given.fecha = "1-1-2025 10:00:00";
        // The url points at the test backend, whose base Backend.start returns.
        given.url = Backend.start() + "/dev/null";
        given.generated = true;
        adapter.swap(new ArrayList<>(Collections.singletonList(given)));
        assertTrue(TestSupport.idleUntil(() -> row("Eva") != null, 5));
        // A date in this dashed form must still show the nocontestada mark.
        assertEquals(View.VISIBLE, shown(row("Eva"), R.id.nocontestada));

        // Here too, the page built again releases the list's player before.
        MediaPlayer before = MyJokeRecyclerAdapter.mediaPlayer;
        openMyJokes();
        assertNotSame(before, MyJokeRecyclerAdapter.mediaPlayer);
        // END is the shadow's state after release, so the old player was released and not just
        // replaced.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
    }

    /** The live threads that watch a download of a recording kept on the phone. */
    private static long watchers() {
        // Matches by contains, so frames of nested or lambda classes of
        // RecyclerItemMyJokeViewHolder count too.
        return Thread.getAllStackTraces().values().stream().filter(frames -> java.util.Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().contains("RecyclerItemMyJokeViewHolder"))).count();
    }

    @Test
    public void aFailedDownloadStopsItsWatch() throws Exception {
        user("myjokes-local");
        // rec_local_adr on makes this user's recordings download to the phone, which starts a
        // watch thread.
        TestSupport.post("/stub/status", "{\"uid\":\"" + did + "\",\"status\":{\"rec_local_adr\":true}}");
        // Counted before the joke, so only watches started by this test must end.
        long before = watchers();
        joke("Ana", "1-1-2025T10:0:00");
        openMyJokes("Ana"); // the recording is downloaded to the phone
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(downloads.getRequestCount() > 0);
        // Every request the shadow holds is marked failed, so no watch is left waiting on a live
        // download.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        }
        // The watch polled every 10 seconds for ever once the download failed.
        assertTrue(TestSupport.idleUntil(() -> watchers() == before, 15));
    }
}
