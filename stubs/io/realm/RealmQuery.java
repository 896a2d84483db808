/* Stand-in for Realm's RealmQuery (see Realm): filters the rows by a field's value. */
package io.realm;

import java.util.Objects;

public class RealmQuery<E extends RealmObject>
{
    private final RealmResults<E> results;

    RealmQuery(RealmResults<E> results)
    {
        this.results = results;
    }

    public RealmQuery<E> equalTo(String fieldName, String value)
    {
        results.removeIf(row -> !Objects.equals(RealmResults.valueOf(row, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll()
    {
        return results;
    }

    public E findFirst()
    {
        return results.isEmpty() ? null : results.get(0);
    }
}
