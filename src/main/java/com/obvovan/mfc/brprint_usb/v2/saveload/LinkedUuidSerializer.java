/*
 * Writes any UUIDInterface as a bare JSON string of its UUID instead of its fields;
 * SaveLoadUtility registers it for the whole DeviceBase hierarchy so functions store device links,
 * which LinkedDeviceDeserializer resolves on load.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.UUIDInterface;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * JSONデータ内にある {@link DeviceBase}へのリンク名({@link UUID})に書き込むためのシリアライザ。
 *
 */
class LinkedUuidSerializer implements JsonSerializer<UUIDInterface> {
    /** シングルトン */
    public static final LinkedUuidSerializer SELF = new LinkedUuidSerializer();

    @Override
    public JsonElement serialize(final UUIDInterface src, final Type typeOfSrc, final JsonSerializationContext context) {
        final UUID uuid = src.getUuid();
        return new JsonPrimitive(uuid.toString());
    }
}
