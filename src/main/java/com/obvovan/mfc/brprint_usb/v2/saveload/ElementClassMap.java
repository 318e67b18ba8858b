/*
 * Maps simple class names to classes for type-tagged JSON. put(Class) returns the map so calls can
 * be chained and keys each class by its simple name, so a later class with the same simple name
 * replaces an earlier one. The JsonElement lookup rejects null or unknown names with
 * JsonParseException instead of returning null.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.HashMap;

class ElementClassMap extends HashMap<String, Class<?>> {

    /**
     * Because the parameter is a JsonElement, Java picks this overload over HashMap.get(Object)
     * whenever callers pass a JSON value.
     */
    public Class<?> get(JsonElement className) {
        if (className == null) {
            throw new JsonParseException("unknown type=null");
        }
        final String key = className.getAsString();
        if (!super.containsKey(key)) {
            throw new JsonParseException("unknown type=" + className);
        }
        return super.get(key);
    }

    public ElementClassMap put(Class<?> cls) {
        put(cls.getSimpleName(), cls);
        return this;
    }
}
