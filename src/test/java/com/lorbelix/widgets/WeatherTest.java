/*
 * The weather widget shows "--°" until the hourly job has run; placing it must schedule JOB_SYNC
 * with SyncJob. The job is run by hand against StubServer, which serves the stubs directory, and
 * the result is stored under "wx_cairo" and drawn. After the server is stopped, a further sync
 * must leave the stored forecast unchanged.
 */
package com.lorbelix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weather widget, filled by the hourly job from the forecast stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private final Context c = Host.ctx();

    @Test public void hourlyJobFillsTheWidget() throws Exception {
        HttpServer server = StubServer.start(0, new File("stubs"));
        W.put(c, "weather_url", "http://127.0.0.1:" + server.getAddress().getPort());
        int id = Host.place("weather");
        assertTrue(Host.text(Host.view(id)).contains("--°"));
        JobInfo job = ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(WidgetProvider.JOB_SYNC);
        assertEquals(SyncJob.class.getName(), job.getService().getClassName());

        SyncJob service = Robolectric.buildService(SyncJob.class).create().get();
        assertTrue(service.onStartJob(null));
        // The job finishes on another thread, so the test waits up to 100 × 50 ms, five seconds,
        // then runs the main looper's pending redraws.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        String stored = W.s(c, "wx_cairo", "");
        JSONObject wx = new JSONObject(stored);
        String shown = Host.text(Host.view(id));
        assertTrue(shown, shown.contains(Math.round(wx.getDouble("t")) + "°") && shown.contains(Weather.desc(c, wx.getInt("c"))));

        server.stop(0);
        // With nothing listening, the failed download must not overwrite the stored forecast.
        SyncJob.sync(c);
        assertEquals(stored, W.s(c, "wx_cairo", ""));
    }
}
