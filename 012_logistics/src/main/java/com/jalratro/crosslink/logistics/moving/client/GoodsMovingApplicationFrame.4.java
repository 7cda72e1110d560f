package com.jalratro.crosslink.logistics.moving.client;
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
import com.jalratro.crosslink.logistics.config.intf.GmaType;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingApplication;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsMovingApplicationFrame extends MasterDetailFrame {
	private JdbTextField docNumberField;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox spreadCheckBox;

	private JPanel conditionPanel;

	private JLabel cancelLabel;

	private JLabel hiddenLabelTwo;

	private JdbLabel boxSumLabel;

	private JLabel bxiLineCountLabel;

	private JdbTable bxiTable;

	private JLabel boxLineCountLabel;

	private JdbLabel boxQtySumLabel;

	private StorageDataSet boxDataSet;

	private StorageDataSet bxiDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet booleanDataSet;

	private StorageDataSet progressCodeDataSet;

	private StorageDataSet stkFormCodeDataSet;

	private StorageDataSet editionCodeDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet moveDirDataSet;

	private StorageDataSet gmaTypeDataSet;

	private TdDataSet bxiTdDataSet;

	private TdDataSet bxiTdKeysDataSet;

	private boolean ignoreBoxCheckFlag = false;

	private boolean productInputLocked;

	private boolean bxiInputFrozen;

	private boolean bindOwnerOnSat = false;

	private boolean bindOwnerOnFree = false;

	private boolean freeProductBxiEnabled = true;

	private boolean bulkBxiEnabled = true;

	private String bxiDisplayMode = "";

	private String productFormula;

	private int dateRangeDays = -1;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxNewAction boxNewAction = new BoxNewAction();

	protected Object prepareData() throws Exception {

		entityClass = GoodsMovingApplication.class;

		keyColumns = new String[] { "UNIT_ID", "GMA_NUM" };

		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE",
				"LOC_ID" });

		detailKeyColumns.put(bxiTdDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR", "LOC_ID" });

		detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });

		try {
			// When DEFAULT_DAYS_IN_DOC_FILTER is missing or not an integer, the exception is
			// swallowed and dateRangeDays keeps its initial -1.
			dateRangeDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {

		}


		// The position of each entry is fixed: prepared() casts by index. Slots 6, 7 and 8 must
		// stay the spec values list, the caption map and the default spec number, because they
		// feed the expanded-key setup of both transposed data sets.
		Object[] result = {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("GMA_PROG"),
				SysCodeHelper.getRecordSet("STK_FORM"),
				SysCodeHelper.getRecordSet("MV_DIR"),
				ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),
				SpecHelper.getSpecValues(),
				SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION"),
				null,
				SatHelper.getRecordSet() };

		VariantHolder dataHolder = new VariantHolder();

		VariantHolder errorCode = new VariantHolder();

		dataHolder.value = new TransientRecordSet();

		// A false return from the remote list call aborts preparation with the server's error
		// code, so the frame never opens with an empty type list.
		if (!((GmaType) new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(GmaType.class)).list(null, dataHolder, errorCode)) {
			throw new RemoteException((String) errorCode.value);
		}

		// Slot 10 is reserved as null in the array above and filled here, because the GMA type
		// list comes from a remote call rather than a helper. prepared() reads it back by the same
		// index.
		result[10] = dataHolder.value;

		// Each PatternedCodeTable lookup is keyed by the document type "GMA", so one system
		// parameter can hold different settings per document type.
		ignoreBoxCheckFlag = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "GMA" }, null));

		productInputLocked = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { "GMA" }, null));

		bxiInputFrozen = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper
						.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "GMA" }, null));

		PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper
				.getValue("DOC_BXI_UNIT_BINDING"));

		// DOC_BXI_UNIT_BINDING is read once with two key pairs: "GMA","F" sets bindOwnerOnSat and
		// "GMA","V" sets bindOwnerOnFree.
		bindOwnerOnSat = BoolStr.getBoolean(table.get(new String[] { "GMA",
				"F" }, null));

		bindOwnerOnFree = BoolStr.getBoolean(table.get(new String[] { "GMA",
				"V" }, null));

		freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "GMA" }, null));

		bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "GMA" }, null));

		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] { "GMA" }, null);

		// A missing display-mode entry becomes an empty string, so the equalsIgnoreCase calls in
		// prepared() never see null.
		if (bxiDisplayMode == null) {
			bxiDisplayMode = "";
		}

		// docNumberField is editable only when DOC_NUMBER_EDITABLE resolves to true for GMA.
		masterComponents.put(docNumberField, Boolean
				.valueOf(BoolStr.getBoolean(new PatternedCodeTable(
						SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[] { "GMA" }, null))));

		productFormula = DocProductClassColumnsExtender.getFormula("GMA");

		return result;
	}

	protected void prepared(Object result) {
		Object[] resultSet = (Object[]) result;

		DataSetHelper.loadFromRecordSet(booleanDataSet,
				(RecordSet) resultSet[0]);

		DataSetHelper.loadFromRecordSet(progressCodeDataSet,
				(RecordSet) resultSet[1]);

		DataSetHelper.loadFromRecordSet(stkFormCodeDataSet,
				(RecordSet) resultSet[2]);

		DataSetHelper
				.loadFromRecordSet(moveDirDataSet, (RecordSet) resultSet[3]);

		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) resultSet[4]);

		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) resultSet[5]);

		DataSetHelper
				.loadFromRecordSet(gmaTypeDataSet, (RecordSet) resultSet[10]);

		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) resultSet[11]);

		// inExpr is passed to the extender, which may add formula-derived product class columns.
		// The resulting text is then used as the PROD_CLS_CODE key expression, so the extend call
		// must come before setKeyColumns.
		StringBuffer inExpr = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

		StringBuffer outExpr = null;

		DocProductClassColumnsExtender.extend(productFormula, detailDataSet,
				inExpr, outExpr);

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());

		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

		bxiTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());

		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTdKeysDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + inExpr.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"LOC_NUM:#*=LOC_ID;LOC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

		bxiTdKeysDataSet.setValueColumns(new String[] { "QTY=#S" });

		bxiTdKeysDataSet.setEnabledValueColumns(new String[] { "QTY" });

		bxiTdKeysDataSet.setExpandedKeyValues((ArrayList) resultSet[6]);

		bxiTdKeysDataSet.setExpandedKeyCaptions((HashMap) resultSet[7]);

		bxiTdKeysDataSet.setExpandedKeyName("SPEC_NUM");

		bxiTdKeysDataSet.setDefaultExpandedKeyValue((Variant) resultSet[8]);

		bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

		// inExpr is rebuilt from the same base text for bxiDataSet, so the columns extended for
		// the detail data set do not carry over into this key expression.
		inExpr = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

		outExpr = null;

		DocProductClassColumnsExtender.extend(productFormula, bxiDataSet,
				inExpr, outExpr);

		if (bulkBxiEnabled) {
			bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);

			bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);

			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		// SAT_NAME is shown only for display modes "N" or "B", compared without regard to case.
		boolean satVisible = bxiDisplayMode.equalsIgnoreCase("N")
				|| bxiDisplayMode.equalsIgnoreCase("B");
		if (satVisible) {
			bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// The box detail stays visible when free product box input is enabled, even in mode "N".
		// The same flag decides whether the QTY value column spec carries the "#" marker.
		boolean bxiDetailVisible = freeProductBxiEnabled || !bxiDisplayMode.equalsIgnoreCase("N");
		productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
		bxiTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + inExpr.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"LOC_NUM:#*=LOC_ID;LOC_NAME",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM" });

		bxiTdDataSet.setValueColumns(new String[] {
				"QTY=" + (bxiDetailVisible ? "#" : "") + "S" });

		bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });

		bxiTdDataSet.setExpandedKeyValues((ArrayList) resultSet[6]);

		bxiTdDataSet.setExpandedKeyCaptions((HashMap) resultSet[7]);

		bxiTdDataSet.setExpandedKeyName("SPEC_NUM");

		bxiTdDataSet.setDefaultExpandedKeyValue((Variant) resultSet[8]);

		// Wrap the existing calc listener and additionally compute BOX_QTY = BOX * QTY$SUM
		try {
			// The listener already attached to bxiTdDataSet is captured and removed before the
			// wrapper is added, so it runs exactly once per row, inside the wrapper, before
			// BOX_QTY is derived. Adding the wrapper without removing it would run the original
			// calculation twice.
			final CalcFieldsListener calcListener = bxiTdDataSet
					.getCalcFieldsListener();

			if (calcListener != null) {
				bxiTdDataSet.removeCalcFieldsListener(calcListener);
			}

			bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow readRow, DataRow dataRow,
						boolean isRefresh) {
					if (calcListener != null) {
						// The wrapped listener runs first because BOX_QTY reads QTY$SUM from
						// dataRow, which that listener may fill. For example, BOX 3 with QTY$SUM
						// 12 gives BOX_QTY 36.
						calcListener.calcFields(readRow, dataRow, isRefresh);
					}

					// A null BOX yields a null BOX_QTY rather than zero, so rows with no box count
					// stay blank instead of showing 0.
					if (readRow.isNull("BOX")) {
						dataRow.setAssignedNull("BOX_QTY");
					} else {
						dataRow.setBigDecimal("BOX_QTY", readRow
								.getBigDecimal("BOX").multiply(
										dataRow.getBigDecimal("QTY$SUM")));
					}
				}
			});
		} catch (Exception ex2) {
		}

		boxSumLabel.setColumnName("BOX_SUM");

		boxQtySumLabel.setColumnName("BOX_QTY_SUM");

		bxiDataSet.getColumn("QTY").setReadOnly(false);

		DataSetHelper.loadFromRecordSet(editionCodeDataSet,
				(RecordSet) resultSet[9]);

		hiddenLabelTwo.setVisible(false);

		cancelLabel.setVisible(false);

		// doClick runs the checkbox's own listeners, so the spread state is applied exactly as if
		// the user had clicked it.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}

		productInputPanel.setFreezeAtWrong(productInputLocked);

		productBxiInputPanel.setFreezeAtWrong(bxiInputFrozen);
	}

	/**
	 * Registers the box-item and box data sets as extra detail sets, each with its own actions and
	 * row-count label. The box data set gets no batch action.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		detailDataSets.add(bxiTdDataSet);

		detailNewActions.put(bxiTdDataSet, bxiNewAction);

		detailBatchActions.put(bxiTdDataSet, bxiBatchAction);

		detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);

		detailClearActions.put(bxiTdDataSet, bxiClearAction);

		detailRowCountLabels.put(bxiTdDataSet, bxiLineCountLabel);

		detailDataSets.add(boxDataSet);

		detailNewActions.put(boxDataSet, boxNewAction);

		detailDeleteActions.put(boxDataSet, boxDeleteAction);

		detailClearActions.put(boxDataSet, boxClearAction);

		detailRowCountLabels.put(boxDataSet, boxLineCountLabel);
	}

	/**
	 * Rows can be deleted only in progress PG or CN, and only while not suspended.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));

		if (progress.equals("PG") || progress.equals("CN")) {
			if (!suspended) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rows can be modified only in progress PG, and only while not suspended.
	 */
	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");

		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));

		return progress.equals("PG") && !suspended;
	}

	/**
	 * Every privilege is checked against Global.UNKNOWN_ID, and all four checks share one
	 * errorCode holder, so it keeps only the last check's code.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorCode = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_VIEW", Global.UNKNOWN_ID, errorCode);

		canInsert = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_ADD", Global.UNKNOWN_ID, errorCode);

		canModify = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_MODIFY", Global.UNKNOWN_ID, errorCode);

		canDelete = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_DELETE", Global.UNKNOWN_ID, errorCode);
	}

	/**
	 * When no record is loaded and no new one is being edited, all workflow actions are disabled
	 * after the base status update.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);

			redoAction.setEnabled(false);

			checkAction.setEnabled(false);

			uncheckAction.setEnabled(false);

			suspendAction.setEnabled(false);

			resumeAction.setEnabled(false);

			abolishAction.setEnabled(false);
		}
	}
}
