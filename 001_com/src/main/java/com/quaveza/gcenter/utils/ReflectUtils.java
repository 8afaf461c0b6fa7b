/*
 * Reads a chain of fields by reflection. Each step wraps the value it found together with the
 * class to search next.
 */
package com.quaveza.gcenter.utils;

import java.lang.reflect.Field;

/**
 * Reads fields by name: ReflectUtils.reflect(className).field(name).get().
 */
public class ReflectUtils {
    private final Class<?> type;
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) throws ReflectiveOperationException {
        return new ReflectUtils(Class.forName(className), null);
    }

    /**
     * A static or instance field of this class or a superclass, private too.
     */
    public ReflectUtils field(String name) throws ReflectiveOperationException {
        // Searches from the class itself up through its superclasses, so a field declared lower
        // hides one of the same name higher up.
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(object);
                // A non-null value is searched next by its runtime class. A null keeps the
                // declared type with no object, so a further instance field throws
                // NullPointerException while a static one still reads.
                return new ReflectUtils(value == null ? field.getType() : value.getClass(), value);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }
}
