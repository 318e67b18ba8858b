/*
 * Resolves a device reference stored as a UUID back to the DeviceBase instance held in the list
 * given at construction, so loaded functions point at the already loaded devices rather than at
 * new copies.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceList;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * JSONデータ内にある {@link DeviceBase}へのリンク名({@link UUID})を解析し、データ本体を参照(リンク)するためのデシリアライザ。
 *
 */
class LinkedDeviceDeserializer implements JsonDeserializer<DeviceBase> {
    /**
     * Must already hold the loaded devices before any function data is read through this
     * deserializer.
     */
    private final DeviceList deviceList;

    public LinkedDeviceDeserializer(final DeviceList deviceList) {
        this.deviceList = deviceList;
    }
    @Override
    public DeviceBase deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final UUID uuid = context.deserialize(json, UUID.class);
        return this.deviceList.get(uuid);
    }
}
