/*
 * Shows a read-only list of pending boxed stock rows, with a quantity total that can be shown. The
 * four check boxes decide which owner unit kinds are listed. Their state is turned into
 * filter-panel variables by refreshUnitTypeFilter and into a bit mask by listEntity. The
 * record-set array returned by prepareData is cast back in prepared, which fills the stock-type
 * pick list, changes the filter and sets the first unit-type variables. listEntity then sends the
 * mask and the filter criteria to the remote BoxedStockPending service and returns the record set
 * it fills.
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

/**
 * Insert, modify and delete are switched off in both the constructor and checkPrivileges, and
 * their toolbar buttons are hidden, so the frame only views data.
 */
public class WarehouseBstPendingFrame extends SingleDataSetFrame {
	/**
	 * Starts selected, and listEntity selects it again whenever no box is ticked. It adds "WH" to
	 * the unit types and bit 1 to the mode.
	 */
	private JCheckBox companyCheck;

	/**
	 * Adds no unit type of its own; it switches the filter panel to the LOWER schema and adds bit
	 * 2 to the mode.
	 */
	private JCheckBox lowerUnitCheck;

	/**
	 * Adds "MW" to the unit types and bit 4 to the mode.
	 */
	private JCheckBox warehouseCheck;

	/**
	 * Adds "SW" to the unit types and bit 8 to the mode.
	 */
	private JCheckBox spcWarehouseCheck;

	private JPanel checkPanel;

	private JPanel spacerPanel;

	/**
	 * Source of the stock-type pick list on stk_type_desc; it is loaded from the STK_TYPE codes in
	 * prepared.
	 */
	private StorageDataSet stkTypeDataSet;

	private StorageDataSet docTypeDataSet;
	
	private JCheckBox summaryCheck;

	/**
	 * Flips the footer's visibility instead of reading the box's state. It stays in step only
	 * because the box starts unselected and the footer starts hidden.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}
	
	private JLabel sumLabel;

	/**
	 * Read-only field bound to the QTY_SUM aggregate column, so it shows the total quantity of the
	 * loaded rows.
	 */
	private JdbTextField sumField;
	
	public WarehouseBstPendingFrame() {
		super();
		// The first size is overridden by pack() at the end of the constructor.
		setBounds(0, 0, 800, 600);

		try {
			// A failure here is only printed; the frame is still built, with whatever components
			// were created before the failure.
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
		}

		canInsert = false;
		canModify = false;
		canDelete = false;

		pack();
	}

