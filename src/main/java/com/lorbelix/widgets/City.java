/*
 * The cities the app offers for prayer times and weather, with their coordinates. Cairo is the
 * default everywhere and stands in for an unknown id.
 */
package com.lorbelix.widgets;

import android.content.Context;

/**
 * Immutable: every field is final and the constructor is private, so the entries of ALL are the
 * only instances.
 */
public final class City {
    /**
     * byId matches it exactly and case-sensitively.
     */
    public final String id;
    /**
     * Decimal degrees with north and east positive, so Casablanca and London have negative
     * longitudes; Prayer.times and SyncJob read these.
     */
    public final double latitude, longitude;
    private final String en, ar;

    private City(String id, String en, String ar, double latitude, double longitude) {
        this.id = id; this.en = en; this.ar = ar; this.latitude = latitude; this.longitude = longitude;
    }

    /**
     * Picks the Arabic name when W.isAr says so, else the English one.
     */
    public String name(Context c) { return W.isAr(c) ? ar : en; }

    /**
     * Order matters: byId falls back to index 0, so Cairo must stay first.
     */
    public static final City[] ALL = {
            new City("cairo", "Cairo", "القاهرة", 30.0444, 31.2357),
            new City("alexandria", "Alexandria", "الإسكندرية", 31.2001, 29.9187),
            new City("giza", "Giza", "الجيزة", 30.0131, 31.2089),
            new City("aswan", "Aswan", "أسوان", 24.0889, 32.8998),
            new City("mecca", "Mecca", "مكة المكرمة", 21.3891, 39.8579),
            new City("medina", "Medina", "المدينة المنورة", 24.5247, 39.5692),
            new City("riyadh", "Riyadh", "الرياض", 24.7136, 46.6753),
            new City("jeddah", "Jeddah", "جدة", 21.4858, 39.1925),
            new City("dubai", "Dubai", "دبي", 25.2048, 55.2708),
            new City("kuwait", "Kuwait City", "الكويت", 29.3759, 47.9774),
            new City("doha", "Doha", "الدوحة", 25.2854, 51.5310),
            new City("amman", "Amman", "عمّان", 31.9539, 35.9106),
            new City("casablanca", "Casablanca", "الدار البيضاء", 33.5731, -7.5898),
            new City("london", "London", "لندن", 51.5072, -0.1276),
    };

    /** The city with that id, or Cairo. */
    public static City byId(String id) {
        // Linear scan; a null id matches no entry, since equals(null) is false.
        for (City c : ALL) if (c.id.equals(id)) return c;
        // For example, byId("paris") gives Cairo.
        return ALL[0];
    }
}
