// Stand-in for Realm's model base class (see Realm.java): models extend it.
package io.realm;

public abstract class RealmObject {

    /** Reads a model's field by name, as queries name it. */
    Object get(String fieldName) {
        try {
            java.lang.reflect.Field field = getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + getClass().getSimpleName(), e);
        }
    }
}
