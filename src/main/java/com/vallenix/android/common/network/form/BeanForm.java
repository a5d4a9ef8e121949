/*
 * Turns a bean into form parameters by converting it to a JSON tree and adding each top-level
 * primitive member as a string.
 */
package com.vallenix.android.common.network.form;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vallenix.android.json.JsonMapper;

import java.util.Map;

/**
 * A form holding the fields of a bean: one parameter per non-null field, named as in its JSON.
 */
public class BeanForm extends BaseForm {
    public BeanForm(Object bean) {
        JsonObject json = JsonMapper.getDeserializer().toJsonTree(bean).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Nested objects, arrays and JSON nulls are not primitives, so they add no parameter.
            if (entry.getValue().isJsonPrimitive()) {
                addParam(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
