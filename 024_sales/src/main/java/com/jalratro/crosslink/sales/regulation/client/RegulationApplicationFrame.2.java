package com.jalratro.crosslink.sales.regulation.client;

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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.partner.config.intf.GbaType;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationApplicationFrame
    extends MasterDetailFrame {

   // BXI detail key column
   private final static String BXI_DETAIL_KEY_COLUMN = "EGN_STR";

   // User privileges
   private static final String PRIV_REGULATION_APPLICATION_VIEW = "REGULATION_APPLICATION_VIEW";
   private static final String PRIV_REGULATION_APPLICATION_ADD = "REGULATION_APPLICATION_ADD";
   private static final String PRIV_REGULATION_APPLICATION_MODIFY =
       "REGULATION_APPLICATION_MODIFY";
   private static final String PRIV_REGULATION_APPLICATION_DELETE =
       "REGULATION_APPLICATION_DELETE";

   // Delivery modes
   private static final String DELIVER = "DELIVER";
   private static final String RECEIVER = "RECEIVER";
   private static final String DELIVER_AND_RECEIVER = "DELIVER AND RECEIVER";

   // BXI display mode types
   private static final String BXI_DISPLAY_DETAIL = "N";
   private static final String BXI_DISPLAY_DETAIL_AND_QUICK = "B";
   private static final String BXI_DISPLAY_DEFAULT = "";

   // Components
   private JPanel contentPanel;
   private javax.swing.JLabel suspendedLabel;
   private javax.swing.JLabel cancelledLabel;
   private ProductInputPanel productInputPanel;
   private JCheckBox autoRefreshCheckBox;
   private JCheckBox bxiCheckBox;
   private JdbTable bxiTable;
   private JdbLabel boxSumLabel;
   private JdbTextField docNumberField;
   private ProductBxiInputPanel bxiInputPanel;
   private JCheckBox allCheckBox;
   private JdbLabel allValue;
   // DataSets
   private StorageDataSet bulkDataSet;
   private StorageDataSet specDataSet;
   private StorageDataSet colorDataSet;
   private StorageDataSet gbaProgDataSet;
   private StorageDataSet auxDataSet;
   private StorageDataSet rgaTypeDataSet;
   private StorageDataSet gbaTypeDataSet;
   private TdDataSet detailTdDataSet;
   private TdDataSet bxiTdDataSet;
   private StorageDataSet dueDataSet;
   private StorageDataSet satDataSet;

   // Data collector
   private String dataCollectorDevice = null;
   private String dataCollectorFormatFile = null;
   // Box code matching rule
   private String boxCodeMatchingRule = null;
   private Pattern boxCodePattern = null;

   private boolean allowNegativeBox = false;
   // Settings
   private boolean initialized;
   private boolean productBxiFreezeAtWrong;
   private boolean autoCheck = false;
   private boolean confirmEnabled = true;
   private boolean bulkBxiEnabled = true;
   private String bxiDisplayMode = BXI_DISPLAY_DEFAULT;
   private String assortedStockUnitUnbinding = null;

   private String productStockLimit;
   private String productBxiStockLimit;
   private int defaultDaysInFilter = -1;

   // Owner ID
   private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
       getEnv(
       "OWNER_ID");
   // Company record
   private Record companyRecord = null;
   // Product class formula
   private String currentCode;
   // Delivery mode
   private String deliveryMode;

   // Actions
   private ConfirmAction confirmAction = new ConfirmAction();
   private RedoAction redoAction = new RedoAction();
   private CheckAction checkAction = new CheckAction();
   private UncheckAction uncheckAction = new UncheckAction();
   private CloseAction closeAction = new CloseAction();
   private ReuseAction reuseAction = new ReuseAction();
   private SuspendAction suspendAction = new SuspendAction();
   private ResumeAction resumeAction = new ResumeAction();
   private AbolishAction abolishAction = new AbolishAction();
   private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

   @Override
  protected Object prepareData() throws Exception {
      entityClass = RegulationApplication.class;
      keyColumns = new String[] {
          "UNIT_ID", "RGA_NUM"
      };
      // These key columns identify detail rows. BXI rows are keyed by product class, color,
      // edition and the EGN_STR column.
      detailKeyColumns.put(detailDataSet, new String[] {
                           "PROD_CODE"});
      detailKeyColumns.put(bxiTdDataSet,
                           new String[] {"PROD_CLS_CODE",
                           "COLOR_ID", "EDITION", BXI_DETAIL_KEY_COLUMN});

      VariantHolder[] holders = {
          new VariantHolder(),
          new VariantHolder()};

      // prepared() reads these slots by index, so the order here and there must match. Slots 6 to
      // 8 feed the SPEC_NUM expansion of both detail datasets.
      Object preparedData[] = new Object[11];
      preparedData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
      preparedData[1] = SysCodeHelper.getRecordSet("GBA_PROG");
      preparedData[2] = BusinessTypeHelper.getByUserDocType(null, "RGA");
      preparedData[3] = ColorHelper.getRecordSet();
      preparedData[4] = SpecHelper.getRecordSet();
      holders[0].value = new TransientRecordSet();
      // A failed list call aborts preparation, using the message the server put into the second
      // holder.
      if (!((GbaType) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
            newStub(GbaType.class)).list(null, holders[0], holders[1])) {
         throw new RemoteException((String) holders[1].value);
      }
      preparedData[5] = (RecordSet) holders[0].value;
      preparedData[6] = SpecHelper.getSpecValues();
      preparedData[7] = SpecHelper.getSpecCaptions();
      preparedData[8] = SpecHelper.getDefaultSpecNumber();
      preparedData[9] = SysCodeHelper.getRecordSet("EDITION");
      preparedData[10] = SatHelper.getRecordSet();

      Company company = (Company) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
           newStub(Company.class);
      holders[0].value = new TransientRecordSet();
      // If the company cannot be read, companyRecord stays null and no error is raised.
      if (company.get(ownerId, holders[0], holders[1])) {
     companyRecord = ( (RecordSet) holders[0].value).getRecord(0);
   }

      // Data collector
       String tempDocType = "DOC_DTL";
      // The device and format file are looked up for the DOC_DTL document type. Either may be null
      // when not configured.
      dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue(
    "DATA_COLLECTOR_DEVICE")).get(new String[] {tempDocType}, null);
   dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.
           getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {tempDocType}, null);
       //  Box matching rule
      boxCodeMatchingRule = SysParameterHelper.getValue(
    "BOX_CODE_MATCHING_RULE");
      // The rule is compiled as a regular expression. A missing parameter or an invalid pattern
      // throws here and aborts preparation.
      boxCodePattern = Pattern.compile(boxCodeMatchingRule);

      allowNegativeBox = BoolStr.getBoolean(

              new PatternedCodeTable(SysParameterHelper.getValue(
   "DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"RGA"}, null));

      // Settings
        initialized = BoolStr.getBoolean(
                    new PatternedCodeTable(SysParameterHelper.getValue(
   "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"RGA"}, null));
      productBxiFreezeAtWrong = BoolStr.getBoolean(
              new PatternedCodeTable(SysParameterHelper.getValue(
   "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"RGA"}, null));
     autoCheck = BoolStr.getBoolean(
              new PatternedCodeTable(SysParameterHelper.getValue(
   "DOC_BXI_UNIT_VISIBLE")).get(new String[] {"RGA"}, null));
      confirmEnabled = BoolStr.getBoolean(
    		  		new PatternedCodeTable(SysParameterHelper.getValue(
                    "FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"RGA"}, null));
      
  masterComponents.put(docNumberField,
              BoolStr.getBoolean(
                      new PatternedCodeTable(SysParameterHelper.
                      getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"RGA"},
              null)));
      currentCode = DocProductClassColumnsExtender.getFormula("RGA");
      bulkBxiEnabled = BoolStr.getBoolean( 
    		  		new PatternedCodeTable(SysParameterHelper.getValue(
      "BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"RGA"}, null));
      bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
      "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"RGA"}, null);
	// The display mode falls back to the empty default, so the equalsIgnoreCase calls in
	// prepared() never see null.
	if (bxiDisplayMode == null) {
		bxiDisplayMode = BXI_DISPLAY_DEFAULT;
	}
     assortedStockUnitUnbinding = SysParameterHelper.getValue(
        "ASSORTED_STOCK_UNIT_UNBINDING");

      productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
      "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"RGA"}, null);
      productBxiStockLimit = new PatternedCodeTable(SysParameterHelper.
                          getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"RGA"},
              null);
      try {
         // The value must parse as an integer; otherwise defaultDaysInFilter keeps -1.
         defaultDaysInFilter = new Integer(SysParameterHelper.
                   getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
      }
       catch (Exception exception) {
          // Keep the default when the parameter is missing or not a number
       }

      return (preparedData);
   }

   @Override
  protected void prepared(Object preparedData) {
      Object preparedDataArray[] = (Object[]) preparedData;
      DataSetHelper.loadFromRecordSet(auxDataSet,
                                      (RecordSet) preparedDataArray[0]);
      DataSetHelper.loadFromRecordSet(gbaProgDataSet,
                                      (RecordSet) preparedDataArray[1]);
      DataSetHelper.loadFromRecordSet(rgaTypeDataSet,
                                      (RecordSet) preparedDataArray[2]);
      DataSetHelper.loadFromRecordSet(colorDataSet,
                                      (RecordSet) preparedDataArray[3]);
      DataSetHelper.loadFromRecordSet(specDataSet,
                                      (RecordSet) preparedDataArray[4]);
      DataSetHelper.loadFromRecordSet(gbaTypeDataSet,
                                      (RecordSet) preparedDataArray[5]);
      DataSetHelper.loadFromRecordSet(dueDataSet,
                                      (RecordSet) preparedDataArray[9]);
      DataSetHelper.loadFromRecordSet(satDataSet,
                                      (RecordSet) preparedDataArray[10]);

      detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
      detailTable.setHeaderFixedLineCount(SpecHelper.
                                           getSpecHeaderFixedLineCount());
      detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
      detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

      bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
      bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
      bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
      bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

      //  Set up the detail dataset
      StringBuffer productColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
      DocProductClassColumnsExtender.extend(currentCode, detailDataSet,
                                            productColumns, null);
      // SPEC_NUM is the expanded key. Each spec value becomes its own QTY column, and the spec
      // group drives the header grouping set above.
      detailTdDataSet.setKeyColumns(new String[] {
                                    "PROD_CLS_CODE:*=" +
                                    productColumns.toString(),
                                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                    "EDITION:#*=EDITION_DESC",
                                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                    "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
      detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
      detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
      detailTdDataSet.setExpandedKeyValues( (ArrayList) preparedDataArray[6]);
      detailTdDataSet.setExpandedKeyCaptions( (HashMap) preparedDataArray[7]);
      detailTdDataSet.setExpandedKeyName("SPEC_NUM");
      detailTdDataSet.setDefaultExpandedKeyValue( (Variant) preparedDataArray[8]);
      bulkDataSet.getColumn("QTY").setReadOnly( !confirmEnabled);

      //  Set up the BXI dataset
      productColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
      DocProductClassColumnsExtender.extend(currentCode, bulkDataSet,
                                            productColumns, null);
      // The bulk spec columns and bulk BXI input appear only when BULK_PRODUCT_BXI_ENABLED is true
      // for RGA.
      if (bulkBxiEnabled) {
        bulkDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
        bulkDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
        // Set bulk BXI enabled
        bxiInputPanel.setBulkBxiEnabled(true);

      }
         // The SAT name column is shown for display modes "N" and "B", compared
         // case-insensitively. The default empty mode hides it.
         boolean isSatVisible = bxiDisplayMode.equalsIgnoreCase(BXI_DISPLAY_DETAIL) ||
                                bxiDisplayMode.equalsIgnoreCase(
           BXI_DISPLAY_DETAIL_AND_QUICK);
         if (isSatVisible) {
           bulkDataSet.getColumn("SAT_NAME").setVisible(1);
         }
      // If detail BXI is shown, show BXI details
      boolean isDetailVisible = confirmEnabled ||
                                !bxiDisplayMode.equalsIgnoreCase(
              BXI_DISPLAY_DETAIL);
      bxiTdDataSet.setKeyColumns(new String[] {
                                 "PROD_CLS_CODE:*=" +
                                 productColumns.toString(),
                                 "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                 "EDITION:#*=EDITION_DESC",
                                 BXI_DETAIL_KEY_COLUMN + "=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;" +
                                 "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                                 "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                                 "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"});
    bxiTdDataSet.setValueColumns(new String[] {
                 "QTY=" + (isDetailVisible ? "#" : "") + "S"});
    bxiTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
   bxiTdDataSet.setExpandedKeyValues( (ArrayList) preparedDataArray[6]);
    bxiTdDataSet.setExpandedKeyCaptions( (HashMap) preparedDataArray[7]);
    bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    bxiTdDataSet.setDefaultExpandedKeyValue( (Variant) preparedDataArray[8]);
      try {
         // Attach BOX_QTY calculator to bxiTdDataSet
         final CalcFieldsListener previousListener = bxiTdDataSet.
                 getCalcFieldsListener();
        // The existing listener is detached and then called from the new one. The dataset
        // therefore keeps a single listener and the old calculation still runs.
        if (previousListener != null) {
             bxiTdDataSet.removeCalcFieldsListener(previousListener);
   }
        // Any listener that was already registered runs first, so whatever it writes into the calc
        // buffer is in place before BOX_QTY is derived. BOX_QTY is BOX times QTY$SUM; for example,
        // BOX 3 and QTY$SUM 12 give 36. A null BOX yields a null BOX_QTY rather than zero.
        bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
            @Override
public void calcFields(ReadRow dataSet, DataRow calcBuffer,
                                 boolean isUpdate) {
            if (previousListener != null) {
                  previousListener.calcFields(dataSet, calcBuffer, isUpdate);
               }
            if (dataSet.isNull("BOX")) {
               calcBuffer.setAssignedNull("BOX_QTY");
            } else {
               calcBuffer.setBigDecimal("BOX_QTY", dataSet.getBigDecimal("BOX").
                                        multiply(calcBuffer.getBigDecimal(
                           "QTY$SUM")));
            }
         }
        });
      }
      catch (Exception ex) {
         // The BOX_QTY calculator is optional
      }

      //  Set up the summary labels
      boxSumLabel.setColumnName( ("BOX_SUM"));
      allValue.setColumnName( ("BOX_QTY_SUM"));

      (bulkDataSet.getColumn("QTY")).
              setReadOnly(false);
      // Set visibility of suspended and cancelled labels
      suspendedLabel.setVisible(false);
      cancelledLabel.setVisible(false);

      deliveryMode = SysParameterHelper.
                     getValue("REGULATION_DATA_PRIVILEGE_FIELD");

      // doClick fires the check box's listeners exactly as a user click would, so these defaults
      // go through the normal toggle path.
      if (BoolStr.getBoolean( (SysParameterHelper.getValue(
              "DEFAULT_SPREADED")))) {
        autoRefreshCheckBox.doClick();
      }

      // Auto check/uncheck
     if (BoolStr.getBoolean( (SysParameterHelper.getValue(
                 "PRODUCT_INPUT_DEFAULT_VISIBLE")))) {
       bxiCheckBox.doClick();
     }

     if (BoolStr.getBoolean( (SysParameterHelper.getValue(
                 "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))) {
       allCheckBox.doClick();

    }
      bxiInputPanel.setBxiDetailVisible(isDetailVisible);

      //  Set stock limits and freeze rules
    productInputPanel.setStockLimit(productStockLimit);
      bxiInputPanel.setStockLimit(productBxiStockLimit);
   productInputPanel.setFreezeAtWrong(initialized);
    bxiInputPanel.setFreezeAtWrong(productBxiFreezeAtWrong);

      // BXI unit columns stay hidden unless DOC_BXI_UNIT_VISIBLE is true for RGA.
      if (!autoCheck) {
         bxiTdDataSet.getColumn("BXI_UNIT_CODE").
                 setVisible(0);
         bxiTdDataSet.getColumn("BXI_UNIT_NAME").
                 setVisible(0);
      }
      // The view privilege is passed to the filter only when the mode includes the delivering
      // side; otherwise PRIV_RA is null. deliveryMode comes from a system parameter and must be
      // non-null, or equals throws.
      dataSetFilterPanel.
              getVariables()
              .put("PRIV_RA",
                   (deliveryMode.equals(DELIVER) ||
                    deliveryMode.equals(DELIVER_AND_RECEIVER) ?
                    PRIV_REGULATION_APPLICATION_VIEW : null));
   }

   @Override
   protected void initializeFilter(DataSet filter) {
      // Dates are prefilled only when the parameter parsed to a positive number. The initial -1, a
      // failed parse, or 0 leave the filter dates untouched.
      if (defaultDaysInFilter > 0) {
         Calendar tempCalendar = Calendar.getInstance();
         String
           tempKey = "DOC_DATE#TO_DATE";
         if (filter.hasColumn(tempKey) != null) {
            filter.setDate(tempKey, new Date(tempCalendar.getTimeInMillis()));
         }
         tempKey = "DOC_DATE#FROM_DATE";
         if (filter.hasColumn(tempKey) != null) {
            // The range is inclusive of today, so it spans exactly defaultDaysInFilter days. For
            // example, 7 moves the from-date back 6 days, and the filter covers those 6 days plus
            // today. The calendar already holds today from the to-date step.
            tempCalendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
            filter.setDate(tempKey, new Date(tempCalendar.getTimeInMillis()));
         }
      }
   }

   @Override
   protected void checkPrivileges() throws Exception {
      VariantHolder uphHolder = new VariantHolder();

      // Each privilege is checked with an unknown unit id, so these flags reflect rights that do
      // not depend on a particular unit.
      canView = SysUserPaHelper.validate(null,
              PRIV_REGULATION_APPLICATION_VIEW, Global.UNKNOWN_ID, uphHolder);

      canInsert = SysUserPaHelper.validate(null,
              PRIV_REGULATION_APPLICATION_ADD, Global.UNKNOWN_ID, uphHolder);

      canModify = SysUserPaHelper.validate(null,
              PRIV_REGULATION_APPLICATION_MODIFY, Global.UNKNOWN_ID, uphHolder);

      canDelete = SysUserPaHelper.validate(null,
              PRIV_REGULATION_APPLICATION_DELETE, Global.UNKNOWN_ID, uphHolder);
   }

   private boolean checkUnitPrivilege(String privilegeId,
                                      VariantHolder<String> uphHolder) {
      // The rule depends on deliveryMode. DELIVER checks the source unit and RECEIVER checks the
      // destination unit. DELIVER AND RECEIVER needs the privilege on both units, and any other
      // value needs it on either unit. deliveryMode must be non-null here.
      if (deliveryMode.equals(DELIVER)) {
        return (SysUserPaHelper.validate(null, privilegeId,
                                          masterDataSet.getBigDecimal(
                "SRC_UNIT_ID"), uphHolder));
      } else if (deliveryMode.equals(RECEIVER)) {
        return (SysUserPaHelper.validate(null, privilegeId,
                                          masterDataSet.getBigDecimal(
                "DEST_UNIT_ID"), uphHolder));
      } else if (deliveryMode.equals(DELIVER_AND_RECEIVER)) {
        return (SysUserPaHelper.validate(null, privilegeId,
                                          masterDataSet.getBigDecimal(
                "SRC_UNIT_ID"), uphHolder)
                &&
                SysUserPaHelper.validate(null, privilegeId,
                                          masterDataSet.getBigDecimal(
                "DEST_UNIT_ID"), uphHolder));
      } else {
        return ((SysUserPaHelper.validate(null, privilegeId,
                                               masterDataSet.getBigDecimal(
                    "SRC_UNIT_ID"), uphHolder))
                     ||
                     (SysUserPaHelper.validate(null, privilegeId,
                                                    masterDataSet.getBigDecimal(
                "DEST_UNIT_ID"), uphHolder)));
      }
   }

   @Override
   protected void showStatus() {
      super.showStatus();

      // With no current document and no new row being edited, every document action is disabled.
      if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
         confirmAction.setEnabled(false);
         redoAction.setEnabled(false);
         checkAction.setEnabled(false);
         uncheckAction.setEnabled(false);
         closeAction.setEnabled(false);
         reuseAction.setEnabled(false);
         suspendAction.setEnabled(false);
         resumeAction.setEnabled(false);
         abolishAction.setEnabled(false);
      }

   }

   @Override
  protected void showDetailStatus() {

      // Product details are read-only whenever the document's BXI_ENABLED flag is true.
      boolean bxiEnabled = BoolStr.getBoolean(
              masterDataSet.getString(
                      "BXI_ENABLED"));
      // Product details are not editable when the document uses BXI input
      detailEditables.put(detailDataSet, !bxiEnabled);
      super.showDetailStatus();

	    boolean canCreateDetail;
	    // Import from the data collector is offered only when new detail rows are allowed and both
	    // a device and a format file are configured with non-empty values.
	    canCreateDetail = (detailNewAction.isEnabled())
	                && (dataCollectorDevice != null) && (dataCollectorDevice.length() > 0)
	                && (dataCollectorFormatFile != null)
	                && (dataCollectorFormatFile.length() > 0);
	    detailImportAction.setEnabled( (!canCreateDetail));
	    detailImportAction.setEnabled(canCreateDetail);

   }

   @Override
protected boolean canModifyRow() {
      // A document can be modified only while PROGRESS is "PG" and it is neither suspended nor
      // cancelled. A null PROGRESS throws.
      String progress = masterDataSet.getString("PROGRESS");
      boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
              "SUSPENDED"));
      boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
              "CANCELLED"));
      return (progress.equals("PG") && !suspended &&
              !cancelled);
   }

   @Override
  protected boolean canDeleteRow() {
      // Deletion is also allowed in progress "CN", under the same suspended and cancelled
      // conditions. A null PROGRESS throws.
      String progress = masterDataSet.getString("PROGRESS");
      boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
              "SUSPENDED"));
      boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
              "CANCELLED"));

      if ((progress.equals("PG") ||
           progress.equals("CN")) && !suspended &&
          !cancelled) {
         return (true);
      } else {
         return (false);
      }
   }

}
