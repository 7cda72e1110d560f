/*
 * Fetches system code lists from the server's SysCode service and keeps them in a static map keyed
 * by unit and code type. getRecordSet() fills the map on first use under the class lock and hands
 * out a clone each time; getByCode, getRecordSets and select all go through it. clear() is
 * registered with BufferPool when the class loads and empties the map, so later calls fetch again.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * System codes on the client (CODE, DESCRIPTION, SEQ_NUM rows by SEQ_NUM). Each list is read once per
 * client run; callers get their own copy. A failed read surfaces as a RuntimeException.
 */
public final class SysCodeHelper {
    /**
     * Maps the key "unitId:codeType" to the rows read; it is guarded by the class lock, since
     * every method that touches it is synchronized.
     */
    private static final HashMap<String, RecordSet> codes = new HashMap<String, RecordSet>();

    static {
        BufferPool.register(SysCodeHelper.class, "clear");
    }

    private SysCodeHelper() {
    }

    /** Empties the lists read (BufferPool.clear), so the next use reads them again. */
    public static synchronized void clear() {
        codes.clear();
    }

    /** The codes of codeType shared by every unit. */
    public static RecordSet getRecordSet(String codeType) {
        return getRecordSet(Global.GLOBAL_ID, codeType);
    }

    /** The codes of codeType for unitId (Global.GLOBAL_ID: shared codes, Global.UNKNOWN_ID: every unit's). */
    public static synchronized RecordSet getRecordSet(BigDecimal unitId, String codeType) {
        // The unit is part of the key, so shared codes and unit codes of one type are kept apart.
        String key = unitId + ":" + codeType;
        RecordSet rows = codes.get(key);
        if (rows == null) {
            // The call fills the second of the two sets, and that set is the one kept.
            VariantHolder<Object> sets = new VariantHolder<Object>(new RecordSet[] {null, new TransientRecordSet()});
            VariantHolder<String> message = new VariantHolder<String>();
            try {
                if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCode.class)
                        .get(new Object[] {codeType, unitId}, sets, message)) {
                    throw new RuntimeException(message.value);
                }
            } catch (RuntimeException e) {
                // Runtime failures pass through unchanged; checked ones are wrapped, keeping their
                // message and cause.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            rows = ((RecordSet[]) sets.value)[1];
            codes.put(key, rows);
        }
        // Each caller gets a clone, never the kept set.
        return (RecordSet) rows.clone();
    }

    public static RecordSet[] getRecordSets(String[] codeTypes) {
        RecordSet[] result = new RecordSet[codeTypes.length];
        for (int i = 0; i < codeTypes.length; i++) {
            // A failure on any one type aborts the whole call.
            result[i] = getRecordSet(codeTypes[i]);
        }
        return result;
    }

    /** The shared code's row, or null. */
    public static Record getByCode(String codeType, String code) {
        RecordSet rows = getRecordSet(codeType);
        // locate returns a negative index when CODE matches no row.
        int index = rows.locate(0, "CODE", code, 0);
        return index < 0 ? null : rows.getRecord(index);
    }

    /** Lets the user choose among the shared codes of codeType; null when cancelled. */
    public static RecordSet select(Component parent, String codeType, boolean multiple) {
        return SysCodeSelectDialog.select(parent, codeType, multiple);
    }
}
