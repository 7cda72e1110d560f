/*
 * Builds a list frame over EXT_INTF_DOC_TASK rows, whose columns hold a task document, its source,
 * related and related-source documents, and a handled status. prepareData fetches four code
 * tables, and prepared expects that same four-element array: it loads the tables into the lookup
 * data sets behind the description columns and into the filter combos, each combo led by a blank
 * entry. buildFilter turns the non-blank filter widgets into an AND condition tree on the
 * inherited filterTree. showStatus keeps a table row selected and enables four toolbar actions.
 * Each action reads the data set's current row and opens the matching document through
 * DocHelper.showByKey or an Ext frame given its own condition tree.
 */
package com.jalratro.crosslink.victor.interfacemonitor.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.victor.api.in.client.ExtBpbFrame;
import com.jalratro.crosslink.victor.api.in.client.ExtDocDelivFrame;
import com.jalratro.crosslink.victor.api.in.client.ExtGdnFrame;
import com.jalratro.crosslink.victor.api.in.client.ExtGrnFrame;
import com.jalratro.crosslink.victor.api.in.client.ExtRlbFrame;
import com.jalratro.crosslink.victor.api.in.client.ExtTpnFrame;
import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtInterfaceDocTask;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Inherits dataSet, listTable, listPane, filterSimplePanel, mainToolBar, refreshButton,
 * filterTree, entityClass, keyColumns and the can* permission flags from SingleDataSetFrame; this
 * class configures and reads them rather than declaring its own.
 */
