/*
 * The look of every widget, read from its JSON config: one of three styles, a colour, an opacity
 * and a corner radius. Draws the background bitmap and the analog clock face, and picks text
 * colours that stay readable on the chosen colour.
 */
package com.lorbelix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import org.json.JSONObject;

public final class Style {

    private Style() {}

    /** The first entry is the default colour. */
    public static final String[] PALETTE = {
            "#101B2E", "#1F2937", "#0F3D3E", "#3B1F4A", "#7A1E2C", "#9A3412",
            "#F5F5F4", "#FDE68A", "#BFDBFE", "#BBF7D0", "#FBCFE8", "#000000",
    };

    private static final String[][] NAMES = {{"Glass", "زجاجي"}, {"Solid", "مصمت"}, {"Outline", "إطار"}};

    /** 0 glass (a gradient), 1 solid, 2 outline. */
    public static int style(JSONObject cfg) { return Math.max(0, Math.min(2, W.cfgInt(cfg, "style", 0))); }

    public static String name(Context c, int s) { return NAMES[s][W.isAr(c) ? 1 : 0]; }

    public static int color(JSONObject cfg) { return Color.parseColor(W.cfgStr(cfg, "color", "#101B2E")); }

    private static boolean light(JSONObject cfg) { return Color.luminance(color(cfg)) > 0.5f; }

    public static int fg(JSONObject cfg) { return light(cfg) ? 0xFF111827 : 0xFFF2F5F9; }

    public static int fgMuted(JSONObject cfg) { return light(cfg) ? 0xFF374151 : 0xFFC4CDDA; }

    public static int fgFaint(JSONObject cfg) { return light(cfg) ? 0xFF4B5563 : 0xFF93A0B4; }

    public static int accent(JSONObject cfg) { return light(cfg) ? 0xFF0F766E : 0xFF7FD1C8; }

    /** The colour at the config's opacity, "alpha" 10 to 100 percent. */
    private static int tinted(JSONObject cfg) {
        int a = Math.max(10, Math.min(100, W.cfgInt(cfg, "alpha", 78))) * 255 / 100;
        return (color(cfg) & 0xFFFFFF) | (a << 24);
    }

    /** A w x h rounded rectangle with the config's radius, opacity and colour, drawn per style. */
    public static Bitmap bg(Context c, JSONObject cfg, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float r = Math.max(0, Math.min(40, W.cfgInt(cfg, "radius", 24)));
        int col = tinted(cfg);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF box = new RectF(0, 0, w, h);
        switch (style(cfg)) {
            case 0:
                // Glass: the colour at full opacity at the top, fading to a third of it below.
                int low = (col & 0xFFFFFF) | ((Color.alpha(col) / 3) << 24);
                p.setShader(new LinearGradient(0, 0, 0, h, col, low, Shader.TileMode.CLAMP));
                cv.drawRoundRect(box, r, r, p);
                break;
            case 1:
                p.setColor(col);
                cv.drawRoundRect(box, r, r, p);
                break;
            default:
                // Outline: a faint fill inside a border in the accent colour.
                p.setColor((col & 0xFFFFFF) | ((Color.alpha(col) / 4) << 24));
                cv.drawRoundRect(box, r, r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                p.setColor(accent(cfg));
                box.inset(2, 2);
                cv.drawRoundRect(box, r, r, p);
        }
        return b;
    }

    /**
     * A size x size clock face on the widget's colour with hour and minute hands at the given
     * time. The callers pass false for the last argument and nothing depends on it.
     */
    public static Bitmap analogFace(Context c, JSONObject cfg, int size, int hour12, int minute, boolean unused) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float m = size / 2f, rad = m - 4;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(tinted(cfg));
        cv.drawCircle(m, m, rad, p);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(fgFaint(cfg));
        p.setStrokeWidth(size / 65f);
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30);
            cv.drawLine(m + (float) Math.sin(a) * rad * 0.82f, m - (float) Math.cos(a) * rad * 0.82f,
                    m + (float) Math.sin(a) * rad * 0.92f, m - (float) Math.cos(a) * rad * 0.92f, p);
        }
        hand(cv, p, m, (hour12 % 12 + minute / 60f) * 30, rad * 0.5f, size / 26f, fg(cfg));
        hand(cv, p, m, minute * 6, rad * 0.75f, size / 40f, accent(cfg));
        p.setColor(accent(cfg));
        cv.drawCircle(m, m, size / 30f, p);
        return b;
    }

    private static void hand(Canvas cv, Paint p, float m, float deg, float len, float width, int color) {
        double a = Math.toRadians(deg);
        p.setColor(color);
        p.setStrokeWidth(width);
        cv.drawLine(m, m, m + (float) Math.sin(a) * len, m - (float) Math.cos(a) * len, p);
    }
}
