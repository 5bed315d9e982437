package com.lorbelix.widgets;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prayer times and the Hijri date, computed on the device. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTest {
    private final Context c = Host.ctx();

    /**
     * After isha the widget shows tomorrow's fajr. The clock cannot be set, so the default
     * time zone is chosen to make it a minute before local midnight, on a date whose isha has passed
     * (at some hours that takes an offset beyond real zones, which leaves "remaining" negative).
     */
    @Test public void afterIshaTheWidgetShowsTomorrowsFajr() {
        TimeZone saved = TimeZone.getDefault();
        long now = System.currentTimeMillis(), day = 86400000L, local = day - 60000 - now % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (local >= 24 * day / 100 ? local - day : local), "Test"));
        try {
            int id = Host.place("prayer");
            Calendar tomorrow = Calendar.getInstance();
            int[] today = Prayer.times(City.byId("cairo"), tomorrow, "egypt");
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            String shown = Host.text(Host.view(id));
            assertTrue(shown, shown.contains("Fajr  " + Prayer.hhmm(c, 1440 + Prayer.times(City.byId("cairo"), tomorrow, "egypt")[0])));
            assertTrue(shown, shown.contains(W.t(c, "tomorrow")) && shown.contains(Prayer.hhmm(c, today[5])));
        } finally { TimeZone.setDefault(saved); }
    }

    /** Cairo on 1 January 2026 (UTC+2) with the Egyptian method, and another method's fajr and isha. */
    @Test public void cairoTimesAndMethods() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        day.set(2026, Calendar.JANUARY, 1, 12, 0);
        int[] egypt = Prayer.times(City.byId("cairo"), day, "egypt");
        int[] published = {5 * 60 + 18, 6 * 60 + 50, 11 * 60 + 59, 14 * 60 + 48, 17 * 60 + 8, 18 * 60 + 30};
        for (int i = 0; i < 6; i++) assertEquals(Prayer.KEYS[i], published[i], egypt[i], 4);
        int[] isna = Prayer.times(City.byId("cairo"), day, "isna");
        assertTrue(isna[0] > egypt[0] + 10 && isna[5] < egypt[5] - 5);
        assertEquals(egypt[2], isna[2]);
        assertSame(City.byId("cairo"), City.byId("atlantis"));
    }

    /** The tabular Hijri calendar on its epoch and on known dates. */
    @Test public void hijriKnownDates() {
        assertEquals("1 Muharram 1 AH", Hijri.fromGregorian(622, 7, 19).text(c));
        assertEquals("1 Muharram 1446 AH", Hijri.fromGregorian(2024, 7, 8).text(c));
        assertEquals("1 Ramadan 1445 AH", Hijri.fromGregorian(2024, 3, 11).text(c));
    }
}
