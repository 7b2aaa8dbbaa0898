/*
 * Drives the inbox screen under Robolectric. It waits for the list's adapter, confirms the list
 * starts empty, then feeds that adapter hand-built messages and inspects the rows it renders.
 * Voice and text rows are checked for their date-and-status label, the share button's visibility,
 * the text dialog on the speaker button and deletion by long press after a confirm dialog. That
 * includes two pending confirm dialogs resolved one after the other. A second test adds the inbox
 * fragment already flagged visible, to check it still gets its adapter.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.MyMensajeAdapter;
import com.oblelia.app.jokesphone.huawei.data.Mensajes;
import com.oblelia.app.jokesphone.huawei.fragments.InboxFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The inbox. Its DAO's paths and keys are hidden strings (they read as their own ids here),
 * so the server's list never arrives and the inbox opens empty; the rows are tested with messages
 * the test gives the screen's own adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /** A message as GetMisMensajesDao builds it: its type is a string made at run time. */
    private static Mensajes message(String id, String type, boolean read) {
        Mensajes m = new Mensajes();
        m.id = id;
        m.uid = "inbox-user@jokesphone";
        // Copying through StringBuilder yields a String equal to the literal but not the same
        // object, as a value parsed at run time would be.
        m.tipo = new StringBuilder(type).toString();
        m.read = read;
        m.nombre = "Ana";
        m.fecha = "01/02/2026 10:00";
        m.texto = "Hola " + id;
        m.url = "";
        return m;
    }

    @Test
    public void inboxOpensEmptyAndItsRowsGetTheirHandlers() throws Exception {
        TestSupport.device("inbox-user");
        ScreenHelp.app();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        assertEquals(inbox.getString(R.string.buzon), ((Toolbar) inbox.findViewById(R.id.toolbar)).getTitle());
        ListView list = inbox.findViewById(R.id.mymessages);
        // The adapter is attached later than setup, so the check is retried through
        // TestSupport.idleUntil rather than read once.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null, 20));
        MyMensajeAdapter adapter = (MyMensajeAdapter) list.getAdapter();
        assertEquals(0, adapter.getCount());

        // The type was compared with ==, so no row got its label or handlers.
        adapter.add(message("v1", "voice", true));
        adapter.add(message("t1", "text", false));
        // A null convertView makes the adapter inflate a fresh row for each position, so each View
        // holds only its own message's bindings.
        View voice = adapter.getView(0, null, list);
        View text = adapter.getView(1, null, list);
        // Row 0 was added as read and row 1 as unread; that flag picks the status word appended
        // after the date.
        assertEquals("01/02/2026 10:00   Escuchado", ((TextView) voice.findViewById(R.id.textDate)).getText().toString());
        assertEquals("01/02/2026 10:00   No leído", ((TextView) text.findViewById(R.id.textDate)).getText().toString());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.imageButtonShare).getVisibility());
        // INVISIBLE rather than GONE: the text row keeps the share button's space but does not
        // show it.
        assertEquals(View.INVISIBLE, text.findViewById(R.id.imageButtonShare).getVisibility());

        // A text row's button opens the text.
        text.findViewById(R.id.imageButtonSpeaker).performClick();
        assertNotNull(ScreenHelp.dialogWith("Hola t1"));

        // A long press deletes the row once the user confirms.
        assertTrue(voice.findViewById(R.id.lyt_general).performLongClick());
        assertTrue(TestSupport.idleUntil(() -> ScreenHelp.dialogWith(inbox.getString(R.string.confirmDeleteTask)) != null, 5));
        // The latest alert dialog is the confirm dialog just awaited; pressing its positive button
        // starts the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> adapter.getCount() == 1, 20));
        // With v1 removed only t1 remains, now at position 0.
        assertEquals("t1", adapter.getItem(0).id);

        // A second delete confirmed after another removes its own message, not the
        // row now at its old place.
        adapter.add(message("v2", "voice", true));
        adapter.add(message("v3", "voice", true));
        // The list is now t1, v2, v3; the long presses target t1 at position 0 and v2 at position
        // 1, and both confirm dialogs stay open.
        adapter.getView(0, null, list).findViewById(R.id.lyt_general).performLongClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        adapter.getView(1, null, list).findViewById(R.id.lyt_general).performLongClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> adapter.getCount() == 2, 20));
        // After the first delete the list is v2, v3, with v3 at v2's old position 1; confirming
        // the second dialog must drop v2, leaving only v3.
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> adapter.getCount() == 1, 20));
        assertEquals("v3", adapter.getItem(0).id);
    }

    /** A pager marks the page it opens on visible before the page has its view. */
    @Test
    public void inboxMarkedVisibleBeforeItsViewLoadsWithIt() throws Exception {
        TestSupport.device("inbox-early");
        ScreenHelp.app();
        InboxFragment early = new InboxFragment();
        // Flagging the fragment visible before it is attached reproduces a pager calling
        // setUserVisibleHint ahead of the fragment's view.
        early.setUserVisibleHint(true);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // commitNow runs the transaction synchronously, so getView on the next line is already
        // set.
        inbox.getSupportFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
        ListView list = early.getView().findViewById(R.id.mymessages);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null, 20));
    }
}
