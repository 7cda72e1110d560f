package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.document.client.ProductHelper;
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

public class ArticleRequisitionFrame extends MasterDetailFrame {
  private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet master, ReadWriteRow master_row) {
      // Without a class code and a spec number no product can be looked up, so the product code is
      // cleared instead of keeping a value from earlier keys.
      if (master_row.getString("PROD_CLS_CODE").length() == 0
          || master_row.getString("SPEC_NUM").length() == 0) {
        master.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }
      VariantHolder rs_holder = new VariantHolder();
      rs_holder.value = new TransientRecordSet();
      VariantHolder error_holder = new VariantHolder();
      try {
        // The spec number is passed with a leading "#" while the class, color and edition pass as
        // they are.
        if (!ProductHelper.getByNumber(new Object[] {
            master_row.getString("PROD_CLS_CODE"), master_row.getString("COLOR_CODE"),
            "#" + master_row.getString("SPEC_NUM"), master_row.getString("EDITION")},
            false, null, rs_holder, error_holder))
          throw new Exception((String)error_holder.value);
        è =
            ((RecordSet)rs_holder.value).getRecord(0);
        master.getDataSet().setString("PROD_CODE",
            è.getField("PROD_CODE").getString());
      } catch (Exception e) {
        // Any lookup failure, including a false return with its error text, surfaces as a
        // DataSetException so the detail key edit is rejected.
        throw new DataSetException(e.getMessage());
      }
    }
  }

  private class MasterDataSetArqTypeColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // The type change updates ò first, and its D flag then drives BXI_ENABLED, which in turn
      // fires the BXI listener.
      ò.A(newValue.getString(), ÿ);
      dataSet.setString("BXI_ENABLED", BoolStr.getString(ò.D));
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Turning BXI_ENABLED on empties the ordinary detail rows, and turning it off empties the
      // rows in i, so only one kind of detail is ever kept.
      if (BoolStr.getBoolean(newValue.getString()))
        detailDataSet.deleteAllRows();
      else
        i.deleteAllRows();

      // When BXI is on and the ordinary detail tab is showing, the view moves to ė so the user is
      // not left on the tab that was just emptied.
      if (BoolStr.getBoolean(newValue.getString()) &&
          detailPane.getSelectedComponent() == detailPanel)
        detailPane.setSelectedComponent(ė);
        
      showRowStatus();
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (newValue.getString().length() == 0) {
        // An empty number is stored as null and the id and name are cleared with it, so no
        // warehouse is left half set.
        newValue.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        return;
      }

      // A record left by the select dialog is reused only when its number matches the typed value;
      // otherwise the number is looked up again, so typing over a picked value cannot keep the old
      // warehouse.
      if (ă == null ||
          !ă.getField("UNIT_NUM").getString().equals(newValue.getString())) {
        VariantHolder rsHolder = new VariantHolder();
        rsHolder.value = new TransientRecordSet();
        VariantHolder errorH = new VariantHolder();

        try {
          if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
              newValue.toString(), Ĕ, true,
              ArticleRequisitionFrame.this, rsHolder, errorH))
            throw new Exception((String)errorH.value);

          ă = ((RecordSet)rsHolder.value).getRecord(0);
          newValue.setString(ă.getField("UNIT_NUM").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004,
              e.getMessage(), column, ĩ);
        }
      }

      try {
        dataSet.setBigDecimal("DELIV_WAREH_ID",
            ă.getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
            ă.getField("UNIT_NAME").getString());
      } finally {
        // The picked warehouse record is cleared even if setting the fields fails, so the next
        // typed number always triggers a fresh lookup instead of reusing a stale pick.
        ă = null;
      }

      // Both product input panels follow the chosen delivery warehouse, so product entry uses the
      // same unit as the header.
      È.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      æ.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));

    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean lockDeliverInfo = false;
      // When ġ names the warehouse, the dialog gets a lock key that depends on whether the row is
      // new or being modified; otherwise no key is passed.
      if (ġ.equals("WAREHOUSE") || ġ.equals("DEPARTMENT AND WAREHOUSE"))
        lockDeliverInfo = true;

      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(
          ArticleRequisitionFrame.this,
          (BigDecimal)dataSet.getBigDecimal("UNIT_ID"),
          Ĕ, "WAREH_OF_DELIV_MODE", "ATAP", null, false, true,
          lockDeliverInfo ? dataSet.isEditingNewRow() ?
              "ARTICLE_REQUISITION_ADD" : "ARTICLE_REQUISITION_MODIFY" : null)) != null) {
        // Kept for the validate step, which reuses it when the returned number matches and saves a
        // second lookup.
        ă = rs.getRecord(0);
        Variant newValue = new Variant(16);
        newValue.setString(ă.getField("UNIT_NUM").getString());
        return newValue;
      } else
        return null;
    }
  }

  private class MasterDataSetDeptNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
        return;
      }

      // Same reuse rule as the warehouse: the dialog's department record counts only if its number
      // equals the typed value.
      if (G == null ||
          !G.getField("UNIT_NUM").getString().equals(newValue.getString())) {
        VariantHolder rsHolder = new VariantHolder();
        rsHolder.value = new TransientRecordSet();
        VariantHolder errorH = new VariantHolder();

        try {
          if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
              newValue.toString(), "SH", true,
              ArticleRequisitionFrame.this, rsHolder, errorH))
            throw new Exception((String)errorH.value);

          G = ((RecordSet)rsHolder.value).getRecord(0);
          newValue.setString(G.getField("UNIT_NUM").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004,
              e.getMessage(), column, ħ);
        }
      }

      dataSet.setBigDecimal("DEPT_ID", G.getField("UNIT_ID").getNumber());
      dataSet.setString("DEPT_NAME", G.getField("UNIT_NAME").getString());
      // Cleared after use so a later typed number is always looked up rather than matched against
      // an old dialog pick.
      G = null;

    }
  }

  private class MasterDataSetDeptNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean lockDeliverInfo = false;
      // Lock rule for the department: only when ġ names the department.
      if (ġ.equals("DEPARTMENT") || ġ.equals("DEPARTMENT AND WAREHOUSE"))
        lockDeliverInfo = true;

      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(
          ArticleRequisitionFrame.this,
          (BigDecimal)dataSet.getBigDecimal("UNIT_ID"),
          "DP", null, false, true,
          lockDeliverInfo ? dataSet.isEditingNewRow() ?
              "ARTICLE_REQUISITION_ADD" : "ARTICLE_REQUISITION_MODIFY" : null)) != null) {
        // Kept for the department validate step to reuse, as with the warehouse.
        G = rs.getRecord(0);
        Variant newValue = new Variant(16);
        newValue.setString(G.getField("UNIT_NUM").getString());
        return newValue;
      } else
        return null;
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // set UNIT_*
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      
      // ARQ_TYPE is defaulted only when ÿ holds exactly one row; it is set later on the event
      // queue rather than inside the insert notification.
      if (ÿ.rowCount() == 1)
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // set ARQ_TYPE
          dataSet.setString("ARQ_TYPE", ÿ.getString("ARQ_TYPE"));
              }});
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(Ö);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(Ð);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(đ);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(H);
    }
  }

  private RedoAction H = new RedoAction();
  private UncheckAction đ = new UncheckAction();
  private SuspendAction Ö = new SuspendAction();
  private ResumeAction Ð = new ResumeAction();

  private ArqTypeControl ò = new ArqTypeControl();
  private Record G = null;     // To receive a department from the unit select dialog.
  private Record ă = null;     // To receive a warehouse from the unit select dialog.
  private Record è = null;

  private ProductInputPanel È;

  private ProductBxiInputPanel æ;

  private JCheckBox A;

  private TableScrollPane e;
  private JPanel ė;
  private JdbTextField ĩ;
  private JdbTextField ħ;
  private JLabel D;
  private StorageDataSet ÿ;
  private TdDataSet i;
  private String ġ = "";
  private String Ĕ;
}
