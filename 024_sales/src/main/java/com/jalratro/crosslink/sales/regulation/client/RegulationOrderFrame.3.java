package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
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
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationOrderFrame extends MasterDetailFrame {

	private JPanel buttonPanel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private ProductInputPanel productInputPanel;
	private JCheckBox byClassCheck;
	private JCheckBox assisInputCheckBox;
	private JdbTable bxiTable;
	private JdbLabel amountValueLabel;
	private JLabel statusLabel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox bxiEnabledCheckBox;
	private JdbLabel boxQtySumLabel;
	private StorageDataSet lineDataSet2;
	private StorageDataSet lotDataSet;
	private StorageDataSet lineDataSet;
	private StorageDataSet modelDataSet;
	private StorageDataSet headerDataSet;
	private StorageDataSet rgoTypeDataSet;
	private StorageDataSet attachDataSet;
	private StorageDataSet codeDataSet;
	private TdDataSet bxiSelectionDataSet;
	private TdDataSet bxiDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet extraDataSet;

	private String cachedBxiCode = null;
	private String cachedProdCode = null;

	private boolean cancelled;
	private boolean bxiFreezeAtWrong;
	private boolean bxiUnitVisible = false;
	private boolean autoCalc = true;
	private boolean bulkBxiAllowed = true;
	private String orderType = "";
	private boolean changed = false;
	private String docProductClassFormula;
	private String portCode;
	private String bxiStockLimit;
	private String dataPrivilegeField;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RegulationOrderFrame.RedoAction redoAction = new RegulationOrderFrame.RedoAction();
	private RegulationOrderFrame.CheckAction checkAction = new RegulationOrderFrame.CheckAction();
	private RegulationOrderFrame.UncheckAction uncheckAction = new RegulationOrderFrame.UncheckAction();
    private RegulationOrderFrame.ReverseTransitAction reverseTransitAction = new RegulationOrderFrame.ReverseTransitAction();
	private RegulationOrderFrame.SuspendAction suspendAction = new RegulationOrderFrame.SuspendAction();
	private RegulationOrderFrame.ResumeAction resumeAction = new RegulationOrderFrame.ResumeAction();
	private RegulationOrderFrame.AbolishAction abolishAction = new RegulationOrderFrame.AbolishAction();
	private RegulationOrderFrame.SrcDocGenerateAction srcDocGenerateAction = new RegulationOrderFrame.SrcDocGenerateAction();
	private RegulationOrderFrame.BxiNewAction bxiNewAction = new RegulationOrderFrame.BxiNewAction();
	private RegulationOrderFrame.DetailImportFromDcAction detailImportFromDcAction = new RegulationOrderFrame.DetailImportFromDcAction();

	protected void prepared(Object result) {

		// The result array is indexed by position: 0 header, 1 model, 2 regulation types, 3 lines,
		// 4 lots, 5 attachments, 6-8 expanded spec keys, captions and default, 9 editions, 10
		// codes, 11 extra data. The server must keep this order.
		Object[] resultS = (Object[]) result;
		DataSetHelper.loadFromRecordSet(this.headerDataSet,
				(RecordSet) resultS[0]);
		DataSetHelper.loadFromRecordSet(this.modelDataSet,
				(RecordSet) resultS[1]);
		DataSetHelper.loadFromRecordSet(this.rgoTypeDataSet,
				(RecordSet) resultS[2]);
		DataSetHelper.loadFromRecordSet(this.lineDataSet, (RecordSet) resultS[3]);
		DataSetHelper.loadFromRecordSet(this.lotDataSet, (RecordSet) resultS[4]);
		DataSetHelper
				.loadFromRecordSet(this.attachDataSet, (RecordSet) resultS[5]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet,
				(RecordSet) resultS[9]);
		DataSetHelper.loadFromRecordSet(this.extraDataSet,
				(RecordSet) resultS[11]);
		DataSetHelper.loadFromRecordSet(this.codeDataSet,
				(RecordSet) resultS[10]);
		// Add one blank CODE row so the code list always offers an empty choice, even when the
		// server sends no codes.
		codeDataSet.insertRow(false);
		codeDataSet.setString("CODE", "");
		codeDataSet.post();
		// Keep only the blank code and "RGA".
		for (int i = 0; i < codeDataSet.rowCount(); i++) {
			this.codeDataSet.goToRow(i);
			String code = codeDataSet.getString("CODE");
			if ((code.trim().length() > 0) && (!code.equals("RGA"))) {
				codeDataSet.deleteRow();
				codeDataSet.post();
				i = i - 1;
			}
		}
		this.detailTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.detailTable
				.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		this.bxiTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.bxiTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.bxiTable
				.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// The key column list is extended in place by the product class formula before it is used
		// in the "PROD_CLS_CODE" key spec below.
		StringBuffer keyColumnList = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;PU_UNIT_PRICE;PU_DISC_RATE;PU_FNL_PRICE;PU_TAX_RATE;PU_MK_UNIT_PRICE;SL_UNIT_PRICE;SL_DISC_RATE;SL_FNL_PRICE;SL_TAX_RATE;SL_MK_UNIT_PRICE;SL_RTNA_RATE");
		DocProductClassColumnsExtender.extend(this.docProductClassFormula,
				this.detailDataSet, keyColumnList, null);
		this.bxiSelectionDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + keyColumnList.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		this.bxiSelectionDataSet.setValueColumns(new String[] { "QTY=#S",
				"SL_VAL=S", "SL_TAX=S", "SL_MKV=S", "PU_VAL=S", "PU_TAX=S",
				"PU_MKV=S", "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S",
				"DELIV_MKV=S", "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S",
				"RCV_MKV=S" });
		this.bxiSelectionDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// Both selection sets share the same expanded SPEC_NUM keys, captions and default from
		// elements 6-8, so their spec columns line up.
		this.bxiSelectionDataSet
				.setExpandedKeyValues((ArrayList) resultS[6]);
		this.bxiSelectionDataSet
				.setExpandedKeyCaptions((HashMap) resultS[7]);
		this.bxiSelectionDataSet.setExpandedKeyName("SPEC_NUM");
		this.bxiSelectionDataSet.setDefaultExpandedKeyValue((Variant) resultS[8]);

		 this.lineDataSet2.getColumn("QTY").setReadOnly(!this.autoCalc);
		// This list also carries value, tax and box unit columns, which the box-entry grid groups
		// by product class.
		keyColumnList = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;PU_UNIT_PRICE;PU_DISC_RATE;PU_FNL_PRICE;PU_TAX_RATE;PU_MK_UNIT_PRICE;PU_VAL;PU_TAX;SL_UNIT_PRICE;SL_DISC_RATE;SL_FNL_PRICE;SL_TAX_RATE;SL_MK_UNIT_PRICE;SL_VAL;SL_TAX;SL_RTNA_RATE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(this.docProductClassFormula,
				this.lineDataSet2, keyColumnList, null);
		if (this.bulkBxiAllowed) {
			this.lineDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
			this.lineDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);

			this.productBxiInputPanel.setBulkBxiEnabled(true);

		}
		if ((this.orderType.equalsIgnoreCase("N")) ||
				(this.orderType.equalsIgnoreCase("B"))) {
			this.lineDataSet2.getColumn("SAT_NAME")
					.setVisible(1);

		}

		// Box-entry detail is hidden only when autoCalc is off and the order type is "N". The same
		// flag decides whether the QTY value column below gets the "#" marker.
		boolean bxiDetailVisible = (this.autoCalc) ||
				(!this.orderType.equalsIgnoreCase("N"));
		this.bxiDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + keyColumnList.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM" });
		this.bxiDataSet
				.setValueColumns(new String[] { "QTY=" +
											   (bxiDetailVisible ? "#" : "") +
											   "S" });
		this.bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
		this.bxiDataSet
				.setExpandedKeyValues((ArrayList) resultS[6]);
		this.bxiDataSet.setExpandedKeyCaptions((HashMap) resultS[7]);
		this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
		this.bxiDataSet.setDefaultExpandedKeyValue((Variant) resultS[8]);

		try {
			// Any calc listener already on bxiDataSet is removed and then called first from the
			// new one. Its computed fields are therefore still set before the box totals below,
			// and the data set never holds two listeners.
			final CalcFieldsListener prevListener = this.bxiDataSet
					.getCalcFieldsListener();
			if (prevListener != null) {
				this.bxiDataSet.removeCalcFieldsListener(prevListener);
			}

			this.bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow readrow, DataRow datarow,
									   boolean isPost) {
					if (prevListener != null) {
						prevListener.calcFields(readrow, datarow, isPost);
					}
					// A null box count leaves the quantity and both values null rather than zero,
					// so empty rows show blank. For example, BOX 3 and QTY$SUM 12 give BOX_QTY 36,
					// and PU_VAL is PU_FNL_PRICE times 36.
					if (readrow.isNull("BOX")) {
						datarow.setAssignedNull("BOX_QTY");
						datarow.setAssignedNull("PU_VAL");
						datarow.setAssignedNull("SL_VAL");
					} else {
						datarow.setBigDecimal("BOX_QTY", readrow
								.getBigDecimal("BOX").multiply(
								datarow.getBigDecimal("QTY$SUM")));
						datarow.setBigDecimal("PU_VAL", readrow.getBigDecimal(
								"PU_FNL_PRICE").multiply(datarow.getBigDecimal(
								"BOX_QTY")));
						datarow.setBigDecimal("SL_VAL", readrow.getBigDecimal(
								"SL_FNL_PRICE").multiply(datarow.getBigDecimal(
								"BOX_QTY")));

					}
					// Delivered boxes are valued at the purchase final price.
					if (readrow.isNull("DELIV_BOX")) {
						datarow.setAssignedNull("DELIV_BOX_QTY");
						datarow.setAssignedNull("DELIV_BOX_VAL");
					} else {
						datarow.setBigDecimal("DELIV_BOX_QTY", readrow.
											  getBigDecimal("DELIV_BOX").
											  multiply(datarow.getBigDecimal(
									"QTY$SUM")));
						datarow.setBigDecimal("DELIV_BOX_VAL",
											  readrow.getBigDecimal(
								"PU_FNL_PRICE").multiply(datarow.getBigDecimal(
								"DELIV_BOX_QTY")));

					}
					// Received boxes are valued at the sales final price, not the purchase price
					// used for delivered boxes.
					if (readrow.isNull("RCV_BOX")) {
						datarow.setAssignedNull("RCV_BOX_QTY");
						datarow.setAssignedNull("RCV_BOX_VAL");
					} else {
						datarow.setBigDecimal("RCV_BOX_QTY", readrow.
											  getBigDecimal("RCV_BOX").
											  multiply(datarow.getBigDecimal(
									"QTY$SUM")));
						datarow.setBigDecimal("RCV_BOX_VAL", readrow.
											  getBigDecimal("SL_FNL_PRICE").
											  multiply(datarow.getBigDecimal(
									"RCV_BOX_QTY")));

					}
				}
			});

		} catch (Exception ex1) {

		}

		this.amountValueLabel.setColumnName("BOX_SUM");
		this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		this.lineDataSet2.getColumn("QTY").setReadOnly(false);

		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// dataPrivilegeField is read here, and validateUnitPrivilege and the PRIV_RO setting below
		// rely on it being set.
		this.dataPrivilegeField = SysParameterHelper
				.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
		// doClick fires the checkbox listeners, so a parameter default takes the same path as a
		// user click. It toggles the box, so it assumes each box starts unchecked.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			this.byClassCheck.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			this.assisInputCheckBox.doClick();
		}
		if (BoolStr
				.getBoolean(SysParameterHelper
							.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			this.bxiEnabledCheckBox.doClick();
		}

		this.productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
		this.productInputPanel.setStockLimit(this.portCode);
		this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);

		// The plain input panel freezes on a wrong entry according to the cancelled field. The box
		// panel uses its own flag.
		this.productInputPanel.setFreezeAtWrong(this.cancelled);
		this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);

		// Box unit columns are hidden when box units are not shown. The default for bxiUnitVisible
		// is hidden.
		if (!this.bxiUnitVisible) {
			this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);

		}

		// Tax amounts become editable only when changed is set. Otherwise they keep their default
		// editability.
		if (this.changed) {
			this.detailDataSet.getColumn("PU_TAX").setEditable(true);
			this.detailDataSet.getColumn("SL_TAX").setEditable(true);
		}
		// The PRIV_RO filter variable is set to the view permission only when the privilege field
		// includes the delivering unit. For any other setting it is null.
		this.dataSetFilterPanel
				.getVariables()
				.put("PRIV_RO",
					 (this.dataPrivilegeField.equals("DELIVER")) ||
					 (this.dataPrivilegeField.equals("DELIVER AND RECEIVER")) ?
					 "REGULATION_ORDER_VIEW" : null);

	}

	/**
	 * Frame-level permissions are checked against Global.UNKNOWN_ID, not a specific unit. Per-unit
	 * rights go through validateUnitPrivilege.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder vh = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null,
												"REGULATION_ORDER_VIEW",
												Global.UNKNOWN_ID, vh);
		this.canInsert = SysUserPaHelper.validate(null,
												  "REGULATION_ORDER_ADD",
												  Global.UNKNOWN_ID, vh);
		this.canModify = SysUserPaHelper.validate(null,
												  "REGULATION_ORDER_MODIFY",
												  Global.UNKNOWN_ID, vh);
		this.canDelete = SysUserPaHelper.validate(null,
												  "REGULATION_ORDER_DELETE",
												  Global.UNKNOWN_ID, vh);

	}

	/**
	 * Unit-level permission check on the current master row. "DELIVER" checks only the source
	 * unit, "RECEIVER" only the destination, and "DELIVER AND RECEIVER" needs both. Any other
	 * value passes if either unit is allowed. vh is shared by the calls and keeps the result of
	 * the last one made.
	 */
	private boolean validateUnitPrivilege(String permCode,
										  VariantHolder<String> vh) {
		if (this.dataPrivilegeField.equals("DELIVER")) {
			return SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.getBigDecimal(
					"SRC_UNIT_ID"), vh);
		} else if (this.dataPrivilegeField.equals("RECEIVER")) {
			return SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.getBigDecimal(
					"DEST_UNIT_ID"), vh);
		} else if (this.dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
			return SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.
											getBigDecimal(
					"SRC_UNIT_ID"), vh)
					&& SysUserPaHelper.validate(null, permCode,
												this.masterDataSet.
												getBigDecimal(
					"DEST_UNIT_ID"), vh);

		}
		// With ||, the destination unit is checked only when the source check fails.
		return SysUserPaHelper.validate(null, permCode,
										this.masterDataSet.getBigDecimal(
				"SRC_UNIT_ID"), vh)
				|| SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.getBigDecimal(
				"DEST_UNIT_ID"), vh);

	}

	protected void showStatus() {
		super.showStatus();
		// The document actions are disabled only when there is no current row and none is being
		// inserted. Otherwise the states set by the superclass are kept.
		if ((this.masterDataSet.isEditingNewRow()) ||
				(!this.masterDataSet.isEmpty())) {

		} else {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.reverseTransitAction.setEnabled(false);
		}
	}

	protected void showDetailStatus() {
		// The plain detail grid is editable only when box entry is off for this order. The flag
		// must be stored before super.showDetailStatus reads detailEditables.
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		this.detailEditables.put(this.detailDataSet, !bxiEnabled);
		super.showDetailStatus();
		// Adding by box needs a cached box code and a cached product code, both non-empty, as well
		// as the new-detail action being allowed.
		boolean addNewEnabled = (this.detailNewAction.isEnabled()) &&
								(this.cachedBxiCode != null) &&
								(this.cachedBxiCode.length() > 0) &&
								(this.cachedProdCode != null) &&
								(this.cachedProdCode.length() > 0);
		this.detailImportFromDcAction.setEnabled(!addNewEnabled);
		this.detailImportFromDcAction.setEnabled(addNewEnabled);

		// Generating from the source document needs either detail entry (new and batch) or box
		// entry to be allowed, and the order must carry a non-empty SRC_DOC_NUM.
		this.srcDocGenerateAction.setEnabled((((this.detailNewAction.isEnabled()) &&
				(this.detailBatchAction.isEnabled())) ||
											 (this.bxiNewAction.isEnabled()))

											 && (this.masterDataSet.getString(
				"SRC_DOC_NUM").length() != 0));

	}

	/**
	 * An order can be modified only in progress "PG" and while neither suspended nor cancelled.
	 */
	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.
											   getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.
											   getString("CANCELLED"));

		if (((progress.equals("PG")) && (!suspended) && (!cancelled))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletion also allows progress "CN", but still not while suspended or cancelled.
	 */
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.
											   getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.
											   getString("CANCELLED"));

		if (((progress.equals("PG")) || (progress.equals("CN"))) &&
				(!suspended) &&
				(!cancelled)) {
			return true;
		} else {
			return false;
		}
	}


}
