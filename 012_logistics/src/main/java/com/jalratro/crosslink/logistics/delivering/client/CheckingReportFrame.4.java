package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.delivering.intf.CheckingReport;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CheckingReportFrame extends MasterDetailFrame {

	private JdbTextField ckrNumField;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private BoxInputPanel boxInputPanel;

	private JCheckBox bxiAssisInputCheckBox;

	private JCheckBox boxAssisInputCheckBox;

	private JCheckBox autoRefreshCheckBox;

	private JCheckBox detailAssisInputCheckBox;

	private JPanel buttonPanel;

	private JLabel suspendedLabel;

	private JdbLabel bxiTtlBoxLabel;

	private JLabel bxiLineCountLabel;

	private JdbTable auxTable;

	private JLabel boxLineCountLabel;

	private JLabel statusLabel;

	private JdbLabel bxiTtlQtyLabel;

	private JLabel uidRowCountLabel;

	private StorageDataSet uidDataSet;

	private StorageDataSet logDataSet;

	private StorageDataSet progressCodeDataSet;

	private StorageDataSet editionCodeDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet bxiDataSet2;

	private StorageDataSet boxDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet tempDataSet;

	private TdDataSet bxiDataSet;

	private TdDataSet detailTdDataSet;

	private boolean allowNegativeBox = false;

	private String productStockLimit;

	private String productBxiStockLimit;

	private boolean productLockedAtWrong;

	private boolean productBxiLockedAtWrong;

	private boolean boxLockedAtWrong;

	/**
	 * 箱码校验规则
	 */
	private String boxCodeRule = null;

	/**
	 * 箱码校验正则表达式
	 */
	private Pattern boxCodePattern = null;

	/**
	 * 数据采集器类型
	 */
	private String deviceName = null;

	/**
	 * 数据采集器格式名(营销单明细导入业务)
	 */
	private String formatBaseName = null;

	/**
	 * 数据采集器格式名(营销单业务串码导入)
	 */
	private String importFormat = null;

	/**
	 * 数据采集器格式名(营销单箱码导入)
	 */
	private String formatBaseName2 = null;

	private boolean bxiUnitVisible = false;

	private boolean bxiOwnerFlag = false;

	private boolean bxiUnitValueFlag = false;

	private boolean satOptional = true;

	private boolean bulkBxiEnabled = true;

	private String productBxiDisplayMode = "";

	private String ownerMode = null;

	private String docClassName;

	private String scopeMode = "";

	private int defaultDaysInDocFilter = -1;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();

	private UIDClearAction uidClearAction = new UIDClearAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxNewAction boxNewAction = new BoxNewAction();

	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

	private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();

	private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();

	@SuppressWarnings({ "deprecation", "unchecked" })
	protected Object prepareData() throws Exception {
		// 设置数据实体类
		entityClass = CheckingReport.class;

		// 设置主数据集主键字段
		keyColumns = new String[] { "UNIT_ID", "CKR_NUM" };

		// 设置商品明细数据集主键字段
		detailKeyColumns.put(detailDataSet, new String[] { "LINE_NUM" });

		// 设置串码明细数据集主键字段
		detailKeyColumns.put(bxiDataSet, new String[] { "LINE_NUM" });

		// 设置箱码明细数据集主键字段
		detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });

		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER keeps the default of -1.
		try {
			defaultDaysInDocFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// 未定义系统参数，忽略
		}

		// Index layout is fixed and read by position in prepared(); changing an index here
		// requires the same change there.
		Object[] preparedData = new Object[9];
		preparedData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		preparedData[1] = SysCodeHelper.getRecordSet("CKR_PROG");
		preparedData[2] = ColorHelper.getRecordSet();
		preparedData[3] = SpecHelper.getRecordSet();
		preparedData[4] = SpecHelper.getSpecValues();
		preparedData[5] = SpecHelper.getSpecCaptions();
		preparedData[6] = SpecHelper.getDefaultSpecNumber();
		preparedData[7] = SysCodeHelper.getRecordSet("EDITION");
		preparedData[8] = SatHelper.getRecordSet();

		// 获得系统参数
		allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper
						.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "CKR" }, null));
		productStockLimit = new PatternedCodeTable(
				SysParameterHelper
						.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] { "CKR" }, null);
		productBxiStockLimit = new PatternedCodeTable(
				SysParameterHelper
						.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
				.get(new String[] { "CKR" }, null);
		productLockedAtWrong = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { "CKR" }, null));
		productBxiLockedAtWrong = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { "CKR" }, null));
		boxLockedAtWrong = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { "CKR" }, null));
		boxCodeRule = SysParameterHelper
				.getValue("BOX_CODE_MATCHING_RULE");
		// Pattern.compile throws when BOX_CODE_MATCHING_RULE is null or not a valid regular
		// expression, which aborts data preparation.
		boxCodePattern = Pattern.compile(boxCodeRule);
		deviceName = new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_DEVICE")).get(
				new String[] { "DOC_DTL" }, null);
		PatternedCodeTable formatTable = new PatternedCodeTable(
				SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
		formatBaseName = formatTable.get(new String[] { "DOC_DTL" }, null);
		importFormat = formatTable.get(new String[] { "DOC_BXI" }, null);
		formatBaseName2 = formatTable.get(new String[] { "DOC_BOX" }, null);
		bxiUnitVisible = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("DOC_BXI_UNIT_VISIBLE"))
						.get(new String[] { "CKR" }, null));
		PatternedCodeTable bindingTable = new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// Both flags come from one binding table, keyed by document type plus "F" for the owner
		// flag and "V" for the unit value flag.
		bxiOwnerFlag = BoolStr.getBoolean(bindingTable.get(
				new String[] { "CKR", "F" }, null));
		bxiUnitValueFlag = BoolStr.getBoolean(bindingTable.get(
				new String[] { "CKR", "V" }, null));
		satOptional = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper
						.getValue("FREE_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "CKR" }, null));
		bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper
						.getValue("BULK_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "CKR" }, null));
		productBxiDisplayMode = new PatternedCodeTable(
				SysParameterHelper
						.getValue("PRODUCT_BXI_DISPLAY_MODE"))
				.get(new String[] { "CKR" }, null);
		// Normalised to empty so later equalsIgnoreCase calls never meet null.
		if (productBxiDisplayMode == null) {
			productBxiDisplayMode = "";
		}
		masterComponents.put(ckrNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[] { "CKR" }, null)));
		docClassName = DocProductClassColumnsExtender.getFormula("CKR");
		ownerMode = SysParameterHelper
				.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		scopeMode = new PatternedCodeTable(SysParameterHelper
				.getValue("PSS_WAREHOUSE_SCOPE")).get(
				new String[] { "CKR" }, null);
		// An empty or undefined warehouse scope falls back to "C".
		if (scopeMode == null || scopeMode.length() == 0) {
			scopeMode = "C";
		}

		return preparedData;
	}

	@SuppressWarnings("unchecked")
	protected void prepared(Object data) {
		Object[] preparedData = (Object[]) data;

		DataSetHelper.loadFromRecordSet(logDataSet, (RecordSet) preparedData[0]);
		DataSetHelper.loadFromRecordSet(progressCodeDataSet,
				(RecordSet) preparedData[1]);
		DataSetHelper.loadFromRecordSet(tempDataSet, (RecordSet) preparedData[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) preparedData[3]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) preparedData[8]);

		// matchedColumns is passed to the extender, which may append columns; the final text is
		// then used as the product key mapping below.
		StringBuffer matchedColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;"
						+ "UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID");
		DocProductClassColumnsExtender.extend(docClassName, detailDataSet,
				matchedColumns, null);
		detailTable
				.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		auxTable
				.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		auxTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		auxTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		auxTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// 设置表体展开的键和数量
		detailTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + matchedColumns.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION" + ":#*=EDITION_DESC",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "QTY=#S" });
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		detailTdDataSet
				.setExpandedKeyValues((ArrayList) preparedData[4]);
		detailTdDataSet
				.setExpandedKeyCaptions((HashMap) preparedData[5]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) preparedData[6]);

		// QTY in the BXI grid is set read-only when SAT is not optional, but it is made editable
		// again further down before the frame is shown.
		bxiDataSet2.getColumn("QTY").setReadOnly(!satOptional);

		// 设置表体展开的键和数量
		matchedColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;"
				+ "UID_ADOPTED;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(docClassName, bxiDataSet2,
				matchedColumns, null);

		if (bulkBxiEnabled) {
			bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);

			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		// SAT_NAME is shown only for display modes "N" or "B", case-insensitive.
		boolean showBxiDetail = productBxiDisplayMode.equalsIgnoreCase("N")
				|| productBxiDisplayMode.equalsIgnoreCase("B");
		if (showBxiDetail) {
			bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
		}

		// The BXI detail is hidden only when SAT is mandatory and the display mode is "N"; this
		// also decides whether QTY is set with the "#" prefix.
		boolean showBxiDetail2 = satOptional
				|| !productBxiDisplayMode.equalsIgnoreCase("N");
		productBxiInputPanel.setBxiDetailVisible(showBxiDetail2);

		bxiDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + matchedColumns.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION" + ":#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
						+ "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;"
						+ "BOX_SUM;BOX_QTY_SUM" });
		// With the detail visible the QTY value spec is "#S"; otherwise it is "S".
		bxiDataSet.setValueColumns(new String[] { "QTY="
				+ (showBxiDetail2 ? "#" : "") + "S" });
		bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
		bxiDataSet.setExpandedKeyValues((ArrayList) preparedData[4]);
		bxiDataSet.setExpandedKeyCaptions((HashMap) preparedData[5]);
		bxiDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDataSet.setDefaultExpandedKeyValue((Variant) preparedData[6]);

		try {
			// Any existing calc-fields listener is removed and then called first from the new one,
			// so its calculated fields stay computed before BOX_QTY is added.
			final CalcFieldsListener previousListener = 
					bxiDataSet.getCalcFieldsListener();
			if (previousListener != null) {
				bxiDataSet.removeCalcFieldsListener(previousListener);
			}
			bxiDataSet.addCalcFieldsListener(
					new CalcFieldsListener() {

				public void calcFields(ReadRow row, DataRow calculatedRow,
						boolean isRecalc) {
					// The earlier listener runs first so QTY$SUM is already filled when BOX_QTY
					// reads it.
					if (previousListener != null) {
						previousListener.calcFields(row, calculatedRow, isRecalc);
					}
					// BOX_QTY is box count times the summed quantity of the row, e.g. BOX 3 with
					// QTY$SUM 12 gives 36; a null BOX leaves BOX_QTY null rather than zero.
					if (row.isNull("BOX")) {
						calculatedRow.setAssignedNull("BOX_QTY");
					} else {
						calculatedRow.setBigDecimal("BOX_QTY", 
								row.getBigDecimal("BOX").multiply(
										calculatedRow.getBigDecimal("QTY$SUM")));
					}
				}

			});
		} catch (Exception e) {
			// 忽略异常
		}

		bxiTtlBoxLabel.setColumnName("BOX_SUM");
		bxiTtlQtyLabel.setColumnName("BOX_QTY_SUM");

		bxiDataSet2.getColumn("QTY").setReadOnly(false);

		DataSetHelper.loadFromRecordSet(editionCodeDataSet,
				(RecordSet) preparedData[7]);

		suspendedLabel.setVisible(false);

		// doClick toggles the check box and fires its action, so the default only works if each
		// box starts unchecked.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			autoRefreshCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			detailAssisInputCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAssisInputCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
			boxAssisInputCheckBox.doClick();
		}

		productInputPanel.setStockLimit(productStockLimit);
		productBxiInputPanel.setStockLimit(productBxiStockLimit);

		productInputPanel.setFreezeAtWrong(productLockedAtWrong);
		productBxiInputPanel.setFreezeAtWrong(productBxiLockedAtWrong);
		boxInputPanel.setFreezeAtWrong(boxLockedAtWrong);

		// Unit code and name columns stay visible unless DOC_BXI_UNIT_VISIBLE is false for CKR.
		if (!bxiUnitVisible) {
			bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
	}

	protected boolean beforeSave() {
		// Only when boxes are not required and BXI is enabled is the product detail regenerated
		// from the BXI dataset; otherwise the detail is saved as edited.
		if (!BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"))
				&& BoolStr.getBoolean(masterDataSet
						.getString("BXI_ENABLED"))) {
			boolean oldBxiEnabled = true;

			// Status bit 2 is tested to decide whether the row has an original version to compare
			// against; for other rows the previous BXI_ENABLED is taken as true.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow originalRow = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, originalRow);

				oldBxiEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
			}

			// If BXI was already enabled before this edit, pending detail changes are discarded
			// and the detail is rebuilt from the BXI delta; if BXI was just switched on, every
			// existing detail row is deleted first so only rows derived from BXI remain.
			if (oldBxiEnabled) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}

			HashMap<String, String> specialMapping = new HashMap<String, String>();

			// The BXI key ROW_NUM is written to the detail column LINE_NUM; all other key columns
			// are copied by the same name.
			specialMapping.put("ROW_NUM", "LINE_NUM");

			DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
					new String[] { "QTY" },
					new String[] { "BOX" }, detailDataSet,
					new String[] { "ROW_NUM", "PROD_CLS_ID", "COLOR_ID",
							"SPEC_ID", "EDITION" },
					new String[] { "PROD_ID", "PROD_CODE" },
					new String[] { "QTY" }, specialMapping);
		}

		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		// BXI has New, Batch, Delete and Clear actions; box has no Batch; UID has only Delete and
		// Clear, so its rows cannot be added from the grid.
		detailDataSets.add(bxiDataSet);
		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);
		detailRowCountLabels.put(bxiDataSet, bxiLineCountLabel);

		detailDataSets.add(boxDataSet);
		detailNewActions.put(boxDataSet, boxNewAction);
		detailDeleteActions.put(boxDataSet, boxDeleteAction);
		detailClearActions.put(boxDataSet, boxClearAction);
		detailRowCountLabels.put(boxDataSet, boxLineCountLabel);

		detailDataSets.add(uidDataSet);
		detailDeleteActions.put(uidDataSet, uidDeleteAction);
		detailClearActions.put(uidDataSet, uidClearAction);
		detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder formulaHolder = new VariantHolder();

		// The same holder is reused for each check, so after the last call it holds only the
		// delete privilege's formula.
		canView = SysUserPaHelper.validate(null, "CHECKING_REPORT_VIEW",
				Global.UNKNOWN_ID, formulaHolder);

		canInsert = SysUserPaHelper.validate(null, "CHECKING_REPORT_ADD",
				Global.UNKNOWN_ID, formulaHolder);

		canModify = SysUserPaHelper.validate(null, "CHECKING_REPORT_MODIFY",
				Global.UNKNOWN_ID, formulaHolder);

		canDelete = SysUserPaHelper.validate(null, "CHECKING_REPORT_DELETE",
				Global.UNKNOWN_ID, formulaHolder);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no current record and no new row being edited, the workflow actions have nothing to
		// act on and are disabled.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
		}
	}

	@Override
	protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

		boolean isBox = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));

		// The four detail editors are mutually exclusive, in priority: box (BOX_REQD), then BXI,
		// then UID (only when neither box nor BXI), otherwise the plain product detail.
		boolean uidEnabled = 
				BoolStr.getBoolean(masterDataSet.getString("RCK_UID_REQD"))
				&& !bxiEnabled && !isBox;

		boolean boxEnabled = isBox;

		boolean bxiEnabled2 = !uidEnabled && !boxEnabled && bxiEnabled;

		boolean detailEnabled = !uidEnabled && !boxEnabled && !bxiEnabled;

		// The editability flags must be stored before the base method runs, since it reads
		// detailEditables to set the grid actions.
		detailEditables.put(detailDataSet, detailEnabled);
		detailEditables.put(bxiDataSet, bxiEnabled2);
		detailEditables.put(boxDataSet, boxEnabled);
		detailEditables.put(uidDataSet, uidEnabled);

		super.showDetailStatus();

		productInputPanel.setUIDOpen(uidEnabled);
		productInputPanel.setUIDOnly(uidEnabled);

		// In UID mode the plain detail is read-only, yet deleting and clearing detail rows stays
		// possible while rows exist and the master can be updated.
		if (uidEnabled && !detailEnabled && detailTable.getDataSet().getRowCount() > 0
				&& masterDataSet.isEnableUpdate()) {
			detailDeleteAction.setEnabled(true);
			detailClearAction.setEnabled(true);
		}

		// Each import action is toggled first so that a property change is always fired
		boolean detailBarcodeImport = true;
		// Each import action is enabled only when its detail's New action is enabled and both the
		// data collector device and the matching format name are non-empty; a null or empty
		// parameter leaves the import off.
		detailBarcodeImport &= detailNewAction.isEnabled();
		detailBarcodeImport &= (deviceName != null)
				&& (deviceName.length() > 0);
		detailBarcodeImport &= (formatBaseName != null)
				&& (formatBaseName.length() > 0);
		// Setting the inverse value first guarantees the second call changes the state, so
		// listeners bound to the enabled property always receive a change event.
		detailImportFromDcAction.setEnabled(!detailBarcodeImport);
		detailImportFromDcAction.setEnabled(detailBarcodeImport);

		boolean bxiBarcodeImport = true;
		bxiBarcodeImport &= bxiNewAction.isEnabled();
		bxiBarcodeImport &= (deviceName != null)
				&& (deviceName.length() > 0);
		bxiBarcodeImport &= (importFormat != null)
				&& (importFormat.length() > 0);
		bxiImportFromDcAction.setEnabled(!bxiBarcodeImport);
		bxiImportFromDcAction.setEnabled(bxiBarcodeImport);

		boolean boxBarcodeImport = true;
		boxBarcodeImport &= boxNewAction.isEnabled();
		boxBarcodeImport &= (deviceName != null)
				&& (deviceName.length() > 0);
		boxBarcodeImport &= (formatBaseName2 != null)
				&& (formatBaseName2.length() > 0);
		boxImportFromDcAction.setEnabled(!boxBarcodeImport);
		boxImportFromDcAction.setEnabled(boxBarcodeImport);
	}

}
