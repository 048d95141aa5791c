// Stand-in for realm-android's io.realm.RealmQuery: the served realm-android 10.x needs a Gradle
// bytecode transformer and device native libraries, so it can't load on this JVM, and it no longer
// has findAllSorted/findAllSortedAsync. Conditions match stored objects' fields by name (reflection).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Collects field-name/value pairs as conditions; each run takes the store's lock, reads every
 * stored object of the class's fields by reflection, keeps those equal to all values and sorts by
 * one field if asked. In this stub a field name that doesn't exist surfaces only when the query
 * runs, as an IllegalArgumentException from fieldValue, while Realm rejects it already in equalTo.
 * A value whose type doesn't suit the field simply never matches here, where Realm throws.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value);
    }

    /** The first match in storing order, or null. */
    public E findFirst() {
        List<E> matches = find(null, Sort.ASCENDING);
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return results(null, Sort.ASCENDING);
    }

    public long count() {
        return find(null, Sort.ASCENDING).size();
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return results(fieldName, Sort.ASCENDING);
    }

    /** Empty at first; filled on the next turn of the main looper, which then tells its listeners. */
    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sort) {
        RealmResults<E> results = new RealmResults<>(this, fieldName, sort, Collections.<E>emptyList());
        realm.register(results);
        Realm.postToMain(() -> results.update(find(fieldName, sort)));
        return results;
    }

    private RealmResults<E> results(String sortField, Sort sort) {
        return realm.register(new RealmResults<>(this, sortField, sort, find(sortField, sort)));
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    /** Runs the query now; sortField null keeps storing order. */
    @SuppressWarnings("unchecked")
    List<E> find(String sortField, Sort sort) {
        List<E> matches = new ArrayList<>();
        Realm.LOCK.lock();
        try {
            for (RealmObject object : Realm.objectsOf(clazz)) {
                if (matches(object)) {
                    matches.add(clazz.cast(object));
                }
            }
            if (sortField != null) {
                Comparator<E> comparator = Comparator.comparing(
                        object -> (Comparable<Object>) fieldValue(object, sortField),
                        Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
                matches.sort(sort == Sort.DESCENDING ? comparator.reversed() : comparator);
            }
        } finally {
            Realm.LOCK.unlock();
        }
        return Collections.unmodifiableList(matches);
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (!same(fieldValue(object, fieldNames.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object fieldValue, Object value) {
        if (fieldValue instanceof Number && value instanceof Number) {
            Number a = (Number) fieldValue;
            Number b = (Number) value;
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return a.doubleValue() == b.doubleValue();
            }
            return a.longValue() == b.longValue();
        }
        return Objects.equals(fieldValue, value);
    }

    private static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getName());
    }
}
