/*
 * Builds the app's whole interface in code, in one of two modes chosen in onCreate from the "id"
 * intent extra. Without a usable widget id it shows the home screen: an add guide, a live preview,
 * one row per widget kind with a pin request, app-wide settings, the catalog section and an about
 * card. With an id it shows that widget's settings form, which reads the widget's JSON config and
 * writes each change back one key at a time. After each change it either re-renders the preview
 * into previewBox or tears down and rebuilds the form. Done pushes an update and returns RESULT_OK
 * to the host; Cancel and Back leave the RESULT_CANCELED set at start.
 */
package com.lorbelix.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** App home screen and per-widget configuration. */
public class EditorActivity extends Activity {
    /**
     * Id of the widget being configured; stays INVALID_APPWIDGET_ID in home mode, and every
     * saveCfgInt/saveCfgStr call writes under this id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Widget kind string for config mode, read once in onCreate and used by every branch of
     * buildConfig and every preview render.
     */
    private String kind;
    /**
     * Vertical container inside the ScrollView that both builders append to; rebuildConfig empties
     * it before building again.
     */
    private LinearLayout root;
    /**
     * Target of renderPreview; replaced by each build, and renderPreview does nothing while it is
     * still null.
     */
    private LinearLayout previewBox;

    private static final int BG = 0xFF0B0F17, CARD = 0xFF141A24, CARD2 = 0xFF1B2330;
    private static final int ACCENT = 0xFF7FD1C8, TEXT = 0xFFF2F5F9, MUTED = 0xFF93A0B4;

