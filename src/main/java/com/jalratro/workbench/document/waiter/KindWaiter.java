/*
 * Adds, removes and lists the kind rows of one classification table, each row keyed by an id, an
 * owner and a kind. A subclass fixes the table and column names, which go into the SQL text. The
 * id, owner and kind values are always bound as parameters.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * The kinds a unit (SYS_UNIT_CLSF.UNIT_TYPE) or personnel (SYS_PRSNL_CLSF.PRSNL_TYPE) has under an owner.
 */
abstract class KindWaiter {
    /**
     * Comes only from subclass constructors, since this class and its constructor are
     * package-private.
     */
    private final String table;
    private final String idColumn;
    private final String kindColumn;

    KindWaiter(String table, String idColumn, String kindColumn) {
        this.table = table;
        this.idColumn = idColumn;
        this.kindColumn = kindColumn;
    }

    /**
     * Inserts only when no equal row exists, so adding a kind twice still leaves one row.
     */
    public void add(BigDecimal id, BigDecimal ownerId, String kind) throws Exception {
        // The _1 parameters bind the same values a second time for the NOT EXISTS subquery.
        Sql.update("INSERT INTO " + table + " (" + idColumn + ", OWNER_ID, " + kindColumn + ") SELECT :ID, :OWNER_ID, :KIND"
            + " FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM " + table + " WHERE " + idColumn + " = :ID_1"
            + " AND OWNER_ID = :OWNER_ID_1 AND " + kindColumn + " = :KIND_1)", "ID", id, "OWNER_ID", ownerId, "KIND", kind,
            "ID_1", id, "OWNER_ID_1", ownerId, "KIND_1", kind);
    }

    public void remove(BigDecimal id, BigDecimal ownerId, String kind) throws Exception {
        Sql.update("DELETE FROM " + table + " WHERE " + idColumn + " = :ID AND OWNER_ID = :OWNER_ID AND " + kindColumn
            + " = :KIND", "ID", id, "OWNER_ID", ownerId, "KIND", kind);
    }

    /**
     * Returns the kinds sorted by code. On an error it fills message and returns false instead of
     * throwing.
     */
    public boolean list(BigDecimal id, BigDecimal ownerId, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            Sql.load(Sql.target(records), "SELECT * FROM " + table + " WHERE " + idColumn + " = :ID AND OWNER_ID = :OWNER_ID"
                + " ORDER BY " + kindColumn, "ID", id, "OWNER_ID", ownerId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
