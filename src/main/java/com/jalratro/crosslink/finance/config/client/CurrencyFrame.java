/*
 * Edits currency rows from the CURR_TYPE model in a grid of four columns, keeping CURR_ID hidden.
 * The constructor builds the columns, and prepareData sets the entity, key and refresh settings
 * without loading any lookup data. checkPrivileges reads the four CURRENCY permissions, and
 * validateData requires a code and a name.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.finance.config.intf.Currency;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.SystemColor;

public class CurrencyFrame extends SingleDataSetFrame {
  public CurrencyFrame() {
    this.advancedFilterModeEnabled = false;

    // Sets the position and initial size; pack at the end then sizes the frame from the preferred
    // sizes, including the list pane size set in buildColumns.
    this.setBounds(0, 0, 500, 375);

    this.buildColumns();

    this.pack();
  }

  private void buildColumns() {
    // The id column is hidden and is not the key; rows are keyed and kept unique by CURR_CODE.
    Column c0 = new Column();
    c0.setVisible(0);
    c0.setModel("CURR_TYPE.CURR_ID");

    Column c1 = new Column();
    c1.setHeaderForeground(SystemColor.activeCaption);
    c1.setModel("CURR_TYPE.CURR_CODE");

    Column c2 = new Column();
    c2.setHeaderForeground(SystemColor.activeCaption);
    c2.setModel("CURR_TYPE.CURR_NAME");

    // The exchange rate is not checked by validateData, so it can be left empty.
    Column c3 = new Column();
    c3.setModel("CURR_TYPE.EXCH_RATE");

    this.dataSet.setColumns(new Column[] { c0, c1, c2, c3 });

    // Sized in row heights, 20 wide by 10 high; a 16-pixel row gives 320 by 160 pixels.
    this.listTablePane.setPreferredSize(new java.awt.Dimension(//
            this.listTable.getRowHeight() * 20, this.listTable.getRowHeight() * 10));

    this.setTitle(DataModel.getDefault().getCaption("CURR_TYPE"));
  }

  protected Object prepareData() throws Exception {
    this.entityClass = Currency.class;
    this.keyColumns = new String[] { "CURR_CODE" };
    this.uniqueColumns = new String[] { "CURR_CODE" };
    // Refresh-on-open is set here during data preparation, not in the constructor.
    this.refreshWhenOpened = true;

    // Returns null because this frame has no lookup sets to fill.
    return null;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder pa = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "CURRENCY_VIEW",
            Global.UNKNOWN_ID, pa);
    this.canInsert = SysUserPaHelper.validate(null, "CURRENCY_ADD",
            Global.UNKNOWN_ID, pa);
    this.canModify = SysUserPaHelper.validate(null, "CURRENCY_MODIFY",
            Global.UNKNOWN_ID, pa);
    this.canDelete = SysUserPaHelper.validate(null, "CURRENCY_DELETE",
            Global.UNKNOWN_ID, pa);
  }

  /**
   * Code is checked before name, so a row missing both reports only CURR_CODE.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("CURR_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CURR_CODE"),
              this.listTable);
    }

    if (row.getString("CURR_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CURR_NAME"),
              this.listTable);
    }
  }
}
