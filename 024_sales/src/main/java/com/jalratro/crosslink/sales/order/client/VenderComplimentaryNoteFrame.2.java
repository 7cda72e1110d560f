package com.jalratro.crosslink.sales.order.client;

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
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {

  private JLabel detailRowCountLabel;
  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel bxiInputPanel;

  public VenderComplimentaryNoteFrame() {
    super();
    setBounds(0, 0, 739, 660);

    try {
      buildComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    pack();

    masterDataSet.addEditListener(new MasterDataSetEditListener());
    
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
                                                                                   null,
                                                                                   null);

    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet productItems) {
        if (!detailTable.isEditable())
          return;

        int rows = productItems.recordCount();
        String productCode;
        BigDecimal qty;

        // The row being edited is posted first, so locate() and insertRow() work on committed rows
        // and never on a pending edit.
        detailDataSet.post();

        DataRow lookupRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean csAccumulative = productInputPanel.isAccumulative();
        boolean overwriteOnDuplicate = productInputPanel.isOverwrite();
        for (int i = 0; i < rows; i++) {
          productRecord = productItems.getRecord(i);
          productCode = productRecord.getField("PROD_CODE").getString();
          qty = productRecord.getField("QTY").getNumber();

          boolean found = false;
          lookupRow.setString("PROD_CODE", productCode);
          // Matches on PROD_CODE alone. A hit is merged only when the panel is in accumulate or
          // overwrite mode; otherwise the whole input batch stops at this product with an "already
          // exists" error, and rows posted earlier in the loop stay in the data set.
          if (detailDataSet.locate(lookupRow, 32)) {
            if (csAccumulative || overwriteOnDuplicate) {
              found = true;
              detailDataSet.editRow();
              // Accumulate takes priority over overwrite when both flags are set. For example, an
              // existing QTY of 5 with an input of 3 gives 8 when accumulating and 3 when
              // overwriting.
              detailDataSet.setBigDecimal("QTY", csAccumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              // The product record is cleared once the row is merged, so it is not left pointing
              // at an item that was folded into an existing row.
              productRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow()); // Refresh row.
            } else {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                                              DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                                                              productCode));
            }
          }

          if (!found) {
            BigDecimal[] priceData = null;
            // Prices are carried over only while the table shows the TD view and its current row
            // has the same product class as the incoming item. Otherwise the price is looked up
            // fresh, below.
            if (detailTable.getDataSet() == detailTdDataSet &&
                detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())
               ) {
              priceData = new BigDecimal[] { detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                                             detailTdDataSet.getBigDecimal("DISC_RATE"),
                                             detailTdDataSet.getBigDecimal("FNL_PRICE") };
            }

            // The price triple is read before inserting, because after insertRow the TD view's
            // current row no longer holds the prices being copied.
            detailDataSet.insertRow(false);
            // The record is set again here because the merge branch may have nulled it for an
            // earlier item in the same batch.
            productRecord = productItems.getRecord(i);
            detailDataSet.setString("PROD_CODE", productCode);
            if (priceData != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", priceData[0]);
              detailDataSet.setBigDecimal("DISC_RATE", priceData[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", priceData[2]);
            }
            else if (detailTable.getDataSet() == detailTdDataSet) {
              try {
                applyPrice(detailDataSet);
              }
              catch (Exception ex) {
                // The exception is rewrapped as a DataSetException so a pricing failure stops the
                // batch the same way a duplicate does.
                throw new DataSetException(ex.getMessage());
              }
            }
            // QTY is set after PROD_CODE and the prices, so the quantity lands on the row after
            // those values have been filled in.
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };

    bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(alternateDataSet,
                                                                                  null, null,
                                                                                  null, null, null);

    bxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet productItems) {
        if (!bxiTable.isEditable())
          return;

        int rows = productItems.recordCount();
        String prodClsCode;
        BigDecimal colorId;
        String colorCode;
        String edition;
        String eigenString;
        BigDecimal boxes;
        String satNum;
        String blkSpecNum;

        // The BXI row being edited is posted first, for the same reason as the product table.
        alternateDataSet.post();

        // The lookup uses the same four columns as the BXI detail key set in prepareData(), so
        // "duplicate" here means the same box line.
        DataRow lookupRow = new DataRow(alternateDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean csAccumulative = bxiInputPanel.isAccumulative();
        boolean overwriteOnDuplicate = bxiInputPanel.isOverwrite();
        for (int i = 0; i < rows; i++) {
          currentBxiRecord = productItems.getRecord(i);
          prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          edition = currentBxiRecord.getField("EDITION").getString();
          eigenString = currentBxiRecord.getField("EGN_STR").getString();
          satNum = currentBxiRecord.getField("SAT_NUM").getString();
          blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          boxes = currentBxiRecord.getField("BOX").getNumber();

          boolean found = false;
          lookupRow.setString("PROD_CLS_CODE", prodClsCode);
          lookupRow.setBigDecimal("COLOR_ID", colorId);
          lookupRow.setString("EDITION", edition);
          lookupRow.setString("EGN_STR", eigenString);
          if (alternateDataSet.locate(lookupRow, 32)) {
            if (csAccumulative || overwriteOnDuplicate) {
              found = true;
              alternateDataSet.editRow();
              // Same rule as for products, applied to BOX: accumulate adds the counts and
              // overwrite replaces them.
              alternateDataSet.setBigDecimal("BOX", csAccumulative ? alternateDataSet.getBigDecimal("BOX").add(boxes) : boxes);
              alternateDataSet.post();
              alternateDataSet.goToRow(alternateDataSet.getRow()); // Refresh row.
            } else {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                                              DataModel.getDefault().getCaption("BXI"),
                                                              prodClsCode + colorCode + edition + eigenString));
            }
          }

          if (!found) {
            alternateDataSet.insertRow(false);
            currentBxiRecord = productItems.getRecord(i);
            alternateDataSet.setString("PROD_CLS_CODE", prodClsCode);
            alternateDataSet.setBigDecimal("COLOR_ID", colorId);
            alternateDataSet.setString("EDITION", edition);
            alternateDataSet.setString("EGN_STR", eigenString);
            // Only one sizing source is applied, in this order: SAT_NUM, then BLK_SPEC_NUM, and if
            // both are empty the quantities are filled from the eigen string. An empty string
            // counts as absent here; a null value would throw.
            if (satNum.length() > 0)
              alternateDataSet.setString("SAT_NUM", satNum);
            else if (blkSpecNum.length() > 0)
              alternateDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            else
              SpecHelper.fillInEigenString(eigenString, alternateDataSet, "QTY", true);
            // BOX is set last, after the sizing columns are filled.
            alternateDataSet.setBigDecimal("BOX", boxes);
            alternateDataSet.post();
          }
        }
      }
    };
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(final DataSet dataSet) {
      // New master rows always belong to the logged-in owner, taken from the consumer environment.
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      // If only one complimentary type exists, fill it in.
      if (cprTypeDataSet.rowCount() == 1) {
        // The type is set after the current event so it is not overwritten while the insertion is
        // still being handled.
        SwingUtilities.invokeLater(new Runnable() { // Set later, after the insertion has been handled.
          public void run() {
            dataSet.setString("CPR_TYPE", cprTypeDataSet.getString("CPR_TYPE"));
          }
        });
      }
    }
  }

  // Following are fields.

  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private boolean allowNegativeQty = false;
  private String delivUnitType;
  private String rcvUnitType;
  private boolean editable;
  private boolean bxiFreezeAtWrong;
  private boolean confirmed = false;
  private boolean bindVendeeOwner = false;
  private boolean bxiColumnsVisible = false;
  private boolean flagT = true;
  private boolean bulkBxiEnabled = true;
  private String blockMode = "";
  private String assortedStockUnitUnbinding = null;
  private String productInputStockLimit;
  private String bxiInputStockLimit;
  private int dateRangeDays = -1;
  private boolean addressManualEditingDisabled = false;
  private JdbTextField cprNumField;
  private PatternedCodeTable codeTable = null;

  private TdDataSet alternateDataSet; // Data set for the BXI table.

  private TdDataSet detailTdDataSet;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private String partyType = "";
  private Record selectedRecord = null;
  private Record productRecord = null;
  private Record currentBxiRecord = null;

  private String docProductClass;

  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * Registers the BXI data set as a second detail data set, with its own new, batch, delete and
   * clear actions and its own row-count label, so the base frame handles it like the main detail.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    detailDataSets.add(alternateDataSet);
    detailNewActions.put(alternateDataSet, bxiNewAction);
    detailBatchActions.put(alternateDataSet, bxiBatchAction);
    detailDeleteActions.put(alternateDataSet, bxiDeleteAction);
    detailClearActions.put(alternateDataSet, bxiClearAction);
    detailRowCountLabels.put(alternateDataSet, detailRowCountLabel);
  }

  protected Object prepareData() throws Exception {
    entityClass = VenderComplimentaryNote.class;

    // A master row is identified by owner unit plus note number; the detail keys below also drive
    // the duplicate checks in the input listeners.
    keyColumns = new String[] { "UNIT_ID", "CPR_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
    detailKeyColumns.put(alternateDataSet,
                         new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

    // Get data of owner.
    Company selectCompany = (Company) new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Company.class);
    VariantHolder unitRelation = new VariantHolder();
    unitRelation.value = new TransientRecordSet();
    VariantHolder unitAddrList = new VariantHolder();
    // When the owner is not found, selectedRecord stays null.
    if (selectCompany.get(ownerId, unitRelation, unitAddrList)) {
      selectedRecord = ((RecordSet) unitRelation.value).getRecord(0);
    }

    // Prepare data.
    Object[] preparedData = new Object[] {

                                         SysCodeHelper.getRecordSet("BOOLEAN"),

                                         SysCodeHelper.getRecordSet("CPN_PROG"),

                                         BusinessTypeHelper.getByUserDocType(null, "CPR"),

                                         SysCodeHelper.getRecordSet("DR_ROLE"),

                                         SysCodeHelper.getRecordSet("DELIV_MTHD"),

                                         ColorHelper.getRecordSet(),
                                         SpecHelper.getRecordSet(),
                                         SpecHelper.getSpecValues(),
                                         SpecHelper.getSpecCaptions(),
                                         SpecHelper.getDefaultSpecNumber(),

                                         SysCodeHelper.getRecordSet("EDITION"),

                                         SatHelper.getRecordSet()
    };

    partyType = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD");
    // Only the DOC_DTL entry of these tables is read here.
    String detailKey = "DOC_DTL";

    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] { detailKey },
        null);
    dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] { detailKey },
        null);

    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // This throws if the parameter is null or is not a valid regex, which aborts prepareData().
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {
        "CPR" }, null));

    delivUnitType = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { "CPR" },
        null);
    // The setting lists unit types separated by "|", and they are converted to ";". An empty or
    // missing setting falls back to "WH". For example, "WH|ST" becomes "WH;ST".
    if (delivUnitType != null && delivUnitType.length() > 0)
      delivUnitType = delivUnitType.replaceAll("\\|", ";");
    else
      delivUnitType = "WH";

    rcvUnitType = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { "CPR" },
        null);
    if (rcvUnitType != null && rcvUnitType.length() > 0)
      rcvUnitType = rcvUnitType.replaceAll("\\|", ";");
    else
      rcvUnitType = "WH";

    editable = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "CPR" }, null));

    bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
        "CPR" }, null));

    PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // One parameter table holds two flags, keyed by document type plus "F" or "V".
    confirmed = BoolStr.getBoolean(pct.get(new String[] { "CPR", "F" }, null));
    bindVendeeOwner = BoolStr.getBoolean(pct.get(new String[] { "CPR", "V" }, null));

    bxiColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
        "CPR" }, null));

    flagT = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                                                      .getValue("FREE_PRODUCT_BXI_ENABLED"))
                               .get(new String[] { "CPR" }, null));

    masterComponents.put(cprNumField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
        "CPR" }, null)));

    docProductClass = DocProductClassColumnsExtender.getFormula("CPR");

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
        "CPR" }, null));
    blockMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
        "CPR" }, null);
    // blockMode is normalized to an empty string so later string operations do not have to handle
    // null.
    if (blockMode == null)
      blockMode = "";

    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

    productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "CPR" }, null);
    bxiInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "CPR" }, null);

    try {
      // If the parameter is missing or not numeric, dateRangeDays keeps its default of -1.
      dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception ex) {
    }

    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
                                                      .get(new String[] {"CPR"}, null));

    codeTable = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"));

    return preparedData;
  }
}
