/*
 * Calls DemandFrame.validateData directly on a row of an in-memory StorageDataSet, with no server
 * session or transaction.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * Saving a demand line's arrangement (the screen's check before save): the whole demand put in
 * stock, the other quantities left empty, is accepted and the empty ones are stored as 0.
 */
public class DemandFrameTest {

    @Test
    public void wholeDemandInStockIsAccepted() throws Exception {
        String[] names = {"DMD_QTY", "STK_QTY", "EXPD_EXT_QTY", "EXT_QTY", "EXPD_BND_QTY", "BND_QTY"};
        StorageDataSet ds = new StorageDataSet();
        for (String name : names) {
            ds.addColumn(new Column(name, name, Variant.BIGDECIMAL));
        }
        ds.open();
        // All six columns are BigDecimal. Only DMD_QTY and STK_QTY are set, both to 10, so the
        // other four stay null.
        DataRow row = new DataRow(ds);
        row.setBigDecimal("DMD_QTY", new BigDecimal(10));
        row.setBigDecimal("STK_QTY", new BigDecimal(10));
        // Passes only if this returns without throwing and the unset BND_QTY then reads back with
        // signum 0.
        new DemandFrame().validateData(row, null);
        assertEquals(0, row.getBigDecimal("BND_QTY").signum());
    }
}
