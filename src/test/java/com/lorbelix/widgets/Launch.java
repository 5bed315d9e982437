package com.lorbelix.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric as the host. Registers the widget receivers, opens EditorActivity from
 * the launcher intent, then places one widget of each kind and delivers APPWIDGET_UPDATE to its
 * receiver, as a home screen does; writes target/screens/home.png and target/screens/KIND.png.
 * Run by: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Host.install();
        shot(Host.home(), 1080, "home");
        for (String kind : W.KINDS) shot(Host.view(Host.place(kind)), 720, kind);
    }

    private static void shot(View v, int width, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int h = Math.max(v.getMeasuredHeight(), 1);
        v.layout(0, 0, width, h);
        Bitmap b = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
