package com.jalratro.crosslink.sales.order.client;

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
import com.jalratro.econnect.client.Consumer;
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
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SalesContractBatchAdjustFrame extends FunctionFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SalesContractBatchAdjustFrame.class.getPackage()
					.getName()
					+ ".Res");

	private JLabel statusLabel;

	private JPanel mainPanel;

	private JCheckBox sourceReplaceCheckBox;

	private JCheckBox sourceSpreadCheckBox;

	private JPanel replacePanel;

	private JdbComboBox colorComboBox;

	private JdbButton actionButton2;

	private JdbComboBox comboBox2;

	private JdbTable sourceTable;

	private StorageDataSet sourceDataSet;

	private TdDataSet adjustDetailSet;

	private Record currentProduct = null;

	private Record detailRecord = null;

	private JCheckBox checkBox;

	private Record colorRecord = null;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Reacts to the spread checkbox by swapping the table between the flat source set and the
	 * adjust-detail view layered over it; the current edit is posted first so no pending row is
	 * lost in the swap.
	 */
	private class SourceSpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			try {
				sourceTable.getDataSet().post();
			} catch (DataSetException e) {
				// A failed post rolls the checkbox back, so the checkbox keeps matching the data
				// set the table actually shows; returning here leaves the view unchanged.
				sourceSpreadCheckBox
						.setSelected(!sourceSpreadCheckBox.isSelected());
				// With no exception listeners registered the DataSetException is rethrown to the
				// caller instead of being reported.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(sourceDataSet, sourceTable, e));
				else
					throw e;
				return;
			}
			if (sourceSpreadCheckBox.isSelected()) {
				// Inserts are allowed on the source set only while the detail view is layered over
				// it; unspreading turns them off again once the table no longer points at the
				// detail view.
				sourceDataSet.setEnableInsert(true);
				adjustDetailSet.setDataSet(sourceDataSet);
				sourceTable.setDataSet(adjustDetailSet);
			} else {
				adjustDetailSet.setDataSet(null);
				sourceTable.setDataSet(sourceDataSet);
				sourceDataSet.setEnableInsert(false);
			}

			// Re-navigating to the same row makes the newly bound data set refresh its current-row
			// state after the swap.
			sourceTable.getDataSet().goToRow(
					sourceTable.getDataSet().getRow());

			updateCounts();
		}
	}

	/**
	 * Validates a typed product class code and fills the class, color and edition columns from the
	 * looked-up class record. It does nothing while currentProduct is set.
	 */
	private class SourceRplDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (currentProduct != null) {
				return;
			}
			String code = variant.getString();
			// An empty code clears the dependent ids so no stale class, color or edition stays on
			// the row.
			if (code.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// detailRecord is already set when the value came from the selection dialog and
				// still matches, which spares a second server lookup.
				if (detailRecord == null
						|| !detailRecord.getField("PROD_CLS_CODE").getString()
								.equals(code)) {
					VariantHolder resultVariantHolder = new VariantHolder();
					TransientRecordSet recordSets[] = new TransientRecordSet[2];
					recordSets[0] = new TransientRecordSet();
					resultVariantHolder.value = recordSets;
					VariantHolder messageHolder = new VariantHolder();
					if (ProductClassHelper.get(code, true,
							SalesContractBatchAdjustFrame.this,
							resultVariantHolder, messageHolder)) {
						detailRecord = ((RecordSet[]) resultVariantHolder.value)[0]
								.getRecord(0);
					} else {
						throw new Exception((String) messageHolder.value);
					}

					// The entered text is replaced with the code held on the found record.
					variant.setString(detailRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				try {
					// A class that has ended production is rejected only when its manufacturer is
					// the current owner.
					if (BoolStr.getBoolean(detailRecord.getField("END_OF_PDN")
							.getString())
							&& ownerId.compareTo(detailRecord.getField("MFR_ID")
									.getNumber()) == 0) {
						throw new Exception(MessageFormat.format(
								resourceBundle
										.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
								Consumer.getDefaultConsumer().getEnv(
										"OWNER_CODE"), variant.toString()));
					}

					dataSet.setBigDecimal("PROD_CLS_ID", detailRecord.getField(
							"PROD_CLS_ID").getNumber());

					boolean multiColorFlag = BoolStr.getBoolean(detailRecord
							.getField("MULTI_COLOR").getString());
					boolean multiEditionFlag = BoolStr.getBoolean(detailRecord
							.getField("MULTI_EDITION").getString());

					// A fixed color or edition is copied only for single-color or single-edition
					// classes; multi classes get the placeholder values Global.UNKNOWN_ID and "#"
					// so the user must pick one.
					BigDecimal colorId = !multiColorFlag
							&& !detailRecord.getField("COLOR_ID").isNull() ? detailRecord
							.getField("COLOR_ID").getNumber() : null;

					String edition = !multiEditionFlag
							&& !detailRecord.getField("EDITION").isNull() ? detailRecord
							.getField("EDITION").getString() : null;

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					} else if (multiColorFlag) {
						dataSet.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
					}

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					} else if (multiEditionFlag) {
						dataSet.setString("EDITION", "#");
					}

					// The color and edition editors are enabled only for classes that have more
					// than one choice.
					comboBox2.setEnabled(multiEditionFlag);
					colorComboBox.setEnabled(multiColorFlag);
					actionButton2.setEnabled(multiColorFlag);
				} finally {
					// Clearing detailRecord in finally makes any later edit look the class up
					// again, even when validation threw.
					detailRecord = null;
				}
			}
		}
	}

	private class SourceRplDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet classRecordSet = null;
			if ((classRecordSet = ProductClassSelectDialog.select(
					SalesContractBatchAdjustFrame.this, null, false, false)) != null) {
				// Stores the picked record so the following validate call reuses it instead of
				// looking the code up again.
				detailRecord = classRecordSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(detailRecord.getField("PROD_CLS_CODE").getString());
				return var;
			} else {
				return null;
			}
		}
	}

	private class SourceReplaceCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			replacePanel.setVisible(sourceReplaceCheckBox.isSelected());
		}
	}

	/**
	 * Validates a chosen color against the row's product class, filling in the class when none was
	 * set and an edition forced by the color.
	 */
	private class SourceRplDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws RemoteException {
			// Skipped while a class validation is in progress, since detailRecord is non-null
			// then, or when the color is being cleared.
			if (currentProduct == null && detailRecord == null
					&& !variant.isNull()) {
				if (colorRecord == null) {
					// Without a class there is nothing to look the color up in, so the class code
					// is reported as required.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					}
					VariantHolder resultVariantHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					if (ProductColorHelper.get(new Object[] {
							dataSet.getBigDecimal("PROD_CLS_ID"),
							variant.getBigDecimal() }, resultVariantHolder,
							messageHolder)) {
						colorRecord = ((RecordSet) resultVariantHolder.value)
								.getRecord(0);
					} else {
						throw new RuntimeException((String) messageHolder.value);
					}
				}

				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
					}
					
					// The edition is overwritten only when the color record fixes a single edition
					// that differs from the current one.
					String edition = 
						(
                              !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
							    && !colorRecord.getField("EDITION").isNull()
							    && !colorRecord.getField("EDITION").getString().equals(
										dataSet.getString("EDITION"))
						)? colorRecord.getField("EDITION").getString():null;
					
					if(edition != null){
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// colorRecord is reset in finally so a later edit looks the color up again.
					colorRecord = null;
				}
			}
		}
	}

	private class SourceRplDataSetColorNameColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet colorRecordSet = null;
			// With no class chosen yet, any product color may be picked; otherwise only colors of
			// that class are offered.
			if (dataSet.isNull("PROD_CLS_ID")) {
				colorRecordSet = ProductColorSelectDialog.select(
						SalesContractBatchAdjustFrame.this, null, false, false);
			} else {
				colorRecordSet = ColorInProductSelectDialog.select(
						SalesContractBatchAdjustFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (colorRecordSet != null) {
				colorRecord = colorRecordSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(colorRecord.getField("COLOR_NAME").getString());
				return var;
			} else {
				return null;
			}
		}
	}
}
