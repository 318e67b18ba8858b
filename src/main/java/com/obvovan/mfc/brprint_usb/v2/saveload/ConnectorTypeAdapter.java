/*
 * Writes connectors as {CLASSNAME, INSTANCE} and rebuilds them by matching the stored simple class
 * name against six known connector classes. Both directions use a fresh plain Gson rather than the
 * passed context. Adapters registered on the outer Gson therefore don't apply to connector fields,
 * and each call allocates a new Gson. SELF is a shared instance with no state.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.usb.UsbConnector;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ConnectorTypeAdapter implements JsonDeserializer<IConnector>,
        JsonSerializer<Object> {

    private static final String TAG = "ConnectorTypeAdapter";

    public static final ConnectorTypeAdapter SELF = new ConnectorTypeAdapter();

    public ConnectorTypeAdapter() {
    }

    @Override
    public IConnector deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = json.getAsJsonObject();
        // Both keys must be present; otherwise the load fails before any class name is compared.
        if (!(obj.has("CLASSNAME") && obj.has("INSTANCE"))) {
            throw new JsonParseException("key not found CLASSNAME or INSTANCE " + obj);
        }
        final JsonPrimitive className = obj.get("CLASSNAME").getAsJsonPrimitive();
        Log.d(TAG, "deserialize " + typeOfT + " CLASSNAME=" + className);
        // Each branch compares the stored name with one connector class's simple name. For
        // example, "UsbConnector" leads to a UsbConnector built by reflection from the INSTANCE
        // object.
        if (className.getAsString().equals(NetworkConnector.class.getSimpleName())) {
            return new Gson().fromJson(obj.get("INSTANCE"), NetworkConnector.class);
        }
        if (className.getAsString().equals(NetworkDelayConnector.class.getSimpleName())) {
            return new Gson().fromJson(obj.get("INSTANCE"), NetworkDelayConnector.class);
        }
        if (className.getAsString().equals(PJSeriesConnector.class.getSimpleName())) {
            return new Gson().fromJson(obj.get("INSTANCE"), PJSeriesConnector.class);
        }
        if (className.getAsString().equals(GcpPrintConnector.class.getSimpleName())) {
            return new Gson().fromJson(obj.get("INSTANCE"), GcpPrintConnector.class);
        }
        if (className.getAsString().equals(PJSeriesNetConnector.class.getSimpleName())) {
            return new Gson().fromJson(obj.get("INSTANCE"), PJSeriesNetConnector.class);
        }
        if(className.getAsString().equals(UsbConnector.class.getSimpleName())){
            return new Gson().fromJson(obj.get("INSTANCE"), UsbConnector.class);
        }
        // A name that matches none of the six classes yields null instead of an exception, so
        // callers can receive a null connector.
        return null;
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject obj = new JsonObject();
        // Only the simple name is recorded, so an object of any class not listed in deserialize
        // can be written but not read back.
        String clssName = src.getClass().getSimpleName();
        Gson gson = new Gson();
        JsonElement element = gson.toJsonTree(src);
        obj.addProperty("CLASSNAME", clssName);
        obj.add("INSTANCE",element);
        return obj;
    }

}
