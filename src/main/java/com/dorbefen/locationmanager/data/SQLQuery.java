/*
 * Holds no criteria; create makes a plain instance to pass to uploadLog.
 */
package com.dorbefen.locationmanager.data;

/**
 * A query on the SDK's log. The one query there is: all entries, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }
}
