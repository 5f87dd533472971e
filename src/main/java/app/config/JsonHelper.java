/*
 * Static helpers that compare, intersect and convert org.json arrays of strings.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonHelper {
    public static boolean firstEquals(JSONArray input, String compareTo) throws JSONException {
        // An empty array gives false rather than an exception.
        if (input.length() > 0) {
            String first = input.getString(0);
            return first.equals(compareTo);
        }
        return false;
    }

    /**
     * Keeps array1's order and duplicates; each item is kept when array2 contains it anywhere.
     */
    public static JSONArray intersect(JSONArray array1, JSONArray array2) throws JSONException {
        JSONArray result = new JSONArray();
        Map<String, String> array2Map = new HashMap<String, String>();

        // Create a lookup map from array2
        for (int i = 0; i < array2.length(); i++) {
            array2Map.put(array2.getString(i), "");
        }

        // Only include items from array1 that exist in array2
        for (int i = 0; i < array1.length(); i++) {
            String value = array1.getString(i);
            if (array2Map.containsKey(value)) {
                result.put(value);
            }
        }

        return result;
    }

    public static List parseStringList(String jsonArrayStr) {
        try {
            JSONArray array = new JSONArray(jsonArrayStr);
            return(jsonArrayToList(array));
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Unparseable text gives an empty list instead of an exception.
        return new ArrayList();
    }

    public static List jsonArrayToList(JSONArray array) {
        List returnList = new ArrayList();
        // A null array gives an empty list, and a failure on an element returns the items read
        // before it.
        if(array == null) return returnList;
        try {
            for(int i=0; i < array.length(); i++) {
                returnList.add(array.getString(i));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return returnList;

    }
}
