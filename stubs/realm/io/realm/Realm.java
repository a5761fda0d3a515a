/*
 * Stand-in for Realm, whose native core does not load on the JVM: a small in-memory object store,
 * shared by all threads, keyed by each class's @PrimaryKey field. Only the members the app calls.
 * Queries give the stored objects, so edits made inside a transaction stay; copyFromRealm gives a
 * detached copy. Realm.init starts an empty store, as a fresh install would.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    static final Map<Class<?>, Map<Object, RealmObject>> STORE = new LinkedHashMap<>();
    private static RealmConfiguration defaultConfiguration;

    public static void init(Context context) {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call Realm.init first");
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void deleteAll() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    /** Stores a copy under its primary key, replacing any stored one, and returns the stored copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E stored = copy(object);
        synchronized (STORE) {
            STORE.computeIfAbsent(object.getClass(), k -> new LinkedHashMap<>()).put(primaryKey(stored), stored);
        }
        return stored;
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return copy(object);
    }

    @Override
    public void close() {
    }

    static Object primaryKey(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return get(field, object);
        }
        return object;
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) field.set(copy, field.get(object));
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
