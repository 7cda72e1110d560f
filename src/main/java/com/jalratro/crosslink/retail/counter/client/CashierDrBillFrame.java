/*
 * Runs a master/detail window for CashierDrBill records: the master dataset holds bill headers
 * (shop, cashier, reason, progress, operator, timestamps) and the detail dataset holds payment
 * mode, currency and DR_VAL rows, both bound to Swing fields built in initializeComponents.
 * prepareData fetches five lookup record sets off the UI path, and prepared loads them into the
 * StorageDataSets that back the pick lists, so the two must stay in the same order. Editing,
 * deleting and the confirm, redo and post actions are gated on the PROGRESS code plus per-shop
 * privileges. The three actions call the remote CashierDrBill interface on a WireWorker and reload
 * each affected row from the returned record sets. Shop and cashier numbers are resolved, by
 * dialog or by server lookup, into hidden ID and name columns through column listeners.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.CashierDrBill;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CashierDrBillFrame extends MasterDetailFrame {

    /**
     * Sizes the frame before building it. Any exception from initializeComponents is printed and
     * swallowed, so pack still runs over whatever components were created before the failure.
     */
    public CashierDrBillFrame() {
        super();
        setBounds(0, 0, 730, 660);
        try {
            initializeComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    /**
     * Adds nothing to the base linking of detail datasets.
     */
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
    }

    /**
     * Tells the base framework which remote entity and key columns to use: the master key is
     * SHOP_ID plus CDR_NUM, and detail rows are keyed by PAY_MODE_ID plus CURR_ID. It then gathers
     * the lookup record sets that prepared consumes by position.
     */
    protected Object prepareData() throws Exception {
        entityClass = CashierDrBill.class;
        keyColumns = new String[] { "SHOP_ID", "CDR_NUM" };
        detailKeyColumns.put(detailDataSet, new String[] { "PAY_MODE_ID",
                "CURR_ID" });
        // Index order matters: 0 BOOLEAN codes, 1 CDR_PROG codes, 2 payment modes, 3 currencies, 4
        // CDR_RSN codes, matching the casts in prepared.
        Object[] ret = new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("CDR_PROG"),
                PaymentModeHelper.getRecordSet(), CurrencyHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("CDR_RSN") };
        // The DOC_NUMBER_EDITABLE parameter is read as a pattern table and queried with the key
        // "CDR". The resulting boolean is registered against cdrNumField for the base class to
        // use.
        masterComponents.put(cdrNumField, BoolStr
                .getBoolean((new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE")))
                        .get(new String[] { "CDR" }, null)));
        // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored, which leaves
        // defaultFilterDays at -1, so initializeFilter sets no default date range.
        try {
            defaultFilterDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Receives the array built by prepareData and fills each lookup dataset from its slot, so the
     * pick lists defined in initializeComponents have rows to show.
     */
    protected void prepared(Object o) {
        Object[] ret = (Object[]) o;
        DataSetHelper.loadFromRecordSet(effectiveCodes, (RecordSet) ret[0]);
        DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) ret[1]);
        DataSetHelper.loadFromRecordSet(payModeDataSet, (RecordSet) ret[2]);
        DataSetHelper.loadFromRecordSet(currencyDataSet, (RecordSet) ret[3]);
        DataSetHelper.loadFromRecordSet(reasonCodes, (RecordSet) ret[4]);
    }

    /**
     * Sets the four frame-wide flags by checking each privilege against Global.UNKNOWN_ID rather
     * than a particular shop. Confirm, redo and post are instead checked per row's SHOP_ID in
     * showRowStatus. The same reason holder is reused, so it only keeps the last failure message.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder reason = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "CASHIER_DR_BILL_VIEW",
                Global.UNKNOWN_ID, reason);
        canInsert = SysUserPaHelper.validate(null, "CASHIER_DR_BILL_ADD",
                Global.UNKNOWN_ID, reason);
        canModify = SysUserPaHelper.validate(null, "CASHIER_DR_BILL_MODIFY",
                Global.UNKNOWN_ID, reason);
        canDelete = SysUserPaHelper.validate(null, "CASHIER_DR_BILL_DELETE",
                Global.UNKNOWN_ID, reason);
    }

    /**
     * With an empty list and no new row being inserted there is no bill to act on, so the three
     * extra actions are switched off after the base status update.
     */
    protected void showStatus() {
        super.showStatus();
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            postAction.setEnabled(false);
        }
    }

    /**
     * Only bills whose PROGRESS code is "PG" can be edited.
     */
    protected boolean canModifyRow() {
        return masterDataSet.getString("PROGRESS").equals("PG");
    }

    /**
     * Deletion is allowed only for PROGRESS "PG" or "CN"; any other code blocks it.
     */
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        if (!progress.equals("PG") && !progress.equals("CN")) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether confirm, redo and post are enabled for the current selection. While the
     * frame has unsaved changes, all three stay false. Confirm needs PROGRESS "PG"; redo and post
     * need "CN"; each also needs the matching privilege for the row's shop.
     */
    protected void showRowStatus() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canPost = false;
        VariantHolder reason = new VariantHolder();
        BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
        if (!isModified()) {
            // With several rows selected, each flag starts true and is ANDed over every selected
            // row, so one failing row disables the action. Example: rows with PG and CN give
            // confirm false (the CN row fails) and redo and post false (the PG row fails).
            if (listTable.getSelectedRowCount() > 1) { // 如选中多条记录
                // masterLoading is raised and dataset events are turned off while the cursor walks
                // the selection, so moving rows does not trigger the usual row-change handling.
                // Both are restored in the finally block.
                boolean loading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                int row = masterDataSet.getRow();

                try {
                    int[] selected = listTable.getSelectedRows();
                    canConfirm = true;
                    canRedo = true;
                    canPost = true;

                    for (int s : selected) {
                        // Treats each selected table row index as a master dataset row index, so
                        // the list table's order must match the dataset's order.
                        masterDataSet.goToRow(s);

                        BigDecimal id = masterDataSet.getBigDecimal("SHOP_ID");
                        String p = masterDataSet.getString("PROGRESS");
                        canConfirm = canConfirm
                                && p.equals("PG")
                                && SysUserPaHelper.validate(null,
                                        "CASHIER_DR_BILL_CONFIRM", id, reason);
                        canRedo = canRedo
                                && p.equals("CN")
                                && SysUserPaHelper.validate(null,
                                        "CASHIER_DR_BILL_REDO", id, reason);
                        canPost = canPost
                                && p.equals("CN")
                                && SysUserPaHelper.validate(null,
                                        "CASHIER_DR_BILL_EXECUTE", id, reason);
                    }
                } finally {
                    // Returns to the row that was current before the loop, so the visible record
                    // does not change as a side effect of the check.
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = loading;
                }
            } else {
                canConfirm = progress.equals("PG")
                        && SysUserPaHelper.validate(null,
                                "CASHIER_DR_BILL_CONFIRM", shopId, reason);
                canRedo = progress.equals("CN")
                        && SysUserPaHelper.validate(null,
                                "CASHIER_DR_BILL_REDO", shopId, reason);
                canPost = progress.equals("CN")
                        && SysUserPaHelper.validate(null,
                                "CASHIER_DR_BILL_EXECUTE", shopId, reason);
            }
        }
        // Each action is first set to the opposite value and then to the real one. AbstractAction
        // only fires an "enabled" property change when the value differs, so this forces listeners
        // to refresh even when the state is unchanged.
        confirmAction.setEnabled(!canConfirm);
        confirmAction.setEnabled(canConfirm);
        redoAction.setEnabled(!canRedo);
        redoAction.setEnabled(canRedo);
        postAction.setEnabled(!canPost);
        postAction.setEnabled(canPost);
    }

    protected void showDetailStatus() {
        super.showDetailStatus();
    }

    /**
     * Pre-fills the filter's date range so that it covers defaultFilterDays days ending today,
     * inclusive. Each bound is set only if the filter dataset has that column.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if (defaultFilterDays > 0) {
            Calendar c = Calendar.getInstance();

            String d = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(d) != null)
                filterDataSet.setDate(d, new Date(c.getTimeInMillis()));

            // TO_DATE is set before the calendar is moved back, because both bounds share c.
            // Example: with 7 days, TO_DATE is today and FROM_DATE is today minus 6.
            d = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(d) != null) {
                c.add(Calendar.DATE, -(defaultFilterDays - 1));
                filterDataSet.setDate(d, new Date(c.getTimeInMillis()));
            }
        }
    }

    /**
     * Registers a print of the current bill, identified by "CDR", SHOP_ID and CDR_NUM. A refused
     * registration throws with the server's reason, which stops the report.
     */
    protected void prepareReport() {
        VariantHolder reason = new VariantHolder();

        if (!DocPrintHelper.register("CDR",
                masterDataSet.getBigDecimal("SHOP_ID"),
                masterDataSet.getString("CDR_NUM"), reason)) {
            throw new RuntimeException((String) reason.value);
        }
    }

    /**
     * The report property detailIndex is 1-based: a value of "1" selects detailDataSets.get(0). A
     * missing or non-numeric value makes parseInt throw.
     */
    protected Object buildReportDataSource(String reportFile) {
        int i = Integer.parseInt(ReportBuilder.getProperty("CDR", reportFile,
                "detailIndex")) - 1;
        return detailDataSets.get(i);
    }

    /**
     * Checks the three required header fields in order (shop number, cashier number, reason code)
     * and throws for the first empty one. The exception carries the field or combo box for the
     * framework to point at. These are the same three labels drawn in activeCaption colour.
     */
    protected void validateMaster(ReadWriteRow masterRow,
            ReadRow originalMasterRow) throws Exception {
        if (masterRow.getString("SHOP_NUM").length() == 0) {
            throw new ColumnRequiredException(masterRow
                    .getColumn("SHOP_NUM"), shopNumField);
        }
        if (masterRow.getString("CASHIER_NUM").length() == 0) {
            throw new ColumnRequiredException(masterRow
                    .getColumn("CASHIER_NUM"), cashierNumField);
        }
        if (masterRow.getString("CDR_RSN").length() == 0) {
            throw new ColumnRequiredException(masterRow
                    .getColumn("CDR_RSN"), reasonComboBox);
        }
    }

    /**
     * Applies only to this frame's own detail dataset. Before each throw it switches the tab pane
     * to detailPanel so the offending table cell is visible. Pay mode and currency names must be
     * non-empty; DR_VAL must be non-null, and zero passes.
     */
    protected void validateDetail(DataSet detailDataSet,
            ReadWriteRow detailRow, ReadRow originalDetailRow) throws Exception {
        if (detailDataSet == this.detailDataSet) {
            String f;

            f = "PAY_MODE_NAME";
            if (detailRow.getString(f).length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(f),
                        detailTable);
            }
            f = "CURR_NAME";
            if (detailRow.getString(f).length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(f),
                        detailTable);
            }
            f = "DR_VAL";
            if (detailRow.isNull(f)) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn(f),
                        detailTable);
            }
        }
    }

    /**
     * Runs confirm, redo or post on the remote side in the background and reloads the affected
     * rows in the hook. The selection and the current internal row are captured before the worker
     * starts. details is allocated only for multi-row selections, and that choice decides which
     * path both work and hook take.
     */
    private void executeAction(final Action action) {
        final int[] selected = listTable.getSelectedRows();
        // The internal row id, unlike the row index, identifies the record itself. The hook uses
        // it to return the cursor to the same bill afterwards.
        final long master = masterDataSet.getInternalRow();
        final long[] details = selected.length > 1 ? new long[selected.length]
                : null;
        worker.setWorker(new WireWorker.Worker() {

            public Object work() throws Throwable {
                // The remote method is picked by the action's type. An action of any other type
                // leaves the name empty, and getMethod then throws NoSuchMethodException.
                String method = "";
                if (action instanceof ConfirmAction) {
                    method = "confirm";
                } else if (action instanceof RedoAction) {
                    method = "redo";
                } else if (action instanceof PostAction) {
                    method = "post";
                }
                // Each remote method must take (Object key, VariantHolder result, VariantHolder
                // reason) and return a Boolean success flag, which the invoke calls below unbox.
                Method callMethod = CashierDrBill.class.getMethod(method,
                        Object.class, VariantHolder.class, VariantHolder.class);
                VariantHolder reason = new VariantHolder();
                VariantHolder ret = new VariantHolder();
                // A new remote stub is built on the default consumer's session for every run.
                CashierDrBill cashierDrBill = new RMIProxy(
                        Consumer.getDefaultConsumer()
                                .getSession()).newStub(CashierDrBill.class);

                // Multi-row path: for each selected row, the cursor is moved there first because
                // buildKey reads the key from the current master row. Events stay off and
                // masterLoading stays raised during the loop, as in showRowStatus.
                if (details != null) {
                    boolean loading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    Object[] result = new Object[details.length];
                    try {
                        for (int i = 0; i < details.length; i++) {
                            masterDataSet.goToRow(selected[i]);
                            // Records each row's internal id in selection order, so that result[i]
                            // and details[i] refer to the same bill in the hook.
                            details[i] = masterDataSet.getInternalRow();
                            // The result holder is re-seeded before every call with a three-slot
                            // array whose first slot is an empty TransientRecordSet, for the
                            // remote call to fill.
                            ret.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
                            if (!(Boolean) callMethod.invoke(cashierDrBill,
                                    buildKey(), ret, reason)) {
                                // Processing stops at the first row whose call returns false; the
                                // server's reason becomes the exception message.
                                throw new RemoteException((String) reason.value);
                            }
                            result[i] = ret.value;
                        }
                    } finally {
                        // Restores the original cursor, the loading flag and dataset events even
                        // when a call throws.
                        masterDataSet.goToInternalRow(master);
                        masterLoading = loading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                    return result;
                }
                // Single-row path: acts on whatever master row is current and returns its
                // record-set array directly.
                ret.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
                if (!(Boolean) callMethod.invoke(cashierDrBill, buildKey(), ret,
                        reason)) {
                    throw new RemoteException((String) reason.value);
                }
                return ret.value;
            }
        });
        worker.setHook(new WireWorker.Hook() {

            // The hook clears itself first so that later runs of the shared worker do not reuse
            // it. For a multi-row run, o is an Object[] of RecordSet[] in details order. Each
            // entry is loaded into its own bill by moving to the saved internal row, and then the
            // cursor returns to the original bill. showStatus then recomputes action states from
            // the reloaded progress codes.
            public void hook(Object o) {
                worker.setHook(null);
                if (details != null) {
                    boolean loading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < details.length; i++) {
                            masterDataSet.goToInternalRow(details[i]);
                            loadEntity(((RecordSet[]) ((Object[]) o)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(master);
                        masterLoading = loading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) o));
                }
                showStatus();
            }
        });
        worker.start();
    }

    /**
     * These shared action instances are what the menu items use and what executeAction receives;
     * its instanceof checks map them to the remote method names.
     */
    private CashierDrBillFrame.ConfirmAction confirmAction = new CashierDrBillFrame.ConfirmAction();
    private CashierDrBillFrame.RedoAction redoAction = new CashierDrBillFrame.RedoAction();
    private CashierDrBillFrame.PostAction postAction = new CashierDrBillFrame.PostAction();
    private JdbTextField postTimeField;
    private JLabel postTimeLabel;
    private JdbDatePicker fiscalDatePicker;
    private JLabel fiscalDateLabel;
    private JdbLabel acckNameLabel;
    private JdbLabel acckNumLabel;
    private JdbLabel oprNumLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JPanel basicInfoPanel;
    private JPanel footerRightPanel;
    private JPanel footerLeftPanel;
    private JdbLabel progressDescLabel;
    private JMenuItem postMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JLabel acckLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbTextField shopNameField;
    private JLabel cashierNumLabel;
    private JPanel cashierPanel;
    private JdbTextField cashierNumField;
    private JdbButton cashierFindButton;
    private JLabel cashierNameLabel;
    private JdbTextField cashierNameField;
    private JLabel reasonLabel;
    private JdbComboBox reasonComboBox;
    private JLabel synSnLabel;
    private JdbTextField synSnField;
    private JdbTextField shopNumField;
    private JPanel shopNumPanel;
    private JdbButton shopFindButton;
    private JLabel shopNameLabel;
    private JLabel cdrNumLabel;
    private JdbTextField cdrNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel shopNumLabel;
    private JPanel summaryPanel;
    private JPanel spacerPanel;

    /**
     * Builds the dataset columns, then the Swing layout. Lookup datasets must exist before the
     * columns whose pick lists reference them. Each hidden ID or code column is paired with a
     * visible number, name or description column that the UI binds to.
     */
    private void initializeComponents() throws Exception {
        effectiveCodes = new StorageDataSet();
        progressCodes = new StorageDataSet();
        reasonCodes = new StorageDataSet();
        com.borland.dx.dataset.Column column;
        // Master columns are named "TABLE.COLUMN" through setModel. Hidden columns (visible 0)
        // carry the IDs and codes that listeners and pick lists fill in.
        Column[] columns = new Column[25];
        column = new Column();
        column.setModel("CDR.SHOP_ID");
        column.setVisible(0);
        columns[0] = column;

        column = new Column();
        column.setModel("SHOP.SHOP_NUM");
        // Custom edit lets the shop selection dialog supply a value. The change listener then
        // resolves that value into SHOP_ID and SHOP_NAME, or rejects it.
        column.setCustomEditable(true);
        column
                .addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
        column
                .addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        columns[1] = column;

        column = new Column();
        column.setModel("SHOP.SHOP_NAME");
        columns[2] = column;

        column = new Column();
        column.setModel("CDR.CDR_NUM");
        columns[3] = column;

        column = new Column();
        column.setModel("CDR.DOC_DATE");
        columns[4] = column;

        column = new Column();
        column.setModel("CDR.FSCL_DATE");
        columns[5] = column;

        column = new Column();
        column.setModel("CDR.CASHIER_ID");
        column.setVisible(0);
        columns[6] = column;

        column = new Column();
        column.setModel("CASHIER.CASHIER_NUM");
        column.setCustomEditable(true);
        column
                .addColumnChangeListener(new MasterDataSetCashierNumColumnChangeListener());
        column
                .addColumnCustomEditListener(new MasterDataSetCashierNumColumnCustomEditListener());
        columns[7] = column;

        column = new Column();
        column.setModel("CASHIER.CASHIER_NAME");
        columns[8] = column;

        column = new Column();
        column.setModel("CDR.CDR_RSN");
        column.setVisible(0);
        columns[9] = column;

        column = new Column();
        column.setModel("SYS_CODE_DESC.CDR_RSN_DESC");
        // Choosing a description from reasonCodes copies that row's CODE into CDR_RSN; DESCRIPTION
        // is what the column displays. The same pattern is used for EFFECTIVE and PROGRESS below.
        column.setPickList(new PickListDescriptor(reasonCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CDR_RSN" }, "DESCRIPTION", true));
        columns[10] = column;

        column = new Column();
        column.setModel("CDR.OPR_ID");
        column.setVisible(0);
        columns[11] = column;

        column = new Column();
        column.setModel("OPR.OPR_NUM");
        columns[12] = column;

        column = new Column();
        column.setModel("OPR.OPR_NAME");
        columns[13] = column;

        column = new Column();
        column.setModel("CDR.OP_TIME");
        columns[14] = column;

        column = new Column();
        column.setModel("CDR.ACCK_ID");
        column.setVisible(0);
        columns[15] = column;

        column = new Column();
        column.setModel("ACCK.ACCK_NUM");
        columns[16] = column;

        column = new Column();
        column.setModel("ACCK.ACCK_NAME");
        columns[17] = column;

        column = new Column();
        column.setModel("CDR.POST_TIME");
        columns[18] = column;

        column = new Column();
        column.setModel("CDR.EFFECTIVE");
        column.setVisible(0);
        columns[19] = column;

        column = new Column();
        column.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        column.setPickList(new PickListDescriptor(effectiveCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        columns[20] = column;

        column = new Column();
        column.setModel("CDR.PROGRESS");
        column.setVisible(0);
        columns[21] = column;

        column = new Column();
        column.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column.setPickList(new PickListDescriptor(progressCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));
        columns[22] = column;

        column = new Column();
        column.setModel("CDR.REMARKS");
        columns[23] = column;

        column = new Column();
        column.setModel("CDR.SYN_SN");
        columns[24] = column;
        // The column definitions are set before open, so the dataset is created with these 25
        // columns.
        this.masterDataSet.setColumns(columns);
        this.masterDataSet.open();

        StorageDataSet masterDataSet = this.masterDataSet;
        payModeDataSet = new StorageDataSet();
        currencyDataSet = new StorageDataSet();
        // Detail columns: picking a payment mode name or currency name copies its ID into the
        // hidden PAY_MODE_ID or CURR_ID column, which are the detail key columns declared in
        // prepareData.
        columns = new Column[6];
        column = new Column();
        column.setModel("CDR_DTL.PAY_MODE_ID");
        column.setVisible(0);
        columns[0] = column;

        column = new Column();
        column.setModel("PAY_MODE.PAY_MODE_NAME");
        column.setPickList(new PickListDescriptor(payModeDataSet,
                new String[] { "PAY_MODE_ID" },
                new String[] { "PAY_MODE_NAME" },
                new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));
        columns[1] = column;

        column = new Column();
        column.setModel("CDR_DTL.CURR_ID");
        column.setVisible(0);
        columns[2] = column;

        column = new Column();
        column.setModel("CURR_TYPE.CURR_NAME");
        column.setPickList(new PickListDescriptor(currencyDataSet,
                new String[] { "CURR_ID" }, new String[] { "CURR_NAME" },
                new String[] { "CURR_ID" }, "CURR_NAME", true));
        columns[3] = column;

        column = new Column();
        column.setModel("CDR_DTL.DR_VAL");
        columns[4] = column;

        column = new Column();
        column.setModel("CDR_DTL.REMARKS");
        columns[5] = column;
        detailDataSet.setColumns(columns);
        detailDataSet.open();

        setTitle(DataModel.getDefault().getCaption("CDR"));
        // The GridBag layouts use 5-pixel spacer columns and rows, with components in the cells
        // between them. In the constraints below, anchor 17 is GridBagConstraints.WEST and 10 is
        // CENTER; fill 2 is HORIZONTAL, 0 is NONE and 1 is BOTH.
        GridBagLayout gbl_detailSummaryExtendedPanel = new GridBagLayout();
        gbl_detailSummaryExtendedPanel.rowHeights = new int[] { 5, 0, 5 };
        gbl_detailSummaryExtendedPanel.columnWidths = new int[] { 5, 0, 0, 5,
                0, 0, 5, 0, 0, 5, 0, 0, 5 };
        detailSummaryExtendedPanel.setLayout(gbl_detailSummaryExtendedPanel);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0.0D);
        GridBagLayout gbl_masterPanel = new GridBagLayout();
        gbl_masterPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
                5 };
        gbl_masterPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        masterPanel.setLayout(gbl_masterPanel);
        // Preferred table pane sizes are expressed in multiples of the table row height, so they
        // scale with the font.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable
                .getRowHeight() * 25, detailTable.getRowHeight() * 12));

        cdrNumLabel = new JLabel();
        cdrNumLabel.setText(DataModel.getDefault().getLabel("CDR.CDR_NUM"));
        masterPanel.add(cdrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
                0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        cdrNumField = new JdbTextField();
        cdrNumField.setDataSet(masterDataSet);
        cdrNumField.setEditable(false);
        cdrNumField.setColumnName("CDR_NUM");
        cdrNumField.setColumns(8);
        masterPanel.add(cdrNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D,
                0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel
                .setText(DataModel.getDefault().getLabel("CDR.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D,
                0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D,
                0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        fiscalDateLabel = new JLabel();
        fiscalDateLabel.setText(DataModel.getDefault().getLabel(
                "CDR.FSCL_DATE"));
        masterPanel.add(fiscalDateLabel, new GridBagConstraints(7, 0, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        fiscalDatePicker = new JdbDatePicker();
        fiscalDatePicker.setDataSet(masterDataSet);
        fiscalDatePicker.setColumnName("FSCL_DATE");
        masterPanel.add(fiscalDatePicker, new GridBagConstraints(8, 0, 1, 1,
                1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel(
                "SHOP.SHOP_NUM"));
        // The shop, cashier and reason labels get activeCaption colouring; these are the three
        // fields validateMaster requires.
        shopNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(shopNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D,
                0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        shopNumPanel = new JPanel();
        shopNumPanel.setLayout(new BorderLayout());
        masterPanel.add(shopNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D,
                0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        shopNumField = new JdbTextField();
        shopNumField.setDataSet(masterDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        shopNumPanel.add(shopNumField);

        shopFindButton = new JdbButton();
        shopFindButton.setDataSet(masterDataSet);
        shopFindButton.setColumnName("SHOP_NUM");
        shopFindButton.setMargin(new Insets(0, 0, 0, 0));
        // The icon is loaded through the class loader from a classpath resource. The cashier find
        // button uses the same image.
        shopFindButton
                .setIcon(new ImageIcon(
                        ((Object) this)
                                .getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        shopNumPanel.add(shopFindButton, BorderLayout.EAST);

        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel(
                "SHOP.SHOP_NAME"));
        masterPanel.add(shopNameLabel, new GridBagConstraints(4, 2, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        shopNameField = new JdbTextField();
        shopNameField.setDataSet(masterDataSet);
        shopNameField.setColumnName("SHOP_NAME");
        shopNameField.setEditable(false);
        // The shop name spans grid columns 5 to 8 so it lines up with the fields of the first row.
        masterPanel.add(shopNameField, new GridBagConstraints(5, 2, 4, 1,
                0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        cashierNumLabel = new JLabel();
        cashierNumLabel
                .setText(DataModel.getDefault().getLabel("CASHIER.CASHIER_NUM"));
        cashierNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(cashierNumLabel, new GridBagConstraints(1, 4, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        cashierPanel = new JPanel();
        cashierPanel.setLayout(new BorderLayout());
        masterPanel.add(cashierPanel, new GridBagConstraints(2, 4, 1, 1, 0.0D,
                0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        cashierNumField = new JdbTextField();
        cashierNumField.setDataSet(masterDataSet);
        cashierNumField.setColumnName("CASHIER_NUM");
        cashierPanel.add(cashierNumField);

        cashierFindButton = new JdbButton();
        cashierFindButton.setDataSet(masterDataSet);
        cashierFindButton.setColumnName("CASHIER_NUM");
        cashierFindButton.setMargin(new Insets(0, 0, 0, 0));
        cashierFindButton
                .setIcon(new ImageIcon(
                        ((Object) this)
                                .getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        cashierPanel.add(cashierFindButton, BorderLayout.EAST);

        cashierNameLabel = new JLabel();
        cashierNameLabel.setText(DataModel.getDefault().getLabel(
                "CASHIER.CASHIER_NAME"));
        masterPanel.add(cashierNameLabel, new GridBagConstraints(4, 4, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        cashierNameField = new JdbTextField();
        cashierNameField.setDataSet(masterDataSet);
        cashierNameField.setColumnName("CASHIER_NAME");
        cashierNameField.setEditable(false);
        masterPanel.add(cashierNameField, new GridBagConstraints(5, 4, 1, 1,
                0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        reasonLabel = new JLabel();
        reasonLabel.setForeground(SystemColor.activeCaption);
        reasonLabel.setText(DataModel.getDefault().getLabel("CDR.CDR_RSN"));
        masterPanel.add(reasonLabel, new GridBagConstraints(7, 4, 1, 1, 0.0D,
                0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        reasonComboBox = new JdbComboBox();
        reasonComboBox.setDataSet(masterDataSet);
        // Bound to the description column; the pick list defined on CDR_RSN_DESC writes the code
        // into the hidden CDR_RSN column.
        reasonComboBox.setColumnName("CDR_RSN_DESC");
        masterPanel
                .add(reasonComboBox, new GridBagConstraints(8, 4, 1, 1, 0.0D,
                        0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();
        GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
        gbl_basicInfoPanel.rowHeights = new int[] { 5, 0, 5 };
        gbl_basicInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
                0, 5 };
        basicInfoPanel.setLayout(gbl_basicInfoPanel);
        // Adds two extra tabs to the detail tab pane, basic info and remarks, beside detailPanel,
        // which validateDetail brings forward.
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                basicInfoPanel, null);

        synSnLabel = new JLabel();
        synSnLabel.setText(DataModel.getDefault().getLabel("CDR.SYN_SN"));
        basicInfoPanel.add(synSnLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
                0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        synSnField = new JdbTextField();
        synSnField.setDataSet(masterDataSet);
        synSnField.setColumnName("SYN_SN");
        synSnField.setEditable(false);
        synSnField.setColumns(8);
        basicInfoPanel.add(synSnField, new GridBagConstraints(2, 1, 1, 1, 1.0D,
                0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault()
                .getLabel("CDR.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        opTimeField.setColumns(8);
        basicInfoPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1,
                1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        postTimeLabel = new JLabel();
        postTimeLabel.setText(DataModel.getDefault().getLabel(
                "CDR.POST_TIME"));
        basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 1, 1, 1,
                0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        postTimeField = new JdbTextField();
        postTimeField.setEditable(false);
        postTimeField.setDataSet(masterDataSet);
        postTimeField.setColumnName("POST_TIME");
        postTimeField.setColumns(8);
        basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 1, 1, 1,
                1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        spacerPanel = new JPanel();
        // A full-width panel at row 9 with vertical weight 1 takes up the spare height, so the
        // fields above stay at the top.
        basicInfoPanel.add(spacerPanel, new GridBagConstraints(0, 9, 10, 1,
                0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault()
                .getCaption("CDR.REMARKS"), null, remarksPanel, null);

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem
                .setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction copies the action's name into the item's text, replacing the text just set.
        // The action constructors use the same captions, so the visible labels are unchanged.
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);

        extOpMenu.addSeparator();

        postMenuItem = new JMenuItem();
        postMenuItem.setAction(postAction);
        postMenuItem.setText(DataModel.getDefault().getCaption(
                "POST_ACCOUNT"));
        extOpMenu.add(postMenuItem);

        footerLeftPanel = new JPanel();
        formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

        // The footer shows the bill's progress description next to the operator and ACCK number
        // and name on the right.
        progressDescLabel = new JdbLabel();
        footerLeftPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");

        footerRightPanel = new JPanel();
        GridBagLayout gbl_footerRightPanel = new GridBagLayout();
        gbl_footerRightPanel.rowHeights = new int[] { 5, 0, 5 };
        gbl_footerRightPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0,
                5, 0, 5 };
        footerRightPanel.setLayout(gbl_footerRightPanel);
        formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
                0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
                0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
                0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        acckLabel = new JLabel();
        footerRightPanel.add(acckLabel, new GridBagConstraints(6, 1, 1, 1,
                0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

        acckNumLabel = new JdbLabel();
        acckNumLabel.setDataSet(masterDataSet);
        acckNumLabel.setColumnName("ACCK_NUM");
        footerRightPanel.add(acckNumLabel, new GridBagConstraints(7, 1, 1, 1,
                0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        acckNameLabel = new JdbLabel();
        footerRightPanel.add(acckNameLabel, new GridBagConstraints(9, 1, 1, 1,
                0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        acckNameLabel.setDataSet(masterDataSet);
        acckNameLabel.setColumnName("ACCK_NAME");

        summaryPanel = new JPanel();
        detailSummaryExtendedPanel.add(summaryPanel, new GridBagConstraints(8,
                1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Each of the three action classes only supplies a caption and forwards to executeAction with
     * the frame's shared instance. executeAction tells them apart by type, so the class decides
     * which remote method runs.
     */
    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(redoAction);
        }
    }

    private class PostAction extends AbstractAction {

        PostAction() {
            super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
        }

        public void actionPerformed(ActionEvent ae) {
            executeAction(postAction);
        }
    }

    /**
     * Opens the unit selection dialog for the current owner with the type string "SS;SM" and
     * context "CASHIER_DR", and returns the chosen UNIT_NUM. The picked record is cached in
     * selectedShopRecord so the change listener can use it without a server lookup. A cancelled
     * dialog returns null, which leaves the value unchanged.
     */
    private class MasterDataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet ret;
            if ((ret = SysOwnerUnitSelectDialog.select(
                    CashierDrBillFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), "SS;SM",
                    null, false, true, "CASHIER_DR")) != null) {
                selectedShopRecord = ret.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedShopRecord.getField("UNIT_NUM")
                        .getString());
                return value;
            }
            return null;
        }
    }

    /**
     * Resolves a new shop number into SHOP_ID and SHOP_NAME. An exactly empty string (not trimmed)
     * clears the shop.
     */
    private class MasterDataSetShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("SHOP_ID");
                dataSet.setAssignedNull("SHOP_NAME");
            } else {
                // The server lookup, with type "SH", runs only when no dialog pick is cached or
                // the typed number differs from it. Example: after picking S01 in the dialog, the
                // value S01 reuses the cached record, while typing S02 triggers a lookup.
                if (selectedShopRecord == null
                        || !selectedShopRecord.getField("UNIT_NUM").getString()
                                .equals(newValue.getString())) {
                    VariantHolder relationCode = new VariantHolder();
                    relationCode.value = new TransientRecordSet();
                    VariantHolder reason = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get((BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"),
                                newValue.toString(), "SH", true,
                                CashierDrBillFrame.this, relationCode, reason))
                            throw new Exception((String) reason.value);
                        selectedShopRecord = ((RecordSet) relationCode.value)
                                .getRecord(0);
                        // The value is replaced with the server's UNIT_NUM, so the stored number
                        // matches the found unit.
                        newValue.setString(selectedShopRecord.getField(
                                "UNIT_NUM").getString());
                    } catch (Exception ex) {
                        // Any lookup failure becomes a DataAwareException tied to shopNumField,
                        // which rejects the new value.
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                ex.getMessage(), column, shopNumField);
                    }
                }
                dataSet.setBigDecimal("SHOP_ID", selectedShopRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("SHOP_NAME", selectedShopRecord.getField(
                        "UNIT_NAME").getString());
                // Clears the cache after use so that a later, typed value cannot match a stale
                // dialog pick.
                selectedShopRecord = null;
            }
        }
    }

    /**
     * Opens the personnel dialog for type "EM" and returns the chosen PRSNL_NUM. Nothing is cached
     * here, so the change listener always looks the number up again.
     */
    private class MasterDataSetCashierNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet ret;
            if ((ret = SysOwnerPersonnelSelectDialog.select(
                    CashierDrBillFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), "EM",
                    null, false, false)) != null) {
                Variant value = new Variant(Variant.STRING);
                value.setString(ret.getRecord(0).getField("PRSNL_NUM")
                        .getString());
                return value;
            }
            return null;
        }
    }

    private class MasterDataSetCashierNumColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Unlike the shop listener, blank-only input is trimmed and treated as empty, which clears
         * CASHIER_ID and CASHIER_NAME.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().trim().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("CASHIER_ID");
                dataSet.setAssignedNull("CASHIER_NAME");
            } else {
                BigDecimal ownerId = (BigDecimal) Consumer
                        .getDefaultConsumer().getEnv("OWNER_ID");
                VariantHolder recordSet = new VariantHolder();
                recordSet.value = new TransientRecordSet();
                VariantHolder reason = new VariantHolder();
                try {
                    // Looks up the number as personnel type "EM" for the owner, fills CASHIER_ID
                    // and CASHIER_NAME from the first record, and normalises the typed value to
                    // the server's PRSNL_NUM. Failure rejects the value through
                    // DataAwareException.
                    if (!SysPersonnelHelper.get(ownerId, newValue.toString(),
                            "EM", true, CashierDrBillFrame.this, recordSet,
                            reason))
                        throw new Exception((String) reason.value);
                    RecordSet r = (RecordSet) recordSet.value;
                    dataSet.setBigDecimal("CASHIER_ID", r.getRecord(0)
                            .getField("PRSNL_ID").getNumber());
                    dataSet.setString("CASHIER_NAME", r.getRecord(0).getField(
                            "FULL_NAME").getString());
                    newValue.setString(r.getRecord(0).getField("PRSNL_NUM")
                            .getString());
                } catch (Exception ex) {
                    throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                            .getMessage(), column);
                }
            }
        }

    }

    /**
     * Lookup datasets created in initializeComponents and filled in prepared; the pick lists read
     * from them.
     */
    private StorageDataSet payModeDataSet;

    private StorageDataSet currencyDataSet;

    private StorageDataSet effectiveCodes;

    private StorageDataSet progressCodes;

    private StorageDataSet reasonCodes;

    /**
     * Stays at -1 unless the parameter parses in prepareData; initializeFilter only acts when it
     * is above zero.
     */
    private int defaultFilterDays = -1;

    /**
     * Handoff from the shop custom-edit dialog to the shop change listener, which clears it after
     * each successful resolve.
     */
    private Record selectedShopRecord = null;

    /**
     * Attaches pickers to the four filter conditions. Shop uses the unit dialog with type "SH" and
     * multi-select; cashier uses personnel type "EM", while operator and ACCK use "US". Several
     * picks give a String[] of numbers and one pick gives a single String. A cancelled dialog
     * returns false and leaves newValue untouched.
     */
    protected void prepareConditions() {
        String[] propertyKey = new String[] { "SHOP_NUM", "CASHIER_NUM",
                "OPR_NUM", "ACCK_NUM" };
        ConditionItemsHelper.bindPicker(conditionItems, propertyKey,
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> newValue) {
                        Object selected = null;
                        String name = item.name;
                        RecordSet ret;
                        BigDecimal ownerId = (BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID");
                        if (name.equals("SHOP_NUM")) {
                            if ((ret = SysOwnerUnitSelectDialog.select(
                                    CashierDrBillFrame.this, ownerId, "SH",
                                    null, true, true)) != null) {
                                if (ret.recordCount() > 1) {
                                    selected = new String[ret.recordCount()];
                                    for (int i = 0; i < ret.recordCount(); i++) {
                                        ((String[]) selected)[i] = ret
                                                .getRecord(i).getField(
                                                        "UNIT_NUM").getString();
                                    }
                                } else {
                                    selected = ret.getRecord(0).getField(
                                            "UNIT_NUM").getString();
                                }
                            }
                        } else if (name.equals("CASHIER_NUM")
                                || name.equals("OPR_NUM")
                                || name.equals("ACCK_NUM")) {
                            String prsType = "US";
                            if (name.equals("CASHIER_NUM"))
                                prsType = "EM";
                            if ((ret = SysOwnerPersonnelSelectDialog.select(
                                    CashierDrBillFrame.this, ownerId, prsType,
                                    null, true, false)) != null) {
                                if (ret.recordCount() > 1) {
                                    selected = new String[ret.recordCount()];
                                    for (int i = 0; i < ret.recordCount(); i++) {
                                        ((String[]) selected)[i] = ret
                                                .getRecord(i).getField(
                                                        "PRSNL_NUM").getString();
                                    }
                                } else {
                                    selected = ret.getRecord(0).getField(
                                            "PRSNL_NUM").getString();
                                }
                            }
                        }
                        if (selected != null)
                            newValue.value = selected;

                        if (selected != null)
                            return true;
                        return false;
                    }
                });
    }

}
