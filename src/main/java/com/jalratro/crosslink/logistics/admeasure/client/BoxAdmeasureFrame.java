/*
 * Runs an internal frame where boxes in a warehouse are moved between a list of boxes still open
 * for delivery tasks and a list of boxes allocated to job documents, then saved, stopped or
 * checked on the server through AdmeasureUnit. When the frame opens, prepareData and
 * checkPrivileges run on the shared VisibleWireWorker, and its hook passes the loaded code lists
 * to prepared before showStatus sets up the actions. Refresh builds filterTree from the one-row
 * masterSet and the filter panel, loads selectableSet with listTaskBox and selectedSet with
 * listJobBox, and the four arrow actions move rows between the two with copyRows. Save sends only
 * the delta of selectedSet to flushJobBox and merges the result back. Edits and row changes in
 * either list set modifiedFlag, which drives the save, cancel, refresh and check actions and the
 * prompt shown on closing, while column listeners on masterSet look up the warehouse and task
 * behind what the user types.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The Swing widgets are bound to StorageDataSets that initComponents builds: masterSet holds one
 * row of options and task details, while selectedSet and selectableSet share one 29-column layout
 * so that rows can be copied between them. All background work, from startup loading to save, stop
 * and check, goes through the single wireWorker field.
 */
public class BoxAdmeasureFrame extends FunctionFrame {
	private JPanel bottomPanel;
	private JButton deallAllButton;
	private JButton deallocButton;
	private JButton allocAllButton;
	private JButton allocButton;
	private JLabel unselCountLabel;
	private JLabel unselLineCaption;
	private JdbLabel unselQtyLabel;
	private JLabel unselQtyCaption;
	private JPanel unselTotalPanel;
	private JPanel unselFlowPanel;
	private JPanel unselFooterPanel;
	private JdbTable unselTable;
	private TableScrollPane unselScrollPane;
	private JdbTable selTable;
	private JPanel selTotalPanel;
	private JPanel selButtonPanel;
	private JLabel selCountLabel;
	private JLabel selLineCaption;
	private JdbLabel selQtyLabel;
	private JLabel selQtyCaption;
	private JPanel selFooterPanel;
	private TableScrollPane selScrollPane;
	private JPanel selectablePanel;
	private JPanel allocButtonPanel;
	private JPanel selectedPanel;
	private JButton detailButton;
	private JButton jobListButton;
	private JButton stopButton;
	private JButton checkButton;
	private JButton cancelButton;
	private JButton saveButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JCheckBox multiTaskCheck;
	private JSplitPane splitPane;
	private JPanel leftPanel;
	private JPanel optionPanel;
	private JLabel warehNumLabel;
	private JPanel warehPanel;
	private JdbTextField warehNumField;
	private JdbButton warehFindButton;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JPanel cardPanel;
	private JPanel singleTaskPanel;
	private JPanel multiTaskPanel;
	private JRadioButton admeasuringRadio;
	private JRadioButton allRadio;
	private JPanel taskInfoPanel;
	private JLabel docTypeLabel;
	private JdbComboBox docTypeCombo;
	private JLabel docNumLabel;
	private JPanel docNumPanel;
	private JdbTextField docNumField;
	private JdbButton docFindButton;
	private JLabel rcvUnitNumLabel;
	private JdbTextField rcvUnitNumField;
	private JLabel rcvUnitNameLabel;
	private JdbTextField rcvUnitNameField;
	private JLabel rcvWarehNumLabel;
	private JdbTextField rcvWarehNumField;
	private JLabel rcvWarehNameLabel;
	private JdbTextField rcvWarehNameField;
	private DataSetFilterPanel filterPanel;
	private JPanel rightPanel;
	private JToolBar toolBar;
	private JPanel multiTaskSpacer;
	/**
	 * Pick-list source for the DOC_TYPE_DESC columns. After prepared it holds only the SLC and IBC
	 * codes, so the document type combo offers just those two.
	 */
	private StorageDataSet docTypeSet;
	/**
	 * Pick-list source for JOB_DOC_TYPE_DESC. prepared loads it with every DOC_TYPE code,
	 * unfiltered.
	 */
	private StorageDataSet jobDocTypeSet;
	/**
	 * A single options row. Its WAREH_*, DOC_*, RCV_* and JOB_DOC_* columns feed buildFilter, the
	 * server calls and showStatus.
	 */
	private StorageDataSet masterSet;
	/**
	 * Boxes allocated to jobs, shown in selTable. Its delta is what SaveAction sends to the
	 * server.
	 */
	private StorageDataSet selectedSet;
	/**
	 * Boxes still available, shown in unselTable. The filter panel configuration is loaded against
	 * this set.
	 */
	private StorageDataSet selectableSet;
	/**
	 * Colour lookup loaded in prepared. It feeds the COLOR_CODE and COLOR_NAME pick lists of both
	 * box lists.
	 */
	private StorageDataSet colorSet;
	private StorageDataSet editionSet;

	/**
	 * Starts empty, so the privilege comparisons in prepared and in the warehouse picker match
	 * nothing until prepareData has read the SALES_DATA_PRIVILEGE_FIELD parameter.
	 */
	private String privilegeMode = "";
	/**
	 * Bundle named after this package plus ".Res". It supplies the MULTI_TASK check box text and
	 * the JOB_LIST action texts.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(BoxAdmeasureFrame.class.getPackage().getName() + ".Res");
	/**
	 * Each action is created once and bound to its button in initComponents. showStatus turns them
	 * on and off, and the buttons follow.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private DetailAction detailAction = new DetailAction();
	private JobListAction jobListAction = new JobListAction();
	private StopAction stopAction = new StopAction();
	private CheckAction checkAction = new CheckAction();
	private AllocAction allocAction = new AllocAction();
	private AllocAllAction allocAllAction = new AllocAllAction();
	private DeallocAction deallocAction = new DeallocAction();
	private DeallAction deallAllAction = new DeallAction();

	/**
	 * Shared by every background job. Each job installs its own worker and hook, and sometimes a
	 * corrector and resumer, before calling start, and each hook removes the callbacks again.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * The dirty flag read by isModified. It is normally changed through setModified, which
	 * refreshes the action states. The save hook is the exception and clears it directly.
	 */
	private boolean modifiedFlag = false;

	/**
	 * When true, the edit listeners on both lists ignore edits, so programmatic loads do not count
	 * as user changes.
	 */
	protected boolean loading = false;

	/**
	 * All three start false and are filled by checkPrivileges on the worker thread. Until then
	 * showStatus keeps every privilege-dependent action disabled.
	 */
	private boolean hasAdmeasurePriv = false;
	private boolean hasSalesCheckPriv = false;
	private boolean hasInternalCheckPriv = false;

	/**
	 * Rebuilt by buildFilter for each refresh and handed to the server as the "filter" map entry.
	 */
	protected ConditionTree filterTree = new ConditionTree();

	/**
	 * The warehouse record last picked in the dialog or fetched by lookup. The warehouse number
	 * validate reads it and then sets it back to null.
	 */
	private Record unitRecord = null;
	/**
	 * The first record returned by the document picker. It supplies the number written into
	 * DOC_NUM.
	 */
	private Record docRecord = null;
	/**
	 * Holds the task record returned by getTask only while the document number validate copies its
	 * fields into masterSet.
	 */
	private Record taskRecord = null;

	/**
	 * Semicolon-separated warehouse types computed in prepareData. It is passed to both the
	 * warehouse picker and the typed warehouse lookup.
	 */
	private String deliverableWarehTypes;

	/**
	 * Internal frame for allocating boxes to delivery tasks. The right list holds the boxes still
	 * available and the left list holds the boxes already allocated to jobs. The frame works
	 * either on a single task chosen by document, or on several tasks at once.
	 */
	public BoxAdmeasureFrame() {
		// Builds the frame shell first, then the components, then the filter configuration and
		// listeners, because loadConfig and the listeners need the data sets that initComponents
		// creates.
		super();

		// Sets the initial location and size. The pack call further down then resizes the frame to
		// the preferred size of its contents.
		this.setBounds(0, 0, 720, 540);
		// Closing always goes through internalFrameClosing, so unsaved changes can be confirmed
		// first.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// This listener starts the background loading when the frame opens and handles the
		// unsaved-changes prompt when it closes.
		this.addInternalFrameListener(new ThisInternalFrameListener());

		// An exception from initComponents is only printed, and construction continues with
		// whatever components were created.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The saved filter configuration is keyed by class path plus panel name.
		this.filterPanel.loadConfig(selectableSet, this.getClass().getName()
				.replace('.', '/')
				+ "#" + this.filterPanel.getName());
		this.pack();

		// Only edits made while not loading count as user modifications. The first edit turns the
		// dirty flag on, and later edits only refresh the button states.
		selectedSet.addEditListener(new EditAdapter() {
			@Override
			public void modifying(DataSet dataset) {
				if (loading) {
					return;
				}

				if (!isModified()) {
					setModified(true);
				} else {
					showStatus();
				}
			}
		});
		// Structural changes such as added or deleted rows, including those made by the allocate
		// and deallocate buttons, mark the frame as modified. Unlike the edit listeners above,
		// this one does not check loading.
		selectedSet.addDataChangeListener(new DataChangeAdapter() {
			@Override
			public void dataChanged(DataChangeEvent event) {
				if (!isModified()) {
					setModified(true);
				} else {
					showStatus();
				}
			}
		});
		// Same rule as for selectedSet. Moving boxes changes both lists, so either list can make
		// the frame dirty.
		selectableSet.addEditListener(new EditAdapter() {
			@Override
			public void modifying(DataSet dataset) {
				if (loading) {
					return;
				}

				if (!isModified()) {
					setModified(true);
				} else {
					showStatus();
				}
			}
		});
		selectableSet.addDataChangeListener(new DataChangeAdapter() {
			@Override
			public void dataChanged(DataChangeEvent event) {
				if (!isModified()) {
					setModified(true);
				} else {
					showStatus();
				}
			}
		});
	}

