/*
 * Shows fiscal periods keyed by year and period, with only the unit from and to dates open for
 * editing and the new and delete buttons hidden. prepareData sets the entity and the composite
 * key, and checkPrivileges reads the four FISCAL_PERIOD permissions. validateData keeps the unit
 * date range either complete or empty, blanking a half-filled range rather than rejecting it, and
 * rejects a range that starts after it ends.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.finance.config.intf.FiscalPeriod;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.text.MessageFormat;

public class FiscalPeriodFrame extends SingleDataSetFrame {
  public FiscalPeriodFrame() {
    this.setBounds(0, 0, 600, 375);

    this.buildColumns();

    this.pack();
  }

  private void buildColumns() {
    // Define columns

    Column c0 = new Column();
    // Every column except UNIT_FROM_DATE and UNIT_TO_DATE is read-only, so users can change only
    // the unit date range.
    c0.setEditable(false);
    c0.setModel("FSCL_PERD.FSCL_YEAR");

    Column c1 = new Column();
    c1.setEditable(false);
    c1.setModel("FSCL_PERD.FSCL_PERD");

    Column c2 = new Column();
    c2.setEditable(false);
    c2.setModel("FSCL_PERD.DFLT_FROM_DATE");

    Column c3 = new Column();
    c3.setEditable(false);
    c3.setModel("FSCL_PERD.DFLT_TO_DATE");

    Column c4 = new Column();
    // One of the two editable columns; validateData checks this column together with UNIT_TO_DATE.
    c4.setModel("FSCL_PERD.UNIT_FROM_DATE");

    Column c5 = new Column();
    c5.setModel("FSCL_PERD.UNIT_TO_DATE");

    Column c6 = new Column();
    c6.setEditable(false);
    c6.setModel("FSCL_PERD.FROM_DATE");

    Column c7 = new Column();
    c7.setEditable(false);
    c7.setModel("FSCL_PERD.TO_DATE");

    Column c8 = new Column();
    c8.setEditable(false);
    c8.setModel("FSCL_PERD.REMARKS");

    // Register columns to main data set

    this.dataSet.setColumns(new Column[] { c0, c1, c2, c3, c4, c5, c6, c7, c8 });

    // Change some parameters

    this.listTablePane.setPreferredSize(new java.awt.Dimension(//
            this.listTable.getRowHeight() * 25, this.listTable.getRowHeight() * 15));
    this.setTitle(DataModel.getDefault().getCaption("FSCL_PERD"));

    // New and delete are hidden even though checkPrivileges still sets canInsert and canDelete.
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
  }

  protected Object prepareData() throws Exception {
    this.entityClass = FiscalPeriod.class;
    // The key is the pair of year and period; no unique columns are set here.
    this.keyColumns = new String[] { "FSCL_YEAR", "FSCL_PERD" };

    // Returns null because there is no lookup data to load.
    return null;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder pa = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "FISCAL_PERIOD_VIEW",
            Global.UNKNOWN_ID, pa);
    this.canInsert = SysUserPaHelper.validate(null, "FISCAL_PERIOD_ADD",
            Global.UNKNOWN_ID, pa);
    this.canModify = SysUserPaHelper.validate(null, "FISCAL_PERIOD_MODIFY",
            Global.UNKNOWN_ID, pa);
    this.canDelete = SysUserPaHelper.validate(null, "FISCAL_PERIOD_DELETE",
            Global.UNKNOWN_ID, pa);
  }

  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // When only one unit date is filled, both end up null and the row passes; for example, a from
    // date with no to date has the from date assigned null.
    if ((row.isNull("UNIT_FROM_DATE") && !row.isNull("UNIT_TO_DATE"))
            || (!row.isNull("UNIT_FROM_DATE") && row.isNull("UNIT_TO_DATE"))) {
      // Each side is nulled only if it holds a value, so the side that is already null is left as
      // it is.
      if (!row.isNull("UNIT_FROM_DATE")) {
        row.setAssignedNull("UNIT_FROM_DATE");
      }
      if (!row.isNull("UNIT_TO_DATE")) {
        row.setAssignedNull("UNIT_TO_DATE");
      }
    } else if (!row.isNull("UNIT_FROM_DATE")
            && !row.isNull("UNIT_TO_DATE")
            && row.getDate("UNIT_FROM_DATE").after(row.getDate("UNIT_TO_DATE"))) {
      // Thrown when the from date is strictly after the to date, such as a from date one day later
      // than the to date; equal dates pass because after is strict. The message is built from the
      // two column captions.
      throw new Exception(MessageFormat.format(//
              DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              row.getColumn("UNIT_FROM_DATE").getCaption(),
              row.getColumn("UNIT_TO_DATE").getCaption()));
    }
  }
}
