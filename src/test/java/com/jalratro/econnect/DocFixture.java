/*
 * Helps tests that call document waiters from inside ServerFixture.call: seed rows with SQL on the
 * call's connection, ask a waiter for the empty record sets of its document, append rows to them,
 * and turn those rows into the deltas add takes. ok turns a waiter's false answer into an
 * AssertionError with the waiter's message. A test's usual order is sql, structure, row for each
 * set it fills, then deltas passed to add and ok around each call.
 */
package com.jalratro.econnect;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * Test support for document waiters inside a server call (ServerFixture.call): seed rows, the
 * empty record sets of a document, rows typed into them and the deltas a screen sends to add it.
 */
public final class DocFixture {
    private DocFixture() {
    }

    /** Runs each statement on the call's connection. */
    public static void sql(String... statements) throws Exception {
        for (String statement : statements) {
            Sql.update(statement);
        }
    }

    /** The waiter's structure of a document of that many record sets. */
    public static RecordSet[] structure(EntityWaiter waiter, int sets) throws Exception {
        // Each slot gets a fresh TransientRecordSet for the waiter to fill.
        RecordSet[] empty = new RecordSet[sets];
        for (int i = 0; i < sets; i++) {
            empty[i] = new TransientRecordSet();
        }
        VariantHolder<Object> holder = new VariantHolder<Object>(empty);
        VariantHolder<String> message = new VariantHolder<String>();
        // A false answer fails the test with the waiter's message; the record sets returned are
        // whatever the holder holds after the call.
        if (!waiter.getStructure(holder, message)) {
            throw new AssertionError(message.value);
        }
        return (RecordSet[]) holder.value;
    }

    /** Appends a row with the fields given as name, value, ...; whole numbers become BigDecimal. */
    public static Record row(RecordSet set, Object... fieldValues) {
        Record row = set.append();
        // Reads name and value pairs; a trailing name without a value is dropped.
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            Object value = fieldValues[i + 1];
            // Integer and Long become BigDecimal, e.g. 4 becomes BigDecimal 4; anything else, such
            // as a String or a Date, is set as it is.
            row.getField((String) fieldValues[i]).setAsObject(value instanceof Integer || value instanceof Long
                    ? new BigDecimal(((Number) value).longValue()) : value);
        }
        // Posts the row so it is part of the set when deltas are taken.
        row.post();
        return row;
    }

    /** Asserts a waiter call succeeded, with its message (read after the call) when it failed. */
    public static void ok(VariantHolder<String> message, boolean done) {
        if (!done) {
            throw new AssertionError(message.value);
        }
    }

    /** The added rows of each record set, as a screen sends them (a null set stays null). */
    public static DeltaRecordSet[] deltas(RecordSet... sets) {
        DeltaRecordSet[] deltas = new DeltaRecordSet[sets.length];
        for (int i = 0; i < sets.length; i++) {
            // A null set stays null in its slot, so the deltas array always has the same length
            // and order as the sets.
            if (sets[i] != null) {
                deltas[i] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(sets[i], deltas[i]);
            }
        }
        return deltas;
    }
}
