package com.jalratro.crosslink.logistics.transport.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vehicle work card, a new one of source BOX: Import lists each box that the data collector left once. */
public class VehicleWorkCardFrameTest {

    @Test
    public void importListsTheCollectedBoxes() throws Exception {
        assertEquals("T992VWC01,T992VWC02", BoxImportFixture.importBoxes(VehicleWorkCardFrame.class, "VWC_SRC", "T992VWC"));
    }
}
