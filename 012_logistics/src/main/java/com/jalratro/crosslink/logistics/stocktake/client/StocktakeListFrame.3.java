package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stocktake.intf.StocktakeList;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class StocktakeListFrame
    extends MasterDetailFrame {

  protected Object prepareData() throws Exception {
    /*
     *  Set entity class
     */

    this.entityClass =  StocktakeList.class;

    /*
     *  Set key columns
     */

    this.keyColumns = new String[] {"UNIT_ID", "STL_NUM"};
    // Detail rows of detailDataSet and bxiDataSet are identified by LINE_NUM, while box rows are
    // identified by BOX_CODE.
    this.detailKeyColumns.put(this.detailDataSet,
                              new String[] {"LINE_NUM"});
    this.detailKeyColumns.put(this.bxiDataSet,
                              new String[] {"LINE_NUM"});
    this.detailKeyColumns.put(this.boxDataSet,
                              new String[] {"BOX_CODE"});

    /*
     *  Read and decode parameters
     */

    try {
      // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored and dateRangeDays keeps its
      // initial -1.
      this.dateRangeDays = (new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
    } catch (Exception e) {
    }

    RecordSet booleanCode = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet stkProgCode=SysCodeHelper.getRecordSet("STL_PROG");
    RecordSet stkFormCode=SysCodeHelper.getRecordSet("STK_FORM");
    RecordSet colorRecordSet = ColorHelper.getRecordSet();
    RecordSet specRecordSet = SpecHelper.getRecordSet();
    ArrayList specKeyValues = SpecHelper.getSpecValues();
    HashMap specKeyCaptions = SpecHelper.getSpecCaptions();
    Variant specKeyDefaultValue = SpecHelper.getDefaultSpecNumber();
    RecordSet editionCode = SysCodeHelper.getRecordSet("EDITION");
    RecordSet satRecordSet = SatHelper.getRecordSet();

    String key = "DOC_DTL_LOC";
    PatternedCodeTable productTable = null;

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"));

    // The same key, DOC_DTL_LOC, is used to look up both the data collector device and its format
    // file, so the two settings stay paired.
    dataCollectorDevice = (String) productTable.get(new String[] {key}, null);

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DATA_COLLECTOR_FORMAT_FILE"));

    dataCollectorFormatFile = (String) productTable.get(
        new String[] {key}, null);

    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Pattern.compile throws on a null or malformed BOX_CODE_MATCHING_RULE, which aborts
    // prepareData.
    this.boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_UID_ENABLED"));

    this.detailStatusShown = BoolStr.getBoolean((String) productTable.get(
           new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));

    allowNegativeQty = BoolStr.getBoolean((String) productTable.get(
           new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"));

    this.productInputStockLimit = (String) productTable.get(
           new String[] {"STL"}, null);

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"));

    this.productBxiInputStockLimit = (String) productTable.get(
           new String[] {"STL"}, null);

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"));

    this.productInputLockedAtWrong = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"));

    this.productBxiInputLockedAtWrong = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"));

    this.boxInputLockedAtWrong = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DOC_BXI_UNIT_VISIBLE"));

    this.bxiUnitVisible = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DOC_BXI_UNIT_BINDING"));

    // DOC_BXI_UNIT_BINDING is looked up twice with a second key part, F for free binding and V for
    // variable binding.
    this.bxiUnitBindFree = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL", "F"}, null));

    this.bxiUnitBindVariable = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL", "V"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("FREE_PRODUCT_BXI_ENABLED"));

    this.freeProductBxiEnabled = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("BULK_PRODUCT_BXI_ENABLED"));

    this.bulkProductBxiEnabled = BoolStr.
        getBoolean((String) productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PRODUCT_BXI_DISPLAY_MODE"));

    // A missing display mode becomes "" so that the equalsIgnoreCase calls in prepared() never see
    // null.
    productBxiDisplayMode = (String) productTable.get(new String[] {"STL"}, null);
    if (productBxiDisplayMode == null) {
      productBxiDisplayMode = "";
    }

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DOC_NUMBER_EDITABLE"));

    // Stores whether the document number is editable for STL, keyed by searchField in
    // masterComponents.
    this.masterComponents.put(searchField, BoolStr.
                              getBoolean((String) productTable.get(
        new String[] {"STL"},
        null)));

    this.docType = DocProductClassColumnsExtender.getFormula("STL");

    this.postEnabledSetting = SysParameterHelper.getValue(
        "STOCKTAKE_LIST_POST_ENABLED");

    this.pssWarehouseScope = (String) new PatternedCodeTable(
        SysParameterHelper.
        getValue("PSS_WAREHOUSE_SCOPE")).get(new String[] {"STL"}, null);
    // When the warehouse scope is missing or empty it falls back to "C".
    if (this.pssWarehouseScope == null || this.pssWarehouseScope.length() == 0) {
      this.pssWarehouseScope = "C";
    }

    // The order of this array is the contract with prepared(), which reads it by position: 0
    // boolean, 1 STL_PROG, 2 STK_FORM, 3 color, 4 spec, 5 spec key values, 6 spec captions, 7
    // default spec number, 8 edition, 9 sat. Adding or reordering entries means changing both
    // methods.
    return new Object[] {
        booleanCode, stkProgCode,stkFormCode, colorRecordSet, specRecordSet,
        specKeyValues, specKeyCaptions, specKeyDefaultValue, editionCode,
        satRecordSet};
  }

  /**
   * Runs with the array from prepareData(). Code tables are loaded first, then the product columns
   * and pivot layouts, the initial visibility, and the panels.
   */
  protected void prepared(Object result) {
    /*
     *  Load code tables, etc.
     */

    Object[] data = (Object[]) result;
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) data[0]);
    DataSetHelper.loadFromRecordSet(progressCodeDataSet, (RecordSet) data[1]);
    DataSetHelper.loadFromRecordSet(formDataSet, (RecordSet) data[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data[4]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) data[9]);

    /*
     *  Initialize product columns
     */

    productColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;LST_PRICE");
    // extend appends the product class columns for docType to productColumns. The key column
    // definition below is then built from the extended string, so extend must run first.
    DocProductClassColumnsExtender.extend(
        this.docType, detailDataSet, productColumns, null);
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.
                                        getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");


    /*
     *  Initialize key value pivotable dataset
     */

    detailTdDataSet.setKeyColumns(new String[] {
                                  "PROD_CLS_CODE:*=" + productColumns.toString(),
                                  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                  "LOC_NUM:#*=LOC_ID",
                                  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                  "EDITION:#*=EDITION_DESC",
                                  "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    // QTY is the only pivoted value column, and it is the only editable one.
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    detailTdDataSet.setExpandedKeyValues( (ArrayList) data[5]);
    detailTdDataSet.setExpandedKeyCaptions( (HashMap) data[6]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
    // This read-only setting is later overridden by setReadOnly(false) further down, so
    // bxiDataSet2's QTY always ends up editable.
    bxiDataSet2.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);

    /*
     *  Initialize bxi product columns
     */

    bxiColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;LST_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(
        this.docType, bxiDataSet2, bxiColumns, null);
    if (bulkProductBxiEnabled) {
      bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
      bxiInputPanel.setBulkBxiEnabled(true);
    }
    // The sat name column is shown only in display modes N and B, compared ignoring case.
    boolean satVisible = productBxiDisplayMode.equalsIgnoreCase("N") || productBxiDisplayMode
        .equalsIgnoreCase("B");
    if (satVisible) {
      bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
    }
    // Bxi detail is shown when free bxi is enabled, or when the display mode is anything other
    // than N.
    boolean bxiColumnVisible = freeProductBxiEnabled ||
        !productBxiDisplayMode.equalsIgnoreCase("N");
    bxiInputPanel.setBxiDetailVisible(bxiColumnVisible);
    bxiDataSet.setKeyColumns(new String[] {
                             "PROD_CLS_CODE:*=" + bxiColumns.toString(),
                             "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                             "EDITION:#*=EDITION_DESC",
                             "LOC_NUM:#*=LOC_ID",
                             "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                             "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                             "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;ROW_NUM;BOX_SUM;BOX_QTY_SUM"
    });
    // The QTY spec changes with visibility: "#S" when bxi detail is shown and "S" when it is not,
    // which mirrors the "#" prefix used on key columns.
    bxiDataSet.setValueColumns(new String[] {
                               "QTY=" + (bxiColumnVisible ? "#" : "") + "S"});
    bxiDataSet.setEnabledValueColumns(new String[] {"QTY"});
    bxiDataSet.setExpandedKeyValues( (ArrayList) data[5]);
    bxiDataSet.setExpandedKeyCaptions( (HashMap) data[6]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
    // Chains rather than replaces: the listener already set on bxiDataSet still runs first, so its
    // calculated columns are filled before BOX_QTY is derived. Removing it before adding the
    // wrapper keeps it from being called twice. Any exception while wiring this is swallowed,
    // which leaves the data set with whatever listener state it had reached.
    try {
      // Chain the existing calc listener and add the box quantity calculation
      final CalcFieldsListener oldListener = bxiDataSet.getCalcFieldsListener();
      if (oldListener != null) {
        bxiDataSet.removeCalcFieldsListener(oldListener);
      }
      bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readrow, DataRow datarow,
                               boolean isCalculatedAll) {
          if (oldListener != null) {
            oldListener.calcFields(readrow, datarow, isCalculatedAll);
          }
          // A null BOX yields a null BOX_QTY, not zero. Otherwise BOX_QTY is BOX times the row's
          // QTY$SUM, read from datarow so it sees values set by the earlier listener; for example
          // BOX 3 and QTY$SUM 12 give BOX_QTY 36.
          if (readrow.isNull("BOX")) {
            datarow.setAssignedNull("BOX_QTY");
          } else {
            datarow.setBigDecimal("BOX_QTY",
                                  readrow.getBigDecimal("BOX").multiply(
                datarow.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception e) {
    }
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    bxiDataSet2.getColumn("QTY").setReadOnly(false);

    DataSetHelper.loadFromRecordSet(editionCodeDataSet, (RecordSet) data[8]);

    /*
     *  Set initial visual state
     */

    hintLabel.setVisible(false);

    // doClick fires each checkbox's own action, so the linked panels react just as they would to a
    // user click. It runs only when the parameter is true, on the assumption that every box starts
    // unchecked.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      spreadCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      assistInputCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
      boxAssisCheckBox.doClick();
    }

    /*
     *  Initialize filter panel
     */

    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                          "STOCKTAKE_LIST_VIEW");

    /*
     *  Initialize product input panel
     */

    productInputPanel.setStockLimit(productInputStockLimit);
    bxiInputPanel.setStockLimit(this.productBxiInputStockLimit);
    productInputPanel.setFreezeAtWrong(productInputLockedAtWrong);
    bxiInputPanel.setFreezeAtWrong(productBxiInputLockedAtWrong);
    boxInputPanel.setFreezeAtWrong(boxInputLockedAtWrong);
    // The unit columns are hidden only when DOC_BXI_UNIT_VISIBLE is false for STL; otherwise their
    // visibility is left unchanged.
    if (!bxiUnitVisible) {
      bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    // The UID parameter turns on UID entry and also restricts the panel to UID-only input.
    productInputPanel.setUIDOpen(this.detailStatusShown);
    productInputPanel.setUIDOnly(this.detailStatusShown);

    /*
     * Hide post action
     */

    if (!BoolStr.getBoolean(postEnabledSetting)) {
      // Hides the menu component just before the post item as well as the item itself, so the menu
      // does not keep an orphan separator. This assumes postAccountMenuItem is in extOpMenu and is
      // not its first component; otherwise the index is -1 or -2.
      extOpMenu.getComponent(extOpMenu.getComponentIndex(postAccountMenuItem) -
                             1).setVisible(false);
      postAccountMenuItem.setVisible(false);
    }
  }

  /**
   * Registers bxi, box and uid as additional detail sets after those of the superclass, each with
   * its own actions and row count label. The uid set gets no new action, so rows there cannot be
   * added by hand.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    this.detailDataSets.add(this.bxiDataSet);
    this.detailNewActions.put(this.bxiDataSet,this.bxiNewAction);
    this.detailDeleteActions.put(this.bxiDataSet,this.bxiDeleteAction);
    this.detailClearActions.put(this.bxiDataSet,this.bxiClearAction);
    this.detailRowCountLabels.put(this.bxiDataSet,this.bxiRowCountLabel);

    this.detailDataSets.add(this.boxDataSet);
    this.detailNewActions.put(this.boxDataSet,this.boxNewAction);
    this.detailDeleteActions.put(this.boxDataSet,this.boxDeleteAction);
    this.detailClearActions.put(this.boxDataSet,this.boxClearAction);
    this.detailRowCountLabels.put(this.boxDataSet,this.boxRowCountLabel2);

    this.detailDataSets.add(this.uidDataSet);
    this.detailDeleteActions.put(this.uidDataSet,this.uidDeleteAction);
    this.detailClearActions.put(this.uidDataSet,this.uidClearAction);
    this.detailRowCountLabels.put(this.uidDataSet,this.uidRowCountLabel);
  }


  /**
   * All four privileges are checked against Global.UNKNOWN_ID rather than a specific unit, and
   * they share a single result holder.
   */
  protected void checkPrivileges() throws Exception {
    /*
     *  Check entity-level privileges
     */

    VariantHolder result = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_VIEW",
                                            Global.UNKNOWN_ID, result);
    this.canInsert = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_ADD",
                                              Global.UNKNOWN_ID, result);
    this.canModify = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_MODIFY",
                                              Global.UNKNOWN_ID, result);
    this.canDelete = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_DELETE",
                                              Global.UNKNOWN_ID, result);
  }

  @Override
  protected void showStatus() {
    super.showStatus();
    // When no master row exists and no new one is being edited, the workflow actions are disabled
    // after the base status update.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      postAction.setEnabled(false);
    }
  }

  private JdbTextField searchField;
  private ProductInputPanel productInputPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assistInputCheckBox;
  private JPanel panel;
  private JLabel hintLabel;
  private JdbLabel boxSumLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel bxiRowCountLabel;
  private JdbTable bxiTable;
  private JLabel boxRowCountLabel2;
  private JLabel uidRowCountLabel;
  private StorageDataSet booleanDataSet;
  private StorageDataSet progressCodeDataSet;
  private StorageDataSet formDataSet;
  private StorageDataSet editionCodeDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private StorageDataSet uidDataSet;
  private ProductBxiInputPanel bxiInputPanel;
  private JCheckBox bxiAssisCheckBox;
  private BoxInputPanel boxInputPanel;
  private JCheckBox boxAssisCheckBox;
  private JMenuItem postAccountMenuItem;

  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;

  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;

  private boolean allowNegativeQty = false;
  private String productInputStockLimit;
  private String productBxiInputStockLimit;
  private boolean productInputLockedAtWrong;
  private boolean productBxiInputLockedAtWrong;
  private boolean boxInputLockedAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean bxiUnitBindFree = false;
  private boolean bxiUnitBindVariable = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkProductBxiEnabled = true;
  private String productBxiDisplayMode = "";

   private String docType;
  private boolean detailStatusShown=false;

  private String postEnabledSetting = "";

    private  String pssWarehouseScope  = "";

  private StringBuffer productColumns;
  private StringBuffer bxiColumns;

  private int dateRangeDays = -1;

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private PostAction postAction = new PostAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

}
