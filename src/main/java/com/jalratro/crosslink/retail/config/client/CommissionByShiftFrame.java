/*
 * Lets the user keep one commission value for each shift. The list of shifts is fetched from the
 * remote Shift service and loaded into a local lookup set. That set feeds a pick list, so each row
 * shows its shift name next to the commission value. The frame's hooks handle data loading,
 * privilege checks and row validation. The layout is built in the constructor, so the lookup set
 * already exists when prepared fills it.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.humanresource.config.intf.Shift;
import com.jalratro.crosslink.retail.config.intf.CommissionByShift;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.text.MessageFormat;

public class CommissionByShiftFrame extends SingleDataSetFrame {
    /**
     * Local lookup of shift ids and read-only names. It is created and opened in initLayout,
     * filled by prepared, and read by the name column's pick list.
     */
    private StorageDataSet shiftSet;

    public CommissionByShiftFrame() {
        try {
            this.initLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.advancedFilterModeEnabled = false;
        this.pack();
    }

    /**
     * Sets the entity, key and unique columns to SHF_ID and asks for a refresh when opened. It
     * then lists every shift (null filter) through a remote Shift stub. A false result becomes a
     * RemoteException carrying the server's error text.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = CommissionByShift.class;
        this.keyColumns = new String[] {"SHF_ID"};
        this.uniqueColumns = new String[] {"SHF_ID"};
        this.refreshWhenOpened = true;
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder shiftHolder = new VariantHolder();
        shiftHolder.value = new TransientRecordSet();
        if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Shift.class).list(null, shiftHolder, errorHolder)) {
            throw new RemoteException((String)errorHolder.value);
        } else {
            return shiftHolder.value;
        }
    }

    /**
     * Expects the RecordSet that prepareData returns, and copies it into shiftSet so the pick list
     * can resolve names.
     */
    protected void prepared(Object data) {
        RecordSet shifts = (RecordSet)data;
        DataSetHelper.loadFromRecordSet(this.shiftSet, shifts);
    }

    /**
     * Each flag comes from its own COMMISSION_BY_SHIFT_* privilege code. The same holder is passed
     * to all four calls and is not read here.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "COMMISSION_BY_SHIFT_VIEW", Global.UNKNOWN_ID, holder);
        this.canInsert = SysUserPaHelper.validate(null, "COMMISSION_BY_SHIFT_ADD", Global.UNKNOWN_ID, holder);
        this.canModify = SysUserPaHelper.validate(null, "COMMISSION_BY_SHIFT_MODIFY", Global.UNKNOWN_ID, holder);
        this.canDelete = SysUserPaHelper.validate(null, "COMMISSION_BY_SHIFT_DELETE", Global.UNKNOWN_ID, holder);
    }

    /**
     * Rejects a row with an empty shift id, or with a missing or negative commission value. Zero
     * passes, while -0.5 gives doubleValue -0.5 < 0 and is reported against CMS_VAL.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("SHF_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SHF_ID"), this.listTable);
        } else if (row.isNull("CMS_VAL") || row.getBigDecimal("CMS_VAL").doubleValue() < 0.0D) {
            throw new ColumnRequiredException(row.getColumn("CMS_VAL"), this.listTable);
        }
    }

    private void initLayout() throws Exception {
        this.shiftSet = new StorageDataSet();
        Column shiftIdColumn = new Column();
        shiftIdColumn.setModel("WTT_SHF.SHF_ID");
        Column shiftNameColumn = new Column();
        shiftNameColumn.setModel("WTT_SHF.SHF_NAME");
        shiftNameColumn.setEditable(false);
        this.shiftSet.setColumns(new Column[] {shiftIdColumn, shiftNameColumn});
        // The lookup set is opened before any data is loaded so that it can serve as a pick list
        // source.
        this.shiftSet.open();
        Column idColumn = new Column();
        idColumn.setModel("CMS_SHF.SHF_ID");
        idColumn.setHeaderForeground(SystemColor.activeCaption);
        // The raw shift id is hidden; the user sees and picks the looked-up name instead.
        idColumn.setVisible(0);
        Column nameColumn = new Column();
        nameColumn.setModel("WTT_SHF.SHF_NAME");
        nameColumn.setCalcType(3);
        // shift name is looked up from the shift list by SHF_ID
        nameColumn.setPickList(new PickListDescriptor(this.shiftSet, new String[] {"SHF_ID"}, new String[] {"SHF_NAME"}, new String[] {"SHF_ID"}, "SHF_NAME", true));
        Column valueColumn = new Column();
        valueColumn.setModel("CMS_SHF.CMS_VAL");
        valueColumn.setHeaderForeground(SystemColor.activeCaption);
        this.dataSet.setColumns(new Column[] {idColumn, nameColumn, valueColumn});
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("CMS_SHF")));
        // The list is sized in row-height units, 20 wide by 10 tall; a row height of 16 gives 320
        // by 160 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 20, this.listTable.getRowHeight() * 10));
    }
}
