package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public class InternalContractFrame extends MasterDetailFrame {
	private JLabel ordTypeLabel;

	private JLabel prodCatIdLabel;

	private JdbTextField fnlPriceField;

	private JdbTextField discRateField;

	private JdbTextField ttlValField;

	private JLabel headerLabel;

	private JdbTextField specGroupField;

	private JdbTextField qtyDigitField;

	private JdbTextField contractNumField;

	private JdbTextField reqdDateField;

	private JdbTextField mkUnitPriceField;

	private JdbTextField taxRateField;

	private JdbLabel boxQtySumLabel;

	private JdbLabel boxValSumLabel;

	private JLabel srcDocNumLabel;

	private JLabel srcDocTypeLabel;

	private JdbTextField delivWarehNameField;

	private JMenuItem joinPurchaseMenuItem;

	private JMenuItem breakAwayPurchaseMenuItem;

	private JMenuItem finishActionMenuItem;

	private JMenuItem restartActionMenuItem;

	private JdbLabel boxSumLabel;

	private JdbTable bxiTable;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JdbLabel costLabel;

	private JLabel detailTtlMkvLabel;

	private JdbLabel detailTaxSumValue;

	private JLabel detailTtlTaxLabel;

	private JdbLabel detailValSumValue;

	private JLabel detailTtlValLabel;

	private JCheckBox spreadCheckBox;

	private JCheckBox productInputCheckBox;

	private JCheckBox bxiAssistInputCheckBox;

	private JLabel reqdDateLabel;

	private JdbTextField ibcAttr2TextField;

	private StorageDataSet bxiDataSet2;

	private JdbLabel ttlValueLabel;

	private JLabel ttlCostLabel;

	private JLabel ibcAttr1Caption;

	private JdbComboBox ibcAttr1Combo;

	private JLabel ibcAttr2Caption;

	private JdbComboBox ibcAttr2Combo;

	private TdDataSet bxiTdDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet lookupDataSet8;

	private StorageDataSet lookupDataSet7;

	private StorageDataSet lookupDataSet1;

	private StorageDataSet tempDataSet;

	private StorageDataSet ibcTypeDataSet;

	private StorageDataSet adjustDataSet;

	private StorageDataSet lookupDataSet3;

	private StorageDataSet auxDataSet;

	private StorageDataSet ibcDataSet;

	private StorageDataSet lookupDataSet13;

	private StorageDataSet lookupDataSet14;

	private StorageDataSet lookupDataSet15;

	private StorageDataSet lookupDataSet16;

	private StorageDataSet ibcAttr1DataSet;

	private StorageDataSet ibcAttr2DataSet;

	private StorageDataSet lookupDataSet12;

	private String priceMethod = "";

	private String highlightLabelCodes;

	private String contractRole;

	private String deliverWarehTypes;

	private String ownerUnitNum;

	private boolean productFreezeAtWrong;

	private boolean bxiFreezeAtWrong;

	private boolean purchaseControl;

	private boolean bxiUnitVisible = false;

	private boolean freeProductBxiEnabled = true; // 自由商品包装分录能否录入

	private boolean bulkBxiEnabled = true; // 呆滞品(未勾选)能否录入包装分录

	private String lastKey = "";
	private String extendedColumnsKey;
	private String productStockLimit;
	private String bxiStockLimit;

	private String ibcAttributes = "";

	private JLabel exchangeRateLabel;

	private JLabel hintLabel;

	/**
	 * Called once the frame's data has arrived. The param is an Object[] whose slots are read by
	 * fixed index: 0 to 8 and 12 to 16 are RecordSets for the lookup sets, 9 to 11 feed the spec
	 * expansion of both box-item sets, and 17 and 18 are read only when ibcAttributes lists
	 * IBC_ATTR_1 or IBC_ATTR_2.
	 */
	protected void prepared(Object param) {
		Object[] objs = (Object[]) param;
		DataSetHelper.loadFromRecordSet(tempDataSet, (RecordSet) objs[0]);
		DataSetHelper.loadFromRecordSet(adjustDataSet, (RecordSet) objs[2]);
		DataSetHelper.loadFromRecordSet(lookupDataSet3, (RecordSet) objs[3]);
		DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) objs[4]);
		DataSetHelper.loadFromRecordSet(ibcDataSet, (RecordSet) objs[5]);
		DataSetHelper.loadFromRecordSet(ibcTypeDataSet, (RecordSet) objs[6]);
		DataSetHelper.loadFromRecordSet(lookupDataSet7, (RecordSet) objs[7]);
		DataSetHelper.loadFromRecordSet(lookupDataSet8, (RecordSet) objs[8]);
		RecordSet specGroupRecordSet = (RecordSet) objs[1];
		DataSetHelper.loadFromRecordSet(lookupDataSet1, specGroupRecordSet);
		DataSetHelper.loadFromRecordSet(lookupDataSet15, (RecordSet) objs[15]);
		DataSetHelper.loadFromRecordSet(lookupDataSet16, (RecordSet) objs[16]);
		// ibcAttributes is a ";"-separated list, and an empty or null value skips every attribute
		// step below. The same list drives the column creation and combo setup further down.
		if (ibcAttributes != null && ibcAttributes.length() > 0) {
			for (String attr : ibcAttributes.split(";")) {
				// 代吸码属性
				if (attr.equals("IBC_ATTR_1")) {
					DataSetHelper.loadFromRecordSet(ibcAttr1DataSet, (RecordSet) objs[17]);
				} else if (attr.equals("IBC_ATTR_2")) {
					DataSetHelper.loadFromRecordSet(ibcAttr2DataSet, (RecordSet) objs[18]);
				}
			}
		}
		// Keep only rows whose code is empty or "IBI"
		for (int i = 0; i < ibcDataSet.rowCount(); i++) {
			ibcDataSet.goToRow(i);
			String code = ibcDataSet.getString("CODE");
			if (code.trim().length() > 0 && !code.equals("IBI")) {
				ibcDataSet.deleteRow();
				ibcDataSet.post();
				i--;
			}
		}
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// The extender may append product-class columns to caption, so it must run before caption
		// is used in the key spec. Otherwise the extra columns would not join the PROD_CLS_CODE
		// key group.
		StringBuffer caption = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(this.extendedColumnsKey, detailDataSet, caption, null);
		bxiTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + caption.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		bxiTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "TAX=S","MKV=S","DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S",
				"DELIV_MKV=S", "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S","RCV_MKV=S" });
		bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX","MKV" });
		bxiTdDataSet.setExpandedKeyValues((ArrayList) objs[9]);
		bxiTdDataSet.setExpandedKeyCaptions((HashMap) objs[10]);
		bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
		bxiTdDataSet.setDefaultExpandedKeyValue((Variant) objs[11]);
		// This read-only flag is set to false again further down, after the calc listener is
		// installed.
		bxiDataSet2.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

		StringBuffer caption2 = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(this.extendedColumnsKey, bxiDataSet2, caption2, null);
		// 是否允许呆滞品录入多包装
		if (bulkBxiEnabled) {
			bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}
		// 售达方多包装录入模式
		boolean lastKeyEN = lastKey.equalsIgnoreCase("N") || lastKey.equalsIgnoreCase("B");
		if (lastKeyEN) {
			bxiDataSet2.getColumn("SAT_NAME").setVisible(1); // SAT_NAME可见
		}
		// 自由商品多包装录入详情表是否可见
		boolean bxiDetailVisible = freeProductBxiEnabled || !lastKey.equalsIgnoreCase("N");
		productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
		bxiDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + caption2.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;RR_BOX;RR_BOX_QTY;RR_BOX_VAL;RD_BOX;RD_BOX_QTY;RD_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
		// 是否按数量录入
		if (bxiDetailVisible) {
			bxiDataSet.setValueColumns(new String[] { "QTY=#S" });
		} else {
			bxiDataSet.setValueColumns(new String[] { "QTY=S" });
		}
		bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
		bxiDataSet.setExpandedKeyValues((ArrayList) objs[9]);
		bxiDataSet.setExpandedKeyCaptions((HashMap) objs[10]);
		bxiDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDataSet.setDefaultExpandedKeyValue((Variant) objs[11]);
		try {
			// The existing calc listener is detached and called first from the new one. This keeps
			// its results and lets the box figures below overwrite any BOX_* values it set. Adding
			// a second listener without removing the first would not chain them the same way.
			final CalcFieldsListener oldListener = bxiDataSet.getCalcFieldsListener(); // 先存下原有计算事件
			if (oldListener != null)
				bxiDataSet.removeCalcFieldsListener(oldListener);
			bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow row, DataRow dataRow, boolean useLookupValues) {
					if (oldListener != null) // 先调用原有计算事件
						oldListener.calcFields(row, dataRow, useLookupValues);
					// 订货箱数(&金额)
					if (row.isNull("BOX")) {
						dataRow.setAssignedNull("BOX_QTY");
						dataRow.setAssignedNull("BOX_VAL");
					} else {
						dataRow.setBigDecimal("BOX_QTY", row.getBigDecimal("BOX").multiply(
								dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
								dataRow.getBigDecimal("BOX_QTY")));
					}
					// 调拨箱数(&金额)
					if (row.isNull("DELIV_BOX")) {
						dataRow.setAssignedNull("DELIV_BOX_QTY");
						dataRow.setAssignedNull("DELIV_BOX_VAL");
					} else {
						dataRow.setBigDecimal("DELIV_BOX_QTY", row.getBigDecimal("DELIV_BOX").multiply(
								dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("DELIV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
								dataRow.getBigDecimal("DELIV_BOX_QTY")));
					}
					// 收货箱数(&金额)
					if (row.isNull("RCV_BOX")) {
						dataRow.setAssignedNull("RCV_BOX_QTY");
						dataRow.setAssignedNull("RCV_BOX_VAL");
					} else {
						dataRow.setBigDecimal("RCV_BOX_QTY", row.getBigDecimal("RCV_BOX").multiply(
								dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("RCV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
								dataRow.getBigDecimal("RCV_BOX_QTY")));
					}
					// 退货箱数(&金额)
					if (row.isNull("RR_BOX")) {
						dataRow.setAssignedNull("RR_BOX_QTY");
						dataRow.setAssignedNull("RR_BOX_VAL");
					} else {
						dataRow.setBigDecimal("RR_BOX_QTY", row.getBigDecimal("RR_BOX").multiply(
								dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("RR_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
								dataRow.getBigDecimal("RR_BOX_QTY")));
					}
					// 发货箱数(&金额)
					if (row.isNull("RD_BOX")) {
						dataRow.setAssignedNull("RD_BOX_QTY");
						dataRow.setAssignedNull("RD_BOX_VAL");
					} else {
						dataRow.setBigDecimal("RD_BOX_QTY", row.getBigDecimal("RD_BOX").multiply(
								dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("RD_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(
								dataRow.getBigDecimal("RD_BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}
		boxSumLabel.setColumnName("BOX_SUM");
		boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");
		bxiDataSet2.getColumn("QTY").setReadOnly(false);
		if (ibcAttributes != null && ibcAttributes.length() > 0) {
			for (String attr : ibcAttributes.split(";")) {
				// Every listed attribute gets a hidden IBC column on the master. Only IBC_ATTR_1
				// and IBC_ATTR_2 also get a _DESC column with a pick list, and the combos bind to
				// those columns.
				Column c = new Column();
				c.setModel("IBC." + attr);
				c.setVisible(0);
				masterDataSet.addColumn(c);
				c = new Column();
				c.setModel("SYS_CODE_DESC." + attr + "_DESC");// 代吸码及其属性在这里
				if (attr.equals("IBC_ATTR_1") || attr.equals("IBC_ATTR_2")) {
					// 确定pickList
					c.setPickList(new PickListDescriptor(attr.equals("IBC_ATTR_1") ? ibcAttr1DataSet : ibcAttr2DataSet,
							new String[] { "CODE" }, new String[] { "DESCRIPTION" },
							new String[] { attr }, "DESCRIPTION", true));
					masterDataSet.addColumn(c);
				}
			}
			// The combos are shown and bound only after their _DESC columns exist on
			// masterDataSet.
			for (String attr : ibcAttributes.split(";")) {
				if (attr.equals("IBC_ATTR_1")) {
					ibcAttr1Combo.setVisible(true);
					ibcAttr1Caption.setVisible(true);
					ibcAttr1Combo.setDataSet(masterDataSet);
					ibcAttr1Combo.setColumnName("IBC_ATTR_1_DESC");
				} else if (attr.equals("IBC_ATTR_2")) {
					ibcAttr2Combo.setVisible(true);
					ibcAttr2Caption.setVisible(true);
					ibcAttr2Combo.setDataSet(masterDataSet);
					ibcAttr2Combo.setColumnName("IBC_ATTR_2_DESC");
				}
			}
			// Data-aware components are listed again so the newly bound combos are registered. The
			// map must hold the master set and every detail set, and an empty component map is
			// created for any detail set that has none.
			HashMap map = new HashMap();
			map.put(masterDataSet, masterComponents);
			for (StorageDataSet ds : (ArrayList<StorageDataSet>) (ArrayList) detailDataSets) {
				HashMap mp = (HashMap) detailComponents.get(ds);
				if (mp == null)
					detailComponents.put(ds, mp = new HashMap());
				map.put(ds, mp);
			}
			// 再调用一次listDataAwareComponents添加COMBOBOX
			DataSetHelper.listDataAwareComponents(this.getContentPane(), map);
		}
		// When an attribute combo stays hidden, the field beside it is widened to gridwidth 4 to
		// take its space. This must run after the visibility loop above.
		GridBagLayout lout = (GridBagLayout) masterPanel.getLayout();
		if (!ibcAttr1Combo.isVisible()) {
			GridBagConstraints constraint = lout.getConstraints(delivWarehNameField);
			constraint.gridwidth = 4;
			lout.setConstraints(delivWarehNameField, constraint);
		}
		if (!ibcAttr2Combo.isVisible()) {
			GridBagConstraints constraint = lout.getConstraints(ibcAttr2TextField);
			constraint.gridwidth = 4;
			lout.setConstraints(ibcAttr2TextField, constraint);
		}
		DataSetHelper.loadFromRecordSet(lookupDataSet12, (RecordSet) objs[12]);
		DataSetHelper.loadFromRecordSet(lookupDataSet13, (RecordSet) objs[13]);
		DataSetHelper.loadFromRecordSet(lookupDataSet14, (RecordSet) objs[14]);
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
		if (!purchaseControl) {
			// The menu entry just before joinPurchaseMenuItem is taken to be its separator and is
			// hidden with the purchase items.
			Component separator = this.extOpMenu.getComponent(this.extOpMenu.getComponentIndex(joinPurchaseMenuItem) - 1);
			separator.setVisible(false);
			joinPurchaseMenuItem.setVisible(false);
			breakAwayPurchaseMenuItem.setVisible(false);
			finishActionMenuItem.setVisible(false);
			restartActionMenuItem.setVisible(false);
		}
		boolean viewControl = BoolStr
				.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder 库存成本视图唯一角色组件 = new VariantHolder();
		// Cost data is hidden only when the view-control parameter is on and the user fails the
		// DOC_STOCK_COST_VIEW check. The price, value, tax and market-value columns are hidden on
		// the detail, box-item and master sets.
		if (viewControl
				&& !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID,
						库存成本视图唯一角色组件)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);
			detailDataSet.getColumn("TAX_RATE").setVisible(0);
			detailDataSet.getColumn("TAX").setVisible(0);
			detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			detailDataSet.getColumn("DELIV_TAX").setVisible(0);
			detailDataSet.getColumn("DELIV_MKV").setVisible(0);
			detailDataSet.getColumn("RCV_VAL").setVisible(0);
			detailDataSet.getColumn("RCV_TAX").setVisible(0);
			detailDataSet.getColumn("RCV_MKV").setVisible(0);
			detailDataSet.getColumn("RR_VAL").setVisible(0);
			detailDataSet.getColumn("RR_TAX").setVisible(0);
			detailDataSet.getColumn("RR_MKV").setVisible(0);
			detailDataSet.getColumn("RD_VAL").setVisible(0);
			detailDataSet.getColumn("RD_TAX").setVisible(0);
			detailDataSet.getColumn("RD_MKV").setVisible(0);
			detailTtlValLabel.setVisible(false);
			detailValSumValue.setVisible(false);
			detailTtlTaxLabel.setVisible(false);
			detailTaxSumValue.setVisible(false);
			detailTtlMkvLabel.setVisible(false);
			costLabel.setVisible(false);
			bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
			bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_RR_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_RR_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_RR_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_RD_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_RD_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_RD_MKV").setVisible(0);
			ttlCostLabel.setVisible(false);
			ttlValueLabel.setVisible(false);
			// Setting the column name to null unbinds these fields, so they no longer show dataset
			// values.
			ttlValField.setColumnName(null);
			discRateField.setColumnName(null);
			fnlPriceField.setColumnName(null);
			taxRateField.setColumnName(null);
			mkUnitPriceField.setColumnName(null);
			reqdDateField.setColumnName(null);
			contractNumField.setColumnName(null);
			qtyDigitField.setColumnName(null);
			specGroupField.setColumnName(null);
		}
		priceMethod = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
		contractRole = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
		// doClick fires the check box's listeners just as a user click would. Because it toggles
		// the box, these defaults assume each box starts unchecked.
		if(BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))){
			spreadCheckBox.doClick();
		} // 默认摊分
		if(BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			productInputCheckBox.doClick();
		} // 默认显示商品编辑框
		if(BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAssistInputCheckBox.doClick();
		} // 默认显示商品多包装编辑框
		// 变色标注处理
		if (this.highlightLabelCodes != null && this.highlightLabelCodes.length() > 0) {
			Object[][] ref = {
				 { "EXBL_RATE", this.exchangeRateLabel }
				,{ "REQD_DATE", this.reqdDateLabel }
				,{ "SRC_DOC_TYPE", this.srcDocTypeLabel }
				,{ "SRC_DOC_NUM", this.srcDocNumLabel }
				,{ "PROD_CAT_ID", this.prodCatIdLabel }
				,{ "ORD_TYPE", this.ordTypeLabel }
			};
			HashMap<String,JLabel> labelMap = new HashMap<String,JLabel>();
			for (int i = 0; i < ref.length; i++) {
				labelMap.put(ref[i][0].toString(), (JLabel)ref[i][1]);
			}
			for (String code:this.highlightLabelCodes.split(";")) {
				if (code.length() == 0 || !labelMap.containsKey(code)) {
					continue;
				}
				labelMap.get(code).setForeground(SystemColor.activeCaption);
			}
		}
		// contractRole must be non-null here, since equals is called on it. Only "DELIVER" or
		// "RECEIVER" sets the matching privilege variable; any other value leaves both null.
		this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
				this.contractRole.equals("DELIVER") ? "INTERNAL_CONTRACT_VIEW" : null);
		this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
				this.contractRole.equals("RECEIVER") ? "INTERNAL_CONTRACT_VIEW" : null);
		this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.deliverWarehTypes);
		// RCV_WAREH_TYPES is filled from ownerUnitNum, not from a warehouse-type field.
		this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.ownerUnitNum);
		this.productInputPanel.setStockLimit(this.productStockLimit);
		this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);
		this.productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);
		this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
		// The box-item unit columns are hidden unless bxiUnitVisible was turned on before this
		// call.
		if (!this.bxiUnitVisible) {
			this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
	}

}
