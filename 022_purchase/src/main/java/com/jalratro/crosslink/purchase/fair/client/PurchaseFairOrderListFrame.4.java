package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrderList;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class PurchaseFairOrderListFrame extends SingleDataSetFrame {
  protected Object prepareData() throws Exception {
    entityClass = PurchaseFairOrderList.class;

    RecordSet colorRecordSet = ColorHelper.getRecordSet();
    RecordSet specRecordSet = SpecHelper.getRecordSet();
    RecordSet prodGrpByRecordSet = SysCodeHelper.getRecordSet("PROD_GRP_BY");
    RecordSet docTypeRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
    ArrayList expandedKeyValues = SpecHelper.getSpecValues();
    HashMap expandedKeyCaptions = SpecHelper.getSpecCaptions();
    Variant defaultExpandedKeyValue = SpecHelper.getDefaultSpecNumber();
    RecordSet editionRecordSet = SysCodeHelper.getRecordSet("EDITION");
    RecordSet brandRecordSet = BrandHelper.getRecordSet();
    RecordSet prodCatLightRecordSet = ProductCategoryHelper
        .getRecordSet();
    RecordSet booleanRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet seasonRecordSet = SysCodeHelper.getRecordSet("SEASON");
    RecordSet fairRecordSet;

    // Only fairs that are checked and not closed are offered in the fair combo.
    ConditionTree condition = new ConditionTree();
    condition.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode leafNode;
    leafNode = new ConditionLeafNode("CHECKED", 22, "=");
    leafNode.setString("T");
    condition.addChildLast(condition.getRoot(), leafNode);
    leafNode = new ConditionLeafNode("CLOSED", 22, "=");
    leafNode.setString("F");
    condition.addChildLast(condition.getRoot(), leafNode);
    HashMap params = new HashMap();
    params.put("filter", condition);
    PurchaseFair purchaseFair = (PurchaseFair) new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class);
    VariantHolder result = new VariantHolder();
    result.value = new TransientRecordSet();
    VariantHolder returnMessage = new VariantHolder();
    if (!purchaseFair.list(params, result, returnMessage))
      throw new Exception((String) returnMessage.value);
    fairRecordSet = ((RecordSet) result.value);

    // A missing or unparseable DEFAULT_TAX_RATE falls back to zero instead of failing the load.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper
          .getValue("DEFAULT_TAX_RATE"));
    } catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }

    ownerId = (BigDecimal) (Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

    propertyFields = SysParameterHelper
        .getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
    defaultWarehouseNumber = SysParameterHelper
        .getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
    currentFilter = SysParameterHelper
        .getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
    allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
        .getValue("PURCHASE_PRICE_ABSENTABLE"));
    priceSource = SysParameterHelper.getValue(
        "PSI_PRICE_SOURCE").toUpperCase();

    PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
        SysParameterHelper
            .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
    // The negative-quantity setting is a patterned code table, and the entry for document type PUI
    // decides it.
    allowNegativeQty = BoolStr.getBoolean(patternedCodeTable.get(
        new String[] { "PUI" }, null));

    // prepared() reads this array by position, so the element order here must match the indices
    // used there.
    return new Object[] { colorRecordSet, specRecordSet, prodGrpByRecordSet,
        docTypeRecordSet, expandedKeyValues, expandedKeyCaptions,
        defaultExpandedKeyValue, editionRecordSet, brandRecordSet,
        prodCatLightRecordSet, booleanRecordSet, fairRecordSet, seasonRecordSet };
  }

  protected void prepared(Object preparedData) throws Exception {
    // Index 2 is read later as the product grouping codes, index 4 to 6 feed the spec expansion,
    // and index 11 holds the fair list.
    Object[] objects = (Object[]) preparedData;

    // Load data sets
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objects[0]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objects[1]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) objects[3]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objects[7]);
    DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) objects[8]);
    DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objects[9]);
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) objects[10]);

    // propertyFields is a list of KEY=VALUE pairs separated by ';'. Pairs without '=' are ignored.
    // If PROD_CLS appears more than once, the last value wins.
    if (propertyFields != null && propertyFields.length() > 0) {
      for (String field : propertyFields.split(";")) {
        String[] keyValue = field.split("=");
        if (keyValue.length >= 2) {
          if (keyValue[0].equalsIgnoreCase("PROD_CLS"))
            extraColumnSpec = keyValue[1];
        }
      }
    }

    if (extraColumnSpec != null && extraColumnSpec.length() > 0) {
      for (String field : new String[] { 
          "GENDER", "SUITE_PROP",
          "MAIN_STYLE","ASSIS_STYLE","SUB_STYLE",
          "UOM","SEASON","MKT_GRD","MKT_SORT" ,"MKT_TYPE","SALES_CHNL","PRC_LVL",
          "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE","STORY_LINE",
          "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD",
          "PCK_TYPE", "IS_PGB:BOOLEAN","PROD_STATUS"}){
        // An entry such as "IS_SAMPLE:BOOLEAN" looks up its descriptions in the BOOLEAN code
        // table. An entry without a colon uses the code table of the same name as the column.
        String[] kvPair = field.split(":");
        String col = kvPair[0];
        String dispCol = (kvPair.length > 1) ? kvPair[1] : kvPair[0];
        this.columnAliasMap.put(col, new String[] { "SYS_CODE", dispCol,
            "CODE", "DESCRIPTION" });
      }
      // New columns go right after PROD_CAT_NAME. If that column is absent, they are appended at
      // the end of the list.
      int prodCatIdx = this.columns.size();
      for (int i = 0; i < this.columns.size(); i++) {
        Column col = this.columns.get(i);
        if (col.getColumnName().equals("PROD_CAT_NAME")) {
          prodCatIdx = i + 1;
          break;
        }
      }
      // extraColumnSpec lists field names joined by '+'. Fields already present in the column list
      // are skipped, so a duplicate produces no second column.
      for (String field : this.extraColumnSpec.split("\\+")) {
        boolean fieldExists = false;
        for (int i = 0; i < this.columns.size(); i++) {
          Column col = this.columns.get(i);
          if (col.getColumnName().equals(field)) {
            fieldExists = true;
            break;
          }
        }
        if (!fieldExists) {
          String modelField = field;
          int pCatId = 0;
          Column newColumn = new Column();
          if (field.startsWith("PROD_CAT_ID@")) {
          	// A spec entry of the form PROD_CAT_ID@n{caption} is parsed here. For example,
          	// "PROD_CAT_ID@3{Line}" gives pCatId 3 and model field PROD_CAT_ID_3. Without both
          	// braces the whole rest of the string after '@' must parse as an integer, or parseInt
          	// throws NumberFormatException.
          	int indexWithJobRange=(field.contains("{")&&field.contains("}")?field.indexOf("{"):field.length());
          	pCatId=Integer.parseInt(field.substring(field.indexOf("@")+1,indexWithJobRange));
          	
            modelField="PROD_CAT_ID_"+pCatId;
            newColumn.setColumnName(modelField);
            newColumn.setDataType(16);
            String prodCatCaption=modelField;
            newColumn.setCaption(prodCatCaption);
            columnAliasMap.put(modelField, new String[] { modelField, "PROD_CAT_NAME", "PROD_CAT_ID",
                "PROD_CAT_NAME" });
          } else {
            newColumn.setModel("PROD_CLS." + field);
          }
          newColumn.setEditable(false);
          // prodCatIdx is advanced after every insert so that extra columns, and each one's
          // description column, keep the order of the spec string.
          this.columns.add(prodCatIdx, newColumn);
          prodCatIdx++;
          
          // Only fields registered in columnAliasMap get a companion description column. A plain
          // PROD_CLS field not in the map is added as a single visible column.
          String[] kvPair = this.columnAliasMap.get(modelField);
          if (kvPair != null) {
            // A system-code field keeps its raw code column hidden and shows a read-only
            // description column. That column resolves CODE to DESCRIPTION through a pick list
            // built from the named code table.
            if (kvPair[0].equals("SYS_CODE")) {
              newColumn.setVisible(0);
              Column descCol = new Column();
              descCol.setModel("SYS_CODE_DESC." + modelField + "_DESC");
              StorageDataSet srcDs = new StorageDataSet();
              DataSetHelper.loadFromRecordSet(srcDs, SysCodeHelper
                  .getRecordSet(kvPair[1]));
              descCol.setPickList(

              new PickListDescriptor(srcDs, new String[] { kvPair[2] },
                  new String[] { kvPair[3] }, new String[] { modelField },
                  kvPair[3], true));

              descCol.setEditable(false);
              this.columns.add(prodCatIdx, descCol);
              prodCatIdx++;
            } else if (kvPair[0].equals("PROD_CAT_ID_" + pCatId)) {
              newColumn.setVisible(0);
              Column descCol = new Column();
              
              descCol.setColumnName("PROD_CAT_NAME_" + pCatId);
              // The caption is the text between the braces, so this branch expects the spec entry
              // to carry a {caption} part.
              descCol.setCaption(field.substring(field.indexOf("{")+1,field.indexOf("}")));
              descCol.setDataType(16);
              
              descCol.setPickList(
                  new PickListDescriptor(this.prodCatDataSet,
                      new String[] { kvPair[2] }, new String[] { kvPair[3] },
              new String[] { modelField }, kvPair[3], true));

              descCol.setEditable(false);
              this.columns.add(prodCatIdx, descCol);
              prodCatIdx++;
            }
          }
        }
      }
    }
    // The data set must be closed before its column set is replaced, and reopened afterwards, so
    // the inserted columns take effect.
    this.dataSet.close();
    this.dataSet.setColumns(this.columns.toArray(new Column[0]));
    this.dataSet.open();

    quantitySumLabel.setDataSet(dataSet);
    quantitySumLabel.setColumnName("QTY_SUM");
    valueSumLabel.setDataSet(dataSet);
    valueSumLabel.setColumnName("VAL_SUM");

    Vector groupByItems = new Vector();
    groupByItems.add(new CodeValue("", ""));
    groupByItems.add(new CodeValue("DOC", DataModel.getDefault().getCaption(
        "DOC")));
    groupByItems.add(new CodeValue("COMPANY", DataModel.getDefault()
        .getCaption("COMPANY")));
    groupByItems.add(new CodeValue("RCV_WAREH", DataModel.getDefault()
        .getCaption("RCV_WAREH")));

    groupByCombo.setModel(new DefaultComboBoxModel(groupByItems));

    docGroupCodes = new String[] { "COMPANY", "RCV_WAREH", "DOC" };

    docGroupColumns = new String[] { "COMPANY_NAME", "RCV_WAREH_NAME",
        "DOC_NUM" };

    codeRecordSet = (RecordSet) objects[2];

    Vector codeItems = new Vector();
    codeItems.add(new CodeValue("", ""));

    // Indices are offset by one because the combo starts with a blank item. If PRODUCT is not in
    // the code list, the blank item (0) is selected.
    int productIndex = 0;
    for (int i = 0; i < codeRecordSet.recordCount(); i++) {
      if (codeRecordSet.getRecord(i).getField("CODE").getString()
          .equals("PRODUCT"))
        productIndex = i + 1;
      codeItems.add(new CodeValue(codeRecordSet.getRecord(i).getField("CODE")
          .getString(), codeRecordSet.getRecord(i).getField("DESCRIPTION")
          .getString()));
    }

    productGroupCombo.setModel(new DefaultComboBoxModel(codeItems));

    productGroupCodes = new String[] { "BRAND", "PROD_CAT", "PROD_CLS",
        "PRODUCT" };

    productGroupColumns = new String[] { "BRAND_NAME", "PROD_NAME",
        "PROD_CLS_CODE", "PROD_CODE" };

    Vector booleanItems = new Vector();
    booleanItems.add(new CodeValue("", ""));
    // Same offset as above: the "F" code is preselected, and the blank item is used if "F" is
    // missing.
    int closedIndex = 0;
    for (int i = 0; i < ((RecordSet) objects[10]).recordCount(); i++) {
      if (((RecordSet) objects[10]).getRecord(i).getField("CODE").getString()
          .equals("F"))
        closedIndex = i + 1;
      booleanItems.add(new CodeValue(((RecordSet) objects[10]).getRecord(i)
          .getField("CODE").getString(), ((RecordSet) objects[10])
          .getRecord(i).getField("DESCRIPTION").getString()));
    }
    closedCombo.setModel(new DefaultComboBoxModel(booleanItems));

    Vector anyBooleanItems = new Vector();
    anyBooleanItems.add(new CodeValue("", ""));
    int cancelledIndex = 0;
    for (int i = 0; i < ((RecordSet) objects[10]).recordCount(); i++) {
      if (((RecordSet) objects[10]).getRecord(i).getField("CODE").getString()
          .equals("F"))
        cancelledIndex = i + 1;
      anyBooleanItems.add(new CodeValue(((RecordSet) objects[10]).getRecord(i)
          .getField("CODE").getString(), ((RecordSet) objects[10])
          .getRecord(i).getField("DESCRIPTION").getString()));
    }
    cancelledCombo.setModel(new DefaultComboBoxModel(anyBooleanItems));

    RecordSet fairRs = fairRecordSet = (RecordSet) objects[11];

    Vector fairItems = new Vector();
    HashMap<String,String> fairHierIds=new HashMap<String, String>();
    // The fair combo has no blank item, so there is no offset here. If the default fair number is
    // not found, the first fair is selected.
    int currentIndex = 0;
    for (int i = 0, j = fairRs.recordCount(); i < j; i++) {
      if (currentFilter != null
          && currentFilter.length() > 0
          && currentFilter.equals(fairRs.getRecord(i).getField("TFR_NUM")
              .getString()))
        currentIndex = i;
      fairItems
          .add(new CodeValue(fairRs.getRecord(i).getField("TFR_NUM")
              .getString(), fairRs.getRecord(i).getField("TFR_NAME")
              .getString()));
      fairHierIds.put(fairRs.getRecord(i).getField("TFR_NUM")
          .getString(), fairRs.getRecord(i).getField("UNIT_HIER_ID")
          .getString());
    }

    fairCombo.setModel(new DefaultComboBoxModel(fairItems));

    listTable
        .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // QTY, VAL, TAX and MKV are the value columns expanded per SPEC_NUM in the detail data set.
    detailDataSet.setValueColumns(new String[] { "QTY=#S",
        "VAL=S", "TAX=S", "MKV=S" });
    detailDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
    detailDataSet.setExpandedKeyValues((ArrayList) objects[4]);
    detailDataSet.setExpandedKeyCaptions((HashMap) objects[5]);
    detailDataSet.setExpandedKeyName("SPEC_NUM");
    detailDataSet.setDefaultExpandedKeyValue((Variant) objects[6]);

    // With no open fairs, listKey and unitHierId stay empty, and the BOUND filter below then
    // matches TFR_NUM equal to "".
    if (fairRs.recordCount() != 0) {
      fairCombo.setSelectedIndex(currentIndex);
      listKey = ((CodeValue) fairCombo.getSelectedItem()).code.toString();
      unitHierId = fairHierIds.get(listKey);
    }

    // Index 1 is the DOC item, because index 0 is the blank entry.
    groupByCombo.setSelectedIndex(1);
    productGroupCombo.setSelectedIndex(productIndex);
    closedCombo.setSelectedIndex(closedIndex);
    cancelledCombo.setSelectedIndex(cancelledIndex);
    closedCombo.setEnabled(canViewDetail);

    refreshColumnLayout();

    loadFinished();

    // The filter panel is limited to purchase-fair orders in progress "PG" for the selected fair
    // that are neither cancelled nor suspended.
    ConditionTree bound = new ConditionTree();
    bound.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode leafNode;
    leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
    leafNode.setString("PG");
    bound.addChildLast(bound.getRoot(), leafNode);
    leafNode = new ConditionLeafNode("TFR_NUM", 22, "=");
    leafNode.setString(listKey);
    bound.addChildLast(bound.getRoot(), leafNode);
    leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
    leafNode.setString("F");
    bound.addChildLast(bound.getRoot(), leafNode);
    leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
    leafNode.setString("F");
    bound.addChildLast(bound.getRoot(), leafNode);

    this.dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
    this.dataSetFilterPanel.getVariables().put("BOUND", bound);
    this.dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST","PURCHASE_FAIR_ORDER_LIST");
    this.dataSetFilterPanel.setSchema("NORMAL");
  }

  @Override
  protected void showStatus() {
    // Swing components are read and changed below, so calls from other threads are ignored.
    if (!SwingUtilities.isEventDispatchThread())
      return;

    super.showStatus();

    boolean hasFilter = fairCombo.getSelectedItem() != null
        && ((CodeValue) fairCombo.getSelectedItem()).code.toString()
            .length() > 0;

    saveAction.setEnabled(isModified());
    cancelAction.setEnabled(isModified());

    boolean cond = !isModified();

    // Refreshing is blocked while there are unsaved edits, so reloading cannot discard them. It
    // also requires a fair to be selected.
    refreshAction.setEnabled(cond && hasFilter);

    // Reporting needs product-level grouping and at least one row.
    reportAction.setEnabled(!dataSet.isEmpty()
        && ((CodeValue) productGroupCombo.getSelectedItem()).code.toString()
            .equals("PRODUCT"));

    proportionCheckAction.setEnabled(listTable.getDataSet() != null
        && listTable.getDataSet().rowCount() > 0
        && (bxiMode || (detailCheckBox.isVisible() && detailCheckBox
            .isSelected())));

    finishAction.setEnabled(!finishing && canClose && !fairFinished
        && hasFilter);

    drillInAction.setEnabled(hasFilter && listTable.getDataSet() != null
        && listTable.getDataSet().rowCount() > 0);

    // In bxi mode, only BOX on the alternate data set is editable, and only when grouped by
    // document. Otherwise QTY is editable only at product and document granularity. Both cases
    // also need edit rights and fullScanAllowed.
    if (bxiMode) {
      boolean isDoc = ((CodeValue) this.groupByCombo.getSelectedItem()).code
          .toString().equals("DOC");
      boolean editable = (isDoc && canEdit);
      alternateDataSet.getColumn("BOX").setEditable(
          (editable && fullScanAllowed));
      alternateDataSet.setEnableInsert(false);
      alternateDataSet.setEnableDelete(false);
    } else {
      boolean isProdGroupAll = ((CodeValue) this.productGroupCombo
          .getSelectedItem()).code.toString().equals("PRODUCT");
      boolean isDoc = ((CodeValue) groupByCombo.getSelectedItem()).code
          .toString().equals("DOC");
      boolean editable = (isProdGroupAll && isDoc && this.canEdit);
      dataSet.getColumn("QTY").setEditable((editable && fullScanAllowed));
    }
  }

  private JButton filterButton;
  private JdbLabel valueSumLabel;
  private JdbLabel quantitySumLabel;
  private StorageDataSet docTypeDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet prodCatDataSet;
  private StorageDataSet booleanDataSet;
  private TdDataSet detailDataSet;
  private TdDataSet alternateDataSet;
  private RecordSet fairRecordSet;
  private RecordSet codeRecordSet;

  private boolean canEdit;
  private boolean canClose;

  private boolean fairFinished;
  private boolean bxiMode = false;
  private boolean allowNegativeQty = false;
  private boolean allowMissingPrice = false;
  private String propertyFields;
  private String extraColumnSpec;
  private String defaultWarehouseNumber;
  private String listKey = "";
  private String currentFilter;
  private String unitHierId = "";
  private String priceSource = "";
  private BigDecimal defaultTaxRate;
  private BigDecimal ownerId = null;
  private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();
  private ArrayList<Column> columns = new ArrayList<Column>();

  private String[] docGroupCodes;
  private String[] productGroupCodes;
  private String[] docGroupColumns;
  private String[] productGroupColumns;

  private boolean fullScanAllowed = true;
  private boolean canViewDetail = false;
  private boolean finishing = false;

  private JComboBox groupByCombo;
  private JComboBox productGroupCombo;
  private JCheckBox detailCheckBox;
  private JComboBox fairCombo;
  private JComboBox closedCombo;
  private JComboBox cancelledCombo;
  private DrillInAction drillInAction = new DrillInAction();
  private FinishAction finishAction = new FinishAction();
  private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();
}
