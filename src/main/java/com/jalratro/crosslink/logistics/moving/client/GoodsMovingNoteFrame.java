/*
 * Edits goods moving notes: one master row with three kinds of lines. The line sets are
 * single-product lines (detailDataSet), assorted lines (bxiDataSet2, shown through the spread view
 * bxiDataSet) and whole boxes (boxDataSet). The master's actual stock form decides which line set
 * can be edited, and before saving, assorted lines are merged into the single-product lines.
 * Pickers and typed codes work as a pair: a custom-edit listener or batch loop parks a chosen
 * Record in a shared field, and the column change listener that follows uses it instead of a
 * server lookup, then clears it. prepareData gathers code tables and system-parameter flags, and
 * prepared applies them by the same array indices. runAction calls a GoodsMovingNote server
 * operation by reflection on the selected notes and reloads them; showRowStatus enables those
 * operations from each note's progress, suspension, cancellation and the user's rights on its
 * warehouse.
 */
package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.config.intf.GmnType;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingNote;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Fills in the master/detail frame's hooks: data preparation, validation, saving, status display
 * and filtering. linkDetailDataSets adds the assorted and box line sets to the frame's detail
 * lists and action maps, after the single-product set. Most behaviour lives in the inner listener
 * classes, which initComponents attaches to individual columns, and in the three input-panel
 * listeners set up in the constructor.
 */
public class GoodsMovingNoteFrame extends MasterDetailFrame {

    /**
     * Each workflow action only hands itself to runAction, which turns the action's class into the
     * name of the server method to call. The caption comes from the data model under the same key
     * as the operation.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super (DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    /**
     * Shows or hides the single-product assistance panel, which holds the from/to location pickers
     * and the product input panel, to match the check box. Hiding it does not clear the locations
     * already picked in it.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            assistInputPanel.setVisible(assistInputCheckBox.isSelected());
        }

    }

    /**
     * runAction maps this class to the server method redo. showRowStatus enables it only for notes
     * in progress CN that are neither suspended nor cancelled.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super (DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    /**
     * Dispatched as suspend. showRowStatus allows it for any note not yet executed (progress other
     * than EX) that is not already suspended or cancelled.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super (DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    /**
     * Dispatched as resume. It is offered only for a suspended note that is not cancelled.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super (DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    /**
     * The only workflow action that asks first. The prompt fills the GMN caption into the abolish
     * sentence, and any answer other than YES returns without starting the worker.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        } // constructor

        public void actionPerformed(ActionEvent e) {
            // Ask for confirmation (yes/no, question) before abolishing
            if (JOptionPane.showConfirmDialog(
                    GoodsMovingNoteFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("GMN")),
                            getTitle(), JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE
                    ) != JOptionPane.YES_OPTION)
                return;
            runAction(abolishAction);
        }
    } // AbolishAction

    /**
     * Captioned RUN but mapped by runAction to the server method execute. It is offered for notes
     * in progress CN.
     */
    private class ExecuteAction extends AbstractAction {
        ExecuteAction() {
            super (DataModel.getDefault().getCaption("RUN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(executeAction);
        }
    }

    // Invokes the server operation matching the action on every selected row, then reloads them.
    private void runAction(final Action action) {
        // The table's selected view rows are read once, before the worker starts. rows2 is
        // allocated only when more than one row is selected, so rows2 == null also tells the
        // worker and the hook to take the single-row path.
        final int[] rows = listTable.getSelectedRows();
        // The internal row under the cursor is remembered so that both the worker and the hook can
        // put the cursor back after walking the selection.
        final long row = masterDataSet.getInternalRow();
        final long[] rows2 = rows.length > 1 ? new long[rows.length] : null;

        // The worker body chooses the server method from the action's class and calls it through
        // an RMI stub of GoodsMovingNote. It returns the reloaded data, or throws with the
        // server's message when an operation reports failure.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // Stays empty if the action is none of the seven workflow classes; getMethod would
                // then throw NoSuchMethodException, because no method has an empty name.
                String methodName = "";

                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof ExecuteAction) {
                    methodName = "execute";
                } else if (action instanceof ReverseExecuteAction) {
                    methodName = "reverseExecute";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                }

                // All seven operations share the signature (Object key, VariantHolder many,
                // VariantHolder eoi) and return a Boolean, so one reflective lookup serves every
                // action.
                Method operation =
                        GoodsMovingNote.class.getMethod(methodName, new Class[] { Object.class,
                                VariantHolder.class, VariantHolder.class });
                // eoiHolder receives the server's error text when an operation returns false.
                // manyHolder is both input and output: it is given an array of record sets and
                // comes back holding the reloaded entity.
                VariantHolder eoiHolder = new VariantHolder();
                VariantHolder manyHolder = new VariantHolder();

                // A new stub is built for each run, on the session of the default consumer.
                GoodsMovingNote goodsMovingNote =
                        new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                .newStub(GoodsMovingNote.class);

                if (rows2 != null) {
                    // While the cursor walks the selection, masterLoading is raised and data set
                    // events are switched off, so moving between rows does not set off the frame's
                    // row-change handling. The finally block below restores both.
                    boolean saveState = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    // Results are kept in selection order, one per selected row, so the hook can
                    // pair result i with the internal row stored in rows2[i].
                    Object[] manys = new Object[rows2.length];

                    try {
                        for (int i = 0; i < rows2.length; i++) {
                            // goToRow takes the view index from the table selection. The row's
                            // internal id is stored so the hook can return to the same record by
                            // identity rather than by position.
                            masterDataSet.goToRow(rows[i]);
                            rows2[i] = masterDataSet.getInternalRow();
                            // Each call gets a new four-slot array with only slot 0 filled, in the
                            // same shape as the single-row call below. buildKey is called after
                            // the cursor has moved, so it reads the row being processed.
                            manyHolder.value = new TransientRecordSet[4];
                            ((TransientRecordSet[]) manyHolder.value)[0] = new TransientRecordSet();

                            // A false result throws a RemoteException with the server's message
                            // and ends the loop at that row; the results of earlier rows are not
                            // returned.
                            if (!((Boolean) operation.invoke(goodsMovingNote, new Object[] { buildKey(),
                                    manyHolder, eoiHolder }))) {
                                throw new RemoteException((String) eoiHolder.value);
                            }

                            manys[i] = manyHolder.value;
                        }

                        return manys;
                    } finally {
                        masterDataSet.goToInternalRow(row);
                        masterLoading = saveState;
                        masterDataSet.enableDataSetEvents(true);
                    }
                }

                // Single-row path: the same holder set-up and call, for the row under the cursor
                // only.
                manyHolder.value = new TransientRecordSet[4];
                ((TransientRecordSet[]) manyHolder.value)[0] = new TransientRecordSet();

                if (!((Boolean) operation.invoke(goodsMovingNote, new Object[] { buildKey(), manyHolder,
                        eoiHolder }))) {
                    throw new RemoteException((String) eoiHolder.value);
                }

                // The returned array of record sets goes unchanged to the hook, which casts it to
                // RecordSet[].
                return manyHolder.value;
            }
        });

        // The hook receives the worker's result. For a multi-row run that result is an Object[]
        // aligned with rows2; for a single row it is the entity's RecordSet[] itself. The hook
        // unregisters itself before reloading anything.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);

                if (rows2 != null) {
                    boolean saveState = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rows2.length; i++) {
                            // Each processed note is found again by its saved internal id and
                            // replaced with its reloaded records.
                            masterDataSet.goToInternalRow(rows2[i]);
                            loadEntity((RecordSet[]) ((Object[]) result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(row);
                        masterLoading = saveState;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // The single-row result reloads the row under the cursor.
                    loadEntity((RecordSet[]) result);
                }

                // Recomputes the status display and action availability now that progress and
                // flags of the notes may have changed.
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Ignores unitCode and shows the frame through show(null, true).
     */
    public void register(String unitCode) {
            this.show(null, true);
    }

    /**
     * The caption is built by filling the RUN caption into the REVERSE_ACTION pattern. runAction
     * dispatches the action as reverseExecute, which is offered for notes in progress EX.
     */
    private class ReverseExecuteAction extends AbstractAction {
        ReverseExecuteAction() {
            super (
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                            DataModel.getDefault().getCaption("RUN")), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseExecuteAction);
        }
    }

    /**
     * Adds one empty assorted line. The icon is loaded only outside design time; the tooltip
     * repeats the caption.
     */
    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super (DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // Inserts the new line after the current row of the spread view.
                bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // A refused insert goes to the registered data set exception listeners, with
                // bxiTable as the source so the error is shown against that table; with no
                // listeners registered the exception is rethrown.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().
                            dispatch(new ExceptionEvent(bxiDataSet, bxiTable, ex));
                else
                    throw ex;
            }
        }
    }

    /**
     * Deletes the selected assorted lines. It is bound to bxiDeleteButton, which the navigation
     * and status code disable for lines that already have boxes allocated.
     */
    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // For a multi-row selection, the internal ids are collected before anything is
            // deleted, because each deletion shifts the view positions of the rows after it. With
            // rows 2 and 5 selected, deleting row 2 first would move the second target to view row
            // 4.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] selectedRows = bxiTable.getSelectedRows();
                long[] selectedInternalRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    bxiDataSet.goToRow(selectedRows[i]);
                    selectedInternalRows[i] = bxiDataSet.getInternalRow();
                }
                for (long selectedInternalRow : selectedInternalRows) {
                    bxiDataSet.goToInternalRow(selectedInternalRow);
                    bxiDataSet.deleteRow();
                }
            } else {
                // With one row or none selected, the current row is deleted.
                bxiDataSet.deleteRow();
            }
        }
    }

    /**
     * Assorted lines reuse the key validation registered on boxDetailDataSet. That validation
     * looks up the product by class, color, spec number and edition, and writes PROD_CODE into the
     * spread view's underlying data set, here bxiDataSet2.
     */
    private class BxiTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        public void validate(TdDataSet dataSet,
                ReadWriteRow destinationRowBuffer) {
            boxDetailDataSet.getKeysValidateListener().validate(dataSet,
                    destinationRowBuffer);
        }

    }

    /**
     * After the spread view stores its rows, reset is called on bxiDataSet2 with that set's events
     * disabled; finally turns the events back on even if reset throws.
     */
    private class BxiTdDataSetStoreListener implements StoreListener {

        public void dataStored(StoreEvent e) {
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    /**
     * Derives display columns for each row the spread view loads: the color code from the color
     * id, the per-spec QTY cells from EGN_STR, and the bulk spec fields for lines marked as bulk.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        public void loadRow(int rowIndex, ReadWriteRow destinationRowBuffer) {
            // Any exception from the color lookup is swallowed, so a failed lookup leaves
            // COLOR_CODE as it was loaded and the rest of the row is still processed.
            try {
                destinationRowBuffer.setString(
                        "COLOR_CODE",
                        ColorHelper.getByColorId(
                                destinationRowBuffer.getBigDecimal("COLOR_ID"))
                                .getField("COLOR_CODE").getString());
            } catch (Exception e) {
            }

            String egnStr = destinationRowBuffer.getString("EGN_STR");
            // Spreads the row's eigen string over its QTY$ cells, so the spread view shows one
            // quantity per spec.
            SpecHelper.fillInEigenString(egnStr, destinationRowBuffer, "QTY",
                    true);

            // SAT_ID equal to Global.UNKNOWN_ID marks a bulk line, which is how the BLK_SPEC_NUM
            // branch of the column change listener stores it. Its EGN_STR then has the form
            // specId=1, so the text before '=' is the bulk spec id: EGN_STR "12=1" gives
            // BLK_SPEC_ID 12, and BLK_SPEC_NUM is read from that spec.
            if (!destinationRowBuffer.isNull("SAT_ID") && destinationRowBuffer.getBigDecimal("SAT_ID").compareTo(
                    Global.UNKNOWN_ID) == 0) {
                BigDecimal blkSpecID = new BigDecimal(egnStr.split("=")[0]);

                destinationRowBuffer.setBigDecimal("BLK_SPEC_ID", blkSpecID);
                destinationRowBuffer.setString("BLK_SPEC_NUM",
                        SpecHelper.getBySpecId(blkSpecID).getField("SPEC_NUM")
                                .getString());
            } else {
                // Lines with a real assortment, or with no SAT_ID at all, carry no bulk spec.
                destinationRowBuffer.setAssignedNull("BLK_SPEC_ID");
                destinationRowBuffer.setAssignedNull("BLK_SPEC_NUM");
            }

            // The same muted reset of bxiDataSet2 as after a store, run after every row the spread
            // view loads.
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }

    }

    /**
     * Keeps the three ways of giving an assorted line its sizes apart: an assortment number
     * (SAT_NUM), a bulk spec (BLK_SPEC_NUM), or QTY$ cells typed by hand. Choosing one clears what
     * the others had set. It also refuses negative ACT_BOX values.
     */
    private class BxiTdDataSetColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // While validateDetail expands a box into lines, or a movement type sets the stock
            // forms, boxFilling is raised. Values are then written as they are and none of this
            // re-derivation runs.
            if (boxFilling) {
                return;
            }

            if (column.getColumnName().equals("SAT_NUM")) {
                // Any change to the assortment number first drops SAT_ID, so an emptied number
                // leaves the line with no assortment and no sizes taken from one.
                dataSet.setAssignedNull("SAT_ID");

                if (newValue.getString().length() == 0) {
                    return;
                }

                // A bulk line that gets an assortment loses its bulk spec number here.
                if (!dataSet.isNull("BLK_SPEC_ID")) {
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
                }

                // Finds the assortment by the line's spec group and the typed number, then spreads
                // its EGN_STR into the QTY cells and stores its SAT_ID and eigen string on the
                // line.
                Record eigenStringValueRecord = SatHelper.getBySatNumber(
                        dataSet.getString("SPEC_GRP_ID"), newValue.getString());
                String deignStr = eigenStringValueRecord.getField("EGN_STR")
                        .getString();

                SpecHelper.fillInEigenString(deignStr, dataSet, "QTY", true);

                dataSet.setBigDecimal("SAT_ID", eigenStringValueRecord.getField(
                        "SAT_ID").getNumber());
                dataSet.setString("EGN_STR", deignStr);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                // Emptying the bulk spec number drops BLK_SPEC_ID. If the line was marked as bulk
                // by UNKNOWN_ID in SAT_ID, that marker goes too, so the line becomes a free line.
                if (newValue.isNull() || newValue.getString().length() <= 0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID");

                    if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(
                            Global.UNKNOWN_ID) == 0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                } else {
                    // specRecord is set only by the BLK_SPEC_NUM picker. When it is null the
                    // number was typed, so the product is looked up by class, color, '#' plus the
                    // spec number, and edition; the first returned record supplies the spec. Any
                    // lookup failure becomes a DataSetException carrying the server's message.
                    if (specRecord == null) {
                        VariantHolder vh = new VariantHolder();

                        vh.value = new TransientRecordSet();
                        VariantHolder msgvh = new VariantHolder();
                        try {
                            if (!ProductHelper.getByNumber(
                                            new Object[]{
                                                    dataSet.getString("PROD_CLS_CODE"),
                                                    dataSet.getString("COLOR_CODE"),
                                                    "#"+newValue.getString(),
                                                    dataSet.getString("EDITION")
                                            },false,null,vh,
                                    msgvh)) {
                                throw new Exception((String) msgvh.value);
                            } else {
                                specRecord = ((RecordSet) vh.value)
                                        .getRecord(0);
                            }
                        } catch (Exception e) {
                            throw new DataSetException(e.getMessage());
                        }
                    }

                    // The parked spec is used once and cleared, so a value typed later is never
                    // matched against an old pick.
                    BigDecimal blkSpecID = specRecord.getField("SPEC_ID")
                            .getNumber();
                    specRecord = null;

                    // Clears the assortment number and the old bulk spec id, then rebuilds the
                    // line as bulk. The eigen string becomes specId=1 (spec 7 gives "7=1") and is
                    // spread into the QTY cells; SAT_ID is set to Global.UNKNOWN_ID as the bulk
                    // marker, and the spec id is stored last.
                    dataSet.setAssignedNull("SAT_NUM");
                    dataSet.setAssignedNull("BLK_SPEC_ID");

                    String eignStr = blkSpecID + "=1";

                    SpecHelper.fillInEigenString(eignStr, dataSet, "QTY", true);

                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", eignStr);
                    dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecID);
                }
            } else if (column.getColumnName().startsWith("QTY$")) {
                // A QTY$ cell edit detaches a line from its assortment only when the value really
                // changes: null against non-null, or two different numbers. SAT_ID and SAT_NUM are
                // then nulled and a bulk line loses its spec number; typing the same quantity
                // again keeps the assortment.
                if (!dataSet.isNull("SAT_ID") && ((newValue.isNull() != dataSet.isNull(column.getColumnName())) || (!newValue.isNull()
                        && !dataSet.isNull(column.getColumnName()) && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");

                    if (!dataSet.isNull("BLK_SPEC_ID")) {
                        dataSet.setAssignedNull("BLK_SPEC_NUM");
                    }
                }
            } else if (column.getColumnName().equals("ACT_BOX")) {
                // A negative box count is refused unless DOC_NEGATIVE_QUANTITY_ALLOWED enables it
                // for GMN. The message names the ACT_BOX caption and the lower bound 0.
                if (!newValue.isNull() && !allowNegative
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(
                            MessageFormat
                                    .format(
                                            DataModel
                                                    .getDefault()
                                                    .getSentence(
                                                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                            DataModel.getDefault().getCaption(
                                                    "GMN_BXI.ACT_BOX"), 0));
                }
            }
        }

    }

    /**
     * Assorted lines validate PROD_CODE with the single-product listener, so both views fill the
     * product-derived columns the same way and share currentProductRecord.
     */
    private class BxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }

    /**
     * Opens the product class picker of the single-product view, which parks the chosen class in
     * currentBxiRecord for the class change listener.
     */
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * Picks a location of the master's warehouse and parks the record in toLocRecord, where the
     * TO_LOC_NUM change listener finds it and skips the server lookup. Cancelling the dialog
     * returns null.
     */
    private class BxiDataSetToLocNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet locRecordSet = LocationSelectDialog.select(
                    GoodsMovingNoteFrame.this,
                    masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);
            if (locRecordSet != null) {
                toLocRecord = locRecordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(toLocRecord.getField(
                        "LOC_NUM").getString());
                return value;
            }
            return null;
        }
    }

    private class BxiDataSetToLocNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Empty text clears both the id and the number, and stores an assigned null rather
            // than an empty string.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("TO_LOC_ID");
                dataSet.setAssignedNull("TO_LOC_NUM");
                return;
            }

            // A parked picker record is used only when its LOC_NUM equals the new value; otherwise
            // the location is fetched from the server by the master's warehouse id and the typed
            // number.
            if (toLocRecord == null
                    || !toLocRecord.getField("LOC_NUM").getString().equals(newValue.getString())) {
                Location location = (new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(Location.class));
                VariantHolder vh = new VariantHolder();
                vh.value = new TransientRecordSet();
                try {
                    VariantHolder msgvh = new VariantHolder();
                    if (!location.get(
                            masterDataSet.getBigDecimal("WAREH_ID"),
                            newValue.getString(), vh,
                            msgvh)) {
                        throw new Exception((String) msgvh.value);
                    } else {
                        toLocRecord = ((RecordSet) vh.value).getRecord(0);
                    }
                } catch (Exception e) {
                    // Any lookup failure becomes a DataAwareException with code 1004, tied to the
                    // column and bxiTable so the error points at the cell.
                    throw new DataAwareException(
                            1004, e.getMessage(),
                            column, bxiTable);
                }
            }

            dataSet.setBigDecimal("TO_LOC_ID", toLocRecord.getField("LOC_ID").getNumber());
            dataSet.setString("TO_LOC_NUM", toLocRecord.getField(
                    "LOC_NUM").getString());
            // The record is cleared after every use, whether it came from the picker or from the
            // server.
            toLocRecord = null;
        }
    }

    /**
     * With no product class on the row, any product color can be picked; otherwise only the colors
     * of that class. The chosen record is parked in boxRecord for the COLOR_ID change listener.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet colorRecordSet;

            if (dataSet.isNull("PROD_CLS_ID")) {
                colorRecordSet = ProductColorSelectDialog.select(
                        GoodsMovingNoteFrame.this, null, false, false);
            } else {
                colorRecordSet = ColorInProductSelectDialog.select(
                        GoodsMovingNoteFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false);
            }

            if (colorRecordSet != null) {
                boxRecord = colorRecordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(boxRecord.getField("COLOR_CODE").getString());

                return value;
            }

            return null;
        }
    }

    /**
     * Runs only for a color chosen on its own. When a product or product class record is being
     * applied (currentProductRecord or currentBxiRecord set), the color came with it and nothing
     * is derived here; a null color is also left alone.
     */
    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws RemoteException {
            if (currentProductRecord == null && currentBxiRecord == null
                    && !newValue.isNull()) {
                // Without a parked pick, a product class is required: with none,
                // ColumnRequiredException points at PROD_CLS_CODE. Otherwise the class-color pair
                // is fetched, and a failed fetch throws a RuntimeException with the server's text.
                if (boxRecord == null) {
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet
                                .getColumn("PROD_CLS_CODE"));
                    }

                    VariantHolder vh = new VariantHolder();
                    VariantHolder msgvh = new VariantHolder();

                    if (!ProductColorHelper.get(new Object[]{dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal()}, vh, msgvh)) {
                        throw new RuntimeException((String) msgvh.value);
                    } else {
                        boxRecord = ((RecordSet) vh.value).getRecord(0);
                    }
                }

                try {
                    // A color picked before any class fills in the class columns (id, code, name,
                    // spec group, quantity decimals) from the color's record.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
                                "PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", boxRecord.getField(
                                "PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", boxRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", boxRecord.getField(
                                "SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", boxRecord.getField(
                                "QTY_DIGIT").getNumber());
                    }

                    // Forces the color's edition onto the row only when the class is
                    // single-edition, has an edition, and that edition differs from the row's.
                    // MULTI_EDITION true, a null edition, or an equal edition all give null and
                    // leave EDITION unchanged.
                    String assignedEdition = BoolStr.getBoolean(boxRecord.getField(
                            "MULTI_EDITION").getString())|| boxRecord.getField(
                            "EDITION").isNull()|| boxRecord.getField(
                            "EDITION").getString()
                                    .equals(dataSet.getString("EDITION")) ? null:boxRecord.getField(
                                    "EDITION").getString();

                    if (assignedEdition != null) {
                        dataSet.setString("EDITION", assignedEdition);
                    }
                } finally {
                    // boxRecord is cleared in finally, so a failed apply cannot leak into the next
                    // color change.
                    boxRecord = null;
                }
            }
        }
    }

    /**
     * Without a product class there is nothing to choose from, so null is returned. The chosen
     * edition record is kept in bxiRecord.
     */
    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            if (dataSet.isNull("PROD_CLS_ID")) {
                return null;
            }

            RecordSet edtRecordSet = EditionInProductSelectDialog.select(
                    GoodsMovingNoteFrame.this, dataSet
                            .getBigDecimal("PROD_CLS_ID"), false);
            if (edtRecordSet != null) {
                bxiRecord = edtRecordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value
                        .setString(bxiRecord.getField("EDITION")
                                .getString());

                return value;
            }

            return null;
        }
    }

    /**
     * Refuses a negative actual quantity unless DOC_NEGATIVE_QUANTITY_ALLOWED allows it for GMN; a
     * null value passes.
     */
    private class DetailDataSetActQtyColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull() && !allowNegative
                    && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                throw new DataSetException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                        DataModel.getDefault().getCaption(
                                                "GMN_DTL.ACT_QTY"), 0));
            }
        }
    }

    /**
     * Rounds quantities half-up to the row's QTY_DIGIT decimals before they are stored. With
     * QTY_DIGIT 0, 2.5 becomes 3 and 2.4 becomes 2; with QTY_DIGIT 2, 1.005 becomes 1.01. A null
     * value is left null.
     */
    private class BxiDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    /**
     * Bound to addButton in the assorted toolbar. It removes every assorted line at once through
     * the spread view.
     */
    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super (DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bxiDataSet.deleteAllRows();
        }
    }

    /**
     * Lists the specs of the row's product class. The chosen record is parked in specRecord, where
     * the BLK_SPEC_NUM branch of the spread view's change listener takes it instead of looking the
     * spec up by number.
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet sourceSpecRecords;

            if ((sourceSpecRecords = SpecInProductSelectDialog.select(GoodsMovingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
                specRecord = sourceSpecRecords.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(sourceSpecRecords.getRecord(0).getField("SPEC_NUM").getString());
                return var;
            } else
                return null;
        }
    }

    /**
     * Assorted lines use the single-product color picker, so the picked color is parked in
     * boxRecord just the same.
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * Delegates so that a color set on an assorted line fills the class columns and edition
     * exactly as on a single-product line.
     */
    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, value);
        }
    }

    /**
     * Delegates to the single-product edition picker, which needs a product class on the row.
     */
    private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * Same rules as the target location listener: empty text clears id and number, a parked picker
     * record is reused when its number matches, otherwise the location is fetched within the
     * master's warehouse.
     */
    private class BxiDataSetFromLocNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("FROM_LOC_ID");
                dataSet.setAssignedNull("FROM_LOC_NUM");
            } else {
                if (fromLocRecord == null || !fromLocRecord.getField("LOC_NUM").getString().equals(value.getString())) {
                    Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errMsg = new VariantHolder();

                    try {
                        if (location.get(masterDataSet.getBigDecimal("WAREH_ID"), value.getString(), records, errMsg))
                            fromLocRecord = ((RecordSet) records.value).getRecord(0);
                        else
                            throw new java.lang.Exception((String) errMsg.value);
                    } catch (java.lang.Exception e) {
                        // Errors become DataAwareException code 1004, tied to the column and
                        // bxiTable.
                        throw new DataAwareException(1004, e.getMessage(), column, bxiTable);
                    }
                }

                dataSet.setBigDecimal("FROM_LOC_ID", fromLocRecord.getField("LOC_ID").getNumber());
                dataSet.setString("FROM_LOC_NUM", fromLocRecord.getField("LOC_NUM").getString());
                // The parked record is cleared after use, so the next edit looks up afresh.
                fromLocRecord = null;
            }
        }
    }

    /**
     * Picks a source location of the master's warehouse and parks it in fromLocRecord for the
     * change listener.
     */
    private class BxiDataSetFromLocNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet locRecords;

            if ((locRecords = LocationSelectDialog.select(GoodsMovingNoteFrame.this, masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
                fromLocRecord = locRecords.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(locRecords.getRecord(0).getField("LOC_NUM").getString());
                return var;
            } else
                return null;
        }
    }

    /**
     * Locks assorted lines that already have boxes allocated (ALLOC_BOX > 0): product, class,
     * color and both locations become read-only, and the delete and clear buttons are disabled.
     * addButton holds the clear action, and bxiBatchButton holds the new-line action.
     */
    private class BxiDataSetNavigationListener implements NavigationListener {

        public void navigated(NavigationEvent event) {
            if (bxiDataSet2.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
                bxiDataSet2.getColumn("PROD_ID").setEditable(false);
                bxiDataSet2.getColumn("PROD_CODE").setEditable(false);
                bxiDataSet2.getColumn("PROD_CLS_CODE").setEditable(false);
                bxiDataSet2.getColumn("COLOR_CODE").setEditable(false);
                bxiDataSet2.getColumn("FROM_LOC_NUM").setEditable(false);
                bxiDataSet2.getColumn("TO_LOC_NUM").setEditable(false);
                bxiDeleteButton.setEnabled(false);
                addButton.setEnabled(false);
            } else {
                // Unallocated lines are editable again. Delete is re-enabled only while the
                // new-line button is enabled; clear is not turned back on here.
                bxiDataSet2.getColumn("PROD_ID").setEditable(true);
                bxiDataSet2.getColumn("PROD_CODE").setEditable(true);
                bxiDataSet2.getColumn("PROD_CLS_CODE").setEditable(true);
                bxiDataSet2.getColumn("COLOR_CODE").setEditable(true);
                bxiDataSet2.getColumn("FROM_LOC_NUM").setEditable(true);
                bxiDataSet2.getColumn("TO_LOC_NUM").setEditable(true);
                if (bxiBatchButton.isEnabled())
                    bxiDeleteButton.setEnabled(true);
            }
        }
    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            // Box filling writes class codes whose columns are already known, so the class lookup
            // is skipped; otherwise the single-product class listener runs.
            if (boxFilling) return;
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, value);
        }
    }

    /**
     * Clears all box lines one at a time, bound to boxClearButton.
     */
    private class BoxClearAction extends AbstractAction {
        BoxClearAction() {
            super (DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
            boxDataSet.cancel();
            while (boxDataSet.getRowCount() > 0) {
                boxDataSet.first();
                boxDataSet.deleteRow();
            }
        }
    } // BoxClearAction

    /**
     * Shows or hides the box assistance panel, which holds the target location picker and the box
     * input panel.
     */
    private class BoxAssisInputCheckItemListener
            implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            boxAssisPanel.setVisible(activeCheckBox.isSelected());
        }
    }

    /**
     * The search key is the owner id plus the trimmed search text: owner 5 and text " A1 " give
     * {5, "A1"}. An empty field returns null. The emptiness check uses the untrimmed text.
     */
    protected Object buildSearchKey() throws Exception {
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        if (searchField.getText().length() > 0) {
            return new Object[] { // searchKey
                    ownerId, searchField.getText().trim()};
        }
        else {
            return null;
        }
    }
    private JPanel controlFillerPanel;
    private JPanel controlInfoPanel;

    private JLabel gmnNumLabel;
    private JLabel searchLabel;
    private JdbTextField docNumberField;

    /**
     * printing holds the PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA flag and locked holds the
     * PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA flag, both for GMN. prepared passes them to
     * setFreezeAtWrong of the product and assorted input panels.
     */
    private boolean printing, locked;

    /**
     * dirty is the F entry and confirmed the V entry of DOC_BXI_UNIT_BINDING for GMN.
     * validateDetail binds the owner into the eigen string of assortment lines when dirty is true,
     * and into that of free lines when confirmed is true.
     */
    private boolean dirty = false;

    private boolean confirmed = false;

    /**
     * Mirrors FREE_PRODUCT_BXI_ENABLED for GMN. When false, validateDetail requires every assorted
     * line to carry an assortment, and prepared uses it to decide whether the per-spec detail is
     * shown.
     */
    private boolean enabled = true;

    /**
     * Mirrors BULK_PRODUCT_BXI_ENABLED for GMN. It makes the bulk spec columns visible and is
     * passed to the assorted input panel and to the batch selection dialog.
     */
    private boolean bulkBxiEnabled = true;

    /**
     * The PRODUCT_BXI_DISPLAY_MODE entry for GMN, never null after prepareData. N or B (any case)
     * shows the assortment name; N hides the per-spec detail unless free lines are enabled.
     */
    private String filterText = "";

    /**
     * The number of days back used by initializeFilter, read from DEFAULT_DAYS_IN_DOC_FILTER. It
     * stays -1 when the parameter is missing or not an integer, and any value of 0 or less turns
     * the default date window off.
     */
    private int currentRow = -1;

    @Override
