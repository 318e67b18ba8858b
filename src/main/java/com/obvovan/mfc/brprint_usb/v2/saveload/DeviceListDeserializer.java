/*
 * Loads saved devices into an existing DeviceList rather than a new one. It first sets the default
 * device, then merges the INSTANCE array into the list by UUID. Stub and no-device defaults come
 * from the DeviceFactory, while other devices are built through the context and so through
 * whatever DeviceBase adapters are registered.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceFactory;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceList;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.StubDevice;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

class DeviceListDeserializer implements JsonDeserializer<DeviceList> {

    /**
     * The same list object is changed and returned on every call, so a second load merges into
     * what the first one left.
     */
    private final DeviceList deviceList;

    private DeviceFactory deviceFactory;

    DeviceListDeserializer(DeviceList deviceList, DeviceFactory deviceFactory) {
        this.deviceList = deviceList;
        this.deviceFactory = deviceFactory;
    }

    @Override
    public DeviceList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject deviceListJson = json.getAsJsonObject();
        JsonElement defaultJson = deviceListJson.get("DEFAULT");
        JsonElement cNameJson = deviceListJson.get("CLASSNAME");
        // CLASSNAME must be present; a missing key gives null here and getAsString then throws
        // NullPointerException.
        String cName = cNameJson.getAsString();
        //保存時はNoDeviceやStubDeviceがシリアライズされないようにしているので
        //読み込み時に判別して直接インスタンスを生成する
        DeviceBase defaultDevice;
        if (StubDevice.class.getSimpleName().equals(cName)) {
            defaultDevice = deviceFactory.getStubDevice();
        } else if (NoDevice.class.getSimpleName().equals(cName)) {
            defaultDevice = deviceFactory.getNoDevice();
        } else {
            // When DEFAULT is absent, defaultJson is null and the context returns null, so the
            // list's current default is kept.
            defaultDevice = context.deserialize(defaultJson, DeviceBase.class);
        }
        if (defaultDevice != null) {
            deviceList.setDefault(defaultDevice);
        }
        JsonElement childrenJson = deviceListJson.get("INSTANCE");
        ArrayList<DeviceBase> children = context.deserialize(childrenJson, new TypeToken<ArrayList<DeviceBase>>() { }.getType());
        if (children != null) {
            for (DeviceBase device : children) {
                // Merge by UUID: a device whose UUID is already listed replaces that entry at the
                // same index, and a new UUID is appended. For example, [A,B] loaded with [B',C]
                // becomes [A,B',C].
                int index = deviceList.indexOfUuid(device.getUuid());
                if (index < 0) {
                    deviceList.add(device);
                } else {
                    deviceList.set(index, device);
                }
            }
        }
        return deviceList;
    }

}
