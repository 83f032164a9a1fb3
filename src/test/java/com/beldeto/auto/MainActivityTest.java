/*
 * Checks that starting MainActivity loads the bundled page, registers the App interface and takes
 * the title from app_name. It also checks that the page reaches the logo drawable through the
 * android_res path, so the packaged resource is the image shown.
 */
package com.beldeto.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startShowsThePageWithItsInterfaceTitleAndLogo() throws Exception {
        Screen screen = new Screen();
        assertEquals("file:///android_asset/index.html", shadowOf(screen.web).getLastLoadedUrl());
        assertNotNull(screen.app);
        assertEquals(screen.activity.getString(R.string.app_name), screen.activity.getTitle().toString());
        assertNotNull(screen.activity.getDrawable(R.drawable.carpulse_logo));
        // The asset is decoded as UTF-8 and only searched for the path text.
        try (InputStream page = screen.activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("android_res/drawable/carpulse_logo.png"));
        }
    }
}
