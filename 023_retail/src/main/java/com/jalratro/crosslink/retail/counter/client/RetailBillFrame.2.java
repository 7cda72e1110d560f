package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.customer.config.client.CustomerIifDefinitionHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RetailBillFrame extends MasterDetailFrame {
    private PayNewAction payNewAction = new PayNewAction();
    private PayDeleteAction payDeleteAction = new PayDeleteAction();
    private PayClearAction payClearAction = new PayClearAction();

    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();

    private int defaultDaysInDocFilter = -1;
    private boolean absentPriceAllowed = false;
    private BigDecimal cachedPrice = null;
    private String cachedProdCode; 
    private BigDecimal cachedProdClsId = null;
    private String cachedColor;
    private boolean manualPricingReasonMandatory = false;
    private String mprReasonCode = null;
    private String itemKey;
    private RoundUnit roundUnit = null;
    private String detailRoundRule;
    private RoundUnit detailRoundUnit = null;
    private HashMap<BigDecimal, BigDecimal> exchangeRates = new HashMap<BigDecimal, BigDecimal>();
    private boolean readOnlyMode = false;
    private String currentBillNo = null;

    private boolean multiCounterAllowed;

    private boolean uidEnabled = true;
    private boolean allowNegativeQty = false;
    private boolean confirmed = false;
    private String billAttributes = "";
    private boolean importing = false;
    private boolean customerInstantInfoEnabled = false;
    private String detailAttributes = "";

    private JLabel detailRowCountValueLabel;
    private JdbTable itemTable;
    private JdbTextField billNoField;
    private JComboBox unitHierComboBox;
    private JdbTextField fnlPriceField;
    private JdbTextField egcValField;
    private JdbLabel infoLabel;
    private JLabel totalTitleLabel;
    private JLabel payRowCountLabel;
    private ProductInputPanel productInputPanel;
    private JCheckBox spreadedCheckBox;
    private JCheckBox assisInputCheckBox;
    private JdbLabel infoLabel2;
    private JLabel payValSummaryLabel;
    private JdbTextField docNumberField;
    private JdbTextField modeField;
    private JdbTextField qtyField;
    private StorageDataSet uidDataSet;
    private StorageDataSet sellerDataSet;
    private StorageDataSet payDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet reverseDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet dcDataSet;
    private StorageDataSet retailModeDataSet;
    private StorageDataSet counterDataSet;
    private StorageDataSet payModeDataSet;
    private StorageDataSet currencyDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet billKindDataSet;
    private StorageDataSet attr1Set;
    private StorageDataSet attr2Set;
    private TdDataSet detailTdDataSet;
    private JdbLabel egcValLabel2;
    private JLabel pntValLabel;
    private StorageDataSet editionDataSet;
    private JPanel billAttrPanel;
    private JLabel billAttr1Label;
    private JdbComboBox attr1Combo;
    private JLabel billAttr2Label;
    private JdbComboBox attr2Combo;
    private JLabel cmaNumLabel;
    private JPanel buttonPanel;
    private JdbButton actionButton;
    private JPanel attributePanel;
    private PropertyListPanel propertyPanel;
    private RecordSet attributeRecords = new RecordSet();
    private StorageDataSet bksModeDataSet;
    private StorageDataSet custAttrDataSet;
    private ArrayList<DataSetAware> dataSetAwareList = new ArrayList<DataSetAware>();
    private StorageDataSet instantInfoDataSet;
    private boolean freezeAtWrongFormula;
    private String extenderName;
    private StorageDataSet detailAttr1DataSet;
    private StorageDataSet detailAttr2DataSet;
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private String boxCodeMatchingRule = null;
    private java.util.regex.Pattern boxCodePattern = null;
    private String draftBillNo;
    private String draftKey;
    private String detailValueReviseMode;

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(payDataSet);
        detailNewActions.put(payDataSet, payNewAction);
        detailDeleteActions.put(payDataSet, payDeleteAction);
        detailClearActions.put(payDataSet, payClearAction);
        detailRowCountLabels.put(payDataSet, payRowCountLabel);

        detailDataSets.add(uidDataSet);
        detailDeleteActions.put(uidDataSet, uidDeleteAction);
        detailClearActions.put(uidDataSet, uidClearAction);
        detailRowCountLabels.put(uidDataSet, detailRowCountValueLabel);
        
        detailDataSets.add(sellerDataSet);
        detailDataSets.add(custAttrDataSet);
        detailDataSets.add(instantInfoDataSet);
    }

    protected Object prepareData() throws Exception {
        entityClass = RetailBill.class;

        // A bill is identified by shop and bill number. Detail and pay rows are keyed by LINE_NUM
        // within the bill.
        keyColumns = new String[] {"SHOP_ID", "RLB_NUM"};
        detailKeyColumns.put(detailDataSet,new String[]{"LINE_NUM"});
        detailKeyColumns.put(payDataSet,new String[]{"LINE_NUM"});

        try{
			// A missing or non-numeric parameter leaves the value at -1.
			defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		}catch(Exception e){
		}		
        
        
        VariantHolder holder = new VariantHolder();
        holder.value = new TransientRecordSet[2];
        ((TransientRecordSet[])holder.value)[1] = new TransientRecordSet();
        // Each slot of this array is read back by index in prepared(), so the order here and the
        // indexes there must change together. Slots 7, 8 and 9 feed the spec expansion of the
        // detail grid, 12 fills the unit hierarchy combo, and 15 holds the customer instant-info
        // definitions.
        Object[] os = new Object[21];
        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        os[1] = SysCodeHelper.getRecordSet("RLB_PROG"); //抽取零售进程类别信息
        os[2] = SysCodeHelper.getRecordSet("RT_MODE");
        os[3] = PaymentModeHelper.getRecordSet();
        os[4] = CurrencyHelper.getRecordSet();
        os[5] = ColorHelper.getRecordSet();
        os[6] = SpecHelper.getRecordSet();
        os[7] = SpecHelper.getSpecValues();
        os[8] = SpecHelper.getSpecCaptions();
        os[9] = SpecHelper.getDefaultSpecNumber();

        os[10] = SysCodeHelper.getRecordSet("SHOP_TYPE");
        os[11] = SysCodeHelper.getRecordSet("RLB_KIND");
        os[12] = SysUnitHierarchyHelper.getJoinedRecordSet();
        os[13] = SysCodeHelper.getRecordSet("EDITION");
        os[14] = SysCodeHelper.getRecordSet("MPR_RSN");

        os[15] = CustomerIifDefinitionHelper.getRecordSet();
        os[16] = SysCodeHelper.getRecordSet("RLB_ATTR_1");
        os[17] = SysCodeHelper.getRecordSet("RLB_ATTR_2");
        os[18] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_1");
        os[19] = SysCodeHelper.getRecordSet("RLB_DTL_ATTR_2");
        os[20] = SysCodeHelper.getRecordSet("BKS_MODE");

        cachedProdCode= SysParameterHelper.getValue("HOME_CURRENCY_CODE");
        cachedColor=SysParameterHelper.getValue("DEFAULT_PAY_MODE_CODE");

        manualPricingReasonMandatory = BoolStr.getBoolean(SysParameterHelper.getValue("RLB_MANDATORY_MANUAL_PRICING_REASON"));

        itemKey=SysParameterHelper.getValue("RLB_ROUND_RULE");
        // An empty round rule falls back to "2". The same default applies to the detail rule
        // below.
        roundUnit = new RoundUnit(itemKey.length()==0?"2":itemKey);

        detailRoundRule = SysParameterHelper.getValue("RLB_DETAIL_ROUND_RULE");
        detailRoundUnit = new RoundUnit(detailRoundRule.length()==0?"2":detailRoundRule);

        absentPriceAllowed =
                BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_ABSENT_PRICE_ALLOWED"));

        multiCounterAllowed =
            BoolStr.getBoolean(SysParameterHelper.getValue("MULTI_COUNTER_IN_ONE_RLB_ALLOWED"));

        // This parameter is a pattern table keyed by document type, and only the "RLB" entry is
        // looked up. The same lookup is used for the negative quantity, formula lock and doc
        // number settings.
        uidEnabled = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED"))).get(new String[]{"RLB"},null));
        allowNegativeQty = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))).get(new String[]{"RLB"},null));

        // Trimmed so that surrounding blanks in the parameter do not change the boolean result.
        confirmed=BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_FIXED_UNIT_PRICE").trim());

        freezeAtWrongFormula = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))).get(new String[]{"RLB"},null));
        billAttributes = SysParameterHelper.getValue("RETAIL_BILL_ATTRIBUTES");

        importing = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_MARKETING_ACTIVITY_ENABLED"));

        customerInstantInfoEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("RETAIL_BILL_CUSTOMER_INSTANT_INFO_ENABLED"));

        detailAttributes = SysParameterHelper.getValue("RETAIL_BILL_DETAIL_ATTRIBUTES");

        masterComponents.put(docNumberField,new Boolean(BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))).get(new String[]{"RLB"},null))));

        extenderName = DocProductClassColumnsExtender.getFormula("RLB");
        dataCollectorDevice = (new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))).get(new String[]{"DOC_DTL"},null);
        dataCollectorFormatFile = (new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))).get(new String[]{"DOC_DTL"},null);
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // An invalid expression in the parameter throws here and aborts the whole preparation.
        boxCodePattern = java.util.regex.Pattern.compile(boxCodeMatchingRule);

        draftBillNo = (new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))).get(new String[]{"RLB"},null);

        draftKey=SysParameterHelper.getValue("RETAIL_RETURNING_SHOP_RANGE");
        // An empty returning shop range defaults to "S".
        if (draftKey.length()==0) draftKey="S";

        detailValueReviseMode = SysParameterHelper.getValue("RLB_DETAIL_VALUE_REVISE_MODE");

        return os;
    }

    protected void prepared(Object result) {
        Object[] os = (Object[])result;
        DataSetHelper.loadFromRecordSet(booleanDataSet,(RecordSet)os[0]);
        RecordSet set=(RecordSet)os[1];
        DataSetHelper.loadFromRecordSet(dcDataSet,set);
        DataSetHelper.loadFromRecordSet(retailModeDataSet,(RecordSet)os[2]);
        DataSetHelper.loadFromRecordSet(payModeDataSet,(RecordSet)os[3]);
        DataSetHelper.loadFromRecordSet(currencyDataSet,(RecordSet)os[4]);
        DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet)os[5]);
        DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet)os[6]);
        DataSetHelper.loadFromRecordSet(reverseDataSet,(RecordSet)os[10]);
        DataSetHelper.loadFromRecordSet(billKindDataSet,(RecordSet)os[11]);
        DataSetHelper.loadFromRecordSet(attr1Set,(RecordSet)os[16]);
        DataSetHelper.loadFromRecordSet(attr2Set,(RecordSet)os[17]);
        DataSetHelper.loadFromRecordSet(detailAttr1DataSet,(RecordSet)os[18]);
        DataSetHelper.loadFromRecordSet(detailAttr2DataSet,(RecordSet)os[19]);
        DataSetHelper.loadFromRecordSet(bksModeDataSet,(RecordSet)os[20]);

        Vector unitHierComboBoxCodeValues = new Vector();
        // The leading entry with a null code gives the combo an empty choice, and index 0 selects
        // it below.
        unitHierComboBoxCodeValues.add(new CodeValue(null, ""));
        for (int rowIndex = 0; rowIndex < ((RecordSet)os[12]).recordCount();
             rowIndex++) {
            unitHierComboBoxCodeValues.add(new CodeValue(((RecordSet)os[12]).
                    getRecord(rowIndex).getField("UNIT_HIER_ID").getString(),
                    ((RecordSet)os[12]).getRecord(rowIndex).getField(
                            "UNIT_HIER_NAME").getString()));
        }

        unitHierComboBox.setModel(new DefaultComboBoxModel(
                unitHierComboBoxCodeValues));

        unitHierComboBox.setSelectedIndex(0);

        DataSetHelper.loadFromRecordSet(editionDataSet,(RecordSet)os[13]);

        DataSetHelper.loadFromRecordSet(counterDataSet, (RecordSet)os[14]);
        // When a manual pricing reason is optional, a row with a null CODE is added so the reason
        // can be left blank. When it is mandatory, only the loaded codes are offered.
        if(!manualPricingReasonMandatory) {
            counterDataSet.insertRow(true);
            counterDataSet.setAssignedNull("CODE");
            counterDataSet.post();
        }
        // This takes CODE from whatever row is current after loading and the optional insert. If
        // there are no rows at all, the value is null.
        mprReasonCode = counterDataSet.rowCount() == 0 ? null : counterDataSet.getString("CODE");

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        StringBuffer prodClassColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;"
                + "DISC_RATE;FNL_PRICE;ORG_UNIT_PRICE;ORG_DISC_RATE;ORG_FNL_PRICE;"
                + "RT_MODE;RT_MODE_DESC;"
                + "MPR_RSN;MPR_RSN_DESC");
        // The extender may append further product class columns to this buffer, so the buffer must
        // be extended before it is used in the key column definition.
        DocProductClassColumnsExtender.extend(extenderName, detailDataSet,
                                              prodClassColumns, null);
        // Key columns map each input key to the columns filled from it. SPEC_NUM is expanded into
        // one value column per spec within SPEC_GRP_ID, using the values, captions and default
        // loaded in prepareData.
        detailTdDataSet.setKeyColumns(new String[] {
                                      "PROD_CLS_CODE:*=" +
                                      prodClassColumns.toString(),
                                      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                      "EDITION:#*=EDITION_DESC",
                                      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                      "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
        detailTdDataSet.setValueColumns(
            new String[] {"QTY=#S", "VAL=S"});
        detailTdDataSet.setEnabledValueColumns(
            new String[] {"QTY", "VAL"});
        detailTdDataSet.setExpandedKeyValues(
            (ArrayList)os[7]);
        detailTdDataSet.setExpandedKeyCaptions(
            (HashMap)os[8]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue(
            (Variant)os[9]);
        if(BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))){
            spreadedCheckBox.doClick();
        }

        currencyDataSet.first();
        // A blank home currency code falls back to the first currency row. The loop below then
        // overwrites this with the row whose CURR_CODE matches, if there is one.
        if(cachedProdCode==null || cachedProdCode.trim().length()==0) {
            cachedPrice=(BigDecimal)currencyDataSet.getBigDecimal("CURR_ID");
        }

        currencyDataSet.first();
        // One pass both resolves the configured currency and records every currency's exchange
        // rate by CURR_ID. Rows with a null CURR_CODE would throw on equals.
        for(int i=0;i<currencyDataSet.rowCount();i++) {
            if(currencyDataSet.getString("CURR_CODE").equals(cachedProdCode)) cachedPrice=(BigDecimal)currencyDataSet.getBigDecimal("CURR_ID");
            exchangeRates.put(currencyDataSet.getBigDecimal("CURR_ID"), currencyDataSet.getBigDecimal("EXCH_RATE"));
            currencyDataSet.next();
        }

        payModeDataSet.first();

        // A blank default pay mode code falls back to the first pay mode row. Otherwise the loop
        // keeps the last row whose code matches, and leaves the value null when none matches.
        if (cachedColor == null || cachedColor.trim().length() == 0) {
            cachedProdClsId = (BigDecimal) payModeDataSet.
                         getBigDecimal("PAY_MODE_ID");
        }else{
            for(int i=0;i<payModeDataSet.rowCount();i++) {
                if(payModeDataSet.getString("PAY_MODE_CODE").equals(cachedColor))
                    cachedProdClsId=(BigDecimal)payModeDataSet.getBigDecimal("PAY_MODE_ID");
                payModeDataSet.next();
            }
        }

        if(confirmed) {
            detailDataSet.getColumn("UNIT_PRICE").setEditable(false);
        }

        boolean shouldDisplayDetailAttr1 = false;
        boolean shouldDisplayDetailAttr2 = false;
        if (detailAttributes.length() > 0) {
            // Each entry is either a bare name or "NAME=flag". A flagged entry counts only when
            // the flag is A or D, case-insensitive. For example,
            // "RLB_DTL_ATTR_1=a;RLB_DTL_ATTR_2=X" shows attribute 1 and hides attribute 2. A bare
            // "RLB_DTL_ATTR_2" would show it.
            for (String detailAttribute : detailAttributes.split(";")) {
                String s = detailAttribute;
                String[] ss = s.split("=");
                if (ss.length > 1) {
                    s = (ss[1].equalsIgnoreCase("A") || ss[1].equalsIgnoreCase("D")) ? ss[0] : "";
                }
                if (s.equals("RLB_DTL_ATTR_1"))
                    shouldDisplayDetailAttr1 = true;
                else if (s.equals("RLB_DTL_ATTR_2"))
                    shouldDisplayDetailAttr2 = true;
            }
        }
        detailDataSet.getColumn("RLB_DTL_ATTR_1_DESC").setVisible(shouldDisplayDetailAttr1 ? 1 : 0);
        detailDataSet.getColumn("RLB_DTL_ATTR_2_DESC").setVisible(shouldDisplayDetailAttr2 ? 1 : 0);

        boolean priceViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
        VariantHolder lockedPropertyCodeHolder = new VariantHolder();
        // Price viewing is restricted only when the parameter is on and the user lacks the
        // DOC_RETAIL_PRICE_VIEW right. In that case every price and value column and label is
        // hidden, and the text fields are unbound so their values are not shown.
        if(priceViewControl && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, lockedPropertyCodeHolder)) {
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);
            payValSummaryLabel.setVisible(false);
            infoLabel2.setVisible(false);
            payDataSet.getColumn("ORG_PAY_VAL").setVisible(0);
            payDataSet.getColumn("EXCH_RATE").setVisible(0);
            payDataSet.getColumn("PAY_VAL").setVisible(0);
            totalTitleLabel.setVisible(false);
            infoLabel.setVisible(false);
            masterDataSet.getColumn("TTL_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_PAY_VAL").setVisible(0);
            masterDataSet.getColumn("PNT_ENC").setVisible(0);
            masterDataSet.getColumn("PNT_PS").setVisible(0);
            masterDataSet.getColumn("EGC_VAL").setVisible(0);
            pntValLabel.setVisible(false);
            egcValLabel2.setVisible(false);
            qtyField.setColumnName(null);
            modeField.setColumnName(null);
            fnlPriceField.setColumnName(null);

            billNoField.setColumnName(null);
            egcValField.setColumnName(null);
        }

        readOnlyMode = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
        currentBillNo = SysParameterHelper.getValue("RLB_PAY_VALUE_RANGE");
        // An empty pay value range defaults to "=".
        if(currentBillNo.length() == 0) currentBillNo = "=";

		if(BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))){
            assisInputCheckBox.doClick();
        }
            dataSetFilterPanel.getVariables().put("PRIV_SHOP", "RETAIL_BILL_VIEW");
            dataSetFilterPanel.getVariables().put("PRIV_COUNTER", null);
            dataSetFilterPanel.getVariables().put("MODE","O");

        productInputPanel.setOverwrite(false);
        productInputPanel.setOverwriteVisible(false);
        productInputPanel.setFreezeAtWrong(freezeAtWrongFormula);

        boolean shouldDisplayAttr1 = false;
        boolean shouldDisplayAttr2 = false;

        if (billAttributes.length() > 0) {
            // This is the same parsing rule as the detail attributes: a bare name or a name
            // flagged A or D makes the attribute visible.
            for (String billAttribute : billAttributes.split(";")) {
                String s = billAttribute;
                String[] ss = s.split("=");
                if (ss.length > 1) {
                    s = (ss[1].equalsIgnoreCase("A") || ss[1].equalsIgnoreCase("D")) ? ss[0] : "";
                }
                if (s.equals("RLB_ATTR_1"))
                    shouldDisplayAttr1 = true;
                else if (s.equals("RLB_ATTR_2"))
                    shouldDisplayAttr2 = true;
            }

            // The attribute tab is dropped only when neither attribute survives the parsing. If
            // just one survives, the tab stays and only the other label and combo are hidden.
            if (!shouldDisplayAttr1 && !shouldDisplayAttr2)
                detailPane.removeTabAt(detailPane.indexOfComponent(
                        billAttrPanel));

            billAttr1Label.setVisible(shouldDisplayAttr1);
            attr1Combo.setVisible(shouldDisplayAttr1);
            billAttr2Label.setVisible(shouldDisplayAttr2);
            attr2Combo.setVisible(shouldDisplayAttr2);
        } else {
            // With no bill attributes configured, the tab is removed, and both description columns
            // end up hidden below because the flags stay false.
            detailPane.removeTabAt(detailPane.indexOfComponent(billAttrPanel));
        }
        masterDataSet.getColumn("RLB_ATTR_1_DESC").setVisible(shouldDisplayAttr1 ? 1 : 0);
        masterDataSet.getColumn("RLB_ATTR_2_DESC").setVisible(shouldDisplayAttr2 ? 1 : 0);

        // RVS_VAL is shown only when the revise mode is exactly "PS". A null or any other value
        // hides it.
        if (detailValueReviseMode != null && detailValueReviseMode.equals("PS"))
            detailDataSet.getColumn("RVS_VAL").setVisible(1);
        else
            detailDataSet.getColumn("RVS_VAL").setVisible(0);

        if(!importing) {
            cmaNumLabel.setVisible(false);
            buttonPanel.setVisible(false);
        }

        if (customerInstantInfoEnabled) {
            RecordSet customerIifRecords = (RecordSet) os[15];
            // An empty definition set removes the tab. Otherwise the panel is built, and a build
            // failure is only printed, so the frame still opens.
            if (customerIifRecords.recordCount() == 0)
                detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
            else{
                try{
                    propertyPanel.build(customerIifRecords);
                }catch(Exception e){
                    e.printStackTrace();
                }
                DataSetHelper.saveToRecordSet(this.custAttrDataSet,this.attributeRecords,true,null);
            }
            // Components of the property panel that bind to data sets are collected here so they
            // can be handled together with the rest of the form.
            for (int i=0;i<propertyPanel.getComponentCount();i++){
                if (propertyPanel.getComponent(i) instanceof DataSetAware){
                    dataSetAwareList.add((DataSetAware)propertyPanel.getComponent(i));
                }
            }
        } else {
            detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
        }

        productInputPanel.setStockLimit(draftBillNo);
    }

}
