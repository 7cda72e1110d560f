package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbTextField;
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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * 返工制令单窗体
 */
public class ManufactureReworkOrderFrame extends MasterDetailFrame {
	/**
	 * 仓库行
	 */
	private Record currentRecord2;

	/**
	 * 产品行
	 */
	private Record currentRecord;

	/**
	 * 产品类别行
	 */
	private Record bxiInputRecord;

	/**
	 * 颜色行
	 */
	private Record colorRecord;

	/**
	 * 版本行
	 */
	private Record editionRecord;

	/**
	 * 产品输入面板
	 */
	private ProductInputPanel productInputPanel;

	/**
	 * 成套产品输入面板
	 */
	private ProductBxiInputPanel productBxiInputPanel;

	/**
	 * 信息面板
	 */
	private PssInfoPanel pssInfoPanel;

	/**
	 * 拆分核对框
	 */
	private JCheckBox spreadCheckBox;

	/**
	 * 成套产品面板
	 */
	private JPanel bxiPanel;

	/**
	 * 交货仓库号输入框
	 */
	private JdbTextField delivWarehNumField;

	private StorageDataSet auxDataSet2;

	private TdDataSet bxiTdDataSet;

	/**
	 * 明细记录
	 */
	private TdDataSet detailTdDataSet;

	/**
	 * 是否允许明细记录负数
	 */
	private boolean allowNegative = false;

	private String captionText;

	private String docProductClassFormula;

