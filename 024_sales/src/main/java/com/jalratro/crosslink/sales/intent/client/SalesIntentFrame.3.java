package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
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

public class SalesIntentFrame extends MasterDetailFrame {
	private boolean productFreezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean auxFlag7 = true;
	private boolean auxFlag9 = false;
	private boolean auxFlag12 = false;
	private boolean canTurnToPurchase = false;

	private boolean qtyEditable = true;

	private JCheckBox spreadCheckBox;
	private JCheckBox assistInputCheckBox;
	private JCheckBox autoCheckBox;

	private JLabel cancelLabel;
	private JLabel suspendLabel;
	private JLabel auxLabel4;
	private JLabel auxLabel23;
	private JLabel auxLabel35;

	private JdbTextField numberTextField;
	private JdbTextField auxTextField5;
	private JdbTextField auxTextField7;

	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;

	private JdbLabel infoLabel;
	private JdbLabel auxDataLabel5;
	private JdbLabel auxDataLabel7;
	private JdbLabel boxSumLabel;
	private JdbLabel boxValSumLabel;

	private JdbTable bxiTable;

	private TdDataSet detailTdDataSet;
	private TdDataSet bxiTdDataSet;

	private StorageDataSet auxDataSet1;
	private StorageDataSet auxDataSet2;
	private StorageDataSet auxDataSet3;
	private StorageDataSet auxDataSet4;
	private StorageDataSet auxDataSet5;
	private StorageDataSet auxDataSet6;
	private StorageDataSet auxDataSet7;
	private StorageDataSet auxDataSet8;
	private StorageDataSet auxDataSet9;
	private StorageDataSet auxDataSet10;
	private StorageDataSet auxDataSet11;
	private StorageDataSet auxDataSet12;

	private String auxText1 = "";
	private String auxText3;
	private String auxText4;
	private String auxText5 = null;
	private String auxText6 = null;
	private String auxText11 = "";
	private String auxText12;

	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private TurnToPurchaseAction turnToPurchaseAction = new TurnToPurchaseAction();

	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

