package com.lorbelix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The catalog of later widgets and the two extra slots. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private final Context c = Host.ctx();

    /** Saving a URL downloads the catalog, and the screen lists its entries instead of the bundled ones. */
    @Test public void saveUrlRefreshesTheList() throws Exception {
        HttpServer server = StubServer.start(0, new File("stubs"));
        View home = Host.home();
        assertTrue(Host.text(home).contains("• Today — today"));
        Host.find(home, "").setText("http://127.0.0.1:" + server.getAddress().getPort() + "/catalog.json");
        Host.find(home, "Save URL and refresh catalog").performClick();
        for (int i = 0; i < 100 && !"New catalog received".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("New catalog received", ShadowToast.getTextOfLatestToast());
        String text = Host.text(Host.home());
        assertTrue(text, text.contains("• Until Ramadan — ramadan") && !text.contains("• Today"));
        server.stop(0);
    }

    /** An empty URL, a file that is no catalog and an unreachable server keep the bundled catalog. */
    @Test public void failedRefreshKeepsTheBundledCatalog() throws Exception {
        assertFalse(Catalog.refresh(c));
        HttpServer server = StubServer.start(0, new File("stubs"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        W.put(c, "catalog_url", base + "/StubServer.java");
        assertFalse(Catalog.refresh(c));
        server.stop(0);
        W.put(c, "catalog_url", base + "/catalog.json");
        assertFalse(Catalog.refresh(c));
        assertEquals("today", Catalog.widgets(c).getJSONObject(0).getString("id"));
    }

    /** An extra slot shows the empty-slot text, then its chosen entry with live values. */
    @Test public void extraSlotShowsItsEntry() throws Exception {
        int id = Host.place("extra2");
        assertTrue(Host.text(Host.view(id)).contains(W.t(c, "extra_empty")));
        W.saveCfg(c, id, new JSONObject().put("spec", "new_year"));
        Host.refresh();
        String shown = Host.text(Host.view(id));
        assertTrue(shown, shown.startsWith("Until 2027\n" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 1, 1)) + "\n"));
    }
}
