/*
 * Provides a Swing master-detail editor for disassembly notes. The master row holds the assembled
 * product (ASPD), its warehouse, an optional location, and its unit price and quantity. The detail
 * rows hold the parts, each with a unit price, quantity and value. Column listeners check typed
 * codes through remote lookups. Picker dialogs and batch inputs pass the chosen row to those
 * validators through shared Record fields (warehRecord, partRecord, prodClsRecord, colorRecord,
 * locRecord, aspdRecord), which the validators clear after use. Workflow actions call the
 * same-named DisassemblyNote remote method by reflection on a WireWorker and reload the affected
 * rows. showRowStatus enables each action from the row's PROGRESS code, its flags and the user's
 * privileges.
 */
package com.jalratro.crosslink.logistics.assembly.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.logistics.assembly.intf.DisassemblyNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Overrides the MasterDetailFrame hooks for data preparation, status display, privileges and
 * validation, and adds its own column listeners, workflow actions and an optional spec-pivoted
 * view of the detail rows.
 */
public class DisassemblyNoteFrame extends MasterDetailFrame {

    public DisassemblyNoteFrame() {
        // Starting bounds only; the pack() call below resizes the frame to the preferred sizes of
        // the components built by initComponents.
        this.setBounds(0, 0, 800, 660);

        try {
            // A failure while building components is only printed, so the frame still opens,
            // possibly with fewer columns or widgets.
            this.initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
        // Fills the owner unit columns of every newly inserted master row; see
        // MasterDataSetEditListener.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        // Lets the product input panel read the quantity already entered for a product, by
        // matching its PART_ID in the detail rows and reading PART_QTY.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
                "PART_ID", "PART_QTY");
        // Merges the products chosen in the product input panel into the detail rows. A product
        // that is already present is summed into, overwritten or rejected, depending on the
        // panel's mode. Any other product gets a new row.
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet recordSet) {
                // Does nothing when the detail table is read-only, for example when the note may
                // not be modified.
                if (!detailTable.isEditable()) {
                    return;
                }

                // An open cell editor holds an uncommitted value; stopping it first lets the post
                // below store that value before rows are located or inserted.
                if (detailTable.isEditing()) {
                    detailTable.getCellEditor().stopCellEditing();
                }

                detailTable.getDataSet().post();

                // One-column key row used to find an existing detail row with the same PART_CODE.
                DataRow keys = new DataRow(detailDataSet, "PART_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    // Kept in the shared field so that the PART_CODE validator finds a record with
                    // a matching code and skips its remote product lookup.
                    partRecord = recordSet.getRecord(i);

                    String productNum = partRecord.getField("PROD_CODE")
                            .getString();
                    BigDecimal qty = partRecord.getField("QTY").getNumber();
                    boolean found = false;

                    keys.setString("PART_CODE", productNum);

                    // Existing product: accumulative mode adds the quantities and overwrite mode
                    // replaces them. Example: a row holding 3 and an input of 2 becomes 5 when
                    // accumulative and 2 when overwriting. With neither mode on, a duplicate stops
                    // the whole input with MSG_OBJECT_HAS_EXISTED.
                    if (detailDataSet.locate(keys, Locate.FIRST)) {
                        if (accumulative || overwrite) {
                            found = true;

                            detailDataSet.editRow();
                            // Changing PART_QTY runs the quantity validator, which rounds the
                            // value to QTY_DIGIT, and then calcPartVal, which recomputes PART_VAL.
                            detailDataSet.setBigDecimal("PART_QTY", accumulative ? detailDataSet.getBigDecimal("PART_QTY").add(qty) : qty);
                            detailDataSet.post();

                            // The existing row keeps its PART_CODE, so no validator will use this
                            // record; it is cleared so that later validators cannot pick up a
                            // stale record.
                            partRecord = null;

                            // Positions the dataset again on the row it is already on after the
                            // post.
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel
                                    .getDefault().getCaption("PART.PART_CODE"), productNum));
                        }
                    }

