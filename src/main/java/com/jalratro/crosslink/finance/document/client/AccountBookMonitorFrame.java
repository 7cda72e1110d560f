/*
 * Maintains AB_MTR rows, each of which names one unit through a hidden id, a typed unit number and
 * a read-only name. The user can type a number or open a picker through the custom editor. The
 * column validator resolves the number to a unit record and fills the id and name from it. The
 * `selectedUnit` field carries the record from `customEdit` to `validate`, so a picked unit is not
 * looked up a second time, and `validate` clears the field after each use. `validateData` only
 * requires a non-empty number and trims it before saving.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.intf.AccountBookMonitor;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

public class AccountBookMonitorFrame extends SingleDataSetFrame {
    /**
     * If `initColumns` fails, the exception is printed and swallowed, and the frame is still
     * packed, possibly with no columns set.
     */
    public AccountBookMonitorFrame() {
        try {
            initColumns();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    private void initColumns() throws Exception {
        Column column_MTR_UNIT_ID = new Column();
        column_MTR_UNIT_ID.setModel("AB_MTR.MTR_UNIT_ID");
        column_MTR_UNIT_ID.setVisible(0);

        Column column_MTR_UNIT_NUM = new Column();
        column_MTR_UNIT_NUM.setModel("MTR_UNIT.MTR_UNIT_NUM");
        // The change listener resolves and validates a typed number, while the custom edit
        // listener opens the unit picker. Both work through the shared `selectedUnit` field.
        column_MTR_UNIT_NUM.addColumnChangeListener(
            new DataSetMtrUnitNumColumnChangeListener());

        column_MTR_UNIT_NUM.addColumnCustomEditListener(
            new DataSetMtrUnitNumColumnCustomEditListener());

        // Without this flag the column's editor would not call `customEdit`, and the picker could
        // not be reached.
        column_MTR_UNIT_NUM.setCustomEditable(true);

        Column column_MTR_UNIT_NAME = new Column();
        column_MTR_UNIT_NAME.setModel("MTR_UNIT.MTR_UNIT_NAME");
        // The name is only written by the validator from the looked-up unit, so the user cannot
        // edit it directly.
        column_MTR_UNIT_NAME.setEditable(false);

        dataSet.setColumns(new Column[] {
            column_MTR_UNIT_ID
            , column_MTR_UNIT_NUM
            , column_MTR_UNIT_NAME
        });

        setTitle(DataModel.getDefault().getCaption("AB_MTR"));

        // The viewport is sized in row heights, so it scales with the font. A row height of 20
        // gives a viewport of 600 by 300 pixels.
        listTable.setPreferredScrollableViewportSize(
            new Dimension(listTable.getRowHeight() * 30,
                                   listTable.getRowHeight() * 15));
    }

    /**
     * Sets the entity, the key column and the unique column that the base frame uses for this
     * table. It returns null because this frame loads no extra lookup data.
     */
    protected Object prepareData() {
        entityClass = AccountBookMonitor.class;
        keyColumns = new String[] {
            "MTR_UNIT_ID" };
        uniqueColumns = new String[] {
            "MTR_UNIT_NUM" };

        return null;
    }

    private class DataSetMtrUnitNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) throws
            Exception {
            // Clearing the number sets it to null and also nulls the id and name, so the row
            // cannot keep a unit that no longer matches its number.
            if (value.getString().length() == 0) {
                value.setNull(1);

                dataSet.setAssignedNull("MTR_UNIT_ID");
                dataSet.setAssignedNull("MTR_UNIT_NAME");
            }
            else {
                VariantHolder selectedUnitsHolder = new VariantHolder();
                selectedUnitsHolder.value = new TransientRecordSet();
                VariantHolder errorHolder = new VariantHolder();

                // A record is reused only when the picker just stored it and its UNIT_NUM equals
                // the value being validated. Otherwise the typed text goes through a fresh lookup.
                if (selectedUnit == null ||
                    !selectedUnit.getField("UNIT_NUM").getString().
                    equals(value.getString())) {
                    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                        getEnv("OWNER_ID");

                    try {
                        // A false return means the lookup failed, and the message it left in
                        // `errorHolder` becomes the exception text.
                        if (!SysUnitHelper.get(ownerId,
                                               value.toString(),
                                               "PT",
                                               true,
                                               AccountBookMonitorFrame.
                                               this,
                                               selectedUnitsHolder,
                                               errorHolder)) {
                            throw new Exception( (String) errorHolder.value);
                        }

                        // Only the first returned record is used. The value is rewritten to that
                        // record's UNIT_NUM, so the stored number is the unit's own form rather
                        // than the text the user typed.
                        selectedUnit = ( (RecordSet)
                                        selectedUnitsHolder.value).getRecord(0);

                        value.setString(selectedUnit.getField("UNIT_NUM").
                                        getString());
                    }
                    catch (Exception ex) {
                        // Any failure in the lookup block, including a failed cast or record
                        // access, is rethrown as a `DataAwareException` with code 1004 tied to
                        // this column and the list table.
                        throw new DataAwareException(1004, ex.getMessage(), column, listTable);
                    }
                }

                dataSet.setBigDecimal(
                    "MTR_UNIT_ID",
                    selectedUnit.getField("UNIT_ID").getNumber());

                dataSet.setString(
                    "MTR_UNIT_NAME",
                    selectedUnit.getField("UNIT_NAME").getString());

                // Clearing the field here means the next validation does a fresh lookup, unless
                // the picker stores a new record first.
                selectedUnit = null;
            }
        }
    }

    private class DataSetMtrUnitNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        /**
         * Opens the unit selector for the current owner and stores the chosen record in
         * `selectedUnit`. It returns that unit's number as a string `Variant`, and returns null
         * when the dialog gives back no selection.
         */
        public Variant customEdit(DataSet detailDataSet, Column column) {
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                getEnv("OWNER_ID");
            RecordSet selectedRecordSet;
            if ( (selectedRecordSet = SysOwnerUnitSelectDialog.select(
                AccountBookMonitorFrame.this, ownerId,
                "PT", null, false, true)) != null) {
                selectedUnit = selectedRecordSet.getRecord(0);

                Variant selectedUnitCode = new Variant(Variant.STRING);

                selectedUnitCode.setString(selectedUnit.getField("UNIT_NUM").
                                           getString());

                return selectedUnitCode;
            }

            return null;
        }
    }

    /**
     * This record is shared between the custom editor and the validator. It is set by `customEdit`
     * and cleared at the end of each successful `validate`.
     */
    private Record selectedUnit = null;

    /**
     * Each permission flag comes from its own named check. One error holder is reused across all
     * four calls, and its contents are not read afterwards.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();
        canView = SysUserPaHelper.
            validate(null, "ACCOUNT_BOOK_MONITOR_VIEW",
                     Global.UNKNOWN_ID,
                     errorHolder);
        canInsert = SysUserPaHelper.
            validate(null, "ACCOUNT_BOOK_MONITOR_ADD", Global.UNKNOWN_ID,
                     errorHolder);
        canModify = SysUserPaHelper.
            validate(null, "ACCOUNT_BOOK_MONITOR_MODIFY",
                     Global.UNKNOWN_ID,
                     errorHolder);
        canDelete = SysUserPaHelper.
            validate(null, "ACCOUNT_BOOK_MONITOR_DELETE",
                     Global.UNKNOWN_ID,
                     errorHolder);
    }

    protected void validateData(ReadWriteRow modifiedRow, ReadRow currentRow) throws
        Exception {
        // The emptiness test runs before trimming, so only a zero-length number is rejected here.
        if (modifiedRow.getString("MTR_UNIT_NUM").length() == 0) {
            throw new ColumnRequiredException(modifiedRow.getColumn(
                "MTR_UNIT_NUM"),
                                              listTable);
        }

        modifiedRow.setString("MTR_UNIT_NUM",
                              modifiedRow.getString("MTR_UNIT_NUM").
                              trim());
    }
}
