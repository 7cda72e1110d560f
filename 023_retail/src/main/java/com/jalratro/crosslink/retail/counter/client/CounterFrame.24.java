package com.jalratro.crosslink.retail.counter.client;

import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

/**
 * Retail counter function window.
 */
public class CounterFrame extends FunctionFrame
{
  private StorageDataSet payDataSet;

  private StorageDataSet billHeaderSet;

  private StorageDataSet uidDataSet;

  private StorageDataSet detailSet;

  private StorageDataSet detailDataSet;

  private StorageDataSet masterDataSet;

  private StorageDataSet rlbTppDataSet;

  private StorageDataSet attributeDataSet;

  private JRadioButtonMenuItem sellingModeItem;

  private JRadioButtonMenuItem deliveringRadioMenuItem;

  private JRadioButton cashRadio;

  private JRadioButton deliveryRadio;

  private JRadioButtonMenuItem bookingMenuItem;

  private JRadioButton bookingRadio;

  private JRadioButtonMenuItem returnMenuItem;

  private JRadioButtonMenuItem sellingMenuItem;

  private JPanel bksModePanel;

  private JTextField inputField;

  private JRadioButton returnRadio;

  private JRadioButton returnRadio2;

  private JMenuItem customerMenuItem;

  private JCheckBox customerCheckBox;

  private StorageDataSet promotionDataSet2;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private BigDecimal shopId;

  private boolean filterByOperator = false;

  private boolean ready = true;

  private String currentKey;

  private PatternedCodeTable codeTable = null;

  private String accountLabel;

  private boolean keypadEnabled = false;

  private String billType = "SL";

  private BigDecimal advancePayVal;

  private RecordSet deliverableItems = null;

  private RecordFormat recordFormat = new RecordFormat("@");

  private long timeOffset = 0;

  private ArrayList<String> keyList = new ArrayList<String>();

  private ArrayList<String> bksModeList = new ArrayList<String>();