	/**
	 * Unpacks the prepare parameters by fixed position: 0-5 and 10-14 fill the lookup data sets,
	 * and 7, 8 and 9 set up the spec expansion for both the detail and the box-item grids.
	 */
	protected void prepared(Object param) {
		Object[] params = (Object[]) param;
		DataSetHelper.loadFromRecordSet(auxDataSet4, (RecordSet) params[0]);
		DataSetHelper.loadFromRecordSet(auxDataSet3, (RecordSet) params[1]);
		DataSetHelper.loadFromRecordSet(auxDataSet6, (RecordSet) params[2]);
		DataSetHelper.loadFromRecordSet(auxDataSet5, (RecordSet) params[3]);
		DataSetHelper.loadFromRecordSet(auxDataSet2, (RecordSet) params[4]);
		DataSetHelper.loadFromRecordSet(auxDataSet1, (RecordSet) params[5]);
		DataSetHelper.loadFromRecordSet(auxDataSet9, (RecordSet) params[10]);
		DataSetHelper.loadFromRecordSet(auxDataSet7, (RecordSet) params[11]);
		DataSetHelper.loadFromRecordSet(auxDataSet12, (RecordSet) params[12]);
		DataSetHelper.loadFromRecordSet(auxDataSet11, (RecordSet) params[13]);
		DataSetHelper.loadFromRecordSet(auxDataSet10, (RecordSet) params[14]);

		// Product-class columns carried as key columns of the detail grid. The extender may append
		// further columns to this buffer, so the extended text is what goes into the key spec
		// below.
		StringBuffer keyColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(auxText12, detailDataSet, keyColumns, null);

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Rows that share these keys are folded into one grid row, with SPEC_NUM expanded into
		// columns. The product-class key uses the extended column list built above.
		detailTdDataSet.setKeyColumns(
				new String[] { "PROD_CLS_CODE:*=" + keyColumns.toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "TAX=S", "MKV=S" });
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
		detailTdDataSet.setExpandedKeyValues((ArrayList) params[7]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) params[8]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) params[9]);

		auxDataSet8.getColumn("QTY").setReadOnly(!qtyEditable);

		// The box-item grid uses the same product key list plus the box-item unit columns. Those
		// unit columns are hidden further down when auxFlag9 is false.
		keyColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(auxText12, auxDataSet8, keyColumns, null);

		if (auxFlag7) {
			auxDataSet8.getColumn("BLK_SPEC_NUM").setVisible(1);
			auxDataSet8.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}
		if (auxText1.equalsIgnoreCase("N") || auxText1.equalsIgnoreCase("B"))
			auxDataSet8.getColumn("SAT_NAME").setVisible(1);

		// True unless quantity is not editable and auxText1 is "N". It both adds the "#" flag to
		// the box-item QTY value spec and controls whether the box-item detail is shown in the
		// input panel.
		boolean auxFlag14 = qtyEditable || !auxText1.equalsIgnoreCase("N");

		bxiTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + keyColumns.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
		bxiTdDataSet.setValueColumns(new String[] { "QTY=" + (auxFlag14 ? "#" : "") + "S" });
		bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		bxiTdDataSet.setExpandedKeyValues((ArrayList) params[7]);
		bxiTdDataSet.setExpandedKeyCaptions((HashMap) params[8]);
		bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
		bxiTdDataSet.setDefaultExpandedKeyValue((Variant) params[9]);

		try {
			// Wrap the existing listener so the box quantity and value are calculated after it
			final CalcFieldsListener previousListener = bxiTdDataSet.getCalcFieldsListener();
			if (previousListener != null)
				bxiTdDataSet.removeCalcFieldsListener(previousListener);
			bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				// The box figures are derived from the row's QTY$SUM. For example, BOX 3 and
				// QTY$SUM 12 give BOX_QTY 36; at FNL_PRICE 5, BOX_VAL is 180.
				public void calcFields(ReadRow detailDataSet, DataRow bxiDataSet, boolean complete) {
					if (previousListener != null)
						previousListener.calcFields(detailDataSet, bxiDataSet, complete);

					// Without a box count, both derived box columns are set to null rather than
					// zero.
					if (detailDataSet.isNull("BOX")) {
						bxiDataSet.setAssignedNull("BOX_QTY");
						bxiDataSet.setAssignedNull("BOX_VAL");
					} else {
						bxiDataSet.setBigDecimal("BOX_QTY",
								detailDataSet.getBigDecimal("BOX").multiply(bxiDataSet.getBigDecimal("QTY$SUM")));
						bxiDataSet.setBigDecimal("BOX_VAL",
								detailDataSet.getBigDecimal("FNL_PRICE").multiply(bxiDataSet.getBigDecimal("BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}
		boxSumLabel.setColumnName("BOX_SUM");
		auxDataLabel7.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");

		auxDataSet8.getColumn("QTY").setReadOnly(false);

		suspendLabel.setVisible(false);
		cancelLabel.setVisible(false);

		// Prices are hidden only when the control parameter is on and the user lacks
		// DOC_SALES_PRICE_VIEW. With the parameter off, everyone sees prices.
		boolean valid = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_SALES_PRICE_VIEW_CONTROL"));
		VariantHolder holder = new VariantHolder();
		if (valid && !SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW", Global.UNKNOWN_ID, holder)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);
			detailDataSet.getColumn("TAX_RATE").setVisible(0);
			detailDataSet.getColumn("TAX").setVisible(0);
			auxLabel4.setVisible(false);
			infoLabel.setVisible(false);

			bxiTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiTdDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiTdDataSet.getColumn("FNL_PRICE").setVisible(0);
			bxiTdDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);
			auxLabel23.setVisible(false);
			auxDataLabel5.setVisible(false);

			// Unbinding these fields keeps price-related totals from being displayed, since hiding
			// the columns alone does not affect bound text fields.
			auxTextField7.setColumnName(null);
			numberTextField.setColumnName(null);
			auxTextField5.setColumnName(null);
		}

		// doClick fires the checkbox's action just as a user click would, so the linked panels are
		// shown through their normal handlers.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
			spreadCheckBox.doClick();
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
			assistInputCheckBox.doClick();
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
			autoCheckBox.doClick();
		productBxiInputPanel.setBxiDetailVisible(auxFlag14);
		productInputPanel.setStockLimit(auxText3);
		productBxiInputPanel.setStockLimit(auxText4);
		productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

		if (!auxFlag9) {
			bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}

		if (auxFlag12)
			detailDataSet.getColumn("TAX").setEditable(true);

		// Only the vendee-based scopes pass SALES_INTENT_VIEW as a filter privilege. Every other
		// scope sets the variable to null.
		dataSetFilterPanel.getVariables().put("PRIV_SALES_INTENT", auxText11.equals("VENDEE")
				|| auxText11.equals("VENDEE AND WAREHOUSE") ? "SALES_INTENT_VIEW" : null);
	}

	/**
	 * One holder is shared across the checks and is overwritten by each validate call.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SALES_INTENT_VIEW", Global.UNKNOWN_ID, holder);
		canInsert = SysUserPaHelper.validate(null, "SALES_INTENT_ADD", Global.UNKNOWN_ID, holder);
		canModify = SysUserPaHelper.validate(null, "SALES_INTENT_MODIFY", Global.UNKNOWN_ID, holder);
		canDelete = SysUserPaHelper.validate(null, "SALES_INTENT_DELETE", Global.UNKNOWN_ID, holder);
		canTurnToPurchase = SysUserPaHelper.validate(null, "PURCHASE_INTENT_ADD", Global.UNKNOWN_ID, holder);
	}

	/**
	 * Checks priv against the scope object selected by auxText11. "VENDEE" uses the vendee,
	 * "WAREHOUSE" the delivery warehouse, "VENDEE AND WAREHOUSE" needs both, and any other value
	 * accepts either. A null id is checked as Global.UNKNOWN_ID.
	 */
	private boolean checkScopePrivilege(String priv, VariantHolder<String> holder) {
		if (auxText11.equals("VENDEE")) {
			return SysUserPaHelper.validate(null, priv,
					masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"),
					holder);
		} else if (auxText11.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, priv,
					masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
					holder);
		} else if (auxText11.equals("VENDEE AND WAREHOUSE")) {
			if (SysUserPaHelper.validate(null, priv,
					masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"),
					holder)
					&& SysUserPaHelper.validate(null, priv,
							masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
							holder)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (SysUserPaHelper.validate(null, priv,
					masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"),
					holder)
					|| SysUserPaHelper.validate(null, priv,
							masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
							holder)) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no current row and no row being inserted, none of the document actions has a
		// target, so all of them are disabled.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			turnToPurchaseAction.setEnabled(false);
		}
	}

	@Override
	protected void showDetailStatus() {
		// Once box-item entry is enabled on the master, the plain detail grid becomes read-only.
		// This is recorded before super.showDetailStatus, which applies detailEditables.
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

		detailEditables.put(detailDataSet, !bxiEnabled);
		super.showDetailStatus();

		boolean auxFlag13;
		// Importing is possible only while a new detail row could be added and both auxText5 and
		// auxText6 are non-empty.
		auxFlag13 = detailNewAction.isEnabled() && auxText5 != null && auxText5.length() > 0 && auxText6 != null
				&& auxText6.length() > 0;
		detailImportFromDcAction.setEnabled(!auxFlag13);
		detailImportFromDcAction.setEnabled(auxFlag13);
	}

	@Override
	protected boolean canModifyRow() {
		// Editing is allowed only while PROGRESS is "PG" and the document is neither suspended nor
		// cancelled.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		}

		return false;
	}

	/**
	 * Deleting also allows PROGRESS "CN", which editing does not, under the same suspended and
	 * cancelled restrictions.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if ((progress.equals("PG") || progress.equals("CN"))
				&& !suspended && !cancelled) {
			return true;
		}

		return false;
	}

}
