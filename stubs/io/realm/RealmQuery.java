/* Stand-in for Realm's query (see Realm.java): filters a snapshot of the stored objects by field. */
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        objects.removeIf(o -> !Objects.equals(RealmResults.field(o, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
