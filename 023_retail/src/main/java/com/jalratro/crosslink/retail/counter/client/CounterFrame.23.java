package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle
      (CounterFrame.class.getPackage().getName() + ".Res");

  private StorageDataSet billHeaderDataSet;
  private StorageDataSet detailSet;
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;

  private StorageDataSet rlbTppDataSet;

  private JPanel remarkPanel;
  private JMenuItem menuItem;
  private JTextField inputField;
  private JButton actionButton;
  private JMenuItem customerMenuItem;
  private JCheckBox customerCheckBox;

  private StorageDataSet promotionDataSet;
  private StorageDataSet promotionDataSet2;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private BigDecimal shopId;
  private String billNum;
  private boolean holdFlag = false;
  private boolean editable = true;
  private boolean ready = true;
  private boolean cashFlag = true;
  private boolean autoLoadFlag = true;
  private boolean brandEnabled = false;
  private String brandLevel2 = "";
  private String accountLabel;
  private boolean keypadEnabled = false;
  private boolean allLocked = true;
  private boolean confirmReset = false;

  private Record shopRecord;

  private RecordFormat recordFormat = new RecordFormat("@");

  private boolean cardReadMode = true;

  private boolean printerOkFlag = false;

  private class ProdCodeInputFieldKeyAdapter
    extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_UP) {
        // Rows are zero-based; moving is bounded so the cursor never steps before the first or
        // past the last row, e.g. with 3 rows down stops at row 2.
        if (detailDataSet.getRow() > 0) {
          detailDataSet.prior();
        }
      }
      else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
        if (detailDataSet.getRow() < detailDataSet.getRowCount() - 1) {
          detailDataSet.next();
        }
      }
    }
  }

private class RemarkAction
    extends AbstractAction {
  RemarkAction() {
    super(resourceBundle.getString("ACT_REMARK"),null);
    putValue(Action.SHORT_DESCRIPTION,
             resourceBundle.getString("ACT_B_REMARK"));
  }

  public void actionPerformed(ActionEvent e) {
    // Each action ignores input while a remote call is running, so a second request cannot start
    // on a half-updated bill.
    if (!wireWorker.isIdle()) {
      return;
    }

    String remarks = "";
    RecordSet attachments = null;

    HashMap dlgProperties = new HashMap();
    // The dialog gets the current values so cancelling changes nothing; the three fields are
    // written back only when it returns non-null.
    dlgProperties.put("REMARKS",
                      masterDataSet.getString("REMARKS"));
    dlgProperties.put("RLB_ATTR_1",
                      masterDataSet.getString("RLB_ATTR_1"));
    dlgProperties.put("RLB_ATTR_2",
                      masterDataSet.getString("RLB_ATTR_2"));
    remarks = masterDataSet.getString("REMARKS");
    HashMap values;
    if ( (values = RetailRemarksInputDialog.input(CounterFrame.this,
                                                  null,
                                                  dlgProperties)) !=
        null) {
      remarks = (String) values.get("REMARKS");
      masterDataSet.setString("REMARKS", remarks);
      masterDataSet.setString("RLB_ATTR_1",
                              (String) values.get("RLB_ATTR_1"));
      masterDataSet.setString("RLB_ATTR_2",
                              (String) values.get("RLB_ATTR_2"));
    }

    // Uses the current remarks when the dialog is cancelled, so the panel reflects what is stored
    // either way.
    remarkPanel.setVisible(remarks.length() > 0);

    runInlets("remark");
  }
}


private class PromotionPolicyAction
extends AbstractAction {
PromotionPolicyAction() {
   super(resourceBundle.getString("ACT_PROMOTION_POLICY"),
         null
         );
 putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_PROMOTION_POLICY"));
}

public void actionPerformed(ActionEvent e) {
  if (!wireWorker.isIdle()) {
    return;
  }
  // The flag is raised only while the dialog is open; the refilter on each side lets the filter
  // see the changed flag, and the finally block restores it even if the dialog throws.
  printerOkFlag = true;
  try {
    promotionDataSet.refilter();
    HashMap dlgProps = new HashMap();
    dlgProps.put("KEYPAD_ENABLED",
                 Boolean.valueOf(keypadEnabled));
    RetailPromotionPolicyDialog.show(
        CounterFrame.this,
        dlgProps,
        promotionDataSet);
  }
  finally {
    printerOkFlag = false;
    promotionDataSet.refilter();
  }
}
}


