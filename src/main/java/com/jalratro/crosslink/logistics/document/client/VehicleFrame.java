/*
 * Provides an editable list of vehicles belonging to the current owner unit, with type, capacity,
 * dates, a keeper, and idle/usable flags. Code columns are hidden and edited through description
 * columns whose pick lists come from system code sets loaded in `prepared`. New rows receive the
 * owner unit from the consumer environment and default flags. The keeper is set by number, either
 * typed or chosen in a personnel dialog. The dialog's pick is cached in `keeperRecord`, so the
 * change listener can fill the keeper ID and name without a second lookup.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.document.intf.Vehicle;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class VehicleFrame
        extends SingleDataSetFrame {

    private StorageDataSet booleanSet;
    private StorageDataSet vehTypeSet;
    /**
     * Personnel record handed from the keeper custom-edit dialog to the keeper change listener,
     * which also fills it on a remote lookup. It is cleared after each successful change, so it
     * never carries over to the next edit.
     */
    private Record keeperRecord = null;

    public VehicleFrame() {
        setBounds(0, 0, 500, 375);
        try {
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();

        // The insert defaults are attached only after the columns are built and the frame is
        // packed.
        this.dataSet.addEditListener(new DataSetEditListener());
    }

    private void initUi() throws Exception {
        this.booleanSet = new StorageDataSet();
        this.vehTypeSet = new StorageDataSet();

        Column dataSetUnitIdColumn = new Column();
        dataSetUnitIdColumn.setVisible(0);
        dataSetUnitIdColumn.setModel("VEHICLE.UNIT_ID");

        Column dataSetUnitCodeColumn = new Column();
        dataSetUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        dataSetUnitCodeColumn.setVisible(0);

        Column dataSetUnitNameColumn = new Column();
        dataSetUnitNameColumn.setVisible(0);
        dataSetUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        Column dataSetVehNumColumn = new Column();
        dataSetVehNumColumn.setModel("VEHICLE.VEH_NUM");
        dataSetVehNumColumn.setHeaderForeground(SystemColor.activeCaption);

        Column dataSetModelColumn = new Column();
        dataSetModelColumn.setModel("VEHICLE.MODEL");

        Column dataSetVehTypeColumn = new Column();
        dataSetVehTypeColumn.setModel("VEHICLE.VEH_TYPE");
        dataSetVehTypeColumn.setVisible(0);

        Column dataSetVehTypeDescColumn = new Column();
        dataSetVehTypeDescColumn.setModel("SYS_CODE_DESC.VEH_TYPE_DESC");
        // Choosing a type description writes the matching `CODE` from `vehTypeSet` into the hidden
        // `VEH_TYPE` column; the final `true` restricts input to values present in the set.
        dataSetVehTypeDescColumn.setPickList(new PickListDescriptor(this.vehTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"VEH_TYPE"}, "DESCRIPTION", true));

        Column dataSetSeatsColumn = new Column();
        dataSetSeatsColumn.setModel("VEHICLE.SEATS");

        Column dataSetLoadCapColumn = new Column();
        dataSetLoadCapColumn.setModel("VEHICLE.LOAD_CAP");

        Column dataSetMfDateColumn = new Column();
        dataSetMfDateColumn.setModel("VEHICLE.MF_DATE");

        Column dataSetPuDateColumn = new Column();
        dataSetPuDateColumn.setModel("VEHICLE.PU_DATE");

        Column dataSetKeeperIdColumn = new Column();
        dataSetKeeperIdColumn.setModel("VEHICLE.KEEPER_ID");
        dataSetKeeperIdColumn.setVisible(0);

        Column dataSetKeeperNumColumn = new Column();
        dataSetKeeperNumColumn.setModel("KEEPER.KEEPER_NUM");
        // Keeper numbers can be typed, which the change listener resolves, or picked through the
        // personnel dialog in the custom-edit listener.
        dataSetKeeperNumColumn.setCustomEditable(true);
        dataSetKeeperNumColumn.addColumnCustomEditListener(new DataSetKeeperNumColumnCustomEditListener());
        dataSetKeeperNumColumn.addColumnChangeListener(new DataSetKeeperNumColumnChangeListener());

        Column dataSetKeeperNameColumn = new Column();
        dataSetKeeperNameColumn.setModel("KEEPER.KEEPER_NAME");
        // Filled by the keeper change listener from the personnel record, so users cannot edit it.
        dataSetKeeperNameColumn.setEditable(false);

        Column dataSetIdleColumn = new Column();
        dataSetIdleColumn.setModel("VEHICLE.IDLE");
        dataSetIdleColumn.setVisible(0);

        Column dataSetIdleDescColumn = new Column();
        dataSetIdleDescColumn.setModel("SYS_CODE_DESC.IDLE_DESC");
        // Maps a `booleanSet` description to its code in the hidden `IDLE` column. This
        // description column is also given an explicit string type with precision 10.
        dataSetIdleDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"IDLE"}, "DESCRIPTION", true));
        dataSetIdleDescColumn.setPrecision(10);
        dataSetIdleDescColumn.setDataType(Variant.STRING);

        Column dataSetUsableColumn = new Column();
        dataSetUsableColumn.setModel("VEHICLE.USABLE");
        dataSetUsableColumn.setVisible(0);

        Column dataSetUsableDescColumn = new Column();
        dataSetUsableDescColumn.setModel("SYS_CODE_DESC.USABLE_DESC");
        // Same boolean mapping, targeting the hidden `USABLE` column.
        dataSetUsableDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"USABLE"}, "DESCRIPTION", true));

        Column dataSetRemarksColumn = new Column();
        dataSetRemarksColumn.setModel("VEHICLE.REMARKS");

        this.dataSet.setColumns(new Column[]{dataSetUnitIdColumn, dataSetUnitCodeColumn, dataSetUnitNameColumn, dataSetVehNumColumn, dataSetModelColumn, dataSetVehTypeColumn, dataSetVehTypeDescColumn, dataSetSeatsColumn, dataSetLoadCapColumn, dataSetMfDateColumn, dataSetPuDateColumn, dataSetKeeperIdColumn, dataSetKeeperNumColumn, dataSetKeeperNameColumn, dataSetIdleColumn, dataSetIdleDescColumn, dataSetUsableColumn, dataSetUsableDescColumn, dataSetRemarksColumn});

        this.setTitle(DataModel.getDefault().getCaption("VEHICLE"));
        this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    }

    /**
     * Only `VEH_NUM` is declared as the key; no unique columns are set. The returned array order
     * (booleans, then vehicle types) must match the indexes read in `prepared`.
     */
    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = Vehicle.class;
        this.keyColumns = new String[]{"VEH_NUM"};

        return new RecordSet[]{SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("VEH_TYPE")};
    }

    @Override
    protected void prepared(Object data) {
        RecordSet booleans = ((RecordSet[]) data)[0];
        RecordSet vehTypes = ((RecordSet[]) data)[1];

        DataSetHelper.loadFromRecordSet(this.booleanSet, booleans);
        DataSetHelper.loadFromRecordSet(this.vehTypeSet, vehTypes);
    }

    /**
     * Each operation checks its own privilege. The four checks share one error holder, which is
     * not read here.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder errorMsg = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "VEHICLE_VIEW", Global.UNKNOWN_ID, errorMsg);
        this.canInsert = SysUserPaHelper.validate(null, "VEHICLE_ADD", Global.UNKNOWN_ID, errorMsg);
        this.canModify = SysUserPaHelper.validate(null, "VEHICLE_MODIFY", Global.UNKNOWN_ID, errorMsg);
        this.canDelete = SysUserPaHelper.validate(null, "VEHICLE_DELETE", Global.UNKNOWN_ID, errorMsg);
    }

    /**
     * The vehicle number and both flag codes are required. Flag errors name the visible
     * description column, since the code columns are hidden.
     */
    @Override
    protected void validateData(ReadWriteRow row,
                                ReadRow oldRow)
            throws Exception {
        if (row.getString("VEH_NUM").length() == 0)
            throw new ColumnRequiredException(row.getColumn("VEH_NUM"), this.listTable);
        if (row.getString("IDLE").length() == 0)
            throw new ColumnRequiredException(row.getColumn("IDLE_DESC"), this.listTable);
        if (row.getString("USABLE").length() == 0)
            throw new ColumnRequiredException(row.getColumn("USABLE_DESC"), this.listTable);
    }

    /**
     * Fills each newly inserted row with the owner unit's ID, code and name from the consumer
     * environment, and sets both flags to "T".
     */
    private class DataSetEditListener
            extends EditAdapter {
        @Override
        public void inserted(DataSet ds) {
            ds.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().
                    getEnv("OWNER_ID"));
            ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().
                    getEnv("OWNER_CODE"));
            ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().
                    getEnv("OWNER_NAME"));
            ds.setString("IDLE", "T");
            ds.setString("USABLE", "T");
        }
    }

    private class DataSetKeeperNumColumnChangeListener
            extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet,
                            Column column,
                            Variant newValue) {
            // Skips all keeper resolution while the base frame is loading rows, so fetched data is
            // not looked up again.
            if (loading)
                return;
            // An empty number clears the keeper entirely: the number becomes an assigned null, and
            // the ID and name are nulled with it.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("KEEPER_ID");
                dataSet.setAssignedNull("KEEPER_NAME");
            } else {
                // A remote lookup happens only when no cached record exists or when its
                // `PRSNL_NUM` differs from the entered value. For example, after the dialog picks
                // "E1", the change to "E1" reuses the cache.
                if (keeperRecord == null ||
                        !keeperRecord.getField("PRSNL_NUM").getString().equals(
                                newValue.getString())) {
                    VariantHolder result = new VariantHolder();
                    result.value = new TransientRecordSet();
                    VariantHolder errorMsg = new VariantHolder();

                    try {
                        // Looks up personnel within the row's `UNIT_ID` using the "EM" argument.
                        // The first returned record is cached, and its `PRSNL_NUM` replaces the
                        // typed value.
                        if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.
                                toString(), "EM", true, VehicleFrame.this, result, errorMsg))
                            throw new Exception((String) errorMsg.value);
                        keeperRecord = ((RecordSet) result.value).getRecord(0);
                        newValue.setString(keeperRecord.getField("PRSNL_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column, listTable);
                    }
                }

                dataSet.setBigDecimal("KEEPER_ID", keeperRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("KEEPER_NAME", keeperRecord.getField("FULL_NAME").getString());
                // Clearing the cache forces the next differing number to be looked up again,
                // rather than matched against a stale record.
                keeperRecord = null;
            }

            showRowStatus();
        }
    }

    /**
     * Opens the personnel selection for the consumer's `OWNER_ID` (not the row's `UNIT_ID`) and
     * caches the chosen record, so the following change event can skip the remote lookup.
     */
    private class DataSetKeeperNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            if ((rs = SysOwnerPersonnelSelectDialog
                    .select(VehicleFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                            "EM",
                            null,
                            false,
                            true))
                    != null) {
                keeperRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(keeperRecord.getField("PRSNL_NUM")
                        .getString());
                return value;
            }
            // Null is returned when the dialog yields no selection; in that case `keeperRecord` is
            // left unchanged.
            return null;
        }
    }
}
