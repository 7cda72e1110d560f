package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class InternalReturnContractGenerateFrame extends FunctionFrame {
	private String editContext = null;
	private JCheckBox filterCheckBox;
	private JCheckBox delivWarehCheckBox;
	private DataSetFilterPanel dataSetFilterPanel;
	private JdbTable resultTable;
	private JButton generateButton;
	private StorageDataSet resultDataSet;
	private TdDataSet resultTdDataSet;
	// bxi
	private StorageDataSet bxiBackup;
	private TdDataSet bxiGroupData;
	private StorageDataSet groupDataSet;
	private boolean suppressEvents = false;
	private boolean filterDisabled = false;
	private String deliveryMode = "";

	private boolean deleting = false;
	private boolean bxiEnabled = false;
	private boolean accumulating = false;
	private boolean autoCalcQty = true;
	private BigDecimal selectedId = Global.UNKNOWN_ID;
	private BigDecimal currentId = Global.UNKNOWN_ID;
	private Record pendingRecord = null;
	private Record productRecord = null;
	private Record productClassRecord = null;
	private Record colorRecord = null;
	private Record blkSpecRecord = null;
	private String defaultFilterType = "DOC";
	private String currentDocType = "DOC";
	private ArrayList<String> selectedKeys = null;
	private String ownerUnit;
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	private class ResultClearAction extends AbstractAction {
		ResultClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			com.borland.dx.dataset.DataSet dataSet = resultTable.getDataSet();

			// Falls back to the grid's source set when the table has no data set bound.
			if (dataSet == null) {
				dataSet = bxiEnabled ? bxiGroupData : resultDataSet;
			}

			// Clearing runs only when the set is open and has rows or a new row being edited.
			if (dataSet.isOpen() && !(dataSet.isEmpty() && !dataSet.isEditingNewRow())) {
				dataSet.deleteAllRows();
				refreshState();
			}
		}
	}

	private class ResultDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet result;

			// Without a product class any product color may be picked; with one, only that class's
			// colors are offered.
			if (dataset.isNull("PROD_CLS_ID")) {
				result = ProductColorSelectDialog.select(InternalReturnContractGenerateFrame.this,
						null, false, false);
			} else {
				result = ColorInProductSelectDialog.select(InternalReturnContractGenerateFrame.this,
						dataset.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (result != null) {
				// The picked record is kept so the color change listener can use it without
				// another lookup.
				colorRecord = result.getRecord(0);

				Variant value;

				(value = new Variant(Variant.STRING))
						.setString(colorRecord.getField("COLOR_CODE").getString());

				return value;
			}

			return null;
		}
	}

	private class ResultDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value)
				throws RemoteException {
			// Programmatic changes and quantity accumulation skip the lookup.
			if (suppressEvents || accumulating) {
				return;
			}

			// When a product or class record is already pending, the color needs no resolving
			// here.
			if ((productRecord != null) || (productClassRecord != null)) {
				return;
			} else if (value.isNull()) {
				return;
			}

			// A typed color code needs a product class to be looked up; a color picked from the
			// dialog already has its record.
			if (colorRecord == null) {
				if (dataset.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataset.getColumn("PROD_CLS_CODE"));
				}

				VariantHolder vhResult = (new VariantHolder());
				VariantHolder vhExcep = (new VariantHolder());

				if (ProductColorHelper.get(
						new Object[] { dataset.getBigDecimal("PROD_CLS_ID"),
								value.getBigDecimal() }, vhResult, vhExcep)) {
					colorRecord = ((RecordSet) vhResult.value).getRecord(0);
				} else {
					throw new java.lang.RuntimeException((String) vhExcep.value);
				}
			}

			try {
				// The product class fields are filled from the color record only when the row has
				// no class yet.
				if (dataset.isNull("PROD_CLS_ID")) {
					dataset.setBigDecimal("PROD_CLS_ID",
							colorRecord.getField("PROD_CLS_ID").getNumber());
					dataset.setString("PROD_CLS_CODE",
							colorRecord.getField("PROD_CLS_CODE").getString());
					dataset.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
					dataset.setBigDecimal("QTY_DIGIT",
							colorRecord.getField("QTY_DIGIT").getNumber());
					dataset.setString("SPEC_GRP_ID",
							colorRecord.getField("SPEC_GRP_ID").getString());
				}

				String edition;

				// 当产品的版本不允许存在多个版本的时候
				if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
						&& !colorRecord.getField("EDITION").isNull()
						&& !colorRecord.getField("EDITION").getString()
								.equals(dataset.getString("EDITION"))) {
					edition = colorRecord.getField("EDITION").getString();
				} else {
					edition = null;
				}

				// EDITION is overwritten only for single-edition products whose edition differs
				// from the row's.
				if (edition != null) {
					dataset.setString("EDITION", edition);
				}
			} finally {
				// The color record is cleared whether or not the row update succeeded, so it never
				// carries into a later edit.
				colorRecord = null;
			}
		}
	}

	private class ResultDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) throws Exception {
			// An empty warehouse number clears all dependent warehouse fields.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataset.setAssignedNull("DELIV_WAREH_ID");
				dataset.setAssignedNull("DELIV_WAREH_NAME");
				dataset.setAssignedNull("DELIV_FSCL_UNIT_ID");
			} else {
				VariantHolder result = (new VariantHolder());
				VariantHolder excep = (new VariantHolder());

				// The unit is looked up again unless the dialog already left a record for this
				// same number.
				if ((pendingRecord == null)
						|| !pendingRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					result.value = new TransientRecordSet();

					try {
						// search by display number
						if (SysUnitHelper.get(ownerId, value.toString(), ownerUnit, true,
								InternalReturnContractGenerateFrame.this, result, excep)) {
							pendingRecord = ((RecordSet) result.value).getRecord(0);

							// The value is replaced by the unit number the lookup found, which can
							// differ from what was typed.
							value.setString(pendingRecord.getField("UNIT_NUM").getString());
						} else {
							throw new Exception((String) excep.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				// set warehouse id
				Warehouse warehouseStub = (Warehouse) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Warehouse.class);

				result.value = new TransientRecordSet();

				// The fiscal unit comes from the warehouse record and is set only when that record
				// has one.
				if (warehouseStub.get(pendingRecord.getField("UNIT_ID").getNumber(), result, excep)) {
					Record warehouseRecord = ((RecordSet) result.value).getRecord(0);
	
					if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
						dataset.setBigDecimal("DELIV_FSCL_UNIT_ID", warehouseRecord
								.getField("FSCL_UNIT_ID").getNumber());
					}
				} else {
					throw new Exception((String) excep.value);
				}
				
				dataset.setBigDecimal("DELIV_WAREH_ID", pendingRecord.getField("UNIT_ID").getNumber());
				dataset.setString("DELIV_WAREH_NAME", pendingRecord.getField("UNIT_NAME").getString());

				// The pending record is used for one change only.
				pendingRecord = null;
			}
		}
	}

	private class ResultDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataset, Column column) {
			boolean sendable = false;

			// Units are filtered by add or modify right only when the delivery mode allows
			// delivery.
			if (deliveryMode.equals("DELIVER") || deliveryMode.equals("DELIVER AND RECEIVER")) {
				sendable = true;
			}

			RecordSet result = SysOwnerUnitSelectDialog.select(InternalReturnContractGenerateFrame.this,
					ownerId, ownerUnit,
					"WAREH_OF_DELIV_MODE", "ITRT", null, false,
					true, sendable ? (dataset.isEditingNewRow() ? "INTERNAL_RETURN_CONTRACT_ADD"
						: "INTERNAL_RETURN_CONTRACT_MODIFY") : "");

			if (result != null) {
				// The picked record is kept so the change listener can skip a second lookup.
				pendingRecord = result.getRecord(0);

				Variant value;

				(value = new Variant(Variant.STRING)).setString(result.getRecord(0).getField(
						"UNIT_NUM").getString());

				return value;
			}

			return null;
		}
	}

	private class ResultDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataset, ReadWriteRow newRow) throws Exception {
			// Rows written by the frame itself are not validated.
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, null);
			refreshState();
		}

		public void deleted(DataSet dataset) {
			refreshState();
		}

		public void deleting(DataSet dataset) throws Exception {
			// New unsaved rows and programmatic deletes leave the totals alone.
			if (suppressEvents || accumulating || dataset.isEditingNewRow()) {
				return;
			}

			// A deleted row gives back its quantity as a negative amount; rows with zero quantity
			// change nothing.
			if (dataset.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
				try {
					// The flag stops the BOX change listener from accumulating again during the
					// delete.
					deleting = true;
					accumulateQuantity(dataset, dataset.getBigDecimal("QTY").negate());
				} finally {
					deleting = false;
				}
			}
		}

		public void updating(DataSet dataset, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, oldRow);
		}
	}

	private class ResultBxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int row, ReadWriteRow loadRow) {
			try {
				loadRow.setString("COLOR_CODE", ColorHelper
						.getByColorId(loadRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
			}
			String egnStr = loadRow.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, loadRow, "QTY", true);
			if (loadRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				// With SAT_ID equal to UNKNOWN_ID the row holds a single block spec, whose eigen
				// string has the form "<specId>=1", so the part before "=" is the spec id.
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				loadRow.setBigDecimal("BLK_SPEC_ID", specId);
				loadRow.setString("BLK_SPEC_NUM",
						SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				loadRow.setAssignedNull("BLK_SPEC_ID");
				loadRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// Events are turned off so that resetting the backup set while a row loads fires no
			// edit or change listeners on it.
			bxiBackup.enableDataSetEvents(false);
			try {
				// The backup set is cleared after every loaded row.
				bxiBackup.reset();
			} finally {
				bxiBackup.enableDataSetEvents(true);
			}
		}
	}

	private class ResultBxiTdDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataset, ReadWriteRow newRow) throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, null);
		}

		public void deleting(DataSet dataset) throws Exception {
			if (suppressEvents || accumulating || dataset.isEditingNewRow()) {
				return;
			}

			// The bxi grid returns its BOX count instead of QTY.
			if (dataset.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
				try {
					deleting = true;
					accumulateQuantity(dataset, dataset.getBigDecimal("BOX").negate());
				} finally {
					deleting = false;
				}
			}
		}

		public void updating(DataSet dataset, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}

			validateRow(dataset, newRow, oldRow);
		}
	}

	private class ResultBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) throws Exception {
			if (suppressEvents || accumulating) {
				return;
			}
			if (column.getColumnName().equals("SAT_NUM")) {
				// A new assortment number first clears the old assortment id; an empty number
				// leaves the row without one.
				dataset.setAssignedNull("SAT_ID");

				if (value.getString().length() == 0) {
					return;
				}

				if (!dataset.isNull("BLK_SPEC_ID")) {
					dataset.setAssignedNull("BLK_SPEC_NUM");
				}
				// The assortment is looked up within the row's spec group and its eigen string
				// fills the size quantities.
				Record satRecord = SatHelper.getBySatNumber(
						dataset.getString("SPEC_GRP_ID"), value.getString());
				SpecHelper.fillInEigenString(satRecord.getField("EGN_STR").getString(), dataset,
						"QTY", true);
				dataset.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
				dataset.setString("EGN_STR", satRecord.getField("EGN_STR").getString());
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (!value.isNull() && value.getString().length() > 0) {
					// A block spec picked from a dialog is used as it is; a typed number is looked
					// up as product "#<number>" for the row's class, color and edition.
					if (blkSpecRecord == null) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();
						VariantHolder excep = new VariantHolder();
						try {
							if (ProductHelper.getByNumber(new Object[] {
									dataset.getString("PROD_CLS_CODE"),
									dataset.getString("COLOR_CODE"), "#" + value.getString(),
									dataset.getString("EDITION"), }, false, null, result, excep)) {
								blkSpecRecord = ((RecordSet) result.value).getRecord(0);
							} else {
								throw new Exception((String) excep.value);
							}
						} catch (Exception e) {
							throw new com.borland.dx.dataset.DataSetException(e.getMessage());
						}
					}
					BigDecimal blkSpecId = blkSpecRecord.getField("SPEC_ID").getNumber();
					// The block spec record is used for one change only.
					blkSpecRecord = null;

					dataset.setAssignedNull("SAT_NUM");
					dataset.setAssignedNull("BLK_SPEC_ID");

					// a single block spec is stored as the eigen string "<specId>=1"
					String blkSpecIdString = blkSpecId + "=1";
					SpecHelper.fillInEigenString(blkSpecIdString, dataset, "QTY", true);
					// UNKNOWN_ID as SAT_ID marks the row as holding a single block spec instead of
					// an assortment.
					dataset.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					dataset.setString("EGN_STR", blkSpecIdString);
					dataset.setBigDecimal("BLK_SPEC_ID", blkSpecId);
				} else {
					dataset.setAssignedNull("BLK_SPEC_ID");

					// Clearing the block spec also drops the UNKNOWN_ID marker, but leaves a real
					// assortment id.
					if (dataset.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						dataset.setAssignedNull("SAT_ID");
					}
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				// Editing any size quantity away from the value the assortment gave breaks the
				// link to that assortment, so its id and number are cleared.
				if ((!dataset.isNull("SAT_ID"))
						&& ((value.getBigDecimal().compareTo(dataset.getBigDecimal(column
								.getColumnName())) != 0) || (value.isNull() != dataset
								.isNull(column.getColumnName())))) {
					dataset.setAssignedNull("SAT_ID");
					dataset.setAssignedNull("SAT_NUM");

					if (!dataset.isNull("BLK_SPEC_ID")) {
						dataset.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				// A BOX change made by accumulateQuantity itself, or during a row delete, must not
				// trigger another accumulation.
				if (suppressEvents || accumulating || deleting) {
					return;
				}

				// An unchanged box count is ignored, so nothing is accumulated twice.
				if (!value.isNull()
						&& dataset.getBigDecimal("BOX").compareTo(value.getBigDecimal()) == 0) {
					return;
				}

				// Null, blank and negative box counts are rejected; zero is accepted.
				if (value.isNull() || value.toString().trim().length() == 0
						|| value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {

					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), DataModel
									.getDefault().getCaption("IRC_DTL.QTY"), BigDecimal.ZERO
									.toString()));
				}

				// Only the difference is passed on: changing BOX from 3 to 5 accumulates +2.
				accumulateQuantity(dataset, value.getBigDecimal().subtract(
						dataset.getBigDecimal("BOX")));
			}
		}
	}

	private class ResultBxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet dataset, ReadWriteRow row) {
			// The keys check of the main grid runs only while accumulating or when a new row is
			// entered, never on plain edits of existing rows.
			if (accumulating || dataset.isEditingNewRow()) {
				resultTdDataSet.getKeysValidateListener().validate(dataset, row);
			}
		}
	}

	private class ResultBxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) {
			if (!value.isNull()) {
				// Quantities are rounded half up to the row's QTY_DIGIT decimals: with QTY_DIGIT
				// 0, 2.5 becomes 3.
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataset.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class ResultBxiDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// While filtering is turned off every row is shown.
			if (filterDisabled) {
				response.add();

				return;
			}

			boolean accepted = true;

			// With the warehouse box checked, rows must match the current group row, by IBC_NUM
			// for the default document type and by delivery warehouse number otherwise.
			if (delivWarehCheckBox.isSelected()) {
				if (currentDocType.equals(defaultFilterType)) {
					accepted = groupDataSet.getString("IBC_NUM").equals(row.getString("IBC_NUM"));
				} else {
					accepted = groupDataSet.getString("DELIV_WAREH_NUM").equals(
							row.getString("DELIV_WAREH_NUM"));
				}

			}

			// The filter panel is checked only for rows that passed the group match.
			if (accepted && filterCheckBox.isSelected()) {
				accepted = dataSetFilterPanel.match(row);
			}

			if (accepted) {
				response.add(); 
			} else {
				response.ignore();
			}
		}
	}

}
