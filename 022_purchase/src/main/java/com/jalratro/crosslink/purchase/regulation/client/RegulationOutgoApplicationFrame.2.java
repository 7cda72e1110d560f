package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.crosslink.purchase.regulation.intf.RegulationOutgoApplication;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {
  private JPanel bxiPanel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private ProductInputPanel productInputPanel;
  private JCheckBox autoNavigateCheckBox;
  private JCheckBox productInputCheckBox;
  private JdbTable bxiTable;
  private JdbLabel boxSumLabel;
  private JdbTextField docNumberField;
  private JdbLabel approvalValueLabel;
  private StorageDataSet bxiDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet gbaProgDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet roaTypeDataSet;
  private StorageDataSet codeDataSet;
  private TdDataSet detailTdDataSet;
  private TdDataSet bxiDetailDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodeMatchingPattern = null;
  private boolean allowNegativeBox = false;
  private boolean dirty;
  private boolean freezeBxiInputAtWrong;
  private boolean bxiUnitFixedBinding = false;
  private boolean bxiUnitVariableBinding = false;
  private boolean bxiUnitVisible = false;
  private boolean autoCalc = true;
  private boolean autoCheck = true;
  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private String productClassFormula;
  private String oldCode;
  private String bxiInputStockLimit;
  private int dateRangeDays = -1;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private Record companyRecord = null;
  // 预定义动作
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private DetailImportFromDcAction detailImportFromDcAction =
    new DetailImportFromDcAction();
  private JCheckBox bxiAssisCheckBox;
  private ProductBxiInputPanel bxiInputPanel;

  /**
   * Runs before prepared() and returns the lookup data it loads; it also reads per-document
   * parameters, each keyed by "ROA".
   */
  protected Object prepareData() throws Exception {
    entityClass = RegulationOutgoApplication.class;
    keyColumns = new String[] {"UNIT_ID","ROA_NUM"};
    // Box detail rows are keyed by product class, color, edition and EGN_STR, so rows differing
    // only in size merge into one row.
    detailKeyColumns.put(detailDataSet,new String[] {"PROD_CODE"});
    detailKeyColumns.put(bxiDetailDataSet,new String[] {"PROD_CLS_CODE","COLOR_ID",
        "EDITION","EGN_STR"});

    VariantHolder vRsHolder = new VariantHolder();
    VariantHolder vErrorHolder = new VariantHolder();

    // Slots 0 to 10 are read by index in prepared(), so this order must match the casts there.
    Object[] parms=new Object[11];

    // 获取后台参数
    parms[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    parms[1] = SysCodeHelper.getRecordSet("GBA_PROG");
    parms[2] = BusinessTypeHelper.getByUserDocType(null, "ROA");
    parms[3] = ColorHelper.getRecordSet();
    parms[4] = SpecHelper.getRecordSet();

    vRsHolder.value=new TransientRecordSet();
    // A failed remote listing of GBA types stops loading with the server's error message.
    if(!(((GbaType)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(GbaType.class)).list(null,(VariantHolder)vRsHolder,vErrorHolder)))
    throw new RemoteException((String)vErrorHolder.value);
    parms[5]=(RecordSet)vRsHolder.value;

    parms[6]=SpecHelper.getSpecValues();
    parms[7]=SpecHelper.getSpecCaptions();
    parms[8]=SpecHelper.getDefaultSpecNumber();
    parms[9]=SysCodeHelper.getRecordSet("EDITION");
    parms[10]=SatHelper.getRecordSet();

    Company company=(Company)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
    newStub(Company.class);
    vRsHolder.value=new TransientRecordSet();
    // If the owner's company lookup fails, companyRecord stays null and no error is raised.
    if(company.get(ownerId,(VariantHolder)vRsHolder,vErrorHolder)){
      companyRecord=((RecordSet)vRsHolder.value).getRecord(0);
    }

    String docType = "DOC_DTL";

    dataCollectorDevice = new PatternedCodeTable(
      SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {docType}, null);
    dataCollectorFormatFile = new PatternedCodeTable(
      SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {docType}, null);
    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Pattern.compile throws on a null or malformed rule, which ends prepareData before the
    // remaining parameters are read.
    boxCodeMatchingPattern = Pattern.compile(boxCodeMatchingRule);
    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
      SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[]{"ROA"}, null));
    // The flag for locking product input on a wrong formula is held in the field named dirty and
    // passed to the product input panel.
    dirty=BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[]{"ROA"},null));
    freezeBxiInputAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[]{"ROA"},null));

    PatternedCodeTable pt = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // "F" and "V" in the binding table select fixed and variable unit binding for this document
    // type.
    bxiUnitFixedBinding = BoolStr.getBoolean(pt.get(new String[]{"ROA","F"},null));
    bxiUnitVariableBinding = BoolStr.getBoolean(pt.get(new String[]{"ROA","V"},null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[]{"ROA"},null));

    autoCalc = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[]{"ROA"},null));
    masterComponents.put(
        docNumberField, BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
        "ROA"},null)));
    productClassFormula = DocProductClassColumnsExtender.getFormula("ROA");
    autoCheck = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[]{"ROA"},null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[]{"ROA"},null);
    // A missing display mode becomes an empty string so the later equalsIgnoreCase calls never see
    // null.
    if(bxiDisplayMode == null) bxiDisplayMode="";
    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    oldCode=new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[]{"ROA"},null);
    bxiInputStockLimit=new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[]{"ROA"},null);

    try {
      // When the parameter is missing or not a whole number, the exception is ignored and
      // dateRangeDays stays -1.
      dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ex) {}

    return parms;
  }

  /**
   * Loads the lookup sets by the slot order of prepareData and then configures both cross-tab
   * grids.
   */
  protected void prepared(Object parms) {
    // ComboBox和Lookup加载数据
    Object[] params=(Object[])parms;

    DataSetHelper.loadFromRecordSet(booleanDataSet,(RecordSet)params[0]);
    DataSetHelper.loadFromRecordSet(gbaProgDataSet,(RecordSet)params[1]);
    DataSetHelper.loadFromRecordSet(roaTypeDataSet,(RecordSet)params[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet)params[3]);
    DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet)params[4]);
    DataSetHelper.loadFromRecordSet(codeDataSet,(RecordSet)params[5]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)params[9]);
    DataSetHelper.loadFromRecordSet(satDataSet,(RecordSet)params[10]);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    StringBuffer buf = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
    DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, buf, null);

    // The keys pivot detail rows on SPEC_NUM, turning each size value into its own QTY column.
    detailTdDataSet.setKeyColumns(new String[] {"PROD_CLS_CODE:*=" + buf.toString(),
      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});

    detailTdDataSet.setExpandedKeyValues((ArrayList)params[6]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap)params[7]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant)params[8]);

    // This read-only setting has no lasting effect, because QTY is made editable again later in
    // this method.
    bxiDataSet.getColumn("QTY").setReadOnly(!autoCalc);
    buf = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(productClassFormula, bxiDataSet, buf, null);

    if (autoCheck) {
      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      bxiInputPanel.setBulkBxiEnabled(true);
    }

    // Mode "N" or "B", in any letter case, adds the SAT_NAME column to the box grid.
    boolean satVisible = bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B");
    if (satVisible) {
      bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }

    // Quantities in the box detail are shown whenever free box input is on, or when the display
    // mode is anything other than "N".
    boolean bxiDetailVisible = autoCalc || !bxiDisplayMode.equalsIgnoreCase("N");
    bxiDetailDataSet.setKeyColumns(new String[] {
      "PROD_CLS_CODE:*=" + buf.toString(),
      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
      "EDITION:#*=EDITION_DESC",
      "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
      "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"
    });
    // The "#" prefix on the QTY value column is added only when the box detail is visible;
    // otherwise QTY is just summed.
    bxiDetailDataSet.setValueColumns(new String[] {"QTY=" + (bxiDetailVisible ? "#" : "") + "S"});
    bxiDetailDataSet.setEnabledValueColumns(new String[] {"QTY"});
    bxiDetailDataSet.setExpandedKeyValues((ArrayList)params[6]);
    bxiDetailDataSet.setExpandedKeyCaptions((HashMap)params[7]);
    bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDetailDataSet.setDefaultExpandedKeyValue((Variant)params[8]);
    try {
      // Any listener already attached is removed and then called first from the new one, so its
      // calculated fields are still filled before BOX_QTY is set.
      final CalcFieldsListener previousListener = bxiDetailDataSet.getCalcFieldsListener();
      if (previousListener != null) {
        bxiDetailDataSet.removeCalcFieldsListener(previousListener);
      }
      bxiDetailDataSet.addCalcFieldsListener(
        new CalcFieldsListener() {
          public void calcFields(ReadRow source, DataRow target, boolean isNew) {
            if (previousListener != null) {
              previousListener.calcFields(source, target, isNew);
            }
            if (source.isNull("BOX")) {
              target.setAssignedNull("BOX_QTY");
            }
            else {
              // BOX_QTY is the box count times the row's summed QTY, e.g. BOX 3 with QTY$SUM 12
              // gives 36; a null BOX leaves BOX_QTY null rather than zero.
              target.setBigDecimal("BOX_QTY", source.getBigDecimal("BOX").multiply(target.getBigDecimal("QTY$SUM")));
            }
          }
        }
      );
    }
    catch (Exception ex) {
    }
    boxSumLabel.setColumnName("BOX_SUM");
    approvalValueLabel.setColumnName("BOX_QTY_SUM");
    // Resets QTY to editable whatever autoCalc was.
    bxiDataSet.getColumn("QTY").setReadOnly(false);

    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);

    // doClick fires each toggle's own handler, so the default layout is applied the same way as a
    // user click.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      autoNavigateCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      productInputCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheckBox.doClick();
    }
    bxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
    productInputPanel.setStockLimit(oldCode);
    bxiInputPanel.setStockLimit(bxiInputStockLimit);
    // 防错位锁定文档
    productInputPanel.setFreezeAtWrong(dirty);
    bxiInputPanel.setFreezeAtWrong(freezeBxiInputAtWrong);

    // 隐藏辅助单位
    if (!bxiUnitVisible) {
      bxiDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    // The filter panel gets the view privilege code under the variable name PRIV_ROA.
    dataSetFilterPanel.getVariables().put("PRIV_ROA",
                                          "REGULATION_OUTGO_APPLICATION_VIEW");
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder vErrorMsg = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_VIEW",
                                       Global.UNKNOWN_ID, vErrorMsg);
    canInsert = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_ADD",
                                         Global.UNKNOWN_ID, vErrorMsg);
    canModify = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_MODIFY",
                                         Global.UNKNOWN_ID, vErrorMsg);
    canDelete = SysUserPaHelper.validate(null, "REGULATION_OUTGO_APPLICATION_DELETE",
                                         Global.UNKNOWN_ID, vErrorMsg);
  }

  /**
   * Checks a privilege against the current row's source unit rather than the global unit used in
   * checkPrivileges.
   */
  private boolean checkSrcUnitPrivilege(String privCode,
                                        VariantHolder<String> vErrorMsg) {
    return SysUserPaHelper.validate(null, privCode, masterDataSet.getBigDecimal(
        "SRC_UNIT_ID"), vErrorMsg);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // With no rows and no new row being entered, every workflow action is turned off.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  @Override
  protected void showDetailStatus() {
    // A document with box input enabled makes the plain detail grid read-only, since quantities
    // are entered through the box detail.
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !bxiEnabled);

    super.showDetailStatus();

    // Importing from a data collector needs detail insert to be allowed and both a device and a
    // format file set.
    boolean insertable = true;
    insertable &= detailNewAction.isEnabled();
    insertable &= dataCollectorDevice != null && dataCollectorDevice.length() > 0;
    insertable &= dataCollectorFormatFile != null && dataCollectorFormatFile.length() > 0;
    // Only the second setEnabled call takes effect.
    detailImportFromDcAction.setEnabled(!insertable);
    detailImportFromDcAction.setEnabled(insertable);
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // Only a document in progress "PG" that is neither suspended nor cancelled can be edited; a
    // null PROGRESS throws here.
    if (!progress.equals("PG") || suspended || cancelled)
      return false;
    else
      return true;
  }

  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // Deletion also accepts progress "CN", but still not when suspended or cancelled.
    if ( ! (progress.equals("PG") || progress.equals("CN")) || suspended||cancelled)
      return false;
    else
      return true;
  }


}
