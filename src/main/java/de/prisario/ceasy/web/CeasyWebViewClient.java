/*
 * Drives the app's WebView: it routes links to mail, dialer, app commands, other targets or the
 * system, reports main-frame load failures and unhandled links as local broadcasts, and answers
 * HTTP auth from configured credential rules. When BuildConfig.CACHE_ENABLED is set, cached GET
 * requests are served through CachingResponse. onPageStarted records currentUrl, which the
 * broadcasts and auth handling read, and onPageFinished clears forceReload. A CachingResponse
 * waits until the WebView first reads it, then calls fetchWithCache. That method fetches via
 * fetchNewVersion and fetchAndCache, stores 1xx–3xx results in the CacheManager, and falls back to
 * the stored copy, a cached no-connection page or a generated HTML page.
 */
package de.prisario.ceasy.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.prisario.ceasy.AppConfig;
import de.prisario.ceasy.Application;
import de.prisario.ceasy.BuildConfig;
import de.prisario.ceasy.MainActivity;
import de.prisario.ceasy.NetworkState;
import de.prisario.ceasy.cache.CacheEntry;
import de.prisario.ceasy.cache.CacheManager;
import de.prisario.ceasy.util.UserAgentProvider;
import app.logging.AppLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class CeasyWebViewClient
 */
public class CeasyWebViewClient extends WebViewClient {

    private MainActivity activity;
    private AppConfig config;
    /**
     * Volatile because shouldInterceptRequest sets it on a WebView background thread while
     * onPageFinished clears it on the UI thread; while true, every cached GET is revalidated
     * against the network.
     */
    private volatile boolean forceReload = false;
    /**
     * URL of the page most recently started, read by error broadcasts and HTTP auth; null until
     * the first onPageStarted.
     */
    private String currentUrl;

    /**
     * WebViewClient for cEasy App
     * @param activity
     */
    public CeasyWebViewClient(MainActivity activity) {
        this.activity = activity;
        // Config is fetched once through the application context and reused for link targets, auth
        // rules and the error page text.
        this.config = AppConfig.getInstance(this.activity.getApplicationContext());
    }

