/*
 * Shows and edits supply box-allocation rows in a single-dataset frame where editing is allowed
 * but adding and deleting rows are not. The constructor builds the main dataset's columns, with
 * picklists backed by empty lookup datasets. It also builds a spec-quantity dataset and wraps it
 * in a cross-tab TdDataSet. prepareData collects lookup record sets into a 13-slot array and sets
 * which property columns show, using the SUPPLY_PROPERTIES parameter. prepared loads that array
 * into the lookups, sets up the cross-tab and appends its columns to the main dataset. Each loaded
 * row passes through a listener, and saving first checks that the box counts balance and then
 * calls the remote arrange method.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.CodeTable;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.SupplyBxi;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SupplyBxiFrame extends SingleDataSetFrame {
  /**
   * Lookup datasets for the picklists below. They start empty in initColumns and are filled from
   * the prepareData array in prepared.
   */
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;

  /**
   * Cross-tab view over specQtyDataSet. Its columns are cloned onto the main dataset in prepared,
   * which gives the table one column per expanded spec value.
   */
  private TdDataSet crossTabDataSet;
  private StorageDataSet docTypeDataSet;
  /**
   * Holds the spec-level fields (group, edition, spec, quantity) that the cross-tab pivots.
   */
  private StorageDataSet specQtyDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet closedDataSet;
  /**
   * There is one code lookup per DOC_PROP_n column, filled from result[8] to result[12] in that
   * order.
   */
  private StorageDataSet docProp1DataSet;
  private StorageDataSet docProp2DataSet;
  private StorageDataSet docProp3DataSet;
  private StorageDataSet docProp4DataSet;
  private StorageDataSet docProp5DataSet;

  /**
   * The bundle is named after this class's package plus ".Res". It supplies the balance-check
   * error message.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(SupplyBxiFrame.class.getPackage().getName() + ".Res");

  /**
   * If initColumns throws, the exception is only printed, so the frame is still packed with
   * whatever columns were set up before the failure.
   */
  public SupplyBxiFrame() {
    try {
      initColumns();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  /**
   * Columns set with setVisible(0) stay in the dataset as keys or lookup sources but are hidden
   * from the table. setEditable(false) makes a column read-only in the grid.
   */
  private void initColumns() throws Exception {
    // These lookup datasets must exist before the PickListDescriptors below refer to them, so they
    // are created first.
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

    Column venderId = new Column();
    venderId.setVisible(0);
    venderId.setModel("UNIT_PROD_CLS.VENDER_ID");

    Column venderNum = new Column();
    venderNum.setModel("VENDER.VENDER_NUM");

    Column venderName = new Column();
    venderName.setModel("VENDER.VENDER_NAME");

    Column unitId = new Column();
    unitId.setVisible(0);
    unitId.setModel("SUP_BXI.UNIT_ID");

    Column unitCode = new Column();
    unitCode.setVisible(0);
    unitCode.setModel("SYS_UNIT.UNIT_CODE");

    Column unitName = new Column();
    unitName.setVisible(0);
    unitName.setModel("SYS_UNIT.UNIT_NAME");

    Column supDocType = new Column();
    supDocType.setVisible(0);
    supDocType.setModel("SUP_BXI.SUP_DOC_TYPE");

    // Shows the DESCRIPTION from docTypeDataSet for the row whose CODE matches this row's
    // SUP_DOC_TYPE.
    Column supDocTypeDesc = new Column();
    supDocTypeDesc.setPickList(new PickListDescriptor(
        this.docTypeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SUP_DOC_TYPE"},
        "DESCRIPTION",
        true
        ));
    supDocTypeDesc.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    supDocTypeDesc.setEditable(false);

    Column supDocNum = new Column();
    supDocNum.setModel("SUP_BXI.SUP_DOC_NUM");
    supDocNum.setEditable(false);

    Column supUnitId = new Column();
    supUnitId.setVisible(0);
    supUnitId.setModel("SUP_PROP.SUP_UNIT_ID");

    Column supUnitNum = new Column();
    supUnitNum.setModel("SUP_UNIT.SUP_UNIT_NUM");
    supUnitNum.setEditable(false);

    Column supUnitName = new Column();
    supUnitName.setModel("SUP_UNIT.SUP_UNIT_NAME");
    supUnitName.setEditable(false);

    Column docDate = new Column();
    docDate.setModel("SUP_PROP.DOC_DATE");
    docDate.setEditable(false);

    Column docProp1 = new Column();
    docProp1.setModel("SUP_PROP.DOC_PROP_1");
    docProp1.setEditable(false);

    // Uses the same model as docProp1 but its own column name, so the raw code and its description
    // can both live in the dataset. prepareData decides which of the two is visible.
    Column docProp1Desc = new Column();
    docProp1Desc.setModel("SUP_PROP.DOC_PROP_1");
    docProp1Desc.setPrecision(30);
    docProp1Desc.setColumnName("DOC_PROP_1_DESC");
    docProp1Desc.setPickList(new PickListDescriptor(
        this.docProp1DataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DOC_PROP_1"},
        "DESCRIPTION",
        true
        ));
    docProp1Desc.setEditable(false);

    Column docProp2 = new Column();
    docProp2.setModel("SUP_PROP.DOC_PROP_2");
    docProp2.setEditable(false);

    Column docProp2Desc = new Column();
    docProp2Desc.setModel("SUP_PROP.DOC_PROP_2");
    docProp2Desc.setPrecision(30);
    docProp2Desc.setColumnName("DOC_PROP_2_DESC");
    docProp2Desc.setPickList(new PickListDescriptor(
        this.docProp2DataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DOC_PROP_2"},
        "DESCRIPTION",
        true
        ));
    docProp2Desc.setEditable(false);

    Column docProp3 = new Column();
    docProp3.setModel("SUP_PROP.DOC_PROP_3");
    docProp3.setEditable(false);

    Column docProp3Desc = new Column();
    docProp3Desc.setModel("SUP_PROP.DOC_PROP_3");
    docProp3Desc.setPrecision(30);
    docProp3Desc.setColumnName("DOC_PROP_3_DESC");
    docProp3Desc.setPickList(new PickListDescriptor(
        this.docProp3DataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DOC_PROP_3"},
        "DESCRIPTION",
        true
        ));
    docProp3Desc.setEditable(false);

    Column docProp4 = new Column();
    docProp4.setModel("SUP_PROP.DOC_PROP_4");
    docProp4.setEditable(false);

    Column docProp4Desc = new Column();
    docProp4Desc.setModel("SUP_PROP.DOC_PROP_4");
    docProp4Desc.setPrecision(30);
    docProp4Desc.setColumnName("DOC_PROP_4_DESC");
    docProp4Desc.setPickList(new PickListDescriptor(
        this.docProp4DataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DOC_PROP_4"},
        "DESCRIPTION",
        true
        ));
    docProp4Desc.setEditable(false);

    Column docProp5 = new Column();
    docProp5.setModel("SUP_PROP.DOC_PROP_5");
    docProp5.setEditable(false);

    Column docProp5Desc = new Column();
    docProp5Desc.setModel("SUP_PROP.DOC_PROP_5");
    docProp5Desc.setColumnName("DOC_PROP_5_DESC");
    docProp5Desc.setPrecision(30);
    docProp5Desc.setPickList(new PickListDescriptor(
        this.docProp5DataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DOC_PROP_5"},
        "DESCRIPTION",
        true
        ));
    docProp5Desc.setEditable(false);

    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("SUP_BXI.PROD_CLS_ID");

    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    prodClsCode.setEditable(false);

    Column prodName = new Column();
    prodName.setEditable(false);
    prodName.setModel("PROD_CLS.PROD_NAME");
    prodName.setEditable(false);

    Column colorId = new Column();
    colorId.setModel("SUP_BXI.COLOR_ID");
    colorId.setVisible(0);

    Column colorCode = new Column();
    colorCode.setVisible(0);
    // Both the color code and the color name resolve through colorDataSet by COLOR_ID. The load
    // row listener also writes COLOR_CODE directly for each loaded row.
    colorCode.setPickList(new PickListDescriptor(
        this.colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true
        ));
    colorCode.setModel("COLOR.COLOR_CODE");
    colorCode.setEditable(false);

    Column colorName = new Column();
    colorName.setPickList(new PickListDescriptor(
        this.colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true
        ));
    colorName.setModel("COLOR.COLOR_NAME");
    colorName.setEditable(false);

    // Hidden source string that the load row listener passes to SpecHelper.fillInEigenString to
    // fill the row's QTY values.
    Column egnStr = new Column();
    egnStr.setVisible(0);
    egnStr.setModel("SUP_BXI.EGN_STR");

    Column satId = new Column();
    satId.setVisible(0);
    satId.setModel("SUP_BXI.SAT_ID");

    Column satNum = new Column();
    satNum.setModel("SAT.SAT_NUM");
    satNum.setEditable(false);

    Column unitQty = new Column();
    unitQty.setModel("SUP_BXI.UNIT_QTY");
    unitQty.setVisible(0);

    // SUP_BOX must equal the sum of the five box columns that follow, as checked in validateData.
    // EXT_BOX and BND_BOX are read-only here.
    Column supBox = new Column();
    supBox.setModel("SUP_BXI.SUP_BOX");

    Column stkBox = new Column();
    stkBox.setModel("SUP_BXI.STK_BOX");

    Column expdExtBox = new Column();
    expdExtBox.setModel("SUP_BXI.EXPD_EXT_BOX");

    Column extBox = new Column();
    extBox.setModel("SUP_BXI.EXT_BOX");
    extBox.setEditable(false);

    Column expdBndBox = new Column();
    expdBndBox.setModel("SUP_BXI.EXPD_BND_BOX");

    Column bndBox = new Column();
    bndBox.setModel("SUP_BXI.BND_BOX");
    bndBox.setEditable(false);

    Column closed = new Column();
    closed.setVisible(0);
    closed.setModel("SUP_BXI.CLOSED");

    Column closedDesc = new Column();
    closedDesc.setPickList(new PickListDescriptor(
        this.closedDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CLOSED"},
        "DESCRIPTION",
        true
        ));
    closedDesc.setModel("SYS_CODE_DESC.CLOSED_DESC");

    // This array sets the fixed column order. The cross-tab columns are appended after these in
    // prepared.
    dataSet.setColumns(new Column[] {
      venderId,
      venderNum,
      venderName,
      unitId,
      unitCode,
      unitName,
      supDocType,
      supDocTypeDesc,
      supDocNum,
      supUnitId,
      supUnitNum,
      supUnitName,
      docDate,
      docProp1,
      docProp1Desc,
      docProp2,
      docProp2Desc,
      docProp3,
      docProp3Desc,
      docProp4,
      docProp4Desc,
      docProp5,
      docProp5Desc,
      prodClsId,
      prodClsCode,
      prodName,
      colorId,
      colorCode,
      colorName,
      egnStr,
      satId,
      satNum,
      unitQty,
      supBox,
      stkBox,
      expdExtBox,
      extBox,
      expdBndBox,
      bndBox,
      closed,
      closedDesc
        });

    // Opened here so the table has columns straight away. prepared closes it again, adds the
    // cross-tab columns and reopens it.
    dataSet.open();

    { // Cross-tab
      // Rows of this dataset are keyed by spec group, edition and spec, and carry a quantity. The
      // spec and edition columns look up specDataSet and editionDataSet.
      this.specQtyDataSet = new StorageDataSet();

      Column egnGrpId = new Column();
      egnGrpId.setVisible(0);
      egnGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

      Column specId = new Column();
      specId.setVisible(0);
      specId.setModel("SPEC.SPEC_ID");

      Column specCode = new Column();
      specCode.setPickList(new PickListDescriptor(
          this.specDataSet,
          new String[] {"SPEC_ID"},
          new String[] {"SPEC_CODE"},
          new String[] {"SPEC_ID"},
          "SPEC_CODE",
          true
          ));
      specCode.setWidth(6);
      specCode.setVisible(0);
      specCode.setModel("SPEC.SPEC_CODE");

      Column specNum = new Column();
      specNum.setPickList(new PickListDescriptor(
          this.specDataSet,
          new String[] {"SPEC_ID"},
          new String[] {"SPEC_NUM"},
          new String[] {"SPEC_ID"},
          "SPEC_NUM",
          true
          ));
      specNum.setVisible(0);
      specNum.setModel("SPEC.SPEC_NUM");

      Column specName = new Column();
      specName.setEditable(false);
      specName.setPickList(new PickListDescriptor(
          this.specDataSet,
          new String[] {"SPEC_ID"},
          new String[] {"SPEC_NAME"},
          new String[] {"SPEC_ID"},
          "SPEC_NAME",
          true
          ));
      specName.setModel("SPEC.SPEC_NAME");
      specName.setEditable(false);

      Column edition = new Column();
      edition.setModel("PROD_CLS.EDITION");
      edition.setVisible(0);
      Column editionDesc = new Column();
      editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
      editionDesc.setPickList(new PickListDescriptor(
          this.editionDataSet,
          new String[] {"CODE"},
          new String[] {"DESCRIPTION"},
          new String[] {"EDITION"},
          "DESCRIPTION",
          true
          ));

      Column egnQty = new Column();
      egnQty.setModel("EGN_TBL_DTL.QTY");
      egnQty.setEditable(false);

      this.specQtyDataSet.setColumns(new Column[] {
          egnGrpId,
          edition,
          editionDesc,
          specId,
          specCode,
          specNum,
          egnQty,
          specName
          });

      this.specQtyDataSet.open();
    }

    super.setTitle(DataModel.getDefault().getCaption("SUP_BXI"));

    // The size scales with row height, at 35 rows wide by 16 rows tall. For example, a row height
    // of 20 gives a 700 by 320 pane.
    this.listTablePane.setPreferredSize(new Dimension(
        this.listTable.getRowHeight() * 35,
        this.listTable.getRowHeight() * 16
        ));

    { // Cross-tab
      // Only the source dataset is attached here. Keys and expanded values are set in prepared,
      // because they come from prepareData's results.
      this.crossTabDataSet = new TdDataSet();
      this.crossTabDataSet.setDataSet(this.specQtyDataSet);
    }

    this.dataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());

    // New and Delete are hidden to match canInsert and canDelete being false. The toolbar
    // component right after Cancel is hidden as well.
    this.newButton.setVisible(false);
    this.saveButton.setVisible(true);
    this.deleteButton.setVisible(false);
    this.cancelButton.setVisible(true);
    this.mainToolBar.getComponent(
        this.mainToolBar.getComponentIndex(this.cancelButton) + 1
        ).setVisible(false);
  }

  /**
   * Slot layout: 0 colors, 1 specs, 2 spec values, 3 spec captions, 4 default spec number, 5 doc
   * types, 6 editions, 7 BOOLEAN codes for CLOSED, 8 to 12 DOC_PROP_1 to DOC_PROP_5 codes.
   * prepared reads the slots by these indexes, so any change must be made in both methods.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = SupplyBxi.class;

    Object[] result = new Object[13];

    result[0] = ColorHelper.getRecordSet();
    result[1] = SpecHelper.getRecordSet();
    result[2] = SpecHelper.getSpecValues();
    result[3] = SpecHelper.getSpecCaptions();
    result[4] = SpecHelper.getDefaultSpecNumber();
    result[5] = SysCodeHelper.getRecordSet("DOC_TYPE");
    result[6] = SysCodeHelper.getRecordSet("EDITION");
    result[7] = SysCodeHelper.getRecordSet("BOOLEAN");
    {
      // An empty record set with CODE and DESCRIPTION fields. The same instance goes into slots 8
      // to 12 until a configured code set replaces a slot.
      RecordFormat docPropRecordFormat = new RecordFormat("@");
      docPropRecordFormat.appendField(new RecordFieldFormat(
          "SYS_CODE_DTL.CODE"));
      docPropRecordFormat.appendField(new RecordFieldFormat(
          "SYS_CODE_DTL.DESCRIPTION"));

      RecordSet docPropRecordSet = new RecordSet(docPropRecordFormat);

      for (int i = 1; i <= 5; ++i) {
        result[7 + i] = docPropRecordSet;
      }
    }

    // Every property column is hidden first, and the parameter below re-shows only the listed
    // ones.
    for (final String propName : new String[] {"DOC_DATE", "SUP_UNIT_NUM",
         "SUP_UNIT_NAME", "DOC_PROP_1", "DOC_PROP_1_DESC", "DOC_PROP_2",
         "DOC_PROP_2_DESC", "DOC_PROP_3", "DOC_PROP_3_DESC", "DOC_PROP_4",
         "DOC_PROP_4_DESC", "DOC_PROP_5", "DOC_PROP_5_DESC"}) {
      this.dataSet.getColumn(propName).setVisible(0);
    }

    // A semicolon-separated list. DOC_DATE shows the date, and any entry starting with SUP_UNIT
    // shows both unit columns. DOC_PROP_n may carry "@setName", for example "DOC_PROP_2@SET" gives
    // the property DOC_PROP_2 and the code set SET.
    String suppliedProperties = SysParameterHelper.getValue(
        "SUPPLY_PROPERTIES");

    // With an empty parameter, every property column stays hidden.
    if (suppliedProperties.length() > 0) {
      for (String propName : suppliedProperties.split(";")) {
        if (propName.equals("DOC_DATE")) {
          this.dataSet.getColumn(propName).setVisible(1);
        }
        else if (propName.startsWith("SUP_UNIT")) {
          this.dataSet.getColumn("SUP_UNIT_NUM").setVisible(1);
          this.dataSet.getColumn("SUP_UNIT_NAME").setVisible(1);
        }

        int index = propName.indexOf("@");
        String codeSetName = null;

        // The check is index > 0, so an entry that starts with "@" is not split and keeps its full
        // text as the property name.
        if (index > 0) {
          codeSetName = propName.substring(index + 1);
          propName = propName.substring(0, index);
        }

        if (propName.startsWith("DOC_PROP_")) {
          try {
            // A non-numeric suffix throws here and the entry is skipped by the catch below.
            // Numbers outside 1 to 5 are ignored.
            int num = Integer.parseInt(propName.substring("DOC_PROP_".length()));

            if (num >= 1 && num <= 5) {
              RecordSet propCodeRecordSet = null;

              if (codeSetName != null && codeSetName.length() > 0) {
                propCodeRecordSet = CodeTable.defaultCodeTable
                    .getRecordSet(codeSetName);
              }

              // With no code set, or a lookup that returns null, the raw code column is shown.
              // Otherwise the description column is shown and its lookup is filled, for example
              // DOC_PROP_3 fills result[10], which prepared loads into docProp3DataSet.
              if (propCodeRecordSet == null) {
                this.dataSet.getColumn(propName).setVisible(1);
              }
              else {
                this.dataSet.getColumn(propName + "_DESC").setVisible(1);

                result[7 + num] = propCodeRecordSet;
              }
            }
          }
          catch (Exception ex) {
            // Malformed property entries are skipped.
          }
        }
      }
    }

    return result;
  }

  /**
   * Receives the array built by prepareData. It loads the lookups from slots 0, 1 and 5 to 12, and
   * uses slots 2 to 4 for the cross-tab.
   */
  protected void prepared(Object data) {
    Object[] result = (Object[])data;

    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet)result[0]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet)result[1]);
    DataSetHelper.loadFromRecordSet(this.docTypeDataSet, (RecordSet)result[5]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet)result[6]);
    DataSetHelper.loadFromRecordSet(this.closedDataSet, (RecordSet)result[7]);
    DataSetHelper.loadFromRecordSet(
        this.docProp1DataSet, (RecordSet)result[8]);
    DataSetHelper.loadFromRecordSet(
        this.docProp2DataSet, (RecordSet)result[9]);
    DataSetHelper.loadFromRecordSet(
        this.docProp3DataSet, (RecordSet)result[10]);
    DataSetHelper.loadFromRecordSet(
        this.docProp4DataSet, (RecordSet)result[11]);
    DataSetHelper.loadFromRecordSet(
        this.docProp5DataSet, (RecordSet)result[12]);

    // Header grouping comes from SpecHelper, and groups are taken from the SPEC_GRP_ID column.
    this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.listTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    { // Cross-tab
      // Uses the cross-tab's own key and value spec strings. Expanded values, captions and the
      // default come from result[2], result[3] and result[4], and the expanded key is SPEC_NUM.
      this.crossTabDataSet.setKeyColumns(new String[] {
          "EDITION:#*=EDITION_DESC",
          "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
      });
      this.crossTabDataSet.setValueColumns(new String[] {"QTY=#S"});
      this.crossTabDataSet.setEnabledValueColumns(new String[] {"QTY"});
      this.crossTabDataSet.setExpandedKeyValues((ArrayList)result[2]);
      this.crossTabDataSet.setExpandedKeyCaptions((HashMap)result[3]);
      this.crossTabDataSet.setExpandedKeyName("SPEC_NUM");
      this.crossTabDataSet.setDefaultExpandedKeyValue((Variant)result[4]);
    }

    // Both datasets are closed before the main dataset's columns change. Each cross-tab column
    // gets preferred ordinal -1 and is then cloned onto dataSet, so the clones come after the
    // fixed columns.
    this.dataSet.close();
    this.crossTabDataSet.close();

    for (int i = 0; i < this.crossTabDataSet.columnCount(); ++i) {
      this.crossTabDataSet.getColumn(i).setPreferredOrdinal(-1);
      this.dataSet.addColumn(this.crossTabDataSet.getColumn(i).cloneColumn());
    }

    // Clearing and then resetting the table's dataset makes the table pick up the changed column
    // set before the dataset is reopened.
    this.listTable.setDataSet(null);
    this.listTable.setDataSet(this.dataSet);

    this.dataSet.open();
  }

  /**
   * View and modify rights are checked against Global.UNKNOWN_ID rather than a specific entity.
   * Insert and delete are always denied.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder entityId = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "SUPPLY_BXI_VIEW",
        Global.UNKNOWN_ID, entityId);
    this.canInsert = false;
    this.canModify = SysUserPaHelper.validate(null, "SUPPLY_BXI_MODIFY",
        Global.UNKNOWN_ID, entityId);
    this.canDelete = false;
  }

  protected void validateData(ReadWriteRow entityRow, ReadRow metaDataRow)
      throws Exception {
    // Missing box counts default to zero before the balance check, so each null field counts as 0
    // in the sum.
    if (entityRow.isNull("STK_BOX")) {
      entityRow.setBigDecimal("STK_BOX", BigDecimal.ZERO);
    }

    if (entityRow.isNull("EXPD_EXT_BOX")) {
      entityRow.setBigDecimal("EXPD_EXT_BOX", BigDecimal.ZERO);
    }

    if (entityRow.isNull("EXT_BOX")) {
      entityRow.setBigDecimal("EXT_BOX", BigDecimal.ZERO);
    }

    if (entityRow.isNull("EXPD_BND_BOX")) {
      entityRow.setBigDecimal("EXPD_BND_BOX", BigDecimal.ZERO);
    }

    if (entityRow.isNull("BND_BOX")) {
      entityRow.setBigDecimal("BND_BOX", BigDecimal.ZERO);
    }

    // SUP_BOX is not defaulted. For example, SUP_BOX 10 with STK 4, EXPD_EXT 3, EXT null (so 0),
    // EXPD_BND 2 and BND 1 sums to 10 and passes, while SUP_BOX 11 would throw.
    BigDecimal supBox = entityRow.getBigDecimal("SUP_BOX");
    BigDecimal stkBox = entityRow.getBigDecimal("STK_BOX");
    BigDecimal expdExtBox = entityRow.getBigDecimal("EXPD_EXT_BOX");
    BigDecimal extBox = entityRow.getBigDecimal("EXT_BOX");
    BigDecimal expdBndBox = entityRow.getBigDecimal("EXPD_BND_BOX");
    BigDecimal bndBox = entityRow.getBigDecimal("BND_BOX");

    // compareTo ignores scale, so 10 and 10.00 count as equal here, whereas equals would treat
    // them as different.
    if (supBox.compareTo(stkBox.add(expdExtBox).add(extBox).add(expdBndBox)
        .add(bndBox)) != 0) {
      throw new Exception(resourceBundle.getString(
          "MSG_INVALID_BOX_ARRANGED"));
    }
  }

  /**
   * The entity is sent to the remote SupplyBxi arrange method. entityId starts as an empty
   * TransientRecordSet and returns whatever arrange leaves in it. A false result becomes a
   * RemoteException carrying the error message from errMsgHolder.
   */
  protected Object flushEntity(Object entity) throws Exception {
    VariantHolder entityId = new VariantHolder();

    entityId.value = new TransientRecordSet();

    VariantHolder errMsgHolder = new VariantHolder();
    SupplyBxi supplyBxi = (new RMIProxy(Consumer
        .getDefaultConsumer().getSession()).newStub(SupplyBxi.class));

    if (!supplyBxi.arrange(entity, entityId, errMsgHolder)) {
      throw new RemoteException((String)errMsgHolder.value);
    }

    return entityId.value;
  }

  protected void prepareConditions() {
    // Only the PROD_CLS_CODE condition gets this picker, which opens the product class dialog.
    ConditionItemsHelper.bindPicker(
        this.conditionItems,
        new String[] {"PROD_CLS_CODE"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
        Object value = null;
        RecordSet recordSet;

        if (item.name.equals("PROD_CLS_CODE")) {
          recordSet = ProductClassSelectDialog
              .select(SupplyBxiFrame.this, null, true, false);

          if (recordSet != null) {
            // More than one selected class gives a String array of codes. Otherwise the first
            // record's code is used as a single String.
            if (recordSet.recordCount() > 1) {
              String[] codes = new String[recordSet.recordCount()];

              for (int i = 0; i < codes.length; ++i) {
                codes[i] = recordSet.getRecord(i).getField("PROD_CLS_CODE")
                    .getString();
              }

              value = codes;
            }
            else {
              value = recordSet.getRecord(0).getField("PROD_CLS_CODE")
                  .getString();
            }
          }
        }

        // When the dialog is cancelled, value stays null, so the holder keeps its previous value
        // and false is returned.
        if (value != null) {
          valueHolder.value = value;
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
   * Runs for each row loaded into the main dataset.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow values) {
      // The color code is filled from ColorHelper by COLOR_ID.
      try {
        values.setString("COLOR_CODE", ColorHelper.getByColorId(
            values.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
            .getString());
      }
      catch (Exception ex) {
        // Unknown colors leave COLOR_CODE unset.
      }

      // The row's EGN_STR is then passed to SpecHelper.fillInEigenString to fill its QTY values.
      SpecHelper.fillInEigenString(values.getString("EGN_STR"), values, "QTY",
          true);
    }
  }
}
