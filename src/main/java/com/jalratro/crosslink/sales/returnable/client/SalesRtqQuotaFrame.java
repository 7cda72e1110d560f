/*
 * Provides a single-table editing window for return quota rows, keyed by vendee, PSA_CTLR and
 * product class. prepareData sets the entity class and key columns and fetches the BOOLEAN and
 * PS_ROLE code record sets; prepared then loads them into local data sets. Entering or picking a
 * vendee number triggers a remote Vendee lookup that fills VENDEE_ID, VENDEE_NAME and PSA_CTLR.
 * Product class codes resolve the same way through ProductClassHelper, with the picker handing its
 * chosen record to the change listener through the prodClsRecord field. A row can be modified or
 * saved only when its PSA_CTLR is "R", and the search panel gets pickers for vendee number and
 * product class code.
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
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtqQuota;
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

public class SalesRtqQuotaFrame extends SingleDataSetFrame {
  private StorageDataSet booleanSet;
  private StorageDataSet psRoleSet;
  /**
   * Holds the vendee lookup result only inside the change listener, which resets it to null once
   * the row fields are copied.
   */
  private Record vendeeRecord = null;
  /**
   * Carries the record chosen in the product class picker from customEdit to the change listener,
   * so validate can skip the server lookup when the code still matches; validate clears it after
   * use.
   */
  private Record prodClsRecord = null;

  /**
   * The bundle name is the package name plus ".Res", for example
   * com.jalratro.crosslink.sales.returnable.client.Res; it supplies the message shown when a save
   * is refused.
   */
  private static ResourceBundle messages =
      ResourceBundle.getBundle( (new StringBuilder(SalesRtqQuotaFrame.class.
                                                   getPackage().getName())).append(".Res").toString());

  public SalesRtqQuotaFrame() {

   // Column setup errors are printed and swallowed, so the frame is still packed with whatever
   // columns were set.
   try {
      this.initColumns();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /**
   * Builds twelve columns bound by model name to RTQ_QTA, VENDEE and PROD_CLS fields. Ids and
   * PSA_CTLR are hidden, and derived names and quantities are read-only. The two code columns each
   * get a picker (custom edit) and a change listener.
   */
  private void initColumns() throws Exception {
    booleanSet = new StorageDataSet();
    psRoleSet = new StorageDataSet();

    Column column_VENDEE_ID = new Column();
    column_VENDEE_ID.setVisible(0);
    column_VENDEE_ID.setModel("RTQ_QTA.VENDEE_ID");
    Column column_VENDEE_NUM = new Column();
    // Only VENDEE_NUM, PROD_CLS_CODE and ADJ_QTA get this header colour, and these are the columns
    // the user enters.
    column_VENDEE_NUM.setHeaderForeground(SystemColor.activeCaption);
    column_VENDEE_NUM.setCustomEditable(true);
    // The custom edit listener returns the number picked in the dialog; the change listener then
    // resolves any new value, whether typed or picked.
    column_VENDEE_NUM.addColumnCustomEditListener(new
        MainDataSetVendeeNumColumnCustomEditListener());
    column_VENDEE_NUM.addColumnChangeListener(new
                                              MainDataSetVendeeNumColumnChangeListener());
    column_VENDEE_NUM.setModel("VENDEE.VENDEE_NUM");
    Column column_VENDEE_NAME = new Column();
    column_VENDEE_NAME.setEditable(false);
    column_VENDEE_NAME.setModel("VENDEE.VENDEE_NAME");
    Column column_PSA_CTLR = new Column();
    column_PSA_CTLR.setVisible(0);
    column_PSA_CTLR.setModel("RTQ_QTA.PSA_CTLR");
    Column column_PROD_CLS_ID = new Column();
    column_PROD_CLS_ID.setVisible(0);
    column_PROD_CLS_ID.setModel("RTQ_QTA.PROD_CLS_ID");
    Column column_PROD_CLS_CODE = new Column();
    column_PROD_CLS_CODE.setHeaderForeground(SystemColor.activeCaption);
    column_PROD_CLS_CODE.setCustomEditable(true);
    column_PROD_CLS_CODE.addColumnCustomEditListener(new
        DetailDataSetProdClsCodeColumnCustomEditListener());
    column_PROD_CLS_CODE.addColumnChangeListener(new
                                                 DetailDataSetProdClsCodeColumnChangeListener());
    column_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column_PROD_NAME = new Column();
    column_PROD_NAME.setEditable(false);
    column_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
    Column column_RTQ_QTA = new Column();
    column_RTQ_QTA.setEditable(false);
    column_RTQ_QTA.setModel("RTQ_QTA.RTQ_QTA");
    Column column_ADJ_QTA = new Column();
    column_ADJ_QTA.setHeaderForeground(SystemColor.activeCaption);
    column_ADJ_QTA.setModel("RTQ_QTA.ADJ_QTA");
    Column column_USED_QTY = new Column();
    column_USED_QTY.setEditable(false);
    column_USED_QTY.setModel("RTQ_QTA.USED_QTY");
    Column column_FRZ_QTY = new Column();
    column_FRZ_QTY.setEditable(false);
    column_FRZ_QTY.setModel("RTQ_QTA.FRZ_QTY");
    Column column_EXPD_DATE = new Column();
    column_EXPD_DATE.setEditable(false);
    column_EXPD_DATE.setModel("RTQ_QTA.EXPD_DATE");

    // The array order is the column order. The three names used as keyColumns in prepareData are
    // all among these columns.
    this.dataSet.setColumns(new Column[] {column_VENDEE_ID, column_VENDEE_NUM,column_VENDEE_NAME,
                            column_PSA_CTLR, column_PROD_CLS_ID,
                            column_PROD_CLS_CODE, column_PROD_NAME, column_RTQ_QTA,
                            column_ADJ_QTA, column_USED_QTY, column_FRZ_QTY,
                            column_EXPD_DATE});

    setTitle(DataModel.getDefault().getCaption("SL_RTQ_QTA"));
    // The preferred size scales with row height, 30 rows wide by 18 high; for example, a 20-pixel
    // row gives 600 by 360.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 18));
  }

  /**
   * Sets the entity class and the composite key. It returns the two code record sets in the fixed
   * order BOOLEAN then PS_ROLE, which prepared relies on by index.
   */
  protected Object prepareData() throws Exception {
    entityClass = SalesRtqQuota.class;
    keyColumns = new String[] {"VENDEE_ID", "PSA_CTLR", "PROD_CLS_ID"};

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
   * Each flag is checked against its own privilege code with Global.UNKNOWN_ID as the object id,
   * and one VariantHolder is passed to all four calls.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SALES_RTQ_QUOTA_VIEW",
                                       Global.UNKNOWN_ID, vh);
    canInsert = SysUserPaHelper.validate(null, "SALES_RTQ_QUOTA_ADD",
                                         Global.UNKNOWN_ID, vh);
    canModify = SysUserPaHelper.validate(null, "SALES_RTQ_QUOTA_MODIFY",
                                         Global.UNKNOWN_ID, vh);
    canDelete = SysUserPaHelper.validate(null, "SALES_RTQ_QUOTA_DELETE",
                                         Global.UNKNOWN_ID, vh);
  }


  /**
   * Runs for the current row. It locks both vendee columns when PSA_CTLR is "E" and makes them
   * editable for any other value, so VENDEE_NAME can become editable despite its read-only setup
   * in initColumns.
   */
  protected void showRowStatus(){
    // vendee columns are not editable when PSA_CTLR is "E"
    boolean isEditable=true;
    String psa_ctlr = dataSet.getString("PSA_CTLR").toString();
    if(psa_ctlr != null &&psa_ctlr.equals("E"))
      isEditable = false;

    dataSet.getColumn("VENDEE_NUM").setEditable(isEditable);
    dataSet.getColumn("VENDEE_NAME").setEditable(isEditable);
  }

  /**
   * Only PSA_CTLR "R" allows modification; any other value, including an empty one, returns false.
   */
  protected boolean canModifyRow() {
    String psa_ctlr = dataSet.getString("PSA_CTLR").toString();
    if(psa_ctlr != null && psa_ctlr.equals("R"))
        return true;
    else
        return false;
  }



  /**
   * The checks run in order: an empty VENDEE_NUM, then an empty PROD_CLS_CODE, raises a
   * required-column error tied to the table. Only then is PSA_CTLR tested, and anything but "R"
   * refuses the save. Example: vendee and class filled with PSA_CTLR "E" throws the DataException.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("VENDEE_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"), listTable);

    if (row.getString("PROD_CLS_CODE").length() == 0)
      throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), listTable);

    String psa_ctlr = row.getString("PSA_CTLR").toString();
    if(psa_ctlr != null && psa_ctlr.equals("R"))
        return;
    else
        throw new DataException(messages.getString("MSG_RTQ_QTA_CAN_NOT_BE_SAVED"));
  }

  /**
   * Binds one picker callback to both the VENDEE_NUM and PROD_CLS_CODE condition items; the
   * callback branches on the item name.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"VENDEE_NUM", "PROD_CLS_CODE"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
        Object value = null;
        String name = item.name;

        RecordSet rs;

        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

        if (name.equals("VENDEE_NUM")) {
          // Opens the owner unit dialog for type "VE" under the current owner id, with multiple
          // selection allowed.
          rs = SysOwnerUnitSelectDialog.select(SalesRtqQuotaFrame.this, ownerId,
                                               "VE", null, true, true);

          // When the dialog returns null, value stays null and pick returns false.
          if (rs != null) {
            int i = rs.recordCount();

            // More than one record yields a String array of every UNIT_NUM, so three picks give a
            // three-element array; otherwise the first record's UNIT_NUM is used as a plain
            // String. The counter i is reused as the loop index.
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
        else
        {
          if (name.equals("PROD_CLS_CODE")) {
                // Opens the product class dialog in multi-select mode, and the same
                // single-string-versus-array rule applies to PROD_CLS_CODE.
                rs = ProductClassSelectDialog.select(SalesRtqQuotaFrame.this,
                    null, true, false);
            if (rs != null )
            {
              int i = rs.recordCount();

              if (i > 1) {
                String[] NUMs = new String[i];

                for (i = 0; i < NUMs.length; ++i)
                  NUMs[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();

                value = NUMs;
              }
              else
                value = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
            }
          }

        }

        // The holder is written only when something was picked, and the boolean result tells the
        // caller whether it was.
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
   * Runs before a new PROD_CLS_CODE is stored. An empty code clears PROD_CLS_ID and PROD_NAME;
   * otherwise the code is resolved to a product class record whose id and name are copied into the
   * row.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      String prodClsCode = newValue.getString();

      if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
      }
      else {

        // The server lookup is skipped only when customEdit left a record whose code equals the
        // new value; typed codes, or a different code after a pick, go to ProductClassHelper.
        if (prodClsRecord == null ||
            !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
                prodClsCode)) {
          VariantHolder stk = new VariantHolder();
          // Passes a two-slot array with only slot 0 filled through the holder; the result is read
          // from slot 0 of whatever the holder contains afterwards.
          TransientRecordSet[] stkSets = new TransientRecordSet[2];
          stkSets[0] = new TransientRecordSet();
          stk.value = stkSets;

          VariantHolder cause = new VariantHolder();

          // On failure, the returned cause text becomes the exception message, which vetoes the
          // new value.
          if (!ProductClassHelper.get(prodClsCode, true, SalesRtqQuotaFrame.this,
                                     stk, cause))
            throw new Exception( (String) cause.value);

            prodClsRecord = ( (RecordSet[]) stk.value)[0].getRecord(0);
            // Replaces the entered value with the code stored in the record, so the column keeps
            // the record's form of the code.
            newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        }

        dataSet.setBigDecimal("PROD_CLS_ID",
                            prodClsRecord.getField("PROD_CLS_ID").getNumber());

        dataSet.setString("PROD_NAME",
                          prodClsRecord.getField("PROD_NAME").getString());
        // Clearing the cached record means a later edit with the same code does a fresh lookup.
        prodClsRecord = null;
      }
    }
  }

  /**
   * Opens the product class dialog in single-select mode and caches the first record in
   * prodClsRecord for the change listener. It returns that record's code as the new value, or null
   * when the dialog returns null.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = ProductClassSelectDialog.select(SalesRtqQuotaFrame.this, null, false, false);
      if (rs != null) {
          prodClsRecord = rs.getRecord(0);
          Variant ret = new Variant( (short) 16);
          ret.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        return ret;
      }
      return null;
    }
  }


  /**
   * An empty number sets the value null and clears VENDEE_ID and VENDEE_NAME, leaving PSA_CTLR as
   * it was. Otherwise the vendee's PSA_CTLR, VENDEE_ID and VENDEE_NAME are copied in, and that
   * PSA_CTLR is what showRowStatus, canModifyRow and validateData test.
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
        // A new stub is built from the current session on every non-empty change.
        Vendee vendee = (new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession())).
            newStub(Vendee.class);

        VariantHolder vhRs = new VariantHolder();
        vhRs.value = new TransientRecordSet();

        // The lookup key is the entered number paired with the owner id from the consumer
        // environment.
        Object[] key = new Object[2];
        key[0] = newValue.getString();
        key[1] = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"); // 业主单位ID
        VariantHolder cause = new VariantHolder();
        // Any failure, including get returning false, is rethrown as a DataAwareException tied to
        // this column, rejecting the value.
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
   * Opens the single-select owner unit dialog for type "VE" and returns the chosen UNIT_NUM.
   * Because nothing is cached, the change listener always performs the remote lookup.
   */
  private class MainDataSetVendeeNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = SysOwnerUnitSelectDialog.select(SalesRtqQuotaFrame.this,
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
