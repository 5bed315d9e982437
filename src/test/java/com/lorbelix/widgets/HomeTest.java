package com.lorbelix.widgets;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** Job 1: the launcher intent opens the home screen with one row per kind. */
    @Test public void homeScreenOpens() {
        Intent launch = Host.ctx().getPackageManager().getLaunchIntentForPackage(Host.ctx().getPackageName());
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class, launch).setup().get();
        String text = Host.text(a.getWindow().getDecorView());
        assertTrue(text, text.contains("How to add a widget"));
        assertTrue(text, text.contains("Expenses") && text.contains("Extra 2") && text.contains("Catalog URL"));
    }
}
