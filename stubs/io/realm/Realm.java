// Stand-in for Realm (the served Realm needs Android-only native code): an in-memory
// object store persisted as a whole with Java serialization at each commit. It hands
// out the live instances (no copies), so setters called inside a transaction are saved.
package io.realm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<String, Store> STORES = new HashMap<String, Store>();
    private static File defaultFile;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        defaultFile = new File(context.getFilesDir(), "default.realm");
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultFile == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        String key = defaultFile.getAbsolutePath();
        Store store = STORES.get(key);
        if (store == null) {
            store = new Store(defaultFile);
            STORES.put(key, store);
        }
        return new Realm(store);
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        store.add(object);
        // The caller gets a plain instance, so its setters also work outside a transaction without
        // error, whereas Realm throws IllegalStateException when a managed object is changed
        // outside one.
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(store, clazz);
    }

    /** The objects kept for one file, by class name, each list in insertion order. */
    static final class Store {

        private final File file;
        private LinkedHashMap<String, ArrayList<RealmObject>> objects;
        private Thread transactionOwner;

        Store(File file) {
            this.file = file;
            load();
        }

        synchronized void begin() {
            if (transactionOwner == Thread.currentThread()) {
                throw new IllegalStateException("A transaction is already in progress");
            }
            while (transactionOwner != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            transactionOwner = Thread.currentThread();
        }

        synchronized void commit() {
            checkInTransaction();
            try {
                save();
            } finally {
                endTransaction();
            }
        }

        synchronized void add(RealmObject object) {
            checkInTransaction();
            List<RealmObject> list = objects.get(object.getClass().getName());
            if (list == null) {
                ArrayList<RealmObject> newList = new ArrayList<RealmObject>();
                objects.put(object.getClass().getName(), newList);
                list = newList;
            }
            list.add(object);
        }

        /** Callers hold the lock on this store. */
        List<RealmObject> objectsOf(Class<?> clazz) {
            List<RealmObject> list = objects.get(clazz.getName());
            return list == null ? Collections.<RealmObject>emptyList() : list;
        }

        private void checkInTransaction() {
            if (transactionOwner != Thread.currentThread()) {
                throw new IllegalStateException("Changing a Realm is only allowed inside a transaction");
            }
        }

        private void endTransaction() {
            transactionOwner = null;
            notifyAll();
        }

        @SuppressWarnings("unchecked")
        private void load() {
            objects = new LinkedHashMap<String, ArrayList<RealmObject>>();
            if (!file.exists()) {
                return;
            }
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
                objects = (LinkedHashMap<String, ArrayList<RealmObject>>) in.readObject();
            } catch (Exception e) {
                // An unreadable store (e.g. model classes changed) starts empty.
                e.printStackTrace();
                // Realm instead fails with a migration-needed error when the schema on disk no
                // longer matches the model classes, unless it is configured to delete the file.
                objects = new LinkedHashMap<String, ArrayList<RealmObject>>();
            } finally {
                closeQuietly(in);
            }
        }

        private void save() {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            File tmp = new File(file.getPath() + ".tmp");
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
                out.writeObject(objects);
                out.close();
                out = null;
                if (!tmp.renameTo(file)) {
                    file.delete();
                    if (!tmp.renameTo(file)) {
                        throw new IOException("Cannot write " + file);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot save Realm to " + file, e);
            } finally {
                closeQuietly(out);
            }
        }

        private static void closeQuietly(java.io.Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
