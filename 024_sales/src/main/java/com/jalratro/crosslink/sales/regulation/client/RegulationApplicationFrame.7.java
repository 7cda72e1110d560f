package com.jalratro.crosslink.sales.regulation.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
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
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

public class RegulationApplicationFrame extends MasterDetailFrame {

	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox autoRefreshCheckBox;
	private JCheckBox bxiCheckBox;
	private JCheckBox detailAssisInfoCheck;
	private StorageDataSet bulkDataSet;
	private StorageDataSet auxDataSet;
	private TdDataSet detailTdDataSet;
	private boolean allowNegativeBox = false;
	private Record productRecord = null;
	private Record editionRecord = null;
	private Record colorRecord = null;
	private Record currentBxiRecord = null;
	private String currentCode;

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet detailDataSet, Column column,
				Variant newValue) throws Exception {
			// Skipped while a product or color record is being filled in, because those listeners
			// set PROD_CLS_CODE themselves and the class lookup must not run again.
			if (productRecord == null && colorRecord == null) {
				String code = newValue.getString();
				if (code.length() == 0) {
					detailDataSet.setAssignedNull("PROD_CLS_ID");
					detailDataSet.setAssignedNull("PROD_NAME");
					detailDataSet.setAssignedNull("SPEC_GRP_ID");
					detailDataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender
							.clearExtendedColumnValues(currentCode,
									(StorageDataSet) detailDataSet);
					detailDataSet.setAssignedNull("COLOR_ID");
					detailDataSet.setAssignedNull("EDITION");
				} else {
					// A record already set by the picker is used as is; only typed codes go to the
					// server, and the stored code is replaced with the one the server returns.
					if (null == currentBxiRecord) { // respond to manually input
						VariantHolder v = new VariantHolder();
						TransientRecordSet[] sets = new TransientRecordSet[2];
						sets[0] = new TransientRecordSet();
						v.value = sets;
						VariantHolder ex = new VariantHolder();
						if (!ProductClassHelper.get(code, true,
								RegulationApplicationFrame.this, v, ex))
							throw new Exception((String) ex.value);
						currentBxiRecord = ((RecordSet[]) v.value)[0]
								.getRecord(0);
						newValue
								.setString(currentBxiRecord.getField(
										"PROD_CLS_CODE").getString());
					}
					try {
						detailDataSet.setBigDecimal("PROD_CLS_ID",
								currentBxiRecord.getField("PROD_CLS_ID")
										.getNumber());
						detailDataSet.setString("PROD_NAME", currentBxiRecord
								.getField("PROD_NAME").getString());
						detailDataSet.setString("SPEC_GRP_ID", currentBxiRecord
								.getField("SPEC_GRP_ID").getString());
						detailDataSet.setBigDecimal("QTY_DIGIT",
								currentBxiRecord.getField("QTY_DIGIT")
										.getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(currentCode,
										(StorageDataSet) detailDataSet,
										currentBxiRecord);
						// Color and edition are only copied when the class does not allow several
						// of them and holds a value; otherwise the existing row values are kept.
						BigDecimal color_id = !BoolStr.getBoolean(currentBxiRecord
								.getField("MULTI_COLOR").getString())
								&& !currentBxiRecord.getField("COLOR_ID")
										.isNull() ? currentBxiRecord.getField(
								"COLOR_ID").getNumber() : null;
						String edition = !BoolStr.getBoolean(currentBxiRecord
								.getField("MULTI_EDITION").getString())
								&& !currentBxiRecord.getField("EDITION")
										.isNull() ? currentBxiRecord.getField(
								"EDITION").getString() : null;
						if (color_id != null)
							detailDataSet.setBigDecimal("COLOR_ID", color_id);
						if (edition != null)
							detailDataSet.setString("EDITION", edition);
					} finally {
						// Cleared in finally so the next edit of PROD_CLS_CODE falls back to a
						// server lookup unless the picker has just set a record again, even when
						// filling in throws.
						currentBxiRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			// The chosen record is kept in currentBxiRecord so the change listener fills in the
			// row without another server lookup.
			RecordSet rs = ProductClassSelectDialog.select(
					RegulationApplicationFrame.this, null, false, false);

			if (rs != null) {
				currentBxiRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(currentBxiRecord.getField("PROD_CLS_CODE")
						.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet detailDataSet, Column column,
				Variant newValue) throws Exception {

			String code = newValue.getString();
			// An empty code clears every column filled in from a product, including SPEC_ID, which
			// the class listener never touches.
			if (code.length() == 0) {
				detailDataSet.setAssignedNull("PROD_ID");
				detailDataSet.setAssignedNull("PROD_CLS_ID");
				detailDataSet.setAssignedNull("PROD_CLS_CODE");
				detailDataSet.setAssignedNull("PROD_NAME");
				detailDataSet.setAssignedNull("SPEC_GRP_ID");
				detailDataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						currentCode, (StorageDataSet) detailDataSet);
				detailDataSet.setAssignedNull("COLOR_ID");
				detailDataSet.setAssignedNull("SPEC_ID");
				detailDataSet.setAssignedNull("EDITION");
			} else {
				// Reuses the record from the picker only when its code matches the value being
				// validated, so a typed code that differs always goes to the server.
				if (productRecord == null
						|| !productRecord.getField("PROD_CODE").getString()
								.equals(code)) {
					VariantHolder v = new VariantHolder();
					v.value = new TransientRecordSet();
					VariantHolder ex = new VariantHolder();
					if (!ProductHelper.getByNumber(code, true,
							RegulationApplicationFrame.this, v, ex))
						throw new Exception((String) ex.value);
					productRecord = ((RecordSet) v.value).getRecord(0);
					newValue.setString(productRecord.getField("PROD_CODE")
							.getString());
				}
				try {
					detailDataSet.setBigDecimal("PROD_ID", productRecord
							.getField("PROD_ID").getNumber());
					detailDataSet.setBigDecimal("PROD_CLS_ID", productRecord
							.getField("PROD_CLS_ID").getNumber());
					detailDataSet.setString("PROD_CLS_CODE", productRecord
							.getField("PROD_CLS_CODE").getString());
					detailDataSet.setString("PROD_NAME", productRecord
							.getField("PROD_NAME").getString());
					detailDataSet.setBigDecimal("QTY_DIGIT", productRecord
							.getField("QTY_DIGIT").getNumber());
					detailDataSet.setString("SPEC_GRP_ID", productRecord
							.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(currentCode,
									(StorageDataSet) detailDataSet,
									productRecord);
					// Setting COLOR_ID here fires the color listener, which does nothing while
					// productRecord is still set; that is why this runs before the finally clears
					// it.
					detailDataSet.setBigDecimal("COLOR_ID", productRecord
							.getField("COLOR_ID").getNumber());
					detailDataSet.setBigDecimal("SPEC_ID", productRecord
							.getField("SPEC_ID").getNumber());
					detailDataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());
				} finally {
					// Reset even on failure so a stale product is never applied to a later edit of
					// the code.
					productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			// The chosen record is kept in productRecord; the change listener finds that its code
			// matches and skips the lookup.
			RecordSet rs = ProductSelectDialog.select(
					RegulationApplicationFrame.this, null, false, false);

			if (rs != null) {
				productRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(productRecord.getField("PROD_CODE")
						.getString());
				return v;
			} else {
				return null;
			}

		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataset, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				BigDecimal qty = newValue.getBigDecimal();
				// Rounds to the row's QTY_DIGIT scale with half-up, e.g. 2.345 at 2 digits becomes
				// 2.35; the sign check runs on the rounded value.
				newValue.setBigDecimal(qty.setScale(dataset.getBigDecimal(
						"QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
				// Negative quantities are rejected unless allowNegativeBox is set; zero is always
				// allowed.
				if (!allowNegativeBox
						&& newValue.getBigDecimal()
								.compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("GBA_DTL.QTY"),
							Integer.valueOf(0)));
			}
		}

	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			// Editions are chosen per product class, so the picker is not offered until a class is
			// set.
			if (dataset.isNull("PROD_CLS_ID"))
				return null;

			RecordSet rs = EditionInProductSelectDialog.select(
					RegulationApplicationFrame.this, dataset
							.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				editionRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(editionRecord.getField("EDITION").getString());
				return v;
			} else {
				return null;
			}

		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet detailDataSet, Column column,
				Variant newValue) throws RemoteException {
			// skipped while a product or product class record is being filled in
			if (productRecord == null && currentBxiRecord == null
					&& !newValue.isNull()) {
				if (colorRecord == null) {
					// A typed color can only be resolved within a product class, so PROD_CLS_CODE
					// is reported as required when no class is set.
					if (detailDataSet.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(detailDataSet
								.getColumn("PROD_CLS_CODE"));
					else {
						VariantHolder v = new VariantHolder();
						VariantHolder ex = new VariantHolder();
						if (!ProductColorHelper.get(
								new Object[] {
										detailDataSet
												.getBigDecimal("PROD_CLS_ID"),
										newValue.getBigDecimal() }, v, ex))
							throw new RuntimeException((String) ex.value);
						colorRecord = ((RecordSet) v.value).getRecord(0);
					}
				}
				try {
					// Class columns are only filled in from the color record when the row has no
					// class yet, which is possible only when the color came from the picker over
					// all colors.
					if (detailDataSet.isNull("PROD_CLS_ID")) {
						detailDataSet.setBigDecimal("PROD_CLS_ID", colorRecord
								.getField("PROD_CLS_ID").getNumber());
						detailDataSet.setString("PROD_CLS_CODE", colorRecord
								.getField("PROD_CLS_CODE").getString());
						detailDataSet.setString("PROD_NAME", colorRecord
								.getField("PROD_NAME").getString());
						detailDataSet.setString("SPEC_GRP_ID", colorRecord
								.getField("SPEC_GRP_ID").getString());
						detailDataSet.setBigDecimal("QTY_DIGIT", colorRecord
								.getField("QTY_DIGIT").getNumber());
					}
					// The edition is written only when it is fixed for the class and differs from
					// the current one, which avoids a needless column change.
					String edition = !BoolStr.getBoolean(colorRecord.getField(
							"MULTI_EDITION").getString())
							&& !colorRecord.getField("EDITION").isNull()
							&& !colorRecord.getField("EDITION").getString()
									.equals(detailDataSet.getString("EDITION")) ? colorRecord
							.getField("EDITION").getString()
							: null;
					if (edition != null)
						detailDataSet.setString("EDITION", edition);
				} finally {
					// Cleared in finally so a later typed color is looked up again rather than
					// reusing this record.
					colorRecord = null;
				}
			}
		}

	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet rs = null;
			// Without a class the picker offers all product colors; with one it offers only that
			// class's colors.
			if (dataset.isNull("PROD_CLS_ID"))
				rs = ProductColorSelectDialog.select(
						RegulationApplicationFrame.this, null, false, false);
			else
				rs = ColorInProductSelectDialog.select(
						RegulationApplicationFrame.this, dataset
								.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				colorRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v
						.setString(colorRecord.getField("COLOR_CODE")
								.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(bxiCheckBox.isSelected());
			// The unit scope is synced only when the panel is shown.
			if (productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(detailAssisInfoCheck.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
				sendPssInfo();
			}
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			// Info is only sent on navigation when auto refresh is off.
			if (!autoRefreshCheckBox.isSelected()) {
				sendPssInfo();
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet dataset, ReadWriteRow row) {
			// Key checks on this data set use the detail data set's own rule, so both follow the
			// same key rules.
			detailTdDataSet.getKeysValidateListener().validate(dataset, row);
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			// Events are switched off during the reset so listeners do not react to the cleared
			// rows; the finally turns them back on even if the reset fails.
			bulkDataSet.enableDataSetEvents(false);
			try {
				bulkDataSet.reset();
			} finally {
				bulkDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(closeAction);
		}
	}

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(confirmAction);
		}
	}

	/**
	 * Created as fields so each action class sends its own instance to runActionOnServer.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private CheckAction checkAction = new CheckAction();
	private CloseAction closeAction = new CloseAction();

}
