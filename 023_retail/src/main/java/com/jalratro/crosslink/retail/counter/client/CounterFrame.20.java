package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.crosslink.retail.assistant.client.CounterSgInputDialog;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
  private JTextField inputField2;
  private JdbTextField sellerField;
  private JdbTextField discountTextField;
  private JdbTextField counterField;
  private JButton actionButton;
  private StorageDataSet promotionDataSet;
  private BigDecimal shopId;

  private BigDecimal defaultMinDiscRate = null;
  private BigDecimal changeAmount = null;
  private BigDecimal defaultSellerDiscRate = null;
  private BigDecimal cardAmount = null;
  private BigDecimal adjustBase = null;

  private Date fiscalDate;
  private Date createDate;

  private String counterMode = "SS";

  private boolean uidAdopted = true;
  private boolean locAdopted = true;
  private boolean sellerEnabled = true;
  private boolean mergeEnabled = false;
  
  private String currentKey;
  private PatternedCodeTable codeTable = null;
  private String dateColumnName;
  private String optionCode;
  
  private boolean keypadEnabled = false;

  private RecordSet counterRecordSet;
  private Record counterRecord;
  private Record locationRecord;
  private Record sellerRecord;

  private RecordSet detailSet2;
  private RecordSet lineSet;
  private RecordSet mallSellerRecordSet;

  private String locPrefix;
  private String emplNumPrefix;
  
  private RecordSet appliedPromotionRecordSet = null;
  private RecordSet policyRecordSet = null;
  
  private ArrayList<String> keyList = new ArrayList<String>();
  
  private class InputDataSetCounterNumColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant newVal) throws Exception {
      // An empty entry is stored as an assigned null and disables location and seller input until
      // a counter is chosen.
      if (newVal.getString().length() == 0) {
        newVal.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("COUNTER_ID");
        ds.setAssignedNull("COUNTER_NAME");

        locAdopted = false;
        sellerEnabled = false;

        counterRecord = null;
        changeAmount = null;

      } else {
        // The lookup is skipped when the cached counter already has this number, so picking from
        // the dialog (which sets counterRecord) does not search again.
        if (counterRecord == null
            || !counterRecord.getField("SHOP_NUM").getString().equals(
                newVal.getString())) {
          int i = -1;
          if (counterRecordSet != null) {
            // The number is tried as typed and then with the location prefix, so users may omit
            // the prefix.
            i = counterRecordSet.locate(0, "SHOP_NUM", newVal.getString(),
                0);
            if (i < 0) {
              i = counterRecordSet.locate(0, "SHOP_NUM", locPrefix
                  + newVal.getString(), 0);
            }
          }
          // With no counter list loaded, every non-empty number is rejected here.
          if (i < 0) {
            counterRecord = null;

            throw new RuntimeException(MessageFormat.format(DataModel
                .getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("COUNTER"), newVal
                    .getString()));
          }

          counterRecord = counterRecordSet.getRecord(i);
        }
        sellerEnabled = BoolStr.getBoolean(counterRecord.getField("SV_ENABLED")
            .getString());
        uidAdopted = BoolStr.getBoolean(counterRecord.getField("UID_ADOPTED")
            .getString());
        locAdopted = BoolStr.getBoolean(counterRecord.getField("LOC_ADOPTED")
            .getString());
        if (!counterRecord.getField("MIN_RT_DISC_RATE").isNull()) {
          changeAmount = counterRecord.getField("MIN_RT_DISC_RATE").getNumber();
        } else {
          changeAmount = null;
        }

        if (mergeEnabled) {
          // Emptying first keeps rows from a previously chosen counter out of the rebuilt list.
          promotionDataSet.empty();
          
          loadTppRows(promotionDataSet, appliedPromotionRecordSet);
          
          RetailPromotionPolicy proxy = (RetailPromotionPolicy) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(RetailPromotionPolicy.class);
          VariantHolder vars = new VariantHolder();
          VariantHolder msg = new VariantHolder();
          vars.value = new TransientRecordSet();
          if (!proxy.listValidPolicy(counterRecord.getField("SHOP_ID").getNumber(),
              dateColumnName.equalsIgnoreCase("DOC_DATE") ? createDate : fiscalDate, vars, msg)) {
            throw new Exception((String) msg.value);
          }
          policyRecordSet = (RecordSet) vars.value;
          
          // Skip policies that are already applied.
          for (int j = policyRecordSet.recordCount() - 1; j >= 0; j--) {
            Record record = policyRecordSet.getRecord(j);
            
            // A policy matches an applied one only when retailer, TPP number and line number are
            // all equal.
            if(appliedPromotionRecordSet.locate(0, new String[] {"RETAILER_ID","TPP_NUM","LINE_NUM"}, 
                new Object[] {record.getField("RETAILER_ID").getNumber(),
                record.getField("TPP_NUM").getString(),
                record.getField("LINE_NUM").getNumber()}, 0) >= 0) {
              policyRecordSet.delete(j);
            }
          }
          
          // Applied promotions are loaded first and the remaining valid policies after, so each
          // policy appears once; the sort then orders rows by kind, property, quantity and value.
          loadTppRows(promotionDataSet, policyRecordSet);
          promotionDataSet.setSort(new SortDescriptor(new String[]{"TPP_KIND","TPP_PROP","PU_QTY","PU_VAL"}));
        }

        ds.setBigDecimal("COUNTER_ID", counterRecord.getField("SHOP_ID")
            .getNumber());
        ds.setString("COUNTER_NAME", counterRecord.getField("SHOP_NAME")
            .getString());
        ds.setBigDecimal("OWNER_ID", counterRecord.getField("OWNER_ID")
            .getNumber());
      }
      // Location and seller depend on the counter, so they are cleared whenever the counter
      // changes or is emptied.
      ds.setAssignedNull("LOC_NUM");
      ds.setAssignedNull("SELLER_NUM");
      
      // Dropping the cached mall seller list forces the seller validation to reload it for the new
      // counter.
      mallSellerRecordSet = null;
      
      BigDecimal value = changeAmount != null ? changeAmount : defaultMinDiscRate;
      // The effective floor is the larger of the counter's rate (or the default minimum) and the
      // default seller rate; a null on either side yields the other. For example 0.80 and 0.85
      // give 0.85.
      adjustBase = value == null 
          ? defaultSellerDiscRate 
              : (defaultSellerDiscRate == null ? value 
                  : (value.compareTo(defaultSellerDiscRate) > 0 ? value : defaultSellerDiscRate));

      refreshActionStates();
    }
  }

  private class InputDataSetCounterNumColumnCustomEditListener implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet ds, Column col) {
      ConditionTree filter = new ConditionTree();
      ConditionLeafNode leaf = new ConditionLeafNode("SHOP_STATUS", 22, "=");
      leaf.setString("A");
      filter.setRoot(leaf);
      

      HashMap<String, Object> params = new HashMap<String, Object>();
      
      // Returning null leaves the column unchanged when the dialog is cancelled; otherwise the
      // first selected row becomes the cached counter and its number is validated by the change
      // listener.
      params.put("KEYPAD_ENABLED", keypadEnabled);
      
      RecordSet rs = MallCounterSelectDialog.select(
          CounterFrame.this,
          params,
          shopId,
          filter,
          false, true);
      if (rs != null) {
        counterRecord = rs.getRecord(0);

        Variant newVal = new Variant(Variant.STRING);
        newVal.setString(counterRecord.getField("SHOP_NUM").getString());
        return newVal;
      }
      return null;
    }
  }

  private class InputDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant newVal)
        throws Exception {
      if (newVal.getString().length() == 0) {
        newVal.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("LOC_ID");

        locationRecord = null;
      } else {
        if (locationRecord == null
            || !locationRecord.getField("LOC_NUM").getString().equals(
                newVal.getString())) {
          Location proxy = (Location) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(Location.class);
          VariantHolder vars = new VariantHolder();
          VariantHolder msg = new VariantHolder();

          vars.value = new TransientRecordSet();
          try {
            // In ML mode locations belong to the chosen counter; in other modes to the frame's
            // shop.
            if (!proxy.get(counterMode.equals("ML") ? counterRecord.getField(
                "SHOP_ID").getNumber() : shopId, newVal.getString(), vars, msg)) {
              throw new Exception((String) msg.value);
            }
            locationRecord = ((RecordSet) vars.value).getRecord(0);
          } catch (Exception e) {
            // Remote failures are rethrown unchecked with only their message, which the column
            // shows as a validation error.
            throw new RuntimeException(e.getMessage());
          }
        }
        ds.setBigDecimal("LOC_ID", locationRecord.getField("LOC_ID")
            .getNumber());
      }

    }
  }
  
  private class InputDataSetLocNumColumnCustomEditListener implements
     ColumnCustomEditListener {
   @Override
   public Variant customEdit(DataSet ds, Column col) {
     String s = counterField.getText().trim();
     
     // In ML mode a counter must be entered before locations can be listed, since the list is
     // scoped to it.
     if (counterMode.equals("ML") 
         && s.length() == 0) {
      JOptionPane.showMessageDialog(
          CounterFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("COUNTER")),
          getTitle(), 0);
      counterField.requestFocusInWindow();
      return null;
    }
     
     // The counter text may not yet have been validated, so it is resolved here with the same
     // as-typed then prefixed lookup used by the counter listener.
     if (counterMode.equals("ML") 
         && (counterRecord == null
            || !counterRecord.getField("SHOP_NUM").getString().equals(s))) {
      int i = -1;
      if (counterRecordSet != null) {
        i = counterRecordSet.locate(0, "SHOP_NUM", s, 0);
        if (i < 0) {
          i = counterRecordSet.locate(0, "SHOP_NUM",
              locPrefix + s, 0);
        }
      }
      if (i < 0) {
        counterRecord = null;

        throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
            .getCaption("COUNTER"), s));
      }

      counterRecord = counterRecordSet.getRecord(i);
    }
     
     RecordSet rs = LocationSelectDialog.select(CounterFrame.this,
         counterMode.equals("ML") ? counterRecord.getField("SHOP_ID").getNumber() : shopId,
         null, false, true);        
     if (rs != null) {
       locationRecord = rs.getRecord(0);
       discountTextField.setText(locationRecord.getField("LOC_NUM").getString());
       Variant var = new Variant(Variant.STRING);
       var.setString(locationRecord.getField("LOC_NUM").getString());
       return var;
     }
     return null;
   }
 }

  private class InputDataSetSellerNumColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet ds, Column col, Variant newVal) throws Exception {
      if (newVal.getString().length() == 0) {
        newVal.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("SELLER_ID");
        ds.setAssignedNull("SELLER_NAME");

        sellerRecord = null;
        detailSet2 = null;
        cardAmount = null;
      } else {
        if (sellerRecord == null
            || !sellerRecord.getField("EMPL_NUM").getString().equals(
                newVal.getString())) {
          sellerRecord = null;
          detailSet2 = null;

          ShopSeller proxy = (ShopSeller) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(ShopSeller.class);
          VariantHolder vars = new VariantHolder();
          VariantHolder msg = new VariantHolder();
          vars.value = new TransientRecordSet();
          int i = -1;
          // In ML mode the counter's own sellers are searched first; if none matches or no counter
          // is set, the shop's sellers are searched next.
          if (counterMode.equals("ML")) {
            if (counterRecord != null) {
              // The mall seller list is fetched once per counter and reused until the counter
              // changes.
              if (mallSellerRecordSet == null) {
                if (!proxy.list(counterRecord.getField("SHOP_ID").getNumber(),
                    null, vars, msg)) {
                  throw new Exception((String) msg.value);
                }

                mallSellerRecordSet = (RecordSet) vars.value;
              }

              // Matching tries the employee number as typed, then with the employee prefix, then
              // the SMPD code; on a match the entered value is rewritten to the stored form.
              i = mallSellerRecordSet.locate(0, "EMPL_NUM", newVal.getString(),
                  0);
              if (i < 0) {
                i = mallSellerRecordSet.locate(0, "EMPL_NUM", emplNumPrefix
                    + newVal.getString(), 0);
                if (i >= 0) {
                  newVal.setString(emplNumPrefix + newVal.getString());
                }
              }
              if (i < 0) {
                i = mallSellerRecordSet.locate(0, "SMPD_CODE", newVal
                    .getString(), 0);
                if (i >= 0) {
                  newVal.setString(mallSellerRecordSet.getRecord(i).getField(
                      "SMPD_CODE").getString());
                }
              }

              if (i >= 0) {
                sellerRecord = mallSellerRecordSet.getRecord(i);
              }
            }
          }
          if (i < 0) {
            // The shop seller list is fetched once and kept for the life of the frame.
            if (lineSet == null) {
              if (!proxy.list(shopId, null, vars, msg)) {
                throw new Exception((String) msg.value);
              }

              lineSet = (RecordSet) vars.value;
            }
            i = lineSet.locate(0, "EMPL_NUM", newVal.getString(),
                0);
            if (i < 0) {
              i = lineSet.locate(0, "EMPL_NUM", emplNumPrefix
                  + newVal.getString(), 0);
              if (i >= 0) {
                newVal.setString(emplNumPrefix + newVal.getString());
              }
            }
            if (i < 0) {
              i = lineSet.locate(0, "SMPD_CODE", newVal.getString(),
                  0);
              if (i >= 0) {
                newVal.setString(lineSet.getRecord(i).getField("SMPD_CODE")
                    .getString());
              }
            }
            if (i >= 0) {
              sellerRecord = lineSet.getRecord(i);
            }
          }
          
          if (i < 0) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_UNKNOWN_OBJECT"), 
                DataModel.getDefault().getCaption("SHOP_EMP"), newVal
                    .getString()));
          }          
        }
        // A seller with a group id and a member count of zero needs its members entered in a
        // dialog before it can be used.
        if (!sellerRecord.getField("SG_ID").isNull() && sellerRecord.getField("MBR_CNT").getNumber().compareTo(BigDecimal.ZERO) == 0) {
          if (detailSet2 == null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
  
            params.put("KEYPAD_ENABLED", keypadEnabled);
            params.put("SHOP_SELLER_RS", lineSet);
            
            RecordSet rs = new RecordSet();
            if(CounterSgInputDialog.input(CounterFrame.this, shopId,
                counterMode.equals("ML") && counterRecord != null 
                ? counterRecord.getField("SHOP_ID").getNumber() : null, params, rs)) {
              // Only a confirmed dialog with at least one row is accepted; otherwise the seller
              // fields are cleared and focus returns to the seller field.
              if (rs.recordCount() > 0) {
                detailSet2 = rs;
              }
            }
  
            if (detailSet2 == null) {
              newVal.setAssignedNull();
              ds.setAssignedNull("SELLER_ID");
              ds.setAssignedNull("SELLER_NUM");
              ds.setAssignedNull("SELLER_NAME");
              sellerRecord = null;
              
              sellerField.requestFocusInWindow();
              
              return;
            }
            
            StringBuffer sb = new StringBuffer();
            
            // The members' names are joined with '|' as the seller's display name, falling back to
            // the employee number when a name is empty; for example "Ann|102".
            for (int j = 0; j < detailSet2.recordCount(); j++) {
              if (sb.length() > 0) {
                sb.append('|');
              }
              String str = detailSet2.getRecord(j).getField("EMPL_NAME").getString();
              if (str.length() == 0) {
                str = detailSet2.getRecord(j).getField("EMPL_NUM").getString();
              }
              sb.append(str);
            }
            
            // This overwrites the name on the cached seller record, so later reuse shows the
            // joined member names.
            sellerRecord.getField("EMPL_NAME").setString(sb.toString());
            
            inputField2.requestFocusInWindow();
          }
        } else {
          // Sellers that are not groups carry no member list.
          detailSet2 = null;
        }
        
        // The seller's own minimum rate overrides the default seller rate in the floor computed
        // below.
        if (!sellerRecord.getField("MIN_RT_DISC_RATE").isNull()) {
          cardAmount = sellerRecord.getField("MIN_RT_DISC_RATE").getNumber();
        } else {
          cardAmount = null;
        }

        ds.setBigDecimal("SELLER_ID", sellerRecord.getField("EMPL_ID")
            .getNumber());
        ds.setString("SELLER_NAME", sellerRecord.getField("EMPL_NAME")
            .getString());
      }
      
      BigDecimal tmpBigDecimal1 = cardAmount != null ? cardAmount : defaultSellerDiscRate;
      BigDecimal tmpBigDecimal2 = changeAmount != null ? changeAmount : defaultMinDiscRate;
      // The floor is the larger of the counter rate and the seller rate, each falling back to its
      // default when null. For example a seller rate of 0.70 with a counter rate of 0.75 gives
      // 0.75; if both are null the result is null.
      adjustBase = tmpBigDecimal2 == null
          ? tmpBigDecimal1
              : (tmpBigDecimal1 == null ? tmpBigDecimal2 : (tmpBigDecimal2.compareTo(tmpBigDecimal1) > 0 ? tmpBigDecimal2
                  : tmpBigDecimal1));
    }
  }

}
