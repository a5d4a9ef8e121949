/*
 * Assigns each @ViewId field, from the concrete class up through its superclasses, the view that
 * root finds for the annotated id. The climb stops at the first class whose name starts with java.
 * or android., so framework superclasses are never scanned.
 */
package com.vallenix.android.common.annotation;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills the {@link ViewId} fields of an object, its superclasses included, from a view tree.
 */
public class Injector {

    public static void inject(Object target, View root) {
        Class<?> cls = target.getClass();
        while (cls != null && !isPlatformClass(cls)) {
            for (Field field : cls.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                if (viewId == null) {
                    continue;
                }
                // Needed for private fields; without it, set throws IllegalAccessException.
                field.setAccessible(true);
                try {
                    // An id that is not in the tree stores null instead of failing.
                    field.set(target, root.findViewById(viewId.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot inject " + field, e);
                }
            }
            cls = cls.getSuperclass();
        }
    }

    // Platform and library classes carry no @ViewId fields.
    private static boolean isPlatformClass(Class<?> cls) {
        String name = cls.getName();
        // Any class outside these two prefixes is scanned, library classes included.
        return name.startsWith("java.") || name.startsWith("android.");
    }
}
