package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public class InternalOrderFrame extends MasterDetailFrame {

  private boolean bindFreeBxi = false;
  private boolean allowNegativeBox = false;
  private int dateRangeDays = -1;
  private boolean priceAbsentable = false;
  private BigDecimal defaultTaxRate;
  private boolean bindBlkSpec = false;
  private String customerName;
  private String ownerType;
  private boolean bxiColumnsVisible = false;
  private String lastMessage;

  private String bxiStockLimit;
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private String docClassCode;
  private boolean bulkBxiDefault = true;
  private String bxiMode = "";
  private boolean freeProductBxiEnabled = true;
  private boolean abolished = false;
  private boolean docTaxRateEditableByUnitPrice = false;

  private boolean editable = false;
  private Date currentDate;
  private PriceValue priceValue = null;
  private Record productRecord = null;
  private Record bxiRecord = null;

  private TdDataSet detailTdDataSet;
  private TdDataSet bxiDataSet;

  private StorageDataSet codeDataSet;

  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private IbcTypeControl ibcTypeControl = new IbcTypeControl();

  private JLabel lineCountValue;
  private JLabel countLabel;
  private JdbTextField docNumberField;
  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JLabel hyperlinkLabel;
  private JMenuItem menuItem;

  public InternalOrderFrame() {
    super();

    setBounds(0, 0, 800, 600);

    try {
      initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    pack();

    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        // Read on every check rather than cached, so the editable state follows the current order
        // type as it changes.
        final boolean fixedPrice = ibcTypeControl.fixedUnitPrice;

        if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") ||
            columnName.equals("FNL_PRICE"))
          return !fixedPrice;
        else if (columnName.equals("TAX_RATE")) {
          // Tax rate is locked only when the unit price is fixed and the parameter ties tax-rate
          // editing to unit-price editing; otherwise it stays editable.
          if (fixedPrice && docTaxRateEditableByUnitPrice)
            return false; else return true;
        }
        else if (columnName.equals("TAX")){
          // Tax amount is editable only when direct tax editing is enabled, and never while the
          // price is fixed under the unit-price-controlled rule.
          if(fixedPrice && docTaxRateEditableByUnitPrice)
            return false;
          if(abolished)
            return true;
          else
            return false;
        }
        else
          return true;
      }
    });

    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        final boolean fixedPrice = ibcTypeControl.fixedUnitPrice;

        if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") ||
            columnName.equals("FNL_PRICE"))
          return !fixedPrice;
        else if (columnName.equals("TAX_RATE")) {
          if (fixedPrice && docTaxRateEditableByUnitPrice)
            return false; else return true;
        }
        else
          return true;
      }
    });

    UIHelper.enableHyperlink(hyperlinkLabel, true);

    masterDataSet.addEditListener(new MasterDataSetEditListener());

    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet recordSet) {
        if (!detailTable.isEditable())
          return;

        // Posts any pending edit first so that locate searches the committed rows and insertRow
        // does not leave a half-edited row behind.
        detailDataSet.post();

        DataRow locateRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean isAccumulative = productInputPanel.isAccumulative();
        boolean isOverwrite = productInputPanel.isOverwrite();

        for (int i = 0; i < recordSet.recordCount(); ++i) {
          productRecord = recordSet.getRecord(i);

          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();
          boolean notLocated = true;
          BigDecimal[] priceValue = null;

          // insert the detail
          locateRow.setString("PROD_CODE", prodCode);
          // A product code already in the detail either adds to its quantity (accumulative),
          // replaces it (overwrite), or, when neither mode is on, aborts the whole input with a
          // duplicate-object message; earlier records in the same batch stay applied.
          if (detailDataSet.locate(locateRow, 32)) { // Locate.FIRST
            if (!isAccumulative && !isOverwrite)
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), new Object[] {DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode}));

            notLocated = false;
            detailDataSet.editRow();
            detailDataSet.setBigDecimal("QTY", isAccumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
            detailDataSet.post();

            // Cleared so that later per-row handling does not treat this record as a newly
            // inserted product; it is set again only on the insert path below.
            productRecord = null;

            detailDataSet.goToRow(detailDataSet.getRow()); // Refresh the display.
          }

          if (notLocated) {
            // Reuses the prices of the currently selected detail row only while the table shows
            // detailTdDataSet and that row has the same PROD_CLS_ID as the incoming product, so
            // products of one class entered in a row share the unit price, discount, final price,
            // tax rate and mark unit price without a new price lookup.
            if (detailTable.getDataSet() == detailTdDataSet && detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
              priceValue = new BigDecimal[] {detailTdDataSet.getBigDecimal("UNIT_PRICE"), detailTdDataSet.getBigDecimal("DISC_RATE"),
                                             detailTdDataSet.getBigDecimal("FNL_PRICE"), detailTdDataSet.getBigDecimal("TAX_RATE"), detailTdDataSet.getBigDecimal("MK_UNIT_PRICE")};
            }

            detailDataSet.insertRow(false);

            // Set again after insertRow because the locate branch may have cleared it, and the
            // insert path expects the current incoming record here.
            productRecord = recordSet.getRecord(i);

            detailDataSet.setString("PROD_CODE", prodCode);
            if (priceValue != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", priceValue[0]);
              detailDataSet.setBigDecimal("DISC_RATE",  priceValue[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", priceValue[2]);
              detailDataSet.setBigDecimal("TAX_RATE", priceValue[3]);
              detailDataSet.setBigDecimal("MK_UNIT_PRICE", priceValue[4]);
            }
            else {
              if (detailTable.getDataSet() == detailTdDataSet) {
                try {
                  applyProductPrice(prodCode, false, detailTdDataSet);
                }
                catch (Exception e) {
                  // Any pricing failure is rethrown as a DataSetException so the input panel
                  // reports it like the duplicate error, stopping the remaining records.
                  throw new DataSetException(e.getMessage());
                }
              }
            }

            detailDataSet.setBigDecimal("QTY", qty);

            detailDataSet.post();
          }
        }
      }
    };

    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);

    productBxiInputPanel.listener = new ProductBxiInputListener() {

      public void input(RecordSet recordSet) {
        if (!bxiTable.isEditable())
          return;

        // Same reason as in the product listener: pending edits are posted before locating and
        // inserting.
        bxiDataSet.post();

        // insert the bxi
        DataRow locateRow = new DataRow(bxiDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean isAccumulative = productBxiInputPanel.isAccumulative();
        boolean isOverwrite = productBxiInputPanel.isOverwrite();

        for (int i = 0; i < recordSet.recordCount(); ++i) {
          bxiRecord = recordSet.getRecord(i);

          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = bxiRecord.getField("COLOR_CODE").getString();
          String edition = bxiRecord.getField("EDITION").getString();
          String egnStr = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box = bxiRecord.getField("BOX").getNumber();
          boolean notLocated = true;

          locateRow.setString("PROD_CLS_CODE", prodClsCode);
          locateRow.setBigDecimal("COLOR_ID", colorId);
          locateRow.setString("EDITION", edition);
          locateRow.setString("EGN_STR", egnStr);

          // A box item is identified by product class, color, edition and eigen string together,
          // matching the detail key set in prepareData; a duplicate follows the same accumulate,
          // overwrite or reject rules as products.
          if (bxiDataSet.locate(locateRow, 32)) { // Locate.FIRST
            if (!isAccumulative && !isOverwrite)
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), new Object[] {DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + egnStr}));

            notLocated = false;
            bxiDataSet.editRow();
            bxiDataSet.setBigDecimal("BOX", isAccumulative ? bxiDataSet.getBigDecimal("BOX").add(box) : box);
            bxiDataSet.post();

            bxiDataSet.goToRow(bxiDataSet.getRow()); // Refresh the display.
          }

          if (notLocated) {
            bxiDataSet.insertRow(false);

            bxiRecord = recordSet.getRecord(i);

            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiRecord = recordSet.getRecord(i);

            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egnStr);
            // Only one source fills the size breakdown: an explicit SAT_NUM wins, then
            // BLK_SPEC_NUM, and only when both are empty are quantities derived from the eigen
            // string.
            if (satNum.length() > 0)
              bxiDataSet.setString("SAT_NUM", satNum);
            else if (blkSpecNum.length() > 0)
              bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            else
              SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);

            bxiDataSet.setBigDecimal("BOX", box);

            bxiDataSet.post();
          }
        }
      }
    };
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // A new order always starts owned by the logged-in unit from the session environment, with
      // kind fixed to "T".
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      dataSet.setString("IBO_KIND", "T");
    }
  }

  public void register(String dataSetName) {
    show(null, true);
  }

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    // Registers the box-item data set as a second detail so the shared new, batch, delete, clear
    // actions and row-count label also work on it.
    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, lineCountValue);
  }

  protected Object prepareData() throws Exception {
    entityClass = InternalOrder.class;
    // An order is keyed by unit and order number; the detail keys below are used to detect
    // duplicate lines.
    keyColumns = new String[] {"UNIT_ID", "IBO_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
    detailKeyColumns.put(bxiDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

    // When the parameter is missing or not an integer, dateRangeDays stays -1 and no default date
    // filter is set.
    try { // Optional Date Range Filter
      dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception e) {}

    // The order of these twelve entries is fixed; consumers read them by index.
    Object[] dataList = new Object[12];

    dataList[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    dataList[1] = SysCodeHelper.getRecordSet("IBO_PROG");
    dataList[2] = SysCodeHelper.getRecordSet("DR_ROLE");
    dataList[3] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    dataList[4] = ColorHelper.getRecordSet();
    dataList[5] = SpecHelper.getRecordSet();
    dataList[6] = SpecHelper.getSpecValues();
    dataList[7] = SpecHelper.getSpecCaptions();
    dataList[8] = SpecHelper.getDefaultSpecNumber();
    dataList[9] = SysCodeHelper.getRecordSet("EDITION");
    dataList[10] = SysCodeHelper.getRecordSet("PSO_KIND");
    dataList[11] = SatHelper.getRecordSet();

    // Control parameters.

    editable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_ORDER_SDMR_ENABLED"));

    currentDate = ((SysInformation)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysInformation.class)).now();
    // Each PatternedCodeTable lookup uses the "IBO" key for this document type; a missing entry
    // gives null, which is read as the parameter's false or default value.
    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"IBO"}, null));

    priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    }
    catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    customerName = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"IBO"}, null);
    // A multi-valued setting like "WH|ST" becomes "WH;ST"; an empty setting falls back to "WH".
    if (customerName != null && customerName.length() > 0)
      customerName = customerName.replaceAll("\\|", ";");
    else
      customerName = "WH";

    ownerType = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"IBO"}, null);
    if (ownerType != null && ownerType.length() > 0)
      ownerType = ownerType.replaceAll("\\|", ";");
    else
      ownerType = "WH";

    lastMessage = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"IBO"}, null);

    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"IBO"}, null);

    productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"IBO"}, null));

    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"IBO"}, null));

    PatternedCodeTable bxiUnitBinding = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // The binding parameter takes a second key: "F" sets the fixed-spec binding and "V" sets the
    // free box-item binding.
    bindBlkSpec = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"IBO", "F"}, null));
    bindFreeBxi = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"IBO", "V"}, null));

    bxiColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {"IBO"}, null));

    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"IBO"}, null));

    abolished = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));

    docTaxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

    masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"IBO"}, null)));
    docClassCode = DocProductClassColumnsExtender.getFormula("IBO");
    bulkBxiDefault = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"IBO"}, null));
    bxiMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"IBO"}, null);
    // Normalised to an empty string so later comparisons need no null check.
    if (bxiMode == null)
      bxiMode = "";

    return dataList;
  }
}
