// Stand-in for Realm's RealmQuery (the served Realm needs Android-only native code):
// filters the store's objects of one class by field equality, found by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        // Only the field's existence is checked, not its type, so a String compared with a
        // non-String field simply never matches, where Realm rejects such a query with
        // IllegalArgumentException.
        findField(clazz, fieldName); // fail early on an unknown field
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<E>();
        synchronized (store) {
            for (RealmObject object : store.objectsOf(clazz)) {
                if (matches(object)) {
                    results.add(clazz.cast(object));
                }
            }
        }
        return results;
    }

    public E findFirst() {
        synchronized (store) {
            for (RealmObject object : store.objectsOf(clazz)) {
                if (matches(object)) {
                    return clazz.cast(object);
                }
            }
        }
        return null;
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < fieldNames.size(); i++) {
            Object expected = values.get(i);
            Object actual;
            try {
                actual = findField(object.getClass(), fieldNames.get(i)).get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (expected == null ? actual != null : !expected.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + type.getName());
    }
}
