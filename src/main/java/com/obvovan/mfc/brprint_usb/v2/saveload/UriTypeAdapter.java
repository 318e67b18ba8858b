/*
 * Stores an Android Uri as its string form and parses it back with Uri.parse, so Uri fields
 * round-trip as plain JSON strings in the device and function files.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * {@link Uri} 用のシリアライザ/デシリアライザ。
 */
class UriTypeAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri> {
    public static final UriTypeAdapter SELF = new UriTypeAdapter();

    @Override
    public Uri deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Expects a JSON primitive; getAsJsonPrimitive throws IllegalStateException when given an
        // object or an array.
        return Uri.parse(json.getAsJsonPrimitive().getAsString());
    }

    @Override
    public JsonElement serialize(final Uri src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
