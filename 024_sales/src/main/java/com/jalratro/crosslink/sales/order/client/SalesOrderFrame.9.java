package com.jalratro.crosslink.sales.order.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Sales order master/detail editor. Detail lookups hand their chosen record to the matching
 * validate listener through the productRecord, bxiRecord and editionRecord fields, so a listener
 * can skip a second server lookup when the record was just picked in a dialog.
 */
public class SalesOrderFrame extends MasterDetailFrame {
	private class DetailDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			updatePrice(column);
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Filter with PROD_CLS_ID
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet recordSet = EditionInProductSelectDialog.select(
					SalesOrderFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				editionRecord = recordSet.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(editionRecord.getField("EDITION").getString());
				return result;
			}
			return null;
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			updatePrice(column);
			updateAmounts(column);
		}
	}

	private class DetailDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			updateAmounts(column);
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent paramNavigationEvent) {
			// In plain mode row changes come from detailDataSet; in spread mode
			// DetailTdDataSetNavigationListener sends the event instead, so only one of them fires
			// per move.
			if (!detailCheckBox.isSelected()) {
				sendPssInfoEvent();
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// When a product or price record is pending, the class columns are being filled as
			// part of that assignment, so this listener leaves them alone to avoid overwriting
			// them or looking them up again.
			if (productRecord != null || priceRecord != null) {
				return;
			}
			String prodClsCode = newValue.getString();
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						extenderName, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// bxiRecord is only set when the value came from the class select dialog; typed
				// codes are resolved on the server here instead, and an unknown code aborts the
				// edit with the server's failure message.
				if (bxiRecord == null) {
					VariantHolder recordSets = new VariantHolder();
					TransientRecordSet[] sets = new TransientRecordSet[2];
					sets[0] = new TransientRecordSet();
					recordSets.value = sets;
					VariantHolder failure = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true,
							SalesOrderFrame.this, recordSets, failure)) {
						throw new Exception((String)failure.value);
					}
					bxiRecord = ((RecordSet[])recordSets.value)[0].getRecord(0);
					// Replaces the typed text with the canonical code from the record, so the
					// column stores the stored form of the code.
					newValue.setString(bxiRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				BigDecimal colorID = null;
				String edition = null;
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", bxiRecord.getField(
							"PROD_CLS_ID").getNumber());
					applyProductPrice(newValue.toString(), true, dataSet);
					dataSet.setString("PROD_NAME", bxiRecord
							.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", bxiRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", bxiRecord
							.getField("QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(extenderName,
									(StorageDataSet) dataSet, bxiRecord);
					// A colour is filled in only when the class has a single colour and that
					// colour is not null; otherwise COLOR_ID keeps its current value. The same
					// rule applies to EDITION below.
					colorID = !BoolStr.getBoolean(bxiRecord.getField(
							"MULTI_COLOR").getString())
							&& !bxiRecord.getField("COLOR_ID").isNull() ? bxiRecord
							.getField("COLOR_ID").getNumber()
							: null;
					edition = !BoolStr.getBoolean(bxiRecord.getField(
							"MULTI_EDITION").getString())
							&& !bxiRecord.getField("EDITION").isNull() ? bxiRecord
							.getField("EDITION").getString()
							: null;
					if (colorID != null)
						dataSet.setBigDecimal("COLOR_ID", colorID);
					if (edition != null)
						dataSet.setString("EDITION", edition);
				} finally {
					// Cleared in finally so a stale dialog selection can never apply to a later
					// edit, even when a set call throws.
					bxiRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if ((recordSet = ProductClassSelectDialog.select(
					SalesOrderFrame.this, null, false, false)) != null) {
				bxiRecord = recordSet.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
				return result;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String prodCode = newValue.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						extenderName, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// The lookup is skipped only when the dialog record matches the code being
				// validated. If the user picked one product and then typed another code, the typed
				// code wins.
				if (productRecord == null
						|| !productRecord.getField("PROD_CODE").getString()
								.equals(prodCode)) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder failure = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true,
							SalesOrderFrame.this, recordSet,
							failure)) {
						throw new Exception((String)failure.value);
					}
					productRecord = ((RecordSet) recordSet.value).getRecord(0);
					newValue.setString(productRecord.getField("PROD_CODE")
							.getString());
				}
				try {
					dataSet.setBigDecimal("PROD_ID", productRecord.getField(
							"PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", productRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", productRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", productRecord.getField(
							"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
							"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", productRecord
							.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(extenderName,
									(StorageDataSet) dataSet, productRecord);
					dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
							"COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
							"SPEC_ID").getNumber());
					dataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());
					// Price is applied only when the edit is on the plain detail grid. In spread
					// mode the row is written through the TdDataSet, and this check skips the
					// price step there.
					if (dataSet == detailDataSet
							&& detailTable.getDataSet() == detailDataSet) {
						applyProductPrice(newValue.toString(), false, dataSet);
					}
				} finally {
					// Always reset, matching bxiRecord above, so the next validation starts
					// without a pending record.
					productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if ((recordSet = ProductSelectDialog.select(
					SalesOrderFrame.this, null, false, false)) != null) {
				productRecord = recordSet.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(productRecord.getField("PROD_CODE")
						.getString());
				return result;
			}
			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			updateAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// Rounds the quantity to the product's QTY_DIGIT decimals, half up. With QTY_DIGIT
				// = 0, 2.5 becomes 3. This needs QTY_DIGIT to be set on the row before a quantity
				// is entered.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				// Negative quantities are rejected unless allowNegative is set. Zero is allowed.
				if (!allowNegative
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(
							MessageFormat.format(
									DataModel
											.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
									DataModel.getDefault().getCaption(
											"PSO_DTL.QTY"), Integer.valueOf(0)));
				}
			}
		}
	}

	private class DetailDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			updateAmounts(column);
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			updatePrice(column);
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent paramActionEvent) {
			try {
				// The pending row must post before the grid switches views, because the two views
				// share detailDataSet and an unposted edit would be lost or left half-applied.
				detailTable.getDataSet().post();
			} catch (DataSetException e) {
				// Revert the check box when the pending row cannot be posted
				detailCheckBox.setSelected(!detailCheckBox.isSelected());
				// With a global exception listener registered, the error is shown through it and
				// the switch is abandoned. Without one, the exception is rethrown to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, e));
					return;
				} else {
					throw e;
				}
			}

			// Selected means the spread view. The TdDataSet is bound to detailDataSet and
			// registered in detailTdDataSets. Unselecting unbinds it and removes the entry, so
			// only one view is ever live.
			if (detailCheckBox.isSelected()) {
				detailSpreadedTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailSpreadedTdDataSet);
				detailTdDataSets.put(detailDataSet, detailSpreadedTdDataSet);
			} else {
				detailSpreadedTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(detailCheckBox.isSelected());
			// Re-navigating to the current row fires the navigation listeners of the newly shown
			// view, so the info panel refreshes for that row.
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent paramNavigationEvent) {
			if (detailCheckBox.isSelected()) {
				sendPssInfoEvent();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow keysRow) {
			// Both a class code and a spec number are needed to identify a product. With either
			// one empty, PROD_CODE is cleared rather than looked up.
			if (keysRow.getString("PROD_CLS_CODE").length() == 0
					|| keysRow.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSet = new VariantHolder();
				recordSet.value = new TransientRecordSet();
				VariantHolder failure = new VariantHolder();
				try {
					// The spec number is prefixed with "#" before being passed to the product
					// lookup; the lookup is called with the class, colour, spec and edition as one
					// key.
					if (!ProductHelper.getByNumber(new Object[] {
							keysRow.getString("PROD_CLS_CODE"),
							keysRow.getString("COLOR_CODE"),
							"#" + keysRow.getString("SPEC_NUM"),
							keysRow.getString("EDITION") }, false, null,
							recordSet, failure)) {
						throw new Exception((String)failure.value);
					}
					// Setting PROD_CODE triggers the prod-code validate listener, which finds
					// productRecord already matching and reuses it instead of querying again.
					productRecord = ((RecordSet) recordSet.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					// The TdKeysValidateListener signature cannot throw checked exceptions, so
					// lookup failures are rewrapped as DataSetException.
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			// Switching the BXI flag discards the rows of the mode being left. Turning it on
			// empties detailDataSet, and turning it off empties plainTdDataSet, so the order never
			// holds rows from both modes.
			if (BoolStr.getBoolean(value.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				plainTdDataSet.deleteAllRows();
			}
			if (BoolStr.getBoolean(value.getString())
					&& detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiPanel);
			}
			showRowStatus();
		}
	}

	private class MasterDataSetDelivAddrColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			String ownerType = null;
			BigDecimal ownerID = null;
			// The address owner is the receiving warehouse when one is set, otherwise the vendee.
			// With neither, the free-form address editor is used.
			if (!dataSet.isNull("RCV_WAREH_ID")) {
				ownerType = "WH";
				ownerID = dataSet.getBigDecimal("RCV_WAREH_ID");
			} else if (!dataSet.isNull("VENDEE_ID")) {
				ownerType = "VE";
				ownerID = dataSet.getBigDecimal("VENDEE_ID");
			}
			boolean shared = ownerType == null ? false : BoolStr
					.getBoolean(SalesOrderFrame.this.addressTypeCodeTable.get(new String[] { ownerType },null));
			// Maps order columns to address fields as column:field pairs separated by semicolons.
			// The same map is used both to read and to write the address.
			String map = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
			Variant dummyReturnValue = new Variant();
			if (shared) {
				HashMap addr = SysUnitAddressDialog.select(
						SalesOrderFrame.this, "PSO.DELIV_ADDR", ownerID);
				if (addr == null) {
					return null;
				}
				SysUnitAddressDialog.setAddress(dataSet, map, addr);
			} else {
				HashMap addr = AddressEditor.defaultEditor
						.edit(SalesOrderFrame.this, "PSO.DELIV_ADDR",
								AddressEditor.getAddress(dataSet, map));
				if (addr == null) {
					return null;
				}
				AddressEditor.setAddress(dataSet, map, addr);
			}
			// The address columns are already written above. The returned value is only the
			// column's current value, so the custom edit reports a result without changing it.
			dummyReturnValue.setString(dataSet.getString(column.getColumnName()));
			return dummyReturnValue;
		}
	}

	private JPanel buttonPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox detailCheckBox;
	private JPanel bxiPanel;
	private TdDataSet detailSpreadedTdDataSet;
	private TdDataSet plainTdDataSet;
	private boolean allowNegative = false;
	private String extenderName;
	private PatternedCodeTable addressTypeCodeTable = null;
	private Record productRecord = null;
	private Record priceRecord = null;
	private Record editionRecord = null;
	private Record bxiRecord = null;
	private PriceValue priceValue = null;
}
