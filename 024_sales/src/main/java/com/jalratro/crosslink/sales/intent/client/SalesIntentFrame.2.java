package com.jalratro.crosslink.sales.intent.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import javax.swing.JLabel;

public class SalesIntentFrame
extends MasterDetailFrame
{
  private JLabel rowCountLabel;
  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private JdbLabel infoLabel;
  private JdbTextField numberTextField;
  private TdDataSet detailTdDataSet;
  private TdDataSet bxiTdDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  private JLabel hyperlinkLabel;
  
  private boolean negativeQuantityAllowed = false;
  private boolean productInputLockedAtWrongFormula;
  private boolean productBxiInputLockedAtWrongFormula;
  private boolean bxiUnitBindingF = false;
  private boolean bxiUnitBindingV = false;
  private boolean bxiUnitVisible = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkProductBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private boolean taxDirectlyEditable = false;
  private String productInputStockLimit;
  private String productBxiInputStockLimit;
  private int defaultDaysInDocFilter = -1;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private String dataPrivilegeField = "";
  private Record companyRecord = null;
  private Record currentProductRecord = null;
  private Record currentBxiRecord = null;
  private String priceSource = "";
  private boolean priceAbsentable = false;
  private BigDecimal defaultTaxRate;
  private String productClassFormula;
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private class MasterDataSetEditListener extends EditAdapter
  {
    public void inserted(DataSet ds)
    {
      // Every new master row starts with the logged-in owner's unit. A business type is preset
      // only when exactly one type is available, so the user must pick when there are several.
      ds.setBigDecimal("UNIT_ID", ownerId);
      ds.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().
                   getEnv("OWNER_CODE"));
      ds.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().
                   getEnv("OWNER_NAME"));
      if (sliTypeDataSet.rowCount() == 1)
        ds.setString("SLI_TYPE", sliTypeDataSet.getString("SLI_TYPE"));
    }
  }

  public SalesIntentFrame()
  {
    setBounds(0, 0, 720, 660);
    try
    {
      buildLayout();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // pack() runs after the layout is built, so it replaces the size set by setBounds above.
    // Failures in buildLayout are only printed, so the frame still opens.
    pack();
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // The product listener below ignores input while the detail table is read-only. It posts any
    // pending edit first, so the located or inserted row is not mixed with an unfinished one.
    productInputPanel.quantityLoader =
      new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener()
    {
      public void input(RecordSet rs)
      {
        if (!detailTable.isEditable())
        {
          return;
        }
        detailDataSet.post();
        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < rs.recordCount(); i++)
        {
          currentProductRecord = rs.getRecord(i);
          String prodCode = currentProductRecord.getField("PROD_CODE").getString();
          BigDecimal qty = currentProductRecord.getField("QTY").getNumber();
          boolean needsUpdate = false;
          row.setString("PROD_CODE", prodCode);
          // Option 32 is passed to locate() to find an existing detail row with the same product
          // code. Such a row is only updated, adding to or replacing its quantity, when the panel
          // is set to accumulative or overwrite. Otherwise the whole batch stops with an "already
          // exists" error, and rows already entered earlier in the loop stay.
          if (detailDataSet.locate(row, 32))
          {
            if (accumulative || overwrite)
            {
              needsUpdate = true;
            }
            else
            {
              throw new DataSetException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                prodCode));
            }
            detailDataSet.editRow();
            detailDataSet.
              setBigDecimal("QTY", accumulative ?
                            detailDataSet.getBigDecimal("QTY").add(qty) : qty);
            detailDataSet.post();
            currentProductRecord = null;
            // This clears currentProductRecord and moves back to the row just posted, so the table
            // cursor stays on the row that was changed rather than wherever post() left it.
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          if (!needsUpdate)
          {
            BigDecimal[] oldPrices = null;
            // Prices are copied from the current row only when the priced view is shown and that
            // row has the same product class as the incoming record. Products of one class then
            // share unit price, discount, final price, tax rate and market price without a new
            // price lookup.
            if (detailTable.getDataSet() == detailTdDataSet &&
                detailTdDataSet.getBigDecimal("PROD_CLS_ID").
                equals(currentProductRecord.getField("PROD_CLS_ID").getNumber()))
            {
              oldPrices = new BigDecimal[]
                {
                detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                detailTdDataSet.getBigDecimal("DISC_RATE"),
                detailTdDataSet.getBigDecimal("FNL_PRICE"),
                detailTdDataSet.getBigDecimal("TAX_RATE"),
                detailTdDataSet.getBigDecimal("MK_UNIT_PRICE")};
            }
            // The current row's prices must be read before insertRow(false), because inserting
            // moves the cursor to the new, empty row.
            detailDataSet.insertRow(false);
            detailDataSet.setString("PROD_CODE", prodCode);
            // The incoming record is assigned again here because the update branch sets this field
            // to null. It must hold the product being inserted while the row's columns are filled
            // in.
            currentProductRecord = rs.getRecord(i);
            if (oldPrices != null)
            {
              detailDataSet.setBigDecimal("UNIT_PRICE", oldPrices[0]);
              detailDataSet.setBigDecimal("DISC_RATE", oldPrices[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", oldPrices[2]);
              detailDataSet.setBigDecimal("TAX_RATE", oldPrices[3]);
              detailDataSet.setBigDecimal("MK_UNIT_PRICE", oldPrices[4]);
            }
            else
            {
              // A fresh price lookup runs only when the priced view is shown. Any lookup failure
              // is rethrown as a DataSetException so it surfaces the same way as other dataset
              // errors.
              if (detailTable.getDataSet() == detailTdDataSet)
                try
                {
                  fillPrices(detailDataSet);
                }
                catch (Exception ex)
                {
                  throw new DataSetException(ex.getMessage());
                }
            }
            // Quantity is set last, after the prices, and is always the incoming quantity, since a
            // newly inserted row has nothing to add to.
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };

    productBxiInputPanel.quantityLoader =
      new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener()
    {
      public void input(RecordSet rs)
      {
        if (!bxiTable.isEditable())
        {
          return;
        }
        // As with products, a pending box-line edit is posted before the incoming records are
        // matched.
        bxiTdDataSet.post();
        DataRow row = new DataRow(bxiTdDataSet,
                                  new String[]
                                  {
                                  "PROD_CLS_CODE", "COLOR_ID",
                                  "EDITION", "EGN_STR"});
        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < rs.recordCount(); i++)
        {
          currentBxiRecord = rs.getRecord(i);
          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box = currentBxiRecord.getField("BOX").getNumber();
          boolean needsUpdate = false;
          row.setString("PROD_CLS_CODE", prodClsCode);
          row.setBigDecimal("COLOR_ID", colorId);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", egnStr);
          // A box line is matched on all four key columns: product class, color, edition and the
          // spec string. The same rule is registered in detailKeyColumns in prepareData, so the
          // two must be changed together.
          if (bxiTdDataSet.locate(row, 32))
          {
            if (accumulative || overwrite)
            {
              needsUpdate = true;
            }
            else
            {
              throw new DataSetException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                DataModel.getDefault().getCaption("BXI"),
                prodClsCode + colorCode + edition + egnStr));
            }
            // Only the box count changes on an existing line. When accumulative, it becomes the
            // old box count plus the incoming one; for example, 3 boxes plus 2 gives 5. When
            // overwriting, it becomes the incoming count.
            bxiTdDataSet.editRow();
            bxiTdDataSet.
              setBigDecimal("BOX", accumulative ?
                            bxiTdDataSet.getBigDecimal("BOX").add(box) : box);
            bxiTdDataSet.post();
            bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
          }
          if (!needsUpdate)
          {
            bxiTdDataSet.insertRow(false);
            currentBxiRecord = rs.getRecord(i);
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiTdDataSet.setString("EDITION", edition);
            bxiTdDataSet.setString("EGN_STR", egnStr);
            // How one box is filled is chosen in order. An assortment number comes first, then a
            // bulk spec number, and only if both are empty are quantities filled from the spec
            // string into QTY. Each field is expected to be non-null here, since length() is
            // called on it.
            if (satNum.length() > 0)
              bxiTdDataSet.setString("SAT_NUM", satNum);
            else
              if (blkSpecNum.length() > 0)
                bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
              else
                SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
            bxiTdDataSet.setBigDecimal("BOX", box);
            bxiTdDataSet.post();
          }
        }
      }
    };
  }

  /**
   * This registers the box-line dataset as a second detail, with its own new, batch, delete and
   * clear actions and its own row-count label, next to the product detail set up by the base
   * class.
   */
  @Override
  protected void linkDetailDataSets()
  {
    super.linkDetailDataSets();
    detailDataSets.add(bxiTdDataSet);
    detailNewActions.put(bxiTdDataSet, bxiNewAction);
    detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
    detailClearActions.put(bxiTdDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiTdDataSet, rowCountLabel);
  }

  /**
   * Loads key definitions, the owner's company record and the system parameters that drive this
   * frame. It returns the lookup sets in a fixed slot order. Slot 6 is never filled and stays
   * null, so consumers of the array must rely on positions, not on a compact list.
   */
  protected Object prepareData() throws Exception
  {
    entityClass = SalesIntent.class;
    keyColumns = new String[]
                       {"UNIT_ID", "SLI_NUM"};
    detailKeyColumns.put(detailDataSet, new String[]
                         {"PROD_CODE"});
    detailKeyColumns.put(bxiTdDataSet, new String[]
                         {"PROD_CLS_CODE", "COLOR_ID",
                         "EDITION", "EGN_STR"});
    // load company record
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    Company company = (Company)proxy.newStub(Company.class);
    VariantHolder companyHolder = new VariantHolder();
    companyHolder.value = new TransientRecordSet();
    VariantHolder messageHolder = new VariantHolder();
    // companyRecord stays null when the company lookup returns false.
    if (company.get(ownerId, companyHolder, messageHolder))
      companyRecord = ((RecordSet)companyHolder.value).getRecord(0);
    // other parameters
    Object[] paras = new Object[15];
    paras[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    paras[1] = SysCodeHelper.getRecordSet("PSI_PROG");
    paras[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
    paras[3] = BusinessTypeHelper.getByUserDocType(null, "SLI");
    paras[4] = ColorHelper.getRecordSet();
    paras[5] = SpecHelper.getRecordSet();
    paras[7] = SpecHelper.getSpecValues();
    paras[8] = SpecHelper.getSpecCaptions();
    paras[9] = SpecHelper.getDefaultSpecNumber();
    paras[10] = SysCodeHelper.getRecordSet("EDITION");
    paras[11] = SysCodeHelper.getRecordSet("DOC_TYPE");
    paras[12] = ProductCategoryHelper.getRecordSet();
    paras[13] = SysCodeHelper.getRecordSet("ORD_TYPE");
    paras[14] = SatHelper.getRecordSet();

    // load data-level privilege field
    dataPrivilegeField = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD");
    // load price source
    priceSource = SysParameterHelper.getValue("PSI_PRICE_SOURCE").toUpperCase();
    // load price absentable flag
    priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue(
        "SALES_PRICE_ABSENTABLE"));
    // load negative quantity allowed flag
    negativeQuantityAllowed = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
                                  get(new String[]
                                      {"SLI"}, null));
    // load default tax rate
    try
    {
      // A missing or non-numeric DEFAULT_TAX_RATE falls back to zero instead of failing the frame.
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue(
                                          "DEFAULT_TAX_RATE"));
    }
    catch (Exception ex)
    {
      defaultTaxRate = BigDecimal.ZERO;
    }
    // load productInputLockedAtWrongFormula
    productInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                  get(new String[]
                                      {"SLI"}, null));
    // load productBxiInputLockedAtWrongFormula
    productBxiInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                  get(new String[]
                                      {"SLI"}, null));

    // load bxiUnitBinding/bxiUnitVisible
    PatternedCodeTable bxiUnitBindingTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    bxiUnitBindingF = BoolStr.getBoolean(bxiUnitBindingTable
                                  .get(new String[]
                                       {"SLI", "F"}, null));
    bxiUnitBindingV = BoolStr.getBoolean(bxiUnitBindingTable
                                  .get(new String[]
                                       {"SLI", "V"}, null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).
                                  get(new String[]
                                      {"SLI"}, null));

    // load freeProductBxiEnabled
    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).
                                  get(new String[]
                                      {"SLI"}, null));
    // load taxDirectlyEditable
    taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_TAX_DIRECTLY_EDITABLE"));
    // load masterNumberEditable
    masterComponents.put(numberTextField, BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_NUMBER_EDITABLE")).
        get(new String[]
            {"SLI"}, null)));

    // init productClassFormula
    productClassFormula = DocProductClassColumnsExtender.getFormula("SLI");
    // init bulkEnabled
    bulkProductBxiEnabled = BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue(
        "BULK_PRODUCT_BXI_ENABLED")).
        get(new String[]
            {"SLI"}, null));
    // init bxiDisplayMode
    bxiDisplayMode = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).
        get(new String[]
            {"SLI"}, null);
    // A missing display-mode entry is normalised to an empty string, so later checks can compare
    // strings without guarding for null.
    if (bxiDisplayMode == null)
    {
      bxiDisplayMode = "";
    }

    // init assortedStockUnitUnbinding
    assortedStockUnitUnbinding = SysParameterHelper.getValue(
        "ASSORTED_STOCK_UNIT_UNBINDING");

    // init productInputStockLimit and productBxiInputStockLimit
    productInputStockLimit = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).
        get(new String[]
            {"SLI"}, null);
    productBxiInputStockLimit = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).
        get(new String[]
            {"SLI"}, null);

    // parse defaultDaysFilter
    try {defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
        "DEFAULT_DAYS_IN_DOC_FILTER"));}
    catch (Exception ex) {};

    // The data-collector settings are looked up under "DOC_DTL" rather than "SLI".
    final String paramDocType = "DOC_DTL";
    dataCollectorDevice = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).
        get(new String[]{paramDocType}, null);
    dataCollectorFormatFile = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).
        get(new String[]{paramDocType}, null);

    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Pattern.compile throws on a null or invalid BOX_CODE_MATCHING_RULE, and that exception
    // propagates out of prepareData.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    return paras;
  }
}
