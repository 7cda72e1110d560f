/*
 * Shows a read-only list of receiver-side transfer-difference events backed by ReceiverTdfEvent,
 * and lets the user move the selected events through judge, check, process and close steps and
 * back again. The constructor builds the columns, menus and lookup data sets. prepareData fetches
 * code tables and a default day count, and prepared loads that array into the lookup sets by
 * position, dropping document types that do not apply. showRowStatus turns the eight actions on or
 * off from the PROGRESS, DR_DIFF_JGD and RSP_UNIT values of the selected rows. Each action goes
 * through runAction, which calls the remote entity in the worker and reloads the changed rows in
 * the worker hook, using the shared dataSet and loading flag.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.monitor.intf.ReceiverTdfEvent;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Frame over a single data set with no insert, save or delete; rows only change through the eight
 * workflow actions and the reload that follows each one.
 */
public class ReceiverTdfEventFrame extends SingleDataSetFrame {
    /**
     * Captions come from the Res bundle in this package; only the window title key is read here.
     */
    private static ResourceBundle res = ResourceBundle
            .getBundle(ReceiverTdfEventFrame.class.getPackage().getName()
                    + ".Res");
    private JMenuItem judgeMenuItem;
    private JMenuItem unJudgeMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem processMenuItem;
    private JMenuItem unProcessMenuItem;
    private JMenuItem closeMenuItem;
    private JMenuItem unCloseMenuItem;
    /**
     * The five StorageDataSet lookups are created empty in buildLayout so the pick-list columns
     * can bind to them, and are filled later in prepared.
     */
    private StorageDataSet progressCodes;
    private StorageDataSet settlementMethodCodes;
    private StorageDataSet roleAndJudgeCodes;
    private StorageDataSet rcvDocTypeCodes;
    private StorageDataSet delivDocTypeCodes;
    /**
     * A value of -1 means no day window is applied to the filter; only a positive value read in
     * prepareData enables the default JOIN_TIME range.
     */
    private int defaultDays = -1;

    /**
     * buildLayout must run before pack so the table pane's preferred size and menu items exist
     * when the window is sized.
     */
    public ReceiverTdfEventFrame() {
        buildLayout();
        pack();
    }

    @Override
    protected void initializeFilter(DataSet filterDs) {
        // With defaultDays = 7, TO_DATE becomes now and FROM_DATE becomes now minus 6 days, so the
        // window covers 7 calendar days including today. Each bound is set only if the filter data
        // set has that column, and FROM_DATE is still computed from now when TO_DATE is absent.
        if (defaultDays > 0) {
            Calendar self = Calendar.getInstance();
            String name = "JOIN_TIME#TO_DATE";
            if (filterDs.hasColumn(name) != null) {
                filterDs.setTimestamp(name, self.getTimeInMillis());
            }
            name = "JOIN_TIME#FROM_DATE";
            if (filterDs.hasColumn(name) != null) {
                // The Calendar was set to now before the TO_DATE write, so subtracting defaultDays
                // - 1 days is counted from the current moment.
                self.add(Calendar.DATE, -(defaultDays - 1));
                filterDs.setTimestamp(name, self.getTimeInMillis());
            }
        }
    }

    /**
     * These action instances are created by field initializers, which run before the constructor
     * body calls buildLayout, so the menu items there can bind to them. runAction tells them apart
     * with instanceof.
     */
    JudgeAction judgeAction = new JudgeAction();
    UnJudgeAction unJudgeAction = new UnJudgeAction();
    CheckAction checkAction = new CheckAction();
    UnCheckAction unCheckAction = new UnCheckAction();
    ProcessAction processAction = new ProcessAction();
    UnProcessAction unProcessAction = new UnProcessAction();
    CloseAction closeAction = new CloseAction();
    UnCloseAction unCloseAction = new UnCloseAction();

    /**
     * Sets the entity class and the three-column key, then fetches the code tables and the filter
     * day default.
     */
    @Override
    protected Object prepareData() throws Exception {
        entityClass = ReceiverTdfEvent.class;
        keyColumns = new String[] { "RCV_UNIT_ID", "RCV_DOC_TYPE",
                "RCV_DOC_NUM" };
        uniqueColumns = new String[] { "RCV_UNIT_ID", "RCV_DOC_TYPE",
                "RCV_DOC_NUM" };

        // The order of this array is a contract: prepared casts index 0 to settlement methods, 1
        // to progress, 2 to roles and judgments, and 3 to document types, which it loads twice.
        Object[] datas = new Object[] {
                SysCodeHelper.getRecordSet("TDF_STL_MTHD"),
                SysCodeHelper.getRecordSet("TDF_EVT_PROG"),
                SysCodeHelper.getRecordSet("DR_ROLE"),
                SysCodeHelper.getRecordSet("DOC_TYPE")// 单据类型
        };

        // new Integer throws on a null or non-numeric parameter value; the exception is swallowed,
        // so defaultDays keeps -1 and initializeFilter sets no dates.
        try {
            defaultDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }

        return datas;
    }

