/*
 * Stand-in for Realm's Realm (io.realm:realm-android-library): its native core and bytecode
 * transformer cannot run on a JVM under Robolectric. Holds the rows in memory for the process.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm
{
    private static List<RealmObject> rows;

    public interface Transaction
    {
        void execute(Realm realm);
    }

    /** Starts an empty store. */
    public static void init(Context context)
    {
        rows = new ArrayList<>();
    }

    public static Realm getDefaultInstance()
    {
        if (rows == null)
            throw new IllegalStateException("Call Realm.init(Context) first");
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz)
    {
        RealmResults<E> all = new RealmResults<>();
        for (RealmObject row : rows)
            if (clazz.isInstance(row))
                all.add(clazz.cast(row));
        return new RealmQuery<>(all);
    }

    public void executeTransaction(Transaction transaction)
    {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object)
    {
        rows.add(object);
        return object;
    }

    /** The rows are plain objects here, so the unmanaged copy is the row itself. */
    public <E extends RealmObject> E copyFromRealm(E object)
    {
        return object;
    }

    public void close()
    {
    }
}
