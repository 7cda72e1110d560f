/*
 * Shows bound document rows in a list where the only change the user can make is to submit rows
 * for unbinding. initComponents defines a twenty-column main data set and a separate spec-quantity
 * set, which a TdDataSet turns into per-spec quantity columns. prepareData fetches lookup record
 * sets, and prepared loads them, configures the TdDataSet and clones its columns onto the main
 * set. As each row loads, a listener fills in its color code and spreads its EGN_STR text over the
 * quantity columns. flushEntity sends the edited rows to the remote unbind call, and
 * prepareConditions adds a product-class picker to the search conditions.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.SdBindingBxi;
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

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

public class SdBindingBxiFrame extends SingleDataSetFrame {

  /**
   * Constructor
   */
  public SdBindingBxiFrame() {
    // A failure while building columns is only printed, so the frame is still packed and shown
    // with whatever was set up before the exception.
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  private StorageDataSet colorSet;

  private StorageDataSet specSet;

  /**
   * Pivots the rows of specQtySet into extra columns keyed by edition and spec number; prepared
   * copies those columns into dataSet.
   */
  private TdDataSet tdDataSet;

  /**
   * Shared lookup for both the supply and the demand document-type pick lists.
   */
  private StorageDataSet docTypeSet;

  private StorageDataSet specQtySet;

  private StorageDataSet editionSet;

  private void initComponents() throws Exception {
    docTypeSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();
    editionSet = new StorageDataSet();

    // initialize the column
    Column c;

    // Each array slot gets its own new Column, and every column is then fetched again by index, so
    // the value left in c by this array is never used.
    dataSet.setColumns(new Column[] {
        c = new Column(), c = new Column(), c = new Column(), c = new Column(),
        c = new Column(), c = new Column(), c = new Column(), c = new Column(),
        c = new Column(), c = new Column(), c = new Column(), c = new Column(),
        c = new Column(), c = new Column(), c = new Column(), c = new Column(),
        c = new Column(), c = new Column(), c = new Column(), c = new Column()});

    c = dataSet.getColumn(0);
    c.setVisible(0);
    c.setModel("SD_BND_BXI.UNIT_ID");

    c = dataSet.getColumn(1);
    c.setVisible(0);
    c.setModel("SYS_UNIT.UNIT_CODE");

    c = dataSet.getColumn(2);
    c.setVisible(0);
    c.setModel("SYS_UNIT.UNIT_NAME");

    c = dataSet.getColumn(3);
    c.setVisible(0);
    c.setModel("SD_BND_BXI.SUP_DOC_TYPE");

    c = dataSet.getColumn(4);
    c.setPickList(new PickListDescriptor(docTypeSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SUP_DOC_TYPE"},
        "DESCRIPTION", true));
    c.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    c.setEditable(false);

    c = dataSet.getColumn(5);
    c.setModel("SD_BND_BXI.SUP_DOC_NUM");
    c.setEditable(false);

    c = dataSet.getColumn(6);
    c.setVisible(0);
    c.setModel("SD_BND_BXI.DMD_DOC_TYPE");

    c = dataSet.getColumn(7);
    c.setPickList(new PickListDescriptor(docTypeSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DMD_DOC_TYPE"},
        "DESCRIPTION", true));
    c.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    c.setEditable(false);

    c = dataSet.getColumn(8);
    c.setModel("SD_BND_BXI.DMD_DOC_NUM");
    c.setEditable(false);

    c = dataSet.getColumn(9);
    c.setVisible(0);
    c.setModel("SD_BND_BXI.PROD_CLS_ID");

    c = dataSet.getColumn(10);
    c.setModel("PROD_CLS.PROD_CLS_CODE");
    c.setEditable(false);

    c = dataSet.getColumn(11);
    c.setEditable(false);
    c.setModel("PROD_CLS.PROD_NAME");
    c.setEditable(false);

    c = dataSet.getColumn(12);
    c.setModel("SD_BND_BXI.COLOR_ID");
    c.setVisible(0);

    c = dataSet.getColumn(13);
    c.setVisible(0);
    c.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE",
        true));
    c.setModel("COLOR.COLOR_CODE");
    c.setEditable(false);

    c = dataSet.getColumn(14);
    c.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME",
        true));
    c.setModel("COLOR.COLOR_NAME");
    c.setEditable(false);

    c = dataSet.getColumn(15);
    c.setVisible(0);
    c.setModel("SD_BND_BXI.EGN_STR");

    c = dataSet.getColumn(16);
    c.setVisible(0);
    c.setModel("SD_BND_BXI.SAT_ID");

    c = dataSet.getColumn(17);
    c.setModel("SAT.SAT_NUM");
    c.setEditable(false);

    c = dataSet.getColumn(18);
    c.setModel("SD_BND_BXI.UNIT_QTY");
    c.setVisible(0);

    c = dataSet.getColumn(19);
    c.setModel("SD_BND_BXI.BOX");
    // The set is opened only after every column has its model, and prepared closes and reopens it
    // once the pivot columns are added.
    dataSet.open();

    specQtySet = new StorageDataSet();
    specQtySet.setColumns(new Column[] {c = new Column(), c = new Column(),
        c = new Column(), c = new Column(), c = new Column(), c = new Column(),
        c = new Column(), c = new Column()});

    // Columns are set up by index, so setting up 7 before 6 below changes nothing.
    c = specQtySet.getColumn(0);
    c.setVisible(0);
    c.setModel("PROD_CLS.SPEC_GRP_ID");

    c = specQtySet.getColumn(1);
    c.setModel("PROD_CLS.EDITION");
    c.setVisible(0);

    c = specQtySet.getColumn(2);
    c.setModel("SYS_CODE_DESC.EDITION_DESC");
    c.setPickList(new PickListDescriptor(editionSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION",
        true));

    c = specQtySet.getColumn(3);
    c.setVisible(0);
    c.setModel("SPEC.SPEC_ID");

    c = specQtySet.getColumn(4);
    c.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"},
        new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE",
        true));
    c.setWidth(6);
    c.setVisible(0);
    c.setModel("SPEC.SPEC_CODE");

    c = specQtySet.getColumn(5);
    c.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    c.setVisible(0);
    c.setModel("SPEC.SPEC_NUM");

    c = specQtySet.getColumn(7);
    c.setEditable(false);
    c.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME",
        true));
    c.setModel("SPEC.SPEC_NAME");
    c.setEditable(false);

    c = specQtySet.getColumn(6);
    c.setModel("EGN_TBL_DTL.QTY");
    c.setEditable(false);
    specQtySet.open();

    setTitle(DataModel.getDefault().getCaption("SD_BND_BXI"));

    // The pane size comes from the row height, so it scales with the font; a 20-pixel row gives
    // 700 by 320 pixels.
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 35, listTable.getRowHeight() * 16));
    tdDataSet = new TdDataSet();
    tdDataSet.setDataSet(specQtySet);
    // The listener runs for each row loaded into dataSet, after the lookup sets are filled.
    dataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    newButton.setVisible(false);
    // Hides the toolbar component placed just after the cancel button, found by its index.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);
  }

  protected Object prepareData() throws Exception {
    entityClass = SdBindingBxi.class;

    // prepared reads this array by position, so the order must stay: colors, specs, spec values,
    // spec captions, default spec number, DOC_TYPE codes, EDITION codes.
    return new Object[] { ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
        SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(), SysCodeHelper.getRecordSet("DOC_TYPE"),
        SysCodeHelper.getRecordSet("EDITION")};
  }

  protected void prepared(Object data) {
    Object[] objs = (Object[])data;

    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet)objs[0]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet)objs[1]);
    DataSetHelper.loadFromRecordSet(docTypeSet, (RecordSet)objs[5]);
    DataSetHelper.loadFromRecordSet(editionSet, (RecordSet)objs[6]);
    // The key strings use TdDataSet's own syntax, with EDITION and SPEC_NUM as keys; SPEC_NUM is
    // also named below as the key spread into columns, one per value in objs[2].
    tdDataSet.setKeyColumns(new String[] {"EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
    tdDataSet.setValueColumns(new String[] {"QTY=#S"});
    tdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    tdDataSet.setExpandedKeyValues((ArrayList)objs[2]);
    tdDataSet.setExpandedKeyCaptions((HashMap)objs[3]);
    tdDataSet.setExpandedKeyName("SPEC_NUM");
    tdDataSet.setDefaultExpandedKeyValue((Variant)objs[4]);

    // Both sets are closed before the column structure changes, and dataSet is reopened only after
    // every cloned column is added.
    dataSet.close();
    tdDataSet.close();

    // Each pivot column has its preferred ordinal cleared and a clone is added to dataSet, so the
    // quantity columns come after the twenty fixed ones.
    for (int i = 0; i < tdDataSet.columnCount(); i++) {
      tdDataSet.getColumn(i).setPreferredOrdinal(-1);
      dataSet.addColumn(tdDataSet.getColumn(i).cloneColumn());
    }

    // Detaching and reattaching the data set makes the table rebuild its columns so the newly
    // added ones show.
    listTable.setDataSet(null);
    listTable.setDataSet(dataSet);
    dataSet.open();
  }

  /**
   * Insert and delete are always denied; view and modify each depend on a separate privilege
   * checked against Global.UNKNOWN_ID.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder pk = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SD_BINDING_BXI_VIEW",
        Global.UNKNOWN_ID, pk);
    canInsert = false;
    canModify = SysUserPaHelper.validate(null, "SD_BINDING_BXI_MODIFY",
        Global.UNKNOWN_ID, pk);
    canDelete = false;
  }

  /**
   * Always returns true, so the base frame treats edits here as flushable.
   */
  protected boolean isEntityFlushable() {
    return true;
  }

  /**
   * Turns the delta of edited rows into a plain record set in the main set's layout and asks the
   * remote entity to unbind them. If unbind returns false, its message is raised as a
   * RemoteException. No shown call sets pk, so the return value is whatever the empty holder
   * holds.
   */
  protected Object flushEntity(Object data) throws Exception {
    VariantHolder pk = new VariantHolder();
    VariantHolder errMsg = new VariantHolder();
    SdBindingBxi entity = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
        .newStub(SdBindingBxi.class);
    RecordSet rs;

    rs = new RecordSet();

    // The format takes its fields from dataSet's metadata, so it includes the cloned pivot columns
    // as well.
    RecordFormat format = new RecordFormat("@");

    DataSetHelper.saveMetaToRecordFormat(this.dataSet, format);

    RecordSet unbindRs = new RecordSet(format);
    DeltaRecordSet deltaRs = (DeltaRecordSet)data;

    // Only the new image of each changed record is sent, one appended record per delta entry.
    for (int i = 0; i < deltaRs.recordCount(); i++)
      unbindRs.append().copyFrom(deltaRs.getNewRecord(i), null);

    if (!entity.unbind(unbindRs, errMsg))
      throw new RemoteException((String)errMsg.value);

    return pk.value;
  }

  /**
   * Lets the user fill the PROD_CLS_CODE condition by picking from a product-class dialog rather
   * than typing the code.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"PROD_CLS_CODE"}, new ConditionValuePickable() {
          public boolean pick(ConditionItem condItem,
              VariantHolder<Object> result) {
            Object value = null;

            if (condItem.name.equals("PROD_CLS_CODE")) {
              RecordSet prodClsRs = ProductClassSelectDialog
                  .select(
                      SdBindingBxiFrame.this,
                      null,
                      true,
                      false);

              // A null result means nothing was chosen; value stays null, result is left untouched
              // and pick returns false.
              if (prodClsRs != null) {
                int count = prodClsRs.recordCount();

                // Choosing three classes yields an array of three codes, while choosing one yields
                // a single String, so the condition value can be either type.
                if (count > 1) {
                  String[] prodClsCodes;

                  prodClsCodes = new String[count];

                  for (int i = 0; i < count; i++)
                    prodClsCodes[i] = prodClsRs.getRecord(i).getField(
                        "PROD_CLS_CODE").getString();

                  value = prodClsCodes;
                }
                else {
                  value = prodClsRs.getRecord(0).getField("PROD_CLS_CODE")
                      .getString();
                }
              }
            }

            if (value != null) {
              result.value = value;
            }

            return value != null;
          }
        });
  }

  /**
   * Fills fields that are not loaded directly from the row data: the color code from COLOR_ID, and
   * the quantity columns from EGN_STR.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow target) {
      // Any failure in the color lookup is swallowed, so COLOR_CODE keeps its loaded value and the
      // row still loads.
      try {
        target.setString("COLOR_CODE", ColorHelper.getByColorId(
            target.getBigDecimal("COLOR_ID"))
            .getField("COLOR_CODE").getString());
      }
      catch (Exception e) {}

      String specDescStr = target.getString("EGN_STR");

      // Parses the row's EGN_STR text into the QTY pivot columns, so the per-spec quantities in
      // each row come from this string.
      SpecHelper.fillInEigenString(specDescStr, target, "QTY", true);
    }
  }
}
