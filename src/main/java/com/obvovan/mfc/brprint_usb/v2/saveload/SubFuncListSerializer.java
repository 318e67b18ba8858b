/*
 * Writes a sub-function list as a JSON array of its members' UUIDs instead of nested function
 * objects, the form SubFuncListDeserializer reads back by looking each UUID up in the loaded
 * FuncList.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SubFuncBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * {@link SubFuncBase.SubFuncList} のためのシリアライザ(チェーンなFuncからのリンク)
 */
class SubFuncListSerializer implements JsonSerializer<SubFuncBase.SubFuncList> {

    /** singleton */
    public static final SubFuncListSerializer SELF = new SubFuncListSerializer();

    @Override
    public JsonElement serialize(final SubFuncBase.SubFuncList src, final Type typeOfSrc, final JsonSerializationContext context) {
        final JsonArray result = new JsonArray();
        for (final FuncBase subFunc : src) {
            // Serializing the UUID through the context lets Gson's built-in UUID handling produce
            // the string.
            result.add(context.serialize(subFunc.getUuid()));
        }

        return result;
    }
}
