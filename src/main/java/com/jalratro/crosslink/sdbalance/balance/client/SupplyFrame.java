/*
 * Builds a list screen of supply records in which existing rows can be viewed and their arranged
 * quantities edited, but rows cannot be added or deleted. The constructor defines the grid
 * columns, many of them hidden ID or code columns with pick-list columns that show a description
 * for a code. prepareData then loads code tables and, from a system parameter, decides which
 * source-document property columns to show. prepared copies those tables into the lookup datasets
 * in a fixed index order. On save, validateData checks that the quantities add up, and flushEntity
 * sends the row to the server's arrange call.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.CodeTable;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.Supply;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.ResourceBundle;

public class SupplyFrame extends SingleDataSetFrame {
  /**
   * Resource bundle named after this package plus ".Res"; it supplies the error text shown when
   * the quantities do not add up.
   */
  private static ResourceBundle resources = ResourceBundle
      .getBundle(SupplyFrame.class.getPackage().getName() + ".Res");

  /**
   * Lookup datasets for the pick-list columns. They are created empty in initializeView and bound
   * to columns there, then filled by prepared from the record sets built in prepareData.
   */
  private StorageDataSet colorDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet closedDataSet;

  private StorageDataSet docTypeDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet docProp1DataSet;

  private StorageDataSet docProp2DataSet;

  private StorageDataSet docProp3DataSet;

  private StorageDataSet docProp4DataSet;

  private StorageDataSet docProp5DataSet;

  /**
   * Any exception from initializeView is printed rather than thrown, so pack() still runs and the
   * frame is still built.
   */
  public SupplyFrame() {
    super();
    try {
      initializeView();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  private void initializeView() throws Exception {
    closedDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    docProp1DataSet = new StorageDataSet();
    docProp2DataSet = new StorageDataSet();
    docProp3DataSet = new StorageDataSet();
    docProp4DataSet = new StorageDataSet();
    docProp5DataSet = new StorageDataSet();
    // Column models name a table and field (e.g. "SUP.SUP_QTY"), and the field part becomes the
    // column name used later with getColumn. setVisible(0) hides a column that only carries an ID
    // or a code for a pick list.
    Column column = new Column();

    // 客户/供应商代码 ID
    column.setVisible(0);
    column.setModel("UNIT_PROD_CLS.VENDER_ID");

    // 客户/供应商代码
    Column venderNumColumn = new Column();
    venderNumColumn.setModel("VENDER.VENDER_NUM");

    // 客户/供应商名
    Column venderNameColumn = new Column();
    venderNameColumn.setModel("VENDER.VENDER_NAME");

    // 产权方 ID
    Column supUnitIdColumn = new Column();
    supUnitIdColumn.setVisible(0);
    supUnitIdColumn.setModel("SUP.UNIT_ID");

    // 产权方代码
    Column sysUnitCodeColumn = new Column();
    sysUnitCodeColumn.setVisible(0);
    sysUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    // 产权方名称
    Column sysUnitNameColumn = new Column();
    sysUnitNameColumn.setVisible(0);
    sysUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    // 来源单据类型
    Column supDocTypeColumn = new Column();
    supDocTypeColumn.setVisible(0);
    supDocTypeColumn.setModel("SUP.SUP_DOC_TYPE");

    // 来源单据类型
    Column supDocTypeDescColumn = new Column();
    // PickListDescriptor(pick dataset, key columns, value columns, this row's key columns, display
    // column, enforce): the cell shows the DESCRIPTION of the docTypeDataSet row whose CODE equals
    // this row's SUP_DOC_TYPE.
    supDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"SUP_DOC_TYPE"}, "DESCRIPTION", true));
    supDocTypeDescColumn.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    supDocTypeDescColumn.setEditable(false);

    // 来源单据号
    Column supDocNumColumn = new Column();
    supDocNumColumn.setModel("SUP.SUP_DOC_NUM");
    supDocNumColumn.setEditable(false);

    Column supPropUnitIdColumn = new Column();
    supPropUnitIdColumn.setVisible(0);
    supPropUnitIdColumn.setModel("SUP_PROP.SUP_UNIT_ID");

    // 产权方代码
    Column supUnitNumColumn = new Column();
    supUnitNumColumn.setModel("SUP_UNIT.SUP_UNIT_NUM");
    supUnitNumColumn.setEditable(false);

    // 产权方名称
    Column supUnitNameColumn = new Column();
    supUnitNameColumn.setModel("SUP_UNIT.SUP_UNIT_NAME");
    supUnitNameColumn.setEditable(false);

    // 来源单据日期
    Column docDateColumn = new Column();
    docDateColumn.setModel("SUP_PROP.DOC_DATE");
    docDateColumn.setEditable(false);

    // 来源单据自定义属性
    Column docProp1Column = new Column();
    docProp1Column.setModel("SUP_PROP.DOC_PROP_1");
    docProp1Column.setEditable(false);

    // Uses the same model as docProp1Column but is renamed DOC_PROP_1_DESC, so one field can be
    // shown either raw or as a description looked up in docProp1DataSet. prepareData picks which
    // of the two to show. Precision 30 gives the description text its width. The other four
    // property pairs follow the same pattern.
    Column docProp1DescColumn = new Column();
    docProp1DescColumn.setModel("SUP_PROP.DOC_PROP_1");
    docProp1DescColumn.setPrecision(30);
    docProp1DescColumn.setColumnName("DOC_PROP_1_DESC");
    docProp1DescColumn.setPickList(new PickListDescriptor(docProp1DataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"DOC_PROP_1"}, "DESCRIPTION", true));
    docProp1DescColumn.setEditable(false);


    Column docProp2Column = new Column();
    docProp2Column.setModel("SUP_PROP.DOC_PROP_2");
    docProp2Column.setEditable(false);

    Column docProp2DescColumn = new Column();
    docProp2DescColumn.setModel("SUP_PROP.DOC_PROP_2");
    docProp2DescColumn.setPrecision(30);
    docProp2DescColumn.setColumnName("DOC_PROP_2_DESC");
    docProp2DescColumn.setPickList(new PickListDescriptor(docProp2DataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"DOC_PROP_2"}, "DESCRIPTION", true));
    docProp2DescColumn.setEditable(false);

    Column docProp3Column = new Column();
    docProp3Column.setModel("SUP_PROP.DOC_PROP_3");
    docProp3Column.setEditable(false);

    Column docProp3DescColumn = new Column();
    docProp3DescColumn.setModel("SUP_PROP.DOC_PROP_3");
    docProp3DescColumn.setPrecision(30);
    docProp3DescColumn.setColumnName("DOC_PROP_3_DESC");
    docProp3DescColumn.setPickList(new PickListDescriptor(docProp3DataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"DOC_PROP_3"}, "DESCRIPTION", true));
    docProp3DescColumn.setEditable(false);

    Column docProp4Column = new Column();
    docProp4Column.setModel("SUP_PROP.DOC_PROP_4");
    docProp4Column.setEditable(false);

    Column docProp4DescColumn = new Column();
    docProp4DescColumn.setModel("SUP_PROP.DOC_PROP_4");
    docProp4DescColumn.setPrecision(30);
    docProp4DescColumn.setColumnName("DOC_PROP_4_DESC");
    docProp4DescColumn.setPickList(new PickListDescriptor(docProp4DataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"DOC_PROP_4"}, "DESCRIPTION", true));
    docProp4DescColumn.setEditable(false);

    Column docProp5Column = new Column();
    docProp5Column.setModel("SUP_PROP.DOC_PROP_5");
    docProp5Column.setEditable(false);

    Column docProp5DescColumn = new Column();
    docProp5DescColumn.setModel("SUP_PROP.DOC_PROP_5");
    docProp5DescColumn.setColumnName("DOC_PROP_5_DESC");
    docProp5DescColumn.setPrecision(30);
    docProp5DescColumn.setPickList(new PickListDescriptor(docProp5DataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"DOC_PROP_5"}, "DESCRIPTION", true));
    docProp5DescColumn.setEditable(false);

    // 品号 ID
    Column supProdIdColumn = new Column();
    supProdIdColumn.setVisible(0);
    supProdIdColumn.setModel("SUP.PROD_ID");

    // 品号
    Column prodCodeColumn = new Column();
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");
    prodCodeColumn.setEditable(false);

    // 品名
    Column prodNameColumn = new Column();
    prodNameColumn.setEditable(false);
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    // 规格 Group ID
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    // 颜色 ID
    Column prodColorIdColumn = new Column();
    prodColorIdColumn.setVisible(0);
    prodColorIdColumn.setModel("PRODUCT.COLOR_ID");

    // 颜色代码
    Column colorCodeColumn = new Column();
    // The color code and color name both resolve COLOR_ID through colorDataSet. The code column is
    // hidden, so only the name shows.
    colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    colorCodeColumn.setVisible(0);
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    // 颜色名
    Column colorNameColumn = new Column();
    colorNameColumn.setEditable(false);
    colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    // 规格 ID
    Column prodSpecIdColumn = new Column();
    prodSpecIdColumn.setVisible(0);
    prodSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    // The three spec columns look up SPEC_ID in specDataSet and return the code, number and name.
    // Only the name column stays visible.
    Column specCodeColumn = new Column();
    specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
        new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    // 规格品号
    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setWidth(6);
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");

    Column specNameColumn = new Column();
    specNameColumn.setEditable(false);
    specNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    Column editionColumn = new Column();
    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);

    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));

    // The quantity columns left editable here (SUP_QTY, STK_QTY, EXPD_EXT_QTY, EXPD_BND_QTY) are
    // the ones validateData sums. EXT_QTY and BND_QTY are read-only but still count toward the
    // total.
    Column supQtyColumn = new Column();
    supQtyColumn.setModel("SUP.SUP_QTY");

    Column stkQtyColumn = new Column();
    stkQtyColumn.setModel("SUP.STK_QTY");

    Column expdExtQtyColumn = new Column();
    expdExtQtyColumn.setModel("SUP.EXPD_EXT_QTY");

    Column extQtyColumn = new Column();
    extQtyColumn.setModel("SUP.EXT_QTY");
    extQtyColumn.setEditable(false);

    Column expdBndQtyColumn = new Column();
    expdBndQtyColumn.setModel("SUP.EXPD_BND_QTY");

    Column bndQtyColumn = new Column();
    bndQtyColumn.setModel("SUP.BND_QTY");
    bndQtyColumn.setEditable(false);

    Column closedColumn = new Column();
    closedColumn.setEditable(false);
    closedColumn.setVisible(0);
    closedColumn.setModel("SUP.CLOSED");

    Column closedDescColumn = new Column();
    closedDescColumn.setPickList(new PickListDescriptor(closedDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CLOSED"}, "DESCRIPTION", true));
    closedDescColumn.setModel("SYS_CODE_DESC.CLOSED_DESC");

    // The dataset must be opened with its full column list before prepareData looks columns up by
    // name, such as "DOC_PROP_3_DESC".
    dataSet.setColumns(new Column[]{column,
        venderNumColumn, venderNameColumn,
        supUnitIdColumn, sysUnitCodeColumn, sysUnitNameColumn,
        supDocTypeColumn, supDocTypeDescColumn,
        supDocNumColumn, supPropUnitIdColumn, supUnitNumColumn,
        supUnitNameColumn, docDateColumn, docProp1Column, docProp1DescColumn,
        docProp2Column, docProp2DescColumn, docProp3Column, docProp3DescColumn,
        docProp4Column, docProp4DescColumn, docProp5Column, docProp5DescColumn,
        supProdIdColumn, prodCodeColumn, prodNameColumn, specGrpIdColumn,
        prodColorIdColumn, colorCodeColumn, colorNameColumn, prodSpecIdColumn,
        specCodeColumn, specNumColumn, specNameColumn, editionColumn,
        editionDescColumn,
        supQtyColumn, stkQtyColumn,
        expdExtQtyColumn, extQtyColumn, expdBndQtyColumn, bndQtyColumn,
        closedColumn, closedDescColumn
    });
    dataSet.open();

    setTitle(DataModel.getDefault().getCaption("SUP"));
    // Sizes the grid in row heights, 35 wide by 16 tall, so it scales with the table's font.
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 35, listTable.getRowHeight() * 16));
    // New and delete are hidden to match checkPrivileges, which always denies insert and delete.
    // The toolbar component right after the cancel button is hidden too.
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);
  }

  @Override
  protected Object prepareData() throws Exception {
    // Supply is the entity class for this frame and the remote interface that flushEntity calls.
    entityClass = Supply.class;

    String names[];
    // The slot order is a contract with prepared: 0 color, 1 spec, 2 DOC_TYPE, 3 EDITION, 4
    // BOOLEAN (for the closed flag), and 5 to 9 for document properties 1 to 5. Reordering the
    // slots here without changing prepared binds the wrong table to a pick list.
    RecordSet[] recordSets = new RecordSet[10];
    recordSets[0] = ColorHelper.getRecordSet();
    recordSets[1] = SpecHelper.getRecordSet();
    recordSets[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
    recordSets[3] = SysCodeHelper.getRecordSet("EDITION");
    recordSets[4] = SysCodeHelper.getRecordSet("BOOLEAN");
    // An empty CODE/DESCRIPTION record set is the default for all five property slots, so a
    // property without its own code table gets an empty lookup. The one instance is shared by all
    // five slots.
    RecordFormat recordFormat = new RecordFormat("@");
    recordFormat.appendField(new RecordFieldFormat("SYS_CODE_DTL.CODE"));
    recordFormat
        .appendField(new RecordFieldFormat("SYS_CODE_DTL.DESCRIPTION"));
    RecordSet tempRecordSet = new RecordSet(recordFormat);
    for (int i = 1; i <= 5; i++) {
      recordSets[4 + i] = tempRecordSet;
    }

    String value = null;
    // Every optional source-document column starts hidden. Only those named in SUPPLY_PROPERTIES
    // are shown again below.
    for (String name : names = new String[]{"DOC_DATE", "SUP_UNIT_NUM",
        "SUP_UNIT_NAME", "DOC_PROP_1", "DOC_PROP_1_DESC", "DOC_PROP_2",
        "DOC_PROP_2_DESC", "DOC_PROP_3", "DOC_PROP_3_DESC", "DOC_PROP_4",
        "DOC_PROP_4_DESC", "DOC_PROP_5", "DOC_PROP_5_DESC"}) {
      dataSet.getColumn(name).setVisible(0);
    }
    // Each entry is a column name, optionally followed by "@" and a code type
    if ((value = SysParameterHelper
        .getValue("SUPPLY_PROPERTIES"))
        .length() > 0)
      for (String supplyProperty : value.split(";")) {
        // DOC_DATE must match the whole entry, since it is tested before any "@" suffix is
        // removed. Any entry starting with SUP_UNIT shows both the unit number and the unit name.
        if (supplyProperty.equals("DOC_DATE"))
          dataSet.getColumn(supplyProperty).setVisible(1);
        else if (supplyProperty.startsWith("SUP_UNIT")) {
          dataSet.getColumn("SUP_UNIT_NUM").setVisible(1);
          dataSet.getColumn("SUP_UNIT_NAME").setVisible(1);
        }
        int atAt = supplyProperty.indexOf("@");
        String codeType = null;
        // atAt > 0 means a "@" in the first position is not treated as a separator, and an entry
        // with no "@" keeps a null code type.
        if (atAt > 0) {
          codeType = supplyProperty.substring(atAt + 1);
          supplyProperty = supplyProperty.substring(0, atAt);
        }
        if (supplyProperty.startsWith("DOC_PROP_"))
          try {
            int index;
            RecordSet codeSet;
            // The text after "DOC_PROP_" must be a number from 1 to 5. A number outside that range
            // is skipped. A suffix that is not a number throws, and the catch below skips that
            // entry. Either way, the loop goes on with the next entry.
            if ((index = Integer.parseInt(supplyProperty.substring("DOC_PROP_"
                .length()))) >= 1
                && index <= 5) {
              // With a code type whose table CodeTable returns, the _DESC column is shown and that
              // table replaces the empty default. For example, "DOC_PROP_2@XYZ" puts it in slot 6.
              // With no code type, or no table for it, the raw value column is shown instead.
              codeSet = null;
              if (codeType != null && codeType.length() > 0)
                codeSet = CodeTable.defaultCodeTable.getRecordSet(codeType);
              if (codeSet == null)
                dataSet.getColumn(supplyProperty).setVisible(1);
              else {
                dataSet.getColumn(supplyProperty + "_DESC").setVisible(1);
                recordSets[4 + index] = codeSet;
              }
            }
          } catch (Exception ignore) {
          }
      }
    return recordSets;
  }

  @Override
  protected void prepared(Object vpObject) {
    // Loads each lookup dataset from its slot, in the same order prepareData fills the array, so
    // that each pick list can resolve its codes.
    RecordSet[] recordSet = (RecordSet[]) vpObject;
    DataSetHelper.loadFromRecordSet(colorDataSet, recordSet[0]);
    DataSetHelper.loadFromRecordSet(specDataSet, recordSet[1]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, ((RecordSet[]) vpObject)[2]);
    DataSetHelper.loadFromRecordSet(editionDataSet, recordSet[3]);
    DataSetHelper.loadFromRecordSet(closedDataSet, recordSet[4]);
    DataSetHelper.loadFromRecordSet(docProp1DataSet, recordSet[5]);
    DataSetHelper.loadFromRecordSet(docProp2DataSet, recordSet[6]);
    DataSetHelper.loadFromRecordSet(docProp3DataSet, recordSet[7]);
    DataSetHelper.loadFromRecordSet(docProp4DataSet, recordSet[8]);
    DataSetHelper.loadFromRecordSet(docProp5DataSet, recordSet[9]);
  }

  @Override
  protected void checkPrivileges() throws Exception {
    // One result holder is reused for both validate calls.
    VariantHolder result = new VariantHolder();

    // View and modify come from the user's rights. Insert and delete are always false, which is
    // why initializeView hides the new and delete buttons.
    canView = SysUserPaHelper.validate(null, "SUPPLY_VIEW", Global.UNKNOWN_ID,
        result);

    canInsert = false;

    canModify = SysUserPaHelper.validate(null, "SUPPLY_MODIFY",
        Global.UNKNOWN_ID, result);

    canDelete = false;
  }

  @Override
  protected void validateData(ReadWriteRow data, ReadRow prevData)
      throws Exception {
    // Null arranged quantities are written back into the row as zero, so the sum below can add
    // them. SUP_QTY is not defaulted and is used as it stands.
    if (data.isNull("STK_QTY"))
      data.setBigDecimal("STK_QTY", BigDecimal.ZERO);

    if (data.isNull("EXPD_EXT_QTY"))
      data.setBigDecimal("EXPD_EXT_QTY", BigDecimal.ZERO);
    if (data.isNull("EXT_QTY"))
      data.setBigDecimal("EXT_QTY", BigDecimal.ZERO);
    if (data.isNull("EXPD_BND_QTY"))
      data.setBigDecimal("EXPD_BND_QTY", BigDecimal.ZERO);
    if (data.isNull("BND_QTY"))
      data.setBigDecimal("BND_QTY", BigDecimal.ZERO);

    BigDecimal supQty = data.getBigDecimal("SUP_QTY");
    BigDecimal stkQty = data.getBigDecimal("STK_QTY");

    BigDecimal expdExtQty = data.getBigDecimal("EXPD_EXT_QTY");
    BigDecimal extQty = data.getBigDecimal("EXT_QTY");
    BigDecimal expdBndQty = data.getBigDecimal("EXPD_BND_QTY");
    BigDecimal bndQty = data.getBigDecimal("BND_QTY");

    // The supply quantity must be fully split across the arranged quantities
    if (supQty.compareTo(stkQty.add(expdExtQty).add(extQty).add(expdBndQty)
        .add(bndQty)) != 0)
      throw new Exception(resources.getString("MSG_INVALID_QTY_ARRANGED"));
  }

  @Override
  protected Object flushEntity(Object entity) throws Exception {
    // ddata is preset to an empty TransientRecordSet for arrange to fill. edata receives the error
    // text when arrange returns false.
    VariantHolder ddata = new VariantHolder();
    ddata.value = new TransientRecordSet();
    VariantHolder edata = new VariantHolder();
    // Sends the edited entity to the server through a new stub on the default consumer's session.
    // A false result is raised as a RemoteException carrying the server's message.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Supply.class).arrange(entity, ddata, edata)) {
      throw new RemoteException((String) edata.value);
    }

    // Returns what arrange put into ddata. If arrange left it unchanged, that is the empty record
    // set created above.
    return ddata.value;
  }

  @Override
  protected void prepareConditions() {
    // Attaches a picker to the PROD_CODE search condition only. It opens the product selection
    // dialog and fills the condition value from the chosen products.
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[]{"PROD_CODE"}, new ConditionValuePickable() {
          /*
           * (non-Javadoc)
           *
           * @see com.jalratro.econnect.condutil.ConditionValuePickable#pick(com.jalratro.econnect.condutil.ConditionItem,
           *      com.jalratro.econnect.dataformat.VariantHolder)
           */
          @Override
          public boolean pick(ConditionItem item,
                              VariantHolder<Object> value) {
            Object pkValue = null;
            if (item.name.equals("PROD_CODE")) {
              RecordSet result;
              // Judging by this code, the dialog returns null when nothing is chosen. In that case
              // pkValue stays null and pick returns false, leaving the condition value as it was.
              if ((result = ProductSelectDialog.select(
                  SupplyFrame.this, null, true, false)) != null) {
                int numRecordes;
                // Several selected products give a String[] of their codes, while a single product
                // gives one String. The condition therefore holds either a list of values or a
                // single value.
                if ((numRecordes = result.recordCount()) > 1) {
                  Object array[] = new String[numRecordes];
                  for (int i = 0; i < numRecordes; i++)
                    ((String[]) array)[i] = result.getRecord(i).getField(
                        "PROD_CODE").getString();
                  pkValue = array;
                } else
                  pkValue = result.getRecord(0).getField("PROD_CODE").getString();
              }
            }
            // The value is written and true is returned only when a product code was picked.
            if (pkValue != null)
              value.value = pkValue;
            if (pkValue != null)
              return true;
            else
              return false;
          }
        });
  }

}
