/*
 * Check, in native graphics mode so that real pixels are drawn, that the settings change what a
 * widget looks like. One test stores a light colour in a calendar widget, redraws it, and measures
 * the luminance of its first text. Another compares Style's bitmaps against the ones drawn from an
 * empty config. The last serves a blue picture through the content resolver, lays out a 720×440
 * photo widget and probes its pixels.
 */
package com.lorbelix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The look every widget is drawn with. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleTest {
    private final Context c = Host.ctx();

    /** A light palette colour gives the widget dark text. */
    @Test public void lightColourGivesDarkText() throws Exception {
        int id = Host.place("calendar");
        W.saveCfg(c, id, new JSONObject().put("color", "#F5F5F4"));
        Host.refresh();
        // The first line of the text is the first TextView's text, and Host.find then returns that
        // view; a luminance below 0.2 counts as dark text.
        String day = Host.text(Host.view(id)).split("\n")[0];
        assertTrue(Color.luminance(Host.find(Host.view(id), day).getCurrentTextColor()) < 0.2f);
    }

    /** Style, opacity and radius each change the background; the analog hands follow the time. */
    @Test public void bitmapsFollowConfigAndTime() throws Exception {
        Bitmap base = Style.bg(c, new JSONObject(), 200, 120);
        // Each key is changed alone against the empty config, stored as a number, and must give a
        // bitmap that differs from the base.
        for (String[] kv : new String[][]{{"style", "1"}, {"style", "2"}, {"alpha", "30"}, {"radius", "0"}})
            assertFalse(kv[0] + kv[1], base.sameAs(Style.bg(c, new JSONObject().put(kv[0], Integer.parseInt(kv[1])), 200, 120)));
        assertFalse(Style.analogFace(c, new JSONObject(), 200, 3, 0, false)
                .sameAs(Style.analogFace(c, new JSONObject(), 200, 9, 30, false)));
    }

    /** A wide photo widget shows the picked picture's square whole, caption included. */
    @Test public void wideWidgetShowsPhotoCaption() throws Exception {
        Bitmap pic = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/2"),
                () -> new ByteArrayInputStream(png.toByteArray()));
        int id = Host.place("photo");
        W.saveCfg(c, id, new JSONObject().put("photo", "content://media/2").put("caption", "Sea"));
        Host.refresh();
        View v = Host.view(id);
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 440);
        Bitmap shown = Bitmap.createBitmap(720, 440, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shown));
        // The point sits in the upper middle of the widget, where the photo's square must appear.
        assertEquals(Color.BLUE, shown.getPixel(360, 100));
        boolean text = false;
        // The blue picture has a red channel of 0, so any pixel in this bottom band with red above
        // 230 is taken as the light caption drawn there.
        for (int y = 360; y < 440; y++) for (int x = 140; x < 580; x++) text |= Color.red(shown.getPixel(x, y)) > 230;
        assertTrue(text);
    }
}
