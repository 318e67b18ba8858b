/*
 * Walks a model object graph by reflection and fills an empty constrained string field from the
 * nearest ancestor that has a value. updateChild calls update on each object to read or fill that
 * field, then recurses into every non-null @Key field, passing the inherited value down through
 * arrays, collections and nested objects. A reflection error is printed and skips the rest of that
 * object's fields.
 */
package com.obvovan.mfc.phoenix;

import com.google.api.client.util.Key;
import com.google.api.client.util.Types;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * モデルクラスに @bdi:constrained、@constrained のStringクラスがあれば、その値を欠落していた場合 例えば fluff:greeting,
 * bdi:constrained のようなパターンの場合は、fluff:greeting の NodeのConstrainedの値は bdi:constrained のNode
 * の値になる
 */
class ConstrainedHelper {

    /**
     * Either key name marks the constrained field.
     */
    private static final List<String> CONSTRAINED_KEYS = Arrays.asList("@bdi:constrained", "@constrained");

    public static void updateChild(Object model) {
        updateChild(model, null);
    }

    private static void updateChild(Object model, String parentValue) {
        if (model == null) {
            return;
        }

        try {
            String inheritValue = update(model, parentValue);

            // 再帰
            for (Field f : getAllHierarchyDeclaredFields(model)) {
                Key a = f.getAnnotation(Key.class);
                if (a == null) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(model);
                if (v == null) {
                    continue;
                }

                Class<?> cls = v.getClass();
                // Types.iterableOf also iterates primitive arrays, and every element inherits the
                // same value.
                if (cls.isArray()) {
                    for (Object o : Types.iterableOf(v)) {
                        updateChild(o, inheritValue);
                    }
                } else if (Collection.class.isAssignableFrom(cls)) {
                    for (Object o : (Collection<?>) v) {
                        updateChild(o, inheritValue);
                    }
                } else {
                    updateChild(v, inheritValue);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static String update(Object model, String parentValue) throws IllegalArgumentException, IllegalAccessException {
        if (model == null) {
            return parentValue;
        }

        for (Field f : getAllHierarchyDeclaredFields(model)) {
            Key a = f.getAnnotation(Key.class);
            if (a == null) {
                continue;
            }
            if (!CONSTRAINED_KEYS.contains(a.value())) {
                continue;
            }

            // 複数はサポートしない
            if (!f.getType().equals(String.class)) {
                continue;
            }
            f.setAccessible(true);
            String value = (String) f.get(model);
            if (value == null || value.isEmpty()) {
                f.set(model, parentValue);
            } else {
                parentValue = value;
            }
            break;
        }

        return parentValue;
    }

    /**
     * Collects fields from the model's class up through every superclass, subclass fields first,
     * so a matching subclass field is found before one from a superclass.
     */
    private static Field[] getAllHierarchyDeclaredFields(Object model) {
        List<Field> list = new ArrayList<Field>();
        getAllHierarchyDeclaredFields(list, model.getClass());
        return list.toArray(new Field[list.size()]);
    }

    // リストに一つのクラス階層全てのFieldをリストに格納する
    private static void getAllHierarchyDeclaredFields(List<Field> list, Class<?> modelClass) {
        Field[] ary = modelClass.getDeclaredFields();
        list.addAll(Arrays.asList(ary));
        Class<?> superCls = modelClass.getSuperclass();
        if (superCls != null) {
            getAllHierarchyDeclaredFields(list, superCls);
        }
    }

}
