package com.jalratro.crosslink.purchase.intent.client;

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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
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
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

// This file holds the inner actions, data-set listeners and item listeners of the
// PurchaseIntentFrame class that handle the purchase intent detail grid and
// its assistant and product-class input panels.
// Members used here, declared in other parts of the class:
//   private void refreshAssisInput()
//   private void refreshPssInfo()
//   private void recalcPrice(Column column)
//   private void recalcAmounts(Column column)
//   private void runAction(Action E)
//   private void fillPrices(DataSet set) throws Exception
//   private class RedoAction extends AbstractAction
public class PurchaseIntentFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            PurchaseIntentFrame.class.getPackage().getName() + ".Res");
    private JdbTable auxTable;
    private JMenuItem confirmMenuItem;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox detailCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox assisInfoCheckBox;
    private StorageDataSet bxiDataSet2;
    private TdDataSet detailTableDataSet;
    private TdDataSet bxiDataSet;
    private JPanel ordTypePanel;
    private String extenderContext;
    private Record currentProductRecord = null;
    private Record colorRecord = null;
    private Record specRecord = null;
    private Record batchRecord = null;
    private String bxiSelectFilter = null;
    private HashMap<String, Object> bxiSelectParams = null;
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), (Icon) null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                       "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
          try {
              PurchaseIntentFrame.this.bxiDataSet.insertRow(false);
          }
          catch (DataSetException ex) {
              if (DataSetException.getExceptionListeners() != null) {
                  DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(PurchaseIntentFrame.this.bxiDataSet, auxTable, ex));
              }
              else {
                  throw ex;
              }
          }
        }
    }

    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), (Icon) null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

    public void actionPerformed(ActionEvent e) {
      if (auxTable.getSelectedRowCount() > 1) {
          int[] selectedRows = auxTable.getSelectedRows();
          // Internal row ids stay fixed while rows are deleted, unlike view positions, so they are
          // collected first.
          long[] intRows = new long[selectedRows.length];
          for (int ii = 0; ii < selectedRows.length; ++ii) {
              PurchaseIntentFrame.this.bxiDataSet.goToRow(selectedRows[ii]);
              intRows[ii] = PurchaseIntentFrame.this.bxiDataSet.getInternalRow();
          }
          // Row ids are captured before any delete, because each delete shifts the view positions
          // the table reported; deleting by view index would hit the wrong rows after the first.
          for (long intRow : intRows) {
              PurchaseIntentFrame.this.bxiDataSet.goToInternalRow(intRow);
              PurchaseIntentFrame.this.bxiDataSet.deleteRow();
          }
      } else {
          PurchaseIntentFrame.this.bxiDataSet.deleteRow();
      }
    }
    }

    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue)
        throws RemoteException {
      // The color is resolved only for a direct color entry; while a product or class record is
      // being applied, those handlers set the fields themselves.
      if ((currentProductRecord == null)
          && (batchRecord == null)
          && !newValue.isNull()) {

        //  Obtain associated product record.

        if (colorRecord == null) {
          // Without a class the color cannot be looked up, so the class code column is reported as
          // required.
          if (set.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(set.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder recordSet_ = new VariantHolder();
          VariantHolder message_ = new VariantHolder();

          if (!ProductColorHelper.get(
              new Object[] {
                set.getBigDecimal("PROD_CLS_ID"),
                newValue.getBigDecimal()
              },
              recordSet_,
              message_)) {
            throw new RuntimeException((String)message_.value);
          }

          colorRecord = ((RecordSet)recordSet_.value).getRecord(0);
        }

        try {
          // A color picked without a class brings its class along, so the class fields are filled
          // from the color record.
          if (set.isNull("PROD_CLS_ID")) {
            set.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
            set.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
            set.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
            set.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
            set.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
          }

          String edition = null;

          if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
              && !colorRecord.getField("EDITION").isNull()
              && (!colorRecord.getField("EDITION").getString().equals(set.getString("EDITION")))) {
            edition = colorRecord.getField("EDITION").getString();
          }

          if (edition != null) {
            set.setString("EDITION", edition);
          }
        } finally {
          // colorRecord is always cleared, so a dialog choice is used for one validation only.
          colorRecord = null;
        }
      }
    }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
      public Variant customEdit(DataSet set, Column col) {
        RecordSet colorSet_;

        // With no class yet, any product color may be picked; otherwise only colors of that class
        // are offered.
        if (set.isNull("PROD_CLS_ID")) {
          colorSet_ = ProductColorSelectDialog.select(
              PurchaseIntentFrame.this, null, false, false);
        } else {
          colorSet_ = ColorInProductSelectDialog.select(
              PurchaseIntentFrame.this, set.getBigDecimal("PROD_CLS_ID"), false);
        }

        if (colorSet_ != null) {
          // The chosen record is kept so the color id validation can reuse it without another
          // lookup.
          colorRecord = colorSet_.getRecord(0);

          // Variant type 16 is used to carry the color code string back to the column.
          Variant newValue_ = new Variant(16);

          newValue_.setString(colorRecord.getField("COLOR_CODE").getString());

          return newValue_;
        } else {
          return null;
        }
      }
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
      public void validate(TdDataSet set, ReadWriteRow row) {
        // Key validation is delegated to the detail table's listener so both data sets apply the
        // same key rules.
        detailTableDataSet.getKeysValidateListener().validate(set, row);
      }
    }

    private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());

      if (productInputPanel.isVisible()) {
        refreshAssisInput();
      }
    }
  }

    private class DetailAssisInfoCheckItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
        pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

        if (pssInfoPanel.isVisible()) {
          // The info panel shows data for the assistant input, so that input is refreshed before
          // the info.
          refreshAssisInput();
          refreshPssInfo();
        }
      }
    }

    private class DetailDataSetNavigationListener implements NavigationListener {
      public void navigated(NavigationEvent e) {
        // Info follows the current detail row only when the detail check box is not selected.
        if (!detailCheckBox.isSelected()) {
          refreshPssInfo();
        }
      }
    }

    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
      public void validate(DataSet set, Column column, Variant newValue) {
        if (column.getColumnName().equals("SAT_NUM")) {
          // Any prior assortment id is dropped first, so clearing SAT_NUM leaves the row with no
          // assortment.
          set.setAssignedNull("SAT_ID");

          if (newValue.getString().length() == 0) {
            return;
          }
          // A set assortment replaces a single-spec entry, so the spec number shown for it is
          // cleared.
          if (!set.isNull("BLK_SPEC_ID")) {
            set.setAssignedNull("BLK_SPEC_NUM");
          }

          Record satRecord;
          String satString;
          satRecord = SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"), newValue.getString());
          satString = satRecord.getField("EGN_STR").getString();
          // The assortment's eigen string spreads its quantities across the QTY$ columns.
          SpecHelper.fillInEigenString(satString, set, "QTY", true);
          set.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
          set.setString("EGN_STR", satString);
        } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
          // Clearing the spec number removes the spec; SAT_ID is cleared only if it was the
          // UNKNOWN_ID marker that a single spec sets.
          if (newValue.isNull() || (newValue.getString().length() <= 0)) {
            set.setAssignedNull("BLK_SPEC_ID");

            if (set.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)
                == 0) {
              set.setAssignedNull("SAT_ID");
            }
            return;
          }
          // specRecord may be pre-set by a picker; otherwise the product is looked up by class,
          // color, "#"-prefixed spec number and edition.
          if (specRecord == null) {
            VariantHolder recordSet_ = new VariantHolder();
            recordSet_.value = new TransientRecordSet();

            VariantHolder message_ = new VariantHolder();

            try {
              if (!ProductHelper.getByNumber(
                  new Object[] {
                    set.getString("PROD_CLS_CODE"),
                    set.getString("COLOR_CODE"),
                    "#" + newValue.getString(),
                    set.getString("EDITION")
                  },
                  false, null,
                  recordSet_, message_)) {
                throw new Exception((String)message_.value);
              }

              specRecord = ((RecordSet)recordSet_.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }

          BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();
          // specRecord is cleared right after use so it applies to one edit only.
          specRecord = null;

          set.setAssignedNull("SAT_NUM");
          set.setAssignedNull("BLK_SPEC_ID");

          // A single spec is stored as an eigen string "<specId>=1", e.g. spec 42 gives "42=1",
          // with SAT_ID set to UNKNOWN_ID to mark it.
          String satString = specId + "=1";

          SpecHelper.fillInEigenString(satString, set, "QTY", true);
          set.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          set.setString("EGN_STR", satString);
          set.setBigDecimal("BLK_SPEC_ID", specId);
        } else if (column.getColumnName().startsWith("QTY$")
            && !set.isNull("SAT_ID")
            && ((newValue.getBigDecimal().compareTo(
                    set.getBigDecimal(column.getColumnName()))
                != 0)
                || ((newValue.isNull()) != (set.isNull(column.getColumnName()))))) {
          set.setAssignedNull("SAT_ID");
          set.setAssignedNull("SAT_NUM");

          if (!set.isNull("BLK_SPEC_ID")) {
            set.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      }
    }

    private class BxiTdDataSetStoreListener implements StoreListener {
      public void dataStored(StoreEvent e) {
        // Events are off while the second data set is reset, so listeners do not react to the
        // reset rows; they are turned back on even if reset fails.
        bxiDataSet2.enableDataSetEvents(false);

        try {
          bxiDataSet2.reset();
        } finally {
          bxiDataSet2.enableDataSetEvents(true);
        }
      }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
          public void validate(DataSet set, Column column, Variant newValue)
       throws Exception {
        // A row chosen by product or color already carries its own class fields; re-resolving the
        // code here would overwrite them, so validation stops.
        if (currentProductRecord != null || colorRecord != null) {
          return;
        }

        // An empty code clears the class and every field derived from it, including color and
        // edition.
        if (newValue.getString().length() == 0) {

          set.setAssignedNull("PROD_CLS_ID");
          set.setAssignedNull("PROD_NAME");
          set.setAssignedNull("SPEC_GRP_ID");
          set.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(extenderContext, (StorageDataSet)set);

          set.setAssignedNull("COLOR_ID");
          set.setAssignedNull("EDITION");

          return;
        }

        // batchRecord is set when a picker has already supplied the class record; only a typed
        // code needs the server lookup.
        if (batchRecord == null) {
          VariantHolder recordSet_ = new VariantHolder();
          RecordSet[] recordSets_ = new RecordSet[2];
          recordSets_[0] = new TransientRecordSet();
          recordSet_.value = recordSets_;

          VariantHolder message_ = new VariantHolder();

          if (!ProductClassHelper.getEr(
              bxiSelectFilter, bxiSelectParams, newValue.getString(), true, PurchaseIntentFrame.this,
              recordSet_, message_)) {
            throw new Exception((String)message_.value);
          }

          batchRecord = ((RecordSet[])recordSet_.value)[0].getRecord(0);

          // The entered value is replaced with the code from the record, so a partial or
          // differently formatted entry is stored in its canonical form.
          newValue.setString(batchRecord.getField("PROD_CLS_CODE").getString());
        }

        try {
          String prodCatId_ = masterDataSet.getString("PROD_CAT_ID");

          // An empty category on the master accepts any class. Otherwise the class category must
          // start with it, so a parent category also admits its child categories.
          if ( (prodCatId_.length() != 0)
              && (!batchRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatId_))) {
            throw new Exception(
                (MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                    newValue.getString(), prodCatId_)));
          }

          set.setBigDecimal("PROD_CLS_ID", batchRecord.getField("PROD_CLS_ID").getNumber());
          // fillPrices runs after PROD_CLS_ID is set, since prices are looked up for the class
          // just assigned.
          fillPrices(set);
          set.setString("PROD_NAME", batchRecord.getField("PROD_NAME").getString());
          set.setString("SPEC_GRP_ID", batchRecord.getField("SPEC_GRP_ID").getString());
          set.setBigDecimal("QTY_DIGIT", batchRecord.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(extenderContext, (StorageDataSet)set, batchRecord);

          // A color or edition is filled in only when the class has exactly one; for multi-color
          // or multi-edition classes the user's current choice is kept.
          BigDecimal colorId_ =
              !BoolStr.getBoolean(batchRecord.getField("MULTI_COLOR").getString())
              && !batchRecord.getField("COLOR_ID").isNull() ?
              batchRecord.getField("COLOR_ID").getNumber():
              null;
          String edition_ =
              !BoolStr.getBoolean(batchRecord.getField("MULTI_EDITION").getString())
              && !batchRecord.getField("EDITION").isNull() ?
              batchRecord.getField("EDITION").getString():
              null;

          if (colorId_ != null) {
            set.setBigDecimal("COLOR_ID", colorId_);
          }

          if (edition_ != null) {
            set.setString("EDITION", edition_);
          }
        }
        finally {
          // batchRecord is cleared even when validation throws, so a stale picker record never
          // applies to the next edit.
          batchRecord = null;
        }
      }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int arg0, ReadWriteRow row) {
      try {
        // A color that cannot be resolved leaves COLOR_CODE unset rather than failing the row
        // load.
        row.setString("COLOR_CODE", ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
      }

      // The eigen string is kept so a single-spec row can recover its spec id from the part before
      // "=".
      String satString = row.getString("EGN_STR");

      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
                                   true);

      // UNKNOWN_ID marks a single-spec row, written as "<specId>=1"; other rows have no block
      // spec.
      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal blkSpecId = new BigDecimal(satString.split("=")[0]);

        row.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        row.setString("BLK_SPEC_NUM",
                      (SpecHelper.getBySpecId(blkSpecId)).getField("SPEC_NUM").
                      getString());
      }
      else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally {
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

    private class ConfirmAction extends AbstractAction {
      ConfirmAction() {
        super(DataModel.getDefault().getCaption("CONFIRM"), (Icon)null);
      }

      public void actionPerformed(ActionEvent e) {
        // The action passes itself to runAction, which performs the confirmation.
        runAction(confirmAction);
      }
    }

    private class CheckAction extends AbstractAction {
       CheckAction() {
         super(DataModel.getDefault().getCaption("CHECK"), (Icon)null);
       }

       public void actionPerformed(ActionEvent e) {
         runAction(checkAction);
       }
     }

    private class DetailDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {
          public void changed(DataSet set, Column column, Variant oldValue) {
              recalcAmounts(column);
            }
          }

        private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
          public void changed(DataSet set, Column column, Variant oldValue) {
            // A final price change recomputes dependent prices before the amounts, so amounts use
            // the updated prices.
            recalcPrice(column);
            recalcAmounts(column);
          }
        }

        private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet set, Column column, Variant oldValue) {
          //  ---  Recalculation of price columns.

          recalcPrice(column);
        }
          }
}
