/*
 * Shows stock quantities from SD_STK_BXI and SD_STK as a read-only tree grid with levels keyed on
 * PROD_CLS_CODE, COLOR_CODE, EDITION, EGN_STR, SPEC_NUM and BOX. initColumns defines a flat
 * dataSet, wraps it in a TdDataSet and makes listTable show the tree. prepared loads the color,
 * spec and edition lookups, then configures the tree levels, the QTY value column, the SPEC_NUM
 * expansion and the spec-grouped headers from SpecHelper data. listEntity fetches rows through the
 * server's SdStockBxi.list. Two tree listeners fill COLOR_CODE and spread EGN_STR into QTY as rows
 * load, and re-resolve the SAT record when SAT_NUM changes.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.SdStockBxi;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>表名：SD_STK_BXI，SD_STK</p>
 */

public class SdStockBxiFrame extends SingleDataSetFrame {
  /**
   * Color, spec and edition lookup sources for the pick-list columns, filled in prepared.
   * treeDataSet is the grouped view over dataSet that the grid displays.
   */
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  private TdDataSet treeDataSet;
  private StorageDataSet editionSet;

/**
 * 初始化方法
 */
  public SdStockBxiFrame() {
    // Exceptions while building the columns and the tree are printed and swallowed, so pack still
    // runs on a partly built frame.
    try {
      initColumns();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  /**
   * 初始化字段信息
   * @throws Exception
   */
  private void initColumns() throws Exception {
    colorSet = new StorageDataSet(); //产品颜色信息
    specSet = new StorageDataSet(); //产品具体规格信息
    editionSet = new StorageDataSet();//产品版本信息

    // 产品分类标识(隐藏)
    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("SD_STK_BXI.PROD_CLS_ID");

    // 分类编号
    Column prodClsCodeColumn = new Column();
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    // 产品名称
    Column prodNameColumn = new Column();
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    // 规格组标识(隐藏)
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    // 颜色标识(隐藏)
    Column colorIdColumn = new Column();
    colorIdColumn.setModel("SD_STK_BXI.COLOR_ID");
    colorIdColumn.setVisible(0);

    // 颜色编号
    Column colorCodeColumn = new Column();
    colorCodeColumn.setCustomEditable(true);
    colorCodeColumn.setVisible(0);
    // Color code and name both resolve through colorSet by COLOR_ID. The load listener also writes
    // COLOR_CODE directly from ColorHelper.
    colorCodeColumn.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    // 颜色名称
    Column colorNameColumn = new Column();
    colorNameColumn.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    //产品版本(隐藏列)
    Column editionColumn = new Column();
    editionColumn.setModel("PROD_CLS.EDITION");
    editionColumn.setVisible(0);
    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    // The edition description is looked up in editionSet, where CODE matches this row's EDITION.
    editionDescColumn.setPickList(new PickListDescriptor(editionSet, new String[] {"CODE"},  new String[] {"DESCRIPTION"},  new String[] {"EDITION"},  "DESCRIPTION", true));

    // 本征值(隐藏)
    Column egnStrColumn = new Column();
    egnStrColumn.setVisible(0);
    egnStrColumn.setModel("SD_STK_BXI.EGN_STR");

    // 绑定信息标识(隐藏)
    Column satIdColumn = new Column();
    satIdColumn.setVisible(0);
    satIdColumn.setModel("SD_STK_BXI.SAT_ID");

    // 绑定信息编号
    Column satNumColum = new Column();
    satNumColum.setModel("SAT.SAT_NUM");

    // 梱包单位数量(隐藏)
    Column unitQtyColum = new Column();
    unitQtyColum.setModel("SD_STK_BXI.UNIT_QTY");
    unitQtyColum.setVisible(0);

    // 箱号
    Column boxColumn = new Column();
    boxColumn.setModel("SD_STK_BXI.BOX");

    // 规格标识(隐藏)
    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");

    // 规格编号(隐藏)
    Column specCodeColumn = new Column();
    // The spec code, number and name columns all resolve through specSet by SPEC_ID.
    specCodeColumn.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setWidth(6);
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    // 规格数值
    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");

    // 规格名称
    Column specNameColumn = new Column();
    specNameColumn.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    // 数量
    Column qtyColumn = new Column();
    qtyColumn.setModel("SD_STK.QTY");

    // The tree key specs in prepared and both listeners refer to these columns by name, such as
    // SAT_ID, EGN_STR, SPEC_GRP_ID and QTY. Renaming a column here means changing those strings
    // too.
    dataSet.setColumns(new Column[] {
      prodClsIdColumn, prodClsCodeColumn, prodNameColumn, specGrpIdColumn, colorIdColumn, colorCodeColumn, colorNameColumn, editionColumn, editionDescColumn,
      egnStrColumn, satIdColumn, satNumColum, unitQtyColum, boxColumn, specIdColumn, specCodeColumn, specNumColumn, qtyColumn, specNameColumn});

    // 打开数据集
    dataSet.open();

    // The frame title is the data model's caption for SD_STK_BXI. The list pane is sized at 35 by
    // 16 row heights.
    setTitle(DataModel.getDefault().getCaption("SD_STK_BXI"));
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 16));

    // 树状结构DATASET
    treeDataSet = new TdDataSet();

    // 加载事件处理
    treeDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    // Both listeners are attached to the tree rather than to dataSet, so the rows they read and
    // write are the tree's rows.
    treeDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());

