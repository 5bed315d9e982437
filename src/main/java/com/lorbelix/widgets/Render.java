/*
 * Builds the RemoteViews for one home-screen widget from its type string and its saved JSON
 * config. build() picks a root layout, paints the background and the tap-to-edit action, then
 * either returns early for the photo and analog-clock types or fills the shared content container
 * through one build* method per type. Those methods stack small row views made by the txt, big,
 * body, title, row and gap helpers, using colours from Style. Tappable rows send broadcasts to
 * WidgetProvider whose request codes come from action(). Every call reads the clock and stored
 * data afresh, so the result reflects the moment of rendering.
 */
package com.lorbelix.widgets;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Render {

    private Render() {}

    // ---------- entry points ----------

    public static RemoteViews build(Context ctx, int widgetId, String type) {
        // ar is the Context from W.loc and is passed to every text and layout helper, while ctx
        // stays in use for system services, PendingIntents and stored data.
        Context ar = W.loc(ctx);
        JSONObject cfg = W.cfg(ctx, widgetId);
        // Photo gets its own layout and analog clock overrides the choice. Every other type,
        // including unknown ones, shares widget_root with its content container.
        int layRoot = "photo".equals(type) ? R.layout.widget_photo : R.layout.widget_root;
        if ("clock_analog".equals(type)) layRoot = R.layout.widget_analog;
        RemoteViews v = new RemoteViews("com.lorbelix.widgets", layRoot);

        // The photo type draws its own filled square in buildPhoto, so the generated 300x200
        // background is skipped for it.
        if (!"photo".equals(type)) {
            v.setImageViewBitmap(R.id.bg, Style.bg(ar, cfg, 300, 200));
        }
        // One editor PendingIntent is attached to the background and also to the photo or face
        // view, so a tap anywhere on the widget opens the editor.
        PendingIntent open = openEditor(ctx, widgetId);
        v.setOnClickPendingIntent(R.id.bg, open);

        if ("photo".equals(type)) {
            buildPhoto(ar, ctx, cfg, v);
            v.setOnClickPendingIntent(R.id.photo, open);
            return v;
        }
        if ("clock_analog".equals(type)) {
            Calendar cal = Calendar.getInstance();
            // Calendar.HOUR is 0 to 11, so the face receives a 12-hour value. For example, 15:40
            // arrives as hour 3, minute 40.
            v.setImageViewBitmap(R.id.face,
                    Style.analogFace(ar, cfg, 260, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), false));
            v.setOnClickPendingIntent(R.id.face, open);
            return v;
        }
        // Clears any children the inflated layout has under content, so only the rows added by the
        // chosen build method appear.
        v.removeAllViews(R.id.content);
        if ("clock_digital".equals(type)) buildClock(ar, cfg, v);
        else if ("prayer".equals(type)) buildPrayer(ar, ctx, cfg, v);
        else if ("weather".equals(type)) buildWeather(ar, ctx, cfg, v);
        else if ("tasks".equals(type)) buildTasks(ar, ctx, cfg, v, widgetId);
        else if ("calendar".equals(type)) buildCalendar(ar, cfg, v);
        else if ("battery".equals(type)) buildBattery(ar, ctx, cfg, v);
        else if ("notes".equals(type)) buildNotes(ar, ctx, cfg, v);
        else if ("habits".equals(type)) buildHabits(ar, ctx, cfg, v, widgetId);
        else if ("expenses".equals(type)) buildExpenses(ar, ctx, cfg, v);
        else buildExtra(ar, ctx, cfg, v);
        // Any type not matched above, including an empty or misspelled one, falls through to
        // buildExtra.
        return v;
    }

    public static PendingIntent openEditor(Context ctx, int widgetId) {
        Intent i = new Intent(ctx, EditorActivity.class);
        // The action includes the widget id so that each widget gets a distinct Intent.
        // PendingIntent matching ignores extras, so without it two widgets would share one
        // PendingIntent and the latest id extra.
        i.setAction("com.lorbelix.OPEN." + widgetId);
        i.putExtra("id", widgetId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. Using
        // the widget id as request code keeps widgets apart as well.
        return PendingIntent.getActivity(ctx, widgetId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent action(Context ctx, String action, int widgetId, int index) {
        Intent i = new Intent(ctx, WidgetProvider.class);
        i.setAction(action);
        i.putExtra("id", widgetId);
        i.putExtra("index", index);
        // The request code packs the widget and row index. Widget 7, row 2 gives 702. Codes stay
        // distinct only while index is below 100, and the callers pass at most 3.
        return PendingIntent.getBroadcast(ctx, widgetId * 100 + index, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------- row helpers (flip to rtl layouts when Arabic) ----------

    private static int lay(Context ar, int ltr, int rtl) { return W.isAr(ar) ? rtl : ltr; }

    /**
     * txt, big and body differ only in the inflated layout. Each picks the rtl variant when
     * W.isAr(ar) is true and sets text, size in sp and colour.
     */
    private static RemoteViews txt(Context ar, String t, float sp, int color) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", lay(ar, R.layout.r_text, R.layout.r_text_r));
        r.setTextViewText(R.id.text, t);
        r.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_SP, sp);
        r.setTextColor(R.id.text, color);
        return r;
    }

    private static RemoteViews big(Context ar, String t, float sp, int color) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", lay(ar, R.layout.r_text_m, R.layout.r_text_m_r));
        r.setTextViewText(R.id.text, t);
        r.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_SP, sp);
        r.setTextColor(R.id.text, color);
        return r;
    }

    private static RemoteViews body(Context ar, String t, float sp, int color) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", lay(ar, R.layout.r_body, R.layout.r_body_r));
        r.setTextViewText(R.id.text, t);
        r.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_SP, sp);
        r.setTextColor(R.id.text, color);
        return r;
    }

    /**
     * No size is set here, so the title keeps whatever size its layout defines.
     */
    private static RemoteViews title(Context ar, String t, int color) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", lay(ar, R.layout.r_title, R.layout.r_title_r));
        r.setTextViewText(R.id.text, t);
        r.setTextColor(R.id.text, color);
        return r;
    }

    private static RemoteViews row(Context ar, String label, String value, float sp, int c1, int c2) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", lay(ar, R.layout.r_row, R.layout.r_row_r));
        r.setTextViewText(R.id.label, label);
        r.setTextViewText(R.id.value, value);
        r.setTextViewTextSize(R.id.label, TypedValue.COMPLEX_UNIT_SP, sp);
        r.setTextViewTextSize(R.id.value, TypedValue.COMPLEX_UNIT_SP, sp);
        r.setTextColor(R.id.label, c1);
        r.setTextColor(R.id.value, c2);
        return r;
    }

    /**
     * A single space at the given sp size acts as a vertical spacer. No colour is set because
     * nothing visible is drawn.
     */
    private static RemoteViews gap(Context ar, float sp) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", lay(ar, R.layout.r_text, R.layout.r_text_r));
        r.setTextViewText(R.id.text, " ");
        r.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_SP, sp);
        return r;
    }

    // ---------- widgets ----------

    private static String clockText(Context ar, int h, int m, boolean h24) {
        // Locale.US keeps the digits Western before W.num receives the padded string, for example
        // 13:05.
        if (h24) return W.num(ar, String.format(Locale.US, "%02d:%02d", h, m));
        // Midnight and noon map to 12. For example, h=0 gives 12 with the morning suffix, and
        // h=13, m=5 gives 1:05 with the afternoon suffix.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        String ap = W.isAr(ar) ? (h < 12 ? " ص" : " م") : (h < 12 ? " AM" : " PM");
        return W.num(ar, h12) + ":" + W.num(ar, String.format(Locale.US, "%02d", m)) + ap;
    }

    /**
     * Shows the time in 12- or 24-hour form per the h24 config flag (1 means 24-hour), then the
     * Gregorian date line and the Hijri date line.
     */
    private static void buildClock(Context ar, JSONObject cfg, RemoteViews v) {
        Calendar c = Calendar.getInstance();
        boolean h24 = W.cfgInt(cfg, "h24", 0) == 1;
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        v.addView(R.id.content, big(ar, clockText(ar, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), h24), 44, fg));
        v.addView(R.id.content, gap(ar, 4));
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives a 0-based index. MONTH is
        // already 0-based and goes to W.monthName unchanged.
        String g = W.weekday(ar, c.get(Calendar.DAY_OF_WEEK) - 1) + " " + W.num(ar, c.get(Calendar.DAY_OF_MONTH))
                + " " + W.monthName(ar, c.get(Calendar.MONTH));
        v.addView(R.id.content, txt(ar, g, 13, muted));
        // Hijri.fromGregorian receives a 1-based month, hence the +1 on Calendar.MONTH.
        Hijri h = Hijri.fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        v.addView(R.id.content, txt(ar, h.text(ar), 12, faint));
    }

    private static void buildPrayer(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        // The widget's own city and method settings win. Otherwise the values from W.s apply, with
        // cairo and egypt as the last defaults.
        City city = City.byId(W.cfgStr(cfg, "city", W.s(ctx, "city", "cairo")));
        String method = W.cfgStr(cfg, "method", W.s(ctx, "method", "egypt"));
        Calendar cal = Calendar.getInstance();
        // The returned values are compared with now as minutes since midnight, so each entry is a
        // time of day in minutes. The loop reads indexes 0 to 5.
        int[] times = Prayer.times(city, cal, method);
        // For example, 21:40 becomes 21*60+40 = 1300.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int nextIdx = -1, nextAt = -1; boolean tomorrow = false;
        // index 1 is skipped when looking for the next prayer
        for (int i = 0; i < 6; i++) {
            if (i == 1) continue;
            if (times[i] > now) { nextIdx = i; nextAt = times[i]; break; }
        }
        // Every checked time has passed, so the next one is index 0 tomorrow. Its time is offset
        // by 1440 so that nextAt - now stays positive. For example, tomorrow's value 270 gives
        // 1710, and 1710 - 1300 = 410 minutes remaining.
        if (nextIdx < 0) {
            tomorrow = true; nextIdx = 0;
            Calendar tm = (Calendar) cal.clone(); tm.add(Calendar.DAY_OF_YEAR, 1);
            nextAt = 1440 + Prayer.times(city, tm, method)[0];
        }
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg), acc = Style.accent(cfg);
        v.addView(R.id.content, title(ar, W.t(ar, "next_prayer") + " · " + city.name(ar), faint));
        v.addView(R.id.content, big(ar, W.t(ar, Prayer.KEYS[nextIdx]) + "  " + Prayer.hhmm(ar, nextAt), 22, fg));
        String rem = Prayer.duration(ar, nextAt - now);
        v.addView(R.id.content, txt(ar, W.t(ar, "remaining") + " " + rem + (tomorrow ? " · " + W.t(ar, "tomorrow") : ""), 11.5f, muted));
        v.addView(R.id.content, gap(ar, 6));
        RemoteViews cols = new RemoteViews("com.lorbelix.widgets", R.layout.r_cols);
        // When W.isAr is true the columns are added in reverse, from 5 down to 0. Index 1 is left
        // out of the grid as it is in the search.
        int[] order = W.isAr(ar) ? new int[]{5, 4, 3, 2, 0} : new int[]{0, 2, 3, 4, 5};
        for (int i : order) {
            RemoteViews c = new RemoteViews("com.lorbelix.widgets", R.layout.r_col);
            c.setTextViewText(R.id.name, W.t(ar, Prayer.KEYS[i]));
            c.setTextViewText(R.id.time, Prayer.hhmm(ar, times[i]));
            c.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, 10);
            // The upcoming entry is drawn larger and in the accent colour. After the rollover this
            // is column 0, which still shows today's time.
            c.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_SP, i == nextIdx ? 14 : 13);
            c.setTextColor(R.id.name, i == nextIdx ? acc : faint);
            c.setTextColor(R.id.time, i == nextIdx ? acc : fg);
            cols.addView(R.id.row, c);
        }
        v.addView(R.id.content, cols);
    }

    private static void buildWeather(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        String cid = W.cfgStr(cfg, "city", W.s(ctx, "city", "cairo"));
        City city = City.byId(cid);
        JSONObject w = null;
        // The stored JSON text for this city id is parsed. A parse failure leaves w null, and the
        // missing-data branch below handles that the same as an object without "t".
        try { w = new JSONObject(W.s(ctx, "wx_" + cid, "{}")); } catch (Exception ignored) {}
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        v.addView(R.id.content, title(ar, city.name(ar), faint));
        // Without a temperature the widget shows placeholder dashes and the not-available messages
        // instead of zeros.
        if (w == null || !w.has("t")) {
            v.addView(R.id.content, big(ar, "--°", 36, fg));
            v.addView(R.id.content, txt(ar, W.t(ar, "weather_na"), 12, muted));
            v.addView(R.id.content, gap(ar, 2));
            v.addView(R.id.content, txt(ar, W.t(ar, "no_data"), 11, faint));
            return;
        }
        double t = w.optDouble("t", 0), hi = w.optDouble("h", 0), lo = w.optDouble("l", 0);
        int code = w.optInt("c", 0);
        // Math.round rounds half up, so 21.5 is shown as 22°. The hi and lo values are rounded the
        // same way.
        v.addView(R.id.content, big(ar, W.num(ar, Math.round(t)) + "°", 36, fg));
        v.addView(R.id.content, txt(ar, Weather.desc(ar, code), 12.5f, muted));
        v.addView(R.id.content, gap(ar, 2));
        v.addView(R.id.content, row(ar, W.t(ar, "high") + " " + W.num(ar, Math.round(hi)) + "°",
                W.t(ar, "low") + " " + W.num(ar, Math.round(lo)) + "°", 11.5f, faint, fg));
    }

    private static void buildTasks(Context ar, Context ctx, JSONObject cfg, RemoteViews v, int widgetId) {
        JSONArray tasks = W.arr(ctx, "tasks");
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        int open = 0;
        // open counts entries whose "d" flag is false or absent. The title shows open over total,
        // for example 2/5.
        for (int i = 0; i < tasks.length(); i++) if (!tasks.optJSONObject(i).optBoolean("d", false)) open++;
        v.addView(R.id.content, title(ar, W.t(ar, "tasks") + " · " + W.num(ar, open) + "/" + W.num(ar, tasks.length()), faint));
        if (tasks.length() == 0) { v.addView(R.id.content, txt(ar, W.t(ar, "no_tasks"), 13, muted)); return; }
        // At most the first four tasks are listed. The total in the title still counts all of
        // them.
        int show = Math.min(4, tasks.length());
        for (int i = 0; i < show; i++) {
            JSONObject t = tasks.optJSONObject(i);
            boolean d = t.optBoolean("d", false);
            RemoteViews r = row(ar, (d ? "✓  " : "○  ") + t.optString("t", ""), "", 13,
                    d ? faint : fg, fg);
            // Each row's tap broadcasts TOGGLE_TASK with the row's position in the array as it
            // stood at render time.
            r.setOnClickPendingIntent(R.id.row, action(ctx, WidgetProvider.A_TOGGLE_TASK, widgetId, i));
            v.addView(R.id.content, r);
        }
    }

    private static void buildCalendar(Context ar, JSONObject cfg, RemoteViews v) {
        Calendar c = Calendar.getInstance();
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        // The Hijri date is built from the same Calendar instant as the large day number, so both
        // lines describe the same day.
        Hijri h = Hijri.fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        v.addView(R.id.content, big(ar, W.num(ar, c.get(Calendar.DAY_OF_MONTH)), 40, fg));
        // The weekday index is 0-based for Sunday, as in buildClock.
        String g = W.weekday(ar, c.get(Calendar.DAY_OF_WEEK) - 1) + " · "
                + W.monthName(ar, c.get(Calendar.MONTH)) + " " + W.num(ar, c.get(Calendar.YEAR));
        v.addView(R.id.content, txt(ar, g, 12.5f, muted));
        v.addView(R.id.content, gap(ar, 4));
        v.addView(R.id.content, row(ar, W.t(ar, "hijri"), h.text(ar), 12.5f, faint, fg));
    }

    private static void buildBattery(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        int pct = -1;
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        // When the property is unavailable, getIntProperty reports a negative value, which
        // triggers the fallback below.
        if (bm != null) pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // Intent without listening for further changes.
        if (pct < 0) {
            Intent bi = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int lvl = bi != null ? bi.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) : 0;
            int scale = bi != null ? bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
            // Math.max(1, scale) avoids a division by zero. For example, level 45 with scale 50
            // gives 90%. With no Intent the result is 0%.
            pct = (int) (lvl * 100.0 / Math.max(1, scale));
        }
        v.addView(R.id.content, title(ar, W.t(ar, "battery"), faint));
        v.addView(R.id.content, big(ar, W.num(ar, pct) + "%", 34, fg));
        v.addView(R.id.content, bar(ar, pct));
        v.addView(R.id.content, gap(ar, 4));
        // RAM & storage
        StatFs st = new StatFs(Environment.getDataDirectory().getPath());
        // Dividing by 2^30 converts bytes to gigabytes. For example, 13.5e9 bytes is about 12.6,
        // which Math.round shows as 13.
        double freeGb = st.getAvailableBytes() / 1073741824.0;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(mi);
        // If the ActivityManager is unavailable, mi keeps its default zero and the row shows 0.0.
        double freeRam = mi.availMem / 1073741824.0;
        v.addView(R.id.content, row(ar, W.t(ar, "storage"), W.num(ar, Math.round(freeGb)) + " " + W.t(ar, "gb"), 11.5f, muted, fg));
        // Memory keeps one decimal. Locale.US fixes a dot as the separator before W.num gets the
        // string.
        v.addView(R.id.content, row(ar, W.t(ar, "memory"), W.num(ar, String.format(Locale.US, "%.1f", freeRam)) + " " + W.t(ar, "gb"), 11.5f, muted, fg));
    }

    private static RemoteViews bar(Context ar, int pct) {
        RemoteViews r = new RemoteViews("com.lorbelix.widgets", R.layout.r_bar);
        // The value is clamped to 0 to 100, so the -1 start value or an odd reading never
        // overflows the bar.
        r.setProgressBar(R.id.bar, 100, Math.max(0, Math.min(100, pct)), false);
        return r;
    }

    private static void buildNotes(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        String note = W.s(ctx, "note", "");
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        v.addView(R.id.content, title(ar, W.t(ar, "notes"), faint));
        // TextUtils.isEmpty treats both null and "" as no note and shows the empty-note hint.
        if (TextUtils.isEmpty(note)) v.addView(R.id.content, txt(ar, W.t(ar, "note_empty"), 13, muted));
        else v.addView(R.id.content, body(ar, note, 13.5f, fg));
    }

    private static void buildHabits(Context ar, Context ctx, JSONObject cfg, RemoteViews v, int widgetId) {
        JSONArray items = W.arr(ctx, "habits");
        String key = W.todayKey();
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg), acc = Style.accent(cfg);
        v.addView(R.id.content, title(ar, W.t(ar, "habits"), faint));
        if (items.length() == 0) { v.addView(R.id.content, txt(ar, W.t(ar, "no_habits"), 13, muted)); return; }
        int show = Math.min(4, items.length());
        for (int i = 0; i < show; i++) {
            JSONObject h = items.optJSONObject(i);
            JSONArray days = h.optJSONArray("days");
            // The number shown before the streak label is the length of the days array.
            int count = days == null ? 0 : days.length();
            boolean done = false;
            // The habit counts as done when any entry in days equals the key from W.todayKey.
            // Duplicates change nothing.
            if (days != null) for (int j = 0; j < days.length(); j++) if (key.equals(days.optString(j))) done = true;
            // Done habits get a faint name and an accent count. Pending ones get a normal name and
            // a faint count.
            RemoteViews r = row(ar, (done ? "✓  " : "○  ") + h.optString("n", ""),
                    W.num(ar, count) + " " + W.t(ar, "streak"), 13, done ? faint : fg, done ? acc : faint);
            r.setOnClickPendingIntent(R.id.row, action(ctx, WidgetProvider.A_TOGGLE_HABIT, widgetId, i));
            v.addView(R.id.content, r);
        }
    }

    private static void buildExpenses(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        JSONArray items = W.arr(ctx, "expenses");
        Calendar cal = Calendar.getInstance();
        // The year-month prefix is zero-padded, so month 3 becomes 03. An entry matches when its
        // "d" string starts with this prefix.
        String ym = String.format(Locale.US, "%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        double total = 0; JSONArray month = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject e = items.optJSONObject(i);
            if (e == null) continue;
            // Only entries from the current month add their "a" amount to the total and are copied
            // into month. Null entries are skipped.
            if (e.optString("d", "").startsWith(ym)) { total += e.optDouble("a", 0); month.put(e); }
        }
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg);
        v.addView(R.id.content, title(ar, W.t(ar, "expenses") + " · " + W.monthName(ar, cal.get(Calendar.MONTH)), faint));
        if (month.length() == 0) { v.addView(R.id.content, txt(ar, W.t(ar, "no_expenses"), 13, muted)); return; }
        v.addView(R.id.content, big(ar, W.num(ar, W.grouped(total, 0)), 30, fg));
        v.addView(R.id.content, gap(ar, 2));
        int show = Math.min(3, month.length());
        // Walks from the end of month, so the most recently appended entries are listed first.
        // With 5 matches, indexes 4, 3 and 2 are shown.
        for (int i = month.length() - 1; i >= month.length() - show; i--) {
            JSONObject e = month.optJSONObject(i);
            if (e == null) continue;
            v.addView(R.id.content, row(ar, e.optString("n", ""), W.num(ar, W.grouped(e.optDouble("a", 0), 0)), 12, muted, fg));
        }
    }

    private static void buildExtra(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        int fg = Style.fg(cfg), muted = Style.fgMuted(cfg), faint = Style.fgFaint(cfg), acc = Style.accent(cfg);
        // The config's "spec" id selects a definition through Catalog.spec. A null result shows
        // the empty-slot placeholder.
        JSONObject spec = Catalog.spec(ctx, W.cfgStr(cfg, "spec", ""));
        if (spec == null) {
            v.addView(R.id.content, title(ar, W.t(ar, "remote_slot"), faint));
            v.addView(R.id.content, txt(ar, W.t(ar, "extra_empty"), 13, muted));
            return;
        }
        v.addView(R.id.content, title(ar, Catalog.localized(ar, spec, "title"), faint));
        String value = Catalog.resolve(ar, spec.optString("value", ""));
        // The large accent value appears only when the resolved string is non-empty.
        if (value.length() > 0) v.addView(R.id.content, big(ar, value, 30, acc));
        JSONArray rows = spec.optJSONArray("rows");
        // The limit of four counts array positions, not drawn rows, so a null row still uses up
        // one of the four slots.
        if (rows != null) for (int i = 0; i < Math.min(4, rows.length()); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            v.addView(R.id.content, row(ar, Catalog.localized(ar, r, "label"),
                    Catalog.resolve(ar, r.optString("value", "")), 12.5f, muted, fg));
        }
    }

    private static void buildPhoto(Context ar, Context ctx, JSONObject cfg, RemoteViews v) {
        String uri = W.cfgStr(cfg, "photo", W.s(ctx, "photo_uri", ""));
        String caption = W.cfgStr(cfg, "caption", "");
        // The photo is drawn into a 340 px square filled first with Style.color. Any decode or
        // draw failure leaves that fill visible.
        int s = 340;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(Style.color(cfg));
        if (!TextUtils.isEmpty(uri)) {
            try {
                Bitmap b = decode(ctx, Uri.parse(uri), s);
                if (b != null) {
                    // center-crop scale to fill the square
                    float sc = Math.max(s / (float) b.getWidth(), s / (float) b.getHeight());
                    // For example, a 680x1020 source gives sc = max(0.5, 0.333) = 0.5, so it is
                    // scaled to 340x510. It is drawn at y = -85, which trims the top and bottom
                    // equally.
                    int w = Math.max(1, Math.round(b.getWidth() * sc));
                    int h = Math.max(1, Math.round(b.getHeight() * sc));
                    Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
                    cv.drawBitmap(scaled, (s - w) / 2f, (s - h) / 2f, null);
                    // createScaledBitmap can return the source itself when no scaling is needed.
                    // The check avoids recycling that bitmap twice.
                    if (scaled != b) scaled.recycle();
                    b.recycle();
                }
            } catch (Throwable ignored) {}
        }
        if (!TextUtils.isEmpty(caption)) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The caption sits over a gradient across the bottom 100 px, running from fully
            // transparent to dark, so white text stays readable on bright photos.
            p.setShader(new LinearGradient(0, s - 100, 0, s, 0x00000000, 0xB3000000, Shader.TileMode.CLAMP));
            cv.drawRect(0, s - 100, s, s, p);
            p.setShader(null);
            p.setColor(Color.WHITE);
            p.setTextSize(26); p.setShadowLayer(4, 0, 2, 0xAA000000);
            // Captions longer than 34 characters are cut to 33 plus an ellipsis, so the shown text
            // is never longer than 34 characters.
            String cap = caption.length() > 34 ? caption.substring(0, 33) + "…" : caption;
            float w = p.measureText(cap);
            // The text is centred but never starts left of x=14. Its baseline sits 26 px above the
            // bottom edge.
            cv.drawText(cap, Math.max(14, (s - w) / 2f), s - 26, p);
        }
        v.setImageViewBitmap(R.id.photo, bmp);
    }

    private static Bitmap decode(Context ctx, Uri uri, int target) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without allocating pixels, to choose
            // a sample size.
            opts.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            // The sample doubles while the sampled width exceeds twice the target, up to 8. For
            // example, width 4000 and target 340 give 2, 4, then 8, for 500 px. Only the width is
            // checked.
            int sample = 1; int w = opts.outWidth;
            while (w / sample > target * 2 && sample < 8) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // A fresh stream is opened because the first one was consumed by the bounds pass. Any
            // failure in either pass closes the stream and returns null.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (Throwable e) { return null; }
    }
}
