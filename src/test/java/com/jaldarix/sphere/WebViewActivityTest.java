package com.jaldarix.sphere;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsUrlWithTitleOrUrlAndPdfThroughViewer() {
        WebViewActivity titled = open(new Intent().putExtra("url", "https://example.org/page").putExtra("title", "Programme"));
        assertEquals("Programme", ((TextView) titled.findViewById(R.id.tvUrl)).getText().toString());
        assertEquals("https://example.org/page", shadowOf((WebView) titled.findViewById(R.id.wvContent)).getLastLoadedUrl());

        WebViewActivity pdf = open(new Intent().putExtra("url", "https://example.org/plan.PDF"));
        assertEquals("https://example.org/plan.PDF", ((TextView) pdf.findViewById(R.id.tvUrl)).getText().toString());
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://example.org/plan.PDF",
                shadowOf((WebView) pdf.findViewById(R.id.wvContent)).getLastLoadedUrl());
    }

    @Test
    public void noExtrasShowsErrorAndCloses() {
        WebViewActivity activity = open(new Intent());
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
