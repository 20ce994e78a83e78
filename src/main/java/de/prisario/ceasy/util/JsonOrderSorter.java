/*
 * Turns the object-valued members of a JSONObject into a list ordered by each member's integer
 * "order" field, smallest first. Keys are walked once, and members that are not objects are
 * skipped. The list is then sorted in place and returned.
 */
package de.prisario.ceasy.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class JsonOrderSorter sorts the given JSON Objects by their "order" field
 */
public class JsonOrderSorter {

    /**
     * Sorts the JSONObjects contained in the given JSONObject based on their value "order" and returns a List with the sorted JSONObjects
     * @param json
     * @return List sorted by the "order" field
     */
    static public List<JSONObject> toSortedList(final JSONObject json) {
        // A fresh list is returned on every path, so null input or a key-less object gives an
        // empty list rather than null.
        List<JSONObject> asList = new LinkedList<JSONObject>();
        if (json == null) {
            return asList;
        }

        Iterator<String> keys = json.keys();
        if (keys == null) {
            return asList;
        }

        while (keys.hasNext()) {
            try {
                // getJSONObject throws for a member that is not an object; that member is only
                // logged and left out, so the list can be shorter than the key count.
                asList.add(json.getJSONObject(keys.next()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Collections.sort is stable, so items that compare as equal keep their relative position
        // from the key walk.
        Collections.sort(asList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject item1, JSONObject item2) {
                        try {
                            // Example: orders 3 and 1 give 1, so the second item sorts first; a
                            // missing or non-numeric "order" throws, and the pair is treated as
                            // equal.
                            if (item1.getInt("order") > item2.getInt("order")) {
                                return 1;
                            } else if (item1.getInt("order") < item2.getInt("order")) {
                                return -1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
        });

        return asList;
    }

}
