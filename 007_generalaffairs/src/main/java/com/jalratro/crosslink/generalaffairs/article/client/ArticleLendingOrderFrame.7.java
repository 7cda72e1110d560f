package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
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
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ArticleLendingOrderFrame extends MasterDetailFrame {
	private ConfirmAction s = new ConfirmAction();

	private AloTypeControl Ĳ = new AloTypeControl();

	/**
	 * 当编辑事件另转入手工编辑(edit)时，如果有产品引导窗口弹出输入时，该产品对象暂存至此，供后续使用
	 */
	private Record ï = null;

	/**
	 * 当编辑事件另转入手工编辑(edit)时，如果有产品分类引导窗口弹出输入时，该产品分类对象暂存至此，供后续使用
	 */
	private Record ĉ = null;

	/**
	 * 当编辑事件另转入手工编辑(edit)时，如果有颜色引导窗口弹出输入时，该颜色对象暂存至此，供后续使用
	 */
	private Record ò = null;

	private boolean Ħ = false;

	private ProductInputPanel Ë;

	private PssInfoPanel ĳ;

	private JCheckBox ļ;

	private JCheckBox j;

	private JCheckBox ĕ;

	private JCheckBox A;

	private JLabel e;

	// 交易类型dataset
	private StorageDataSet d;

	private TdDataSet Á;

	private JdbButton F;

	private String Ê;

	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			Ë.setVisible(j.isSelected());

			// The panel is refreshed only when it becomes visible, so a hidden panel is never
			// updated.
			if (Ë.isVisible())
				O();
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			ĳ.setVisible(ĕ.isSelected());

			if (ĳ.isVisible()) {
				O();
				N();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			// Without a class, any color may be picked; with a class, the choice is limited to
			// that class's colors.
			if (dataSet.isNull("PROD_CLS_ID")) {
				rs = ProductColorSelectDialog.select(ArticleLendingOrderFrame.this, null,
						false, false);
			} else {
				rs = ColorInProductSelectDialog.select(ArticleLendingOrderFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}

			// A cancelled dialog returns null, which leaves the cell unchanged; a chosen color is
			// staged so the color validator skips its own lookup.
			if (rs != null) {
				ò = rs.getRecord(0);
			} else {
				return null;
			}

			Variant retValue = new Variant(Variant.STRING);
			retValue.setString(ò.getField("COLOR_CODE").getString());

			return retValue;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws RemoteException {
			// The color lookup runs only when neither a product nor a class record is being
			// applied, so fills cascading from those listeners are not looked up again.
			if (ï == null && ĉ == null && !value.isNull()) {
				if (ò == null) {
					// A color is resolved within a product class, so a typed color id with no
					// class yet is rejected as a missing PROD_CLS_CODE.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					} else {
						VariantHolder rst = new VariantHolder();
						VariantHolder msg = new VariantHolder();

						if (!ProductColorHelper.get(new Object[] {
								dataSet.getBigDecimal("PROD_CLS_ID"),
								value.getBigDecimal() }, rst, msg)) {
							throw new RuntimeException((String) msg.value);
						}

						ò = ((RecordSet) rst.value).getRecord(0);
					}
				}

				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", ò
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", ò
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", ò.getField(
								"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", ò.getField(
								"SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", ò
								.getField("QTY_DIGIT").getNumber());
					}

					// EDITION is overwritten only when the color record fixes a single edition
					// that differs from the row's; a multi-edition or null edition leaves the
					// row's value alone.
					String edition = BoolStr.getBoolean(ò.getField(
							"MULTI_EDITION").getString())
							|| ò.getField("EDITION").isNull()
							|| ò.getField("EDITION").getString()
									.equals(dataSet.getString("EDITION")) ? null
							: ò.getField("EDITION").getString();

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// The staged color is dropped even if filling fails, so a later class or color
					// edit never reuses it.
					ò = null;
				}
			}
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			M(column);
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			M(column);
			N(column);
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			// Only the plain detail view refreshes here; when the Td view is shown, its own
			// navigation listener does the refresh instead.
			if (!ļ.isSelected())
				N();
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// While a product or color record is being applied, its own writes to PROD_CLS_CODE
			// re-enter here; returning early keeps them from triggering a second class lookup.
			if (ï != null || ò != null)
				return;

			String code = value.getString();

			// An emptied code clears every column derived from the product class, including
			// extended class columns, so no stale class data survives.
			if (code.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						Ê, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (ĉ == null) {
					VariantHolder rst = new VariantHolder();

					// The class helper fills the first record set of this two-slot array; only
					// index 0 is read afterwards.
					rst.value = new TransientRecordSet[] { new TransientRecordSet(), null };

					VariantHolder msg = new VariantHolder();

					if (!ProductClassHelper.get(code, true, ArticleLendingOrderFrame.this, rst,
							msg)) {
						throw new Exception((String) msg.value);
					}

					ĉ = ((RecordSet[]) rst.value)[0].getRecord(0);

					// Replacing the typed value with the canonical code means the column stores
					// the code as the server knows it, not as typed.
					value.setString(ĉ.getField("PROD_CLS_CODE")
							.getString());
				}

				try {
					dataSet.setBigDecimal("PROD_CLS_ID", ĉ.getField(
							"PROD_CLS_ID").getNumber());

					// Recalculation runs right after PROD_CLS_ID is set, before the remaining
					// class fields are filled.
					M(dataSet);

					dataSet.setString("PROD_NAME", ĉ.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", ĉ.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", ĉ.getField(
							"QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							Ê, (StorageDataSet) dataSet, ĉ);

					// A class with several colors, or none recorded, leaves COLOR_ID as it is;
					// only a single fixed color is filled in. EDITION follows the same rule.
					BigDecimal colorId = BoolStr.getBoolean(ĉ
							.getField("MULTI_COLOR").getString())
							|| ĉ.getField("COLOR_ID").isNull() ? null
							: ĉ.getField("COLOR_ID").getNumber();

					String edition = BoolStr.getBoolean(ĉ.getField(
							"MULTI_EDITION").getString())
							|| ĉ.getField("EDITION").isNull() ? null
							: ĉ.getField("EDITION").getString();

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// Consumes the staged class record whether or not filling succeeded.
					ĉ = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductClassSelectDialog.select(ArticleLendingOrderFrame.this, null, false,
					false);

			if (rs != null) {
				ĉ = rs.getRecord(0);
			} else {
				return null;
			}

			Variant retValue = new Variant(Variant.STRING);

			retValue.setString(ĉ.getField("PROD_CLS_CODE")
					.getString());

			return retValue;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String code = value.getString();

			// An emptied product code clears every derived column, from the class down to SPEC_ID,
			// mirroring the fill below.
			if (code.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						Ê, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// The lookup runs only when no record was staged by the product pick dialog or by
				// the keys validator; a staged record is consumed as is, with no server round
				// trip.
				if (ï == null) {
					VariantHolder rst = new VariantHolder();

					rst.value = new TransientRecordSet();

					VariantHolder msg = new VariantHolder();

					if (!ProductHelper.getByNumber(code, true, ArticleLendingOrderFrame.this, rst,
							msg)) {
						throw new Exception((String) msg.value);
					}

					ï = ((RecordSet) rst.value).getRecord(0);

					value.setString(ï.getField("PROD_CODE").getString());
				}

				try {
					dataSet
							.setBigDecimal("PROD_ID", ï.getField("PROD_ID")
									.getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", ï.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", ï.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", ï.getField(
							"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", ï.getField(
							"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", ï.getField(
							"SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							Ê, (StorageDataSet) dataSet, ï);

					dataSet.setBigDecimal("COLOR_ID", ï.getField(
							"COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", ï.getField(
							"SPEC_ID").getNumber());
					dataSet.setString("EDITION", ï.getField("EDITION")
							.getString());

					// Recalculate only when the edited row belongs to the detail table's own data set
					if (dataSet == detailDataSet
							&& detailTable.getDataSet() == detailDataSet) {
						M(dataSet);
					}
				} finally {
					// Clearing the staged product in finally means a failed fill cannot leak the
					// record into the next edit of any product, class or color column.
					ï = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductSelectDialog.select(ArticleLendingOrderFrame.this, null, false,
					false);

			if (rs != null) {
				ï = rs.getRecord(0);
			} else {
				return null;
			}

			Variant retValue = new Variant(Variant.STRING);

			retValue.setString(ï.getField("PROD_CODE").getString());

			return retValue;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			N(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				// Negative quantities are allowed only while the Ħ flag is set; otherwise anything
				// below zero is rejected.
				if (!Ħ
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] {
									DataModel.getDefault()
											.getCaption("ALO_DTL.QTY"),
									Integer.valueOf(0) }));
				}

				// The quantity is rounded half-up to the row's QTY_DIGIT decimals, e.g. 2.345 with
				// QTY_DIGIT 2 becomes 2.35. This requires QTY_DIGIT to be non-null whenever a
				// quantity is entered.
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			M(column);
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				// The pending row is posted before switching views. If posting fails, the checkbox
				// is flipped back so it still matches the table's actual data set.
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				ļ.setSelected(!ļ.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
				} else {
					// Rethrown only when no global exception listener exists to show the error.
					throw ex;
				}

				return;
			}
			// When checked, the table shows the Td view over the detail data set and registers it;
			// when unchecked, the plain detail data set is restored and the mapping removed.
			if (ļ.isSelected()) {
				Á.setDataSet(detailDataSet);
				detailTable.setDataSet(Á);
				detailTdDataSets.put(detailDataSet, Á);
			} else {
				Á.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			ĳ.setDetailVisible(ļ.isSelected());

			// Re-navigating to the current row fires the navigation listeners of the newly shown
			// data set, so the info panel refreshes.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent e) {
			// Counterpart of the plain detail navigation listener; refreshes only while the Td
			// view is active.
			if (ļ.isSelected())
				N();
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tddSet, ReadWriteRow testRow) {
			// Without both a class code and a spec number no product can be identified, so
			// PROD_CODE is nulled instead.
			if (testRow.getString("PROD_CLS_CODE").length() == 0
					|| testRow.getString("SPEC_NUM").length() == 0) {
				tddSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder rst = new VariantHolder();

				rst.value = new TransientRecordSet();

				VariantHolder msg = new VariantHolder();

				// Spec numbers are looked up by a code made of "#" plus SPEC_NUM, e.g. SPEC_NUM
				// "42" gives "#42".
				String code = new StringBuilder("#").append(
						testRow.getString("SPEC_NUM")).toString();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
							testRow.getString("PROD_CLS_CODE"),
							testRow.getString("COLOR_CODE"), code,
							testRow.getString("EDITION") }, false, null, rst,
							msg)) {
						throw new Exception((String) msg.value);
					}

					// The found product is staged so that the PROD_CODE write below, which enters
					// the product code validator, reuses it instead of querying again.
					ï = ((RecordSet) rst.value).getRecord(0);

					tddSet.getDataSet().setString("PROD_CODE",
							ï.getField("PROD_CODE").getString());
				} catch (Exception ex) {
					// Every failure is rethrown as DataSetException so the grid reports it through
					// the data set's exception path.
					throw new DataSetException(ex.getMessage());
				}
			}
		}
	}

	private class MasterDataSetAloTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			// Changing the type reloads the type control from the type data set d, then mirrors
			// its F flag into BXI_ENABLED.
			Ĳ.A(value.getString(), d);

			dataSet.setString("BXI_ENABLED", BoolStr
					.getString(Ĳ.F));
		}
	}

}
