package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <b>供应商赠品或赠款通知单相关程序</b>
 */
@SuppressWarnings({ "serial", "unused" })
public class VenderComplimentaryNoteFrame extends MasterDetailFrame {
	/**
	 * 确认操作
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeAction(confirmAction);
		}
	}

	/**
	 * 反确认操作
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeAction(redoAction);
		}
	}

	/**
	 * 核对操作
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeAction(checkAction);
		}
	}

	/**
	 * 反核对操作
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		/**
		 * Records that some row was acted on; the original reset applies only to the multi-row
		 * branch of executeAction.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			executeAction(uncheckAction);
		}
	}

	/**
	 * 挂起操作
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeAction(suspendAction);
		}
	}

	/**
	 * 取消挂起操作
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeAction(resumeAction);
		}
	}

	/**
	 * 废止操作
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Abolish is the only action that asks first. Any answer other than the first option
			// (0) cancels it.
			if (JOptionPane.showConfirmDialog(VenderComplimentaryNoteFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption( "CPR")),
					getTitle(), 0, 3) != 0) {
				return;
			}

			executeAction(abolishAction);
		}
	}

	private JLabel amountLabel;
	private JdbLabel amountLabel2;
	private JLabel statusLabel;
	private JPanel buttonPanel;

	private Record selectedRecord = null;
	private Record productRecord = null; //产品信息
	private Record currentBxiRecord = null;
	private String priceSource = ""; //价格来源
	private BigDecimal amountA = null; //产品ID
	private BigDecimal amountB = null; //用户ID
	private PriceValue priceValue = null; //价格

	private JLabel memoLabel;

	/**
	 * 应用价格
	 *
	 * @param dataSet
	 *            数据集
	 * @throws Exception
	 */
	private void applyPrice(DataSet dataSet) throws Exception {
		BigDecimal vendeeId = masterDataSet.getBigDecimal("VENDEE_ID"); //用户ID
		BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID"); //产品ID
		VariantHolder priceValueHolder = new VariantHolder();
		priceValueHolder.value = new PriceValue();
		VariantHolder errorHolderVarHold = new VariantHolder(); //错误holder
		// The price is looked up again only when the vendee or product class differs from the
		// previous call. Otherwise the cached priceValue is written again. Both ids must be
		// non-null, or equals throws.
		if (!vendeeId.equals(amountB) || !prodClsId.equals(amountA)) { //用户或产品已改变时重新取价
			if (priceSource.trim().equals("PP")) { //采购价格
				// A purchase price is looked up under Global.GLOBAL_ID, not the vendee, so it is
				// the same for every customer.
				if (!((PurchasePrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class)).get(
						null,
						Global.GLOBAL_ID,
						"SP",
						null,
						prodClsId, priceValueHolder, errorHolderVarHold)) {
					throw new Exception((String) errorHolderVarHold.value);
				}
				priceValue = (PriceValue) priceValueHolder.value;
			} else if (priceSource.trim().equals("SP")) { //销售价格
				if (!((SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class)).get(
						null,
						vendeeId,
						"SP",
						null,
						prodClsId, priceValueHolder, errorHolderVarHold)) {
					throw new Exception((String) errorHolderVarHold.value);
				}
				priceValue = (PriceValue) priceValueHolder.value;
			} else if (priceSource.trim().equals("UC")) { //单位成本价格
				StockCost stockCost = (StockCost) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
				VariantHolder priceValueHolder2 = new VariantHolder();
				if (!stockCost.getByUnit(
						null,
						Global.GLOBAL_ID,
						prodClsId, priceValueHolder2, errorHolderVarHold)) {
					throw new Exception((String) errorHolderVarHold.value);
				}
				priceValue = new PriceValue();
				priceValue.unitPrice = (BigDecimal) priceValueHolder2.value;
				// A unit cost has no discount, so the rate is 1 and the final price equals the
				// unit price. For example, a cost of 12.50 gives a unit price of 12.50, a rate of
				// 1 and a final price of 12.50.
				priceValue.discountRate = BigDecimal.ONE;
				priceValue.finalPrice = (BigDecimal) priceValueHolder2.value;
			} else if (priceSource.trim().equals("TP")) { //产品牌价
				// A list price comes from productRecord when it is set, then currentBxiRecord.
				// Only when both are null is the product fetched by PROD_CLS_CODE.
				Record pdRcd = productRecord != null ? productRecord
						: currentBxiRecord;

				try {
					if (pdRcd == null) {
						VariantHolder vh = new VariantHolder();
						TransientRecordSet forDecodeRs0 = new TransientRecordSet();
						vh.value = new TransientRecordSet[] { forDecodeRs0, null };
						if (!ProductClassHelper.get(dataSet.getString("PROD_CLS_CODE"),
								true,
								this,
								vh,
								errorHolderVarHold
								)) {
							throw new Exception((String) errorHolderVarHold.value);
						}

						// Only the first record of the first returned set is used. An empty result
						// throws here.
						pdRcd = ((RecordSet[]) vh.value)[0].getRecord(0);
					}

					priceValue = new PriceValue();
					priceValue.unitPrice = pdRcd.getField("LST_PRICE").getNumber();
					priceValue.discountRate = BigDecimal.ONE;
					priceValue.finalPrice = pdRcd.getField("LST_PRICE").getNumber();
				} finally {
					pdRcd = null;
				}
			} else { //零售价格
				if (!((RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class)).get(
						null,
						vendeeId,
						"PB",
						prodClsId, priceValueHolder, errorHolderVarHold)) {
					// On failure the cached priceValue is cleared. A failed lookup on the other
					// branches leaves the previous price in place.
					priceValue = null;
					throw new Exception((String) errorHolderVarHold.value);
				}
				priceValue = (PriceValue) priceValueHolder.value;
			}
		}

		// The ids are cached only after a successful lookup, because any exception above skips
		// these lines.
		amountB = vendeeId;
		amountA = prodClsId;

		// These writes assume priceValue is set. A first call whose ids match the initial null
		// cache cannot reach here, since equals(null) is false.
		dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
		dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
		dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
	}

