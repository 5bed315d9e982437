/*
 * The app's shared helpers: the preferences store (plain values, JSON arrays and each widget's
 * JSON config under "w<id>"), the language and digit settings, number and date text, and the
 * Arabic and English texts the widgets show.
 */
package com.lorbelix.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class W {

    private W() {}

    /** Every widget kind, in the order of WidgetProvider.CLASSES. */
    public static final String[] KINDS = {
            "clock_digital", "clock_analog", "prayer", "weather", "tasks", "calendar", "battery",
            "notes", "photo", "habits", "expenses", "extra1", "extra2",
    };

    // ---------- store ----------

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("lorbelix", Context.MODE_PRIVATE);
    }

    public static String s(Context c, String key, String def) { return sp(c).getString(key, def); }

    public static void put(Context c, String key, String v) { sp(c).edit().putString(key, v).apply(); }

    public static boolean b(Context c, String key, boolean def) { return sp(c).getBoolean(key, def); }

    public static void putB(Context c, String key, boolean v) { sp(c).edit().putBoolean(key, v).apply(); }

    /** Missing or unreadable text gives an empty array. */
    public static JSONArray arr(Context c, String key) {
        try { return new JSONArray(s(c, key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    public static void saveArr(Context c, String key, JSONArray a) { put(c, key, a.toString()); }

    /** One widget's config, kept under "w" + id; missing or unreadable text gives an empty object. */
    public static JSONObject cfg(Context c, int id) {
        try { return new JSONObject(s(c, "w" + id, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    public static void saveCfg(Context c, int id, JSONObject o) { put(c, "w" + id, o.toString()); }

    public static String cfgStr(JSONObject cfg, String key, String def) { return cfg.optString(key, def); }

    public static int cfgInt(JSONObject cfg, String key, int def) { return cfg.optInt(key, def); }

    /** Plain HTTP GET of a text document, with timeouts; any status but 200 throws. */
    static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(15000);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            con.disconnect();
        }
    }

    // ---------- language and digits ----------

    /**
     * A context whose configuration carries the "lang" setting and its layout direction; with
     * "system" the given context already speaks the device's language.
     */
    public static Context loc(Context c) {
        String lang = s(c, "lang", "system");
        if ("system".equals(lang)) return c;
        Locale l = new Locale(lang);
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale(l);
        conf.setLayoutDirection(l);
        return c.createConfigurationContext(conf);
    }

    /** The language loc gives this context is Arabic. */
    public static boolean isAr(Context c) {
        String lang = s(c, "lang", "system");
        if (!"system".equals(lang)) return "ar".equals(lang);
        return "ar".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    public static String num(Context c, int n) { return num(c, String.valueOf(n)); }

    public static String num(Context c, long n) { return num(c, String.valueOf(n)); }

    /** Digits per the "digits" setting: "ar", "lat", or "auto" (Arabic-Indic when isAr). */
    public static String num(Context c, String t) {
        String d = s(c, "digits", "auto");
        boolean ar = "ar".equals(d) || (!"lat".equals(d) && isAr(c));
        StringBuilder sb = new StringBuilder(t.length());
        for (char ch : t.toCharArray()) {
            if (ar && ch >= '0' && ch <= '9') ch = (char) ('٠' + (ch - '0'));
            else if (!ar && ch >= '٠' && ch <= '٩') ch = (char) ('0' + (ch - '٠'));
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Thousands separators, for example 12345 with 0 decimals gives 12,345. */
    public static String grouped(double v, int decimals) {
        return String.format(Locale.US, "%,." + decimals + "f", v);
    }

    /** Today as yyyy-MM-dd. */
    public static String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static float dp(Context c, int n) { return n * c.getResources().getDisplayMetrics().density; }

    private static final String[] DAYS_EN = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] DAYS_AR = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};
    private static final String[] MONTHS_EN = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] MONTHS_AR = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو",
            "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /** 0 is Sunday. */
    public static String weekday(Context c, int i) { return (isAr(c) ? DAYS_AR : DAYS_EN)[i]; }

    /** 0 is January. */
    public static String monthName(Context c, int i) { return (isAr(c) ? MONTHS_AR : MONTHS_EN)[i]; }

    // {key, English, Arabic}
    private static final String[][] TEXTS = {
            {"next_prayer", "Next prayer", "الصلاة القادمة"},
            {"remaining", "In", "باقي"},
            {"tomorrow", "tomorrow", "بكرة"},
            {"fajr", "Fajr", "الفجر"},
            {"sunrise", "Sunrise", "الشروق"},
            {"dhuhr", "Dhuhr", "الظهر"},
            {"asr", "Asr", "العصر"},
            {"maghrib", "Maghrib", "المغرب"},
            {"isha", "Isha", "العشاء"},
            {"weather_na", "Weather not available yet", "الطقس غير متاح بعد"},
            {"no_data", "Updates hourly when online", "يتحدث كل ساعة مع الإنترنت"},
            {"high", "H", "العظمى"},
            {"low", "L", "الصغرى"},
            {"tasks", "Tasks", "المهام"},
            {"no_tasks", "No tasks. Tap to add one.", "لا مهام. اضغط للإضافة."},
            {"hijri", "Hijri", "هجري"},
            {"battery", "Battery", "البطارية"},
            {"storage", "Free storage", "المساحة الفاضية"},
            {"memory", "Free memory", "الذاكرة الفاضية"},
            {"gb", "GB", "جيجا"},
            {"notes", "Note", "ملاحظة"},
            {"note_empty", "Tap to write a note.", "اضغط لكتابة ملاحظة."},
            {"habits", "Habits", "العادات"},
            {"no_habits", "No habits. Tap to add one.", "لا عادات. اضغط للإضافة."},
            {"streak", "days", "يوم"},
            {"expenses", "Expenses", "المصاريف"},
            {"no_expenses", "Nothing spent this month.", "لا مصاريف هذا الشهر."},
            {"remote_slot", "Extra slot", "خانة إضافية"},
            {"extra_empty", "Tap to choose a widget from the catalog.", "اضغط لاختيار ويدجت من الكتالوج."},
    };

    /** The Arabic or English text for a key; an unknown key comes back as it is. */
    public static String t(Context c, String key) {
        for (String[] r : TEXTS) if (r[0].equals(key)) return isAr(c) ? r[2] : r[1];
        return key;
    }
}
