package com.jalratro.crosslink.internalbusiness.order.client;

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

public class InternalContractBatchAdjustFrame extends FunctionFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalContractBatchAdjustFrame.class.getPackage()
					.getName()+".Res");

	private JdbTable sourceTable;

	private JCheckBox bindingCheckBox;

	private JPanel buttonPanel;

	private JdbComboBox colorComboBox;

	private JdbButton colorButton;

	private JdbComboBox editionComboBox;

	private StorageDataSet sourceDataSet;

	private TdDataSet batchTdDataSet;

	private StorageDataSet resultDataSet;

	private Record pendingRecord = null;

	private Record productClassRecord = null;

	private Record colorRecord = null;

	private class SourceSpreadedCheckItemListener
			implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			try {
				// A pending edit must be posted before the table's data set is swapped, or the
				// edit would be left in the data set being detached.
				sourceTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				// Revert the checkbox when the pending edit cannot be posted
				bindingCheckBox.setSelected(!bindingCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(sourceDataSet, sourceTable, ex));
				}
				else
					throw ex;
				return;
			}

			// Selecting the checkbox wraps the source rows in the batch data set so the table
			// edits through it, and clearing it shows the raw rows again with inserts disabled.
			if (bindingCheckBox.isSelected()) {
				sourceDataSet.setEnableInsert(true);
				batchTdDataSet.setDataSet(sourceDataSet);
				sourceTable.setDataSet(batchTdDataSet);
			}
			else {
				batchTdDataSet.setDataSet(null);
				sourceTable.setDataSet(sourceDataSet);
				sourceDataSet.setEnableInsert(false);
			}
			// Repositioning on the current row makes the table refresh against whichever data set
			// it now shows.
			sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
			refreshButtonStates();
		}
	}

	private class SourceRplDataSetProdClsCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// While pendingRecord is set, codes are assigned without lookup or defaulting.
			if (pendingRecord == null) {
				String code = value.getString();
				// An empty code clears the class together with its colour and edition, since
				// neither means anything without a class.
				if (code.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				}
				else {
					// A record already chosen in the selection dialog is reused if its code
					// matches, so the server lookup only runs for typed codes.
					if (productClassRecord == null || !productClassRecord
							.getField("PROD_CLS_CODE").getString().equals(
									code))
					{
						VariantHolder response = new VariantHolder();
						TransientRecordSet[] arguments = new TransientRecordSet[2];
						arguments[0] = new TransientRecordSet();
						response.value = arguments;
						VariantHolder errorMessage = new VariantHolder();
						if (!ProductClassHelper.get(code, true,
								InternalContractBatchAdjustFrame.this,
								response, errorMessage))
							throw new Exception((String) errorMessage.value);
						productClassRecord = ((RecordSet[]) response.value)[0]
								.getRecord(0);
						// The typed value is replaced by the code from the record, so the column
						// holds the code as the class record stores it.
						value.setString(productClassRecord
								.getField("PROD_CLS_CODE").getString());
					}
					// The finally block clears the cached class record even when validation
					// throws, so a stale record is never reused for the next code.
					try {
						if (BoolStr.getBoolean(productClassRecord.getField(
								"END_OF_PDN").getString())) {
							// A class that has ended production is rejected only when the row's
							// vendor is the class's manufacturer; other vendors may still supply
							// it.
							if (dataSet.getBigDecimal("VENDER_ID").compareTo(
									productClassRecord.getField("MFR_ID")
											.getNumber()) == 0)
								throw new Exception(MessageFormat.format(
										resourceBundle
												.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
										new Object[] {
												dataSet.getString("VENDER_NUM"),
												value.toString() }));
						}

						dataSet.setBigDecimal("PROD_CLS_ID",
								productClassRecord.getField("PROD_CLS_ID")
										.getNumber());

						boolean multiColor = BoolStr.getBoolean(productClassRecord
								.getField("MULTI_COLOR").getString());
						boolean multiEdition = BoolStr.getBoolean(productClassRecord
								.getField("MULTI_EDITION").getString());
						BigDecimal defaultColor = !multiColor
								&& !productClassRecord.getField("COLOR_ID")
										.isNull() ? productClassRecord.getField(
								"COLOR_ID").getNumber() : null;
						String defaultEdition = !multiEdition
								&& !productClassRecord.getField("EDITION")
										.isNull() ? productClassRecord
								.getField("EDITION").getString() : null;

						// A single-colour class fills in its own colour, while a multi-colour
						// class starts at the unknown colour until one is picked; a single-colour
						// class with no colour leaves COLOR_ID unchanged.
						if (defaultColor != null) {
							dataSet.setBigDecimal("COLOR_ID", defaultColor);
						}
						else if (multiColor) {
							dataSet.setBigDecimal("COLOR_ID",
									Global.UNKNOWN_ID);
						}

						// Editions follow the same rule, with "#" as the starting value for
						// multi-edition classes.
						if (defaultEdition != null) {
							dataSet.setString("EDITION",
									defaultEdition);
						}
						else if (multiEdition) {
							dataSet.setString("EDITION",
									"#");
						}

						// Colour and edition can only be chosen when the class allows more than
						// one.
						editionComboBox.setEnabled(multiEdition);
						colorComboBox.setEnabled(multiColor);
						colorButton.setEnabled(multiColor);
					}
					finally {
						pendingRecord = null;
						productClassRecord = null;
					}
				}
			}
		}
	}

	private class SourceRplDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = ProductClassSelectDialog.select(
					InternalContractBatchAdjustFrame.this, null, false, false);

			if (result != null) {
				productClassRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(productClassRecord
						.getField("PROD_CLS_CODE").getString());
				return value;
			}
			else
				return null;
		}
	}

	private class SourceRplDataSetColorIdColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws RemoteException {
			// The colour listener does nothing while the class listener is assigning a colour,
			// since productClassRecord is still set then, and nothing for a null colour.
			if (pendingRecord == null && productClassRecord == null && !value.isNull()) {

				// A colour picked in the dialog arrives in colorRecord; a typed colour is looked
				// up against the row's class, which must be set first.
				if (colorRecord == null) {
					if (dataSet.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(
								dataSet.getColumn("PROD_CLS_CODE"));
					VariantHolder result = new VariantHolder();
					VariantHolder errorMessage = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] {
							dataSet.getBigDecimal("PROD_CLS_ID"),
							value.getBigDecimal() }, result, errorMessage))
						throw new RuntimeException((String) errorMessage.value);
					colorRecord = ((RecordSet) result.value).getRecord(0);
				}

				try {
					// A colour chosen without a class also fixes the class, taken from the colour
					// record.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", colorRecord
								.getField("PROD_CLS_CODE").getString());
					}

					// The colour's edition is copied only when the colour has a single edition
					// that differs from the row's current one.
					String edition = BoolStr.getBoolean(colorRecord.getField(
							"MULTI_EDITION").getString())
							|| colorRecord.getField("EDITION").isNull()
							|| colorRecord.getField("EDITION").getString()
									.equals(dataSet.getString("EDITION")) ? null
							: colorRecord.getField("EDITION").getString();

					if (edition != null)
						dataSet.setString("EDITION", edition);
					dataSet.setBigDecimal("COLOR_ID", colorRecord
							.getField("COLOR_ID").getNumber());
				}
				finally {
					// Cleared in finally so a failed validation cannot leave a colour record
					// behind for the next edit.
					colorRecord = null;
				}
			}
		}
	}

	private class SourceRplDataSetColorNameColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result;
			// Without a class every colour is offered; with one, only the colours of that class.
			if (dataSet.isNull("PROD_CLS_ID"))
				result = ProductColorSelectDialog.select(
						InternalContractBatchAdjustFrame.this, null, false,
						false);
			else
				result = ColorInProductSelectDialog.select(
						InternalContractBatchAdjustFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			if (result != null) {
				colorRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(colorRecord.getField("COLOR_NAME").getString());
				// Setting COLOR_ID here runs the colour validation with colorRecord already set,
				// so no second lookup is made.
				dataSet.setBigDecimal("COLOR_ID", colorRecord.getField(
						"COLOR_ID").getNumber());
				return value;
			}
			else
				return null;
		}
	}

}
