// Stand-in for realm-android's io.realm.Realm: the served realm-android 10.x needs a Gradle bytecode
// transformer and device native libraries, so it can't load on this JVM, and it no longer has the
// findAllSorted/findAllSortedAsync queries the app calls. This one is an in-memory object store for
// the process, emptied by init, guarded by one re-entrant lock that a transaction holds.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    private static final String TAG = "Realm";

    /** Held for a whole transaction, and briefly by every read. */
    static final ReentrantLock LOCK = new ReentrantLock();
    /** Stored objects by class, in the order they were stored. Guarded by LOCK. */
    private static final Map<Class<?>, List<RealmObject>> OBJECTS = new HashMap<>();
    /** Results made on the main thread by Realm instances not yet closed. Guarded by LOCK. */
    private static final List<RealmResults<?>> LIVE = new ArrayList<>();

    private final List<RealmResults<?>> ownResults = new ArrayList<>();
    private boolean closed;

    private Realm() {
    }

    /** Starts the process's store empty. */
    public static void init(Context context) {
        LOCK.lock();
        try {
            OBJECTS.clear();
            LIVE.clear();
        } finally {
            LOCK.unlock();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        LOCK.lock();
    }

    /** Ends the transaction and has every live result re-run its query for the main looper. */
    public void commitTransaction() {
        checkInTransaction();
        try {
            for (RealmResults<?> results : LIVE) {
                results.refreshLater();
            }
        } finally {
            LOCK.unlock();
        }
    }

    /** Runs the block in a transaction; if it throws, the lock is released, nobody is told, and it rethrows. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            LOCK.unlock();
            throw e;
        }
        commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /**
     * Runs the block later, on the main looper with its own Realm, once no other thread holds a
     * transaction, so calling it inside an open transaction does not deadlock. onSuccess follows on
     * the main looper, after the results' updates for this commit.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        checkOpen();
        postToMain(() -> {
            Realm realm = new Realm();
            try {
                realm.executeTransaction(transaction);
            } catch (RuntimeException e) {
                Log.e(TAG, "Async transaction failed", e);
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) {
                postToMain(onSuccess::onSuccess);
            }
        });
    }

    /** Stores the object itself (not a copy) and returns it. */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkInTransaction();
        List<RealmObject> objects = OBJECTS.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        for (RealmObject stored : objects) {
            if (stored == object) {
                return object;
            }
        }
        objects.add(object);
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return copyToRealm(constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** Removes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        OBJECTS.remove(clazz);
    }

    /** Stops the updates of the results this instance made; the instance can't be used after. */
    @Override
    public void close() {
        closed = true;
        LOCK.lock();
        try {
            for (RealmResults<?> results : ownResults) {
                results.closed = true;
                LIVE.removeIf(live -> live == results);
            }
            ownResults.clear();
        } finally {
            LOCK.unlock();
        }
    }

    /** Makes results made on the main thread live. */
    <E extends RealmObject> RealmResults<E> register(RealmResults<E> results) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LOCK.lock();
            try {
                ownResults.add(results);
                LIVE.add(results);
            } finally {
                LOCK.unlock();
            }
        }
        return results;
    }

    /** The stored objects of a class; the caller holds LOCK. */
    static List<RealmObject> objectsOf(Class<?> clazz) {
        List<RealmObject> objects = OBJECTS.get(clazz);
        return objects != null ? objects : new ArrayList<>();
    }

    static void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> objects = OBJECTS.get(object.getClass());
        if (objects != null) {
            objects.removeIf(stored -> stored == object);
        }
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private static void checkInTransaction() {
        if (!LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
