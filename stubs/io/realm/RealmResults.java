// Stand-in for Realm's results (see Realm.java): a list of rows that can be sorted by a field.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(Comparator.comparing(row -> (Comparable<Object>) row.get(fieldName), Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }
}
