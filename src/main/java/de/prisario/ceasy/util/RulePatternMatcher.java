/*
 * Tells whether a URL matches any regular expression in a JSON array of rule objects, each holding
 * a "pattern" string; the first hit in array order ends the search.
 */
package de.prisario.ceasy.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class RulePatternMatcher
 */
public class RulePatternMatcher {

    /**
     * checks all patterns for the url and returns true, if a match was found
     * @param patterns the patterns to validate the url against (JSONArray with pattern)
     * @param uri url string to check against the pattern
     * @return true, if a pattern matches
     */
    public static boolean matchesAnyPattern(JSONArray patterns, String uri) {
        for (int i = 0; i < patterns.length(); i++) {
            try {
                // Patterns are compiled anew on each call; a rule that is not an object or lacks
                // "pattern" is logged and skipped.
                Pattern pattern = Pattern.compile(patterns.getJSONObject(i).getString("pattern"));
                Matcher matcher = pattern.matcher(uri);
                // find() matches anywhere in the URL, so an unanchored pattern also hits longer
                // URLs.
                if (matcher.find()) {
                    // pattern matched
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
