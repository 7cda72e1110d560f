/*
 * A view-only grid of retail price history per product unit ID, with three code lookups and a
 * double-click action on the list. initLayout defines eighteen columns, gives key and code columns
 * visibility 0, hides the editing buttons and attaches a mouse listener to the list table.
 * prepareData names UIDRetailPriceHistory as the entity and fetches the TP_TYPE, BOOLEAN and
 * PRC_OPR code lists, which prepared loads in that order into the lookup sets. Double-clicking a
 * non-empty grid passes the current row's RETAILER_ID and UTN_NUM to DocHelper.showByKey under the
 * UTN key. checkPrivileges allows viewing only, gated by UID_RETAIL_PRICE_HISTORY_VIEW.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.retail.intf.UIDRetailPriceHistory;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class UIDRetailPriceHistoryFrame
    extends SingleDataSetFrame {
  /**
   * Holds the TP_TYPE codes loaded in prepared, used by the TP_TYPE description lookup.
   */
  private StorageDataSet tpTypeSet;
  /**
   * Holds the codes fetched under the BOOLEAN name, used as the lookup for the SPEC_OFR
   * description column.
   */
  private StorageDataSet specOfrSet;
  /**
   * Holds the PRC_OPR codes, which prepared loads from the third record set, used by the PRC_OPR
   * description column.
   */
  private StorageDataSet prcOprSet;

  public UIDRetailPriceHistoryFrame() {
    try {
      this.initLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();
  }

  private void initLayout() throws Exception {
    tpTypeSet = new StorageDataSet();
    specOfrSet = new StorageDataSet();
    // All three lookup sets must exist before the pick list descriptors below capture them; their
    // rows are filled later, in prepared.
    prcOprSet = new StorageDataSet();

    Column column;

    // UTP_H.RETAILER_ID

    column = new Column();
    column.setVisible(0);
    column.setModel("UTP_H.RETAILER_ID");

    // UTP_H.TP_TYPE

    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("UTP_H.TP_TYPE");

    // SYS_CODE_DESC.TP_TYPE_DESC

    Column column3 = new Column();
    // This column shows the DESCRIPTION of the tpTypeSet row whose CODE matches TP_TYPE, and the
    // true flag asks the pick list to enforce integrity.
    column3.setPickList(new PickListDescriptor(tpTypeSet, new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"TP_TYPE"},
                                               "DESCRIPTION", true));
    column3.setModel("SYS_CODE_DESC.TP_TYPE_DESC");

    // UTP_H.PROD_UID

    Column column4 = new Column();
    column4.setModel("UTP_H.PROD_UID");

    // UTP_H.PROD_ID

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("UTP_H.PROD_ID");

    // PRODUCT.PROD_CODE

    Column column6 = new Column();
    column6.setModel("PRODUCT.PROD_CODE");

    // PROD_CLS.PROD_CLS_CODE

    Column column7 = new Column();
    column7.setModel("PROD_CLS.PROD_CLS_CODE");

    // PROD_CLS.PROD_NAME

    Column column8 = new Column();
    column8.setModel("PROD_CLS.PROD_NAME");

    // UTP_H.PRC_OPR

    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("UTP_H.PRC_OPR");

    // SYS_CODE_DESC.PRC_OPR_DESC

    Column column10 = new Column();
    // Describes UTP_H.PRC_OPR through prcOprSet, matching its CODE to PRC_OPR.
    column10.setPickList(new PickListDescriptor(prcOprSet, new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"PRC_OPR"},
                                                "DESCRIPTION", true));
    column10.setModel("SYS_CODE_DESC.PRC_OPR_DESC");

    // UTP_H.UTN_NUM

    Column column11 = new Column();
    column11.setModel("UTP_H.UTN_NUM");

    // UTP_H.EXEC_TIME

    Column column12 = new Column();
    column12.setModel("UTP_H.EXEC_TIME");

    // UTP_H.UNIT_PRICE

    Column column13 = new Column();
    column13.setModel("UTP_H.UNIT_PRICE");

    // UTP_H.DISC_RATE

    Column column14 = new Column();
    column14.setModel("UTP_H.DISC_RATE");

    // UTP_H.FNL_PRICE

    Column column15 = new Column();
    column15.setModel("UTP_H.FNL_PRICE");

    // UTP_H.SPEC_OFR

    Column column16 = new Column();
    column16.setVisible(0);
    column16.setModel("UTP_H.SPEC_OFR");

    // SYS_CODE_DESC.SPEC_OFR_DESC

    Column column17 = new Column();
    // Describes UTP_H.SPEC_OFR through specOfrSet, matching its CODE to SPEC_OFR.
    column17.setPickList(new PickListDescriptor(specOfrSet, new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"SPEC_OFR"},
                                                "DESCRIPTION", true));
    column17.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");

    // UTP_H.EXPD_DATE

    Column column18 = new Column();
    column18.setModel("UTP_H.EXPD_DATE");

    // The grid order differs from the declaration order, because UTN_NUM (column11) comes right
    // after PROD_NAME and ahead of the PRC_OPR pair.
    this.dataSet.setColumns(new Column[] {
                            column, column2, column3, column4, column5, column6,
                            column7, column8, column11, column9, column10,
                            column12, column13, column14, column15, column16,
                            column17, column18});

    this.setTitle(DataModel.getDefault().getCaption("UTP_H"));
    // Sizes the pane as 38 by 18 row heights, so a row height of 20 pixels gives 760 by 360.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38,
        listTable.getRowHeight() * 18));
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Hides the toolbar component directly after refreshButton, located by its index.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).
        setVisible(false);

    // The listener reads key values from the data set's current row, not from the clicked cell.
    this.listTable.addMouseListener(new ListTableMouseListener());
  }

  /**
   * Reacts to double clicks on the list table by calling DocHelper.showByKey with the UTN key and
   * the current row's RETAILER_ID and UTN_NUM.
   */
  private class ListTableMouseListener
      extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A click count of 2 or more counts as a double click, and the row-count check skips the
      // call on an empty grid, where there is no row to read.
      if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0) {
          // RETAILER_ID is read as a BigDecimal and UTN_NUM as a String, and they are passed in
          // that order.
          DocHelper.showByKey(UIDRetailPriceHistoryFrame.this,
                              "UTN",
                              new Object[] {
                              dataSet.getBigDecimal("RETAILER_ID"),
                              dataSet.getString("UTN_NUM")});
      }
    }
  }

  protected Object prepareData() throws Exception {
    // Records UIDRetailPriceHistory as the entity this frame works on.
    this.entityClass = UIDRetailPriceHistory.class;

    // prepared reads indexes 0, 1 and 2 as TP_TYPE, BOOLEAN and PRC_OPR, so this order and those
    // indexes must change together.
    return SysCodeHelper.getRecordSets(new String[] {"TP_TYPE", "BOOLEAN",
                                        "PRC_OPR"});
  }

  protected void prepared(Object data) {
    // An array with fewer than three entries would make the read of index 2 throw.
    RecordSet[] codeDesc = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(tpTypeSet, codeDesc[0]);
    // specOfrSet receives the BOOLEAN list, the second name requested in prepareData.
    DataSetHelper.loadFromRecordSet(specOfrSet, codeDesc[1]);
    DataSetHelper.loadFromRecordSet(prcOprSet, codeDesc[2]);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();
    // Only viewing depends on the user's permission, with null and Global.UNKNOWN_ID passed and
    // the VariantHolder left unread.
    this.canView = SysUserPaHelper.validate(null,
                                            "UID_RETAIL_PRICE_HISTORY_VIEW",
                                            Global.UNKNOWN_ID, vh);
    // Insert, modify and delete stay false for every user.
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

}
