/*
 * Routes every widget broadcast through one receiver. Host update, delete and option events redraw
 * widgets through Render.build, while this class's own tick, refresh, toggle and prayer actions
 * either change lists stored through W or post a notification. A widget's kind comes from the
 * receiving component, or else from the "kind_<id>" key saved each time that widget is drawn.
 * After updates it re-arms a minute alarm, a prayer alarm and an hourly weather job. Each of these
 * cancels its previous schedule first and re-schedules only while a matching widget is placed, so
 * calling them again is harmless.
 */
package com.lorbelix.widgets;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared receiver implementation for every widget kind. The concrete receiver
 * classes listed in CLASSES map to their kind by class name or by the
 * "nfz_kind" meta-data in the manifest.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * The tick and prayer actions are sent back to WidgetProvider.class by the alarms set in
     * scheduleTick and schedulePrayer. All five custom actions are dispatched in onReceive.
     */
    static final String A_TICK = "com.lorbelix.TICK";
    static final String A_REFRESH = "com.lorbelix.REFRESH";
    static final String A_TOGGLE_TASK = "com.lorbelix.TOGGLE_TASK";
    static final String A_TOGGLE_HABIT = "com.lorbelix.TOGGLE_HABIT";
    static final String A_NOTIFY_PRAYER = "com.lorbelix.NOTIFY_PRAYER";
    /**
     * scheduleSync uses this one id both to schedule and to cancel, so at most one weather job
     * exists.
     */
    public static final int JOB_SYNC = 4711;

    // {kind, receiverClass}
    public static final String[][] CLASSES = {
            {"clock_digital", "ClockDigitalProvider"},
            {"clock_analog", "ClockAnalogProvider"},
            {"prayer", "PrayerWidgetProvider"},
            {"weather", "WeatherWidgetProvider"},
            {"tasks", "TasksWidgetProvider"},
            {"calendar", "CalendarWidgetProvider"},
            {"battery", "BatteryWidgetProvider"},
            {"notes", "NotesWidgetProvider"},
            {"photo", "PhotoWidgetProvider"},
            {"habits", "HabitsWidgetProvider"},
            {"expenses", "ExpensesWidgetProvider"},
            {"extra1", "Extra1Provider"},
            {"extra2", "Extra2Provider"},
    };

    /**
     * Set during onReceive. It stays null when neither the class name nor the "nfz_kind" meta-data
     * identifies the component, and then each widget id falls back to its saved kind.
     */
    private String kind;

    /**
     * Linear scan of CLASSES that returns null when no row matches. For example, "tasks" gives
     * "TasksWidgetProvider".
     */
    public static String classFor(String k) {
        for (String[] c : CLASSES) if (c[0].equals(k)) return c[1];
        return null;
    }

    /**
     * Matches only the simple class name, which is the form kindOf passes in.
     */
    public static String kindForClass(String cls) {
        for (String[] c : CLASSES) if (c[1].equals(cls)) return c[0];
        return null;
    }

    /** The kind this receiver instance serves, resolved in onReceive (may be null). */
    public String kind() { return kind; }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        // Resolve the kind from the target component when not yet known.
        if (kind == null) kind = kindOf(c, intent.getComponent());
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids == null) {
                // Accept a single id when no id array was delivered.
                int one = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                // A missing extra reads as INVALID_APPWIDGET_ID, which counts as none, so nothing
                // is drawn.
                if (one != AppWidgetManager.INVALID_APPWIDGET_ID) ids = new int[]{one};
            }
            if (ids != null) for (int id : ids) {
                // Receiver kind first, otherwise the kind saved for this widget id.
                String k = (kind != null) ? kind : W.s(c, "kind_" + id, "clock_digital");
                update(c, id, k);
            }
            // Placed widgets may have changed, so the alarms and the job are re-evaluated here.
            afterUpdate(c);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Removes both the per-widget "w<id>" entry and the saved kind. afterUpdate then
            // cancels any schedule whose widget kind no longer has instances.
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) W.sp(c).edit().remove("w" + id).remove("kind_" + id).apply();
            afterUpdate(c);
        } else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Option changes redraw using only the saved kind. An id that was never drawn
                // defaults to clock_digital.
                String k = W.s(c, "kind_" + id, "clock_digital");
                update(c, id, k);
            }
        } else if (A_TICK.equals(action)) {
            // Targeted clock refresh + re-arm for the next minute boundary.
            updateKind(c, "clock_digital");
            updateKind(c, "clock_analog");
            updateKind(c, "prayer"); // countdown ticks down each minute
            // Re-arming after every tick chains the one-shot alarm into a per-minute loop. The
            // prayer alarm is recomputed on the same beat.
            scheduleTick(c);
            schedulePrayer(c);
        } else if (A_REFRESH.equals(action)) {
            updateAll(c);
            schedulePrayer(c);
        } else if (A_TOGGLE_TASK.equals(action)) {
            // The index defaults to -1, and optJSONObject gives null for any out-of-range index.
            // In that case nothing changes, but the tasks widgets are still redrawn.
            int i = intent.getIntExtra("index", -1);
            JSONArray tasks = W.arr(c, "tasks");
            JSONObject t = tasks.optJSONObject(i);
            if (t != null) try {
                boolean d = t.optBoolean("d", false);
                // Flips the "d" flag in place, then writes the whole array back.
                t.put("d", !d);
                W.saveArr(c, "tasks", tasks);
            } catch (Exception ignore) {}
            updateKind(c, "tasks");
        } else if (A_TOGGLE_HABIT.equals(action)) {
            int i = intent.getIntExtra("index", -1);
            JSONArray habits = W.arr(c, "habits");
            JSONObject h = habits.optJSONObject(i);
            if (h != null) try {
                JSONArray days = h.optJSONArray("days");
                if (days == null) days = new JSONArray();
                String today = W.todayKey();
                // Toggle today's entry in the habit's list of done days.
                JSONArray nd = new JSONArray();
                boolean had = false;
                // Copies every day except today, which also drops duplicate entries for today, and
                // appends today only if it was absent. For example, [a, today] becomes [a] and [a]
                // becomes [a, today].
                for (int k = 0; k < days.length(); k++) {
                    String d = days.optString(k);
                    if (today.equals(d)) had = true; else nd.put(d);
                }
                if (!had) nd.put(today);
                h.put("days", nd);
                W.saveArr(c, "habits", habits);
            } catch (Exception ignore) {}
            updateKind(c, "habits");
        } else if (A_NOTIFY_PRAYER.equals(action)) {
            // A missing "prayer" extra reaches notifyPrayer as null, and the title falls back to
            // "fajr". The alarm is then armed for the following prayer.
            notifyPrayer(c, intent.getStringExtra("prayer"));
            schedulePrayer(c);
        } else {
            // Actions not handled above go to AppWidgetProvider's own dispatch, which can call the
            // onUpdate and onEnabled overrides below.
            super.onReceive(c, intent);
        }
    }

    /**
     * Chooses each id's kind the same way as the update branch of onReceive.
     */
    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            // Receiver kind first, otherwise the kind saved for this widget id.
            String k = (kind != null) ? kind : W.s(c, "kind_" + id, "clock_digital");
            update(c, id, k);
        }
        afterUpdate(c);
    }

    @Override
    public void onEnabled(Context c) { afterUpdate(c); }

    /**
     * Order does not matter, since each call cancels only its own alarm or job before deciding.
     */
    private void afterUpdate(Context c) {
        scheduleTick(c);
        schedulePrayer(c);
        scheduleSync(c);
    }

    /**
     * Resolve which widget kind a component belongs to. Matches the receiver
     * class first, then falls back to the "nfz_kind" meta-data in the manifest.
     */
    public static String kindOf(Context c, ComponentName cn) {
        if (cn == null) return null;
        String simple = cn.getClassName();
        // lastIndexOf returns -1 when there is no dot, so the whole name is kept. For example,
        // "com.lorbelix.widgets.TasksWidgetProvider" becomes "TasksWidgetProvider", which maps to
        // "tasks".
        simple = simple.substring(simple.lastIndexOf('.') + 1);
        String k = kindForClass(simple);
        if (k != null) return k;
        // Meta-data fallback for receivers not listed in CLASSES. Lookup errors are swallowed and
        // give null.
        try {
            ActivityInfo ri = c.getPackageManager()
                    .getReceiverInfo(cn, PackageManager.GET_META_DATA);
            if (ri != null && ri.metaData != null) return ri.metaData.getString("nfz_kind");
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * The kind is saved before building, so it is recorded even if Render.build or the host call
     * throws. All errors are swallowed, so loops over ids always continue to the next widget.
     */
    public static void update(Context c, int id, String kind) {
        try {
            // Record the kind for this widget id every time it is drawn.
            W.put(c, "kind_" + id, kind);
            AppWidgetManager.getInstance(c).updateAppWidget(id, Render.build(c, id, kind));
        } catch (Throwable ignored) {
        }
    }

    /** Cache of kind -> provider ComponentName. */
    private static final HashMap<String, ComponentName> COMPS = new HashMap<>();

    /**
     * The first call per kind builds a ComponentName in com.lorbelix.widgets from CLASSES and
     * caches it. Unknown kinds return null and are not cached.
     */
    public static ComponentName compFor(Context c, String kind) {
        ComponentName cached = COMPS.get(kind);
        if (cached != null) return cached;
        String cls = classFor(kind);
        if (cls == null) return null;
        ComponentName cn = new ComponentName(c, "com.lorbelix.widgets." + cls);
        COMPS.put(kind, cn);
        return cn;
    }

    /**
     * An unknown kind yields an empty array, so callers loop zero times.
     */
    public static int[] idsFor(Context c, String kind) {
        ComponentName cn = compFor(c, kind);
        if (cn == null) return new int[0];
        return AppWidgetManager.getInstance(c).getAppWidgetIds(cn);
    }

    /** Paint only instances of one kind. */
    public static void updateKind(Context c, String kind) {
        for (int id : idsFor(c, kind)) update(c, id, kind);
    }

    /** Targeted refresh for every kind. */
    public static void updateAll(Context c) {
        // Iterates W.KINDS rather than CLASSES, so only kinds listed there are refreshed.
        for (String k : W.KINDS) updateKind(c, k);
    }

    /**
     * Stops at the first kind with a placed instance. With no kinds given it returns false.
     */
    public static boolean hasAny(Context c, String... kinds) {
        for (String k : kinds) if (idsFor(c, k).length > 0) return true;
        return false;
    }

    /** One-shot minute alarm to track the clock. Only while a clock/prayer widget exists. */
    public static void scheduleTick(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, WidgetProvider.class).setAction(A_TICK);
        // The same request code and action identify the same PendingIntent. The cancel therefore
        // removes any tick already armed before deciding whether to re-arm.
        PendingIntent pi = PendingIntent.getBroadcast(c, 9001, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        if (!hasAny(c, "clock_digital", "clock_analog", "prayer")) return;
        long now = System.currentTimeMillis();
        // Rounds down to the minute, adds one minute, then adds half a second. For example, now
        // 125,300 gives 120,000, then 180,000, then 180,500, just past the next minute boundary.
        long next = (now / 60000L) * 60000L + 60000L + 500L;
        setExact(c, next, pi);
    }

    /** Exact alarm at the next prayer boundary -> fires an adhan notification. */
    public static void schedulePrayer(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, WidgetProvider.class).setAction(A_NOTIFY_PRAYER);
        PendingIntent pi = PendingIntent.getBroadcast(c, 9002, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        // Needs both the adhan_notify setting and a placed prayer widget. Otherwise the cancel
        // above leaves nothing armed.
        if (!W.b(c, "adhan_notify", false)) return;
        if (idsFor(c, "prayer").length == 0) return;
        City city = City.byId(W.s(c, "city", "cairo"));
        String method = W.s(c, "method", "egypt");
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, the same unit the Prayer.times entries are treated as when split
        // into hour and minute below.
        int mins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int[] t = Prayer.times(city, now, method);
        int nextIdx = -1, nextMin = -1;
        // Scans the first six entries, skipping index 1. An entry must be after the current
        // minute, so the prayer just notified is passed over. For example, with mins 750, an entry
        // at 750 is skipped and one at 751 is chosen.
        for (int k = 0; k < 6; k++) {
            if (k == 1) continue; // skip sunrise
            if (t[k] > mins) { nextIdx = k; nextMin = t[k]; break; }
        }
        Calendar target = Calendar.getInstance();
        // The target was already moved to tomorrow, so tomorrow's times are used and entry 0 is
        // taken.
        if (nextIdx < 0) {
            // No prayer left today: first prayer tomorrow.
            target.add(Calendar.DAY_OF_YEAR, 1);
            int[] nt = Prayer.times(city, target, method);
            nextIdx = 0;
            nextMin = nt[0];
        }
        // Keeps the target's date and sets the time of day. For example, nextMin 900 gives
        // 15:00:00.000.
        target.set(Calendar.HOUR_OF_DAY, nextMin / 60);
        target.set(Calendar.MINUTE, nextMin % 60);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // FLAG_UPDATE_CURRENT makes the new PendingIntent for request code 9002 carry this
        // prayer's extra.
        i.putExtra("prayer", Prayer.KEYS[nextIdx]);
        pi = PendingIntent.getBroadcast(c, 9002, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        setExact(c, target.getTimeInMillis(), pi);
    }

    /** Exact when the OS allows, windowed or inexact fallback otherwise. */
    public static void setExact(Context c, long when, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // canScheduleExactAlarms exists only from API 31. Below that, the exact call is used
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Exact alarms not permitted: use a bounded 10-minute window.
                am.setWindow(AlarmManager.RTC_WAKEUP, when, 10 * 60 * 1000L, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (Throwable t) {
            // If any scheduling call throws, an inexact alarm is set for the same time instead.
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /** Hourly background weather sync while a weather widget is placed. */
    public static void scheduleSync(Context c) {
        // With no weather widget placed, any existing sync job is cancelled and nothing is
        // scheduled.
        if (!hasAny(c, "weather")) {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_SYNC);
            return;
        }
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Scheduling with the same id replaces the existing job. The job is persisted and runs
        // hourly on any network.
        js.schedule(new JobInfo.Builder(JOB_SYNC, new ComponentName(c, SyncJob.class))
                .setPeriodic(AlarmManager.INTERVAL_HOUR).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());
    }

    /**
     * The channel is created on every call, which Android allows for an existing id. The fixed
     * notification id 4711 means each new prayer notification replaces the previous one, and all
     * errors are swallowed.
     */
    private void notifyPrayer(Context c, String key) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel("prayer",
                    W.isAr(c) ? "مواقيت الصلاة" : "Prayer times", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
            String name = W.t(c, key != null ? key : "fajr");
            PendingIntent open = Render.openEditor(c, -1);
            Notification n = new Notification.Builder(c, "prayer")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(name)
                    .setContentText(W.isAr(c) ? "حان وقت الصلاة" : "It is time to pray")
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build();
            nm.notify(4711, n);
        } catch (Throwable ignored) {
        }
    }
}
