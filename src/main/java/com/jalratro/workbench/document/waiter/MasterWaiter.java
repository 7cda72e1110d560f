/*
 * Supplies generic get, list, add, modify and remove operations for a master table keyed by an id
 * column and a unique code column, together with its address table. A subclass supplies the table
 * and column names and may override specialKind and columns. add and modify both go through store:
 * it first stamps the changed rows (new id, controlling unit, status, operator and time), then
 * saves the delta with ResolveHelper on the TxUnit connection. Each public boolean method turns an
 * exception into a message and false. The write methods also request a rollback.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Units and personnel: master rows shared by every owner, keyed by a generated id and a unique code,
 * with their address rows. New rows get an id from the series named after the id column, the session
 * owner as controlling unit, status 'A'; every save stamps the operator and the time.
 */
abstract class MasterWaiter {
    /**
     * The names are spliced into the SQL text, and kindTable and kindColumn are used only by
     * list's "kinds" filter.
     */
    private final String table;
    private final String idColumn;
    private final String codeColumn;
    private final String statusColumn;
    private final String addressTable;
    private final String kindTable;
    private final String kindColumn;

    MasterWaiter(String table, String idColumn, String codeColumn, String statusColumn, String addressTable,
            String kindTable, String kindColumn) {
        this.table = table;
        this.idColumn = idColumn;
        this.codeColumn = codeColumn;
        this.statusColumn = statusColumn;
        this.addressTable = addressTable;
        this.kindTable = kindTable;
        this.kindColumn = kindColumn;
    }

    /** The condition on the master row M for a kind, or null for a kind read from the kind table. */
    String specialKind(String kind) {
        // By default every kind is read from kindTable. A subclass may return a SQL condition over
        // alias M to compute a kind instead.
        return null;
    }

    /** The columns get reads of the master row. */
    String columns() {
        // Used only by get. A subclass may change the column list it reads.
        return "*";
    }

    /**
     * Skips columns the record lacks. With onlyWhenNull, a value already present is kept, so a
     * client-sent status 'I' survives stamp while a null status becomes 'A'.
     */
    static void set(Record record, String name, Object value, boolean onlyWhenNull) {
        RecordField field = record.getField(name);
        if (field != null && (!onlyWhenNull || field.isNull())) {
            field.setAsObject(value);
        }
    }

    /**
     * Applies the delta to the table through ResolveHelper, using the current TxUnit connection,
     * so the writes share the caller's transaction.
     */
    static void save(String table, DeltaRecordSet delta) throws Exception {
        ResolveHelper resolve = new ResolveHelper();
        resolve.db = TxUnit.getConnection();
        resolve.table = table;
        resolve.option = 1;
        resolve.save(delta);
    }

