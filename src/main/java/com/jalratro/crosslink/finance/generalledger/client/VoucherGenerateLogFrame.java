/*
 * Shows generation log records in a read-only master/detail frame, with two detail tabs for source
 * documents and result entries, and lets the user mark the selected records cancelled through a
 * remote ungenerate call. prepareData fetches three code and hierarchy record sets, and prepared
 * loads them by position into the pick-list data sets and the hierarchy combo. listEntity uses the
 * default listing, or the remote listLower call when a non-blank hierarchy is chosen.
 * showRowStatus enables cancelledAction only when every selected row is not cancelled and its unit
 * passes the VOUCHER_UNGENERATE check. CancelledAction calls ungenerate for each selected row in
 * the worker, then its hook writes "T" into CANCELLED locally. Both steps move the shared
 * masterDataSet cursor with events off and masterLoading set, and restore all three afterwards.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.generalledger.intf.VoucherGenerate;
import com.jalratro.crosslink.finance.generalledger.intf.VoucherGenerateLog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * 凭证生成日志页面
 */

public class VoucherGenerateLogFrame extends MasterDetailFrame {
	private JdbTextField mdrNumField;

	private JLabel mdrNumLabel;

	/**
	 * Shows CANCELLED_DESC, the pick-list description of the hidden CANCELLED code, rather than
	 * the raw code.
	 */
	private JdbComboBox cancelledCombo;

	private JLabel oprNameLabel;

	private JdbTextField oprNumField;

	private JLabel oprNumLabel;

	/**
	 * Filled from the BOOLEAN code list in prepared; it is the pick-list source that turns
	 * CANCELLED into CANCELLED_DESC.
	 */
	private StorageDataSet cancelledDataSet;

	/**
	 * Source-document detail set; prepareData gives it a five-column key and linkDetailDataSets
	 * pairs it with srcCountLabel.
	 */
	private StorageDataSet srcDataSet;

	/**
	 * Result detail set; prepareData gives it a four-column key and linkDetailDataSets pairs it
	 * with resultCountLabel.
	 */
	private StorageDataSet resultDataSet;

	/**
	 * Filled from the DOC_TYPE code list; it is the pick-list source for SRC_DOC_TYPE_DESC in
	 * srcDataSet.
	 */
	private StorageDataSet docTypeDataSet;

	private JdbTextField oprNameField;

	private JLabel mdrNameLabel;

	private JdbTextField mdrNameField;

	private JLabel cancelledLabel;

	private JPanel srcPanel;

	private JdbTable srcTable;

	private TableScrollPane srcScrollPane;

	private JPanel srcSouthPanel;

	private JPanel srcButtonPanel;

	private JPanel srcCountPanel;

	private JLabel srcCountTitleLabel;

	/**
	 * Registered in detailRowCountLabels for srcDataSet and set to "0" when built.
	 */
	private JLabel srcCountLabel;

	private JdbTable resultTable;

	private JPanel resultPanel;

	private TableScrollPane resultScrollPane;

	private JPanel resultSouthPanel;

	private JPanel resultButtonPanel;

	private JPanel resultCountPanel;

	private JLabel resultCountTitleLabel;

	/**
	 * Registered in detailRowCountLabels for resultDataSet and set to "0" when built.
	 */
	private JLabel resultCountLabel;

	/**
	 * buildUi runs before pack, so pack sizes the window from the preferred sizes set there,
	 * replacing the 600x400 from setBounds.
	 */
	public VoucherGenerateLogFrame() {
		super();

		this.setBounds(0, 0, 600, 400);

		// Build UI
		try {
			buildUi();
		} catch (Exception x) {
			// A failure while building is only printed, so the frame still packs with whatever
			// components were created before the exception.
			x.printStackTrace();
		}

		pack();
	}

