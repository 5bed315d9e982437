package com.lorbelix.widgets;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 5: the look every widget is drawn with. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleTest {
    private final Context c = Host.ctx();

    /** A light palette colour gives the widget dark text. */
    @Test public void lightColourGivesDarkText() throws Exception {
        int id = Host.place("calendar");
        W.saveCfg(c, id, new JSONObject().put("color", "#F5F5F4"));
        Host.refresh();
        String day = Host.text(Host.view(id)).split("\n")[0];
        assertTrue(Color.luminance(Host.find(Host.view(id), day).getCurrentTextColor()) < 0.2f);
    }

    /** Style, opacity and radius each change the background; the analog hands follow the time. */
    @Test public void bitmapsFollowConfigAndTime() throws Exception {
        Bitmap base = Style.bg(c, new JSONObject(), 200, 120);
        for (String[] kv : new String[][]{{"style", "1"}, {"style", "2"}, {"alpha", "30"}, {"radius", "0"}})
            assertFalse(kv[0] + kv[1], base.sameAs(Style.bg(c, new JSONObject().put(kv[0], Integer.parseInt(kv[1])), 200, 120)));
        assertFalse(Style.analogFace(c, new JSONObject(), 200, 3, 0, false)
                .sameAs(Style.analogFace(c, new JSONObject(), 200, 9, 30, false)));
    }
}
