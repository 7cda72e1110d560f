package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;

@SuppressWarnings("serial")
public class DocumentAllocatingFrame extends FunctionFrame {
    private JdbTable stockTable;
    private JdbTable detailTable;
    private JSplitPane mainSplitPane;
    private JSplitPane detailSplitPane;
    private JPanel optionPanel;
    private JCheckBox qtyAcblOnlyCheckBox;
    private JCheckBox groupCheckBox;
    private JCheckBox acblOnlyCheckBox;
    private JCheckBox acblOnlyCheckBox2;
    private JRadioButton allocByReqdRadio;
    private JRadioButton allocByRatioRadio;
    private JButton redoButton;
    private JPanel detailPanel;
    private JButton cancelButton;
    private CaInfoPanel caInfoPanel;
    private JCheckBox qtyMetCheckBox;
    private JCheckBox fullSpecCheck;
    private JCheckBox optionCheckBox;
    private JComboBox groupCombo;
    private StorageDataSet masterDataSet;
    private StorageDataSet allocDtlDataSet;
    private StorageDataSet stockDataSet;
    private TdDataSet astTdDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet stockTdDataSet;
    private StorageDataSet blockDocSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet auxDataSet;
    private CancelAction cancelAction = new CancelAction();
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Set while data sets are emptied, loaded or merged in code; callers save and restore it so
     * that nested changes see it held.
     */
    private boolean loading = false;
    private String[][] editions;
    private BigDecimal deliverId;
    private boolean assorted = false;
    private boolean busy = false;
    /**
     * One row per job: [0] JOB_DOC_TYPE, [1] JOB_DOC_NUM, [2] PROGRESS. It is built once, on the
     * first refresh, and then sent with every list, flush and redo call.
     */
    private Object[][] jobRows = null;
    private boolean autoLoad = false;

    private class QtyAcblOnlyCheckItemListener implements ItemListener {
	public void itemStateChanged(ItemEvent event) {
	    detailTable.getDataSet().refilter();
	    updateControls();
	}
    }

