/*
 * Sets up a list frame over monitored account books per unit, built on SingleDataSetFrame. Rows
 * can be viewed or deleted under the user's privileges; insert and modify are always off and the
 * New button is hidden. The UNIT_NUM query condition gets a picker that opens the owner-unit
 * select dialog and returns one or more unit numbers.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.math.BigDecimal;

public class MonitoredAccountBookFrame extends SingleDataSetFrame {
  public MonitoredAccountBookFrame() {
    try {
      configureView();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  private void configureView() throws Exception {
    Column column;
    column = new Column();
    column.setModel("AB_MTR.UNIT_ID");
    // The unit id and unit code columns are hidden; only the unit number and name are shown.
    column.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNumColumn = new Column();
    unitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    dataSet.setColumns(new Column[] {column, unitCodeColumn, unitNumColumn, unitNameColumn});

    setTitle(DataModel.getDefault().getCaption("MTRD_AB"));
    listTable.setPreferredScrollableViewportSize(
        new java.awt.Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    // Hidden to match canInsert, which checkPrivileges always sets to false.
    newButton.setVisible(false);
  }

  protected Object prepareData() {
    // Only the entity interface is set here; returning null passes no prepared data.
    entityClass = MonitoredAccountBook.class;
    return null;
  }

  protected void checkPrivileges() throws Exception {
    // The same message holder is reused, so a message from the delete check replaces one from the
    // view check.
    VariantHolder msg = new VariantHolder();
    canView =
        SysUserPaHelper.validate(
            null, "MONITORED_ACCOUNT_BOOK_VIEW", Global.UNKNOWN_ID, msg);
    canInsert = false;
    canModify = false;
    canDelete =
        SysUserPaHelper.validate(
            null, "MONITORED_ACCOUNT_BOOK_DELETE", Global.UNKNOWN_ID, msg);
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(
        conditionItems,
        new String[] {"UNIT_NUM"},
        new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> value) {
            Object result = null;
            RecordSet rs;

            if (item.name.equals("UNIT_NUM")) {
              rs =
                  SysOwnerUnitSelectDialog.select(
                      MonitoredAccountBookFrame.this,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                      "PT",
                      null,
                      true,
                      true);
              // A null record set from the dialog leaves result null, so the condition value is
              // untouched and the picker reports false.
              if (rs != null) {
                // Several picked units give a String array, for example 3 records give a String[3]
                // of unit numbers, while a single record gives a plain String.
                if (rs.recordCount() > 1) {
                  result = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); ++i)
                    ((String[]) result)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
                } else result = rs.getRecord(0).getField("UNIT_NUM").getString();
              }
            }

            if (result != null) value.value = result;

            return (result != null);
          }
        });
  }
}