	/**
	 * 执行操作
	 *
	 * @param actionEvent
	 *            操作
	 */
	private void executeAction(final Action actionEvent) {
		final int[] selectedRows = listTable.getSelectedRows();
		final long internalRow = masterDataSet.getInternalRow();
		// Per-row internal ids are kept only when more than one row is selected. A null array
		// sends work() and hook() down the single-row branch, which acts on the current master
		// row.
		final long[] internalRows = (selectedRows.length > 1) ?
				new long[selectedRows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				boolean masterLoadingVar = false; //以前的masterLoading状态
				String commandStr = "";

				if (actionEvent instanceof ConfirmAction) {
					commandStr = "confirm";
				} else if (actionEvent instanceof RedoAction) {
					commandStr = "redo";
				} else if (actionEvent instanceof CheckAction) {
					commandStr = "check";
				} else if (actionEvent instanceof UncheckAction) {
					commandStr = "uncheck";
				} else if (actionEvent instanceof SuspendAction) {
					commandStr = "suspend";
				} else if (actionEvent instanceof ResumeAction) {
					commandStr = "resume";
				} else if (actionEvent instanceof AbolishAction) {
					commandStr = "abolish";
				}

				// The command name is resolved by reflection as a method(Object, VariantHolder,
				// VariantHolder) on VenderComplimentaryNote. An action not listed above leaves
				// commandStr empty, and getMethod then throws NoSuchMethodException.
				Method method = VenderComplimentaryNote.class.getMethod(
						commandStr, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });
				VariantHolder recordSetsHolder = new VariantHolder();
				VariantHolder errHolder = new VariantHolder();
				VenderComplimentaryNote stub = (VenderComplimentaryNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(VenderComplimentaryNote.class);
				if (internalRows != null) {
					masterLoadingVar = masterLoading;
					// masterLoading is set and dataset events are switched off while moving across
					// rows, so row-change listeners do not fire for each goToRow. The previous
					// value is restored in the finally block.
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[internalRows.length];

					try {
						for (int i = 0; i < internalRows.length; ++i) {
							// Visible selection indexes are turned into internal row ids here, on
							// the worker thread, so the hook can return to the same rows after
							// reloading.
							masterDataSet.goToRow(selectedRows[i]);

							internalRows[i] = masterDataSet.getInternalRow();

							TransientRecordSet forDecodeRs0 = new TransientRecordSet();
							recordSetsHolder.value = new TransientRecordSet[] { forDecodeRs0, null, null };
							// Each remote call has to succeed for the loop to continue. The first
							// failure throws, and results for rows already done are not loaded in
							// the hook.
							if (!(Boolean) method.invoke(stub, new Object[] { buildKey(), recordSetsHolder, errHolder })) {
								throw new RemoteException((String) errHolder.value);
							}

							result[i] = recordSetsHolder.value;
						}
					} finally {
						// The cursor always returns to the row that was current before the action,
						// even when a remote call fails.
						masterDataSet.goToInternalRow(internalRow);

						masterLoading = masterLoadingVar;
						masterDataSet.enableDataSetEvents(true);
					}

					return result;
				} else {
					TransientRecordSet forDecodeRs0 = new TransientRecordSet();
					recordSetsHolder.value = new TransientRecordSet[] { forDecodeRs0, null, null };

					if (!(Boolean) method.invoke(stub, new Object[] { buildKey(), recordSetsHolder, errHolder })) {
						throw new RemoteException((String) errHolder.value);
					}

					return recordSetsHolder.value;
				}

			}
		});
		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook is cleared first so that a later start() on this shared worker does not
				// run this hook again.
				worker.setHook(null);

				if (internalRows != null) {
					boolean masterLoadingVar = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < internalRows.length; ++i) {
							masterDataSet.goToInternalRow(internalRows[i]);
							// Results are paired with rows by position. result[i] belongs to
							// internalRows[i], in selection order.
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(internalRow);

						masterLoading = masterLoadingVar;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) result);
				}

				showStatus();
			}
		});
		worker.start();
	}
}
