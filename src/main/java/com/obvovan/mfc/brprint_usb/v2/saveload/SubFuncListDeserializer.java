/*
 * Rebuilds a sub-function list from a JSON array of UUIDs, attaching it to the function most
 * recently built by the shared FuncBaseCreator. The list is filled with the matching functions
 * already present in the referenced FuncList. The class acts both as InstanceCreator and as
 * deserializer, and relies on the parent function having just been created by that creator.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SubFuncBase;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * {@link SubFuncBase.SubFuncList} のためのデシリアライザ(チェーンなFuncからのリンク)
 */
class SubFuncListDeserializer implements InstanceCreator<SubFuncBase.SubFuncList>, JsonDeserializer<SubFuncBase.SubFuncList> {

    private final FuncBaseCreator parentCreator;
    private final DeserializeFacrotyAdapter factory;

    private final FuncList refFuncList;

    /**
     * コンストラクタ。
     *
     * @param parentCreator 親Funcの生成元
     * @param factory ファクトリ
     * @param refFuncList 参照先のFuncList
     */
    public SubFuncListDeserializer(final FuncBaseCreator parentCreator, final DeserializeFacrotyAdapter factory, final FuncList refFuncList ) {
        this.parentCreator = parentCreator;
        this.factory = factory;
        this.refFuncList = refFuncList;
    }

    @Override
    public SubFuncBase.SubFuncList createInstance(Type type) {
        FuncBase lastInstance = this.parentCreator.getLastInstance();

        // No instance yet, or a last instance that is not a SubFuncBase, means the list has no
        // parent, and the load is aborted.
        if (lastInstance == null || !(lastInstance instanceof SubFuncBase)) {
            throw new JsonParseException("not found parent instance when create=" + type);
        }

        // The parent is the function just created, so the list is tied to the object now being
        // deserialized; the factory's null function goes along with it.
        return new SubFuncBase.SubFuncList((SubFuncBase)lastInstance, this.factory.getFuncFactory().getNullFunc());
    }

    /**
     * {@inheritDoc}
     *
     * @param json {@inheritDoc}
     * @param typeOfT {@inheritDoc}
     * @param context {@inheritDoc}
     */
    @Override
    public SubFuncBase.SubFuncList deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        SubFuncBase.SubFuncList instance = createInstance(typeOfT);

        // Each element must be a UUID string; an element that deserializes to null, such as JSON
        // null, aborts the load.
        for (final JsonElement element : json.getAsJsonArray()) {
            UUID uuid = context.deserialize(element, UUID.class);
            if (uuid == null) {
                throw new JsonParseException("not found FuncBase instance1=" + element);
            }

            // UUIDを単純にSubFuncListのリストに加えるのではなく、この場合は参照が必要。
            if (this.refFuncList.containsUuid(uuid)) {
                // The very instance held by refFuncList is added, so a sub-function is the same
                // object as its entry in the top-level list; an unknown UUID fails the whole load.
                instance.add(refFuncList.get(uuid));
            } else {
                throw new JsonParseException("not found linked func. FuncList.containsUuid(" + uuid + ")");
            }
        }

        return  instance;
    }
}
