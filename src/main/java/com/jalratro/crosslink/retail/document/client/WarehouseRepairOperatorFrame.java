/*
 * Swing list frame that maintains the pairs of warehouse and repair operation code. prepareData
 * fetches the RPO_OP code list, and prepared loads it into codeDataSet, which backs the
 * description pick list. A warehouse number is entered either through the unit selection dialog in
 * customEdit or by typing it, and the change listener then copies the unit's id and name into the
 * row. selectedUnit carries a dialog pick into the next validate call, so no second lookup is
 * made. validateData rejects a row whose warehouse number or operation code is empty.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.document.intf.WarehouseRepairOperator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class WarehouseRepairOperatorFrame extends SingleDataSetFrame {  
	/**
	 * Holds the CODE/DESCRIPTION rows for RPO_OP; the pick list captures this instance and
	 * prepared fills it later.
	 */
	private StorageDataSet codeDataSet;

	/**
	 * Exceptions from initView are only printed, so pack still runs on a partly built frame.
	 */
	public WarehouseRepairOperatorFrame() {
		super();
		try {
			this.initView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.pack();
	}

	private void initView() throws Exception {
		// Must exist before the pick list descriptor below references it.
		codeDataSet = new StorageDataSet();
		
		Column warehIdColumn = new Column();
		warehIdColumn.setModel("WAREH_ROP.WAREH_ID");
		// Hidden key; the change listener sets it from the selected unit's UNIT_ID.
		warehIdColumn.setVisible(0);

		Column warehNumColumn = new Column();
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		// Custom editing lets the grid open the selection dialog through customEdit; typed values
		// still pass through the change listener.
		warehNumColumn.setCustomEditable(true);
		warehNumColumn.addColumnChangeListener(new DataSetWarehNumColumnChangeListener());
		warehNumColumn.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
		warehNumColumn.setHeaderForeground(SystemColor.activeCaption);

		Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		// Read-only because its value comes only from the looked-up unit.
		warehNameColumn.setEditable(false);
		
		Column rpoOpColumn = new Column();
		rpoOpColumn.setModel("WAREH_ROP.RPO_OP");
		rpoOpColumn.setVisible(0);
		
		Column rpoOpDescColumn = new Column();
		rpoOpDescColumn.setHeaderForeground(SystemColor.activeCaption);
		rpoOpDescColumn.setModel("SYS_CODE_DESC.RPO_OP_DESC");
		// Matches codeDataSet.CODE to RPO_OP and shows DESCRIPTION, so choosing a description
		// writes its code into the hidden RPO_OP column.
		rpoOpDescColumn.setPickList(new PickListDescriptor(
		        codeDataSet,
		        new String[] {"CODE"},
		        new String[] {"DESCRIPTION"},
		        new String[] {"RPO_OP"},
		        "DESCRIPTION",
		        true));

		dataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
				warehNameColumn, rpoOpColumn, rpoOpDescColumn });
		
		setTitle(DataModel.getDefault().getCaption("WAREH_ROP"));

		// Size is 30 row heights wide by 15 tall; for example, a 20-pixel row gives 600 by 300
		// pixels.
		listTable.setPreferredScrollableViewportSize(new java.awt.Dimension(
				listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
	}

	protected Object prepareData() throws Exception {
		this.entityClass = WarehouseRepairOperator.class;
		this.keyColumns = new String[] { "WAREH_ID" };
		// A warehouse may hold several operations, but each pair only once.
		this.uniqueColumns = new String[] { "WAREH_ID", "RPO_OP" };

		// 预先读取所需数据
		return new RecordSet[] {
				SysCodeHelper.getRecordSet("RPO_OP") };
	}

	protected void prepared(Object result) throws Exception {
		// data[0] is the RPO_OP record set, in the order prepareData built the array.
		Object[] data = (Object[]) result;

		// 装入代码数据
		DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) data[0]);
	}
	
	protected void checkPrivileges() throws Exception {
		// One message holder is shared by all four checks, so it keeps whatever the last call left
		// in it.
		VariantHolder m = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "WAREHOUSE_REPAIR_OPERATOR_VIEW", Global.UNKNOWN_ID, m) ;
		canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_REPAIR_OPERATOR_ADD", Global.UNKNOWN_ID, m) ;
		canModify = SysUserPaHelper.validate(null, "WAREHOUSE_REPAIR_OPERATOR_MODIFY", Global.UNKNOWN_ID, m) ;
		canDelete = SysUserPaHelper.validate(null, "WAREHOUSE_REPAIR_OPERATOR_DELETE", Global.UNKNOWN_ID, m) ;
	}  
	
	protected void validateData(ReadWriteRow data, ReadRow changes)
	throws Exception {
		// The warehouse is checked first, so when both fields are empty only the warehouse is
		// reported.
		if (data.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(data.getColumn("WAREH_NUM"), listTable);
		}
		
		if (data.getString("RPO_OP").length() == 0) {
			throw new ColumnRequiredException(data.getColumn("RPO_OP"), listTable);
		}
	}
	
	private class DataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

		/**
		 * Lists the owner's units of type "WH"; on a pick it stores the first record in
		 * selectedUnit and returns its UNIT_NUM, and on cancel it returns null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet records;
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			
			if ((records = SysOwnerUnitSelectDialog.select(
					WarehouseRepairOperatorFrame.this,
					ownerId, 
					"WH",
					null,
					false,
					true)) != null) {
				selectedUnit = records.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(selectedUnit.getField("UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Shared by both listeners: set by customEdit or by a lookup, then cleared by validate once
	 * the id and name are copied.
	 */
	private Record selectedUnit = null;

	private class DataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
		throws Exception {
			// On existing rows the typed value is replaced with the stored number, so the
			// warehouse cannot change after insert.
			if (!dataSet.isEditingNewRow()) {
				newValue.setString(dataSet.getString("WAREH_NUM"));
			} else{
				// Clearing the number also nulls the id and the name.
				if (newValue.getString().length() == 0) {
					newValue.setNull(Variant.ASSIGNED_NULL);
					dataSet.setAssignedNull("WAREH_ID");
					dataSet.setAssignedNull("WAREH_NAME");
				} else {
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					// A lookup runs only when no pick is pending or the typed number differs; for
					// example, after picking W01 and typing W02, the lookup is made for W02.
					if (selectedUnit == null || 
							!selectedUnit.getField("UNIT_NUM").getString().equals(newValue.getString())) {
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

						try {
							if (!SysUnitHelper.get(
									ownerId,
									newValue.toString(),
									"WH",
									true,
									WarehouseRepairOperatorFrame.this,
									records, 
									message)) {
								// A false result becomes an exception with the server message,
								// which is rewrapped below as an INVALID_VALUE error on this
								// column.
								throw new Exception((String) message.value);
							}
							selectedUnit = ((RecordSet) records.value).getRecord(0);
							newValue.setString(selectedUnit.getField("UNIT_NUM").getString());
						} catch (Exception ex) {
							throw new DataAwareException(
									DataAwareException.INVALID_VALUE,
									ex.getMessage(),
									column,
									listTable);
						}
					}
					dataSet.setBigDecimal("WAREH_ID", selectedUnit.getField("UNIT_ID").getNumber());
					dataSet.setString("WAREH_NAME", selectedUnit.getField("UNIT_NAME").getString());
					// Reset so that a later edit cannot reuse this unit.
					selectedUnit = null;
				}
			}
		}
	}
}
