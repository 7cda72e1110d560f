/*
 * Shows a read-only grid of stock ledger history: opening and closing stock, holdings, unit cost
 * and cost per fiscal year and period, plus the quantities and values received and delivered.
 * buildUi defines the grid columns and two grouping combos. prepareData fetches seven lookup
 * record sets, and prepared loads them into pick-list datasets and combo models by array index.
 * listEntity sends the selected warehouse and product grouping codes, together with the filter
 * condition, to a remote StockLedgerHistory stub. Each combo listener switches which dimension
 * columns are visible, rebuilds the sort list and empties the grid, so a new query is needed after
 * every regrouping.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockLedgerHistory;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Grid, dataset, toolbar buttons, sort list and filter panel used here are not declared in this
 * class and come from SingleDataSetFrame.
 */
@SuppressWarnings("serial")
public class StockLedgerHistoryFrame extends SingleDataSetFrame {
	/**
	 * Filled in prepared from WAREH_GRP_BY codes; its selected code chooses the visible location
	 * columns and is sent under the "WAREHOUSE" key in listEntity.
	 */
	private JComboBox warehGroupCombo;
	/**
	 * Filled in prepared from PROD_GRP_BY codes; its selected code chooses the visible product
	 * columns and is sent under the "PRODUCT" key in listEntity.
	 */
	private JComboBox productGroupCombo;
	private JLabel warehGroupLabel;
	private JLabel productGroupLabel;

	/**
	 * Any exception from buildUi is printed and swallowed, so the frame is still packed even if
	 * only part of the layout was built.
	 */
	public StockLedgerHistoryFrame() {
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();
	}

	/**
	 * Color lookup rows loaded in prepared; both color pick lists read from this one dataset,
	 * keyed by COLOR_ID.
	 */
	private StorageDataSet colorDataSet = new StorageDataSet();

	private StorageDataSet specDataSet = new StorageDataSet();

	/**
	 * SYS_CODE rows of type EDITION; the edition pick list matches their CODE against the row's
	 * EDITION value to show DESCRIPTION.
	 */
	private StorageDataSet editionDataSet = new StorageDataSet();

	/**
	 * Cost group lookup rows loaded in prepared; they give the COST_GRP_NAME column its displayed
	 * names.
	 */
	private StorageDataSet costGroupDataSet = new StorageDataSet();

	private StorageDataSet brandDataSet = new StorageDataSet();

