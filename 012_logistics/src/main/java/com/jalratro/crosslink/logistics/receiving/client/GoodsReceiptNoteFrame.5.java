package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Goods Receipt Note frame
 * 
 * Handles data set loading, action/field state management, and frame status UI.
 */
@SuppressWarnings("serial")
public class GoodsReceiptNoteFrame extends MasterDetailFrame {

	private com.borland.dbswing.JdbTextField totalCostField;

	private com.borland.dbswing.JdbTextField totalPriceField;

	private com.borland.dbswing.JdbLabel boxSumLabel, boxQtySumLabel,
			boxValSumLabel, bxiTtlExpdQtyValue, bxiTtlExpdBoxValue;

	private com.borland.dx.dataset.TdDataSet boxDataSet2;

	private com.borland.dbswing.JdbLabel detailValSumLabel;

	private javax.swing.JPanel panel;

	private com.borland.dbswing.JdbTable bxiTable;

	private javax.swing.JCheckBox spreadCheckBox;

	private javax.swing.JCheckBox detailAssisInputCheck;

	private javax.swing.JLabel cancelledLabel;

	private javax.swing.JLabel hintLabel;

	private com.jalratro.crosslink.assistant.client.ProductInputPanel productInputPanel;

	private com.jalratro.crosslink.assistant.client.ProductBxiInputPanel productBxiInputPanel;

	private com.jalratro.crosslink.assistant.client.BoxInputPanel boxInputPanel;

	private javax.swing.JCheckBox bxiAssisInputCheckBox;

	private javax.swing.JCheckBox checkBox;

	private com.borland.dbswing.JdbLabel priceLabel;

	private StorageDataSet bxiDataSet;

	private StorageDataSet stockDataSet;

	private StorageDataSet lookupDataSet;

	private StorageDataSet refDataSet;

	private StorageDataSet auxDataSet;

	private StorageDataSet docTypeDataSet;

	private StorageDataSet bufferDataSet;

	private StorageDataSet costDataSet;

	private StorageDataSet extraDataSet;

	private StorageDataSet extraDataSet2;

	private RecordSet receiveModeSet;

	private StorageDataSet extraDataSet4;

	private StorageDataSet extraDataSet3;

	private TdDataSet boxHeaderDataSet;

	private String productStockLimit;

	private String bxiStockLimit;

	private boolean productFreezeAtWrong;

	private boolean bxiFreezeAtWrong;

	private boolean boxFreezeAtWrong;

	private boolean bxiUnitColumnsVisible = false;

	private boolean freeProductBxiEnabled = true;

	private boolean bulkBxiEnabled = true;

	private String bxiDisplayMode = "";

	// 单据类型
	private String docClassCode;

	private String stockBillPrivilegeField = "";

