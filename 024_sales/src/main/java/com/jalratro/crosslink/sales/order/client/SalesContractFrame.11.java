package com.jalratro.crosslink.sales.order.client;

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
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

// Holds the detail-table listeners and the product, class, colour and edition
// lookup handling of the sales contract frame.
// Members used here, declared in other parts:
//   private RecordSet[][] collectContractRecords() throws Exception
//   private void sendPssEvent()
//   private void updateUnitScopes()
//   private void loadPricing(DataSet set) throws Exception
//   private void calcPriceFields(Column column)
//   private void calcAmountFields(Column column)
public class SalesContractFrame extends MasterDetailFrame {
  
  private JLabel infoLabel;
  private JdbTextField contractNoField;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox autoRefreshCheckBox;
  private JCheckBox productInputCheckBox;
  private JCheckBox pssInfoCheckBox;
  private JdbTextField codeField;
  
  private TdDataSet productDataSet;
  private ConditionTree conditionTree = new ConditionTree();
  
  private boolean bxiUnitVisible = false;
  
  private String currentKey = null;
  
  private String docClass;
  
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
       getEnv("OWNER_ID");
  
  private static ResourceBundle resources =
    ResourceBundle.getBundle(
        SalesContractFrame.class.getPackage().getName() + ".Res"
    );
  
