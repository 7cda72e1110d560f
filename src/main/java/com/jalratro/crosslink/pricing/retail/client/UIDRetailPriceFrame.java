/*
 * A view-only grid of retail prices per product unit ID. initLayout defines the columns of the
 * frame's single data set, gives key and code columns visibility 0, and hides the editing buttons.
 * prepareData names UIDRetailPrice as the entity class and fetches the TP_TYPE and BOOLEAN system
 * code lists. prepared loads those lists, in that order, into the two lookup data sets behind the
 * description pick lists. checkPrivileges grants viewing only when the UID_RETAIL_PRICE_VIEW
 * permission validates, and always denies insert, modify and delete.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.retail.intf.UIDRetailPrice;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;

public class UIDRetailPriceFrame
    extends SingleDataSetFrame {
  /**
   * Holds the TP_TYPE codes loaded in prepared; the TP_TYPE_DESC column looks up its descriptions
   * here, so that column has no rows to match until prepared runs.
   */
  private StorageDataSet tpTypeSet;
  /**
   * Holds the codes fetched under the BOOLEAN name, and serves as the lookup for the SPEC_OFR
   * description column.
   */
  private StorageDataSet specOfrSet;

  public UIDRetailPriceFrame() {
    try {
      // Layout errors are printed rather than thrown, so the frame is still packed with whatever
      // columns were set up before the failure.
      this.initLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();
  }

  private void initLayout() throws Exception {
    // The lookup sets must exist before the pick list descriptors below capture them; their rows
    // arrive later, in prepared.
    tpTypeSet = new StorageDataSet();
    specOfrSet = new StorageDataSet();

    Column column;

    // UTP.RETAILER_ID

    column = new Column();
    column.setVisible(0);
    column.setModel("UTP.RETAILER_ID");

    // UTP.TP_TYPE

    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("UTP.TP_TYPE");

    // SYS_CODE_DESC.TP_TYPE_DESC

    Column column3 = new Column();
    // This column shows the DESCRIPTION of the tpTypeSet row whose CODE matches this row's
    // TP_TYPE, and the final true asks the pick list to enforce integrity against that set.
    column3.setPickList(new PickListDescriptor(tpTypeSet, new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"TP_TYPE"},
                                               "DESCRIPTION", true));
    column3.setModel("SYS_CODE_DESC.TP_TYPE_DESC");

    // UTP.PROD_UID

    Column column4 = new Column();
    column4.setModel("UTP.PROD_UID");

    // UTP.PROD_ID

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("UTP.PROD_ID");

    // PROD_CLS.PROD_CLS_CODE

    Column column6 = new Column();
    column6.setModel("PROD_CLS.PROD_CLS_CODE");

    // PRODUCT.PROD_CODE

    Column column7 = new Column();
    column7.setModel("PRODUCT.PROD_CODE");

    // PROD_CLS.PROD_NAME

    Column column8 = new Column();
    column8.setModel("PROD_CLS.PROD_NAME");

    // UTP.UNIT_PRICE

    Column column9 = new Column();
    column9.setModel("UTP.UNIT_PRICE");

    // UTP.DISC_RATE

    Column column10 = new Column();
    column10.setModel("UTP.DISC_RATE");

    // UTP.FNL_PRICE

    Column column11 = new Column();
    column11.setModel("UTP.FNL_PRICE");

    // UTP.EXPD_DATE

    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("UTP.EXPD_DATE");

    // UTP.SPEC_OFR

    Column column13 = new Column();
    column13.setVisible(0);
    column13.setModel("UTP.SPEC_OFR");

    // SYS_CODE_DESC.SPEC_OFR_DESC

    Column column14 = new Column();
    // Same lookup pattern against specOfrSet, matching its CODE to SPEC_OFR.
    column14.setPickList(new PickListDescriptor(specOfrSet, new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"SPEC_OFR"},
                                                "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");

    // UTP.SYN_SN

    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("UTP.SYN_SN");

    // The grid order differs from the declaration order, because PRODUCT.PROD_CODE (column7) is
    // placed before PROD_CLS.PROD_CLS_CODE (column6).
    this.dataSet.setColumns(new Column[] {
                            column, column2, column3, column4, column5, column7,
                            column6, column8, column9, column10, column11,
                            column12, column13, column14, column15});

    this.setTitle(DataModel.getDefault().getCaption("UTP"));
    // Sizes the pane in row-height units, 38 wide by 18 tall, so a row height of 20 pixels gives a
    // preferred size of 760 by 360.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38,
        listTable.getRowHeight() * 18));
    // Hides the editing buttons to match checkPrivileges, which denies insert, modify and delete.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Hides the toolbar component directly after cancelButton, found by its index, so the toolbar
    // must already hold a component at that position.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);
  }

  protected Object prepareData() throws Exception {
    // Records UIDRetailPrice as the entity this frame works on, before the code lists are
    // returned.
    this.entityClass = UIDRetailPrice.class;

    // prepared reads index 0 as the TP_TYPE list and index 1 as the BOOLEAN list, so the order of
    // these names and the indexes used there must change together.
    return SysCodeHelper.getRecordSets(new String[] {"TP_TYPE", "BOOLEAN"});
  }

  protected void prepared(Object data) {
    // data is the array returned by prepareData; an array with fewer than two entries would make
    // the read of index 1 throw.
    RecordSet[] codeDesc = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(tpTypeSet, codeDesc[0]);
    DataSetHelper.loadFromRecordSet(specOfrSet, codeDesc[1]);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();
    // Only viewing depends on the user's permission; null and Global.UNKNOWN_ID are passed, and
    // the VariantHolder is not read afterwards.
    this.canView = SysUserPaHelper.validate(null, "UID_RETAIL_PRICE_VIEW",
                                            Global.UNKNOWN_ID, vh);
    // The other rights are fixed at false, whatever permissions the user holds.
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }
}
