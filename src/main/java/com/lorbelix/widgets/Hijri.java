/*
 * A Hijri date from a Gregorian one, by the arithmetic (tabular) Islamic calendar.
 */
package com.lorbelix.widgets;

import android.content.Context;

public final class Hijri {
    public final int year, month, day;

    private Hijri(int year, int month, int day) { this.year = year; this.month = month; this.day = day; }

    private static final String[] MONTHS_EN = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah",
            "Dhu al-Hijjah"};
    private static final String[] MONTHS_AR = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى",
            "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    /** Month 1 to 12. */
    public static Hijri fromGregorian(int year, int month, int day) {
        int a = (14 - month) / 12, y = year + 4800 - a, m = month + 12 * a - 3;
        int jdn = day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
        // Days since the epoch, split into 30-year cycles of 10631 days and the year within one.
        int l = jdn - 1948440 + 10632;
        int n = (l - 1) / 10631;
        l = l - 10631 * n + 354;
        int j = ((10985 - l) / 5316) * ((50 * l) / 17719) + (l / 5670) * ((43 * l) / 15238);
        l = l - ((30 - j) / 15) * ((17719 * j) / 50) - (j / 16) * ((15238 * j) / 43) + 29;
        int hm = (24 * l) / 709;
        return new Hijri(30 * n + j - 30, hm, l - (709 * hm) / 24);
    }

    /** Day, month name and year, for example 2 Rajab 1448 AH. */
    public String text(Context c) {
        boolean ar = W.isAr(c);
        return W.num(c, day) + " " + (ar ? MONTHS_AR : MONTHS_EN)[month - 1] + " " + W.num(c, year) + (ar ? " هـ" : " AH");
    }
}
