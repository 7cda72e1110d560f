/*
 * Defines a single-dataset editing frame for product-control rows keyed by UNIT_ID, each holding a
 * unit, an IS_GLOBAL flag and a product prefix. initComponents builds the columns and attaches
 * listeners, prepareData fetches the BOOLEAN system codes, and prepared loads them into the pick
 * list behind the IS_GLOBAL description. The shared loading flag lets the listeners write UNIT_ID,
 * UNIT_CODE and UNIT_NAME themselves without re-triggering each other's logic. The selectedUnit
 * field carries a unit picked in the custom-edit dialog over to validation, so that unit is not
 * looked up a second time.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.intf.ProductControl;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * 产品控制帧，属照单一DataSet帧的要求编写
 */
public class ProductControlFrame extends SingleDataSetFrame {
  /**
   * Holds the BOOLEAN system codes; it stays empty until prepared loads it, and the IS_GLOBAL_DESC
   * pick list reads CODE and DESCRIPTION from it.
   */
  private StorageDataSet booleanCodes;

  /**
   * Set while the frame writes unit columns itself, so the IS_GLOBAL change listener and the
   * UNIT_CODE validator return early instead of reacting to those writes.
   */
  protected boolean loading = false;

  /**
   * Unit record picked in the custom-edit dialog; the UNIT_CODE validator reuses it when its code
   * equals the entered value, and clears it after copying the id and name.
   */
  private Record selectedUnit = null;

  /**
   * Captions come from the Res bundle in this class's package.
   */
  private static ResourceBundle resources = ResourceBundle
      .getBundle(ProductControlFrame.class.getPackage().getName() + ".Res");

