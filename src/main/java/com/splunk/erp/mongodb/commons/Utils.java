/*
 * Static helpers that read optional parameters from a Jackson JSON tree, count occurrences of a
 * character, and turn a numeric timestamp string into a MongoDB query value. The tree returned by
 * createJsonNodeFromStream is the kind of node the parameter getters read.
 */
package com.splunk.erp.mongodb.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.bson.types.ObjectId;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class Utils {

    public static String getStringParameter(JsonNode json, String param) {
        JsonNode node = json.get(param);
        // A missing key yields null, so callers must handle absence.
        if (node != null) {
            return node.getValueAsText();
        }
        return null;
    }

    public static boolean getBooleanParameter(JsonNode json, String param, boolean defaultVal) {
        JsonNode node = json.get(param);
        if (node != null) {
            // A present value that cannot be read as a boolean also falls back to defaultVal.
            return node.getValueAsBoolean(defaultVal);
        }
        return defaultVal;
    }

    public static int getCharacterCount(String s, char ch) {
        int count = 0;
        // A null string throws NullPointerException.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ch) {
                count++;
            }
        }
        return count;
    }

    // Converts a seconds-based timestamp string into an ObjectId, a Date or an epoch int,
    // depending on the format; otherwise the original string is returned.
    public static Object getTimestampObject(String fieldName, String timestampString, String timestampFormat) {
        Object timestampObject = timestampString;
        // Fractional seconds are truncated: "1400000000.75" becomes 1400000000. Non-numeric input
        // throws NumberFormatException, even when no format below matches.
        int timestampInt = (int) Double.parseDouble(timestampString);
        if (fieldName.equalsIgnoreCase("_id") && timestampFormat.equalsIgnoreCase("objectid")) {
            // With machine and counter zero, this is the lowest id for that second.
            timestampObject = ObjectId.createFromLegacyFormat(timestampInt, 0, 0);
        } else if (timestampFormat.equalsIgnoreCase("date")) {
            // The long literal keeps the product from overflowing int: 1400000000 × 1000 exceeds
            // the int range.
            timestampObject = new java.util.Date(timestampInt * 1000L);
        } else if (timestampFormat.equalsIgnoreCase("epoch")) {
            timestampObject = timestampInt;
        }
        return timestampObject;
    }

    // Parses only the first line of the stream as JSON.
    public static JsonNode createJsonNodeFromStream(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String input = br.readLine();
        // Closing the reader also closes the caller's stream.
        br.close();
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(input);
    }
}
