package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.finance.document.intf.AccountBook;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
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

public class GoodsReceiptNoteFrame extends MasterDetailFrame {
  private BigDecimal defaultTaxRate = null;
  private String dataCollectorId = null;
  private String currentPoNo = null;
  private String bxiCollectorFormat = null;
  private String boxCollectorFormat = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private boolean allowNegativeBox = false;

  private String retailPriceUnit;
  private String productStockLimit;
  private String bxiStockLimit;
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private boolean boxFreezeAtWrong;
  private boolean bxiUnitColumnsVisible = false;
  private boolean bindOnSat = false;
  private boolean bindOnFree = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private boolean detailStatusVisible = true;
  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private boolean taxAllowedFlag = false;
  private boolean taxRateEditableByUnitPrice = false;
  private String docClassCode;
  private String stockBillPrivilegeField = "";

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    detailDataSets.add(boxDataSet2);
    detailNewActions.put(boxDataSet2, bxiNewAction);
    detailBatchActions.put(boxDataSet2, bxiBatchAction);
    detailDeleteActions.put(boxDataSet2, bxiDeleteAction);
    detailClearActions.put(boxDataSet2, bxiClearAction);
    detailRowCountLabels.put(boxDataSet2, bxiCountLabel);

    detailDataSets.add(boxDataSet);
    detailNewActions.put(boxDataSet, boxNewAction);
    detailDeleteActions.put(boxDataSet, boxDeleteAction);
    detailClearActions.put(boxDataSet, boxClearAction);
    detailRowCountLabels.put(boxDataSet, boxCountLabel);

    detailDataSets.add(uidDataSet);
    detailDeleteActions.put(uidDataSet, uidDeleteAction);
    detailClearActions.put(uidDataSet, uidClearAction);
    detailRowCountLabels.put(uidDataSet, uidCountLabel);
  }

  protected Object prepareData() throws Exception {
    entityClass = GoodsReceiptNote.class;

    // Master rows are keyed internally by unit and note number, while uniqueness is checked on the
    // visible unit code plus the number.
    keyColumns = new String[] { "UNIT_ID", "STB_NUM" };
    uniqueColumns = new String[] { "UNIT_CODE", "STB_NUM" };

    detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID" });
    detailUniqueColumns.put(detailDataSet, new String[] { "PROD_CODE" });

    // Box-item rows are keyed by product class, colour, edition and EGN_STR together, so two rows
    // differing in any one of these are distinct.
    detailKeyColumns.put(boxDataSet2, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
    detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });

    // The filter window stays at -1 when the parameter is absent or not an integer, so -1 has to
    // be read as "no default" wherever it is used.
    try {
      defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // If parameter is null or not a number
    }

    // The slots are filled by index, not in order: slot 13 is set before 9 to 12, and the order
    // must match whatever consumes this array.
    Object[] returnData = new Object[14];

    returnData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    returnData[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
    returnData[2] = SysCodeHelper.getRecordSet("GRN_PROG");
    returnData[3] = SysCodeHelper.getRecordSet("RCV_MODE");
    returnData[4] = ColorHelper.getRecordSet();
    returnData[5] = SpecHelper.getRecordSet();
    returnData[6] = SpecHelper.getSpecValues();
    returnData[7] = SpecHelper.getSpecCaptions();
    returnData[8] = SpecHelper.getDefaultSpecNumber();
    returnData[13] = SatHelper.getRecordSet();

    VariantHolder categoryList = new VariantHolder();
    VariantHolder accountPeriod = new VariantHolder();
    // AccountBook.get fills the array passed in through the holder; only slot 2 is read
    // afterwards, so it alone is created up front.
    TransientRecordSet[] results = new TransientRecordSet[3];
    results[2] = new TransientRecordSet();
    categoryList.value = results;
    // A false return means the lookup failed, and the second holder then carries the error text,
    // which becomes the RemoteException message.
    if (!((AccountBook) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AccountBook.class))
        .get(ownerId, categoryList, accountPeriod))
      throw new RemoteException((String) accountPeriod.value);
    // Only the third category record set from the account book is handed on.
    returnData[9] = ((RecordSet[]) categoryList.value)[2];

    returnData[10] = SysCodeHelper.getRecordSet("EDITION");
    returnData[11] = SysCodeHelper.getRecordSet("BRDG_MODE");

    returnData[12] = CostGroupHelper.getRecordSet();

    String docCode = "DOC_DTL";
    dataCollectorId = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
        new String[] { docCode }, null);

    PatternedCodeTable collectorFormatTable = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
    // currentPoNo receives the collector format file for DOC_DTL, the same key used for the device
    // lookup above, not a purchase order number.
    currentPoNo = collectorFormatTable.get(new String[] { docCode }, null);
    bxiCollectorFormat = collectorFormatTable.get(new String[] { "DOC_BXI" }, null);
    boxCollectorFormat = collectorFormatTable.get(new String[] { "DOC_BOX" }, null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Compiled once here so every later box-code check reuses the same pattern; if the parameter
    // holds an invalid expression, Pattern.compile throws and prepareData fails as a whole.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    // Most option lookups below use a per-document pattern table with the GRN key, and a null
    // result is passed on to BoolStr.getBoolean as it stands.
    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "GRN" }, null));

    retailPriceUnit = SysParameterHelper.getValue("GOODS_RECEIPT_NOTE_RETAIL_PRICE_UNIT");

    // A missing or non-numeric default tax rate leaves the rate at zero rather than aborting the
    // frame load.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    } catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { "GRN" }, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { "GRN" }, null);

    productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GRN" }, null));
    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GRN" }, null));
    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GRN" }, null));

    bxiUnitColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "GRN" }, null));
    PatternedCodeTable optionTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // The two binding flags come from one table keyed by document type and a second code, F for
    // the SAT flag and V for the free flag.
    bindOnSat = BoolStr.getBoolean(optionTable.get(new String[] { "GRN", "F" }, null));
    bindOnFree = BoolStr.getBoolean(optionTable.get(new String[] { "GRN", "V" }, null));

    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "GRN" }, null));
    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "GRN" }, null));

    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "GRN" }, null);
    // Normalised to an empty string so later comparisons never have to guard against null.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }

    detailStatusVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED")).get(new String[] { "GRN" }, null));

    taxAllowedFlag = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));

    taxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

    // The document number field is registered as editable or not, based on the per-document
    // DOC_NUMBER_EDITABLE option for GRN.
    masterComponents.put(docNumberField,
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "GRN" }, null)));

    docClassCode = DocProductClassColumnsExtender.getFormula("GRN");

    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

    stockBillPrivilegeField = SysParameterHelper.getValue("STOCK_BILL_DATA_PRIVILEGE_FIELD");
    // An empty parameter falls back to WAREHOUSE as the privilege field. A null value would throw
    // here, so the parameter must resolve to a string.
    if (stockBillPrivilegeField.length() == 0) {
      stockBillPrivilegeField = "WAREHOUSE";
    }

    return returnData;
  }


  private JLabel boxCountLabel;
  private JLabel bxiCountLabel;
  private JLabel uidCountLabel;
  private JdbTextField docNumberField;
  private StorageDataSet boxDataSet;
  private TdDataSet boxDataSet2;
  private StorageDataSet uidDataSet;


  /**
   * Read when the frame is constructed, before prepareData, which passes it to the account book
   * lookup.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private int defaultDaysInDocFilter = -1;

  private BoxClearAction boxClearAction = new BoxClearAction();

  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

  private BoxNewAction boxNewAction = new BoxNewAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();

  private UIDClearAction uidClearAction = new UIDClearAction();
}