	private void initUI() throws Exception {
		docTypeDataSet = new StorageDataSet();
		stkTypeDataSet = new StorageDataSet();

		Column col;

		col = new Column();
		col.setModel("SYS_UNIT.UNIT_CODE");
		col.setVisible(0);

		Column unit_code = col;

		col = new Column();
		col.setModel("SYS_UNIT.UNIT_NAME");
		col.setVisible(0);

		Column unit_name = col;

		col = new Column();
		col.setModel("VENDEE.VENDEE_CODE");
		col.setVisible(0);

		Column vendee_code = col;

		col = new Column();
		col.setVisible(0);
		col.setModel("WAREH_BST_PG.WAREH_ID");

		Column wareh_id = col;

		col = new Column();
		col.setModel("WAREH.WAREH_NUM");

		Column wareh_num = col;

		col = new Column();
		col.setModel("WAREH.WAREH_NAME");

		Column wareh_name = col;

		col = new Column();
		col.setModel("WAREH_BST_PG.BOX_CODE");

		Column box_code = col;

		col = new Column();
		col.setVisible(0);
		col.setModel("WAREH_BST.BXI_ENABLED");

		Column bxi_enabled = col;

		col = new Column();
		col.setModel("WAREH_BST_PG.STK_TYPE");
		col.setVisible(0);

		Column stk_type = col;

		// Looks up STK_TYPE against the CODE column of stkTypeDataSet and shows the matching
		// DESCRIPTION text.
		col = new Column();
		col.setPickList(new PickListDescriptor(stkTypeDataSet, 
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STK_TYPE" }, "DESCRIPTION", true));
		col.setCalcType(3);
		col.setModel("SYS_CODE_DESC.STK_TYPE_DESC");

		Column stk_type_desc = col;

		col = new Column();
		col.setModel("WAREH_BST_PG.DOC_TYPE");
		col.setVisible(0);

		Column doc_type = col;

		col = new Column();
		col.setModel("WAREH_BST_PG.DOC_UNIT_ID");
		col.setVisible(0);

		Column doc_unit_id = col;

		col = new Column();
		col.setModel("WAREH_BST_PG.DOC_NUM");
		col.setVisible(0);

		Column doc_num = col;

		col = new Column();
		col.setModel("WAREH_BST_PG.QTY");

		Column qty = col;

		// A second column on the same QTY model. It holds a sum aggregate under the name QTY_SUM,
		// and sumField binds to that name.
		col = new Column();
		col.setModel("WAREH_BST_PG.QTY");
		col.setVisible(0);
		col.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		col.setCalcType(2);
		col.setColumnName("QTY_SUM");

		Column qty_sum = col;

		col = new Column();
		col.setModel("BOX.TTL_QTY");

		Column ttl_qty = col;

		// Every column above must appear here to become part of the data set; hidden ones are
		// still loaded for filtering or linking.
		dataSet.setColumns(new Column[] { unit_code, unit_name, vendee_code,
				wareh_id, wareh_num, wareh_name, box_code, bxi_enabled,
				stk_type, stk_type_desc, doc_type, doc_unit_id, doc_num, qty,
				qty_sum, ttl_qty });

		dataSet.open();
		
		// The size is given in row heights: with a row height of 20 the pane asks for 800 by 340
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 40, listTable.getRowHeight() * 17));

		setTitle(DataModel.getDefault().getCaption("WAREH_BST_PG"));

		GridBagLayout panelLayout;
		panelLayout = new GridBagLayout();
		// The 5-pixel outer columns and the bottom row add margins around checkPanel.
		panelLayout.columnWidths = new int[] { 5, 0, 5 };
		panelLayout.rowHeights = new int[] { 0, 5 };
		filterModePanel.setLayout(panelLayout);

		checkPanel = new JPanel();

		panelLayout = new GridBagLayout();
		checkPanel.setLayout(panelLayout);

		filterModePanel.add(checkPanel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		companyCheck = new JCheckBox();
		// The company box uses the lower-unit listener. All three listener classes do the same
		// thing: rebuild the unit-type filter variables.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());
		checkPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		companyCheck.setSelected(true);
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		checkPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

		warehouseCheck = new JCheckBox();
		warehouseCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
		checkPanel.add(warehouseCheck, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

		spcWarehouseCheck = new JCheckBox();
		spcWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
		spcWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
		checkPanel.add(spcWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));		

		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component that sits right after the refresh button.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

		spacerPanel = new JPanel();
		spacerPanel.setLayout(new BorderLayout());
		// The spacer's vertical weight of 1.0 takes the extra height, which keeps the check-box
		// row at the top.
		filterModePanel.add(spacerPanel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		summaryCheck = new JCheckBox();
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption(
				"INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));		
		summaryCheck.setSelected(false);
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		
		mainToolBar.add(summaryCheck);
		
		// Hidden to match summaryCheck starting unselected; SummaryCheckActionListener relies on
		// this pairing.
		listFooterPanel.setVisible(false);	
		
		panelLayout = new GridBagLayout();
		panelLayout.rowHeights = new int[] { 0, 5 };
		// The 500-pixel last column pads the footer so the sum field does not stretch across the
		// whole width.
		panelLayout.columnWidths = new int[] { 5, 0, 0, 500 };
		listFooterPanel.setLayout(panelLayout);
		listFooterPanel.setBorder(new TitledBorder(
				null, MessageFormat.format(
						DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
				0, 0, null, null));

		sumLabel = new JLabel();
		listFooterPanel.add(sumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		sumLabel.setText(MessageFormat
				.format(DataModel.getDefault().getLabel(
						"ADD_UP_OF"), DataModel.getDefault()
						.getCaption("WAREH_BST_PG.QTY")));

		sumField = new JdbTextField();
		listFooterPanel.add(sumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		sumField.setEditable(false);
		sumField.setColumns(12);
		sumField.setDataSet(dataSet);
		sumField.setColumnName("QTY_SUM");
		

	}

	/**
	 * Returns three record sets: the DOC_TYPE codes, the STK_TYPE codes, and a null third entry
	 * that prepared never reads.
	 */
	protected Object prepareData() throws Exception {
		entityClass = BoxedStock.class;

		return new RecordSet[] { SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysCodeHelper.getRecordSet("STK_TYPE"), null };
	}

	protected void prepared(Object data) throws Exception {

		RecordSet[] myData = (RecordSet[]) data;

		// The array order must match prepareData: index 0 holds the document types and index 1 the
		// stock types.
		DataSetHelper.loadFromRecordSet(docTypeDataSet, myData[0]);
		DataSetHelper.loadFromRecordSet(stkTypeDataSet, myData[1]);
		
		// For the STK_TYPE$DESC filter column, rows whose CODE is "OH" are removed from its pick
		// list. The loop walks backwards so that a deleted row does not shift rows still to be
		// checked.
		dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster(){
			public void adjust(DataSet dataSet){
				Column toAdjust = dataSet.hasColumn("STK_TYPE$DESC");
				if (toAdjust != null) {
					PickListDescriptor pld = toAdjust.getPickList();
					DataSet pickListDataSet = pld.getPickListDataSet();
					for (int i = pickListDataSet.rowCount() - 1; i >= 0 ; i--) {
						pickListDataSet.goToRow(i);
						if (pickListDataSet.getString("CODE").equals("OH")) {
							pickListDataSet.deleteRow();
						}
					}
				}
				
			}
		};
		
		dataSetFilterPanel.adjustFilter();

		// Both privilege variables name the same view privilege that checkPrivileges validates.
		dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
				"WAREHOUSE_BST_PENDING_VIEW");
		dataSetFilterPanel.getVariables().put("PRIV_WAREH",
				"WAREHOUSE_BST_PENDING_VIEW");

		// Sets the first filter variables from the default check-box state, which is company only.
		refreshUnitTypeFilter();
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder baseAuthID = new VariantHolder();
		// canView comes only from this privilege check; the other three rights are always false.
		canView = SysUserPaHelper.validate(null, "WAREHOUSE_BST_PENDING_VIEW",
				Global.UNKNOWN_ID, baseAuthID);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			refreshUnitTypeFilter();
		}
	}

	private class WarehouseMoniteredCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			refreshUnitTypeFilter();
		}
	}
	
	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			refreshUnitTypeFilter();
		}
	}

