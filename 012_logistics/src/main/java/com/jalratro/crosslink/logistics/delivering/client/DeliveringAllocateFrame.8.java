package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class DeliveringAllocateFrame extends FunctionFrame {
	private boolean modified = false;

	private boolean allocateMode = false;

	private boolean updating = false;

	private boolean importing = false;

	private JdbTextField warehNumField;

	private JButton actionButton;

	private JButton actionButton2;

	private JCheckBox autoAllocCheckBox;

	private JCheckBox destinationSpreadCheckBox;

	private JdbTable allocTable;

	private JdbTable resultTable;

	private Record headRecord = null;

	private Record cachedUnitRecord = null;

	private Record assignRecord = null;

	private RecordSet loadedRecords = null;

	private DataSetFilterPanel filterPanel2;

	private JComboBox typeComboBox;

	private Record bxiInputRecord = null;

	private Record colorRecord = null;

	private StorageDataSet allocDataSet;

	private StorageDataSet detailDataSet;

	private StorageDataSet destinationDataSet;

	private StorageDataSet allocDataSet2;

	private TdDataSet clsColorDataSet;

	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	private String warehNum = null;

	private class DlpDtlDataSetEditListener extends EditAdapter {
		public void adding(DataSet source, ReadWriteRow newRow) {
			validateDetail(source, newRow);
		}

		public void updating(DataSet source, ReadWriteRow newRow, ReadRow oldRow) {
			validateDetail(source, newRow);
		}

		public void modifying(DataSet source) throws Exception {
			if (updating)
				return;

			if (!modified) {
				modified = true;

				updateControlStates();
			}
		}

		@Override
		public void deleting(DataSet source) {
			if (updating)
				return;

			// Automatic allocation is switched off through the check box itself, so its own action
			// handler runs just as if the user had clicked it.
			if (autoAllocCheckBox.isSelected())
				autoAllocCheckBox.doClick();

			// Set before deleting result rows so that the listeners on those rows do not react to
			// deletes made from here.
			updating = true;

			try {
				DataRow keyRow;

				// With destination spread, result rows are keyed by product class, color and
				// edition. Otherwise they are keyed by product.
				if (destinationSpreadCheckBox.isSelected()) {
					keyRow = new DataRow(clsColorDataSet, new String[] {
							"PROD_CLS_ID", "COLOR_ID", "EDITION" });

					keyRow
							.setBigDecimal("PROD_CLS_ID", source
									.getBigDecimal("PROD_CLS_ID"));

					keyRow.setBigDecimal("COLOR_ID", source
							.getBigDecimal("COLOR_ID"));

					keyRow.setString("EDITION", source.getString("EDITION"));
				}

				else {
					keyRow = new DataRow(allocDataSet2, "PROD_ID");

					keyRow.setBigDecimal("PROD_ID", source
							.getBigDecimal("PROD_ID"));
				}

				// Remove every result row that belongs to the deleted detail row
				while (resultTable.getDataSet().locate(keyRow, 32))
					resultTable.getDataSet().deleteRow();
			}

			finally {
				updating = false;
			}
		}
	}

	private class DlpDtlAllocDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Rows are hidden only while automatic allocation is on and the second filter panel
			// rejects them. With the box off, every row is shown.
			if (autoAllocCheckBox.isSelected() && !filterPanel2.match(row))
				response.ignore();
			else
				response.add();
		}
	}

	private class DlpDtlDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			// Any edit to the detail rows marks the frame modified and leaves allocate mode,
			// because earlier allocation results no longer match the details. Changes made by the
			// frame itself while updating is set are ignored.
			if (updating)
				return;

			modified = true;

			allocateMode = false;

			updateControlStates();
		}
	}

	private class DlpDtlAllocDataSetDataChangeListener extends
			DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			if (updating)
				return;

			modified = true;

			updateControlStates();
		}
	}

	private class DlpDtlAssisDataSetEditListener extends EditAdapter {
		public void deleted(DataSet source) {
			if (updating)
				return;

			modified = true;

			updateControlStates();
		}
	}

	private class DlpDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet source, Column column, Variant newValue) {
			// An empty warehouse number becomes null and also clears the warehouse id and name, so
			// no stale warehouse stays on the row.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				source.setAssignedNull("WAREH_ID");

				source.setAssignedNull("WAREH_NAME");
			}

			else {
				// A record picked in the dialog is reused only if its number equals the typed
				// text. Otherwise the warehouse is looked up again, and a failed lookup surfaces
				// as an error on the field.
				if (headRecord == null
						|| !headRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"WH", true, DeliveringAllocateFrame.this,
								recordSetHolder, errorHolder))
							throw new Exception((String) errorHolder.value);

						headRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						// Replaces the typed text with the stored unit number.
						newValue.setString(headRecord.getField("UNIT_NUM")
								.getString());
					}

					catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, warehNumField);
					}
				}

				source.setBigDecimal("WAREH_ID", headRecord.getField("UNIT_ID")
						.getNumber());

				source.setString("WAREH_NAME", headRecord.getField("UNIT_NAME")
						.getString());

				warehNum = newValue.getString();

				// Cleared after every use so the next value typed by hand triggers a fresh lookup
				// instead of reusing this record.
				headRecord = null;
			}
		}

		public void changed(DataSet source, Column column, Variant changedTo) {
			// A new warehouse makes previously loaded records invalid.
			loadedRecords = null;
		}
	}

	private class DlpDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet source, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					DeliveringAllocateFrame.this, ownerId, "WH", null, false,
					true);

			if (rs != null) {
				// Kept for the validate step, which skips the lookup when the number is unchanged.
				headRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(headRecord.getField("UNIT_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent e) {
			if (updating)
				return;

			if (allocTable.getDataSet() != allocDataSet) {
				return;
			}

			// Destination rows are rebuilt on navigation only in allocate mode, and only while the
			// table shows allocDataSet. The updating flag stops the rebuild from feeding back into
			// the change listeners.
			if (allocateMode) {
				updating = true;

				try {
					populateDestination();
				}

				finally {
					updating = false;
				}
			}
		}
	}

	private class DlpDataSetRcvUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet source, Column column) {
			RecordSet rs = SysHierarchyUnitSelectDialog.select(
					DeliveringAllocateFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), null, new String[] { "PT" },
					new String[] { "PT" }, false, null, false,
					new String[] { "PT" });

			if (rs != null) {
				Variant result = new Variant(Variant.STRING);

				cachedUnitRecord = rs.getRecord(0);

				// The owner itself is shown as "*"
				if (cachedUnitRecord.getField("UNIT_ID").getNumber().compareTo(
						ownerId) == 0)
					result.setString("*");
				else
					result.setString(cachedUnitRecord.getField("UNIT_NUM")
							.getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet source, Column column) {
			// A color can be picked only on a new row. If no product class is set yet, any color
			// can be chosen; otherwise only the colors of that class are offered.
			if (!source.isEditingNewRow())
				return null;

			RecordSet rs;

			if (source.isNull("PROD_CLS_ID"))
				rs = ProductColorSelectDialog.select(
						DeliveringAllocateFrame.this, null, false, false);
			else
				rs = ColorInProductSelectDialog.select(
						DeliveringAllocateFrame.this, source
								.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				colorRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(colorRecord.getField("COLOR_CODE").getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet source, Column column, Variant newValue)
				throws RemoteException {
			if (updating)
				return;

			// Skipped when the value is being filled from an assigned or product-class record, and
			// for null values.
			if (assignRecord != null || bxiInputRecord != null || newValue.isNull())
				return;

			// When typed by hand, the color needs a product class and must exist for it. The
			// helper throws on failure.
			if (colorRecord == null) {
				if (source.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(source
							.getColumn("PROD_CLS_CODE"));

				VariantHolder errorHolder = new VariantHolder();

				if (!ProductColorHelper.get(new Object[] {
						source.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal() }, null, errorHolder))
					throw new RuntimeException((String) errorHolder.value);
			}

			try {
				if (source.isNull("PROD_CLS_ID")) {
					source.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
							"PROD_CLS_ID").getNumber());

					source.setString("PROD_CLS_CODE", colorRecord.getField(
							"PROD_CLS_CODE").getString());

					source.setString("PROD_NAME", colorRecord.getField(
							"PROD_NAME").getString());

					source.setBigDecimal("QTY_DIGIT", colorRecord.getField(
							"QTY_DIGIT").getNumber());

					source.setString("SPEC_GRP_ID", colorRecord.getField(
							"SPEC_GRP_ID").getString());
				}

				if (source == detailDataSet)
					refreshStock(source, "COLOR_ID", newValue.getBigDecimal());
			}

			finally {
				// Always cleared, even on error, so a later typed value is not mistaken for a
				// dialog pick.
				colorRecord = null;
			}
		}
	}

	private class DlpDtlDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet source, Column column) {
			if (!source.isEditingNewRow())
				return null;

			RecordSet rs;

			rs = ProductClassSelectDialog.select(DeliveringAllocateFrame.this,
					null, false, false);

			if (rs != null) {
				bxiInputRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(bxiInputRecord.getField("PROD_CLS_CODE").getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet source, Column column, Variant newValue)
				throws Exception {
			if (updating)
				return;

			// Skipped while an assigned or color record is filling the row.
			if (assignRecord != null || colorRecord != null)
				return;

			String inputText = newValue.getString();

			// An empty code clears every field derived from the class. In the detail set it also
			// clears stock figures and loaded records.
			if (inputText.length() == 0) {
				source.setAssignedNull("PROD_CLS_ID");

				source.setAssignedNull("PROD_NAME");

				source.setAssignedNull("QTY_DIGIT");

				source.setAssignedNull("SPEC_GRP_ID");

				if (source == detailDataSet) {
					source.setAssignedNull("STK_ON_HAND");
					source.setAssignedNull("QTY_ACBL");
					source.setAssignedNull("QTY_CMTD");

					loadedRecords = null;
				}
			}

			else {
				// A class typed by hand is looked up. The stored code then replaces the typed
				// text.
				if (bxiInputRecord == null) {
					VariantHolder recordSetsHolder = new VariantHolder();

					TransientRecordSet[] recordSets = new TransientRecordSet[2];

					recordSets[0] = new TransientRecordSet();

					recordSetsHolder.value = recordSets;

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductClassHelper.get(inputText, true,
							DeliveringAllocateFrame.this, recordSetsHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					bxiInputRecord = ((RecordSet[]) recordSetsHolder.value)[0]
							.getRecord(0);

					newValue.setString(bxiInputRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				if (source == detailDataSet)
					refreshStock(source, "PROD_CLS_ID", bxiInputRecord.getField(
							"PROD_CLS_ID").getNumber());

				try {
					source.setBigDecimal("PROD_CLS_ID", bxiInputRecord.getField(
							"PROD_CLS_ID").getNumber());

					source.setString("PROD_NAME", bxiInputRecord.getField(
							"PROD_NAME").getString());

					source.setBigDecimal("QTY_DIGIT", bxiInputRecord.getField(
							"QTY_DIGIT").getNumber());

					source.setString("SPEC_GRP_ID", bxiInputRecord.getField(
							"SPEC_GRP_ID").getString());

					// Color and edition are copied only when the class has a single value for them
					// that is present. If MULTI_COLOR is true or COLOR_ID is null, COLOR_ID on the
					// row is left untouched.
					BigDecimal colorId = (BoolStr.getBoolean(bxiInputRecord
							.getField("MULTI_COLOR").getString()) || (bxiInputRecord
							.getField("COLOR_ID").isNull() == true)) ? null
							: bxiInputRecord.getField("COLOR_ID").getNumber();

					String edition = (BoolStr.getBoolean(bxiInputRecord
							.getField("MULTI_EDITION").getString()) || (bxiInputRecord
							.getField("EDITION").isNull() == true)) ? null
							: bxiInputRecord.getField("EDITION").getString();

					if (colorId != null)
						source.setBigDecimal("COLOR_ID", colorId);

					if (edition != null)
						source.setString("EDITION", edition);
				}

				finally {
					// Always cleared so later typed codes are looked up again.
					bxiInputRecord = null;
				}
			}
		}
	}

	private class DlpDtlDataSetDelivQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet source, Column column, Variant newValue) {
			// Rounds half up to the product's quantity digits. For example, with QTY_DIGIT 2,
			// 3.455 becomes 3.46, and with QTY_DIGIT 0, 2.5 becomes 3.
			if (!newValue.isNull())
				newValue
						.setBigDecimal(newValue.getBigDecimal().setScale(
								source.getBigDecimal("QTY_DIGIT").intValue(),
								BigDecimal.ROUND_HALF_UP));
		}

		public void changed(DataSet source, Column column, Variant changedTo) {
			// During import the quantity is set in bulk, and existing allocations must not be
			// dropped.
			if (importing)
				return;

			updating = true;

			try {
				DataRow keyRow = new DataRow(allocDataSet2, new String[] { "PROD_ID" });

				keyRow.setBigDecimal("PROD_ID", source.getBigDecimal("PROD_ID"));

				// A new delivery quantity voids the product's allocations, so they are removed and
				// ALLOC_QTY is reset to zero.
				while (allocDataSet2.locate(keyRow, 32))
					allocDataSet2.deleteRow();

				source.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
			}

			finally {
				updating = false;
			}
		}
	}

	private class DlpDtlAllocDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet source) throws Exception {
			if (updating)
				return;

			updating = true;

			// ALLOC_QTY is normally read-only and is opened only for this adjustment. The finally
			// block closes it again.
			allocDataSet.getColumn("ALLOC_QTY").setEditable(true);

			try {
				DataRow keyRow = new DataRow(allocDataSet, "PROD_ID");

				keyRow.setBigDecimal("PROD_ID", source.getBigDecimal("PROD_ID"));

				if (allocDataSet.locate(keyRow, 32)) {
					// The deleted allocation is taken back from the product's total. For example,
					// 10 allocated minus a deleted row of 3 leaves 7.
					allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet.getBigDecimal(
							"ALLOC_QTY").subtract(
							source.getBigDecimal("QTY")));

					allocDataSet.post();
				}

				keyRow = new DataRow(destinationDataSet, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
						"PROD_ID" });

				keyRow.setBigDecimal("SRC_DOC_UNIT_ID", source
						.getBigDecimal("SRC_DOC_UNIT_ID"));

				keyRow.setString("SRC_DOC_TYPE", source
						.getString("SRC_DOC_TYPE"));

				keyRow.setString("SRC_DOC_NUM", source.getString("SRC_DOC_NUM"));

				keyRow
						.setBigDecimal("PROD_ID", source
								.getBigDecimal("PROD_ID"));

				// The matching destination row loses its allocation entirely.
				if (destinationDataSet.locate(keyRow, 32)) {
					destinationDataSet.setBigDecimal("ALLOC_QTY",
							BigDecimal.ZERO);

					destinationDataSet.post();
				}
			}

			finally {
				updating = false;

				allocDataSet.getColumn("ALLOC_QTY").setEditable(false);
			}
		}
	}
}