    // 树状结构的初始化
    treeDataSet.setDataSet(dataSet);

    // The grid is bound to the tree, not to dataSet, so it shows the grouped rows and the values
    // the listeners fill in.
    listTable.setDataSet(treeDataSet);

    // 隐藏新增/保存/删除/取消项及取消按钮后的组件
    newButton.setVisible(false);
    // The save, delete and cancel buttons, and the component right after cancelButton, are hidden.
    // Like canModify and canDelete, this leaves no way to change data from this frame.
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    Component otherButton = mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1);
    otherButton.setVisible(false);
  }

  /**
   * 获取初始化数据
   * @return Object
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    // The index layout must match prepared: 0 colors, 1 specs, 5 EDITION codes for the lookups,
    // and 2 to 4 for the SPEC_NUM expansion settings.
    Object[] objs = new Object[6];

    objs[0] = ColorHelper.getRecordSet();
    objs[1] = SpecHelper.getRecordSet();
    objs[2] = SpecHelper.getSpecValues();
    objs[3] = SpecHelper.getSpecCaptions();
    objs[4] = SpecHelper.getDefaultSpecNumber();
    objs[5] = SysCodeHelper.getRecordSet("EDITION");
    return objs;
  }

  /**
   * 将初始化数据填充到页面,对树状结果进行分解设定
   * @param data Object
   */
  protected void prepared(Object data)
  {
    // Only slots 0, 1 and 5 are loaded into lookup sets here. Slots 2 to 4 are cast later to
    // ArrayList, HashMap and Variant, so prepareData must keep supplying those types.
    Object[] objs = (Object[])data;
    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet)objs[0]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet)objs[1]);
    DataSetHelper.loadFromRecordSet(editionSet, (RecordSet)objs[5]);

    // The multi-line headers are grouped by the SPEC_GRP_ID of each row, using SpecHelper's mode,
    // fixed line count and group map.
    listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // 设置树状结构每一层的key/value
    treeDataSet.setKeyColumns(new String[] {"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
                                             "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                             "EDITION:#*=EDITION_DESC",
                                             "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                                             "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
	                                           "*=BOX"
                              });

    // QTY is the only value column and the only one listed as enabled. The level strings above are
    // passed to the tree unchanged.
    treeDataSet.setValueColumns(new String[] {"QTY=#S"});
    treeDataSet.setEnabledValueColumns(new String[] {"QTY"});

    // 设置编辑界面相关信息以及规格信息
    treeDataSet.setExpandedKeyValues((ArrayList)objs[2]);
    // The SPEC_NUM level, the one whose spec names SPEC_GRP_ID, is expanded using the value list
    // and caption map from prepareData. objs[4] is its default value.
    treeDataSet.setExpandedKeyCaptions((HashMap)objs[3]);
    treeDataSet.setExpandedKeyName("SPEC_NUM");
    treeDataSet.setDefaultExpandedKeyValue((Variant)objs[4]);
  }

  /**
   * 检测权限
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();
    // Only the view right is checked. The other three flags below are fixed to false.
    canView = SysUserPaHelper.validate(null, "SD_STOCK_BXI_VIEW", Global.UNKNOWN_ID, messageHolder);

    // 新增/修改/删除权限均取消
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * 获取数据行
   * @param conditions Object
   * @return Object
   * @throws Exception
   */
  protected Object listEntity(Object conditions) throws Exception
  {
    VariantHolder messageHolder = new VariantHolder();
    VariantHolder dataHolder = new VariantHolder();

    // The holder is pre-filled with an empty TransientRecordSet before list is called. On success,
    // its value is returned cast to RecordSet.
    dataHolder.value = new TransientRecordSet();
    // A new remote stub is created on each call, bound to the default consumer's session.
    // conditions are passed through unchanged.
    SdStockBxi data = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SdStockBxi.class);

    int messageIntValue = 1;

    //条件判定
    if (data.list(conditions, dataHolder, messageHolder))
    {
        return (RecordSet) dataHolder.value;
    }

    // Reached only when list returns false. The server message becomes the RemoteException text.
    throw new RemoteException((String) messageHolder.value);
  }

  /**
   * 检索条件信息处理
   */
  protected void prepareConditions() {
    // The picker works like the product picker in the binding frame, but is bound to PROD_CLS_CODE
    // and uses the product-class dialog.
    ConditionItemsHelper.bindPicker(conditionItems,
                          new String[] {"PROD_CLS_CODE"},
                          new ConditionValuePickable() {
        public boolean pick(ConditionItem active,
                            VariantHolder<Object> targetHolder) {
          Object value = null;

          if (active.name.equals("PROD_CLS_CODE")) {
            RecordSet recordSet = ProductClassSelectDialog.select(SdStockBxiFrame.this, null, true, false);

            if (recordSet != null) {
              int count = recordSet.recordCount();

              // With several classes picked the condition gets an array of their codes, for
              // example two picks give a two-element array. One pick gives a plain string, and a
              // null dialog result returns false with the target left unchanged.
              if (count > 1) {
                String[] values = new String[count];

                for (int i = 0; i < count; i++) {
                  values[i] = recordSet.getRecord(i).getField("PROD_CLS_CODE").getString();
                }
                value = values;
              }
              else {
                value = recordSet.getRecord(0).getField("PROD_CLS_CODE").getString();
              }
            }
          }

          if (value != null) {
            targetHolder.value = value;
          }

          if (value != null) {
            return true;
          }
          else {
            return false;
          }
      }
    });

  }

  /**
   * 树状结构加载事件处理
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {

    public BxiTdDataSetLoadRowListener() {
    }

    /**
     * 加载行中,处理数量和颜色
     * @param rowNumber int
     * @param row ReadWriteRow
     */
    public void loadRow(int rowNumber, ReadWriteRow row) {
      // Any exception from the color lookup or its field reads is discarded, so the row still
      // loads with COLOR_CODE unchanged and the QTY fill below still runs.
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch(Exception ex) {
      }
      // Spreads the row's EGN_STR into QTY through SpecHelper for every loaded row, independent of
      // whether the color lookup succeeded.
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  /**
   * Handles edits in the tree. validate runs for any column, but only a SAT_NUM change is acted
   * on.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

    public BxiTdDataSetColumnChangeListener() {
    }

    /**
     * 绑定编号设定
     * @param newDataSet DataSet
     * @param columns Column
     * @param newValue Variant
     */
    public void validate(DataSet newDataSet,
                            Column columns, Variant newValue) {
      if (columns.getColumnName().equals("SAT_NUM")) {
        if (columns.getColumnName().equals("SAT_NUM")) {
          // SAT_ID is cleared first, so an empty number or a failed SAT lookup leaves the row
          // without a SAT rather than pointing at the old record.
          newDataSet.setAssignedNull("SAT_ID");

          // An empty SAT_NUM stops here, leaving SAT_ID null and EGN_STR and QTY as they were.
          if (newValue.getString().length() == 0) {
            return;
          }

          // The lookup is scoped by the row's SPEC_GRP_ID, so the same SAT number can resolve to
          // different records in different spec groups.
          Record satRecord = SatHelper.getBySatNumber(
              newDataSet.getString("SPEC_GRP_ID"),
              newValue.getString());
          String egnStr = satRecord.getField("EGN_STR").getString();

          // QTY is filled from the SAT's eigen string before SAT_ID and EGN_STR are set from the
          // same record, so all three come from one lookup.
          SpecHelper.fillInEigenString(egnStr, newDataSet, "QTY", true);
          newDataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
          newDataSet.setString("EGN_STR", egnStr);
        }
      }
    }
  }
}
