/*
 * Checks MainActivity end to end against the bundled config. At start the cache is initialized and
 * bundled entries are present, and the WebView loads the start URL or the given url extra. Page
 * events switch the refresh indicator, and a pull is blocked while the page can scroll up. App
 * commands reload, fetch the archive or are logged as unknown. A web error ends in the config's
 * no-connection dialog.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.prisario.ceasy.jubebalingen.R;
import de.prisario.ceasy.web.WebViewSwipeRefreshLayout;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    @Test
    public void startCopiesTheBundledCacheAndLoadsTheStartUrl() {
        // Without a url extra, the config's start URL is loaded once the cache's boot broadcast
        // has arrived.
        MainActivity activity = startApp(null);

        assertTrue(activity.getCache().isInitialized());
        // The test stores nothing, so this entry can only come from the bundled cache copied at
        // start.
        assertNotNull(activity.getCache().getCachedResponse(Uri.parse("https://www.example.org/app/error/noConnection")));
        assertEquals("https://www.example.org/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("https://www.example.org/second", shadowOf(webView(startApp("https://www.example.org/second"))).getLastLoadedUrl());
    }

    @Test
    public void pageLoadSwitchesTheRefreshIndicatorAndThePullWaitsForTheTop() {
        MainActivity activity = startApp(null);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebViewSwipeRefreshLayout layout = activity.findViewById(R.id.swipeLayout);

        client.onPageStarted(webView, "https://www.example.org/", null);
        assertTrue(layout.isRefreshing());
        client.onPageFinished(webView, "https://www.example.org/");
        assertFalse(layout.isRefreshing());

        // The plain Robolectric WebView reports that it cannot scroll up, so a pull may refresh.
        // The replacement claims it can scroll in the negative, upward direction, which must block
        // the pull.
        assertFalse(layout.canChildScrollUp());
        layout.setWebView(new WebView(activity) {
            @Override
            public boolean canScrollVertically(int direction) {
                return direction < 0;
            }
        });
        assertTrue(layout.canChildScrollUp());
    }

    @Test
    public void appCommandsReloadUpdateTheCacheOrAreLoggedAsUnknown() throws Exception {
        MainActivity activity = startApp(null);
        // Points the live config section at the local server. Only the in-memory config changes,
        // and dropSingletons discards it after the test.
        AppConfig.getInstance(activity).getSection("cacheArchive").put("url", serve("/archive.json", 200, "[]"));

        activity.handleAppCommand("reload", Uri.parse("ceasy://reload"));
        // The first page came through loadUrl, so only the command's reload is counted.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        activity.handleAppCommand("updateCache", Uri.parse("ceasy://updateCache"));
        // AsyncTasks run inline, so the archive request has been counted by the time fetchArchive
        // returns.
        assertEquals(1, (int) hits.get("/archive.json"));

        activity.handleAppCommand("fly", Uri.parse("ceasy://fly"));
        // The whole URI of the unknown command must appear in a message under the app's log tag.
        assertTrue(ShadowLog.getLogsForTag("ceasy").stream().anyMatch(log -> log.msg.contains("ceasy://fly")));
    }

    @Test
    public void mainFrameErrorShowsTheNoConnectionDialog() {
        MainActivity activity = startApp(null);
        WebView webView = webView(activity);
        // A host lookup failure, as the WebView reports it when the device is offline.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("https://www.example.org/", "GET", new HashMap<>()), error);
        // The error arrives as a local broadcast, which is delivered only when the main looper
        // runs. Only after idle() does the dialog exist.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Both texts come from the noConnectionDialog section of the bundled config.
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        assertEquals("The page cannot be loaded without an internet connection.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
