/*
 * Edits the rows that link a warehouse unit to a partner unit, in one list-bound dataset keyed by
 * WAREH_ID and PTNR_ID. The warehouse and partner number columns can be typed or picked from the
 * owner's unit selection dialog. A change listener on each number column resolves the number to a
 * unit record and copies the unit's ID and name into the hidden ID column and the read-only name
 * column. A dialog pick is stored in a field so the validation that follows can use it without a
 * second lookup, and validation then clears that field. Before a row is saved, both numbers must
 * be present, and a blank MTR_WAREH_NUM is filled from WAREH_NUM.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.WarehouseMonitor;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class WarehouseMonitorFrame extends SingleDataSetFrame {

	/**
	 * Unit record from the last warehouse dialog pick or lookup; the custom edit listener fills it
	 * and the change listener uses it, then sets it back to null once its values are in the row.
	 */
	private Record warehouseUnit = null;

	/**
	 * Same role as warehouseUnit, but for the partner column and its "PT" units.
	 */
	private Record partnerUnit = null;

	/**
	 * Resolves the partner number typed or picked into PTNR_ID and PTNR_NAME, and rewrites the
	 * cell with the number as stored on the unit.
	 */
	private class DataSetPartnerNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// Blank input becomes an assigned null and clears the ID and name, so no stale partner
			// stays on the row.
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PTNR_ID");
				dataSet.setAssignedNull("PTNR_NAME");
			} else {
				VariantHolder valueHolder = new VariantHolder();
				valueHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();

				// A lookup runs only when there is no cached record or its UNIT_NUM differs from
				// the cell. For example, a dialog pick of unit "P01" returns "P01", which matches,
				// so no server call is made.
				if (partnerUnit == null
						|| !partnerUnit.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");

					try {
						// Looks up the owner's "PT" unit with this number; on success the first
						// record of the returned set is kept.
						if (SysUnitHelper.get(ownerId, variant.toString(),
								"PT", true, WarehouseMonitorFrame.this,
								valueHolder, errorHolder)) {
							partnerUnit = ((RecordSet) valueHolder.value)
									.getRecord(0);
							variant.setString(partnerUnit.getField("UNIT_NUM")
									.getString());
						} else {
							// The failure text is thrown and then caught just below, so that every
							// lookup error reaches the user as a DataAwareException with code 1004
							// tied to this column in listTable.
							throw new Exception((String) errorHolder.value);
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, listTable);
					}
				}

				dataSet.setBigDecimal("PTNR_ID", partnerUnit.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("PTNR_NAME", partnerUnit.getField("UNIT_NAME")
						.getString());

				// Cleared so the next validation, on any row, starts from a fresh pick or lookup
				// instead of an old record.
				partnerUnit = null;
			}
		}
	}

	/**
	 * Opens the owner's unit dialog restricted to "PT" units, caches the first selected record for
	 * validate and returns its number; returns null when the dialog returns null.
	 */
	private class DataSetPartnerNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedPartnerUnits;
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			if ((selectedPartnerUnits = SysOwnerUnitSelectDialog.select(
					WarehouseMonitorFrame.this, ownerId, "PT", null, false,
					true)) != null) {
				partnerUnit = selectedPartnerUnits.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(partnerUnit.getField("UNIT_NUM").getString());

				return variant;
			}
			return null;
		}
	}

	/**
	 * Works like the partner listener, using "WH" units and the WAREH_ID and WAREH_NAME columns.
	 */
	private class DataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// On a row that already exists, the cell is forced back to the stored WAREH_NUM, so
			// the warehouse part of the key can only be set on new rows.
			if (!dataSet.isEditingNewRow()) {
				variant.setString(dataSet.getString("WAREH_NUM"));

				return;
			}

			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				VariantHolder valueHolder = new VariantHolder();
				valueHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();

				if (warehouseUnit == null
						|| !warehouseUnit.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");

					try {
						if (SysUnitHelper.get(ownerId, variant.toString(),
								"WH", true, WarehouseMonitorFrame.this,
								valueHolder, errorHolder)) {
							warehouseUnit = ((RecordSet) valueHolder.value)
									.getRecord(0);
							variant.setString(warehouseUnit.getField(
									"UNIT_NUM").getString());
						} else {
							throw new Exception((String) errorHolder.value);
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, listTable);
					}
				}

				dataSet.setBigDecimal("WAREH_ID", warehouseUnit.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehouseUnit.getField(
						"UNIT_NAME").getString());

				// Cleared for the same reason as partnerUnit after a partner validation.
				warehouseUnit = null;
			}
		}
	}

	private class DataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Same flow as the partner dialog listener, restricted to "WH" units.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedWarehUnits;
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			if ((selectedWarehUnits = SysOwnerUnitSelectDialog.select(
					WarehouseMonitorFrame.this, ownerId, "WH", null, false,
					true)) != null) {
				warehouseUnit = selectedWarehUnits.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant
						.setString(warehouseUnit.getField("UNIT_NUM")
								.getString());

				return variant;
			}
			return null;
		}
	}

	/**
	 * A failure in jbInit is only printed; the frame is still packed and returned.
	 */
	public WarehouseMonitorFrame() {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();
	}

	/**
	 * Hidden ID columns carry the key values, the number columns take typed or dialog input
	 * through the listeners above, and the name columns are read-only and filled by those
	 * listeners.
	 */
	private void jbInit() throws Exception {
		Column dataSetWarehIdColumn = new Column();
		dataSetWarehIdColumn.setModel("WAREH_MTR.WAREH_ID");
		dataSetWarehIdColumn.setVisible(0);
		Column dataSetWarehNumColumn = new Column();
		dataSetWarehNumColumn.setModel("WAREH.WAREH_NUM");
		dataSetWarehNumColumn.setCustomEditable(true);
		dataSetWarehNumColumn
				.addColumnChangeListener(new DataSetWarehNumColumnChangeListener());
		dataSetWarehNumColumn
				.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
		dataSetWarehNumColumn.setHeaderForeground(SystemColor.activeCaption);
		Column dataSetWarehNameColumn = new Column();
		dataSetWarehNameColumn.setModel("WAREH.WAREH_NAME");
		dataSetWarehNameColumn.setEditable(false);
		Column dataSetPtnrIdColumn = new Column();
		dataSetPtnrIdColumn.setModel("WAREH_MTR.PTNR_ID");
		dataSetPtnrIdColumn.setVisible(0);
		Column dataSetPtnrNumColumn = new Column();
		dataSetPtnrNumColumn.setModel("PARTNER.PTNR_NUM");
		dataSetPtnrNumColumn
				.addColumnChangeListener(new DataSetPartnerNumColumnChangeListener());
		dataSetPtnrNumColumn
				.addColumnCustomEditListener(new DataSetPartnerNumColumnCustomEditListener());
		dataSetPtnrNumColumn.setCustomEditable(true);
		Column dataSetPtnrNameColumn = new Column();
		dataSetPtnrNameColumn.setModel("PARTNER.PTNR_NAME");
		dataSetPtnrNameColumn.setEditable(false);
		dataSet.setColumns(new Column[] {dataSetWarehIdColumn,
				dataSetWarehNumColumn, dataSetWarehNameColumn,
				dataSetPtnrIdColumn, dataSetPtnrNumColumn, dataSetPtnrNameColumn});

		// MTR_WAREH_NUM has no listener; validateData fills it when it is left blank.
		Column dataSetMtrWarehNumColumn = new Column();
		dataSetMtrWarehNumColumn.setModel("MTR_WAREH.MTR_WAREH_NUM");
		dataSet.setColumns(new Column[] {dataSetWarehIdColumn,
				dataSetWarehNumColumn, dataSetWarehNameColumn,
				dataSetPtnrIdColumn, dataSetPtnrNumColumn, dataSetPtnrNameColumn,
				dataSetMtrWarehNumColumn});

		setTitle(DataModel.getDefault().getCaption("WAREH_MTR"));

		// The viewport is 30 row heights wide and 15 tall; a row height of 16 gives 480 by 240
		// pixels.
		listTable.setPreferredScrollableViewportSize(new Dimension(listTable
				.getRowHeight() * 30, listTable.getRowHeight() * 15));
	}

	/**
	 * The key pair matches the ID columns the listeners fill; null is returned because no lookup
	 * data is loaded.
	 */
	protected Object prepareData() {
		entityClass = WarehouseMonitor.class;

		keyColumns = new String[] {"WAREH_ID", "PTNR_ID"};

		return null;
	}

	/**
	 * Each permission flag comes from its own WAREHOUSE_MONITOR_ privilege, checked with
	 * Global.UNKNOWN_ID.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "WAREHOUSE_MONITOR_VIEW",
				Global.UNKNOWN_ID, errorHolder);
		canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MONITOR_ADD",
				Global.UNKNOWN_ID, errorHolder);
		canModify = SysUserPaHelper.validate(null, "WAREHOUSE_MONITOR_MODIFY",
				Global.UNKNOWN_ID, errorHolder);
		canDelete = SysUserPaHelper.validate(null, "WAREHOUSE_MONITOR_DELETE",
				Global.UNKNOWN_ID, errorHolder);
	}

	/**
	 * Runs on the row being saved; either missing number stops the save with a
	 * ColumnRequiredException that points at that column.
	 */
	protected void validateData(ReadWriteRow editingRow,
			ReadRow previousEditingRow) throws Exception {
		if (editingRow.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(editingRow.getColumn("WAREH_NUM"),
					listTable);
		}
		if (editingRow.getString("PTNR_NUM").length() == 0) {
			throw new ColumnRequiredException(editingRow.getColumn("PTNR_NUM"),
					listTable);
		}

		// For example, WAREH_NUM "W10" with a blank MTR_WAREH_NUM saves MTR_WAREH_NUM as "W10".
		if (editingRow.getString("MTR_WAREH_NUM").length() == 0) {
			editingRow.setString("MTR_WAREH_NUM", editingRow
					.getString("WAREH_NUM"));
		}
	}
}
