package com.jalratro.crosslink.purchase.application.client;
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
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PurchaseApplicationFrame extends MasterDetailFrame {
	private JdbTextField jdbTextField4;
	private JdbTextField jdbTextField5;
	private JdbLabel dbLabel;
	private JdbTable bxiDetailTable;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JdbLabel dbLabel7;
	private JLabel jLabel2;
	private JdbLabel dbLabel8;
	private JLabel jLabel5;
	private JCheckBox spreadCheckBox;
	private JCheckBox productInputCheckBox;
	private JLabel jLabel16;
	private StorageDataSet bulkDetailDataSet;
	private StorageDataSet purApplyDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet productClassDataSet;
	private StorageDataSet dataSet2;
	private StorageDataSet purTypeDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet satDetailDataSet;
	private StorageDataSet bxiUnitDataSet;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiDetailDataSet;
	private JdbLabel dbLabel1;
	private JLabel jLabel3;
	private JLabel jLabel6;
	private JLabel jLabel8;
	private JdbLabel dbLabel5;
	private JLabel suspendeLabelLabel;
	private JdbLabel dbLabel6;
	private String warehOwnerType;
	private boolean freezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean bxiUnitEnabled = false;
	private boolean updBxi = true;
	private boolean bulkBxiEnabled = true;
	private String bxiEditMode = "";
	private String docClassId;
	private String bxiUnitColumnNames;
	private String stockLimit;
	private String bxiStockLimit;
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private ReuseAction reuseAction = new ReuseAction();
	private CloseDocAction closeDocAction = new CloseDocAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private String checkTarget = "";
	private JCheckBox bxiAutoSearchCheckBox;
	private JLabel jLabel7;
	private JLabel jLabel9;
	private JLabel venderBarcodeLabel;
	private JLabel infoLabel;
	private JLabel jLabel14;

	/**
	 * Unpacks the results prepared for this frame and configures both detail grids. The array is
	 * read by fixed position: indexes 0-5 and 9-12 are record sets, 6 is the expanded key value
	 * list, 7 the caption map and 8 the default expanded key value, so reordering on either side
	 * breaks the casts.
	 */
	protected void prepared(Object arg) {
		Object[] results = (Object[]) arg;

		DataSetHelper.loadFromRecordSet(dataSet2,
				(RecordSet) results[0]);
		DataSetHelper.loadFromRecordSet(productClassDataSet,
				(RecordSet) results[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				(RecordSet) results[2]);
		DataSetHelper.loadFromRecordSet(purTypeDataSet,
				(RecordSet) results[3]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
				(RecordSet) results[4]);
		DataSetHelper.loadFromRecordSet(purApplyDataSet,
				(RecordSet) results[5]);
		DataSetHelper.loadFromRecordSet(specDataSet,
				(RecordSet) results[9]);
		DataSetHelper.loadFromRecordSet(bxiUnitDataSet,
				(RecordSet) results[10]);
		DataSetHelper.loadFromRecordSet(satDetailDataSet,
				(RecordSet) results[11]);
		DataSetHelper.loadFromRecordSet(satDataSet,
				(RecordSet) results[12]);

		StringBuffer prodClassValueColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(docClassId, detailDataSet,
				prodClassValueColumns, null);

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiDetailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiDetailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		bxiDetailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiDetailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		ArrayList expandedKeyValues = (ArrayList) results[6];
		HashMap expandedKeyCaptions = (HashMap) results[7];
		Variant clOrder$Sum = (Variant) results[8];

		// PROD_CLS_CODE carries the product class columns built above, including any extra ones
		// added by the extender, so the extender must run before this call.
		detailTdDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + prodClassValueColumns.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;ROW_NUM" });

		detailTdDataSet.setValueColumns(new String[] {
				"QTY=#S", "VAL=S", "MKV=S" });

		detailTdDataSet.setEnabledValueColumns(new String[] {
				"QTY", "VAL", "MKV"
		});

		detailTdDataSet.setExpandedKeyValues(expandedKeyValues);
		detailTdDataSet.setExpandedKeyCaptions(expandedKeyCaptions);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue(clOrder$Sum);
		bulkDetailDataSet.getColumn("QTY").setReadOnly(!updBxi);

		StringBuffer bxiProdClassValueColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(docClassId, bulkDetailDataSet,
				bxiProdClassValueColumns, null);

		if (bulkBxiEnabled) {
			bulkDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bulkDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		if (bxiEditMode.equalsIgnoreCase("N")
				|| bxiEditMode.equalsIgnoreCase("B")) {
			bulkDetailDataSet.getColumn("SAT_NAME").setVisible(1);
		}

		// True whenever updBxi is set; otherwise true for every edit mode except "N".
		boolean specPopVisible = updBxi
				|| !bxiEditMode.equalsIgnoreCase("N");

		bxiDetailDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + bxiProdClassValueColumns.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;" +
								"BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID", "*=BOX;BOX_QTY;"
								+ "BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;" +
								"BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });

		// The "#" prefix is added only when specPopVisible is true; with updBxi false and edit
		// mode "N" the value column is plain "QTY=S".
		bxiDetailDataSet. setValueColumns(new String[] { "QTY="
				+ (specPopVisible ? "#" : "") + "S" });

		bxiDetailDataSet.setEnabledValueColumns(new String[] { "QTY" });

		bxiDetailDataSet.setExpandedKeyValues(expandedKeyValues);
		bxiDetailDataSet.setExpandedKeyCaptions(expandedKeyCaptions);
		bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDetailDataSet.setDefaultExpandedKeyValue(clOrder$Sum);

		// Any exception while installing the listener is swallowed, so the frame still opens
		// without the box calculations.
		try {
			final CalcFieldsListener previousCFL = bxiDetailDataSet
					.getCalcFieldsListener();

			if (previousCFL != null) {
				bxiDetailDataSet.removeCalcFieldsListener(previousCFL);
			}

			// Chains the previous listener and adds the box quantity and value.
			bxiDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow calcDataRow, DataRow dataRow,
						boolean row) {
					if (previousCFL != null) {
						previousCFL.calcFields(calcDataRow, dataRow, row);
					}

					// A null BOX makes both derived fields null. Otherwise, for example, BOX 2
					// with QTY$SUM 6 gives BOX_QTY 12, and with FNL_PRICE 5 gives BOX_VAL 60.
					if (calcDataRow.isNull("BOX")) {
						dataRow.setAssignedNull("BOX_QTY");
						dataRow.setAssignedNull("BOX_VAL");
					} else {
						dataRow.setBigDecimal("BOX_QTY", calcDataRow
								.getBigDecimal("BOX").multiply(
										dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("BOX_VAL", calcDataRow
								.getBigDecimal("FNL_PRICE").multiply(
										dataRow.getBigDecimal("BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}

		dbLabel.setColumnName("BOX_SUM");
		dbLabel5.setColumnName("BOX_QTY_SUM");
		dbLabel6.setColumnName("BOX_VAL_SUM");

		// This runs after the earlier assignment from updBxi, so QTY on the bulk detail always
		// ends up writable.
		bulkDetailDataSet.getColumn("QTY").setReadOnly(false);

		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		boolean pv = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_PURCHASE_PRICE_VIEW_CONTROL"));
		VariantHolder denyReason = new VariantHolder();

		// The price check applies only when the price view control parameter is on. When the user
		// then lacks DOC_PURCHASE_PRICE_VIEW, every price and value column and label is hidden,
		// and the two text fields are unbound from their columns.
		if (pv && !SysUserPaHelper.validate(null, "DOC_PURCHASE_PRICE_VIEW",
				Global.UNKNOWN_ID, denyReason)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);

			jLabel5.setVisible(false);
			dbLabel8.setVisible(false);
			jLabel2.setVisible(false);
			dbLabel7.setVisible(false);

			bxiDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiDetailDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiDetailDataSet.getColumn("FNL_PRICE").setVisible(0);
			bxiDetailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);

			jLabel3.setVisible(false);
			dbLabel1.setVisible(false);

			jdbTextField5.setColumnName(null);
			jdbTextField4.setColumnName(null);
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			productInputCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAutoSearchCheckBox.doClick();
		}

		productBxiInputPanel.setBxiDetailVisible(specPopVisible);
		productInputPanel.setStockLimit(stockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);
		productInputPanel.setFreezeAtWrong(freezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

		if (!bxiUnitEnabled) {
			bxiDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}

		// Highlights the captions of the listed master fields.
		if (bxiUnitColumnNames != null && bxiUnitColumnNames.length() > 0) {
			Object[][] bxiUnitColumns = new Object[][] {
					new Object[] {
						"ST_UNIT_ID",       jLabel7      },
					new Object[] {
						"ST_WAREH_ID",      jLabel9      },
					new Object[] {
						"END_UNIT_ID",      venderBarcodeLabel },
					new Object[] {
						"END_WAREH_ID",     infoLabel    },
					new Object[] {
						"DEPT_ID",          jLabel14     },
					new Object[] {
						"REQD_DATE",        jLabel16     },
					new Object[] {
						"PROD_CAT_ID",      jLabel8      },
					new Object[] {
						"ORD_TYPE",         jLabel6      },
			};

			HashMap<String, JLabel> captionUiMap = new HashMap<String, JLabel>();

			for (int i = 0; i < bxiUnitColumns.length; i++) {
				captionUiMap.put(bxiUnitColumns[i][0].toString(),
						(JLabel) bxiUnitColumns[i][1]);
			}

			// Names are separated by ";", and empty pieces (as from ";;" or a trailing ";") are
			// skipped. Names with no label in the map are ignored, and duplicates only repeat the
			// same colour change.
			for (String fieldName : bxiUnitColumnNames.split(";")) {
				if (fieldName.length() == 0) {
					continue;
				}

				if (captionUiMap.containsKey(fieldName)) {
					captionUiMap.get(fieldName).setForeground(
							SystemColor.activeCaption);
				}
			}
		}

		// Passes the warehouse owner type to the filter panel as a variable; it may be null if it
		// was never assigned.
		dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
				warehOwnerType);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder denyReason = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_VIEW", Global.UNKNOWN_ID, denyReason);
		canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_ADD", Global.UNKNOWN_ID, denyReason);
		canModify = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_MODIFY", Global.UNKNOWN_ID,
				denyReason);
		canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_DELETE", Global.UNKNOWN_ID,
				denyReason);
	}

	// Checks the privilege against the vender, the receiving warehouse, both,
	// or either of them, depending on checkTarget.
	private boolean checkPurchasePrivilege(String privCode,
			VariantHolder<String> denyReason) {
		if (checkTarget.equals("VENDER")) {
			return SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					denyReason);
		} else if (checkTarget.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
					denyReason);
		} else if (checkTarget.equals("VENDER AND WAREHOUSE")) {
			if (!SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					denyReason)
					|| !SysUserPaHelper.validate(null, privCode,
							masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
							denyReason)) {
				return false;
			}
		} else {
			if (!SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					denyReason)) {
				// Reached only when the vender check failed, so the warehouse check decides the
				// result; denyReason holds the reason from whichever check ran last.
				if (!SysUserPaHelper.validate(null, privCode,
						masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
								: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
						denyReason)) {
					return false;
				}

				return true;
			}

			return true;
		}

		return true;
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no rows and no new row being edited, every document action is disabled after the
		// base status update.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			reuseAction.setEnabled(false);
			closeDocAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}

	@Override
	protected void showDetailStatus() {
		// The detail grid is editable only when BXI_ENABLED on the master row is false.
		boolean bxiEnableInput = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")) ? false: true;
		detailEditables.put(detailDataSet, Boolean.valueOf(bxiEnableInput));
		// The editable flag is stored before calling the base method so the base status update can
		// read it.
		super.showDetailStatus();
	}

	@Override
	protected boolean canModifyRow() {
		// Modifying is allowed only in progress "PG" while neither suspended nor cancelled; a null
		// PROGRESS would throw here.
		String progressId = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (!progressId.equals("PG") || suspended || cancelled) {
			return false;
		}

		return true;
	}

	protected boolean canDeleteRow() {
		String progressId = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Deleting additionally allows progress "CN", still only when the row is neither suspended
		// nor cancelled.
		if (!(progressId.equals("PG") || progressId.equals("CN"))
				|| suspended || cancelled) {
			return false;
		}

		return true;
	}

}
