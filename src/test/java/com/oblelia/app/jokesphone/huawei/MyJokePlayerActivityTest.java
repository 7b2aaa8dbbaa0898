/*
 * Tests the player for a finished joke. finishedJoke creates a user and a recorded task through
 * the app's DAOs, takes the first joke my jokes lists and registers its recording as one minute
 * long for the shadow MediaPlayer. open starts the player with that joke, and played reads the
 * elapsed time shown as minutes and seconds. The tests cover play, pause and ten-second skips,
 * download, and sharing by link or by local file. They also cover a download whose connection
 * drops, a joke fetched by id after its screen closed, and the reaction video's back handling.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.CreateTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.GetMisBromasDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.MyJokeViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Play a finished joke: the player with the "broma" that my jokes hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyJokePlayerActivityTest {

    /**
     * The application context, shared by the DAO calls and the intents built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open; played and sharedIntent read the player opened last.
     */
    private MyJokePlayerActivity player;

    /** A finished joke of a new user, as my jokes lists it; its recording lasts a minute. */
    private Bromas finishedJoke(String device) throws Exception {
        String did = TestSupport.device(device);
        FirebaseApp.initializeApp(context);
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        // The task is created with rec set and then listed back, giving the finished joke the
        // tests play.
        CreateTaskDao.createTask(new JSONObject().put("uid", did).put("dst", "34600111222").put("f", "1-1-2025T10:0:00")
                .put("dial", "en_ticket").put("titulo", "Parking ticket").put("nombre", "Ana").put("rec", true), context, false);
        // get(0) takes the first listed joke; a fresh device has only the task just created.
        Bromas broma = GetMisBromasDao.getBromasList(context).get(0);
        // Registers the joke's url with a 60000 ms duration, so the shadow player can play and
        // seek within one minute.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broma.url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return broma;
    }

    /**
     * isRecLocal tells the player whether the recording is kept on the phone; the built activity
     * is kept in the player field.
     */
    private void open(Bromas broma, boolean recLocal) {
        player = Robolectric.buildActivity(MyJokePlayerActivity.class, new Intent(context, MyJokePlayerActivity.class)
                .putExtra("broma", broma).putExtra("isRecLocal", recLocal)).setup().get();
    }

    private int played() throws Exception {
        // Waiting on a condition that never holds lets the full bound pass, so the shown time can
        // advance between readings.
        TestSupport.idleUntil(() -> false, 1);
        // The label is minutes:seconds, so a reading of 1:05 gives 1*60+5 = 65 seconds.
        String[] time = ((TextView) player.findViewById(R.id.myJokeTimePlayed)).getText().toString().split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    private Intent sharedIntent() {
        // Sharing goes through a chooser; the payload is the wrapped EXTRA_INTENT.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void playsPausesSeeksDownloadsAndShares() throws Exception {
        Bromas broma = finishedJoke("player-job");
        open(broma, false);
        assertEquals("Ana - 1/1/2025 10:00:00", ((TextView) player.findViewById(R.id.titleMyJoke)).getText().toString());
        int start = played();
        // Two readings a wait apart must grow, so playback started without a tap on play.
        assertTrue(played() > start); // it plays at once

        // buttonPlay toggles: this tap pauses, and the one after the skips resumes.
        player.findViewById(R.id.buttonPlay).performClick();
        int paused = played();
        assertEquals(paused, played());
        player.findViewById(R.id.button10forward).performClick();
        // Skips act on the paused position: paused at 3 s, forward shows 13 and replay brings it
        // back to 3.
        assertEquals(paused + 10, played());
        player.findViewById(R.id.button10replay).performClick();
        assertEquals(paused, played());
        player.findViewById(R.id.buttonPlay).performClick();
        assertTrue(played() > paused);

        // The permission is granted before the tap, as for a user who allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO); // the user allows
        player.findViewById(R.id.buttonDownload).performClick();
        // The download lands in the app's media folder under jokes, named by the joke's itemId
        // with .mp3.
        File file = new File(Environment.getExternalStorageDirectory(), "Android/media/" + context.getPackageName() + "/jokes/" + broma.itemId + ".mp3");
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        // The saved file's length must equal the backend's media file's, so a complete download is
        // checked.
        assertEquals(new File("stubs/backend/media/joke.wav").length(), file.length());
        assertEquals(player.getString(R.string.downloadingSuccess), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString());

        player.findViewById(R.id.buttonShareAudio).performClick();
        // Without a local recording the share text is DataStore.shareURL followed by the joke's
        // itemId.
        assertEquals(DataStore.shareURL + broma.itemId, sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRecordingKeptOnThePhoneIsSharedAsAFile() throws Exception {
        Bromas broma = finishedJoke("player-local");
        // Three bytes at the path MyJokeViewUtils gives make a local recording exist; only the
        // resulting URI is checked.
        Files.write(new File(MyJokeViewUtils.getFilePath(context, broma.itemId)).toPath(), new byte[]{1, 2, 3}); // as my jokes keeps it
        open(broma, true);
        player.findViewById(R.id.buttonShareAudio).performClick();
        Uri stream = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // A local recording is shared as a content URI from the app's provider ending in the file
        // name, not as a link.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.oblelia.app.jokesphone.provider/")
                && stream.toString().endsWith("/" + broma.itemId + ".mp3"));
    }

    @Test
    public void aDownloadCutShortKeepsNoFile() throws Exception {
        Bromas broma = finishedJoke("player-cut");
        // Port 0 lets the system pick a free port; a loopback socket with backlog 1 serves the
        // single download connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // the recording's server: the network drops after the first kilobyte
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Reads the request's headers up to the blank line that ends them before
                    // answering.
                    while (!request.readLine().isEmpty()) { }
                    // Sends one chunk of 0x400 = 1024 bytes and closes without the final
                    // zero-length chunk, so the body ends early.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + "x".repeat(1024) + "\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            // Points the joke at this server so the download reads the broken stream.
            broma.url = "http://127.0.0.1:" + server.getLocalPort() + "/" + broma.itemId;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broma.url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            open(broma, false);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
            player.findViewById(R.id.buttonDownload).performClick();
            // The failure shows as a toast; waiting for it keeps the server open until the
            // download has given up.
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 10);
        }
        // After the cut no partial file is left in the jokes folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/media/" + context.getPackageName() + "/jokes/" + broma.itemId + ".mp3").exists());
        assertEquals(context.getString(R.string.not_connectivity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aJokeFetchedByIdAfterTheScreenClosedDoesNotPlay() throws Exception {
        Bromas broma = finishedJoke("player-closed");
        int[] players = {0};
        // Counts every MediaPlayer created, to show none is made for the closed screen.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players[0]++);
        // Only create runs and finish follows at once, so the fetch by joke_id is still pending
        // when the screen is gone.
        Robolectric.buildActivity(MyJokePlayerActivity.class, new Intent(context, MyJokePlayerActivity.class).putExtra("joke_id", broma.itemId))
                .create().get().finish(); // the user leaves while the joke is fetched
        // Lets the pending fetch complete before the players are counted.
        TestSupport.idleUntil(() -> false, 2);
        assertEquals(0, players[0]);
    }

    /** The reaction video (VideoActivity) plays a recording too: back leaves it and its controls go with it. */
    @Test
    public void theVideoLeavesOnBackAndTakesItsControlsAlong() throws Exception {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, new Intent(context, VideoActivity.class)
                .putExtra("videoPath", new File(Environment.getExternalStorageDirectory(), "Android/media/reaction.mp4").getPath())).setup();
        // mediaController is private; reflection reaches the controls the activity built.
        Field field = VideoActivity.class.getDeclaredField("mediaController");
        field.setAccessible(true);
        MediaController controls = (MediaController) field.get(video.get());
        // A timeout of 0 keeps the controls showing until they are hidden.
        controls.show(0);
        // Back is sent to the controls as they would get it while on screen; the down and up
        // events make one press.
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(video.get().isFinishing());
        // Running the rest of the lifecycle lets the test check that the controls are hidden once
        // the activity is destroyed.
        video.pause().stop().destroy();
        assertFalse(controls.isShowing());
    }
}
