package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class RetailBillFrame extends MasterDetailFrame {

	private JdbTable itemTable;
	private JdbTable payTable;
	private BigDecimal minDiscRate = null;
	private BigDecimal cachedPrice = null;
	private BigDecimal cachedProdClsId = null;
	private boolean manualPricingReasonMandatory = false;
	private String mprReasonCode = null;
	private JPanel payPanel;
	private RoundUnit roundUnit = null;
	private RoundUnit detailRoundUnit = null;
	private HashMap<BigDecimal, BigDecimal> exchangeRates = new HashMap<BigDecimal, BigDecimal>();
	private String lastSettleKey = null;
	private boolean readOnlyMode = false;
	private StorageDataSet payModeSet;
	private HashMap<BigDecimal, RecordSet> recordSetsByUnit = new HashMap<BigDecimal, RecordSet>();
	private boolean multiCounterAllowed;
	private BigDecimal currentShopId = Global.UNKNOWN_ID;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ShopSettleFrame.class.getPackage().getName() + ".Res");

	private JPanel cardPanel;

	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(executeAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	protected HashMap<String, Object> buildReportParameters() {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		HashMap<String, Object> map = Report.buildParametersFromRow(
				masterDataSet, null);
		for (String key : map.keySet()) {
			parameters.put(key, map.get(key));
		}
		for (Object key : reportProperties.keySet()) {
			if (key.equals("enabled")) {
				continue;
			}
			parameters.put(key.toString(), reportProperties.get(key));
		}

		// The negative payment line, if any, is the change given back
		StorageDataSet sds = DataSetHelper.cloneDataSet(payDataSet);
		BigDecimal change = BigDecimal.ZERO;
		if (masterDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
				BigDecimal.ZERO) > 0) {
			for (sds.atFirst(); sds.inBounds(); sds.next()) {
				if (sds.getBigDecimal("PAY_VAL")
						.compareTo(BigDecimal.ZERO) < 0) {
					change = sds.getBigDecimal("PAY_VAL");
					sds.deleteRow();
					break;
				}
			}
		}
		sds.post();
		parameters.put("CHANGE", change);
		parameters.put("PAY", Report.buildReportDataSet(sds));
		return parameters;
	}

	protected Object buildReportDataSource(String configName) {
		String detailIndex = ReportBuilder.getProperty("RLB", configName,
				"detailIndex");
		// The report's detailIndex property counts from 1; a value of 1 selects the first detail
		// dataset.
		return detailDataSets.get(Integer.parseInt(detailIndex) - 1);
	}

	protected void validateMaster(ReadWriteRow row, ReadRow overlayRow)
			throws Exception {
		if ((row.getString("SHOP_NUM").length() == 0)) {
			throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
					shopNumField);
		}
		if ((row.getString("RLB_KIND").length() == 0)) {
			throw new ColumnRequiredException(row.getColumn("RLB_KIND"),
					modeCombo);
		}

		if ((row.getString("APV_REQD").length() == 0)) {
			throw new ColumnRequiredException(row.getColumn("APV_REQD"),
					approvalRequiredBox);
		}

		if (BoolStr.getBoolean(row.getString("APV_REQD"))
				&& (row.getString("APVR_NUM").length() == 0)) {
			throw new ColumnRequiredException(row.getColumn("APVR_NUM"),
					approvalField);
		}

		// Passwords are copied into the row here, so they travel with the record only after
		// validation has passed.
		row.setString("CARD_PSWD",
				String.valueOf(cardPasswordField.getPassword()).trim());
		row.setString("APVR_PSWD",
				String.valueOf(apvrPasswordField.getPassword()).trim());
	}

	protected void validateDetail(DataSet ds, ReadWriteRow row,
			ReadRow overlayRow) throws Exception {
		if (ds == detailDataSet) {
			if ((row.getString("PROD_CODE").length() == 0)) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
						detailTable);
			}
			if ((row.isNull("UNIT_PRICE"))) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
						detailTable);
			}
			if ((row.isNull("DISC_RATE"))) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
						detailTable);
			}
			if (minDiscRate != null
					&& minDiscRate.compareTo(row.getBigDecimal("DISC_RATE")) > 0) {
				throw new Exception(
						resourceBundle
								.getString("MSG_DISCOUNT_RATE_CAN_NOT_BE_LOWER_THAN_AUTHORIZED"));
			}

			if (manualPricingReasonMandatory
					&& row.getString("RT_MODE").equals("MP")) {
				if (mprReasonCode == null) {
					throw new ColumnRequiredException(row.getColumn("MPR_RSN"),
							detailTable);
				} else {
					row.setString("MPR_RSN", mprReasonCode);
				}
			}

			if ((row.isNull("QTY"))) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("QTY"),
						detailTable);
			}

			if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
				if ((row.isNull("COUNTER_ID"))) {
					throw new ColumnRequiredException(row
							.getColumn("COUNTER_ID"), detailTable);
				}

				// Without multi-counter permission, every line must use the same counter as the
				// first row, row 0.
				if (!multiCounterAllowed && ds.rowCount() > 1) {
					Variant v = new Variant();
					ds
							.getVariant("COUNTER_ID", 0,
									v);
					if (v.getBigDecimal().compareTo(
							row.getBigDecimal("COUNTER_ID")) != 0) {
						throw new Exception(
								resourceBundle
										.getString("MSG_MULTI_COUNTER_IN_ONE_RLB_NOT_ALLOWED"));
					}
				}
			}

			if (row.isNull("LINE_NUM")) {
				// New lines are numbered one past MAX_LINE_NUM, so with a maximum of 7 the new
				// line gets 8.
				row.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			}
			
			if (row.isNull("ROW_NUM")) {
				row.setBigDecimal("ROW_NUM", ds.getBigDecimal("MAX_ROW_NUM")
						.add(BigDecimal.ONE));
			}
			
			if (row.isNull("GROUP_ID")) {
				row.setBigDecimal("GROUP_ID", new BigDecimal(0));
			}

			DocChecker.validatePrice(row, null);
		} else if (ds == payDataSet) {
			if ((row.isNull("PAY_MODE_ID"))) {
				if (detailPane.getSelectedComponent() != payPanel) {
					detailPane.setSelectedComponent(payPanel);
				}
				throw new ColumnRequiredException(row
						.getColumn("PAY_MODE_ID"), payTable);
			}

			if ((row.isNull("CURR_ID"))) {
				// A payment line without a currency takes the home currency from the system
				// parameters.
				row
						.setBigDecimal("CURR_ID",CurrencyHelper.getByCurrencyCode(
								SysParameterHelper
										.getValue("HOME_CURRENCY_CODE"))
								.getField("CURR_ID").getNumber());
			}

			if ((row.isNull("ORG_PAY_VAL"))) {
				if (detailPane.getSelectedComponent() != payPanel) {
					detailPane.setSelectedComponent(payPanel);
				}
				throw new ColumnRequiredException(row
						.getColumn("ORG_PAY_VAL"), payTable);
			}

			if ((row.isNull("EXCH_RATE"))) {
				if (detailPane.getSelectedComponent() != payPanel) {
					detailPane.setSelectedComponent(payPanel);
				}
				throw new ColumnRequiredException(row.getColumn("EXCH_RATE"),
						payTable);
			}

			if ((row.isNull("PAY_VAL"))) {
				if (detailPane.getSelectedComponent() != payPanel) {
					detailPane.setSelectedComponent(payPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PAY_VAL"),
						payTable);
			}

			if ((row.getString("CARD_NUM").length() == 0)) {
				// An empty card number is stored as "*".
				row.setString("CARD_NUM", "*");
			}

			if (row.isNull("LINE_NUM")) {
				row.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			}
		} else if (ds == uidDataSet) {
			if (row.isNull("LINE_NUM")) {
				// Unique-id rows take the line number of the current detail row, which ties them
				// to that line.
				row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
			}
		}
	}

	@Override
	protected void afterNavigate() {
		super.afterNavigate();
		// Unit scope is reapplied only when one of the product panels is showing.
		if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
			applyUnitScope();
		}
		if (readOnlyMode) {
			loadShop(masterDataSet.getBigDecimal("SHOP_ID"));
		}
	}

	private void recalcPrice(Column column) {
		// Guards against re-entry while the dependent price columns are being set
		if (lastSettleKey != null) {
			return;
		}
		lastSettleKey = column.getColumnName();
		try {
			DataSet ds = column.getDataSet();
			// A change to the final price derives the discount rate, and a change to the unit
			// price or discount rate derives the final price.
			if (!lastSettleKey.equals("UNIT_PRICE")
					&& !lastSettleKey.equals("DISC_RATE")) {
				// A cleared final price also clears both inputs, so no stale discount survives.
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("UNIT_PRICE");
					ds.setAssignedNull("DISC_RATE");
				} else if (ds.isNull("UNIT_PRICE")
						|| ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
					ds.setBigDecimal("UNIT_PRICE", ds
							.getBigDecimal("FNL_PRICE"));
					ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
				} else {
					// The final price is capped at the unit price, so the derived rate never
					// exceeds 1.
					if (ds.getBigDecimal("FNL_PRICE").compareTo(
							ds.getBigDecimal("UNIT_PRICE")) > 0) {
						ds.setBigDecimal("FNL_PRICE", ds
								.getBigDecimal("UNIT_PRICE"));
					}
					// The rate is rounded half up to two places; a final price of 75 on a unit
					// price of 120 gives 0.625, stored as 0.63.
					ds.setBigDecimal("DISC_RATE", new BigDecimal(ds
							.getBigDecimal("FNL_PRICE").doubleValue()
							/ ds.getBigDecimal("UNIT_PRICE").doubleValue())
							.setScale(2, BigDecimal.ROUND_HALF_UP));
				}
			} else {
				if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
					ds.setAssignedNull("FNL_PRICE");
				} else {
					// The final price is left unrounded here; for example 120 at 0.63 gives 75.6.
					ds.setBigDecimal("FNL_PRICE", new BigDecimal(ds
							.getBigDecimal("UNIT_PRICE").doubleValue()
							* ds.getBigDecimal("DISC_RATE").doubleValue()));
				}
			}
		} finally {
			// Cleared in finally so a failed set cannot leave recalculation blocked for good.
			lastSettleKey = null;
		}
	}

	private void recalcValue(Column column) {
		DataSet ds = column.getDataSet();
		if (ds.isNull("FNL_PRICE") || ds.isNull("QTY")) {
			ds.setAssignedNull("VAL");
		} else {
			// Multiplies through double, so the product may carry binary fraction digits until
			// roundDetailValue applies the detail round unit.
			ds.setBigDecimal("VAL", new BigDecimal(ds
					.getBigDecimal("FNL_PRICE").doubleValue()
					* ds.getBigDecimal("QTY").doubleValue()));
			roundDetailValue();
		}
	}

	private void roundDetailValue() {
		if (detailRoundUnit != null) {
			detailDataSet.setBigDecimal("VAL", detailRoundUnit.round(detailDataSet.getBigDecimal("VAL")));
		}
		// Posts even when no round unit is set, so the computed value is always committed to the
		// row.
		detailDataSet.post();
	}

	// Loads the shop's payment modes into the pick list of the payment lines
	private void loadShop(BigDecimal shopId) {
		// Returns early when the shop is already loaded, so navigating within one shop makes no
		// remote call.
		if (currentShopId.compareTo(shopId) == 0) {
			return;
		}
		RecordSet rs = new RecordSet();
		if (!payModeSet.isOpen()) {
			payModeSet.open();
		}
		payModeSet.deleteAllRows();
		// Structures fetched per shop are cached, so each shop is queried from the server at most
		// once per frame.
		if (recordSetsByUnit.get(shopId) != null) {
			rs = recordSetsByUnit.get(shopId);
		} else {
			Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Shop.class);
			VariantHolder structures = new VariantHolder();
			// Only slot 5 is requested, and it holds the payment modes read back below.
			TransientRecordSet[] rss = new TransientRecordSet[8];
			rss[5] = new TransientRecordSet();
			structures.value = rss;
			VariantHolder entity = new VariantHolder();
			try {
				// Falls back to the generic structure when the shop itself cannot be read; the
				// error text from entity is raised only if both calls fail.
				if (!(shop.get(shopId, structures, entity) || shop
						.getStructure(structures, entity))) {
					throw new Exception((String) entity.value);
				}
				rs = ((RecordSet[]) structures.value)[5];
				recordSetsByUnit.put(shopId, rs);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
		DataSetHelper.loadFromRecordSet(payModeSet, rs);
		boolean reopened = false;
		try {
			// A pending new payment row is cancelled first, since the dataset must be closed
			// before its pick list can change.
			if (payDataSet.isEditingNewRow()) {
				payDataSet.cancel();
			}
			if (payDataSet.isOpen()) {
				payDataSet.close();
				reopened = true;
			}
			Column payModeNameColumn = payDataSet.hasColumn("PAY_MODE_NAME");
			payModeNameColumn.setPickList(new PickListDescriptor(payModeSet,
					new String[] { "PAY_MODE_ID" },
					new String[] { "PAY_MODE_ALIAS" },
					new String[] { "PAY_MODE_ID" }, "PAY_MODE_ALIAS", true));
		} finally {
			// Reopens only what this method closed, even when setting the pick list throws.
			if (reopened) {
				payDataSet.open();
			}
		}
		// Set last, so a failed load is retried on the next call instead of being skipped.
		currentShopId = shopId;
	}

	private void updateRetailMode(DataSet ds) {

		// Prices equal to the originals mark the line "NM"; any change marks it "MP", which
		// validateDetail may require a manual pricing reason for.
		if (ds.getBigDecimal("UNIT_PRICE").equals(
				ds.getBigDecimal("ORG_UNIT_PRICE"))
				&& ds.getBigDecimal("DISC_RATE").equals(
						ds.getBigDecimal("ORG_DISC_RATE"))) {
			ds.setString("RT_MODE", "NM");
		} else {
			ds.setString("RT_MODE", "MP");
		}
	}

	private void rebuildPayLines() {
		// Replaces every payment line with a single line for the rounded detail total, VAL_SU.
		BigDecimal val = roundUnit.round(detailDataSet.getBigDecimal("VAL_SU"));

		try {
			payDataSet.deleteAllRows();
		} catch (Exception ex) {
			// When exception listeners exist, the failure is reported through them and rebuilding
			// stops; without listeners the method carries on.
			if (DataSetException.getExceptionListeners() != null) {
				DataSetException.getExceptionListeners()
						.dispatch(new ExceptionEvent(payDataSet, payTable, ex));
				return;
			}
		}
		// A null or zero total leaves the bill with no payment lines.
		if (val != null && (val.compareTo(BigDecimal.ZERO) != 0)) {
			payDataSet.insertRow(false);
			payDataSet
					.setBigDecimal("PAY_MODE_ID", cachedProdClsId);
			payDataSet.setBigDecimal("CURR_ID", cachedPrice);
			payDataSet.setBigDecimal("EXCH_RATE", exchangeRates
					.get(cachedPrice));
			// A zero exchange rate means the value is taken as it is; otherwise it is converted at
			// the PAY_VAL column's scale, so 100 at a rate of 8 with scale 2 gives 12.50.
			if (payDataSet.getBigDecimal("EXCH_RATE").compareTo(
					BigDecimal.ZERO) == 0) {
				payDataSet.setBigDecimal("PAY_VAL", val);
			} else {
				payDataSet.setBigDecimal("PAY_VAL", val.divide(payDataSet
						.getBigDecimal("EXCH_RATE"), payDataSet
						.getColumn("PAY_VAL").getScale(),
						BigDecimal.ROUND_HALF_UP));
			}
			payDataSet.post();
		}
	}

	private void runAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		final long savedInternalRow = masterDataSet.getInternalRow();
		// Row ids are collected only for a multi-row selection; a single selection works on the
		// current master row.
		final long[] rowIds = (selectedRows.length > 1) ? new long[selectedRows.length]
				: null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof ExecuteAction) {
					methodName = "execute";
				}
				// The remote method is picked by the action's class and must take a key plus the
				// structures and result holders.
				Method m = RetailBill.class.getMethod(methodName, new Class[] {
						Object.class, VariantHolder.class, VariantHolder.class });
				VariantHolder structuresHolder = new VariantHolder();
				VariantHolder resultHolder = new VariantHolder();
				RetailBill bill = (RetailBill) (new RMIProxy(Consumer
						.getDefaultConsumer().getSession()))
						.newStub(RetailBill.class);

				if (rowIds != null) {
					// Master events are muted while walking the selected rows so each goToRow does
					// not reload details.
					boolean saved = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] result = new Object[rowIds.length];
					try {
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToRow(selectedRows[i]);
							// Internal row ids are stored because the hook later restores each row
							// by id, not by table position.
							rowIds[i] = masterDataSet.getInternalRow();
							TransientRecordSet[] rsArray = new TransientRecordSet[7];
							rsArray[0] = new TransientRecordSet();
							structuresHolder.value = rsArray;
							// Stops at the first row the server refuses; rows processed before it
							// are not reloaded, since the hook never runs.
							if (!(Boolean)m.invoke(bill, new Object[] {buildKey(),
									structuresHolder, resultHolder})) {
								throw new RemoteException(
										(String) resultHolder.value);
							}
							result[i] = structuresHolder.value;
						}
						return result;
					} finally {
						// The original row, loading flag and events are restored even when a
						// remote call fails.
						masterDataSet.goToInternalRow(savedInternalRow);
						masterLoading = saved;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					TransientRecordSet[] rsArray = new TransientRecordSet[7];
					rsArray[0] = new TransientRecordSet();
					structuresHolder.value = rsArray;
					if (!(Boolean)m.invoke(bill, new Object[] {buildKey(), structuresHolder,
							resultHolder})) {
						throw new RemoteException((String) resultHolder.value);
					}
					return structuresHolder.value;
				}
			}// public Object work...
		});// worker.setWorker...

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself, so it runs for this action only.
				worker.setHook(null);
				if (rowIds != null) {
					boolean saved = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToInternalRow(rowIds[i]);
							// Each result goes back to the master row it was built from, in the
							// same order.
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(savedInternalRow);
						masterLoading = saved;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[]) result));
				}
				showStatus();
			}
		});
		worker.start();
	}

	private JdbTextField shopNumField;
	private JdbComboBox modeCombo;
	private StorageDataSet uidDataSet;
	private StorageDataSet payDataSet;
	private JPasswordField cardPasswordField;
	private JdbComboBox approvalRequiredBox;
	private JdbTextField approvalField;
	private JPasswordField apvrPasswordField;
	private JPanel basicInfoPanel;
	private JPanel approvalPanel;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;


	private JPanel buttonPanel;
	private JdbButton actionButton;

}
