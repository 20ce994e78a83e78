/*
 * Holds one cached HTTP response: url, status, encoding, headers, body bytes and an expiry time.
 * CacheDatabase reads its fields to write a row and fills a fresh instance through the setters
 * when reading one back, with headers carried as a Java-serialized map.
 */
package de.prisario.ceasy.cache;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CacheEntry {
    protected String encoding;
    protected Map<String, String> headers = new HashMap<>();
    /**
     * A new entry expires at the moment it is created unless an expiry is set later.
     */
    protected Timestamp expires = new Timestamp(System.currentTimeMillis());
    protected byte[] body;
    protected int status;
    protected String url;

    public CacheEntry() {
    }

    /**
     * Drops parameters after the first semicolon, so text/html; charset=utf-8 gives text/html;
     * returns null when no Content-Type header exists.
     */
    public String getContentType() {
        String contentType = getHeader("Content-Type");
        if (contentType != null && contentType.contains(";")) {
            contentType = contentType.split(";")[0].trim();
        }

        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public Timestamp getExpires() {
        return expires;
    }

    public String getHeader(String key) {
        // Header names are case-insensitive: servers send "Content-Type", "Content-type" or "content-type".
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // When the same name occurs with different casing, the first match in the map's
            // iteration order wins.
            if (key.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public Map<String, String> getHeaders() {
        // A null key is removed from the stored map itself before the map is handed out.
        headers.remove(null);
        return headers;
    }

    /**
     * Returns an empty array when serialization fails; findResponse then cannot read that row's
     * headers and returns null for it.
     */
    public byte[] serializeHeaders() {
        ObjectOutput out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(headers);
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }

        return bos.toByteArray();
    }

    public byte[] getBody() {
        return body;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The argument is Base64 text as bytes; the decoded bytes become the body.
     */
    public void setBodyFromBase64(byte[] body) {
        setBody(Base64.decode(body, Base64.DEFAULT));
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setExpires(String expires) {
        // Expects the timestamp text form yyyy-mm-dd hh:mm:ss with optional fraction;
        // Timestamp.valueOf throws IllegalArgumentException otherwise.
        this.expires = Timestamp.valueOf(expires);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setExpiresInSeconds(int ttl) {
        // Multiplying by 1000L keeps the sum in long arithmetic; a ttl of 3600 sets expiry
        // 3,600,000 ms from now.
        this.expires = new Timestamp(System.currentTimeMillis() + (ttl * 1000L));
    }

    public void readBody(InputStream inputStream) throws IOException {
        // Reads the stream to its end; closing it is left to the caller.
        setBody(IOUtils.toByteArray(inputStream));
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CacheEntry(String url) {
        setUrl(url);
    }
}