  /**
   * Errors during column setup are printed rather than thrown, so the frame is still packed even
   * if setup stops part way.
   */
  public ProductControlFrame() {
    try {
      this.initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();
  }

  private void initComponents() throws Exception {
    booleanCodes = new StorageDataSet();

    Column columnFIsGlobal = new Column();
    columnFIsGlobal.setWidth(3);
    columnFIsGlobal.setVisible(0);
    columnFIsGlobal.setPrecision(6);
    columnFIsGlobal.setColumnName("IS_GLOBAL");
    columnFIsGlobal.setCaption(resources.getString("IS_GLOBAL"));
    // Setting IS_GLOBAL to a true value assigns the global unit id and clears the unit code and
    // name.
    columnFIsGlobal
        .addColumnChangeListener(new MainDataSetIsGlobalColumnChangeListener());
    columnFIsGlobal.setDataType(Variant.STRING);

    Column columnIsGlobalDesc = new Column();
    columnIsGlobalDesc
            .setHeaderForeground(SystemColor.activeCaption);
    // Picking a description looks up booleanCodes by CODE, shows DESCRIPTION, and writes the
    // chosen CODE back into IS_GLOBAL.
    columnIsGlobalDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "IS_GLOBAL" }, "DESCRIPTION", true));
    columnIsGlobalDesc.setModel("SYS_CODE_DESC.IS_GLOBAL_DESC");

    Column columnUnitId = new Column();
    columnUnitId.setVisible(0);
    columnUnitId.setModel("SYS_UNIT.UNIT_ID");

    Column columnUnitCode = new Column();
    // Custom editing opens the unit selection dialog, and the change listener then resolves the
    // typed or picked code into UNIT_ID and UNIT_NAME.
    columnUnitCode.setCustomEditable(true);
    columnUnitCode.setHeaderForeground(SystemColor.activeCaption);
    columnUnitCode
        .addColumnChangeListener(new MainDataSetUnitCodeColumnChangeListener());
    columnUnitCode
        .addColumnCustomEditListener(new MainDataSetUnitCodeColumnCustomEditListener());
    columnUnitCode.setModel("SYS_UNIT.UNIT_CODE");

    Column columnUnitName = new Column();
    // UNIT_NAME is filled only by the listeners, from the resolved unit record.
    columnUnitName.setEditable(false);
    columnUnitName.setModel("SYS_UNIT.UNIT_NAME");

    Column columnProdPrefix = new Column();
    columnProdPrefix
            .setHeaderForeground(SystemColor.activeCaption);
    columnProdPrefix.setModel("PROD_CTRL.PROD_PREFIX");
    
    // The navigation listener sets UNIT_CODE to read-only on rows whose IS_GLOBAL is "T".
    dataSet.addNavigationListener(new MainDataSetNavigationListener());
    dataSet.setColumns(new Column[] { columnFIsGlobal, columnIsGlobalDesc,
        columnUnitId, columnUnitCode, columnUnitName, columnProdPrefix });

    this.setTitle(DataModel.getDefault().getCaption("PROD_CTRL"));

    // 调整列表面板
    mainPane.setResizeWeight(1.0d);
    // Sizes the list panel to 25 by 15 row heights so it scales with the table, e.g. 20-pixel rows
    // give 500 by 300.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
        * 25, listTable.getRowHeight() * 15));
  }

  /**
   * Sets the entity class and key column the base frame works with, then fetches the BOOLEAN
   * codes; the returned array is what prepared receives.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = ProductControl.class;
    this.keyColumns = new String[] { "UNIT_ID" };

    RecordSet[] recordSets = new RecordSet[] { //
      // 系统代码
      SysCodeHelper.getRecordSet("BOOLEAN"), };

    return recordSets;
  }

  /**
   * Index 0 matches the only record set that prepareData builds.
   */
  protected void prepared(Object data) {
    RecordSet[] recordSets = (RecordSet[]) data;

    // 加载系统代码
    DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);
  }

  /**
   * Each flag is checked against its own privilege code with the unknown resource id, and the same
   * holder is reused across the four calls.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder resIdHolder = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "PRODUCT_CONTROL_VIEW",
        Global.UNKNOWN_ID, resIdHolder);

    this.canInsert = SysUserPaHelper.validate(null, "PRODUCT_CONTROL_ADD",
        Global.UNKNOWN_ID, resIdHolder);

    this.canModify = SysUserPaHelper.validate(null, "PRODUCT_CONTROL_MODIFY",
        Global.UNKNOWN_ID, resIdHolder);

    this.canDelete = SysUserPaHelper.validate(null, "PRODUCT_CONTROL_DELETE",
        Global.UNKNOWN_ID, resIdHolder);
  }

  /**
   * The checks run in order, so only the first empty field is reported; a missing unit is reported
   * on UNIT_CODE because UNIT_ID is hidden.
   */
  protected void validateData(ReadWriteRow currentRow, ReadRow savedRow)
      throws Exception {
    if (currentRow.isNull("UNIT_ID"))
      throw new ColumnRequiredException(currentRow.getColumn("UNIT_CODE"),
          listTable);

    	if (currentRow.getString("PROD_PREFIX").length() == 0)
      throw new ColumnRequiredException(currentRow.getColumn("PROD_PREFIX"),
          listTable);

    if (currentRow.getString("IS_GLOBAL").length() == 0)
      throw new ColumnRequiredException(currentRow.getColumn("IS_GLOBAL"),
          listTable);

  }

  /**
   * Replaces value entry for the UNIT_CODE condition with the unit selection dialog, whose result
   * may hold several units.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] { "UNIT_CODE" }, new ConditionValuePickable() {
          public boolean pick(ConditionItem synchedConditionItem,
              VariantHolder<Object> newConditionValueHolder) {
            Object conditionValue = null;

            if (synchedConditionItem.name.equals("UNIT_CODE")) {
              // 选择单位对话框
              RecordSet unitRecordSet = SysUnitSelectDialog.select(
                  ProductControlFrame.this, null, true, false);

              if (unitRecordSet != null) {
                int count = unitRecordSet.recordCount();

                // 选取多条
                if (count > 1) {
                  // When several units are chosen, the condition value becomes an array of their
                  // codes, e.g. three units give a String[3]; a single unit gives one String.
                  String[] values = new String[count];

                  for (int i = 0; i < count; i++)
                    values[i] = unitRecordSet.getRecord(i).getField("UNIT_CODE")
                        .getString();

                  conditionValue = values;
                } else
                  // 选取一条
                  conditionValue = unitRecordSet.getRecord(0).getField(
                      "UNIT_CODE").getString();
              }
            }

            if (conditionValue != null)
              newConditionValueHolder.value = conditionValue;

            // Returning false, when the dialog is cancelled or another condition is asked for,
            // leaves the holder unchanged.
            return (conditionValue != null);
          }
        });
  }

  // IS_GLOBAL列更变监听器
  private class MainDataSetIsGlobalColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * For a true flag, writes the global id and clears the code and name with loading set, so the
     * UNIT_CODE validator skips them. The editable toggle is queued with invokeLater, so it runs
     * after the current event finishes.
     */
    public void changed(final DataSet dataSet, Column column,
        final Variant newValue) {
      if (loading)
        return;

      final boolean isGlobal = BoolStr.getBoolean(newValue.getString());

      if (isGlobal) {
        loading = true;

        try {
          dataSet.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
          dataSet.setAssignedNull("UNIT_NAME");
          dataSet.setAssignedNull("UNIT_CODE");
        } finally {
          loading = false;
        }
      }

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          dataSet.getColumn("UNIT_CODE").setEditable(!isGlobal);
        }
      });
    }
  }
  
  // 跟随滚动监听器
  private class MainDataSetNavigationListener implements NavigationListener{
	/**
	 * Keeps UNIT_CODE read-only on rows whose IS_GLOBAL is "T", so a global row cannot get a unit
	 * typed in through the grid.
	 */
	public void navigated(NavigationEvent arg0) {
		if(dataSet.getString("IS_GLOBAL").toString().equals("T")){
			dataSet.getColumn("UNIT_CODE").setReadOnly(true);
		}else{
			dataSet.getColumn("UNIT_CODE").setReadOnly(false);
		}
	}
  }

  // UNIT_CODE列更变监听器
  private class MainDataSetUnitCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * An empty code stores null and clears the unit id and name. Any other code that differs from
     * the dialog-picked unit is looked up through SysUnitHelper. If that lookup fails, the id and
     * name are cleared and DataAwareException 1004 rejects the edit. On success, the id and name
     * are copied and selectedUnit is cleared, so the next edit looks the unit up again.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (loading)
        return;

      // 单位代码为空
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("UNIT_NAME");
        return;
      }

      // 单位代码不匹配
      else if (selectedUnit == null
          || !selectedUnit.getField("UNIT_CODE").getString().equals(
              newValue.getString())) {
        VariantHolder messageHolder = new VariantHolder();

        VariantHolder resultSetHolder = new VariantHolder();
        resultSetHolder.value = new TransientRecordSet();

        try {
          if (SysUnitHelper.get(null, newValue.toString(), null, true,
              ProductControlFrame.this, resultSetHolder, messageHolder))
            selectedUnit = ((RecordSet) resultSetHolder.value).getRecord(0);
          else {
            dataSet.setAssignedNull("UNIT_ID");
            dataSet.setAssignedNull("UNIT_NAME");

            throw new Exception((String) messageHolder.value);
          }

          // Replaces the entered text with the code stored on the found record.
          newValue.setString(selectedUnit.getField("UNIT_CODE").getString());
        } catch (Exception ex) {
          throw new DataAwareException(1004,
              ex.getMessage(), column, listTable);
        }
      }

      dataSet.setBigDecimal("UNIT_ID", selectedUnit.getField("UNIT_ID")
          .getNumber());
      dataSet.setString("UNIT_NAME", selectedUnit.getField("UNIT_NAME")
          .getString());
      selectedUnit = null;
    }
  }

  // UNIT_CODE列自定义编辑监听器
  private class MainDataSetUnitCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * For global rows, sets the global id and clears the code and name with loading set, and
     * returns null so no value is entered. Otherwise it selects a single unit and keeps it in
     * selectedUnit, so validate can skip the lookup when the returned code reaches it.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      if (BoolStr.getBoolean(dataSet.getString("IS_GLOBAL"))) {
        loading = true;

        try {
          dataSet.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
          dataSet.setAssignedNull("UNIT_NAME");
          dataSet.setAssignedNull("UNIT_CODE");
        } finally {
          loading = false;
        }

        return null;
      }

      // 选择单位对话框
      RecordSet unitRecordSet = SysUnitSelectDialog.select(
          ProductControlFrame.this, null, false, false);

      if (unitRecordSet != null) {
        selectedUnit = unitRecordSet.getRecord(0);

        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(selectedUnit.getField("UNIT_CODE").getString());

        return newValue;
      } else
        return null;
    }
  }
}