	/**
	 * Each column model is a "TABLE.COLUMN" string; the listeners later look columns up by the
	 * part after the dot, such as WAREH_NUM.
	 */
	private void buildUi() throws Exception {

		// Location and product dimension columns start hidden; the combo listeners turn on only
		// the set that matches the chosen grouping. Year, period, cost group name and amount
		// columns get no visibility call here.
		Column fiscalUnitCodeColumn = new Column();
		fiscalUnitCodeColumn.setVisible(0);
		fiscalUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

		Column fiscalUnitNameColumn = new Column();
		fiscalUnitNameColumn.setVisible(0);
		fiscalUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column fiscalYearColumn = new Column();
		fiscalYearColumn.setModel("STK_COST_H.FSCL_YEAR");

		Column fiscalPeriodColumn = new Column();
		fiscalPeriodColumn.setModel("STK_COST_H.FSCL_PERD");

		Column costGroupIdColumn = new Column();
		costGroupIdColumn.setVisible(0);
		costGroupIdColumn.setModel("COST_GRP.COST_GRP_ID");

		Column costGroupNameColumn = new Column();		
		costGroupNameColumn.setModel("COST_GRP.COST_GRP_NAME");
		// The displayed name comes from costGroupDataSet by matching this row's COST_GRP_ID
		// against the lookup's COST_GRP_ID.
		costGroupNameColumn.setPickList(new PickListDescriptor(costGroupDataSet, new String[] { "COST_GRP_ID" }, new String[] { "COST_GRP_NAME" }, new String[] { "COST_GRP_ID" }, "COST_GRP_NAME", true));
		
		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("WAREH.WAREH_ID");
		
		Column warehNumColumn = new Column();
		warehNumColumn.setVisible(0);
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		
		Column warehNameColumn = new Column();
		warehNameColumn.setVisible(0);
		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");

		Column prodCodeColumn = new Column();
		prodCodeColumn.setVisible(0);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setVisible(0);
		prodNameColumn.setModel("PRODUCT.PROD_NAME");
		
		Column prodCatIdColumn = new Column();
		prodCatIdColumn.setVisible(0);
		prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");

		Column prodCatNameColumn = new Column();
		prodCatNameColumn.setVisible(0);
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
		
		Column brandIdColumn = new Column();
		brandIdColumn.setVisible(0);
		brandIdColumn.setModel("BRAND.BRAND_ID");
		
		Column brandNameColumn = new Column();
		brandNameColumn.setVisible(0);			
		// Shows BRAND_NAME from brandDataSet looked up by this row's BRAND_ID.
		brandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		
		
		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");
		
		Column colorCodeColumn = new Column();
		// Color code and color name both use colorDataSet, each showing a different field for the
		// same COLOR_ID.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		
		Column colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setVisible(0);
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		
		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("SPEC.SPEC_ID");
		
		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		specNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");

		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setVisible(0);
		
		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Here the lookup key CODE is matched against this row's EDITION column rather than a
		// column of the same name.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {"EDITION"}, "DESCRIPTION", true));

		// These amount columns are the names listed in omitConditionItems, so they can be neither
		// filtered nor sorted on.
		Column initStockColumn = new Column();
		initStockColumn.setModel("STK_LEDG_H.INIT_STK");
		
		Column initHoldnColumn = new Column();
		initHoldnColumn.setModel("STK_LEDG_H.INIT_HLDN");
		
		Column initUnitCostColumn = new Column();
		initUnitCostColumn.setModel("STK_COST_H.INIT_UNIT_COST");
		
		Column initCostColumn = new Column();
		initCostColumn.setModel("STK_LEDG_H.INIT_COST");
		
		Column rcvQtyColumn = new Column();
		rcvQtyColumn.setModel("STK_LEDG_H.RCV_QTY");
		
		Column rcvValueColumn = new Column();
		rcvValueColumn.setModel("STK_LEDG_H.RCV_VAL");
		
		Column delivQtyColumn = new Column();
		delivQtyColumn.setModel("STK_LEDG_H.DELIV_QTY");
		
		Column delivValueColumn = new Column();
		delivValueColumn.setModel("STK_LEDG_H.DELIV_VAL");
		
		Column finalStockColumn = new Column();
		finalStockColumn.setModel("STK_LEDG_H.FNL_STK");
		
		Column finalHoldnColumn = new Column();
		finalHoldnColumn.setModel("STK_LEDG_H.FNL_HLDN");
	
		Column finalUnitCostColumn = new Column();
		finalUnitCostColumn.setModel("STK_COST_H.FNL_UNIT_COST");
		
		Column finalCostColumn = new Column();
		finalCostColumn.setModel("STK_LEDG_H.FNL_COST");

		
		// The array order is the column order of the grid; the dataset is opened only after all
		// columns are set.
		dataSet.setColumns(new Column[] { fiscalUnitCodeColumn,fiscalUnitNameColumn,unitCodeColumn,unitNameColumn,costGroupIdColumn,costGroupNameColumn,fiscalYearColumn,fiscalPeriodColumn,
				warehIdColumn,warehNumColumn,warehNameColumn,prodClsIdColumn,prodClsCodeColumn,
				prodIdColumn,prodCodeColumn,prodNameColumn,prodCatIdColumn,prodCatNameColumn,brandIdColumn,brandNameColumn,colorIdColumn,colorCodeColumn,colorNameColumn,specIdColumn,specNameColumn,editionColumn,editionDescColumn,
				initStockColumn,initHoldnColumn,initUnitCostColumn,initCostColumn,rcvQtyColumn,rcvValueColumn,delivQtyColumn,delivValueColumn,finalStockColumn,finalHoldnColumn,
				finalUnitCostColumn,finalCostColumn});
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("STK_COST_LEDG_H"));

