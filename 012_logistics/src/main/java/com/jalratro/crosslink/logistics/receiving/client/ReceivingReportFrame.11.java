package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

/**
 * <p>
 * Title: ReceivingReportFrame
 * </p>
 * <p>
 * Description: 收货报告书界面， 支持两种收货方式，
 * （1）从送货单收货，一张送货单可用于产生多张收货报告； （2） 直接收货。
 * </p>
 */

public class ReceivingReportFrame extends MasterDetailFrame {
	private boolean acptBoxOverrideAllowed = false;

	private JdbTextField grnNumField;

	private BoxInputPanel boxInputPanel;

	private JCheckBox boxAssisInputCheck;

	private TdDataSet bxiDataSet;

	private TdDataSet boxDataSet3;

	private StorageDataSet acceptMetaDataSet;

	private StorageDataSet boxDataSet2;

	private StorageDataSet boxDataSet;

	private RecordSet grnItems = null;

	private RecordSet boxRecordSet2 = null;

	private Record prodRecord = null;

	private RecordSet boxRecordSet = null;

	private Record boxRecord = null;

	private RecordSet acceptRecordSet;

	private boolean clearing = false;

	private boolean acceptEnabled;

	private String changingColumnName = null;

	private boolean autoAccept = false;// 盒自动送货合格动作时为真

	private boolean keepZeroRows = false;

	private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// An empty box code stores null and blanks every box-derived column on the row.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("EGN_STR");

