package com.jalratro.crosslink.generalaffairs.article.client;
import com.borland.dbswing.JdbTextField;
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
import com.jalratro.crosslink.pricing.types.PriceValue;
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
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ArticleReturnNoteFrame extends MasterDetailFrame {
  private JPanel C;
  private JMenuItem e;
  private ProductInputPanel Ë;
  private ProductBxiInputPanel ì;
  private JCheckBox A;
  private JPanel Ę;
  private JdbTextField Ö;
  private JdbTextField ī;
  private StorageDataSet ù;
  private TdDataSet l;

  private RedoAction b = new RedoAction();
  private UncheckAction đ = new UncheckAction();
  private SuspendAction Û = new SuspendAction();
  private ResumeAction Ó = new ResumeAction();
  private RestartReceiveAction D = new RestartReceiveAction();
  private ArnTypeControl Õ = new ArnTypeControl();

  /**
   * ĥ holds one of these names, which controls whether the department and warehouse selections are
   * filtered by permission.
   */
  private String ĥ = ""; // DEPARTMENT, WAREHOUSE, DEPARTMENT AND WAREHOUSE
  private String À;

  private Record J = null;
  private Record ġ = null;
  private Record î = null;
  private PriceValue i = null;

  // -- Listeners --

  private class MasterDataSetDeptNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean isFilter = false;

      // The selection is limited by the add or modify permission only when ĥ names departments;
      // otherwise null is passed and no permission filter applies.
      if (ĥ.equals("DEPARTMENT")
          || ĥ.equals("DEPARTMENT AND WAREHOUSE"))
        isFilter = true;

      // For master data set
      RecordSet rs = SysOwnerUnitSelectDialog.select(
          ArticleReturnNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"), "DP",
          null, false, true, isFilter
              ? (dataSet.isEditingNewRow()
                ? "ARTICLE_RETURN_NOTE_ADD"
                : "ARTICLE_RETURN_NOTE_MODIFY")
              : null);

      if (rs != null) {
        J = rs.getRecord(0);

        Variant variant = new Variant(16);

        variant.setString(J.getField("UNIT_NUM").getString());

        return variant;
      }

      return null;
    }
  }

  private class MasterDataSetDeptNumColumnChangeListener
    extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVal) {
      // An empty number clears the stored value and the dependent ID and name columns, so no old
      // department stays linked.
      if (newVal.getString().length() == 0) {
        newVal.setNull(1);

        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
      }
      else {
        // A record just chosen in the selection dialog is reused when its UNIT_NUM matches the
        // typed value; otherwise the number is looked up again, so hand-typed numbers are still
        // checked.
        if (J == null
            || !J.getField("UNIT_NUM").getString()
                .equals(newVal.getString())) {
          VariantHolder holder1 = new VariantHolder();

          holder1.value = new TransientRecordSet();

          VariantHolder holder2 = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                newVal.toString(), "DP", true, ArticleReturnNoteFrame.this,
                holder1, holder2))
              throw new Exception((String) holder2.value);

            J = ((RecordSet) holder1.value).getRecord(0);

            newVal.setString(J.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            // Lookup errors are reported against this column, with ī passed as the component tied
            // to the error.
            throw new DataAwareException(1004, e
                .getMessage(), column, ī);
          }
        }

        dataSet.setBigDecimal("DEPT_ID", J.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("DEPT_NAME", J.getField("UNIT_NAME")
            .getString());

        // The cached department record is cleared after use, so the next validation does a fresh
        // lookup unless a dialog pick has just refilled it.
        J = null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      boolean isFilter = false;

      // As for departments, the warehouse selection is limited by the add or modify permission
      // only when ĥ includes warehouses.
      if (ĥ.equals("WAREHOUSE")
          || ĥ.equals("DEPARTMENT AND WAREHOUSE"))
        isFilter = true;

      RecordSet rs = SysOwnerUnitSelectDialog.select(
          ArticleReturnNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"),
          À, "WAREH_OF_RCV_MODE", "ATRT", null, false, true,
          isFilter ? (dataSet.isEditingNewRow() ? "ARTICLE_RETURN_NOTE_ADD"
              : "ARTICLE_RETURN_NOTE_MODIFY") : null);

      if (rs != null) {
        ġ = rs.getRecord(0);

        Variant variant = new Variant(16);

        variant.setString(ġ.getField("UNIT_NUM").getString());

        return variant;
      }

      return null;
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener
    extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVal)
        throws Exception {
      // An empty warehouse number clears the warehouse ID and name, and the product panels keep
      // their earlier unit.
      if (newVal.getString().length() == 0) {
        newVal.setNull(1);

        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
      }
      else {
        if (ġ == null
            || !ġ.getField("UNIT_NUM").getString()
                .equals(newVal.getString())) {
          VariantHolder holder1 = new VariantHolder();

          holder1.value = new TransientRecordSet();

          VariantHolder holder2 = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                newVal.toString(), À, true, ArticleReturnNoteFrame.this,
                holder1, holder2))
              throw new Exception((String) holder2.value);

            ġ = ((RecordSet) holder1.value).getRecord(0);

            newVal.setString(ġ.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, Ö);
          }
        }

        try {
          dataSet.setBigDecimal("RCV_WAREH_ID", ġ.getField(
              "UNIT_ID").getNumber());
          dataSet.setString("RCV_WAREH_NAME", ġ.getField(
              "UNIT_NAME").getString());
        }
        finally {
          // Clearing in finally keeps a stale warehouse record from being reused even if writing
          // the ID or name throws.
          ġ = null;
        }

        // Both product input panels are pointed at the new receiving warehouse, so product entry
        // follows the warehouse chosen on the master row.
        Ë.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        ì.setUnitId(masterDataSet.getBigDecimal(
                                     "RCV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetArnTypeColumnChangeListener
    extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newVal) {
      // The return type is passed to Õ together with ù, and Õ's flag C then decides BXI_ENABLED;
      // that change in turn fires the BXI-enabled listener.
      Õ.A(newVal.getString(), ù);

      dataSet.setString("BXI_ENABLED", BoolStr.getString(Õ.C));
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener
    extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newVal) {
      // Switching BXI mode empties the detail set that no longer applies: turning it on clears the
      // plain detail rows, turning it off clears the BXI rows in l.
      if (BoolStr.getBoolean(newVal.getString()))
        detailDataSet.deleteAllRows();
      else
        l.deleteAllRows();

      // When BXI mode is turned on while the plain detail tab is showing, the view moves to panel
      // Ę so the user does not stay on a tab whose rows were just deleted.
      if (BoolStr.getBoolean(newVal.getString())
          && detailPane.getSelectedComponent() == detailPanel)
        detailPane.setSelectedComponent(Ę);

      showRowStatus();
    }
  }

  private class MasterDataSetEditListener
    extends EditAdapter{

    public void inserted(final DataSet dataSet) {
      // 定义本方隶属机构
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer()
          .getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));


      // With exactly one return type available it is filled in automatically; the assignment is
      // deferred with invokeLater until the insert event has finished.
      if (ù.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet.setString("ARN_TYPE", ù.getString("ARN_TYPE"));
          }
        });
      }
    }
  }
  private class DetailTdDataSetTdKeysValidateListener
    implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // A product is looked up only when both class code and spec number are set; otherwise
      // PROD_CODE is cleared, so a partial key never keeps an old product.
      if (row.getString("PROD_CLS_CODE").length() != 0
          && row.getString("SPEC_NUM").length() != 0) {
        VariantHolder holder1 = new VariantHolder();

        holder1.value = new TransientRecordSet();

        VariantHolder holder2 = new VariantHolder();

        try {
          if (!ProductHelper.getByNumber(
              new Object[] {row.getString("PROD_CLS_CODE"),
              row.getString("COLOR_CODE"),
              "#" + row.getString("SPEC_NUM"),
              row.getString("EDITION")}, false, null,
              holder1, holder2))
            throw new Exception((String) holder2.value);

          î = ((RecordSet) holder1.value).getRecord(0);

          dataSet.getDataSet().setString("PROD_CODE",
              î.getField("PROD_CODE").getString());
        }
        catch (Exception e) {
          // The product lookup failure is rethrown as a DataSetException carrying only the
          // message, so the key validation rejects the row instead of leaving a stale PROD_CODE.
          throw new DataSetException(e.getMessage());
        }
      }
      else
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
    }
  }

  // Action
private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(đ);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(Û);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(Ó);
    }
  }

  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "RESTART_ACTION"),
          new Object[] {DataModel.getDefault().getCaption("RECEIVE")}), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(D);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      M(b);
    }
  }
}
