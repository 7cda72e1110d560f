package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.client.RetailPromotionPolicyFrame;
import com.jalratro.crosslink.retail.assistant.client.CounterSgInputDialog;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class RetailBillFrame extends MasterDetailFrame {

	private RedoAction redoAction = new RedoAction();
	private boolean cardUpdating = false;
	/**
	 * This starts as the session owner and is later replaced by the selected hierarchy's root
	 * unit.
	 */
	private BigDecimal ownerId =
		(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private String changingPayColumn = null;

	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle(
				ShopSettleFrame.class.getPackage().getName() + ".Res");

	private StorageDataSet uidDataSet;
	private JdbTable itemTable;
	private JdbTable payTable;

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"));
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class ReverseAction extends AbstractAction {
		ReverseAction() {
			super(DataModel.getDefault().getCaption("REVERSE"));
		}

		public void actionPerformed(ActionEvent e) {
			final HashMap vm = new HashMap();
			vm.put("DOC_DATE", DateUtilities.getDateSection(new java.util.Date()));

			RecordFormat metaWillReverse =
				new RecordFormat("@");

			DataSetHelper.saveMetaToRecordFormat(masterDataSet,
					metaWillReverse);

			Record willReverse = new Record(metaWillReverse);

			DataSetHelper.saveRowToRecord(masterDataSet,
					willReverse);

			final HashMap reverseParams =
				RetailBillReverseDialog.show(RetailBillFrame.this,
						willReverse, vm);

			if (reverseParams == null) {
				return;
			}

			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder metaHolder = new VariantHolder();
					VariantHolder serialsHolder = new VariantHolder();
					VariantHolder statusHolder = new VariantHolder();

					{
						// The server fills this seven-slot array with the reloaded entity
						// metadata. Only slot 0 is pre-created as a record set here.
						TransientRecordSet[] metas =
							new TransientRecordSet[7];
						metas[0] = new TransientRecordSet();
						metaHolder.value = metas;
					}

					RetailBill bill = (RetailBill) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
					.newStub(RetailBill.class);

					HashMap vm = new HashMap();
					String remarks =
						(String) reverseParams.get("REMARKS");

					if (remarks != null && remarks.length() > 0) {
						vm.put("REMARKS", remarks);
					}

					// A false result carries the failure text in statusHolder. Throwing here stops
					// the hook from running, so the bill is not reloaded.
					if (!bill.reverse(buildKey(), vm,
							metaHolder, serialsHolder, statusHolder)) {
						throw new RemoteException(
								(String) statusHolder.value);
					}

					return new Object[] {
						metaHolder.value,
						statusHolder.value
					};
				}
			});

			worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					// The hook removes itself first so that a later worker.start() on this shared
					// worker does not run the reverse completion again.
					worker.setHook(null);

					loadEntity((RecordSet[]) ((Object[]) result)[0]);

					String successMsg = (String) ((Object[]) result)[1];

					showStatus();

					// The server's status text is shown when it is non-empty, and the bundled
					// MSG_REVERSE_DONE message is used otherwise.
					JOptionPane.showMessageDialog(RetailBillFrame.this,
							successMsg != null && successMsg.length() > 0 ?
									successMsg :
										resourceBundle.getString(
												"MSG_REVERSE_DONE"),
												getTitle(),
												JOptionPane.INFORMATION_MESSAGE);
				}
			});

			worker.start();
		}
	}

	private class ThisDetailTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (detailDataSet.getRow() >= 0) {
					if (detailTable.isEditable()) {
						BigDecimal shopId =
								masterDataSet.getBigDecimal("SHOP_ID");
						BigDecimal counterId =
								masterDataSet.getBigDecimal("COUNTER_ID");
						String shopType =
								masterDataSet.getString("SHOP_TYPE");

						VariantHolder fieldsHolder = new VariantHolder();
						fieldsHolder.value = new TransientRecordSet();
						VariantHolder metaHolder = new VariantHolder();
						ShopSeller shopSeller = (ShopSeller) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
						.newStub(ShopSeller.class);
						try {
							// For shop type "ML" the seller is looked up by counter id, and for
							// any other type by shop id. A null SHOP_TYPE throws here.
							if (!shopSeller.get(shopType.
									equals("ML") ?
											counterId : shopId,
											detailDataSet.getString("SELLER_NUM"),
											fieldsHolder, metaHolder)) {
								return;
							}
						} catch (RemoteException ex) {
							return;
						}
						// The participant dialog opens only for a seller whose member count is zero.
						Record seller = ((RecordSet) fieldsHolder.value).getRecord(0);
						// A null MBR_CNT or a nonzero count skips the dialog, and only a zero
						// count opens it. Seller lookup failures and remote errors return silently
						// without any message.
						if (!seller.getField("MBR_CNT").isNull()
								&& seller.getField("MBR_CNT").getNumber().
								compareTo(BigDecimal.ZERO) == 0) {
							RecordSet sellerRecords = new RecordSet();
							if (CounterSgInputDialog.input(RetailBillFrame.this,
									shopId,
									(shopType.equals("ML") ? counterId : null),
									null, sellerRecords) &&
									sellerRecords != null &&
									sellerRecords.recordCount() > 0) {
								DataRow row = new DataRow(sellerDataSet, new
										String[] {"LINE_NUM"});
								row.setBigDecimal("LINE_NUM",
										detailDataSet.getBigDecimal("LINE_NUM"));
								// Every existing seller row for this detail line is removed before
								// the chosen sellers are inserted, so the line ends up holding
								// exactly the dialog's result. A repeated selection therefore
								// replaces the earlier one and does not add to it.
								sellerDataSet.first();
								while (sellerDataSet.locate(row, 32)) {
									sellerDataSet.deleteRow();
								}
								for (int i = 0; i < sellerRecords.recordCount(); i++) {
									sellerDataSet.last();
									// Each new row is appended at the end, and a single post after
									// the loop commits only the last open insert.
									sellerDataSet.insertRow(false);
									sellerDataSet.setBigDecimal("LINE_NUM",
											detailDataSet.getBigDecimal("LINE_NUM"));
									sellerDataSet.setBigDecimal("SELLER_ID",
											sellerRecords.getRecord(i).getField(
													"EMPL_ID").getNumber());
									sellerDataSet.setBigDecimal("WEIGHT",
											sellerRecords.getRecord(i).getField(
													"WEIGHT").getNumber());
								}
								sellerDataSet.post();
							}
						}
					}
				}
			}
		}
	}

	private class RlbTppTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			DataSet ds = pageTable.getDataSet();

			if (e.getClickCount() >= 2) {
				// This only checks that the data set has rows, and opens the policy for the
				// current row, not necessarily the clicked one.
				if (ds.getRowCount() > 0) {
					new RetailPromotionPolicyFrame().
					showByKey(RetailBillFrame.this, new Object[] {
							ds.getBigDecimal("TPP_UNIT_ID"),
							ds.getString("TPP_NUM")
					});
				}
			}
		}
	}

	private class UnitHierComboItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// A non-empty hierarchy code switches to list mode "L", with ownerId set to that
			// hierarchy's root unit. An empty code restores the session OWNER_ID and mode "O".
			Object unitHierArg = ((CodeValue) unitHierComboBox.
					getSelectedItem()).code;
			if(unitHierArg != null && unitHierArg.toString().length() > 0) {
				SysUnitHierarchy hierarchy = (SysUnitHierarchy) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
				.newStub(SysUnitHierarchy.class);
				VariantHolder fieldsHolder = new VariantHolder();
				fieldsHolder.value = new TransientRecordSet();
				VariantHolder metaHolder = new VariantHolder();
				try {
					if (!hierarchy.getRoot(unitHierArg.toString(),
							fieldsHolder, metaHolder)) {
						// When getRoot fails, metaHolder holds the failure text. Any error is
						// rethrown unchecked on the event thread, and ownerId and MODE are then
						// left unchanged.
						throw new Exception((String)metaHolder.value);
					}
					ownerId = ((RecordSet) fieldsHolder.value).getRecord(0).
					getField("UNIT_ID").getNumber();

				} catch (Exception ex) {
					throw new RuntimeException(ex.toString());
				}
				dataSetFilterPanel.getVariables().put("MODE", "L");
			} else {
				ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				dataSetFilterPanel.getVariables().put("MODE", "O");
			}
		}

	}

	private JComboBox unitHierComboBox;
	private JLabel egcValLabel;
	private class PayDataSetPayValColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				// This guard stops re-entry, since setting ORG_PAY_VAL or EXCH_RATE below fires
				// this listener again. Without it, each derived column would recompute the other
				// in a loop.
				if (changingPayColumn != null) {
					return;
				}
				changingPayColumn = column.getColumnName();
				try {
					// With no original amount yet, it is derived as value / EXCH_RATE, rounded
					// half-up to the ORG_PAY_VAL column scale. Example: 100 at rate 6.5 with scale
					// 2 gives 15.38.
					if (dataSet.isNull("ORG_PAY_VAL")) {
						if(!dataSet.isNull("EXCH_RATE") && dataSet.getBigDecimal("EXCH_RATE").compareTo(BigDecimal.ZERO)!=0){
							dataSet.setBigDecimal("ORG_PAY_VAL",
									value.getBigDecimal().
									divide(dataSet.getBigDecimal("EXCH_RATE"),
											dataSet.getColumn("ORG_PAY_VAL").getScale(),
											RoundingMode.HALF_UP));
						}
					} else {
						// With an original amount present, the rate is derived instead as value /
						// ORG_PAY_VAL at the EXCH_RATE scale. A zero original amount leaves the
						// rate unchanged, so there is no division by zero.
						if(dataSet.getBigDecimal("ORG_PAY_VAL").
								compareTo(BigDecimal.ZERO) != 0) {
							dataSet.setBigDecimal("EXCH_RATE",
									value.getBigDecimal().
									divide(dataSet.getBigDecimal("ORG_PAY_VAL"),
											dataSet.getColumn("EXCH_RATE").getScale(),
											RoundingMode.HALF_UP));
						}
					}
				} finally {
					changingPayColumn = null;
				}
			}
		}
	}

	private StorageDataSet payDataSet;
	private JdbTable pageTable;

	private class PayNewAction extends AbstractAction {
		PayNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"));

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/" +
										"buttons/addDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				payDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// Insert failures go to the registered DataSetException listeners with the pay
				// table as the source. The exception is rethrown only when no listener exists.
				if (DataSetException.
						getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().
					dispatch(new ExceptionEvent(payDataSet,
							payTable,
							ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class PayDeleteAction extends AbstractAction {
		PayDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"));

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/" +
										"buttons/deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (payTable.getSelectedRowCount() > 1) {
				int[] payRows = payTable.getSelectedRows();
				long[] payIds = new long[payRows.length];

				for (int i = 0; i < payRows.length; i++) {
					payDataSet.goToRow(payRows[i]);
					// Selected view rows are turned into internal row ids before any delete,
					// because each delete shifts the view positions. Deleting by view position
					// instead would skip rows or remove the wrong ones once the first row is gone.
					payIds[i] = payDataSet.getInternalRow();
				}

				for (long payId : payIds) {
					payDataSet.goToInternalRow(payId);
					payDataSet.deleteRow();
				}
			} else {
				payDataSet.deleteRow();
			}
		}
	}

	private class UidDataSetEditListener extends EditAdapter {

		@Override
		public void deleting(DataSet dataSet) {
			// cardUpdating keeps deletes made here from cascading back, and the loading flag skips
			// syncing while the detail set is being filled. Removing a uid row reduces the
			// matching detail line's QTY by that row's QTY, and deletes the line once the
			// quantities match exactly.
			if (!cardUpdating && !(Boolean) detailLoadings.get(detailDataSet)) {
				try {
					cardUpdating = true;
					DataRow row = new DataRow(detailDataSet, "LINE_NUM");
					row.setBigDecimal("LINE_NUM",
							dataSet.getBigDecimal("LINE_NUM"));

					if (detailDataSet.locate(row, 32)) {
						BigDecimal detailQty = detailDataSet.getBigDecimal("QTY");
						BigDecimal delQty = dataSet.getBigDecimal("QTY");

						// The check is exact equality, so a uid QTY larger than the detail QTY is
						// subtracted and leaves a negative quantity instead of deleting the line.
						if (detailQty.compareTo(delQty) == 0) {
							detailDataSet.deleteRow();
						} else {
							detailDataSet.setBigDecimal("QTY", detailDataSet.
									getBigDecimal("QTY").subtract(dataSet.
											getBigDecimal("QTY")));
						}
					}
				} finally {
					cardUpdating = false;
				}
			}
		}

	}

    private JdbLabel infoLabel2;
    private JPanel basicInfoPanel;

	private StorageDataSet sellerDataSet;
	private JdbButton dataButton;

	/**
	 * This class provides an <code>Action</code> implementation to clear all
	 * UID(s) in the uid data set.
	 */
	private class UIDClearAction extends AbstractAction {

		/**
		 * Constructs an instance of this class.
		 */
		UIDClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"));

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/" +
										"buttons/clearDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR"));
		}

		/**
		 * Clears all UID(s) in the uid data set.
		 *
		 * @param e
		 *            the ActionEvent.
		 */
		public void actionPerformed(ActionEvent e) {
			uidDataSet.deleteAllRows();
		}
	}

	/**
	 * This class provides an <code>Action</code> implementation to delete all
	 * selected UID(s) in the uid data set.
	 */
	private class UIDDeleteAction extends AbstractAction {

		/**
		 * Constructs an instance of this class.
		 */
		UIDDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"));

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().
								getResource(
										"com/jalratro/workbench/resources/" +
										"buttons/deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE"));
		}

		/**
		 * Deletes all selected UID(s) in the uid data set.
		 *
		 * @param e
		 *            the ActionEvent.
		 */
		public void actionPerformed(ActionEvent e) {
			if (itemTable.getSelectedRowCount() > 1) {
				int[] itemRows = itemTable.getSelectedRows();
				long[] itemIds = new long[itemRows.length];

				for (int i = 0; i < itemRows.length; i++) {
					uidDataSet.goToRow(itemRows[i]);
					// Internal row ids are taken first because deleting a row renumbers the view
					// rows after it. Example: with rows 2 and 5 selected, deleting row 2 would
					// move the second target to position 4.
					itemIds[i] = uidDataSet.getInternalRow();
				}

				for (long itemId : itemIds) {
					uidDataSet.goToInternalRow(itemId);
					uidDataSet.deleteRow();
				}
			} else {
				uidDataSet.deleteRow();
			}
		}
	}

}
