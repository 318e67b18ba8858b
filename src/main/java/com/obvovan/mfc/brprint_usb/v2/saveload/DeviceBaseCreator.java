/*
 * Lets Gson obtain device objects from the DeviceFactory instead of constructing them itself, and
 * lists the seven device classes that ClassNamedDeserializer may resolve by simple name. The
 * factory is reached through the adapter on each call, and the device created most recently is
 * kept in lastInstance.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.StubDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;

class DeviceBaseCreator implements
        ClassNamedDeserializer.ClassNamedDeserializerInterface, InstanceCreator<DeviceBase> {

    /**
     * Keys are simple class names, so they must stay unique among these devices; a repeated name
     * would replace the earlier entry.
     */
    public final ElementClassMap classMap = new ElementClassMap()
            .put(NoDevice.class)
            .put(StubDevice.class)
            .put(WifiDevice.class)
            .put(GcpDevice.class)
            .put(NfcDevice.class)
            .put(EsDevice.class)
            .put(USBDevice.class);

    private final DeserializeFacrotyAdapter factory;

    @Override
    public ElementClassMap getClassMap() {
        return classMap;
    }

    public DeviceBaseCreator(DeserializeFacrotyAdapter factory) {
        this.factory = factory;
    }

    /**
     * Holds the device returned by the latest createInstance call and is replaced on every call.
     */
    private DeviceBase lastInstance;

    @Override
    public DeviceBase createInstance(Type type) {
        try {
            // A null type is rejected up front, before the factory is asked for a device.
            if (type == null) {
                throw new JsonParseException(DeviceBaseCreator.class.getSimpleName() + ":can't create instance (type=null)");
            }
            lastInstance = factory.getDeviceFactory().createDevice(type);
            return lastInstance;
        } catch (IOException e) {
            throw new JsonParseException(DeviceBaseCreator.class.getSimpleName() + ":can't create instance1 " + type, e);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(DeviceBaseCreator.class.getSimpleName() + ":can't create instance2 " + type, e);
        }
    }

}
