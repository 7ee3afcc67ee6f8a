/*
 * Stand-in for Realm (io.realm): its native library and Gradle bytecode plug-in cannot run on this
 * JVM. A small in-memory store shared by every instance, with the members the app and its callers use.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        List<E> snapshot = new ArrayList<>();
        for (Object object : objects(clazz)) snapshot.add(clazz.cast(object));
        return new RealmQuery<>(snapshot);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        objects(object.getClass()).add(object);
        return object;
    }

    public void deleteAll() {
        STORE.clear();
    }

    /** Nothing is held per instance, so there is nothing to release. */
    public void close() {
    }

    private static List<Object> objects(Class<?> clazz) {
        return STORE.computeIfAbsent(clazz, c -> new ArrayList<>());
    }
}
