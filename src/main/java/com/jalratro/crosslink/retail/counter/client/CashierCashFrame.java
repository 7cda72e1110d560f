/*
 * Shows a read-only table of cashier cash balances: each row holds shop, cashier, payment mode,
 * currency and balance columns. prepareData names the entity and fetches the payment-mode and
 * currency lookup record sets. prepared receives that two-element array and, by position, fills
 * the pick-list data sets behind the mode and currency name columns. Rows come from the remote
 * CashierCash list call in listEntity. The shop-number and cashier-number filter conditions open
 * selection dialogs to choose their values.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.CashierCash;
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
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

import javax.swing.border.TitledBorder;

public class CashierCashFrame extends SingleDataSetFrame {

  /**
   * Lookup rows for the currency name pick list; empty until prepared loads the second record set
   * into it.
   */
  private StorageDataSet currencySet;

  /**
   * Lookup rows for the payment mode name pick list; loaded in prepared from the first record set.
   */
  private StorageDataSet payModeSet;

  /**
   * If jbInit throws, the stack trace is printed and the frame is still packed, so it may open
   * with only part of its setup done.
   */
  public CashierCashFrame() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();
  }

  //Component initialization
  private void jbInit() throws Exception {
    // The lookup sets must exist before the pick-list descriptors below reference them; their rows
    // arrive later.
    payModeSet = new StorageDataSet();
    currencySet = new StorageDataSet();
    Column shopId = new Column();
    shopId.setModel("CC.SHOP_ID");
    // Id columns are hidden; only numbers, names and balance are shown.
    shopId.setVisible(0);
    Column shopNum = new Column();
    shopNum.setModel("SHOP.SHOP_NUM");
    Column shopName = new Column();
    shopName.setModel("SHOP.SHOP_NAME");
    Column cashierId = new Column();
    cashierId.setModel("CC.CASHIER_ID");
    cashierId.setVisible(0);
    Column cashierNum = new Column();
    cashierNum.setModel("CASHIER.CASHIER_NUM");
    Column cashierName = new Column();
    cashierName.setModel("CASHIER.CASHIER_NAME");
    Column payModeId = new Column();
    payModeId.setModel("CC.PAY_MODE_ID");
    payModeId.setVisible(0);
    Column payModeName = new Column();
    payModeName.setModel("PAY_MODE.PAY_MODE_NAME");
    // Matches the lookup's PAY_MODE_ID to the row's pay mode id and displays PAY_MODE_NAME;
    // currName below works the same way on currency.
    payModeName.setPickList(new PickListDescriptor(payModeSet, new String[] {
        "PAY_MODE_ID"
    }, new String[] {
        "PAY_MODE_NAME"
    }, new String[] {
        "PAY_MODE_ID"
    }, "PAY_MODE_NAME", true));
    Column currId = new Column();
    currId.setModel("CC.CURR_ID");
    currId.setVisible(0);
    Column currName = new Column();
    currName.setModel("CURR_TYPE.CURR_NAME");
    currName.setPickList(new PickListDescriptor(currencySet, new String[] {
        "CURR_ID"
    }, new String[] {
        "CURR_NAME"
    }, new String[] {
        "CURR_ID"
    }, "CURR_NAME", true));
    Column balance = new Column();
    balance.setModel("CC.BALANCE");
    // Column order here is the table's display order.
    dataSet.setColumns(new Column[] {
        shopId, shopNum, shopName, cashierId, cashierNum,
        cashierName, payModeId, payModeName,
        currId, currName,
        balance});

    setTitle(DataModel.getDefault().getCaption("CC"));
    listPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("CC"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    // Sized in row heights, so a 16-pixel row gives a 480 by 240 pane.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));

    // The frame only lists data, so the editing buttons are removed.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component that directly follows cancelButton.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);
  }

  /**
   * keyColumns is null because rows are never updated or deleted. The order of the returned array
   * is the order prepared reads.
   */
  protected Object prepareData() throws Exception {
    entityClass = CashierCash.class;
    keyColumns = null;
    return new RecordSet[] {
        PaymentModeHelper.getRecordSet(),
        CurrencyHelper.getRecordSet()
        };
  }

  protected void prepared(Object data) {
    RecordSet[] rs = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(payModeSet, rs[0]);
    DataSetHelper.loadFromRecordSet(currencySet, rs[1]);
    // Values placed in the filter panel's variables for its conditions to use.
    dataSetFilterPanel.getVariables().put("UNIT_TYPE", "SS;SM");
    dataSetFilterPanel.getVariables().put("PRIV_CASHIER_CASH", "CASHIER_CASH_VIEW");
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder refNo = new VariantHolder();

    // Only the view privilege is checked; refNo receives the reference output, which is not read.
    canView = SysUserPaHelper.validate(null, "CASHIER_CASH_VIEW", Global.
                                       UNKNOWN_ID, refNo);

    /* Unsupported operations */
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  @Override
  protected Object listEntity(Object m) throws Exception {
    VariantHolder ret = new VariantHolder();
    VariantHolder records = new VariantHolder();

    records.value = new TransientRecordSet();

    // The stub's boolean result becomes 1 or 0. On success records.value holds the rows. On
    // failure ret.value carries the message thrown as RemoteException.
    int retval = (new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession())).
                  newStub(CashierCash.class).list(m, records, ret)
        ? 1 : 0;

    if (retval != 0) { // if Function returns a boolean
      return records.value;
    }
    else {
      throw new RemoteException( (String) ret.value);
    }
  }

  protected void prepareConditions() {
    // Replaces typed entry for these two conditions with selection dialogs.
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"SHOP_NUM", "CASHIER_NUM"},
        new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object v = null;
        RecordSet rs_o;
        String field = item.name;
        // The session's owner id scopes both dialogs.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");
        if (field.equals("SHOP_NUM")) {
          if ( (rs_o = SysOwnerUnitSelectDialog.select(
              CashierCashFrame.this, ownerId,
              "SH", null, true, true)) !=
              null) {
            // Several selected records give a String array of numbers; a single record gives one
            // String.
            if (rs_o.recordCount() > 1) {
              v = new String[rs_o.recordCount()];
              for (int i = 0; i < rs_o.recordCount(); i++) {
                ( (String[]) v)[i] = rs_o.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
            }
            else {
              v = rs_o.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (field.equals("CASHIER_NUM")) {
          if ( (rs_o = SysOwnerPersonnelSelectDialog.select(
              CashierCashFrame.this, ownerId,
              "EM", null, true, false)) !=
              null) {
            if (rs_o.recordCount() > 1) {
              v = new String[rs_o.recordCount()];
              for (int i = 0; i < rs_o.recordCount(); i++) {
                ( (String[]) v)[i] = rs_o.getRecord(i).getField("PRSNL_NUM").
                    getString();
              }
            }
            else {
              v = rs_o.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // A cancelled dialog leaves v null, so the condition keeps its value and false is
        // returned.
        if (v != null) {
          value.value = v;
        }
        return (v != null);
      }
    });
  }

}
