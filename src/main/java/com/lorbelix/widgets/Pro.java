/*
 * The Pro edition flag: a stored switch only, with no payment behind it. While it is on, a
 * widget's settings offer a custom colour field.
 */
package com.lorbelix.widgets;

import android.content.Context;

public final class Pro {

    private Pro() {}

    public static boolean on(Context c) { return W.b(c, "pro", false); }

    public static void set(Context c, boolean on) { W.putB(c, "pro", on); }

    /** The edition's name, Arabic or English. */
    public static String label(Context c) {
        if (on(c)) return W.isAr(c) ? "نسخة برو" : "Pro edition";
        return W.isAr(c) ? "النسخة المجانية" : "Free edition";
    }
}