		// Size is in row heights: 40 wide by 18 tall, so a 20-pixel row gives an 800 by 360 pane.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 40, listTable.getRowHeight() * 18));

		// Columns 0 and 3 are 5-pixel margins with labels in column 1 and combos in column 2; row
		// 1 is a 5-pixel gap between the two combo rows.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		filterModePanel.setLayout(gridBagLayout);

		warehGroupLabel = new JLabel();
		filterModePanel.add(warehGroupLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Caption for the warehouse grouping is the GROUP_OF label with the WAREH caption filled
		// into its first placeholder.
		warehGroupLabel.setText(MessageFormat.format(
				DataModel.getDefault().getLabel("GROUP_OF"), new Object[] { DataModel
						.getDefault().getCaption("WAREH") }));

		warehGroupCombo = new JComboBox();
		// An eight-character prototype fixes the combo's width regardless of the item texts loaded
		// later.
		warehGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));
		// The listener is attached before any model exists; items are set in prepared.
		warehGroupCombo
				.addItemListener(new WareHouseGroupComboItemListener());
		filterModePanel.add(warehGroupCombo, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		productGroupLabel = new JLabel();
		filterModePanel.add(productGroupLabel, new GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		productGroupLabel.setText(MessageFormat.format(
				DataModel.getDefault().getLabel("GROUP_OF"), new Object[] { DataModel
						.getDefault().getCaption("PRODUCT") }));

		productGroupCombo = new JComboBox();
		productGroupCombo
				.addItemListener(new ProductFilterComboItemListener());
		// Only the combos get horizontal weight 1.0, so extra width goes to them and the labels
		// keep their natural size.
		filterModePanel.add(productGroupCombo, new GridBagConstraints(2, 2, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// Editing buttons are hidden because checkPrivileges never allows insert, modify or
		// delete.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// hide the separator that follows the cancel button
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
	}

	/**
	 * Index order of this array is the contract with prepared, which reads each slot by position.
	 */
	protected Object prepareData() throws Exception {

		RecordSet[] recordSets = new RecordSet[7];

		recordSets[0] = ColorHelper.getRecordSet();
		recordSets[1] = SpecHelper.getRecordSet();
		recordSets[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
		recordSets[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		recordSets[4] = SysCodeHelper.getRecordSet("EDITION");
		recordSets[5] = CostGroupHelper.getRecordSet();
		recordSets[6] = BrandHelper.getRecordSet();

		return recordSets;
	}

	/**
	 * Expects the seven-slot array from prepareData and loads each slot into its dataset or combo.
	 */
	protected void prepared(Object data) {
		RecordSet[] recordSets = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(colorDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, recordSets[1]);

		// Slot 0 is a blank entry, so each record sits one index higher in the combo. If WAREHOUSE
		// is record 2, warehIndex becomes 3. If absent it stays 0 (blank); if repeated, the last
		// match wins.
		Vector warehVectorCb = new Vector();
		warehVectorCb.add(new CodeValue("", ""));
		int warehIndex = 0;

		for (int i = 0; i < recordSets[2].recordCount(); i++) {
			if (recordSets[2].getRecord(i).getField("CODE").getString()
					.equals("WAREHOUSE")) {
				warehIndex = i + 1;
			}
			warehVectorCb.add(new CodeValue(recordSets[2].getRecord(i)
					.getField("CODE").getString(), recordSets[2].getRecord(i)
					.getField("DESCRIPTION").getString()));
		}

		warehGroupCombo.setModel(new DefaultComboBoxModel(warehVectorCb));

		// Same scheme as the warehouse list: blank first entry, and productIndex points one past
		// the PRODUCT record.
		Vector productVectorCb = new Vector();
		productVectorCb.add(new CodeValue("", ""));
		int productIndex = 0;

		for (int i = 0; i < recordSets[3].recordCount(); i++) {
			if (recordSets[3].getRecord(i).getField("CODE").getString()
					.equals("PRODUCT")) {
				productIndex = i + 1;
			}
			productVectorCb.add(new CodeValue(recordSets[3].getRecord(i)
					.getField("CODE").getString(), recordSets[3].getRecord(i)
					.getField("DESCRIPTION").getString()));
		}
		DataSetHelper.loadFromRecordSet(editionDataSet, recordSets[4]);
		productGroupCombo.setModel(new DefaultComboBoxModel(productVectorCb));

		// Selection is set only after both models exist. Where it changes, the listeners apply the
		// matching column visibility; the blank entry falls into their hide-everything branch.
		warehGroupCombo.setSelectedIndex(warehIndex);
		productGroupCombo.setSelectedIndex(productIndex);
		
		// The amount columns are excluded from filter conditions, and the same array is reused so
		// the sort list omits them too. Code calling SortItemsHelper.load with omitSortItems sees
		// these exclusions only after this runs.
		omitConditionItems = new String[] {"INIT_UNIT_COST","INIT_STK","INIT_HLDN","INIT_COST","RCV_QTY","RCV_VAL","DELIV_QTY","DELIV_VAL","FNL_UNIT_COST","FNL_STK","FNL_HLDN","FNL_COST"};

		omitSortItems = omitConditionItems;

		RecordSet costGroupRs = recordSets[5];

		DataSetHelper.loadFromRecordSet(costGroupDataSet, costGroupRs);
		
		DataSetHelper.loadFromRecordSet(brandDataSet, recordSets[6]);

	}

	/**
	 * Viewing is decided by SysUserPaHelper.validate for STOCK_LEDGER_HISTORY_VIEW; insert, modify
	 * and delete are always false.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder validator = new VariantHolder();

		this.canView = 
			SysUserPaHelper.validate(null, "STOCK_LEDGER_HISTORY_VIEW", Global.UNKNOWN_ID, validator);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * Binds selection dialogs to the WAREH_NUM and PROD_CODE conditions, then rebuilds the sort
	 * list from the dataset's columns.
	 */
	protected void prepareConditions() {

		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM","PROD_CODE" }, new ConditionValuePickable() {
			// Sets value and returns true only when a dialog returns records. Several rows give a
			// String array of codes, one row gives a single String; a cancelled dialog leaves
			// value unchanged and returns false.
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {

				RecordSet recs = null;
				Object obj = null;

				if (item.name.equals("WAREH_NUM")) {
					// The warehouse dialog is scoped to the session's OWNER_ID environment value.
					if ((recs = SysOwnerUnitSelectDialog.select(
							StockLedgerHistoryFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"), "WH", null, false, true)) != null) {
						if (recs.recordCount() > 1) {
							obj = new String[recs.recordCount()];
							for (int i = 0; i < recs.recordCount(); i++) {
								((String[]) obj) [i] = recs.getRecord(i).getField(
										"UNIT_NUM").getString();
							}
						} else
							obj = recs.getRecord(0).getField("UNIT_NUM")
									.getString();
					}
				} else if (item.name.equals("PROD_CODE")) {
					if ((recs = ProductSelectDialog
							.select(StockLedgerHistoryFrame.this, null, false, false)) != null) {
						if (recs.recordCount() > 1) {
							obj = new String[recs.recordCount()];
							for (int i = 0; i < recs.recordCount(); i++) {
								((String[]) obj) [i] = recs.getRecord(i).getField(
										"PROD_CODE").getString();
							}
						} else
							obj = recs.getRecord(0).getField("PROD_CODE")
									.getString();
					}
				}

				if (obj != null)
					value.value = obj;

				if (obj != null)
					return true;
				else
					return false;
			}
		});

		// Clearing first keeps reloads from stacking duplicate sort entries.
		sortItems.clear();

		SortItemsHelper.load(sortItems, dataSet, omitSortItems);

		sortListPanel.setItems(sortItems);
	}

	/**
	 * A new remote stub is made on the current session for each call. The grouping codes go in a
	 * map and the server fills xResult or xError.
	 */
	protected Object listEntity(Object condValue) throws Exception {
		VariantHolder xError = new VariantHolder();
		VariantHolder xResult = new VariantHolder();
		// The preset empty record set is replaced when the call succeeds.
		xResult.value = new TransientRecordSet();

		StockLedgerHistory agent = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(StockLedgerHistory.class);

		int listcat = 1;

		// The blank first combo entry sends an empty string as its code.
		String warehouseCode = ((CodeValue) warehGroupCombo.getSelectedItem()).code.toString();
		String productCode = ((CodeValue) productGroupCombo.getSelectedItem()).code.toString();

		HashMap groupMap = new HashMap();

		groupMap.put("WAREHOUSE", warehouseCode);
		groupMap.put("PRODUCT", productCode);

		// On failure the server's message in xError becomes a RemoteException, which the caller
		// receives instead of a result.
		if (agent.list(groupMap, condValue, xResult, xError))
			return xResult.value;
		else
			throw new RemoteException((String) xError.value);
	}

	/**
	 * Shows the location columns that match the warehouse grouping code and clears the grid.
	 */
	private class WareHouseGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			String groupCode = ((CodeValue) warehGroupCombo.getSelectedItem()).code
					.toString();

			// Each known code shows one pair of location columns and hides the other two pairs;
			// any other code, including the blank entry, hides all six.
			if (groupCode.equals("WAREHOUSE")) {
				dataSet.getColumn("WAREH_NUM").setVisible(1);
				dataSet.getColumn("WAREH_NAME").setVisible(1);
				dataSet.getColumn("UNIT_CODE").setVisible(0);
				dataSet.getColumn("UNIT_NAME").setVisible(0);
				dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
				dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
			} else if (groupCode.equals("WAREH_OWNER")) {
				dataSet.getColumn("UNIT_CODE").setVisible(1);
				dataSet.getColumn("UNIT_NAME").setVisible(1);
				dataSet.getColumn("WAREH_NUM").setVisible(0);
				dataSet.getColumn("WAREH_NAME").setVisible(0);
				dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
				dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
			} else if (groupCode.equals("FISCAL_UNIT")) {
				dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
				dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
				dataSet.getColumn("UNIT_CODE").setVisible(0);
				dataSet.getColumn("UNIT_NAME").setVisible(0);
				dataSet.getColumn("WAREH_NUM").setVisible(0);
				dataSet.getColumn("WAREH_NAME").setVisible(0);
			} else {
				dataSet.getColumn("UNIT_CODE").setVisible(0);
				dataSet.getColumn("UNIT_NAME").setVisible(0);
				dataSet.getColumn("WAREH_NUM").setVisible(0);
				dataSet.getColumn("WAREH_NAME").setVisible(0);
				dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
				dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
			}

			// Visibility changed, so the sort list is rebuilt from the dataset's current columns.
			sortItems.clear();

			SortItemsHelper.load(sortItems, dataSet, omitSortItems);

			sortListPanel.setItems(sortItems);

			// The table is detached, emptied and reattached so the grid redraws with the new
			// columns; old rows are dropped because they were grouped the old way.
			listTable.setDataSet(null);
			dataSet.empty();
			listTable.setDataSet(dataSet);
		}
	}

	/**
	 * Shows the product columns that match the product grouping code and clears the grid.
	 */
	private class ProductFilterComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			String groupCode = ((CodeValue) productGroupCombo.getSelectedItem()).code
					.toString();

			// EDITION and EDITION_DESC are hidden in every branch of this listener, so
			// EDITION_DESC, visible when built, disappears after any change here.
			if (groupCode.equals("PRODUCT")) {
				dataSet.getColumn("PROD_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
				
			} else if (groupCode.equals("PROD_CLS")) {
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
			} else if (groupCode.startsWith("PROD_CAT")) {
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
			} else if (groupCode.equals("PROD_COLOR")) {
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
			} else if (groupCode.equals("PROD_SPEC")) {
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("SPEC_NAME").setVisible(1);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
			} else if(groupCode.equals("BRAND")) {
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
			}  else {
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("EDITION").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
			}

			// Rebuilt after the visibility change, as in the warehouse listener.
			sortItems.clear();

			SortItemsHelper.load(sortItems, dataSet, omitSortItems);

			sortListPanel.setItems(sortItems);

			// Rows are cleared the same way as in the warehouse listener, so a new query is
			// needed.
			listTable.setDataSet(null);
			dataSet.empty();
			listTable.setDataSet(dataSet);

		}
	}

}
