/*
 * Turns a FuncList into a JSON object that holds the list's simple class name under CLASSNAME and
 * an INSTANCE array of its functions. Each function is serialized as FuncBase, so the adapter
 * registered for FuncBase writes it. After excludeFieldsWithoutExposeAnnotation, functions whose
 * class chain carries no ExposeClass annotation, or one with serialize false, are left out.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * {@link FuncList} のシリアライザ
 */
class FuncListSerializer implements JsonSerializer<FuncList> {

    /**
     * Stays false until excludeFieldsWithoutExposeAnnotation is called, and while false every
     * function in the list is written.
     */
    private boolean exposedMode = false;
    @Override
    public JsonElement serialize(final FuncList src, final Type typeOfSrc, final JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        // 一応、Deserializeのときに所属クラスを確認できるようにする
        result.addProperty("CLASSNAME", src.getClass().getSimpleName());

        final JsonArray array = new JsonArray();
        for (final FuncBase func : src) {
            if (exposedMode && ! ifEnableSerialized(func, FuncBase.class)) { // 最上位親クラスは必ずチェックする。
                continue;
            }

            array.add(context.serialize(func, FuncBase.class));
        }

        result.add("INSTANCE", array);
        return result;
    }

    /**
     * Climbs from the object's own class while no annotation is found and the superclass is still
     * assignable to upperClass, so the nearest annotated class up to and including upperClass
     * decides.
     */
    private static boolean ifEnableSerialized(final Object field, Class<?> upperClass) {
        ExposeClass anno = field.getClass().getAnnotation(ExposeClass.class);
        for (Class<?> cls = field.getClass(); anno == null && upperClass.isAssignableFrom(cls.getSuperclass()); cls = cls.getSuperclass(), anno = cls.getAnnotation(ExposeClass.class)){
        }

        if (anno == null) {
            return false; // 設定もなければ対象外とする
        }

        return anno.serialize();
    }

    /**
     * Serialize対象のクラス (,およびフィールド)に対して {@link ExposeClass} アノテーションがついているもののみに限定する。
     */
    public FuncListSerializer excludeFieldsWithoutExposeAnnotation() {
        this.exposedMode = true;
        return this;
    }
}
