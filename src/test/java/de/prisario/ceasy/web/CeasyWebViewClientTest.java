/*
 * Drives the web client that MainActivity installs, calling its callbacks as the WebView would. It
 * covers link routing to mail, phone, app commands, other targets or the system. It checks caching
 * of GET responses online and serving them offline, with stored redirects followed and error pages
 * as the last resort. Further tests cover fallbacks when a fetch fails, pass-through of other
 * methods and proxy requests, forced reloads, HTTP authentication by rule, and an early load error
 * on old SDK levels. @Before starts a fresh activity for every test.
 */
package de.prisario.ceasy.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.prisario.ceasy.AppTestCase;
import de.prisario.ceasy.MainActivity;
import de.prisario.ceasy.cache.CacheManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CeasyWebViewClientTest extends AppTestCase {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private CacheManager cache;

    @Before
    public void startTheApp() {
        // Started without a url extra. The client comes from the WebView's shadow, and the cache
        // from the activity.
        activity = startApp(null);
        webView = webView(activity);
        client = shadowOf(webView).getWebViewClient();
        cache = activity.getCache();
    }

    private WebResourceResponse intercept(String url, String method, Map<String, String> headers) {
        return client.shouldInterceptRequest(webView, request(url, method, headers));
    }

    /**
     * the body that the response delivers; read first, as the client loads the response on demand
     */
    private static String body(WebResourceResponse response) throws IOException {
        return IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
    }

    private static void goOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkState.isConnected returns false, and the client then
        // treats requests as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }

    @Test
    public void linksAreRoutedToMailPhoneCommandsTargetsOrTheSystem() {
        ShadowActivity shadowActivity = shadowOf(activity);

        // mail links start an ACTION_SENDTO activity and phone links start ACTION_DIAL. Both
        // return true, so the WebView does not load them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowActivity.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+49301234"));
        assertEquals(Intent.ACTION_DIAL, shadowActivity.getNextStartedActivity().getAction());
        // App-command links go to handleAppCommand, here as one reload.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ceasy://reload"));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A URL that the targets rules match opens a new MainActivity with that target's name and
        // the URL as extras, as openInTarget builds them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example.org/cart"));
        Intent target = shadowActivity.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("shop", target.getStringExtra("targetName"));
        assertEquals("https://shop.example.org/cart", target.getStringExtra("url"));

        // A URL outside the app's sites is handed to the system with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example.com/"));
        assertEquals(Intent.ACTION_VIEW, shadowActivity.getNextStartedActivity().getAction());

        int[] errorCode = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errorCode[0] = intent.getIntExtra("errorCode", 0);
            }
        }, new IntentFilter("onWebViewError"));
        // checkActivities(true) makes startActivity fail when no activity can handle the intent.
        // The client still returns true and broadcasts onWebViewError with errorCode 9998 instead
        // of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example.com/"));
        // Local broadcasts are delivered through the main looper, so it must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9998, errorCode[0]);

        errorCode[0] = 0;
        // A mail link with no mail app installed takes the same error path.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9998, errorCode[0]);

        // A page of the start site is not taken over; false lets the WebView load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.org/page"));
    }

    @Test
    public void getRequestsAreCachedOnlineAndServedOfflineWithErrorPagesAsLastResort() throws IOException {
        // The header carries a charset parameter, and the response's MIME type must be text/html
        // alone.
        String url = serve("/page.html", 200, "<p>online</p>", "Content-Type", "text/html; charset=utf-8");

        WebResourceResponse online = intercept(url, "GET", new HashMap<>());
        assertEquals("<p>online</p>", body(online));
        assertEquals("text/html", online.getMimeType());

        // Offline, the same URL is answered from the cache, and the server has still seen only one
        // request.
        goOffline();
        assertEquals("<p>online</p>", body(intercept(url, "GET", new HashMap<>())));
        assertEquals(1, (int) hits.get("/page.html"));

        // A cached 301 whose Location points to a cached page is followed, and the target's body
        // is delivered.
        store("https://www.example.org/new", 200, "<p>moved here</p>");
        store("https://www.example.org/old", 301, "", "Location", "https://www.example.org/new");
        assertEquals("<p>moved here</p>", body(intercept("https://www.example.org/old", "GET", new HashMap<>())));

        // An uncached page of the start site gets a page with an Offline heading. An uncached URL
        // of another host gets the no-connection page with status 404 instead.
        assertTrue(body(intercept("https://www.example.org/missing", "GET", new HashMap<>())).contains("<h1>Offline</h1>"));

        WebResourceResponse fallback = intercept(url.replace("page.html", "missing.html"), "GET", new HashMap<>());
        assertEquals("<h1>No connection</h1><p>The page cannot be loaded without an internet connection.</p>", body(fallback));
        assertEquals(404, fallback.getStatusCode());
    }

    @Test
    public void failedFetchesOfACachedUrlFallBackToTheCacheOrTheErrorPage() throws IOException {
        String closed;
        // Binds a free port and closes it again, which leaves a URL where connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        store(closed + "/page.html", 200, "<p>old</p>");
        // The failed fetch falls back to the stored copy, even when force reload is requested.
        assertEquals("<p>old</p>", body(intercept(closed + "/page.html", "GET", new HashMap<>())));
        assertEquals("<p>old</p>", body(intercept(closed + "/page.html", "GET", Map.of("hitforcereloadurl", "true"))));
        // With no stored copy, the failure yields the no-connection page.
        assertTrue(body(intercept(closed + "/missing.html", "GET", new HashMap<>())).contains("<h1>No connection</h1>"));

        String url = serve("/broken.html", 500, "<p>server error</p>");
        // A server error is passed on with its own status and body; it is not replaced by the
        // cache or an error page.
        WebResourceResponse error = intercept(url, "GET", new HashMap<>());
        assertEquals("<p>server error</p>", body(error));
        assertEquals(500, error.getStatusCode());
    }

    @Test
    public void otherMethodsAndProxyRequestsPassThrough() {
        // null lets the WebView load the request itself. A POST is never intercepted, even with
        // force reload, and the hitproxyrequest header exempts a GET.
        assertNull(intercept("https://www.example.org/form", "POST", new HashMap<>()));
        assertNull(intercept("https://www.example.org/form", "POST", Map.of("hitforcereloadurl", "true")));
        assertNull(intercept("https://www.example.org/page", "GET", Map.of("hitproxyrequest", "true")));
    }

    @Test
    public void forceReloadFetchesACachedUrlAnew() throws IOException {
        String url = serve("/page.html", 200, "<p>new</p>");
        store(url, 200, "<p>old</p>");

        // With hitforcereloadurl the stored copy is skipped. The server's body is returned, and it
        // also replaces the cached body.
        assertEquals("<p>new</p>", body(intercept(url, "GET", Map.of("hitforcereloadurl", "true"))));
        assertEquals("<p>new</p>", new String(cache.getCachedResponse(Uri.parse(url)).getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void httpAuthenticationUsesTheCredentialsOfTheMatchingRule() {
        // Records what the client passed to the handler: the user and password, or "cancelled".
        String[] given = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }

            @Override
            public void cancel() {
                given[0] = "cancelled";
            }
        };

        // Credentials are given only when both the started page and the asking host fit a rule. A
        // page with no rule, or a host other than the page's, leads to cancel.
        client.onPageStarted(webView, "https://intern.example.org/", null);
        client.onReceivedHttpAuthRequest(webView, handler, "intern.example.org", "intern");
        assertArrayEquals(new String[]{"intern", "intern-password"}, given);

        client.onPageStarted(webView, "https://www.example.org/", null);
        client.onReceivedHttpAuthRequest(webView, handler, "www.example.org", "intern");
        assertEquals("cancelled", given[0]);

        // Reset, so that the last case shows its own cancel.
        given[0] = null;
        client.onPageStarted(webView, "https://intern.example.org/", null);
        client.onReceivedHttpAuthRequest(webView, handler, "other.example.com", "intern");
        assertEquals("cancelled", given[0]);
    }

    @Test
    public void aLoadErrorBeforeTheFirstPageIsNoCrashBeforeAndroidM() {
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an SDK level below M for the deprecated four-argument onReceivedError, on a
        // WebView that has loaded no page. The test passes if no exception escapes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            client.onReceivedError(new WebView(activity), -2, "host lookup", "https://www.example.org/");
        } finally {
            // Restores the real level, so that later code in the same sandbox sees it again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
