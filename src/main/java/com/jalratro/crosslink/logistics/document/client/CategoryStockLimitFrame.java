/*
 * Maintains stock limits (minimum, best and maximum) per unit, category and product in an editable
 * list, with a scope combo that decides which columns, rights and filter schema apply and is sent
 * to the server on every list and flush. prepareData() fetches lookup record sets into a ten-slot
 * array that prepared() unpacks into pick-list data sets, combo models and spread settings.
 * Selection dialogs store their chosen record in one of four selected*Record fields, and the
 * matching column change listener uses that record instead of a server lookup and then clears it.
 * Those same fields let the listeners tell a user edit apart from a fill made by another listener.
 * A check box switches the table between the flat data set and a TdDataSet that spreads the three
 * limits across spec numbers.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.CategoryStockLimit;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A single-data-set frame whose list rows are keyed by UNIT_ID, CAT_ID and PROD_ID. The base class
 * drives loading, listing and flushing through the overridden hooks below.
 */
public class CategoryStockLimitFrame extends SingleDataSetFrame {
  public CategoryStockLimitFrame() {
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // pack() runs even when initComponents() failed part way, so the frame is sized from whatever
    // components were built before the exception.
    pack();
  }

  private void initComponents() throws Exception {
    // The five lookup sets are created empty here so the pick lists below can bind to them.
    // prepared() fills them later.
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    categorySet = new StorageDataSet();
    brandSet = new StorageDataSet();

    // The rest of the class refers to each column by the text after the dot in its model, such as
    // UNIT_ID or MAX_STK.
    Column unitId = new Column();
    unitId.setModel("CAT_STK_LMT.UNIT_ID");
    // Hidden id columns carry the key values. The visible number or name column beside each one is
    // what the user edits or sees.
    unitId.setVisible(0);

    Column unitNum = new Column();
    unitNum.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    // UNIT_NUM is edited either through the unit dialog (custom edit listener) or by typing.
    // Either way the change listener resolves it into UNIT_ID and UNIT_NAME.
    unitNum.setCustomEditable(true);
    unitNum.setHeaderForeground(SystemColor.activeCaption);
    unitNum.addColumnCustomEditListener(new DataSetUnitNumColumnCustomEditListener());
    unitNum.addColumnChangeListener(new DataSetUnitNumColumnChangeListener());

    Column unitName = new Column();
    unitName.setModel("SYS_UNIT.UNIT_NAME");
    unitName.setEditable(false);

    Column catId = new Column();
    catId.setModel("CAT_STK_LMT.CAT_ID");
    catId.setVisible(0);

    Column catName = new Column();
    catName.setModel("SYS_CODE_DESC.CAT_NAME");
    // Picking a category copies the CODE of categorySet into CAT_ID, and the column shows
    // DESCRIPTION. The code type behind categorySet comes from a system parameter read in
    // prepareData().
    catName.setPickList(new PickListDescriptor(categorySet, new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "CAT_ID"}, "DESCRIPTION", true));
    catName.setHeaderForeground(SystemColor.activeCaption); 
    
    Column prodId = new Column();
    prodId.setModel("CAT_STK_LMT.PROD_ID");
    prodId.setVisible(0);

