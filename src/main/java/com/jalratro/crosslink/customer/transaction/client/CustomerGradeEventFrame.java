/*
 * A Swing list frame that shows customer grade change events and lets the user mark selected
 * events as checked. prepareData fetches seven lookup record sets; prepared loads them by position
 * into the pick-list data sets and fills the unit hierarchy combo. Before each refresh,
 * beforeRefresh puts the chosen hierarchy in front of the user's filter. Editing comes only
 * through the check action: a worker sends each unchecked selected row to the remote check call,
 * and a hook writes the returned checker, flag and time back into those rows. Data set events stay
 * off from the start of the check until the cleaner runs.
 */
package com.jalratro.crosslink.customer.transaction.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.transaction.intf.CustomerGradeEvent;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds on the dataSet, listTable, worker, filterTree, filter panel and toolbar actions it gets
 * from SingleDataSetFrame, and only configures them here.
 */
public class CustomerGradeEventFrame extends SingleDataSetFrame {

	/**
	 * Code-to-description lookup shared by two columns, cancelled and checked, so both show their
	 * flag through the same rows.
	 */
	private StorageDataSet booleanDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet personnelStatusDataSet;
	/**
	 * Grade lookup shared by the from-grade and to-grade description columns.
	 */
	private StorageDataSet custGradeDataSet;
	private StorageDataSet changeReasonDataSet;
	private StorageDataSet cancelReasonDataSet;

	private JLabel unitHierLabel;
	private JComboBox unitHierCombo;
	private JPanel modePanel;
	private JButton checkButton;

	/**
	 * Set in checkPrivileges from the unit of the current row, and combined in showRowStatus with
	 * whether the selection holds any unchecked row.
	 */
	private boolean canCheck = false;

	private CheckAction checkAction = new CheckAction();

	private JButton custButton;
	private CustAction custAction = new CustAction();

