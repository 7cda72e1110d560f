package com.jalratro.crosslink.logistics.transfer.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferNoteFrame extends MasterDetailFrame {
	private JdbDatePicker datePicker;

	private JdbComboBox tfnTypeCombo;

	private JdbTextField delivWarehNumField;

	private JdbTextField rcvWarehNumField;

	private JdbComboBox bxiEnabledCombo;

	private JCheckBox bxiCheck;

	private JPanel panel;

	private JLabel label45;

	private JComboBox unitHierCombo;

	private JLabel label44;

	private TdDataSet itemDataSet;

	private TdDataSet batchDataSet;

	private StorageDataSet attrDataSet;

	private String pendingText = "";

	private BigDecimal[] agreementIds = new BigDecimal[4];

	private String bxiCode = null;

	private Record productRecord = null;

	private Record bxiRecord = null;

	private String currentColumnName = null;

	private String bxiSerial = null;

	private String delivWarehTypes;

	private String rcvWarehTypes;

	private String bxiSelectKey = null;

	private HashMap<String, Object> bxiSelectParams = null;

	private int dateRangeDays = -1;

	private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

	private BigDecimal lastRcvWarehId = null;

	private BigDecimal lastDelivWarehId = null;

	private BigDecimal lastProdClsId = null;

	private PriceValue currentPrice = null;

	private PriceValue marketPrice = null;

	private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

    private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

    private TfnTypeControl tfnTypeControl = new TfnTypeControl();

    private String accessMode;

	// Keeps unit price, discount rate and final price consistent after one of them changes.
	private void syncPrices(Column column) {
		// Re-entrancy guard: setting FNL_PRICE, UNIT_PRICE or DISC_RATE below fires this handler
		// again, and the nonzero column name makes that nested call return at once instead of
		// recursing.
		if (currentColumnName != null) {
			return;
		}
		currentColumnName = column.getColumnName();
		try {
			DataSet detailDataSet = column.getDataSet();
			// Unit price or discount changed: final price is their product, e.g. 80 × 0.75 gives
			// 60. Computed through double, so the stored value can carry binary rounding digits.
			if (currentColumnName.equals("UNIT_PRICE")
					|| currentColumnName.equals("DISC_RATE")) {
				if (detailDataSet.isNull("UNIT_PRICE")
						|| detailDataSet.isNull("DISC_RATE")) {
					detailDataSet.setAssignedNull("FNL_PRICE");
				} else {
					detailDataSet.setBigDecimal("FNL_PRICE", new BigDecimal(
							detailDataSet.getBigDecimal("UNIT_PRICE")
									.doubleValue()
									* detailDataSet.getBigDecimal("DISC_RATE")
											.doubleValue()));
				}
			} else {
				// Final price changed: clearing it clears both inputs, so the three stay either
				// all null or all set.
				if (detailDataSet.isNull("FNL_PRICE")) {
					detailDataSet.setAssignedNull("UNIT_PRICE");
					detailDataSet.setAssignedNull("DISC_RATE");
				} else if (detailDataSet.isNull("UNIT_PRICE")
						|| detailDataSet.getBigDecimal("UNIT_PRICE")
								.doubleValue() == 0) {
					// With no usable unit price the final price becomes the unit price at a rate
					// of 1; this also avoids dividing by zero below.
					detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet
							.getBigDecimal("FNL_PRICE"));
					detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
				} else {
					// Otherwise the rate is derived, e.g. final 60 over unit 80 gives 0.75.
					// Computed through double as well.
					detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(
							detailDataSet.getBigDecimal("FNL_PRICE")
									.doubleValue()
									/ detailDataSet.getBigDecimal("UNIT_PRICE")
											.doubleValue()));
				}
			}
		} finally {
			// Cleared in finally so a failed set does not leave the guard stuck and silently
			// disable all later price syncing.
			currentColumnName = null;
		}
	}

    protected void prepareReport() {
        VariantHolder vhMsg = new VariantHolder();
        if (!DocPrintHelper.register("TFN",
                                     masterDataSet.getBigDecimal("UNIT_ID"),
                                     masterDataSet.getString("TFN_NUM"),
                                     vhMsg)) {
            throw new RuntimeException( (String) vhMsg.value);
        }
    }

    protected Object buildReportDataSource(String reportName) {
		// The report's detailIndex property is 1-based, while detailDataSets is 0-based.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("TFN", reportName, "detailIndex")) - 1);
    }

    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow mark) throws Exception {
		if (row.getString("TFN_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("TFN_TYPE"), tfnTypeCombo);
		}
		if (row.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"), bxiEnabledCombo);
		}
		if (row.getString("DELIV_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
		}
		if (row.getString("RCV_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
		}
		// The date panel is brought to the front first, so the focus target of the required-field
		// error is visible.
		if (tfnTypeControl.fsclDateReqd && row.isNull("FSCL_DATE")) {
			if (detailPane.getSelectedComponent() != panel) {
				detailPane.setSelectedComponent(panel);
			}
			throw new ColumnRequiredException(row.getColumn("FSCL_DATE"), datePicker);
		}
    }

	protected void detailBatch() {
		RecordSet select = ProductSelectDialog.select(this, bxiSelectKey, bxiSelectParams, null, null, true, false);
		if (select != null) {
			// An untouched new row with no product is discarded rather than posted, so a blank row
			// is not saved ahead of the picked products.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}
			for (int i = 0; i < select.recordCount(); i++) {
				productRecord = select.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", productRecord.getField(
						"PROD_CODE").getString());
				// Prices are filled in only when the table shows the batch data set. Checked
				// exceptions are rethrown as DataSetException.
				if (detailTable.getDataSet() == batchDataSet) {
					try {
						loadPrice(detailDataSet);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				}
				// Each picked product is added with a quantity of one.
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		} else {
			return;
		}
	}

	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		// Deletion is allowed in progress PG or CN; modification below is allowed only in PG. In
		// both cases the note must not be suspended or cancelled.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

    @Override
    protected void showStatus() {
    	super.showStatus();
        if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
			boolean canModify = masterDataSet.isEditingNewRow()
					|| canModifyRow();
			for (DataSetAware dataAware : dataAwareComponents) {
				DataSetHelper.enableDataAwareComponent(dataAware, canModify);
			}
        }
        else {
        	for (DataSetAware dataAware : dataAwareComponents) {
        		DataSetHelper.enableDataAwareComponent(dataAware, false);
        	}
		}

        // When there is no note, neither stored nor being added, every workflow action is
        // disabled. Otherwise their state is left to the rest of the frame.
        if (masterDataSet.isEditingNewRow() || !masterDataSet.isEmpty()) {
		} else {
		    confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            completeReceiveAction.setEnabled(false);
            restartReceiveAction.setEnabled(false);
        }
    }

	// Fills the row's prices; the looked-up price is cached per delivering warehouse,
	// receiving warehouse and product class.
	private void loadPrice(DataSet detailDataSet) throws Exception {
		BigDecimal rcvUnitId = masterDataSet.getBigDecimal("UNIT_ID");
		BigDecimal delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
		BigDecimal delivFsclUnitId = masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID");
		BigDecimal rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
		BigDecimal rcvFsclUnitId = masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID");
		BigDecimal productClassId = detailDataSet.getBigDecimal("PROD_CLS_ID");
		VariantHolder vhMsg = new VariantHolder();
		// Reuse the cached price only when delivering warehouse, receiving warehouse and product
		// class all match the previous call. These fields must be non-null here, since equals is
		// called on them.
		if (delivWarehId.equals(lastDelivWarehId)
				&& rcvWarehId.equals(lastRcvWarehId)
				&& productClassId.equals(lastProdClsId)
				&& currentPrice != null) {
		} else {
			VariantHolder vhPrice = new VariantHolder();
            // Reset so a retail price from an earlier lookup is not reused for a different product
            // class.
            marketPrice = null;
			// Same fiscal unit on both sides, or neither side's fiscal unit is the note's unit:
			// price comes from the source chosen by pendingText. Otherwise the price comes from
			// the agreement between the two fiscal units. && binds tighter than ||, so the second
			// and third tests are grouped together.
			if (delivFsclUnitId.compareTo(rcvFsclUnitId) == 0
					|| delivFsclUnitId.compareTo(rcvUnitId) != 0
					&& rcvFsclUnitId.compareTo(rcvUnitId) != 0) {
					if (pendingText.equals("PP")) {
						PurchasePrice purchasePrice = (PurchasePrice) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(PurchasePrice.class);
						if (!purchasePrice
								.get(rcvUnitId, Global.GLOBAL_ID, "SP", null,
										productClassId, vhPrice, vhMsg)) {
							throw new Exception((String) vhMsg.value);
						}
						currentPrice = (PriceValue) vhPrice.value;
					} else if (pendingText.equals("SP")) {
						SalesPrice salesPrice = (SalesPrice) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SalesPrice.class);
						if (!salesPrice.get(rcvUnitId, Global.GLOBAL_ID, "SP",
										null, productClassId, vhPrice, vhMsg)) {
							throw new Exception((String) vhMsg.value);
						}
						currentPrice = (PriceValue) vhPrice.value;
					} else if (pendingText.equals("UC")) {
						StockCost stockCost = (StockCost) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(StockCost.class);
						VariantHolder unitCost = new VariantHolder();
						if (!stockCost.getByUnit(rcvUnitId, Global.GLOBAL_ID,
								productClassId, unitCost, vhMsg)) {
							throw new Exception((String) vhMsg.value);
						}
						currentPrice = new PriceValue();
						currentPrice.unitPrice = (BigDecimal) unitCost.value;
						currentPrice.discountRate = BigDecimal.ONE;
						currentPrice.finalPrice = (BigDecimal) unitCost.value;
						currentPrice.taxRate = BigDecimal.ZERO;
					} else if (pendingText.equals("TP")) {
						// A product picked in this session is preferred; otherwise the class is
						// fetched by code and the first record is used.
						Record product = productRecord != null ? productRecord
								: bxiRecord;
						if (product == null) {
							VariantHolder classes = new VariantHolder();
							classes.value = new TransientRecordSet[2];
							((RecordSet[]) classes.value)[0] = new TransientRecordSet();
							if (!ProductClassHelper.get(detailDataSet
									.getString("PROD_CLS_CODE"), true, this,
									classes, vhMsg)) {
								throw new Exception((String) vhMsg.value);
							}
							product = ((RecordSet[]) classes.value)[0]
									.getRecord(0);
						}
						currentPrice = new PriceValue();
						currentPrice.unitPrice = product.getField("LST_PRICE")
								.getNumber();
						currentPrice.discountRate = BigDecimal.ONE;
						currentPrice.finalPrice = product.getField("LST_PRICE")
								.getNumber();
						// Only the local is cleared; productRecord and bxiRecord keep their
						// values.
						product = null;
					} else {
						RetailPrice retailPrice = (RetailPrice) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(RetailPrice.class);
						if (!retailPrice.get(masterDataSet
								.getBigDecimal("RCV_UNIT_ID"), rcvWarehId, "PB",
								productClassId, vhPrice, vhMsg)) {
							throw new Exception((String) vhMsg.value);
						}
						currentPrice = (PriceValue) vhPrice.value;
                        marketPrice = currentPrice;
					}
				// Every price from the pendingText branch is stored with a zero tax rate,
				// overriding what the service returned.
				currentPrice.taxRate = BigDecimal.ZERO;
			} else {
				// The agreement lookup is cached by fiscal-unit pair in slots 0 and 1; slots 2 and
				// 3 hold the seller and buyer ids passed to the sales price call.
				if (agreementIds[0] == null
						|| agreementIds[0].compareTo(delivFsclUnitId) != 0
						|| agreementIds[1] == null
						|| agreementIds[1].compareTo(rcvFsclUnitId) != 0) {
					agreementIds[0] = delivFsclUnitId;
					agreementIds[1] = rcvFsclUnitId;
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					PsAgreement agreement = (PsAgreement) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(PsAgreement.class);
					// If listByPair fails, slots 0 and 1 are already updated while 2 and 3 keep
					// their old values, and the cache will not retry that pair.
					if (agreement.listByPair(delivFsclUnitId, rcvFsclUnitId,
							records, vhMsg)) {
						if (((RecordSet) records.value).recordCount() > 0) {
							Record record = ((RecordSet) records.value)
									.getRecord(0);
							agreementIds[2] = record.getField("VENDER_ID")
									.getNumber();
							agreementIds[3] = record.getField("VENDEE_ID")
									.getNumber();
						} else {
							// With no agreement on record, the receiving unit is the seller and
							// the global id is the buyer.
							agreementIds[2] = rcvUnitId;
							agreementIds[3] = Global.GLOBAL_ID;
						}
					}
				}
				SalesPrice salesPrice = (SalesPrice) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SalesPrice.class);
				if (!salesPrice.get(agreementIds[2], agreementIds[3], "SP",
						null, productClassId, vhPrice, vhMsg)) {
					throw new Exception((String) vhMsg.value);
				}
				currentPrice = (PriceValue) vhPrice.value;
			}
			// The market price is fetched separately unless the retail branch already set it. A
			// failed lookup here is tolerated, and MK_UNIT_PRICE falls back to zero.
			if (marketPrice == null) {
				RetailPrice retailPrice = (RetailPrice) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class);
				if (retailPrice.get(masterDataSet.getBigDecimal("RCV_UNIT_ID"), rcvWarehId, "PB",
						productClassId, vhPrice, vhMsg)) {
					marketPrice = (PriceValue) vhPrice.value;
				}
			}
		}
		// The cache keys are written only after a successful lookup, since the exceptions above
		// skip these lines.
		lastDelivWarehId = delivWarehId;
		lastRcvWarehId = rcvWarehId;
		lastProdClsId = productClassId;
		detailDataSet.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
		detailDataSet.setBigDecimal("DISC_RATE", currentPrice.discountRate);
		detailDataSet.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
		detailDataSet.setBigDecimal("MK_UNIT_PRICE", marketPrice != null ? marketPrice.finalPrice : BigDecimal.ZERO);
		detailDataSet.setBigDecimal("TAX_RATE", currentPrice.taxRate);
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		// The order of addition sets the indices used by buildReportDataSource: the item data set
		// comes after the base-class entries, and attributes come last.
		detailDataSets.add(itemDataSet);
		detailNewActions.put(itemDataSet, bxiNewAction);
		detailBatchActions.put(itemDataSet, bxiBatchAction);
		detailDeleteActions.put(itemDataSet, bxiDeleteAction);
		detailClearActions.put(itemDataSet, bxiClearAction);
		detailRowCountLabels.put(itemDataSet, label45);
		detailDataSets.add(attrDataSet);
	}

	private void refreshFilterVariables() {
		String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
		// With a unit hierarchy chosen, listing switches to the related mode L, and the PT
		// warehouse type is added to both type lists.
		if (unitHierId != null && unitHierId.length() > 0) {
			dataSetFilterPanel.getVariables().put("MODE", "L");
			dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
			dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
					delivWarehTypes.concat(";PT"));
			dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
					rcvWarehTypes.concat(";PT"));
		} else {
			dataSetFilterPanel.getVariables().put("MODE", "O");
			dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
			dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
					delivWarehTypes);
			dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
					rcvWarehTypes);
		}
	}

	protected Object listEntity(Object filter) throws Exception {
		TransferNote transferNote = (TransferNote) new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(TransferNote.class);
		VariantHolder vhOutput = new VariantHolder();
		vhOutput.value = new TransientRecordSet();
		VariantHolder vhMsg = new VariantHolder();
		String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;
		// An empty hierarchy code lists the notes directly; otherwise the notes related to that
		// hierarchy are listed.
		if (unitHierId == null || unitHierId.length() == 0) {
			if (!transferNote.list(filter, vhOutput, vhMsg)) {
				throw new RemoteException((String) vhMsg.value);
			}
		} else if (!transferNote.listRelated(unitHierId, filter, vhOutput, vhMsg)) {
			throw new RemoteException((String) vhMsg.value);
		}
		return vhOutput.value;
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder vhMsg = new VariantHolder();
		// All four checks share vhMsg, so after this it holds only the message from the last
		// check.
		canView = SysUserPaHelper.validate(null, "TRANSFER_NOTE_VIEW", Global.UNKNOWN_ID, vhMsg);
		canInsert = SysUserPaHelper.validate(null, "TRANSFER_NOTE_ADD", Global.UNKNOWN_ID, vhMsg);
		canModify = SysUserPaHelper.validate(null, "TRANSFER_NOTE_MODIFY", Global.UNKNOWN_ID, vhMsg);
		canDelete = SysUserPaHelper.validate(null, "TRANSFER_NOTE_DELETE", Global.UNKNOWN_ID, vhMsg);
	}

	protected void initializeFilter(DataSet filter) {
		// The filter covers dateRangeDays days ending today, e.g. 7 gives today and the 6 days
		// before. A value of zero or less, including the default -1, leaves the dates unset.
		if (dateRangeDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(columnName) != null) {
				filter.setDate(columnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
			columnName = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(columnName) != null) {
				calendar.add(Calendar.DATE, -(dateRangeDays - 1));
				filter.setDate(columnName, new java.sql.Date(calendar
						.getTimeInMillis()));
			}
		}
	}

	@Override
	protected void showDetailStatus() {
		boolean bxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// Notes with BXI enabled make the main detail read-only. This must be set before the base
		// status refresh reads it.
		detailEditables.put(detailDataSet, !bxi);
		super.showDetailStatus();
		boolean importEnabled = detailNewAction.isEnabled() && bxiCode != null
				&& bxiCode.length() > 0 && bxiSerial != null
				&& bxiSerial.length() > 0;
		// Only the second call decides the final state; import is enabled when adding detail is
		// allowed and both bxiCode and bxiSerial are non-empty.
		detailImportFromDcAction.setEnabled(!importEnabled);
		detailImportFromDcAction.setEnabled(importEnabled);
	}

    private boolean hasWarehouseAccess(String paCode, VariantHolder<String> vhMsg)
	{
		// DELIVER and RECEIVER check only their own warehouse, and the combined mode requires
		// both. Any other mode grants access if either warehouse passes.
		if (accessMode.equals("DELIVER"))
		{
			return SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), vhMsg);
		}
		else if (accessMode.equals("RECEIVER"))
		{
			return SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("RCV_WAREH_ID"), vhMsg);
		}
		else if (accessMode.equals("DELIVER AND RECEIVER"))
		{
			// The second check is skipped when the first one fails, so vhMsg holds the message
			// from the last check that actually ran.
			if (SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), vhMsg) &&
				SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("RCV_WAREH_ID"), vhMsg))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), vhMsg) ||
				SysUserPaHelper.validate(null, paCode, masterDataSet.getBigDecimal("RCV_WAREH_ID"), vhMsg))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

private class AbolishAction extends AbstractAction {
    AbolishAction() {
        super(DataModel.getDefault().getCaption("ABOLISH"),
              null);
    }

    public void actionPerformed(ActionEvent actionevent) {
        // The dialog type is 0 and the message type is 3; any answer other than 0 cancels the
        // abolish.
        if (JOptionPane.showConfirmDialog(TransferNoteFrame.this,
                                          (new MessageFormat(DataModel.getDefault().
                getSentence("MSG_ABOLISH_OBJECT_PROMPT"))).format(new Object[] {
            DataModel.getDefault().getCaption("TFN")}), getTitle(), 0, 3)
            != 0) {
            return;
        }
        runAction(abolishAction);
    }
}

}
