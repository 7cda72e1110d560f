/*
 * Reads and maintains the link rows between an owner and a unit or personnel id: the number the
 * owner gives it, and a DELETED flag of 'T' or 'F'. Every single-link statement reuses the where
 * text built in the constructor, which matches one id and one owner. add reactivates or creates a
 * link, and remove only flags it. list shows only active links, while getNumber also reads flagged
 * ones.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * The owner links of units (SYS_UNIT_OWNER) and personnel (SYS_PRSNL_OWNER): the number an owner gives
 * the unit or personnel, and a DELETED mark instead of removing a link that documents may still name.
 */
abstract class OwnerLinkWaiter {
    private final String table;
    private final String idColumn;
    private final String numColumn;
    private final String where;

    OwnerLinkWaiter(String table, String idColumn, String numColumn) {
        this.table = table;
        this.idColumn = idColumn;
        this.numColumn = numColumn;
        // Built once, so every single-link statement binds :ID and :OWNER_ID the same way.
        this.where = " WHERE " + idColumn + " = :ID AND OWNER_ID = :OWNER_ID";
    }

    public String getNumber(BigDecimal id, BigDecimal ownerId) throws Exception {
        return Sql.string("SELECT " + numColumn + " FROM " + table + where, "ID", id, "OWNER_ID", ownerId);
    }

    /**
     * Wraps the throwing getNumber for remote callers, turning errors into false plus a message.
     * An unknown link still returns true, with whatever Sql.string gives for no row.
     */
    public boolean getNumber(BigDecimal id, BigDecimal ownerId, VariantHolder<Object> number,
            VariantHolder<String> message) {
        try {
            number.value = getNumber(id, ownerId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public void add(BigDecimal id, BigDecimal ownerId, String number) throws Exception {
        // Tries the update first, so an existing link, flagged or not, gets the new number and
        // DELETED 'F'. A new row is inserted only when no row matched.
        if (Sql.update("UPDATE " + table + " SET " + numColumn + " = :NUM, DELETED = 'F'" + where, "NUM", number,
                "ID", id, "OWNER_ID", ownerId) == 0) {
            Sql.update("INSERT INTO " + table + " (" + idColumn + ", OWNER_ID, " + numColumn + ", DELETED)"
                + " VALUES (:ID, :OWNER_ID, :NUM, 'F')", "ID", id, "OWNER_ID", ownerId, "NUM", number);
        }
    }

    public boolean setNumber(BigDecimal id, BigDecimal ownerId, String number, VariantHolder<String> message) {
        try {
            // Unlike add, only renumbers an existing row and leaves DELETED as it is. Zero rows
            // updated is a failure whose message names the table and "id:ownerId", for example
            // "5:1".
            if (Sql.update("UPDATE " + table + " SET " + numColumn + " = :NUM" + where, "NUM", number, "ID", id,
                    "OWNER_ID", ownerId) == 0) {
                message.value = Sql.unknown(table, id + ":" + ownerId);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /** Marks the link deleted; the number stays readable for documents that name it. */
    public void remove(BigDecimal id, BigDecimal ownerId) throws Exception {
        // The update count is ignored, so removing a missing link does nothing.
        Sql.update("UPDATE " + table + " SET DELETED = 'T'" + where, "ID", id, "OWNER_ID", ownerId);
    }

    public boolean list(BigDecimal id, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            // Returns only active links, ordered by owner.
            Sql.load(Sql.target(records), "SELECT * FROM " + table + " WHERE " + idColumn + " = :ID AND DELETED = 'F'"
                + " ORDER BY OWNER_ID", "ID", id);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
