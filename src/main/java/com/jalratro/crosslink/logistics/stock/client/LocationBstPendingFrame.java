/*
 * A read-only Swing list frame that shows pending boxed stock per warehouse location, fetched from
 * the remote BoxedStockPending service. buildComponents defines the dataset columns, including a
 * stock-type description lookup and a quantity sum, plus the unit-type check boxes and the summary
 * footer. prepared receives the two code record sets that prepareData returns, loads them, and
 * installs a filter adjuster and privilege variables. The check boxes feed two places:
 * applyUnitTypeFilter sets the filter panel's schema and variables, and listEntity turns the same
 * boxes into a bit mask for the remote query.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStockPending;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class LocationBstPendingFrame extends SingleDataSetFrame {

	private JCheckBox fiscalWarehouseCheck;

	private JPanel checkPanel;

	private JPanel spacerPanel;

	private JCheckBox companyCheck;

	private JCheckBox lowerUnitCheck;

	private JCheckBox warehouseMonitoredCheck;

	/**
	 * Source of the stock-type description lookup; it starts empty and is filled in prepared from
	 * the second record set.
	 */
	private StorageDataSet STK_TYPE;

	/**
	 * Filled in prepared from the first record set returned by prepareData.
	 */
	private StorageDataSet DOC_TYPE;

	private JCheckBox summaryCheck;

	private JLabel qtySumLabel;

	private JdbTextField qtySumField;

	/**
	 * Builds a semicolon-separated unit-type list from three boxes, always in the order WH, MW,
	 * SW. For example, company plus fiscal warehouse gives "WH;SW". Each branch below writes all
	 * four filter variables, so no value left by the other mode stays in effect.
	 */
	private void applyUnitTypeFilter() {
		String unitTypes = "";

		if (this.companyCheck.isSelected()) {
			if (unitTypes.length() > 0) {
				unitTypes += ';';
			}

			unitTypes += "WH";
		}

		if (this.warehouseMonitoredCheck.isSelected()) {
			if (unitTypes.length() > 0) {
				unitTypes += ';';
			}

			unitTypes += "MW";
		}

		if (this.fiscalWarehouseCheck.isSelected()) {
			if (unitTypes.length() > 0) {
				unitTypes += ';';
			}

			unitTypes += "SW";
		}

		// With none of the three boxes ticked, the list falls back to "WH". It is never empty.
		if (unitTypes.length() == 0) {
			// Neither company nor warehouse is selected.
			unitTypes = "WH";
		}

		// Lower-unit mode: for example, with company only ticked, VISIBLE_UNIT_TYPE becomes
		// "VE;WH", SELECTABLE_UNIT_TYPE becomes "WH", and UNIT_TYPE is cleared.
		if (this.lowerUnitCheck.isSelected()) {
			this.dataSetFilterPanel.setSchema("LOWER");

			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
			this.dataSetFilterPanel.getVariables().put("MODE", "L");
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
					"VE" + ';' + unitTypes);
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
					unitTypes);
		} else {
			this.dataSetFilterPanel.setSchema("NORMAL");

			this.dataSetFilterPanel.getVariables().put("MODE", "O");
			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypes);
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
					null);
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
					null);
		}
	}

	/**
	 * Construct the frame
	 */
	public LocationBstPendingFrame() {
		setBounds(0, 0, 800, 600);

		// A failure while building is only printed, so the frame can still open with part of its
		// components missing.
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;

		pack();
	}

	/**
	 * Component initialization
	 * 
	 * @throws Exception
	 */
	private void buildComponents() throws Exception {
		// Created empty here; prepared loads their rows later.
		this.STK_TYPE = new StorageDataSet();
		this.DOC_TYPE = new StorageDataSet();

		final Column unitCodeColumn = new Column();
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		unitCodeColumn.setVisible(0);

		final Column unitNameColumn = new Column();
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		unitNameColumn.setVisible(0);

		final Column vendeeCodeColumn = new Column();
		vendeeCodeColumn.setModel("VENDEE.VENDEE_CODE");
		vendeeCodeColumn.setVisible(0);

		final Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("LOC_BST_PG.WAREH_ID");

		final Column warehNumColumn = new Column();
		warehNumColumn.setModel("WAREH.WAREH_NUM");

		final Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");

		final Column boxCodeColumn = new Column();
		boxCodeColumn.setModel("LOC_BST_PG.BOX_CODE");

		final Column bxiEnabledColumn = new Column();
		bxiEnabledColumn.setVisible(0);
		bxiEnabledColumn.setModel("LOC_BST.BXI_ENABLED");

		final Column locIdColumn = new Column();
		locIdColumn.setVisible(0);
		locIdColumn.setModel("LOC_BST_PG.LOC_ID");

		final Column locNumColumn = new Column();
		locNumColumn.setModel("WAREH_LOC.LOC_NUM");

		final Column locNameColumn = new Column();
		locNameColumn.setModel("WAREH_LOC.LOC_NAME");
		locNameColumn.setVisible(0);

		final Column stkTypeColumn = new Column();
		stkTypeColumn.setModel("LOC_BST_PG.STK_TYPE");
		stkTypeColumn.setVisible(0);

		// The lookup matches this row's STK_TYPE against CODE in the STK_TYPE storage set and
		// shows the matching DESCRIPTION.
		final Column stkTypeDescColumn = new Column();
		stkTypeDescColumn.setPickList(new PickListDescriptor(this.STK_TYPE,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STK_TYPE" }, "DESCRIPTION", true));
		// Lookup column
		stkTypeDescColumn.setCalcType(3);
		stkTypeDescColumn.setModel("SYS_CODE_DESC.STK_TYPE_DESC");

		final Column qtyColumn = new Column();
		qtyColumn.setModel("LOC_BST_PG.QTY");

		// Sums QTY over every row, since no grouping columns are given. qtySumField binds to this
		// column by the name QTY_SUM, so the name must stay in step with that field.
		final Column qtySumColumn = new Column();
		qtySumColumn.setModel("LOC_BST_PG.QTY");
		qtySumColumn.setVisible(0);
		qtySumColumn.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		// Aggregate column
		qtySumColumn.setCalcType(2);
		qtySumColumn.setColumnName("QTY_SUM");

		final Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("BOX.TTL_QTY");

		// The dataset must have its full column set before it is opened on the next line.
		this.dataSet.setColumns(new Column[] { unitCodeColumn, unitNameColumn,
				vendeeCodeColumn, warehIdColumn, warehNumColumn,
				warehNameColumn, locIdColumn, locNumColumn, locNameColumn,
				boxCodeColumn, stkTypeColumn, stkTypeDescColumn,
				bxiEnabledColumn, qtyColumn, qtySumColumn, ttlQtyColumn });

		this.dataSet.open();

		// Sizes the table in row heights: with a 20-pixel row this gives 800 by 340 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 40, this.listTable.getRowHeight() * 17));

		setTitle(DataModel.getDefault().getCaption("LOC_BST_PG"));

		final GridBagLayout filterModePanelLayout = new GridBagLayout();
		filterModePanelLayout.columnWidths = new int[] { 5, 5, 5 };
		filterModePanelLayout.rowHeights = new int[] { 5, 5 };
		this.filterModePanel.setLayout(filterModePanelLayout);

		this.checkPanel = new JPanel();
		final GridBagLayout checkPanelLayout = new GridBagLayout();
		checkPanelLayout.rowHeights = new int[] { 0, 5, 0 };
		this.checkPanel.setLayout(checkPanelLayout);
		// Check panel layout: company sits at (0,0) and lower unit at (1,0). Monitored and fiscal
		// warehouse sit in grid row 2, because row 1 is the 5-pixel gap set in rowHeights.
		this.filterModePanel.add(this.checkPanel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.companyCheck = new JCheckBox();
		// Company, monitored warehouse and fiscal warehouse use separate listener classes, but
		// every one of them just re-runs applyUnitTypeFilter.
		this.companyCheck
				.addActionListener(new LowerUnitCheckActionListener());
		this.checkPanel.add(this.companyCheck, new GridBagConstraints(0, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Ticked by default, so the first filter setup and the first query both include the
		// company flag.
		this.companyCheck.setSelected(true);
		this.companyCheck
				.setText(DataModel.getDefault().getCaption("COMPANY"));

		this.lowerUnitCheck = new JCheckBox();
		this.lowerUnitCheck
				.addActionListener(new LowerUnitCheckActionListener());
		this.checkPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.lowerUnitCheck.setText(DataModel.getDefault().getCaption(
				"LOWER_UNIT"));

		this.warehouseMonitoredCheck = new JCheckBox();
		this.warehouseMonitoredCheck
				.addActionListener(new WarehouseMoniteredCheckActionListener());
		this.checkPanel.add(this.warehouseMonitoredCheck,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));

		this.fiscalWarehouseCheck = new JCheckBox();
		this.fiscalWarehouseCheck
				.addActionListener(new FiscalWarehouseCheckActionListener());
		this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));
		this.checkPanel.add(this.fiscalWarehouseCheck, new GridBagConstraints(1,
				2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Disable dataset controls
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);

		this.saveButton.setVisible(false);

		this.cancelButton.setVisible(false);

		// Hides the toolbar component that comes right after the refresh button, found by its
		// index.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.refreshButton) + 1)
				.setVisible(false);

		this.spacerPanel = new JPanel();
		this.spacerPanel.setLayout(new BorderLayout());
		// The spacer takes all the vertical weight in row 1, which keeps the check panel pinned to
		// the top.
		this.filterModePanel.add(this.spacerPanel, new GridBagConstraints(1, 1,
				1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.summaryCheck = new JCheckBox();
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		// The check starts unticked and the footer starts hidden. The listener flips the footer's
		// visibility rather than reading the check, so the two must start in the same state to
		// stay matched.
		this.summaryCheck.setSelected(false);
		this.summaryCheck
				.addActionListener(new SummaryCheckActionListener());
		this.mainToolBar.add(this.summaryCheck);
		
		this.listFooterPanel.setVisible(false);

		final GridBagLayout listFooterPanelLayout = new GridBagLayout();

		listFooterPanelLayout.rowHeights = new int[] { 0, 5 };
		listFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 500 };
		this.listFooterPanel.setLayout(listFooterPanelLayout);
		this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		this.qtySumLabel = new JLabel();
		this.qtySumLabel
				.setText(MessageFormat.format(DataModel.getDefault().getLabel(
						"ADD_UP_OF"), DataModel.getDefault().getCaption(
						"LOC_BST_PG.QTY")));
		this.listFooterPanel.add(this.qtySumLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// A read-only display of the QTY_SUM aggregate; it follows the dataset it is bound to.
		this.qtySumField = new JdbTextField();
		this.qtySumField.setEditable(false);
		this.qtySumField.setColumns(12);
		this.qtySumField.setDataSet(this.dataSet);
		this.qtySumField.setColumnName("QTY_SUM");

		this.listFooterPanel.add(this.qtySumField, new GridBagConstraints(2, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = BoxedStock.class;

		// The order matters: prepared reads index 0 as DOC_TYPE and index 1 as STK_TYPE.
		return new RecordSet[] { SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysCodeHelper.getRecordSet("STK_TYPE") };
	}

	/**
	 * Will be called when prepareData() return
	 */
	@Override
	protected void prepared(final Object resultData) throws Exception {
		final RecordSet[] results = (RecordSet[]) resultData;
		DataSetHelper.loadFromRecordSet(this.DOC_TYPE, results[0]);
		DataSetHelper.loadFromRecordSet(this.STK_TYPE, results[1]);

		// Filter "OH" code from STK_TYPE
		this.dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
			@Override
			public void adjust(final DataSet dataSet) {
				Column stkTypeDescColumn = dataSet
						.hasColumn("STK_TYPE$DESC");
				if (stkTypeDescColumn != null) {
					DataSet lookupDataSet = stkTypeDescColumn.getPickList()
							.getPickListDataSet();
					// The loop walks backwards because deleting a row moves the later rows down.
					// Walking forward would skip the row that follows each deleted one.
					for (int i = lookupDataSet.rowCount() - 1; i >= 0; i--) {
						lookupDataSet.goToRow(i);

						if (lookupDataSet.getString("CODE").equals("OH")) {
							lookupDataSet.deleteRow();
						}
					}
				}
			}
		};

		this.dataSetFilterPanel.adjustFilter();

		// Set privileges

		this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
				"LOCATION_BST_PENDING_VIEW");
		this.dataSetFilterPanel.getVariables().put("PRIV_WAREH",
				"LOCATION_BST_PENDING_VIEW");

		// Brings the filter variables in line with the default check state before any box is
		// clicked.
		this.applyUnitTypeFilter();
	}

	@Override
	protected void checkPrivileges() throws Exception {
		final VariantHolder message = new VariantHolder();
		// Only view access depends on the privilege check; insert, modify and delete are always
		// off.
		this.canView = SysUserPaHelper.validate(null,
				"LOCATION_BST_PENDING_VIEW", Global.UNKNOWN_ID, message);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	@Override
	protected Object listEntity(final Object condition) throws Exception {
		// If the user has cleared every box, company is ticked again, so the mask sent below is
		// never zero.
		if (!this.companyCheck.isSelected()
				&& !this.lowerUnitCheck.isSelected()
				&& !this.warehouseMonitoredCheck.isSelected()
				&& !this.fiscalWarehouseCheck.isSelected()) {
			this.companyCheck.setSelected(true);
		}

		// Bit flags: company 1, lower unit 2, monitored warehouse 4, fiscal warehouse 8
		int vendeeOption = 0;
		if (this.companyCheck.isSelected()) {
			vendeeOption |= 1;
		}
		if (this.lowerUnitCheck.isSelected()) {
			vendeeOption |= 2;
		}
		if (this.warehouseMonitoredCheck.isSelected()) {
			vendeeOption |= 4;
		}
		if (this.fiscalWarehouseCheck.isSelected()) {
			vendeeOption |= 8;
		}

		final VariantHolder rsHolder = new VariantHolder();
		// The holder starts with an empty record set, which the remote call fills.
		rsHolder.value = new TransientRecordSet();
		final VariantHolder messageHolder = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession())
				.newStub(BoxedStockPending.class)
				.listLocation(vendeeOption, condition, rsHolder, messageHolder)) {
			// When the remote call returns false, its message is raised as a RemoteException and
			// nothing is returned.
			throw new RemoteException((String) messageHolder.value);
		}

		return rsHolder.value;
	}

	@Override
	protected void prepareConditions() {
		// Attaches pickers to the WAREH_NUM and UNIT_CODE conditions. Several selected records
		// give a String array, and one record gives a single String.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"WAREH_NUM", "UNIT_CODE" }, new ConditionValuePickable() {
			public boolean pick(final ConditionItem ci,
					final VariantHolder<Object> valueHolder) {
				Object value = null;

				if (ci.name.equals("WAREH_NUM")) {
					RecordSet warehouse = null;
					// The warehouse dialog is limited to the OWNER_ID owner from the session
					// environment, to unit type "WH", and to the view privilege.
					if ((warehouse = SysOwnerUnitSelectDialog.select(
									LocationBstPendingFrame.this,
									(BigDecimal) Consumer
											.getDefaultConsumer().getEnv(
													"OWNER_ID"),
									"WH", null, true,
									true, "LOCATION_BST_PENDING_VIEW")) != null) {
						if (warehouse.recordCount() > 1) {
							value = new String[warehouse.recordCount()];
							for (int i = 0; i < warehouse.recordCount(); i++) {
								((String[]) value)[i] = warehouse.getRecord(i)
										.getField("UNIT_NUM").getString();
							}
						} else {
							value = warehouse.getRecord(0).getField("UNIT_NUM")
									.getString();
						}
					}
				} else if (ci.name.equals("UNIT_CODE")) {
					RecordSet units = null;
					if ((units = SysUnitSelectDialog
							.select(LocationBstPendingFrame.this, null, true,
									false)) != null) {
						if (units.recordCount() > 1) {
							value = new String[units.recordCount()];
							for (int i = 0; i < units.recordCount(); i++) {
								((String[]) value)[i] = units.getRecord(i)
										.getField("UNIT_CODE").getString();
							}
						} else {
							value = units.getRecord(0).getField("UNIT_CODE")
									.getString();
						}
					}
				}

				// A dialog that returns null leaves the condition value untouched, and the picker
				// then reports false.
				if (value != null) {
					valueHolder.value = value;
				}

				return value != null;
			}
		});
	}

	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			applyUnitTypeFilter();
		}
	}

	/**
	 * Shows or hides the summary footer that holds the quantity total.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			LocationBstPendingFrame.this.listFooterPanel
					.setVisible(!LocationBstPendingFrame.this.listFooterPanel
							.isVisible());
		}
	}

	private class WarehouseMoniteredCheckActionListener implements
			ActionListener {
		public void actionPerformed(final ActionEvent e) {
			applyUnitTypeFilter();
		}
	}

	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			applyUnitTypeFilter();
		}
	}
}