public class ExtInterfaceDocTaskFrame extends SingleDataSetFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the EXT_INTF_DICT codes. The INTF_DICT_DESC column looks up DESCRIPTION here by CODE,
	 * so it shows nothing until prepared loads the set.
	 */
	private StorageDataSet intfDictDataSet;
	/**
	 * Shared by four description columns (task, task source, related and related source document
	 * types), all filled from the one EXT_DOC_TYPE record set in prepared.
	 */
	private StorageDataSet docTypeDataSet;
	/**
	 * Holds the EXT_PROCESS_ID codes for the PROCESS_ID_DESC lookup column.
	 */
	private StorageDataSet interfaceProcessIdDataSet;
	/**
	 * Loaded from the EXT_INTF_RESULT code table and used to describe HANDLED_STATUS values.
	 */
	private StorageDataSet handledStatusDataSet;
	private JLabel intfDictFilterLabel;
	private JLabel processIdFilterLabel;
	private JComboBox intfDictFilterCombo;
	private JComboBox processIdFilterCombo;
	private JLabel taskDocNumFilterLabel;
	private JTextField taskDocNumFilterField;
	private JLabel relDocNumFilterLabel;
	private JTextField relDocNumFilterField;
	private JLabel handledStatusFilterLabel;
	private JComboBox handledStatusFilterCombo;
	private JLabel taskDocTypeFilterLabel;
	private JComboBox taskDocTypeFilterCombo;

	private JButton showRelDocButton;
	private JButton showTaskDocButton;
	private JDatePicker joinTimeFilterField;
	private JLabel joinTimeFilterLabel;
	private JLabel delivWarehCodeFilterLabel;
	private JTextField delivWareCodeFilterField;
	private JLabel rcvWarehCodeFilterLabel;
	private JTextField rcvWareCodeFilterField;
	private JButton showRelSrcDocButton;
	/**
	 * Typed AbstractButton, though initialize builds it as a JButton; only setAction and setText
	 * are called on it.
	 */
	private AbstractButton showTaskSrcDocButton;
	private JLabel handledTimeFilterLabel;
	private JDatePicker handledTimeFilterField;
	private JLabel relDocTypeFilterLabel;
	private JComboBox relDocTypeFilterCombo;
	/**
	 * Empty panel in the last layout row that takes up the spare height of the filter panel.
	 */
	private JPanel filterSimplePanddingPanel;
	private JLabel relSrcDocTypeFilterLabel;
	private JTextField relSrcDocNumFilterField;
	private JLabel relSrcDocNumFilterLabel;
	private JComboBox taskSrcDocTypeFilterCombo;
	private JLabel taskSrcDocTypeFilterLabel;

	private JTextField taskSrcDocNumFilterField;
	private JLabel taskSrcDocNumFilterLabel;
	private JComboBox relSrcDocTypeFilterCombo;

	/**
	 * Sets an initial 600x400 bound, builds the columns and widgets, then packs. Instance field
	 * initializers, such as the four action fields, run before this body, so initialize can attach
	 * them to buttons even though they are declared further down.
	 */
	public ExtInterfaceDocTaskFrame() {
		this.setBounds(0, 0, 600, 400);
		try {
			this.initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pack resizes the frame to the preferred sizes set in initialize, the list pane's among
		// them, so the 600x400 from setBounds is only a starting value.
		this.pack();
	}

	private void initialize() throws Exception {

		// The four lookup data sets must exist before the pick-list descriptors below take
		// references to them. They stay empty here and are filled later in prepared.
		docTypeDataSet = new StorageDataSet();
		intfDictDataSet = new StorageDataSet();
		interfaceProcessIdDataSet = new StorageDataSet();
		handledStatusDataSet = new StorageDataSet();

		/** 明细清单列 */
		Column dataSetSysId = new Column();
		dataSetSysId.setModel("EXT_INTF_DOC_TASK.INTF_DICT");
		dataSetSysId.setVisible(0);
		Column dataSetSysIdDesc = new Column();
		dataSetSysIdDesc.setModel("EXT_INTF_DOC_TASK.INTF_DICT");
		dataSetSysIdDesc.setColumnName("INTF_DICT_DESC");
		// Example: if a row's INTF_DICT holds code X and intfDictDataSet has a row with CODE X and
		// DESCRIPTION D, then INTF_DICT_DESC shows D. The final true argument turns on integrity
		// enforcement for the pick list.
		dataSetSysIdDesc.setPickList(new PickListDescriptor(intfDictDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "INTF_DICT" }, "DESCRIPTION", true));
		dataSetSysIdDesc.setEditable(false);

		Column dataSetProcessId = new Column();
		dataSetProcessId.setModel("EXT_INTF_DOC_TASK.PROCESS_ID");
		dataSetProcessId.setVisible(0);
		dataSetProcessId.setEditable(false);
		Column dataSetProcessIdDesc = new Column();
		dataSetProcessIdDesc.setModel("EXT_INTF_DOC_TASK.PROCESS_ID");
		dataSetProcessIdDesc.setColumnName("PROCESS_ID_DESC");
		dataSetProcessIdDesc.setPickList(new PickListDescriptor(interfaceProcessIdDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROCESS_ID" }, "DESCRIPTION", true));
		dataSetProcessIdDesc.setEditable(false);

		Column dataSetTaskDocType = new Column();
		dataSetTaskDocType.setModel("EXT_INTF_DOC_TASK.TASK_DOC_TYPE");
		dataSetTaskDocType.setVisible(0);
		Column dataSetTaskDocTypeDesc = new Column();
		dataSetTaskDocTypeDesc.setModel("EXT_INTF_DOC_TASK.TASK_DOC_TYPE");
		dataSetTaskDocTypeDesc.setColumnName("TASK_DOC_TYPE_DESC");
		// Uses the same docTypeDataSet as the other three document-type description columns; only
		// the destination column differs.
		dataSetTaskDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "TASK_DOC_TYPE" }, "DESCRIPTION", true));
		dataSetTaskDocTypeDesc.setEditable(false);
		// TASK_DOC_UNIT_ID is read as a BigDecimal by the task-document action, which uses it as
		// the first half of its composite key.
		Column dataSetTaskDocUnitId = new Column();
		dataSetTaskDocUnitId.setModel("EXT_INTF_DOC_TASK.TASK_DOC_UNIT_ID");
		dataSetTaskDocUnitId.setVisible(0);

		// The unit and warehouse code and name columns take their models from other prefixes
		// (TASK_DOC_UNIT, DELIV_UNIT, DELIV_WAREH, RCV_UNIT, RCV_WAREH) rather than
		// EXT_INTF_DOC_TASK, with the matching *_ID columns of the task model kept beside them.
		Column dataSetTaskDocUnitCode = new Column();
		dataSetTaskDocUnitCode.setModel("TASK_DOC_UNIT.TASK_DOC_UNIT_CODE");
		dataSetTaskDocUnitCode.setEditable(false);
		Column dataSetTaskDocUnitName = new Column();
		dataSetTaskDocUnitName.setModel("TASK_DOC_UNIT.TASK_DOC_UNIT_NAME");
		dataSetTaskDocUnitName.setEditable(false);

		Column dataSetTaskDocNum = new Column();
		dataSetTaskDocNum.setModel("EXT_INTF_DOC_TASK.TASK_DOC_NUM");
		dataSetTaskDocNum.setEditable(false);
		Column dataSetTaskDocDate = new Column();
		dataSetTaskDocDate.setEditable(false);
		dataSetTaskDocDate.setModel("EXT_INTF_DOC_TASK.TASK_DOC_DATE");

		Column dataSetDelivUnitId = new Column();
		dataSetDelivUnitId.setModel("EXT_INTF_DOC_TASK.DELIV_UNIT_ID");
		dataSetDelivUnitId.setVisible(0);
		Column dataSetDelivUnitCode = new Column();
		dataSetDelivUnitCode.setEditable(false);
		dataSetDelivUnitCode.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
		Column dataSetDelivUnitName = new Column();
		dataSetDelivUnitName.setEditable(false);
		dataSetDelivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
		Column dataSetDelivWarehId = new Column();
		dataSetDelivWarehId.setModel("EXT_INTF_DOC_TASK.DELIV_WAREH_ID");
		dataSetDelivWarehId.setVisible(0);
		// prepared and the task-document action look up DELIV_WAREH_CODE and RCV_WAREH_CODE by
		// name, so these two columns must keep those names.
		Column dataSetDelivWarehCode = new Column();
		dataSetDelivWarehCode.setEditable(false);
		dataSetDelivWarehCode.setModel("DELIV_WAREH.DELIV_WAREH_CODE");
		Column dataSetDelivWarehName = new Column();
		dataSetDelivWarehName.setEditable(false);
		dataSetDelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column dataSetRcvUnitId = new Column();
		dataSetRcvUnitId.setModel("EXT_INTF_DOC_TASK.RCV_UNIT_ID");
		dataSetRcvUnitId.setVisible(0);
		Column dataSetRcvUnitCode = new Column();
		dataSetRcvUnitCode.setEditable(false);
		dataSetRcvUnitCode.setModel("RCV_UNIT.RCV_UNIT_CODE");
		Column dataSetRcvUnitName = new Column();
		dataSetRcvUnitName.setEditable(false);
		dataSetRcvUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column dataSetRcvWarehId = new Column();
		dataSetRcvWarehId.setModel("EXT_INTF_DOC_TASK.RCV_WAREH_ID");
		dataSetRcvWarehId.setVisible(0);
		Column dataSetRcvWarehCode = new Column();
		dataSetRcvWarehCode.setEditable(false);
		dataSetRcvWarehCode.setModel("RCV_WAREH.RCV_WAREH_CODE");
		Column dataSetRcvWarehName = new Column();
		dataSetRcvWarehName.setEditable(false);
		dataSetRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column dataSetTaskSrcDocType = new Column();
		dataSetTaskSrcDocType.setModel("EXT_INTF_DOC_TASK.TASK_SRC_DOC_TYPE");
		dataSetTaskSrcDocType.setVisible(0);
		Column dataSetTaskSrcDocTypeDesc = new Column();
		dataSetTaskSrcDocTypeDesc.setModel("EXT_INTF_DOC_TASK.TASK_SRC_DOC_TYPE");
		dataSetTaskSrcDocTypeDesc.setColumnName("TASK_SRC_DOC_TYPE_DESC");
		dataSetTaskSrcDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "TASK_SRC_DOC_TYPE" }, "DESCRIPTION", true));

		dataSetTaskSrcDocTypeDesc.setEditable(false);
		Column dataSetTaskSrcDocUnitId = new Column();
		dataSetTaskSrcDocUnitId.setModel("EXT_INTF_DOC_TASK.TASK_SRC_DOC_UNIT_ID");
		dataSetTaskSrcDocUnitId.setVisible(0);
		// The task source unit code and name, like the related and related-source ones below, are
		// also given visibility 0, while their document numbers stay shown.
		Column dataSetTaskSrcDocUnitCode = new Column();
		dataSetTaskSrcDocUnitCode.setModel("TASK_SRC_DOC_UNIT.TASK_SRC_DOC_UNIT_CODE");
		dataSetTaskSrcDocUnitCode.setEditable(false);
		dataSetTaskSrcDocUnitCode.setVisible(0);
		Column dataSetTaskSrcDocUnitName = new Column();
		dataSetTaskSrcDocUnitName.setModel("TASK_SRC_DOC_UNIT.TASK_SRC_DOC_UNIT_NAME");
		dataSetTaskSrcDocUnitName.setEditable(false);
		dataSetTaskSrcDocUnitName.setVisible(0);
		Column dataSetTaskSrcDocNum = new Column();
		dataSetTaskSrcDocNum.setModel("EXT_INTF_DOC_TASK.TASK_SRC_DOC_NUM");
		dataSetTaskSrcDocNum.setEditable(false);

		Column dataSetTtlQty = new Column();
		dataSetTtlQty.setModel("EXT_INTF_DOC_TASK.TTL_QTY");
		dataSetTtlQty.setEditable(false);
		Column dataSetTtlVal = new Column();
		dataSetTtlVal.setModel("EXT_INTF_DOC_TASK.TTL_VAL");
		dataSetTtlVal.setEditable(false);
		Column dataSetImplTimes = new Column();
		dataSetImplTimes.setModel("EXT_INTF_DOC_TASK.IMPL_TIMES");
		dataSetImplTimes.setEditable(false);

		Column dataSetJoinTime = new Column();
		dataSetJoinTime.setModel("EXT_INTF_DOC_TASK.JOIN_TIME");
		dataSetJoinTime.setEditable(false);
		Column dataSetHandledStatus = new Column();
		dataSetHandledStatus.setModel("EXT_INTF_DOC_TASK.HANDLED_STATUS");
		dataSetHandledStatus.setVisible(0);
		Column dataSetHandledStatusDesc = new Column();
		dataSetHandledStatusDesc.setModel("EXT_INTF_DOC_TASK.HANDLED_STATUS");
		dataSetHandledStatusDesc.setColumnName("HANDLED_STATUS_DESC");
		// The handled-status pick list reads the EXT_INTF_RESULT codes that prepared loads into
		// handledStatusDataSet.
		dataSetHandledStatusDesc.setPickList(new PickListDescriptor(handledStatusDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "HANDLED_STATUS" }, "DESCRIPTION", true));

		Column dataSetHandledLog = new Column();
		dataSetHandledLog.setModel("EXT_INTF_DOC_TASK.HANDLED_LOG");
		Column dataSetHandledTime = new Column();
		dataSetHandledTime.setModel("EXT_INTF_DOC_TASK.HANDLED_TIME");
		dataSetHandledTime.setEditable(false);

		Column dataSetRelDocType = new Column();
		dataSetRelDocType.setModel("EXT_INTF_DOC_TASK.REL_DOC_TYPE");
		dataSetRelDocType.setVisible(0);
		Column dataSetRelDocTypeDesc = new Column();
		dataSetRelDocTypeDesc.setModel("EXT_INTF_DOC_TASK.REL_DOC_TYPE");
		dataSetRelDocTypeDesc.setColumnName("REL_DOC_TYPE_DESC");
		dataSetRelDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "REL_DOC_TYPE" }, "DESCRIPTION", true));

		dataSetRelDocTypeDesc.setEditable(false);
		Column dataSetRelDocUnitId = new Column();
		dataSetRelDocUnitId.setModel("EXT_INTF_DOC_TASK.REL_DOC_UNIT_ID");
		dataSetRelDocUnitId.setVisible(0);
		Column dataSetRelDocUnitCode = new Column();
		dataSetRelDocUnitCode.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
		dataSetRelDocUnitCode.setEditable(false);
		dataSetRelDocUnitCode.setVisible(0);
		Column dataSetRelDocUnitName = new Column();
		dataSetRelDocUnitName.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
		dataSetRelDocUnitName.setEditable(false);
		dataSetRelDocUnitName.setVisible(0);
		Column dataSetRelDocNum = new Column();
		dataSetRelDocNum.setModel("EXT_INTF_DOC_TASK.REL_DOC_NUM");
		dataSetRelDocNum.setEditable(false);

		Column dataSetRelSrcDocType = new Column();
		dataSetRelSrcDocType.setModel("EXT_INTF_DOC_TASK.REL_SRC_DOC_TYPE");
		dataSetRelSrcDocType.setVisible(0);
		Column dataSetRelSrcDocTypeDesc = new Column();
		dataSetRelSrcDocTypeDesc.setModel("EXT_INTF_DOC_TASK.REL_SRC_DOC_TYPE");
		dataSetRelSrcDocTypeDesc.setColumnName("REL_SRC_DOC_TYPE_DESC");
		dataSetRelSrcDocTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "REL_SRC_DOC_TYPE" }, "DESCRIPTION", true));

		dataSetRelSrcDocTypeDesc.setEditable(false);
		Column dataSetRelSrcDocUnitId = new Column();
		dataSetRelSrcDocUnitId.setModel("EXT_INTF_DOC_TASK.REL_SRC_DOC_UNIT_ID");
		dataSetRelSrcDocUnitId.setVisible(0);
		Column dataSetRelSrcDocUnitCode = new Column();
		dataSetRelSrcDocUnitCode.setModel("REL_SRC_DOC_UNIT.REL_SRC_DOC_UNIT_CODE");
		dataSetRelSrcDocUnitCode.setVisible(0);
		dataSetRelSrcDocUnitCode.setEditable(false);
		Column dataSetRelSrcDocUnitName = new Column();
		dataSetRelSrcDocUnitName.setModel("REL_SRC_DOC_UNIT.REL_SRC_DOC_UNIT_NAME");
		dataSetRelSrcDocUnitName.setEditable(false);
		dataSetRelSrcDocUnitName.setVisible(0);
		Column dataSetRelSrcDocNum = new Column();
		dataSetRelSrcDocNum.setModel("EXT_INTF_DOC_TASK.REL_SRC_DOC_NUM");
		dataSetRelSrcDocNum.setEditable(false);

		Column dataSetRemarks = new Column();
		dataSetRemarks.setModel("EXT_INTF_DOC_TASK.REMARKS");
		// The array order sets the data set's column order: interface, process, task type and
		// number, status, log and times come first, then units, warehouses, task source, totals
		// and the related documents, with each code column placed just before its description
		// column.
		this.dataSet.setColumns(new Column[] { dataSetSysId, dataSetSysIdDesc, dataSetProcessId, dataSetProcessIdDesc,
				dataSetTaskDocType, dataSetTaskDocTypeDesc, dataSetTaskDocNum, dataSetHandledStatus,
				dataSetHandledStatusDesc, dataSetHandledLog, dataSetJoinTime, dataSetHandledTime, dataSetTaskDocUnitId,
				dataSetTaskDocUnitCode, dataSetTaskDocUnitName, dataSetTaskDocDate, dataSetDelivUnitId,
				dataSetDelivUnitCode, dataSetDelivUnitName, dataSetDelivWarehId, dataSetDelivWarehCode,
				dataSetDelivWarehName, dataSetRcvUnitId, dataSetRcvUnitCode, dataSetRcvUnitName, dataSetRcvWarehId,
				dataSetRcvWarehCode, dataSetRcvWarehName, dataSetTaskSrcDocType, dataSetTaskSrcDocTypeDesc,
				dataSetTaskSrcDocUnitId, dataSetTaskSrcDocUnitCode, dataSetTaskSrcDocUnitName, dataSetTaskSrcDocNum,
				dataSetTtlQty, dataSetTtlVal, dataSetImplTimes, dataSetRelDocType, dataSetRelDocTypeDesc,
				dataSetRelDocUnitId, dataSetRelDocUnitCode, dataSetRelDocUnitName, dataSetRelDocNum, dataSetRelSrcDocType,
				dataSetRelSrcDocTypeDesc, dataSetRelSrcDocUnitId, dataSetRelSrcDocUnitCode, dataSetRelSrcDocUnitName,
				dataSetRelSrcDocNum, dataSetRemarks });

		// The entity caption comes from DataModel, like every label in the filter panel.
		this.setTitle(DataModel.getDefault().getCaption("EXT_INTF_DOC_TASK"));

		/** listPane */
		listPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 60, listTable.getRowHeight() * 35));
		// Hides whichever toolbar component directly follows refreshButton, so this depends on the
		// inherited toolbar's component order.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

		/** simplePanel */
		GridBagLayout filterSimplePanelLayout = new GridBagLayout();
		// Twenty-five columns repeat a 5-pixel gap, a label slot and a field slot: gaps at 0, 3, 6
		// and so on, labels at 1, 4, 7, 10 and 13, fields at 2, 5, 8, 11 and 14. No component is
		// placed past column 14.
		filterSimplePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		// Rows 0, 2 and 4 hold the filters, separated by 5-pixel rows. Row 5 holds the padding
		// panel, the only component with vertical weight.
		filterSimplePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		filterSimplePanel.setLayout(filterSimplePanelLayout);

		/** 拓展系统 */
		intfDictFilterLabel = new JLabel();
		intfDictFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.INTF_DICT"));
		// Label and field pairs sit at (1,0)-(2,0), (4,0)-(5,0), (7,0)-(8,0) and so on. A moved
		// filter must keep its label at x = 3k+1 and its field at 3k+2.
		filterSimplePanel.add(intfDictFilterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		intfDictFilterCombo = new JComboBox();
		// The prototype sizes the combo from four repeated characters instead of its longest
		// description, which keeps the grid narrow.
		intfDictFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		// A weight of 2.0 gives this combo twice the spare width of each 1.0 field in the first
		// row; zero-weight fields keep their preferred width.
		filterSimplePanel.add(intfDictFilterCombo, new GridBagConstraints(2, 0, 1, 1, 2.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		taskDocNumFilterLabel = new JLabel();
		taskDocNumFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.TASK_DOC_NUM"));
		filterSimplePanel.add(taskDocNumFilterLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskDocNumFilterField = new JTextField();
		filterSimplePanel.add(taskDocNumFilterField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 发货仓库 */
		delivWarehCodeFilterLabel = new JLabel();
		delivWarehCodeFilterLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH"));
		filterSimplePanel.add(delivWarehCodeFilterLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivWareCodeFilterField = new JTextField();
		filterSimplePanel.add(delivWareCodeFilterField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 收货仓库 */
		rcvWarehCodeFilterLabel = new JLabel();
		rcvWarehCodeFilterLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH"));
		filterSimplePanel.add(rcvWarehCodeFilterLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvWareCodeFilterField = new JTextField();
		// With zero horizontal weight this field does not stretch, unlike the other text fields;
		// the handled-status combo and the two date pickers also stay at preferred width.
		filterSimplePanel.add(rcvWareCodeFilterField, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 任务单据类型 */
		taskDocTypeFilterLabel = new JLabel();
		taskDocTypeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.TASK_DOC_TYPE"));
		filterSimplePanel.add(taskDocTypeFilterLabel, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskDocTypeFilterCombo = new JComboBox();
		taskDocTypeFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		filterSimplePanel.add(taskDocTypeFilterCombo, new GridBagConstraints(14, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 关联单号 */
		relDocNumFilterLabel = new JLabel();
		relDocNumFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.REL_DOC_NUM"));
		filterSimplePanel.add(relDocNumFilterLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		relDocNumFilterField = new JTextField();
		filterSimplePanel.add(relDocNumFilterField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 任务源单据类型 */
		taskSrcDocTypeFilterLabel = new JLabel();
		taskSrcDocTypeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.TASK_SRC_DOC_TYPE"));
		filterSimplePanel.add(taskSrcDocTypeFilterLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskSrcDocTypeFilterCombo = new JComboBox();
		taskSrcDocTypeFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		filterSimplePanel.add(taskSrcDocTypeFilterCombo, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 任务状态 */
		handledStatusFilterLabel = new JLabel();
		handledStatusFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.HANDLED_STATUS"));
		filterSimplePanel.add(handledStatusFilterLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		handledStatusFilterCombo = new JComboBox();
		handledStatusFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		filterSimplePanel.add(handledStatusFilterCombo, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 采集日期 */
		joinTimeFilterLabel = new JLabel();
		// This label uses fill NONE where the other labels fill horizontally. Its text is set
		// after adding, which does not change its placement.
		filterSimplePanel.add(joinTimeFilterLabel, new GridBagConstraints(10, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		joinTimeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.JOIN_TIME"));
		joinTimeFilterField = new JDatePicker();
		// Starts with no date, so buildFilter's null check adds no JOIN_TIME condition until the
		// user picks one.
		joinTimeFilterField.setDate(null);
		filterSimplePanel.add(joinTimeFilterField, new GridBagConstraints(11, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 源单号 */
		relSrcDocNumFilterLabel = new JLabel();
		relSrcDocNumFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.REL_SRC_DOC_NUM"));
		filterSimplePanel.add(relSrcDocNumFilterLabel, new GridBagConstraints(13, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		relSrcDocNumFilterField = new JTextField();
		filterSimplePanel.add(relSrcDocNumFilterField, new GridBagConstraints(14, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 主单据类型（关联单据） */
		relDocTypeFilterLabel = new JLabel();
		relDocTypeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.REL_DOC_TYPE"));
		filterSimplePanel.add(relDocTypeFilterLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		relDocTypeFilterCombo = new JComboBox();
		relDocTypeFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		filterSimplePanel.add(relDocTypeFilterCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		taskSrcDocNumFilterLabel = new JLabel();
		taskSrcDocNumFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.TASK_SRC_DOC_NUM"));
		filterSimplePanel.add(taskSrcDocNumFilterLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskSrcDocNumFilterField = new JTextField();
		filterSimplePanel.add(taskSrcDocNumFilterField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		processIdFilterLabel = new JLabel();
		processIdFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.PROCESS_ID"));
		filterSimplePanel.add(processIdFilterLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		processIdFilterCombo = new JComboBox();
		// A twelve-character prototype makes the process combo wider than the four-character type
		// combos.
		processIdFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		filterSimplePanel.add(processIdFilterCombo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 处理日期 */
		handledTimeFilterLabel = new JLabel();
		filterSimplePanel.add(handledTimeFilterLabel, new GridBagConstraints(10, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		handledTimeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.HANDLED_TIME"));
		handledTimeFilterField = new JDatePicker();
		// As with the join-time picker, no date means no HANDLED_TIME condition.
		handledTimeFilterField.setDate(null);
		filterSimplePanel.add(handledTimeFilterField, new GridBagConstraints(11, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** 源单据类型 */
		relSrcDocTypeFilterLabel = new JLabel();
		relSrcDocTypeFilterLabel.setText(DataModel.getDefault().getLabel("EXT_INTF_DOC_TASK.REL_SRC_DOC_TYPE"));
		filterSimplePanel.add(relSrcDocTypeFilterLabel, new GridBagConstraints(13, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		relSrcDocTypeFilterCombo = new JComboBox();
		relSrcDocTypeFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		filterSimplePanel.add(relSrcDocTypeFilterCombo, new GridBagConstraints(14, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/** padding */
		filterSimplePanddingPanel = new JPanel();
		// Spans columns 1 to 4 of the last row with weights 1.0 and fill BOTH, so it absorbs extra
		// height and keeps the three filter rows packed at the top.
		filterSimplePanel.add(filterSimplePanddingPanel, new GridBagConstraints(1, 5, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The document-detail buttons follow a separator after the inherited buttons; each takes
		// its icon, tooltip and enabled state from its action.
		mainToolBar.addSeparator();
		showRelDocButton = new JButton();
		showRelDocButton.setAction(showRelDocDetailAction);
		// setAction copies the action's name into the button text. Clearing it afterwards leaves
		// an icon-only button, while the tooltip keeps the caption.
		showRelDocButton.setText("");
		mainToolBar.add(showRelDocButton);

		showTaskDocButton = new JButton();
		showTaskDocButton.setAction(showTaskDocDetailAction);
		showTaskDocButton.setText("");
		mainToolBar.add(showTaskDocDetailAction);

		mainToolBar.addSeparator();

		// The source-document buttons form a second group after another separator.
		showRelSrcDocButton = new JButton();
		showRelSrcDocButton.setAction(showRelSrcDocDetailAction);
		showRelSrcDocButton.setText("");
		mainToolBar.add(showRelSrcDocButton);

		showTaskSrcDocButton = new JButton();
		showTaskSrcDocButton.setAction(showTaskSrcDocDetailAction);
		showTaskSrcDocButton.setText("");
		mainToolBar.add(showTaskSrcDocDetailAction);

	}

	/**
	 * 显示任务单据
	 * 
	 */
	private class ShowTaskDocDetailAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		/**
		 * Opens the task document of the selected row. Its name and tooltip are the TASK, DOCUMENT
		 * and DETAIL captions joined without separators.
		 */
		ShowTaskDocDetailAction() {
			super(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("TASK")))
					.append(DataModel.getDefault().getCaption("DOCUMENT")).append(DataModel.getDefault().getCaption("DETAIL"))
					.toString(), null);

			// The icon is loaded from the class path only at run time, so a visual designer can
			// create the action without the resource.
			if (!Beans.isDesignTime()) {
				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/log.png")));
			}

			this.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("TASK")))
							.append(DataModel.getDefault().getCaption("DOCUMENT"))
							.append(DataModel.getDefault().getCaption("DETAIL")).toString());
		}

		/**
		 * Reads the data set's current row, which showStatus selects in the table when nothing is
		 * selected. The interface code picks one of three branches; any other interface, or a
		 * blank task number, does nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			// An empty data set has no current row to read, so the action returns before any
			// getString call.
			if (dataSet.isEmpty()) {
				return;
			}
			// Zero or several selected rows also return, so a multi-row selection opens nothing.
			if (listTable.getSelectedRowCount() != 1) {
				return;
			}

			// Interface, process, type, number and unit code are trimmed before comparison; the
			// two warehouse codes go into the condition trees untrimmed.
			String intfDict = dataSet.getString("INTF_DICT").trim();
			String processId = dataSet.getString("PROCESS_ID").trim();
			String taskDocType = dataSet.getString("TASK_DOC_TYPE").trim();
			BigDecimal taskDocUnitId = dataSet.getBigDecimal("TASK_DOC_UNIT_ID");
			String delivWarehCode = dataSet.getString("DELIV_WAREH_CODE");
			String rcvWarehCode = dataSet.getString("RCV_WAREH_CODE");
			String taskDocNum = dataSet.getString("TASK_DOC_NUM").trim();
			String taskDocUnitCode = dataSet.getString("TASK_DOC_UNIT_CODE").trim();

			// For DRP_SAP, DRP_SW and DRP_CP rows with a task number, CDO and CRR open by number
			// alone, GDN and GRN under certain process ids open filtered Ext frames, and every
			// other case opens by unit id plus number.
			if ((intfDict.equals(ExtInterfaceDict.DRP_SAP) || intfDict.equals(ExtInterfaceDict.DRP_SW)
					|| intfDict.equals(ExtInterfaceDict.DRP_CP)) && taskDocNum.length() > 0) {
				// CDO and CRR pass just the task number as the key, with no unit id.
				if (taskDocType.equals("CDO") || taskDocType.equals("CRR")) {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, taskDocType, taskDocNum);
				} else if (taskDocType.equals("GDN") && (processId.equals("10006") || processId.equals("10001"))) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					// Uses the same leaf type 22 and = operator that buildFilter uses for its code
					// and number filters.
					ConditionLeafNode node = new ConditionLeafNode("WAREH_CODE", 22, "=");
					node.setString(delivWarehCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("GDN_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtGdnFrame frm = new ExtGdnFrame();
					// When Workbench.singleTask is set, the detail frame is shown with this frame
					// as its parent; otherwise it goes to Workbench.workArea. Every branch below
					// makes the same choice.
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				} else if (taskDocType.equals("GRN") && (processId.equals("10007") || processId.equals("10001"))) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode node = new ConditionLeafNode("WAREH_CODE", 22, "=");
					node.setString(rcvWarehCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("GRN_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtGrnFrame frm = new ExtGrnFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				} else {
					// The fallback key is a two-element array of the task unit id and the task
					// number, unlike the CDO/CRR case, which passes the number as a single key.
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, taskDocType, new Object[] { taskDocUnitId, taskDocNum });
				}
			} else if ((intfDict.equals(ExtInterfaceDict.SAP_DRP) || intfDict.equals(ExtInterfaceDict.SW_DRP))
					&& taskDocNum.length() > 0) {
				// For SAP_DRP and SW_DRP rows, only GDN and GRN open, each in its Ext frame
				// filtered by warehouse and number with no process check; any other type does
				// nothing.
				if (taskDocType.equals("GDN")) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode node = new ConditionLeafNode("WAREH_CODE", 22, "=");
					node.setString(delivWarehCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("GDN_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtGdnFrame frm = new ExtGdnFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				} else if (taskDocType.equals("GRN")) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode node = new ConditionLeafNode("WAREH_CODE", 22, "=");
					node.setString(rcvWarehCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("GRN_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtGrnFrame frm = new ExtGrnFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				}
			} else if (intfDict.equals(ExtInterfaceDict.CP_DRP) && taskDocNum.length() > 0) {
				// CP_DRP rows choose the frame by process id alone, ignoring the task type: 10001
				// opens ExtDocDelivFrame, 10002 ExtRlbFrame, 10003 ExtTpnFrame and 10005
				// ExtBpbFrame, and other ids do nothing. Each tree adds EXT_SYS_ID = CP to the
				// unit code and number.
				if (processId.equals("10001")) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					// The unit-code field name differs per frame: DOC_UNIT_CODE here, SHOP_CODE
					// for RLB, and UNIT_CODE for TPN and BPB, all filled with the task unit code.
					ConditionLeafNode node = new ConditionLeafNode("DOC_UNIT_CODE", 22, "=");
					node.setString(taskDocUnitCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("DOC_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("EXT_SYS_ID", 22, "=");
					node.setString("CP");
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtDocDelivFrame frm = new ExtDocDelivFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				} else if (processId.equals("10002")) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode node = new ConditionLeafNode("SHOP_CODE", 22, "=");
					node.setString(taskDocUnitCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("RLB_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("EXT_SYS_ID", 22, "=");
					node.setString("CP");
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtRlbFrame frm = new ExtRlbFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				} else if (processId.equals("10003")) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode node = new ConditionLeafNode("UNIT_CODE", 22, "=");
					node.setString(taskDocUnitCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("TPN_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("EXT_SYS_ID", 22, "=");
					node.setString("CP");
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtTpnFrame frm = new ExtTpnFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				} else if (processId.equals("10005")) {
					ConditionTree filterTree = new ConditionTree();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode node = new ConditionLeafNode("UNIT_CODE", 22, "=");
					node.setString(taskDocUnitCode);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("BPB_NUM", 22, "=");
					node.setString(taskDocNum);
					filterTree.addChildLast(filterTree.getRoot(), node);
					node = new ConditionLeafNode("EXT_SYS_ID", 22, "=");
					node.setString("CP");
					filterTree.addChildLast(filterTree.getRoot(), node);
					ExtBpbFrame frm = new ExtBpbFrame();
					frm.show(Workbench.singleTask ? ExtInterfaceDocTaskFrame.this : Workbench.workArea, filterTree);
				}
			}
		}
	}

	/**
	 * Created by a field initializer before the constructor body runs. The same instance is
	 * attached to the button and is enabled or disabled in showStatus.
	 */
	private ShowTaskDocDetailAction showTaskDocDetailAction = new ShowTaskDocDetailAction();

	/**
	 * 显示任务源单据
	 * 
	 */
	private class ShowTaskSrcDocDetailAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		/**
		 * Opens the task's source document. The TASK, SOURCE_DOCUMENT and DETAIL captions, joined,
		 * form its name and tooltip.
		 */
		ShowTaskSrcDocDetailAction() {
			super(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("TASK")))
					.append(DataModel.getDefault().getCaption("SOURCE_DOCUMENT"))
					.append(DataModel.getDefault().getCaption("DETAIL")).toString(), null);

			if (!Beans.isDesignTime()) {
				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/log.png")));
			}

			this.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("TASK")))
							.append(DataModel.getDefault().getCaption("SOURCE_DOCUMENT"))
							.append(DataModel.getDefault().getCaption("DETAIL")).toString());
		}

		/**
		 * Has the same empty-set and single-selection guards as the task-document action. Only
		 * DRP_SW, DRP_SAP and SW_DRP rows with a non-blank source number open anything.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			if (dataSet.isEmpty()) {
				return;
			}
			if (listTable.getSelectedRowCount() != 1) {
				return;
			}
			String intfDict = dataSet.getString("INTF_DICT").trim();
			String processId = dataSet.getString("PROCESS_ID").trim();
			String taskSrcDocType = dataSet.getString("TASK_SRC_DOC_TYPE").trim();
			BigDecimal taskSrcDocUnitId = dataSet.getBigDecimal("TASK_SRC_DOC_UNIT_ID");
			String taskSrcDocNum = dataSet.getString("TASK_SRC_DOC_NUM").trim();
			// For DRP_SW and DRP_SAP, CDO, CUO and CRO open by number alone, with CRO shown as a
			// CDO: source type CRO and number N call showByKey with "CDO" and N. Other types use
			// the unit id and number pair.
			if ((intfDict.equals(ExtInterfaceDict.DRP_SW) || intfDict.equals(ExtInterfaceDict.DRP_SAP))
					&& taskSrcDocNum.length() > 0) {
				if (taskSrcDocType.equals("CDO") || taskSrcDocType.equals("CUO") || taskSrcDocType.equals("CRO")) {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, taskSrcDocType.equals("CRO") ? "CDO" : taskSrcDocType,
							taskSrcDocNum);
				} else {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, taskSrcDocType, new Object[] { taskSrcDocUnitId,
							taskSrcDocNum });
				}
			} else if (intfDict.equals(ExtInterfaceDict.SW_DRP) && taskSrcDocNum.length() > 0) {
				// For SW_DRP, CDO and CRO open by number under their own type, without the
				// CRO-to-CDO mapping used above.
				if (taskSrcDocType.equals("CDO") || taskSrcDocType.equals("CRO")) {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, taskSrcDocType, taskSrcDocNum);
				} else {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, taskSrcDocType, new Object[] { taskSrcDocUnitId,
							taskSrcDocNum });
				}
			}
		}
	}

	/**
	 * Initialized before the constructor body, like the other action fields.
	 */
	private ShowTaskSrcDocDetailAction showTaskSrcDocDetailAction = new ShowTaskSrcDocDetailAction();

	/**
	 * 显示关联单据
	 * 
	 */
	private class ShowRelDocDetailAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		/**
		 * Opens the related document; it is named from the REL_DOC and DETAIL captions.
		 */
		ShowRelDocDetailAction() {
			super(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("REL_DOC")))
					.append(DataModel.getDefault().getCaption("DETAIL")).toString(), null);

			if (!Beans.isDesignTime()) {
				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/log.png")));
			}

			this.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("REL_DOC")))
							.append(DataModel
									.getDefault().getCaption("DETAIL")).toString());
		}

		/**
		 * Unlike the task actions, this one does not branch on the interface code: any row with a
		 * non-blank related number opens a document. CDO and CRO open by number alone, and other
		 * types by the related unit id and number.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (dataSet.isEmpty()) {
				return;
			}
			if (listTable.getSelectedRowCount() != 1) {
				return;
			}
			String intfDict = dataSet.getString("INTF_DICT").trim();
			String relDocType = dataSet.getString("REL_DOC_TYPE").trim();
			BigDecimal relDocUnitId = dataSet.getBigDecimal("REL_DOC_UNIT_ID");
			String relDocNum = dataSet.getString("REL_DOC_NUM").trim();
			if (relDocNum != null && relDocNum.trim().length() > 0) {
				if (relDocType.equals("CDO") || relDocType.equals("CRO")) {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, relDocType, relDocNum);
				} else {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, relDocType, new Object[] { relDocUnitId, relDocNum });
				}
			}
		}
	}

	/**
	 * Initialized before the constructor body and shared between its button and showStatus.
	 */
	private ShowRelDocDetailAction showRelDocDetailAction = new ShowRelDocDetailAction();

	/**
	 * 显示关联源单据
	 * 
	 */
	private class ShowRelSrcDocDetailAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ShowRelSrcDocDetailAction() {
			// The name formats the RELATED_OBJECT caption with the SOURCE_DOCUMENT caption as its
			// first argument, then appends DETAIL; the tooltip repeats it.
			super(new StringBuilder(String.valueOf(MessageFormat.format(DataModel.getDefault().getCaption("RELATED_OBJECT"),
					DataModel.getDefault().getCaption("SOURCE_DOCUMENT")))).append(
					DataModel.getDefault().getCaption("DETAIL")).toString(), null);

			if (!Beans.isDesignTime()) {
				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/log.png")));
			}

			this.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					new StringBuilder(String.valueOf(MessageFormat.format(DataModel.getDefault().getCaption("RELATED_OBJECT"),
							DataModel.getDefault().getCaption("SOURCE_DOCUMENT")))).append(
							DataModel.getDefault().getCaption("DETAIL")).toString());
		}

		/**
		 * Applies the related-document rule to REL_SRC_DOC_TYPE, REL_SRC_DOC_UNIT_ID and
		 * REL_SRC_DOC_NUM: CDO and CRO open by number, other types by unit id and number, and
		 * nothing happens when the number is blank.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			if (dataSet.isEmpty()) {
				return;
			}
			if (listTable.getSelectedRowCount() != 1) {
				return;
			}
			String intfDict = dataSet.getString("INTF_DICT").trim();
			String relSrcDocType = dataSet.getString("REL_SRC_DOC_TYPE").trim();
			BigDecimal relDocSrcUnitId = dataSet.getBigDecimal("REL_SRC_DOC_UNIT_ID");
			String relSrcDocNum = dataSet.getString("REL_SRC_DOC_NUM").trim();
			if (relSrcDocNum != null && relSrcDocNum.trim().length() > 0) {
				if (relSrcDocType.equals("CDO") || relSrcDocType.equals("CRO")) {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, relSrcDocType, relSrcDocNum);
				} else {
					DocHelper.showByKey(ExtInterfaceDocTaskFrame.this, relSrcDocType, new Object[] { relDocSrcUnitId,
							relSrcDocNum });
				}
			}
		}
	}

	/**
	 * Initialized before the constructor body, like the other three actions.
	 */
	private ShowRelSrcDocDetailAction showRelSrcDocDetailAction = new ShowRelSrcDocDetailAction();

	/**
	 * Rebuilds the inherited filterTree from the filter widgets on each call. A fresh AND root
	 * drops earlier conditions, and each widget that is non-blank after trimming, or holds a date,
	 * adds one leaf. If every widget is blank, the AND root is left with no children.
	 */
	@Override
	protected void buildFilter() throws Exception {
		filterTree.setRoot(new ConditionJointNode("AND"));

		// The combos hold CodeValue items, so prepared must have set their models. The leading
		// blank entry, selected by default, trims to zero length and adds no condition.
		String intfDict = ((CodeValue) intfDictFilterCombo.getSelectedItem()).code.toString().trim();
		if (intfDict.length() != 0 && !intfDict.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("INTF_DICT", 22, "=");
			node.setString(intfDict);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String processId = ((CodeValue) processIdFilterCombo.getSelectedItem()).code.toString().trim();
		if (processId.length() != 0 && !processId.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("PROCESS_ID", 22, "=");
			node.setString(processId);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String delivWarehCode = delivWareCodeFilterField.getText().trim();
		if (delivWarehCode.length() != 0 && !delivWarehCode.equals("")) {
			// The two warehouse codes use the LK operator instead of =, so they match differently
			// from the exact document-number filters.
			ConditionLeafNode node = new ConditionLeafNode("DELIV_WAREH_CODE", 22, "LK");
			node.setString(delivWarehCode);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String rcvWarehCode = rcvWareCodeFilterField.getText().trim();
		if (rcvWarehCode.length() != 0 && !rcvWarehCode.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("RCV_WAREH_CODE", 22, "LK");
			node.setString(rcvWarehCode);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String docType = ((CodeValue) taskDocTypeFilterCombo.getSelectedItem()).code.toString().trim();
		if (docType.length() != 0 && !docType.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("TASK_DOC_TYPE", 22, "=");
			node.setString(docType);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		// Example: typing " T01 " gives the single leaf TASK_DOC_NUM = T01 after trimming.
		String taskDocNum = taskDocNumFilterField.getText().trim();
		if (taskDocNum.length() != 0 && !taskDocNum.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("TASK_DOC_NUM", 22, "=");
			node.setString(taskDocNum);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String relDocNum = relDocNumFilterField.getText().trim();
		if (relDocNum.length() != 0 && !relDocNum.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("REL_DOC_NUM", 22, "=");
			node.setString(relDocNum);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String intfResult = ((CodeValue) handledStatusFilterCombo.getSelectedItem()).code.toString().trim();
		if (intfResult.length() != 0 && !intfResult.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("HANDLED_STATUS", 22, "=");
			node.setString(intfResult);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		// The date filters use leaf type 11 with >=, so a chosen date keeps rows whose time is on
		// or after it, with no upper bound.
		Date joinTime = joinTimeFilterField.getDate();
		if (joinTime != null) {
			ConditionLeafNode node = new ConditionLeafNode("JOIN_TIME", 11, ">=");
			node.setDate(joinTime);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		Date handledTime = handledTimeFilterField.getDate();
		if (handledTime != null) {
			ConditionLeafNode node = new ConditionLeafNode("HANDLED_TIME", 11, ">=");
			node.setDate(handledTime);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		// The four document-type combos share one item list but each keeps its own selection, so
		// each adds its own condition.
		String relDocType = ((CodeValue) relDocTypeFilterCombo.getSelectedItem()).code.toString().trim();
		if (relDocType.length() != 0 && !relDocType.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("REL_DOC_TYPE", 22, "=");
			node.setString(relDocType);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String relSrcDocNum = relSrcDocNumFilterField.getText().trim();
		if (relSrcDocNum.length() != 0 && !relSrcDocNum.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("REL_SRC_DOC_NUM", 22, "=");
			node.setString(relSrcDocNum);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String telSrcDocType = ((CodeValue) relSrcDocTypeFilterCombo.getSelectedItem()).code.toString().trim();
		if (telSrcDocType.length() != 0 && !telSrcDocType.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("REL_SRC_DOC_TYPE", 22, "=");
			node.setString(telSrcDocType);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String taskSrcDocNum = taskSrcDocNumFilterField.getText().trim();
		if (taskSrcDocNum.length() != 0 && !taskSrcDocNum.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("TASK_SRC_DOC_NUM", 22, "=");
			node.setString(taskSrcDocNum);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}

		String taskSrcDocType = ((CodeValue) taskSrcDocTypeFilterCombo.getSelectedItem()).code.toString().trim();
		if (taskSrcDocType.length() != 0 && !taskSrcDocType.equals("")) {
			ConditionLeafNode node = new ConditionLeafNode("TASK_SRC_DOC_TYPE", 22, "=");
			node.setString(taskSrcDocType);
			filterTree.addChildLast(filterTree.getRoot(), node);
		}
	}

	/**
	 * Receives the array built by prepareData and reads it by position: 0 interface codes, 1
	 * process ids, 2 document types, 3 handled statuses. Reordering either side breaks the casts
	 * and the lookups.
	 */
	@Override
	protected void prepared(Object value) throws Exception {

		Object[] lookupSets = (Object[]) value;
		DataSetHelper.loadFromRecordSet(intfDictDataSet, (RecordSet) lookupSets[0]);
		DataSetHelper.loadFromRecordSet(interfaceProcessIdDataSet, (RecordSet) lookupSets[1]);
		// The document-type set is cloned once, and that copy feeds both docTypeDataSet and the
		// four document-type combos.
		RecordSet docTypeRs = (RecordSet) ((RecordSet) lookupSets[2]).clone();
		DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypeRs);
		DataSetHelper.loadFromRecordSet(handledStatusDataSet, (RecordSet) lookupSets[3]);

		// Each combo list starts with a blank CodeValue, which DefaultComboBoxModel selects as its
		// first element, so no filter applies until the user picks a code. One CodeValue per
		// code-table record follows, pairing CODE with DESCRIPTION.
		Vector<CodeValue> intfDictCt = new Vector<CodeValue>();
		intfDictCt.add(new CodeValue("", ""));
		// Example: a code table with two records gives a combo list of three, with the blank entry
		// first.
		for (int i = 0; i < ((RecordSet) lookupSets[0]).recordCount(); i++) {
			intfDictCt.add(new CodeValue(((RecordSet) lookupSets[0]).getRecord(i).getField("CODE").getString(),
					((RecordSet) lookupSets[0]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		intfDictFilterCombo.setModel(new DefaultComboBoxModel(intfDictCt));

		Vector<CodeValue> processIdCt = new Vector<CodeValue>();
		processIdCt.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) lookupSets[1]).recordCount(); i++) {
			processIdCt.add(new CodeValue(((RecordSet) lookupSets[1]).getRecord(i).getField("CODE").getString(),
					((RecordSet) lookupSets[1]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		processIdFilterCombo.setModel(new DefaultComboBoxModel(processIdCt));

		Vector<CodeValue> docTypeCt = new Vector<CodeValue>();
		docTypeCt.add(new CodeValue("", ""));
		for (int i = 0; i < docTypeRs.recordCount(); i++) {
			docTypeCt.add(new CodeValue(docTypeRs.getRecord(i).getField("CODE").getString(), docTypeRs.getRecord(i)
					.getField("DESCRIPTION").getString()));
		}
		// All four models wrap the same docTypeCt vector, because DefaultComboBoxModel uses a
		// given Vector directly; they share items but hold separate selections.
		taskDocTypeFilterCombo.setModel(new DefaultComboBoxModel(docTypeCt));
		relDocTypeFilterCombo.setModel(new DefaultComboBoxModel(docTypeCt));
		taskSrcDocTypeFilterCombo.setModel(new DefaultComboBoxModel(docTypeCt));
		relSrcDocTypeFilterCombo.setModel(new DefaultComboBoxModel(docTypeCt));

		Vector<CodeValue> intfResultCt = new Vector<CodeValue>();
		intfResultCt.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) lookupSets[3]).recordCount(); i++) {
			intfResultCt.add(new CodeValue(((RecordSet) lookupSets[3]).getRecord(i).getField("CODE").getString(),
					((RecordSet) lookupSets[3]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		handledStatusFilterCombo.setModel(new DefaultComboBoxModel(intfResultCt));

		// Each text filter gets a DBPlainDocument built from the matching column's character case
		// and precision, so typed values follow the column's case and length settings. This
		// requires the columns defined in initialize.
		delivWareCodeFilterField.setDocument(new DBPlainDocument(this.dataSet.getColumn("DELIV_WAREH_CODE")
				.getCharacterCase(), this.dataSet.getColumn("DELIV_WAREH_CODE").getPrecision()));
		rcvWareCodeFilterField.setDocument(new DBPlainDocument(this.dataSet.getColumn("RCV_WAREH_CODE")
				.getCharacterCase(), this.dataSet.getColumn("RCV_WAREH_CODE").getPrecision()));
		taskDocNumFilterField.setDocument(new DBPlainDocument(this.dataSet.getColumn("TASK_DOC_NUM")
				.getCharacterCase(), this.dataSet.getColumn("TASK_DOC_NUM").getPrecision()));
		taskSrcDocNumFilterField.setDocument(new DBPlainDocument(this.dataSet.getColumn("TASK_SRC_DOC_NUM")
				.getCharacterCase(), this.dataSet.getColumn("TASK_SRC_DOC_NUM").getPrecision()));
		relDocNumFilterField.setDocument(new DBPlainDocument(this.dataSet.getColumn("REL_DOC_NUM").getCharacterCase(), this.dataSet
				.getColumn("REL_DOC_NUM").getPrecision()));
	}

	/**
	 * Sets the entity class and key columns, then fetches the four code tables that prepared
	 * needs, returning them in the order prepared reads them.
	 */
	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = ExtInterfaceDocTask.class;
		// The key is INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID and TASK_DOC_NUM,
		// given as one comma-separated string.
		this.keyColumns = new String[] { "INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM" };
		// The array size of four matches the four positions prepared casts and loads.
		RecordSet[] lookupSets = new RecordSet[4];
		lookupSets[0] = SysCodeHelper.getRecordSet("EXT_INTF_DICT");
		lookupSets[1] = SysCodeHelper.getRecordSet("EXT_PROCESS_ID");
		lookupSets[2] = SysCodeHelper.getRecordSet("EXT_DOC_TYPE");
		// Index 3 holds the EXT_INTF_RESULT codes, which drive handled status both as a lookup
		// column and as a filter combo.
		lookupSets[3] = SysCodeHelper.getRecordSet("EXT_INTF_RESULT");
		return lookupSets;
	}

	/**
	 * Sets the four inherited permission flags from EXT_INTF_DOC_TASK_VIEW, _ADD, _MODIFY and
	 * _DELETE, each checked with a null first argument and Global.UNKNOWN_ID. The one errMsg
	 * holder is passed to all four calls and is not read here.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder<String> errMsg = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "EXT_INTF_DOC_TASK_VIEW", Global.UNKNOWN_ID, errMsg);
		this.canInsert = SysUserPaHelper.validate(null, "EXT_INTF_DOC_TASK_ADD", Global.UNKNOWN_ID, errMsg);
		this.canModify = SysUserPaHelper.validate(null, "EXT_INTF_DOC_TASK_MODIFY", Global.UNKNOWN_ID, errMsg);
		this.canDelete = SysUserPaHelper.validate(null, "EXT_INTF_DOC_TASK_DELETE", Global.UNKNOWN_ID, errMsg);
	}

	/**
	 * Adds no checks of its own for edited rows.
	 */
	@Override
	protected void validateData(ReadWriteRow newRow, ReadRow oldRow) throws Exception {
	}

	/**
	 * After the base status update, keeps a table row selected and enables the four detail actions
	 * only when rows exist and a row is selected.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		// When rows exist but none is selected, selects the data set's current row, so the
		// actions, which read the current row, have a matching selection.
		if (dataSet.getRowCount() > 0) {
			if (listTable.getSelectedRow() == -1) {
				listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(), dataSet.getRow());
			}
		}

		boolean deliverEanbled = true;

		// By operator precedence this reduces to rowCount > 0, since true && (count > 0) || (count
		// > 0) equals count > 0: true with three rows, false with none.
		deliverEanbled = deliverEanbled && dataSet.getRowCount() > 0 || dataSet.getRowCount() > 0;

		// A selected row is required too. Multi-row selections also enable the actions, though
		// each action then returns at its single-selection check.
		deliverEanbled = deliverEanbled && listTable.getSelectedRow() != -1;

		// All four actions share one enabled state.
		showRelDocDetailAction.setEnabled(deliverEanbled);
		showRelSrcDocDetailAction.setEnabled(deliverEanbled);
		showTaskDocDetailAction.setEnabled(deliverEanbled);
		showTaskSrcDocDetailAction.setEnabled(deliverEanbled);

	}
}
