/*
 * Base class for the Robolectric tests. It runs AsyncTasks inline so that background work ends
 * inside the calling test. It serves canned HTTP responses from a local server that counts
 * requests per path, and stores entries straight into the app's cache. It starts MainActivity the
 * way the launcher does and builds WebResourceRequests to feed the web client. After each test it
 * stops the server and clears the static instances of CacheManager, AppConfig and
 * LocalBroadcastManager by reflection. The next test therefore gets a freshly read config and a
 * new cache manager, and no receivers are left over from earlier activities.
 */
package de.prisario.ceasy;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import de.prisario.ceasy.cache.CacheEntry;
import de.prisario.ceasy.cache.CacheManager;
import de.prisario.ceasy.jubebalingen.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests: the app's singletons live on in Robolectric's sandbox, so each test drops them.
 */
public abstract class AppTestCase {

    protected HttpServer server;
    /**
     * Counts requests per registered path. The server's handler thread writes it while the test
     * thread reads it, hence the concurrent map. A path that was never requested has no key, so
     * get returns null, not zero.
     */
    protected final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work then runs on the calling thread, so a fetch or import has finished before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void dropSingletons() throws Exception {
        if (server != null) {
            // A delay of 0 stops the server at once instead of waiting for exchanges still in
            // progress.
            server.stop(0);
        }
        drop(CacheManager.class, "instance");
        drop(AppConfig.class, "instance");
        // Clearing this instance also drops all receivers that earlier activities and tests
        // registered.
        drop(LocalBroadcastManager.class, "mInstance");
    }

    private static void drop(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private and static, so access is opened first and null is passed as the
        // target object.
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * serves body under path on 127.0.0.1 with the status and the header name/value pairs, counting hits
     * @return the URL of path
     */
    protected String serve(String path, int status, String body, String... headers) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port. The server is created once per test and
            // shared by all later serve calls.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each call adds one context. Serving the same path twice in one test is rejected by
        // HttpServer, since a context for that path already exists.
        server.createContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            // headers must hold name/value pairs in turn. For example, "Content-Type", "text/html"
            // adds one header.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The announced length is the UTF-8 byte count, which differs from the string length
            // for non-ASCII text.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Returns the loopback base with the chosen port, followed by path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * stores a response with the header name/value pairs in the app's cache
     */
    protected static void store(String url, int status, String body, String... headers) {
        CacheEntry entry = new CacheEntry(url);
        entry.setStatus(status);
        entry.setBody(body.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < headers.length; i += 2) {
            entry.getHeaders().put(headers[i], headers[i + 1]);
        }
        // Stores through the same CacheManager instance the activity uses, so the web client sees
        // the entry without any network access.
        CacheManager.getInstance(RuntimeEnvironment.getApplication()).store(entry);
    }

    /**
     * starts MainActivity as the launcher does, with the url extra when url is not null
     */
    protected static MainActivity startApp(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        // setup() runs create, start and resume, so the receivers are registered and the cache is
        // started before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * a request for the url as the WebView hands it to shouldInterceptRequest
     */
    public static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        // The request always claims to be a main-frame request without redirect or gesture. The
        // headers map is returned as given, which lets tests pass flags such as hitforcereloadurl.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