private class ReadCustomerAction
extends AbstractAction {
ReadCustomerAction() {
 super(resourceBundle.getString("ACT_READ_CUSTOMER"),null);
 putValue(SMALL_ICON,
     new ImageIcon(this.getClass().getClassLoader().
                   getResource("com/jalratro/crosslink/retail/counter/" +
                               "client/resources/buttons/readCustomer.png")));
 putValue(Action.SHORT_DESCRIPTION,
          resourceBundle.getString("ACT_B_READ_CUSTOMER"));
}

public void actionPerformed(ActionEvent e) {
  if (!wireWorker.isIdle()) {
    return;
  }
  // Reading a customer is allowed only while holdFlag is set.
  if (!holdFlag) {
    return;
  }
  boolean barcode = false;
  if (cardReadMode) {
    barcode = true;
  }
  // Confirmation is asked only when lines exist, since reading a customer rebuilds them.
  if (detailDataSet.getRowCount() > 0) {
    if (JOptionPane.showConfirmDialog(
        CounterFrame.this,
        resourceBundle.getString("MSG_READ_CUSTOMER_PROMPT"),
        getTitle(),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE
        ) != JOptionPane.YES_OPTION) {
      return;
    }
  }
  HashMap dlgProps = new HashMap();
  dlgProps.put("KEYPAD_ENABLED",
               Boolean.valueOf(keypadEnabled));
  dlgProps.put("REL_CUST_ENABLED",
               Boolean.TRUE);
  if (brandEnabled && (brandLevel2.equalsIgnoreCase("SH"))&&(shopRecord!=null)){
    dlgProps.put("BRAND_ID",shopRecord.getField("BRAND_ID").getString());
  }

  Record cust;
  if ( (cust = CustomerValidateDialog.validate(
      CounterFrame.this,
      shopId,
      autoLoadFlag,
      barcode,cashFlag,
      dlgProps)) != null) {
    // Saved only when lines exist, so both stay null on an empty bill and the restore step below
    // is skipped.
    RecordSet savedDetails = null;
    RecordSet savedLines = null;
    if (detailDataSet.getRowCount() > 0) {
      savedDetails = new RecordSet();
      DataSetHelper.saveToRecordSet(detailDataSet,
                                    savedDetails,
                                    true, null);
      // The second set is saved alongside the first so both can be reloaded together; clearing one
      // without the other would leave them out of step.
      savedLines = new RecordSet();
      DataSetHelper.saveToRecordSet(detailSet,
                                    savedLines,
                                    true, null);
      // Rows are cleared only after both copies are taken, so nothing is lost if the customer is
      // accepted.
      detailDataSet.deleteAllRows();
      detailSet.deleteAllRows();
    }
    // Cleared even on an empty bill, because these rows depend on the previous customer.
    rlbTppDataSet.deleteAllRows();
    promotionDataSet2.empty();

    masterDataSet.setString("CARD_NUM",
                            cust.getField("CARD_NUM").getString());
    masterDataSet.setString("CARD_PSWD",
                            cust.getField("CARD_PSWD").getString());
    if (!cust.getField("CUST_ID").isNull()) {
       masterDataSet.setBigDecimal("CUST_ID",
                                   cust.getField("CUST_ID").getNumber());
       masterDataSet.setBigDecimal("CUST_OWNER_ID",
                                   cust.getField("CUST_OWNER_ID").getNumber());
    }
    else if (masterDataSet.getString("CARD_NUM").length()>0){
      masterDataSet.setBigDecimal("CUST_ID",
                                  Global.GLOBAL_ID);
    }
    if (!cust.getField("DA_ID").isNull()){
      masterDataSet.setBigDecimal("DA_ID",
                                  cust.getField("DA_ID").getNumber());
    }
    // The field may be absent from the returned record; then the related-customer columns are left
    // untouched rather than nulled.
    if (cust.getField("REL_CUST_TYPE")!=null){
      if (cust.getField("REL_CUST_TYPE").getString().length()>0){
        masterDataSet.setString("REL_CUST_TYPE",
                                cust.getField("REL_CUST_TYPE").getString());
        masterDataSet.setString("REL_CUST_TYPE_DESC",
                                cust.getField("REL_CUST_TYPE_DESC").
                                getString());

        masterDataSet.setBigDecimal("REL_VIP_DISC_RATE",
                                    cust.getField("REL_DISC_RATE").
                                    getNumber());
        masterDataSet.setString("REL_VIP_DISC_MODE",
                                cust.getField("REL_DISC_MODE").getString());
      }
      else {
        // An empty type clears all four related-customer columns together so no stale discount
        // rate or mode survives from an earlier customer.
        masterDataSet.setAssignedNull("REL_CUST_TYPE");
        masterDataSet.setAssignedNull("REL_CUST_TYPE_DESC");
        masterDataSet.setAssignedNull("REL_VIP_DISC_RATE");
        masterDataSet.setAssignedNull("REL_VIP_DISC_MODE");
      }
    }
    // The customer is loaded before the saved lines are reloaded, so the reloaded lines are priced
    // against the new customer.
    loadCustomer();
    if (!customerCheckBox.isSelected()) {
      customerCheckBox.setSelected(true);
      customerMenuItem.setSelected(true);
    }

    // Restore the lines saved before the customer changed
    if (savedDetails != null) {
      // Saved lines are put back only after the new customer is in place; recalcTotals follows so
      // totals reflect them.
      reloadLines(savedDetails, savedLines, true);
    }

    recalcTotals();
    runInlets("readCustomer");
    refreshActionStates();
    focusFirstEnabled();
    refreshCustomerDisplay();
  }
}
}