    /**
     * Unpacks the array built in prepareData into the lookup data sets, then trims both
     * document-type copies down to the types each side may carry.
     */
    @Override
    protected void prepared(Object datas) throws Exception {
        Object[] data = (Object[]) datas;

        DataSetHelper.loadFromRecordSet(settlementMethodCodes,
                (RecordSet) data[0]);
        DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) data[1]);
        DataSetHelper.loadFromRecordSet(roleAndJudgeCodes, (RecordSet) data[2]);

        DataSetHelper.loadFromRecordSet(rcvDocTypeCodes, (RecordSet) data[3]);
        // Deleting the current row moves the following rows up one place, so i is decremented to
        // look at the same index again. For example, with rows PUC, XYZ, PUO, XYZ is deleted at i
        // = 1, i goes back to 0, the loop raises it to 1 again, and that index now holds PUO.
        for (int i = 0; i < rcvDocTypeCodes.rowCount(); i++) {
            rcvDocTypeCodes.goToRow(i);
            String docType = rcvDocTypeCodes.getString("CODE");
            // A row is kept when its code is blank, equals PUC, PUO or SRC exactly, or ends with
            // one of the listed suffixes; every other row is removed. A code such as ABCMAV is
            // kept because only the ending is compared.
            if (docType.trim().length() > 0 // 非空白并且不是以下所列单据类型之一的均过滤掉
                    && !docType.equals("PUC")
                    && !docType.equals("PUO")
                    && !docType.equals("SRC")
                    && !docType.endsWith("CPE") &&
                    !docType.endsWith("IBC") &&
                    !docType.endsWith("IBO") &&
                    !docType.endsWith("IRC") &&
                    !docType.endsWith("TFN") &&
                    !docType.endsWith("MAV") &&
                    !docType.endsWith("MRN"))
            {
                rcvDocTypeCodes.deleteRow();
                rcvDocTypeCodes.post();
                i--;
            }
        }
        // The same document-type record set is loaded a second time into a separate data set, so
        // the deletions above do not affect this copy.
        DataSetHelper.loadFromRecordSet(delivDocTypeCodes, (RecordSet) data[3]);
        for (int i = 0; i < delivDocTypeCodes.rowCount(); i++) {
            delivDocTypeCodes.goToRow(i);
            String docType = delivDocTypeCodes.getString("CODE");
            // The delivering side keeps blank codes, the exact codes SLC, SLO and PRC, and codes
            // ending in the suffixes listed, which differ from the receiving list.
            if (docType.trim().length() > 0 && // 非空白并且不是以下所列单据类型之一的均过滤掉
                    !docType.equals("SLC")
                    && !docType.equals("SLO")
                    && !docType.equals("PRC")
                    && !docType.endsWith("CPR") &&
                    !docType.endsWith("IBC") &&
                    !docType.endsWith("IBO") &&
                    !docType.endsWith("IRC") &&
                    !docType.endsWith("TFN") &&
                    !docType.endsWith("MRQ") &&
                    !docType.endsWith("MGB"))
            {
                delivDocTypeCodes.deleteRow();
                delivDocTypeCodes.post();
                i--;
            }
        }
    }

    /**
     * Only viewing is governed by a privilege check; insert, modify and delete are always off,
     * matching the buttons hidden in buildLayout.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder owner = new VariantHolder();
        canView = SysUserPaHelper.validate(null,
                "RECEIVER_TDF_EVENT_VIEW", Global.UNKNOWN_ID, owner);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * Works out which of the eight workflow actions may be enabled. The current row's values are
     * read first, and every flag stays false while the frame reports unsaved changes.
     */
    @Override
    protected void showRowStatus() {
        String progress = dataSet.getString("PROGRESS");
        String drDiffJgd = dataSet.getString("DR_DIFF_JGD");
        String rspUnit = dataSet.getString("RSP_UNIT");

        boolean judgeBtnStatus = false;
        boolean unJudgeBtnStatus = false;
        boolean checkBtnStatus = false;
        boolean unCheckBtnStatus = false;
        boolean processBtnStatus = false;
        boolean unProcessBtnStatus = false;
        boolean closeBtnStatus = false;
        boolean unCloseBtnStatus = false;

        VariantHolder owner = new VariantHolder();

        // With more than one row selected, each flag starts true and is ANDed across all selected
        // rows, so an action is enabled only when every selected row qualifies and the privilege
        // check passes.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                // Walking the selected rows moves the cursor, so data-set events are switched off
                // and loading is set to stop row-change handlers from reacting. The finally block
                // restores the original row, events and flag even if a check throws.
                boolean oldLoading = loading;

                loading = true;
                dataSet.enableDataSetEvents(false);

                int oldRow = dataSet.getRow();
                try {
                    int[] selectRows = listTable.getSelectedRows();

                    // 判责
                    judgeBtnStatus = true;
                    // 撤销判责
                    unJudgeBtnStatus = true;
                    // 验收
                    checkBtnStatus = true;
                    // 取消验收
                    unCheckBtnStatus = true;
                    // 处理
                    processBtnStatus = true;
                    // 取消处理
                    unProcessBtnStatus = true;
                    // 结案/撤销结案
                    closeBtnStatus = true;
                    unCloseBtnStatus = true;

                    // Because of short-circuit evaluation, once a flag turns false for one row,
                    // later rows no longer call the privilege check for it. For example, with one
                    // PG row and one JD row selected, judge fails on the JD row and unjudge fails
                    // on the PG row, so both end up off.
                    for (int row : selectRows) {
                        dataSet.goToRow(row);

                        String evtProgress = dataSet.getString("PROGRESS");

                        String evtDrDiffJgd = dataSet
                                .getString("DR_DIFF_JGD");

                        String evtRspUnit = dataSet.getString("RSP_UNIT");
                        // 判责
                        judgeBtnStatus = judgeBtnStatus
                                && evtProgress.equals("PG")
                                && (evtDrDiffJgd == null
                                        || evtDrDiffJgd.equals("R"))
                                && SysUserPaHelper.validate(null,
                                        "RECEIVER_TDF_EVENT_JUDGE", null,
                                        owner);
                        // 撤销判责
                        unJudgeBtnStatus = unJudgeBtnStatus
                                && evtProgress.equals("JD")
                                && (evtDrDiffJgd == null
                                        || evtDrDiffJgd.equals("R"))
                                && SysUserPaHelper.validate(null,
                                        "RECEIVER_TDF_EVENT_UNJUDGE",
                                        null, owner);

                        // 验收
                        checkBtnStatus = checkBtnStatus
                                && ((evtProgress.equals("JD") && (evtDrDiffJgd == null
                                || evtDrDiffJgd.equals("R")))
                                || evtProgress.equals("DK")) && SysUserPaHelper
                                        .validate(null,
                                                "RECEIVER_TDF_EVENT_CHECK",
                                                null, owner);
                        // 取消验收
                        unCheckBtnStatus = unCheckBtnStatus
                                && ((evtProgress.equals("CK") && (evtDrDiffJgd == null
                                || evtDrDiffJgd.equals("R")))
                                || evtProgress.equals("RK")) && SysUserPaHelper
                                        .validate(null,
                                                "RECEIVER_TDF_EVENT_UNCHECK",
                                                null, owner);
                        // 处理
                        processBtnStatus = processBtnStatus
                                && evtProgress.equals("CK")
                                && evtRspUnit.equals("R");
                        // 取消处理
                        unProcessBtnStatus = unProcessBtnStatus
                                && evtProgress.equals("PR")
                                && evtRspUnit.equals("R");

                        // 结案
                        closeBtnStatus = closeBtnStatus
                                && evtProgress.equals("PR")
                                && evtRspUnit.equals("R")
                                && SysUserPaHelper.validate(null,
                                        "RECEIVER_TDF_EVENT_CLOSE", null,
                                        owner);
                        // 撤销结案
                        unCloseBtnStatus = unCloseBtnStatus
                                && evtProgress.equals("CL")
                                && evtRspUnit.equals("R")
                                && SysUserPaHelper.validate(null,
                                        "RECEIVER_TDF_EVENT_UNCLOSE",
                                        null, owner);
                    }

                } finally {
                    dataSet.goToRow(oldRow);

                    dataSet.enableDataSetEvents(true);
                    loading = oldLoading;
                }

            } else {

                // 判责
                judgeBtnStatus = progress.equals("PG")
                        && (drDiffJgd == null || drDiffJgd.equals("R"))
                        && SysUserPaHelper.validate(null,
                                "RECEIVER_TDF_EVENT_JUDGE", null, owner);
                // 撤销判责
                unJudgeBtnStatus = progress.equals("JD")
                        && (drDiffJgd == null || drDiffJgd.equals("R"))
                        && SysUserPaHelper.validate(null,
                                "RECEIVER_TDF_EVENT_UNJUDGE", null, owner);
                // 验收
                checkBtnStatus = ((progress.equals("JD") && (drDiffJgd == null
                        || drDiffJgd.equals("R")))
                        || progress.equals("DK")) && SysUserPaHelper
                                .validate(null,
                                        "RECEIVER_TDF_EVENT_CHECK", null,
                                        owner);
                // 取消验收
                unCheckBtnStatus = ((progress.equals("CK") && (drDiffJgd == null
                        || drDiffJgd.equals("R")))
                        || progress.equals("RK")) && SysUserPaHelper
                                .validate(null,
                                        "RECEIVER_TDF_EVENT_UNCHECK",
                                        null, owner);
                // 处理
                processBtnStatus = progress.equals("CK")
                        && rspUnit.equals("R");

                // Reverse-process is the mirror of process: it requires PR rather than CK, with
                // the same RSP_UNIT condition.
                unProcessBtnStatus = progress.equals("PR")
                        && rspUnit.equals("R");

                // 结案
                closeBtnStatus = progress.equals("PR")
                        && rspUnit.equals("R")
                        && SysUserPaHelper.validate(null,
                                "RECEIVER_TDF_EVENT_CLOSE", null, owner);
                // 撤销结案
                unCloseBtnStatus = progress.equals("CL")
                        && rspUnit.equals("R")
                        && SysUserPaHelper.validate(null,
                                "RECEIVER_TDF_EVENT_UNCLOSE", null, owner);
                dataSet.goToRow(dataSet.getRow());
            }
        }

        // AbstractAction fires a property change only when the enabled value actually changes.
        // Setting the opposite value first and then the real one guarantees listeners see at least
        // one event that ends in the computed state.
        judgeAction.setEnabled(!judgeBtnStatus);
        judgeAction.setEnabled(judgeBtnStatus);

        unJudgeAction.setEnabled(!unJudgeBtnStatus);
        unJudgeAction.setEnabled(unJudgeBtnStatus);

        checkAction.setEnabled(!checkBtnStatus);
        checkAction.setEnabled(checkBtnStatus);

        unCheckAction.setEnabled(!unCheckBtnStatus);
        unCheckAction.setEnabled(unCheckBtnStatus);

        processAction.setEnabled(!processBtnStatus);
        processAction.setEnabled(processBtnStatus);

        unProcessAction.setEnabled(!unProcessBtnStatus);
        unProcessAction.setEnabled(unProcessBtnStatus);

        closeAction.setEnabled(!closeBtnStatus);
        closeAction.setEnabled(closeBtnStatus);

        unCloseAction.setEnabled(!unCloseBtnStatus);
        unCloseAction.setEnabled(unCloseBtnStatus);

    }

    /**
     * Attaches a picker to eight filter conditions. Unit and warehouse items open a unit selector,
     * and people items open a personnel selector.
     */
    @Override
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "DELIV_UNIT_NUM", "RCV_UNIT_NUM",
                "DELIV_WAREH_NUM", "RCV_WAREH_NUM",
                "DELIV_CHKR_NUM", "RCV_CHKR_NUM", "HDLR_NUM",
                "CLSR_NUM" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem item,
                    VariantHolder<Object> newValue) {
                Object value = null;

                // The four unit-type conditions share one dialog. Only the two warehouse items
                // pass WH as the second argument; the others pass null.
                if (item.name.equals("DELIV_UNIT_NUM")
                        || item.name.equals("RCV_UNIT_NUM")
                        || item.name.equals("DELIV_WAREH_NUM")
                        || item.name.equals("RCV_WAREH_NUM")) {
                    RecordSet rs = SysUnitSelectDialog
                            .select(
                                    ReceiverTdfEventFrame.this,
                                    item.name.equals("DELIV_WAREH_NUM")
                                            || item.name
                                                    .equals("RCV_WAREH_NUM") ? "WH"
                                            : null, null, true, true);

                    // A null result means nothing was picked, so value stays null and the method
                    // returns false. More than one record becomes a String array of UNIT_NUM
                    // values, and exactly one becomes a plain String.
                    if (rs != null) {
                        if (rs.recordCount() > 1) {
                            value = new String[rs.recordCount()];

                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) value)[i] = rs
                                        .getRecord(i)
                                        .getField("UNIT_NUM")
                                        .getString();
                            }
                        } else {
                            value = rs
                                    .getRecord(0)
                                    .getField("UNIT_NUM")
                                    .getString();
                        }
                    }
                } else if (item.name.equals("DELIV_CHKR_NUM")
                        || item.name.equals("RCV_CHKR_NUM")
                        || item.name.equals("HDLR_NUM")
                        || item.name.equals("CLSR_NUM")) {
                    // Personnel are chosen for the OWNER_ID taken from the default consumer's
                    // environment, with EM as the third argument. The results are mapped from
                    // PRSNL_NUM the same way as the units above.
                    RecordSet rs = SysOwnerPersonnelSelectDialog.select(
                            ReceiverTdfEventFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null,
                            true, true);

                    if (rs != null) {
                        if (rs.recordCount() > 1) {
                            value = new String[rs.recordCount()];

                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) value)[i] = rs
                                        .getRecord(i)
                                        .getField("PRSNL_NUM")
                                        .getString();
                            }
                        } else {
                            value = rs
                                    .getRecord(0)
                                    .getField("PRSNL_NUM")
                                    .getString();
                        }
                    }
                }

                // The condition's value is replaced only when something was chosen, and the
                // boolean tells the caller whether the value changed.
                if (value != null) {
                    newValue.value = value;
                }
                return value != null;
            }
        });
    }

    /**
     * Runs one workflow step on the selected rows. Judge and process first collect extra
     * parameters in a dialog, and cancelling it aborts before any remote call is made.
     */
    private void runAction(final Action action) {
        final HashMap params = new HashMap();

        if (action instanceof JudgeAction) {
            if (!TdfEventJudgeDialog.judge(this, params)) {
                return;
            }
        } else if (action instanceof ProcessAction) {
            if (!TdfEventProcessDialog.judge(this, params)) {
                return;
            }
        }

        // These values are captured before the worker starts. modifiedRows is allocated only when
        // more than one row is selected, and it being null is how the work and hook code tell
        // single-row mode from multi-row mode.
        final int[] selectRows = listTable.getSelectedRows();
        // The internal row id is recorded, not the row index, so both the worker and the hook can
        // return to the same record with goToInternalRow.
        final long currentRow = dataSet.getInternalRow();
        final long[] modifiedRows = selectRows.length > 1 ? new long[selectRows.length]
                : null;

        // The worker maps the action instance to a ReceiverTdfEvent method name, then calls it
        // once per row through a stub from RMIProxy on the default consumer's session.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String method = "";

                if (action instanceof JudgeAction) {
                    method = "judge";
                } else if (action instanceof UnJudgeAction) {
                    method = "unjudge";
                } else if (action instanceof CheckAction) {
                    method = "check";
                } else if (action instanceof UnCheckAction) {
                    method = "uncheck";
                } else if (action instanceof ProcessAction) {
                    method = "process";
                } else if (action instanceof UnProcessAction) {
                    method = "reverseProcess";
                } else if (action instanceof CloseAction) {
                    method = "close";
                } else if (action instanceof UnCloseAction) {
                    method = "unclose";
                }

                Object result = null;
                Method m = null;
                // judge and process take the params map as an extra second argument, so reflection
                // looks up the four-parameter signature for them and the three-parameter one for
                // the rest.
                if (method.equals("judge")
                        || method.equals("process")) {
                    m = ReceiverTdfEvent.class.getMethod(method, Object.class,
                            Object.class, VariantHolder.class,
                            VariantHolder.class);
                } else {
                    m = ReceiverTdfEvent.class.getMethod(method, Object.class,
                            VariantHolder.class, VariantHolder.class);
                }
                VariantHolder error = new VariantHolder();
                VariantHolder value = new VariantHolder();
                ReceiverTdfEvent rte = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(ReceiverTdfEvent.class);

                // In multi-row mode the rows are visited in selection order, and buildKey is
                // evaluated after goToRow, so each call uses the key of the row currently
                // positioned. The internal id of each row is stored at the same index as its
                // result.
                if (modifiedRows != null) {
                    boolean oldLoading = loading;

                    loading = true;
                    dataSet.enableDataSetEvents(false);

                    Object[] objs = new Object[modifiedRows.length];

                    try {
                        for (int i = 0; i < modifiedRows.length; i++) {
                            dataSet.goToRow(selectRows[i]);

                            modifiedRows[i] = dataSet.getInternalRow();

                            // A fresh TransientRecordSet is placed in the holder for each call, so
                            // each row gets its own result object rather than sharing one.
                            value.value = new TransientRecordSet();
                            if (method.equals("judge")
                                    || method.equals("process")) {
                                boolean flag = (Boolean) m.invoke(rte,
                                        buildKey(), params, value, error);

                                // A false return turns the message in the error holder into a
                                // RemoteException. This ends the loop at that row, so objs is
                                // never returned for a partly completed batch.
                                if (!flag) {
                                    throw new RemoteException(
                                            (String) error.value);
                                }
                            } else {
                                boolean flag = (Boolean) m.invoke(rte,
                                        buildKey(), value, error);

                                if (!flag) {
                                    throw new RemoteException(
                                            (String) error.value);
                                }
                            }
                            objs[i] = value.value;
                        }

                        return objs;
                    } finally {
                        // However the loop ends, the cursor goes back to the row that was current
                        // when the action started, and events and the loading flag are restored.
                        dataSet.goToInternalRow(currentRow);

                        loading = oldLoading;
                        dataSet.enableDataSetEvents(true);
                    }
                } else {
                    // In single-row mode buildKey is taken from the current row, and the result
                    // record set is returned as is instead of inside an array.
                    value.value = new TransientRecordSet();
                    if (method.equals("judge")
                            || method.equals("process")) {
                        boolean flag = (Boolean) m.invoke(rte, buildKey(),
                                params, value, error);

                        if (!flag) {
                            throw new RemoteException((String) error.value);
                        }
                    } else {
                        boolean flag = (Boolean) m.invoke(rte, buildKey(),
                                value, error);

                        if (!flag) {
                            throw new RemoteException((String) error.value);
                        }
                    }

                    result = value.value;
                }

                return result;
            }
        });

        // The hook clears itself first so it does not run again for a later task on the shared
        // worker. It then loads each returned record set into its row using the internal ids saved
        // in work.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);

                if (modifiedRows != null) {
                    boolean oldLoading = loading;

                    loading = true;
                    dataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < modifiedRows.length; i++) {
                            // Result index i matches modifiedRows index i because both were filled
                            // in the same loop in work.
                            dataSet.goToInternalRow(modifiedRows[i]);

                            loadEntity((RecordSet) ((Object[]) result)[i]);
                        }
                    } finally {
                        dataSet.goToInternalRow(currentRow);

                        loading = oldLoading;
                        dataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet) result);
                }

                // After the reload the frame is marked unmodified and the status is refreshed.
                // That lets showRowStatus recompute the action flags, which stay off while the
                // frame counts as modified.
                setModified(false);
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Builds the lookup data sets, the grid columns, the extra menu and the toolbar. It is called
     * once from the constructor.
     */
    private void buildLayout() {
        // The lookup sets must exist before the pick-list descriptors below reference them; they
        // stay empty until prepared fills them.
        settlementMethodCodes = new StorageDataSet();
        progressCodes = new StorageDataSet();
        roleAndJudgeCodes = new StorageDataSet();
        rcvDocTypeCodes = new StorageDataSet();
        delivDocTypeCodes = new StorageDataSet();

        //发货单位流水号
        Column delivUnitIdColumn = new Column();
        // Columns with setVisible(0) hold raw ids or codes that the code needs, such as
        // RCV_UNIT_ID for the double-click lookup, without showing them in the grid.
        delivUnitIdColumn.setModel("TRAN_DIFF_EVT.DELIV_UNIT_ID");
        delivUnitIdColumn.setVisible(0);

        //发货单位编码
        Column delivUnitNumColumn = new Column();
        delivUnitNumColumn.setModel("DELIV_UNIT.DELIV_UNIT_NUM");

        //发货单位名称
        Column delivUnitNameColumn = new Column();
        delivUnitNameColumn.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

        //发货单据类型
        Column delivDocTypeColumn = new Column();
        delivDocTypeColumn.setVisible(0);
        delivDocTypeColumn
                .setModel("TRAN_DIFF_EVT.DELIV_DOC_TYPE");

        Column delivDocTypeDescColumn = new Column();
        // The pick list matches the hidden DELIV_DOC_TYPE value against CODE in delivDocTypeCodes
        // and shows the matching DESCRIPTION, so a type removed in prepared has no text to
        // display.
        delivDocTypeDescColumn.setPickList(new PickListDescriptor(
                delivDocTypeCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "DELIV_DOC_TYPE" }, "DESCRIPTION",
                true));
        delivDocTypeDescColumn.setModel("SYS_CODE_DESC.DELIV_DOC_TYPE_DESC");

        //发货单据编号
        Column delivDocNumColumn = new Column();
        delivDocNumColumn.setModel("TRAN_DIFF_EVT.DELIV_DOC_NUM");

        //接收单位流水号
        Column rcvUnitIdColumn = new Column();
        rcvUnitIdColumn.setModel("TRAN_DIFF_EVT.RCV_UNIT_ID");
        rcvUnitIdColumn.setVisible(0);

        //接收单位编码
        Column rcvUnitNumColumn = new Column();
        rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");

        //接收单位名称
        Column rcvUnitNameColumn = new Column();
        rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");

        //接收单据类型
        Column rcvDocTypeColumn = new Column();
        rcvDocTypeColumn.setVisible(0);
        rcvDocTypeColumn.setModel("TRAN_DIFF_EVT.RCV_DOC_TYPE");

        Column rcvDocTypeDescColumn = new Column();
        rcvDocTypeDescColumn.setPickList(new PickListDescriptor(rcvDocTypeCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RCV_DOC_TYPE" }, "DESCRIPTION", true));
        rcvDocTypeDescColumn.setModel("SYS_CODE_DESC.RCV_DOC_TYPE_DESC");

        //接收单据编号
        Column rcvDocNumColumn = new Column();
        rcvDocNumColumn.setModel("TRAN_DIFF_EVT.RCV_DOC_NUM");

        //发货仓库流水号
        Column delivWarehIdColumn = new Column();
        delivWarehIdColumn.setModel("TRAN_DIFF_EVT.DELIV_WAREH_ID");
        delivWarehIdColumn.setVisible(0);

        //发货仓库编码
        Column delivWarehNumColumn = new Column();
        delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        //发货仓库名称
        Column delivWarehNameColumn = new Column();
        delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        //接收仓库流水号
        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setModel("TRAN_DIFF_EVT.RCV_WAREH_ID");
        rcvWarehIdColumn.setVisible(0);

        //接收仓库编码
        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

        //接收仓库名称
        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

        //发货总量
        Column ttlDelivQtyColumn = new Column();
        ttlDelivQtyColumn
                .setModel("TRAN_DIFF_EVT.TTL_DELIV_QTY");

        //接收总量
        Column ttlRcvQtyColumn = new Column();
        ttlRcvQtyColumn.setModel("TRAN_DIFF_EVT.TTL_RCV_QTY");

        //反串责任
        Column drDiffJgdColumn = new Column();
        drDiffJgdColumn.setVisible(0);
        drDiffJgdColumn.setModel("TRAN_DIFF_EVT.DR_DIFF_JGD");

        Column drDiffJgdDescColumn = new Column();
        // DR_DIFF_JGD and RSP_UNIT both resolve their descriptions from the same roleAndJudgeCodes
        // set, which is loaded from DR_ROLE.
        drDiffJgdDescColumn.setPickList(new PickListDescriptor(
                roleAndJudgeCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
        drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

        //当事方
        Column rspUnitColumn = new Column();
        rspUnitColumn.setVisible(0);
        rspUnitColumn.setModel("TRAN_DIFF_EVT.RSP_UNIT");

        Column rspUnitDescColumn = new Column();
        rspUnitDescColumn.setPickList(new PickListDescriptor(roleAndJudgeCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RSP_UNIT" }, "DESCRIPTION", true));
        rspUnitDescColumn.setModel("SYS_CODE_DESC.RSP_UNIT_DESC");

        //调拨差额结算方式
        Column tdfStlMthdColumn = new Column();
        tdfStlMthdColumn.setModel("TRAN_DIFF_EVT.TDF_STL_MTHD");
        tdfStlMthdColumn.setVisible(0);

        Column tdfStlMthdDescColumn = new Column();
        tdfStlMthdDescColumn.setPickList(new PickListDescriptor(
                settlementMethodCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "TDF_STL_MTHD" }, "DESCRIPTION", true));
        tdfStlMthdDescColumn.setModel("SYS_CODE_DESC.TDF_STL_MTHD_DESC");

        //调拨差异加入时间
        Column joinTimeColumn = new Column();
        joinTimeColumn.setModel("TRAN_DIFF_EVT.JOIN_TIME");

        //调拨差异处理进度
        Column progressColumn = new Column();
        progressColumn.setModel("TRAN_DIFF_EVT.PROGRESS");
        progressColumn.setVisible(0);

        Column progressDescColumn = new Column();
        progressDescColumn.setPickList(new PickListDescriptor(progressCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));

        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        //发货验收员流水号
        Column delivChkrIdColumn = new Column();
        delivChkrIdColumn.setModel("TRAN_DIFF_EVT.DELIV_CHKR_ID");
        delivChkrIdColumn.setVisible(0);

        //发货验收员编码
        Column delivChkrNumColumn = new Column();
        delivChkrNumColumn.setModel("DELIV_CHKR.DELIV_CHKR_NUM");

        //发货验收员名称
        Column delivChkrNameColumn = new Column();
        delivChkrNameColumn.setModel("DELIV_CHKR.DELIV_CHKR_NAME");

        //发货验收时间
        Column delivChkTimeColumn = new Column();
        delivChkTimeColumn.setModel("TRAN_DIFF_EVT.DELIV_CHK_TIME");

        //接收验收员流水号
        Column rcvChkrIdColumn = new Column();
        rcvChkrIdColumn.setModel("TRAN_DIFF_EVT.RCV_CHKR_ID");
        rcvChkrIdColumn.setVisible(0);

        //接收验收员编码
        Column rcvChkrNumColumn = new Column();
        rcvChkrNumColumn.setModel("RCV_CHKR.RCV_CHKR_NUM");

        //接收验收员名称
        Column rcvChkrNameColumn = new Column();
        rcvChkrNameColumn.setModel("RCV_CHKR.RCV_CHKR_NAME");

        //接收验收时间
        Column rcvChkTimeColumn = new Column();
        rcvChkTimeColumn.setModel("TRAN_DIFF_EVT.RCV_CHK_TIME");

        //处理员流水号
        Column hdlrIdColumn = new Column();
        hdlrIdColumn.setModel("TRAN_DIFF_EVT.HDLR_ID");
        hdlrIdColumn.setVisible(0);

        //处理员编码
        Column hdlrNumColumn = new Column();
        hdlrNumColumn.setModel("HDLR.HDLR_NUM");

        //处理员名称
        Column hdlrNameColumn = new Column();
        hdlrNameColumn.setModel("HDLR.HDLR_NAME");

        //处理时间
        Column hdlTimeColumn = new Column();
        hdlTimeColumn.setModel("TRAN_DIFF_EVT.HDL_TIME");

        //结案人流水号
        Column clsrIdColumn = new Column();
        clsrIdColumn.setModel("TRAN_DIFF_EVT.CLSR_ID");
        clsrIdColumn.setVisible(0);

        //结案人编码
        Column clsrNumColumn = new Column();
        clsrNumColumn.setModel("CLSR.CLSR_NUM");

        //结案人名称
        Column clsrNameColumn = new Column();
        clsrNameColumn.setModel("CLSR.CLSR_NAME");

        //结案日期
        Column clsDateColumn = new Column();
        clsDateColumn.setModel("TRAN_DIFF_EVT.CLS_DATE");

        //备注
        Column remarksColumn = new Column();
        remarksColumn.setModel("TRAN_DIFF_EVT.REMARKS");

        // The order of this array is the order in which the columns are added to the grid's data
        // set.
        dataSet.setColumns(new Column[] { delivUnitIdColumn,
                delivUnitNumColumn, delivUnitNameColumn, delivDocTypeColumn,
                delivDocTypeDescColumn, delivDocNumColumn, rcvUnitIdColumn,
                rcvUnitNumColumn, rcvUnitNameColumn, rcvDocTypeColumn,
                rcvDocTypeDescColumn, rcvDocNumColumn, delivWarehIdColumn,
                delivWarehNumColumn, delivWarehNameColumn, rcvWarehIdColumn,
                rcvWarehNumColumn, rcvWarehNameColumn, ttlDelivQtyColumn,
                ttlRcvQtyColumn, drDiffJgdColumn, drDiffJgdDescColumn,
                rspUnitColumn, rspUnitDescColumn, tdfStlMthdColumn,
                tdfStlMthdDescColumn, joinTimeColumn, progressColumn,
                progressDescColumn, delivChkrIdColumn, delivChkrNumColumn,
                delivChkrNameColumn, delivChkTimeColumn, rcvChkrIdColumn,
                rcvChkrNumColumn, rcvChkrNameColumn, rcvChkTimeColumn,
                hdlrIdColumn, hdlrNumColumn, hdlrNameColumn, hdlTimeColumn,
                clsrIdColumn, clsrNumColumn, clsrNameColumn, clsDateColumn,
                remarksColumn });

        dataSet.open();

        setTitle(res.getString("RECEIVER_TRAN_DIFF_EVT"));

        // The preferred size is measured in row heights: with a row height of 20 the pane asks for
        // 700 by 300 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 35, listTable.getRowHeight() * 15));

        // A double click on a row opens the receiving document.
        listTable.addMouseListener(new ThisListTableMouseListener());

        // JMenuItem.setAction takes the item's text from the action's name, so each action's
        // caption is what finally shows in the menu.
        judgeMenuItem = new JMenuItem();
        judgeMenuItem.setText(DataModel.getDefault().getCaption("JUDGE"));
        judgeMenuItem.setAction(judgeAction);
        extOpMenu.add(judgeMenuItem);

        unJudgeMenuItem = new JMenuItem();
        // The reverse caption fills the REVERSE_ACTION pattern with the JUDGE caption as its first
        // argument; unprocess and unclose use the same pattern.
        unJudgeMenuItem.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("REVERSE_ACTION"), DataModel.getDefault()
                .getCaption("JUDGE")));

        unJudgeMenuItem.setAction(unJudgeAction);
        extOpMenu.add(unJudgeMenuItem);

        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));

        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault()
                .getCaption("UNCHECK"));

        uncheckMenuItem.setAction(unCheckAction);
        extOpMenu.add(uncheckMenuItem);

        extOpMenu.addSeparator();

        processMenuItem = new JMenuItem();
        processMenuItem.setText(DataModel.getDefault().getCaption(
                "PROCESS"));

        processMenuItem.setAction(processAction);
        extOpMenu.add(processMenuItem);

        unProcessMenuItem = new JMenuItem();
        unProcessMenuItem.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("REVERSE_ACTION"), DataModel.getDefault()
                .getCaption("PROCESS")));

        unProcessMenuItem.setAction(unProcessAction);
        extOpMenu.add(unProcessMenuItem);

        extOpMenu.addSeparator();

        closeMenuItem = new JMenuItem();
        closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));

        closeMenuItem.setAction(closeAction);
        extOpMenu.add(closeMenuItem);

        unCloseMenuItem = new JMenuItem();
        unCloseMenuItem.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("REVERSE_ACTION"), DataModel.getDefault()
                .getCaption("CLOSE")));

        unCloseMenuItem.setAction(unCloseAction);
        extOpMenu.add(unCloseMenuItem);

        // Hidden to match checkPrivileges, which turns insert, modify and delete off.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);

        // Hides the toolbar component just before the delete button and the one just after the
        // cancel button, next to the buttons hidden above.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) - 1)
                .setVisible(false);
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
                .setVisible(false);
    }

    // 调拨差异事件判责
    private class JudgeAction extends AbstractAction {

        /**
         * Name and tooltip both use the JUDGE caption; the null second argument means no icon.
         */
        JudgeAction() {
            super(DataModel.getDefault().getCaption("JUDGE"), null);

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "JUDGE"));
        }

        /**
         * Passes the frame's shared instance, which runAction identifies by its class to pick the
         * remote judge call and the judge dialog.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(judgeAction);
        }
    }

    // 调拨差异事件撤消判责
    private class UnJudgeAction extends AbstractAction {

        UnJudgeAction() {
            // Name and tooltip are the REVERSE_ACTION pattern filled with the JUDGE caption, built
            // the same way as the menu text.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption(
                    "JUDGE")), null);

            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
                    .getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("JUDGE")));
        }

        public void actionPerformed(ActionEvent e) {
            runAction(unJudgeAction);
        }
    }

    // 验收
    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CHECK"));
        }

        /**
         * runAction maps this action to the remote check method, which takes no extra parameters.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }
    }

    // 调拨差异事件取消验收
    private class UnCheckAction extends AbstractAction {

        UnCheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "UNCHECK"));
        }

        /**
         * runAction maps this action to the remote uncheck method.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(unCheckAction);
        }
    }

    // 调拨差异事件处理
    private class ProcessAction extends AbstractAction {

        ProcessAction() {
            super(DataModel.getDefault().getCaption("PROCESS"), null);

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "PROCESS"));
        }

        /**
         * Process is the second action that opens a parameter dialog before the remote call, here
         * TdfEventProcessDialog.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(processAction);
        }
    }

    // 调拨差异事件撤消处理
    private class UnProcessAction extends AbstractAction {

        UnProcessAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption(
                    "PROCESS")), null);

            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
                    .getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("PROCESS")));
        }

        /**
         * runAction maps this action to the remote reverseProcess method.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(unProcessAction);
        }
    }

    // 调拨差异事件结案
    private class CloseAction extends AbstractAction {

        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLOSE"));
        }

        /**
         * runAction maps this action to the remote close method.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(closeAction);
        }
    }

    // 撤消结案
    private class UnCloseAction extends AbstractAction {

        UnCloseAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption(
                    "CLOSE")), null);

            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
                    .getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("CLOSE")));
        }

        /**
         * runAction maps this action to the remote unclose method.
         */
        public void actionPerformed(ActionEvent e) {
            runAction(unCloseAction);
        }
    }

    // *********************************************
    // 双击单据,弹出单据处理窗体
    // *********************************************
    private class ThisListTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Opens a document only on a double click, when the table has rows and the current row
            // has a non-blank RCV_DOC_NUM.
            if (e.getClickCount() >= 2
                    && listTable.getDataSet().getRowCount() > 0
                    && listTable.getDataSet().getString("RCV_DOC_NUM")
                            .trim().length() > 0) {
                Object owner = null;
                Object bundle = null;
                String rcvDocType = dataSet.getString("RCV_DOC_TYPE");

                BigDecimal unitId = dataSet.getBigDecimal("RCV_UNIT_ID");

                // The receiving document is opened by its type, with a key of receiving unit id
                // followed by document number.
                DocHelper.showByKey(ReceiverTdfEventFrame.this, rcvDocType,
                        new Object[] { unitId,
                                dataSet.getString("RCV_DOC_NUM") });
            }
        }
    }

}