  private Record currentOrder = null;

  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CounterFrame.class.getPackage().getName() + ".Res");

  // 恢复挂起的零售单
  private class ResumeAction
    extends AbstractAction
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // A request is already in flight through the wire worker, so the action does nothing instead
      // of loading a bill over the one being worked on.
      if (!wireWorker.isIdle())
      {
        return;
      }

      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode conditionLeafNode1 = new ConditionLeafNode(
          "DOC_DATE", 11, "=");

      // The date is shifted back by timeOffset, so "today" follows the same offset the frame
      // keeps, not the raw local clock.
      conditionLeafNode1.setDate(new Date((new Date()).getTime()
                                          - timeOffset));
      conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode1);

      ConditionLeafNode conditionLeafNode2 = new ConditionLeafNode(
          "PROGRESS", 22, "=");

      conditionLeafNode2.setString("PG");
      conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode2);

      // The operator condition is added only when filterByOperator is false, so with the flag set
      // every operator's suspended bills are listed.
      if (!filterByOperator)
      {
        ConditionLeafNode conditionLeafNode3 = new ConditionLeafNode(
            "OPR_ID", 1, "=");

        conditionLeafNode3.setNumber((BigDecimal) Consumer
            .getDefaultConsumer()
            .getEnv("USER_ID"));
        conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode3);
      }

      HashMap map = new HashMap();
      map.put("KEYPAD_ENABLED", keypadEnabled);
      map.put("DFLT_SHOP_ID", shopId);
      map.put("SHOP_RANGE", "S");

      RecordSet recordSet = RetailBillSelectDialog.select(CounterFrame.this,
          map, conditionTree, false, true);

      // A null result means the dialog was closed without a choice; only the first selected record
      // is resumed.
      if (recordSet != null)
      {
        String rlbNum = recordSet.getRecord(0).getField("RLB_NUM")
                         .getString();
        RetailBill remoteBill = (RetailBill) (new RMIProxy(Consumer
          .getDefaultConsumer().getSession()))
          .newStub(RetailBill.class);
        VariantHolder resultSetListHolder = new VariantHolder();
        VariantHolder remarkHolder = new VariantHolder();

        // The bill is fetched as seven record sets, read back by position below: 0 master, 1
        // detail, 2 payment, 3 UID, 4 detail set, 5 attributes, 6 TPP lines.
        resultSetListHolder.value = new RecordSet[]
          {new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet()};

        Object[] parameters =
          {shopId, rlbNum};

        try
        {
          if (!remoteBill.get(parameters, resultSetListHolder, remarkHolder))
          {
            throw new Exception((String) remarkHolder.value);
          }

          RecordSet billRecordSet = ((RecordSet[]) resultSetListHolder.value)[0];
          BigDecimal apvrId = billRecordSet.getRecord(0).getField("APVR_ID")
              .getNumber();
          Boolean apvReqd = BoolStr.getBoolean(billRecordSet.getRecord(0).getField("APV_REQD").getString());
          String apvrPswd = null;

          // Re-approval is asked only when the bill needs approval and OTA_ID is empty. If the
          // stored approver is the current user, the session password is reused. Otherwise another
          // user must sign in, and cancelling that dialog stops the resume.
          if (apvReqd && billRecordSet.getRecord(0).getField("OTA_ID").isNull())
          {
            if (apvrId.compareTo((BigDecimal) Consumer.getDefaultConsumer()
                                 .getEnv("USER_ID")) == 0)
            {
              apvrPswd = (String) Consumer.getDefaultConsumer().getEnv(
                  "USER_PASSWORD");
            }
            else
            {
              Record identity = null;

              if ((identity = SysUserValidateDialog.validate(
                      CounterFrame.this)) == null)
              {
                throw new Exception(
                    resourceBundle.getString("MSG_RLB_MUST_BE_REAPPROVED_WHEN_RESUMED"));
              }

              apvrId = identity.getField("USER_ID").getNumber();
              apvrPswd = identity.getField("USER_PSWD").getString();
            }
          }

          // Any pending edit on the master set is dropped before the resumed bill is loaded over
          // it.
          masterDataSet.cancel();

          DataSetHelper.loadFromRecordSet(masterDataSet,
                                          billRecordSet);
          DataSetHelper.loadFromRecordSet(detailDataSet,
                                          ((RecordSet[]) resultSetListHolder.value)[1]);
          DataSetHelper.loadFromRecordSet(payDataSet,
                                          ((RecordSet[]) resultSetListHolder.value)[2]);
          DataSetHelper.loadFromRecordSet(uidDataSet,
                                          ((RecordSet[]) resultSetListHolder.value)[3]);
          DataSetHelper.loadFromRecordSet(detailSet,
                                          ((RecordSet[]) resultSetListHolder.value)[4]);
          DataSetHelper.loadFromRecordSet(attributeDataSet,
                                          ((RecordSet[]) resultSetListHolder.value)[5]);
          DataSetHelper.loadFromRecordSet(rlbTppDataSet,
                                          ((RecordSet[]) resultSetListHolder.value)[6]);
          
          // The approver chosen above is written after the load, because the load would overwrite
          // it.
          if(apvReqd)
          {
            masterDataSet.setBigDecimal("APVR_ID", apvrId);
            masterDataSet.setString("APVR_PSWD", apvrPswd);
          }

          // The detail lines are copied out and the live sets cleared, so reloadLines can rebuild
          // them in order (with promotions) rather than keep the raw server rows.
          RecordSet tempdetailSet1 = new RecordSet();
          DataSetHelper.saveToRecordSet(detailDataSet, tempdetailSet1,
                                        true, null);
          RecordSet tempdetailSet2 = new RecordSet();
          DataSetHelper.saveToRecordSet(detailSet, tempdetailSet2, true,
                                        null);
          detailDataSet.deleteAllRows();
          uidDataSet.deleteAllRows();
          detailSet.deleteAllRows();
          rlbTppDataSet.deleteAllRows();
          promotionDataSet2.empty();

          // 行号为负的付款行移入预付款数据集（行号取正），并累计其金额
          BigDecimal advPayVal = BigDecimal.ZERO;

          // Payment rows with a negative LINE_NUM are advance payments. They move to billHeaderSet
          // with the sign flipped, for example -2 becomes 2, and their PAY_VAL amounts are summed.
          // deleteRow already moves to the next row, so next() is called only when no row is
          // removed.
          payDataSet.first();

          while (payDataSet.inBounds())
          {
            if (payDataSet.getBigDecimal("LINE_NUM").intValue() < 0)
            {
              advPayVal = advPayVal.add(payDataSet.getBigDecimal("PAY_VAL"));
              billHeaderSet.insertRow(false);
              payDataSet.copyTo(billHeaderSet);
              billHeaderSet.setBigDecimal("LINE_NUM",
                                          payDataSet.getBigDecimal("LINE_NUM").negate());
              billHeaderSet.post();
              payDataSet.deleteRow();
            }
            else
            {
              payDataSet.next();
            }
          }

          payDataSet.first();

          // ADV_PAY_VAL is written only when the sum is not zero, so a bill with no advance rows
          // keeps its loaded value.
          if (advPayVal.compareTo(BigDecimal.ZERO) != 0)
          {
            masterDataSet.setBigDecimal("ADV_PAY_VAL", advPayVal);
          }

          // The customer is treated as attached only when both CUST_ID and CUST_OWNER_ID are
          // present; the menu item and the check box are kept in step either way.
          if (!masterDataSet.isNull("CUST_ID") && !masterDataSet.isNull("CUST_OWNER_ID"))
          {
            loadCustomer();
            customerMenuItem.setSelected(true);
            customerCheckBox.setSelected(true);
          }
          else
          {
            customerMenuItem.setSelected(false);
            customerCheckBox.setSelected(false);
          }

          // The counter mode comes from RLB_KIND and the linked bill numbers: for "S", a
          // BK_RLB_NUM means delivery of a booking, a SL_RLB_NUM means a return against a sale,
          // and neither means a plain sale or return.
          if (masterDataSet.getString("RLB_KIND").equals(
              "S"))
          {
            if (!masterDataSet.isNull("BK_RLB_NUM"))
            {
              deliveryRadio.setSelected(true);
              deliveringRadioMenuItem.setSelected(deliveryRadio.isSelected());
              billType = "DL";

              String bkRlbNum = masterDataSet.getString("BK_RLB_NUM");

              // Only the header of the booking bill is needed, so just the first slot holds a set
              // to fill.
              resultSetListHolder.value = new RecordSet[]
                {new TransientRecordSet(), null, null, null};

              parameters = new Object[]
                {shopId, bkRlbNum};

              if (!remoteBill.get(parameters, resultSetListHolder,
                                  remarkHolder))
              {
                throw new Exception((String) remarkHolder.value);
              }

              BigDecimal ttlPayVal = ((RecordSet[]) resultSetListHolder.
                                      value)[0].getRecord(0).getField(
                  "TTL_PAY_VAL").getNumber();

              // The advance payment is the booking's effective deposit, worked out from its total
              // paid value, and it replaces any ADV_PAY_VAL summed above.
              advancePayVal = getEffectiveDeposit(bkRlbNum, ttlPayVal);
              masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);

              resultSetListHolder.value = new TransientRecordSet();

              if (!remoteBill.listDeliverable(parameters,
                                              resultSetListHolder, remarkHolder))
              {
                throw new Exception((String) remarkHolder.value);
              }

              deliverableItems = (RecordSet) resultSetListHolder.value;
            }
            else if (masterDataSet.isNull("SL_RLB_NUM"))
            {
              // With no linked bill, a last detail line with a negative QTY marks a free return;
              // otherwise, including when there are no lines, the bill resumes as a sale.
              if (tempdetailSet1.recordCount() > 0
                  && tempdetailSet1.getRecord(tempdetailSet1.recordCount() - 1).
                  getField("QTY").getNumber().compareTo(BigDecimal.ZERO) < 0)
              {
                returnRadio.setSelected(true);
                returnMenuItem.setSelected(returnRadio.isSelected());
                billType = "RT";
              }
              else
              {
                returnRadio2.setSelected(true);
                sellingMenuItem.setSelected(returnRadio2.isSelected());
                billType = "SL";
              }
            }
            else
            {
              returnRadio.setSelected(true);
              returnMenuItem.setSelected(returnRadio.isSelected());
              billType = "RT";

              resultSetListHolder.value = new RecordSet[]
                {new TransientRecordSet(), null, null, null};

              String slRlbNum = masterDataSet.getString("SL_RLB_NUM");

              // The original sale is looked up in its own shop (SL_SHOP_ID), not the counter's
              // shop, and the same parameters are used to list returnable items.
              parameters = new Object[]
                {
                masterDataSet.getBigDecimal("SL_SHOP_ID"), slRlbNum};

              if (!remoteBill.get(parameters, resultSetListHolder,
                                  remarkHolder))
              {
                throw new Exception((String) remarkHolder.value);
              }

              resultSetListHolder.value = new TransientRecordSet();

              if (!remoteBill.listReturnable(
                  parameters, resultSetListHolder, remarkHolder))
              {
                throw new Exception((String) remarkHolder.value);
              }

              deliverableItems = (RecordSet) resultSetListHolder.value;
            }
          }
          else if (masterDataSet.getString("RLB_KIND").equals(
              "B"))
          {
            if (!masterDataSet.isNull("BK_RLB_NUM"))
            {
              cashRadio.setSelected(true);
              sellingModeItem.setSelected(cashRadio.isSelected());
              billType = "UB";

              String bkRlbNum = masterDataSet.getString("BK_RLB_NUM");

              resultSetListHolder.value = new RecordSet[]
                {new TransientRecordSet(), null, null, null};

              parameters = new Object[]
                {shopId, bkRlbNum};

              if (!remoteBill.get(parameters, resultSetListHolder,
                                  remarkHolder))
              {
                throw new Exception((String) remarkHolder.value);
              }

              BigDecimal ttlPayVal = ((RecordSet[]) resultSetListHolder.
                                      value)[0].getRecord(0).getField(
                  "TTL_PAY_VAL").getNumber();

              advancePayVal = getEffectiveDeposit(bkRlbNum, ttlPayVal);
              masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);

              resultSetListHolder.value = new TransientRecordSet();

              if (!remoteBill.listDeliverable(parameters,
                                              resultSetListHolder, remarkHolder))
              {
                throw new Exception((String) remarkHolder.value);
              }

              deliverableItems = (RecordSet) resultSetListHolder.value;

              // The sign flip changes the records in deliverableItems themselves, so anything
              // reading them later sees negative amounts.
              for (int i = 0; i < deliverableItems.recordCount(); i++)
              {
                deliverableItems.getRecord(i).getField("QTY").setNumber(
                  deliverableItems.getRecord(i).getField("QTY").getNumber()
                  .negate());
                deliverableItems.getRecord(i).getField("VAL").setNumber(
                  deliverableItems.getRecord(i).getField("VAL").getNumber()
                  .negate());
              }
            }
            else
            {
              bookingRadio.setSelected(true);
              bookingMenuItem.setSelected(bookingRadio.isSelected());
              billType = "BK";
            }
          }

          // When the bill is tied to a customer order, the order's delivery and contact fields are
          // copied into the master record. CUST_NAME and REMARKS go to CUO_-prefixed columns so
          // the bill's own columns are kept. A field is skipped when either side lacks it.
          if (!masterDataSet.isNull("CUO_NUM"))
          {
            CustomerOrder remoteCustomerOrder = (CustomerOrder)
                new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(CustomerOrder.class);
            VariantHolder cuoHolder = new VariantHolder();

            cuoHolder.value = new TransientRecordSet[]
                {new TransientRecordSet(), null};

            if (!remoteCustomerOrder.get(
                masterDataSet.getString("CUO_NUM"), cuoHolder, remarkHolder))
            {
              throw new Exception((String) remarkHolder.value);
            }

            currentOrder = ((RecordSet[]) cuoHolder.value)[0].getRecord(0);

            String[] targetNames = "RCC_ID;CUO_NUM;REQD_DATE;EXPD_DATE;DELIV_WAY;RTN_WAY;FCH_UNIT_ID;FCH_SHOP_ID;FWDR_ID;CUST_PSTD;CUST_PVN;CUST_CTY;CUST_DIST;CUST_ADDR;CUST_COM;CUST_NAME;CUST_TEL_NUM;CUST_MBL_NUM;STL_WAY;CIV_REQD;CIV_TITLE;CIV_CNT;FREE_PSTG;FREIGHT;SLR_MSG;BYR_MSG;REMARKS".split(";");
            String targetName;

            for (int i = 0; i < targetNames.length; i++)
            {
              targetName = targetNames[i];
              if (targetName.equals("CUST_NAME")
                  || targetName.equals("REMARKS"))
              {
                targetName = "CUO_" + targetName;
              }

              if (masterDataSet.hasColumn(targetName) != null
                  && currentOrder.getField(targetNames[i]) != null)
              {
                Variant v = new Variant();
                DataSetHelper.loadValueFromField(0, v,
                  currentOrder.getField(targetNames[i]));
                masterDataSet.setVariant(targetName, v);
              }
            }
          }

          // The mode panel is hidden for cash mode, and for booking when "ST" is the only mode in
          // the list, since there is nothing to pick then.
          if (bksModePanel.isVisible() 
              && (cashRadio.isSelected() 
                  || bookingRadio.isSelected() && bksModeList.contains("ST") && bksModeList.size() == 1))
          {
            bksModePanel.setVisible(false);
          }
          
          // The lines are rebuilt from the saved copies before totals, inlet hooks and the
          // customer display run, as each of those reads the reloaded lines.
          reloadLines(tempdetailSet1, tempdetailSet2, false);
          recalcTotals();
          runInlets("resume");
          refreshCustomerDisplay();

        }
        catch (Exception ex)
        {
          // Every failure, including a refused re-approval, reaches the caller as an unchecked
          // exception carrying only the message; the data sets may already be partly replaced by
          // then.
          throw new RuntimeException(ex.getMessage());
        }
      }
    }
  }

}
