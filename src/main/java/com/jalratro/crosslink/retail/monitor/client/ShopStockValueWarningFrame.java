/*
 * Builds a read-only list window of shop stock-value warnings, filtered by warning type, an
 * optional unit hierarchy and a shop-number condition picked from a dialog. prepareData fetches
 * the code lists and two system parameters, and prepared then uses them to fill the combos, parse
 * the parameter that maps the five SHOP_PROP_x/PROD_PROP_x columns to real fields, and rebuild the
 * dataset's columns. applyProperty edits the shared columns list in place, inserting a description
 * or category-name column after each mapped field, so it must run before the list is handed to
 * dataSet. listEntity later reads the combo selections and calls the remote ShopStockValueWarning
 * bean.
 */
package com.jalratro.crosslink.retail.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.retail.monitor.intf.ShopStockValueWarning;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ShopStockValueWarningFrame extends SingleDataSetFrame {
  private JPanel bottomPanel;
  private JLabel warnTypeLabel;
  private JComboBox warnTypeCombo;
  private JLabel unitHierLabel;
  private JComboBox unitHierCombo;
  
  /**
   * Holds the product category record set that prepared loads; it is the pick-list source for
   * every category-name column that applyProperty adds.
   */
  private StorageDataSet shopDataSet;
  
  /**
   * Raw value of SHOP_STOCK_VALUE_CONTROL_FIELDS, a ';'-separated list of KEY=property pairs, set
   * in prepareData and parsed in prepared.
   */
  private String controlFields;
  /**
   * Set in prepareData; decides whether the unit hierarchy controls are shown and whether
   * listEntity sends the chosen hierarchy or an empty string.
   */
  private Boolean controlEnabled;
  /**
   * Dataset columns in display order; buildLayout adds the base set, applyProperty inserts lookup
   * columns into it, and prepared installs the final list on dataSet.
   */
  private ArrayList<Column> columns = new ArrayList<Column>();
  /**
   * Maps each recognised column key (upper case, e.g. PROD_PROP_1) to the property text configured
   * for it; keys missing here have their column hidden in showStatus.
   */
  private HashMap<String, String> propertyMap = new HashMap<String, String>();
  /**
   * Property name to {source, code type, key column, display column}; "SYS_CODE" entries look up a
   * system code list, while category entries use their own property name as the first element.
   */
  private HashMap<String, String[]> lookupConfigs = new HashMap<String, String[]>();
  
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle(ShopStockValueWarningFrame.class.getPackage()
        .getName() + ".Res");
  
  @Override
  protected void prepareConditions() {
    // Only the SHOP_NUM condition gets this picker; it lets the user choose shop units instead of
    // typing numbers.
    ConditionItemsHelper.bindPicker(this.conditionItems,
        new String[]{"SHOP_NUM"}, new ConditionValuePickable() {
      @Override
      public boolean pick(ConditionItem systemConditionItem,
          VariantHolder<Object> value) {
        Object result = null;
        RecordSet rs;
        
        if (systemConditionItem.name.equals("SHOP_NUM")) {
          // Offers units of the current owner from the session environment, restricted by the "SH"
          // argument, allowing several rows to be selected.
          rs = SysOwnerUnitSelectDialog.select(ShopStockValueWarningFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "SH", null, true, true);
          
          if (rs != null) {
            // Several selected units become a String[] of UNIT_NUM values, e.g. three shops give a
            // three-element array; a single row yields a plain String.
            if (rs.recordCount() >1) {
              result = new String[rs.recordCount()];
              
              for (int i = 0; i < rs.recordCount(); ++i) {
                ((String[]) result)[i] =
                    rs.getRecord(i).getField("UNIT_NUM").getString();
              }
            } else {
              result = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        
        // When the dialog returns nothing, value is left as it was and false tells the caller no
        // pick happened.
        if (result != null) {
          value.value = result;
        }
        
        return result != null;
      }
    });
  }

  @Override
  protected Object prepareData() throws Exception {
    // Slots 0 to 2 carry the record sets that prepared reads by the same index; prepared relies on
    // this order.
    Object[] data = new Object[4];
    
    data[0] = SysCodeHelper.getRecordSet("STK_WARN_TYPE");
    data[1] = SysUnitHierarchyHelper.getJoinedRecordSet();
    data[2] = ProductCategoryHelper.getRecordSet();
    // Both parameters are stored in fields rather than in the array, so prepared must run after
    // this method to see them.
    controlFields = SysParameterHelper.getValue("SHOP_STOCK_VALUE_CONTROL_FIELDS");
    controlEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
    
    return data;
  }

  @Override
  protected void prepared(Object data) throws Exception {
    Object[] result = (Object[]) data;
    RecordSet rs;
    Vector<CodeValue> typeVector;
    
    rs = (RecordSet) result[0];
    typeVector = new Vector<CodeValue>();
    // A blank first entry is the initial selection, so until the user picks a type listEntity
    // sends an empty code.
    typeVector.add(new CodeValue("", ""));
    
    for (int i = 0; i < rs.recordCount(); ++i) {
      typeVector.add(new CodeValue(rs.getRecord(i).getField("CODE")
          .getString(), rs.getRecord(i).getField("DESCRIPTION").getString()));
    }
    
    warnTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(typeVector));
    
    rs = (RecordSet) result[1];
    typeVector = new Vector<CodeValue>();
    // Same blank first entry for the hierarchy combo, giving an empty hierarchy code by default.
    typeVector.add(new CodeValue("", ""));
    
    for (int i = 0; i < rs.recordCount(); ++i) {
      typeVector.add(new CodeValue(rs.getRecord(i).getField("UNIT_HIER_ID")
          .getString(), rs.getRecord(i).getField("UNIT_HIER_NAME")
          .getString()));
    }
    
    unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(typeVector));
    DataSetHelper.loadFromRecordSet(shopDataSet, (RecordSet) result[2]);
    // Both hierarchy controls are hidden when control is disabled; listEntity then ignores the
    // combo's value.
    unitHierLabel.setVisible(this.controlEnabled);
    unitHierCombo.setVisible(this.controlEnabled);
    
    
    // Parses entries such as "SHOP_PROP_1=GENDER;PROD_PROP_1=PROD_CAT_ID@2{Category}". Keys match
    // case-insensitively, entries without '=' or with unknown keys are skipped, and a repeated key
    // keeps its last value. Text after a second '=' in one entry is dropped by split.
    if (controlFields != null && controlFields.length() > 0) {
      String[] items = this.controlFields.split(";");
      
      for (String item : items) {
        String[] tmp = item.split("=");
        if (tmp.length >= 2 && tmp[0].equalsIgnoreCase("SHOP_PROP_1")) {
          propertyMap.put("SHOP_PROP_1", tmp[1]);
        } else if (tmp.length >= 2 && tmp[0].equalsIgnoreCase("SHOP_PROP_2")) {
          propertyMap.put("SHOP_PROP_2", tmp[1]);
        }
        else if (tmp.length >= 2 && tmp[0].equalsIgnoreCase("PROD_PROP_1")) {
          propertyMap.put("PROD_PROP_1", tmp[1]);
        } else if (tmp.length >= 2 && tmp[0].equalsIgnoreCase("PROD_PROP_2")) {
          propertyMap.put("PROD_PROP_2", tmp[1]);
        } else if (tmp.length >= 2 && tmp[0].equalsIgnoreCase("PROD_PROP_3")) {
          propertyMap.put("PROD_PROP_3", tmp[1]);
        }
      }
    }
    
    // Registers the system code list behind each plain property name; several yes/no properties
    // share the BOOLEAN list. A configured property absent from this map only gets a new caption
    // in applyProperty.
    lookupConfigs.put("GENDER",
        new String[]{"SYS_CODE", "GENDER", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SUITE_PROP",
        new String[]{"SYS_CODE", "SUITE_PROP", "CODE", "DESCRIPTION"});
    lookupConfigs.put("MAIN_STYLE",
        new String[]{"SYS_CODE", "MAIN_STYLE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("ASSIS_STYLE",
        new String[]{"SYS_CODE", "ASSIS_STYLE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SUB_STYLE",
        new String[]{"SYS_CODE", "SUB_STYLE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("UOM", new String[]{"SYS_CODE", "UOM", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SEASON",
        new String[]{"SYS_CODE", "SEASON", "CODE", "DESCRIPTION"});
    lookupConfigs.put("MKT_GRD",
        new String[]{"SYS_CODE", "MKT_GRD", "CODE", "DESCRIPTION"});
    lookupConfigs.put("MKT_SORT",
        new String[]{"SYS_CODE", "MKT_SORT", "CODE", "DESCRIPTION"});
    lookupConfigs.put("MKT_TYPE",
        new String[]{"SYS_CODE", "MKT_TYPE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SALES_CHNL",
        new String[]{"SYS_CODE", "SALES_CHNL", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PRC_LVL",
        new String[]{"SYS_CODE", "PRC_LVL", "CODE", "DESCRIPTION"});
    lookupConfigs.put("MFR_BRAND_ID",
        new String[]{"SYS_CODE", "MFR_BRAND_ID", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PROD_STD",
        new String[]{"SYS_CODE", "PROD_STD", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PROD_GRD",
        new String[]{"SYS_CODE", "PROD_GRD", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PROD_STYLE",
        new String[]{"SYS_CODE", "PROD_STYLE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PROD_LINE",
        new String[]{"SYS_CODE", "PROD_LINE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("STORY_LINE",
        new String[]{"SYS_CODE", "STORY_LINE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("IS_SAMPLE",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SHARED",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("UID_ADOPTED",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("STK_GRD",
        new String[]{"SYS_CODE", "STK_GRD", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PCK_TYPE",
        new String[]{"SYS_CODE", "PCK_TYPE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("IS_PGB",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("PROD_STATUS",
        new String[]{"SYS_CODE", "PROD_STATUS", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SHOP_TYPE",
        new String[]{"SYS_CODE", "SHOP_TYPE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("IS_CMS",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SHOP_PROP",
        new String[]{"SYS_CODE", "SHOP_PROP", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SHOP_MODE",
        new String[]{"SYS_CODE", "SHOP_MODE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SHOP_STL_MODE",
        new String[]{"SYS_CODE", "SHOP_STL_MODE", "CODE", "DESCRIPTION"});
    lookupConfigs.put("ACR_LVL",
        new String[]{"SYS_CODE", "ACR_LVL", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SALES_LVL",
        new String[]{"SYS_CODE", "SALES_LVL", "CODE", "DESCRIPTION"});
    lookupConfigs.put("UNIV_RENT_VAL",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("UNIV_SP_FML",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("VIP_ACPT",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("DEP_ACPT",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("CT_DEP",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("CC_ENABLED",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SV_ENABLED",
        new String[]{"SYS_CODE", "BOOLEAN", "CODE", "DESCRIPTION"});
    lookupConfigs.put("SHOP_STATUS",
        new String[]{"SYS_CODE", "SHOP_STATUS", "CODE", "DESCRIPTION"});
    
    // Each mapped key adds its lookup column next to its field; because applyProperty searches
    // columns by name every time, the HashMap's iteration order does not change where columns
    // land.
    for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
      applyProperty(entry.getKey(), entry.getValue());
    }
    
    // The dataset is closed before its columns are replaced and reopened after, so it is built
    // with the edited list.
    dataSet.close();
    dataSet.setColumns(columns.toArray(new Column[0]));
    dataSet.open();
    // Filter settings are stored under a key of the class name with '/' separators, then '#' and
    // the panel name, e.g. com/jalratro/.../ShopStockValueWarningFrame#<panel name>.
    this.dataSetFilterPanel.loadConfig(this.dataSet, this.getClass().getName()
        .replace('.', '/')
        + '#' + this.dataSetFilterPanel.getName());
  }

  @Override
  protected void checkPrivileges() throws Exception {
    // Only viewing is granted, and only when the user passes the SHOP_STOCK_VALUE_WARNING
    // privilege check; insert, modify and delete are always off.
    VariantHolder security = new VariantHolder();
    
    canView = SysUserPaHelper.validate(null, "SHOP_STOCK_VALUE_WARNING", Global.UNKNOWN_ID, security);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }
  
  @Override
  protected void showStatus() {
    // Runs after the base status update so these hidden states are applied last.
    super.showStatus();
    
    // Each of the five configurable columns whose key never reached propertyMap (absent from the
    // parameter or malformed) gets setVisible(0).
    if (propertyMap.get("SHOP_PROP_1") == null) {
      dataSet.getColumn("SHOP_PROP_1").setVisible(0);
    }
    
    if (propertyMap.get("SHOP_PROP_2") == null) {
      dataSet.getColumn("SHOP_PROP_2").setVisible(0);
    }
    
    if (propertyMap.get("PROD_PROP_1") == null) {
      dataSet.getColumn("PROD_PROP_1").setVisible(0);
    }
    
    if (propertyMap.get("PROD_PROP_2") == null) {
      dataSet.getColumn("PROD_PROP_2").setVisible(0);
    }

    if (propertyMap.get("PROD_PROP_3") == null) {
      dataSet.getColumn("PROD_PROP_3").setVisible(0);
    }

  }

  @Override
  protected Object listEntity(Object condition) throws Exception {
    VariantHolder items = new VariantHolder();
    items.value = new TransientRecordSet();
    VariantHolder errorCode = new VariantHolder();
    // A fresh remote stub is created on every listing through the default consumer's session.
    ShopStockValueWarning bean = new RMIProxy(Consumer
        .getDefaultConsumer().getSession())
        .newStub(ShopStockValueWarning.class);
    // Both combos hold CodeValue entries from prepared, so the code of the blank entry is the
    // empty string.
    String unitHiear = ((CodeValue) unitHierCombo.getSelectedItem()).code.toString();
    String type = ((CodeValue) warnTypeCombo.getSelectedItem()).code.toString();
    
    // The hierarchy is replaced by "" when control is disabled, whatever the hidden combo shows. A
    // false result turns the returned error code into a RemoteException.
    if (!bean.list((this.controlEnabled ? unitHiear : ""), type, condition, items, errorCode)) {
      throw new RemoteException((String) errorCode.value);
    }
    
    // items starts as an empty TransientRecordSet, which is what gets returned unless the call
    // replaces it.
    return items.value;
  }
  
  private void applyProperty(String field, String property) throws Exception {
    // Keeps the unparsed text, since property is rewritten below and the caption in braces is read
    // from this copy.
    String oldProperty = property;
    Column data = null;
    // If no column has this name the new column is appended at the end.
    int index = columns.size();
    
    for (int i = 0; i < columns.size(); ++i) {
      if (columns.get(i).getColumnName().equals(field)) {
        data = columns.get(i);
        // the description column is inserted right after the field's column
        index = i + 1;
        
        break;
      }
    }
    
    int catLevel = 0;
    
    // format: PROD_CAT_ID@<level>{<caption>}
    if (property.startsWith("PROD_CAT_ID@")) {
      int tail = property.contains("{") && property.contains("}")
          ? property.indexOf("{")
          : property.length();
      
      catLevel = Integer.parseInt(property.substring(property.indexOf("@")
          + 1, tail));
      
      property = "PROD_CAT_ID_" + catLevel;
      
      // Registers a category lookup named after the level, so the second branch below matches it
      // by comparing with "PROD_CAT_ID_" + catLevel.
      lookupConfigs.put(property, new String[]{property, "PROD_CAT_NAME",
              "PROD_CAT_ID", "PROD_CAT_NAME"});
    } else if (property.equals("PROD_CAT_ID")) {
      lookupConfigs.put(property, new String[]{property, "PROD_CAT_NAME",
              "PROD_CAT_ID", "PROD_CAT_NAME"});
    } else {
      // Any other property is treated as a real shop or product field, and the placeholder column
      // takes that field's caption from the data model, e.g. SHOP.GENDER for field SHOP_PROP_1
      // with property GENDER.
      if (field.startsWith("SHOP_")) {
        data
            .setCaption(DataModel.getDefault().getCaption("SHOP." + property));
      } else if (field.startsWith("PROD_")) {
        data.setCaption(DataModel.getDefault().getCaption("PRODUCT."
            + property));
      }
    }
    
    String[] lookup = lookupConfigs.get(property);
    
    // Properties with no lookup entry keep just the new caption and add no column.
    if (lookup == null) {
      return;
    } else if (lookup[0].equals("SYS_CODE")) {
      // The raw code column is hidden and a description column is inserted; its pick list shows
      // the DESCRIPTION whose CODE matches the field's value, with the code list loaded now.
      data.setVisible(0);
      Column item = new Column();
      item.setModel("SYS_CODE_DESC." + property + "_DESC");
      StorageDataSet ds = new StorageDataSet();
      DataSetHelper.loadFromRecordSet(ds, SysCodeHelper
          .getRecordSet(lookup[1]));
      item.setPickList(new PickListDescriptor(ds, new String[]{lookup[2]},
          new String[]{lookup[3]}, new String[]{field}, lookup[3], true));
      columns.add(index, item);
    } else if (lookup[0].equals("PROD_CAT_ID_" + catLevel)) {
      // Level category: the new PROD_CAT_NAME_<level> column resolves the field's PROD_CAT_ID to
      // PROD_CAT_NAME using the record set loaded into shopDataSet.
      data.setVisible(0);
      Column item = new Column();
      item.setColumnName("PROD_CAT_NAME_" + catLevel);
      // The caption is taken from the braces when both are present; for "PROD_CAT_ID@3" without
      // braces the column keeps its default caption.
      if (oldProperty.contains("{") && oldProperty.contains("}")) {
        item.setCaption(oldProperty.substring(oldProperty.indexOf("{") + 1,
            oldProperty.indexOf("}")));
      }
      item.setDataType(16);
      item.setPickList(new PickListDescriptor(shopDataSet,
          new String[]{lookup[2]}, new String[]{lookup[3]},
          new String[]{field}, lookup[3], true));
      columns.add(index, item);
    } else if (lookup[0].equals("PROD_CAT_ID")) {
      // Unlevelled category: same lookup, but with a fixed column name, the PROD_CAT caption and
      // width 8.
      data.setVisible(0);
      Column item = new Column();
      item.setColumnName("PROD_CAT_NAME");
      item.setCaption(DataModel.getDefault().getCaption("PROD_CAT"));
      item.setWidth(8);
      item.setDataType(16);
      item.setPickList(new PickListDescriptor(shopDataSet,
          new String[]{lookup[2]}, new String[]{lookup[3]},
          new String[]{field}, lookup[3], true));
      columns.add(index, item);
    }
  }

  public ShopStockValueWarningFrame() {
    // pack() below resizes the window to its components' preferred sizes, so these bounds mainly
    // fix its initial position.
    setBounds(0, 0, 730, 660);
    try {
      buildLayout();
    } catch (Exception e) {
      // Layout errors are only printed; the frame is still packed and returned with whatever was
      // built.
      e.printStackTrace();
    }
    pack();
  }
  
  private void buildLayout() throws Exception {
    // Created here so it exists before prepared loads data into it and applyProperty uses it as a
    // pick-list source.
    shopDataSet = new StorageDataSet();
    
    // Base columns in display order: the five property columns sit between shop name and the value
    // columns, so lookup columns inserted after them stay in that area.
    Column shopIdColumn = new Column();
    shopIdColumn.setModel("SHOP.SHOP_ID");
    // The shop id is loaded but not displayed.
    shopIdColumn.setVisible(0);
    Column shopNumColumn = new Column();
    shopNumColumn.setModel("SHOP.SHOP_NUM");
    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");
    Column shopProperty1Column = new Column();
    shopProperty1Column.setModel("SHOP_STK_V_CTRL.SHOP_PROP_1");
    Column shopProperty2Column = new Column();
    shopProperty2Column.setModel("SHOP_STK_V_CTRL.SHOP_PROP_2");
    Column prodProperty1Column = new Column();
    prodProperty1Column.setModel("SHOP_STK_V_CTRL.PROD_PROP_1");
    Column prodProperty2Column = new Column();
    prodProperty2Column.setModel("SHOP_STK_V_CTRL.PROD_PROP_2");
    Column prodProperty3Column = new Column();
    prodProperty3Column.setModel("SHOP_STK_V_CTRL.PROD_PROP_3");
    Column maxValueColumn = new Column();
    maxValueColumn.setModel("SHOP_STK_V_CTRL.MAX_VAL");
    Column minValueColumn = new Column();
    minValueColumn.setModel("SHOP_STK_V_CTRL.MIN_VAL");
    Column bestValueColumn = new Column();
    bestValueColumn.setModel("SHOP_STK_V_CTRL.BEST_VAL");
    Column valueOnHandColumn = new Column();
    valueOnHandColumn.setModel("WAREH_STK.VAL_ON_HAND");
    
    columns.addAll(Arrays.asList(new Column[] {shopIdColumn, shopNumColumn,
        shopNameColumn, shopProperty1Column, shopProperty2Column,
        prodProperty1Column, prodProperty2Column, prodProperty3Column,
        maxValueColumn, minValueColumn, bestValueColumn,
        valueOnHandColumn }));
    
    this.setTitle(resourceBundle.getString("SHOP_STK_V_WARN"));
    
    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    mainToolBar.add(unitHierLabel);
    unitHierCombo = new JComboBox();
    // A 20-character prototype fixes the combo width so long hierarchy names do not resize the
    // toolbar.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
    mainToolBar.add(unitHierCombo);
    // Sizes the table in row heights, e.g. a 16-pixel row gives a preferred size of 560 by 240.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));
    
    GridBagLayout filterModePanelLayout = new GridBagLayout();
    // The outer 5-pixel columns give side margins, and the 5-pixel second row adds space below the
    // type filter.
    filterModePanelLayout.columnWidths = new int[] {5, 0, 0, 5};
    filterModePanelLayout.rowHeights = new int[] {0, 5};
    filterModePanel.setLayout(filterModePanelLayout);
    
    warnTypeLabel = new JLabel();
    filterModePanel.add(warnTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    warnTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.STK_WARN_TYPE_DESC"));
    warnTypeCombo = new JComboBox();
    // The combo has horizontal weight 1.0, so it takes the extra width while the label keeps its
    // own.
    filterModePanel.add(warnTypeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    // The empty bottom panel has vertical weight 1.0, which takes the spare height and keeps the
    // filter row at the top.
    filterModePanel.add(bottomPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
}
