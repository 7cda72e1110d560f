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
import com.jalratro.crosslink.logistics.stocktake.intf.PendingStockAdjustmentNote;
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
import javax.swing.JPanel;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
  private TdDataSet expandedDetailDataSet;
  private TdDataSet spreadDetailDataSet;
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PostAction postAction = new PostAction();
  private UnpostAction unpostAction = new UnpostAction();
  private JdbTable bxiTable;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JPanel assistPanel;
  private JLabel hintLabel;
  private JLabel cancelLabel;
  private JdbTextField docNumberField;
  private ProductInputPanel productInputPanel;
  private StorageDataSet boxDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet padTypeDataSet;
  private StorageDataSet stkFormDataSet;
  private StorageDataSet batchDataSet;
  private StorageDataSet auxDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox boxCheckBox;
  private BoxInputPanel boxInputPanel;
  private JCheckBox boxAssisInputCheckBox;
  private JdbLabel boxNoteValueLabel;
  private JdbLabel boxSumLabel;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private String docProductFormula;
  private int dateRangeDays = -1;

  /**
   * Runs before prepared(): loads system codes and parameters into a 12-slot array whose slot
   * order prepared() reads back by index, so a slot must never be renumbered on one side only.
   */
  protected Object prepareData() throws Exception {
	entityClass = PendingStockAdjustmentNote.class;

	keyColumns = new String[] {"UNIT_ID","SPA_NUM"};
	uniqueColumns = new String[] {"UNIT_CODE","SPA_NUM"};
	// Key columns identify a detail row per data set; the expanded set is keyed by product class,
	// color, edition, EGN_STR and location so each spread row holds one combination.
	detailKeyColumns.put(detailDataSet, new String[]{"PROD_ID","LOC_ID"});
	detailUniqueColumns.put(detailDataSet,new String[]{"PROD_CODE","LOC_NUM"});
	detailKeyColumns.put(expandedDetailDataSet,new String[]{"PROD_CLS_CODE","COLOR_ID","EDITION","EGN_STR","LOC_ID"});
	detailKeyColumns.put(boxDataSet,new String[]{"BOX_CODE","LOC_ID"});

	try {
		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is swallowed, leaving dateRangeDays
		// at -1.
		dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
	} catch (Exception ee) {
	}

	Object[] result = new Object[12];
	 result[0]= SysCodeHelper.getRecordSet("BOOLEAN");
	 result[1]= SysCodeHelper.getRecordSet("STK_FORM");
	 result[2]= SysCodeHelper.getRecordSet("PAD_TYPE");	
	 result[3]= SysCodeHelper.getRecordSet("SPA_PROG");
	 result[4]= ColorHelper.getRecordSet();
	 result[5]= SpecHelper.getRecordSet();
	 result[6]= SpecHelper.getSpecValues();
	 result[7]= SpecHelper.getSpecCaptions();
	 result[8]= SpecHelper.getDefaultSpecNumber();
	 result[9]= SysCodeHelper.getRecordSet("EDITION");
	 result[10] = SatHelper.getRecordSet();

     // The STK_TYPE codes are cloned before the "OH" row is deleted, so the record set held by
     // SysCodeHelper keeps that row.
     RecordSet locSet = (RecordSet)SysCodeHelper.getRecordSet("STK_TYPE").clone();
    locSet.delete(locSet.locate(0, "CODE", "OH", 0));
    result[11] = locSet;
    
    String stocktakeKind = "DOC_DTL_LOC";
    // Device and format file are looked up under the "DOC_DTL_LOC" key and stay null when the
    // parameter has no entry for it.
    dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {stocktakeKind}, null);
    dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {stocktakeKind}, null);
	boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
	// Pattern.compile throws if BOX_CODE_MATCHING_RULE is null or not a valid regular expression,
	// which aborts prepareData.
	boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
        get(new String[] {"SPA"}, null));
    productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
        get(new String[] {"SPA"}, null));
    // The PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA value is kept in checked and later passed to
    // the bxi input panel's setFreezeAtWrong.
    checked = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
        get(new String[] {"SPA"}, null));
	boxInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).
		get(new String[] {"SPA"}, null));
	bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).
		get(new String[] {"SPA"}, null));
	
	// One DOC_BXI_UNIT_BINDING table is read under two keys, "SPA"+"F" and "SPA"+"V", filling two
	// separate flags.
	PatternedCodeTable bxiUnitBinding = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
	abolished = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"SPA", "F"}, null));
	bindFreeOwner = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"SPA", "V"}, null));
	
	autoCheck = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
		new String[] {"SPA"}, null));
	bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
		new String[] {"SPA"}, null));
	lastKey = new PatternedCodeTable(
		SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
		new String[] {"SPA"}, null);
	// A null display mode becomes "" so the equalsIgnoreCase checks in prepared() never see null.
	if (lastKey==null) lastKey="";
	 
	masterComponents.put(docNumberField,
			BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"SPA"}, null)));
	
	docProductFormula = DocProductClassColumnsExtender.getFormula("SPA");

	// ownerName holds the PRODUCT_INPUT_STOCK_LIMIT value and is passed to
	// productInputPanel.setStockLimit.
	ownerName=new PatternedCodeTable(
		SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
        new String[] {"SPA"}, null);
    productBxiStockLimit=new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
        new String[] {"SPA"}, null);
	
	filterText = new PatternedCodeTable(
			SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE")).get(
			new String[] { "SPA" }, null);
	// An empty or absent warehouse scope falls back to "C".
	if (filterText == null || filterText.length() == 0)
		filterText = "C";


    return result;
  }
  
  private  	boolean allowNegativeBox = false;
  private boolean productInputFreezeAtWrong;
  private boolean checked;
  private boolean  boxInputFreezeAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean abolished = false;
  private boolean bindFreeOwner = false;
  private boolean autoCheck = true ;
  private boolean bulkBxiEnabled=true; 
  private String lastKey="";
  private String ownerName;
  private String productBxiStockLimit;
  private String filterText = "";
  /**
   * Loads the prepared record sets into the lookup data sets and configures the spread and
   * expanded detail views; indexes into result must match prepareData.
   */
  protected void prepared(Object preparedData) throws Exception {
    Object[] result = (Object[]) preparedData;
    DataSetHelper.loadFromRecordSet(auxDataSet,(RecordSet) result[0]);
    
    DataSetHelper.loadFromRecordSet(batchDataSet,(RecordSet) result[11]);
    DataSetHelper.loadFromRecordSet(stkFormDataSet,(RecordSet) result[1]);
    DataSetHelper.loadFromRecordSet(padTypeDataSet,(RecordSet) result[2]);
    DataSetHelper.loadFromRecordSet(progressDataSet,(RecordSet) result[3]);
    
    DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet) result[4]);
    DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet) result[5]);

    DataSetHelper.loadFromRecordSet(satDataSet,(RecordSet)result[10]);
   
    	// This column list is both extended by the product class formula and then embedded in the
    	// spread key spec, so extension has to happen before setKeyColumns.
    	StringBuffer defaultPdcSet =
		new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
		DocProductClassColumnsExtender.extend(docProductFormula, detailDataSet, defaultPdcSet, null);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Rows are grouped by the key columns and SPEC_NUM is turned into one QTY column per spec
    // value taken from result[6] and result[7].
    spreadDetailDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + (defaultPdcSet.toString()),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "LOC_NUM:#*=LOC_ID",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EDITION:#*=EDITION_DESC",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    spreadDetailDataSet.setValueColumns(new String[] {"QTY=#S"});
    spreadDetailDataSet.setEnabledValueColumns(new String[] {"QTY"});
    spreadDetailDataSet.setExpandedKeyValues( (ArrayList) result[6]);
    spreadDetailDataSet.setExpandedKeyCaptions( (HashMap) result[7]);
    spreadDetailDataSet.setExpandedKeyName("SPEC_NUM");
    spreadDetailDataSet.setDefaultExpandedKeyValue( (Variant) result[8]);

    // QTY is read-only here when free bxi input is disabled, but it is set writable again further
    // down regardless.
    bxiDataSet2.getColumn("QTY").setReadOnly(!autoCheck);

	StringBuffer defaultPbiSet =new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
	DocProductClassColumnsExtender.extend(docProductFormula, bxiDataSet2, defaultPbiSet, null);

	if (bulkBxiEnabled) {
		bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
		bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
		productBxiInputPanel.setBulkBxiEnabled(true);
	}

	if (lastKey.equalsIgnoreCase("N") ||
	        lastKey.equalsIgnoreCase("B")) {
		  bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
	}

	// Bxi details show unless free bxi input is off and the display mode is "N"; the flag also
	// decides whether the QTY value spec starts with "#".
	boolean bxiDetailVisible = autoCheck || !lastKey.equalsIgnoreCase("N");
    expandedDetailDataSet.setKeyColumns(new String[]{
        "PROD_CLS_CODE:*=" + (defaultPbiSet.toString()),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "LOC_NUM:#*=LOC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"
    });

    expandedDetailDataSet.setValueColumns(new String[] {"QTY=" + (bxiDetailVisible?"#":"") + "S"});
    expandedDetailDataSet.setEnabledValueColumns(new String[] {"QTY"});
    expandedDetailDataSet.setExpandedKeyValues( (ArrayList) result[6]);
    expandedDetailDataSet.setExpandedKeyCaptions( (HashMap) result[7]);
    expandedDetailDataSet.setExpandedKeyName("SPEC_NUM");
    expandedDetailDataSet.setDefaultExpandedKeyValue( (Variant) result[8]);

    // The existing calc listener is wrapped, not replaced, so its fields are still computed before
    // BOX_QTY; QTY$SUM must be filled by then. Any exception during hookup is ignored.
    try {
		final CalcFieldsListener previousListener = expandedDetailDataSet.getCalcFieldsListener();
		if (previousListener != null)
			expandedDetailDataSet.removeCalcFieldsListener(previousListener);
		expandedDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
			public void calcFields(ReadRow row, DataRow calcRow, boolean firstTime) {
				if (previousListener != null)
					previousListener.calcFields(row, calcRow, firstTime);
				// BOX_QTY = BOX × QTY$SUM, for example 3 boxes with a summed quantity of 12 gives
				// 36; a null BOX leaves BOX_QTY null.
				if (row.isNull("BOX"))
					calcRow.setAssignedNull("BOX_QTY");
				else
					calcRow.setBigDecimal("BOX_QTY", row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
			}
		});
	} catch (Exception e) { }

	boxSumLabel.setColumnName("BOX_SUM");
	boxNoteValueLabel.setColumnName("BOX_QTY_SUM");

	bxiDataSet2.getColumn("QTY").setReadOnly(false);

    DataSetHelper.loadFromRecordSet(editionDataSet,(RecordSet) result[9]);
    dataSetFilterPanel.getVariables().put("PRIV_WAREH", "PENDING_STOCK_ADJUSTMENT_NOTE_VIEW");

   
	// doClick fires the checkbox listeners as a user click would, so each default view is shown
	// through the same path; a second click would hide it again.
	if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
	  spreadCheckBox.doClick();
	if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
	  assisInputCheckBox.doClick();
	if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
	  boxCheckBox.doClick();
	if (BoolStr.getBoolean(SysParameterHelper.getValue("BOX_INPUT_DEFAULT_VISIBLE")))
	  boxAssisInputCheckBox.doClick();
	productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

  productInputPanel.setStockLimit(ownerName);
  productBxiInputPanel.setStockLimit(productBxiStockLimit);
  productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
  productBxiInputPanel.setFreezeAtWrong(checked);
	boxInputPanel.setFreezeAtWrong(boxInputFreezeAtWrong);
	   // Unit code and name columns are hidden only when DOC_BXI_UNIT_VISIBLE is off for "SPA".
	   if (!bxiUnitVisible) {
				 expandedDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
				 expandedDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
	   }
  
  }

  /**
   * All four rights are checked against Global.UNKNOWN_ID with one shared owner holder, so they do
   * not depend on the selected row.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder owner = new VariantHolder();

    canView = SysUserPaHelper.validate(null,
        "PENDING_STOCK_ADJUSTMENT_NOTE_VIEW", Global.UNKNOWN_ID, owner);
    canInsert = SysUserPaHelper.validate(null,
        "PENDING_STOCK_ADJUSTMENT_NOTE_ADD", Global.UNKNOWN_ID, owner);
    canModify = SysUserPaHelper.validate(null,
        "PENDING_STOCK_ADJUSTMENT_NOTE_MODIFY", Global.UNKNOWN_ID, owner);
    canDelete = SysUserPaHelper.validate(null,
        "PENDING_STOCK_ADJUSTMENT_NOTE_DELETE", Global.UNKNOWN_ID, owner);
  }

  /**
   * Deletion is allowed in progress "PG" or "CN", modification only in "PG"; either way the note
   * must be neither suspended nor cancelled. A null PROGRESS would throw here.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ( (progress.equals("PG") || progress.equals("CN")) && (!suspended) &&
        (!cancelled)) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && (!suspended) &&
        (!cancelled)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * With no current row and no new row being edited, every workflow action and both status labels
   * are switched off after the base status update.
   */
  protected void showStatus() {
    super.showStatus();
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      postAction.setEnabled(false);
      unpostAction.setEnabled(false);
      cancelLabel.setVisible(false);
      hintLabel.setVisible(false);
    }
  }
}
