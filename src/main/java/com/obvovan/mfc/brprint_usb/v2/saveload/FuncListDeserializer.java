/*
 * Fills an existing FuncList from JSON. An optional DEFAULT sets the default function, then each
 * INSTANCE element is merged by UUID, replacing a listed function that has the same UUID or
 * appending a new one. Elements are decoded through whatever adapter is registered for the
 * ClassNamedDeserializer type, which must return FuncBase objects.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.UUID;

class FuncListDeserializer implements JsonDeserializer<FuncList> {

    /**
     * The same list is changed and returned on every call, so repeated loads merge into its
     * current contents.
     */
    private final FuncList funcList;

    public FuncListDeserializer(FuncList funcList) {
        this.funcList = funcList;
    }


    @Override
    public FuncList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject gsonObject = json.getAsJsonObject();
        {
            JsonElement defaultJson = gsonObject.get("DEFAULT");
            if (defaultJson != null) {
                FuncBase defaultFunc = context.deserialize(defaultJson, ClassNamedDeserializer.class);
                if (defaultFunc != null) {
                    funcList.setDefault(defaultFunc);
                }
            }
        }

        JsonElement childrenArrayJson = gsonObject.get("INSTANCE");
        // A missing INSTANCE returns the list with at most its default changed; a value that isn't
        // an array makes getAsJsonArray throw.
        JsonArray children = childrenArrayJson == null ? null : childrenArrayJson.getAsJsonArray();
        if (children == null) {
            return funcList;
        }
        for (JsonElement childJson : children) {
            FuncBase func = context.deserialize(childJson, ClassNamedDeserializer.class);
            // getUuid is called without a check, so an element that deserializes to null fails
            // here.
            UUID uuid = func.getUuid();
            // For example, a list [P,Q] loaded with [Q',R] becomes [P,Q',R], because Q' replaces Q
            // at its index and R is appended.
            int index = funcList.indexOfUuid(uuid);
            if (index < 0) {
                funcList.add(func);
            } else {
                funcList.set(index, func);
            }
        }
        return funcList;
    }

}
