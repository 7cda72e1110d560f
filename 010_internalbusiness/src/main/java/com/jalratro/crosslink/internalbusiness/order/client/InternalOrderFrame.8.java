package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

/**
 * <p>
 * 内部要货
 * </p>
 * 
 */
public class InternalOrderFrame extends MasterDetailFrame {

  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws RemoteException {
      // Returns early while a product or class lookup is filling the row, so their own writes to
      // COLOR_ID do not trigger a second lookup that would overwrite the values they set.
      if (InternalOrderFrame.this.productRecord != null || InternalOrderFrame.this.bxiRecord != null
          || newValue.isNull())
        return;
      // colorRecord is non-null here only when the color picker just chose a row; typed input has
      // to be looked up by class id and color value, which needs a product class first.
      if (InternalOrderFrame.this.colorRecord == null) {
        if (dataSet.isNull("PROD_CLS_ID"))
          throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        VariantHolder recordSet = new VariantHolder();
        VariantHolder reason = new VariantHolder();
        if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
            newValue.getBigDecimal()}, recordSet, reason))
          throw new RuntimeException((String) reason.value);
        // Only the first record of the lookup result is used; an empty result would fail here
        // rather than leave the row half filled.
        InternalOrderFrame.this.colorRecord = ((RecordSet) recordSet.value).getRecord(0);

      }
      try {
        // Class fields are copied from the color record only when the row has no class yet, so a
        // class chosen earlier is never replaced by the color's class.
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID", InternalOrderFrame.this.colorRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", InternalOrderFrame.this.colorRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", InternalOrderFrame.this.colorRecord.getField("PROD_NAME")
              .getString());
          dataSet.setString("SPEC_GRP_ID", InternalOrderFrame.this.colorRecord.getField(
              "SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", InternalOrderFrame.this.colorRecord.getField(
              "QTY_DIGIT").getNumber());
        }
        // EDITION is taken from the color record only when the color is not multi-edition, the
        // record has an edition and it differs from the row; otherwise the current edition is left
        // alone.
        String edition = !BoolStr.getBoolean(InternalOrderFrame.this.colorRecord.getField(
            "MULTI_EDITION").getString())
            && (!InternalOrderFrame.this.colorRecord.getField("EDITION").isNull())
            && !InternalOrderFrame.this.colorRecord.getField("EDITION").getString().equals(
                dataSet.getString("EDITION")) ? InternalOrderFrame.this.colorRecord.getField(
            "EDITION").getString() : null;
        if (edition != null)
          dataSet.setString("EDITION", edition);
      }
      finally {
        // Clears the picker's record in all cases, even on failure, so a later typed value does
        // not reuse a stale selection.
        InternalOrderFrame.this.colorRecord = null;
      }
    }

  }

  private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // An empty product code clears every dependent column, including the extended class columns,
      // so no field from the earlier product remains.
      String prodNum = newValue.getString();
      if (prodNum.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(InternalOrderFrame.this.docClassCode,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        {
          // A record left by the product picker is reused only if its code still matches the typed
          // text; any other text is looked up again by number.
          if (InternalOrderFrame.this.productRecord == null
              || !InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString().equals(
                  prodNum)) {
            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();
            VariantHolder reason = new VariantHolder();
            if (!ProductHelper.getByNumber(prodNum, true, InternalOrderFrame.this, recordSet,
                reason))
              throw new Exception((String) reason.value);
            InternalOrderFrame.this.productRecord = ((RecordSet) recordSet.value).getRecord(0);
            // Rewrites the typed value with the canonical code from the lookup, so the column
            // stores the code the server returned rather than the raw input.
            newValue.setString(InternalOrderFrame.this.productRecord.getField("PROD_CODE")
                .getString());
            prodNum = InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString();
          }
        }
        try {
          dataSet.setBigDecimal("PROD_ID", InternalOrderFrame.this.productRecord
              .getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", InternalOrderFrame.this.productRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", InternalOrderFrame.this.productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", InternalOrderFrame.this.productRecord.getField(
              "PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", InternalOrderFrame.this.productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", InternalOrderFrame.this.productRecord.getField(
              "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(InternalOrderFrame.this.docClassCode,
          		(StorageDataSet) dataSet, InternalOrderFrame.this.productRecord);
          dataSet.setBigDecimal("COLOR_ID", InternalOrderFrame.this.productRecord
              .getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", InternalOrderFrame.this.productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", InternalOrderFrame.this.productRecord.getField("EDITION")
              .getString());
          // Prices are applied only to the main detail data set while the table shows it directly;
          // with the spread view active the row is filled without pricing.
          if (dataSet == InternalOrderFrame.this.detailDataSet
              && InternalOrderFrame.this.detailTable.getDataSet() == InternalOrderFrame.this.detailDataSet)
            InternalOrderFrame.this.applyProductPrice(prodNum, false, dataSet);
        }
        finally {
          // Reset in finally so a failed write does not leave productRecord set, which would make
          // the class and color listeners return early on later edits.
          InternalOrderFrame.this.productRecord = null;
        }
      }
    }

  }

  private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      InternalOrderFrame.this.recalcPriceFields(column);
      InternalOrderFrame.this.recalcAmountFields(column);
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      InternalOrderFrame.this.recalcPriceFields(column);
    }

  }

  private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      InternalOrderFrame.this.recalcPriceFields(column);
    }

  }

  private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      InternalOrderFrame.this.recalcAmountFields(column);
    }

  }

  private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        BigDecimal qty = newValue.getBigDecimal();
        // Rounds half-up to the row's QTY_DIGIT scale; with QTY_DIGIT 2, an entry of 1.005 becomes
        // 1.01. The row must already have QTY_DIGIT or the unboxing fails.
        qty = qty.setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP);
        newValue.setBigDecimal(qty);
        // Negative quantities are refused unless allowNegativeBox is set; the check runs after
        // rounding, so with scale 0 an entry of -0.4 rounds to 0 and passes.
        if (!InternalOrderFrame.this.allowNegativeBox && qty.compareTo(BigDecimal.ZERO) < 0)
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption(
              "IBO_DTL.QTY"), Integer.valueOf(0)));
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      InternalOrderFrame.this.recalcAmountFields(column);
    }

  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // Returns while a product or color record is being applied, because those listeners write
      // PROD_CLS_CODE themselves and already supply the class data.
      if (InternalOrderFrame.this.productRecord != null || InternalOrderFrame.this.colorRecord != null)
        return;
      String code = newValue.getString();
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(InternalOrderFrame.this.docClassCode,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        VariantHolder reason = new VariantHolder();
        // Skips the lookup when bxiRecord was set by the class picker and its code still equals
        // the typed value; otherwise a fresh lookup replaces it.
        if (InternalOrderFrame.this.bxiRecord == null
            || !InternalOrderFrame.this.bxiRecord.getField("PROD_CLS_CODE").getString().equals(
                code)) {
          VariantHolder recordSets = new VariantHolder();
          // The helper fills the first record set with the class; the second slot is left null and
          // is not read here.
          recordSets.value = new RecordSet[] {new RecordSet(), null};
          if (!ProductClassHelper.get(code, true, InternalOrderFrame.this,
              recordSets, reason))
            throw new Exception((String) reason.value);
          InternalOrderFrame.this.bxiRecord = ((RecordSet[]) recordSets.value)[0].getRecord(0);
          newValue.setString(InternalOrderFrame.this.bxiRecord.getField("PROD_CLS_CODE")
              .getString());
        }
        try {
          dataSet.setBigDecimal("PROD_CLS_ID", InternalOrderFrame.this.bxiRecord.getField(
              "PROD_CLS_ID").getNumber());
          // Pricing is called before the name and other class fields are copied, using the class
          // code with the class flag set to true.
          applyProductPrice(newValue.toString(), true, dataSet);
          dataSet.setString("PROD_NAME", InternalOrderFrame.this.bxiRecord.getField("PROD_NAME")
              .getString());
          dataSet.setString("SPEC_GRP_ID", InternalOrderFrame.this.bxiRecord.getField(
              "SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", InternalOrderFrame.this.bxiRecord.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(InternalOrderFrame.this.docClassCode,
              (StorageDataSet) dataSet, InternalOrderFrame.this.bxiRecord);
          // A default color or edition is copied only for classes that are not multi-color or
          // multi-edition and that name one; otherwise the existing values are kept.
          BigDecimal colorId = !BoolStr.getBoolean(InternalOrderFrame.this.bxiRecord.getField(
              "MULTI_COLOR").getString())
              && (!InternalOrderFrame.this.bxiRecord.getField("COLOR_ID").isNull()) ? InternalOrderFrame.this.bxiRecord.getField(
              "COLOR_ID").getNumber()
              : null;
          String edition = !BoolStr.getBoolean(InternalOrderFrame.this.bxiRecord.getField(
              "MULTI_EDITION").getString())
              && (!InternalOrderFrame.this.bxiRecord.getField("EDITION").isNull()) ? InternalOrderFrame.this.bxiRecord.getField(
              "EDITION").getString()
              : null;
          if (colorId != null)
            dataSet.setBigDecimal("COLOR_ID", colorId);
          if (edition != null)
            dataSet.setString("EDITION", edition);
        }
        finally {
          InternalOrderFrame.this.bxiRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The pick dialogs only store the chosen record and return its code; the column's validate
      // listener then detects that record and uses it instead of a new lookup.
      RecordSet classes = ProductClassSelectDialog.select(InternalOrderFrame.this, null, false, false);
      if (classes != null) {
        InternalOrderFrame.this.bxiRecord = classes.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(InternalOrderFrame.this.bxiRecord.getField("PROD_CLS_CODE").getString());
        return value;
      }
      return null;
    }

  }

  private class DetailDataSetNavigationListener implements NavigationListener {

    /**
     * The two navigation listeners divide the work: this one sends scope events only while the
     * plain detail view is shown, and the spread listener handles the other case.
     */
    public void navigated(NavigationEvent e) {
      if (!InternalOrderFrame.this.spreadCheckBox.isSelected())
        InternalOrderFrame.this.sendScopeEvent();
    }

  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet prods = ProductSelectDialog.select(InternalOrderFrame.this, null, false, false);
      if (prods != null) {
        InternalOrderFrame.this.productRecord = prods.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString());
        return value;
      }
      return null;
    }

  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet colors;
      // With no class on the row any color can be chosen; once a class is set, the choice is
      // limited to that class's colors.
      if (dataSet.isNull("PROD_CLS_ID"))
        colors = ProductColorSelectDialog.select(InternalOrderFrame.this, null, false, false);
      else
        colors = ColorInProductSelectDialog.select(InternalOrderFrame.this, dataSet
            .getBigDecimal("PROD_CLS_ID"), false);
      if (colors != null) {
        InternalOrderFrame.this.colorRecord = colors.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(InternalOrderFrame.this.colorRecord.getField("COLOR_CODE").getString());
        return value;
      }
      return null;
    }

  }

  private class DetailTdDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      if (InternalOrderFrame.this.spreadCheckBox.isSelected())
        InternalOrderFrame.this.sendScopeEvent();
    }

  }

  private class DetailSpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // The pending edit is posted before the view is switched; if posting fails, the checkbox is
      // set back so it keeps matching the view still shown.
      try {
        InternalOrderFrame.this.detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        InternalOrderFrame.this.spreadCheckBox.setSelected(!InternalOrderFrame.this.spreadCheckBox
            .isSelected());
        // When exception listeners are registered the error is sent to them and the switch stops;
        // otherwise it is thrown again.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(InternalOrderFrame.this.detailDataSet, InternalOrderFrame.this.detailTable, ex));
          return;
        }
        throw ex;
      }
      if (InternalOrderFrame.this.spreadCheckBox.isSelected()) {
        // The spread view wraps the detail data set and is recorded in detailTdDataSets; turning
        // it off unwraps it and removes that entry, keeping the map in line with the table.
        InternalOrderFrame.this.detailTdDataSet.setDataSet(InternalOrderFrame.this.detailDataSet);
        InternalOrderFrame.this.detailTable.setDataSet(InternalOrderFrame.this.detailTdDataSet);
        InternalOrderFrame.this.detailTdDataSets.put(InternalOrderFrame.this.detailDataSet,
            InternalOrderFrame.this.detailTdDataSet);
      } else {
        InternalOrderFrame.this.detailTdDataSet.setDataSet(null);
        InternalOrderFrame.this.detailTable.setDataSet(InternalOrderFrame.this.detailDataSet);
        InternalOrderFrame.this.detailTdDataSets.remove(InternalOrderFrame.this.detailDataSet);
      }
      InternalOrderFrame.this.pssInfoPanel.setDetailVisible(InternalOrderFrame.this.spreadCheckBox
          .isSelected());
      // Moving to the current row again makes navigation listeners run on the newly bound data
      // set, so the scope event and status match the view.
      InternalOrderFrame.this.detailTable.getDataSet().goToRow(
          InternalOrderFrame.this.detailTable.getDataSet().getRow());
      InternalOrderFrame.this.showDetailStatus();
    }

  }

  private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // Without a class code or a spec number the product cannot be resolved, so PROD_CODE is
      // cleared rather than kept from an earlier key.
      if (row.getString("PROD_CLS_CODE").length() == 0
          || row.getString("SPEC_NUM").length() == 0)
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      else {
        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder reason = new VariantHolder();
        try {
          // The spec number is prefixed with "#" when it is passed to the lookup as part of the
          // key.
          if (!ProductHelper.getByNumber(new Object[] {
              row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"),
              "#" + row.getString("SPEC_NUM"), row.getString("EDITION")}, false,
              null, recordSet, reason))
            throw new Exception((String) reason.value);
          // The found record is kept in productRecord so that the PROD_CODE validator, triggered
          // by the next write, uses it and does not look it up a second time.
          InternalOrderFrame.this.productRecord = ((RecordSet) recordSet.value).getRecord(0);
          dataSet.getDataSet().setString("PROD_CODE",
              InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          // Lookup failures are wrapped as DataSetException, since this validate method cannot
          // throw checked exceptions.
          throw new DataSetException(e.getMessage());
        }
      }
    }

  }

  /**
   * Holds the control settings of one IBC type. The *Alt flags are loaded alongside their matching
   * settings.
   */
  class IbcTypeControl {

    String ibcType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    String drDiffJgd;
    boolean drDiffJgdAlt;
    boolean multiImpl;
    boolean multiImplAlt;
    boolean implByIns;
    boolean implByInsAlt;
    boolean isSpot;
    boolean isSpotAlt;
    boolean fixedUnitPrice;
    boolean splEnabled;
    boolean splEnabledAlt;
    BigDecimal exblRate;
    String rqdCtrl;
    boolean rqdCtrlAlt;
    boolean planCtrl;
    boolean planCtrlAlt;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;

    IbcTypeControl() {
      this.resetDefaults();
    }

    void resetDefaults() {
      this.delivWarehReqd = false;
      this.rcvWarehReqd = false;
      this.drDiffJgd = "D"; //$NON-NLS-1$
      this.drDiffJgdAlt = true;
      this.multiImpl = false;
      this.multiImplAlt = true;
      this.implByIns = false;
      this.implByInsAlt = true;
      this.isSpot = false;
      this.isSpotAlt = true;
      this.fixedUnitPrice = true;
      this.splEnabled = false;
      this.splEnabledAlt = true;
      this.exblRate = null;
      this.rqdCtrl = "SG"; //$NON-NLS-1$
      this.rqdCtrlAlt = true;
      this.planCtrl = false;
      this.planCtrlAlt = true;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = true;
    }

    void loadFromDataSet(String ibcType, DataSet ds) {
      this.ibcType = ibcType;
      // Defaults are restored first so that a type missing from the data set does not keep values
      // from the previous type.
      this.resetDefaults();
      DataRow lookupRow = new DataRow(ds, new String[] {"IBC_TYPE"}); //$NON-NLS-1$
      lookupRow.setString("IBC_TYPE", ibcType); //$NON-NLS-1$
      if (ds.locate(lookupRow, 32)) {
        this.delivWarehReqd = BoolStr.getBoolean(ds.getString("DELIV_WAREH_REQD")); //$NON-NLS-1$
        this.rcvWarehReqd = BoolStr.getBoolean(ds.getString("RCV_WAREH_REQD")); //$NON-NLS-1$
        this.drDiffJgd = ds.getString("DR_DIFF_JGD"); //$NON-NLS-1$
        this.drDiffJgdAlt = BoolStr.getBoolean(ds.getString("DR_DIFF_JGD_ALT")); //$NON-NLS-1$
        this.multiImpl = BoolStr.getBoolean(ds.getString("MULTI_IMPL")); //$NON-NLS-1$
        this.multiImplAlt = BoolStr.getBoolean(ds.getString("MULTI_IMPL_ALT")); //$NON-NLS-1$
        this.implByIns = BoolStr.getBoolean(ds.getString("IMPL_BY_INS")); //$NON-NLS-1$
        this.implByInsAlt = BoolStr.getBoolean(ds.getString("IMPL_BY_INS_ALT")); //$NON-NLS-1$
        this.isSpot = BoolStr.getBoolean(ds.getString("IS_SPOT")); //$NON-NLS-1$
        this.isSpotAlt = BoolStr.getBoolean(ds.getString("IS_SPOT_ALT")); //$NON-NLS-1$
        this.fixedUnitPrice = BoolStr.getBoolean(ds.getString("FIXED_UNIT_PRICE")); //$NON-NLS-1$
        this.splEnabled = BoolStr.getBoolean(ds.getString("SPL_ENABLED")); //$NON-NLS-1$
        this.splEnabledAlt = BoolStr.getBoolean(ds.getString("SPL_ENABLED_ALT")); //$NON-NLS-1$
        this.exblRate = ds.getBigDecimal("EXBL_RATE"); //$NON-NLS-1$
        this.rqdCtrl = ds.getString("RQD_CTRL"); //$NON-NLS-1$
        this.rqdCtrlAlt = BoolStr.getBoolean(ds.getString("RQD_CTRL_ALT")); //$NON-NLS-1$
        this.planCtrl = BoolStr.getBoolean(ds.getString("PLAN_CTRL")); //$NON-NLS-1$
        this.planCtrlAlt = BoolStr.getBoolean(ds.getString("PLAN_CTRL_ALT")); //$NON-NLS-1$
        this.bxiEnabled = BoolStr.getBoolean(ds.getString("BXI_ENABLED")); //$NON-NLS-1$
        this.bxiEnabledAlt = BoolStr.getBoolean(ds.getString("BXI_ENABLED_ALT")); //$NON-NLS-1$
      }
    }

  }

  private class IbcNumMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Opens the referenced document only on a double click, when the master has rows and the
      // number field is not blank.
      if (e.getClickCount() >= 2
          && InternalOrderFrame.this.masterDataSet.getRowCount() > 0
          && InternalOrderFrame.this.ibcNumField.getText().trim().length() > 0)
        DocHelper.showByKey(InternalOrderFrame.this, "IBC", new Object[] { //$NON-NLS-1$
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
            InternalOrderFrame.this.ibcNumField.getText()});
    }

  }

  private StorageDataSet codeDataSet;
  private String docClassCode;

  private boolean allowNegativeBox = false;

  private TdDataSet detailTdDataSet;

  private JdbTextField ibcNumField;

  private PssInfoPanel pssInfoPanel;

  private JCheckBox spreadCheckBox;

  private JMenuItem menuItem;
  private Record productRecord = null;
  private Record bxiRecord = null;
  private Record colorRecord = null;
}
