package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class SpecialReceiptOrderFrame extends MasterDetailFrame {
  private JdbTextField codeField;
  private JLabel infoLabel;
  private JLabel colorLabel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox accumulativeBox;
  private JCheckBox assisInputCheck;
  private JCheckBox bxiAssisInputCheck;
  private JCheckBox assisInfoCheck;
  private JLabel countLabel;
  private JdbTable bxiTable;
  private JdbLabel boxSumLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private StorageDataSet booleanDataSet, historyDataSet,
      	progressDataSet, lookupDataSet, docTypeDataSet,
      	colorDataSet, specDataSet, bxiDataSet;
  private TdDataSet detailTdDataSet, boxDataSet;
  private StorageDataSet editionDataSet, satDataSet;
  private JdbLabel boxQtySumLabel;
  private JLabel amountLabel;
  private JdbLabel boxValSumLabel;
  private String prefixText, productBxiInputStockLimit;
  private boolean productInputFreezeAtWrong, isDirty;
  private boolean bxiUnitVisible = false;
  private boolean forceOwnerBinding = false;
  private boolean bindOwnerOnFree = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private String docProductClassFormula;
  private int defaultDaysInDocFilter = -1;

  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private BigDecimal currentUnitId = Global.UNKNOWN_ID;

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    // The box set is registered as a second detail set with its own actions and row-count label,
    // so the frame drives it alongside the main detail set.
    detailDataSets.add(boxDataSet);
    detailNewActions.put(boxDataSet, bxiNewAction);
    detailBatchActions.put(boxDataSet, bxiBatchAction);
    detailDeleteActions.put(boxDataSet, bxiDeleteAction);
    detailClearActions.put(boxDataSet, bxiClearAction);
    detailRowCountLabels.put(boxDataSet, countLabel);
  }

  protected Object prepareData() throws Exception {
    entityClass = SpecialReceiptOrder.class;
    keyColumns = new String[] {"UNIT_ID", "SRO_NUM"};
    detailKeyColumns.put(
	detailDataSet, new String[] {"PROD_CODE"});
    // Box rows are keyed on class, color, edition and the EGN_STR combination, not on product
    // code.
    detailKeyColumns.put(
	boxDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

    try {
      this.defaultDaysInDocFilter = new Integer(SysParameterHelper.
    	      getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch(Exception e) {

    }

    // The order of this array is the contract with prepared(), which reads each entry by its
    // index; index 7 through 9 feed both the detail and box expansion settings.
    Object[] objs = new Object[] {
	SysCodeHelper.getRecordSet("BOOLEAN"),
	SysCodeHelper.getRecordSet("SRO_PROG"),
	SysCodeHelper.getRecordSet("RCV_RSN"),
	SysCodeHelper.getRecordSet("DOC_TYPE"),
	ColorHelper.getRecordSet(),
	SpecHelper.getRecordSet(),
	SysCodeHelper.getRecordSet("RCV_MODE"),
	SpecHelper.getSpecValues(), 
	SpecHelper.getSpecCaptions(),
	SpecHelper.getDefaultSpecNumber(),
	SysCodeHelper.getRecordSet("EDITION"),
	SatHelper.getRecordSet(),
    };

    // Every parameter here is resolved through a PatternedCodeTable for the SRO key. A null result
    // becomes false through BoolStr or stays a null string.
    prefixText = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
	.get(new String[] {"SRO"}, null);
    productBxiInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
	.get(new String[] {"SRO"}, null);
    productInputFreezeAtWrong = BoolStr.getBoolean(
	new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
	    .get(new String[] {"SRO"}, null));
    isDirty = BoolStr.getBoolean(
	new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
	    .get(new String[] {"SRO"}, null));
    bxiUnitVisible = BoolStr.getBoolean(
	new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
	    .get(new String[] {"SRO"}, null));
    PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    forceOwnerBinding = BoolStr.getBoolean(bindingTable.get(new String[] {"SRO", "F"}, null));
    bindOwnerOnFree = BoolStr.getBoolean(bindingTable.get(new String[] {"SRO", "V"}, null));
    freeProductBxiEnabled = BoolStr.getBoolean(
	new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
	    .get(new String[] {"SRO"}, null));
    bulkBxiEnabled = BoolStr.getBoolean(
	new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
	    .get(new String[] {"SRO"}, null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
	.get(new String[] {"SRO"}, null);
    // A null display mode is turned into an empty string so the equalsIgnoreCase calls in
    // prepared() cannot fail.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    masterComponents.put(codeField, BoolStr.getBoolean(
	new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
	    .get(new String[] {"SRO"}, null)));
    docProductClassFormula = DocProductClassColumnsExtender.getFormula("SRO");
    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

    return(objs);
  }
protected void prepared(Object data) {
    Object[] objs = (Object[])data;
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet)objs[0]);
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet)objs[1]);
    DataSetHelper.loadFromRecordSet(lookupDataSet, (RecordSet)objs[2]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet)objs[3]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)objs[4]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)objs[5]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet)objs[11]);
    // Only the OTHR, DIPU and DISR receive modes are offered
    RecordSet rs = (RecordSet)((RecordSet)objs[6]).clone();
    for(int i=rs.recordCount()-1; i>=0; i--){
    	if (rs.getRecord(i).getField("CODE").toString().equals("OTHR")
    	   || rs.getRecord(i).getField("CODE").toString().equals("DIPU")
    	   || rs.getRecord(i).getField("CODE").toString().equals("DISR")) {
    		continue;
    	}
    	rs.delete(i);
    }
    DataSetHelper.loadFromRecordSet(historyDataSet, rs);
    StringBuffer additionalColumnsBuffer = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
    DocProductClassColumnsExtender.extend(this.docProductClassFormula, detailDataSet, additionalColumnsBuffer, null);          
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // These key specs give the grid its shape: rows are grouped by class, color and edition, and
    // SPEC_NUM is expanded into columns using the spec values and captions loaded in prepareData.
    detailTdDataSet.setKeyColumns(new String[] {
      "PROD_CLS_CODE:*=" + additionalColumnsBuffer.toString(),
      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
      "EDITION:#*=EDITION_DESC",
      "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY", "VAL"});
    detailTdDataSet.setExpandedKeyValues((ArrayList)objs[7]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap)objs[8]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant)objs[9]);
    this.bxiDataSet.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);
    StringBuffer additionalColumnsBuffer2 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
    additionalColumnsBuffer2.append(";BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.docProductClassFormula, bxiDataSet, additionalColumnsBuffer2, null);
    if (this.bulkBxiEnabled) {
      this.bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      this.bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    // SAT_NAME is shown only for display modes N or B; the comparison ignores case.
    boolean isSatVisible = this.bxiDisplayMode.equalsIgnoreCase("N") || 
        this.bxiDisplayMode.equalsIgnoreCase("B");
    if (isSatVisible) {
      this.bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // Box quantities stay visible when free box input is enabled or the mode is anything but N.
    // The same flag decides whether QTY is written with the # prefix in the value spec below.
    boolean qtyVisible = freeProductBxiEnabled || !this.bxiDisplayMode.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(qtyVisible);
    boxDataSet.setKeyColumns(new String[] {
    	      "PROD_CLS_CODE:*=" + additionalColumnsBuffer2.toString(),
    	      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    	      "EDITION:#*=EDITION_DESC",
    	      "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME", 
    	      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
    	      "*=BOX;BOX_QTY;BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
    	    });
    // The prefix reads "#S" when quantities are visible and "S" when they are not.
    boxDataSet.setValueColumns(new String[] {"QTY="+(qtyVisible ? "#" : "")+"S"});
    boxDataSet.setEnabledValueColumns(new String[] {"QTY"});
    boxDataSet.setExpandedKeyValues((ArrayList)objs[7]);
    boxDataSet.setExpandedKeyCaptions((HashMap)objs[8]);
    boxDataSet.setExpandedKeyName("SPEC_NUM");
    boxDataSet.setDefaultExpandedKeyValue((Variant)objs[9]);
    try {
      // The existing calc listener is kept and called first, so the columns it derives, including
      // QTY$SUM, are filled before the box totals below read them.
      final CalcFieldsListener calcListener = boxDataSet.getCalcFieldsListener();
      if (calcListener != null) {
	boxDataSet.removeCalcFieldsListener(calcListener);
      }
      boxDataSet.addCalcFieldsListener(
	  new CalcFieldsListener() {
	    public void calcFields(ReadRow readRow, DataRow dataRow,
				   boolean isEditingFlag) {
	      if (calcListener != null) {
		calcListener.calcFields(readRow, dataRow, isEditingFlag);
	      }

	      // A null BOX gives null totals rather than zero, so a row with no box count shows blank.
	      // Otherwise BOX_QTY = BOX × QTY$SUM, e.g. 3 boxes of a 12-piece assortment give 36, and
	      // at FNL_PRICE 5.00 BOX_VAL is 180.00.
	      if (readRow.isNull("BOX")) {
		dataRow.setAssignedNull("BOX_QTY");
		dataRow.setAssignedNull("BOX_VAL");
	      } else {
		dataRow.setBigDecimal(
		    "BOX_QTY",
		    readRow.getBigDecimal("BOX").multiply(
			dataRow.getBigDecimal("QTY$SUM")));
		dataRow.setBigDecimal(
		    "BOX_VAL",
		    readRow
		    .getBigDecimal("FNL_PRICE")
		    .multiply(dataRow.getBigDecimal("BOX_QTY")));
	      }

              // Received boxes follow the same rule as BOX: null stays null, otherwise quantity
              // and value scale by QTY$SUM and FNL_PRICE.
              if (readRow.isNull("RCV_BOX")) {
                dataRow.setAssignedNull("RCV_BOX_QTY");
                dataRow.setAssignedNull("RCV_BOX_VAL");
              } else {
                dataRow.setBigDecimal(
                    "RCV_BOX_QTY",
                    readRow.getBigDecimal("RCV_BOX").multiply(
                        dataRow.getBigDecimal("QTY$SUM")));
                dataRow.setBigDecimal(
                    "RCV_BOX_VAL",
                    readRow
                    .getBigDecimal("FNL_PRICE")
                    .multiply(dataRow.getBigDecimal("RCV_BOX_QTY")));
              }
	    }
	  });
    } catch (Exception e) {}
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    this.bxiDataSet.getColumn("QTY").setReadOnly(false);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)objs[10]);
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    boolean priceControl =
	BoolStr.getBoolean(SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
    VariantHolder msg = new VariantHolder();

    // The price columns are hidden only when price control is on and the user fails the
    // DOC_LOGISTICS_PRICE_VIEW check; VAL is hidden only in the detail grid.
    if ( priceControl &&
	!SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, msg ) ) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);

      boxDataSet.getColumn("UNIT_PRICE").setVisible(0);
      boxDataSet.getColumn("DISC_RATE").setVisible(0);
      boxDataSet.getColumn("FNL_PRICE").setVisible(0);
    }
    // doClick fires the check boxes' normal action handlers, so the default views are set up the
    // same way as a user click would set them up.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      accumulativeBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
	"PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      assisInputCheck.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisInputCheck.doClick();
    }

    productInputPanel.setStockLimit(prefixText);
    productBxiInputPanel.setStockLimit(productBxiInputStockLimit);
    productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(isDirty);

    if (!bxiUnitVisible) {
      this.boxDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      this.boxDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean oBxiEnabled = true;
      // Status bit 2 marks a row changed since load; only then is the stored BXI_ENABLED read, and
      // a new row counts as already enabled.
      if ((masterDataSet.getStatus() & 2) != 0) {
	DataRow oValue = new DataRow(masterDataSet);
	masterDataSet.getOriginalRow(masterDataSet, oValue);
	oBxiEnabled = BoolStr.getBoolean(oValue.getString("BXI_ENABLED"));
      }
      // If box input was already on, pending detail edits are discarded and rebuilt from the box
      // delta. If it has just been switched on, every detail row is removed so the merge alone
      // supplies the detail lines.
      if (oBxiEnabled) {
	detailDataSet.reset();
      } else {
	detailDataSet.deleteAllRows();
      }
      // Box quantities (QTY times BOX) are merged into detail rows matched on class, color, spec
      // and edition, filling PROD_ID and PROD_CODE. This must run before the save proceeds so the
      // detail set reflects the box set.
      DataSetHelper.mergeTdDeltaToDataSet(
	  boxDataSet,
	  new String[] {"QTY"},
	  new String[] {"BOX"},
	  detailDataSet,
	  new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
	  new String[] {"PROD_ID", "PROD_CODE"},
	  new String[] {"QTY"});
    }
    return(true);
  }
  private void sendPssEvent() {
    if (assisInfoCheck.isSelected()) {
      HashMap pssInfo = new HashMap();
      if (accumulativeBox.isSelected()) {
	pssInfo.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
	pssInfo.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
	pssInfo.put("EDITION", detailTdDataSet.getString("EDITION"));
      } else {
	// In accumulated mode the event carries class, color and edition from the grid; otherwise it
	// carries the single product id.
	pssInfo.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(pssInfo);
    }
  }
  
  private void syncUnitScope() {
    BigDecimal unitId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
      unitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
    }
    // Scope is rebuilt only when it is still empty or the delivering unit has changed; otherwise
    // the work below is skipped.
    if ((pssInfoPanel.getUnitScope().recordCount() > 0) &&
	(currentUnitId.compareTo(unitId) == 0)) {
      // no need to sync unit scope
    } else {
      // An empty scope is first seeded with the owner's company and warehouses. On later calls
      // only the previous delivering unit is removed, so the owner entries stay in the scope.
      if (pssInfoPanel.getUnitScope().recordCount() == 0) {
	pssInfoPanel.addCompany(ownerId);
	pssInfoPanel.addWarehouses(ownerId);
      } else {
	pssInfoPanel.removeWarehouses(currentUnitId);
	pssInfoPanel.removeCompany(currentUnitId);
      }
      // UNKNOWN_ID means no delivering unit, so nothing beyond the owner is added.
      if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
	pssInfoPanel.addCompany(unitId);
	pssInfoPanel.addWarehouses(unitId);
      }
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
      // currentUnitId is recorded only after the panels are refreshed; it is the key for the
      // removal on the next change.
      currentUnitId = unitId;
    }
    // sync warehouse scope
    if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) && 
	!masterDataSet.isNull("RCV_WAREH_ID")) {
      pssInfoPanel.setUnitId(
	  masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productInputPanel.setUnitId(
	  masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productBxiInputPanel.setUnitId(
	  masterDataSet.getBigDecimal("RCV_WAREH_ID"));
    }
  }

  protected void initializeFilter(DataSet filterDataSet) {
    // Zero or negative leaves both date bounds untouched; the -1 default also covers a missing or
    // non-numeric parameter, since the parse failure in prepareData is swallowed.
    if(this.defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String docDateTo = "DOC_DATE#TO_DATE";
      if(filterDataSet.hasColumn(docDateTo) != null) {
        filterDataSet.setDate(docDateTo, new Date(calendar.getTimeInMillis()));
      }
      String docDateFrom = "DOC_DATE#FROM_DATE";
      if(filterDataSet.hasColumn(docDateFrom) != null) {
        // Subtracting one less than the day count makes the range inclusive of today, so a setting
        // of 7 yields today plus the six days before it. It runs after the TO date was set from
        // the same calendar, so the order of these two blocks matters.
        calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
        filterDataSet.setDate(docDateFrom, new Date(calendar.getTimeInMillis()));
      }
    }
  }
}