    // PROD_CODE is the user's main entry point. Its change listener fills the product, class,
    // brand, color, spec and edition columns from one product record.
    Column prodNum = new Column();
    prodNum.setModel("PRODUCT.PROD_CODE");
    prodNum.setCustomEditable(true);
    prodNum.setHeaderForeground(SystemColor.activeCaption);
    prodNum.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
    prodNum.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());

    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

    // PROD_CLS_CODE stays hidden in the flat list but still has listeners. It is written by the
    // product and color fills and is a key of the spread view, where a class can be entered
    // directly.
    Column prodClsCode = new Column();
    prodClsCode.setCustomEditable(true);
    prodClsCode.addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
    prodClsCode.addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
    prodClsCode.setVisible(0);
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");
    prodName.setEditable(false);

    Column specGrpId = new Column();
    specGrpId.setVisible(0);
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

    Column brandId = new Column();
    brandId.setVisible(0);
    brandId.setModel("PROD_CLS.BRAND_ID");

    Column brandName = new Column();
    brandName.setModel("BRAND.BRAND_NAME");
    // BRAND_NAME is read-only and only shows the name looked up in brandSet for the BRAND_ID that
    // the product fill writes.
    brandName.setPickList(new PickListDescriptor(brandSet, new String[] {
        "BRAND_ID"}, new String[] {
        "BRAND_NAME"}, new String[] {
        "BRAND_ID"}, "BRAND_NAME", true));
    brandName.setEditable(false);

    // COLOR_ID changes run DataSetColorIdColumnChangeListener, which checks a typed color against
    // the product class or fills the class from a dialog-picked color.
    Column colorId = new Column();
    colorId.setModel("PRODUCT.COLOR_ID");
    colorId.addColumnChangeListener(new DataSetColorIdColumnChangeListener());
    colorId.setVisible(0);

    Column colorCode = new Column();
    colorCode.setCustomEditable(true);
    colorCode.setVisible(0);
    colorCode.addColumnCustomEditListener(new DataSetColorCodeColumnCustomEditListener());
    // COLOR_CODE and COLOR_NAME both look up colorSet by COLOR_ID. Only COLOR_CODE is editable and
    // has a dialog.
    colorCode.setPickList(new PickListDescriptor(colorSet, new String[] {
        "COLOR_ID"}, new String[] {
        "COLOR_CODE"}, new String[] {
        "COLOR_ID"}, "COLOR_CODE", true));
    colorCode.setModel("COLOR.COLOR_CODE");

    Column colorName = new Column();
    colorName.setPickList(new PickListDescriptor(colorSet, new String[] {
        "COLOR_ID"}, new String[] {
        "COLOR_NAME"}, new String[] {
        "COLOR_ID"}, "COLOR_NAME", true));
    colorName.setModel("COLOR.COLOR_NAME");
    colorName.setEditable(false);

    Column specId = new Column();
    specId.setModel("PRODUCT.SPEC_ID");
    specId.setVisible(0);

    // SPEC_CODE, SPEC_NUM and SPEC_NAME all look up specSet by SPEC_ID. SPEC_NUM is also the key
    // the spread view expands across.
    Column specCode = new Column();
    specCode.setPickList(new PickListDescriptor(specSet, new String[] {
        "SPEC_ID"}, new String[] {
        "SPEC_CODE"}, new String[] {
        "SPEC_ID"}, "SPEC_CODE", true));
    specCode.setVisible(0);
    specCode.setModel("SPEC.SPEC_CODE");

    Column specNum = new Column();
    specNum.setPickList(new PickListDescriptor(specSet, new String[] {
        "SPEC_ID"}, new String[] {
        "SPEC_NUM"}, new String[] {
        "SPEC_ID"}, "SPEC_NUM", true));
    specNum.setVisible(0);
    specNum.setModel("SPEC.SPEC_NUM");

    Column specName = new Column();
    specName.setModel("SPEC.SPEC_NAME");
    specName.setPickList(new PickListDescriptor(specSet, new String[] {
        "SPEC_ID"}, new String[] {
        "SPEC_NAME"}, new String[] {
        "SPEC_ID"}, "SPEC_NAME", true));
    specName.setEditable(false);

    Column edition = new Column();
    edition.setModel("PRODUCT.EDITION");
    edition.setVisible(0);

    // EDITION_DESC shows the EDITION code's description from editionSet and cannot be edited.
    Column editionDesc = new Column();
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDesc.setPickList(new PickListDescriptor(editionSet, new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "EDITION"}, "DESCRIPTION", true));
    editionDesc.setEditable(false);
    
    // Each limit column gets its own instance of the same listener class, which branches on the
    // column name to keep the three limits ordered.
    Column maxQty = new Column();
    maxQty.setModel("CAT_STK_LMT.MAX_STK");
    maxQty.addColumnChangeListener(new DataSetQtyColumnChangeListener());
    
    Column minQty = new Column();
    minQty.setModel("CAT_STK_LMT.MIN_STK");
    minQty.addColumnChangeListener(new DataSetQtyColumnChangeListener());
    
    Column bestQty = new Column();
    bestQty.setModel("CAT_STK_LMT.BEST_STK");
    bestQty.addColumnChangeListener(new DataSetQtyColumnChangeListener());  
    
    // The array order here sets the column order. The limits appear as MIN_STK, BEST_STK and
    // MAX_STK even though they were built in the reverse order.
    dataSet.setColumns(new Column[] {unitId, unitNum, unitName, catId, catName, prodId, prodNum,
        prodClsId, prodClsCode, prodName, brandId, brandName, colorId, colorCode, colorName, specId, specCode,
        specNum, specName, edition, editionDesc, minQty, bestQty, maxQty});

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "CONFIGURER_OF"), new String[] {
        DataModel.getDefault().getCaption("CAT_STK_LMT")}));

    // The list size is given in row heights, 42 wide by 18 tall, so it scales with the table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 42,
        listTable.getRowHeight() * 18));

    // The outer columns and the rows between controls are 5-pixel gaps. Controls sit in grid
    // columns 1 and 2, on rows 0 and 2.
    GridBagLayout filterModePanelGridBag = new GridBagLayout();
    filterModePanelGridBag.columnWidths = new int[] {5, 0, 0, 5};
    filterModePanelGridBag.rowHeights = new int[] {0, 5, 0, 5};
    filterModePanel.setLayout(filterModePanelGridBag);

    scopeLabel = new JLabel();
    scopeLabel.setText(DataModel.getDefault().getLabel("SCOPE"));
    filterModePanel.add(scopeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    // The prototype of ten 'A' characters fixes the combo's preferred width regardless of the
    // scope descriptions loaded later.
    modeComboBox = new JComboBox();
    modeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    modeComboBox.addItemListener(new ModeComboItemListener());
    filterModePanel.add(modeComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    
    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    filterModePanel.add(unitHierLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    
    unitHierComboBox = new JComboBox();
    unitHierComboBox.setEditable(false);
    unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    filterModePanel.add(unitHierComboBox, new GridBagConstraints(2, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    filterModePanel.add(bottomPanel, new GridBagConstraints(1, 3, 2, 1, 0.0,
        1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
            0, 0, 0), 0, 0));
    
    // The check box starts unselected, so the list first shows the flat data set.
    spreadCheckBox = new JCheckBox();
    spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    spreadCheckBox.setSelected(false);
    mainToolBar.add(spreadCheckBox);
    
    // One TdDataSet is kept for the frame's life. It is attached to dataSet only while spreading
    // and detached when the scope changes.
    expandedDataSet = new TdDataSet();
    expandedDataSet.addKeysValidateListener(new TdDataSetTdKeysValidateListener());
    
  }
  
  /**
   * Switches the list between the flat dataSet and the spec-spread TdDataSet view. tdDataSet stays
   * null unless spreading is on, and the current row is re-entered so the new view is positioned.
   */
  private void reloadForSpread(boolean isSpread) {
    if (isSpread) {
      expandedDataSet.setDataSet(dataSet);
      tdDataSet = expandedDataSet;
      listTable.setDataSet(expandedDataSet);
    } else {
      tdDataSet = null;
      listTable.setDataSet(dataSet);
    }
    listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    showStatus();
  }

  /**
   * Sort choices are rebuilt from dataSet's columns, leaving out omitSortItems.
   * ModeComboItemListener repeats the same three steps after it changes column visibility.
   */
  protected void prepareConditions() {
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    sortListPanel.setItems(sortItems);
  }

  /**
   * Rights are read twice, for unit scope (UNKNOWN_ID) and global scope (GLOBAL_ID). The
   * unit-scope rights are copied so the mode listener can restore them after "GL" swaps in the
   * global ones.
   */
  protected void checkPrivileges() throws Exception {
    // One message holder is shared by all eight checks. Only the boolean results are kept.
    VariantHolder message = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "CATEGORY_STOCK_LIMIT_VIEW",
        Global.UNKNOWN_ID, message);
    canInsert = SysUserPaHelper.validate(null, "CATEGORY_STOCK_LIMIT_ADD",
        Global.UNKNOWN_ID, message);
    canModify = SysUserPaHelper.validate(null, "CATEGORY_STOCK_LIMIT_MODIFY",
        Global.UNKNOWN_ID, message);
    canDelete = SysUserPaHelper.validate(null, "CATEGORY_STOCK_LIMIT_DELETE",
        Global.UNKNOWN_ID, message);

    globalCanView = SysUserPaHelper.validate(null, "CATEGORY_STOCK_LIMIT_VIEW",
        Global.GLOBAL_ID, message);
    globalCanInsert = SysUserPaHelper.validate(null, "CATEGORY_STOCK_LIMIT_ADD",
        Global.GLOBAL_ID, message);
    globalCanModify = SysUserPaHelper.validate(null,
        "CATEGORY_STOCK_LIMIT_MODIFY", Global.GLOBAL_ID, message);
    globalCanDelete = SysUserPaHelper.validate(null,
        "CATEGORY_STOCK_LIMIT_DELETE", Global.GLOBAL_ID, message);

    savedCanInsert = canInsert;
    savedCanModify = canModify;
    savedCanDelete = canDelete;
  }

  /**
   * Unpacks the array built by prepareData(); every index here must match the slot filled there.
   */
  protected void prepared(Object parameter) throws Exception {
    // The array and its slot order come from prepareData(), which the base class runs before this
    // method.
    Object[] result = (Object[]) parameter;

    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) result[0]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet) result[1]);
    DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) result[2]);

    // The scope list comes from the STK_LMT_SCP code type. Each item's code is what listEntity()
    // and flushEntity() send to the server.
    RecordSet modeRSet = (RecordSet) result[3];
    Vector<CodeValue> modeItems = new Vector<CodeValue>();
    // The selected item starts as an empty code; it becomes "LU" only when the scope list holds
    // that code. The selection is a separate CodeValue, not one of the list items.
    CodeValue defaultMode = new CodeValue("", "");
    for (int i = 0; i < modeRSet.recordCount(); i++) {
      if (modeRSet.getRecord(i).getField("CODE").getString().equals("LU")) {
        defaultMode.code = modeRSet.getRecord(i).getField("CODE").getString();
        defaultMode.value = modeRSet.getRecord(i).getField("DESCRIPTION").getString();
      }
      // The "GL" scope is offered only when the user may view globally; every other scope is
      // always listed.
      if(!modeRSet.getRecord(i).getField("CODE").getString().equals("GL") || globalCanView){
        modeItems.add(new CodeValue(modeRSet.getRecord(i).getField("CODE")
          .getString(), modeRSet.getRecord(i).getField("DESCRIPTION")
          .getString()));
      }
    }
    modeComboBox.setModel(new DefaultComboBoxModel<CodeValue>(modeItems));
    // Every reader of the selected item casts it to CodeValue, so the model must only ever hold
    // CodeValue objects. If the list has no "LU", the empty code stays selected and is sent to the
    // server as the scope.
    modeComboBox.getModel().setSelectedItem(defaultMode);

    DataSetHelper.loadFromRecordSet(brandSet, (RecordSet) result[4]);
    DataSetHelper.loadFromRecordSet(categorySet, (RecordSet) result[5]);
    
    Vector<CodeValue> unitHierItems = new Vector<CodeValue>();
    // The leading empty entry stands for no hierarchy chosen. Leaving scope "LU" resets to index
    // 0, and the unit-number lookup rejects this empty code.
    unitHierItems.add(new CodeValue("", ""));
    // Hierarchy items follow the empty entry in record order, using UNIT_HIER_ID as the code and
    // UNIT_HIER_NAME as the shown text.
    for (int i = 0; i < ((RecordSet) result[9]).recordCount(); i++) {
    	unitHierItems.add(new CodeValue(((RecordSet) result[9]).getRecord(i)
    			.getField("UNIT_HIER_ID").getString(), ((RecordSet) result[9])
    			.getRecord(i).getField("UNIT_HIER_NAME").getString()));
    }
    unitHierComboBox.setModel(new DefaultComboBoxModel<CodeValue>(unitHierItems));

    // Header grouping for spec columns comes from SpecHelper and is keyed by each row's
    // SPEC_GRP_ID.
    listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The "#S" suffix is passed to TdDataSet as written; these three limits are the values spread
    // across the SPEC_NUM key.
    expandedDataSet.setValueColumns(new String[] {
    		"MAX_STK=#S", "MIN_STK=#S", "BEST_STK=#S"});
    expandedDataSet.setEnabledValueColumns(new String[] {
    		"MAX_STK", "MIN_STK", "BEST_STK"});
    // The spec numbers, captions and default spec fetched in slots 6 to 8 are set here, before
    // spreading can be switched on.
    expandedDataSet.setExpandedKeyValues((ArrayList) result[6]);
    expandedDataSet.setExpandedKeyCaptions((HashMap) result[7]);
    expandedDataSet.setExpandedKeyName("SPEC_NUM");
    expandedDataSet.setDefaultExpandedKeyValue((Variant) result[8]);

    // All three flags start false, so a limit column is shown only when the parameter names it.
    boolean isMaxStockLimitVisible = false;
    boolean isMinStockLimitVisible = false;
    boolean isBestStockLimitVisible = false;
    
    // The parameter is a ';'-separated list of column names. For example "MAX_STK;BEST_STK" shows
    // those two limits and hides MIN_STK. A null or blank value hides all three, and names must
    // match exactly.
    String efficientStockLimitFieldsStr = SysParameterHelper.getValue("EFFICIENT_STOCK_LIMIT_FIELDS");
    if(efficientStockLimitFieldsStr != null && efficientStockLimitFieldsStr.trim().length() > 0){
      String[] efficientStockLimitFields = efficientStockLimitFieldsStr.split(";");
      for(int i=0; i< efficientStockLimitFields.length; i++){
        if(efficientStockLimitFields[i].equals("MAX_STK")){
          isMaxStockLimitVisible = true;
        }
        if(efficientStockLimitFields[i].equals("MIN_STK")){
          isMinStockLimitVisible = true;
        }
        if(efficientStockLimitFields[i].equals("BEST_STK")){
          isBestStockLimitVisible = true;
        }
      }
    }
    if(isMaxStockLimitVisible){
      dataSet.getColumn("MAX_STK").setVisible(1);
    }else {
      dataSet.getColumn("MAX_STK").setVisible(0);
    }
    if(isMinStockLimitVisible){
      dataSet.getColumn("MIN_STK").setVisible(1);
    }else {
      dataSet.getColumn("MIN_STK").setVisible(0);
    }
    if(isBestStockLimitVisible){
      dataSet.getColumn("BEST_STK").setVisible(1);
    }else {
      dataSet.getColumn("BEST_STK").setVisible(0);
    }
  }

  protected Object prepareData() throws Exception {

    // entityClass and keyColumns are set before any data is loaded, for the base class's use. The
    // three key columns match the three required checks in validateData().
    entityClass = CategoryStockLimit.class;
    keyColumns = new String[] {
        "UNIT_ID", "CAT_ID", "PROD_ID"};

    // Slot order is a contract with prepared(): 0 color, 1 spec, 2 edition, 3 scope modes, 4
    // brand, 5 category codes, 6 to 8 spec expansion data, 9 unit hierarchies.
    Object[] result = new Object[10];
    // Each helper call is a separate fetch. An exception from any of them aborts the whole
    // preparation.
    result[0] = ColorHelper.getRecordSet();
    result[1] = SpecHelper.getRecordSet();
    result[2] = SysCodeHelper.getRecordSet("EDITION");
    result[3] = SysCodeHelper.getRecordSet("STK_LMT_SCP");
    result[4] = BrandHelper.getRecordSet();
    
    String categoryField = SysParameterHelper.getValue("CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL");
    if(categoryField.indexOf(':') >= 0){
      // Only the text after the first ':' is kept, for example "SHOP:SALES_LVL" becomes
      // "SALES_LVL", the field the waiters read. A value with no ':' is kept whole.
      categoryField = categoryField.substring(categoryField.indexOf(':')+1);
    }
    // categorySet is filled from this code type, so CAT_ID holds codes of that type.
    result[5] = SysCodeHelper.getRecordSet(categoryField);
    // The filter panel sees the same code type that filled categorySet, so the CAT_ID filter lists
    // the same choices as the CAT_NAME pick list.
    dataSetFilterPanel.getVariables().put("CAT_ID", categoryField);
    
    result[6] = SpecHelper.getSpecValues();
    result[7] = SpecHelper.getSpecCaptions();
    result[8] = SpecHelper.getDefaultSpecNumber();
    // Slot 9 feeds the unit-hierarchy combo, whose chosen id the unit-number lookup needs.
    result[9] = SysUnitHierarchyHelper.getJoinedRecordSet();

    return result;
  }

  /**
   * Checks run in the order unit, category, product, and the first missing one is reported. Each
   * exception names the visible column the user edits rather than the hidden id column.
   */
  @Override
  protected void validateData(ReadWriteRow row, ReadRow prevRow)
      throws Exception {

    // The unit is required only in scope "LU", since other scopes hide the unit columns. The check
    // assumes UNIT_ID reads back as an empty BigDecimal string, not null, when unset.
    if (((CodeValue) modeComboBox.getSelectedItem()).code.equals("LU") && row
        .getBigDecimal("UNIT_ID").toString().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("UNIT_NUM"), listTable);
    }
    if (row.getString("CAT_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CAT_NAME"), listTable);
    }
    if (row.getBigDecimal("PROD_ID").toString().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PROD_CODE"), listTable);
    }
  }

  /**
   * Returning true lets the base class hand changes to flushEntity().
   */
  protected boolean isEntityFlushable() {
    return true;
  }

  protected Object flushEntity(Object data) throws Exception {
    // The current scope code goes to the server with each flush and list, so changing scope must
    // empty the data set first, as ModeComboItemListener does.
    String mode = ((CodeValue) modeComboBox.getSelectedItem()).code.toString();
    VariantHolder flushed = new VariantHolder();
    VariantHolder errorCode = new VariantHolder();
    // A new stub is made for each call. A false result means the server rejected the flush, and
    // its error code becomes the RemoteException message.
    if (!new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(CategoryStockLimit.class).flush(mode, data, flushed,
        errorCode)) {
      throw new RemoteException((String) errorCode.value);
    }
    return flushed.value;
  }

  /**
   * Fetches the list rows for the current scope and the base class's criteria.
   */
  protected Object listEntity(Object criteria) throws Exception {
    String mode = ((CodeValue) modeComboBox.getSelectedItem()).code.toString();
    VariantHolder listed = new VariantHolder();
    // The holder starts with an empty TransientRecordSet for the server call to fill. That set is
    // returned as the list result.
    listed.value = new TransientRecordSet();
    VariantHolder errorCode = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(CategoryStockLimit.class).list(mode, criteria, listed,
        errorCode)) {
      throw new RemoteException((String) errorCode.value);
    }
    return listed.value;
  }
  
  /**
   * A chosen color is kept in selectedColorRecord so the COLOR_ID change listener can fill the
   * product class from it without a server lookup. Without a product class any color may be
   * picked; with one, only that class's colors are offered.
   */
  private class DataSetColorCodeColumnCustomEditListener implements
  ColumnCustomEditListener {

    /**
     * Returns the color code to put in COLOR_CODE, or null when the dialog is cancelled so the
     * column is left as it was.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet customRSet = null;
      if (dataSet.isNull("PROD_CLS_ID")) {
        customRSet = ProductColorSelectDialog.select(CategoryStockLimitFrame.this,
          null, false, false);
      }
      else {
        customRSet = ColorInProductSelectDialog.select(
            CategoryStockLimitFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (customRSet != null) {
        // Only the first selected record is used.
        selectedColorRecord = customRSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(selectedColorRecord.getField("COLOR_CODE").getString());
        return value;
      }
      else {
        return null;
      }
    }
  }
  
  /**
   * Checks and completes a new COLOR_ID. It uses selectedColorRecord from the color dialog when
   * present; otherwise it asks the server whether the color belongs to the row's product class.
   */
  private class DataSetColorIdColumnChangeListener extends
  ColumnChangeAdapter {

public void validate(DataSet dataSet, Column column, Variant value)
    throws RemoteException {
  // Runs only when no product or product-class pick is driving this change. A typed color, with no
  // dialog pick, needs a product class and is checked on the server.
  if (selectedProductRecord == null && selectedProdClsRecord == null && !value.isNull()) {
    if (selectedColorRecord == null) {
      if (dataSet.isNull("PROD_CLS_ID")) {
        throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
      }
      VariantHolder errorCode = new VariantHolder();
      // The pair (class id, new color id) is checked. A false result stops the edit with the
      // server's message.
      if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()},
          null, errorCode))
        throw new RuntimeException((String) errorCode.value);        
    }
    // The record is cleared in finally so it is never reused for a later edit, even when filling
    // fails. When selectedColorRecord is null here and PROD_CLS_ID is also null, the method has
    // already thrown above.
    try {
      // A class already on the row is kept. For example, picking a color from
      // ColorInProductSelectDialog for class 12 leaves class 12 untouched, while a free pick on an
      // empty row takes its class from the color record.
      if(dataSet.isNull("PROD_CLS_ID")){
        dataSet.setBigDecimal("PROD_CLS_ID", selectedColorRecord
          .getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_CLS_CODE", selectedColorRecord
            .getField("PROD_CLS_CODE").getString());
        dataSet.setString("PROD_NAME", selectedColorRecord.getField(
            "PROD_NAME").getString());
        dataSet.setString("SPEC_GRP_ID", selectedColorRecord.getField(
            "SPEC_GRP_ID").getString());
      }
    }
    finally {
      selectedColorRecord = null;
    }
  }
}
}
  
  /**
   * Resolves a typed or picked product-class code into class id, name and spec group, and fills
   * color and edition when the class fixes them.
   */
  private class DataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // Does nothing while a product or color pick is filling this column, so those fills do not
      // start a product-class lookup.
      if (selectedProductRecord == null && selectedColorRecord == null) {
        String productClassCode = value.getString();
        // Clearing the code clears only the three class columns. Color and edition values already
        // on the row are left as they are.
        if (productClassCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
        }
        else {
          // A dialog pick already stored in selectedProdClsRecord with the same code skips the
          // server lookup. Otherwise the typed code is resolved, and the value is rewritten to the
          // canonical code.
          if (selectedProdClsRecord == null
              || !selectedProdClsRecord.getField("PROD_CLS_CODE").getString()
                  .equals(productClassCode)) {
            // Only the first slot of the two-element result array is prepared, and only its first
            // record is read.
            VariantHolder result = new VariantHolder();
            TransientRecordSet[] resultSets = new TransientRecordSet[2];
            resultSets[0] = new TransientRecordSet();
            result.value = resultSets;
            VariantHolder errorCode = new VariantHolder();
            if (!ProductClassHelper.get(productClassCode, true,
                CategoryStockLimitFrame.this, result, errorCode)) {
              throw new Exception((String) errorCode.value);
            }
            selectedProdClsRecord = ((RecordSet[]) result.value)[0].getRecord(0);
            value.setString(selectedProdClsRecord.getField("PROD_CLS_CODE")
                .getString());
          }
          dataSet.setBigDecimal("PROD_CLS_ID", selectedProdClsRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_NAME", selectedProdClsRecord.getField(
              "PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", selectedProdClsRecord.getField(
              "SPEC_GRP_ID").getString());

          BigDecimal colorId = null;
          // Color and edition are filled in only when the class has a single fixed value.
          // Multi-valued classes leave those columns for the user to choose.
          if (!BoolStr.getBoolean(selectedProdClsRecord.getField("MULTI_COLOR").getString())&&!selectedProdClsRecord.getField("COLOR_ID").isNull()) {
            colorId = selectedProdClsRecord.getField("COLOR_ID").getNumber();
          }

          String edition = null;
          if (!BoolStr.getBoolean(selectedProdClsRecord.getField("MULTI_EDITION").getString())&&!selectedProdClsRecord.getField("EDITION").isNull()) {
            edition = selectedProdClsRecord.getField("EDITION").getString();
          }

          // Columns are written only when the class gives a value, so a multi-color class keeps
          // whatever COLOR_ID the row had. selectedProdClsRecord is still set while COLOR_ID is
          // written, which is the condition that makes the color listener skip its checks.
          if (colorId != null)
            dataSet.setBigDecimal("COLOR_ID", colorId);

          if (edition != null)
            dataSet.setString("EDITION", edition);
          // Cleared on success only. A failed lookup throws before this point, so the stale record
          // stays until the next pick overwrites it.
          selectedProdClsRecord = null;
        }
      }
    }
  }

  /**
   * Opens the product-class dialog and hands the first pick to the PROD_CLS_CODE change listener
   * through selectedProdClsRecord. Null is returned on cancel.
   */
  private class DataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet customRSet = null;
      if ((customRSet = ProductClassSelectDialog.select(
          CategoryStockLimitFrame.this, null, false, false)) != null) {
        selectedProdClsRecord = customRSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(selectedProdClsRecord.getField("PROD_CLS_CODE").getString());
        return value;
      }
      else {
        return null;
      }
    }
  }
  
  /**
   * Keeps MIN_STK, BEST_STK and MAX_STK ordered as each one is entered, comparing the new value
   * with the other two as they stand on the row.
   */
  private class DataSetQtyColumnChangeListener extends ColumnChangeAdapter{

    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception, DataSetException {
      // Zero means no limit, so a zero entry skips the checks, and a zero on another limit column
      // also skips the comparison against it. The order enforced is MIN ≤ BEST ≤ MAX. For example
      // MIN 5, BEST 0, MAX 3 rejects MIN only against MAX.
      if(value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
        return;
      
      // MIN is tested against BEST first, then MAX. For example, MIN 8 with BEST 6 and MAX 5
      // reports the BEST conflict only.
      if(column.getColumnName().equals("MIN_STK")){
        BigDecimal maxHqty = dataSet.getBigDecimal("MAX_STK");
        BigDecimal bestHqty = dataSet.getBigDecimal("BEST_STK");
        
        if(bestHqty.compareTo(BigDecimal.ZERO) != 0 && value.getBigDecimal().compareTo(bestHqty) > 0){
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              new String[] {DataModel.getDefault().getCaption("CAT_STK_LMT.MIN_STK"),DataModel.getDefault().getCaption("CAT_STK_LMT.BEST_STK")}));
        }
        
        if(maxHqty.compareTo(BigDecimal.ZERO) != 0 && value.getBigDecimal().compareTo(maxHqty) > 0){
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              new String[] {DataModel.getDefault().getCaption("CAT_STK_LMT.MIN_STK"),DataModel.getDefault().getCaption("CAT_STK_LMT.MAX_STK")}));
        }
          
      }else if(column.getColumnName().equals("BEST_STK")){
        // A new BEST must be at least MIN and at most MAX, skipping any limit that is zero. For
        // example, BEST 3 with MIN 4 fails the MIN check.
        BigDecimal maxHqty = dataSet.getBigDecimal("MAX_STK");
        BigDecimal minHqty = dataSet.getBigDecimal("MIN_STK");
        
        if( minHqty.compareTo(BigDecimal.ZERO) != 0 && value.getBigDecimal().compareTo(minHqty) < 0){
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new String[] {DataModel.getDefault().getCaption("CAT_STK_LMT.BEST_STK"),DataModel.getDefault().getCaption("CAT_STK_LMT.MIN_STK")}));
        }
        
        if(maxHqty.compareTo(BigDecimal.ZERO) != 0 && value.getBigDecimal().compareTo(maxHqty) > 0){
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              new String[] {DataModel.getDefault().getCaption("CAT_STK_LMT.BEST_STK"),DataModel.getDefault().getCaption("CAT_STK_LMT.MAX_STK")}));
        }
      }else if(column.getColumnName().equals("MAX_STK")){
        // A new MAX must be at least BEST and at least MIN, skipping zeros. For example, MAX 10
        // with BEST 12 and MIN 2 fails against BEST.
        BigDecimal bestHqty = dataSet.getBigDecimal("BEST_STK");
        BigDecimal minHqty = dataSet.getBigDecimal("MIN_STK");
        
        if( bestHqty.compareTo(BigDecimal.ZERO) != 0 && value.getBigDecimal().compareTo(bestHqty) < 0){
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new String[] {DataModel.getDefault().getCaption("CAT_STK_LMT.MAX_STK"),DataModel.getDefault().getCaption("CAT_STK_LMT.BEST_STK")}));
        }
        
        if(minHqty.compareTo(BigDecimal.ZERO) != 0 && value.getBigDecimal().compareTo(minHqty) < 0){
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new String[] {DataModel.getDefault().getCaption("CAT_STK_LMT.MAX_STK"),DataModel.getDefault().getCaption("CAT_STK_LMT.MIN_STK")}));
        }
      }    
    }   
  }

  /**
   * Resolves a unit number into UNIT_ID and UNIT_NAME, either from the unit dialog's record or by
   * a server lookup within the chosen hierarchy.
   */
  private class DataSetUnitNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // An emptied unit number clears the unit id and name together, so no stale unit remains.
      if (value.getString().length() == 0) {
        // The Variant itself is set to assigned null, so the stored UNIT_NUM becomes null rather
        // than an empty string.
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("UNIT_NAME");
      }
      else {
        // A dialog pick with the same number skips the lookup. A typed number needs a unit
        // hierarchy and is looked up only among "VE" units of the current owner.
        if (selectedUnitRecord == null
            || !selectedUnitRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          // Outside scope "LU" the hierarchy combo is reset to its empty first entry, so a typed
          // unit there fails this check.
          String unitHierarchyId = ((CodeValue) unitHierComboBox
              .getSelectedItem()).code.toString();
          if(unitHierarchyId.trim().equals("") || unitHierarchyId.trim().length() == 0){
            throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                new String[] {DataModel.getDefault().getCaption("SYS_UNIT_HIER")}));
          }

          // The lookup is limited to the current owner from the consumer environment and to unit
          // type "VE". Its first result record is used.
          SysUnitHierarchy distSteward = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                SysUnitHierarchy.class);
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          
          try {
            if (!distSteward.getNode(unitHierarchyId, (BigDecimal) Consumer
                .getDefaultConsumer().getEnv("OWNER_ID"), value.getString(), 
                new String[] {"VE"}, result, errorCode)) {
                throw new Exception((String) errorCode.value);
              }
            selectedUnitRecord = ((RecordSet) result.value).getRecord(0);
          }
          catch (Exception ex) {
            throw new DataAwareException(
                1004, ex.getMessage(),
                column);
          }
        }

        // The ids come from the dialog record when the numbers matched, otherwise from the server
        // record just fetched.
        dataSet.setBigDecimal("UNIT_ID", selectedUnitRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("UNIT_NAME", selectedUnitRecord.getField("UNIT_NAME")
            .getString());

        // Clears the dialog pick after use so a later typed value is looked up on the server
        // again.
        selectedUnitRecord = null;
      }
    }
  }

  private class DataSetUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Returns the chosen unit number, an empty string for an empty pick, or null on cancel. Unit
     * types are limited to "VE" and the owner to the consumer's OWNER_ID.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedCustRSet = null;
      if ((selectedCustRSet = SysHierarchyUnitSelectDialog.select(
          CategoryStockLimitFrame.this, (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"),
          null, new String[] {"VE"}, 
          new String[] {"VE"}, false)) != null) {
        Variant value = new Variant(Variant.STRING);
        // A dialog that returns an empty selection gives an empty string, which the change
        // listener treats as clearing the unit.
        if (selectedCustRSet.recordCount() > 0) {
            selectedUnitRecord = selectedCustRSet.getRecord(0);
            value.setString(selectedUnitRecord.getField("UNIT_NUM").getString());
        }else{
          value.setString("");
        }

        return value;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Resolves a product code, typed or from the product dialog, and copies all of that product's
   * attributes onto the row.
   */
  private class DataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception, DataSetException {
      // Clearing the product empties the seven product-derived columns. Unit, category and the
      // limits keep their values.
      if (value.getString().length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("BRAND_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else {
        // A dialog pick with the same code skips the lookup. Otherwise the typed code is resolved,
        // and the value is rewritten to the canonical code.
        if (selectedProductRecord == null
            || !selectedProductRecord.getField("PROD_CODE").getString().equals(
                value.getString())) {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          // The typed code is looked up by number. A false result stops the edit with the server's
          // message, and the row is left unchanged.
          if (!ProductHelper.getByNumber(value.getString(), true,
              CategoryStockLimitFrame.this, result, errorCode)) {
            throw new Exception((String) errorCode.value);
          }
          selectedProductRecord = ((RecordSet) result.value).getRecord(0);
          value.setString(selectedProductRecord.getField("PROD_CODE").getString());
        }

        // All product attributes are copied from the one record, and the record is cleared in
        // finally so it never leaks into the next edit.
        try {
          dataSet.setBigDecimal("PROD_ID", selectedProductRecord.getField(
              "PROD_ID").getNumber());
          // If these writes run the PROD_CLS_CODE and COLOR_ID change listeners, those listeners
          // find selectedProductRecord still set and skip their own lookups. This is why the
          // record is cleared only after every column is copied.
          dataSet.setString("PROD_CLS_CODE",selectedProductRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",selectedProductRecord.getField("PROD_NAME").getString());
          dataSet.setString("BRAND_ID",selectedProductRecord.getField("BRAND_ID").getString());
          dataSet.setBigDecimal("COLOR_ID",selectedProductRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",selectedProductRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",selectedProductRecord.getField("EDITION").getString());
        }
        finally {
          selectedProductRecord = null;
        }
      }
    }
  }

  /**
   * Opens the product dialog and stores the first pick so the PROD_CODE listener can use it
   * without a server call. Null is returned on cancel.
   */
  private class DataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet customRSet = null;
      if ((customRSet = ProductSelectDialog.select(
          CategoryStockLimitFrame.this, null, false, false)) != null) {
        selectedProductRecord = customRSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(selectedProductRecord.getField("PROD_CODE").getString());
        return value;
      }
      else {
        return null;
      }
    }
  }
  
  /**
   * Resets the list whenever the scope changes, because rows, visible columns, rights, filter
   * schema and spread keys all depend on the scope.
   */
  private class ModeComboItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // A selection change also sends a DESELECTED event for the old item. Ignoring it makes the
      // reset run once per change.
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      // The table and the spread view are detached before emptying so neither reacts to the
      // cleared rows. setModified(false) drops pending edits, which belong to the old scope.
      listTable.setDataSet(null);
      expandedDataSet.setDataSet(null);
      dataSet.empty();
      setModified(false);

      String mode = ((CodeValue) modeComboBox.getSelectedItem()).code.toString();
      // Scope "LU" is the only one with visible unit columns, an enabled hierarchy combo and the
      // "LOWER" filter schema.
      if (mode.equals("LU")) {
        dataSet.getColumn("UNIT_NUM").setVisible(1);
        dataSet.getColumn("UNIT_NAME").setVisible(1);
        dataSetFilterPanel.setSchema("LOWER");
        unitHierComboBox.setEnabled(true);
        
        // Key columns define the spread grouping. The unit key is present only in "LU", where unit
        // columns are visible; the key list must match the visible key columns.
        expandedDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
            "UNIT_NUM:*=UNIT_NAME",
            "CAT_NAME:*=CAT_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
        
        // Rights are restored from the copies kept in checkPrivileges(). Only "GL" uses the global
        // rights, so scope changes never build on rights already swapped.
        canInsert = savedCanInsert;
        canModify = savedCanModify;
        canDelete = savedCanDelete;
      }
      else {
        dataSet.getColumn("UNIT_NUM").setVisible(0);
        dataSet.getColumn("UNIT_NAME").setVisible(0);
        dataSetFilterPanel.setSchema("NORMAL");
        unitHierComboBox.setEnabled(false);
        // Resetting to index 0 selects the empty hierarchy entry, so no hierarchy from "LU" is
        // carried into the other scopes.
        unitHierComboBox.setSelectedIndex(0);
        
        expandedDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
            "CAT_NAME:*=CAT_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
        
        // For example, switching from "GL" to another non-LU scope restores the unit-scope rights,
        // so "GL" rights never persist beyond that scope.
        if(mode.equals("GL")){
          canInsert = globalCanInsert;
          canModify = globalCanModify;
          canDelete = globalCanDelete;  
        }else{
          canInsert = savedCanInsert;
          canModify = savedCanModify;
          canDelete = savedCanDelete;
        }        
      }

      // Sort items are reloaded because the columns that are visible change with the scope.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      
      // This also reattaches listTable, which was detached above, to either the spread view or the
      // flat data set.
      reloadForSpread(spreadCheckBox.isSelected());
      
      listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    }
  }
  
  /**
   * Toggling the check box switches views at once, keeping the current scope's key columns.
   */
  private class SpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      reloadForSpread(spreadCheckBox.isSelected());
    }
    
  }
  
  /**
   * Runs when a key row is entered in the spread view, turning the class, color, spec number and
   * edition keys into the product code of the underlying row.
   */
  private class TdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    public void validate(TdDataSet tdDataSet, ReadWriteRow newTdKeysRow) {
      // check and get product
      if (newTdKeysRow.getString("PROD_CLS_CODE").length() != 0 
          && newTdKeysRow.getString("SPEC_NUM").length() != 0) {
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet();
        VariantHolder errorCode = new VariantHolder();
        // Only the class code and spec number must be filled. Color and edition are passed even
        // when empty, and the spec number gets the "#" prefix as written.
        Object[] keyValues = new Object[] {
            newTdKeysRow.getString("PROD_CLS_CODE"),
            newTdKeysRow.getString("COLOR_CODE"),
            "#" + newTdKeysRow.getString("SPEC_NUM"),
            newTdKeysRow.getString("EDITION")};
        try {
          if (!ProductHelper.getByNumber(keyValues, false,
              null, result, errorCode)) {
            throw new Exception((String) errorCode.value);
          }
          // The record is kept in selectedProductRecord, where the PROD_CODE change listener
          // checks for a matching code before going to the server.
          selectedProductRecord = ((RecordSet) result.value).getRecord(0);
          tdDataSet.getDataSet().setString("PROD_CODE", selectedProductRecord.getField(
          "PROD_CODE").getString());
        }
        catch (Exception ex) {
          // Any failure, including a rejected lookup, surfaces as a DataSetException carrying the
          // original message.
          throw new DataSetException(ex.getMessage());
        }
        
        
      } else {
        // Without both class code and spec number the underlying row gets no product code.
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }      
    }   
  }
  
  /**
   * Spread view over dataSet. It is created in initComponents(), configured in prepared(), given
   * key columns per scope, and attached in reloadForSpread().
   */
  private TdDataSet expandedDataSet;
  /**
   * Pick-list sources for the color, spec, edition, category and brand columns, filled once in
   * prepared().
   */
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  private StorageDataSet editionSet;
  private StorageDataSet categorySet;
  private StorageDataSet brandSet;
  private JLabel scopeLabel;
  /**
   * Holds CodeValue scope items. Its selected code drives column visibility, rights and every
   * server list and flush.
   */
  private JComboBox modeComboBox;
  private JPanel bottomPanel;
  private JLabel unitHierLabel;
  /**
   * Holds CodeValue hierarchy items, the first one empty. It is enabled only in scope "LU", and
   * the unit-number lookup reads its code.
   */
  private JComboBox unitHierComboBox;
  private JCheckBox spreadCheckBox;
  /**
   * Each of these four records is set by a selection dialog or lookup and cleared by the listener
   * that uses it. While one is set, the other listeners treat their column change as a fill, not a
   * user edit.
   */
  private Record selectedUnitRecord = null;
  private Record selectedProductRecord = null;
  private Record selectedColorRecord = null;
  private Record selectedProdClsRecord = null;
  /**
   * Rights checked at global scope. globalCanView decides whether "GL" is offered, and the others
   * replace the active rights while "GL" is selected.
   */
  private boolean globalCanView = false;
  private boolean globalCanInsert = false;
  private boolean globalCanModify = false;
  private boolean globalCanDelete = false;
  /**
   * Copies of the unit-scope rights taken in checkPrivileges(), restored whenever the scope is not
   * "GL".
   */
  private boolean savedCanInsert = false;
  private boolean savedCanModify = false;
  private boolean savedCanDelete = false;
}
