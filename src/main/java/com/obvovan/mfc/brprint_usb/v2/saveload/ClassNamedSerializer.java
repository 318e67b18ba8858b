/*
 * Wraps any object as {CLASSNAME: simple class name, INSTANCE: its normal serialization}, the
 * shape that ClassNamedDeserializer and ElementClassMap read back. SELF is a shared instance with
 * no state.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ClassNamedSerializer implements JsonSerializer<Object> {

    public static final ClassNamedSerializer SELF = new ClassNamedSerializer();

    @Override
    public JsonElement serialize(Object obj, Type type, JsonSerializationContext context) {
        JsonObject objJson = new JsonObject();
        // Only the simple name is stored, with no package, so on load it must match an
        // ElementClassMap key exactly.
        String clssName = obj.getClass().getSimpleName();
        objJson.addProperty("CLASSNAME", clssName);
        final JsonElement element = context.serialize(obj);
        objJson.add("INSTANCE", element);
        return objJson;
    }

}