private class ReprintLastAction
extends AbstractAction {
ReprintLastAction() {
 super(DataModel.getDefault().getCaption("REPRINT_LAST"),null);
 putValue(Action.SHORT_DESCRIPTION,
          resourceBundle.getString("ACT_B_REPRINT_LAST"));
}

public void actionPerformed(ActionEvent e) {
  if (!wireWorker.isIdle()) {
    return;
  }
  loadBill(billNum);
  runInlets("reprintLast");
}
}

private class ReprintAction
extends AbstractAction {
ReprintAction() {
 super(DataModel.getDefault().getCaption("REPRINT"),null);
 putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REPRINT"));
}

public void actionPerformed(ActionEvent e) {
  if (!wireWorker.isIdle()) {
    return;
  }
  ConditionTree ct = new ConditionTree();
  ct.setRoot(new ConditionJointNode("AND"));
  // Restricts the selection to bills whose EFFECTIVE field equals "T".
  ConditionLeafNode cln = new ConditionLeafNode("EFFECTIVE", 22, "=");
  cln.setString("T");
  ct.addChildLast(ct.getRoot(), cln);
  HashMap dlgProperties = new HashMap();
  dlgProperties.put("KEYPAD_ENABLED", Boolean.valueOf(keypadEnabled));
  dlgProperties.put("DFLT_SHOP_ID",shopId);
  dlgProperties.put("SHOP_RANGE","S");
  RecordSet mappedFieldValues = null;
  RecordSet resultSet;
  if ( (resultSet = RetailBillSelectDialog.select(
      CounterFrame.this,
      dlgProperties,
      ct,
      false,true)) !=
      null) {
    // Only the first selected record is used; the dialog returns null when nothing is chosen.
    String rlbNum = resultSet.getRecord(0).getField("RLB_NUM").
                    getString();
    loadBill(rlbNum);
    runInlets("reprint");
  }
}
}

private class ResetAction
  extends AbstractAction {
  ResetAction() {
    super(DataModel.getDefault().getCaption("RESET"), null);
    putValue(SMALL_ICON,
             new ImageIcon(this.getClass().getClassLoader().
                           getResource("com/jalratro/crosslink/retail/" +
                                       "counter/client/resources/buttons/" +
                                       "reset.png")));
    putValue(Action.SHORT_DESCRIPTION,
             DataModel.getDefault().getCaption("RESET"));
  }

  public void actionPerformed(ActionEvent e) {
    if (!wireWorker.isIdle()) {
      return;
    }
    // A prompt is shown only when confirmReset is set; otherwise the order is reset at once.
    if (confirmReset) {
      if (JOptionPane.showConfirmDialog(
          CounterFrame.this,
          resourceBundle.getString("MSG_RESET_PROMPT"),
          getTitle(),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE
          ) != JOptionPane.YES_OPTION) {
        return;
      }
    }
    resetOrder();
    runInlets("reset");
  }
}
private class ResumeAction
extends AbstractAction {
ResumeAction() {
 super(DataModel.getDefault().getCaption("RESUME"),null);
 putValue(Action.SMALL_ICON,
					new ImageIcon (this.getClass().getClassLoader().
                         getResource("com/jalratro/workbench/" +
                                     "resources/buttons/resume.png")));
 putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("RESUME"));
}


}

}
