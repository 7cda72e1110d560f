package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {

	private JLabel bxiValCaptionLabel;

	private JLabel countLabel;

	private JPanel detailPanel;
	
	private JdbTextField ibcNumField;

	private JLabel docDateLabel;

	private StorageDataSet codeDataSet;
	
	// Name of the column being recalculated; guards against re-entrant updates
	private String orderKey = null;
	
	private String ibcKey = null;

	private RecordSet ibcRecordSet = null;
	
	private RecordSet bxiRecords = null;

	private PriceValue priceValue = null;
	
	/**
	 * Confirms before abolishing; any answer other than the first option cancels.
	 */
	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane
					.showConfirmDialog(
							InternalOrderFrame.this,
							MessageFormat.format(
									DataModel.getDefault()
											.getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
									DataModel.getDefault().getCaption("IBO")), getTitle(),
									0,
									3) != 0) {
				return;
			}

			runOrderAction(abolishAction);
		}
	}

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(checkAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {

		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel.getDefault()
					.getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(completeReceiveAction);
		}
	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(redoAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction {

		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"), DataModel.getDefault()
					.getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(restartReceiveAction);
		}
	}

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(uncheckAction);
		}
	}

	/**
	 * Loads the contract named by IBC_NUM into ibcRecordSet (prices) and bxiRecords; a blank
	 * number is reported against ibcNumField.
	 */
	private void loadContractData() throws RemoteException, Exception {
		if (masterDataSet.getString("IBC_NUM").length() == 0)
			throw new ColumnRequiredException(masterDataSet
					.getColumn("IBC_NUM"), ibcNumField);
		// Cached per contract number only: a different UNIT_ID with the same IBC_NUM reuses the
		// earlier result.
		if (masterDataSet.getString("IBC_NUM").equals(ibcKey))
			return;

		InternalContract bean = (InternalContract) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(InternalContract.class);
		VariantHolder response = new VariantHolder();
		// Four slots are passed; only the second and third results are kept.
		response.value = new RecordSet[] { new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(), null };
		VariantHolder msg = new VariantHolder();
		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); 
		// The key is stored before the call, so if the call fails, the next call with the same
		// number returns at once and keeps the earlier record sets.
		ibcKey = masterDataSet.getString("IBC_NUM");
		if (!bean.get(new Object[] { unitId, ibcKey }, response, msg)) 
			throw new Exception((String) msg.value);
		ibcRecordSet = ((RecordSet[]) response.value)[1];
		bxiRecords = ((RecordSet[]) response.value)[2];
	}

	/**
	 * Fills price columns from the contract line for the product or product class; with no match,
	 * SPL_ENABLED decides between the fallback price and an error.
	 */
	private void applyProductPrice(final String prodCode,
			final boolean prodClsPrice, final DataSet itemDataSet) throws RemoteException, Exception{
		
		loadContractData();
		int rowAt = -1;
		// locate returns a negative index when nothing matches, so rowAt stays below zero both for
		// no match and for no contract data.
		if (ibcRecordSet != null){
			if (prodClsPrice)
				rowAt = ibcRecordSet.locate(0, "PROD_CLS_CODE", prodCode, 0);
			else
				rowAt = ibcRecordSet.locate(0, "PROD_CODE", prodCode, 0);
		}
		
		if (rowAt >= 0){
			itemDataSet.setBigDecimal("UNIT_PRICE", ibcRecordSet.getRecord(rowAt).getField("UNIT_PRICE").getNumber());
			itemDataSet.setBigDecimal("DISC_RATE", ibcRecordSet.getRecord(rowAt).getField("DISC_RATE").getNumber());
			itemDataSet.setBigDecimal("FNL_PRICE", ibcRecordSet.getRecord(rowAt).getField("FNL_PRICE").getNumber());
			itemDataSet.setBigDecimal("TAX_RATE", ibcRecordSet.getRecord(rowAt).getField("TAX_RATE").getNumber());
			itemDataSet.setBigDecimal("MK_UNIT_PRICE", ibcRecordSet.getRecord(rowAt).getField("MK_UNIT_PRICE").getNumber());
		}
		else{
			if (BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED")))
				applyPrice(itemDataSet);
			else{
				if (prodClsPrice)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"), prodCode));
				else
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"), prodCode));
			}
		}
	}

	/**
	 * Rejects a colour/edition/EGN_STR combination absent from the contract unless SPL_ENABLED is
	 * set; nothing is written to itemDataSet.
	 */
	private void checkBxiInDocument(final String prodClsCode, final BigDecimal colorId,
			final String edition, final String egnStr, final DataSet itemDataSet) throws Exception{
		loadContractData();
    	// bxiRecords is dereferenced directly, so this relies on loadContractData having filled
    	// it.
    	int rowAt = -1;
		rowAt = bxiRecords.locate(0, 
				new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
				new Object[] {prodClsCode, colorId, edition, egnStr}, 0);
		if (rowAt < 0 && !BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
					DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"),
					ProductBxiHelper.getDescription(new Object[] {prodClsCode, colorId, edition, egnStr})));
		}
    }
	
	/**
	 * Keeps FNL_PRICE = UNIT_PRICE * DISC_RATE in step with whichever side was edited; the setters
	 * below fire this again, and orderKey makes those nested calls return at once.
	 */
	private void recalcPriceFields(Column column) {
		if (orderKey != null)
			return;

		orderKey = column.getColumnName();

		try {
			DataSet ds = column.getDataSet();

			// Compute FNL_PRICE
			if (orderKey.equals("UNIT_PRICE") || orderKey.equals("DISC_RATE")) {
				if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
					ds.setAssignedNull("FNL_PRICE");
				} else {
					// The product goes through double, so the stored BigDecimal carries binary
					// rounding: 10 * 0.9 gives 9.000000000000000222... rather than 9.
					ds.setBigDecimal("FNL_PRICE", new BigDecimal(ds
							.getBigDecimal("UNIT_PRICE").doubleValue()
							* ds.getBigDecimal("DISC_RATE").doubleValue()));
				}
			}

			// Compute UNIT_PRICE, DISC_RATE
			if (orderKey.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("UNIT_PRICE");
					ds.setAssignedNull("DISC_RATE");
				} else if (ds.isNull("UNIT_PRICE")
						|| ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
					ds.setBigDecimal("UNIT_PRICE", ds
							.getBigDecimal("FNL_PRICE"));
					ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
				} else {
					// Reverse of the rule above: FNL_PRICE 90 on UNIT_PRICE 100 gives DISC_RATE
					// 0.9.
					ds.setBigDecimal("DISC_RATE", new BigDecimal(ds
							.getBigDecimal("FNL_PRICE").doubleValue()
							/ ds.getBigDecimal("UNIT_PRICE").doubleValue()));
				}
			}
		} finally {
			// Cleared in finally so that a failed set does not leave every later recalculation
			// ignored.
			orderKey = null;
		}
	}

	/**
	 * Recomputes VAL, TAX and MKV from whichever column changed; unlike recalcPriceFields, there
	 * is no re-entry guard.
	 */
	private void recalcAmountFields(Column column) {
		DataSet ds = column.getDataSet();
		String key = column.getColumnName();

		// Clear the amounts when the quantity is empty
		if (ds.isNull("QTY")) {
			ds.setAssignedNull("VAL");
			ds.setAssignedNull("TAX");
			ds.setAssignedNull("MKV");

			return;
		}

		// Compute VAL
		if (key.equals("QTY") || key.equals("FNL_PRICE")) {
			if (ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("VAL");
			} else {

				ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal(
						"FNL_PRICE").doubleValue()
						* ds.getBigDecimal("QTY").doubleValue()));
			}
		}

		// Compute TAX
		if (key.equals("QTY") || key.equals("TAX_RATE")
				|| key.equals("FNL_PRICE")) {
			if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("TAX");
			} else {
				// VAL is treated as tax-inclusive, so TAX is the tax share of it: VAL 113 at
				// TAX_RATE 0.13 gives 113 / 1.13 * 0.13 = 13. VAL must already be current, which
				// is why the VAL step runs first.
				ds.setBigDecimal("TAX", new BigDecimal(ds
						.getBigDecimal("VAL").doubleValue()
						/ (1 + ds.getBigDecimal("TAX_RATE").doubleValue())
						* ds.getBigDecimal("TAX_RATE").doubleValue()));
			}
		}

		// Compute MKV
		if (key.equals("QTY") || key.equals("MK_UNIT_PRICE")) {
			if (ds.isNull("MK_UNIT_PRICE")) {
				ds.setAssignedNull("MKV");
			} else {

				ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal(
						"MK_UNIT_PRICE").doubleValue()
						* ds.getBigDecimal("QTY").doubleValue()));
			}
		}
	}
	
	/**
	 * Runs the InternalOrder method that matches the action type on each selected row in the
	 * background, then reloads those rows from the results.
	 */
	private void runOrderAction(final Action action) {
		final int[] rows = listTable.getSelectedRows();
		final long row = masterDataSet.getInternalRow();
		// The multi-row path is used only for more than one selected row; a single selection acts
		// on the current master row.
		final long[] rows2 = rows.length > 1 ? new long[rows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";

				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof CompleteReceiveAction)
					methodName = "completeReceive";
				else if (action instanceof RestartReceiveAction)
					methodName = "restartReceive";

				// Every InternalOrder action method named above must take (Object, VariantHolder,
				// VariantHolder) and return a Boolean.
				Method method = InternalOrder.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder response = new VariantHolder();
				VariantHolder msg = new VariantHolder();

				InternalOrder bean = (InternalOrder) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(InternalOrder.class);
				if (rows2 != null) {
					boolean loading = masterLoading;
					// Events are switched off and masterLoading is set while moving between rows,
					// so that row changes do not trigger the usual per-row handling; the previous
					// flag is restored, not reset.
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] responses = new Object[rows2.length];

					try {
						for (int i = 0; i < rows2.length; i++) {
							// The internal row id is recorded per row, since view positions can
							// shift once the results are loaded.
							masterDataSet.goToRow(rows[i]);
							rows2[i] = masterDataSet.getInternalRow();
							response.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
							if (!((Boolean) method.invoke(bean, new Object[] {
									buildKey(), response, msg })).booleanValue()) {
								// The first failure stops the loop; rows already processed on the
								// server are not reloaded, because the hook is not reached.
								throw new RemoteException((String) msg.value);
							} else {
								responses[i] = response.value;
							}
						}

						return responses;
					} finally {
						// The finally block always returns to the row that was current before the
						// batch.
						masterDataSet.goToInternalRow(row);
						masterLoading = loading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					response.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
					if (!((Boolean) method.invoke(bean,
							new Object[] { buildKey(), response, msg }))
							.booleanValue())
						throw new RemoteException((String) msg.value);

					return response.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself so that a later run on the shared worker does not reuse
				// it.
				worker.setHook(null);
				
				if (rows2 != null) {
					boolean loading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows2.length; i++) {
							masterDataSet.goToInternalRow(rows2[i]);
							// Results are matched to rows by index, following the order in which
							// rows2 was filled.
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = loading;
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
