package com.jalratro.crosslink.pricing.promotion.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.JdbTimePicker;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.pricing.config.client.RetailPromotionPolicyAttributeDefinitionHelper;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitGroupFrame;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TooManyListenersException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class RetailPromotionPolicyFrame extends MasterDetailFrame {
  /**
   * Runs one of the four status actions on the selected policy rows in three phases: keys are
   * collected on the calling thread, the remote calls run in the worker, and the hook writes the
   * resulting TPP_STATUS into the local rows. For example, confirming three selected rows sends
   * three confirm calls and then sets each of the three rows to "C".
   */
  private void applyStatusAction(final Action action) {
    // getSelectedRows gives positions in the list table, and they are passed straight to goToRow
    // as master dataset row positions.
    final int[] rows = listTable.getSelectedRows();
    // The starting internal row is remembered so that both the key loop and the hook can put the
    // cursor back on it.
    final long currentMasterRow = masterDataSet.getInternalRow();
    // Single-row actions skip the row bookkeeping; with several selected rows, masterRows records
    // each row's internal id so the hook can revisit the same rows after the remote calls.
    final long[] masterRows = rows.length > 1 ? new long[rows.length] : null;
    // Keys are built here on the event thread, so the worker never moves the shared cursor.
    final Object[] keys = new Object[masterRows != null ? rows.length : 1];

    if (masterRows != null) {
      // masterLoading plus disabled dataset events stop the frame from reacting to each
      // goToRow while the loop moves the cursor over the selection.
      boolean old = masterLoading;
      // The earlier value of masterLoading is put back in finally rather than forced to false, so
      // a caller that was already loading stays in loading mode.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        for (int i = 0; i < masterRows.length; i++) {
          // rows[] holds view positions; the internal row id is saved here because view
          // positions can shift once statuses change.
          masterDataSet.goToRow(rows[i]);
          masterRows[i] = masterDataSet.getInternalRow();

          // buildKey() reads the current master row, so goToRow must come before the call.
          keys[i] = buildKey();
        }
      } finally {
        // Cursor, loading flag and events are restored even when reading a row fails, so the
        // user stays on the row they started from.
        masterDataSet.goToInternalRow(currentMasterRow);
        masterLoading = old;
        masterDataSet.enableDataSetEvents(true);
      }
    } else {
      // With one row selected, or none at all, rows.length is at most 1, masterRows is null, and
      // the key comes from whatever row the cursor is on.
      keys[0] = buildKey();
    }

    // The work runs off the event thread and only makes remote calls; the status changes to the
    // local rows happen afterwards in the hook.
    worker.setWorker(new WireWorker.Worker() {

      // Only captured values reach this method: the action, the keys array, and whether masterRows
      // is null, which picks the batch or single-key path.
      public Object work() throws Throwable {
        // Call method
        String mthName = "";

        // The instanceof chain maps the action's class to the remote method of the same meaning;
        // for example, a CheckAction calls check.
        if (action instanceof ConfirmAction) {
          mthName = "confirm";
        } else if (action instanceof RedoAction) {
          mthName = "redo";
        } else if (action instanceof CheckAction) {
          mthName = "check";
        } else if (action instanceof UncheckAction) {
          mthName = "uncheck";
        }

        // All four status calls share the signature (Object key, VariantHolder error) and return a
        // Boolean, so one reflective lookup serves them. If the action is none of the four,
        // mthName stays empty and getMethod throws.
        Method method = RetailPromotionPolicy.class.getMethod(mthName,new Class[] {Object.class,VariantHolder.class});
        // One error holder is reused across all the calls, and its value is read only after a call
        // returns false.
        VariantHolder errorHolder = new VariantHolder();
        // A fresh stub for the remote policy object is built from the default consumer's session
        // on each run.
        RetailPromotionPolicy obj = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPromotionPolicy.class);

        if (masterRows != null) {
          for (int i = 0; i < masterRows.length; i++) {
            // The first failure stops the loop, and the rows already sent keep their new server
            // status.
            if (!(Boolean)method.invoke(obj, new Object[] {keys[i],errorHolder})) {
              // A false return is turned into a RemoteException that carries the server's text;
              // the cast requires the holder value to be a String or null.
              throw new RemoteException((String)errorHolder.value);
            }
          }
        } else {
          if (!(Boolean)method.invoke(obj, new Object[] {keys[0],errorHolder})) {
            throw new RemoteException((String)errorHolder.value);
          }
        }

        // Work done
        return null;
      }

    });

    // The hook is set after the worker and before start, so it is in place for this run.
    worker.setHook(new WireWorker.Hook() {

      // Runs after work() has returned. It reuses masterRows, currentMasterRow and action captured
      // above, so it revisits exactly the rows whose keys were sent.
      public void hook(Object result) {
        // The hook clears itself so a later worker run on this shared worker does not repeat this
        // status update.
        worker.setHook(null);

         if (masterRows != null) {
           boolean old = masterLoading;
           masterLoading = true;
           masterDataSet.enableDataSetEvents(false);
           try {
             for (int i = 0; i < masterRows.length; i++) {
               // Rows are revisited by internal id, the same rows that were sent to the server,
               // even if the view order has changed.
               masterDataSet.goToInternalRow(masterRows[i]);
 
               // Status columns can be read-only for a non-editable row, so updates are forced on
               // before TPP_STATUS is written locally to mirror the server.
               masterDataSet.setEnableUpdate(true);
               // Confirm sets "C", redo returns the row to "I" and check approves it as "A". These
               // are the codes showRowStatus tests when it enables each action, so a row's new
               // status enables the next step right away.
               if (action instanceof ConfirmAction) {
                 masterDataSet.setString("TPP_STATUS", "C");
               } else if (action instanceof RedoAction) {
                 masterDataSet.setString("TPP_STATUS", "I");
               } else if (action instanceof CheckAction) {
                 masterDataSet.setString("TPP_STATUS", "A");
               } else if (action instanceof UncheckAction) {
                 // Uncheck returns an approved row ("A") to whatever status came before approval:
                 // "C" when the confirm step exists, otherwise "I". This matches the state
                 // canCheck requires.
                 if (confirmFlow) {
                   masterDataSet.setString("TPP_STATUS", "C");
                 } else {
                   masterDataSet.setString("TPP_STATUS", "I");
                 }
               }
               masterDataSet.setEnableUpdate(true);
 
               // Each row is posted before the cursor moves on to the next internal id, so every
               // row carries its own mirrored status.
               masterDataSet.post();
             }
 
             // mergeChanges(false) makes the local edits the new baseline, so the frame does not
             // treat the mirrored status as unsaved work; setModified(false) clears the dirty flag
             // to match.
             masterDataSet.mergeChanges(false);
             setModified(false);
           } finally {
             // Restoring currentMasterRow here means the showStatus call below reads the row the
             // user was on.
             masterDataSet.goToInternalRow(currentMasterRow);
             masterLoading = old;
             masterDataSet.enableDataSetEvents(true);
           }
         } else {
           // Single-row path: the cursor is already on the acted row, so no navigation and no
           // event suppression is needed.
           masterDataSet.setEnableUpdate(true);
           if (action instanceof ConfirmAction) {
             masterDataSet.setString("TPP_STATUS", "C");
           } else if (action instanceof RedoAction) {
             masterDataSet.setString("TPP_STATUS", "I");
           } else if (action instanceof CheckAction) {
             masterDataSet.setString("TPP_STATUS", "A");
           } else if (action instanceof UncheckAction) {
             if (confirmFlow) {
               masterDataSet.setString("TPP_STATUS", "C");
             } else {
               masterDataSet.setString("TPP_STATUS", "I");
             }
           }
           masterDataSet.setEnableUpdate(true);
 
           masterDataSet.post();
           // The same baseline reset as on the multi-row path, so the mirrored status does not
           // count as an unsaved edit.
           masterDataSet.mergeChanges(false);
           setModified(false);
         }

         // Moving to the current row again makes the frame refresh its row-dependent state before
         // showStatus recomputes which actions are enabled.
         masterDataSet.goToRow(masterDataSet.getRow());

         showStatus();
      }

    });

    worker.start();
  }

  /**
   * Appends customers chosen in a multi-select dialog. A null result changes nothing, and a
   * DataSetException from an insert or post goes back to CustBatchAction, which hands it to the
   * dataset exception listeners.
   */
  private void addCustomersFromDialog() {
    RecordSet result = CustomerSelectDialog.select(this, null, true, false);
    if (result != null) {
      // A blank row left in insert mode is dropped rather than posted, so it cannot fail
      // validation ahead of the imported rows.
      if (custDataSet.isEditingNewRow()) {
        // Cancelling discards the empty row outright, so no partial customer row is left before
        // the imported ones.
        custDataSet.cancel();
      } else {
        custDataSet.post();
      }

      Record rec;
      // One row is inserted per selected customer, but all of them are posted once at the end.
      // CUST_NUM validation fills in the id, owner and name by looking each number up remotely,
      // because currentCustRecord is not set here.
      for (int i = 0;i < result.recordCount();i++) {
        // Only CUST_NUM is read from each dialog record; everything else about the customer comes
        // from the number lookup.
        rec = result.getRecord(i);

        custDataSet.insertRow(false);

        custDataSet.setString("CUST_NUM", rec.getField("CUST_NUM").getString());
      }
      custDataSet.post();
    }
  }

  /**
   * Appends shops chosen in a multi-select dialog whose scope depends on the master row's
   * UNIT_HIER_ID, mirroring the single-pick editor on SHOP_NUM.
   */
  private void addShopsFromDialog() {
    RecordSet result;
    // UNIT_HIER_ID is read as a string, and an empty string means no hierarchy is chosen.
    String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
    // With a unit hierarchy chosen, shops are picked from that hierarchy, browsing VE and SH nodes
    // but returning only SH. Without one, shops are picked from all of the owner's SH units.
    if (unitHierId.length() != 0) {
      result = SysHierarchyUnitSelectDialog.select(
          this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), unitHierId,
          new String[] { "VE", "SH" }, new String[] { "SH" }, true);
    } else {
      // This is the same call as in ShopDataSetShopNumColumnCustomEditListener except for the
      // first boolean, which is true here and false there.
      result = SysOwnerUnitSelectDialog
          .select(
              this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "SH", null, true, true);
    }
    if (result != null) {
      // Only an untouched new row, one with no SHOP_ID yet, is cancelled. Any other pending edit
      // is posted first.
      if (shopDataSet.isEditingNewRow() && shopDataSet.isNull("SHOP_ID")) {
        shopDataSet.cancel();
      } else {
        shopDataSet.post();
      }

      for (int i = 0; i < result.recordCount(); i++) {
        // currentShopRecord is set before SHOP_NUM is written so the column validator can reuse
        // this record instead of fetching it again. The validator clears it after each row.
        currentShopRecord = result.getRecord(i);

        shopDataSet.insertRow(false);

        // The dialog record's own UNIT_NUM is written, so it equals currentShopRecord's number and
        // the validator takes the cached path without a remote call.
        shopDataSet.setString("SHOP_NUM", currentShopRecord.getField("UNIT_NUM").getString());
        // Each row is posted on its own, so a duplicate or invalid shop stops the batch with
        // earlier rows already in place.
        shopDataSet.post();
      }
    }
  }

  /**
   * Creates new RetailPromotionPolicyFrame.
   */
  public RetailPromotionPolicyFrame() {
    // These starting bounds are replaced once pack() below sizes the frame from its components'
    // preferred sizes.
    setBounds(0,0,800,600);
    try {
      // initComponents builds every dataset and control. A failure is only printed, so
      // construction goes on with whatever had been built.
      initComponents();
    }
    catch (java.lang.Exception e) {
      e.printStackTrace();
    }
    // Must be set before build(); the attribute panel lays out two properties per row.
    propertyPanel.propertiesPerRow = 2;
    // At design time, attribute definitions are not fetched and no attribute controls are
    // collected.
    if (!Beans.isDesignTime()) {
      // The attribute definitions decide which properties propertyPanel shows; they are fetched
      // once per frame.
      RecordSet rsAttrDef = RetailPromotionPolicyAttributeDefinitionHelper.getRecordSet();
      // With no attribute definitions, the attribute tab is removed. attrDataSet is still
      // registered as a detail set, so its load listener still runs.
      if (rsAttrDef.recordCount() == 0) {
        // indexOfComponent returns -1 when the tab is not in the pane, in which case removal is
        // skipped.
        int index = detailPane.indexOfComponent(tppAttrPanel);
        if (index >= 0) {
          detailPane.removeTabAt(index);
        }
      } else {
        try {
          // A build failure is swallowed, which leaves the attribute panel partly built or empty
          // while the frame still opens.
          propertyPanel.build(rsAttrDef);
        } catch (Exception e) {
        }

        // attrRecords starts out holding the attribute dataset's column structure; beforeSave
        // later clears it and fills it from the panel.
        DataSetHelper.saveToRecordSet(attrDataSet, attrRecords, true, null);
      }
      // Bound controls may sit directly in the panel or one level down inside a sub-panel. They
      // are collected so showStatus can enable or disable them with the row's modify permission.
      for (int i = 0; i < propertyPanel.getComponentCount(); i++) {
        if (propertyPanel.getComponent(i) instanceof DataSetAware) {
          awareComponents.add((DataSetAware)propertyPanel.getComponent(i));
        } else if (propertyPanel.getComponent(i) instanceof JPanel) {
          JPanel pnl = (JPanel)propertyPanel.getComponent(i);
          for (int j = 0; j < pnl.getComponentCount(); j++) {
            if (pnl.getComponent(j) instanceof DataSetAware) {
              awareComponents.add((DataSetAware)pnl.getComponent(j));
            }
          }
        }
      }
    }
    // pack() runs after the attribute panel has been built, so the panel's size counts toward the
    // frame size.
    pack();
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    addInternalFrameListener(new ThisInternalFrameListener());
    try {
      // TPP_DESC is a calculated text built from the type and its parameter string, and is capped
      // at MAX_VALUE_LENGTH.
      detailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        // Called whenever the dataset computes calculated fields, so TPP_DESC follows every change
        // to TPP_TYPE or TPP_PARM, including those made by the compose dialog.
        public void calcFields(ReadRow row, DataRow calcRow, boolean exhaustiveFetch) {
          calcRow.setString("TPP_DESC", RetailPromotionPolicyUtil.describePolicy(
              row.getString("TPP_TYPE"), row.getString("TPP_PARM"), RetailPromotionPolicyUtil.MAX_VALUE_LENGTH));
        }
      });
    } catch (TooManyListenersException e) {
    }
    // Attribute edits do not pass through a dataset, so the frame has to be marked modified by
    // hand.
    propertyPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // setModified(true) sets the same dirty state that showRowStatus checks, so an attribute
        // edit also disables the workflow actions until it is saved.
        setModified(true);
      }
    });
  }

  /**
   * Defines the master columns, the policy-line columns, the four extra detail datasets, the
   * attribute dataset and the lookup datasets behind the pick lists, then lays out the master
   * form, the footer, the detail tabs and the extra menu items.
   */
  private void initComponents() throws Exception {

    // The lookup datasets are created empty here; prepared() fills them from the lists fetched in
    // prepareData.
    booleanCodeDataSet = new StorageDataSet();
    statusCodeDataSet = new StorageDataSet();
    unitHierDataSet = new StorageDataSet();
    tppTypeDataSet = new StorageDataSet();
    custScopeDataSet = new StorageDataSet();
    custLimitDataSet = new StorageDataSet();
    custGrdLookupDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();

    Column retailerId = new Column();
    retailerId.setVisible(0);
    retailerId.setModel("TPP.RETAILER_ID");
    Column tppNum = new Column();
    tppNum.setModel("TPP.TPP_NUM");
    Column tppName = new Column();
    tppName.setModel("TPP.TPP_NAME");
    Column fromDate = new Column();
    fromDate.setModel("TPP.FROM_DATE");
    Column toDate = new Column();
    toDate.setModel("TPP.TO_DATE");
    Column fromTime = new Column();
    fromTime.setModel("TPP.FROM_TIME");
    Column toTime = new Column();
    toTime.setModel("TPP.TO_TIME");
    Column unlimited = new Column();
    unlimited.setVisible(0);
    // Setting UNLIMITED to true empties the shop list and refreshes which tabs are enabled; the
    // shop tabs only apply when the policy is limited.
    unlimited.addColumnChangeListener(new MasterDataSetUnlimitedColumnChangeListener());
    unlimited.setModel("TPP.UNLIMITED");
    Column unlimitedDesc = new Column();
    // Picking a description writes the matching CODE into UNLIMITED, which fires
    // MasterDataSetUnlimitedColumnChangeListener; UNLIMITED_DESC is what unlimitedCombo is bound
    // to.
    unlimitedDesc.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] {"UNLIMITED"}, "DESCRIPTION", true));
    unlimitedDesc.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
    Column brandId = new Column();
    // brandFindButton is bound to BRAND_ID, and the custom-edit listener opens the brand browser
    // and returns the chosen id.
    brandId.addColumnCustomEditListener(new MasterDataSetBrandIdColumnCustomEditListener());
    brandId.setVisible(0);
    brandId.setModel("PROD_CLS.BRAND_ID");
    Column brandName = new Column();
    // BRAND_NAME is the brand combo's face; picking a name writes its BRAND_ID, and the blank row
    // added in prepared writes a null id.
    brandName.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" },
        new String[] { "BRAND_NAME" }, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
    brandName.setModel("BRAND.BRAND_NAME");
    Column custScope = new Column();
    custScope.setVisible(0);
    custScope.addColumnChangeListener(new MasterDataSetCustomerScopeColumnChangeListener());
    custScope.setModel("TPP.CUST_SCP");
    Column custScopeDesc = new Column();
    custScopeDesc.setPickList(new PickListDescriptor(custScopeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] {"CUST_SCP"}, "DESCRIPTION", true));
    custScopeDesc.setModel("SYS_CODE_DESC.CUST_SCP_DESC");
    Column custLimit = new Column();
    custLimit.setVisible(0);
    // Each limit type uses a different customer list, so any change to CUST_LMT empties both the
    // customer-grade and the customer rows.
    custLimit.addColumnChangeListener(new MasterDataSetCustomerLimitColumnChangeListener());
    custLimit.setModel("TPP.CUST_LMT");
    Column custLimitDesc = new Column();
    custLimitDesc.setPickList(new PickListDescriptor(custLimitDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] {"CUST_LMT"}, "DESCRIPTION", true));
    custLimitDesc.setModel("SYS_CODE_DESC.CUST_LMT_DESC");
    Column custGrTimes = new Column();
    custGrTimes.setModel("TPP.CUST_GR_TIMES");
    Column actFml = new Column();
    actFml.setModel("TPP.ACT_FML");
    Column tppStatus = new Column();
    tppStatus.setVisible(0);
    tppStatus.setModel("TPP.TPP_STATUS");
    Column tppStatusDesc = new Column();
    tppStatusDesc.setPickList(new PickListDescriptor(statusCodeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] {"TPP_STATUS"}, "DESCRIPTION", true));
    tppStatusDesc.setModel("SYS_CODE_DESC.TPP_STATUS_DESC");
    Column oprId = new Column();
    oprId.setVisible(0);
    oprId.setModel("TPP.OPR_ID");
    Column oprNum = new Column();
    oprNum.setVisible(0);
    oprNum.setModel("OPR.OPR_NUM");
    Column oprName = new Column();
    oprName.setModel("OPR.OPR_NAME");
    Column updTime = new Column();
    updTime.setModel("TPP.UPD_TIME");
    Column chkrId = new Column();
    chkrId.setVisible(0);
    chkrId.setModel("TPP.CHKR_ID");
    Column chkrNum = new Column();
    chkrNum.setModel("CHKR.CHKR_NUM");
    Column chkrName = new Column();
    chkrName.setModel("CHKR.CHKR_NAME");
    Column chkTime = new Column();
    chkTime.setModel("TPP.CHK_TIME");
    Column unitHierId = new Column();
    // A new hierarchy makes the shops and customers already picked under the old one invalid, so
    // the listener clears both.
    unitHierId.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
    unitHierId.setVisible(0);
    unitHierId.setModel("TPP.UNIT_HIER_ID");
    Column unitHierName = new Column();
    unitHierName.setPickList(new PickListDescriptor(unitHierDataSet, new String[] { "UNIT_HIER_ID" },
        new String[] { "UNIT_HIER_NAME" }, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
    unitHierName.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    Column remarks = new Column();
    remarks.setModel("TPP.REMARKS");
    // This array fixes the order of masterDataSet's columns, which afterInsert walks by index when
    // it copies a ditto source.
    masterDataSet.setColumns(new Column[] { retailerId, tppNum, tppName, fromDate, toDate,
                              fromTime, toTime, unitHierId, unitHierName, unlimited, unlimitedDesc,
                              brandId, brandName, custScope, custScopeDesc, custLimit, custLimitDesc,
                              custGrTimes, actFml, tppStatus, tppStatusDesc, oprId, oprNum, oprName,
                              updTime, chkrId, chkrNum, chkrName, chkTime, remarks });


    Column lineNum = new Column();
    lineNum.setVisible(0);
    lineNum.setModel("TPP_DTL.LINE_NUM");
    Column maxLineNum = new Column();
    maxLineNum.setVisible(0);
    // MAX_LINE_NUM is the maximum LINE_NUM across all detail rows, kept up to date by the
    // aggregate; validateDetail numbers new lines from it.
    maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    // Calc type 2 is set here for the aggregate column, and calc type 1 for TPP_DESC below.
    // afterInsert copies only columns whose calc type is 0, so neither of these is copied.
    maxLineNum.setCalcType(2);
    // Scale 0 with precision 6 makes MAX_LINE_NUM a whole number of up to six digits, enough for
    // line numbers up to 999999.
    maxLineNum.setScale(0);
    maxLineNum.setPrecision(6);
    maxLineNum.setDataType(10);
    maxLineNum.setColumnName("MAX_LINE_NUM");
    Column tppType = new Column();
    tppType.setVisible(0);
    tppType.setModel("TPP_DTL.TPP_TYPE");
    Column tppTypeDesc = new Column();
    tppTypeDesc.setVisible(0);
    tppTypeDesc.setPickList(new PickListDescriptor(tppTypeDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] {"TPP_TYPE"}, "DESCRIPTION", true));
    tppTypeDesc.setModel("SYS_CODE_DESC.TPP_TYPE_DESC");
    Column tppParm = new Column();
    tppParm.setVisible(0);
    tppParm.setModel("TPP_DTL.TPP_PARM");
    Column tppDesc = new Column();
    // TPP_DESC is written only by the calc listener registered in the constructor, so users cannot
    // type into it.
    tppDesc.setEditable(false);
    tppDesc.setCalcType(1);
    tppDesc.setModel("TPP_DTL.TPP_DESC");
    // EDITOR holds no data. It is a one-character button column that opens the compose dialog, and
    // its change listener resets it to null.
    Column editor = new Column();
    editor.addColumnChangeListener(new DetailDataSetTppEditorColumnChangeListener());
    editor.setDataType(Variant.STRING);
    editor.setPrecision(1);
    editor.setColumnName("EDITOR");
    // A width of 4 keeps the button column narrow beside the description.
    editor.setWidth(4);
    editor.setCaption(DataModel.getDefault().getCaption("EDIT"));
    // Custom editing makes the cell call DetailDataSetTppEditorColumnCustomEditListener instead of
    // accepting typed text.
    editor.setCustomEditable(true);
    editor.addColumnCustomEditListener(new DetailDataSetTppEditorColumnCustomEditListener());
    detailDataSet.setColumns(new Column[] { lineNum, maxLineNum, tppType, tppTypeDesc, tppParm,
                             tppDesc, editor });


    // shopDataSet is opened right away so shopTable can bind to it; linkDetailDataSets later
    // registers it as a detail set.
    shopDataSet = new StorageDataSet();

    Column shopId = new Column();
    shopId.setVisible(0);
    shopId.setModel("SHOP.SHOP_ID");
    Column shopNum = new Column();
    // SHOP_NUM can be typed or picked: custom edit opens the unit dialog, and the change listener
    // validates whatever value arrives by either route.
    shopNum.setCustomEditable(true);
    shopNum.addColumnCustomEditListener(new ShopDataSetShopNumColumnCustomEditListener());
    shopNum.addColumnChangeListener(new ShopDataSetShopNumColumnChangeListener());
    shopNum.setModel("SHOP.SHOP_NUM");
    Column shopName = new Column();
    // SHOP_NAME is filled only by the SHOP_NUM validator, so it is read-only in the table.
    shopName.setEditable(false);
    shopName.setModel("SHOP.SHOP_NAME");
    shopDataSet.setColumns(new Column[] { shopId, shopNum, shopName });
    shopDataSet.open();


    shopUgDataSet = new StorageDataSet();

    Column shopUgId = new Column();
    shopUgId.setModel("TPP_SHOP_UG.UG_ID");
    shopUgId.setVisible(0);
    Column shopUgNum = new Column();
    shopUgNum.setCustomEditable(true);
    // Group numbers follow the same pick-or-type pattern as SHOP_NUM, with their own dialog and
    // validator.
    shopUgNum.addColumnCustomEditListener(new ShopUgDataSetUgNumColumnCustomEditListener());
    shopUgNum.addColumnChangeListener(new ShopUgDataSetUgNumColumnChangeListener());
    shopUgNum.setModel("SYS_UG.UG_NUM");
    Column shopUgName = new Column();
    shopUgName.setModel("SYS_UG.UG_NAME");
    shopUgName.setEditable(false);
    shopUgDataSet.setColumns(new Column[] { shopUgId, shopUgNum, shopUgName });
    shopUgDataSet.open();


    custGrdDataSet = new StorageDataSet();

    // A grade row stores only CUST_GRD; CUST_GRD_NAME is its pick-list face, fed from
    // custGrdLookupDataSet.
    Column custGrd = new Column();
    custGrd.setVisible(0);
    custGrd.setModel("TPP_CGD.CUST_GRD");
    Column custGrdName = new Column();
    custGrdName.setPickList(new PickListDescriptor(custGrdLookupDataSet, new String[] { "CUST_GRD" },
        new String[] { "CUST_GRD_NAME" }, new String[] {"CUST_GRD"}, "CUST_GRD_NAME", true));
    custGrdName.setModel("CUST_GRD.CUST_GRD_NAME");
    custGrdDataSet.setColumns(new Column[] { custGrd, custGrdName });
    custGrdDataSet.open();


    custDataSet = new StorageDataSet();

    // CUST_ID and CUST_OWNER_ID are filled from the looked-up customer record by the CUST_NUM
    // validator, and CUST_NAME likewise.
    Column custId = new Column();
    custId.setVisible(0);
    custId.setModel("CUST.CUST_ID");
    Column custOwnerId = new Column();
    custOwnerId.setVisible(0);
    custOwnerId.setModel("TPP_CUST.CUST_OWNER_ID");
    Column custNum = new Column();
    custNum.setCustomEditable(true);
    custNum.addColumnChangeListener(new CustDataSetCustNumColumnChangeListener());
    custNum.addColumnCustomEditListener(new CustDataSetCustNumColumnCustomEditListener());
    custNum.setModel("CUST.CUST_NUM");
    Column custName = new Column();
    custName.setEditable(false);
    custName.setModel("CUST.CUST_NAME");
    custDataSet.setColumns(new Column[] { custId, custOwnerId, custNum, custName });
    custDataSet.open();

    attrDataSet = new StorageDataSet();
    // Each time attribute rows are loaded, the listener copies them into attrRecords and into
    // propertyPanel.
    attrDataSet.addLoadListener(new TppAttrDataSetLoadListener());
    Column attrType = new Column();
    attrType.setModel("TPP_ATTR.ATTR_TYPE");
    Column attrVal = new Column();
    attrVal.setModel("TPP_ATTR.ATTR_VAL");
    attrDataSet.setColumns(new Column[] { attrType, attrVal });
    attrDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("TPP"));
    // Table panes are sized in row heights so they scale with the font; with a 16-pixel row height
    // the list pane asks for 192 by 160 pixels.
    this.listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    this.detailTablePane.setPreferredSize(new Dimension(
        detailTable.getRowHeight() * 20, detailTable.getRowHeight() * 10));
    // The master form is a six-column grid of label and field pairs laid out on rows 0 to 4.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    this.masterPanel.setLayout(gridBagLayout1);
    tppNumLabel = new JLabel();
    this.masterPanel.add(tppNumLabel, new GridBagConstraints(0, 0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.VERTICAL,new Insets(0, 5,5,0), 0, 0));
    this.tppNumLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_NUM"));
    tppNumField = new JdbTextField();
    this.masterPanel.add(tppNumField, new GridBagConstraints(1, 0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    this.tppNumField.setEditable(false);
    tppNumField.setDataSet(masterDataSet);
    tppNumField.setColumnName("TPP_NUM");
    tppNameLabel = new JLabel();
    this.masterPanel.add(tppNameLabel, new GridBagConstraints(2, 0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    // The active-caption colour is set on the name, date, unlimited, scope and status labels; all
    // of these but status are checked as required in validateMaster.
    this.tppNameLabel.setForeground(SystemColor.activeCaption);
    this.tppNameLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_NAME"));
    tppNameField = new JdbTextField();
    // The name field spans grid columns 3 to 5, the full width to the right of its label.
    this.masterPanel.add(tppNameField, new GridBagConstraints(3, 0,3,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,5), 0, 0));
    tppNameField.setDataSet(masterDataSet);
    tppNameField.setColumnName("TPP_NAME");
    fromDateLabel = new JLabel();
    this.fromDateLabel.setForeground(SystemColor.activeCaption);
    this.fromDateLabel.setText(DataModel.getDefault().getLabel("TPP.FROM_DATE"));
    this.masterPanel.add(fromDateLabel, new GridBagConstraints(0, 1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    fromDatePicker = new JdbDatePicker();
    this.masterPanel.add(fromDatePicker, new GridBagConstraints(1, 1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    fromDatePicker.setDataSet(masterDataSet);
    fromDatePicker.setColumnName("FROM_DATE");
    toDateLabel = new JLabel();
    this.toDateLabel.setForeground(SystemColor.activeCaption);
    this.toDateLabel.setText(DataModel.getDefault().getLabel("TPP.TO_DATE"));
    this.masterPanel.add(toDateLabel, new GridBagConstraints(2, 1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    toDatePicker = new JdbDatePicker();
    this.masterPanel.add(toDatePicker, new GridBagConstraints(3, 1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    toDatePicker.setDataSet(masterDataSet);
    toDatePicker.setColumnName("TO_DATE");
    this.unitHierLabel = new JLabel();
    this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    this.masterPanel.add(unitHierLabel, new GridBagConstraints(4, 1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    unitHierCombo = new JdbComboBox();
    this.masterPanel.add(unitHierCombo, new GridBagConstraints(5, 1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,5), 0, 0));
    unitHierCombo.setDataSet(masterDataSet);
    unitHierCombo.setColumnName("UNIT_HIER_NAME");
    // The prototype values only size the combo boxes, for example 10 characters for the hierarchy
    // name.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',10));
    fromTimeLabel = new JLabel();
    this.fromTimeLabel.setText(DataModel.getDefault().getLabel("TPP.FROM_TIME"));
    this.masterPanel.add(fromTimeLabel, new GridBagConstraints(0, 2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    fromTimePicker = new JdbTimePicker();
    this.masterPanel.add(fromTimePicker, new GridBagConstraints(1, 2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    fromTimePicker.setDataSet(masterDataSet);
    fromTimePicker.setColumnName("FROM_TIME");
    toTimeLabel = new JLabel();
    this.toTimeLabel.setText(DataModel.getDefault().getLabel("TPP.TO_TIME"));
    this.masterPanel.add(toTimeLabel, new GridBagConstraints(2, 2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    toTimePicker = new JdbTimePicker();
    this.masterPanel.add(toTimePicker, new GridBagConstraints(3, 2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    toTimePicker.setDataSet(masterDataSet);
    toTimePicker.setColumnName("TO_TIME");
    unlimitedLabel = new JLabel();
    this.unlimitedLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(unlimitedLabel, new GridBagConstraints(4, 2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    this.unlimitedLabel.setText(DataModel.getDefault().getLabel("TPP.UNLIMITED"));
    unlimitedCombo = new JdbComboBox();
    this.masterPanel.add(unlimitedCombo, new GridBagConstraints(5, 2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,5), 0, 0));
    this.unlimitedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',5));
    unlimitedCombo.setDataSet(masterDataSet);
    unlimitedCombo.setColumnName("UNLIMITED_DESC");
    brandLabel = new JLabel();
    this.brandLabel.setText(DataModel.getDefault().getLabel("BRAND.BRAND_NAME"));
    this.masterPanel.add(brandLabel, new GridBagConstraints(0, 3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    brandPanel = new JPanel();
    brandPanel.setLayout(new BorderLayout());
    this.masterPanel.add(brandPanel, new GridBagConstraints(1, 3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    brandCombo = new JdbComboBox();
    brandLabel.setLabelFor(brandCombo);
    // An empty prototype lets the brand combo take its size from the BorderLayout panel rather
    // than from its contents.
    this.brandCombo.setPrototypeDisplayValue("");
    brandCombo.setDataSet(masterDataSet);
    brandCombo.setColumnName("BRAND_NAME");
    brandPanel.add(brandCombo);
    brandFindButton = new JdbButton();
    brandPanel.add(brandFindButton, BorderLayout.EAST);
    brandFindButton.setDataSet(masterDataSet);
    brandFindButton.setColumnName("BRAND_ID");
    brandFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    brandFindButton.setMargin(new Insets(0, 0, 0, 0));
    custScopeLabel = new JLabel();
    this.custScopeLabel.setForeground(SystemColor.activeCaption);
    this.custScopeLabel.setText(DataModel.getDefault().getLabel("TPP.CUST_SCP"));
    this.masterPanel.add(custScopeLabel, new GridBagConstraints(2, 3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    custScopeCombo = new JdbComboBox();
    this.masterPanel.add(custScopeCombo, new GridBagConstraints(3, 3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    custScopeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',6));
    custScopeCombo.setDataSet(masterDataSet);
    custScopeCombo.setColumnName("CUST_SCP_DESC");
    custLimitLabel = new JLabel();
    this.custLimitLabel.setText(DataModel.getDefault().getLabel("TPP.CUST_LMT"));
    this.masterPanel.add(custLimitLabel, new GridBagConstraints(4, 3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    custLimitCombo = new JdbComboBox();
    this.masterPanel.add(custLimitCombo, new GridBagConstraints(5, 3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,5), 0, 0));
    custLimitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',6));
    custLimitCombo.setDataSet(masterDataSet);
    custLimitCombo.setColumnName("CUST_LMT_DESC");
    custGrTimesLabel = new JLabel();
    this.masterPanel.add(custGrTimesLabel, new GridBagConstraints(0, 4,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    this.custGrTimesLabel.setText(DataModel.getDefault().getLabel("TPP.CUST_GR_TIMES"));
    custGrTimesField = new JdbTextField();
    this.masterPanel.add(custGrTimesField, new GridBagConstraints(1, 4,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    custGrTimesField.setDataSet(masterDataSet);
    custGrTimesField.setColumnName("CUST_GR_TIMES");
    actFmlLabel = new JLabel();
    this.actFmlLabel.setText(DataModel.getDefault().getLabel("TPP.ACT_FML"));
    this.masterPanel.add(actFmlLabel, new GridBagConstraints(2, 4,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    actFmlField = new JdbTextField();
    this.masterPanel.add(actFmlField, new GridBagConstraints(3, 4,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,0), 0, 0));
    actFmlField.setDataSet(masterDataSet);
    actFmlField.setColumnName("ACT_FML");
    statusLabel = new JLabel();
    this.statusLabel.setForeground(SystemColor.activeCaption);
    this.statusLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_STATUS"));
    this.masterPanel.add(statusLabel, new GridBagConstraints(4, 4,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 5,5,0), 0, 0));
    statusCombo = new JdbComboBox();
    this.masterPanel.add(statusCombo, new GridBagConstraints(5, 4,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0,5,5), 0, 0));
    statusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',6));
    statusCombo.setDataSet(masterDataSet);
    statusCombo.setColumnName("TPP_STATUS_DESC");

    // The footer shows the status description on the left and the operator and update time on the
    // right, all as read-only labels bound to masterDataSet.
    footerWestPanel = new JPanel();
    formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
    statusDescLabel = new JdbLabel();
    statusDescLabel.setDataSet(masterDataSet);
    statusDescLabel.setColumnName("TPP_STATUS_DESC");
    footerWestPanel.add(statusDescLabel);

    footerEastPanel = new JPanel();
    GridBagLayout gbl_footerEastPanel = new GridBagLayout();
    // The 5-pixel entries put gaps at the edges, between the operator number and name, and before
    // the update time; the zero entries size to their content.
    gbl_footerEastPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
    gbl_footerEastPanel.rowHeights = new int[] { 5, 0, 5 };
    footerEastPanel.setLayout(gbl_footerEastPanel);
    formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0), 0, 0));
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprNameLabel = new JdbLabel();
    footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    updTimeLabel = new JLabel();
    footerEastPanel.add(updTimeLabel, new GridBagConstraints(6, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0), 0, 0));
    updTimeLabel.setText(DataModel.getDefault().getLabel("TPP.UPD_TIME"));
    updTimeValueLabel = new JdbLabel();
    footerEastPanel.add(updTimeValueLabel, new GridBagConstraints(7, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0), 0, 0));
    updTimeValueLabel.setDataSet(masterDataSet);
    updTimeValueLabel.setColumnName("UPD_TIME");

    // Each detail tab follows one pattern: a toolbar of actions at the top, a bound table in the
    // middle, and a bottom strip with a row-count label that linkDetailDataSets registers.
    shopPanel = new JPanel();
    shopPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("SHOP"), null, shopPanel, null);
    shopToolBar = new JToolBar(
        MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] {DataModel.getDefault().getCaption("SHOP")}));
    shopPanel.add(shopToolBar, BorderLayout.NORTH);
    shopNewButton = new JButton();
    shopNewButton.setAction(shopNewAction);
    // Clearing the text after setAction leaves only the action's icon on the toolbar button, and
    // the action's SHORT_DESCRIPTION becomes its tooltip.
    shopNewButton.setText("");
    shopToolBar.add(shopNewButton);
    shopBatchButton = new JButton();
    shopBatchButton.setAction(shopBatchAction);
    shopBatchButton.setText("");
    shopToolBar.add(shopBatchButton);
    shopDeleteButton = new JButton();
    shopDeleteButton.setAction(shopDeleteAction);
    shopDeleteButton.setText("");
    shopToolBar.add(shopDeleteButton);
    shopClearButton = new JButton();
    shopClearButton.setAction(shopClearAction);
    shopClearButton.setText("");
    shopToolBar.add(shopClearButton);
    shopScrollPane = new TableScrollPane();
    shopPanel.add(shopScrollPane);
    shopTable = new JdbTable();
    shopTable.setName("shopTable");
    shopTable.setDataSet(shopDataSet);
    shopScrollPane.setViewportView(shopTable);
    // The shop table asks for 25 rows of width and 10 rows of height.
    shopScrollPane.setPreferredSize(
        new Dimension(shopTable.getRowHeight() * 25, shopTable.getRowHeight() * 10));
    shopBottomPanel = new JPanel();
    shopBottomPanel.setLayout(new BorderLayout());
    shopPanel.add(shopBottomPanel, BorderLayout.SOUTH);
    shopButtonPanel = new JPanel();
    FlowLayout flowLayout2 = new FlowLayout();
    // Alignment value 3 corresponds to FlowLayout.LEADING.
    flowLayout2.setAlignment(3);
    shopButtonPanel.setLayout(flowLayout2);
    shopBottomPanel.add(shopButtonPanel);
    shopCountPanel = new JPanel();
    shopBottomPanel.add(shopCountPanel, BorderLayout.EAST);
    shopRowCountLabel = new JLabel();
    shopRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    shopCountPanel.add(shopRowCountLabel);
    shopRowCountValue = new JLabel();
    // Starts at "0"; linkDetailDataSets puts this label in detailRowCountLabels for the shop
    // dataset.
    shopRowCountValue.setText("0");
    shopCountPanel.add(shopRowCountValue);

    // The group tab wraps the shop caption in GROUP_OF for both its tab title and its toolbar
    // name.
    shopUgPanel = new JPanel();
    this.detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("GROUP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SHOP")}), null, shopUgPanel, null);
    shopUgPanel.setLayout(new BorderLayout());
    shopUgToolBar = new JToolBar(
        MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] {MessageFormat.format(DataModel.getDefault().getCaption("GROUP_OF"), new Object[] {DataModel.getDefault().getCaption("SHOP")})}));
    shopUgPanel.add(shopUgToolBar, BorderLayout.NORTH);
    shopUgNewButton = new JButton();
    shopUgNewButton.setAction(shopUgNewAction);
    shopUgNewButton.setText("");
    shopUgToolBar.add(shopUgNewButton);
    shopUgDeleteButton = new JButton();
    shopUgDeleteButton.setAction(shopUgDeleteAction);
    shopUgDeleteButton.setText("");
    shopUgToolBar.add(shopUgDeleteButton);
    shopUgClearButton = new JButton();
    shopUgClearButton.setAction(shopUgClearAction);
    shopUgClearButton.setText("");
    shopUgToolBar.add(shopUgClearButton);
    shopUgScrollPane = new TableScrollPane();
    shopUgPanel.add(shopUgScrollPane, BorderLayout.CENTER);
    shopUgTable = new JdbTable();
    shopUgTable.setName("shopUgTable");
    shopUgTable.setDataSet(shopUgDataSet);
    shopUgScrollPane.setViewportView(shopUgTable);
    // On this tab the preferred size is set on the whole panel rather than on the scroll pane.
    shopUgPanel.setPreferredSize(
        new Dimension(shopUgTable.getRowHeight() * 20, shopUgTable.getRowHeight() * 10));
    shopUgBottomPanel = new JPanel();
    shopUgPanel.add(shopUgBottomPanel, BorderLayout.SOUTH);
    shopUgBottomPanel.setLayout(new BorderLayout());
    shopUgWestPanel = new JPanel();
    shopUgBottomPanel.add(shopUgWestPanel, BorderLayout.WEST);
    shopUgCountPanel = new JPanel();
    shopUgBottomPanel.add(shopUgCountPanel, BorderLayout.EAST);
    GridBagLayout gbl_shopUgCountPanel = new GridBagLayout();
    gbl_shopUgCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
    gbl_shopUgCountPanel.rowHeights = new int[] { 5, 0, 5 };
    shopUgCountPanel.setLayout(gbl_shopUgCountPanel);
    // The group tab shows its count under LINE_COUNT, and lineCountValue is the label registered
    // for shopUgDataSet.
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    shopUgCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,5), 0, 0));
    lineCountValue = new JLabel("0");
    shopUgCountPanel.add(lineCountValue, new GridBagConstraints(2, 1,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0, 0,0,0), 0, 0));

    custGrdPanel = new JPanel();
    custGrdPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("TPP_CGD.CUST_GRD"), null, custGrdPanel, null);
    custGrdToolBar = new JToolBar(
        MessageFormat.format(
            DataModel.getDefault().getCaption("TOOL_BAR_OF"),
            new Object[] { DataModel.getDefault().getCaption("TPP_CGD.CUST_GRD") }));
    custGrdPanel.add(custGrdToolBar, BorderLayout.NORTH);
    custGrdNewButton = new JButton();
    custGrdNewButton.setAction(custGrdNewAction);
    custGrdNewButton.setText("");
    custGrdToolBar.add(custGrdNewButton);
    custGrdDeleteButton = new JButton();
    custGrdDeleteButton.setAction(custGrdDeleteAction);
    custGrdDeleteButton.setText("");
    custGrdToolBar.add(custGrdDeleteButton);
    custGrdClearButton = new JButton();
    custGrdClearButton.setAction(custGrdClearAction);
    custGrdClearButton.setText("");
    custGrdToolBar.add(custGrdClearButton);
    custGrdScrollPane = new TableScrollPane();
    custGrdPanel.add(custGrdScrollPane);
    custGrdTable = new JdbTable();
    custGrdTable.setName("custGrdTable");
    custGrdTable.setDataSet(custGrdDataSet);
    custGrdScrollPane.setViewportView(custGrdTable);
    custGrdScrollPane.setPreferredSize(
        new Dimension(custGrdTable.getRowHeight() * 25, custGrdTable.getRowHeight() * 10));
    custGrdBottomPanel = new JPanel();
    custGrdBottomPanel.setLayout(new BorderLayout());
    custGrdPanel.add(custGrdBottomPanel, BorderLayout.SOUTH);
    custGrdButtonPanel = new JPanel();
    FlowLayout flowLayout3 = new FlowLayout();
    // The same alignment value as the shop button row.
    flowLayout3.setAlignment(3);
    custGrdButtonPanel.setLayout(flowLayout3);
    custGrdBottomPanel.add(custGrdButtonPanel);
    custGrdCountPanel = new JPanel();
    custGrdBottomPanel.add(custGrdCountPanel, BorderLayout.EAST);
    custGrdRowCountLabel = new JLabel();
    custGrdRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    custGrdCountPanel.add(custGrdRowCountLabel);
    custGrdRowCountValue = new JLabel();
    custGrdRowCountValue.setText("0");
    custGrdCountPanel.add(custGrdRowCountValue);

    custPanel = new JPanel();
    custPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("CUST"), null, custPanel, null);
    custToolBar = new JToolBar(
        MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] {DataModel.getDefault().getCaption("CUST")}));
    custPanel.add(custToolBar, BorderLayout.NORTH);
    custNewButton = new JButton();
    custNewButton.setAction(custNewAction);
    custNewButton.setText("");
    custToolBar.add(custNewButton);
    custBatchButton = new JButton();
    custBatchButton.setAction(custBatchAction);
    custBatchButton.setText("");
    custToolBar.add(custBatchButton);
    custDeleteButton = new JButton();
    custDeleteButton.setAction(custDeleteAction);
    custDeleteButton.setText("");
    custToolBar.add(custDeleteButton);
    custClearButton = new JButton();
    custClearButton.setAction(custClearAction);
    custClearButton.setText("");
    custToolBar.add(custClearButton);
    custScrollPane = new TableScrollPane();
    custPanel.add(custScrollPane);
    custTable = new JdbTable();
    custTable.setName("custTable");
    custTable.setDataSet(custDataSet);
    custScrollPane.setViewportView(custTable);
    custScrollPane.setPreferredSize(
        new Dimension(custTable.getRowHeight() * 25, custTable.getRowHeight() * 10));
    custBottomPanel = new JPanel();
    custBottomPanel.setLayout(new BorderLayout());
    custPanel.add(custBottomPanel, BorderLayout.SOUTH);

    // The attribute tab is always added here; the constructor removes it again when no attribute
    // definitions exist.
    tppAttrPanel = new JPanel();
    tppAttrPanel.setName("tppAttrPanel");
    this.detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), new Object[] { DataModel.getDefault().getCaption("TPP") }), null, tppAttrPanel, null);
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout5.columnWidths = new int[] { 5, 0, 5 };
    tppAttrPanel.setLayout(gridBagLayout5);
    propertyPanel = new PropertyListPanel();
    propertyPanel.setName("tppAttrValPanel");
    // propertyPanel has no vertical weight while the padding panel below takes all of it, so the
    // properties stay packed at the top of the tab.
    tppAttrPanel.add(propertyPanel, new GridBagConstraints(1, 1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0, 0,0,0), 0, 0));
    attrPaddingPanel = new JPanel();
    attrPaddingPanel.setName("tppAttrPaddingPanel");
    tppAttrPanel.add(attrPaddingPanel, new GridBagConstraints(1, 2,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0, 0,0,0), 0, 0));

    // The customer button row is built after the attribute tab but is placed in custBottomPanel.
    custButtonPanel = new JPanel();
    FlowLayout flowLayout1 = new FlowLayout();
    flowLayout1.setAlignment(3);
    custButtonPanel.setLayout(flowLayout1);
    custBottomPanel.add(custButtonPanel);
    custCountPanel = new JPanel();
    custBottomPanel.add(custCountPanel, BorderLayout.EAST);
    custRowCountLabel = new JLabel();
    custRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    custCountPanel.add(custRowCountLabel);
    custRowCountValue = new JLabel();
    custRowCountValue.setText("0");
    custCountPanel.add(custRowCountValue);

    // Appends to the extra-operations menu in this order: ditto, separator, activation code,
    // separator, confirm, redo, separator, check, uncheck. prepared() hides separators by their
    // position right after actCodeMenuItem and redoMenuItem, so this order must be kept.
    dittoMenuItem = new JMenuItem();
    dittoMenuItem.setAction(dittoAction);
    dittoMenuItem.setText(DataModel.getDefault().getCaption("DITTO"));
    this.extOpMenu.add(dittoMenuItem);
    this.extOpMenu.addSeparator();
    actCodeMenuItem = new JMenuItem();
    actCodeMenuItem.setAction(actCodeAction);
    actCodeMenuItem.setText(DataModel.getDefault().getCaption("TPP_ACT_CODE.ACT_CODE"));
    this.extOpMenu.add(actCodeMenuItem);
    this.extOpMenu.addSeparator();
    confirmMenuItem = new JMenuItem();
    // setAction replaces this text with the action's NAME, which comes from the same caption key,
    // so the shown text is the same.
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    this.extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    this.extOpMenu.add(redoMenuItem);
    this.extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    this.extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    this.extOpMenu.add(uncheckMenuItem);

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("TPP.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(this.remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksScrollPane.setViewportView(remarksArea);
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
  }

  /**
   * Registers each extra detail set with the maps the base frame uses for toolbar actions and
   * row-count labels. Only shops and customers get a batch action.
   */
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    detailDataSets.add(shopDataSet);
    detailNewActions.put(shopDataSet, shopNewAction);
    detailBatchActions.put(shopDataSet, shopBatchAction);
    detailDeleteActions.put(shopDataSet, shopDeleteAction);
    detailClearActions.put(shopDataSet, shopClearAction);
    detailRowCountLabels.put(shopDataSet, shopRowCountValue);

    detailDataSets.add(shopUgDataSet);
    detailNewActions.put(shopUgDataSet, shopUgNewAction);
    detailDeleteActions.put(shopUgDataSet, shopUgDeleteAction);
    detailClearActions.put(shopUgDataSet, shopUgClearAction);
    detailRowCountLabels.put(shopUgDataSet, lineCountValue);

    detailDataSets.add(custGrdDataSet);
    detailNewActions.put(custGrdDataSet, custGrdNewAction);
    detailDeleteActions.put(custGrdDataSet, custGrdDeleteAction);
    detailClearActions.put(custGrdDataSet, custGrdClearAction);
    detailRowCountLabels.put(custGrdDataSet, custGrdRowCountValue);

    detailDataSets.add(custDataSet);
    detailNewActions.put(custDataSet, custNewAction);
    detailBatchActions.put(custDataSet, custBatchAction);
    detailDeleteActions.put(custDataSet, custDeleteAction);
    detailClearActions.put(custDataSet, custClearAction);
    detailRowCountLabels.put(custDataSet, custRowCountValue);

    // Attributes are loaded and saved with the other details, but they have no toolbar actions;
    // they are edited through propertyPanel.
    detailDataSets.add(attrDataSet);
  }

  /**
   * After a "ditto" copy, the new row is filled from the saved snapshots. The snapshots are
   * consumed and set to null at the end, so a later plain insert starts blank.
   */
  protected void afterInsert() {
    // masterRecord is set only by DittoAction just before it clicks newButton, so a plain insert
    // skips all the copying.
    if (masterRecord != null) {
      masterLoading = true;
      try {
        for (int i = 0; i < masterDataSet.getColumnCount(); i++) {
          // Under progress control, a copied policy always starts as "I" and never inherits the
          // source's status.
          if (progressControlEnabled && masterDataSet.getColumn(i).getColumnName().equals("TPP_STATUS")) {
            masterDataSet.setString("TPP_STATUS", "I");
          } else {
            // TPP_NUM is not copied, so the copy gets its own number. Calculated and lookup
            // columns are left for the dataset to fill in.
            if (!masterDataSet.getColumn(i).getColumnName().equals("TPP_NUM")) {
              if (masterDataSet.getColumn(i).getCalcType() == 0) {
                Variant tempVar = new Variant();

                // Each value is converted through a fresh Variant, and the snapshot field is
                // looked up by column name, so the snapshot needs a field for every non-calculated
                // column.
                DataSetHelper.loadValueFromField( 0, tempVar, masterRecord.getField( masterDataSet .getColumn(i).getColumnName()));
                masterDataSet.setVariant(i, tempVar);
              }
            }
          }
        }
      } finally {
        masterLoading = false;
      }
    }

    // Master columns are copied before any detail rows. Writing UNLIMITED, UNIT_HIER_ID, CUST_SCP
    // and CUST_LMT runs the change listeners below that empty the shop and customer sets, so the
    // details are copied only after that.
    if (detailRecords != null && detailRecords.recordCount() > 0) {
      // The loading flag stops detail handlers from treating the copied rows as user edits while
      // they are inserted.
      detailLoadings.put(detailDataSet, true);
      try {
        for (int i=0;i<detailRecords.recordCount();i++) {
          // Each copied row is inserted, filled column by column and posted before the next one,
          // so a failing post stops the copy at that row.
          detailDataSet.insertRow(false);

          for (int j=0;j<detailDataSet.getColumnCount();j++) {
            if (detailDataSet.getColumn(j).getCalcType() == 0) {
              Variant tempVar = new Variant();
              DataSetHelper.loadValueFromField(0, tempVar,
                  detailRecords.getRecord(i).getField(detailDataSet.getColumn(j).getColumnName()));
              detailDataSet.setVariant(j, tempVar);
            }
          }

          detailDataSet.post();
        }
      } finally {
        detailLoadings.put(detailDataSet, false);
      }
    }

    // Shop rows are copied by value, so SHOP_NUM validation reuses the stored fields without a
    // remote lookup.
    if (shopRecords != null && shopRecords.recordCount() > 0) {
      detailLoadings.put(shopDataSet, true);
      try {
        for (int i=0;i<shopRecords.recordCount();i++) {
          shopDataSet.insertRow(false);

          for (int j=0;j<shopDataSet.getColumnCount();j++) {
            if (shopDataSet.getColumn(j).getCalcType() == 0) {
              Variant tempVar = new Variant();
              DataSetHelper.loadValueFromField(0, tempVar,
                  shopRecords.getRecord(i).getField(shopDataSet.getColumn(j).getColumnName()));
              shopDataSet.setVariant(j, tempVar);
            }
          }

          shopDataSet.post();
        }
      } finally {
        detailLoadings.put(shopDataSet, false);
      }
    }

    // Customer and grade rows are replayed with the same insert, fill and post loop as the policy
    // lines.
    if (custRecords != null && custRecords.recordCount() > 0) {
      detailLoadings.put(custDataSet, true);
      try {
        for (int i=0;i<custRecords.recordCount();i++) {
          custDataSet.insertRow(false);

          for (int j=0;j<custDataSet.getColumnCount();j++) {
            if (custDataSet.getColumn(j).getCalcType() == 0) {
              Variant tempVar = new Variant();
              DataSetHelper.loadValueFromField(0, tempVar,
                  custRecords.getRecord(i).getField(custDataSet.getColumn(j).getColumnName()));
              custDataSet.setVariant(j, tempVar);
            }
          }

          custDataSet.post();
        }
      } finally {
        detailLoadings.put(custDataSet, false);
      }
    }

    if (custGrdRecords != null && custGrdRecords.recordCount() > 0) {
      detailLoadings.put(custGrdDataSet, true);
      try {
        for (int i=0;i<custGrdRecords.recordCount();i++) {
          custGrdDataSet.insertRow(false);

          for (int j=0;j<custGrdDataSet.getColumnCount();j++) {
            if (custGrdDataSet.getColumn(j).getCalcType() == 0) {
              Variant tempVar = new Variant();
              DataSetHelper.loadValueFromField(0, tempVar,
                  custGrdRecords.getRecord(i).getField(custGrdDataSet.getColumn(j).getColumnName()));
              custGrdDataSet.setVariant(j, tempVar);
            }
          }

          custGrdDataSet.post();
        }
      } finally {
        detailLoadings.put(custGrdDataSet, false);
      }
    }

    // These lines are reached only when every copy succeeded; an exception leaves the snapshots
    // set.
    detailRecords = null;
    masterRecord = null;

    custGrdRecords = null;
    custRecords = null;
    shopRecords = null;
  }

  /**
   * Sets the entity class and key columns for the base frame, then fetches eight lists in a fixed
   * order. prepared() reads them back by index 0 to 7, so both methods must change together.
   */
  protected Object prepareData() throws Exception {
    entityClass = RetailPromotionPolicy.class;
    // A policy is identified by its retailer and number together.
    keyColumns = new String[] { "RETAILER_ID", "TPP_NUM" };
    // Only the policy lines and shops have key columns declared here; the other detail sets use
    // whatever the base frame does by default.
    detailKeyColumns.put(detailDataSet, new String[] { "LINE_NUM" });
    detailKeyColumns.put(shopDataSet, new String[] { "SHOP_ID" });

    // Index order: boolean codes, statuses, policy types, customer scopes, unit hierarchies,
    // customer limits, customer grades, brands.
    Object[] data = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("TPP_STATUS"),
        SysCodeHelper.getRecordSet("TPP_TYPE"),
        SysCodeHelper.getRecordSet("CUST_SCP"),
        SysUnitHierarchyHelper.getJoinedRecordSet(),
        SysCodeHelper.getRecordSet("CUST_LMT"),
        CustomerGradeHelper.getRecordSet(),
        BrandHelper.getValidRecordSet()
    };
    // shopUgType may be an empty string, which means groups of any type are accepted. The group
    // checks compare its length, so it must not be null.
    shopUgType = SysParameterHelper.getValue("TPP_SHOP_UG_TYPE");
    return data;
  }

  protected void prepared(Object preparedData) {
    Object data[] = (Object[]) preparedData;

    DataSetHelper.loadFromRecordSet(booleanCodeDataSet, (RecordSet) data[0]);
    DataSetHelper.loadFromRecordSet(statusCodeDataSet, (RecordSet) data[1]);
    DataSetHelper.loadFromRecordSet(tppTypeDataSet, (RecordSet) data[2]);
    DataSetHelper.loadFromRecordSet(custScopeDataSet, (RecordSet) data[3]);
    RecordSet unitHiers = (RecordSet)data[4];
    DataSetHelper.loadFromRecordSet(unitHierDataSet, unitHiers);

    DataSetHelper.loadFromRecordSet(custLimitDataSet, (RecordSet) data[5]);
    DataSetHelper.loadFromRecordSet(custGrdLookupDataSet, (RecordSet) data[6]);
    DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) data[7]);

    // The confirm step exists only if the status code list contains "C". This flag decides whether
    // check expects "C" or "I", and what uncheck reverts to.
    confirmFlow = ((RecordSet) data[1]).locate(0, "CODE", "C", 0) >= 0;

    // An empty first row, with a null id and blank name, lets the user clear the hierarchy or
    // brand through the combo box.
    unitHierDataSet.first();
    // Inserting before the first row puts the blank entry at the top of the combo list.
    unitHierDataSet.insertRow(true);
    unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
    unitHierDataSet.setString("UNIT_HIER_NAME", "");
    unitHierDataSet.post();

    brandDataSet.first();
    brandDataSet.insertRow(true);
    brandDataSet.setAssignedNull("BRAND_ID");
    brandDataSet.setString("BRAND_NAME", "");
    brandDataSet.post();

    // The parameter is read once per frame; every status rule in canModifyRow, afterInsert and
    // showRowStatus depends on it.
    progressControlEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("TPP_PROGRESS_CONTROL_ENABLED"));
    // With progress control but no "C" code, only confirm and redo are turned off; check and
    // uncheck remain and move a policy straight between "I" and "A".
    if (progressControlEnabled) {
      if (!confirmFlow) {
    	  confirmAction.setEnabled(false);
    	  redoAction.setEnabled(false);
    	  confirmMenuItem.setVisible(false);
    	  redoMenuItem.setVisible(false);
    	  // The item after redo is a separator; it is hidden together with the items it divides.
    	  extOpMenu.getComponent(extOpMenu.getComponentIndex(redoMenuItem) + 1).setVisible(false);
      }
    } else {
      // Without progress control, status transitions do not exist: every workflow action and menu
      // item is disabled and hidden, and the status label is unbound.
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      statusDescLabel.setDataSet(null);
      confirmMenuItem.setVisible(false);
      redoMenuItem.setVisible(false);
      checkMenuItem.setVisible(false);
      uncheckMenuItem.setVisible(false);
      // The separators after the activation-code item and after redo are both hidden so no empty
      // gaps remain in the menu.
      extOpMenu.getComponent(extOpMenu.getComponentIndex(actCodeMenuItem) + 1).setVisible(false);
      extOpMenu.getComponent(extOpMenu.getComponentIndex(redoMenuItem) + 1).setVisible(false);
    }
  }

  protected void checkPrivileges() throws Exception {
    // The same error holder is passed to all four checks, and its message is not read here.
    VariantHolder eh = new VariantHolder();

    // Privileges are checked once with an unknown unit id, so they apply across all policies
    // rather than to a single row.
    canView = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_VIEW", Global.UNKNOWN_ID, eh);
    canInsert = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_ADD", Global.UNKNOWN_ID, eh);
    canModify = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_MODIFY", Global.UNKNOWN_ID, eh);
    canDelete = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_DELETE", Global.UNKNOWN_ID, eh);
  }

  protected void showStatus() {
    // super.showStatus runs first so newAction's enabled state is already current when ditto is
    // derived from it.
    super.showStatus();

    // Ditto needs a source row to copy and the insert permission.
    boolean b = newAction.isEnabled() && !masterDataSet.isEmpty();
    // Setting the opposite value first forces a property-change event even when the value is
    // unchanged, so bound buttons repaint. The same toggle is used in showRowStatus.
    dittoAction.setEnabled(!b);
    dittoAction.setEnabled(b);

    // With no rows and no pending new row, every workflow action is off; otherwise their state
    // comes from showRowStatus.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
    }

    // With no row to show, the attribute controls are disabled, and the method returns before
    // canModifyRow, which would read columns from an empty dataset.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
     for (DataSetAware da : awareComponents) {
       DataSetHelper.enableDataAwareComponent(da, false);
     }
     return;
    }

    // canModifyRow looks at the current row's RETAILER_ID and status, so attribute controls turn
    // read-only for another owner's policy or, under progress control, for any status other than
    // "I".
    boolean canModify = canModifyRow();
    for (DataSetAware da : awareComponents) {
      DataSetHelper.enableDataAwareComponent(da, canModify);
    }
  }

  /**
   * Brings attrDataSet in line with the panel: attributes with a value are updated or inserted,
   * and those that are blank or absent are deleted. Any failure switches to the attribute tab and
   * is rethrown to stop the save.
   */
  protected boolean beforeSave() {
    try {
      // attrDataSet is rebuilt only when the panel reports edits; otherwise the rows stay exactly
      // as loaded.
      if (propertyPanel.isModified()) {
        attrRecords.clear();
        propertyPanel.store(attrRecords);

        // The loop runs backwards because deleteRow shifts the positions of the rows after it.
        for (int i=attrDataSet.rowCount()-1;i>=0;--i) {
          attrDataSet.goToRow(i);

          int index;
          // For example, with stored types X and Y and panel values X = "5", Y = "" and a new Z =
          // "7": X is updated, Y is deleted, and Z stays in attrRecords to be inserted below.
          if ((index=attrRecords.locate(0,"ATTR_TYPE",attrDataSet.getString("ATTR_TYPE"),0)) >= 0) {
            String attrVal = attrRecords.getRecord(index).getField("ATTR_VAL").getString();

            // An empty value means the attribute was cleared, so its row is deleted rather than
            // kept blank.
            if (attrVal.length() > 0) {
              // An unchanged value is not written again, so the row is not touched.
              if (!attrDataSet.getString("ATTR_VAL").equals(attrVal)) {
                attrDataSet.setString("ATTR_VAL", attrVal);
              }
            } else {
              attrDataSet.deleteRow();
            }

            // A matched record is removed from attrRecords, so only new attribute types remain for
            // the insert loop below.
            attrRecords.delete(index);
          } else {
            // A type that the panel no longer holds is deleted.
            attrDataSet.deleteRow();
          }
        }

        for (int i=0;i<attrRecords.recordCount();i++) {
          String attrValue = attrRecords.getRecord(i).getField("ATTR_VAL").getString();

          // Blank new entries are skipped, so no empty attribute row is created.
          if (attrValue.length() > 0) {
            attrDataSet.insertRow(false);
            attrDataSet.setString("ATTR_TYPE", attrRecords.getRecord(i).getField("ATTR_TYPE").getString());
            attrDataSet.setString("ATTR_VAL", attrValue);
            attrDataSet.post();
          }
        }
      } else {
        // Even when nothing changed, the panel's required-value rules are checked before the save
        // goes ahead.
        propertyPanel.verify();
      }

      return true;
    } catch (Exception e) {
      // Switching to the attribute tab shows the user where the problem is; only the message of
      // the original exception is carried into the RuntimeException.
      detailPane.setSelectedComponent(tppAttrPanel);

      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Any exception from the reload is ignored, and the cancel still completes.
   */
  protected void afterCancel() {
    try {
      if (propertyPanel.isModified()) {
        // Reloads the last saved attribute values to discard the panel edits, which a dataset
        // cancel does not cover.
        propertyPanel.load(attrRecords);
      }
    } catch (Exception e) {
    }
  }

  /**
   * A row can be edited only if it belongs to the logged-in owner and, under progress control, is
   * still in status "I".
   */
  protected boolean canModifyRow() {
    // compareTo is used rather than equals, so ids with different scales, such as 5 and 5.0, still
    // count as the same owner.
    if (masterDataSet.getBigDecimal("RETAILER_ID").compareTo(
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0
        && (!progressControlEnabled
            || masterDataSet.getString("TPP_STATUS").equals("I"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deleting only requires ownership; the status is not checked, so under progress control an
   * owner can delete a policy that can no longer be modified.
   */
  protected boolean canDeleteRow() {
    if (masterDataSet.getBigDecimal("RETAILER_ID").compareTo(
        (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Refreshes, for the current master row, which tabs and scope controls are enabled, and then,
   * under progress control, which workflow actions are enabled.
   */
  protected void showRowStatus() {
    // A null UNLIMITED counts as unlimited, which disables the shop and shop-group tabs.
    boolean allLocationGoodsFlag = (masterDataSet.isNull("UNLIMITED") || BoolStr.getBoolean(masterDataSet.getString("UNLIMITED")));

    if (allLocationGoodsFlag) {
      //全场通用
      if ((detailPane.getSelectedComponent() == shopPanel) || (detailPane.getSelectedComponent() == shopUgPanel)) {
        // detailPanel, the policy-line tab, is selected whenever the active tab is about to be
        // disabled.
        detailPane.setSelectedComponent(detailPanel);
      }
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(shopPanel), !allLocationGoodsFlag);
    detailPane.setEnabledAt(detailPane.indexOfComponent(shopUgPanel), !allLocationGoodsFlag);

    // Customer limit and the times field only apply when the customer scope is "V".
    if (!masterDataSet.getString("CUST_SCP").equals("V")) {
      custLimitCombo.setEnabled(false);
      custGrTimesField.setEnabled(false);
    } else {
      // Within scope "V" the two controls follow whether the dataset currently allows updates, so
      // a read-only row keeps them disabled.
      custLimitCombo.setEnabled(masterDataSet.isEnableUpdate());
      custGrTimesField.setEnabled(masterDataSet.isEnableUpdate());
    }

    String lmt = masterDataSet.getString("CUST_LMT");
    // Limit "G" enables the customer-grade tab, "I" the customer list; any other limit disables
    // both. If a disabled tab is showing, selection moves to an enabled one.
    if (masterDataSet.getString("CUST_SCP").equals("V") && lmt.length() > 0) {
      if (lmt.equals("G")) {
        detailPane.setEnabledAt(detailPane.indexOfComponent(custGrdPanel), true);
        detailPane.setEnabledAt(detailPane.indexOfComponent(custPanel), false);
        if (detailPane.getSelectedComponent() == custPanel) {
          detailPane.setSelectedComponent(custGrdPanel);
        }
      } else if (lmt.equals("I")) {
        detailPane.setEnabledAt(detailPane.indexOfComponent(custGrdPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(custPanel), true);
        if (detailPane.getSelectedComponent() == custGrdPanel) {
          detailPane.setSelectedComponent(custPanel);
        }
      } else {
        detailPane.setEnabledAt(detailPane.indexOfComponent(custGrdPanel), false);
        detailPane.setEnabledAt(detailPane.indexOfComponent(custPanel), false);
        if (detailPane.getSelectedComponent() == custGrdPanel || detailPane.getSelectedComponent() == custPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
    } else {
      detailPane.setEnabledAt(detailPane.indexOfComponent(custGrdPanel), false);
      detailPane.setEnabledAt(detailPane.indexOfComponent(custPanel), false);
      if (detailPane.getSelectedComponent() == custGrdPanel || detailPane.getSelectedComponent() == custPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }
    }

    // Without progress control, the actions stay as prepared() left them, disabled.
    if (progressControlEnabled) {
      boolean canConfirm = false;
      boolean canRedo = false;
      boolean canCheck = false;
      boolean canUncheck = false;
      // One holder is shared by every permission check here, and its message is never read.
      VariantHolder errorHolder = new VariantHolder();

      // While there are unsaved edits, every workflow action stays disabled.
      if (!isModified()) {

        // With several rows selected, an action is enabled only if it is allowed for every one of
        // them. The cursor is walked over the selection with events off and then put back.
        if (listTable.getSelectedRowCount() > 1) {
          boolean old = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          // getRow is a view position, and the cursor is put back with goToRow here, unlike
          // applyStatusAction, which restores by internal id.
          int currentRow = masterDataSet.getRow();
          try {
            int[] rows = listTable.getSelectedRows();
            canConfirm = true;
            canRedo = true;
            canCheck = true;
            canUncheck = true;
            for (int row : rows) {
              masterDataSet.goToRow(row);
              if (confirmFlow) {
                // Once a flag is false, the && skips both the status test and the permission call
                // for the remaining rows.
                canConfirm = canConfirm
                    && (
                      masterDataSet.getString("TPP_STATUS").equals("I")
                      && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_CONFIRM", Global.UNKNOWN_ID, errorHolder)
                    );
                canRedo = canRedo
                    && (
                      masterDataSet.getString("TPP_STATUS").equals("C")
                      && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_REDO", Global.UNKNOWN_ID, errorHolder)
                    );
              } else {
                canConfirm = false;
                canRedo = false;
              }
              // Approval starts from "C" when the confirm step exists, otherwise from "I".
              canCheck = canCheck
                  && (
                    masterDataSet.getString("TPP_STATUS").equals(confirmFlow ? "C" : "I")
                    && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_CHECK", Global.UNKNOWN_ID, errorHolder)
                  );
              canUncheck = canUncheck
                  && (
                    masterDataSet.getString("TPP_STATUS").equals("A")
                    && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_UNCHECK", Global.UNKNOWN_ID, errorHolder)
                  );
            }
          } finally {
            masterDataSet.goToRow(currentRow);
            masterDataSet.enableDataSetEvents(true);
            masterLoading = old;
          }
        } else {
          // The single-row path applies the same rules to the current row only.
          if (confirmFlow) {
            canConfirm = masterDataSet.getString("TPP_STATUS").equals("I")
              && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_CONFIRM", Global.UNKNOWN_ID, errorHolder);
            canRedo = masterDataSet.getString("TPP_STATUS").equals("C")
              && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_REDO", Global.UNKNOWN_ID, errorHolder);
          } else {
            canConfirm = false;
            canRedo = false;
          }
          canCheck = masterDataSet.getString("TPP_STATUS").equals(confirmFlow ? "C" : "I")
            && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_CHECK", Global.UNKNOWN_ID, errorHolder);
          canUncheck = masterDataSet.getString("TPP_STATUS").equals("A")
            && SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_UNCHECK", Global.UNKNOWN_ID, errorHolder);
        }
      }

      // Under progress control the status combo is never editable; status changes only through the
      // four actions.
      statusCombo.setEnabled(false);

      confirmAction.setEnabled(!canConfirm);
      confirmAction.setEnabled(canConfirm);
      redoAction.setEnabled(!canRedo);
      redoAction.setEnabled(canRedo);
      checkAction.setEnabled(!canCheck);
      checkAction.setEnabled(canCheck);
      uncheckAction.setEnabled(!canUncheck);
      uncheckAction.setEnabled(canUncheck);
    }
  }

  /**
   * Checks run in a fixed order and stop at the first failure; for most fields the matching
   * control is focused before the exception is thrown.
   */
  protected void validateMaster(ReadWriteRow rwRow, ReadRow oldRow) throws Exception {
    if (rwRow.getString("TPP_NAME").length() == 0) {
      tppNameField.requestFocusInWindow();
      throw new ColumnRequiredException(rwRow.getColumn("TPP_NAME"), tppNameField);
    }
    // The date pickers are passed to the exception but are not focused here.
    if (rwRow.isNull("FROM_DATE")) {
      throw new ColumnRequiredException(rwRow.getColumn("FROM_DATE"), fromDatePicker);
    }
    if (rwRow.isNull("TO_DATE")) {
      throw new ColumnRequiredException(rwRow.getColumn("TO_DATE"), toDatePicker);
    }
    // UNLIMITED is tested as an empty string, not for null.
    if (rwRow.getString("UNLIMITED").length() == 0) {
      unlimitedCombo.requestFocusInWindow();
      throw new ColumnRequiredException(rwRow.getColumn("UNLIMITED"), unlimitedCombo);
    }
    // FROM_DATE is allowed to equal TO_DATE, which gives a one-day policy.
    if (rwRow.getDate("FROM_DATE").after(rwRow.getDate("TO_DATE"))) {
      throw new Exception(
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
                  DataModel.getDefault().getCaption("FROM_DATE"), DataModel.getDefault()
                      .getCaption("TO_DATE")
              }));
    }

    if (rwRow.getString("CUST_SCP").length() == 0) {
      custScopeCombo.requestFocusInWindow();
      throw new ColumnRequiredException(rwRow.getColumn("CUST_SCP"), custScopeCombo);
    }
    // With customer brand control on, a grade limit ("G") requires a brand.
    if (!rwRow.isNull("CUST_LMT") && rwRow.getString("CUST_LMT").equals("G")
        && BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"))) {
      // The CUSTOMER_BRAND_CONTROL parameter comes last in the && above, so it is read only when
      // CUST_LMT is "G".
      if (rwRow.isNull("BRAND_ID")) {
        brandCombo.requestFocusInWindow();
        throw new ColumnRequiredException(rwRow.getColumn("BRAND_ID"), brandCombo);
      }
    }
    // A blank status defaults to "A", which covers rows saved without progress control.
    if (rwRow.getString("TPP_STATUS").length() == 0) {
      // This write happens during validation, so the defaulted status is saved with the row.
      rwRow.setString("TPP_STATUS", "A");
    }
  }

  protected void validateDetail(DataSet ds, ReadWriteRow rwRow, ReadRow oldRow) throws Exception {
    // Only the policy lines get extra handling; rows of the other detail sets pass through
    // unchanged.
    if (ds == detailDataSet) {
      // New lines always get MAX_LINE_NUM + 1. For example, with existing lines 1, 2 and 5 the
      // next line is 6, so gaps are never reused.
      if (rwRow.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        rwRow.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
    }
  }


  /**
   * Activation-code frames opened from this frame. bindParent receives this list, and the closing
   * listener closes each frame in it.
   */
  private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();


  /**
   * Ditto snapshots: DittoAction sets them, and afterInsert consumes them and sets them back to
   * null.
   */
  private Record masterRecord = null;
  private RecordSet detailRecords = null;
  private RecordSet custRecords = null;
  private RecordSet shopRecords = null;
  private RecordSet custGrdRecords = null;


  /**
   * Caches handed from a picker dialog to the matching column validator so a picked value is not
   * fetched twice; each validator sets its cache to null after use.
   */
  private Record currentShopRecord = null;
  private Record currentUgRecord = null;
  private String shopUgType = null;
  private Record currentCustRecord;

  /**
   * Both are set in prepared() and decide which workflow actions exist and which status each step
   * expects.
   */
  private boolean progressControlEnabled;
  private boolean confirmFlow = false;

  /**
   * Holds the attribute values last loaded or stored; afterCancel reloads the panel from it.
   */
  private RecordSet attrRecords = new RecordSet();

  private ArrayList<DataSetAware> awareComponents = new ArrayList<DataSetAware>();

  private JLabel tppNumLabel;
  private JdbTextField tppNumField;
  private JLabel tppNameLabel;
  private JdbTextField tppNameField;
  private JLabel fromDateLabel;
  private JdbDatePicker fromDatePicker;
  private JLabel toDateLabel;
  private JdbDatePicker toDatePicker;
  private JLabel fromTimeLabel;
  private JdbTimePicker fromTimePicker;
  private JLabel toTimeLabel;
  private JdbTimePicker toTimePicker;

  private JLabel unlimitedLabel;
  private JdbComboBox unlimitedCombo;

  private JLabel unitHierLabel;
  private JdbComboBox unitHierCombo;

  private JLabel brandLabel;
  private JPanel brandPanel;
  private JdbComboBox brandCombo;
  private JdbButton brandFindButton;

  private JLabel custScopeLabel;
  private JdbComboBox custScopeCombo;

  private JLabel custLimitLabel;
  private JdbComboBox custLimitCombo;

  private JLabel custGrTimesLabel;
  private JdbTextField custGrTimesField;

  private JLabel actFmlLabel;
  private JdbTextField actFmlField;

  private JLabel statusLabel;
  private JdbComboBox statusCombo;

  private JPanel footerWestPanel;
  private JdbLabel statusDescLabel;

  private JPanel footerEastPanel;
  private JLabel oprLabel;
  private JdbLabel oprNumLabel;
  private JdbLabel oprNameLabel;

  private JLabel updTimeLabel;
  private JdbLabel updTimeValueLabel;

  private JPanel shopPanel;
  private JToolBar shopToolBar;
  private JButton shopNewButton;
  private JButton shopBatchButton;

  private JButton shopDeleteButton;
  private JButton shopClearButton;
  private JdbTable shopTable;

  private TableScrollPane shopScrollPane;
  private JPanel shopBottomPanel;
  private JPanel shopButtonPanel;
  private JPanel shopCountPanel;

  private JLabel shopRowCountLabel;
  private JLabel shopRowCountValue;

  private JPanel shopUgPanel;
  private JToolBar shopUgToolBar;
  private JButton shopUgNewButton;
  private JButton shopUgDeleteButton;
  private JButton shopUgClearButton;
  private TableScrollPane shopUgScrollPane;
  private JdbTable shopUgTable;
  private JPanel shopUgBottomPanel;
  private JPanel shopUgWestPanel;
  private JPanel shopUgCountPanel;
  private JLabel lineCountLabel;
  private JLabel lineCountValue;
  private JMenuItem dittoMenuItem;

  private JMenuItem actCodeMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;

  private JPanel custGrdPanel;
  private JToolBar custGrdToolBar;
  private JButton custGrdNewButton;
  private JButton custGrdDeleteButton;
  private JButton custGrdClearButton;
  private TableScrollPane custGrdScrollPane;
  private JdbTable custGrdTable;
  private JPanel custGrdBottomPanel;
  private JPanel custGrdButtonPanel;

  private JPanel custGrdCountPanel;
  private JLabel custGrdRowCountLabel;
  private JLabel custGrdRowCountValue;
  private JPanel custPanel;
  private JToolBar custToolBar;
  private JButton custNewButton;
  private JButton custBatchButton;
  private JButton custDeleteButton;
  private JButton custClearButton;
  private TableScrollPane custScrollPane;
  private JdbTable custTable;
  private JPanel custBottomPanel;
  private JPanel custButtonPanel;
  private JPanel custCountPanel;
  private JLabel custRowCountLabel;
  private JLabel custRowCountValue;

  private JPanel tppAttrPanel;
  private PropertyListPanel propertyPanel;
  private JPanel attrPaddingPanel;
  private StorageDataSet booleanCodeDataSet;

  private StorageDataSet statusCodeDataSet;
  private StorageDataSet unitHierDataSet;
  private StorageDataSet custScopeDataSet;
  private StorageDataSet tppTypeDataSet;
  private StorageDataSet shopDataSet;
  private StorageDataSet shopUgDataSet;
  private StorageDataSet custLimitDataSet;
  private StorageDataSet custGrdDataSet;
  private StorageDataSet custDataSet;
  private StorageDataSet custGrdLookupDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet attrDataSet;

  /**
   * Each action is a single instance shared by its button or menu item and by the maps filled in
   * linkDetailDataSets.
   */
  private DittoAction dittoAction = new DittoAction();

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private ActionCode actCodeAction = new ActionCode();
  private ShopNewAction shopNewAction = new ShopNewAction();
  private ShopBatchAction shopBatchAction = new ShopBatchAction();

  private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
  private ShopClearAction shopClearAction = new ShopClearAction();
  private ShopUgNewAction shopUgNewAction = new ShopUgNewAction();
  private ShopUgDeleteAction shopUgDeleteAction = new ShopUgDeleteAction();
  private ShopUgClearAction shopUgClearAction = new ShopUgClearAction();
  private CustGrdNewAction custGrdNewAction = new CustGrdNewAction();
  private CustGrdDeleteAction custGrdDeleteAction = new CustGrdDeleteAction();
  private CustGrdClearAction custGrdClearAction = new CustGrdClearAction();
  private CustNewAction custNewAction = new CustNewAction();
  private CustBatchAction custBatchAction = new CustBatchAction();
  private CustDeleteAction custDeleteAction = new CustDeleteAction();
  private CustClearAction custClearAction = new CustClearAction();

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameClosing(InternalFrameEvent e) {
      // Closing this frame also closes the activation-code frames opened from it.
      if (openFrames.size() == 0)
        return;

      JInternalFrame f;

      for (int i = 0; i < openFrames.size(); i++) {
        f = openFrames.get(i);
        // Errors while closing a child frame are ignored, so the remaining frames still get
        // closed.
        try {
          f.setClosed(true);
          f.dispose();
        } catch (Exception ce) {
        }
      }
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      // Each status action passes its own field to applyStatusAction, which picks the remote
      // method from the action's class.
      applyStatusAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      applyStatusAction(redoAction);
    }
  }


  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      applyStatusAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      applyStatusAction(uncheckAction);
    }
  }

  private class ActionCode extends AbstractAction {
    ActionCode() {
      super(DataModel.getDefault().getCaption("TPP_ACT_CODE.ACT_CODE"), null);
    }

    public void actionPerformed(ActionEvent ev) {
      // A new activation-code frame is created on each use and given openFrames and masterDataSet.
      new RetailPromotionPolicyActivateCodeFrame().bindParent(openFrames,masterDataSet);
    }
  }

  private class TppAttrDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent event) {
      // The loading flag is set while rows are copied into attrRecords and the panel, and it is
      // cleared in finally even if loading fails.
      detailLoadings.put(attrDataSet, true);
      try {
        // With no attribute rows, the panel is loaded with null, and attrRecords keeps whatever it
        // held before.
        if (attrDataSet.getRowCount() > 0) {
          attrRecords.clear();
          DataSetHelper.saveToRecordSet(attrDataSet, attrRecords, true, null);

          propertyPanel.load(attrRecords);
        } else {
          propertyPanel.load(null);
        }
      } catch (Exception e) {
      } finally {
        detailLoadings.put(attrDataSet, false);
      }
    }
  }

  private class DittoAction extends AbstractAction {
    DittoAction() {
      super( DataModel.getDefault().getCaption("DITTO"), null );
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap result = new HashMap();

      // When show returns false, nothing is copied and no row is inserted.
      if (RetailPromotionPolicyDittoDialog.show(RetailPromotionPolicyFrame.this, result)) {
        // The dialog fills result with one Boolean per detail type. Each chosen detail set is
        // copied into a snapshot that afterInsert replays after newButton creates the row.
        if ( (Boolean) result.get("TPP_DTL")) {
          detailRecords = new RecordSet();
          DataSetHelper.saveToRecordSet(detailDataSet, detailRecords, true, null);
        }

        if ( (Boolean) result.get("TPP_CUST")) {
          custRecords = new RecordSet();
          DataSetHelper.saveToRecordSet(custDataSet, custRecords, true, null);
        }

        if ((Boolean) result.get("TPP_SHOP")) {
          shopRecords = new RecordSet();
          DataSetHelper.saveToRecordSet(shopDataSet, shopRecords, true, null);
        }

        if ((Boolean) result.get("TPP_CGD")) {
          custGrdRecords = new RecordSet();
          DataSetHelper.saveToRecordSet(custGrdDataSet, custGrdRecords, true, null);
        }

        // The master row is captured through a DataRow and a record format built from
        // masterDataSet's own metadata, so afterInsert can read every column by name.
        DataRow dr = new DataRow(masterDataSet);
        masterDataSet.getDataRow(dr);

        RecordFormat fmt = new RecordFormat("@");

        DataSetHelper.saveMetaToRecordFormat(masterDataSet, fmt);
        masterRecord = new Record(fmt);
        DataSetHelper.saveRowToRecord(dr, masterRecord);

        // Every snapshot must be in place before this click, because the insert it starts is what
        // replays them.
        newButton.doClick();
      }
    }
  }

  private class DetailDataSetTppEditorColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Resetting EDITOR to null keeps the button column from storing a value.
      dataSet.setAssignedNull("EDITOR");
    }
  }

  private class DetailDataSetTppEditorColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The current type and parameter seed the dialog, so it opens on the line's existing
      // settings.
      String type = dataSet.getString("TPP_TYPE");
      String parm = dataSet.getString("TPP_PARM");

      // A null result leaves TPP_TYPE and TPP_PARM as they were.
      Object[] result = RetailPromotionPolicyComposeDialog.compose(RetailPromotionPolicyFrame.this, type, parm, false);
      if (result != null) {

        dataSet.setString("TPP_TYPE", (String) result[0]);
        dataSet.setString("TPP_PARM", (String) result[1]);
      }

      // Returning null leaves EDITOR unset; the real change is the TPP_TYPE and TPP_PARM written
      // above.
      return null;
    }
  }

  private class MasterDataSetUnlimitedColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Only a true value clears the shops; switching back to limited does not restore the removed
      // rows.
      if (BoolStr.getBoolean(newValue.getString())) {
        shopDataSet.deleteAllRows();
      }
      showRowStatus();
    }
  }

  private class MasterDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      shopDataSet.deleteAllRows();
      custDataSet.deleteAllRows();
      showRowStatus();
    }
  }

  private class ShopNewAction extends AbstractAction {
    ShopNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
	shopDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // A DataSetException is dispatched to the registered exception listeners with the shop
        // table as its component, and it is rethrown only when none are registered; the other new
        // and batch actions handle errors the same way.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(shopDataSet,
                                                                               shopTable,
                                                                               ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class ShopBatchAction extends AbstractAction {
    public ShopBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Nothing happens while shopDataSet is closed.
      if (!shopDataSet.isOpen())
        return;

      try {
        addShopsFromDialog();
      } catch (DataSetException ex) {
	if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(shopDataSet,
						                              shopTable,
                                                                              ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class ShopDeleteAction extends AbstractAction {
    ShopDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Selected view positions are first turned into internal ids and then deleted by id, because
      // each delete shifts later positions. For example, deleting positions 1 and 3 one after the
      // other by position would remove the old rows 1 and 4.
      if (shopTable.getSelectedRowCount() > 1) {
        int[] rows = shopTable.getSelectedRows();
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          shopDataSet.goToRow(rows[i]);
          ids[i] = shopDataSet.getInternalRow();
        }
        for (long id : ids) {
          shopDataSet.goToInternalRow(id);
          shopDataSet.deleteRow();
        }
      } else {
        // With one row selected, or none, the row under the cursor is deleted.
        shopDataSet.deleteRow();
      }
    }
  }

  private class ShopClearAction extends AbstractAction {
    ShopClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Clearing empties the list in one call, whatever rows are selected.
      shopDataSet.deleteAllRows();
    }
  }


  private class ShopUgNewAction extends AbstractAction {
    ShopUgNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
        shopUgDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
            shopUgDataSet, shopUgTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class ShopUgDeleteAction extends AbstractAction {
    ShopUgDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // The same two-pass delete as ShopDeleteAction.
      if (shopUgTable.getSelectedRowCount() > 1) {
        int[] rows = shopUgTable.getSelectedRows();
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          shopUgDataSet.goToRow(rows[i]);
          ids[i] = shopUgDataSet.getInternalRow();
        }
        for (long id : ids) {
          shopUgDataSet.goToInternalRow(id);
          shopUgDataSet.deleteRow();
        }
      } else {
        shopUgDataSet.deleteRow();
      }
    }
  }

  private class ShopUgClearAction extends AbstractAction {
    ShopUgClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      shopUgDataSet.deleteAllRows();
    }
  }

  private class CustGrdNewAction extends AbstractAction {
    CustGrdNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
	custGrdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(custGrdDataSet,
						                               custGrdTable,
                                                                               ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class CustGrdDeleteAction extends AbstractAction {
    CustGrdDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      // The same two-pass delete as ShopDeleteAction.
      if (custGrdTable.getSelectedRowCount() > 1) {
        int[] rows = custGrdTable.getSelectedRows();
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          custGrdDataSet.goToRow(rows[i]);
          ids[i] = custGrdDataSet.getInternalRow();
        }
        for (long id : ids) {
          custGrdDataSet.goToInternalRow(id);
          custGrdDataSet.deleteRow();
        }
      } else {
	custGrdDataSet.deleteRow();
      }
    }
  }

  private class CustGrdClearAction extends AbstractAction {
    CustGrdClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      custGrdDataSet.deleteAllRows();
    }
  }

  private class CustNewAction extends AbstractAction {
    CustNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
	custDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(custDataSet,
					   			               custTable,
                                                                               ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class CustBatchAction extends AbstractAction {
    public CustBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      // No customers can be added while a remote task is still running.
      if (!worker.isIdle())
        return;

      // The open check uses the table's bound dataset and falls back to custDataSet when the table
      // has none.
      DataSet dataSet = custTable.getDataSet();
      if (dataSet == null)
        dataSet = custDataSet;

      if (!dataSet.isOpen())
        return;

      // The cursor moves to the last customer before the dialog, so the new rows start from the
      // end of the list.
      custDataSet.last();

      try {
        addCustomersFromDialog();
      } catch (DataSetException ex) {
	if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(custDataSet,
						                                       custTable,
						                                       ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class CustDeleteAction extends AbstractAction {
    CustDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      if (custTable.getSelectedRowCount() > 1) {
        int[] rows = custTable.getSelectedRows();
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          custDataSet.goToRow(rows[i]);
          ids[i] = custDataSet.getInternalRow();
        }
        for (long id : ids) {
          custDataSet.goToInternalRow(id);
          custDataSet.deleteRow();
        }
      } else {
	custDataSet.deleteRow();
      }
    }
  }

  private class CustClearAction extends AbstractAction {
    CustClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if(!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      custDataSet.deleteAllRows();
    }
  }

  private class MasterDataSetCustomerScopeColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant newVal) {
      // Switching scope to "V" defaults the limit to "A". Any other scope clears the limit and the
      // times field, and both customer lists are emptied.
      if (newVal.getString().equals("V")) {
        // "A" is the default limit whenever scope becomes "V", so a policy never has scope "V"
        // with no limit.
        ds.setString("CUST_LMT", "A");
      } else {
	ds.setAssignedNull("CUST_LMT");
	ds.setAssignedNull("CUST_GR_TIMES");
      }
      custGrdDataSet.deleteAllRows();
      custDataSet.deleteAllRows();
      showRowStatus();
    }
  }

  private class MasterDataSetCustomerLimitColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant newVal) {
      // Both lists are emptied on every limit change, even when the new limit uses one of them.
      custGrdDataSet.deleteAllRows();
      custDataSet.deleteAllRows();
      showRowStatus();
    }
  }

  private class MasterDataSetBrandIdColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // A null result from the brand browser makes this method return null, so BRAND_ID is left
      // unchanged.
      RecordSet result = new BrandFrame().select(
          RetailPromotionPolicyFrame.this, null, false);
      if (result != null) {
        // The returned Variant becomes the new BRAND_ID, which the brand pick list then shows by
        // name.
        Variant v = new Variant(Variant.STRING);
        // Only the first selected brand is used.
        v.setString(result.getRecord(0).getField("BRAND_ID").getString());
        return v;
      }
      return null;
    }
  }

  private class CustDataSetCustNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = CustomerSelectDialog.select(RetailPromotionPolicyFrame.this, null, false, false);
      if (result != null) {
	// The picked record is cached so that CustDataSetCustNumColumnChangeListener.validate can use
	// it without a remote lookup.
	currentCustRecord = result.getRecord(0);

	Variant v = new Variant(Variant.STRING);
	v.setString(currentCustRecord.getField("CUST_NUM").getString());
	return v;
      }
      return null;
    }
  }

  private class CustDataSetCustNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * An empty number clears the row's customer fields. A number matching the record picked in the
     * dialog is taken from that record; anything else is looked up remotely in the hierarchy, or
     * under the owner when no hierarchy is set.
     */
    public void validate(DataSet ds, Column column, Variant newVal) {
      if (newVal.getString().length() == 0) {
        // The incoming value is set to null rather than kept as an empty string, and the three
        // dependent fields are cleared with it.
        newVal.setNull(1);
	ds.setAssignedNull("CUST_ID");
	ds.setAssignedNull("CUST_OWNER_ID");
	ds.setAssignedNull("CUST_NAME");
      } else {
	if (currentCustRecord != null
	    && currentCustRecord.getField("CUST_NUM").getString().equals(newVal.getString())) {
	  // the record chosen in the dialog already matches
	} else {
	  Customer obj = new RMIProxy(Consumer.getDefaultConsumer()
						   .getSession())
			     .newStub(Customer.class);

	  VariantHolder result = new VariantHolder();
	  // The lookup fills an array of four record sets in result.value; only the first is prepared
	  // here and read below.
	  RecordSet[] resultSets = new RecordSet[4];
	  resultSets[0] = new TransientRecordSet();
	  result.value = resultSets;
	  VariantHolder errorHolder = new VariantHolder();
          // When set, UNIT_HIER_ID is sent as the second key part; otherwise the session's
          // OWNER_ID topic is sent.
          String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
	  try {
	    if (!obj.get(new Object[] {
			 		newVal.getString(),
		                        unitHierId != null && unitHierId.length() != 0
		                            ? unitHierId
		                            : (BigDecimal) Consumer.getDefaultConsumer().getSession().getContext().getTopic("OWNER_ID")
	                }, result, errorHolder)) {
	      throw new Exception((String) errorHolder.value);
	    }

	    // The first record of the first result set is taken as the customer.
	    currentCustRecord = ((RecordSet[]) result.value)[0].getRecord(0);
	  } catch (Exception e) {
	    // Any failure, including the server's error text, is rethrown as a DataAwareException on
	    // this column, so the new number is not accepted.
	    throw new DataAwareException(1004, e
	        .getMessage(), column, null);
	  }
	}

	ds.setBigDecimal("CUST_ID", currentCustRecord.getField("CUST_ID").getNumber());
	ds.setBigDecimal("CUST_OWNER_ID", currentCustRecord.getField("OWNER_ID").getNumber());
	ds.setString("CUST_NAME", currentCustRecord.getField("CUST_NAME").getString());

	// The cached record is cleared so the next change does its own lookup.
	currentCustRecord = null;
      }
    }
  }

  private class ShopDataSetShopNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet result;
      Variant v = new Variant(Variant.STRING);

      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
      if (unitHierId.length() != 0) {
        result = SysHierarchyUnitSelectDialog.select(
	    	RetailPromotionPolicyFrame.this,
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), unitHierId,
            new String[] { "VE", "SH" }, new String[] { "SH" }, false);
      } else {
        result = SysOwnerUnitSelectDialog
            .select(RetailPromotionPolicyFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "SH", null, false, true);
      }

      // A null or empty result returns null, which leaves SHOP_NUM unchanged.
      if (result != null && result.recordCount() > 0) {
        // The picked record is cached so the validator below can reuse it without a remote lookup.
        currentShopRecord = result.getRecord(0);
        v.setString(currentShopRecord.getField("UNIT_NUM").getString());

	return v;
      }

      return null;
    }
  }

  private class ShopDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
      String unitNum = newValue.getString();

      if (unitNum.length() == 0) {
        // An empty number stores null and clears SHOP_ID and SHOP_NAME.
        newValue.setNull(1);
	ds.setAssignedNull("SHOP_ID");
	ds.setAssignedNull("SHOP_NAME");
      } else {
	// The remote lookup is skipped when the cached dialog record already has this number. Without
	// a hierarchy the number is normalised to the value stored for the unit.
	if (currentShopRecord == null
            || !currentShopRecord.getField("UNIT_NUM").getString().equals(unitNum)) {
          String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

	  // The holder starts out as a single TransientRecordSet for both lookups; the first record is
	  // read from it afterwards.
	  VariantHolder result = new VariantHolder();
	  result.value = new TransientRecordSet();
	  VariantHolder errorHolder = new VariantHolder();
	  try {
            if (unitHierId.length() == 0) {
	      if (!SysUnitHelper.get(
                 (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
		 newValue.toString(), "SH", true, RetailPromotionPolicyFrame.this,
                 result, errorHolder)) {
	        throw new Exception((String) errorHolder.value);
	      }

	      currentShopRecord = ((RecordSet) result.value).getRecord(0);
	      newValue.setString(currentShopRecord.getField("UNIT_NUM").getString());
            } else {
	      SysUnitHierarchy obj = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(SysUnitHierarchy.class);
	      // With a hierarchy, the number must belong to an "SH" node of that hierarchy under the
	      // logged-in owner.
	      if (!obj.getNode(unitHierId, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
	          newValue.getString(), new String[] {"SH"}, result, errorHolder)) {
                throw new Exception((String) errorHolder.value);
	      }

	      currentShopRecord = ((RecordSet) result.value).getRecord(0);
            }
	  } catch (Exception e) {
	    // As in the customer validator, any failure becomes a DataAwareException on this column.
	    throw new DataAwareException(1004, e
	        .getMessage(), column, null);
	  }
	}

        try {
	  ds.setBigDecimal("SHOP_ID", currentShopRecord.getField("UNIT_ID").getNumber());
	  ds.setString("SHOP_NAME", currentShopRecord.getField("UNIT_NAME").getString());
        } finally {
          // The record is cleared in finally so a stale shop record is never reused, even if
          // setting the fields fails.
          currentShopRecord = null;
        }
      }
    }
  }


  private class ShopUgDataSetUgNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet result;
      Variant v = new Variant(Variant.STRING);
      // The dialog filter is a condition tree whose AND root requires OWNER_ID to equal the
      // logged-in owner and UNIT_TYPE to be "SH".
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leaf = new ConditionLeafNode("OWNER_ID", RecordFieldFormat.NUMBER, "=");
      leaf.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      tree.addChildLast(tree.getRoot(), leaf);

      leaf = new ConditionLeafNode("UNIT_TYPE", RecordFieldFormat.STRING, "=");
      leaf.setString("SH");
      tree.addChildLast(tree.getRoot(), leaf);

      // Groups are limited to shop groups of the owner and, when TPP_SHOP_UG_TYPE is set, to that
      // group type.
      if (shopUgType.length() > 0) {
        leaf = new ConditionLeafNode("UG_TYPE", RecordFieldFormat.STRING, "=");
        leaf.setString(shopUgType);
        tree.addChildLast(tree.getRoot(), leaf);
      }

      // A null result returns null and leaves the group number unchanged.
      result = new SysUnitGroupFrame().select(RetailPromotionPolicyFrame.this, tree , false);
      if (result != null) {
        currentUgRecord = result.getRecord(0);
        v.setString(result.getRecord(0).getField("UG_NUM").getString());
        return v;
      }

      return null;
    }
  }

  private class ShopUgDataSetUgNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
      String ugNum = newValue.getString();

      // An empty number clears UG_ID and UG_NAME.
      if (ugNum.length() == 0) {
        ds.setAssignedNull("UG_ID");
        ds.setAssignedNull("UG_NAME");
      } else {
        // A cached dialog record with the same number skips both the lookup and the type checks
        // below, since the dialog has already filtered by owner, unit type and group type.
        if (currentUgRecord == null || !currentUgRecord.getField("UG_NUM").getString().equals(ugNum)) {
          SysUnitGroup obj = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(SysUnitGroup.class);
          VariantHolder result = new VariantHolder();
          // The lookup fills two result sets; only the first is read.
          RecordSet[] resultSets = new RecordSet[2];
          resultSets[0] = new TransientRecordSet();
          result.value = resultSets;
          VariantHolder errorHolder = new VariantHolder();
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
          if (!obj.get(new Object[] {ownerId, ugNum}, result, errorHolder)) {
            throw new Exception( (String) errorHolder.value);
          }

          currentUgRecord = ( (RecordSet[]) result.value)[0].getRecord(0);
          // A group typed in by hand gets the same checks as the dialog: it must be a shop group
          // and, if a type is configured, of that type.
          if (!currentUgRecord.getField("UNIT_TYPE").getString().equals("SH")
              || shopUgType.length() > 0
              && !currentUgRecord.getField("UG_TYPE").getString().equals(shopUgType)) {
           	// For example, with shopUgType set to "X", a shop group of type "Y" ends up here,
           	// while with shopUgType empty any shop group passes.
           	throw new Exception(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
				new Object[]{
					DataModel.getDefault().getCaption("SYS_UG"),
					ugNum
		}));
          }
        }
        ds.setBigDecimal("UG_ID", currentUgRecord.getField("UG_ID").getNumber());
        ds.setString("UG_NAME",currentUgRecord.getField("UG_NAME").getString());
        currentUgRecord = null;
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * New policies belong to the current owner, are unlimited, and use scope "B". Their status
     * starts at "I" under progress control and at "A" otherwise.
     */
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("RETAILER_ID", (BigDecimal)Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNLIMITED", "T");
      dataSet.setString("CUST_SCP", "B");
      if (progressControlEnabled) {
        dataSet.setString("TPP_STATUS", "I");
      } else {
        dataSet.setString("TPP_STATUS", "A");
      }

      try {
        // The attribute panel is emptied for the new row, and load errors are ignored.
        propertyPanel.load(null);
      } catch (Exception e) {
      }
    }
  }
}
