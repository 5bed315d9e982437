/*
 * These tests open EditorActivity the way a tap on a widget does, with an "id" extra naming a
 * widget that Host.place has just bound, so a widget must be placed before its editor is built.
 * Each test clicks views that Host.find locates by exact text or hint, then reads back what was
 * stored: per-widget settings through W.cfg and W.cfgStr, app-wide lists through W.arr. The three
 * helpers build a fully set-up editor, imitate leaving a text field, and choose a row in the
 * newest list dialog.
 */
package com.lorbelix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One widget's settings, opened with the widget's id as a tap on it does. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The Robolectric application context, which is the same store the editor writes to and the
     * assertions read.
     */
    private final Context c = Host.ctx();

    /**
     * setup() runs the activity through create, start and resume, so its views exist before the
     * test looks for them.
     */
    private EditorActivity edit(int id) {
        return Robolectric.buildActivity(EditorActivity.class, new Intent(c, EditorActivity.class).putExtra("id", id)).setup().get();
    }

    /**
     * The decor view is the root that Host.find and Host.text walk.
     */
    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Sets the text and then calls the field's focus listener with false, the moment at which
     * customColourNeedsPro expects the value to be checked and stored; the field must have a focus
     * listener or this throws.
     */
    private static void type(TextView field, String text) {
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /**
     * The item index counts rows of the newest dialog's list, so the click that opens that dialog
     * must come right before this call.
     */
    private static void pick(int item) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    /** Style and note are saved, Done redraws the widget and returns RESULT_OK; Cancel does not. */
    @Test public void lookDoneAndCancel() {
        int id = Host.place("notes");
        EditorActivity a = edit(id);
        // The Outline button is expected to store style 2 in this widget's settings.
        Host.find(screen(a), "Outline").performClick();
        assertEquals(2, Style.style(W.cfg(c, id)));
        assertFalse(Host.text(screen(a)).contains("preview:"));
        // Matching the empty string returns the first TextView in tree order whose text is empty,
        // which the test takes to be the note field. The note is typed without type(), so it
        // reaches the widget through Done.
        EditText note = (EditText) Host.find(screen(a), "");
        assertTrue(note.requestFocus());
        note.setText("Buy bread");
        Host.find(screen(a), "Done").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result intent must carry the widget's id under EXTRA_APPWIDGET_ID, as a
        // configuration result does.
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(a.isFinishing());
        assertTrue(Host.text(Host.view(id)).contains("Buy bread"));
        // A second editor on the same widget shows that Cancel sets RESULT_CANCELED.
        EditorActivity b = edit(id);
        Host.find(screen(b), "Cancel").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    /** The custom colour field shows only with the Pro flag and takes only #RRGGBB. */
    @Test public void customColourNeedsPro() {
        int id = Host.place("clock_digital");
        // Without the Pro flag the editor shows only this notice instead of the colour field.
        assertTrue(Host.text(screen(edit(id))).contains("Custom colour is a Pro item."));
        // The flag is read when an editor is built, so a new editor is opened after it is set.
        Pro.set(c, true);
        View s = screen(edit(id));
        assertNotNull(Host.find(s, "Custom colour (Pro)"));
        TextView hex = Host.find(s, "#101B2E");
        type(hex, "red");
        // "red" is not #RRGGBB, so nothing is stored; the fallback here equals the field's text,
        // while the next check uses "" as its fallback to prove a real write.
        assertEquals("#101B2E", W.cfgStr(W.cfg(c, id), "color", "#101B2E"));
        type(hex, "#FF0000");
        assertEquals("#FF0000", W.cfgStr(W.cfg(c, id), "color", ""));
    }

    /** Tasks are added and deleted; an expense needs a valid amount. */
    @Test public void listsAndExpenses() {
        EditorActivity a = edit(Host.place("tasks"));
        Host.find(screen(a), "New task").setText("Call mum");
        Host.find(screen(a), "Add").performClick();
        // Tasks are kept app-wide under "tasks", each entry holding its text under "t".
        assertEquals("Call mum", W.arr(c, "tasks").optJSONObject(0).optString("t"));
        Host.find(screen(a), "✕").performClick();
        assertEquals(0, W.arr(c, "tasks").length());

        a = edit(Host.place("expenses"));
        // With the amount still empty, Add shows a toast and stores no entry.
        Host.find(screen(a), "Add expense").performClick();
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        assertEquals(0, W.arr(c, "expenses").length());
        Host.find(screen(a), "Amount").setText("12.5");
        Host.find(screen(a), "Add expense").performClick();
        JSONArray ex = W.arr(c, "expenses");
        // "12.5" is stored as the number 12.5 under "a", and "d" holds today's key from
        // W.todayKey().
        assertEquals(12.5, ex.optJSONObject(0).optDouble("a"), 0);
        assertEquals(W.todayKey(), ex.optJSONObject(0).optString("d"));
    }

    /** A prayer widget's own city and an extra slot's catalog entry. */
    @Test public void cityAndCatalogEntry() {
        int id = Host.place("prayer");
        // The city button is labelled with Cairo's name; row 1 stores City.ALL[1] in this widget's
        // own settings, not the app-wide "city" key.
        Host.find(screen(edit(id)), City.byId("cairo").name(c)).performClick();
        pick(1);
        assertEquals(City.ALL[1].id, W.cfgStr(W.cfg(c, id), "city", ""));
        id = Host.place("extra1");
        // An extra slot with no entry shows "None"; row 2 of its list stores the entry id
        // "new_year".
        Host.find(screen(edit(id)), "None").performClick();
        pick(2);
        assertEquals("new_year", W.cfgStr(W.cfg(c, id), "spec", ""));
    }

    /** The photo comes from the document picker and is kept for the widget with its caption. */
    @Test public void photoFromThePicker() {
        int id = Host.place("photo");
        EditorActivity a = edit(id);
        Host.find(screen(a), "Choose a photo").performClick();
        // The picker request is captured and answered with a content URI, which the editor keeps
        // as this widget's "photo".
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("content://media/1", W.cfgStr(W.cfg(c, id), "photo", ""));
        // As with the note, the caption is the first empty TextView and is saved by Done.
        EditText caption = (EditText) Host.find(screen(a), "");
        assertTrue(caption.requestFocus());
        caption.setText("Sea");
        Host.find(screen(a), "Done").performClick();
        assertEquals("Sea", W.cfgStr(W.cfg(c, id), "caption", ""));
    }
}
