/*
 * Swing frame that lists GDN rows and generates consignment documents from the selected ones,
 * filtered by a single-row option set holding warehouse, forwarder and payment choice. Typed
 * warehouse or forwarder numbers are turned into ids and names by column change listeners that
 * call remote lookups. The find buttons open selection dialogs and park the chosen record in
 * warehRecord or fwdrRecord, so the validate call that follows can reuse it instead of looking it
 * up again. beforeRefresh wraps the filter tree with a warehouse condition. GenerateAction posts
 * the options, sends the selected GDN_NUM values to the remote ConsignmentTask on a background
 * worker, then may show the result and refreshes the list.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.client.ForwarderFrame;
import com.jalratro.crosslink.logistics.document.intf.Forwarder;
import com.jalratro.crosslink.logistics.transport.intf.ConsignmentTask;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * 托运物流单的任务界面
 */
public class ConsignmentTaskFrame extends SingleDataSetFrame {
	/**
	 * One-row data set behind the option panel; its WAREH_ID, FWDR_ID and PAYED values become the
	 * options passed to generate, and WAREH_ID also feeds the refresh filter.
	 */
	private StorageDataSet optionDataSet;
	/**
	 * Filled in prepared from the BOOLEAN code records; it is the lookup source for the PAYED_DESC
	 * pick list.
	 */
	private StorageDataSet codeDataSet;
	/**
	 * Checked in the generate hook to decide whether the generated result is opened; selected by
	 * default in initComponents.
	 */
	private JCheckBox displayAfterGenerated;
	private JdbButton warehNumFindButton;
	private JdbTextField warehNumField;
	private JPanel warehNumPanel;
	private JLabel warehNumLabel;
	private JdbTextField warehNameField;
	private JLabel payedLabel;
	private JdbComboBox payedComboBox;
	private JLabel warehNameLabel;
	private JdbButton fwdrNumFindButton;
	private JdbTextField fwdrNumField;
	private JPanel fwdrNumPanel;
	private JLabel fwdrNumLabel;
	private JdbTextField fwdrNameField;
	private JLabel fwdrNameLabel;
	private JButton generateButton;
	private JButton detailButton;
	// 是否多仓
	private boolean multiWarehouse = false;
    // 缺省天数
    private int defaultDays = -1;
	
