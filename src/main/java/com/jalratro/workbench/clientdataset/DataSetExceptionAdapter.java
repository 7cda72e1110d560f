/*
 * Keeps one shared adapter, registered once as a DataSetException listener, plus an identity map
 * from data sets to the screen that owns them. When a data set reports an error, exceptionOccurred
 * looks up the owner, also through a view's storage. focus then picks the control to focus: the
 * component the DataAwareException carries, or else the first showing control under the owner
 * bound to the same data set and column. Entries stay in the map until deregisterDataSets removes
 * them.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ExceptionListener;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.Container;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JInternalFrame;

/**
 * Leads the user to the control a data set error concerns, for the screens that registered their
 * data sets: after the message (shown by the data-aware controls' own exception listener) the
 * control the DataAwareException names, else the control bound to its column, gets the focus.
 * show() shows an error over a screen and focuses that control, for errors a screen catches itself.
 */
public class DataSetExceptionAdapter implements ExceptionListener {
    private static DataSetExceptionAdapter defaultAdapter;

    /**
     * Keys are compared by identity, so data sets that are equal by equals still keep separate
     * owners.
     */
    private final Map<DataSet, Component> owners = new IdentityHashMap<DataSet, Component>();

    public static synchronized DataSetExceptionAdapter getDefaultAdapter() {
        if (defaultAdapter == null) {
            defaultAdapter = new DataSetExceptionAdapter();
            // Adding the listener inside the null check registers it only once.
            DataSetException.addExceptionListener(defaultAdapter);
        }
        return defaultAdapter;
    }

    /** The errors of these data sets are shown over owner. */
    public synchronized void registerDataSets(DataSet[] dataSets, Component owner) {
        for (DataSet dataSet : dataSets) {
            // Null entries are skipped. A data set registered again takes the new owner.
            if (dataSet != null) {
                owners.put(dataSet, owner);
            }
        }
    }

    public synchronized void deregisterDataSets(DataSet[] dataSets) {
        for (DataSet dataSet : dataSets) {
            // Removing a data set that was never registered does nothing.
            owners.remove(dataSet);
        }
    }

    /** The screen a data set was registered for (also through a view of it), or null. */
    public synchronized Component getOwner(DataSet dataSet) {
        Component owner = owners.get(dataSet);
        // A view has its own identity, so when it was not registered itself, the owner of its
        // storage data set is used.
        if (owner == null && dataSet instanceof DataSetView) {
            owner = owners.get(((DataSetView) dataSet).getStorageDataSet());
        }
        return owner;
    }

    public void exceptionOccurred(ExceptionEvent event) {
        // Errors with no data set, or from unregistered data sets, are ignored here.
        Component owner = event.getDataSet() == null ? null : getOwner(event.getDataSet());
        if (owner != null) {
            focus(owner, event.getException());
        }
    }

    /** Shows an error over owner and moves the focus to the control it concerns. */
    public static void show(Component owner, DataSet dataSet, Throwable error) {
        // Only an internal frame supplies a title; any other owner gives a dialog with a null
        // title.
        String title = owner instanceof JInternalFrame ? ((JInternalFrame) owner).getTitle() : null;
        JOptionPane.showMessageDialog(owner, ExceptionFormat.format(error), title, JOptionPane.ERROR_MESSAGE);
        focus(owner, error);
    }

    private static void focus(Component owner, Throwable error) {
        if (error instanceof DataAwareException) {
            DataAwareException e = (DataAwareException) error;
            Component target = e.getComponent();
            // The search needs a column and a Container owner. It matches the data set by identity
            // and the column name ignoring case.
            if (target == null && e.getColumn() != null && owner instanceof Container) {
                target = find((Container) owner, e.getColumn().getDataSet(), e.getColumn().getColumnName());
            }
            if (target != null) {
                // The result is not checked: if the control cannot take the focus, the focus stays
                // where it was.
                target.requestFocusInWindow();
            }
        }
    }

    private static Component find(Container container, DataSet dataSet, String column) {
        // Searches depth first in component order, and the first match wins. Controls that are not
        // showing, such as those on an unselected tab, are passed over.
        for (Component c : container.getComponents()) {
            if (c instanceof ColumnAware && ((ColumnAware) c).getDataSet() == dataSet && column != null
                    && column.equalsIgnoreCase(((ColumnAware) c).getColumnName()) && c.isShowing()) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, dataSet, column);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