	/**
	 * Turns the check boxes into filter-panel variables. The owner types are joined with ';' in
	 * company, monitored, fiscal order; for example company plus fiscal gives "WH;SW". With none
	 * of the three ticked, the value falls back to "WH".
	 */
	private void refreshUnitTypeFilter() {
		String ownerUnitTypes = "";

		if (companyCheck.isSelected()) {
			if (ownerUnitTypes.length() > 0)
				ownerUnitTypes += ';';
			ownerUnitTypes += "WH";
		}
		if (warehouseCheck.isSelected()) {
			if (ownerUnitTypes.length() > 0)
				ownerUnitTypes += ';';
			ownerUnitTypes += "MW";
		}
		if (spcWarehouseCheck.isSelected()) {
			if (ownerUnitTypes.length() > 0)
				ownerUnitTypes += ';';
			ownerUnitTypes += "SW";
		}
		if (ownerUnitTypes.length() == 0)
			ownerUnitTypes = "WH";

		// In lower-unit mode, "VE" is put in front of the visible types: company alone gives
		// VISIBLE_UNIT_TYPE "VE;WH" and SELECTABLE_UNIT_TYPE "WH". In normal mode these are
		// cleared and UNIT_TYPE carries the list instead.
		if (lowerUnitCheck.isSelected()) {
			dataSetFilterPanel.setSchema("LOWER");
			
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);

			dataSetFilterPanel.getVariables().put("MODE", "L");

			String predecessorsUnitTypes = "VE";
			predecessorsUnitTypes += ";";
			predecessorsUnitTypes += ownerUnitTypes;

			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
					predecessorsUnitTypes);
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
					ownerUnitTypes);

		} else {
			dataSetFilterPanel.setSchema("NORMAL");

			dataSetFilterPanel.getVariables().put("MODE", "O");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", ownerUnitTypes);

			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
		}
	}

	/**
	 * Builds the mode mask from the boxes and asks the remote service to fill the holder. A true
	 * result returns the filled record set; a false result throws a RemoteException carrying the
	 * returned error text.
	 */
	protected Object listEntity(Object criteria) throws Exception {
		// Ensures at least one box is ticked, so the mode sent is never 0. This changes the
		// visible UI state.
		if (!(companyCheck.isSelected() || lowerUnitCheck.isSelected()
				|| warehouseCheck.isSelected() || spcWarehouseCheck.isSelected()))
			companyCheck.setSelected(true);

		// Bit flags: 1 company, 2 lower units, 4 monitored warehouses, 8 fiscal warehouses
		int mode = 0;

		// Example: company plus monitored warehouses gives 1 | 4 = 5.
		if (companyCheck.isSelected())
			mode |= 1;

		if (lowerUnitCheck.isSelected())
			mode |= 2;

		if (warehouseCheck.isSelected())
			mode |= 4;

		if (spcWarehouseCheck.isSelected())
			mode |= 8;

		VariantHolder dataSet = new VariantHolder();
		// The holder is given an empty TransientRecordSet before the call; a true result returns
		// whatever the call leaves in dataSet.value.
		dataSet.value = new TransientRecordSet();

		VariantHolder errorCause = new VariantHolder();

		if (new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(BoxedStockPending.class).list(mode,
				criteria, dataSet, errorCause))
			return dataSet.value;
		else
			throw new RemoteException((String) errorCause.value);
	}

	/**
	 * Adds pickers for the WAREH_NUM and UNIT_CODE conditions. Picking several records yields a
	 * String array, one record yields a single String, and a null dialog result leaves the
	 * condition value untouched and returns false.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM", "UNIT_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> conditionValue) {
				Object value = null;

				if (conditionItem.name.equals("WAREH_NUM")) {
					// Offers warehouse-type ("WH") owner units under the session's OWNER_ID and
					// the view privilege; each chosen unit's UNIT_NUM becomes the condition value.
					RecordSet warehRS = SysOwnerUnitSelectDialog.select(
							WarehouseBstPendingFrame.this, (BigDecimal) Consumer
									.getDefaultConsumer().getEnv("OWNER_ID"),
							"WH", null, true, true,
							"WAREHOUSE_BST_PENDING_VIEW");

					if (warehRS != null)
						if (warehRS.recordCount() > 1) {
							value = new String[warehRS.recordCount()];
							for (int i = 0; i < warehRS.recordCount(); i++)
								((String[]) value)[i] = warehRS.getRecord(i)
										.getField("UNIT_NUM").getString();

						} else
							value = warehRS.getRecord(0).getField("UNIT_NUM")
									.getString();
				} else if (conditionItem.name.equals("UNIT_CODE")) {
					// The chosen units' UNIT_CODE values become the condition value.
					RecordSet unit = SysUnitSelectDialog.select(
							WarehouseBstPendingFrame.this, null, true, false);

					if (unit != null)
						if (unit.recordCount() > 1) {
							value = new String[unit.recordCount()];
							for (int i = 0; i < unit.recordCount(); i++)
								((String[]) value)[i] = unit.getRecord(i)
										.getField("UNIT_CODE").getString();

						} else
							value = unit.getRecord(0).getField("UNIT_CODE")
									.getString();

				}

				// The condition value is written only when something was picked, so the earlier
				// value is kept otherwise.
				if (value != null)
					conditionValue.value = value;

				if (value != null)
					return true;
				else
					return false;
			}
		});
	}

}
