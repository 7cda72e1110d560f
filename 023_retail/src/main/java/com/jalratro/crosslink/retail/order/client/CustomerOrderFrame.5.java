package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings({"rawtypes", "unchecked", "unused", "serial"})
public class CustomerOrderFrame extends MasterDetailFrame {

	private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

	private boolean adjusting = false; //负数出货标识 false 不能为负数

	private String headerAttributes = ""; //客户订单主表扩展字段

	private String detailAttributes = ""; //客户订单明细扩展字段

	private boolean addressManualEditingDisabled = false; //禁止手工编辑送货地址信息

	private JLabel accumulativeLabel;

	private JLabel label2;

	private JLabel closedLabel;

	private JLabel label4;

	private JRadioButton listModeRadio;

	private JRadioButton alternateRadio;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JCheckBox checkBox1;

	private JCheckBox productInputCheckBox;

	private JCheckBox checkBox3;

	private JdbLabel dbLabel2;

	private JLabel initValLabel;

	private JdbTextField docNumberField;

	private JLabel exSysIdLabel;

	private JLabel exCuoNumLabel;

	private JLabel exCustCodeLabel;

	private JLabel label18;

	private JLabel expdDateLabel;

	private JLabel delivWayLabel;

	private JLabel label22;

	private JLabel fwdrLabel;

	private JLabel fchShopLabel;

	private JLabel stlWayLabel;

	private JLabel civTitleLabel;

	private JLabel civCntLabel;

	private JdbTextField textField15;

	private JLabel statusLabel;

	private JdbTextField textField17;

	private JdbTextField textField19;

	private JdbTextField textField21;

	private JdbTextField textField23;

	private JLabel feeLabel;

	private JdbTextArea addressArea;

	private JLabel cardNumLabel2;

	private JLabel custIdLabel;

	private JLabel custNameLabel2;

	private JdbTextField custAddrField;

	private JLabel custAddrLabel;

	private JdbTextField custPstdField;

	private JLabel custPstdLabel;

	private JLabel custPvnLabel;

	private JdbTextField custPvnField;

	private JLabel custCtyLabel;

	private JdbTextField custCtyField;

	private JLabel custDistLabel;

	private JdbTextField custDistField;

	private JLabel custTelNumLabel;

	private JLabel custMblNumLabel;

	private JLabel custComLabel;

	private JdbLabel dbLabel9;

	private JLabel label69;

	private JdbLabel dbLabel11;

	private JLabel label71;

	private JPanel attributePanel;

	private JLabel attr1Label;

	private JdbComboBox attr1ComboBox;

	private JLabel attr2Label;

	private JdbComboBox attr2ComboBox;

	private JdbTextField textField47;

	private StorageDataSet dataSet1;

	private StorageDataSet dataSet2;

	private StorageDataSet colorDataSet;

	private StorageDataSet dataSet4;

	private StorageDataSet dataSet5;

	private StorageDataSet circleDataSet;

	private StorageDataSet auxDataSet;

	private StorageDataSet booleanDataSet;

	private StorageDataSet dataSet9;

	private StorageDataSet dataSet10;

	private StorageDataSet attr1DataSet;

	private StorageDataSet attr2DataSet;

	private TdDataSet detailTdDataSet;

	private StorageDataSet dataSet11;

	private StorageDataSet dataSet12;

	private StorageDataSet dataSet13;

	private StorageDataSet dataSet14;

	private boolean freezeAtWrong;

	private String selectedNumber = null;

	private String cuoNum;

	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	private String boxCodeMatchingRule = null;

	private Pattern boxCodePattern = null;

	private String statusCode;

	private int dateRangeDays = -1;

	private String mandatoryFields;

	private String phoneNumPattern = "";

	private String lastFilter = "";

	private RecordSetProvider recordSetProvider = new RecordSetProvider(feeBean,worker);

