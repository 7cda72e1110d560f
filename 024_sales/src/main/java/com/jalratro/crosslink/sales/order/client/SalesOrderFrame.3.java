package com.jalratro.crosslink.sales.order.client;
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
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame
{
  private JdbTextField delivAddrField;
  private JdbTextField currencyField;
  private JdbTextField delivPvnField;
  private JdbTextField delivCtyField;
  private JdbTextField delivDistField;
  private JdbLabel mkvSumLabel;
  private JLabel rcvValueLabel;
  private JdbLabel delivMkvLabel;
  private JLabel delivValueLabel;
  private JdbLabel mkvLabel;
  private JLabel netAmountCaption;
  private JdbTextField totalRcvMkvField;
  private JdbTextField expiryDateField;
  private JdbTextField sourceDocField;
  private JdbTextField departmentField;
  private JdbTextField ownerField;
  private JdbTextField approverField;
  private JdbTextField bankAccountField;
  private JdbTextField bankNameField;
  private JdbTextField ttlValField;
  private JdbLabel grandTotalLabel;
  private JLabel footerTtlValLabel;
  private JLabel cancelledLabel;
  private JLabel footerLabel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox detailCheckBox;
  private JCheckBox productInputCheckBox;
  private JCheckBox allowNegativeBox;
  private JdbTable bulkTable;
  private JdbLabel boxSumLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel boxSumCaptionLabel;
  private JdbLabel boxValSumLabel;
  private JPanel boxSumPanel;
  private StorageDataSet pscTypeDataSet;
  private StorageDataSet bulkDetailDataSet;
  private StorageDataSet priceDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet classDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet batchDataSet;
  private StorageDataSet priceDataSet2;
  private StorageDataSet bomDataSet;
  private TdDataSet detailSpreadedTdDataSet;
  private TdDataSet bulkTdDataSet;
  private CaInfoPanel caInfoPanel;
  private String delivUnitType;
  private String orderType;
  private boolean editableFlag;
  private boolean bxiFreezeAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean autoSaveFlag = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String extenderName;
  private String productInputStockLimit;
  private String bxiStockLimit;
  private boolean batchFlag = false;
  private boolean addressManualEditingDisabled = false;
  private String codeValue = "";

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private SlcDocGenerateAction slcDocGenerateAction = new SlcDocGenerateAction();

  private PriceValue priceValue = null;

  @Override
  protected void prepared(Object arg)
  {
    // targets is indexed by position. Slots 0–5 and 9–11 are record sets loaded below. Slot 6
    // holds the expanded key values, slot 7 their captions and slot 8 the default key value, and
    // both TdDataSets share these.
    Object[] targets = (Object[]) arg;

    // 装载各辅助数据集
    DataSetHelper.loadFromRecordSet(classDataSet, (RecordSet) targets[0]);
    DataSetHelper.loadFromRecordSet(docDataSet, (RecordSet) targets[1]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) targets[2]);
    DataSetHelper.loadFromRecordSet(pscTypeDataSet, (RecordSet) targets[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) targets[4]);
    DataSetHelper.loadFromRecordSet(priceDataSet, (RecordSet) targets[5]);
    DataSetHelper.loadFromRecordSet(batchDataSet, (RecordSet) targets[9]);
    DataSetHelper.loadFromRecordSet(bomDataSet, (RecordSet) targets[10]);
    DataSetHelper.loadFromRecordSet(priceDataSet2, (RecordSet) targets[11]);

    // Construct model and spreaded TdDataSet keyColumns
    StringBuffer proudctFields = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");

    // 产品大类扩展
    DocProductClassColumnsExtender.extend(extenderName, detailDataSet,
        proudctFields, null);

    // Set header mode, see SpecHelper
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

    // 设置表格控件表头固定行数
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());

    // Set header group map
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

    // 设置分组字段
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bulkTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bulkTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bulkTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bulkTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    detailSpreadedTdDataSet
        .setKeyColumns(new String[]
          {
        "PROD_CLS_CODE:*=" + proudctFields.toString(), // 产品字段开始
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色字段开始
        "EDITION:#*=EDITION_DESC", // 版本字段开始
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

    detailSpreadedTdDataSet.setValueColumns(new String[]
      {
      "QTY=#S",
        "VAL=S" ,
        "TAX=S" ,
        "MKV=S" ,
        "DELIV_QTY=#S",
        "DELIV_VAL=S" ,
        "DELIV_TAX=S" ,
        "DELIV_MKV=S" ,
        "RCV_QTY=#S",
        "RCV_VAL=S" ,
        "RCV_TAX=S" ,
        "RCV_MKV=S"  });

    // Only the ordered columns stay enabled. The delivered and received quantity and amount
    // columns are spread for display as well.
    detailSpreadedTdDataSet.setEnabledValueColumns(new String[]
      { "QTY", "VAL", "TAX", "MKV" });

    @SuppressWarnings("unchecked")
    ArrayList<String> spreadedCtlValue = (ArrayList<String>) targets[6];
    detailSpreadedTdDataSet.setExpandedKeyValues(spreadedCtlValue);

    @SuppressWarnings("unchecked")
    HashMap<String, String> captionMap = (HashMap<String, String>) targets[7];
    detailSpreadedTdDataSet.setExpandedKeyCaptions(captionMap);
    detailSpreadedTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailSpreadedTdDataSet.setDefaultExpandedKeyValue((Variant)targets[8]);
    bulkDetailDataSet.getColumn("QTY").setReadOnly(!autoSaveFlag);
    // Unlike the detail key fields, the bulk key fields also carry the BXI unit code and name,
    // which are hidden later when bxiUnitVisible is off.
    StringBuffer formatField = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    // 产品大类扩展
    DocProductClassColumnsExtender.extend(extenderName, bulkDetailDataSet,
        formatField, null);

    if (bulkBxiEnabled) {
      bulkDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bulkDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);

      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    boolean isCombination = bxiDisplayMode.equalsIgnoreCase("N")
        || bxiDisplayMode.equalsIgnoreCase("B");
    if (isCombination) {
      bulkDetailDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // The "#" flag on the bulk QTY value column is dropped only when autoSaveFlag is off and
    // bxiDisplayMode is "N". The same flag also drives setBxiDetailVisible further down.
    boolean displayBxiDetail = autoSaveFlag || !bxiDisplayMode.equalsIgnoreCase("N");
    bulkTdDataSet.setKeyColumns(new String[]
      { "PROD_CLS_CODE:*=" + formatField.toString(), // 产品字段开始
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", // 颜色字段开始
        "EDITION:#*=EDITION_DESC", // 版本字段开始
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });

    bulkTdDataSet.setValueColumns(new String[]
      {
        "QTY=" + (displayBxiDetail ? "#" : "") + "S" });

    bulkTdDataSet.setEnabledValueColumns(new String[]
      { "QTY" });

    @SuppressWarnings("unchecked")
    ArrayList<String> productNozzleSpreadedCtlValue = (ArrayList<String>) targets[6];
    bulkTdDataSet.setExpandedKeyValues(productNozzleSpreadedCtlValue);

    @SuppressWarnings("unchecked")
    HashMap<String, String> productNozzleCaptionMap = (HashMap<String, String>) targets[7];
    bulkTdDataSet.setExpandedKeyCaptions(productNozzleCaptionMap);
    bulkTdDataSet.setExpandedKeyName("SPEC_NUM");
    bulkTdDataSet.setDefaultExpandedKeyValue((Variant)targets[8]);

    try {
      // Any listener already on the bulk set is kept and called first inside the new one. The box
      // formulas read QTY$SUM from calcValue, so that total must be filled before they run.
      CalcFieldsListener listener = bulkTdDataSet.getCalcFieldsListener();
      if (listener != null) {
        bulkTdDataSet.removeCalcFieldsListener(listener);
      }

      bulkTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {

        // Each box group follows the same rule. A null box count nulls both derived fields;
        // otherwise quantity = boxes × QTY$SUM and value = FNL_PRICE × that quantity. For example,
        // BOX 3 with QTY$SUM 12 gives BOX_QTY 36, and FNL_PRICE 5 then gives BOX_VAL 180.
        public void calcFields(ReadRow data, DataRow calcValue, boolean local)
        {
          if (listener != null) {
            listener.calcFields(data, calcValue, local);
          }

          // 如果箱数为空，那么箱数量、箱金额均被清空
          if (data.isNull("BOX")) {
            calcValue.setAssignedNull("BOX_QTY");
            calcValue.setAssignedNull("BOX_VAL");
          } else {
            // 数量 = 箱数 * 总计数量
            calcValue.setBigDecimal("BOX_QTY", data.getBigDecimal("BOX")
                .multiply(calcValue.getBigDecimal("QTY$SUM")));
            // 金额 = 单价 * 数量
            calcValue.setBigDecimal("BOX_VAL", data.getBigDecimal("FNL_PRICE")
                .multiply(calcValue.getBigDecimal("BOX_QTY")));
          }

          // 如果发货箱数为空，那么发货箱数量、发货箱金额均被清空
          if (data.isNull("DELIV_BOX")) {
            calcValue.setAssignedNull("DELIV_BOX_QTY");
            calcValue.setAssignedNull("DELIV_BOX_VAL");
          } else {
            // 发货箱数量 = 发货箱数 * 总计数量
            calcValue.setBigDecimal("DELIV_BOX_QTY", data.getBigDecimal("DELIV_BOX")
                .multiply(calcValue.getBigDecimal("QTY$SUM")));
            // 发货箱金额 = 单价 * 发货箱数量
            calcValue.setBigDecimal("DELIV_BOX_VAL", data.getBigDecimal("FNL_PRICE")
                .multiply(calcValue.getBigDecimal("DELIV_BOX_QTY")));
          }

          // 如果收货箱数为空，那么收货箱数量、收货箱金额均被清空
          if (data.isNull("RCV_BOX")) {
            calcValue.setAssignedNull("RCV_BOX_QTY");
            calcValue.setAssignedNull("RCV_BOX_VAL");
          } else {
            // 收货箱数量 = 收货箱数 * 总计数量
            calcValue.setBigDecimal("RCV_BOX_QTY", data.getBigDecimal("RCV_BOX")
                .multiply(calcValue.getBigDecimal("QTY$SUM")));
            // 收货箱金额 = 单价 * 收货箱数量
            calcValue.setBigDecimal("RCV_BOX_VAL", data.getBigDecimal("FNL_PRICE")
                .multiply(calcValue.getBigDecimal("RCV_BOX_QTY")));
          }
        }
      });
    } catch (Exception ex) {

    }

    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    bulkDetailDataSet.getColumn("QTY").setReadOnly(false);
    footerLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    // Price columns are hidden only when the price-view control parameter is on and the user lacks
    // DOC_SALES_PRICE_VIEW. Both the detail and bulk grids and the master totals are covered.
    boolean paPrice = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_SALES_PRICE_VIEW_CONTROL"));
    VariantHolder errText = new VariantHolder();
    if (paPrice
        && !SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW", Global.UNKNOWN_ID, errText)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("MKV").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_TAX").setVisible(0);
      detailDataSet.getColumn("DELIV_MKV").setVisible(0);
      detailDataSet.getColumn("RCV_VAL").setVisible(0);
      detailDataSet.getColumn("RCV_TAX").setVisible(0);
      detailDataSet.getColumn("RCV_MKV").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      netAmountCaption.setVisible(false);
      mkvLabel.setVisible(false);
      delivValueLabel.setVisible(false);
      delivMkvLabel.setVisible(false);
      rcvValueLabel.setVisible(false);
      mkvSumLabel.setVisible(false);
      bulkTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bulkTdDataSet.getColumn("DISC_RATE").setVisible(0);
      bulkTdDataSet.getColumn("FNL_PRICE").setVisible(0);
      bulkTdDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
      footerTtlValLabel.setVisible(false);
      grandTotalLabel.setVisible(false);
      // Unbinding these fields with a null column name keeps them from showing master values,
      // which hiding the column alone would not do.
      ttlValField.setColumnName(null);
      bankNameField.setColumnName(null);
      bankAccountField.setColumnName(null);
      approverField.setColumnName(null);
      ownerField.setColumnName(null);
      departmentField.setColumnName(null);
      sourceDocField.setColumnName(null);
      expiryDateField.setColumnName(null);
      totalRcvMkvField.setColumnName(null);
    }
    boolean isIconDisplayed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DEFAULT_SPREADED"));
    // doClick() runs the check box's own action listeners, so default visibility goes through the
    // same path as a user click.
    if (isIconDisplayed) {
      detailCheckBox.doClick();
    }
    boolean productAsstDefaultDisplayed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_INPUT_DEFAULT_VISIBLE"));
    if (productAsstDefaultDisplayed) {
      productInputCheckBox.doClick();
    }
    boolean productBxiAsstDefaultDisplayed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"));
    if (productBxiAsstDefaultDisplayed) {
      allowNegativeBox.doClick();
    }
    productBxiInputPanel.setBxiDetailVisible(displayBxiDetail);
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(editableFlag);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
    // 隐藏BXI单位列
    if (!bxiUnitVisible) {
      bulkTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bulkTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    caInfoPanel.setReversed(batchFlag);

    // 筛选变量

    dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH",
        (codeValue.equals("WAREHOUSE") || codeValue.equals("VENDEE AND WAREHOUSE")) ? "SALES_ORDER_VIEW"
            : null);
    dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", delivUnitType);

    dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
        (codeValue.equals("VENDEE") || codeValue.equals("VENDEE AND WAREHOUSE")) ? "SALES_ORDER_VIEW"
            : null);
    dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", orderType);
    // When manual address editing is disabled, currency and delivery address fields are registered
    // as non-editable master components.
    if (addressManualEditingDisabled) {
      for (DataSetAware component : new DataSetAware[]
        { currencyField, delivPvnField, delivCtyField, delivDistField, delivAddrField }) {
        masterComponents.put(component, false);
      }
    }
  }


  @Override
  protected boolean beforeSave()
  {
    // Orders without BXI_ENABLED skip the merge and save their detail rows as edited.
    if (!BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED")))
      return true;
    boolean bxiWasEnabled = true;
    // The original row is read only when this status bit is set; otherwise the master row is
    // treated as already having BXI_ENABLED on, so the detail rows are reset rather than cleared.
    if ((this.masterDataSet.getStatus() & 0x2) != 0) {
      DataRow originalRow = new DataRow(this.masterDataSet);
      this.masterDataSet.getOriginalRow(this.masterDataSet, originalRow);
      bxiWasEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
    }
    // If BXI was already on, reset() drops unsaved detail edits so the bulk delta is applied to
    // the stored rows. If BXI has just been switched on, every detail row is deleted first so the
    // detail is rebuilt only from the bulk grid.
    if (bxiWasEnabled)
      this.detailDataSet.reset();
    else
      this.detailDataSet.deleteAllRows();

    // Bulk QTY is written back to detail rows matched on class, color, spec and edition, with BOX
    // passed in the second column list. This runs after the reset or delete above, or merged rows
    // would stack on stale ones.
    DataSetHelper.mergeTdDeltaToDataSet(this.bulkTdDataSet, new String[]
      { "QTY" },
        new String[]
          { "BOX" }, this.detailDataSet,
        new String[]
          { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
        new String[]
          { "PROD_ID", "PROD_CODE" },
        new String[]
          { "QTY" });
    return true;
  }

  @Override
  protected void checkPrivileges() throws Exception
  {
    // A single errText is shared by all four checks. Only the boolean results are kept.
    VariantHolder errText = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "SALES_ORDER_VIEW", Global.UNKNOWN_ID, errText);
    this.canInsert = SysUserPaHelper.validate(null, "SALES_ORDER_ADD", Global.UNKNOWN_ID, errText);
    this.canModify = SysUserPaHelper.validate(null, "SALES_ORDER_MODIFY", Global.UNKNOWN_ID, errText);
    this.canDelete = SysUserPaHelper.validate(null, "SALES_ORDER_DELETE", Global.UNKNOWN_ID, errText);
  }

  /**
   * The party privilege is checked against the vendee, the delivery warehouse or both, as
   * codeValue selects. A null ID is checked as Global.UNKNOWN_ID.
   */
  private boolean checkPartyPrivilege(String key, VariantHolder<String> text)
  {
    if (this.codeValue.equals("VENDEE")) {
      return SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("VENDEE_ID"), text);
    }
    if (this.codeValue.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), text);
    }
    if (this.codeValue.equals("VENDEE AND WAREHOUSE")) {
      // In combined mode both checks must pass. If the vendee check fails, the warehouse check is
      // not run, so text holds the vendee message.
      if ((SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("VENDEE_ID"), text))
          && (SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), text))) {
                return true;
              } else
                return false;
    } else {
      // For any other codeValue, including the empty default, passing either check is enough. The
      // warehouse check runs only if the vendee check fails.
      if ((SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
          : this.masterDataSet.getBigDecimal("VENDEE_ID"), text))
          || (SysUserPaHelper.validate(null, key, this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"), text))) {
                return true;
              }

    }
    return false;
  }

  @Override
  protected void showStatus()
  {
    super.showStatus();
    // The document actions are disabled after super.showStatus() so this decision takes
    // precedence. It applies only when no record is loaded and no new row is being edited.
    if ((!this.masterDataSet.isEditingNewRow()) && (this.masterDataSet.isEmpty())) {
      this.confirmAction.setEnabled(false);
      this.redoAction.setEnabled(false);
      this.checkAction.setEnabled(false);
      this.uncheckAction.setEnabled(false);
      this.suspendAction.setEnabled(false);
      this.resumeAction.setEnabled(false);
      this.abolishAction.setEnabled(false);
      this.slcDocGenerateAction.setEnabled(false);
    }
  }

}
