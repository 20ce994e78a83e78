/*
 * Exercises CacheManager and CacheEntry directly on the application's shared cache. It covers
 * importing a downloaded archive, and fetching and announcing a newer archive only when a config
 * update has a later creation stamp. It also checks which caching rule and TTL a URL gets, how
 * expiry and content type are worked out, and how stored rows come back from the database.
 */
package de.prisario.ceasy.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.prisario.ceasy.AppConfig;
import de.prisario.ceasy.AppTestCase;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object per test, after the previous test's dropSingletons, so this
     * is a fresh CacheManager every time.
     */
    private final CacheManager cache = CacheManager.getInstance(app);

    private String bodyOf(String url) {
        // The url must be cached: getCachedResponse returns null for a missing entry, and this
        // line would then throw.
        return new String(cache.getCachedResponse(Uri.parse(url)).getBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void anArchiveIsImportedWithExpiriesFromItsCreationAndKeepsLaterStoredRows() throws Exception {
        // p0 is stored before the import with a far-future expiry, and the archive holds p0 too.
        // The test expects the stored body to remain, so the import must keep rows that are newer
        // than the archive.
        CacheEntry later = new CacheEntry("https://www.example.org/p0");
        later.setExpires("2099-01-01 00:00:00");
        later.setBody("kept".getBytes(StandardCharsets.UTF_8));
        cache.store(later);

        StringBuilder archive = new StringBuilder("[");
        // Builds a JSON array of 30 entries, p0 to p29. Each has status 200, a Content-Type header
        // and its body base64-encoded in "response"; for example, p1 carries the bytes of "page
        // 1".
        for (int i = 0; i < 30; i++) {
            // The comma goes only before elements after the first, which keeps the array valid
            // JSON.
            archive.append(i == 0 ? "" : ",").append("{\"url\": \"https://www.example.org/p").append(i)
                    .append("\", \"status\": 200, \"headers\": {\"Content-Type\": \"text/html\"}, \"response\": \"")
                    .append(Base64.getEncoder().encodeToString(("page " + i).getBytes(StandardCharsets.UTF_8))).append("\"}");
        }
        AppConfig.getInstance(app).getSection("cacheArchive").put("url", serve("/archive.json", 200, archive.append("]").toString()));
        // get() waits for the import; with the inline executor it has already run.
        cache.fetchArchive().get();

        CacheEntry imported = cache.getCachedResponse(Uri.parse("https://www.example.org/p1"));
        assertEquals("page 1", new String(imported.getBody(), StandardCharsets.UTF_8));
        assertEquals("text/html", imported.getContentType());
        // The expected expiry is a fixed timestamp, not one relative to now. It is therefore
        // derived from the archive's creation stamp in the config rather than from the time of the
        // import.
        assertEquals(Timestamp.valueOf("2026-12-02 00:00:00"), imported.getExpires());
        assertEquals("kept", bodyOf("https://www.example.org/p0"));
    }

    /**
     * Sends the config-update broadcast the manager listens for. The previous and new configs are
     * JSON strings that hold only cacheArchive.created. The main looper is then run, so local
     * delivery happens before the assertions.
     */
    private void sendConfigUpdate(String previousCreated, String created) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("onConfigDidUpdate")
                .putExtra("previousConfig", "{\"cacheArchive\": {\"created\": \"" + previousCreated + "\"}}")
                .putExtra("config", "{\"cacheArchive\": {\"created\": \"" + created + "\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyANewerArchiveInAConfigUpdateIsFetchedAndAnnounced() throws Exception {
        AppConfig.getInstance(app).getSection("cacheArchive").put("url", serve("/archive.json", 200, "[]"));
        int[] announced = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0]++;
            }
        }, new IntentFilter("UpdatedCacheArchiveAvailable"));

        // An equal stamp and an older stamp must neither fetch the archive nor announce it.
        sendConfigUpdate("2026-12-01 00:00:00", "2026-12-01 00:00:00");
        sendConfigUpdate("2026-12-01 00:00:00", "2026-11-01 00:00:00");
        // A path that was never requested has no entry in hits, hence assertNull rather than a
        // check for zero.
        assertNull(hits.get("/archive.json"));
        assertEquals(0, announced[0]);

        // Only a strictly newer stamp fetches the archive once and broadcasts
        // UpdatedCacheArchiveAvailable once.
        sendConfigUpdate("2026-12-01 00:00:00", "2026-12-15 00:00:00");
        assertEquals(1, (int) hits.get("/archive.json"));
        assertEquals(1, announced[0]);
    }

    @Test
    public void rulesAreTriedByTheirOrderAndSkipTheirExceptions() {
        // Rules are tried in config order, and a rule's exceptions make it skip a URL: a
        // stylesheet falls in assets, a plain page in pages, and the admin path matches no rule at
        // all.
        assertEquals("assets", cache.findMatchingRule(Uri.parse("https://www.example.org/style.css")).optString("group"));
        assertEquals("pages", cache.findMatchingRule(Uri.parse("https://www.example.org/page")).optString("group"));
        assertNull(cache.findMatchingRule(Uri.parse("https://www.example.org/admin/users")));
    }

    @Test
    public void theTtlIsTheRuleGroupsOrElseTheDefault() {
        // A URL in the assets group gets 604800 seconds (seven days). A URL that no rule matches
        // gets the default of 3600 seconds (one hour).
        assertEquals(604800, cache.getTtl(Uri.parse("https://www.example.org/style.css")));
        assertEquals(3600, cache.getTtl(Uri.parse("https://other.example.com/")));
    }

    @Test
    public void entriesExpireAfterLongTtlsAndNameTheirContentTypeInAnyCase() {
        CacheEntry entry = new CacheEntry("https://www.example.org/");
        // 3000000 seconds is 3000000000 ms, which is beyond the int range, so the offset must be
        // computed as a long. A wrapped value would fail the check below, which allows a margin of
        // 1000000 ms.
        entry.setExpiresInSeconds(3000000);
        // The header name is lower-case and the value has a charset parameter. getContentType
        // still finds it and returns only the MIME type.
        entry.getHeaders().put("content-type", "text/html; charset=utf-8");

        assertTrue(entry.getExpires().getTime() > System.currentTimeMillis() + 2999000000L);
        assertEquals("text/html", entry.getContentType());
    }

    @Test
    public void storedHeadersSurviveTheDatabaseAndA404IsServedOnce() {
        store("https://www.example.org/page", 200, "page", "Content-Type", "text/html");
        // The header is read back from the stored row, not from the entry object that was passed
        // in.
        assertEquals("text/html", cache.getCachedResponse(Uri.parse("https://www.example.org/page")).getHeader("Content-Type"));

        store("https://www.example.org/gone", 404, "gone");
        // A cached 404 is returned on the first lookup and is no longer found on the second.
        assertNotNull(cache.getCachedResponse(Uri.parse("https://www.example.org/gone")));
        assertNull(cache.getCachedResponse(Uri.parse("https://www.example.org/gone")));
    }
}
