/*
 * Opens the time book screen on a test desktop and reads its state only on the event thread. One
 * check is the caption of the frame's ARV_STATUS_DESC column. The other is the texts of the
 * buttons found under the frame's sort list panel. The frame is disposed on the event thread in
 * finally, whether or not the assertions pass.
 */
package com.jalratro.crosslink.humanresource.timebook.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Test;

/**
 * The time book as SA opens it: the arrival columns are captioned as arrivals, and the sort list
 * of its advanced filter offers its buttons by name, not by dictionary key.
 */
public class TimeBookFrameTest {

    @Test
    public void arrivalAndSortButtonsAreNamed() throws Exception {
        ScreenFixture.desktop();
        TimeBookFrame frame = ScreenFixture.launch(TimeBookFrame.class);
        try {
            // Waits for the frame to finish loading before any of its fields are read.
            ScreenFixture.waitIdle(frame);
            // field names SingleDataSetFrame, the class that declares dataSet, rather than the
            // frame's own class.
            DataSet rows = (DataSet) field(frame, SingleDataSetFrame.class, "dataSet");
            assertEquals("Arrival status", onEdt(() -> rows.getColumn("ARV_STATUS_DESC").getCaption()));
            // The expected list fixes both the button names and their order, which is the
            // depth-first order in which collect visits components.
            assertEquals("[Add, Remove, Move up, Move down, Descending]", onEdt(() -> {
                List<String> texts = new ArrayList<String>();
                collect((Container) field(frame, EntityFrame.class, "sortListPanel"), texts);
                return texts.toString();
            }));
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    /**
     * Walks the component tree depth first. A JButton with text is recorded and not entered. A
     * button with empty text is a Container, so it is searched for nested components instead.
     */
    private static void collect(Container container, List<String> texts) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton && ((JButton) c).getText().length() > 0) {
                texts.add(((JButton) c).getText());
            } else if (c instanceof Container) {
                collect((Container) c, texts);
            }
        }
    }
}
