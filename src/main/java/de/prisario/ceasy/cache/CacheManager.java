/*
 * Runs the app's response cache. It decides from configured rules which URLs are cached and for
 * how long, and stores and fetches entries through one CacheDatabase. That database is filled from
 * two sources: on first start the bundled database file is copied over the database path, and
 * later, when a config update announces a newer cache archive, the archive is downloaded on a
 * background task and streamed in by batches. Progress and completion go out as local broadcasts,
 * and registerReceiver must be called for archive updates to be noticed.
 */
package de.prisario.ceasy.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.prisario.ceasy.AppConfig;
import de.prisario.ceasy.BuildConfig;
import de.prisario.ceasy.jubebalingen.R;
import de.prisario.ceasy.util.JsonOrderSorter;
import de.prisario.ceasy.util.RulePatternMatcher;
import de.prisario.ceasy.util.UserAgentProvider;
import org.apache.commons.io.IOUtils;
import app.logging.AppLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    /**
     * Single shared instance; it keeps the context passed on the first getInstance call.
     */
    private static CacheManager instance;
    private Context context;
    protected CacheDatabase database;

    /**
     * Static, so one receiver object serves every registration. It expects the intent extras
     * previousConfig and config as JSON text, each holding cacheArchive.created in yyyy-MM-dd
     * HH:mm:ss form.
     */
    private static BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date previousConfigDate;
            Date configDate;

            try {
                JSONObject previousConfig = new JSONObject(intent.getStringExtra("previousConfig"));
                JSONObject config = new JSONObject(intent.getStringExtra("config"));

                JSONObject previousCacheArchive = previousConfig.getJSONObject("cacheArchive");
                JSONObject cacheArchive = config.getJSONObject("cacheArchive");
                previousConfigDate = format.parse(previousCacheArchive.getString("created"));
                configDate = format.parse(cacheArchive.getString("created"));
            } catch (JSONException | ParseException e) {
                AppLogger.error(e, "Error while comparing the cache archive dates");
                return;
            }

            // Only a strictly newer created date triggers a fetch, and only when the build enables
            // archive updates. The broadcast goes out once the download task is started, before
            // its import has run.
            if (configDate.after(previousConfigDate) && BuildConfig.CACHE_ARCHIVE_UPDATES) {
                CacheManager.getInstance(context).onArchiveUpdated();
                Intent archiveUpdateIntent = new Intent("UpdatedCacheArchiveAvailable");
                LocalBroadcastManager.getInstance(context).sendBroadcast(archiveUpdateIntent);
            }
        }
    };

    protected CacheManager(Context context) {
        this.context = context;
        database = new CacheDatabase(context);
    }

    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }

        return instance;
    }

    public void onArchiveUpdated() {
        fetchArchive();
    }

    /**
     * Saves one entry, replacing any row with the same url without checking expiry; database
     * errors are dropped silently.
     */
    public void store(CacheEntry response) {
        List<CacheEntry> items = new ArrayList<>();
        items.add(response);

        try {
            database.saveResponses(items);
        } catch (SQLiteException e) {
        }
    }

    /**
     * CacheBootFinished is sent after the first-run copy, which runs synchronously on the calling
     * thread.
     */
    public void start() {
        this.initializeIfNeeded(context);

        Intent bootFinishedIntent = new Intent("CacheBootFinished");
        LocalBroadcastManager.getInstance(context).sendBroadcast(bootFinishedIntent);
    }

    /**
     * The isInitial flag is cleared even when the copy failed, because copyDatabaseFromAssets
     * catches its own errors, so the copy is attempted only once while these preferences persist.
     */
    protected void initializeIfNeeded(Context context) {
        if (!isInitialized()) {
            copyDatabaseFromAssets();

            SharedPreferences settings = context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isInitial", false);
            editor.apply();
        }
    }

    public boolean removeCachedResponse(Uri uri) {
        return database.deleteByUrl(uri.toString());
    }

    /**
     * A cached 404 is removed from the database but still returned to this caller; a later lookup
     * for the same uri gets null.
     */
    public CacheEntry getCachedResponse(Uri uri) {
        CacheEntry response = database.findResponse(uri.toString());

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
            removeCachedResponse(uri);
        }

        return response;
    }

    /**
     * Rules are tried in the order JsonOrderSorter gives. The first one whose pattern is found
     * anywhere in the uri text (find, not a full match) and that matches none of its except
     * patterns is returned, with its group object added under groupInfo. Returns null when nothing
     * matches.
     */
    public JSONObject findMatchingRule(Uri uri) {
        AppConfig config = AppConfig.getInstance(context);
        JSONObject rules = (JSONObject) config.get("cache", "rules");
        JSONObject groups = (JSONObject) config.get("cache", "groups");

        List<JSONObject> sortedRules = JsonOrderSorter.toSortedList(rules);

        for (JSONObject rule : sortedRules) {
            try {
                Pattern pattern = Pattern.compile(rule.getString("pattern"));
                Matcher matcher = pattern.matcher(uri.toString());

                if (matcher.find()) {
                    // A rule with no except array, or one naming a group absent from groups,
                    // throws JSONException here and is skipped, since org.json getters throw on
                    // missing keys.
                    if (!RulePatternMatcher.matchesAnyPattern(rule.getJSONArray("except"), uri.toString())) {
                        JSONObject group = (JSONObject) groups.get(rule.getString("group"));

                        if (group != null) {
                            // This writes into the rule object itself, so callers read the group's
                            // settings from the returned rule.
                            rule.put("groupInfo", group);
                        }

                        return rule;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns seconds: defaultCacheTTL unless the matching rule's group defines ttl. With no
     * groupInfo or no ttl, the JSONException is caught and the default stays.
     */
    public int getTtl(Uri uri) {
        AppConfig config = AppConfig.getInstance(context);
        int ttl = config.getInt("cache", "defaultCacheTTL");

        JSONObject rule = findMatchingRule(uri);

        if (rule != null) {
            try {
                if (rule.get("groupInfo") != null) {
                    JSONObject groupInfo = (JSONObject) rule.get("groupInfo");
                    ttl = groupInfo.getInt("ttl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ttl;
    }

    /**
     * Streams a JSON array of objects with url, status, response (Base64 text) and headers,
     * without loading the whole input into memory. Each entry's expiry is the archive's created
     * time plus its rule's TTL, not the import time; if created cannot be parsed, the current time
     * is used.
     */
    public void importArchive(InputStream inputStream) {
        List<CacheEntry> entries = new ArrayList<>();

        JsonReader reader = null;

        AppConfig appConfig = AppConfig.getInstance(context);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date configDate = new Date();

        try {
            configDate = format.parse(appConfig.getString("cacheArchive", "created"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            reader.beginArray();

            while (reader.hasNext()) {
                String url = null;
                int status = 0;
                byte[] responseBody = null;
                Map<String, String> headers = new HashMap<>();

                reader.beginObject();

                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "url":
                            url = reader.nextString();
                            break;

                        case "status":
                            status = reader.nextInt();
                            break;

                        case "response":
                            // The Base64 text is kept as bytes here and decoded by
                            // setBodyFromBase64 below.
                            responseBody = reader.nextString().getBytes();
                            break;

                        case "headers":
                            try {
                                reader.beginObject();

                                while (reader.hasNext()) {
                                    headers.put(reader.nextName(), reader.nextString());
                                }

                                reader.endObject();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                reader.skipValue();
                            }
                            break;

                        default:
                            reader.skipValue();
                            break;
                    }
                }

                reader.endObject();

                CacheEntry entry = new CacheEntry(url);

                Uri uri = Uri.parse(url);
                int ttl = getTtl(uri);

                // For example, a TTL of 86400 puts the expiry 86,400,000 ms, one day, after the
                // archive's created time.
                long time = configDate.getTime() + (ttl * 1000L);
                Timestamp expire = new Timestamp(time);
                entry.setExpires(expire.toString());

                entry.setStatus(status);

                if (responseBody != null && responseBody.length > 0) {
                    entry.setBodyFromBase64(responseBody);
                }

                entry.setHeaders(headers);

                entries.add(entry);

                // Every 30 entries are written with updateOnly set, so a stored row that expires
                // later than the archive entry is kept.
                if (entries.size() >= 30) {
                    database.writeResponses(entries, true);
                    entries.clear();
                }
            }

            reader.endArray();
        } catch (IOException | IllegalStateException | SQLiteException e) {
            AppLogger.error(e, "Error while importing cache archive!");
        } finally {
            if (reader != null) {
                IOUtils.closeQuietly(reader);
            }
        }

        try {
            // The final partial batch goes through saveResponses, which replaces rows without the
            // expiry check used for full batches.
            database.saveResponses(entries);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Overwrites the database file in place with the raw resource R.raw.cache in 1 KB chunks; a
     * missing resource is only logged as a warning.
     */
    public void copyDatabaseFromAssets() {
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.cache);
             InputStream inputStream = afd.createInputStream();
             OutputStream output = new FileOutputStream(database.databasePath)) {

            int total = 0;
            int count;
            float progress = 0f;

            long totalLength = afd.getLength();

            byte[] buffer = new byte[1024];

            while ((count = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, count);

                // Progress is measured before the current chunk is added to total, so it lags by
                // one chunk. A broadcast is sent each time it has grown by more than 0.05 since
                // the last one: with a 100,000-byte file the first goes out on the sixth read,
                // when total is 5,120.
                float curProgress = (float) total / totalLength;

                if ((0.05 + progress) < curProgress) {
                    Intent progressIntent = new Intent("CacheImportProgress");
                    progressIntent.putExtra("progress", curProgress);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);

                    progress = curProgress;
                }

                total += count;
            }

            output.flush();
        } catch (IOException e) {
            AppLogger.error(e, "Error while importing cache database!");
        } catch (Resources.NotFoundException e) {
            AppLogger.warn("Missing cache database in app package. Ignore!");
        }
    }

    public void registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(
                configReceiver,
                new IntentFilter("onConfigDidUpdate")
        );
    }

    /**
     * Says only that a caching rule applies to the uri, not that a response is stored for it.
     */
    public boolean isCached(Uri uri) {
        return findMatchingRule(uri) != null;
    }

    public boolean isInitialized() {
        SharedPreferences settings = context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install counts as not initialized until
        // initializeIfNeeded stores false.
        return !settings.getBoolean("isInitial", true);
    }

    /**
     * Blocks on the network and the import, so it runs on the background task. HttpURLConnection's
     * getInputStream throws IOException for error statuses, which lands in the catch.
     */
    void downloadArchive(URL url) {
        try {
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("User-Agent", UserAgentProvider.userAgent());

            InputStream inputStream = httpConn.getInputStream();

            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                this.importArchive(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the started task, or null when no archive url is configured or the url is malformed;
     * MalformedURLException is an IOException.
     */
    public AsyncTask<URL, Void, Void> fetchArchive() {
        AppConfig appConfig = AppConfig.getInstance(context);
        String url = appConfig.getString("cacheArchive", "url");

        if (url != null) {
            try {
                URL archiveUrl = new URL(url);
                return new ArchiveDownloadTask().execute(archiveUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private class ArchiveDownloadTask extends AsyncTask<URL, Void, Void> {
        @Override
        protected Void doInBackground(URL... params) {
            // Only the first URL passed to execute is used.
            URL url = params[0];
            CacheManager.this.downloadArchive(url);
            return null;
        }
    }
}
