package com.jalratro.crosslink.sales.order.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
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
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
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
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {

  private Record productRecord = null;
  private Record editionRecord = null;
  private Record colorRecord = null;

  private Record currentBxiRecord = null;
  // Domain record of the current vendee, cached between lookups
  private Record vendeeDomainRecord = null;

  private TdDataSet detailTdDataSet;

  class CprTypeControl {
    String cprType;
    String cpnType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean cpeAutoGen;
    boolean cpeAutoChk;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    String drDiffJgd;
    boolean drDiffJgdAlt;

    CprTypeControl() {
      this.reset();
    }

    void reset() {
      this.cprType = null;
      this.cpnType = null;
      this.delivWarehReqd = false;
      this.rcvWarehReqd = false;

      this.cpeAutoGen = false;
      this.cpeAutoChk = false;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = false;
      this.drDiffJgd = null;
      this.drDiffJgdAlt = false;
    }

    void load(String cprType, DataSet dataSet) {
      this.cprType = cprType;
      // reset() clears cprType as well, so the value assigned just above is lost; every field,
      // cprType included, is null or false after this call.
      this.reset();

      DataRow lookupRow = new DataRow(dataSet, new String[] {"CPR_TYPE"});

      lookupRow.setString("CPR_TYPE", cprType);

      // When no row matches the type, every flag keeps its reset value (false or null), so an
      // unknown type requires nothing and enables nothing.
      if (dataSet.locate(lookupRow, 32)) {
        this.cpnType = dataSet.getString("CPN_TYPE");
        this.delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
        this.rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));

        this.cpeAutoGen = BoolStr.getBoolean(dataSet.getString("CPE_AUTO_GEN"));
        this.cpeAutoChk = BoolStr.getBoolean(dataSet.getString("CPE_AUTO_CHK"));
        this.bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
        this.drDiffJgd = dataSet.getString("DR_DIFF_JGD");
        this.drDiffJgdAlt = BoolStr.getBoolean(dataSet.getString("DR_DIFF_JGD_ALT"));
      }

      // The receiving-warehouse requirement is kept only when the row is editable and a vendee is
      // set, and then only if the vendee has a domain record.
      if (this.rcvWarehReqd && canModifyRow() &&
          !masterDataSet.isNull("VENDEE_ID")) {

        // The cached domain record is reused while its UNIT_ID equals the current VENDEE_ID;
        // compareTo is used so that values equal in amount but written to a different scale still
        // match.
        if (vendeeDomainRecord == null ||
            vendeeDomainRecord.getField("UNIT_ID").getNumber().compareTo(masterDataSet.
                                                       getBigDecimal("VENDEE_ID")) !=
            0) {
          VariantHolder results = new VariantHolder();
          results.value = new TransientRecordSet();
          VariantHolder outBizIds = new VariantHolder();

          SysDomain domainImpl = (SysDomain) (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                              newStub(SysDomain.class));

          try {
            // If the lookup returns false, the cache is set to null, and the next load for the
            // same vendee queries the server again.
            if (domainImpl.get(masterDataSet.getBigDecimal("VENDEE_ID"),
                               results, outBizIds)) {
              vendeeDomainRecord = ((RecordSet) results.value).getRecord(0);
            } else {
              vendeeDomainRecord = null;
            }
          } catch (Exception ex) {
            // Remote or lookup failures surface as a DataAwareException that carries only the
            // message, so the original exception type is not passed on.
            throw new DataAwareException(ex.getMessage());
          }
        }
        // With no domain record for the vendee, the receiving warehouse is not required, even when
        // the type row asks for one.
        this.rcvWarehReqd = vendeeDomainRecord == null ? false : this.rcvWarehReqd;
      }
    }
  }

  private JLabel statusLabel;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox classColorCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private StorageDataSet auditSet;

  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();

  private String docProductClass;

  /**
   * Key validation for this data set is handed to the validator of the detail data set, so both
   * follow the same key rules.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet,
                         ReadWriteRow rowToValidate) {

      detailTdDataSet.getKeysValidateListener().validate(dataSet, rowToValidate);
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int index, ReadWriteRow row) {
      String eigenStr;
      try {
        // COLOR_CODE is filled on a best-effort basis; any failure, such as a null COLOR_ID or an
        // unknown color, leaves the column as loaded.
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.
            getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
      }

      // The raw string is read before fillInEigenString works on the row; the block spec id is
      // then parsed from this copy.
      eigenStr = row.getString("EGN_STR");
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
                                   "QTY", true);

      // For an unknown SAT_ID the block spec is the part of EGN_STR before the first "=", so
      // "123=4" gives BLK_SPEC_ID 123. That part must parse as a number, or BigDecimal throws.
      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal blockSpecId = new BigDecimal(eigenStr.split(
            "=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", blockSpecId);
        row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blockSpecId)
                    .getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }
      // Events are switched off during the reset so that clearing the audit set does not fire
      // listeners; finally makes sure they are switched back on.
      auditSet.enableDataSetEvents(false);
      try {
        auditSet.reset();
      } finally {
        auditSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent event) {
      auditSet.enableDataSetEvents(false);
      try {
        auditSet.reset();
      } finally {
        auditSet.enableDataSetEvents(true);
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      productInputPanel.setVisible(detailAssisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        // The unit scope is synced only when the panel becomes visible, so hidden panels are not
        // updated.
        syncUnitScope();
      }
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        syncUnitScope();

        sendProductEvent();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet records;
      // A record picked in the dialog is left in currentBxiRecord, where the column-change
      // validator uses it instead of a server lookup.
      records = ProductClassSelectDialog.select(VenderComplimentaryNoteFrame.this, null,
                                          false, false);

      if (records != null) {
        currentBxiRecord = records.getRecord(0);
        Variant productClsCode = new Variant(16);
        productClsCode.
            setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
        return productClsCode;
      }
      return null;
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Editions are chosen per product class, so the dialog is not opened until a class is set.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet records;
      records = EditionInProductSelectDialog.select(VenderComplimentaryNoteFrame.this,
                                              dataSet.getBigDecimal("PROD_CLS_ID"),
                                              false);

      if (records != null) {
        editionRecord = records.getRecord(0);
        Variant edition = new Variant(16);
        edition.setString(editionRecord.getField("EDITION").getString());
        return edition;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant value) throws Exception {

      // The change comes from a product or color selection that fills these columns itself, so the
      // class lookup is skipped.
      if (productRecord != null || colorRecord != null) {
        return;
      }

      String prodClsCode = value.getString();
      // An empty code clears every column that comes from the product class, extended columns
      // included.
      if (prodClsCode.length() == 0) {

        dataSet.setAssignedNull("PROD_CLS_ID");

        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");

        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docProductClass, (StorageDataSet) dataSet);

        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        if (currentBxiRecord == null) {
          VariantHolder results = new VariantHolder();
          TransientRecordSet[] recordSets = new TransientRecordSet[2];
          recordSets[0] = new TransientRecordSet();
          results.value = recordSets;
          VariantHolder outBizIds = new VariantHolder();

          // The code typed in is looked up on the server; on failure, outBizIds holds the message
          // that is thrown.
          if (!ProductClassHelper.get(prodClsCode, true, VenderComplimentaryNoteFrame.this, results, outBizIds)) {
            throw new Exception((String) outBizIds.value);
          }

          currentBxiRecord = ((RecordSet[])
                              results.value)[
              0].getRecord(0);
          // The value is replaced with the code as stored, so the column shows the canonical form
          // of what was typed.
          value.setString(currentBxiRecord.getField("PROD_CLS_CODE").
                          getString());

        }

        // finally clears currentBxiRecord even if a setter throws, so a stale selection is never
        // applied to a later edit.
        try {
          dataSet.setBigDecimal("PROD_CLS_ID",
                           currentBxiRecord.getField("PROD_CLS_ID").getNumber());
          // Pricing runs right after PROD_CLS_ID is set and before the other class columns are
          // filled.
          applyPrice(dataSet);
          dataSet.setString("PROD_NAME",
                       currentBxiRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                       currentBxiRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                           currentBxiRecord.getField("QTY_DIGIT").getNumber());

          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docProductClass, (StorageDataSet) dataSet, currentBxiRecord);

          // A default color is applied only for a single-color class that has a COLOR_ID;
          // multi-color classes leave the color for the user to pick.
          BigDecimal colorId = BoolStr.getBoolean(currentBxiRecord.
              getField("MULTI_COLOR").getString()) ? null :
          (currentBxiRecord.getField("COLOR_ID").isNull() ? null :
           currentBxiRecord.getField("COLOR_ID").getNumber());
          // The same rule applies to edition: it is filled only for a single-edition class that
          // has an edition set.
          String edition = !BoolStr.getBoolean(currentBxiRecord.getField(
              "MULTI_EDITION").getString()) &&
              !currentBxiRecord.getField("EDITION").
              isNull() ?
              currentBxiRecord.getField("EDITION").getString() : null;

          // Null results leave the existing COLOR_ID and EDITION as they are.
          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          currentBxiRecord = null;
        }
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet records;
      // Without a class, the dialog picks from all product colors, and the chosen record supplies
      // the class columns as well.
      if (dataSet.isNull("PROD_CLS_ID")) {
        records = ProductColorSelectDialog.select(VenderComplimentaryNoteFrame.this, null,
                                      false, false);
      } else {
        records = ColorInProductSelectDialog.select(VenderComplimentaryNoteFrame.this,
                                               dataSet.getBigDecimal("PROD_CLS_ID"),
                                               false);
      }

      if (records != null) {
        colorRecord = records.getRecord(0);
        Variant colorCode = new Variant(16);
        colorCode.setString(colorRecord.getField("COLOR_CODE").getString());
        return colorCode;
      }

      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant value) throws RemoteException {

      // This is skipped while a product or class selection is being applied, and when the color is
      // cleared.
      if (productRecord != null || currentBxiRecord != null ||
          value.isNull()) {
        return;
      }

      if (colorRecord == null) {
        if (dataSet.isNull("PROD_CLS_ID")) {
          // A color typed in without a class cannot be resolved, so the class code is reported as
          // required.
          throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        }
        VariantHolder results = new VariantHolder();
        VariantHolder outBizIds = new VariantHolder();

        if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()}, results, outBizIds)) {
          throw new RuntimeException( (String) outBizIds.value);
        }
        colorRecord = ((RecordSet)
                       results.value).getRecord(0);
      }

      try {
        // The class columns are filled from the color record only when the row has no class yet;
        // an existing class is kept.
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID",
                            colorRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                        colorRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                        colorRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                        colorRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                            colorRecord.getField("QTY_DIGIT").getNumber());
        }

        // The edition is overwritten only for a single-edition product whose edition differs from
        // the current one, which avoids a change event with no real change.
        String edition = !BoolStr.getBoolean(colorRecord.getField(
            "MULTI_EDITION").getString()) &&
            !colorRecord.getField("EDITION").isNull() &&
            !colorRecord.getField("EDITION").getString().equals(dataSet.getString(
                "EDITION")) ?
            colorRecord.getField("EDITION").getString() : null;

        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }

      } finally {
        colorRecord = null;
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant value) {
      recalcPrice(column);
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant value) {
      // Price is recalculated before value, since the value is computed from the final price.
      recalcPrice(column);
      recalcValue(column);
    }
  }

  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {
      // While the class/color mode is selected, moving between rows does not push product events.
      if (!classColorCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(checkAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(confirmAction);
    }
  }
}
