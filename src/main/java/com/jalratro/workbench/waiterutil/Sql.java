/*
 * Wraps NamedStatement for the waiters: prepare builds and binds a statement, and load, list,
 * update and value each run one, read its result and close it before returning. string and number
 * convert the result of value. The remaining helpers read the session (topic, ownerId), keep a
 * RecordSet in a holder, or word an unknown-object message.
 */
package com.jalratro.workbench.waiterutil;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;

/**
 * Statement helpers of the workbench waiters. Every statement runs on the connection of the current
 * TxUnit, so it commits or rolls back with the caller's call. Parameters are given as name/value pairs.
 */
public final class Sql {
    private Sql() {
    }

    /** Prepares sql and binds the name/value pairs (String, BigDecimal, Number, java.util.Date or null). */
    public static NamedStatement prepare(String sql, Object... nameValues) throws Exception {
        // This statement stays open; the caller owns it and must close it, as load, update and
        // value do.
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        statement.prepare(sql);
        bind(statement, nameValues);
        return statement;
    }

    public static void bind(NamedStatement statement, Object... nameValues) throws Exception {
        // Entries are read in pairs, with names at even positions; with an odd count the last name
        // has no value and is skipped, so ("A", 1, "B") binds only A. A name that is not a String
        // fails with ClassCastException.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            Object value = nameValues[i + 1];
            if (value instanceof BigDecimal) {
                statement.setBigDecimal(name, (BigDecimal) value);
            } else if (value instanceof Number) {
                // Other Numbers go through toString, so Integer 5 binds 5 and Double 0.1 binds 0.1
                // rather than the exact binary expansion of the double.
                statement.setBigDecimal(name, new BigDecimal(value.toString()));
            } else if (value instanceof java.util.Date) {
                // Any java.util.Date subclass, java.sql.Date included, binds as a Timestamp that
                // keeps its milliseconds.
                statement.setTimestamp(name, new Timestamp(((java.util.Date) value).getTime()));
            } else {
                // Everything else binds as its toString text, and null binds a null string.
                statement.setString(name, value == null ? null : value.toString());
            }
        }
    }

    /** Loads the rows of sql into target (a new RecordSet when null) and returns it. */
    public static RecordSet load(RecordSet target, String sql, Object... nameValues) throws Exception {
        // A passed target is filled and returned as the same object, so a holder prepared by
        // target(...) receives the rows.
        RecordSet result = target == null ? new RecordSet() : target;
        NamedStatement statement = prepare(sql, nameValues);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);
        statement.close();
        return result;
    }

    /** Loads the rows of select/where/order filtered by condition (a tree, a map with "filter"/"bound", or null). */
    public static RecordSet list(RecordSet target, String select, String where, String order, Object condition,
            Object... nameValues) throws Exception {
        RecordSet result = target == null ? new RecordSet() : target;
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        ProvideHelper.composeSql(statement, select, where, "", "", order, condition, null);
        // The pairs are bound after composeSql has set up the statement, so they can name
        // parameters used in select, where or order.
        bind(statement, nameValues);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);
        statement.close();
        return result;
    }

    public static int update(String sql, Object... nameValues) throws Exception {
        NamedStatement statement = prepare(sql, nameValues);
        int count = statement.executeUpdate();
        statement.close();
        return count;
    }

    /** The first column of the first row, or null when there is none. */
    public static Object value(String sql, Object... nameValues) throws Exception {
        NamedStatement statement = prepare(sql, nameValues);
        ResultSet resultSet = statement.executeQuery();
        // Only the first row is read and any others are ignored; a first column holding SQL NULL
        // also gives null, so callers cannot tell it from an empty result.
        Object value = resultSet.next() ? resultSet.getObject(1) : null;
        resultSet.close();
        statement.close();
        return value;
    }

    public static String string(String sql, Object... nameValues) throws Exception {
        Object value = value(sql, nameValues);
        return value == null ? null : value.toString();
    }

    public static BigDecimal number(String sql, Object... nameValues) throws Exception {
        Object value = value(sql, nameValues);
        // Conversion goes through toString, so Integer 7 gives 7 and Double 2.5 gives 2.5; a value
        // whose text is not a number throws NumberFormatException.
        return value == null ? null : new BigDecimal(value.toString());
    }

    /** The RecordSet a holder carries, put there when the holder is empty; null for a null holder. */
    public static RecordSet target(VariantHolder<Object> holder) {
        if (holder == null) {
            return null;
        }
        // Any non-null value that is not a RecordSet is replaced as well, so whatever the holder
        // carried before is lost.
        if (!(holder.value instanceof RecordSet)) {
            holder.value = new RecordSet();
        }
        return (RecordSet) holder.value;
    }

    /** A session context topic of the running call. */
    public static Object topic(String name) {
        return WaiterFactory.getSession().getContext().getTopic(name);
    }

    public static BigDecimal ownerId() {
        // Throws ClassCastException when the OWNER_ID topic holds anything other than a
        // BigDecimal; a null topic gives null.
        return (BigDecimal) topic("OWNER_ID");
    }

    /** The dictionary's "object does not exist" sentence for the caption key and the key text. */
    public static String unknown(String captionKey, Object key) {
        // MessageFormat fills the caption in as {0} and the key as {1}; a null key appears as the
        // text null.
        return MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption(captionKey), String.valueOf(key));
    }
}
