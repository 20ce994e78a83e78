/*
 * Reads a JSON object from the raw config resource once per process and answers lookups by section
 * and key. It also maps a URI to a target name through the ordered regex rules of the "targets"
 * section. If reading or parsing fails, the error is logged and the config stays an empty object,
 * so get and getString then return null.
 */
package de.prisario.ceasy;

import android.content.Context;
import android.net.Uri;

import de.prisario.ceasy.jubebalingen.R;
import org.apache.commons.io.IOUtils;
import app.logging.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class AppConfig holds the app's settings read from res/raw/config.json
 */
public class AppConfig {
    /**
     * Created lazily by getInstance. Tests set it back to null by reflection so that each test
     * reads the resource again.
     */
    private static AppConfig instance;
    protected JSONObject config = new JSONObject();

    protected AppConfig(Context context) {
        try (InputStream inputStream = context.getResources().openRawResource(R.raw.config)) {
            config = new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            AppLogger.error(e, "Error while reading the app config!");
        }
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that the shared instance does not keep alive the
            // activity that first asked for it.
            instance = new AppConfig(context.getApplicationContext());
        }

        return instance;
    }

    public JSONObject getSection(String name) {
        return config.optJSONObject(name);
    }

    /**
     * @return the value of key in section, or null
     */
    public Object get(String section, String key) {
        JSONObject values = getSection(section);
        // A missing section and a missing key both give null, so callers cannot tell them apart.
        return values == null ? null : values.opt(key);
    }

    public int getInt(String section, String key) {
        return getSection(section).optInt(key);
    }

    public String getString(String section, String key) {
        Object value = get(section, key);
        return value == null ? null : value.toString();
    }

    /**
     * @return the target of the first "targets" rule whose pattern is found in the url, or null
     */
    public String getTargetName(Uri uri) {
        JSONArray rules = (JSONArray) get("targets", "rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // find() rather than matches() lets a pattern hit anywhere in the full URL string.
            // Rules are tried in array order, so the first match wins.
            if (Pattern.compile(rule.optString("pattern")).matcher(uri.toString()).find()) {
                return rule.optString("target");
            }
        }
        return null;
    }
}
