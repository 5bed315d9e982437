/*
 * The hourly weather job that WidgetProvider.scheduleSync schedules while a weather widget is
 * placed. Off the main thread it fetches the forecast for each placed weather widget's city, stores
 * {"t", "h", "l", "c"} under "wx_<cityId>" and redraws the weather widgets. A failed fetch keeps
 * the stored data. The API's base address is the "weather_url" setting.
 */
package com.lorbelix.widgets;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class SyncJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            sync(this);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    static void sync(Context c) {
        Set<String> done = new HashSet<>();
        for (int id : WidgetProvider.idsFor(c, "weather")) {
            String cid = W.cfgStr(W.cfg(c, id), "city", W.s(c, "city", "cairo"));
            if (!done.add(cid)) continue;
            City city = City.byId(cid);
            try {
                String url = String.format(Locale.US, "%s/v1/forecast?latitude=%.4f&longitude=%.4f"
                                + "&current=temperature_2m,weather_code&daily=temperature_2m_max,temperature_2m_min"
                                + "&timezone=auto&forecast_days=1",
                        W.s(c, "weather_url", "https://api.open-meteo.com"), city.latitude, city.longitude);
                JSONObject o = new JSONObject(W.get(url));
                JSONObject cur = o.getJSONObject("current"), day = o.getJSONObject("daily");
                JSONObject wx = new JSONObject()
                        .put("t", cur.getDouble("temperature_2m"))
                        .put("c", cur.getInt("weather_code"))
                        .put("h", day.getJSONArray("temperature_2m_max").getDouble(0))
                        .put("l", day.getJSONArray("temperature_2m_min").getDouble(0));
                W.put(c, "wx_" + cid, wx.toString());
            } catch (Exception ignored) {}
        }
        WidgetProvider.updateKind(c, "weather");
    }
}
