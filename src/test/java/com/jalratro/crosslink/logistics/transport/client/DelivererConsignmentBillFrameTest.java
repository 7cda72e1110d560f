package com.jalratro.crosslink.logistics.transport.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The deliverer consignment bill, a new one of source BOX: Import lists each box that the data collector left once. */
public class DelivererConsignmentBillFrameTest {

    @Test
    public void importListsTheCollectedBoxes() throws Exception {
        assertEquals("T992DCS01,T992DCS02", BoxImportFixture.importBoxes(DelivererConsignmentBillFrame.class, "DCS_SRC", "T992DCS"));
    }
}
