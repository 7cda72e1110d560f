package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class InternalOrderFrame
    extends MasterDetailFrame {

  private PssInfoPanel pssInfoPanel;
  private JLabel suspendedLabel;
  private JCheckBox spreadCheckBox;
  private JdbTextField ibcNumField;
  private PropertyListPanel propertyListPanel;
  private TdDataSet detailTdDataSet;
  private StorageDataSet attributeDataSet;

  private boolean allowNegativeBox = false;
  private String docTypeCode;
  private RecordSet attributeRecords = new RecordSet();

  private Record currentProductRecord = null;
  private Record bxiRecord = null;
  private Record currentColorRecord = null;
  private Record batchRecord = null;

  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet customEditDataSet,
                              Column customEditColumn) {
      RecordSet records = null;
      if (customEditDataSet.isNull("PROD_CLS_ID")) {
        records = ProductColorSelectDialog.select(InternalOrderFrame.this,
                                                  null, false, false);
      }
      else {
        records = ColorInProductSelectDialog.select(InternalOrderFrame.this,
            customEditDataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (records != null) {
        currentColorRecord = records.getRecord(0);
        Variant custom = new Variant(Variant.STRING);
        custom.setString(currentColorRecord.getField("COLOR_CODE").getString());
        return custom;
      }
      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet proposedDataSet, Column proposedColumn,
                         Variant newVariant) throws RemoteException {
      // Runs only when the color was typed or chosen directly; when a product or product-class
      // lookup is already filling the row, those records are non-null and this check is skipped so
      // the color is not resolved twice.
      if (currentProductRecord == null && bxiRecord == null
          && !newVariant.isNull()) {
        // A null currentColorRecord means the value was typed rather than picked in the dialog, so
        // the color is looked up here; a picked color arrives already cached by the custom-edit
        // listener.
        if (currentColorRecord == null) {
          // A typed color can only be resolved within a product class, so the class code is
          // reported as required instead.
          if (proposedDataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(proposedDataSet.
                                              getColumn("PROD_CLS_CODE"));
          }
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] {
                                      proposedDataSet.
                                      getBigDecimal("PROD_CLS_ID"),
                                      newVariant.getBigDecimal()},
                                      resultHolder,
                                      messageHolder)) {
            throw new RuntimeException( (String) messageHolder.value);
          }
          currentColorRecord = ( (RecordSet) resultHolder.value).getRecord(0);
        }
        // The finally block clears the cached color even when a set call throws, so a stale record
        // never leaks into the next edit.
        try {
          // Product-class columns are filled from the color record only when the row has no class
          // yet; an existing class is never overwritten.
          if (proposedDataSet.isNull("PROD_CLS_ID")) {
            proposedDataSet.setBigDecimal("PROD_CLS_ID",
                                          currentColorRecord.getField(
                "PROD_CLS_ID").getNumber());
            proposedDataSet.setString("PROD_CLS_CODE",
                                      currentColorRecord.getField(
                                      "PROD_CLS_CODE").getString());
            proposedDataSet.setString("PROD_NAME",
                                      currentColorRecord.getField("PROD_NAME").
                                      getString());
            proposedDataSet.setString("SPEC_GRP_ID",
                                      currentColorRecord.getField("SPEC_GRP_ID").
                                      getString());
            proposedDataSet.setBigDecimal("QTY_DIGIT",
                                    currentColorRecord.getField(
                "QTY_DIGIT").getNumber());
          }
          String edition = null;
          // The edition is copied only for a single-edition class with a non-null edition that
          // differs from the row's current one, so an unchanged value causes no extra column
          // change.
          if (!BoolStr.getBoolean(currentColorRecord.getField("MULTI_EDITION").
                                  getString())
              && !currentColorRecord.getField("EDITION").isNull()
              && !currentColorRecord.getField("EDITION").getString().equals(
              proposedDataSet.getString("EDITION"))) {
            edition = currentColorRecord.getField("EDITION").getString();
          }
          if (edition != null) {
            proposedDataSet.setString("EDITION", edition);
          }
        }
        finally {
          currentColorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet changedDataSet, Column changedColumn,
                        Variant newVariant) {
      syncPriceColumns(changedColumn);
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet customEditDataSet,
                              Column customEditColumn) {
      if (customEditDataSet.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet records = EditionInProductSelectDialog.select(
          InternalOrderFrame.this,
          customEditDataSet.getBigDecimal("PROD_CLS_ID"),
          false);
      if (records != null) {
        batchRecord = records.getRecord(0);
        Variant custom = new Variant(Variant.STRING);
        custom.setString(batchRecord.getField("EDITION").getString());
        return custom;
      }
      return null;
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet changedDataSet, Column changedColumn,
                        Variant newVariant) {
      syncPriceColumns(changedColumn);
      recalcAmounts(changedColumn);
    }
  }

  private class DetailDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      if (!spreadCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet proposedDataSet, Column proposedColumn,
                         Variant newVariant) throws Exception {
      // Skipped while a product or color record is being applied, because those paths set
      // PROD_CLS_CODE themselves and must not trigger a second lookup.
      if (currentProductRecord == null && currentColorRecord == null) {
        String productClassCode = newVariant.getString();
        // An empty class code clears every column derived from the class, including color and
        // edition, so no values from the old class remain.
        if (productClassCode.length() == 0) {
          proposedDataSet.setAssignedNull("PROD_CLS_ID");
          proposedDataSet.setAssignedNull("PROD_NAME");
          proposedDataSet.setAssignedNull("SPEC_GRP_ID");
          proposedDataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              docTypeCode, (StorageDataSet) proposedDataSet);
          proposedDataSet.setAssignedNull("COLOR_ID");
          proposedDataSet.setAssignedNull("EDITION");
        }
        else {
          VariantHolder messageHolder = new VariantHolder();
          // bxiRecord is reused only when it was picked in the dialog for this same code; any
          // other code is looked up again.
          if (bxiRecord == null
              || !bxiRecord.getField("PROD_CLS_CODE").getString().equals(
              productClassCode)) {
            VariantHolder resultHolder = new VariantHolder();
            resultHolder.value = new RecordSet[] {new RecordSet(), null};
            if (!ProductClassHelper.get(productClassCode, true,
                                        InternalOrderFrame.this, resultHolder,
                                        messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }
            bxiRecord = ( (RecordSet[]) resultHolder.value) [0].getRecord(0);
            // The entered text is replaced with the code held in the looked-up record, so the
            // stored code always matches the record.
            newVariant.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
          }
          try {
            proposedDataSet.setBigDecimal("PROD_CLS_ID",
                                          bxiRecord.getField("PROD_CLS_ID").
                                          getNumber());
            // PROD_CLS_ID is set before this call, so the contract fill sees the new class.
            fillLineFromContract(newVariant.toString(), true, proposedDataSet);
            proposedDataSet.setString("PROD_NAME",
                                      bxiRecord.getField("PROD_NAME").getString());
            proposedDataSet.setString("SPEC_GRP_ID",
                                      bxiRecord.getField("SPEC_GRP_ID").
                                      getString());
            proposedDataSet.setBigDecimal("QTY_DIGIT",
                                    bxiRecord.getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(docTypeCode,
                (StorageDataSet) proposedDataSet, bxiRecord);
            // Color and edition are preset only when the class allows a single one and defines it;
            // for multi-color or multi-edition classes the user's current values are kept.
            BigDecimal colorId = !BoolStr.getBoolean(bxiRecord.getField(
                "MULTI_COLOR").getString())
                && !bxiRecord.getField("COLOR_ID").isNull() ?
                bxiRecord.getField("COLOR_ID").getNumber() : null;
            String edition = !BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION").
                                           getString())
                && !bxiRecord.getField("EDITION").isNull() ?
                bxiRecord.getField("EDITION").getString() : null;
            if (colorId != null) {
              proposedDataSet.setBigDecimal("COLOR_ID", colorId);
            }
            if (edition != null) {
              proposedDataSet.setString("EDITION", edition);
            }
          }
          finally {
            // Cleared in finally so the next validate starts a fresh lookup even if filling the
            // row failed.
            bxiRecord = null;
          }
        }
      }

    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet customEditDataSet,
                              Column customEditColumn) {
      RecordSet records = null;
      if ( (records = ProductClassSelectDialog.select(InternalOrderFrame.this,
          null, false, false)) != null) {
        bxiRecord = records.getRecord(0);
        Variant custom = new Variant(Variant.STRING);
        custom.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
        return custom;
      }
      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet proposedDataSet, Column proposedColumn,
                         Variant newVariant) throws Exception {
      String productCode = newVariant.getString();
      // An empty product code clears the product and every column derived from it, including
      // SPEC_ID, which the class path does not touch.
      if (productCode.length() == 0) {
        proposedDataSet.setAssignedNull("PROD_ID");
        proposedDataSet.setAssignedNull("PROD_CLS_ID");
        proposedDataSet.setAssignedNull("PROD_CLS_CODE");
        proposedDataSet.setAssignedNull("PROD_NAME");
        proposedDataSet.setAssignedNull("SPEC_GRP_ID");
        proposedDataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(docTypeCode,
            (StorageDataSet) proposedDataSet);
        proposedDataSet.setAssignedNull("COLOR_ID");
        proposedDataSet.setAssignedNull("SPEC_ID");
        proposedDataSet.setAssignedNull("EDITION");
      }
      else {
        // The cached record from the selection dialog is used only if its code equals the entered
        // code; otherwise the product is looked up by number.
        if (currentProductRecord == null
            || !currentProductRecord.getField("PROD_CODE").getString().equals(
            productCode)) {
          VariantHolder resultHolder = new VariantHolder();
          resultHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(productCode, true,
                                         InternalOrderFrame.this, resultHolder,
                                         messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          currentProductRecord = ( (RecordSet) resultHolder.value).getRecord(0);
          newVariant.setString(currentProductRecord.getField("PROD_CODE").getString());
          // productCode is refreshed so the contract fill below gets the code from the record
          // rather than the raw text.
          productCode = currentProductRecord.getField("PROD_CODE").getString();
        }
        try {
          proposedDataSet.setBigDecimal("PROD_ID",
                                        currentProductRecord.getField("PROD_ID").
                                        getNumber());
          proposedDataSet.setBigDecimal("PROD_CLS_ID",
                                        currentProductRecord.getField(
              "PROD_CLS_ID").getNumber());
          proposedDataSet.setString("PROD_CLS_CODE",
                                    currentProductRecord.getField(
              "PROD_CLS_CODE").getString());
          proposedDataSet.setString("PROD_NAME",
                                    currentProductRecord.getField("PROD_NAME").
                                    getString());
          proposedDataSet.setBigDecimal("QTY_DIGIT",
                                  currentProductRecord.getField("QTY_DIGIT").
                                  getNumber());
          proposedDataSet.setString("SPEC_GRP_ID",
                                    currentProductRecord.getField("SPEC_GRP_ID").
                                    getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(docTypeCode,
              (StorageDataSet) proposedDataSet, currentProductRecord);
          proposedDataSet.setBigDecimal("COLOR_ID",
                                  currentProductRecord.getField("COLOR_ID").
                                  getNumber());
          proposedDataSet.setBigDecimal("SPEC_ID",
                                  currentProductRecord.getField("SPEC_ID").
                                  getNumber());
          proposedDataSet.setString("EDITION",
                                    currentProductRecord.getField("EDITION").
                                    getString());
          // The contract fill runs only when the edited set is the detail set and the grid is
          // showing it directly, not through the spread set.
          if (proposedDataSet == detailDataSet
              && detailTable.getDataSet() == detailDataSet) {
            fillLineFromContract(productCode, false, proposedDataSet);
          }
        }
        finally {
          // Always cleared, so a selection made for one row never applies to a later edit.
          currentProductRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet customEditDataSet,
                              Column customEditColumn) {
      RecordSet records = null;
      if ( (records = ProductSelectDialog.select(InternalOrderFrame.this, null,
                                                 false, false)) != null) {
        currentProductRecord = records.getRecord(0);
        Variant custom = new Variant(Variant.STRING);
        custom.setString(currentProductRecord.getField("PROD_CODE").getString());
        return custom;
      }
      return null;
    }
  }

  private class DetailDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet changedDataSet, Column changedColumn,
                        Variant newVariant) {
      recalcAmounts(changedColumn);
    }

    public void validate(DataSet proposedDataSet, Column proposedColumn,
                         Variant newVariant) {
      if (!newVariant.isNull()) {
        // The quantity is rounded to the product's QTY_DIGIT places with half-up rounding; for
        // example 2.345 with QTY_DIGIT 2 becomes 2.35. This requires QTY_DIGIT to be set on the
        // row first.
        newVariant.setBigDecimal(newVariant.getBigDecimal().setScale(
            proposedDataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));

        // Negative quantities are rejected unless allowNegativeBox is set, and the check runs
        // after rounding, so a value such as -0.001 rounded to 0 places becomes 0 and is accepted.
        if (!allowNegativeBox && newVariant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("IBO_DTL.QTY"), 0));
        }
      }
    }
  }

  private class DetailDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet changedDataSet, Column changedColumn,
                        Variant newVariant) {
      recalcAmounts(changedColumn);
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet changedDataSet, Column changedColumn,
                        Variant newVariant) {
      syncPriceColumns(changedColumn);
    }
  }

  private class DetailSpreadedCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The pending row is posted before the grid switches data sets; if posting fails, the
      // checkbox is turned back and the view stays as it was.
      try {
        detailTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        // When exception listeners are registered, the error is shown through them and the switch
        // is abandoned; otherwise it is rethrown.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        }
        throw ex;
      }

      // The spread view wraps the detail set in detailTdDataSet and registers it in
      // detailTdDataSets; the plain view unwraps it and removes the entry, so the map lists only
      // sets currently shown spread.
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Moving to the current row fires navigation on the newly shown set, so the product event is
      // sent for the active view.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

      // Refreshed after the grid has changed data sets, so the status reflects the new view.
      showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      // The two navigation listeners are gated opposite ways by the checkbox, so only the set
      // currently shown sends product events.
      if (spreadCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdSetFlash,
                         ReadWriteRow readWriteRow) {
      // Without both a class code and a spec number no product can be identified, so PROD_CODE is
      // cleared.
      if (readWriteRow.getString("PROD_CLS_CODE").length() == 0 ||
          readWriteRow.getString("SPEC_NUM").length() == 0) {
        tdSetFlash.getDataSet().setAssignedNull("PROD_CODE");
      }
      else {
        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        try {
          if (!ProductHelper.getByNumber(new Object[] {
                                         readWriteRow.getString(
              "PROD_CLS_CODE"),
              readWriteRow.getString("COLOR_CODE"), "#" +
              readWriteRow.getString("SPEC_NUM"),
              readWriteRow.getString("EDITION")},
                                         false,
                                         null, resultHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          currentProductRecord = ( (RecordSet) resultHolder.value).getRecord(0);
          tdSetFlash.getDataSet().setString("PROD_CODE",
                                      currentProductRecord.getField("PROD_CODE").
                                      getString());
        }
        catch (Exception ex) {
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }

  private class DocAttrDataSetLoadListener
      implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      // The attribute set is marked as loading while the panel is filled, and the flag is reset in
      // finally even when loading fails.
      detailLoadings.put(attributeDataSet,true);
      try {
        // An empty attribute set loads the panel with null, which clears the properties shown for
        // the previous document.
        if (attributeDataSet.getRowCount() > 0) {
          attributeRecords.clear();
          DataSetHelper.saveToRecordSet(attributeDataSet, attributeRecords,
                                        true, null);
          propertyListPanel.load(attributeRecords);
        }
        else {
          propertyListPanel.load(null);
        }
      }
      catch (Exception e2) {
        // ignore
      }
      finally {
        detailLoadings.put(attributeDataSet,false);
      }
    }
  }

  private class IbcNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Opens the linked document only on a double click when there is a master row and a number
      // has been entered.
      if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && ibcNumField.getText().trim().length() > 0) {
        DocHelper.showByKey(InternalOrderFrame.this, "IBC", new Object[]{(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), ibcNumField.getText()});
      }
    }
  }
}
