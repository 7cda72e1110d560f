package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.CardLayout;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ReceivingAllocateFrame extends FunctionFrame {
    private JButton primaryButton;
    private JButton secondaryButton;
    private JdbTextField warehNumField;
    private JdbTextField delivUnitNumField;
    private JCheckBox assisInputCheckBox;
    private JdbTable receiveTable;
    private JPanel assisInputPanel;
    private CardLayout cardLayout;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JCheckBox allocateCheckBox;
    private JCheckBox filterCheckBox;
    private JdbTable allocTable;
    private DataSetFilterPanel filterPanel;
    private StorageDataSet masterDataSet;
    private StorageDataSet rcpDtlDataSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet allocQtyDataSet;
    private StorageDataSet allocQtyDataSet2;
    private TdDataSet allocBoxTdDataSet;
    private StorageDataSet allocDataSet2;
    private TdDataSet allocView;
    private StorageDataSet workDataSet;
    private TdDataSet allocTdDataSet2;
    private boolean dirty = false;
    private boolean allocateAllMode = false;
    // Set while the frame changes data itself, so listeners ignore those events.
    private boolean suppressEvents = false;
    private Record warehRecord = null;
    private Record delivUnitRecord = null;
    private Record prodRecord = null;
    private Record pendingRecord = null;
    private Record colorRecord = null;
    /**
     * The owner id is read once from the session environment when the frame is built. It is used
     * for every unit lookup and for the "*" rule.
     */
    private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private String lastKey = null;

    private class RcpDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            if (suppressEvents) {
                return;
            }
            // Turn on suppression before any cancel or delete. Otherwise the data-change listeners
            // would mark the frame dirty and leave allocate-all mode while it is being cleared. It
            // is restored in finally, so a failure cannot leave every listener muted.
            suppressEvents = true;
            try {
                // Pending edits are cancelled before rows are deleted, so no half-edited row gets
                // posted or validated during the clear.
                rcpDtlDataSet.cancel();
                allocTdDataSet.cancel();
                allocDataSet2.cancel();
                allocTdDataSet2.cancel();
                allocQtyDataSet.cancel();
                allocQtyDataSet2.cancel();
                rcpDtlDataSet.deleteAllRows();
                allocTdDataSet.deleteAllRows();
                allocDataSet2.deleteAllRows();
                allocTdDataSet2.deleteAllRows();
                allocQtyDataSet.empty();
                allocBoxTdDataSet.empty();
                // Switching BXI_ENABLED throws away all detail and allocation rows. The assistant
                // input card is then swapped to match the new mode.
                if (assisInputCheckBox.isSelected()) {
                    assisInputPanel.setVisible(true);
                    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
                        cardLayout.show(assisInputPanel,
                                productBxiInputPanel.getName());
                    } else {
                        cardLayout.show(assisInputPanel,
                                productInputPanel.getName());
                    }
                }
            } finally {
                suppressEvents = false;
            }
            // This runs after suppression is lifted, so the controls reflect the emptied data
            // sets.
            updateControls();
        }
    }

    private class RcpDataSetDataChangeListener extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent event) {
            if (suppressEvents) {
                return;
            }
            dirty = true;
            // Any header change leaves allocate-all mode as well as marking the frame dirty.
            allocateAllMode = false;
            updateControls();
        }
    }

    private class RcpDataSetDelivUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            // An empty entry becomes null and clears the unit id and name. The delivery unit
            // columns in both allocation-quantity sets follow whether a unit is set.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("DELIV_UNIT_ID");
                dataSet.setAssignedNull("DELIV_UNIT_NAME");
                allocQtyDataSet.getColumn("DELIV_UNIT_NUM").setVisible(1);
                allocQtyDataSet.getColumn("DELIV_UNIT_NAME").setVisible(1);
                allocQtyDataSet2.getColumn("DELIV_UNIT_NUM").setVisible(1);
                allocQtyDataSet2.getColumn("DELIV_UNIT_NAME").setVisible(1);
            } else {
                // "*" stands for the owner itself. It takes the owner's id and name from the
                // session environment without a lookup.
                if (value.getString().equals("*")) {
                    dataSet.setBigDecimal("DELIV_UNIT_ID", ownerId);
                    dataSet.setString("DELIV_UNIT_NAME",
                            (String) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_NAME"));
                } else {
                    // A record picked in the selection dialog is reused when its UNIT_NUM equals
                    // the typed value, which avoids a second lookup.
                    if (delivUnitRecord == null
                            || !delivUnitRecord.getField("UNIT_NUM").getString()
                                    .equals(value.getString())) {
                        VariantHolder dataSetHolder = new VariantHolder();
                        dataSetHolder.value = new TransientRecordSet();
                        VariantHolder errorMessageHolder = new VariantHolder();
                        try {
                            if (!SysUnitHelper.get(ownerId, value.toString(),
                                    "PT", true,
                                    ReceivingAllocateFrame.this,
                                    dataSetHolder, errorMessageHolder))
                                throw new Exception(
                                        (String) errorMessageHolder.value);
                            delivUnitRecord = ((RecordSet) dataSetHolder.value)
                                    .getRecord(0);
                            // The entered text is replaced with the unit number as the lookup
                            // returned it.
                            value.setString(delivUnitRecord.getField("UNIT_NUM")
                                    .getString());
                        } catch (Exception e) {
                            // Lookup failures are raised against the delivery unit field, so the
                            // error is reported on that field.
                            throw new DataAwareException(1004,
                                    e.getMessage(),column,delivUnitNumField);
                        }
                    }
                    dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord
                            .getField("UNIT_ID").getNumber());
                    dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord
                            .getField("UNIT_NAME").getString());
                    // The cached record is cleared after use. Any later typed value is then looked
                    // up again and never matched against a stale dialog choice.
                    delivUnitRecord = null;
                }
                allocQtyDataSet.getColumn("DELIV_UNIT_NUM").setVisible(0);
                allocQtyDataSet.getColumn("DELIV_UNIT_NAME").setVisible(0);
                allocQtyDataSet2.getColumn("DELIV_UNIT_NUM").setVisible(0);
                allocQtyDataSet2.getColumn("DELIV_UNIT_NAME").setVisible(0);
            }
        }
    }

    private class RcpDataSetDelivUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
        public com.borland.dx.dataset.Variant customEdit(
                com.borland.dx.dataset.DataSet dataSet,
                com.borland.dx.dataset.Column column) {
            RecordSet recordSet = SysHierarchyUnitSelectDialog.select(
                    ReceivingAllocateFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), null,
                    new String[] { "PT" }, new String[] { "PT" }, false, null,
                    false, new String[] { "PT" });
            if (recordSet != null) {
                delivUnitRecord = recordSet.getRecord(0);
                com.borland.dx.dataset.Variant result = new com.borland.dx.dataset.Variant(
                        com.borland.dx.dataset.Variant.STRING);
                // The owner itself is shown as "*".
                if (delivUnitRecord.getField("UNIT_ID").getNumber().compareTo(
                        ownerId) == 0) {
                    result.setString("*");
                } else {
                    result.setString(delivUnitRecord.getField("UNIT_NUM")
                            .getString());
                }
                return result;
            }
            return null;
        }
    }

    private class RcpDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            if (suppressEvents) {
                return;
            }
            // The warehouse is filled in from the last accepted one with suppression off. Its
            // validate listener therefore runs and fills WAREH_ID and WAREH_NAME.
            if (lastKey != null) {
                dataSet.setString("WAREH_NUM", lastKey);
            }
            // BXI_ENABLED is defaulted under suppression. This keeps its change listener from
            // wiping all detail and allocation rows on every new header row.
            suppressEvents = true;
            try {
                dataSet.setString("BXI_ENABLED", "F");
            } finally {
                suppressEvents = false;
            }

        }

        public void modifying(DataSet dataSet) {
            if (suppressEvents) {
                return;
            }
            // Only the first modification triggers a control refresh. Later edits leave the dirty
            // flag as it is.
            if (!dirty) {
                dirty = true;
                updateControls();
            }
        }

        /**
         * The warehouse is checked whenever a header row is posted, whether new or updated.
         */
        public void adding(DataSet dataSet, ReadWriteRow row) {
            validateWarehouse(dataSet, row);
        }

        public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) {
            validateWarehouse(dataSet, row);
        }
    }

    private class RcpDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                // This is the same reuse rule as for the delivery unit. A dialog choice is trusted
                // only while its UNIT_NUM matches the entry.
                if (warehRecord == null
                        || !warehRecord.getField("UNIT_NUM").getString().equals(
                                value.getString())) {
                    VariantHolder dataSetHolder = new VariantHolder();
                    dataSetHolder.value = new TransientRecordSet();
                    VariantHolder errorMessageHolder = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(ownerId, value.toString(), "WH",
                                true, ReceivingAllocateFrame.this,
                                dataSetHolder, errorMessageHolder))
                            throw new Exception((String) errorMessageHolder.value);
                        warehRecord = ((RecordSet) dataSetHolder.value).getRecord(0);
                        value.setString(warehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                       throw new DataAwareException(1004,
                               e.getMessage(),column,warehNumField);
                    }
                }
                dataSet.setBigDecimal("WAREH_ID", warehRecord.getField(
		                            "UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
		                            .getString());
                // The accepted warehouse number is remembered as the default for the next inserted
                // header row.
                lastKey = value.getString();
                // The record is cleared so the next validation does not reuse this selection.
                warehRecord = null;
            }
        }
    }

    private class RcpDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public com.borland.dx.dataset.Variant customEdit(
                com.borland.dx.dataset.DataSet dataSet,
                com.borland.dx.dataset.Column column) {
            RecordSet recordSet = SysOwnerUnitSelectDialog.select(
		                    ReceivingAllocateFrame.this,
					ownerId,
					"WH",
					null,
					false,
					true);
            if (recordSet != null) {
                warehRecord = recordSet.getRecord(0);
                com.borland.dx.dataset.Variant result = new com.borland.dx.dataset.Variant(
                        com.borland.dx.dataset.Variant.STRING);
                result.setString(warehRecord.getField("UNIT_NUM").getString());
                return result;
            }

            return null;
        }
    }

    private class RcpDtlAllocDataSetDataChangeListener extends
            DataChangeAdapter {
        public void dataChanged(DataChangeEvent event) {
            if (suppressEvents) {
                return;
            }
            dirty = true;
            updateControls();
        }
    }

    private class RcpDtlAllocDataSetEditListener extends EditAdapter {
        public void deleting(DataSet dataSet) throws Exception {
            if (suppressEvents) {
                return;
            }
            // The deleted allocation row's quantity is taken back from the matching detail row.
            // ALLOC_QTY is made editable only for this write. The finally block locks it again
            // even if the locate or post fails.
            suppressEvents = true;
            rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(true);
            try {
                DataRow dataRow = new DataRow(rcpDtlDataSet, "PROD_ID");
                dataRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
                // The detail row is matched on PROD_ID alone. If there is no match, only the
                // allocation-quantity row is reset.
                if (rcpDtlDataSet.locate(dataRow, 32)) {
                    // Worked example: a detail ALLOC_QTY of 10 with a deleted row QTY of 4 leaves
                    // 6.
                    rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
                            .getBigDecimal("ALLOC_QTY").subtract(
                                    dataSet.getBigDecimal("QTY")));

                    rcpDtlDataSet.post();
                }
                // The allocation-quantity row is keyed by source document unit, type, number and
                // product. Its ALLOC_QTY is set to zero rather than reduced.
                dataRow = new DataRow(allocQtyDataSet, new String[] {
                        "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
                        "PROD_ID", });
                dataRow.setBigDecimal("SRC_DOC_UNIT_ID", dataSet
                        .getBigDecimal("SRC_DOC_UNIT_ID"));
                dataRow.setString("SRC_DOC_TYPE", dataSet
                        .getString("SRC_DOC_TYPE"));
                dataRow.setString("SRC_DOC_NUM", dataSet
                        .getString("SRC_DOC_NUM"));
                dataRow.setBigDecimal("PROD_ID", dataSet
                        .getBigDecimal("PROD_ID"));
                if (allocQtyDataSet.locate(dataRow, 32)) {
                    allocQtyDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);

                    allocQtyDataSet.post();
                }
            } finally {
                suppressEvents = false;
                rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(false);
            }
        }
    }

    private class RcpDtlAllocDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            // With the filter box cleared, every row passes. Otherwise the filter panel decides.
            if (!filterCheckBox.isSelected() || filterPanel.match(row)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class RcpDtlDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public com.borland.dx.dataset.Variant customEdit(
                com.borland.dx.dataset.DataSet dataSet,
                com.borland.dx.dataset.Column column) {
            // Colors can be picked from the dialog only while a new row is being entered.
            if (!dataSet.isEditingNewRow()) {
                return null;
            }
            RecordSet recordSet;
            // Without a product class, any product color can be chosen. With one, the choice is
            // limited to colors of that class.
            if (dataSet.isNull("PROD_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(
						ReceivingAllocateFrame.this,
						null,
						false,
						false);
            } else {
                recordSet = ColorInProductSelectDialog.select(
						ReceivingAllocateFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"),
						false);
            }
            if (recordSet != null) {
                colorRecord = recordSet.getRecord(0);
                com.borland.dx.dataset.Variant result = new com.borland.dx.dataset.Variant(
                        com.borland.dx.dataset.Variant.STRING);
                result
                        .setString(colorRecord.getField("COLOR_CODE")
                                .getString());
                return result;
            }

            return null;
        }
    }

    private class RcpDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws RemoteException {
            if (suppressEvents) {
                return;
            }
            // Validation is skipped when the row is being filled from a product or pending record,
            // or when the color is cleared.
            if (prodRecord == null && pendingRecord == null && !value.isNull()) {
                // A color typed by hand, not picked, needs the product class, which is checked
                // through a lookup. A picked color carries its own class data.
                if (colorRecord == null) {
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet
                                .getColumn("PROD_CLS_CODE"));
                    }
                    VariantHolder dataSetHolder = new VariantHolder();
                    if (!ProductColorHelper.get(new Object[] {
			dataSet.getBigDecimal("PROD_CLS_ID"),
                        value.getBigDecimal(),
			},
                            null,
                            dataSetHolder
                    )) {
                        throw new RuntimeException((String) dataSetHolder.value);
                    }
                }
                try {
                    // After the lookup path the class is always set, so this block fills class,
                    // name, quantity digits and spec group only from a picked color.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
                                "PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
                                "PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", colorRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
                                "QTY_DIGIT").getNumber());
                        dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
                                "SPEC_GRP_ID").getString());
                    }
                } finally {
                    // The picked color is cleared even if filling fails, so it is never applied to
                    // a later row.
                    colorRecord = null;
                }
            }

        }
    }

    private class RcpDtlDataSetDataChangeListener extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent event) {
            if (suppressEvents) {
                return;
            }
            dirty = true;
            allocateAllMode = false;
            updateControls();
        }
    }

    private class RcpDtlDataSetEditListener extends EditAdapter {
        public void deleting(DataSet dataSet) {
            if (suppressEvents) {
                return;
            }
            // The row filter is turned off first. Allocation rows that it hides would otherwise be
            // missed by the locate loop below and stay behind.
            if (filterCheckBox.isSelected()) {
                filterCheckBox.doClick();
            }
            suppressEvents = true;
            try {
                DataRow dataRow;
                // Which key removes the allocation rows depends on the current view. With allocate
                // selected, rows are grouped by product class, color and edition. Otherwise they
                // are matched one per PROD_ID.
                if (allocateCheckBox.isSelected()) {
                    dataRow = new DataRow(allocView, new String[] {
                            "PROD_CLS_ID", "COLOR_ID", "EDITION", });
                    dataRow.setBigDecimal("PROD_CLS_ID", dataSet
                            .getBigDecimal("PROD_CLS_ID"));
                    dataRow.setBigDecimal("COLOR_ID", dataSet
                            .getBigDecimal("COLOR_ID"));
                    dataRow.setString("EDITION", dataSet.getString("EDITION"));
                } else {
                    dataRow = new DataRow(allocDataSet2, "PROD_ID");
                    dataRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal(
                            "PROD_ID"));
                }
                // Each pass deletes one match, so the loop ends when no allocation row for the
                // deleted detail remains.
                while (allocTable.getDataSet().locate(dataRow, 32)) {
                    allocTable.getDataSet().deleteRow();
                }
            } finally {
                suppressEvents = false;
            }
        }

        public void modifying(DataSet dataSet) throws Exception {
            if (suppressEvents) {
                return;
            }
            if (!dirty) {
                dirty = true;
                updateControls();
            }
        }

        /**
         * Quantity rules are checked on every post of a detail row, new or updated.
         */
        public void adding(DataSet dataSet, ReadWriteRow row) {
            validateQtyRow(dataSet, row);
        }

        public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) {
            validateQtyRow(dataSet, row);
        }
    }

    private class RcpDtlDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent event) {
            // Allocations are reloaded on navigation only in allocate-all mode and only while the
            // detail set backs the receive table. Suppression stops the reload's own navigation
            // from re-entering here.
            if (!suppressEvents
		&& receiveTable.getDataSet() == rcpDtlDataSet
                && allocateAllMode) {
                suppressEvents = true;
                try {
                    reloadAllocations();
                } finally {
                    suppressEvents = false;
                }
            }
        }
    }
}
