/* Stand-in for Realm: a query over the stored objects of one class (see Realm.java). */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> type;
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Class<E> type) {
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new Object[]{fieldName, value});
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (Realm.STORE) {
            Map<Object, RealmObject> objects = Realm.STORE.get(type);
            if (objects != null) {
                for (RealmObject object : objects.values()) {
                    if (matches(object)) found.add((E) object);
                }
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private boolean matches(RealmObject object) {
        for (Object[] condition : conditions) {
            Object value = null;
            for (Field field : Realm.fields(type)) {
                if (field.getName().equals(condition[0])) value = Realm.get(field, object);
            }
            if (!Objects.equals(value, condition[1])) return false;
        }
        return true;
    }
}