	/**
	 * Sets the entity class and the master key, and registers a key for each detail set. It
	 * returns three record sets whose positions prepared reads by index: 0 is BOOLEAN, 1 is
	 * DOC_TYPE and 2 is the joined unit hierarchy list.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = VoucherGenerateLog.class;

		keyColumns = new String[] { "UNIT_ID", "VCH_GEN_ID" };

		uniqueColumns = new String[] { "UNIT_ID", "VCH_GEN_ID" };

		// Each detail key starts with the master key columns UNIT_ID and VCH_GEN_ID, then adds the
		// columns that tell the detail rows of one record apart.
		detailKeyColumns.put(srcDataSet, new String[] { "UNIT_ID",
				"VCH_GEN_ID", "SRC_DOC_TYPE", "SRC_DOC_UNIT_ID", "SRC_DOC_NUM" });

		detailKeyColumns.put(resultDataSet, new String[] { "UNIT_ID",
				"VCH_GEN_ID", "VCH_UNIT_ID", "VCH_NUM" });

		return new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysUnitHierarchyHelper.getJoinedRecordSet() };
	}

	/**
	 * Relies on the array order from prepareData; swapping the entries would load the wrong codes
	 * into each pick-list set.
	 */
	@Override
	protected void prepared(Object data) {
		Object[] result = (Object[]) data;

		DataSetHelper.loadFromRecordSet(cancelledDataSet, (RecordSet) result[0]);

		DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) result[1]);

		RecordSet rs = (RecordSet) result[2];
		Vector<CodeValue> data2 = new Vector<CodeValue>();
		// A blank entry goes first, so the combo can hold "no hierarchy", which listEntity maps to
		// the default listing. For example, two hierarchy records give a three-entry model with
		// the blank one at index 0.
		data2.add(new CodeValue("", ""));
		for (int i = 0; i < rs.recordCount(); i++) {
			data2.add(new CodeValue(rs.getRecord(i).getField("UNIT_HIER_ID")
					.getString(), rs.getRecord(i).getField("UNIT_HIER_NAME")
					.getString()));
		}
		hierCombo.setModel(new DefaultComboBoxModel<CodeValue>(data2));
	}

	/**
	 * Only the view right is checked here, against Global.UNKNOWN_ID rather than a real unit;
	 * per-unit cancel rights are checked in showRowStatus.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder oprName = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "VOUCHER_GENERATE_LOG_VIEW",
				Global.UNKNOWN_ID, oprName);
	}

	/**
	 * Rows are never edited through the base frame; the only change is the CANCELLED flag, which
	 * CancelledAction writes.
	 */
	@Override
	protected boolean canModifyRow() {
		return false;
	}

	/**
	 * Rows are never deleted here; cancelling through CancelledAction is the only way to retire a
	 * record.
	 */
	@Override
	protected boolean canDeleteRow() {
		return false;
	}

	@Override
	protected Object listEntity(Object filter) throws Exception {
		// isSql is true only when an item is selected and its code is not the blank entry added in
		// prepared.
		boolean isSql = hierCombo.getSelectedItem() != null
				&& !((CodeValue) hierCombo.getSelectedItem()).code.toString()
						.equals("");
		if (!isSql) {
			return super.listEntity(filter);
		}
		// The remote listLower call takes the selected hierarchy code and the filter, and fills
		// result and response through the holders. If it returns false, the message in
		// response.value is rethrown as a RemoteException.
		VariantHolder result = new VariantHolder();
		// The result holder is seeded with an empty TransientRecordSet before the call, and
		// result.value is returned as the listing.
		result.value = new TransientRecordSet();

		VariantHolder response = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(VoucherGenerateLog.class).listLower(
				(String) ((CodeValue) hierCombo.getSelectedItem()).code,
				filter, result, response)) {
			throw new com.jalratro.econnect.session.RemoteException(
					(String) response.value);
		}
		return result.value;
	}

	/**
	 * Left empty because canModifyRow returns false, so no master row is edited here.
	 */
	@Override
	protected void validateMaster(ReadWriteRow masterRow, ReadRow changedRow)
			throws Exception {

	}

	/**
	 * Only rows of the base detailDataSet are checked: an empty CODE throws
	 * ColumnRequiredException pointing at detailTable. Rows of srcDataSet and resultDataSet pass
	 * unchecked.
	 */
	@Override
	protected void validateDetail(DataSet detail, ReadWriteRow detailRow,
			ReadRow changedRow) throws Exception {
		if (detail == detailDataSet) {
			if (detailRow.getString("CODE").length() == 0) {
				throw new ColumnRequiredException(detailRow.getColumn("CODE"),
						detailTable);
			}
		}
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// When no row exists and none is being added, cancelAction is disabled after the base
		// status update.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			cancelAction.setEnabled(false);
		}
	}

	/**
	 * Works out v, the enabled state of cancelledAction. With several rows selected, v starts true
	 * and is ANDed over each row: the row is not cancelled and its own UNIT_ID passes
	 * VOUCHER_UNGENERATE. For example, if the second of three selected rows is cancelled, v ends
	 * false. With one row selected, only the current row is checked.
	 */
	@Override
	protected void showRowStatus() {
		boolean v;

		boolean isCancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");

		VariantHolder oprName = new VariantHolder();

		if (this.listTable.getSelectedRowCount() > 1) {
			v = true;

			// The previous masterLoading value is saved and restored rather than reset to false,
			// so an outer caller that already set it keeps its state.
			boolean originalMasterLoading = this.masterLoading;

			this.masterLoading = true;

			// Events are off while the loop moves the cursor, so visiting the selected rows does
			// not fire data set events.
			masterDataSet.enableDataSetEvents(false);

			int originalRow = masterDataSet.getRow();

			try {
				// Each selected table index is used directly as a masterDataSet row number.
				for (int row : this.listTable.getSelectedRows()) {
					masterDataSet.goToRow(row);

					BigDecimal unitId2 = masterDataSet.getBigDecimal("UNIT_ID");
					boolean isCancelled2 = BoolStr.getBoolean(masterDataSet
							.getString("CANCELLED"));
					v = v
							&& !isCancelled2
							&& (SysUserPaHelper.validate(null,
									"VOUCHER_UNGENERATE",
									unitId2, oprName));
				}
			} finally {
				// The finally block restores the row, events and flag even when a privilege check
				// throws, so the user's current row is unchanged.
				masterDataSet.goToRow(originalRow);
				masterDataSet.enableDataSetEvents(true);
				this.masterLoading = originalMasterLoading;
			}
		} else {
			v = !isCancelled
					&& (SysUserPaHelper.validate(null,
							"VOUCHER_UNGENERATE", unitId,
							oprName));
		}

		cancelledAction.setEnabled(!v);
		// cancelledAction ends up enabled exactly when v is true.
		cancelledAction.setEnabled(v);
	}

	@Override
	protected void linkDetailDataSets() {
		// Detail sets are added in the order src then result, each paired with the label that
		// shows its row count.
		detailDataSets.add(srcDataSet);
		detailRowCountLabels.put(srcDataSet, srcCountLabel);

		detailDataSets.add(resultDataSet);
		detailRowCountLabels.put(resultDataSet, resultCountLabel);
	}

	private void buildUi() throws Exception {

		// The data sets are created first because the pick-list descriptors built below refer to
		// cancelledDataSet and docTypeDataSet.
		cancelledDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		srcDataSet = new StorageDataSet();
		resultDataSet = new StorageDataSet();

		// Each model string names a table and column pair; setVisible(0) hides the id and code
		// columns that exist only for keys and pick lists.
		Column unitIdColumn = new Column();
		unitIdColumn.setModel("VCH_GEN.UNIT_ID");
		unitIdColumn.setVisible(0);
		Column unitCodeColumn = new Column();
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column unitNameColumn = new Column();
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		Column vchGenIdColumn = new Column();
		vchGenIdColumn.setModel("VCH_GEN.VCH_GEN_ID");
		vchGenIdColumn.setVisible(0);
		Column oprIdColumn = new Column();
		oprIdColumn.setModel("VCH_GEN.OPR_ID");
		oprIdColumn.setVisible(0);
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("VCH_GEN.OP_TIME");
		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("VCH_GEN.CANCELLED");
		Column cancelledDescColumn = new Column();
		// Matches cancelledDataSet.CODE against this row's CANCELLED and copies DESCRIPTION into
		// CANCELLED_DESC, the column cancelledCombo is bound to.
		cancelledDescColumn.setPickList(new PickListDescriptor(cancelledDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		Column mdrIdColumn = new Column();
		mdrIdColumn.setModel("VCH_GEN.MDR_ID");
		mdrIdColumn.setVisible(0);
		Column mdrNumColumn = new Column();
		mdrNumColumn.setModel("MDR.MDR_NUM");
		Column mdrNameColumn = new Column();
		mdrNameColumn.setModel("MDR.MDR_NAME");
		Column remarksColumn = new Column();
		remarksColumn.setModel("VCH_GEN.REMARKS");
		masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
				unitNameColumn, vchGenIdColumn, oprIdColumn, oprNumColumn,
				oprNameColumn, opTimeColumn, cancelledColumn,
				cancelledDescColumn, mdrIdColumn, mdrNumColumn, mdrNameColumn,
				remarksColumn });

		Column srcUnitIdColumn = new Column();
		srcUnitIdColumn.setModel("VCH_GEN_SRC.UNIT_ID");
		srcUnitIdColumn.setVisible(0);
		Column srcVchGenIdColumn = new Column();
		srcVchGenIdColumn.setModel("VCH_GEN_SRC.VCH_GEN_ID");
		srcVchGenIdColumn.setVisible(0);
		Column srcDocTypeColumn = new Column();
		srcDocTypeColumn.setModel("VCH_GEN_SRC.SRC_DOC_TYPE");
		srcDocTypeColumn.setVisible(0);
		Column srcDocTypeDescColumn = new Column();
		srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		// Same lookup as CANCELLED_DESC, but keyed on SRC_DOC_TYPE against docTypeDataSet.
		srcDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
		srcDocTypeDescColumn.setCalcType(3);
		Column srcDocUnitIdColumn = new Column();
		srcDocUnitIdColumn.setModel("VCH_GEN_SRC.SRC_DOC_UNIT_ID");
		srcDocUnitIdColumn.setVisible(0);
		Column srcDocUnitCodeColumn = new Column();
		srcDocUnitCodeColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
		Column srcDocUnitNameColumn = new Column();
		srcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
		Column srcDocNumColumn = new Column();
		srcDocNumColumn.setModel("VCH_GEN_SRC.SRC_DOC_NUM");
		srcDataSet.setColumns(new Column[] { srcUnitIdColumn,
				srcVchGenIdColumn, srcDocTypeColumn, srcDocTypeDescColumn,
				srcDocUnitIdColumn,
				srcDocUnitCodeColumn, srcDocUnitNameColumn, srcDocNumColumn });

		Column rsltUnitIdColumn = new Column();
		rsltUnitIdColumn.setModel("VCH_GEN_RSLT.UNIT_ID");
		rsltUnitIdColumn.setVisible(0);
		Column rsltVchGenIdColumn = new Column();
		rsltVchGenIdColumn.setModel("VCH_GEN_RSLT.VCH_GEN_ID");
		rsltVchGenIdColumn.setVisible(0);
		Column vchUnitIdColumn = new Column();
		vchUnitIdColumn.setModel("VCH_GEN_RSLT.VCH_UNIT_ID");
		vchUnitIdColumn.setVisible(0);
		Column vchUnitCodeColumn = new Column();
		vchUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column vchUnitNameColumn = new Column();
		vchUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		Column vchNumColumn = new Column();
		vchNumColumn.setModel("VCH_GEN_RSLT.VCH_NUM");
		resultDataSet.setColumns(new Column[] { rsltUnitIdColumn,
				rsltVchGenIdColumn, vchUnitIdColumn, vchUnitCodeColumn,
				vchUnitNameColumn, vchNumColumn });

		// The editing buttons are hidden because the frame never saves, adds or deletes; only the
		// cancel action changes data.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		deleteButton.setVisible(false);

		// These toolbar components are found by their position next to refreshButton, cancelButton
		// and deleteButton, so this must run while those buttons are still in mainToolBar.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(
				false);
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(
				false);

		// extOpMenu
		extOpMenu.add(cancelMenuItem = new JMenuItem());
		cancelMenuItem.setText(DataModel.getDefault().getCaption("CANCELLED"));
		// setAction replaces the menu item's text with the action's name, which is the same
		// CANCELLED caption set by the CancelledAction constructor.
		cancelMenuItem.setAction(cancelledAction);

		mainToolBar.addSeparator();
		mainToolBar.add(hierLabel = new JLabel());
		hierLabel.setText(DataModel.getDefault()
				.getLabel("SYS_UNIT_HIER"));
		// The combo has no model until prepared fills it; the 10-character prototype fixes its
		// width whatever hierarchy names arrive.
		mainToolBar.add(hierCombo = new JComboBox<CodeValue>());
		hierCombo.setEditable(false);
		hierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));

		this.setTitle(DataModel.getDefault().getCaption("VCH_GEN"));

		// Sizes scale with the table row height; a 16-pixel row gives a list pane of 160x240 and a
		// detail pane of 240x240.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
		detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 15, detailTable.getRowHeight() * 15));

		// masterPanel
		GridBagLayout masterLayout = new GridBagLayout();
		// Rows 0 and 2 hold the fields, with 5-pixel gaps at rows 1 and 3. Columns 0, 3, 6 and 9
		// are 5-pixel gaps, and label/field pairs sit at columns 1-2, 4-5 and 7-8, matching the
		// gridx values below.
		masterLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };

		masterPanel.setLayout(masterLayout);

		masterPanel.add(oprNumLabel = new JLabel(), new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNumLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NUM"));

		masterPanel.add(oprNumField = new JdbTextField(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		oprNumField.setDataSet(masterDataSet);
		oprNumField.setColumnName("OPR_NUM");
		oprNumField.setColumns(15);

		masterPanel.add(oprNameLabel = new JLabel(), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NAME"));

		masterPanel.add(oprNameField = new JdbTextField(), new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		oprNameField.setDataSet(masterDataSet);
		oprNameField.setColumnName("OPR_NAME");
		oprNameField.setColumns(15);
		// Operator name and the name field at column 8 are read-only, while the number fields keep
		// their default editability.
		oprNameField.setEditable(false);

		masterPanel.add(cancelledLabel = new JLabel(), new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cancelledLabel.setText(DataModel.getDefault().getLabel(
				"VCH_GEN.CANCELLED"));

		masterPanel.add(cancelledCombo = new JdbComboBox(), new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cancelledCombo.setDataSet(masterDataSet);
		cancelledCombo.setColumnName("CANCELLED_DESC");
		cancelledCombo.setPrototypeDisplayValue("");

		masterPanel.add(mdrNumLabel = new JLabel(), new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mdrNumLabel.setText(DataModel.getDefault().getLabel("MDR.MDR_NUM"));

		masterPanel.add(mdrNumField = new JdbTextField(), new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mdrNumField.setDataSet(masterDataSet);
		mdrNumField.setColumnName("MDR_NUM");
		mdrNumField.setColumns(4);

		masterPanel.add(mdrNameLabel = new JLabel(), new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mdrNameLabel.setText(DataModel.getDefault().getLabel("MDR.MDR_NAME"));

		masterPanel.add(mdrNameField = new JdbTextField(), new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mdrNameField.setDataSet(masterDataSet);
		mdrNameField.setColumnName("MDR_NAME");
		mdrNameField.setColumns(15);
		mdrNameField.setEditable(false);

		// srcPanel
		detailPane.remove(detailPanel);

		srcPanel = new JPanel();
		srcPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("VCH_GEN_SRC"),
				null, srcPanel, null);

		srcTable = new JdbTable();
		srcTable.setName("vchGenSrcTable");
		srcTable.setDataSet(srcDataSet);

		srcScrollPane = new TableScrollPane();
		srcPanel.add(srcScrollPane, BorderLayout.CENTER);
		srcScrollPane.setViewportView(srcTable);
		// Detail tables are sized to 25 row heights wide by 12 high, so the size scales with the
		// table's row height.
		srcScrollPane.setPreferredSize(new Dimension(srcTable.getRowHeight() * 25, srcTable.getRowHeight() * 12));

		srcSouthPanel = new JPanel();
		srcSouthPanel.setLayout(new BorderLayout());
		srcPanel.add(srcSouthPanel, BorderLayout.SOUTH);

		srcButtonPanel = new JPanel();
		srcSouthPanel.add(srcButtonPanel);

		srcCountPanel = new JPanel();
		srcSouthPanel.add(srcCountPanel, BorderLayout.EAST);

		srcCountTitleLabel = new JLabel();
		srcCountTitleLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		srcCountPanel.add(srcCountTitleLabel);

		srcCountLabel = new JLabel();
		srcCountPanel.add(srcCountLabel);
		srcCountLabel.setText("0");

		// resultPanel
		resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("VCH_GEN_RSLT"),
				null, resultPanel, null);

		resultTable = new JdbTable();
		resultTable.setName("vchGenRsltTable");
		resultTable.setDataSet(resultDataSet);

		resultScrollPane = new TableScrollPane();
		resultPanel.add(resultScrollPane, BorderLayout.CENTER);
		resultScrollPane.setViewportView(resultTable);
		resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 25, resultTable.getRowHeight() * 12));

		resultSouthPanel = new JPanel();
		resultSouthPanel.setLayout(new BorderLayout());
		resultPanel.add(resultSouthPanel, BorderLayout.SOUTH);

		resultButtonPanel = new JPanel();
		resultSouthPanel.add(resultButtonPanel);

		resultCountPanel = new JPanel();
		resultSouthPanel.add(resultCountPanel, BorderLayout.EAST);

		resultCountTitleLabel = new JLabel();
		resultCountTitleLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		resultCountPanel.add(resultCountTitleLabel);

		resultCountLabel = new JLabel();
		resultCountPanel.add(resultCountLabel);
		resultCountLabel.setText("0");
	}

	private JMenuItem cancelMenuItem;

	private JLabel hierLabel;

	private JComboBox hierCombo;

	/**
	 * Created when the field is initialised, so it already exists when buildUi binds
	 * cancelMenuItem to it.
	 */
	private CancelledAction cancelledAction = new CancelledAction();

	private class CancelledAction extends AbstractAction {
		CancelledAction() {
			super(DataModel.getDefault().getCaption("CANCELLED"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The selection and current internal row are captured on the event thread before the
			// worker starts; both later phases use these values.
			final int[] rows = VoucherGenerateLogFrame.this.listTable
					.getSelectedRows();
			final long originalRow = VoucherGenerateLogFrame.this.masterDataSet
					.getInternalRow();
			// rowIds is null for a single selection, and that null is what sends both work and the
			// hook down their single-row path.
			final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;

			VoucherGenerateLogFrame.this.worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder result = new VariantHolder();

					VoucherGenerate voucherGenerate = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(VoucherGenerate.class);

					// For each selected row, the cursor moves to it, its internal row id is
					// stored, and ungenerate is called with buildKey of that row. The first false
					// return throws with the remote message and stops the remaining rows.
					if (rowIds != null) {
						boolean originalMasterLoading = VoucherGenerateLogFrame.this.masterLoading;

						VoucherGenerateLogFrame.this.masterLoading = true;

						VoucherGenerateLogFrame.this.masterDataSet
								.enableDataSetEvents(false);

						try {
							for (int i = 0; i < rowIds.length; ++i) {
								VoucherGenerateLogFrame.this.masterDataSet
										.goToRow(rows[i]);

								rowIds[i] = VoucherGenerateLogFrame.this.masterDataSet
										.getInternalRow();

								if (!voucherGenerate.ungenerate(
										VoucherGenerateLogFrame.this
												.buildKey(), result)) {
									throw new com.jalratro.econnect.session.RemoteException(
											(String) result.value);
								}
							}
						} finally {
							// The cursor goes back to the original internal row whether the loop
							// finished or threw.
							VoucherGenerateLogFrame.this.masterDataSet
									.goToInternalRow(originalRow);

							VoucherGenerateLogFrame.this.masterLoading = originalMasterLoading;

							VoucherGenerateLogFrame.this.masterDataSet
									.enableDataSetEvents(true);
						}
					} else {

						// Single selection: ungenerate is called for the current row's key, and a
						// false result throws with the message in result.value.
						if (!voucherGenerate.ungenerate(
								VoucherGenerateLogFrame.this.buildKey(), result)) {
							throw new com.jalratro.econnect.session.RemoteException(
									(String) result.value);
						}
					}

					return null;
				}
			});

			VoucherGenerateLogFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook clears itself first, so a later run of the shared worker does not
					// repeat this update.
					VoucherGenerateLogFrame.this.worker.setHook(null);

					// The internal row ids recorded during work are used to revisit exactly the
					// rows that were ungenerated and set CANCELLED to "T" on each. Updates are
					// enabled only for this step, and the original update, loading and event
					// states are restored afterwards.
					if (rowIds != null) {
						boolean originalEnableUpdate = VoucherGenerateLogFrame.this.masterDataSet
								.isEnableUpdate();

						VoucherGenerateLogFrame.this.masterDataSet
								.setEnableUpdate(true);

						boolean originalMasterLoading = VoucherGenerateLogFrame.this.masterLoading;

						VoucherGenerateLogFrame.this.masterLoading = true;

						VoucherGenerateLogFrame.this.masterDataSet
								.enableDataSetEvents(false);

						try {
							for (int i = 0; i < rowIds.length; ++i) {
								VoucherGenerateLogFrame.this.masterDataSet
										.goToInternalRow(rowIds[i]);

								VoucherGenerateLogFrame.this.masterDataSet
										.setString("CANCELLED", "T");

								VoucherGenerateLogFrame.this.masterDataSet
										.post();
							}
						} finally {
							VoucherGenerateLogFrame.this.masterDataSet
									.goToInternalRow(originalRow);

							VoucherGenerateLogFrame.this.masterDataSet
									.setEnableUpdate(originalEnableUpdate);

							VoucherGenerateLogFrame.this.masterLoading = originalMasterLoading;

							VoucherGenerateLogFrame.this.masterDataSet
									.enableDataSetEvents(true);
						}
					} else {
						// Single row: the same temporary enabling is applied around one CANCELLED
						// write and post on the current row.
						boolean originalEnableUpdate = VoucherGenerateLogFrame.this.masterDataSet
								.isEnableUpdate();

						VoucherGenerateLogFrame.this.masterDataSet
								.setEnableUpdate(true);

						boolean originalMasterLoading = VoucherGenerateLogFrame.this.masterLoading;

						VoucherGenerateLogFrame.this.masterLoading = true;

						VoucherGenerateLogFrame.this.masterDataSet
								.enableDataSetEvents(false);

						try {
							VoucherGenerateLogFrame.this.masterDataSet
									.setString("CANCELLED", "T");

							VoucherGenerateLogFrame.this.masterDataSet.post();
						} finally {
							VoucherGenerateLogFrame.this.masterDataSet
									.setEnableUpdate(originalEnableUpdate);

							VoucherGenerateLogFrame.this.masterLoading = originalMasterLoading;

							VoucherGenerateLogFrame.this.masterDataSet
									.enableDataSetEvents(true);
						}
					}

					// The modified flag is cleared after the local writes, then showStatus
					// refreshes the action and button states.
					VoucherGenerateLogFrame.this.setModified(false);

					VoucherGenerateLogFrame.this.showStatus();
				}
			});

			// Starts the worker set up above; the hook holds the grid update after the remote
			// calls.
			VoucherGenerateLogFrame.this.worker.start();
		}
	}
}
