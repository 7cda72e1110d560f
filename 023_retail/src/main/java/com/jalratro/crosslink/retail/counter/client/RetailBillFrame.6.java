package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class RetailBillFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();

  private JdbTable itemTable;

  private ProductInputPanel productInputPanel;

  private JPanel basicInfoPanel;

  private PssInfoPanel pssInfoPanel;

  private JCheckBox assisInputCheckBox;

  private JCheckBox assisInfoCheckBox;

  private StorageDataSet uidDataSet;

  private JdbTextField counterNumField;

  private StorageDataSet payDataSet;

  private boolean cardUpdating = false;

  private StorageDataSet sellerDataSet;

  private BigDecimal minDiscRate = null;

  private Record productRecord = null;

  private Record colorRecord = null;

  private Record editionRecord = null;

  private Record dcRecord = null;

  private Record counterRecord2 = null;

  private RecordSet counterList = null;

  private JdbButton counterNumFindButton;

  private JdbButton actionButton;

  private PropertyListPanel propertyPanel;

  private RoundUnit roundUnit = null;

  private StorageDataSet custAttrDataSet;

  private RecordSet attributeRecords = new RecordSet();

  private String currentBillNo = null;

  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(ShopSettleFrame.class.getPackage().getName() + ".Res");

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "SHOP_NUM", "CUST_NUM", "CARD_NUM", "COUNTER_NUM", "APVR_NUM",
        "OPR_NUM", "EXTR_NUM"}, new ConditionValuePickable() {

      public boolean pick(ConditionItem ci, VariantHolder<Object> retValue) {
        Object ret = null;

        String itemName = ci.name;

        BigDecimal ownerId = (BigDecimal) (Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID"));

        if (itemName.equals("SHOP_NUM")) {
          RecordSet recordSet = SysOwnerUnitSelectDialog.select(RetailBillFrame.this,
              ownerId, "SH", null, true, true);

          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("UNIT_NUM").getString();
            }
          }          
        } else if (itemName.equals("APVR_NUM") || itemName.equals("OPR_NUM")
            || itemName.equals("EXTR_NUM")) {
          RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
              RetailBillFrame.this, ownerId, "US", null, true, false);
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("PRSNL_NUM")
                  .getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }                    
        } else if (itemName.equals("CUST_NUM")) {
          RecordSet recordSet = CustomerSelectDialog.select(
              RetailBillFrame.this, null, true, false);
          
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("CUST_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("CUST_NUM").getString();
            }
          }    
        } else if (itemName.equals("CARD_NUM")) {
          RecordSet recordSet = CardSelectDialog.select(RetailBillFrame.this, null,
              false, false);
          
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("CARD_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("CARD_NUM").getString();
            }
          }   
        } else if (itemName.equals("COUNTER_NUM")) {          
          RecordSet recordSet = MallCounterSelectDialog.select(RetailBillFrame.this,
              null, null, null, false, true);
          
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] o = new String[recordSet.recordCount()];
              for (int i = 0; i < recordSet.recordCount(); i++) {
                o[i] = recordSet.getRecord(i).getField("SHOP_NUM").getString();
              }
              ret = o;
            } else {
              ret = recordSet.getRecord(0).getField("SHOP_NUM").getString();
            }
          }          
        }

        if (ret != null) {
          retValue.value = ret;
        }

        if (ret != null) {
          return true;
        } else {
          return false;
        }

      }
    });
  }

  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Only the "=" and ">=" modes check payments: "=" needs the rounded detail VAL_SU to equal
      // PAY_VAL_SUM exactly, and ">=" needs payments to cover it. For example, with VAL_SU 99.95
      // rounded to 100.00, a PAY_VAL_SUM of 99.95 fails both. Any other value, or null, goes
      // straight to the confirm step.
      if (currentBillNo != null && (currentBillNo.trim().equals("=") || currentBillNo.trim().equals(">="))) {
        // Rounding comes first, so the comparison uses the same unit that payments are entered in.
        // compareTo is used rather than equals, so 100.0 and 100.00 count as equal.
        BigDecimal val_su = roundUnit.round(detailDataSet.getBigDecimal("VAL_SU"));
        if (currentBillNo.trim().equals("=") && val_su.compareTo(payDataSet.getBigDecimal("PAY_VAL_SUM"))!=0) {
          throw new RuntimeException(resourceBundle.getString("MSG_PAY_VAL_SUM_MUST_EQUAL_VAL_SUM"));
        } else if (currentBillNo.trim().equals(">=") && val_su.compareTo(payDataSet.getBigDecimal("PAY_VAL_SUM"))>0) { 
          throw new RuntimeException(resourceBundle.getString("MSG_PAY_VAL_SUM_MUST_MORE_THAN_VAL_SUM"));
        }         
      }
      
      // This runs only after the payment check passes, because a thrown exception stops the
      // confirm here.
      runAction(confirmAction);
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        applyUnitScope();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet = null;

      if (ds.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(RetailBillFrame.this, null, false, false);
      } else {
        recordSet = ColorInProductSelectDialog.select(RetailBillFrame.this,
            ds.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        colorRecord = recordSet.getRecord(0);
        Variant retValue = new Variant(16);
        retValue.setString(colorRecord.getField("COLOR_CODE").getString());
        return retValue;
      } else {
        return null;
      }
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column col, Variant val)
        throws RemoteException {
      // Lookup only happens when the color is typed in by hand. If a product record, a dc record
      // or a picked colorRecord is already set, the server lookup is skipped and the picked record
      // is used as is.
      if (productRecord == null && dcRecord == null && !val.isNull()) {
        if (colorRecord == null) {          
          // A typed color can only be resolved inside a product, so the product code is required
          // first.
          if (ds.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(ds.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder recordSetHolder = new VariantHolder();
          VariantHolder errMsgHolder = new VariantHolder();
          
          if (!ProductColorHelper.get(new Object[] {
            ds.getBigDecimal("PROD_CLS_ID"), val.getBigDecimal()}, recordSetHolder, errMsgHolder)) {
            throw new RuntimeException((String)errMsgHolder.value);
          }
          
          // The first matching row is taken as the color record.
          colorRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
        }

        // The finally block clears colorRecord even when a set below throws. Otherwise a stale
        // pick from the dialog would be reused for the next row's color.
        try {
          // Product fields are filled from the color record only when the row has no product yet.
          // A product the user already chose is never overwritten.
          if (ds.isNull("PROD_CLS_ID")) {
            ds.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
                "PROD_CLS_ID").getNumber());
            ds.setString("PROD_CLS_CODE", colorRecord.getField(
                "PROD_CLS_CODE").getString());
            ds.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
                .getString());
            ds.setString("UID_ADOPTED", colorRecord.getField(
            "UID_ADOPTED").getString());
            ds.setString("SPEC_GRP_ID", colorRecord.getField(
            "SPEC_GRP_ID").getString());
            ds.setBigDecimal("QTY_DIGIT", colorRecord.getField(
            "QTY_DIGIT").getNumber());
          }        
          
          String newEedition = null;
          // if current product's edition is multi = 'F' and default edition is not null, and default edition is not equal with original, we set default edition
          if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) && colorRecord.getField("EDITION").isNull() == false && !colorRecord.getField("EDITION").getString().equals(ds.getString("EDITION"))) {
            newEedition = colorRecord.getField("EDITION").getString();  
          }
          
          // if had default edition, we set it.
          if (newEedition != null) {
          	ds.setString("EDITION", newEedition);
          }
          
        } finally {
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetCounterNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column col, Variant val) {
      // An empty counter number is stored as null and clears the counter id and name, so no
      // half-filled counter stays on the row.
      if (val.getString().length() == 0) {
        val.setNull(1);

        ds.setAssignedNull("COUNTER_ID");
        ds.setAssignedNull("COUNTER_NAME");
      } else {
        // counterRecord2 holds the record picked in the dialog. It is reused only while its
        // SHOP_NUM still matches the typed value. Otherwise the value is looked up in counterList.
        if (counterRecord2 == null
            || !counterRecord2.getField("SHOP_NUM").getString().equals(
            val.getString())) {
          BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

          // counterList is cached per master shop. It is fetched again only on first use or when
          // the master SHOP_ID differs from the cached list's PARN_SHOP_ID. This relies on row 0
          // existing whenever the list is non-null.
          if (counterList == null
              || counterList.getRecord(0).getField("PARN_SHOP_ID").getNumber()
              .compareTo(shopId) != 0) {
            ConditionTree conditionTree = new ConditionTree();
            ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
                "SHOP_STATUS", 22, "=");
            // Only counters with status "A" are listed, so other counters are reported as unknown
            // below.
            conditionLeafNode.setString("A");
            conditionTree.setRoot(conditionLeafNode);

            HashMap data = new HashMap();
            data.put("filter", conditionTree);

            Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Shop.class);
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder errMsgHolder = new VariantHolder();
            try {
              if (!shop.listCounter(shopId, data, recordSetHolder, errMsgHolder)) {
                throw new Exception((String)errMsgHolder.value);
              }
              counterList = (RecordSet)(recordSetHolder.value);
            } catch (Exception e2) {
              // Server failures are rethrown as a data-aware error tied to this column, so the
              // user is sent back to the field.
              throw new DataAwareException(1004,
                  e2.getMessage(), col, listTable);
            }
          }
          
          // A locate result below zero means the number is not among the listed counters. The
          // stale record is dropped before the error is raised.
          int row = counterList.locate(0, "SHOP_NUM", val.getString(), 0);
          if (row < 0) {
            counterRecord2 = null;

            throw new RuntimeException(MessageFormat.format(DataModel
                .getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("COUNTER"),
                val.getString()));
          } else {
            counterRecord2 = counterList.getRecord(row);
          }
        }

        ds.setBigDecimal("UNIT_ID", counterRecord2.getField("OWNER_ID")
            .getNumber());

        ds.setBigDecimal("COUNTER_ID", counterRecord2.getField("SHOP_ID")
            .getNumber());
        ds.setString("COUNTER_NAME", counterRecord2.getField("SHOP_NAME")
            .getString());
        
        // The record is cleared after use, so the next validation cannot match against an old
        // dialog pick.
        counterRecord2 = null;
      }
    }
  }

  private class DetailDataSetCounterNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet = null;

      recordSet = MallCounterSelectDialog.select(RetailBillFrame.this, null,
          masterDataSet.getBigDecimal("SHOP_ID"), null, false, true);

      if (recordSet != null) {
        // This record is kept for the column change listener, which then uses it without a server
        // lookup.
        counterRecord2 = recordSet.getRecord(0);
        Variant retValue = new Variant(16);
        retValue.setString(counterRecord2.getField("SHOP_NUM").getString());
        return retValue;
      } else {
        return null;
      }
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        applyUnitScope();
        sendScopeEvent();
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column col) {
      if (ds.isNull("PROD_CLS_ID")) {
        return null;
      } else {
        RecordSet recordSet = EditionInProductSelectDialog.select(
            RetailBillFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

        if (recordSet != null) {
          editionRecord = recordSet.getRecord(0);
          Variant retValue = new Variant(16);
          retValue.setString(editionRecord.getField("EDITION").getString());
          return retValue;
        } else {
          return null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet ds, Column col, Variant val) {
      if (val.isNull()) {
        return;
      } else {
        // A rate below the authorized minimum only shows a warning and returns. The value is still
        // accepted and is not clamped.
        if (minDiscRate != null
            && minDiscRate.compareTo(val.getBigDecimal()) > 0) {
          JOptionPane.showMessageDialog(RetailBillFrame.this, resourceBundle
              .getString("MSG_DISCOUNT_RATE_CAN_NOT_BE_LOWER_THAN_AUTHORIZED"),
              getTitle(), 0);
          return;
        }

        // Other rates are clamped to the range 0 to 1. For example, 1.2 becomes 1 and -0.1 becomes
        // 0.
        if (val.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          val.setBigDecimal(BigDecimal.ZERO);
        } else if (val.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
          val.setBigDecimal(BigDecimal.ONE);
        }
      }
    }

    public void changed(DataSet ds, Column col, Variant val) {
      recalcPrice(col);
      // Changes made while card data is updating skip the retail mode update, so that update does
      // not run again inside itself.
      if (!cardUpdating) {
        updateRetailMode(col.getDataSet());
      }
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {

    public void inserted(DataSet ds) {
      // Once a detail row exists, the master counter can no longer be changed. deleted() unlocks
      // it again when the last row goes, and only for "ML" shops.
      counterNumField.setEditable(false);
      counterNumFindButton.setEnabled(false);
      
      if (masterDataSet.isNull("SHOP_TYPE") == false) {
        // For "ML" shops, a non-blank master counter is copied into each new row and locked there.
        // Other shop types leave the row's counter editable.
        if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {          
          if (masterDataSet.isNull("COUNTER_NUM") == false && masterDataSet.getString("COUNTER_NUM").trim().length() > 0) {
            ds.setString("COUNTER_NUM", masterDataSet.getString("COUNTER_NUM"));
            ds.getColumn("COUNTER_NUM").setEditable(false);
          }          
        } else {
          detailDataSet.getColumn("COUNTER_NUM").setEditable(true);          
        }
      }                
    }

    public void deleting(DataSet ds) throws Exception {
      // Seller and UID rows for the line are removed only for deletions made by the user. Deletes
      // made while loading or during card updates keep them. The cardUpdating flag blocks re-entry
      // while these cascading deletes run.
      if (!cardUpdating) {
        if (!(Boolean) detailLoadings.get(detailDataSet)) {
          try {
            cardUpdating = true;

            DataRow seller = new DataRow(sellerDataSet,
                new String[] {"LINE_NUM"});
            
            seller.setBigDecimal("LINE_NUM", ds.getBigDecimal("LINE_NUM"));
            
            sellerDataSet.first();
            
            // Locating again after each delete removes every seller row with this LINE_NUM,
            // including duplicates.
            while (sellerDataSet.locate(seller, 32)) {
              sellerDataSet.deleteRow();
            }
            
            DataRow uidDataRow = new DataRow(uidDataSet, "LINE_NUM");
            
            uidDataRow.setBigDecimal("LINE_NUM", ds.getBigDecimal("LINE_NUM"));
            
            while (uidDataSet.locate(uidDataRow, 32)) {
              uidDataSet.deleteRow();
            }
            
          } finally {
            cardUpdating = false;
          }
        }
      }
    }
    
    public void deleted(DataSet ds) {
      if (detailDataSet.rowCount() == 0 && masterDataSet.isNull("SHOP_TYPE") == false && masterDataSet.getString("SHOP_TYPE").equals("ML") ) {
        counterNumField.setEditable(true);
        counterNumFindButton.setEnabled(true); 
      }
    }
    
  }

  private class CustAttrDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      // The flag marks the attribute data set as loading while the panel is filled, and finally
      // always resets it.
      detailLoadings.put(custAttrDataSet, true);

      try {
        // An empty load clears the property panel instead of leaving the previous customer's
        // attributes on screen.
        if (custAttrDataSet.getRowCount() > 0) {
          attributeRecords.clear();
          DataSetHelper.saveToRecordSet(custAttrDataSet, attributeRecords, true,
              null);
          propertyPanel.load(attributeRecords);
        } else {
          propertyPanel.load(null);
        }
      } catch (Exception ex) {
        // attribute load failures are ignored
        return;
      } finally {
        detailLoadings.put(custAttrDataSet, false);
      }
    }
  }
}
