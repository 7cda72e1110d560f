/*
 * Displays binding rows from SD_BND in one grid, where each row links a binding unit, a supply
 * document, a demand document and a product to a bound quantity. The constructor builds the
 * columns once through initColumns. prepareData fetches color, spec, document-type and edition
 * record sets, and prepared loads them into four local lookup data sets that feed the grid's
 * pick-list columns. Only view and modify rights are checked; insert and delete are switched off.
 * validateData enforces a quantity-balance rule, and flushEntity sends the delta's new rows to the
 * server's unbind call, raising the server message if that call fails.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.SdBinding;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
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
import java.math.BigDecimal;
import java.util.ResourceBundle;

/**
 * <p>销售单据绑定界面</p>
 * <p>表名：SD_BND</p>
 */
public class SdBindingFrame extends SingleDataSetFrame {
  /**
   * 资源集
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SdBindingFrame.class.getPackage().getName() + ".Res");

  /**
   * Local lookup sources for the pick-list columns. They are created empty in initColumns and
   * filled only in prepared, so lookup columns have no source rows before then.
   */
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  /**
   * Shared by the supply and the demand document-type description columns, so both resolve against
   * the same DOC_TYPE code list.
   */
  private StorageDataSet docTypeSet;
  private StorageDataSet editionSet;

/**
 * 缺省构造方法
 */
  public SdBindingFrame() {
    // Any exception while building the columns is printed and swallowed, so pack still runs and
    // the frame is created even if the column set is incomplete.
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
    docTypeSet = new StorageDataSet(); //单据类型
    colorSet = new StorageDataSet(); //产品颜色信息
    specSet = new StorageDataSet(); //产品具体规格信息
    editionSet = new StorageDataSet();//产品版本信息

    //绑定单位标识
    Column unitIdColumn = new Column();
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("SD_BND.UNIT_ID");

    //绑定单位编号
    Column unitCodeColumn = new Column();
    unitCodeColumn.setVisible(0);
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    //绑定单位名称
    Column unitNameColumn = new Column();
    unitNameColumn.setVisible(0);
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    //访销单据类型
    Column supDocTypeColumn = new Column();
    supDocTypeColumn.setVisible(0);
    supDocTypeColumn.setModel("SD_BND.SUP_DOC_TYPE");
    Column supDocTypeDescColumn = new Column();
    // Lookup column: it finds the docTypeSet row whose CODE equals this row's SUP_DOC_TYPE and
    // shows that row's DESCRIPTION.
    supDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUP_DOC_TYPE"}, "DESCRIPTION", true));
    supDocTypeDescColumn.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    supDocTypeDescColumn.setEditable(false);

    //访销单据号码
    Column supDocNumColumn = new Column();
    supDocNumColumn.setModel("SD_BND.SUP_DOC_NUM");
    supDocNumColumn.setEditable(false);

    //销售单据类型
    Column dmdDocTypeColumn = new Column();
    dmdDocTypeColumn.setVisible(0);
    dmdDocTypeColumn.setModel("SD_BND.DMD_DOC_TYPE");
    Column dmdDocTypeDescColumn = new Column();
    // Same lookup against the same docTypeSet, keyed by DMD_DOC_TYPE instead of SUP_DOC_TYPE.
    dmdDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DMD_DOC_TYPE"}, "DESCRIPTION", true));
    dmdDocTypeDescColumn.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    dmdDocTypeDescColumn.setEditable(false);

    //销售单据号码
    Column dmdDocNumColumn = new Column();
    dmdDocNumColumn.setModel("SD_BND.DMD_DOC_NUM");
    dmdDocNumColumn.setEditable(false);

    //产品标识(隐藏列)
    Column prodIdColumn = new Column();
    prodIdColumn.setVisible(0);
    prodIdColumn.setModel("SD_BND.PROD_ID");

    //产品编号
    Column prodCodeColumn = new Column();
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");
    prodCodeColumn.setEditable(false);

    //产品名称
    Column prodNameColumn = new Column();
    prodNameColumn.setEditable(false);
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    //规格组标识(隐藏)
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    //颜色标识
    Column colorIdColumn = new Column();
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PRODUCT.COLOR_ID");

    //颜色编号
    Column colorCodeColumn = new Column();
    colorCodeColumn.setVisible(0);
    // Code and name both resolve through colorSet by COLOR_ID, so a single COLOR_ID value drives
    // both displayed color fields.
    colorCodeColumn.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    colorCodeColumn.setEditable(false);

    //颜色名称
    Column colorNameColumn = new Column();
    colorNameColumn.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");
    colorNameColumn.setEditable(false);

    //规格标识(隐藏)
    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("PRODUCT.SPEC_ID");

    //规格编号(隐藏)
    Column specCodeColumn = new Column();
    // The spec code, number and name columns all resolve through specSet by SPEC_ID, the same way
    // the color columns use COLOR_ID.
    specCodeColumn.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setWidth(6);
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    //规格数值
    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");

    //规格名称
    Column specNameColumn = new Column();
    specNameColumn.setEditable(false);
    specNameColumn.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");
    specNameColumn.setEditable(false);

    //产品版本(隐藏列)
    Column editionColumn = new Column();
    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);
    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    // The edition description is looked up in editionSet, where CODE matches this row's EDITION.
    editionDescColumn.setPickList(new PickListDescriptor(editionSet, new String[] {"CODE"},  new String[] {"DESCRIPTION"},  new String[] {"EDITION"},  "DESCRIPTION", true));

