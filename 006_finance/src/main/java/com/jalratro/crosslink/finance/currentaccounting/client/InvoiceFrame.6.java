package com.jalratro.crosslink.finance.currentaccounting.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InvoiceFrame extends MasterDetailFrame {
  
  /*embedded class*/
  private class DataSetStbNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the stock bill picker for the current vendee. A null result, such as a cancelled
     * dialog, means no edit. The chosen record is kept so the following validation can use it.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      RecordSet supplierStbRecordSet = (RecordSet)InvoiceStockBillSelectDialog.
          select(InvoiceFrame.this, (BigDecimal)masterDataSet.getBigDecimal("VENDEE_ID"), (ConditionTree)null, false, false);
      if (null != supplierStbRecordSet) {
        stbRecord = supplierStbRecordSet.getRecord(0);
        // 16: string variant type
        Variant variant = new Variant(16);
        variant.setString(stbRecord.getField("STB_NUM").getString());
        return variant;
      }
      return null;
    }
  }
  
  private class DataSetStbUnitNumColumnChangeListener extends ColumnChangeAdapter {
    
    /**
     * A missing unit id, a blank code, or the owner's own unit all reset the row to the owner unit
     * and null the entered value, so the owner unit is never stored as an explicit choice.
     */
    public void validate(DataSet dataset, Column column, Variant value) throws
    Exception {
      String unitCode = value.getString().toString().trim();
      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
          getEnv("OWNER_ID");
      if ((dataset.isNull("STB_UNIT_ID")) ||
          (unitCode.length() == 0) ||
          (dataset.getBigDecimal("STB_UNIT_ID").compareTo(ownerId) == 0)) {
        value.setNull(1);
        dataset.setBigDecimal("STB_UNIT_ID", ownerId);
        dataset.setString("STB_UNIT_NUM", (String)Consumer.getDefaultConsumer().
                          getEnv("OWNER_CODE"));
        return;
      }
      Record unitMasterRecord = null;
      if (null == unitMasterRecord ||
          !unitMasterRecord.getField("UNIT_NUM").getString().equals(unitCode)) {
        VariantHolder unitRecordSetHolder = new VariantHolder();
        unitRecordSetHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        // An empty or unknown code makes the lookup fail, and its message becomes the validation
        // error. The first matching record is used and its canonical UNIT_NUM replaces what was
        // typed.
        if (!SysUnitHelper.get(ownerId, value.toString(), null, true,
                               InvoiceFrame.this, unitRecordSetHolder,
                               messageHolder)) {
          throw new Exception((String)messageHolder.value);
        }
        unitMasterRecord =
            ((RecordSet)unitRecordSetHolder.value).getRecord(0);
        value.setString(unitMasterRecord.getField("UNIT_NUM").getString());
      }
      dataset.setBigDecimal("STB_UNIT_ID", unitMasterRecord.getField("UNIT_ID").getNumber());
      dataset.setString("STB_UNIT_NUM", unitMasterRecord.getField("UNIT_NUM").getString());
    }
  }  
  
  private class DdtClearAction
      extends AbstractAction {
    DdtClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                 null);
      // Loading the icon is skipped at design time, when the class resource may not be reachable.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }
    /**
     * Removes every detail row at once, without asking the user to confirm.
     */
    public void actionPerformed(ActionEvent e) {
      ddtDataSet.deleteAllRows();
    }
  }
  private class DdtNewAction
      extends AbstractAction {
    DdtNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),
                 null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }
    /**
     * Does nothing while the data set is closed or the worker is busy. Moving to the last row
     * first makes the new row go at the end of the list.
     */
    public void actionPerformed(ActionEvent e) {
      if (ddtDataSet.isOpen() && worker.isIdle()) {
        try {
          ddtDataSet.last();
          ddtDataSet.insertRow(false);
        } catch (DataSetException ex) {

          // A data set error goes to the registered exception listeners when there are any, and is
          // rethrown only when none are registered.
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new
                ExceptionEvent(ddtDataSet, ddtTable, ex));
            return;
          } else
            throw ex;
        }
      }
    }
  }
  private class DdtDeleteAction
      extends AbstractAction {
    DdtDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"),
                 null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }
    /**
     * Row positions shift as rows are deleted, so every selected row is first turned into its
     * stable internal row id and only then deleted; deleting by the selected indexes directly
     * would hit the wrong rows after the first one.
     */
    public void actionPerformed(ActionEvent e) {
      if (ddtTable.getSelectedRowCount() > 1) {
        int[] selectedRows = ddtTable.getSelectedRows();
        long[] selectedInternalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          ddtDataSet.goToRow(selectedRows[i]);
          selectedInternalRows[i] = ddtDataSet.getInternalRow();
        }
        for (long iinr : selectedInternalRows) {
          ddtDataSet.goToInternalRow(iinr);
          ddtDataSet.deleteRow();
        }
      } else {
        // With one or no rows selected, this deletes the data set's current row, not necessarily
        // the highlighted table row.
        ddtDataSet.deleteRow();
      }

    }
  }
  /**
   * Holds the per-invoice-type settings read from the invoice type data set: receiver type, detail
   * type, whether each may be changed, and the tax rate.
   */
  class InvoiceTypeControl {
    String invoiceType;
    String rcvrType;
    boolean rcvrTypeAlt;
    String dtlType;
    boolean dtlTypeAlt;
    BigDecimal taxRate;
    InvoiceTypeControl() {
      super();
      reset();
    }
    void reset() {
      rcvrType = null;
      dtlType = null;
      rcvrTypeAlt = false;
      dtlTypeAlt = false;
      taxRate = null;
    }
    /**
     * Reset runs before the lookup, so an invoice type with no match in invTypeDS leaves the
     * receiver and detail types and the tax rate null and both Alt flags false.
     */
    void load(String invType, DataSet invTypeDS) {
      invoiceType = invType;
      reset();
      DataRow searchRow = new DataRow(invTypeDS, new String[] {"INV_TYPE"});
      searchRow.setString("INV_TYPE", invType);
      // 32: locate the first match
      if (invTypeDS.locate(searchRow, 32)) {
        rcvrType = invTypeDS.getString("INV_RCVR_TYPE");
        dtlType = invTypeDS.getString("INV_DTL_TYPE");
        dtlTypeAlt = BoolStr.getBoolean(invTypeDS.getString("INV_DTL_TYPE_ALT"));
        rcvrTypeAlt = BoolStr.getBoolean(invTypeDS.getString("INV_RCVR_TYPE_ALT"));
        taxRate = invTypeDS.getBigDecimal("TAX_RATE");
      }
    }
  }

  /*end: embedded class*/
  private JPanel auxPanel;
  private JLabel suspendedLabel;
  private JPanel detailPanel;
  private JdbTable ddtTable;
  private JdbTable invPcTable;
  private JPanel buttonPanel;
  private JPanel fieldsPanelD;
  private StorageDataSet ddtDataSet;
  private StorageDataSet invPcDataSet;
  private Record stbRecord = null;
  private Record prodClsRecord = null;
  private boolean allowNegativeQty = false;
  /**
   * 保存单据代码。
   */
  private String docCode;

  private class InvPcDataSetStbNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Stores the picked record in prodClsRecord. The STB_NUM validator compares against it and
     * skips the server query when the number matches.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      RecordSet prodClsRecordSet = (RecordSet)InvoiceProductClassSelectDialog.
          select(InvoiceFrame.this, (BigDecimal)masterDataSet.getBigDecimal("VENDEE_ID"), (ConditionTree)null, false, refreshWhenOpened);
      if (null != prodClsRecordSet) {
        prodClsRecord = prodClsRecordSet.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(prodClsRecord.getField("STB_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class InvPcDataSetStbNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * An empty or null number clears every value that depends on the stock bill, so the row is not
     * left pointing at an old bill.
     */
    public void validate(DataSet dataset, Column column, Variant value) throws
    Exception {
      if (value.isNull() ||
          (value.getString().toString().length() == 0)) {
        dataset.setAssignedNull("STB_UNIT_ID");
        dataset.setAssignedNull("STB_UNIT_NUM");
        dataset.setAssignedNull("STB_NUM");
        dataset.setAssignedNull("DR_TYPE");
        dataset.setAssignedNull("FSCL_DATE");
        return;
      }
      VariantHolder messageHolder = new VariantHolder();
      // The server is asked only when the cached record belongs to a different stock bill. If no
      // record matches, the entry is rejected as an unknown object.
      if (null == prodClsRecord ||
          !prodClsRecord.getField("STB_NUM").getString().equals(value.
          toString())) {
        filterTree.clear();
        filterTree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode con = null;
        con = new ConditionLeafNode("STB_NUM", 22, "=");
        con.setString(value.toString());
        filterTree.addChildLast(filterTree.getRoot(), con);
        HashMap options = new HashMap();
        options.put("filter", filterTree);
        InvoiceQuota quota = (InvoiceQuota) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(InvoiceQuota.class);
        VariantHolder prodClsRecordSetHolder = new VariantHolder();
        prodClsRecordSetHolder.value = new TransientRecordSet();
        if (!quota.listProductClassByVendee(masterDataSet.getBigDecimal("VENDEE_ID"),
                                            options,
                                            prodClsRecordSetHolder,
                                            messageHolder)) {
          throw new RemoteException((String)messageHolder
                                       .value);
        }
        if (((RecordSet)prodClsRecordSetHolder.value).recordCount() > 0) {
          prodClsRecord = ( (RecordSet) prodClsRecordSetHolder.value).getRecord(0);
        } else {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption("STB.STB_NUM"),
                          value.getString()}));
        }
      }
      dataset.setString("STB_NUM", value.getString());
      dataset.setString("PROD_CLS_CODE", prodClsRecord.getField("PROD_CLS_CODE").getString());
      // The record's date is copied into a java.sql.Date because the column expects that type.
      dataset.setDate("FSCL_DATE",
                      new Date(prodClsRecord.getField("FSCL_DATE").getDate().
                               getTime()));
    }
  }

  private class InvPcDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * The picker is limited to the row's stock bill only when one is set; with no STB_NUM it shows
     * every product class for the vendee.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      ConditionTree filterTree = new ConditionTree();
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode con = null;
      if (!dataset.isNull("STB_NUM")) {
        con = new ConditionLeafNode("STB_NUM", 22, "=");
        con.setString(dataset.getString("STB_NUM"));
        filterTree.addChildLast(filterTree.getRoot(), con);
      }
      RecordSet prodClsRecordSet = (RecordSet)InvoiceProductClassSelectDialog.
          select(InvoiceFrame.this, (BigDecimal)masterDataSet.getBigDecimal("VENDEE_ID"), filterTree, false, refreshWhenOpened);
      if (null != prodClsRecordSet) {
        prodClsRecord = prodClsRecordSet.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class InvPcDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    /**
     * An empty code clears all pricing, quantity and value columns and the document's extended
     * product class columns, so no totals are left from an earlier product class.
     */
    public void validate(DataSet dataset, Column column, Variant value) throws
    Exception {
      String prodClsCode = value.getString();
      if (prodClsCode.length() == 0) {
        dataset.setAssignedNull("PROD_CLS_ID");
        dataset.setAssignedNull("BRAND_ID");
        dataset.setAssignedNull("PROD_NAME");
        dataset.setAssignedNull("DISC_RATE");
        dataset.setAssignedNull("FNL_PRICE");
        dataset.setAssignedNull("UNIT_PRICE");
        dataset.setAssignedNull("QTY");
        dataset.setAssignedNull("ADJ_VAL");
        dataset.setAssignedNull("BILL_VAL");
        dataset.setAssignedNull("TAX");
        dataset.setAssignedNull("SELL_VAL");
        dataset.setAssignedNull("INV_VAL");
        DocProductClassColumnsExtender.clearExtendedColumnValues(docCode,(StorageDataSet)dataset);
      } else {
        VariantHolder messageHolder = new VariantHolder();
        // The cached record is reused only if both its code and its STB_NUM match the row. A
        // record picked under another stock bill would fill the row with the wrong bill's data.
        if (null == prodClsRecord ||
            !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
                prodClsCode) ||
            !prodClsRecord.getField("STB_NUM").getString().equals(dataset.getString(
                "STB_NUM"))) {
          filterTree.clear();
          filterTree.setRoot(new ConditionJointNode("AND"));
          ConditionLeafNode con = null;
          con = null;
          // The stock bill condition is added only when the row has one, so the lookup then
          // matches the code across all of the vendee's stock bills.
          if (!dataset.isNull("STB_NUM")) { // Stock bill filtered here
            con = new ConditionLeafNode("STB_NUM", 22, "=");
            con.setString(dataset.getString("STB_NUM"));
            filterTree.addChildLast(filterTree.getRoot(), con);
          }
          con = new ConditionLeafNode("PROD_CLS_CODE", 22, "=");
          con.setString(prodClsCode);
          filterTree.addChildLast(filterTree.getRoot(), con);
          HashMap options = new HashMap();
          options.put("filter", filterTree);
          InvoiceQuota quota = (InvoiceQuota) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(InvoiceQuota.class);
          VariantHolder prodClsRecordSetHolder = new VariantHolder();
          prodClsRecordSetHolder.value = new TransientRecordSet();
          if (!quota.listProductClassByVendee(masterDataSet.getBigDecimal("VENDEE_ID"),
                                             options,
                                             prodClsRecordSetHolder,
                                             messageHolder)) {
            throw new RemoteException((String)messageHolder.value);
          }
          // The first matching record is used. No match rejects the entry with the product class
          // caption and the typed code.
          if (((RecordSet)prodClsRecordSetHolder.value).recordCount() > 0) {
            prodClsRecord = ( (RecordSet) prodClsRecordSetHolder.value).
                            getRecord(
                0);
          } else {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption("PROD_CLS_CODE"),
                            value.getString()}));
          }
        }

        fillDetailRow(prodClsRecord);
      }

    }
  }

  private class InvPcDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Recalculating after every change keeps the derived row values in step with QTY.
     */
    public void changed(DataSet dataset, Column column, Variant value) {
      calcDetailValues(column);
    }

    /**
     * Null quantities pass. Negative quantities are rejected unless allowNegativeQty is set; zero
     * is always allowed.
     */
    public void validate(DataSet dataset, Column column, Variant value) throws
        Exception {
      if (!value.isNull()) {
        if (!allowNegativeQty &&
            (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {

          throw new DataSetException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[] {DataModel.getDefault().getCaption("INV_PC.QTY"), Integer.valueOf(0)}));
        }
      }
    }
  }

  private class InvPcDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Recalculating after every change keeps the derived row values in step with ADJ_VAL.
     */
    public void changed(DataSet dataset, Column column, Variant value) {
      calcDetailValues(column);
    }
  }

  private class InvPcDeleteAction
      extends AbstractAction {
    InvPcDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"),
                 null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }
    /**
     * Row positions shift as rows are deleted, so every selected row is first turned into its
     * stable internal row id and only then deleted; deleting by the selected indexes directly
     * would hit the wrong rows after the first one.
     */
    public void actionPerformed(ActionEvent e) {
      if (invPcTable.getSelectedRowCount() > 1) {
        int[] selectedRows = invPcTable.getSelectedRows();
        long[] selectedInternalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          invPcDataSet.goToRow(selectedRows[i]);
          selectedInternalRows[i] = invPcDataSet.getInternalRow();
        }
        for (long iinr : selectedInternalRows) {
          invPcDataSet.goToInternalRow(iinr);
          invPcDataSet.deleteRow();
        }
      } else {
        invPcDataSet.deleteRow();
      }

    }
  }
  private class InvPcNewAction
      extends AbstractAction {
    InvPcNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),
                 null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }
    /**
     * Does nothing while the data set is closed or the worker is busy. Moving to the last row
     * first makes the new row go at the end of the list.
     */
    public void actionPerformed(ActionEvent e) {
      if (invPcDataSet.isOpen() && worker.isIdle()) {
        try {
          invPcDataSet.last();
          invPcDataSet.insertRow(false);
        } catch (DataSetException ex) {

          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new
                ExceptionEvent(invPcDataSet, invPcTable, ex));
            return;
          } else
            throw ex;
        }
      }
    }
  }
  private class InvPcClearAction
          extends AbstractAction {
    InvPcClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                 null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }
    /**
     * Removes every product class row at once, without asking the user to confirm.
     */
    public void actionPerformed(ActionEvent e) {
      invPcDataSet.deleteAllRows();    
    }
  }
  private class DdtDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataset, Column column, Variant value) {
      calcDetailValues(column);
    }
  }
  protected class InvPcBatchAction
      extends AbstractAction {
    public InvPcBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"),
                 null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }
    /**
     * Lets the user pick several product classes and adds one detail row for each. It does nothing
     * while the worker is busy, the table's data set is closed, or the dialog returns null.
     */
    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }
      DataSet activeDataSet = invPcTable.getDataSet();
      if (activeDataSet == null) {
        activeDataSet = invPcDataSet;
      }
      if (!activeDataSet.isOpen()) {
        return;
      }
      invPcDataSet.last();
      try {
        RecordSet prodClsSet = InvoiceProductClassSelectDialog.
                               select(InvoiceFrame.this,
                                      (BigDecimal)masterDataSet.
                                      getBigDecimal("VENDEE_ID"), null, true, refreshWhenOpened);
        if (null == prodClsSet) {
          return;
        }
        // Drop an empty new row before appending the selected lines
        if (invPcDataSet.isEditingNewRow() &&
            invPcDataSet.isNull("PROD_CLS_ID")) {
          invPcDataSet.cancel();
        } else {
          invPcDataSet.post();
        }
        for (int i = 0; i < prodClsSet.recordCount(); i++) {
          // Each picked record is stored in the shared field before its row is filled, so the
          // column validators can reuse it without another remote lookup.
          prodClsRecord = prodClsSet.getRecord(i);
          invPcDataSet.insertRow(false);
          fillDetailRow(prodClsRecord);
        }
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(invPcDataSet, invPcTable, ex));
          return;
        } else
          throw ex;
      }
    }
  }
}
