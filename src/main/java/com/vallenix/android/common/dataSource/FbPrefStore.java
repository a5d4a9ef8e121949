/*
 * Persists values in two private SharedPreferences files, one common and one for the user, and
 * stores objects as JSON text through JsonMapper's serializer. The typed getters and setters
 * forward to getJsonValue and innerSaveJson, which take the file as a parameter. Each call fetches
 * that file again from FbApplication's instance, so the store caches nothing itself. A missing key
 * reads back as null, and writing null deletes the key instead of storing anything.
 */
package com.vallenix.android.common.dataSource;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;
import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.exception.JsonException;
import com.vallenix.android.json.JsonMapper;

/**
 * SharedPreferences store: a common file and a separate user file, values as strings or JSON.
 * The preferences are fetched from the current application on every call.
 */
public class FbPrefStore {
    private static final String PREF_COMMON = "fb.common";
    // Not named after the login identity: reading the login user goes through this file.
    private static final String PREF_USER = "fb.user";

    /**
     * Protected, so a subclass can pass it to innerSaveJson and write JSON into the common file,
     * which has no setter of its own here.
     */
    protected SharedPreferences commonPreference() {
        return FbApplication.getInstance().getSharedPreferences(PREF_COMMON, Context.MODE_PRIVATE);
    }

    private SharedPreferences userPreference() {
        return FbApplication.getInstance().getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
    }

    /**
     * @return null when the key is absent
     */
    protected <T> T getJsonValueFromUser(String key, Class<T> cls) throws JsonException {
        return getJsonValue(userPreference(), key, cls);
    }

    /**
     * A null value removes the key.
     */
    protected void setJsonToUser(String key, Object value) {
        innerSaveJson(userPreference(), key, value);
    }

    /**
     * @return null when the key is absent
     */
    protected <T> T getJsonValueFromCommon(String key, Class<T> cls) throws JsonException {
        return getJsonValue(commonPreference(), key, cls);
    }

    /**
     * Stores value as JSON; a null value removes the key.
     */
    protected void innerSaveJson(SharedPreferences pref, String key, Object value) {
        // commit writes synchronously before returning, so a read straight after this call sees
        // the new value or the removal.
        SharedPreferences.Editor editor = pref.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, JsonMapper.getDeserializer().toJson(value));
        }
        editor.commit();
    }

    private <T> T getJsonValue(SharedPreferences pref, String key, Class<T> cls) throws JsonException {
        String json = pref.getString(key, null);
        if (json == null) {
            return null;
        }
        // A parse failure becomes the checked JsonException, which is why every JSON getter
        // declares it; the stored text is left in place.
        try {
            return JsonMapper.getDeserializer().fromJson(json, cls);
        } catch (JsonParseException e) {
            throw new JsonException(e);
        }
    }
}
