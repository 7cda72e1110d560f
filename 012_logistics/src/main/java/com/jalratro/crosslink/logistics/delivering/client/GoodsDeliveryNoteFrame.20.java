package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
    private JLabel statusLabel;
    private JLabel infoLabel;

    private Record selectedUnitRecord = null;
    private String cachedKey = null;
    private String cpdMode = "";
    private boolean limitedAddRights = false;
    private HashMap<String,ArrayList<String>> actionRights = new HashMap<String,ArrayList<String>>();

    private static ResourceBundle resourceBundle = ResourceBundle
	    .getBundle(GoodsDeliveryNoteFrame.class.getPackage().getName()
		    + ".Res");

    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private StopFetchAction stopFetchAction = new StopFetchAction();
    private ReverseFetchAction reverseFetchAction = new ReverseFetchAction();
    private ReverseDeliverAction reverseDeliverAction = new ReverseDeliverAction();

    private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
	public Variant customEdit(DataSet dataSet, Column column) {
	    // Add rights are only checked for the warehouse-related modes
	    boolean checkRights = cpdMode.equals("WAREHOUSE") //$NON-NLS-1$
		    || cpdMode.equals("CPD_UNIT AND WAREHOUSE"); //$NON-NLS-1$
	    RecordSet recordSet = SysOwnerUnitSelectDialog.select(
		    GoodsDeliveryNoteFrame.this,
		    dataSet.getBigDecimal("UNIT_ID"), "WH", //$NON-NLS-1$ //$NON-NLS-2$
		    null, false, true,
		    checkRights && (!limitedAddRights
			    || ((ArrayList) actionRights.get("GOODS_DELIVERY_NOTE_ADD")) //$NON-NLS-1$
				    .contains(Global.GLOBAL_ID)) ? "GOODS_DELIVERY_NOTE_ADD" : null); //$NON-NLS-1$
	    // A null result means the dialog was cancelled and the column keeps its value; otherwise
	    // the chosen record is kept in selectedUnitRecord and its UNIT_NUM becomes the new value.
	    if (recordSet != null) {
		selectedUnitRecord = recordSet.getRecord(0);
		Variant value = new Variant(16);
		value.setString(selectedUnitRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
		return value;
	    }
	    return null;
	}
    }

    private class RedoAction extends AbstractAction {
	RedoAction() {
	    super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    runAction(redoAction);
	}
    }

    private class SuspendAction extends AbstractAction {
	SuspendAction() {
	    super(DataModel.getDefault().getCaption("SUSPEND"), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    runAction(suspendAction);
	}
    }

    private class ResumeAction extends AbstractAction {
	ResumeAction() {
	    super(DataModel.getDefault().getCaption("RESUME"), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    runAction(resumeAction);
	}
    }

    private class StartFetchAction extends AbstractAction {
	StartFetchAction() {
	    super(MessageFormat.format(DataModel.getDefault().getCaption(
		    "START_ACTION"), //$NON-NLS-1$
		    DataModel.getDefault().getCaption("FETCH")), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    /* Decide which documents will be generated basically */
	    boolean pickReqd = true;
	    boolean rckReqd = true;
	    boolean bxiEnabled = true;
	    boolean boxReqd = true;
	    boolean boxScheduled = false;
	    String locAdopted = "T"; //$NON-NLS-1$

	    int[] rows = listTable.getSelectedRows();

	    long internalRow = masterDataSet.getInternalRow();
	    // Internal row ids are recorded only for a multi-row selection, because the worker and the
	    // hook revisit each row by internal id after the selection may have moved. A null array
	    // means the single current row is used.
	    final long[] rowInternals = rows.length > 1 ? new long[rows.length]
		    : null;

	    if (rowInternals != null) {
		// Events are off and masterLoading is set while the cursor walks the selection, and the
		// finally block restores the starting row, the saved flag and events even if reading a row
		// throws.
		masterDataSet.enableDataSetEvents(false);
		boolean saveMasterLoading = masterLoading;
		masterLoading = true;
		try {
		    for (int i = 0; i < rowInternals.length; i++) {
			masterDataSet.goToRow(rows[i]);
			rowInternals[i] = masterDataSet.getInternalRow();

			// Each "required" flag is ANDed across the selected rows: once one row turns it false
			// it stays false and that row's column is no longer read. BOX_SCHD is ORed instead, so
			// a single scheduled row marks the whole selection as scheduled.
			if (pickReqd)
			    pickReqd = BoolStr.getBoolean(masterDataSet
				    .getString("PICK_REQD")); //$NON-NLS-1$
			if (rckReqd)
			    rckReqd = BoolStr.getBoolean(masterDataSet
				    .getString("RCK_REQD")); //$NON-NLS-1$
			if (bxiEnabled)
			    bxiEnabled = BoolStr.getBoolean(masterDataSet
				    .getString("BXI_ENABLED")); //$NON-NLS-1$
			if (boxReqd)
			    boxReqd = BoolStr.getBoolean(masterDataSet
				    .getString("BOX_REQD")); //$NON-NLS-1$
			if (!boxScheduled)
			    boxScheduled = BoolStr.getBoolean(masterDataSet
				    .getString("BOX_SCHD")); //$NON-NLS-1$
			// LOC_ADOPTED is copied from each row only while the value so far reads true, so the
			// first row that reads false fixes it for the rest of the selection.
			if (BoolStr.getBoolean(locAdopted))
			    locAdopted = masterDataSet
				    .getString("LOC_ADOPTED"); //$NON-NLS-1$

			// Stops early once every flag has reached the value that later rows can no longer
			// change; for example, all four required flags false, boxes scheduled and locations
			// not adopted.
			if (!pickReqd && !rckReqd && !bxiEnabled && !boxReqd
				&& boxScheduled && !BoolStr.getBoolean(locAdopted))
			    break;
		    }
		} finally {
		    masterDataSet.goToInternalRow(internalRow);
		    masterLoading = saveMasterLoading;
		    masterDataSet.enableDataSetEvents(true);
		}
	    } else {
		pickReqd = BoolStr.getBoolean(masterDataSet
			.getString("PICK_REQD")); //$NON-NLS-1$
		rckReqd = BoolStr.getBoolean(masterDataSet
			.getString("RCK_REQD")); //$NON-NLS-1$
		bxiEnabled = BoolStr.getBoolean(masterDataSet
			.getString("BXI_ENABLED")); //$NON-NLS-1$
		boxReqd = BoolStr.getBoolean(masterDataSet
			.getString("BOX_REQD")); //$NON-NLS-1$
		boxScheduled = BoolStr.getBoolean(masterDataSet
			.getString("BOX_SCHD")); //$NON-NLS-1$
		locAdopted = masterDataSet.getString("LOC_ADOPTED"); //$NON-NLS-1$
	    }

	    boolean proceed;
	    final HashMap param = new HashMap();

	    // The dialog opens only when at least one document can be generated; boxes count only when
	    // required, not yet scheduled and BXI is enabled. Otherwise all three GENERATE flags are
	    // forced to "F" and the fetch starts without asking.
	    if (pickReqd || rckReqd || boxReqd && !boxScheduled && bxiEnabled) {
		HashMap initParam = new HashMap();
		initParam.put("CAN_GENERATE_PKN", BoolStr.getString(pickReqd)); //$NON-NLS-1$
		initParam.put("CAN_GENERATE_CKR", BoolStr.getString(rckReqd)); //$NON-NLS-1$
		initParam.put("CAN_GENERATE_BOX", //$NON-NLS-1$
			BoolStr.getString(boxReqd && !boxScheduled && bxiEnabled));
		initParam.put("LOC_ADOPTED", locAdopted); //$NON-NLS-1$

		proceed = StartFetchDialog
			.show(GoodsDeliveryNoteFrame.this, initParam, param);
	    } else {
		proceed = true;
		param.put("GENERATE_BOX", "F"); //$NON-NLS-1$ //$NON-NLS-2$
		param.put("GENERATE_CKR", "F"); //$NON-NLS-1$ //$NON-NLS-2$
		param.put("GENERATE_PKN", "F"); //$NON-NLS-1$ //$NON-NLS-2$
	    }

	    if (proceed) {
		worker.setWorker(new WireWorker.Worker() {
		    public Object work() throws Throwable {
			VariantHolder result = new VariantHolder();
			VariantHolder output = new VariantHolder();
			GoodsDeliveryNote gdn = (GoodsDeliveryNote) new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(GoodsDeliveryNote.class);

			// Each selected row is fetched in turn on the worker; the first call that returns
			// false throws with the server's message, so later rows are not fetched and nothing is
			// returned for the earlier ones.
			if (rowInternals != null) {
			    boolean saveMasterLoading = masterLoading;
			    masterLoading = true;
			    masterDataSet.enableDataSetEvents(false);
			    Object[] resultSet = new Object[rowInternals.length];
			    try {
				for (int i = 0; i < rowInternals.length; i++) {
				    masterDataSet.goToInternalRow(rowInternals[i]);
				    // A fresh five-slot output array is built per call, with slot 0 prefilled, so
				    // one row's results never overwrite another's in resultSet.
				    output.value = new TransientRecordSet[5];
				    ((TransientRecordSet[]) output.value)[0] = new TransientRecordSet();
				    if (!gdn.startFetch(buildKey(), param,
					    output, result))
					throw new RemoteException(
						(String) result.value);

				    resultSet[i] = output.value;
				}
			    } finally {
				masterDataSet.goToInternalRow(internalRow);
				masterLoading = saveMasterLoading;
				masterDataSet.enableDataSetEvents(true);
			    }
			    return resultSet;
			} else {
			    output.value = new TransientRecordSet[5];
			    ((TransientRecordSet[]) output.value)[0] = new TransientRecordSet();
			    if (!gdn.startFetch(buildKey(), param, output,
				    result))
				throw new RemoteException((String) result.value);
			    return output.value;
			}
		    }
		});
		worker.setHook(new WireWorker.Hook() {
		    public void hook(Object resultWork) {
			// The hook clears itself first so a later action on the shared worker does not run
			// this hook again.
			worker.setHook(null);

			// Rows are revisited in the same order as in the worker, so resultSet index i matches
			// rowInternals index i when loadEntity is called.
			if (rowInternals != null) {
			    boolean saveMasterLoading = masterLoading;
			    masterLoading = true;
			    masterDataSet.enableDataSetEvents(false);
			    try {
				for (int i = 0; i < rowInternals.length; i++) {
				    masterDataSet
					    .goToInternalRow(rowInternals[i]);
				    // Pick and check documents are found by unit id and by this note's number
				    // stored in STB_NUM; the same tree serves both before the box branch clears
				    // it.
				    ConditionTree conditionTree = new ConditionTree();
				    conditionTree
					    .setRoot(new ConditionJointNode(
						    "AND")); //$NON-NLS-1$

				    ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
					    "UNIT_ID", //$NON-NLS-1$
					    1, "="); //$NON-NLS-1$
				    conditionLeafNode.setNumber(masterDataSet
					    .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
				    conditionTree.addChildLast(
					    conditionTree.getRoot(),
					    conditionLeafNode);

				    conditionLeafNode = new ConditionLeafNode(
					    "GDN_NUM", //$NON-NLS-1$
					    22, "="); //$NON-NLS-1$
				    conditionLeafNode.setString(masterDataSet
					    .getString("STB_NUM")); //$NON-NLS-1$

				    conditionTree.addChildLast(
					    conditionTree.getRoot(),
					    conditionLeafNode);

				    // Each "open after generate" flag may be absent from param, for instance when
				    // the dialog was skipped, so a null value leaves that document closed.
				    if (param.get("PKN_OPEN_AFT_GEN") != null //$NON-NLS-1$
					    && BoolStr.getBoolean(param.get(
						    "PKN_OPEN_AFT_GEN") //$NON-NLS-1$
						    .toString())) {
					DocHelper.show(GoodsDeliveryNoteFrame.this,
						"PKN", conditionTree); //$NON-NLS-1$
				    }
				    if (param.get("CKR_OPEN_AFT_GEN") != null //$NON-NLS-1$
					    && BoolStr.getBoolean(param.get(
						    "CKR_OPEN_AFT_GEN") //$NON-NLS-1$
						    .toString())) {
					DocHelper.show(GoodsDeliveryNoteFrame.this,
						"CKR", conditionTree); //$NON-NLS-1$
				    }
				    if (param.get("BOX_OPEN_AFT_GEN") != null //$NON-NLS-1$
					    && BoolStr.getBoolean(param.get(
						    "BOX_OPEN_AFT_GEN") //$NON-NLS-1$
						    .toString())) {
					// Box documents are found through their related-document fields instead, so
					// the tree is rebuilt with type GDN plus this row's unit id and number.
					conditionTree.clear();
					conditionTree
						.setRoot(new ConditionJointNode(
							"AND")); //$NON-NLS-1$

					conditionLeafNode = new ConditionLeafNode(
						"REL_DOC_TYPE", //$NON-NLS-1$
						22, "="); //$NON-NLS-1$
					conditionLeafNode.setString("GDN"); //$NON-NLS-1$
					conditionTree.addChildLast(
						conditionTree.getRoot(),
						conditionLeafNode);

					conditionLeafNode = new ConditionLeafNode(
						"REL_DOC_UNIT_ID", //$NON-NLS-1$
						1, "="); //$NON-NLS-1$
					conditionLeafNode.setNumber(masterDataSet
						.getBigDecimal("UNIT_ID")); //$NON-NLS-1$
					conditionTree.addChildLast(
						conditionTree.getRoot(),
						conditionLeafNode);

					conditionLeafNode = new ConditionLeafNode(
						"REL_DOC_NUM", //$NON-NLS-1$
						22, "="); //$NON-NLS-1$
					conditionLeafNode.setString(masterDataSet
						.getString("STB_NUM")); //$NON-NLS-1$

					conditionTree.addChildLast(
						conditionTree.getRoot(),
						conditionLeafNode);

					DocHelper.show(GoodsDeliveryNoteFrame.this,
						"BXN", conditionTree); //$NON-NLS-1$
				    }

				    loadEntity(((RecordSet[]) ((Object[]) resultWork)[i]));
				}
			    } finally {
				masterDataSet.goToInternalRow(internalRow);
				masterLoading = saveMasterLoading;
				masterDataSet.enableDataSetEvents(true);
			    }
			} else {
			    ConditionTree conditionTree = new ConditionTree();
			    conditionTree.setRoot(new ConditionJointNode(
				    "AND")); //$NON-NLS-1$

			    ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
				    "UNIT_ID", 1, "="); //$NON-NLS-1$ //$NON-NLS-2$
			    conditionLeafNode.setNumber(masterDataSet
				    .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
			    conditionTree.addChildLast(conditionTree.getRoot(),
				    conditionLeafNode);

			    conditionLeafNode = new ConditionLeafNode("GDN_NUM", //$NON-NLS-1$
				    22, "="); //$NON-NLS-1$
			    conditionLeafNode.setString(masterDataSet
				    .getString("STB_NUM")); //$NON-NLS-1$

			    conditionTree.addChildLast(conditionTree.getRoot(),
				    conditionLeafNode);

			    if (param.get("PKN_OPEN_AFT_GEN") != null //$NON-NLS-1$
				    && BoolStr.getBoolean(param.get(
					    "PKN_OPEN_AFT_GEN").toString())) { //$NON-NLS-1$
				DocHelper.show(GoodsDeliveryNoteFrame.this,
					"PKN", conditionTree); //$NON-NLS-1$
			    }
			    if (param.get("CKR_OPEN_AFT_GEN") != null //$NON-NLS-1$
				    && BoolStr.getBoolean(param.get(
					    "CKR_OPEN_AFT_GEN").toString())) { //$NON-NLS-1$
				DocHelper.show(GoodsDeliveryNoteFrame.this,
					"CKR", conditionTree); //$NON-NLS-1$
			    }
			    if (param.get("BOX_OPEN_AFT_GEN") != null //$NON-NLS-1$
				    && BoolStr.getBoolean(param.get(
					    "BOX_OPEN_AFT_GEN").toString())) { //$NON-NLS-1$
				conditionTree.clear();
				conditionTree.setRoot(new ConditionJointNode(
					"AND")); //$NON-NLS-1$

				conditionLeafNode = new ConditionLeafNode(
					"REL_DOC_TYPE", 22, "="); //$NON-NLS-1$ //$NON-NLS-2$
				conditionLeafNode.setString("GDN"); //$NON-NLS-1$
				conditionTree.addChildLast(
					conditionTree.getRoot(),
					conditionLeafNode);

				conditionLeafNode = new ConditionLeafNode(
					"REL_DOC_UNIT_ID", 1, "="); //$NON-NLS-1$ //$NON-NLS-2$
				conditionLeafNode.setNumber(masterDataSet
					.getBigDecimal("UNIT_ID")); //$NON-NLS-1$
				conditionTree.addChildLast(
					conditionTree.getRoot(),
					conditionLeafNode);

				conditionLeafNode = new ConditionLeafNode(
					"REL_DOC_NUM", 22, "="); //$NON-NLS-1$ //$NON-NLS-2$
				conditionLeafNode.setString(masterDataSet
					.getString("STB_NUM")); //$NON-NLS-1$

				conditionTree.addChildLast(
					conditionTree.getRoot(),
					conditionLeafNode);

				DocHelper.show(GoodsDeliveryNoteFrame.this,
					"BXN", conditionTree); //$NON-NLS-1$
			    }

			    loadEntity((RecordSet[]) resultWork);
			}
			// Runs for both single and multi-row fetches, after every row has been reloaded.
			showStatus();
		    }
		});
		worker.start();
	    }
	}
    }

    private class ReverseFetchAction extends AbstractAction {
	ReverseFetchAction() {
	    super(MessageFormat.format(DataModel.getDefault().getCaption(
		    "REVERSE_ACTION"), //$NON-NLS-1$
		    DataModel.getDefault().getCaption("FETCH")), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    // Reversing a fetch asks for confirmation first; any answer other than the first option
	    // cancels.
	    if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this,
		    MessageFormat
			    .format(
				    resourceBundle
					    .getString("MSG_ACTION_OBJECT_PROMPT"), //$NON-NLS-1$
				    MessageFormat.format(DataModel.getDefault()
					    .getCaption("REVERSE_ACTION"), //$NON-NLS-1$
					    DataModel.getDefault().getCaption(
						    "FETCH")), //$NON-NLS-1$
				    DataModel.getDefault().getCaption("GDN")), getTitle(), //$NON-NLS-1$
		    0, 3) != 0)
		return;
	    runAction(reverseFetchAction);
	}
    }

    private class ReverseDeliverAction extends AbstractAction {
	ReverseDeliverAction() {
	    super(MessageFormat.format(DataModel.getDefault().getCaption(
		    "REVERSE_ACTION"), //$NON-NLS-1$
		    DataModel.getDefault().getCaption("DELIVER")), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    runAction(reverseDeliverAction);
	}
    }

    private class StopFetchAction extends AbstractAction {
	StopFetchAction() {
	    super(MessageFormat.format(DataModel.getDefault().getCaption(
		    "STOP_ACTION"), //$NON-NLS-1$
		    DataModel.getDefault().getCaption("FETCH")), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    // Only the first option in the confirmation goes on to stop the fetch.
	    if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this,
		    resourceBundle.getString("MSG_GDN_STOP_FETCH"), title, //$NON-NLS-1$
		    0, 3) == 0) {
		runAction(stopFetchAction);
	    }
	}
    }

    private class PickListAction extends AbstractAction {
	PickListAction() {
	    super(MessageFormat.format(DataModel.getDefault().getCaption(
		    "LIST_OF"), //$NON-NLS-1$
		    DataModel.getDefault().getCaption("PKN")), null); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
	    // With no selected rows in the list, the current master row is used alone.
	    int[] rows = listTable.getSelectedRows();
	    if (rows.length == 0)
		rows = new int[] { masterDataSet.getRow() };

	    long internalRow = masterDataSet.getInternalRow();

	    ConditionTree conditionTree = new ConditionTree();
	    // Each row adds its own AND group of unit id and note number under an OR root, so the pick
	    // list shows the pick notes of every selected row.
	    conditionTree.setRoot(new ConditionJointNode("OR")); //$NON-NLS-1$

	    ConditionJointNode conditionJointNode = null;
	    ConditionLeafNode conditionLeafNode = null;

	    masterLoading = true;
	    masterDataSet.enableDataSetEvents(false);
	    String STB_NUM = null;
	    try {
		for (int row : rows) {
		    masterDataSet.goToRow(row);
		    conditionJointNode = new ConditionJointNode(
			    "AND"); //$NON-NLS-1$
		    conditionTree.addChildLast(conditionTree.getRoot(),
			    conditionJointNode);

		    conditionLeafNode = new ConditionLeafNode("UNIT_ID", //$NON-NLS-1$
			    1, "="); //$NON-NLS-1$
		    conditionLeafNode.setNumber(masterDataSet
			    .getBigDecimal("UNIT_ID")); //$NON-NLS-1$
		    conditionTree.addChildLast(conditionJointNode,
			    conditionLeafNode);

		    conditionLeafNode = new ConditionLeafNode("GDN_NUM", //$NON-NLS-1$
			    22, "="); //$NON-NLS-1$
		    conditionLeafNode
			    .setString(masterDataSet.getString("STB_NUM")); //$NON-NLS-1$
		    conditionTree.addChildLast(conditionJointNode,
			    conditionLeafNode);

		    // Only the first row's number is passed as GDN_NUM in the object parameters, even when
		    // several rows are selected.
		    if (STB_NUM == null)
			STB_NUM = masterDataSet.getString("STB_NUM"); //$NON-NLS-1$
		}
	    } finally {
		// The cursor and events are restored in finally, but masterLoading is reset to false
		// rather than to a saved value.
		masterDataSet.goToInternalRow(internalRow);
		masterDataSet.enableDataSetEvents(true);
		masterLoading = false;
	    }
	    HashMap<String, String> objectParam = new HashMap<String, String>();
	    objectParam.put("GDN_NUM", STB_NUM); //$NON-NLS-1$
	    DocHelper.show(GoodsDeliveryNoteFrame.this, "PKN", objectParam, //$NON-NLS-1$
		    conditionTree);
	}
    }

}
