/*
 * Reads the {CLASSNAME, INSTANCE} wrapper that ClassNamedSerializer writes, picks the concrete
 * class from an ElementClassMap by that name, and lets the context fill the object. The builder
 * constructor has to run before the Gson is created, because it registers the given instance
 * creator for every mapped class. Gson then gets those objects from the creator and fills their
 * fields itself.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;

class ClassNamedDeserializer<T> implements JsonDeserializer<T> {


    interface ClassNamedDeserializerInterface {
        ElementClassMap getClassMap();
    }

    private static final String TAG = "ClassNamedDeserializer";

    private final ElementClassMap classMap;

    public <A extends ClassNamedDeserializerInterface & InstanceCreator<?>> ClassNamedDeserializer(GsonBuilder builder, A ic) {
        this(ic.getClassMap());
        for(Map.Entry<String,Class<?>> cl:classMap.entrySet()){
            builder.registerTypeAdapter(cl.getValue(),ic);
        }
    }

    public ClassNamedDeserializer(ElementClassMap classMap) {
        this.classMap = classMap;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = json.getAsJsonObject();
        // Input missing either key is rejected before any class lookup, so a plain serialized
        // object can't be read through this path.
        if (!(obj.has("CLASSNAME") && obj.has("INSTANCE"))) {
            throw new JsonParseException("key not found CLASSNAME or INSTANCE " + obj);
        }
        final JsonPrimitive className = obj.get("CLASSNAME").getAsJsonPrimitive();
        Log.d(TAG, "deserialize " + typeOfT + " CLASSNAME=" + className);

        // The JsonElement overload of ElementClassMap.get throws JsonParseException for a name
        // that isn't in the map, so clazz is never null below.
        final Class<?> clazz = classMap.get(className);
        final JsonElement value = obj.get("INSTANCE");
        Object valueObj = context.deserialize(value, clazz);
        // Exact class equality is required: a null result, or a creator that returns a subclass,
        // makes the load fail instead of returning some other type.
        if (valueObj == null || !clazz.equals(valueObj.getClass())) {
            throw new JsonParseException("wrong instance " + value);
        }
        // This cast is unchecked, so it doesn't verify the object against the caller's T at this
        // point.
        return (T) valueObj;
    }

}
