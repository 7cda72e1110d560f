package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {
	private static ResourceBundle bundle = ResourceBundle.getBundle(new StringBuilder(String
			.valueOf(PurchaseContractBatchAdjustFrame.class.getPackage().getName())).append(".Res").toString());
	private JdbTable resultTable;
	private JPanel resultPanel;
	// When set, the column listeners skip their lookups and checks.
	private boolean suppressEvents = false;
	private JCheckBox bxiCheckBox;
	private JPanel statusPanel;
	private JLabel descLabel;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private StorageDataSet resultDataSet;
	private TdDataSet resultBxiTdDataSet;
	private StorageDataSet bxiResultDataSet;
	private TdDataSet bxiResultTdDataSet;
	private Record selectedProduct = null;
	private Record productRecord = null;
	private Record selectedOrder = null;
	private BigDecimal decimalValue = null;

	/**
	 * Deletes the selected lines from whichever data set the bxi check box selects. It does
	 * nothing while the wire worker is busy, or when that data set is closed, or empty with no new
	 * row being edited.
	 */
	private class ResultDeleteButtonAction extends AbstractAction {
		public ResultDeleteButtonAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/deleteDetail.png")));
				putValue("ShortDescription", DataModel.getDefault().getCaption(
						"DELETE_LINE"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) {
				return;
			}
			// Both branches do the same work; only the data set differs.
			if (bxiCheckBox.isSelected()) {
				if (!bxiResultTdDataSet.isOpen()
						|| bxiResultTdDataSet.isEmpty()
						&& !bxiResultTdDataSet.isEditingNewRow()) {
					return;
				}
				// Deleting one row can renumber the rows after it, so every selected row is first
				// turned into its internal row id and only then deleted by id.
				if (resultTable.getSelectedRowCount() > 1) {
					int[] rows = resultTable.getSelectedRows();
					long[] internalRows = new long[rows.length];
					for (int i = 0; i < rows.length; i++) {
						bxiResultTdDataSet.goToRow(rows[i]);
						internalRows[i] = bxiResultTdDataSet.getInternalRow();
					}
					for (long internalRow : internalRows) {
						bxiResultTdDataSet.goToInternalRow(internalRow);
						bxiResultTdDataSet.deleteRow();
					}
				} else {
					bxiResultTdDataSet.deleteRow();
				}
			} else {
				if (!resultDataSet.isOpen() || resultDataSet.isEmpty()
						&& !resultDataSet.isEditingNewRow()) {
					return;
				}
				if (resultTable.getSelectedRowCount() > 1) {
					int[] rows = resultTable.getSelectedRows();
					long[] internalRows = new long[rows.length];
					for (int i = 0; i < rows.length; i++) {
						resultDataSet.goToRow(rows[i]);
						internalRows[i] = resultDataSet.getInternalRow();
					}
					for (long internalRow : internalRows) {
						resultDataSet.goToInternalRow(internalRow);
						resultDataSet.deleteRow();
					}
				} else {
					resultDataSet.deleteRow();
				}
			}
			refreshButtonStates();
		}
	}

	/**
	 * Validates a typed product code. An empty code clears every product field, and a non-empty
	 * one fills the row from the product record and checks it first.
	 */
	private class ResultDtlDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if (suppressEvents) {
				return;
			}
			String prodCode = newValue.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A product chosen from a picker or looked up earlier is reused only when its code
				// equals the typed value and it carries END_OF_PDN; otherwise the product is
				// looked up by number again.
				if ((productRecord == null
						|| !productRecord.getField("PROD_CODE").getString()
								.equals(prodCode) || (productRecord
							.getField("END_OF_PDN") == null))) {
					VariantHolder outvh = new VariantHolder();
					outvh.value = new TransientRecordSet();
					VariantHolder dispMsgvh = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true,
							PurchaseContractBatchAdjustFrame.this, outvh,
							dispMsgvh)) {
						throw new Exception((String) dispMsgvh.value);
					}
					productRecord = ((RecordSet) outvh.value).getRecord(0);
					// The value is replaced with the code the lookup returned, so the column holds
					// the stored form of the code rather than what was typed.
					newValue.setString(productRecord.getField("PROD_CODE")
							.getString());
				}
				// The finally block clears productRecord whether the checks pass or throw, so a
				// cached product is used for one validation only and cannot leak into the next
				// row.
				try {
					// A product that is out of production is refused only when the row's vendor is
					// the product's manufacturer; other vendors may still take it.
					if (BoolStr.getBoolean(productRecord.getField(
							"END_OF_PDN").getString())
							&& dataSet.getBigDecimal("VENDER_ID").compareTo(
									productRecord.getField("MFR_ID")
											.getNumber()) == 0) {
						throw new Exception(MessageFormat.format(bundle
								.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
								dataSet.getString("VENDER_NUM"), newValue
										.toString()));
					}
					String prodCatId = dataSet.getString("PROD_CAT_ID");
					// An empty PROD_CAT_ID on the row means no category limit. Otherwise the
					// product's category must start with the row's, so with row category "01", a
					// product in "0102" passes and one in "02" fails.
					if (prodCatId.length() != 0
							&& !productRecord.getField("PROD_CAT_ID")
									.getString().startsWith(prodCatId)) {
						throw new Exception(MessageFormat.format(bundle
								.getString("MSG_UNMATCH_PROD_CAT_ID"),
								newValue.getString(), prodCatId));
					}
					dataSet.setBigDecimal("PROD_ID", productRecord.getField(
							"PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", productRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet
							.setString("PROD_CODE", productRecord.getField(
									"PROD_CODE").getString());
					dataSet.setString("PROD_NAME", productRecord.getField(
							"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
							"QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
							"COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", productRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
							"SPEC_ID").getNumber());
					dataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());

					// Prices and quantities are reloaded only when this is the result data set and
					// the table is showing it, not the bxi view.
					if (dataSet == resultDataSet
							&& resultTable.getDataSet() == resultDataSet) {
						Record rec = loadProductRecord(dataSet
								.getString("PUC_NUM"), productRecord.getField(
								"PROD_ID").getNumber(), false);
						dataSet.setBigDecimal("RTNA_RATE", rec.getField(
								"RTNA_RATE").getNumber());
						dataSet.setBigDecimal("UNIT_PRICE", rec.getField(
								"UNIT_PRICE").getNumber());
						dataSet.setBigDecimal("DISC_RATE", rec.getField(
								"DISC_RATE").getNumber());
						dataSet.setBigDecimal("FNL_PRICE", rec
								.getField("FNL_PRICE").getNumber());
						dataSet.setBigDecimal("TAX_RATE", rec.getField(
								"TAX_RATE").getNumber());
						dataSet.setBigDecimal("MK_UNIT_PRICE", rec.getField(
								"MK_UNIT_PRICE").getNumber());
						dataSet.setBigDecimal("QTY", rec.getField("QTY")
								.getNumber());
						dataSet.setBigDecimal("VAL", rec.getField("VAL")
								.getNumber());
					}
				} finally {
					productRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the product class picker. The chosen record is kept in selectedProduct so the change
	 * listener can use it without a second lookup, and the return value is null on cancel, which
	 * leaves the cell as it was.
	 */
	private class ResultDtlDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column col) {
			RecordSet selections;
			if ((selections = ProductClassSelectDialog.select(
					PurchaseContractBatchAdjustFrame.this, null, false, false)) != null) {
				selectedProduct = selections.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(selectedProduct.getField("PROD_CLS_CODE")
						.getString());

				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Validates a product class code. It does nothing while productRecord is set, so a change made
	 * from the product code listener is not handled twice.
	 */
	private class ResultDtlDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if (suppressEvents) {
				return;
			}
			if (productRecord == null) {
				String prodClsCode = newValue.getString();
				if (prodClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				} else {
					// The picked class is reused only when its code still matches the new value;
					// otherwise the class is looked up by code.
					if (selectedProduct == null
							|| !selectedProduct.getField("PROD_CLS_CODE")
									.getString().equals(prodClsCode)) {
						VariantHolder output_recs = new VariantHolder();
						// The helper returns an array of record sets through the holder, and only
						// the first one is read here.
						TransientRecordSet[] output_recs_ref = new TransientRecordSet[2];
						output_recs_ref[0] = new TransientRecordSet();
						output_recs.value = output_recs_ref;
						VariantHolder display_error_msg = new VariantHolder();
						if (!ProductClassHelper.get(prodClsCode, true,
								PurchaseContractBatchAdjustFrame.this,
								output_recs, display_error_msg)) {
							throw new Exception((String) display_error_msg.value);
						}

						selectedProduct = ((RecordSet[]) output_recs.value)[0]
								.getRecord(0);
						newValue
								.setString(selectedProduct.getField(
										"PROD_CLS_CODE").getString());
					}
					try {
						if (BoolStr
								.getBoolean(selectedProduct.getField("END_OF_PDN")
										.getString())
								&& dataSet.getBigDecimal("VENDER_ID").compareTo(
										selectedProduct.getField("MFR_ID")
												.getNumber()) == 0) {
							throw new Exception(
									MessageFormat
											.format(
													bundle
															.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
													dataSet.getString("VENDER_NUM"),
													newValue.toString()));
						}
						String prodCatId = dataSet.getString("PROD_CAT_ID");
						if (prodCatId.length() != 0
								&& !selectedProduct.getField("PROD_CAT_ID")
										.getString().startsWith(prodCatId)) {
							throw new Exception(
									MessageFormat.format(bundle
											.getString("MSG_UNMATCH_PROD_CAT_ID"),
											newValue.getString(), prodCatId));
						}

						dataSet.setBigDecimal("PROD_CLS_ID", selectedProduct
								.getField("PROD_CLS_ID").getNumber());

						// The class price is loaded with the class flag set to true, unlike the
						// product code path, which passes false.
						if (dataSet == resultDataSet
								&& resultTable.getDataSet() == resultBxiTdDataSet) {
							Record rec = loadProductRecord(dataSet
									.getString("PUC_NUM"), selectedProduct
									.getField("PROD_CLS_ID").getNumber(), true);
							dataSet.setBigDecimal("RTNA_RATE", rec.getField(
									"RTNA_RATE").getNumber());
							dataSet.setBigDecimal("UNIT_PRICE", rec.getField(
									"UNIT_PRICE").getNumber());
							dataSet.setBigDecimal("DISC_RATE", rec.getField(
									"DISC_RATE").getNumber());
							dataSet.setBigDecimal("FNL_PRICE", rec
									.getField("FNL_PRICE").getNumber());
							dataSet.setBigDecimal("TAX_RATE", rec.getField(
									"TAX_RATE").getNumber());
							dataSet.setBigDecimal("MK_UNIT_PRICE", rec.getField(
									"MK_UNIT_PRICE").getNumber());
							dataSet.setBigDecimal("QTY", rec.getField("QTY")
									.getNumber());
							dataSet.setBigDecimal("VAL", rec.getField("VAL")
									.getNumber());
						}

						// In the bxi view the price also depends on the row's colour and edition,
						// and BOX is filled in place of QTY and VAL.
						if (dataSet == bxiResultDataSet
								&& resultTable.getDataSet() == bxiResultTdDataSet) {
							Record rec = loadColorRecord(bxiResultTdDataSet
									.getString("PUC_NUM"), selectedProduct
									.getField("PROD_CLS_ID").getNumber(),
									bxiResultTdDataSet.getBigDecimal("COLOR_ID"),
									bxiResultTdDataSet.getString("EDITION"));
							dataSet.setBigDecimal("RTNA_RATE", rec.getField(
									"RTNA_RATE").getNumber());
							dataSet.setBigDecimal("UNIT_PRICE", rec.getField(
									"UNIT_PRICE").getNumber());
							dataSet.setBigDecimal("DISC_RATE", rec.getField(
									"DISC_RATE").getNumber());
							dataSet.setBigDecimal("FNL_PRICE", rec
									.getField("FNL_PRICE").getNumber());
							dataSet.setBigDecimal("TAX_RATE", rec.getField(
									"TAX_RATE").getNumber());
							dataSet.setBigDecimal("MK_UNIT_PRICE", rec.getField(
									"MK_UNIT_PRICE").getNumber());
							dataSet.setBigDecimal("BOX", rec.getField("BOX")
									.getNumber());
						}

						dataSet.setString("PROD_NAME", selectedProduct
								.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", selectedProduct
								.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", selectedProduct
								.getField("QTY_DIGIT").getNumber());
						// A colour is copied only when the class is not multi-colour and has one
						// set; otherwise the row keeps its colour, which is never cleared here.
						BigDecimal colorId = !BoolStr
								.getBoolean(selectedProduct.getField("MULTI_COLOR")
										.getString())
								&& !selectedProduct.getField("COLOR_ID").isNull() ? selectedProduct
								.getField("COLOR_ID").getNumber()
								: null;
						String edition = !BoolStr
								.getBoolean(selectedProduct.getField(
										"MULTI_EDITION").getString())
								&& !selectedProduct.getField("EDITION")
										.isNull() ? selectedProduct.getField(
								"EDITION").getString() : null;
						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}
						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						// selectedProduct is cleared even on failure, so a stale pick is never
						// reused for the next edit.
						selectedProduct = null;
					}
				}
			}
		}
	}

	/**
	 * Validates a colour id. It acts only when no product or class lookup is in progress and the
	 * new value is not null.
	 */
	private class ResultDtlDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws RemoteException {
			if (suppressEvents) {
				return;
			}
			if (productRecord == null
					&& selectedProduct == null
					&& !newValue.isNull()) {
				if (selectedOrder == null) {
					// Without a picked colour, the colour can only be resolved inside a known
					// class, so an empty class is reported as a required PROD_CLS_CODE.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					}
					VariantHolder rs = new VariantHolder();
					VariantHolder err = new VariantHolder();
					if (!ProductColorHelper
							.get(new Object[] {
									dataSet.getBigDecimal("PROD_CLS_ID"),
									newValue.getBigDecimal() }, rs, err)) {
						throw new RuntimeException((String) err.value);
					}

					selectedOrder = (((RecordSet) rs.value).getRecord(0));
				}
				try {
					// A colour picked while the class was empty supplies the class fields as well.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", selectedOrder
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", selectedOrder
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", selectedOrder.getField(
								"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", selectedOrder.getField(
								"SPEC_GRP_ID").getString());

						dataSet.setBigDecimal("QTY_DIGIT", selectedOrder.getField(
								"QTY_DIGIT").getNumber());
					}
					// The edition is written only when the record has exactly one edition that
					// differs from the row's, so the column is not rewritten when nothing would
					// change.
					String edition = !BoolStr
							.getBoolean(selectedOrder
									.getField("MULTI_EDITION").getString())
							&& !selectedOrder.getField("EDITION").isNull()
							&& !(selectedOrder.getField("EDITION").getString())
									.equals(dataSet.getString("EDITION")) ? selectedOrder
							.getField("EDITION").getString()
							: null;
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// selectedOrder holds the picked colour and is cleared after use, even when
					// the validation throws.
					selectedOrder = null;
				}
			}
		}
	}

	/**
	 * Opens the colour picker: all colours when no class is set, otherwise only the colours within
	 * that class. The picked record goes to selectedOrder for the colour id listener.
	 */
	private class ResultDtlDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column col) {
			RecordSet colors;
			if (dataSet.isNull("PROD_CLS_ID")) {
				colors = ProductColorSelectDialog.select(
					PurchaseContractBatchAdjustFrame.this, null, false, false);
			} else {
				colors = ColorInProductSelectDialog
						.select(PurchaseContractBatchAdjustFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (colors != null) {
				selectedOrder = colors.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(selectedOrder.getField("COLOR_CODE").getString());
				return v;
			} else {
				return null;
			}
		}
	}
}
