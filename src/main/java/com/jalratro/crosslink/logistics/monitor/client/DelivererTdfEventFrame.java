/*
 * Shows a read-only list of deliverer TDF events built from TRAN_DIFF_EVT columns, and runs the
 * judge, check, process and close steps and their reverses on one or more selected rows.
 * prepareData fetches four code tables and an optional default day count, and prepared loads them
 * into the lookup data sets behind the description columns. showRowStatus enables each action from
 * each selected row's PROGRESS, DR_DIFF_JGD and RSP_UNIT values and from user privileges.
 * runAction calls the matching DelivererTdfEvent method through an RMI stub inside the frame's
 * worker, then loads the returned records back into the affected rows.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.monitor.intf.DelivererTdfEvent;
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

public class DelivererTdfEventFrame extends SingleDataSetFrame {
    /**
     * Resource bundle named Res in this class's own package; it supplies the window title in
     * initComponents.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            DelivererTdfEventFrame.class.getPackage().getName()+".Res");

    private JMenuItem judgeMenuItem;
    private JMenuItem unJudgeMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem unCheckMenuItem;
    private JMenuItem processMenuItem;
    private JMenuItem unProcessMenuItem;
    private JMenuItem closeMenuItem;
    private JMenuItem unCloseMenuItem;

    /**
     * Lookup tables behind the description columns. They are created in initComponents before the
     * columns that point at them, and filled later by prepared().
     */
    private StorageDataSet progressDataSet;
    private StorageDataSet settlementMethodDataSet;
    private StorageDataSet diffJudgementDataSet;
    private StorageDataSet receiveDocTypeDataSet;
    private StorageDataSet delivererDocTypeDataSet;

    /**
     * Number of days for the default JOIN_TIME filter window. It stays -1, meaning no default
     * window, unless the system parameter parses as an integer.
     */
    private int defaultDays = -1;

    /**
     * Instance initializers run before the constructor body, so these actions exist when
     * initComponents binds them to menu items. Each action passes its own field to runAction,
     * which dispatches on the action's class.
     */
    JudgeAction judgeAction = new JudgeAction();
    UnJudgeAction unJudgeAction = new UnJudgeAction();
    CheckAction checkAction = new CheckAction();
    UnCheckAction unCheckAction = new UnCheckAction();
    ProcessAction processAction = new ProcessAction();
    UnProcessAction unProcessAction = new UnProcessAction();
    CloseAction closeAction = new CloseAction();
    UnCloseAction unCloseAction = new UnCloseAction();

    public DelivererTdfEventFrame() {
        super();
        initComponents();
        pack();
    }

    @Override
    protected void initializeFilter(DataSet filter) {
        // With defaultDays of 0 or less, the filter is left untouched. Each bound is written only
        // if the filter has that column.
        if (defaultDays>0) {
            Calendar now = Calendar.getInstance();
            String toDate = "JOIN_TIME#TO_DATE";
            if (filter.hasColumn(toDate)!=null) {
                filter.setTimestamp(toDate, now.getTimeInMillis());
            }
            String fromDate = "JOIN_TIME#FROM_DATE";
            if (filter.hasColumn(fromDate)!=null) {
                // The window counts today as its first day. With defaultDays = 7, the start is 6
                // days before now, so 7 calendar days are covered. Both bounds keep the current
                // time of day.
                now.add(Calendar.DAY_OF_MONTH, -(defaultDays-1));
                filter.setTimestamp(fromDate, now.getTimeInMillis());
            }
        }
    }

    @Override
    protected Object prepareData() throws Exception {
        // The same three columns serve as both key and unique columns, so a record is identified
        // by its deliverer unit, document type and document number.
        entityClass = DelivererTdfEvent.class;
        keyColumns = new String[] { "DELIV_UNIT_ID", "DELIV_DOC_TYPE", "DELIV_DOC_NUM" };
        uniqueColumns = new String[] { "DELIV_UNIT_ID", "DELIV_DOC_TYPE", "DELIV_DOC_NUM" };
        // prepared() reads this array by index: 0 is the settlement method, 1 progress, 2 DR_ROLE,
        // 3 DOC_TYPE. The two methods must keep the same order.
        Object[] data = new Object[4];
        data[0] = SysCodeHelper.getRecordSet("TDF_STL_MTHD");
        data[1] = SysCodeHelper.getRecordSet("TDF_EVT_PROG");
        data[2] = SysCodeHelper.getRecordSet("DR_ROLE");
        data[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
        try {
        	// A missing or non-numeric parameter throws here and is swallowed, so defaultDays
        	// stays -1 and initializeFilter sets no dates.
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception x) {
        }
        return data;
    }

    @Override
    protected void prepared(Object data) throws Exception {
        // Unpacks the array built by prepareData, by index, into the lookup sets that the pick
        // lists resolve against.
        Object[] datas = (Object[]) data;
        DataSetHelper.loadFromRecordSet(
                settlementMethodDataSet, (RecordSet) datas[0]);
        DataSetHelper.loadFromRecordSet(
                progressDataSet, (RecordSet) datas[1]);
        DataSetHelper.loadFromRecordSet(
                diffJudgementDataSet, (RecordSet) datas[2]);

        // The receive pick list starts from the full DOC_TYPE code set and is then trimmed to the
        // receiving-side types.
        DataSetHelper.loadFromRecordSet(
                receiveDocTypeDataSet, (RecordSet) datas[3]);
        // Keeps a row whose code is blank, matches one of the three exact codes, or ends with one
        // of the seven suffixes; every other row is deleted.
        for(int i=0;i<receiveDocTypeDataSet.rowCount();i++) {
	        receiveDocTypeDataSet.goToRow(i);
	        String docType = receiveDocTypeDataSet.getString("CODE");
	        if (docType.trim().length()>0) {
	        	if (!docType.equals("PUC") &&
	        		!docType.equals("PUO") &&
	        		!docType.equals("SRC") &&
	        		!docType.endsWith("CPE") &&
	        		!docType.endsWith("IBC") &&
	        		!docType.endsWith("IBO") &&
	        		!docType.endsWith("IRC") &&
	        		!docType.endsWith("TFN") &&
	        		!docType.endsWith("MAV") &&
	        		!docType.endsWith("MRN")) {
	        		// Deleting shifts the later rows up one position, so the loop steps i back to
	        		// read the new row at this same index next time. rowCount() is re-read each
	        		// pass, so the bound shrinks with each deletion.
	        		receiveDocTypeDataSet.deleteRow();
	        		receiveDocTypeDataSet.post();
	        		i--;
	        	}
	        }
        }
        // The same DOC_TYPE record set is loaded again into a separate data set, so the deliverer
        // pick list gets its own filtered rows.
        DataSetHelper.loadFromRecordSet(
                delivererDocTypeDataSet, (RecordSet) datas[3]);
        for(int i=0;i<delivererDocTypeDataSet.rowCount();i++) {
        	delivererDocTypeDataSet.goToRow(i);
        	String docType = delivererDocTypeDataSet.getString("CODE");
	        if (docType.trim().length()>0) {
	        	// Same filtering as above with the deliverer-side codes and suffixes. Only IBC,
	        	// IBO, IRC and TFN appear in both lists.
	        	if (!docType.equals("SLC") &&
	        		!docType.equals("SLO") &&
	        		!docType.equals("PRC") &&
	        		!docType.endsWith("CPR") &&
	        		!docType.endsWith("IBC") &&
	        		!docType.endsWith("IBO") &&
	        		!docType.endsWith("IRC") &&
	        		!docType.endsWith("TFN") &&
	        		!docType.endsWith("MRQ") &&
	        		!docType.endsWith("MGB")) {
		        	delivererDocTypeDataSet.deleteRow();
		        	delivererDocTypeDataSet.post();
		        	i--;
	        	}
	        }
        }
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // The message holder receives any text from the validation and is not read afterwards.
        VariantHolder message = new VariantHolder();
        // Viewing is the only right granted, checked against Global.UNKNOWN_ID. Insert, modify and
        // delete are forced off, which keeps the frame read-only.
        canView = SysUserPaHelper.validate(
                null, "DELIVERER_TDF_EVENT_VIEW", Global.UNKNOWN_ID, message);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    @Override
    protected void showRowStatus() {
        // Reads the current row first. In the single-selection branch these values decide the
        // result; the multi-selection branch overwrites them row by row.
        String progress = dataSet.getString("PROGRESS");
        String drDiffJgd = dataSet.getString("DR_DIFF_JGD");
        String rspUnit = dataSet.getString("RSP_UNIT");
        // Every action starts disabled. While the frame has unsaved changes, none of the branches
        // below runs and all eight actions stay disabled.
        boolean judgeEnabled = false;
        boolean unJudgeEnabled = false;
        boolean checkEnabled = false;
        boolean unCheckEnabled = false;
        boolean processEnabled = false;
        boolean unProcessEnabled = false;
        boolean closeEnabled = false;
        boolean unCloseEnabled = false;

        VariantHolder message = new VariantHolder();

        if (!isModified()) {
        	// With several rows selected, an action is enabled only if every selected row
        	// qualifies. For example, if one row is PG with a null judgement and another is JD,
        	// Judge fails on the second row and UnJudge fails on the first.
        	if (listTable.getSelectedRowCount()>1) {
        		// Setting the loading flag and disabling data set events keep the row moves below
        		// from triggering the frame's own reactions. The finally block restores the flags
        		// and the original row even if a check throws.
        		boolean oldLoading = loading;
        		loading = true;
                dataSet.enableDataSetEvents(false);
                int oldRow = dataSet.getRow();
                try {
                    int[] sel = listTable.getSelectedRows();
                	// The flags start true so the && chain below acts as an "all rows" test. Once
                	// a flag is false, short-circuit evaluation skips its privilege call for the
                	// rest of the rows.
                	judgeEnabled = unJudgeEnabled = checkEnabled = unCheckEnabled = true;
                	processEnabled = unProcessEnabled = closeEnabled = unCloseEnabled = true;
					for(int i:sel) {
                		// The selected indexes from the table are used directly as data set row
                		// positions.
                		dataSet.goToRow(i);
                		progress = dataSet.getString("PROGRESS");
                		drDiffJgd = dataSet.getString("DR_DIFF_JGD");
                		rspUnit = dataSet.getString("RSP_UNIT");
                		judgeEnabled = judgeEnabled && progress.equals("PG") &&
                				(drDiffJgd==null||drDiffJgd.equals("D"))  &&
                				SysUserPaHelper.validate(null, "DELIVERER_TDF_EVENT_JUDGE", null, message);
                		unJudgeEnabled = unJudgeEnabled && progress.equals("JD") &&
                				(drDiffJgd==null||drDiffJgd.equals("D"))  &&
                				SysUserPaHelper.validate(null, "DELIVERER_TDF_EVENT_UNJUDGE", null, message);
                		// Check needs every row in JD (with a null or "D" judgement) or in RK, and
                		// the CHECK privilege.
                		checkEnabled = checkEnabled && (progress.equals("JD") &&
                				(drDiffJgd==null||drDiffJgd.equals("D"))  ||
                				progress.equals("RK")) &&
                				SysUserPaHelper.validate(null, "DELIVERER_TDF_EVENT_CHECK", null, message);
                		// Uncheck needs every row in CK (with a null or "D" judgement) or in DK,
                		// and the UNCHECK privilege.
                		unCheckEnabled = unCheckEnabled && (progress.equals("CK") &&
                				(drDiffJgd==null||drDiffJgd.equals("D")) ||
                				progress.equals("DK")) &&
                				SysUserPaHelper.validate(null, "DELIVERER_TDF_EVENT_UNCHECK", null, message);
                		// Process and its reverse depend only on PROGRESS and on RSP_UNIT being
                		// "D"; no privilege is checked for them here.
                		processEnabled = processEnabled && progress.equals("CK") &&
                				rspUnit.equals("D");
                		unProcessEnabled = unProcessEnabled && progress.equals("PR") &&
                				rspUnit.equals("D");
                		// Close needs the same PR state and "D" responsible unit as UnProcess,
                		// plus the CLOSE privilege.
                		closeEnabled = closeEnabled && progress.equals("PR") &&
                				rspUnit.equals("D") &&
                				SysUserPaHelper.validate(null, "DELIVERER_TDF_EVENT_CLOSE", null, message);
                		unCloseEnabled = unCloseEnabled && progress.equals("CL") &&
                				rspUnit.equals("D") &&
                				SysUserPaHelper.validate(null, "DELIVERER_TDF_EVENT_UNCLOSE", null, message);
        			}
				} finally {
                   dataSet.goToRow(oldRow);
                   dataSet.enableDataSetEvents(true);
                   loading = oldLoading;
				}
        	} else {
	            // Judge is enabled only for a PG row whose judgement is null or "D", and only if
	            // the user holds the JUDGE privilege.
	            judgeEnabled = progress.equals("PG") &&
	                    (drDiffJgd == null || drDiffJgd.equals("D")) &&
	                    SysUserPaHelper.validate(
	                            null,
	                            "DELIVERER_TDF_EVENT_JUDGE",
	                            null, message);

	            // UnJudge mirrors Judge but needs the JD state and the UNJUDGE privilege.
	            unJudgeEnabled = progress.equals("JD") &&
	                    (drDiffJgd == null || drDiffJgd.equals("D")) &&
	                    SysUserPaHelper.validate(
	                            null,
	                            "DELIVERER_TDF_EVENT_UNJUDGE",
	                            null, message);

	            // Check is enabled for a JD row with no difference judgement or "D", or an RK
	            // row, and both are gated by the CHECK privilege.
	            checkEnabled = (progress.equals("JD") &&
	                    (drDiffJgd == null || drDiffJgd.equals("D")) ||
	                    progress.equals("RK")) &&
	                    SysUserPaHelper.validate(
	                            null,
	                            "DELIVERER_TDF_EVENT_CHECK",
	                            null, message);

	            // As with Check, the UNCHECK privilege gates both a CK row with a null or "D"
	            // judgement and a DK row.
	            unCheckEnabled = (progress.equals("CK") &&
	                    (drDiffJgd == null || drDiffJgd.equals("D")) ||
	                    progress.equals("DK")) &&
	                    SysUserPaHelper.validate(
	                            null,
	                            "DELIVERER_TDF_EVENT_UNCHECK",
	                            null, message);

	            // Process moves on from the checked state, CK. UnProcess, Close and UnClose below
	            // need PR, PR and CL, and all four need RSP_UNIT to be "D".
	            processEnabled = progress.equals("CK") &&
	            		rspUnit.equals("D");

	            unProcessEnabled = progress.equals("PR") &&
	            		rspUnit.equals("D");

	            closeEnabled = progress.equals("PR") &&
	            		rspUnit.equals("D") &&
	                    SysUserPaHelper.validate(
	                            null,
	                            "DELIVERER_TDF_EVENT_CLOSE",
	                            null, message);

	            unCloseEnabled = progress.equals("CL") &&
	            		rspUnit.equals("D") &&
	                    SysUserPaHelper.validate(
	                            null,
	                            "DELIVERER_TDF_EVENT_UNCLOSE",
	                            null, message);
                dataSet.goToRow(dataSet.getRow());
        	}
        }

        // AbstractAction fires an "enabled" property change only when the value actually changes.
        // Setting the opposite value first makes the second call a real change, so listeners are
        // notified every time.
        judgeAction.setEnabled(!judgeEnabled);
        judgeAction.setEnabled(judgeEnabled);
        unJudgeAction.setEnabled(!unJudgeEnabled);
        unJudgeAction.setEnabled(unJudgeEnabled);
        checkAction.setEnabled(!checkEnabled);
        checkAction.setEnabled(checkEnabled);
        unCheckAction.setEnabled(!unCheckEnabled);
        unCheckAction.setEnabled(unCheckEnabled);
        processAction.setEnabled(!processEnabled);
        processAction.setEnabled(processEnabled);
        unProcessAction.setEnabled(!unProcessEnabled);
        unProcessAction.setEnabled(unProcessEnabled);
        closeAction.setEnabled(!closeEnabled);
        closeAction.setEnabled(closeEnabled);
        unCloseAction.setEnabled(!unCloseEnabled);
        unCloseAction.setEnabled(unCloseEnabled);
    }

    @Override
    protected void prepareConditions() {
        // Adds a value picker to the eight listed condition items: four unit or warehouse numbers
        // and four personnel numbers.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] {
                    "DELIV_UNIT_NUM", "RCV_UNIT_NUM", "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "DELIV_CHKR_NUM", "RCV_CHKR_NUM", "HDLR_NUM", "CLSR_NUM"
                },
                new ConditionValuePickable() {

                    // Returns true and stores the choice only when the dialog returns a selection.
                    // Several chosen records become a String[], a single one becomes a plain
                    // String, and a cancelled dialog leaves the value unchanged and returns false.
                    public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                        Object newValue = null;

                        if (item.name.equals("DELIV_UNIT_NUM") ||
                            item.name.equals("RCV_UNIT_NUM") ||
                            item.name.equals("DELIV_WAREH_NUM") ||
                            item.name.equals("RCV_WAREH_NUM")) {

                            // Both warehouse items pass "WH" to the unit dialog; both unit items
                            // pass null. In each case the UNIT_NUM field is collected.
                            RecordSet selected = SysUnitSelectDialog.select(
                                    DelivererTdfEventFrame.this,
                                    (item.name.equals("DELIV_WAREH_NUM") ||
                                     item.name.equals("RCV_WAREH_NUM")) ? "WH" : null,
                                     null, true, true);
                            if (selected != null) {
                                if (selected.recordCount() > 1) {
                                    newValue = new String[selected.recordCount()];
                                    for (int i = 0; i < selected.recordCount(); i++) {
                                        ((String[]) newValue)[i] = selected.getRecord(i).getField("UNIT_NUM").getString();
                                    }
                                } else {
                                    newValue = selected.getRecord(0).getField("UNIT_NUM").getString();
                                }
                            }
                        } else if (item.name.equals("DELIV_CHKR_NUM") ||
                                   item.name.equals("RCV_CHKR_NUM") ||
                                   item.name.equals("HDLR_NUM") ||
                                   item.name.equals("CLSR_NUM")) {
                            // The personnel dialog is limited by the session's OWNER_ID and by
                            // "EM", and the PRSNL_NUM field is collected.
                            RecordSet selected = SysOwnerPersonnelSelectDialog.select(
                                    DelivererTdfEventFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                    "EM", null, true, true);
                            if (selected != null) {
                                if (selected.recordCount() > 1) {
                                    newValue = new String[selected.recordCount()];
                                    for (int i = 0; i < selected.recordCount(); i++) {
                                        ((String[]) newValue)[i] = selected.getRecord(i).getField("PRSNL_NUM").getString();
                                    }
                                } else {
                                    newValue = selected.getRecord(0).getField("PRSNL_NUM").getString();
                                }
                            }
                        }

                        if (newValue != null) {
                            value.value = newValue;
                        }

                        return newValue != null;
                    }
                });
    }

    /**
     * Labelled with the JUDGE caption. The reverse actions below instead fill the REVERSE_ACTION
     * pattern with the forward caption as argument {0}.
     */
    private class JudgeAction extends AbstractAction {

        /**
         * Uses the same caption for the name and for the tooltip.
         */
        JudgeAction() {
            super(DataModel.getDefault().getCaption("JUDGE"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("JUDGE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(judgeAction);
        }
    }

    private class UnJudgeAction extends AbstractAction {

        UnJudgeAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("JUDGE")), null);
            putValue(SHORT_DESCRIPTION,
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("JUDGE")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(unJudgeAction);
        }
    }

    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CHECK"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }
    }

    private class UnCheckAction extends AbstractAction {

        UnCheckAction() {
            // Unlike the other reverse actions, UnCheck has its own UNCHECK caption instead of
            // formatting REVERSE_ACTION.
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("UNCHECK"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(unCheckAction);
        }
    }

    private class ProcessAction extends AbstractAction {

        ProcessAction() {
            super(DataModel.getDefault().getCaption("PROCESS"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROCESS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(processAction);
        }
    }

    private class UnProcessAction extends AbstractAction {

        UnProcessAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("PROCESS")), null);
            putValue(SHORT_DESCRIPTION,
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("PROCESS")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(unProcessAction);
        }
    }

    private class CloseAction extends AbstractAction {

        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(closeAction);
        }
    }

    private class UnCloseAction extends AbstractAction {

        UnCloseAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("CLOSE")), null);
            putValue(SHORT_DESCRIPTION,
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("CLOSE")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(unCloseAction);
        }
    }

    /**
     * Collects any extra input, captures the selection, then queues a worker that calls the server
     * and a hook that loads the results into the rows.
     */
    private void runAction(final Action action) {
        // Only the judge and process calls use this map. It is filled by their dialogs and passed
        // to the server as the second argument.
        final HashMap userID = new HashMap();
        if (action instanceof JudgeAction) {
            // Judge and Process first show their own dialog. Returning false from it ends the
            // method before any server call is made.
            boolean judged = TdfEventJudgeDialog.judge(this, userID);
            if (!judged) {
                return;
            }
        } else if (action instanceof ProcessAction) {
            boolean judged = TdfEventProcessDialog.judge(this, userID);
            if (!judged) {
                return;
            }
        }

        // The selection and current row are captured here, before the worker starts. The worker
        // and hook use these saved values rather than re-reading the table.
        final int[] sel = listTable.getSelectedRows();
        final long oldRow = dataSet.getInternalRow();
        // A non-null array marks the multi-row path. The worker fills it with each selected row's
        // internal id, and the hook uses those ids to find the same rows again.
        final long[] internalRows = sel.length>1 ? new long[sel.length] : null;

        worker.setWorker(new WireWorker.Worker() {

            @Override
            public Object work() throws Throwable {
                // Maps the action's class to the DelivererTdfEvent method name. The reverse of
                // Process is named reverseProcess.
                String interfaceName = "";
                if (action instanceof JudgeAction) {
                    interfaceName = "judge";
                } else if (action instanceof UnJudgeAction) {
                    interfaceName = "unjudge";
                } else if (action instanceof CheckAction) {
                    interfaceName = "check";
                } else if (action instanceof UnCheckAction) {
                    interfaceName = "uncheck";
                } else if (action instanceof ProcessAction) {
                    interfaceName = "process";
                } else if (action instanceof UnProcessAction) {
                    interfaceName = "reverseProcess";
                } else if (action instanceof CloseAction) {
                    interfaceName = "close";
                } else if (action instanceof UnCloseAction) {
                    interfaceName = "unclose";
                }
                Object retObj = null;
                Method method = null;
                // judge and process take (key, user map, result holder, message holder); the other
                // six methods take (key, result holder, message holder).
                if (interfaceName.equals("judge") || interfaceName.equals("process")) {
                    method = DelivererTdfEvent.class.getMethod(interfaceName, new Class[] {
                                Object.class, Object.class, VariantHolder.class, VariantHolder.class
                            });
                } else {
                    method = DelivererTdfEvent.class.getMethod(interfaceName, new Class[] {
                                Object.class, VariantHolder.class, VariantHolder.class
                            });
                }
                VariantHolder retVal = new VariantHolder();
                VariantHolder message = new VariantHolder();
                // A fresh stub on the default consumer's session is made for each run.
                DelivererTdfEvent entity = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(DelivererTdfEvent.class);
                if (internalRows!=null) {
					boolean oldLoading = loading;
					loading = true;
	                dataSet.enableDataSetEvents(false);
					Object[] datas = new Object[internalRows.length];
					try {
						for (int i = 0; i < internalRows.length; i++) {
			        		// goToRow comes before buildKey(), so each call is made while that
			        		// selected row is current.
			        		dataSet.goToRow(sel[i]);
			        		internalRows[i] = dataSet.getInternalRow();
							// Each call gets a new empty TransientRecordSet to fill, so the
							// results of different rows stay separate.
							retVal.value = new TransientRecordSet();
			                if (interfaceName.equals("judge") || interfaceName.equals("process")) {
			                    // A false result turns the server's message into a
			                    // RemoteException. That stops the loop, so rows after the failing
			                    // one are not sent, while earlier rows have already been
			                    // processed.
			                    if (!(Boolean) method.invoke(entity, buildKey(), userID, retVal, message)) {
			                        throw new RemoteException((String) message.value);
			                    }
			                } else {
			                    if (!(Boolean) method.invoke(entity, buildKey(), retVal, message)) {
			                        throw new RemoteException((String) message.value);
			                    }
			                }
			                // datas[i] lines up with internalRows[i]; the hook relies on this
			                // pairing.
			                datas[i] = retVal.value;
						}
					} finally {
						// Returns to the row that was current before the action by its internal
						// id. The loading flag and events are restored even when a call fails.
						dataSet.goToInternalRow(oldRow);
						loading = oldLoading;
		                dataSet.enableDataSetEvents(true);
					}
	                return datas;
                } else {
	                // Single-row path: the server call uses the key of the current row, and its
	                // one result set is returned as is.
	                retVal.value = new TransientRecordSet();
	                if (interfaceName.equals("judge") || interfaceName.equals("process")) {
	                    if (!(Boolean) method.invoke(entity, buildKey(), userID, retVal, message)) {
	                        throw new RemoteException((String) message.value);
	                    }
	                } else {
	                    if (!(Boolean) method.invoke(entity, buildKey(), retVal, message)) {
	                        throw new RemoteException((String) message.value);
	                    }
	                }
	                return retVal.value;
				}
            }
        });
        worker.setHook(new WireWorker.Hook() {

            @Override
            public void hook(Object data) {
                // Clears itself first, so it runs only for this result and is not reused by a
                // later worker run.
                worker.setHook(null);
                if (internalRows!=null) {
					boolean oldLoading = loading;
					loading = true;
	                dataSet.enableDataSetEvents(false);
	                try {
		            	for (int i=0;i<internalRows.length;i++) {
		            		// Finds each row again by the internal id saved in work(), then loads
		            		// the server's returned record into it.
		            		dataSet.goToInternalRow(internalRows[i]);
		            		loadEntity(
			                		(RecordSet)(((Object[])data)[i]));
		            	}
	                } finally {
	                    dataSet.goToInternalRow(oldRow);
						loading = oldLoading;
		                dataSet.enableDataSetEvents(true);
	                }
                } else {
	                // Single-row result: loaded into whichever row is current.
	                loadEntity((RecordSet) data);
                }
                // Marks the loaded rows as unchanged, then refreshes the status so the action
                // states are recomputed for the new progress values.
                setModified(false);
                showStatus();
            }
        });
        worker.start();
    }

    private void initComponents() {
        // These must exist before the pick-list columns below reference them; their rows arrive
        // later in prepared().
        progressDataSet = new StorageDataSet();
        settlementMethodDataSet = new StorageDataSet();
        diffJudgementDataSet = new StorageDataSet();
        receiveDocTypeDataSet = new StorageDataSet();
        delivererDocTypeDataSet = new StorageDataSet();

        // Hidden columns (setVisible(0)) hold the raw ids and codes. Each visible *_DESC column
        // shows the DESCRIPTION of the lookup row whose CODE matches the hidden code column named
        // in its pick list.
        Column deliverUnitId = new Column();
        deliverUnitId.setModel("TRAN_DIFF_EVT.DELIV_UNIT_ID");
        deliverUnitId.setVisible(0);
        Column delivUnit = new Column();
        delivUnit.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
        Column delivUnitName = new Column();
        delivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        Column delivDocType = new Column();
        delivDocType.setVisible(0);
        delivDocType.setModel("TRAN_DIFF_EVT.DELIV_DOC_TYPE");
        Column delivDocTypeDesc = new Column();
        // Resolves DELIV_DOC_TYPE against the deliverer-filtered document types, so codes removed
        // by that filter have no description to show.
        delivDocTypeDesc.setPickList(new PickListDescriptor(
        		delivererDocTypeDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"DELIV_DOC_TYPE"},
                "DESCRIPTION",
                true));
        delivDocTypeDesc.setModel("SYS_CODE_DESC.DELIV_DOC_TYPE_DESC");
        Column delivDocNum = new Column();
        delivDocNum.setModel("TRAN_DIFF_EVT.DELIV_DOC_NUM");
        Column receiveUnitId = new Column();
        receiveUnitId.setModel("TRAN_DIFF_EVT.RCV_UNIT_ID");
        receiveUnitId.setVisible(0);
        Column receivUnit = new Column();
        receivUnit.setModel("RCV_UNIT.RCV_UNIT_NUM");
        Column receivUnitName = new Column();
        receivUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column receivDocType = new Column();
        receivDocType.setVisible(0);
        receivDocType.setModel("TRAN_DIFF_EVT.RCV_DOC_TYPE");
        Column receivDocTypeDesc = new Column();
        receivDocTypeDesc.setPickList(new PickListDescriptor(
        		receiveDocTypeDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"RCV_DOC_TYPE"},
                "DESCRIPTION",
                true));
        receivDocTypeDesc.setModel("SYS_CODE_DESC.RCV_DOC_TYPE_DESC");
        Column receivDocNum = new Column();
        receivDocNum.setModel("TRAN_DIFF_EVT.RCV_DOC_NUM");
        Column delivWarehId = new Column();
        delivWarehId.setModel("TRAN_DIFF_EVT.DELIV_WAREH_ID");
        delivWarehId.setVisible(0);
        Column delivWareh = new Column();
        delivWareh.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column delivWarehName = new Column();
        delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column receivWarehId = new Column();
        receivWarehId.setModel("TRAN_DIFF_EVT.RCV_WAREH_ID");
        receivWarehId.setVisible(0);
        Column receivWareh = new Column();
        receivWareh.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column receivWarehName = new Column();
        receivWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column totalDelivQty = new Column();
        totalDelivQty.setModel("TRAN_DIFF_EVT.TTL_DELIV_QTY");
        Column totalReceiveQty = new Column();
        totalReceiveQty.setModel("TRAN_DIFF_EVT.TTL_RCV_QTY");
        Column drDiffJgd = new Column();
        drDiffJgd.setVisible(0);
        drDiffJgd.setModel("TRAN_DIFF_EVT.DR_DIFF_JGD");
        Column drDiffJgdDesc = new Column();
        drDiffJgdDesc.setPickList(new PickListDescriptor(
                diffJudgementDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"DR_DIFF_JGD"},
                "DESCRIPTION",
                true));
        drDiffJgdDesc.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
        Column rspUnit = new Column();
        rspUnit.setVisible(0);
        rspUnit.setModel("TRAN_DIFF_EVT.RSP_UNIT");
        Column rspUnitDesc = new Column();
        // RSP_UNIT is looked up in the same DR_ROLE code set as DR_DIFF_JGD.
        rspUnitDesc.setPickList(new PickListDescriptor(
                diffJudgementDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"RSP_UNIT"},
                "DESCRIPTION",
                true));
        rspUnitDesc.setModel("SYS_CODE_DESC.RSP_UNIT_DESC");
        Column tdfStlMthd = new Column();
        tdfStlMthd.setModel("TRAN_DIFF_EVT.TDF_STL_MTHD");
        tdfStlMthd.setVisible(0);
        Column tdfStlMthdDesc = new Column();
        tdfStlMthdDesc.setPickList(new PickListDescriptor(
                settlementMethodDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"TDF_STL_MTHD"},
                "DESCRIPTION",
                true));
        tdfStlMthdDesc.setModel("SYS_CODE_DESC.TDF_STL_MTHD_DESC");
        Column joinTime = new Column();
        joinTime.setModel("TRAN_DIFF_EVT.JOIN_TIME");
        Column progress = new Column();
        progress.setModel("TRAN_DIFF_EVT.PROGRESS");
        progress.setVisible(0);
        Column progressDesc = new Column();
        progressDesc.setPickList(new PickListDescriptor(
                progressDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"PROGRESS"},
                "DESCRIPTION",
                true));
        progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        Column delivCheckerId = new Column();
        delivCheckerId.setModel("TRAN_DIFF_EVT.DELIV_CHKR_ID");
        delivCheckerId.setVisible(0);
        Column delivChecker = new Column();
        delivChecker.setModel("DELIV_CHKR.DELIV_CHKR_NUM");
        Column delivCheckerName = new Column();
        delivCheckerName.setModel("DELIV_CHKR.DELIV_CHKR_NAME");
        Column delivChecktime = new Column();
        delivChecktime.setModel("TRAN_DIFF_EVT.DELIV_CHK_TIME");
        Column rcvCheckerId = new Column();
        rcvCheckerId.setModel("TRAN_DIFF_EVT.RCV_CHKR_ID");
        rcvCheckerId.setVisible(0);
        Column rcvChecker = new Column();
        rcvChecker.setModel("RCV_CHKR.RCV_CHKR_NUM");
        Column rcvCheckerName = new Column();
        rcvCheckerName.setModel("RCV_CHKR.RCV_CHKR_NAME");
        Column rcvChecktime = new Column();
        rcvChecktime.setModel("TRAN_DIFF_EVT.RCV_CHK_TIME");
        Column hdlrId = new Column();
        hdlrId.setModel("TRAN_DIFF_EVT.HDLR_ID");
        hdlrId.setVisible(0);
        Column hdlr = new Column();
        hdlr.setModel("HDLR.HDLR_NUM");
        Column hdlrName = new Column();
        hdlrName.setModel("HDLR.HDLR_NAME");
        Column hdlTime = new Column();
        hdlTime.setModel("TRAN_DIFF_EVT.HDL_TIME");
        Column clsrId = new Column();
        clsrId.setModel("TRAN_DIFF_EVT.CLSR_ID");
        clsrId.setVisible(0);
        Column clsr = new Column();
        clsr.setModel("CLSR.CLSR_NUM");
        Column clsrName = new Column();
        clsrName.setModel("CLSR.CLSR_NAME");
        Column clsDate = new Column();
        clsDate.setModel("TRAN_DIFF_EVT.CLS_DATE");
        Column remarks = new Column();
        remarks.setModel("TRAN_DIFF_EVT.REMARKS");

        // The order of this array sets the column order. The hidden PROGRESS, DR_DIFF_JGD and
        // RSP_UNIT columns read by showRowStatus must stay in it.
        dataSet.setColumns(new Column[]{
                    deliverUnitId,
                    delivUnit, delivUnitName,
                    delivDocType, delivDocTypeDesc, delivDocNum,
                    receiveUnitId,
                    receivUnit, receivUnitName,
                    receivDocType, receivDocTypeDesc, receivDocNum,
                    delivWarehId, delivWareh, delivWarehName,
                    receivWarehId, receivWareh, receivWarehName,
                    totalDelivQty, totalReceiveQty,
                    drDiffJgd, drDiffJgdDesc,rspUnit,rspUnitDesc,
                    tdfStlMthd, tdfStlMthdDesc,
                    joinTime, progress, progressDesc,
                    delivCheckerId, delivChecker, delivCheckerName, delivChecktime,
                    rcvCheckerId, rcvChecker, rcvCheckerName, rcvChecktime,
                    hdlrId, hdlr, hdlrName, hdlTime,
                    clsrId, clsr, clsrName, clsDate,
                    remarks
                });
        // The data set is opened only after every column has been set.
        dataSet.open();

        setTitle(bundle.getString("DELIVERER_TRAN_DIFF_EVT"));
        // The list size is given in row heights: with a 20-pixel row it asks for 700 by 300
        // pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 35,
                listTable.getRowHeight() * 15));
        listTable.addMouseListener(new ThisListTableMouseListener());

        // The menu holds three pairs of actions and their reverses, with a separator between
        // pairs.
        judgeMenuItem = new JMenuItem();
        judgeMenuItem.setText(DataModel.getDefault().getCaption("JUDGE"));
        judgeMenuItem.setAction(judgeAction);
        extOpMenu.add(judgeMenuItem);

        unJudgeMenuItem = new JMenuItem();
        unJudgeMenuItem.setText(
                MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                DataModel.getDefault().getCaption("JUDGE")));
        unJudgeMenuItem.setAction(unJudgeAction);
        extOpMenu.add(unJudgeMenuItem);

        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        unCheckMenuItem = new JMenuItem();
        unCheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        unCheckMenuItem.setAction(unCheckAction);
        extOpMenu.add(unCheckMenuItem);

        extOpMenu.addSeparator();

        processMenuItem = new JMenuItem();
        processMenuItem.setText(DataModel.getDefault().getCaption("PROCESS"));
        processMenuItem.setAction(processAction);
        extOpMenu.add(processMenuItem);

        unProcessMenuItem = new JMenuItem();
        unProcessMenuItem.setText(
                MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                DataModel.getDefault().getCaption("PROCESS")));
        unProcessMenuItem.setAction(unProcessAction);
        extOpMenu.add(unProcessMenuItem);

        extOpMenu.addSeparator();

        closeMenuItem = new JMenuItem();
        closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
        closeMenuItem.setAction(closeAction);
        extOpMenu.add(closeMenuItem);

        unCloseMenuItem = new JMenuItem();
        unCloseMenuItem.setText(
                MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                DataModel.getDefault().getCaption("CLOSE")));
        unCloseMenuItem.setAction(unCloseAction);
        extOpMenu.add(unCloseMenuItem);

        // Hides the editing buttons, matching the read-only rights set in checkPrivileges.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        // Also hides the toolbar component just before the delete button and the one just after
        // the cancel button. These indexes are read after the buttons have been hidden, which does
        // not change their positions.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(false);
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
    }

    /**
     * Opens the deliverer document behind a row on double-click.
     */
    private class ThisListTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Acts on a double or faster click only when the table has rows and the current row's
            // deliverer document number is not blank.
            if (e.getClickCount() >= 2 &&
                    listTable.getDataSet().getRowCount() > 0 &&
                    listTable.getDataSet().getString("DELIV_DOC_NUM").trim().length() > 0) {
                String docType = null;
                BigDecimal unitId = null;
            	String docNum = null;
            	docType = dataSet.getString("DELIV_DOC_TYPE");
            	unitId = dataSet.getBigDecimal("DELIV_UNIT_ID");
                docNum = dataSet.getString("DELIV_DOC_NUM");
                // Opens the document by its deliverer doc type, with the deliverer unit id and
                // document number as its key.
                DocHelper.showByKey(DelivererTdfEventFrame.this,
                		docType, new Object[] { unitId, docNum });
            }
        }
    }
}
