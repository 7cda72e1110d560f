/*
 * Provides a Swing internal frame for batch-loading shop records. Rows are typed, copied or
 * imported into the in-memory StorageDataSet shopSet, which a JdbTable shows, and Generate sends
 * every row to the remote ShopLoad service in one call. When the frame first opens, a background
 * worker fetches the code lists, the optional ad-schedule list, the shop-area type, the server
 * date and a permission flag, and its hook then fills the pick-list datasets or closes the frame.
 * Column listeners turn typed or picked codes into id and name values through remote lookups, and
 * they share the suppressEvents flag so their own writes skip the other listeners. The edit
 * listener fills defaults on insert, copies a pending ditto row and checks required columns before
 * a row is stored.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.AddressEditor;
import com.jalratro.crosslink.config.client.AreaSelectDialog;
import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.crosslink.retail.ad.intf.AdSchedule;
import com.jalratro.crosslink.retail.document.intf.DepartmentStore;
import com.jalratro.crosslink.retail.document.intf.ShopLoad;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopLoadFrame extends FunctionFrame {

  /**
   * Like the other action fields, this is initialised before the constructor body runs, so buildUi
   * can attach it to its toolbar button.
   */
  private CloseAction closeAction = new CloseAction();

  /**
   * Construct this frame.
   */
  public ShopLoadFrame() {
    // Read before buildUi because buildUi decides from it whether the ADS_NAME column gets a pick
    // list or is hidden, and the lookup load decides from it whether to ask AdSchedule for a list.
    adEnabled = AttributeChecker.isEnabled("RETAIL.AD");

    try {
      // Any exception is only printed, and construction goes on to pack() with whatever buildUi
      // managed to create.
      buildUi();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // invokes the layout manager to size the components on this frame
    pack();
  }

  /**
   * Holds the rows being loaded; it is the dataset behind listTable and the one Generate
   * serialises and sends to the server.
   */
  private StorageDataSet shopSet;

  /**
   * The initial true lasts only until the constructor body overwrites it with the result of
   * AttributeChecker for "RETAIL.AD".
   */
  private boolean adEnabled = true;

  /**
   * Keeps the toolbar and the row counter in step with shopSet: dataChanged refreshes them for
   * every event except one whose ID is 3, and postRow lets a post through only while the dataset
   * is open.
   */
  private class ListDataSetDataChangeListener extends DataChangeAdapter {
    @Override
    public void dataChanged(DataChangeEvent event) {
      if (event.getID() == 3) {
        return;
      }
      updateState();
    }

    @Override
    public void postRow(DataChangeEvent event) throws Exception {
      // Falls back to shopSet when no dataset is bound to the table, so the open check always has
      // a dataset to test.
      DataSet ds = listTable.getDataSet();

      if (ds == null) {
        ds = shopSet;
      }

      // On a closed dataset the post is dropped; only an open one reaches the adapter's default
      // handling.
      if (!ds.isOpen()) {
        return;
      }

      super.postRow(event);
    }
  }

  /**
   * added, deleted and updated only refresh the toolbar; inserted fills defaults for a new row;
   * adding and updating run checkRequired before a row is stored. inserted, adding and updating do
   * nothing while suppressEvents is set.
   */
  private class ListDataSetEditListener extends EditAdapter {
    @Override
    public void added(DataSet dataSet) {
      updateState();
    }

    @Override
    public void deleted(DataSet dataSet) {
      updateState();
    }

    @Override
    public void updated(DataSet dataSet) {
      updateState();
    }

    @Override
    public void inserted(DataSet dataSet) {
      if (suppressEvents) {
        return;
      }

      // Each of these eleven defaults is a column that checkRequired rejects when null, so a
      // freshly inserted row passes those checks unless the user clears one of them.
      shopSet.setString("SHOP_TYPE", "SS");
      shopSet.setString("IS_CMS", "F");
      shopSet.setString("CT_DEP", "T");
      shopSet.setString("VIP_ACPT", "T");
      shopSet.setString("DEP_ACPT", "T");
      shopSet.setString("CC_ENABLED", "F");
      shopSet.setString("SV_ENABLED", "T");
      shopSet.setString("SHOP_STATUS", "A");
      shopSet.setString("UNIT_STATUS", "A");
      shopSet.setString("SHARED", "T");
      shopSet.setString("RECRUITABLE", "T");
      // FSCL_DATE defaults to the server date that fetchLookups stored, converted to java.sql.Date
      // for setDate; the loading worker must have set serverDate before the first insert, or
      // getTime() would be called on null.
      shopSet.setDate("FSCL_DATE", new java.sql.Date(serverDate.getTime()));

      // Without a pending ditto row the defaults above are all a new row gets.
      if (dittoRecord == null) {
        return;
      }

      int idx;

      // Copy the non-calculated columns of the ditto source row
      for (idx = 0; idx < shopSet.getColumnCount(); idx++) {
         if (shopSet.getColumn(idx).getCalcType() != 0) {
            continue;
         }

         Variant value = new Variant();

         DataSetHelper.loadValueFromField(0, value,
            dittoRecord.getField(shopSet.getColumn(idx).getColumnName()));
         shopSet.setVariant(idx, value);
      }

      // Clearing the record makes the ditto one-shot: the next New starts from the defaults alone.
      dittoRecord = null;
    }

    @Override
    public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
      if (suppressEvents) {
        return;
      }

      // A row being added has no earlier version, so no old row is passed.
      checkRequired(row, null);
    }

    @Override
    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
        throws Exception {
      if (suppressEvents) {
        return;
      }

      checkRequired(row, oldRow);
    }
  }

  /**
   * Resolves a typed shop code to a unit. An empty code becomes assigned null together with
   * SHOP_ID. Otherwise SysUnitHelper.get looks it up with no owner or type filter; on success the
   * stored value becomes the unit's UNIT_CODE, SHOP_ID and SHOP_NAME are set and the remaining
   * matching unit fields are copied. A lookup that reports failure only nulls SHOP_ID and
   * SHOP_NAME.
   */
  private class ListDataSetShopCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }

      // Only a new row is checked; editing the code of a row that already exists passes the value
      // through without a lookup.
      if (!dataSet.isEditingNewRow()) {
        return;
      }

      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_ID");
      } else {
        VariantHolder resultHolder = new VariantHolder();

        // The helper fills the record set placed in resultHolder, and the first record in it is
        // taken as the match.
        resultHolder.value = new TransientRecordSet();

        VariantHolder errorHolder = new VariantHolder();

        try {
          if (SysUnitHelper.get(null, value.toString(), null, true, ShopLoadFrame.this,
              resultHolder, errorHolder)) {
            Record unitRecord = ((RecordSet)resultHolder.value).getRecord(0);

            // Changing the Variant inside validate changes what is stored, so the cell ends up
            // holding the code exactly as the unit record has it rather than as typed.
            value.setString(unitRecord.getField("UNIT_CODE").getString());

            // Raised before the writes below so that any copied column with a validating listener
            // returns early instead of starting its own lookup; the finally block lowers it even
            // when a write throws.
            suppressEvents = true;

            try {
              dataSet.setBigDecimal("SHOP_ID",
                  unitRecord.getField("UNIT_ID").getNumber());
              dataSet.setString("SHOP_NAME",
                  unitRecord.getField("UNIT_NAME").getString());

              // Copy the remaining unit fields into matching columns
              for (int idx = 0; idx < unitRecord.fieldCount(); idx++) {
                String name =
                    unitRecord.getFormat().getFields().get(idx).getName();

                // Skips the fields set just above, the operator and update-time fields, and every
                // field for which shopSet has no column of that name.
                if (name.equals("UNIT_ID") || name.equals("UNIT_CODE")
                    || name.equals("UNIT_NAME") || name.equals("OPR_ID")
                    || name.equals("OPR_CODE") || name.equals("OPR_NAME")
                    || name.equals("UPD_TIME") || (dataSet.hasColumn(name) == null)) {
                  continue;
                }

                // Each value is converted to the data type of the target column before it is set.
                dataSet.setVariant(name, DataSetHelper.getValueFromField(
                    dataSet.getColumn(name).getDataType(), unitRecord.
                    getField(name)));
              }
            } finally {
              suppressEvents = false;
            }
          } else {
            // Unlike the parent-shop lookup, failure here raises no error: the typed code stays
            // and only the id and name are cleared.
            dataSet.setAssignedNull("SHOP_ID");
            dataSet.setAssignedNull("SHOP_NAME");
          }
        } catch (Exception ex) {
          // Any exception, including one from the remote call, is rethrown as an INVALID_VALUE
          // DataAwareException bound to this column, carrying the original message.
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
              ex.getMessage(), column, null);
        }
      }
    }
  }

  /**
   * Opens the owner-unit picker for the current OWNER_ID from the consumer environment and returns
   * the chosen unit's UNIT_CODE, which then goes through the shop-code validator; it returns null
   * when nothing is selected.
   */
  private class ListDataSetShopCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet;

      selectedRecordSet = SysOwnerUnitSelectDialog.select(ShopLoadFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, null, false, true);

      if (selectedRecordSet != null) {
        Variant value = new Variant(Variant.STRING);

        value.setString(selectedRecordSet.getRecord(0).getField("UNIT_CODE").
                        getString());

        return value;
      }

      return null;
    }
  }

  /**
   * When SHOP_TYPE changes to anything other than "CT" the three parent-shop columns are nulled,
   * so only that type keeps a parent shop; checkRequired applies the same rule again when a row is
   * stored.
   */
  private class ListDataSetShopTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (!value.getString().equals("CT")) {
        dataSet.setAssignedNull("PARN_SHOP_ID");
        dataSet.setAssignedNull("PARN_SHOP_NUM");
        dataSet.setAssignedNull("PARN_SHOP_NAME");
      }
    }
  }

  /**
   * Shared by the column validators and the edit listener. A listener sets it while it writes
   * related columns itself, so those writes skip the other listeners' lookups and the required
   * checks; each listener that sets it lowers it in a finally block.
   */
  private boolean suppressEvents;

  /**
   * Picks a parent shop of unit type "SM" under PARN_OWNER_ID when that is set, otherwise under
   * the current OWNER_ID, and returns its UNIT_NUM.
   */
  private class ListDataSetParnShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = null;

      if (!dataSet.isNull("PARN_OWNER_ID")) {
        ownerId = dataSet.getBigDecimal("PARN_OWNER_ID");
      } else {
        ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      }
      RecordSet selectedRecordSet;

      selectedRecordSet = SysOwnerUnitSelectDialog.select(ShopLoadFrame.this, ownerId, "SM", null, false, true);

      if (selectedRecordSet != null) {
        // The chosen record is kept so the validator that runs on the returned number can use it
        // without a second remote lookup.
        parnShopRecord = selectedRecordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(selectedRecordSet.getRecord(0).getField("UNIT_NUM").
                        getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Hand-off from the parent-shop picker to its validator; the validator uses it only when its
   * UNIT_NUM equals the new value and clears it after each validation that completes.
   */
  private Record parnShopRecord = null;

  private class ListDataSetParnShopNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * An empty or whitespace-only number nulls the parent-shop id and name. Otherwise the cached
     * record is used when its UNIT_NUM matches, else a lookup of unit type "SM" runs. For example,
     * picking a shop numbered 001 stores its record and returns 001; the comparison matches, no
     * remote call is made and that record's UNIT_ID and UNIT_NAME are copied. Typing 002 instead
     * misses the cache and triggers the lookup.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }
      if (value.getString().trim().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PARN_SHOP_ID");
        dataSet.setAssignedNull("PARN_SHOP_NAME");
      } else {
        if ((parnShopRecord == null
             || !parnShopRecord.getField("UNIT_NUM").getString().equals(
             value.toString())
             )) {
          BigDecimal parnOwnerId = null;

          // Look the shop up under the selected parent owner, or under the
          // current owner when no parent owner has been selected
          if (!dataSet.isNull("PARN_OWNER_ID")) {
            parnOwnerId = dataSet.getBigDecimal("PARN_OWNER_ID");
          } else {
            parnOwnerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
                "OWNER_ID");
          }

          VariantHolder resultHolder = new VariantHolder();

          resultHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();

          // Here the flag covers only the lookup; the two writes after the if block run once it
          // has been lowered.
          suppressEvents = true;

          try {
            if (SysUnitHelper.get(parnOwnerId, value.toString(), "SM", true,
                                ShopLoadFrame.this, resultHolder, errorHolder)) {
              parnShopRecord = ((RecordSet) resultHolder.value).getRecord(0);

              value.setString(parnShopRecord.getField("UNIT_NUM").getString());
            } else {
              // A failed lookup becomes an exception carrying the helper's error text, which the
              // catch below rebinds to this column as INVALID_VALUE.
              throw new Exception( (String) errorHolder.value);
            }
          } catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         ex.getMessage(), column, null);
          } finally {
            suppressEvents = false;
          }
        }

        dataSet.setBigDecimal("PARN_SHOP_ID",
                              parnShopRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("PARN_SHOP_NAME",
                          parnShopRecord.getField("UNIT_NAME").
                          getString());
      }

      parnShopRecord = null;
    }
  }

  /**
   * Picks a parent owner from units of type "PT" under the current OWNER_ID, keeps the record in
   * parnOwnerRecord for the validator, and returns its UNIT_CODE.
   */
  private class ListDataSetParnOwnerCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet;

            selectedRecordSet = SysOwnerUnitSelectDialog.select(ShopLoadFrame.this,
           (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        "PT",
        null, false, true);

      if (selectedRecordSet != null) {
        parnOwnerRecord = selectedRecordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(parnOwnerRecord.getField("UNIT_CODE").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Hand-off from the parent-owner picker to its validator, used when its UNIT_CODE equals the new
   * value and cleared at the end of each validation that completes.
   */
  private Record parnOwnerRecord = null;

  private class ListDataSetParnOwnerCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * An empty or whitespace-only code nulls the parent-owner id and name. Otherwise the cached
     * picker record is used when its code matches; else SysUnitHelper.get looks the code up with
     * no owner and no unit type. A failed lookup throws with the helper's message.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }
      if (value.getString().trim().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PARN_OWNER_ID");
        dataSet.setAssignedNull("PARN_OWNER_NAME");
      } else {
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();

        resultHolder.value = new TransientRecordSet();
        if ((parnOwnerRecord == null
             || !parnOwnerRecord.getField("UNIT_CODE").getString().equals(value.toString())
             )) {
          try {
            if (SysUnitHelper.get(null,
                                value.toString(), null, true,
                                ShopLoadFrame.this,
                                resultHolder, errorHolder)) {
              parnOwnerRecord = ((RecordSet) resultHolder.value).getRecord(0);

              value.setString(parnOwnerRecord.getField("UNIT_CODE").getString());
            } else {
              throw new Exception( (String) errorHolder.value);
            }
          } catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         ex.getMessage(), column, null);
          }
        }

        dataSet.setBigDecimal("PARN_OWNER_ID",
                              parnOwnerRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("PARN_OWNER_NAME",
                          parnOwnerRecord.getField("UNIT_NAME").getString());
        // A parent shop is looked up under the parent owner, so setting an owner discards any
        // parent shop chosen before; the user must pick the shop again under the new owner.
        shopSet.setAssignedNull("PARN_SHOP_ID");
        shopSet.setAssignedNull("PARN_SHOP_NUM");
        shopSet.setAssignedNull("PARN_SHOP_NAME");
      }
      parnOwnerRecord = null;
    }
  }

  private class ListDataSetIsCmsColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * When IS_CMS changes to a value BoolStr reads as false, the CMS unit columns are nulled so a
     * row without that flag carries no CMS unit.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (!BoolStr.getBoolean(value.getString())) {
        dataSet.setAssignedNull("CMS_UNIT_ID");
        dataSet.setAssignedNull("CMS_UNIT_NUM");
        dataSet.setAssignedNull("CMS_UNIT_NAME");
      }
    }
  }

  private class ListDataSetCmsUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Picks a unit of type "VE" under the current OWNER_ID and returns its UNIT_NUM; no record is
     * cached, so the validator always looks the number up.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");
      RecordSet selectedRecordSet;

      selectedRecordSet = SysOwnerUnitSelectDialog.select(ShopLoadFrame.this,
          ownerId, "VE", null, false, true);

      if (selectedRecordSet != null) {
        Variant value = new Variant(Variant.STRING);

        value.setString(selectedRecordSet.getRecord(0).getField("UNIT_NUM").
                        getString());

        return value;
      }

      return null;
    }
  }

  private class ListDataSetCmsUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * An empty or whitespace-only number nulls the CMS unit id and name. Otherwise a lookup of
     * type "VE" under the current owner runs; failure throws with the helper's message, success
     * sets CMS_UNIT_ID and CMS_UNIT_NAME and replaces the value with the unit's stored UNIT_NUM.
     * The flag stays raised across the writes and is lowered in finally.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }

      if (value.getString().trim().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("CMS_UNIT_ID");
        dataSet.setAssignedNull("CMS_UNIT_NAME");
      } else {
        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        VariantHolder resultHolder = new VariantHolder();

        resultHolder.value = new TransientRecordSet();

        VariantHolder errorHolder = new VariantHolder();

        suppressEvents = true;

        try {
          if (!SysUnitHelper.get(ownerId, value.toString(), "VE", true,
                                 ShopLoadFrame.this, resultHolder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }

          Record unitRecord = ((RecordSet)resultHolder.value).getRecord(0);

          dataSet.setBigDecimal("CMS_UNIT_ID", unitRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("CMS_UNIT_NAME", unitRecord.getField("UNIT_NAME").getString());
          value.setString(unitRecord.getField("UNIT_NUM").getString());
        } catch (Exception ex) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                       ex.getMessage(), column, null);
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  private class ListDataSetDpsIdCustomerEditListener implements
      ColumnCustomEditListener {
        /**
         * Opens the department-store selection of a new DepartmentStoreFrame and returns the
         * chosen DPS_ID as a string, or null when nothing is chosen.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
          RecordSet selectedRecord;

          selectedRecord = new DepartmentStoreFrame().
              select(ShopLoadFrame.this, null, false);

          if (selectedRecord != null) {
            Variant value = new Variant(Variant.STRING);

            value.setString(selectedRecord.getRecord(0).getField("DPS_ID").
                            getString());

            return value;
          }

          return null;
        }
  }

  /**
   * Holds the looked-up department store between the lookup and the DPS_NAME write in the
   * validator, which clears it straight after.
   */
  private Record dpsRecord = null;

  private class ListDataSetDpsIdColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Does not consult suppressEvents. An empty id nulls DPS_NAME; otherwise DepartmentStore.get
     * is called through an RMI stub on the consumer's session and DPS_NAME is taken from the
     * result. A failed lookup surfaces as a plain RuntimeException carrying the message, not as a
     * column-bound DataAwareException.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (0 == value.getString().length()) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("DPS_NAME");
      } else {
        if (dpsRecord == null ||
            !dpsRecord.getField("DPS_ID").getString().equals(value.getString())) {
          DepartmentStore departmentStore =
              new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(DepartmentStore.class);
          VariantHolder resultHolder = new VariantHolder();

          resultHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();

          try {
            if (departmentStore.get(value.toString(), resultHolder, errorHolder)) {
              dpsRecord = ((RecordSet)resultHolder.value).getRecord(0);
            } else {
              throw new Exception((String) errorHolder.value);
            }
          } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
          }
        }

        dataSet.setString("DPS_NAME", dpsRecord.getField("DPS_NAME").getString());
        dpsRecord = null;
      }
    }
  }

  private class ListDataSetDfltSvWarhNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Picks a unit of type "WH" under the current OWNER_ID and returns its UNIT_NUM for the
     * warehouse validator.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

      RecordSet selectedRecordSet;

      selectedRecordSet  = SysOwnerUnitSelectDialog.select(ShopLoadFrame.this, ownerId, "WH", null, false, true);

      if(selectedRecordSet != null){
        Variant value = new Variant(Variant.STRING);

        value.setString(selectedRecordSet.getRecord(0).getField("UNIT_NUM").getString());

        return value;
      }

      return null;
    }
  }

  private class ListDataSetDfltSvWarhNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * An empty or whitespace-only number nulls the warehouse id and name. Otherwise a lookup of
     * type "WH" under the current owner runs; success sets DFLT_SV_WAREH_ID and DFLT_SV_WAREH_NAME
     * and replaces the value with the stored UNIT_NUM, while a lookup that reports failure just
     * nulls both and keeps the typed number. Only thrown exceptions reject the value.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }

      if (value.getString().trim().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
        dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");
      } else {
        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        VariantHolder resultHolder = new VariantHolder();

        resultHolder.value = new TransientRecordSet();

        VariantHolder errorHolder = new VariantHolder();

        suppressEvents = true;

        try {
          if (SysUnitHelper.get(ownerId, value.toString(), "WH", true,
                                ShopLoadFrame.this, resultHolder, errorHolder)) {
            Record unitRecord = ((RecordSet)resultHolder.value).getRecord(0);

            dataSet.setBigDecimal("DFLT_SV_WAREH_ID", unitRecord.getField("UNIT_ID").getNumber());
            dataSet.setString("DFLT_SV_WAREH_NAME", unitRecord.getField("UNIT_NAME").getString());
            value.setString(unitRecord.getField("UNIT_NUM").getString());
          } else {
            dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
            dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");
          }
        } catch (Exception ex) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                       ex.getMessage(), column, null);
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  /**
   * Hand-off from the personnel picker to the LM_CODE validator, used when its PRSNL_CODE equals
   * the new value.
   */
  private Record lmRecord = null;

  private class ListDataSetLmCodeColumnChangeListener
     extends ColumnChangeAdapter {
    /**
     * Only an exactly empty string counts as empty here, with no trim. Otherwise the cached record
     * is used when its PRSNL_CODE matches, else SysPersonnelHelper.get looks the code up with no
     * owner or type filter; failure throws with the helper's text. LM_ID comes from PRSNL_ID and
     * LM_NAME from FULL_NAME, and the cache is cleared only on this non-empty path.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }

      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("LM_ID");
        dataSet.setAssignedNull("LM_NAME");
      } else {
        if ((lmRecord == null
             || !lmRecord.getField("PRSNL_CODE").getString().equals(value.getString())
             )) {
          VariantHolder resultHolder = new VariantHolder();

          resultHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();

          try {
            if (SysPersonnelHelper.get(null, value.toString(),
            null,
            true,
                                      ShopLoadFrame.this, resultHolder,
                                      errorHolder)) {
              lmRecord = ((RecordSet) resultHolder.value).getRecord(0);
              value.setString(lmRecord.getField("PRSNL_CODE").getString());
            } else {
              throw new Exception( (String) errorHolder.value);
            }
          } catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         ex.getMessage(), column, null);
          }
        }

        dataSet.setBigDecimal("LM_ID",
                              lmRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("LM_NAME",
                          lmRecord.getField("FULL_NAME").getString());
        lmRecord = null;
      }
    }
  }

  private class ListDataSetLmCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    /**
     * Opens the personnel picker, caches the chosen record in lmRecord and returns its PRSNL_CODE,
     * so the validator that follows finds a match and skips the remote call.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet;

      if ( (selectedRecordSet = SysPersonnelSelectDialog.
            select(ShopLoadFrame.this,
                   null,
                   false, true)) != null) {
        lmRecord = selectedRecordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(lmRecord.getField("PRSNL_CODE").getString());
        return value;
      }

      return null;
    }
  }

  /**
   * Holds the looked-up area between the lookup and the SHOP_AREA_NAME write in the validator,
   * which clears it straight after.
   */
  private Record areaRecord = null;

  private class ListDataSetShopAreaCodeColumnChangedListener
      extends ColumnChangeAdapter {

    /**
     * Does not consult suppressEvents. An empty code nulls SHOP_AREA_NAME; otherwise
     * Area.getByCode is called with shopAreaType and the code, and SHOP_AREA_NAME is set from the
     * area's LONG_DESC. shopAreaType comes from the lookup load, so it is only set once the frame
     * has loaded. Any failure becomes an unchecked RuntimeException.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {

      if (0 == value.getString().length()) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_AREA_NAME");
      }else{
        if(areaRecord == null || !areaRecord.getField("AREA_CODE").getString().equals(value.getString())){

          Area area = new RMIProxy(Consumer.getDefaultConsumer().
                                         getSession()).newStub(Area.
              class);
          VariantHolder resultHolder = new VariantHolder();

          resultHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();

          try {
            if (area.getByCode(shopAreaType, value.toString(), resultHolder, errorHolder)) {
              areaRecord = ((RecordSet)resultHolder.value).getRecord(0);
            } else {
              throw new Exception((String) errorHolder.value);
            }
          } catch (Exception ex) {
            throw new RuntimeException();
          }
        }

        dataSet.setString("SHOP_AREA_NAME", areaRecord.getField("LONG_DESC").getString());
        areaRecord = null;
      }
    }
  }

  private class ListDataSetShopAreaCodeCustomerEditListener
      implements ColumnCustomEditListener {
    /**
     * Opens the area picker for the same shopAreaType the validator uses and returns the chosen
     * AREA_CODE, or null when nothing is chosen.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecord;

      selectedRecord = AreaSelectDialog.select(ShopLoadFrame.this, shopAreaType, false);

      if (selectedRecord != null) {
        Variant value = new Variant(Variant.STRING);

        value.setString(selectedRecord.getRecord(0).getField("AREA_CODE").
                        getString());

        return value;
      }

      return null;
    }
  }

  private class ListDataSetManNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the owner-personnel picker for type "EM" under the current OWNER_ID and returns the
     * chosen PRSNL_NUM for the manager validator.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet selectedRecordSet;

      selectedRecordSet = SysOwnerPersonnelSelectDialog.select(
          ShopLoadFrame.this, ownerId, "EM", null, false, false);

      if (selectedRecordSet != null) {
        Variant value = new Variant(Variant.STRING);

        value.setString(selectedRecordSet.getRecord(0).getField("PRSNL_NUM").
                        getString());

        return value;
      }

      return null;
    }
  }

  private class ListDataSetManNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * An empty or whitespace-only number nulls MAN_ID and MAN_NAME. Otherwise
     * SysPersonnelHelper.get looks the number up as type "EM" under the current owner; success
     * sets MAN_ID from PRSNL_ID and MAN_NAME from FULL_NAME and replaces the value with the stored
     * PRSNL_NUM, and a lookup that reports failure nulls both without raising an error.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }


      if (value.getString().trim().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("MAN_ID");
        dataSet.setAssignedNull("MAN_NAME");
      } else {
        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        VariantHolder resultHolder = new VariantHolder();

        resultHolder.value = new TransientRecordSet();

        VariantHolder errorHolder = new VariantHolder();

        try {
          suppressEvents = true;

          if (SysPersonnelHelper.get(ownerId, value.toString(), "EM", true,
                          ShopLoadFrame.this,
                          resultHolder, errorHolder)) {
            RecordSet personnelRecordSet = (RecordSet) resultHolder.value;

            dataSet.setBigDecimal("MAN_ID",
                personnelRecordSet.getRecord(0).getField("PRSNL_ID").getNumber());
            dataSet.setString("MAN_NAME",
                personnelRecordSet.getRecord(0).getField("FULL_NAME").getString());
            value.setString(personnelRecordSet.getRecord(0).getField("PRSNL_NUM").getString());
          } else {
            dataSet.setAssignedNull("MAN_ID");
            dataSet.setAssignedNull("MAN_NAME");
          }
        } catch (Exception ex) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                       ex.getMessage(), column, null);
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  /**
   * Pick-list sources for the code columns; they are created empty in buildUi and filled by
   * loadLookups from fixed slots of the lookup result.
   */
  private StorageDataSet statusSet;
  private StorageDataSet salesLevelSet;
  private StorageDataSet acreageLevelSet;
  private StorageDataSet shopPropSet;
  private StorageDataSet adSet;
  private StorageDataSet shopTypeSet;
  private StorageDataSet shopModeSet;

  /**
   * Set by checkPermission in the loading worker; the load hook closes the frame when it is false.
   */
  private boolean hasPermission;

  /**
   * Remove, Clear and Generate share one condition: at least one row, or a new row still being
   * edited, which the isEditingNewRow test covers. Ditto needs a selected table row. The counter
   * shows getRowCount.
   */
  private void updateState() {
    removeAction.setEnabled(shopSet.getRowCount() > 0
                            || shopSet.isEditingNewRow());
    clearAction.setEnabled(removeAction.isEnabled());
    dittoAction.setEnabled(listTable.getSelectedRowCount() > 0);
    generateAction.setEnabled(removeAction.isEnabled());

    countLabel.setText(Integer.toString(shopSet.getRowCount()));
  }

  /**
   * Creates the lookup datasets first because the pick-list descriptors built below keep
   * references to them; they stay empty until loadLookups fills them after the frame opens. It
   * then defines every shopSet column by model name, wires the listeners, installs all columns in
   * one setColumns call, opens shopSet and lays out the toolbar, table, row counter and status
   * panel.
   */
  private void buildUi() throws Exception {
    booleanSet = new StorageDataSet();
    unitStatusSet = new StorageDataSet();
    licTypeSet = new StorageDataSet();
    shopTypeSet = new StorageDataSet();
    shopPropSet = new StorageDataSet();
    shopModeSet = new StorageDataSet();
    adSet = new StorageDataSet();
    acreageLevelSet = new StorageDataSet();
    salesLevelSet = new StorageDataSet();
    statusSet = new StorageDataSet();
    shopSet = new StorageDataSet();
    shopSet.addDataChangeListener(new ListDataSetDataChangeListener());
    shopSet.addEditListener(new ListDataSetEditListener());

    // Id and code columns are hidden with setVisible(0), while a visible partner column shows a
    // number, name or description; the listeners and pick lists keep each pair in step.
    Column shopIdColumn = new Column();
    shopIdColumn.setModel("SHOP.SHOP_ID");
    shopIdColumn.setVisible(0);
    
    Column shopCodeColumn = new Column();
    shopCodeColumn.setModel("SHOP.SHOP_CODE");
    // The columns given this header colour are the same fourteen that checkRequired names in its
    // exceptions, so the coloured headers match the columns it can report as required.
    shopCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    // Makes the cell editor offer the custom-edit listener's picker; the picked value then passes
    // through the column's validator like a typed one.
    shopCodeColumn.setCustomEditable(true);
    shopCodeColumn.addColumnChangeListener(new ListDataSetShopCodeColumnChangeListener());
    shopCodeColumn.addColumnCustomEditListener(new ListDataSetShopCodeColumnCustomEditListener());

    Column ownerIdColumn = new Column();
    ownerIdColumn.setModel("SYS_UNIT_OWNER.OWNER_ID");
    ownerIdColumn.setVisible(0);

    Column shopNumColumn = new Column();
    shopNumColumn.setModel("SHOP.SHOP_NUM");
    shopNumColumn.setHeaderForeground(SystemColor.activeCaption);

    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");
    shopNameColumn.setHeaderForeground(SystemColor.activeCaption);

    Column shopTypeColumn = new Column();
    shopTypeColumn.setModel("SHOP.SHOP_TYPE");
    shopTypeColumn.addColumnChangeListener(new ListDataSetShopTypeColumnChangeListener());
    shopTypeColumn.setVisible(0);

    Column shopTypeDescColumn = new Column();
    shopTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
    shopTypeDescColumn.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
    // Each row of shopTypeSet offers its CODE, shows its DESCRIPTION and copies the picked CODE
    // into SHOP_TYPE. Picking a row whose CODE is "CT" writes "CT" into SHOP_TYPE, so the
    // shop-type listener keeps the parent-shop columns; any other code clears them.
    shopTypeDescColumn.setPickList(new PickListDescriptor(shopTypeSet,
        new String[] {"CODE"}
                                                          ,
        new String[] {"DESCRIPTION"}
                                                          ,
                                                          new String[] {
        "SHOP_TYPE"}
                                             , "DESCRIPTION", true));

    Column parnShopIdColumn = new Column();
    parnShopIdColumn.setModel("SHOP.PARN_SHOP_ID");
    parnShopIdColumn.setVisible(0);

    Column parnShopNumColumn = new Column();
    parnShopNumColumn.setModel("PARN_SHOP.PARN_SHOP_NUM");
    parnShopNumColumn.setCustomEditable(true);
    parnShopNumColumn.addColumnChangeListener(new ListDataSetParnShopNumColumnChangeListener());
    parnShopNumColumn.addColumnCustomEditListener(new ListDataSetParnShopNumColumnCustomEditListener());

    Column parnShopNameColumn = new Column();
    parnShopNameColumn.setModel("PARN_SHOP.PARN_SHOP_NAME");

    Column parnOwnerIdColumn = new Column();
    parnOwnerIdColumn.setModel("PARN_OWNER.PARN_OWNER_ID");
    parnOwnerIdColumn.setVisible(0);

    Column parnOwnerCodeColumn = new Column();
    parnOwnerCodeColumn.setModel("PARN_OWNER.PARN_OWNER_CODE");
    parnOwnerCodeColumn.addColumnChangeListener(new ListDataSetParnOwnerCodeColumnChangeListener());
    parnOwnerCodeColumn.addColumnCustomEditListener(new ListDataSetParnOwnerCodeColumnCustomEditListener());

    Column parnOwnerNameColumn = new Column();
    parnOwnerNameColumn.setModel("PARN_OWNER.PARN_OWNER_NAME");

    Column isCmsColumn = new Column();
    isCmsColumn.setModel("SHOP.IS_CMS");
    isCmsColumn.addColumnChangeListener(new ListDataSetIsCmsColumnChangeListener());
    isCmsColumn.setVisible(0);

    Column isCmsDescColumn = new Column();
    isCmsDescColumn.setHeaderForeground(SystemColor.activeCaption);
    isCmsDescColumn.setModel("SYS_CODE_DESC.IS_CMS_DESC");
    // booleanSet is the one source shared by every flag picker in this frame, so all flags use the
    // same codes and descriptions.
    isCmsDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                       , new String[] {
        "DESCRIPTION"}
                                                       ,
                                                       new String[] {
        "IS_CMS"}
                                          , "DESCRIPTION", true));

    Column cmsUnitIdColumn = new Column();
    cmsUnitIdColumn.setModel("SHOP.CMS_UNIT_ID");
    cmsUnitIdColumn.setVisible(0);

    Column cmsUnitNumColumn = new Column();
    cmsUnitNumColumn.setModel("CMS_UNIT.CMS_UNIT_NUM");
    cmsUnitNumColumn.addColumnCustomEditListener(new ListDataSetCmsUnitNumColumnCustomEditListener());
    cmsUnitNumColumn.addColumnChangeListener(new ListDataSetCmsUnitNumColumnChangeListener());
    cmsUnitNumColumn.setCustomEditable(true);

    Column cmsUnitNameColumn = new Column();
    cmsUnitNameColumn.setModel("CMS_UNIT.CMS_UNIT_NAME");

    Column shopPropColumn = new Column();
    shopPropColumn.setModel("SHOP.SHOP_PROP");
    shopPropColumn.setVisible(0);

    Column shopPropDescColumn = new Column();
    shopPropDescColumn.setModel("SYS_CODE_DESC.SHOP_PROP_DESC");
    shopPropDescColumn.setPickList(new PickListDescriptor(shopPropSet,
        new String[] {"CODE"}
                                                          ,
        new String[] {"DESCRIPTION"}
                                                          ,
                                                          new String[] {
        "SHOP_PROP"}
                                             , "DESCRIPTION", true));

    Column shopModeColumn = new Column();
    shopModeColumn.setModel("SHOP.SHOP_MODE");
    shopModeColumn.setVisible(0);

    Column shopModeDescColumn = new Column();
    shopModeDescColumn.setModel("SYS_CODE_DESC.SHOP_MODE_DESC");
    shopModeDescColumn.setPickList(new PickListDescriptor(shopModeSet,
        new String[] {"CODE"}
                                                          ,
        new String[] {"DESCRIPTION"}
                                                          ,
                                                          new String[] {
        "SHOP_MODE"}
                                             , "DESCRIPTION", true));

    Column openDateColumn = new Column();
    openDateColumn.setModel("SHOP.OPEN_DATE");

    Column clsDateColumn = new Column();
    clsDateColumn.setModel("SHOP.CLS_DATE");

    Column acreageColumn = new Column();
    acreageColumn.setModel("SHOP.ACREAGE");

    Column acrLvlColumn = new Column();
    acrLvlColumn.setModel("SHOP.ACR_LVL");
    acrLvlColumn.setVisible(0);

    Column acrLvlDescColumn = new Column();
    acrLvlDescColumn.setModel("SYS_CODE_DESC.ACR_LVL_DESC");
    acrLvlDescColumn.setPickList(new PickListDescriptor(acreageLevelSet,
        new String[] {"CODE"}
                                                        ,
        new String[] {"DESCRIPTION"}
                                                        ,
                                                        new String[] {
        "ACR_LVL"}
                                           , "DESCRIPTION", true));

    Column salesLvlColumn = new Column();
    salesLvlColumn.setModel("SHOP.SALES_LVL");
    salesLvlColumn.setVisible(0);

    Column salesLvlDescColumn = new Column();
    salesLvlDescColumn.setModel("SYS_CODE_DESC.SALES_LVL_DESC");
    salesLvlDescColumn.setPickList(new PickListDescriptor(salesLevelSet,
        new String[] {"CODE"}
                                                          ,
        new String[] {"DESCRIPTION"}
                                                          ,
                                                          new String[] {
        "SALES_LVL"}
                                            , "DESCRIPTION", true));

    Column admWgtColumn = new Column();
    admWgtColumn.setModel("SHOP.ADM_WGT");

    Column abeValColumn = new Column();
    abeValColumn.setModel("SHOP.ABE_VAL");

    Column minRtDiscRateColumn = new Column();
    minRtDiscRateColumn.setModel("SHOP.MIN_RT_DISC_RATE");

    Column gcFmlColumn = new Column();
    gcFmlColumn.setModel("SHOP.GC_FML");

    Column vipDiscFmlColumn = new Column();
    vipDiscFmlColumn.setModel("SHOP.VIP_DISC_FML");

    Column pntAccFmlColumn = new Column();
    pntAccFmlColumn.setModel("SHOP.PNT_ACC_FML");

    Column pntEncFmlColumn = new Column();
    pntEncFmlColumn.setModel("SHOP.PNT_ENC_FML");

    Column egcPsFmlColumn = new Column();
    egcPsFmlColumn.setModel("SHOP.EGC_PS_FML");

    Column univRentValColumn = new Column();
    univRentValColumn.setModel("SHOP.UNIV_RENT_VAL");
    univRentValColumn.setVisible(0);

    Column univRentValDescColumn = new Column();
    univRentValDescColumn.setModel("SYS_CODE_DESC.UNIV_RENT_VAL_DESC");
    univRentValDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                             ,
        new String[] {"DESCRIPTION"}
                                                             ,
                                                             new String[] {
        "UNIV_RENT_VAL"}
                                                , "DESCRIPTION", true));

    Column rentValColumn = new Column();
    rentValColumn.setModel("SHOP.RENT_VAL");

    Column univSpFmlColumn = new Column(); //Common selling price formula
    univSpFmlColumn.setModel("SHOP.UNIV_SP_FML");
    univSpFmlColumn.setVisible(0);

    Column univSpFmlDescColumn = new Column(); //Desc of Common selling price formula
    univSpFmlDescColumn.setModel("SYS_CODE_DESC.UNIV_SP_FML_DESC");
    univSpFmlDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                             ,
        new String[] {"DESCRIPTION"}
                                                             ,
                                                             new String[] {
        "UNIV_SP_FML"}
                                                , "DESCRIPTION", true));

    Column vipAcptColumn = new Column();
    vipAcptColumn.setModel("SHOP.VIP_ACPT");
    vipAcptColumn.setVisible(0);

    Column vipAcptDescColumn = new Column();
    vipAcptDescColumn.setHeaderForeground(SystemColor.activeCaption);
    vipAcptDescColumn.setModel("SYS_CODE_DESC.VIP_ACPT_DESC");
    vipAcptDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                         , new String[] {
        "DESCRIPTION"}
                                                         ,
                                                         new String[] {
        "VIP_ACPT"}
                                            , "DESCRIPTION", true));

    Column depAcptColumn = new Column();
    depAcptColumn.setModel("SHOP.DEP_ACPT");
    depAcptColumn.setVisible(0);

    Column depAcptDescColumn = new Column();
    depAcptDescColumn.setHeaderForeground(SystemColor.activeCaption);
    depAcptDescColumn.setModel("SYS_CODE_DESC.DEP_ACPT_DESC");
    depAcptDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                         , new String[] {
        "DESCRIPTION"}
                                                         ,
                                                         new String[] {
        "DEP_ACPT"}
                                            , "DESCRIPTION", true));

    Column spFmlColumn = new Column();
    spFmlColumn.setModel("SHOP.SP_FML");

    Column ctDepColumn = new Column();
    ctDepColumn.setModel("SHOP.CT_DEP");
    ctDepColumn.setVisible(0);

    Column ctDepDescColumn = new Column();
    ctDepDescColumn.setHeaderForeground(SystemColor.activeCaption);
    ctDepDescColumn.setModel("SYS_CODE_DESC.CT_DEP_DESC");
    ctDepDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                       , new String[] {
        "DESCRIPTION"}
                                                       , new String[] {
        "CT_DEP"}
                                          , "DESCRIPTION", true));

    Column ccEnabledColumn = new Column();
    ccEnabledColumn.setModel("SHOP.CC_ENABLED");
    ccEnabledColumn.setVisible(0);

    Column ccEnabledDescColumn = new Column();
    ccEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
    ccEnabledDescColumn.setModel("SYS_CODE_DESC.CC_ENABLED_DESC");
    ccEnabledDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                           , new String[] {
        "DESCRIPTION"}
                                                           ,
                                                           new String[] {
        "CC_ENABLED"}
                                              , "DESCRIPTION", true));

    Column svEnabledColumn = new Column();
    svEnabledColumn.setModel("SHOP.SV_ENABLED");
    svEnabledColumn.setVisible(0);

    Column svEnabledDescColumn = new Column();
    svEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
    svEnabledDescColumn.setModel("SYS_CODE_DESC.SV_ENABLED_DESC");
    svEnabledDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                           , new String[] {
        "DESCRIPTION"}
                                                           ,
                                                           new String[] {
        "SV_ENABLED"}
                                              , "DESCRIPTION", true));


    Column dfltSvWarehIdColumn = new Column();
    dfltSvWarehIdColumn.setModel("SHOP.DFLT_SV_WAREH_ID");
    dfltSvWarehIdColumn.setVisible(0);

    Column dfltSvWarehNumColumn = new Column();
    dfltSvWarehNumColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM");
    dfltSvWarehNumColumn.setCustomEditable(true);
    dfltSvWarehNumColumn.addColumnCustomEditListener(new ListDataSetDfltSvWarhNumColumnCustomEditListener());
    dfltSvWarehNumColumn.addColumnChangeListener(new ListDataSetDfltSvWarhNumColumnChangeListener());

    Column dfltSvWarehNameColumn = new Column();
    dfltSvWarehNameColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME");

    Column adsIdColumn = new Column();
    adsIdColumn.setModel("SHOP.ADS_ID");
    adsIdColumn.setVisible(0);

    Column adsNameColumn = new Column();
    adsNameColumn.setModel("ADS.ADS_NAME");
    // With ads disabled the column is hidden and no pick list is made, which matches fetchLookups
    // leaving the ad slot unfilled.
    if (adEnabled) {
      // Picking an ad schedule copies its ADS_ID into the hidden ADS_ID column and shows its
      // ADS_NAME.
      adsNameColumn.setPickList(new PickListDescriptor(adSet,
          new String[] {"ADS_ID"}
                                                       ,
          new String[] {"ADS_NAME"}
                                                       ,
          new String[] {"ADS_ID"}
                                          , "ADS_NAME", true));
    } else {
      adsNameColumn.setVisible(0);
    }

    Column manIdColumn = new Column();
    manIdColumn.setModel("SHOP.MAN_ID");
    manIdColumn.setVisible(0);

    Column manNumColumn = new Column();
    manNumColumn.setModel("MAN.MAN_NUM");
    manNumColumn.addColumnCustomEditListener(new ListDataSetManNumColumnCustomEditListener());
    manNumColumn.addColumnChangeListener(new ListDataSetManNumColumnChangeListener());

    Column manNameColumn = new Column();
    manNameColumn.setModel("MAN.MAN_NAME");

    Column fsclDateColumn = new Column();
    fsclDateColumn.setModel("SHOP.FSCL_DATE");

    Column shopStatusColumn = new Column();
    shopStatusColumn.setModel("SHOP.SHOP_STATUS");
    shopStatusColumn.setVisible(0);

    Column shopStatusDescColumn = new Column();
    shopStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
    shopStatusDescColumn.setModel("SYS_CODE_DESC.SHOP_STATUS_DESC");
    shopStatusDescColumn.setPickList(new PickListDescriptor(statusSet,
        new String[] {"CODE"}
                                                            ,
        new String[] {"DESCRIPTION"}
                                                            ,
                                                            new String[] {
        "SHOP_STATUS"}
                                               , "DESCRIPTION", true));

    Column licTypeColumn = new Column();
    licTypeColumn.setModel("SHOP.LIC_TYPE");
    licTypeColumn.setVisible(0);

    Column licTypeDescColumn = new Column();
    licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
    licTypeDescColumn.setPickList(new PickListDescriptor(licTypeSet,
        new String[] {"CODE"}
                                                         , new String[] {
        "DESCRIPTION"}
                                                         ,
                                                         new String[] {
        "LIC_TYPE"}
                                            , "DESCRIPTION", true));

    Column licNumColumn = new Column();
    licNumColumn.setModel("SHOP.LIC_NUM");

    Column telNumColumn = new Column();
    telNumColumn.setModel("SHOP.TEL_NUM");

    Column faxNumColumn = new Column();
    faxNumColumn.setModel("SHOP.FAX_NUM");

    Column emailAddrColumn = new Column();
    emailAddrColumn.setModel("SHOP.EMAIL_ADDR");

    Column websiteColumn = new Column();
    websiteColumn.setModel("SHOP.WEBSITE");

    Column postcodeColumn = new Column();
    postcodeColumn.setModel("SHOP.POSTCODE");
    postcodeColumn.setVisible(0);

    Column provinceColumn = new Column();
    provinceColumn.setModel("SYS_PRSNL.PROVINCE");

    Column cityColumn = new Column();
    cityColumn.setModel("SYS_PRSNL.CITY");

    Column districtColumn = new Column();
    districtColumn.setModel("SYS_PRSNL.DISTRICT");

    Column addressColumn = new Column();
    // The address cell opens the address editor, which edits POSTCODE, PROVINCE, CITY, DISTRICT
    // and ADDRESS together.
    addressColumn.addColumnCustomEditListener(new ListDataSetAddressColumnCustomEditListener());
    addressColumn.setCustomEditable(true);
    addressColumn.setModel("SHOP.ADDRESS");

    Column lmIdColumn = new Column();
    lmIdColumn.setModel("SHOP.LM_ID");
    lmIdColumn.setVisible(0);

    Column lmCodeColumn = new Column();
    lmCodeColumn.addColumnChangeListener(new ListDataSetLmCodeColumnChangeListener());
    lmCodeColumn.addColumnCustomEditListener(new ListDataSetLmCodeColumnCustomEditListener());
    lmCodeColumn.setModel("LM.LM_CODE");

    Column lmNameColumn = new Column();
    lmNameColumn.setModel("LM.LM_NAME");

    Column ctrlUnitIdColumn = new Column();
    ctrlUnitIdColumn.setModel("SHOP.CTRL_UNIT_ID");
    ctrlUnitIdColumn.setVisible(0);

    Column ctrlUnitCodeColumn = new Column();
    ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    ctrlUnitCodeColumn.setCustomEditable(true);

    Column ctrlUnitNameColumn = new Column();
    ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

    Column recruitableColumn = new Column();
    recruitableColumn.setModel("SHOP.RECRUITABLE");
    recruitableColumn.setVisible(0);

    Column recruitableDescColumn = new Column();
    recruitableDescColumn.setHeaderForeground(SystemColor.activeCaption);
    recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
    recruitableDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                             ,
        new String[] {"DESCRIPTION"}
                                                             ,
                                                             new String[] {
        "RECRUITABLE"}
                                                , "DESCRIPTION", true));

    Column sharedColumn = new Column();
    sharedColumn.setModel("SHOP.SHARED");
    sharedColumn.setVisible(0);

    Column sharedDescColumn = new Column();
    sharedDescColumn.setHeaderForeground(SystemColor.activeCaption);
    sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
    sharedDescColumn.setPickList(new PickListDescriptor(booleanSet,
        new String[] {"CODE"}
                                                        , new String[] {
        "DESCRIPTION"}
                                                        , new String[] {
        "SHARED"}
                                           , "DESCRIPTION", true));

    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("SHOP.INPUT_CODE");

    Column seqNumColumn = new Column();
    seqNumColumn.setModel("SHOP.SEQ_NUM");

    Column unitStatusColumn = new Column();
    unitStatusColumn.setModel("SHOP.UNIT_STATUS");
    unitStatusColumn.setVisible(0);

    Column unitStatusDescColumn = new Column();
    unitStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
    unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
    unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusSet,
        new String[] {"CODE"}
                                                            ,
        new String[] {"DESCRIPTION"}
                                                            ,
                                                            new String[] {
        "UNIT_STATUS"}
                                               , "DESCRIPTION", true));

    Column remarksColumn = new Column();
    remarksColumn.setModel("SHOP.REMARKS");

    Column oprIdColumn = new Column();
    oprIdColumn.setModel("SHOP.OPR_ID");
    oprIdColumn.setVisible(0);

    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");

    Column updTimeColumn = new Column();
    updTimeColumn.setModel("SHOP.UPD_TIME");

    Column shopAreaCodeColumn = new Column();
    shopAreaCodeColumn.addColumnCustomEditListener(new ListDataSetShopAreaCodeCustomerEditListener());
    shopAreaCodeColumn.addColumnChangeListener(new ListDataSetShopAreaCodeColumnChangedListener());
    shopAreaCodeColumn.setModel("SHOP.SHOP_AREA_CODE");

    Column shopAreaNameColumn = new Column();
    shopAreaNameColumn.setModel("SHOP_AREA.SHOP_AREA_NAME");

    Column dpsIdColumn = new Column();
    dpsIdColumn.addColumnCustomEditListener(new ListDataSetDpsIdCustomerEditListener());
    dpsIdColumn.addColumnChangeListener(new ListDataSetDpsIdColumnChangeListener());
    dpsIdColumn.setModel("SHOP.DPS_ID");

    Column dpsNameColumn = new Column();
    dpsNameColumn.setModel("DPS.DPS_NAME");

    Column atFlrColumn = new Column();
    atFlrColumn.setModel("SHOP.AT_FLR");

    // The order of this array is the dataset's column order; the ditto copy walks columns by index
    // but reads the source record by name, so reordering here does not affect copying.
    shopSet.setColumns(new Column[] {shopIdColumn, shopCodeColumn,
                       ownerIdColumn, shopNumColumn, shopNameColumn, licTypeColumn, shopTypeColumn,
                        shopTypeDescColumn, parnShopIdColumn,
                       parnShopNumColumn, parnShopNameColumn, parnOwnerIdColumn, parnOwnerCodeColumn,
                       parnOwnerNameColumn, isCmsColumn, isCmsDescColumn,
                        cmsUnitIdColumn, cmsUnitNumColumn,
                       cmsUnitNameColumn,
                        shopPropColumn, shopPropDescColumn, shopModeColumn,
                       shopModeDescColumn,
                        openDateColumn, clsDateColumn, acreageColumn,
                       acrLvlColumn, acrLvlDescColumn,
                        abeValColumn, 
                        minRtDiscRateColumn,  salesLvlColumn, salesLvlDescColumn,admWgtColumn,
                        gcFmlColumn,
                       vipDiscFmlColumn, pntAccFmlColumn, pntEncFmlColumn,
                       egcPsFmlColumn, univRentValColumn, univRentValDescColumn,
                       rentValColumn,
                       univSpFmlColumn, vipAcptColumn, vipAcptDescColumn,
                       depAcptColumn, spFmlColumn, depAcptDescColumn,
                       univSpFmlDescColumn, ctDepColumn, ctDepDescColumn,
                       ccEnabledColumn, ccEnabledDescColumn, svEnabledColumn,
                       svEnabledDescColumn, dfltSvWarehIdColumn,
                       dfltSvWarehNumColumn, dfltSvWarehNameColumn, adsIdColumn,
                       adsNameColumn, manIdColumn, manNumColumn, manNameColumn, fsclDateColumn,
                       shopStatusColumn, shopStatusDescColumn, licTypeDescColumn,
                       licNumColumn, telNumColumn, faxNumColumn, emailAddrColumn,
                       websiteColumn, postcodeColumn, provinceColumn, cityColumn,
                       districtColumn, addressColumn, lmIdColumn, lmCodeColumn,
                       lmNameColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn,
                       ctrlUnitNameColumn, recruitableColumn, recruitableDescColumn,
                       sharedColumn, sharedDescColumn, inputCodeColumn,
                       seqNumColumn, unitStatusColumn, unitStatusDescColumn,
                       remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn,
                       shopAreaCodeColumn, shopAreaNameColumn, dpsIdColumn, dpsNameColumn, atFlrColumn});
    // Opened only after all columns are installed, so the dataset has its full structure before
    // the table is bound to it.
    shopSet.open();
    // The title is the LOADER_OF caption formatted with the SHOP caption; the worker and the
    // message dialogs reuse it through getTitle.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("LOADER_OF"),
                                DataModel.getDefault().getCaption("SHOP")));
    getContentPane().setLayout(new BorderLayout());
    // Closing is left to ThisInternalFrameListener, whose closing handler interrupts the worker
    // before disposing the frame; the Close button fires the same event.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                                                       DataModel.getDefault().getCaption("SHOP")));
    getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves an icon-only button, while the action's
    // SHORT_DESCRIPTION still provides the tooltip; the same is done for every toolbar button.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    newButton = new JButton();
    newButton.setAction(newAction);
    newButton.setText("");
    toolBar.add(newButton);
    dittoButton = new JButton();
    dittoButton.setAction(dittoAction);
    dittoButton.setText("");
    toolBar.add(dittoButton);
    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);
    toolBar.addSeparator();
    removeButton = new JButton();
    removeButton.setAction(removeAction);
    removeButton.setText("");
    toolBar.add(removeButton);
    clearButton = new JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);
    toolBar.addSeparator();
    generateButton = new JButton();
    generateButton.setAction(generateAction);
    generateButton.setText("");
    toolBar.add(generateButton);
    toolBar.addSeparator();
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null,
                                         DataModel.getDefault().getCaption("LIST"),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.setLayout(new BorderLayout());
    getContentPane().add(listPanel, BorderLayout.CENTER);
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.setDataSet(shopSet);

    shopSet.open();
    tableScrollPane = new TableScrollPane();

    // Sized in row heights, 35 wide by 20 high, so a row height of 16 pixels gives a preferred
    // viewport of 560 by 320 pixels.
    tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 20));
    tableScrollPane.setViewportView(listTable);
    listPanel.add(tableScrollPane, BorderLayout.CENTER);
    footerPanel = new JPanel();

    FlowLayout flowLayout1 = new FlowLayout();

    flowLayout1.setAlignment(FlowLayout.RIGHT);
    footerPanel.setLayout(flowLayout1);
    listPanel.add(footerPanel, BorderLayout.SOUTH);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    footerPanel.add(lineCountLabel);
    countLabel = new JLabel();
    // Starts at zero; updateState rewrites it from the row count after every change.
    countLabel.setText("0");
    footerPanel.add(countLabel);
    // Kept separate so the worker can be given this panel when the frame opens.
    statusPanel = new JPanel();
    statusPanel.setLayout(new BorderLayout());
    getContentPane().add(statusPanel, BorderLayout.SOUTH);
  }

  private class ListDataSetAddressColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Reads the five address columns of the current row into a map, shows the editor under the
     * SYS_UNIT.ADDRESS key, and on confirmation writes all five back. It returns the column's
     * value as setAddress stored it, so the edited cell agrees with the others; null is returned
     * when the editor gives no map back.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      String addressFields = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      HashMap addressValues = AddressEditor.getAddress(dataSet, addressFields);

      addressValues = AddressEditor.defaultEditor.edit(ShopLoadFrame.this,
          "SYS_UNIT.ADDRESS", addressValues);

      if (addressValues != null) {
        AddressEditor.setAddress(dataSet, addressFields, addressValues);

        Variant value = new Variant();

        value.setString(dataSet.getString(column.getColumnName()));

        return value;
      }

      return null;
    }
  }

  /**
   * Also pick-list sources: loadLookups fills unitStatusSet from slot 1, licTypeSet from slot 2
   * and booleanSet from slot 0.
   */
  private StorageDataSet unitStatusSet;
  private StorageDataSet licTypeSet;
  private StorageDataSet booleanSet;

  /**
   * Throws ColumnRequiredException for the first missing value in a fixed order: blank or
   * whitespace-only SHOP_NUM, SHOP_CODE and SHOP_NAME first, then null code and flag columns.
   * Because those code columns are hidden, the exception names the visible description column the
   * user edits. It also nulls the parent-shop columns for any SHOP_TYPE other than "CT", as the
   * shop-type listener does.
   */
  private void checkRequired(ReadWriteRow newRow, ReadRow oldRow) throws Exception
  {
    if (newRow.getString("SHOP_NUM").trim().length() == 0)
    {
      throw new ColumnRequiredException(newRow.getColumn("SHOP_NUM"));
    }

    if (newRow.getString("SHOP_CODE").trim().length() == 0)
    {
      throw new ColumnRequiredException(newRow.getColumn("SHOP_CODE"));
    }


    if (newRow.getString("SHOP_NAME").trim().length() == 0)
    {
      throw new ColumnRequiredException(newRow.getColumn("SHOP_NAME"));
    }

    if (newRow.isNull("SHARED"))
    {
      throw new ColumnRequiredException(newRow.getColumn("SHARED_DESC"));
    }

    if (newRow.isNull("RECRUITABLE"))
    {
      throw new ColumnRequiredException(newRow.getColumn("RECRUITABLE_DESC"));
    }

    if (newRow.isNull("UNIT_STATUS"))
    {
      throw new ColumnRequiredException(newRow.getColumn("UNIT_STATUS_DESC"));
    }

    if (newRow.isNull("SHOP_TYPE"))
    {
      throw new ColumnRequiredException(newRow.getColumn("SHOP_TYPE_DESC"));
    }

    // SHOP_TYPE is known to be non-null here, since the check just above has thrown otherwise.
    if (!newRow.getString("SHOP_TYPE").equals("CT"))
    {
      newRow.setAssignedNull("PARN_SHOP_ID");
      newRow.setAssignedNull("PARN_SHOP_NUM");
      newRow.setAssignedNull("PARN_SHOP_NAME");
    }

    if (newRow.isNull("IS_CMS"))
    {
      throw new ColumnRequiredException(newRow.getColumn("IS_CMS_DESC"));
    }

    if (newRow.isNull("VIP_ACPT"))
    {
      throw new ColumnRequiredException(newRow.getColumn("VIP_ACPT_DESC"));
    }

    if (newRow.isNull("DEP_ACPT"))
    {
      throw new ColumnRequiredException(newRow.getColumn("DEP_ACPT_DESC"));
    }

    if (newRow.isNull("CT_DEP"))
    {
      throw new ColumnRequiredException(newRow.getColumn("CT_DEP_DESC"));
    }

    if (newRow.isNull("CC_ENABLED"))
    {
      throw new ColumnRequiredException(newRow.getColumn("CC_ENABLED_DESC"));
    }

    if (newRow.isNull("SV_ENABLED"))
    {
      throw new ColumnRequiredException(newRow.getColumn("SV_ENABLED_DESC"));
    }

    if (newRow.isNull("SHOP_STATUS"))
    {
      throw new ColumnRequiredException(newRow.getColumn("SHOP_STATUS_DESC"));
    }
  }

  /**
   * Set by DittoAction just before it clicks New and consumed and cleared by the inserted handler;
   * between those two steps it carries a copy of the selected row.
   */
  private Record dittoRecord = null;

  /**
   * Runs on the worker thread, so it only fetches and touches no Swing datasets. It returns ten
   * record sets whose positions loadLookups relies on, fills slot 9 only when ads are enabled, and
   * as side effects sets shopAreaType and serverDate. A failed ad-schedule list throws
   * RemoteException with the service's error text.
   */
  private Object fetchLookups() throws Exception
  {
    VariantHolder errorHolder = new VariantHolder();
    // Slot order is the contract with loadLookups: 0 BOOLEAN, 1 UNIT_STATUS, 2 LIC_TYPE, 3
    // SHOP_STATUS, 4 SHOP_TYPE, 5 SHOP_PROP, 6 ACR_LVL, 7 SALES_LVL, 8 SHOP_MODE, 9 ad schedules.
    // Slot 9 stays null when ads are disabled, and loadLookups reads it only under the same flag.
    RecordSet[] recordSetSet = new RecordSet[10];

    recordSetSet[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    recordSetSet[1] = SysCodeHelper.getRecordSet("UNIT_STATUS");
    recordSetSet[2] = SysCodeHelper.getRecordSet("LIC_TYPE");
    recordSetSet[3] = SysCodeHelper.getRecordSet("SHOP_STATUS");
    recordSetSet[4] = SysCodeHelper.getRecordSet("SHOP_TYPE");
    recordSetSet[5] = SysCodeHelper.getRecordSet("SHOP_PROP");
    recordSetSet[6] = SysCodeHelper.getRecordSet("ACR_LVL");
    recordSetSet[7] = SysCodeHelper.getRecordSet("SALES_LVL");
    recordSetSet[8] = SysCodeHelper.getRecordSet("SHOP_MODE");

    VariantHolder adHolder = new VariantHolder();

    TransientRecordSet[] tempTransientRecordSetSet = new TransientRecordSet[2];

    tempTransientRecordSetSet[1] = new TransientRecordSet();
    adHolder.value = tempTransientRecordSetSet;

    if (adEnabled) {
      AdSchedule adSchedule =
          new RMIProxy(Consumer.getDefaultConsumer().
                                   getSession()).newStub(AdSchedule.class);

      // The holder gets a fresh TransientRecordSet for the service to fill before the list call,
      // replacing the array placed in it above.
      adHolder.value = new TransientRecordSet();
      if (!adSchedule.list(null, adHolder, errorHolder)) {
        throw new RemoteException((String) errorHolder.value);
      }
      recordSetSet[9] = (RecordSet)adHolder.value;
    }

    shopAreaType = SysParameterHelper.getValue("SHOP_AREA_TYPE");

    // An empty parameter falls back to SHOP_AREA_CODE, which then becomes the area type given to
    // both the area picker and the area validator.
    if (shopAreaType.length() == 0) {
      shopAreaType = "SHOP_AREA_CODE";
    }

    SysInformation sysInformation =
        new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SysInformation.class);

    // Taken from the server rather than the client clock; the inserted handler uses it as the
    // FSCL_DATE default.
    serverDate = sysInformation.date();

    return recordSetSet;
  }

  private String shopAreaType;
  private Date serverDate;

  /**
   * Runs in the load hook after the worker finishes and copies each slot into its pick-list
   * dataset, so pick lists are empty until it has run.
   */
  private void loadLookups(Object result) throws Exception
  {
    DataSetHelper.loadFromRecordSet(booleanSet, ((RecordSet[])result)[0]);
    DataSetHelper.loadFromRecordSet(unitStatusSet, ((RecordSet[])result)[1]);
    DataSetHelper.loadFromRecordSet(licTypeSet, ((RecordSet[])result)[2]);
    DataSetHelper.loadFromRecordSet(statusSet, ((RecordSet[])result)[3]);
    DataSetHelper.loadFromRecordSet(shopTypeSet, ((RecordSet[])result)[4]);
    DataSetHelper.loadFromRecordSet(shopPropSet, ((RecordSet[])result)[5]);
    DataSetHelper.loadFromRecordSet(acreageLevelSet, ((RecordSet[])result)[6]);
    DataSetHelper.loadFromRecordSet(salesLevelSet, ((RecordSet[])result)[7]);
    DataSetHelper.loadFromRecordSet(shopModeSet, ((RecordSet[])result)[8]);

    if (adEnabled) {
      DataSetHelper.loadFromRecordSet(adSet, ((RecordSet[])result)[9]);
    }}

  private void checkPermission() throws Exception
  {
    VariantHolder errorHolder = new VariantHolder();

    // Asks whether the current user holds the SYS_USER_LOAD right for Global.UNKNOWN_ID; only the
    // boolean result is kept, and the load hook acts on it.
    hasPermission = SysUserPaHelper.validate(null, "SYS_USER_LOAD",
                                             Global.UNKNOWN_ID, errorHolder);
  }

  /**
   * One worker serves both the initial load and Generate; each use sets its own worker and hook
   * before start, and the load hook nulls its callbacks so they do not carry over.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private NewAction newAction = new NewAction();
  private RemoveAction removeAction = new RemoveAction();
  private ClearAction clearAction = new ClearAction();
  private DittoAction dittoAction = new DittoAction();
  private ImportAction importAction = new ImportAction();
  private GenerateAction generateAction = new GenerateAction();

  private JButton generateButton;
  private JButton clearButton;
  private JButton removeButton;
  private JToolBar toolBar;
  private JPanel listPanel;
  private JdbTable listTable;
  private JLabel countLabel;
  private JLabel lineCountLabel;
  private JPanel footerPanel;
  private TableScrollPane tableScrollPane;
  private JPanel statusPanel;
  private JButton closeButton;

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons are loaded only outside design time; at design time the action keeps just its
      // caption.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Firing the closing event sends the button through the same path as the frame's close box.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent event) {
      // Deletes every row of shopSet at once.
      shopSet.deleteAllRows();
    }
  }

  private class NewAction extends AbstractAction
  {
    public NewAction()
    {
      super(DataModel.getDefault().getCaption("NEW"), null);

      if (!Beans.isDesignTime())
      {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent event)
    {
      // Inserting waits until shopSet is open; the inserted handler then fills defaults and any
      // ditto values into the new row.
      if (!shopSet.isOpen())
      {
        return;
      }

      shopSet.insertRow(false);
    }
  }

  private class RemoveAction extends AbstractAction
  {
    RemoveAction()
    {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime())
      {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent event)
    {
      // Deletes the current row of shopSet.
      shopSet.deleteRow();
    }
  }

  private class GenerateAction extends AbstractAction {
    GenerateAction()
    {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
    }

    public void actionPerformed(ActionEvent event)
    {
      // The work runs on the worker thread: a pending edit is posted first, so it passes
      // checkRequired and is included in the batch; with no rows it returns early without a remote
      // call. Otherwise shopSet is serialised into a RecordSet and ShopLoad.generate is called
      // through an RMI stub; a false result is thrown as an exception carrying the service's
      // message.
      wireWorker.setWorker(
          new WireWorker.Worker()
          {
            public Object work() throws Throwable
            {
              if (shopSet.isEditing())
              {
                shopSet.post();
              }

              if (shopSet.getRowCount() <= 0)
              {
                return null;
              }

              VariantHolder errorHolder = new VariantHolder();
              RecordSet source = new RecordSet();

              DataSetHelper.saveToRecordSet(shopSet, source, true, null);
              if(!
                 new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ShopLoad.class).
                 generate(null, source, errorHolder)
                 )
              {
                throw new Exception((String)errorHolder.value);
              }

              return null;
            }
          }
      );
      wireWorker.setHook(
          new WireWorker.Hook()
          {
            // After a generate the loaded rows are no longer needed locally: the dataset is
            // emptied and posted, the table is bound again, a done message is shown and the
            // toolbar is refreshed so Remove, Clear and Generate turn off.
            public void hook(Object result)
            {
              shopSet.empty();
              shopSet.post();
              listTable.setDataSet(shopSet);
              JOptionPane.showMessageDialog(ShopLoadFrame.this,
                                            DataModel.getDefault().getSentence(
                  "MSG_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
              updateState();
            }
          }
      );
      wireWorker.start();
    }
  }

  /**
   * Lets the lookup load run only once; a later opened event returns at once.
   */
  private boolean needsLoad = true;

  private class ThisInternalFrameListener extends InternalFrameAdapter
  {
    public void internalFrameOpened(InternalFrameEvent event)
    {
      if (!needsLoad)
      {
        return;
      }

      wireWorker.attachDesktop(getTitle(), 3, statusPanel,
                               new Component[] {toolBar, listPanel, footerPanel});

      // Registers shopSet with the shared exception adapter for this frame; internalFrameClosed
      // deregisters it.
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] {shopSet}, ShopLoadFrame.this);

      wireWorker.setWorker(
          new WireWorker.Worker()
          {
            public Object work() throws Throwable
            {
              // Lookups are fetched before the permission check, and the record-set array is
              // handed to the hook as its result.
              Object result = fetchLookups();

              checkPermission();

              return result;
            }
          }
      );
      wireWorker.setCorrector(
          new WireWorker.Corrector()
          {
            // When the worker hands a throwable to the corrector, it clears all three callbacks
            // and closes the frame, so a failed load never leaves an unusable frame open.
            public void correct(Throwable throwable)
            {
              wireWorker.setHook(null);
              wireWorker.setCorrector(null);
              wireWorker.setResumer(null);
              fireInternalFrameEvent(InternalFrameEvent.
                                     INTERNAL_FRAME_CLOSING);
            }
          }
      );
      wireWorker.setResumer(
          new WireWorker.Resumer()
          {
            // The resumer does the same as the corrector: it clears the callbacks and closes the
            // frame.
            public void resume()
            {
              wireWorker.setHook(null);
              wireWorker.setCorrector(null);
              wireWorker.setResumer(null);
              fireInternalFrameEvent(InternalFrameEvent.
                                     INTERNAL_FRAME_CLOSING);
            }
          }
      );
      wireWorker.setHook(
          new WireWorker.Hook()
          {
            // Clears the callbacks first, so a later Generate run on the same worker does not
            // inherit them, and marks the load as done before trying to apply the lookups.
            public void hook(Object result)
            {
              wireWorker.setHook(null);
              wireWorker.setCorrector(null);
              wireWorker.setResumer(null);
              needsLoad = false;

              boolean fired = false;
              boolean ok = true;

              try
              {
                loadLookups(result);
              }
              catch (Exception ex)
              {
                ok = false;
                JOptionPane.showMessageDialog(ShopLoadFrame.this,
                                              ExceptionFormat.format(ex),
                                              getTitle(),
                                              JOptionPane.ERROR_MESSAGE);
              }
              // The frame closes when the user lacks the permission or the lookups failed to load;
              // for example, hasPermission false with a clean load still sets fired and closes.
              if (!hasPermission || !ok)
              {
                fired = true;
              }

              if (fired)
              {
                fireInternalFrameEvent(InternalFrameEvent.
                                       INTERNAL_FRAME_CLOSING);
              }
              else
              {
                // Only a fully loaded, permitted frame enables its actions, through updateState.
                updateState();
              }
            }
          }
      );

      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent event)
    {
      // Interrupts any running load or generate before disposing, so no hook runs against a
      // disposed frame's datasets.
      wireWorker.interrupt();
      dispose();
    }

    public void internalFrameClosed(InternalFrameEvent event)
    {
      // When the toolbar's top-level ancestor is a Window, that window is disposed as well; the
      // dataset registration made on open is then dropped.
      Container parent = toolBar.getTopLevelAncestor();

      if (parent instanceof Window)
      {
        ((Window)parent).dispose();
      }
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new
          DataSet[] {shopSet});
    }
  }

  private JButton newButton;
  private JButton dittoButton;
  private JButton importButton;

  private class DittoAction extends AbstractAction
  {
    DittoAction()
    {
      super(DataModel.getDefault().getCaption("DITTO"), null);

      if(!Beans.isDesignTime()){
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/copy.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
    }

    public void actionPerformed(ActionEvent event)
    {
      // Needs a selected row; the selected row index is used as the dataset row to copy.
      if (listTable.getSelectedRowCount() <= 0)
      {
        return;
      }

      DataRow row = new DataRow(shopSet);

      shopSet.getDataRow(listTable.getSelectedRow(), row);

      // A record format built from shopSet's own metadata, so the copy has one field per column
      // under the same name, which is what the inserted handler's by-name copy expects.
      com.jalratro.econnect.dataformat.RecordFormat dataFormat = new com.jalratro.econnect.dataformat.RecordFormat("@");

      DataSetHelper.saveMetaToRecordFormat(shopSet, dataFormat);
      dittoRecord = new Record(dataFormat);
      DataSetHelper.saveRowToRecord(row, dittoRecord);
      // dittoRecord must be set before this click, because the inserted handler reads it during
      // the insert. If shopSet is not open, New does nothing and the record stays pending for the
      // next insert.
      newButton.doClick();
    }
  }

  private class ImportAction extends AbstractAction
  {
    ImportAction()
    {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if(!Beans.isDesignTime()){
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent event)
    {
      // Delegates to the table's own loadFromFile; no file parsing happens in this class.
      listTable.loadFromFile();
    }
  }
}