    /**
     * sends an error broadcast with error code over the LocalBroadcastManager
     * @param url
     * @param errorCode
     */
    private void sendErrorBroadcast(String url, int errorCode) {
        // Receivers get the failing URL, the page URL at that moment, and the code, which is
        // either a WebView error code or 9998 from startActivityOrReportError.
        Intent intent = new Intent("onWebViewError");
        intent.putExtra("url", url);
        intent.putExtra("currentUrl", this.currentUrl);
        intent.putExtra("errorCode", errorCode);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * fetches a new version of the requested url and store it in the given cache
     *
     * @param request        current request
     * @param cache          cache instance to use
     * @param skipTimeout    should we set a timeout?
     * @return the new version, or null if the fetch failed
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static CacheEntry fetchNewVersion(WebResourceRequest request, CacheManager cache, boolean skipTimeout) {
        Uri url = request.getUrl();
        AppLogger.info("fetch new version of: %s (timeout %b)", url.toString(), skipTimeout);

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();
            urlConnection.setRequestMethod(request.getMethod());
            urlConnection.setUseCaches(false);
            // With skipTimeout false the fetch gives up after 2 s to connect or 4 s to read,
            // raising SocketTimeoutException; with true the connection keeps its default,
            // unbounded timeouts.
            if (!skipTimeout) {
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(4000);
            }

            // The WebView's own request headers are copied first so the two settings below
            // override any header of the same name.
            final Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (final Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            urlConnection.setRequestProperty("User-Agent", UserAgentProvider.userAgent());
            // Marks requests made here; shouldInterceptRequest passes any request carrying this
            // header, under its lowercase key, straight to default loading.
            urlConnection.setRequestProperty("HitProxyRequest", "true");

            // Any other IOException, such as an unreachable host, is printed and turned into null,
            // which callers read as a failed fetch.
            return fetchAndCache(urlConnection, cache);
        } catch (SocketTimeoutException e) {
            AppLogger.warn("response caching failed due to timeout");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * fetch the response stored at the connection instance and cache it to the cache store
     * @param urlConnection     connection instance
     * @param cache             cache instance to store the response to
     * @return
     * @throws IOException
     */
    private static CacheEntry fetchAndCache(HttpURLConnection urlConnection, CacheManager cache)
            throws IOException {
        String url = urlConnection.getURL().toString();
        CacheEntry response = new CacheEntry(url);
        response.setStatus(urlConnection.getResponseCode());
        // Statuses of 400 and up are read from the error stream because getInputStream throws for
        // them; the body is kept either way.
        response.readBody(new BufferedInputStream(response.getStatus() < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
        // Expiry comes from the CacheManager's per-URL TTL, not from response headers.
        response.setExpiresInSeconds(cache.getTtl(Uri.parse(url)));
        // String.valueOf turns a missing content type into "null", which cannot match, so the
        // encoding stays null. Example: "text/html; charset=UTF-8" yields "UTF-8".
        Matcher charset = Pattern.compile("(?i)charset=([^;\\s]+)").matcher(String.valueOf(urlConnection.getContentType()));
        response.setEncoding(charset.find() ? charset.group(1) : null);

        Map<String, String> headers = new HashMap<>();
        // Only one value per name survives, since getHeaderField returns the last value of a
        // repeated header.
        for (final String headerName : urlConnection.getHeaderFields().keySet()) {
            headers.put(headerName, urlConnection.getHeaderField(headerName));
        }
        response.setHeaders(headers);

        // Only 1xx–3xx responses are stored; 4xx and 5xx are still returned so callers can deliver
        // them.
        if (response.getStatus() >= 100 && response.getStatus() < 400) {
            cache.store(response);
        }

        return response;
    }

    /**
     * @param url
     * @return user and password HashMap with values, if a authentication configuration matched the given url
     */
    private HashMap<String, String> getCredentials(String url) {
        // Rules come from the "rules" array of the "authentification" section and are tried in
        // order.
        JSONArray credentialRules = (JSONArray) config.get("authentification", "rules");
        for (int i = 0; i < credentialRules.length(); i++) {
            try {
                JSONObject credentialRule = credentialRules.getJSONObject(i);

                // no match - check next rule
                Pattern pattern = Pattern.compile(credentialRule.getString("pattern"));
                Matcher matcher = pattern.matcher(url);
                if (!matcher.find()) {
                    continue;
                }

                HashMap<String, String> credentials = new HashMap<String, String>();
                // The rule's "useCredentials" name selects a string-array resource named
                // "credentials_" plus that name; getIdentifier returns 0 when none exists, so such
                // a rule is skipped and later rules still get a chance.
                int useCredentials = activity.getResources().getIdentifier(
                        "credentials_" + credentialRule.getString("useCredentials"),
                        "array",
                        activity.getApplicationInfo().packageName);

                if (useCredentials > 0) {
                    String[] credentialData = activity.getResources().getStringArray(useCredentials);
                    // Item 0 of the resource array is the user, item 1 the password.
                    credentials.put("user", credentialData[0]);
                    credentials.put("password", credentialData[1]);
                    return credentials;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null means no rule both matched the URL and pointed to an existing resource.
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Ends a force-reload phase, so later cached requests go back to the normal cache workflow
        // with short timeouts.
        this.forceReload = false;

        activity.onPageLoadFinished();

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recorded before the activity is notified, so error broadcasts and auth challenges during
        // this load refer to this page.
        this.currentUrl = url;

        activity.onPageLoadStarted();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        AppLogger.info("url: " + request.getUrl().toString() + " - error: " + error.getErrorCode() + " - " + error.getDescription() + " - main frame? " + request.isForMainFrame());
        // Subresource failures are only logged; only a main-frame failure stops the load and is
        // broadcast.
        if (request.isForMainFrame()) {
            view.stopLoading();
            sendErrorBroadcast(request.getUrl().toString(), error.getErrorCode());
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // On M and later the request-based overload handles errors, so this one acts only on older
        // devices, where comparing with view.getUrl() stands in for the main-frame check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppLogger.info("deprecated | url: " + failingUrl + " - error: " + errorCode + " - " + description);
            if (failingUrl.equals(view.getUrl())) {
                view.stopLoading();
                sendErrorBroadcast(failingUrl, errorCode);
            }
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        HashMap<String, String> credentials = getCredentials(this.currentUrl);
        // Credentials are chosen by the page URL, not by the challenging host, and are sent only
        // when the challenge comes from that page's own host; otherwise default handling applies.
        if (credentials != null && host.equals(Uri.parse(this.currentUrl).getHost())) {
            handler.proceed(credentials.get("user"), credentials.get("password"));
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The URL-only variant adds nothing; caching happens only in the request-based overload.
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads share one routing path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Looked up before the scheme checks but used only for links that are not mailto, tel or
        // ceasy.
        String targetName = config.getTargetName(uri);

        if (url.startsWith("mailto:")) {
            startActivityOrReportError(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), url);
            return true;
        }

        if (url.startsWith("tel:")) {
            startActivityOrReportError(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), url);
            return true;
        }

        // App commands pass the host part as the command name, plus the full Uri, to the activity.
        if (uri.getScheme().equals("ceasy")) {
            activity.handleAppCommand(uri.getHost(), uri);
            return true;
        }

        // A link configured for a different target opens there and this load stops; "_DEFAULT_"
        // and the activity's own target stay in this view.
        if (targetName != null && !targetName.equals("_DEFAULT_") && !targetName.equals(activity.getTargetName())) {
            view.stopLoading();
            MainActivity.openInTarget(targetName, url, view.getContext());
            return true;
        }

        // A link with no configured target leaves the app and goes to whatever system app handles
        // ACTION_VIEW.
        if (targetName == null) {
            AppLogger.info("Weitergabe URL an System: %s", url);
            startActivityOrReportError(new Intent(Intent.ACTION_VIEW, uri), url);
            return true;
        }
        // The remaining links, for this or the default target, load in this WebView.
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * starts the activity for the url's intent, or sends error 9998 if no app handles it
     * @param intent
     * @param url
     */
    private void startActivityOrReportError(Intent intent, String url) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            // No installed app can take the intent, so the failure goes out through the same error
            // broadcast as load errors.
            sendErrorBroadcast(url, 9998);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        AppLogger.info("BEGIN: should intercept %s", request.getUrl().toString());

        // With caching off at build time, every request takes the default network path.
        if (!BuildConfig.CACHE_ENABLED) {
            return super.shouldInterceptRequest(view, request);
        }

        CacheManager cache = activity.getCache();
        NetworkState network = Application.getNetworkState();
        Uri url = request.getUrl();

        // Requests already carrying the proxy marker are not intercepted; the key is checked in
        // lowercase only.
        if (request.getRequestHeaders() != null && request.getRequestHeaders().containsKey("HitProxyRequest".toLowerCase())) {
            return super.shouldInterceptRequest(view, request);
        }

        // handle force reload
        if (network.isConnected() && cache.isCached(url) && request.getMethod().toUpperCase().equals("GET")
                && (forceReload || (request.getRequestHeaders() != null && request.getRequestHeaders().containsKey("HitForceReloadUrl".toLowerCase())))) {
            // Reached for a connected, cached GET when a force reload is already running or the
            // request carries the hitforcereloadurl header.
            AppLogger.info("force reload url request");
            // Setting the flag makes every following cached GET of this page load revalidate too,
            // until onPageFinished clears it.
            forceReload = true;

            // return custom cache handler with revalidate option
            return new CachingResponse(this, request, network, cache, config.getSection("noConnectionDialog"), true);
        }

        // handle only GET requests
        if (!request.getMethod().toUpperCase().equals("GET")) {
            // Non-GET requests are never served from or written to the cache.
            return super.shouldInterceptRequest(view, request);
        }

        // Only URLs that already have a cache entry get a CachingResponse; uncached ones load
        // normally and are not stored by this path.
        if (cache.isCached(url)) {
            AppLogger.info("END: should intercept %s", request.getUrl().toString());
            return new CachingResponse(this, request, network, cache, config.getSection("noConnectionDialog"));
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * delegate wrapper for caching requests and error handling (no network connection)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class CachingResponse extends WebResourceResponse {

        WebResourceRequest request;
        CacheManager cache;
        JSONObject errorPage;
        /**
         * When true, the first load fetches fresh without timeouts before falling back to the
         * cache workflow.
         */
        boolean revalidate = false;
        /**
         * Set after the first load attempt, whether or not it succeeded, so later reads return the
         * stored result without fetching again.
         */
        boolean dataLoaded = false;

        /**
         * new CachingResponse wrapper instance
         * @param client
         * @param request
         * @param network
         * @param cache
         * @param errorPage
         */
        CachingResponse(CeasyWebViewClient client, WebResourceRequest request, NetworkState network, CacheManager cache, JSONObject errorPage) {
            // Starts with empty type and encoding and no data; loadResponse fills in the real
            // values on first access.
            super("", "", null);
            this.request = request;
            this.cache = cache;
            this.errorPage = errorPage;
        }

        /**
         * new CachingResponse wrapper instance with reload option
         * @param client
         * @param request
         * @param network
         * @param cache
         * @param errorPage
         * @param revalidate
         */
        CachingResponse(CeasyWebViewClient client, WebResourceRequest request, NetworkState network, CacheManager cache, JSONObject errorPage, boolean revalidate) {
            this(client, request, network, cache, errorPage);
            this.revalidate = revalidate;
        }

        /**
         * prepares and loads the response data to deliver it to the ViewClient
         */
        private void loadResponse() {
            WebResourceResponse response = null;
            try {
                if (revalidate) {
                    // Fetches without timeouts; toWebResponse turns a failed fetch or a status
                    // below 100 into null.
                    response = toWebResponse(fetchNewVersion(request, cache, true));
                }
                // a failed revalidation falls back to the cache
                if (response == null) {
                    response = fetchWithCache(request);
                }
            } catch (IOException e) {
            }

            // If nothing was loaded, the response keeps its empty constructor values.
            if (response != null) {
                try {
                    AppLogger.info("Response: get data " + request.getUrl().toString() + " / " + response.getStatusCode() + " / " + response.getReasonPhrase() + " / " + response.getResponseHeaders());
                    // WebResourceResponse throws IllegalArgumentException for status codes it does
                    // not accept; it is caught here, and the setters after the throwing one are
                    // then skipped.
                    setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
                    setData(response.getData());
                    setEncoding(response.getEncoding());
                    setMimeType(response.getMimeType());
                    setResponseHeaders(response.getResponseHeaders());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            dataLoaded = true;
        }

        /**
         * converts a CacheEntry object to a WebResourceResponse one
         * @param response
         * @return WebResourceResponse
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private WebResourceResponse toWebResponse(final CacheEntry response) {
            // A null entry means the fetch failed; returning null lets callers fall back.
            if (response == null) return null;

            ByteArrayInputStream data = null;
            byte[] responseBody = response.getBody();
            if (responseBody != null) {
                data = new ByteArrayInputStream(responseBody);
            }

            // check for redirects
            if (response.getStatus() >= 300 && response.getStatus() <= 399) {
                // A 3xx status cannot be handed to the WebView as a response, so the Location
                // target is fetched as a plain GET through fetchWithCache and its result is
                // delivered instead; a chain of redirects repeats this recursively.
                final String redirectTo = response.getHeader("Location");
                AppLogger.info("Redirect request from " + response.getUrl() + " to url: " + redirectTo);

                try {
                    return fetchWithCache(new WebResourceRequest() {
                        @Override
                        public Uri getUrl() {
                            return Uri.parse(redirectTo);
                        }

                        @Override
                        public boolean isForMainFrame() {
                            // The synthetic request counts as main-frame and has no headers;
                            // fetchNewVersion skips the header copy when they are null.
                            return true;
                        }

                        @Override
                        public boolean isRedirect() {
                            return false;
                        }

                        @Override
                        public boolean hasGesture() {
                            return false;
                        }

                        @Override
                        public String getMethod() {
                            return "GET";
                        }

                        @Override
                        public Map<String, String> getRequestHeaders() {
                            return null;
                        }
                    });
                } catch (IOException e) {
                    // A failed redirect fetch yields null, the same as any other failed fetch.
                    return null;
                }
            }

            // A status below 100 yields null; every other status is delivered with the reason
            // phrase "OK", so a 404 goes out as 404 "OK".
            return response.getStatus() < 100 ? null
                    : new WebResourceResponse(response.getContentType(), response.getEncoding(), response.getStatus(), "OK", response.getHeaders(), data);
        }

        /**
         * fetch response from cache / network and store the data
         * @param request
         * @return WebResourceResponse
         * @throws IOException
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private WebResourceResponse fetchWithCache(final WebResourceRequest request)
                throws IOException {
            Uri url = request.getUrl();
            String urlString = url.toString();

            AppLogger.info("handle cache workflow: %s", urlString);

            // The cached entry is read before any network attempt because it decides the timeout
            // and serves as the fallback.
            CacheEntry response = this.cache.getCachedResponse(url);
            if (Application.getNetworkState().isConnected()) {
                AppLogger.info("Connected: %s", urlString);

                if (response == null) {
                    AppLogger.info("no cached response: %s", urlString);
                }

                // allow timeout, if contents are already in the cache
                CacheEntry newResponse = fetchNewVersion(request, this.cache, response == null);
                if (newResponse != null) {
                    // A fresh response wins even with a 4xx or 5xx status, which is delivered but
                    // not stored.
                    response = newResponse;
                } else if (response != null) {
                    AppLogger.warn("Cache fallback due to connection errors: %s", urlString);
                }
            } else {
                AppLogger.info("no connection: %s", urlString);
            }

            // Covers a fresh response, an offline cache hit, and a cache fallback after a failed
            // fetch.
            if (response != null) {
                AppLogger.info("deliver cached response: %s", urlString);
                return toWebResponse(response);
            }

            // deliver no connection page from cache
            url = Uri.parse(url.getScheme() + "://" + url.getHost() + "/" + "app/error/noConnection");
            response = this.cache.getCachedResponse(url);
            if (response != null) {
                return toWebResponse(response);
            }

            // Deliver fallback error-page
            AppLogger.info("deliver fallback error page");
            // optString yields an empty string for a missing headline or body, so the page still
            // renders.
            String content = "<h1>" + this.errorPage.optString("headline") + "</h1>"
                    + "<p>" + this.errorPage.optString("body") + "</p>";
            ByteArrayInputStream inputStreamData = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            // The generated page is sent as a 404 with an empty header map.
            return new WebResourceResponse("text/html", "UTF-8", HttpURLConnection.HTTP_NOT_FOUND, "Not Found", new HashMap<String, String>(), inputStreamData);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public InputStream getData() {
            // The first read triggers loading, so the network and cache work happens when the
            // WebView consumes the body, not inside shouldInterceptRequest.
            if (!dataLoaded) {
                loadResponse();
            }
            return super.getData();
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            // Headers may be requested before data; whichever read comes first starts the load.
            if (!dataLoaded) {
                loadResponse();
            }
            return super.getResponseHeaders();
        }
    }
}
