package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class RetailBillFrame extends MasterDetailFrame {

  private boolean cardUpdating = false;
  private boolean bulkLoading = false;
  private BigDecimal minDiscRate = null;
  private Record selectedUnit = null;
  private String changingPayColumn = null;
  private boolean autoCalculate = true;
  private boolean readOnlyMode = false;
  private Record pendingRecord = null;
  private JComboBox unitHierComboBox;
  private JCheckBox autoPayInfoCheck;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JdbTextField shopNumField;
  private StorageDataSet uidDataSet;
  private StorageDataSet payDataSet;
  private StorageDataSet currencyDataSet;
  private JdbButton actionButton;
  private String draftKey;

  // Resolves the entered shop number and fills in the shop, owner and warehouse details
  private class MasterDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Runs before the new shop number is stored. An empty entry clears the shop, and also the unit
     * when a hierarchy is chosen. Any other entry is looked up, and a lookup failure is raised as
     * a DataAwareException tied to the shop number field.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
      // A null hierarchy code means no hierarchy is selected. The shop is then looked up among the
      // owner's units through SysUnitHelper, not through SysUnitHierarchy.
      String hierCode = (String) ((CodeValue) unitHierComboBox.getSelectedItem()).code;
      if (variant.getString().length() == 0) {
        // Turns the empty string into a null value, so the column is stored as null and not as "".
        variant.setNull(1);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
        if (hierCode != null) {
          dataSet.setAssignedNull("UNIT_ID");
          dataSet.setAssignedNull("UNIT_CODE");
          dataSet.setAssignedNull("UNIT_NAME");
        }

        dataSet.setAssignedNull("SHOP_TYPE");
        dataSet.setAssignedNull("LOC_ADOPTED");
        dataSet.setAssignedNull("TEL_NUM");
        dataSet.setAssignedNull("ADDRESS");
      } else {
        // selectedUnit may already hold the record picked in the custom-edit dialog. The remote
        // lookup is skipped only when that record's UNIT_NUM matches the entered text.
        if (selectedUnit == null
            || !selectedUnit.getField("UNIT_NUM").getString().equals(variant.getString())) {
          if (hierCode == null) {
            VariantHolder unitRecordSet = new VariantHolder();
            unitRecordSet.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            String unitTypeList = "SM;SS";
            try {
              boolean success =
                  SysUnitHelper.get(
                      dataSet.getBigDecimal("UNIT_ID"),
                      variant.toString(),
                      unitTypeList,
                      true,
                      RetailBillFrame.this,
                      unitRecordSet,
                      messageHolder);

              if (!success) {
                throw new Exception((String) messageHolder.value);
              }

              selectedUnit = ((RecordSet) unitRecordSet.value).getRecord(0);
              // Replaces the typed text with the unit number as returned by the lookup, so the
              // stored value always matches the resolved unit.
              variant.setString(selectedUnit.getField("UNIT_NUM").getString());
            } catch (Exception e) {
              throw new DataAwareException(1004, e.getMessage(), column, shopNumField);
            }
          } else {
            SysUnitHierarchy proxy =
                (SysUnitHierarchy)
                    new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(SysUnitHierarchy.class);
            VariantHolder unitRecordSet = new VariantHolder();
            unitRecordSet.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            String[] unitTypeCodes = {"SM", "SS"};

            try {
              boolean success =
                  proxy.getNode(
                      hierCode,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                      variant.getString(),
                      unitTypeCodes,
                      unitRecordSet,
                      messageHolder);

              if (!success) {
                throw new Exception((String) messageHolder.value);
              }

              selectedUnit = ((RecordSet) unitRecordSet.value).getRecord(0);
            } catch (Exception e) {
              throw new DataAwareException(1004, e.getMessage(), column, shopNumField);
            }
          }
        }

        // Only with a hierarchy is the owning unit taken from the shop's node. Without one,
        // UNIT_ID is an input to the lookup, not a result of it.
        if (hierCode != null) {
          dataSet.setBigDecimal("UNIT_ID", selectedUnit.getField("OWNER_ID").getNumber());
          dataSet.setString("UNIT_CODE", selectedUnit.getField("OWNER_CODE").getString());
          dataSet.setString("UNIT_NAME", selectedUnit.getField("OWNER_NAME").getString());
        }

        dataSet.setBigDecimal("SHOP_ID", selectedUnit.getField("UNIT_ID").getNumber());
        dataSet.setString("SHOP_NAME", selectedUnit.getField("UNIT_NAME").getString());

        Shop shopProxy =
            (Shop)
                new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
        VariantHolder dataSets = new VariantHolder();
        // The array has four slots, but only slots 0 and 1 are filled before the call. The code
        // reads only slot 0 (the shop) and slot 1 (its workers).
        TransientRecordSet[] recordSets = new TransientRecordSet[4];
        recordSets[0] = new TransientRecordSet();
        recordSets[1] = new TransientRecordSet();
        dataSets.value = recordSets;
        VariantHolder messageHolder = new VariantHolder();

        try {
          boolean success =
              shopProxy.get(
                  selectedUnit.getField("UNIT_ID").getNumber(), dataSets, messageHolder);

          if (!success) {
            throw new Exception((String) messageHolder.value);
          }

          RecordSet shop = ((RecordSet[]) dataSets.value)[0];
          dataSet.setString("SHOP_TYPE", shop.getRecord(0).getField("SHOP_TYPE").getString());
          dataSet.setString("UID_ADOPTED", shop.getRecord(0).getField("UID_ADOPTED").getString());
          dataSet.setString("TEL_NUM", shop.getRecord(0).getField("TEL_NUM").getString());
          dataSet.setString("ADDRESS", shop.getRecord(0).getField("ADDRESS").getString());
          BigDecimal shopMinDiscRate = null;
          if (!shop.getRecord(0).getField("MIN_RT_DISC_RATE").isNull()) {
            shopMinDiscRate = shop.getRecord(0).getField("MIN_RT_DISC_RATE").getNumber();
          }
          BigDecimal userMinDiscRate = null;
          RecordSet shopWorkers = ((RecordSet[]) dataSets.value)[1];
          int index =
              shopWorkers.locate(0, "EMPL_ID", Consumer.getDefaultConsumer().getEnv("USER_ID"), 0);
          if (index >= 0 && !shopWorkers.getRecord(index).getField("MIN_RT_DISC_RATE").isNull()) {
            userMinDiscRate = shopWorkers.getRecord(index).getField("MIN_RT_DISC_RATE").getNumber();
          }
          // The larger of the shop's and the current user's minimum discount rates applies
          minDiscRate =
              shopMinDiscRate != null
                  ? userMinDiscRate != null
                      ? (shopMinDiscRate.compareTo(userMinDiscRate) > 0)
                          ? shopMinDiscRate
                          : userMinDiscRate
                      : shopMinDiscRate
                  : userMinDiscRate;

        } catch (Exception e) {
          e.printStackTrace();
          // Whatever the cause, the exception rethrown here carries only the server message. It
          // may be null when the failure happened on the client side.
          throw new Exception((String) messageHolder.value);
        }

        Warehouse warehouse =
            (Warehouse)
                new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
        // The holder is reused for the warehouse call, so the shop record sets it held are
        // replaced here.
        dataSets.value = new TransientRecordSet();

        try {
          boolean success =
              warehouse.get(
                  selectedUnit.getField("UNIT_ID").getNumber(), dataSets, messageHolder);

          if (success) {
            dataSet.setBigDecimal(
                "FSCL_UNIT_ID", (((RecordSet) dataSets.value)).getRecord(0).getField("FSCL_UNIT_ID").getNumber());
            dataSet.setString(
                "LOC_ADOPTED", (((RecordSet) dataSets.value)).getRecord(0).getField("LOC_ADOPTED").getString());
          } else {
            // A shop with no warehouse record is treated as not adopting locations.
            dataSet.setString("LOC_ADOPTED", "F");
          }
        } catch (Exception e) {
          throw new Exception((String) messageHolder.value);
        }

        // Cleared after use so the next validation looks up the entered number again, unless a
        // dialog has set a fresh record.
        selectedUnit = null;
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // During a bulk load the existing counter and detail rows belong to the loaded bill, so they
      // are kept. On a user edit, lines from the previous shop are dropped.
      if (!bulkLoading) {
        dataSet.setAssignedNull("COUNTER_NUM");

        // deleteAllRows needs an open data set, so the detail set is opened first if needed.
        if (!detailDataSet.isOpen()) {
          detailDataSet.open();
        }

        uidDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
      }

      if (readOnlyMode) {
        loadShop(dataSet.getBigDecimal("SHOP_ID"));
      }

      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        applyUnitScope();
      }

      showRowStatus();
    }
  }

  // 选择的方式与所选的组织层级相关
  private class MasterDataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    /**
     * Returns the chosen shop number, or null if the dialog was cancelled. The returned value then
     * goes through validate, which reuses selectedUnit.
     */
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      String hierCode = (String) ((CodeValue) unitHierComboBox.getSelectedItem()).code;
      if (hierCode == null) {
        RecordSet unitRecordSet =
            SysOwnerUnitSelectDialog.select(
                RetailBillFrame.this,
                dataSet.getBigDecimal("UNIT_ID"),
                "SM;SS",
                null,
                false,
                true,
                "RETAIL_BILL_ADD");

        if (unitRecordSet != null) {
          selectedUnit = unitRecordSet.getRecord(0);
          Variant variant = new Variant(Variant.STRING);
          variant.setString(selectedUnit.getField("UNIT_NUM").getString());

          return variant;
        }
      } else {
        RecordSet unitRecordSet =
            SysHierarchyUnitSelectDialog.select(
                RetailBillFrame.this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                hierCode,
                new String[] {"VE", "SM", "SS"},
                new String[] {"SM", "SS"},
                false,
                "RETAIL_BILL_ADD");

        if (unitRecordSet != null) {
          Variant variant = new Variant(Variant.STRING);
          // The hierarchy dialog can confirm with no row selected. That yields an empty string,
          // which validate treats as clearing the shop.
          if (unitRecordSet.recordCount() > 0) {
            selectedUnit = unitRecordSet.getRecord(0);
            variant.setString(selectedUnit.getField("UNIT_NUM").getString());
          } else {
            variant.setString("");
          }
          return variant;
        }
      }

      return null;
    }
  }

  // Clears or defaults the sales shop when the sales bill number changes
  private class MasterDataSetSlRlbNumColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // autoCalculate is turned off while BK_RLB_NUM is cleared and then turned back on. Any
      // listener that checks the flag skips its recalculation for this change.
      if (autoCalculate) {
        autoCalculate = !autoCalculate;
        masterDataSet.setAssignedNull("BK_RLB_NUM");
        autoCalculate = !autoCalculate;
      }

      // The sales bill number and the sales shop listeners clear each other's columns.
      // cardUpdating stops that from recursing endlessly.
      if (cardUpdating) {
        return;
      }

      cardUpdating = true;
      try {
        if (variant.getString().length() == 0) {
          masterDataSet.setAssignedNull("SL_SHOP_ID");
          masterDataSet.setAssignedNull("SL_SHOP_CODE");
          masterDataSet.setAssignedNull("SL_SHOP_NAME");
        } else if (masterDataSet.isNull("SL_SHOP_ID")) {
          masterDataSet.setBigDecimal("SL_SHOP_ID", masterDataSet.getBigDecimal("SHOP_ID"));
        }
      } finally {
        cardUpdating = false;
      }
    }
  }

  private class MasterDataSetSlShopCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
      // Skips validation when another listener set this column, since the value is already
      // resolved.
      if (cardUpdating) {
        return;
      }

      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("SL_SHOP_ID");
        dataSet.setAssignedNull("SL_SHOP_NAME");
      } else {
        try {
          if (pendingRecord == null
              || !pendingRecord.getField("UNIT_CODE").getString().equals(variant.getString())) {
            VariantHolder unitRecordSet = new VariantHolder();
            unitRecordSet.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();

            // For draft keys C and F the sales shop is looked up within the bill's unit. For any
            // other key no unit is passed.
            boolean success =
                SysUnitHelper.get(
                    draftKey.equals("C") || draftKey.equals("F")
                        ? dataSet.getBigDecimal("UNIT_ID")
                        : null,
                    variant.toString(),
                    "SH",
                    true,
                    RetailBillFrame.this,
                    unitRecordSet,
                    messageHolder);

            if (!success) {
              throw new Exception((String) messageHolder.value);
            }

            pendingRecord = ((RecordSet) unitRecordSet.value).getRecord(0);
            variant.setString(pendingRecord.getField("UNIT_CODE").getString());
          }

          // The sales shop must belong to the same fiscal unit as the bill
          if (draftKey.equals("F")) {
            Warehouse warehouse =
                (Warehouse)
                    new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
            VariantHolder dataSets = new VariantHolder();
            dataSets.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();

            boolean success =
                warehouse.get(pendingRecord.getField("UNIT_ID").getNumber(), dataSets, messageHolder);

            // Rejected only when the warehouse lookup succeeds and the fiscal units differ. A shop
            // with no warehouse record is accepted.
            if (success
                && (((RecordSet) dataSets.value))
                        .getRecord(0)
                        .getField("FSCL_UNIT_ID")
                        .getNumber()
                        .compareTo(masterDataSet.getBigDecimal("FSCL_UNIT_ID"))
                    != 0) {
              throw new Exception(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
                      DataModel.getDefault().getCaption("SHOP"),
                      variant.getString()));
            }
          }

          dataSet.setBigDecimal("SL_SHOP_ID", pendingRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("SL_SHOP_NAME", pendingRecord.getField("UNIT_NAME").getString());
          // Cleared so a later edit of the same code forces a new lookup.
          pendingRecord = null;
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, actionButton);
        }
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (cardUpdating) {
        return;
      }

      cardUpdating = true;
      try {
        // Changing the sales shop invalidates any sales bill number already entered.
        dataSet.setAssignedNull("SL_RLB_NUM");
      } finally {
        cardUpdating = false;
      }

      showRowStatus();
    }
  }

  private class MasterDataSetSlShopCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // The draft key picks the dialog: C and F use the owner unit dialog, G uses the hierarchy
      // dialog. Any other key gets no picker.
      if (draftKey.equals("C") || draftKey.equals("F")) {
        RecordSet unitRecordSet =
            SysOwnerUnitSelectDialog.select(
                RetailBillFrame.this,
                dataSet.getBigDecimal("UNIT_ID"),
                "SH",
                null,
                false,
                true);

        if (unitRecordSet != null) {
          pendingRecord = unitRecordSet.getRecord(0);
          Variant variant = new Variant(Variant.STRING);
          variant.setString(pendingRecord.getField("UNIT_CODE").getString());
          return variant;
        }
      } else if (draftKey.equals("G")) {
        RecordSet unitRecordSet =
            SysHierarchyUnitSelectDialog.select(
                RetailBillFrame.this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                null,
                new String[] {"VE", "SH"},
                new String[] {"SH"},
                false);

        if (unitRecordSet != null) {
          Variant variant = new Variant(Variant.STRING);
          if (unitRecordSet.recordCount() > 0) {
            pendingRecord = unitRecordSet.getRecord(0);
            variant.setString(pendingRecord.getField("UNIT_CODE").getString());
          } else {
            variant.setString("");
          }
          return variant;
        }
      }

      return null;
    }
  }

  private class MasterDataSetUnitIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        applyUnitScope();
      }
    }
  }

  private class PayAutoSetPayInfoCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      // Pending pay edits are posted first, so the rebuild and the status refresh see the current
      // row.
      if (payDataSet.isEditing()) {
        payDataSet.post();
      }

      // Pay lines are rebuilt only when the box is now checked. Unchecking it leaves the existing
      // lines in place.
      if (autoPayInfoCheck.isSelected() && payDataSet.isEditable()) {
        rebuildPayLines();
      }

      if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
        showDetailStatus();
        showRowStatus();
      }
    }
  }

  private class PayClearAction extends AbstractAction {

    PayClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      payDataSet.deleteAllRows();
    }
  }

  // 支付

  private class PayDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws RemoteException, Exception {
      String cardNum = variant.getString().trim();
      // "*" is passed through without lookup. Otherwise the typed card number is replaced by the
      // card key the server resolves.
      if (cardNum != null && cardNum.length() > 0 && !cardNum.equals("*")) {
        // resolve the card key from the entered card number
        Card cardProxy =
            (Card)
                new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
        VariantHolder cardID = new VariantHolder();
        VariantHolder errorMsgHolder = new VariantHolder();
        if (cardProxy.getKeyFromIdString(cardNum, cardID, errorMsgHolder)) {
          variant.setString((String) cardID.value);
        } else {
          throw new Exception((String) errorMsgHolder.value);
        }
      }
    }
  }

  private class PayDataSetCurrIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (variant.isNull()) {
        dataSet.setAssignedNull("EXCH_RATE");
      } else {
        DataRow row = new DataRow(currencyDataSet, new String[] {"CURR_ID"});
        row.setVariant("CURR_ID", variant);

        // If the currency is not found in currencyDataSet, EXCH_RATE keeps its previous value.
        if (currencyDataSet.locate(row, 32)) {
          dataSet.setBigDecimal("EXCH_RATE", currencyDataSet.getBigDecimal("EXCH_RATE"));
        }
      }
    }
  }

  private class PayDataSetExchRateColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // changingPayColumn stops the exchange rate and original amount listeners from triggering
      // each other. It is reset in finally so an exception cannot leave both listeners blocked.
      if (variant.isNull() || changingPayColumn != null) {
        return;
      }

      changingPayColumn = column.getColumnName();
      try {
        // With no original amount yet, it is derived as PAY_VAL / rate at the column's scale.
        // Example: 100 / 7 at scale 2 gives 14.29. A zero rate is skipped to avoid division by
        // zero.
        if (dataSet.isNull("ORG_PAY_VAL")) {
          if (!dataSet.isNull("PAY_VAL")
              && variant.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
            dataSet.setBigDecimal(
                "ORG_PAY_VAL",
                dataSet
                    .getBigDecimal("PAY_VAL")
                    .divide(
                        variant.getBigDecimal(),
                        dataSet.getColumn("ORG_PAY_VAL").getScale(),
                        RoundingMode.HALF_UP));
          }
        } else {
          // With an original amount present, the rate change updates the local amount instead. The
          // product is stored unrounded here.
          dataSet.setBigDecimal(
              "PAY_VAL",
              variant.getBigDecimal().multiply(dataSet.getBigDecimal("ORG_PAY_VAL")));
        }
      } finally {
        changingPayColumn = null;
      }
    }
  }

  private class PayDataSetOrgPayValColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (variant.isNull() || changingPayColumn != null) {
        return;
      }

      changingPayColumn = column.getColumnName();
      try {
        // With no rate yet, it is derived as PAY_VAL / ORG_PAY_VAL. Example: 100 / 8 at scale 4
        // gives 12.5000. A zero original amount is skipped.
        if (dataSet.isNull("EXCH_RATE")) {
          if (!dataSet.isNull("PAY_VAL")
              && dataSet.getBigDecimal("ORG_PAY_VAL").compareTo(BigDecimal.ZERO) != 0) {
            dataSet.setBigDecimal(
                "EXCH_RATE",
                dataSet
                    .getBigDecimal("PAY_VAL")
                    .divide(
                        dataSet.getBigDecimal("ORG_PAY_VAL"),
                        dataSet.getColumn("EXCH_RATE").getScale(),
                        RoundingMode.HALF_UP));
          }
        } else {
          dataSet.setBigDecimal(
              "PAY_VAL",
              variant.getBigDecimal().multiply(dataSet.getBigDecimal("EXCH_RATE")));
        }
      } finally {
        changingPayColumn = null;
      }
    }
  }
}