	protected void prepared(Object data) {
		// The slots here must match the array built in prepareData; slot 12 is never filled there
		// and is not read here.
		Object[] array = (Object[]) data;

		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) array[0]);
		RecordSet cuoProgRs = (RecordSet) array[1];
		DataSetHelper.loadFromRecordSet(dataSet4, cuoProgRs);
		DataSetHelper.loadFromRecordSet(circleDataSet, (RecordSet) array[2]);
		DataSetHelper.loadFromRecordSet(dataSet2, (RecordSet) array[3]);
		DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) array[4]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) array[5]);
		DataSetHelper.loadFromRecordSet(dataSet1, (RecordSet) array[6]);
		DataSetHelper.loadFromRecordSet(dataSet5, (RecordSet) array[10]);
		DataSetHelper.loadFromRecordSet(dataSet10, (RecordSet) array[11]);
		DataSetHelper.loadFromRecordSet(attr1DataSet, (RecordSet) array[13]);
		DataSetHelper
				.loadFromRecordSet(attr2DataSet, (RecordSet) array[14]);
		DataSetHelper.loadFromRecordSet(dataSet11, (RecordSet) array[15]);
		DataSetHelper.loadFromRecordSet(dataSet12, (RecordSet) array[16]);
		DataSetHelper.loadFromRecordSet(dataSet9, (RecordSet) array[17]);
		DataSetHelper.loadFromRecordSet(dataSet14, (RecordSet) array[19]);

		// A row with an empty CODE is appended after loading so the list offers a blank choice.
		dataSet9.insertRow(false);
		dataSet9.setString("CODE", "");
		dataSet9.post();

		RecordSet rs = (RecordSet) array[18];
		// The record set is cloned before rows are removed, so the one returned by SysCodeHelper
		// is left intact.
		rs = (RecordSet) rs.clone();

		// Walks backwards so that deleting row i does not shift the rows still to be visited; only
		// records whose CODE is "RLB" remain.
		for (int i = rs.recordCount() - 1; i >= 0; i--) {
			Variant codeV = rs.getRecord(i).getField("CODE");
			if (!codeV.toString().equals("RLB")) {
				rs.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(dataSet13, rs);

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		StringBuffer defaultBuffer = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");

		// May append further product-class column names to defaultBuffer, which is why the key
		// column string is built only after this call.
		DocProductClassColumnsExtender.extend(cuoNum, detailDataSet,
				defaultBuffer, null);

		detailTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + defaultBuffer.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM;EX_PROD_CODE" });

		detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S" });
		detailTdDataSet
				.setEnabledValueColumns(new String[] { "QTY", "VAL" });
		detailTdDataSet.setExpandedKeyValues((ArrayList) array[7]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) array[8]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) array[9]);

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			checkBox1.doClick();
		}

		boolean attr1Defined = false;
		boolean attr2Defined = false;
		if (detailAttributes.length() > 0) {
			// Entries are separated by ";". A bare name counts as defined; a "name=flag" entry
			// counts only when the flag is A or D (either case), otherwise it is blanked and
			// matches nothing.
			for (String key : detailAttributes.split(";")) {
				String [] flag=key.split("=");
				if(flag.length>1){
					key=flag[1].equalsIgnoreCase("A")||flag[1].equalsIgnoreCase("D")?flag[0]:"";
				}
				if (key.equals("CUO_DTL_ATTR_1"))
					attr1Defined = true;
				else if (key.equals("CUO_DTL_ATTR_2"))
					attr2Defined = true;
			}
		}
		// The description columns are shown only for attributes listed in the parameter.
		detailDataSet.getColumn("CUO_DTL_ATTR_1_DESC").setVisible(
				attr1Defined?1:0);
		detailDataSet.getColumn("CUO_DTL_ATTR_2_DESC").setVisible(
				attr2Defined?1:0);

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			productInputCheckBox.doClick();
		}
		productInputPanel.setFreezeAtWrong(freezeAtWrong);

		attr1Defined = false;
		attr2Defined = false;
		if (headerAttributes.length() > 0) {
			for (String key : headerAttributes.split(";")) {

				/*** 形如 字段=A 或 字段=D 的项取字段名，其他标记的项忽略 **/
				String [] flag=key.split("=");
				if(flag.length>1){
					key=flag[1].equalsIgnoreCase("A")||flag[1].equalsIgnoreCase("D")?flag[0]:"";
				}

				if (key.equals("CUO_ATTR_1"))
					attr1Defined = true;
				else if (key.equals("CUO_ATTR_2"))
					attr2Defined = true;
			}
			// The attribute tab is removed when neither header attribute is defined, and also when
			// the parameter is empty.
			if (!attr1Defined && !attr2Defined) {
				detailPane.removeTabAt(detailPane
						.indexOfComponent(attributePanel));
			}

			attr1Label.setVisible(attr1Defined);
			attr1ComboBox.setVisible(attr1Defined);

			attr2Label.setVisible(attr2Defined);
			attr2ComboBox.setVisible(attr2Defined);
		} else {
			detailPane.removeTabAt(detailPane
					.indexOfComponent(attributePanel));
		}

		productInputPanel.setStockLimit(statusCode);

		label2.setVisible(false);
		accumulativeLabel.setVisible(false);
		closedLabel.setVisible(false);
		productInputPanel.setOverwrite(false);
		productInputPanel.setOverwriteVisible(false);
		productInputPanel.setAccumulative(true);
		productInputPanel.setAccumulativeVisible(false);

		/**************是否启用列表/碎货模式**********/
		listModeRadio.setSelected(!isSelecting());
		label4.setVisible(!isSelecting());
		alternateRadio.setVisible(!isSelecting());
		listModeRadio.setVisible(!isSelecting());

		recordSetProvider.setEnabled(true);

		// When manual address editing is disabled, these fields are marked non-editable in
		// masterComponents.
		if (addressManualEditingDisabled) {
			for (DataSetAware field : new DataSetAware[] {custPstdField,
					custPvnField, custCtyField, custDistField, custAddrField}) {
				masterComponents.put(field, false);
			}
		}

		// Labels of fields named in CUO_MANDATORY_FIELDS (";"-separated) are highlighted; empty
		// entries and names with no label here are skipped.
		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			Object[][] headerLabels = { { "EX_SYS_ID", exSysIdLabel },
					{ "EX_CUO_NUM", exCuoNumLabel },
					{ "EX_CUST_CODE", exCustCodeLabel },
					{ "CUST_ID", custIdLabel },
					{ "CARD_NUM", cardNumLabel2 },
					{ "EXPD_DATE", expdDateLabel }, { "REQD_DATE", label18 },
					{ "DELIV_WAY", delivWayLabel }, { "RTN_WAY", label22 },
					{ "FCH_SHOP_ID", fchShopLabel },
					{ "FWDR_ID", fwdrLabel }, { "CIV_CNT", civCntLabel },
					{ "STL_WAY", stlWayLabel },
					{ "CIV_TITLE", civTitleLabel },
					{ "CUST_PSTD", custPstdLabel },
					{ "CUST_PVN", custPvnLabel },
					{ "CUST_ADDR", custAddrLabel },
					{ "CUST_COM", custComLabel },
					{ "CUST_CTY", custCtyLabel },
					{ "CUST_DIST", custDistLabel },
					{ "CUST_NAME", custNameLabel2 },
					{ "CUST_TEL_NUM", custTelNumLabel },
					{ "CUST_MBL_NUM", custMblNumLabel } };

			Map<String, JLabel> labelMap = new HashMap();
			for (int i = 0; i < headerLabels.length; i++) {
				labelMap.put(headerLabels[i][0].toString(),
						(JLabel) headerLabels[i][1]);
			}

			for (String field : mandatoryFields.split(";"))
				if (field.length() != 0 && labelMap.containsKey(field))
					labelMap.get(field).setForeground(SystemColor.activeCaption);
		}

		dataSetFilterPanel.getVariables().put("PRIV_CUSTOMER_ORDER",
				"CUSTOMER_ORDER_VIEW");

		boolean controlPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
		VariantHolder keyPatterns = new VariantHolder();

		// Price columns and totals are hidden only when price-view control is on and the user
		// lacks DOC_RETAIL_PRICE_VIEW.
		if (controlPrice
				&& !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW",
						Global.UNKNOWN_ID, keyPatterns)) {
			detailDataSet.getColumn("INIT_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("INIT_DISC_RATE").setVisible(0);
			detailDataSet.getColumn("INIT_FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("INIT_VAL").setVisible(0);
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			detailDataSet.getColumn("RTN_VAL").setVisible(0);
			detailDataSet.getColumn("RPL_VAL").setVisible(0);
			
			label69.setVisible(false);
			dbLabel9.setVisible(false);
			label71.setVisible(false);
			dbLabel11.setVisible(false);
			initValLabel.setVisible(false);
			dbLabel2.setVisible(false);

			masterDataSet.getColumn("TTL_VAL").setVisible(0);

			// Unbinding the text field keeps the hidden total from still being shown through the
			// field.
			textField23.setColumnName(null);

			masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			textField17.setColumnName(null);

			masterDataSet.getColumn("TTL_RTN_VAL").setVisible(0);
			textField21.setColumnName(null);

			masterDataSet.getColumn("TTL_INIT_VAL").setVisible(0);
			textField15.setColumnName(null);

			masterDataSet.getColumn("TTL_RPL_VAL").setVisible(0);
			textField19.setColumnName(null);
			
			// TTL_PAY_VAL is hidden, but textField19 is cleared again here and no field is unbound
			// for this column.
			masterDataSet.getColumn("TTL_PAY_VAL").setVisible(0);
			textField19.setColumnName(null);


			masterDataSet.getColumn("TTL_MISC_FEE").setVisible(0);
			textField47.setColumnName(null);

		}
	}

	// Gathers code tables and parameters before the UI is set up; the returned array is passed to
	// prepared(), which reads it by the same slot indexes.
	protected Object prepareData() throws Exception {
		entityClass = CustomerOrder.class;
		keyColumns = new String[] { "CUO_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID" });

		RecordSet booleanRs = SysCodeHelper.getRecordSet("BOOLEAN");
		RecordSet cuoProgRs = SysCodeHelper.getRecordSet("CUO_PROG");
		RecordSet joinedRecordSet = RetailCircleHelper.getJoinedRecordSet();
		RecordSet editionRs = SysCodeHelper.getRecordSet("EDITION");
		RecordSet cuoDelivWayRs = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
		RecordSet colorRecordSet = ColorHelper.getRecordSet();
		RecordSet specRs = SpecHelper.getRecordSet();

		ArrayList specValues = SpecHelper.getSpecValues();
		HashMap specCaptions = SpecHelper.getSpecCaptions();

		Variant defaultSpecNumber = SpecHelper.getDefaultSpecNumber();
		RecordSet cuoRtnWayRs = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
		RecordSet cuoStlWayRs = SysCodeHelper.getRecordSet("CUO_STL_WAY");

		RecordSet attr1DataSet = SysCodeHelper.getRecordSet("CUO_ATTR_1");
		RecordSet attr2DataSet = SysCodeHelper.getRecordSet("CUO_ATTR_2");
		RecordSet detailAttr1DataSet = SysCodeHelper
				.getRecordSet("CUO_DTL_ATTR_1");
		RecordSet detailAttr2DataSet = SysCodeHelper
				.getRecordSet("CUO_DTL_ATTR_2");
		RecordSet exSysIdDataSet = SysCodeHelper.getRecordSet("EX_SYS_ID");
		RecordSet docTypeRs = SysCodeHelper.getRecordSet("DOC_TYPE");

		RecordSet miscFeeRs = SysCodeHelper.getRecordSet("CUO_MISC_FEE_ITEM");

		// Several parameters are pattern tables looked up with the key "CUO" for this document
		// type, or "DOC_DTL" for the data collector settings.
		adjusting = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "CUO" }, null));
		headerAttributes = SysParameterHelper
				.getValue("CUSTOMER_ORDER_ATTRIBUTES");
		detailAttributes = SysParameterHelper
				.getValue("CUSTOMER_ORDER_DETAIL_ATTRIBUTES");

		masterComponents.put(docNumberField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "CUO" }, null)));

		cuoNum = DocProductClassColumnsExtender.getFormula("CUO");

		freezeAtWrong = BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { "CUO" }, null));

		dataCollectorDevice = (String) new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {
				"DOC_DTL" }, null);
		dataCollectorFormatFile = (String) new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {
				"DOC_DTL" }, null);

		boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// Pattern.compile throws if the parameter is null or not a valid regular expression, which
		// aborts the whole preparation.
		boxCodePattern = Pattern.compile(boxCodeMatchingRule);
		Object[] array = new Object[20];
		array[0] = booleanRs;
		array[1] = cuoProgRs;
		array[2] = joinedRecordSet;
		array[3] = editionRs;
		array[4] = cuoDelivWayRs;
		array[5] = colorRecordSet;
		array[6] = specRs;
		array[7] = specValues;
		array[8] = specCaptions;
		array[9] = defaultSpecNumber;
		array[10] = cuoRtnWayRs;
		array[11] = cuoStlWayRs;
		array[13] = attr1DataSet;
		array[14] = attr2DataSet;
		array[15] = detailAttr1DataSet;
		array[16] = detailAttr2DataSet;
		array[17] = exSysIdDataSet;
		array[18] = docTypeRs;
		array[19] = miscFeeRs;

		mandatoryFields = SysParameterHelper.getValue("CUO_MANDATORY_FIELDS");

		statusCode = (String) new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] { "CUO" }, null);

		phoneNumPattern = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");
		// lastFilter is filled from the mobile phone number matching rule.
		lastFilter = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");

		addressManualEditingDisabled = BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
						.get(new String[] { "CUO" }, null));

		// A missing or non-numeric parameter is ignored, leaving dateRangeDays at -1.
		try {
			dateRangeDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		return array;
	}

	/**
	 * 根据被修改的列重新计算单价、折扣率和成交价，计算期间不再重入。
	 *
	 * @param column
	 *            被修改的列
	 */
	private void recalcPrices(Column column) {
		// Guard against re-entry: the setters below fire column-change events that call back into
		// this method, so a non-null marker means a recalculation is already running and the
		// nested call must do nothing.
		if (selectedNumber != null)
			return;

		// The changed column's name doubles as the re-entry marker; it decides which branch runs
		// and is cleared in the finally block even if a setter throws.
		selectedNumber = column.getColumnName();
		try {
			DataSet dataSet = column.getDataSet();
			if (selectedNumber.equals("UNIT_PRICE")
					|| selectedNumber.equals("DISC_RATE")) {
				// If either factor is missing the final price cannot be derived, so it is set to
				// assigned-null rather than left holding a stale value.
				if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
					dataSet.setAssignedNull("FNL_PRICE");
				} else {
					// Final price is unit price times discount rate, e.g. 200 × 0.85 gives 170.
					// The product is computed in double, so the result can carry binary fraction
					// digits.
					dataSet
							.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet
									.getBigDecimal("UNIT_PRICE").doubleValue()
									* dataSet.getBigDecimal("DISC_RATE")
											.doubleValue()));
				}
			} else {
				// Editing the final price works backwards: a null final price clears both unit
				// price and discount rate.
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				} else if (dataSet.isNull("UNIT_PRICE")
						|| dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
					dataSet.setBigDecimal("UNIT_PRICE", dataSet
							.getBigDecimal("FNL_PRICE"));
					dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
				} else {
					// A final price above the unit price is capped at the unit price, so the
					// derived rate never exceeds 1.
					if (dataSet.getBigDecimal("FNL_PRICE").compareTo(
							dataSet.getBigDecimal("UNIT_PRICE")) > 0) {
						dataSet.setBigDecimal("FNL_PRICE", dataSet
								.getBigDecimal("UNIT_PRICE"));
					}

					// Discount rate is final over unit price, rounded half-up to two places, e.g.
					// 170 / 200 gives 0.85 and 100 / 300 gives 0.33.
					dataSet
							.setBigDecimal("DISC_RATE", new BigDecimal(
									dataSet.getBigDecimal("FNL_PRICE")
											.doubleValue()
											/ dataSet
													.getBigDecimal("UNIT_PRICE")
													.doubleValue()).setScale(2,
									BigDecimal.ROUND_HALF_UP));
				}
			}
		} finally {
			selectedNumber = null;
		}
	}

	private void sendSelectedEvent() {
		// The selection is sent only when checkBox3 is checked. When checkBox1 (the spread view)
		// is checked, the context is class, color and edition from the spread dataset; otherwise
		// it is the product ID of the current detail row.
		if (checkBox3.isSelected()) {
			HashMap context = new HashMap();
			if (checkBox1.isSelected()) {
				context.put("PROD_CLS_ID", detailTdDataSet
						.getBigDecimal("PROD_CLS_ID"));
				context
						.put("COLOR_ID", detailTdDataSet
								.getBigDecimal("COLOR_ID"));
				context.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				context.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(context);
		}
	}

	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();
		// Import is enabled only when new detail rows can be added and both data collector device
		// and format file are non-empty.
		boolean enabled = detailNewAction.isEnabled() && dataCollectorDevice != null
				&& dataCollectorDevice.length() > 0
				&& dataCollectorFormatFile != null
				&& dataCollectorFormatFile.length() > 0;
		// Setting the opposite value first makes the next call a real change, so listeners get a
		// property change event even when the state has not changed.
		detailImportAction.setEnabled(!enabled);
		detailImportAction.setEnabled(enabled);
	}
}
