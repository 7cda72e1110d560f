package com.jalratro.crosslink.purchase.order.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
  private PssInfoPanel pssInfoPanel;
  private JCheckBox detailCheckBox;
  private JPanel alternatePanel;
  private JLabel infoLabel;
  private TdDataSet detailTdDataSet;
  private TdDataSet lineDataSet;

  private boolean allowNegative = false;
  private String docId;

  private Record productRecord = null;
  private Record colorRecord = null;
  private Record currentRecord = null;

  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      // Only one detail form holds rows at a time: switching the flag empties the other so the two
      // cannot disagree.
      if (BoolStr.getBoolean(variant.getString())) {
        detailDataSet.deleteAllRows();
      }
      else {
        lineDataSet.deleteAllRows();
      }
      // When the flag turns on while the plain detail tab is showing, the view moves to the
      // alternate panel.
      if (BoolStr.
          getBoolean(variant.getString()) &&
          detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(alternatePanel);
      }
      showRowStatus();
    }
  }


  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                                                      Variant variant) throws RemoteException {
      // Skips this lookup while a product or class record is being applied, because those handlers
      // fill colour and edition from the record they already hold.
      if (productRecord == null && currentRecord == null && !variant.isNull()) {

        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();
          if (!ProductColorHelper.get(
              new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
              variant.getBigDecimal()},
              resultHolder, messageHolder)) {
            throw new RuntimeException( (String) messageHolder.value);
          }
          // Only the first matching record is used; an empty result raises here and leaves the
          // colour unset.
          colorRecord = ( (RecordSet) resultHolder.value).getRecord(0);
        }

        try {

          // Fills class fields from the colour only when no class is set yet, so an existing class
          // choice is never overwritten.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                     colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                                 colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                                 colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
          }

          // Edition is copied only when the class has a single edition and it differs from the
          // row's current value; otherwise the user's edition is kept.
          String edition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) ||
              colorRecord.getField("EDITION").isNull() ||
              colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ?
              null :
              colorRecord.getField("EDITION").getString();

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          // Always cleared, even when a set call throws, so a stale colour record cannot leak into
          // the next validate.
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      syncPriceColumns(column);
    }
  }
  /**
   * A final-price change first syncs the related price columns, then recalculates amounts, so the
   * amounts use the synced prices.
   */
  private class DetailDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      syncPriceColumns(column);
      recalcAmounts(column);
    }
  }
  private class DetailDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      recalcAmounts(column);
    }
  }

  private class DetailDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      // Only the dataset currently shown sends product events: this one when spreading is off, the
      // spread view's listener when it is on.
      if (!detailCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant variant) throws Exception {
      // Skips while a product or colour record is being applied, since those handlers set
      // PROD_CLS_CODE themselves and must not trigger a second lookup.
      if (productRecord == null && colorRecord == null) {
        String prodClsCode = variant.getString();
        // An empty code clears every field derived from the class, including colour and edition,
        // so no values from the old class remain on the row.
        if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
		  		docId, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        }
        else {
          if (currentRecord == null) {
            VariantHolder resultHolder = new VariantHolder();
            TransientRecordSet[] resultSets = new TransientRecordSet[2];
            resultSets[0] = new TransientRecordSet();
            resultHolder.value = resultSets;
            VariantHolder messageHolder = new VariantHolder();
            if (!ProductClassHelper.get(prodClsCode, true,
                                        PurchaseOrderFrame.this,
                                        resultHolder, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }
            currentRecord = ( (RecordSet[]) resultHolder.value)[0].getRecord(0);
            // Rewrites the entered value with the code as stored, so the cell shows the canonical
            // form of what was typed.
            variant.setString(currentRecord.getField("PROD_CLS_CODE").getString());
          }
          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                            currentRecord.getField("PROD_CLS_ID").getNumber());
            // Runs after PROD_CLS_ID is set and before the other fields, with true marking a
            // class-level lookup.
            fillUnitPrices(variant.toString(), true, dataSet);
            dataSet.setString("PROD_NAME",
                                 currentRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                                 currentRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                    currentRecord.getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(docId, (StorageDataSet) dataSet, currentRecord);
            // Colour and edition are filled in only when the class fixes a single value;
            // multi-value classes leave the row's current choice as it is.
            BigDecimal colorId = BoolStr.getBoolean(currentRecord.getField("MULTI_COLOR").getString()) ||
                currentRecord.getField("COLOR_ID").isNull() ? null :
                currentRecord.getField("COLOR_ID").getNumber();
            String edition = BoolStr.getBoolean(currentRecord.getField("MULTI_EDITION").getString()) ||
                currentRecord.getField("EDITION").isNull() ? null :
                currentRecord.getField("EDITION").getString();

            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          }
          finally {
            // Always cleared in finally, so a failed lookup or set call does not reuse this class
            // on the next edit.
            currentRecord = null;
          }
        }
      }
    }
  }
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecord;
      if ( (selectedRecord =
            ProductClassSelectDialog.select(PurchaseOrderFrame.this,
                                            null, false, false)) != null) {
        // Hands the chosen class to the validate listener; that listener clears it in its finally
        // block.
        currentRecord = selectedRecord.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(currentRecord.getField("PROD_CLS_CODE").getString());

        // The returned code goes through the PROD_CLS_CODE validate listener, which sees
        // currentRecord already set and skips the server lookup.
        return variant;
      }
      else {
        // Returning null leaves the cell unchanged; currentRecord stays null, so the next validate
        // does its own lookup.
        return null;
      }
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant variant) throws Exception {
      String prodCode = variant.getString();
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
	  		docId, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else {
        // Reuses the record from the selection dialog when its code matches; any other code needs
        // a server lookup.
        if (productRecord == null ||
            !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder resultHolder = new VariantHolder();
          resultHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(
              prodCode, true, PurchaseOrderFrame.this, resultHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          productRecord = ( (RecordSet)resultHolder.value).getRecord(0);
          variant.setString(productRecord.getField("PROD_CODE").getString());
        }

        try {
          dataSet.setBigDecimal("PROD_ID",
                                  productRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                  productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                               productRecord.getField("PROD_CLS_CODE").
                               getString());
          dataSet.setString("PROD_NAME",
                               productRecord.getField("PROD_NAME").
                               getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                  productRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                               productRecord.getField("SPEC_GRP_ID").
                               getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(docId, (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID",
                                  productRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",
                                  productRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                               productRecord.getField("EDITION").
                               getString());

          // Prices are filled only for direct edits on the detail grid; when the size-spread view
          // is bound to the table, this validate runs through that path and the price fill is
          // skipped.
          if (dataSet == detailDataSet &&
              detailTable.getDataSet() == detailDataSet) {
            fillUnitPrices(variant.getString(), false, dataSet);
          }
        }
        finally {
          // Cleared in finally; while it is non-null the class and colour listeners ignore the
          // cascading set calls above.
          productRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecord = ProductSelectDialog.select(
          PurchaseOrderFrame.this, null, false, false);
      if (selectedRecord != null) {
        productRecord = selectedRecord.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(productRecord.getField("PROD_CODE").getString());
        // The returned code goes through the PROD_CODE validate listener, which finds
        // productRecord already set with a matching code and skips the server lookup.
        return variant;
      }
      else {
        return null;
      }
    }
  }

  private class DetailDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      recalcAmounts(column);
    }

    public void validate(DataSet dataSet, Column column,
                         Variant variant) {
      if (!variant.isNull()) {
        // Rounds half-up to the product's quantity scale, e.g. 2.345 with QTY_DIGIT 2 becomes
        // 2.35; QTY_DIGIT must already be set on the row.
        variant.setBigDecimal(variant.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
        BigDecimal qty = variant.getBigDecimal();
        // Zero is allowed; negatives pass only when allowNegative is set.
        if (!allowNegative && qty.compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  new Object[] {DataModel.getDefault().getCaption(
                      "PSO_DTL.QTY"), new Integer(0)}));
        }
      }
    }
  }

  private class DetailDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      recalcAmounts(column);
    }
  }
  private class DetailDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      syncPriceColumns(column);
    }
  }

  private class DetailSpreadedCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // Posts the pending row before switching views; if the post fails, the checkbox is reset
        // and the view stays as it was.
        detailTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        detailCheckBox.setSelected(!detailCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          // Reports through the registered exception listeners when there are any; otherwise the
          // exception is rethrown to the caller.
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              detailDataSet, detailTable, ex));
          return;
        }
        else {
          throw ex;
        }
      }
      // Selected shows the size-spread view over the detail rows and registers it in
      // detailTdDataSets; clearing it unbinds the view and shows the plain rows.
      if (detailCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(detailCheckBox.isSelected());
      // Moves to the current row again so navigation listeners fire for the newly bound view.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (detailCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // PROD_CODE is cleared when class or size number is blank, since a product code cannot be
      // resolved without both.
      if (row.getString("PROD_CLS_CODE").length() == 0 ||
          row.getString("SPEC_NUM").length() == 0) {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
      else {
        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        Object[] keyValues = new Object[] {row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"), "#" + row.getString("SPEC_NUM"),
            row.getString("EDITION")
        };

        try {
          if (!ProductHelper.getByNumber(
              keyValues, false, null, resultHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          // Setting PROD_CODE below fires its validate listener; leaving productRecord set lets
          // that listener skip a second lookup and clear the record in its finally block.
          productRecord = ( (RecordSet)resultHolder.value).getRecord(0);
          dataSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        }
        catch (Exception ex) {
          // Any lookup failure is rethrown as a DataSetException carrying the original message.
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }
}
