package com.jalratro.crosslink.retail.order.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class CustomerOrderFrame extends MasterDetailFrame {

	private ConfirmAction confirmAction = new ConfirmAction();

	private CloseAction closeAction = new CloseAction();
	private Record currentRecord = null;
	private Record colorRecord = null;
	private Record productClass = null;

	private StorageDataSet attr2DataSet;
	private TdDataSet detailTdDataSet;

	private com.borland.dx.dataset.StorageDataSet miscFeeDataSet;

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			runAction(confirmAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			runAction(closeAction);
		}
	}

	private class AdjustAction extends javax.swing.AbstractAction {
		AdjustAction() {
			super(DataModel.getDefault().getCaption("ADJUST"), null);

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DataRow row = new DataRow(masterDataSet);

			masterDataSet.getDataRow(listTable.getSelectedRow(), row);

			RecordFormat format = new RecordFormat("@");

			DataSetHelper.saveMetaToRecordFormat(masterDataSet, format);

			Record record = new Record(format);

			DataSetHelper.saveRowToRecord(row, record);

			// The selected row is copied into a Record before the new button is pressed, because
			// pressing it moves the master dataset onto a fresh row.
			newButton.doClick();

			// Clear following fields
			HashMap map = new HashMap();
			// These totals, numbers, operator stamps and progress fields are cleared so the
			// adjustment starts as a new document and only the order content is copied from the
			// selected one.
			String[] autoFillFields = {
					"CUO_NUM",
					"DOC_DATE",
					"SRC_DOC_TYPE",
					"SRC_DOC_UNIT_ID",
					"SRC_DOC_NUM",
					"TTL_INIT_QTY",
					"TTL_INIT_VAL",
					"TTL_QTY",
					"TTL_VAL",
					"TTL_DELIV_QTY",
					"TTL_DELIV_VAL",
					"TTL_RTN_QTY",
					"TTL_RTN_VAL",
					"TTL_RPL_QTY",
					"TTL_RPL_VAL",
					"TTL_MISC_FEE",
					"TTL_PAY_VAL",
					"PAY_TH_VAL",
					"PNT_PS",
					"EGC_VAL",
					"OPR_ID",
					"OP_TIME",
					"SMTR_ID",
					"SMT_TIME",
					"EFFECTIVE",
					"PROGRESS",
					"CPO_NUM",
					"AUTO_ADM",
					"ADM_TIMES",
					"LAST_ADM_TIME",
					"AP_BAL",
					"AP_TH_RATE",
					"AP_TH_BAL"
			};

			for (String fieldName : autoFillFields) {
				map.put(fieldName, null);
			}

			DataSetHelper.loadRowFromRecord(masterDataSet, record, true, map);
			// The new order points back at the selected order through BASE_CUO_NUM, which the
			// history action and the double-click link follow.
			masterDataSet.setString("BASE_CUO_NUM", record.getField("CUO_NUM").getString());

			disableDataAwareComponents();
		}
	}

	private class AdjustHistoryAction extends javax.swing.AbstractAction {

		AdjustHistoryAction() {
			super(DataModel.getDefault().getCaption("HISTORY"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ConditionTree cTree = new ConditionTree();

			cTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode curLeaf = null;

			// Finds every order whose BASE_CUO_NUM equals this order's number, that is, the
			// adjustments made from it.
			curLeaf = new ConditionLeafNode("BASE_CUO_NUM", 22,
					"=");

			curLeaf.setString(masterDataSet.getString("CUO_NUM"));
			cTree.addChildLast(cTree.getRoot(), curLeaf);

			DocHelper.show(CustomerOrderFrame.this, "CUO", cTree);
		}
	}

	private class BaseCuoNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			// Opening needs a double click, a loaded master row and a non-null base number; any of
			// these missing does nothing.
			if (evt.getClickCount() >= 2 && masterDataSet.rowCount() > 0
					&& !masterDataSet.isNull("BASE_CUO_NUM")) {
				DocHelper.showByKey(CustomerOrderFrame.this, "CUO",
						masterDataSet.getString("BASE_CUO_NUM"));
			}
		}
	}

	private class CuoMiscFeeDataSetEditListener extends com.borland.dx.dataset.EditAdapter {
		@Override
		public void modifying(DataSet dataSet) {
			setInletModified(true);
			showInletStatus();
		}

		@Override
		public void inserted(DataSet dataSet) {
			// New fee lines are numbered one past MAX_LINE_NUM; a null MAX_LINE_NUM makes this
			// call fail.
			dataSet.setBigDecimal("LINE_NUM",
					dataSet.getBigDecimal("MAX_LINE_NUM").add(
							java.math.BigDecimal.ONE));
			setInletModified(true);
			showInletStatus();
		}

		@Override
		public void deleted(DataSet dataSet) {
			setInletModified(true);
			showInletStatus();
		}
	}

	private class CuoMiscFeeBean implements RecordSetReader, DeltaRecordSetWriter {
		@Override
		public RecordSet read() throws com.jalratro.econnect.session.RemoteException {
			com.jalratro.econnect.dataformat.VariantHolder rs = new com.jalratro.econnect.dataformat.VariantHolder();

			rs.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

			com.jalratro.econnect.dataformat.VariantHolder errorCode = new com.jalratro.econnect.dataformat.VariantHolder();

			// listMiscFee signals failure with a false result and puts the message in errorCode,
			// which is rethrown as a RemoteException.
			if (!((com.jalratro.crosslink.retail.order.intf.CustomerOrder) new com.jalratro.econnect.rmi.RMIProxy(
					com.jalratro.econnect.client.Consumer.getDefaultConsumer()
							.getSession()).newStub(CustomerOrder.class)).listMiscFee(
					masterDataSet.getString("CUO_NUM"), rs, errorCode)) {
				throw new com.jalratro.econnect.session.RemoteException(
						(String) errorCode.value);
			}
			return (RecordSet) rs.value;
		}

		@Override
		public DeltaRecordSet write(DeltaRecordSet rs) throws com.jalratro.econnect.session.RemoteException {
			com.jalratro.econnect.dataformat.VariantHolder result = new com.jalratro.econnect.dataformat.VariantHolder();

			com.jalratro.econnect.dataformat.VariantHolder errorCode = new com.jalratro.econnect.dataformat.VariantHolder();
			String cuoNum = masterDataSet.getString("CUO_NUM");

			// The fee delta is sent under the current CUO_NUM, and the server's reconciled delta
			// is returned so the dataset can take on any values it assigns.
			if (!((com.jalratro.crosslink.retail.order.intf.CustomerOrder) new com.jalratro.econnect.rmi.RMIProxy(
					com.jalratro.econnect.client.Consumer.getDefaultConsumer()
							.getSession()).newStub(CustomerOrder.class)).flushMiscFee(
					cuoNum, rs, result, errorCode)) {
				throw new com.jalratro.econnect.session.RemoteException(
						(String) errorCode.value);
			}

			return (DeltaRecordSet) result.value;
		}
	}

	private class CuoMiscFeeNewButtonAction extends AbstractAction {

		CuoMiscFeeNewButtonAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));

				putValue(SHORT_DESCRIPTION,
						DataModel.getDefault().getCaption("NEW"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			setInletModified(true);
			// The inlet is flagged as modified before the open check, so a click while the fee set
			// is closed still marks it as changed.
			if (!miscFeeDataSet.isOpen()) {
				return;
			}
			miscFeeDataSet.insertRow(false);
		}
	}

	private class CuoMiscFeeSaveButtonAction extends AbstractAction {

		CuoMiscFeeSaveButtonAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/saveDetail.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("SAVE"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			miscFeeDataSet.saveChanges();
		}
	}

	private class CuoMiscFeeDataSetStoreListener implements StoreListener {

		@Override
		public void dataStored(StoreEvent evt) {
			setInletModified(false);
		}
	}

	private class CuoMiscFeeDataSetStoreLoadListener implements LoadListener {
		@Override
		public void dataLoaded(LoadEvent evt) {
			setInletModified(false);
		}
	}

	private class CuoMiscFeeCancelButtonAction extends AbstractAction {

		CuoMiscFeeCancelButtonAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Pending edits are cancelled before reset, and reset reverts the fee lines to what
			// was last loaded or saved.
			miscFeeDataSet.cancel();
			miscFeeDataSet.reset();
			setInletModified(false);
		}
	}

	private class CuoMiscFeeDeleteButtonAction extends AbstractAction {
		CuoMiscFeeDeleteButtonAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
				putValue(
						SHORT_DESCRIPTION,
						DataModel.getDefault().getCaption("DELETE"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (!miscFeeDataSet.isOpen()) {
				return;
			}
			miscFeeDataSet.deleteRow();
		}
	}

	private class CuoMiscFeeClearButtonAction extends AbstractAction {

		CuoMiscFeeClearButtonAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (!miscFeeDataSet.isOpen()) {
				return;
			}
			miscFeeDataSet.deleteAllRows();
		}
	}

	private class DetailAdjustPreviewActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder vh = new VariantHolder();
					// The call fills slot 1 with the base order's detail, so that slot is created
					// here before the call.
					TransientRecordSet[] rs = new TransientRecordSet[2];
					rs[1] = new TransientRecordSet();
					vh.value = rs;
					VariantHolder errorCode = new VariantHolder();
					if (!((CustomerOrder) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerOrder.class)).get(
											masterDataSet.getString("BASE_CUO_NUM"), vh, errorCode)) {
										throw new RuntimeException(
										(String) errorCode.value);
									}

									RecordSet detailRecordSet = ((RecordSet[]) vh.value)[1];

									RecordSet newDetailRecordSet = new RecordSet();

									// Any pending detail edit is posted before the snapshot so
									// that the dialog compares against what is on screen.
									detailDataSet.post();
									DataSetHelper.saveToRecordSet(detailDataSet, newDetailRecordSet,
											true, null);

									// Row 0 holds the base order's detail and row 1 the current
									// detail; the second slot of each pair stays null.
									RecordSet[][] result = new RecordSet[2][];

									result[0] = new RecordSet[] {
											detailRecordSet, null
									};

									result[1] = new RecordSet[] {
											newDetailRecordSet, null
									};

									return result;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object obj) {
					// The hook clears itself first so that later runs of the shared worker do not
					// apply this preview's result again.
					worker.setHook(null);

					RecordSet[][] result = (RecordSet[][]) obj;

					HashMap map = new HashMap();
					map.put("editable", Boolean.valueOf(detailTable.isEditable()));

					DeltaRecordSet previewed = DocAdjustedPreviewDialog.preview(
							getTopLevelAncestor(), map, result[0], result[1]);

					// A cancelled preview (null) or one with no changes leaves the detail rows
					// untouched.
					if (previewed == null || previewed.recordCount() == 0) {
						return;
					}

					DataRow previewedRow = new DataRow(detailDataSet, "PROD_ID");

					for (int i = 0; i < previewed.recordCount(); i++) {
						// Each previewed record carries a change state: 1 and 2 add the new
						// quantity, 3 subtracts it, and 2 also subtracts the old quantity on the
						// second pass.
						int status = previewed.getState(i);

						// Pass 0 applies the new record's quantity, pass 1 takes back the old one of a changed record
						for (int j = 0; j < 2; j++) {
							BigDecimal qty = BigDecimal.ZERO;

							if (j == 0 && (status == 1
									|| status == 2)) {
								qty = previewed.getNewRecord(i).getField("QTY")
										.getNumber();
							} else if (j == 0 && status == 3) {
								qty = previewed.getNewRecord(i).getField("QTY")
										.getNumber().negate();
							} else if (j == 1 && status == 2) {
								qty = previewed.getOldRecord(i).getField("QTY")
										.getNumber().negate();
							}

							// A zero delta is skipped so that no empty detail row is inserted for
							// a product that has no net change.
							if (qty.compareTo(BigDecimal.ZERO) == 0) {
								continue;
							}

							Record record = j == 0 ? previewed.getNewRecord(i) : previewed
									.getOldRecord(i);

											previewedRow.setBigDecimal("PROD_ID", record.getField(
													"PROD_ID").getNumber());
											// Detail rows are merged by PROD_ID alone, so several
											// previewed records with one product add into a single
											// row.
											if (detailDataSet.locate(previewedRow, 32)) {
												detailDataSet.editRow();
											} else {
												detailDataSet.insertRow(false);

												detailDataSet.setString("PROD_CODE", record.getField(
														"PROD_CODE").getString());

												// Prices are only filled in when the table shows
												// detailTdDataSet, so rows added under another view
												// keep the prices they were given.
												if (detailTable.getDataSet() == detailTdDataSet) {
													try {
														applyPrice(detailDataSet);
													} catch (Exception e) {
														// The price failure is rethrown as a
														// DataSetException, the exception type the dataset
														// layer raises.
														throw new DataSetException(e
																.getMessage());
													}
												}
											}

											// REMARKS come only from the new record, so the second
											// pass never writes an old record's remarks over a
											// row.
											if (j == 0) {
												detailDataSet.setString("REMARKS", record.getField(
														"REMARKS").getString());
											}

											detailDataSet.setBigDecimal("QTY", detailDataSet
													.getBigDecimal("QTY").add(qty));

											// A row whose running quantity reaches exactly zero is
											// deleted rather than posted, so an addition fully
											// cancelled by a removal leaves no line.
											if (detailDataSet.getBigDecimal("QTY").compareTo(
													BigDecimal.ZERO) == 0) {
												detailDataSet.deleteRow();
											} else {
												detailDataSet.post();
											}
						}
					}

					// Going to the current row again refreshes the table's position after the
					// merges; it is skipped on an empty set, where there is no row to go to.
					if (detailTable.getDataSet().getRowCount() > 0) {
						detailTable.getDataSet().goToRow(
								detailTable.getDataSet().getRow());
					}
				}
			});

			worker.start();
		}
	}

	private PssInfoPanel pssInfoPanel;
	private ProductInputPanel productInputPanel;

	private class DetailAssisInfoCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent evt) {
			pssInfoPanel.setVisible(pssInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				reloadUnitScope();
				sendSelectedEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent evt) {
			productInputPanel.setVisible(productInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				reloadUnitScope();
			}

		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws com.jalratro.econnect.session.RemoteException {
			// This runs only when a color is being set and neither currentRecord nor productClass
			// is set; a color chosen in the dialog arrives in colorRecord, otherwise the color is
			// looked up by class and color id.
			if (currentRecord == null && productClass == null && !newValue.isNull()) {
				if (colorRecord == null) {
					// A lookup without a product class cannot run, so the class code is reported
					// as a required column.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
					}

					VariantHolder vh = new VariantHolder();
					VariantHolder errorCode = new VariantHolder();

					if (!ProductColorHelper.get(
							new Object[] {
									dataSet.getBigDecimal("PROD_CLS_ID"),
									newValue.getBigDecimal()
							}, vh, errorCode)) {
						throw new RuntimeException((String) errorCode.value);
					}

					// Only the first matching color record is used.
					colorRecord = ((RecordSet) vh.value).getRecord(0);
				}

				try {
					// Product class details are copied from the color only when no class has been
					// entered yet, so an existing class is never replaced.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
								"PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
								"PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
								.getString());
						dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID")
								.getString());
						dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
								"QTY_DIGIT").getNumber());
					}

					// EDITION is copied only for a single-edition product whose edition is set and
					// differs from the row's; otherwise it is left as it is.
					String edition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION")
							.getString())
							|| colorRecord.getField("EDITION").isNull()
							|| colorRecord.getField("EDITION").getString().equals(
									dataSet.getString("EDITION")) ? null : colorRecord.getField(
									"EDITION").getString();

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// colorRecord is cleared even on failure, so a dialog choice is never reused
					// by a later edit.
					colorRecord = null;
				}
			}
		}

	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet colorRecordSet;

			// Without a product class any color can be picked; with one, the choice is limited to
			// that class's colors.
			if (dataSet.isNull("PROD_CLS_ID")) {
				colorRecordSet = ProductColorSelectDialog.select(
						CustomerOrderFrame.this, null, false, false);
			} else {
				colorRecordSet = ColorInProductSelectDialog.select(
						CustomerOrderFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (colorRecordSet != null) {
				// The picked record is kept for the validate listener, which then does not look it
				// up again.
				colorRecord = colorRecordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(colorRecord.getField("COLOR_CODE").getString());

				return value;
			} else {
				return null;
			}
		}
	}

	private JCheckBox productInputCheckBox;
	private JCheckBox pssInfoCheckBox;

	private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcPrices(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// A discount rate is clamped to the range 0 to 1, for example -0.2 becomes 0 and 1.5
			// becomes 1; null is allowed as it is.
			if (newValue.isNull()) {
				return;
			} else if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				newValue.setBigDecimal(BigDecimal.ZERO);
			} else if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
				newValue.setBigDecimal(BigDecimal.ONE);
			}
		}
	}
	private javax.swing.JLabel statusLabel;

	private javax.swing.JLabel feeLabel;
}
