package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

public class RegulationOrderFrame extends MasterDetailFrame {
	private boolean allowNegativeBox = false;
	private String docProductClassFormula;

	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;

	private StorageDataSet lineDataSet2;
	private TdDataSet bxiSelectionDataSet;

	private JCheckBox byClassCheck;
	private JCheckBox assisInputCheckBox;
	private JCheckBox assisInfoCheckBox;
	private TableScrollPane tableScrollPane;

	private class DetailAssisInputCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Unit scope is synced only when the panel becomes visible.
			productInputPanel.setVisible(assisInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
				sendProductEvent();
			}
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		@Override
		public void navigated(NavigationEvent e) {
			// While entry is by class, moving between rows does not push product info to the side
			// panel.
			if (!byClassCheck.isSelected()) {
				sendProductEvent();
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		@Override
		public void validate(TdDataSet td, ReadWriteRow row) {
			bxiSelectionDataSet.getKeysValidateListener().validate(td, row);
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int row, ReadWriteRow readWriteRow) {
			try {
				readWriteRow.setString(
						"COLOR_CODE",
						ColorHelper
								.getByColorId(readWriteRow
										.getBigDecimal("COLOR_ID"))
								.getField("COLOR_CODE").getString());
			} catch (Exception e) {
				// Ignore
			}
			String eigenStr = readWriteRow.getString("EGN_STR");
			SpecHelper
					.fillInEigenString(readWriteRow.getString("EGN_STR"),
							readWriteRow, "QTY", true);
			if (readWriteRow.getBigDecimal("SAT_ID").compareTo(
					Global.UNKNOWN_ID) == 0) {
				// For a row with an unknown SAT_ID, the spec id is the text before the first '='.
				// For example, "12=3" gives spec id 12. A string without a numeric prefix throws
				// NumberFormatException here.
				BigDecimal id = new BigDecimal(eigenStr.split(
						"\\=")[0]);
				readWriteRow.setBigDecimal("BLK_SPEC_ID", id);
				readWriteRow.setString("BLK_SPEC_NUM",
						SpecHelper
								.getBySpecId(id)
								.getField("SPEC_NUM").getString());
			} else {
				readWriteRow.setAssignedNull("BLK_SPEC_ID");
				readWriteRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// Events are disabled during the reset so it does not fire listeners for every loaded
			// row. The finally block turns them back on even if the reset fails.
			lineDataSet2.enableDataSetEvents(false);
			try {
				lineDataSet2.reset();
			} finally {
				lineDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		@Override
		public void dataStored(StoreEvent e) {
			lineDataSet2.enableDataSetEvents(false);
			try {
				lineDataSet2.reset();
			} finally {
				lineDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}

		@Override
		public void validate(final DataSet detailDataSet, final Column column,
				final Variant value) {
			if (!value.isNull()) {
				// The quantity is rounded half up to the product's QTY_DIGIT scale before the sign
				// check. For example, 2.345 with QTY_DIGIT 2 becomes 2.35.
				value.setBigDecimal(value.getBigDecimal().setScale(
						detailDataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				// Negative quantities are rejected unless allowNegativeBox is set.
				if (!allowNegativeBox
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("RGO_DTL.QTY"),
							0));
				}
			}
		}
	}

	private class DetailDataSetPuTaxColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}

		@Override
		public void validate(final DataSet detailDataSet, final Column column,
				final Variant value) throws Exception, DataSetException {
			// An empty tax becomes zero, but only when both unit value and tax rate are present.
			if (value.isNull()) {
				if (!detailDataSet.isNull("PU_VAL")
						&& !detailDataSet.isNull("PU_TAX_RATE")) {
					value.setBigDecimal(BigDecimal.ZERO);
				}
			} else {
				// A tax whose magnitude is at least the unit value is replaced by half the unit
				// value. For example, PU_VAL 100 with tax 120 becomes 50. The halving goes through
				// double, so the result may carry binary fraction digits.
				if ((value.getBigDecimal().abs()).compareTo(detailDataSet
						.getBigDecimal("PU_VAL").abs()) >= 0) {
					value.setBigDecimal(new BigDecimal(detailDataSet
							.getBigDecimal("PU_VAL").doubleValue() / 2));
				}
			}
		}
	}

	private class DetailDataSetPuTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			syncPriceFields(column);
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			syncPriceFields(column);
		}
	}

	private class DetailDataSetPuFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			syncPriceFields(column);
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetPuMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetPuUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			syncPriceFields(column);
		}
	}

	private class DetailDataSetPuDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			syncPriceFields(column);
		}
	}

	private Record productRecord = null;
	private Record colorRecord = null;
	private Record dtlRecord = null;

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// A selection made in the product picker leaves productRecord set; the lookup is
			// skipped when its code matches. The finally block clears it, so the next typed code
			// is always looked up again.
			String prodCode = value.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductClassFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
				return;
			}
			if (productRecord == null
					|| !productRecord.getField("PROD_CODE").getString()
							.equals(prodCode)) {
				VariantHolder productHolder = new VariantHolder();
				productHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductHelper.getByNumber(prodCode, true,
						RegulationOrderFrame.this, productHolder,
						errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				productRecord = ((RecordSet) productHolder.value)
						.getRecord(0);
				value.setString(productRecord.getField("PROD_CODE")
						.getString());
			}
			try {
				dataSet.setBigDecimal("PROD_ID", productRecord.getField(
						"PROD_ID").getNumber());
				dataSet.setBigDecimal(
						"PROD_CLS_ID",
						productRecord.getField("PROD_CLS_ID")
								.getNumber());
				dataSet.setString("PROD_CLS_CODE", productRecord.getField(
						"PROD_CLS_CODE").getString());
				dataSet.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
				dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
						"QTY_DIGIT").getNumber());
				dataSet.setString("SPEC_GRP_ID", productRecord.getField(
						"SPEC_GRP_ID").getString());
				// 设置特殊信息
				DocProductClassColumnsExtender
						.fillInExtendedColumnValues(docProductClassFormula,
								(StorageDataSet) dataSet, productRecord);

				dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
						"COLOR_ID").getNumber());
				dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
						"SPEC_ID").getNumber());
				dataSet.setString("EDITION", productRecord.getField("EDITION")
						.getString());

				// Document checks and price defaults run only for the main detail grid's dataset.
				// Other datasets sharing this listener get only the product fields.
				if (dataSet == detailDataSet
						&& detailTable.getDataSet() == detailDataSet) {
					if (!masterDataSet.isNull("SRC_DOC_NUM")) {
						validateProductInDoc(value.getString(), false, dataSet);
					}
					setPriceColumns(dataSet);
				}
			} finally {
				// Clearing the product record here makes the picker selection apply to one
				// validation only.
				productRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Editions can only be chosen within a product class, so the picker does not open
			// without one.
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet selectRS = EditionInProductSelectDialog.select(
					RegulationOrderFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (selectRS != null) {
				dtlRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(dtlRecord.getField("EDITION").getString());
				return var;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws RemoteException {
			// While a product or product class is being applied, the color column is set from that
			// record, so no color lookup runs.
			if (productRecord != null || currentBxiRecord != null) {
				return;
			}
			if (value.isNull()) {
				return;
			}
			// colorRecord is non-null only when the color picker just supplied it. Otherwise the
			// color is looked up by product class and color id, and a product class is then
			// required.
			if (colorRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));
				}
				VariantHolder recordSetHolder = new VariantHolder();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						value.getBigDecimal() }, recordSetHolder, errorHolder)) {
					throw new RuntimeException((String) errorHolder.value);
				}
				colorRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
			}
			try {
				// The product class fields are filled from the color only if the row has no class
				// yet. An existing class is kept.
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID",
							colorRecord.getField("PROD_CLS_ID")
									.getNumber());
					dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", colorRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
							"QTY_DIGIT").getNumber());
				}
				// The color's edition is copied only for a single-edition product whose edition is
				// set and differs from the row's edition.
				String edition = !BoolStr.getBoolean(colorRecord.getField(
						"MULTI_EDITION").getString())
						&& !colorRecord.getField("EDITION").isNull()
						&& !colorRecord.getField("EDITION").getString()
								.equals(dataSet.getString("EDITION")) ? colorRecord
						.getField("EDITION").getString()
						: null;
				if (edition != null) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				// Cleared in finally so a later validation does its own lookup.
				colorRecord = null;
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectRS = null;
			if (dataSet.isNull("PROD_CLS_ID")) {
				selectRS = ProductColorSelectDialog.select(
						RegulationOrderFrame.this, null, false, false);
			} else {
				selectRS = ColorInProductSelectDialog.select(
						RegulationOrderFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (selectRS != null) {
				colorRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(colorRecord.getField("COLOR_CODE").getString());
				return var;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectRS = ProductSelectDialog.select(
					RegulationOrderFrame.this, null, false, false);
			if (selectRS != null) {
				productRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(productRecord.getField("PROD_CODE").getString());
				return var;
			}
			return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Skips the lookup while a product or color is being applied, because those validators
			// fill in the product class columns themselves.
			if (productRecord != null || colorRecord != null) {
				return;
			}
			String bxiCode = value.getString();
			// Clearing the class code also clears every value derived from the class, including
			// color and edition.
			if (bxiCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductClassFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				return;
			}
			// currentBxiRecord is already set when the class picker supplied it, so the lookup is
			// skipped.
			if (currentBxiRecord == null) {
				VariantHolder bxiHolder = new VariantHolder();
				// The helper is given a two-slot array, and only slot 0 is filled in here. The
				// first record of slot 0 becomes the class record.
				bxiHolder.value = new TransientRecordSet[2];
				((TransientRecordSet[]) bxiHolder.value)[0] = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductClassHelper.get(bxiCode, true,
						RegulationOrderFrame.this, bxiHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				currentBxiRecord = ((RecordSet[]) bxiHolder.value)[0]
						.getRecord(0);
				value.setString(currentBxiRecord.getField("PROD_CLS_CODE")
						.getString());
			}
			try {
				dataSet.setBigDecimal("PROD_CLS_ID",
						currentBxiRecord.getField("PROD_CLS_ID").getNumber());
				// The product is checked against the source document only when the master row has
				// a source document number.
				if (!masterDataSet.isNull("SRC_DOC_NUM")) {
					validateProductInDoc(value.getString(), false, dataSet);
				}
				setPriceColumns(dataSet);
				dataSet.setString("PROD_NAME", currentBxiRecord.getField(
						"PROD_NAME").getString());
				dataSet.setString("SPEC_GRP_ID", currentBxiRecord.getField(
						"SPEC_GRP_ID").getString());
				dataSet.setBigDecimal("QTY_DIGIT", currentBxiRecord.getField(
						"QTY_DIGIT").getNumber());
				// 设置特殊信息
				DocProductClassColumnsExtender
						.fillInExtendedColumnValues(docProductClassFormula,
								(StorageDataSet) dataSet, currentBxiRecord);
				// Color and edition are defaulted only when the class allows a single value and
				// that value is set. Multi-valued classes keep whatever the row already holds.
				BigDecimal colorId = !BoolStr.getBoolean(currentBxiRecord
						.getField("MULTI_COLOR").getString())
						&& !currentBxiRecord.getField("COLOR_ID").isNull() ? currentBxiRecord
						.getField("COLOR_ID").getNumber()
						: null;
				String edition = !BoolStr.getBoolean(currentBxiRecord.getField(
						"MULTI_EDITION").getString())
						&& !currentBxiRecord.getField("EDITION").isNull() ? currentBxiRecord
						.getField("EDITION").getString()
						: null;
				if (colorId != null) {
					dataSet.setBigDecimal("COLOR_ID", colorId);
				}
				if (edition != null) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				// Cleared in finally so a picker selection is used for one validation only.
				currentBxiRecord = null;
			}
		}
	}

	private Record currentBxiRecord = null;

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectRS = ProductClassSelectDialog.select(
					RegulationOrderFrame.this, null, false, false);
			if (selectRS != null) {
				currentBxiRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(currentBxiRecord.getField("PROD_CLS_CODE")
						.getString());
				return var;
			}
			return null;
		}
	}

	private ConfirmAction confirmAction = new ConfirmAction();
	private CheckAction checkAction = new CheckAction();

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

}
