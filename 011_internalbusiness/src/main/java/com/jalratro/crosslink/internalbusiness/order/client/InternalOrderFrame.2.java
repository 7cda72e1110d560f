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
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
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
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {
  // Bean variables
  private JPanel panel;
  private JLabel ibcRowCountLabel;
  private JdbTable bxiTable;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JLabel suspendedLabel;
  private JPanel buttonPanel2;
  private JLabel hyperlinkLabel;
  private JLabel infoLabel;
  private JdbTextField docNumberField;
  private PropertyListPanel propertyListPanel;

  private TdDataSet detailTdDataSet;

  private TdDataSet bxiDataSet;
  private StorageDataSet attributeDataSet;
  // End of bean variables

  private boolean detailEnabled = false; // 参数 INTERNAL_ORDER_SDMR_ENABLED
  private Date currentDate; // 服务器当前日期时间
  private boolean allowNegativeBox = false; // 是否允许负数量

  private boolean confirmed = false; // 参数 INTERNAL_BUSINESS_PRICE_ABSENTABLE
  private BigDecimal defaultTaxRate; // 默认税率

  private String currency; // 可发货仓库类型
  private String ownerUnitNum; // 可收货仓库类型
  private boolean allowEdit; // 产品录入在公式错误时是否锁定
  private boolean bxiLockedAtWrongFormula; // 盒型录入在公式错误时是否锁定
  private boolean bindSatOwner = false; // 盒型单位绑定 (F)
  private boolean bindFreeOwner = false; // 盒型单位绑定 (V)
  private boolean bxiUnitColumnsVisible = false; // 盒型单位是否可见
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String bxiMode = ""; // 盒型显示模式
  private boolean dirtyLines = false; // 税额是否可直接编辑
  private boolean hasDetail = false; // 税率的可编辑状态是否受单价控制
  private String docTypeCode;
  private String docType;
  private String bxiStockLimit;
  private boolean addressManualEditingDisabled = false;

  private PatternedCodeTable codeTable = null; // 单位多地址
  private String pssWarehouseScope = ""; // 缺省为 'C'

  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private IbcTypeControl ibcTypeControl = new IbcTypeControl();
  private Record currentProductRecord = null;
  private Record bxiRecord = null;

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // A new master row defaults its unit to the owner held in the consumer environment, and
      // IBO_KIND is always "T".
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
                        .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
                        .getEnv("OWNER_NAME"));
      dataSet.setString("IBO_KIND", "T");

      try {
        // A failed property reset is ignored, so inserting a master row never fails because of the
        // property panel.
        propertyListPanel.load(null);
      }
      catch (Exception exception) {
        ;
      }
    }
  }

  private int defaultDaysInDocFilter = -1;

  public InternalOrderFrame() {
    setBounds(0, 0, 800, 600);

    try {
      buildUi();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();

    // propertiesPerRow is set after buildUi and pack have already run.
    propertyListPanel.propertiesPerRow = 2;

    // Any property value change marks the frame modified, so the save path sees property edits.
    propertyListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        InternalOrderFrame.this.setModified(true);
      }
    });

    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String column) {
        boolean fixedUnitPrice = ibcTypeControl.fixedUnitPrice;
        if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") ||
            column.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        }
        else if (column.equals("TAX_RATE")) {
          // TAX_RATE is locked only when the unit price is fixed and hasDetail is set. Otherwise
          // it stays editable.
          if ( (fixedUnitPrice && hasDetail)) {
            return false;
          }
          return true;
        }
        else if (column.equals("TAX")) {
          // TAX needs dirtyLines to be editable at all, and the fixed-price lock applies on top of
          // that.
          if ( (fixedUnitPrice && hasDetail) || !dirtyLines) {
            return false;
          }
          return true;
        }
        else {
          return true;
        }

      }
    });

    // The box table applies the same price and rate rules as the detail table, but it has no TAX
    // rule, so every other column stays editable.
    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String column) {
        boolean fixedUnitPrice = ibcTypeControl.fixedUnitPrice;
        if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") ||
            column.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        }
        else if (column.equals("TAX_RATE")) {
          if ( (fixedUnitPrice && hasDetail)) {
            return false;
          }
          return true;
        }
        else {
          return true;
        }

      }
    });

    UIHelper.enableHyperlink(hyperlinkLabel, true);

    masterDataSet.addEditListener(new MasterDataSetEditListener());

    productInputPanel.quantityLoader = new ProductInputPanel.
        DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet recordSet) {

        if (!detailTable.isEditable()) {
          return;
        }

        // A cell still in its editor has not reached the data set yet, so editing is stopped
        // before the post.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }

        // Pending edits are posted first, so that locate compares against committed values and the
        // later editRow and insertRow calls do not meet a half-edited row.
        detailTable.getDataSet().post();

        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < recordSet.recordCount(); i++) {

          currentProductRecord = recordSet.getRecord(i);

          String prodCode = currentProductRecord.getField("PROD_CODE").
              getString();
          BigDecimal qty = currentProductRecord.getField("QTY").getNumber();

          boolean found = false;

          row.setString("PROD_CODE", prodCode);
          // 32: locate the first matching row
          if (detailDataSet.locate(row, 32)) {

            if (!accumulative && !overwrite) {
              // Meeting a duplicate when the panel neither accumulates nor overwrites aborts the
              // whole batch. Records earlier in the same batch are already posted and stay.
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                  prodCode));
            }

            found = true;

            detailDataSet.editRow();
            // In accumulate mode the quantity adds, so an existing 5 plus an input of 3 gives 8.
            // In overwrite mode the row takes the input, 3.
            detailDataSet.setBigDecimal("QTY",
                                        accumulative ?
                                        detailDataSet.getBigDecimal("QTY").add(
                qty) : qty);

            detailDataSet.post();

            // Only the insert branch keeps currentProductRecord set. The insert branch assigns it
            // again at 257, right before the new row gets its values.
            currentProductRecord = null;

            detailDataSet.goToRow(detailDataSet.getRow());

          }

          if (!found) {
            BigDecimal[] linePricing = null;
            // Pricing is copied from the row under the cursor only when the table shows
            // detailTdDataSet and that row has the same product class as the incoming record. It
            // is read before insertRow, because inserting moves the cursor to the new blank row.
            if (detailTable.getDataSet() == detailTdDataSet && detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(currentProductRecord.getField(
                "PROD_CLS_ID").getNumber())) {
              linePricing = new BigDecimal[] {
                  detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                  detailTdDataSet.getBigDecimal("DISC_RATE"),
                  detailTdDataSet.getBigDecimal("FNL_PRICE"),
                  detailTdDataSet.getBigDecimal("TAX_RATE"),
                  detailTdDataSet.getBigDecimal("MK_UNIT_PRICE"),};
            }

            detailDataSet.insertRow(false);

            currentProductRecord = recordSet.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);

            if (linePricing != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", linePricing[0]);
              detailDataSet.setBigDecimal("DISC_RATE", linePricing[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", linePricing[2]);
              detailDataSet.setBigDecimal("TAX_RATE", linePricing[3]);
              detailDataSet.setBigDecimal("MK_UNIT_PRICE", linePricing[4]);
            }
            else if (detailTable.getDataSet() == detailTdDataSet) {
              try {
                // Contract lookup failures are rethrown as DataSetException, which stops the batch
                // like a duplicate does.
                fillLineFromContract(prodCode, false, detailTdDataSet);
              }
              catch (Exception e) {
                throw new DataSetException(e.getMessage());
              }
            }
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();

          }

        }
      }
    };

    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.
        DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet recordSet) {
        // Input is ignored without a message while the box table is read-only.
        if (!bxiTable.isEditable()) {
          return;
        }

        bxiDataSet.post();

        DataRow row = new DataRow(bxiDataSet,
                                  new String[] {
                                  "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < recordSet.recordCount(); i++) {

          bxiRecord = recordSet.getRecord(i);

          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = bxiRecord.getField("COLOR_CODE").getString();
          String edition = bxiRecord.getField("EDITION").getString();
          String egn = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box = bxiRecord.getField("BOX").getNumber();

          boolean found = false;

          row.setString("PROD_CLS_CODE", prodClsCode);
          row.setBigDecimal("COLOR_ID", colorId);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", egn);
          // 32: locate the first matching row
          if (bxiDataSet.locate(row, 32)) {

            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("BXI"),
                  prodClsCode + colorCode + edition + egn));
            }

            found = true;

            bxiDataSet.editRow();
            // Boxes follow the same rule as product quantity: an existing 2 plus an input of 4
            // gives 6 when accumulating, or 4 when overwriting.
            bxiDataSet.setBigDecimal("BOX",
                                     accumulative ?
                                     bxiDataSet.getBigDecimal("BOX").add(box) :
                                     box);

            bxiDataSet.post();

            bxiDataSet.goToRow(bxiDataSet.getRow());

          }

          if (!found) {
            bxiDataSet.insertRow(false);
            bxiRecord = recordSet.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);

            bxiRecord = recordSet.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egn);

            // The first non-empty source wins: SAT_NUM, then BLK_SPEC_NUM, and only when both are
            // empty the eigen string fills the quantity columns. Empty means length 0, so a null
            // field value would fail here.
            if (satNum.length() > 0) {
              bxiDataSet.setString("SAT_NUM", satNum);
            }
            else if (blkSpecNum.length() > 0) {
              bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            }
            else {
              SpecHelper.fillInEigenString(egn, bxiDataSet, "QTY", true);
            }
            bxiDataSet.setBigDecimal("BOX", box);

            bxiDataSet.post();
          }
        }
      }
    };

  }

  public void register(String nodeName) {
    show(null, true);
  }

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    // The box and attribute data sets join the master-detail handling. Only the box set gets new,
    // batch, delete and clear actions and a row count label.
    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, ibcRowCountLabel);
    detailDataSets.add(attributeDataSet);
  }

  protected Object prepareData() throws Exception {
    entityClass = InternalOrder.class;

    // The master is keyed by UNIT_ID and IBO_NUM. Each detail key matches the columns its input
    // listener locates by, so a located row and a key clash mean the same thing.
    keyColumns = new String[] {
        "UNIT_ID", "IBO_NUM"
    };
    detailKeyColumns.put(detailDataSet,
                         new String[] {
                         "PROD_CODE"
    });
    detailKeyColumns.put(bxiDataSet,
                         new String[] {
                         "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"
    });

    try {
      // If the parameter is missing or not an integer, the value stays -1.
      defaultDaysInDocFilter = new Integer(SysParameterHelper
                                           .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception e) {
      ;
    }

    // The receiver reads these entries by position, so the order and the size of 13 must stay in
    // step with it.
    Object[] assistParameters = new Object[13];
    assistParameters[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    assistParameters[1] = SysCodeHelper.getRecordSet("IBO_PROG");
    assistParameters[2] = SysCodeHelper.getRecordSet("DR_ROLE");
    assistParameters[3] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    assistParameters[4] = ColorHelper.getRecordSet();
    assistParameters[5] = SpecHelper.getRecordSet();
    assistParameters[6] = SpecHelper.getSpecValues();
    assistParameters[7] = SpecHelper.getSpecCaptions();
    assistParameters[8] = SpecHelper.getDefaultSpecNumber();
    assistParameters[9] = SysCodeHelper.getRecordSet("EDITION");
    assistParameters[10] = SysCodeHelper.getRecordSet("PSO_KIND");
    assistParameters[11] = SatHelper.getRecordSet();
    assistParameters[12] = DocAttributeDefinitionHelper.getRecordSet("IBO");

    detailEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
        "INTERNAL_ORDER_SDMR_ENABLED"));
    // The server time is fetched through RMI, so this line needs a live session.
    currentDate = ((SysInformation) new RMIProxy(Consumer.getDefaultConsumer().
        getSession()).newStub(SysInformation.class)).now();
    allowNegativeBox = BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {
        "IBO"}, null));
    confirmed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "INTERNAL_BUSINESS_PRICE_ABSENTABLE"));

    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue(
          "DEFAULT_TAX_RATE"));
    }
    catch (Exception ex) {
      // A missing or unparsable rate falls back to zero rather than failing the load.
      defaultTaxRate = BigDecimal.ZERO;
    }
    currency = new PatternedCodeTable(SysParameterHelper.getValue(
        "DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {
        "IBO"
    }, null);
    // Pipe separators become semicolons, so "WH|ST" becomes "WH;ST". A null or empty entry falls
    // back to "WH".
    if (currency != null && currency.length() > 0) {
      currency = currency.replaceAll("\\|", ";");
    }
    else {
      currency = "WH";
    }

    ownerUnitNum = new PatternedCodeTable(SysParameterHelper.getValue(
        "RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {
        "IBO"
    }, null);
    // This uses the same conversion as above and the same "WH" default.
    if (ownerUnitNum != null && ownerUnitNum.length() > 0) {
      ownerUnitNum = ownerUnitNum.replaceAll("\\|", ";");
    }
    else {
      ownerUnitNum = "WH";
    }

    // Both stock-limit values may stay null when the IBO entry is absent. No default is applied to
    // them.
    docType = (new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
        "IBO"
    }, null));
    bxiStockLimit = (new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
        "IBO"
    }, null));

    allowEdit = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                   getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                   get(new String[] {
        "IBO"
    }, null));
    bxiLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
        get(new String[] {
        "IBO"
    }, null));

    PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_BXI_UNIT_BINDING"));
    // The binding table is keyed by document type plus kind, with "F" and "V" read separately. A
    // missing entry reads as false through BoolStr.
    bindSatOwner = BoolStr.getBoolean(table.get(new String[] {
        "IBO",
        "F"
    }, null));
    bindFreeOwner = BoolStr.getBoolean(table.get(new String[] {
        "IBO",
        "V"
    }, null));

    bxiUnitColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
        "IBO"
    }, null));
    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
        new String[] {
        "IBO"
    }, null));

    dirtyLines = BoolStr.getBoolean(SysParameterHelper
                                    .getValue("DOC_TAX_DIRECTLY_EDITABLE"));
    hasDetail = BoolStr.getBoolean(SysParameterHelper
                                   .getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

    // Whether the document number field is editable comes from the IBO entry of
    // DOC_NUMBER_EDITABLE.
    masterComponents.put(docNumberField, BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_NUMBER_EDITABLE")).get(new String[] {
        "IBO"
    }, null))
    );

    docTypeCode = DocProductClassColumnsExtender.getFormula("IBO");

    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                        getValue("BULK_PRODUCT_BXI_ENABLED")).
                                        get(new String[] {
        "IBO"
    }, null));
    bxiMode = (new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE"))).get(new String[] {
        "IBO"
    }, null);
    // A null display mode becomes "", so later comparisons need no null check.
    if (bxiMode == null) {
      bxiMode = "";
    }

    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(
        new String[] {
        "IBO"
    }, null));

    // The whole table is kept, not one entry, so lookups by other keys can happen later.
    codeTable = new PatternedCodeTable(SysParameterHelper.getValue(
        "UNIT_MULTI_ADDRESS_ENABLED"));

    pssWarehouseScope = (new PatternedCodeTable(SysParameterHelper.getValue(
        "PSS_WAREHOUSE_SCOPE"))).get(new String[] {
        "IBO"
    }, null);
    // A null or empty scope becomes "C".
    if (pssWarehouseScope == null || pssWarehouseScope.length() == 0) {
      pssWarehouseScope = "C";
    }

    return assistParameters;
  }
}
