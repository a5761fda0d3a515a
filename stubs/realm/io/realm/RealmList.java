/* Stand-in for Realm: a list field of a model (see Realm.java). */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
