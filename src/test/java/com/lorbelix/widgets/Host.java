package com.lorbelix.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the home screen's part, placing widgets and delivering broadcasts. */
final class Host {
    private static int next = 100;

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** Registers the receivers that the manifest declares for APPWIDGET_UPDATE, as the system does. */
    static void install() {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(ctx().getPackageName());
        for (ResolveInfo r : ctx().getPackageManager().queryBroadcastReceivers(update, 0)) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            shadowOf(AppWidgetManager.getInstance(ctx())).addInstalledProvider(info);
        }
    }

    /** The home screen: EditorActivity started from the launcher intent. */
    static View home() {
        Intent launch = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        return Robolectric.buildActivity(EditorActivity.class, launch).setup().get().getWindow().getDecorView();
    }

    /** Delivers the REFRESH broadcast that redraws every widget. */
    static void refresh() { send(new Intent(ctx(), WidgetProvider.class).setAction(WidgetProvider.A_REFRESH)); }

    /** Delivers the minute TICK broadcast, as its alarm does. */
    static void tick() { send(new Intent(ctx(), WidgetProvider.class).setAction(WidgetProvider.A_TICK)); }

    /** Places a widget of the kind and delivers APPWIDGET_UPDATE to its receiver. */
    static int place(String kind) {
        ComponentName cn = WidgetProvider.compFor(ctx(), kind);
        int id = next++;
        shadowOf(AppWidgetManager.getInstance(ctx())).bindAppWidgetId(id, cn);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** Delivers the broadcast to a new instance of the receiver it names, as the system does. */
    static void send(Intent i) {
        try {
            ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(ctx(), i);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the widget shows. */
    static View view(int id) { return shadowOf(AppWidgetManager.getInstance(ctx())).getViewFor(id); }

    /** The first TextView in the tree showing exactly this text or hint, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Every text in the view tree, one per line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
