package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.delivering.intf.PickingNote;
import com.jalratro.crosslink.logistics.types.StockForm;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PickingNoteFrame extends MasterDetailFrame {

  //Actions
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private DtlSplitAction dtlSplitAction = new DtlSplitAction();

  //GUI Variables
  private JdbTextField docNumberField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private BoxInputPanel boxInputPanel;
  private JCheckBox bxiAssisCheck;
  private JCheckBox secondCheckBox;
  private JCheckBox checkBoxUrgent;
  private JCheckBox checkBoxHold;
  private JPanel secondPanel;
  private JLabel hiddenLabel;
  private JdbLabel allocBoxSumLabel;
  private JdbLabel actBoxSumLabel;
  private JdbLabel allocBoxQtySumLabel;
  private JdbLabel actBoxQtySumLabel;
  private JdbTable bxiTable;

  //Data Set Variables
  private StorageDataSet booleanCodes;
  private StorageDataSet stockFormCodes;
  private StorageDataSet stockFormSet;
  private StorageDataSet progCodes;
  private JButton actionButton;
  private StorageDataSet editionCodes;
  private StorageDataSet satDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet boxDataSet2;

  private String dataCollectorDocDtl = null;
  private String dataCollectorFormat = null;
  private String docBxiLocation = null;
  private String docBoxLocation = null;
  private Pattern barcodePattern = null;
  private boolean allowNegative = false;
  private String pendingAction;
  private String pendingTarget;
  private boolean editable;
  private boolean productBxiFreezeAtWrong;
  private boolean boxFreezeAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean bxiUnitBindingFixed = false;
  private boolean bindFreeOwner = false;
  private boolean flagAutoPrint = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String assortedUnitUnbinding = null;
  /**
   * The scope type for warehouse stock search, "C" when not configured.
   */
  private String scopeType = "";
  private String pickingNumber;
  private int defaultDaysInFilter = -1;

//Service Methods

  /**
   * Database access
   *
   * @return Object
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    entityClass = PickingNote.class;

    keyColumns = new String[] {
        "UNIT_ID", "PKN_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {
                         "LINE_NUM"});
    detailKeyColumns.put(bxiDataSet, new String[] {
                         "LINE_NUM"});
    detailKeyColumns.put(boxDataSet, new String[] {
                         "LINE_NUM"});
    // When the parameter is missing or not a number, the default of -1 stays in place.
    try {
    	defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }
    
    // The order of this array is what prepared reads back by index, so an entry added or moved
    // here must be matched there.
    Object[] result = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"), //0
        SysCodeHelper.getRecordSet("PKN_PROG"), //1
        SysCodeHelper.getRecordSet("STK_FORM"), //2
        ColorHelper.getRecordSet(), //3
        SpecHelper.getRecordSet(), //4
        SpecHelper.getSpecValues(), //5
        SpecHelper.getSpecCaptions(), //6
        SpecHelper.getDefaultSpecNumber(), //7
        SysCodeHelper.getRecordSet("EDITION"), //8
        SatHelper.getRecordSet() //9
    };

    dataCollectorDocDtl = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))
        .get(new String[] {"DOC_DTL"}, null);
    PatternedCodeTable formatTable =
        new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
    dataCollectorFormat = formatTable.get(new String[] {"DC_DOC_DTL_LOC"}, null);
    docBxiLocation = formatTable.get(new String[] {"DC_DOC_BXI_LOC"}, null);
    docBoxLocation = formatTable.get(new String[] {"DC_DOC_BOX_LOC"}, null);
    barcodePattern = Pattern.compile(SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE"));
    allowNegative = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
        .get(new String[] {"PKN"}, null));
    pendingAction = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
        .get(new String[] {"PKN"}, null);
    pendingTarget = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
        .get(new String[] {"PKN"}, null);
    editable = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"PKN"}, null));
    productBxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"PKN"}, null));
    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"PKN"}, null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
        .get(new String[] {"PKN"}, null));
    PatternedCodeTable bindingTable =
        new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // The same binding parameter holds two flags for this document type, one under key "F" and one
    // under key "V".
    bxiUnitBindingFixed = BoolStr.getBoolean(bindingTable.get(new String[] {"PKN", "F"}, null));
    bindFreeOwner = BoolStr.getBoolean(bindingTable.get(new String[] {"PKN", "V"}, null));
    flagAutoPrint = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
        .get(new String[] {"PKN"}, null));
    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
        .get(new String[] {"PKN"}, null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
        .get(new String[] {"PKN"}, null);
    // An absent display mode becomes an empty string so the equalsIgnoreCase calls in prepared
    // cannot meet a null.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    masterComponents.put(docNumberField,
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
        .get(new String[] {"PKN"}, null)));
    pickingNumber = DocProductClassColumnsExtender.getFormula("PKN");
    assortedUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    scopeType = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE"))
        .get(new String[] {"PKN"}, null);
    // When no warehouse scope is configured for this document type, scope "C" is used.
    if (scopeType == null || scopeType.length() == 0) {
      scopeType = "C";
    }
    return result;
  }

  /**
   * Display page data
   *
   * @param object Object
   */
  protected void prepared(Object object) {
    Object[] result = (Object[]) object;
    
    DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) result[0]);
    DataSetHelper.loadFromRecordSet(progCodes, (RecordSet) result[1]);
    DataSetHelper.loadFromRecordSet(stockFormCodes, (RecordSet) result[2]);
    // The stock form codes are loaded into two sets: stockFormCodes keeps the full list, while
    // stockFormSet is pruned by filterByStockForm.
    DataSetHelper.loadFromRecordSet(stockFormSet, (RecordSet) result[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) result[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) result[4]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) result[9]);

    StringBuffer formulaBuffer =
        new StringBuffer("PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID");
    DocProductClassColumnsExtender.extend(pickingNumber,
                                          detailDataSet, formulaBuffer, null);
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The key column strings tell the tabular set which columns identify a row, which are looked
    // up from another set, and which are carried along; SPEC_NUM is then spread into one column
    // per spec value.
    boxDataSet2.setKeyColumns(new String[] {
                              "PROD_CLS_CODE:*=" + formulaBuffer.toString(),
                              "LOC_NUM:#*=LOC_ID",
                              "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                              "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                              "EDITION:#*=EDITION_DESC",
                              "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
    boxDataSet2.setValueColumns(new String[] {
                                "ALLOC_QTY=#S", "ACT_QTY=#S"});
    boxDataSet2.setEnabledValueColumns(new String[] {
                                       "ALLOC_QTY", "ACT_QTY"});
    // Indices 5, 6 and 7 of the prepared result hold the spec values, their captions and the
    // default spec number, matching the order built in prepareData.
    boxDataSet2.setExpandedKeyValues((ArrayList) result[5]);
    boxDataSet2.setExpandedKeyCaptions((HashMap) result[6]);
    boxDataSet2.setExpandedKeyName("SPEC_NUM");
    boxDataSet2.setArrangeType(TdArrangeType.byColumn);
    boxDataSet2.setDefaultExpandedKeyValue( (Variant)
                                           result[7]);

    formulaBuffer =
        new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;UID_ADOPTED;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(pickingNumber,
                                          bxiDataSet2, formulaBuffer, null);

    if (bulkBxiEnabled) {
    	bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
    	bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);    	
    	productBxiInputPanel.setBulkBxiEnabled(true);
    }
    boolean assortDataDisplayFlag = bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B");
    if (assortDataDisplayFlag) {
    	bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
    }
    // The per-spec QTY columns stay visible when free box entry is on, or when the display mode is
    // anything but "N"; the "#" prefix on the QTY value column below follows the same flag.
    boolean prodBxiDetail = flagAutoPrint || !bxiDisplayMode.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(prodBxiDetail);
    // QTY is made read-only here depending on the free-entry flag, and set writable again further
    // down.
    bxiDataSet2.getColumn("QTY").setReadOnly(!flagAutoPrint);
    bxiDataSet.setKeyColumns(new String[] {
                             "PROD_CLS_CODE:*=" + formulaBuffer.toString(),
                             "LOC_NUM:#*=LOC_ID",
                             "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                             "EDITION:#*=EDITION_DESC",
                             "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                             "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                             "*=ALLOC_BOX;ALLOC_BOX_QTY;ACT_BOX;ACT_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;ALLOC_BOX_SUM;ALLOC_BOX_QTY_SUM;ACT_BOX_SUM;ACT_BOX_QTY_SUM"});
    bxiDataSet.setValueColumns(new String[] {
                               "QTY=" + (prodBxiDetail ? "#" : "") + "S"});
    bxiDataSet.setEnabledValueColumns(new String[] {
                                      "QTY"});
    bxiDataSet.setExpandedKeyValues((ArrayList) result[5]);
    bxiDataSet.setExpandedKeyCaptions((HashMap) result[6]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue( (Variant)
                                          result[7]);

    try {
      // Box quantities are the box counts times the summed quantity of the row
      final CalcFieldsListener previousListener = bxiDataSet.getCalcFieldsListener();
      if (previousListener != null) {
        bxiDataSet.removeCalcFieldsListener(previousListener);
      }
      bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow, boolean setAll) {
          if (previousListener != null) {
            previousListener.calcFields(readRow, dataRow, setAll);
          }
          // A null box count leaves the box quantity null rather than zero, so an empty cell stays
          // empty instead of showing 0.
          if (readRow.isNull("ALLOC_BOX")) {
            dataRow.setAssignedNull("ALLOC_BOX_QTY");
          } else {
            // The box quantity is the box count times QTY$SUM, the sum of QTY over the row's spec
            // columns; for example 4 boxes of an assortment summing to 12 pieces give 48.
            dataRow.setBigDecimal("ALLOC_BOX_QTY",
                                  readRow.getBigDecimal("ALLOC_BOX").
                                  multiply(dataRow.getBigDecimal("QTY$SUM")));
          }
          if (readRow.isNull("ACT_BOX")) {
            dataRow.setAssignedNull("ACT_BOX_QTY");
          } else {
            dataRow.setBigDecimal("ACT_BOX_QTY",
                                  readRow.getBigDecimal("ACT_BOX").
                                  multiply(dataRow.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception e) {
    }

    allocBoxQtySumLabel.setColumnName("ALLOC_BOX_QTY_SUM");
    allocBoxSumLabel.setColumnName("ALLOC_BOX_SUM");
    actBoxQtySumLabel.setColumnName("ACT_BOX_QTY_SUM");
    actBoxSumLabel.setColumnName("ACT_BOX_SUM");
    bxiDataSet2.getColumn("QTY").setReadOnly(false);
    
    DataSetHelper.loadFromRecordSet(editionCodes, (RecordSet) result[8]);
    hiddenLabel.setVisible(false);

    // doClick runs each checkbox's own handler, so a panel configured to start visible is opened
    // just as a user click would open it.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      checkBoxUrgent.doClick();
    } 
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      checkBoxHold.doClick();
    }  
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheck.doClick();
    }  
    if (BoolStr.getBoolean(SysParameterHelper.getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
      secondCheckBox.doClick();
    }
    productInputPanel.setStockLimit(pendingAction);
    productBxiInputPanel.setStockLimit(pendingTarget);
    productInputPanel.setFreezeAtWrong(editable);
    productBxiInputPanel.setFreezeAtWrong(productBxiFreezeAtWrong);
    boxInputPanel.setFreezeAtWrong(boxFreezeAtWrong);
    if (!bxiUnitVisible) {
      bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * Things done before commit
   *
   * @return boolean
   */
  protected boolean beforeSave() {
    // For an assorted stock form the box-level rows in bxiDataSet are the source of truth, so the
    // detail rows are rebuilt from them here before the commit; other stock forms save the detail
    // rows as edited.
    if (masterDataSet.getString("ACT_STK_FORM").equals(StockForm.ASSORTED)) {
      boolean notNeedUnbinding = true;

      // Status bit 2 is tested to tell an existing row being modified from a new one; only a
      // modified row has an original row to compare the old stock form against.
      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow oldMaster = new DataRow(masterDataSet);

        masterDataSet.getOriginalRow(masterDataSet, oldMaster);
        notNeedUnbinding = oldMaster.getString("ACT_STK_FORM").equals(StockForm.
            ASSORTED);
      }
      // When the note was already assorted, reset keeps the stored detail rows so the merge below
      // can apply the changes to them; when the form has just switched to assorted, every old
      // detail row is deleted and the merge builds them afresh.
      if (notNeedUnbinding) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }

      // The tabular set numbers its rows by ROW_NUM while the detail rows use LINE_NUM, so this
      // map pairs the two during the merge.
      HashMap nomap = new HashMap();
      nomap.put("LINE_NUM", "ROW_NUM");
      // QTY per spec is multiplied by the ALLOC_BOX and ACT_BOX counts to give ALLOC_QTY and
      // ACT_QTY on each detail row, matched by location, product class, color, spec and edition.
      // For example, 3 allocated boxes holding 2 pieces of a spec give ALLOC_QTY 6 for that spec's
      // detail row.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
                                          new String[] {
                                          "QTY"},
                                          new String[] {"ALLOC_BOX", "ACT_BOX"},
                                          detailDataSet,
                                          new String[] {
                                          "LOC_ID", "PROD_CLS_ID", "COLOR_ID",
                                          "SPEC_ID", "EDITION"},
                                          new String[] {
                                          "PROD_ID", "PROD_CODE"},
                                          new String[] {
                                          "ALLOC_QTY", "ACT_QTY"}, nomap);

      // Each merged detail row is written to standard output; this changes no data.
      detailDataSet.first();
      for (int i = 0; i < detailDataSet.rowCount(); i++) {
        System.out.println(detailDataSet.getBigDecimal("PROD_ID") + " = ["
                           +
                           (detailDataSet.isNull("ALLOC_QTY") ? null :
                            detailDataSet.getBigDecimal("ALLOC_QTY")) + "，"
                           +
                           (detailDataSet.isNull("ACT_QTY") ? null :
                            detailDataSet.getBigDecimal("ACT_QTY")) + "]");
        detailDataSet.next();
      }
    }
    return true;
  }

//Internal Methods

  /**
   * Filter data set by stock form type
   *
   * @param actStkForm String
   */
  private void filterByStockForm(String actStkForm) {
    // The reset brings back every code removed by an earlier call before the new filter is
    // applied.
    stockFormSet.reset();
    int n = stockFormSet.rowCount();

    stockFormSet.first();
    for (int i = 0; i < n; i++) {
      String code = stockFormSet.getString("CODE");
      if (actStkForm.equals(StockForm.ASSORTED)) {
        if (code.equals(StockForm.ASSORTED)
            || code.equals(StockForm.ASSORTED_BOXED)) {
          stockFormSet.next();
        } else {
          stockFormSet.deleteRow();
        }
      } else {
        if (code.equals(actStkForm)) {
          stockFormSet.next();
        } else {
          stockFormSet.deleteRow();
        }
      }
    }
  }

  /**
   * Check permission
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // All four permissions share one message holder, so it ends up holding whatever the last check
    // left in it.
    VariantHolder msg = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                       "PICKING_NOTE_VIEW",
                                       Global.UNKNOWN_ID,
                                       msg);
    canInsert = SysUserPaHelper.validate(null,
                                         "PICKING_NOTE_ADD",
                                         Global.UNKNOWN_ID,
                                         msg);
    canModify = SysUserPaHelper.validate(null,
                                         "PICKING_NOTE_MODIFY",
                                         Global.UNKNOWN_ID,
                                         msg);
    canDelete = SysUserPaHelper.validate(null,
                                         "PICKING_NOTE_DELETE",
                                         Global.UNKNOWN_ID,
                                         msg);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // When no record is loaded and none is being added, the document actions have nothing to act
    // on and are turned off.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
    }
  }

  @Override
  protected boolean canModifyRow() {
    // A note can be edited only while PROGRESS is "PG" and it is not suspended.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.
        getBoolean(masterDataSet.getString("SUSPENDED"));

    if (progress.equals("PG") &&
        !suspended) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.
        getBoolean(masterDataSet.getString("SUSPENDED"));

    // Deletion is allowed in progress "PG" or "CN", but never while the note is suspended.
    if ( (progress.equals("PG") ||
          progress.equals("CN")) &&
        !suspended) {
      return true;
    } else {
      return false;
    }
  }
}
