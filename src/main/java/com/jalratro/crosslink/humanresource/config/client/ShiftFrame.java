/*
 * Shows shifts in a read-only list: viewing needs the SHIFT_VIEW right, while insert, modify and
 * delete are off and their toolbar buttons hidden. buildUi defines the shift columns and a second
 * in-memory data set of work timetables that feeds a pick list on the WTT_NAME column. prepareData
 * fetches the timetable list over RMI and wraps it in a one-element array, and prepared loads that
 * array's first entry into the pick-list data set.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.humanresource.config.intf.Shift;
import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.rmi.RemoteException;

public class ShiftFrame extends SingleDataSetFrame {
    /**
     * Holds the WTT_ID and WTT_NAME rows behind the pick list on the WTT_NAME column; it stays
     * empty until prepared loads the record set fetched in prepareData.
     */
    private StorageDataSet workTimetableDataSet;

    public ShiftFrame() {
        buildUi();

        advancedFilterModeEnabled = false;

        pack();
    }

    private void buildUi() {
        workTimetableDataSet = new StorageDataSet();
        // These columns must include WTT_ID and WTT_NAME, because the pick list below matches on
        // the first and displays the second.
        workTimetableDataSet.setColumns(new Column[] {
                new Column() {
                    {
                        setModel("WTT.WTT_ID");
                    }
                },
                new Column() {
                    {
                        setModel("WTT.WTT_NAME");
                    }
                }
        });

        dataSet.setColumns(new Column[] {
                new Column() {
                    {
                        setVisible(0);
                        setModel("WTT.WTT_ID");
                    }
                },
                new Column() {
                    {
                        setCalcType(3);
                        // The pick list matches a lookup row's WTT_ID against this row's WTT_ID
                        // and shows WTT_NAME, so WTT_ID must stay among the columns even with
                        // setVisible(0) applied to it.
                        setPickList(new PickListDescriptor(workTimetableDataSet, new String[] {"WTT_ID"},
                                new String[] {"WTT_NAME"}, new String[] {"WTT_ID"}, "WTT_NAME", true));
                        setModel("WTT.WTT_NAME");
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.SHF_ID");
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.SHF_NAME");
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.FROM_TIME");
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.TO_TIME");
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.INV_DAYS");
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.DESCRIPTION");
                    }
                }
        });

        setTitle(DataModel.getDefault().getCaption("WTT_SHF"));

        // Size is in row-height units, 25 wide by 15 tall; with a row height of 20 pixels this
        // asks for 500 by 300.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 15));

        newButton.setVisible(false);
        // Also hides the toolbar component just before newButton; newButton must be in the toolbar
        // and not first, or the computed index is negative and getComponent fails.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(newButton) - 1).setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        deleteButton.setVisible(false);
    }

    protected Object prepareData() throws Exception {
        entityClass = Shift.class;
        refreshWhenOpened = true;

        Object[] result = new Object[1];
        VariantHolder errorCodeH = new VariantHolder();

        VariantHolder workTimetableRecords = new VariantHolder();
        // Starts as an empty TransientRecordSet; whatever it holds after the call is cast to
        // RecordSet below.
        workTimetableRecords.value = new TransientRecordSet();

        // A false return from list aborts with a RemoteException whose message is the value left
        // in errorCodeH, cast to String.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    .newStub(WorkTimetable.class).list(null, workTimetableRecords, errorCodeH)) {
            throw new RemoteException((String)errorCodeH.value);
        }

        // prepared reads the record set back from this index 0 slot.
        result[0] = (RecordSet)workTimetableRecords.value;
        return result;
    }

    protected void prepared(Object data) {
        Object[] result = (Object[])data;

        DataSetHelper.loadFromRecordSet(workTimetableDataSet, (RecordSet)result[0]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder oid = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "SHIFT_VIEW", Global.UNKNOWN_ID, oid);
        // Only viewing is checked; the other rights are fixed off, in line with the hidden
        // buttons.
        canInsert = false;
        canModify = false;
        canDelete = false;
    }
}
