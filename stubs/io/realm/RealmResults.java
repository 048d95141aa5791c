// Stand-in for realm-android's io.realm.RealmResults: the served realm-android 10.x needs a Gradle
// bytecode transformer and device native libraries, so it can't load on this JVM. A read-only list of
// a query's matches; results made on the main thread are live: after each committed transaction
// they re-run their query and, on the main looper, take the new matches and tell their listeners.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sort;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private volatile List<E> items;
    /** Set when the Realm that made these results closes; later updates are dropped. */
    volatile boolean closed;

    RealmResults(RealmQuery<E> query, String sortField, Sort sort, List<E> items) {
        this.query = query;
        this.sortField = sortField;
        this.sort = sort;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Iterates the matches as they were when iteration began. */
    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    /** Removes all these objects from the store; only inside a transaction. */
    public boolean deleteAllFromRealm() {
        List<E> deleted = items;
        for (E object : deleted) {
            object.deleteFromRealm();
        }
        items = Collections.emptyList();
        return !deleted.isEmpty();
    }

    /** Called on the main looper after each change of these results. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    /** Re-runs the query now (the caller holds the store's lock) and takes the matches on the main looper. */
    void refreshLater() {
        List<E> matches = query.find(sortField, sort);
        Realm.postToMain(() -> update(matches));
    }

    void update(List<E> matches) {
        if (closed) {
            return;
        }
        items = matches;
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }
}
