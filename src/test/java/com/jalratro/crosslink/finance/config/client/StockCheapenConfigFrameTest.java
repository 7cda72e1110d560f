/*
 * Opens the screen, waits for it to settle, then does all data set work inside one onEdt call: it
 * fires the new action held in EntityFrame's field and writes two out-of-range rates into the data
 * set that SingleDataSetFrame holds, reading each one back. The frame is closed in finally whether
 * or not the assertion passes.
 */
package com.jalratro.crosslink.finance.config.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.math.BigDecimal;

import javax.swing.Action;

import org.junit.Test;

/**
 * Stock Cheapen Config as SA: a rate typed on a new row below zero becomes zero, and one above one
 * becomes one.
 */
public class StockCheapenConfigFrameTest {

    @Test
    public void rateOutsideZeroToOneIsKeptToTheNearestBound() throws Exception {
        ScreenFixture.desktop();
        StockCheapenConfigFrame frame = ScreenFixture.launch(StockCheapenConfigFrame.class);
        try {
            waitIdle(frame);
            DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
            String rates = onEdt(() -> {
                ((Action) field(frame, EntityFrame.class, "newAction")).actionPerformed(null);
                rows.setBigDecimal("CHP_RATE", new BigDecimal("-0.5"));
                // The first result is captured as text before the second write, because both
                // writes go to the same CHP_RATE cell of the new row.
                String below = rows.getBigDecimal("CHP_RATE").toString();
                rows.setBigDecimal("CHP_RATE", new BigDecimal("1.5"));
                // The expected "0 1 null" traces as -0.5 turned to 0, 1.5 turned to 1, and
                // shownMessage null because neither write raised a message.
                return below + " " + rows.getBigDecimal("CHP_RATE") + " " + ScreenFixture.shownMessage();
            });
            assertEquals("0 1 null", rates);
        } finally {
            close(frame);
        }
    }
}
