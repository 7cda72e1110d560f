/*
 * Drives a Swing master/detail window for checking reports that are built against a finished goods
 * delivery note, with four detail sets: product lines, assorted-box lines shown through a table
 * view, box codes and product UIDs. Column change and custom-edit listeners look up products,
 * colors, classes, boxes and personnel through helpers and RMI stubs, then fill the dependent
 * columns. Picker dialogs and input panels hand their chosen record to the next validate call
 * through shared fields such as productRecord, currentRecord and productColorRecord, and the
 * validate call clears that field once it has used it. The boxValidating flag is raised while one
 * set's handler writes into another set, so that set's own listeners stand aside. prepareData
 * gathers code tables and system parameters into a nine-slot array that prepared reads by slot.
 * Confirm, redo, suspend and resume all pass through runAction, which calls the remote method on a
 * worker and reloads the rows in the worker's hook.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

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
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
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
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.delivering.intf.CheckingReport;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.SwingUtilities;

// Input fields, data sets and event listeners of the master/detail checking screen,
// including GDN and personnel lookup, box and UID handling, and the suspend, resume and redo actions.
// Members used here and declared elsewhere in the class:
//   private void runAction(Action action)
//   private void sendProductEvent()
//   protected void showDetailStatus()
//   protected void showRowStatus()
public class CheckingReportFrame extends MasterDetailFrame {

    /**
     * Menu action with the CONFIRM caption. A click only passes the shared confirmAction field to
     * runAction, which turns the ConfirmAction class into the remote method name "confirm". The
     * enabled state is set from outside, by showRowStatus and showStatus.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    /**
     * Shows or hides the product info panel to match its check box. When the panel is shown, the
     * unit scope is synced before the product event is sent, so the event is read against the
     * document's current warehouse scope rather than a stale one.
     */
    private class DetailAssisInfoCheckItemListener
        implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                syncUnitScope();
                sendProductEvent();
            }
        }
    }

    /**
     * Shows or hides the product input panel to match its check box. Unlike the info panel,
     * showing it sends no product event; it only syncs the unit scope, and afterNavigate keeps
     * that scope current while the panel stays visible.
     */
    private class DetailAssisInputCheckItemListener
        implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(detailAssisInputCheckBox.isSelected());
            if (productInputPanel.isVisible()) {
                syncUnitScope();
            }
        }
    }

    /**
     * Picker for a detail line's color code. With no product class yet, any product color can be
     * chosen; with a class, only the colors of that class are offered. The chosen record is left
     * in productColorRecord so that DetailDataSetColorIdColumnChangeListener can use it without a
     * remote lookup, and that listener clears it. If the dialog is dismissed, null is returned.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            if (dataSet.isNull("PROD_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(
                        CheckingReportFrame.this, null, false, false);
            } else {
                recordSet = ColorInProductSelectDialog.select(
                        CheckingReportFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false);
            }
            if (recordSet != null) {
                // Only the first returned record is used, because the dialog is opened without
                // multi-select.
                productColorRecord = recordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(productColorRecord.getField("COLOR_CODE").
                                getString());
                return value;
            }
            return null;
        }
    }

//-------------------------------------------------------------------------------------------------------

    //重置.
    private class RedoAction extends AbstractAction {
        /**
         * Menu action with the REDO caption. Its click goes through runAction, which maps the
         * RedoAction class to the remote method "redo" on CheckingReport.
         */
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

//-------------------------------------------------------------------------------------------------------

    //暂停.
    private class SuspendAction extends AbstractAction {
        /**
         * Menu action with the SUSPEND caption. Its click goes through runAction, which maps the
         * SuspendAction class to the remote method "suspend".
         */
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    /**
     * Runs one of the four document actions on the server through the frame's WireWorker. The
     * class of the action picks the CheckingReport method, which takes a key, a record-set holder
     * and an error holder. The method is called once for the current master row, or once for each
     * selected list row when more than one is selected. The hook then reloads each affected row
     * from the record sets the server returned, and refreshes the frame status.
     */
    private void runAction(final Action action) {
        // The saved internal row lets the work and the hook return to the row the user was on. The
        // rowIds array is created only when several rows are selected, and the work and the hook
        // both treat a null array as the single-row case.
        final int[] selectedRows = listTable.getSelectedRows();
        final long savedRow = masterDataSet.getInternalRow();
        final long[] rowIds =
                selectedRows.length > 1 ? new long[selectedRows.length] : null;

        // The work reports failure by throwing. A false result from the remote method becomes a
        // RemoteException that carries the server's message, so the hook never gets a partial
        // result to load.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // The remote CheckingReport method is chosen by the action's type
                String name = "";
                // An action of any other class would leave the name empty. Only the four action
                // classes declared in this frame are ever passed in.
                if (action instanceof ConfirmAction) {
                    name = "confirm";
                } else if (action instanceof RedoAction) {
                    name = "redo";
                } else if (action instanceof SuspendAction) {
                    name = "suspend";
                } else if (action instanceof ResumeAction) {
                    name = "resume";
                }
                // The method is looked up by name with the parameter types (Object, VariantHolder,
                // VariantHolder). Each of the four names must exist on CheckingReport with exactly
                // that signature.
                Method method = CheckingReport.class.getMethod(name,
                        new Class[] {Object.class, VariantHolder.class, VariantHolder.class});

                VariantHolder errMsg = new VariantHolder();
                VariantHolder recordSetsHolder = new VariantHolder();

                // A fresh stub is made for each run from the default consumer's session, and the
                // same stub serves every row of a multi-row run.
                CheckingReport report =
                        new RMIProxy(Consumer.getDefaultConsumer().
                                                      getSession()).
                        newStub(CheckingReport.class);
                // For the multi-row path, master events are switched off and masterLoading is
                // raised while the cursor steps through the selected rows. The finally block puts
                // back the saved row and both flags even when one of the remote calls throws.
                if (rowIds != null) {
                    boolean savedMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        Object[] result = new Object[rowIds.length];
                        for (int i = 0; i < rowIds.length; i++) {
                            // Each selected view index is turned into an internal row id before
                            // its call is made. The hook uses these ids to reach the same records
                            // again, whatever the view order is by then.
                            masterDataSet.goToRow(selectedRows[i]);
                            rowIds[i] = masterDataSet.getInternalRow();
                            // Each call gets a new five-slot array in which only the first slot is
                            // pre-made. The holder object is reused across calls, but its value is
                            // set again before every call and copied into result straight
                            // afterwards.
                            TransientRecordSet[] recordSets = new TransientRecordSet[5];
                            recordSets[0] = new TransientRecordSet();
                            recordSetsHolder.value = recordSets;
                            // buildKey is called after the cursor has moved to the row, so it
                            // builds the key for that row.
                            if (!((Boolean) method.invoke(report,
                                    new Object[] {buildKey(), recordSetsHolder,errMsg}))
                                    .booleanValue()) {
                                // A false result stops the loop at this row and reports the
                                // server's message. The rows after it are not sent.
                                throw new com.jalratro.econnect.session.
                                        RemoteException((String) errMsg.value);
                            }
                            // result[i] lines up with rowIds[i]. The hook depends on this order to
                            // load each row's own record sets.
                            result[i] = recordSetsHolder.value;
                        }
                        return result;
                    } finally {
                        // The cursor goes back to the row the user was on, and events come back
                        // on, after all calls succeed or one of them throws.
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = savedMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // For the single-row path, the cursor is never moved, so buildKey and later
                    // loadEntity both work on the current master row.
                    TransientRecordSet[] recordSets = new TransientRecordSet[5];
                    recordSets[0] = new TransientRecordSet();
                    recordSetsHolder.value = recordSets;

                    if (!((Boolean) method.invoke(report,
                            new Object[] {buildKey(), recordSetsHolder,errMsg}))
                            .booleanValue()) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errMsg.value);
                    }
                    return recordSetsHolder.value;
                }
            }
        });
        // The hook receives the work's return value: an Object[] of record-set arrays for a
        // multi-row run, or one record-set array otherwise. It clears itself from the shared
        // worker first, so a later job on the same worker does not reload rows through this hook.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object obj) {
                worker.setHook(null);
                if (rowIds != null) {
                    // The same guard as in the work applies: events stay off and masterLoading
                    // stays raised while loadEntity writes each row, and the finally block
                    // restores them.
                    boolean savedMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            // Each row is reached again by its saved internal id and reloaded from
                            // its own slot in the result array.
                            masterDataSet.goToInternalRow(rowIds[i]);
                            loadEntity(((RecordSet[]) ((Object[]) obj)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = savedMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) obj));
                }
                // showStatus runs after the reload so the action buttons reflect the new progress
                // and suspension values.
                showStatus();
            }
        });
        worker.start();
    }

    /**
     * Binds a personnel picker to the OPR_NUM and RCKR_NUM filter items. OPR_NUM searches
     * personnel type "US" and RCKR_NUM searches type "EM" within the owner unit. One pick gives a
     * single PRSNL_NUM string; several picks give a String[] of them. On cancel the holder is left
     * untouched and false is returned.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                                        new String[] {"OPR_NUM", "RCKR_NUM"},
                                        new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object result = null;
                if (item.name.equals("OPR_NUM") ||
                    item.name.equals("RCKR_NUM")) {
                    RecordSet personnelSet = SysOwnerPersonnelSelectDialog.
                                             select(CheckingReportFrame.this,
                            ownerId,
                            item.name.
                            equals("OPR_NUM") ? "US" :  "EM",
                            null,
                            true, true);
                    if (personnelSet != null) {
                        // The dialog allows multi-select, so a count above one is collected into
                        // an array, for example three picks give a three-element String[].
                        if (personnelSet.recordCount() > 1) {
                            result = new String[personnelSet.recordCount()];
                            for (int i = 0; i < personnelSet.recordCount(); i++) {
                                ((String[]) result)[i] =
                                        personnelSet.getRecord(i).getField(
                                        "PRSNL_NUM").getString();
                            }
                        } else {
                            result = personnelSet.getRecord(0).getField(
                                    "PRSNL_NUM").getString();
                        }
                    }
                }
                if (result != null) {
                    holder.value = result;
                }

                return (result != null);
            }
        });
    }

//-------------------------------------------------------------------------------------------------------

    //恢复.
    private class ResumeAction extends AbstractAction {
        /**
         * Menu action with the RESUME caption. runAction maps the ResumeAction class to the remote
         * method "resume".
         */
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

//-------------------------------------------------------------------------------------------------------

    private class UIDClearAction extends AbstractAction {

        UIDClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"),
                    null);
            // At design time no icon is loaded. Otherwise the PNG is read through this class's
            // class loader. The CLEAR caption is also used as the tooltip.
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Deletes every UID row in turn, so each delete lowers its detail line, with no
            // confirmation and no check that the table is editable.
            uidDataSet.cancel();
            // After the pending edit is cancelled, the first row is deleted again and again until
            // none is left. For example, three UIDs on a line of quantity 3 first lower it to 2,
            // then to 1, and the third delete removes the detail line.
            while (uidDataSet.getRowCount() > 0) {
                uidDataSet.first();
                uidDataSet.deleteRow();
            }
        }

    }

