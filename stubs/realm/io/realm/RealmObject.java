/* Stand-in for Realm: the base of stored models (see Realm.java). */
package io.realm;

import java.util.Map;

public abstract class RealmObject {
    /** Removes the stored object with this object's primary key. */
    public final void deleteFromRealm() {
        synchronized (Realm.STORE) {
            Map<Object, RealmObject> objects = Realm.STORE.get(getClass());
            if (objects != null) objects.remove(Realm.primaryKey(this));
        }
    }
}
