// Stand-in for the autowire library's AndroidAutowire (com.cardinalsolutions.android.arch.autowire), not served by
// Maven Central: reads @AndroidLayout, binds @AndroidView fields with findViewById and keeps @SaveInstance fields in a
// Bundle, for the classes from the object's own class up to (and including) the given base class.
package com.cardinalsolutions.android.arch.autowire;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class AndroidAutowire {

    private interface ViewFinder {
        View find(int id);
    }

    private AndroidAutowire() {
    }

    /** The layout of the most derived class that has one, or 0. */
    public static int getLayoutResourceByAnnotation(Object annotatedObject, Context context, Class<?> baseClass) {
        for (Class<?> c = annotatedObject.getClass(); c != null; c = c.getSuperclass()) {
            AndroidLayout layout = c.getAnnotation(AndroidLayout.class);
            if (layout != null) return layout.value();
            if (c == baseClass) break;
        }
        return 0;
    }

    public static void autowire(final Activity activity, Class<?> baseClass) {
        bind(activity, baseClass, new ViewFinder() {
            @Override
            public View find(int id) {
                return activity.findViewById(id);
            }
        });
    }

    /**
     * The context argument is read neither here nor in autowireView: a view id comes only from
     * each annotation's value, unlike the library, which can also find the id from the field's
     * name.
     */
    public static void autowireFragment(Object fragment, Class<?> baseClass, final View contentView, Context context) {
        bind(fragment, baseClass, new ViewFinder() {
            @Override
            public View find(int id) {
                return contentView.findViewById(id);
            }
        });
    }

    public static void autowireView(final View view, Class<?> baseClass, Context context) {
        bind(view, baseClass, new ViewFinder() {
            @Override
            public View find(int id) {
                return view.findViewById(id);
            }
        });
    }

    public static void saveFieldsToBundle(Bundle bundle, Object object, Class<?> baseClass) {
        if (bundle == null) return;
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(SaveInstance.class)) continue;
                Object value = get(field, object);
                String key = key(field);
                if (value == null || value instanceof Serializable) {
                    bundle.putSerializable(key, (Serializable) value);
                } else if (value instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) value);
                }
            }
            if (c == baseClass) break;
        }
    }

    @SuppressWarnings("deprecation")
    public static void loadFieldsFromBundle(Bundle bundle, Object object, Class<?> baseClass) {
        if (bundle == null) return;
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(SaveInstance.class) && bundle.containsKey(key(field))) {
                    set(field, object, bundle.get(key(field)));
                }
            }
            if (c == baseClass) break;
        }
    }

    private static void bind(Object object, Class<?> baseClass, ViewFinder finder) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                AndroidView annotation = field.getAnnotation(AndroidView.class);
                if (annotation == null) continue;
                View view = finder.find(annotation.value());
                if (view == null && annotation.required()) {
                    throw new IllegalStateException("No view with id " + annotation.value() + " for field "
                            + c.getName() + "." + field.getName());
                }
                set(field, object, view);
            }
            if (c == baseClass) break;
        }
    }

    private static String key(Field field) {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }

    private static Object get(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        if (Modifier.isFinal(field.getModifiers())) return;
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
