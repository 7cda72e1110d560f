package com.jalratro.crosslink.internalbusiness.intent.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * 内部业务
 */
public class InternalIntentFrame extends MasterDetailFrame {

	private JdbLabel basicTtlLabel;
	private JLabel footerTtlValLabel;
	private JdbTextField basicTtlMkvField;
	private JdbTextField basicTtlTaxField;
	private JdbTextField basicTtlValField;
	private JdbTextField attr1TextField;
	private JMenuItem menuItem;
	private JdbLabel boxSumLabel;
	private JdbTable bxiTable;
	private ProductInputPanel productInputPanel;
	private JLabel cancelLabel;
	private JLabel infoLabel;
	private JPanel panel;
	private JdbLabel detailTtlMkvValueLabel;
	private JLabel detailTtlMkvLabel;
	private JdbLabel detailTtlTaxValueLabel;
	private JLabel detailTtlTaxLabel;
	private JdbLabel detailTtlValLabel;
	private JLabel detailTtlValValueLabel;
	private JCheckBox classColorCheckBox;
	private JCheckBox assisInputCheckBox;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox checkBox;
	private JdbTextField attr2TextField;
	private JdbLabel boxQtySumLabel;
	private JLabel label;
	private JdbLabel infoLabel2;
	private JPanel propertiesTab;
	private PropertyListPanel propertyListPanel;

	/** 附加件数据源 */
	private StorageDataSet bxiDataSet;

	/** 产品规格行数据源 */
	private TdDataSet detailTdDataSet;

	private TdDataSet altDetailDataSet;

	// --- 字段数据源 ---

	private StorageDataSet colorDataSet2;

	private StorageDataSet colorDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet typeDataSet;

	private StorageDataSet ibiTypeDataSet;

	private StorageDataSet operatorDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet ordTypeDataSet;

	private StorageDataSet editionDataSet2;

	private StorageDataSet docAttrDataSet;

	private StorageDataSet editionDataSet;

	private String ibiPriceSource = "";

	/** 权限字段 */
	private String privilegeField;

	private String delivWarehTypes;
	private String rcvWarehTypes;

	private boolean productFreezeAtWrong;
	private boolean bxiFreezeAtWrong;

	private boolean bxiUnitColumnsVisible = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkBxiEnabled = true;
	private String bxiDisplayMode = "";
	//可直接修改税额
	private boolean taxDirectlyEditable = false;

	/**
	 * 单据类型
	 */
	private String docType;

	private String deliverStockLimit;
	private String productBxiInputStockLimit;

	private RecordSet docAttrRecordSet = new RecordSet();
	private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<>();

	private JLabel attr1Label;
	private JdbComboBox attr1ComboBox;
	private JLabel attr2Label;
	private JdbComboBox attr2ComboBox;

	private StorageDataSet attr1PickDataSet;
	private StorageDataSet attr2PickDataSet;

	private String attrCodes = "";

