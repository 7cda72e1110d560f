/*
 * Static helpers that copy whole tables between the database and RecordSets over one
 * NamedStatement the caller provides. fetchTables reads every row; the append, overwrite and
 * replace methods write rows back, and deleteSection removes rows matching keys taken from another
 * set. The writers first narrow the columns to those present both in the RecordSet's format and in
 * the table as the DataDictionary of the transaction's connection reports it, then prepare one
 * statement and bind each record by column name. The plural variants walk parallel arrays, so
 * tables[i] must pair with rows[i]; every error reaches the caller as an exception.
 */
package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.DataDictionary;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Table copies of the data exchange with the offline subsystems. Rows travel as RecordSets keyed by
 * table name; only the columns present both in the rows and in the table are written, and the table's
 * primary key identifies a row.
 */
public class SysDataExchangeWaiter {
    private SysDataExchangeWaiter() {
    }

    /** Every row of each table: table name -> RecordSet. */
    public static HashMap<String, RecordSet> fetchTables(NamedStatement statement, String[] tables) throws Exception {
        HashMap<String, RecordSet> result = new HashMap<String, RecordSet>();
        for (String table : tables) {
            // The statement is reused for each table; each result is loaded completely before the
            // next prepare replaces it.
            statement.prepare("SELECT * FROM " + table);
            RecordSet rows = new RecordSet();
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);
            result.put(table, rows);
        }
        return result;
    }

    /**
     * Keeps the RecordSet's field names, in their format order, that the table also has and that
     * leftOut does not name; a null leftOut excludes nothing. Matching is exact string equality,
     * so a field whose case differs from the dictionary's is dropped. Example: fields A, B, X with
     * X not in table T and leftOut {B} give [A], so appendTable writes INSERT INTO T (A) VALUES
     * (:A).
     */
    private static List<String> columns(String table, RecordSet rows, String[] leftOut) throws Exception {
        List<String> tableColumns = Arrays.asList(new DataDictionary(TxUnit.getConnection()).getColumnNames(table));
        List<String> excluded = leftOut == null ? new ArrayList<String>() : Arrays.asList(leftOut);
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < rows.getFormat().fieldCount(); i++) {
            String name = rows.getFormat().getField(i).getName();
            if (tableColumns.contains(name) && !excluded.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    private static void bind(NamedStatement statement, Record record, List<String> names) throws Exception {
        for (String name : names) {
            statement.setObject(name, record.getField(name).getAsObject());
        }
    }

    /** Adds the rows; columns in leftOut are not written. */
    public static void appendTable(NamedStatement statement, String table, RecordSet rows, String[] leftOut)
            throws Exception {
        if (rows == null || rows.recordCount() == 0) {
            return;
        }
        // The column list is worked out once from the set's format and serves every record, so all
        // records are written with the same columns.
        List<String> names = columns(table, rows, leftOut);
        statement.prepare("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (:"
            + String.join(", :", names) + ")");
        // The prepared text stays the same; each record only rebinds the values and executes once.
        for (int i = 0; i < rows.recordCount(); i++) {
            bind(statement, rows.getRecord(i), names);
            statement.executeUpdate();
        }
    }

    public static void appendTables(NamedStatement statement, String[] tables, RecordSet[] rows, String[] leftOut)
            throws Exception {
        // A null or empty RecordSet at some index is skipped by appendTable, so only the arrays'
        // lengths must agree.
        for (int i = 0; i < tables.length; i++) {
            appendTable(statement, tables[i], rows[i], leftOut);
        }
    }

    /** Updates the rows that exist (by primary key) and adds the others; columns in kept keep the table's values. */
    public static void overwriteTable(NamedStatement statement, String table, RecordSet rows, String[] kept)
            throws Exception {
        if (rows == null || rows.recordCount() == 0) {
            return;
        }
        // The primary key columns decide which written columns identify the row and which are set.
        List<String> keys = Arrays.asList(new DataDictionary(TxUnit.getConnection()).getPrimaryKeys(table));
        List<String> names = columns(table, rows, kept);
        StringBuilder sets = new StringBuilder();
        StringBuilder where = new StringBuilder();
        // A primary key column goes to the WHERE part and every other column to the SET part.
        // Example: columns ID, NAME, QTY with key ID give SET NAME = :NAME, QTY = :QTY and WHERE
        // ID = :ID. A key column named in kept is left out of the WHERE as well.
        for (String name : names) {
            StringBuilder part = keys.contains(name) ? where : sets;
            part.append(part.length() > 0 ? (part == where ? " AND " : ", ") : "").append(name).append(" = :").append(name);
        }
        for (int i = 0; i < rows.recordCount(); i++) {
            int updated = 0;
            // The update is tried only when there is something to set and a key to match; a table
            // of key columns only, or rows without the key columns, always goes to the insert.
            if (sets.length() > 0 && where.length() > 0) {
                // Prepared again for each row because the insert below may have replaced the
                // statement's text.
                statement.prepare("UPDATE " + table + " SET " + sets + " WHERE " + where);
                bind(statement, rows.getRecord(i), names);
                updated = statement.executeUpdate();
            }
            // Zero rows updated means the key is new: the row is inserted with all shared columns,
            // kept ones included, so kept protects only existing rows.
            if (updated == 0) {
                List<String> all = columns(table, rows, null);
                statement.prepare("INSERT INTO " + table + " (" + String.join(", ", all) + ") VALUES (:"
                    + String.join(", :", all) + ")");
                bind(statement, rows.getRecord(i), all);
                statement.executeUpdate();
            }
        }
    }

    public static void overwriteTables(NamedStatement statement, String[] tables, RecordSet[] rows, String[] kept)
            throws Exception {
        for (int i = 0; i < tables.length; i++) {
            overwriteTable(statement, tables[i], rows[i], kept);
        }
    }

    /** Empties the table and adds the rows. */
    public static void replaceTable(NamedStatement statement, String table, RecordSet rows) throws Exception {
        // The table is emptied even when rows is null or empty; appendTable then adds nothing and
        // leaves it empty.
        statement.prepare("DELETE FROM " + table);
        statement.executeUpdate();
        appendTable(statement, table, rows, null);
    }

    public static void replaceTables(NamedStatement statement, String[] tables, RecordSet[] rows) throws Exception {
        // details first, so that no header is left without them half way
        for (int i = tables.length - 1; i >= 0; i--) {
            statement.prepare("DELETE FROM " + tables[i]);
            statement.executeUpdate();
        }
        for (int i = 0; i < tables.length; i++) {
            appendTable(statement, tables[i], rows[i], null);
        }
    }

    /** Deletes the rows of table whose tableKeys equal the sourceKeys of some row of source. */
    public static void deleteSection(NamedStatement statement, RecordSet source, String[] sourceKeys, String table,
            String[] tableKeys) throws Exception {
        // A null or empty source deletes nothing.
        if (source == null || source.recordCount() == 0) {
            return;
        }
        StringBuilder where = new StringBuilder();
        // tableKeys[k] is compared with parameter KEY_k, which sourceKeys[k] fills below, so the
        // two arrays pair by position. Example: sourceKeys {ORDER_ID} and tableKeys {ID} run
        // DELETE FROM table WHERE ID = :KEY_0 once per source row, bound to that row's ORDER_ID.
        for (int k = 0; k < tableKeys.length; k++) {
            where.append(k > 0 ? " AND " : "").append(tableKeys[k]).append(" = :KEY_").append(k);
        }
        statement.prepare("DELETE FROM " + table + " WHERE " + where);
        for (int i = 0; i < source.recordCount(); i++) {
            for (int k = 0; k < sourceKeys.length; k++) {
                statement.setObject("KEY_" + k, source.getRecord(i).getField(sourceKeys[k]).getAsObject());
            }
            statement.executeUpdate();
        }
    }
}
