package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("rawtypes")
public class BoxNoteFrame extends MasterDetailFrame {

	// Components
	private JdbTextField bxnNumField;
	private JdbButton actionButton;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox bxiAssisInputCheckBox;
	private JCheckBox spreadCheckBox;
	private JCheckBox assisInputCheckBox;

	private JLabel cancelledLabel;
	private JLabel rowCountValueLabel;
	private StorageDataSet booleanDataSet;
	private StorageDataSet attachDataSet;
	private StorageDataSet boxReasonDataSet;
	private StorageDataSet boxKindDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet dataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet uidDataSet;
	private StorageDataSet boxStandardDataSet;
	private TdDataSet detailTdDataSet;
	private StorageDataSet bxiDataSet;
	private TdDataSet auxTdDataSet;
	private JdbTable bxiTable;
	private JLabel bxiLabel;

	private JPanel panel;

	private boolean editAllowed;
	private boolean allowInvalidBox;
	private String boxKind;
	private boolean allowNegativeQty = false;
	private String keyText;
	private String productBxiStockLimit;
	private boolean productInputFreezeAtWrong;
	private boolean dirty;
	private boolean bxiUnitVisible = false;
	private boolean enabled = true;
	private String columnFormula;
	private String bxiDisplayMode = "";
	private String filter = "";
	private int defaultDaysInFilter = -1;

	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private AbolishAction abolishAction = new AbolishAction();
	private PackAction packAction = new PackAction();
	private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
	private UIDClearAction uidClearAction = new UIDClearAction();

