/*
 * Edits spec scopes in a master-detail window: each master row holds a scope's ID, group and name,
 * and the detail rows list the specs assigned to that scope. prepareData fetches the spec and
 * spec-group record sets, and prepared loads them into two local storage data sets that feed the
 * pick lists. buildUi binds columns and controls to the inherited master and detail data sets. The
 * spec data set is filtered to the group of the current master row: changing that group empties
 * the detail rows and refilters, and showStatus refilters after navigation when nothing is
 * modified. Validation requires a group and an ID on the master and rejects detail rows whose
 * group differs from the master's.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.intf.SpecScope;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 规格项范围定义窗口类
 * 
 */
public class SpecScopeFrame extends MasterDetailFrame {
	/**
	 * 范围分组下拉表格框
	 */
	private JdbComboBox groupNameCombo;
	/**
	 * 描述选项卡面板
	 */
	private JPanel descriptionPanel;
	/**
	 * 描述卷框
	 */
	private JScrollPane descriptionScrollPane;
	/**
	 * 描述文本区域
	 */
	private JdbTextArea descriptionArea;
	/**
	 * 范围ID文本框
	 */
	private JdbTextField scopeIdField;
	/**
	 * 范围ID标签
	 */
	private JLabel scopeIdLabel;
	/**
	 * 范围名文本框
	 */
	private JdbTextField scopeNameField;
	/**
	 * 范围名标签
	 */
	private JLabel scopeNameLabel;
	/**
	 * 分组名标签
	 */
	private JLabel groupNameLabel;
	/**
	 * 规格项数据集
	 */
	private StorageDataSet specDataSet;
	/**
	 * 规格分组数据集
	 */
	private StorageDataSet specGroupDataSet;

	/**
	 * 构造函数
	 */
	public SpecScopeFrame() {
		// Errors from buildUi are only printed, so the frame is still packed and returned even if
		// part of the layout failed.
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// pack sizes the window from the preferred sizes set in buildUi, such as the list pane of
		// 10 by 15 row heights.
		pack();
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder oIV = new VariantHolder();

		// Each flag comes from one named privilege checked against Global.UNKNOWN_ID rather than a
		// particular record, and the same holder is reused for all four calls.
		canView = SysUserPaHelper.validate(null, "SPEC_SCOPE_VIEW",
				Global.UNKNOWN_ID, oIV);
		canInsert = SysUserPaHelper.validate(null, "SPEC_SCOPE_ADD",
				Global.UNKNOWN_ID, oIV);
		canModify = SysUserPaHelper.validate(null, "SPEC_SCOPE_MODIFY",
				Global.UNKNOWN_ID, oIV);
		canDelete = SysUserPaHelper.validate(null, "SPEC_SCOPE_DELETE",
				Global.UNKNOWN_ID, oIV);
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SpecScope.class;
		// Master rows are keyed by SPEC_SCP_ID and detail rows by SPEC_ID.
		keyColumns = new String[] { "SPEC_SCP_ID" };
		detailKeyColumns.put(detailDataSet, new String[] { "SPEC_ID" });

		// The order matters: prepared reads index 0 as specs and index 1 as spec groups.
		return new RecordSet[] { SpecHelper.getRecordSet(),
				SpecGroupHelper.getRecordSet() };
	}

