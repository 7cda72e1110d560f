package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.assistant.client.CounterSellerChangeDialog;
import com.jalratro.crosslink.retail.assistant.client.CounterValueAdjustDialog;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private StorageDataSet counterSet;

  private StorageDataSet masterDataSet;

  private BigDecimal shopId;

  private String counterMode = "SS";

  private StorageDataSet detailDataSet;

  private StorageDataSet billHeaderSet;

  private boolean editable = true;

  private boolean ready = true;

  private RoundUnit roundUnit = null;

  private String currentMode;

  private boolean keypadEnabled = false;

  private boolean allLocked = true;

  private BigDecimal[] adjustLimits = null;

  private Record sellerRecord;

  private RecordSet detailSet2;

  private StorageDataSet detailSet;

  private Vector<Component> focusOrder;

  private ArrayList<String> keyList = new ArrayList<String>();

  private JButton actionButton;

  private JPopupMenu functionMenu2;

  private JCheckBox giftingCheckBox;

  private JCheckBoxMenuItem giftingCheckBoxMenuItem;

  private JPanel hintPanel;

  private JCheckBox hintCheckBox;

  private JLabel infoLabel;

  private JTextField inputField;

  private JTextField inputField2;

  private DetailValueAdjustAction detailValueAdjustAction = new DetailValueAdjustAction();

  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(new StringBuilder(
      String.valueOf(CounterFrame.class.getPackage().getName())).append(".Res").toString());

  private class DiscardAction extends AbstractAction {
    DiscardAction() {
      super(DataModel.getDefault().getCaption("DISCARD"), null);
      this
          .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "DISCARD"));
    }

    public void actionPerformed(ActionEvent e) {
      // A request is already running; ignoring the action keeps two server calls from overlapping
      // on one worker.
      if (!wireWorker.isIdle()) {
        return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          RetailBill bill = (RetailBill) new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(RetailBill.class);
          VariantHolder resultHolder = new VariantHolder();
          // The bill is identified by shop and the master RLB_NUM; on failure the server message
          // in resultHolder becomes the exception text.
          if (!bill.remove(
              new Object[] { shopId,
                  masterDataSet.getString("RLB_NUM") }, resultHolder)) {
            throw new Exception((String) resultHolder.value);
          }
          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook is cleared before the UI is reset so that it cannot fire again for a later
          // job on the same worker.
          wireWorker.setHook(null);
          runInlets("discard");
          resetOrder();
        }
      });
      wireWorker.start();
    }
  }

  private class DetailSellerChangeAction extends AbstractAction {
    DetailSellerChangeAction() {
      super(resourceBundle.getString("ACT_DETAIL_SELLER_CHANGE"), null);
      this
          .putValue(SHORT_DESCRIPTION, resourceBundle
              .getString("ACT_DETAIL_SELLER_CHANGE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      HashMap<String, Object> mapInParam = new HashMap<String, Object>();
      boolean allOf = false;
      boolean allOfLocked = false;
      // While the frame is not ready, the dialog is forced to whole-bill scope and cannot be
      // switched.
      if (!ready) {
        allOf = true;
        allOfLocked = true;
      } else if (counterMode.equals("ML")) {
        // Lock the scope when the lines belong to different counters
        BigDecimal oldCounterId = null;
        Variant v = new Variant();
        for (int iRow = 0; iRow < detailDataSet.getRowCount(); iRow++) {
          detailDataSet.getVariant("COUNTER_ID", iRow, v);
          if (iRow == 0) {
            oldCounterId = v.getBigDecimal();
          } else {
            // Only the first row's counter is kept, so any later row with a different COUNTER_ID
            // locks the scope; a null COUNTER_ID on the first row makes this comparison throw.
            if (oldCounterId.compareTo(v.getBigDecimal()) != 0) {
              allOfLocked = true;
            }
          }
        }
      }
      mapInParam.put("ALL_OF", allOf);
      mapInParam.put("ALL_OF_LOCKED", allOfLocked);
      mapInParam.put("KEYPAD_ENABLED", keypadEnabled);
      VariantHolder resultHolder = new VariantHolder();
      VariantHolder resultHolder2 = new VariantHolder();
      VariantHolder scopeParamHolder = new VariantHolder();

      if (CounterSellerChangeDialog.change(CounterFrame.this, shopId,
          detailDataSet.isNull("COUNTER_ID") ? null
              : detailDataSet.getBigDecimal("COUNTER_ID"), mapInParam,
          resultHolder, resultHolder2, scopeParamHolder)) {
        Record sellerRecord = (Record) resultHolder.value;
        RecordSet detailSet2 = (RecordSet) resultHolder2.value;
        // When the dialog returns whole-bill scope, every detail line is rewritten from the first
        // row; otherwise only the current row is changed and the loop breaks after one pass.
        if ((Boolean) scopeParamHolder.value) {
          detailDataSet.first();
        }

        DataRow locateRow = new DataRow(detailSet, "LINE_NUM");
        while (detailDataSet.inBounds()) {
          detailDataSet.setBigDecimal("SELLER_ID",
              sellerRecord.getField("EMPL_ID").getNumber());
          detailDataSet.setString("SELLER_NUM", sellerRecord.getField(
              "EMPL_NUM").getString());
          detailDataSet.setString("SELLER_NAME", sellerRecord.getField(
              "EMPL_NAME").getString());

          // Remove first
          locateRow.setBigDecimal("LINE_NUM", detailDataSet
              .getBigDecimal("LINE_NUM"));
          // locate option 32 is passed unchanged; the loop repeats until no row with this LINE_NUM
          // is left, so duplicate seller-split rows for the line are all removed before the new
          // ones are inserted.
          while (detailSet.locate(locateRow, 32)) {
            detailSet.deleteRow();
          }

          // Insert then
          if (detailSet2 != null) {
            for (int iRecord = 0; iRecord < detailSet2.recordCount(); iRecord++) {
              detailSet.insertRow(false);
              detailSet.setBigDecimal("LINE_NUM", detailDataSet
                  .getBigDecimal("LINE_NUM"));
              detailSet.setBigDecimal("SELLER_ID", detailSet2.getRecord(
                  iRecord).getField("EMPL_ID").getNumber());
              detailSet.setBigDecimal("WEIGHT", detailSet2.getRecord(iRecord)
                  .getField("WEIGHT").getNumber());
              detailSet.post();
            }
          }

          // Single-line scope stops here so that the cursor stays on the edited row.
          if (!(Boolean) scopeParamHolder.value) {
            break;
          }

          detailDataSet.next();
        }
        // Going back to the row just reached re-sets the cursor after the edits; when the whole
        // scope was walked, the dataset is past its last row at this point.
        detailDataSet.goToRow(detailDataSet.getRow());

        if ((Boolean) scopeParamHolder.value) {
          // Only a whole-bill change is kept as the default seller and split for later lines.
          CounterFrame.this.sellerRecord = sellerRecord;
          CounterFrame.this.detailSet2 = detailSet2;
          counterSet.setString("SELLER_NUM", sellerRecord.getField("EMPL_NUM")
              .getString());
        }
        runInlets("detailSellerChange");
      }
    }
  }

  private class DetailValueAdjustAction extends AbstractAction {
    DetailValueAdjustAction() {
      super(resourceBundle.getString("ACT_DETAIL_VALUE_ADJUST"), null);
      this
          .putValue(SHORT_DESCRIPTION, resourceBundle
              .getString("ACT_B_DETAIL_VALUE_ADJUST"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      HashMap<String, Object> inParam = new HashMap<String, Object>();
      inParam.put("TITLE", resourceBundle.getString("ACT_DETAIL_VALUE_ADJUST"));
      // The limits are offsets from the current line value: with VAL 100, adjustLimits[0] of -20
      // and adjustLimits[1] of 10, the dialog allows 80 to 110. Either bound may be null to leave
      // that side open.
      if (adjustLimits != null) {
        if (adjustLimits[0] != null) {
          inParam.put("MIN_VAL", detailDataSet.getBigDecimal("VAL").add(
              adjustLimits[0]));
        }
        if (adjustLimits[1] != null) {
          inParam.put("MAX_VAL", detailDataSet.getBigDecimal("VAL").add(
              adjustLimits[1]));
        }
      }
      inParam.put("KEYPAD_ENABLED", keypadEnabled);
      HashMap<String, Object> outParam = new HashMap<String, Object>();
      outParam.put("VAL", detailDataSet.getBigDecimal("VAL"));

      if (CounterValueAdjustDialog.adjust(CounterFrame.this, inParam, outParam)) {
        BigDecimal val = (BigDecimal) outParam.get("VAL");
        if (roundUnit != null) {
          val = roundUnit.round(val);
        }

        // A zero quantity skips price and rate derivation, since dividing by QTY would fail; VAL
        // is still stored below.
        if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
          // The final price is VAL / QTY at the column scale, half up: VAL 99.99 and QTY 3 gives
          // 33.33 at scale 2.
          detailDataSet.setBigDecimal("FNL_PRICE",
              val.divide(detailDataSet.getBigDecimal("QTY"), detailDataSet
                  .getColumn("FNL_PRICE").getScale(), BigDecimal.ROUND_HALF_UP));
          if (detailDataSet.getBigDecimal("UNIT_PRICE").compareTo(
              BigDecimal.ZERO) != 0) {
            // The discount rate is FNL_PRICE / UNIT_PRICE: 33.33 over a unit price of 50 gives
            // 0.6666 at scale 4.
            detailDataSet.setBigDecimal("DISC_RATE", detailDataSet
                .getBigDecimal("FNL_PRICE").divide(
                    detailDataSet.getBigDecimal("UNIT_PRICE"), detailDataSet
                        .getColumn("DISC_RATE").getScale(),
                    BigDecimal.ROUND_HALF_UP));
          } else {
            // With no unit price there is nothing to discount from, so the final price becomes the
            // unit price and the rate is 1.
            detailDataSet.setBigDecimal("UNIT_PRICE", detailDataSet
                .getBigDecimal("FNL_PRICE"));
            detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
          }
          // The adjusted values also become the original, VIP, single and whole-bill values, so
          // later discount passes start from the manual price.
          detailDataSet.setBigDecimal("ORG_UNIT_PRICE", detailDataSet
              .getBigDecimal("UNIT_PRICE"));
          detailDataSet.setBigDecimal("ORG_DISC_RATE", detailDataSet
              .getBigDecimal("DISC_RATE"));
          detailDataSet.setBigDecimal("ORG_FNL_PRICE", detailDataSet
              .getBigDecimal("FNL_PRICE"));
          detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet
              .getBigDecimal("DISC_RATE"));
          detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet
              .getBigDecimal("DISC_RATE"));
          detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet
              .getBigDecimal("DISC_RATE"));
          detailDataSet.setString("RT_MODE", "MP");
          if (outParam.get("MPR_RSN") != null) {
            detailDataSet.setString("MPR_RSN", (String) outParam.get("MPR_RSN"));
          }
          calculateLineValues();
        }

        // calculateLineValues may have recomputed VAL from the rounded price; writing the entered
        // value back keeps exactly what the user chose.
        detailDataSet.setBigDecimal("VAL", val);
        // Recalc the final price after val had been set
        if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
          // FNL_PRICE is derived again from the stored VAL so that it matches the value finally
          // kept on the line.
          detailDataSet.setBigDecimal("FNL_PRICE",
              val.divide(detailDataSet.getBigDecimal("QTY"), detailDataSet
                  .getColumn("FNL_PRICE").getScale(), BigDecimal.ROUND_HALF_UP));
        }
        detailDataSet.post();

        recalcTotals();
        // The action stays disabled after one adjustment.
        detailValueAdjustAction.setEnabled(false);
        runInlets("detailValueAdjust");
        refreshCustomerDisplay();
      }
    }
  }

  private class FunctionAction extends AbstractAction {
    FunctionAction() {
      super(DataModel.getDefault().getCaption("FUNCTION"), null);
      this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
          .getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/functions.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "FUNCTION"));
    }

    public void actionPerformed(ActionEvent e) {
      // The popup opens just below the action button.
      functionMenu2.show(actionButton, 0, actionButton.getHeight());
    }
  }

  private class GiftingSwitchAction extends AbstractAction {
    GiftingSwitchAction() {
      super(DataModel.getDefault().getCaption("PRESENT"), null);
      this
          .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "PRESENT"));
    }

    public void actionPerformed(ActionEvent e) {
      // The checkbox and the menu item mirror each other; a source that is neither, such as a key
      // binding, toggles both.
      if (e.getSource() == giftingCheckBox) {
        giftingCheckBoxMenuItem.setSelected(giftingCheckBox.isSelected());
      } else if (e.getSource() == giftingCheckBoxMenuItem) {
        giftingCheckBox
            .setSelected(giftingCheckBoxMenuItem.isSelected());
      } else {
        giftingCheckBoxMenuItem
            .setSelected(!giftingCheckBoxMenuItem.isSelected());
        giftingCheckBox.setSelected(!giftingCheckBox.isSelected());
      }
      runInlets("giftingSwitch");
    }
  }

  private class HintSwitchAction extends AbstractAction {
    HintSwitchAction() {
      super(DataModel.getDefault().getCaption("PROMPT"), null);
      this
          .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "PROMPT"));
    }

    public void actionPerformed(ActionEvent e) {
      hintPanel.setVisible(hintCheckBox.isSelected());
      runInlets("hintSwitch");
    }
  }

  private class HelpAction extends AbstractAction {
    HelpAction() {
      super(DataModel.getDefault().getCaption("HELP"), null);
      this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
          .getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/help.png")));
      this
          .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "HELP"));
    }

    public void actionPerformed(ActionEvent e) {
      HelpManager.getDefault().showTopic(CounterFrame.this.getClass().getName());
    }
  }

  private class HomeAction extends AbstractAction {
    HomeAction() {
      super(DataModel.getDefault().getCaption("HOME"), null);
      this
          .putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "HOME"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }
      focusFirstEnabled();
    }
  }

  private class EnterEventKeyAdapter extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      if (e.getKeyChar() == KeyEvent.VK_ENTER) {
        Component current = KeyboardFocusManager
            .getCurrentKeyboardFocusManager().getFocusOwner();

        // Move the focus to the next usable component in the focus order
        int i = focusOrder.indexOf(current) + 1;
        for (; i < focusOrder.size(); i++) {
          Component next = (Component) focusOrder.get(i);
          // Hidden, disabled and read-only text fields are skipped.
          if (next.isShowing()
              && next.isEnabled()
              && (!(next instanceof JTextField) || ((JTextField) next)
                  .isEditable())) {
            next.requestFocusInWindow();
            break;
          }
        }

        // When no later component can take focus, focus wraps to inputField2.
        if (i == focusOrder.size()) {
          inputField2.requestFocusInWindow();
        }
      }
    }
  }

}
