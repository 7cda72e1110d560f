package com.jalratro.crosslink.retail.document.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.config.client.AreaSelectDialog;
import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.crosslink.retail.config.client.PaymentModeFrame;
import com.jalratro.crosslink.retail.config.intf.PaymentMode;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The administration frame for Shops.
 */

public class ShopFrame extends MasterDetailFrame {
  private JTabbedPane tabbedPane;

  private JdbTextField parnOwnerCodeField;
  private JLabel label;
  private JdbTextField parnShopNumField;
  private JdbTextField manNumField;
  private JPanel rentValPanel;
  private JPanel spFmlPanel;
  private JdbTextField shopCodeField;
  private StorageDataSet payModeDataSet;

  /**
   * Holds the area found by the last lookup for one validate call; reset to null afterwards so the
   * next edit always queries again.
   */
  private Record areaRecord = null;
  private Record payModeRecord = null;
  /**
   * Partner owner record picked in the dialog; when the typed code equals its UNIT_CODE,
   * validation reuses it without a server call. Cleared after every validate.
   */
  private Record cptrRecord = null;
  /**
   * Parent shop record picked in the dialog, reused by the shop number validation when UNIT_NUM
   * matches, then cleared.
   */
  private Record payModeRecord2 = null;
  /**
   * Set while a listener writes looked-up values back into the row, so the change listeners on
   * those columns return at once instead of starting another lookup.
   */
  private boolean lookupInProgress = false;
  /**
   * Regular expression that shop codes must match; an empty or null value turns the check off.
   */
  private String areaType;
  // Regular expression that shop codes must match
  private String filterText = "";
  /**
   * Compiled from filterText each time a code is validated.
   */
  private Pattern codePattern;
  // Regular expression that shop numbers must match
  private String namePrefix = "";
  /**
   * Compiled from namePrefix each time a shop number is validated.
   */
  private Pattern numPattern;