  private class DetailAdjustPreviewActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return collectContractRecords();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook clears itself first, so it handles only this one result and is not reused by
          // a later start of the shared worker.
          worker.setHook(null);
          HashMap<String, Object> options = new HashMap<String, Object>();
          options.put("editable", detailTable.isEditable());
          options.put("bxiUnitVisible", bxiUnitVisible);
          // The RQD_CTRL value must be non-null here. Only the value "PD" puts required dates into
          // the preview and into the comparison below.
          boolean reqdDateVisible = masterDataSet.getString("RQD_CTRL").equals("PD");
          options.put("reqdDateVisible", reqdDateVisible);
          RecordSet[][] records = (RecordSet[][]) result;
          // records[0] and records[1] are the two sets built by collectContractRecords. A null or
          // empty delta leaves the detail rows untouched.
          DeltaRecordSet delta = DocAdjustedPreviewDialog.preview(
              SalesContractFrame.this.getTopLevelAncestor(),
              options, records[0], records[1]);
          if (delta != null && delta.recordCount() != 0) {
            DataRow locateRow = new DataRow(detailDataSet, "PROD_ID");
            boolean changed = false;
            // When required dates are hidden, the first entry is null and is skipped, so only
            // REMARKS is compared.
            String[] compareColumns = { reqdDateVisible ? "REQD_DATE" : null, "REMARKS" };
            for (int index = 0; index < delta.recordCount(); index++) {
              int state = delta.getState(index);
              // Side 0 applies the new record, side 1 reverses the old one.
              for (int side = 0; side < 2; side++) {
                BigDecimal qtyDelta = BigDecimal.ZERO;
                // States 1 and 2 add the new quantity. State 3 subtracts it. Only state 2 has an
                // old record to reverse.
                if (side == 0 && (state == 1 || state == 2))
                  qtyDelta = delta.getNewRecord(index).getField("QTY").getNumber();
                else if (side == 0 && state == 3)
                  qtyDelta = delta.getNewRecord(index).getField("QTY").getNumber().negate();
                else if (side == 1 && state == 2)
                  qtyDelta = delta.getOldRecord(index).getField("QTY").getNumber().negate();
                // Date and remark differences are checked only on side 0 of state 2, since only
                // that state has both an old and a new record.
                if (side == 0 && state == 2) {
                  for (String name : compareColumns) {
                    if (name != null) {
                      // The XOR marks a change when exactly one side is null. When both are null
                      // or both are set, the values themselves are compared below.
                      changed = delta.getNewRecord(index).getField(name).isNull()
                          ^ delta.getOldRecord(index).getField(name).isNull();
                      if (!changed) {
                        if (name.equals("REMARKS"))
                          changed = !delta.getNewRecord(index).getField(name).isNull()
                              && !delta.getNewRecord(index).getField(name).getString()
                                  .equals(delta.getOldRecord(index).getField(name).getString());
                        else
                          changed = !delta.getNewRecord(index).getField(name).isNull()
                              && !delta.getNewRecord(index).getField(name).getDate()
                                  .equals(delta.getOldRecord(index).getField(name).getDate());
                      }
                      if (changed)
                        break;
                    }
                  }
                }
                // Sides with no quantity change and no field change are skipped, so untouched
                // products never create or edit a row.
                if (qtyDelta.compareTo(BigDecimal.ZERO) != 0 || changed) {
                  Record record = side == 0 ? delta.getNewRecord(index) : delta.getOldRecord(index);
                  locateRow.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
                  // Rows are matched on PROD_ID alone. A product missing from the table gets a new
                  // row, seeded with its code so the code validation fills in the rest.
                  if (detailDataSet.locate(locateRow, 32))
                    detailDataSet.editRow();
                  else {
                    detailDataSet.insertRow(false);
                    detailDataSet.setString("PROD_CODE",
                        record.getField("PROD_CODE").getString());
                    // Pricing is loaded here only when the table is bound to productDataSet. The
                    // product code listener loads pricing for the other binding.
                    if (detailTable.getDataSet() == productDataSet) {
                      try {
                        loadPricing(detailDataSet);
                      } catch (Exception ex) {
                        // Pricing failures are rethrown as DataSetException so they leave this
                        // hook in the dataset's own error type.
                        throw new DataSetException(ex.getMessage());
                      }
                    }
                  }
                  // Dates and remarks come only from the new record. The old record on side 1
                  // adjusts quantity alone.
                  if (side == 0) {
                    if (reqdDateVisible) {
                      if (record.getField("REQD_DATE").isNull())
                        detailDataSet.setAssignedNull("REQD_DATE");
                      else
                        detailDataSet.setDate("REQD_DATE",
                            new Date(record.getField("REQD_DATE").getDate().getTime()));
                    }
                    detailDataSet.setString("REMARKS",
                        record.getField("REMARKS").getString());
                  }
                  detailDataSet.setBigDecimal("QTY",
                      detailDataSet.getBigDecimal("QTY").add(qtyDelta));
                  // A row whose quantity nets to zero is removed unless its dates or remarks
                  // changed, so fully reversed products drop out of the contract.
                  if (!changed && detailDataSet.getBigDecimal("QTY")
                      .compareTo(BigDecimal.ZERO) == 0)
                    detailDataSet.deleteRow();
                  else
                    detailDataSet.post();
                }
              }
            }
            // Moving to the current row again refreshes the display after the bulk edits. The
            // check avoids navigating in an empty set.
            if (detailTable.getDataSet().getRowCount() > 0)
              detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
          }
        }
      });
      worker.start();
    }
  }
  
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(pssInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateUnitScopes();
        sendPssEvent();
      }
    }
  }
  
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheckBox.isSelected());
      if (productInputPanel.isVisible())
        updateUnitScopes();
    }
  }
  
  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet recordSet;
      if (ds.isNull("PROD_CLS_ID"))
        recordSet = ProductColorSelectDialog.
            select(SalesContractFrame.this, null, false, false);
      else
        recordSet = ColorInProductSelectDialog.
            select(SalesContractFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        // The picked record is kept so the COLOR_ID validation can use it without a second lookup.
        // It is cleared there in a finally block.
        colorRecord = recordSet.getRecord(0);
        Variant v = new Variant(16);
        v.setString(colorRecord.getField("COLOR_CODE").getString());
        return v;
      }
      return null;
    }
  }
  
  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant v)
        throws RemoteException {
      // Colour lookups are skipped while a product or class validation is pending, because those
      // listeners set COLOR_ID themselves. A null colour needs no lookup.
      if (currentProdRecord != null || currentBxiRecord != null || v.isNull())
        return;
      if (colorRecord == null) {
        // A typed colour can only be resolved within a product class, so the class code is
        // required first.
        if (ds.isNull("PROD_CLS_ID"))
          throw new ColumnRequiredException(
              ds.getColumn("PROD_CLS_CODE"));
        VariantHolder recordSetHolder = new VariantHolder();
        VariantHolder errorMessageHolder = new VariantHolder();
        if (!ProductColorHelper.get(
            new Object[] {
              ds.getBigDecimal("PROD_CLS_ID"),
              v.getBigDecimal()
            },
            recordSetHolder,
            errorMessageHolder
        ))
          throw new RuntimeException((String) errorMessageHolder.value);
        colorRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
      }
      try {
        // A colour picked without a class fills in the class columns from the colour record.
        if (ds.isNull("PROD_CLS_ID")) {
          ds.setBigDecimal("PROD_CLS_ID",
              colorRecord.getField("PROD_CLS_ID").getNumber());
          ds.setString("PROD_CLS_CODE",
              colorRecord.getField("PROD_CLS_CODE").getString());
          ds.setString("PROD_NAME",
              colorRecord.getField("PROD_NAME").getString());
          ds.setString("SPEC_GRP_ID",
              colorRecord.getField("SPEC_GRP_ID").getString());
          ds.setBigDecimal("QTY_DIGIT",
              colorRecord.getField("QTY_DIGIT").getNumber());
        }
        // EDITION is overwritten only when the colour record names a single edition that differs
        // from the current one. Multi-edition colours leave it as it is.
        String edition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) || colorRecord.getField("EDITION").isNull() || colorRecord.getField("EDITION").getString().equals(ds.getString("EDITION")) ? null : colorRecord.getField("EDITION").getString();
        if (edition != null)
          ds.setString("EDITION", edition);
      } finally {
        // This is cleared even when validation throws, so a stale pick cannot apply to the next
        // typed value.
        colorRecord = null;
      }
    }
  }
  
  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant v) {
      calcPriceFields(column);
    }
  }
  
  private class DetailDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      if (ds.isNull("PROD_CLS_ID"))
        return null;
      RecordSet recordSet = EditionInProductSelectDialog.
          select(SalesContractFrame.this,
              ds.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        // The picked edition record is stored here. It is not read by the listeners in this class.
        editionRecord = recordSet.getRecord(0);
        Variant v = new Variant(16);
        v.setString(editionRecord.getField("EDITION").getString());
        return v;
      }
      return null;
    }
  }
  
  private class DetailDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant v) {
      calcPriceFields(column);
      calcAmountFields(column);
    }
  }
  
  private class DetailDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant v) {
      calcAmountFields(column);
    }
  }
  
  private Record currentProdRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record currentBxiRecord = null;
  
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      // PSS info is resent on navigation only while the auto-refresh box is unchecked.
      if (!autoRefreshCheckBox.isSelected())
        sendPssEvent();
    }
  }
  
  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant v)
        throws Exception {
      // When a product or colour pick is driving the class code, those listeners fill the class
      // columns, so this one does nothing.
      if (currentProdRecord != null || colorRecord != null)
        return;
      String productClassCode = v.getString();
      // An empty class code clears every column derived from the class, including colour and
      // edition.
      if (productClassCode.length() == 0) {
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("PROD_NAME");
        ds.setAssignedNull("SPEC_GRP_ID");
        ds.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
              docClass, (StorageDataSet) ds);
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("EDITION");
      } else {
        // A record already picked in the class dialog is used as is. A typed code is looked up
        // first, and the value is replaced with the stored code form.
        if (currentBxiRecord == null) {
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(), null
          };
          VariantHolder errorMessageHolder = new VariantHolder();
          if (!ProductClassHelper.get(productClassCode, true,
                SalesContractFrame.this, recordSetHolder, errorMessageHolder))
            throw new Exception((String) errorMessageHolder.value);
          currentBxiRecord = ((RecordSet[]) recordSetHolder.value)[0].getRecord(0);
          v.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
        }
        try {
          // Ceased production blocks entry only when the current owner is the product's
          // manufacturer.
          if (BoolStr.getBoolean(currentBxiRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(currentBxiRecord.getField("MFR_ID").getNumber()) == 0)
            throw new Exception(MessageFormat.format(resources.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {Consumer.getDefaultConsumer().getEnv("OWNER_CODE"),v.toString()}));
          String productCategoryId = masterDataSet.getString("PROD_CAT_ID");
          // The master category acts as a prefix. For example, "01" accepts a class in category
          // "0102". An empty master category accepts any class.
          if (productCategoryId.length() != 0 && !currentBxiRecord.getField("PROD_CAT_ID").getString().startsWith(productCategoryId))
            throw new Exception(MessageFormat.format(resources.getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {v.getString(),productCategoryId}));
          ds.setBigDecimal("PROD_CLS_ID",
              currentBxiRecord.getField("PROD_CLS_ID").getNumber());
          // Pricing is loaded after PROD_CLS_ID is set, since it is keyed on the new class.
          loadPricing(ds);
          ds.setString("PROD_NAME",
              currentBxiRecord.getField("PROD_NAME").getString());
          ds.setString("SPEC_GRP_ID",
              currentBxiRecord.getField("SPEC_GRP_ID").getString());
          ds.setBigDecimal("QTY_DIGIT",
              currentBxiRecord.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docClass, (StorageDataSet) ds, currentBxiRecord);
          // Colour and edition are filled only when the class has exactly one of each. Otherwise
          // the user chooses them.
          BigDecimal colorId = BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString()) || currentBxiRecord.getField("COLOR_ID").isNull() ? null : currentBxiRecord.getField("COLOR_ID").getNumber();
          String edition = BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION").getString()) || currentBxiRecord.getField("EDITION").isNull() ? null : currentBxiRecord.getField("EDITION").getString();
          if (colorId != null)
            ds.setBigDecimal("COLOR_ID", colorId);
          if (edition != null)
            ds.setString("EDITION", edition);
        } finally {
          // Cleared in finally so a failed validation does not leave a picked record to
          // short-circuit the next edit.
          currentBxiRecord = null;
        }
      }
    }
  }
  
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet recordSet = ProductClassSelectDialog.
          select(SalesContractFrame.this,
                 conditionTree, false, false);
      if (recordSet != null) {
        // Stored for the class code validation that follows, which then skips its own lookup.
        currentBxiRecord = recordSet.getRecord(0);
        Variant v = new Variant(16);
        v.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
        return v;
      }
      return null;
    }
  }
  
  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant v)
        throws Exception {
      String productCode = v.getString();
      // An empty product code clears the product and everything derived from it.
      if (productCode.length() == 0) {
        ds.setAssignedNull("PROD_ID");
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("PROD_CLS_CODE");
        ds.setAssignedNull("PROD_NAME");
        ds.setAssignedNull("SPEC_GRP_ID");
        ds.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
              docClass, (StorageDataSet) ds);
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("SPEC_ID");
        ds.setAssignedNull("EDITION");
      } else {
        // The product is fetched again when no record is pending, when the pending record is for
        // another code, or when it lacks END_OF_PDN, which the check below needs.
        if (currentProdRecord == null
        || !currentProdRecord.getField("PROD_CODE").getString().equals(productCode)
        || currentProdRecord.getField("END_OF_PDN") == null) {
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          VariantHolder errorMessageHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(productCode, true,
              SalesContractFrame.this, recordSetHolder, errorMessageHolder))
            throw new Exception((String) errorMessageHolder.value);
          currentProdRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
          v.setString(currentProdRecord.getField("PROD_CODE").getString());
        }
        try {
          // The ceased-production and category rules match those in the class code validation.
          if (BoolStr.getBoolean(currentProdRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(currentProdRecord.getField("MFR_ID").getNumber()) == 0)
            throw new Exception(MessageFormat.format(resources.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {Consumer.getDefaultConsumer().getEnv("OWNER_CODE"),v.toString()}));
          String productCategoryId = masterDataSet.getString("PROD_CAT_ID");
          if (productCategoryId.length() != 0 && !currentProdRecord.getField("PROD_CAT_ID").getString().startsWith(productCategoryId))
            throw new Exception(MessageFormat.format(resources.getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {v.getString(),productCategoryId}));
          ds.setBigDecimal("PROD_ID",
              currentProdRecord.getField("PROD_ID").getNumber());
          ds.setBigDecimal("PROD_CLS_ID",
              currentProdRecord.getField("PROD_CLS_ID").getNumber());
          ds.setString("PROD_CLS_CODE",
              currentProdRecord.getField("PROD_CLS_CODE").getString());
          ds.setString("PROD_NAME",
              currentProdRecord.getField("PROD_NAME").getString());
          ds.setBigDecimal("QTY_DIGIT",
              currentProdRecord.getField("QTY_DIGIT").getNumber());
          ds.setString("SPEC_GRP_ID",
              currentProdRecord.getField("SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docClass, (StorageDataSet) ds, currentProdRecord);
          // Unlike the class path, a product fixes colour, spec and edition outright.
          ds.setBigDecimal("COLOR_ID",
              currentProdRecord.getField("COLOR_ID").getNumber());
          ds.setBigDecimal("SPEC_ID",
              currentProdRecord.getField("SPEC_ID").getNumber());
          ds.setString("EDITION",
              currentProdRecord.getField("EDITION").getString());
          // Pricing runs here only for rows of detailDataSet while the table is bound to it. The
          // preview hook covers the productDataSet binding.
          if (ds == detailDataSet
          && detailTable.getDataSet() == detailDataSet)
            loadPricing(ds);
        } finally {
          // Cleared in finally so a later edit cannot reuse this product record.
          currentProdRecord = null;
        }
      }
    }
  }
}
