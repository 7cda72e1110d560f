package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class SpecialReceiptOrderFrame extends MasterDetailFrame {
  private JCheckBox assisInputCheck;
  private JCheckBox assisInfoCheck;

  /**
   * Handoff records: a selection dialog stores the picked row here and the matching validate
   * listener consumes it. Each validate listener clears its record in a finally block, so a stale
   * pick never carries over to the next edit.
   */
  private Record currentProduct = null;
  private Record lastRecord = null;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox accumulativeBox;

  private Record batchRecord = null;
  private JLabel infoLabel;
  private String docProductClassFormula;
  private StorageDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;

  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();
  private CloseAction closeAction = new CloseAction();


  /**
   * Fills the display columns of each loaded row from the row's own ids and its eigen string.
   */
  private class BxiTdDataSetLoadRowListener implements com.borland.dx.dataset.LoadRowListener {

    @Override
    public void loadRow(int rownum, ReadWriteRow row) {
      try {
        // If the color lookup throws, COLOR_CODE stays as loaded and the row still loads.
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
      }
      String egnStr = row.getString("EGN_STR");
      SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
      // For SAT_ID equal to Global.UNKNOWN_ID, the spec id is the text before the first '=' in
      // EGN_STR. For example, "12=5" gives BLK_SPEC_ID 12. Other rows get both spec columns
      // assigned null.
      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)  {
        BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      // Events are suspended around reset and turned back on in finally, so a failing reset cannot
      // leave bxiDataSet silent.
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }


  /**
   * After a store, bxiDataSet is reset with its events suspended, the same way as after a row
   * load.
   */
  private class BxiTdDataSetStoreListener implements com.borland.dx.dataset.StoreListener {

    @Override
    public void dataStored(StoreEvent e) {
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }


  /**
   * Delegates to the detail set's key validator so both sets enforce the same key rules.
   */
  private class BxiTdDataSetTdKeysValidateListener implements com.borland.dx.dataset.TdKeysValidateListener {

    @Override
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
    }
  }


  /**
   * Each action hands itself to performAction, which tells the frame which command was chosen.
   */
  private class CheckAction extends AbstractAction {

    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }
    public void actionPerformed(ActionEvent e) {
      performAction(checkAction);
    }
  }


  private class CloseAction extends AbstractAction {

    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      performAction(closeAction);
    }
  }


  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }
    public void actionPerformed(ActionEvent e) {
      performAction(confirmAction);
    }
  }


  /**
   * Panel visibility follows the checkbox. Unit scope is synced, and the info request sent, only
   * when the panel becomes visible.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ev) {
      pssInfoPanel.setVisible(assisInfoCheck.isSelected());
      if (pssInfoPanel.isVisible()){
        syncUnitScope();
        sendPssEvent();
      }
    }
  }


  private class DetailAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent ev) {
      productInputPanel.setVisible(assisInputCheck.isSelected());
      if (productInputPanel.isVisible()){
        syncUnitScope();
      }
    }
  }


  /**
   * Colors are offered from the chosen product class when PROD_CLS_ID is set, otherwise from all
   * product colors. The picked row is kept in lastRecord for the color id validator.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, com.borland.dx.dataset.Column column) {
      RecordSet colorDisableSet;
      if(dataSet.isNull("PROD_CLS_ID")){
         colorDisableSet = ProductColorSelectDialog.select(SpecialReceiptOrderFrame.this, null, false, false);
      } else {
        colorDisableSet = ColorInProductSelectDialog.select(SpecialReceiptOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (colorDisableSet != null){
        lastRecord = colorDisableSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(lastRecord.getField("COLOR_CODE").getString());
        return value;
      }
      return null;
    }
  }


  private class DetailDataSetColorIdColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

    /**
     * Skipped while a product or class pick is being applied, since those listeners set COLOR_ID
     * themselves. A null value is skipped too.
     */
    public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value)
      throws Exception {
      if (currentProduct != null || batchRecord != null || value.isNull()) return;

      // No pick from the dialog means the color was typed. A typed color needs PROD_CLS_ID, and a
      // missing one is reported against PROD_CLS_CODE.
      if (lastRecord == null) {
        if (dataSet.isNull("PROD_CLS_ID")) throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        VariantHolder productColorSet = new VariantHolder();
        VariantHolder errMsg = new VariantHolder();

        if (ProductColorHelper.get(new Object[] {
                                   dataSet.getBigDecimal(
            "PROD_CLS_ID"), value.getBigDecimal()}, productColorSet, errMsg)) {
          lastRecord = ( (RecordSet) productColorSet.value).getRecord(0);
        } else {
          throw new RuntimeException( (String) errMsg.value);
        }
      }
      try {
        // Class columns are filled from the color record only when the row has no class yet; an
        // existing class is left as it is.
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID",
                                lastRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            lastRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                            lastRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                            lastRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                lastRecord.getField("QTY_DIGIT").getNumber());
        }
        // The edition is copied only when the class is not multi-edition, the record has an
        // edition, and it differs from the row's current edition.
        String edition = !BoolStr.getBoolean(lastRecord.getField(
            "MULTI_EDITION").getString()) &&
            !lastRecord.getField("EDITION").isNull() &&
            !lastRecord.getField("EDITION").getString().equals(
            dataSet.getString("EDITION")) ?
            lastRecord.getField("EDITION").getString() : null;
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      } finally {
        // Always cleared, even when a set call throws, so the next color edit does its own lookup.
        lastRecord = null;
      }
    }
  }


  private class DetailDataSetDiscRateColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

    public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
      updatePrice(column);
    }
  }


  private class DetailDataSetFnlPriceColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

    /**
     * A final price change updates both the price columns and the amount.
     */
    public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
      updatePrice(column);
      updateAmount(column);
    }
  }


  /**
   * In accumulative mode the info panel is not refreshed on row navigation.
   */
  private class DetailDataSetNavigationListener implements com.borland.dx.dataset.NavigationListener {
     public void navigated(NavigationEvent ev) {
       if (!accumulativeBox.isSelected())
         sendPssEvent();
     }
  }


  /**
   * Resolves a product class code and fills the class-dependent columns of the detail row.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value)
      throws Exception {
      // Skipped while a product or color pick is being applied, because those listeners already
      // write the class columns.
      if (currentProduct != null || lastRecord != null) {
        return;
      }

      String prodCode = value.getString();

      // An empty code clears every column derived from the class, including the price columns, so
      // no values from the old class remain.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClassFormula, (StorageDataSet)dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("UNIT_PRICE");
        dataSet.setAssignedNull("DISC_RATE");
        return;
      }

      // The class is fetched only when nothing was picked, or when the typed code differs from the
      // picked one. A lookup failure rejects the edit with the helper's message.
      if (batchRecord == null ||
          !batchRecord.getField("PROD_CLS_CODE").getString().equals(prodCode)) {
        VariantHolder prodCls = new VariantHolder();
        TransientRecordSet[] recordSets = new TransientRecordSet[2];
        recordSets[0] = new TransientRecordSet();
        prodCls.value = recordSets;
        VariantHolder errMsg = new VariantHolder();
        if (ProductClassHelper.get(prodCode,
                                   true,
                                   SpecialReceiptOrderFrame.this,
                                   prodCls,
                                   errMsg)) {
          batchRecord = ((RecordSet[]) (prodCls.value))[0].getRecord(0);
          // Replaces the typed text with the code as stored on the class record.
          value.setString(batchRecord.getField("PROD_CLS_CODE").getString());
        }
        else {
          throw new Exception( (String) (errMsg.value));
        }
      }
      try {
        // PROD_CLS_ID is set before applyPrice, which runs right after it on the same row.
        dataSet.setBigDecimal("PROD_CLS_ID",
                              batchRecord.getField("PROD_CLS_ID").getNumber());
        applyPrice(dataSet);

        dataSet.setString("PROD_NAME",
                          batchRecord.getField("PROD_NAME").getString());
        dataSet.setString("SPEC_GRP_ID",
                          batchRecord.getField("SPEC_GRP_ID").getString());
        dataSet.setBigDecimal("QTY_DIGIT",
                              batchRecord.getField("QTY_DIGIT").getNumber());
        DocProductClassColumnsExtender.fillInExtendedColumnValues(
            docProductClassFormula, (StorageDataSet)dataSet, batchRecord);
        // A color is filled in only for a single-color class that has a color; otherwise COLOR_ID
        // keeps its value.
        BigDecimal colorId = !BoolStr.getBoolean(batchRecord.getField(
            "MULTI_COLOR").getString()) &&
            !batchRecord.getField("COLOR_ID").isNull() ?
            batchRecord.getField("COLOR_ID").getNumber() :
            null;
        String edition = !BoolStr.getBoolean(batchRecord.getField(
            "MULTI_EDITION").getString()) &&
            !batchRecord.getField("EDITION").isNull() ?
            batchRecord.getField("EDITION").getString() : null;
        if (colorId != null) {
          dataSet.setBigDecimal("COLOR_ID", colorId);
        }
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      } finally {
        // Always cleared so the next class edit does its own lookup.
        batchRecord = null;
      }
    }
  }


  /**
   * Keeps the picked class in batchRecord so the validator can use it without another lookup.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, com.borland.dx.dataset.Column column) {
      RecordSet prodClsSet;
      if ( (prodClsSet = ProductClassSelectDialog.select(
          SpecialReceiptOrderFrame.this, null, false,false)) != null) {
        batchRecord = prodClsSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(batchRecord.getField("PROD_CLS_CODE").getString());
        return value;
      }
      return null;
    }
  }


  /**
   * Resolves a product code and fills every product-derived column, including color, spec and
   * edition.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value)
      throws Exception{

      String prodCode = value.getString();


      // An empty code clears the product and all columns derived from it.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClassFormula, (StorageDataSet)dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
        return;
      }

      // A lookup runs only when no product was picked or the code differs from the picked one. On
      // failure the edit is rejected.
      if (currentProduct == null ||
          !currentProduct.getField("PROD_CODE").getString().equals(prodCode)) {
        VariantHolder products = new VariantHolder();
        products.value = new TransientRecordSet();
        VariantHolder errMsg = new VariantHolder();
        if (ProductHelper.getByNumber(prodCode,
                                      true,
                                      SpecialReceiptOrderFrame.this,
                                      products,
                                      errMsg)) {
          currentProduct = ( (RecordSet) (products.value)).getRecord(0);
          value.setString(currentProduct.getField("PROD_CODE").getString());
        }
        else {
          throw new Exception( (String) (errMsg.value));
        }
      }
      try {
        dataSet.setBigDecimal("PROD_ID",
                              currentProduct.getField("PROD_ID").getNumber());
        dataSet.setBigDecimal("PROD_CLS_ID",
                              currentProduct.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_CLS_CODE",
                          currentProduct.getField("PROD_CLS_CODE").getString());

        dataSet.setString("PROD_NAME",
                          currentProduct.getField("PROD_NAME").getString());
        dataSet.setBigDecimal("QTY_DIGIT",
                              currentProduct.getField("QTY_DIGIT").getNumber());
        dataSet.setString("SPEC_GRP_ID",
                          currentProduct.getField("SPEC_GRP_ID").getString());
        DocProductClassColumnsExtender.fillInExtendedColumnValues(
            docProductClassFormula, (StorageDataSet)dataSet, currentProduct);
        dataSet.setBigDecimal("COLOR_ID",
                              currentProduct.getField("COLOR_ID").getNumber());
        dataSet.setBigDecimal("SPEC_ID",
                              currentProduct.getField("SPEC_ID").getNumber());
        dataSet.setString("EDITION",
                              currentProduct.getField("EDITION").getString());
        // Prices are applied only when the edit is on the detail set currently shown in the detail
        // table.
        if (dataSet == detailDataSet && detailTable.getDataSet() == detailDataSet) {
          applyPrice(dataSet);
        }
      } finally {
        // Always cleared so the next product edit does its own lookup.
        currentProduct = null;
      }
    }
  }


  /**
   * Keeps the picked product in currentProduct for the product code validator.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, com.borland.dx.dataset.Column column) {
      RecordSet productSet;
      if ( (productSet = ProductSelectDialog.select(SpecialReceiptOrderFrame.this, null, false, false)) != null) {
        currentProduct = productSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(currentProduct.getField("PROD_CODE").getString());
        return value;
      }
      return null;
    }
  }


  private class DetailDataSetQtyColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {

    /**
     * Amount is recalculated after each quantity change.
     */
    public void changed(DataSet dataSet, com.borland.dx.dataset.Column column, Variant value) {
      updateAmount(column);
    }

    /**
     * The quantity is rounded half-up to the row's QTY_DIGIT. With QTY_DIGIT 2, 3.456 becomes
     * 3.46; with 0, 2.5 becomes 3.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (!value.isNull()) {
        value.setBigDecimal(value.getBigDecimal().
                            setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }


  private class DetailDataSetUnitPriceColumnChangeListener
      extends com.borland.dx.dataset.ColumnChangeAdapter {
    public void changed(DataSet dataSet, com.borland.dx.dataset.Column column,
                        Variant value) {
      updatePrice(column);
    }
  }
}
