/*
 * Shows a read-only list of bill-of-materials calculation rows for the MaterialBOM entity, keyed
 * by MTRL_CODE. The constructor builds the column layout once. prepareData then fetches two
 * system-code record sets, and prepared loads them into the two storage data sets behind the
 * description pick lists. Editing is blocked twice: the new, save, cancel and delete toolbar
 * controls are hidden, and checkPrivileges denies insert, modify and delete.
 */
package com.jalratro.crosslink.material.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.document.intf.MaterialBOM;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;

public class MaterialBOMFrame extends SingleDataSetFrame {
	/**
	 * Holds the BOM_QTY_BASE system codes read by the BOM_QTY_BASE_DESC pick list; it stays empty
	 * until prepared loads it.
	 */
	private StorageDataSet bomQtyBaseSet;

	/**
	 * Holds the MTRL_SRC system codes read by the MTRL_SRC_DESC pick list; it stays empty until
	 * prepared loads it.
	 */
	private StorageDataSet mtrlSrcSet;

	public MaterialBOMFrame() {
		setBounds(0, 0, 500, 375);

		initColumns();

		pack();
	}

	private void initColumns() {
		// Both lookup sets must exist before the pick-list descriptors below are built, because
		// each descriptor keeps a reference to its set while the rows arrive only later.
		mtrlSrcSet = new StorageDataSet();
		bomQtyBaseSet = new StorageDataSet();

		Column column_UNIT_ID = new Column();
		column_UNIT_ID.setModel("BOM.UNIT_ID");
		column_UNIT_ID.setVisible(0);

		Column column_BOM_ID = new Column();
		column_BOM_ID.setModel("BOM.BOM_ID");
		column_BOM_ID.setWidth(8);
		column_BOM_ID.setVisible(0);

		Column column_BOM_NUM = new Column();
		column_BOM_NUM.setModel("BOM.BOM_NUM");

		Column column_BOM_DESC = new Column();
		column_BOM_DESC.setModel("BOM.DESCRIPTION");

		Column column_MTRL_ID = new Column();
		column_MTRL_ID.setModel("BOM_CALC.MTRL_ID");
		column_MTRL_ID.setVisible(0);

		Column column_MTRL_CODE = new Column();
		column_MTRL_CODE.setModel("MTRL.MTRL_CODE");

		Column column_MTRL_NAME = new Column();
		column_MTRL_NAME.setModel("MTRL.MTRL_NAME");

		Column column_MTRL_SRC = new Column();
		column_MTRL_SRC.setModel("BOM_CALC.MTRL_SRC");
		column_MTRL_SRC.setVisible(0);

		Column column_MTRL_SRC_DESC = new Column();
		column_MTRL_SRC_DESC.setModel("SYS_CODE_DESC.MTRL_SRC_DESC");
		column_MTRL_SRC_DESC.setColumnName("MTRL_SRC_DESC");
		// Displays the DESCRIPTION of the mtrlSrcSet row whose CODE equals this row's MTRL_SRC.
		column_MTRL_SRC_DESC.setPickList(new PickListDescriptor(mtrlSrcSet, 
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"MTRL_SRC"}, 
				"DESCRIPTION", true));

		Column column_FLTR_COND = new Column();
		column_FLTR_COND.setModel("BOM_DTL.FLTR_COND");

		Column column_BOM_QTY_BASE = new Column();
		column_BOM_QTY_BASE.setModel("BOM_DTL.BOM_QTY_BASE");
		column_BOM_QTY_BASE.setVisible(0);

		Column column_BOM_QTY_BASE_DESC = new Column();
		// Same lookup against bomQtyBaseSet, matching CODE to BOM_QTY_BASE; here the model is set
		// after the pick list, the reverse of the MTRL_SRC column.
		column_BOM_QTY_BASE_DESC.setPickList(new PickListDescriptor(bomQtyBaseSet, 
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BOM_QTY_BASE"}, 
				"DESCRIPTION", true));
		column_BOM_QTY_BASE_DESC.setModel("SYS_CODE_DESC.BOM_QTY_BASE_DESC");

		Column column_MIN_BASE = new Column();
		column_MIN_BASE.setModel("BOM_DTL.MIN_BASE");

		Column column_MAX_BASE = new Column();
		column_MAX_BASE.setModel("BOM_DTL.MAX_BASE");

		Column column_COMP_QTY = new Column();
		column_COMP_QTY.setModel("BOM_CALC.COMP_QTY");

		Column column_REQD_QTY = new Column();
		column_REQD_QTY.setModel("BOM_CALC.REQD_QTY");

		dataSet.setColumns(new Column[] {
				column_UNIT_ID, 
				column_BOM_ID, 
				column_BOM_NUM, 
				column_BOM_DESC, 
				column_MTRL_ID, 
				column_MTRL_CODE, 
				column_MTRL_NAME, 
				column_MTRL_SRC, 
				column_MTRL_SRC_DESC, 
				column_FLTR_COND, 
				column_BOM_QTY_BASE, 
				column_BOM_QTY_BASE_DESC, 
				column_MIN_BASE, 
				column_MAX_BASE, 
				column_COMP_QTY, 
				column_REQD_QTY, 
				});

		setTitle(DataModel.getDefault().getCaption("MATERIAL_BOM"));
		// The list area is sized in row heights, 35 wide by 15 tall, so it scales with the table's
		// row height.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 35, listTable.getRowHeight() * 15));

		newButton
				.setVisible(false);
		saveButton
				.setVisible(false);
		cancelButton
				.setVisible(false);

		// Also hides the toolbar component that directly follows the cancel button, found by the
		// cancel button's index plus one.
		mainToolBar.getComponentAtIndex((mainToolBar.getComponentIndex(cancelButton) + 1))
				.setVisible(false);
		deleteButton
				.setVisible(false);
	}

	protected Object prepareData() throws Exception {
		entityClass = MaterialBOM.class;
		keyColumns = new String[] {"MTRL_CODE"};

		// prepared relies on this order: index 0 is MTRL_SRC and index 1 is BOM_QTY_BASE.
		return new RecordSet[] {SysCodeHelper.getRecordSet("MTRL_SRC"), 
				SysCodeHelper.getRecordSet("BOM_QTY_BASE")};
	}

	protected void prepared(Object o) {
		RecordSet[] recordSets = (RecordSet[]) o;

		// Loads into the same set objects the pick lists were built with, so descriptions resolve
		// without rebuilding the columns.
		DataSetHelper.loadFromRecordSet(mtrlSrcSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(bomQtyBaseSet, recordSets[1]);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder expiredHolder = new VariantHolder();

		// Only the view right is checked against the user's permissions; the other three flags are
		// fixed to false whatever the user holds.
		canView = SysUserPaHelper.validate(null,
				"MATERIAL_BOM_VIEW", Global.UNKNOWN_ID, expiredHolder);

		canInsert = false;
		canModify = false;
		canDelete = false;
	}
}
