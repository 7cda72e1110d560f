package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseApplicationFrame extends MasterDetailFrame {

  private JPanel contentPanel;

  private JdbTable bxiTable;

  private ProductInputPanel productInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JCheckBox spreadCheckBox;

  private JCheckBox productInputCheckBox;

  private JCheckBox assisInfoCheckBox;

  private TdDataSet bxiTdDataSet;

  private StorageDataSet bulkDataSet;

  private ConfirmAction confirmAction = new ConfirmAction();

  private CheckAction checkAction = new CheckAction();

  private CloseDocAction closeDocAction = new CloseDocAction();

  private Record productRecord = null;

  private Record colorRecord = null;

  private Record specRecord = null;

  private Record bxiRecord = null;

  private TdDataSet detailDataSet;

  private JLabel infoLabel;

  private JLabel hintLabel;

  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet colors;

      if (dataSet.isNull("PROD_CLS_ID")) {
        colors = ProductColorSelectDialog.select(PurchaseApplicationFrame.this,
            null, false, false);
      } else {
        colors = ColorInProductSelectDialog.select(PurchaseApplicationFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (colors != null) {
        // Selection is single-choice here, so the first record is the chosen color. It is kept for
        // the COLOR_ID validation that follows.
        colorRecord = colors.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(colorRecord.getField("COLOR_CODE").getString());

        return result;
      } else {
        // A null return leaves the cell unchanged when the dialog is cancelled.
        return null;
      }
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws RemoteException {
      // The color is checked only for manual entry. While a product record or bxi record is being
      // applied, those values are taken as already consistent.
      if (productRecord == null && bxiRecord == null) {
        if (!newValue.isNull()) {
          // colorRecord is normally set by the color picker. For a typed color, it is looked up
          // from the product class and color id, and typing a color requires a product class
          // first.
          if (colorRecord == null) {
            if (!dataSet.isNull("PROD_CLS_ID")) {
              VariantHolder vh1 = new VariantHolder();
              VariantHolder vh2 = new VariantHolder();
              if (!ProductColorHelper.get(new Object[] {
                  dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal() }, vh1, vh2)) {
                throw new RuntimeException((String) vh2.value);
              }

              colorRecord = ((RecordSet) vh1.value).getRecord(0);
            } else {
              throw new ColumnRequiredException(dataSet
                  .getColumn("PROD_CLS_CODE"));
            }
          }

          // The finally block clears colorRecord even when applying it fails, so a picked color is
          // used for at most one validation.
          try {
            if (dataSet.isNull("PROD_CLS_ID")) {
              dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
                  "PROD_CLS_ID").getNumber());
              dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
                  "PROD_CLS_CODE").getString());
              dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
                  .getString());
              dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
                  "SPEC_GRP_ID").getString());
              dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
                  "QTY_DIGIT").getNumber());
            }

            // EDITION is overwritten only when the color carries a single edition that is
            // different from the current one. Colors that are multi-edition or have no edition
            // leave it unchanged.
            String edition = BoolStr.getBoolean(colorRecord.getField(
                "MULTI_EDITION").getString())
                || colorRecord.getField("EDITION").isNull()
                || colorRecord.getField("EDITION").getString().equals(
                    dataSet.getString("EDITION")) ? null : colorRecord.getField(
                "EDITION").getString();

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            colorRecord = null;
          }
        }
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      // Events are switched off during the reset so that it does not fire listeners back into the
      // detail editing. The finally block switches them on again even if the reset fails.
      bulkDataSet.enableDataSetEvents(false);
      try {
        bulkDataSet.reset();
      } finally {
        bulkDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class DetailDataSetMkUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcAmounts(column);
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // The final price drives the price before the amounts, so the amounts use the updated price.
      recalcPrice(column);
      recalcAmounts(column);
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      recalcPrice(column);
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      // The icon is loaded only at runtime, because the resource may be unavailable in a GUI
      // designer.
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiTdDataSet.insertRow(false);

      } catch (DataSetException ex) {
        // Errors are shown through the registered exception listeners when there are any;
        // otherwise they are rethrown to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (bxiTable.getSelectedRowCount() > 1) {
        // Table positions shift as rows are deleted. Internal row ids are gathered first, and each
        // row is then deleted by its stable id.
        int[] selectedRows = bxiTable.getSelectedRows();
        long[] selectedIds = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          bxiTdDataSet.goToRow(selectedRows[i]);
          selectedIds[i] = bxiTdDataSet.getInternalRow();
        }

        for (long r : selectedIds) {
          bxiTdDataSet.goToInternalRow(r);
          bxiTdDataSet.deleteRow();
        }
      } else {
        // With one row or no selection, the current row is deleted.
        bxiTdDataSet.deleteRow();
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // Key validation for bxi rows is delegated to the detail data set's validator, so both apply
      // one rule.
      detailDataSet.getKeysValidateListener().validate(dataSet, row);
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int rowNumber, ReadWriteRow row) {
      // COLOR_CODE is display-only. A failed color lookup leaves it blank rather than aborting the
      // row load.
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {
      }

      String eignString = row.getString("EGN_STR");

      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);

      // A bulk spec line is stored under the unknown SAT id with "specId=1".
      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        // EGN_STR for a bulk line has the form "specId=1", so the part before "=" is the spec id.
        // If EGN_STR holds no "=", the whole string is parsed, and a non-numeric string throws
        // NumberFormatException out of the row load.
        BigDecimal bulkSpecId = new BigDecimal(eignString.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", bulkSpecId);
        row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(bulkSpecId)
            .getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      bulkDataSet.enableDataSetEvents(false);

      try {
        bulkDataSet.reset();
      } finally {
        bulkDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Any SAT_NUM edit first clears SAT_ID, so an empty or failed lookup never leaves the old
      // SAT attached.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");

        if (newValue.getString().length() == 0) {
          return;
        }

        // A bulk spec and a SAT are exclusive. Choosing a SAT clears the bulk spec number, and
        // that edit comes back through this listener to clear BLK_SPEC_ID.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }

        Record sat = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
            newValue.getString());

        String eignString = sat.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(eignString, dataSet, "QTY", true);

        dataSet.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eignString);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (newValue.isNull() || newValue.getString().length() == 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");

          // Only a SAT_ID of UNKNOWN_ID came from a bulk spec, so only that value is cleared along
          // with the bulk spec. A real SAT id stays as it is.
          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
            dataSet.setAssignedNull("SAT_ID");
          return;
        }

        if (specRecord == null) {
          VariantHolder vh1 = new VariantHolder();

          vh1.value = new TransientRecordSet();

          VariantHolder vh2 = new VariantHolder();

          try {
            boolean ok = ProductHelper.getByNumber(new Object[] {
                dataSet.getString("PROD_CLS_CODE"),
                dataSet.getString("COLOR_CODE"), "#" + newValue.getString(),
                dataSet.getString("EDITION") }, false, null, vh1, vh2);

            if (!ok) {
              throw new Exception((String) vh2.value);
            }
            specRecord = ((RecordSet) vh1.value).getRecord(0);
          } catch (Exception e) {
            throw new DataSetException(e.getMessage());
          }
        }

        // specRecord is either the record fetched just above or one placed there beforehand. It is
        // cleared at once so that a stale record cannot feed the next edit.
        BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();

        specRecord = null;

        dataSet.setAssignedNull("SAT_NUM");
        dataSet.setAssignedNull("BLK_SPEC_ID");

        // This builds the bulk-line form that the load listener parses back. For example, spec id
        // 42 gives "42=1", which means one unit of spec 42.
        String eignString = specId + "=1";

        SpecHelper.fillInEigenString(eignString, dataSet, "QTY", true);

        // UNKNOWN_ID marks the line as bulk. BxiTdDataSetLoadRowListener tests for exactly this
        // value.
        dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
        dataSet.setString("EGN_STR", eignString);
        dataSet.setBigDecimal("BLK_SPEC_ID", specId);
      } else if (column.getColumnName().startsWith("QTY$")
          && !dataSet.isNull("SAT_ID")
          && (newValue.getBigDecimal().compareTo(
              dataSet.getBigDecimal(column.getColumnName())) != 0 || (newValue
              .isNull()) != dataSet.isNull(column.getColumnName()))) {
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("SAT_NUM");

        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
      }
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class CloseDocAction extends AbstractAction {
    CloseDocAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(closeDocAction);
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheckBox.isSelected());

      // The unit scope is synchronized only when a panel becomes visible; hiding it needs no
      // refresh.
      if (productInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

      if (pssInfoPanel.isVisible()) {
        syncUnitScope();
        sendPssInfoEvent();
      }
    }
  }

  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      // In spread mode, navigation does not refresh the PSS info panel.
      if (!spreadCheckBox.isSelected()) {
        sendPssInfoEvent();
      }
    }
  }
}
