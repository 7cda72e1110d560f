/*
 * A form for editing the products each unit handles: it binds one editable dataset to unit,
 * product class and vendor fields, with lookup lists for brand and sales mode. jbInit builds the
 * columns and their listeners. prepareData fetches the brand and sales-mode record sets, and
 * prepared loads them into the lookup datasets behind the pick lists. For product class code and
 * vendor number, the customEdit picker stores the chosen record in a field, and validate reuses
 * that record if the code still matches; otherwise validate asks the server. checkPrivileges sets
 * the view, add, modify and delete flags.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.intf.UnitProductClass;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

public class UnitProductClassFrame extends SingleDataSetFrame {

  /**
   * The vendor record last chosen in the dialog or fetched by validate; it is cleared once its id
   * and name are copied into the row.
   */
  private Record venderRecord = null;

  /**
   * The product class record last chosen or fetched; it is never reset here, so re-entering the
   * same code skips the server lookup.
   */
  private Record prodClsRecord = null;

  /**
   * The key passed to DocProductClassColumnsExtender when extra product-class columns are cleared.
   */
  private String extendedColumnsKey;

  /**
   * Exceptions from jbInit are only printed, so the frame still packs with whatever columns were
   * built.
   */
  public UnitProductClassFrame() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private void jbInit() throws Exception {
    // Both lookup datasets must exist before the pick lists below refer to them; they stay empty
    // until prepared fills them.
    brandDataSet = new StorageDataSet();
    salesModeDataSet = new StorageDataSet();

    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("UNIT_PROD_CLS.PROD_CLS_ID");

    Column prodClsCodeColumn = new Column();
    // Custom editing opens a selection dialog, and the change listener checks codes that are typed
    // in directly.
    prodClsCodeColumn.setCustomEditable(true);
    prodClsCodeColumn
        .addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
    prodClsCodeColumn
        .addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column salesModeColumn = new Column();
    salesModeColumn.setVisible(0);
    salesModeColumn.setModel("UNIT_PROD_CLS.SALES_MODE");

    Column salesModeDescColumn = new Column();
    // The pick list matches the row's SALES_MODE against CODE in salesModeDataSet and shows its
    // DESCRIPTION; choosing an entry copies CODE back into SALES_MODE.
    salesModeDescColumn.setPickList(new PickListDescriptor(salesModeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SALES_MODE" }, "DESCRIPTION", true));
    salesModeDescColumn.setModel("SYS_CODE_DESC.SALES_MODE_DESC");

    Column rcmdLvlColumn = new Column();
    rcmdLvlColumn.setModel("UNIT_PROD_CLS.RCMD_LVL");
    
    Column rtUnitPriceColumn = new Column();
    rtUnitPriceColumn.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");
    
    Column wsUnitPriceColumn = new Column();
    wsUnitPriceColumn.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");
    
    Column wsTaxRateColumn = new Column();
    wsTaxRateColumn.setModel("UNIT_PROD_CLS.WS_TAX_RATE");
    
    Column puUnitPriceColumn = new Column();
    puUnitPriceColumn.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");
    
    Column puTaxRateColumn = new Column();
    puTaxRateColumn.setModel("UNIT_PROD_CLS.PU_TAX_RATE");
    
    Column venderIdColumn = new Column();
    venderIdColumn.setVisible(0);
    venderIdColumn.setModel("VENDER.VENDER_ID");

    Column venderNumColumn = new Column();
    venderNumColumn.setCustomEditable(true);
    venderNumColumn
        .addColumnCustomEditListener(new DataSetVenderNumColumnCustomEditListener());
    venderNumColumn
        .addColumnChangeListener(new DataSetVenderNumColumnChangeListener());
    venderNumColumn.setModel("VENDER.VENDER_NUM");

    Column venderNameColumn = new Column();
    venderNameColumn.setEditable(false);
    venderNameColumn.setModel("VENDER.VENDER_NAME");

    Column prodNameColumn = new Column();
    prodNameColumn.setEditable(false);
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");
    
    Column prodCatIdColumn = new Column();
    prodCatIdColumn.setEditable(false);
    prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");
    
    Column prodCatNameColumn = new Column();
    prodCatNameColumn.setEditable(false);
    prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
    
    Column brandIdColumn = new Column();
    brandIdColumn.setVisible(0);
    brandIdColumn.setModel("PROD_CLS.BRAND_ID");

    Column brandNameColumn = new Column();
    brandNameColumn.setEditable(false);
    // The column is read-only, so the pick list only shows the brand name found by the row's
    // BRAND_ID.
    brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
        new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
        new String[] { "BRAND_ID" }, "BRAND_NAME", true));
    brandNameColumn.setModel("BRAND.BRAND_NAME");

    dataSet.setColumns(new Column[] { prodClsIdColumn,
        prodClsCodeColumn, prodNameColumn, prodCatIdColumn, prodCatNameColumn, brandIdColumn, brandNameColumn, salesModeColumn,
        salesModeDescColumn, rcmdLvlColumn, rtUnitPriceColumn, wsUnitPriceColumn, wsTaxRateColumn, puUnitPriceColumn, puTaxRateColumn,
        venderIdColumn, venderNumColumn, venderNameColumn });

    // The dataset is opened only after every column is set, so the listeners are in place before
    // any row is edited.
    dataSet.open();

    mainPane.setResizeWeight(1.0);

    // The size is measured in row heights: with 20-pixel rows the list asks for 700 by 300 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
        listTable.getRowHeight() * 15));

    setTitle(DataModel.getDefault().getCaption("UNIT_PROD_CLS"));
  }

  private class DataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the product class selector, keeps the first chosen record for validate and returns its
     * code as a string; it returns null if nothing is chosen.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result;
      RecordSet recordSet;
      if ((recordSet = ProductClassSelectDialog.select(
          UnitProductClassFrame.this, null, false, false)) != null) {
        prodClsRecord = recordSet.getRecord(0);
        result = new Variant(Variant.STRING);
        result.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
      } else
        result = null;

      return result;
    }
  }

  private class DataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Rejects the edit by throwing if the lookup fails; otherwise it fills PROD_CLS_ID and
     * PROD_NAME from the matched record.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodClsCode = newValue.getString();

      // A blank code clears the product class id, the name and any extended columns.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        DocProductClassColumnsExtender
            .clearExtendedColumnValues(extendedColumnsKey, (StorageDataSet) dataSet);
        // EDITION is not among the columns set in jbInit, so it is cleared only when the extender
        // has added it under extendedColumnsKey.
        if (dataSet.hasColumn("EDITION") != null)
          dataSet.setAssignedNull("EDITION");
      } else {
        VariantHolder errMsgHolder = new VariantHolder();
        // The server is asked only when no record is held or the held record has a different code.
        // For example, after picking "A01" in the dialog, validate sees "A01" and skips the
        // lookup.
        if (prodClsRecord == null
            || !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
                prodClsCode)) {
          VariantHolder recordSetsHolder = new VariantHolder();
          recordSetsHolder.value = new TransientRecordSet[2];
          ((TransientRecordSet[]) recordSetsHolder.value)[0] = new TransientRecordSet();
          // On failure the helper's error message becomes the exception text, which turns down the
          // new value.
          if (!ProductClassHelper.get(prodClsCode, true,
              UnitProductClassFrame.this, recordSetsHolder, errMsgHolder))
            throw new Exception((String) errMsgHolder.value);
          prodClsRecord = ((RecordSet[]) recordSetsHolder.value)[0]
              .getRecord(0);
          // The value is replaced with the code stored on the record, so the row holds that exact
          // form.
          newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
              .getString());
        }
        dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField("PROD_CLS_ID").getNumber());
        dataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME").getString());
      }
    }
  }

  private class DataSetVenderNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Fills VENDER_ID and VENDER_NAME from the vendor unit whose number matches, or clears them if
     * the input is blank.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      if (newValue.getString().toString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("VENDER_ID");
        dataSet.setAssignedNull("VENDER_NAME");
      } else {
        // As with product class, the server lookup is skipped only when the record held from the
        // dialog has the same UNIT_NUM.
        if (venderRecord == null
            || !venderRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          VariantHolder errMsgHolder = new VariantHolder();
          // The search covers only the current owner, taken from the consumer environment, and
          // units of type "VD".
          if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID"), newValue.toString(),
              "VD", true, UnitProductClassFrame.this,
              recordSetHolder, errMsgHolder))
            throw new Exception((String) errMsgHolder.value);
          venderRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
          newValue.setString(venderRecord.getField("UNIT_NUM").getString());
        }

        dataSet.setBigDecimal("VENDER_ID", venderRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("VENDER_NAME", venderRecord.getField("UNIT_NAME")
            .getString());
        // Clearing the record makes the next edit do a fresh lookup, unless the dialog is used
        // again.
        venderRecord = null;
      }
    }
  }

  private class DataSetVenderNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Offers only "VD" units of the current owner through "VENDER_VIEW"; the chosen record is kept
     * for validate.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result;
      RecordSet recordSet;
      if ((recordSet = SysOwnerUnitSelectDialog.select(
          UnitProductClassFrame.this, (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"),
          "VD", null, false, false, "VENDER_VIEW")) != null) {
        venderRecord = recordSet.getRecord(0);
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("UNIT_NUM")
            .getString());
      } else
        result = null;

      return result;
    }
  }

  private StorageDataSet brandDataSet;

  private StorageDataSet salesModeDataSet;

  /**
   * Sets the entity class and its composite key of UNIT_ID and PROD_CLS_ID, then fetches the
   * lookup data. Index 0 holds the brands and index 1 the sales modes, which is the order prepared
   * expects.
   */
  protected Object prepareData() throws Exception {
    entityClass = UnitProductClass.class;
    keyColumns = new String[] { "UNIT_ID", "PROD_CLS_ID" };

    RecordSet[] recordSets = new RecordSet[2];

    recordSets[0] = BrandHelper.getRecordSet();

    recordSets[1] = SysCodeHelper.getRecordSet("SALES_MODE");

    return recordSets;
  }

  /**
   * Expects the array from prepareData and loads each record set into its lookup dataset in the
   * same index order.
   */
  protected void prepared(Object data) {
    RecordSet[] recordSets = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(brandDataSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(salesModeDataSet, recordSets[1]);
  }

  /**
   * Each flag comes from its own permission check; one shared holder receives the error messages,
   * and they are not read here.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder errMsgHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "UNIT_PRODUCT_CLASS_VIEW",
        Global.UNKNOWN_ID, errMsgHolder);

    canInsert = SysUserPaHelper.validate(null, "UNIT_PRODUCT_CLASS_ADD",
        Global.UNKNOWN_ID, errMsgHolder);

    canModify = SysUserPaHelper.validate(null, "UNIT_PRODUCT_CLASS_MODIFY",
        Global.UNKNOWN_ID, errMsgHolder);

    canDelete = SysUserPaHelper.validate(null, "UNIT_PRODUCT_CLASS_DELETE",
        Global.UNKNOWN_ID, errMsgHolder);
  }
}
