/* Stand-in for Realm's RealmResults (see Realm): a list of rows that sorts by a field. */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A plain mutable list, unlike Realm's live results, which reject add; sort ignores sortOrder.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E>
{
    public RealmResults<E> sort(String fieldName, Sort sortOrder)
    {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        sorted.sort(Comparator.comparing(row -> (Comparable) valueOf(row, fieldName), Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }

    static Object valueOf(Object row, String fieldName)
    {
        try {
            java.lang.reflect.Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }
}
