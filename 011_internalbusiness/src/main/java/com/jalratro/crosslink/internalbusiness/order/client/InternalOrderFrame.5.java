package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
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
	private JLabel ibcNumLabel;

	private Record currentProductRecord = null;

	private Record bxiRecord = null;

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(InternalOrderFrame.this, MessageFormat
					.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("IBO")), InternalOrderFrame.this
					.getTitle(), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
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
			super(MessageFormat
					.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
							DataModel.getDefault().getCaption("RECEIVE")), null);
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
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"RESTART_ACTION"), DataModel.getDefault().getCaption(
					"RECEIVE")), null);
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

	private JLabel delivAddrLabel;

	private JPanel panel;

	private JLabel suspendedLabel;

	private JPanel buttonPanel;

	private JdbTextField ibcNumField;

	private JLabel infoLabel;

	private String lastStatus = null;

	private String cachedNumber = null;

	private RecordSet contractDetailRecords = null;

	private RecordSet contractBxiRecords = null;

	private String filterText = "";

	private boolean confirmed = false;

	private BigDecimal defaultTaxRate; // 缺省税率

	private BigDecimal lastWarehouseId = null;

	private BigDecimal lastProdClsId = null;

	private PriceValue priceValue = null;

	private PriceValue marketPriceValue = null;

	private void fetchPrice(DataSet line) throws Exception {
		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
		// An empty receiving warehouse falls back to the global id.
		BigDecimal warehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
				: masterDataSet.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = line.getBigDecimal("PROD_CLS_ID");

		VariantHolder errorHolder = new VariantHolder();

		// Prices are fetched only when the receiving warehouse or product class differs from the
		// previous call; otherwise the cached priceValue and marketPriceValue are written to the
		// line again. The cache is never cleared here, so a change of unit or filterText alone
		// does not force a new lookup.
		if (!warehId.equals(lastWarehouseId) || !prodClsId.equals(lastProdClsId)) {
			VariantHolder priceHolder = new VariantHolder();
			priceHolder.value = new PriceValue();

			if (filterText.trim().equals("PP")) {
				PurchasePrice purchasePrice = (PurchasePrice) new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(
						PurchasePrice.class);

				if (purchasePrice.get(unitId, Global.GLOBAL_ID, "SP", null,
						prodClsId, priceHolder, errorHolder)) {
					priceValue = (PriceValue) priceHolder.value;
				}else{
					// Fall back to a zero price when allowed
					if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
						priceValue = (PriceValue)priceHolder.value;
					}else{
						throw new Exception((String) errorHolder.value);
					}
				}
			} else if (filterText.trim().equals("SP")) {
				SalesPrice salesPrice = (SalesPrice) new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(
						SalesPrice.class);

				if (salesPrice.get(unitId, Global.GLOBAL_ID, "SP", null,
						prodClsId, priceHolder, errorHolder)) {
					priceValue = (PriceValue) priceHolder.value;
				}else{
					if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
							priceValue = (PriceValue)priceHolder.value;
						}else{
							throw new Exception((String) errorHolder.value);
					}
				}
		   }
		   else if(filterText.trim().equals("UC")){
			   StockCost sc = (StockCost)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
			   VariantHolder  valueh = new VariantHolder();
			   // Stock cost is used as both the unit price and the final price, with rate 1 and
			   // zero tax.
			   if (sc.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, valueh, errorHolder)){
				   
				   priceValue = new PriceValue();
				   priceValue.unitPrice = (BigDecimal)valueh.value;
				   priceValue.discountRate = BigDecimal.ONE;
				   priceValue.finalPrice = (BigDecimal)valueh.value;
				   priceValue.taxRate = BigDecimal.ZERO;				   
			   }else{
				   if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
						priceValue = (PriceValue)priceHolder.value;
				   }else{
					   throw new Exception((String) errorHolder.value);
				   }
				   
			   }			   
		   }else if(filterText.trim().equals("TP")){
			   priceValue = new PriceValue();
			   // The list price comes from currentProductRecord when it is set and from bxiRecord
			   // otherwise.
			   priceValue.unitPrice = currentProductRecord!=null?currentProductRecord.getField("LST_PRICE").getNumber():bxiRecord.getField("LST_PRICE").getNumber();
			   priceValue.discountRate = BigDecimal.ONE;
			   priceValue.finalPrice = currentProductRecord!=null?currentProductRecord.getField("LST_PRICE").getNumber():bxiRecord.getField("LST_PRICE").getNumber();
			   priceValue.taxRate = BigDecimal.ZERO;				   
		   }else {
				RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class);

				// Retail price is the only lookup that uses the actual receiving warehouse; its
				// result also becomes the market price.
				if (retailPrice.get(unitId, warehId, "PB", prodClsId, priceHolder,
						errorHolder)) {
					priceValue = (PriceValue) priceHolder.value;
					priceValue.taxRate = BigDecimal.ZERO;
				}
				else {
					if (confirmed){
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;
						priceValue = (PriceValue)priceHolder.value;
					}else{
						throw new Exception((String) errorHolder.value);
					}
				}
				// marketPriceValue is set only on this branch. For the other branches a market
				// price is looked up below only while it is still null, so once it is set it
				// carries over to later lines.
				marketPriceValue = priceValue;
			}

			if ((marketPriceValue == null)) {
				RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class);
				if (retailPrice.get(unitId, warehId, "PB", prodClsId, priceHolder,
						errorHolder)) {
					marketPriceValue = (PriceValue) priceHolder.value;
				}
			}
		}

		lastWarehouseId = warehId;
		lastProdClsId = prodClsId;

		if (priceValue != null) {
			line.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
			line.setBigDecimal("DISC_RATE", priceValue.discountRate);
			line.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
			line.setBigDecimal("TAX_RATE", priceValue.taxRate);
		}

		if (marketPriceValue != null) {
			line.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice);
		}
	}

	private void loadContract() throws RemoteException, Exception {
		if (masterDataSet.getString("IBC_NUM").length() == 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("IBC_NUM"),
					ibcNumField);
		}

		// The contract is fetched again only when IBC_NUM changes. The number is cached before the
		// remote call, so after a failed fetch the same number is not retried and the earlier
		// contract records stay in use.
		if (!masterDataSet.getString("IBC_NUM").equals(this.cachedNumber)) {
			InternalContract internalContract = (InternalContract) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(InternalContract.class);
			VariantHolder recordSetsHolder = new VariantHolder();

			// The service fills slots 1 (detail lines) and 2 (bxi lines); slot 3 is passed as
			// null.
			recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), null };

			VariantHolder errorHolder = new VariantHolder();
			BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");

			this.cachedNumber = this.masterDataSet.getString("IBC_NUM");

			if (!internalContract.get(new Object[] { unitId, this.cachedNumber },
					recordSetsHolder, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			contractDetailRecords = ((RecordSet[]) recordSetsHolder.value)[1];
			contractBxiRecords = ((RecordSet[]) recordSetsHolder.value)[2];
		}
	}

	private void fillLineFromContract(String productOrClass,
			boolean isProductClass, DataSet line) throws RemoteException,
			Exception {
		loadContract();

		int i = -1;

		// A product that is not found in the contract is allowed only when SPL_ENABLED is true;
		// then the line is priced by fetchPrice instead. Otherwise an error names the contract and
		// the missing code.
		if (contractDetailRecords != null) {
			if (isProductClass) {
				i = contractDetailRecords.locate(0, "PROD_CLS_CODE",
						productOrClass, 0);
			}
			else {
				i = contractDetailRecords
						.locate(0, "PROD_CODE", productOrClass, 0);
			}
		}

		if (i >= 0) {
			line.setBigDecimal("UNIT_PRICE", contractDetailRecords.getRecord(i)
					.getField("UNIT_PRICE").getNumber());
			line.setBigDecimal("DISC_RATE", contractDetailRecords
					.getRecord(i).getField("DISC_RATE").getNumber());
			line.setBigDecimal("FNL_PRICE", contractDetailRecords
					.getRecord(i).getField("FNL_PRICE").getNumber());
			line.setBigDecimal("TAX_RATE", contractDetailRecords.getRecord(i)
					.getField("TAX_RATE").getNumber());
			line.setBigDecimal("MK_UNIT_PRICE", contractDetailRecords
					.getRecord(i).getField("MK_UNIT_PRICE").getNumber());
		}
		else {
			if(!BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
				if (isProductClass) {
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"), DataModel
							.getDefault().getCaption("IBC"), masterDataSet
							.getString("IBC_NUM"), productOrClass));
				}
				else {
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
							.getDefault().getCaption("IBC"), masterDataSet
							.getString("IBC_NUM"), productOrClass));
				}
			}else{
				fetchPrice(line);
			}
		}
	}

	private void validateBxiInContract(String productClass, BigDecimal color,
			String edition, String engine, DataSet line) throws Exception {
		loadContract();

		// A bxi entry must match the contract on all four keys together: class code, color,
		// edition and engine string.
		int i = contractBxiRecords.locate(0, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR" }, new Object[] { productClass,
				color, edition, engine }, 0);
		// A missing match is an error only when SPL_ENABLED is false; otherwise the method does
		// nothing.
		if(i<0 && !BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
			Object[] str = new Object[]{productClass,color,edition,engine};
			throw new  Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
								DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"),
								ProductBxiHelper.getDescription(str)));
		}
		
	}

	private void syncPriceColumns(Column col) {
		// Guards against re-entry while the price columns update each other
		if (lastStatus != null) {
			return;
		}

		// lastStatus holds the column being handled for the whole call, so the setBigDecimal calls
		// below, which may fire this method again for other price columns, return at once instead
		// of looping. The finally block always clears it, even on an exception.
		this.lastStatus = col.getColumnName();
		try {
			DataSet masterDS = col.getDataSet();

			// Changing UNIT_PRICE or DISC_RATE recomputes FNL_PRICE as their product, e.g. 80 *
			// 0.9 = 72. The arithmetic goes through double, so the result can carry binary
			// rounding digits.
			if (this.lastStatus.equals("UNIT_PRICE")
					|| this.lastStatus.equals("DISC_RATE")) {
				if (masterDS.isNull("UNIT_PRICE") || masterDS.isNull("DISC_RATE")) {
					masterDS.setAssignedNull("FNL_PRICE");
				}
				else {
					masterDS.setBigDecimal("FNL_PRICE", new BigDecimal(masterDS
							.getBigDecimal("UNIT_PRICE").doubleValue()
							* masterDS.getBigDecimal("DISC_RATE")
									.doubleValue()));
				}
			}

			// Changing FNL_PRICE works backwards. With no usable unit price (null or 0) the final
			// price becomes the unit price at rate 1; otherwise DISC_RATE = FNL_PRICE /
			// UNIT_PRICE, e.g. 72 / 80 = 0.9. The zero check keeps the division away from a zero
			// divisor.
			if (this.lastStatus.equals("FNL_PRICE")) {
				if (masterDS.isNull("FNL_PRICE")) {
					masterDS.setAssignedNull("UNIT_PRICE");
					masterDS.setAssignedNull("DISC_RATE");
				}
				else if (masterDS.isNull("UNIT_PRICE")
						|| masterDS.getBigDecimal("UNIT_PRICE").doubleValue() == 0.0) {
					masterDS.setBigDecimal("UNIT_PRICE", masterDS
							.getBigDecimal("FNL_PRICE"));
					masterDS.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
				else {
					masterDS
							.setBigDecimal("DISC_RATE", new BigDecimal(masterDS
									.getBigDecimal("FNL_PRICE").doubleValue()
									/ masterDS.getBigDecimal("UNIT_PRICE")
											.doubleValue()));
				}
			}
		}
		finally {
			this.lastStatus = null;
		}
	}

	private void recalcAmounts(Column col) {
		DataSet masterDS = col.getDataSet();
		String columnName = col.getColumnName();

		// Without a quantity no amount can be derived, so all three amounts are cleared and
		// nothing else runs.
		if (masterDS.isNull("QTY")) {
			masterDS.setAssignedNull("VAL");
			masterDS.setAssignedNull("TAX");
			masterDS.setAssignedNull("MKV");

			return;
		}

		if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
			if (masterDS.isNull("FNL_PRICE")) {
				masterDS.setAssignedNull("VAL");
			}
			else {
				masterDS.setBigDecimal("VAL", new BigDecimal(masterDS
						.getBigDecimal("FNL_PRICE").doubleValue()
						* masterDS.getBigDecimal("QTY").doubleValue()));
			}
		}

		if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
				|| columnName.equals("FNL_PRICE")) {
			if (masterDS.isNull("TAX_RATE") || masterDS.isNull("FNL_PRICE")) {
				masterDS.setAssignedNull("TAX");
			}
			else {
				// TAX is taken out of a tax-inclusive VAL: VAL / (1 + rate) * rate, e.g. VAL 113
				// at rate 0.13 gives 113 / 1.13 * 0.13 = 13. It reads VAL as already set, so the
				// VAL step above must stay first when QTY or FNL_PRICE changed.
				masterDS.setBigDecimal("TAX", new BigDecimal(masterDS
						.getBigDecimal("VAL").doubleValue()
						/ (1 + masterDS.getBigDecimal("TAX_RATE").doubleValue())
						* masterDS.getBigDecimal("TAX_RATE").doubleValue()));
			}
		}

		if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
			if (masterDS.isNull("MK_UNIT_PRICE")) {
				masterDS.setAssignedNull("MKV");
			}
			else {
				masterDS.setBigDecimal("MKV", new BigDecimal(masterDS
						.getBigDecimal("MK_UNIT_PRICE").doubleValue()
						* masterDS.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	private void runOrderAction(final Action action) {
		// With more than one selected row, each row is processed separately and its internal row
		// id is kept in rows, so the hook can put each result back on the same record even if the
		// view order changes. With zero or one selected row, rows is null and only the current
		// record is sent.
		final int[] selectedRows = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		final long[] rows = (selectedRows.length > 1 ? new long[selectedRows.length]
				: null);

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Name of the InternalOrder method to invoke for this action
				String methodName = "";

				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				}
				else if (action instanceof RedoAction) {
					methodName = "redo";
				}
				else if (action instanceof CheckAction) {
					methodName = "check";
				}
				else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				}
				else if (action instanceof SuspendAction) {
					methodName = "suspend";
				}
				else if (action instanceof ResumeAction) {
					methodName = "resume";
				}
				else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}
				else if (action instanceof CompleteReceiveAction) {
					methodName = "completeReceive";
				}
				else if (action instanceof RestartReceiveAction) {
					methodName = "restartReceive";
				}

				// Every action maps to an InternalOrder method taking (Object, VariantHolder,
				// VariantHolder) and returning Boolean. An action not listed above leaves the name
				// empty, so getMethod throws NoSuchMethodException.
				Method method = InternalOrder.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder errorHolder = new VariantHolder();
				VariantHolder recordSetsHolder = new VariantHolder();
				InternalOrder service = (InternalOrder) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(InternalOrder.class);

				if (rows != null) {
					// Events are switched off and masterLoading is set while the cursor moves
					// across the selected rows, so moving between rows does not set off the
					// frame's row-change handling. The finally block always restores the original
					// row and flags, even when a call fails partway through.
					boolean oldLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[rows.length];
					try {
						for (int i = 0; i < rows.length; ++i) {
							masterDataSet.goToRow(selectedRows[i]);
							rows[i] = masterDataSet.getInternalRow();
							// Each call gets a fresh holder, so the RecordSets stored in result[i]
							// are not shared with the next row.
							recordSetsHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

							if (!((Boolean) method.invoke(service,
									new Object[] { buildKey(), recordSetsHolder,
											errorHolder })).booleanValue()) {
								// The first row that fails stops the loop and raises the server's
								// message; results already gathered for earlier rows are discarded
								// and are never loaded.
								throw new RemoteException((String) errorHolder.value);
							}
							result[i] = recordSetsHolder.value;
						}

						return result;
					}
					finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}

				recordSetsHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

				if (!((Boolean) method.invoke(service, new Object[] { buildKey(),
						recordSetsHolder, errorHolder })).booleanValue()) {
					throw new RemoteException((String) errorHolder.value);
				}

				return recordSetsHolder.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object arg) {
				// The hook clears itself first, so it runs only for this one worker start.
				worker.setHook(null);

				if (rows != null) {
					boolean oldLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows.length; ++i) {
							masterDataSet.goToInternalRow(rows[i]);
							// arg is the Object[] built in work(), holding one RecordSet[] per
							// selected row in the same order as rows.
							loadEntity((RecordSet[]) ((Object[]) arg)[i]);
						}
					}
					finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else {
					loadEntity((RecordSet[]) arg);
				}

				showStatus();
			}
		});

		worker.start();
	}

}