				dataSet.setAssignedNull("RCV_BOX");
				dataSet.setAssignedNull("ACPT_BOX");

			} else {
				try {
					// Loads the box from the server. The holder needs two empty record sets for
					// the header and the lines, and a failure message from the call is raised as a
					// RemoteException.
					Box box = (Box) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Box.class);

					VariantHolder resultH = new VariantHolder();
					TransientRecordSet[] rsa = new TransientRecordSet[3];
					rsa[0] = new TransientRecordSet();
					rsa[1] = new TransientRecordSet();
					resultH.value = rsa;

					VariantHolder errorH = new VariantHolder();
					if (!box.get(newValue.getString(), resultH, errorH)) {
						throw new RemoteException((String) errorH.value);
					}
					boxRecord = ((RecordSet[]) resultH.value)[0].getRecord(0); // 盒基本信息
					boxRecordSet = ((RecordSet[]) resultH.value)[1]; // 盒子明细行

					// Refuses a box without assortment detail when the report itself needs
					// assorted boxes.
					if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
							&& !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").toString()))
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_DOC_MUST_BE_OF_TYPE"), new Object[] { DataModel.getDefault().getCaption("BOX"),
								newValue.getString(), DataModel.getDefault().getCaption("ASSORTED_BOX") }));
					dataSet.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());

					dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
					if (!boxRecord.getField("SAT_ID").isNull()) {
						dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
					}
					dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
					dataSet.setBigDecimal("RCV_BOX", BigDecimal.ONE);
					dataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
				} finally {
					// Keeps the loaded box only when the row is an assorted box. In every other
					// case, including a failed lookup, it clears the box.
					if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
						boxRecord = null;
				}
			}
		}
	}

	private class BoxClearAction extends AbstractAction {
		BoxClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Raises clearing so that listeners and delete handlers skip their per-row syncing
				// during the bulk delete. The finally block always lowers it again.
				clearing = true;
				boxDataSet.deleteAllRows();
				if (acptBoxOverrideAllowed) {
					if (boxDataSet3.rowCount() > 0) {
						boxDataSet3.deleteAllRows();
					}
					boxDataSet2.deleteAllRows();
				}
				if (bxiDataSet.rowCount() > 0) {
					bxiDataSet.deleteAllRows();
				}
				detailDataSet.deleteAllRows();
			} finally {
				clearing = false;
			}
		}
	}

	// 收货报告盒列的变化监听器.
	private class BoxDataSetRcrBoxColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Copies the received value into ACPT_BOX when it is null, when its sign is opposite
			// to the new value, or when its magnitude is larger. This keeps ACPT_BOX within
			// RCV_BOX in size and sign. The first test is skipped while clearing, but the sign and
			// size tests are not.
			if (!clearing && dataSet.isNull("ACPT_BOX")
					|| (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) > 0)
					&& (dataSet.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) < 0)
					|| (dataSet.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) > 0)
					&& (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					|| (dataSet.getBigDecimal("ACPT_BOX").abs().compareTo(newValue.getBigDecimal().abs()) > 0)) {
				dataSet.setBigDecimal("ACPT_BOX", newValue.getBigDecimal());
			}

		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (clearing)
				return;
			// Limits a box row to one box either way, so values of 1 or more become 1 and values
			// below -1 become -1. Returns at once while clearing, so bulk deletes are not changed.
			if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) >= 0) {
				newValue.setBigDecimal(BigDecimal.ONE);
			} else if (newValue.getBigDecimal().compareTo(BigDecimal.ONE.negate()) < 0) {
				newValue.setBigDecimal(BigDecimal.ONE.negate());
			}
		}
	} // end of BoxDataSetRcrBoxColumnChangeListener

	private class BoxDataSetDmgRsnColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// Hands the edit to the DMG_RSN column of boxDataSet2, so both box views use one
			// editor and one validation rule.
			return boxDataSet2.getColumn("DMG_RSN").getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BoxDataSetDmgRsnColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			boxDataSet2.getColumn("DMG_RSN").getColumnChangeListener().validate(dataSet, column, newValue);
		}
	}

	private class BoxDataSetDmgTypeColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return boxDataSet2.getColumn("DMG_TYPE").getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BoxDataSetDmgTypeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			boxDataSet2.getColumn("DMG_TYPE").getColumnChangeListener().validate(dataSet, column, newValue);
		}
	}

	private class BoxAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			boxInputPanel.setVisible(boxAssisInputCheck.isSelected());
		}
	}

	// 盒明细删除前动作
	private class BoxDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataSet) throws Exception {
			if (clearing) {
				return;
			}
			if (dataSet.getString("BOX_CODE").length() > 0) {
				if (acceptEnabled && acceptRecordSet != null && acceptRecordSet.recordCount() > 0) {
					boolean found = false;
					// 从合格记录集中移除此合格盒所有合格记录。
					int idx = -1;
					// Locates and deletes matches again until none remain, because one box can own
					// several accept records. The index is looked up again after each delete
					// because deleting shifts the rows that follow.
					while ((idx = acceptRecordSet.locate(0, "BOX_CODE", dataSet.getString("BOX_CODE"), 32)) >= 0) {
						acceptRecordSet.delete(idx);
						found = true;
					}
					if (found) {
						fillDataSet(acceptMetaDataSet, acceptRecordSet);
					}

				}
				if (acptBoxOverrideAllowed) {
					// Negates the box amounts so the detail loaders take the deleted box back out
					// of the totals. The last argument is true only when the whole box was
					// accepted.
					BigDecimal quantifier[] = { dataSet.getBigDecimal("ACPT_BOX").negate(),
							dataSet.getBigDecimal("RCV_BOX").negate() };
					String keyFieldName[] = { dataSet.getString("DMG_TYPE"), dataSet.getString("DMG_RSN") };
					if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
						loadBoxDetails(dataSet.getString("BOX_CODE"), quantifier[1], keyFieldName, quantifier[1]
								.compareTo(quantifier[0]) == 0);
					else
						loadProdDetails(dataSet.getString("BOX_CODE"), quantifier[1], keyFieldName, quantifier[1]
								.compareTo(quantifier[0]) == 0);
				} else {
					String detailQtyNames[] = new String[] { "RCV_QTY" };
					String masterQtyNames[] = new String[] { "RCV_BOX" };
					String detailAcceptQtyFieldNames[] = new String[] { "ACPT_QTY", "REJ_QTY", "RCV_QTY" };
					String masterAcceptQtyFieldNames[] = new String[] { "ACPT_BOX", "REJ_BOX", "RCV_BOX" };
					// Gives one negated amount for each accept field. Accepted is minus ACPT_BOX,
					// and rejected is minus RCV_BOX only when ACPT_BOX is zero, otherwise zero.
					// Received is minus RCV_BOX. With RCV_BOX 1 and ACPT_BOX 0, the result is {0,
					// -1, -1}.
					BigDecimal quantifier[] = new BigDecimal[] { dataSet.getBigDecimal("ACPT_BOX").negate(),
							dataSet.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) == 0 ? dataSet.getBigDecimal(
									"RCV_BOX").negate() : BigDecimal.ZERO, dataSet.getBigDecimal("RCV_BOX").negate() };
					// Sets both flags so the detail rows changed by the helper calls skip
					// propagateColumnChange and the delete guards. The finally block always resets
					// them, even when the fill throws.
					try {
						autoAccept = true;
						clearing = true;
						if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
							BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), quantifier, bxiDataSet,
									masterAcceptQtyFieldNames, null, null, null, null, masterQtyNames); // ！友好型：同步处理盒明细行的数量与合格义务量与合格量
						BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), quantifier, detailDataSet,
								detailAcceptQtyFieldNames, null, null, null, null, detailQtyNames); // ！友好型：同步处理盒明细行的数量与合格义务量与合格量
					} finally {
						clearing = false;
						autoAccept = false;
					}
				}
			}
		}
	}

	// 盒明细合格数量列的变化监听器
	private class BoxDataSetAcptBoxColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Uses the same ±1 limit as RCV_BOX, so one box row never accepts more than one box.
			if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
				newValue.setBigDecimal(BigDecimal.ONE);
			} else if (newValue.getBigDecimal().compareTo(BigDecimal.ONE.negate()) < 0) {
				newValue.setBigDecimal(BigDecimal.ONE.negate());
			}
		}
	}

	private void propagateColumnChange(DataSet dataSet, Column column, Variant newValue) {
		// Returns at once while another column change is being handled, while an automatic accept
		// is filling rows, or while zero rows are kept, so the setBigDecimal calls below cannot
		// call back into this method and loop.
		if (changingColumnName != null || autoAccept || keepZeroRows)
			return;
		// Records which column started the change until the finally block clears it. A null value
		// means no change is in progress.
		changingColumnName = column.getColumnName();
		try {
			if (changingColumnName.equals("RCV_QTY")) {
				// Without the override, ACPT_QTY is set to the received amount when it is null,
				// smaller in magnitude than REJ_QTY, of opposite sign, or larger in magnitude.
				// Otherwise ACPT_QTY becomes received minus rejected, for example 10 - 3 = 7.
				if (!acptBoxOverrideAllowed
						&& (dataSet.isNull("ACPT_QTY")
								|| newValue.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("REJ_QTY").abs()) < 0
								|| newValue.getBigDecimal().signum() * dataSet.getBigDecimal("ACPT_QTY").signum() < 0 || dataSet
								.getBigDecimal("ACPT_QTY").abs().compareTo(newValue.getBigDecimal().abs()) > 0)) {
					dataSet.setBigDecimal("ACPT_QTY", newValue.getBigDecimal());
				} else {
					dataSet.setBigDecimal("ACPT_QTY", newValue.getBigDecimal().subtract(dataSet.getBigDecimal("REJ_QTY")));
				}
			} else if (changingColumnName.equals("ACPT_QTY")) {
				// A goods receipt number that is present and not "*" means the report comes from a
				// delivery note. An empty received quantity is then filled in from that note's
				// line for the product, or set to 0 when the product is not on it.
				if (masterDataSet.getString("GRN_NUM") != null && !(masterDataSet.getString("GRN_NUM").equals("*"))) { // 有送货单
					if (dataSet.isNull("RCV_QTY")) {
						try {
							VariantHolder vHolder = new VariantHolder();
							vHolder.value = new TransientRecordSet();
							VariantHolder vHolderMsg = new VariantHolder();
							String prodCode = dataSet.getString("PROD_CODE");
							// Looks up the product again only when the cached record is missing or
							// is for another code, and uses the code from the lookup.
							if (prodRecord == null || !(prodRecord.getField("PROD_CODE").getString().equals(prodCode))) {
								if (ProductHelper.getByNumber(dataSet.getString("PROD_CODE"), true, this, vHolder,
										vHolderMsg)) {
									prodRecord = ((RecordSet) vHolder.value).getRecord(0);
									prodCode = prodRecord.getField("PROD_CODE").getString();
								}
							}

							loadGoodsReceipt(new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
									masterDataSet.getString("GRN_NUM") });
							int idx = grnItems.locate(0, "PROD_CODE", prodCode, 0);
							if (idx >= 0)
								dataSet.setBigDecimal("RCV_QTY", grnItems.getRecord(idx).getField("QTY").getNumber());
							else
								dataSet.setBigDecimal("RCV_QTY", BigDecimal.ZERO);
						} catch (Exception e) {
							throw new DataAwareException(1004, e.getMessage(), column, grnNumField);
						}
					}
				} else {
					if (!acptBoxOverrideAllowed
							&& (dataSet.isNull("RCV_QTY")
									|| dataSet.getBigDecimal("RCV_QTY").signum() * newValue.getBigDecimal().signum() < 0 || dataSet
									.getBigDecimal("RCV_QTY").abs().compareTo(newValue.getBigDecimal().abs()) < 0)) {
						dataSet.setBigDecimal("RCV_QTY", newValue.getBigDecimal());
					}
				}
				newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("RCV_QTY"));
				// REJ_QTY always equals received minus accepted, for example 10 - 7 = 3.
				dataSet.setBigDecimal("REJ_QTY", dataSet.getBigDecimal("RCV_QTY").subtract(newValue.getBigDecimal()));
			} else if (changingColumnName.equals("REJ_QTY")) {
				dataSet.setBigDecimal("ACPT_QTY", dataSet.getBigDecimal("RCV_QTY").subtract(newValue.getBigDecimal()));
			} else if (changingColumnName.equals("RCV_BOX")) {
				if (!acptBoxOverrideAllowed
						&& (dataSet.isNull("ACPT_BOX")
								|| newValue.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("REJ_BOX").abs()) < 0
								|| newValue.getBigDecimal().signum() * dataSet.getBigDecimal("ACPT_BOX").signum() < 0 || dataSet
								.getBigDecimal("ACPT_BOX").abs().compareTo(newValue.getBigDecimal().abs()) > 0)) {
					dataSet.setBigDecimal("ACPT_BOX", newValue.getBigDecimal());
				} else {
					dataSet.setBigDecimal("ACPT_BOX", newValue.getBigDecimal().subtract(dataSet.getBigDecimal("REJ_BOX")));
				}
			} else if (changingColumnName.equals("ACPT_BOX")) {
				if (masterDataSet.getString("GRN_NUM") != null && !(masterDataSet.getString("GRN_NUM").equals("*"))) { // 有送货单
					if (dataSet.isNull("RCV_BOX")) {
						try {
							loadGoodsReceipt(new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
									masterDataSet.getString("GRN_NUM") });
							BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
							BigDecimal colorId = dataSet.getBigDecimal("COLOR_ID");
							String egnStr = dataSet.getString("EGN_STR");
							if (egnStr == null || egnStr.length() == 0) {
								// A box with no eigen string of its own gets one worked out from
								// the assortment lines, so it can be matched against the note's
								// box totals.
								egnStr = SpecHelper.calculateEigenString(bxiDataSet, "SPEC_GRP_ID", "QTY");
							}

							int idx = boxRecordSet2.locate(0, new String[] { "PROD_CLS_ID", "COLOR_ID", "EGN_STR" },
									new Object[] { prodClsId, colorId, egnStr }, 0);
							if (idx >= 0)
								dataSet.setBigDecimal("RCV_BOX", boxRecordSet2.getRecord(idx).getField("BOX").getNumber());
							else
								dataSet.setBigDecimal("RCV_BOX", BigDecimal.ZERO);
						} catch (Exception e) {
							throw new DataAwareException(1004, e.getMessage(), column, grnNumField);
						}
					}
				} else {
					if (!acptBoxOverrideAllowed
							&& (dataSet.isNull("RCV_BOX")
									|| dataSet.getBigDecimal("RCV_BOX").signum() * newValue.getBigDecimal().signum() < 0 || dataSet
									.getBigDecimal("RCV_BOX").abs().compareTo(newValue.getBigDecimal().abs()) < 0)) {
						dataSet.setBigDecimal("RCV_BOX", newValue.getBigDecimal());
					}
				}
				// ACPT_BOX should be at most equal to RCV_BOX
				if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("RCV_BOX")) > 0) {
					throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
							DataModel.getDefault().getCaption("RCR_BXI.ACPT_BOX"),
							DataModel.getDefault().getCaption("RCR_BXI.RCV_BOX") }));
				}

				// REJ_BOX always equals RCV_BOX minus ACPT_BOX.
				dataSet.setBigDecimal("REJ_BOX", dataSet.getBigDecimal("RCV_BOX").subtract(newValue.getBigDecimal()));
			} else if (changingColumnName.equals("REJ_BOX")) {
				dataSet.setBigDecimal("ACPT_BOX", dataSet.getBigDecimal("RCV_BOX").subtract(newValue.getBigDecimal()));
			}
		} finally {
			changingColumnName = null;
		}
	}
} // end of class