	/**
	 * Construct a ConsignmentTaskFrame
	 */
	public ConsignmentTaskFrame() {
		// A failure in initComponents is only printed, so the frame is still built and the toolbar
		// buttons below are still hidden.
		this.setBounds(0, 0, 720, 540);
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The frame only lists and generates, so the inherited editing buttons are hidden,
		// matching the false insert, modify and delete rights set in checkPrivileges.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Relies on the toolbar component right after cancelButton being its separator; reordering
		// the toolbar would hide a different component.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false); // 隐藏取消按钮右侧的分隔条
		this.pack();
		// Multiple selection lets one generate call cover several GDN rows, since GenerateAction
		// reads every selected row.
		this.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	
	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = ConsignmentTask.class;
		// prepared reads only element 0, the code records; the other slots stay null.
		Object[] records = new Object[3];
		records[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        // When false, beforeRefresh requires a warehouse before any refresh.
        this.multiWarehouse = BoolStr.getBoolean(SysParameterHelper.getValue("MULTI_WAREHOUSE_CONSIGNMENT_ENABLED"));
        try {
        	// A missing or non-numeric parameter is swallowed and leaves defaultDays at -1, which
        	// turns off the date defaults in initializeFilter.
        	defaultDays = Integer.valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {}

		return records;
	}
	
	@Override
	protected void prepared(Object data) throws RemoteException {
		Object[] records = (Object[]) data;
		// Loading the codes here fills the PAYED_DESC pick list before the user can open it.
		DataSetHelper.loadFromRecordSet(this.codeDataSet, (RecordSet) records[0]);
		if (!this.multiWarehouse) {
			// Colours the warehouse label to mark the field as required in single-warehouse mode.
			this.warehNumLabel.setForeground(SystemColor.activeCaption);
		}
		// Replaces the field's document so typed text follows the column's upper-case setting and
		// precision limit.
		this.warehNumField.setDocument(new DBPlainDocument(this.optionDataSet.getColumn("WAREH_NUM").getCharacterCase(), this.optionDataSet.getColumn("WAREH_NUM").getPrecision()));
		this.showStatus();
	}
	
	@Override
	protected void checkPrivileges() throws Exception {
		// Set first so that showStatus, which gates both actions on it, enables them once rights
		// are known.
		this.privilegesChecked = true;

		VariantHolder wareh = new VariantHolder();

		// Viewing depends on the CONSIGNMENT_TASK check; every other right is forced off whatever
		// the check returns.
		this.canView = SysUserPaHelper.validate(null, "CONSIGNMENT_TASK", Global.UNKNOWN_ID, wareh);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}
	
	@Override
	protected void showStatus() {
		super.showStatus();

		// When rows exist but none is selected in the table, the data set's current row is
		// selected so the actions can become enabled.
		if (this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() == -1) {
			this.listTable.getSelectionModel().setSelectionInterval(this.dataSet.getRow(), this.dataSet.getRow());
		}

		// Both actions need at least one row and a selected table row; showDetailAction returns
		// early on an empty set as a second guard.
		boolean available = this.dataSet.getRowCount() > 0
						&& this.listTable.getSelectedRow() != -1;
		this.generateAction.setEnabled(available && this.privilegesChecked);
		this.showDetailAction.setEnabled(available && this.privilegesChecked);
	}
	
	/**
	 * 初始化组件
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		//
		// codeDataSet
		//
		this.codeDataSet = new StorageDataSet();
		//
		// optionDataSet
		//
		this.optionDataSet = new StorageDataSet();

		// Hidden id column; only the WAREH_NUM change listener writes it, and both beforeRefresh
		// and generate read it.
		Column column1 = new Column();
		column1.setModel("WAREH.WAREH_ID");

		Column column2 = new Column();
		column2.setCharacterCase(CharacterCase.upperCase);
		// The custom edit listener runs for the find button bound to this column; the Variant it
		// returns becomes the new value, which then passes through the change listener below.
		column2.addColumnCustomEditListener(new ConsignmentTaskFrame.OptionDataSetWarehNumColumnCustomEditListener());
		column2.addColumnChangeListener(new ConsignmentTaskFrame.OptionDataSetWarehNumColumnChangeListener());
		column2.setModel("WAREH.WAREH_NUM");

		Column column3 = new Column();
		column3.setModel("WAREH.WAREH_NAME");
		// Name columns are read-only because the change listeners fill them from the looked-up
		// record.
		column3.setEditable(false);

		Column column4 = new Column();
		column4.setModel("CSB.FWDR_ID");

		Column column5 = new Column();
		column5.addColumnCustomEditListener(new ConsignmentTaskFrame.OptionDataSetFwdrNumColumnCustomEditListener());
		column5.addColumnChangeListener(new ConsignmentTaskFrame.OptionDataSetFwdrNumColumnChangeListener());
		column5.setModel("FORWARDER.FWDR_NUM");

		Column column6 = new Column();
		column6.setModel("FORWARDER.FWDR_NAME");
		column6.setEditable(false);

		Column column7 = new Column();
		column7.setModel("CSB.PAYED");

		Column column8 = new Column();
		// Lookup column: PAYED is matched to CODE in codeDataSet and DESCRIPTION is shown, so
		// picking a description in the combo box sets PAYED.
		column8.setPickList(new PickListDescriptor(this.codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PAYED" }, "DESCRIPTION", true));
		column8.setCalcType(3);
		column8.setModel("SYS_CODE_DESC.PAYED_DESC");

		this.optionDataSet.setColumns(new Column[] { column1, column2,
				column3, column4, column5, column6, column7, column8 });
		// Opened here so the bound fields created below can edit the option row at once.
		this.optionDataSet.open();

		//
		// dataSet
		//
		Column column11 = new Column(); // 发货单号
		column11.setModel("GDN.GDN_NUM");

		Column column12 = new Column(); // 单据日期
		column12.setModel("STB.DOC_DATE");

		Column column13 = new Column(); // 财务日期
		column13.setModel("STB.FSCL_DATE");

		Column column14 = new Column(); // 收货单位ID
		column14.setModel("GDN.RCV_UNIT_ID");
		// Id columns are hidden in the list; the visible number and name columns beside them
		// describe the same unit or warehouse.
		column14.setVisible(0);

		Column column15 = new Column(); // 收货单位
		column15.setModel("RCV_UNIT.RCV_UNIT_NUM");

		Column column16 = new Column(); // 收货单位名称
		column16.setModel("RCV_UNIT.RCV_UNIT_NAME");

		Column column17 = new Column(); // 收货仓库ID
		column17.setVisible(0);
		column17.setModel("GDN.RCV_WAREH_ID");

		Column column18 = new Column(); // 收货仓库
		column18.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column column19 = new Column(); // 收货仓库名称
		column19.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column column20 = new Column(); // 总数量
		column20.setModel("STB.TTL_QTY");
		
		Column column21 = new Column(); // 总箱数
		column21.setModel("STB.TTL_BOX");
		
		Column column22 = new Column(); // 总包数
		column22.setModel("STB.TTL_PACK");
		
		Column column23 = new Column(); // 备注
		column23.setModel("STB.REMARKS");
		
		// GDN_NUM is the key both actions read: generate for each selected row, detail for the
		// current row.
		this.dataSet.setColumns(new Column[] { column11, column12, column13,
				column14, column15, column16, column17, column18, column19, column20, column21, column22, column23 });

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("TASK_OF"), DataModel.getDefault().getCaption("CONSIGN")));
		// Sized in row-height units so it scales with the font; with a 16-pixel row height the
		// pane asks for 608 by 256 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 38, this.listTable.getRowHeight() * 16));
		this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout l = new GridBagLayout();
		// Columns 0, 3, 6, 9, 12 and 15 are 5-pixel gaps; the label and field pairs sit at gridx
		// 1–2, 4–5, 7–8, 10–11 and 13–14, so screen order follows gridx, not the order components
		// are added.
		l.rowHeights = new int[] { 0, 5 };
		l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.titlePanel.setLayout(l);

		this.warehNumLabel = new JLabel();
		this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		this.titlePanel.add(this.warehNumLabel, gridBagConstraints);

		this.warehNumPanel = new JPanel();
		this.warehNumPanel.setLayout(new BorderLayout());
		GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
		gridBagConstraints_1.gridx = 2;
		gridBagConstraints_1.gridy = 0;
		gridBagConstraints_1.anchor = GridBagConstraints.CENTER;
		gridBagConstraints_1.fill = GridBagConstraints.HORIZONTAL;
		this.titlePanel.add(this.warehNumPanel, gridBagConstraints_1);

		this.warehNumField = new JdbTextField();
		this.warehNumField.setDataSet(this.optionDataSet);
		this.warehNumField.setColumnName("WAREH_NUM");
		this.warehNumField.setColumns(8);
		this.warehNumPanel.add(this.warehNumField);

		this.warehNumFindButton = new JdbButton();
		this.warehNumFindButton.setDataSet(this.optionDataSet);
		this.warehNumFindButton.setColumnName("WAREH_NUM");
		this.warehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.warehNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.warehNumPanel.add(this.warehNumFindButton, BorderLayout.EAST);

		this.warehNameLabel = new JLabel();
		this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
		gridBagConstraints_2.gridx = 4;
		gridBagConstraints_2.gridy = 0;
		gridBagConstraints_2.anchor = GridBagConstraints.WEST;
		this.titlePanel.add(this.warehNameLabel, gridBagConstraints_2);

		this.warehNameField = new JdbTextField();
		this.warehNameField.setDataSet(this.optionDataSet);
		this.warehNameField.setColumnName("WAREH_NAME");
		GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
		// Only the two name fields carry weightx, so they share any extra width while the number
		// fields keep eight columns.
		gridBagConstraints_3.weightx = 1.0d;
		gridBagConstraints_3.gridx = 5;
		gridBagConstraints_3.gridy = 0;
		gridBagConstraints_3.anchor = GridBagConstraints.CENTER;
		gridBagConstraints_3.fill = GridBagConstraints.HORIZONTAL;
		this.titlePanel.add(this.warehNameField, gridBagConstraints_3);

		this.fwdrNameLabel = new JLabel();
		this.fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
		GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
		gridBagConstraints_4.gridx = 10;
		gridBagConstraints_4.gridy = 0;
		gridBagConstraints_4.anchor = GridBagConstraints.WEST;
		this.titlePanel.add(this.fwdrNameLabel, gridBagConstraints_4);

		this.fwdrNameField = new JdbTextField();
		this.fwdrNameField.setDataSet(this.optionDataSet);
		this.fwdrNameField.setColumnName("FWDR_NAME");
		GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
		gridBagConstraints_5.weightx = 1.0d;
		gridBagConstraints_5.gridx = 11;
		gridBagConstraints_5.gridy = 0;
		gridBagConstraints_5.anchor = GridBagConstraints.CENTER;
		gridBagConstraints_5.fill = GridBagConstraints.HORIZONTAL;
		this.titlePanel.add(this.fwdrNameField, gridBagConstraints_5);

		this.payedLabel = new JLabel();
		this.payedLabel.setText(DataModel.getDefault().getLabel("CSB.PAYED"));
		GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();
		gridBagConstraints_6.gridx = 13;
		gridBagConstraints_6.gridy = 0;
		gridBagConstraints_6.anchor = GridBagConstraints.WEST;
		this.titlePanel.add(this.payedLabel, gridBagConstraints_6);

		this.payedComboBox = new JdbComboBox();
		this.payedComboBox.setDataSet(this.optionDataSet);
		this.payedComboBox.setColumnName("PAYED_DESC");
		GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();
		gridBagConstraints_7.gridx = 14;
		gridBagConstraints_7.gridy = 0;
		gridBagConstraints_7.anchor = GridBagConstraints.CENTER;
		gridBagConstraints_7.fill = GridBagConstraints.HORIZONTAL;
		this.titlePanel.add(this.payedComboBox, gridBagConstraints_7);

		this.fwdrNumLabel = new JLabel();
		this.fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
		GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();
		gridBagConstraints_8.gridx = 7;
		gridBagConstraints_8.gridy = 0;
		gridBagConstraints_8.anchor = GridBagConstraints.WEST;
		this.titlePanel.add(this.fwdrNumLabel, gridBagConstraints_8);

		this.fwdrNumPanel = new JPanel();
		this.fwdrNumPanel.setLayout(new BorderLayout());
		GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
		gridBagConstraints_9.gridx = 8;
		gridBagConstraints_9.gridy = 0;
		gridBagConstraints_9.anchor = GridBagConstraints.CENTER;
		gridBagConstraints_9.fill = GridBagConstraints.HORIZONTAL;
		this.titlePanel.add(this.fwdrNumPanel, gridBagConstraints_9);

		this.fwdrNumField = new JdbTextField();
		this.fwdrNumField.setDataSet(this.optionDataSet);
		this.fwdrNumField.setColumnName("FWDR_NUM");
		this.fwdrNumField.setColumns(8);
		this.fwdrNumPanel.add(this.fwdrNumField);

		this.fwdrNumFindButton = new JdbButton();
		this.fwdrNumFindButton.setDataSet(this.optionDataSet);
		this.fwdrNumFindButton.setColumnName("FWDR_NUM");
		this.fwdrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.fwdrNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.fwdrNumPanel.add(this.fwdrNumFindButton, BorderLayout.EAST);

		this.generateButton = new JButton(); // 生成Action
		this.generateButton.setAction(this.generateAction);
		// Clearing the text after setAction leaves an icon-only button; the caption still shows as
		// the tooltip through SHORT_DESCRIPTION.
		this.generateButton.setText("");
		this.mainToolBar.add(this.generateButton);

		this.mainToolBar.addSeparator();

		this.detailButton = new JButton(); // 明细Action
		this.detailButton.setAction(this.showDetailAction);
		this.detailButton.setText("");
		this.mainToolBar.add(this.detailButton);

		this.mainToolBar.addSeparator();

		this.displayAfterGenerated = new JCheckBox(); // 产生后显示
		this.mainToolBar.add(this.displayAfterGenerated);
		this.displayAfterGenerated.setSelected(true);
		this.displayAfterGenerated.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
	}
	
	/**
	 * With defaultDays of 7, DOC_DATE#TO_DATE becomes today and DOC_DATE#FROM_DATE today minus 6
	 * days, a seven-day range including today; zero or negative values, including the -1 fallback,
	 * leave both dates untouched.
	 */
	protected void initializeFilter(DataSet sourceDataSet) {
	    if (this.defaultDays > 0) {
	        java.util.Calendar calendar = java.util.Calendar.getInstance();

	        {
		        // The upper bound must be written before the calendar is moved back, because both
		        // dates share the same Calendar instance.
		        String columnName = "DOC_DATE#TO_DATE";
		        if (sourceDataSet.hasColumn(columnName) != null) {
		            sourceDataSet.setDate(columnName, new java.sql.Date(calendar.getTimeInMillis()));
		        }
	        }

	        {
		        String columnName = "DOC_DATE#FROM_DATE";
		        if (sourceDataSet.hasColumn(columnName) != null) {
		        	calendar.add(java.util.Calendar.DAY_OF_MONTH, -(this.defaultDays - 1));
		            sourceDataSet.setDate(columnName, new java.sql.Date(calendar.getTimeInMillis()));
		        }
	        }
	    }
	}

	@Override
	protected boolean beforeRefresh() {
		// In single-warehouse mode an empty warehouse field stops the refresh by throwing, after
		// moving focus to the field so the user can fill it.
		if (!this.multiWarehouse && this.warehNumField.getText().trim().length() == 0) {
			this.warehNumField.requestFocusInWindow();
			throw new ColumnRequiredException(this.optionDataSet.getColumn("WAREH_NUM"),
					this.warehNumField);
		}
		
		// The check uses the field text, not WAREH_ID, so the condition below is only added when a
		// warehouse has been entered.
		if (this.warehNumField.getText().trim().length() > 0) {
			{
		    	// The existing conditions are copied before the root is replaced; the copy is null
		    	// when no filter was set.
		    	ConditionTree conditionTree = this.filterTree.isEmpty() ? null : this.filterTree.derive(this.filterTree.getRoot());
		        // The new tree is AND(OR(WAREH_ID = chosen id, WAREH_ID with the ISN operator),
		        // previous conditions).
		        this.filterTree.setRoot(new ConditionJointNode("AND"));
				
		    	ConditionJointNode conditionJointNode_2 = new ConditionJointNode("OR");
				this.filterTree.addChildLast(this.filterTree.getRoot(), conditionJointNode_2);
	    	
		    	ConditionLeafNode conditionLeafNode_1 = new ConditionLeafNode("WAREH_ID",
						1, "=");
				conditionLeafNode_1.setNumber(this.optionDataSet.getBigDecimal("WAREH_ID"));
				this.filterTree.addChildLast(conditionJointNode_2, conditionLeafNode_1);

		    	ConditionLeafNode conditionLeafNode_2 = new ConditionLeafNode("WAREH_ID",
						1, "ISN");
				this.filterTree.addChildLast(conditionJointNode_2, conditionLeafNode_2);
				
				if (conditionTree != null) {
					// Re-attaches the saved conditions under the new AND root so the user's own
					// filter still applies.
					this.filterTree.addChildLast(this.filterTree.getRoot(), conditionTree, conditionTree.getRoot());
				}
	
				this.filterTree.shear();
			}
		}
		
		return super.beforeRefresh();
	}

	private class OptionDataSetFwdrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public OptionDataSetFwdrNumColumnCustomEditListener() {
		}

		/**
		 * Offers forwarders limited to the current OWNER_ID; the first picked record is stored in
		 * fwdrRecord so validate can skip its remote lookup, and null is returned when the dialog
		 * yields nothing.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			ConditionLeafNode conditionLeafNode_1;
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			conditionLeafNode_1 = new ConditionLeafNode("A.OWNER_ID",
					1, "=");
			conditionLeafNode_1.setNumber((BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			conditionTree.addChildLast(conditionTree.getRoot(),
					conditionLeafNode_1);
			RecordSet set = null;
			if ((set = new ForwarderFrame().select(ConsignmentTaskFrame.this,
					conditionTree, false, true)) != null) {
				ConsignmentTaskFrame.this.fwdrRecord = set.getRecord(0);
				Variant fwdrNum = new Variant(Variant.STRING);
				fwdrNum.setString(ConsignmentTaskFrame.this.fwdrRecord.getField(
						"FWDR_NUM").getString());

				return fwdrNum;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetFwdrNumColumnChangeListener extends
			ColumnChangeAdapter {
		public OptionDataSetFwdrNumColumnChangeListener() {
		}

		/**
		 * An empty value clears the number, id and name together, so FWDR_ID is never left
		 * pointing at an old forwarder.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FWDR_NUM");
				dataSet.setAssignedNull("FWDR_ID");
				dataSet.setAssignedNull("FWDR_NAME");
			} else {
				// A remote lookup is needed only when no record was parked by the dialog or the
				// typed number differs; picking F01 in the dialog and getting F01 here skips the
				// call.
				if (ConsignmentTaskFrame.this.fwdrRecord == null
						|| !ConsignmentTaskFrame.this.fwdrRecord.getField(
								"FWDR_NUM").getString().equals(
								newValue.getString())) {
					Forwarder forwarderStub = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Forwarder.class);
					VariantHolder fwdr = new VariantHolder();
					fwdr.value = new TransientRecordSet();

					VariantHolder errorCode = new VariantHolder();
					try {
						// Looks up by number and OWNER_ID; a false return turns the error code
						// text into an exception.
						if (!forwarderStub.get(
								new Object[] {
										newValue.getString(),
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID") }, fwdr,
								errorCode)) {
							throw new Exception((String) errorCode.value);
						}
						ConsignmentTaskFrame.this.fwdrRecord = ((RecordSet) fwdr.value)
								.getRecord(0);
					} catch (Exception e) {
						// Any lookup failure is rethrown as a data-aware error bound to
						// fwdrNumField, which rejects the new value.
						throw new DataAwareException(
								1004, e.getMessage(),
								column, ConsignmentTaskFrame.this.fwdrNumField);
					}
				}
				
				dataSet.setBigDecimal("FWDR_ID",
						ConsignmentTaskFrame.this.fwdrRecord.getField("FWDR_ID")
								.getNumber());
				dataSet.setString("FWDR_NUM",
						ConsignmentTaskFrame.this.fwdrRecord.getField("FWDR_NUM")
								.getString());
				dataSet.setString("FWDR_NAME",
						ConsignmentTaskFrame.this.fwdrRecord.getField("FWDR_NAME")
								.getString());
				
				// Cleared after use so the next typed number always triggers a fresh lookup
				// instead of matching a stale dialog choice.
				ConsignmentTaskFrame.this.fwdrRecord = null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public OptionDataSetWarehNumColumnChangeListener() {
		}

		/**
		 * Same flow as the forwarder listener, but records come from the owner's WH units and use
		 * the UNIT_ID, UNIT_NUM and UNIT_NAME fields.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NUM");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				if (ConsignmentTaskFrame.this.warehRecord == null
						|| !ConsignmentTaskFrame.this.warehRecord.getField(
								"UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder unit = new VariantHolder();
					unit.value = new TransientRecordSet();

					VariantHolder errorCode = new VariantHolder();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), "WH", true,
								ConsignmentTaskFrame.this, unit, errorCode)) {
							throw new Exception((String) errorCode.value);
						}
						ConsignmentTaskFrame.this.warehRecord = ((RecordSet) unit.value)
								.getRecord(0);
						// Replaces the typed text with the number stored on the unit record, so
						// the column holds the stored form of the number.
						newValue.setString(ConsignmentTaskFrame.this.warehRecord
								.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(),
								column, ConsignmentTaskFrame.this.warehNumField);
					}
				}
				dataSet.setBigDecimal("WAREH_ID",
						ConsignmentTaskFrame.this.warehRecord
								.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NUM",
						ConsignmentTaskFrame.this.warehRecord.getField(
								"UNIT_NUM").getString());
				dataSet.setString("WAREH_NAME",
						ConsignmentTaskFrame.this.warehRecord.getField(
								"UNIT_NAME").getString());
				// Cleared so a later edit does not reuse this record.
				ConsignmentTaskFrame.this.warehRecord = null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public OptionDataSetWarehNumColumnCustomEditListener() {
		}

		/**
		 * Opens the owner's WH unit selector; the first chosen record is parked in warehRecord for
		 * the change listener, and null is returned when nothing is chosen.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet set = null;
			if ((set = SysOwnerUnitSelectDialog.select(
					ConsignmentTaskFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
					null, false, true)) != null) {
				ConsignmentTaskFrame.this.warehRecord = set.getRecord(0);
				Variant warehNum = new Variant(Variant.STRING);
				warehNum.setString(ConsignmentTaskFrame.this.warehRecord
						.getField("UNIT_NUM").getString());
				return warehNum;
			} else {
				return null;
			}
		}
	}
	
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/pass.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("GENERATE"));
		}

		/**
		 * Work runs through wireWorker; the hook below runs with the work's return value, the
		 * generated list.
		 */
		public void actionPerformed(ActionEvent event) {
			ConsignmentTaskFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							Variant variant = new Variant(Variant.BIGDECIMAL);
							HashMap options = new HashMap();
							// Posting first applies any pending field edit and runs its validate,
							// so the ids read below match what is on screen; a failed lookup
							// aborts the work.
							ConsignmentTaskFrame.this.optionDataSet.post();
							ConsignmentTaskFrame.this.optionDataSet.getVariant(
									"WAREH_ID", variant);
							// Empty options are sent as explicit null entries, so the map always
							// holds the WAREH_ID, FWDR_ID and PAYED keys.
							if (!variant.isNull()) {
								options.put("WAREH_ID",
										ConsignmentTaskFrame.this.optionDataSet
												.getBigDecimal("WAREH_ID"));
							} else {
								options.put("WAREH_ID", null);
							}
							ConsignmentTaskFrame.this.optionDataSet.getVariant(
									"FWDR_ID", variant);
							if (!variant.isNull()) {
								options.put("FWDR_ID",
										ConsignmentTaskFrame.this.optionDataSet
												.getBigDecimal("FWDR_ID"));
							} else {
								options.put("FWDR_ID", null);
							}
							Variant payed = new Variant(Variant.STRING);
							ConsignmentTaskFrame.this.optionDataSet.getVariant(
									"PAYED", payed);
							if (!payed.isNull()) {
								options.put("PAYED",
										ConsignmentTaskFrame.this.optionDataSet
												.getString("PAYED"));
							} else {
								options.put("PAYED", null);
							}
							
							VariantHolder csbList = new VariantHolder();
							VariantHolder errorCode = new VariantHolder();
							ConsignmentTask task = new RMIProxy(Consumer.getDefaultConsumer().getSession())
									.newStub(ConsignmentTask.class);
							// Table row indices are used directly as data set rows, so the table
							// must show the data set in the same order.
							int[] rows = ConsignmentTaskFrame.this.listTable.getSelectedRows();
							Variant variantTemp = new Variant(Variant.STRING);
							String[] gdnNum = new String[rows.length];
							for(int i =0 ;i<rows.length;i++ ){
								ConsignmentTaskFrame.this.dataSet.getVariant("GDN_NUM", rows[i],variantTemp);
								gdnNum[i] = variantTemp.toString();
							}
							// A false return ends the work with the error code text as the
							// message.
							if (!task.generate(gdnNum, options, csbList, errorCode)) {
								throw new Exception((String) errorCode.value);
							}
							return csbList.value;
						}
					});
			ConsignmentTaskFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							// Clears the hook, corrector and resumer so they do not fire again for
							// a later job on the shared worker.
							ConsignmentTaskFrame.this.wireWorker.setHook(null);
							ConsignmentTaskFrame.this.wireWorker
									.setCorrector(null);
							ConsignmentTaskFrame.this.wireWorker
									.setResumer(null);
							if (ConsignmentTaskFrame.this.displayAfterGenerated
									.isSelected()) {
								// Opens the generated CSB result under the current OWNER_ID only
								// while the check box is selected.
								DocHelper.showByKey(
										ConsignmentTaskFrame.this,
										"CSB",
										new Object[] {
												Consumer
														.getDefaultConsumer()
														.getEnv("OWNER_ID"),
												result });
							}
							// Refreshes so the list reflects the generation.
							ConsignmentTaskFrame.this.refreshAction
									.actionPerformed(new ActionEvent(
											ConsignmentTaskFrame.this.refreshAction,
											0,
											(String) ConsignmentTaskFrame.this.refreshAction
													.getValue(ACTION_COMMAND_KEY)));
						}
					});
			ConsignmentTaskFrame.this.wireWorker.start();
		}
	}

	private class ShowDetailAction extends AbstractAction {
		ShowDetailAction() {
			super(DataModel.getDefault().getCaption("DETAIL"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/log.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DETAIL"));
		}

		public void actionPerformed(ActionEvent event) {
			// Shows only the data set's current row, even when several table rows are selected.
			if (ConsignmentTaskFrame.this.dataSet.isEmpty()) {
				return;
			}

			DocHelper.showByKey(ConsignmentTaskFrame.this, "GDN", new Object[] {
					Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), ConsignmentTaskFrame.this.dataSet.getString("GDN_NUM") });
		}
	}

	/**
	 * Hand-off from the warehouse find dialog to the WAREH_NUM validate call; set by the dialog
	 * and cleared after each successful validate.
	 */
	private Record warehRecord = null;

	/**
	 * Same hand-off for the forwarder find dialog and the FWDR_NUM validate call.
	 */
	private Record fwdrRecord = null;

	/**
	 * Shared by every generate run; GenerateAction replaces its worker and hook on each click.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Stays false until checkPrivileges runs, which keeps both actions disabled in showStatus.
	 */
	private boolean privilegesChecked = false;

	/**
	 * Created with the field initializers, before the constructor body calls initComponents, which
	 * binds the toolbar buttons to these actions.
	 */
	private GenerateAction generateAction = new GenerateAction();

	private ShowDetailAction showDetailAction = new ShowDetailAction();
}
