/*
 * Provides a single-table editing window for return value quotas, keyed by vendee and PSA_CTLR,
 * with no product class. prepareData sets the entity class and key and fetches the BOOLEAN and
 * PS_ROLE code sets, which prepared loads into local data sets. Entering or picking a vendee
 * number runs a remote Vendee lookup that fills VENDEE_ID, VENDEE_NAME and PSA_CTLR. That PSA_CTLR
 * decides whether the vendee columns stay editable and whether the row may be saved, which happens
 * only for "R".
 */
package com.jalratro.crosslink.sales.returnable.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtvQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ResourceBundle;

public class SalesRtvQuotaFrame extends SingleDataSetFrame {
  private StorageDataSet booleanSet;
  private StorageDataSet psRoleSet;
  /**
   * Holds the vendee lookup result only inside the change listener, which sets it back to null
   * after copying fields.
   */
  private Record vendeeRecord = null;

  /**
   * Loads the bundle named after this package plus ".Res"; it supplies the refusal message used by
   * validateData.
   */
  private static ResourceBundle messages =
      ResourceBundle.getBundle( (new StringBuilder(SalesRtvQuotaFrame.class.
                                                   getPackage().getName())).append(".Res").toString());

  public SalesRtvQuotaFrame() {

   // Column setup errors are printed and swallowed, so pack still runs.
   try {
      this.initColumns();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /**
   * Builds eight columns bound to RTV_QTA and VENDEE fields, tracking values (USED_VAL, FRZ_VAL)
   * rather than quantities. The id and PSA_CTLR columns are hidden.
   */
  private void initColumns() throws Exception {
    booleanSet = new StorageDataSet();
    psRoleSet = new StorageDataSet();

    Column column_VENDEE_ID = new Column();
    column_VENDEE_ID.setVisible(0);
    column_VENDEE_ID.setModel("RTV_QTA.VENDEE_ID");
    Column column_VENDEE_NUM = new Column();
    column_VENDEE_NUM.setHeaderForeground(SystemColor.activeCaption);
    column_VENDEE_NUM.setCustomEditable(true);
    // The picker supplies a number, and the change listener then resolves every new value, whether
    // typed or picked.
    column_VENDEE_NUM.addColumnCustomEditListener(new
        MainDataSetVendeeNumColumnCustomEditListener());
    column_VENDEE_NUM.addColumnChangeListener(new
                                              MainDataSetVendeeNumColumnChangeListener());
    column_VENDEE_NUM.setModel("VENDEE.VENDEE_NUM");
    Column column_VENDEE_NAME = new Column();
    // VENDEE_NAME gets no read-only setting here; showRowStatus decides its editability per row.
    column_VENDEE_NAME.setModel("VENDEE.VENDEE_NAME");
    Column column_RTV_QTA = new Column();
    column_RTV_QTA.setEditable(false);
    column_RTV_QTA.setModel("RTV_QTA.RTV_QTA");
    Column column_ADJ_QTA = new Column();
    column_ADJ_QTA.setHeaderForeground(SystemColor.activeCaption);
    column_ADJ_QTA.setModel("RTV_QTA.ADJ_QTA");
    Column column_USED_VAL = new Column();
    column_USED_VAL.setEditable(false);
    column_USED_VAL.setModel("RTV_QTA.USED_VAL");
    Column column_FRZ_VAL = new Column();
    column_FRZ_VAL.setEditable(false);
    column_FRZ_VAL.setModel("RTV_QTA.FRZ_VAL");
    Column column_PSA_CTLR = new Column();
    column_PSA_CTLR.setVisible(0);
    column_PSA_CTLR.setModel("RTV_QTA.PSA_CTLR");

    // Display order differs from construction order, with PSA_CTLR placed fourth; both key columns
    // appear here.
    this.dataSet.setColumns(new Column[] {column_VENDEE_ID, column_VENDEE_NUM,column_VENDEE_NAME,
                            column_PSA_CTLR,column_RTV_QTA,
                            column_ADJ_QTA, column_USED_VAL, column_FRZ_VAL});

    setTitle(DataModel.getDefault().getCaption("SL_RTV_QTA"));
    // Sized to 30 row heights wide by 18 high; for example, 20-pixel rows give 600 by 360.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 18));
  }

  /**
   * Uses a two-part key of VENDEE_ID and PSA_CTLR, and returns the BOOLEAN and PS_ROLE code sets
   * in that order for prepared to read by index.
   */
  protected Object prepareData() throws Exception {
    entityClass = SalesRtvQuota.class;
    keyColumns = new String[] {"VENDEE_ID","PSA_CTLR"};

    RecordSet[] ret = new RecordSet[2];
    ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    ret[1] = SysCodeHelper.getRecordSet("PS_ROLE");
    return ret;
  }

  /**
   * Unpacks by position: index 0 goes into booleanSet and index 1 into psRoleSet.
   */
  protected void prepared(Object result) {
    RecordSet[] prData = (RecordSet[])result;
    DataSetHelper.loadFromRecordSet(booleanSet, prData[0]);
    DataSetHelper.loadFromRecordSet(psRoleSet, prData[1]);

  }

  /**
   * Checks each of the four flags against its own privilege code with Global.UNKNOWN_ID, sharing
   * one holder across the calls.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SALES_RTV_QUOTA_VIEW",
                                       Global.UNKNOWN_ID, vh);
    canInsert = SysUserPaHelper.validate(null, "SALES_RTV_QUOTA_ADD",
                                         Global.UNKNOWN_ID, vh);
    canModify = SysUserPaHelper.validate(null, "SALES_RTV_QUOTA_MODIFY",
                                         Global.UNKNOWN_ID, vh);
    canDelete = SysUserPaHelper.validate(null, "SALES_RTV_QUOTA_DELETE",
                                         Global.UNKNOWN_ID, vh);
  }




  /**
   * Runs for the current row. It locks both vendee columns when PSA_CTLR is "E" and makes them
   * editable for any other value.
   */
  protected void showRowStatus(){
    // vendee columns are not editable when PSA_CTLR is "E"
    boolean isEditable = true;

    String psa_ctlr = dataSet.getString("PSA_CTLR").toString();
    if(psa_ctlr != null && psa_ctlr.equals("E"))
      isEditable = false;

    dataSet.getColumn("VENDEE_NUM").setEditable(isEditable);
    dataSet.getColumn("VENDEE_NAME").setEditable(isEditable);
  }




  /**
   * Rejects an empty VENDEE_NUM first with a required-column error tied to the table. It then
   * refuses the save unless PSA_CTLR is exactly "R", so a vendee filled with PSA_CTLR "E" raises
   * the DataException.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("VENDEE_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"), listTable);

    String psa_ctlr = row.getString("PSA_CTLR");
    if(psa_ctlr != null && psa_ctlr.equals("R"))
        return;
    else
        throw new DataException(messages.getString("MSG_RTV_QTA_CAN_NOT_BE_SAVED"));
  }

  /**
   * Only the VENDEE_NUM condition item gets a picker; any other name leaves value null and returns
   * false.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"VENDEE_NUM"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
        Object value = null;
        String name = item.name;

        RecordSet rs;

        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

        if (name.equals("VENDEE_NUM")) {
          // Opens the owner unit dialog for type "VE" under the current owner, with multiple
          // selection allowed.
          rs = SysOwnerUnitSelectDialog.select(SalesRtvQuotaFrame.this, ownerId,
                                               "VE", null, true, true);

          if (rs != null) {
            int i = rs.recordCount();

            // Two or more picks yield a String array of their UNIT_NUMs; otherwise the first
            // record's UNIT_NUM is used as a plain String.
            if (i > 1) {
              String[] unitNums = new String[i];

              for (i = 0; i < unitNums.length; ++i)
                unitNums[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

              value = unitNums;
            }
            else
              value = rs.getRecord(0).getField("UNIT_NUM").getString();
          }
        }

        // The holder is written only when a value was picked, and the result reports whether it
        // was.
        if (value != null)
          valueHolder.value = value;

        if (value != null)
          return true;
        else
          return false;
      }
    }
                                    );
  }

  /**
   * An empty number sets the value null and clears VENDEE_ID and VENDEE_NAME, keeping PSA_CTLR.
   * Otherwise it fetches the vendee by number and owner id and copies PSA_CTLR, VENDEE_ID and
   * VENDEE_NAME into the row.
   */
  private class MainDataSetVendeeNumColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {

      if (newValue.getString().length() == 0) {
        // 置空
        newValue.setNull(1);
        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NAME");
      }
      else {
        // A fresh remote stub is made from the current session for each non-empty change.
        Vendee vendee = (new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession())).
            newStub(Vendee.class);

        VariantHolder vhRs = new VariantHolder();
        vhRs.value = new TransientRecordSet();

        Object[] key = new Object[2];
        key[0] = newValue.getString();
        key[1] = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"); // 业主单位ID
        VariantHolder cause = new VariantHolder();
        // A false return from get is turned into an exception carrying the cause text. Every
        // failure then becomes a DataAwareException on this column, vetoing the value.
        try {
          if (!vendee.get(key, vhRs, cause))
            throw new Exception( (String) cause.value);

          vendeeRecord = ( (RecordSet) vhRs.value).getRecord(0);
          dataSet.setString("PSA_CTLR", vendeeRecord.getField("PSA_CTLR").getString());
          dataSet.setBigDecimal("VENDEE_ID",
                              vendeeRecord.getField("VENDEE_ID").getNumber());
          dataSet.setString("VENDEE_NAME",
                            vendeeRecord.getField("VENDEE_NAME").getString());
          vendeeRecord = null;
        }
        catch (Exception e) {
          throw new DataAwareException(1004,
                                       e.getMessage(),
                                       column,
                                       null);
        }
      }
    }
  }

  /**
   * Opens the single-select "VE" owner unit dialog and returns the first record's UNIT_NUM, or
   * null when the dialog returns null.
   */
  private class MainDataSetVendeeNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = SysOwnerUnitSelectDialog.select(SalesRtvQuotaFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
          null, false, true);
      if (rs != null) {
        Variant ret = new Variant( (short) 16);
        ret.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
        return ret;
      }
      return null;
    }
  }
}
