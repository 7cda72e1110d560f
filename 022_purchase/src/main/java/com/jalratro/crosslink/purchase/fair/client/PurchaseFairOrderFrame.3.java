package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.product.config.intf.Sat;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PurchaseFairOrderFrame extends FunctionFrame {

	private JPanel cardPanel;
	private JLabel fairNumLabel;
	private JdbTextField fairNumField;
	private JComboBox fairCombo;
	private JdbComboBox puiNumCombo;
	private JLabel puiNumLabel;
	private JPanel detailPanel;
	private JdbTable detailTable;
	private JdbButton actionButton;
	private JPanel bxiPanel;
	private JdbTable bxiTable;
	private JPanel inputPanel;
	private JTextField inputField;
	private JPanel bottomPanel;
	private JComboBox satNumCombo;
	private JLabel qtyLabel;
	private JTextField qtyField;
	private JLabel inputHintLabel;
	private JComboBox puiTypeCombo;
	private JCheckBox spreadCheckBox;
	private JCheckBox focusQtyCheckBox;

	private StorageDataSet masterDataSet;
	private StorageDataSet detailDataSet2;
	private TdDataSet detailDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet bxiDataSet;
	private TdDataSet bxiDataSet2;
	private StorageDataSet typeDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet specScopeDataSet;

	private Record fairRecord;

	private RecordSet optionRecordSet = null;

	private boolean allowNegative = false;

	/**
	 * 默认仓库编号.
	 */
	String defaultWarehouseNum = "";

	// 采购数据权限字段
	private String partyType = "";

	private String fairType = null;

	private boolean bxiView = false;

	private boolean exitPending = false;

	private boolean editLocked = false;

	private boolean ignoreChanges = false;

	private boolean bxiBindByVendee = false;

	private boolean bxiBindByVendeeV = false;

	private boolean defaultQtyEntry = false;

	private boolean bxiUnitVisible = false;

	private boolean autoRefresh = true;

	private String assortedUnitUnbinding = null;

	private HashMap<String, Object> fairFilter = null;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private PuiTypeControl puiTypeControl = new PuiTypeControl();

	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private BuildIntentAction buildIntentAction = new BuildIntentAction();
	private BxiDittoAction bxiDittoAction = new BxiDittoAction();
	private BxiRemoveAction bxiRemoveAction = new BxiRemoveAction();

	private void updateFairFilter() {
		// 装载传递数据
		String fairNum = "";
		// An empty or missing fair selection clears both fairType and fairFilter, so callers must
		// handle a null filter.
		if( fairCombo.getSelectedItem() != null && ((CodeValue)fairCombo.getSelectedItem()).code.toString().length() > 0 )
			fairNum = ((CodeValue)fairCombo.getSelectedItem()).code.toString();
		if (fairNum.length() == 0) {
			fairType = null;
			fairFilter = null;
		} else {
			fairType = "TFR";
			// The map is reused and cleared rather than replaced, so holders of the old reference
			// see the new values.
			if (fairFilter == null) {
				fairFilter = new HashMap<String, Object>();
			} else {
				fairFilter.clear();
			}
			fairFilter.put("TFR_NUM", fairNum);
			fairFilter.put("PREELECTED", "T");
			fairFilter.put("PTP_ID", ownerId);

		}
	}

	private Object loadInitData() throws Exception {
		// Slot order is fixed and applyInitData reads by index: 0 color, 1 spec, 2 edition, 3 spec
		// values, 4 spec captions, 5 default spec, 6 PUI types, 7 fairs, 8 default warehouse, 9
		// SATs, 10 gender, 11 spec scopes.
		Object[] vector = new Object[12];

		vector[0] = ColorHelper.getRecordSet();

		vector[1] = SpecHelper.getRecordSet();

		vector[2] = SysCodeHelper.getRecordSet("EDITION");

		vector[3] = SpecHelper.getSpecValues();
		vector[4] = SpecHelper.getSpecCaptions();
		vector[5] = SpecHelper.getDefaultSpecNumber();
		vector[6] = BusinessTypeHelper.getByUserDocType(null, "PUI");

		PurchaseFair fairProxy = (PurchaseFair) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(PurchaseFair.class);

		// 只取已审核且未关闭的展销会
		ConditionTree cTree = new ConditionTree();
		cTree.setRoot(new ConditionJointNode("AND"));

		ConditionLeafNode fairTypeLeaf = new ConditionLeafNode("CHECKED",
				22, "=");
		fairTypeLeaf.setString("T");
		cTree.addChildLast(cTree.getRoot(), fairTypeLeaf);
		fairTypeLeaf = new ConditionLeafNode("CLOSED",
				22, "=");
		fairTypeLeaf.setString("F");
		// CLOSED is added first and CHECKED last under the AND root; for an AND the order does not
		// change the result.
		cTree.addChildFirst(cTree.getRoot(), fairTypeLeaf);

		VariantHolder outBuff = new VariantHolder();
		outBuff.value = new TransientRecordSet();
		VariantHolder fatVH = new VariantHolder();
		HashMap<String, ConditionTree> fbparams = new HashMap<String, ConditionTree>();
		fbparams.put("filter", cTree);
		fairProxy.list(fbparams, outBuff, fatVH);

		vector[7] = outBuff.value;

		// 默认仓库
		defaultWarehouseNum = SysParameterHelper
				.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");

		Warehouse warehProxy = (Warehouse) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(Warehouse.class);
		Object[] wparams = new Object[] { defaultWarehouseNum, ownerId };
		VariantHolder wfairVH = new VariantHolder();
		wfairVH.value = new TransientRecordSet();
		warehProxy.get(wparams, wfairVH, fatVH);

		vector[8] = wfairVH.value;

		Sat satProxy = (Sat) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Sat.class);

		VariantHolder satVH = new VariantHolder();
		satVH.value = new TransientRecordSet();
		satProxy.list(null, satVH, fatVH);
		vector[9] = satVH.value;
		vector[10] = SysCodeHelper.getRecordSet("GENDER");
		RecordSet rs = SpecScopeHelper.getRecordSet();
		// A blank first row with a null SAT_SCP_ID lets spec scope be left empty.
		Record r = rs.insert(0);
		r.getField("SPEC_SCP_ID").setString(null);
		r.getField("SPEC_SCP_NAME").setString("");
		r.post();
		vector[11] = rs;
		PatternedCodeTable docBxiUnitBinding = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// The keys {"PUI","F"} and {"PUI","V"} of DOC_BXI_UNIT_BINDING control binding for rows
		// with a SAT and rows without one, as used in prepareItemRow.
		bxiBindByVendee = BoolStr.getBoolean(docBxiUnitBinding.get(new String[] {"PUI", "F"}, null));
		bxiBindByVendeeV = BoolStr.getBoolean(docBxiUnitBinding.get(new String[] {"PUI", "V"}, null));
		defaultQtyEntry = BoolStr.getBoolean(SysParameterHelper.getValue("TRADE_FAIR_ORDER_DEFAULT_QUANTITY_ENTRY"));
		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {"PUI"}, null));
		autoRefresh = BoolStr.getBoolean(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));
		assortedUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		return vector;
	}

	private void applyInitData(Object initData) throws Exception {
		Object[] vector = (Object[]) initData;
		DataSetHelper.loadFromRecordSet(colorDataSet,
				(RecordSet) vector[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) vector[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				(RecordSet) vector[2]);
		DataSetHelper.loadFromRecordSet(typeDataSet,
				(RecordSet) vector[6]);
		DataSetHelper.loadFromRecordSet(genderDataSet,
				(RecordSet) vector[10]);
		DataSetHelper.loadFromRecordSet(specScopeDataSet,
				(RecordSet) vector[11]);

		// 采购数据权限字段
		partyType = SysParameterHelper
				.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

		// 是否允许负数量
		PatternedCodeTable docNegQtyAllowed = new PatternedCodeTable(
				SysParameterHelper
						.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
		String[] code = new String[] { "PUI" };
		allowNegative = BoolStr.getBoolean(
				docNegQtyAllowed.get(code, null));

		// PUI类型
		Vector<CodeValue> puiTypes = new Vector<CodeValue>();
		RecordSet fairRS = (RecordSet) vector[6];
		for (int i = 0; i < fairRS.recordCount(); i++) {
			puiTypes.add(new CodeValue(fairRS.getRecord(i).getField(
					"PUI_TYPE").getString(), fairRS.getRecord(i).getField(
					"DESCRIPTION").getString()));
		}
		puiTypeCombo.setModel(
				new DefaultComboBoxModel<CodeValue>(puiTypes));
		// The first PUI type is preselected only when typeDataSet has more than one row.
		if (typeDataSet.rowCount() > 1) {
			puiTypeCombo.setSelectedIndex(0);
		}

		// 设置默认的PUI类型
		if (puiTypeCombo.getSelectedItem() != null
				&& ((CodeValue) puiTypeCombo.getSelectedItem()).code
						.toString().length() != 0) {
			puiTypeControl.loadPuiType(
					((CodeValue) puiTypeCombo.getSelectedItem()).code
							.toString(), typeDataSet);
		}

		//  展销会
		fairRS = (RecordSet) vector[7];
		Vector<CodeValue> fairs = new Vector<CodeValue>();
		for (int i = 0; i < fairRS.recordCount(); i++) {
			fairs.add(new CodeValue(fairRS.getRecord(i).getField(
					"TFR_NUM").getString(), fairRS.getRecord(i)
					.getField("TFR_NAME").getString()));
		}
		fairCombo
				.setModel(new DefaultComboBoxModel<CodeValue>(fairs));

		//设置默认的展销会
		String defaultFairNum = SysParameterHelper
				.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
		// With no default fair number, or no match, the first fair is selected; selecting is
		// skipped when the list is empty, because index 0 would not exist.
		int index = 0;
		if (defaultFairNum.length() != 0) {
			for (int i = 0; i < fairRS.recordCount(); i++) {
				if (defaultFairNum.equals(fairRS.getRecord(i).getField(
						"TFR_NUM").getString())) {
					index = i;
					break;
				}
			}
		}
		final int selectIndex = index;
		if (fairRS.recordCount() > 0)
			fairCombo.setSelectedIndex(selectIndex);

		// 头部数据显示默认仓库信息
		RecordSet outWarehRS = (RecordSet) vector[8];
		if (outWarehRS.recordCount() > 0) {
			// ignoreChanges is held while the default warehouse is written, and reset in finally
			// so an exception cannot leave it set.
			ignoreChanges = true;
			try {
				masterDataSet.setBigDecimal("WAREH_ID", outWarehRS
						.getRecord(0).getField("WAREH_ID").getNumber());
				masterDataSet.setString("WAREH_NUM", outWarehRS
						.getRecord(0).getField("WAREH_NUM").getString());
				masterDataSet.setString("WAREH_NAME", outWarehRS
						.getRecord(0).getField("WAREH_NAME").getString());
			} finally {
				ignoreChanges = false;
			}
		}

		RecordSet satRS = (RecordSet) vector[9];
		for (int i = 0; i < satRS.recordCount(); i++) {
			satNumCombo.addItem(satRS.getRecord(i).getField("SAT_NUM")
					.getString());
		}
		detailTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Each entry maps a key column to the columns carried with it; SPEC_NUM is the expanded
		// key, so spec values become columns grouped by SPEC_GRP_ID.
		detailDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;GENDER;GENDER_DESC;SPEC_SCP_ID;SPEC_SCP_NAME;PROD_CAT_ID;PROD_CAT_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;ROW_NUM" });
		detailDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
				"TAX=S", "MKV=S", "HLDR=S" });
		detailDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL",
				"TAX", "MKV", "HLDR" });
		detailDataSet.setExpandedKeyValues((ArrayList) vector[3]);
		detailDataSet.setExpandedKeyCaptions((HashMap) vector[4]);
		detailDataSet.setExpandedKeyName("SPEC_NUM");
		detailDataSet.setDefaultExpandedKeyValue((Variant) vector[5]);

		// This read-only setting is overridden further down, where QTY is made writable again.
		bxiDataSet.getColumn("QTY").setReadOnly(!autoRefresh);
		bxiTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		bxiDataSet2
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;GENDER;GENDER_DESC;SPEC_SCP_ID;SPEC_SCP_NAME;PROD_CAT_ID;PROD_CAT_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=BOX;REMARKS;LINE_NUM;MAX_LINE_NUM" });
		bxiDataSet2.setValueColumns(new String[] { "QTY=#S" });
		bxiDataSet2.setEnabledValueColumns(new String[] { "QTY" });
		bxiDataSet2.setExpandedKeyValues((ArrayList) vector[3]);
		bxiDataSet2.setExpandedKeyCaptions((HashMap) vector[4]);
		bxiDataSet2.setExpandedKeyName("SPEC_NUM");
		bxiDataSet2.setDefaultExpandedKeyValue((Variant) vector[5]);
		bxiDataSet.getColumn("QTY").setReadOnly(false);
		inputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

		if (defaultQtyEntry) {
			focusQtyCheckBox.setSelected(true);
			GridBagLayout grid;
			grid = (GridBagLayout) inputPanel.getLayout();
			// The extra column widths make room for the quantity label, field and hint that are
			// shown only in quantity-entry mode.
			grid.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
			qtyLabel.setVisible(true);
			qtyField.setVisible(true);
			inputHintLabel.setVisible(true);
		} else {
			focusQtyCheckBox.setSelected(false);
			GridBagLayout grid;
			grid = (GridBagLayout) inputPanel.getLayout();
			grid.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
			qtyLabel.setVisible(false);
			qtyField.setVisible(false);
			inputHintLabel.setVisible(false);
		}

		if (!bxiUnitVisible) {
			// Visibility 0 hides the box unit columns when DOC_BXI_UNIT_VISIBLE is off for PUI.
			bxiDataSet2.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDataSet2.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		// 自动分配
		spreadCheckBox.setSelected(true);
	}

	private void checkPrivilege() throws Exception {
		VariantHolder outBuff = new VariantHolder();
		// exitPending becomes the validation result, which decides whether the frame should close.
		exitPending = SysUserPaHelper.validate(null, "PURCHASE_FAIR_ORDER",
				Global.UNKNOWN_ID, outBuff);
	}

	private void refreshControlStates() {
		// Runs only on the Swing event thread; a call from any other thread returns without
		// touching any control, so background work must hand off to the event thread to get the
		// controls updated.
		if(!SwingUtilities.isEventDispatchThread()) return;
		updateFairFilter();
		DataSet dataSet = detailDataSet2;
		if (bxiView) {
			dataSet = bxiDataSet;
		}
		boolean open = dataSet.isOpen();
		boolean locked = isEditLocked();
		boolean refreshEnabled = !locked;

		// 状态变化时先置反再设置, 以触发属性变更
		if (refreshAction.isEnabled() != refreshEnabled) {
			refreshAction.setEnabled(!refreshEnabled);
			refreshAction.setEnabled(refreshEnabled);
		}

		if (open) {
			// Save and Cancel are enabled exactly when the frame is edit-locked, which is the
			// reverse of Refresh; while the data set is closed both are forced off.
			if (saveAction.isEnabled() != locked) {
				saveAction.setEnabled(!locked);
				saveAction.setEnabled(locked);
			}
			if (cancelAction.isEnabled() != locked) {
				cancelAction.setEnabled(!locked);
				cancelAction.setEnabled(locked);
			}
		} else {
			if (saveAction.isEnabled()) {
				saveAction.setEnabled(true);
				saveAction.setEnabled(false);
			}
			if (cancelAction.isEnabled()) {
				cancelAction.setEnabled(true);
				cancelAction.setEnabled(false);
			}
		}

		fairNumField.setEditable(!isEditLocked());
		actionButton.setEnabled(!isEditLocked());

		// 展销会选择、PUI类型变更、生成样单
		fairCombo.setEnabled(!isEditLocked());
		puiNumCombo.setEnabled(!isEditLocked());
		puiTypeCombo.setEnabled(!isEditLocked());
		// Building an intent needs a warehouse, a selected fair, and no existing PUI numbers in
		// puiNumCombo.
		buildIntentAction.setEnabled(masterDataSet.getString("WAREH_NUM").length() != 0
				&& fairCombo.getSelectedItem() != null
				&& ((CodeValue) fairCombo.getSelectedItem()).code.toString().length() != 0
				&& puiNumCombo.getItemCount() == 0);
		// This overrides the lock-based setting above: the PUI type can change only while PUI_NUM
		// is empty.
		puiTypeCombo.setEnabled(masterDataSet.getString(
				"PUI_NUM").length() == 0);

		// Spreading is not available in the box view, so it is cleared and disabled there.
		if (bxiView && spreadCheckBox.isSelected()) {
			spreadCheckBox.setSelected(false);
		}
		spreadCheckBox.setEnabled(! bxiView);

		if (bxiView) {
			(( ( CardLayout )cardPanel.getLayout() )).show (cardPanel, bxiPanel.getName());
		} else {
			(( ( CardLayout )cardPanel.getLayout() )).show (cardPanel, detailPanel.getName());
		}

		bxiDittoAction.setEnabled(bxiDataSet2.getRowCount() > 0);
		bxiRemoveAction.setEnabled(bxiDataSet2.getRowCount() > 0);
		bottomPanel.setVisible(bxiView);
	}

	private boolean isEditLocked() {
		return editLocked;
	}

	private void applyEditLocked(boolean editLocked) {
		// Setting the same value again does nothing, which avoids a redundant refresh of the
		// controls.
		if (this.editLocked == editLocked) {
			return;
		}
		this.editLocked = editLocked;
		refreshControlStates();
	}

	private void prepareItemRow(DataSet dataSet, ReadWriteRow row,
			ReadRow readRow) throws Exception {
		if (dataSet == bxiDataSet2) {
			// With FREE_PRODUCT_BXI_ENABLED off, every box row must name a SAT, and the error
			// points at SAT_NUM in bxiTable.
			if (!this.autoRefresh && row.isNull("SAT_ID")) {
				throw new ColumnRequiredException(row.getColumn("SAT_NUM"), this.bxiTable);
			}
			// UNIT_QTY takes the row total QTY$SUM, so it is set before checkFreeBxi reads it.
			row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
			String rawEigenStr = row.getString("EGN_STR");
			// A row with no SAT_ID gets its eigen string computed from the per-spec QTY values; a
			// row with SAT_ID keeps the stored string without its owner part, which is re-bound
			// below.
			String eigenStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(rawEigenStr);
			BigDecimal eigenStrOwner = SpecHelper.getEigenStringOwner(rawEigenStr);
			// The owner in EGN_STR is kept unless the string has no owner, or
			// ASSORTED_STOCK_UNIT_UNBINDING is set to something other than "N" and is either not
			// "S" or "S" with the owner equal to ownerId. In those cases the owner is re-bound by
			// the vendee rules below; otherwise the original owner is bound back onto the stripped
			// string.
			if (eigenStrOwner == null || this.assortedUnitUnbinding != null && ! this.assortedUnitUnbinding.equalsIgnoreCase("N") && (!this.assortedUnitUnbinding.equalsIgnoreCase("S") || eigenStrOwner.compareTo(ownerId) == 0)) {
				if (row.isNull("SAT_ID")) {
					// 检查封箱明细自由品数目
					SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
					if (this.bxiBindByVendeeV) {
						// The owner is the VENDEE_ID of the first option record, or ownerId when
						// optionRecordSet is empty; optionRecordSet must not be null here.
						eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, this.optionRecordSet.recordCount() > 0 ? this.optionRecordSet.getRecord(0).getField("VENDEE_ID").getNumber() : ownerId);
					}
				} else if (this.bxiBindByVendee) {
					eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, this.optionRecordSet.recordCount() > 0 ? this.optionRecordSet.getRecord(0).getField("VENDEE_ID").getNumber() : ownerId);
				}
			} else {
				eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, eigenStrOwner);
			}
			row.setString("EGN_STR", eigenStr);
		}
	}
}