	@Override
	protected void prepared(Object state) {
		// 拆解系统代码数据源响应
		Object[] array = (Object[]) state;
		DataSetHelper.loadFromRecordSet(this.typeDataSet, (RecordSet) array[0]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) array[1]);
		DataSetHelper.loadFromRecordSet(this.operatorDataSet, (RecordSet) array[2]);
		DataSetHelper.loadFromRecordSet(this.ibiTypeDataSet, (RecordSet) array[3]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) array[4]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet2, (RecordSet) array[5]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet2, (RecordSet) array[10]);
		DataSetHelper.loadFromRecordSet(this.ordTypeDataSet, (RecordSet) array[11]);
		DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet) array[12]);
		// Pick lists are loaded only for IBC_ATTR_1 and IBC_ATTR_2; other codes in the semicolon
		// list have no pick data here. A null or empty attrCodes skips all attribute handling.
		if (this.attrCodes != null && this.attrCodes.length() > 0) {
			for (String attrCode : this.attrCodes.split(";")) {
				if (attrCode.equals("IBC_ATTR_1")) {
					DataSetHelper.loadFromRecordSet(this.attr1PickDataSet, (RecordSet) array[13]);
				} else if (attrCode.equals("IBC_ATTR_2")) {
					DataSetHelper.loadFromRecordSet(this.attr2PickDataSet, (RecordSet) array[14]);
				}
			}
		}
		// 构建附属信息TAB内容
		RecordSet properties = (RecordSet) array[15];
		// A failure to build the property panel is ignored, so the frame still opens; the tab is
		// then removed only if the property record set is empty.
		try {
			this.propertyListPanel.build(properties);
		} catch (Exception e) {
			// Do nothing
		}
		if (properties.recordCount() == 0) {
			// 隐藏附属信息TAB
			this.detailPane.removeTabAt(this.detailPane.indexOfComponent(this.propertiesTab));
		}

		// 保存文档属性到RECORDSET，并收集附属信息中的数据感知控件
		RecordSet docAttrRecordSet = this.docAttrRecordSet;
		// The component scan looks one level deep: direct DataSetAware children, and DataSetAware
		// children of direct JPanel children. Controls nested deeper are not collected.
		DataSetHelper.saveToRecordSet(this.docAttrDataSet, docAttrRecordSet, true, null);
		for (int i = 0; i < this.propertyListPanel.getComponentCount(); i++) {
			if (this.propertyListPanel.getComponent(i) instanceof DataSetAware) {
				this.dataAwareComponents
						.add((DataSetAware) this.propertyListPanel.getComponent(i));
			} else if (this.propertyListPanel.getComponent(i) instanceof JPanel) {
				JPanel panel = (JPanel) this.propertyListPanel.getComponent(i);
				for (int j = 0; j < panel.getComponentCount(); j++) {
					if (panel.getComponent(j) instanceof DataSetAware) {
						this.dataAwareComponents.add((DataSetAware) panel.getComponent(j));
					}
				}
			}
		}



		// Class-level columns copied with the product class key; the extender may append more
		// names before the string is used in setKeyColumns.
		StringBuffer classColumnsTemp = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(this.docType, this.detailDataSet, classColumnsTemp, null);

		this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The extended class column list must be complete before setKeyColumns, so the extender
		// call has to stay above this line.
		this.detailTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + classColumnsTemp.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

		this.detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "MKV=S" });
		this.detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "MKV" });

		// Both detail data sets share the same expanded spec keys, captions and default from
		// positions 6–8, so their spec columns line up.
		this.detailTdDataSet.setExpandedKeyValues((ArrayList) array[6]);
		this.detailTdDataSet.setExpandedKeyCaptions((HashMap) array[7]);
		this.detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		this.detailTdDataSet.setDefaultExpandedKeyValue((Variant) array[8]);
		//----------- 附加件相关
		this.bxiDataSet.getColumn("QTY").setReadOnly(freeProductBxiEnabled ? false : true);

		StringBuffer bxiClassColumnsTemp = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(this.docType, this.bxiDataSet, bxiClassColumnsTemp, null);
		if(this.bulkBxiEnabled) {
			this.bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			this.bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			this.productBxiInputPanel.setBulkBxiEnabled(true);
		}
		// Display modes N and B show the SAT_NAME column; mode N also hides the bxi detail unless
		// free bxi entry is on.
		boolean isStockRange = this.bxiDisplayMode.equalsIgnoreCase("N") || this.bxiDisplayMode.equalsIgnoreCase("B");
		if(isStockRange) {
			this.bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		boolean bxiDetailVisible = this.freeProductBxiEnabled || !this.bxiDisplayMode.equalsIgnoreCase("N");
		this.productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

		this.altDetailDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + bxiClassColumnsTemp.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });

		// With the detail visible the QTY value column carries the "#" flag, giving "#S";
		// otherwise it is plain "S".
		this.altDetailDataSet.setValueColumns(new String[] { "QTY=" + (bxiDetailVisible ? "#" : "") + "S" });
		this.altDetailDataSet.setEnabledValueColumns(new String[] { "QTY" });

		this.altDetailDataSet.setExpandedKeyValues((ArrayList) array[6]);
		this.altDetailDataSet.setExpandedKeyCaptions((HashMap) array[7]);
		this.altDetailDataSet.setExpandedKeyName("SPEC_NUM");
		this.altDetailDataSet.setDefaultExpandedKeyValue((Variant) array[8]);
		// 追加自动计算组件
		try {
			// The listener already installed is removed and then called first from the new one, so
			// its calculated fields (including QTY$SUM) are filled before BOX_QTY and BOX_VAL are
			// derived from them; adding without removing would leave two listeners on the data
			// set.
			CalcFieldsListener previousListener = this.altDetailDataSet.getCalcFieldsListener();
			if (previousListener != null) {
				this.altDetailDataSet.removeCalcFieldsListener(previousListener);
			}
			this.altDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow row, DataRow calcRow, boolean calc) {
					if (previousListener != null) {
						previousListener.calcFields(row, calcRow, calc);
					}
					// A row without BOX gets null box totals rather than zero. Otherwise BOX_QTY =
					// BOX × QTY$SUM and BOX_VAL = FNL_PRICE × BOX_QTY; for BOX 3, QTY$SUM 12 and
					// FNL_PRICE 5, BOX_QTY is 36 and BOX_VAL is 180.
					if (row.isNull("BOX")) {
						calcRow.setAssignedNull("BOX_QTY");
						calcRow.setAssignedNull("BOX_VAL");
					} else {
						calcRow.setBigDecimal("BOX_QTY",
								row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("BOX_VAL",
								row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
					}
				}
			});
		} catch (Exception ex) {
			// Do nothing
		}
		
		this.boxSumLabel.setColumnName("BOX_SUM");
		this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		this.infoLabel2.setColumnName("BOX_VAL_SUM");

		this.bxiDataSet.getColumn("QTY").setReadOnly(false);

		if (this.attrCodes != null && this.attrCodes.length() > 0) {
			for (String code : this.attrCodes.split(";")) {
				Column column;
				
				column = new Column();//添加属性字段
				column.setModel("IBI." + code);
				column.setVisible(0);
				this.masterDataSet.addColumn(column);
				
				column = new Column();//添加属性代码描述字段
				column.setModel("SYS_CODE_DESC." + code + "_DESC");
				if (code.equals("IBC_ATTR_1") || code.equals("IBC_ATTR_2")) {
					column.setPickList(new PickListDescriptor(
							code.equals("IBC_ATTR_1") ? this.attr1PickDataSet : this.attr2PickDataSet,
							new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { code },
							"DESCRIPTION", true));
					this.masterDataSet.addColumn(column);
				}
			}
		}
		if (this.attrCodes != null && this.attrCodes.length() > 0) {
			for (String code : this.attrCodes.split(";")) {
				if (code.equals("IBC_ATTR_1")) {
					this.attr1ComboBox.setVisible(true);
					this.attr1Label.setVisible(true);
					this.attr1ComboBox.setDataSet(this.masterDataSet);
					this.attr1ComboBox.setColumnName("IBC_ATTR_1_DESC");
				} else if (code.equals("IBC_ATTR_2")) {
					this.attr2ComboBox.setVisible(true);
					this.attr2Label.setVisible(true);
					this.attr2ComboBox.setDataSet(this.masterDataSet);
					this.attr2ComboBox.setColumnName("IBC_ATTR_2_DESC");
				}
			}
			{
				HashMap pairs = new HashMap();
				pairs.put(this.masterDataSet, this.masterComponents);
				for (StorageDataSet dataSet : (ArrayList<StorageDataSet>) (ArrayList) this.detailDataSets) {
					HashMap dataSetComponents = (HashMap) this.detailComponents.get(dataSet);
					if (dataSetComponents == null) {
						dataSetComponents = new HashMap();
						this.detailComponents.put(dataSet, dataSetComponents);
					}
					pairs.put(dataSet, dataSetComponents);
				}
				DataSetHelper.listDataAwareComponents(getContentPane(), pairs);
			}
		}

		GridBagLayout masterPanelLayout = (GridBagLayout) this.masterPanel.getLayout();

		// When an attribute combo box stays hidden, the matching text field is widened to four
		// grid cells to fill the space.
		if (!this.attr1ComboBox.isVisible()) {
			GridBagConstraints attr1TextFieldConstraints = masterPanelLayout.getConstraints(this.attr1TextField);
			attr1TextFieldConstraints.gridwidth = 4;
			masterPanelLayout.setConstraints(this.attr1TextField, attr1TextFieldConstraints);
		}
		if (!this.attr2ComboBox.isVisible()) {
			GridBagConstraints attr2TextFieldConstraints = masterPanelLayout.getConstraints(this.attr2TextField);
			attr2TextFieldConstraints.gridwidth = 4;
			masterPanelLayout.setConstraints(this.attr2TextField, attr2TextFieldConstraints);
		}

		// This edition table is loaded from position 9 only after the column and layout setup,
		// apart from editionDataSet2 loaded at the start.
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) array[9]);
		this.infoLabel.setVisible(false);
		this.cancelLabel.setVisible(false);
		boolean stockCostView = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		boolean retailPriceView = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
		VariantHolder holder = new VariantHolder();
		// Without stock-cost view rights every price, value, tax and retail column and total is
		// hidden. The retail-price check runs only when cost is visible, since hiding cost already
		// hides the retail fields.
		if (stockCostView && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, holder)) {
			this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
			this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			this.detailDataSet.getColumn("VAL").setVisible(0);
			this.detailDataSet.getColumn("TAX_RATE").setVisible(0);
			this.detailDataSet.getColumn("TAX").setVisible(0);
			this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("MKV").setVisible(0);
			this.detailTtlValValueLabel.setVisible(false);
			this.detailTtlValLabel.setVisible(false);
			this.detailTtlTaxLabel.setVisible(false);
			this.detailTtlTaxValueLabel.setVisible(false);
			this.detailTtlMkvLabel.setVisible(false);
			this.detailTtlMkvValueLabel.setVisible(false);
			this.altDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.altDetailDataSet.getColumn("DISC_RATE").setVisible(0);
			this.altDetailDataSet.getColumn("FNL_PRICE").setVisible(0);
			this.altDetailDataSet.getColumn("BOX_VAL").setVisible(0);
			this.altDetailDataSet.getColumn("TAX_RATE").setVisible(0);
			this.altDetailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.label.setVisible(false);
			this.infoLabel2.setVisible(false);
			this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
			this.footerTtlValLabel.setVisible(false);
			this.basicTtlLabel.setVisible(false);
			// Clearing the column name unbinds the total fields so they no longer show the values.
			this.basicTtlValField.setColumnName(null);
			this.basicTtlTaxField.setColumnName(null);
			this.basicTtlMkvField.setColumnName(null);
		} else {
			if (retailPriceView && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, holder)) {
				this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				this.detailDataSet.getColumn("MKV").setVisible(0);
				this.detailTtlMkvLabel.setVisible(false);
				this.detailTtlMkvValueLabel.setVisible(false);
				this.altDetailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
				this.basicTtlMkvField.setColumnName(null);
			}
		}
		// IBI_PRICE_SOURCE is upper-cased, so the parameter compares without regard to case.
		this.ibiPriceSource = SysParameterHelper.getValue("IBI_PRICE_SOURCE").toUpperCase();
		this.privilegeField = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
		// doClick runs the check boxes' own action handlers, the same as a user click, rather than
		// only setting their state.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			this.classColorCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			this.assisInputCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			this.checkBox.doClick();
		}

		// Only the side named by INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD gets the view privilege
		// filter; the other variable is null. A null parameter value would fail on equals here.
		this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
				this.privilegeField.equals("DELIVER") ? "INTERNAL_INTENT_VIEW" : null);
		this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
				this.privilegeField.equals("RECEIVER") ? "INTERNAL_INTENT_VIEW" : null);

		this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.delivWarehTypes);
		this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.rcvWarehTypes);

		this.productInputPanel.setStockLimit(this.deliverStockLimit);
		this.productBxiInputPanel.setStockLimit(this.productBxiInputStockLimit);
		this.productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);
		this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
		
		if(!this.bxiUnitColumnsVisible) {
			this.altDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.altDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		
		// The TAX column becomes editable only when direct tax editing is allowed.
		if(this.taxDirectlyEditable) {
			this.detailDataSet.getColumn("TAX").setEditable(true);
		}
	}

	@Override
	protected void prepareConditions() {
		ConditionValuePickable pickable = new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
				Object value = null;
				// Operator and checker pickers offer a personnel list for the current owner;
				// warehouse pickers offer units of type WH. Picking several records yields a
				// String array, picking one a single String.
				if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
					RecordSet personnels = SysOwnerPersonnelSelectDialog.select(InternalIntentFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);
					// A null result, meaning the dialog was cancelled, leaves the holder untouched
					// and reports false. An empty record set would fail on getRecord(0).
					if (personnels != null) {
						if (personnels.recordCount() > 1) {
							value = new String[personnels.recordCount()];
							for (int i = 0; i < personnels.recordCount(); i++) {
								((String[]) value)[i] = personnels.getRecord(i).getField("PRSNL_NUM").getString();
							}
						} else {
							value = personnels.getRecord(0).getField("PRSNL_NUM").getString();
						}
					}
				} else if (item.name.equals("DELIV_WAREH_NUM") || item.name.equals("RCV_WAREH_NUM")) {
					RecordSet units = SysOwnerUnitSelectDialog.select(InternalIntentFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true);
					if (units != null) {
						if (units.recordCount() > 1) {
							value = new String[units.recordCount()];
							for (int i = 0; i < units.recordCount(); i++) {
								((String[]) value)[i] = units.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							value = units.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				} else {
					item.name.equals("RCV_WAREH_NUM");
				}
				if (value != null) {
					holder.value = value;
				}

				return value != null;
			}
		};
		// Only these four condition items get the picker; other names reaching pick return false.
		ConditionItemsHelper.bindPicker(this.conditionItems,
				new String[] { "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" }, pickable);
	}


}
