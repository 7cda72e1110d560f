package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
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
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CustomerOrderFrame extends MasterDetailFrame {
  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Editions can only be chosen within a product class, so the picker is not opened until
      // PROD_CLS_ID is set.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet rs = EditionInProductSelectDialog.select(
          CustomerOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);

      if (rs != null) {
        CustomerOrderFrame.this.edition = rs.getRecord(0);

        Variant v = new Variant(16);

        v.setString(CustomerOrderFrame.this.edition.getField("EDITION")
            .getString());

        return v;
      }

      return null;
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
        Column column) {
      RecordSet rs;

      if ((rs = ProductSelectDialog.select(CustomerOrderFrame.this, null,
          false, false)) != null) {
        CustomerOrderFrame.this.currentRecord = rs.getRecord(0);

        com.borland.dx.dataset.Variant v = new com.borland.dx.dataset.Variant(16);

        v.setString(CustomerOrderFrame.this.currentRecord.getField("PROD_CODE")
            .getString());

        return v;
      }

      return null;
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) {
      recalcPrices(column);
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) {
      // The sign check is skipped while adjusting is set or the new value is null. calcValue still
      // runs in every case.
      if (!newValue.isNull() && !CustomerOrderFrame.this.adjusting) {
        // Negative quantities are only allowed on orders based on another order
        if (CustomerOrderFrame.this.masterDataSet.isNull("BASE_CUO_NUM")
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  DataModel.getDefault().getCaption("CUO_DTL.QTY"), Integer
                      .valueOf(0)));
        }
      }

      calcValue(column);
    }

    /**
     * validate runs before changed. A zero quantity is rejected here. Any other value is rounded
     * half-up to the row's QTY_DIGIT scale, so changed() sees the rounded value. Example: with
     * QTY_DIGIT 2, 1.005 becomes 1.01.
     */
    public void validate(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) {
      if (newValue.isNull()) {
        return;
      }

      if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
        throw new DataSetException(
            MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                DataModel.getDefault().getCaption("CUO_DTL.QTY"),
                BigDecimal.ZERO.toString()));
      }

      // QTY_DIGIT must be non-null here. It is set from the product record when the product code
      // is validated, and it is cleared again when the code is emptied.
      newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          dataSet.getBigDecimal("QTY_DIGIT").intValue(),
          BigDecimal.ROUND_HALF_UP));
    }
  }

  private class DetailDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      // A row change raises the selected event only when checkBox1 is unchecked.
      if (!CustomerOrderFrame.this.checkBox1.isSelected()) {
        sendSelectedEvent();
      }
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * recalcPrices runs before calcValue, so the line value is computed from the price figures
     * after they are updated.
     */
    public void changed(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) {
      recalcPrices(column);
      calcValue(column);
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) throws Exception {
      String prod_code = newValue.getString();

      // autoFilling stays true while the product's columns are copied in, so the seller-number
      // validator returns at once for any change fired during this fill.
      autoFilling = true;

      try {
        // An empty code clears every product-derived column, including the extended class columns,
        // so no stale product data remains on the row.
        if (prod_code.length() == 0) {
          dataSet.setAssignedNull("PROD_ID");
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_CLS_CODE");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("SPEC_ID");
          dataSet.setAssignedNull("EDITION");
          dataSet.setAssignedNull("QTY_DIGIT");
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        } else {
          // The server lookup is skipped only when the picked record's PROD_CODE equals the typed
          // code exactly. Otherwise the typed code is resolved through ProductHelper, and the
          // canonical code from the result replaces the typed value.
          if (CustomerOrderFrame.this.currentRecord == null
              || !CustomerOrderFrame.this.currentRecord.getField("PROD_CODE")
                  .getString().equals(prod_code)) {
            VariantHolder p = new VariantHolder();

            p.value = new TransientRecordSet();

            VariantHolder m = new VariantHolder();

            if (!ProductHelper.getByNumber(prod_code, true,
                CustomerOrderFrame.this, p, m)) {
              throw new Exception((String) m.value);
            }

            CustomerOrderFrame.this.currentRecord = ((RecordSet) p.value)
                .getRecord(0);
            newValue.setString(CustomerOrderFrame.this.currentRecord.getField(
                "PROD_CODE").getString());
          }

          dataSet.setBigDecimal("PROD_ID",
              CustomerOrderFrame.this.currentRecord.getField("PROD_ID")
                  .getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
              CustomerOrderFrame.this.currentRecord
                  .getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
              CustomerOrderFrame.this.currentRecord
                  .getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
              CustomerOrderFrame.this.currentRecord.getField("PROD_NAME")
                  .getString());
          dataSet.setString("SPEC_GRP_ID",
              CustomerOrderFrame.this.currentRecord
                  .getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              CustomerOrderFrame.this.currentRecord.getField("QTY_DIGIT")
                  .getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet,
              CustomerOrderFrame.this.currentRecord);
          dataSet.setBigDecimal("COLOR_ID",
              CustomerOrderFrame.this.currentRecord.getField("COLOR_ID")
                  .getNumber());
          dataSet.setBigDecimal("SPEC_ID",
              CustomerOrderFrame.this.currentRecord.getField("SPEC_ID")
                  .getNumber());
          dataSet.setString("EDITION",
              CustomerOrderFrame.this.currentRecord.getField("EDITION")
                  .getString());

          // Prices are applied here only when the detail table is showing detailDataSet itself.
          // When the same listener runs on another data set, the product fields are still copied
          // but pricing is skipped.
          if (dataSet == CustomerOrderFrame.this.detailDataSet
              && CustomerOrderFrame.this.detailTable.getDataSet() == CustomerOrderFrame.this.detailDataSet) {
            applyPrice(dataSet);
          }
        }
      } finally {
        autoFilling = false;
        // currentRecord is cleared on every exit, including when the lookup throws. A product
        // picked in the dialog is therefore used for one validation only, and any later typed code
        // is looked up again.
        CustomerOrderFrame.this.currentRecord = null;
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
        Column column) {
      RecordSet rs;

      if ((rs = ProductClassSelectDialog.select(CustomerOrderFrame.this, null,
          false, false)) != null) {
        CustomerOrderFrame.this.productClass = rs.getRecord(0);

        com.borland.dx.dataset.Variant v = new com.borland.dx.dataset.Variant(16);

        v.setString(CustomerOrderFrame.this.productClass.getField(
            "PROD_CLS_CODE").getString());

        return v;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) throws Exception {
      // A class code is resolved only when neither a product nor a color record is pending. While
      // a product code is being applied, this validator leaves the class-derived columns to that
      // step.
      if (CustomerOrderFrame.this.currentRecord == null
          && CustomerOrderFrame.this.colorRecord == null) {
        String prod_cls_code = newValue.getString();

        if (prod_cls_code.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          if (CustomerOrderFrame.this.productClass == null) {
            VariantHolder p = new VariantHolder();

            // The class lookup takes an array of two result sets. Only the first is created and
            // read here.
            TransientRecordSet[] sets = new TransientRecordSet[2];
            sets[0] = new TransientRecordSet();
            p.value = sets;

            VariantHolder m = new VariantHolder();

            if (!ProductClassHelper.get(prod_cls_code, true,
                CustomerOrderFrame.this, p, m)) {
              throw new Exception((String) m.value);
            }

            CustomerOrderFrame.this.productClass = ((RecordSet[]) p.value)[0]
                .getRecord(0);
            newValue.setString(CustomerOrderFrame.this.productClass.getField(
                "PROD_CLS_CODE").getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                CustomerOrderFrame.this.productClass.getField("PROD_CLS_ID")
                    .getNumber());
            dataSet.setString("PROD_NAME",
                CustomerOrderFrame.this.productClass.getField("PROD_NAME")
                    .getString());
            applyPrice(dataSet);
            dataSet.setString("SPEC_GRP_ID",
                CustomerOrderFrame.this.productClass.getField("SPEC_GRP_ID")
                    .getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                CustomerOrderFrame.this.productClass.getField("QTY_DIGIT")
                    .getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet,
                CustomerOrderFrame.this.productClass);

            // Only fill in color / edition when the class has a single fixed one
            java.math.BigDecimal color_id = !BoolStr
                .getBoolean(CustomerOrderFrame.this.productClass.getField(
                    "MULTI_COLOR").getString())
                && !CustomerOrderFrame.this.productClass.getField("COLOR_ID")
                    .isNull() ? CustomerOrderFrame.this.productClass.getField(
                "COLOR_ID").getNumber() : null;
            String edition = !BoolStr
                .getBoolean(CustomerOrderFrame.this.productClass.getField(
                    "MULTI_EDITION").getString())
                && !CustomerOrderFrame.this.productClass.getField("EDITION")
                    .isNull() ? CustomerOrderFrame.this.productClass.getField(
                "EDITION").getString() : null;

            if (color_id != null) {
              dataSet.setBigDecimal("COLOR_ID", color_id);
            }

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // productClass is always cleared, even when filling fails, so a class picked in the
            // dialog is never reused for a later edit.
            CustomerOrderFrame.this.productClass = null;
          }
        }
      }
    }
  }

  private class DetailDataSetSellerNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
        Column column) {
      java.math.BigDecimal param_shop_id = CustomerOrderFrame.this.masterDataSet
          .getBigDecimal("SHOP_ID");

      // A null SHOP_ID and a SHOP_ID of zero are both treated as "no shop". The seller columns are
      // cleared and focus goes to the shop number field instead of opening the employee picker.
      if (param_shop_id == null || param_shop_id.intValue() == 0) {
        dataSet.setAssignedNull("SELLER_ID");
        dataSet.setAssignedNull("SELLER_NAME");
        JOptionPane.showMessageDialog(CustomerOrderFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "SHOP.SHOP_NUM")), CustomerOrderFrame.this.getTitle(),
            0);

        CustomerOrderFrame.this.shopNumField.requestFocusInWindow();

        return null;
      }

      RecordSet empl_rs;

      if ((empl_rs = ShopEmployeeSelectDialog.select(CustomerOrderFrame.this,
          null, param_shop_id, null, false, true)) != null) {
        CustomerOrderFrame.this.lastRecord = empl_rs.getRecord(0);

        com.borland.dx.dataset.Variant newValue = new com.borland.dx.dataset.Variant(16);

        newValue.setString(CustomerOrderFrame.this.lastRecord.getField(
            "EMPL_NUM").getString());

        return newValue;
      }

      return null;
    }
  }

  private class DetailDataSetSellerNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column,
        com.borland.dx.dataset.Variant newValue) throws Exception {
      // Seller codes are not resolved while the master row is loading or product columns are being
      // auto-filled. This keeps the stored SELLER_ID and SELLER_NAME from being overwritten by a
      // lookup.
      if (CustomerOrderFrame.this.masterLoading || CustomerOrderFrame.this.autoFilling) {
        return;
      }

      String seller_num = newValue.getString();

      if (seller_num.length() == 0) {
        dataSet.setAssignedNull("SELLER_ID");
        dataSet.setAssignedNull("SELLER_NAME");
      } else {
        java.math.BigDecimal shop_id = CustomerOrderFrame.this.masterDataSet
            .getBigDecimal("SHOP_ID");

        // An employee chosen in the dialog is reused only if its EMPL_NUM matches the typed
        // number. Otherwise the seller is fetched from the server for the current shop, and a
        // failed lookup throws with the server's message.
        if (CustomerOrderFrame.this.lastRecord == null
            || !CustomerOrderFrame.this.lastRecord.getField("EMPL_NUM")
                .getString().equals(seller_num)) {
          VariantHolder p = new VariantHolder();
          VariantHolder m = new VariantHolder();

          p.value = new TransientRecordSet();
          if (!((ShopSeller) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())
              .newStub(ShopSeller.class))
              .get(shop_id, newValue.getString(), p, m)) {
            throw new Exception((String) m.value);
          }

          CustomerOrderFrame.this.lastRecord = ((RecordSet) p.value)
              .getRecord(0);
        }

        dataSet.setBigDecimal("SELLER_ID",
            CustomerOrderFrame.this.lastRecord.getField(
                "EMPL_ID").getNumber());
        dataSet.setString("SELLER_NAME",
            CustomerOrderFrame.this.lastRecord.getField("EMPL_NAME").getString());

        // lastRecord is cleared only on success. If the lookup throws, a record picked in the
        // dialog remains set for the next attempt.
        CustomerOrderFrame.this.lastRecord = null;
      }
    }
  }

  private boolean autoFilling = false;

  private Record currentRecord = null;

  private Record colorRecord = null;

  private Record edition = null;

  private Record productClass = null;

  private Record lastRecord = null;

  private boolean adjusting = false;

  private javax.swing.JCheckBox checkBox1;

  private com.borland.dbswing.JdbTextField shopNumField;

  private javax.swing.JLabel statusLabel;

  private String cuoNum;
}