	protected Object prepareData() throws Exception {

		entityClass = BoxNote.class;

		keyColumns = new String[] { "UNIT_ID", "BXN_NUM" };

		// The main detail is keyed by PROD_CODE only. Box item rows are keyed by product class,
		// color, edition and the EGN_STR group.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
		detailKeyColumns.put(auxTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

		try {
			// A missing or non-numeric parameter is swallowed here on purpose. The value then
			// stays -1, and initializeFilter leaves the date filter alone.
			defaultDaysInFilter = Integer.valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		// The index layout is shared with prepared(), which casts each slot by position.
		// Reordering entries here means updating the casts there.
		Object[] data = new Object[14];

		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		data[1] = SysCodeHelper.getRecordSet("BXN_PROG");
		data[2] = SysCodeHelper.getRecordSet("BOX_KIND");
		data[3] = SysCodeHelper.getRecordSet("BOX_RSN");
		data[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
		data[5] = ColorHelper.getRecordSet();
		data[6] = SpecHelper.getRecordSet();
		VariantHolder vh = new VariantHolder();
		VariantHolder rh = new VariantHolder();
		rh.value = new TransientRecordSet();
		// A failed listing aborts preparation, with the server's message as the exception text.
		if (!((BoxStandard) (new RMIProxy((Consumer.getDefaultConsumer()).getSession()))
				.newStub(BoxStandard.class)).list(null, rh, vh))
			throw new Exception((String) vh.value);
		data[7] = rh.value;

		data[8] = SpecHelper.getSpecValues();
		data[9] = SpecHelper.getSpecCaptions();
		data[10] = SpecHelper.getDefaultSpecNumber();
		data[11] = SysCodeHelper.getRecordSet("EDITION");
		data[12] = SysCodeHelper.getRecordSet("PROD_STYLE");
		data[13] = SatHelper.getRecordSet();
		editAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_NOTE_PACKER_EDITABLE"));
		boxKind = SysParameterHelper.getValue("BOX_NOTE_DEFAULT_BOX_KIND");
		allowInvalidBox = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_CODE_REQUIRED"));
		allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "BXN" }, null));
		keyText = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] { "BXN" }, null);
		productBxiStockLimit = new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { "BXN" }, null);
		productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "BXN" }, null));
		dirty = BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "BXN" }, null));
		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "BXN" }, null));
		enabled = BoolStr.getBoolean(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));
		// Whether the document number field can be edited comes from the per-document-type setting
		// for BXN.
		masterComponents.put(bxnNumField, BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "BXN" }, null)));
		columnFormula = DocProductClassColumnsExtender.getFormula("BXN");
		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] { "BXN" }, null);
		// The PatternedCodeTable lookup may return null. An empty string lets prepared() call
		// equalsIgnoreCase without a null check.
		if (bxiDisplayMode == null) {
			bxiDisplayMode = "";
		}
		filter = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE")).get(
				new String[] { "BXN" }, null);
		// "C" is the scope used when no warehouse scope is configured for BXN, whether the value
		// is missing or empty.
		if (filter == null || filter.length() == 0) {
			filter = "C";
		}
		return data;
	}

	protected void prepared(Object data) {

		Object[] _data = (Object[]) data;

		// Only these document types are kept for the attach list. A code outside the list is
		// dropped, and an empty source gives an empty list.
		RecordSet doc = (RecordSet) (((RecordSet) _data[4])).clone();

		// Walks the clone from the last record down, so deleting record r never shifts an index
		// still to be visited. Only the clone is pruned; the record set in data[4] is left whole.
		for (int r = doc.recordCount() - 1; r >= 0; --r) {
			String dtc = doc.getRecord(r).getField("CODE").toString();
			if (!(dtc.equals("GDN") || dtc.equals("GRN") || dtc.equals("SLC") || dtc.equals("PRC") || dtc.equals("CPR")
					|| dtc.equals("IBC") || dtc.equals("IRC") || dtc.equals("TFN")))
				doc.delete(r);
		}

		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) _data[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) _data[1]);
		DataSetHelper.loadFromRecordSet(boxKindDataSet, (RecordSet) _data[2]);
		DataSetHelper.loadFromRecordSet(boxReasonDataSet, (RecordSet) _data[3]);
		DataSetHelper.loadFromRecordSet(attachDataSet, doc);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) _data[5]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) _data[6]);
		DataSetHelper.loadFromRecordSet(boxStandardDataSet, (RecordSet) _data[7]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) _data[13]);

		// Auto create product class columns
		DocProductClassColumnsExtender.extend(columnFormula, masterDataSet, null, null);

		// The same mask string feeds the extender and the PROD_CLS_CODE key definition below. The
		// extender must run before setKeyColumns reads _masks.
		StringBuffer _masks = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;MFR_ID;MFR_CODE;MFR_NAME");
		DocProductClassColumnsExtender.extend(columnFormula, detailDataSet, _masks, null);

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The SPEC_NUM key is the one expanded into per-spec value columns. This is done through
		// the expanded key values and captions set just below.
		detailTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + _masks.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=ROW_NUM;MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "QTY=#S" });
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		detailTdDataSet.setExpandedKeyValues((ArrayList) _data[8]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) _data[9]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) _data[10]);

		// The read-only state set here for QTY is overwritten below, once the aux key columns are
		// set up. Because of that, the final state of QTY is always editable.
		bxiDataSet.getColumn("QTY").setReadOnly(!enabled);
		// The box item mask lists unit code and name in place of the manufacturer fields used for
		// the main detail.
		_masks = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(columnFormula, bxiDataSet, _masks, null);
		if (bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B")) {
			bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// Box item detail stays available unless free box items are disabled and the display mode
		// is "N". Any other mode, including an empty one, keeps it visible.
		boolean canAddBxi = (enabled || !bxiDisplayMode.equalsIgnoreCase("N"));
		productBxiInputPanel.setBxiDetailVisible(canAddBxi);
		auxTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + _masks.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
		// The "#" marker is added only when box items can be added. Otherwise the QTY value column
		// is declared without it.
		auxTdDataSet.setValueColumns(new String[] { "QTY=" + (canAddBxi ? "#" : "") + "S" });
		auxTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		auxTdDataSet.setExpandedKeyValues((ArrayList) _data[8]);
		auxTdDataSet.setExpandedKeyCaptions((HashMap) _data[9]);
		auxTdDataSet.setExpandedKeyName("SPEC_NUM");
		auxTdDataSet.setDefaultExpandedKeyValue((Variant) _data[10]);
		// This re-opens QTY after the extender and aux setup. Any read-only flag applied earlier
		// in this method does not last.
		bxiDataSet.getColumn("QTY").setReadOnly(false);

		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) _data[11]);

		DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) _data[12]);

		cancelledLabel.setVisible(false);

		// doClick fires the check box's own listeners, so each default runs the same handling as a
		// user click. Each one toggles from the current state, so it should run only once.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			assisInputCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAssisInputCheckBox.doClick();
		}

		productInputPanel.setStockLimit(keyText);
		productBxiInputPanel.setStockLimit(productBxiStockLimit);
		productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(dirty);

		if (!bxiUnitVisible) {
			auxTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			auxTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		dataSetFilterPanel.getVariables().put("PRIV_VENDER", "BOX_NOTE_VIEW");
		dataSetFilterPanel.getVariables().put("PRIV_WAREH", "BOX_NOTE_VIEW");
	}

	@Override
	protected void linkDetailDataSets() {

		// Box item and UID datasets are registered after the base details. Each one gets its own
		// actions and row-count label.
		super.linkDetailDataSets();

		detailDataSets.add(auxTdDataSet);
		detailNewActions.put(auxTdDataSet, bxiNewAction);
		detailDeleteActions.put(auxTdDataSet, bxiDeleteAction);
		detailClearActions.put(auxTdDataSet, bxiClearAction);
		detailRowCountLabels.put(auxTdDataSet, bxiLabel);

		// The UID dataset has no new action, so its rows are only removed here, never added from
		// this frame.
		detailDataSets.add(uidDataSet);
		detailDeleteActions.put(uidDataSet, uidDeleteAction);
		detailClearActions.put(uidDataSet, uidClearAction);
		detailRowCountLabels.put(uidDataSet, rowCountValueLabel);
	}

	protected void initializeFilter(DataSet filter) {
		// This is skipped when the parameter was missing or unparsable, because the field then
		// stays -1. Zero is skipped too, so neither date is preset.
		if (defaultDaysInFilter > 0) {
			Calendar cal = Calendar.getInstance();
			String dateTo = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(dateTo) != null) {
				filter.setDate(dateTo, new Date(cal.getTimeInMillis()));
			}
			String dateFrom = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(dateFrom) != null) {
				// Both ends count as days, so N days means today minus (N - 1). For example, 7
				// gives today minus 6, a range of seven calendar days. The from-date is derived
				// from the same Calendar after the to-date is stored, so both rest on one clock
				// reading.
				cal.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filter.setDate(dateFrom, new Date(cal.getTimeInMillis()));
			}
		}
	}

	protected void checkPrivileges() throws Exception {

		VariantHolder reason = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "BOX_NOTE_VIEW", Global.UNKNOWN_ID, reason);
		canInsert = SysUserPaHelper.validate(null, "BOX_NOTE_ADD", Global.UNKNOWN_ID, reason);
		canModify = SysUserPaHelper.validate(null, "BOX_NOTE_MODIFY", Global.UNKNOWN_ID, reason);
		canDelete = SysUserPaHelper.validate(null, "BOX_NOTE_DELETE", Global.UNKNOWN_ID, reason);
	}

	protected boolean canDeleteRow() {

		String progress = masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		// A row can be deleted only in progress PG or CN and only when it is not cancelled. A null
		// PROGRESS would throw here.
		if (!(progress.equals("PG") || progress.equals("CN")) || cancelled) {
			return false;
		}

		return true;
	}

	@Override
	protected boolean canModifyRow() {

		String progress = masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		// Only uncancelled documents in progress PG can be modified.
		if (progress.equals("PG") && !cancelled) {
			return true;
		}

		return false;
	}

	@Override
	protected void showStatus() {
		super.showStatus();
		// With no current row, and none being inserted, the document-level actions are disabled
		// because they have nothing to act on.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			abolishAction.setEnabled(false);
			packAction.setEnabled(false);
		}

	}

}
