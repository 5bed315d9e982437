/*
 * The catalog of widgets added later, shown in the two extra slots. It is downloaded from the
 * "catalog_url" setting and kept under "catalog_json"; until one is downloaded the bundled
 * assets/catalog.json serves. An entry has an id, a title, a value and up to four rows of label
 * and value; "_ar" keys give Arabic text, and values may hold {time}, {date}, {hijri} and
 * {days:yyyy-MM-dd} placeholders that resolve fills with live values.
 */
package com.lorbelix.widgets;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Catalog {

    private Catalog() {}

    public static String url(Context c) { return W.s(c, "catalog_url", ""); }

    /** Downloads the URL and keeps it when it is a catalog; false otherwise, keeping what was there. */
    public static boolean refresh(Context c) {
        String u = url(c);
        if (u.isEmpty()) return false;
        try {
            String text = W.get(u);
            if (new JSONObject(text).optJSONArray("widgets") == null) return false;
            W.put(c, "catalog_json", text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The stored catalog's entries, or the bundled catalog's. */
    public static JSONArray widgets(Context c) {
        try {
            return new JSONObject(W.s(c, "catalog_json", "")).getJSONArray("widgets");
        } catch (Exception e) {
            try (InputStream in = c.getAssets().open("catalog.json")) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("widgets");
            } catch (Exception e2) {
                return new JSONArray();
            }
        }
    }

    /** The entry with that id; null for an empty or unknown id. */
    public static JSONObject spec(Context c, String id) {
        if (id == null || id.isEmpty()) return null;
        JSONArray all = widgets(c);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    public static String localized(Context c, JSONObject o, String key) {
        if (W.isAr(c) && o.has(key + "_ar")) return o.optString(key + "_ar");
        return o.optString(key, "");
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(time|date|hijri|days:(\\d{4}-\\d{2}-\\d{2}))}");

    /** Fills the placeholders with live values; other text stays as it is. */
    public static String resolve(Context c, String text) {
        Calendar now = Calendar.getInstance();
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v;
            if ("time".equals(m.group(1))) {
                v = Prayer.hhmm(c, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
            } else if ("date".equals(m.group(1))) {
                v = W.num(c, now.get(Calendar.DAY_OF_MONTH)) + " " + W.monthName(c, now.get(Calendar.MONTH));
            } else if ("hijri".equals(m.group(1))) {
                v = Hijri.fromGregorian(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DAY_OF_MONTH)).text(c);
            } else {
                v = W.num(c, daysUntil(m.group(2)));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static long daysUntil(String date) {
        try {
            long target = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
            long today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(W.todayKey()).getTime();
            return Math.round((target - today) / (double) TimeUnit.DAYS.toMillis(1));
        } catch (Exception e) {
            return 0;
        }
    }
}
