package com.dorbefen.locationmanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on the SDK's log: all entries, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    /** The entries, oldest first, that this query selects from the log's entries (kept oldest first). */
    public List<String> apply(List<String> entries) {
        return new ArrayList<>(entries);
    }
}
