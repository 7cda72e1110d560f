package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InvoiceFrame extends MasterDetailFrame {

  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      InvoiceFrame.class.getPackage().getName() + ".Res");

  private class ListTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // The clicked table's component name picks the dataset: invPcTable uses invPcDataSet, and
      // every other table uses detailDataSet.
      DataSet dataSet = e.getComponent().getName().equals("invPcTable") ?
          invPcDataSet : detailDataSet;
      // A double click opens the stock bill only when the row has a non-blank STB_NUM. DR_TYPE D
      // opens a GDN, and any other value opens a GRN, keyed by unit id and number.
      if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0 &&
          dataSet.getString("STB_NUM").trim().length() > 0)
        DocHelper.showByKey(
            InvoiceFrame.this,
            dataSet.getString("DR_TYPE").equals("D") ? "GDN" : "GRN",
            new Object[] {dataSet.getBigDecimal("STB_UNIT_ID"),
                             dataSet.getString("STB_NUM")});
    }
  }

  private class PerdValColumnChangListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      calcInvoiceValues(column);
    }
  }

  private class StbAdjValueColumnChangListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      calcDetailValues(column);
    }
  }

  private class StbValColumnChangListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      calcInvoiceValues(column);
    }
  }

  private class PerdDataSetSellValColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      calcInvoiceValues(column);
    }
  }

  private class PerdDataSetAdjValColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      calcDetailValues(column);
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // A new invoice gets the invoice type by default only when exactly one type is available.
      if (invTypeDataSet.rowCount() == 1) {
        dataSet.setString(
            "INV_TYPE",
            invTypeDataSet.getString(
                "INV_TYPE"));
      }
    }
  }

  private boolean typeChanging = false;
  
  private class MasterDataSetInvTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }
    /**
     * Runs before the new invoice type is stored. If the user declines to clear the detail lines,
     * the incoming value is overwritten with the current type, so the edit becomes a no-op.
     * Otherwise the type's receiver type, detail type and tax rate are copied onto the master row.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (!confirmClearDetail(DataModel.getDefault().getCaption("INV.INV_TYPE"))) {
          value.setString(dataSet.getString("INV_TYPE"));
      }
      else {        
          invoiceTypeControl.load(value.getString(), invTypeDataSet);
          // typeChanging stays true only while the derived columns are being written, and the
          // finally block resets it even when a setter throws, so other code can tell these writes
          // apart from user edits.
          typeChanging = true;
          try {
              dataSet.setString("INV_RCVR_TYPE", invoiceTypeControl.rcvrType);
              dataSet.setString("INV_DTL_TYPE", invoiceTypeControl.dtlType);
              dataSet.setBigDecimal("TAX_RATE", invoiceTypeControl.taxRate);
          } finally {
              typeChanging = false;
          }        
      }
    }
  }

  private InvoiceTypeControl invoiceTypeControl = new InvoiceTypeControl();

  private boolean ddtEnabled = false;

  private class MasterDataSetInvDtlTypeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Each detail type keeps only its own detail dataset and empties the other two: SB keeps
     * detailDataSet, PD keeps perdDataSet and PC keeps invPcDataSet. Any other value, including an
     * empty one, empties all three.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
        if(value.getString().equals("SB")){
            perdDataSet.deleteAllRows();
            invPcDataSet.deleteAllRows();
        }else if(value.getString().equals("PD")){
            detailDataSet.deleteAllRows();
            invPcDataSet.deleteAllRows();
        }else if(value.getString().equals("PC")){
            detailDataSet.deleteAllRows();
            perdDataSet.deleteAllRows();
        }else{
            perdDataSet.deleteAllRows();
            detailDataSet.deleteAllRows();
            invPcDataSet.deleteAllRows();
        }
        // The detail panel is enabled once any detail type has been set.
        ddtEnabled = true;
        showRowStatus();
    }
  }

  private Record sourceRecord = null;
  private Record shopRecord = null;

  /**
   * Checks the typed vendee number against the owner's units of kind VE. sourceRecord caches the
   * last unit found, so a lookup is only made when the number differs from the cached UNIT_NUM. A
   * number chosen from the picker has already filled the cache and skips the lookup.
   */
  private class MasterDataSetVendeeNumColumnChangeListener
      extends ColumnChangeAdapter {
    @SuppressWarnings("rawtypes")
	public void validate(DataSet dataSet, Column column,
                         Variant value) {
    	
      if (!confirmClearDetail(DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM"))) {
          value.setString(dataSet.getString("VENDEE_NUM"));
          return;
    	  }
    	
      // An empty number clears the vendee number, id and name together, so the id is never left
      // behind without its number.
      if (value.getString().toString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NAME");
      }
      else {
        if (sourceRecord
            == null
            || !sourceRecord.getField("UNIT_NUM").
            getString()
            .equals
            (value.getString())) {
          VariantHolder rcd = new VariantHolder();
          rcd.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          try {
            if (!SysUnitHelper.get(
                (BigDecimal)
                Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                value.toString(), "VE", true, InvoiceFrame.this,
                rcd, message)) {
              throw new Exception((String)message.value);
            }
            sourceRecord =
                ( (RecordSet) rcd.value).getRecord(0);
            // The value is replaced with the UNIT_NUM that the lookup returned, so the stored
            // number matches the unit's own form rather than what was typed.
            value.setString(sourceRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            // Lookup failures are raised as a DataAwareException that carries the column and
            // listTable, so the message is tied to the field that was edited.
            throw new DataAwareException(
                1004, e.getMessage(),
                column, listTable);
          }
        }
        dataSet.setBigDecimal("VENDEE_ID",
                              sourceRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("VENDEE_NAME",
                          sourceRecord.getField("UNIT_NAME").getString());
      }
    }
  }

  private class MasterDataSetVendeeNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Returning null means the picker was cancelled and the column keeps its current value.
     * Otherwise the first selected unit goes into the cache, so the validate step that follows
     * finds a match and does not look it up again.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rcds =
          SysOwnerUnitSelectDialog.select(
              InvoiceFrame.this,
              (BigDecimal)
              Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "VE", null, false, true, dataSet.isEditingNewRow() ?
              "INVOICE_ADD" : "INVOICE_MODIFY");
      if (rcds != null) {
        sourceRecord = rcds.getRecord(0);
        Variant value = new Variant(16);
        value.setString(sourceRecord.getField("UNIT_NUM").getString());
        return value;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetShopNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Looks the shop up twice. The Shop service checks the commission rules and fills in the
     * vendee from the shop's commission unit. SysUnitHelper resolves the shop unit itself and
     * fills shopRecord, which acts as a cache like sourceRecord.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void validate(DataSet dataSet, Column column,
                         Variant value) throws Exception {
      String num = value.getString();
      if (!confirmClearDetail(DataModel.getDefault().getCaption("SHOP.SHOP_NUM"))) {
          value.setString(dataSet.getString("SHOP_NUM"));
          return;
    	  }
    	
      if (num.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      }
      else {
        Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
        VariantHolder rcd = new VariantHolder();
        // Only the first of the four result sets is created here, and only element 0 is read
        // below.
        RecordSet[] rcdSets = new RecordSet[4];
        rcdSets[0] = new TransientRecordSet();
        rcd.value = rcdSets;
        VariantHolder message = new VariantHolder();
        BigDecimal ownerID = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

        try {
          if (!shop.get(new Object[] {num, ownerID}, rcd, message))
            throw new Exception((String) message.value);

          // When the receiver type is SH, the shop must be commissioned: an IS_CMS value of F
          // rejects the shop.
          if (dataSet.getString("INV_RCVR_TYPE").equals("SH") && ((RecordSet[]) rcd.value)[0].getRecord(0).getField("IS_CMS").getString().equals("F"))
            throw new Exception(bundle.getString("MSG_SHOP_MUST_BE_COMMISSIONED"));

          // VENDEE_NUM is only written when the shop has a commission unit, but VENDEE_ID is
          // always set from CMS_UNIT_ID, even when that unit is missing.
          if(((RecordSet[]) rcd.value)[0].getRecord(0).getField("CMS_UNIT_ID") != null) {
            dataSet.setString("VENDEE_NUM", 	((RecordSet[]) rcd.value)[0].getRecord(0).getField("CMS_UNIT_NUM").getString());
          }
          dataSet.setBigDecimal("VENDEE_ID", ((RecordSet[]) rcd.value)[0].getRecord(0).getField("CMS_UNIT_ID").getNumber());
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, listTable);
        }

        if (shopRecord == null || !shopRecord.getField("UNIT_NUM").getString().equals(num)) {
          rcd.value = new TransientRecordSet();
          try {
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "SH", true, InvoiceFrame.this, rcd, message))
              throw new Exception((String) message.value);

            shopRecord = ((RecordSet) rcd.value).getRecord(0);
            value.setString(shopRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column, listTable);
          }
        }
        dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").getString());
      }
    }
  }

  private class MasterDataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rcds =
          SysOwnerUnitSelectDialog.select(
              InvoiceFrame.this,
              (BigDecimal)
              Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "SH"
              , null, false, false);
      if (rcds != null) {
        shopRecord = rcds.getRecord(0);
        Variant value = new Variant(16);
        value.setString(shopRecord.getField("UNIT_NUM").getString());
        return value;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetInvRcvrTypeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Declining to clear the detail lines restores the current receiver type. Otherwise the value
     * is also written straight to the row.
     */
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
      if (!confirmClearDetail(DataModel.getDefault().getCaption("INV.INV_RCVR_TYPE")))
          value.setString(dataSet.getString("INV_RCVR_TYPE"));
      else 
          dataSet.setString("INV_RCVR_TYPE", value.getString());
    }
    
    /**
     * Only one party is kept at a time: VE clears the shop fields, and any other receiver type
     * clears the vendee fields. The fields are only cleared when a number is actually set.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (value.getString().equals("VE")) {
        if (!dataSet.isNull("SHOP_NUM")) {
          dataSet.setAssignedNull("SHOP_ID");
          dataSet.setAssignedNull("SHOP_NUM");
          dataSet.setAssignedNull("SHOP_NAME");
        }
      }
      else {
        if (!dataSet.isNull("VENDEE_NUM")) {
          dataSet.setAssignedNull("VENDEE_ID");
          dataSet.setAssignedNull("VENDEE_NUM");
          dataSet.setAssignedNull("VENDEE_NAME");
        }
      }
      showRowStatus();
    }
  }

  private class PerdNewAction
      extends AbstractAction {
    PerdNewAction() {
      super(DataModel.getDefault().getCaption(
          "NEW_LINE"),
            null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // A row is only added when the dataset is open and the worker is idle. The new row always
      // goes after the last row.
      if (perdDataSet.isOpen() && worker.isIdle()) {
        try {
          perdDataSet.last();
          perdDataSet.insertRow(false);
        }
        catch (DataSetException e1) {
          // Insert errors go to the registered DataSetException listeners, so they are shown
          // against perdTable. If no listener is registered, the exception is rethrown.
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().
                dispatch(new ExceptionEvent(perdDataSet, perdTable,
                                            e1));
          }
          else {
            throw e1;
          }
        }
      }
    }
  }

  private class PerdDeleteAction
      extends AbstractAction {
    PerdDeleteAction() {
      super(DataModel.getDefault().getCaption(
          "DELETE_LINE"),
            null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    /**
     * With more than one row selected, each selected view position is first turned into an
     * internal row id, and only then are the rows deleted by id; deleting by position would shift
     * the later positions after the first delete and remove the wrong rows. With zero or one row
     * selected, only the current row is deleted.
     */
    public void actionPerformed(ActionEvent e) {
      if (perdTable.getSelectedRowCount() > 1) {
        // Collect internal row ids first, since deleting shifts visible row positions
        int[] rowNums = perdTable.getSelectedRows();
        long[] nums = new long[rowNums.length];
        for (int i = 0; i < rowNums.length; i++) {
          perdDataSet.goToRow(rowNums[i]);
          nums[i] = perdDataSet.getInternalRow();
        }

        for (long num : nums) {
          perdDataSet.goToInternalRow(num);
          perdDataSet.deleteRow();
        }
      }
      else{
        perdDataSet.deleteRow();
      }
    }
  }

  private class PerdClearAction
      extends AbstractAction {
    PerdClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      perdDataSet.deleteAllRows();
    }
  }

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class SuspendAction
      extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class PostAction
      extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(postAction);
    }
  }

  private class UnpostAction
      extends AbstractAction {
    UnpostAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption(
          "POST_ACCOUNT")}), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(unpostAction);
    }
  }

  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class UncheckAction
      extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private RedoAction redoAction = new RedoAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private PostAction postAction = new PostAction();
  private UnpostAction unpostAction = new UnpostAction();

  private JPanel basicInfoPanel;
  private JLabel suspendedLabel;
  private JPanel ddtPanel;
  private JdbTable perdTable;
  private JPanel ddtFooterPanel;
  private JPanel buttonPanel;
  private JPanel fieldsPanelD;
  private JdbLabel dbLabel1;
  private StorageDataSet invPcDataSet;
  private StorageDataSet perdDataSet;
  private StorageDataSet invTypeDataSet;
}