protected Object prepareData() throws Exception {
        // Names the server entity and the master key. detailKeyColumns gives, for each line set,
        // the columns that identify a line: product and both locations for single-product lines,
        // class, color, edition, eigen string and locations for assorted lines, and the box code
        // for boxes.
        entityClass = GoodsMovingNote.class;
        keyColumns = new String[] { "UNIT_ID", "GMN_NUM" };
        detailKeyColumns.put(detailDataSet, new String[] {
                "PROD_CODE", "FROM_LOC_NUM", "TO_LOC_NUM" });
        detailKeyColumns.put(bxiDataSet, new String[] {
                "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR",
                "FROM_LOC_NUM", "TO_LOC_NUM" });
        detailKeyColumns.put(boxDataSet, new String[] {
                "BOX_CODE" });
    
        // Read the default number of days in the document filter from system parameter
        try {   
            // A missing or unparsable parameter is ignored and leaves the days at -1.
            currentRow = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        }
        catch (Exception ex) {
        }
        VariantHolder errorMessage = new VariantHolder();

        // Result slots by index: 0 boolean codes, 1 progress codes, 2 stock forms, 3 colors, 4
        // specs, 5 spec values, 6 spec captions, 7 default spec number, 8 editions, 9 movement
        // types, 10 assortments. prepared expects this array and reads each slot by the same
        // index.
        Object[] result = new Object[11];
        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("GMN_PROG");
        result[2] = SysCodeHelper.getRecordSet("STK_FORM");
        result[3] = ColorHelper.getRecordSet();
        result[4] = SpecHelper.getRecordSet();
        result[5] = SpecHelper.getSpecValues();
        result[6] = SpecHelper.getSpecCaptions();
        result[7] = SpecHelper.getDefaultSpecNumber();
        result[8] = SysCodeHelper.getRecordSet("EDITION");
        result[10] = SatHelper.getRecordSet();

        VariantHolder gmnTypeRecordSet = new VariantHolder();
        gmnTypeRecordSet.value = new TransientRecordSet();

        // The movement types come from the GmnType service; a false result becomes a
        // RemoteException carrying the server's message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GmnType.class).list(null, gmnTypeRecordSet, errorMessage)) {
            throw new RemoteException((String)errorMessage.value);
        }

        result[9] = gmnTypeRecordSet.value;

        // Each per-document flag is looked up in a PatternedCodeTable built from the parameter's
        // text under the key GMN, then turned into a boolean.
        allowNegative = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "GMN" }, null));

        this.printing = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GMN" }, null));
        this.locked = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GMN" }, null));

        // This parameter is keyed by document and line kind, so the F and V entries are read
        // separately below.
        PatternedCodeTable bxiBind = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

        this.dirty = BoolStr.getBoolean(bxiBind.get(new String[] { "GMN", "F" }, null));
        this.confirmed = BoolStr.getBoolean(bxiBind.get(new String[] { "GMN", "V" }, null));
        this.enabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "GMN" }, null));
        this.bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "GMN" }, null));

        this.filterText = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "GMN" }, null);

        if (this.filterText == null) {
            this.filterText = "";
        }

        // Records in masterComponents whether the document number field is editable, from
        // DOC_NUMBER_EDITABLE for GMN.
        this.masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "GMN" }, null)));

        // caption holds the product class extension formula for GMN. It is used to add the extra
        // class columns to the key specs and to fill or clear them in the product and class
        // listeners.
        this.caption = DocProductClassColumnsExtender.getFormula("GMN");

        return result;
    }

    @Override
protected void prepared(Object param) {
        // Loads the code tables into their pick-list data sets, then configures both spread views
        // from the spec data and the parameter flags read in prepareData.
        Object[] args = (Object[]) param;

        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) args[0]);
        DataSetHelper.loadFromRecordSet(gmnProgDataSet, (RecordSet) args[1]);
        DataSetHelper.loadFromRecordSet(stkFormDataSet, (RecordSet) args[2]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) args[3]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) args[4]);
        DataSetHelper.loadFromRecordSet(gmnTypeDataSet, (RecordSet) args[9]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) args[10]);

        // Both tables draw multi-line spec headers grouped by each row's SPEC_GRP_ID, so lines of
        // different spec groups show their own size captions.
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        bxiTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The class columns carried with PROD_CLS_CODE start with id, name, quantity decimals and
        // spec group; the extender appends the formula's extra columns to this list.
        StringBuffer buffer = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

        DocProductClassColumnsExtender.extend(this.caption, detailDataSet, buffer, null);

        // When switched on, the spread view of single-product lines groups them by these key
        // columns and spreads ALLOC_QTY and ACT_QTY by column across the spec numbers. The spec
        // values come from slot 5, their captions from slot 6, and the default spec number from
        // slot 7.
        boxDetailDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + buffer.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "FROM_LOC_NUM:#*=FROM_LOC_ID",
                "TO_LOC_NUM:#*=TO_LOC_ID",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "EDITION:#*=EDITION_DESC",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
        boxDetailDataSet.setValueColumns(new String[] {
                "ALLOC_QTY=#S",
                "ACT_QTY=#S"});
        boxDetailDataSet.setEnabledValueColumns(new String[] {
                "ALLOC_QTY", "ACT_QTY"});
        boxDetailDataSet.setExpandedKeyValues( (ArrayList) args[5]);
        boxDetailDataSet.setExpandedKeyCaptions( (HashMap) args[6]);
        boxDetailDataSet.setExpandedKeyName(
                "SPEC_NUM");
        boxDetailDataSet.setArrangeType(TdArrangeType.byColumn);
        boxDetailDataSet.setDefaultExpandedKeyValue( (Variant) args[7]);

        bxiDataSet2.getColumn("QTY").setReadOnly(!enabled);

        StringBuffer buffer2 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

        DocProductClassColumnsExtender.extend(this.caption, bxiDataSet2, buffer2, null);

        // With bulk lines enabled, the bulk spec number and name columns are shown and the
        // assorted input panel accepts bulk specs.
        if (bulkBxiEnabled) {
            this.bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
            this.bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
            this.productBxiInputPanel.setBulkBxiEnabled(true);
        }

        // Display mode N or B shows the assortment name column.
        boolean isDetail = this.filterText.equalsIgnoreCase("N") || this.filterText.equalsIgnoreCase("B");
        if (isDetail) {
            this.bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
        }

        // Per-spec detail is shown unless free lines are disabled and the mode is N. The same flag
        // picks the value spec below: "QTY=#S" when shown, "QTY=S" otherwise.
        boolean bxiDetailVisible = enabled || !this.filterText.equalsIgnoreCase("N");
        productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

        // An assorted line is identified by class, color, edition, both locations and EGN_STR. The
        // assortment and bulk spec columns travel with EGN_STR, and the box counts, remarks and
        // aggregates are carried along unspread.
        this.bxiDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + buffer2.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "FROM_LOC_NUM:#*=FROM_LOC_ID",
                "TO_LOC_NUM:#*=TO_LOC_ID",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=ALLOC_BOX;ALLOC_BOX_QTY;ACT_BOX;ACT_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;ALLOC_BOX_SUM;ALLOC_BOX_QTY_SUM;ACT_BOX_SUM;ACT_BOX_QTY_SUM"});
        this.bxiDataSet.setValueColumns(new String[] { "QTY=" +
                                                                        (bxiDetailVisible ? "#" : "") + "S" });
        this.bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.bxiDataSet.setExpandedKeyValues( (ArrayList) args[5]);
        this.bxiDataSet.setExpandedKeyCaptions( (HashMap) args[6]);
        this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
        this.bxiDataSet.setDefaultExpandedKeyValue( (Variant) args[7]);

        try {
            // A calc listener already on the spread view is removed and then called first inside
            // the new one, so its calculations still run before the box quantities are derived.
            final CalcFieldsListener previousListener =
                    bxiDataSet.getCalcFieldsListener();

            if (previousListener != null) {
                this.bxiDataSet.removeCalcFieldsListener(previousListener);
            }

            // Chain the previous listener and compute the box quantities
            this.bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                @Override
        public void calcFields(ReadRow readDataRow, DataRow recentlyChangedOneRow,
                                                             boolean isModifiedRow) {
                    if (previousListener != null) {
                        previousListener.calcFields(readDataRow, recentlyChangedOneRow,
                                                                                isModifiedRow);
                    }
                    // Box quantities are boxes times pieces per box: ALLOC_BOX 2 with QTY$SUM 12
                    // gives ALLOC_BOX_QTY 24. A null box count gives a null quantity rather than
                    // zero.
                    if (readDataRow.isNull("ALLOC_BOX")) {
                        recentlyChangedOneRow.setAssignedNull("ALLOC_BOX_QTY");
                    } else {
                        recentlyChangedOneRow.setBigDecimal("ALLOC_BOX_QTY",
                                                                                                readDataRow.getBigDecimal(
                                "ALLOC_BOX").multiply(
                                recentlyChangedOneRow.getBigDecimal("QTY$SUM")));
                    }
                    // The same calculation for actual boxes: ACT_BOX 3 with QTY$SUM 12 gives
                    // ACT_BOX_QTY 36.
                    if (readDataRow.isNull("ACT_BOX")) {
                        recentlyChangedOneRow.setAssignedNull("ACT_BOX_QTY");
                    } else {
                        recentlyChangedOneRow.setBigDecimal("ACT_BOX_QTY",
                                                                                                readDataRow.getBigDecimal(
                                "ACT_BOX").multiply(
                                recentlyChangedOneRow.getBigDecimal("QTY$SUM")));
                    }
                }
            });
        } catch (Exception ex) {
        }

        // Binds the four summary labels to the aggregate columns of the assorted lines; the labels
        // take their data from bxiDataSet.
        this.allocBoxQtySumLabel.setColumnName("ALLOC_BOX_QTY_SUM");
        this.allocBoxSumLabel.setColumnName("ALLOC_BOX_SUM");
        this.actBoxQtySumLabel.setColumnName("ACT_BOX_QTY_SUM");
        this.actBoxSumLabel.setColumnName("ACT_BOX_SUM");

        // QTY of the assorted lines ends up writable here.
        bxiDataSet2.getColumn("QTY").setReadOnly(false);

        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) args[8]);

        // The SUSPEND and CANCEL captions stay hidden until showRowStatus finds a suspended or
        // cancelled note.
        infoLabel.setVisible(false);
        bxiHintLabel.setVisible(false);

        // DEFAULT_SPREADED clicks the spread check box, which runs
        // DetailSpreadedCheckActionListener as if the user had ticked it.
        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "DEFAULT_SPREADED"))) {
            autoCheckBox.doClick();
        }

        // Passes the two freeze flags read in prepareData to the product and assorted input
        // panels.
        productInputPanel.setFreezeAtWrong(printing);
        productBxiInputPanel.setFreezeAtWrong(locked);
    }

    @Override
protected void linkDetailDataSets() {
        // The base sets come first, then assorted lines, then boxes. buildReportDataSource picks
        // report data sources from detailDataSets by position, so this order decides which report
        // detailIndex means which set.
        super.linkDetailDataSets();

        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, bxiClearAction);
        // The assorted new, batch, delete and clear actions and the line count label are
        // registered for bxiDataSet; boxes get new, delete, clear and a count but no batch action.
        detailRowCountLabels.put(bxiDataSet, bxiLineCountValue);

        detailDataSets.add(boxDataSet);
        detailNewActions.put(boxDataSet, boxNewAction);
        detailDeleteActions.put(boxDataSet, boxDeleteAction);
        detailClearActions.put(boxDataSet, boxClearAction);
        detailRowCountLabels.put(boxDataSet, boxLabel);
    }

    @Override
protected boolean canDeleteRow() {
        // Deletable only while the note is in progress PG or CN and not suspended. A note in EX,
        // or a suspended note in PG, cannot be deleted.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

        if (!progress.equals("PG") && !progress.equals("CN")) {
            return false;
        } else if (suspended) {
            return false;
        }

        return true;
    }

    @Override
protected boolean canModifyRow() {
        // Changes are allowed only in progress PG and only while the note is not suspended; a CN
        // note is read-only here even though it can still be deleted.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

        if (!progress.equals("PG") || suspended) {
            return false;
        }

        return true;
    }

    @Override
