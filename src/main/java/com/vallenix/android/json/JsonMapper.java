/*
 * Converts org.json objects to beans through one shared Gson instance, and rewraps Gson parse
 * failures as DecodeResponseException so callers handle a single error type.
 */
package com.vallenix.android.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vallenix.android.common.exception.DecodeResponseException;

import org.json.JSONObject;

/**
 * JSON <-> bean mapping with Gson; JSON keys are the field names.
 */
public class JsonMapper {
    private static final Gson GSON = new Gson();

    public static Gson getDeserializer() {
        return GSON;
    }

    public static <T> T parseJsonObject(JSONObject json, Class<T> cls) throws DecodeResponseException {
        try {
            // The JSONObject is written back to text and reparsed; a field that is absent from the
            // JSON keeps its Java default value.
            return GSON.fromJson(json.toString(), cls);
        } catch (JsonParseException e) {
            throw new DecodeResponseException(e);
        }
    }
}