	/**
	 * 明细记录[版本输入]
	 */
	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
		 * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet ds, Column column) {
			if (ds.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet recordSet = EditionInProductSelectDialog.select(
					ManufactureReworkOrderFrame.this,
					ds.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				editionRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(editionRecord.getField("EDITION").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * 明细记录[行变化]
	 */
	private class DetailDataSetNavigationListener implements
			NavigationListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland
		 * .dx.dataset.NavigationEvent)
		 */
		public void navigated(NavigationEvent e) {
			if (!spreadCheckBox.isSelected()) {
				notifyPssPanel();
			}
		}
	}

	/**
	 * 明细记录[产品类别]
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @seecom.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.
		 * dx.dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			// A record still held from a product pick or a color pick means this column is being
			// set by another step, so the class lookup is skipped to keep that step's values.
			if ((currentRecord != null) || (colorRecord != null)) {
				return;
			}
			String prodClsCode = newValue.getString();
			if (prodClsCode.length() == 0) {
				ds.setAssignedNull("PROD_CLS_ID");
				ds.setAssignedNull("PROD_NAME");
				ds.setAssignedNull("SPEC_GRP_ID");
				ds.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductClassFormula, (StorageDataSet) ds);
				ds.setAssignedNull("COLOR_ID");
				ds.setAssignedNull("EDITION");
				ds.setAssignedNull("UNIT_PRICE");
			} else {
				// bxiInputRecord is set only by the class picker; when the code was typed instead,
				// it is looked up here and the stored value is replaced by the canonical code from
				// the lookup.
				if (bxiInputRecord == null) {
					VariantHolder recordSets = new VariantHolder();
					// The lookup fills the first record set; the second slot is passed as null and
					// never read here.
					recordSets.value = new RecordSet[] { new TransientRecordSet(), null };
					VariantHolder note = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true,
							ManufactureReworkOrderFrame.this, recordSets, note)) {
						throw new Exception((String) note.value);
					}
					bxiInputRecord = ((RecordSet[]) recordSets.value)[0]
							.getRecord(0);
					newValue.setString(bxiInputRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				// The picked or looked-up record serves this one change only; the finally block
				// clears it even when a set call throws, so a later typed code always triggers a
				// fresh lookup.
				try {
					ds.setBigDecimal("PROD_CLS_ID", bxiInputRecord.getField(
							"PROD_CLS_ID").getNumber());
					// 取基本单价
					fillUnitPrice(ds);
					ds.setString("PROD_NAME", bxiInputRecord.getField(
							"PROD_NAME").getString());
					ds.setString("SPEC_GRP_ID", bxiInputRecord.getField(
							"SPEC_GRP_ID").getString());
					ds.setBigDecimal("QTY_DIGIT", bxiInputRecord.getField(
							"QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(docProductClassFormula,
									(StorageDataSet) ds, bxiInputRecord);
					// A color is copied only when the class does not allow several colors and
					// carries one; otherwise the row's COLOR_ID is left as it was.
					BigDecimal colorId = (!BoolStr
							.getBoolean(bxiInputRecord.getField("MULTI_COLOR")
									.getString()))
							&& (!bxiInputRecord.getField("COLOR_ID").isNull()) ? bxiInputRecord
							.getField("COLOR_ID").getNumber()
							: null;

					// Same rule for edition: copied only for a single-edition class that has an
					// edition set.
					String edition = (!BoolStr.getBoolean(bxiInputRecord
							.getField("MULTI_EDITION").getString()))
							&& (!bxiInputRecord.getField("EDITION").isNull()) ? bxiInputRecord
							.getField("EDITION").getString()
							: null;

					if (colorId != null) {
						ds.setBigDecimal("COLOR_ID", colorId);
					}

					if (edition != null) {
						ds.setString("EDITION", edition);
					}
				} finally {
					bxiInputRecord = null;
				}
			}
		}
	}

	/**
	 * 明细记录[产品类别输入]
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
		 * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet;
			if ((recordSet = ProductClassSelectDialog.select(
					ManufactureReworkOrderFrame.this, null, false, false)) != null) {
				bxiInputRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(bxiInputRecord.getField("PROD_CLS_CODE")
						.getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * 明细记录[产品]
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @seecom.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.
		 * dx.dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void validate(DataSet ds, Column column, Variant newValue)
				throws Exception {
			String prodCode = newValue.getString();
			if (prodCode.length() == 0) {
				ds.setAssignedNull("PROD_ID");
				ds.setAssignedNull("PROD_CLS_ID");
				ds.setAssignedNull("PROD_CLS_CODE");
				ds.setAssignedNull("PROD_NAME");
				ds.setAssignedNull("SPEC_GRP_ID");
				ds.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductClassFormula, (StorageDataSet) ds);
				ds.setAssignedNull("COLOR_ID");
				ds.setAssignedNull("SPEC_ID");
				ds.setAssignedNull("UNIT_PRICE");
				ds.setAssignedNull("EDITION");
			} else {
				// A record from the product picker is reused only when its code still matches the
				// typed value; any other value forces a lookup by number.
				if ((currentRecord == null)
						|| (!currentRecord.getField("PROD_CODE").getString()
								.equals(prodCode))) {
					VariantHolder recordSets = new VariantHolder();
					recordSets.value = new TransientRecordSet();
					VariantHolder note = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true,
							ManufactureReworkOrderFrame.this, recordSets, note)) {
						throw new Exception((String) note.value);
					}
					currentRecord = ((RecordSet) recordSets.value)
							.getRecord(0);
					newValue.setString(currentRecord.getField("PROD_CODE")
							.getString());
				}
				try {
					ds.setBigDecimal("PROD_ID", currentRecord.getField(
							"PROD_ID").getNumber());
					ds.setBigDecimal("PROD_CLS_ID", currentRecord.getField(
							"PROD_CLS_ID").getNumber());
					ds.setString("PROD_CLS_CODE", currentRecord
							.getField("PROD_CLS_CODE").getString());
					ds.setString("PROD_NAME", currentRecord.getField(
							"PROD_NAME").getString());
					ds.setBigDecimal("QTY_DIGIT", currentRecord.getField(
							"QTY_DIGIT").getNumber());
					ds.setString("SPEC_GRP_ID", currentRecord.getField(
							"SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							docProductClassFormula, (StorageDataSet) ds,
							currentRecord);
					ds.setBigDecimal("COLOR_ID", currentRecord.getField(
							"COLOR_ID").getNumber());
					ds.setBigDecimal("SPEC_ID", currentRecord
							.getField("SPEC_ID").getNumber());
					ds.setString("EDITION", currentRecord.getField("EDITION")
							.getString());
					// The unit price is filled only when this is the plain detail set shown by the
					// table, not when the change comes through the split view or another set.
					if ((ds == detailDataSet)
							&& (detailTable.getDataSet() == detailDataSet)) {
						fillUnitPrice(ds);
					}
				} finally {
					// Clearing here keeps a stale product from leaking into the next row's
					// validation, including after a failure.
					currentRecord = null;
				}
			}
		}
	}

	/**
	 * 明细记录[产品输入]
	 */
	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
		 * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet;
			if ((recordSet = ProductSelectDialog.select(
					ManufactureReworkOrderFrame.this, null, false, false)) != null) {
				currentRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentRecord.getField("PROD_CODE").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * 明细记录[数量]
	 */
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
		 * dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void changed(DataSet ds, Column column, Variant changedValue) {
			calculateValue(column);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.
		 * dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void validate(DataSet ds, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// Quantity is rounded half up to the row's QTY_DIGIT decimals, e.g. 2.345 with
				// QTY_DIGIT 2 becomes 2.35. QTY_DIGIT must be set on the row, which a product or
				// class lookup does.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				BigDecimal qty = newValue.getBigDecimal();
				// Negative quantities are refused unless allowNegative is set; zero is accepted.
				if ((!allowNegative)
						&& (qty.compareTo(BigDecimal.ZERO) < 0)) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("MRO_DTL.QTY"), 0));
				}
			}
		}
	}

	/**
	 * 明细记录[单价]
	 */
	private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
		 * dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void changed(DataSet ds, Column column, Variant changedValue) {
			calculateValue(column);
		}
	}

	/**
	 * 拆分核对框[点击事件]
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
		 * ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				// The pending edit is posted before the table's data set is swapped, so an
				// unfinished row is not lost or left half validated.
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				// On a failed post the checkbox is put back to its previous state, so the view and
				// the box stay in step.
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
					return;
				} else {
					throw ex;
				}
			}
			if (spreadCheckBox.isSelected()) {
				// Split mode shows the detail rows through the TD data set and registers it for
				// this detail set; leaving split mode detaches it and removes the registration.
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Going to the current row again fires navigation on the newly bound set, so the info
			// panel is refreshed for the same row.
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	/**
	 * 明细记录[行变化(拆分)]
	 */
	private class DetailTdDataSetNavigationListener implements
			NavigationListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland
		 * .dx.dataset.NavigationEvent)
		 */
		public void navigated(NavigationEvent e) {
			if (spreadCheckBox.isSelected()) {
				notifyPssPanel();
			}
		}
	}

	/**
	 * 明细记录[产品规格输入(拆分)]
	 */
	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.TdKeysValidateListener#validate(com.borland
		 * .dx.dataset.TdDataSet, com.borland.dx.dataset.ReadWriteRow)
		 */
		public void validate(TdDataSet td, ReadWriteRow keys) {
			// A product code is resolved only when both class code and spec number are given;
			// otherwise PROD_CODE is set to assigned null.
			if ((keys.getString("PROD_CLS_CODE").length() != 0)
					&& (keys.getString("SPEC_NUM").length() != 0)) {
				VariantHolder recordSets = new VariantHolder();
				recordSets.value = new TransientRecordSet();
				VariantHolder note = new VariantHolder();
				try {
					// The spec number is passed with a leading "#" as part of the key array for
					// this lookup, e.g. spec 3 becomes "#3".
					if (!ProductHelper.getByNumber(new Object[] {
							keys.getString("PROD_CLS_CODE"),
							keys.getString("COLOR_CODE"),
							"#" + keys.getString("SPEC_NUM"),
							keys.getString("EDITION") }, false, null,
							recordSets, note)) {
						throw new Exception((String) note.value);
					}
					// currentRecord is set before PROD_CODE, so the product-code validation that
					// runs on that set reuses it instead of looking the product up again.
					currentRecord = ((RecordSet) recordSets.value)
							.getRecord(0);
					td.getDataSet().setString("PROD_CODE",
							currentRecord.getField("PROD_CODE").getString());
				} catch (Exception ex) {
					// Any failure is rethrown as DataSetException so the TD set reports it as a
					// data set error.
					throw new DataSetException(ex.getMessage());
				}
			} else {
				td.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	/**
	 * 主记录[通过成套产品摘要登记]
	 */
	private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
		 * dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void changed(DataSet ds, Column column, Variant changedValue) {
			// Switching entry mode discards the rows of the other mode: turning it on empties the
			// detail rows, turning it off empties the set-product rows.
			if (BoolStr.getBoolean(changedValue.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiTdDataSet.deleteAllRows();
			}
			// When set-product entry is turned on while the plain detail tab is showing, the
			// set-product tab is brought forward.
			if ((BoolStr.getBoolean(changedValue.getString()))
					&& (detailPane.getSelectedComponent() == detailPanel)) {
				detailPane.setSelectedComponent(bxiPanel);
			}
			showRowStatus();
		}
	}

	/**
	 * 主记录[交货仓库号]
	 */
	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.
		 * dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void changed(DataSet ds, Column column, Variant changedValue) {
			// The warehouse scope is refreshed only when a panel that uses it is visible.
			if ((pssInfoPanel.isVisible())
					|| (productInputPanel.isVisible())) {
				refreshWarehouseScope();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.
		 * dataset.DataSet, com.borland.dx.dataset.Column,
		 * com.borland.dx.dataset.Variant)
		 */
		public void validate(DataSet ds, Column column, Variant newValue) {
			String delivWarehNum = newValue.getString();
			if (delivWarehNum.length() == 0) {
				// 1: assigned null
				newValue.setNull(1);
				ds.setAssignedNull("DELIV_WAREH_ID");
				ds.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// A warehouse from the picker is reused only when its number still matches;
				// otherwise it is looked up within the master's UNIT_ID.
				if ((currentRecord2 == null)
						|| (!currentRecord2.getField("UNIT_NUM").getString()
								.equals(delivWarehNum))) {
					VariantHolder recordSets = new VariantHolder();
					recordSets.value = new TransientRecordSet();
					VariantHolder note = new VariantHolder();
					try {
						if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
								newValue.toString(), captionText, true,
								ManufactureReworkOrderFrame.this, recordSets, note)) {
							throw new Exception((String) note.value);
						}
						currentRecord2 = ((RecordSet) recordSets.value)
								.getRecord(0);
						newValue.setString(currentRecord2.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						// Lookup errors are raised with code 1004 and tied to the warehouse field,
						// so focus can go back to it.
						throw new DataAwareException(1004,
								e.getMessage(), column, delivWarehNumField);
					}
				}
				try {
					ds.setBigDecimal("DELIV_WAREH_ID", currentRecord2.getField(
							"UNIT_ID").getNumber());
					ds.setString("DELIV_WAREH_NAME", currentRecord2.getField(
							"UNIT_NAME").getString());
				} finally {
					// The warehouse record is cleared after use, even on failure, so the next
					// entry is looked up anew.
					currentRecord2 = null;
				}
				// Both input panels follow the new delivery warehouse; they are not updated when
				// the number is cleared.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
	}

	/**
	 * 主记录[交货仓库号输入]
	 */
	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland
		 * .dx.dataset.DataSet, com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet;
			// The picker is limited to units owned by the master's UNIT_ID; the selected record is
			// kept so the validation that follows needs no second lookup.
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					ManufactureReworkOrderFrame.this, ds
							.getBigDecimal("UNIT_ID"), captionText, "WAREH_OF_DELIV_MODE",
					"MFRT", null, false, true, null)) != null) {
				currentRecord2 = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentRecord2.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}
}