protected void checkPrivileges() throws Exception {
        // These rights are checked against Global.UNKNOWN_ID rather than a warehouse; the
        // per-warehouse workflow rights are checked in showRowStatus. The error text in
        // errorMessage is not used.
        VariantHolder errorMessage = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_VIEW",
                                                                             Global.UNKNOWN_ID, errorMessage);
        canInsert = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_ADD",
                                                                                 Global.UNKNOWN_ID, errorMessage);
        canModify = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_MODIFY",
                                                                                 Global.UNKNOWN_ID, errorMessage);
        canDelete = SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_DELETE",
                                                                                 Global.UNKNOWN_ID, errorMessage);
    }

    @Override
protected void showStatus() {
        // The base status is shown first; the override below only disables the workflow actions
        // when there is no note.
        super.showStatus();

        // No document shown: disable the workflow actions
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            executeAction.setEnabled(false);
            reverseExecuteAction.setEnabled(false);
        }
    }
    private JLabel statusLabel;
    private JdbTextField dateField;
    private JLabel gmnTypeLabel;
    private JdbComboBox gmnTypeCombo;
    private JLabel gmaNumLabel;
    private JdbTextField gmaNumField;
    private JLabel moverNameLabel;
    private JdbTextField moverNameField;
    private JdbButton lookupButton;
    private JdbTextField moverNumField;
    private JPanel linePanel;
    private JLabel moverNumLabel;    
    private JdbTextField productField;
    private JLabel quantityLabel;
    private JdbButton clearButton;
    private JdbTextField warehNumField;
    private JPanel buttonPanel;
    private JLabel fromLabel;   
    private JLabel allocStkFormLabel;
    private JdbComboBox allocStkFormCombo;
    private JLabel destStkFormLabel;
    private JdbComboBox destStkFormCombo;
    private JLabel actStkFormLabel;
    private JdbComboBox actStkFormCombo;
    private JdbLabel amountLabel;
    private JdbLabel oprNumLabel;
    private JLabel extrLabel;

    private JdbLabel extrNumLabel;
    private JdbLabel noteValueLabel;
    private JdbLabel oprNameLabel;
    private JLabel operatorLabel;
    private JPanel bottomPanel;
    private JdbLabel signLabel;
    private JLabel auditLabel;
    private ProductInputPanel productInputPanel;
    private LocationInputPanel fromLocationPanel; //始发库位面板
    private LocationInputPanel toLocationPanel; //目的库位面板
    private ProductBxiInputPanel productBxiInputPanel;
    private JdbLabel descriptionLabel;
    private JLabel noteLabel;
    private JPanel centerPanel;
    private JPanel assistInputPanel;
    private JCheckBox autoCheckBox;
    private JPanel footerEastPanel;
    private JPanel footerWestPanel;
    private JdbLabel lengthLabel;
    private JLabel bxiHintLabel;
    private JLabel infoLabel;
    private JdbLabel allocBoxSumLabel;
    private JLabel batchLabel;
    private JdbLabel actBoxSumLabel;
    private JLabel bxiActBoxCaption;   
    private JLabel bxiTtlAllocQtyCaption;
    private JdbLabel allocBoxQtySumLabel;
    private JLabel bxiTtlActQtyCaption;
    private JdbLabel actBoxQtySumLabel;
    private JLabel bxiLineCountValue;
    private JLabel bxiLineCountLabel;
    private JPanel bxiSummaryEastPanel;

    private JPanel bxiSummaryWestPanel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiSouthPanel;
    private JPanel assortedPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton addButton;
    private JButton bxiDeleteButton;
    private JButton bxiBatchButton;
    private JButton batchButton;
    private JToolBar bxiToolBar;
    private JPanel boxPanel;
    private JdbTable boxTable;
    private TableScrollPane boxScrollPane;
    private JLabel boxLabel;
    private JLabel boxLineCountLabel;
    private JPanel boxLineCountPanel;
    private JPanel boxCenterPanel;
    private JPanel boxSidePanel;
    private JButton boxClearButton;
    private JButton boxBatchButton;
    private JButton boxDeleteButton;
    private JToolBar boxToolBar;
    private JPanel boxPanel2;
    private JdbTextField noteField;
    private JLabel noteCaption;
    private JPanel basicInfoPanel;
    private JPanel basicInfoFillerPanel;
    private JPanel basicInfoEastPanel;
    private JLabel extraLabel;
    private JdbTextField extraField;
    private JLabel basicTtlActQtyLabel;
    private JdbTextField ownerField;
    private JLabel ownerLabel;
    private JdbTextField dueField;
    private JLabel contactLabel;
    private JdbTextField contactField;
    private JLabel execTimeLabel;
    private JdbTextField boxCodeField;
    private JdbTextArea memoArea;
    private JScrollPane memoScrollPane;
    private JPanel memoPanel;
    private JMenuItem abolishMenuItem;
    private JMenuItem confirmMenuItem2;
    private JMenuItem redoMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem resumeMenuItem2;
    private JMenuItem executeMenuItem;
    private JMenuItem confirmMenuItem;
    private JLabel exportLabel;
    private JTextField searchField;
    private JPanel searchFillerPanel;
    private StorageDataSet booleanDataSet;
    private StorageDataSet gmnProgDataSet;
    private StorageDataSet stkFormDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet boxDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet gmnTypeDataSet;
    private TdDataSet bxiDataSet;
    private TdDataSet boxDetailDataSet;
    /**
     * currentProductRecord carries a chosen product from a picker, batch loop or input panel to
     * the PROD_CODE change listener, which uses it instead of a server lookup and then sets it
     * back to null. The color and class listeners skip their own derivation while it is set.
     */
    private Record currentProductRecord = null;
    /**
     * currentBxiRecord plays the same role for product classes and the PROD_CLS_CODE listener. The
     * COLOR_ID listener also skips its work while it is set.
     */
    private Record currentBxiRecord = null;
    /**
     * Shared hand-over fields follow one rule: the picker sets them, and the matching change
     * listener consumes and clears them, even when its apply step throws.
     */
    private Record productRecord = null;
    /**
     * locationRecord carries the picked personnel record between the mover picker and the
     * MOVER_NUM listener.
     */
    private Record locationRecord = null;
    /**
     * Shared by the single-product, assorted and box location listeners; validateDetail also sets
     * them from the assistance panels.
     */
    private Record fromLocRecord = null;
    private Record toLocRecord = null;
    /**
     * boxRecord holds the picked or fetched color record until the COLOR_ID listener applies it;
     * the class listener does nothing while it is set.
     */
    private Record boxRecord = null;
    private Record bxiRecord = null;
    /**
     * specRecord holds the bulk spec chosen in the BLK_SPEC_NUM picker until the spread view's
     * change listener uses it.
     */
    private Record specRecord = null;
    /**
     * The single-product contents of the box last looked up by BOX_CODE; validateDetail adds them
     * to the single-product lines when the box line is posted.
     */
    private RecordSet boxDetailRecords = null;
    /**
     * The header record of that box. It is kept only for assorted (BXI_ENABLED) boxes, because
     * only those add assorted lines.
     */
    private Record batchRecord = null;
    /**
     * True while validateDetail expands box contents into the other line sets, or while a movement
     * type writes the stock forms. Product, class and assorted change listeners skip their
     * lookups, and showRowStatus skips reloading typeControl, while it is set.
     */
    private boolean boxFilling = false;
    /**
     * Whether negative box counts and actual quantities are accepted, from
     * DOC_NEGATIVE_QUANTITY_ALLOWED for GMN.
     */
    private boolean allowNegative = false;

    private String caption;

    private class DetailSpreadedCheckActionListener
        implements ActionListener {

    public void actionPerformed(ActionEvent actionEvent) {
        try {
        // The pending edit is posted first. If that fails, the check box is flipped back so its
        // state still matches the view in use, and the error is reported.
        detailTable.getDataSet().post();
        }
        catch (DataSetException e) {
        autoCheckBox.setSelected(!autoCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().
                dispatch(new ExceptionEvent(detailDataSet, detailTable, e));
        }
        else {
            throw e;
        }
        return;
        }
        // Switch the detail table between the spread (TD) view and the plain detail view
        if (autoCheckBox.isSelected()) {
        // Spread mode: boxDetailDataSet wraps detailDataSet, the table shows the wrapper, and the
        // pair is registered in detailTdDataSets. Switching back unbinds the wrapper and removes
        // the entry.
        boxDetailDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(boxDetailDataSet);
        detailTdDataSets.put(detailDataSet, boxDetailDataSet);
        }
        else {
        boxDetailDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
        }
        // Moves to the current row again through the new view, then refreshes detail status.
        detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
        showDetailStatus();
    }
    }

    private class DetailDataSetNavigationListener
        implements NavigationListener {
    public void navigated(NavigationEvent event) {
        // Locks single-product lines that already have quantity allocated (ALLOC_QTY > 0):
        // product, class, color and both locations become read-only, and delete and clear are
        // disabled. Unallocated lines are editable again, but the buttons are not re-enabled here.
        if (detailDataSet.getBigDecimal("ALLOC_QTY").compareTo(BigDecimal.ZERO) > 0) {
        detailDataSet.getColumn("PROD_ID").setEditable(false);
        detailDataSet.getColumn("PROD_CODE").setEditable(false);
        detailDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
        detailDataSet.getColumn("COLOR_CODE").setEditable(false);
        detailDataSet.getColumn("FROM_LOC_NUM").setEditable(false);
        detailDataSet.getColumn("TO_LOC_NUM").setEditable(false);
        detailDeleteButton.setEnabled(false);
        detailClearButton.setEnabled(false);
        }
        else {
        detailDataSet.getColumn("PROD_ID").setEditable(true);
        detailDataSet.getColumn("PROD_CODE").setEditable(true);
        detailDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
        detailDataSet.getColumn("COLOR_CODE").setEditable(true);
        detailDataSet.getColumn("FROM_LOC_NUM").setEditable(true);
        detailDataSet.getColumn("TO_LOC_NUM").setEditable(true);
        }
    }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener
        implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet recordSet = null;
        // Multi-select is off, so exactly one product is parked in currentProductRecord, and its
        // code becomes the edited value.
        if ( (recordSet = ProductSelectDialog.select(
            GoodsMovingNoteFrame.this, null, false, false)) != null) {
        currentProductRecord = recordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(currentProductRecord.getField("PROD_CODE").getString());
        return value;
        }
        return null;
    }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener
        implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
        RecordSet recordSet = null;
        // One product class is picked and parked in currentBxiRecord for the class listener.
        if ( (recordSet = ProductClassSelectDialog.select(
            GoodsMovingNoteFrame.this, null, false, false)) != null) {
        currentBxiRecord = recordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
        return value;
        }
        return null;
    }
    }

    private class DetailDataSetProdCodeColumnChangeListener
            extends ColumnChangeAdapter {

        /**
         * @param dataSet DataSet
         * @param column Column
         * @param newValue Variant
         * @throws Exception
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            String code = newValue.getString();
            // An empty code clears every product-derived column, including the formula's extra
            // class columns, color, spec and edition.
            if (code.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(caption,
                        (StorageDataSet)dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            }
            else if(!boxFilling){
                // A typed code is fetched through ProductHelper.getByNumber. On success the edited
                // value is replaced by the code the server returns, and a failure throws with the
                // server's text.
                if (currentProductRecord == null) {
                    VariantHolder outRecordSet = new VariantHolder();
                    outRecordSet.value = new TransientRecordSet();
                    VariantHolder errText = new VariantHolder();
                    if (!ProductHelper.getByNumber(code, true, GoodsMovingNoteFrame.this,
                                                                                 outRecordSet, errText)) {
                        throw new Exception( (String) errText.value);
                    }

                    currentProductRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
                    newValue.setString(currentProductRecord.getField("PROD_CODE").getString());
                }
                // Copies product, class, quantity decimals, spec group, extra class columns,
                // color, spec and edition from the record. The record is cleared in finally so it
                // is never applied twice.
                try {
                    dataSet.setBigDecimal("PROD_ID",
                                                                currentProductRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                                                currentProductRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                                                        currentProductRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                                                        currentProductRecord.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                            currentProductRecord.getField("QTY_DIGIT").getNumber());
                    dataSet.setString("SPEC_GRP_ID",
                                        currentProductRecord.getField("SPEC_GRP_ID").getString());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                                                caption, (StorageDataSet)dataSet,currentProductRecord);
                    dataSet.setBigDecimal("COLOR_ID",
                                                                currentProductRecord.getField("COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID",
                                                                currentProductRecord.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION",
                                                        currentProductRecord.getField("EDITION").getString());
                }
                finally {
                    currentProductRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener
        extends ColumnChangeAdapter {

    /**
     * @param dataSet DataSet
     * @param column Column
     * @param newValue Variant
     * @throws Exception
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
        // Runs only when the class is set on its own: not while a product or color record is being
        // applied, and not during box filling.
        if (currentProductRecord == null && boxRecord == null && !boxFilling) {
        String code = newValue.getString();
        // An empty class clears the class-derived columns, the formula's extra columns, color and
        // edition.
        if (code.length() == 0) {
            dataSet.setAssignedNull("PROD_CLS_ID");
            dataSet.setAssignedNull("PROD_NAME");
            dataSet.setAssignedNull("SPEC_GRP_ID");
            dataSet.setAssignedNull("QTY_DIGIT");
            DocProductClassColumnsExtender.clearExtendedColumnValues(caption,
                (StorageDataSet)dataSet);
            dataSet.setAssignedNull("COLOR_ID");
            dataSet.setAssignedNull("EDITION");
        }
        else {
            if (currentBxiRecord == null) {
            VariantHolder outRecordSet = new VariantHolder();
            // ProductClassHelper.get fills an array of two record sets; only the first record of
            // slot 0 is used, and the edited value becomes the code the server returns.
            Object[] recordSets = new TransientRecordSet[2];
            recordSets[0] = new TransientRecordSet();
            outRecordSet.value = recordSets;
            VariantHolder errText = new VariantHolder();
            if (!ProductClassHelper.get(code, true, GoodsMovingNoteFrame.this,
                                        outRecordSet, errText)) {
                throw new Exception( (String) errText.value);
            }
            currentBxiRecord = ( (RecordSet[]) outRecordSet.value)[0].getRecord(0);
            newValue.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
            }
            try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                    currentBxiRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_NAME",
                                currentBxiRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                                currentBxiRecord.getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT",
                                currentBxiRecord.getField("QTY_DIGIT").getNumber());
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                                            caption, (StorageDataSet)dataSet,currentBxiRecord);
            // Color and edition are set only for a class that is single-color or single-edition
            // and defines one; otherwise the row keeps its own values.
            BigDecimal colorId=null;
            String edition=null;
            if(!BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString()) && !currentBxiRecord.getField("COLOR_ID").isNull()) {
                colorId=currentBxiRecord.getField("COLOR_ID").getNumber();
            }
            if(!BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION").getString()) && !currentBxiRecord.getField("EDITION").isNull()) {
                edition=currentBxiRecord.getField("EDITION").getString();
            }
            if(colorId!=null) dataSet.setBigDecimal("COLOR_ID",colorId);
            if(edition!=null) dataSet.setString("EDITION",edition);
            }
            finally {
            // Cleared in finally so a failed apply does not carry over to the next class change.
            currentBxiRecord = null;
            }
        }
        }
    }
    }

    private class DetailTdDataSetTdKeysValidateListener
            implements TdKeysValidateListener {
        public void validate(TdDataSet tdDataSet, ReadWriteRow inputRow) {
            // When class or spec number is blank, PROD_CODE is nulled. Otherwise the keys {class,
            // color, '#' + spec number, edition} look up one product: class C, color R, spec 38
            // and edition E give {C, R, #38, E}.
            String clsCode = inputRow.getString("PROD_CLS_CODE");
            String specId = inputRow.getString("SPEC_NUM");
            if ( (clsCode.length() == 0) ||
                    (specId.length() == 0)) {
                tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
            }
            else {
                VariantHolder outRecordSet = new VariantHolder();
                outRecordSet.value = new TransientRecordSet();
                VariantHolder errText = new VariantHolder();
                Object[] keys = new Object[4];
                keys[0] = inputRow.getString("PROD_CLS_CODE");
                keys[1] = inputRow.getString("COLOR_CODE");
                keys[2] = '#' + inputRow.getString("SPEC_NUM");
                keys[3] = inputRow.getString("EDITION");

                try {
                    if (!ProductHelper.getByNumber(keys, false, null, outRecordSet, errText)) {
                        throw new Exception( (String) errText.value);
                    }
                    // currentProductRecord is left set for the PROD_CODE change listener, which
                    // uses and clears it. Any failure is reported as a DataSetException carrying
                    // the message.
                    currentProductRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
                    tdDataSet.getDataSet().setString("PROD_CODE",currentProductRecord.getField("PROD_CODE").getString());
                }
                catch (Exception e) {
                    throw new DataSetException(e.getMessage());
                }
            }
        }
    }
    /**
     * The stock-form defaults, and whether each may be changed, for the current movement type. The
     * GMN_TYPE listener loads it and showRowStatus reloads it.
     */
    private GmnTypeControl typeControl = new GmnTypeControl();

    private class MasterDataSetGmnTypeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
                DataSetException {
            // Loads the new type before the row holds it, then writes its three stock forms into
            // the row.
            typeControl.load(variant.getString(), gmnTypeDataSet);

            boolean oldBoxFilling = boxFilling;
            try {
                // boxFilling is raised around the writes and then restored to its prior value. The
                // stock-form listeners call showRowStatus, which would otherwise reload
                // typeControl from the row's old GMN_TYPE while this validate is still running.
                // Setting ACT_STK_FORM also runs its change listener, which may delete lines.
                boxFilling = true;

                dataSet.setString("ACT_STK_FORM", typeControl.actStkForm);
                dataSet.setString("DEST_STK_FORM", typeControl.destStkForm);
                dataSet.setString("ALLOC_STK_FORM", typeControl.allocStkForm);
            } finally {
                boxFilling = oldBoxFilling;
            }
        }

        @Override
        public void changed(DataSet dataSet, Column column, Variant preChangeValue) {
            // After the type is stored, refreshes which stock-form combos may be changed.
            showRowStatus();
        }
    }

    /**
     * The warehouse record handed from the picker to the WAREH_NUM listener.
     */
    private Record warehRecord = null;

    private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // Empty text clears warehouse id and name and stores an assigned null.
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                final VariantHolder records = new VariantHolder();
                records.value = new TransientRecordSet();
                final VariantHolder errMsg = new VariantHolder();
                // A parked picker record is reused when its number matches; otherwise a WH unit is
                // looked up under the master's UNIT_ID, and the edited value becomes the number
                // the server returns.
                if (warehRecord == null
                        || !warehRecord.getField("UNIT_NUM").getString()
                                .equals(variant.getString())) {
                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                variant.toString(), "WH", true,
                                GoodsMovingNoteFrame.this, records, errMsg)) {
                            throw new Exception((String) errMsg.value);
                        }
                        warehRecord = ((RecordSet) records.value).getRecord(0);
                        variant.setString(warehRecord.getField("UNIT_NUM").getString());
                    } catch (final Exception e) {
                        // Errors become DataAwareException code 1004, pointing at warehNumField.
                        throw new DataAwareException(1004, e.getMessage(), column,
                                warehNumField);
                    }

                }
                // begin check if the location is adopted
                Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Warehouse.class);
                try {
                    if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), records,
                            errMsg)) {
                        throw new Exception((String) errMsg.value);
                    }
                    Record wareh = ((RecordSet) records.value).getRecord(0);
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
                // The warehouse id is pushed into all five location input panels so their lookups
                // stay inside the chosen warehouse; the parked record is then cleared.
                dataSet.setBigDecimal("WAREH_ID", warehId);
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
                fromLocationPanel.setWarehouseId(warehId);
                toLocationPanel.setWarehouseId(warehId);
                allocLocationPanel.setWarehouseId(warehId);
                bxiFromLocInputPanel.setWarehouseId(warehId);
                bxiToLocInputPanel.setWarehouseId(warehId);
                warehRecord = null;
            }
        }
    }

    private class MasterDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            // Lists WH units of the note's unit that the user may use, checking the add right for
            // a new note and the modify right otherwise. The chosen record is parked in
            // warehRecord.
            if ((recordSet = SysOwnerUnitSelectDialog.select(GoodsMovingNoteFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
                    dataSet.isEditingNewRow() ? "GOODS_MOVING_NOTE_ADD"
                            : "GOODS_MOVING_NOTE_MODIFY")) != null) {
                warehRecord = recordSet.getRecord(0);
                Variant result = new Variant(Variant.STRING);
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
            // Empty text clears mover id and name.
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("MOVER_ID");
                dataSet.setAssignedNull("MOVER_NAME");
            } else {
                // A parked personnel record is reused when its number matches; otherwise an EM
                // person is looked up under the note's UNIT_ID. The edited value becomes the
                // returned number, and errors point at moverNumField.
                if (locationRecord == null
                        || !locationRecord.getField("PRSNL_NUM").getString()
                                .equals(variant.getString())) {
                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errMsg = new VariantHolder();
                    try {
                        if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                variant.toString(), "EM", true, GoodsMovingNoteFrame.this, records,
                                errMsg)) {
                            throw new Exception((String) errMsg.value);
                        }
                        locationRecord = ((RecordSet) records.value).getRecord(0);
                        variant.setString(locationRecord.getField("PRSNL_NUM").getString());
                    } catch (final Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                column, moverNumField);
                    }
                }
                // Stores the mover's id and full name and clears the parked record.
                dataSet.setBigDecimal("MOVER_ID", locationRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("MOVER_NAME", locationRecord.getField("FULL_NAME").getString());
                locationRecord = null;
            }
        }
    }

    private class MasterDataSetMoverNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            // Lists EM personnel of the note's unit and parks the choice in locationRecord.
            if ((recordSet = SysOwnerPersonnelSelectDialog.select(GoodsMovingNoteFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "EM", null, false, true)) != null) {
                locationRecord = recordSet.getRecord(0);
                Variant result = new Variant(Variant.STRING);
                result.setString(locationRecord.getField("PRSNL_NUM").getString());
                return result;
            } else {
                return null;
            }
        }
    }
    private boolean editing;
    private boolean bxiDirty = false;
    private boolean boxDirty = false;
    private boolean autoLocate = true;
    private boolean autoFill = true;
    private String lastGmnType = "";
    private String currentNoteNum;
    private int selectedRow = -1;
    /**
     * Action instances are created with the frame; runAction, showStatus and showRowStatus refer
     * to these fields, and initComponents binds them to menu items.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private ExecuteAction executeAction = new ExecuteAction();

 private class DetailDataSetFromLocNumColumnChangeListener
     extends ColumnChangeAdapter {

     public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
     // Empty text clears the source id and number and stores an assigned null.
     if (newValue.getString().length() == 0) {
         newValue.setNull(Variant.ASSIGNED_NULL);
         dataSet.setAssignedNull("FROM_LOC_ID");
         dataSet.setAssignedNull("FROM_LOC_NUM");
     } else  {
         // A parked picker record is reused when its number matches; otherwise the location is
         // fetched within the master's warehouse.
         if (fromLocRecord == null ||
             !fromLocRecord.getField("LOC_NUM").getString().
             equals(newValue.getString())) {

             Location locSvrIntf = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                 newStub(Location.class);

             VariantHolder outRecordSet = new VariantHolder();
             outRecordSet.value = new TransientRecordSet();
             VariantHolder errText = new VariantHolder();

             try {
                 if (!locSvrIntf.get(
                     masterDataSet.getBigDecimal("WAREH_ID"),
                     newValue.getString(), outRecordSet, errText)) {
                     throw new Exception( (String) errText.value);
                 }

                 fromLocRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
         } //try
         catch (Exception e) {
         // Errors become DataAwareException code 1004, pointing at the single-product table.
         throw new DataAwareException(
             1004,
             e.getMessage(), column, detailTable);
         } //catch
                } // if
        dataSet.setBigDecimal("FROM_LOC_ID",fromLocRecord.getField("LOC_ID").getNumber());
        dataSet.setString("FROM_LOC_NUM",fromLocRecord.getField("LOC_NUM").getString());
        // Stores id and number, then clears the parked record.
        fromLocRecord = null;
         } // else
     } // function
 } // class

 private class DetailDataSetFromLocNumColumnCustomEditListener
     implements ColumnCustomEditListener {
     public Variant customEdit(DataSet dataSet, Column column) {
     RecordSet recordSet = null;
        // Picks a source location of the master's warehouse and parks it in fromLocRecord.
        if ( (recordSet = LocationSelectDialog.select(GoodsMovingNoteFrame.this,
                masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
            fromLocRecord = recordSet.getRecord(0);

            Variant value = new Variant(Variant.STRING);
            value.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
            return value;
        }
        return null;
     }
 }

 private class DetailDataSetToLocNumColumnChangeListener
     extends ColumnChangeAdapter {

     public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
     // Same rules for the target location: empty clears, a matching parked record is reused,
     // otherwise the location is looked up in the master's warehouse.
     if (newValue.getString().length() == 0) {
         newValue.setNull(Variant.ASSIGNED_NULL);
         dataSet.setAssignedNull("TO_LOC_ID");
         dataSet.setAssignedNull("TO_LOC_NUM");
     } else  {
         if (toLocRecord == null ||
             !toLocRecord.getField("LOC_NUM").getString().
             equals(newValue.getString())) {

             Location locSvrIntf = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                 newStub(Location.class);

             VariantHolder outRecordSet = new VariantHolder();
             outRecordSet.value = new TransientRecordSet();
             VariantHolder errText = new VariantHolder();

             try {
                 if (!locSvrIntf.get(
                     masterDataSet.getBigDecimal("WAREH_ID"),
                     newValue.getString(), outRecordSet, errText)) {
                     throw new Exception( (String) errText.value);
                 }

                 toLocRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
         } //try
         catch (Exception e) {
         throw new DataAwareException(
             1004,
             e.getMessage(), column, detailTable);
         } //catch
                } // if
        // Stores id and number, then clears the parked record.
        dataSet.setBigDecimal("TO_LOC_ID",toLocRecord.getField("LOC_ID").getNumber());
        dataSet.setString("TO_LOC_NUM",toLocRecord.getField("LOC_NUM").getString());
        toLocRecord = null;
         } // else
     } // function
 } // class

 private class DetailDataSetToLocNumColumnCustomEditListener
     implements ColumnCustomEditListener {
     public Variant customEdit(DataSet dataSet, Column column) {
     RecordSet recordSet = null;
        // Picks a target location of the master's warehouse and parks it in toLocRecord.
        if ( (recordSet = LocationSelectDialog.select(GoodsMovingNoteFrame.this,
                masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
            toLocRecord = recordSet.getRecord(0);

            Variant value = new Variant(Variant.STRING);
            value.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
            return value;
        }
        return null;
     }
 }
    /**
     * Assorted and box actions are bound to the toolbar buttons in initComponents and registered
     * per data set in linkDetailDataSets.
     */
    private ReverseExecuteAction reverseExecuteAction = new ReverseExecuteAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private JCheckBox assistInputCheckBox;
    private JPanel detailInputSouthPanel;
    private JPanel detailLocPanel;
    private JCheckBox activeCheckBox;

    private JPanel boxNorthPanel;
    private JPanel boxLocPanel;
    private JPanel boxAssisPanel;
    private BoxInputPanel boxInputPanel;

    private LocationInputPanel boxToLocPanel;

    private JPanel bxiAssisPanel;
    /**
     * This panel is also referenced as boxToLocPanel; validateDetail reads box target locations
     * from it.
     */
    private LocationInputPanel allocLocationPanel; //调拨库位面板

    private JPanel subPanel;
    private Record auditRecord;
    private Record checkRecord;

    /**
     * 保存之前，将配码明细合并到单品明细中。
     * @return boolean 是否可以继续保存。
     */
    protected boolean beforeSave() {
        // Only notes whose actual stock form is ASSORTED merge. For other forms the single-product
        // lines are saved as entered.
        if (masterDataSet.getString("ACT_STK_FORM").equals(StockForm.ASSORTED)) {
            boolean byBxi = true;
            // When status bit 2 is set on the master row, the original row's ACT_STK_FORM decides.
            // If the note was already assorted, the single-product lines are reset and re-derived;
            // otherwise the lines entered under the previous form are deleted first.
            if ( (masterDataSet.getStatus() & 2) != 0) {
                DataRow row = new DataRow(masterDataSet);
                masterDataSet.getOriginalRow(masterDataSet, row);
                byBxi = row.getString("ACT_STK_FORM").equals(StockForm.ASSORTED);
            }
            if (byBxi) {
                detailDataSet.reset();
            }
            else {
                detailDataSet.deleteAllRows();
            }
            // Merges the spread QTY and the box counts of bxiDataSet into detailDataSet. Lines are
            // matched by class, color, spec, both locations and edition, and product and location
            // columns plus ALLOC_QTY and ACT_QTY are filled. An assorted line's LINE_NUM becomes
            // the ROW_NUM of the single-product lines it produces.
            HashMap bxiToDtlMap = new HashMap();
            bxiToDtlMap.put("LINE_NUM", "ROW_NUM");
            DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
                                                                                    new String[] {
                                                                                    "QTY"
                                                                                    },
                                                                                    new String[] {
                                                                                    "ALLOC_BOX", "ACT_BOX"
                                                                                    },
                                                                                    detailDataSet,
                                                                                    new String[] {
                                                                                    "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
                                                                                    "FROM_LOC_ID", "TO_LOC_ID", "EDITION"
                                                                                    },
                                                                                    new String[] {
                                                                                    "PROD_ID", "PROD_CODE", "FROM_LOC_ID",
                                                                                    "TO_LOC_ID"
                                                                                    },
                                                                                    new String[] {
                                                                                    "ALLOC_QTY", "ACT_QTY"
                                                                                    },
                                                                                    bxiToDtlMap);
        }
        // Always allows the save; merge failures propagate as exceptions.
        return true;
    } // beforeSave

    protected void validateDetail(DataSet ds,
                                                                ReadWriteRow detailRow,
                                                                ReadRow oldRow) throws
            Exception {
        // Single-product lines need a product. ALLOC_QTY defaults to 0, blank locations are taken
        // from the assistance panels, and line and row numbers follow the current maximum.
        if (ds == detailDataSet) {
            // check values
            if (detailRow.getString("PROD_CODE").length() == 0) {
                // Each failure first switches to the tab holding the offending table, so the
                // required column is visible when the error is shown.
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
                                                                                    detailTable);
            }

            if (detailRow.isNull("ALLOC_QTY")) {
                detailRow.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
            }

            // A blank source location falls back to the assistance panel's pick; with no pick, the
            // column is required.
            if (detailRow.getString("FROM_LOC_NUM").length() == 0) {
                fromLocRecord = fromLocationPanel.getLocationData();
                if (fromLocRecord == null) {
                    if (detailPane.getSelectedComponent() != detailPanel) {
                        detailPane.setSelectedComponent(detailPanel);
                    }
                    throw new ColumnRequiredException(detailRow.getColumn("FROM_LOC_NUM"),
                                                                                        detailTable);
                }
                detailRow.setString("FROM_LOC_NUM",
                                                        fromLocRecord.getField("LOC_NUM").getString());
            }

            // The same fallback for the target location.
            if (detailRow.getString("TO_LOC_NUM").length() == 0) {
                toLocRecord = toLocationPanel.getLocationData();
                if (toLocRecord == null) {
                    if (detailPane.getSelectedComponent() != detailPanel) {
                        detailPane.setSelectedComponent(detailPanel);
                    }
                    throw new ColumnRequiredException(detailRow.getColumn("TO_LOC_NUM"),
                                                                                        detailTable);
                }
                detailRow.setString("TO_LOC_NUM",
                                                        toLocRecord.getField("LOC_NUM").getString());
            }

            if (detailRow.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                detailRow.setBigDecimal("LINE_NUM",
                                                                ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
            // ROW_NUM is numbered only when empty, so rows created by the merge keep the assorted
            // line number they were given.
            if (detailRow.isNull("ROW_NUM")) {
                detailRow.setBigDecimal("ROW_NUM",
                                                                ds.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
            }
        }
        else if (ds == bxiDataSet) {
            // check values
            if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != assortedPanel) {
                    detailPane.setSelectedComponent(assortedPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
                                                                                    bxiTable);
            }

            // An assorted line needs a color; the error points at COLOR_CODE, the column the user
            // edits.
            if (detailRow.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != assortedPanel) {
                    detailPane.setSelectedComponent(assortedPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
                                                                                    bxiTable);
            }

            // A missing allocated box count defaults to 0.
            if (detailRow.isNull("ALLOC_BOX")) {
                detailRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            }

            // Blank locations fall back to the assorted assistance panels; the picked records are
            // kept in auditRecord and checkRecord.
            if (detailRow.getString("FROM_LOC_NUM").length() == 0) {
                auditRecord = bxiFromLocInputPanel.getLocationData();
                if (auditRecord == null) {
                    if (detailPane.getSelectedComponent() != assortedPanel) {
                        detailPane.setSelectedComponent(assortedPanel);
                    }
                    throw new ColumnRequiredException(detailRow.getColumn("FROM_LOC_NUM"),
                                                                                        bxiTable);
                }
                detailRow.setString("FROM_LOC_NUM",
                                                        auditRecord.getField("LOC_NUM").getString());
            }

            if (detailRow.getString("TO_LOC_NUM").length() == 0) {
                checkRecord = bxiToLocInputPanel.getLocationData();
                if (checkRecord == null) {
                    if (detailPane.getSelectedComponent() != assortedPanel) {
                        detailPane.setSelectedComponent(assortedPanel);
                    }
                    throw new ColumnRequiredException(detailRow.getColumn("TO_LOC_NUM"),
                                                                                        bxiTable);
                }
                detailRow.setString("TO_LOC_NUM",
                                                        checkRecord.getField("LOC_NUM").getString());
            }

            // With free lines disabled, every assorted line must carry an assortment.
            if (!enabled && detailRow.isNull("SAT_ID")) {
                throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
                                                                                    bxiTable);
            }
            // Free lines build the eigen string from the QTY cells of their spec group; assortment
            // lines strip the owner part from the stored string. An empty result means no size has
            // a quantity.
            String egnStr = detailRow.isNull("SAT_ID")
                    ? SpecHelper.calculateEigenString(detailRow,
                                                                                        "SPEC_GRP_ID",
                                                                                        "QTY")
                    : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
            if (egnStr.length() == 0) {
                if (detailPane.getSelectedComponent() != assortedPanel) {
                    detailPane.setSelectedComponent(assortedPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                                                                                    bxiTable);
            }
            // UNIT_QTY is the pieces per box, the sum over the spec cells: cells 2, 3 and 1 give
            // 6.
            detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
            // Bulk lines keep their specId=1 string unchanged. A free line is checked with
            // checkFreeBxi and gets the owner id bound when the V binding is on; an assortment
            // line gets it when the F binding is on.
            if (detailRow.isNull("BLK_SPEC_ID")) {
                if (detailRow.isNull("SAT_ID")) {
                    SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
                    if (confirmed) {
                        egnStr = SpecHelper.bindEigenStringOwner(egnStr, (BigDecimal)
                                Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                    }
                }
                else if (dirty) {
                    egnStr = SpecHelper.bindEigenStringOwner(egnStr, (BigDecimal)
                            Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                }
                detailRow.setString("EGN_STR", egnStr);
            }
            // A new assorted line always gets MAX_LINE_NUM + 1.
            if (detailRow.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                detailRow.setBigDecimal("LINE_NUM",
                                                                ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
        }
        else if (ds == boxDataSet) {
            if (detailRow.isNull("BOX_CODE")) {
                if (detailPane.getSelectedComponent() != boxPanel2) {
                    detailPane.setSelectedComponent(boxPanel2);
                }
                throw new ColumnRequiredException(detailRow.getColumn("BOX_CODE"),
                                                                                    boxTable);
            }
            // A box code another line has is refused before its contents are added below.
            validateKey(ds, detailRow, oldRow);

            // The source location comes from the box lookup, so a box line without it is refused.
            if (detailRow.getString("FROM_LOC_NUM").length() == 0) {
                if (detailPane.getSelectedComponent() != boxPanel2) {
                    detailPane.setSelectedComponent(boxPanel2);
                }
                throw new ColumnRequiredException(detailRow.getColumn(
                        "FROM_LOC_NUM"), boxTable);
            }

            // A blank target location falls back to the box assistance panel's pick.
            if (detailRow.getString("TO_LOC_NUM").length() == 0) {
                boxToLocData = allocLocationPanel.getLocationData();
                if (boxToLocData == null) {
                    if (detailPane.getSelectedComponent() != boxPanel2) {
                        detailPane.setSelectedComponent(boxPanel2);
                    }
                    throw new ColumnRequiredException(detailRow.getColumn(
                            "TO_LOC_NUM"), boxTable);
                }
                detailRow.setString("TO_LOC_NUM", boxToLocData.getField("LOC_NUM").getString());
            }

            if (detailRow.isNull("ALLOC_BOX")) {
                detailRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            }

            // boxFilling holds back the product and assorted listeners while the box's contents
            // are written into the other two line sets; finally resets it.
            boxFilling = true;

            try {
                // Every line a box fills gets the box's source and target locations. Assorted
                // lines match on class, color, EGN_STR and locations and receive ACT_BOX;
                // single-product lines match on product and locations and receive ACT_QTY.
                final String[] boxBindCols = new String[] {
                        "FROM_LOC_ID", "FROM_LOC_NUM",
                        "TO_LOC_ID", "TO_LOC_NUM"};
                final String[] assortedBoxCols = new String[] {
                        "PROD_CLS_ID", "COLOR_ID", "EGN_STR",
                        "FROM_LOC_ID", "TO_LOC_ID"};
                final String[] atomicBoxCols= new String[] {
                        "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"};

                // A new box adds its contents: assorted lines only for a BXI_ENABLED box, from
                // batchRecord, and single-product lines always, from boxDetailRecords.
                if (oldRow == null) {
                    if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(
                                batchRecord,
                                false,
                                bxiDataSet,
                                "ACT_BOX",
                                assortedBoxCols,
                                boxBindCols,
                                new Object[] {
                                detailRow.getBigDecimal("FROM_LOC_ID"),
                                detailRow.getString("FROM_LOC_NUM"),
                                detailRow.getBigDecimal("TO_LOC_ID"),
                                detailRow.getString("TO_LOC_NUM")
                                },
                                null
                                );
                    }
                    BoxHelper.fillInDetail(
                            boxDetailRecords,
                            false,
                            detailDataSet,
                            "ACT_QTY",
                            atomicBoxCols,
                            boxBindCols,
                            new Object[] {
                            detailRow.getBigDecimal("FROM_LOC_ID"),
                            detailRow.getString("FROM_LOC_NUM"),
                            detailRow.getBigDecimal("TO_LOC_ID"),
                            detailRow.getString("TO_LOC_NUM")
                            },
                            null
                            );
                }
                else {
                    // 先按原箱码处理，再按当前箱的内容处理
                    if (BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"))) {
                        // An edited box first takes out the contents of its previous code, using
                        // the same call with true that the delete listener uses, then adds the
                        // contents of the current box.
                        BoxHelper.fillInBxi(
                                oldRow.getString("BOX_CODE"),
                                true,
                                bxiDataSet,
                                "ACT_BOX",
                                assortedBoxCols,
                                boxBindCols,
                                new Object[] {
                                detailRow.getBigDecimal("FROM_LOC_ID"),
                                detailRow.getString("FROM_LOC_NUM"),
                                detailRow.getBigDecimal("TO_LOC_ID"),
                                detailRow.getString("TO_LOC_NUM")
                                },
                                null
                                );
                    }
                    BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"),
                                                                 true, detailDataSet, "ACT_QTY",
                                                                 atomicBoxCols,
                                                                 boxBindCols,
                                                                 new Object[] {
                                                                 detailRow.getBigDecimal("FROM_LOC_ID"),
                                                                 detailRow.getString("FROM_LOC_NUM"),
                                                                 detailRow.getBigDecimal("TO_LOC_ID"),
                                                                 detailRow.getString("TO_LOC_NUM")
                                                                 },
                                                                 null);
                    if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(
                                batchRecord,
                                false,
                                bxiDataSet,
                                "ACT_BOX",
                                assortedBoxCols,
                                boxBindCols,
                                new Object[] {
                                detailRow.getBigDecimal("FROM_LOC_ID"),
                                detailRow.getString("FROM_LOC_NUM"),
                                detailRow.getBigDecimal("TO_LOC_ID"),
                                detailRow.getString("TO_LOC_NUM")
                                },
                                null
                                );
                    }
                    BoxHelper.fillInDetail(
                            boxDetailRecords,
                            false,
                            detailDataSet,
                            "ACT_QTY",
                            atomicBoxCols,
                            boxBindCols,
                            new Object[] {
                            detailRow.getBigDecimal("FROM_LOC_ID"),
                            detailRow.getString("FROM_LOC_NUM"),
                            detailRow.getBigDecimal("TO_LOC_ID"),
                            detailRow.getString("TO_LOC_NUM")
                            },
                            null
                            );
                }
            }
            finally {
                boxFilling = false;
            }
        }
    }

    private class BoxDataSetBoxCodeColumnChangeListener
            extends ColumnChangeAdapter {

        public void validate(DataSet ds, Column col, Variant val) throws Exception {
            // Emptying the code clears every column the box lookup fills.
            if (val.getString().length() == 0) {
                val.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("BXI_ENABLED");
                ds.setAssignedNull("PROD_CLS_ID");
                ds.setAssignedNull("COLOR_ID");
                ds.setAssignedNull("SAT_ID");
                ds.setAssignedNull("EGN_STR");
                ds.setAssignedNull("FROM_LOC_ID");
                ds.setAssignedNull("FROM_LOC_NUM");
                ds.setAssignedNull("ALLOC_BOX");
                ds.setAssignedNull("ACT_BOX");
            }
            else {
                try {
                    Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                            newStub(Box.class);
                    VariantHolder errmsg = new VariantHolder();
                    VariantHolder resultvh = new VariantHolder();
                    // box.get fills slot 0 with the box header and slot 1 with its single-product
                    // contents; the third slot stays null.
                    resultvh.value = new RecordSet[] {new RecordSet(), new RecordSet(), null};
                    if (box.get(val.getString(), resultvh, errmsg)) {
                        batchRecord = ( (RecordSet[]) resultvh.value)[0].getRecord(0);
                        //构成组合箱的单品明细行的存放
                        boxDetailRecords = ( (RecordSet[]) resultvh.value)[1];

                        // On an ASSORTED_BOXED note the box must be assorted; otherwise the
                        // message names the box code and the required box type.
                        if (masterDataSet.getString("ACT_STK_FORM").
                                equals(StockForm.ASSORTED_BOXED)) {
                            if (!BoolStr.getBoolean(batchRecord.getField("BXI_ENABLED")
                                                                            .toString())) {
                                throw new
                                        Exception(MessageFormat.format(DataModel.getDefault().
                                        getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                                                                                    new Object[] {DataModel.getDefault().
                                                                                    getCaption("BOX"), val.getString(),
                                                                                    DataModel.getDefault().
                                                                                    getCaption("ASSORTED_BOX")}));
                            }
                        }

                        //通过箱码查找所在库位
                        BoxedStock bxdStk = new RMIProxy(Consumer.getDefaultConsumer().
                                getSession()).newStub(BoxedStock.class);
                        // The holder is reused for the location lookup. The box must be found in
                        // the master's warehouse, or its error message is thrown.
                        resultvh.value = new TransientRecordSet();
                        if (bxdStk.getLocation(masterDataSet.getBigDecimal("WAREH_ID"),
                                                                     val.getString(), resultvh, errmsg)) {
                            ;
                        }
                        else {
                            throw new Exception( (String) errmsg.value);
                        }

                        // The box line takes the header's class, color, assortment (when present)
                        // and eigen string, its current location as source, no allocation, and one
                        // actual box.
                        ds.setString("BXI_ENABLED", batchRecord.getField("BXI_ENABLED").
                                                 getString());
                        ds.setBigDecimal("PROD_CLS_ID", batchRecord.getField("PROD_CLS_ID").
                                                         getNumber());
                        ds.setBigDecimal("COLOR_ID", batchRecord.getField("COLOR_ID").
                                                         getNumber());
                        if (! (batchRecord.getField("SAT_ID").isNull())) {
                            ds.setBigDecimal("SAT_ID", batchRecord.getField("SAT_ID").
                                                             getNumber());
                        }
                        ds.setBigDecimal("FROM_LOC_ID",
                                                         ( (RecordSet) resultvh.value).getRecord(0).
                                                         getField("LOC_ID").getNumber());
                        ds.setString("FROM_LOC_NUM",
                                                 ( (RecordSet) resultvh.value).getRecord(0).getField("LOC_NUM").
                                                 getString());
                        ds.setString("EGN_STR", batchRecord.getField("EGN_STR").getString());
                        ds.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
                        ds.setBigDecimal("ACT_BOX", BigDecimal.ONE);

                    }
                    else {
                        throw new RemoteException( (String) errmsg.value);
                    }
                }
                finally {
                    // batchRecord is kept only for assorted boxes, the only case in which
                    // validateDetail reads it.
                    if (!BoolStr.getBoolean(ds.getString("BXI_ENABLED"))) {
                        batchRecord = null;
                    }
                }
            }
        }
    }

    private class BoxDataSetActBoxColumnChangeListener
            extends ColumnChangeAdapter {

        public void changed(DataSet dataset, Column column, Variant val) {
            // Reduces ACT_BOX to a sign: any positive count becomes 1 and any negative count -1,
            // so 5 becomes 1 and -3 becomes -1; 0 is left as is.
            if (val.getBigDecimal().compareTo(BigDecimal.ZERO) > 0) {
                boxDataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
            }
            else if (val.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                BigDecimal actCount = new BigDecimal( -1);
                boxDataSet.setBigDecimal("ACT_BOX", actCount);
            }
        }
    }
    private JPanel contentPanel;

    // * Row status show *
    // Update any correlated component's status according to the current row status of the table
    @Override
    protected void showRowStatus() {
        if (!boxFilling) {
            // During boxFilling the GMN_TYPE listener has already loaded the new type, so
            // reloading from the row, which still holds the old type, is skipped.
            typeControl.load(masterDataSet.getString("GMN_TYPE"), gmnTypeDataSet);
        }

        // A fix to the stock form could eliminate the alternative possibilities
        allocStkFormCombo.setEnabled(masterDataSet.isEnableUpdate() & typeControl.allocStkFormAlt);
        destStkFormCombo.setEnabled(masterDataSet.isEnableUpdate() & typeControl.destStkFormAlt);
        actStkFormCombo.setEnabled(masterDataSet.isEnableUpdate() & typeControl.actStkFormAlt);

        // Enable or disable the corresponding panels explicitly by setting the enabled property of the
        // corresponding tabs of their host tabbed pane. To guard the invisible ones being figured out
        // as editing objects by the operator.
        boolean isAssorted = StockForm.ASSORTED.equals(masterDataSet.getString("ACT_STK_FORM")) |
                StockForm.ASSORTED_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"));
        boolean isBoxTab = StockForm.BULK_BOXED.equals(masterDataSet.getString("ACT_STK_FORM")) |
                StockForm.ASSORTED_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"));

        // Leaves the assorted tab before it is disabled, so the user is never left on a disabled
        // tab.
        if (!isAssorted && detailPane.getSelectedComponent() == assortedPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }

        // The assorted tab is enabled for ASSORTED and ASSORTED_BOXED, the box tab for BULK_BOXED
        // and ASSORTED_BOXED.
        detailPane.setEnabledAt(detailPane.indexOfComponent(assortedPanel), isAssorted);
        detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel2), isBoxTab);

        // Visual control
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean disposed = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        // The red SUSPEND and CANCEL captions show a suspended or cancelled note.
        infoLabel.setVisible(suspended);
        bxiHintLabel.setVisible(disposed);

        // determines what and which buttons to control

        // = Availability Calculation by a Row
        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canSuspend = false;
        boolean canResume = false;
        boolean canAbolish = false;
        boolean canExecute = false;
        boolean canReverseExecute = false;

        // Create a holder
        VariantHolder vh = new VariantHolder();
        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

        // Workflow availability is worked out only when there are no unsaved changes; otherwise
        // every action ends up disabled.
        if (!isModified()) {
            if (this.listTable.getSelectedRowCount() > 1) { // With several rows selected, an action is available only if it is for every selected row
                boolean isMasterLoading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                int row = masterDataSet.getRow();
                try {
                    // Starts all true and ANDs each selected note's conditions, so a single note
                    // that fails a rule disables that action for the whole selection.
                    canConfirm = canRedo = canSuspend = canResume = canAbolish = canExecute =
                            canReverseExecute = true;
                    int[] selectRows = this.listTable.getSelectedRows();
                    for (int rowIndex:selectRows) {
                        masterDataSet.goToRow(rowIndex);
                        BigDecimal mWarehId = masterDataSet.getBigDecimal("WAREH_ID");
                        String mProgress = masterDataSet.getString("PROGRESS");
                        boolean mSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        boolean mDisposed = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

                        canConfirm = canConfirm &&
                                mProgress.equals("PG") && !mSuspended && !mDisposed &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_CONFIRM", mWarehId, vh);
                        canRedo = canRedo &&
                                mProgress.equals("CN") && !mSuspended && !mDisposed &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REDO", mWarehId, vh);
                        canExecute = canExecute &&
                                mProgress.equals("CN") && !mSuspended && !mDisposed &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_EXECUTE", mWarehId, vh);
                        canReverseExecute = canReverseExecute &&
                                mProgress.equals("EX") && !mSuspended && !mDisposed &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REVERSE_EXECUTE", mWarehId, vh);
                        canSuspend = canSuspend &&
                                !mSuspended && !mDisposed && !mProgress.equals("EX") &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_SUSPEND", mWarehId, vh);
                        canResume = canResume &&
                                mSuspended && !mDisposed &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_RESUME", mWarehId, vh);
                        canAbolish = canAbolish &&
                                !mDisposed && (mProgress.equals("PG") || mProgress.equals("CN")) &&
                                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_ABOLISH", mWarehId, vh);
                    }
                } finally {
                    // Restores cursor, events and masterLoading even if a rights check throws.
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = isMasterLoading;
                }
            } else {

                // Rules: confirm from PG; redo and execute from CN; reverse execute from EX;
                // suspend anything not in EX; resume only a suspended note; abolish from PG or CN.
                // None apply to a cancelled note, each needs the user's right on the note's
                // warehouse, and a suspended note allows only resume and abolish.
                canConfirm = progress.equals("PG") && !suspended && !disposed &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_CONFIRM", warehId, vh);

                canRedo = progress.equals("CN") && !suspended && !disposed &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REDO", warehId, vh);
                canExecute = progress.equals("CN") && !suspended && !disposed &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_EXECUTE", warehId, vh);
                canReverseExecute = progress.equals("EX") && !suspended && !disposed &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REVERSE_EXECUTE", warehId, vh);
                canSuspend = !suspended && !disposed && !progress.equals("EX") &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_SUSPEND", warehId, vh);
                canResume = suspended && !disposed &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_RESUME", warehId, vh);
                canAbolish = !disposed && (progress.equals("PG") || progress.equals("CN")) &&
                        SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_ABOLISH", warehId, vh);
            }
        }

        // Each action is first set to the opposite state, then to the final one
        confirmAction.setEnabled(!canConfirm);
        confirmAction.setEnabled(canConfirm);

        redoAction.setEnabled(!canRedo);
        redoAction.setEnabled(canRedo);

        suspendAction.setEnabled(!canSuspend);
        suspendAction.setEnabled(canSuspend);

        resumeAction.setEnabled(!canResume);
        resumeAction.setEnabled(canResume);

        abolishAction.setEnabled(!canAbolish);
        abolishAction.setEnabled(canAbolish);

        executeAction.setEnabled(!canExecute);
        executeAction.setEnabled(canExecute);

        reverseExecuteAction.setEnabled(!canReverseExecute);
        reverseExecuteAction.setEnabled(canReverseExecute);

        // 各个数据集行状态改变时应有的通用变化
        if (this.autoCheckBox.isSelected()) {
            // Location columns are made visible on whichever view of single-product lines the
            // table shows, and on the assorted and box sets when their tabs are in use.
            boxDetailDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
            boxDetailDataSet.getColumn("TO_LOC_NUM").setVisible(1);
        }
        else {
            detailDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
            detailDataSet.getColumn("TO_LOC_NUM").setVisible(1);
        }

        if (isAssorted) {
            bxiDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
            bxiDataSet.getColumn("TO_LOC_NUM").setVisible(1);
        }
        if (isBoxTab) {
            boxDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
            boxDataSet.getColumn("TO_LOC_NUM").setVisible(1);
        }

    }

    // * Row status showDisplay *
    // Update any correlated component's status according to the current row status of DetailDataSet
    @Override
    protected void showDetailStatus() {
        // Tune availabilities of the row data according to the status
        String actForm = masterDataSet.getString("ACT_STK_FORM");
        // Exactly one line set is editable per actual stock form: BULK_BOXED and ASSORTED_BOXED
        // use boxes, ASSORTED uses assorted lines, and any other form uses single-product lines.
        boolean isAssorted = actForm.equals(StockForm.ASSORTED_BOXED) || actForm.equals(StockForm.ASSORTED);
        boolean isBoxTab = actForm.equals(StockForm.ASSORTED_BOXED) || actForm.equals(StockForm.BULK_BOXED);
        detailEditables.put(detailDataSet, !isAssorted && !isBoxTab);
        detailEditables.put(bxiDataSet, isAssorted && !isBoxTab);
        detailEditables.put(boxDataSet, isBoxTab);

        super.showDetailStatus();

        // Rows and documents that already have allocations cannot be deleted or cleared
        if (detailDataSet.getBigDecimal("ALLOC_QTY").compareTo(BigDecimal.ZERO) > 0) {
            this.detailDeleteButton.setEnabled(false);
        }
        // A note with any quantity allocated cannot have its single-product lines cleared.
        if (masterDataSet.getBigDecimal("TTL_ALLOC_QTY").compareTo(BigDecimal.ZERO) > 0) {
            this.detailClearButton.setEnabled(false);
        }
        // The assorted delete button is disabled on a line with boxes allocated.
        if (bxiDataSet2.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
            this.bxiDeleteButton.setEnabled(false);
        }

        if (boxDataSet.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
            this.boxDeleteButton.setEnabled(false);
        }
        // With any boxes allocated on the note, the assorted clear button (addButton) and the box
        // clear button are disabled.
        if (masterDataSet.getBigDecimal("TTL_ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
            this.addButton.setEnabled(false);
            this.boxClearButton.setEnabled(false);
        }

        // The allocation stock form may change while there is no GMA number or no allocation stock form yet
        if (warehNumField.isEditable() && (!(masterDataSet.getString("GMA_NUM").length() > 0) ||
                                                                                                        !(masterDataSet.getString("ALLOC_STK_FORM").length() > 0))){
                allocStkFormCombo.setEnabled(true);
        } else {
                allocStkFormCombo.setEnabled(false);
        }

        // The actual stock form stays changeable while the warehouse is editable and either no
        // actual quantity is recorded (TTL_ACT_QTY of 0 or less) or the form is still blank.
        if (warehNumField.isEditable() && ((masterDataSet.getBigDecimal("TTL_ACT_QTY").compareTo(BigDecimal.ZERO) <=
                        0)||!(masterDataSet.getString("ACT_STK_FORM").length() > 0))) {
             actStkFormCombo.setEnabled(true);
        } else {
             actStkFormCombo.setEnabled(false);
        }
    }

    protected void initializeFilter(DataSet filter) {
    // Sets a window of currentRow days ending today, counting both ends: with 7, TO is today and
    // FROM is six days earlier. Columns missing from the filter are skipped.
    if (currentRow > 0) {
                Calendar cal = Calendar.getInstance();
                String colId = "DOC_DATE#TO_DATE";

                if (filter.hasColumn(colId) != null) {
                    filter.setDate(colId, new Date(cal.getTimeInMillis()));
                }

                colId = "DOC_DATE#FROM_DATE";
                if (filter.hasColumn(colId) != null) {
                    cal.add(Calendar.DATE, -(currentRow - 1));
                    filter.setDate(colId, new Date(cal.getTimeInMillis()));
                }
            }
    }

    protected void detailBatch() {
        RecordSet rs = null;
        // Multi-select products. A blank new row is cancelled, otherwise the pending row is
        // posted, so the inserts below start from a committed state.
        if ( (rs = ProductSelectDialog.select(this, null, true, false)) != null) {

            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            }
            else {
                detailDataSet.post();
            }
            // add new filling each row
            for (int i = 0; i < rs.recordCount(); i++) {
                // currentProductRecord is set before PROD_CODE so the change listener copies this
                // product instead of looking it up. Each new line gets allocated and actual
                // quantities of 1.
                currentProductRecord = rs.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",
                                                                currentProductRecord.getField("PROD_CODE").getString());
                detailDataSet.setBigDecimal("ALLOC_QTY", new BigDecimal(1));
                detailDataSet.setBigDecimal("ACT_QTY", new BigDecimal(1));
                detailDataSet.post();
            }
        }
    }

     protected void prepareReport() {
                VariantHolder error = new VariantHolder();
                // Registers the note for printing by unit and number; a failure aborts with the
                // server's message.
                if (!DocPrintHelper.register("GMN",
                        masterDataSet.getBigDecimal("UNIT_ID"), 
                        masterDataSet.getString("GMN_NUM"),
                                                                         error)) {
                    throw new RuntimeException( (String) error.value);
                }
            }

    protected Object buildReportDataSource(String reportCode) {
        // detailIndex from the report properties is 1-based: 1 selects the first registered detail
        // set, and each following number the next set in linkDetailDataSets order.
        String detailIndex = ReportBuilder.getProperty("GMN", reportCode, "detailIndex");
            return detailDataSets.get(Integer.parseInt(detailIndex) - 1);
    }  

    @Override
