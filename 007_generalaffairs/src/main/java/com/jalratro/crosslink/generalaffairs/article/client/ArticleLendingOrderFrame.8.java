package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

// Inner listeners and actions of the frame: unit lookups for the delivery
// warehouse, receiving warehouse and department fields of the master data set,
// and the redo, uncheck, suspend and resume actions.
public class ArticleLendingOrderFrame
    extends MasterDetailFrame {
  private RedoAction I = new RedoAction();

  private UncheckAction Ė = new UncheckAction();

  private SuspendAction Û = new SuspendAction();

  private ResumeAction Ò = new ResumeAction();

  // Department record chosen in the select dialog
  private Record H = null;

  // Delivery warehouse record chosen in the select dialog
  private Record ċ = null;

  // Receiving warehouse record chosen in the select dialog
  private Record Ĩ = null;

  // Unit type of the delivery warehouse
  private String Ĝ;

  // Unit type of the receiving warehouse
  private String º;

  private JLabel i;

  private ProductInputPanel Ë;

  private ProductBxiInputPanel í;

  private JCheckBox A;

  private JPanel ğ;

  private JdbTextField Ķ;

  private JLabel e;

  private JdbTextField Ĵ;

  private StorageDataSet d;

  private TdDataSet k;

  private JdbTextField Ö;

  // Unit mode deciding when the select dialogs check the add/modify permission
  private String ĭ = "";

  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // 互斥控制
      if (BoolStr.getBoolean(variant.getString())) {
        // Turning the BXI flag on discards all ordinary detail rows, and turning it off discards
        // all rows of k, so only one kind of detail is ever kept on an order.
        detailDataSet.deleteAllRows();
      } else {
        k.deleteAllRows();
      }
      // When the flag is switched on while the ordinary detail tab is showing, the view moves to
      // panel ğ so the emptied tab is not left in front.
      if (BoolStr.getBoolean(variant.getString()) &&
          detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(ğ);
      }
      showRowStatus();
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(final DataSet dataSet, final Column column,
                         final Variant newValue) throws Exception {
      // An empty number sets the column to null and clears the dependent id and name, so no id is
      // kept for a blanked warehouse.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // A record left in ċ by the select dialog is reused only when its UNIT_NUM equals the
        // typed value; otherwise the number is looked up again, so a stale dialog pick is never
        // applied to a different number.
        if ( (ċ == null ||
              !ċ.getField("UNIT_NUM").getString().equals(
            newValue.
            getString()))) {
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder msg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newValue.toString(),
                                   Ĝ,
                                   true, ArticleLendingOrderFrame.this, rsHolder, msg)) {
              throw new Exception( (String) msg.value);
            }
            ċ = ( (RecordSet) rsHolder.value).getRecord(0);
            // The typed value is replaced by the UNIT_NUM of the record found, so the column
            // stores the number as the lookup returned it.
            newValue.setString(ċ.getField("UNIT_NUM").getString());
          }
          catch (final Exception e) {
            // Any lookup failure is rethrown as DataAwareException 1004 tied to this column and
            // field Ķ, so the edit is rejected and focus can return to that field.
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         Ķ);
          }
        }
        // ċ is cleared in finally so the next validation always starts fresh, even when writing
        // the id or name throws.
        try {
          dataSet.setBigDecimal("DELIV_WAREH_ID",
                                ċ.getField("UNIT_ID").getNumber());
          dataSet.setString("DELIV_WAREH_NAME",
                            ċ.getField("UNIT_NAME").getString());
        }
        finally {
          ċ = null;
        }
        // 更改订单后的参照商品的目标参照库；
        Ë.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        í.setUnitId(masterDataSet.
                                       getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(final DataSet dataSet, final Column column) {
      RecordSet rs = SysOwnerUnitSelectDialog.select(ArticleLendingOrderFrame.this,
          dataSet.getBigDecimal("UNIT_ID"), Ĝ,
          "WAREH_OF_DELIV_MODE", "ATLD", null, false, true, null);
      if (rs == null) {
        // A cancelled dialog returns null, which leaves the column value unchanged.
        return null;
      }
      else {
        // The chosen record is kept in ċ so that validate, which runs when the returned number is
        // assigned, can skip a second lookup.
        ċ = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(ċ.getField("UNIT_NUM").getString());
        return v;
      }
    }
  }

  private class MasterDataSetDeptNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(final DataSet dataSet, final Column column,
                         final Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
      }
      else {
        // Same reuse rule as for the delivery warehouse: H is trusted only when its UNIT_NUM
        // matches the new value.
        if ( (H == null ||
              !H.getField("UNIT_NUM").getString().equals(
            newValue.
            getString()) )) {
          final VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          final VariantHolder msg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newValue.toString(),
                                   "DP",
                                   true, ArticleLendingOrderFrame.this, rsHolder, msg)) {
              throw new Exception( (String) msg.value);
            }
            H = ( (RecordSet) rsHolder.value).getRecord(0);
            newValue.setString(H.getField("UNIT_NUM").getString());
          }
          catch (final Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         Ĵ);
          }
        }
        dataSet.setBigDecimal("DEPT_ID",
                              H.getField("UNIT_ID").getNumber());
        dataSet.setString("DEPT_NAME",
                          H.getField("UNIT_NAME").getString());
        // H is cleared only after both fields are set; if setting either throws, the old record
        // stays in H.
        H = null;
      }
    }
  }

  private class MasterDataSetDeptNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(final DataSet dataSet, final Column column) {
      // The add or modify permission is passed to the dialog only when the unit mode ĭ covers
      // departments; otherwise null is passed.
      boolean autoCreate = false;
      if (ĭ.equals("DEPARTMENT") ||
          ĭ.equals("DEPARTMENT AND WAREHOUSE")) {
        autoCreate = true;
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(ArticleLendingOrderFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          "DP",
          null, false, true,
          autoCreate ?
          (dataSet.isEditingNewRow() ?
           "ARTICLE_LENDING_ORDER_ADD" :
           "ARTICLE_LENDING_ORDER_MODIFY") : null
          );
      if (rs == null) {
        return null;
      }
      else {
        H = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(H.getField("UNIT_NUM").getString());
        return v;
      }
    }
  }

  private class MasterDataSetEditListener
      extends EditAdapter {
    /**
     * New orders take the owner unit id, code and name from the consumer environment.
     */
    public void inserted(final DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID",
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
      // With a single order type, it is filled in once the insert has finished
      if (d.rowCount() == 1) {
        // The type is set later on the event thread rather than inside the insert notification, so
        // it is written after the insert has completed.
        SwingUtilities.invokeLater(
            new Runnable() {
          public void run() {
            dataSet.setString("ALO_TYPE", d.getString("ALO_TYPE"));
          }
        }
            );
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(final DataSet dataSet, final Column column,
                         final Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");

      }
      else {
        // Ĩ is reused only when its UNIT_NUM matches the new value; otherwise the receiving
        // warehouse is looked up with unit type º.
        if ( (Ĩ == null ||
              !Ĩ.getField("UNIT_NUM").getString().equals(
            newValue.
            getString()))) {
          final VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          final VariantHolder msg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newValue.toString(),
                                   º,
                                   true, ArticleLendingOrderFrame.this, rsHolder, msg)) {
              throw new Exception( (String) msg.value);
            }
            Ĩ = ( (RecordSet) rsHolder.value).getRecord(0);
            newValue.setString(Ĩ.getField("UNIT_NUM").getString());
          }
          catch (final Exception e) {
            // Failures surface as DataAwareException 1004 on this column, tied to field Ö.
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         Ö);
          }
        }
        dataSet.setBigDecimal("RCV_WAREH_ID",
                              Ĩ.getField("UNIT_ID").getNumber());
        dataSet.setString("RCV_WAREH_NAME",
                          Ĩ.getField("UNIT_NAME").getString());
        // Ĩ is cleared after use so a later edit cannot pick up an old dialog choice.
        Ĩ = null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(final DataSet dataSet, final Column column) {
      // Only the WAREHOUSE or DEPARTMENT AND WAREHOUSE unit modes pass a permission to the
      // receiving warehouse dialog.
      boolean autoCreate = false;
      if (ĭ.equals("WAREHOUSE") ||
          ĭ.equals("DEPARTMENT AND WAREHOUSE")) {
        autoCreate = true;
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(ArticleLendingOrderFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          º,
          "WAREH_OF_RCV_MODE", "ATGB", null, false, true,
          autoCreate ?
          (dataSet.isEditingNewRow() ?
           "ARTICLE_LENDING_ORDER_ADD" :
           "ARTICLE_LENDING_ORDER_MODIFY") : null
          );
      if (rs == null) {
        return null;
      }
      else {
        Ĩ = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(Ĩ.getField("UNIT_NUM").getString());
        return v;
      }
    }
  }

  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"),
            null);
    }

    public void actionPerformed(final ActionEvent e) {
      // Each action passes its own instance to M, so M can tell the redo, resume, suspend and
      // uncheck actions apart.
      M(I);
    }
  }

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"),
            null);
    }

    public void actionPerformed(final ActionEvent e) {
      M(Ò);
    }
  }

  private class SuspendAction
      extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"),
            null);
    }

    public void actionPerformed(final ActionEvent e) {
      M(Û);
    }
  }

  private class UncheckAction
      extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"),
            null);
    }

    public void actionPerformed(final ActionEvent e) {
      M(Ė);
    }
  }
}
