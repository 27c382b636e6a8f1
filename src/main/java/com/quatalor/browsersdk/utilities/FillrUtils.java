/*
 * Copies a JSON array's entries into a new list of strings, in index order; an empty array gives
 * an empty list.
 */
package com.quatalor.browsersdk.utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FillrUtils {

    /**
     * The array's entries as strings, in order.
     */
    public static List<String> jsonToList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // A JSONException on any entry ends the copy and no list is returned.
            list.add(array.getString(i));
        }
        return list;
    }
}