protected void validateMaster(ReadWriteRow row, ReadRow paraRow) throws Exception {
        // Required master fields are checked in order: allocation form, actual form, destination
        // form, then warehouse; each error points at its own control.
        if (row.getString("ALLOC_STK_FORM_DESC").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("ALLOC_STK_FORM_DESC"), allocStkFormCombo);
        }
        if (row.getString("ACT_STK_FORM_DESC").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("ACT_STK_FORM_DESC"), actStkFormCombo);
        }
        if (row.getString("DEST_STK_FORM_DESC").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("DEST_STK_FORM_DESC"), destStkFormCombo);
        }
    
        if (row.getString("WAREH_NUM").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("WAREH_NUM"), warehNumField);
        }
}

    private JPanel cardButtonsPanel;

    private JLabel subEntityCodeLabel;

    private JdbTextField codeTextField;

    private JPanel headerWestPanel;
    private JPanel bxiLocPanel;
    private JCheckBox bxiAssisCheck;

    private class BoxDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // A new row has added nothing yet; a stored row being edited (refused as another line's)
            // first drops the edit, so the box it was filled in with is taken out.
            if (dataSet.isEditingNewRow())
                return;
            if (dataSet.isEditing())
                dataSet.cancel();
            // Contents are taken out using the row's own source and target locations as the bound
            // values.
            String[] keys = {"FROM_LOC_ID", "FROM_LOC_NUM", "TO_LOC_ID", "TO_LOC_NUM"};
            Object[] initialValues = {dataSet.getBigDecimal("FROM_LOC_ID"), dataSet.getString("FROM_LOC_NUM"),
                    dataSet.getBigDecimal("TO_LOC_ID"), dataSet.getString("TO_LOC_NUM")};

            if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true, bxiDataSet, "ACT_BOX",
                        new String[]{"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "FROM_LOC_ID", "TO_LOC_ID"},
                        keys, initialValues, null);
            BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true, detailDataSet, "ACT_QTY",
                    new String[]{"PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"}, keys, initialValues, null);
        }
    }

    private class BoxDataSetNavigationListener implements NavigationListener {

        public void navigated(NavigationEvent event) {
            // Refreshes the detail buttons first, then locks an allocated box: its code becomes
            // read-only and delete and clear are disabled. Delete is re-enabled only when the
            // new-box button (boxBatchButton) is enabled.
            showDetailStatus();
            if (boxDataSet.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
                boxDataSet.getColumn("BOX_CODE").setEditable(false);
                boxDeleteButton.setEnabled(false);
                boxClearButton.setEnabled(false);
            } else {
                boxDataSet.getColumn("BOX_CODE").setEditable(true);
                if (boxBatchButton.isEnabled())
                    boxDeleteButton.setEnabled(true);
            }
        }
    }

    private class BoxDataSetToLocNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            // Empty text clears the target id and number.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("TO_LOC_ID");
                dataSet.setAssignedNull("TO_LOC_NUM");
            } else {
                // A parked picker record is reused when its number matches; otherwise the location
                // is looked up in the master's warehouse, and errors point at boxTable.
                if (toLocRecord == null || !toLocRecord.getField("LOC_NUM").getString().equals(value.getString())) {
                    Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errMsg = new VariantHolder();

                    try {
                        if (location.get(masterDataSet.getBigDecimal("WAREH_ID"), value.getString(), records, errMsg))
                            toLocRecord = ((RecordSet) records.value).getRecord(0);
                        else
                            throw new java.lang.Exception((String) errMsg.value);
                    } catch (java.lang.Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, boxTable);
                    }
                }

                dataSet.setBigDecimal("TO_LOC_ID", toLocRecord.getField("LOC_ID").getNumber());
                dataSet.setString("TO_LOC_NUM", toLocRecord.getField("LOC_NUM").getString());
                toLocRecord = null;
            }
        }
    }

    private class BoxDataSetToLocNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet locRecords;

            // Picks a target location of the master's warehouse and parks it in toLocRecord.
            if ((locRecords = LocationSelectDialog.select(GoodsMovingNoteFrame.this, masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
                toLocRecord = locRecords.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(locRecords.getRecord(0).getField("LOC_NUM").getString());
                return var;
            } else
                return null;
        }
    }

    private class BoxDeleteAction extends AbstractAction {

        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Internal ids are collected before deleting, because each deletion shifts later view
            // positions; every deletion passes through BoxDataSetEditListener.deleting.
            if (boxTable.getSelectedRowCount() > 1) {
                int[] selection = boxTable.getSelectedRows();
                long[] loc = new long[selection.length];

                for (int i = 0; i < selection.length; ++i) {
                    boxDataSet.goToRow(selection[i]);
                    loc[i] = boxDataSet.getInternalRow();
                }

                for (long element : loc) {
                    boxDataSet.goToInternalRow(element);
                    boxDataSet.deleteRow();
                }
            } else
                boxDataSet.deleteRow();
        }
    }

    private class BoxNewAction extends AbstractAction {

        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // Inserts after the current row. A refused insert goes to the exception listeners
                // with boxTable as the source, or is rethrown when there are none.
                boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(boxDataSet, boxTable, ex));
                else
                    throw ex;
            }
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // contentPanel and bxiAssisPanel are the same panel, so this shows or hides the
            // assorted location pickers and input panel.
            contentPanel.setVisible(bxiAssisCheck.isSelected());
        }
    }

    private class BxiBatchAction extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            RecordSet bxiRecords;
            HashMap entryMap = new HashMap();
            // The selection dialog receives the bulk flag, so bulk specs can be chosen only when
            // they are enabled.
            entryMap.put("BULK_BXI_ENABLED", bulkBxiEnabled);

            if ((bxiRecords = ProductBxiSelectDialog.select(GoodsMovingNoteFrame.this, null, entryMap, true, false)) != null) {
                // 如果明细数据集处于插入模式而且有一行是空的 那么取消掉
                if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID"))
                    bxiDataSet.cancel();
                else
                    bxiDataSet.post();
                bxiDataSet.last();

                for (int i = 0; i < bxiRecords.recordCount(); ++i) {
                    // 为每一条记录新建一行并填入数据
                    currentBxiRecord = bxiRecords.getRecord(i);
                    // Values are copied out of the record before the insert; currentBxiRecord is
                    // set again after it, ready for the class listener.
                    String code = currentBxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal color = currentBxiRecord.getField("COLOR_ID").getNumber();
                    String edition = currentBxiRecord.getField("EDITION").getString();
                    String spec = currentBxiRecord.getField("EGN_STR").getString();
                    String satNum = currentBxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
                    bxiDataSet.insertRow(false);
                    currentBxiRecord = bxiRecords.getRecord(i);
                    // Setting PROD_CLS_CODE runs the class listener, which applies the parked
                    // class record instead of querying the server.
                    bxiDataSet.setString("PROD_CLS_CODE", code);
                    bxiDataSet.setBigDecimal("COLOR_ID", color);
                    bxiDataSet.setString("EDITION", edition);
                    bxiDataSet.setString("EGN_STR", spec);
                    // Sizes come from the assortment number if there is one, else from the bulk
                    // spec, else from the eigen string itself. Each new line counts as one
                    // allocated and one actual box.
                    if (satNum.length() > 0)
                        bxiDataSet.setString("SAT_NUM", satNum);
                    else if (blkSpecNum.length() > 0)
                        bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    else
                        SpecHelper.fillInEigenString(spec, bxiDataSet, "QTY", true);
                    bxiDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ONE);
                    bxiDataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
                    bxiDataSet.post();
                }
            }
        }
    }
    private LocationInputPanel bxiFromLocInputPanel;
    private LocationInputPanel bxiToLocInputPanel;

    private class GmaNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent ev) {
            // A double click on a non-empty GMA number opens that document, keyed by the current
            // owner id and the number.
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
            // The destination form first follows the new actual form.
            masterDataSet.setString("DEST_STK_FORM", masterDataSet.getString("ACT_STK_FORM"));
            // The allocation form also follows when it is set, differs from the previous actual
            // form, and is not an ASSORTED allocation under a previous ASSORTED_BOXED form.
            // Example: allocation BULK with previous actual ASSORTED and new actual BULK_BOXED
            // gives allocation BULK_BOXED.
            if (masterDataSet.getString("ALLOC_STK_FORM").length() != 0
                    && !masterDataSet.getString("ALLOC_STK_FORM").equals(preChangeValue.getString())
                    && !(StockForm.ASSORTED.equals(masterDataSet.getString("ALLOC_STK_FORM"))
                            && StockForm.ASSORTED_BOXED.equals(preChangeValue.getString()))) {
                masterDataSet.setString("ALLOC_STK_FORM", masterDataSet.getString("ACT_STK_FORM"));
            }

            // Destination rules by actual form: BULK allows only BULK; ASSORTED and BULK_BOXED
            // allow BULK or the actual form; ASSORTED_BOXED replaces only BULK_BOXED.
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

            // Coming from ASSORTED or ASSORTED_BOXED deletes the single-product lines; coming from
            // any other form deletes the assorted lines.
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
            // A changed allocation form is pulled back to the actual form unless it matches it,
            // the actual form is blank, or it is ASSORTED against ASSORTED_BOXED, the only
            // difference allowed.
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
            // The destination may be changed only within the rules set by the actual form; a
            // disallowed value is replaced by the actual form.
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
            // A new note belongs to the logged-in owner.
            dataSet.setBigDecimal("UNIT_ID",
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE",
                    (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME",
                    (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // With exactly one movement type, it is set after insertion has finished, through
            // invokeLater, so its listener fills the stock forms on the new row.
            if (gmnTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataSet.setString("GMN_TYPE", gmnTypeDataSet.getString("GMN_TYPE"));
                    }
                });
            }
        }
    }

    /**
     * Defaults are BULK for all three forms, all changeable. load resets to them first, so a type
     * not found in the table leaves these defaults.
     */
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

        void reset() {
            allocStkForm = StockForm.BULK;
            allocStkFormAlt = true;
            destStkForm = StockForm.BULK;
            destStkFormAlt = true;
            actStkForm = StockForm.BULK;
            actStkFormAlt = true;
        }

        void load(String gmnType, DataSet gmnTypeDataSet) {
            this.gmnType = gmnType;

            reset();

            DataRow row = new DataRow(gmnTypeDataSet, new String[] { "GMN_TYPE" });
            row.setString("GMN_TYPE", gmnType);

            // The first row matching the type supplies each form and its ALT flag, which decides
            // whether showRowStatus enables that combo.
            if (gmnTypeDataSet.locate(row, Locate.FIRST)) {
                allocStkForm = gmnTypeDataSet.getString("ALLOC_STK_FORM");
                allocStkFormAlt = BoolStr.getBoolean(gmnTypeDataSet.getString("ALLOC_STK_FORM_ALT"));
                destStkForm = gmnTypeDataSet.getString("DEST_STK_FORM");
                destStkFormAlt = BoolStr.getBoolean(gmnTypeDataSet.getString("DEST_STK_FORM_ALT"));
                actStkForm = gmnTypeDataSet.getString("ACT_STK_FORM");
                actStkFormAlt = BoolStr.getBoolean(gmnTypeDataSet.getString("ACT_STK_FORM_ALT"));
            }
        }
    }

    // Builds the data sets with their columns and the frame's panels, tabs, toolbars and menu items.
    private void initComponents() throws Exception {
        booleanDataSet = new StorageDataSet();
        gmnProgDataSet = new StorageDataSet();
        stkFormDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();

        satDataSet = new StorageDataSet();
        gmnTypeDataSet = new StorageDataSet();
        // Master columns pair hidden codes and ids with visible descriptions and numbers; the pick
        // lists copy the chosen code into the hidden column.
        Column column = new Column();
        column.setModel("GMN.UNIT_ID");
        column.setVisible(0);
        Column column1 = new Column();
        column1.setModel("SYS_UNIT.UNIT_CODE");
        column1.setVisible(0);
        Column column2 = new Column();
        column2.setModel("SYS_UNIT.UNIT_NAME");
        column2.setVisible(0);
        Column column3 = new Column();
        column3.setModel("GMN.GMN_NUM");
        Column column4 = new Column();
        column4.setModel("GMN.GMA_NUM");
        Column column5 = new Column();
        column5.setModel("GMN.DOC_DATE");
        Column column6 = new Column();
        column6.setModel("GMN.GMN_TYPE");
        column6.addColumnChangeListener(new MasterDataSetGmnTypeColumnChangeListener());
        column6.setVisible(0);
        Column column7 = new Column();
        // Choosing a movement type description writes GMN_TYPE, whose listener then sets the three
        // stock forms.
        column7.setPickList(new PickListDescriptor(gmnTypeDataSet, new String[] { "GMN_TYPE" }, new String[] { "DESCRIPTION" }, new String[] { "GMN_TYPE" },
            "DESCRIPTION", true));
        column7.setModel("GMN_TYPE.GMN_TYPE_DESC");
        Column column8 = new Column();
        column8.setModel("GMN.WAREH_ID");
        column8.setVisible(0);
        Column column9 = new Column();
        column9.setModel("WAREH.WAREH_NUM");
        column9.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        column9.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        Column column10 = new Column();
        column10.setModel("WAREH.WAREH_NAME");
        Column column11 = new Column();
        column11.setModel("GMN.ALLOC_STK_FORM");
        column11.setVisible(0);
        Column column12 = new Column();
        column12.setModel("SYS_CODE_DESC.ALLOC_STK_FORM_DESC");
        // Listeners sit on the hidden code columns, so they also react to codes written by the
        // pick lists.
        column11.addColumnChangeListener(new MasterDataSetAllocStkFormColumnChangeListener());
        column12.setPickList(new PickListDescriptor(stkFormDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "ALLOC_STK_FORM" },
            "DESCRIPTION", true));
        Column column13 = new Column();
        column13.setModel("GMN.DEST_STK_FORM");
        column13.addColumnChangeListener(new MasterDataSetDestStkFormColumnChangeListener());
        column13.setVisible(0);
        Column column14 = new Column();
        column14.setModel("SYS_CODE_DESC.DEST_STK_FORM_DESC");
        column14.setPickList(new PickListDescriptor(stkFormDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "DEST_STK_FORM" },
            "DESCRIPTION", true));
        Column column15 = new Column();
        column15.setModel("GMN.ACT_STK_FORM");
        column15.addColumnChangeListener(new MasterDataSetActStkFormColumnChangeListener());
        column15.setVisible(0);
        Column column16 = new Column();
        column16.setModel("SYS_CODE_DESC.ACT_STK_FORM_DESC");
        column16.setPickList(new PickListDescriptor(stkFormDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "ACT_STK_FORM" },
            "DESCRIPTION", true));
        Column column17 = new Column();
        column17.setModel("GMN.TTL_ALLOC_QTY");
        Column column18 = new Column();
        column18.setModel("GMN.TTL_ACT_QTY");
        Column column19 = new Column();
        column19.setModel("GMN.TTL_ALLOC_BOX");
        Column column20 = new Column();
        column20.setModel("GMN.TTL_ACT_BOX");
        Column column21 = new Column();
        column21.setModel("GMN.MOVER_ID");
        column21.setVisible(0);
        Column column22 = new Column();
        column22.setModel("MOVER.MOVER_NUM");
        column22.addColumnChangeListener(new MasterDataSetMoverNumColumnChangeListener());
        column22.addColumnCustomEditListener(new MasterDataSetMoverNumColumnCustomEditListener());
        Column column23 = new Column();
        column23.setModel("MOVER.MOVER_NAME");
        Column column24 = new Column();
        column24.setModel("GMN.OPR_ID");
        column24.setVisible(0);
        Column column25 = new Column();
        column25.setModel("OPR.OPR_NUM");
        Column column26 = new Column();
        column26.setModel("OPR.OPR_NAME");
        Column column27 = new Column();
        column27.setModel("GMN.OP_TIME");
        Column column28 = new Column();
        column28.setModel("GMN.EXTR_ID");
        column28.setVisible(0);
        Column column29 = new Column();
        column29.setModel("EXTR.EXTR_NUM");
        Column column30 = new Column();
        column30.setModel("EXTR.EXTR_NAME");
        Column column31 = new Column();
        column31.setModel("GMN.EXEC_TIME");
        Column column32 = new Column();
        column32.setModel("GMN.EFFECTIVE");
        column32.setVisible(0);
        Column column33 = new Column();
        column33.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        column33.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
            "DESCRIPTION", true));
        Column column34 = new Column();
        column34.setModel("GMN.PROGRESS");
        column34.setVisible(0);
        Column column35 = new Column();
        column35.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column35.setPickList(new PickListDescriptor(gmnProgDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
            "DESCRIPTION", true));
        Column column36 = new Column();
        column36.setModel("GMN.SUSPENDED");
        column36.setVisible(0);
        Column column37 = new Column();
        column37.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        column37.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
            "DESCRIPTION", true));
        Column column38 = new Column();
        column38.setModel("GMN.CANCELLED");
        column38.setVisible(0);
        Column column39 = new Column();
        column39.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        column39.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
            "DESCRIPTION", true));
        Column column40 = new Column();
        column40.setModel("GMN.REMARKS");
        Column column41 = new Column();
        column41.setModel("GMN.TTL_ACT_QTY");
        column41.setColumnName("TTL_QTY_SUM");
        // Footer total: the sum of TTL_ACT_QTY over the listed notes.
        column41.setAgg(new AggDescriptor(null, "TTL_ACT_QTY", new SumAggOperator()));
        column41.setCalcType(2);
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        masterDataSet.setColumns(new Column[] { column, column1, column2, column3, column5, column6, column7, column4, column17, column19, column18, column20, column8,
            column9, column10, column11, column12, column13, column14, column15, column16, column24, column25, column26, column27, column21, column22, column23,
            column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41 });
        masterDataSet.open();

        colorDataSet = new StorageDataSet();

        specDataSet = new StorageDataSet();
        Column column42 = new Column();
        column42.setModel("GMN_DTL.PROD_ID");
        column42.setVisible(0);
        Column column43 = new Column();
        column43.setModel("PRODUCT.PROD_CODE");
        // Columns with custom editors open a selection dialog; the chosen record is then applied
        // by the column's change listener.
        column43.setCustomEditable(true);
        column43.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        column43.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        Column column44 = new Column();
        column44.setModel("PROD_CLS.PROD_CLS_ID");
        column44.setVisible(0);
        Column column45 = new Column();
        column45.setModel("PROD_CLS.PROD_CLS_CODE");
        column45.setCustomEditable(true);
        column45.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column45.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        column45.setVisible(0);
        Column column46 = new Column();
        column46.setModel("PROD_CLS.PROD_NAME");
        column46.setEditable(false);
        Column column47 = new Column();
        column47.setModel("PROD_CLS.SPEC_GRP_ID");
        column47.setVisible(0);
        Column column48 = new Column();
        column48.setModel("PROD_CLS.QTY_DIGIT");
        column48.setVisible(0);
        Column column49 = new Column();
        column49.setModel("PRODUCT.COLOR_ID");
        column49.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        column49.setVisible(0);
        Column column50 = new Column();
        column50.setModel("COLOR.COLOR_CODE");
        column50.setCustomEditable(true);
        column50.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        column50.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
            "COLOR_CODE", true));
        column50.setVisible(0);
        Column column51 = new Column();
        column51.setModel("COLOR.COLOR_NAME");
        column51.setEditable(false);
        column51.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
            "COLOR_NAME", true));
        Column column52 = new Column();
        column52.setModel("PRODUCT.SPEC_ID");
        column52.setVisible(0);
        Column column53 = new Column();
        column53.setModel("SPEC.SPEC_CODE");
        column53.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
            "SPEC_CODE", true));
        column53.setVisible(0);
        Column column54 = new Column();
        column54.setModel("SPEC.SPEC_NUM");
        column54.setCalcType(3);
        column54.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
            true));
        column54.setVisible(0);
        Column column55 = new Column();
        column55.setModel("SPEC.SPEC_NAME");
        column55.setEditable(false);
        column55.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
            true));
        Column column56 = new Column();
        column56.setModel("PRODUCT.EDITION");
        column56.setCustomEditable(true);
        column56.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        column56.setVisible(0);
        Column column57 = new Column();
        column57.setModel("SYS_CODE_DESC.EDITION_DESC");
        column57.setEditable(false);
        column57.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
            "DESCRIPTION", true));
        Column column58 = new Column();
        column58.setModel("GMN_DTL.LINE_NUM");
        column58.setVisible(0);
        Column column59 = new Column();
        column59.setModel("GMN_DTL.ROW_NUM");
        column59.setDataType(Variant.BIGDECIMAL);
        column59.setVisible(0);
        Column column60 = new Column();
        column60.setModel("GMN_DTL.FROM_LOC_ID");
        column60.setVisible(0);
        Column column61 = new Column();
        column61.setModel("FROM_LOC.FROM_LOC_NUM");
        column61.addColumnChangeListener(new DetailDataSetFromLocNumColumnChangeListener());
        column61.addColumnCustomEditListener(new DetailDataSetFromLocNumColumnCustomEditListener());
        column61.setCustomEditable(true);
        Column column62 = new Column();
        column62.setModel("GMN_DTL.TO_LOC_ID");
        column62.setVisible(0);
        Column column63 = new Column();
        column63.setModel("TO_LOC.TO_LOC_NUM");
        column63.addColumnChangeListener(new DetailDataSetToLocNumColumnChangeListener());
        column63.addColumnCustomEditListener(new DetailDataSetToLocNumColumnCustomEditListener());
        column63.setCustomEditable(true);
        Column column64 = new Column();
        column64.setModel("GMN_DTL.ALLOC_QTY");
        column64.setEditable(false);
        Column column65 = new Column();
        column65.addColumnChangeListener(new DetailDataSetActQtyColumnChangeListener());
        column65.setModel("GMN_DTL.ACT_QTY");
        column65.setEditable(true);
        Column column66 = new Column();
        column66.setModel("GMN_DTL.REMARKS");

        // The maxima that validateDetail adds 1 to when numbering new lines and rows.
        Column column67 = new Column();
        column67.setVisible(0);
        column67.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column67.setCalcType(2);
        column67.setScale(0);
        column67.setPrecision(6);
        column67.setDataType(Variant.BIGDECIMAL);
        column67.setColumnName("MAX_LINE_NUM");

        Column column68 = new Column();
        column68.setVisible(0);
        column68.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column68.setCalcType(2);
        column68.setScale(0);
        column68.setPrecision(6);
        column68.setDataType(Variant.BIGDECIMAL);
        column68.setColumnName("MAX_ROW_NUM");

        Column column69 = new Column();
        column69.setModel("GMN_DTL.ACT_QTY");
        column69.setColumnName("ACT_QTY_SUM");
        column69.setAgg(new AggDescriptor(null, "ACT_QTY", new SumAggOperator()));
        column69.setCalcType(2);
        // The navigation listener locks allocated lines as the cursor moves.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        detailDataSet.setColumns(new Column[] { column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52,
            column53, column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67,
            column68, column69 });
        detailDataSet.open();

        // Storage for assorted lines; bxiDataSet spreads it across spec columns.
        bxiDataSet2 = new StorageDataSet();
        Column column70 = new Column();
        column70.setModel("PRODUCT.PROD_ID");
        column70.setVisible(0);
        Column column71 = new Column();
        column71.setModel("PRODUCT.PROD_CODE");
        column71.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());

        Column column72 = new Column();
        column72.setModel("PROD_CLS.PROD_CLS_ID");
        column72.setVisible(0);
        Column column73 = new Column();
        column73.setModel("PROD_CLS.PROD_CLS_CODE");
        column73.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        column73.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        column73.setCustomEditable(true);

        Column column74 = new Column();
        column74.setModel("PROD_CLS.PROD_NAME");
        column74.setEditable(false);
        Column column75 = new Column();
        column75.setModel("PROD_CLS.SPEC_GRP_ID");
        column75.setVisible(0);

        Column column76 = new Column();
        column76.setModel("PROD_CLS.QTY_DIGIT");
        column76.setVisible(0);
        Column column77 = new Column();
        column77.setModel("PRODUCT.COLOR_ID");
        column77.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        column77.setVisible(0);
        Column column78 = new Column();
        column78.setModel("COLOR.COLOR_CODE");
        column78.setCustomEditable(true);
        column78.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        column78.setVisible(0);
        column78.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
            "COLOR_CODE", true));
        Column column79 = new Column();
        column79.setModel("COLOR.COLOR_NAME");
        column79.setEditable(false);
        column79.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
            "COLOR_NAME", true));
        Column column80 = new Column();
        column80.setModel("PRODUCT.EDITION");
        column80.setCustomEditable(true);
        column80.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        column80.setVisible(0);
        Column column81 = new Column();
        column81.setModel("SYS_CODE_DESC.EDITION_DESC");
        column81.setEditable(false);
        column81.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
            "DESCRIPTION", true));
        Column column82 = new Column();
        column82.setModel("PRODUCT.SPEC_ID");
        column82.setVisible(0);
        Column column83 = new Column();
        column83.setModel("SPEC.SPEC_NUM");
        column83.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
            true));
        column83.setVisible(0);
        Column column84 = new Column();
        column84.setModel("GMN_BXI.EGN_STR");
        column84.setVisible(0);
        Column column85 = new Column();
        column85.setModel("GMN_BXI.LINE_NUM");
        column85.setVisible(0);
        Column column86 = new Column();
        column86.setModel("GMN_BXI.SAT_ID");
        column86.setVisible(0);
        Column column87 = new Column();
        column87.setModel("SAT.SAT_NUM");
        Column column88 = new Column();
        column88.setModel("SAT.SAT_NAME");
        column88.setPickList(new PickListDescriptor(satDataSet, new String[] { "SAT_ID" }, new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME",
            true));
        column88.setEditable(false);
        column88.setVisible(0);
        Column column89 = new Column();
        column89.setModel("SPEC.SPEC_ID");
        column89.setColumnName("BLK_SPEC_ID");
        column89.setVisible(0);
        Column column90 = new Column();
        column90.setModel("SPEC.SPEC_NUM");
        column90.setColumnName("BLK_SPEC_NUM");
        column90.setCustomEditable(true);
        column90.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        column90.setVisible(0);
        Column column91 = new Column();
        column91.setModel("SPEC.SPEC_NAME");
        column91.setColumnName("BLK_SPEC_NAME");
        column91.setEditable(false);
        column91.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
            "SPEC_NAME", true));
        column91.setVisible(0);
        Column column92 = new Column();
        column92.setModel("GMN_BXI.FROM_LOC_ID");
        column92.setVisible(0);
        Column column93 = new Column();
        column93.setModel("FROM_LOC.FROM_LOC_NUM");
        column93.addColumnChangeListener(new BxiDataSetFromLocNumColumnChangeListener());
        column93.addColumnCustomEditListener(new BxiDataSetFromLocNumColumnCustomEditListener());
        column93.setCustomEditable(true);
        Column column94 = new Column();
        column94.setModel("GMN_BXI.TO_LOC_ID");
        column94.setVisible(0);
        Column column95 = new Column();
        column95.setModel("TO_LOC.TO_LOC_NUM");
        column95.addColumnChangeListener(new BxiDataSetToLocNumColumnChangeListener());
        column95.addColumnCustomEditListener(new BxiDataSetToLocNumColumnCustomEditListener());
        column95.setCustomEditable(true);
        Column column96 = new Column();
        column96.setModel("GMN_BXI.UNIT_QTY");
        column96.setVisible(0);
        Column column97 = new Column();
        column97.setModel("GMN_BXI.ALLOC_BOX");
        column97.setEditable(false);
        // The box quantity columns are filled by the calc listener added in prepared.
        Column column98 = new Column();
        column98.setModel("GMN_DTL.ALLOC_QTY");
        column98.setColumnName("ALLOC_BOX_QTY");
        column98.setEditable(false);
        column98.setCalcType(1);
        Column column99 = new Column();
        column99.setModel("GMN_BXI.ACT_BOX");
        Column column100 = new Column();
        column100.setModel("GMN_DTL.ACT_QTY");
        column100.setColumnName("ACT_BOX_QTY");
        column100.setEditable(false);
        column100.setCalcType(1);
        Column column101 = new Column();
        column101.setModel("GMN_DTL.ALLOC_QTY");
        column101.setEditable(false);
        column101.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column column102 = new Column();
        column102.setModel("GMN_DTL.ACT_QTY");
        column102.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column column103 = new Column();
        column103.setModel("GMN_BXI.REMARKS");

        // The per-spec quantity, rounded to QTY_DIGIT and spread by bxiDataSet into QTY$ cells.
        Column column104 = new Column();
        column104.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        column104.setModel("EGN_TBL_DTL.QTY");

        Column column105 = new Column();
        column105.setVisible(0);
        column105.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column105.setCalcType(2);
        column105.setScale(0);
        column105.setPrecision(6);
        column105.setDataType(Variant.BIGDECIMAL);
        column105.setColumnName("MAX_LINE_NUM");

        // Sums behind the assorted summary labels and the allocated-box checks.
        Column column106 = new Column();
        column106.setVisible(0);
        column106.setModel("GMN_BXI.ALLOC_BOX");
        column106.setColumnName("ALLOC_BOX_SUM");
        column106.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
        column106.setCalcType(2);

        Column column107 = new Column();
        column107.setVisible(0);
        column107.setModel("GMN_DTL.ALLOC_QTY");
        column107.setColumnName("ALLOC_BOX_QTY_SUM");
        column107.setAgg(new AggDescriptor(null, "ALLOC_BOX_QTY", new SumAggOperator()));
        column107.setCalcType(2);

        Column column108 = new Column();
        column108.setVisible(0);
        column108.setModel("GMN_BXI.ACT_BOX");
        column108.setColumnName("ACT_BOX_SUM");
        column108.setAgg(new AggDescriptor(null, "ACT_BOX", new SumAggOperator()));
        column108.setCalcType(2);

        Column column109 = new Column();
        column109.setVisible(0);
        column109.setModel("GMN_DTL.ACT_QTY");
        column109.setColumnName("ACT_BOX_QTY_SUM");
        column109.setAgg(new AggDescriptor(null, "ACT_BOX_QTY", new SumAggOperator()));
        column109.setCalcType(2);

        bxiDataSet2.addNavigationListener(new BxiDataSetNavigationListener());
        bxiDataSet2.setColumns(new Column[] { column70, column71, column72, column73, column74, column75, column77, column76, column78, column79, column80,
            column81, column92, column93, column94, column95, column85, column86, column87, column88, column96, column84, column89, column90, column91, column82,
            column83, column101, column102, column104, column97, column98, column99, column100, column103, column105, column106, column107, column108, column109 });
        bxiDataSet2.open();
        // One row per box; BOX_CODE drives the lookup that fills the hidden box columns.
        boxDataSet = new StorageDataSet();
        Column column110 = new Column();
        column110.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        column110.setModel("GMN_BOX.BOX_CODE");
        Column column111 = new Column();
        column111.setVisible(0);
        column111.setModel("BOX.BXI_ENABLED");
        Column column112 = new Column();
        column112.setVisible(0);
        column112.setModel("BOX.PROD_CLS_ID");
        Column column113 = new Column();
        column113.setModel("BOX.COLOR_ID");
        column113.setVisible(0);
        Column column114 = new Column();
        column114.setVisible(0);
        column114.setModel("BOX.EGN_STR");
        Column column115 = new Column();
        column115.setVisible(0);
        column115.setModel("BOX.SAT_ID");
        Column column116 = new Column();
        column116.setModel("GMN_BOX.ALLOC_BOX");
        column116.setEditable(false);
        Column column117 = new Column();
        column117.setModel("GMN_BOX.ACT_BOX");
        column117.addColumnChangeListener(new BoxDataSetActBoxColumnChangeListener());
        Column column118 = new Column();
        column118.setModel("GMN_BOX.FROM_LOC_ID");
        column118.setVisible(0);
        Column column119 = new Column();
        column119.setModel("FROM_LOC.FROM_LOC_NUM");
        column119.setEditable(false);
        Column column120 = new Column();
        column120.setModel("GMN_BOX.TO_LOC_ID");
        column120.setVisible(0);
        Column column121 = new Column();
        column121.setModel("TO_LOC.TO_LOC_NUM");
        column121.addColumnChangeListener(new BoxDataSetToLocNumColumnChangeListener());
        column121.addColumnCustomEditListener(new BoxDataSetToLocNumColumnCustomEditListener());
        column121.setCustomEditable(true);
        Column column122 = new Column();
        column122.setModel("GMN_BOX.LINE_NUM");
        column122.setVisible(0);

        Column column123 = new Column();
        column123.setVisible(0);
        column123.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column123.setCalcType(2);
        column123.setScale(0);
        column123.setPrecision(6);
        column123.setDataType(Variant.BIGDECIMAL);
        column123.setColumnName("MAX_LINE_NUM");

        Column column124 = new Column();
        column124.setModel("GMN_BOX.REMARKS");
        // The edit listener removes a deleted box's contents; the navigation listener locks
        // allocated boxes.
        boxDataSet.addEditListener(new BoxDataSetEditListener());
        boxDataSet.addNavigationListener(new BoxDataSetNavigationListener());
        boxDataSet.setColumns(new Column[] { column110, column111, column112, column113, column114, column115, column116, column117, column118, column119,
            column120, column121, column122, column123, column124 });
        boxDataSet.open();
        setTitle(DataModel.getDefault().getCaption("GMN"));
        formFooterPanel.setLayout(new BorderLayout());

        GridBagLayout gbl_detailSummaryExtendedPanel = new GridBagLayout();
        gbl_detailSummaryExtendedPanel.rowHeights = new int[] { 5, 5, 5 };
        gbl_detailSummaryExtendedPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        detailSummaryExtendedPanel.setLayout(gbl_detailSummaryExtendedPanel);

        formPane.setResizeWeight(0);
        GridBagLayout gbl_masterPanel = new GridBagLayout();
        gbl_masterPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        gbl_masterPanel.rowHeights = new int[] { 5, 5, 5, 5 };
        masterPanel.setLayout(gbl_masterPanel);
        // Preferred sizes are multiples of the row height, so they scale with the table font.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));

        GridBagLayout gbl_footerExtendedPanel = new GridBagLayout();
        gbl_footerExtendedPanel.columnWidths = new int[] { 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(gbl_footerExtendedPanel);
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
        gmnNumLabel = new JLabel();
        gmnNumLabel.setText(DataModel.getDefault().getLabel("GMN.GMN_NUM"));
        masterPanel.add(gmnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        docNumberField = new JdbTextField();
        docNumberField.setColumns(10);
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setEditable(false);
        docNumberField.setColumnName("GMN_NUM");
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        statusLabel = new JLabel();
        statusLabel.setText(DataModel.getDefault().getLabel("GMN.DOC_DATE"));
        masterPanel.add(statusLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dateField = new JdbTextField();
        dateField.setColumns(10);
        dateField.setDataSet(masterDataSet);
        dateField.setColumnName("DOC_DATE");
        dateField.setEditable(false);
        masterPanel.add(dateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        gmnTypeLabel = new JLabel();
        gmnTypeLabel.setText(DataModel.getDefault().getLabel("GMN.GMN_TYPE"));
        masterPanel.add(gmnTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        gmnTypeCombo = new JdbComboBox();
        gmnTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        gmnTypeCombo.setDataSet(masterDataSet);
        gmnTypeCombo.setColumnName("GMN_TYPE_DESC");
        masterPanel.add(gmnTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));

        fromLabel = new JLabel();
        fromLabel.setForeground(SystemColor.activeCaption);
        fromLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        masterPanel.add(fromLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        masterPanel.add(buttonPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        buttonPanel.add(warehNumField);
        // A data-aware button bound to WAREH_NUM, shown with the find icon next to the warehouse
        // number.
        clearButton = new JdbButton();
        clearButton.setDataSet(masterDataSet);
        clearButton.setColumnName("WAREH_NUM");
        clearButton.setMargin(new Insets(0, 0, 0, 0));
        clearButton.setIcon(new ImageIcon(GoodsMovingNoteFrame.this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        buttonPanel.add(clearButton, BorderLayout.EAST);
        quantityLabel = new JLabel();
        quantityLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(quantityLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        productField = new JdbTextField();
        productField.setDataSet(masterDataSet);
        productField.setColumnName("WAREH_NAME");
        productField.setEditable(false);
        masterPanel.add(productField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        detailToolBar.addSeparator();
        // The assistance check box shows the location and product input panels; the spread check
        // box switches the table between spread and plain views.
        assistInputCheckBox = new JCheckBox();
        assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assistInputCheckBox);
        autoCheckBox = new JCheckBox();
        autoCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        autoCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(autoCheckBox);
        assistInputPanel = new JPanel();
        assistInputPanel.setVisible(false);
        assistInputPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(assistInputPanel, BorderLayout.NORTH);

        detailInputSouthPanel = new JPanel();
        detailInputSouthPanel.setLayout(new BorderLayout());
        assistInputPanel.add(detailInputSouthPanel, BorderLayout.SOUTH);

        productInputPanel = new ProductInputPanel();
        detailInputSouthPanel.add(productInputPanel, BorderLayout.CENTER);

        detailLocPanel = new JPanel();
        detailInputSouthPanel.add(detailLocPanel, BorderLayout.NORTH);
        GridBagLayout gbl_detailLocPanel = new GridBagLayout();
        detailLocPanel.setLayout(gbl_detailLocPanel);

        // Single-product location pickers, scoped to the note's warehouse once one is chosen.
        fromLocationPanel = new LocationInputPanel();
        fromLocationPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("FROM_LOC")));
        detailLocPanel.add(fromLocationPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));

        toLocationPanel = new LocationInputPanel();
        toLocationPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TO_LOC")));
        toLocationPanel.setVisible(true);
        detailLocPanel.add(toLocationPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));

        noteLabel = new JLabel();
        detailSummaryExtendedPanel.add(noteLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
        noteLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_QTY"));
        descriptionLabel = new JdbLabel();
        descriptionLabel.setDataSet(detailDataSet);
        descriptionLabel.setColumnName("ACT_QTY_SUM");
        detailSummaryExtendedPanel.add(descriptionLabel, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
        centerPanel = new JPanel();
        detailSummaryExtendedPanel.add(centerPanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
        footerWestPanel = new JPanel();
        formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
        lengthLabel = new JdbLabel();
        footerWestPanel.add(lengthLabel);
        lengthLabel.setDataSet(masterDataSet);
        lengthLabel.setColumnName("PROGRESS_DESC");
        infoLabel = new JLabel();
        infoLabel.setForeground(SystemColor.RED);
        footerWestPanel.add(infoLabel);
        infoLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        bxiHintLabel = new JLabel();
        bxiHintLabel.setForeground(SystemColor.RED);
        footerWestPanel.add(bxiHintLabel);
        bxiHintLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        footerEastPanel = new JPanel();
        GridBagLayout gbl_footerEastPanel = new GridBagLayout();
        gbl_footerEastPanel.rowHeights = new int[] { 5, 5, 5 };
        gbl_footerEastPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        footerEastPanel.setLayout(gbl_footerEastPanel);
        formFooterPanel.add(footerEastPanel, BorderLayout.EAST);

        operatorLabel = new JLabel();
        footerEastPanel.add(operatorLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        operatorLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        extrLabel = new JLabel();
        footerEastPanel.add(extrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
        extrNumLabel = new JdbLabel();
        extrNumLabel.setDataSet(masterDataSet);
        extrNumLabel.setColumnName("EXTR_NUM");
        footerEastPanel.add(extrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        amountLabel = new JdbLabel();
        footerEastPanel.add(amountLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        amountLabel.setDataSet(masterDataSet);
        amountLabel.setColumnName("EXTR_NAME");

        assortedPanel = new JPanel();
        assortedPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, assortedPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
        assortedPanel.add(bxiToolBar, BorderLayout.NORTH);
        // bxiBatchButton carries the new-line action, batchButton the batch action,
        // bxiDeleteButton delete and addButton clear. Text is blanked so only the icons show.
        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiNewAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);
        batchButton = new JButton();
        batchButton.setAction(bxiBatchAction);
        batchButton.setText("");
        bxiToolBar.add(batchButton);
        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);
        addButton = new JButton();
        addButton.setAction(bxiClearAction);
        addButton.setText("");
        bxiToolBar.add(addButton);
        bxiToolBar.addSeparator();
        bxiAssisCheck = new JCheckBox();
        bxiAssisCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiAssisCheck.addItemListener(new BxiAssisInputCheckItemListener());
        bxiToolBar.add(bxiAssisCheck);

        bxiTableScrollPane = new TableScrollPane();
        assortedPanel.add(bxiTableScrollPane);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        // boxDetailDataSet is bound to detailDataSet only while spread view is on.
        boxDetailDataSet = new TdDataSet();
        boxDetailDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

        // The assorted spread view, with its change, key validation, load and store listeners; it
        // is bound to bxiDataSet2 before it is opened.
        bxiDataSet = new TdDataSet();
        bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        bxiDataSet.setDataSet(bxiDataSet2);

        bxiTableScrollPane.setViewportView(bxiTable);
        bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
        bxiTable.setDataSet(bxiDataSet);

        bxiDataSet.open();

        bxiSouthPanel = new JPanel();
        bxiSouthPanel.setLayout(new BorderLayout());
        assortedPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        bxiSouthPanel.add(boxPanel, BorderLayout.NORTH);
        // bxiAssisPanel and contentPanel name the same hidden panel.
        bxiAssisPanel = contentPanel = new JPanel();
        bxiAssisPanel.setVisible(false);
        bxiAssisPanel.setLayout(new BorderLayout());
        boxPanel.add(bxiAssisPanel, BorderLayout.SOUTH);
        GridBagLayout gbl_bxiLocPanel = new GridBagLayout();
        bxiLocPanel = new JPanel();
        bxiLocPanel.setLayout(gbl_bxiLocPanel);
        bxiAssisPanel.add(bxiLocPanel, BorderLayout.NORTH);
        bxiFromLocInputPanel = new LocationInputPanel();
        bxiFromLocInputPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("FROM_LOC")));
        bxiLocPanel.add(bxiFromLocInputPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
            0), 0, 0));
        bxiToLocInputPanel = new LocationInputPanel();
        bxiToLocInputPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TO_LOC")));
        bxiLocPanel.add(bxiToLocInputPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiAssisPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

        bxiSummaryWestPanel = new JPanel();
        GridBagLayout gbl_bxiSummaryWestPanel = new GridBagLayout();
        gbl_bxiSummaryWestPanel.rowHeights = new int[] { 5, 5, 5 };
        gbl_bxiSummaryWestPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        bxiSummaryWestPanel.setLayout(gbl_bxiSummaryWestPanel);
        bxiSouthPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);
        batchLabel = new JLabel();
        bxiSummaryWestPanel.add(batchLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        batchLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_BOX"));
        allocBoxSumLabel = new JdbLabel();
        allocBoxSumLabel.setDataSet(bxiDataSet);
        bxiSummaryWestPanel.add(allocBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
        allocBoxSumLabel.setText("0");
        bxiTtlAllocQtyCaption = new JLabel();
        bxiTtlAllocQtyCaption.setText(DataModel.getDefault().getLabel("GMN.TTL_ALLOC_QTY"));
        bxiSummaryWestPanel.add(bxiTtlAllocQtyCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
        allocBoxQtySumLabel = new JdbLabel();
        allocBoxQtySumLabel.setDataSet(bxiDataSet);
        bxiSummaryWestPanel.add(allocBoxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
        allocBoxQtySumLabel.setText("0");
        bxiActBoxCaption = new JLabel();
        bxiSummaryWestPanel.add(bxiActBoxCaption, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
        bxiActBoxCaption.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_BOX"));
        actBoxSumLabel = new JdbLabel();
        actBoxSumLabel.setDataSet(bxiDataSet);
        bxiSummaryWestPanel.add(actBoxSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
        actBoxSumLabel.setText("0");
        bxiTtlActQtyCaption = new JLabel();
        bxiTtlActQtyCaption.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
        bxiSummaryWestPanel.add(bxiTtlActQtyCaption, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
        actBoxQtySumLabel = new JdbLabel();
        actBoxQtySumLabel.setDataSet(bxiDataSet);
        bxiSummaryWestPanel.add(actBoxQtySumLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
        actBoxQtySumLabel.setText("0");

        bxiSummaryEastPanel = new JPanel();
        GridBagLayout gbl_bxiSummaryEastPanel = new GridBagLayout();
        gbl_bxiSummaryEastPanel.rowHeights = new int[] { 5, 5, 5 };
        gbl_bxiSummaryEastPanel.columnWidths = new int[] { 5, 5, 5, 5 };
        bxiSummaryEastPanel.setLayout(gbl_bxiSummaryEastPanel);
        bxiSouthPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);
        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiSummaryEastPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
        bxiLineCountValue = new JLabel();
        bxiLineCountValue.setText("0");
        bxiSummaryEastPanel.add(bxiLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

        boxPanel2 = new JPanel();
        boxPanel2.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel2, null);
        boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
        boxPanel2.add(boxToolBar, BorderLayout.PAGE_START);
        boxBatchButton = new JButton();
        boxBatchButton.setAction(boxNewAction);
        boxBatchButton.setText("");
        boxToolBar.add(boxBatchButton);
        boxDeleteButton = new JButton();
        boxDeleteButton.setAction(boxDeleteAction);
        boxDeleteButton.setText("");
        boxToolBar.add(boxDeleteButton);
        boxClearButton = new JButton();
        boxClearButton.setAction(boxClearAction);
        boxClearButton.setText("");
        boxToolBar.add(boxClearButton);
        boxToolBar.addSeparator();
        activeCheckBox = new JCheckBox();
        activeCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
        activeCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(activeCheckBox);
        boxSidePanel = new JPanel();
        boxSidePanel.setLayout(new BorderLayout());
        boxPanel2.add(boxSidePanel, BorderLayout.PAGE_END);
        boxNorthPanel = new JPanel();
        boxNorthPanel.setLayout(new BorderLayout());
        boxSidePanel.add(boxNorthPanel, BorderLayout.NORTH);
        boxAssisPanel = new JPanel();
        boxAssisPanel.setVisible(false);
        boxAssisPanel.setLayout(new BorderLayout());
        boxNorthPanel.add(boxAssisPanel, BorderLayout.SOUTH);
        // boxToLocPanel and allocLocationPanel are the same picker.
        boxToLocPanel = allocLocationPanel = new LocationInputPanel();
        boxToLocPanel.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("TO_LOC")));
        boxAssisPanel.add(boxToLocPanel, BorderLayout.LINE_START);
        boxInputPanel = new BoxInputPanel();
        boxAssisPanel.add(boxInputPanel, BorderLayout.CENTER);
        boxCenterPanel = new JPanel();
        GridBagLayout gbl_boxCenterPanel = new GridBagLayout();
        gbl_boxCenterPanel.rowHeights = new int[] { 5, 5, 5, 5, 5 };
        gbl_boxCenterPanel.columnWidths = new int[] { 5, 5, 5, 5, 5 };
        boxCenterPanel.setLayout(gbl_boxCenterPanel);
        boxSidePanel.add(boxCenterPanel);
        boxLineCountPanel = new JPanel();
        boxSidePanel.add(boxLineCountPanel, BorderLayout.EAST);
        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxLineCountPanel.add(boxLineCountLabel);
        boxLabel = new JLabel();
        boxLabel.setText("0");
        boxLineCountPanel.add(boxLabel);
        boxScrollPane = new TableScrollPane();
        boxPanel2.add(boxScrollPane, BorderLayout.CENTER);
        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        boxScrollPane.setViewportView(boxTable);
        boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));

        basicInfoPanel = new JPanel();
        GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
        gbl_basicInfoPanel.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        gbl_basicInfoPanel.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        basicInfoPanel.setLayout(gbl_basicInfoPanel);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        basicInfoEastPanel = new JPanel();
        basicInfoPanel.add(basicInfoEastPanel, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
            0, 0), 0, 0));
        gmaNumLabel = new JLabel();
        gmaNumLabel.setText(DataModel.getDefault().getLabel("GMN.GMA_NUM"));
        basicInfoPanel.add(gmaNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        gmaNumField = new JdbTextField();
        gmaNumField.setDataSet(masterDataSet);
        gmaNumField.setColumnName("GMA_NUM");
        // Double-clicking the GMA number opens that document.
        gmaNumField.addMouseListener(new GmaNumMouseListener());
        gmaNumField.setEditable(false);
        basicInfoPanel.add(gmaNumField, new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        moverNumLabel = new JLabel();
        basicInfoPanel.add(moverNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        moverNumLabel.setText(DataModel.getDefault().getLabel("MOVER.MOVER_NUM"));
        linePanel = new JPanel();
        linePanel.setLayout(new BorderLayout());
        basicInfoPanel.add(linePanel, new GridBagConstraints(2, 3, 1, 1, 0.2, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        moverNumField = new JdbTextField();
        moverNumField.setDataSet(masterDataSet);
        moverNumField.setColumnName("MOVER_NUM");
        linePanel.add(moverNumField);
        lookupButton = new JdbButton();
        lookupButton.setDataSet(masterDataSet);
        lookupButton.setColumnName("MOVER_NUM");
        lookupButton.setMargin(new Insets(0, 0, 0, 0));
        lookupButton.setIcon(new ImageIcon(GoodsMovingNoteFrame.this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        linePanel.add(lookupButton, BorderLayout.EAST);
        moverNameLabel = new JLabel();
        basicInfoPanel.add(moverNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        moverNameLabel.setText(DataModel.getDefault().getLabel("MOVER.MOVER_NAME"));
        moverNameField = new JdbTextField();
        basicInfoPanel.add(moverNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
            0), 0, 0));
        moverNameField.setDataSet(masterDataSet);
        moverNameField.setColumnName("MOVER_NAME");
        moverNameField.setEditable(false);
        extraLabel = new JLabel();
        extraLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ALLOC_QTY"));
        basicInfoPanel.add(extraLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        extraField = new JdbTextField();
        extraField.setDataSet(masterDataSet);
        extraField.setEditable(false);
        extraField.setColumnName("TTL_ALLOC_QTY");
        basicInfoPanel.add(extraField, new GridBagConstraints(2, 5, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        basicTtlActQtyLabel = new JLabel();
        basicTtlActQtyLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_QTY"));
        basicInfoPanel.add(basicTtlActQtyLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
        dueField = new JdbTextField();
        dueField.setDataSet(masterDataSet);
        dueField.setEditable(false);
        dueField.setColumnName("TTL_ACT_QTY");
        basicInfoPanel.add(dueField, new GridBagConstraints(5, 5, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        ownerLabel = new JLabel();
        ownerLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ALLOC_BOX"));
        basicInfoPanel.add(ownerLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ownerField = new JdbTextField();
        ownerField.setColumns(8);
        ownerField.setDataSet(masterDataSet);
        ownerField.setEditable(false);
        ownerField.setColumnName("TTL_ALLOC_BOX");
        basicInfoPanel.add(ownerField, new GridBagConstraints(2, 7, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        contactLabel = new JLabel();
        contactLabel.setText(DataModel.getDefault().getLabel("GMN.TTL_ACT_BOX"));
        basicInfoPanel.add(contactLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        contactField = new JdbTextField();
        contactField.setColumns(8);
        contactField.setDataSet(masterDataSet);
        contactField.setEditable(false);
        contactField.setColumnName("TTL_ACT_BOX");
        basicInfoPanel.add(contactField, new GridBagConstraints(5, 7, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        noteCaption = new JLabel();
        noteCaption.setText(DataModel.getDefault().getLabel("GMN.OP_TIME"));
        basicInfoPanel.add(noteCaption, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        noteField = new JdbTextField();
        noteField.setEditable(false);
        noteField.setDataSet(masterDataSet);
        noteField.setColumns(12);
        noteField.setColumnName("OP_TIME");
        basicInfoPanel.add(noteField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
            0));
        execTimeLabel = new JLabel();
        execTimeLabel.setText(DataModel.getDefault().getLabel("GMN.EXEC_TIME"));
        basicInfoPanel.add(execTimeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxCodeField = new JdbTextField();
        boxCodeField.setEditable(false);
        boxCodeField.setColumns(8);
        boxCodeField.setDataSet(masterDataSet);
        boxCodeField.setColumnName("EXEC_TIME");
        basicInfoPanel.add(boxCodeField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
        basicInfoFillerPanel = new JPanel();
        basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 10, 5, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));

        auditLabel = new JLabel();
        auditLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(auditLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        signLabel = new JdbLabel();
        signLabel.setText("0");
        signLabel.setDataSet(masterDataSet);
        signLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(signLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        bottomPanel = new JPanel();
        footerExtendedPanel.add(bottomPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));

        controlInfoPanel = new JPanel();
        GridBagLayout gbl_controlInfoPanel = new GridBagLayout();
        gbl_controlInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        gbl_controlInfoPanel.rowHeights = new int[] { 5, 0, 5 };
        controlInfoPanel.setLayout(gbl_controlInfoPanel);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
        allocStkFormLabel = new JLabel();
        controlInfoPanel.add(allocStkFormLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
        allocStkFormLabel.setText(DataModel.getDefault().getLabel("GMN.ALLOC_STK_FORM"));
        allocStkFormLabel.setForeground(SystemColor.activeCaption);
        allocStkFormCombo = new JdbComboBox();
        allocStkFormCombo.setPrototypeDisplayValue("");
        controlInfoPanel.add(allocStkFormCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
            0, 0), 0, 0));
        allocStkFormCombo.setDataSet(masterDataSet);
        allocStkFormCombo.setColumnName("ALLOC_STK_FORM_DESC");
        actStkFormLabel = new JLabel();
        controlInfoPanel.add(actStkFormLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
        actStkFormLabel.setText(DataModel.getDefault().getLabel("GMN.ACT_STK_FORM"));
        actStkFormLabel.setForeground(SystemColor.activeCaption);
        actStkFormCombo = new JdbComboBox();
        actStkFormCombo.setPrototypeDisplayValue("");
        controlInfoPanel.add(actStkFormCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
            0), 0, 0));
        actStkFormCombo.setDataSet(masterDataSet);
        actStkFormCombo.setColumnName("ACT_STK_FORM_DESC");
        destStkFormLabel = new JLabel();
        controlInfoPanel.add(destStkFormLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
        destStkFormLabel.setText(DataModel.getDefault().getLabel("GMN.DEST_STK_FORM"));
        destStkFormLabel.setForeground(SystemColor.activeCaption);
        destStkFormCombo = new JdbComboBox();
        destStkFormCombo.setPrototypeDisplayValue("");
        controlInfoPanel.add(destStkFormCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
            0, 0), 0, 0));
        destStkFormCombo.setDataSet(masterDataSet);
        destStkFormCombo.setColumnName("DEST_STK_FORM_DESC");
        controlFillerPanel = new JPanel();
        controlFillerPanel.setLayout(new BorderLayout());
        controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

        memoPanel = new JPanel();
        memoPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("GMN.REMARKS"), null, memoPanel, null);
        memoScrollPane = new JScrollPane();
        memoPanel.add(memoScrollPane);
        memoArea = new JdbTextArea();
        memoArea.setDataSet(masterDataSet);
        memoArea.setColumnName("REMARKS");
        memoScrollPane.setViewportView(memoArea);

        // setAction replaces each item's text with the action's name and links its enabled state,
        // so the captions set before it do not stay.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);
        confirmMenuItem2 = new JMenuItem();
        confirmMenuItem2.setText(DataModel.getDefault().getCaption("REDO"));
        confirmMenuItem2.setAction(redoAction);
        extOpMenu.add(confirmMenuItem2);
        extOpMenu.addSeparator();
        executeMenuItem = new JMenuItem();
        executeMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        executeMenuItem.setAction(suspendAction);
        extOpMenu.add(executeMenuItem);
        resumeMenuItem2 = new JMenuItem();
        resumeMenuItem2.setAction(resumeAction);
        resumeMenuItem2.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem2);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        extOpMenu.addSeparator();
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
        redoMenuItem.setAction(executeAction);
        extOpMenu.add(redoMenuItem);
        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RUN")));
        resumeMenuItem.setAction(reverseExecuteAction);
        extOpMenu.add(resumeMenuItem);

        GridBagLayout gbl_searchPanel = new GridBagLayout();
        gbl_searchPanel.rowHeights = new int[] { 0, 5 };
        gbl_searchPanel.columnWidths = new int[] { 5, 0, 0, 5 };
        searchPanel.setLayout(gbl_searchPanel);
        exportLabel = new JLabel();
        exportLabel.setText(DataModel.getDefault().getLabel("GMN.GMN_NUM"));
        searchPanel.add(exportLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        searchField = new JTextField();
        searchField.setColumns(10);
        searchPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        searchFillerPanel = new JPanel();
        searchFillerPanel.setLayout(new BorderLayout());
        searchPanel.add(searchFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));
    }

    //Construct the frame
    public GoodsMovingNoteFrame() {
      // Errors from initComponents are only printed, so the frame still packs with whatever was
      // built.
      setBounds(0, 0, 800, 660);
        
        try {
            initComponents();
   } catch (Exception exception) {
      exception.printStackTrace();
   }
   pack();
        
   // Chains each location picker to the next input: from, then to, then the product input; the
   // same for assorted lines, and box target then box input.
   fromLocationPanel.setNextComponent(toLocationPanel);
   toLocationPanel.setNextComponent(productInputPanel);
   bxiFromLocInputPanel.setNextComponent(bxiToLocInputPanel);
   bxiToLocInputPanel.setNextComponent(productBxiInputPanel);
   allocLocationPanel.setNextComponent(boxInputPanel);
   
   UIHelper.enableHyperlink(gmaNumLabel, true);
   // Accepts a single-product line only when its from and to location ids equal the two panels'
   // picks; without both picks no line matches.
   productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
     null, null,
     new ProductInputPanel.QuantityRowFilterable() {
         
     public boolean match(int rowIndex) {
         
       if (fromLocationPanel.getLocationData() == null || toLocationPanel.getLocationData() == null)
       {
           return false;
       }
         
       BigDecimal fromLocId = fromLocationPanel.getLocationData().getField("LOC_ID").getNumber();
       Variant rowFromLocId = new Variant();
       detailDataSet.getVariant("FROM_LOC_ID", rowIndex, rowFromLocId);
       
       BigDecimal toLocId = toLocationPanel.getLocationData().getField("LOC_ID").getNumber();
       Variant rowToLocId = new Variant();
       detailDataSet.getVariant("TO_LOC_ID", rowIndex, rowToLocId);
       if (rowFromLocId.getBigDecimal().compareTo(fromLocId) == 0
               && rowToLocId.getBigDecimal().compareTo(toLocId) == 0)
       {
           return true;
       }
       
       return false;
     }}
   );
        
  // Adds or updates single-product lines from the product input panel's records, at the two
  // locations picked in the assistance panel.
  productInputPanel.listener = new ProductInputListener() {
   public void input(RecordSet records) {
       // Does nothing when the table is read-only.
       if (!detailTable.isEditable()) {
         return;
       }
       String fromLocNum = null;
       String toLocNum = null;
       
       if (fromLocationPanel.getLocationData() == null || toLocationPanel.getLocationData() == null)
       {
         JOptionPane.showMessageDialog(GoodsMovingNoteFrame.this,
           MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                   DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
           GoodsMovingNoteFrame.this.getTitle(), 0);
         return;
       }
       
       fromLocNum = fromLocationPanel.getLocationData().getField("LOC_NUM").getString();
       toLocNum = toLocationPanel.getLocationData().getField("LOC_NUM").getString();
       
       // Stops any cell edit and posts, so the locate below runs against committed lines.
       if (detailTable.isEditing()) {
         detailTable.getCellEditor().stopCellEditing();
       }
       detailTable.getDataSet().post();
 
       // Lines are matched on product code plus both location numbers.
       DataRow dr = new DataRow(detailDataSet, new String[] {"PROD_CODE", "FROM_LOC_NUM", "TO_LOC_NUM"});
 
       boolean accumulative = productInputPanel.isAccumulative();
       boolean overwrite = productInputPanel.isOverwrite();
       for (int i = 0; i < records.recordCount(); i++) {
         currentProductRecord = records.getRecord(i);
         String prodCode = records.getRecord(i).getField("PROD_CODE").getString();
         BigDecimal qty = records.getRecord(i).getField("QTY").getNumber();
 
         boolean found = false;
         dr.setString("PROD_CODE", prodCode);
	 dr.setString("FROM_LOC_NUM", fromLocNum);
         dr.setString("TO_LOC_NUM", toLocNum);

         if (detailDataSet.locate(dr, Locate.FIRST)) {
           // For an existing line, accumulative adds the new quantity (5 + 3 = 8), overwrite
           // replaces it (3), and neither rejects the duplicate, ending the loop.
           if (accumulative || overwrite) {
             found = true;
             detailDataSet.editRow();
             detailDataSet.setBigDecimal("ACT_QTY", accumulative ? detailDataSet.getBigDecimal("ACT_QTY").add(qty) : qty);
             detailDataSet.post();
             
             currentProductRecord = null;
             detailDataSet.goToRow(detailDataSet.getRow());
           }
           else {
             currentProductRecord = null;
             throw new DataSetException(
               MessageFormat.format(DataModel.getDefault().getSentence(
               "MSG_OBJECT_HAS_EXISTED"), DataModel
               .getDefault().getCaption("PRODUCT.PROD_CODE"),
               prodCode));
           }
         }
 
         if (!found) {
           // A new line gets its record parked before PROD_CODE is set, so the product columns
           // come from the panel's record; it starts with nothing allocated.
           detailDataSet.insertRow(false);
           currentProductRecord = records.getRecord(i);
           detailDataSet.setString("PROD_CODE", prodCode);
           detailDataSet.setString("FROM_LOC_NUM", fromLocNum);
           detailDataSet.setString("TO_LOC_NUM", toLocNum);
           detailDataSet.setBigDecimal("ACT_QTY", qty);
           detailDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
           detailDataSet.post();
         }
       }
     }
   };
    
   // Accepts an assorted line only when its location ids equal the two assorted pickers' choices.
   productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet,
    null,
    null,
    null,
    null,
    null,
    new ProductBxiInputPanel.QuantityRowFilterable() {
    public boolean match(int rowIndex) {
           
     if (bxiFromLocInputPanel.getLocationData() == null || bxiToLocInputPanel.getLocationData() == null)
    {
           return false;
    }
           
     BigDecimal fromLocId = bxiFromLocInputPanel.getLocationData().getField("LOC_ID").getNumber();
     Variant rowFromLocId = new Variant();
     bxiDataSet.getVariant("FROM_LOC_ID", rowIndex, rowFromLocId);
     
     BigDecimal toLocId = bxiToLocInputPanel.getLocationData().getField("LOC_ID").getNumber();
     Variant rowToLocId = new Variant();
     bxiDataSet.getVariant("TO_LOC_ID", rowIndex, rowToLocId);

     if (rowFromLocId.getBigDecimal().compareTo(fromLocId) == 0
                    && rowToLocId.getBigDecimal().compareTo(toLocId) == 0) {
    		return true;
    	}
      		return false;
    	}
    });
    
      // Adds or updates assorted lines from the assorted input panel at the picked locations;
      // lines are matched on class, color, edition, eigen string and both locations.
      productBxiInputPanel.listener = new ProductBxiInputListener() {
    	
        	public void input(RecordSet records) {
    		
            	if (!bxiTable.isEditable()) {
    			return;
    		} 
    		
    		String fromLocNum = null;
    		String toLocNum = null;

    		if (bxiFromLocInputPanel.getLocationData() == null || bxiToLocInputPanel.getLocationData() == null) {
    			JOptionPane.showMessageDialog(GoodsMovingNoteFrame.this,
    					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                                DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
    					GoodsMovingNoteFrame.this.getTitle(), 0);
    			return;
    		}

    		fromLocNum = bxiFromLocInputPanel.getLocationData().getField("LOC_NUM").getString();
    		toLocNum = bxiToLocInputPanel.getLocationData().getField("LOC_NUM").getString();

    		bxiDataSet.post();
    		DataRow dr = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR", "FROM_LOC_NUM", 
                                                            "TO_LOC_NUM" });

    		boolean accumulative = productBxiInputPanel.isAccumulative();
    		boolean overwrite = productBxiInputPanel.isOverwrite();

    		for (int i = 0; i < records.recordCount(); i++) {

    			currentBxiRecord = records.getRecord(i);

    			String prodClsCode = records.getRecord(i).getField("PROD_CLS_CODE").getString();
    			String color = records.getRecord(i).getField("COLOR_CODE").getString();
                        String edition = records.getRecord(i).getField("EDITION").getString();
    			String egnStr = records.getRecord(i).getField("EGN_STR").getString();
    			String satNum = records.getRecord(i).getField("SAT_NUM").getString();
    			String blkSpecNum = records.getRecord(i).getField("BLK_SPEC_NUM").getString();
    			BigDecimal box = records.getRecord(i).getField("BOX").getNumber();
    			boolean found = false;

    			dr.setString("PROD_CLS_CODE", prodClsCode);
                        dr.setString("EDITION", edition);
    			dr.setString("COLOR_CODE", color);
    			dr.setString("EGN_STR", egnStr);
                        dr.setString("FROM_LOC_NUM", fromLocNum);
                        dr.setString("TO_LOC_NUM", toLocNum);

    			if (bxiDataSet.locate(dr, Locate.FIRST)) {

    				// Existing line: accumulative adds the box count, overwrite replaces it,
    				// neither rejects the duplicate.
    				if (accumulative || overwrite) {
    					found = true;
    					bxiDataSet.editRow();
    					bxiDataSet.setBigDecimal("ACT_BOX",
    							accumulative ? bxiDataSet.getBigDecimal("ACT_BOX").add(box) : box);
    					bxiDataSet.post();
    					currentBxiRecord = null;

    					bxiDataSet.goToRow(bxiDataSet.getRow());
    				} else {
    					currentBxiRecord = null;
    					throw new DataSetException(MessageFormat
    							.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
    									DataModel.getDefault().getCaption("BXI"),
    									prodClsCode + color + edition + egnStr));
    				}
    			}

    			if (!found) {
    				// the new row is inserted through the underlying storage and filled through the detail view
    				bxiDataSet2.insertRow(false);
    				bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                                bxiDataSet.setString("COLOR_CODE", color);
                                bxiDataSet.setString("EDITION", edition);
                                bxiDataSet.setString("EGN_STR", egnStr);
                                        
                                // Sizes come from the assortment number, else the bulk spec, else
                                // the eigen string; the new line starts with no boxes allocated.
                                if (satNum.length() > 0) {
                                    bxiDataSet.setString("SAT_NUM", satNum);
                                } else if (blkSpecNum.length() > 0) {
                                    bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                                } else {
                                    SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
                                }
                                        
                                bxiDataSet.setString("FROM_LOC_NUM", fromLocNum);
                                bxiDataSet.setString("TO_LOC_NUM", toLocNum);
    				bxiDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
    				bxiDataSet.setBigDecimal("ACT_BOX", box);
    				bxiDataSet.post();
    			}
    		}
    	}
    };

        // Each box record becomes a new box line at the picked target location. Setting BOX_CODE
        // loads the box, and ALLOC_BOX is then overwritten with the record's count.
        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet records) {
                if (!boxTable.isEditable()) {
    			return;
                } 
    		String toLocNum = null;
 
                if (allocLocationPanel.getLocationData() == null) {
    			JOptionPane.showMessageDialog(GoodsMovingNoteFrame.this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                                    DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
    				GoodsMovingNoteFrame.this.getTitle(), 0);
                    return;
                }
 
                toLocNum = allocLocationPanel.getLocationData().getField("LOC_NUM").getString();

                boxDataSet.post();
                for (int i = 0; i < records.recordCount(); i++) { 
                    String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
                    BigDecimal box = records.getRecord(i).getField("BOX").getNumber();
                    boxDataSet.insertRow(false);

                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("ALLOC_BOX", box);
                    boxDataSet.setString("TO_LOC_NUM", toLocNum);
                    boxDataSet.post(); 
              } 
    	}  }; 
   }

    @Override
    protected void afterRefresh() {
        super.afterRefresh();
        
        // After a refresh, the location pickers are scoped to the current note's warehouse.
        if (!masterDataSet.isEmpty() && !masterDataSet.isNull("WAREH_ID")) {
           BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
           fromLocationPanel.setWarehouseId(warehId);
           toLocationPanel.setWarehouseId(warehId);
           bxiFromLocInputPanel.setWarehouseId(warehId);
           bxiToLocInputPanel.setWarehouseId(warehId);
           allocLocationPanel.setWarehouseId(warehId);
        }
    }            

     protected void prepareConditions() { 
         // Warehouse conditions pick WH units, mover conditions EM personnel, and operator and
         // executor conditions US personnel, all of the current owner. Several choices give a
         // String array and one choice a String; cancelling returns false and leaves the value
         // unchanged.
         ConditionItemsHelper.bindPicker(this.conditionItems, 
                 new String[]{"WAREH_NUM", "MOVER_NUM", "OPR_NUM", "EXTR_NUM"}, 
                 new ConditionValuePickable() {
                @Override public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
                     RecordSet selected = null;
                     Object result = null;
                     if (conditionItem.name.equals("WAREH_NUM")) {
                         if ((selected = SysOwnerUnitSelectDialog.select(GoodsMovingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true)) != null) {
                             if (selected.recordCount() > 1) { 
                                 result = new String[selected.recordCount()];
                                 for (int i = 0; i < selected.recordCount(); i++) { 
                                     ((String[]) result)[i] = selected.
                                             getRecord(i).getField("UNIT_NUM").getString(); 
                                     }                             
                                 } else {
                                 result = selected.getRecord(0).getField("UNIT_NUM").getString();
                             } 
                         }
                  
                     } else{
                        if (conditionItem.name.equals("MOVER_NUM")) {
                            if ((selected = SysOwnerPersonnelSelectDialog.select(GoodsMovingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null, true, true)) != null) {
                                if (selected.recordCount() > 1) { 
                                    result = new String[selected.recordCount()];
                                    for (int i = 0; i < selected.recordCount(); i++) { 
                                        ((String[]) result)[i] = selected.
                                                getRecord(i).getField("PRSNL_NUM").getString(); 
                                        }                             
                                    } else {
                                    result = selected.getRecord(0).getField("PRSNL_NUM").getString();
                                } 
                            }

                      } else{
                               if (conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("EXTR_NUM")) {
                            if ((selected = SysOwnerPersonnelSelectDialog.select(GoodsMovingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) != null) {
                                if (selected.recordCount() > 1) { 
                                    result = new String[selected.recordCount()];
                                    for (int i = 0; i < selected.recordCount(); i++) { 
                                        ((String[]) result)[i] = selected.
                                                getRecord(i).getField("PRSNL_NUM").getString(); 
                                        }                             
                                    } else {
                                    result = selected.getRecord(0).getField("PRSNL_NUM").getString();
                                } 
                            }
                      }             
                     }
                     }
                     if (result != null) {
                         value.value = result;
                     }  
                     return result != null;   
 }
             }); 
     } 
    private Record boxToLocRecord;
    private Record boxToLocData;

    private JLabel codeLabel;

}
