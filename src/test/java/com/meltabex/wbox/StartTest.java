/*
 * Checks app start as the launcher performs it. The test resolves the manifest's launch intent,
 * builds the activity that intent names and prints the action bar title and the WebView's last
 * loaded URL. It then asserts those values and the WebView's settings.
 */
package com.meltabex.wbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the manifest's launcher activity and prints what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheSite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the manifest, not named in the test. The cast on the next
        // line fails if the launcher entry is not MainActivity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        CharSequence title = activity.getSupportActionBar().getTitle();
        // The last loadUrl call must be the site, so no other URL was loaded after it during
        // start.
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("Action bar: " + title + "\nWebView loads: " + url);

        assertEquals("WBox", title.toString());
        assertEquals(activity.WEBSITE, url);
        // The field must be the same view as the one inflated from the layout, not a separate
        // WebView.
        assertEquals(activity.findViewById(R.id.web_view), activity.webView);
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.supportZoom());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
    }
}
