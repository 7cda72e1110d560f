package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class GoodsMovingNoteFrame extends MasterDetailFrame {
	private Record locationRecord = null;

    private JLabel statusLabel;
    private JdbTextField gmaNumField;
    private JdbTextField moverNumField;
    private JdbTextField warehNumField;
    private JLabel actStkFormLabel;
    private LocationInputPanel fromLocationPanel;
    private LocationInputPanel toLocationPanel;
    private JPanel assistInputPanel;
    private JToolBar boxToolBar;
    private JdbTextField boxCodeField;
    private StorageDataSet gmnTypeDataSet;
    private TdDataSet bxiDataSet;
    private boolean boxFilling = false;
    private LocationInputPanel allocLocationPanel;
    private JCheckBox bxiAssisCheck;
    private LocationInputPanel bxiFromLocInputPanel;
    private LocationInputPanel bxiToLocInputPanel;

    private class GmaNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent ev) {
            // The document is opened only on a double click, with at least one master row and a
            // non-empty number. It is located by the current owner id together with the text shown
            // in the field.
            if (ev.getClickCount() >= 2 && masterDataSet.getRowCount() > 0
                    && gmaNumField.getText().trim().length() > 0) {
                DocHelper.showByKey(
                        GoodsMovingNoteFrame.this,
                        "GMA",
                        new Object[] { (BigDecimal) Consumer.getDefaultConsumer()
                                .getEnv("OWNER_ID"), gmaNumField.getText() });
            }
        }
    }

    private class MasterDataSetActStkFormColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant preChangeValue) {
            // The destination form is first copied from the new actual form, so the branches below
            // only correct it to the form allowed for that actual form.
            masterDataSet.setString("DEST_STK_FORM", masterDataSet.getString("ACT_STK_FORM"));
            // ALLOC_STK_FORM follows the new actual form unless it is empty, already equal to the
            // old actual form, or ASSORTED while the old actual form was ASSORTED_BOXED. Example:
            // old ACT=BULK, ALLOC=BULK_BOXED, new ACT=ASSORTED leaves ALLOC as BULK_BOXED.
            if (masterDataSet.getString("ALLOC_STK_FORM").length() != 0
                    && !masterDataSet.getString("ALLOC_STK_FORM").equals(preChangeValue.getString())
                    && !(StockForm.ASSORTED.equals(masterDataSet.getString("ALLOC_STK_FORM"))
                            && StockForm.ASSORTED_BOXED.equals(preChangeValue.getString()))) {
                masterDataSet.setString("ALLOC_STK_FORM", masterDataSet.getString("ACT_STK_FORM"));
            }

            // Rule for DEST_STK_FORM given ACT_STK_FORM: BULK is always allowed; otherwise it is
            // forced to ACT, except that ASSORTED_BOXED only rewrites a BULK_BOXED destination.
            if (StockForm.BULK.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (!StockForm.BULK.equals(masterDataSet.getString("DEST_STK_FORM"))) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.BULK);
                }
            } else if (StockForm.ASSORTED.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (!StockForm.BULK.equals(masterDataSet.getString("DEST_STK_FORM"))) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.ASSORTED);
                }
            } else if (StockForm.BULK_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (!StockForm.BULK.equals(masterDataSet.getString("DEST_STK_FORM"))) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.BULK_BOXED);
                }
            } else if (StockForm.ASSORTED_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (StockForm.BULK_BOXED.equals(masterDataSet.getString("DEST_STK_FORM"))) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.ASSORTED_BOXED);
                }
            }

            // Plain "|" (not "||") evaluates both equals calls; the result equals the logical or.
            // Rows kept under the old form are dropped: a previous ASSORTED or ASSORTED_BOXED form
            // clears the detail rows, any other previous form clears the box item rows.
            if ((StockForm.ASSORTED.equals(preChangeValue.getString()))
                    | (StockForm.ASSORTED_BOXED.equals(preChangeValue.getString()))) {
                detailDataSet.deleteAllRows();
            } else {
                bxiDataSet.deleteAllRows();
            }
            showRowStatus();
        }
    }

    private class MasterDataSetAllocStkFormColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // Reverts an edited ALLOC_STK_FORM to ACT_STK_FORM unless ACT is empty, the new value
            // already equals ACT, or the new value is ASSORTED while ACT is ASSORTED_BOXED. This
            // setString triggers this listener again, and the second call stops because the value
            // then equals ACT.
            if (masterDataSet.getString("ACT_STK_FORM").length() != 0
                    && !variant.getString().equals(masterDataSet.getString("ACT_STK_FORM"))
                    && !(StockForm.ASSORTED.equals(variant.getString())
                            && StockForm.ASSORTED_BOXED.equals(masterDataSet
                                    .getString("ACT_STK_FORM")))) {
                masterDataSet.setString("ALLOC_STK_FORM", masterDataSet.getString("ACT_STK_FORM"));
            }
        }
    }

    private class MasterDataSetDestStkFormColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // Same DEST_STK_FORM rule as the actual-form listener, applied when the destination is
            // edited directly; resetting the value triggers this listener again, which then finds
            // it allowed.
            if (StockForm.BULK.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (!StockForm.BULK.equals(variant.getString())) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.BULK);
                }
            } else if (StockForm.ASSORTED.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (!StockForm.BULK.equals(variant.getString())) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.ASSORTED);
                }
            } else if (StockForm.BULK_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (!StockForm.BULK.equals(variant.getString())) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.BULK_BOXED);
                }
            } else if (StockForm.ASSORTED_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"))) {
                if (StockForm.BULK_BOXED.equals(variant.getString())) {
                    masterDataSet.setString("DEST_STK_FORM", StockForm.ASSORTED_BOXED);
                }
            }
            showRowStatus();
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID",
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE",
                    (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME",
                    (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // With exactly one movement type the type is filled in automatically. The call is
            // deferred to the event queue, so the column listeners run after the insert has
            // finished.
            if (gmnTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataSet.setString("GMN_TYPE", gmnTypeDataSet.getString("GMN_TYPE"));
                    }
                });
            }
        }
    }

    class GmnTypeControl {
        String gmnType;
        String allocStkForm;
        boolean allocStkFormAlt;
        String destStkForm;
        boolean destStkFormAlt;
        String actStkForm;
        boolean actStkFormAlt;

        GmnTypeControl() {
            reset();
        }

        /**
         * Defaults used when a type is not found: all three forms BULK and all editable.
         */
        void reset() {
            allocStkForm = StockForm.BULK;
            allocStkFormAlt = true;
            destStkForm = StockForm.BULK;
            destStkFormAlt = true;
            actStkForm = StockForm.BULK;
            actStkFormAlt = true;
        }

        /**
         * Loads the three form settings of a movement type from gmnTypeDataSet, which moves that
         * data set's cursor to the matching row.
         */
        void load(String gmnType, DataSet gmnTypeDataSet) {
            this.gmnType = gmnType;

            reset();

            DataRow row = new DataRow(gmnTypeDataSet, new String[] { "GMN_TYPE" });
            row.setString("GMN_TYPE", gmnType);

            // A failed locate keeps the BULK defaults set by reset, so an unknown type still
            // yields BULK in all three forms.
            if (gmnTypeDataSet.locate(row, 32)) {
                allocStkForm = gmnTypeDataSet.getString("ALLOC_STK_FORM");
                allocStkFormAlt = BoolStr.getBoolean(gmnTypeDataSet.getString("ALLOC_STK_FORM_ALT"));
                destStkForm = gmnTypeDataSet.getString("DEST_STK_FORM");
                destStkFormAlt = BoolStr.getBoolean(gmnTypeDataSet.getString("DEST_STK_FORM_ALT"));
                actStkForm = gmnTypeDataSet.getString("ACT_STK_FORM");
                actStkFormAlt = BoolStr.getBoolean(gmnTypeDataSet.getString("ACT_STK_FORM_ALT"));
            }
        }
    }

    private GmnTypeControl typeControl = new GmnTypeControl();

    private class MasterDataSetGmnTypeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
                DataSetException {
            // Runs in validate, before the new type is stored, so the three forms are already set
            // when the type change completes.
            typeControl.load(variant.getString(), gmnTypeDataSet);

            // boxFilling is raised while the forms are set and restored in finally, so the earlier
            // value survives even when a setString throws.
            boolean oldBoxFilling = boxFilling;
            try {
                boxFilling = true;

                // Order matters: ACT first, because its change listener rewrites DEST and ALLOC;
                // the DEST and ALLOC values set next replace what that listener produced.
                dataSet.setString("ACT_STK_FORM", typeControl.actStkForm);
                dataSet.setString("DEST_STK_FORM", typeControl.destStkForm);
                dataSet.setString("ALLOC_STK_FORM", typeControl.allocStkForm);
            } finally {
                boxFilling = oldBoxFilling;
            }
        }

        @Override
        public void changed(DataSet dataSet, Column column, Variant preChangeValue) {
            showRowStatus();
        }
    }

    private Record warehRecord = null;

    private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // An empty number stores null and clears the derived id and name columns.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                final VariantHolder holder1 = new VariantHolder();
                holder1.value = new TransientRecordSet();
                final VariantHolder holder2 = new VariantHolder();
                // The lookup is skipped when warehRecord already holds the record picked for this
                // number in the custom-edit dialog; otherwise the number is resolved through
                // SysUnitHelper.
                if (warehRecord == null
                        || !warehRecord.getField("UNIT_NUM").getString()
                                .equals(variant.getString())) {
                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                variant.toString(), "WH", true,
                                GoodsMovingNoteFrame.this, holder1, holder2)) {
                            throw new Exception((String) holder2.value);
                        }
                        warehRecord = ((RecordSet) holder1.value).getRecord(0);
                        // The value is replaced with the number stored on the record, so the
                        // column keeps the stored form of the number rather than the typed text.
                        variant.setString(warehRecord.getField("UNIT_NUM").getString());
                    } catch (final Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column,
                                warehNumField);
                    }

                }
                // begin check if the location is adopted
                Warehouse warehouse = (Warehouse) new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Warehouse.class);
                try {
                    if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), holder1,
                            holder2)) {
                        throw new Exception((String) holder2.value);
                    }
                    Record wareh = ((RecordSet) holder1.value).getRecord(0);
                    if (!BoolStr.getBoolean(wareh.getField("LOC_ADOPTED").getString())) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),
                                DataModel.getDefault().getCaption("WAREH"), variant.getString(),
                                DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
                    }
                } catch (Exception e) {
                    throw new DataAwareException(1004, e.getMessage(), column,
                            warehNumField);
                }
                // end check if the location is adopted
                BigDecimal warehId = warehRecord.getField("UNIT_ID").getNumber();
                dataSet.setBigDecimal("WAREH_ID", warehId);
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
                // Every location panel is pointed at the chosen warehouse so later location
                // entries are resolved within it.
                fromLocationPanel.setWarehouseId(warehId);
                toLocationPanel.setWarehouseId(warehId);
                allocLocationPanel.setWarehouseId(warehId);
                bxiFromLocInputPanel.setWarehouseId(warehId);
                bxiToLocInputPanel.setWarehouseId(warehId);
                // Cleared after each use so the next validation looks the number up again unless a
                // new dialog pick sets the record.
                warehRecord = null;
            }
        }
    }

    private class MasterDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            // The dialog's last argument selects the add or modify permission context depending on
            // whether the row is new. Cancelling returns null, which leaves the column value
            // unchanged.
            if ((recordSet = SysOwnerUnitSelectDialog.select(GoodsMovingNoteFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
                    dataSet.isEditingNewRow() ? "GOODS_MOVING_NOTE_ADD"
                            : "GOODS_MOVING_NOTE_MODIFY")) != null) {
                // The picked record is kept so validate can reuse it without a second lookup when
                // the returned number matches.
                warehRecord = recordSet.getRecord(0);
                // A Variant of type 16 carries the number as a string.
                Variant result = new Variant(16);
                result.setString(warehRecord.getField("UNIT_NUM").getString());
                return result;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetMoverNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
            // An empty mover number stores null and clears MOVER_ID and MOVER_NAME.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("MOVER_ID");
                dataSet.setAssignedNull("MOVER_NAME");
            } else {
                // The field locationRecord holds a personnel record here, not a location. The
                // lookup runs only when no record from the dialog matches the typed number.
                if (locationRecord == null
                        || !locationRecord.getField("PRSNL_NUM").getString()
                                .equals(variant.getString())) {
                    VariantHolder holder1 = new VariantHolder();
                    holder1.value = new TransientRecordSet();
                    VariantHolder holder2 = new VariantHolder();
                    try {
                        if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                variant.toString(), "EM", true, GoodsMovingNoteFrame.this, holder1,
                                holder2)) {
                            throw new Exception((String) holder2.value);
                        }
                        locationRecord = ((RecordSet) holder1.value).getRecord(0);
                        variant.setString(locationRecord.getField("PRSNL_NUM").getString());
                    } catch (final Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                column, moverNumField);
                    }
                }
                dataSet.setBigDecimal("MOVER_ID", locationRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("MOVER_NAME", locationRecord.getField("FULL_NAME").getString());
                // Cleared so a stale pick is never reused by a later validation.
                locationRecord = null;
            }
        }
    }

    private class MasterDataSetMoverNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            if ((recordSet = SysOwnerPersonnelSelectDialog.select(GoodsMovingNoteFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "EM", null, false, true)) != null) {
                // Kept for the following validate call, which reuses it when the numbers match.
                locationRecord = recordSet.getRecord(0);
                Variant result = new Variant(16);
                result.setString(locationRecord.getField("PRSNL_NUM").getString());
                return result;
            } else {
                return null;
            }
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class ReverseExecuteAction extends AbstractAction {
        ReverseExecuteAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("RUN")), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseExecuteAction);
        }
    }

    /**
     * The action fields are created when the instance is initialized; each action's handler passes
     * its own instance to runAction.
     */
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private ReverseExecuteAction reverseExecuteAction = new ReverseExecuteAction();
}
