package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CmaSimpleSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.HashMap;

public class RetailBillFrame extends MasterDetailFrame {

  private Record cardRecord = null;

  private boolean cardUpdating = false;

  private Record selectedUnit = null;

  private Record counterRecord2 = null;

  private RecordSet counterList = null;

  private Record billRecord, cmaRecord;

  private BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.client.Consumer.
      getDefaultConsumer().getEnv("OWNER_ID");

  private boolean uidRequired = true;

  private JdbTable itemTable;

  private JdbTextField bkRlbNumField;

  private StorageDataSet uidDataSet;

  private JdbTextField slRlbNumField;

  private JdbTextField apvrNumField;

  private JdbTextField cmaNumField;

  private JdbTextField jdbTextField3;

  private JdbButton actionButton;

  private PropertyListPanel propertyPanel;

  private class MasterDataSetCardNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataset, Column column, Variant variant) {
      if (cardUpdating) {
        return;
      }
      if (variant.getString().length() == 0) {
        variant.setNull(1);
      }
      else {
        // Validates a typed card number against the server and copies the card's customer onto the
        // bill. Empty input clears the column to null and leaves the customer fields alone.
        Card card = (Card) new RMIProxy(com.jalratro.econnect.client.
                                        Consumer.getDefaultConsumer()
                                        .getSession()).
            newStub(Card.class);
        VariantHolder sets = new VariantHolder();
        sets.value = new TransientRecordSet();

        String cardNum = variant.getString();

        VariantHolder messageHolder = new VariantHolder();

        try {
          if (!card.checkUsable(cardNum,
                                sets,
                                messageHolder)) {
            throw new Exception(
                (String) messageHolder.value);
          }

          cardRecord = ( (RecordSet) sets.value).getRecord(0);

          // Only status "A" is accepted; any other status rejects the number even when the card
          // check passed.
          if (!cardRecord.getField("CARD_STATUS").getString().equals("A")) {

            cardRecord = null;

            throw new Exception(java.text.
                                MessageFormat.format(com.jalratro.econnect.
                DataModel.
                getDefault().getSentence(
                    "MSG_OBJECT_IS_NOT_VALID"),
                                                     new Object[] {
                com.jalratro.econnect.
                DataModel.getDefault().
                getCaption("CARD"),
                variant.getString()}));
          }

          // Suppresses the customer number listener while the card's customer is copied in
          cardUpdating = true;

          try {
            dataset.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
            dataset.setBigDecimal("CUST_OWNER_ID", cardRecord.getField("OWNER_ID").getNumber());

            dataset.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());
            dataset.setString("CUST_NAME", cardRecord.getField("CUST_NAME").getString());
          }
          finally {
            cardUpdating = false;
          }

        }
        catch (Exception exception1) {
          throw new DataAwareException(
              1004,
              exception1.
              getMessage(),
              column, apvrNumField);
        }
        finally {
          // Runs on success and failure alike, so a card looked up here never survives into the
          // next validation.
          cardRecord = null;
        }

      }
    }
  }

  private class MasterDataSetCmaNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataset, Column column, Variant variant) throws
        Exception, DataSetException {
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        // Clearing the activity number also clears the unit it came from, so the two columns stay
        // consistent.
        dataset.setAssignedNull("CMA_UNIT_ID");
      }
      else {
        // cmaRecord holds the activity picked in the custom editor; a matching number reuses it
        // instead of calling the server.
        if ( (cmaRecord == null)
            || !cmaRecord.getField("CMA_NUM").getString().equals(variant.
            getString())) {
          CustomerMarketingActivity customermarketingactivity = (
          CustomerMarketingActivity) new RMIProxy(Consumer.
          getDefaultConsumer().
              getSession())
          .newStub(CustomerMarketingActivity.class);
          VariantHolder variantholder = new VariantHolder();
          TransientRecordSet[] recordSets = new TransientRecordSet[4];
          recordSets[0] = new TransientRecordSet();
          variantholder.value = recordSets;
          VariantHolder variantholder1 = new VariantHolder();
          try {
            boolean flag = customermarketingactivity.
                get(new Object[] {dataset.getBigDecimal("UNIT_ID"),
                    variant.toString()},
                    variantholder, variantholder1);
            if (!flag) {
              throw new Exception( (String) variantholder1.value);
            }
            cmaRecord = ( (RecordSet[]) variantholder.value)[0].getRecord(0);
          }
          catch (Exception exception) {
            throw new DataAwareException(
                1004,
                exception.getMessage(),
                column,
                cmaNumField);
          }
        }
        dataset.setBigDecimal("CMA_UNIT_ID",
                              cmaRecord.getField("RETAILER_ID").getNumber());
        // Reset so the next validation either uses a fresh pick or queries the server.
        cmaRecord = null;
      } //endelse

    }
  }

  private class MasterDataSetCmaNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataset, Column column) {
      CustomerMarketingActivity customermarketingactivity = (
      CustomerMarketingActivity) new RMIProxy(Consumer.getDefaultConsumer().
          getSession())
      .newStub(CustomerMarketingActivity.class);
      VariantHolder variantholder = new VariantHolder();
      variantholder.value = new TransientRecordSet();
      VariantHolder variantholder1 = new VariantHolder();
      try {
        // Lists activities valid for the shop on the document date, falling back to today's date
        // while DOC_DATE is still empty.
        boolean flag = customermarketingactivity.listValidActivity(dataset.
            getBigDecimal("SHOP_ID"), (dataset.isNull("DOC_DATE") ?
                                       DateUtilities.getDateSection(new java.util.Date())
                                       : dataset.getDate("DOC_DATE")),
            variantholder, variantholder1);
        if (!flag) {
          throw new Exception( (String) variantholder1.value);
        }
      }
      catch (Exception exception) {
        // The custom-edit callback cannot throw checked exceptions, so failures are rethrown
        // unchecked with the server message.
        throw new RuntimeException(exception.getMessage());
      }

      RecordSet hc = (RecordSet) variantholder.value;
      if (CmaSimpleSelectDialog.select(RetailBillFrame.this, hc) != null) {
        // Finds the row the selection dialog left current; a negative result means nothing usable
        // was chosen and null is returned.
        int i = hc.locate(0,
                          new String[] {},
                          new Object[] {}, 0);
        if (i >= 0) {
          cmaRecord = hc.getRecord(i);

          Variant v = new Variant(Variant.STRING);
          v.setString(cmaRecord.getField("CMA_NUM").getString());
          return v;
        }
      }

      return null;
    }
  }

  private class MasterDataSetCounterNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataset, Column column, Variant variant) {
      if (variant.getString().length() == 0) {
        variant.setNull(1);

        dataset.setAssignedNull("COUNTER_ID");
        dataset.setAssignedNull("COUNTER_NAME");
      }
      else {
        BigDecimal bigDecimal = masterDataSet.getBigDecimal("SHOP_ID");

        // counterRecord2 is set by the counter picker; a matching SHOP_NUM skips fetching the
        // shop's counter list.
        if ( (counterRecord2 == null) ||
            !counterRecord2.getField("SHOP_NUM").getString().equals(variant.
            getString())) {
          // Restricts the counter list to counters whose SHOP_STATUS is "A".
          ConditionTree conditionTree = new ConditionTree();
          ConditionLeafNode conditionLeafNode;
          conditionTree.setRoot(conditionLeafNode =
                                new ConditionLeafNode(
              "SHOP_STATUS", 22, "="));
          conditionLeafNode.setString("A");

          HashMap hashMap = new HashMap();
          hashMap.put("filter", conditionTree);

          Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(Shop.class);

          VariantHolder variantHolder0 = new VariantHolder();
          variantHolder0.value = new TransientRecordSet();

          VariantHolder messageHolder = new VariantHolder();

          try {
            if (!shop.listCounter(bigDecimal,
                                  hashMap,
                                  variantHolder0,
                                  messageHolder)) {
              throw new Exception(
                  (String) messageHolder.value);
            }

            counterList = (RecordSet) variantHolder0.value;
          }
          catch (Exception exception1) {
            throw new DataAwareException(
                1004,
                exception1.
                getMessage(),
                column, listTable);
          }

          int r = counterList.locate(0,
                                     "SHOP_NUM",
                                     variant.getString(), 0);

          // A number not among the shop's active counters is rejected and any held pick is
          // dropped.
          if (r < 0) {
            counterRecord2 = null;

            throw new RuntimeException(java.text.
                                       MessageFormat.format(com.jalratro.
                econnect.DataModel.
                getDefault().getSentence(
                    "MSG_UNKNOWN_OBJECT"),
                                                            new Object[] {
                com.jalratro.econnect.
                DataModel.getDefault().
                getCaption("COUNTER"),
                variant.getString()}));
          }

          counterRecord2 = counterList.getRecord(r);
        } //endif

        dataset.setBigDecimal("COUNTER_ID",
                              counterRecord2.getField("SHOP_ID").getNumber());
        dataset.setString("COUNTER_NAME",
                          counterRecord2.getField("SHOP_NAME").getString());

        // Cleared so the next entry is resolved again instead of reusing this counter.
        counterRecord2 = null;
      } //endelse

    }
  }

  private class MasterDataSetCounterNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataset, Column column) {
      // With no shop chosen yet the picker offers units of kind "ST", rooted at UNIT_ID or else
      // the environment owner; otherwise it offers the counters of that shop.
      if (dataset.isNull("SHOP_ID")) {
        RecordSet hc = null;

        hc = SysOwnerUnitSelectDialog.select(
            RetailBillFrame.this,
            dataset.isNull("UNIT_ID") ?
            (BigDecimal) com.jalratro.econnect.client.Consumer.
            getDefaultConsumer().getEnv("OWNER_ID") :
            dataset.getBigDecimal("UNIT_ID"), "ST", null, false, true,
            "RETAIL_BILL_ADD");

        if (hc != null) {
          // Only the first returned row is used when the dialog returns several.
          selectedUnit = hc.getRecord(0);

          Variant v = new Variant(Variant.STRING);
          v.setString(selectedUnit.getField("UNIT_NUM").getString());
          return v;
        }
      }
      else {
        RecordSet hc = null;

        hc = MallCounterSelectDialog.select(
            RetailBillFrame.this,
            null,
            dataset.getBigDecimal("SHOP_ID"), null, false, true);

        if (hc != null) {
          counterRecord2 = hc.getRecord(0);

          Variant v = new Variant(Variant.STRING);
          v.setString(counterRecord2.getField("SHOP_NUM").getString());
          return v;
        }
      }

      return null;
    }
  }

  private class MasterDataSetCustNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataset, Column column, Variant variant) {
      // Set while a card is copying its customer in; the CUST_NUM written there must not trigger a
      // second customer lookup.
      if (cardUpdating) {
        return;
      }
      if (variant.getString().length() == 0) {
        variant.setNull(1);

        dataset.setAssignedNull("CUST_ID");
        dataset.setAssignedNull("CUST_OWNER_ID");

        dataset.setAssignedNull("CUST_NAME");
      }
      else {
        // billRecord is set by the customer picker; when its number matches the typed value the
        // server round trip is skipped.
        if ( (billRecord == null)
            || !billRecord.getField("CUST_NUM").getString().equals(variant.
            getString())) {
          Customer localCustomer = (Customer) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);

          VariantHolder variantHolder1 = new VariantHolder();
          RecordSet[] recordSets = new RecordSet[4];
          recordSets[0] = new TransientRecordSet();
          variantHolder1.value = recordSets;

          VariantHolder variantHolder2 = new VariantHolder();

          try {
            // The lookup key is the customer number plus the owner read from the client
            // environment when the frame was created.
            if (! (localCustomer.get(new Object[] {variant.getString(), ownerId
                                     },
                                     variantHolder1,
                                     variantHolder2))) {
              throw new Exception(
                  (String) variantHolder2.value);
            }

            billRecord = ( (RecordSet[]) variantHolder1.value)[0].getRecord(0);
          }
          catch (Exception exception) {
            throw new DataAwareException(
                1004, exception.getMessage(),
                column,
                apvrNumField);
          }
        } //endif

        dataset.setBigDecimal("CUST_ID",
                              billRecord.getField("CUST_ID").getNumber());
        dataset.setBigDecimal("CUST_OWNER_ID",
                              billRecord.getField("OWNER_ID").getNumber());

        dataset.setString("CUST_NAME",
                          billRecord.getField("CUST_NAME").getString());

        // Cleared after use so a later hand-typed number is looked up again rather than matched
        // against a stale pick.
        billRecord = null;
      } //endelse

      showStatus();
    }
  }

  private class MasterDataSetCustNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataset, Column column) {
      RecordSet hc = null;

      hc = com.jalratro.crosslink.customer.document.client.
          CustomerSelectDialog.select(RetailBillFrame.this, null, false, false);

      if (hc != null) {
        billRecord = hc.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(billRecord.getField("CUST_NUM").getString());
        return v;
      }

      return null;
    }
  }

  private class MasterDataSetEditListener
      extends com.borland.dx.dataset.EditAdapter {
    @Override
    public void inserted(DataSet dataset) {
      // New bills start with progress "PG"; a failure loading the property panel is only printed
      // so the insert still succeeds.
      dataset.setString("PROGRESS", "PG");

      try {
        propertyPanel.load(null);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private class MasterDataSetRlbKindColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataset, Column column, Variant variant) {
      // Switching to kind "B" blanks the location on every detail row, walking them from the
      // first.
      if (variant.getString().equals("B")) {
        detailDataSet.first();
        for (int i = 0; i < detailDataSet.rowCount(); i++) {
          detailDataSet.setAssignedNull("LOC_ID");
          detailDataSet.setAssignedNull("LOC_NUM");
          detailDataSet.next();
        }
      }
      else if (variant.getString().equals("S") &&
               (BoolStr.getBoolean(dataset.getString("UID_ADOPTED")) ||
                uidRequired)) {
        uidDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
      }

      // Re-reads RLB_KIND from the master so field editability matches the stored kind; kind "B"
      // has no sales number and locks the related field and action button.
      if (masterDataSet.getString("RLB_KIND").equals("B")) {
        masterDataSet.setAssignedNull("SL_RLB_NUM");

        slRlbNumField.setEditable(false);

        bkRlbNumField.setEditable(canModifyRow());

        jdbTextField3.setEditable(false);

        actionButton.setEnabled(false);
      }
      else if (masterDataSet.getString("RLB_KIND").equals("S")) {
        slRlbNumField.setEditable(canModifyRow());
        bkRlbNumField.setEditable(canModifyRow());

        jdbTextField3.setEditable(canModifyRow());

        actionButton.setEnabled(canModifyRow());
      }

      showRowStatus();
    }
  }

}