//-------------------------------------------------------------------------------------------------------

    //删除UID时，对应明细行数量减一，数量为一时删除该明细行.
    private class UidDataSetEditListener
            extends EditAdapter {

        /**
         * Before a UID row goes, the detail line with the same LINE_NUM is located. Its QTY is
         * lowered by one, or the line is deleted when QTY equals one. While this runs,
         * boxValidating keeps DetailDataSetEditListener from deleting that line's UIDs a second
         * time. Deletes made while the UID set is loading are ignored.
         */
        public void deleting(DataSet ds) {
            if (!boxValidating &&
                    !detailLoadings.get(uidDataSet)) {
                try {
                    boxValidating = true;
                    DataRow dr = new DataRow(detailDataSet, "LINE_NUM");
                    dr.setBigDecimal("LINE_NUM", ds.getBigDecimal("LINE_NUM"));
                    // When no detail line has that LINE_NUM, nothing changes. QTY 1 (or 1.00)
                    // removes the line; QTY 5 becomes 4.
                    if (detailDataSet.locate(dr, Locate.FIRST)) {
                        if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ONE) == 0) {
                            detailDataSet.deleteRow();
                        } else {
                            detailDataSet.setBigDecimal("QTY",
                                                                                    detailDataSet.getBigDecimal("QTY").
                                                                                    subtract(BigDecimal.ONE));
                        }
                    }
                } finally {
                    boxValidating = false;
                }
            }
        }
    }


    private class BxiNewAction extends AbstractAction {

        /**
         * Toolbar action for one new assorted-box line. The icon is loaded only outside design
         * time, and the tooltip repeats the caption.
         */
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A DataSetException from insertRow is passed to the registered exception listeners
            // with auxTable as the source component. It is thrown on only when no listeners are
            // registered.
            try {
                bxiDataSet.insertRow(false);
            } catch (DataSetException dse) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(bxiDataSet, auxTable, dse));
                } else {
                    throw dse;
                }
            }
        }

    }

    /**
     * Keeps the three ways of giving an assorted-box line's quantities in step: an assortment
     * number (SAT_NUM), a block spec number (BLK_SPEC_NUM), or per-spec QTY$ columns typed by
     * hand. Setting one of them fills the QTY columns from an eigen string and clears the others.
     * The listener does nothing while boxValidating is set, so box fills can write rows as they
     * are.
     */
    private class BxiTdDataSetColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (boxValidating) {
                return;
            }
            if (column.getColumnName().equals("SAT_NUM")) { //$NON-NLS-1$
                // SAT_ID is cleared before anything else, so an empty number or a failed lookup
                // leaves the line with no assortment.
                dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                if (value.getString().length() == 0) {
                    return;
                }
                // If the line held a block spec, its number is cleared, because the assortment
                // replaces it.
                if (!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
                    dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
                }
                // The assortment is looked up by number within the line's spec group. Its eigen
                // string is handed to fillInEigenString with the QTY column prefix, and its id and
                // string are stored on the line.
                Record record = SatHelper.getBySatNumber(dataSet.getString(
                        "SPEC_GRP_ID"), value.getString()); //$NON-NLS-1$
                String eigenString = record.getField("EGN_STR").getString(); //$NON-NLS-1$
                SpecHelper.fillInEigenString(eigenString,
                                             dataSet, "QTY", true); //$NON-NLS-1$
                dataSet.setBigDecimal("SAT_ID", record.getField("SAT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
                dataSet.setString("EGN_STR", eigenString); //$NON-NLS-1$
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) { //$NON-NLS-1$
                // A block spec needs the product's spec id. A pick from
                // BxiDataSetBlkSpecNumColumnCustomEditListener leaves it in selectedSpecRecord. A
                // typed number is resolved with ProductHelper.getByNumber from class, color, "#"
                // plus the number, and edition.
                if (!value.isNull() && value.getString().length() > 0) {
                    if (selectedSpecRecord == null) {
                        VariantHolder specRecordSetHolder = new VariantHolder();
                        specRecordSetHolder.value = new TransientRecordSet();
                        VariantHolder pvh = new VariantHolder();
                        try {
                            if (!ProductHelper.getByNumber(
                                    new Object[] {
                                    dataSet.getString("PROD_CLS_CODE"), //$NON-NLS-1$
                                    dataSet.getString("COLOR_CODE"), //$NON-NLS-1$
                                    "#" + value.getString(), //$NON-NLS-1$
                                    dataSet.getString("EDITION") //$NON-NLS-1$
                                    },
                                    false, null, specRecordSetHolder, pvh)) {
                                // A false lookup is rethrown as a DataSetException carrying the
                                // helper's message, so the typed value is refused.
                                throw new Exception((String) pvh.value);
                            }
                            selectedSpecRecord = ((RecordSet) specRecordSetHolder.value).getRecord(0);
                        } catch (Exception ex) {
                            throw new DataSetException(ex.getMessage());
                        }
                    }
                    BigDecimal specNum = selectedSpecRecord.getField("SPEC_ID").getNumber(); //$NON-NLS-1$
                    // selectedSpecRecord is cleared straight after use, so the next typed number
                    // does its own lookup instead of reusing an old pick.
                    selectedSpecRecord = null;
                    dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
                    dataSet.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
                    // The eigen string names one spec with quantity one; for example spec id 57
                    // gives "57=1". SAT_ID is set to Global.UNKNOWN_ID, and the load listener and
                    // the clearing branch below read that value as the sign of a block-spec line.
                    String eigenString = specNum + "=1";
                    SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", eigenString);
                    dataSet.setBigDecimal("BLK_SPEC_ID", specNum);
                } else {
                    // Clearing the block spec number drops BLK_SPEC_ID. SAT_ID is cleared only if
                    // it still holds the block-spec marker, so a real assortment on the line is
                    // kept.
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    if (
                            !dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) ==
                            0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                }
            } else if (column.getColumnName().startsWith("QTY$")) { //$NON-NLS-1$
                if (!dataSet.isNull("SAT_ID")) { //$NON-NLS-1$
                    // A QTY$ value counts as changed when old and new are both non-null and
                    // differ, or when exactly one of them is null. A changed value means the
                    // quantities no longer match the assortment or block spec, so those columns
                    // are cleared. An unchanged value keeps them.
                    if (!value.isNull() && !dataSet.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(dataSet
                            .getBigDecimal(column.getColumnName())) != 0 ||
                        value.isNull() != dataSet.isNull(column.getColumnName())) {
                        dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                        dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
                        if (!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
                            dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
                        }
                    }
                }
            } else if (column.getColumnName().equals("BOX")) { //$NON-NLS-1$
                // BOX must be zero or more, unless DOC_NEGATIVE_QUANTITY_ALLOWED for CKR set
                // allowNegativeBox in prepareData. A null BOX passes here and is caught in
                // validateDetail.
                if (!value.isNull() && !allowNegativeBox &&
                    value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                                    DataModel.getDefault().getCaption(
                                            "CKR_BXI.BOX"), //$NON-NLS-1$
                                            Integer.valueOf(0)));
                }
            }
        }

    }

    /**
     * Fills the derived columns of each line as the view loads it: COLOR_CODE from COLOR_ID, the
     * QTY columns from EGN_STR, and the block spec id and number when SAT_ID holds the block-spec
     * marker. If the color lookup throws, the exception is swallowed and COLOR_CODE is left unset.
     */
    private class BxiTdDataSetLoadRowListener
        implements LoadRowListener {
        public void loadRow(int row, ReadWriteRow dataSet) {
            try {
                dataSet.setString("COLOR_CODE",
                                  ColorHelper.getByColorId(dataSet.
                        getBigDecimal("COLOR_ID")).getField("COLOR_CODE").
                                  getString());
            } catch (Exception ex) {
            }
            String eigenString = dataSet.getString("EGN_STR");
            SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
            if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                // For a block-spec line, the spec id is the part of the eigen string before "=";
                // for example "57=1" gives 57. Its SPEC_NUM is then fetched for display.
                BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
                dataSet.setBigDecimal("BLK_SPEC_ID", specId);
                dataSet.setString("BLK_SPEC_NUM",
                                  SpecHelper.getBySpecId(specId).getField(
                        "SPEC_NUM").getString());
            } else {
                dataSet.setAssignedNull("BLK_SPEC_ID");
                dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
            // The backing storage set is reset with its events switched off, and the finally block
            // turns them back on even if reset throws.
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    /**
     * After the view stores its rows, the backing storage set is reset in the same guarded way as
     * after a row load.
     */
    private class BxiTdDataSetStoreListener
        implements StoreListener {
        public void dataStored(StoreEvent event) {
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetTdKeysValidateListener
        implements TdKeysValidateListener {
        /**
         * Key validation is handed to the listener registered on detailTdDataSet, so assorted-box
         * lines get PROD_CODE from the same class, color, spec and edition lookup as the detail.
         */
        public void validate(TdDataSet dataSet, ReadWriteRow keys) {
            detailTdDataSet.getKeysValidateListener().validate(dataSet, keys);
        }
    }

    /**
     * Builds an AND filter with DR_TYPE "D", RCK_REQD "T", CANCELLED "F" and GDN_PROGRESS "FI",
     * then opens the select dialog of a new frame instance. The CKR_NUM of the first record chosen
     * goes into the search field. On cancel the field keeps its text.
     */
    private class CkrNumSearchButtonAction
        implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND")); //$NON-NLS-1$
            ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
                    "DR_TYPE", RecordFieldFormat.STRING, "="); //$NON-NLS-1$ //$NON-NLS-2$
            conditionLeafNode.setString("D"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            conditionLeafNode = new ConditionLeafNode("RCK_REQD", //$NON-NLS-1$
                    RecordFieldFormat.STRING, "="); //$NON-NLS-1$
            conditionLeafNode.setString("T"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            conditionLeafNode = new ConditionLeafNode("CANCELLED", //$NON-NLS-1$
                    RecordFieldFormat.STRING, "="); //$NON-NLS-1$
            conditionLeafNode.setString("F"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            conditionLeafNode = new ConditionLeafNode("GDN_PROGRESS", //$NON-NLS-1$
                    RecordFieldFormat.STRING, "="); //$NON-NLS-1$
            conditionLeafNode.setString("FI"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            RecordSet recordSet;
            if ((recordSet = new CheckingReportFrame()
                 .select(CheckingReportFrame.this, conditionTree, false))
                != null) {
                ckrNumField2.setText(recordSet.
                                                  getRecord(0).
                                                  getField("CKR_NUM"). //$NON-NLS-1$
                                                  getString());
            }
        }
    }

    /**
     * Removes every assorted-box line with one deleteAllRows call, unlike the box and UID clear
     * actions, which delete row by row.
     */
    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            bxiDataSet.deleteAllRows();
        }

    }

    /**
     * A color id change on an assorted-box line is checked by the detail set's COLOR_ID listener.
     * That listener reads the shared productRecord, currentRecord and productColorRecord handoffs,
     * and it is given the bxi set, so it writes there.
     */
    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                DataSetException, Exception {
            CheckingReportFrame.this.detailDataSet.getColumn("COLOR_ID").
                    getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    /**
     * A class code change on an assorted-box line goes to the detail PROD_CLS_CODE listener,
     * except while boxValidating is set. The detail listener also tests that flag, so this early
     * return only skips the call.
     */
    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            if (CheckingReportFrame.this.boxValidating) {
                return;
            }
            CheckingReportFrame.this.detailDataSet.
                    getColumn("PROD_CLS_CODE").
                    getColumnChangeListener().
                    validate(dataSet, column, newValue);
        }
    }



    private class BoxNewAction extends AbstractAction {

        /**
         * Toolbar action for one new box line, built like the assorted-box one. The icon is
         * skipped at design time.
         */
        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet.insertRow(false);
            } catch (DataSetException dse) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(boxDataSet, boxTable, dse));
                } else {
                    throw dse;
                }
            }
        }

    }

    private class BoxClearAction extends AbstractAction {

        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
            boxDataSet.cancel();
            // The pending edit is cancelled first, so only stored rows are deleted. For example,
            // two box lines give two deleting calls, and each call takes its own box's contents
            // back out.
            while (boxDataSet.getRowCount() > 0) {
                boxDataSet.first();
                boxDataSet.deleteRow();
            }
        }

    }

    /**
     * Imports box codes from the data collector. A separate thread uploads the device file and
     * parses it with the DOC_BOX format held in formatBaseName2, then passes each record to the
     * event thread. A code already in the set gets its BOX count raised; a new code is inserted
     * with the file's count and posted.
     */
    private class BoxImportFromDcAction extends AbstractAction {
        BoxImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/import.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // An open box edit is posted before the import starts. If posting throws, the action
            // ends before any thread is created.
            if (CheckingReportFrame.this.boxDataSet.isEditing()) {
                CheckingReportFrame.this.boxDataSet.post();
            }

            // state is shared with ProcessingDialog, and the thread waits on it after a failed
            // record. The thread reads the values 0, 2 and 3 and writes 0 and 4.
            final ObjectHolder state = new ObjectHolder();
            state.object = 0; //0为装载中,1揭示结束,2为继续,3为忽略,4为撤消
            final ProcessingDialog processingDialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String errorString = null;

                    try {
                        // The device name and format name come from the system parameters read in
                        // prepareData. Any exception in the upload or parsing ends the loop, and
                        // its message is shown after the dialog closes.
                        String fileName = DataCollectorFactory.getDevice(CheckingReportFrame.this.
                                deviceName).uploadFile();
                        InputStream inputStream = ResourceLocater.loadStream(
                                CheckingReportFrame.this.formatBaseName2 + ".format");
                        FormattedData formattedData = new FormattedData(inputStream);

                        // The format stream is closed once it has been parsed into the
                        // FormattedData template, and the variable is then reused for the
                        // collector file.
                        inputStream.close();
                        inputStream = null;

                        inputStream = new FileInputStream(fileName);
                        formattedData.load(inputStream);

                        inputStream.close();

                        RecordSet recordSet = formattedData.getData();
                        // One DataRow keyed on BOX_CODE is reused for every locate.
                        final DataRow boxCodeRow = new DataRow(CheckingReportFrame.this.boxDataSet,
                                                                                    "BOX_CODE");
                        // The index moves forward only on success or on a skip. The loop stops as
                        // soon as state leaves 0.
                        for (int i = 0;
                                                 i < recordSet.recordCount() &&
                                                 ( (Integer) state.object).intValue() == 0;) {
                            final ObjectHolder success = new ObjectHolder();
                            success.object = Boolean.TRUE;
                            final Record record = recordSet.getRecord(i);

                            // Data set work runs on the event thread through invokeAndWait, so the
                            // worker thread reads success only after that record has been handled.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String boxCode = record.getField("BOX_CODE").getString();
                                        BigDecimal box = record.getField("BOX").getNumber();

                                        boxCodeRow.setString("BOX_CODE", boxCode);
                                        // Example: file records B1 with 2 and then B1 with 3,
                                        // where B1 is new, first insert B1 with BOX 2, then edit
                                        // it to BOX 5.
                                        if (CheckingReportFrame.this.boxDataSet.locate(boxCodeRow, Locate.FIRST)) {
                                            CheckingReportFrame.this.boxDataSet.editRow();
                                            CheckingReportFrame.this.boxDataSet.setBigDecimal("BOX",
                                                    CheckingReportFrame.this.boxDataSet.getBigDecimal("BOX").add(box));
                                        } else {
                                            CheckingReportFrame.this.boxDataSet.insertRow(false);
                                            CheckingReportFrame.this.boxDataSet.setString("BOX_CODE", boxCode);
                                            CheckingReportFrame.this.boxDataSet.setBigDecimal("BOX", box);
                                            CheckingReportFrame.this.boxDataSet.post();
                                        }
                                    } catch (Exception e) {
                                        // On failure the row edit is cancelled and the message is
                                        // passed to the dialog's request, so the user can choose
                                        // what happens next.
                                        CheckingReportFrame.this.boxDataSet.cancel();
                                        processingDialog.request(e.getMessage());
                                        success.object = Boolean.FALSE;
                                    }
                                }
                            });

                            if ( ( (Boolean) success.object).booleanValue()) {
                                i++;
                            } else {
                                // The thread sleeps on state until the dialog moves it off 0. An
                                // interrupt breaks out with state still 0, which the branch below
                                // treats as a cancel.
                                synchronized (state) {
                                    while ( ( (Integer) state.object).intValue() == 0) {
                                        try {
                                            state.wait();
                                        }
                                        catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }

                                // 2 tries the same record again, 3 skips it, and any other value
                                // sets 4 and ends the import.
                                if ( ( (Integer) state.object).intValue() == 2) {
                                    state.object = Integer.valueOf(0);
                                } else if ( ( (Integer) state.object).intValue() == 3) {
                                    state.object = Integer.valueOf(0);
                                    i++;
                                } else {
                                    state.object = Integer.valueOf(4);
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // An interruption ends the thread without a message. Any other exception
                        // is formatted for the error dialog.
                        if (! (ex instanceof InterruptedException)) {
                            errorString = ExceptionFormat.format(ex);
                        }
                    }

                    try {
                        // The dialog is closed and the current box row is gone to again on the
                        // event thread. Exceptions from this step are dropped, so the error
                        // message below is still shown.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                processingDialog.close();
                                CheckingReportFrame.this.boxDataSet.goToRow(CheckingReportFrame.this.boxDataSet.getRow());
                            }
                        });
                    }
                    catch (Exception ex) {
                    }

                    if (errorString != null) {
                        final String s = errorString;
                        // The error message uses invokeLater, so the thread can finish without
                        // waiting for the user to close it.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(CheckingReportFrame.this, s,
                                                                                            CheckingReportFrame.this.
                                                                                            getTitle(),
                                                                                            JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            // The dialog is given the state holder the thread waits on, the loading message from
            // the resource bundle, and the thread itself.
            processingDialog.start(CheckingReportFrame.this, state,
                            CheckingReportFrame.resourceBundle.getString(
                    "MSG_LOADING_FROM_DATA_COLLECTOR"), thread);

        }
    }

    private class BoxDeleteAction extends AbstractAction {
        /**
         * Toolbar action for deleting box lines, built like the other box actions.
         */
        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With several rows selected, their internal ids are collected first, because deleting
            // by view index would shift the later indexes. For example, view rows 1 and 3 become
            // ids before row 1 is deleted. Each delete goes through BoxDataSetEditListener.
            if (CheckingReportFrame.this.boxTable.getSelectedRowCount() > 1) {
                int[] selectedRows = CheckingReportFrame.this.boxTable.
                                                         getSelectedRows();
                long[] rowIds = new long[selectedRows.length];

                for (int i = 0; i < selectedRows.length; i++) {
                    CheckingReportFrame.this.boxDataSet.goToRow(selectedRows[i]);
                    rowIds[i] = CheckingReportFrame.this.boxDataSet.getInternalRow();
                }

                for (long id : rowIds) {
                    CheckingReportFrame.this.boxDataSet.goToInternalRow(id);
                    CheckingReportFrame.this.boxDataSet.deleteRow();
                }
            } else {
                CheckingReportFrame.this.boxDataSet.deleteRow();
            }
        }
    }

     /**
      * Messages from the package's Res bundle. The three data-collector imports read
      * MSG_LOADING_FROM_DATA_COLLECTOR from it.
      */
     private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CheckingReportFrame.class.getPackage().getName() + ".Res");

    private JdbTextField textField;

    private JCheckBox checkBox;

    private JCheckBox extraCheckBox;

    private JCheckBox keepViewCheckBox;
    private JLabel ckrNumLabel;
    private JdbTextField ckrNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JdbButton gdnNumButton;
    private JLabel bxiEnabledLabel;
    private JLabel boxReqdLabel;
    private JdbComboBox boxReqdComboBox;
    private JdbComboBox bxiEnabledComboBox;
    private JdbTextField gdnNumField;
    private JPanel gdnNumPanel;
    private JLabel gdnNumLabel;
    private JLabel rckrNameLabel;
    private JdbTextField rckrNameField;
    private JdbButton rckrNumButton;
    private JdbTextField rckrNumField;
    private JPanel rckrNumPanel;
    private JLabel rckrNumLabel;
    private JPanel footerSpacerPanel;
    private JdbLabel ttlBoxSumLabel;

    private JLabel footerTtlBoxCaptionLabel;
    private JLabel extraLabel;
    private JdbLabel ttlQtySumLabel;
    private JLabel footerTtlQtyLabel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private BoxInputPanel boxInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel bxiInputPanelHolder;
    private JPanel boxInputPanelHolder;
    private JCheckBox bxiAssisInputCheckBox;
    private JCheckBox boxAssisInputCheckBox;
    private JPanel contentPanel;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox autoRefreshCheckBox;
    private JCheckBox detailAssisInputCheckBox;
    private JCheckBox detailAssisInfoCheckBox;
    private JPanel buttonPanel;
    private JPanel footerWestPanel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JdbLabel progressDescLabel;
    private JLabel suspendedLabel;
    private JdbLabel detailQtySumLabel;
    private JLabel detailTtlQtyLabel;

    private JPanel detailSummarySpacerPanel;
    private JPanel extraPanel;
    private JdbLabel bxiTtlBoxLabel;
    private JLabel bxiTtlBoxCaptionLabel;
    private JLabel bxiLineCountLabel;
    private JLabel bxiLineCountCaptionLabel;
    private JPanel bxiSummaryEastPanel;
    private JPanel bxiSummaryWestPanel;
    private JPanel bxiSouthPanel;
    private JPanel bxiPanel;
    private JdbTable auxTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JToolBar bxiToolBar;
    private JdbTable boxTable;
    private TableScrollPane boxTableScrollPane;
    private JLabel boxLineCountLabel;
    private JLabel boxLineCountCaptionLabel;
    private JPanel boxSummaryEastPanel;
    private JPanel boxSummaryWestPanel;
    private JPanel boxLastPanel;
    private JButton boxClearButton;
    private JButton boxNewButton;
    private JButton boxDeleteButton;

    private JToolBar boxToolBar;
    private JToolBar toolBar;

    private JdbTable table;

    /**
     * A second name for the UID storage set; initComponents assigns both fields the same object.
     * DetailDataSetEditListener deletes a line's UIDs through this name.
     */
    private StorageDataSet lineDataSet;

    private StorageDataSet workDataSet;

    private StorageDataSet extraDataSet;
    private JPanel boxPanel;
    private JPanel basicInfoPanel;
    private JPanel basicInfoSpacerPanel;
    private JPanel basicInfoEastSpacerPanel;
    private JLabel ttlQtyLabel;
    private JdbTextField ttlQtyField;

    private JLabel ttlBoxLabel;
    private JLabel statusLabel;
    private JdbTextField ttlBoxField;
    private JLabel bxiTtlQtyCaptionLabel;
    private JdbLabel bxiTtlQtyLabel;

    private JMenuItem redoMenuItem;
    private JMenuItem extraMenuItem;
    private JLabel searchCkrNumLabel;
    private JTextField ckrNumField2;
    private JPanel searchSpacerPanel;
    private JLabel uidRowCountLabel;
    private JLabel uidRowCountCaptionLabel;
    private JPanel uidSummaryGridPanel;
    private JPanel uidSummaryPanel;
    private JdbTable uidTable;
    private TableScrollPane uidTableScrollPane;
    private JButton uidClearButton;
    private JButton uidDeleteButton;
    private JToolBar uidToolBar;
    private JPanel rckUidPanel;

    private JButton detailImportFromDcButton;

    private JButton bxiImportFromDcButton;

    private JButton boxImportFromDcButton;

    private JMenuItem resumeMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem confirmMenuItem;
    private JButton extraButton;
    private JButton extraButton2;
    private JButton extraButton3;
    private JMenuItem extraMenuItem2;
    private JMenuItem extraMenuItem3;
    private JMenuItem extraMenuItem4;
    /**
     * UID rows of the report, one per scanned product UID, each linked to its detail line through
     * LINE_NUM.
     */
    private StorageDataSet uidDataSet;
    private StorageDataSet logDataSet;
/**
 * Progress code descriptions, loaded in prepared from the CKR_PROG code table.
 */
private StorageDataSet progressCodeDataSet;
private StorageDataSet editionCodeDataSet;
/**
 * Assortment list behind the SAT_NAME pick list, loaded from slot 8 of the prepared data.
 */
private StorageDataSet satDataSet;
/**
 * Storage under the assorted-box view bxiDataSet. The columns are defined on it, and it is reset
 * after each load and store of the view.
 */
private StorageDataSet bxiDataSet2;
/**
 * Box codes of the report, keyed by BOX_CODE (see prepareData). Adding or deleting a box line puts
 * that box's contents into, or takes them out of, the detail set and, for assorted boxes, the bxi
 * set.
 */
private StorageDataSet boxDataSet;

    private StorageDataSet bxiStorageDataSet;
/**
 * Spec list behind the SPEC_CODE, SPEC_NUM, SPEC_NAME and BLK_SPEC_NAME pick lists.
 */
private StorageDataSet specDataSet;
/**
 * Color list behind the COLOR_CODE and COLOR_NAME pick lists of both the detail and the bxi set.
 */
