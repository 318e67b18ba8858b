/*
 * Lets Gson obtain function objects from the FuncFactory, and names the nine function classes that
 * ClassNamedDeserializer may resolve by simple name. Each createInstance call records its result
 * in lastInstance, even when that result is null, and a null result then becomes a
 * JsonParseException.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.EWSFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncFactory;
import com.obvovan.mfc.brprint_usb.v2.dev.func.NullFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.ScanFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class FuncBaseCreator implements ClassNamedDeserializer.ClassNamedDeserializerInterface ,InstanceCreator<FuncBase> {

    @Override
    public ElementClassMap getClassMap() {
        return classMap;
    }

    /**
     * ClassNamedDeserializer's builder constructor registers this creator only for these classes.
     * A function class left out here is not built through the factory and is rejected by the name
     * lookup.
     */
    public final ElementClassMap classMap = new ElementClassMap()
        .put(CopyFunc.class)
        .put(FaxFunc.class)
        .put(FaxRxFunc.class)
        .put(FaxTxFunc.class)
        .put(NullFunc.class)
        .put(PrintFunc.class)
        .put(ScanFunc.class)
        .put(SettingFunc.class)
        .put(EWSFunc.class);

    private final FuncFactory funcFactory;

    /**
     * Returns the result of the latest createInstance call; this is null before any call or after
     * a failed one.
     */
    public FuncBase getLastInstance() {
        return lastInstance;
    }

    private FuncBase lastInstance;

    public FuncBaseCreator(FuncFactory funcFactory) {

        this.funcFactory = funcFactory;
    }

    @Override
    public FuncBase createInstance(Type type) {
        FuncBase func = funcFactory.createFunc(type);
        lastInstance = func;
        if (func != null) {
            return func;
        }
        // A null from the factory is turned into an exception so that Gson never fills fields of a
        // missing object.
        throw new JsonParseException("can't create func="+type);
    }
}
