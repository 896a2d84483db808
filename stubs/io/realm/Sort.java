/* Stand-in for Realm's Sort (see Realm). */
package io.realm;

public enum Sort
{
    ASCENDING
}
