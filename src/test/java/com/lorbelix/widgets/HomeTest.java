package com.lorbelix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The home screen and its app-wide settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context c = Host.ctx();

    private static String dialogText() {
        return Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The launcher intent opens the home screen with one row per kind. */
    @Test public void homeScreenOpens() {
        String text = Host.text(Host.home());
        assertTrue(text, text.contains("How to add a widget"));
        assertTrue(text, text.contains("Expenses") && text.contains("Extra 2") && text.contains("Catalog URL"));
    }

    /** Add and Steps show the steps dialog; Add also asks the launcher. */
    @Test public void addWidgetShowsSteps() {
        View home = Host.home();
        Host.find(home, "Steps").performClick();
        assertTrue(dialogText().contains("Long-press"));
        assertFalse(dialogText().contains("We asked the launcher"));
        shadowOf(AppWidgetManager.getInstance(c)).setRequestPinAppWidgetSupported(true);
        Host.find(home, "Add to home screen").performClick();
        assertTrue(dialogText().contains("We asked the launcher"));
    }

    /**
     * Language and digits reach the screen and the widgets. Robolectric gives each
     * language-wrapped context its own empty AppWidgetManager, so the widgets are redrawn here
     * through the receiver, as the minute tick does.
     */
    @Test public void languageAndDigitsFollowTheSettings() {
        int id = Host.place("calendar");
        Host.find(Host.home(), "Arabic").performClick();
        View home = Host.home();
        assertTrue(Host.text(home).contains("الإعدادات"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.getLayoutDirection());
        Host.refresh();
        assertEquals(Gravity.RIGHT, Host.find(Host.view(id), W.t(W.loc(c), "hijri")).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(Host.text(Host.view(id)).matches("(?s)[^0-9]*[٠-٩]+.*"));
        Host.find(Host.home(), "لاتينية 012").performClick();
        Host.refresh();
        assertTrue(Host.text(Host.view(id)).matches("(?s)[^٠-٩]*[0-9]+.*"));
    }

    /** The city and the method pickers store app-wide choices. */
    @Test public void cityAndMethodPickers() {
        View home = Host.home();
        Host.find(home, City.byId("cairo").name(c)).performClick();
        ListView cities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(cities).performItemClick(1);
        assertEquals(City.ALL[1].id, W.s(c, "city", ""));
        home = Host.home();
        Host.find(home, Prayer.methodName(c, "egypt")).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        assertEquals(Prayer.METHODS[2], W.s(c, "method", ""));
    }

    private Intent prayerAlarm() {
        Intent fired = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (WidgetProvider.A_NOTIFY_PRAYER.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                fired = shadowOf(a.operation).getSavedIntent();
        return fired;
    }

    /**
     * The checkbox arms the next prayer's alarm, which posts a notification and re-arms. A
     * tick a minute before a prayer keeps that prayer's alarm; the clock cannot be set, so Cairo's
     * longitude is moved to bring dhuhr to the next minute.
     */
    @Test public void prayerNotification() throws Exception {
        Host.place("prayer");
        ((CheckBox) Host.find(Host.home(), "Prayer time notification")).setChecked(true);
        Intent fired = prayerAlarm();
        assertNotNull(fired);
        assertNotNull(fired.getStringExtra("prayer"));
        Host.send(fired);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.ic_stat, shadowOf(nm).getNotification(4711).getSmallIcon().getResId());
        City cairo = City.byId("cairo");
        double given = cairo.longitude;
        Field longitude = City.class.getField("longitude");
        longitude.setAccessible(true);
        try {
            while (Calendar.getInstance().get(Calendar.SECOND) > 55) Thread.sleep(500);
            Calendar now = Calendar.getInstance();
            int next = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 1;
            for (int k = 0; k < 3; k++)
                longitude.setDouble(cairo, cairo.longitude + (Prayer.times(cairo, now, "egypt")[2] - next) / 4.0);
            Host.tick();
            assertEquals("dhuhr", prayerAlarm().getStringExtra("prayer"));
        } finally { longitude.setDouble(cairo, given); }
    }

    /** The Pro flag is stored; the status line counts placed widgets; refresh redraws. */
    @Test public void proFlagAndStatus() {
        Host.install();
        int id = Host.place("notes");
        View home = Host.home();
        assertTrue(Host.text(home), Host.text(home).contains("Registered with the system: 13 widgets\nPlaced on the home screen: 1"));
        ((CheckBox) Host.find(home, "Pro flag (for testing)")).setChecked(true);
        assertTrue(Pro.on(c));
        W.put(c, "note", "fresh");
        Host.find(Host.home(), "Refresh every widget").performClick();
        assertTrue(Host.text(Host.view(id)).contains("fresh"));
    }
}
