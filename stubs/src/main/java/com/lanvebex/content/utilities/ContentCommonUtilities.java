// Stand-in for the PLM platform: JSON helpers of the content services.
package com.lanvebex.content.utilities;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import matrix.db.Context;

public class ContentCommonUtilities {

    /** Malformed text throws jakarta.json's JsonException. */
    public static JsonObject readJsonObjectFromString(Context ctx, String text) {
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            return reader.readObject();
        }
    }
}
