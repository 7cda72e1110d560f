package com.jalratro.crosslink.sales.order.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The sales contract screen, opened from the desktop: New fills in the one seeded contract type
 * and leaves the box lines empty.
 */
public class SalesContractFrameTest {

    @Test
    public void newContractTakesTheOnlyTypeAndNoBoxLine() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        if (Workbench.desktopFrame == null) {
            EventQueue.invokeAndWait(() -> Workbench.openDesktop("MAIN"));
        }
        SalesContractFrame[] frame = new SalesContractFrame[1];
        try {
            EventQueue.invokeAndWait(() -> Workbench.launchFunction(SalesContractFrame.class.getName(), null, null));
            for (int i = 0; i < 200 && frame[0] == null; i++) {
                Thread.sleep(50);
                EventQueue.invokeAndWait(() -> {
                    for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                        if (f instanceof SalesContractFrame) {
                            frame[0] = (SalesContractFrame) f;
                        }
                    }
                });
            }
            Thread.sleep(1500);
            act(frame[0], "newAction");
            assertEquals("STD", ((StorageDataSet) field(frame[0], "masterDataSet")).getString("SLC_TYPE"));
            assertEquals(0, ((StorageDataSet) field(frame[0], "bxiDataSet")).rowCount());
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
        }
    }

    private static void act(JInternalFrame frame, String name) throws Exception {
        EventQueue.invokeAndWait(() -> ((Action) field(frame, name)).actionPerformed(new ActionEvent(frame, 0, name)));
        Thread.sleep(500);
        EventQueue.invokeAndWait(() -> { });
    }

    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(name);
    }
}
