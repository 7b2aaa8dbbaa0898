/*
 * Opens the create-task screen for the first item of the server's English catalogue, for a user
 * with a chosen credit, and drives it by clicks, taps and picked dates. Helpers share the fields
 * did, controller and screen, so open must run before any of them. Results are checked in the
 * dialog title and message, the credit on the server, the locally stored jokes and the shared
 * preferences. One test keeps a contacts provider that answers the contact-picker queries.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.FirebaseApp;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.DialplanDao;
import com.oblelia.app.jokesphone.huawei.dao.GetMisBromasDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.widgets.DateTimePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

/**
 * Create a prank call: the screen with an item of the server's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String did;
    /**
     * The controller is kept so that tests can pause, stop and resume the screen as the system
     * would.
     */
    private ActivityController<CreateTaskActivity> controller;
    private CreateTaskActivity screen;

    /** A user with this much credit opens the screen for the catalogue's first English item. */
    private void open(String device, int credit) throws Exception {
        did = TestSupport.device(device);
        FirebaseApp.initializeApp(context);
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"tags\":{}}");
        // The loop assumes a new user starts with 3 credits. For credit 1 it runs with spent at 3
        // and then 2, so it spends two.
        for (int spent = 3; spent > credit; spent--) spendOne();
        DialplanItem item = DialplanDao.getDialplanList(did, "en", context).get(0);
        controller = Robolectric.buildActivity(CreateTaskActivity.class,
                new Intent(context, CreateTaskActivity.class).putExtra("dialplan_item", item).putExtra("position", 0)).setup();
        screen = controller.get();
        TextView creditText = screen.findViewById(R.id.userCreditText);
        // Waits until the screen shows the credit it loaded from the server, so later steps start
        // from a known value.
        assertTrue(TestSupport.idleUntil(() -> creditText.getText().toString().equals("" + credit), 20));
    }

    /** The user spends a credit elsewhere (another phone). */
    private void spendOne() throws Exception {
        // The nanoTime suffix makes each _id unique, so every call creates a separate task.
        TestSupport.post("/lua/jokesphone/user/create_task.lua", "{\"uid\":\"" + did + "\",\"_id\":\"" + did + System.nanoTime()
                + "\",\"dial\":\"en_ticket\",\"dst\":\"34600999888\"}");
    }

    private void pickDateTime(int year, int month, int day, int hour, int minute) {
        screen.findViewById(R.id.buttonFecha).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker's child 0 is the date picker and child 1 the time picker. DatePicker months
        // count from 0, so month 3 is passed as 2.
        DateTimePicker picker = dialog.findViewById(R.id.DateTimePicker);
        ((DatePicker) picker.getChildAt(0)).updateDate(year, month - 1, day);
        ((TimePicker) picker.getChildAt(1)).setHour(hour);
        ((TimePicker) picker.getChildAt(1)).setMinute(minute);
        dialog.findViewById(R.id.SetDateTime).performClick();
    }

    private String create(String number) throws Exception {
        ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).setText(number);
        // The dialog showing now is remembered, so the wait below accepts only a newer dialog that
        // has a title.
        Dialog shown = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.buttonCreateTask).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != shown
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle) != null, 20));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result reads "title: message", which is the form the tests compare against.
        return ((TextView) dialog.findViewById(R.id.dialogTitle)).getText() + ": " + ((TextView) dialog.findViewById(R.id.dialogMessage)).getText();
    }

    /** A finger's tap at the middle of the place where this view is laid out. */
    private void tap(int id) {
        // Idling first finishes layout, so the view's position and size are current before the
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands at the centre of the view, in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and up events share one down time, with the up 50 ms later, so they form a
        // single tap.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int serverCredit() throws Exception {
        return TestSupport.post("/lua/jokesphone/user/getCredit.lua", "{\"did\":\"" + did + "\"}").getInt("credit");
    }

    @Test
    public void createsAJokeThatTakesOneCreditAndLandsInMyJokes() throws Exception {
        open("create-job", 3);
        ((EditText) screen.findViewById(R.id.editTextPhoneName)).setText("Ana");
        screen.findViewById(R.id.checkGrabar).performClick(); // no recording
        pickDateTime(2030, 3, 5, 21, 7);
        // The button shows the picked moment as d-MM-yyyy HH:mm.
        assertEquals("5-03-2030 21:07", ((TextView) screen.findViewById(R.id.buttonFecha)).getText().toString());

        assertTrue(create("+34 600 111 222").startsWith(screen.getString(R.string.titleCreateTaskResultOk)));
        // Creating the joke takes the server credit from 3 to 2.
        assertEquals(2, serverCredit());
        List<Bromas> mine = GetMisBromasDao.getBromasList(context);
        assertEquals(1, mine.size());
        Bromas joke = mine.get(0);
        assertTrue(joke.itemId, joke.itemId.matches("[A-Za-z0-9_-]{19}"));
        assertEquals("Ana", joke.nombre);
        // The number is stored with spaces removed and the + replaced by 00.
        assertEquals("0034600111222", joke.numero);
        assertEquals("5/3/2030 21:07:00", joke.fecha);
        // The default is true, so this passes only if false was stored under the joke's id.
        assertFalse(context.getSharedPreferences("jokesphone_prefs", 0).getBoolean(joke.itemId, true));
    }

    @Test
    @Config(qualifiers = "h1000dp") // the whole screen shows
    public void withNoNumberTheCoverTakesTheTap() throws Exception {
        open("create-cover", 3);
        Dialog shown = ShadowDialog.getLatestDialog();
        // With the number field empty, the tap on the create button brings up no new dialog.
        tap(R.id.buttonCreateTask);
        assertSame(shown, ShadowDialog.getLatestDialog());
        ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).setText("abc"); // the cover goes
        tap(R.id.buttonCreateTask);
        // Once the field has text, the same tap reaches the button, which rejects a number with no
        // digits.
        assertEquals(screen.getString(R.string.invalidPhone), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
    }

    /** The phone's address book: one contact with one number. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone queries get one number row. Every other query gets one contact with id 7 that
            // has a phone number.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"+34 600 111 222"});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{"Ana", "7", "1"});
            return contact;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aContactPickedFillsNumberAndNameAndKeepsThePickedTime() throws Exception {
        // Registering under the contacts authority routes the screen's contact queries to
        // AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        open("create-contact", 3);
        pickDateTime(2030, 3, 5, 21, 7);
        screen.findViewById(R.id.buttonContactos).performClick();
        // The privacy notice has to be accepted before the picker intent is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick(); // the privacy notice
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        controller.pause().stop(); // the picker covers the screen
        // The returned URI ends in contact id 7, the id that AddressBook reports.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        controller.start().resume();
        // The picked number comes back with its spaces removed.
        assertEquals("+34600111222", ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).getText().toString());
        assertEquals("Ana", ((EditText) screen.findViewById(R.id.editTextPhoneName)).getText().toString());
        assertEquals("5-03-2030 21:07", ((TextView) screen.findViewById(R.id.buttonFecha)).getText().toString());
    }

    @Test
    public void aTimePickedOnATwelveHourPhoneFarFromMadridIsScheduledForThatInstant() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Bogota is UTC-5, so 23:30 there is 04:30 UTC. The finally block restores the JVM's
        // default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        try {
            // The 12-hour setting must not shift the hour picked as 23.
            Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
            open("create-dates", 3);
            pickDateTime(2030, 12, 31, 23, 30); // 1-1-2031 05:30 in Madrid
            assertTrue(create("600111222").startsWith(screen.getString(R.string.titleCreateTaskResultOk)));
            // The joke keeps the time as it was picked on the phone, not the converted instant.
            assertEquals("31/12/2030 23:30:00", GetMisBromasDao.getBromasList(context).get(0).fecha);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aNumberWithoutDigitsAndNoCreditGiveTheirDialogs() throws Exception {
        open("create-credit", 1);
        assertEquals(screen.getString(R.string.titleCreateTaskResultError) + ": " + screen.getString(R.string.invalidPhone), create("abc"));
        // A refused number spends no credit on the server.
        assertEquals(1, serverCredit());

        // The last credit goes elsewhere while the screen still shows it: the server says no.
        spendOne();
        // This message is the server's own text, shown because the screen still thinks a credit
        // remains.
        assertEquals(screen.getString(R.string.titleCreateTaskResultError) + ": You have no credit left", create("600111222"));
        // A refused task leaves no jokename preference behind.
        for (String key : context.getSharedPreferences("jokesphone_prefs", 0).getAll().keySet()) assertFalse(key, key.startsWith("jokename"));

        // Back on the screen the credit reads 0: no request, and the dialog leads to the purchases.
        controller.pause().resume();
        TextView creditText = screen.findViewById(R.id.userCreditText);
        assertTrue(TestSupport.idleUntil(() -> creditText.getText().toString().equals("0"), 20));
        assertEquals(screen.getString(R.string.titleCreateTaskResultError) + ": " + screen.getString(R.string.noCredit), create("600111222"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        Intent purchases = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), purchases.getComponent().getClassName());
        // The extra fragment_to_open set to 2 sends the user to the purchases page of the main
        // screen.
        assertEquals(2, purchases.getIntExtra("fragment_to_open", 0));
    }
}
