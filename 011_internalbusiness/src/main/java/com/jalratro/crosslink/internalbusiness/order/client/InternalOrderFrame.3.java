package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {
  private StorageDataSet colorDataSet;

  private StorageDataSet batchDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet unitDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  private StorageDataSet checkDataSet;

  private StorageDataSet priceDataSet;

  private StorageDataSet attributeDataSet;

  private StorageDataSet auxDataSet;

  private TdDataSet detailTdDataSet;

  private TdDataSet bxiDataSet;

  private String dataPrivilegeField;

  private RecordSet attributeRecords = new RecordSet();

  private boolean autoCalc;

  private boolean allowEdit;

  private boolean bxiUnitColumnsVisible = false;

  private boolean freeProductBxiEnabled = true;

  private boolean bulkBxiEnabled = true;

  private boolean addressManualEditingDisabled = false;

  private ArrayList<DataSetAware> dataSetAwares = new ArrayList<DataSetAware>();

  private String currency;

  private String ownerUnitNum;

  private String docType;

  private String docTypeCode;

  private String bxiStockLimit;

  private String bxiMode = "";

  private String filterText = "";

  private StorageDataSet bxiDataSet2;

  /**
   * Unpacks the preparation array by fixed position: indexes 0 to 5 and 9 to 11 fill lookup
   * datasets, 6 to 8 set up the spec expansion, and 12 holds the attribute definitions. Moving any
   * entry elsewhere breaks these casts.
   */
  protected void prepared(Object params) {
    Object[] args = (Object[]) params;
    DataSetHelper.loadFromRecordSet(this.unitDataSet, (RecordSet) args[0]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) args[1]);
    DataSetHelper.loadFromRecordSet(this.checkDataSet, (RecordSet) args[2]);
    DataSetHelper.loadFromRecordSet(this.priceDataSet, (RecordSet) args[3]);
    DataSetHelper.loadFromRecordSet(this.batchDataSet, (RecordSet) args[4]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) args[5]);

    // A failed panel build is ignored, but recordCount is still called on the definitions, so a
    // null at index 12 throws here.
    RecordSet attributeDefinitions = (RecordSet) args[12];
    try {
      this.propertyListPanel.build(attributeDefinitions);
    } catch (Exception e) {
      // do nothing
    }
    // With no attribute definitions the attribute tab is removed rather than shown empty.
    if (attributeDefinitions.recordCount() == 0)
      this.detailPane.removeTabAt(this.detailPane.indexOfComponent(this.attributePanel));
    DataSetHelper.saveToRecordSet(this.attributeDataSet, this.attributeRecords, true, null);

    // Only direct children and one nested JPanel level are searched for DataSetAware editors;
    // anything deeper is not collected.
    for (int i = 0; i < this.propertyListPanel.getComponentCount(); ++i) {
      if (this.propertyListPanel.getComponent(i) instanceof DataSetAware)
        this.dataSetAwares.add((DataSetAware) this.propertyListPanel.getComponent(i));
      else if (this.propertyListPanel.getComponent(i) instanceof JPanel) {
        JPanel propertyPanel = (JPanel) this.propertyListPanel.getComponent(i);
        for (int j = 0; j < propertyPanel.getComponentCount(); ++j)
          if (propertyPanel.getComponent(j) instanceof DataSetAware)
            this.dataSetAwares.add((DataSetAware) propertyPanel.getComponent(j));
      }
    }

    StringBuffer specFieldNames2 = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
    DocProductClassColumnsExtender.extend(this.docTypeCode, this.detailDataSet, specFieldNames2, null);
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The spec column list is the one DocProductClassColumnsExtender was just given, so the
    // extender must run before this key layout is set.
    this.detailTdDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + specFieldNames2.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "EDITION:#*=EDITION_DESC",
            "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    this.detailTdDataSet.setValueColumns(new String[] {
        "QTY=#S", "VAL=S", "TAX=S", "MKV=S",
        "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S", "DELIV_MKV=S",
        "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S", "RCV_MKV=S" });
    // Only the ordered amounts can be edited; delivered and received amounts stay display only.
    this.detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
    this.detailTdDataSet.setExpandedKeyValues((ArrayList) args[6]);
    this.detailTdDataSet.setExpandedKeyCaptions((HashMap) args[7]);
    this.detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.detailTdDataSet.setDefaultExpandedKeyValue((Variant) args[8]);

    // QTY read-only tracks freeProductBxiEnabled only until it is set back to editable below,
    // after the bxi columns are configured.
    this.bxiDataSet2.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);
    StringBuffer specFieldNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.docTypeCode, this.bxiDataSet2, specFieldNames, null);
    if (this.bulkBxiEnabled) {
      this.bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
      this.bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
      this.productBxiInputPanel.setBulkBxiEnabled(true);
    }

    // SAT_NAME is shown only in bxi modes N and B.
    boolean useSAT = false;
    if (this.bxiMode.equalsIgnoreCase("N") || this.bxiMode.equalsIgnoreCase("B"))
      useSAT = true;
    if (useSAT) {
      this.bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
    }

    // Bxi quantity input stays enabled unless free product bxi is off and the mode is N; the same
    // flag decides whether QTY carries the "#" marker below.
    boolean enableBxiInput = this.freeProductBxiEnabled || !this.bxiMode.equalsIgnoreCase("N");
    this.productBxiInputPanel.setBxiDetailVisible(enableBxiInput);

    this.bxiDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=" + specFieldNames.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;"
                + "RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;"
                + "BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    // Gives "QTY=#S" when input is enabled and "QTY=S" when it is not.
    this.bxiDataSet.setValueColumns(new String[] { "QTY=" + (enableBxiInput ? "#" : "") + "S" });
    this.bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.bxiDataSet.setExpandedKeyValues((ArrayList) args[6]);
    this.bxiDataSet.setExpandedKeyCaptions((HashMap) args[7]);
    this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
    this.bxiDataSet.setDefaultExpandedKeyValue((Variant) args[8]);

    // Any exception while swapping listeners is swallowed, so if adding fails the box columns stay
    // uncalculated while the frame still opens.
    try {
      // replace the previous listener with one that chains to it and adds the box columns
      final CalcFieldsListener oldListener = this.bxiDataSet.getCalcFieldsListener();
      // The old listener is removed before the wrapper is added, so it runs once per row, from
      // inside the wrapper, instead of twice.
      if (oldListener != null) {
        this.bxiDataSet.removeCalcFieldsListener(oldListener);
      }

      this.bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {

        // Chains to any listener already set on bxiDataSet, so its calculated columns (QTY$SUM
        // among them) are filled before the box columns below read them; calling it last would
        // multiply by a stale or null QTY$SUM.
        public void calcFields(ReadRow row, DataRow calcRow, boolean postChange) {
          if (oldListener != null) {
            oldListener.calcFields(row, calcRow, postChange);
          }

          // A null box count clears both derived columns rather than leaving values from an
          // earlier row; the delivered and received branches below follow the same rule.
          if (row.isNull("BOX")) {
            calcRow.setAssignedNull("BOX_QTY");
            calcRow.setAssignedNull("BOX_VAL");
          } else {
            // BOX_QTY is boxes times the pieces counted in QTY$SUM, and BOX_VAL is that times
            // FNL_PRICE; for example 3 boxes of 12 pieces at 5.00 give BOX_QTY 36 and BOX_VAL
            // 180.00. A null FNL_PRICE or QTY$SUM here throws out of the listener.
            calcRow.setBigDecimal("BOX_QTY",
                row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("BOX_VAL",
                row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
          }
          if (row.isNull("DELIV_BOX")) {
            calcRow.setAssignedNull("DELIV_BOX_QTY");
            calcRow.setAssignedNull("DELIV_BOX_VAL");
          } else {
            calcRow.setBigDecimal("DELIV_BOX_QTY",
                row.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("DELIV_BOX_VAL",
                row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
          }
          if (row.isNull("RCV_BOX")) {
            calcRow.setAssignedNull("RCV_BOX_QTY");
            calcRow.setAssignedNull("RCV_BOX_VAL");
          } else {
            calcRow.setBigDecimal("RCV_BOX_QTY",
                row.getBigDecimal("RCV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("RCV_BOX_VAL",
                row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("RCV_BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {
      // do nothing
    }

    this.boxSumLabel.setColumnName("BOX_SUM");
    this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    this.boxValSumLabel.setColumnName("BOX_VAL_SUM");

    this.bxiDataSet2.getColumn("QTY").setReadOnly(false);

    DataSetHelper.loadFromRecordSet(this.auxDataSet, (RecordSet) args[9]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) args[10]);
    DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet) args[11]);
    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);

    // 做权限控制处理
    boolean stockCostViewControl = BoolStr
        .getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    boolean retailPriceViewControl = BoolStr
        .getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
    VariantHolder vh = new VariantHolder();
    // The two price controls exclude each other: a user who may not see stock cost loses every
    // amount column, which already covers the retail ones, so the retail check is made only when
    // the cost check passes.
    if (stockCostViewControl
        && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, vh)) {
      this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
      this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      this.detailDataSet.getColumn("VAL").setVisible(0);
      this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("MKV").setVisible(0);
      this.detailDataSet.getColumn("TAX_RATE").setVisible(0);
      this.detailDataSet.getColumn("TAX").setVisible(0);
      this.detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      this.detailDataSet.getColumn("DELIV_TAX").setVisible(0);
      this.detailDataSet.getColumn("DELIV_MKV").setVisible(0);
      this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
      this.detailDataSet.getColumn("RCV_TAX").setVisible(0);
      this.detailDataSet.getColumn("RCV_MKV").setVisible(0);
      this.detailTtlValLabel.setVisible(false);
      this.lengthValueLabel.setVisible(false);
      this.detailTtlTaxLabel.setVisible(false);
      this.taxSumLabel.setVisible(false);
      this.detailTtlMkvLabel.setVisible(false);
      this.mkValueLabel.setVisible(false);
      this.bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
      this.bxiDataSet.getColumn("DISC_RATE").setVisible(0);
      this.bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
      this.bxiDataSet.getColumn("BOX_VAL").setVisible(0);
      this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      this.bxiDataSet.getColumn("TAX_RATE").setVisible(0);
      this.bxiDataSet.getColumn("DELIV_BOX_VAL").setVisible(0);
      this.bxiDataSet.getColumn("RCV_BOX_VAL").setVisible(0);
      this.ibcTypeLabel.setVisible(false);
      this.boxValSumLabel.setVisible(false);
      this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
      this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
      this.masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
      this.masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
      this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
      this.masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
      this.createdLabel.setVisible(false);
      this.footerTtlValValueLabel.setVisible(false);
      // Unbinding these fields keeps hidden amounts from showing through bound editors as well as
      // through columns.
      this.codeField.setColumnName(null);
      this.dateField.setColumnName(null);
      this.mkUnitPriceField.setColumnName(null);
      this.fnlPriceField.setColumnName(null);
      this.extraField.setColumnName(null);
      this.mkDeliveryValueField.setColumnName(null);
      this.receiverField.setColumnName(null);
      this.reasonField.setColumnName(null);
      this.mkReceiptValueField.setColumnName(null);
    } else if (retailPriceViewControl
        && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, vh)) {
      this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("MKV").setVisible(0);
      this.detailDataSet.getColumn("DELIV_MKV").setVisible(0);
      this.detailDataSet.getColumn("RCV_MKV").setVisible(0);
      this.detailTtlMkvLabel.setVisible(false);
      this.mkValueLabel.setVisible(false);
      this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
      this.masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
      this.masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
      this.mkUnitPriceField.setColumnName(null);
      this.mkDeliveryValueField.setColumnName(null);
      this.mkReceiptValueField.setColumnName(null);
    }

    boolean enabledSpread = BoolStr
        .getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"));
    // doClick fires the box's own listeners, so the default behaves just like the user ticking it;
    // it runs only when the parameter is true, on a box assumed unticked.
    if (enabledSpread)
      this.spreadCheckBox.doClick();

    boolean defaultProductInputVisible = BoolStr
        .getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"));
    if (defaultProductInputVisible)
      this.productInputCheckBox.doClick();

    boolean defaultBxiAssistInputVisible = BoolStr
        .getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"));
    if (defaultBxiAssistInputVisible)
      this.bxiAssistInputCheckBox.doClick();

    this.filterText = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
    this.dataPrivilegeField = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
    // equals is called on the parameter value, so a missing INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD
    // throws here. Only the side it names gets the view privilege; the other is set to null.
    this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
        this.dataPrivilegeField.equals("DELIVER") ? "INTERNAL_ORDER_VIEW" : null);
    this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
        this.dataPrivilegeField.equals("RECEIVER") ? "INTERNAL_ORDER_VIEW" : null);
    this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.currency);
    this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.ownerUnitNum);
    this.productInputPanel.setStockLimit(this.docType);
    this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);
    this.productInputPanel.setFreezeAtWrong(this.allowEdit);
    this.productBxiInputPanel.setFreezeAtWrong(this.autoCalc);
    if (!this.bxiUnitColumnsVisible) {
      this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    if (this.addressManualEditingDisabled) {
      // Marking the address fields false in masterComponents keeps them out of manual editing when
      // addressManualEditingDisabled is set.
      for (DataSetAware dataSetAware : new DataSetAware[] { countField, delivPvnField, delivCtyField, delivDistField,
          delivAddrField }) {
        this.masterComponents.put(dataSetAware, false);
      }
    }

  }

  /**
   * All five condition items open a picker. Selecting several records gives a String array for a
   * multi-value condition, and selecting one gives a plain String.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "SRC_DOC_UNIT_CODE",
        "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {

      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object result = null;
        // endsWith is used for the unit code while the other items need an exact name, so any item
        // whose name ends in SRC_DOC_UNIT_CODE is picked as a unit.
        if (item.name.endsWith("SRC_DOC_UNIT_CODE")) {
          RecordSet rs = SysOwnerUnitSelectDialog.select(InternalOrderFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "PT", null, true,
              true);
          // Takes getRecord(0) whenever there are not more than one record, so an empty non-null
          // selection throws instead of returning false.
          if (rs != null)
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); ++i)
                ((String[]) result)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
            } else {
              result = rs.getRecord(0).getField("UNIT_CODE").getString();
            }
        } else if (item.name.equals("DELIV_WAREH_NUM") || item.name.equals("RCV_WAREH_NUM")) {
          RecordSet rs = SysOwnerUnitSelectDialog
              .select(
                  InternalOrderFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                  "WH",
                  null,
                  true,
                  true,
                  item.name.equals("RCV_WAREH_NUM") ? "INTERNAL_ORDER_VIEW"
                      : null);
          if (rs != null)
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); ++i)
                ((String[]) result)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
            } else {
              result = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
        } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          RecordSet rs = SysOwnerPersonnelSelectDialog.select(
              InternalOrderFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer()
                  .getEnv("OWNER_ID"), "US", null, true, true);
          if (rs != null)
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); ++i)
                ((String[]) result)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
            } else {
              result = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
        }
        // Leaves value unchanged and returns false when the dialog is cancelled.
        if (result != null)
          value.value = result;
        return result != null;
      }
    });
  }

  private JdbLabel boxQtySumLabel;

  private JLabel delivAddrLabel;

  private JdbTextField delivAddrField;

  private JdbLabel footerTtlValValueLabel;

  private JLabel createdLabel;

  private JPanel panel;

  private JdbLabel boxSumLabel;

  private JdbTable bxiTable;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private JLabel cancelledLabel;

  private JLabel suspendedLabel;

  private JCheckBox spreadCheckBox;

  private JCheckBox productInputCheckBox;

  private JCheckBox bxiAssistInputCheckBox;

  private JLabel detailTtlMkvLabel;

  private JLabel detailTtlValLabel;

  private JPanel attributePanel;

  private PropertyListPanel propertyListPanel;

  private JdbTextField dateField;

  private JdbTextField codeField;

  private JdbTextField mkReceiptValueField;

  private JdbTextField reasonField;

  private JdbTextField receiverField;

  private JdbTextField mkDeliveryValueField;

  private JdbTextField extraField;

  private JdbTextField fnlPriceField;

  private JdbTextField mkUnitPriceField;

  private JdbLabel mkValueLabel;

  private JLabel infoLabel;

  private JdbTextField delivPvnField;

  private JdbTextField delivCtyField;

  private JdbTextField delivDistField;

  private JdbLabel lengthValueLabel;

  private JdbLabel boxValSumLabel;

  private JLabel detailTtlTaxLabel;

  private JdbLabel taxSumLabel;

  private JLabel ibcTypeLabel;

  private JdbTextField countField;
}
