/*
 * Process-wide map from an interface to the class that implements it. get builds one instance per
 * interface on first use through the no-argument constructor, and keeps it until add is called
 * again for that interface. Both methods lock the singleton, so concurrent gets create only one
 * instance.
 */
package com.quaveza.gcenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the SDK classes loaded for the shell's interfaces.
 */
public class GcBridge {
    private static final GcBridge INSTANCE = new GcBridge();

    private final Map<Class, Class> classMap = new HashMap<>();
    private final Map<Class, Object> instanceMap = new HashMap<>();

    public static GcBridge ins() {
        return INSTANCE;
    }

    public synchronized void add(Class api, Class impl) {
        classMap.put(api, impl);
        // Drops the cached instance so the next get builds one of the newly added class.
        instanceMap.remove(api);
    }

    public synchronized <T> T get(Class<T> api) {
        Class impl = classMap.get(api);
        if (impl == null) {
            return null;
        }
        Object instance = instanceMap.get(api);
        if (instance == null) {
            try {
                instance = impl.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, including a missing or inaccessible constructor, ends
                // here.
                throw new IllegalStateException("Cannot create " + impl.getName(), e);
            }
            instanceMap.put(api, instance);
        }
        return api.cast(instance);
    }
}
