/*
 * Checks that the service started with the app deletes cache rows whose expiry lies more than
 * thirty days in the past and keeps rows that expired more recently.
 */
package de.prisario.ceasy.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import de.prisario.ceasy.AppTestCase;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseResponseCleanerServiceTest extends AppTestCase {

    @Test
    public void theCleanerStartedWithTheAppDeletesRowsExpiredBeyondThirtyDays() {
        Application app = RuntimeEnvironment.getApplication();
        CacheManager cache = CacheManager.getInstance(app);
        // One row expired 40 days ago and one 10 days ago, on either side of the thirty-day limit.
        for (int days : new int[]{40, 10}) {
            CacheEntry entry = new CacheEntry("https://www.example.org/expired" + days);
            entry.setExpires(new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).toString());
            cache.store(entry);
        }

        // getNextStartedService returns the intent that Application.onCreate passed to
        // startService, which proves the service starts with the app. The service is then created
        // and its start command is run with start id 1.
        Robolectric.buildService(DatabaseResponseCleanerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Runs the work posted to the main looper, so the clean-up is done before the lookups.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(cache.getCachedResponse(Uri.parse("https://www.example.org/expired40")));
        assertNotNull(cache.getCachedResponse(Uri.parse("https://www.example.org/expired10")));
    }
}
