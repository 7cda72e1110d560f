package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle(PurchaseContractBatchAdjustFrame.class.getPackage()
					.getName()
					+ ".Res");
	private JdbTable sourceTable;
	private JCheckBox bxiSubCheckBox2;
	private JCheckBox autoCheckBox;
	private JPanel buttonPanel;
	private JdbComboBox colorCombo;
	private JdbButton colorButton;
	private JdbComboBox editionCombo;
	private StorageDataSet sourceDataSet;
	private TdDataSet spreadDataSet;
	private StorageDataSet resultDataSet;
	private Record cachedRecord = null;
	// for product class exist validate
	private Record productClassRecord = null;
	// for color exist validate
	private Record colorRecord = null;

	private class SourceRplDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * The chosen record is kept for the validator, which can then skip a server lookup for the
		 * same code.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.select(
					PurchaseContractBatchAdjustFrame.this, null, false, false);

			if (recordSet != null) {
				productClassRecord = recordSet.getRecord(0);

				Variant var = new Variant(Variant.STRING);

				var
						.setString(productClassRecord.getField("PROD_CLS_CODE")
								.getString());

				return var;
			}

			return null;
		}
	}

	private class SourceRplDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant var)
				throws Exception {
			// While cachedRecord is set, values are being filled in rather than typed, so no
			// lookup or dependent-column reset is done.
			if (cachedRecord != null) {
				return;
			}

			String value = var.getString();

			// An emptied class code also clears the class id and the color and edition that depend
			// on it.
			if (value.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");

				return;
			}

			// The record from the selection dialog is reused only if the code was not changed
			// after picking; otherwise the class is looked up by the typed code.
			if ((productClassRecord == null)
					|| !productClassRecord.getField("PROD_CLS_CODE").getString()
							.equals(value)) {
				VariantHolder vh = new VariantHolder();

				vh.value = new TransientRecordSet[2];
				((TransientRecordSet[]) vh.value)[0] = new TransientRecordSet();

				VariantHolder msg = new VariantHolder();

				if (!ProductClassHelper
						.get(value, true, PurchaseContractBatchAdjustFrame.this, vh, msg)) {
					throw new Exception((String) msg.value);
				}

				productClassRecord = ((RecordSet[]) vh.value)[0].getRecord(0);
				// Writes back the code as stored on the record, so the column keeps the canonical
				// form of what was entered.
				var.setString(productClassRecord.getField("PROD_CLS_CODE")
						.getString());
			}

			try {
				// a ceased product class of this vender is refused
				if (BoolStr.getBoolean(productClassRecord.getField("END_OF_PDN")
						.getString())
						&& dataSet
								.getBigDecimal("VENDER_ID")
								.compareTo(
										productClassRecord.getField("MFR_ID")
												.getNumber()) == 0) {
					throw new Exception(MessageFormat
							.format(
									bundle
											.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
									new Object[] { dataSet.getString("VENDER_NUM"),
											var.toString() }));
				}

				dataSet.setBigDecimal("PROD_CLS_ID", productClassRecord
								.getField("PROD_CLS_ID").getNumber());

				boolean multiColor = BoolStr.getBoolean(productClassRecord
								.getField("MULTI_COLOR").getString());
				boolean multiEdition = BoolStr.getBoolean(productClassRecord
								.getField("MULTI_EDITION").getString());
				// A single-color class fixes the row's color to the class color. A multi-color
				// class starts with Global.UNKNOWN_ID until a color is picked. A class with
				// neither leaves COLOR_ID as it was.
				BigDecimal colorId = (multiColor || productClassRecord
						.getField("COLOR_ID").isNull()) ? null
						: productClassRecord.getField("COLOR_ID").getNumber();
				String edition = (multiEdition || productClassRecord.getField(
						"EDITION").isNull()) ? null : productClassRecord
						.getField("EDITION").getString();

				if (colorId != null) {
					dataSet.setBigDecimal("COLOR_ID", colorId);
				} else if (multiColor) {
					dataSet.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
				}

				if (edition != null) {
					dataSet.setString("EDITION", edition);
				} else if (multiEdition) {
					// "#" is the edition placeholder for a multi-edition class, in the same way as
					// the unknown color id.
					dataSet.setString("EDITION", "#");
				}

				// Color and edition can be chosen only when the class allows more than one.
				editionCombo.setEnabled(multiEdition);
				colorCombo.setEnabled(multiColor);
				colorButton.setEnabled(multiColor);
			} finally {
				// Cleared in every case, so only a record chosen in the dialog just before this
				// edit can skip the server lookup; the next validation looks the code up again.
				productClassRecord = null;
			}
		}
	}

	private class SourceRplDataSetColorNameColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if (dataSet.isNull("PROD_CLS_ID")) {
				recordSet = ProductColorSelectDialog.select(
						PurchaseContractBatchAdjustFrame.this, null, false,
						false);
			} else {
				recordSet = ColorInProductSelectDialog.select(
						PurchaseContractBatchAdjustFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (recordSet != null) {
				colorRecord = recordSet.getRecord(0);

				Variant var = new Variant(Variant.STRING);

				var.setString(colorRecord.getField("COLOR_NAME").getString());

				return var;
			}

			return null;
		}
	}

	private class SourceRplDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant var)
				throws RemoteException {
			if (cachedRecord != null) {
				return;
			}

			// While the product class validator is running, productClassRecord is still set and
			// its own COLOR_ID assignment re-enters here, so that assignment is accepted without a
			// color lookup. A null color needs no check.
			if ((productClassRecord != null) || var.isNull()) {
				return;
			}

			// colorRecord is set only by the color dialog. When it is null, the typed color id is
			// checked against the current class, so a class must be entered first.
			if (colorRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));
				}

				VariantHolder vhRecordSet = new VariantHolder();
				VariantHolder vhMessage = new VariantHolder();

				if (!ProductColorHelper.get(
						new Object[] {
								dataSet.getBigDecimal("PROD_CLS_ID"),
								var.getBigDecimal() }, vhRecordSet, vhMessage)) {
					throw new RuntimeException((String) vhMessage.value);
				}

				colorRecord = ((RecordSet) vhRecordSet.value).getRecord(0);
			}

			try {
				// A color picked without a class fills in the class it belongs to.
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
							"PROD_CLS_CODE").getString());
				}

				// The edition is overwritten only when the color's class has a single, non-null
				// edition that differs from the row's edition.
				String edition = BoolStr.getBoolean(colorRecord.getField(
						"MULTI_EDITION").getString())
						|| colorRecord.getField("EDITION").isNull()
						|| colorRecord.getField("EDITION").getString().equals(
								dataSet.getString("EDITION")) ? null
						: colorRecord.getField("EDITION").getString();

				if (edition != null) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				colorRecord = null;
			}
		}
	}

	private class SourceSpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			try {
				// Posting first keeps a pending row edit from being lost or left half-validated
				// when the table's data set is swapped.
				sourceTable.getDataSet().post();
			} catch (DataSetException e) {
				// On a failed post the checkbox is flipped back, so its state still matches the
				// data set the table shows.
				bxiSubCheckBox2.setSelected(!bxiSubCheckBox2.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(sourceDataSet, sourceTable, e));
				} else {
					throw e;
				}

				return;
			}

			if (bxiSubCheckBox2.isSelected()) {
				// Inserting into the source is allowed only while the spread view wraps it, and it
				// is turned off only after the table is back on the source.
				sourceDataSet.setEnableInsert(true);
				spreadDataSet.setDataSet(sourceDataSet);
				sourceTable.setDataSet(spreadDataSet);
			} else {
				spreadDataSet.setDataSet(null);
				sourceTable.setDataSet(sourceDataSet);
				sourceDataSet.setEnableInsert(false);
			}

			// Moving to the current row again makes the table and bound controls refresh against
			// the data set now attached.
			sourceTable.getDataSet().goToRow(
					sourceTable.getDataSet().getRow());
			refreshButtonStates();
		}
	}

}
