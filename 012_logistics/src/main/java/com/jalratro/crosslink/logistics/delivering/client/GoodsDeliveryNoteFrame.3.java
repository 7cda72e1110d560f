package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Goods delivery note editor: a master header with product, BXI, box, UID and attribute details,
 * with most behaviour driven by system parameters read in prepareData.
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
  private JdbTextField docNumberField;
  private JPanel detailPanel2;
  private StorageDataSet boxDataSet;
  private StorageDataSet uidDataSet;
  private TdDataSet bxiDataSet;
  private StorageDataSet attrDataSet;
  private BigDecimal defaultTaxRate = null;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatDtl = null;
  private String bxiImportKey = null;
  private String boxImportKey = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private boolean allowNegativeBox = false;
  private String pricingMode;
  private String productInputStockLimit;
  private String bxiStockLimit;
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private boolean boxFreezeAtWrong;
  private String bxiDisplayMode = "";
  private String cachedKey = null;
  private boolean taxEditable = false;
  private boolean docTaxRateEditableByUnitPrice = false;
  private String docClassId;
  private String cpdMode = "";
  private int defaultDaysInDocFilter = -1;
  private boolean addressManualEditingDisabled = false;
  private String edition = "";
  private PatternedCodeTable docGlobalEditionTable = null;
  private String delivRsnPattern = "";
  private String scopeMode = "";
  private boolean limitedAddRights = false;
  private BoxNewAction boxNewAction = new BoxNewAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  /**
   * Builds one empty record set per data set for the load call, master first.
   */
  protected Object buildDataStructure() {
    // One slot for the master plus one per detail, in the same order as detailDataSets; with three
    // details the array has length 4 and trs[i] maps to detailDataSets.get(i - 1).
    TransientRecordSet[] trs = new TransientRecordSet[(this.
        detailDataSets.size() + 1)];
    for (int i = 0; i < this.detailDataSets.size() + 1; i++) {
      // the UID detail is left out unless its panel is shown or rows can be modified
      if (i > 0 && this.detailDataSets.get(i - 1) == this.uidDataSet &&
          this.detailPane.getSelectedComponent() != this.detailPanel2 &&
          (!this.canModify || !this.canModifyRow())) {
        // A null slot skips the UID detail; the expression is true only when the UID panel is
        // hidden and the frame or row can't be modified, so the detail is still built while
        // visible or editable.
        trs[i] = null;
      } else {
        trs[i] = new TransientRecordSet();
      }
    }
    return trs;
  }

  /**
   * Lists delivery notes through the remote GoodsDeliveryNote service; the filter panel schema
   * picks the business listing or the fiscal unit listing.
   */
  protected Object listEntity(Object filter) throws Exception { // 相匹配的送货单
    VariantHolder finished = new VariantHolder();
    VariantHolder refData = new VariantHolder();
    refData.value = new TransientRecordSet();
    GoodsDeliveryNote gdn = (GoodsDeliveryNote)
        new RMIProxy(Consumer.getDefaultConsumer().getSession()).
        newStub(GoodsDeliveryNote.class);
    if (this.dataSetFilterPanel.getSchema().equals("BUSINESS")) {
      // A false return carries the error text in finished.value, which is rethrown as a
      // RemoteException.
      if (!gdn.list(filter, refData, finished)) {
        throw new RemoteException( (String) finished.value);
      }
    }
    else {
      if (!gdn.listByFiscalUnit(filter, refData, finished)) {
        throw new RemoteException( (String) finished.value);
      }
    }
    return refData.value;
  }

  /**
   * Registers the extra details after the base ones; the add order fixes each detail's index used
   * in buildDataStructure.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    {
      this.detailDataSets.add(bxiDataSet);
      this.detailNewActions.put(bxiDataSet, bxiNewAction);
      this.detailBatchActions.put(bxiDataSet, bxiBatchAction);
      this.detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
      this.detailClearActions.put(bxiDataSet, bxiClearAction);
      this.detailRowCountLabels.put(bxiDataSet, bxiRowCountLabel);
    }
    {
      this.detailDataSets.add(boxDataSet);
      this.detailNewActions.put(boxDataSet, boxNewAction);
      this.detailDeleteActions.put(boxDataSet, boxDeleteAction);
      this.detailClearActions.put(boxDataSet, boxClearAction);
      this.detailRowCountLabels.put(boxDataSet, boxRowCountLabel);
    }
    {
      // The UID detail has no new or batch action, so its rows can only be deleted or cleared
      // here.
      this.detailDataSets.add(uidDataSet);
      this.detailDeleteActions.put(uidDataSet, uidDeleteAction);
      this.detailClearActions.put(uidDataSet, uidClearAction);
      this.detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
    }
    {
      // The attribute detail gets no actions or row count label.
      this.detailDataSets.add(attrDataSet);
    }
  }

  /**
   * Sets key columns and reads the system parameters that configure the frame; the returned array
   * feeds the lookup tables.
   */
  protected Object prepareData() throws Exception {
    entityClass = GoodsDeliveryNote.class;
    keyColumns = new String[] {
        "UNIT_ID", "STB_NUM"};
    uniqueColumns = new String[] {
        "UNIT_CODE", "STB_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {
                         "PROD_ID"});
    detailUniqueColumns.put(detailDataSet, new String[] {
                            "PROD_CODE"});
    // BXI rows are keyed by class, color, edition and the EGN_STR value together, not by product.
    detailKeyColumns.put(bxiDataSet,
                         new String[] {
                         "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
    detailKeyColumns.put(boxDataSet, new String[] {
                         "BOX_CODE"});

    // If the parameter is missing or not an integer, the value stays at -1.
    try {
      this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ignore) {
    }

    // Lookup sets are positional; adding or moving an entry shifts every index that reads this
    // array.
    Object[] help = new Object[16];
    help[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    help[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
    help[2] = SysCodeHelper.getRecordSet("GDN_PROG");
    help[3] = SysCodeHelper.getRecordSet("DELIV_MODE");
    help[4] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    help[5] = ColorHelper.getRecordSet();
    help[6] = SpecHelper.getRecordSet();
    help[7] = SpecHelper.getSpecValues();
    help[8] = SpecHelper.getSpecCaptions();
    help[9] = SpecHelper.getDefaultSpecNumber();
    help[10] = SysCodeHelper.getRecordSet("EDITION");
    help[11] = SysCodeHelper.getRecordSet("BRDG_MODE");
    help[12] = CostGroupHelper.getRecordSet();
    help[13] = SatHelper.getRecordSet();
    help[14] = DocAttributeDefinitionHelper.getRecordSet("GDN");
    help[15] = SysCodeHelper.getRecordSet("DELIV_RSN");

    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue(
        "DATA_COLLECTOR_DEVICE")).get(new String[] {
                                      "DOC_DTL"}, null);
    PatternedCodeTable formatTable = new PatternedCodeTable(SysParameterHelper.
        getValue("DATA_COLLECTOR_FORMAT_FILE"));
    dataCollectorFormatDtl = formatTable.get(new String[] {
                                             "DOC_DTL"}, null);
    bxiImportKey = formatTable.get(new String[] {
                                   "DOC_BXI"}, null);
    boxImportKey = formatTable.get(new String[] {
                                   "DOC_BOX"}, null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Compiled once here; Pattern.compile throws if the parameter is not a valid regular
    // expression, which aborts prepareData.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);
    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {
        "GDN"}, null));

    pricingMode = SysParameterHelper.getValue(
        "GOODS_DELIVERY_NOTE_RETAIL_PRICE_UNIT");
    // A missing or unparsable rate falls back to zero rather than failing the frame.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.
                                      getValue(
          "DEFAULT_TAX_RATE"));
    }
    catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "GDN"}, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "GDN"}, null);

    productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                              getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "GDN"}, null));

    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                          getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "GDN"}, null));

    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                          getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "GDN"}, null));

    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                        getValue("DOC_BXI_UNIT_VISIBLE")).
                                        get(new String[] {
        "GDN"}, null));

    // Looked up with a two-part key: the document type plus F for free goods or V for variable
    // products.
    PatternedCodeTable bxiUnitBinding = new PatternedCodeTable(SysParameterHelper.
        getValue("DOC_BXI_UNIT_BINDING"));
    bxiUnitBindingFree = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {
        "GDN", "F"}, null)); // 赠货管码单位是否绑定库存管码单位，默认不绑定
    bxiUnitBindingVariable = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {
        "GDN", "V"}, null)); // 变量产品管码单位是否绑定库存管码单位，默认不绑定

    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {
        "GDN"}, null));

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
        getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
        "GDN"}, null));

    detailStatusEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_UID_ENABLED")).get(new String[] {
        "GDN"}, null));

    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
                                         "GDN"}, null);
    // Kept non-null so later string comparisons need no null check.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }

    taxEditable = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_TAX_DIRECTLY_EDITABLE"));
    docTaxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper.
        getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
    // Whether the document number field is editable depends on the per-document-type setting.
    masterComponents.put(docNumberField,
                         BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
        "GDN"}, null)));
    docClassId = DocProductClassColumnsExtender.getFormula("GDN");
    cachedKey = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    cpdMode = SysParameterHelper.getValue("STOCK_BILL_DATA_PRIVILEGE_FIELD");
    // Empty setting defaults data privilege to the warehouse field; a null value here would throw
    // instead.
    if (cpdMode.length() == 0) {
      cpdMode = "WAREHOUSE";
    }
    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {
        "GDN"}, null));
    unitMultiAddressTable = new PatternedCodeTable(SysParameterHelper.getValue(
        "UNIT_MULTI_ADDRESS_ENABLED"));
    edition = SysParameterHelper.getValue("PRODUCT_GLOBAL_EDITION");
    docGlobalEditionTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_GLOBAL_EDITION_ENABLED"));
    delivRsnPattern = SysParameterHelper.getValue(
        "GOODS_DELIVERY_NOTE_DELIV_RSN_REQUIRED");
    limitedAddRights = BoolStr.getBoolean(SysParameterHelper.getValue(
        "GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
    scopeMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PSS_WAREHOUSE_SCOPE")).get(new String[] {"GDN"}, null);
    // Null or empty scope falls back to "C".
    if ((scopeMode == null) || (scopeMode.length() == 0)) {
      scopeMode = "C";
    }
    return help;
  }

  /**
   * These defaults of true hold only until prepareData overwrites them from the parameters.
   */
  private boolean freeProductBxiEnabled = true;

  private boolean bulkBxiEnabled = true;

  private boolean detailStatusEnabled = true;

  private PatternedCodeTable unitMultiAddressTable;

  private boolean bxiUnitVisible = false;
  private boolean bxiUnitBindingFree = false;
  private boolean bxiUnitBindingVariable = false;
  private JLabel bxiRowCountLabel;
  private JLabel boxRowCountLabel;
  private JLabel uidRowCountLabel;
}