    public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // WHERE 1 = 2 matches no row, giving an empty record set that carries only the table's
            // columns.
            Sql.load(Sql.target(object), "SELECT * FROM " + table + " WHERE 1 = 2");
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /** key: the id, an Object[] whose first item is the id, or as a String the code. */
    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // An Object[] key contributes only its first element. A String is matched against the
            // code column and any other value against the id column, so "WH01" looks up by code
            // and new BigDecimal(5) by id.
            Object value = key instanceof Object[] ? ((Object[]) key)[0] : key;
            String column = value instanceof String ? codeColumn : idColumn;
            // A null object passes a null target, for callers that only test existence through the
            // result.
            RecordSet rows = Sql.load(object == null ? null : Sql.target(object),
                "SELECT " + columns() + " FROM " + table + " WHERE " + column + " = :KEY", "KEY", value);
            // A missing row is a failure, and message names the table and the key value.
            if (rows.recordCount() == 0) {
                message.value = Sql.unknown(table, value);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * condition: a tree, or a HashMap with "bound"/"filter" trees and "kinds" (e.g. "VE;SH": only the
     * rows some owner classifies so).
     */
    public boolean list(Object condition, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            StringBuilder where = new StringBuilder();
            Object tree = condition;
            // Only a Map with a non-null "kinds" entry is rewritten. The entry is removed from a
            // copy, so the caller's map is untouched and the remaining tree no longer carries it.
            if (condition instanceof Map && ((Map<?, ?>) condition).get("kinds") != null) {
                HashMap<Object, Object> rest = new HashMap<Object, Object>((Map<?, ?>) condition);
                // Each kind becomes one OR branch inside a single pair of parentheses, so "VE;SH"
                // gives (EXISTS ... = 'VE' OR EXISTS ... = 'SH'). The kind goes into the text as a
                // literal with its quotes doubled, not as a bound value.
                for (String kind : ((String) rest.remove("kinds")).split(";")) {
                    String special = specialKind(kind);
                    where.append(where.length() > 0 ? " OR " : "(").append(special != null ? special
                        : "EXISTS (SELECT 1 FROM " + kindTable + " C WHERE C." + idColumn + " = M." + idColumn
                        + " AND C." + kindColumn + " = '" + kind.replace("'", "''") + "')");
                }
                where.append(")");
                tree = rest;
            }
            // The kinds clause is passed as its own where text next to the remaining tree, and
            // rows are ordered by code.
            Sql.list(Sql.target(object), "SELECT M.* FROM " + table + " M", where.toString(), codeColumn, tree);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Works through every row of the delta, reading its new record by index and deciding by
     * getState what to fill.
     */
    private void stamp(DeltaRecordSet delta, boolean adding) throws Exception {
        for (int i = 0; i < delta.recordCount(); i++) {
            Record record = delta.getNewRecord(i);
            // Only rows in state 1 during an add get an id, the session owner as CTRL_UNIT_ID and
            // status 'A'. An id at or above Global.GLOBAL_ID is kept, and a null one is filled.
            // fetch runs for every such row, so a series number is drawn even when the supplied id
            // is kept.
            if (delta.getState(i) == 1 && adding) {
                // The screens send new rows with temporary ids below Global.GLOBAL_ID; those are replaced too.
                RecordField id = record.getField(idColumn);
                set(record, idColumn, WaiterFactory.getWaiter(SysRefNumberHome.class)
                    .fetch(idColumn, Global.GLOBAL_ID, 1), id == null || id.isNull()
                    || id.getNumber().compareTo(Global.GLOBAL_ID) >= 0);
                set(record, "CTRL_UNIT_ID", Sql.ownerId(), true);
                set(record, statusColumn, "A", true);
            }
            // Every row not in state 3 gets the operator and the time, which overwrite any values
            // the client sent.
            if (delta.getState(i) != 3) {
                set(record, "OPR_ID", Sql.topic("USER_ID"), false);
                set(record, "UPD_TIME", new Date(), false);
            }
        }
    }

    /**
     * key is ignored because the delta carries the rows. newKey receives the id of the delta's
     * first row.
     */
    public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        return store(data, true, newKey, newData, message);
    }

    /**
     * Takes the same path as add, but assigns no id, controlling unit or status.
     */
    public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        return store(data, false, newKey, newData, message);
    }

    private boolean store(Object data, boolean adding, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        try {
            DeltaRecordSet delta = (DeltaRecordSet) data;
            // Stamping must come before save, so the generated ids and stamps are written and the
            // first row's id can be read back.
            stamp(delta, adding);
            save(table, delta);
            // With several rows only the first one's id is returned, and an empty delta leaves
            // newKey unchanged.
            if (newKey != null && delta.recordCount() > 0) {
                newKey.value = delta.getNewRecord(0).getField(idColumn).getNumber();
            }
            if (newData != null) {
                // newData gets the same delta object back, now carrying the stamped values.
                newData.value = delta;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // The exception is reported rather than thrown, so the rollback is requested
            // explicitly.
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean remove(Object key, VariantHolder<String> message) {
        try {
            // Takes the id from key the same way get does: an Object[] key contributes its first
            // element, otherwise the key itself is the id.
            Object id = key instanceof Object[] ? ((Object[]) key)[0] : key;
            // Deletes the address rows first, then the master row. Kind rows and owner links are
            // not touched here.
            Sql.update("DELETE FROM " + addressTable + " WHERE " + idColumn + " = :ID", "ID", id);
            Sql.update("DELETE FROM " + table + " WHERE " + idColumn + " = :ID", "ID", id);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns the addresses ordered by ADDR_NUM.
     */
    public boolean getAddresses(BigDecimal id, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            Sql.load(Sql.target(records), "SELECT * FROM " + addressTable + " WHERE " + idColumn + " = :ID"
                + " ORDER BY ADDR_NUM", "ID", id);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean saveAddresses(BigDecimal id, Object addresses, VariantHolder<String> message) {
        try {
            DeltaRecordSet delta = (DeltaRecordSet) addresses;
            for (int i = 0; i < delta.recordCount(); i++) {
                // Every row not in state 3 is forced onto id, overwriting any id the client sent,
                // so every saved address belongs to this master row.
                if (delta.getState(i) != 3) {
                    set(delta.getNewRecord(i), idColumn, id, false);
                }
            }
            save(addressTable, delta);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns the code of the row with this id. getId is the reverse lookup on the unique code.
     */
    public String getCode(BigDecimal id) throws Exception {
        return Sql.string("SELECT " + codeColumn + " FROM " + table + " WHERE " + idColumn + " = :ID", "ID", id);
    }

    public BigDecimal getId(String code) throws Exception {
        return Sql.number("SELECT " + idColumn + " FROM " + table + " WHERE " + codeColumn + " = :CODE", "CODE", code);
    }
}