    //绑定数量
    Column bndQtyColumn = new Column();
    bndQtyColumn.setModel("SD_BND.QTY");
    bndQtyColumn.setEditable(false);

    // The array order is the grid's column order. Each hidden id column sits next to the code and
    // name columns that look it up.
    dataSet.setColumns(new Column[] {
      unitIdColumn, unitCodeColumn, unitNameColumn, supDocTypeColumn, supDocTypeDescColumn,
      supDocNumColumn, dmdDocTypeColumn, dmdDocTypeDescColumn, dmdDocNumColumn, prodIdColumn,
      prodCodeColumn, prodNameColumn, specGrpIdColumn, colorIdColumn, colorCodeColumn, colorNameColumn,
      specIdColumn, specCodeColumn, specNumColumn, specNameColumn, editionColumn, editionDescColumn,
      bndQtyColumn});
    // The frame title is the data model's caption for SD_BND.
    setTitle(DataModel.getDefault().getCaption("SD_BND"));
    // The list pane is sized in row heights. For example, a row height of 20 pixels gives a
    // preferred size of 700 by 320.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 16));

    //隐藏新增按钮及取消按钮后的组件
    newButton.setVisible(false);
    // Hides whatever toolbar component comes directly after cancelButton. A component must follow
    // cancelButton, or getComponent fails on an index past the end.
    Component nextComponent = mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1);
    nextComponent.setVisible(false);
  }

  /**
   * 初始化数据
   * @return Object
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    entityClass = SdBinding.class;
    // The key of SD_BND: unit, supply document, demand document and product. The base frame
    // locates rows by this key.
    keyColumns = new String[] {"UNIT_ID", "SUP_DOC_TYPE", "SUP_DOC_NUM", "DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_ID"};
    // The index order must match what prepared reads: 0 colors, 1 specs, 2 DOC_TYPE codes, 3
    // EDITION codes.
    RecordSet[] ret = new RecordSet[4];
    ret[0] = ColorHelper.getRecordSet();
    ret[1] = SpecHelper.getRecordSet();
    ret[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
    ret[3] = SysCodeHelper.getRecordSet("EDITION");
    return ret;
  }

  /**
   * 将初始化数据填充至对应的字段
   * @param data Object
   */
  protected void prepared(Object data) {
    // data must be the RecordSet array built by prepareData. Each slot is loaded into the lookup
    // set of the same meaning, and the data set at index 2 is read again through a second cast of
    // the same array.
    RecordSet[] recordSets = (RecordSet[])data;
    DataSetHelper.loadFromRecordSet(colorSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(specSet, recordSets[1]);
    DataSetHelper.loadFromRecordSet(docTypeSet, ((RecordSet[])data)[2]);
    DataSetHelper.loadFromRecordSet(editionSet, recordSets[3]);
  }

  /**
   * 检测权限
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // One holder is shared by both validate calls, so the modify check can overwrite a message
    // from the view check. Neither message is used here.
    VariantHolder messageHolder = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SD_BINDING_VIEW", Global.UNKNOWN_ID, messageHolder);

    // Insert and delete are fixed to false whatever the user's rights, so only viewing and
    // modifying remain possible.
    canInsert = false;
    canModify = SysUserPaHelper.validate(null, "SD_BINDING_MODIFY", Global.UNKNOWN_ID, messageHolder);
    canDelete = false;
  }


  /**
   * 数据校验
   * @param workingRow ReadWriteRow  当前数据行
   * @param oldRow ReadRow  修改前数据行
   * @throws Exception
   */
  protected void validateData(ReadWriteRow workingRow, ReadRow oldRow) throws Exception {
    //入库数量
    if (workingRow.isNull("STK_QTY"))
    {
      // A null STK_QTY becomes 0 before the sum check. The other four quantities get the
      // same default, so a row left entirely blank needs SUP_QTY of 0 to pass.
      workingRow.setBigDecimal("STK_QTY", BigDecimal.ZERO);
    }
    //待出外发退货数量
    if (workingRow.isNull("EXPD_EXT_QTY"))
    {
      workingRow.setBigDecimal("EXPD_EXT_QTY", BigDecimal.ZERO);
    }
    //外发退货数量
    if (workingRow.isNull("EXT_QTY"))
    {
      workingRow.setBigDecimal("EXT_QTY", BigDecimal.ZERO);
    }
    //待发货数量
    if (workingRow.isNull("EXPD_BND_QTY"))
    {
      workingRow.setBigDecimal("EXPD_BND_QTY", BigDecimal.ZERO);
    }
    //发货数量
    if (workingRow.isNull("BND_QTY"))
    {
      workingRow.setBigDecimal("BND_QTY", BigDecimal.ZERO);
    }

    //访销数量
    BigDecimal supQty = workingRow.getBigDecimal("SUP_QTY");
    //入库
    BigDecimal stkQty = workingRow.getBigDecimal("STK_QTY");
    //待外发退货
    BigDecimal expdExtQty = workingRow.getBigDecimal("EXPD_EXT_QTY");
    //外发退货
    BigDecimal extQty = workingRow.getBigDecimal("EXT_QTY");
    //待发货
    BigDecimal expdBndQty = workingRow.getBigDecimal("EXPD_BND_QTY");
    //发货时数量
    BigDecimal bndQty = workingRow.getBigDecimal("BND_QTY");

    // compareTo ignores scale, so 10 and 10.00 count as equal. For example, SUP_QTY 10 with stock
    // 4, pending external 0, external 1, pending binding 2 and binding 3 sums to 10 and passes.
    // Lowering binding to 2 gives 9, and the row fails.
    if (supQty.compareTo(stkQty.add(expdExtQty).add(extQty).add(expdBndQty).add(bndQty))!=0)
    {
      // The message text comes from the Res bundle of this package under MSG_INVALID_QTY_ARRANGED.
      // Throwing here makes the row fail validation.
      throw new Exception(resourceBundle.getString("MSG_INVALID_QTY_ARRANGED"));
    }
  }

  /**
   * 是否允许刷新绑定数据
   * @return boolean
   */
  protected boolean isEntityFlushable() {
    // Returns true unconditionally, so flushing is allowed whatever the row's state.
    return true;
  }

  /**
   * 刷新当前绑定数据
   * @param delta Object
   * @return Object
   * @throws Exception
   */
  protected Object flushEntity(Object delta) throws Exception {
    VariantHolder resultHolder = new VariantHolder();
    VariantHolder messageHolder = new VariantHolder();

    // A new remote stub is created on each call, bound to the default consumer's current session.
    SdBinding branchIntf = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SdBinding.class);
    RecordSet recordSet = new RecordSet();
    RecordFormat recordFormat = new RecordFormat("@");
    // The format is filled from dataSet's metadata, so the outgoing records carry the grid's
    // columns rather than the delta's own layout.
    DataSetHelper.saveMetaToRecordFormat(dataSet, recordFormat);
    recordSet = new RecordSet(recordFormat);
    DeltaRecordSet deltaRecordSet = (DeltaRecordSet)delta;

    for (int i = 0; i < deltaRecordSet.recordCount(); i++)
    {
        // Only each delta record's new values are copied, in delta order. Old values are not sent
        // to the server.
        recordSet.append().copyFrom(deltaRecordSet.getNewRecord(i), null);
    }
    // The only thing checked is unbind's boolean result. On false, the server's message is raised
    // as a RemoteException and nothing is returned.
    if (branchIntf.unbind(recordSet, messageHolder)){}
    else
    {
      throw new RemoteException((String)messageHolder.value);
    }
    return resultHolder.value;
  }

  /**
   * 绑定检索条件的选择器
   */
  protected void prepareConditions() {
    // The picker is bound only to the PROD_CODE condition item, and pick checks the name again
    // before opening the dialog.
    ConditionItemsHelper.bindPicker(conditionItems,
                          new String[] {"PROD_CODE"},
                          new ConditionValuePickable() {
        public boolean pick(ConditionItem active,
                            VariantHolder<Object> targetHolder) {
          Object value = null;

          if (active.name.equals("PROD_CODE")) {
            // A null result from the product dialog leaves value null, so the condition is left as
            // it was.
            RecordSet recordSet = ProductSelectDialog.select(SdBindingFrame.this, null, true, false);

            if (recordSet != null) {
              int count = recordSet.recordCount();

              // With several products picked the condition gets an array of their codes, for
              // example three products give a three-element array. A single pick gives one code
              // string.
              if (count > 1) {
                String[] values = new String[count];

                for (int i = 0; i < count; i++) {
                  values[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
                }
                value = values;
              }
              else {
                value = recordSet.getRecord(0).getField("PROD_CODE").getString();
              }
            }
          }

          // When nothing was picked, targetHolder is left untouched and false is returned.
          // Otherwise the code or codes are stored and true is returned.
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
}
