/*
 * The day's prayer times, computed on the device from the sun's position for a city: the sun's
 * declination and the equation of time for the date, the calculation method's fajr and isha
 * angles (or isha interval), and the standard asr shadow length.
 */
package com.lorbelix.widgets;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public final class Prayer {

    private Prayer() {}

    public static final String[] KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};

    public static final String[] METHODS = {"egypt", "mwl", "isna", "makkah", "karachi"};
    // Per method: fajr angle, isha angle, or isha minutes after maghrib where the angle is 0.
    private static final double[] FAJR = {19.5, 18, 15, 18.5, 18};
    private static final double[] ISHA = {17.5, 17, 15, 0, 18};
    private static final int[] ISHA_MIN = {0, 0, 0, 90, 0};
    private static final String[][] NAMES = {
            {"Egyptian General Authority", "الهيئة المصرية العامة للمساحة"},
            {"Muslim World League", "رابطة العالم الإسلامي"},
            {"ISNA (North America)", "الجمعية الإسلامية لأمريكا الشمالية"},
            {"Umm al-Qura, Makkah", "أم القرى، مكة"},
            {"University of Karachi", "جامعة كراتشي"},
    };

    private static int index(String method) {
        for (int i = 0; i < METHODS.length; i++) if (METHODS[i].equals(method)) return i;
        return 0;
    }

    public static String methodName(Context c, String id) { return NAMES[index(id)][W.isAr(c) ? 1 : 0]; }

    /**
     * Minutes after midnight of fajr, sunrise, dhuhr, asr, maghrib and isha on the calendar's
     * date, in the calendar's own time zone.
     */
    public static int[] times(City city, Calendar cal, String method) {
        int m = index(method);
        double tz = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 3600000.0;
        // Julian day at local midnight, shifted by the longitude.
        double jd = julian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
                - city.longitude / 360.0;
        double lat = city.latitude;
        double fajr = angleTime(jd, lat, FAJR[m], 5, true);
        double sunrise = angleTime(jd, lat, 0.833, 6, true);
        double dhuhr = noon(jd, 12);
        double asr = asrTime(jd, lat, 13);
        double maghrib = angleTime(jd, lat, 0.833, 18, false);
        double isha = ISHA_MIN[m] > 0 ? maghrib + ISHA_MIN[m] / 60.0 : angleTime(jd, lat, ISHA[m], 18, false);
        double[] t = {fajr, sunrise, dhuhr, asr, maghrib, isha};
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) out[i] = (int) Math.round((t[i] + tz - city.longitude / 15.0) * 60);
        return out;
    }

    private static double julian(int y, int mo, int d) {
        if (mo <= 2) { y -= 1; mo += 12; }
        double a = Math.floor(y / 100.0), b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (mo + 1)) + d + b - 1524.5;
    }

    /** {declination in degrees, equation of time in hours} for a Julian day. */
    private static double[] sun(double jd) {
        double d = jd - 2451545.0;
        double g = fix(357.529 + 0.98560028 * d, 360), q = fix(280.459 + 0.98564736 * d, 360);
        double l = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
        double e = 23.439 - 0.00000036 * d;
        double ra = Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15;
        return new double[]{Math.toDegrees(Math.asin(sin(e) * sin(l))), q / 15 - fix(ra, 24)};
    }

    /** Solar noon in hours, for a first guess of the hour of the event. */
    private static double noon(double jd, double hour) { return fix(12 - sun(jd + hour / 24)[1], 24); }

    /** When the sun stands the given angle below the horizon, before noon (ccw) or after it. */
    private static double angleTime(double jd, double lat, double angle, double hour, boolean ccw) {
        double decl = sun(jd + hour / 24)[0];
        double t = Math.toDegrees(Math.acos((-sin(angle) - sin(decl) * sin(lat)) / (cos(decl) * cos(lat)))) / 15;
        return noon(jd, hour) + (ccw ? -t : t);
    }

    /** Asr: an object's shadow equals its length plus its noon shadow. */
    private static double asrTime(double jd, double lat, double hour) {
        double decl = sun(jd + hour / 24)[0];
        double angle = -Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
        return angleTime(jd, lat, angle, hour, false);
    }

    private static double sin(double deg) { return Math.sin(Math.toRadians(deg)); }

    private static double cos(double deg) { return Math.cos(Math.toRadians(deg)); }

    private static double fix(double v, double range) { return v - range * Math.floor(v / range); }

    /** Time of day as hh:mm; 1440 and above wrap to the next day. */
    public static String hhmm(Context c, int minutes) {
        int m = ((minutes % 1440) + 1440) % 1440;
        return W.num(c, String.format(Locale.US, "%02d:%02d", m / 60, m % 60));
    }

    /** Hours and minutes, for example 2h 05m. */
    public static String duration(Context c, int minutes) {
        boolean ar = W.isAr(c);
        String mm = W.num(c, String.format(Locale.US, "%02d", minutes % 60)) + (ar ? " د" : "m");
        if (minutes < 60) return W.num(c, minutes) + (ar ? " د" : "m");
        return W.num(c, minutes / 60) + (ar ? " س " : "h ") + mm;
    }
}
