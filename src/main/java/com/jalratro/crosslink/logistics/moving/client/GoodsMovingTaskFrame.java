/*
 * A client frame that lists goods-moving work and turns the chosen entries into goods-moving notes
 * on the server. The source combo picks one of two modes. Index 0 lists goods moving applications
 * through the EntityListable stub of entityClass. Index 1 lists stock-limit warning locations
 * through StockWarning.listLocation. The one-row optionDataSet holds warehouse and zone choices;
 * its column listeners resolve typed numbers to ids with server lookups, while the find-button
 * listeners open selection dialogs and leave the chosen record in warehRecord or zoneRecord so the
 * following validate can skip the lookup. beforeRefresh rebuilds the filter for the current mode,
 * GenerateAction sends the options to GoodsMovingNote on a background worker, and its hook then
 * removes the handled rows.
 */
package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.client.ZoneSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.crosslink.logistics.monitor.intf.StockWarning;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingApplication;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class GoodsMovingTaskFrame extends SingleDataSetFrame {
	/**
	 * One-row option record edited through the warehouse and zone fields; it is separate from the
	 * listing dataset and supplies WAREH_ID, FROM_ZONE_ID and TO_ZONE_ID to generation.
	 */
	private StorageDataSet optionDataSet;

	/**
	 * Code tables filled in prepared from the three SysCode record sets; the stock-form and
	 * move-direction ones serve as pick-list sources for the description columns.
	 */
	private StorageDataSet stkWarnTypeDataSet;

	private StorageDataSet mvDirDataSet;

	private StorageDataSet stkFormDataSet;

	private JCheckBox generateAllCheckBox;

	private JPanel spacerPanel;

	private JdbButton warehFindButton;

	private JdbTextField warehNumField;

	private JPanel warehNumPanel;

	private JLabel warehNumLabel;

	private JdbTextField warehNameField;

	private JLabel warehNameLabel;

	private JLabel mvDirLabel;

	private JComboBox mvDirCombo;

	private JLabel sourceLabel;

	private JComboBox sourceCombo;

	private JPanel fromZonePanel;

	private JLabel fromZoneLabel;

	private JdbButton fromZoneFindButton;

	private JdbTextField fromZoneNumField;

	private JPanel toZonePanel;

	private JLabel toZoneLabel;

	private JdbButton toZoneFindButton;

	private JdbTextField toZoneNumField;

	private JPanel footerSpacerPanel;

	private JdbLabel totalQtyLabel;

	private JLabel totalQtyCaptionLabel;

	private JLabel stockWarnTypeLabel;

	private JComboBox stockWarnTypeCombo;

	private JButton generateButton;

	private JButton detailButton;

	/**
	 * Both actions are enabled or disabled only in showStatus, from row selection and privileges.
	 */
	private GenerateAction generateAction = new GenerateAction();

	private ShowDetailAction showDetailAction = new ShowDetailAction();

	/**
	 * Record chosen in the warehouse dialog; the WAREH_NUM validate compares it with the new value
	 * to avoid a second lookup and resets it to null afterwards.
	 */
	private Record warehRecord = null;

	/**
	 * Shared by the from-zone and to-zone listeners in the same way that warehRecord is used for
	 * the warehouse.
	 */
	private Record zoneRecord = null;

	/**
	 * One worker is reused for every generate run, so each hook clears itself before the next
	 * start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Filled by checkPrivileges and read by showStatus to gate the generate and detail actions.
	 */
	private boolean hasTaskPrivilege = false;

	private boolean hasApplicationViewPrivilege = false;

	/**
	 * Any exception from building the components is only printed, so the frame is still packed and
	 * shown, possibly incomplete.
	 */
	public GoodsMovingTaskFrame() {
		super();
		setBounds(0, 0, 720, 540);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	@Override
	protected Object listEntity(Object condition) throws Exception {
		VariantHolder dataHolder = new VariantHolder();
		dataHolder.value = new TransientRecordSet();
		VariantHolder messageHolder = new VariantHolder();

		if (sourceCombo.getSelectedIndex() == 0) {
			if (!isEntityListable())
				throw new Exception("Method listEntity should be overridden.");
			if (!((EntityListable) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(entityClass)).list(condition,
					dataHolder, messageHolder))
				throw new RemoteException((String) messageHolder.value);
			return dataHolder.value;
		}

		// The warning type read here is never the blank entry, because beforeRefresh rejects index
		// 0 in this mode before a refresh reaches this point.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(StockWarning.class).listLocation(
				4, ((CodeValue) stockWarnTypeCombo
						.getSelectedItem()).code.toString(), condition,
				dataHolder, messageHolder))
			throw new RemoteException((String) messageHolder.value);
		return dataHolder.value;
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = GoodsMovingApplication.class;
		return new Object[] {
				SysCodeHelper.getRecordSet("STK_WARN_TYPE"),
				SysCodeHelper.getRecordSet("MV_DIR"),
				SysCodeHelper.getRecordSet("STK_FORM") };
	}

	@Override
	protected void prepared(Object data) throws RemoteException {
		Object[] dataArray = (Object[]) data;
		DataSetHelper.loadFromRecordSet(stkWarnTypeDataSet,
				(RecordSet) dataArray[0]);
		DataSetHelper.loadFromRecordSet(mvDirDataSet,
				(RecordSet) dataArray[1]);
		DataSetHelper.loadFromRecordSet(stkFormDataSet,
				(RecordSet) dataArray[2]);

		RecordSet stkWarnType = (RecordSet) dataArray[0];
		Vector stkWarnTypeVector = new Vector();
		// The empty entry at index 0 is what beforeRefresh treats as a missing warning type.
		stkWarnTypeVector.add(new CodeValue("", ""));
		for (int i = 0; i < stkWarnType.recordCount(); i++) {
			// Records with code UL are left out of the combo only; stkWarnTypeDataSet above was
			// loaded with every record.
			if (stkWarnType.getRecord(i).getField("CODE").getString().equals("UL"))
				continue;
				
			stkWarnTypeVector.add(new CodeValue(stkWarnType.getRecord(i)
					.getField("CODE").getString(), stkWarnType.getRecord(i)
					.getField("DESCRIPTION").getString()));
		}
		stockWarnTypeCombo.setModel(new DefaultComboBoxModel(stkWarnTypeVector));

		// With the blank first entry selected, beforeRefresh adds no MV_DIR condition.
		Vector mvDirVector = new Vector();
		mvDirVector.add(new CodeValue("", ""));
		RecordSet mvDir = (RecordSet) dataArray[1];
		for (int i = 0; i < mvDir.recordCount(); i++) {
			mvDirVector.add(new CodeValue(mvDir.getRecord(i).getField("CODE")
					.getString(), mvDir.getRecord(i).getField("DESCRIPTION")
					.getString()));
		}
		mvDirCombo.setModel(new DefaultComboBoxModel(mvDirVector));

		// Builds a blank-led list of stock-form codes in the same way.
		Vector stkFormVector = new Vector();
		stkFormVector.add(new CodeValue("", ""));
		RecordSet stkForm = (RecordSet) dataArray[2];
		for (int i = 0; i < stkForm.recordCount(); i++) {
			stkFormVector.add(new CodeValue(stkForm.getRecord(i).getField(
					"CODE").getString(), stkForm.getRecord(i).getField(
					"DESCRIPTION").getString()));
		}
		mvDirCombo.setModel(new DefaultComboBoxModel(mvDirVector));

		warehNumField.setDocument(new DBPlainDocument(optionDataSet.getColumn(
				"WAREH_NUM").getCharacterCase(), optionDataSet.getColumn(
						"WAREH_NUM").getPrecision()));
		// Starts in application mode; the filter schema is also set directly below.
		sourceCombo.setSelectedIndex(0);

		dataSetFilterPanel.setSchema("GMA");
		
		// Recomputes action enabling now that the combos are filled.
		showStatus();
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder messageHolder = new VariantHolder();
		
		hasTaskPrivilege = SysUserPaHelper.validate(null, "GOODS_MOVING_TASK", Global.UNKNOWN_ID, messageHolder);
		hasApplicationViewPrivilege = SysUserPaHelper.validate(null, "GOODS_MOVING_APPLICATION_VIEW", Global.UNKNOWN_ID, messageHolder);

		canView = hasTaskPrivilege;
		canInsert = false;
		canModify = false;
		canDelete = true;
	}

	@Override
	protected void showStatus() {
		super.showStatus();
	
		if (dataSet.getRowCount() > 0 && listTable.getSelectedRow() == -1)
			listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(), dataSet.getRow());
		
		// A row counts as available only when the dataset has rows and the table shows a
		// selection.
		boolean status = dataSet.getRowCount() > 0 && listTable.getSelectedRow() != -1;
		generateAction.setEnabled(status && hasTaskPrivilege);
		showDetailAction.setEnabled(status && hasApplicationViewPrivilege);
	}

	/**
	 * Builds option columns 1 to 11 for optionDataSet, listing columns for dataSet, the option and
	 * footer layouts, and the toolbar buttons.
	 */
	private void initComponents() throws Exception {
		stkWarnTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		optionDataSet = new com.borland.dx.dataset.StorageDataSet();
		mvDirDataSet = new com.borland.dx.dataset.StorageDataSet();
		stkFormDataSet = new com.borland.dx.dataset.StorageDataSet();
		com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
		com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();

		column1.setModel("WAREH.WAREH_ID");
		column2.setCharacterCase(com.borland.dx.dataset.CharacterCase.upperCase);
		// The custom edit listener runs when the find button bound to WAREH_NUM is used; the
		// change listener validates both typed and dialog values.
		column2.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		column2.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		column2.setModel("WAREH.WAREH_NUM");
		column3.setModel("WAREH.WAREH_NAME");
		column4.setModel("GMA.FROM_STK_FORM");
		column5.setModel("SYS_CODE_DESC.FROM_STK_FORM_DESC");
		column5.setPickList(new PickListDescriptor(stkFormDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "FROM_STK_FORM" }, "DESCRIPTION", true));
		column6.setModel("GMA.TO_STK_FORM");
		column7.setModel("SYS_CODE_DESC.TO_STK_FORM_DESC");
		column7.setPickList(new PickListDescriptor(stkFormDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "TO_STK_FORM" }, "DESCRIPTION", true));
		// The zone id and number columns are defined directly by type and precision. FROM and TO
		// share one change listener, which tells them apart by column name.
		column8.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
		column8.setPrecision(6);
		column8.setColumnName("FROM_ZONE_ID");
		column9.setDataType(com.borland.dx.dataset.Variant.STRING);
		column9.setPrecision(8);
		column9.setColumnName("FROM_ZONE_NUM");
		column9.setEditable(true);
		column9.setCharacterCase(com.borland.dx.dataset.CharacterCase.upperCase);
		column9.addColumnCustomEditListener(new OptionDataSetFromZoneNumColumnCustomEditListener());
		column9.addColumnChangeListener(new OptionDataSetZoneNumColumnChangeListener());
		column10.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
		column10.setScale(0);
		column10.setPrecision(6);
		column10.setColumnName("TO_ZONE_ID");
		column11.setDataType(com.borland.dx.dataset.Variant.STRING);
		column11.setPrecision(8);
		column11.setColumnName("TO_ZONE_NUM");
		column11.setEditable(true);
		column11.setCharacterCase(com.borland.dx.dataset.CharacterCase.upperCase);
		column11.addColumnCustomEditListener(new OptionDataSetToZoneNumColumnCustomEditListener());
		column11.addColumnChangeListener(new OptionDataSetZoneNumColumnChangeListener());
		optionDataSet
				.setColumns(new com.borland.dx.dataset.Column[] { column1,
						column2, column3, column4, column5, column6, column7,
						column8, column9, column10, column11 });
		// Opened here so the bound fields can edit its single row.
		optionDataSet.open();

		column12.setModel("GMA.GMA_NUM");
		column13.setModel("GMA.DOC_DATE");
		column14.setModel("GMA.MV_DIR");
		// Code columns such as MV_DIR stay hidden; they hold the keys that the pick-list
		// description columns look up.
		column14.setVisible(0);
		column15.setModel("SYS_CODE_DESC.MV_DIR_DESC");
		// The description is looked up by matching MV_DIR against CODE in mvDirDataSet and copying
		// DESCRIPTION.
		column15.setPickList(new PickListDescriptor(mvDirDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MV_DIR" }, "DESCRIPTION", true));
		column16.setVisible(0);
		column16.setModel("GMA.FROM_STK_FORM");
		column17.setModel("SYS_CODE_DESC.FROM_STK_FORM_DESC");
		column17.setPickList(new PickListDescriptor(stkFormDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "FROM_STK_FORM" }, "DESCRIPTION", true));
		column18.setVisible(0);
		column18.setModel("GMA.TO_STK_FORM");
		column19.setModel("SYS_CODE_DESC.TO_STK_FORM_DESC");
		column19.setPickList(new PickListDescriptor(stkFormDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "TO_STK_FORM" }, "DESCRIPTION", true));
		column20.setVisible(0);
		column20.setModel("WAREH.WAREH_ID");
		column21.setModel("WAREH.WAREH_NUM");
		column22.setModel("WAREH.WAREH_NAME");
		column23.setModel("GMA.TTL_QTY");
		column24.setModel("GMA.TTL_BOX");
		column25.setModel("GMA.REMARKS");
		
		// Product, location and stock-limit columns start hidden; the source listener shows them
		// only in limits mode.
		column26.setVisible(0);
		column26.setModel("PRODUCT.PROD_ID");
		column27.setVisible(0);
		column27.setModel("PRODUCT.PROD_CODE");
		column28.setVisible(0);
		column28.setModel("PROD_CLS.PROD_NAME");
		column29.setVisible(0);
		column29.setModel("WAREH_LOC.LOC_ID");
		column30.setVisible(0);
		column30.setModel("WAREH_LOC.LOC_NUM");
		column31.setVisible(0);
		column31.setModel("WAREH_LOC.LOC_NAME");
		column32.setVisible(0);
		column32.setModel("WAREH_STK_LMT.MAX_STK");
		column33.setVisible(0);
		column33.setModel("WAREH_STK_LMT.MIN_STK");
		
		// TTL_QTY_SUM sums TTL_QTY over the whole dataset, with no grouping columns, and feeds the
		// footer total label.
		column34.setModel("ARQ.TTL_QTY");
		column34.setColumnName("TTL_QTY_SUM");
		column34.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		column34.setCalcType(2);
		
		// The listing is read-only; rows leave it only through the generate hook.
		dataSet.setEditable(false);
		dataSet.setColumns(new com.borland.dx.dataset.Column[] { column12,
				column13, column14, column15, column16, column17, column18,
				column19, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33, column34 });
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"TASK_OF"), new Object[] { DataModel.getDefault()
				.getCaption("MOVING") }));
		// Sizes the list to 35 by 15 row heights, so it scales with the table font.
		listTablePane.setPreferredSize(new java.awt.Dimension(listTable
				.getRowHeight() * 35, listTable.getRowHeight() * 15));
		GridBagLayout gridBagLayout;
		footerExtendedPanel.setLayout((gridBagLayout = new GridBagLayout()));
		// The option panel uses label and field pairs in grid columns 1/2, 4/5 and 7/8 on rows 0,
		// 2 and 4, with narrow gap columns and rows between them.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		titlePanel
				.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("OPTION"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout2;
		titlePanel.setLayout((gridBagLayout2 = new GridBagLayout()));
		gridBagLayout2.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		warehNumLabel = new JLabel();
		warehNumLabel
				.setForeground(SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		titlePanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		titlePanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1,
				0.3D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setDataSet(optionDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumField.setColumns(6);
		warehNumPanel.add(warehNumField);
		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(optionDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);
		warehNameLabel = new JLabel();
		warehNameLabel
				.setForeground(SystemColor.activeCaption);
		warehNameLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NAME"));
		titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setDataSet(optionDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setColumns(6);
		titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1,
				0.3D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fromZoneLabel = new JLabel();
		fromZoneLabel
				.setForeground(SystemColor.activeCaption);
		fromZoneLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("FROM_VALUE"),
				new Object[] { DataModel.getDefault().getLabel(
						"WAREH_ZONE.ZONE_NUM") }));
		titlePanel.add(fromZoneLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fromZonePanel = new JPanel();
		fromZonePanel.setLayout(new BorderLayout());
		titlePanel.add(fromZonePanel, new GridBagConstraints(8, 0, 1, 1,
				0.3D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fromZoneNumField = new JdbTextField();
		fromZoneNumField.setDataSet(optionDataSet);
		fromZoneNumField.setColumnName("FROM_ZONE_NUM");
		fromZoneNumField.setColumns(6);
		fromZonePanel.add(fromZoneNumField);
		fromZoneFindButton = new JdbButton();
		fromZoneFindButton.setDataSet(optionDataSet);
		fromZoneFindButton.setMargin(new Insets(0, 0, 0, 0));
		fromZoneFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		fromZoneFindButton.setColumnName("FROM_ZONE_NUM");
		fromZonePanel.add(fromZoneFindButton, BorderLayout.EAST);

		sourceLabel = new JLabel();
		titlePanel.add(sourceLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		sourceLabel.setText(DataModel.getDefault()
				.getLabel("SOURCE"));
		// Entry "G" at index 0 lists applications and "L" at index 1 lists stock limits; the rest
		// of the frame tests the index, not the code.
		sourceCombo = new JComboBox();
		sourceCombo.addItemListener(new SourceComboBoxItemListener());

		Vector sourceVector = new Vector();
		sourceVector.add(new CodeValue("G", DataModel.getDefault()
				.getCaption("GMA")));
		sourceVector.add(new CodeValue("L", DataModel.getDefault()
				.getCaption("WAREH_STK_LMT")));
		sourceCombo.setModel(new javax.swing.DefaultComboBoxModel(sourceVector));
		titlePanel.add(sourceCombo, new GridBagConstraints(2, 2, 1, 1, 0.3D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mvDirLabel = new JLabel();
		titlePanel.add(mvDirLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mvDirLabel.setText(DataModel.getDefault().getLabel(
				"GMA.MV_DIR"));
		mvDirCombo = new JComboBox();
		titlePanel.add(mvDirCombo, new GridBagConstraints(5, 2, 1, 1, 0.3D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		stockWarnTypeLabel = new JLabel();
		titlePanel.add(stockWarnTypeLabel, new GridBagConstraints(1, 4, 1,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		stockWarnTypeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.STK_WARN_TYPE_DESC"));
		stockWarnTypeCombo = new JComboBox();
		// Disabled at first because the frame starts in application mode; the source listener
		// toggles it.
		stockWarnTypeCombo.setEnabled(false);
		stockWarnTypeCombo
				.addActionListener(new StockWarningTypeComboActionListener());
		titlePanel.add(stockWarnTypeCombo, new GridBagConstraints(2, 4, 1,
				1, 0.3D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		toZoneLabel = new JLabel();
		toZoneLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("TO_VALUE"),
				new Object[] { DataModel.getDefault().getLabel(
						"WAREH_ZONE.ZONE_ID") }));
		titlePanel.add(toZoneLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toZonePanel = new JPanel();
		toZonePanel.setLayout(new BorderLayout());
		titlePanel.add(toZonePanel, new GridBagConstraints(5, 4, 1, 1,
				0.3D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		toZoneNumField = new JdbTextField();
		toZoneNumField.setDataSet(optionDataSet);
		toZoneNumField.setColumnName("TO_ZONE_NUM");
		toZoneNumField.setColumns(6);
		toZonePanel.add(toZoneNumField);
		toZoneFindButton = new JdbButton();
		toZoneFindButton.setDataSet(optionDataSet);
		toZoneFindButton.setMargin(new Insets(0, 0, 0, 0));
		toZoneFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		toZoneFindButton.setColumnName("TO_ZONE_NUM");
		toZonePanel.add(toZoneFindButton, BorderLayout.EAST);
		// Its state is sent as GMN_DEFAULT_COMPLETE_ALL in every generate request.
		generateAllCheckBox = new JCheckBox();
		generateAllCheckBox.setSelected(true);
		generateAllCheckBox.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("DEFAULT_VALUE"),
				new Object[] { DataModel.getDefault().getCaption(
						"GENERATE_ALL") }));
		titlePanel.add(generateAllCheckBox, new GridBagConstraints(7, 4, 2,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		titlePanel.add(spacerPanel, new GridBagConstraints(8, 4, 1, 1, 0.3D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		totalQtyCaptionLabel = new JLabel();
		totalQtyCaptionLabel.setText(DataModel.getDefault().getLabel(
				"TTL_QTY"));
		footerExtendedPanel.add(totalQtyCaptionLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalQtyLabel = new JdbLabel();
		// Shows 0 until TTL_QTY_SUM is bound and computed.
		totalQtyLabel.setText("0");
		totalQtyLabel.setDataSet(dataSet);
		totalQtyLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(totalQtyLabel, new GridBagConstraints(2, 0,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerSpacerPanel = new JPanel();
		footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3,
				0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Editing is not offered here, so the edit buttons are hidden; the toolbar component that
		// follows cancelButton is hidden as well.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		filterButton.setVisible(false);
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);

		// The text is cleared so that the button shows only the action icon, with the caption as
		// its tooltip.
		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		mainToolBar.add(generateButton);
		detailButton = new JButton();
		detailButton.setAction(showDetailAction);
		detailButton.setText("");
		mainToolBar.add(detailButton);
	}

	@Override
	protected boolean beforeRefresh() {
		if (sourceCombo.getSelectedIndex() != 0) {
			if (warehNumField.getText().trim().length() == 0) {
				warehNumField.requestFocusInWindow();
				throw new ColumnRequiredException(optionDataSet.getColumn(
						"WAREH_NUM"), warehNumField);
			}

			if (stockWarnTypeCombo.getSelectedIndex() == 0) {
				stockWarnTypeCombo.requestFocus();
				JOptionPane.showMessageDialog(this, MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"SYS_CODE_DESC.STK_WARN_TYPE_DESC") }), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// The user's conditions are copied before the root is replaced on the next line; without
		// the copy they would be lost.
		ConditionTree filter = filterTree.isEmpty() ? null : filterTree
				.derive(filterTree.getRoot());

		filterTree.setRoot(new ConditionJointNode("AND"));

		if (sourceCombo.getSelectedIndex() == 0) {
			// Application mode lists only entries with PROGRESS CK that are neither suspended nor
			// cancelled.
			ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");
			leaf.setString("CK");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
			leaf.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			leaf = new ConditionLeafNode("CANCELLED", 22, "=");
			leaf.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leaf);

			// A null selection or the blank item leaves mvDir empty, so no direction condition is
			// added.
			String mvDir = "";
			if (mvDirCombo.getSelectedItem() != null)
				mvDir = ((CodeValue) mvDirCombo.getSelectedItem()).code
						.toString();
			if (mvDir.length() != 0) {
				leaf = new ConditionLeafNode("MV_DIR", 22, "=");
				leaf.setString(mvDir);
				filterTree.addChildLast(filterTree.getRoot(), leaf);
			}
		} else {
			// The check at the top means the warehouse is always non-empty in this branch.
			String warehNum = warehNumField.getText().trim();
			if (warehNum.length() > 0) {
				ConditionLeafNode leaf = new ConditionLeafNode("WAREH_NUM", 22, "=");
				leaf.setString(warehNum);
				filterTree.addChildLast(filterTree.getRoot(), leaf);
			}
		}

		// For example, a user filter on DOC_DATE with direction X gives AND(PROGRESS=CK,
		// SUSPENDED=F, CANCELLED=F, MV_DIR=X, user filter).
		if (filter != null)
			filterTree.addChildLast(filterTree.getRoot(), filter, filter
					.getRoot());

		filterTree.shear();
		
		return super.beforeRefresh();
	}

	/**
	 * Generates goods-moving notes for the current listing, from one application or from all limit
	 * rows depending on the source mode.
	 */
	private class GenerateAction extends AbstractAction {

		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"),
					null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/pass.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("GENERATE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// The worker body builds the parameter map and calls GoodsMovingNote; a thrown
			// exception means the server call failed or a required field was empty.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object ret = null;
					Map<String, Object> params = new HashMap<String, Object>();
					VariantHolder dataHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					GoodsMovingNote goodsMovingNote = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(GoodsMovingNote.class);

					// The owner id comes from the client session environment and is passed to both
					// generate calls.
					BigDecimal ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

					// Warehouse and zone ids are sent only when their fields hold text; the zone
					// fields are tested without trimming.
					if (warehNumField.getText().trim().length() != 0)
						params.put("WAREH_ID",
								optionDataSet.getBigDecimal("WAREH_ID"));
					params.put("GMN_DEFAULT_COMPLETE_ALL",
							BoolStr.getString(generateAllCheckBox.isSelected()));

					if (fromZoneNumField.getText().length() != 0)
						params.put("FROM_ZONE_ID",
								optionDataSet.getBigDecimal("FROM_ZONE_ID"));
					if (toZoneNumField.getText().length() != 0)
						params.put("TO_ZONE_ID",
								optionDataSet.getBigDecimal("TO_ZONE_ID"));

					// Application mode generates from the GMA_NUM of the current row only.
					if (sourceCombo.getSelectedIndex() == 0) {
						params.put("SOURCE", "GMA");
						String gmaNum = dataSet.getString("GMA_NUM");
						params.put("GMA_NUM", gmaNum);

						if (!goodsMovingNote.generateByGma(ownerId,
								gmaNum, (HashMap) params, messageHolder))
							throw new RemoteException(
									(String) messageHolder.value);
					} else {
						// The warehouse is required in limits mode here too.
						if (warehNumField.getText().trim().length() == 0) {
							warehNumField.requestFocusInWindow();
							throw new RuntimeException(MessageFormat.format(
									DataModel
											.getDefault()
											.getSentence(
													"MSG_FIELD_IS_REQUIRED"),
									new Object[] { DataModel.getDefault()
											.getCaption("WAREH.WAREH_NUM") }));
						}

						// With the blank combo entry selected, this gives an empty code.
						String warnType = ((CodeValue) stockWarnTypeCombo
								.getSelectedItem()).code.toString();

						String symbol = "LIMITS";
						params.put("SOURCE", symbol);
						params.put("LIMITS_TYPE", warnType);

						// Joins PROD_ID from every row, for example 11 and 12 give "11, 12". The
						// loop leaves the dataset cursor on the last row.
						String prodNum = "";
						if (dataSet.rowCount() > 0) {
							dataSet.first();
							do {
								if (prodNum.length() > 0)
									prodNum += ", ";
								prodNum += dataSet.getString("PROD_ID");
							} while (dataSet.next());
						}
						params.put("PROD_NUM", prodNum);

						if (!goodsMovingNote.generateByLimits(ownerId, (HashMap) params, messageHolder))
							throw new RemoteException((String)messageHolder.value);
					}

					// Neither generate call is given dataHolder, so the hook receives its initial
					// null value.
					return dataHolder.value;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					// Clears the hooks on the shared worker so they don't run again on a later
					// start.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					
					// Application mode deletes the row it generated from; limits mode deletes
					// every row, because all of them were sent.
					if (sourceCombo.getSelectedIndex() == 0)
						dataSet.deleteRow();
					else
						dataSet.deleteAllRows();
					
					// Merges the deletions into the local data and clears the modified flag, so no
					// pending change is reported for them.
					dataSet.mergeChanges(false);
					setModified(false);
					showStatus();
				}
			});
			wireWorker.start();
		}
	}

	private class ShowDetailAction extends AbstractAction {

		ShowDetailAction() {
			super(DataModel.getDefault().getCaption("DETAIL"),
					null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/log.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DETAIL"));
		}

		/**
		 * Opens the GMA document for the current row, keyed by owner id and GMA_NUM; an empty
		 * dataset is ignored.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (dataSet.isEmpty())
				return;
			DocHelper.showByKey(GoodsMovingTaskFrame.this, "GMA", new Object[] {
					Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					dataSet.getString("GMA_NUM") });
		}
	}

	private class SourceComboBoxItemListener implements ItemListener {

		/**
		 * Each selection change fires a deselect event and a select event, and only the select
		 * event is handled. The listener switches the filter schema, column visibility, which
		 * combos are enabled, and the entityClass that listEntity uses.
		 */
		public void itemStateChanged(ItemEvent ie) {
			if (ie.getStateChange() != ItemEvent.SELECTED)
				return;

			if (sourceCombo.getSelectedIndex() == 0) {
				dataSetFilterPanel.setSchema("GMA");

				dataSet.getColumn("GMA_NUM").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("DOC_DATE").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("MV_DIR_DESC").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("FROM_STK_FORM_DESC").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("TO_STK_FORM_DESC").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("WAREH_NUM").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("WAREH_NAME").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("TTL_QTY").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("TTL_BOX").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("REMARKS").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("PROD_CODE").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("PROD_NAME").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("LOC_NUM").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("LOC_NAME").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("MAX_STK").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("MIN_STK").setVisible(0); //$NON-NLS-1$

				mvDirCombo.setEnabled(true);
				stockWarnTypeCombo.setEnabled(false);
				entityClass = GoodsMovingApplication.class;
			} else {
				dataSetFilterPanel.setSchema("LIMITS");

				dataSet.getColumn("GMA_NUM").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("DOC_DATE").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("MV_DIR_DESC").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("FROM_STK_FORM_DESC").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("TO_STK_FORM_DESC").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("WAREH_NUM").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("WAREH_NAME").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("TTL_QTY").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("TTL_BOX").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("REMARKS").setVisible(0); //$NON-NLS-1$
				dataSet.getColumn("PROD_CODE").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("PROD_NAME").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("LOC_NUM").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("LOC_NAME").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("MAX_STK").setVisible(1); //$NON-NLS-1$
				dataSet.getColumn("MIN_STK").setVisible(1); //$NON-NLS-1$

				mvDirCombo.setEnabled(false);
				stockWarnTypeCombo.setEnabled(true);
				entityClass = StockWarning.class;
			}

			// Rebinding the table makes it pick up the new column visibility, and emptying the
			// rows keeps results from the other mode off screen.
			listTable.setDataSet(null);
			listTable.setDataSet(dataSet);
			dataSet.emptyAllRows();
		}
	}

	private class OptionDataSetFromZoneNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * A warehouse is required because the zone dialog is scoped to WAREH_ID. The chosen record
		 * goes into zoneRecord so that validate skips the server lookup, and returning null on
		 * cancel leaves the value unchanged.
		 */
		public Variant customEdit(DataSet oDataSet, Column column) {
			if (warehNumField.getText().trim().length() == 0) {
				warehNumField.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }));
			}

			RecordSet recordSet = null;
			if ((recordSet = ZoneSelectDialog.select(
					GoodsMovingTaskFrame.this,
					optionDataSet.getBigDecimal("WAREH_ID"),
					null, false, true)) != null) {
				zoneRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(zoneRecord.getField(
						"ZONE_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetToZoneNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Same flow as the from-zone listener, for TO_ZONE_NUM.
		 */
		public Variant customEdit(DataSet oDataSet, Column column) {
			if (warehNumField.getText().trim().length() == 0) {
				warehNumField.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption(
								"WAREH.WAREH_NUM") }));
			}

			RecordSet recordSet = null;
			if ((recordSet = ZoneSelectDialog.select(
					GoodsMovingTaskFrame.this,
					optionDataSet.getBigDecimal("WAREH_ID"),
					null, false, true)) != null) {
				zoneRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(zoneRecord.getField(
						"ZONE_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * An empty value clears every field that depends on the warehouse, including both zones,
		 * and the filter panel's WAREH_ID variable. Any other value is looked up unless
		 * warehRecord already matches. The id and name are then copied into the option row.
		 */
		public void validate(DataSet oDataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				oDataSet
						.setAssignedNull("WAREH_ID");
				oDataSet.setAssignedNull("WAREH_NAME");
				oDataSet.setAssignedNull("FROM_ZONE_ID");
				oDataSet.setAssignedNull("FROM_ZONE_NUM");
				oDataSet.setAssignedNull("TO_ZONE_ID");
				oDataSet.setAssignedNull("TO_ZONE_NUM");

				dataSetFilterPanel.getVariables().put(
						"WAREH_ID", null);

				return;
			}

			// For example, if the dialog picks UNIT_NUM W01, customEdit returns W01 and this test
			// finds a match, so no server call is made.
			if (warehRecord == null
					|| !warehRecord.getField("UNIT_NUM").getString().equals(
							newValue.getString())) {
				VariantHolder dataHolder = new VariantHolder();
				dataHolder.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();

				try {
					if (!SysUnitHelper.get((BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
							newValue.toString(), "WH", true,
							GoodsMovingTaskFrame.this, dataHolder,
							messageHolder))
						throw new Exception((String) messageHolder.value);

					warehRecord = ((RecordSet) dataHolder.value).getRecord(0);

					// The value is replaced by the server's UNIT_NUM, so the stored number matches
					// the found unit.
					newValue.setString(warehRecord.getField(
							"UNIT_NUM").getString());
				} catch (Exception e) {
					// Any failure is reported against the warehouse field, and the value is not
					// accepted.
					throw new DataAwareException(
							1004, e
									.getMessage(), column,
							warehNumField);
				}
			}

			// The filter panel variable holds the same warehouse id as the option row.
			dataSetFilterPanel.getVariables().put(
					"WAREH_ID",
					warehRecord.getField("UNIT_ID").getNumber());

			oDataSet.setBigDecimal("WAREH_ID", warehRecord
					.getField("UNIT_ID").getNumber());
			oDataSet.setString("WAREH_NAME", warehRecord
					.getField("UNIT_NAME").getString());

			// Reset so that a later typed value is looked up again.
			warehRecord = null;
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * The dialog lists WH units of the session owner, with GOODS_MOVING_TASK passed in;
		 * cancelling returns null and leaves the field as it was.
		 */
		public Variant customEdit(DataSet oDataSet, Column column) {
			RecordSet recordSet = null;
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					GoodsMovingTaskFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "WH", null,
					false, true, "GOODS_MOVING_TASK")) != null) {
				warehRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(warehRecord.getField(
						"UNIT_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetZoneNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * An empty value clears only the id that matches the edited column. Any other value is
		 * looked up unless zoneRecord already matches, and the id is then written to the FROM or
		 * TO column.
		 */
		public void validate(DataSet oDataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				if (column.getColumnName().equals("FROM_ZONE_NUM"))
					oDataSet.setAssignedNull("FROM_ZONE_ID");
				else
					oDataSet.setAssignedNull("TO_ZONE_ID");

				return;
			}

			if (zoneRecord == null
					|| !zoneRecord.getField("ZONE_NUM").getString().equals(
							newValue.getString())) {
				// The lookup is by WAREH_ID, so it cannot run without a warehouse.
				if (warehNumField.getText().trim().length() == 0) {
					throw new RuntimeException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"),
							new Object[] { DataModel.getDefault().getCaption(
									"WAREH.WAREH_NUM") }));
				}

				Zone zone = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Zone.class);
				VariantHolder dataHolder = new VariantHolder();
				// After the call the result is read as a single RecordSet, whose first record is
				// the zone.
				dataHolder.value = new RecordSet[] { new RecordSet(), null };
				VariantHolder messageHolder = new VariantHolder();

				try {
					if (!zone.get(oDataSet
							.getBigDecimal("WAREH_ID"), newValue
							.getString(), dataHolder, messageHolder))
						throw new Exception((String) messageHolder.value);

					zoneRecord = ((RecordSet) dataHolder.value)
							.getRecord(0);
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e
									.getMessage(), column,
							fromZoneNumField);
				}
			}

			// The column name decides which id is written, since both zone columns share this
			// listener.
			if (column.getColumnName().equals("FROM_ZONE_NUM")) {
				oDataSet.setBigDecimal("FROM_ZONE_ID", zoneRecord
						.getField("ZONE_ID").getNumber());
			} else {
				oDataSet.setBigDecimal("TO_ZONE_ID", zoneRecord
						.getField("ZONE_ID").getNumber());
			}

			// Reset so that the next zone edit does its own lookup or dialog selection.
			zoneRecord = null;
		}
	}

	private class StockWarningTypeComboActionListener implements
			ActionListener {

		/**
		 * The to-zone field and its find button are enabled only in limits mode when the first
		 * non-blank warning type, at index 1, is selected.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (stockWarnTypeCombo.getSelectedIndex() == 1
					&& sourceCombo.getSelectedIndex() == 1) {
				toZoneNumField.setEnabled(true);
				toZoneFindButton.setEnabled(true);
			} else {
				toZoneNumField.setEnabled(false);
				toZoneFindButton.setEnabled(false);
			}
		}
	}
}
