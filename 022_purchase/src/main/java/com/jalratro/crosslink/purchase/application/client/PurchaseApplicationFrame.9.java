package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PurchaseApplicationFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(PurchaseApplicationFrame.class.getPackage().getName()
          + ".Res");

  private JPanel contentPanel;

  private JPanel bxiPanel;

  private PssInfoPanel pssInfoPanel;

  private JdbTextField delivWarehNumField;

  private JCheckBox spreadCheckBox;

  private JdbTextField venderNumField;

  private TdDataSet spreadDetailTdDataSet;

  private TdDataSet bxiTdDataSet;

  private boolean allowNegativeQty = false;

  private ConditionTree conditionTree = new ConditionTree();

  private String deliverableWarehouseTypes;

  private String docClass;

  private Record productRecord = null;

  private Record colorRecord = null;

  private Record bxiRecord = null;

  private Record delivWarehRecord = null;

  /**
   * Fills the row from the product class chosen or typed into PROD_CLS_CODE. It does nothing while
   * a product or color record is pending, because the product-code listener then sets
   * PROD_CLS_CODE itself and the class must not be looked up again.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // A pending productRecord or colorRecord means this change comes from a fuller selection
      // that already supplies the class fields.
      if (PurchaseApplicationFrame.this.productRecord != null
          || PurchaseApplicationFrame.this.colorRecord != null) {
        return;
      }

      String str = value.getString();

      // An empty code clears every column derived from the class, so no stale class data stays on
      // the row.
      if (str.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            PurchaseApplicationFrame.this.docClass, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // bxiRecord is set only when the value came from the selection dialog. A typed code has to
        // be looked up here first.
        if (PurchaseApplicationFrame.this.bxiRecord == null) {
          VariantHolder resultSets = new VariantHolder();

          // The helper expects a preallocated slot for the first result set. Only index 0 is read
          // below.
          resultSets.value = new TransientRecordSet[2];
          ((TransientRecordSet[]) resultSets.value)[0] = new TransientRecordSet();

          VariantHolder error = new VariantHolder();

          if (!ProductClassHelper.get(str, true,
              PurchaseApplicationFrame.this, resultSets, error)) {
            throw new Exception((String) error.value);
          }

          PurchaseApplicationFrame.this.bxiRecord = (((RecordSet[]) resultSets.value)[0])
              .getRecord(0);
          // Replaces the typed text with the code as stored, so the column always holds the
          // canonical code.
          value.setString(PurchaseApplicationFrame.this.bxiRecord
              .getField("PROD_CLS_CODE").getString());
        }

        // The finally block clears bxiRecord even when a check fails, so a later typed code never
        // reuses an old dialog choice.
        try {
          String prodCatId = PurchaseApplicationFrame.this.masterDataSet
              .getString("PROD_CAT_ID");

          // The master category works as a prefix filter. For example, master "01" accepts class
          // category "0103" and rejects "02". An empty master category accepts any class.
          if (prodCatId.length() != 0
              && !PurchaseApplicationFrame.this.bxiRecord
                  .getField("PROD_CAT_ID").getString().startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(
                PurchaseApplicationFrame.resourceBundle
                    .getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {
                    value.getString(), prodCatId }));
          }

          dataSet.setBigDecimal("PROD_CLS_ID",
              PurchaseApplicationFrame.this.bxiRecord.getField("PROD_CLS_ID")
                  .getNumber());
          fillPrices(dataSet);
          dataSet.setString("PROD_NAME",
              PurchaseApplicationFrame.this.bxiRecord.getField("PROD_NAME")
                  .getString());
          dataSet.setString("SPEC_GRP_ID",
              PurchaseApplicationFrame.this.bxiRecord.getField("SPEC_GRP_ID")
                  .getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              PurchaseApplicationFrame.this.bxiRecord.getField("QTY_DIGIT")
                  .getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              PurchaseApplicationFrame.this.docClass,
              (StorageDataSet) dataSet,
              PurchaseApplicationFrame.this.bxiRecord);

          // Color and edition are prefilled only when the class has a single fixed value for them.
          // A multi-color or multi-edition class leaves the current values alone.
          BigDecimal colorId = !BoolStr
              .getBoolean(PurchaseApplicationFrame.this.bxiRecord.getField(
                  "MULTI_COLOR").getString())
              && !PurchaseApplicationFrame.this.bxiRecord.getField("COLOR_ID")
                  .isNull() ? PurchaseApplicationFrame.this.bxiRecord.getField(
              "COLOR_ID").getNumber()
              : null;
          String edition = !BoolStr.getBoolean(PurchaseApplicationFrame.this.bxiRecord
              .getField("MULTI_EDITION").getString())
              && !PurchaseApplicationFrame.this.bxiRecord.getField("EDITION")
                  .isNull() ? PurchaseApplicationFrame.this.bxiRecord
              .getField("EDITION").getString() : null;

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          PurchaseApplicationFrame.this.bxiRecord = null;
        }
      }
    }
  }

  /**
   * Opens the class picker and passes the chosen record to validate through bxiRecord. Returning
   * null leaves the column unchanged.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet bxiSelected = null;

      bxiSelected = ProductClassSelectDialog.select(
          PurchaseApplicationFrame.this,
          PurchaseApplicationFrame.this.conditionTree, false, false);

      if (bxiSelected != null) {
        PurchaseApplicationFrame.this.bxiRecord = bxiSelected.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(PurchaseApplicationFrame.this.bxiRecord.getField(
            "PROD_CLS_CODE").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Fills the row from the product typed into or chosen for PROD_CODE. That includes class, color,
   * spec and edition, which the class listener alone cannot supply.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String str = value.getString();

      // An empty code clears every product-derived column, including SPEC_ID, which the class
      // listener does not touch.
      if (str.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            PurchaseApplicationFrame.this.docClass, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // A pending record is reused only if its code matches the entered text. Otherwise the
        // product is fetched again.
        if (PurchaseApplicationFrame.this.productRecord == null
            || !PurchaseApplicationFrame.this.productRecord.getField(
                "PROD_CODE").getString().equals(str)) {
          VariantHolder resultSet = new VariantHolder();

          resultSet.value = new TransientRecordSet();

          VariantHolder error = new VariantHolder();

          if (!ProductHelper.getByNumber(str, true,
              PurchaseApplicationFrame.this, resultSet, error)) {
            throw new Exception((String) error.value);
          }

          PurchaseApplicationFrame.this.productRecord = ((RecordSet) resultSet.value)
              .getRecord(0);
          value.setString(PurchaseApplicationFrame.this.productRecord
              .getField("PROD_CODE").getString());
        }

        // productRecord stays set while PROD_CLS_CODE is written below, so the class listener
        // skips its own lookup. The finally block then clears it, even on failure.
        try {
          String prodCatId = PurchaseApplicationFrame.this.masterDataSet
              .getString("PROD_CAT_ID");

          if (prodCatId.length() != 0
              && !PurchaseApplicationFrame.this.productRecord.getField(
                  "PROD_CAT_ID").getString().startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(
                PurchaseApplicationFrame.resourceBundle
                    .getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {
                    value.getString(), prodCatId }));
          }

          dataSet.setBigDecimal("PROD_ID",
              PurchaseApplicationFrame.this.productRecord.getField("PROD_ID")
                  .getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
              PurchaseApplicationFrame.this.productRecord.getField(
                  "PROD_CLS_ID").getNumber());
          dataSet.setString(
              "PROD_CLS_CODE",
              PurchaseApplicationFrame.this.productRecord
                  .getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
              PurchaseApplicationFrame.this.productRecord.getField("PROD_NAME")
                  .getString());
          dataSet
              .setBigDecimal(
                  "QTY_DIGIT",
                  PurchaseApplicationFrame.this.productRecord.getField(
                      "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
              PurchaseApplicationFrame.this.productRecord.getField(
                  "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              PurchaseApplicationFrame.this.docClass,
              (StorageDataSet) dataSet,
              PurchaseApplicationFrame.this.productRecord);
          dataSet.setBigDecimal("COLOR_ID",
              PurchaseApplicationFrame.this.productRecord.getField("COLOR_ID")
                  .getNumber());
          dataSet.setBigDecimal("SPEC_ID",
              PurchaseApplicationFrame.this.productRecord.getField("SPEC_ID")
                  .getNumber());
          dataSet.setString("EDITION",
              PurchaseApplicationFrame.this.productRecord.getField("EDITION")
                  .getString());

          // Prices are filled only when the table shows the plain detail set. In spread view the
          // table is bound to the TdDataSet instead, and prices are not filled from here.
          if (dataSet == PurchaseApplicationFrame.this.detailDataSet
              && PurchaseApplicationFrame.this.detailTable.getDataSet() == PurchaseApplicationFrame.this.detailDataSet) {
            fillPrices(dataSet);
          }
        } finally {
          PurchaseApplicationFrame.this.productRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet productSelected = null;

      productSelected = ProductSelectDialog.select(
          PurchaseApplicationFrame.this,
          PurchaseApplicationFrame.this.conditionTree, false, false);

      if (productSelected != null) {
        PurchaseApplicationFrame.this.productRecord = productSelected
            .getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(PurchaseApplicationFrame.this.productRecord.getField(
            "PROD_CODE").getString());

        return value;
      }

      return null;
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalcAmounts(column);
    }

    /**
     * Rounds the quantity to the row's QTY_DIGIT scale before range checking. For example, 2.345
     * with QTY_DIGIT 2 becomes 2.35, and with 0 it becomes 2.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (!value.isNull()) {
        value.setBigDecimal(value.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));

        BigDecimal qty = value.getBigDecimal();

        // Zero always passes. Negative values pass only when allowNegativeQty is true.
        if (!PurchaseApplicationFrame.this.allowNegativeQty
            && qty.compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault()
              .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new Object[] { DataModel.getDefault().getCaption("PSX_DTL.QTY"),
                  Integer.valueOf(0) }));
        }
      }
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      recalcPrice(column);
    }
  }

  /**
   * Switches the detail table between the plain row view and the spread view. The pending edit is
   * posted first, so no unposted row is carried across the switch.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // If posting fails, the checkbox is set back so it matches the view that is still shown.
        // The error then goes to the registered exception listeners, or is rethrown if there are
        // none.
        PurchaseApplicationFrame.this.detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        PurchaseApplicationFrame.this.spreadCheckBox
            .setSelected(!PurchaseApplicationFrame.this.spreadCheckBox
                .isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(PurchaseApplicationFrame.this.detailDataSet,
                  PurchaseApplicationFrame.this.detailTable, ex));
        } else {
          throw ex;
        }

        return;
      }

      // Binding the spread set and registering it in detailTdDataSets go together, and unbinding
      // undoes both. A mismatch would leave the map pointing at a view that is not on screen.
      if (PurchaseApplicationFrame.this.spreadCheckBox.isSelected()) {
        PurchaseApplicationFrame.this.spreadDetailTdDataSet
            .setDataSet(PurchaseApplicationFrame.this.detailDataSet);
        PurchaseApplicationFrame.this.detailTable.setDataSet(PurchaseApplicationFrame.this.spreadDetailTdDataSet);
        PurchaseApplicationFrame.this.detailTdDataSets.put(
            PurchaseApplicationFrame.this.detailDataSet, PurchaseApplicationFrame.this.spreadDetailTdDataSet);
      } else {
        PurchaseApplicationFrame.this.spreadDetailTdDataSet.setDataSet(null);
        PurchaseApplicationFrame.this.detailTable.setDataSet(PurchaseApplicationFrame.this.detailDataSet);
        PurchaseApplicationFrame.this.detailTdDataSets
            .remove(PurchaseApplicationFrame.this.detailDataSet);
      }

      PurchaseApplicationFrame.this.pssInfoPanel
          .setDetailVisible(PurchaseApplicationFrame.this.spreadCheckBox.isSelected());
      // Moving to the current row again fires navigation on the newly bound set, so the status
      // displays and the info panel refresh.
      PurchaseApplicationFrame.this.detailTable.getDataSet()
          .goToRow(PurchaseApplicationFrame.this.detailTable.getDataSet().getRow());
      PurchaseApplicationFrame.this.showRowStatus();
      PurchaseApplicationFrame.this.showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent e) {
      // Info-panel events are sent only in spread view, the only time the panel's detail part is
      // shown.
      if (PurchaseApplicationFrame.this.spreadCheckBox.isSelected()) {
        PurchaseApplicationFrame.this.sendPssInfoEvent();
      }
    }
  }

  /**
   * Resolves the spread-view keys (class, color, spec, edition) into one product code. If the
   * class or spec is blank, PROD_CODE is cleared.
   */
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet td, ReadWriteRow keys) {
      if (keys.getString("PROD_CLS_CODE").length() == 0
          || keys.getString("SPEC_NUM").length() == 0) {
        td.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder resultSet = new VariantHolder();

        resultSet.value = new TransientRecordSet();

        VariantHolder error = new VariantHolder();

        try {
          // The spec number is passed with a leading "#". Errors are wrapped as DataSetException
          // so the grid reports them like other data errors.
          if (!ProductHelper.getByNumber(new Object[] {
              keys.getString("PROD_CLS_CODE"), keys.getString("COLOR_CODE"),
              "#" + keys.getString("SPEC_NUM"), keys.getString("EDITION") },
              false, null, resultSet, error)) {
            throw new Exception((String) error.value);
          }

          // Leaving productRecord set makes the PROD_CODE validation, triggered by the setString
          // below, reuse this record instead of fetching it again.
          PurchaseApplicationFrame.this.productRecord = ((RecordSet) resultSet.value)
              .getRecord(0);
          td.getDataSet().setString(
              "PROD_CODE",
              PurchaseApplicationFrame.this.productRecord.getField("PROD_CODE")
                  .getString());
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  /**
   * Switching this flag empties the detail rows of the mode being left. Turning it on clears
   * detailDataSet, and turning it off clears bxiTdDataSet.
   */
  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (BoolStr.getBoolean(value.getString())) {
        PurchaseApplicationFrame.this.detailDataSet.deleteAllRows();
      } else {
        PurchaseApplicationFrame.this.bxiTdDataSet.deleteAllRows();
      }

      if (BoolStr.getBoolean(value.getString())) {
        // Moves to the bxi tab only if the plain detail tab is showing, so another selected tab
        // stays put.
        if (PurchaseApplicationFrame.this.detailPane.getSelectedComponent() == PurchaseApplicationFrame.this.detailPanel) {
          PurchaseApplicationFrame.this.detailPane
              .setSelectedComponent(PurchaseApplicationFrame.this.bxiPanel);
        }
      }

      PurchaseApplicationFrame.this.showRowStatus();
    }
  }

  /**
   * Resolves the delivery warehouse number for the master's vendor and fills its id and name.
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");

      // With no vendor, or vendor id 0, the value is accepted unresolved. The user is told and
      // focus moves to the vendor field.
      if (venderId == null || venderId.intValue() == 0) {
        JOptionPane.showMessageDialog(PurchaseApplicationFrame.this,
            PurchaseApplicationFrame.resourceBundle
                .getString("MSG_NOT_SELECT_VENDER"),
            PurchaseApplicationFrame.this.getTitle(),
            0);
        PurchaseApplicationFrame.this.venderNumField.requestFocusInWindow();
        return;
      }

      // An empty number is stored as null and the derived warehouse columns are cleared.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // A pending record is reused only when its UNIT_NUM equals the entered number.
        if (PurchaseApplicationFrame.this.delivWarehRecord == null
            || !PurchaseApplicationFrame.this.delivWarehRecord.getField(
                "UNIT_NUM").getString().equals(value.getString())) {
          VariantHolder resultSets = new VariantHolder();

          resultSets.value = new TransientRecordSet();

          VariantHolder error = new VariantHolder();

          try {
            // The lookup is limited to units of this vendor whose type is in
            // deliverableWarehouseTypes.
            if (!SysUnitHelper.get(venderId, value.toString(),
                PurchaseApplicationFrame.this.deliverableWarehouseTypes, true,
                PurchaseApplicationFrame.this, resultSets, error)) {
              throw new Exception((String) error.value);
            }

            PurchaseApplicationFrame.this.delivWarehRecord = ((RecordSet) resultSets.value)
                .getRecord(0);
            value.setString(PurchaseApplicationFrame.this.delivWarehRecord
                .getField("UNIT_NUM").getString());
          } catch (Exception e) {
            // Lookup errors are raised as DataAwareException tied to the column and its field, so
            // the field can show the message.
            throw new DataAwareException(
                1004, e.getMessage(), column,
                PurchaseApplicationFrame.this.delivWarehNumField);
          }
        }

        dataSet.setBigDecimal("DELIV_WAREH_ID",
            PurchaseApplicationFrame.this.delivWarehRecord
                .getField("UNIT_ID").getNumber());
        dataSet.setString("DELIV_WAREH_NAME",
            PurchaseApplicationFrame.this.delivWarehRecord
                .getField("UNIT_NAME").getString());
        // Clearing the record after use forces a fresh lookup on the next edit.
        PurchaseApplicationFrame.this.delivWarehRecord = null;
      }

    }
  }

}
