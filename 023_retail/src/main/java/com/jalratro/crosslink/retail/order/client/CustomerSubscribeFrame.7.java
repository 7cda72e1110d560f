package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.assistant.client.CounterPriceDialog;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FieldInputDialog;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Counter screen for entering a customer subscription order: detail lines are priced and edited
 * locally, then the master, detail and optional payment data are sent to the CustomerOrder service
 * in one call.
 */
public class CustomerSubscribeFrame extends FunctionFrame {
  private JPanel detailPanel;
  private JCheckBox printCheckBox;
  private JCheckBox payCheckBox;
  private JPanel basicPanel;
  private JLabel custLabel;
  private JdbLabel custPstdLabel;
  private JButton actionButton;
  private JPanel buttonPanel2;
  private JTabbedPane tabbedPane;
  private JTextField prodCodeField;
  private StorageDataSet detailDataSet;
  private StorageDataSet extraDataSet;
  private StorageDataSet masterDataSet;
  private KeypadPanel keypadPanel;
  private BigDecimal shopId;
  private String custType;
  private String defaultBrandId = null;
  private String brandId = null;
  private boolean brandCheckEnabled = false;
  private String brandMode = "";
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private String lastDocNumber = null;
  private boolean customerReadEnabled = false;
  private boolean depositAccepted = false;
  private String pointEncashFormula;
  private RecordSet payModeRecords;
  private boolean keypadEnabled = false;
  private CashDrawer cashDrawer = null;
  private BigDecimal minDiscountRate = null;
  private RoundUnit roundUnit = null;
  private String pendingText = "";

  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      CustomerSubscribeFrame.class.getPackage().getName() + ".Res");

  private class DetailDeleteAction extends AbstractAction {
    DetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // This is ignored while a submit is in progress, so rows cannot change under the save.
      if (!wireWorker.isIdle()) {
        return;
      }

      detailDataSet.deleteRow();
      refreshActions();
      updateSummary();
    }
  }

  private class DetailPriceAction extends AbstractAction {
    DetailPriceAction() {
      super(resourceBundle.getString("ACT_DETAIL_PRICE"), null);

      putValue(Action.SHORT_DESCRIPTION,
               resourceBundle.getString("ACT_B_DETAIL_PRICE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      HashMap tempMap = new HashMap();
      tempMap.put("UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
      tempMap.put("DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
      tempMap.put("FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));
      tempMap.put("QTY", detailDataSet.getBigDecimal("QTY"));
      tempMap.put("VAL", detailDataSet.getBigDecimal("VAL"));
      tempMap.put("KEYPAD_ENABLED", keypadEnabled);

      VariantHolder holder = new VariantHolder();

      if (CounterPriceDialog.price(CustomerSubscribeFrame.this,
                                   new String[] {"MPR_RSN"},
                                   tempMap, minDiscountRate, holder)) {
        // When the dialog reports the change applies to all lines, the same rule is used on every
        // detail row. Otherwise only the current row is changed, using the dialog's values
        // directly.
        if ( ( (Boolean) holder.value).booleanValue()) {
          detailDataSet.first();

          while (detailDataSet.inBounds()) {
            boolean bValChanged = false; // 售价金额是否被改变
            boolean needRatio = true; // 是否需要重新计算
            // Only one input drives each row, in this priority: unit price, then discount rate,
            // then final price, then discount amount or line value. Any later inputs the dialog
            // filled are ignored.
            if (tempMap.get("UNIT_PRICE") != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE",
                                          (BigDecimal) tempMap.get("UNIT_PRICE"));
              detailDataSet.setBigDecimal("FNL_PRICE",
                                          ( (BigDecimal) tempMap.get("UNIT_PRICE")).
                                          multiply(detailDataSet.
                  getBigDecimal("DISC_RATE")));
            }
            else if (tempMap.get("DISC_RATE") != null) {
              detailDataSet.setBigDecimal("DISC_RATE",
                                          (BigDecimal) tempMap.get("DISC_RATE"));
              detailDataSet.setBigDecimal("FNL_PRICE",
                                          detailDataSet.getBigDecimal(
                  "UNIT_PRICE").
                                          multiply( (BigDecimal) tempMap.get(
                  "DISC_RATE")));
            } else if (tempMap.get("FNL_PRICE") != null) {
              BigDecimal ft = (BigDecimal) tempMap.get("FNL_PRICE");
              // A zero unit price cannot be the divisor for a rate. The final price then becomes
              // the unit price at rate 1.
              if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(
                  BigDecimal.ZERO) == 0) {
                detailDataSet.setBigDecimal("UNIT_PRICE", ft);
                detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
              }
              else {
                // The rate is rounded to the DISC_RATE column's own scale. For example, a final 79
                // on a unit of 100 with scale 2 gives 0.79.
                detailDataSet.setBigDecimal("DISC_RATE",
                                            ft.divide(detailDataSet.
                    getBigDecimal("UNIT_PRICE"),
                    detailDataSet.getColumn("DISC_RATE").getScale(),
                    BigDecimal.
                    ROUND_HALF_UP));
              }
              detailDataSet.setBigDecimal("FNL_PRICE", ft);
            } else if (tempMap.get("DISC_VAL") != null ||
                       tempMap.get("VAL") != null) {
              // A discount amount is turned into a target line value taken off this row's current
              // VAL. The result is written back into tempMap, so later rows use the first row's
              // target.
              if (tempMap.get("DISC_VAL") != null) {
                BigDecimal discVal = (BigDecimal) tempMap.get("DISC_VAL");
                tempMap.put("VAL",
                            detailDataSet.getBigDecimal("VAL").
                            subtract(discVal));
              }
              BigDecimal val = (BigDecimal) tempMap.get("VAL");
              // Rows with zero quantity, or where the target value's sign differs from the
              // quantity's, are left unchanged and not posted. This avoids dividing by zero or
              // getting a negative price.
              if (detailDataSet.getBigDecimal("QTY").equals(BigDecimal.ZERO) ||
                  (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.
                  ZERO) > 0 && val.compareTo(BigDecimal.ZERO) < 0) ||
                  (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.
                  ZERO) < 0 && val.compareTo(BigDecimal.ZERO) > 0)) {
                detailDataSet.next();
                continue;
              }
              if (roundUnit != null) {
                val = roundUnit.round(val);
                tempMap.put("VAL", val);
              }
              // The final price is derived backwards from the value. For example, 100 over
              // quantity 3 at scale 2 gives 33.33.
              detailDataSet.setBigDecimal("FNL_PRICE",
                  val.divide(detailDataSet.getBigDecimal("QTY"),
                             detailDataSet.getColumn("FNL_PRICE").getScale(),
                             BigDecimal.ROUND_HALF_UP));
              if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(
                  BigDecimal.ZERO) == 0) {
                // With no unit price, the unit price is filled from FNL_UNIT_PRICE at rate 1.
                detailDataSet.setBigDecimal("UNIT_PRICE",
                                            detailDataSet.getBigDecimal("FNL_UNIT_PRICE"));
                detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
              }
              else {
                detailDataSet.setBigDecimal("DISC_RATE",
                    detailDataSet.getBigDecimal("FNL_PRICE").
                    divide(detailDataSet.getBigDecimal("UNIT_PRICE"),
                           detailDataSet.getColumn("DISC_RATE").getScale(),
                           BigDecimal.ROUND_HALF_UP));
              }
              bValChanged = true;
            }
            else {
              needRatio = false;
            }

            if (needRatio) {
              calcDetailValue();

              // calcDetailValue recalculates VAL from price times quantity, and rounding can make
              // it differ from the target. Here VAL is forced back to the rounded target, and
              // FNL_PRICE is recalculated again when quantity is non-zero.
              if (bValChanged && needRatio &&
                  tempMap.get("VAL") != null) {
                BigDecimal val = (BigDecimal) tempMap.get("VAL");
                if (roundUnit != null) {
                  val = roundUnit.round(val);
                }
                if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                  detailDataSet.setBigDecimal("FNL_PRICE",
                                              val.divide(detailDataSet.
                      getBigDecimal("QTY"),
                      detailDataSet.getColumn("FNL_PRICE").getScale(),
                      BigDecimal.
                      ROUND_HALF_UP));
                }
                detailDataSet.setBigDecimal("VAL", val);
              }
            }
            detailDataSet.post();
            detailDataSet.next();
          }
        }
        else {
          detailDataSet.setBigDecimal("UNIT_PRICE",
                                      (BigDecimal) tempMap.get("UNIT_PRICE"));
          detailDataSet.setBigDecimal("DISC_RATE",
                                      (BigDecimal) tempMap.get("DISC_RATE"));
          detailDataSet.setBigDecimal("FNL_PRICE",
                                      (BigDecimal) tempMap.get("FNL_PRICE"));
          calcDetailValue();

          BigDecimal val = (BigDecimal) tempMap.get("VAL");
          if (val != null) {
            if (roundUnit != null) {
              val = roundUnit.round(val);
            }
            detailDataSet.setBigDecimal("VAL", val);
            // If the rounded value no longer equals quantity times the final price, the final
            // price is recalculated from the value. This makes the stored price match the stored
            // value.
            if (val.compareTo(detailDataSet.getBigDecimal("QTY").multiply(
                (BigDecimal) tempMap.get("FNL_PRICE"))) != 0) {
              if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO
                  ) != 0) {
                detailDataSet.setBigDecimal("FNL_PRICE",
                    val.divide(detailDataSet.getBigDecimal("QTY"),
                               detailDataSet.getColumn("FNL_PRICE").getScale(),
                               BigDecimal.ROUND_HALF_UP));
              }
            }
          }
          detailDataSet.post();
        }
      }
    }
  }

  private class DetailRemarkAction extends AbstractAction {
    public DetailRemarkAction() {
      super(resourceBundle.getString("ACT_DETAIL_REMARK"));

      putValue(Action.SHORT_DESCRIPTION,
               resourceBundle.getString("ACT_B_DETAIL_REMARK"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      String ret = FieldInputDialog.input(CustomerSubscribeFrame.this,
                                          "CUO_DTL.REMARKS",
                                          detailDataSet.getString("REMARKS"),
                                          CharacterCase.normal,
                                          detailDataSet.getColumn("REMARKS").
                                          getPrecision(), null);
      if (ret != null) {
        detailDataSet.setString("REMARKS", ret);
      }
    }
  }

  private class EnterEventKeyAdapter extends KeyAdapter {

    @Override
    public void keyTyped(KeyEvent e) {
      // Pressing Enter in a field moves focus back to the product code field for the next scan.
      if (e.getKeyChar() == '\n') {
        prodCodeField.requestFocusInWindow();
      }
    }
  }

  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/run.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      if (payCheckBox.isSelected()) {
        HashMap map = new HashMap();
        map.put("PNT_ENC_FML", pointEncashFormula);
        map.put("CUST_GRD", masterDataSet.getString("CUST_GRD"));
        map.put("DATE_TYPE", masterDataSet.getString("DATE_TYPE"));

        if (!masterDataSet.isNull("CARD_NUM") &&
            (masterDataSet.getString("CARD_NUM").length() > 0)) {
          map.put("CUST_CARD_NUM", masterDataSet.getString("CARD_NUM"));
        }

        if (!masterDataSet.isNull("DA_ID")) {
          map.put("CUST_DA_ID", masterDataSet.getBigDecimal("DA_ID"));
        }

        // Points are offered only when customer reading is enabled and a customer is set on the
        // order.
        map.put("PNT_ACPT",
                (customerReadEnabled && !masterDataSet.isNull("CUST_ID")));

        map.put("DEP_ACPT", depositAccepted);
        map.put("EGC_ACPT", depositAccepted);

        String brandIdList = null;

        // The distinct brand list sent to payment depends on brand mode. In SH mode every line
        // counts as the shop's brand, or the default brand when none is set. In MB mode each
        // line's brand is mapped to its main brand. Any other mode uses the line's brand as is.
        if (brandCheckEnabled) {
          ArrayList brandIdArray = new ArrayList();
          Variant vt = new Variant();

          for (int i = 0; i < detailDataSet.getRowCount(); i++) {
            detailDataSet.getVariant("BRAND_ID", i, vt);
            String dtlBrandId = vt.getString();

            if (brandMode.equalsIgnoreCase("SH")) {
              dtlBrandId = (brandId != null) ? brandId : defaultBrandId;
            }
            else if (brandMode.equalsIgnoreCase("MB") &&
                     (dtlBrandId.length() > 0)) {
              dtlBrandId = BrandHelper.getByBrandId( (String) dtlBrandId).
                  getField("MAIN_BRAND_ID").getString();
            }

            // Duplicates are removed while keeping first-seen order. The result is joined with
            // ';', for example "A;B".
            if (brandIdArray.indexOf(dtlBrandId) < 0) {
              brandIdArray.add(dtlBrandId);
            }
          }

          for (int i = 0; i < brandIdArray.size(); i++) {
            brandIdList = ( (i == 0) ? "" : (brandIdList + ';')) +
                (String) brandIdArray.get(i);
          }

          map.put("BRAND_LIST", brandIdList);
        }

        map.put("KEYPAD_ENABLED", keypadEnabled);
        map.put("DETAIL_DS", detailDataSet);

        // The amount due is the detail VAL_SUM plus freight when freight is present. The same
        // amount is passed as all three totals to the pay dialog.
        BigDecimal payableTotal = detailDataSet.getBigDecimal("VAL_SUM");
        if (!masterDataSet.isNull("FREIGHT")) {
          payableTotal = payableTotal.add(masterDataSet.getBigDecimal("FREIGHT"));
        }

        // If the pay dialog is cancelled, the whole submit is abandoned and nothing is saved.
        if (!DocPayDialog.settle(CustomerSubscribeFrame.this, shopId,
                                 payableTotal,
                                 payableTotal,
                                 payableTotal, map, payModeRecords, extraDataSet)) {
          return;
        }
      }

      // Master defaults are filled only once, the first time SHOP_NUM is still empty.
      if (masterDataSet.isNull("SHOP_NUM")) {
        fillMaster();
      }

      // For customer type ML the counter id is stored as the shop id.
      if (custType.equals("ML")) {
        masterDataSet.setBigDecimal("SHOP_ID",
                                    masterDataSet.getBigDecimal("COUNTER_ID"));
      }

      masterDataSet.setString("PROGRESS", "SB");

      // Pending edits are posted first so that the saved delta includes them.
      detailDataSet.post();
      masterDataSet.post();

      // The service call runs on the wire worker. On success it stores the returned document
      // number in lastDocNumber and hands the document id to the hook.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
            CustomerOrder service = (CustomerOrder) new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(CustomerOrder.class);
            com.jalratro.econnect.dataformat.VariantHolder outDocNum =
                new VariantHolder();
            com.jalratro.econnect.dataformat.VariantHolder outDocId =
                new VariantHolder();
            com.jalratro.econnect.dataformat.VariantHolder errMsg =
                new VariantHolder();
            // Slot order is fixed: 0 is master, 1 is detail, 2 is payment. Slot 2 is null when
            // payment is not collected, so the service gets no payment set.
            DeltaRecordSet[] inDss = new DeltaRecordSet[] {
                                     new DeltaRecordSet(),
                                     new DeltaRecordSet(),
                                     payCheckBox.isSelected() ? new DeltaRecordSet() : null};
            if (payCheckBox.isSelected()) {
                DataSetHelper.saveToDeltaRecordSet(extraDataSet, inDss[2], false, false);
            }
            DataSetHelper.
                saveToDeltaRecordSet(masterDataSet, inDss[0], false, false);
            DataSetHelper.
                saveToDeltaRecordSet(detailDataSet, inDss[1], false, false);
            if (!service.add(null, inDss, outDocNum, outDocId, errMsg)) {
              throw new Exception((String) errMsg.value);
            }

            lastDocNumber = (String) outDocNum.value;
            return outDocId.value;
          }
        });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object response) {
          JOptionPane.showMessageDialog(CustomerSubscribeFrame.this,
                                        DataModel.getDefault().getSentence(
              "MSG_DONE"), getTitle(), 1);

          // For printing, the master is reloaded from the first record set in the response before
          // printing. This relies on the response holding a RecordSet array.
          if (printCheckBox.isSelected()) {
            masterDataSet.reset();
            masterDataSet.cancel();
            RecordSet[] recordSets = (RecordSet[]) response;

            DataSetHelper.loadFromRecordSet(masterDataSet, recordSets[0]);
            masterDataSet.first();

            printCustomerOrder();
          }

          // The form is always cleared after success, and the view returns to the basic tab for
          // the next order.
          clearData();

          if (tabbedPane.getSelectedComponent() != basicPanel) {
            tabbedPane.setSelectedComponent(basicPanel);
          }
        }
      });

      wireWorker.start();
    }
  }

}
