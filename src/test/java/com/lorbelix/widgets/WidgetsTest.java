/*
 * Each test draws widgets through their receivers, mostly by Host.place, which binds a new id and
 * delivers APPWIDGET_UPDATE, and reads the result through Host.view. Data is written with W.put,
 * W.saveArr or W.saveCfg before placing or redrawing, because a widget shows what is stored when
 * it is drawn. Taps, refresh, tick, resize and delete broadcasts then go to new receiver instances
 * through Host.send, as the system would deliver them.
 */
package com.lorbelix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widgets drawn by their receivers, and their upkeep. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context c = Host.ctx();

    /**
     * A tap's intent carries the widget id and the list row under "index".
     */
    private Intent tap(String action, int id, int index) {
        return new Intent(c, WidgetProvider.class).setAction(action).putExtra("id", id).putExtra("index", index);
    }

    @Test public void clockAndCalendarShowDates() {
        String clock = Host.text(Host.view(Host.place("clock_digital")));
        assertTrue(clock, clock.contains(":") && clock.contains("day"));
        String cal = Host.text(Host.view(Host.place("calendar")));
        assertTrue(cal, cal.contains("Hijri") && cal.contains("2026"));
    }

    @Test public void digitalClockFollows24HourSetting() throws Exception {
        // Id 50 is below Host's first id of 100, so it cannot clash; its config is stored before
        // the direct update call reads it.
        W.saveCfg(c, 50, new JSONObject().put("h24", 1));
        shadowOf(AppWidgetManager.getInstance(c)).bindAppWidgetId(50, WidgetProvider.compFor(c, "clock_digital"));
        WidgetProvider.update(c, 50, "clock_digital");
        // With h24 set, no line may end in an AM or PM marker.
        assertFalse(Host.text(Host.view(50)).contains("M\n"));
    }

    @Test public void analogFaceAndPhotoAreDrawn() {
        int id = Host.place("clock_analog");
        assertNotNull(((BitmapDrawable) ((ImageView) Host.view(id).findViewById(R.id.face)).getDrawable()).getBitmap());
        // No resolver serves this URI, yet the photo widget must still get a drawable.
        W.sp(c).edit().putString("photo_uri", "content://none/1").apply();
        int p = Host.place("photo");
        assertNotNull(((ImageView) Host.view(p).findViewById(R.id.photo)).getDrawable());
    }

    @Test public void tasksToggleOnTap() throws Exception {
        W.saveArr(c, "tasks", new JSONArray("[{\"t\":\"Milk\",\"d\":false},{\"t\":\"Post\",\"d\":false}]"));
        int id = Host.place("tasks");
        // The count reads open tasks out of all tasks: 2/2 before the tap, 1/2 after row 1 is
        // marked done.
        assertTrue(Host.text(Host.view(id)).contains("2/2"));
        Host.send(tap(WidgetProvider.A_TOGGLE_TASK, id, 1));
        assertTrue(W.arr(c, "tasks").getJSONObject(1).getBoolean("d"));
        assertTrue(Host.text(Host.view(id)), Host.text(Host.view(id)).contains("1/2"));
    }

    @Test public void habitToggledTwiceOnOneDayIsUndone() throws Exception {
        // The first tap adds today to "days", giving two days; the second removes today, leaving
        // only the old date.
        W.saveArr(c, "habits", new JSONArray("[{\"n\":\"Read\",\"days\":[\"2020-01-01\"]}]"));
        int id = Host.place("habits");
        Host.send(tap(WidgetProvider.A_TOGGLE_HABIT, id, 0));
        assertTrue(Host.text(Host.view(id)), Host.text(Host.view(id)).contains("✓  Read\n2"));
        Host.send(tap(WidgetProvider.A_TOGGLE_HABIT, id, 0));
        assertEquals("[\"2020-01-01\"]", W.arr(c, "habits").getJSONObject(0).getJSONArray("days").toString());
    }

    @Test public void expensesCountThisMonthOnly() throws Exception {
        // This month's 12000 and 345 add up to 12,345, while the 2001 entry falls outside the
        // month and is left out.
        W.saveArr(c, "expenses", new JSONArray().put(new JSONObject().put("a", 12000).put("n", "Rent").put("d", W.todayKey()))
                .put(new JSONObject().put("a", 345).put("n", "Food").put("d", W.todayKey()))
                .put(new JSONObject().put("a", 999).put("n", "Old").put("d", "2001-01-01")));
        String text = Host.text(Host.view(Host.place("expenses")));
        assertTrue(text, text.contains("12,345") && text.contains("Food\n345") && !text.contains("Old"));
    }

    @Test public void notesAndBatteryShowTheirValues() {
        assertTrue(Host.text(Host.view(Host.place("notes"))).contains(W.t(c, "note_empty")));
        W.put(c, "note", "Call mum");
        // Placing another notes widget draws it from the note as it is now stored.
        assertTrue(Host.text(Host.view(Host.place("notes"))).contains("Call mum"));
        String bat = Host.text(Host.view(Host.place("battery")));
        assertTrue(bat, bat.contains("%") && bat.contains("storage") && bat.contains("GB"));
    }

    @Test public void upkeepRedrawsAndDropsRemovedWidgets() throws Exception {
        int id = Host.place("notes");
        // The stored style is expected to be in use when the refresh redraws the widget.
        W.saveCfg(c, id, new JSONObject().put("style", 2));
        W.put(c, "note", "changed");
        Host.refresh();
        assertTrue(Host.text(Host.view(id)).contains("changed"));
        int clock = Host.place("clock_digital");
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Placing a clock arms the minute alarm.
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        W.put(c, "digits", "ar");
        // The tick redraws the clock with the app-wide digit setting, now Arabic-Indic.
        Host.tick();
        assertTrue(Host.text(Host.view(clock)).matches("(?s)[^0-9]*[٠-٩]+.*"));
        W.put(c, "note", "resized");
        Host.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(WidgetProvider.compFor(c, "notes"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(Host.text(Host.view(id)).contains("resized"));
        Host.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(WidgetProvider.compFor(c, "notes"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Deleting the widget removes its settings, stored under "w" followed by its id.
        assertFalse(W.sp(c).contains("w" + id));
    }
}
