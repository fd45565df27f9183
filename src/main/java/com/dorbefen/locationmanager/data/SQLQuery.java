/*
 * Carries the sort direction for reading log records; create gives ascending, which
 * TSLog.uploadLog appends to its ORDER BY on id.
 */
package com.dorbefen.locationmanager.data;

/**
 * Which log records to read: all of them, in the given order of their ids.
 */
public class SQLQuery {
    public static final String ORDER_ASC = "ASC";

    private final String order;

    private SQLQuery(String order) {
        this.order = order;
    }

    /** All records, oldest first. */
    public static SQLQuery create() {
        return new SQLQuery(ORDER_ASC);
    }

    public String getOrder() {
        return order;
    }
}
