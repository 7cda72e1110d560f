/*
 * Shows a read-only list of stock quantities per unit and product, with product class, color, spec
 * and edition shown as readable text. The frame's dataset is built from columns bound to
 * data-model fields, and three lookup datasets (colors, specs, edition codes) supply pick lists
 * that turn stored IDs or codes into codes, names and descriptions. prepareData fetches the three
 * lookup record sets and prepared loads them by the same index order. listEntity asks the remote
 * SdStock service for rows matching a condition. checkPrivileges allows viewing only, and jbInit
 * hides the editing buttons to match; prepareConditions adds a product picker for the PROD_CODE
 * condition.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sdbalance.balance.intf.SdStock;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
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

import java.awt.Dimension;

public class SdStockFrame extends SingleDataSetFrame {
  /**
   * Lookup datasets referenced by the pick lists below; they stay empty until prepared loads them.
   */
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  private StorageDataSet editionSet;

  /**
   * Any exception from jbInit is printed and construction goes on, so pack still runs on whatever
   * was set up.
   */
  public SdStockFrame() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  private void jbInit() throws Exception {
    // Setup data
    colorSet = new StorageDataSet();
    // The lookup datasets must exist before the columns are built, because each PickListDescriptor
    // takes a dataset reference.
    specSet = new StorageDataSet();
    editionSet = new StorageDataSet();

    // Each column is tied by setModel to a TABLE.FIELD name from the data model, and the ID
    // columns are what the pick lists match on.
    Column unitId = new Column();
    unitId.setVisible(0);
    unitId.setModel("SD_STK.UNIT_ID");
    Column unitCode = new Column();
    unitCode.setVisible(0);
    unitCode.setModel("SYS_UNIT.UNIT_CODE");
    Column unitName = new Column();
    unitName.setVisible(0);
    unitName.setModel("SYS_UNIT.UNIT_NAME");
    Column prodId = new Column();
    prodId.setVisible(0);
    prodId.setModel("SD_STK.PROD_ID");
    Column prodCode = new Column();
    prodCode.setModel("PRODUCT.PROD_CODE");
    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("PRODUCT.PROD_CLS_ID");
    Column prodClsCode = new Column();
    prodClsCode.setVisible(0);
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prodClsName = new Column();
    prodClsName.setModel("PROD_CLS.PROD_NAME");
    Column specGrpId = new Column();
    specGrpId.setVisible(0);
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    Column colorId = new Column();
    colorId.setVisible(0);
    colorId.setModel("PRODUCT.COLOR_ID");
    Column colorCode = new Column();
    // The row in colorSet whose COLOR_ID equals this row's COLOR_ID supplies the COLOR_CODE shown
    // here; the next column does the same for COLOR_NAME.
    colorCode.setPickList(new PickListDescriptor(colorSet,
                                                 new String[] {
                                                 "COLOR_ID"},
                                                 new String[] {
                                                 "COLOR_CODE"},
                                                 new String[] {
                                                 "COLOR_ID"},
                                                 "COLOR_CODE", true));
    colorCode.setVisible(0);
    colorCode.setModel("COLOR.COLOR_CODE");
    Column colorName = new Column();
    colorName.setPickList(new PickListDescriptor(colorSet,
                                                 new String[] {
                                                 "COLOR_ID"},
                                                 new String[] {
                                                 "COLOR_NAME"},
                                                 new String[] {
                                                 "COLOR_ID"},
                                                 "COLOR_NAME", true));
    colorName.setModel("COLOR.COLOR_NAME");
    Column specId = new Column();
    specId.setVisible(0);
    specId.setModel("PRODUCT.SPEC_ID");
    Column specCode = new Column();
    // The spec code, number and name columns all match SPEC_ID against specSet and each shows a
    // different spec field.
    specCode.setPickList(new PickListDescriptor(specSet,
                                                new String[] {
                                                "SPEC_ID"},
                                                new String[] {
                                                "SPEC_CODE"},
                                                new String[] {
                                                "SPEC_ID"},
                                                "SPEC_CODE", true));
    specCode.setVisible(0);
    specCode.setModel("SPEC.SPEC_CODE");
    Column specNum = new Column();
    specNum.setPickList(new PickListDescriptor(specSet,
                                               new String[] {
                                               "SPEC_ID"},
                                               new String[] {
                                               "SPEC_NUM"},
                                               new String[] {
                                               "SPEC_ID"},
                                               "SPEC_NUM", true));
    specNum.setWidth(6);
    specNum.setVisible(0);
    specNum.setModel("SPEC.SPEC_NUM");
    Column specName = new Column();
    specName.setPickList(new PickListDescriptor(specSet,
                                                new String[] {
                                                "SPEC_ID"},
                                                new String[] {
                                                "SPEC_NAME"},
                                                new String[] {
                                                "SPEC_ID"},
                                                "SPEC_NAME", true));
    specName.setModel("SPEC.SPEC_NAME");
    Column edition = new Column();
    edition.setModel("PRODUCT.EDITION");
    edition.setVisible(0);
    Column editionDesc = new Column();
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Edition matches differently from the others: the lookup column CODE in editionSet is matched
    // against this dataset's EDITION column, and DESCRIPTION is shown.
    editionDesc.setPickList(new PickListDescriptor(editionSet,
                                                   new String[] {"CODE"},
                                                   new String[] {"DESCRIPTION"},
                                                   new String[] {"EDITION"},
                                                   "DESCRIPTION", true));
    Column qty = new Column();
    qty.setModel("SD_STK.QTY");

    // The order of this array sets the dataset's column order; the dataset is opened only after
    // its columns are set.
    dataSet.setColumns(new Column[] {unitId, unitCode, unitName, prodId,
                                       prodCode, prodClsId, prodClsCode,
                                       prodClsName, specGrpId, colorId,
                                       colorCode, colorName, specId, specCode,
                                       specNum, specName, edition, editionDesc,
                                       qty});
    dataSet.open();

    // Setup view
    setTitle(DataModel.getDefault().getCaption("SD_STK"));

    // The list size scales with row height: a 20-pixel row gives a preferred size of 600 by 320
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*30, listTable.getRowHeight()*16));

    // New, save, delete and cancel are hidden because checkPrivileges leaves insert, modify and
    // delete off in every case.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);

    // The toolbar component that follows cancelButton is hidden as well, so nothing from the
    // editing group stays visible.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);
  }

  /**
   * The lookups go into fixed slots: 0 colors, 1 specs, 2 edition codes. prepared reads the same
   * slots, so both methods must change together.
   */
  protected Object prepareData() throws Exception {
    RecordSet[] rsa = new RecordSet[3];

    rsa[0] = ColorHelper.getRecordSet();
    rsa[1] = SpecHelper.getRecordSet();
    rsa[2] = SysCodeHelper.getRecordSet("EDITION");

    return rsa;
  }

  /**
   * preparedData is the array returned by prepareData; the cast fails if that return type changes.
   */
  protected void prepared(Object preparedData) {
    RecordSet[] rsa = (RecordSet[])preparedData;

    DataSetHelper.loadFromRecordSet(colorSet, rsa[0]);
    DataSetHelper.loadFromRecordSet(specSet, rsa[1]);
    DataSetHelper.loadFromRecordSet(editionSet, rsa[2]);
  }

  /**
   * Only the view right depends on the user, through the SD_STOCK_VIEW check with
   * Global.UNKNOWN_ID; the other three are fixed to false.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msgHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SD_STOCK_VIEW",
                                       Global.UNKNOWN_ID, msgHolder);

    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * A new stub is made on each call from the default consumer's session. The result holder starts
   * as an empty TransientRecordSet, and list fills it.
   */
  protected Object listEntity(Object condition) throws Exception {
    VariantHolder msgHolder = new VariantHolder();
    VariantHolder recordSetHolder = new VariantHolder();
    recordSetHolder.value = new TransientRecordSet();

    SdStock sdStock = new RMIProxy(Consumer.
                                            getDefaultConsumer().
                                            getSession()).
        newStub(SdStock.class);

    // A false result turns the service's message into a RemoteException, so the caller gets either
    // a record set or an exception.
    if (sdStock.list(condition, recordSetHolder, msgHolder)) {
      return (RecordSet) recordSetHolder.value;
    }
    else {
      throw new RemoteException( (String) msgHolder.value);
    }
  }

  /**
   * The picker is bound only to the PROD_CODE condition item and fills its value from the product
   * selection dialog.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"PROD_CODE"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> value) {
        Object o = null;
        RecordSet rs;

        // Any other condition name leaves o null, so pick returns false and changes nothing.
        if (conditionItem.name.equals("PROD_CODE")) {
          rs = ProductSelectDialog.select(SdStockFrame.this, null, true, false);

          if (rs != null) {
            int n = rs.recordCount();
            // Several selected products become an array of codes, so three picks give a String
            // array of three codes; a single pick gives a plain String.
            if (n > 1) {
              String[] sa = new String[n];

              for (int i = 0; i < n; i++) {
                sa[i] = rs.getRecord(i).getField("PROD_CODE").getString();
              }

              o = sa;
            }
            else {
              o = rs.getRecord(0).getField("PROD_CODE").getString();
            }
          }
        }

        // The value is written only when something was picked, so cancelling the dialog keeps the
        // current condition value.
        if (o != null) {
          value.value = o;
        }

        // Reports to the picker framework whether a new value was set.
        return (o != null) ? true : false;
      }
    });
  }
}
