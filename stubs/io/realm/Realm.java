// Stand-in for Realm, whose native core can't load on a desktop JVM: an in-memory store with the
// members that this project calls. It lives as long as the process, and init starts it empty.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<Object>> store = new HashMap<>();

    public static synchronized void init(Context context) {
        store.clear();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (Realm.class) {
            List<E> rows = new ArrayList<>();
            for (Object row : store.getOrDefault(clazz, List.of())) {
                rows.add(clazz.cast(row));
            }
            return new RealmQuery<>(rows);
        }
    }

    /** How the app's feed writes a model. */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (Realm.class) {
            store.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        }
        return object;
    }

    public void close() {
    }
}