	@Override
	protected void prepared(Object data) {
		// Receives the array returned by prepareData, so the cast and indexes depend on that
		// method's return shape.
		DataSetHelper.loadFromRecordSet(specDataSet, ((RecordSet[]) data)[0]);
		DataSetHelper
				.loadFromRecordSet(specGroupDataSet, ((RecordSet[]) data)[1]);
	}

	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// The group is checked first, so when both are empty the user is sent to the group combo.
		// The error names the SPEC_GRP_NAME column because that is the column the combo edits,
		// while the ID stays hidden.
		if (row.getString("SPEC_GRP_ID").length() == 0) {
			throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
					row.getColumn("SPEC_GRP_NAME"), groupNameCombo);
		}
		if (row.getString("SPEC_SCP_ID").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("SPEC_SCP_ID"),
					scopeIdField);
		}
	}

	@Override
	protected void validateDetail(DataSet detail, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		// Only rows of detailDataSet are checked. For example, with master group G1 and a detail
		// row whose spec is in G2, an exception is thrown with MSG_UNMATCH_VALUES filled with the
		// caption of SPEC.SPEC_GRP_ID.
		if (detail == detailDataSet) {
			if (!row.getString("SPEC_GRP_ID").toString().equals(
					masterDataSet.getString("SPEC_GRP_ID").toString())) {
				DataModel dataModel = DataModel.getDefault();

				throw new Exception(MessageFormat.format(
						dataModel.getSentence("MSG_UNMATCH_VALUES"), dataModel
								.getCaption("SPEC.SPEC_GRP_ID")));
			}
		}
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// Runs only when no edits are pending. When the spec data set's current row is in a
		// different group from the master row now shown, refiltering keeps the pick lists limited
		// to the current master's group.
		if (!isModified()) {
			if (!specDataSet.getString("SPEC_GRP_ID").equals(
					masterDataSet.getString("SPEC_GRP_ID"))) {
				specDataSet.refilter();
			}
		}
	}

	/**
	 * 主数据集SPEC_GRP_ID列改变监听器类
	 * 
	 */
	private class MasterDataSetSpecGrpIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			// Fires when the master's SPEC_GRP_ID changes. If the new group differs from the group
			// of the spec data set's current row, every detail row is deleted and the specs are
			// refiltered. If they match, nothing changes.
			if (!specDataSet.getString("SPEC_GRP_ID").equals(
					value.getString())) {
				detailDataSet.deleteAllRows();

				specDataSet.refilter();
			}
		}
	}

	/**
	 * 规格项数据集行过滤监听器类
	 * 
	 */
	private class SpecDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Reads the master's current group on every call, so the result depends on which
			// master row is current when refilter runs. An empty group hides every spec. With
			// group G1, a spec in G1 is kept and a spec in G2 is dropped.
			String groupId = masterDataSet.getString("SPEC_GRP_ID");

			if (groupId.length() == 0) {
				response.ignore();
			} else if (groupId.equals(row.getString("SPEC_GRP_ID"))) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	/**
	 * 构造并初始化用户界面
	 * 
	 * @throws Exception
	 */
	private void buildUi() throws Exception {
		// Both sets are created before any column, because the pick lists below reference them.
		// The filter listener is attached before any data is loaded.
		specGroupDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		specDataSet.addRowFilterListener(new SpecDataSetRowFilterListener());

		Column masterDataSetSpecScpIdColumn = new Column();
		masterDataSetSpecScpIdColumn.setModel("SPEC_SCP.SPEC_SCP_ID");

		Column masterDataSetSpecGrpIdColumn = new Column();
		masterDataSetSpecGrpIdColumn.setModel("SPEC_SCP.SPEC_GRP_ID");
		// The group ID is hidden because the name pick list below fills it.
		masterDataSetSpecGrpIdColumn.setVisible(0);
		masterDataSetSpecGrpIdColumn
				.addColumnChangeListener(new MasterDataSetSpecGrpIdColumnChangeListener());

		Column masterDataSetSpecGrpNameColumn = new Column();
		masterDataSetSpecGrpNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");
		// Choosing a name from specGroupDataSet copies that group's SPEC_GRP_ID into the master's
		// SPEC_GRP_ID, which triggers the change listener.
		masterDataSetSpecGrpNameColumn.setPickList(new PickListDescriptor(
				specGroupDataSet, new String[] { "SPEC_GRP_ID" },
				new String[] { "SPEC_GRP_NAME" },
				new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));

		Column masterDataSetSpecScpNameColumn = new Column();
		masterDataSetSpecScpNameColumn.setModel("SPEC_SCP.SPEC_SCP_NAME");

		Column masterDataSetDescriptionColumn = new Column();
		masterDataSetDescriptionColumn.setModel("SPEC_SCP.DESCRIPTION");

		masterDataSet.setColumns(new Column[] { masterDataSetSpecScpIdColumn,
				masterDataSetSpecGrpIdColumn, masterDataSetSpecGrpNameColumn,
				masterDataSetSpecScpNameColumn, masterDataSetDescriptionColumn });

		Column detailDataSetSpecScpIdColumn = new Column();
		detailDataSetSpecScpIdColumn.setModel("SPEC_SCP_DTL.SPEC_SCP_ID");
		detailDataSetSpecScpIdColumn.setVisible(0);

		Column detailDataSetSpecIdColumn = new Column();
		detailDataSetSpecIdColumn.setModel("SPEC_SCP_DTL.SPEC_ID");
		detailDataSetSpecIdColumn.setVisible(0);

		Column detailDataSetSpecGrpIdColumn = new Column();
		detailDataSetSpecGrpIdColumn.setModel("SPEC.SPEC_GRP_ID");
		// Every detail pick list keys on SPEC_ID and draws from the group-filtered specDataSet, so
		// choosing a spec by code, number or name writes its SPEC_ID. The hidden group column is
		// the value validateDetail compares with the master.
		detailDataSetSpecGrpIdColumn.setPickList(new PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_ID" },
				"SPEC_GRP_ID", true));
		detailDataSetSpecGrpIdColumn.setVisible(0);

		Column detailDataSetSpecCodeColumn = new Column();
		detailDataSetSpecCodeColumn.setPickList(new PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
				"SPEC_CODE", true));
		detailDataSetSpecCodeColumn.setModel("SPEC.SPEC_CODE");

		Column detailDataSetSpecNumColumn = new Column();
		// Spec numbers typed in this column are turned to upper case.
		detailDataSetSpecNumColumn.setCharacterCase(CharacterCase.upperCase);
		detailDataSetSpecNumColumn.setPickList(new PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		detailDataSetSpecNumColumn.setModel("SPEC.SPEC_NUM");

		Column detailDataSetSpecNameColumn = new Column();
		detailDataSetSpecNameColumn.setPickList(new PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
				"SPEC_NAME", true));
		detailDataSetSpecNameColumn.setModel("SPEC.SPEC_NAME");

		// This array sets the detail table's column order, and hidden columns are left out of the
		// display.
		detailDataSet.setColumns(new Column[] { detailDataSetSpecScpIdColumn,
				detailDataSetSpecGrpIdColumn, detailDataSetSpecIdColumn,
				detailDataSetSpecCodeColumn, detailDataSetSpecNumColumn,
				detailDataSetSpecNameColumn });

		mainPane.setResizeWeight(0.5D);
		contentPane.setResizeWeight(1D);
		setTitle(DataModel.getDefault().getCaption("SPEC_SCP"));

		// Sizes are in row-height units, so a 20-pixel row makes the list pane 200 by 300 and the
		// detail pane 400 by 200.
		listTablePane
				.setPreferredSize(new java.awt.Dimension(listTable
						.getRowHeight() * 10, listTable.getRowHeight() * 15));
		detailTablePane.setPreferredSize(new java.awt.Dimension(
				detailTable.getRowHeight() * 20, detailTable.getRowHeight() * 10));

		formPane.setResizeWeight(0.0D);

		GridBagLayout masterPanelLayout = new GridBagLayout();
		// The 5-pixel rows and columns are spacers. Columns 1–2 and 4–5 hold label/field pairs,
		// row 0 holds the ID and the group, and row 2 holds the name.
		masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		masterPanel.setLayout(masterPanelLayout);
		mainPane.setResizeWeight(0.5D);
		formPane.setResizeWeight(0.0D);

		scopeIdLabel = new JLabel();
		scopeIdLabel.setText(DataModel.getDefault().getLabel(
				"SPEC_SCP.SPEC_SCP_ID"));
		scopeIdLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(scopeIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		scopeIdField = new JdbTextField();
		scopeIdField.setColumns(10);
		scopeIdField.setDataSet(masterDataSet);
		scopeIdField.setColumnName("SPEC_SCP_ID");
		masterPanel.add(scopeIdField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		groupNameLabel = new JLabel();
		groupNameLabel.setText(DataModel.getDefault().getLabel(
				"SPEC_GRP.SPEC_GRP_NAME"));
		groupNameLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(groupNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		groupNameCombo = new JdbComboBox();
		groupNameCombo.setPrototypeDisplayValue("");
		groupNameCombo.setDataSet(masterDataSet);
		// Bound to the name column, whose pick list also sets the hidden group ID.
		groupNameCombo.setColumnName("SPEC_GRP_NAME");
		masterPanel.add(groupNameCombo, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		scopeNameLabel = new JLabel();
		scopeNameLabel.setText(DataModel.getDefault().getLabel(
				"SPEC_SCP.SPEC_SCP_NAME"));
		scopeNameLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel.add(scopeNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		scopeNameField = new JdbTextField();
		scopeNameField.setColumns(10);
		scopeNameField.setDataSet(masterDataSet);
		scopeNameField.setColumnName("SPEC_SCP_NAME");
		masterPanel.add(scopeNameField, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		descriptionPanel = new JPanel();
		descriptionPanel.setLayout(new BorderLayout());
		// The description gets its own tab in the detail pane, and the first tab is selected after
		// all tabs are added.
		detailPane.addTab(DataModel.getDefault().getCaption(
				"SPEC_SCP.DESCRIPTION"), null, descriptionPanel, null);

		descriptionScrollPane = new JScrollPane();
		descriptionPanel.add(descriptionScrollPane);

		descriptionArea = new JdbTextArea();
		descriptionScrollPane.setViewportView(descriptionArea);
		descriptionArea.setDataSet(masterDataSet);
		descriptionArea.setColumnName("DESCRIPTION");
		detailPane.setSelectedIndex(0);
	}
}
