/*
 * Checks WebViewActivity. It loads the "url" extra in wvContent and shows the "title" extra, or
 * else the url, in tvUrl. Urls ending in PDF are sent through an embedded document viewer. It
 * reloads once after a main-frame load error but not for a subresource error. With no extras it
 * closes with an error toast.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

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

        // The upper-case ".PDF" ending still selects the viewer, so the extension check ignores
        // case. With no title, tvUrl shows the url itself.
        WebViewActivity pdf = open(new Intent().putExtra("url", "https://example.org/plan.PDF"));
        assertEquals("https://example.org/plan.PDF", ((TextView) pdf.findViewById(R.id.tvUrl)).getText().toString());
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://example.org/plan.PDF",
                shadowOf((WebView) pdf.findViewById(R.id.wvContent)).getLastLoadedUrl());
    }

    /**
     * A minimal WebResourceRequest whose only varying answer is isForMainFrame, the one property
     * these error cases differ on.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.org/page"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aFailedPageReloadsOnceAndAFailedResourceNot() {
        WebView wvContent = open(new Intent().putExtra("url", "https://example.org/page")).findViewById(R.id.wvContent);
        WebViewClient client = shadowOf(wvContent).getWebViewClient();
        client.onReceivedError(wvContent, request(false), null);
        assertEquals(0, shadowOf(wvContent).getReloadInvocations());
        // Two main-frame failures in a row give a single reload, so only one retry is allowed.
        client.onReceivedError(wvContent, request(true), null);
        client.onReceivedError(wvContent, request(true), null);
        assertEquals(1, shadowOf(wvContent).getReloadInvocations());
    }

    @Test
    public void noExtrasShowsErrorAndCloses() {
        // An empty intent carries neither url nor title.
        WebViewActivity activity = open(new Intent());
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