    /**
     * Wraps the base context with the result of W.loc before the activity starts, so every
     * getString and resource lookup here goes through that wrapped context.
     */
    @Override protected void attachBaseContext(Context b) { super.attachBaseContext(W.loc(b)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The launcher-facing id extra is read under the key "id"; a missing extra falls back to
        // INVALID_APPWIDGET_ID.
        widgetId = getIntent().getIntExtra("id", AppWidgetManager.INVALID_APPWIDGET_ID);
        // Ids of zero or below are all folded into INVALID_APPWIDGET_ID (which is 0), so a stray
        // negative id opens the home screen instead of a config form.
        if (widgetId <= 0) widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        getWindow().setStatusBarColor(0xFF06090F); getWindow().setNavigationBarColor(0xFF06090F);

        // setFillViewport makes the dark background fill the screen even when the content is
        // shorter than the window.
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.setFillViewport(true);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(40));
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(scroll);

        // The mode switch: a real widget id means the activity was opened to configure that
        // widget.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The kind is looked up per widget under the key "kind_" plus the id, with
            // "clock_digital" as the fallback when nothing is recorded.
            kind = W.s(this, "kind_"+widgetId, "clock_digital");
            // Setting CANCELED first means backing out of the form reports failure to the widget
            // host; only the Done button replaces it with RESULT_OK.
            setResult(RESULT_CANCELED);
            buildConfig();
        } else {
            buildHome();
        }
    }

    // ============================ HOME ============================
    private void buildHome() {
        TextView t = new TextView(this);
        t.setText(W.isAr(this) ? "نافذتي" : "Lorbelix");
        t.setTextSize(28); t.setTextColor(TEXT); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        root.addView(t);
        root.addView(note(W.isAr(this) ? "ويدجتس حقيقية على الشاشة الرئيسية. مجاني بالكامل، بلا متجر وبلا اشتراك." : "Real home screen widgets. Completely free, no store, no subscription."));

        root.addView(spacer(10));
        root.addView(howToCard());

        previewBox = new LinearLayout(this); previewBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(card(previewBox));
        root.addView(spacer(6));
        root.addView(note(W.isAr(this) ? "معاينة حقيقية للويدجت كما سيظهر على الشاشة." : "A real render of the widget as it appears on the home screen."));
        // The home preview renders the digital clock under id -5; onCreate never treats ids at or
        // below zero as placed widgets, so this id belongs to no real widget.
        renderPreview("clock_digital", -5);

        root.addView(sectionTitle(W.isAr(this) ? "الويدجتس" : "Widgets"));
        // One row per entry of W.KINDS, in that array's order, each followed by an 8dp gap.
        for (String k : W.KINDS) { root.addView(widgetRow(k)); root.addView(spacer(8)); }

        root.addView(sectionTitle(W.isAr(this) ? "الإعدادات" : "Settings"));
        root.addView(card(settingsBody()));

        root.addView(sectionTitle(W.isAr(this) ? "ويدجتس تُضاف بعدين" : "Widgets added later"));
        root.addView(card(catalogBody()));

        root.addView(sectionTitle(W.isAr(this) ? "عن التطبيق" : "About"));
        root.addView(card(aboutBody()));
    }

    private View howToCard() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(round(CARD, 18)); c.setPadding(dp(14), dp(14), dp(14), dp(14));
        TextView t = new TextView(this);
        t.setText(W.isAr(this) ? "إزاي تضيف ويدجت؟" : "How to add a widget");
        t.setTextColor(TEXT); t.setTextSize(15); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        c.addView(t);
        c.addView(note(W.isAr(this)
                ? "١) اضغط مطولًا على مكان فاضي في الشاشة الرئيسية.\n٢) اختار «ويدجتس» (في شاومي: «أدوات» أو «عناصر واجهة»).\n٣) دوّر على «نافذتي».\n٤) اسحب الويدجت للمكان اللي تحبه، واضغط عليه بعد كده لتخصيصه."
                : "1) Long-press an empty spot on the home screen.\n2) Choose Widgets (Xiaomi: Tools or Home screen items).\n3) Find Lorbelix.\n4) Drag the widget where you want it, then tap it to customise."));
        TextView btn = pill(W.isAr(this) ? "جرّب نافذة الإضافة تلقائيًا" : "Try the automatic add dialog", CARD2, TEXT);
        // This button always asks for the digital clock, whichever widget the user has in mind.
        btn.setOnClickListener(v -> addWidget("clock_digital"));
        c.addView(spacer(8)); c.addView(btn);
        return c;
    }

    private View widgetRow(String k) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(round(CARD, 18)); row.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView name = new TextView(this); name.setText(label(k)); name.setTextColor(TEXT); name.setTextSize(15);
        row.addView(name); row.addView(note(desc(k)));
        // The green pill asks the launcher to pin this kind; the grey one only shows the manual
        // steps, passing false so the "we asked the launcher" intro is omitted.
        TextView add = pill(W.isAr(this) ? "أضف للشاشة" : "Add to home screen", ACCENT, 0xFF07110F);
        add.setOnClickListener(v -> addWidget(k));
        TextView how = pill(W.isAr(this) ? "الخطوات" : "Steps", CARD2, TEXT);
        how.setOnClickListener(v -> showAddDialog(k, false));
        LinearLayout btns = new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0, dp(8), 0, 0);
        btns.addView(add);
        // Both leftMargin and marginStart are set so the gap sits between the pills in
        // left-to-right and right-to-left layouts alike.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.leftMargin = dp(8); lp.setMarginStart(dp(8));
        btns.addView(how, lp);
        row.addView(btns);
        return row;
    }

    /**
     * Tries a launcher pin request and then always shows the steps dialog, worded by whether the
     * request was accepted; a kind with no provider component only shows a toast.
     */
    private void addWidget(String k) {
        ComponentName who = WidgetProvider.compFor(this, k);
        if (who == null) { toast(W.isAr(this) ? "تعذر إيجاد الويدجت" : "Widget not found"); return; }
        boolean requested = false;
        try {
            AppWidgetManager wm = AppWidgetManager.getInstance(this);
            if (wm.isRequestPinAppWidgetSupported()) {
                Intent cb = new Intent("com.lorbelix.PINNED");
                cb.setPackage("com.lorbelix.widgets");
                // The callback broadcast is scoped to this package and marked immutable, which
                // newer Android versions require of PendingIntents. Request code 0 with
                // FLAG_UPDATE_CURRENT means every call reuses one PendingIntent.
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, cb,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // requestPinAppWidget returns whether the launcher took the request, not whether
                // the user placed the widget, so the dialog still offers manual steps.
                requested = wm.requestPinAppWidget(who, null, pi);
            }
        } catch (Throwable ignored) { }
        showAddDialog(k, requested);
    }

    /**
     * When requested is true the message is prefixed with a note that a request was sent; "Try
     * again" calls addWidget, which opens this dialog again.
     */
    private void showAddDialog(String k, boolean requested) {
        boolean ar = W.isAr(this);
        String intro = requested
                ? (ar ? "بعتنا طلب إضافة لويدجت للانشر. لو مفتحش نافذة إضافة الويدجت، اعمله بالخطوات دي:\n\n"
                      : "We asked the launcher to add the widget. If no add dialog appeared, use these steps:\n\n")
                : "";
        String how = ar
                ? "١) اضغط مطولًا على مكان فاضي في الشاشة الرئيسية.\n"
                  + "٢) اختار «ويدجتس» (في شاومي: «أدوات» أو «عناصر واجهة»).\n"
                  + "٣) دوّر على «نافذتي» في القائمة.\n"
                  + "٤) اسحب الويدجت للمكان اللي تحبه.\n\n"
                  + "بعد ما يتضاف: اضغط عليه مرة لتغيير الشكل واللون والمدينة."
                : "1) Long-press an empty spot on the home screen.\n"
                  + "2) Choose Widgets (Xiaomi: Tools or Home screen items).\n"
                  + "3) Find Lorbelix in the list.\n"
                  + "4) Drag the widget where you want it.\n\n"
                  + "After it is placed: tap it once to change style, colour and city.";
        new AlertDialog.Builder(this)
                .setTitle(label(k))
                .setMessage(intro + how)
                .setPositiveButton(ar ? "حاول تاني" : "Try again", (d, w) -> addWidget(k))
                .setNegativeButton(ar ? "تمام" : "Done", null)
                .show();
    }

    // ============================ SETTINGS ============================
    private View settingsBody() {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        // language
        b.addView(fieldLabel(W.isAr(this) ? "اللغة" : "Language"));
        // Chip order Arabic, English, System must match both the value array in the callback and
        // langIndex; recreate reloads the activity so the new language applies.
        b.addView(chips(new String[]{W.isAr(this)?"العربية":"Arabic","English", W.isAr(this)?"النظام":"System"}, langIndex(),
                which -> { String[] v={"ar","en","system"}; W.put(this,"lang",v[which]); recreate(); }));
        // digits
        b.addView(fieldLabel(W.isAr(this) ? "الأرقام" : "Digits"));
        // Chip order Auto, Arabic, Latin matches the values "auto", "ar", "lat" and digitsIndex;
        // refreshAll redraws placed widgets and then recreates this screen.
        b.addView(chips(new String[]{W.isAr(this)?"تلقائي":"Auto", W.isAr(this)?"عربية ٠١٢":"Arabic ٠١٢", W.isAr(this)?"لاتينية 012":"Latin 012"}, digitsIndex(),
                which -> { String[] v={"auto","ar","lat"}; W.put(this,"digits",v[which]); refreshAll(); }));
        // city
        b.addView(fieldLabel(W.isAr(this) ? "المدينة" : "City"));
        TextView cityBtn = pill(City.byId(W.s(this,"city","cairo")).name(this), CARD2, TEXT);
        // The picker passes back an index into City.ALL; the button text is updated in place
        // before refreshAll recreates the activity.
        cityBtn.setOnClickListener(v -> pickCity(i -> {
            W.put(this, "city", City.ALL[i].id); cityBtn.setText(City.ALL[i].name(this)); refreshAll();
        }));
        b.addView(cityBtn);
        // prayer calculation method
        b.addView(fieldLabel(W.isAr(this) ? "طريقة حساب المواقيت" : "Prayer calculation"));
        TextView mb = pill(Prayer.methodName(this, W.s(this,"method","egypt")), CARD2, TEXT);
        // The single-choice list is built from Prayer.METHODS in order, so the clicked index maps
        // straight back to a method id.
        mb.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(W.isAr(this)?"طريقة الحساب":"Calculation method")
                .setSingleChoiceItems(methodLabels(), methodIndex(), (d, which) -> {
                    W.put(this, "method", Prayer.METHODS[which]); mb.setText(Prayer.methodName(this, Prayer.METHODS[which])); d.dismiss(); refreshAll();
                }).show());
        b.addView(mb);
        // adhan notify
        CheckBox adhanCb = check(W.isAr(this) ? "تنبيه بوقت الصلاة" : "Prayer time notification", W.b(this, "adhan_notify", false));
        // Toggling saves the flag, then asks for the notification permission on API 33+ only when
        // switching on. schedulePrayer runs for both on and off, so it is the one place that
        // starts or stops prayer scheduling.
        adhanCb.setOnCheckedChangeListener((c, on) -> {
            W.putB(this, "adhan_notify", on);
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
            WidgetProvider.schedulePrayer(this);
        });
        b.addView(adhanCb);
        // pro
        b.addView(fieldLabel(W.isAr(this) ? "حالة النسخة" : "Edition"));
        b.addView(note(Pro.label(this) + (W.isAr(this)
                ? " — كل الويدجتس والأشكال متاحة. برو بنية جاهزة فقط، بلا دفع."
                : " — every widget and style is available. Pro is a ready flag only, no payment.")));
        CheckBox proCb = check(W.isAr(this) ? "تفعيل فلاج برو (للتجربة)" : "Pro flag (for testing)", Pro.on(this));
        // Flipping the Pro flag recreates the activity because several sections, such as the
        // custom colour field, are built only when the flag is on.
        proCb.setOnCheckedChangeListener((c, on) -> { Pro.set(this, on); recreate(); });
        b.addView(proCb);
        // status
        b.addView(fieldLabel(W.isAr(this) ? "حالة الويدجتس على الجهاز" : "Widget status on this device"));
        b.addView(note(statusLine()));
        TextView refreshAll = pill(W.isAr(this) ? "تحديث كل الويدجتس" : "Refresh every widget", CARD2, TEXT);
        refreshAll.setOnClickListener(v -> { WidgetProvider.updateAll(this); toast(W.isAr(this)?"تم التحديث":"Refreshed"); });
        b.addView(spacer(6)); b.addView(refreshAll);
        return b;
    }

    /**
     * Builds the device status text from two counts; any exception leaves the counts at whatever
     * they had reached, zero if nothing ran.
     */
    private String statusLine() {
        int placed = 0, system = 0;
        try {
            AppWidgetManager wm = AppWidgetManager.getInstance(this);
            // Counts installed providers whose package is this app, which shows whether the system
            // has registered the widget receivers at all.
            for (AppWidgetProviderInfo info : wm.getInstalledProviders())
                if (info.provider != null && "com.lorbelix.widgets".equals(info.provider.getPackageName())) system++;
            // Sums placed widget ids over every kind, so two digital clocks and one weather widget
            // give 3.
            for (String k : W.KINDS) placed += WidgetProvider.idsFor(this, k).length;
        } catch (Throwable ignored) {}
        return W.isAr(this)
                ? "مسجّل عند النظام: " + W.num(this, system) + " ويدجت\nمضاف على الشاشة: " + W.num(this, placed) + "\nلو الرقم الأول صفر، افتح التطبيق تاني أو ريستارت الموبايل."
                : "Registered with the system: " + W.num(this, system) + " widgets\nPlaced on the home screen: " + W.num(this, placed) + "\nIf the first number is zero, reopen the app or restart the phone.";
    }

    // ============================ CATALOG (future widgets arrive here) ============================
    private View catalogBody() {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.addView(note(W.isAr(this)
                ? "الويدجتس الجديدة تنزل كملف كتالوج من الإنترنت، وتظهر في الخانتين الإضافيتين من غير تحديث التطبيق."
                : "New widgets arrive as a catalog file from the web and show up in the two extra slots without an app update."));
        b.addView(fieldLabel(W.isAr(this) ? "رابط الكتالوج" : "Catalog URL"));
        EditText url = input(Catalog.url(this), false);
        b.addView(url);
        TextView save = pill(W.isAr(this) ? "حفظ الرابط وتحديث الكتالوج" : "Save URL and refresh catalog", ACCENT, 0xFF07110F);
        // Saves the trimmed URL, snapshots the current catalog JSON, refreshes off the main
        // thread, then compares on the UI thread.
        save.setOnClickListener(v -> {
            W.put(this, "catalog_url", url.getText().toString().trim());
            final String before = W.s(this, "catalog_json", "");
            toast(W.isAr(this)?"جارٍ التحديث…":"Refreshing…");
            new Thread(() -> { boolean ok = Catalog.refresh(this); runOnUiThread(() -> {
                // A new catalog counts as received only if the refresh succeeded and the stored
                // catalog_json text differs from the snapshot; a successful fetch of identical
                // content reports "no change".
                boolean changed = ok && !before.equals(W.s(this,"catalog_json",""));
                toast(changed
                        ? (W.isAr(this)?"وصل كتالوج جديد":"New catalog received")
                        : (W.isAr(this)?"لا جديد، الكتالوج المدمج مستخدم":"No change, bundled catalog in use"));
                // Recreating rebuilds the list below from whatever catalog is stored now.
                recreate();
            }); }).start();
        });
        b.addView(spacer(6)); b.addView(save);
        JSONArray items = Catalog.widgets(this);
        b.addView(fieldLabel((W.isAr(this) ? "متاح في الكتالوج: " : "In catalog: ") + items.length()));
        // Non-object entries are skipped; each listed line shows the localized title and the
        // entry's id.
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            b.addView(note("• " + Catalog.localized(this, o, "title") + " — " + o.optString("id","")));
        }
        return b;
    }

    private View aboutBody() {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.addView(note(W.isAr(this)
                ? "الإصدار ٠٫١٫٠ — ويدجتس أصلية على أندرويد ١٠+. بلا أي شيء مدفوع، بلا Play Console، توزيع APK."
                : "Version 0.1.0 — native widgets on Android 10+. Nothing paid, no Play Console, APK distribution."));
        b.addView(note(W.isAr(this)
                ? "المواقيت تُحسب على الجهاز بدون إنترنت، والطقس من Open-Meteo."
                : "Prayer times are computed on device offline; weather comes from Open-Meteo."));
        return b;
    }

    // ============================ PER-WIDGET CONFIG ============================
    private void buildConfig() {
        // The config object is read once for this build; later saves do not change it, which is
        // why most edits call rebuildConfig to read it again.
        JSONObject cfg = W.cfg(this, widgetId);
        TextView title = new TextView(this);
        title.setText(label(kind)); title.setTextColor(TEXT); title.setTextSize(24);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        root.addView(title);
        root.addView(note(W.isAr(this)?"اختر الشكل واللون، والمعاينة تتحدث فورًا.":"Pick the look and the preview updates live."));

        previewBox = new LinearLayout(this); previewBox.setOrientation(LinearLayout.VERTICAL);
        previewBox.setPadding(0, dp(14), 0, dp(14));
        root.addView(previewBox);

        root.addView(sectionTitle(W.isAr(this)?"الشكل":"Style"));
        LinearLayout styles = new LinearLayout(this); styles.setOrientation(LinearLayout.HORIZONTAL);
        // Exactly three style choices, 0 to 2; the one equal to the current style is drawn in the
        // accent colour with dark text.
        for (int s = 0; s < 3; s++) {
            final int sv = s;
            // Style.style decides the current style from the config, so a missing key shows
            // whatever default it applies.
            boolean sel = Style.style(cfg) == s;
            TextView sb = pill(Style.name(this, s), sel ? ACCENT : CARD2, sel ? 0xFF07110F : TEXT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); lp.rightMargin = dp(8);
            sb.setGravity(Gravity.CENTER); sb.setLayoutParams(lp);
            sb.setOnClickListener(v -> { saveCfgInt("style", sv); rebuildConfig(); });
            styles.addView(sb);
        }
        root.addView(styles);

        root.addView(sectionTitle(W.isAr(this)?"اللون":"Colour"));
        LinearLayout dots = new LinearLayout(this); dots.setOrientation(LinearLayout.HORIZONTAL);
        // Each row has weight sum 6 and each dot weight 1, so a row is split into six equal slots
        // even when it holds fewer dots.
        dots.setWeightSum(6);
        String cur = W.cfgStr(cfg, "color", "#101B2E");
        for (int i = 0; i < Style.PALETTE.length; i++) {
            final String c = Style.PALETTE[i];
            View d = new View(this);
            GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
            gd.setColor(Color.parseColor(c));
            // The dot whose hex matches the saved colour, compared case-insensitively, gets an
            // accent ring; "#101B2E" is used when no colour is saved.
            if (c.equalsIgnoreCase(cur)) gd.setStroke(dp(3), ACCENT);
            d.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1f);
            lp.rightMargin = dp(6); d.setLayoutParams(lp);
            d.setOnClickListener(v -> { saveCfgStr("color", c); rebuildConfig(); });
            dots.addView(d);
            // After the sixth dot (index 5) the full row is added and a fresh padded row begins,
            // so dots 6 onward go into a second row. A palette of exactly six leaves an empty row
            // for the next line to add.
            if (i == 5) { root.addView(dots); dots = new LinearLayout(this); dots.setOrientation(LinearLayout.HORIZONTAL); dots.setWeightSum(6); dots.setPadding(0, dp(8), 0, 0); }
        }
        root.addView(dots);
        if (Pro.on(this)) {
            root.addView(fieldLabel(W.isAr(this)?"لون مخصص (برو)":"Custom colour (Pro)"));
            EditText hex = input(cur, false);
            // The custom colour is saved only when the field loses focus and the text is exactly
            // '#' plus six hex digits; anything else is dropped without a message.
            hex.setOnFocusChangeListener((v, f) -> {
                if (!f) {
                    String t = hex.getText().toString().trim();
                    if (t.matches("#[0-9a-fA-F]{6}")) { saveCfgStr("color", t); rebuildConfig(); }
                }
            });
            root.addView(hex);
        } else {
            root.addView(note(W.isAr(this)?"اللون المخصص متاح في برو.":"Custom colour is a Pro item."));
        }

        root.addView(sectionTitle(W.isAr(this)?"الشفافية":"Transparency"));
        // Opacity runs from 10 to 100 and defaults to 78. Each user move saves the value and
        // re-renders only the preview, so the slider keeps its place without a rebuild.
        SeekBar opac = seek(10, 100, W.cfgInt(cfg, "alpha", 78), v -> { saveCfgInt("alpha", v); renderPreview(kind, widgetId); });
        root.addView(opac);
        root.addView(sectionTitle(W.isAr(this)?"استدارة الحواف":"Corner radius"));
        // Corner radius runs from 0 to 40 and defaults to 24, saved and previewed the same way as
        // opacity.
        SeekBar rad = seek(0, 40, W.cfgInt(cfg, "radius", 24), v -> { saveCfgInt("radius", v); renderPreview(kind, widgetId); });
        root.addView(rad);

        if ("clock_digital".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"الساعة":"Clock"));
            // The 24-hour choice is stored as integer 1 or 0, not a boolean, and it is checked
            // only when the stored value equals 1.
            CheckBox h24 = check(W.isAr(this)?"نظام ٢٤ ساعة":"24-hour clock", W.cfgInt(cfg,"h24",0)==1);
            h24.setOnCheckedChangeListener((c, on) -> { saveCfgInt("h24", on?1:0); renderPreview(kind, widgetId); });
            root.addView(h24);
        }
        if ("prayer".equals(kind) || "weather".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"المدينة":"City"));
            // The shown city uses the widget's own "city" first, then the app-wide city, then
            // "cairo".
            TextView cb = pill(City.byId(W.cfgStr(cfg,"city", W.s(this,"city","cairo"))).name(this), CARD2, TEXT);
            cb.setOnClickListener(v -> pickCity(i -> { saveCfgStr("city", City.ALL[i].id); cb.setText(City.ALL[i].name(this)); renderPreview(kind, widgetId); }));
            root.addView(cb);
        }
        if ("prayer".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"طريقة الحساب":"Calculation"));
            // The label uses the widget's method, falling back to the app-wide one. The dialog's
            // preselected row comes from methodIndex, which reads only the app-wide method.
            TextView mb = pill(Prayer.methodName(this, W.cfgStr(cfg,"method", W.s(this,"method","egypt"))), CARD2, TEXT);
            mb.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setSingleChoiceItems(methodLabels(), methodIndex(), (d,w) -> {
                        saveCfgStr("method", Prayer.METHODS[w]); mb.setText(Prayer.methodName(this, Prayer.METHODS[w])); d.dismiss(); renderPreview(kind, widgetId);
                    }).show());
            root.addView(mb);
        }
        if ("tasks".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"المهام":"Tasks"));
            // Tasks and habits lists are read and written through W.arr and W.saveArr, not this
            // widget's config, so every widget of the kind sees the same list.
            root.addView(listEditor("tasks", "t", W.isAr(this)?"مهمة جديدة":"New task", true));
        }
        if ("habits".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"العادات":"Habits"));
            root.addView(listEditor("habits", "n", W.isAr(this)?"عادة جديدة":"New habit", true));
        }
        if ("expenses".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"المصاريف":"Expenses"));
            root.addView(expenseEditor());
        }
        if ("notes".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"النص":"Text"));
            // The note text is read from and written to the "note" key rather than the widget
            // config, and it is saved when the field loses focus, as it does on Done.
            EditText t = input(W.s(this,"note",""), true);
            t.setOnFocusChangeListener((v,f)->{ if(!f){ W.put(this,"note",t.getText().toString()); renderPreview(kind,widgetId);} });
            root.addView(t);
        }
        if ("photo".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"الصورة":"Photo"));
            TextView pick = pill(W.isAr(this)?"اختر صورة":"Choose a photo", CARD2, TEXT);
            pick.setOnClickListener(v -> {
                // The target widget id is remembered in a field so onActivityResult knows which
                // config to write once the picker returns.
                pickPhotoForId = widgetId;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
                // Asks for read access on the returned URI; onActivityResult then tries to make
                // that grant persistent.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A device with no app able to handle OPEN_DOCUMENT for images throws on launch;
                // the catch turns that into a toast.
                try { startActivityForResult(i, REQ_PHOTO); } catch (Throwable t) { toast(W.isAr(this)?"لا يوجد تطبيق صور":"No photo app"); }
            });
            root.addView(pick);
            root.addView(fieldLabel(W.isAr(this)?"تعليق تحت الصورة":"Caption"));
            EditText cap = input(W.cfgStr(cfg,"caption",""), false);
            cap.setOnFocusChangeListener((v,f)->{ if(!f){ saveCfgStr("caption", cap.getText().toString()); renderPreview(kind,widgetId);} });
            root.addView(cap);
        }
        if ("extra1".equals(kind) || "extra2".equals(kind)) {
            root.addView(sectionTitle(W.isAr(this)?"ويدجت من الكتالوج":"Widget from catalog"));
            TextView sp = pill(specLabel(W.cfgStr(cfg,"spec","")), CARD2, TEXT);
            sp.setOnClickListener(v -> {
                JSONArray all = Catalog.widgets(this);
                // Index 0 is "None" and catalog entries start at 1. Choosing w=2 picks
                // all.optJSONObject(1), and choosing 0 stores an empty spec id.
                String[] names = new String[all.length()+1];
                names[0] = W.isAr(this)?"بدون":"None";
                for (int i=0;i<all.length();i++) names[i+1] = Catalog.localized(this, all.optJSONObject(i), "title");
                // The list always opens with "None" highlighted, whatever spec is currently saved.
                new AlertDialog.Builder(this).setSingleChoiceItems(names, 0, (d,w) -> {
                    saveCfgStr("spec", w==0 ? "" : all.optJSONObject(w-1).optString("id"));
                    // Reads the config again after saving so the label reflects what was actually
                    // stored.
                    sp.setText(specLabel(W.cfgStr(W.cfg(this,widgetId),"spec","")));
                    d.dismiss(); renderPreview(kind, widgetId);
                }).show();
            });
            root.addView(sp);
            TextView upd = pill(W.isAr(this)?"تحديث الكتالوج":"Refresh catalog", CARD2, TEXT);
            // Refreshes the catalog on a worker thread, then toasts on the UI thread and rebuilds
            // so the new entries and labels appear.
            upd.setOnClickListener(v -> new Thread(() -> { boolean ok = Catalog.refresh(this); runOnUiThread(() -> { toast(ok?(W.isAr(this)?"تم التحديث":"Updated"):(W.isAr(this)?"لا اتصال":"No connection")); rebuildConfig(); }); }).start());
            root.addView(spacer(6)); root.addView(upd);
        }

        root.addView(spacer(18));
        TextView done = pill(W.isAr(this)?"تم":"Done", ACCENT, 0xFF07110F);
        done.setGravity(Gravity.CENTER);
        // Takes focus from the field being typed in, so its focus listener saves it, pushes the
        // final config to the placed widget, then hands the host its id with RESULT_OK, which
        // completes the configuration.
        done.setOnClickListener(v -> {
            root.clearFocus();
            WidgetProvider.update(this, widgetId, kind);
            Intent ok = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, ok); finish();
        });
        root.addView(done);
        TextView cancel = pill(W.isAr(this)?"إلغاء":"Cancel", CARD2, TEXT);
        // Finishing here keeps the RESULT_CANCELED set in onCreate; changes already saved stay
        // saved.
        cancel.setGravity(Gravity.CENTER); cancel.setOnClickListener(v -> finish());
        root.addView(spacer(8)); root.addView(cancel);
        // The preview is drawn last so every control above it has been created.
        renderPreview(kind, widgetId);
    }

    private static final int REQ_PHOTO = 21;
    /**
     * Id of the widget a photo is being picked for; -1 until the photo button sets it.
     */
    private int pickPhotoForId = -1;

    /**
     * Clears root and builds the form again from freshly read config, so selected-state highlights
     * and labels match what was just saved.
     */
    private void rebuildConfig() { root.removeAllViews(); buildConfig(); }

    /**
     * Builds a removable list from the array stored under key, showing each object's field text;
     * the check parameter is not read.
     */
    private View listEditor(String key, String field, String newHint, boolean check) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        JSONArray arr = W.arr(this, key);
        for (int i = 0; i < arr.length(); i++) {
            final int idx = i;
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(6), 0, dp(6));
            TextView tv = new TextView(this); tv.setText(o.optString(field, "")); tv.setTextColor(TEXT); tv.setTextSize(14);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            TextView del = pill("✕", CARD2, MUTED);
            // The delete handler reads the array again and copies every entry except the captured
            // index. That index is the position in the stored array, including entries skipped as
            // non-objects, so it removes the tapped row.
            del.setOnClickListener(v -> { JSONArray a = W.arr(this, key); JSONArray n = new JSONArray(); for (int j=0;j<a.length();j++) if (j!=idx) n.put(a.optJSONObject(j)); W.saveArr(this, key, n); rebuildConfig(); });
            row.addView(tv); row.addView(del); box.addView(row);
        }
        EditText add = input("", false); add.setHint(newHint);
        TextView addBtn = pill(W.isAr(this)?"إضافة":"Add", CARD2, TEXT);
        addBtn.setOnClickListener(v -> {
            String val = add.getText().toString().trim(); if (val.length()==0) return;
            JSONArray a = W.arr(this, key);
            // New tasks start with "d" false and new habits with an empty "days" array. A failed
            // JSON put skips saving, but the form is still rebuilt.
            try { JSONObject o = new JSONObject(); o.put(field, val); if ("tasks".equals(key)) o.put("d", false); if ("habits".equals(key)) o.put("days", new JSONArray()); a.put(o); W.saveArr(this, key, a); } catch (Exception ignored) {}
            rebuildConfig();
        });
        box.addView(add); box.addView(spacer(6)); box.addView(addBtn);
        return box;
    }

    private View expenseEditor() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        JSONArray arr = W.arr(this, "expenses");
        // Shows at most the six most recent expenses, newest first; with 10 entries it prints
        // indices 9 down to 4.
        for (int i = arr.length()-1; i >= 0 && i >= arr.length()-6; i--) {
            JSONObject o = arr.optJSONObject(i); if (o==null) continue;
            TextView tv = new TextView(this);
            // Each line is date, label, then the amount through W.grouped with 0 as the second
            // argument, with missing fields shown as empty or 0.
            tv.setText(o.optString("d","") + "   " + o.optString("n","") + "   " + W.grouped(o.optDouble("a",0),0));
            tv.setTextColor(MUTED); tv.setTextSize(13); tv.setPadding(0, dp(4), 0, dp(4));
            box.addView(tv);
        }
        EditText name = input("", false); name.setHint(W.isAr(this)?"البيان":"Label");
        EditText amt = input("", false); amt.setHint(W.isAr(this)?"المبلغ":"Amount");
        // Limits the keyboard to decimal numbers, but parseDouble below still decides validity.
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView addBtn = pill(W.isAr(this)?"إضافة مصروف":"Add expense", CARD2, TEXT);
        addBtn.setOnClickListener(v -> {
            try {
                // An empty or non-numeric amount throws here, and the catch shows the "valid
                // amount" toast without saving; the label may be empty.
                double a = Double.parseDouble(amt.getText().toString().trim());
                JSONArray ex = W.arr(this, "expenses");
                JSONObject o = new JSONObject();
                // Each expense is stamped with W.todayKey() under "d", the value shown first in
                // the list above.
                o.put("a", a); o.put("n", name.getText().toString().trim()); o.put("d", W.todayKey());
                ex.put(o); W.saveArr(this, "expenses", ex); rebuildConfig();
            } catch (Exception e) { toast(W.isAr(this)?"اكتب مبلغًا صحيحًا":"Enter a valid amount"); }
        });
        box.addView(name); box.addView(amt); box.addView(spacer(6)); box.addView(addBtn);
        return box;
    }

    // ---------------- rendering helpers ----------------
    private void renderPreview(String k, int id) {
        if (previewBox == null) return;
        try {
            previewBox.removeAllViews();
            FrameLayout holder = new FrameLayout(this);
            // Analog clock and photo previews get 190dp height; every other kind gets 160dp.
            int h = ("clock_analog".equals(k) || "photo".equals(k)) ? 190 : 160;
            holder.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(h)));
            // Render.build returns RemoteViews-style content that is inflated here with apply, so
            // the preview goes through the same build call as the placed widget.
            holder.addView(Render.build(this, id, k).apply(this, holder));
            previewBox.addView(holder);
        } catch (Throwable t) {
            // Any rendering failure is shown as text in the preview area instead of closing the
            // activity.
            previewBox.addView(note("preview: " + t));
        }
    }
    /**
     * Redraws every placed widget, then recreates this activity so all labels pick up the new
     * setting.
     */
    private void refreshAll() { WidgetProvider.updateAll(this); recreate(); }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Acts only on a successful photo pick that returned a URI; cancelling leaves every
        // setting unchanged.
        if (req == REQ_PHOTO && res == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Persisting the grant keeps the image readable after restarts; some providers refuse
            // it, which is ignored.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
            W.put(this, "photo_uri", uri.toString());
            // The URI is always stored app-wide under "photo_uri", and also in this widget's
            // config when a real widget id was recorded.
            if (pickPhotoForId != AppWidgetManager.INVALID_APPWIDGET_ID) saveCfgStr("photo", uri.toString());
            renderPreview("photo", pickPhotoForId);
        }
    }

    // ---------------- labels ----------------
    private int dp(int n){ return (int) W.dp(this, n); }
    /**
     * Maps a kind to its display name; any unrecognised kind, including "extra2", falls to the
     * last case.
     */
    private String label(String k){ switch(k){
        case "clock_digital": return getString(R.string.w_clock_digital);
        case "clock_analog": return getString(R.string.w_clock_analog);
        case "prayer": return getString(R.string.w_prayer);
        case "weather": return getString(R.string.w_weather);
        case "tasks": return getString(R.string.w_tasks);
        case "calendar": return getString(R.string.w_calendar);
        case "battery": return getString(R.string.w_battery);
        case "notes": return getString(R.string.w_notes);
        case "photo": return getString(R.string.w_photo);
        case "habits": return getString(R.string.w_habits);
        case "expenses": return getString(R.string.w_expenses);
        case "extra1": return getString(R.string.w_extra1);
        default: return getString(R.string.w_extra2);
    } }
    /**
     * Same mapping for descriptions; both extra slots and any unknown kind share one description.
     */
    private String desc(String k){ switch(k){
        case "clock_digital": return getString(R.string.desc_clock_digital);
        case "clock_analog": return getString(R.string.desc_clock_analog);
        case "prayer": return getString(R.string.desc_prayer);
        case "weather": return getString(R.string.desc_weather);
        case "tasks": return getString(R.string.desc_tasks);
        case "calendar": return getString(R.string.desc_calendar);
        case "battery": return getString(R.string.desc_battery);
        case "notes": return getString(R.string.desc_notes);
        case "photo": return getString(R.string.desc_photo);
        case "habits": return getString(R.string.desc_habits);
        case "expenses": return getString(R.string.desc_expenses);
        default: return getString(R.string.desc_extra);
    } }
    /**
     * An empty or unknown spec id gives "None"; otherwise the catalog entry's localized title.
     */
    private String specLabel(String id) {
        JSONObject o = Catalog.spec(this, id); if (o == null) return W.isAr(this)?"بدون":"None";
        return Catalog.localized(this, o, "title");
    }
    private String[] methodLabels() { String[] out = new String[Prayer.METHODS.length]; for (int i=0;i<out.length;i++) out[i] = Prayer.methodName(this, Prayer.METHODS[i]); return out; }
    /**
     * Position of the app-wide method in Prayer.METHODS, or 0 if the stored id is not in the
     * array.
     */
    private int methodIndex(){ String m = W.s(this,"method","egypt"); for (int i=0;i<Prayer.METHODS.length;i++) if (Prayer.METHODS[i].equals(m)) return i; return 0; }
    /**
     * Index order 0 Arabic, 1 English, 2 System matches the language chips; any unknown value
     * selects System.
     */
    private int langIndex(){ String l = W.s(this,"lang","system"); return "ar".equals(l)?0: "en".equals(l)?1: 2; }
    /**
     * Index order 0 Auto, 1 Arabic, 2 Latin matches the digit chips; any unknown value selects
     * Auto.
     */
    private int digitsIndex(){ String d = W.s(this,"digits","auto"); return "ar".equals(d)?1: "lat".equals(d)?2: 0; }
    /**
     * Shows every City.ALL name in order and passes the tapped index to the callback, which
     * indexes City.ALL again.
     */
    private void pickCity(OnPick p) {
        String[] names = new String[City.ALL.length];
        for (int i=0;i<names.length;i++) names[i] = City.ALL[i].name(this);
        new AlertDialog.Builder(this).setTitle(W.isAr(this)?"المدينة":"City").setItems(names, (d, w) -> p.pick(w)).show();
    }
    private interface OnPick { void pick(int i); }
    private interface OnInt { void on(int v); }

    // ---------------- view factories ----------------
    private View sectionTitle(String t){ TextView v = new TextView(this); v.setText(t); v.setTextColor(MUTED); v.setTextSize(12); v.setLetterSpacing(0.08f); v.setPadding(0, dp(20), 0, dp(8)); return v; }
    private TextView note(String t){ TextView v = new TextView(this); v.setText(t); v.setTextColor(MUTED); v.setTextSize(13); v.setLineSpacing(dp(3), 1f); v.setPadding(0, dp(4), 0, dp(2)); return v; }
    private TextView fieldLabel(String t){ TextView v = new TextView(this); v.setText(t); v.setTextColor(MUTED); v.setTextSize(12.5f); v.setPadding(0, dp(14), 0, dp(6)); return v; }
    private TextView pill(String t, int bg, int fg){ TextView v = new TextView(this); v.setText(t); v.setTextColor(fg); v.setTextSize(13.5f); v.setBackground(round(bg, 14)); v.setPadding(dp(14), dp(9), dp(14), dp(9)); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private CheckBox check(String t, boolean c){ CheckBox cb = new CheckBox(this); cb.setText(t); cb.setTextColor(TEXT); cb.setTextSize(13.5f); cb.setChecked(c); cb.setPadding(0, dp(8), 0, dp(2)); cb.setButtonTintList(ColorStateList.valueOf(ACCENT)); return cb; }
    private EditText input(String v, boolean multi){ EditText e = new EditText(this); e.setText(v); e.setTextColor(TEXT); e.setTextSize(14); e.setHintTextColor(MUTED); e.setBackground(round(CARD2, 12)); e.setPadding(dp(12), dp(10), dp(12), dp(10)); if (multi) { e.setMinLines(3); e.setGravity(Gravity.TOP); e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); } return e; }
    /**
     * Maps the range min..max onto progress 0..(max-min) and clamps the start value. For opacity,
     * min 10, max 100, value 78 gives progress 68, and the callback adds min back. Only
     * user-driven changes reach the callback.
     */
    private SeekBar seek(int min, int max, int val, OnInt cb){ SeekBar s = new SeekBar(this); s.setMax(max-min); s.setProgress(Math.max(0, Math.min(max-min, val-min))); s.setProgressTintList(ColorStateList.valueOf(ACCENT)); s.setThumbTintList(ColorStateList.valueOf(ACCENT)); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar b,int p,boolean u){ if(u) cb.on(p+min);} public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){} }); return s; }
    /**
     * One equal-width pill per item, with the item at index sel highlighted; a tap reports the
     * item's index, and the caller decides what to save and whether to recreate.
     */
    private View chips(String[] items, int sel, OnPick p){
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i=0;i<items.length;i++){
            final int idx=i;
            TextView c = pill(items[i], i==sel?ACCENT:CARD2, i==sel?0xFF07110F:TEXT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); lp.rightMargin = dp(6);
            c.setLayoutParams(lp); c.setGravity(Gravity.CENTER);
            c.setOnClickListener(v -> p.pick(idx));
            row.addView(c);
        }
        return row;
    }
    private View card(View inner){ LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(round(CARD, 18)); c.setPadding(dp(14), dp(12), dp(14), dp(12)); c.addView(inner); return c; }
    /**
     * A 1px-wide blank view whose height is the given dp value, used only for vertical gaps inside
     * vertical layouts.
     */
    private View spacer(int dp){ View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp))); return v; }
    private GradientDrawable round(int color, int radDp){ GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radDp)); return g; }
    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Each save reads the widget's config again, sets one key and writes the whole object back, so
     * separate saves never undo each other. A failed put still writes the unchanged object.
     */
    private void saveCfgInt(String key, int v){ JSONObject c = W.cfg(this, widgetId); try { c.put(key, v); } catch (Exception ignored) {} W.saveCfg(this, widgetId, c); }
    /**
     * String version of the same read, set, write cycle, used for colour, city, method, caption,
     * spec and photo.
     */
    private void saveCfgStr(String key, String v){ JSONObject c = W.cfg(this, widgetId); try { c.put(key, v); } catch (Exception ignored) {} W.saveCfg(this, widgetId, c); }
}