    private class SaveAction extends AbstractAction {
	public SaveAction() {
	    super(DataModel.getDefault().getCaption("SAVE"), null);
	    if (!Beans.isDesignTime()) {
		putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
			.getResource(
				"com/jalratro/workbench/resources/buttons/save.png")));
	    }
	    putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
		    "SAVE"));
	}

	public void actionPerformed(ActionEvent event) {
	    // A save is ignored while another remote call is still running, so two flushes never
	    // overlap.
	    if (!wireWorker.isIdle()) {
		return;
	    }
	    masterDataSet.post();
	    // An edit the detail data set rejects is handed to the registered exception listeners and
	    // the save stops; it is rethrown only when no listener exists.
	    try {
		detailTable.getDataSet().post();
	    } catch (DataSetException e) {
		if (DataSetException.getExceptionListeners() != null) {
		    DataSetException.getExceptionListeners().dispatch(
			    new ExceptionEvent(detailTable.getDataSet(),
				    detailTable, e));
		} else {
		    throw e;
		}
		return;
	    }
	    final DeltaRecordSet masterDelta = new DeltaRecordSet();
	    final DeltaRecordSet allocDelta = new DeltaRecordSet();
	    final DeltaRecordSet tdDelta = new DeltaRecordSet();
	    busy = true;
	    loading = true;
	    // The deltas are taken here, on the UI thread, before the worker starts, so the worker
	    // only ever reads these snapshot record sets.
	    try {
		detailTable.getDataSet().refilter();
		if (assorted) {
		    loading = true;

		    // merge the TD data set's changes into the allocation data set

		    allocDataSet.reset();
		    DataSetHelper.mergeTdDeltaToDataSet(allocTdDataSet,
			    new String[] { "QTY" }, new String[] { "ALLOC_BOX" },
			    allocDataSet, new String[] { "DOC_TYPE", "DOC_NUM",
				    "JOB_DOC_TYPE", "JOB_DOC_NUM", "PROD_CLS_ID",
				    "COLOR_ID", "SPEC_ID", "EDITION", }, new String[] {
				    "PROD_ID", "PROD_CODE" },
			    new String[] { "ALLOC_QTY" });
		}
		DataSetHelper.saveToDeltaRecordSet(masterDataSet, masterDelta,
			false, false);
		DataSetHelper.saveToDeltaRecordSet(allocDataSet, allocDelta,
			false, false);
		if (assorted) {
		    DataSetHelper.saveToDeltaRecordSet(allocTdDataSet,
			    tdDelta, false, false);
		}
	    } finally {
		loading = false;
		busy = false;
	    }
	    wireWorker.setHook(new WireWorker.Hook() {
		// The hook clears itself first, so a later call on this shared worker does not run it
		// again.
		public void hook(Object result) {
		    wireWorker.setHook(null);
		    if (result != null) {
			// results[0] backfills the allocation set and results[1] backfills the TD set,
			// matching the order of the deltas sent to flushJobDetail.
			DeltaRecordSet[] results = (DeltaRecordSet[]) result;
			DataSetHelper.backfillFromDeltaRecordSet(allocDataSet,
				results[0]);
			if (assorted) {
			    DataSetHelper.backfillFromDeltaRecordSet(
				    allocTdDataSet, results[1]);
			}
		    }
		    // Changes are merged even when the result is null, which happens when only the master
		    // row or nothing was sent.
		    masterDataSet.mergeChanges(false);
		    allocDataSet.mergeChanges(false);
		    if (assorted) {
			allocTdDataSet.mergeChanges(false);
		    }
		    setBusy(false);
		    if (qtyAcblOnlyCheckBox.isSelected()) {
			// The previous loading flag is restored instead of being cleared, in case the hook
			// runs inside another load.
			boolean oldLoading = loading;
			try {
			    loading = true;
			    stockTable.getDataSet().refilter();
			} finally {
			    loading = oldLoading;
			}
		    }
		    if (groupCheckBox.isSelected()
			    || qtyAcblOnlyCheckBox.isSelected()
			    || acblOnlyCheckBox2.isSelected()) {
			detailTable.getDataSet().refilter();
		    }
		    // Moving to the current row again makes the table re-sync after the refilter.
		    if (detailTable.getDataSet().getRow() >= 0) {
			detailTable.getDataSet().goToRow(
				detailTable.getDataSet().getRow());
		    }

		}
	    });
	    wireWorker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
		    VariantHolder message = new VariantHolder();
		    VariantHolder result = new VariantHolder();
		    AdmeasureUnit unit = (AdmeasureUnit) new RMIProxy(Consumer
			    .getDefaultConsumer().getSession())
			    .newStub(AdmeasureUnit.class);
		    // Each flush runs only when its delta has records; a failed flush throws the server's
		    // message, so the hook is not reached.
		    if (masterDelta.recordCount() > 0) { // save job
			if (!unit.flushJob(masterDelta.getNewRecordSet(),
				result, message)) {
			    throw new Exception((String) message.value);
			}
		    }

		    if (allocDelta.recordCount() > 0
			    || tdDelta.recordCount() > 0) { // save
			// distributions
			if (!unit.flushJobDetail(deliverId, jobRows,
				new DeltaRecordSet[] { allocDelta, tdDelta },
				result, message)) {
			    throw new Exception((String) message.value);
			}
			return result.value;
		    }
		    // A null result means no allocation delta went out, so the hook skips the backfill.
		    return null;
		}
	    });
	    wireWorker.start();
	}
    }

    private class RedoAction extends AbstractAction {
	RedoAction() {
	    super(DataModel.getDefault().getCaption("REDO"), null);
	    if (!Beans.isDesignTime()) {
		putValue(
			SMALL_ICON,
			new ImageIcon(
				getClass()
					.getClassLoader()
					.getResource(
						"com/jalratro/workbench/resources/buttons/redo.png")));
	    }
	    putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
		    "REDO"));
	}

	public void actionPerformed(ActionEvent e) {
	    wireWorker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
		    // Only jobs whose progress is "CN" are sent to redoJob; if none remain, the worker
		    // returns null and makes no remote call.
		    ArrayList docRows = new ArrayList();
		    for (int i = 0; i < jobRows.length; i++) {
			if (jobRows[i][2].equals("CN")) {
			    docRows.add(new Object[] { jobRows[i][0],
				    jobRows[i][1] });
			}
		    }
		    if (docRows.size() == 0) {
			return null;
		    }
		    Object[][] jobSels = (Object[][]) docRows.toArray(new Object[0][]);
		    VariantHolder message = new VariantHolder();
		    AdmeasureUnit unit = (AdmeasureUnit) new RMIProxy(Consumer
			    .getDefaultConsumer().getSession())
			    .newStub(AdmeasureUnit.class);
		    if (!unit.redoJob(jobSels, message)) {
			throw new RemoteException((String) message.value);
		    }

		    // The hook does not read this value; it updates jobRows directly.
		    return jobRows;
		}
	    });
	    wireWorker.setHook(new WireWorker.Hook() {
		public void hook(Object resultRows) {
		    wireWorker.setHook(null);
		    wireWorker.setCorrector(null);
		    wireWorker.setResumer(null);
		    // After the redo every job is set to "PG", including jobs that were not sent because
		    // they were not "CN".
		    for (int i = 0; i < jobRows.length; i++) {
			jobRows[i][2] = "PG"; // mark every job with progress PG
		    }
		    applyProgressFilter("CN");
		    updateControls();
		}
	    });
	    wireWorker.start();
	}
    }

    private class RefreshAction extends AbstractAction {
	RefreshAction() {
	    super(DataModel.getDefault().getCaption("REFRESH"), null);
	    if (!Beans.isDesignTime()) {
		putValue(
			SMALL_ICON,
			new ImageIcon(
				getClass()
					.getClassLoader()
					.getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
	    }
	    putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
		    "REFRESH"));
	}

	public void actionPerformed(ActionEvent e) {
	    // All sets are emptied under the loading flag so their listeners ignore the clearing.
	    try {
		loading = true;
		blockDocSet.empty();
		masterDataSet.empty();
		allocDataSet.empty();
		allocDtlDataSet.empty();
		stockDataSet.empty();
		allocTdDataSet.empty();
		astTdDataSet.empty();
	    } finally {
		loading = false;
	    }

	    // one AND node (DOC_TYPE, DOC_NUM) per document, joined by OR
	    final ConditionTree filter = new ConditionTree();
	    filter.setRoot(new ConditionJointNode("OR"));
	    // For example, two editions give OR(AND(DOC_TYPE=a, DOC_NUM=1), AND(DOC_TYPE=b,
	    // DOC_NUM=2)).
	    for (int i = 0; i < editions.length; i++) {
		ConditionJointNode jointNode = new ConditionJointNode("AND");
		filter.addChildLast(filter.getRoot(), jointNode);
		// 22 is passed as the field type code for both leaves.
		ConditionLeafNode leafNode = new ConditionLeafNode("DOC_TYPE",
			22, "=");
		leafNode.setString(editions[i][0]);
		filter.addChildLast(jointNode, leafNode);
		leafNode = new ConditionLeafNode("DOC_NUM", 22, "=");
		leafNode.setString(editions[i][1]);
		filter.addChildLast(jointNode, leafNode);
	    }

	    final HashMap filterParams = new HashMap();
	    filterParams.put("filter", filter);

	    final HashMap fullSpecParams = new HashMap();
	    // These maps are filled on the UI thread, so the worker uses the checkbox states as they
	    // were when refresh was pressed.
	    fullSpecParams.put("FULL_SPEC", fullSpecCheck.isSelected());

	    final HashMap detailParams = new HashMap();
	    detailParams.put("QTY_MET_INCLUDED", qtyMetCheckBox.isSelected());
	    detailParams.put("FULL_SPEC", fullSpecCheck.isSelected());
	    detailParams.put("BY_SEQ", allocByReqdRadio.isSelected());

	    wireWorker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
		    VariantHolder result = new VariantHolder();
		    result.value = new TransientRecordSet();
		    VariantHolder message = new VariantHolder();
		    AdmeasureUnit unit = (AdmeasureUnit) new RMIProxy(Consumer
			    .getDefaultConsumer().getSession())
			    .newStub(AdmeasureUnit.class);
		    if (!unit.listTask(deliverId, filterParams, result, message)) {
			throw new Exception((String) message.value);
		    }
		    RecordSet masterRs = (RecordSet) result.value;

		    // This reads masterRs by index up to editions.length, so the master list must return
		    // at least one record per edition, in the same order.
		    if (jobRows == null) {
			jobRows = new Object[editions.length][3];
			for (int i = 0; i < editions.length; i++) {
			    jobRows[i][0] = masterRs.getRecord(i).getField(
				    "JOB_DOC_TYPE").getString();
			    jobRows[i][1] = masterRs.getRecord(i).getField(
				    "JOB_DOC_NUM").getString();
			    jobRows[i][2] = masterRs.getRecord(i).getField(
				    "PROGRESS").getString();
			}
		    }
		    RecordSet stockRs = null;
		    RecordSet[] result2 = null;
		    // Stock and assortment records are fetched only when there is more than one edition;
		    // with one edition, slots 1 and 2 stay null and those sets are not loaded.
		    if (editions.length > 1) {
			result.value = new TransientRecordSet[] {
				new TransientRecordSet(),
				new TransientRecordSet() };
			if (!unit.listJobStock(deliverId, jobRows,
				fullSpecParams, null, result, message)) {
			    throw new Exception((String) message.value);
			}
			result2 = (RecordSet[]) result.value;
			stockRs = result2[0];
		    }

		    // The second holder is null when not assorted, so allocTdRs, slot 4, is null too.
		    result.value = new TransientRecordSet[] { new TransientRecordSet(),
			    assorted ? new TransientRecordSet() : null };
		    if (!unit.listJobDetail(deliverId, jobRows, detailParams,
			    null, result, message)) {
			throw new Exception((String) message.value);
		    }
		    RecordSet allocRs = ((RecordSet[]) result.value)[0];
		    RecordSet astRs = result2 == null ? null : result2[1];
		    RecordSet allocTdRs = ((RecordSet[]) result.value)[1];

		    // Slot order is master, stock, assortment TD, allocation, allocation TD, and the hook
		    // reads it by index.
		    return new RecordSet[] { masterRs, stockRs, astRs, allocRs,
			    allocTdRs };
		}
	    });
	    wireWorker.setHook(new WireWorker.Hook() {
		public void hook(Object result) {
		    wireWorker.setHook(null);
		    wireWorker.setCorrector(null);
		    wireWorker.setResumer(null);
		    RecordSet[] resultRecord = (RecordSet[]) result;
		    busy = true;
		    boolean loadingStatus = loading;
		    loading = true;
		    try {
			DataSetHelper.loadFromRecordSet(masterDataSet,
				resultRecord[0]);
			if (resultRecord[1] != null)
			    DataSetHelper.loadFromRecordSet(stockDataSet,
				    resultRecord[1]);
			if (resultRecord[2] != null)
			    DataSetHelper.loadFromRecordSet(astTdDataSet,
				    resultRecord[2]);
			DataSetHelper.loadFromRecordSet(allocDataSet,
				resultRecord[3]);
			// The same allocation records fill both allocDataSet and allocDtlDataSet.
			DataSetHelper.loadFromRecordSet(allocDtlDataSet,
				resultRecord[3]);
			if (resultRecord[4] != null)
			    DataSetHelper.loadFromRecordSet(allocTdDataSet,
				    resultRecord[4]);
			// Group handling runs here, while loading is still set, and only when autoLoad is on
			// and the group combo is visible.
			if (groupCombo.isVisible() && autoLoad) {
			    onGroupChanged();
			}
		    } finally {
			busy = false;
			// The stock table is refiltered before loading is restored, so the quantity-available
			// filter sees the load as finished only after it has run.
			if (qtyAcblOnlyCheckBox.isSelected())
			    stockTable.getDataSet().refilter();
			loading = loadingStatus;
		    }
		    if (groupCheckBox.isSelected()
			    || qtyAcblOnlyCheckBox.isSelected()
			    || acblOnlyCheckBox2.isSelected()) {
			detailTable.getDataSet().refilter();
		    }
		    updateUnitScope();
		    setBusy(false);
		    updateControls();
		    if (editions.length > 1
			    && stockTable.getDataSet().isOpen()
			    && stockTable.getDataSet().rowCount() > 0) {
			stockTable.getDataSet().first();
			if (caInfoPanel.isVisible()) {
			    sendCaEvent();
			}
		    }
		    if (detailTable.getDataSet().isOpen()
			    && detailTable.getDataSet().rowCount() > 0) {
			detailTable.getDataSet().first();
		    }
		    // The title gets receiving details only when exactly one master row was loaded and the
		    // detail panel is hidden.
		    if (!detailPanel.isVisible()
			    && masterDataSet.getRowCount() == 1) {
			String pageTitle = DataModel.getDefault().getCaption(
				"DOCUMENT_ALLOCATING");
			boolean first = true;
			// The receiving unit is added only when it differs from the session's OWNER_ID. The
			// first part added uses "--" as its separator and later parts use ":".
			if (!masterDataSet.isNull("RCV_UNIT_ID")
				&& masterDataSet
					.getBigDecimal("RCV_UNIT_ID")
					.compareTo(
						(BigDecimal) Consumer
							.getDefaultConsumer()
							.getEnv("OWNER_ID")) != 0) {
			    pageTitle += (first ? "--" : ":") + "["
				    + masterDataSet.getString("RCV_UNIT_NUM")
				    + "]"
				    + masterDataSet.getString("RCV_UNIT_NAME");
			    first = false;
			}
			if (!masterDataSet.isNull("RCV_WAREH_ID")) {
			    pageTitle += (first ? "--" : ":") + "["
				    + masterDataSet.getString("RCV_WAREH_NUM")
				    + "]"
				    + masterDataSet.getString("RCV_WAREH_NAME");
			    first = false;
			}
			setTitle(pageTitle);
		    }
		}
	    });
	    wireWorker.start();
	}
    }

}