	/**
	 * Runs on the worker thread during startup. The array order matters: index 0 holds the
	 * DOC_TYPE codes, index 1 the colours and index 2 the EDITION codes, and prepared reads them
	 * by these positions. As a side effect it also fills privilegeMode and deliverableWarehTypes.
	 */
	protected Object prepareData() throws Exception {
		Object[] result = new Object[3];

		result[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		result[1] = ColorHelper.getRecordSet();
		result[2] = SysCodeHelper.getRecordSet("EDITION");

		privilegeMode = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		// Reads the warehouse types allowed for the SLO key. The "|" separators become ";" for the
		// unit lookups. An empty or missing setting falls back to WH.
		this.deliverableWarehTypes = new PatternedCodeTable(
				SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"))
				.get(new String[] { "SLO" }, null);
		if ((deliverableWarehTypes != null)
				&& (deliverableWarehTypes.length() > 0)) {
			// For example, a stored value "A|B|C" becomes "A;B;C". The backslash is needed because
			// replaceAll takes a regular expression, where a bare "|" would mean alternation.
			deliverableWarehTypes = deliverableWarehTypes.replaceAll("\\|", ";");
		} else {
			deliverableWarehTypes = "WH";
		}

		return result;
	}

	/**
	 * Called from the startup hook with the array returned by prepareData. It loads the lookup
	 * sets that the pick lists of all three data sets depend on.
	 */
	protected void prepared(Object arg) {
		Object[] values = (Object[]) arg;

		// The job document type list keeps every DOC_TYPE code. The document type list is a copy
		// cut down to SLC and IBC, the only types this frame can process.
		DataSetHelper.loadFromRecordSet(jobDocTypeSet, (RecordSet) values[0]);
		// The deletions below are made on this clone, not on values[0], which has already filled
		// jobDocTypeSet.
		RecordSet jobDocRecordSet = (RecordSet) ((RecordSet) values[0]).clone();
		// Iterates backwards so that deleting a record does not shift the indexes still to be
		// visited.
		for (int i = jobDocRecordSet.recordCount() - 1; i >= 0; i--) {
			String code = jobDocRecordSet.getRecord(i).getField("CODE")
					.getString();
			// For example, codes SLC, X and IBC leave only SLC and IBC. A record whose CODE field
			// is null would fail here, because getString is followed directly by equals.
			if (!code.equals("SLC") && !code.equals("IBC")) {
				jobDocRecordSet.delete(i);
			}
		}
		// Loaded after the filtering loop, so the document type combo never sees the removed
		// codes.
		DataSetHelper.loadFromRecordSet(docTypeSet, jobDocRecordSet);
		DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) values[1]);
		DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) values[2]);

		// Under receiver-based privilege modes, the filter panel's receiver lookups are limited to
		// units the user may access for BOX_ADMEASURE.
		if (this.privilegeMode.equals("VENDEE")
				|| this.privilegeMode.equals("VENDEE AND WAREHOUSE")) {
			filterPanel.getVariables().put("PRIV_RCV_UNIT", "BOX_ADMEASURE");
			filterPanel.getVariables().put("PRIV_RCV_WAREH", "BOX_ADMEASURE");
		}
	}

	/**
	 * Empties both box lists and clears the dirty flag. In full mode it also blanks every option
	 * field except the warehouse, so the chosen warehouse survives a clear.
	 */
	protected void clear(boolean liteOption) {
		// 清除
		if (!liteOption) {
			// Walks every masterSet column by index and nulls each one except the three warehouse
			// columns.
			for (int i = 0; i < masterSet.columnCount(); i++) {
				String columnName = masterSet.getColumn(i).getColumnName();
				if (!columnName.equals("WAREH_ID")
						&& !columnName.equals("WAREH_NUM")
						&& !columnName.equals("WAREH_NAME")) {
					masterSet.setAssignedNull(columnName);
				}
			}
		}

		// Calling reset after empty discards the pending deletions that empty leaves behind.
		// Without it, the next save delta would include them.
		selectedSet.empty();
		// Same pattern for both lists: empty removes the rows, and reset drops what empty
		// recorded.
		selectedSet.reset();
		selectableSet.empty();
		selectableSet.reset();

		// Called after the list operations, so any dirty flag that their change listeners set is
		// cleared again.
		setModified(false);
	}

	protected boolean isModified() {
		return this.modifiedFlag;
	}

	/**
	 * Every state change ends in showStatus, so the buttons always follow the flag.
	 */
	protected void setModified(boolean modified) {
		// Returns early when the flag is unchanged, so showStatus is not called again for every
		// keystroke.
		if (this.modifiedFlag == modified) {
			return;
		}

		this.modifiedFlag = modified;

		showStatus();
	}

	/**
	 * Runs on the worker thread right after prepareData. Each call checks one privilege name
	 * against Global.UNKNOWN_ID with a null first argument, and all three calls reuse the holder
	 * fo, whose value is not read afterwards.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder fo = new VariantHolder();
		hasAdmeasurePriv = SysUserPaHelper.validate(null, "BOX_ADMEASURE",
				Global.UNKNOWN_ID, fo);

		hasSalesCheckPriv = SysUserPaHelper.validate(null,
				"SALES_ORDER_CHECK", Global.UNKNOWN_ID, fo);
		hasInternalCheckPriv = SysUserPaHelper.validate(null,
				"INTERNAL_ORDER_CHECK", Global.UNKNOWN_ID, fo);
	}

	/**
	 * Recomputes the enabled state of all twelve actions and the two row-count labels from the
	 * privileges, the mode check box, the dirty flag and the contents of the three data sets. It
	 * is called after any change that can affect them.
	 */
	protected void showStatus() {
		// Action states and labels are Swing state, so they are only touched on the event dispatch
		// thread. Calls from worker threads are ignored.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		// Save and cancel both depend only on the dirty flag, so both are offered exactly when
		// something is unsaved.
		boolean _saveEnabled = isModified();
		boolean _cancelEnabled = isModified();
		// Detail needs the admeasure privilege. In multi-task mode it also needs a selected row in
		// the selected list. In single-task mode it needs both the document type and the document
		// number in the master row.
		boolean _detailEnabled = hasAdmeasurePriv
				&& (multiTaskCheck.isSelected()
						&& selTable.getSelectedRowCount() > 0 || !multiTaskCheck
						.isSelected()
						&& masterSet.getRowCount() > 0
						&& masterSet.getString("DOC_TYPE").length() > 0 && masterSet
						.getString("DOC_NUM").length() > 0);
		// Stop only applies in single-task mode, when the task already has a job document number.
		boolean _jobStopEnabled = !multiTaskCheck.isSelected()
				&& _detailEnabled
				&& masterSet.getString("JOB_DOC_NUM").length() > 0;
		// Check is disabled while changes are unsaved. It needs a warehouse and a complete job
		// document key. The document type must match a check privilege: IBC needs the internal
		// order privilege and SLC needs the sales order privilege.
		boolean _checkEnabled = !multiTaskCheck.isSelected() // 单任务
				&& !isModified()
				&& masterSet.getRowCount() > 0 && !masterSet.isNull("WAREH_ID")
				&& masterSet.getString("JOB_DOC_TYPE").length() > 0
				&& !masterSet.isNull("JOB_DOC_NUM")
				&& masterSet.getString("JOB_DOC_NUM").length() > 0
				&& (masterSet.getString("DOC_TYPE").equals("IBC")
						&& hasInternalCheckPriv || masterSet
						.getString("DOC_TYPE").equals("SLC")
						&& hasSalesCheckPriv);
		// Both allocate actions depend only on the source list having rows, not on a table
		// selection. Pressing "<" with nothing selected therefore moves nothing.
		boolean _allocEnabled = hasAdmeasurePriv
				&& selectableSet.getRowCount() > 0;
		boolean _deallocEnabled = hasAdmeasurePriv
				&& selectedSet.getRowCount() > 0;

		// For example, in single-task mode with saved changes, a warehouse and a job document key,
		// DOC_TYPE IBC and only the sales order privilege gives _checkEnabled false, while
		// DOC_TYPE SLC gives true.
		saveAction.setEnabled(_saveEnabled);
		cancelAction.setEnabled(_cancelEnabled);
		detailAction.setEnabled(_detailEnabled);
		// Job list needs multi-task mode and at least one allocated row, because JobListAction
		// builds its filter from the rows of selectedSet.
		jobListAction.setEnabled(hasAdmeasurePriv
				&& multiTaskCheck.isSelected() && selectedSet.rowCount() > 0);
		stopAction.setEnabled(_jobStopEnabled);
		checkAction.setEnabled(_checkEnabled);
		// A refresh empties both lists, so it is offered only when there is nothing unsaved to
		// lose.
		refreshAction.setEnabled(hasAdmeasurePriv && !isModified());
		allocAction.setEnabled(_allocEnabled);
		allocAllAction.setEnabled(_allocEnabled);
		deallocAction.setEnabled(_deallocEnabled);
		deallAllAction.setEnabled(_deallocEnabled);

		// Row counts are shown only for open data sets. A closed set is shown as zero.
		if (selTable.getDataSet().isOpen()) {
			selCountLabel
					.setText(Integer.toString(selTable.getDataSet().getRowCount()));
		} else {
			selCountLabel.setText("0");
		}

		if (unselTable.getDataSet().isOpen()) {
			unselCountLabel.setText(Integer.toString(unselTable.getDataSet()
					.getRowCount()));
		} else {
			unselCountLabel.setText("0");
		}
	}

	/**
	 * Checks the required options, then rebuilds filterTree. The root is an AND of the
	 * mode-specific conditions plus the user's filter-panel conditions. A warehouse is always
	 * required. Document type and number are required only in single-task mode.
	 */
	private void buildFilter() throws Exception {
		// The warehouse is tested first, so a missing warehouse is reported before any document
		// field.
		if (masterSet.getString("WAREH_NUM").length() == 0) { // 必须指定仓库
			throw new ColumnRequiredException(masterSet.getColumn("WAREH_NUM"),
					warehNumField);
		} else if (!multiTaskCheck.isSelected()) {
			if (masterSet.getString("DOC_TYPE").length() == 0) { // 必须指定单据类型
				throw new ColumnRequiredException(masterSet
						.getColumn("DOC_TYPE"), docTypeCombo);
			}
			if (masterSet.getString("DOC_NUM").length() == 0) { // 必须指定单据号码
				throw new ColumnRequiredException(masterSet.getColumn("DOC_NUM"),
						docNumField);
			}
		}

		// Gathers the user's filter-panel conditions into filterTree before the root is replaced
		// below.
		filterPanel.buildFilterTree(filterTree); // 构建基本查询表达式
		// The filter-panel tree is copied aside before the root is replaced. The panel conditions
		// can then be attached again under the new AND root. An empty panel contributes nothing.
		ConditionTree derivedFilterTree = filterTree.isEmpty() ? null
				: filterTree.derive(filterTree.getRoot());
		// Worked example: the panel gives condition A, and single-task mode has type SLC and
		// number N. The result is then AND(DOC_TYPE = SLC, DOC_NUM = N, A).
		filterTree.setRoot(new ConditionJointNode("AND"));

		// 添加扩展的查询表达式 ...
		if (multiTaskCheck.isSelected()) { // 多任务
			// With allRadio selected, which is the default, no extra leaf is added, and multi-task
			// mode relies only on the warehouse and panel conditions.
			if (admeasuringRadio.isSelected()) { // 仅正在复磅
				// In the "admeasuring only" option, only boxes that already have a job document
				// number are listed.
				ConditionLeafNode leafNode = new ConditionLeafNode("JOB_DOC_NUM",
						22, "INN");
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
			}
		} else { // 单任务
			// Index 0 is skipped, so no document-type condition is added when the first combo
			// entry is selected.
			if (docTypeCombo.getSelectedIndex() > 0) { // 单据类型
				// The combo items are CodeValue pairs, and the condition uses the code, not the
				// shown description.
				String docType = ((CodeValue) docTypeCombo.getSelectedItem()).code
						.toString();
				ConditionLeafNode leafNode = new ConditionLeafNode("DOC_TYPE", 22,
						"=");
				leafNode.setString(docType);
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
			}
			// Read from the field text, not from masterSet, and trimmed, so surrounding blanks
			// never reach the condition.
			String docNum = docNumField.getText().trim(); // 单据号码
			if (docNum.length() > 0) {
				ConditionLeafNode leafNode = new ConditionLeafNode("DOC_NUM", 22,
						"=");
				leafNode.setString(docNum);
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
			}
		}
		if (derivedFilterTree != null) {
			// The copied panel tree is attached as one child subtree, so its own AND or OR
			// structure is kept under the new root.
			filterTree.addChildLast(filterTree.getRoot(), derivedFilterTree,
					derivedFilterTree.getRoot());
		}

		// Removes empty branches left when no extra condition was added.
		filterTree.shear();
	}

	/**
	 * Moves the selected rows of fromTable's data set into toSet in two passes. The first pass
	 * appends a copy of each row to toSet and records its internal row id. The second pass deletes
	 * the sources by those ids, so the view indexes in selectedRows stay valid throughout the
	 * copying. Both lists share the same column layout, which the copy relies on. For example,
	 * selecting view rows 1 and 3 of five appends two rows to toSet and leaves three in the
	 * source.
	 */
	@SuppressWarnings("deprecation")
	private void copyRows(JdbTable fromTable, DataSet toSet) {
		DataSet fromSet = fromTable.getDataSet();
		// The indexes come from the table view. An empty selection gives an empty array, and both
		// loops then do nothing.
		int[] selectedRows = fromTable.getSelectedRows();

		DataRow fromRow = new DataRow(fromSet);
		// One reusable buffer per data set. fromRow is refilled for each selected row and copied
		// into toRow.
		DataRow toRow = new DataRow(toSet);
		long[] internalRows = new long[selectedRows.length];

		for (int i = 0; i < selectedRows.length; i++) {
			fromSet.getDataRow(selectedRows[i], fromRow);
			fromRow.copyTo(toRow);
			toSet.addRow(toRow);
			// Posting each row at once commits the insert before the cursor of fromSet is moved
			// for the next row.
			toSet.post();
			// This records the internal row of the row just read by getDataRow. The delete loop
			// below uses it, so it stays valid after other rows are removed.
			fromSet.goToRow(selectedRows[i]);
			internalRows[i] = fromSet.getInternalRow();
		}
		// Deleting by internal row id means the order of deletion does not matter, even though
		// each delete renumbers the remaining view rows.
		for (int i = 0; i < internalRows.length; i++) {
			fromSet.goToInternalRow(internalRows[i]);
			fromSet.deleteRow();
		}
	}

	/**
	 * Selects every row of the table and then hands off to copyRows. The selection needs no
	 * clearing, because the rows are deleted from the source.
	 */
	private void copyAllRows(JdbTable fromTable, DataSet toSet) {
		fromTable.selectAll();

		copyRows(fromTable, toSet);
	}

	/**
	 * Builds the three main data sets and their lookup sets first, then the Swing tree. Lookup
	 * sets such as docTypeSet, colorSet and editionSet are created before the columns whose pick
	 * lists refer to them.
	 */
	private void initComponents() throws Exception {
		docTypeSet = new StorageDataSet();
		masterSet = new StorageDataSet();
		editionSet = new StorageDataSet();
		jobDocTypeSet = new StorageDataSet();

		// masterSet columns get only a model of the form TABLE.COLUMN. The rest of the class
		// addresses them by the part after the dot, such as WAREH_NUM or DOC_NUM.
		Column OptionDataSetColumn1 = new Column();
		OptionDataSetColumn1.setModel("WAREH.WAREH_ID");

		Column OptionDataSetColumn2 = new Column();
		// Typed warehouse numbers are forced to upper case before the change listener validates
		// them.
		OptionDataSetColumn2.setCharacterCase(CharacterCase.upperCase);
		// The custom edit listener serves the find button next to the field, and the change
		// listener validates typed numbers. Both share unitRecord.
		OptionDataSetColumn2
				.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		OptionDataSetColumn2
				.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		OptionDataSetColumn2.setModel("WAREH.WAREH_NUM");

		Column OptionDataSetColumn3 = new Column();
		OptionDataSetColumn3.setModel("WAREH.WAREH_NAME");

		Column OptionDataSetColumn4 = new Column();
		OptionDataSetColumn4.setVisible(0);
		// Changing the document type runs this listener, which clears DOC_NUM.
		OptionDataSetColumn4
				.addColumnChangeListener(new OptionDataSetDocTypeColumnChangeListener());
		OptionDataSetColumn4.setModel("DOC.DOC_TYPE");

		Column OptionDataSetColumn5 = new Column();
		// Links DOC_TYPE to the CODE column of docTypeSet and shows DESCRIPTION. The combo bound
		// to DOC_TYPE_DESC thereby writes the code into DOC_TYPE.
		OptionDataSetColumn5.setPickList(new PickListDescriptor(docTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		OptionDataSetColumn5.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column OptionDataSetColumn6 = new Column();
		// Same pairing as for the warehouse: a picker that filters documents, and a validator that
		// fetches the task for a typed number.
		OptionDataSetColumn6
				.addColumnCustomEditListener(new OptionDataSetDocNumColumnCustomEditListener());
		OptionDataSetColumn6
				.addColumnChangeListener(new OptionDataSetDocNumColumnChangeListener());
		OptionDataSetColumn6.setModel("DOC.DOC_NUM");

		Column OptionDataSetColumn7 = new Column();
		OptionDataSetColumn7.setVisible(0);
		// The hidden id columns are kept next to their visible number and name columns, and they
		// are filled from the task record when a document number is validated.
		OptionDataSetColumn7.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");

		Column OptionDataSetColumn8 = new Column();
		OptionDataSetColumn8.setModel("RCV_UNIT.RCV_UNIT_NUM");

		Column OptionDataSetColumn9 = new Column();
		OptionDataSetColumn9.setModel("RCV_UNIT.RCV_UNIT_NAME");

		Column OptionDataSetColumn10 = new Column();
		OptionDataSetColumn10.setVisible(0);
		OptionDataSetColumn10.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");

		Column OptionDataSetColumn11 = new Column();
		OptionDataSetColumn11.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column OptionDataSetColumn12 = new Column();
		OptionDataSetColumn12.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column OptionDataSetColumn13 = new Column();
		OptionDataSetColumn13.setVisible(0);
		OptionDataSetColumn13.setModel("JOB_DOC.JOB_DOC_TYPE");

		// Uses jobDocTypeSet, the full code list, because a job document type may be any DOC_TYPE
		// code, not only SLC or IBC.
		Column OptionDataSetColumn14 = new Column();
		OptionDataSetColumn14.setPickList(new PickListDescriptor(jobDocTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "JOB_DOC_TYPE" }, "DESCRIPTION", true));
		OptionDataSetColumn14.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");

		Column OptionDataSetColumn15 = new Column();
		OptionDataSetColumn15.setModel("JOB_DOC.JOB_DOC_NUM");
		masterSet.setColumns(new Column[] { OptionDataSetColumn1,
				OptionDataSetColumn2, OptionDataSetColumn3,
				OptionDataSetColumn4, OptionDataSetColumn5,
				OptionDataSetColumn6, OptionDataSetColumn7,
				OptionDataSetColumn8, OptionDataSetColumn9,
				OptionDataSetColumn10, OptionDataSetColumn11,
				OptionDataSetColumn12, OptionDataSetColumn13,
				OptionDataSetColumn14, OptionDataSetColumn15 });
		// Opened empty. The option fields bound to it create its single row as the user types.
		masterSet.open();

		colorSet = new StorageDataSet();
		selectedSet = new StorageDataSet();

		// Column layout for the allocated list. selectableSet repeats it column for column, which
		// copyRows depends on.
		Column SelectedDataSetColumn1 = new Column();
		SelectedDataSetColumn1.setVisible(0);
		SelectedDataSetColumn1.setModel("DOC.DOC_TYPE");

		Column SelectedDataSetColumn2 = new Column();
		SelectedDataSetColumn2.setVisible(0);
		SelectedDataSetColumn2.setPickList(new PickListDescriptor(docTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		SelectedDataSetColumn2.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column SelectedDataSetColumn3 = new Column();
		SelectedDataSetColumn3.setVisible(0);
		SelectedDataSetColumn3.setModel("DOC.DOC_NUM");

		Column SelectedDataSetColumn4 = new Column();
		SelectedDataSetColumn4.setVisible(0);
		SelectedDataSetColumn4.setModel("JOB_DOC.JOB_DOC_TYPE");

		Column SelectedDataSetColumn5 = new Column();
		SelectedDataSetColumn5.setPickList(new PickListDescriptor(jobDocTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "JOB_DOC_TYPE" }, "DESCRIPTION", true));
		SelectedDataSetColumn5.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");

		Column SelectedDataSetColumn6 = new Column();
		SelectedDataSetColumn6.setModel("JOB_DOC.JOB_DOC_NUM");

		Column SelectedDataSetColumn7 = new Column();
		SelectedDataSetColumn7.setVisible(0);
		SelectedDataSetColumn7.setModel("VENDER.VENDER_ID");

		Column SelectedDataSetColumn8 = new Column();
		SelectedDataSetColumn8.setModel("VENDER.VENDER_CODE");

		Column SelectedDataSetColumn9 = new Column();
		SelectedDataSetColumn9.setModel("VENDER.VENDER_NAME");

		Column SelectedDataSetColumn10 = new Column();
		SelectedDataSetColumn10.setModel("BOX.BOX_CODE");

		Column SelectedDataSetColumn11 = new Column();
		SelectedDataSetColumn11.setModel("BOX.PROD_CLS_ID");
		SelectedDataSetColumn11.setVisible(0);

		Column SelectedDataSetColumn12 = new Column();
		SelectedDataSetColumn12.setModel("PROD_CLS.PROD_CLS_CODE");

		Column SelectedDataSetColumn13 = new Column();
		SelectedDataSetColumn13.setModel("PROD_CLS.PROD_NAME");

		Column SelectedDataSetColumn14 = new Column();
		SelectedDataSetColumn14.setModel("BOX.COLOR_ID");
		SelectedDataSetColumn14.setVisible(0);

		Column SelectedDataSetColumn15 = new Column();
		SelectedDataSetColumn15.setModel("COLOR.COLOR_CODE");
		SelectedDataSetColumn15.setVisible(0);
		// The colour code and name are shown through pick lists keyed on COLOR_ID, so the server
		// only has to supply the id.
		SelectedDataSetColumn15.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		SelectedDataSetColumn15.setCalcType(3);

		Column SelectedDataSetColumn16 = new Column();
		SelectedDataSetColumn16.setModel("COLOR.COLOR_NAME");
		SelectedDataSetColumn16.setEditable(false);
		SelectedDataSetColumn16.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		SelectedDataSetColumn16.setCalcType(3);

		// The edition description further down is looked up the same way, through editionSet
		// matched on CODE against EDITION.
		Column SelectedDataSetColumn17 = new Column();
		SelectedDataSetColumn17.setModel("PRODUCT.EDITION");
		SelectedDataSetColumn17.setVisible(0);

		Column SelectedDataSetColumn18 = new Column();
		SelectedDataSetColumn18.setModel("SYS_CODE_DESC.EDITION_DESC");
		SelectedDataSetColumn18.setEditable(false);
		SelectedDataSetColumn18.setPickList(new PickListDescriptor(editionSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column SelectedDataSetColumn19 = new Column();
		SelectedDataSetColumn19.setModel("BOX.EGN_STR");
		SelectedDataSetColumn19.setVisible(0);

		Column SelectedDataSetColumn20 = new Column();
		SelectedDataSetColumn20.setModel("BOX.SAT_ID");
		SelectedDataSetColumn20.setVisible(0);

		Column SelectedDataSetColumn21 = new Column();
		SelectedDataSetColumn21.setModel("SAT.SAT_NUM");

		Column SelectedDataSetColumn22 = new Column();
		SelectedDataSetColumn22.setModel("BOX.TTL_QTY");

		Column SelectedDataSetColumn23 = new Column();
		SelectedDataSetColumn23.setVisible(0);
		SelectedDataSetColumn23.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");

		Column SelectedDataSetColumn24 = new Column();
		SelectedDataSetColumn24.setVisible(0);
		SelectedDataSetColumn24.setModel("RCV_UNIT.RCV_UNIT_NUM");

		Column SelectedDataSetColumn25 = new Column();
		SelectedDataSetColumn25.setVisible(0);
		SelectedDataSetColumn25.setModel("RCV_UNIT.RCV_UNIT_NAME");

		Column SelectedDataSetColumn26 = new Column();
		SelectedDataSetColumn26.setVisible(0);
		SelectedDataSetColumn26.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");

		Column SelectedDataSetColumn27 = new Column();
		SelectedDataSetColumn27.setVisible(0);
		SelectedDataSetColumn27.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column SelectedDataSetColumn28 = new Column();
		SelectedDataSetColumn28.setVisible(0);
		SelectedDataSetColumn28.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column SelectedDataSetColumn29 = new Column();
		SelectedDataSetColumn29.setModel("BOX.TTL_QTY");
		// A second column on BOX.TTL_QTY, so it is renamed to TTL_QTY_SUM to avoid clashing with
		// the plain TTL_QTY column. The footer label selQtyLabel binds to this name.
		SelectedDataSetColumn29.setColumnName("TTL_QTY_SUM");
		// A running sum of TTL_QTY over all rows, shown in the footer of the list.
		SelectedDataSetColumn29.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		SelectedDataSetColumn29.setCalcType(2);
		selectedSet
				.setColumns(new Column[] { SelectedDataSetColumn1,
						SelectedDataSetColumn2, SelectedDataSetColumn3,
						SelectedDataSetColumn4, SelectedDataSetColumn5,
						SelectedDataSetColumn6, SelectedDataSetColumn7,
						SelectedDataSetColumn8, SelectedDataSetColumn9,
						SelectedDataSetColumn10, SelectedDataSetColumn11,
						SelectedDataSetColumn12, SelectedDataSetColumn13,
						SelectedDataSetColumn14, SelectedDataSetColumn15,
						SelectedDataSetColumn16, SelectedDataSetColumn17,
						SelectedDataSetColumn18, SelectedDataSetColumn19,
						SelectedDataSetColumn20, SelectedDataSetColumn21,
						SelectedDataSetColumn22, SelectedDataSetColumn23,
						SelectedDataSetColumn24, SelectedDataSetColumn25,
						SelectedDataSetColumn26, SelectedDataSetColumn27,
						SelectedDataSetColumn28, SelectedDataSetColumn29 });
		selectedSet.open();

		// Built the same way as selectedSet, so a row copied by copyRows lands in matching
		// columns.
		selectableSet = new StorageDataSet();

		Column SelectableDataSetColumn1 = new Column();
		SelectableDataSetColumn1.setVisible(0);
		SelectableDataSetColumn1.setModel("DOC.DOC_TYPE");

		Column SelectableDataSetColumn2 = new Column();
		SelectableDataSetColumn2.setVisible(0);
		SelectableDataSetColumn2.setPickList(new PickListDescriptor(docTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		SelectableDataSetColumn2.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column SelectableDataSetColumn3 = new Column();
		SelectableDataSetColumn3.setVisible(0);
		SelectableDataSetColumn3.setModel("DOC.DOC_NUM");

		Column SelectableDataSetColumn4 = new Column();
		SelectableDataSetColumn4.setVisible(0);
		SelectableDataSetColumn4.setModel("JOB_DOC.JOB_DOC_TYPE");

		Column SelectableDataSetColumn5 = new Column();
		SelectableDataSetColumn5.setPickList(new PickListDescriptor(jobDocTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "JOB_DOC_TYPE" }, "DESCRIPTION", true));
		SelectableDataSetColumn5.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");

		Column SelectableDataSetColumn6 = new Column();
		SelectableDataSetColumn6.setModel("JOB_DOC.JOB_DOC_NUM");

		Column SelectableDataSetColumn7 = new Column();
		SelectableDataSetColumn7.setVisible(0);
		SelectableDataSetColumn7.setModel("VENDER.VENDER_ID");

		Column SelectableDataSetColumn8 = new Column();
		SelectableDataSetColumn8.setModel("VENDER.VENDER_CODE");

		Column SelectableDataSetColumn9 = new Column();
		SelectableDataSetColumn9.setModel("VENDER.VENDER_NAME");

		Column SelectableDataSetColumn10 = new Column();
		SelectableDataSetColumn10.setModel("BOX.BOX_CODE");

		Column SelectableDataSetColumn11 = new Column();
		SelectableDataSetColumn11.setModel("BOX.PROD_CLS_ID");
		SelectableDataSetColumn11.setVisible(0);

		Column SelectableDataSetColumn12 = new Column();
		SelectableDataSetColumn12.setModel("PROD_CLS.PROD_CLS_CODE");

		Column SelectableDataSetColumn13 = new Column();
		SelectableDataSetColumn13.setModel("PROD_CLS.PROD_NAME");

		Column SelectableDataSetColumn14 = new Column();
		SelectableDataSetColumn14.setModel("BOX.COLOR_ID");
		SelectableDataSetColumn14.setVisible(0);

		Column SelectableDataSetColumn15 = new Column();
		SelectableDataSetColumn15.setModel("COLOR.COLOR_CODE");
		SelectableDataSetColumn15.setVisible(0);
		SelectableDataSetColumn15.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		SelectableDataSetColumn15.setCalcType(3);

		Column SelectableDataSetColumn16 = new Column();
		SelectableDataSetColumn16.setEditable(false);
		SelectableDataSetColumn16.setModel("COLOR.COLOR_NAME");
		SelectableDataSetColumn16.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		SelectableDataSetColumn16.setCalcType(3);

		Column SelectableDataSetColumn17 = new Column();
		SelectableDataSetColumn17.setModel("PRODUCT.EDITION");
		SelectableDataSetColumn17.setVisible(0);

		Column SelectableDataSetColumn18 = new Column();
		SelectableDataSetColumn18.setModel("SYS_CODE_DESC.EDITION_DESC");
		SelectableDataSetColumn18.setEditable(false);
		SelectableDataSetColumn18.setPickList(new PickListDescriptor(editionSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column SelectableDataSetColumn19 = new Column();
		SelectableDataSetColumn19.setModel("BOX.EGN_STR");
		SelectableDataSetColumn19.setVisible(0);

		Column SelectableDataSetColumn20 = new Column();
		SelectableDataSetColumn20.setModel("BOX.SAT_ID");
		SelectableDataSetColumn20.setVisible(0);

		Column SelectableDataSetColumn21 = new Column();
		SelectableDataSetColumn21.setModel("SAT.SAT_NUM");

		Column SelectableDataSetColumn22 = new Column();
		SelectableDataSetColumn22.setModel("BOX.TTL_QTY");

		Column SelectableDataSetColumn23 = new Column();
		SelectableDataSetColumn23.setVisible(0);
		SelectableDataSetColumn23.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");

		Column SelectableDataSetColumn24 = new Column();
		SelectableDataSetColumn24.setVisible(0);
		SelectableDataSetColumn24.setModel("RCV_UNIT.RCV_UNIT_NUM");

		Column SelectableDataSetColumn25 = new Column();
		SelectableDataSetColumn25.setVisible(0);
		SelectableDataSetColumn25.setModel("RCV_UNIT.RCV_UNIT_NAME");

		Column SelectableDataSetColumn26 = new Column();
		SelectableDataSetColumn26.setVisible(0);
		SelectableDataSetColumn26.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");

		Column SelectableDataSetColumn27 = new Column();
		SelectableDataSetColumn27.setVisible(0);
		SelectableDataSetColumn27.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column SelectableDataSetColumn28 = new Column();
		SelectableDataSetColumn28.setVisible(0);
		SelectableDataSetColumn28.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column SelectableDataSetColumn29 = new Column();
		SelectableDataSetColumn29.setModel("BOX.TTL_QTY");
		// Renamed for the same reason as in selectedSet. unselQtyLabel binds to TTL_QTY_SUM.
		SelectableDataSetColumn29.setColumnName("TTL_QTY_SUM");
		SelectableDataSetColumn29.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		SelectableDataSetColumn29.setCalcType(2);
		selectableSet.setColumns(new Column[] { SelectableDataSetColumn1,
				SelectableDataSetColumn2, SelectableDataSetColumn3,
				SelectableDataSetColumn4, SelectableDataSetColumn5,
				SelectableDataSetColumn6, SelectableDataSetColumn7,
				SelectableDataSetColumn8, SelectableDataSetColumn9,
				SelectableDataSetColumn10, SelectableDataSetColumn11,
				SelectableDataSetColumn12, SelectableDataSetColumn13,
				SelectableDataSetColumn14, SelectableDataSetColumn15,
				SelectableDataSetColumn16, SelectableDataSetColumn17,
				SelectableDataSetColumn18, SelectableDataSetColumn19,
				SelectableDataSetColumn20, SelectableDataSetColumn21,
				SelectableDataSetColumn22, SelectableDataSetColumn23,
				SelectableDataSetColumn24, SelectableDataSetColumn25,
				SelectableDataSetColumn26, SelectableDataSetColumn27,
				SelectableDataSetColumn28, SelectableDataSetColumn29 });
		selectableSet.open();

		// From here on the Swing tree is built: a toolbar in the north, a split pane in the centre
		// and a status panel in the south.
		this.setTitle(DataModel.getDefault().getCaption("BOX_ADMEASURE"));
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);

		toolBar = new JToolBar(
				DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);

		// Each toolbar button keeps its action's icon and tooltip but has its text cleared, so
		// only the icon shows.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);

		refreshButton.setText("");
		toolBar.add(refreshButton);
		toolBar.addSeparator();

		saveButton = new JButton();
		saveButton.setAction(saveAction);

		saveButton.setText("");
		toolBar.add(saveButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);

		cancelButton.setText("");
		toolBar.add(cancelButton);
		toolBar.addSeparator();

		detailButton = new JButton();
		detailButton.setAction(detailAction);

		detailButton.setText("");
		toolBar.add(detailButton);
		toolBar.addSeparator();

		stopButton = new JButton();
		stopButton.setAction(stopAction);

		stopButton.setText("");
		toolBar.add(stopButton);

		checkButton = new JButton();
		checkButton.setAction(checkAction);

		checkButton.setText("");
		toolBar.add(checkButton);

		jobListButton = new JButton();
		jobListButton.setAction(jobListAction);

		jobListButton.setText("");
		// Hidden at start because the frame opens in single-task mode. MultiTaskActionListener
		// shows it and hides Stop and Check when multi-task mode is selected.
		jobListButton.setVisible(false);
		toolBar.add(jobListButton);
		toolBar.addSeparator();

		multiTaskCheck = new JCheckBox();
		// Switching modes runs MultiTaskActionListener, which empties both lists and swaps the
		// option card and columns.
		multiTaskCheck.addActionListener(new MultiTaskActionListener());
		multiTaskCheck.setText(resources.getString("MULTI_TASK"));
		toolBar.add(multiTaskCheck);

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		// In a vertical split the left component sits on top, so leftPanel with the options is
		// above and rightPanel with the lists is below.
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.getContentPane().add(splitPane, BorderLayout.CENTER);

		leftPanel = new JPanel();
		GridBagLayout GridBagLayout1 = new GridBagLayout();
		GridBagLayout1.rowHeights = new int[] { 0, 0, 0, 0 };
		leftPanel.setLayout(GridBagLayout1);
		splitPane.setLeftComponent(leftPanel);

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"), 0, 0, null, null));
		GridBagLayout GridBagLayout2 = new GridBagLayout();
		GridBagLayout2.rowHeights = new int[] { 0, 5 };
		// Columns 0, 3, 6 and 8 are 5-pixel gaps. The labels and fields use grid columns 1, 2, 4,
		// 5 and 7.
		GridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5 };
		optionPanel.setLayout(GridBagLayout2);
		leftPanel
				.add(optionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		warehNumLabel = new JLabel();
		warehNumLabel.setForeground(SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		optionPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehPanel = new JPanel();
		warehPanel.setLayout(new BorderLayout());
		optionPanel.add(warehPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehPanel.add(warehNumField);

		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(masterSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		warehPanel.add(warehFindButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		optionPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		optionPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		cardPanel = new JPanel();
		// The two cards are registered under their panel names, and MultiTaskActionListener
		// switches between them by those names. singleTaskPanel is added first, so it is the card
		// shown at start.
		cardPanel.setLayout(new CardLayout());
		optionPanel.add(cardPanel, new GridBagConstraints(7, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		singleTaskPanel = new JPanel();
		singleTaskPanel.setName("singleTaskPanel");
		GridBagLayout GridBagLayout4 = new GridBagLayout();
		GridBagLayout4.rowHeights = new int[] { 0 };
		singleTaskPanel.setLayout(GridBagLayout4);
		cardPanel.add(singleTaskPanel, singleTaskPanel.getName());

		multiTaskPanel = new JPanel();
		GridBagLayout multiTaskPanelLayout = new GridBagLayout();
		multiTaskPanel.setLayout(multiTaskPanelLayout);
		multiTaskPanel.setName("multiTaskPanel");
		cardPanel.add(multiTaskPanel, multiTaskPanel.getName());

		ButtonGroup ButtonGroup1 = new ButtonGroup();
		admeasuringRadio = new JRadioButton();
		ButtonGroup1.add(admeasuringRadio);
		admeasuringRadio.setText(DataModel.getDefault().getCaption("ADMEASURING"));
		multiTaskPanel.add(admeasuringRadio, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		allRadio = new JRadioButton();
		ButtonGroup1.add(allRadio);
		// Selected by default, so the multi-task filter adds no job document condition until
		// admeasuringRadio is chosen.
		allRadio.setSelected(true);
		allRadio.setText(DataModel.getDefault().getCaption("ALL"));
		multiTaskPanel.add(allRadio, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		multiTaskSpacer = new JPanel();
		multiTaskPanel.add(multiTaskSpacer, new GridBagConstraints(3, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docTypeLabel = new JLabel();
		docTypeLabel.setForeground(SystemColor.activeCaption);
		docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_BOX.DOC_TYPE"));
		singleTaskPanel.add(docTypeLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		docTypeCombo = new JdbComboBox();
		docTypeCombo.setDataSet(masterSet);
		docTypeCombo.setColumnName("DOC_TYPE_DESC");
		// A prototype of eight 'A' characters fixes the combo's preferred width, independent of
		// the descriptions loaded later.
		docTypeCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		singleTaskPanel.add(docTypeCombo, new GridBagConstraints(1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docNumLabel = new JLabel();
		docNumLabel.setForeground(SystemColor.activeCaption);
		docNumLabel.setText(DataModel.getDefault().getLabel("DOC_BOX.DOC_NUM"));
		singleTaskPanel.add(docNumLabel, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		docNumPanel = new JPanel();
		docNumPanel.setLayout(new BorderLayout());
		singleTaskPanel.add(docNumPanel,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		docNumField = new JdbTextField();
		docNumField.setDataSet(masterSet);
		docNumField.setColumnName("DOC_NUM");
		docNumField.setColumns(15);
		docNumPanel.add(docNumField);

		docFindButton = new JdbButton();
		docFindButton.setDataSet(masterSet);
		docFindButton.setColumnName("DOC_NUM");
		docFindButton.setMargin(new Insets(0, 0, 0, 0));
		docFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		docNumPanel.add(docFindButton, BorderLayout.EAST);

		// Read-only receiver fields filled by the document number validate. This panel is hidden
		// in multi-task mode, where each row can belong to a different task.
		taskInfoPanel = new JPanel();
		taskInfoPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("TASK")
				.concat(DataModel.getDefault().getCaption("INFO")), 0, 0,
				null, null));
		GridBagLayout GridBagLayout3 = new GridBagLayout();
		GridBagLayout3.rowHeights = new int[] { 0, 5 };
		// Gap columns 0, 3, 6, 9 and 12 separate the four label and field pairs at columns 1 to 2,
		// 4 to 5, 7 to 8 and 10 to 11.
		GridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5 };
		taskInfoPanel.setLayout(GridBagLayout3);
		leftPanel.add(taskInfoPanel, new GridBagConstraints(0, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		rcvUnitNumLabel = new JLabel();
		rcvUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_UNIT.RCV_UNIT_NUM"));
		taskInfoPanel.add(rcvUnitNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rcvUnitNumField = new JdbTextField();
		rcvUnitNumField.setColumns(10);
		rcvUnitNumField.setDataSet(masterSet);
		rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
		rcvUnitNumField.setEditable(false);
		taskInfoPanel.add(rcvUnitNumField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rcvUnitNameLabel = new JLabel();
		rcvUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"RCV_UNIT.RCV_UNIT_NAME"));
		taskInfoPanel.add(rcvUnitNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rcvUnitNameField = new JdbTextField();
		rcvUnitNameField.setColumns(20);
		rcvUnitNameField.setDataSet(masterSet);
		rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
		rcvUnitNameField.setEditable(false);
		taskInfoPanel.add(rcvUnitNameField, new GridBagConstraints(5, 0, 1, 1,
				2.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NUM"));
		taskInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setColumns(10);
		rcvWarehNumField.setDataSet(masterSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumField.setEditable(false);
		taskInfoPanel.add(rcvWarehNumField, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NAME"));
		taskInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(10, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setColumns(20);
		rcvWarehNameField.setDataSet(masterSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		rcvWarehNameField.setEditable(false);
		taskInfoPanel.add(rcvWarehNameField, new GridBagConstraints(11, 0, 1,
				1, 2.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Its saved configuration is loaded in the constructor after initComponents, under the
		// panel name set here.
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("filterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"), 0, 0, null, null));
		leftPanel
				.add(filterPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		rightPanel = new JPanel();
		GridBagLayout GridBagLayout5 = new GridBagLayout();
		rightPanel.setLayout(GridBagLayout5);
		rightPanel.setBorder(null);
		splitPane.setRightComponent(rightPanel);

		selectedPanel = new JPanel();
		selectedPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SELECTED_LIST"), 0, 0, null,
				null));
		selectedPanel.setLayout(new BorderLayout());
		// The selected list is at grid column 0, the arrow buttons at column 1 and the selectable
		// list at column 2. The "<" and ">" labels therefore point in the direction the rows move.
		rightPanel.add(selectedPanel, new GridBagConstraints(0, 0, 1, 1, 0.5,
				0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		selScrollPane = new TableScrollPane();
		selectedPanel.add(selScrollPane, BorderLayout.CENTER);

		selTable = new JdbTable();
		selTable.setName("selTable");
		selTable.setDataSet(selectedSet);
		selTable.setEditable(false);
		// The initial viewport is 20 row heights wide and 15 row heights tall. The selectable list
		// uses the same sizing.
		selScrollPane.setPreferredSize(new Dimension(
				20 * selTable.getRowHeight(), 15 * selTable.getRowHeight()));
		selScrollPane.setViewportView(selTable);

		selFooterPanel = new JPanel();
		selFooterPanel.setLayout(new BorderLayout());
		selectedPanel.add(selFooterPanel, BorderLayout.SOUTH);

		selButtonPanel = new JPanel();
		selButtonPanel.setLayout(new FlowLayout());
		selFooterPanel.add(selButtonPanel);

		selTotalPanel = new JPanel();
		selTotalPanel.setLayout(new GridBagLayout());
		selFooterPanel.add(selTotalPanel, BorderLayout.EAST);

		selQtyCaption = new JLabel();
		selQtyCaption.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
		selTotalPanel.add(selQtyCaption, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		selQtyLabel = new JdbLabel();
		selQtyLabel.setDataSet(selectedSet);
		// Shows the TTL_QTY_SUM aggregate of selectedSet.
		selQtyLabel.setColumnName("TTL_QTY_SUM");
		selTotalPanel.add(selQtyLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		selLineCaption = new JLabel();
		selLineCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		selTotalPanel.add(selLineCaption, new GridBagConstraints(3, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// A plain label, not data-bound. showStatus rewrites it from the table's row count.
		selCountLabel = new JLabel();
		selCountLabel.setText("0");
		selTotalPanel.add(selCountLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		allocButtonPanel = new JPanel();
		GridBagLayout GridBagLayout6 = new GridBagLayout();
		GridBagLayout6.columnWidths = new int[] { 5, 0, 5 };
		GridBagLayout6.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		allocButtonPanel.setLayout(GridBagLayout6);
		rightPanel.add(allocButtonPanel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		allocButton = new JButton();
		// The four buttons sit at grid rows 0, 2, 4 and 6, with 5-pixel rows between them, in the
		// order <, <<, >, >>.
		allocButton.setAction(allocAction);
		allocButtonPanel.add(allocButton, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		allocAllButton = new JButton();
		allocAllButton.setAction(allocAllAction);
		allocButtonPanel.add(allocAllButton, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		deallocButton = new JButton();
		deallocButton.setAction(deallocAction);
		allocButtonPanel.add(deallocButton, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		deallAllButton = new JButton();
		deallAllButton.setAction(deallAllAction);
		allocButtonPanel.add(deallAllButton, new GridBagConstraints(1, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		selectablePanel = new JPanel();
		selectablePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SELECTABLE_LIST"), 0, 0,
				null, null));
		selectablePanel.setLayout(new BorderLayout());
		rightPanel.add(selectablePanel, new GridBagConstraints(2, 0, 1, 1, 0.5,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		unselScrollPane = new TableScrollPane();
		selectablePanel.add(unselScrollPane, BorderLayout.CENTER);

		unselTable = new JdbTable();
		unselTable.setName("unselTable");
		unselTable.setDataSet(selectableSet);
		unselTable.setEditable(false);
		unselScrollPane.setPreferredSize(new Dimension(
				20 * unselTable.getRowHeight(), 15 * unselTable.getRowHeight()));
		unselScrollPane.setViewportView(unselTable);

		unselFooterPanel = new JPanel();
		unselFooterPanel.setLayout(new BorderLayout());
		selectablePanel.add(unselFooterPanel, BorderLayout.SOUTH);

		unselFlowPanel = new JPanel();
		unselFlowPanel.setLayout(new FlowLayout());
		unselFooterPanel.add(unselFlowPanel);

		unselTotalPanel = new JPanel();
		unselTotalPanel.setLayout(new GridBagLayout());
		unselFooterPanel.add(unselTotalPanel, BorderLayout.EAST);

		unselQtyCaption = new JLabel();
		unselQtyCaption.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
		unselTotalPanel.add(unselQtyCaption, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unselQtyLabel = new JdbLabel();
		unselQtyLabel.setDataSet(selectableSet);
		unselQtyLabel.setColumnName("TTL_QTY_SUM");
		unselTotalPanel.add(unselQtyLabel, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		unselLineCaption = new JLabel();
		unselLineCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		unselTotalPanel.add(unselLineCaption, new GridBagConstraints(3, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unselCountLabel = new JLabel();
		unselCountLabel.setText("0");
		unselTotalPanel.add(unselCountLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		// Passed to wireWorker.attachDesktop when the frame opens.
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Drives the frame life cycle: background loading on open, the unsaved-changes prompt on
	 * closing, and disposal of a detached toolbar window on close.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Data loading and the privilege checks run in the background when the frame opens. A
			// failure, interruption or error in prepared() closes the frame.
			wireWorker.attachDesktop(BoxAdmeasureFrame.this.getTitle(),
					3, bottomPanel,
					new Component[] { splitPane });
			// Both calls run on the worker thread. The privilege flags are set before the hook
			// runs, so the showStatus call in the hook already sees them.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object result = prepareData();

					checkPrivileges();

					return result;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Each callback unregisters all three callbacks first, so the next job started
					// on the shared worker does not inherit them.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					boolean ok = true;
					try {
						// prepared loads the lookup sets. If it throws, the message is shown and
						// the frame asks to close.
						prepared(result);
					} catch (Exception ex) {
						ok = false;
						JOptionPane.showMessageDialog(BoxAdmeasureFrame.this,
								ExceptionFormat.format(ex), BoxAdmeasureFrame.this
										.getTitle(), 0);
					}
					if (!ok) {
						// This goes through internalFrameClosing. Nothing has been edited yet at
						// this point, so the closing handler takes its else branch and disposes
						// the frame.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}

					// Needed here because setModified has not changed anything yet and so has not
					// called showStatus itself.
					showStatus();
				}
			});
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable ex) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.start();
		}

		/**
		 * Runs for the close button, the CloseAction and the close events the worker callbacks
		 * fire. Disposal happens only here, because the default close operation does nothing.
		 */
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Ignores closing events that have no source.
			if (e.getSource() == null)
				return;

			// With unsaved changes, the user chooses between saving, discarding or staying. Case 0
			// triggers save and leaves the frame open. Case 2 and any other answer keep the frame.
			// Case 1 discards the changes and closes.
			if (isModified()) {
				switch (JOptionPane.showConfirmDialog(BoxAdmeasureFrame.this,
						DataModel.getDefault().getSentence(
								"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
						BoxAdmeasureFrame.this.getTitle(),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					// Save starts in the background and the frame stays open, so the user has to
					// close again after the save finishes.
					saveAction.actionPerformed(new ActionEvent(saveAction,
							0,
							(String) saveAction
									.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				case JOptionPane.NO_OPTION:
					// Stops any running background job before the frame goes away.
					wireWorker.interrupt();
					BoxAdmeasureFrame.this.dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				default:
					break;
				}
			} else {
				wireWorker.interrupt();
				BoxAdmeasureFrame.this.dispose();
			}
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Also disposes the top-level window of the toolbar when it is a separate Window, for
			// example when the toolbar has been floated out.
			Container container = toolBar.getTopLevelAncestor();
			if (container instanceof Window) {
				((Window) container).dispose();
			}
		}
	}

	/**
	 * Fires the same closing event as the frame's close box, so the unsaved-changes prompt applies
	 * to both.
	 */
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// The icon is loaded only outside design time. Every action in this class follows this
			// pattern.
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Clears the lists, validates and builds the filter on the calling thread, then loads both
		 * lists on the worker thread. The raw HashMap is the reason for the unchecked suppression.
		 */
		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			// The lists are cleared before the filter is validated. A failed validation therefore
			// still leaves both lists empty.
			clear(true);

			try {
				buildFilter();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(BoxAdmeasureFrame.this,
						ExceptionFormat.format(ex),
						BoxAdmeasureFrame.this.getTitle(),
						0);

				return;
			}

			// Passed to the server as the "filter" entry. The same filterTree instance is reused
			// by each refresh.
			final Object argument = new HashMap();
			((Map) argument).put("filter", filterTree);

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Index 0 receives the task list and index 1 the job list. The hook loads them
					// into selectableSet and selectedSet in that order.
					RecordSet[] result = new RecordSet[2];
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder errorMessageHolder = new VariantHolder();

					AdmeasureUnit admeasureUnit = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class);

					// The task list, with boxes still to allocate, fills the selectable list. The
					// job list, with boxes already allocated, fills the selected list. Any failure
					// aborts both loads.
					recordSetHolder.value = new TransientRecordSet();
					// Both calls take WAREH_ID from masterSet. A false return is turned into a
					// RemoteException carrying the server message.
					if (!admeasureUnit.listTaskBox(
							masterSet.getBigDecimal("WAREH_ID"), null, argument,
							recordSetHolder, errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}
					result[0] = (RecordSet) recordSetHolder.value;

					// A fresh record set is placed in the holder before the second call, so the
					// job list never shares the object the task list was returned in.
					recordSetHolder.value = new TransientRecordSet();
					if (!admeasureUnit.listJobBox(
							masterSet.getBigDecimal("WAREH_ID"), null, argument,
							recordSetHolder, errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}
					result[1] = (RecordSet) recordSetHolder.value;

					return result;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The loads happen outside the loading guard. The data change listeners can
					// set the dirty flag here, so it is cleared once both lists are loaded.
					DataSetHelper.loadFromRecordSet(selectableSet,
							((RecordSet[]) result)[0]);
					DataSetHelper.loadFromRecordSet(selectedSet,
							((RecordSet[]) result)[1]);
					setModified(false);

					// Called explicitly because setModified(false) skips showStatus when the flag
					// was already false, and the row counts still need updating.
					showStatus();
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Sends the pending changes of selectedSet to the server in the background and, on success,
	 * accepts them locally and refreshes the job document key in masterSet.
	 */
	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Saving only runs when there are pending changes and no other background job is
			// running on the shared wireWorker. This keeps its hook, corrector and resumer from
			// being replaced while a job is running.
			if (!selectedSet.isOpen() || !isModified() || !wireWorker.isIdle())
				return;

			try {
				// Posts any row still being edited so that its change is included in the delta
				// sent to the server.
				selectedSet.post();
			} catch (DataSetException ex) {
				// When exception listeners are registered, the error is shown through them and the
				// save stops here. Without listeners, the exception goes on to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(selectedSet, selTable, ex));
					return;
				} else {
					throw ex;
				}
			}

			// The delta is built here on the calling thread, before the worker starts, and is
			// handed to the worker through the final local workerArgument.
			DeltaRecordSet _deltaRecordSet = new DeltaRecordSet();
			DataSetHelper.saveToDeltaRecordSet(selectedSet, _deltaRecordSet,
					false, false);

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The server may return generated values. These are written back into the rows
					// before mergeChanges accepts the changes as the new baseline.
					if (result != null) {
						DataSetHelper.backfillFromDeltaRecordSet(selectedSet,
								(DeltaRecordSet) result);
					}
					// Accepting the changes makes the saved state the new baseline for a later
					// cancel or save.
					selectedSet.mergeChanges(false);

					// In single-task mode, the job document created or confirmed by the save is
					// copied into the master row. This enables the Stop and Check actions in
					// showStatus.
					if (!multiTaskCheck.isSelected()) {
						// Reads the job document key from the current row of selectedSet. In
						// single-task mode every row belongs to the one task.
						masterSet.setString("JOB_DOC_TYPE", selectedSet
								.getString("JOB_DOC_TYPE"));
						masterSet.setString("JOB_DOC_NUM", selectedSet
								.getString("JOB_DOC_NUM"));
						masterSet.mergeChanges(false);
					}

					// The flag is set directly, not through setModified. showStatus is called
					// explicitly just below.
					modifiedFlag = false;

					// Re-selects the current row so the table and the row-dependent action states
					// reflect the merged data.
					selectedSet.goToRow(selectedSet.getLongRow());
					showStatus();
				}
			});

			final Object workerArgument = _deltaRecordSet;
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder errorMessageHolder = new VariantHolder();

					// Only the selected set's delta is sent to the server. Rows moved back to the
					// selectable list show up as deletions in that delta.
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class).flushJobBox(
							masterSet.getBigDecimal("WAREH_ID"), workerArgument,
							recordSetHolder, errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}

					return recordSetHolder.value;
				}
			});

			wireWorker.start();
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				this
						.putValue(Action.SMALL_ICON, new ImageIcon(this
								.getClass().getClassLoader().getResource(
										"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		/**
		 * Both lists must be open and dirty. Otherwise cancel does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!selectedSet.isOpen() || !selectableSet.isOpen()
					|| !isModified())
				return;

			// Cancel drops the pending edits and then resets both sets to their last accepted
			// state. This undoes rows moved between the lists since the last load or save.
			selectedSet.cancel();
			selectedSet.reset();
			selectableSet.cancel();
			selectableSet.reset();

			// Clears the dirty flag after both resets, so their change events do not leave it set.
			setModified(false);
		}
	}

	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/detail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DETAIL"));
		}

		/**
		 * Opens the source document of the current task. The key passed is the session OWNER_ID
		 * and the document number.
		 */
		public void actionPerformed(ActionEvent e) {
			// In multi-task mode the document comes from the current row of the selected list. In
			// single-task mode it comes from the master options. An incomplete key does nothing.
			String docType = (multiTaskCheck.isSelected() ? selectedSet
					: masterSet).getString("DOC_TYPE");
			String docNum = (multiTaskCheck.isSelected() ? selectedSet
					: masterSet).getString("DOC_NUM");
			if ((docType.length() == 0) || (docNum.length() == 0))
				return;

			// In single-task workbench mode the document window opens relative to this frame.
			// Otherwise it opens in the shared work area.
			DocHelper.showByKey(Workbench.singleTask ? BoxAdmeasureFrame.this
					: Workbench.workArea, docType, new Object[] {
					Consumer.getDefaultConsumer().getEnv("OWNER_ID"), docNum });
		}
	}

	private class JobListAction extends AbstractAction {
		JobListAction() {
			super(resources.getString("JOB_LIST"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/start.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, resources.getString("JOB_LIST"));
		}

		/**
		 * Opens the job dialog on the worker thread for every document that appears in the
		 * allocated list, and reloads both lists afterwards when the dialog returns records.
		 */
		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Builds an OR of (DOC_TYPE AND DOC_NUM) pairs, one for each row of the
					// selected list. The dialog then covers exactly those documents. This loop
					// moves the cursor of selectedSet.
					ConditionTree filterTree = new ConditionTree();
					// This local filterTree shadows the field, so the filter last used for refresh
					// is left untouched.
					filterTree.setRoot(new ConditionJointNode("OR"));

					selectedSet.first();
					while (selectedSet.inBounds()) {
						ConditionJointNode jointNode = new ConditionJointNode(
								"AND");
						// addChildFirst puts each new pair in front. For example, rows (SLC, 1)
						// and (IBC, 2) give OR(AND(IBC, 2), AND(SLC, 1)). Rows that share a
						// document add the same pair more than once.
						filterTree.addChildFirst(filterTree.getRoot(), jointNode);

						ConditionLeafNode leafNode = new ConditionLeafNode(
								"DOC_TYPE", 22, "=");
						leafNode.setString(selectedSet.getString("DOC_TYPE"));
						filterTree.addChildLast(jointNode, leafNode);

						leafNode = new ConditionLeafNode("DOC_NUM", 22, "=");
						leafNode.setString(selectedSet.getString("DOC_NUM"));
						filterTree.addChildLast(jointNode, leafNode);

						selectedSet.next();
					}

					RecordSet recordSet;
					// The list is refreshed only when the dialog returns records. The refresh is
					// posted to the event dispatch thread because it touches Swing state and
					// restarts the worker.
					if (((recordSet = AdmeasureJobDialog.process(
							BoxAdmeasureFrame.this, filterTree, false, true)) != null)
							&& (recordSet.recordCount() > 0)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								refreshAction
										.actionPerformed(new ActionEvent(
												refreshAction,
												0,
												(String) refreshAction
														.getValue(Action.ACTION_COMMAND_KEY)));
							}
						});
					}

					// There is no result for the hook, which only removes the callbacks.
					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
				}
			});

			wireWorker.start();
		}
	}

	private class StopAction extends AbstractAction {
		StopAction() {
			super(DataModel.getDefault().getCaption("STOP"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/stop.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("STOP"));
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Stops the single job document named in the master row. On success, the hook
					// clears that key, which disables Stop and Check again.
					Object[][] jobDocKey = new Object[][] {
							{ masterSet.getString("JOB_DOC_TYPE"),
									masterSet.getString("JOB_DOC_NUM") } };

					VariantHolder errorMessageHolder = new VariantHolder();

					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class).stopJob(jobDocKey,
							errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}

					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// Clearing the key makes showStatus turn Stop and Check off, because both need
					// a non-empty JOB_DOC_NUM.
					masterSet.setAssignedNull("JOB_DOC_TYPE");
					masterSet.setAssignedNull("JOB_DOC_NUM");

					showStatus();
				}
			});

			wireWorker.start();
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/check.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CHECK"));
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// After a successful check, the hook runs a full clear, keeping only the
					// warehouse, so the next task starts from empty options.
					Object[][] jobDocKeys = new Object[][] { {
							masterSet.getString("JOB_DOC_TYPE"),
							masterSet.getString("JOB_DOC_NUM") } };

					VariantHolder errorMessageHolder = new VariantHolder();

					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class).checkJob(jobDocKeys,
							errorMessageHolder)) {
						throw new RemoteException(
								(String) errorMessageHolder.value);
					}

					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// Full clear: every option except the warehouse is nulled, and both lists are
					// emptied.
					clear(false);

					showStatus();
				}
			});

			wireWorker.start();
		}
	}

	private class AllocAction extends AbstractAction {
		AllocAction() {
			// Moves the rows selected in the selectable list into the selected list, which
			// allocates them.
			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {
			copyRows(unselTable, selectedSet);
		}
	}

	private class AllocAllAction extends AbstractAction {
		AllocAllAction() {
			// Moves every row of the selectable list into the selected list.
			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {
			copyAllRows(unselTable, selectedSet);
		}
	}

	private class DeallocAction extends AbstractAction {
		DeallocAction() {
			// Moves the rows selected in the selected list back to the selectable list. On save
			// they appear as deletions in the delta.
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {
			copyRows(selTable, selectableSet);
		}
	}

	private class DeallAction extends AbstractAction {
		DeallAction() {
			// Moves every row of the selected list back to the selectable list.
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {
			copyAllRows(selTable, selectableSet);
		}
	}

	private class MultiTaskActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A light clear: both lists are emptied, but the master options stay, because they
			// keep their meaning in either mode.
			clear(true);

			boolean multiTask = multiTaskCheck.isSelected();
			((CardLayout) cardPanel.getLayout()).show(cardPanel,
					multiTask ? multiTaskPanel.getName() : singleTaskPanel
							.getName());
			// Multi-task mode shows Job List and hides Stop, Check and the task information panel.
			// Single-task mode is the reverse.
			jobListButton.setVisible(multiTask);
			stopButton.setVisible(!multiTask);
			checkButton.setVisible(!multiTask);
			taskInfoPanel.setVisible(!multiTask);

			// These columns only matter in multi-task mode, where the rows can come from different
			// documents and receivers. They are hidden in single-task mode.
			selectedSet.getColumn("DOC_TYPE_DESC").setVisible(multiTask ? 1 : 0);
			selectedSet.getColumn("DOC_NUM").setVisible(multiTask ? 1 : 0);
			selectedSet.getColumn("RCV_UNIT_NUM").setVisible(multiTask ? 1 : 0);
			selectedSet.getColumn("RCV_UNIT_NAME").setVisible(multiTask ? 1 : 0);
			selectedSet.getColumn("RCV_WAREH_NUM").setVisible(multiTask ? 1 : 0);
			selectedSet.getColumn("RCV_WAREH_NAME").setVisible(multiTask ? 1 : 0);
			selectableSet.getColumn("DOC_TYPE_DESC").setVisible(multiTask ? 1 : 0);
			selectableSet.getColumn("DOC_NUM").setVisible(multiTask ? 1 : 0);
			selectableSet.getColumn("RCV_UNIT_NUM").setVisible(multiTask ? 1 : 0);
			selectableSet.getColumn("RCV_UNIT_NAME").setVisible(multiTask ? 1
					: 0);
			selectableSet.getColumn("RCV_WAREH_NUM").setVisible(multiTask ? 1 : 0);
			selectableSet.getColumn("RCV_WAREH_NAME").setVisible(multiTask ? 1
					: 0);

			// Rebinding the tables makes them rebuild their columns, so the visibility changes
			// above take effect.
			selTable.setDataSet(null);
			selTable.setDataSet(selectedSet);
			unselTable.setDataSet(null);
			unselTable.setDataSet(selectableSet);

			// The option area changes height when the task panel is shown or hidden, so the
			// divider is moved back to fit the preferred sizes.
			splitPane.resetToPreferredSizes();

			// The filter panel switches to a condition schema that matches the mode.
			filterPanel.setSchema(multiTask ? "MULTI_TASK" : "SINGLE_TASK");

			// Called last, because the enabled rules for Detail, Stop, Check and Job List all
			// depend on the mode just changed.
			showStatus();
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the owner's unit picker, limited to deliverableWarehTypes and, in warehouse
		 * privilege modes, to units allowed for BOX_ADMEASURE. The returned number then goes
		 * through validate like typed input.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			boolean filterByPrivilege = false;

			// The warehouse picker is limited to permitted warehouses only under warehouse-based
			// privilege modes.
			if (privilegeMode.equals("WAREHOUSE")
					|| privilegeMode.equals("VENDEE AND WAREHOUSE")) {
				filterByPrivilege = true;
			}
			RecordSet resultRecordSet;
			// When select returns null, customEdit returns null and supplies no value. Only the
			// first record of a non-null result is used.
			if ((resultRecordSet = SysOwnerUnitSelectDialog.select(
					BoxAdmeasureFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
					deliverableWarehTypes, null, false, true,
					filterByPrivilege ? "BOX_ADMEASURE" : null)) != null) {
				// The picked record is kept so that validate can skip a server lookup when the
				// returned number matches it.
				unitRecord = resultRecordSet.getRecord(0);

				// validate then finds unitRecord matching this number and fills WAREH_ID and
				// WAREH_NAME without another server call.
				Variant variant = new Variant(Variant.STRING);
				variant.setString(unitRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Clearing the warehouse number clears its id and name as well.
			if (newValue.getString().length() == 0) {
				// An empty string is stored as null, so later getString checks see the same empty
				// state that a null has.
				newValue.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				// A server lookup is needed unless the value came straight from the picker. An
				// unknown number is reported against the warehouse field.
				if ((unitRecord == null)
						|| !unitRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder resultSetHolder = new VariantHolder();
					resultSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						// Looks the typed number up among the owner's units of the allowed types.
						// A false return is raised with the server message.
						if (!SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								newValue.toString(), deliverableWarehTypes,
								true, BoxAdmeasureFrame.this, resultSetHolder,
								errorMessageHolder)) {
							throw new Exception(
									(String) errorMessageHolder.value);
						}

						unitRecord = ((RecordSet) resultSetHolder.value)
								.getRecord(0);

						// The stored number is replaced by the one the server returned for the
						// found unit.
						newValue.setString(unitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						// Any lookup error becomes a DataAwareException tied to the warehouse
						// field, which rejects the typed value.
						throw new DataAwareException(1004, ex.getMessage(), column, warehNumField);
					}
				}

				// Runs for both the picked and the looked-up case, so the id and name always come
				// from unitRecord.
				dataSet.setBigDecimal("WAREH_ID", unitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", unitRecord.getField("UNIT_NAME")
						.getString());

				// The cached record is used once only. A later typed value always triggers a new
				// lookup.
				unitRecord = null;
			}
		}

		/**
		 * Changing the warehouse invalidates the chosen document, so the document number is
		 * cleared.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			dataSet.setAssignedNull("DOC_NUM");
		}
	}

	private class OptionDataSetDocTypeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A document number belongs to one document type, so changing the type clears it.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			dataSet.setAssignedNull("DOC_NUM");
		}
	}

	private class OptionDataSetDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the document picker for the chosen type with a filter built from the owner, the
		 * warehouse and the document state. It returns the picked document number, which then goes
		 * through validate.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// Document lookup needs both the warehouse and the document type, because both are
			// part of the filter.
			if (dataSet.getString("WAREH_NUM").length() == 0) {
				throw new ColumnRequiredException(dataSet.getColumn("WAREH_NUM"),
						warehNumField);
			} else {
				String docType = dataSet.getString("DOC_TYPE");
				if (docType.length() == 0) {
					throw new ColumnRequiredException(dataSet
							.getColumn("DOC_TYPE"), docTypeCombo);
				}

				String numField = "";
				ConditionTree filterTree = new ConditionTree();
				filterTree.setRoot(new ConditionJointNode("AND"));
				// Worked shape for SLC: AND(UNIT_ID = owner, IMPL_BY_INS = T, OR(VDR_WAREH_ID =
				// warehouse, VDR_WAREH_ID ISN), PROGRESS = CK, SUSPENDED = F, CANCELLED = F). IBC
				// uses DELIV_WAREH_ID in the same places.
				ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_ID", 1,
						"=");
				leafNode.setNumber((BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID"));
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
				leafNode = new ConditionLeafNode("IMPL_BY_INS", 22, "=");
				leafNode.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
				// The OR branch accepts documents for this warehouse, or documents with no
				// warehouse set. Each branch requires progress CK, not suspended and not
				// cancelled.
				ConditionJointNode jointNode = new ConditionJointNode("OR");
				filterTree.addChildLast(filterTree.getRoot(), jointNode);
				// docTypeSet offers only SLC and IBC, so a type chosen in the combo always takes
				// one of these two branches.
				if (docType.equals("SLC")) {
					leafNode = new ConditionLeafNode("VDR_WAREH_ID", 1, "=");
					leafNode.setNumber(masterSet.getBigDecimal("WAREH_ID"));
					filterTree.addChildLast(jointNode, leafNode);

					leafNode = new ConditionLeafNode("VDR_WAREH_ID", 1, "ISN");
					filterTree.addChildLast(jointNode, leafNode);

					leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
					leafNode.setString("CK");
					filterTree.addChildLast(filterTree.getRoot(), leafNode);

					// Names the field of the picked document record that holds its number. It
					// depends on the type.
					numField = "SLC_NUM";
				} else if (docType.equals("IBC")) {
					leafNode = new ConditionLeafNode("DELIV_WAREH_ID", 1, "=");
					leafNode.setNumber(masterSet.getBigDecimal("WAREH_ID"));
					filterTree.addChildLast(jointNode, leafNode);

					leafNode = new ConditionLeafNode("DELIV_WAREH_ID", 1,
							"ISN");
					filterTree.addChildLast(jointNode, leafNode);

					leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
					leafNode.setString("CK");
					filterTree.addChildLast(filterTree.getRoot(), leafNode);

					numField = "IBC_NUM";
				}
				leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
				leafNode.setString("F");
				filterTree.addChildLast(filterTree.getRoot(), leafNode);
				leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
				leafNode.setString("F");
				filterTree.addChildLast(filterTree.getRoot(), leafNode);

				RecordSet resultRecordSet;
				if ((resultRecordSet = DocHelper.select(
						BoxAdmeasureFrame.this, docType, filterTree, false, true)) != null) {
					// Only the first picked record is used. Its number field, SLC_NUM or IBC_NUM,
					// becomes the new DOC_NUM.
					docRecord = resultRecordSet.getRecord(0);

					Variant variant = new Variant(Variant.STRING);
					variant.setString(docRecord.getField(numField).getString());

					return variant;
				} else {
					return null;
				}
			}
		}
	}

	private class OptionDataSetDocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty document number clears all task and job fields and empties both lists.
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("RCV_UNIT_ID");
				dataSet.setAssignedNull("RCV_UNIT_NUM");
				dataSet.setAssignedNull("RCV_UNIT_NAME");
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				dataSet.setAssignedNull("JOB_DOC_TYPE");
				dataSet.setAssignedNull("JOB_DOC_NUM");

				clear(true);
			} else {
				// Read before the required-field checks. It is only used by the getTask call once
				// those checks pass.
				BigDecimal warehId = dataSet.getBigDecimal("WAREH_ID");
				if (dataSet.getString("WAREH_NUM").length() == 0) {
					throw new ColumnRequiredException(dataSet
							.getColumn("WAREH_NUM"), warehNumField);
				}

				String docType = dataSet.getString("DOC_TYPE");
				if (docType.length() == 0) {
					throw new ColumnRequiredException(dataSet
							.getColumn("DOC_TYPE"), docTypeCombo);
				}

				// The task is looked up only when the number actually changes. The lookup fills
				// the receiving unit, receiving warehouse and job document from the server, and
				// then empties the lists for a new refresh.
				if (!dataSet.getString("DOC_NUM")
						.equals(newValue.getString())) {
					VariantHolder resultSetHolder = new VariantHolder();
					resultSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();

					AdmeasureUnit admeasureUnit = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class);

					try {
						// Fetches the task behind this warehouse, document type and number. A
						// false return is raised with the server message, and the catch below
						// converts it.
						if (!admeasureUnit.getTask(warehId, docType, newValue
								.getString(), resultSetHolder,
								errorMessageHolder)) {
							throw new Exception(
									(String) errorMessageHolder.value);
						}

						taskRecord = ((RecordSet) resultSetHolder.value)
								.getRecord(0);

						// Written to masterSet directly. The job document key filled here is what
						// Stop and Check act on later.
						masterSet.setBigDecimal("RCV_UNIT_ID", taskRecord
								.getField("RCV_UNIT_ID").getNumber());
						masterSet.setString("RCV_UNIT_NUM", taskRecord.getField(
								"RCV_UNIT_NUM").getString());
						masterSet.setString("RCV_UNIT_NAME", taskRecord.getField(
								"RCV_UNIT_NAME").getString());

						masterSet.setBigDecimal("RCV_WAREH_ID", taskRecord
								.getField("RCV_WAREH_ID").getNumber());
						masterSet.setString("RCV_WAREH_NUM", taskRecord.getField(
								"RCV_WAREH_NUM").getString());
						masterSet.setString("RCV_WAREH_NAME", taskRecord.getField(
								"RCV_WAREH_NAME").getString());

						masterSet.setString("JOB_DOC_TYPE", taskRecord.getField(
								"JOB_DOC_TYPE").getString());
						masterSet.setString("JOB_DOC_NUM", taskRecord.getField(
								"JOB_DOC_NUM").getString());
					} catch (Exception ex) {
						// Any lookup failure is reported against the document number field, and
						// the value is rejected.
						throw new DataAwareException(1004,
								ex.getMessage(), column, docNumField);
					}

					taskRecord = null;

					// A light clear, which leaves the receiver and job fields just written, while
					// the lists are emptied for the next refresh.
					clear(true);
				}
			}
		}

		/**
		 * After the document number changes, the action states are refreshed, because Detail, Stop
		 * and Check depend on it.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Runs after the new number is stored, so showStatus sees the updated DOC_NUM and
			// JOB_DOC_* values.
			showStatus();
		}
	}
}
