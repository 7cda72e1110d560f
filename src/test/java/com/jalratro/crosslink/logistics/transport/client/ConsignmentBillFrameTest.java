package com.jalratro.crosslink.logistics.transport.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The consignment bill, a new one of source BOX: Import lists each box that the data collector left once. */
public class ConsignmentBillFrameTest {

    @Test
    public void importListsTheCollectedBoxes() throws Exception {
        assertEquals("T992CSB01,T992CSB02", BoxImportFixture.importBoxes(ConsignmentBillFrame.class, "CSB_SRC", "T992CSB"));
    }
}
