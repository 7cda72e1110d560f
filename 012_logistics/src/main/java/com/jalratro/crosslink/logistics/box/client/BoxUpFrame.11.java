package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class BoxUpFrame extends FunctionFrame {
    protected TdDataSet detailTdDataSet;
    protected StorageDataSet detailDataSet;
    protected javax.swing.JCheckBox showTaskQtyCheck;
    protected JdbTable detailTable;
    protected javax.swing.JPanel weightPanel;
    protected javax.swing.JPanel volumePanel;

    protected com.borland.dbswing.JdbTable uidTable;
    protected com.borland.dx.dataset.StorageDataSet uidDataSet;

    protected boolean loading = false;

    protected SuspendAction suspendAction = new SuspendAction();

    private class ShowTaskQtyCheckItemListener implements
            java.awt.event.ItemListener {

        public void itemStateChanged(java.awt.event.ItemEvent e) {
            // Visibility here is an int flag, 1 shown and 0 hidden, rather than a boolean.
            detailDataSet.getColumn("TASK_QTY").setVisible(
                    showTaskQtyCheck.isSelected() ? 1 : 0);

            // The table may be bound through the TdDataSet wrapper or straight to the detail data
            // set. Each binding is cleared to null and set again so the changed TASK_QTY
            // visibility is picked up by every layer.
            if (detailTable.getDataSet() == detailTdDataSet) {
                // Reassign the data sets so the components refresh
                detailTdDataSet.setDataSet(null);
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(null);
                detailTable.setDataSet(detailTdDataSet);
            } else {
                detailTable.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
            }
        }

    }

    protected class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);

            // Icons are loaded only at run time, so a visual designer can build this action
            // without the class path resources.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/suspend.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SUSPEND"));
        }

        public void actionPerformed(ActionEvent e) {
            // The shared suspendAction instance is passed on, not e's source, so saveBox can tell
            // that a suspend started the save.
            saveBox(suspendAction);
        }

    }

    protected class UIDClearAction extends AbstractAction {

        UIDClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR"));
        }

        public void actionPerformed(ActionEvent e) {
            // The flag is raised during the bulk delete and lowered in finally, so an exception
            // cannot leave it stuck on; code that checks loading can then ignore the per-row
            // events.
            loading = true;
            try {
                uidDataSet.deleteAllRows();
            } finally {
                loading = false;
            }

            // The status display is refreshed once, after the flag is cleared, instead of once per
            // deleted row.
            showStatus();
        }
    }

    protected class UIDDeleteAction extends AbstractAction {

        UIDDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE"));

        }

        public void actionPerformed(ActionEvent e) {
            // With one row or none selected, only the data set's current row is deleted.
            if (uidTable.getSelectedRowCount() > 1) {
                int[] rows = uidTable.getSelectedRows();
                long[] rowIds = new long[rows.length];

                // Collect internal row ids first, since deleting shifts row positions
                for (int i = 0; i < rows.length; i++) {
                    uidDataSet.goToRow(rows[i]);
                    rowIds[i] = uidDataSet.getInternalRow();
                }

                for (long rowId : rowIds) {
                    uidDataSet.goToInternalRow(rowId);
                    uidDataSet.deleteRow();
                }
            } else {
                uidDataSet.deleteRow();
            }
        }
    }

    private class VolumeCheckItemListener implements java.awt.event.ItemListener {

        public void itemStateChanged(java.awt.event.ItemEvent e) {
            // Any state change other than SELECTED hides the panel.
            if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                volumePanel.setVisible(true);
            } else {
                volumePanel.setVisible(false);
            }
        }
    }

    private class WeightCheckItemListener implements java.awt.event.ItemListener {

        public void itemStateChanged(java.awt.event.ItemEvent e) {
            if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                weightPanel.setVisible(true);
            } else {
                weightPanel.setVisible(false);
            }
        }
    }
}
