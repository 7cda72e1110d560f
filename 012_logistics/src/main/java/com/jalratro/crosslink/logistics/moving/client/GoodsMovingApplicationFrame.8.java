package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class GoodsMovingApplicationFrame extends MasterDetailFrame {

	private JCheckBox spreadCheckBox;

	private JCheckBox autoCheckBox;

	private StorageDataSet gmaTypeDataSet;

	private TdDataSet bxiTdDataSet;

	private TdDataSet bxiTdKeysDataSet;

	private Record productRecord = null;

	private Record prodRecord = null;

	private Record currentRecord = null;

	private Record locationRecord = null;

	private Record colorRecord = null;

	private boolean inBoxValidation = false;

	private boolean ignoreBoxCheckFlag = false;

	private String extenderKey;

	private class DetailDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// An empty location number clears the number itself and both derived location columns.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NAME");
			} else {
				// A record already picked in the location dialog is reused only when its LOC_NUM
				// equals the value being validated; otherwise the location is fetched again for
				// the master row's warehouse.
				if ((locationRecord == null)
						|| (!locationRecord.getField("LOC_NUM").getString()
								.equals(newValue.getString()))) {
					Location location = (Location) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					try {
						if (!location.get(masterDataSet
								.getBigDecimal("WAREH_ID"), newValue
								.getString(), recordSet, errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						locationRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
					} catch (Exception ex) {
						// Lookup failures are rethrown against this column and the detail table so
						// the error is shown on the cell being edited.
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, detailTable);
					}
				}
				dataSet.setBigDecimal("LOC_ID", locationRecord.getField(
						"LOC_ID").getNumber());
				dataSet.setString("LOC_NAME", locationRecord.getField(
						"LOC_NAME").getString());
				// The looked-up record is used once; clearing it makes the next typed value
				// trigger a fresh lookup instead of reusing a stale match.
				locationRecord = null;
			}
		}
	}

	private class DetailDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = LocationSelectDialog.select(
					GoodsMovingApplicationFrame.this, masterDataSet
							.getBigDecimal("WAREH_ID"), null, false, false);
			if (recordSet != null) {
				locationRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField("LOC_NUM")
						.getString());
				return newValue;
			}
			return null;
		}
	}

	private class DetailDataSetNavigationListener implements
			NavigationListener {

		public void navigated(NavigationEvent e) {
			// rows with a positive quantity keep their product and location
			if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0) {
				detailDataSet.getColumn("PROD_ID").setEditable(false);
				detailDataSet.getColumn("PROD_CODE").setEditable(false);
				detailDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
				detailDataSet.getColumn("COLOR_CODE").setEditable(false);
				detailDataSet.getColumn("LOC_NUM").setEditable(false);
				detailDeleteButton.setEnabled(false);
				detailClearButton.setEnabled(false);
			} else {
				detailDataSet.getColumn("PROD_ID").setEditable(true);
				detailDataSet.getColumn("PROD_CODE").setEditable(true);
				detailDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
				detailDataSet.getColumn("COLOR_CODE").setEditable(true);
				detailDataSet.getColumn("LOC_NUM").setEditable(true);
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Skipped while a product or color lookup, or box validation, is filling this column,
			// so a class code written by the product code listener does not start a second class
			// lookup.
			if ((productRecord != null) || (colorRecord != null)
					|| inBoxValidation) {
				return;
			}
			String numberValue = newValue.getString();
			if (numberValue.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender
						.clearExtendedColumnValues(
								GoodsMovingApplicationFrame.this.extenderKey,
								(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// prodRecord is set only when the class was picked in the selection dialog; a
				// typed code is looked up here and normalised to the code the lookup returns.
				if (prodRecord == null) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = (new TransientRecordSet[] { new TransientRecordSet(), null });
					VariantHolder errorMessage = new VariantHolder();
					if (!ProductClassHelper.get(numberValue, true,
							GoodsMovingApplicationFrame.this, recordSet,
							errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					prodRecord = ((RecordSet[]) recordSet.value)[0].getRecord(0);
					newValue.setString(prodRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", prodRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", prodRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField(
							"QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(
									GoodsMovingApplicationFrame.this.extenderKey,
									(StorageDataSet) dataSet, prodRecord);
					// A single-color class with a color fills COLOR_ID; otherwise the current
					// color is left unchanged rather than cleared.
					BigDecimal colorId = !(BoolStr.getBoolean(prodRecord
							.getField("MULTI_COLOR").getString()))
							&& !(prodRecord.getField("COLOR_ID").isNull()) ? prodRecord
							.getField("COLOR_ID").getNumber()
							: null;
					String edition = !(BoolStr.getBoolean(prodRecord.getField(
							"MULTI_EDITION").getString()))
							&& !(prodRecord.getField("EDITION").isNull()) ? prodRecord
							.getField("EDITION").getString()
							: null;
					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// Cleared even when filling fails, so a later validation never reuses this
					// class record.
					prodRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.select(
					GoodsMovingApplicationFrame.this, null, false, false);
			if (recordSet != null) {
				prodRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField(
						"PROD_CLS_CODE").getString());
				return newValue;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String numberValue = newValue.getString();
			// An empty product code clears every derived product, class, color, spec and edition
			// column, including the extended class columns.
			if (numberValue.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender
						.clearExtendedColumnValues(
								GoodsMovingApplicationFrame.this.extenderKey,
								(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// During box validation the code is accepted as is, with no lookup and no derived
				// columns filled.
				if (!inBoxValidation) {
					// productRecord is already set when the product came from the selection dialog
					// or from key validation of the spread view; only a typed code needs a lookup.
					if (productRecord == null) {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();
						if (!ProductHelper.getByNumber(numberValue, true,
								GoodsMovingApplicationFrame.this, recordSet,
								errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						productRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
						newValue.setString(productRecord.getField("PROD_CODE")
								.getString());
					}
					try {
						dataSet.setBigDecimal("PROD_ID", productRecord
								.getField("PROD_ID").getNumber());
						dataSet.setBigDecimal("PROD_CLS_ID", productRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", productRecord
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", productRecord.getField(
								"PROD_NAME").getString());
						dataSet.setBigDecimal("QTY_DIGIT", productRecord
								.getField("QTY_DIGIT").getNumber());
						dataSet.setString("SPEC_GRP_ID", productRecord
								.getField("SPEC_GRP_ID").getString());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(
										GoodsMovingApplicationFrame.this.extenderKey,
										(StorageDataSet) dataSet, productRecord);
						dataSet.setBigDecimal("COLOR_ID", productRecord
								.getField("COLOR_ID").getNumber());
						dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
								"SPEC_ID").getNumber());
						dataSet.setString("EDITION", productRecord.getField(
								"EDITION").getString());
					} finally {
						// Cleared even on failure so that the next edit of this column looks the
						// product up again.
						productRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductSelectDialog.select(
					GoodsMovingApplicationFrame.this, null, false, false);
			if (recordSet != null) {
				productRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField("PROD_CODE")
						.getString());
				return newValue;
			}
			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// Negative quantities are refused unless ignoreBoxCheckFlag is set.
				if ((!ignoreBoxCheckFlag)
						&& newValue.getBigDecimal()
								.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
											DataModel
													.getDefault()
													.getCaption(
															"GMA_DTL.QTY"),
											new Integer(0)));
				}
				// The quantity is rounded half-up to the row's QTY_DIGIT places, e.g. 2.345 with
				// QTY_DIGIT 2 becomes 2.35.
				newValue
						.setBigDecimal(newValue.getBigDecimal().setScale(
								dataSet.getBigDecimal("QTY_DIGIT").intValue(),
								BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The pending detail edit must post before the table switches datasets; if it fails,
			// the checkbox is reverted and the error is routed to the exception listeners when
			// there are any.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException e1) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, e1));
					return;
				} else {
					throw e1;
				}
			}
			// Checked shows the detail rows through the spread key dataset and registers it as the
			// detail's keyed view; unchecked restores the plain detail dataset.
			if (spreadCheckBox.isSelected()) {
				bxiTdKeysDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(bxiTdKeysDataSet);
				detailTdDataSets.put(detailDataSet, bxiTdKeysDataSet);
			} else {
				bxiTdKeysDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			// Moving to the current row again refreshes navigation-dependent state such as column
			// editability for the newly bound dataset.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			// Without both a class code and a spec number no product can be resolved, so the
			// product code is cleared.
			if ((row.getString("PROD_CLS_CODE").length() == 0)
					|| (row.getString("SPEC_NUM").length() == 0)) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSet = new VariantHolder();
				recordSet.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
				try {
					// Resolves the product from class, color, spec and edition; the spec number is
					// sent with a "#" prefix.
					if (!ProductHelper
							.getByNumber(new Object[] {
									row.getString("PROD_CLS_CODE"),
									row.getString("COLOR_CODE"),
									"#" + row.getString("SPEC_NUM"),
									row.getString("EDITION") }, false, null,
									recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					// The record is left in productRecord so the product code validation that
					// follows reuses it instead of looking it up again.
					productRecord = ((RecordSet) recordSet.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Holds the move direction and stock forms for one GMA type and whether each may be changed.
	 */
	class GmaTypeControl {
		/**
		 * The GMA type.
		 */
		String gmaType;

		/**
		 * The move direction of this GMA type.
		 */
		String moveDirection;

		/**
		 * Is the move direction changeable?
		 */
		boolean moveDirectionAlt;

		/**
		 * The from stock form of this GMA type.
		 */
		String fromStockForm;

		/**
		 * Is the from stock form changeable?
		 */
		boolean fromStockFormAlt;

		/**
		 * The to stock form of this GMA type.
		 */
		String toStockForm;

		/**
		 * Is the to stock form changeable?
		 */
		boolean toStockFormAlt;

		GmaTypeControl() {
			resetDefaults();
		}

		/**
		 * Defaults used when a type is not found in the type dataset: direction "I", bulk to
		 * assorted, all changeable.
		 */
		void resetDefaults() {
			moveDirection = "I";
			moveDirectionAlt = true;
			fromStockForm = StockForm.BULK;
			fromStockFormAlt = true;
			toStockForm = StockForm.ASSORTED;
			toStockFormAlt = true;
		}

		/**
		 * Defaults are restored first so a type missing from the dataset does not keep the
		 * previous type's settings.
		 */
		void loadGmaType(String gmaType, DataSet gmaTypeDataSet) {
			this.gmaType = gmaType;
			resetDefaults();
			DataRow row = new DataRow(gmaTypeDataSet, "GMA_TYPE");
			row.setString("GMA_TYPE", gmaType);
			// Option 32 is passed straight to the dataset's locate call.
			if (gmaTypeDataSet.locate(row, 32)) {
				moveDirection = gmaTypeDataSet.getString("MV_DIR");
				moveDirectionAlt = BoolStr.getBoolean(gmaTypeDataSet
						.getString("MV_DIR_ALT"));
				fromStockForm = gmaTypeDataSet.getString("FROM_STK_FORM");
				fromStockFormAlt = BoolStr.getBoolean(gmaTypeDataSet
						.getString("FROM_STK_FORM_ALT"));
				toStockForm = gmaTypeDataSet.getString("TO_STK_FORM");
				toStockFormAlt = BoolStr.getBoolean(gmaTypeDataSet
						.getString("TO_STK_FORM_ALT"));
			}
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {

		/**
		 * A new master row takes the unit from the session owner environment values.
		 */
		public void inserted(final DataSet dataSet) {
			// Stamp the unit ID, code, and name
			dataSet
					.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet
					.setString("UNIT_CODE", (String) Consumer
							.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet
					.setString("UNIT_NAME", (String) Consumer
							.getDefaultConsumer().getEnv("OWNER_NAME"));
			// With only one GMA type available it is filled in automatically; this runs later on
			// the event thread, after the insert completes.
			if (gmaTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						dataSet.setString("GMA_TYPE", gmaTypeDataSet
								.getString("GMA_TYPE"));
					}
				});
			}
		}
	}

	private class MasterDataSetFromStkFormColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// An empty target form starts out equal to the source form.
			if ((masterDataSet.getString("TO_STK_FORM").length() <= 0)) {
				masterDataSet.setString("TO_STK_FORM", masterDataSet
						.getString("FROM_STK_FORM"));
			}
			// A bulk source always gives a bulk target, and assorted or bulk-boxed sources keep
			// their own form unless the target is bulk; an assorted-boxed source only replaces a
			// bulk-boxed target.
			if (StockForm.BULK.equals(masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(masterDataSet
						.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM", StockForm.BULK);
				}
			} else if (StockForm.ASSORTED.equals(masterDataSet
					.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(masterDataSet
						.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM",
							StockForm.ASSORTED);
				}
			} else if (StockForm.BULK_BOXED.equals(masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(masterDataSet.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM",
							StockForm.BULK_BOXED);
				}
			} else if (StockForm.ASSORTED_BOXED.equals(masterDataSet
					.getString("FROM_STK_FORM"))) {
				if (StockForm.BULK_BOXED.equals(masterDataSet
						.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM",
							StockForm.ASSORTED_BOXED);
				}
			}
			// Changing the source form discards rows from the view that no longer applies:
			// assorted empties the detail rows, any other form empties the spread dataset.
			if (StockForm.ASSORTED.equals(newValue.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiTdDataSet.deleteAllRows();
			}
			showRowStatus();
		}
	}
}