private StorageDataSet tempDataSet;
    /**
     * Table view over bxiDataSet2. The assorted-box table, the summary labels and all bxi actions
     * and imports work through it.
     */
    private TdDataSet bxiDataSet;
    /**
     * Spread-out view of the detail set. It is attached only while the SPREAD_OUT check box is
     * ticked.
     */
    private TdDataSet detailTdDataSet;

    private JPanel controlInfoSpacerPanel;

    private JPanel controlInfoTabPanel;
    private JPanel extraPanel2;
    private JPanel extraPanel3;
    private JPanel searchFieldPanel;
    private JButton ckrNumSearchButton;

    private class BoxAssisInputCheckItemListener implements ItemListener {

        /**
         * Shows or hides the box input panel. Unlike the product panels, this needs no unit scope.
         */
        public void itemStateChanged(ItemEvent event) {
            boxInputPanel.setVisible(boxAssisInputCheckBox.isSelected());
        }
    }

    /**
     * Block spec picker. It lists the specs of the line's product class and leaves the chosen
     * record in selectedSpecRecord, which the BLK_SPEC_NUM validate uses and then clears, so no
     * second lookup is needed.
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            recordSet = SpecInProductSelectDialog.select(CheckingReportFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if (recordSet == null) {
                return null;
            } else {
                CheckingReportFrame.this.selectedSpecRecord = recordSet.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());

                return result;
            }
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Shows or hides the assorted-box input panel. When shown, the unit scope is synced so
            // stock lookups use the document's warehouse.
            CheckingReportFrame.this.productBxiInputPanel.setVisible(
                    CheckingReportFrame.this.bxiAssisInputCheckBox.isSelected());
            if (CheckingReportFrame.this.productBxiInputPanel.isVisible()) {
                CheckingReportFrame.this.syncUnitScope();
            }
        }
    }

    /**
     * Adds several assorted-box lines from a multi-select dialog, passing bulkBxiEnabled under
     * BULK_BXI_ENABLED. A new row with no class yet is cancelled and any other pending edit is
     * posted. Each chosen record then becomes a new line with BOX 1.
     */
    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            HashMap<String, Serializable> hashMap = new HashMap<String, Serializable> ();
            hashMap.put("BULK_BXI_ENABLED", CheckingReportFrame.this.bulkBxiEnabled);

            RecordSet recordSet = ProductBxiSelectDialog.select(
                    CheckingReportFrame.this, null,
                    (HashMap) hashMap,
                    true, false);
            if ( (recordSet != null)) {
                // A new row with no class holds nothing worth keeping; posting it would fail the
                // class check in validateDetail.
                if (CheckingReportFrame.this.bxiDataSet.isEditingNewRow() &&
                        CheckingReportFrame.this.bxiDataSet.isNull( ("PROD_CLS_ID"))) {
                    CheckingReportFrame.this.bxiDataSet.cancel();
                } else {
                    CheckingReportFrame.this.bxiDataSet.post();
                }

                CheckingReportFrame.this.bxiDataSet.last();

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    // currentRecord is set before insertRow and again before the class code is
                    // written. This way the detail PROD_CLS_CODE listener takes the class from it
                    // instead of doing a remote lookup, and then clears it.
                    CheckingReportFrame.this.currentRecord = recordSet.getRecord(i);
                    String prodClsCode = CheckingReportFrame.this.currentRecord.
                            getField("PROD_CLS_CODE").
                            getString();
                    BigDecimal colorId = CheckingReportFrame.this.currentRecord.
                            getField("COLOR_ID").
                            getNumber();
                    String edition = CheckingReportFrame.this.currentRecord.
                            getField("EDITION").
                            getString();
                    String eigenString = CheckingReportFrame.this.currentRecord.
                            getField("EGN_STR").
                            getString();
                    String satNum = CheckingReportFrame.this.currentRecord.
                            getField("SAT_NUM").
                            getString();
                    String blkSpecNum = CheckingReportFrame.this.currentRecord.
                            getField("BLK_SPEC_NUM").
                            getString();

                    CheckingReportFrame.this.bxiDataSet.insertRow(false);

                    CheckingReportFrame.this.currentRecord = recordSet.getRecord(i);
                    CheckingReportFrame.this.bxiDataSet.setString("PROD_CLS_CODE",
                            prodClsCode);
                    CheckingReportFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);

                    CheckingReportFrame.this.bxiDataSet.setString("EDITION", edition);
                    CheckingReportFrame.this.bxiDataSet.setString("EGN_STR",
                            eigenString);
                    // The quantities come from exactly one source: the assortment number if
                    // present, otherwise the block spec number, with both going through
                    // BxiTdDataSetColumnChangeListener, otherwise the eigen string written
                    // directly.
                    if (satNum.length() > 0) {
                        CheckingReportFrame.this.bxiDataSet.setString("SAT_NUM", satNum);
                    } else if (blkSpecNum.length() > 0) {
                        CheckingReportFrame.this.bxiDataSet.setString("BLK_SPEC_NUM",
                                blkSpecNum);
                    } else {
                        SpecHelper.fillInEigenString(eigenString,
                                                                                 CheckingReportFrame.this.bxiDataSet,
                                                                                 "QTY", true);
                    }
                    CheckingReportFrame.this.bxiDataSet.setBigDecimal("BOX",
                            BigDecimal.ONE);
                    CheckingReportFrame.this.bxiDataSet.post();
                }
            }
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet set, Column column){
            // Delegates to the color code editor of the detail data set.
            ColumnCustomEditListener l = detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener();
            return l.customEdit(set, column);
        }
    }

    private class BxiDataSetEditionColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Edition picking for assorted-box lines uses the detail set's edition picker, which needs
         * a product class on the line.
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            ColumnCustomEditListener listener = CheckingReportFrame.this.
                                                                                    detailDataSet.
                                                                                    getColumn("EDITION").
                                                                                    getColumnCustomEditListener();
            return listener.customEdit(dataSet, column);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Class picking for assorted-box lines uses the detail set's picker, which also sets
         * currentRecord for the validate call that follows.
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            ColumnCustomEditListener listener = CheckingReportFrame.this.
                                                                                    detailDataSet.
                                                                                    getColumn("PROD_CLS_CODE").
                                                                                    getColumnCustomEditListener();
            return listener.customEdit(dataSet, column);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            // A product code change on an assorted-box line goes to the detail listener, which
            // also checks the code against the delivery note. The call is skipped while
            // boxValidating is set.
            if (CheckingReportFrame.this.boxValidating) {
                return;
            }
            CheckingReportFrame.this.detailDataSet.
                    getColumn("PROD_CODE").
                    getColumnChangeListener().
                    validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An entered quantity is rounded half-up to the line's QTY_DIGIT decimals; for example
            // 2.345 with QTY_DIGIT 2 becomes 2.35. A null value is left alone.
            if ( (!newValue.isNull())) {
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
                        getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    /**
     * Resolves a scanned or typed box code. An empty code becomes null and clears the box columns.
     * Otherwise the box is fetched with Box.get, and its head record and contents are kept in
     * boxRecord and boxRecordSet. validateDetail passes them to the fill helpers when the line is
     * posted.
     */
    private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet boxDataSet, Column boxCodeColumn, Variant newValue) throws
                Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                boxDataSet.setAssignedNull("BXI_ENABLED");
                boxDataSet.setAssignedNull("PROD_CLS_ID");
                boxDataSet.setAssignedNull("COLOR_ID");
                boxDataSet.setAssignedNull("SAT_ID");
                boxDataSet.setAssignedNull("EGN_STR");
                boxDataSet.setAssignedNull("BOX");
            } else {
                try {
                    Box boxSession = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);

                    VariantHolder bh = new VariantHolder();
                    // Only the first two slots are pre-made: the head record comes back in slot 0
                    // and the contents in slot 1.
                    bh.value = new TransientRecordSet[]{
                            new TransientRecordSet(), new TransientRecordSet(), null};

                    VariantHolder eh = new VariantHolder();

                    if (boxSession.get(newValue.getString(), bh, eh)) {
                        CheckingReportFrame.this.boxRecord = ((RecordSet[])bh.value)[0].getRecord(0);
                        CheckingReportFrame.this.boxRecordSet = ((RecordSet[])bh.value)[1];
                    } else {
                        throw new RemoteException((String)eh.value);
                    }

                    // On a report whose master has BXI_ENABLED, a box that is not an assorted box
                    // is refused with MSG_DOC_MUST_BE_OF_TYPE.
                    if (BoolStr.getBoolean(CheckingReportFrame.this.masterDataSet.getString("BXI_ENABLED")) && !BoolStr.getBoolean(CheckingReportFrame.this.boxRecord.getField("BXI_ENABLED").toString())) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                                                                                                         DataModel.getDefault().getCaption("BOX"),
                                                                                                         newValue.getString(),
                                                                                                         DataModel.getDefault().getCaption("ASSORTED_BOX")));
                    }

                    boxDataSet.setString("BXI_ENABLED", CheckingReportFrame.this.boxRecord.getField("BXI_ENABLED").getString());

                    boxDataSet.setBigDecimal("PROD_CLS_ID", CheckingReportFrame.this.boxRecord.getField("PROD_CLS_ID").getNumber());
                    boxDataSet.setBigDecimal("COLOR_ID", CheckingReportFrame.this.boxRecord.getField("COLOR_ID").getNumber());

                    // SAT_ID is copied only when the box has one, so a box without an assortment
                    // leaves the column as it was.
                    if (!CheckingReportFrame.this.boxRecord.getField("SAT_ID").isNull()) {
                         boxDataSet.setBigDecimal("SAT_ID", CheckingReportFrame.this.boxRecord.getField("SAT_ID").getNumber());
                    }

                    boxDataSet.setString("EGN_STR", CheckingReportFrame.this.boxRecord.getField("EGN_STR").getString());
                    // Every code entered counts as one box. The box input panel's listener then
                    // overwrites BOX with the scanned count.
                    boxDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                } finally {
                    // In the finally block, boxRecord is dropped unless the line's BXI_ENABLED is
                    // true, because only validateDetail's fillInBxi call reads it. This runs even
                    // when the lookup threw.
                    if (!BoolStr.getBoolean(boxDataSet.getString("BXI_ENABLED"))) {
                        CheckingReportFrame.this.boxRecord = null;
                    }
                }
            }
        }
    }

    private class BoxDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // A new row has added nothing yet; a stored row being edited (refused as another line's)
            // first drops the edit, so the box it was filled in with is taken out.
            if (dataSet.isEditingNewRow()) {
                // A new row has added nothing to the other sets yet, so nothing needs to be taken
                // out.
                return;
            }
            if (dataSet.isEditing()) {
                dataSet.cancel();
            }

            // The box's contents are taken out again, with the remove flag set to true, just as
            // validateDetail does for an old code: first the assorted-box lines for an assorted
            // box, then the detail lines.
            if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"),
                                                            true,
                                                            CheckingReportFrame.this.bxiDataSet,
                                                            "BOX",
                                                            null,
                                                            null,
                                                            null,
                                                            null);
            }

            BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"),
                                                                        true,
                                                                        CheckingReportFrame.this.detailDataSet,
                                                                        "QTY",
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null);
        }
    }

    /**
     * Builds the columns of every data set with their listeners and pick lists, and opens each
     * set. It then lays out the master panel, the detail tabs (assorted boxes, boxes, UIDs, basic
     * info, control info, remarks), the menu items, the search panel and the footer. The pick-list
     * sources start empty and are filled in prepared.
     */
    private void initComponents() throws Exception {
        // Pick list sources for the code descriptions.
        this.logDataSet = new StorageDataSet() ;
        // These sets only feed pick lists; their rows come from prepared.
        this.progressCodeDataSet = new StorageDataSet() ;
        this.editionCodeDataSet = new StorageDataSet() ;
        this.satDataSet = new StorageDataSet() ;

        Column unit_id = new Column();
        unit_id.setVisible(0);
        unit_id.setModel("CKR.UNIT_ID");
        Column unit_code = new Column();
        unit_code.setModel("SYS_UNIT.UNIT_CODE");
        unit_code.setVisible(0);
        Column unit_name = new Column();
        unit_name.setVisible(0);
        unit_name.setModel("SYS_UNIT.UNIT_NAME");
        Column ckr_num = new Column();
        ckr_num.setModel("CKR.CKR_NUM");
        Column doc_date = new Column();
        doc_date.setModel("CKR.DOC_DATE");
        Column gdn_num = new Column();
        // The GDN_NUM listeners check the note and reload the report from it; its picker offers
        // only notes that are ready to be checked.
        gdn_num.addColumnChangeListener(new MasterDataSetGdnNumColumnChangeListener());
        gdn_num.addColumnCustomEditListener(new MasterDataSetGdnNumColumnCustomEditListener());
        gdn_num.setModel("CKR.GDN_NUM");
        Column wareh_id = new Column();
        wareh_id.setVisible(0);
        wareh_id.setModel("STB.WAREH_ID");
        Column wareh_num = new Column();
        wareh_num.setVisible(0);
        wareh_num.setModel("WAREH.WAREH_NUM");
        Column wareh_name = new Column();
        wareh_name.setVisible(0);
        wareh_name.setModel("WAREH.WAREH_NAME");
        Column wareh_uid_adopted = new Column();
        wareh_uid_adopted.setModel("WAREH.UID_ADOPTED");
        wareh_uid_adopted.setVisible(0);
        Column uid_adopted_desc = new Column();
        uid_adopted_desc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
        // Description columns show the code text from logDataSet, matching its CODE column against
        // the named code column, for example UID_ADOPTED against CODE.
        uid_adopted_desc.setPickList(new PickListDescriptor(logDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"UID_ADOPTED"}, "DESCRIPTION", true));
        Column wareh_rck_uid_reqd = new Column();
        wareh_rck_uid_reqd.setVisible(0);
        wareh_rck_uid_reqd.setModel("WAREH.RCK_UID_REQD");
        Column rck_uid_reqd_desc = new Column();
        rck_uid_reqd_desc.setPickList(new PickListDescriptor(logDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"RCK_UID_REQD"}, "DESCRIPTION", true));
        rck_uid_reqd_desc.setModel("SYS_CODE_DESC.RCK_UID_REQD_DESC");
        Column bxi_enabled = new Column();
        // Any change to BXI_ENABLED or BOX_REQD empties the matching detail set, because its lines
        // were entered under the old setting.
        bxi_enabled.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        bxi_enabled.setVisible(0);
        bxi_enabled.setModel("STB.BXI_ENABLED");
        Column bxi_enabled_desc = new Column();
        bxi_enabled_desc.setPickList(new PickListDescriptor(logDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
        bxi_enabled_desc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        Column box_reqd = new Column();
        box_reqd.addColumnChangeListener(new MasterDataSetBoxReqdColumnChangeListener());
        box_reqd.setVisible(0);
        box_reqd.setModel("STB.BOX_REQD");
        Column box_reqd_desc = new Column();
        box_reqd_desc.setPickList(new PickListDescriptor(logDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BOX_REQD"}, "DESCRIPTION", true));
        box_reqd_desc.setModel("SYS_CODE_DESC.BOX_REQD_DESC");
        Column ttl_qty = new Column();
        ttl_qty.setModel("CKR.TTL_QTY");
        Column ttl_box = new Column();
        ttl_box.setModel("CKR.TTL_BOX");
        Column rckr_id = new Column();
        rckr_id.setVisible(0);
        rckr_id.setModel("CKR.RCKR_ID");
        Column rckr_num = new Column();
        // The checker number is checked against the unit's "EM" personnel, and the checker's id
        // and name are filled in from the match.
        rckr_num.addColumnChangeListener(new MasterDataSetRckrNumColumnChangeListener());
        rckr_num.addColumnCustomEditListener(new MasterDataSetRckrNumColumnCustomEditListener());
        rckr_num.setModel("RCKR.RCKR_NUM");
        Column rckr_name = new Column();
        rckr_name.setModel("RCKR.RCKR_NAME");
        Column opr_id = new Column();
        opr_id.setVisible(0);
        opr_id.setModel("CKR.OPR_ID");
        Column opr_num = new Column();
        opr_num.setModel("OPR.OPR_NUM");
        Column opr_name = new Column();
        opr_name.setModel("OPR.OPR_NAME");
        Column op_time = new Column();
        op_time.setModel("CKR.OP_TIME");
        Column progress_code = new Column();
        progress_code.setVisible(0);
        progress_code.setModel("CKR.PROGRESS");
        Column progress_desc = new Column();
        progress_desc.setPickList(new PickListDescriptor(progressCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROGRESS"}, "DESCRIPTION", true));
        progress_desc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        Column suspended = new Column();
        suspended.setVisible(0);
        suspended.setModel("CKR.SUSPENDED");
        Column suspended_desc = new Column();
        suspended_desc.setPickList(new PickListDescriptor(logDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SUSPENDED"}, "DESCRIPTION", true));
        suspended_desc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        Column remarks = new Column();
        remarks.setModel("CKR.REMARKS");
        // Aggregate columns that total TTL_QTY and TTL_BOX over the master rows for the footer
        // labels.
        Column ttl_qty_sum = new Column();
        ttl_qty_sum.setModel("CKR.TTL_QTY");
        ttl_qty_sum.setColumnName("TTL_QTY_SUM");
        ttl_qty_sum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        ttl_qty_sum.setCalcType(2);
        Column ttl_box_sum = new Column();
        ttl_box_sum.setModel("CKR.TTL_BOX");
        ttl_box_sum.setColumnName("TTL_BOX_SUM");
        ttl_box_sum.setAgg(new AggDescriptor(null, "TTL_BOX", new SumAggOperator()));
        ttl_box_sum.setCalcType(2);

        // The edit listener presets the owner unit, and the note number when one was passed in, on
        // each new master row.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
        this.masterDataSet.setColumns(new Column[] {unit_id, unit_code, unit_name, ckr_num, doc_date, gdn_num, ttl_qty, ttl_box,
                bxi_enabled, bxi_enabled_desc, box_reqd, box_reqd_desc, opr_id, opr_num, opr_name, op_time,  rckr_id, wareh_id,
                wareh_num, wareh_name, wareh_uid_adopted, uid_adopted_desc, wareh_rck_uid_reqd, rck_uid_reqd_desc,
                rckr_num, rckr_name, progress_code, progress_desc, suspended, suspended_desc,
                remarks, ttl_qty_sum, ttl_box_sum,});
        this.masterDataSet.open();

        // Pick list sources for colors and specs.
        this.tempDataSet = new StorageDataSet() ;
        // The spec and color lookup sets are shared by the detail and bxi pick lists.
        this.specDataSet = new StorageDataSet() ;

        Column prod_id = new Column();
        prod_id.setVisible(0);
        prod_id.setModel("CKR_DTL.PROD_ID");
        Column prod_code = new Column();
        // A product code is entered through a picker or by typing, and both ways go through
        // DetailDataSetProdCodeColumnChangeListener.
        prod_code.setCustomEditable(true);
        prod_code.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        prod_code.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        prod_code.setModel("PRODUCT.PROD_CODE");
        Column prod_cls_id = new Column();
        prod_cls_id.setVisible(0);
        prod_cls_id.setModel("PROD_CLS.PROD_CLS_ID");
        Column prod_cls_code = new Column();
        prod_cls_code.setCustomEditable(true);
        prod_cls_code.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        prod_cls_code.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        prod_cls_code.setVisible(0);
        prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");
        Column prod_name = new Column();
        prod_name.setEditable(false);
        prod_name.setModel("PROD_CLS.PROD_NAME");
        Column prod_cls_uid_adopted = new Column();
        prod_cls_uid_adopted.setModel("PROD_CLS.UID_ADOPTED");
        prod_cls_uid_adopted.setEditable(false);
        prod_cls_uid_adopted.setVisible(0);
        Column spec_grp_id = new Column();
        spec_grp_id.setVisible(0);
        spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");
        Column qty_digit = new Column();
        qty_digit.setVisible(0);
        qty_digit.setModel("PROD_CLS.QTY_DIGIT");
        Column color_id = new Column();
        // The COLOR_ID listener fills the class and a fixed edition from the product color when no
        // other handoff is pending.
        color_id.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        color_id.setVisible(0);
        color_id.setModel("PRODUCT.COLOR_ID");
        Column color_code = new Column();
        color_code.setCustomEditable(true);
        color_code.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        color_code.setPickList(new PickListDescriptor(tempDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        color_code.setVisible(0);
        color_code.setModel("COLOR.COLOR_CODE");
        Column color_name = new Column();
        color_name.setPickList(new PickListDescriptor(tempDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        color_name.setEditable(false);
        color_name.setModel("COLOR.COLOR_NAME");
        Column edition = new Column();
        edition.setModel("PRODUCT.EDITION");
        edition.setCustomEditable(true);
        edition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        edition.setVisible(0);
        Column edition_desc = new Column();
        edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
        edition_desc.setEditable(false);
        edition_desc.setPickList(new PickListDescriptor(editionCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION", true));
        Column spec_id = new Column();
        spec_id.setScale(0);
        spec_id.setVisible(0);
        spec_id.setModel("PRODUCT.SPEC_ID");
        Column spec_code = new Column();
        spec_code.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
                new String[] {"SPEC_ID"}, "SPEC_CODE", true));
        spec_code.setVisible(0);
        spec_code.setModel("SPEC.SPEC_CODE");
        Column spec_num = new Column();
        spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        spec_num.setWidth(6);
        spec_num.setVisible(0);
        spec_num.setModel("SPEC.SPEC_NUM");
        Column spec_name = new Column();
        spec_name.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"}, "SPEC_NAME", true));
        spec_name.setModel("SPEC.SPEC_NAME");
        spec_name.setEditable(false);
        Column line_num = new Column();
        line_num.setVisible(0);
        line_num.setModel("CKR_DTL.LINE_NUM");
        Column row_num = new Column();
        row_num.setModel("CKR_DTL.ROW_NUM");
        row_num.setVisible(0);
        Column qty = new Column();
        // The QTY listener refuses negative values unless negatives are allowed.
        qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        qty.setModel("CKR_DTL.QTY");
        Column remarks_x = new Column();
        remarks_x.setModel("CKR_DTL.REMARKS");
        Column max_line_num = new Column();
        max_line_num.setVisible(0);
        max_line_num.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        max_line_num.setCalcType(2);
        max_line_num.setScale(0);
        max_line_num.setPrecision(6);
        max_line_num.setDataType(10);
        max_line_num.setColumnName("MAX_LINE_NUM");
        Column max_row_num = new Column();
        max_row_num.setVisible(0);
        max_row_num.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        max_row_num.setCalcType(2);
        max_row_num.setScale(0);
        max_row_num.setPrecision(6);
        max_row_num.setDataType(10);
        max_row_num.setColumnName("MAX_ROW_NUM");
        Column qty_sum = new Column();
        qty_sum.setModel("CKR_DTL.QTY");
        qty_sum.setColumnName("QTY_SUM");
        qty_sum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        qty_sum.setCalcType(2);

        // The detail set is opened before listeners are added, and prepared adds the product-class
        // extended columns to it later.
        this.detailDataSet.setColumns(new Column[] {prod_id, prod_code, prod_cls_id, prod_cls_code, prod_name, prod_cls_uid_adopted, spec_grp_id, qty_digit,
                color_id, color_code, color_name, edition, edition_desc, spec_id, spec_code, spec_num, spec_name,
                line_num, row_num, qty, remarks_x, max_line_num, max_row_num, qty_sum});
        this.detailDataSet.open();
        this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        this.detailDataSet.addEditListener(new DetailDataSetEditListener());

        // Columns of the assorted-box storage set. Class, color, edition and the eigen string with
        // its assortment or block-spec columns make up a line, and BOX counts how many such
        // assorted boxes there are.
        this.bxiDataSet2 = new StorageDataSet() ;
        Column bxi_prod_id = new Column();
        bxi_prod_id.setVisible(0);
        bxi_prod_id.setModel("CKR_DTL.PROD_ID");
        Column bxi_prod_code = new Column();
        bxi_prod_code.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxi_prod_code.setCustomEditable(true);
        bxi_prod_code.setModel("PRODUCT.PROD_CODE");
        Column bxi_prod_cls_id = new Column();
        bxi_prod_cls_id.setVisible(0);
        bxi_prod_cls_id.setModel("CKR_BXI.PROD_CLS_ID");
        Column bxi_prod_cls_code = new Column();
        bxi_prod_cls_code.setCustomEditable(true);
        bxi_prod_cls_code.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxi_prod_cls_code.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxi_prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");
        Column bxi_prod_name = new Column();
        bxi_prod_name.setEditable(false);
        bxi_prod_name.setModel("PROD_CLS.PROD_NAME");
        Column bxi_prod_cls_uid_adopted = new Column();
        bxi_prod_cls_uid_adopted.setModel("PROD_CLS.UID_ADOPTED");
        bxi_prod_cls_uid_adopted.setEditable(false);
        bxi_prod_cls_uid_adopted.setVisible(0);
        Column bxi_spec_grp_id = new Column();
        bxi_spec_grp_id.setVisible(0);
        bxi_spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");
        Column bxi_qty_digit = new Column();
        bxi_qty_digit.setVisible(0);
        bxi_qty_digit.setModel("PROD_CLS.QTY_DIGIT");
        Column bxi_color_id = new Column();
        bxi_color_id.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxi_color_id.setModel("CKR_BXI.COLOR_ID");
        bxi_color_id.setVisible(0);
        Column bxi_color_code = new Column();
        bxi_color_code.setCustomEditable(true);
        bxi_color_code.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxi_color_code.setVisible(0);
        bxi_color_code.setPickList(new PickListDescriptor(tempDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        bxi_color_code.setModel("COLOR.COLOR_CODE");
        Column bxi_color_name = new Column();
        bxi_color_name.setPickList(new PickListDescriptor(tempDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        bxi_color_name.setModel("COLOR.COLOR_NAME");
        bxi_color_name.setEditable(false);
        Column bxi_edition = new Column();
        bxi_edition.setModel("PRODUCT.EDITION");
        bxi_edition.setCustomEditable(true);
        bxi_edition.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        bxi_edition.setVisible(0);
        Column bxi_edition_desc = new Column();
        bxi_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxi_edition_desc.setEditable(false);
        bxi_edition_desc.setPickList(new PickListDescriptor(editionCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION", true));
        Column egn_str = new Column();
        egn_str.setModel("CKR_BXI.EGN_STR");
        Column bxi_line_num = new Column();
        bxi_line_num.setVisible(0);
        bxi_line_num.setModel("CKR_BXI.LINE_NUM");
        Column sat_id = new Column();
        sat_id.setVisible(0);
        sat_id.setModel("CKR_BXI.SAT_ID");
        Column sat_num = new Column();
        sat_num.setModel("SAT.SAT_NUM");
        Column sat_name = new Column();
        sat_name.setModel("SAT.SAT_NAME");
        sat_name.setPickList(new PickListDescriptor(satDataSet,
                new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
                new String[] {"SAT_ID"}, "SAT_NAME", true));
        sat_name.setEditable(false);
        sat_name.setVisible(0);
        // The block-spec columns reuse SPEC models under their own names. They stay hidden until
        // prepared shows them when bulk boxes are enabled.
        Column blk_spec_id = new Column();
        blk_spec_id.setModel("SPEC.SPEC_ID");
        blk_spec_id.setColumnName("BLK_SPEC_ID");
        blk_spec_id.setVisible(0);
        Column blk_spec_num = new Column();
        blk_spec_num.setModel("SPEC.SPEC_NUM");
        blk_spec_num.setColumnName("BLK_SPEC_NUM");
        blk_spec_num.setCustomEditable(true);
        blk_spec_num.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        blk_spec_num.setVisible(0);
        Column blk_spec_name = new Column();
        blk_spec_name.setModel("SPEC.SPEC_NAME");
        blk_spec_name.setColumnName("BLK_SPEC_NAME");
        blk_spec_name.setEditable(false);
        blk_spec_name.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
        blk_spec_name.setVisible(0);
        Column bxi_unit_code = new Column();
        bxi_unit_code.setEditable(false);
        bxi_unit_code.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column bxi_unit_name = new Column();
        bxi_unit_name.setEditable(false);
        bxi_unit_name.setModel("BXI_UNIT.BXI_UNIT_NAME");
        Column unit_qty = new Column();
        unit_qty.setModel("CKR_BXI.UNIT_QTY");
        unit_qty.setVisible(0);
        Column bxi_box = new Column();
        bxi_box.setModel("CKR_BXI.BOX");
        // Calculated per line by the calc listener added in prepared: BOX times QTY$SUM.
        Column box_qty = new Column();
        box_qty.setModel("CKR_DTL.QTY");
        box_qty.setColumnName("BOX_QTY");
        box_qty.setEditable(false);
        box_qty.setCalcType(1);
        Column bxi_spec_id = new Column();
        bxi_spec_id.setVisible(0);
        bxi_spec_id.setModel("PRODUCT.SPEC_ID");
        Column bxi_spec_num = new Column();
        bxi_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        bxi_spec_num.setVisible(0);
        bxi_spec_num.setModel("SPEC.SPEC_NUM");

        Column bxi_qty = new Column();
        bxi_qty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxi_qty.setModel("EGN_TBL_DTL.QTY");
        Column bxi_remarks = new Column();
        bxi_remarks.setModel("CKR_BXI.REMARKS");
        Column bxi_max_line_num = new Column();
        bxi_max_line_num.setVisible(0);
        bxi_max_line_num.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxi_max_line_num.setCalcType(2);
        bxi_max_line_num.setScale(0);
        bxi_max_line_num.setPrecision(6);
        bxi_max_line_num.setDataType(10);
        bxi_max_line_num.setColumnName("MAX_LINE_NUM");
        // BOX_SUM and BOX_QTY_SUM total the boxes and pieces; prepared binds the bxi summary
        // labels to them.
        Column box_sum = new Column();
        box_sum.setVisible(0);
        box_sum.setModel("CKR_BXI.BOX");
        box_sum.setColumnName("BOX_SUM");
        box_sum.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        box_sum.setCalcType(2);
        Column box_qty_sum = new Column();
        box_qty_sum.setVisible(0);
        box_qty_sum.setModel("CKR_DTL.QTY");
        box_qty_sum.setColumnName("BOX_QTY_SUM");
        box_qty_sum.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        box_qty_sum.setCalcType(2);
        this.bxiDataSet2.setColumns(new Column[] {bxi_prod_id, bxi_prod_code, bxi_prod_cls_id, bxi_prod_cls_code, bxi_prod_name, bxi_prod_cls_uid_adopted,
                bxi_spec_grp_id, bxi_qty_digit, bxi_color_id, bxi_color_code, bxi_color_name, bxi_edition, bxi_edition_desc,
                bxi_line_num, sat_id, sat_num, sat_name, unit_qty, egn_str, blk_spec_id, blk_spec_num, blk_spec_name,
                bxi_spec_id, bxi_spec_num, bxi_unit_code, bxi_unit_name, bxi_qty,
                bxi_box, box_qty, bxi_remarks, bxi_max_line_num, box_sum, box_qty_sum});
        this.bxiDataSet2.open();

        this.boxDataSet = new StorageDataSet() ;
        // Deleting a box line takes its contents out through BoxDataSetEditListener, and the
        // BOX_CODE listener resolves each code as it is entered.
        this.boxDataSet.addEditListener(new BoxDataSetEditListener());
        Column stb_box_code = new Column();
        stb_box_code.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        stb_box_code.setModel("STB_BOX.BOX_CODE");
        Column line_num_x_x_x_x = new Column();
        line_num_x_x_x_x.setVisible(0);
        line_num_x_x_x_x.setModel("STB_BOX.LINE_NUM");
        Column box = new Column();
        box.setVisible(0);
        box.setModel("STB_BOX.BOX");
        Column bxi_enabled_x = new Column();
        bxi_enabled_x.setVisible(0);
        bxi_enabled_x.setModel("BOX.BXI_ENABLED");
        Column prod_cls_id_x = new Column();
        prod_cls_id_x.setVisible(0);
        prod_cls_id_x.setModel("BOX.PROD_CLS_ID");
        Column color_id_x = new Column();
        color_id_x.setModel("BOX.COLOR_ID");
        color_id_x.setVisible(0);
        Column egn_str_x = new Column();
        egn_str_x.setVisible(0);
        egn_str_x.setModel("BOX.EGN_STR");
        Column sat_id_x = new Column();
        sat_id_x.setVisible(0);
        sat_id_x.setModel("BOX.SAT_ID");
        Column max_line_num_x = new Column();
        max_line_num_x.setVisible(0);
        max_line_num_x.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        max_line_num_x.setCalcType(2);
        max_line_num_x.setScale(0);
        max_line_num_x.setPrecision(6);
        max_line_num_x.setDataType(10);
        max_line_num_x.setColumnName("MAX_LINE_NUM");
        this.boxDataSet.setColumns(new Column[] {stb_box_code, line_num_x_x_x_x, box, bxi_enabled_x, prod_cls_id_x, color_id_x, egn_str_x, sat_id_x, max_line_num_x});
        this.boxDataSet.open();

        // UID rows can only be deleted here, not inserted or edited.
        this.uidDataSet = lineDataSet = new StorageDataSet() ;
        // UidDataSetEditListener lowers the matching detail line each time a UID row is deleted.
        this.uidDataSet.addEditListener(new UidDataSetEditListener());
        uidDataSet.setEnableInsert(false);
        uidDataSet.setEnableUpdate(false);
        Column prod_uid = new Column();
        prod_uid.setModel("CKR_UID.PROD_UID");
        Column prod_id_x = new Column();
        prod_id_x.setModel("CKR_UID.PROD_ID");
        prod_id_x.setVisible(0);
        Column line_num_x_x = new Column();
        line_num_x_x.setModel("RLB_UID.LINE_NUM");
        line_num_x_x.setVisible(0);
        this.uidDataSet.setColumns(new Column[] {prod_uid, prod_id_x, line_num_x_x});
        this.uidDataSet.open();

        this.setTitle(DataModel.getDefault().getCaption("CKR"));

        formFooterPanel.setLayout(new BorderLayout());

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 5, 5};
        gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        detailSummaryExtendedPanel.setLayout(gridBagLayout);

        formPane.setResizeWeight(0);
        gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
        masterPanel.setLayout(gridBagLayout);

        // The preferred sizes are set in table row heights, for example 12 by 10 rows for the list
        // pane.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                                                                                                         listTable.getRowHeight() * 10));

        gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(gridBagLayout);

        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
                                                                                                             detailTable.getRowHeight() * 13));

        ckrNumLabel = new JLabel();
        ckrNumLabel.setText(DataModel.getDefault().getLabel("CKR.CKR_NUM"));
        masterPanel.add(ckrNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        ckrNumField = new JdbTextField();
        ckrNumField.setDataSet(masterDataSet);
        ckrNumField.setEditable(false);
        ckrNumField.setColumnName("CKR_NUM");
        masterPanel.add(ckrNumField,
                new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("CKR.DOC_DATE"));
        masterPanel.add(docDateLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        masterPanel.add(docDateField,
                new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        gdnNumLabel = new JLabel();
        gdnNumLabel.setForeground(SystemColor.activeCaption);
        gdnNumLabel.setText(DataModel.getDefault().getLabel("CKR.GDN_NUM"));
        masterPanel.add(gdnNumLabel,
                new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
                        0, 0));
        gdnNumPanel = new JPanel();
        gdnNumPanel.setLayout(new BorderLayout());
        masterPanel.add(gdnNumPanel,
                new GridBagConstraints(8, 0, 1, 1, 0.3, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        gdnNumField = new JdbTextField();
        // A double click on the note number opens that delivery note.
        gdnNumField.addMouseListener(new GdnNumMouseListener());
        gdnNumField.setColumns(8);
        gdnNumField.setDataSet(masterDataSet);
        gdnNumField.setColumnName("GDN_NUM");
        gdnNumPanel.add(gdnNumField);
        gdnNumButton = new JdbButton();
        gdnNumButton.setDataSet(masterDataSet);
        gdnNumButton.setColumnName("GDN_NUM");
        gdnNumButton.setMargin(new Insets(0, 0, 0, 0));
        gdnNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        gdnNumPanel.add(gdnNumButton, BorderLayout.EAST);
        rckrNumLabel = new JLabel();
        rckrNumLabel.setText(DataModel.getDefault().getLabel("RCKR.RCKR_NUM"));
        masterPanel.add(rckrNumLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
                        0, 0));
        rckrNumPanel = new JPanel();
        rckrNumPanel.setLayout(new BorderLayout());
        masterPanel.add(rckrNumPanel,
                new GridBagConstraints(2, 2, 1, 1, 0.2, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        rckrNumField = new JdbTextField();
        rckrNumField.setDataSet(masterDataSet);
        rckrNumField.setColumnName("RCKR_NUM");
        rckrNumPanel.add(rckrNumField);
        rckrNumButton = new JdbButton();
        rckrNumButton.setDataSet(masterDataSet);
        rckrNumButton.setColumnName("RCKR_NUM");
        rckrNumButton.setMargin(new Insets(0, 0, 0, 0));
        rckrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rckrNumPanel.add(rckrNumButton, BorderLayout.EAST);
        rckrNameLabel = new JLabel();
        rckrNameLabel.setText(DataModel.getDefault().getLabel("RCKR.RCKR_NAME"));
        masterPanel.add(rckrNameLabel,
                new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        rckrNameField = new JdbTextField();
        rckrNameField.setDataSet(masterDataSet);
        rckrNameField.setColumnName("RCKR_NAME");
        rckrNameField.setEditable(false);
        masterPanel.add(rckrNameField,
                new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));

        detailToolBar.addSeparator();
        detailImportFromDcButton = new JButton();
        // Toolbar buttons have their text cleared, so only the action's icon shows and the caption
        // stays as the tooltip.
        detailImportFromDcButton.setAction(detailImportFromDcAction);
        detailImportFromDcButton.setText("");
        detailToolBar.add(detailImportFromDcButton);
        detailToolBar.addSeparator();
        detailAssisInfoCheckBox = new JCheckBox();
        detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheckBox);
        detailAssisInputCheckBox = new JCheckBox();
        detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheckBox);
        autoRefreshCheckBox = new JCheckBox();
        autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Switching between the plain and the spread-out detail is handled by
        // DetailSpreadedCheckActionListener, which may undo the tick.
        autoRefreshCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(autoRefreshCheckBox);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(contentPanel, BorderLayout.NORTH);

        // The info panel sits above the input panel under the detail, and both stay hidden until
        // their check boxes are ticked.
        pssInfoPanel = new PssInfoPanel();
        contentPanel.add(pssInfoPanel, BorderLayout.NORTH);
        pssInfoPanel.setVisible(false);
        productInputPanel = new ProductInputPanel();
        contentPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        detailTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_QTY"));
        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        detailSummarySpacerPanel = new JPanel();
        detailSummaryExtendedPanel.add(detailSummarySpacerPanel,
                new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));

        footerWestPanel = new JPanel();
        formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
        progressDescLabel = new JdbLabel();
        footerWestPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        suspendedLabel = new JLabel();
        // The red suspended label is shown only for suspended reports, as set by showRowStatus.
        suspendedLabel.setForeground(SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        footerWestPanel.add(suspendedLabel);

        buttonPanel = new JPanel();
        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 5, 5};
        gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5};
        buttonPanel.setLayout(gridBagLayout);
        formFooterPanel.add(buttonPanel, BorderLayout.EAST);
        oprLabel = new JLabel();
        buttonPanel.add(oprLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        buttonPanel.add(oprNumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        oprNameLabel = new JdbLabel();
        buttonPanel.add(oprNameLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);
        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiBatchAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);
        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);
        bxiClearButton = new JButton();
        bxiClearButton.setAction(bxiClearAction);
        bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);
        bxiToolBar.addSeparator();
        bxiImportFromDcButton = new JButton();
        bxiImportFromDcButton.setAction(bxiImportFromDcAction);
        bxiImportFromDcButton.setText("");
        bxiToolBar.add(bxiImportFromDcButton);
        bxiToolBar.addSeparator();
        bxiAssisInputCheckBox = new JCheckBox();
        bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTableScrollPane = new TableScrollPane();
        bxiPanel.add(bxiTableScrollPane);
        auxTable = new JdbTable();
        auxTable.setName("bxiTable");

        // The spread-out view is created here but is attached to the detail only by
        // DetailSpreadedCheckActionListener.
        this.detailTdDataSet = new TdDataSet();
        this.detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        this.detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

        // Table view over the BXI storage data set.
        bxiDataSet = new TdDataSet();
        // The view's listeners keep assortment, block spec and QTY columns consistent, derive
        // PROD_CODE, fill display columns on load, and reset the storage after loads and stores.
        bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        bxiDataSet.setDataSet(bxiDataSet2);

        bxiTableScrollPane.setViewportView(auxTable);
        bxiTableScrollPane.setPreferredSize(new Dimension(auxTable.getRowHeight() * 32,
                auxTable.getRowHeight() * 13));
        auxTable.setDataSet(bxiDataSet);
        bxiSouthPanel = new JPanel();
        bxiSouthPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

        bxiSummaryWestPanel = new JPanel();
        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 5, 5};
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        bxiSummaryWestPanel.setLayout(gridBagLayout);
        bxiSouthPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);
        bxiTtlBoxCaptionLabel = new JLabel();
        bxiSummaryWestPanel.add(bxiTtlBoxCaptionLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        bxiTtlBoxCaptionLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_BOX"));
        bxiTtlBoxLabel = new JdbLabel();
        // The summary labels start at "0"; prepared later binds them to BOX_SUM and BOX_QTY_SUM.
        bxiTtlBoxLabel.setDataSet(bxiDataSet);
        bxiTtlBoxLabel.setText("0");
        bxiSummaryWestPanel.add(bxiTtlBoxLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        bxiTtlQtyCaptionLabel = new JLabel();
        bxiTtlQtyCaptionLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_QTY"));
        bxiSummaryWestPanel.add(bxiTtlQtyCaptionLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        bxiTtlQtyLabel = new JdbLabel();
        bxiTtlQtyLabel.setDataSet(bxiDataSet);
        bxiSummaryWestPanel.add(bxiTtlQtyLabel,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        bxiTtlQtyLabel.setText("0");

        bxiSummaryEastPanel = new JPanel();
        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 5, 5};
        gridBagLayout.columnWidths = new int[] {5, 5, 5, 5};
        bxiSummaryEastPanel.setLayout(gridBagLayout);
        bxiSouthPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);
        bxiLineCountCaptionLabel = new JLabel();
        bxiLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiSummaryEastPanel.add(bxiLineCountCaptionLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText("0");
        bxiSummaryEastPanel.add(bxiLineCountLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));

        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null, boxPanel, null);
        boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
        boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
        boxNewButton = new JButton();
        boxNewButton.setAction(boxNewAction);
        boxNewButton.setText("");
        boxToolBar.add(boxNewButton);
        boxDeleteButton = new JButton();
        boxDeleteButton.setAction(boxDeleteAction);
        boxDeleteButton.setText("");
        boxToolBar.add(boxDeleteButton);
        boxClearButton = new JButton();
        boxClearButton.setAction(boxClearAction);
        boxClearButton.setText("");
        boxToolBar.add(boxClearButton);
        boxToolBar.addSeparator();
        boxImportFromDcButton = new JButton();
        boxImportFromDcButton.setAction(boxImportFromDcAction);
        boxImportFromDcButton.setText("");
        boxToolBar.add(boxImportFromDcButton);
        boxToolBar.addSeparator();
        boxAssisInputCheckBox = new JCheckBox();
        boxAssisInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
        boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisInputCheckBox);

        boxLastPanel = new JPanel();
        boxLastPanel.setLayout(new BorderLayout());
        boxPanel.add(boxLastPanel, BorderLayout.PAGE_END);

        boxSummaryWestPanel = new JPanel();
        boxLastPanel.add(boxSummaryWestPanel);
        boxSummaryEastPanel = new JPanel();
        boxLastPanel.add(boxSummaryEastPanel, BorderLayout.EAST);
        boxLineCountCaptionLabel = new JLabel();
        boxLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxSummaryEastPanel.add(boxLineCountCaptionLabel);
        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText("0");
        boxSummaryEastPanel.add(boxLineCountLabel);

        boxTableScrollPane = new TableScrollPane();
        boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);
        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        boxTableScrollPane.setViewportView(boxTable);
        boxTableScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32,
                boxTable.getRowHeight() * 13));
        bxiInputPanelHolder = new JPanel();
        bxiInputPanelHolder.setLayout(new BorderLayout());
        // The assist input panels sit in holders above the summaries and start hidden.
        bxiSouthPanel.add(bxiInputPanelHolder, BorderLayout.NORTH);
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputPanelHolder.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);
        boxInputPanelHolder = new JPanel();
        boxInputPanelHolder.setLayout(new BorderLayout());
        boxLastPanel.add(boxInputPanelHolder, BorderLayout.NORTH);
        boxInputPanel = new BoxInputPanel();
        boxInputPanelHolder.add(boxInputPanel, BorderLayout.SOUTH);
        boxInputPanel.setVisible(false);

        rckUidPanel = new JPanel();
        rckUidPanel.setLayout(new BorderLayout());
        // The UID tab has only delete and clear buttons, since UID rows cannot be inserted here.
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("UID")), null, rckUidPanel, null);

        uidToolBar = new JToolBar();
        rckUidPanel.add(uidToolBar, BorderLayout.NORTH);
        uidDeleteButton = new JButton();
        uidDeleteButton.setAction(uidDeleteAction);
        uidDeleteButton.setText("");
        uidToolBar.add(uidDeleteButton);
        uidClearButton = new JButton();
        uidClearButton.setAction(uidClearAction);
        uidClearButton.setText("");
        uidToolBar.add(uidClearButton);

        uidTableScrollPane = new TableScrollPane();
        rckUidPanel.add(uidTableScrollPane, BorderLayout.CENTER);
        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        uidTable.setDataSet(uidDataSet);
        uidTableScrollPane.setViewportView(uidTable);
        uidTableScrollPane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32,
                uidTable.getRowHeight() * 13));
        uidSummaryPanel = new JPanel();
        uidSummaryPanel.setLayout(new BorderLayout());
        rckUidPanel.add(uidSummaryPanel, BorderLayout.PAGE_END);
        uidSummaryGridPanel = new JPanel();
        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 0, 5};
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
        uidSummaryGridPanel.setLayout(gridBagLayout);
        uidSummaryPanel.add(uidSummaryGridPanel, BorderLayout.EAST);
        uidRowCountCaptionLabel = new JLabel();
        uidRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        uidSummaryGridPanel.add(uidRowCountCaptionLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        uidRowCountLabel = new JLabel();
        uidRowCountLabel.setText("0");
        uidSummaryGridPanel.add(uidRowCountLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));

        basicInfoPanel = new JPanel();
        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 5, 5, 5, 5};
        gridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        basicInfoPanel.setLayout(gridBagLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setEditable(false);
        ttlQtyField.setColumnName("TTL_QTY");
        basicInfoPanel.add(ttlQtyField,
                new GridBagConstraints(2, 1, 1, 1, 0.4, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        ttlBoxField = new JdbTextField();
        ttlBoxField.setColumns(8);
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setEditable(false);
        ttlBoxField.setColumnName("TTL_BOX");
        basicInfoPanel.add(ttlBoxField,
                new GridBagConstraints(5, 1, 1, 1, 0.6, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("CKR.OP_TIME"));
        basicInfoPanel.add(opTimeLabel,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setEditable(false);
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumns(12);
        opTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(opTimeField,
                new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        basicInfoEastSpacerPanel = new JPanel();
        basicInfoPanel.add(basicInfoEastSpacerPanel,
                new GridBagConstraints(7, 1, 2, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        basicInfoSpacerPanel = new JPanel();
        basicInfoPanel.add(basicInfoSpacerPanel,
                new GridBagConstraints(1, 4, 5, 1, 0.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                        0, 0));

        controlInfoTabPanel = new JPanel();
        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {5, 0, 5};
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        controlInfoTabPanel.setLayout(gridBagLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoTabPanel, null);

        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));
        controlInfoTabPanel.add(bxiEnabledLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        bxiEnabledComboBox = new JdbComboBox();
        bxiEnabledComboBox.setDataSet(masterDataSet);
        bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        // These combos are read-only because BXI_ENABLED and BOX_REQD come from the delivery note
        // in the GDN_NUM validate.
        bxiEnabledComboBox.setEnabled(false);
        bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
        controlInfoTabPanel.add(bxiEnabledComboBox,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        boxReqdLabel = new JLabel();
        boxReqdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_REQD"));
        controlInfoTabPanel.add(boxReqdLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        boxReqdComboBox = new JdbComboBox();
        boxReqdComboBox.setEnabled(false);
        boxReqdComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        boxReqdComboBox.setDataSet(masterDataSet);
        boxReqdComboBox.setColumnName("BOX_REQD_DESC");
        controlInfoTabPanel.add(boxReqdComboBox,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        controlInfoSpacerPanel = new JPanel();
        controlInfoSpacerPanel.setLayout(new BorderLayout());
        controlInfoTabPanel.add(controlInfoSpacerPanel,
                new GridBagConstraints(6, 1, 1, 2, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                        0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("CKR.REMARKS"), null, remarksPanel, null);

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksTextArea = new JdbTextArea();
        remarksTextArea.setDataSet(masterDataSet);
        remarksTextArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksTextArea);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setAction(confirmAction);
        // The four document actions go into the extra operations menu, with a separator between
        // confirm/redo and suspend/resume.
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);

        extOpMenu.addSeparator();

        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);

        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        extOpMenu.add(resumeMenuItem);

        gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {0, 5};
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
        searchPanel.setLayout(gridBagLayout);
        searchCkrNumLabel = new JLabel();
        searchCkrNumLabel.setText(DataModel.getDefault().getLabel("CKR.CKR_NUM"));
        searchPanel.add(searchCkrNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        searchFieldPanel = new JPanel();
        searchFieldPanel.setLayout(new BorderLayout());
        searchPanel.add(searchFieldPanel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        // Plain search field. buildSearchKey reads it, and the search button and register fill it.
        ckrNumField2 = new JTextField();
        ckrNumField2.setColumns(10);
        searchFieldPanel.add(ckrNumField2, BorderLayout.CENTER);
        ckrNumSearchButton = new JButton();
        ckrNumSearchButton.addActionListener(new CkrNumSearchButtonAction());
        ckrNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
        ckrNumSearchButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        searchFieldPanel.add(ckrNumSearchButton, BorderLayout.EAST);
        searchSpacerPanel = new JPanel();
        searchSpacerPanel.setLayout(new BorderLayout());
        searchPanel.add(searchSpacerPanel,
                new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        ttlQtySumLabel = new JdbLabel();
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        ttlQtySumLabel.setText("0");
        footerExtendedPanel.add(ttlQtySumLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        footerTtlBoxCaptionLabel = new JLabel();
        footerTtlBoxCaptionLabel.setText(DataModel.getDefault().getLabel("CKR.TTL_BOX"));
        footerExtendedPanel.add(footerTtlBoxCaptionLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        ttlBoxSumLabel = new JdbLabel();
        ttlBoxSumLabel.setDataSet(masterDataSet);
        ttlBoxSumLabel.setColumnName("TTL_BOX_SUM");
        ttlBoxSumLabel.setText("0");
        footerExtendedPanel.add(ttlBoxSumLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        footerSpacerPanel = new JPanel();
        footerExtendedPanel.add(footerSpacerPanel,
                new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));

        ttlBoxSumLabel = new JdbLabel();
        ttlBoxSumLabel.setDataSet(masterDataSet);
        ttlBoxSumLabel.setColumnName("TTL_BOX_SUM");
        ttlBoxSumLabel.setText("0");
        footerExtendedPanel.add(ttlBoxSumLabel,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
    }
    /**
     * Delivery note head, left here by the GDN_NUM picker or fetched by its validate. It is
     * cleared after use, so the next validate fetches the note again.
     */
    private Record gdnRecord = null;
    /**
     * Items of the current delivery note, used by validateProductInGdn. Null means they are
     * fetched the next time they are needed; clearing GDN_NUM and afterNavigate both set it back
     * to null.
     */
    private RecordSet gdnItemRecords = null;
    /**
     * Personnel handoff from the checker picker to the RCKR_NUM validate, which clears it after
     * use.
     */
    private Record personnelRecord = null;
    /**
     * Product handoff to the PROD_CODE validate from the picker, detailBatch and the input panel.
     * While it is set, the class and color validates skip their own lookups.
     */
    private Record productRecord = null;
    /**
     * Product-class handoff to the PROD_CLS_CODE validate. While it is set, the COLOR_ID validate
     * also skips its lookup.
     */
    private Record currentRecord = null;
    /**
     * Color handoff from the color picker to the COLOR_ID validate, which clears it. While it is
     * set, the class validate is skipped.
     */
    private Record productColorRecord = null;
    private Record editionRecord = null;
    /**
     * Spec picked for a block spec number, used once by the BLK_SPEC_NUM validate and then
     * cleared.
     */
    private Record selectedSpecRecord = null;

    /**
     * Contents of the box just resolved by the BOX_CODE listener, which validateDetail adds to the
     * detail set.
     */
    private RecordSet boxRecordSet = null;
    private Record boxRecord = null;
    /**
     * Raised while one set's handler writes into another set, such as box fills or UID and detail
     * deletes, so that the other set's listeners stand aside.
     */
    private boolean boxValidating = false;
    /**
     * From DOC_NEGATIVE_QUANTITY_ALLOWED for CKR. It governs both the assorted-box BOX and the
     * detail QTY checks.
     */
    private boolean allowNegativeBox = false;

    /**
     * Both patterns are the box code pattern set in prepareData. The product and class imports
     * test a code against it first, so a code matching the pattern is tried as a box before
     * anything else.
     */
    private Pattern productCodePattern = null;

    private Pattern clsCodePattern = null;

    /**
     * Stock limit settings for the two product input panels, passed to them in prepared.
     */
    private String productStockLimit;

    private String productBxiStockLimit;

    /**
     * Lock-on-wrong settings for the product, assorted-box and box input panels, passed to them in
     * prepared.
     */
    private boolean productLockedAtWrong;

    private boolean productBxiLockedAtWrong;

    private boolean boxLockedAtWrong;

    /**
     * 箱码校验规则
     */
    private String boxCodeRule = null;

    /**
     * 箱码校验正则表达式
     */
    private Pattern boxCodePattern = null;

    private String extraString;
    private String extraString2;

    private boolean extraFlag;
    private boolean extraFlag2;

    private boolean extraFlag3;
    private String extraString3 = null;
    private Pattern pattern = null;

    /**
     * Data collector device for the detail imports. When it is null or empty, showDetailStatus
     * disables all three imports.
     */
    private String deviceName = null;
    /**
     * 数据采集器格式名(营销单明细导入业务)
     */
    private String formatBaseName = null;
    /**
     * 数据采集器格式名(营销单业务串码导入)
     */
    private String importFormat = null;
    /**
     * 数据采集器格式名(营销单箱码导入)
     */
    private String formatBaseName2 = null;

    /**
     * When false, prepared hides the BXI unit code and name columns.
     */
    private boolean bxiUnitVisible = false;

    private boolean extraFlag4 = false;

    /**
     * Whether assortment-based lines bind their eigen string to the owner unit, read from
     * DOC_BXI_UNIT_BINDING for CKR and "F".
     */
    private boolean bxiOwnerFlag = false;

    private boolean freeBxiOwnerFlag = false;

    private boolean bxiUnitValueFlag = false;

    private boolean extraFlag5 = false;

    /**
     * From FREE_PRODUCT_BXI_ENABLED. When false, every assorted-box line needs an assortment
     * before it can be stored.
     */
    private boolean satOptional = true;
    /**
     * From BULK_PRODUCT_BXI_ENABLED. It shows the block-spec columns and is passed to the batch
     * dialog.
     */
    private boolean bulkBxiEnabled = true;

    /**
     * From PRODUCT_BXI_DISPLAY_MODE, with null turned into an empty string. Modes "N" and "B" show
     * SAT_NAME.
     */
    private String productBxiDisplayMode = "";

    private String extraString4 = "";

    /**
     * From ASSORTED_STOCK_UNIT_UNBINDING. A value of null, "N", or "S" with another unit as owner
     * keeps the source owner bound in validateDetail.
     */
    private String ownerMode = null;
    /**
     * Formula name used to extend the detail sets with product-class columns and to fill or clear
     * them.
     */
    private String docClassName;
    /**
     * Warehouse seen by the last syncUnitScope, starting as Global.UNKNOWN_ID, so the first
     * warehouse counts as a change.
     */
    private BigDecimal lastWarehId = Global.UNKNOWN_ID;
    /**
     * From PSS_WAREHOUSE_SCOPE for CKR, defaulting to "C". "W" and "D" narrow the info scope to
     * the document's warehouse.
     */
    private String scopeMode = "";

    private int defaultDaysInDocFilter = -1;
    /**
     * initializeFilter does something only when this value is positive.
     */
    private int dateRange = -1;

    /**
     * Owner unit from the consumer environment. It becomes the UNIT_ID of new reports and is part
     * of the search key.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    /**
     * Shared action instances. The menu items, runAction and the status methods all use these same
     * objects.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的EditListener.
    private class MasterDataSetEditListener
            extends EditAdapter {

        /**
         * A new master row gets its owner unit id, code and name from the consumer environment.
         * GDN_NUM is preset from externalOptions when the frame was opened with a non-empty note
         * number.
         */
        public void inserted(DataSet ds) {
            ds.setBigDecimal("UNIT_ID", ownerId);
            ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().
                                     getEnv("OWNER_CODE"));
            ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().
                                     getEnv("OWNER_NAME"));

            if (externalOptions != null) {
                String externalGdnNum = (String) externalOptions.get("GDN_NUM");
                if (externalGdnNum != null && externalGdnNum.length() > 0) {
                    ds.setString("GDN_NUM", externalGdnNum);
                }
            }

        }
    }

//-------------------------------------------------------------------------------------------------------

    //出库单号输入框双击打开对应单据.
    private class GdnNumMouseListener
            extends MouseAdapter {

        /**
         * A double click with a master row present and a non-blank number opens the delivery note
         * by unit id and trimmed number. A single click does nothing.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 &&
                    gdnNumField.getText().trim().length() > 0) {
                DocHelper.showByKey(CheckingReportFrame.this, "GDN",
                                                        new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                                                        gdnNumField.getText().trim()});
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的ColumnChangeListener.
    //GDN_NUM
    private class MasterDataSetGdnNumColumnChangeListener
            extends ColumnChangeAdapter {

        //验证：
        //销售出库单号值为空：
        //BXI_ENABLED设为NULL
        //BOX_REQD设为NULL
        //WAREH_ID设为NULL
        //UID_ADOPTED设为NULL
        //RCK_UID_REQD设为NULL
        //gdnItemRecords设为null
        //销售出库单号值非空：
        //如果gdnRecord为空或单号不同，则取得单头记录
        //判断单据是否需复核且已完成，否则抛异常
        //显示单头，清空明细
        public void validate(DataSet ds, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                ds.setAssignedNull("BXI_ENABLED");
                ds.setAssignedNull("BOX_REQD");
                ds.setAssignedNull("WAREH_ID");
                ds.setAssignedNull("UID_ADOPTED");
                ds.setAssignedNull("RCK_UID_REQD");
                gdnItemRecords = null;
            } else {
                // A picked gdnRecord with the same number saves a remote fetch; otherwise the note
                // is fetched by unit id and number. On failure gdnRecord is dropped and a
                // DataAwareException tied to gdnNumField is thrown.
                if (gdnRecord == null ||
                        !gdnRecord.getField("GDN_NUM").getString().equals(newValue.getString())) {
                    GoodsDeliveryNote note = new RMIProxy(Consumer.
                            getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
                    VariantHolder recordSets = new VariantHolder();
                    recordSets.value = new TransientRecordSet[] {
                            new TransientRecordSet(), new TransientRecordSet(), null, null};
                    VariantHolder errString = new VariantHolder();
                    try {
                        BigDecimal unitId = ds.getBigDecimal("UNIT_ID");
                        if(!note.get(new Object[] {unitId,newValue.getString()}, recordSets, errString)){
                            throw new Exception((String) errString.value);
                        }
                        else{
                            gdnRecord = ((RecordSet[])recordSets.value)[0].getRecord(0);
                            gdnItemRecords = ((RecordSet[])recordSets.value)[1];
                            // Only notes whose RCK_REQD is not "F" and whose PROGRESS is "FI" are
                            // accepted; any other note is refused with MSG_DOC_IS_NOT_VALID.
                            if (gdnRecord.getField("RCK_REQD").getString().equals("F") ||
                                    !gdnRecord.getField("PROGRESS").getString().equals("FI")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault().
                                        getSentence("MSG_DOC_IS_NOT_VALID"),
                                        new Object[] {DataModel.getDefault().getCaption("GDN"),
                                        newValue.getString()}));
                            }
                        }
                    } catch (Exception e) {
                        gdnRecord = null;
                        throw new DataAwareException(1004, e.getMessage(),
                                                                                 column, gdnNumField);
                    }
                }
                ds.setString("BXI_ENABLED", gdnRecord.getField("BXI_ENABLED").getString());
                ds.setString("BOX_REQD", gdnRecord.getField("BOX_REQD").getString());
                ds.setBigDecimal("WAREH_ID", gdnRecord.getField("WAREH_ID").getNumber());
                ds.setString("UID_ADOPTED", gdnRecord.getField("UID_ADOPTED").getString());
                ds.setString("RCK_UID_REQD", gdnRecord.getField("RCK_UID_REQD").getString());
                // A new note makes all earlier entries invalid, so all four detail sets are
                // emptied and the input panels switch to the note's warehouse.
                detailDataSet.deleteAllRows();
                bxiDataSet.deleteAllRows();
                boxDataSet.deleteAllRows();
                uidDataSet.deleteAllRows();
                productInputPanel.setUnitId(ds.getBigDecimal("WAREH_ID"));
                productBxiInputPanel.setUnitId(ds.getBigDecimal("WAREH_ID"));

                // gdnRecord is dropped after use, while gdnItemRecords stays for
                // validateProductInGdn to use.
                gdnRecord = null;
                showRowStatus();
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的ColumnChangeListener.
    //BXI_ENABLED
    private class MasterDataSetBxiEnabledColumnChangeListener
            extends ColumnChangeAdapter {

        /**
         * Any BXI_ENABLED change empties the assorted-box lines and updates which tabs and actions
         * are available.
         */
        public void changed(DataSet ds, Column column, Variant newValue) {
            bxiDataSet.deleteAllRows();
            showRowStatus();
        }
    }

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的ColumnChangeListener.
    //BOX_REQD
    private class MasterDataSetBoxReqdColumnChangeListener
            extends ColumnChangeAdapter {

        /**
         * Any BOX_REQD change empties the box lines and updates which tabs and actions are
         * available.
         */
        public void changed(DataSet ds, Column column, Variant newValue) {
            boxDataSet.deleteAllRows();
            showRowStatus();
        }
    }

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的ColumnCustomEditListener.
    //GDN_NUM
    private class MasterDataSetGdnNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        //销售出库单维护窗口中选择销售出库单.
        public Variant customEdit(DataSet ds, Column column) {
            // Filters to notes of the row's unit with RCK_REQD "T" and PROGRESS "FI", and lets the
            // user pick one in a delivery note frame. The chosen head is left in gdnRecord so the
            // validate does not fetch it again.
            Variant value;
            RecordSet gdnRs;

            GoodsDeliveryNoteFrame gdnFrame = new GoodsDeliveryNoteFrame();
            filterTree.clear();

            filterTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode clUnitId = new ConditionLeafNode("UNIT_ID",
                    RecordFieldFormat.NUMBER, "=");
            clUnitId.setNumber(ds.getBigDecimal("UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), clUnitId);

            ConditionLeafNode clRckReqd = new ConditionLeafNode("RCK_REQD", RecordFieldFormat.STRING,
                    "=");
            clRckReqd.setString("T");
            filterTree.addChildLast(filterTree.getRoot(), clRckReqd);

            ConditionLeafNode clProgress = new ConditionLeafNode("PROGRESS",
                    RecordFieldFormat.STRING, "=");
            clProgress.setString("FI");
            filterTree.addChildLast(filterTree.getRoot(), clProgress);

            gdnRs = gdnFrame.select(CheckingReportFrame.this, filterTree, false);
            if (gdnRs != null) {
                value = new Variant(16);
                gdnRecord = gdnRs.getRecord(0);
                value.setString(gdnRecord.getField("GDN_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的ColumnChangeListener.
    //RCKR_NUM
    private class MasterDataSetRckrNumColumnChangeListener
            extends ColumnChangeAdapter {

        //验证：
        //提货人号码值为空：
        //清空RCKR_ID
        //清空RCKR_NAME
        //提货人号码值非空：
        //如果personnelRecord为空，then取得责任人记录，并设置变量newValue的值为PRSNL_NUM字段值
        //如果personnelRecord非空但NUM != newValue，then取得责任人记录，并更新变量newValue的值为PRSNL_NUM字段值
        //设置RCKR_ID、RCKR_NAME(personnelRecord中对应字段FULL_NAME)对应的字段值
        public void validate(DataSet ds, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                ds.setAssignedNull("RCKR_ID");
                ds.setAssignedNull("RCKR_NAME");
            } else {
                // A picked personnelRecord is reused when its number matches. Otherwise
                // SysPersonnelHelper resolves the typed text among the unit's "EM" personnel, and
                // newValue is replaced with the stored PRSNL_NUM.
                if (personnelRecord == null ||
                        !personnelRecord.getField("PRSNL_NUM").getString().equals(newValue.getString())) {
                    VariantHolder matchWorkersOutput = new VariantHolder();
                    matchWorkersOutput.value = new TransientRecordSet();
                    VariantHolder matchWorkersErrString = new VariantHolder();
                    try {
                            if(!SysPersonnelHelper.get(ds.getBigDecimal("UNIT_ID"),
                                                                            newValue.toString(),
                                                                            "EM", true, CheckingReportFrame.this,
                                                                            matchWorkersOutput, matchWorkersErrString)){
                                    throw new Exception((String) matchWorkersErrString.value);
                            }
                            else{
                                    personnelRecord = ( (RecordSet) matchWorkersOutput.value).
                                                                            getRecord(0);
                                    newValue.setString(personnelRecord.getField("PRSNL_NUM").getString());
                            }
                    }
                    catch (Exception e) {
                            throw new DataAwareException(1004, e.getMessage(),
                                                                     column, rckrNumField);
                    }
                }

                ds.setBigDecimal("RCKR_ID",
                                                 personnelRecord.getField("PRSNL_ID").getNumber());
                ds.setString("RCKR_NAME", personnelRecord.getField("FULL_NAME").getString());
                // Cleared after the id and name are written, so the next change looks the person
                // up again.
                personnelRecord = null;
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //主表DataSet的ColumnCustomEditListener.
    //RCKR_NUM
    private class MasterDataSetRckrNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        //责任人选择对话框的窗口中选择责任人.
        public Variant customEdit(DataSet ds, Column column) {
            Variant value;
            RecordSet prsnlRs;
            // Personnel picker limited to the row's unit and type "EM", single select. The chosen
            // record is left for the RCKR_NUM validate.
            prsnlRs = SysOwnerPersonnelSelectDialog.select(CheckingReportFrame.this,
                                                                                                         ds.getBigDecimal("UNIT_ID"), "EM", null, false, true);
            if (prsnlRs != null) {
                    personnelRecord = prsnlRs.getRecord(0);
                    value = new Variant(16);
                    value.setString(personnelRecord.getField("PRSNL_NUM").getString());
                    return value;
            } else {
                    return null;
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //detail个性化方案TdDataSet的NavigationListener.
    private class DetailTdDataSetNavigationListener
            implements NavigationListener {

        /**
         * In the spread-out view, each move sends the product event when SPREAD_OUT is ticked.
         * Reports that use UIDs also refresh the detail status on each move.
         */
        public void navigated(NavigationEvent e) {
            if (autoRefreshCheckBox.isSelected()) {
                sendProductEvent();
            }

            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))) {
                showDetailStatus();
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //detail个性化方案TdDataSet的TdKeysValidateListener.
    private class DetailTdDataSetTdKeysValidateListener
            implements TdKeysValidateListener {

        /**
         * Builds PROD_CODE from a view row's keys. A missing class or spec number clears it.
         * Otherwise the product is looked up from class, color, "#" plus the spec number, and
         * edition; for example class A1, color 02, spec 3 and edition X give {A1, 02, #3, X}.
         */
        public void validate(TdDataSet tdDs, ReadWriteRow row) {
            if (row.getString("PROD_CLS_CODE").length() == 0 ||
                    row.getString("SPEC_NUM").length() == 0) {
                tdDs.getDataSet().setAssignedNull("PROD_CODE");
            } else {
                VariantHolder productOutput = new VariantHolder();
                productOutput.value = new TransientRecordSet();
                VariantHolder productErrString = new VariantHolder();
                try {
                    Object[] variants = null;

                    variants = new Object[] {
                                         row.getString("PROD_CLS_CODE"),
                                         row.getString("COLOR_CODE"),
                                         "#" + row.getString("SPEC_NUM"),
                                         row.getString("EDITION")};
                    if (!ProductHelper.getByNumber(variants,
                                                                                 false, null,
                                                                                 productOutput,
                                                                                 productErrString)) {
                        throw new Exception((String) productErrString.value);
                    } else {
                        productRecord = ((RecordSet) productOutput.value).
                                                                            getRecord(0);
                        tdDs.getDataSet().setString("PROD_CODE",
                                                                                productRecord.getField("PROD_CODE").
                                                                                getString());
                    }
                } catch (Exception e) {
                    throw new DataSetException(e.getMessage());
                }
            }
        }
    }

//-------------------------------------------------------------------------------------------------------

    //勾选切换明细的展开显示方式.
    private class DetailSpreadedCheckActionListener
            implements ActionListener {

        /**
         * Posts the current detail edit first. If that fails, the tick is reverted, the error is
         * dispatched and nothing else changes. Otherwise it attaches or detaches detailTdDataSet,
         * records the pairing in detailTdDataSets, and refreshes the info panel and the detail
         * status.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException dse) {
                autoRefreshCheckBox.setSelected(!autoRefreshCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
                            detailDataSet, detailTable, dse));
                } else {
                    throw dse;
                }
                return;
            }

            if (autoRefreshCheckBox.isSelected()) {
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }
            pssInfoPanel.setDetailVisible(autoRefreshCheckBox.isSelected());

            // The cursor goes to its current row on the set the table now shows.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

            showDetailStatus();
        }
    }

//-------------------------------------------------------------------------------------------------------

    private class UIDDeleteAction
            extends AbstractAction {

        UIDDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                                 new ImageIcon(getClass().getClassLoader()
                                                             .getResource(
                                                                     "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Several selected UIDs are deleted by internal ids collected first. Each delete goes
            // through UidDataSetEditListener and lowers its detail line.
            if (uidTable.getSelectedRowCount() > 1) {
                int[] selectedRows = uidTable.getSelectedRows();
                long[] iRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    uidDataSet.goToRow(selectedRows[i]);
                    iRows[i] = uidDataSet.getInternalRow();
                }
                for (long iRow : iRows) {
                    uidDataSet.goToInternalRow(iRow);
                    uidDataSet.deleteRow();
                }
            } else {
                uidDataSet.deleteRow();
            }
        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws RemoteException {
            // Runs only when neither productRecord nor currentRecord is handing values over and
            // the new color is not null. The color record comes from the picker, or from
            // ProductColorHelper.get by class id and color id, which needs a class first.
            if ((productRecord == null) && (currentRecord == null)
                    && !variant.isNull()) {
                if (productColorRecord == null) {
                    if (dataSet.isNull("PROD_CLS_ID"))
                        throw new ColumnRequiredException(dataSet
                                .getColumn("PROD_CLS_CODE"));
                    VariantHolder productColorRecordHolder = new VariantHolder();
                    VariantHolder messageHolder = new VariantHolder();

                    if (!ProductColorHelper.get(new Object[] {
                            dataSet.getBigDecimal("PROD_CLS_ID"),
                            variant.getBigDecimal() }, productColorRecordHolder,
                            messageHolder))
                        throw new RuntimeException((String) messageHolder.value);
                    productColorRecord = ((RecordSet) productColorRecordHolder.value)
                            .getRecord(0);
                }

                try {
                    // Class columns are filled from the color record only when the line has no
                    // class yet; a class already set is kept.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID",
                                productColorRecord.getField("PROD_CLS_ID")
                                        .getNumber());
                        dataSet.setString("PROD_CLS_CODE",
                                productColorRecord.getField("PROD_CLS_CODE")
                                        .getString());
                        dataSet.setString("PROD_NAME",
                                productColorRecord.getField("PROD_NAME")
                                        .getString());
                        dataSet.setString("UID_ADOPTED",
                                productColorRecord.getField("UID_ADOPTED")
                                        .getString());
                        dataSet.setString("SPEC_GRP_ID",
                                productColorRecord.getField("SPEC_GRP_ID")
                                        .getString());
                        dataSet.setBigDecimal("QTY_DIGIT",
                                productColorRecord.getField("QTY_DIGIT")
                                        .getNumber());
                    }
                    // The edition is written only when the class has a single edition that differs
                    // from the line's; for example MULTI_EDITION false, EDITION B and line edition
                    // A give B.
                    String editionValue = !BoolStr.getBoolean(productColorRecord
                            .getField("MULTI_EDITION").getString()) &&
                            !productColorRecord.getField("EDITION").isNull() &&
                            !productColorRecord.getField("EDITION").getString().
                            equals(dataSet.getString("EDITION")) ?
                            productColorRecord.getField("EDITION").getString() : null;

                    if (editionValue != null)
                        dataSet.setString("EDITION", editionValue);
                } finally {
                    productColorRecord = null;
                }
            }
        }
    }

    private class DetailDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet dataSet) {
            // Deleting a detail line removes every UID row with the same LINE_NUM. boxValidating
            // is raised so UidDataSetEditListener does not lower the quantity of the line being
            // deleted. Deletes made while the detail set is loading are ignored.
            if (!boxValidating
                    && !detailLoadings.get(detailDataSet)) {
                try {
                    boxValidating = true;
                    // Remove the rows that belong to the deleted detail line
                    DataRow lineRow = new DataRow(lineDataSet, "LINE_NUM");
                    lineRow.setBigDecimal("LINE_NUM", dataSet
                            .getBigDecimal("LINE_NUM"));
                    while (lineDataSet.locate(lineRow, Locate.FIRST)) {
                        lineDataSet.deleteRow();
                    }
                    return;
                } finally {
                    boxValidating = false;
                }
            }
        }
    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // With no product class on the line, no dialog opens and null is returned.
            if (dataSet.isNull("PROD_CLS_ID"))
                return null;

            RecordSet editionRecordSet = EditionInProductSelectDialog.select(
                    CheckingReportFrame.this, dataSet
                    .getBigDecimal("PROD_CLS_ID"), false);
            if (editionRecordSet != null) {
                editionRecord = editionRecordSet.getRecord(0);

                Variant returnValue = new Variant(
                        16);
                returnValue.setString(editionRecord.getField("EDITION")
                        .getString());

                return returnValue;
            }
            return null;
        }
    }

    private class DetailDataSetNavigationListener implements NavigationListener {

        /**
         * Only one of the two navigation listeners sends the product event, depending on whether
         * SPREAD_OUT is ticked.
         */
        public void navigated(NavigationEvent event) {
            if (!autoRefreshCheckBox.isSelected())
                sendProductEvent();
            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")))
                showDetailStatus();
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws Exception {
            // Runs only when no product or color record is handing values over and no box fill is
            // running. An empty code clears the class, its extended columns, color and edition.
            if ((productRecord == null) && (productColorRecord == null)
                    && !boxValidating) {
                String prodClsCode = variant.getString();

                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("UID_ADOPTED");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender
                            .clearExtendedColumnValues(docClassName,
                                    (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    // The class comes from currentRecord after a pick, or from
                    // ProductClassHelper.get. newValue then takes the stored code, so a typed code
                    // is replaced by the stored form.
                    if (currentRecord == null) {
                        VariantHolder productClassRecordSetsHolder = new VariantHolder();
                        VariantHolder messageHolder = new VariantHolder();

                        productClassRecordSetsHolder.value = new TransientRecordSet[] {
                                new TransientRecordSet(), null };

                        if (!ProductClassHelper.get(prodClsCode, true,
                                CheckingReportFrame.this,
                                productClassRecordSetsHolder, messageHolder))
                            throw new Exception((String) messageHolder.value);

                        currentRecord = ((RecordSet[]) productClassRecordSetsHolder.value)[0]
                                .getRecord(0);
                        variant
                                .setString(currentRecord.getField(
                                        "PROD_CLS_CODE").getString());

                    }

                try {
                        dataSet.setBigDecimal("PROD_CLS_ID", currentRecord
                                .getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_NAME", currentRecord
                                .getField("PROD_NAME").getString());
                        dataSet.setString("UID_ADOPTED", currentRecord
                                .getField("UID_ADOPTED").getString());
                        dataSet.setString("SPEC_GRP_ID", currentRecord
                                .getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", currentRecord
                                .getField("QTY_DIGIT").getNumber());

                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docClassName,
                                        (StorageDataSet) dataSet, currentRecord);

                        // Color and edition are preset only when the class has exactly one of
                        // each: MULTI_COLOR or MULTI_EDITION false and a value present.
                        BigDecimal colorId = !BoolStr.getBoolean(currentRecord
                                .getField("MULTI_COLOR").getString()) &&
                                !currentRecord.getField("COLOR_ID")
                                .isNull() ?
                                currentRecord.getField("COLOR_ID").getNumber() :
                                null;
                        String edition = !BoolStr.getBoolean(currentRecord
                                .getField("MULTI_EDITION").getString()) &&
                                !currentRecord.getField("EDITION")
                                .isNull() ?
                                currentRecord.getField("EDITION").getString() :
                                null;
                        if (colorId != null)
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        if (edition != null)
                            dataSet.setString("EDITION", edition);
                    } finally {
                        // currentRecord is cleared in finally, so a failed write cannot leave it
                        // set for the next validate.
                        currentRecord = null;
                }
            }
        }
    }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet productClassSelect;

            // Class picker, single select. The chosen record is left in currentRecord for the
            // PROD_CLS_CODE validate.
            if ((productClassSelect =
                    ProductClassSelectDialog.select(CheckingReportFrame.this,
                            null, false, false)) != null) {
                currentRecord = productClassSelect.getRecord(0);
                Variant returnValue = new Variant(
                        16);
                returnValue.setString(currentRecord.getField("PROD_CLS_CODE").getString());

                return returnValue;
            }
            return null;
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws Exception {
            // An empty code clears every product column. Otherwise the code must be one of the
            // delivery note's items, and this check runs during box fills too. Unless
            // boxValidating is set, the product is then looked up and all of its columns are
            // copied.
            String prodCode = variant.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("UID_ADOPTED");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender
                        .clearExtendedColumnValues(docClassName,
                                (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                validateProductInGdn(prodCode);

                if (!boxValidating) {
                    if (productRecord == null) {
                        VariantHolder productRecordSetHolder = new VariantHolder();
                        VariantHolder messageHolder = new VariantHolder();

                        productRecordSetHolder.value = new TransientRecordSet();

                        if (!ProductHelper.getByNumber(prodCode, true,
                                CheckingReportFrame.this, productRecordSetHolder,
                                messageHolder))
                            throw new Exception((String) messageHolder.value);

                        // newValue takes the stored PROD_CODE, so a typed code is replaced by the
                        // code the server returned.
                        productRecord = ((RecordSet) productRecordSetHolder.value)
                                .getRecord(0);
                        variant.setString(productRecord.getField("PROD_CODE")
                                .getString());
                    }

                    try {
                        dataSet.setBigDecimal("PROD_ID", productRecord
                                .getField("PROD_ID").getNumber());
                        dataSet.setBigDecimal("PROD_CLS_ID", productRecord
                                .getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", productRecord
                                .getField("PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", productRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setString("UID_ADOPTED", productRecord
                                .getField("UID_ADOPTED").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", productRecord
                                .getField("QTY_DIGIT").getNumber());
                        dataSet.setString("SPEC_GRP_ID", productRecord
                                .getField("SPEC_GRP_ID").getString());

                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docClassName,
                                        (StorageDataSet) dataSet, productRecord);

                        dataSet.setBigDecimal("COLOR_ID", productRecord
                                .getField("COLOR_ID").getNumber());
                        dataSet.setBigDecimal("SPEC_ID", productRecord
                                .getField("SPEC_ID").getNumber());
                        dataSet.setString("EDITION", productRecord.getField(
                                "EDITION").getString());
                    } finally {
                        // productRecord is cleared in finally, whether or not copying the columns
                        // worked.
                        productRecord = null;
                    }
                }
            }
        }

    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet productSelect;

            // Product picker, single select. The chosen record is left in productRecord for the
            // PROD_CODE validate.
            if ((productSelect = ProductSelectDialog.select(
                    CheckingReportFrame.this, null, false, false)) != null) {
                productRecord = productSelect.getRecord(0);
                Variant returnValue = new Variant(
                        16);
                returnValue.setString(productRecord.getField("PROD_CODE").getString());

                return returnValue;
            }

            return null;
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // A negative quantity is refused unless negatives are allowed. Zero and null pass.
            if (!variant.isNull() && !allowNegativeBox
                    && (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
                throw new DataSetException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("CKR_DTL.QTY"),
                        Integer.valueOf(0)));
            }
        }
		
    }

    /**
     * Imports product codes and quantities with the DOC_DTL format. A code that matches the box
     * pattern and that Box.get knows is expanded into its contents, each content QTY multiplied by
     * the file quantity. Other codes are treated as single products. Existing product lines are
     * raised; new ones are inserted.
     */
    private class DetailImportFromDcAction extends AbstractAction {
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // An open detail edit is posted first; if that throws, the import does not start.
            if (detailDataSet.isEditing())
                detailDataSet.post();

            final ObjectHolder stateHolder = new ObjectHolder();

            stateHolder.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();
            Thread loadThread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;

                    try {
                        String checkoutFileName = DataCollectorFactory
                                .getDevice(deviceName).uploadFile();
                        InputStream formatInputStream = ResourceLocater
                                .loadStream(formatBaseName + ".format");
                        FormattedData formattedData = new FormattedData(
                                formatInputStream);

                        formatInputStream.close();

                        FileInputStream fileInputStream = new FileInputStream(
                                checkoutFileName);

                        formattedData.load(fileInputStream);
                        fileInputStream.close();

                        RecordSet rs = formattedData.getData();
                        final VariantHolder productRecordSetHolder = new VariantHolder();
                        final VariantHolder messageHolder = new VariantHolder();

                        productRecordSetHolder.value = new TransientRecordSet();

                        // The stub, holders and lookup row are made once and reused for every
                        // record.
                        final Box box = new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(Box.class);
                        final VariantHolder boxRecordSetsHolder = new VariantHolder();

                        boxRecordSetsHolder.value = new TransientRecordSet[] {
                                null, new TransientRecordSet(), null };

                        final DataRow productCodeRow = new DataRow(detailDataSet,
                                "PROD_CODE");

                        // Counts the content lines already posted for the current record. A retry
                        // after a failure resumes from there instead of adding the earlier lines
                        // twice; for example a box with three contents that fails on the third
                        // retries only the third.
                        final int[] postedCount = new int[1];
                        for (int r = 0; r < rs.recordCount(); ++r) {
                            if (((Integer) stateHolder.object).intValue() != 0)
                                break;

                            final ObjectHolder retry = new ObjectHolder();

                            retry.object = Boolean.TRUE;

                            final Record loadedRecord = rs.getRecord(r);

                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodCode = loadedRecord
                                                .getField("PROD_CODE")
                                                .getString();
                                        BigDecimal qty = loadedRecord
                                                .getField("QTY").getNumber();
                                        boolean isBox = false;

                                        // A code that matches the pattern but that Box.get does
                                        // not know falls through to the product lookup.
                                        if (productCodePattern.matcher(
                                                prodCode).matches()
                                                && box.get(
                                                        prodCode,
                                                        boxRecordSetsHolder,
                                                        messageHolder)) {
                                            isBox = true;
                                        } else if (!ProductHelper.getByNumber(
                                                prodCode, false, null,
                                                productRecordSetHolder,
                                                messageHolder)) {
                                            throw new Exception(
                                                    (String) messageHolder.value);
                                        }

                                        RecordSet rs;
                                        if (isBox) {
                                            rs = ((RecordSet[]) boxRecordSetsHolder.value)[1];
                                        } else {
                                            rs = (RecordSet) productRecordSetHolder.value;
                                        }

                                        for (int i = postedCount[0]; i < rs.recordCount(); ++i) {
                                            Record record = rs.getRecord(i);
                                            String recordProdCode = record.getField(
                                                    "PROD_CODE").getString();
                                            productCodeRow.setString(
                                                    "PROD_CODE", recordProdCode);

                                            if (detailDataSet.locate(
                                                    productCodeRow,
                                                    Locate.FIRST)) {
                                                detailDataSet.editRow();
                                                // For a box, the content quantity is multiplied by
                                                // the file quantity; for example contents of 6 with
                                                // file quantity 2 add 12.
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        detailDataSet
                                                                .getBigDecimal("QTY")
                                                                .add(
                                                                        isBox ? record
                                                                                .getField(
                                                                                        "QTY")
                                                                                .getNumber()
                                                                                .multiply(
                                                                                        qty)
                                                                                : qty));
                                            } else {
                                                detailDataSet.insertRow(false);
                                                detailDataSet.setString(
                                                        "PROD_CODE", recordProdCode);
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        isBox ? record
                                                                .getField("QTY")
                                                                .getNumber()
                                                                .multiply(qty)
                                                                : qty);
                                            }

                                            detailDataSet.post();
                                            postedCount[0]++;
                                        }
                                    } catch (Exception ex) {
                                        detailDataSet.cancel();
                                        dialog.request(ex.getMessage());
                                        retry.object = Boolean.FALSE;
                                    }
                                }
                            });

                            // On success postedCount goes back to 0 before the next record.
                            if (((Boolean) retry.object).booleanValue()) {
                                postedCount[0] = 0;
                                continue;
                            }

                            // After a failure the thread waits on the state holder until the
                            // dialog moves it off 0. An interrupt stops the wait with state still
                            // 0, which ends the import below.
                            synchronized (stateHolder) {
                                for (;;) {
                                    if (((Integer) stateHolder.object)
                                            .intValue() != 0)
                                        break;

                                    try {
                                        stateHolder.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }

                            // 2 retries the record, 3 skips it, anything else cancels
                            if (((Integer) stateHolder.object).intValue() == 2) {
                                // Decrementing r cancels the loop's own increment, so the same
                                // record is tried again from postedCount.
                                stateHolder.object = 0;
                                --r;

                                continue;
                            }

                            if (((Integer) stateHolder.object).intValue() == 3) {
                                stateHolder.object = 0;
                                // A skip moves to the next record with postedCount back at 0.
                                postedCount[0] = 0;

                                continue;
                            }

                            stateHolder.object = 4;

                            break;
                        }
                    } catch (Exception ex) {
                        if (!(ex instanceof InterruptedException))
                            errorMessage = ExceptionFormat.format(ex);
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                detailDataSet
                                        .goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    // The error is shown with invokeLater after the dialog has closed.
                    if (errorMessage != null) {
                        final String message = errorMessage;

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        CheckingReportFrame.this, message,
                                        getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });
            dialog.start(CheckingReportFrame.this, stateHolder,
                    resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                    loadThread);
        }
    }

    private class BxiDeleteAction
        extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                    Action.SMALL_ICON,
                    new ImageIcon(
                            getClass().getClassLoader().getResource(
                                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            // With several rows selected, the internal rows are collected first, because each
            // delete shifts the view indexes.
            if (auxTable.getSelectedRowCount() > 1) {
                int[] selectedRows = auxTable.getSelectedRows();
                // 先取得要刪除資料列的internal row
                long[] tempRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    bxiDataSet.goToRow(selectedRows[i]);
                    tempRows[i] = bxiDataSet.getInternalRow();
                }
                // 再刪除各筆資料列
                for (long temp : tempRows) {
                    bxiDataSet.goToInternalRow(temp);
                    bxiDataSet.deleteRow();
                }
            } else
                bxiDataSet.deleteRow();
        }
    }

    /**
     * Imports assorted-box lines with the DOC_BXI format. A class code that matches the box
     * pattern and that Box.get knows expands to the box's bxi records in slot 2. Otherwise
     * ProductBxiHelper.get resolves the code. Lines are matched on class, color, edition and eigen
     * string: a matching line gets BOX added, and anything else is inserted.
     */
    private class BxiImportFromDcAction
        extends AbstractAction {
        BxiImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                        "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (bxiDataSet.isEditing()) {
                bxiDataSet.post();
            }
            final ObjectHolder stopHolder = new ObjectHolder();
            stopHolder.object = Integer.valueOf(0);
            final ProcessingDialog processingDialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errMsg = null;
                    try {
                        String localFile = DataCollectorFactory.getDevice(
                                deviceName).uploadFile();
                        InputStream inputStream = ResourceLocater.loadStream(
                                importFormat + ".format");
                        final FormattedData formatData = new FormattedData(
                                inputStream);
                        inputStream.close();
                        FileInputStream fileInputStream = new FileInputStream(
                                localFile);
                        formatData.load(fileInputStream);
                        fileInputStream.close();

                        RecordSet collectedData = formatData.getData();
                        VariantHolder errorHolder = new VariantHolder();
                        VariantHolder blockSpecOut = new VariantHolder();
                        blockSpecOut.value = new RecordSet[] { new TransientRecordSet(), null, null };
                        // 一般貨品規格
                        VariantHolder productSpecOut = new VariantHolder();
                        productSpecOut.value = new RecordSet[] { new TransientRecordSet(), null };
                        // 箱型
                        Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                        VariantHolder boxSpecOut = new VariantHolder();
                        boxSpecOut.value = new TransientRecordSet[] { null, null, new TransientRecordSet() };
						
						// One lookup row on the four key columns is reused for every record.
						DataRow lookupRow = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                        int r = 0;
                        while (r < collectedData.recordCount()) {
                            if ((Integer) stopHolder.object != 0) {
                                break;
                            }
                            final ObjectHolder valid = new ObjectHolder();
                            valid.object = Boolean.TRUE;
                            final Record record = collectedData.getRecord(r);

                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodClsCode = record.getField("PROD_CLS_CODE").getString();
                                        RecordSet prodSpecs;
                                        boolean isThroughBox = false;

                                        // The file's BOX field is the count. For example a box
                                        // holding 2 of a line, read with count 3, adds 6.
                                        BigDecimal qty = record.getField("BOX").getNumber();
                                        if (clsCodePattern.matcher(prodClsCode).matches()
                                                && box.get(prodClsCode, boxSpecOut, errorHolder)) {
                                            // CASE 以箱單一輸入
                                           isThroughBox = true;
                                           prodSpecs = ((RecordSet[]) boxSpecOut.value)[2];
                                       }
                                       else {
                                           // CASE 以單個貨品輸入
                                            boolean success = ProductBxiHelper.get(prodClsCode, productSpecOut, errorHolder);
                                            if (success) prodSpecs = ((RecordSet[]) productSpecOut.value)[0];
                                            else throw new Exception((String) errorHolder.value);
                                        }
                                        
                                        for (int p = 0; p < prodSpecs.recordCount(); p++) {
                                            Record prodSpec = prodSpecs.getRecord(p);
                                            prodClsCode = prodSpec.getField("PROD_CLS_CODE").getString();
                                            BigDecimal colorId = prodSpec.getField("COLOR_ID").getNumber();
                                            String edition = prodSpec.getField("EDITION").getString();
                                            String eigenStr = prodSpec.getField("EGN_STR").getString();
                                            String satNum = prodSpec.getField("SAT_NUM").getString();

											lookupRow.setString("PROD_CLS_CODE", prodClsCode);
											lookupRow.setBigDecimal("COLOR_ID", colorId);
											lookupRow.setString("EDITION", edition);
											lookupRow.setString("EGN_STR", eigenStr);
											// locate searches the view, so a line entered by hand
											// and one imported with the same keys are merged.
											boolean isLocated = bxiDataSet.locate(lookupRow, Locate.FIRST);
                                            if (isLocated) {
												bxiDataSet.editRow();						
                                                bxiDataSet.setBigDecimal("BOX", bxiDataSet.getBigDecimal("BOX").add(isThroughBox ? prodSpec.getField("BOX").getNumber().multiply(qty) : qty));
                                            }
                                            else {
                                                bxiDataSet.insertRow(false);
                                                bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                                                bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                                                bxiDataSet.setString("EDITION", edition);
                                                bxiDataSet.setString("EGN_STR", eigenStr);
                                                bxiDataSet.setString("SAT_NUM", satNum);
                                                bxiDataSet.setBigDecimal("BOX", (isThroughBox ? prodSpec.getField("BOX").getNumber().multiply(qty) : qty));
                                            }
                                            bxiDataSet.post();
                                        }
                                    } catch (Exception exe) {
                                        bxiDataSet.cancel();
                                        processingDialog.request(
                                                exe.getMessage());
                                        valid.object = Boolean.FALSE;
                                    }
                                }
                            });

                            // The index moves only on success or on a skip (3). A retry (2) keeps
                            // the same record, and anything else sets 4 and stops.
                            if ((Boolean) valid.object) {
                                r++;
                            }
                            else {
                                synchronized (stopHolder) {
                                    while ((Integer) stopHolder.object ==
                                           0) {
                                        try {
                                            stopHolder.wait();
                                        } catch (InterruptedException exe) {
                                            break;
                                        }
                                    }
                                }

                                if ((Integer) stopHolder.object == 2) {
                                    stopHolder.object = Integer.valueOf(0);
                                }
                                else if ((Integer) stopHolder.object == 3) {
                                    stopHolder.object = Integer.valueOf(0);
                                    r++;
                                }
                                else {
                                    stopHolder.object = Integer.valueOf(4);
                                    break;
                                }
                            }
                        }
                    } catch (Exception exx) {
                        if (!(exx instanceof InterruptedException)) {
                            errMsg = ExceptionFormat.format(exx);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                processingDialog.close();
                                int index = bxiDataSet.getRow();
                                bxiDataSet.goToRow(index);
                            }
                        });
                    } catch (Exception exx) {
                    }

                    if (errMsg != null) {
                        final String err = errMsg;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        CheckingReportFrame.this, err,
                                        CheckingReportFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            processingDialog.start(CheckingReportFrame.this, stopHolder,
                                   resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                                   thread);
        }
    }
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();

    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();

    @Override
    protected void showRowStatus() {
        //根据基础资料的设置来确定 箱头 和 箱盒 明细页的 可见性及可用性
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // The assorted-box tab is enabled when either BXI_ENABLED or BOX_REQD is true, and the box
        // tab only for BOX_REQD. A tab that is being disabled first hands the selection back to
        // the detail panel.
        boolean boxReqd = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));

        if (!bxiEnabled && (detailPane.getSelectedComponent() == bxiPanel)) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled || boxReqd);
        if (!boxReqd && (detailPane.getSelectedComponent() == boxPanel)) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel), boxReqd);

        //根据单据状态来确定各操作按钮的可用性
        String progress = masterDataSet.getString("PROGRESS");

        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));
        suspendedLabel.setVisible(suspended);

        // The note number and its picker are editable only while the record is modified.
        gdnNumField.setEditable(isModified());
        gdnNumButton.setEnabled(isModified());

        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean suspendEnabled = false;
        boolean resumeEnabled = false;
        VariantHolder msg = new VariantHolder();
        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

        // With a pending change, all four document actions stay disabled. With several list rows
        // selected, an action is enabled only if every selected row allows it.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                boolean oldLoading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                int oldRow = masterDataSet.getRow();
                try {
                    int[] rows = listTable.getSelectedRows();
                    confirmEnabled = true;
                    redoEnabled = true;
                    suspendEnabled = true;
                    resumeEnabled = true;
                    for (int row : rows) {
                        masterDataSet.goToRow(row);
                        BigDecimal wid = masterDataSet.getBigDecimal("WAREH_ID");
                        String p = masterDataSet.getString("PROGRESS");
                        boolean s = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        // Confirm needs PG and not suspended, redo needs CN and not suspended,
                        // suspend needs anything but EX and not suspended, and resume needs
                        // suspended. Each also needs the user's privilege on the row's warehouse.
                        // Rows PG and CN selected together disable confirm and redo and leave
                        // suspend enabled.
                        confirmEnabled = confirmEnabled &&
                                (p.equals("PG") && !s &&
                                 SysUserPaHelper.validate(null,
                                                                                    "CHECKING_REPORT_CONFIRM", wid, msg));
                        redoEnabled = redoEnabled &&
                                (p.equals("CN") && !s &&
                                 SysUserPaHelper.validate(null,
                                                                                    "CHECKING_REPORT_REDO", wid, msg));
                        suspendEnabled = suspendEnabled &&
                                (!p.equals("EX") &&
                                 !s &&
                                 SysUserPaHelper.validate(null,
                                                                                    "CHECKING_REPORT_SUSPEND", wid,
                                                                                    msg));
                        resumeEnabled = resumeEnabled &&
                                (s &&
                                 SysUserPaHelper.validate(null,
                                                                                    "CHECKING_REPORT_RESUME", wid, msg));
                    }
                } finally {
                    // The cursor, events and masterLoading are restored after the scan, even if a
                    // privilege check throws.
                    masterDataSet.goToRow(oldRow);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = oldLoading;
                }
            } else {
                confirmEnabled = progress.equals("PG") &&
                                                 !suspended &&
                                                 SysUserPaHelper.validate(null,
                                                                                                    "CHECKING_REPORT_CONFIRM",
                                                                                                    warehId, msg);
                redoEnabled = progress.equals("CN") &&
                                            !suspended &&
                                            SysUserPaHelper.validate(null,
                                                                                             "CHECKING_REPORT_REDO", warehId,
                                                                                             msg);
                suspendEnabled = !progress.equals("EX") &&
                                                 !suspended &&
                                                 SysUserPaHelper.validate(null,
                                                                                                    "CHECKING_REPORT_SUSPEND",
                                                                                                    warehId, msg);
                resumeEnabled = suspended &&
                                                SysUserPaHelper.validate(null,
                                                                                                 "CHECKING_REPORT_RESUME",
                                                                                                 warehId, msg);
            }
        }

        // toggled first so that listeners always see a state change
        confirmAction.setEnabled(!confirmEnabled);
        confirmAction.setEnabled(confirmEnabled);
        redoAction.setEnabled(!redoEnabled);
        redoAction.setEnabled(redoEnabled);
        suspendAction.setEnabled(!suspendEnabled);
        suspendAction.setEnabled(suspendEnabled);
        resumeAction.setEnabled(!resumeEnabled);
        resumeAction.setEnabled(resumeEnabled);
        // The UID tab is usable only when RCK_UID_REQD is true, and it gives up the selection
        // otherwise.
        boolean rckUidReqd = BoolStr.getBoolean(masterDataSet.getString("RCK_UID_REQD"));
        if(!rckUidReqd && (detailPane.getSelectedComponent() == rckUidPanel)){
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(rckUidPanel), rckUidReqd);
    }

    /**
     * Deletion is allowed for progress PG or CN when not suspended; any other progress or a
     * suspension blocks it.
     */
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));

        if (!(progress.equals("PG") ||
                    progress.equals("CN")) ||
                suspended) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Editing is allowed only for progress PG when not suspended.
     */
    @Override
    protected boolean canModifyRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));

        if (progress.equals("PG") && !suspended) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Presets the date filter when dateRange is positive. With dateRange 7, TO_DATE is today and
     * FROM_DATE six days earlier, seven days in all. A missing column is skipped.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if (dateRange > 0) {
            Calendar calendar = Calendar.getInstance();
            String key1 = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(key1) != null) {
                filterDataSet.setDate(key1,
                                                            new Date(calendar.getTimeInMillis()));
            }
            String key2 = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(key2) != null) {
                calendar.add(Calendar.DATE, -(dateRange - 1));
                filterDataSet.setDate(key2,
                                                            new Date(calendar.getTimeInMillis()));
            }
        }
    }

    /**
     * Opens the frame and, for a key whose first field is DOC_TYPE=GDN, reads the values of the
     * second to fourth fields as unit id, note number and status; for example
     * "DOC_TYPE=GDN;U=1;N=G9;S=FI". If reports for that note exist, the last one is searched;
     * otherwise a note with status FI starts a new report.
     */
    public void register(String key) {
        show(null, true);
        if (key != null && key.length() > 0) {
            String[] fields = key.split(";");
            String[] field0 = fields[0].split("=");
            if (field0[0].equals("DOC_TYPE") && field0[1].equals("GDN")) {
                final Object[] gdnKey = {fields[1].split("=")[1],
                        fields[2].split("=")[1]};
                final String status = fields[3].split("=")[1];
                final VariantHolder msg = new VariantHolder();

                final VariantHolder pp1 = new VariantHolder();
                pp1.value = new TransientRecordSet();

                CheckingReport checkingReport = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                            CheckingReport.class);
                try {
                    if (!checkingReport.listByGdn(new BigDecimal(gdnKey[0].toString()),
                                                                                gdnKey[1].toString(), pp1,
                                                                                msg)) {
                        throw new RemoteException((String) msg.value);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                final RecordSet records = (RecordSet) pp1.value;

                // The UI work is queued on the event thread after the remote listing.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (records.recordCount() > 0) {
                            // The last listed report's number goes into the search field, and the
                            // search action runs on it.
                            ckrNumField2.setText(records.getRecord(records.recordCount() -
                                    1).getField("CKR_NUM").getString());
                            searchAction.actionPerformed(
                                    new ActionEvent(searchAction,
                                                                    0,
                                                                    (String) searchAction.getValue(
                                                                            Action.ACTION_COMMAND_KEY)));
                        } else {
                            if (status.equals("FI")) { //单据已完成
                                newButton.doClick();
                                masterDataSet.setBigDecimal("UNIT_ID",
                                                                                        new BigDecimal(gdnKey[0].
                                        toString()));
                                masterDataSet.setString("GDN_NUM",
                                                                                gdnKey[1].toString());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts or cancels the current line the same way as BxiBatchAction, then adds one line with
     * QTY 1 for each chosen product. productRecord carries each record to the PROD_CODE validate.
     */
    protected void detailBatch() {
        RecordSet set;
        if ((set = ProductSelectDialog.select(this, null, true, false)) != null) {
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }
            for (int i = 0; i < set.recordCount(); i++) {
                productRecord = set.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",
                                                                productRecord.getField("PROD_CODE").getString());
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }

    }

    /**
     * Registers the current report for printing by unit id and number, and turns a refusal into a
     * RuntimeException with the message.
     */
    protected void prepareReport() {
        VariantHolder msg = new VariantHolder();

        if (!DocPrintHelper.register("CKR",
                                                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                                                 masterDataSet.getString("CKR_NUM"), msg)) {
            throw new RuntimeException((String) msg.value);
        }
    }

    /**
     * The report's detailIndex property counts from one, so "1" gives the first entry of
     * detailDataSets.
     */
    protected Object buildReportDataSource(String reportID) {
        int idx = Integer.parseInt(ReportBuilder.getProperty("CKR",
                reportID, "detailIndex"));
        return detailDataSets.get(idx - 1);
    }

    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        super.validateMaster(row, oldRow);

        // A report cannot be stored without a note number; the error is tied to gdnNumField.
        if (row.getString("GDN_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("GDN_NUM"), gdnNumField);
        }
    }

    protected void validateDetail(DataSet ds, ReadWriteRow row,
                                                                ReadRow oldRow) throws Exception {
        if (ds == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                                                                    detailTable);
            }
            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
            }
            // New lines always get MAX_LINE_NUM plus one, even if they already carry a number;
            // with a highest line of 4 the new line gets 5. ROW_NUM is filled only when it is
            // null.
            if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                                                    ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
            if (row.isNull("ROW_NUM")) {
                row.setBigDecimal("ROW_NUM",
                        ds.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
            }
        } else if (ds == bxiDataSet) {
            // Each required check first brings the assorted-box tab forward, so the error is shown
            // where it can be fixed.
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                                                                                    auxTable);
            }
            if (row.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                                                                                    auxTable);
            }
            if (row.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("BOX"),
                                                                                    auxTable);
            }
            if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                                                    ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
            // When assortments are required, a line without SAT_ID is refused.
            if (!satOptional && row.isNull("SAT_ID")) {
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"), auxTable);
            }
            String eigenString = row.getString("EGN_STR");
            // The eigen string is recalculated from the QTY columns for a free line (no SAT_ID),
            // or taken without its owner for an assortment. An empty result means no quantities
            // were entered.
            String newEigenString = row.isNull("SAT_ID") ?
                    SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
                    SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
            if (newEigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                                                                    auxTable);
            }
            // UNIT_QTY is the number of pieces in one box, taken from QTY$SUM.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
            // For lines that are not block specs, a source owner on the old eigen string is bound
            // again when ownerMode is null or "N", or "S" with another unit as owner. Otherwise
            // free lines pass checkFreeBxi and are bound to ownerId when freeBxiOwnerFlag is set,
            // and assortment lines are bound when bxiOwnerFlag is set.
            if (row.isNull("BLK_SPEC_ID")) {
                BigDecimal eigenOwner = SpecHelper.getEigenStringOwner(eigenString);
                if (eigenOwner != null && (ownerMode == null ||
                                                                     ownerMode.equalsIgnoreCase("N") ||
                                                                     (ownerMode.equalsIgnoreCase("S") &&
                                                                        eigenOwner.compareTo(ownerId) != 0))) {
                    //源单属于外单位则绑定源单单位ID
                    newEigenString = SpecHelper.bindEigenStringOwner(newEigenString,
                            eigenOwner);
                } else {
                    if (row.isNull("SAT_ID")) {
                        SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
                        if (freeBxiOwnerFlag) {
                            //自由域需绑定
                            newEigenString = SpecHelper.bindEigenStringOwner(newEigenString,
                                    ownerId);
                        }
                    } else {
                        if (bxiOwnerFlag) {
                            newEigenString = SpecHelper.bindEigenStringOwner(newEigenString,
                                    ownerId);
                        }
                    }
                }
                row.setString("EGN_STR", newEigenString);
            } //if (row.isNull("BLK_SPEC_ID"))
        } else if (ds == boxDataSet) {
            // A box line without a code is refused with its tab brought forward.
            if (row.isNull("BOX_CODE")) {
                if (detailPane.getSelectedComponent() != boxPanel) {
                    detailPane.setSelectedComponent(boxPanel);
                }
                throw new ColumnRequiredException(row.getColumn("BOX_CODE"),
                                                                                    auxTable);
            }
            // A box code another line has is refused before its contents are added below.
            validateKey(ds, row, oldRow);
            if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                                                    ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            }
            // boxValidating keeps the detail and bxi listeners from re-checking the rows that the
            // fills write.
            boxValidating = true;
            try {
                // A new line adds the resolved box. A changed line first takes out the old code's
                // contents, then adds the new box, so swapping a code does not leave the old
                // pieces behind.
                if (oldRow == null) {
                    if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(boxRecord, false, bxiDataSet, "BOX",
                                                                null, null, null, null);
                    }
                    BoxHelper.fillInDetail(boxRecordSet, false, detailDataSet, "QTY",
                                                                 null, null, null, null);
                } else {
                    if (BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(oldRow.getString("BOX_CODE"), true, bxiDataSet,
                                                                "BOX", null, null, null, null);
                    }
                    BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"), true,
                                                                 detailDataSet, "QTY", null, null, null, null);
                    if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(boxRecord, false, bxiDataSet,
                                                                "BOX", null, null, null, null);
                    }
                    BoxHelper.fillInDetail(boxRecordSet, false, detailDataSet, "QTY",
                                                                 null, null, null, null);
                }
            } finally {
                boxValidating = false;
            }
        } else if (ds == uidDataSet) {
            // A UID row without a line number takes the current detail line's LINE_NUM.
            if(row.isNull("LINE_NUM")){
                row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
            }
        }
    }

    /**
     * The key is the owner unit plus the trimmed number. An empty field gives null, which means no
     * key.
     */
    protected Object buildSearchKey() throws Exception {
        if (this.ckrNumField2.getText().length() > 0) {
            return new Object[] {ownerId, ckrNumField2.getText().trim()};
        } else {
            return null;
        }
    }

    /**
     * Checks a product code against the note's items, fetching them on first need. With GDN_NUM
     * empty, focus goes to the note field and a required-field message is thrown.
     */
    private void validateProductInGdn(String prodCode) throws Exception {
        if (gdnItemRecords == null) {
            if (masterDataSet.isNull("GDN_NUM")) {
                gdnNumField.requestFocusInWindow();
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption("CKR.GDN_NUM")));
            }
            GoodsDeliveryNote gdn = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                                GoodsDeliveryNote.class);
            VariantHolder gdnDetail = new VariantHolder();
            gdnDetail.value = new TransientRecordSet[4];
            ( (TransientRecordSet[]) gdnDetail.value)[1] = new TransientRecordSet();
            VariantHolder msg = new VariantHolder();
            // The note is fetched by unit id and number, and only its item slot is pre-made.
            if (gdn.get(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                                    masterDataSet.getString("GDN_NUM")}, gdnDetail, msg)) {
                gdnItemRecords = ( (RecordSet[]) gdnDetail.value)[1];
            }
        }
        // locate returns a negative row when the code is missing, which raises
        // MSG_PRODUCT_NOT_FOUND_IN_DOC with the note number and the code.
        int row = gdnItemRecords.locate(0, "PROD_CODE", prodCode, 0);
        if (row < 0) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                                                                                             DataModel.getDefault().
                                                                                             getCaption("GDN"),
                                                                                             masterDataSet.getString(
                                                                                                     "GDN_NUM"),
                                                                                             prodCode));
        }
    }

    /**
     * Sends product keys to the info panel only while its check box is ticked: class, color and
     * edition from the spread-out view, or PROD_ID from the plain detail.
     */
    private void sendProductEvent() {
        if (detailAssisInfoCheckBox.isSelected()) {
            HashMap info = new HashMap();
            if (autoRefreshCheckBox.isSelected()) {
                info.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
                info.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
                info.put("EDITION", detailTdDataSet.getString("EDITION"));
            } else {
                info.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(info);
        }
    }

    /**
     * Keeps the unit scope of the info and input panels in step with the document's warehouse. The
     * first call adds the company. Later calls rebuild the scope only when the warehouse changed
     * and scopeMode is not "C".
     */
    private void syncUnitScope() {
        BigDecimal warehouseId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("WAREH_ID")) {
            warehouseId = masterDataSet.getBigDecimal("WAREH_ID");
        }
        BigDecimal companyId = (BigDecimal)
                Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        boolean unitScopeChanged = false;
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(companyId);
            unitScopeChanged = true;
        } else {
            if (warehouseId.compareTo(lastWarehId) != 0 &&
                    !scopeMode.equals("C")) {
                unitScopeChanged = true;
            }
        }
        if (unitScopeChanged) {
            pssInfoPanel.removeWarehouses(companyId);
            // A rebuild adds the document warehouse for "W", or for "D" when a warehouse is set;
            // otherwise it adds all company warehouses. With "D", a report without a warehouse
            // shows the company, and picking a note then switches to its warehouse.
            if (scopeMode.equals("W") ||
                    (scopeMode.equals("D") && !masterDataSet.isNull("WAREH_ID"))) {
                pssInfoPanel.addWarehouses(new BigDecimal[] {
                                                                     masterDataSet.getBigDecimal("WAREH_ID")});
            } else {
                pssInfoPanel.addWarehouses(companyId);
            }
            pssInfoPanel.refreshUnitScope();
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();
            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();
            // The panels' current unit is set only when a master row exists and has a warehouse.
            if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
                    !masterDataSet.isNull("WAREH_ID")) {
                pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            }
        }
        // The warehouse is remembered even when nothing was rebuilt, so the next comparison is
        // made against it.
        lastWarehId = warehouseId;
    }

    @Override
    protected void afterNavigate() {
        // After each move the scope is synced if either panel is visible, and the note items are
        // dropped so the next product check fetches the new note's items.
        super.afterNavigate();
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            syncUnitScope();
        }
        gdnItemRecords = null;
    }
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();

    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();

    @SuppressWarnings({ "deprecation", "unchecked" })
    protected Object prepareData() throws Exception {
        // 设置数据实体类
        entityClass = CheckingReport.class;

        // 设置主数据集主键字段
        keyColumns = new String[] { "UNIT_ID", "CKR_NUM" };

        // 设置商品明细数据集主键字段
        detailKeyColumns.put(detailDataSet, new String[] { "LINE_NUM" });

        // 设置串码明细数据集主键字段
        detailKeyColumns.put(bxiDataSet, new String[] { "LINE_NUM" });

        // 设置箱码明细数据集主键字段
        detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });

        // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves the value at -1.
        try {
            defaultDaysInDocFilter = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // 未定义系统参数，忽略
        }

        Object[] preparedData = new Object[9];
        // Slots 0 to 8 hold the boolean codes, progress codes, colors, specs, spec values, spec
        // captions, default spec number, editions and assortments, in the order prepared reads
        // them.
        preparedData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        preparedData[1] = SysCodeHelper.getRecordSet("CKR_PROG");
        preparedData[2] = ColorHelper.getRecordSet();
        preparedData[3] = SpecHelper.getRecordSet();
        preparedData[4] = SpecHelper.getSpecValues();
        preparedData[5] = SpecHelper.getSpecCaptions();
        preparedData[6] = SpecHelper.getDefaultSpecNumber();
        preparedData[7] = SysCodeHelper.getRecordSet("EDITION");
        preparedData[8] = SatHelper.getRecordSet();

        // 获得系统参数
        allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
                .get(new String[] { "CKR" }, null));
        // Each PatternedCodeTable value is looked up with the CKR key, or with DOC_DTL, DOC_BXI or
        // DOC_BOX for the collector settings.
        productStockLimit = new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
                new String[] { "CKR" }, null);
        productBxiStockLimit = new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
                .get(new String[] { "CKR" }, null);
        productLockedAtWrong = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "CKR" }, null));
        productBxiLockedAtWrong = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "CKR" }, null));
        boxLockedAtWrong = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "CKR" }, null));
        boxCodeRule = SysParameterHelper
                .getValue("BOX_CODE_MATCHING_RULE");
        // One compiled pattern serves box codes, the product import and the class import.
        boxCodePattern = Pattern.compile(boxCodeRule);
        productCodePattern = boxCodePattern;
        clsCodePattern = boxCodePattern;
        deviceName = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_DEVICE")).get(
                new String[] { "DOC_DTL" }, null);
        // One format table gives the three import formats, keyed DOC_DTL, DOC_BXI and DOC_BOX.
        PatternedCodeTable formatTable = new PatternedCodeTable(
                SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
        formatBaseName = formatTable.get(new String[] { "DOC_DTL" }, null);
        importFormat = formatTable.get(new String[] { "DOC_BXI" }, null);
        formatBaseName2 = formatTable.get(new String[] { "DOC_BOX" }, null);
        bxiUnitVisible = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("DOC_BXI_UNIT_VISIBLE"))
                        .get(new String[] { "CKR" }, null));
        PatternedCodeTable bindingTable = new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // The binding table is read with the CKR key plus "F" or "V".
        bxiOwnerFlag = BoolStr.getBoolean(bindingTable.get(
                new String[] { "CKR", "F" }, null));
        bxiUnitValueFlag = BoolStr.getBoolean(bindingTable.get(
                new String[] { "CKR", "V" }, null));
        satOptional = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("FREE_PRODUCT_BXI_ENABLED"))
                .get(new String[] { "CKR" }, null));
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("BULK_PRODUCT_BXI_ENABLED"))
                .get(new String[] { "CKR" }, null));
        productBxiDisplayMode = new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_BXI_DISPLAY_MODE"))
                .get(new String[] { "CKR" }, null);
        if (productBxiDisplayMode == null) {
            productBxiDisplayMode = "";
        }
        // ckrNumField is registered with the DOC_NUMBER_EDITABLE value for CKR.
        masterComponents.put(ckrNumField, BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE"))
                        .get(new String[] { "CKR" }, null)));
        docClassName = DocProductClassColumnsExtender.getFormula("CKR");
        ownerMode = SysParameterHelper
                .getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        scopeMode = new PatternedCodeTable(SysParameterHelper
                .getValue("PSS_WAREHOUSE_SCOPE")).get(
                new String[] { "CKR" }, null);
        // An empty or missing scope setting falls back to "C".
        if (scopeMode == null || scopeMode.length() == 0) {
            scopeMode = "C";
        }

        return preparedData;
    }

    @SuppressWarnings("unchecked")
    protected void prepared(Object data) {
        Object[] preparedData = (Object[]) data;

        // Loads the pick lists from slots 0, 1, 2, 3 and 8, and later slot 7, extends the detail
        // set with product-class columns, and sets up the spec headers and key and value columns
        // of both views from slots 4 to 6.
        DataSetHelper.loadFromRecordSet(logDataSet, (RecordSet) preparedData[0]);
        DataSetHelper.loadFromRecordSet(progressCodeDataSet,
                (RecordSet) preparedData[1]);
        DataSetHelper.loadFromRecordSet(tempDataSet, (RecordSet) preparedData[2]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) preparedData[3]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) preparedData[8]);

        StringBuffer matchedColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;"
                        + "UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID");
        DocProductClassColumnsExtender.extend(docClassName, detailDataSet,
                matchedColumns, null);
        detailTable
                .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        auxTable
                .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        auxTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        auxTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        auxTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // 设置表体展开的键和数量
        detailTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + matchedColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "EDITION" + ":#*=EDITION_DESC",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
        // The QTY values of the detail view are spread over the expanded SPEC_NUM values from slot
        // 4, with slot 6 as the default.
        detailTdDataSet.setValueColumns(new String[] { "QTY=#S" });
        detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        detailTdDataSet
                .setExpandedKeyValues((ArrayList) preparedData[4]);
        detailTdDataSet
                .setExpandedKeyCaptions((HashMap) preparedData[5]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant) preparedData[6]);

        bxiDataSet2.getColumn("QTY").setReadOnly(!satOptional);

        // 设置表体展开的键和数量
        matchedColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;"
                + "UID_ADOPTED;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(docClassName, bxiDataSet2,
                matchedColumns, null);

        // Bulk assorted boxes show the block-spec columns and switch the bxi input panel to bulk
        // mode.
        if (bulkBxiEnabled) {
            bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);

            productBxiInputPanel.setBulkBxiEnabled(true);
        }

        // SAT_NAME shows for display modes N and B. The input panel's bxi detail is hidden only
        // when assortments are required and the mode is N.
        boolean showBxiDetail = productBxiDisplayMode.equalsIgnoreCase("N")
                || productBxiDisplayMode.equalsIgnoreCase("B");
        if (showBxiDetail) {
            bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
        }

        boolean showBxiDetail2 = satOptional
                || !productBxiDisplayMode.equalsIgnoreCase("N");
        productBxiInputPanel.setBxiDetailVisible(showBxiDetail2);

        bxiDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + matchedColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION" + ":#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
                        + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;"
                        + "BOX_SUM;BOX_QTY_SUM" });
        bxiDataSet.setValueColumns(new String[] { "QTY="
                + (showBxiDetail2 ? "#" : "") + "S" });
        bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
        bxiDataSet.setExpandedKeyValues((ArrayList) preparedData[4]);
        bxiDataSet.setExpandedKeyCaptions((HashMap) preparedData[5]);
        bxiDataSet.setExpandedKeyName("SPEC_NUM");
        bxiDataSet.setDefaultExpandedKeyValue((Variant) preparedData[6]);

        // Chains onto any calc listener already set and computes BOX_QTY as BOX times QTY$SUM; 4
        // boxes of 6 pieces give 24, and a null BOX gives null. Exceptions from setting up the
        // listener are ignored.
        try {
            final CalcFieldsListener previousListener = 
                    bxiDataSet.getCalcFieldsListener();
            if (previousListener != null) {
                bxiDataSet.removeCalcFieldsListener(previousListener);
            }
            bxiDataSet.addCalcFieldsListener(
                    new CalcFieldsListener() {

                public void calcFields(ReadRow row, DataRow calculatedRow,
                        boolean isRecalc) {
                    if (previousListener != null) {
                        previousListener.calcFields(row, calculatedRow, isRecalc);
                    }
                    if (row.isNull("BOX")) {
                        calculatedRow.setAssignedNull("BOX_QTY");
                    } else {
                        calculatedRow.setBigDecimal("BOX_QTY", 
                                row.getBigDecimal("BOX").multiply(
                                        calculatedRow.getBigDecimal("QTY$SUM")));
                    }
                }

            });
        } catch (Exception e) {
            // 忽略异常
        }

        // The summary labels are bound here, after the view columns exist.
        bxiTtlBoxLabel.setColumnName("BOX_SUM");
        bxiTtlQtyLabel.setColumnName("BOX_QTY_SUM");

        bxiDataSet2.getColumn("QTY").setReadOnly(false);

        DataSetHelper.loadFromRecordSet(editionCodeDataSet,
                (RecordSet) preparedData[7]);

        suspendedLabel.setVisible(false);

        // doClick runs the check boxes' listeners, so the defaults take effect just as a user's
        // click would.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            autoRefreshCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            detailAssisInputCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisInputCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
            boxAssisInputCheckBox.doClick();
        }

        // The input panels get the stock limits and lock settings read in prepareData.
        productInputPanel.setStockLimit(productStockLimit);
        productBxiInputPanel.setStockLimit(productBxiStockLimit);

        productInputPanel.setFreezeAtWrong(productLockedAtWrong);
        productBxiInputPanel.setFreezeAtWrong(productBxiLockedAtWrong);
        boxInputPanel.setFreezeAtWrong(boxLockedAtWrong);

        if (!bxiUnitVisible) {
            bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    /**
     * For reports with assorted boxes but no box requirement, the detail lines are rebuilt from
     * the assorted-box lines before saving. They are reset to the stored lines when the stored
     * master row already had BXI_ENABLED true, and emptied otherwise, then merged from bxiDataSet
     * with ROW_NUM mapped to LINE_NUM.
     */
    protected boolean beforeSave() {
        if (!BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"))
                && BoolStr.getBoolean(masterDataSet
                        .getString("BXI_ENABLED"))) {
            boolean oldBxiEnabled = true;

            // The stored BXI_ENABLED is read from the original row only when this status bit is
            // set; otherwise it is taken as true.
            if ((masterDataSet.getStatus() & 2) != 0) {
                DataRow originalRow = new DataRow(masterDataSet);

                masterDataSet.getOriginalRow(masterDataSet, originalRow);

                oldBxiEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
            }

            if (oldBxiEnabled) {
                detailDataSet.reset();
            } else {
                detailDataSet.deleteAllRows();
            }

            HashMap<String, String> specialMapping = new HashMap<String, String>();

            specialMapping.put("ROW_NUM", "LINE_NUM");

            // The merge takes QTY and BOX from the view, matches on ROW_NUM, class, color, spec
            // and edition, fills PROD_ID and PROD_CODE, and writes QTY.
            DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
                    new String[] { "QTY" },
                    new String[] { "BOX" }, detailDataSet,
                    new String[] { "ROW_NUM", "PROD_CLS_ID", "COLOR_ID",
                            "SPEC_ID", "EDITION" },
                    new String[] { "PROD_ID", "PROD_CODE" },
                    new String[] { "QTY" }, specialMapping);
        }

        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // Registers the bxi, box and UID sets after those linked by the base class, in that order,
        // with their actions and count labels. The UID set gets no new action, matching its
        // disabled inserts.
        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDataSet, bxiLineCountLabel);

        detailDataSets.add(boxDataSet);
        detailNewActions.put(boxDataSet, boxNewAction);
        detailDeleteActions.put(boxDataSet, boxDeleteAction);
        detailClearActions.put(boxDataSet, boxClearAction);
        detailRowCountLabels.put(boxDataSet, boxLineCountLabel);

        detailDataSets.add(uidDataSet);
        detailDeleteActions.put(uidDataSet, uidDeleteAction);
        detailClearActions.put(uidDataSet, uidClearAction);
        detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder formulaHolder = new VariantHolder();

        // The four privileges are checked with Global.UNKNOWN_ID as the unit, unlike the
        // per-warehouse checks in showRowStatus.
        canView = SysUserPaHelper.validate(null, "CHECKING_REPORT_VIEW",
                Global.UNKNOWN_ID, formulaHolder);

        canInsert = SysUserPaHelper.validate(null, "CHECKING_REPORT_ADD",
                Global.UNKNOWN_ID, formulaHolder);

        canModify = SysUserPaHelper.validate(null, "CHECKING_REPORT_MODIFY",
                Global.UNKNOWN_ID, formulaHolder);

        canDelete = SysUserPaHelper.validate(null, "CHECKING_REPORT_DELETE",
                Global.UNKNOWN_ID, formulaHolder);
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // With no rows and no new row, all four document actions are disabled after the base
        // status has been shown.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
        }
    }

    @Override
    protected void showDetailStatus() {
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

        boolean isBox = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));

        // Only one set is editable at a time: box lines when BOX_REQD is true, otherwise bxi lines
        // when BXI_ENABLED is true, otherwise UIDs when RCK_UID_REQD is true, otherwise the plain
        // detail. For example BXI_ENABLED and RCK_UID_REQD both true give the bxi set.
        boolean uidEnabled = 
                BoolStr.getBoolean(masterDataSet.getString("RCK_UID_REQD"))
                && !bxiEnabled && !isBox;

        boolean boxEnabled = isBox;

        boolean bxiEnabled2 = !uidEnabled && !boxEnabled && bxiEnabled;

        boolean detailEnabled = !uidEnabled && !boxEnabled && !bxiEnabled;

        detailEditables.put(detailDataSet, detailEnabled);
        detailEditables.put(bxiDataSet, bxiEnabled2);
        detailEditables.put(boxDataSet, boxEnabled);
        detailEditables.put(uidDataSet, uidEnabled);

        super.showDetailStatus();

        // In UID mode the product input panel accepts UIDs only.
        productInputPanel.setUIDOpen(uidEnabled);
        productInputPanel.setUIDOnly(uidEnabled);

        // In UID mode the detail lines can still be deleted or cleared when rows exist and the
        // master allows updates.
        if (uidEnabled && !detailEnabled && detailTable.getDataSet().getRowCount() > 0
                && masterDataSet.isEnableUpdate()) {
            detailDeleteAction.setEnabled(true);
            detailClearAction.setEnabled(true);
        }

        // Each import action is toggled first so that a property change is always fired
        boolean detailBarcodeImport = true;
        // Each import needs its set's new action enabled, a device name and a format name.
        detailBarcodeImport &= detailNewAction.isEnabled();
        detailBarcodeImport &= (deviceName != null)
                && (deviceName.length() > 0);
        detailBarcodeImport &= (formatBaseName != null)
                && (formatBaseName.length() > 0);
        detailImportFromDcAction.setEnabled(!detailBarcodeImport);
        detailImportFromDcAction.setEnabled(detailBarcodeImport);

        boolean bxiBarcodeImport = true;
        bxiBarcodeImport &= bxiNewAction.isEnabled();
        bxiBarcodeImport &= (deviceName != null)
                && (deviceName.length() > 0);
        bxiBarcodeImport &= (importFormat != null)
                && (importFormat.length() > 0);
        bxiImportFromDcAction.setEnabled(!bxiBarcodeImport);
        bxiImportFromDcAction.setEnabled(bxiBarcodeImport);

        boolean boxBarcodeImport = true;
        boxBarcodeImport &= boxNewAction.isEnabled();
        boxBarcodeImport &= (deviceName != null)
                && (deviceName.length() > 0);
        boxBarcodeImport &= (formatBaseName2 != null)
                && (formatBaseName2.length() > 0);
        boxImportFromDcAction.setEnabled(!boxBarcodeImport);
        boxImportFromDcAction.setEnabled(boxBarcodeImport);
    }

    public CheckingReportFrame() {
        // Sets the bounds and builds the components; a build exception is printed and construction
        // carries on. The three input panels' listeners are wired after pack.
        this.setBounds(0, 0, 800, 660);
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();

        UIHelper.enableHyperlink(gdnNumLabel, true);

        // Scanned products go into the detail set. A scan is accepted when the table is editable
        // or the panel is in UID mode; a cell edit in progress is stopped and the row posted
        // first.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {
            @Override
            public void input(RecordSet rs) {
                if (!detailTable.isEditable()
                        && !productInputPanel.isUIDOpen()) {
                    return;
                }
                if (detailTable.isEditing()) {
                    detailTable.getCellEditor().stopCellEditing();
                }
                detailTable.getDataSet().post();
                DataRow lookupRow = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < rs.recordCount(); ++i) {
                    String prodCode;
                    BigDecimal qty;
                    boolean rowUpdated = false;
                    productRecord = rs.getRecord(i);
                    prodCode = productRecord.getField("PROD_CODE").getString();
                    qty = productRecord.getField("QTY").getNumber();
                    lookupRow.setString("PROD_CODE", prodCode);
                    // An existing line is summed up or overwritten; otherwise a duplicate is an error
                    if (detailDataSet.locate(lookupRow, Locate.FIRST)) {
                        // Accumulate adds and overwrite replaces: an existing 3 with a scan of 2
                        // gives 5 or 2.
                        if (accumulative || overwrite) {
                            rowUpdated = true;
                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
                            detailDataSet.post();
                            productRecord = null;
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode));
                        }
                    }
                    if (!rowUpdated) {
                        // productRecord is set again before PROD_CODE is written, so the validate
                        // reuses it instead of a remote lookup.
                        detailDataSet.insertRow(false);
                        productRecord = rs.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };
        // UIDs are validated against and registered into uidDataSet's PROD_UID column.
        productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
        productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "");
        productInputPanel.setUIDOpen(false);
        productInputPanel.setUIDOnly(false);

        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                bxiDataSet, null, null, null, null, null);
        // Scanned assorted-box lines are matched on class, color, edition and eigen string. A
        // match is raised or overwritten, like the product listener; a duplicate with neither
        // option set is refused.
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            @Override
            public void input(RecordSet rs) {
                if (!auxTable.isEditable()) {
                    return;
                }
                bxiDataSet.post();
                DataRow lookupRow = new DataRow(bxiDataSet, new String[] {
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < rs.recordCount(); i++) {
                    currentRecord = rs.getRecord(i);
                    String prodClsCode = currentRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = currentRecord.getField("COLOR_ID").getNumber();
                    String colorCode = currentRecord.getField("COLOR_CODE").getString();
                    String edition = currentRecord.getField("EDITION").getString();
                    String eigenString = currentRecord.getField("EGN_STR").getString();
                    String satNum = currentRecord.getField("SAT_NUM").getString();
                    String blockNum = currentRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal box = currentRecord.getField("BOX").getNumber();
                    boolean rowUpdated = false;
                    lookupRow.setString("PROD_CLS_CODE", prodClsCode);
                    lookupRow.setBigDecimal("COLOR_ID", colorId);
                    lookupRow.setString("EDITION", edition);
                    lookupRow.setString("EGN_STR", eigenString);
                    if (bxiDataSet.locate(lookupRow, Locate.FIRST)) {
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + eigenString));
                        }
                        
                        rowUpdated = true;
                        bxiDataSet.editRow();
                        // With an existing BOX of 3 and a scan of 2, accumulate gives 5 and
                        // overwrite gives 2.
                        bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet.getBigDecimal("BOX").add(box) : box);
                        bxiDataSet.post();
                        bxiDataSet.goToRow(bxiDataSet.getRow());
                    }
                    if (!rowUpdated) {
                        bxiDataSet.insertRow(false);
                        // currentRecord is set before the class code is written, so the
                        // PROD_CLS_CODE validate uses it instead of a remote lookup.
                        currentRecord = rs.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        currentRecord = rs.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", eigenString);
                        // The quantities come from the assortment, the block spec or the eigen string
                        if (satNum.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNum);
                        } else if (blockNum.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blockNum);
                        } else {
                            SpecHelper.fillInEigenString(eigenString, bxiDataSet, "QTY", true);
                        }
                        bxiDataSet.setBigDecimal("BOX", box);
                        bxiDataSet.post();
                    }
                }
            }
        };

        // Each scanned box becomes a new box line. Its code goes through the BOX_CODE listener,
        // which sets BOX to 1, and the scanned count then replaces that value.
        boxInputPanel.listener = new BoxInputListener() {
            @Override
            public void input(RecordSet rs) {
                if (!boxTable.isEditable()) {
                    return;
                }
                boxDataSet.post();
                for (int i = 0; i < rs.recordCount(); i++) {
                    String boxCode = rs.getRecord(i).getField("BOX_CODE").getString();
                    BigDecimal boxNum = rs.getRecord(i).getField("BOX").getNumber();
                    boxDataSet.insertRow(false);
                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("BOX", boxNum);
                }
            }
        };
    }
  }
