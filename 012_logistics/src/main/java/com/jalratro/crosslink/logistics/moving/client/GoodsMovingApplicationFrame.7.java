package com.jalratro.crosslink.logistics.moving.client;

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
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoodsMovingApplicationFrame extends MasterDetailFrame {

//+****************************** Controls ********************************+//

  // User interface controls
  private JPanel assisInputPanel;
  private JdbTable bxiTable;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JCheckBox assisInputCheckBox;

//+**************************** Data sources ******************************+//

  // Data sources
  private StorageDataSet bxiDataSet;

  private TdDataSet bxiTdDataSet;

  private TdDataSet bxiTdKeysDataSet;

//+************************ Instance variables ****************************+//

  // Instance variables
  private Record productRecord = null;
  private Record prodRecord = null;
  private Record currentRecord = null;
  private Record locationRecord = null;
  private Record editionRecord = null;
  private Record colorRecord = null;
  private Record specRecord = null;
  private boolean inBoxValidation = false;
  private boolean ignoreBoxCheckFlag = false;
  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();

//+****************************** Column listeners ************************+//

  // Column listeners

  private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // An empty location number clears LOC_ID and LOC_NAME together, so no stale location stays
      // attached to the row.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("LOC_ID");
        dataSet.setAssignedNull("LOC_NAME");
      } else {
        // The remote lookup is skipped only when the picker in
        // BxiDataSetLocNumColumnCustomEditListener has just cached a record whose LOC_NUM equals
        // the new value. Otherwise the location is fetched for the master row's WAREH_ID.
        if (GoodsMovingApplicationFrame.this.locationRecord == null
            || !GoodsMovingApplicationFrame.this.locationRecord.getField("LOC_NUM").getString()
                .equals(newValue.getString())) {
          Location location = (Location) new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(Location.class);
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          try {
            if (!location.get(
                GoodsMovingApplicationFrame.this.masterDataSet.getBigDecimal("WAREH_ID"),
                newValue.getString(), recordSetHolder, messageHolder)) {
              // A false result from the location service becomes an exception so the catch below
              // can report it against the column and the table.
              throw new Exception((String) messageHolder.value);
            }
            GoodsMovingApplicationFrame.this.locationRecord =
                ((RecordSet) recordSetHolder.value).getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                column, GoodsMovingApplicationFrame.this.bxiTable);
          }
        }
        dataSet.setBigDecimal("LOC_ID",
            GoodsMovingApplicationFrame.this.locationRecord.getField("LOC_ID").getNumber());
        dataSet.setString("LOC_NAME",
            GoodsMovingApplicationFrame.this.locationRecord.getField("LOC_NAME").getString());
        // The cached location is consumed here, so the next typed LOC_NUM is looked up again
        // instead of reusing a record picked for an earlier row.
        GoodsMovingApplicationFrame.this.locationRecord = null;
      }
    }
  }

  private class BxiDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;
      if ((recordSet = LocationSelectDialog.select(GoodsMovingApplicationFrame.this,
          GoodsMovingApplicationFrame.this.masterDataSet.getBigDecimal("WAREH_ID"), null, false,
          false)) != null) {
        // The chosen record is cached so that validate, which runs after this value is returned,
        // can fill LOC_ID and LOC_NAME without a second remote call.
        GoodsMovingApplicationFrame.this.locationRecord = recordSet.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
        return variant;
      }
      // Null is returned when the dialog is cancelled, so the column keeps its current value.
      return null;
    }
  }

//+*********************** DataSet event listeners ************************+//

  // DataSet event listeners

  private class BxiDataSetNavigationListener implements NavigationListener {
    @Override
    public void navigated(NavigationEvent e) {
      // Rows with a positive BOX have their key columns locked and cannot be deleted or cleared. A
      // BOX of zero or below unlocks them again.
      if (GoodsMovingApplicationFrame.this.bxiDataSet.getBigDecimal("BOX")
          .compareTo(BigDecimal.ZERO) > 0) {
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_ID").setEditable(false);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CODE").setEditable(false);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("COLOR_CODE").setEditable(false);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("LOC_NUM").setEditable(false);
        GoodsMovingApplicationFrame.this.bxiDeleteButton.setEnabled(false);
        GoodsMovingApplicationFrame.this.bxiClearButton.setEnabled(false);
      } else {
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_ID").setEditable(true);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CODE").setEditable(true);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("COLOR_CODE").setEditable(true);
        GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("LOC_NUM").setEditable(true);
        // Delete is re-enabled only while New is enabled, so the two buttons stay in step when
        // editing is disabled.
        if (GoodsMovingApplicationFrame.this.bxiNewButton.isEnabled()) {
          GoodsMovingApplicationFrame.this.bxiDeleteButton.setEnabled(true);
        }
      }
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // Box validation sets inBoxValidation, and this check stops the detail listener from running
      // again for the same change.
      if (GoodsMovingApplicationFrame.this.inBoxValidation) {
        return;
      } else {
        // Validation is delegated to the detail data set's listener, so both grids apply the same
        // product class rules.
        GoodsMovingApplicationFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
            .getColumnChangeListener().validate(dataSet, column, newValue);
      }
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return GoodsMovingApplicationFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      GoodsMovingApplicationFrame.this.detailDataSet.getColumn("PROD_CODE")
          .getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Quantities are rounded half-up to the row's QTY_DIGIT scale. For example, with QTY_DIGIT
        // 2, 1.005 becomes 1.01, and with QTY_DIGIT 0, 2.5 becomes 3.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

