/*
 * Stores cached HTTP responses in one SQLite table named responses, keyed by url, inside a
 * database file called cache. writeResponses runs a whole list in one transaction and can skip
 * rows whose stored expiry is later. findResponse rebuilds a CacheEntry from a row and turns the
 * headers blob back into a map with Java deserialization. Expiry is kept as the text of a
 * Timestamp, and both setExpires on read and the text comparison in deleteExpired depend on that
 * form.
 */
package de.prisario.ceasy.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import app.logging.AppLogger;

public class CacheDatabase extends SQLiteOpenHelper {
    /**
     * Absolute path of the database file; CacheManager writes the bundled database copy straight
     * to this path.
     */
    public final String databasePath;

    public CacheDatabase(Context context) {
        super(context, "cache", null, 1);

        databasePath = context.getDatabasePath("cache").toString();

        // Opening and closing once lets SQLiteOpenHelper run onCreate or onUpgrade now, so the
        // table exists before any other call.
        SQLiteDatabase db = getReadableDatabase();
        db.close();
    }

    /**
     * With updateOnly set, an entry is skipped when the row already stored for its url expires
     * later than the entry; otherwise each entry replaces any row with the same url. All rows
     * commit together, or none do if anything throws.
     */
    public void writeResponses(List<CacheEntry> cacheItems, boolean updateOnly) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(
                "REPLACE INTO responses (url, encoding, expires, status, headers, response) VALUES (?, ?, ?, ?, ?, ?)");

        db.beginTransaction();
        try {
            for (final CacheEntry ci : cacheItems) {
                if (updateOnly) {
                    // This lookup runs on the same thread inside the open transaction, so it also
                    // sees rows written earlier from the same list.
                    CacheEntry existing = findResponse(ci.getUrl());
                    if (existing != null && existing.getExpires().after(ci.getExpires())) {
                        continue;
                    }
                }

                // Clearing first matters because encoding and body are bound only when present; a
                // null leaves the column NULL instead of the previous entry's value.
                stmt.clearBindings();
                stmt.bindString(1, ci.getUrl());

                if (ci.getEncoding() != null) {
                    stmt.bindString(2, ci.getEncoding());
                }

                // Timestamp.toString gives text in the form yyyy-mm-dd hh:mm:ss.fffffffff, which
                // Timestamp.valueOf in setExpires reads back.
                stmt.bindString(3, ci.getExpires().toString());
                stmt.bindLong(4, ci.getStatus());
                stmt.bindBlob(5, ci.serializeHeaders());

                if (ci.getBody() != null) {
                    stmt.bindBlob(6, ci.getBody());
                }

                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Removes rows whose expiry text sorts at or before the date retentionDays ago and returns how
     * many went. For 30 the clause is expires <= date('now', '-30 day'), compared as text. Any
     * SQLiteException is logged and counted as 0.
     */
    int deleteExpired(int retentionDays) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            String where = "expires <= date('now', '-" + retentionDays + " day')";
            return db.delete("responses", where, new String[]{});

        } catch (SQLiteException e) {
            AppLogger.error(e, "Error while cleaning outdated responses");
            return 0;
        }
    }

    public boolean deleteByUrl(String url) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            // True only when a row with exactly this url existed and was removed.
            return db.delete("responses", "url = ?", new String[]{url}) > 0;
        } catch (SQLiteException e) {
            AppLogger.error(e, "Error while deleting response %s", url);
            return false;
        }
    }

    public void saveResponses(List<CacheEntry> cacheItems) {
        writeResponses(cacheItems, false);
    }

    /**
     * Returns null when no row matches or when any step, including reading the headers blob,
     * throws; the cursor is closed on every path.
     */
    public CacheEntry findResponse(String url) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT url, encoding, expires, status, headers, response FROM responses WHERE url = ?";
            cursor = db.rawQuery(sql, new String[]{url});

            if (cursor != null && cursor.moveToFirst()) {
                CacheEntry cacheItem = new CacheEntry();
                cacheItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                cacheItem.setEncoding(cursor.getString(cursor.getColumnIndex("encoding")));
                cacheItem.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                cacheItem.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                cacheItem.setBody(cursor.getBlob(cursor.getColumnIndex("response")));

                // deserialize headers
                ObjectInputStream objectInputStream =
                        new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("headers"))));
                // Any failure here, such as an empty or unreadable headers blob, ends in the catch
                // below, and the method returns null.
                Map<String, String> headers = (Map<String, String>) objectInputStream.readObject();
                cacheItem.setHeaders(headers);

                return cacheItem;
            }
        } catch (Exception e) {
            AppLogger.error(e, "Cache item cannot retrieved from database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS responses " +
                "(" +
                "url TEXT," +
                "encoding TEXT," +
                "expires DATETIME," +
                "status INTEGER," +
                "headers BLOB," +
                "response BLOB," +
                "PRIMARY KEY(url)" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every cached response and starts with an empty table.
        db.execSQL("DROP TABLE IF EXISTS responses");
        onCreate(db);
    }
}
