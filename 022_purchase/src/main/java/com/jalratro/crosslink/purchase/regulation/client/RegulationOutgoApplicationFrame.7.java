package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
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

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JCheckBox autoNavigateCheckBox;

	private JCheckBox productInputCheckBox;

	private JCheckBox detailAssisInfoCheckBox;

	private JdbButton actionButton;

	private TdDataSet detailDataSet;

	/**
	 * When false, the quantity validator rejects negative values.
	 */
	private boolean allowNegativeBox = false;

	private String extenderKey;

	/**
	 * Set by the product selection dialog and read once by the product-code validator, which
	 * always clears it afterwards.
	 */
	private Record productRecord = null;

	/**
	 * Set by the color selection dialog or color lookup; the color validator always clears it
	 * after use.
	 */
	private Record colorRecord = null;

	/**
	 * Set by the class selection dialog or class lookup; the class-code validator always clears it
	 * after use.
	 */
	private Record batchRecord = null;

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		/**
		 * Validation is delegated to the detail data set's own keys listener, so both data sets
		 * apply the same key rules.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			RegulationOutgoApplicationFrame.this.detailDataSet
					.getKeysValidateListener().validate(dataSet, row);
		}
	}

	private ConfirmAction confirmAction = new ConfirmAction();

	private CheckAction checkAction = new CheckAction();

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Check runs through the frame's worker mechanism rather than directly on the event
			// thread.
			RegulationOutgoApplicationFrame.this
					.runWorkerAction(RegulationOutgoApplicationFrame.this.checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Confirm runs through the same worker mechanism as Check.
			RegulationOutgoApplicationFrame.this
					.runWorkerAction(RegulationOutgoApplicationFrame.this.confirmAction);
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			RegulationOutgoApplicationFrame.this.pssInfoPanel
					.setVisible(RegulationOutgoApplicationFrame.this.detailAssisInfoCheckBox
							.isSelected());
			// Scope and assist info are refreshed only when the panel becomes visible; hiding it
			// does no work.
			if (RegulationOutgoApplicationFrame.this.pssInfoPanel.isVisible()) {
				RegulationOutgoApplicationFrame.this.updateUnitScope();
				RegulationOutgoApplicationFrame.this.sendPssEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			RegulationOutgoApplicationFrame.this.productInputPanel
					.setVisible(RegulationOutgoApplicationFrame.this.productInputCheckBox
							.isSelected());
			// Unit scope is refreshed only when the input panel is shown.
			if (RegulationOutgoApplicationFrame.this.productInputPanel
					.isVisible()) {
				RegulationOutgoApplicationFrame.this.updateUnitScope();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// Without a class the dialog lists all colors; with one, only the colors of that
			// class.
			RecordSet rs = (dataSet.isNull("PROD_CLS_ID") ? ProductColorSelectDialog
					.select(RegulationOutgoApplicationFrame.this, null, false,
							false)
					: ColorInProductSelectDialog.select(
							RegulationOutgoApplicationFrame.this, dataSet
									.getBigDecimal("PROD_CLS_ID"), false));

			if (rs != null) {
				// The chosen record is kept for the color validator, which then skips its lookup;
				// only the first selected row is used.
				RegulationOutgoApplicationFrame.this.colorRecord = rs
						.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(RegulationOutgoApplicationFrame.this.colorRecord
						.getField("COLOR_CODE").getString());

				return v;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws RemoteException {
			String edition;

			// Color lookup runs only for a non-null color edited directly, not while a product or
			// class selection is filling the row.
			if (RegulationOutgoApplicationFrame.this.productRecord == null
					&& RegulationOutgoApplicationFrame.this.batchRecord == null
					&& !newValue.isNull()) {
				// colorRecord is already set when the color dialog picked the value; otherwise the
				// color is looked up within the row's class.
				if (RegulationOutgoApplicationFrame.this.colorRecord == null) {
					// A color cannot be resolved without a class, so an empty class is reported as
					// a required class-code column.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					} else {
						VariantHolder rs = new VariantHolder();
						VariantHolder msg = new VariantHolder();

						if (!ProductColorHelper
								.get(new Object[] {
										dataSet.getBigDecimal("PROD_CLS_ID"),
										newValue.getBigDecimal() }, rs, msg))
							throw new RuntimeException((String) msg.value);

						RegulationOutgoApplicationFrame.this.colorRecord = ((RecordSet) rs.value)
								.getRecord(0);
					}
				}

				try {
					// A color picked from the full color list can carry its class; the class
					// columns are filled from it only when the row has none yet.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet
								.setBigDecimal("PROD_CLS_ID",
										RegulationOutgoApplicationFrame.this.colorRecord
												.getField("PROD_CLS_ID")
												.getNumber());
						dataSet
								.setString("PROD_CLS_CODE",
										RegulationOutgoApplicationFrame.this.colorRecord
												.getField("PROD_CLS_CODE")
												.getString());
						dataSet
								.setString("PROD_NAME",
										RegulationOutgoApplicationFrame.this.colorRecord
												.getField("PROD_NAME")
												.getString());
						dataSet
								.setString("SPEC_GRP_ID",
										RegulationOutgoApplicationFrame.this.colorRecord
												.getField("SPEC_GRP_ID")
												.getString());
						dataSet
								.setBigDecimal("QTY_DIGIT",
										RegulationOutgoApplicationFrame.this.colorRecord
												.getField("QTY_DIGIT")
												.getNumber());
					}

					edition = null;

					// Edition is overwritten only for a single-edition color whose edition differs
					// from the row's.
					if (!BoolStr
							.getBoolean(RegulationOutgoApplicationFrame.this.colorRecord
									.getField("MULTI_EDITION").getString())
							&& !RegulationOutgoApplicationFrame.this.colorRecord
									.getField("EDITION").isNull()) {
						if (!RegulationOutgoApplicationFrame.this.colorRecord
								.getField("EDITION").getString().equals(
										dataSet.getString("EDITION")))
							edition = RegulationOutgoApplicationFrame.this.colorRecord
									.getField("EDITION").getString();
					}

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					RegulationOutgoApplicationFrame.this.colorRecord = null;
				}
			}
		}
	}

	private class DetailDataSetNavigationListener implements
			NavigationListener {

		public void navigated(NavigationEvent e) {
			// Assist info follows the current detail row only while auto-navigate is unchecked.
			if (!RegulationOutgoApplicationFrame.this.autoNavigateCheckBox
					.isSelected())
				RegulationOutgoApplicationFrame.this.sendPssEvent();
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			BigDecimal colorId;
			String edition;

			// Class fields are filled here only when neither a product nor a color selection is in
			// progress; those listeners set the class columns themselves.
			if (RegulationOutgoApplicationFrame.this.productRecord == null
					&& RegulationOutgoApplicationFrame.this.colorRecord == null) {
				String prodClsCode = newValue.getString();

				// An empty class code clears the class-derived columns together with color and
				// edition, which depend on the class.
				if (prodClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");

					DocProductClassColumnsExtender.clearExtendedColumnValues(
							RegulationOutgoApplicationFrame.this.extenderKey,
							(com.borland.dx.dataset.StorageDataSet) dataSet);

					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					// batchRecord is set beforehand only by the class selection dialog; otherwise
					// the typed code is looked up and the value is replaced with the returned
					// code.
					if (RegulationOutgoApplicationFrame.this.batchRecord == null) {
						VariantHolder rs = new VariantHolder();
						TransientRecordSet rec[] = new TransientRecordSet[2];
						rec[0] = new TransientRecordSet();

						rs.value = rec;

						VariantHolder msg = new VariantHolder();

						if (!ProductClassHelper.get(prodClsCode, true,
								RegulationOutgoApplicationFrame.this, rs, msg))
							throw new Exception((String) msg.value);

						RegulationOutgoApplicationFrame.this.batchRecord = ((RecordSet[]) rs.value)[0]
								.getRecord(0);

						newValue.setString(RegulationOutgoApplicationFrame.this.batchRecord
								.getField("PROD_CLS_CODE").getString());
					}

					try {
						dataSet
								.setBigDecimal("PROD_CLS_ID",
										RegulationOutgoApplicationFrame.this.batchRecord
												.getField("PROD_CLS_ID")
												.getNumber());
						dataSet.setString("PROD_NAME",
								RegulationOutgoApplicationFrame.this.batchRecord
										.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID",
								RegulationOutgoApplicationFrame.this.batchRecord
										.getField("SPEC_GRP_ID").getString());
						dataSet
								.setBigDecimal("QTY_DIGIT",
										RegulationOutgoApplicationFrame.this.batchRecord
												.getField("QTY_DIGIT")
												.getNumber());

						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(
										RegulationOutgoApplicationFrame.this.extenderKey,
										(com.borland.dx.dataset.StorageDataSet) dataSet,
										RegulationOutgoApplicationFrame.this.batchRecord);

						colorId = null;

						// Color is filled only when the class has one fixed color; for a
						// multi-color class, or one with no color, the existing COLOR_ID is left
						// alone.
						if (!BoolStr
								.getBoolean(RegulationOutgoApplicationFrame.this.batchRecord
										.getField("MULTI_COLOR").getString())
								&& !RegulationOutgoApplicationFrame.this.batchRecord
										.getField("COLOR_ID").isNull()) {
							colorId = RegulationOutgoApplicationFrame.this.batchRecord
									.getField("COLOR_ID").getNumber();
						}

						edition = null;

						// Edition follows the same rule: it is set only for a single-edition class
						// that has an edition.
						if (!BoolStr
								.getBoolean(RegulationOutgoApplicationFrame.this.batchRecord
										.getField("MULTI_EDITION").getString())
								&& !RegulationOutgoApplicationFrame.this.batchRecord
										.getField("EDITION").isNull()) {
							edition = RegulationOutgoApplicationFrame.this.batchRecord
									.getField("EDITION").getString();
						}

						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						RegulationOutgoApplicationFrame.this.batchRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			rs = ProductClassSelectDialog.select(
					RegulationOutgoApplicationFrame.this, null, false, false);

			if (rs != null) {
				// The chosen record is kept so the class-code validator uses it instead of looking
				// the code up again.
				RegulationOutgoApplicationFrame.this.batchRecord = rs
						.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(RegulationOutgoApplicationFrame.this.batchRecord
						.getField("PROD_CLS_CODE").getString());

				return v;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String prodCode = newValue.getString();

			// An empty code clears every column the product fills, so no stale class, color, spec
			// or edition stays on the row.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");

				DocProductClassColumnsExtender.clearExtendedColumnValues(
						RegulationOutgoApplicationFrame.this.extenderKey,
						(com.borland.dx.dataset.StorageDataSet) dataSet);

				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// productRecord is reused only when a dialog just picked it and its code still
				// matches what was typed; any other value is looked up by number.
				if (RegulationOutgoApplicationFrame.this.productRecord == null
						|| !RegulationOutgoApplicationFrame.this.productRecord
								.getField("PROD_CODE").getString()
								.equals(prodCode)) {
					VariantHolder rs = new VariantHolder();
					RecordSet rec = new TransientRecordSet();

					rs.value = rec;

					VariantHolder msg = new VariantHolder();

					if (!ProductHelper.getByNumber(prodCode, true,
							RegulationOutgoApplicationFrame.this, rs, msg))
						throw new Exception((String) msg.value);

					RegulationOutgoApplicationFrame.this.productRecord = ((RecordSet) rs.value)
							.getRecord(0);

					// The typed value is replaced with the code from the looked-up record, so the
					// stored code matches the record's spelling.
					newValue
							.setString(RegulationOutgoApplicationFrame.this.productRecord
									.getField("PROD_CODE").getString());
				}

				try {
					dataSet.setBigDecimal("PROD_ID",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("SPEC_GRP_ID").getString());

					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							RegulationOutgoApplicationFrame.this.extenderKey,
							(com.borland.dx.dataset.StorageDataSet) dataSet,
							RegulationOutgoApplicationFrame.this.productRecord);

					dataSet.setBigDecimal("COLOR_ID",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION",
							RegulationOutgoApplicationFrame.this.productRecord
									.getField("EDITION").getString());
				} finally {
					RegulationOutgoApplicationFrame.this.productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			rs = ProductSelectDialog.select(
					RegulationOutgoApplicationFrame.this, null, false, false);

			if (rs != null) {
				// The chosen record is kept so the product-code validator uses it while its code
				// still matches.
				RegulationOutgoApplicationFrame.this.productRecord = rs
						.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(RegulationOutgoApplicationFrame.this.productRecord
						.getField("PROD_CODE").getString());

				return v;
			} else {
				return null;
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// Quantity is rounded half-up to the product's QTY_DIGIT places, e.g. 2.345 with
				// QTY_DIGIT 2 becomes 2.35, before the sign check.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				// Unless allowNegativeBox is set, any quantity below zero is rejected after
				// rounding.
				if (!RegulationOutgoApplicationFrame.this.allowNegativeBox
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("GBA_DTL.QTY"), 0));
			}
		}
	}
}
