package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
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
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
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
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

public class InternalReturnContractFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalReturnContractFrame.class
			.getPackage().getName()
			+ ".Res");

	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox spreadCheckBox;
	private JCheckBox assisInputCheckBox;
	private JCheckBox assisInfoCheckBox;
	private JdbButton actionButton;
	private StorageDataSet bxiDataSet2;

	private TdDataSet productDataSet;
	private StorageDataSet storageDataSet;

	private ConditionTree conditionTree = new ConditionTree();
	private boolean allowNegativeQty = false;

	private String classColumnsFormula;

	private ConfirmAction confirmAction = new ConfirmAction();
	private CheckAction checkAction = new CheckAction();

	private CloseAction closeAction = new CloseAction();
	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
	private Record currentRecord = null;
	private Record prodClsRecord = null;
	private Record colorRecord = null;

	private Record productRecord = null;

	private class DeatilDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			// While spreadCheckBox is selected, navigating the detail rows does not send scope
			// events.
			if (!spreadCheckBox.isSelected()) {
				sendScopeEvent();
			}

		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
			// Refresh the scopes as soon as the panel appears
			if (pssInfoPanel.isVisible()) {
				refreshUnitScopes();
				sendScopeEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assisInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				refreshUnitScopes();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant v = null;
			RecordSet colorRecordSet = null;
			if (dataSet.isNull("PROD_CLS_ID")) {
				colorRecordSet = ProductColorSelectDialog.select(
						InternalReturnContractFrame.this, null, false, false);
			} else {
				colorRecordSet = ColorInProductSelectDialog.select(
						InternalReturnContractFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (colorRecordSet != null) {
				// Only the first selected color is used.
				colorRecord = colorRecordSet.getRecord(0);
				v = new Variant(Variant.STRING);
				v.setString(colorRecord.getField("COLOR_CODE").getString());
			}
			return v;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value)
				throws com.jalratro.econnect.session.RemoteException {
			// Runs only for a typed color. When a record is already chosen (currentRecord,
			// prodClsRecord or colorRecord), the dialog or the product-class listener has filled
			// the row, so no lookup is done.
			if (currentRecord == null && prodClsRecord == null
					&& !value.isNull()) {
				if (colorRecord == null) {
					// A color code cannot be resolved without a product class, so PROD_CLS_CODE is
					// reported as required.
					if (set.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(set
								.getColumn("PROD_CLS_CODE"));
					}

					VariantHolder colorRecordSet = new VariantHolder();
					VariantHolder errorMessage = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] {
							set.getBigDecimal("PROD_CLS_ID"),
							value.getBigDecimal() }, colorRecordSet,
							errorMessage))
						throw new RuntimeException((String) errorMessage.value);
					colorRecord = ((RecordSet) colorRecordSet.value)
							.getRecord(0);
				}
				try {
					if (set.isNull("PROD_CLS_ID")) {
						set.setBigDecimal("PROD_CLS_ID", colorRecord
								.getField("PROD_CLS_ID").getNumber());
						set.setString("PROD_CLS_CODE", colorRecord
								.getField("PROD_CLS_CODE").getString());
						set.setString("PROD_NAME",
								colorRecord.getField("PROD_NAME").getString());
						set.setString("SPEC_GRP_ID", colorRecord
								.getField("SPEC_GRP_ID").getString());
						set.setBigDecimal("QTY_DIGIT", colorRecord.getField(
								"QTY_DIGIT").getNumber());
					}
					// EDITION is overwritten only when the color's record is single-edition, has
					// an edition, and that edition differs from the current one.
					String edition = !BoolStr.getBoolean(
							colorRecord.getField("MULTI_EDITION").getString())
							&& !colorRecord.getField("EDITION").isNull()
							&& !colorRecord.getField("EDITION").getString()
									.equals(set.getString("EDITION")) ? colorRecord
							.getField("EDITION").getString()
							: null;
					if (edition != null)
						set.setString("EDITION", edition);
				} finally {
					// colorRecord is a one-shot hand-off from the custom-edit dialog. It is always
					// cleared so that the next edit does its own lookup.
					colorRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// A value coming from currentRecord or colorRecord is not re-validated here. This also
			// stops re-entry while this method sets columns on the same row.
			if (currentRecord == null && colorRecord == null) {
				String prodClsCode = value.getString();
				// An empty code clears every column derived from the product class, including
				// color and edition.
				if (prodClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender
							.clearExtendedColumnValues(classColumnsFormula,
									(StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					VariantHolder errorMessage = new VariantHolder();
					// The lookup is skipped when the select dialog already supplied a record with
					// the same code. Otherwise the code is normalized to the stored form.
					if (prodClsRecord == null
							|| !prodClsRecord.getField("PROD_CLS_CODE")
									.getString().equals(prodClsCode)) {
						VariantHolder prodClsRecordSet = new VariantHolder();
						prodClsRecordSet.value = new TransientRecordSet[] { new TransientRecordSet(), null };
						if (!ProductClassHelper.get(prodClsCode, true,
								InternalReturnContractFrame.this,
								prodClsRecordSet, errorMessage))
							throw new Exception((String) errorMessage.value);
						prodClsRecord = ((RecordSet[]) prodClsRecordSet.value)[0]
								.getRecord(0);
						value.setString(prodClsRecord.getField("PROD_CLS_CODE")
								.getString());
					}
					String prodCatId = masterDataSet.getString("PROD_CAT_ID");
					// When the master has a product category, the class's category must start with
					// it; the match is by prefix, so subcategories are accepted.
					if (prodCatId.length() != 0
							&& !prodClsRecord.getField("PROD_CAT_ID")
									.getString().startsWith(prodCatId))
						throw new Exception(
								MessageFormat
										.format(
												resourceBundle
														.getString("MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
												new Object[] { prodClsCode,
														prodCatId }));

					// Contract prices are filled only when the master refers to a contract
					// (IBC_NUM is not empty).
					if (masterDataSet.getString("IBC_NUM").length() > 0) {
						fillPricesFromContract(prodClsCode, true, dataSet);
					}

					try {
						// PROD_CLS_ID is set before applyPrice, which runs on the row's current
						// values.
						dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
								.getField("PROD_CLS_ID").getNumber());

						applyPrice(dataSet);

						dataSet.setString("PROD_NAME", prodClsRecord.getField(
								"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", prodClsRecord
								.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", prodClsRecord
								.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(classColumnsFormula,
										(StorageDataSet) dataSet, prodClsRecord);
						// COLOR_ID and EDITION are defaulted only for single-color or
						// single-edition classes that define one.
						BigDecimal colorId = !BoolStr.getBoolean(
								prodClsRecord.getField("MULTI_COLOR")
										.getString())
								&& !prodClsRecord.getField("COLOR_ID").isNull() ? prodClsRecord
								.getField("COLOR_ID").getNumber()
								: null;
						String edition = !BoolStr.getBoolean(
								prodClsRecord.getField("MULTI_EDITION")
										.getString())
								&& !prodClsRecord.getField("EDITION").isNull() ? prodClsRecord
								.getField("EDITION").getString()
								: null;
						if (colorId != null)
							dataSet.setBigDecimal("COLOR_ID", colorId);
						if (edition != null)
							dataSet.setString("EDITION", edition);
					} finally {
						// Like colorRecord, prodClsRecord lives only for one validation and is
						// cleared even when a step throws.
						prodClsRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant v = null;
			RecordSet prodClsRecordSet = null;
			if ((prodClsRecordSet = ProductClassSelectDialog.select(
					InternalReturnContractFrame.this, conditionTree, false,
					false)) != null) {
				// The chosen record is kept so that validate can reuse it instead of looking the
				// code up again.
				prodClsRecord = prodClsRecordSet.getRecord(0);
				v = new Variant(Variant.STRING);
				v.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
			}
			return v;
		}
	}

	private class DetailDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			// Prices are derived from the final price before the amounts are recomputed, so the
			// amounts use the updated prices.
			updatePrices(column);
			recalcAmounts(column);
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			updatePrices(column);
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Key validation is delegated to productDataSet's listener so that both data sets apply
		 * the same key rules.
		 */
		public void validate(TdDataSet paramTdDataSet, ReadWriteRow paramReadWriteRow) {
			productDataSet.getKeysValidateListener().validate(paramTdDataSet,
					paramReadWriteRow);
		}
	}

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column changedColumn,
				Variant valueAfter) {
			if (changedColumn.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared first, so an empty SAT_NUM leaves the row with no SAT.
				dataSet.setAssignedNull("SAT_ID");
				if (valueAfter.getString().length() == 0) {
					return;
				}

				if (!dataSet.isNull("BLK_SPEC_ID")) {
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}
				Record satRecord = SatHelper.getBySatNumber(dataSet
						.getString("SPEC_GRP_ID"), valueAfter.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();

				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", eigenString);
			} else if (changedColumn.getColumnName().equals("BLK_SPEC_NUM")) {
				if (!valueAfter.isNull() && valueAfter.getString().length() > 0) {
					if (productRecord == null) {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();
						try {
							if (!ProductHelper
									.getByNumber(
											new Object[] {
													dataSet
															.getString("PROD_CLS_CODE"),
													dataSet
															.getString("COLOR_CODE"),
													("#" + valueAfter
															.getString()),
													dataSet
															.getString("EDITION") },
											false, null, recordSet, errorMessage)) {
								throw new Exception((String) errorMessage.value);
							}
							productRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
						} catch (Exception ex) {
							throw new DataSetException(ex.getMessage());
						}
					}
					BigDecimal specId = productRecord.getField("SPEC_ID")
							.getNumber();
					// productRecord is consumed once. It is cleared before the next column is set
					// so that a later BLK_SPEC_NUM change looks the product up again.
					productRecord = null;
					// SAT_NUM is cleared before SAT_ID is set to UNKNOWN_ID so that the SAT_NUM
					// branch, which nulls SAT_ID, runs before the final value is written.
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// A block spec is stored as one spec with quantity 1, for example "57=1". The
					// load-row listener parses it back by splitting on "=".
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, dataSet, "QTY",
							true);
					dataSet.setBigDecimal("SAT_ID", (Global.UNKNOWN_ID));
					dataSet.setString("EGN_STR", eigenString);
					dataSet.setBigDecimal("BLK_SPEC_ID", specId);
				} else {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// Only the UNKNOWN_ID marker set by the block-spec branch is cleared; a real
					// SAT_ID chosen through SAT_NUM is kept.
					if (((dataSet.getBigDecimal("SAT_ID"))).compareTo((Global.UNKNOWN_ID)) == 0)
						dataSet.setAssignedNull("SAT_ID");
				}
			} else if (changedColumn.getColumnName().startsWith("QTY$")) {
				// Editing any quantity column by hand breaks the link to the chosen SAT or block
				// spec, so those ids are cleared. A change counts when either the value or its
				// null state differs.
				if (!dataSet.isNull("SAT_ID")) {
					if (valueAfter.getBigDecimal().compareTo(
							dataSet.getBigDecimal(changedColumn.getColumnName())) != 0
							|| valueAfter.isNull() != dataSet
									.isNull(changedColumn.getColumnName())) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID")) {
							dataSet.setAssignedNull("BLK_SPEC_NUM");
						}
					}
				}
			} else if ((changedColumn.getColumnName().equals("BOX"))
					&& (!valueAfter.isNull()) && !allowNegativeQty
					&& (valueAfter.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
				throw new DataSetException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
										new Object[] {
												DataModel.getDefault()
														.getCaption("IRC_BXI.BOX"),
												new Integer(0) }));
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int row, ReadWriteRow rwRow) {
			// A missing or unresolvable color leaves COLOR_CODE unset instead of aborting the row
			// load; any exception here is swallowed.
			try {
				rwRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						rwRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception ex) {
			}
			String eigenString = rwRow.getString("EGN_STR");
			SpecHelper.fillInEigenString(rwRow.getString("EGN_STR"), rwRow,
					"QTY", true);
			// Rows with SAT_ID equal to Global.UNKNOWN_ID carry a single block spec, written as
			// "specId=1" by the BLK_SPEC_NUM branch, so the id is the text before "=". For
			// example, "1234=1" restores BLK_SPEC_ID 1234.
			if (rwRow.getBigDecimal("SAT_ID").compareTo((Global.UNKNOWN_ID)) == 0) {
				BigDecimal BlkSpecId = new BigDecimal(eigenString.split("=")[0]);
				rwRow.setBigDecimal("BLK_SPEC_ID", BlkSpecId);
				rwRow
						.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(
								BlkSpecId).getField("SPEC_NUM").getString());
			} else {
				rwRow.setAssignedNull("BLK_SPEC_ID");
				rwRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// The secondary set is reset with events off after every loaded row and after every
			// store, so it never keeps values from the previous row and the reset fires no
			// listeners.
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent ev) {
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * Each action delegates to runAction with its own instance.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(closeAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"FINISH_ACTION"), new Object[] { DataModel.getDefault()
					.getCaption("RECEIVE") }), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(completeReceiveAction);
		}
	}
}