  /**
   * Opens the owner's unit picker for the shop code; returns null when the dialog is cancelled,
   * leaving the value unchanged.
   */
  private class MasterDataSetShopCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          ShopFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          null,
          null,
          false,
          true);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField(
            "UNIT_CODE").getString());
      }

      return result;
    }
  }

  /**
   * Validates a typed shop code. On a new row it resolves the unit and copies its fields into the
   * row; on an existing row it only trims and checks the pattern.
   */
  private class MasterDataSetShopCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Trimmed before the loading check so stored codes never keep surrounding blanks.
      variant.setString(variant.getString().trim());
      if (masterLoading || lookupInProgress){
        return ;
      }


      // The pattern is only applied when the code actually differs from the current value, so
      // reloading an unchanged code never fails.
      if (filterText != null && filterText.length()>0 &&  !ShopFrame.this.masterDataSet.getString("SHOP_CODE").equals(variant.getString().trim())){
        codePattern = Pattern.compile(filterText);
        if ( !codePattern.matcher(variant.getString().trim()).matches()){
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),DataModel.getDefault().getCaption("SHOP.SHOP_CODE")));
        }
      }
      if (dataSet.isEditingNewRow()) {
        if (variant.getString().length() == 0) {
          // An empty code clears SHOP_ID so a new row is never left tied to an earlier unit.
          variant.setNull(1);
          dataSet.setAssignedNull("SHOP_ID");
        }
        else {
          VariantHolder org = new VariantHolder();
          org.value = new TransientRecordSet();
          VariantHolder resultHolder = new VariantHolder();
          try {
            boolean succeed = SysUnitHelper.get(
                null,
                variant.toString(),
                null,
                true,
                ShopFrame.this,
                org,
                resultHolder);

            if (succeed) {
              Record record = ((RecordSet) org.value).getRecord(0);
              variant.setString(record.getField("UNIT_CODE").getString());

              // Raised around the copy so writes to SHOP_NAME and the other columns do not
              // re-enter these listeners.
              lookupInProgress = true;
              try {
                dataSet.setBigDecimal(
                    "SHOP_ID",
                    record.getField("UNIT_ID").getNumber());
                dataSet.setString(
                    "SHOP_NAME",
                    record.getField("UNIT_NAME").getString());

                for (int i = 0; i < record.fieldCount(); i++) {
                  String fieldName = ((RecordFieldFormat)record.getFormat().getFields().get(i)).getName();
                  // Every other unit field with a matching column is copied, converted to that
                  // column's type; identity, operator and update-time fields are skipped so the
                  // shop keeps its own.
                  if (!fieldName.equals("UNIT_ID") &&
                      !fieldName.equals("UNIT_CODE") &&
                      !fieldName.equals("UNIT_NAME") &&
                      !fieldName.equals("OPR_ID") &&
                      !fieldName.equals("OPR_CODE") &&
                      !fieldName.equals("OPR_NAME") &&
                      !fieldName.equals("UPD_TIME")) {

                    if (dataSet.hasColumn(fieldName) != null) {
                      dataSet.setVariant(
                          fieldName,
                          DataSetHelper.getValueFromField(
                          dataSet.getColumn(fieldName).
                          getDataType(),
                          record.getField(fieldName)));
                    }
                  }
                }
              }
              finally {
                lookupInProgress = false;
              }
            }
            else {
              dataSet.setAssignedNull("SHOP_ID");
              dataSet.setAssignedNull("SHOP_NAME");
            }
          }
          catch (Exception ex) {
            // Error 1004 is tied to the column and the shop code field so the message points at
            // the field being edited.
            throw new DataAwareException(1004,
                                         ex.getMessage(),
                                         column,
                                         ShopFrame.this.shopCodeField);
          }
        }
        showRowStatus();
      }
    }
  }

  /**
   * Checks the shop number against numPattern, then stores it trimmed. Unlike the code listener,
   * this runs even while the master is loading, but an unchanged value skips the check.
   */
  private class MasterDataSetShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      if (namePrefix != null && namePrefix.length() > 0 && !ShopFrame.this.masterDataSet.getString("SHOP_NUM").equals(variant.getString().trim())) {
        numPattern = Pattern.compile(namePrefix);
        if (!numPattern.matcher(variant.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),DataModel.getDefault().getCaption("SHOP.SHOP_NUM")));
        }
      }
      variant.setString(variant.getString().trim());
    }
  }

  /**
   * Picks an employee ("EM") of the current owner and returns their personnel number.
   */
  private class MasterDataSetManNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
          ShopFrame.this,
          ownerId,
          "EM",
          null,
          false,
          false);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField(
            "PRSNL_NUM").getString());
      }

      return result;
    }
  }

  /**
   * Resolves a typed personnel number to MAN_ID and MAN_NAME; a blank entry clears both.
   */
  private class MasterDataSetManNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (masterLoading || lookupInProgress) {
        return;
      }

      if (variant.getString().trim().length() == 0) {
        variant.setNull(1);

        dataSet.setAssignedNull("MAN_ID");
        dataSet.setAssignedNull("MAN_NAME");
        return;
      }

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      final VariantHolder orgHolder = new VariantHolder();
      orgHolder.value = new TransientRecordSet();
      final VariantHolder resultHolder = new VariantHolder();
      try {
        // Set before the lookup and reset in finally, so the writes below never trigger another
        // validation, even when the lookup throws.
        lookupInProgress = true;
        boolean success = SysPersonnelHelper.get(
            ownerId,
            variant.toString(),
            "EM",
            true,
            ShopFrame.this,
            orgHolder,
            resultHolder);
        if (success) {
          RecordSet recordSet = (RecordSet) orgHolder.value;
          dataSet.setBigDecimal("MAN_ID",
                                recordSet.getRecord(0).getField("PRSNL_ID").
                                getNumber());
          dataSet.setString("MAN_NAME",
                            recordSet.getRecord(0).getField("FULL_NAME").
                            getString());
          // The value is replaced with the stored number so the field shows the canonical form of
          // what was typed.
          variant.setString(recordSet.getRecord(0).getField("PRSNL_NUM").
                            getString());
        }
        else {
          dataSet.setAssignedNull("MAN_ID");
          dataSet.setAssignedNull("MAN_NAME");
        }
      }
      catch (Exception ex) {
        throw new DataAwareException(1004,
                                     ex.getMessage(),
                                     column,
                                     manNumField);
      }
      finally {
        lookupInProgress = false;
      }
    }
  }

  /**
   * Picks a partner unit ("PT"); the chosen record is kept so validation need not fetch it again.
   */
  private class MasterDataSetParnOwnerCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          ShopFrame.this,
          ownerId,
          "PT",
          null,
          false,
          true);
      if (recordSet != null) {
        cptrRecord = recordSet.getRecord(0);
        result = new Variant(Variant.STRING);
        result.setString(cptrRecord.getField(
            "UNIT_CODE").getString());
      }

      return result;
    }
  }

  /**
   * Resolves the partner owner code. Any accepted change clears the parent shop fields, since a
   * parent shop belongs to a specific owner.
   */
  private class MasterDataSetParnOwnerCodeColumnChangeListener extends
    ColumnChangeAdapter {
  public void validate(DataSet dataSet, Column column, Variant variant) {
    if (masterLoading || lookupInProgress) {
      return;
    }

    if (variant.getString().trim().length() == 0) {
      variant.setNull(1);

      dataSet.setAssignedNull("PARN_OWNER_ID");
      dataSet.setAssignedNull("PARN_OWNER_NAME");
    }
    else {
      final VariantHolder orgHolder = new VariantHolder();
      final VariantHolder resultHolder = new VariantHolder();
      resultHolder.value = new TransientRecordSet();
      // The picked record is reused only when its code equals the typed text; otherwise the unit
      // is fetched by code.
      if (cptrRecord == null ||
          !cptrRecord.getField("UNIT_CODE").equals(variant.toString())) {
        try {
          boolean success = SysUnitHelper.get(
              null,
              variant.toString(),
              null,
              true,
              ShopFrame.this,
              resultHolder,
              orgHolder);
          if (!success) {
            throw new Exception( (String) orgHolder.value);
          }
          cptrRecord = ( (RecordSet) resultHolder.value).getRecord(0);
          variant.setString(cptrRecord.getField("UNIT_CODE").getString());
        }
        catch (Exception ex) {
          throw new DataAwareException(1004,
                                       ex.getMessage(),
                                       column,
                                       parnOwnerCodeField);
        }
      }
      dataSet.setBigDecimal("PARN_OWNER_ID",
                            cptrRecord.getField("UNIT_ID").
                            getNumber());
      dataSet.setString("PARN_OWNER_NAME",
                        cptrRecord.getField("UNIT_NAME").getString());
      masterDataSet.setAssignedNull("PARN_SHOP_ID");
      masterDataSet.setAssignedNull("PARN_SHOP_NUM");
      masterDataSet.setAssignedNull("PARN_SHOP_NAME");
    }
    // Cleared on every path, so a stale pick is never applied to a later manual edit.
    cptrRecord = null;
    }
  }


  private class PayModeDataSetPayModeCodeCustomerEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      RecordSet recordSet = new PaymentModeFrame().select(ShopFrame.this, null, false);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("PAY_MODE_CODE").
                         getString());
      }

      return result;
    }
  }

  /**
   * Resolves a payment mode code to its id and name; an empty code clears both.
   */
  private class PayModeDataSetPayModeCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {

      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("PAY_MODE_ID");
        dataSet.setAssignedNull("PAY_MODE_NAME");
      }
      else {
        if (payModeRecord == null ||
            !payModeRecord.getField("PAY_MODE_CODE").getString().equals(
            variant.getString())) {

          PaymentMode payMode = (PaymentMode) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(PaymentMode.class);
          final VariantHolder recordSetHolder = new VariantHolder();
          // The service fills an array of record sets; only element 0 is prepared and read.
          recordSetHolder.value = new TransientRecordSet[2];
          ( (RecordSet[]) recordSetHolder.value)[0] = new TransientRecordSet();
          final VariantHolder resultHolder = new VariantHolder();

          try {
            boolean success = payMode.get(variant.toString(), recordSetHolder, resultHolder);
            if (!success) {
              throw new Exception( (String) resultHolder.value);
            }
            payModeRecord = ( (RecordSet[]) recordSetHolder.value)[0].
                getRecord(0);
          }
          catch (Exception ex) {
            // The server message is not passed on; the caller only sees that validation failed.
            throw new RuntimeException();
          }
        }
        dataSet.setBigDecimal("PAY_MODE_ID",
                              payModeRecord.getField("PAY_MODE_ID").getNumber());
        dataSet.setString("PAY_MODE_NAME",
                          payModeRecord.getField(
            "PAY_MODE_NAME").getString());
        payModeRecord = null;
      }
    }
  }

  /**
   * Parent shop fields are only kept for shop type "CT"; any other type clears them.
   */
  private class MasterDataSetShopTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (!variant.getString().equals("CT")) {
        dataSet.setAssignedNull("PARN_SHOP_ID");
        dataSet.setAssignedNull("PARN_SHOP_NUM");
        dataSet.setAssignedNull("PARN_SHOP_NAME");
      }

      showRowStatus();
    }
  }

  private class PayModeClearAction extends AbstractAction {
    PayModeClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),
            null
      );
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      // Only deletes when there is something to delete, including a new row that has not yet been
      // posted.
      if(ShopFrame.this.payModeDataSet.isOpen() && (!ShopFrame.this.payModeDataSet.isEmpty() || ShopFrame.this.payModeDataSet.isEditingNewRow())){
        ShopFrame.this.payModeDataSet.deleteAllRows();
      }
    }
  }

  /**
   * Area picker limited to areaType; returns the chosen AREA_CODE, or null when cancelled.
   */
  private class MasterDataSetShopAreaCodeCustomerEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      RecordSet recordSet = AreaSelectDialog.select(ShopFrame.this,areaType,false);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("AREA_CODE").
                         getString());
      }

      return result;
    }
  }

  /**
   * Looks up the typed area code within areaType and copies its long description into
   * SHOP_AREA_NAME.
   */
  private class MasterDataSetShopAreaCodeColumnChangedListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if(variant.getString().length() == 0){
        variant.setNull(1);
        dataSet.setAssignedNull("SHOP_AREA_CODE");
    }else{
      if (areaRecord == null ||
          !areaRecord.getField("AREA_CODE").getString().equals(
          variant.getString())) {
        Area ar = (Area) new RMIProxy(Consumer.getDefaultConsumer().
                                      getSession()).newStub(Area.class);
        final VariantHolder orgHolder = new VariantHolder();
        orgHolder.value = new TransientRecordSet();
        final VariantHolder resultHolder = new VariantHolder();
        try {
          boolean succeeded = ar.getByCode(areaType,
                                           variant.toString(),
                                           orgHolder,
                                           resultHolder);
          if (!succeeded) {
            throw new Exception( (String) resultHolder.value);
          }
          areaRecord = ( (RecordSet) orgHolder.value).getRecord(0);
        }
        catch (Exception ex) {
          throw new RuntimeException();
        }
      }
      dataSet.setString("SHOP_AREA_NAME",areaRecord.getField("LONG_DESC").getString());
      areaRecord = null;
      }
    }
  }

  /**
   * Lists shops ("SM") under the row's partner owner, or under the current owner when none is set.
   */
  private class MasterDataSetParnShopNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;
       BigDecimal ownerId = null;
       if(!dataSet.isNull("PARN_OWNER_ID")){
         ownerId = dataSet.getBigDecimal("PARN_OWNER_ID");
       }else{
      ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
       }
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ShopFrame.this,
          ownerId,
          "SM",
          null,
          false,
          true);
      if (recordSet != null) {
        payModeRecord2 = recordSet.getRecord(0);
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField(
            "UNIT_NUM").getString());
      }

      return result;
    }
  }

  private class MasterDataSetParnShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (lookupInProgress || masterLoading){
        return;
      }
      if (variant.getString().trim().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("PARN_SHOP_ID");
        dataSet.setAssignedNull("PARN_SHOP_NAME");
      }
      else {
        // A value taken from the picker is used as picked; a typed number is looked up under the
        // partner owner, whose presence is judged by the text field here rather than by
        // PARN_OWNER_ID.
        if (payModeRecord2 == null || !payModeRecord2.getField("UNIT_NUM").getString().equals(variant.toString())) {
          BigDecimal ownerId = null;
          if(parnOwnerCodeField.getText().trim().length()>0){
            ownerId = dataSet.getBigDecimal("PARN_OWNER_ID");
          }else{
            ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
          }
          final VariantHolder orgHolder = new VariantHolder();
          orgHolder.value = new TransientRecordSet();
          final VariantHolder resultHolder = new VariantHolder();
          lookupInProgress = true;
          try {
            boolean success = SysUnitHelper.get(
                ownerId,
                variant.toString(),
                "SM",
                true,
                ShopFrame.this,
                orgHolder,
                resultHolder);
            if (!success) {
              throw new Exception( (String) resultHolder.value);
            }
            payModeRecord2 = ( (RecordSet) orgHolder.value).getRecord(0);
            variant.setString(payModeRecord2.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(),
                                         column,
                                         parnShopNumField);
          }finally{
            lookupInProgress = false;
          }
        }
        dataSet.setBigDecimal("PARN_SHOP_ID", payModeRecord2.getField("UNIT_ID").getNumber());
        dataSet.setString("PARN_SHOP_NAME", payModeRecord2.getField("UNIT_NAME").getString());
      }
      // Cleared on every path, including the blank one, so each edit starts without a cached
      // record.
      payModeRecord2 = null;
    }
  }

  /**
   * The special formula tab is only usable while UNIV_SP_FML is false.
   */
  private class MasterDataSetUnivSpFmlColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (masterDataSet.isOpen()) {
        tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(spFmlPanel),
                                !BoolStr.getBoolean(masterDataSet.getString(
                                                     "UNIV_SP_FML")));
      }
    }
  }

  /**
   * The rent value tab is only usable while UNIV_RENT_VAL is false.
   */
  private class MasterDataSetUnivRentValColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (masterDataSet.isOpen()) {
        tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(rentValPanel),
                                !BoolStr.getBoolean(masterDataSet.getString(
                                                     "UNIV_RENT_VAL")));
      }
    }
  }
}