	private java.math.BigDecimal ownerId = (java.math.BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private DeliverScanAction deliverScanAction = new DeliverScanAction();

	private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();

	private StartAcceptAction startAcceptAction = new StartAcceptAction();

	private StopAcceptAction stopAcceptAction = new StopAcceptAction();

	private AcceptAction acceptAction = new AcceptAction();

	private ReverseAcceptAction reverseAcceptAction = new ReverseAcceptAction();

	private ReceiveAction receiveAction = new ReceiveAction();

	private ReverseReceiveAction reverseReceiveAction = new ReverseReceiveAction();

	private StartStoreAction startStoreAction = new StartStoreAction();

	private StopStoreAction stopStoreAction = new StopStoreAction();

	private StoreAction storeAction = new StoreAction();

	private ReverseStoreAction reverseStoreAction = new ReverseStoreAction();

	private ReceivingReportListAction receivingReportListAction = new ReceivingReportListAction();

	private PutAwayNoteListAction putAwayNoteListAction = new PutAwayNoteListAction();

	private BoxListAction boxListAction = new BoxListAction();

	@Override
	protected void prepared(Object parameters) throws Exception {
		// 加载表数据

		Object[] ps = (Object[]) parameters;

		// Keep only the supported document types

		RecordSet docTypeRS = (RecordSet) ((RecordSet) ps[1]).clone();

		// Walks backwards so that deleting record i does not shift the indexes still to be
		// visited.
		for (int i = docTypeRS.recordCount() - 1; i >= 0; i--) {

			// This local shadows the docClassCode field; the field itself is never set here and is
			// what the column extenders below receive.
			String docClassCode = docTypeRS.getRecord(i).getField("CODE")
					.getString();

			if (!(docClassCode.equals("PUC")
					|| docClassCode.equals("PUO")
					|| docClassCode.equals("SRO")
					|| docClassCode.equals("SRC")
					|| docClassCode.equals("CPE")
					|| docClassCode.equals("IBC")
					|| docClassCode.equals("IBO")
					|| docClassCode.equals("IRC")
					|| docClassCode.equals("TFN")
					|| docClassCode.equals("ALO")
					|| docClassCode.equals("ARN")
					|| docClassCode.equals("MAV")
					|| docClassCode
							.equals("MRN")
					|| docClassCode
							.equals("MFO")
					|| docClassCode
							.equals("SAN")
					|| docClassCode.equals("STT")
					|| docClassCode
							.equals("ASN")
					|| docClassCode
					.equals("DAN")
					|| docClassCode
					.equals("RLB")
					|| docClassCode
					.equals("PEB")
					|| docClassCode
					.equals("GDN")
					|| docClassCode
					.equals("GRN")
					|| docClassCode
					.equals("RTI")
					|| docClassCode
					.equals("RTO")
					|| docClassCode
					.equals("RPS")
					|| docClassCode
					.equals("CDO")
					|| docClassCode
					.equals("CRO")
					)) {
				// A type not in the list above is removed from the cloned set only; the caller's
				// ps[1] keeps every type.
				docTypeRS.delete(i);
			}
		}

		DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) ps[0]);

		DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypeRS);

		// Load auxiliary data of GoodsReceiptNote

		DataSetHelper.loadFromRecordSet(refDataSet, (RecordSet) ps[2]);

		// Kept as a field as well as loaded into bufferDataSet, so the raw receive modes stay
		// available after loading.
		this.receiveModeSet = (RecordSet) ps[3];

		DataSetHelper.loadFromRecordSet(bufferDataSet, receiveModeSet);

		DataSetHelper.loadFromRecordSet(lookupDataSet, (RecordSet) ps[4]);

		DataSetHelper.loadFromRecordSet(stockDataSet, (RecordSet) ps[5]);

		RecordSet recordSet9 = (RecordSet) ps[9];
		DataSetHelper.loadFromRecordSet(costDataSet, recordSet9);

		RecordSet recordSet10 = (RecordSet) ps[10];
		DataSetHelper.loadFromRecordSet(extraDataSet4, recordSet10);

		RecordSet recordSet11 = (RecordSet) ps[11];
		DataSetHelper.loadFromRecordSet(extraDataSet, recordSet11);

		RecordSet recordSet12 = (RecordSet) ps[12];

		DataSetHelper.loadFromRecordSet(extraDataSet2, recordSet12);

		RecordSet recordSet13 = (RecordSet) ps[13];

		DataSetHelper.loadFromRecordSet(extraDataSet3, recordSet13);

		// Passed as a StringBuffer so the extender can append class-specific columns; the
		// resulting list then feeds the BOX header key columns below.
		StringBuffer productKeyColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;"
						+ "UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;"
						+ "MK_UNIT_PRICE;APP_PRICE;UNIT_COST");

		DocProductClassColumnsExtender.extend(docClassCode, this.detailDataSet,
				productKeyColumns, null);

		// Initialize Product List Table columns header
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Initialize BXI List Table columns header

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Load dataset for BOX input panel

		boxHeaderDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*="
								+ productKeyColumns.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

		boxHeaderDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S" });
		boxHeaderDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
		// ps[6], ps[7] and ps[8] supply the size values, their captions and the default size; the
		// same three are given to boxDataSet2, so both box views expand SPEC_NUM the same way.
		boxHeaderDataSet.setExpandedKeyValues((ArrayList) ps[6]);
		boxHeaderDataSet.setExpandedKeyCaptions((HashMap) ps[7]);
		boxHeaderDataSet.setExpandedKeyName("SPEC_NUM");
		boxHeaderDataSet.setDefaultExpandedKeyValue((Variant) ps[8]);

		bxiDataSet.getColumn("QTY").setReadOnly(
				!this.freeProductBxiEnabled);

		StringBuffer bxiKeyColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
						+ "SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;"
						+ "TAX_RATE;MK_UNIT_PRICE;APP_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

		DocProductClassColumnsExtender.extend(docClassCode, bxiDataSet,
				bxiKeyColumns, null);

		if (this.bulkBxiEnabled) {
			bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);

			this.productBxiInputPanel.setBulkBxiEnabled(true);
		}

		if (this.bxiDisplayMode.equalsIgnoreCase("N")
				|| this.bxiDisplayMode.equalsIgnoreCase("B")) {
			bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// The BXI detail stays visible unless free BXI entry is off and the display mode is "N"; a
		// hidden detail also drops the "#" flag from the QTY value column below.
		boolean bxiDetailVisible = this.freeProductBxiEnabled
				|| !this.bxiDisplayMode.equalsIgnoreCase("N");
		this.productBxiInputPanel
				.setBxiDetailVisible(bxiDetailVisible);

		boxDataSet2.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + bxiKeyColumns.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_"
						+ "NAME", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;BOX_VAL;EXPD_BOX;EXPD_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;EXPD_"
						+ "BOX_SUM;EXPD_BOX_QTY_SUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
		boxDataSet2
				.setValueColumns(new String[] { "QTY="
						+ (bxiDetailVisible ? "#" : "")
						+ "S" });
		boxDataSet2.setEnabledValueColumns(new String[] { "QTY" });
		boxDataSet2.setExpandedKeyValues((ArrayList) ps[6]);
		boxDataSet2.setExpandedKeyCaptions((HashMap) ps[7]);
		boxDataSet2.setExpandedKeyName("SPEC_NUM");
		boxDataSet2.setDefaultExpandedKeyValue((Variant) ps[8]);

		try {
			// Any exception while swapping calc listeners is swallowed, so boxDataSet2 may then
			// lack the box quantity and value calculations without any error shown.
			final com.borland.dx.dataset.CalcFieldsListener previousListener = boxDataSet2
					.getCalcFieldsListener();
			if (previousListener != null)
				boxDataSet2.removeCalcFieldsListener(previousListener);
			boxDataSet2
					.addCalcFieldsListener(new com.borland.dx.dataset.CalcFieldsListener() {
						public void calcFields(
								com.borland.dx.dataset.ReadRow readRow,
								com.borland.dx.dataset.DataRow dataRow,
								boolean canPost) {
							// The listener already installed on boxDataSet2 runs first, so its
							// calculated fields are set before BOX_QTY and BOX_VAL are derived. It
							// was removed above so it is not called twice.
							if (previousListener != null)
								previousListener
										.calcFields(readRow, dataRow, canPost);
							// BOX_QTY is box count times the row's total quantity across sizes
							// (QTY$SUM), and BOX_VAL is that times FNL_PRICE. Example: BOX 3,
							// QTY$SUM 12, FNL_PRICE 5 gives BOX_QTY 36 and BOX_VAL 180. A null BOX
							// nulls both values rather than leaving stale ones.
							if (!readRow.isNull("BOX")) {
								dataRow.setBigDecimal("BOX_QTY", readRow
										.getBigDecimal("BOX").multiply(
												dataRow.getBigDecimal("QTY$SUM")));
								dataRow.setBigDecimal("BOX_VAL", readRow
										.getBigDecimal("FNL_PRICE").multiply(
												dataRow.getBigDecimal("BOX_QTY")));
							} else {
								dataRow.setAssignedNull("BOX_QTY");
								dataRow.setAssignedNull("BOX_VAL");
							}
							// EXPD_BOX_QTY follows the same rule for the expected box count:
							// EXPD_BOX 2 with QTY$SUM 12 gives 24, and a null EXPD_BOX gives null.
							if (!readRow.isNull("EXPD_BOX"))
								dataRow.setBigDecimal("EXPD_BOX_QTY", readRow
										.getBigDecimal("EXPD_BOX").multiply(
												dataRow.getBigDecimal("QTY$SUM")));
							else
								dataRow.setAssignedNull("EXPD_BOX_QTY");
						}
					});
		} catch (Exception ex) {
		}

		boxSumLabel.setColumnName("BOX_SUM");
		boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");
		bxiTtlExpdBoxValue.setColumnName("EXPD_BOX_SUM");
		bxiTtlExpdQtyValue.setColumnName("EXPD_BOX_QTY_SUM");

		// Overrides the earlier freeProductBxiEnabled setting on QTY, so by the time prepared
		// returns the BXI quantity column is always editable.
		bxiDataSet.getColumn("QTY").setReadOnly(false);

		// Set column visibility according to view privileges

		boolean logisticsPriceViewControl = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
		boolean retailPriceViewControl = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));

		VariantHolder validated = new VariantHolder();

		// The logistics price check wins: when it hides prices, the retail branch is skipped,
		// since MK_UNIT_PRICE and MKV are already hidden here.
		if (logisticsPriceViewControl
				&& !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW",
						Global.UNKNOWN_ID, validated)) {
			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);

			// Detaching the bound widgets from their columns stops them showing the hidden totals,
			// which hiding the dataset columns alone does not cover.
			totalPriceField.setColumnName(null);
			priceLabel.setColumnName(null);
			detailValSumLabel.setColumnName(null);

			boxDataSet2.getColumn("UNIT_PRICE").setVisible(0);
			boxDataSet2.getColumn("DISC_RATE").setVisible(0);
			boxDataSet2.getColumn("FNL_PRICE").setVisible(0);
			boxDataSet2.getColumn("MK_UNIT_PRICE").setVisible(0);

		} else if (retailPriceViewControl
				&& !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW",
						Global.UNKNOWN_ID, validated)) {
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);

			boxDataSet2.getColumn("MK_UNIT_PRICE").setVisible(0);
		}

		boolean isMasterRecordInForeignCorp = false;

		// Only in mono mode is the search key read, by reflection, because getSearchKey is
		// declared on MasterDetailFrame. Element 0 is compared with this consumer's OWNER_ID; if
		// the call fails or the key is null, the record is treated as belonging to this owner.
		if (this.isMonoMode()) {
			try {
				Object searchKey = MasterDetailFrame.class.getDeclaredMethod(
						"getSearchKey").invoke(this);
				if (searchKey != null)
					isMasterRecordInForeignCorp = ((java.math.BigDecimal) ((Object[]) searchKey)[0])
							.compareTo(this.ownerId) != 0;

			} catch (Exception e) {
			}
		}

		boolean stockCostViewControl = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("DOC_STOCK_COST_VIEW_CONTROL"));

		// Costs are hidden either for a record of another owner or for a user who lacks the stock
		// cost view right while that control is on.
		if (isMasterRecordInForeignCorp
				|| (stockCostViewControl && !SysUserPaHelper.validate(null,
						"DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, validated))) {
			masterDataSet.getColumn("TTL_COST").setVisible(0);
			detailDataSet.getColumn("UNIT_COST").setVisible(0);
			detailDataSet.getColumn("COST").setVisible(0);

			totalCostField.setColumnName(null);
		}

		// Process 明细录入界面 spreadCheckBox
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			// doClick is used instead of setSelected so the box's action listeners run and the
			// panel actually opens; a box that starts selected would be toggled off instead.
			spreadCheckBox.doClick();
		}

		// Process 商品录入界面 detailAssisInputCheck
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			detailAssisInputCheck.doClick();
		}

		// Process bxiAssisInputCheckBox
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAssisInputCheckBox.doClick();
		}

		// Process checkBox
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
			checkBox.doClick();
		}

		// The warehouse and delivery unit privilege filters are added independently, so "CPD_UNIT
		// AND WAREHOUSE" puts both variables in place.
		if (stockBillPrivilegeField.equals("WAREHOUSE")
				|| stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
			dataSetFilterPanel.getVariables().put("PRIV_WAREH",
					"GOODS_RECEIPT_NOTE_VIEW");
		}

		dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_BUSINESS", "WH");

		dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_FISCAL", "SW");

		if (stockBillPrivilegeField.equals("CPD_UNIT")
				|| stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
			dataSetFilterPanel.getVariables().put("PRIV_DELIV_UNIT",
					"GOODS_RECEIPT_NOTE_VIEW");
		}

		// 处理库存额度控制

		this.productInputPanel.setStockLimit(this.productStockLimit);

		this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);

		// 处理品种冻结控制

		this.productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);

		this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);

		this.boxInputPanel.setFreezeAtWrong(this.boxFreezeAtWrong);

		// 处理SKUITEM单位字段列可见性问题

		if (!this.bxiUnitColumnsVisible) {
			boxDataSet2.getColumn("BXI_UNIT_CODE").setVisible(0);
			boxDataSet2.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// Check the user's privileges on this page

		VariantHolder privValue = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"GOODS_RECEIPT_NOTE_VIEW", Global.UNKNOWN_ID, privValue);
		canInsert = SysUserPaHelper.validate(null,
				"GOODS_RECEIPT_NOTE_ADD", Global.UNKNOWN_ID, privValue);
		canModify = SysUserPaHelper.validate(null,
				"GOODS_RECEIPT_NOTE_MODIFY", Global.UNKNOWN_ID, privValue);
		canDelete = SysUserPaHelper.validate(null,
				"GOODS_RECEIPT_NOTE_DELETE", Global.UNKNOWN_ID, privValue);
	}

	/**
	 * Checks the right against the record's delivery unit, its warehouse, or both depending on
	 * stockBillPrivilegeField; a null id is checked as Global.UNKNOWN_ID. For any other setting,
	 * passing either check is enough.
	 */
	private boolean checkUnitWarehousePrivilege(String privFunc,
			VariantHolder<String> param) {
		if (stockBillPrivilegeField.equals("CPD_UNIT")) {
			return SysUserPaHelper.validate(
					null,
					privFunc,
					masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DELIV_UNIT_ID"),
					param);
		} else if (stockBillPrivilegeField.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, privFunc,
					masterDataSet.isNull("WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("WAREH_ID"), param);
		} else if (stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
			if (SysUserPaHelper
					.validate(
							null,
							privFunc,
							masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_UNIT_ID"),
							param)
					&& SysUserPaHelper.validate(null, privFunc,
							masterDataSet.isNull("WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("WAREH_ID"),
							param))
				return true;
			return false;
		} else {
			if (SysUserPaHelper
					.validate(
							null,
							privFunc,
							masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_UNIT_ID"),
							param)
					|| SysUserPaHelper.validate(null, privFunc,
							masterDataSet.isNull("WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("WAREH_ID"),
							param))
				return true;
			return false;
		}
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no record and no new row being edited, every document-flow action is disabled and
		// the status labels are hidden. Nothing here re-enables them; that is left to other state
		// handling.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			stopAcceptAction.setEnabled(false);
			startAcceptAction.setEnabled(false);
			acceptAction.setEnabled(false);
			reverseAcceptAction.setEnabled(false);
			receiveAction.setEnabled(false);
			reverseReceiveAction.setEnabled(false);
			stopStoreAction.setEnabled(false);
			startStoreAction.setEnabled(false);
			storeAction.setEnabled(false);
			reverseStoreAction.setEnabled(false);
			cancelledLabel.setVisible(false);
			hintLabel.setVisible(false);
			receivingReportListAction.setEnabled(false);
			putAwayNoteListAction.setEnabled(false);
			boxListAction.setEnabled(false);
			deliverScanAction.setEnabled(false);
		}

		// The FISCAL schema is view-only here: new documents and all assisted-input toggles are
		// disabled, and they are re-enabled when leaving it.
		if (dataSetFilterPanel.getSchema() != null
				&& dataSetFilterPanel.getSchema().equals("FISCAL")) {
			newAction.setEnabled(false);
			detailAssisInputCheck.setEnabled(false);
			bxiAssisInputCheckBox.setEnabled(false);
			checkBox.setEnabled(false);
		} else {
			detailAssisInputCheck.setEnabled(true);
			bxiAssisInputCheckBox.setEnabled(true);
			checkBox.setEnabled(true);
		}
	}

	
}