	/**
	 * An exception from initComponents is only printed, so the frame is still packed and returned
	 * even if it is half built.
	 */
	public CustomerGradeEventFrame() {
		super();

		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Defines the data set columns, lays out the hierarchy filter and adds the check and customer
	 * toolbar buttons. The standard edit buttons are hidden, which leaves checking as the only way
	 * to change rows.
	 */
	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		personnelStatusDataSet = new StorageDataSet();
		custGradeDataSet = new StorageDataSet();
		changeReasonDataSet = new StorageDataSet();
		cancelReasonDataSet = new StorageDataSet();

		// Declare columns

		Column unitIdColumn = new Column();
		// Key and code columns are hidden, while the columns beside them show the looked-up names
		// or descriptions.
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("CUST_GRD_EVT.UNIT_ID");

		Column custGrdEvtIdColumn = new Column();
		custGrdEvtIdColumn.setVisible(0);
		custGrdEvtIdColumn.setModel("CUST_GRD_EVT.CUST_GRD_EVT_ID");

		Column custIdColumn = new Column();
		custIdColumn.setVisible(0);
		custIdColumn.setModel("CUST_GRD_EVT.CUST_ID");

		Column custNumColumn = new Column();
		custNumColumn.setModel("CUST.CUST_NUM");
		custNumColumn.setEditable(false);

		Column custNameColumn = new Column();
		custNameColumn.setModel("CUST.CUST_NAME");
		custNameColumn.setEditable(false);

		Column brandIdColumn = new Column();
		brandIdColumn.setModel("CUST_GRD_EVT.BRAND_ID");
		brandIdColumn.setEditable(false);
		brandIdColumn.setVisible(0);

		Column brandNameColumn = new Column();
		brandNameColumn.setEditable(false);
		brandNameColumn.setCalcType(3);
		// Shows the brand name by matching BRAND_ID in brandDataSet against this row's BRAND_ID.
		// The same pattern of lookup key, display column and target column is used by every pick
		// list below.
		brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");

		Column fromCustGrdColumn = new Column();
		fromCustGrdColumn.setModel("CUST_GRD_EVT.FROM_CUST_GRD");
		fromCustGrdColumn.setVisible(0);
		fromCustGrdColumn.setEditable(false);

		Column fromCustGrdNameColumn = new Column();
		// Matches CUST_GRD in the grade lookup against this row's FROM_CUST_GRD. The column is
		// renamed so that it does not clash with the to-grade column, which draws on the same
		// lookup.
		fromCustGrdNameColumn
				.setPickList(new PickListDescriptor(custGradeDataSet,
						new String[] { "CUST_GRD" },
						new String[] { "CUST_GRD_NAME" },
						new String[] { "FROM_CUST_GRD" }, "CUST_GRD_NAME",
						true));
		fromCustGrdNameColumn.setModel("CUST_GRD.FROM_CUST_GRD_NAME");
		// The from-grade and to-grade description columns need distinct names because both display
		// CUST_GRD_NAME.
		fromCustGrdNameColumn.setColumnName("FROM_CUST_GRD_DESC");
		fromCustGrdNameColumn.setEditable(false);

		Column toCustGrdColumn = new Column();
		toCustGrdColumn.setModel("CUST_GRD_EVT.TO_CUST_GRD");
		toCustGrdColumn.setVisible(0);
		toCustGrdColumn.setEditable(false);

		Column toCustGrdNameColumn = new Column();
		toCustGrdNameColumn
				.setPickList(new PickListDescriptor(custGradeDataSet,
						new String[] { "CUST_GRD" },
						new String[] { "CUST_GRD_NAME" },
						new String[] { "TO_CUST_GRD" }, "CUST_GRD_NAME", true));
		toCustGrdNameColumn.setModel("CUST_GRD.TO_CUST_GRD_NAME");
		toCustGrdNameColumn.setColumnName("TO_CUST_GRD_DESC");
		toCustGrdNameColumn.setEditable(false);

		Column svUnitIdColumn = new Column();
		svUnitIdColumn.setModel("CUST.SV_UNIT_ID");
		svUnitIdColumn.setVisible(0);

		Column svUnitCodeColumn = new Column();
		svUnitCodeColumn.setModel("SV_UNIT.SV_UNIT_CODE");
		svUnitCodeColumn.setEditable(false);

		Column svUnitNameColumn = new Column();
		svUnitNameColumn.setModel("SV_UNIT.SV_UNIT_NAME");
		svUnitNameColumn.setEditable(false);

		Column chgRsnColumn = new Column();
		chgRsnColumn.setVisible(0);
		chgRsnColumn.setModel("CUST_GRD_EVT.CHG_RSN");

		Column chgRsnDescColumn = new Column();
		chgRsnDescColumn.setPickList(new PickListDescriptor(changeReasonDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CHG_RSN" }, "DESCRIPTION", true));
		chgRsnDescColumn.setModel("SYS_CODE_DESC.CUST_GRP_CHG_RSN_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setModel("CUST_GRD_EVT.CANCELLED");
		cancelledColumn.setVisible(0);

		Column cancelledDescColumn = new Column();
		// Cancelled and checked both read booleanDataSet and differ only in the target code
		// column.
		cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column cnclRsnColumn = new Column();
		cnclRsnColumn.setVisible(0);
		cnclRsnColumn.setModel("CUST_GRD_EVT.CNCL_RSN");

		Column cnclRsnDescColumn = new Column();
		cnclRsnDescColumn.setPickList(new PickListDescriptor(
				cancelReasonDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CNCL_RSN" },
				"DESCRIPTION", true));
		cnclRsnDescColumn.setModel("SYS_CODE_DESC.CUST_GRP_CNCL_RSN_DESC");

		Column checkedColumn = new Column();
		checkedColumn.setVisible(0);
		checkedColumn.setModel("CUST_GRD_EVT.CHECKED");
		checkedColumn.setEditable(false);

		Column checkedDescColumn = new Column();
		checkedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CHECKED" }, "DESCRIPTION", true));
		checkedDescColumn.setModel("SYS_CODE_DESC.CHECKED_DESC");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setModel("CUST_GRD_EVT.CHKR_ID");
		chkrIdColumn.setVisible(0);

		Column chkrCodeColumn = new Column();
		chkrCodeColumn.setEditable(false);
		chkrCodeColumn.setModel("CHKR.CHKR_CODE");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setEditable(false);
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("CUST_GRD_EVT.CHK_TIME");
		chkTimeColumn.setEditable(false);

		Column chgTimeColumn = new Column();
		chgTimeColumn.setModel("CUST_GRD_EVT.CHG_TIME");
		chgTimeColumn.setEditable(false);

		Column chgDateColumn = new Column();
		chgDateColumn.setModel("CUST_GRD_EVT.CHG_DATE");
		chgDateColumn.setEditable(false);
		chgDateColumn.setVisible(0);

		Column remarksColumn = new Column();
		remarksColumn.setModel("CUST_GRD_EVT.REMARKS");

		// The data set column order follows this array, so the checked description appears after
		// the checker columns, not beside CHECKED.
		dataSet.setColumns(new Column[] { unitIdColumn, custGrdEvtIdColumn,
				custIdColumn, custNumColumn, custNameColumn, brandIdColumn,
				brandNameColumn,
				fromCustGrdColumn, fromCustGrdNameColumn, toCustGrdColumn,
				toCustGrdNameColumn, svUnitIdColumn, svUnitCodeColumn,
				svUnitNameColumn, chgRsnColumn, chgRsnDescColumn,
				cancelledColumn, cancelledDescColumn, cnclRsnColumn,
				cnclRsnDescColumn, checkedColumn, chkrIdColumn,
				chkrCodeColumn, chkrNameColumn, checkedDescColumn,
				chkTimeColumn, chgTimeColumn, chgDateColumn, remarksColumn });
		dataSet.setEditable(true);
		
		// Opened only once every column is declared, so the column list is fixed before any rows
		// load.
		dataSet.open();

		// A double click on the list opens the customer view of the current row (see
		// CustMouseListener).
		listTable.addMouseListener(new CustMouseListener());

		setTitle(DataModel.getDefault().getCaption("CUST_GRD_EVT"));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Sized in row-height units: a 20-pixel row gives a pane of 840 by 360 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 42, listTable.getRowHeight() * 18));

		// filterModePanel
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Columns 0 and 3 are 5-pixel margins; the label sits in column 1 and the combo in column
		// 2, which takes all extra width.
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5 };
		filterModePanel.setLayout(gridBagLayout1);

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		filterModePanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitHierCombo = new JComboBox();
		filterModePanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		modePanel = new JPanel();
		filterModePanel.add(modePanel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		modePanel.setLayout(new BorderLayout(0, 0));

		checkButton = new JButton();
		checkButton.setAction(checkAction);
		checkButton.setText("");
		mainToolBar.add(checkButton);

		custButton = new JButton();
		custButton.setAction(custAction);
		custButton.setText("");
		mainToolBar.add(custButton);

		// Insert, save, cancel and delete are switched off and hidden, so the user cannot add or
		// edit rows directly.
		newAction.setEnabled(false);
		newButton.setVisible(false);

		saveAction.setEnabled(false);
		saveButton.setVisible(false);

		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);

		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);

