package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {

	private JdbLabel detailTtlMkvValue;
	private JLabel detailTtlMkvLabel;
	private JdbLabel detailTtlTaxValue;
	private JLabel detailTtlTaxLabel;
	private JdbLabel detailTtlValValue;
	private JLabel detailTtlValLabel;
	private JdbTextField rcvMkvField;
	private JdbTextField rcvTaxField;
	private JdbTextField rcvValField;
	private JdbTextField delivMkvField;
	private JdbTextField delivTaxField;
	private JdbTextField delivValField;
	private JdbTextField ttlMkvField;
	private JdbTextField ttlTaxField;
	private JdbTextField ttlValField;
	private JPanel actionPanel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox detailCheckBox;
	private JCheckBox productInputCheckBox;
	private JCheckBox productBxiInputCheckBox;
	private JdbTable bxiJdbTable;
	private JdbLabel boxSumLabel;
	private JdbLabel footerTtlValValue;
	private JLabel footerLabel;
	private StorageDataSet bxiDataSet;
	private StorageDataSet lineDataSetStore;
	private StorageDataSet classDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet productDataSet;
	private StorageDataSet delivMthdCodeSet;
	private StorageDataSet editionCodeSet;
	private StorageDataSet bxiDataSet2;
	private TdDataSet detailTdDataSet;
	private TdDataSet lineDataSet;
	private StorageDataSet docDataSet;
	private StorageDataSet logDataSet;
	private CaInfoPanel caInfoPanel;
	private JdbLabel boxQtySumLabel;
	private JLabel boxCaptionLabel;
	private JdbLabel boxValSumLabel;
	private String delivUnitMode;
	private String rcvUnitMode;
	private boolean freezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean bxiUnitVisible = false;
	private boolean qtyEditable = true;
	private boolean bulkBxiEnabled = true;
	private String filterText = "";
	private String docId;
	private String productStockLimit;
	private String bxiStockLimit;
	private boolean caReversed = false;
	private String lineFilter = "";
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
	PucDocGenerateAction pucDocGenerateAction = new PucDocGenerateAction();

	protected void prepared(Object data) {
		// Indexes of the prepared array are fixed: 0 products, 1 colors, 2 delivery methods, 3
		// documents, 4 classes, 5 line store, 6 and 7 expanded spec keys and captions, 8 default
		// spec key, 9 editions, 10 log, 11 second box data set. The detail and line tables share 6
		// to 8, so both expand the same spec columns.
		Object dataArray[] = (Object[]) data;
		DataSetHelper.loadFromRecordSet(productDataSet,
				(RecordSet) dataArray[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
				(RecordSet) dataArray[1]);
		DataSetHelper.loadFromRecordSet(delivMthdCodeSet,
				(RecordSet) dataArray[2]);
		DataSetHelper.loadFromRecordSet(docDataSet, (RecordSet) dataArray[3]);
		DataSetHelper.loadFromRecordSet(classDataSet,
				(RecordSet) dataArray[4]);
		DataSetHelper.loadFromRecordSet(lineDataSetStore,
				(RecordSet) dataArray[5]);
		DataSetHelper.loadFromRecordSet(editionCodeSet,
				(RecordSet) dataArray[9]);
		DataSetHelper.loadFromRecordSet(logDataSet,
				(RecordSet) dataArray[10]);
		DataSetHelper.loadFromRecordSet(bxiDataSet2,
				(RecordSet) dataArray[11]);
		
		// Columns copied from the product class key into each detail row; the same list is passed
		// to the extender so any extra class columns it appends are also carried by the key.
		StringBuffer exProdClsIdListBuf = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(docId, detailDataSet,
				exProdClsIdListBuf, null);
		// Group the quantity columns by spec group in the table headers
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		bxiJdbTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiJdbTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		bxiJdbTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiJdbTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		detailTdDataSet
				.setKeyColumns(
						new String[] {"PROD_CLS_CODE:*=" +exProdClsIdListBuf.toString(),
								"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
								"EDITION:#*=EDITION_DESC",
                                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
								"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
				"TAX=S", "MKV=S", "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S",
				"DELIV_MKV=S", "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S",
				"RCV_MKV=S", });
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL",
				"TAX", "MKV" });
		detailTdDataSet
				.setExpandedKeyValues((ArrayList) dataArray[6]);
		detailTdDataSet
				.setExpandedKeyCaptions((HashMap) dataArray[7]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		bxiDataSet.getColumn("QTY").setReadOnly(!qtyEditable);

		// Line rows also carry the box unit code and name, which the unit visibility switch
		// further down hides by column name.
		StringBuffer exProdClsIdListBxiBuf = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE"
						+ ";BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(docId, bxiDataSet,
				exProdClsIdListBxiBuf, null);	

		if (bulkBxiEnabled) {
			bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		if (filterText.equalsIgnoreCase("N")
				|| filterText.equalsIgnoreCase("B")) {
			bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		
		// Box detail stays shown unless quantity is not editable and the filter text is N; the
		// flag also decides whether the line QTY value column gets the # marker.
		boolean bxiDetailVisible = qtyEditable
				|| !filterText.equalsIgnoreCase("N");
		
		lineDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*="
								+ exProdClsIdListBxiBuf.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
						"*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;"
								+ "BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
		lineDataSet.setValueColumns(new String[] { "QTY="
				+ (bxiDetailVisible ? "#" : "") + "S" });
		lineDataSet.setEnabledValueColumns(new String[] { "QTY" });
		lineDataSet.setExpandedKeyValues((ArrayList) dataArray[6]);
		lineDataSet
				.setExpandedKeyCaptions((HashMap) dataArray[7]);
        lineDataSet.setExpandedKeyName("SPEC_NUM");
        lineDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

		try {
			// Only one calc listener is held by the data set, so the existing one is taken out and
			// called first from the new one; adding without removing would replace it and drop its
			// computed fields.
			final CalcFieldsListener oldListener = lineDataSet
					.getCalcFieldsListener();

			if (oldListener != null) {
				lineDataSet.removeCalcFieldsListener(oldListener);
			}

			// Chain the previous listener, then derive the box quantities and values
			lineDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				// Derives box quantity and value per line; delivery and receipt use the same rule.
				// With BOX 3, QTY$SUM 12 and FNL_PRICE 5, BOX_QTY is 36 and BOX_VAL 180. A null
				// box count nulls both derived fields instead of treating it as zero.
				public void calcFields(ReadRow r1, DataRow r2, boolean post) {
					if (oldListener != null) {
						oldListener.calcFields(r1, r2, post);
					}

					if (r1.isNull("BOX")) {
						r2.setAssignedNull("BOX_QTY");
						r2.setAssignedNull("BOX_VAL");
					} else {
						// QTY$SUM is read from r2, the row being calculated, so it must be set
						// before this point, by the chained listener or the data set itself;
						// reading it from r1 would not see this pass's value.
						r2.setBigDecimal("BOX_QTY", r1.getBigDecimal("BOX")
								.multiply(r2.getBigDecimal("QTY$SUM")));
						r2.setBigDecimal("BOX_VAL",
								r1.getBigDecimal("FNL_PRICE").multiply(
										r2.getBigDecimal("BOX_QTY")));
					}

					if (r1.isNull("DELIV_BOX")) {
						r2.setAssignedNull("DELIV_BOX_QTY");
						r2.setAssignedNull("DELIV_BOX_VAL");
					} else {
						r2.setBigDecimal("DELIV_BOX_QTY", r1.getBigDecimal(
								"DELIV_BOX").multiply(
								r2.getBigDecimal("QTY$SUM")));
						r2.setBigDecimal("DELIV_BOX_VAL", r1.getBigDecimal(
								"FNL_PRICE").multiply(
								r2.getBigDecimal("DELIV_BOX_QTY")));
					}

					if (r1.isNull("RCV_BOX")) {
						r2.setAssignedNull("RCV_BOX_QTY");
						r2.setAssignedNull("RCV_BOX_VAL");
					} else {
						r2.setBigDecimal("RCV_BOX_QTY", r1.getBigDecimal(
								"RCV_BOX").multiply(
								r2.getBigDecimal("QTY$SUM")));
						r2.setBigDecimal("RCV_BOX_VAL", r1.getBigDecimal(
								"FNL_PRICE").multiply(
								r2.getBigDecimal("RCV_BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {

		}

		boxSumLabel.setColumnName("BOX_SUM");
		boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");

		// This runs after the read-only setting from qtyEditable above, so the box QTY column
		// always ends up editable here.
		bxiDataSet.getColumn("QTY").setReadOnly(false);

		suspendedLabel.setVisible(false);

		cancelledLabel.setVisible(false);

		// Price columns are hidden only when the system parameter turns control on and the user
		// fails the price view check; with the parameter off everyone sees prices.
		boolean purchasePriceViewControl = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_PURCHASE_PRICE_VIEW_CONTROL"));

		VariantHolder<String> rowIdHolder = new VariantHolder<String>();

		// Hide all price related columns and fields from users without the price view privilege
		if ((purchasePriceViewControl)
				&& !SysUserPaHelper
						.validate(null, "DOC_PURCHASE_PRICE_VIEW",
								Global.UNKNOWN_ID, rowIdHolder)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);

			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);
			detailDataSet.getColumn("TAX").setVisible(0);
			detailDataSet.getColumn("TAX_RATE").setVisible(0);

			detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			detailDataSet.getColumn("DELIV_TAX").setVisible(0);
			detailDataSet.getColumn("DELIV_MKV").setVisible(0);
			detailDataSet.getColumn("RCV_VAL").setVisible(0);
			detailDataSet.getColumn("RCV_TAX").setVisible(0);
			detailDataSet.getColumn("RCV_MKV").setVisible(0);

			detailTtlValLabel.setVisible(false);
			detailTtlValValue.setVisible(false);
			detailTtlTaxLabel.setVisible(false);
			detailTtlTaxValue.setVisible(false);

			detailTtlMkvLabel.setVisible(false);			
			detailTtlMkvValue.setVisible(false);

			lineDataSet.getColumn("UNIT_PRICE").setVisible(0);
			lineDataSet.getColumn("DISC_RATE").setVisible(0);
			lineDataSet.getColumn("FNL_PRICE").setVisible(0);
			lineDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_TAX").setVisible(0);

			footerLabel.setVisible(false);
			footerTtlValValue.setVisible(false);

			// Unbinding the total fields keeps the values out of the text fields, not just hidden
			// from view.
			ttlValField.setColumnName(null);
			ttlTaxField.setColumnName(null);
			ttlMkvField.setColumnName(null);

			delivValField.setColumnName(null);
			delivTaxField.setColumnName(null);
			delivMkvField.setColumnName(null);

			rcvValField.setColumnName(null);
			rcvTaxField.setColumnName(null);
			rcvMkvField.setColumnName(null);
		}

		// doClick fires the check boxes' own handlers, so the default panels open the same way as
		// a user click; each box is clicked once, so it must start unchecked for the default to
		// mean shown.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			detailCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			productInputCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			productBxiInputCheckBox.doClick();
		}

		productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

		productInputPanel.setStockLimit(productStockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);

		productInputPanel.setFreezeAtWrong(freezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

		if (!bxiUnitVisible) {
			lineDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			lineDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}

		caInfoPanel.setReversed(caReversed);

		// The VENDER and WAREHOUSE privilege variables are set only for the line filter values
		// that name them; otherwise null is stored so the filter panel skips that restriction.
		dataSetFilterPanel.getVariables().put(
				"PRIV_VENDER",
				lineFilter.equals("VENDER")
						|| lineFilter.equals("VENDER AND WAREHOUSE") ? "PURCHASE_ORDER_VIEW"
						: null);
		dataSetFilterPanel.getVariables().put(
				"PRIV_RCV_WAREH",
				lineFilter.equals("WAREHOUSE")
						|| lineFilter.equals("VENDER AND WAREHOUSE") ? "PURCHASE_ORDER_VIEW"
						: null);
		dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", rcvUnitMode);
		dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
				delivUnitMode);
	}


	/**
	 * For box-enabled orders the detail rows are rebuilt from the line rows before saving, so the
	 * saved detail always matches the box lines.
	 */
	protected boolean beforeSave() {
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean originalBxiEnabled = true;

			// Status bit 2 marks an existing row; a new row has no original, so it is treated as
			// if boxes were already on.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow originalRow = new DataRow(masterDataSet);
				masterDataSet.getOriginalRow(masterDataSet, originalRow);

				originalBxiEnabled = BoolStr.getBoolean(originalRow
						.getString("BXI_ENABLED"));
			}

			// If boxes were on before, reset discards unsaved detail edits and the line delta is
			// merged onto the stored rows. If boxes were just switched on, all detail rows are
			// deleted so the line data replaces them rather than being added on top.
			if (originalBxiEnabled) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}	

			// Line QTY times BOX is merged into detail QTY, matched on class, color, spec and
			// edition; PROD_ID and PROD_CODE are copied across.
			DataSetHelper
					.mergeTdDeltaToDataSet(lineDataSet, new String[] { "QTY" },
							new String[] { "BOX" }, detailDataSet,
							new String[] { "PROD_CLS_ID", "COLOR_ID",
									"SPEC_ID", "EDITION" },
							new String[] { "PROD_ID", "PROD_CODE" },
							new String[] { "QTY" });
		}

		return true;

	}

	protected void checkPrivileges() throws Exception {
		VariantHolder<String> rowIdHolder = new VariantHolder<String>();

		canView = SysUserPaHelper.validate(null, "PURCHASE_ORDER_VIEW",
				Global.UNKNOWN_ID, rowIdHolder);
		canInsert = SysUserPaHelper.validate(null, "PURCHASE_ORDER_ADD",
				Global.UNKNOWN_ID, rowIdHolder);
		canModify = SysUserPaHelper.validate(null, "PURCHASE_ORDER_MODIFY",
				Global.UNKNOWN_ID, rowIdHolder);
		canDelete = SysUserPaHelper.validate(null, "PURCHASE_ORDER_DELETE",
				Global.UNKNOWN_ID, rowIdHolder);
	}

	/**
	 * Row privilege follows the line filter: vendor only, warehouse only, both required, or by
	 * default either one. A null vendor or warehouse id is checked as Global.UNKNOWN_ID.
	 */
	private boolean validateRowPrivilege(String privilegeGroup,
			VariantHolder<String> rowIdHolder) {
		if (lineFilter.equals("VENDER")) {
			return SysUserPaHelper.validate(null, privilegeGroup,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					rowIdHolder);
		} else if (lineFilter.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, privilegeGroup,
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
					rowIdHolder);
		} else if (lineFilter.equals("VENDER AND WAREHOUSE")) {
			return SysUserPaHelper.validate(null, privilegeGroup,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					rowIdHolder)
					&& SysUserPaHelper
							.validate(
									null,
									privilegeGroup,
									masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
											: masterDataSet
													.getBigDecimal("RCV_WAREH_ID"),
									rowIdHolder);
		} else {
			return SysUserPaHelper.validate(null, privilegeGroup,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					rowIdHolder)
					|| SysUserPaHelper
							.validate(
									null,
									privilegeGroup,
									masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
											: masterDataSet
													.getBigDecimal("RCV_WAREH_ID"),
									rowIdHolder);
		}
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no row and no new row in progress, every document action is disabled; the base
		// class status update has already run.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);

			completeReceiveAction.setEnabled(false);
			restartReceiveAction.setEnabled(false);
			pucDocGenerateAction.setEnabled(false);
		}
	}

	@Override
	protected boolean canModifyRow() {
		// PROGRESS must be non-null here, since equals is called on it. Only a row in progress PG
		// that is neither suspended nor cancelled may be modified.
		String progressStr = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (!progressStr.equals("PG") || isSuspended || isCancelled) {
			return false;
		} else {
			return true;
		}
	}
}
