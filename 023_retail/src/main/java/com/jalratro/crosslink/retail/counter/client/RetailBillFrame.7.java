package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;

/**
 * Frame for a retail bill with master and detail rows. Lookup listeners hand the chosen record to
 * the matching validate listener through the record fields, and each validator clears its field
 * after use.
 */
public class RetailBillFrame extends MasterDetailFrame {
  private boolean cardUpdating = false;

  private Record productRecord = null;

  private Record colorRecord = null;

  private Record dcRecord = null;

  private Record sellerRecord = null;

  private Record locationRecord = null;

  private String mprReasonCode = null;

  private boolean statusAlways = true;

  private boolean allowNegativeQty = false;

  private JCheckBox spreadedCheckBox;

  private JdbTextField shopNumField;

  private StorageDataSet sellerDataSet;

  private JdbButton actionButton;

  private String extenderName;

  /**
   * On each move in the detail rows the scope event is sent unless spreadedCheckBox is selected,
   * and the detail status is shown when the master UID_ADOPTED is true or statusAlways is set.
   */
  private class DetailDataSetNavigationListener
    implements NavigationListener {
    public void navigated(NavigationEvent param) {
      if (!spreadedCheckBox.isSelected()) {
        sendScopeEvent();
      }
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))
          || statusAlways) {
        showDetailStatus();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      // The chosen class is kept in dcRecord so the validator can use it without a second lookup;
      // a cancelled dialog returns null and leaves the cell as it was.
      if ((recordSet = ProductClassSelectDialog.select(RetailBillFrame.this,
          null, false, false)) != null) {
        dcRecord = recordSet.getRecord(0);
        Variant productClsCodeVariant = new Variant(16);
        productClsCodeVariant.setString(dcRecord.getField("PROD_CLS_CODE").
                                        getString());
        return productClsCodeVariant;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant varNew) throws
      Exception {
      // When a product code or a color lookup is filling this row, the class columns come from
      // that record, so the class lookup is skipped to keep it from overwriting them.
      if (productRecord != null || colorRecord != null) {
        return;
      }

      String prodClsCode = varNew.getString();

      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("UID_ADOPTED");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
          extenderName, (StorageDataSet)dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");

        return;
      }

      // A code typed by hand has no dialog record, so the class is fetched here; a failed fetch
      // throws the returned message and rejects the edit.
      if (dcRecord == null) {
        VariantHolder recordSets = new VariantHolder();
        recordSets.value = new com.jalratro.econnect.dataformat.
          TransientRecordSet[2];

        ((com.jalratro.econnect.dataformat.RecordSet[])recordSets.value)[0] =
          new com.jalratro.econnect.dataformat.TransientRecordSet();

        VariantHolder errorMessage = new VariantHolder();

        if (!ProductClassHelper.get(prodClsCode, true, RetailBillFrame.this,
                                    recordSets, errorMessage)) {
          throw new Exception((String) errorMessage.value);
        }

        dcRecord = ( ( (com.jalratro.econnect.dataformat.RecordSet[]) (
          recordSets.value))[0]).getRecord(0);
        varNew.setString(dcRecord.getField("PROD_CLS_CODE").getString());
      }

      try {
        dataSet.setBigDecimal("PROD_CLS_ID",
                              dcRecord.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_NAME",
                          dcRecord.getField("PROD_NAME").getString());
        dataSet.setString("UID_ADOPTED",
                          dcRecord.getField("UID_ADOPTED").getString());
        applyRetailPrice(dataSet);
        dataSet.setString("SPEC_GRP_ID",
                          dcRecord.getField("SPEC_GRP_ID").getString());
        dataSet.setBigDecimal("QTY_DIGIT",
                              dcRecord.getField("QTY_DIGIT").getNumber());
        DocProductClassColumnsExtender.fillInExtendedColumnValues(
          extenderName, (StorageDataSet)dataSet, dcRecord);

        // The color is filled in only when the class has one color and names it; a multi-color
        // class or a null COLOR_ID leaves the row's color as it was. The same rule applies to the
        // edition below.
        BigDecimal colorID =
          BoolStr.getBoolean(dcRecord.getField("MULTI_COLOR").getString()) ||
          dcRecord.getField("COLOR_ID").isNull() ? null :
          dcRecord.getField("COLOR_ID").getNumber();
        String edition =
          BoolStr.getBoolean(dcRecord.getField("MULTI_EDITION").getString()) ||
          dcRecord.getField("EDITION").isNull() ? null :
          dcRecord.getField("EDITION").getString();
        if (colorID != null) {
          dataSet.setBigDecimal("COLOR_ID", colorID);
        }
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      }
      finally {
        // Clearing dcRecord in finally, even when a step throws, makes the next code typed by hand
        // go through the lookup and not reuse a stale dialog pick.
        dcRecord = null;
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      // The chosen product is kept in productRecord; the validator checks that its code still
      // matches before it uses it.
      if ((recordSet = ProductSelectDialog.select(RetailBillFrame.this, null, false, false)) != null) {
        productRecord = recordSet.getRecord(0);
        Variant varEv = new Variant(16);
        varEv.setString(productRecord.getField("PROD_CODE").getString());
        return varEv;
      }

      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant varNew) throws
      Exception {
      String prodCode = varNew.getString();

      // cardUpdating stays true while the product fields are written, so the location and seller
      // validators return at once and do no remote lookups from these writes; finally always
      // resets it.
      cardUpdating = true;

      try {
        if (prodCode.length() == 0) {
          dataSet.setAssignedNull("PROD_ID");
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_CLS_CODE");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("UID_ADOPTED");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          DocProductClassColumnsExtender.clearExtendedColumnValues(extenderName,
            (StorageDataSet)dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("SPEC_ID");
          dataSet.setAssignedNull("EDITION");
          dataSet.setAssignedNull("QTY_DIGIT");
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
          dataSet.setAssignedNull("ORG_UNIT_PRICE");
          dataSet.setAssignedNull("ORG_DISC_RATE");
          dataSet.setAssignedNull("ORG_FNL_PRICE");

          return;
        }

        // A record from the select dialog is used only if its code still equals the typed value;
        // otherwise the product is looked up by number, and a failed lookup throws the returned
        // message and rejects the edit.
        if (productRecord == null ||
            !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder records = new VariantHolder();
          records.value = new com.jalratro.econnect.dataformat.
            TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          if (!ProductHelper.getByNumber(prodCode, true, RetailBillFrame.this,
                                         records, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }

          productRecord = ( ( (com.jalratro.econnect.dataformat.RecordSet) (
            records.value)).getRecord(0));
          // Writing the looked-up code back into varNew makes the cell hold the code as stored,
          // not as typed.
          varNew.setString(productRecord.getField("PROD_CODE").
                           getString());
        }
        dataSet.setBigDecimal("PROD_ID",
                              productRecord.getField("PROD_ID").getNumber());
        dataSet.setBigDecimal("PROD_CLS_ID",
                              productRecord.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_CLS_CODE",
                          productRecord.getField("PROD_CLS_CODE").getString());
        dataSet.setString("PROD_NAME",
                          productRecord.getField("PROD_NAME").getString());
        dataSet.setString("UID_ADOPTED",
                          productRecord.getField("UID_ADOPTED").getString());
        dataSet.setString("SPEC_GRP_ID",
                          productRecord.getField("SPEC_GRP_ID").getString());
        dataSet.setBigDecimal("QTY_DIGIT",
                              productRecord.getField("QTY_DIGIT").getNumber());
        DocProductClassColumnsExtender.fillInExtendedColumnValues(
          extenderName, (StorageDataSet)dataSet, productRecord);
        dataSet.setBigDecimal("COLOR_ID",
                              productRecord.getField("COLOR_ID").getNumber());
        dataSet.setBigDecimal("SPEC_ID",
                              productRecord.getField("SPEC_ID").getNumber());
        dataSet.setString("EDITION",
                          productRecord.getField("EDITION").getString());
        // The retail price is applied only when the change is on the detail data set shown in the
        // table, not on another data set that shares this listener.
        if (dataSet == detailDataSet &&
            detailTable.getDataSet() == detailDataSet) {
          applyRetailPrice(dataSet);
        }
        updateRetailMode(dataSet);
      }
      finally {
        cardUpdating = false;
        productRecord = null;
      }
    }
  }

  private class DetailDataSetMprRsnColumnChangeListener extends
    ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      mprReasonCode = newValue.isNull() ? null : newValue.getString();
    }
  }

  private class DetailDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal shopCounterID;

      // For shop type ML the locations belong to the row's counter; for other shops they belong to
      // the master shop.
      if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
        shopCounterID = detailDataSet.getBigDecimal("COUNTER_ID");
      }
      else {
        shopCounterID = masterDataSet.getBigDecimal("SHOP_ID");
      }

      RecordSet recordSet;

      if ( (recordSet = LocationSelectDialog.select(RetailBillFrame.this,
          shopCounterID, null, false, false)) != null) {
        locationRecord = recordSet.getRecord(0);
        Variant varEv = new Variant(16);
        varEv.setString(recordSet.getRecord(0).getField("LOC_NUM").
                        getString());
        return varEv;
      }

      return null;
    }
  }

  private class DetailDataSetLocNumColumnChangeListener extends
    ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant varNew) {
      if (cardUpdating) {
        return;
      }
      // An empty location number is stored as null and clears LOC_ID.
      if (varNew.getString().length() == 0) {
        varNew.setNull(1);
        dataSet.setAssignedNull("LOC_ID");
      }
      else {
        if (locationRecord == null ||
            !locationRecord.getField("LOC_NUM").getString().equals(varNew.
          getString())) {
          Location location = (Location) (new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(Location.class));
          VariantHolder records = new VariantHolder();
          records.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            BigDecimal shopCounterID;
            if (masterDataSet.getString("SHOP_TYPE").equals("ML")) {
              shopCounterID = detailDataSet.getBigDecimal("COUNTER_ID");
            }
            else {
              shopCounterID = masterDataSet.getBigDecimal("SHOP_ID");
            }
            if (!location.get(shopCounterID, varNew.getString(), records,
                              errorMessage)) {
              throw new Exception( (String) errorMessage.value);
            }
            locationRecord = ( (RecordSet) (records.value)).getRecord(0);
          }
          catch (Exception e) {
            // Lookup failures are rethrown as a DataAwareException on this column and detailTable.
            throw new DataAwareException(1004,
                                         e.getMessage(), column, detailTable);
          }
        }
        dataSet.setBigDecimal("LOC_ID",
                              locationRecord.getField("LOC_ID").getNumber());
        // locationRecord is cleared only after a good lookup; a failed one throws first and leaves
        // the field as it was.
        locationRecord = null;
      }
    }
  }

  private class DetailDataSetSellerNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
        BigDecimal shopID = masterDataSet.getBigDecimal("SHOP_ID");
        // A seller can't be chosen until a shop is set, so a null or zero SHOP_ID clears the
        // seller, shows the required-field message and moves focus to the shop number field.
        if (shopID == null || shopID.intValue() == 0) {
          dataSet.setAssignedNull("SELLER_ID");
          dataSet.setAssignedNull("SELLER_NAME");
          JOptionPane.showMessageDialog(RetailBillFrame.this,
                          MessageFormat.format(DataModel.getDefault().
                                               getSentence(
                                                 "MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().
                                               getCaption("SHOP.SHOP_NUM")),
                                        getTitle(),
                                        0);
          shopNumField.requestFocusInWindow();
        return null;
      }

      String shopType = masterDataSet.getString("SHOP_TYPE");
      if (shopType.equals("ML")) {
        BigDecimal counterID = dataSet.getBigDecimal("COUNTER_ID");
        // In an ML shop the row's counter must be set first; focus goes to column 0 of the current
        // row.
        if (counterID == null || counterID.intValue() == 0) {
          dataSet.setAssignedNull("SELLER_ID");
          dataSet.setAssignedNull("SELLER_NAME");
          JOptionPane.showMessageDialog(RetailBillFrame.this,
                          MessageFormat.format(DataModel.getDefault().
                                               getSentence(
                                                 "MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().
                                               getCaption("COUNTER.COUNTER_NUM")),
                                        getTitle(),
                                        0);
          detailTable.editCellAt(dataSet.getRow(), 0);
          return null;
        }
      }

      RecordSet recordSet;

      if ( (recordSet = ShopEmployeeSelectDialog.select(RetailBillFrame.this,
          null,
          shopType.equals("ML") ? dataSet.getBigDecimal("COUNTER_ID") : shopID,
          null, false, true)) != null) {
        sellerRecord = recordSet.getRecord(0);
        Variant varEv = new Variant(16);
        varEv.setString(sellerRecord.getField("EMPL_NUM").getString());
        return varEv;
      }

      return null;
    }
  }

  private class DetailDataSetSellerNumColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant varNew) throws
      Exception {
      // Seller numbers written while the master loads or a product fills the row are taken as they
      // are, without a lookup.
      if (masterLoading || cardUpdating) {
        return;
      }

      String sellerNum = varNew.getString();

      if (sellerNum.length() == 0) {
        dataSet.setAssignedNull("SELLER_ID");
        dataSet.setAssignedNull("SELLER_NAME");
        return;
      }

      BigDecimal shopID = masterDataSet.getBigDecimal("SHOP_ID");
      // This counter comes from the master row, while the seller dialog uses the detail row's
      // COUNTER_ID.
      BigDecimal counterID = masterDataSet.getBigDecimal("COUNTER_ID");
      String shopType = masterDataSet.getString("SHOP_TYPE");

      if (sellerRecord == null ||
          !sellerRecord.getField("EMPL_NUM").getString().equals(sellerNum)) {
        com.jalratro.econnect.dataformat.VariantHolder records;
        com.jalratro.econnect.dataformat.VariantHolder errorMessage =
          new com.jalratro.econnect.dataformat.VariantHolder();
        records = new com.jalratro.econnect.dataformat.VariantHolder();
        records.value = new com.jalratro.econnect.dataformat.
          TransientRecordSet();
        if (!( (ShopSeller) (new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(ShopSeller.class))).
            get(shopType.equals("ML") ? counterID : shopID, varNew.getString(),
                records, errorMessage)) {
          throw new Exception( (String) (errorMessage.value));
        }
        sellerRecord = ( (RecordSet) (records.value)).getRecord(0);
      }
      dataSet.setBigDecimal("SELLER_ID",
                            sellerRecord.getField("EMPL_ID").getNumber());
      dataSet.setString("SELLER_NAME",
                        sellerRecord.getField("EMPL_NAME").getString());
      sellerRecord = null;
      // Remove the seller split rows that belong to this line.
      DataRow dataRow = new DataRow(sellerDataSet, new String[] {"LINE_NUM"});
      dataRow.setBigDecimal("LINE_NUM",
                            dataSet.getBigDecimal("LINE_NUM"));
      sellerDataSet.first();
      // Searching again from the first row after each delete finds every row whose LINE_NUM
      // matches, until none are left, so the seller split rows always end empty for this line.
      while (sellerDataSet.locate(dataRow, 32)) {
        sellerDataSet.deleteRow();
      }
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
    ColumnChangeAdapter {

    /**
     * The price is recalculated before the amount.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculatePrice(column);
      recalculateAmount(column);
    }

    public void validate(DataSet dataSet, Column column, Variant varNew) {
      // A negative final price is not rejected: the user is told and the value is set to zero.
      if (varNew.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        JOptionPane.showMessageDialog(RetailBillFrame.this,
                        MessageFormat.format(DataModel.getDefault().
                                             getSentence(
                                               "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                             DataModel.getDefault().
                                             getCaption("RLB_DTL.FNL_PRICE"),
                                             BigDecimal.ZERO.toString()),
                                      getTitle(),
                                      0);
        varNew.setBigDecimal(BigDecimal.ZERO);
      }
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
    ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Negative quantities are refused unless allowNegativeQty is set. Null is let through here
      // and in validate.
      if (!newValue.isNull() && !allowNegativeQty &&
          newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
          DataModel.getDefault().getCaption("RLB_DTL.QTY"), Integer.valueOf(0)));
      }
      recalculateAmount(column);
    }

    public void validate(DataSet dataSet, Column column, Variant varNew) {
      if (varNew.isNull()) {
        return;
      }
      // A quantity of zero is always refused, even when negative quantities are allowed.
      if (varNew.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
          DataModel.getDefault().getCaption("RLB_DTL.QTY"),
          BigDecimal.ZERO.toString()));
      }
      // Round the quantity to the product's quantity digits.
      varNew.setBigDecimal(varNew.getBigDecimal().setScale(
        dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
    }
  }
}