		// hide the separator following the cancel button
		Component component = mainToolBar
				.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1);

		// Assumes the component just after the cancel button is its separator; if the toolbar
		// order changes, some other component is hidden instead.
		component.setVisible(false);
	}

	// ~ Override Methods -------------------------------------------------------

	@Override
	protected Object prepareData() throws Exception {
		// Tells the base frame which remote entity the list rows belong to, before the lookups are
		// returned.
		entityClass = CustomerGradeEvent.class;

		// Order matters: prepared reads this array by index, 0 through 6, so adding or moving an
		// entry means changing both methods.
		return new RecordSet[] {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				CustomerServiceScopeHelper
						.getRecordSet(null,
								CustomerServiceScopeHelper.BUSINESS_CUSTOMER),
				BrandHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("PRSNL_STATUS"),
				CustomerGradeHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("CUST_GRD_CHG_RSN"),
				SysCodeHelper.getRecordSet("CUST_GRD_CNCL_RSN") };
	}

	@Override
	protected void prepared(Object data) {

		DataSetHelper.loadFromRecordSet(booleanDataSet,
				((RecordSet[]) data)[0]);

		// Index 1 holds service-scope rows; each becomes a combo item whose code is UNIT_HIER_ID
		// and whose label is UNIT_HIER_NAME.
		RecordSet rc = ((RecordSet[]) data)[1];
		Vector<CodeValue> unitHierCodeValues = new Vector<CodeValue>();
		for (int i = 0; i < rc.recordCount(); i++) {
			unitHierCodeValues
					.add(new CodeValue(rc.getRecord(i).getField("UNIT_HIER_ID")
							.getString(), rc.getRecord(i)
							.getField("UNIT_HIER_NAME").getString()));
		}
		unitHierCombo.setModel(new DefaultComboBoxModel(unitHierCodeValues));
		// The first hierarchy is preselected, so the first refresh is already filtered by it. An
		// empty list leaves nothing selected, and beforeRefresh then adds no hierarchy condition.
		if (unitHierCodeValues.size() > 0) {
			unitHierCombo.setSelectedIndex(0);
		}

		DataSetHelper.loadFromRecordSet(brandDataSet, ((RecordSet[]) data)[2]);
		DataSetHelper.loadFromRecordSet(personnelStatusDataSet,
				((RecordSet[]) data)[3]);
		DataSetHelper.loadFromRecordSet(custGradeDataSet,
				((RecordSet[]) data)[4]);
		DataSetHelper.loadFromRecordSet(changeReasonDataSet,
				((RecordSet[]) data)[5]);
		DataSetHelper.loadFromRecordSet(cancelReasonDataSet,
				((RecordSet[]) data)[6]);

		// Registers a filter-panel variable named after the view privilege that checkPrivileges
		// tests.
		dataSetFilterPanel.getVariables().put("CUSTOMER_GRADE_EVENT",
				"CUSTOMER_GRADE_EVENT_VIEW");
	}

	/**
	 * View rights come from a unit-independent check, insert and delete are always refused, and
	 * modify is always granted. The check right is validated against the UNIT_ID of the current
	 * data set row.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorcodeHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "CUSTOMER_GRADE_EVENT_VIEW",
				Global.UNKNOWN_ID, errorcodeHolder);
		canInsert = false;
		canModify = true;
		canDelete = false;

		canCheck = SysUserPaHelper.validate(null, "CUSTOMER_GRADE_EVENT_CHAN",
				dataSet.getBigDecimal("UNIT_ID"), errorcodeHolder);
	}

	/**
	 * The customer button works only when there is a current row to read CUST_ID and UNIT_ID from.
	 */
	protected void showStatus() {
		super.showStatus();

		custAction.setEnabled(dataSet.rowCount() > 0);
	}

	/**
	 * Enables checking when the user holds the check right and at least one selected row has
	 * CHECKED other than "T". While testing, it records each selected row's internal row, then
	 * moves the cursor back to the first selected row.
	 */
	protected void showRowStatus() {
		boolean checkEnabled;

		int[] selectedRows = listTable.getSelectedRows();

		checkAction.setEnabled(dataSet == null);
		if (selectedRows.length == 0)
			return;

		long[] internalRows = selectedRows.length > 0 ? new long[selectedRows.length]
				: null;
		checkEnabled = false;
		if (internalRows != null) {
			for (int i = 0; i < internalRows.length; i++) {
				dataSet.goToRow(selectedRows[i]);
				internalRows[i] = dataSet.getInternalRow();
				// One unchecked row is enough: selecting three checked rows and one unchecked row
				// still enables the action.
				if (!dataSet.getString("CHECKED").equals("T"))
					checkEnabled = true;
			}
			// Restores the cursor to the first selected row, because the loop left it on the last.
			dataSet.goToInternalRow(internalRows[0]);
		}
		checkAction.setEnabled(canCheck && checkEnabled);

	}

	/**
	 * Rebuilds the filter as an AND whose first child is the hierarchy condition and whose later
	 * child is a copy of the user's previous filter. For example, hierarchy "H1" with user
	 * condition X becomes AND(UNIT_HIER_ID = H1, X). It always returns true, so the refresh is
	 * never vetoed.
	 */
	protected boolean beforeRefresh() {
		ConditionLeafNode leaf = null;
		// The copy must be taken before setRoot replaces the root, or the user's conditions would
		// be lost.
		ConditionTree tree = filterTree.isEmpty() ? null : filterTree
				.derive(filterTree.getRoot());

		filterTree.setRoot(new ConditionJointNode("AND"));

		if (unitHierCombo.getSelectedItem() != null) {
			String unitHierId = (String) ((CodeValue) unitHierCombo
					.getSelectedItem()).code;

			// A selected item with a null or empty code gets an ISN leaf on UNIT_HIER_ID in place
			// of an equality test.
			if ((unitHierId == null) || (unitHierId.length() == 0)) {
				leaf = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
			} else {
				leaf = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
				leaf.setString(unitHierId);
			}

			filterTree.addChildFirst(filterTree.getRoot(), leaf);
		}

		if (tree != null) {
			filterTree.addChildLast(filterTree.getRoot(), tree, tree.getRoot());
		}

		filterTree.shear();

		return true;
	}

	/**
	 * Starts both change-date bounds at the current date, so the default filter covers today only.
	 * Each bound is set only if the filter data set has that column.
	 */
	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		Calendar calendar = Calendar.getInstance();

		String keyName = "CHG_DATE#TO_DATE";

		if (filterDataSet.hasColumn(keyName) != null)
			filterDataSet.setDate(keyName, new java.sql.Date(calendar
					.getTimeInMillis()));

		keyName = "CHG_DATE#FROM_DATE";

		if (filterDataSet.hasColumn(keyName) != null)
			filterDataSet.setDate(keyName, new java.sql.Date(calendar
					.getTimeInMillis()));

	}

	/**
	 * Marks selected grade events as checked on the server and copies the server's result back
	 * into the list.
	 */
	private class CheckAction extends AbstractAction {
		public CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/"
										+ "workbench/resources/buttons/check.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CHECK"));
		}

		/**
		 * Does nothing with no selection. Otherwise it pins the selection as internal rows, then
		 * runs the remote calls through the worker with a hook and a cleaner.
		 */
		public void actionPerformed(ActionEvent e) {
			final int[] selectedRows = listTable.getSelectedRows();

			if (selectedRows.length == 0)
				return;

			final long[] internalRows = selectedRows.length > 0 ? new long[selectedRows.length]
					: null;

			if (internalRows != null) {
				// View row indexes are turned into internal rows here, so the same rows can be
				// found again later even if the view is sorted or moved. Data set events stay off
				// while the cursor is moved, here and on the worker, until the cleaner below.
				dataSet.enableDataSetEvents(false);

				for (int i = 0; i < internalRows.length; i++) {
					dataSet.goToRow(selectedRows[i]);
					internalRows[i] = dataSet.getInternalRow();
				}
			}

			// Sends each pinned row whose CHECKED is not "T" to check, with key (UNIT_ID,
			// CUST_GRD_EVT_ID) and the CANCELLED, CNCL_RSN and REMARKS values. The first refused
			// row throws with the error code as its message, so later rows are not sent.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object[] pkValue = new Object[2];
					HashMap record = new HashMap();
					VariantHolder errorcodeHolder = new VariantHolder();
					VariantHolder updatedRecordHolder = new VariantHolder();

					updatedRecordHolder.value = new HashMap();
					CustomerGradeEvent custGrdEvtEjb = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CustomerGradeEvent.class);


					ArrayList updatedRecordArray = new ArrayList();

					if (internalRows != null) {
						for (int i = 0; i < internalRows.length; i++) {
							dataSet.goToInternalRow(internalRows[i]);
							
							// Already-checked rows are skipped, so the result list gets exactly
							// one entry per unchecked row, in selection order.
							if(!dataSet.getString("CHECKED").equals("T")){
							pkValue[0] = dataSet.getBigDecimal("UNIT_ID");
							pkValue[1] = dataSet
									.getBigDecimal("CUST_GRD_EVT_ID");
							
							record.put("CANCELLED", dataSet.getString("CANCELLED"));
							record.put("CNCL_RSN", dataSet.getString("CNCL_RSN"));
							record.put("REMARKS", dataSet.getString("REMARKS"));
							
							if (!custGrdEvtEjb.check(pkValue, record,
									updatedRecordHolder, errorcodeHolder)) {
								throw new Exception((String) errorcodeHolder.value);
							}

							updatedRecordArray
									.add((HashMap) updatedRecordHolder.value);
							}
						}
					}

					return updatedRecordArray;
				}
			});

			// Pairs results with rows by running the same CHECKED test again: with three selected
			// rows where the middle one is checked, the first gets results[0] and the third gets
			// results[1]. This works only because CHECKED is not changed between the work and this
			// hook.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					HashMap updatedRecord = null;
					// Clears the worker callbacks so the next operation started on the shared
					// worker does not reuse this hook, corrector or resumer.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					updatedRecord = new HashMap();

					if (internalRows != null) {
						ArrayList results = (ArrayList) result;

						int j = 0;
						for (int i = 0; i < internalRows.length; i++) {
							dataSet.goToInternalRow(internalRows[i]);
							if (dataSet.getString("CHECKED").equals("T"))
								continue;
							updatedRecord = (HashMap) results.get(j++);

							dataSet.setBigDecimal("CHKR_ID",
									(BigDecimal) updatedRecord.get("CHKR_ID"));
							dataSet.setString("CHECKED",
									(String) updatedRecord.get("CHECKED"));
							dataSet.setTimestamp("CHK_TIME",
									(Timestamp) updatedRecord.get("CHK_TIME"));
							// Each row is posted right after its three server values are set, so
							// the values are stored before the cursor moves on.
							dataSet.post();
						}

						// Leaves the cursor on the first selected row, as showRowStatus does.
						dataSet.goToInternalRow(internalRows[0]);
					}

					// The rows now match what the server returned, so the frame is marked
					// unmodified.
					setModified(false);
				}
			});
			// Data set events come back on when the work has ended, whether it succeeded or not.
			worker.setCleaner(new WireWorker.Cleaner() {
				// Drops itself from the worker and turns data set events back on.
				public void clean() {
					worker.setCleaner(null);
					dataSet.enableDataSetEvents(true);
				}
			});
			worker.start();
		}
	}

	/**
	 * Opens the customer view for the current list row.
	 */
	private class CustAction extends AbstractAction {
		public CustAction() {
			super(DataModel.getDefault().getCaption("CUST"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/"
										+ "workbench/security/client/resources/buttons/role.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CUST"));
		}

		/**
		 * Passes the current row's CUST_ID and UNIT_ID as the key, in that order.
		 */
		public void actionPerformed(ActionEvent e) {
			SysPersonnelHelper.showByKey(CustomerGradeEventFrame.this, "CU", new Object[] {
					dataSet.getBigDecimal("CUST_ID"),
					dataSet.getBigDecimal("UNIT_ID") });
		}
	}

	/**
	 * A double click with at least one row present acts as a press of the customer button,
	 * including its enabled state.
	 */
	private class CustMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0)
				custButton.doClick();
		}
	}
}