                    if (!found) {
                        BigDecimal[] values = null;

                        // In spread mode the table shows the TdDataSet. If its current pivot row
                        // has the same part class as the new product, that row's unit price is
                        // reused instead of fetching a price.
                        if (detailTable.getDataSet() == specTdDataSet) {
                            if (specTdDataSet.getBigDecimal("PART_CLS_ID").equals(
                                    partRecord.getField("PROD_CLS_ID")
                                    .getNumber())) {
                                values = new BigDecimal[]{specTdDataSet.getBigDecimal(
                                            "PART_UNIT_PRICE")};
                            }
                        }

                        // Inserts the new row after the current one, since the argument asks for
                        // the row not to go before it.
                        detailDataSet.insertRow(false);

                        // Set again right before PART_CODE is assigned, so that the validator
                        // finds this record and does not need a remote lookup.
                        partRecord = recordSet.getRecord(i);

                        detailDataSet.setString("PART_CODE", productNum);

                        // Non-spread mode needs no branch here: the PART_CODE validator itself
                        // calls loadPartPrice when the table shows detailDataSet.
                        if (values != null) {
                            detailDataSet.setBigDecimal("PART_UNIT_PRICE", values[0]);
                        } else if (detailTable.getDataSet() == specTdDataSet) {
                            try {
                                // The PART_CODE validator clears partRecord in its finally block;
                                // loadPartPrice needs it again when the price source is "TP".
                                partRecord = recordSet.getRecord(i);

                                loadPartPrice(detailDataSet);
                            } catch (Exception e) {
                                // Any failure of the price lookup becomes a DataSetException
                                // carrying only the message, which stops the rest of the input.
                                throw new DataSetException(e.getMessage());
                            }
                        }

                        detailDataSet.setBigDecimal("PART_QTY", qty); // The unit price is set first so that the quantity change can calculate PART_VAL.

                        detailDataSet.post();
                    }
                }
            }
        };
    }

    /**
     * Lets the user fill the warehouse, operator and checker conditions of the search filter from
     * selection dialogs instead of typing numbers.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[]{
                    "WAREH_NUM", "OPR_NUM", "CHKR_NUM"
                }, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object pickedValue = null;

                // Warehouses are owner units of type "WH" under the current OWNER_ID. When several
                // are picked, the condition value becomes a String[] of their UNIT_NUM values.
                // When one is picked, it becomes a single String.
                if (item.name.equals("WAREH_NUM")) {
                    RecordSet pickedRecordSet = SysOwnerUnitSelectDialog.select(DisassemblyNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().
                            getEnv("OWNER_ID"),
                            "WH", null, true, true);

                    if (pickedRecordSet != null) {
                        if (pickedRecordSet.recordCount() > 1) {
                            pickedValue = new String[pickedRecordSet.recordCount()];
                            for (int i = 0; i < pickedRecordSet.recordCount(); i++) {
                                ((String[]) pickedValue)[i] = pickedRecordSet.getRecord(i).getField("UNIT_NUM").
                                        getString();
                            }
                        } else {
                            pickedValue = pickedRecordSet.getRecord(0).getField("UNIT_NUM").
                                    getString();
                        }
                    }
                } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
                    // Operator and checker share one personnel dialog of type "US"; the values are
                    // PRSNL_NUM values, as a String[] when several are picked.
                    RecordSet pickedRecordSet = SysOwnerPersonnelSelectDialog.select(
                            DisassemblyNoteFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_ID"),
                            "US", null, true, true);

                    if (pickedRecordSet != null) {
                        if (pickedRecordSet.recordCount() > 1) {
                            pickedValue = new String[pickedRecordSet.recordCount()];
                            for (int i = 0; i < pickedRecordSet.recordCount(); i++) {
                                ((String[]) pickedValue)[i] = pickedRecordSet.getRecord(i).
                                        getField("PRSNL_NUM").getString();
                            }
                        } else {
                            pickedValue = pickedRecordSet.getRecord(0).getField("PRSNL_NUM").
                                    getString();
                        }
                    }
                }

                // If the dialog was cancelled, the holder keeps its previous value and false is
                // returned, so the condition is left unchanged.
                if (pickedValue != null) {
                    value.value = pickedValue;
                }

                if (pickedValue != null) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Ignores the gateway and only shows the frame.
     */
    public void register(String gateway) {
        this.show(null, true);
    }

    /**
     * Runs one workflow step on a background WireWorker. With several list rows selected, it
     * applies the step to each of them; otherwise it applies it to the current row only.
     * Afterwards each affected master row is reloaded from the server's result.
     */
    private void runAction(final Action action) {
        // The selection and the current row are captured before the worker starts, so later clicks
        // in the list do not change which notes are processed.
        final int[] selectedRowIndexes = this.listTable.getSelectedRows();
        final long initialRow = this.masterDataSet.getInternalRow();
        // A null array means single-row mode. Otherwise it is filled with internal row ids, which
        // the completion hook uses to find the same rows again.
        final long[] selectedRows = selectedRowIndexes.length > 1 ? new long[selectedRowIndexes.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // Each action class maps to the DisassemblyNote method of the same name. An action
                // not listed leaves the name empty, and getMethod then throws
                // NoSuchMethodException.
                String methodName = "";

                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof CheckAction) {
                    methodName = "check";
                } else if (action instanceof UncheckAction) {
                    methodName = "uncheck";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                } else if (action instanceof ExecuteAction) {
                    methodName = "execute";
                }

                // Every workflow method takes the note key, a holder for the result tables and a
                // holder for the failure message, and returns a Boolean success flag.
                Method method = DisassemblyNote.class.getMethod(methodName,
                        new Class[]{Object.class, VariantHolder.class, VariantHolder.class});
                VariantHolder condition = new VariantHolder();
                VariantHolder result = new VariantHolder();
                DisassemblyNote disassemblyNote = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(
                        DisassemblyNote.class);

                if (selectedRows != null) {
                    // Events are switched off and masterLoading is raised while moving through the
                    // selected rows, so that navigation does not trigger the frame's row-change
                    // handling. The finally block below restores both.
                    boolean old = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] rets = new Object[selectedRows.length];

                    try {
                        for (int i = 0; i < selectedRows.length; i++) {
                            // Uses the list table's selected view indexes as row positions in the
                            // master dataset; buildKey then reads the key of that row.
                            masterDataSet.goToRow(selectedRowIndexes[i]);
                            selectedRows[i] = masterDataSet.getInternalRow();

                            // A fresh holder of three result slots is used for each row. Only the
                            // first slot is given an empty TransientRecordSet before the call.
                            TransientRecordSet[] data = new TransientRecordSet[3];

                            data[0] = new TransientRecordSet();
                            result.value = data;

                            // method.invoke passes the key, the result holder and the message
                            // holder in that order. A false return throws with the server's
                            // message from the condition holder, which ends the loop at the first
                            // failing note.
                            if (!((Boolean) method.invoke(disassemblyNote, new Object[]{buildKey(),
                                        result, condition})).booleanValue()) {
                                throw new RemoteException((String) condition.value);
                            }

                            // rets[i] lines up with selectedRows[i], so the hook can reload each
                            // result into the row it came from.
                            rets[i] = result.value;
                        }

                        return rets;
                    } finally {
                        // Always returns to the row that was current when the action started, even
                        // after a failure.
                        masterDataSet.goToInternalRow(initialRow);
                        masterLoading = old;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    TransientRecordSet[] data = new TransientRecordSet[3];

                    data[0] = new TransientRecordSet();
                    result.value = data;

                    if (!((Boolean) method.invoke(disassemblyNote, new Object[]{buildKey(),
                                result, condition})).booleanValue()) {
                        throw new RemoteException((String) condition.value);
                    }

                    return result.value;
                }
            }
        });
        // The hook removes itself first, so a later job on the same worker does not run this
        // reload again.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object ret) {
                worker.setHook(null);

                // Each internal row id recorded during the work is visited again, and that row is
                // refilled from its own RecordSet[] result.
                if (selectedRows != null) {
                    boolean old = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < selectedRows.length; i++) {
                            masterDataSet.goToInternalRow(selectedRows[i]);
                            loadEntity(((RecordSet[]) ((Object[]) ret)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(initialRow);
                        masterLoading = old;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) ret));
                }

                // Recomputes which actions are enabled, since the reloaded rows now carry the new
                // progress and flags.
                showStatus();
            }
        });
        worker.start();
    }

    /**
     * Defines the master and detail columns with their listeners, pick lists and aggregates, then
     * builds the panels, toolbar, menu and status bar bound to them. The code datasets are created
     * first because the pick lists refer to them.
     */
    private void initComponents() throws Exception {
        this.yesNoCodeDataSet = new StorageDataSet();
        this.progressCodeDataSet = new StorageDataSet();
        this.editionCodeDataSet = new StorageDataSet();

        // Each column takes its type and caption from the data model entry named TABLE.COLUMN. The
        // listeners and custom editors added here carry the lookup logic.
        com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
        column10.setModel("DAN.UNIT_ID");
        column10.setVisible(0);
        com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
        column11.setModel("SYS_UNIT.UNIT_CODE");
        column11.setVisible(0);
        com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
        column12.setModel("SYS_UNIT.UNIT_NAME");
        column12.setVisible(0);
        com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
        column13.setModel("DAN.DAN_NUM");
        com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
        column14.setModel("DAN.DOC_DATE");
        com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
        column15.setModel("DAN.WAREH_ID");
        column15.setVisible(0);
        com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
        column16.setModel("WAREH.WAREH_NUM");
        // WAREH_NUM is the editable warehouse field. Its validator fills WAREH_ID, WAREH_NAME and
        // LOC_ADOPTED, and its custom editor opens the warehouse dialog.
        column16.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        column16.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
        column17.setModel("WAREH.WAREH_NAME");
        com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
        column18.setModel("DAN.LOC_ADOPTED");
        column18.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
        column18.setVisible(0);
        com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
        column19.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
        // LOC_ADOPTED_DESC shows the DESCRIPTION of the yesNoCodeDataSet row whose CODE equals
        // LOC_ADOPTED.
        column19.setPickList(new PickListDescriptor(yesNoCodeDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
        com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
        column100.setModel("DAN.LOC_ID");
        column100.setVisible(0);
        com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
        column101.setModel("WAREH_LOC.LOC_NUM");
        // LOC_NUM is resolved within the chosen warehouse, and it is only editable when
        // LOC_ADOPTED is not "F"; see showRowStatus.
        column101.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
        column101.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
        com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
        column102.setModel("WAREH_LOC.LOC_NAME");
        com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
        column20.setModel("DAN.ASPD_ID");
        column20.setVisible(0);
        com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
        column27.setModel("ASPD.ASPD_CODE");
        column27.addColumnChangeListener(new MasterDataSetAspdCodeColumnChangeListener());
        column27.addColumnCustomEditListener(new MasterDataSetAspdCodeColumnCustomEditListener());
        // Custom-editable, so the column can open the product dialog; the picked code is then
        // checked by the ASPD_CODE validator.
        column27.setCustomEditable(true);
        com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
        column28.setModel("ASPD.ASPD_NAME");
        com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
        column21.setModel("DAN.ASPD_UNIT_PRICE");
        // Changes to the assembled product's price or quantity both recompute ASPD_VAL through
        // calcAspdVal.
        column21.addColumnChangeListener(new MasterDataSetAspdUnitPriceColumnChangeListener());
        com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
        column22.setModel("DAN.ASPD_QTY");
        column22.addColumnChangeListener(new MasterDataSetAspdQtyColumnChangeListener());
        // Hidden holder of the assembled product's quantity precision. It is set by the ASPD_CODE
        // validator and read when ASPD_QTY is rounded.
        com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();
        column103.setModel("PROD_CLS.QTY_DIGIT");
        column103.setVisible(0);
        com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
        column23.setModel("DAN.ASPD_VAL");
        com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
        column29.setModel("DAN.TTL_PART_QTY");
        com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
        column30.setModel("DAN.TTL_PART_VAL");
        com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
        column31.setModel("DAN.OPR_ID");
        column31.setVisible(0);
        com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
        column24.setModel("OPR.OPR_NUM");
        com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
        column25.setModel("OPR.OPR_NAME");
        com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
        column26.setModel("DAN.OP_TIME");
        com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
        column32.setModel("DAN.CHKR_ID");
        column32.setVisible(0);
        com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
        column33.setModel("CHKR.CHKR_NUM");
        com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
        column34.setModel("CHKR.CHKR_NAME");
        com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
        column35.setModel("DAN.CHK_TIME");
        com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
        column45.setModel("DAN.EFFECTIVE");
        column45.setVisible(0);
        com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
        column46.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        column46.setPickList(new PickListDescriptor(yesNoCodeDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
        com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
        column47.setModel("DAN.PROGRESS");
        column47.setVisible(0);
        com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
        column48.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column48.setPickList(new PickListDescriptor(progressCodeDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"PROGRESS"}, "DESCRIPTION", true));
        com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
        column49.setModel("DAN.SUSPENDED");
        column49.setVisible(0);
        com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
        column50.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        column50.setPickList(new PickListDescriptor(yesNoCodeDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"SUSPENDED"}, "DESCRIPTION", true));
        com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
        column51.setModel("DAN.CANCELLED");
        column51.setVisible(0);
        com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
        column52.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        column52.setPickList(new PickListDescriptor(yesNoCodeDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"CANCELLED"}, "DESCRIPTION", true));
        com.borland.dx.dataset.Column remarksColumn = new com.borland.dx.dataset.Column();
        remarksColumn.setModel("DAN.REMARKS");
        com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
        // TTL_QTY_SUM aggregates the sum of TTL_PART_QTY over the master rows for the footer
        // label; TTL_VAL_SUM below does the same for TTL_PART_VAL.
        column53.setModel("ARQ.TTL_QTY");
        column53.setColumnName("TTL_QTY_SUM");
        column53.setAgg(new AggDescriptor(null, "TTL_PART_QTY", new SumAggOperator()));
        column53.setCalcType(2);
        com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
        column54.setModel("ARQ.TTL_VAL");
        column54.setColumnName("TTL_VAL_SUM");
        column54.setAgg(new AggDescriptor(null, "TTL_PART_VAL", new SumAggOperator()));
        column54.setCalcType(2);
        masterDataSet.setColumns(new com.borland.dx.dataset.Column[]{
                    column10, column11, column12, column13, column14, column15, column16, column17,
                    column18, column19, column20, column27, column28, column100, column101, column102, column21, column22,
                    column103, column23, column29, column30, column31, column24, column25, column26, column32, column33,
                    column34, column35, column45, column46, column47, column48, column49, column50, column51,
                    column52, remarksColumn, column53, column54});
        // The master dataset must be open before the components below are bound to it.
        masterDataSet.open();

        StorageDataSet dataSet = masterDataSet;

        this.colorDataSet = new StorageDataSet();
        this.specDataSet = new StorageDataSet();

        // Detail columns. PART_CODE, PART_CLS_CODE, COLOR_ID, COLOR_CODE and EDITION carry
        // listeners that fill the dependent columns from a product, class or color record.
        com.borland.dx.dataset.Column partIdColumn = new com.borland.dx.dataset.Column();
        partIdColumn.setModel("DAN_DTL.PART_ID");
        partIdColumn.setVisible(0);
        com.borland.dx.dataset.Column partCodeColumn = new com.borland.dx.dataset.Column();
        partCodeColumn.setModel("PART.PART_CODE");
        partCodeColumn.addColumnChangeListener(new DetailDataSetPartCodeColumnChangeListener());
        partCodeColumn.addColumnCustomEditListener(new DetailDataSetPartCodeColumnCustomEditListener());
        partCodeColumn.setCustomEditable(true);
        com.borland.dx.dataset.Column partClsIdColumn = new com.borland.dx.dataset.Column();
        partClsIdColumn.setModel("PART.PART_CLS_ID");
        partClsIdColumn.setVisible(0);
        com.borland.dx.dataset.Column partClsCodeColumn = new com.borland.dx.dataset.Column();
        partClsCodeColumn.setModel("PART.PART_CLS_CODE");
        // Hidden in the plain table, but PART_CLS_CODE serves as the first key of the spec pivot,
        // so its validator also runs from there.
        partClsCodeColumn.addColumnChangeListener(new DetailDataSetPartClsCodeColumnChangeListener());
        partClsCodeColumn.addColumnCustomEditListener(new DetailDataSetPartClsCodeColumnCustomEditListener());
        partClsCodeColumn.setCustomEditable(true);
        partClsCodeColumn.setVisible(0);
        com.borland.dx.dataset.Column partNameColumn = new com.borland.dx.dataset.Column();
        partNameColumn.setModel("PART.PART_NAME");
        partNameColumn.setEditable(false);
        com.borland.dx.dataset.Column specGrpIdColumn = new com.borland.dx.dataset.Column();
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpIdColumn.setVisible(0);
        com.borland.dx.dataset.Column qtyDigitColumn = new com.borland.dx.dataset.Column();
        qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        qtyDigitColumn.setVisible(0);
        com.borland.dx.dataset.Column colorIdColumn = new com.borland.dx.dataset.Column();
        colorIdColumn.setModel("PROD_CLS.COLOR_ID");
        // COLOR_ID has its own validator, which can fill the part class from the color when no
        // class is set yet.
        colorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        colorIdColumn.setVisible(0);
        com.borland.dx.dataset.Column colorCodeColumn = new com.borland.dx.dataset.Column();
        colorCodeColumn.setModel("COLOR.COLOR_CODE");
        colorCodeColumn.setCustomEditable(true);
        colorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // COLOR_CODE and COLOR_NAME are looked up through COLOR_ID in colorDataSet, and the SPEC
        // columns through SPEC_ID in specDataSet.
        colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[]{"COLOR_ID"},
                new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        colorCodeColumn.setVisible(0);
        com.borland.dx.dataset.Column colorNameColumn = new com.borland.dx.dataset.Column();
        colorNameColumn.setModel("COLOR.COLOR_NAME");
        colorNameColumn.setEditable(false);
        colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        com.borland.dx.dataset.Column specIdColumn = new com.borland.dx.dataset.Column();
        specIdColumn.setModel("PROD_CLS.SPEC_ID");
        specIdColumn.setVisible(0);
        com.borland.dx.dataset.Column specCodeColumn = new com.borland.dx.dataset.Column();
        specCodeColumn.setModel("SPEC.SPEC_CODE");
        specCodeColumn.setCharacterCase(CharacterCase.upperCase);
        specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[]{"SPEC_ID"},
                new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        com.borland.dx.dataset.Column specNumColumn = new com.borland.dx.dataset.Column();
        specNumColumn.setModel("SPEC.SPEC_NUM");
        specNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[]{"SPEC_ID"},
                new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        specNumColumn.setVisible(0);
        com.borland.dx.dataset.Column specNameColumn = new com.borland.dx.dataset.Column();
        specNameColumn.setModel("SPEC.SPEC_NAME");
        specNameColumn.setEditable(false);
        specNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[]{"SPEC_ID"},
                new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));

        com.borland.dx.dataset.Column editionColumn = new com.borland.dx.dataset.Column();
        editionColumn.setModel("PRODUCT.EDITION");
        editionColumn.setCustomEditable(true);
        editionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        editionColumn.setVisible(0);
        com.borland.dx.dataset.Column editionDescColumn = new com.borland.dx.dataset.Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDescColumn.setEditable(false);
        editionDescColumn.setPickList(new PickListDescriptor(editionCodeDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));

        // LINE_NUM is assigned in validateDetail; ROW_NUM and MAX_ROW_NUM are handed through by
        // the pivot's key definition in prepared.
        com.borland.dx.dataset.Column lineNum = new com.borland.dx.dataset.Column();
        lineNum.setModel("DAN_DTL.LINE_NUM");
        lineNum.setVisible(0);
        com.borland.dx.dataset.Column rowNum = new com.borland.dx.dataset.Column();
        rowNum.setModel("DAN_DTL.ROW_NUM");
        rowNum.setVisible(0);
        com.borland.dx.dataset.Column part_unit_price = new com.borland.dx.dataset.Column();
        part_unit_price.setModel("DAN_DTL.PART_UNIT_PRICE");
        part_unit_price.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        com.borland.dx.dataset.Column part_qty = new com.borland.dx.dataset.Column();
        part_qty.setModel("DAN_DTL.PART_QTY");
        part_qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        com.borland.dx.dataset.Column part_val = new com.borland.dx.dataset.Column();
        part_val.setModel("DAN_DTL.PART_VAL");
        part_val.setEditable(false);
        com.borland.dx.dataset.Column detailRemarksColumn = new com.borland.dx.dataset.Column();
        detailRemarksColumn.setModel("DAN_DTL.REMARKS");
        // MAX_LINE_NUM holds the highest LINE_NUM in the detail rows; validateDetail adds one to
        // it to number new lines.
        com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
        column55.setVisible(0);
        column55.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column55.setCalcType(2);
        column55.setScale(0);
        column55.setPrecision(6);
        column55.setDataType(Variant.BIGDECIMAL);
        column55.setColumnName("MAX_LINE_NUM");
        com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
        column56.setVisible(0);
        column56.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column56.setCalcType(2);
        column56.setScale(0);
        column56.setPrecision(6);
        column56.setDataType(Variant.BIGDECIMAL);
        column56.setColumnName("MAX_ROW_NUM");
        // PART_QTY_SUM and PART_VAL_SUM feed the summary labels under the detail table.
        com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
        column57.setModel("DAN_DTL.PART_QTY");
        column57.setColumnName("PART_QTY_SUM");
        column57.setAgg(new AggDescriptor(null, "PART_QTY", new SumAggOperator()));
        column57.setCalcType(2);
        com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
        column58.setModel("DAN_DTL.PART_VAL");
        column58.setColumnName("PART_VAL_SUM");
        column58.setAgg(new AggDescriptor(null, "PART_VAL", new SumAggOperator()));
        column58.setCalcType(2);
        this.detailDataSet.setColumns(new com.borland.dx.dataset.Column[]{
                    partIdColumn,
                    partCodeColumn,
                    partClsIdColumn,
                    partClsCodeColumn,
                    partNameColumn,
                    specGrpIdColumn,
                    qtyDigitColumn,
                    colorIdColumn,
                    colorCodeColumn,
                    colorNameColumn,
                    specIdColumn,
                    specCodeColumn,
                    specNumColumn,
                    specNameColumn,
                    editionColumn,
                    editionDescColumn,
                    lineNum,
                    rowNum,
                    part_unit_price,
                    part_qty,
                    part_val,
                    detailRemarksColumn,
                    column55,
                    column56,
                    column58,
                    column57});
        this.detailDataSet.open();

        // Outside spread mode, moving between detail rows sends the current part to the assistance
        // info panel.
        this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        this.setTitle(DataModel.getDefault().getCaption("DAN"));
        this.formPane.setResizeWeight(0.0D);
        GridBagLayout masterPanelLayout = new GridBagLayout();
        // Widths of 5 are spacer columns that separate the label/field pairs; the zero entries
        // size to their content.
        masterPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0};
        masterPanelLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5};
        this.masterPanel.setLayout(masterPanelLayout);
        // The list table's preferred size is counted in row heights, 12 by 10, so it follows the
        // current font.
        this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() *
                10));
        GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
        footerExtendedPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        this.footerExtendedPanel.setLayout(footerExtendedPanelLayout);
        this.detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() *
                13));
        GridBagLayout detailSummaryExtendedPanelLayout = new GridBagLayout();
        detailSummaryExtendedPanelLayout.rowHeights = new int[]{5, 0, 5};
        detailSummaryExtendedPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0};
        this.detailSummaryExtendedPanel.setLayout(detailSummaryExtendedPanelLayout);
        this.basicInfoPanel = new JPanel();
        GridBagLayout basicInfoPanelLayout = new GridBagLayout();
        basicInfoPanelLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5};
        basicInfoPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.basicInfoPanel.setLayout(basicInfoPanelLayout);
        this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
        this.controlInfoPanel = new JPanel();
        GridBagLayout controlInfoPanelLayout = new GridBagLayout();
        controlInfoPanelLayout.rowHeights = new int[]{5, 0, 5};
        controlInfoPanelLayout.columnWidths = new int[]{5, 0, 0, 5};
        this.controlInfoPanel.setLayout(controlInfoPanelLayout);

        this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, this.controlInfoPanel, null);
        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("DAN.REMARKS"), null, this.remarksPanel, null);
        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane);
        this.remarksArea = new JdbTextArea();
        // The remarks tab edits the master REMARKS column.
        this.remarksArea.setDataSet(dataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScrollPane.setViewportView(this.remarksArea);

        this.danNumLabel = new JLabel();
        this.danNumLabel.setText(DataModel.getDefault().getLabel("DAN.DAN_NUM"));
        // GridBagConstraints here take gridx and gridy first. Anchor 17 is WEST and 10 is CENTER;
        // fill 0 is NONE, 2 HORIZONTAL, 3 VERTICAL and 1 BOTH.
        this.masterPanel.add(this.danNumLabel, new GridBagConstraints(1, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.danNumField = new JdbTextField();
        this.danNumField.setDataSet(dataSet);
        // The number cannot be typed here; prepareData records in masterComponents whether
        // DOC_NUMBER_EDITABLE allows it for this document type.
        this.danNumField.setEditable(false);
        this.danNumField.setColumnName("DAN_NUM");
        this.danNumField.setColumns(8);
        this.masterPanel.add(this.danNumField, new GridBagConstraints(2, 0, 1, //gridwidth
                1, //gridheight
                0.5D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.docDateLabel = new JLabel();
        this.docDateLabel.setText(DataModel.getDefault().getLabel("DAN.DOC_DATE"));
        this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.docDateField = new JdbTextField();
        this.docDateField.setDataSet(dataSet);
        this.docDateField.setColumnName("DOC_DATE");
        this.docDateField.setEditable(false);
        this.docDateField.setColumns(10);
        this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, //gridwidth
                1, //gridheight
                0.5D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.warehNumLabel = new JLabel();
        // Labels drawn in the active caption color mark the fields that validateMaster requires:
        // warehouse, assembled product, location adoption, unit price and quantity.
        this.warehNumLabel.setForeground(SystemColor.activeCaption);
        this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        this.masterPanel.add(this.warehNumLabel, new GridBagConstraints(1, 2, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                3, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.warehNumPanel = new JPanel();
        this.warehNumPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.warehNumPanel, new GridBagConstraints(2, 2, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.warehNumField = new JdbTextField();
        this.warehNumField.setDataSet(dataSet);
        this.warehNumField.setColumnName("WAREH_NUM");
        this.warehNumPanel.add(this.warehNumField);
        // The button beside the field is bound to the same WAREH_NUM column, and it uses the
        // shared find icon.
        this.warehNumButton = new JdbButton();
        this.warehNumButton.setDataSet(dataSet);
        this.warehNumButton.setColumnName("WAREH_NUM");
        this.warehNumButton.setMargin(new Insets(0, 0, 0, 0));
        this.warehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.warehNumPanel.add(this.warehNumButton, BorderLayout.EAST);
        this.warehNameLabel = new JLabel();
        this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(4, 2, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.warehNameField = new JdbTextField();
        this.warehNameField.setDataSet(dataSet);
        this.warehNameField.setColumnName("WAREH_NAME");
        this.warehNameField.setEditable(false);
        this.masterPanel.add(this.warehNameField, new GridBagConstraints(5, 2, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdCodeLabel = new JLabel();
        this.aspdCodeLabel.setForeground(SystemColor.activeCaption);
        this.aspdCodeLabel.setText(DataModel.getDefault().getLabel("ASPD.ASPD_CODE"));
        this.masterPanel.add(this.aspdCodeLabel, new GridBagConstraints(1, 4, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                3, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdCodePanel = new JPanel();
        this.aspdCodePanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.aspdCodePanel, new GridBagConstraints(2, 4, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdCodeField = new JdbTextField();
        this.aspdCodeField.setDataSet(dataSet);
        this.aspdCodeField.setColumnName("ASPD_CODE");
        this.aspdCodePanel.add(this.aspdCodeField);
        this.aspdCodeButton = new JdbButton();
        this.aspdCodeButton.setDataSet(dataSet);
        this.aspdCodeButton.setColumnName("ASPD_CODE");
        this.aspdCodeButton.setMargin(new Insets(0, 0, 0, 0));
        this.aspdCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.aspdCodePanel.add(this.aspdCodeButton, BorderLayout.EAST);
        this.aspdNameLabel = new JLabel();
        this.aspdNameLabel.setText(DataModel.getDefault().getLabel("ASPD.ASPD_NAME"));
        this.masterPanel.add(this.aspdNameLabel, new GridBagConstraints(4, 4, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdNameField = new JdbTextField();
        this.aspdNameField.setDataSet(dataSet);
        this.aspdNameField.setColumnName("ASPD_NAME");
        this.aspdNameField.setEditable(false);
        this.masterPanel.add(this.aspdNameField, new GridBagConstraints(5, 4, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdUnitPriceLabel = new JLabel();
        this.aspdUnitPriceLabel.setText(DataModel.getDefault().getLabel("DAN.ASPD_UNIT_PRICE"));
        this.aspdUnitPriceLabel.setForeground(SystemColor.activeCaption);
        this.basicInfoPanel.add(this.aspdUnitPriceLabel, new GridBagConstraints(1, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdUnitPriceField = new JdbTextField();
        this.aspdUnitPriceField.setDataSet(dataSet);
        this.aspdUnitPriceField.setColumnName("ASPD_UNIT_PRICE");
        this.basicInfoPanel.add(this.aspdUnitPriceField, new GridBagConstraints(2, 1, 1, //gridwidth
                1, //gridheight
                0.3D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.locNumLabel = new JLabel();
        this.locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
        this.basicInfoPanel.add(this.locNumLabel, new GridBagConstraints(4, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.locNumPanel = new JPanel();
        this.locNumPanel.setLayout(new BorderLayout());
        this.basicInfoPanel.add(this.locNumPanel, new GridBagConstraints(5, 1, 1, //gridwidth
                1, //gridheight
                0.4D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.locNumField = new JdbTextField();
        this.locNumField.setDataSet(dataSet);
        this.locNumField.setColumnName("LOC_NUM");
        this.locNumPanel.add(this.locNumField);
        this.locNumButton = new JdbButton();
        this.locNumButton.setDataSet(dataSet);
        this.locNumButton.setColumnName("LOC_NUM");
        this.locNumButton.setMargin(new Insets(0, 0, 0, 0));
        this.locNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.locNumPanel.add(this.locNumButton, BorderLayout.EAST);
        this.ttlPartQtyLabel = new JLabel();
        this.ttlPartQtyLabel.setText(DataModel.getDefault().getLabel("DAN.TTL_PART_QTY"));
        this.basicInfoPanel.add(this.ttlPartQtyLabel, new GridBagConstraints(7, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlPartQtyField = new JdbTextField();
        this.ttlPartQtyField.setDataSet(dataSet);
        // Part totals are read-only on the form.
        this.ttlPartQtyField.setEditable(false);
        this.ttlPartQtyField.setColumnName("TTL_PART_QTY");
        this.basicInfoPanel.add(this.ttlPartQtyField, new GridBagConstraints(8, 1, 1, //gridwidth
                1, //gridheight
                0.3D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdQtyLabel = new JLabel();
        this.aspdQtyLabel.setForeground(SystemColor.activeCaption);
        this.aspdQtyLabel.setText(DataModel.getDefault().getLabel("DAN.ASPD_QTY"));
        this.basicInfoPanel.add(this.aspdQtyLabel, new GridBagConstraints(1, 3, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdQtyField = new JdbTextField();
        this.aspdQtyField.setDataSet(dataSet);
        this.aspdQtyField.setColumnName("ASPD_QTY");
        this.basicInfoPanel.add(this.aspdQtyField, new GridBagConstraints(2, 3, 1, //gridwidth
                1, //gridheight
                0.4D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdValLabel = new JLabel();
        this.aspdValLabel.setText(DataModel.getDefault().getLabel("DAN.ASPD_VAL"));
        this.basicInfoPanel.add(this.aspdValLabel, new GridBagConstraints(4, 3, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.aspdValField = new JdbTextField();
        this.aspdValField.setDataSet(dataSet);
        this.aspdValField.setEditable(false);
        this.aspdValField.setColumnName("ASPD_VAL");
        this.basicInfoPanel.add(this.aspdValField, new GridBagConstraints(5, 3, 1, //gridwidth
                1, //gridheight
                0.4D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlPartValLabel = new JLabel();
        this.ttlPartValLabel.setText(DataModel.getDefault().getLabel("DAN.TTL_PART_VAL"));
        this.basicInfoPanel.add(this.ttlPartValLabel, new GridBagConstraints(7, 3, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlPartValField = new JdbTextField();
        this.ttlPartValField.setDataSet(dataSet);
        this.ttlPartValField.setEditable(false);
        this.ttlPartValField.setColumnName("TTL_PART_VAL");
        this.basicInfoPanel.add(this.ttlPartValField, new GridBagConstraints(8, 3, 1, //gridwidth
                1, //gridheight
                0.4D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.opTimeLabel = new JLabel();
        this.opTimeLabel.setText(DataModel.getDefault().getLabel("DAN.OP_TIME"));
        this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.opTimeField = new JdbTextField();
        this.opTimeField.setEditable(false);
        this.opTimeField.setColumns(12);
        this.opTimeField.setDataSet(dataSet);
        this.opTimeField.setColumnName("OP_TIME");
        this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.chkTimeLabel = new JLabel();
        this.chkTimeLabel.setText(DataModel.getDefault().getLabel("DAN.CHK_TIME"));
        this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.chkTimeField = new JdbTextField();
        this.chkTimeField.setEditable(false);
        this.chkTimeField.setDataSet(dataSet);
        this.chkTimeField.setColumns(12);
        this.chkTimeField.setColumnName("CHK_TIME");
        this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 5, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                2, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.basicInfoSpacerPanel = new JPanel();
        // The spacer takes all extra width and height, so the fields stay packed at the top left
        // of the tab.
        this.basicInfoPanel.add(this.basicInfoSpacerPanel, new GridBagConstraints(1, 6, 5, //gridwidth
                1, //gridheight
                1.0D, //weightx
                1.0D, //weighty
                10, //anchor
                1, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        {
            this.locAdoptedLabel = new JLabel();
            this.locAdoptedLabel.setForeground(SystemColor.activeCaption);
            this.locAdoptedLabel.setText(DataModel.getDefault().getLabel("DAN.LOC_ADOPTED"));
            this.controlInfoPanel.add(this.locAdoptedLabel,
                    new GridBagConstraints(1, 1, 1, //gridwidth
                    1, //gridheight
                    0.0D, //weightx
                    0.0D, //weighty
                    17, //anchor
                    0, //fill
                    new Insets(0, 0, 0, 0), //insets
                    0, 0));
            // Read-only: LOC_ADOPTED is set by the warehouse validator, and only its description
            // is shown here.
            this.locAdoptedDescField = new JdbTextField();
            this.locAdoptedDescField.setEditable(false);
            this.locAdoptedDescField.setDataSet(dataSet);
            this.locAdoptedDescField.setColumns(18);
            this.locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
            this.controlInfoPanel.add(this.locAdoptedDescField,
                    new GridBagConstraints(2, 1, 1, //gridwidth
                    1, //gridheight
                    0.0D, //weightx
                    0.0D, //weighty
                    10, //anchor
                    2, //fill
                    new Insets(0, 0, 0, 0), //insets
                    0, 0));
            this.controlInfoSpacerPanel = new JPanel();
            this.controlInfoSpacerPanel.setLayout(new BorderLayout());
            this.controlInfoPanel.add(this.controlInfoSpacerPanel,
                    new GridBagConstraints(3, 2, 1, //gridwidth
                    1, //gridheight
                    1.0D, //weightx
                    1.0D, //weighty
                    10, //anchor
                    0, //fill
                    new Insets(0, 0, 0, 0), //insets
                    0, 0));
        }

        this.detailToolBar.addSeparator();

        this.assistInfoCheckBox = new JCheckBox();
        // The two assistance checkboxes use ItemListeners, so they react to every selection
        // change.
        this.assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        this.assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        this.detailToolBar.add(this.assistInfoCheckBox);

        this.assistInputCheckBox = new JCheckBox();
        this.assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        this.assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        this.detailToolBar.add(this.assistInputCheckBox);
        this.spreadCheckBox = new JCheckBox();
        this.spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // The spread checkbox uses an ActionListener, which fires on clicks and doClick but not on
        // setSelected; the listener relies on this when it reverts the box after a failed post.
        this.spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());

        this.detailToolBar.add(this.spreadCheckBox);

        // The assistance panel stacks the stock info panel above the product input panel; both
        // stay hidden until their checkboxes are selected.
        this.assistPanel = new JPanel();
        this.assistPanel.setLayout(new BorderLayout());
        this.detailFooterPanel.add(this.assistPanel, BorderLayout.NORTH);

        this.pssInfoPanel = new PssInfoPanel();
        this.assistPanel.add(this.pssInfoPanel, BorderLayout.NORTH);
        this.pssInfoPanel.setVisible(false);

        this.productInputPanel = new ProductInputPanel();
        this.assistPanel.add(this.productInputPanel, BorderLayout.SOUTH);
        this.productInputPanel.setVisible(false);

        this.confirmMenuItem = new JMenuItem();
        this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // The action's constructor gives the same caption as the text set here, so the order of
        // setText and setAction does not change the menu text.
        this.confirmMenuItem.setAction(this.confirmAction);
        this.extOpMenu.add(this.confirmMenuItem);

        this.redoMenuItem = new JMenuItem();
        this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        this.redoMenuItem.setAction(this.redoAction);
        this.extOpMenu.add(this.redoMenuItem);
        this.extOpMenu.addSeparator();

        this.checkMenuItem = new JMenuItem();
        this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        this.checkMenuItem.setAction(this.checkAction);
        this.extOpMenu.add(this.checkMenuItem);

        this.uncheckMenuItem = new JMenuItem();
        this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        this.uncheckMenuItem.setAction(this.uncheckAction);
        this.extOpMenu.add(this.uncheckMenuItem);
        this.extOpMenu.addSeparator();

        this.suspendMenuItem = new JMenuItem();
        this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        this.suspendMenuItem.setAction(this.suspendAction);
        this.extOpMenu.add(this.suspendMenuItem);

        this.resumeMenuItem = new JMenuItem();
        this.resumeMenuItem.setAction(this.resumeAction);
        this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        this.extOpMenu.add(this.resumeMenuItem);
        this.extOpMenu.addSeparator();

        this.abolishMenuItem = new JMenuItem();
        this.abolishMenuItem.setAction(this.abolishAction);
        this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        this.extOpMenu.add(this.abolishMenuItem);
        this.extOpMenu.addSeparator();

        this.executeMenuItem = new JMenuItem();
        this.executeMenuItem.setAction(this.executeAction);
        this.executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
        this.extOpMenu.add(this.executeMenuItem);
        this.statusPanel = new JPanel();

        this.formFooterPanel.add(this.statusPanel, BorderLayout.WEST);

        // The status bar shows the progress description, plus red suspended and cancelled labels
        // that showRowStatus toggles.
        this.progressDescLabel = new JdbLabel();
        this.statusPanel.add(this.progressDescLabel);
        this.progressDescLabel.setDataSet(dataSet);
        this.progressDescLabel.setColumnName("PROGRESS_DESC");

        this.suspendedLabel = new JLabel();
        this.suspendedLabel.setForeground(SystemColor.RED);
        this.statusPanel.add(this.suspendedLabel);
        this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

        this.cancelledLabel = new JLabel();
        this.cancelledLabel.setForeground(SystemColor.RED);
        this.statusPanel.add(this.cancelledLabel);
        this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

        this.operatorPanel = new JPanel();
        GridBagLayout operatorPanelLayout = new GridBagLayout();
        operatorPanelLayout.rowHeights = new int[]{5, 0, 5};
        operatorPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        this.operatorPanel.setLayout(operatorPanelLayout);
        this.formFooterPanel.add(this.operatorPanel, BorderLayout.EAST);

        this.oprLabel = new JLabel();
        this.operatorPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        this.oprNumLabel = new JdbLabel();
        this.oprNumLabel.setDataSet(dataSet);
        this.oprNumLabel.setColumnName("OPR_NUM");
        this.operatorPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));

        this.oprNameLabel = new JdbLabel();
        this.operatorPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.oprNameLabel.setDataSet(dataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");

        this.chkrLabel = new JLabel();
        this.operatorPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        // The checker number label is not kept in a field; it only follows the bound column.
        JdbLabel jdbLabel = new JdbLabel();
        jdbLabel.setDataSet(dataSet);
        jdbLabel.setColumnName("CHKR_NUM");
        this.operatorPanel.add(jdbLabel, new GridBagConstraints(7, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));

        this.chkrNameLabel = new JdbLabel();
        this.operatorPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.chkrNameLabel.setDataSet(dataSet);
        this.chkrNameLabel.setColumnName("CHKR_NAME");

        this.detailTtlQtyLabel = new JLabel();
        this.detailSummaryExtendedPanel.add(this.detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 1, 0, 0), //insets
                0, 0));
        this.detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("DAN.TTL_PART_QTY"));

        this.detailPartQtySumLabel = new JdbLabel();
        this.detailPartQtySumLabel.setDataSet(detailDataSet);
        this.detailPartQtySumLabel.setText("0");
        this.detailPartQtySumLabel.setColumnName("PART_QTY_SUM");
        this.detailSummaryExtendedPanel.add(this.detailPartQtySumLabel, new GridBagConstraints(2, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));

        this.detailTtlValLabel = new JLabel();
        this.detailSummaryExtendedPanel.add(this.detailTtlValLabel, new GridBagConstraints(4, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.detailTtlValLabel.setText(DataModel.getDefault().getLabel("DAN.TTL_PART_VAL"));

        this.detailPartValSumLabel = new JdbLabel();
        this.detailPartValSumLabel.setText("0");
        this.detailPartValSumLabel.setDataSet(detailDataSet);
        this.detailPartValSumLabel.setColumnName("PART_VAL_SUM");
        this.detailSummaryExtendedPanel.add(this.detailPartValSumLabel, new GridBagConstraints(5, 1, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                17, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));

        this.detailSummarySpacerPanel = new JPanel();
        this.detailSummaryExtendedPanel.add(this.detailSummarySpacerPanel, new GridBagConstraints(7, 1, 1, //gridwidth
                1, //gridheight
                1.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));

        // The spec pivot is created here but attached to detailDataSet only while spread mode is
        // on.
        this.specTdDataSet = new TdDataSet();

        this.specTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        // When the pivot's key columns change, this listener resolves them to a product code in
        // the underlying detail row.
        this.specTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

        GridBagLayout searchPanelLayout = new GridBagLayout();
        searchPanelLayout.rowHeights = new int[]{0, 5};
        searchPanelLayout.columnWidths = new int[]{5, 0, 0, 5};
        this.searchPanel.setLayout(searchPanelLayout);
        this.searchDanNumLabel = new JLabel();
        this.searchDanNumLabel.setText(DataModel.getDefault().getLabel("DAN.DAN_NUM"));
        this.searchPanel.add(this.searchDanNumLabel,
                new GridBagConstraints(1, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        // Read by buildSearchKey for a direct search by note number.
        this.searchDanNumField = new JTextField();
        this.searchDanNumField.setColumns(10);
        this.searchPanel.add(this.searchDanNumField,
                new GridBagConstraints(2, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.searchFieldPanel = new JPanel();
        this.searchFieldPanel.setLayout(new BorderLayout());
        this.searchPanel.add(this.searchFieldPanel,
                new GridBagConstraints(3, 0, 1, //gridwidth
                1, //gridheight
                1.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlQtyLabel = new JLabel();
        this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        this.footerExtendedPanel.add(this.ttlQtyLabel,
                new GridBagConstraints(1, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlQtySumLabel = new JdbLabel();
        this.ttlQtySumLabel.setText("0");
        this.ttlQtySumLabel.setDataSet(dataSet);
        this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        this.footerExtendedPanel.add(this.ttlQtySumLabel,
                new GridBagConstraints(2, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlValLabel = new JLabel();
        this.ttlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        this.footerExtendedPanel.add(this.ttlValLabel,
                new GridBagConstraints(4, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.ttlValSumLabel = new JdbLabel();
        this.ttlValSumLabel.setText("0");
        this.ttlValSumLabel.setDataSet(dataSet);
        this.ttlValSumLabel.setColumnName("TTL_VAL_SUM");
        this.footerExtendedPanel.add(this.ttlValSumLabel,
                new GridBagConstraints(5, 0, 1, //gridwidth
                1, //gridheight
                0.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
        this.footerSpacerPanel = new JPanel();
        this.footerExtendedPanel.add(this.footerSpacerPanel,
                new GridBagConstraints(6, 0, 1, //gridwidth
                1, //gridheight
                1.0D, //weightx
                0.0D, //weighty
                10, //anchor
                0, //fill
                new Insets(0, 0, 0, 0), //insets
                0, 0));
    }

    /**
     * Runs the setup work and remote reads whose results prepared() applies later. It fills an
     * eight-slot array whose positions prepared() reads: code tables, colors, specs, spec
     * captions, the default spec and editions.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = DisassemblyNote.class;
        // A note is identified by its owner unit and its number; detail rows are keyed by
        // PART_CODE.
        this.keyColumns = new String[]{"UNIT_ID", "DAN_NUM"};
        this.detailKeyColumns.put(this.detailDataSet, new String[]{"PART_CODE"});

        // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves defaultDays at -1, which
        // switches off the default date range in initializeFilter.
        try {
            this.defaultDays = new Integer(SysParameterHelper.getValue(
                    "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception exception) {
        }

        Object[] ret = new Object[8];

        ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        ret[1] = SysCodeHelper.getRecordSet("DAN_PROG");
        ret[2] = ColorHelper.getRecordSet();
        ret[3] = SpecHelper.getRecordSet();
        ret[4] = SpecHelper.getSpecValues();
        ret[5] = SpecHelper.getSpecCaptions();
        ret[6] = SpecHelper.getDefaultSpecNumber();
        ret[7] = SysCodeHelper.getRecordSet("EDITION");

        // Each of these parameters is a patterned code table looked up with the key "DAN", so it
        // can differ by document type.
        this.negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
                new String[]{"DAN"}, null));
        this.stockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[]{"DAN"}, null);
        this.freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[]{"DAN"}, null));
        masterComponents.put(danNumField, Boolean.valueOf(BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[]{"DAN"}, null))));
        this.productClassFormula = DocProductClassColumnsExtender.getFormula("DAN");
        this.warehScope = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE")).get(new String[]{"DAN"}, null);

        // An empty warehouse scope becomes "C". With "C", syncUnitScope loads the company's
        // warehouses only once and does not reload them when the note's warehouse changes.
        if ((this.warehScope == null) || (this.warehScope.length() == 0)) {
            this.warehScope = "C";
        }

        return ret;
    }

    /**
     * Loads the prepared code tables into the local pick-list datasets and configures the spec
     * pivot. It then applies the checkbox defaults and the price source.
     */
    protected void prepared(Object data) {
        Object[] prepared = (Object[]) data;

        DataSetHelper.loadFromRecordSet(this.yesNoCodeDataSet, (RecordSet) prepared[0]);
        DataSetHelper.loadFromRecordSet(this.progressCodeDataSet, (RecordSet) prepared[1]);
        DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) prepared[2]);
        DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) prepared[3]);

        // This is the list of columns the pivot copies when a part class key changes. The extender
        // appends the extra product class columns named by the formula, and the result goes into
        // the PART_CLS_CODE key definition below.
        StringBuffer prodClsId = new StringBuffer(
                "PART_CLS_ID;PART_NAME;QTY_DIGIT;SPEC_GRP_ID;PART_UNIT_PRICE");

        DocProductClassColumnsExtender.extend(this.productClassFormula, this.detailDataSet,
                prodClsId, null);
        this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // Pivot keys: part class, color, spec number within the spec group, and edition; the last
        // entry lists the columns that are carried along. Quantity and value are the pivoted value
        // columns.
        specTdDataSet.setKeyColumns(new String[]{
                    "PART_CLS_CODE:*=" + prodClsId.toString(),
                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    "EDITION:#*=EDITION_DESC",
                    "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
                });
        specTdDataSet.setValueColumns(new String[]{"PART_QTY=#S", "PART_VAL=S"});
        specTdDataSet.setEnabledValueColumns(new String[]{"PART_QTY", "PART_VAL"});
        specTdDataSet.setExpandedKeyValues((ArrayList) prepared[4]);
        specTdDataSet.setExpandedKeyCaptions((HashMap) prepared[5]);
        specTdDataSet.setExpandedKeyName("SPEC_NUM");
        specTdDataSet.setDefaultExpandedKeyValue((Variant) prepared[6]);
        DataSetHelper.loadFromRecordSet(this.editionCodeDataSet, (RecordSet) prepared[7]);

        this.suspendedLabel.setVisible(false);
        this.cancelledLabel.setVisible(false);

        // doClick goes through the spread listener, so the table really switches to the pivot, not
        // just the checkbox.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            this.spreadCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            this.assistInputCheckBox.doClick();
        }

        // Read by loadPartPrice: "PP", "SP", "UC" and "TP" select a source, and any other value
        // uses the retail price.
        this.priceSource = SysParameterHelper.getValue("DISASSEMBLY_PRICE_SOURCE");
        this.productInputPanel.setStockLimit(this.stockLimit);
        this.productInputPanel.setFreezeAtWrong(this.freezeAtWrong);
    }

    /**
     * Presets the document date filter to the last defaultDays days ending today. Example: with 7,
     * TO_DATE is today and FROM_DATE is today minus 6, which covers seven days. Columns missing
     * from the filter are skipped.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if (this.defaultDays > 0) {
            Calendar now = Calendar.getInstance();
            String colToDate = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(colToDate) != null) {
                filterDataSet.setDate(colToDate, new Date(now.getTimeInMillis()));
            }

            String colFromDate = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(colFromDate) != null) {
                // The calendar is moved back only after the TO_DATE value has been taken from it.
                now.add(Calendar.DATE, -(this.defaultDays - 1));
                filterDataSet.setDate(colFromDate, new Date(now.getTimeInMillis()));
            }
        }
    }

    /**
     * With no note shown and none being inserted, all eight workflow actions are disabled,
     * whatever the base class enabled.
     */
    @Override
    protected void showStatus() {
        super.showStatus();
        if ((!this.masterDataSet.isEditingNewRow())
                && (this.masterDataSet.isEmpty())) {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.checkAction.setEnabled(false);
            this.uncheckAction.setEnabled(false);
            this.suspendAction.setEnabled(false);
            this.resumeAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
            this.executeAction.setEnabled(false);
        }
    }

    /**
     * Updates the location input, the suspended and cancelled labels, and the eight workflow
     * actions for the current row or the selected rows.
     */
    @Override
    protected void showRowStatus() {
        // LOC_ADOPTED "F" means the warehouse uses no locations, so the location field and its
        // button are locked.
        if (this.masterDataSet.getString("LOC_ADOPTED").equals("F")) {
            this.locNumButton.setEnabled(false);
            this.locNumField.setEditable(false);
        } else {
            this.locNumButton.setEnabled(true);
            this.locNumField.setEditable(true);
        }

        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        this.suspendedLabel.setVisible(suspended);
        this.cancelledLabel.setVisible(cancelled);

        boolean confirm = false;
        boolean redo = false;
        boolean check = false;
        boolean uncheck = false;
        boolean suspend = false;
        boolean resume = false;
        boolean abolish = false;
        boolean execute = false;
        VariantHolder reason = new VariantHolder();

        // The warehouse id is the scope passed to each privilege check below.
        BigDecimal unitId = this.masterDataSet.getBigDecimal("WAREH_ID");

        // While the note has unsaved changes, every workflow action stays disabled.
        if (!isModified()) {
            // With several notes selected, an action is enabled only if it is allowed for every
            // one of them. Each flag starts true and is ANDed per row; once it is false,
            // short-circuiting skips the remaining privilege checks for that action.
            if (this.listTable.getSelectedRowCount() > 1) {
                boolean masterPageLoading = this.masterLoading;

                this.masterLoading = true;
                this.masterDataSet.enableDataSetEvents(false);

                int initRow = this.masterDataSet.getRow();

                try {
                    int[] rows = this.listTable.getSelectedRows();

                    confirm = true;
                    redo = true;
                    check = true;
                    uncheck = true;
                    suspend = true;
                    resume = true;
                    abolish = true;
                    execute = true;

                    for (int i : rows) {
                        this.masterDataSet.goToRow(i);
                        unitId = this.masterDataSet.getBigDecimal("WAREH_ID");
                        progress = this.masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
                        cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
                        // Rules by PROGRESS, each also requiring the note to be neither suspended
                        // nor cancelled (except where noted). Confirm needs PG. Redo and check
                        // need CN. Uncheck and execute need CK. Suspend is allowed at any progress
                        // but EX. Resume needs a suspended note. Abolish needs PG, CN or CK and
                        // ignores the suspended flag.
                        confirm = (confirm) && (progress.equals("PG")) && (!suspended) && (!cancelled)
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_CONFIRM", unitId, reason));
                        redo = (redo) && (progress.equals("CN")) && (!suspended) && (!cancelled)
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_REDO", unitId, reason));
                        check = (check) && (progress.equals("CN")) && (!suspended) && (!cancelled)
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_CHECK", unitId, reason));
                        uncheck = (uncheck) && (progress.equals("CK")) && (!suspended) && (!cancelled)
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_UNCHECK", unitId, reason));

                        suspend = (suspend) && (!suspended) && (!cancelled) && (!progress.equals("EX"))
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_SUSPEND", unitId, reason));
                        resume = (resume) && (suspended) && (!cancelled)
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_RESUME", unitId, reason));
                        abolish = (abolish) && (!cancelled) && ((progress.equals("PG")) || (progress.equals("CN")) || (progress.equals("CK")))
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_ABOLISH", unitId, reason));
                        execute = (execute) && (progress.equals("CK")) && (!suspended) && (!cancelled)
                                && (SysUserPaHelper.validate(null,
                                "DISASSEMBLY_NOTE_EXECUTE", unitId, reason));
                    }
                } finally {
                    // Returns to the row that was current and turns events back on even if a
                    // privilege check throws.
                    this.masterDataSet.goToRow(initRow);
                    this.masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = masterPageLoading;
                }
            } else {
                confirm = (progress.equals("PG")) && (!suspended) && (!cancelled)
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_CONFIRM", unitId, reason));
                redo = (progress.equals("CN")) && (!suspended) && (!cancelled)
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_REDO", unitId, reason));
                check = (progress.equals("CN")) && (!suspended) && (!cancelled)
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_CHECK", unitId, reason));
                uncheck = (progress.equals("CK")) && (!suspended) && (!cancelled)
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_UNCHECK", unitId, reason));

                suspend = (!suspended) && (!cancelled) && (!progress.equals("EX"))
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_SUSPEND", unitId, reason));
                resume = (suspended) && (!cancelled)
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_RESUME", unitId, reason));

                abolish = (!cancelled) && ((progress.equals("PG")) || progress.equals("CN") || progress.equals("CK")) && (SysUserPaHelper.validate(null, "DISASSEMBLY_NOTE_ABOLISH", unitId, reason));
                execute = (progress.equals("CK")) && (!suspended) && (!cancelled)
                        && (SysUserPaHelper.validate(null,
                        "DISASSEMBLY_NOTE_EXECUTE", unitId, reason));
            }
        }

        // The second call of each pair sets the final enabled state.
        this.confirmAction.setEnabled(!confirm);
        this.confirmAction.setEnabled(confirm);
        this.redoAction.setEnabled(!redo);
        this.redoAction.setEnabled(redo);
        this.checkAction.setEnabled(!check);
        this.checkAction.setEnabled(check);
        this.uncheckAction.setEnabled(!uncheck);
        this.uncheckAction.setEnabled(uncheck);
        this.suspendAction.setEnabled(!suspend);
        this.suspendAction.setEnabled(suspend);
        this.resumeAction.setEnabled(!resume);
        this.resumeAction.setEnabled(resume);
        this.abolishAction.setEnabled(!abolish);
        this.abolishAction.setEnabled(abolish);
        this.executeAction.setEnabled(!execute);
        this.executeAction.setEnabled(execute);
    }

    @Override
    protected void showDetailStatus() {
        super.showDetailStatus();
    }

    /**
     * These are privileges that do not depend on a unit, so the checks use Global.UNKNOWN_ID as
     * the scope.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder reason = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "DISASSEMBLY_NOTE_VIEW",
                Global.UNKNOWN_ID, reason);

        this.canInsert = SysUserPaHelper.validate(null, "DISASSEMBLY_NOTE_ADD",
                Global.UNKNOWN_ID, reason);
        this.canModify = SysUserPaHelper.validate(null, "DISASSEMBLY_NOTE_MODIFY",
                Global.UNKNOWN_ID, reason);
        this.canDelete = SysUserPaHelper.validate(null, "DISASSEMBLY_NOTE_DELETE",
                Global.UNKNOWN_ID, reason);
    }

    /**
     * A note may be deleted only while its progress is PG or CN and it is neither suspended nor
     * cancelled.
     */
    protected boolean canDeleteRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        if ((!progress.equals("PG")) && (!progress.equals("CN"))) {
            return false;
        }

        if (suspended) {
            return false;
        }

        if (cancelled) {
            return false;
        }

        return true;
    }

    /**
     * A note may be edited only at progress PG, and only when it is neither suspended nor
     * cancelled.
     */
    @Override
    protected boolean canModifyRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        if ((!progress.equals("PG")) || (suspended) || (cancelled)) {
            return false;
        }

        return true;
    }

    /**
     * Builds a key of the current owner id and the typed note number, or returns null when the
     * field is empty. The length test runs on the untrimmed text, so a field of only spaces gives
     * a key with an empty number.
     */
    protected Object buildSearchKey() throws Exception {
        BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

        if (this.searchDanNumField.getText().length() > 0) {
            return new Object[]{unitId, this.searchDanNumField.getText().trim()};
        }

        return null;
    }

    private JLabel danNumLabel;
    private JdbTextField danNumField;
    private JdbTextField locAdoptedDescField;
    private JLabel locAdoptedLabel;
    private JLabel locNumLabel;
    private JLabel aspdUnitPriceLabel;
    private JdbTextField aspdUnitPriceField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JdbTextField warehNameField;
    private JLabel warehNameLabel;
    private JdbButton warehNumButton;
    private JdbTextField warehNumField;
    private JPanel warehNumPanel;
    private JLabel warehNumLabel;
    private JdbTextField aspdNameField;
    private JLabel aspdNameLabel;
    private JdbButton aspdCodeButton;
    private JdbTextField aspdCodeField;
    private JPanel aspdCodePanel;
    private JLabel aspdCodeLabel;
    private JPanel basicInfoPanel;
    private JdbButton locNumButton;
    private JdbTextField locNumField;
    private JPanel locNumPanel;
    private JLabel aspdQtyLabel;
    private JdbTextField aspdQtyField;
    private JLabel aspdValLabel;
    private JLabel chkTimeLabel;
    private JLabel opTimeLabel;
    private JdbTextField opTimeField;
    private JdbTextField chkTimeField;
    private JdbTextField aspdValField;
    private JPanel basicInfoSpacerPanel;
    private JPanel remarksPanel;
    private JScrollPane remarksScrollPane;
    private JdbTextArea remarksArea;
    private JdbLabel chkrNameLabel;
    private JdbLabel oprNumLabel;
    private JPanel operatorPanel;
    private JPanel statusPanel;
    private JPanel footerSpacerPanel;
    private JdbLabel ttlValSumLabel;
    private JLabel ttlValLabel;
    private JdbLabel ttlQtySumLabel;
    private JLabel ttlQtyLabel;
    private JdbLabel progressDescLabel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private JCheckBox spreadCheckBox;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private JMenuItem executeMenuItem;
    private JPanel detailSummarySpacerPanel;
    private JPanel assistPanel;
    private JCheckBox assistInputCheckBox;
    private JCheckBox assistInfoCheckBox;
    private JLabel chkrLabel;
    private JLabel oprLabel;
    private JdbLabel oprNameLabel;
    private JMenuItem abolishMenuItem;
    private PssInfoPanel pssInfoPanel;
    private ProductInputPanel productInputPanel;
    private JLabel detailTtlQtyLabel;
    private JdbLabel detailPartQtySumLabel;
    private JLabel detailTtlValLabel;
    private JdbLabel detailPartValSumLabel;
    private JLabel ttlPartQtyLabel;
    private JdbTextField ttlPartQtyField;
    private JLabel ttlPartValLabel;
    private JdbTextField ttlPartValField;
    private JLabel searchDanNumLabel;
    private JTextField searchDanNumField;
    private JPanel searchFieldPanel;
    private StorageDataSet yesNoCodeDataSet;
    private StorageDataSet progressCodeDataSet;
    private StorageDataSet editionCodeDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private TdDataSet specTdDataSet;
    private JPanel controlInfoSpacerPanel;
    private JPanel controlInfoPanel;
    /**
     * Handoff records: a picker dialog or batch input stores the chosen row here, and the column
     * validator uses it instead of a remote lookup. The validator then sets the field back to
     * null. Some validators also skip their own work while another record is set.
     */
    private Record warehRecord = null;
    private Record aspdRecord = null;
    private Record editionRecord = null;
    private Record partRecord = null;
    private Record prodClsRecord = null;
    private Record locRecord = null;
    private Record colorRecord = null;
    private String priceSource = "";
    private boolean negativeQtyAllowed = false;
    private String stockLimit;
    private boolean freezeAtWrong;
    private String productClassFormula;
    /**
     * The warehouse id seen by the previous syncUnitScope call, used to detect a change.
     */
    private BigDecimal lastWarehId = Global.UNKNOWN_ID;
    private String warehScope = "";
    /**
     * Values of 0 or less turn off the default date filter.
     */
    private int defaultDays = -1;
    /**
     * Price cache for loadPartPrice: the last warehouse and part class priced, and the price found
     * for them.
     */
    private BigDecimal priceWarehId = null;
    private BigDecimal priceClsId = null;
    private PriceValue priceValue = null;
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private ExecuteAction executeAction = new ExecuteAction();

    /**
     * Stamps every new note with the logged-in owner unit taken from the consumer environment.
     */
    private class MasterDataSetEditListener extends EditAdapter {

        public MasterDataSetEditListener() {
        }

        public void inserted(DataSet set) {
            set.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID"));
            set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_CODE"));
            set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_NAME"));
        }
    }

    /**
     * Resolves a typed or picked warehouse number to its unit and fills WAREH_ID, WAREH_NAME and
     * LOC_ADOPTED. While an assistance panel is open, it also refreshes the warehouse scope.
     */
    private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

        public MasterDataSetWarehNumColumnChangeListener() {
        }

        public void changed(DataSet set, Column column, Variant newValue) {
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                syncUnitScope();
            }
        }

        /**
         * An empty value becomes null and clears the warehouse id and name.
         */
        public void validate(DataSet set, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                set.setAssignedNull("WAREH_ID");
                set.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder ret = new VariantHolder();
                VariantHolder reason = new VariantHolder();

                ret.value = new TransientRecordSet();

                // A record left by the warehouse dialog is reused only if its UNIT_NUM equals the
                // value; otherwise SysUnitHelper looks the number up, and the value is replaced
                // with the exact stored UNIT_NUM.
                if ((DisassemblyNoteFrame.this.warehRecord == null)
                        || (!DisassemblyNoteFrame.this.warehRecord.getField("UNIT_NUM").getString().equals(newValue.getString()))) {
                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("UNIT_ID"),
                                newValue.toString(),
                                "WH", true, DisassemblyNoteFrame.this, ret, reason)) {
                            throw new Exception((String) reason.value);
                        }

                        DisassemblyNoteFrame.this.warehRecord = ((RecordSet) ret.value).getRecord(0);
                        newValue.setString(DisassemblyNoteFrame.this.warehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column,
                                DisassemblyNoteFrame.this.warehNumField);
                    }
                }
                // The warehouse record supplies LOC_ADOPTED. Setting it runs the LOC_ADOPTED
                // listener, which clears the location when it is "F".
                Warehouse warehouse = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(Warehouse.class);
                try {
                    if (!warehouse.get(DisassemblyNoteFrame.this.warehRecord.getField("UNIT_ID").
                            getNumber(), ret, reason)) {
                        throw new Exception((String) reason.value);
                    }

                    set.setString("LOC_ADOPTED", ((RecordSet) ret.value).getRecord(0).
                            getField("LOC_ADOPTED").getString());
                } catch (Exception e) {
                    // Lookup failures become DataAwareException code 1004, carrying the server
                    // message and the warehouse field.
                    throw new DataAwareException(1004,
                            e.getMessage(), column,
                            DisassemblyNoteFrame.this.warehNumField);
                }

                set.setBigDecimal("WAREH_ID",
                        DisassemblyNoteFrame.this.warehRecord.getField("UNIT_ID").getNumber());

                set.setString("WAREH_NAME",
                        DisassemblyNoteFrame.this.warehRecord.getField("UNIT_NAME").getString());

                // Cleared so that a later typed number is looked up again.
                DisassemblyNoteFrame.this.warehRecord = null;

                productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            }
        }
    }

    private class MasterDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Opens the warehouse dialog for the note's unit and checks the add privilege for a new
         * note or the modify privilege otherwise. The chosen record is kept for the validator, and
         * its UNIT_NUM is returned as the new value; null means cancelled.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet recordSet = SysOwnerUnitSelectDialog.select(DisassemblyNoteFrame.this,
                    set.getBigDecimal("UNIT_ID"), "WH", null, false, true, set.isEditingNewRow() ?
                    "DISASSEMBLY_NOTE_ADD" : "DISASSEMBLY_NOTE_MODIFY");

            if (recordSet != null) {
                DisassemblyNoteFrame.this.warehRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(DisassemblyNoteFrame.this.warehRecord.getField("UNIT_NUM").
                        getString());

                return newValue;
            }
            return null;
        }
    }

    private class MasterDataSetLocAdoptedColumnChangeListener extends
            ColumnChangeAdapter {

        public MasterDataSetLocAdoptedColumnChangeListener() {
        }

        /**
         * When a warehouse does not use locations, the location columns are cleared; row status is
         * always refreshed so the location input is locked or unlocked.
         */
        public void changed(DataSet set, Column column, Variant newValue) {
            if (set.getString("LOC_ADOPTED").equals("F")) {
                set.setAssignedNull("LOC_ID");
                set.setAssignedNull("LOC_NUM");
                set.setAssignedNull("LOC_NAME");
            }
            showRowStatus();
        }
    }

    private class MasterDataSetLocNumColumnChangeListener extends
            ColumnChangeAdapter {

        public MasterDataSetLocNumColumnChangeListener() {
        }

        /**
         * Resolves a location number within the note's warehouse and fills LOC_ID and LOC_NAME; an
         * empty value clears them.
         */
        public void validate(DataSet set, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                set.setAssignedNull("LOC_ID");
                set.setAssignedNull("LOC_NAME");
            } else {
                // A record from the location dialog is reused only when its LOC_NUM matches;
                // otherwise Location.get looks the number up in the current WAREH_ID.
                if ((DisassemblyNoteFrame.this.locRecord == null)
                        || (!DisassemblyNoteFrame.this.locRecord.getField("LOC_NUM").getString().
                        equals(newValue.getString()))) {

                    Location location = new RMIProxy(Consumer.
                            getDefaultConsumer().getSession()).newStub(Location.class);
                    VariantHolder ret = new VariantHolder();
                    VariantHolder reason = new VariantHolder();

                    ret.value = new TransientRecordSet();

                    try {
                        if (!location.get(set.getBigDecimal("WAREH_ID"), newValue.getString(), ret,
                                reason)) {
                            throw new Exception((String) reason.value);
                        }

                        DisassemblyNoteFrame.this.locRecord = ((RecordSet) ret.value).getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column,
                                locNumField);
                    }
                }

                set.setBigDecimal("LOC_ID",
                        DisassemblyNoteFrame.this.locRecord.getField("LOC_ID").getNumber());

                set.setString("LOC_NAME",
                        DisassemblyNoteFrame.this.locRecord.getField("LOC_NAME").getString());

                DisassemblyNoteFrame.this.locRecord = null;
            }
        }
    }

    private class MasterDataSetLocNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Lists the locations of the note's current warehouse.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet recordSet = LocationSelectDialog.select(DisassemblyNoteFrame.this,
                    masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);

            if (recordSet != null) {
                locRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(
                        recordSet.getRecord(0).getField("LOC_NUM").getString());

                return newValue;
            }
            return null;
        }
    }

    private class MasterDataSetAspdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public MasterDataSetAspdCodeColumnChangeListener() {
        }

        /**
         * Resolves the assembled product code to its id, name and quantity precision. An empty
         * code clears the id and name. Lookup failures are thrown as plain exceptions with the
         * server message.
         */
        public void validate(DataSet set, Column column, Variant newValue) throws Exception {
            String aspdCode = newValue.getString();

            if (aspdCode.length() == 0) {
                newValue.setNull(1);

                set.setAssignedNull("ASPD_ID");
                set.setAssignedNull("ASPD_NAME");

            } else {
                // A record from the product dialog is reused only when its PROD_CODE matches;
                // otherwise the product is looked up by number, and the value is normalized to the
                // stored code.
                if ((aspdRecord == null)
                        || (!aspdRecord.getField("PROD_CODE").getString().equals(aspdCode))) {
                    VariantHolder ret = new VariantHolder();
                    VariantHolder reason = new VariantHolder();
                    ret.value = new TransientRecordSet();

                    if (!ProductHelper.getByNumber(aspdCode, true,
                            DisassemblyNoteFrame.this, ret, reason)) {
                        throw new Exception((String) reason.value);
                    }

                    aspdRecord = ((RecordSet) ret.value).getRecord(0);
                    newValue.setString(aspdRecord.getField("PROD_CODE").getString());
                }

                set.setBigDecimal("ASPD_ID", aspdRecord.getField("PROD_ID").getNumber());
                set.setString("ASPD_NAME", aspdRecord.getField("PROD_NAME").getString());
                // Sets the hidden precision used to round ASPD_QTY.
                set.setBigDecimal("QTY_DIGIT", aspdRecord.getField("QTY_DIGIT").getNumber());

                aspdRecord = null;
            }
        }
    }

    private class MasterDataSetAspdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet set, Column column) {
            RecordSet recordSet = ProductSelectDialog.select(DisassemblyNoteFrame.this, null, false,
                    false);

            if (recordSet != null) {
                aspdRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(
                        recordSet.getRecord(0).getField("PROD_CODE").getString());

                return newValue;
            }
            return null;
        }
    }

    private class MasterDataSetAspdUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {

        public MasterDataSetAspdUnitPriceColumnChangeListener() {
        }

        public void changed(DataSet set, Column column, Variant newValue) {
            calcAspdVal(column);
        }
    }

    private class MasterDataSetAspdQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public MasterDataSetAspdQtyColumnChangeListener() {
        }

        public void changed(DataSet set, Column column, Variant newValue) {
            calcAspdVal(column);
        }

        /**
         * Rounds the assembled quantity to the product's QTY_DIGIT with rounding mode 4, HALF_UP.
         * Example: 2 digits turns 1.235 into 1.24.
         */
        public void validate(DataSet set, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(set.getBigDecimal(
                        "QTY_DIGIT").intValue(), 4));
            }
        }
    }

    private class DetailDataSetPartClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        private DetailDataSetPartClsCodeColumnChangeListener() {
        }

        /**
         * Runs only when neither partRecord nor colorRecord is set, so it does nothing while the
         * PART_CODE or COLOR_ID validator is filling the class columns. Otherwise it fills them
         * itself from a product class.
         */
        public void validate(DataSet set, Column column, Variant newValue) throws Exception {
            if (partRecord == null && colorRecord == null) {
                String partClsCode = newValue.getString();

                // An empty class clears the class, the extended class columns, the color and the
                // edition.
                if (partClsCode.length() == 0) {
                    set.setAssignedNull("PART_CLS_ID");
                    set.setAssignedNull("PART_NAME");
                    set.setAssignedNull("SPEC_GRP_ID");
                    set.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(DisassemblyNoteFrame.this.productClassFormula,
                            (StorageDataSet) set);
                    set.setAssignedNull("COLOR_ID");
                    set.setAssignedNull("EDITION");
                } else {
                    // A record left by the class dialog is used as it is, without comparing its
                    // code to the value.
                    if (prodClsRecord == null) {
                        VariantHolder ret = new VariantHolder();

                        // ProductClassHelper returns an array of record sets; only the first slot
                        // is prepared, and the class row is read from it.
                        ret.value = new TransientRecordSet[2];

                        ((TransientRecordSet[]) ret.value)[0] = new TransientRecordSet();

                        VariantHolder reason = new VariantHolder();

                        if (!ProductClassHelper.get(partClsCode, true, DisassemblyNoteFrame.this, ret, reason)) {
                            throw new Exception((String) reason.value);
                        }

                        prodClsRecord = ((RecordSet[]) ret.value)[0].getRecord(0);

                        newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
                    }

                    try {
                        // PART_CLS_ID must be set before loadPartPrice, which reads it from the
                        // row. prodClsRecord is still set at this point, which the "TP" source
                        // needs for its list price.
                        set.setBigDecimal("PART_CLS_ID", prodClsRecord.getField("PROD_CLS_ID").getNumber());
                        loadPartPrice(set);
                        set.setString("PART_NAME", prodClsRecord.getField("PROD_NAME").getString());
                        set.setString("SPEC_GRP_ID", prodClsRecord.getField("SPEC_GRP_ID").getString());
                        set.setBigDecimal("QTY_DIGIT", prodClsRecord.getField("QTY_DIGIT").getNumber());
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(DisassemblyNoteFrame.this.productClassFormula,
                                (StorageDataSet) set, prodClsRecord);

                        // A color or edition is defaulted only when the class is not multi-color
                        // or multi-edition and defines one. While prodClsRecord is set, the
                        // COLOR_ID validator skips its own lookup.
                        BigDecimal prodClsColorId = BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").
                                getString()) ? null : prodClsRecord.getField("COLOR_ID").isNull() ? null : prodClsRecord.getField("COLOR_ID").getNumber();
                        String prodClsEdition = BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION").
                                getString()) ? null : prodClsRecord.getField("EDITION").isNull() ? null : prodClsRecord.getField("EDITION").getString();

                        if (prodClsColorId != null) {
                            set.setBigDecimal("COLOR_ID", prodClsColorId);
                        }

                        if (prodClsEdition != null) {
                            set.setString("EDITION", prodClsEdition);
                        }
                    } finally {
                        // Cleared even on failure, so the next class code is looked up afresh.
                        prodClsRecord = null;
                    }
                }
            }
        }
    }

    private class DetailDataSetPartClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Stores the picked class for the PART_CLS_CODE validator and returns its code.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet recordSet = ProductClassSelectDialog.select(DisassemblyNoteFrame.this, null, false, false);

            if (recordSet != null) {
                prodClsRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());

                return newValue;
            }

            return null;
        }
    }

    private class DetailDataSetPartCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Stores the picked product for the PART_CODE validator, which then skips its lookup
         * because the codes match.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet recordSet = ProductSelectDialog.select(DisassemblyNoteFrame.this, null, false,
                    false);

            if (recordSet != null) {
                partRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(
                        recordSet.getRecord(0).getField("PROD_CODE").getString());

                return newValue;
            }
            return null;
        }
    }

    private class DetailDataSetPartCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public DetailDataSetPartCodeColumnChangeListener() {
        }

        /**
         * Resolves a part code to its product and fills the part, class, precision, color, spec
         * and edition columns; an empty code clears them all.
         */
        public void validate(DataSet set, Column column, Variant newValue) throws Exception {
            String prodCode = newValue.getString();

            if (prodCode.length() == 0) {
                set.setAssignedNull("PART_ID");
                set.setAssignedNull("PART_CLS_ID");
                set.setAssignedNull("PART_CLS_CODE");
                set.setAssignedNull("PART_NAME");
                set.setAssignedNull("SPEC_GRP_ID");
                set.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(DisassemblyNoteFrame.this.productClassFormula,
                        (StorageDataSet) set);
                set.setAssignedNull("COLOR_ID");
                set.setAssignedNull("SPEC_ID");
                set.setAssignedNull("EDITION");
            } else {
                // Reuses a handed-over record only when its PROD_CODE equals the value; otherwise
                // looks the product up by number, and the value becomes the stored code.
                if ((partRecord == null)
                        || (!partRecord.getField("PROD_CODE").getString().equals(prodCode))) {
                    VariantHolder ret = new VariantHolder();

                    ret.value = new TransientRecordSet();

                    VariantHolder reason = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                            DisassemblyNoteFrame.this, ret, reason)) {
                        throw new Exception((String) reason.value);
                    }

                    partRecord = ((RecordSet) ret.value).getRecord(0);

                    newValue.setString(partRecord.getField("PROD_CODE").getString());
                }
                try {
                    set.setBigDecimal("PART_ID", partRecord.getField("PROD_ID").getNumber());
                    set.setBigDecimal("PART_CLS_ID", partRecord.getField("PROD_CLS_ID").getNumber());
                    // partRecord is still set while these columns are assigned, so the
                    // PART_CLS_CODE and COLOR_ID validators skip their own lookups.
                    set.setString("PART_CLS_CODE", partRecord.getField("PROD_CLS_CODE").getString());
                    set.setString("PART_NAME", partRecord.getField("PROD_NAME").getString());
                    set.setBigDecimal("QTY_DIGIT", partRecord.getField("QTY_DIGIT").getNumber());
                    set.setString("SPEC_GRP_ID", partRecord.getField("SPEC_GRP_ID").getString());
                    set.setBigDecimal("COLOR_ID", partRecord.getField("COLOR_ID").getNumber());
                    set.setBigDecimal("SPEC_ID", partRecord.getField("SPEC_ID").getNumber());
                    set.setString("EDITION", partRecord.getField("EDITION").getString());

                    // Prices only the plain detail table. Spread mode and batch inputs call
                    // loadPartPrice themselves after this validator has cleared partRecord.
                    if ((set == detailDataSet) && (detailTable.getDataSet() == detailDataSet)) {
                        loadPartPrice(set);
                    }

                } finally {
                    // Always cleared, so every caller that still needs the record has to set it
                    // again.
                    partRecord = null;
                }
            }
        }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Without a part class, any product color may be chosen; with one, the choice is limited
         * to that class's colors. The picked row is kept in colorRecord, which the COLOR_ID
         * validator uses.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet recordSet = null;

            if (set.isNull("PART_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(DisassemblyNoteFrame.this, null, false,
                        false);
            } else {
                recordSet = ColorInProductSelectDialog.select(DisassemblyNoteFrame.this,
                        set.getBigDecimal("PART_CLS_ID"), false);
            }

            if (recordSet != null) {
                colorRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(colorRecord.getField("COLOR_CODE").getString());

                return newValue;
            }
            return null;
        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {

        public DetailDataSetColorIdColumnChangeListener() {
        }

        /**
         * Checks a color change made directly, that is, when no part or class fill is in progress
         * and the value is not null.
         */
        public void validate(DataSet set, Column column, Variant newValue) throws
                RemoteException {
            if (partRecord == null && prodClsRecord == null && !newValue.isNull()) {
                if (colorRecord == null) {
                    // Without a handed-over color row, a part class is required so the color can
                    // be looked up by class and color id.
                    if (set.isNull("PART_CLS_ID")) {
                        throw new ColumnRequiredException(set.getColumn("PROD_CLS_CODE"));
                    }

                    VariantHolder ret = new VariantHolder();
                    VariantHolder reason = new VariantHolder();

                    if (!ProductColorHelper.get(new Object[]{set.getBigDecimal("PART_CLS_ID"),
                                                             newValue.getBigDecimal()}, ret, reason)) {
                        throw new RuntimeException((String) reason.value);
                    }

                    colorRecord = ((RecordSet) ret.value).getRecord(0);
                }
                try {
                    String edition = null;

                    // A color picked before any class fills the part class columns from the
                    // color's record. colorRecord is still set meanwhile, so the PART_CLS_CODE
                    // validator does nothing.
                    if (set.isNull("PART_CLS_ID")) {
                        set.setBigDecimal("PART_CLS_ID",
                                colorRecord.getField("PROD_CLS_ID").getNumber());

                        set.setString("PART_CLS_CODE",
                                colorRecord.getField("PROD_CLS_CODE").getString());

                        set.setString("PART_NAME", colorRecord.getField("PROD_NAME").getString());

                        set.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
                        set.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
                    }

                    // The edition is taken from the color record only when it is not
                    // multi-edition, has an edition, and that edition differs from the current
                    // one.
                    edition = !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) &&
                            !colorRecord.getField("EDITION").isNull() && !colorRecord.getField("EDITION").
                            getString().equals(set.getString("EDITION")) ? colorRecord.getField("EDITION").getString() : null;

                    if (edition != null) {
                        set.setString("EDITION", edition);
                    }

                } finally {
                    colorRecord = null;
                }
            }
        }
    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Editions can be chosen only after a part class is set; otherwise the editor returns null
         * without opening a dialog.
         */
        public Variant customEdit(DataSet set, Column column) {
            if (set.isNull("PART_CLS_ID")) {
                return null;
            }

            RecordSet recordSet = EditionInProductSelectDialog.select(DisassemblyNoteFrame.this,
                    set.getBigDecimal("PART_CLS_ID"), false);

            if (recordSet != null) {
                editionRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(editionRecord.getField("EDITION").getString());

                return newValue;
            }
            return null;
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public DetailDataSetQtyColumnChangeListener() {
        }

        public void changed(DataSet set, Column column, Variant newValue) {
            calcPartVal(column);
        }

        /**
         * Rejects negative quantities unless DOC_NEGATIVE_QUANTITY_ALLOWED allows them. It then
         * rounds to QTY_DIGIT with HALF_UP; for example, with 0 digits 2.5 becomes 3.
         */
        public void validate(DataSet set, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                if ((!negativeQtyAllowed)
                        && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("DAN_DTL.PART_QTY"), 0));
                }

                newValue.setBigDecimal(newValue.getBigDecimal().setScale(set.getBigDecimal(
                        "QTY_DIGIT").intValue(), 4));
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {

        public DetailDataSetUnitPriceColumnChangeListener() {
        }

        public void changed(DataSet set, Column column, Variant newValue) {
            calcPartVal(column);
        }
    }

    /**
     * Only the plain table's row changes are sent here; in spread mode the pivot's own navigation
     * listener sends them.
     */
    private class DetailDataSetNavigationListener implements NavigationListener {

        public DetailDataSetNavigationListener() {
        }

        public void navigated(NavigationEvent e) {
            if (!spreadCheckBox.isSelected()) {
                sendAssistInfo();
            }
        }
    }

    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        /**
         * Each workflow action passes itself to runAction, which picks the remote method from the
         * action's class.
         */
        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.redoAction);
        }
    }

    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.checkAction);
        }
    }

    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.uncheckAction);
        }
    }

    private class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.resumeAction);
        }
    }

    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        /**
         * Abolishing first asks for confirmation; anything but Yes cancels.
         */
        public void actionPerformed(ActionEvent ev) {
            if (JOptionPane.showConfirmDialog(DisassemblyNoteFrame.this, MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                    DataModel.getDefault().getCaption("DAN")), DisassemblyNoteFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.abolishAction);
        }
    }

    private class ExecuteAction extends AbstractAction {

        ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);
        }

        public void actionPerformed(ActionEvent ev) {
            DisassemblyNoteFrame.this.runAction(DisassemblyNoteFrame.this.executeAction);
        }
    }

    private class DetailAssisInputCheckItemListener implements ItemListener {

        public DetailAssisInputCheckItemListener() {
        }

        /**
         * Shows or hides the product input panel; when shown, its warehouse scope is brought up to
         * date.
         */
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(assistInputCheckBox.isSelected());
            if (productInputPanel.isVisible()) {
                syncUnitScope();
            }
        }
    }

    private class DetailAssisInfoCheckItemListener implements ItemListener {

        public DetailAssisInfoCheckItemListener() {
        }

        /**
         * Showing the stock info panel also refreshes its scope and sends the current row at once.
         */
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                syncUnitScope();
                sendAssistInfo();
            }
        }
    }

    /**
     * Tells the stock info panel which row to show, but only while its checkbox is selected. In
     * spread mode it sends the pivot row's part class, color and edition; otherwise it sends the
     * single part's PROD_ID.
     */
    private void sendAssistInfo() {
        if (assistInfoCheckBox.isSelected()) {
            HashMap properties = new HashMap();

            if (spreadCheckBox.isSelected()) {
                properties.put("PROD_CLS_ID", specTdDataSet.getBigDecimal("PART_CLS_ID"));
                properties.put("COLOR_ID", specTdDataSet.getBigDecimal("COLOR_ID"));
                properties.put("EDITION", specTdDataSet.getString("EDITION"));
            } else {
                properties.put("PROD_ID", this.detailDataSet.getBigDecimal("PART_ID"));
            }

            pssInfoPanel.sendEvent(properties);
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        public DetailTdDataSetTdKeysValidateListener() {
        }

        /**
         * Turns a completed pivot key into a product code in the underlying detail row. A missing
         * part class or spec number clears PART_CODE instead.
         */
        public void validate(TdDataSet source, ReadWriteRow row) {
            if ((row.getString("PART_CLS_CODE").length() == 0)
                    || (row.getString("SPEC_NUM").length() == 0)) {
                source.getDataSet().setAssignedNull("PART_CODE");
                return;
            }

            VariantHolder ret = new VariantHolder();

            ret.value = new TransientRecordSet();

            VariantHolder reason = new VariantHolder();

            Object[] keys = new Object[4];

            keys[0] = row.getString("PART_CLS_CODE");
            keys[1] = row.getString("COLOR_CODE");
            // The spec number gets a "#" prefix in the composite lookup key, next to the class
            // code, color code and edition.
            keys[2] = "#" + row.getString("SPEC_NUM");
            keys[3] = row.getString("EDITION");
            try {
                if (!ProductHelper.getByNumber(keys, false, null, ret, reason)) {
                    throw new Exception((String) reason.value);
                }

                // Kept so that the PART_CODE validator, run by the assignment below, reuses this
                // record instead of a second lookup.
                partRecord = ((RecordSet) ret.value).getRecord(0);

                source.getDataSet().setString("PART_CODE",
                        partRecord.getField("PROD_CODE").getString());
            } catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
            }
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {

        public DetailTdDataSetNavigationListener() {
        }

        public void navigated(NavigationEvent e) {
            if (spreadCheckBox.isSelected()) {
                sendAssistInfo();
            }
        }
    }

    /**
     * Keeps the warehouse scope of both assistance panels in line with the note. The scope is
     * built on first use and rebuilt when the warehouse changes, unless the scope mode is "C".
     * Example: mode "W" and a warehouse change from 12 to 15 rebuild the scope with warehouse 15
     * only.
     */
    private void syncUnitScope() {
        BigDecimal warehId = Global.UNKNOWN_ID;

        if (!masterDataSet.isNull("WAREH_ID")) {
            warehId = masterDataSet.getBigDecimal("WAREH_ID");
        }

        BigDecimal company = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        boolean refreshWarehouses = false;

        // An empty scope means first use: the company is added, and the warehouses are always
        // loaded.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(company);
            refreshWarehouses = true;
        } else if ((warehId.compareTo(this.lastWarehId) != 0) && (!warehScope.equals("C"))) {
            refreshWarehouses = true;
        }

        if (refreshWarehouses) {
            pssInfoPanel.removeWarehouses(company);

            // Mode "W", or mode "D" with a warehouse set, limits the scope to the note's
            // warehouse; every other case uses all the company's warehouses.
            if ((warehScope.equals("W")) || ((warehScope.equals("D"))
                    && !masterDataSet.isNull("WAREH_ID"))) {
                pssInfoPanel.addWarehouses(new BigDecimal[]{masterDataSet.getBigDecimal(
                        "WAREH_ID")});
            } else {
                pssInfoPanel.addWarehouses(company);
            }

            pssInfoPanel.refreshUnitScope();
            // The product input panel takes the scope the stock info panel just built.
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();

            if ((!masterDataSet.isEmpty()) || (masterDataSet.isEditingNewRow())) {
                if (!masterDataSet.isNull("WAREH_ID")) {
                    pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                    productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                }
            }
        }

        // Recorded even when nothing was rebuilt, so the next call compares against the current
        // warehouse.
        this.lastWarehId = warehId;
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {

        public DetailSpreadedCheckActionListener() {
        }

        /**
         * Switches the detail table between the plain rows and the spec pivot. Pending edits are
         * posted first. If that fails, the checkbox is set back without firing this listener
         * again, and the error goes to the registered exception listeners or is rethrown.
         */
        public void actionPerformed(ActionEvent ev) {
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
                            detailDataSet, detailTable, ex));
                    return;
                } else {
                    throw ex;
                }
            }

            if (spreadCheckBox.isSelected()) {
                specTdDataSet.setDataSet(detailDataSet);

                detailTable.setDataSet(specTdDataSet);

                // detailTdDataSets tells the base frame which pivot is attached to detailDataSet,
                // and the entry is removed when the pivot is detached.
                detailTdDataSets.put(detailDataSet, specTdDataSet);
            } else {
                specTdDataSet.setDataSet(null);

                detailTable.setDataSet(detailDataSet);

                detailTdDataSets.remove(detailDataSet);
            }

            pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());

            // Positions the newly shown dataset on its current row.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

            showDetailStatus();
        }
    }

    /**
     * Sets PART_VAL to unit price times quantity, or null when either is null. The product of the
     * two double values is wrapped in a new BigDecimal; for example, 2.50 and 4 give 10.0.
     */
    private void calcPartVal(Column column) {
        DataSet set = column.getDataSet();
        String columnName = column.getColumnName();

        if (set.isNull("PART_QTY")) {
            set.setAssignedNull("PART_VAL");
            return;
        }

        if ((columnName.equals("PART_QTY")) || (columnName.equals("PART_UNIT_PRICE"))) {
            if (set.isNull("PART_UNIT_PRICE")) {
                set.setAssignedNull("PART_VAL");
            } else {
                set.setBigDecimal("PART_VAL", new BigDecimal(set.getBigDecimal(
                        "PART_UNIT_PRICE").doubleValue() * set.getBigDecimal("PART_QTY").
                        doubleValue()));
            }
        }
    }

    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // After moving to another note, the panels' scope follows that note's warehouse.
        if ((this.pssInfoPanel.isVisible()) || (this.productInputPanel.isVisible())) {
            syncUnitScope();
        }
    }

    /**
     * Writes the unit price for the row's part class into PART_UNIT_PRICE, taken from the source
     * set by DISASSEMBLY_PRICE_SOURCE. A note without a warehouse is priced under
     * Global.GLOBAL_ID.
     */
    private void loadPartPrice(DataSet dataSet) throws Exception {
        BigDecimal warehId = this.masterDataSet.isNull("WAREH_ID") ? Global.GLOBAL_ID
                : this.masterDataSet.getBigDecimal("WAREH_ID");
        BigDecimal partClsId = dataSet.getBigDecimal("PART_CLS_ID");
        BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");
        VariantHolder reason = new VariantHolder();

        // The price is only fetched again when the warehouse or the part class has changed.
        if (!warehId.equals(this.priceWarehId)
                || (!partClsId.equals(this.priceClsId))) {
            VariantHolder ret = new VariantHolder();

            // "PP" uses the purchase price, "SP" the sales price, "UC" the unit's stock cost, "TP"
            // the record's LST_PRICE, and any other value the retail price for the warehouse. A
            // failed lookup leaves priceValue null.
            if (this.priceSource.trim().equals("PP")) {
                if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class).get(unitId,
                        Global.GLOBAL_ID, "SP", null, partClsId, ret, reason)) {
                    this.priceValue = ((PriceValue) ret.value);
                } else {
                    this.priceValue = null;
                }
            } else if (this.priceSource.trim().equals("SP")) {
                if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class).get(unitId,
                        Global.GLOBAL_ID, "SP", null, partClsId, ret, reason)) {
                    this.priceValue = ((PriceValue) ret.value);
                } else {
                    this.priceValue = null;
                }
            } else if (this.priceSource.trim().equals("UC")) {
                StockCost stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
                VariantHolder unitCost = new VariantHolder();

                if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, partClsId, unitCost, reason)) {
                    this.priceValue = new PriceValue();
                    this.priceValue.unitPrice = ((BigDecimal) unitCost.value);
                } else {
                    this.priceValue = null;
                }
            } else if (this.priceSource.trim().equals("TP")) {
                this.priceValue = new PriceValue();
                // "TP" reads partRecord when it is set and prodClsRecord otherwise, so callers
                // must have one of them set at this point.
                this.priceValue.unitPrice = (this.partRecord != null ? this.partRecord.getField("LST_PRICE").
                        getNumber() : this.prodClsRecord.getField("LST_PRICE").getNumber());
            } else {
                if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class).get(
                        unitId, warehId, "PB", partClsId, ret, reason)) {
                    this.priceValue = ((PriceValue) ret.value);
                } else {
                    this.priceValue = null;
                }
            }
        }
        // Because of the cache, a later row with the same warehouse and part class reuses the
        // stored price without any lookup, even under "TP".
        this.priceWarehId = warehId;
        this.priceClsId = partClsId;
        // When no price was found, the row keeps whatever unit price it already had.
        if (this.priceValue != null) {
            dataSet.setBigDecimal("PART_UNIT_PRICE", this.priceValue.unitPrice);
        }
    }

    /**
     * Same rule as calcPartVal for the assembled product: ASPD_VAL is ASPD_UNIT_PRICE times
     * ASPD_QTY, or null when either is missing.
     */
    private void calcAspdVal(Column column) {
        DataSet set = column.getDataSet();
        String columnName = column.getColumnName();

        if (set.isNull("ASPD_QTY")) {
            set.setAssignedNull("ASPD_VAL");

            return;
        }

        if ((columnName.equals("ASPD_QTY")) || (columnName.equals("ASPD_UNIT_PRICE"))) {
            if (set.isNull("ASPD_UNIT_PRICE")) {
                set.setAssignedNull("ASPD_VAL");
            } else {
                set.setBigDecimal("ASPD_VAL", new BigDecimal(set.getBigDecimal(
                        "ASPD_UNIT_PRICE").doubleValue() * set.getBigDecimal("ASPD_QTY").
                        doubleValue()));
            }
        }
    }

    /**
     * Registers the print of this note by unit and number; a refusal throws with the server's
     * reason.
     */
    protected void prepareReport() {
        VariantHolder reason = new VariantHolder();

        if (!DocPrintHelper.register("DAN", this.masterDataSet.getBigDecimal(
                "UNIT_ID"), this.masterDataSet.getString("DAN_NUM"), reason)) {
            throw new RuntimeException((String) reason.value);
        }
    }

    /**
     * The report's detailIndex property is 1-based. Example: "1" selects detailDataSets.get(0).
     */
    protected Object buildReportDataSource(String extra) {
        int detailIndex = Integer.parseInt(ReportBuilder.getProperty("DAN", extra,
                "detailIndex"));

        return this.detailDataSets.get(detailIndex - 1);
    }

    /**
     * Checks the required master fields in form order and throws at the first empty one. Before
     * throwing, it switches to the tab that holds the field; the warehouse and product fields sit
     * outside the tabs.
     */
    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("WAREH_NUM"), this.warehNumField);
        }

        if (row.getString("ASPD_CODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ASPD_CODE"), this.aspdCodeField);
        }

        if (row.getString("LOC_ADOPTED_DESC").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.controlInfoPanel) {
                this.detailPane.setSelectedComponent(this.controlInfoPanel);
            }

            throw new ColumnRequiredException(row.getColumn("LOC_ADOPTED_DESC"),
                    this.locAdoptedDescField);
        }

        if (row.isNull("ASPD_UNIT_PRICE")) {
            if (this.detailPane.getSelectedComponent() != this.basicInfoPanel) {
                this.detailPane.setSelectedComponent(this.basicInfoPanel);
            }

            throw new ColumnRequiredException(row.getColumn("ASPD_UNIT_PRICE"),
                    this.aspdUnitPriceField);
        }

        if (row.isNull("ASPD_QTY")) {
            if (this.detailPane.getSelectedComponent() != this.basicInfoPanel) {
                this.detailPane.setSelectedComponent(this.basicInfoPanel);
            }

            throw new ColumnRequiredException(row.getColumn("ASPD_QTY"), this.aspdQtyField);
        }
    }

    /**
     * Checks only the main detail dataset. It requires a part code, unit price, quantity and
     * value, and shows the detail tab before failing.
     */
    protected void validateDetail(DataSet detailDataSet, ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        if (detailDataSet == this.detailDataSet) {
            if (row.getString("PART_CODE").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("PART_CODE"),
                        this.detailTable);
            }

            if (row.isNull("PART_UNIT_PRICE")) {
                if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("PART_UNIT_PRICE"),
                        this.detailTable);
            }

            if (row.isNull("PART_QTY")) {
                if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("PART_QTY"), this.detailTable);
            }

            if (row.isNull("PART_VAL")) {
                if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("PART_VAL"),
                        this.detailTable);
            }

            if ((row.isNull("LINE_NUM")) || (detailDataSet.isEditingNewRow())) {
                row.setBigDecimal("LINE_NUM",
                        detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
        }
    }

    /**
     * Adds one row per product chosen in a multi-select dialog, each with quantity 1. An empty new
     * row at the current position is discarded first; any other current row is posted.
     */
    protected void detailBatch() {
        RecordSet recordSet = ProductSelectDialog.select(this, null, true, false);
        if (recordSet != null) {
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PART_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }
            for (int i = 0; i < recordSet.recordCount(); i++) {
                // Set before PART_CODE, so the validator reuses this record instead of looking the
                // product up again.
                partRecord = recordSet.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PART_CODE", partRecord.getField("PROD_CODE").getString());
                // Only spread mode needs the explicit price load; for the plain table, the
                // PART_CODE validator already called loadPartPrice.
                if (detailTable.getDataSet() == specTdDataSet) {
                    try {
                        // Set again because the PART_CODE validator cleared it, and the "TP"
                        // price source reads LST_PRICE from it.
                        partRecord = recordSet.getRecord(i);
                        loadPartPrice(detailDataSet);
                    } catch (Exception e) {
                        throw new DataSetException(e.getMessage());
                    } finally {
                        partRecord = null;
                    }
                }
                detailDataSet.setBigDecimal("PART_QTY", BigDecimal.ONE); // The unit price is set first so that the quantity change can calculate PART_VAL.

                detailDataSet.post();
            }
        }
    }
}
