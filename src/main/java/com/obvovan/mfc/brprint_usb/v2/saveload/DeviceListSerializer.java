/*
 * Produces the JSON that DeviceListDeserializer reads: the list's own simple class name, the
 * default device serialized as DeviceBase, and the list contents serialized as
 * ArrayList<DeviceBase>. Stub and no-device defaults are left out, and a missing DEFAULT leaves
 * the loaded list's default unchanged.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceList;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.StubDevice;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Writes CLASSNAME, an optional DEFAULT and the device entries under INSTANCE.
 */
class DeviceListSerializer implements JsonSerializer<DeviceList> {

    public static final DeviceListSerializer SELF = new DeviceListSerializer();

    @Override
    public JsonElement serialize(DeviceList deviceList, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject objJson = new JsonObject();
        objJson.addProperty("CLASSNAME", deviceList.getClass().getSimpleName());

        //NoDeviceやStubDeviceは特殊な状態なので保存対象にしない
        Class<?> defaultDeviceCls = deviceList.getDefault().getClass();
        // getClass is called on the default, so the list must always have a non-null default when
        // saved.
        if (!StubDevice.class.equals(defaultDeviceCls) &&
                !NoDevice.class.equals(defaultDeviceCls)) {
            objJson.add("DEFAULT", context.serialize(deviceList.getDefault(), DeviceBase.class));
        }
        // The type token gives the elements the declared type DeviceBase, the same type the
        // deserializer reads them back as.
        objJson.add("INSTANCE", context.serialize(deviceList, new TypeToken<ArrayList<DeviceBase>>() { }.getType()));
        return objJson;
    }

}
