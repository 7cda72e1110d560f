/*
 * Shows a grid of box-arrangement rows and saves changes to them: each row's box counts are
 * checked, then the row is sent through a remote arrange call. initComponents declares the fixed
 * columns, the empty lookup datasets behind their pick lists, and a source layout for a TdDataSet
 * pivot. prepareData fetches the lookup record sets and uses a system parameter to pick which
 * property columns are visible. prepared loads the lookups, configures the pivot and appends its
 * columns to dataSet. A load-row listener then fills COLOR_CODE and the pivot quantities for each
 * row as it loads.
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
import com.jalratro.crosslink.sdbalance.balance.intf.DemandBxi;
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

public class DemandBxiFrame
    extends SingleDataSetFrame {
  /**
   * If initComponents throws, the exception is only printed, so pack still runs and the frame is
   * built with whatever columns were set up before the failure.
   */
  public DemandBxiFrame() {
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

//For dynamic data
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  /**
   * Pivot view over pivotSourceDataSet; prepared clones its generated columns into dataSet, so the
   * grid shows the pivoted spec quantities beside the fixed columns.
   */
  private TdDataSet pivotDataSet;
  private StorageDataSet docTypeDataSet;
  /**
   * Gives the pivot its column layout of group, edition, spec and QTY; no rows are added to it
   * here.
   */
  private StorageDataSet pivotSourceDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet closedDataSet;
  /**
   * Each of these five starts empty and is loaded in prepared from slots 8 to 12 of prepareData's
   * array, which hold real codes only when DEMAND_PROPERTIES names a code table for that property.
   */
  private StorageDataSet docProp1DataSet;
  private StorageDataSet docProp2DataSet;
  private StorageDataSet docProp3DataSet;
  private StorageDataSet docProp4DataSet;
  private StorageDataSet docProp5DataSet;

  private void initComponents() throws Exception {
    // The lookup datasets must exist before the PickListDescriptors below reference them; they
    // stay empty until prepared loads them.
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

    // Columns given setVisible(0) stay in each row as IDs or codes that pick lists, the listener
    // or the save use, but are not shown in the grid.
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("UNIT_PROD_CLS.VENDER_ID");

    Column column2 = new Column();
    column2.setModel("VENDER.VENDER_NUM");

    Column column3 = new Column();
    column3.setModel("VENDER.VENDER_NAME");

    Column column4 = new Column();
    column4.setVisible(0);
    column4.setModel("DMD_BXI.UNIT_ID");

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("SYS_UNIT.UNIT_CODE");

    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("SYS_UNIT.UNIT_NAME");

    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("DMD_BXI.DMD_DOC_TYPE");

    Column column8 = new Column();
    // Shows the DESCRIPTION from docTypeDataSet that matches the row's DMD_DOC_TYPE code, in place
    // of the raw code.
    column8.setPickList(new PickListDescriptor(docTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                               new String[] {"DMD_DOC_TYPE"}, "DESCRIPTION", true));
    column8.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    column8.setEditable(false);

    Column column9 = new Column();
    column9.setModel("DMD_BXI.DMD_DOC_NUM");
    column9.setEditable(false);

    Column column10 = new Column();
    column10.setVisible(0);
    column10.setModel("DMD_PROP.DMD_UNIT_ID");

    Column column11 = new Column();
    column11.setModel("DMD_UNIT.DMD_UNIT_NUM");
    column11.setEditable(false);

    Column column12 = new Column();
    column12.setModel("DMD_UNIT.DMD_UNIT_NAME");
    column12.setEditable(false);

    Column column13 = new Column();
    column13.setModel("SUP_PROP.DOC_DATE");
    column13.setEditable(false);

    Column column14 = new Column();
    column14.setModel("SUP_PROP.DOC_PROP_1");
    column14.setEditable(false);

    // Same model as column14 but named DOC_PROP_1_DESC, so the raw code and its looked-up
    // description can be separate columns; prepareData makes at most one of the pair visible.
    Column column15 = new Column();
    column15.setModel("SUP_PROP.DOC_PROP_1");
    column15.setPrecision(30);
    column15.setColumnName("DOC_PROP_1_DESC");
    column15.setPickList(new PickListDescriptor(docProp1DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"DOC_PROP_1"}, "DESCRIPTION", true));
    column15.setEditable(false);

    Column column16 = new Column();
    column16.setModel("SUP_PROP.DOC_PROP_2");
    column16.setEditable(false);

    Column column17 = new Column();
    column17.setModel("SUP_PROP.DOC_PROP_2");
    column17.setPrecision(30);
    column17.setColumnName("DOC_PROP_2_DESC");
    column17.setPickList(new PickListDescriptor(docProp2DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"DOC_PROP_2"}, "DESCRIPTION", true));
    column17.setEditable(false);

    Column column18 = new Column();
    column18.setModel("SUP_PROP.DOC_PROP_3");
    column18.setEditable(false);

    Column column19 = new Column();
    column19.setModel("SUP_PROP.DOC_PROP_3");
    column19.setPrecision(30);
    column19.setColumnName("DOC_PROP_3_DESC");
    column19.setPickList(new PickListDescriptor(docProp3DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"DOC_PROP_3"}, "DESCRIPTION", true));
    column19.setEditable(false);

    Column column20 = new Column();
    column20.setModel("SUP_PROP.DOC_PROP_4");
    column20.setEditable(false);

    Column column21 = new Column();
    column21.setModel("SUP_PROP.DOC_PROP_4");
    column21.setPrecision(30);
    column21.setColumnName("DOC_PROP_4_DESC");
    column21.setPickList(new PickListDescriptor(docProp4DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"DOC_PROP_4"}, "DESCRIPTION", true));
    column21.setEditable(false);

    Column column22 = new Column();
    column22.setModel("SUP_PROP.DOC_PROP_5");
    column22.setEditable(false);

    Column column23 = new Column();
    column23.setModel("SUP_PROP.DOC_PROP_5");
    column23.setColumnName("DOC_PROP_5_DESC");
    column23.setPrecision(30);
    column23.setPickList(new PickListDescriptor(docProp5DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"DOC_PROP_5"}, "DESCRIPTION", true));
    column23.setEditable(false);

    Column column24 = new Column();
    column24.setVisible(0);
    column24.setModel("DMD_BXI.PROD_CLS_ID");

    Column column25 = new Column();
    column25.setModel("PROD_CLS.PROD_CLS_CODE");
    column25.setEditable(false);

    Column column26 = new Column();
    column26.setEditable(false);
    column26.setModel("PROD_CLS.PROD_NAME");
    column26.setEditable(false);

    Column column27 = new Column();
    column27.setModel("DMD_BXI.COLOR_ID");
    column27.setVisible(0);

    // The load-row listener also writes COLOR_CODE directly from ColorHelper, so this column is
    // set even when the pick list finds no match.
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
                                                new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column28.setModel("COLOR.COLOR_CODE");
    column28.setEditable(false);

    Column column29 = new Column();
    column29.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                                                new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column29.setModel("COLOR.COLOR_NAME");
    column29.setEditable(false);

    // EGN_STR is hidden but read by the load-row listener, which passes it to SpecHelper to fill
    // the QTY pivot columns.
    Column column30 = new Column();
    column30.setVisible(0);
    column30.setModel("DMD_BXI.EGN_STR");

    Column column31 = new Column();
    column31.setVisible(0);
    column31.setModel("DMD_BXI.SAT_ID");

    Column column32 = new Column();
    column32.setModel("SAT.SAT_NUM");
    column32.setEditable(false);

    Column column33 = new Column();
    column33.setModel("DMD_BXI.UNIT_QTY");
    column33.setVisible(0);

    // DMD_BOX and the five box columns after it are the values validateData compares; EXT_BOX and
    // BND_BOX are shown read-only.
    Column column34 = new Column();
    column34.setModel("DMD_BXI.DMD_BOX");

    Column column35 = new Column();
    column35.setModel("DMD_BXI.STK_BOX");

    Column column36 = new Column();
    column36.setModel("DMD_BXI.EXPD_EXT_BOX");

    Column column37 = new Column();
    column37.setModel("DMD_BXI.EXT_BOX");
    column37.setEditable(false);

    Column column38 = new Column();
    column38.setModel("DMD_BXI.EXPD_BND_BOX");

    Column column39 = new Column();
    column39.setModel("DMD_BXI.BND_BOX");
    column39.setEditable(false);

    Column column40 = new Column();
    column40.setVisible(0);
    column40.setModel("DMD_BXI.CLOSED");

    Column column41 = new Column();
    // CLOSED is shown through the BOOLEAN code table, which prepareData puts in slot 7 and
    // prepared loads into closedDataSet.
    column41.setPickList(new PickListDescriptor(closedDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"CLOSED"}, "DESCRIPTION", true));
    column41.setModel("SYS_CODE_DESC.CLOSED_DESC");

    dataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6, column7, column8, column9,
               column10, column11, column12, column13, column14, column15, column16, column17, column18, column19,
               column20, column21, column22, column23, column24, column25, column26, column27, column28, column29,
               column30, column31, column32, column33, column34, column35, column36, column37, column38, column39,
               column40, column41});
    // Opened here with the fixed columns only; prepared closes it again to append the pivot
    // columns.
    dataSet.open();

    // Source for the pivot: SPEC_GRP_ID, EDITION and the SPEC columns serve as keys and QTY as the
    // value, as set up in prepared.
    pivotSourceDataSet = new StorageDataSet();
    Column column42 = new Column();
    column42.setVisible(0);
    column42.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column43 = new Column();
    column43.setVisible(0);
    column43.setModel("SPEC.SPEC_ID");

    Column column44 = new Column();
    column44.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
                                                new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column44.setWidth(6);
    column44.setVisible(0);
    column44.setModel("SPEC.SPEC_CODE");

    Column column45 = new Column();
    column45.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                                                new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column45.setVisible(0);
    column45.setModel("SPEC.SPEC_NUM");

    Column column46 = new Column();
    column46.setEditable(false);
    column46.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                                                new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column46.setModel("SPEC.SPEC_NAME");
    column46.setEditable(false);

    Column column47 = new Column();
    column47.setModel("PROD_CLS.EDITION");
    column47.setVisible(0);

    Column column48 = new Column();
    column48.setModel("SYS_CODE_DESC.EDITION_DESC");
    column48.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                                                new String[] {"EDITION"}, "DESCRIPTION", true));

    Column column49 = new Column();
    column49.setModel("EGN_TBL_DTL.QTY");
    column49.setEditable(false);

    pivotSourceDataSet.setColumns(new Column[] {
                                  column42, column47, column48, column43, column44, column45, column49, column46});
    pivotSourceDataSet.open();

    setTitle(DataModel.getDefault().getCaption("DMD_BXI"));
    // Sizes the list pane in row heights, 35 wide by 16 high, so it scales with the table's row
    // height.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 16));

    //Creates PivotDataSet from PivotSourceDataSet.
    pivotDataSet = new TdDataSet();

    pivotDataSet.setDataSet(pivotSourceDataSet);

    // Registered before any rows load, so every loaded row gets its color code and pivot
    // quantities.
    dataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());

    // Only save and cancel stay visible, which matches checkPrivileges, where insert and delete
    // are always false.
    newButton.setVisible(false);
    saveButton.setVisible(true);
    deleteButton.setVisible(false);
    cancelButton.setVisible(true);
    // Hides the toolbar component that directly follows cancelButton.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);

  }

  /**
   * Builds a 13-slot array: 0 colors, 1 specs, 2 spec values, 3 spec captions, 4 default spec
   * number, 5 document types, 6 editions, 7 boolean codes, 8 to 12 the five property code lists.
   * prepared reads these exact indexes, so both methods must change together.
   */
  protected Object prepareData() throws Exception {
    entityClass = DemandBxi.class;
    Object[] data = new Object[13];
    data[0] = ColorHelper.getRecordSet();
    data[1] = SpecHelper.getRecordSet();
    data[2] = SpecHelper.getSpecValues();
    data[3] = SpecHelper.getSpecCaptions();
    data[4] = SpecHelper.getDefaultSpecNumber();
    data[5] = SysCodeHelper.getRecordSet("DOC_TYPE");
    data[6] = SysCodeHelper.getRecordSet("EDITION");
    data[7] = SysCodeHelper.getRecordSet("BOOLEAN");
    // An empty CODE and DESCRIPTION record set; one instance fills slots 8 to 12, so a property
    // pick list has no entries unless a code table replaces it below.
    RecordFormat empty = new RecordFormat("@");
    empty.appendField(new RecordFieldFormat("SYS_CODE_DTL.CODE"));
    empty.appendField(new RecordFieldFormat("SYS_CODE_DTL.DESCRIPTION"));
    RecordSet rs = new RecordSet(empty);
    // i runs 1 to 5, filling data[8] through data[12].
    for (int i = 1; i <= 5; ++i) {
      data[7 + i] = rs;
    }
    // Every optional column is hidden first, then only the entries listed in the parameter are
    // turned back on.
    for (String column : new String[] {
         "DOC_DATE",
         "DMD_UNIT_NUM",
         "DMD_UNIT_NAME",
         "DOC_PROP_1",
         "DOC_PROP_1_DESC",
         "DOC_PROP_2",
         "DOC_PROP_2_DESC",
         "DOC_PROP_3",
         "DOC_PROP_3_DESC",
         "DOC_PROP_4",
         "DOC_PROP_4_DESC",
         "DOC_PROP_5",
         "DOC_PROP_5_DESC"}) {
      this.dataSet.getColumn(column).setVisible(0);
    }
    // Entries are separated by ';'. For "DOC_DATE;DMD_UNIT;DOC_PROP_2@X" the steps below show
    // DOC_DATE and both unit columns, then split off X as a code table for property 2.
    String demandProperties = SysParameterHelper.getValue("DEMAND_PROPERTIES");
    // An empty parameter leaves all the optional columns hidden and all five property lists empty.
    if (demandProperties.length() > 0) {
      for (String prop : demandProperties.split(";")) {
        if (prop.equals("DOC_DATE")) {
          this.dataSet.getColumn(prop).setVisible(1);
        } else if (prop.startsWith("DMD_UNIT")) {
          this.dataSet.getColumn("DMD_UNIT_NUM").setVisible(1);
          this.dataSet.getColumn("DMD_UNIT_NAME").setVisible(1);
        }
        // Only an '@' after the first character splits off a code table name; one at position 0
        // gives i == 0 and leaves prop unchanged.
        int i = prop.indexOf("@");
        String codeTableName = null;
        if (i > 0) {
          codeTableName = prop.substring(i + 1);
          prop = prop.substring(0, i);
        }
        if (prop.startsWith("DOC_PROP_")) {
          try {
            // For DOC_PROP_2 this parses 2; a suffix that is not a number throws, and that
            // exception is caught and the entry skipped, so the other entries still apply.
            int index = Integer.parseInt(prop.substring("DOC_PROP_".length()));
            if (index >= 1 && index <= 5) {
              RecordSet docPropRs = null;
              if (codeTableName != null && codeTableName.length() > 0) {
                docPropRs = CodeTable.defaultCodeTable.getRecordSet(
                    codeTableName);
              }
              // With no code table, or one that returns null, the raw code column is shown.
              // Otherwise the description column is shown and the code table fills data[7 +
              // index], for example data[9] for property 2.
              if (docPropRs == null) {
                this.dataSet.getColumn(prop).setVisible(1);
              } else {
                this.dataSet.getColumn(prop + "_DESC").setVisible(1);
                data[7 + index] = docPropRs;
              }
            }
          } catch (Exception ex) {
          }
        }
      }
    }
    return data;
  }

  protected void prepared(Object data) {
//Datasets must be close befor operating.
    Object[] objs = (Object[])data;
    // Each slot goes to the lookup dataset whose pick list in initComponents needs it; slots 2 to
    // 4 are used for the pivot further down.
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)objs[0]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)objs[1]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet)objs[5]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)objs[6]);
    DataSetHelper.loadFromRecordSet(closedDataSet, (RecordSet)objs[7]);
    DataSetHelper.loadFromRecordSet(docProp1DataSet, (RecordSet)objs[8]);
    DataSetHelper.loadFromRecordSet(docProp2DataSet, (RecordSet)objs[9]);
    DataSetHelper.loadFromRecordSet(docProp3DataSet, (RecordSet)objs[10]);
    DataSetHelper.loadFromRecordSet(docProp4DataSet, (RecordSet)objs[11]);
    DataSetHelper.loadFromRecordSet(docProp5DataSet, (RecordSet)objs[12]);

    // Groups the spec headers with SpecHelper's group map keyed on the SPEC_GRP_ID column.
    listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Keys the pivot on EDITION and SPEC_NUM, with QTY as its one value column and the only
    // enabled one. SPEC_NUM is the expanded key, using slot 2's values, slot 3's captions and slot
    // 4's default.
    pivotDataSet.setKeyColumns(new String[] {"EDITION:#*=EDITION_DESC",
                               "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
    pivotDataSet.setValueColumns(new String[] {"QTY=#S"});
    pivotDataSet.setEnabledValueColumns(new String[] {"QTY"});
    pivotDataSet.setExpandedKeyValues((ArrayList)objs[2]);
    pivotDataSet.setExpandedKeyCaptions((HashMap)objs[3]);
    pivotDataSet.setExpandedKeyName("SPEC_NUM");
    pivotDataSet.setDefaultExpandedKeyValue((Variant)objs[4]);

    dataSet.close();
    pivotDataSet.close();

    // Each pivot column gets preferred ordinal -1 and a clone of it is appended to dataSet after
    // the fixed columns.
    for (int i = 0; i < pivotDataSet.columnCount(); ++i) {
      pivotDataSet.getColumn(i).setPreferredOrdinal( -1);
      dataSet.addColumn(pivotDataSet.getColumn(i).cloneColumn());
    }
    // Clearing and resetting the table's dataset makes it rebind to dataSet, which now has the
    // extra pivot columns.
    listTable.setDataSet(null);
    listTable.setDataSet(dataSet);
    dataSet.open();
  }

  /**
   * View and modify rights come from SysUserPaHelper, with one VariantHolder shared by both calls;
   * insert and delete are always denied.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vhCompanyId = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "DEMAND_BXI_VIEW", Global.UNKNOWN_ID, vhCompanyId);
    canInsert = false;
    canModify = SysUserPaHelper.validate(null, "DEMAND_BXI_MODIFY", Global.UNKNOWN_ID, vhCompanyId);
    canDelete = false;
  }

  /**
   * Empty box counts default to 0 before the check. The stocked, expected-external, external,
   * expected-bound and bound boxes must then add up exactly to DMD_BOX: for DMD_BOX 10 with the
   * other five at 2,2,2,2,2 the row passes, and with 2,2,2,2,1 it is rejected.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.isNull("STK_BOX")) {
      row.setBigDecimal("STK_BOX", BigDecimal.ZERO);
    }
    if (row.isNull("EXPD_EXT_BOX")) {
      row.setBigDecimal("EXPD_EXT_BOX", BigDecimal.ZERO);
    }
    if (row.isNull("EXT_BOX")) {
      row.setBigDecimal("EXT_BOX", BigDecimal.ZERO);
    }
    if (row.isNull("EXPD_BND_BOX")) {
      row.setBigDecimal("EXPD_BND_BOX", BigDecimal.ZERO);
    }
    if (row.isNull("BND_BOX")) {
      row.setBigDecimal("BND_BOX", BigDecimal.ZERO);
    }
    BigDecimal dmdBox = row.getBigDecimal("DMD_BOX");
    BigDecimal stkBox = row.getBigDecimal("STK_BOX");
    BigDecimal expdExtBox = row.getBigDecimal("EXPD_EXT_BOX");
    BigDecimal extBox = row.getBigDecimal("EXT_BOX");
    BigDecimal expdBndBox = row.getBigDecimal("EXPD_BND_BOX");
    BigDecimal bndBox = row.getBigDecimal("BND_BOX");
    // compareTo is used rather than equals, so 10 and 10.00 count as equal; BigDecimal.equals
    // would also compare scale.
    if (dmdBox.compareTo(stkBox.add(expdExtBox).add(extBox).add(expdBndBox).
                         add(bndBox)) != 0) {
      throw new Exception(resources.getString("MSG_INVALID_BOX_ARRANGED"));
    }
  }

  /**
   * Sends the entity to the remote arrange method. vhRs starts as an empty TransientRecordSet and
   * vhErrorMsg collects the error text. A false result becomes a RemoteException carrying that
   * text; otherwise whatever is left in vhRs.value is returned.
   */
  protected Object flushEntity(Object detachedEntity) throws Exception {
    VariantHolder vhRs = new VariantHolder();
    vhRs.value = new TransientRecordSet();
    VariantHolder vhErrorMsg = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
        DemandBxi.class).arrange(
        detachedEntity, vhRs, vhErrorMsg)) {
      throw new RemoteException( (String)vhErrorMsg.value);
    }
    return vhRs.value;
  }

  /**
   * Attaches a picker to the PROD_CLS_CODE condition. It opens the product class dialog and stores
   * one code as a String, or several as a String array.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"PROD_CLS_CODE"},
                                    new ConditionValuePickable() {
      public boolean pick(final ConditionItem conditionItem,
                          final VariantHolder<Object> vhValue) {
        Object value = null;
        if (conditionItem.name.equals("PROD_CLS_CODE")) {
          RecordSet rs = ProductClassSelectDialog.select(
              DemandBxiFrame.this, null, true, false);
          if (rs != null) {
            int size = rs.recordCount();
            // With more than one selected class, all their codes go into an array; with exactly
            // one, only that code's string is stored.
            if (size > 1) {
              String[] names = new String[size];
              for (int i = 0; i < size; i++) {
                names[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
              }
              value = names;
            } else {
              value = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
            }
          }
        }
        // When nothing is picked, the dialog returns null, vhValue is left unchanged and false is
        // returned.
        if (value != null) {
          vhValue.value = value;
        }
        if (value != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }

  /**
   * Runs for each row as it loads and fills in values that the database row does not carry
   * directly.
   */
  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(final int rowNum, final ReadWriteRow row) {

      // Looks up the color by COLOR_ID. Any failure, such as no matching color, is ignored, and
      // COLOR_CODE keeps the value it was loaded with.
      try {
        row.setString("COLOR_CODE",
                      ColorHelper.
                      getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      }
      catch (Exception e) {
      }

      // Passes the row's EGN_STR to SpecHelper with QTY as the value name, so the appended pivot
      // columns are filled for this row.
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  /**
   * Loaded once per class from the "Res" bundle in this package; validateData takes its rejection
   * message from it.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(
      DemandBxiFrame.class.getPackage().getName() + ".Res");

}
