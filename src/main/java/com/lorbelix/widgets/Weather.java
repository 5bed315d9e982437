/*
 * Short descriptions of the WMO weather codes that the forecast API reports.
 */
package com.lorbelix.widgets;

import android.content.Context;

public final class Weather {

    private Weather() {}

    /**
     * Checks code ranges in order, so the first match wins; a code that matches none falls through
     * to "Cloudy".
     */
    public static String desc(Context c, int code) {
        boolean ar = W.isAr(c);
        if (code == 0) return ar ? "صافٍ" : "Clear";
        // Only codes below 3 other than 0 get here, so 1, 2 and any negative code.
        if (code <= 2) return ar ? "غائم جزئيًا" : "Partly cloudy";
        if (code == 3) return ar ? "غائم" : "Cloudy";
        if (code == 45 || code == 48) return ar ? "ضباب" : "Fog";
        if (code >= 51 && code <= 57) return ar ? "رذاذ" : "Drizzle";
        if (code >= 61 && code <= 67) return ar ? "مطر" : "Rain";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return ar ? "ثلج" : "Snow";
        if (code >= 80 && code <= 82) return ar ? "زخات مطر" : "Showers";
        // Any code of 95 or above counts as a thunderstorm; gaps such as 4 to 44 or 83 reach the
        // last line.
        if (code >= 95) return ar ? "عاصفة رعدية" : "Thunderstorm";
        return ar ? "غائم" : "Cloudy";
    }
}
