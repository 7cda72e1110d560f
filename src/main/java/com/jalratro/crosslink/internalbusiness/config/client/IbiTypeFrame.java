/*
 * Maintains IBI_TYPE configuration records in a single-grid frame built on SingleDataSetFrame. The
 * constructor defines the grid columns. prepareData fetches the BOOLEAN and RQD_CTRL system codes
 * and the remote IbcType list, and prepared loads them, in that order, into the three lookup data
 * sets behind the pick lists. checkPrivileges turns four permission codes into the view, insert,
 * modify and delete flags. validateData rejects rows with empty required codes and defaults ACTIVE
 * to "T". The product category column pairs a picker dialog with a change listener; both share
 * selectedProdCat, so a picked record is not fetched again.
 */
package com.jalratro.crosslink.internalbusiness.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.internalbusiness.config.intf.IbiType;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class IbiTypeFrame extends SingleDataSetFrame {
  /**
   * Holds the BOOLEAN codes that back most of the description pick lists; it must exist before the
   * columns that reference it are built.
   */
  private StorageDataSet sysCodeDataSet;
  private StorageDataSet rqdCtrlDataSet;
  private StorageDataSet ibcTypeDataSet;

  /**
   * If column setup throws, the stack trace is printed and the frame is still packed, so it opens
   * with whatever columns were set.
   */
  public IbiTypeFrame() {
    try {
      initDataSetsAndColumns();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    advancedFilterModeEnabled = false;
    pack();
  }

  /*
   * DataSetLookup begin
   */
  private Record selectedProdCat = null;

  private class DataSetProdCatIdColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Opens the product category selector and returns the first chosen record's PROD_CAT_ID as the
     * new cell value. It returns null when the selector gives no RecordSet.
     */
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet selectedProdCat;
      if ( (selectedProdCat = new ProductCategoryFrame().select(
          IbiTypeFrame.this,
          false,
          false)) != null) {
        // The whole record is cached so validate can fill PROD_CAT_NAME without a second server
        // lookup.
        IbiTypeFrame.this.selectedProdCat = selectedProdCat.getRecord(0);
        // 16 is the string variant type
        Variant result = new Variant(16);
        result.setString(selectedProdCat.getRecord(0).getField("PROD_CAT_ID").
                         getString());
        return result;
      }
      return null;
    }
  }

  private class DataSetProdCatIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newVal) throws
        Exception {
      // An empty id clears the shown category name and does no lookup.
      if (newVal.getString().toString().length() == 0) {
        ds.setAssignedNull("PROD_CAT_NAME");
      }
      else {
        // Reuse the cached record only when its id equals the new value. For example, picking "A1"
        // in the dialog caches A1 and validate then skips the helper call. A typed "B2" finds no
        // matching cache and is looked up.
        if (selectedProdCat == null ||
            !selectedProdCat.getField("PROD_CAT_ID").getString().equals(newVal.
            getString())) {
          selectedProdCat = ProductCategoryHelper.get(newVal.getString());
        }
        ds.setString("PROD_CAT_ID",
                     selectedProdCat.getField("PROD_CAT_ID").getString());
        ds.setString("PROD_CAT_NAME",
                     selectedProdCat.getField("PROD_CAT_NAME").getString());
        // Clearing the cache means a later typed value is always looked up again instead of
        // matching a stale pick.
        selectedProdCat = null;
      }
    }
  }

  /*
   * DataSetLookup foot
   */

  protected Object prepareData() throws Exception {
    // The entity, the key and the unique column are all IBI_TYPE, so duplicate type codes are
    // treated as the same record.
    entityClass = IbiType.class;
    keyColumns = new String[] {"IBI_TYPE"};
    uniqueColumns = new String[] {"IBI_TYPE"};
    refreshWhenOpened = true;

    VariantHolder vh = new VariantHolder();
    RecordSet[] rs = new RecordSet[2];
    rs[1] = new RecordSet();
    vh.value = rs;
    VariantHolder errMsg = new VariantHolder();
    // The slot order here (0 BOOLEAN, 1 RQD_CTRL, 2 IbcType list) must match the order prepared
    // uses to load the lookup data sets.
    RecordSet[] result = new RecordSet[3];
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("RQD_CTRL");
    vh.value = new TransientRecordSet();
    IbcType ibcTypeList = new RMIProxy(Consumer.getDefaultConsumer().
                                                 getSession()).newStub(IbcType.
        class);

    // list reports failure through its return value and puts the error text in errMsg, which
    // becomes the RemoteException message. On success vh.value holds the record set.
    if (!ibcTypeList.list(null, vh, errMsg)) {
      throw new RemoteException( (String) errMsg.value);
    }
    result[2] = (RecordSet) vh.value;

    return result;
  }

  /**
   * Receives the array built by prepareData. Each index feeds the data set whose pick lists depend
   * on it.
   */
  protected void prepared(Object preparedData) {
    RecordSet[] result = (RecordSet[]) preparedData;
    DataSetHelper.loadFromRecordSet(sysCodeDataSet, result[0]);
    DataSetHelper.loadFromRecordSet(rqdCtrlDataSet, result[1]);
    DataSetHelper.loadFromRecordSet(ibcTypeDataSet, result[2]);
  }

  protected void checkPrivileges() throws Exception {
    // All four checks pass null and Global.UNKNOWN_ID and share one holder. Each permission code
    // sets one flag.
    VariantHolder z = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "IBI_TYPE_VIEW",
                                       Global.UNKNOWN_ID, z);
    canInsert = SysUserPaHelper.validate(null, "IBI_TYPE_ADD", Global.UNKNOWN_ID, z);
    canModify = SysUserPaHelper.validate(null, "IBI_TYPE_MODIFY",
                                         Global.UNKNOWN_ID, z);
    canDelete = SysUserPaHelper.validate(null, "IBI_TYPE_DELETE",
                                         Global.UNKNOWN_ID, z);
  }

  /**
   * Checks run in column order and stop at the first empty value, raising ColumnRequiredException
   * for that column against listTable. PROD_CAT_ID is not checked, so a type may have no category.
   */
  protected void validateData(ReadWriteRow RowBuffer, ReadRow OldRowBuffer) throws
      Exception {
    if (RowBuffer.getString("IBI_TYPE").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("IBI_TYPE"),
                                        listTable);
    if (RowBuffer.getString("DESCRIPTION").length() == 0)
          throw new ColumnRequiredException(RowBuffer.getColumn("DESCRIPTION"),
                                            listTable);
    if (RowBuffer.getString("DELIV_WAREH_REQD").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("DELIV_WAREH_REQD"),
                                        listTable);
    if (RowBuffer.getString("RCV_WAREH_REQD").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("RCV_WAREH_REQD"),
                                        listTable);
    if (RowBuffer.getString("TF_REQD").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("TF_REQD"),
                                        listTable);
    if (RowBuffer.getString("RQD_CTRL").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("RQD_CTRL"),
                                        listTable);
    if (RowBuffer.getString("RQD_CTRL_ALT").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("RQD_CTRL_ALT"),
                                        listTable);
    if (RowBuffer.getString("BXI_ENABLED").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("BXI_ENABLED"),
                                        listTable);
    if (RowBuffer.getString("BXI_ENABLED_ALT").length() == 0)
      throw new ColumnRequiredException(RowBuffer.getColumn("BXI_ENABLED_ALT"),
                                        listTable);
    if (RowBuffer.getString("IBC_TYPE").length() == 0)
                    throw new ColumnRequiredException(RowBuffer.getColumn("IBC_TYPE"),
                                                      listTable);

    // A blank ACTIVE is filled with "T" in the row buffer instead of being rejected.
    if (RowBuffer.getString("ACTIVE").length() == 0) {
      RowBuffer.setString("ACTIVE", "T");
    }
  }

  private void initDataSetsAndColumns() throws Exception {
    sysCodeDataSet = new StorageDataSet();
    rqdCtrlDataSet = new StorageDataSet();
    ibcTypeDataSet = new StorageDataSet();

    // Each coded IBI_TYPE field has a hidden code column followed by a visible description column.
    // The pick list on the description column writes the chosen row's CODE into the hidden field
    // and shows its DESCRIPTION.
    Column column1 = new Column();
    column1.setHeaderForeground(SystemColor.activeCaption);
    column1.setModel("IBI_TYPE.IBI_TYPE");
    Column column2 = new Column();
    column2.setModel("IBI_TYPE.DESCRIPTION");
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("IBI_TYPE.DELIV_WAREH_REQD");
    Column column4 = new Column();
        column4.setHeaderForeground(SystemColor.activeCaption);
        column4.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
            new String[] {"DESCRIPTION"}, new String[] {"DELIV_WAREH_REQD"},
            "DESCRIPTION", true));
        column4.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("IBI_TYPE.RCV_WAREH_REQD");
    Column column6 = new Column();
        column6.setHeaderForeground(SystemColor.activeCaption);
        column6.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
            new String[] {"DESCRIPTION"}, new String[] {"RCV_WAREH_REQD"},
            "DESCRIPTION", true));
        column6.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");

    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("IBI_TYPE.TF_REQD");
    Column column8 = new Column();
        column8.setHeaderForeground(SystemColor.activeCaption);
        column8.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
            new String[] {"DESCRIPTION"}, new String[] {"TF_REQD"},
            "DESCRIPTION", true));
        column8.setModel("SYS_CODE_DESC.TF_REQD_DESC");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("IBI_TYPE.RQD_CTRL");
    Column column10 = new Column();
     column10.setHeaderForeground(SystemColor.activeCaption);
     // RQD_CTRL draws its choices from the RQD_CTRL codes. RQD_CTRL_ALT below uses the BOOLEAN
     // codes.
     column10.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] {"CODE"},
         new String[] {"DESCRIPTION"}, new String[] {"RQD_CTRL"},
         "DESCRIPTION", true));
     column10.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("IBI_TYPE.RQD_CTRL_ALT");
    Column column12 = new Column();
           column12.setHeaderForeground(SystemColor.activeCaption);
           column12.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
               new String[] {"DESCRIPTION"}, new String[] {"RQD_CTRL_ALT"},
               "DESCRIPTION", true));
           column12.setModel("SYS_CODE_DESC.RQD_CTRL_ALT_DESC");
    Column column13 = new Column();
    column13.setVisible(0);
    column13.setModel("IBI_TYPE.BXI_ENABLED");
    Column column14 = new Column();
             column14.setHeaderForeground(SystemColor.activeCaption);
             column14.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
                 new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"},
                 "DESCRIPTION", true));
             column14.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("IBI_TYPE.BXI_ENABLED_ALT");
    Column column16 = new Column();
    column16.setHeaderForeground(SystemColor.activeCaption);
    column16.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED_ALT"},
        "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
    Column column17 = new Column();
        column17.setVisible(0);
        column17.setModel("IBI_TYPE.IBC_TYPE");
    Column column18 = new Column();
        column18.setHeaderForeground(SystemColor.activeCaption);
        // Here the key column in ibcTypeDataSet is IBC_TYPE rather than CODE, matching the shape
        // of the IbcType list.
        column18.setPickList(new PickListDescriptor(ibcTypeDataSet, new String[] {"IBC_TYPE"},
            new String[] {"DESCRIPTION"}, new String[] {"IBC_TYPE"},
            "DESCRIPTION", true));
        column18.setModel("IBC_TYPE.IBC_TYPE_DESC");
      /*
       * DataSetLookup begin
       */
      Column column19 = new Column();
      // Custom editing opens the category picker. The change listener then checks the id and fills
      // PROD_CAT_NAME.
      column19.setCustomEditable(true);
      column19.addColumnCustomEditListener(new
                                           DataSetProdCatIdColumnCustomEditListener());
      column19.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
      column19.setModel("IBI_TYPE.PROD_CAT_ID");
      Column column20 = new Column();
      // The name is display-only; it is set only by the PROD_CAT_ID listener.
      column20.setEditable(false);
      column20.setModel("PROD_CAT.PROD_CAT_NAME");
      /*
       * DataSetLookup foot
       */
      Column column21 = new Column();
      column21.setModel("IBI_TYPE.ACTIVE");
      column21.setVisible(0);
      Column column22 = new Column();
          column22.setHeaderForeground(SystemColor.activeCaption);
          column22.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] {"CODE"},
              new String[] {"DESCRIPTION"}, new String[] {"ACTIVE"},
              "DESCRIPTION", true));
          column22.setModel("SYS_CODE_DESC.ACTIVE_DESC");
    // Array order sets grid order, which keeps each hidden code column next to its description
    // column.
    dataSet.setColumns(new Column[] {
        column1, column2, column3, column4,
        column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18,
        column19, column20, column21, column22
    });

    // The size is measured in row heights. A 16-pixel row gives a 480 by 240 pane.
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

    setTitle(DataModel.getDefault().getCaption("IBI_TYPE"));

  }
}