//+************************* Component listeners **************************+//

  // Component listeners

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      // Icons are not loaded at design time.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      GoodsMovingApplicationFrame.this.bxiTdDataSet.deleteRow();
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        GoodsMovingApplicationFrame.this.bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Hand the exception to the registered exception listeners, if any
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(GoodsMovingApplicationFrame.this.bxiTdDataSet,
                  GoodsMovingApplicationFrame.this.bxiTable, ex));
        }
        // We cannot handle it, throw it out
        else {
          throw ex;
        }
      }
    }
  }

//+*************************** Data events ********************************+//

  // Data events

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Column changes made during box validation are not re-checked here.
      if (GoodsMovingApplicationFrame.this.inBoxValidation) {
        return;
      }
      if (column.getColumnName().equals("SAT_NUM")) {
        // Any new SAT_NUM first drops SAT_ID. An empty SAT_NUM leaves the row with no SAT, and the
        // quantities are not changed.
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        } else {
          // A SAT and a bulk spec exclude each other, so choosing a SAT clears the bulk spec
          // number.
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
          Record satRecord =
              SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());
          String egnStr = satRecord.getField("EGN_STR").getString();
          // The SAT's eigen string spreads the quantities over the QTY$ columns before SAT_ID and
          // EGN_STR are stored.
          SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
          dataSet.setString("EGN_STR", egnStr);
        }
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (!newValue.isNull() && newValue.getString().length() > 0) {
          // The remote lookup runs only when no spec record is already cached. The cache is
          // cleared right after it is read at line 315, so it applies to one change only.
          if (GoodsMovingApplicationFrame.this.specRecord == null) {
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
              if (!ProductHelper.getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"),
                  dataSet.getString("COLOR_CODE"), "#" + newValue.getString(),
                  dataSet.getString("EDITION")}, false, null, recordSetHolder, messageHolder)) {
                throw new Exception((String) messageHolder.value);
              }
              GoodsMovingApplicationFrame.this.specRecord =
                  ((RecordSet) recordSetHolder.value).getRecord(0);
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }
          BigDecimal specId =
              GoodsMovingApplicationFrame.this.specRecord.getField("SPEC_ID").getNumber();
          GoodsMovingApplicationFrame.this.specRecord = null;

          // SAT_NUM and BLK_SPEC_ID are cleared first, so the resulting column changes do not act
          // on the old bulk spec.
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // The bulk spec is stored as a single-spec eigen string. For example, spec 12345 gives
          // "12345=1".
          String egnStr = specId + "=1";
          SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
          // Global.UNKNOWN_ID in SAT_ID marks the row as holding a bulk spec rather than a real
          // SAT. loadRow relies on this mark to rebuild BLK_SPEC_ID.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", egnStr);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        } else {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // Clearing the bulk spec also clears SAT_ID, but only when it holds the bulk-spec mark.
          // A real SAT is kept.
          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // Editing a QTY$ cell that really changes the value, or its null state, breaks the SAT
        // pattern. In that case the SAT and any bulk spec number are dropped.
        if (!dataSet.isNull("SAT_ID") && (newValue.getBigDecimal().compareTo(
            dataSet.getBigDecimal(column.getColumnName())) != 0
            || newValue.isNull() != dataSet.isNull(column.getColumnName()))) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      } else if (column.getColumnName().equals("BOX") && !newValue.isNull()
          && !GoodsMovingApplicationFrame.this.ignoreBoxCheckFlag
          && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
            DataModel.getDefault().getCaption("GMA_BXI.BOX"), 0));
      }
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    @Override
    public void loadRow(int row, ReadWriteRow rowBuffer) {
      // A color that cannot be resolved is skipped silently, so a row still loads without
      // COLOR_CODE.
      try {
        rowBuffer.setString("COLOR_CODE",
            ColorHelper.getByColorId(rowBuffer.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                .getString());
      } catch (Exception e) {
        // ignored
      }
      String egnStr = rowBuffer.getString("EGN_STR");
      SpecHelper.fillInEigenString(egnStr, rowBuffer, "QTY", true);

      // For bulk-spec rows the spec id is the part of EGN_STR before "=". For example, "12345=1"
      // gives 12345.
      if (rowBuffer.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
        rowBuffer.setBigDecimal("BLK_SPEC_ID", specId);
        rowBuffer.setString("BLK_SPEC_NUM",
            SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
      } else {
        rowBuffer.setAssignedNull("BLK_SPEC_ID");
        rowBuffer.setAssignedNull("BLK_SPEC_NUM");
      }

      // The box grid is reset with its events off, so the reset does not fire navigation or edit
      // handlers. The finally block turns events back on even if the reset throws.
      GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(false);
      try {
        GoodsMovingApplicationFrame.this.bxiDataSet.reset();
      } finally {
        GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    @Override
    public void dataStored(StoreEvent e) {
      // The box grid is reset quietly after every store, using the same pattern as loadRow.
      GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(false);
      try {
        GoodsMovingApplicationFrame.this.bxiDataSet.reset();
      } finally {
        GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    @Override
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // Key validation is delegated to bxiTdKeysDataSet's listener.
      GoodsMovingApplicationFrame.this.bxiTdKeysDataSet.getKeysValidateListener().validate(
          dataSet, row);
    }
  }

//****************************** Other actions *****************************+//

  // Other actions

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The frame's own field instance is passed to invokeAction rather than this object.
      GoodsMovingApplicationFrame.this.invokeAction(GoodsMovingApplicationFrame.this.checkAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      GoodsMovingApplicationFrame.this.invokeAction(GoodsMovingApplicationFrame.this.confirmAction);
    }
  }

//+********************** Detail component listeners **********************+//

  // Detail component listeners

  private class DetailAssisInputCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      GoodsMovingApplicationFrame.this.assisInputPanel
          .setVisible(GoodsMovingApplicationFrame.this.assisInputCheckBox.isSelected());
    }
  }

//+*********************** Detail column listeners ************************+//

  // Detail column listeners

  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;
      // Without a product class, any product color can be picked. Once a class is set, only that
      // class's colors are offered.
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(GoodsMovingApplicationFrame.this, null, false,
            false);
      } else {
        recordSet = ColorInProductSelectDialog.select(GoodsMovingApplicationFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (recordSet != null) {
        GoodsMovingApplicationFrame.this.colorRecord = recordSet.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(GoodsMovingApplicationFrame.this.colorRecord.getField("COLOR_CODE")
            .getString());
        return variant;
      }

      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws RemoteException {
      // Color lookup is skipped while a product record is pending, because that path fills the
      // class fields itself. A null color is also ignored.
      if (GoodsMovingApplicationFrame.this.productRecord == null
          && GoodsMovingApplicationFrame.this.prodRecord == null && !newValue.isNull()) {
        // A color chosen in the picker is reused. A typed color needs PROD_CLS_ID to be looked up.
        if (GoodsMovingApplicationFrame.this.colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder recordSetHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
              newValue.getBigDecimal()}, recordSetHolder, messageHolder)) {
            throw new RuntimeException((String) messageHolder.value);
          }

          GoodsMovingApplicationFrame.this.colorRecord =
              ((RecordSet) recordSetHolder.value).getRecord(0);
        }

        try {
          // Product class fields come from the color only when the row has no class yet. An
          // existing class is never overwritten.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                GoodsMovingApplicationFrame.this.colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                GoodsMovingApplicationFrame.this.colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                GoodsMovingApplicationFrame.this.colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                GoodsMovingApplicationFrame.this.colorRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                GoodsMovingApplicationFrame.this.colorRecord.getField("QTY_DIGIT").getNumber());
          }

          String edition;
          // EDITION is overwritten only when the color carries one fixed edition that differs from
          // the row's. Multi-edition colors and colors without an edition leave it unchanged.
          if (BoolStr
              .getBoolean(GoodsMovingApplicationFrame.this.colorRecord.getField("MULTI_EDITION")
                  .getString())
              || GoodsMovingApplicationFrame.this.colorRecord.getField("EDITION").isNull()
              || GoodsMovingApplicationFrame.this.colorRecord.getField("EDITION").getString()
                  .equals(dataSet.getString("EDITION"))) {
            edition = null;
          } else {
            edition = GoodsMovingApplicationFrame.this.colorRecord.getField("EDITION").getString();
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // The cached color is cleared even when filling fails, so it cannot leak into the next
          // validation.
          GoodsMovingApplicationFrame.this.colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Editions cannot be picked until a product class is set.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet recordSet = EditionInProductSelectDialog.select(GoodsMovingApplicationFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        GoodsMovingApplicationFrame.this.editionRecord = recordSet.getRecord(0);
        Variant variant = new Variant(16);
        variant.setString(GoodsMovingApplicationFrame.this.editionRecord.getField("EDITION")
            .getString());
        return variant;
      }

      return null;
    }
  }

}
