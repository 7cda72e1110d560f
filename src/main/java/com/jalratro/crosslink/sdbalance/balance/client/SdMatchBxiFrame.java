/*
 * Shows supply and demand rows side by side and records pairings between them as binding rows,
 * which are then saved. Refresh fetches both lists in one background call, filtered by the three
 * filter panels and the selected mode. Match and bind actions move box counts from the current
 * supply and demand rows into binding rows through addBindingRow, and delete and clear move them
 * back. The three row data sets, the dirty flag and the two mode radios are shared by every
 * action, and updateButtonStates re-derives which actions are enabled. Save sends the binding rows
 * to the service for the current mode, then merges all three data sets.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sdbalance.balance.intf.DemandBxi;
import com.jalratro.crosslink.sdbalance.balance.intf.SdBindingBxi;
import com.jalratro.crosslink.sdbalance.balance.intf.SdCooperatingBxi;
import com.jalratro.crosslink.sdbalance.balance.intf.SupplyBxi;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Every inner action and listener works through SdMatchBxiFrame.this, so they all read and change
 * the same tables, data sets and flags; no action keeps state beyond the locals of one call.
 * Lookups load once on the first open, rows arrive through Refresh, and no binding reaches the
 * server until Save.
 */
public class SdMatchBxiFrame extends FunctionFrame {
  /**
   * The twelve actions are built as field initializers, before the constructor body runs, so they
   * already exist when initComponents binds them to buttons and when the first radio selection
   * calls updateButtonStates.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private SupMatchAction supMatchAction = new SupMatchAction();
  private SupMatchAllAction supMatchAllAction = new SupMatchAllAction();
  private SupBindAction supBindAction = new SupBindAction();
  private DmdMatchAction dmdMatchAction = new DmdMatchAction();
  private DmdMatchAllAction dmdMatchAllAction = new DmdMatchAllAction();
  private DmdBindAction dmdBindAction = new DmdBindAction();
  private BindingDeleteAction bindingDeleteAction = new BindingDeleteAction();
  private BindingClearAction bindingClearAction = new BindingClearAction();
  private JPanel bottomPanel;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JPanel centerPanel;
  /**
   * True until the first open's hook runs; internalFrameOpened loads only while this is set, so
   * openings after a completed load skip the lookup and permission fetch.
   */
  private boolean loadPending = true;
  /**
   * One worker serves the open, refresh and save calls. Each caller sets its own worker and hook
   * before start, and each hook first sets the hook back to null so it is not left attached for
   * the next call.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private JPanel optionPanel;
  private JPanel northPanel;
  private JPanel tabPanel;
  private JPanel supPanel;
  private TableScrollPane supScrollPane;
  private JdbTable supTable;
  private JTabbedPane tabbedPane;
  /**
   * Document type codes from lookup slot 2; the SUP_DOC_TYPE and DMD_DOC_TYPE description pick
   * lists in all three row sets read DESCRIPTION from it.
   */
  private StorageDataSet codeDataSet;
  private JRadioButton bindingModeRadio;
  private JRadioButton cooperatingRadio;
  private JPanel modePanel;
  private JToolBar supToolBar;
  private JButton supMatchButton;
  private AbstractButton supMatchAllButton;
  private JButton supBindButton;
  /**
   * Color rows from lookup slot 0, read by the color code and color name pick lists of the supply,
   * demand and binding sets.
   */
  private StorageDataSet colorDataSet;
  /**
   * Spec rows from lookup slot 1, read by the spec code, number and name pick lists of
   * expandDataSet.
   */
  private StorageDataSet specDataSet;
  /**
   * Supply rows. SUP_BOX, EXPD_EXT_BOX and EXPD_BND_BOX are lowered by addBindingRow and raised
   * again by BindingDeleteAction, and these edits stay local until the save hook merges them or
   * Cancel resets them.
   */
  private StorageDataSet supDataSet;
  /**
   * Demand rows, changed the same way through DMD_BOX, EXPD_EXT_BOX and EXPD_BND_BOX.
   */
  private StorageDataSet dmdDataSet;
  private JPanel dmdPanel;
  private JToolBar dmdToolBar;
  private JButton dmdMatchButton;
  private JButton dmdMatchAllButton;
  private JButton dmdBindButton;
  private TableScrollPane dmdScrollPane;
  private JdbTable dmdTable;
  private JPanel resultPanel;
  private JToolBar bindingToolBar;
  private JButton bindingDeleteButton;
  private JButton bindingClearButton;
  private TableScrollPane bindingScrollPane;
  private JdbTable bindingTable;
  /**
   * One row per pairing. It is the only data set with a change listener, so only its edits set
   * dirty, and its row count gates delete, clear, save and cancel.
   */
  private StorageDataSet bindingDataSet;
  private JButton saveButton;
  private JButton cancelButton;
  /**
   * Edition codes from lookup slot 6, read by the edition description pick list of expandDataSet.
   */
  private StorageDataSet editionDataSet;
  /**
   * Set only by the binding change listener; cleared by the save hook, Cancel and either mode
   * switch. Save and Cancel are enabled only while this is true and binding rows exist.
   */
  private boolean dirty = false;
  /**
   * Starts true and is overwritten by checkPermission inside the open worker; the open hook reads
   * it afterwards and closes the frame when it is false.
   */
  private boolean permitted = true;
  /**
   * Both trees are reused across refreshes; the build methods clear and refill them each time, so
   * no condition from an earlier refresh carries over.
   */
  private ConditionTree supConditions = new ConditionTree();
  private ConditionTree dmdConditions = new ConditionTree();
  /**
   * No rows are loaded into it here; its columns are the template tdDataSet is built on, and the
   * names in the key strings set in applyLoadedData refer to them.
   */
  private StorageDataSet expandDataSet;
  /**
   * Produces the expanded spec columns; applyLoadedData configures it and copies each of its
   * columns into the supply, demand and binding sets.
   */
  private TdDataSet tdDataSet;
  private JPanel filterPanel;
  private DataSetFilterPanel dmdFilterPanel;
  private DataSetFilterPanel supFilterPanel;
  /**
   * Its filter tree is added to both the supply and the demand conditions, so one product filter
   * narrows both lists; its saved settings are loaded against bindingDataSet's columns.
   */
  private DataSetFilterPanel prodFilterPanel;

  private class BindingClearAction extends AbstractAction {

    /**
     * The caption key doubles as the tooltip. The toolbar buttons later clear their text, so the
     * icon and this tooltip are all the user sees of each action.
     */
    BindingClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // Icons are loaded from the class path only outside design time, while caption and tooltip
      // are set in both cases. Every other action below follows this same pattern with its own
      // icon path.
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Selects every binding row and reuses the single-delete action, so both keep the same
     * add-back rules.
     */
    public void actionPerformed(ActionEvent ae) {
      SdMatchBxiFrame.this.bindingTable.selectAll();
      SdMatchBxiFrame.this.bindingDeleteAction.actionPerformed(new ActionEvent(SdMatchBxiFrame.this.bindingDeleteAction, 0, (String)SdMatchBxiFrame.this.bindingDeleteAction.getValue("ActionCommandKey")));
    }
  }

  private class BindingDeleteAction extends AbstractAction {

    BindingDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      // Row count is never negative, so this guard never returns; an empty binding table is caught
      // by the empty-selection check below.
      if (SdMatchBxiFrame.this.bindingDataSet.rowCount() < 0) {
          return;
      }
      // The selected table indexes are used directly as binding data set row positions.
      int[] vr = SdMatchBxiFrame.this.bindingTable.getSelectedRows();
      if (vr.length==0){
          return;
      }
      // Internal row ids are gathered before any delete, because deleting a row shifts the visible
      // indexes of the rows after it.
      long[] lra = new long[vr.length];
      for (int i = 0; i < vr.length; ++i) {
        SdMatchBxiFrame.this.bindingDataSet.goToRow(vr[i]);
        lra[i] = SdMatchBxiFrame.this.bindingDataSet.getInternalRow();
      }
      long[] internalRows = lra;
      int count = lra.length;

      for (int j = 0; j < count; ++j) {
        long lr = internalRows[j];
        // Moving by internal row reaches the saved row even after earlier deletes in this loop
        // have shifted the positions of the rows after them.
        SdMatchBxiFrame.this.bindingDataSet.goToInternalRow(lr);
        // The mode stored on the binding row, not the current radio setting, decides which
        // expected column gets the quantity back.
        String isBindingMode = SdMatchBxiFrame.this.bindingDataSet.getString("IS_BINDIND_MODE");
        // Finds the supply row this binding came from by unit, supply document type and number,
        // and product.
        DataRow dataRow = new DataRow(
            SdMatchBxiFrame.this.supDataSet, new String[]{"UNIT_ID", "SUP_DOC_TYPE", "SUP_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
        dataRow.setBigDecimal("UNIT_ID", SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("UNIT_ID"));
        dataRow.setString("SUP_DOC_TYPE", SdMatchBxiFrame.this.bindingDataSet.getString("SUP_DOC_TYPE"));
        dataRow.setString("SUP_DOC_NUM", SdMatchBxiFrame.this.bindingDataSet.getString("SUP_DOC_NUM"));
        dataRow.setBigDecimal("PROD_CLS_ID", SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("PROD_CLS_ID"));
        dataRow.setBigDecimal("COLOR_ID", SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("COLOR_ID"));
        dataRow.setString("EDITION", SdMatchBxiFrame.this.bindingDataSet.getString("EDITION"));
        dataRow.setString("EGN_STR", SdMatchBxiFrame.this.bindingDataSet.getString("EGN_STR"));
        // On a match, locate leaves supDataSet positioned on that row, so the set calls below
        // write into it; only the first matching supply row is credited.
        if (SdMatchBxiFrame.this.supDataSet.locate(dataRow, Locate.FIRST)) {
          // The quantity is added to SUP_BOX and to one expected column: EXPD_BND_BOX for binding
          // mode, EXPD_EXT_BOX otherwise.
          if (BoolStr.getBoolean(isBindingMode)) {
            // This undoes addBindingRow's subtraction. Example: a binding-mode row with BOX 3 and
            // a supply row with SUP_BOX 7 and EXPD_BND_BOX 2 leave the supply row at 10 and 5,
            // with EXPD_EXT_BOX untouched.
            SdMatchBxiFrame.this.supDataSet.setBigDecimal("SUP_BOX", SdMatchBxiFrame.this.supDataSet.getBigDecimal("SUP_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
            SdMatchBxiFrame.this.supDataSet.setBigDecimal("EXPD_BND_BOX", SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
          } else {
            SdMatchBxiFrame.this.supDataSet.setBigDecimal("SUP_BOX", SdMatchBxiFrame.this.supDataSet.getBigDecimal("SUP_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
            SdMatchBxiFrame.this.supDataSet.setBigDecimal("EXPD_EXT_BOX", SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
          }
        }

        // The same lookup and add-back is done for the demand row, keyed on the demand document
        // instead.
        DataRow dataRow2 = new DataRow(
            SdMatchBxiFrame.this.dmdDataSet, new String[]{"UNIT_ID", "DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
        // The product, color, edition and spec string keys come from the binding row, which
        // addBindingRow fills from the supply row, so the demand row is found only when it carries
        // the same values as the supply row did.
        dataRow2.setBigDecimal("UNIT_ID", SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("UNIT_ID"));
        dataRow2.setString("DMD_DOC_TYPE", SdMatchBxiFrame.this.bindingDataSet.getString("DMD_DOC_TYPE"));
        dataRow2.setString("DMD_DOC_NUM", SdMatchBxiFrame.this.bindingDataSet.getString("DMD_DOC_NUM"));
        dataRow2.setBigDecimal("PROD_CLS_ID", SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("PROD_CLS_ID"));
        dataRow2.setBigDecimal("COLOR_ID", SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("COLOR_ID"));
        dataRow2.setString("EDITION", SdMatchBxiFrame.this.bindingDataSet.getString("EDITION"));
        dataRow2.setString("EGN_STR", SdMatchBxiFrame.this.bindingDataSet.getString("EGN_STR"));
        if (SdMatchBxiFrame.this.dmdDataSet.locate(dataRow2, Locate.FIRST)) {
          if (BoolStr.getBoolean(isBindingMode)) {
            // DMD_BOX and the mode's expected column rise by the same BOX, mirroring the supply
            // side above.
            SdMatchBxiFrame.this.dmdDataSet.setBigDecimal("DMD_BOX", SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("DMD_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
            SdMatchBxiFrame.this.dmdDataSet.setBigDecimal("EXPD_BND_BOX", SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
          } else {
            SdMatchBxiFrame.this.dmdDataSet.setBigDecimal("DMD_BOX", SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("DMD_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
            SdMatchBxiFrame.this.dmdDataSet.setBigDecimal("EXPD_EXT_BOX", SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").add(SdMatchBxiFrame.this.bindingDataSet.getBigDecimal("BOX")));
          }
        }

        // If no supply or demand row matches, the binding row is still deleted and nothing is
        // added back.
        SdMatchBxiFrame.this.bindingDataSet.deleteRow();
      }

    }
  }

  private class BindingModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      // Only the selection event is handled; ItemEvent.SELECTED is 1, so the deselection of the
      // other radio is ignored.
      if (ie.getStateChange() != 1) {
        return;
      }

      // Loaded rows were filtered on the previous mode's expected column, so all three lists are
      // cleared and must be refreshed.
      SdMatchBxiFrame.this.supDataSet.empty();
      SdMatchBxiFrame.this.dmdDataSet.empty();
      SdMatchBxiFrame.this.bindingDataSet.empty();
      // Unsaved binding rows are dropped without a prompt, and the lists stay empty until Refresh
      // loads rows filtered for the newly chosen mode.
      SdMatchBxiFrame.this.dirty = false;
      SdMatchBxiFrame.this.updateButtonStates();
    }
  }

  /**
   * Added to the supply, demand and binding sets in initComponents, so the same per-row fill of
   * COLOR_CODE and spec quantities runs for each of them.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow rwRow) {
      try {
        // A missing color leaves COLOR_CODE unset; the lookup failure is ignored so the row still
        // loads.
        rwRow.setString(
            "COLOR_CODE",
            ColorHelper.getByColorId(rwRow.getBigDecimal("COLOR_ID"))
                .getField("COLOR_CODE")
                .getString());
      } catch (Exception ex) {
      }

      // Spreads the row's EGN_STR over the expanded spec quantity columns.
      SpecHelper.fillInEigenString(rwRow.getString("EGN_STR"), rwRow, "QTY", true);
    }
  }

  private class CancelAction extends AbstractAction {

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent ae) {
      // Cancel drops the pending edit and reset returns each data set to its last merged state,
      // including the box counts changed by matching.
      SdMatchBxiFrame.this.supDataSet.cancel();
      SdMatchBxiFrame.this.supDataSet.reset();
      SdMatchBxiFrame.this.dmdDataSet.cancel();
      SdMatchBxiFrame.this.dmdDataSet.reset();
      SdMatchBxiFrame.this.bindingDataSet.cancel();
      SdMatchBxiFrame.this.bindingDataSet.reset();
      // With dirty cleared, updateButtonStates disables Save and Cancel even when binding rows
      // remain after the reset.
      SdMatchBxiFrame.this.dirty = false;
      SdMatchBxiFrame.this.updateButtonStates();
    }
  }

  private class CloseAction extends AbstractAction {

    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent ae) {
      // With DO_NOTHING_ON_CLOSE set, this only raises the closing event, and
      // ThisInternalFrameListener.internalFrameClosing does the actual stopping and disposal.
      SdMatchBxiFrame.this.doDefaultCloseAction();
    }
  }

  private class CooperatingRadioItemListener implements ItemListener {
    /**
     * Same reset as the binding-mode radio, for the same reason.
     */
    public void itemStateChanged(ItemEvent ie) {
      if (ie.getStateChange() != 1) {
        return;
      }

      SdMatchBxiFrame.this.supDataSet.empty();
      SdMatchBxiFrame.this.dmdDataSet.empty();
      SdMatchBxiFrame.this.bindingDataSet.empty();
      SdMatchBxiFrame.this.dirty = false;
      SdMatchBxiFrame.this.updateButtonStates();
    }
  }

  private class DmdBindAction extends AbstractAction {

    DmdBindAction() {
      super(DataModel.getDefault().getCaption("BIND"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/bind.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("BIND"));
    }

    public void actionPerformed(ActionEvent ae) {
      if (SdMatchBxiFrame.this.supDataSet.rowCount() < 0) {
          return;
      }
      if (SdMatchBxiFrame.this.dmdDataSet.rowCount() < 0) {
          return;
      }

      // Nothing is positioned here; addBindingRow reads whichever rows are current in the two data
      // sets when the button is pressed.
      if (SdMatchBxiFrame.this.supTable.getSelectedRow() < 0){
          return;
      }
      if (SdMatchBxiFrame.this.dmdTable.getSelectedRow() < 0){
          return;
      }

      // A manual bind needs the two selected rows to have exactly equal outstanding counts in the
      // current mode's column; otherwise nothing happens.
      if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
             // A zero supply count is rejected first, so equal zeros never make an empty binding
             // row.
             if (SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) == 0) {
                 return;
             }
             if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX")) == 0) {
                 // Example in binding mode: supply 5 and demand 5 give one binding row with BOX 5
                 // and leave both counts at 0; supply 5 and demand 3 add nothing. Passing false
                 // makes a tie take the demand value, equal to the supply value here.
                 SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
             }
      } else if (SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
              if (SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                  return;
              }
              if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX")) == 0) {
                  // The mode argument is false in this branch, so addBindingRow works on the
                  // EXPD_EXT_BOX pair and leaves EXPD_BND_BOX unchanged.
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
              }
      }
    }
  }

  private class DmdMatchAction extends AbstractAction {

    DmdMatchAction() {
      super(DataModel.getDefault().getCaption("BALANCING"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/match.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("BALANCING"));
    }

    /**
     * Attached to the demand toolbar's match button, yet it starts from the supply table's
     * selection; the demand table's selection is never read here.
     */
    public void actionPerformed(ActionEvent ae) {

      if (SdMatchBxiFrame.this.supDataSet.rowCount()<0){
          return;
      }

      if (SdMatchBxiFrame.this.dmdDataSet.rowCount()<0){
        return;
    }

      if (SdMatchBxiFrame.this.supTable.getSelectedRow()<0){
        return;
    }
      // The loop moves the supply cursor and, through the insert in addBindingRow, can disturb the
      // table selection, so the selection is kept here and put back afterwards.
      int[] selectedRows = SdMatchBxiFrame.this.supTable.getSelectedRows();
      int[] rows = selectedRows;
      int count = selectedRows.length;

      // Each selected supply row is walked against every demand row until its outstanding count
      // reaches zero.
      for(int k = 0; k < count; ++k) {
        // Moves the supply cursor to the saved index. Demand rows are then visited from position 0
        // each time, so an earlier selected supply row takes from the first demand rows before a
        // later one sees them.
        int dmdRow = rows[k];
        SdMatchBxiFrame.this.supDataSet.goToRow(dmdRow);

        // The bound is re-read each pass, but addBindingRow inserts only into the binding set, so
        // the demand row count stays the same throughout the walk.
        for(int i=0; i< SdMatchBxiFrame.this.dmdDataSet.rowCount(); ++i ){
            SdMatchBxiFrame.this.dmdDataSet.goToRow(i);
            if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
                // Once the supply row has nothing left, the rest of the demand rows are skipped.
                if (SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) == 0) {
                  break;
                }

                // Rows are only paired when both counts have the same sign; zero demand rows and
                // mixed signs are passed over.
                if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0
                        && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0) {
                  // Only the signs are compared; no product, color or document column is checked
                  // before pairing. Example with false passed: supply 10 against demand 4, 0, 8
                  // gives BOX 4 (supply 6, demand 0), skips the 0, then BOX 6 (supply 0, demand
                  // 2).
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0
                        && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0) {
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                }
            }else if(SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
                // Cooperating mode applies the same break and sign rules to EXPD_EXT_BOX, leaving
                // EXPD_BND_BOX as it is.
                if (SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                  break;
                }

                if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0
                        && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0) {
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0
                        && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0) {
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                  }
            }

        }
      }
      // The saved indexes are sorted and added back one by one to restore the selection.
      Arrays.sort(selectedRows);
      int[] sortedRows = selectedRows;
      int sortedCount = selectedRows.length;

      for(int k = 0; k < sortedCount; ++k) {
        int row = sortedRows[k];
          // addRowSelectionInterval adds to the current selection without clearing it, so each
          // saved index joins the rows already selected.
          SdMatchBxiFrame.this.supTable.addRowSelectionInterval(row, row);
      }
    }
  }

  private class DmdMatchAllAction extends AbstractAction {

    DmdMatchAllAction() {
      super(
          MessageFormat.format(
              DataModel.getDefault().getCaption("ALL_OF"),
              DataModel.getDefault().getCaption("BALANCING")),
          null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/batchMatch.png")));
      }
      putValue(
          "ShortDescription",
          MessageFormat.format(
              DataModel.getDefault().getCaption("ALL_OF"),
              DataModel.getDefault().getCaption("BALANCING")));
    }

    /**
     * Runs DmdMatchAction's walk over the whole supply list, passing false so a tie in size takes
     * the demand value.
     */
    public void actionPerformed(ActionEvent ae) {
      if (SdMatchBxiFrame.this.supDataSet.rowCount() < 0) {
          return;
      }
        if (SdMatchBxiFrame.this.dmdDataSet.rowCount() < 0) {
            return;
        }
        // Selecting all rows lets the same per-row matching run over the whole supply list.
        SdMatchBxiFrame.this.supTable.selectAll();
        // With an empty supply list nothing is selected and the loop does not run; otherwise the
        // indexes run from 0 to the row count minus 1.
        int[] selectedRows = SdMatchBxiFrame.this.supTable.getSelectedRows();
        int[] rows = selectedRows;
        int count = selectedRows.length;

        // The loop body repeats DmdMatchAction's body line for line, so a change to the pairing
        // rule has to be made in both copies.
        for (int k = 0; k < count; ++k) {
            int dmdRow = rows[k];
            SdMatchBxiFrame.this.supDataSet.goToRow(dmdRow);

            for(int i=0; i< SdMatchBxiFrame.this.dmdDataSet.rowCount(); ++i ){
                SdMatchBxiFrame.this.dmdDataSet.goToRow(i);
                if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
                    if (SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    }
                }else if(SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
                    if (SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, false, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    }
                }

            }
        }

        Arrays.sort(selectedRows);
        int[] sortedRows = selectedRows;
        int sortedCount = selectedRows.length;

        for (int k = 0; k < sortedCount; ++k) {
            int row = sortedRows[k];
            // Afterwards the whole supply list is selected again.
            SdMatchBxiFrame.this.supTable.addRowSelectionInterval(row, row);
        }

    }
  }

  private class RefreshAction extends AbstractAction {

    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Rebuilds both condition trees from the panels and the current mode, fetches both lists in
     * the background, and replaces all three data sets when the results arrive.
     */
    public void actionPerformed(ActionEvent ae) {
      SdMatchBxiFrame.this.supConditions.clear();
      SdMatchBxiFrame.this.buildSupConditions();
      // Each list service receives its condition tree in a map under the key filter.
      HashMap supFilters = new HashMap();
      supFilters.put("filter", SdMatchBxiFrame.this.supConditions);
      SdMatchBxiFrame.this.dmdConditions.clear();
      SdMatchBxiFrame.this.buildDmdConditions();
      HashMap dmdFilters = new HashMap();
      dmdFilters.put("filter", SdMatchBxiFrame.this.dmdConditions);
      // Fetches supply and demand in one background call so both lists come from the same refresh.
      final class ListWorker implements WireWorker.Worker {
        /**
         * The maps are carried as plain objects and handed to the list calls unchanged.
         */
        private Object supplyFilter;
        private Object demandFilter;

        public ListWorker(Object supplyFilter, Object demandFilter) {
          this.supplyFilter = supplyFilter;
          this.demandFilter = demandFilter;
        }

        /**
         * Runs inside the worker; it touches no table or data set and only returns the two record
         * sets for the hook to load.
         */
        public Object work() throws Throwable {
          RecordSet[] results = new RecordSet[]{
              new RecordSet(), new RecordSet()};
          VariantHolder errorMessage = new VariantHolder();
          VariantHolder records = new VariantHolder();
          // Each list call writes its result into records.value, which is read back after the call
          // returns true.
          records.value = new TransientRecordSet();
          // A supply failure throws before the demand list is requested, so the demand call is
          // skipped.
          if (!new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(
                  SupplyBxi.class).list(
                      this.supplyFilter, records, errorMessage))
          {
            // A false return from the list service is turned into an exception carrying the server
            // message.
            throw new RemoteException((String) errorMessage.value);
          }

          results[0] = (RecordSet) records.value;
          // A new record set goes into the holder before the demand call, so the demand rows do
          // not land in the set already stored as results[0].
          records.value = new TransientRecordSet();
          if (!new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(
                  DemandBxi.class).list(
                      this.demandFilter, records, errorMessage))
          {
            throw new RemoteException((String) errorMessage.value);
          }

          results[1] = (RecordSet) records.value;
          return results;
        }
      }

      SdMatchBxiFrame.this.wireWorker.setWorker(new ListWorker(supFilters, dmdFilters));
      SdMatchBxiFrame.this.wireWorker.setHook(
          new WireWorker.Hook() {
            // Receives the array returned by work, where index 0 is always supply and index 1
            // demand.
            public void hook(Object outcome) {
              SdMatchBxiFrame.this.wireWorker.setHook(null);
              // Lists are replaced only when both result sets arrived; pending binding rows are
              // discarded together with them.
              if (((RecordSet[]) outcome).length == 2) {
                SdMatchBxiFrame.this.bindingDataSet.empty();
                SdMatchBxiFrame.this.supDataSet.empty();
                SdMatchBxiFrame.this.dmdDataSet.empty();
                // Loading follows the three empty calls, so each list holds only the rows of this
                // refresh and none from an earlier one.
                DataSetHelper.loadFromRecordSet(
                    SdMatchBxiFrame.this.supDataSet, ((RecordSet[]) outcome)[0]);
                DataSetHelper.loadFromRecordSet(
                    SdMatchBxiFrame.this.dmdDataSet, ((RecordSet[]) outcome)[1]);
                // first puts each cursor on row 0, so bind and match start from a defined current
                // row.
                SdMatchBxiFrame.this.supDataSet.first();
                SdMatchBxiFrame.this.dmdDataSet.first();
              }

              // Buttons are re-derived whether or not the lists were replaced.
              SdMatchBxiFrame.this.updateButtonStates();
            }
          });
      SdMatchBxiFrame.this.wireWorker.start();
    }
  }

  private class SDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent dce) {
      // Marks the frame dirty on its first change and refreshes the buttons; once dirty, events
      // with id 3 are ignored and other events still refresh.
      if (!SdMatchBxiFrame.this.dirty || dce.getID() != 3) {
        // Registered only on bindingDataSet, so edits to supply or demand counts alone never set
        // dirty.
        SdMatchBxiFrame.this.dirty = true;
        SdMatchBxiFrame.this.updateButtonStates();
      }
    }
  }

  private class SaveAction extends AbstractAction {

    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("SAVE"));
    }

    /**
     * Sends the binding changes to the service for the current mode in one background call, then
     * merges all three data sets in the hook.
     */
    public void actionPerformed(ActionEvent ae) {
      // Posts any row still being edited so it appears in the delta below.
      SdMatchBxiFrame.this.bindingDataSet.post();
      SdMatchBxiFrame.this.wireWorker.setWorker(
          new WireWorker.Worker() {
            public Object work() throws Throwable {
              VariantHolder result = new VariantHolder();
              VariantHolder errorMessage = new VariantHolder();
              new RecordSet();
              RecordFormat format = new RecordFormat("@");
              // The format is filled from bindingDataSet's column metadata, so records has the
              // binding layout that the copied delta records are read into.
              DataSetHelper.saveMetaToRecordFormat(
                  SdMatchBxiFrame.this.bindingDataSet, format);
              RecordSet records = new RecordSet(format);
              // saveToDeltaRecordSet gathers bindingDataSet's pending changes into the delta,
              // which the loop below reads.
              DeltaRecordSet changes = new DeltaRecordSet();
              DataSetHelper.saveToDeltaRecordSet(
                  SdMatchBxiFrame.this.bindingDataSet, changes);

              // Only the new version of each changed record is sent; the delta's old values are
              // not included.
              for (int i = 0; i < changes.recordCount(); ++i) {
                records.append().copyFrom(changes.getNewRecord(i), null);
              }

              // The service called follows the radio setting at save time.
              if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
                if (!new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(
                        SdBindingBxi.class).bind(
                            records, errorMessage))
                {
                  throw new RemoteException(
                      (String) errorMessage.value);
                }
              } else if (SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
                if (!new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(
                        SdCooperatingBxi.class).cooperate(
                            records, errorMessage))
                {
                  throw new RemoteException(
                      (String) errorMessage.value);
                }
              }
                return result.value;
            }
          });
      SdMatchBxiFrame.this.wireWorker.setHook(
          new WireWorker.Hook() {
            public void hook(Object outcome) {
              SdMatchBxiFrame.this.wireWorker.setHook(null);
              // Runs only after a successful call; merging makes the current values the new
              // baseline so Cancel no longer rolls them back.
              SdMatchBxiFrame.this.bindingDataSet.mergeChanges(true);
              SdMatchBxiFrame.this.supDataSet.mergeChanges(true);
              SdMatchBxiFrame.this.dmdDataSet.mergeChanges(true);
              SdMatchBxiFrame.this.dirty = false;
              SdMatchBxiFrame.this.updateButtonStates();
            }
          });
      SdMatchBxiFrame.this.wireWorker.start();
    }
  }

  private class SupBindAction extends AbstractAction {

    SupBindAction() {
      super(DataModel.getDefault().getCaption("BIND"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/bind.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("BIND"));
    }

    public void actionPerformed(ActionEvent ae) {
      if (SdMatchBxiFrame.this.supDataSet.rowCount() < 0) {
          return;
      }
      if (SdMatchBxiFrame.this.dmdDataSet.rowCount() < 0) {
          return;
      }

      if (SdMatchBxiFrame.this.supTable.getSelectedRow() < 0){
          return;
      }
      if (SdMatchBxiFrame.this.dmdTable.getSelectedRow() < 0){
          return;
      }

      // Same equality rule as the demand-side bind, checking the demand count for zero and passing
      // isStorage true.
      if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
              if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) == 0){
                  return;
              }
              if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX")) == 0) {
                  // Example in binding mode: demand 2 and supply 2 give a binding row with BOX 2
                  // taken from the supply side, leaving both at 0; demand 2 and supply 7 add
                  // nothing.
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
              }
      } else if (SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
              if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) == 0){
                  return;
              }
              if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX")) == 0) {
                  SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
              }
      }
    }
  }

  private class SupMatchAction extends AbstractAction {

    SupMatchAction() {
      super(DataModel.getDefault().getCaption("BALANCING"), null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/match.png")));
      }
      putValue(
          "ShortDescription", DataModel.getDefault().getCaption("BALANCING"));
    }

    /**
     * Attached to the supply toolbar's match button, yet it starts from the demand table's
     * selection; the supply table's selection is never read here.
     */
    public void actionPerformed(ActionEvent ae) {
      if (SdMatchBxiFrame.this.supDataSet.rowCount() < 0) {
          return;
      }
        if (SdMatchBxiFrame.this.dmdDataSet.rowCount() < 0) {
            return;
        }
        if (SdMatchBxiFrame.this.dmdTable.getSelectedRow()<0){
            return;
        }
        // Mirror of the demand-side match: each selected demand row is walked against every supply
        // row, breaking once the demand count is zero.
        int[] selectedRows = SdMatchBxiFrame.this.dmdTable.getSelectedRows();
        int[] rows = selectedRows;
        int count = selectedRows.length;

        for (int k = 0; k < count; ++k) {
            int dmdRow = rows[k];
            // Each saved index moves the demand cursor; supply rows are then visited from position
            // 0 in data set order.
            SdMatchBxiFrame.this.dmdDataSet.goToRow(dmdRow);

            for(int i=0; i< SdMatchBxiFrame.this.supDataSet.rowCount(); ++i ){
                SdMatchBxiFrame.this.supDataSet.goToRow(i);
                if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0) {
                        // Passing true means a smaller supply count is taken whole and a tie takes
                        // the supply value. Example: demand 6 against supply 2 and 9 gives BOX 2
                        // (demand 4, supply 0), then BOX 4 (demand 0, supply 5), and the next pass
                        // breaks.
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    }
                }else if(SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    }
                }

            }

        }
      Arrays.sort(selectedRows);
      int[] sortedRows = selectedRows;
      int sortedCount = selectedRows.length;

      for(int k = 0; k < sortedCount; ++k) {
        int row = sortedRows[k];
          // Puts the demand table's selection back by adding each saved index.
          SdMatchBxiFrame.this.dmdTable.addRowSelectionInterval(row, row);
      }
    }
  }

  private class SupMatchAllAction extends AbstractAction {

    SupMatchAllAction() {
      super(
          MessageFormat.format(
              DataModel.getDefault().getCaption("ALL_OF"),
              DataModel.getDefault().getCaption("BALANCING")),
          null);
      if (!Beans.isDesignTime()) {
        putValue(
            "SmallIcon",
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/batchMatch.png")));
      }
      putValue(
          "ShortDescription",
          MessageFormat.format(
              DataModel.getDefault().getCaption("ALL_OF"),
              DataModel.getDefault().getCaption("BALANCING")));
    }

    /**
     * Runs SupMatchAction's walk over the whole demand list; the loop body repeats that action's
     * body, so a change to the pairing rule has to be made in both.
     */
    public void actionPerformed(ActionEvent ae) {
      if (SdMatchBxiFrame.this.supDataSet.rowCount() < 0) {
            return;
      }
        if (SdMatchBxiFrame.this.dmdDataSet.rowCount() < 0) {
            return;
        }
        // Selects every demand row so the match runs over the whole demand list.
        SdMatchBxiFrame.this.dmdTable.selectAll();
        // With an empty demand list nothing is selected and nothing is paired.
        int[] selectedRows = SdMatchBxiFrame.this.dmdTable.getSelectedRows();
        int[] rows = selectedRows;
        int count = selectedRows.length;

        for (int k = 0; k < count; ++k) {
            int dmdRow = rows[k];
            SdMatchBxiFrame.this.dmdDataSet.goToRow(dmdRow);

            for(int i=0; i< SdMatchBxiFrame.this.supDataSet.rowCount(); ++i ){
                SdMatchBxiFrame.this.supDataSet.goToRow(i);
                if (SdMatchBxiFrame.this.bindingModeRadio.isSelected()) {
                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) > 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_BND_BOX").compareTo(BigDecimal.ZERO) < 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    }
                }else if(SdMatchBxiFrame.this.cooperatingRadio.isSelected()) {
                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) > 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    } else if (SdMatchBxiFrame.this.dmdDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0
                            && SdMatchBxiFrame.this.supDataSet.getBigDecimal("EXPD_EXT_BOX").compareTo(BigDecimal.ZERO) < 0) {
                        SdMatchBxiFrame.this.addBindingRow(SdMatchBxiFrame.this.supDataSet, SdMatchBxiFrame.this.dmdDataSet, true, SdMatchBxiFrame.this.bindingModeRadio.isSelected());
                    }
                }

            }

        }
        Arrays.sort(selectedRows);
        int[] sortedRows = selectedRows;
        int sortedCount = selectedRows.length;

        for (int k = 0; k < sortedCount; ++k) {
            int row = sortedRows[k];
            // Afterwards every demand row is selected.
            SdMatchBxiFrame.this.dmdTable.addRowSelectionInterval(row, row);
        }

    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * Loading waits for the first open, so lookups and the permission check are fetched in the
     * background only once the frame is shown.
     */
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Lookups and the permission check load only once, on the first open.
      if (SdMatchBxiFrame.this.loadPending) {
        SdMatchBxiFrame.this.wireWorker.attachDesktop(
            SdMatchBxiFrame.this.getTitle(),
            3,
            SdMatchBxiFrame.this.bottomPanel,
            new Component[]{SdMatchBxiFrame.this.toolBar, SdMatchBxiFrame.this.centerPanel});
        SdMatchBxiFrame.this.wireWorker.setWorker(
            new WireWorker.Worker() {
              public Object work() throws Throwable {
                // fetchLookups runs first; if it throws, checkPermission is not reached in this
                // call.
                Object results = SdMatchBxiFrame.this.fetchLookups();
                // Permission is checked in the background call; its result is read in the hook
                // below.
                SdMatchBxiFrame.this.checkPermission();
                return results;
              }
            });
        SdMatchBxiFrame.this.wireWorker.setHook(
            new WireWorker.Hook() {
              public void hook(Object outcome) {
                SdMatchBxiFrame.this.wireWorker.setHook(null);
                // Cleared before applying, so even a failed apply is not retried on a later open.
                SdMatchBxiFrame.this.loadPending = false;
                boolean applied = true;

                // Any exception from applyLoadedData, including a failed cast of a lookup slot, is
                // shown in a dialog and marks the load as not applied.
                try {
                  SdMatchBxiFrame.this.applyLoadedData(outcome);
                } catch (Exception ex) {
                  applied = false;
                  JOptionPane.showMessageDialog(
                      SdMatchBxiFrame.this,
                      ExceptionFormat.format(ex),
                      SdMatchBxiFrame.this.getTitle(),
                      0);
                }

                // The frame is closed through a framework event when permission is denied or the
                // lookups could not be applied.
                if (!SdMatchBxiFrame.this.permitted || !applied) {
                  SdMatchBxiFrame.this.fireInternalFrameEvent(25550);
                  return;
                }
                // Reached only when the frame stays open.
                SdMatchBxiFrame.this.updateButtonStates();
              }
            });
        SdMatchBxiFrame.this.wireWorker.start();
      }
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Stops any running background call before the frame is disposed.
      SdMatchBxiFrame.this.wireWorker.interrupt();
      // With DO_NOTHING_ON_CLOSE set, this dispose is what actually closes the frame.
      SdMatchBxiFrame.this.dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // A toolbar dragged out floats in its own window; those windows are disposed with the frame.
      JToolBar[] toolBars = new JToolBar[]{SdMatchBxiFrame.this.toolBar, SdMatchBxiFrame.this.supToolBar, SdMatchBxiFrame.this.dmdToolBar, SdMatchBxiFrame.this.bindingToolBar};
      JToolBar[] bars = toolBars;
      int count = bars.length;

      for (int i = 0; i < count; ++i) {
        JToolBar toolBar = bars[i];
        Container topLevelAncestor = toolBar.getTopLevelAncestor();
        // Only a Window ancestor is disposed; an ancestor of another kind, or none, is left alone.
        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }

    }
  }

  // Moves the smaller outstanding box count of the current supply and demand rows into a new binding row.
  private void addBindingRow(StorageDataSet supDataSet, StorageDataSet dmdDataSet, boolean isStorage, boolean isBindingMode) {
      // All values are read before any set call because the subtractions below change columns
      // these locals came from; reading SUP_BOX after its update would give the new value.
      BigDecimal supUnitId = supDataSet.getBigDecimal("UNIT_ID");
      String supDocType = supDataSet.getString("SUP_DOC_TYPE");
      String supDocNum = supDataSet.getString("SUP_DOC_NUM");
      BigDecimal supBox = supDataSet.getBigDecimal("SUP_BOX");
      BigDecimal supExpBox = supDataSet.getBigDecimal("EXPD_EXT_BOX");
      BigDecimal supExpBndBox = supDataSet.getBigDecimal("EXPD_BND_BOX");
      BigDecimal supProdClsId = supDataSet.getBigDecimal("PROD_CLS_ID");
      String supProdClsCode = supDataSet.getString("PROD_CLS_CODE");
      String supProdClsName = supDataSet.getString("PROD_NAME");
      BigDecimal supColorId = supDataSet.getBigDecimal("COLOR_ID");
      String supColorCode = supDataSet.getString("EDITION");
      String supEgnStr = supDataSet.getString("EGN_STR");
      BigDecimal supSatId = supDataSet.getBigDecimal("SAT_ID");
      String supSatNum = supDataSet.getString("SAT_NUM");
      BigDecimal supUnitQty = supDataSet.getBigDecimal("UNIT_QTY");

      String dmdDocType = dmdDataSet.getString("DMD_DOC_TYPE");
      String dmdDocNum = dmdDataSet.getString("DMD_DOC_NUM");
      BigDecimal dmdBox = dmdDataSet.getBigDecimal("DMD_BOX");
      BigDecimal dmdExpdBox = dmdDataSet.getBigDecimal("EXPD_EXT_BOX");
      BigDecimal dmdExpBndBox = dmdDataSet.getBigDecimal("EXPD_BND_BOX");

      BigDecimal box = null;

      // isStorage only changes which side wins a tie; with equal counts both branches take the
      // same value.
      if (isStorage) {
          // isBindingMode picks the column pair: EXPD_BND_BOX in binding mode, EXPD_EXT_BOX in
          // cooperating mode.
          if (isBindingMode) {
              // The smaller absolute count wins. Example with negative counts: supply -4 and
              // demand -6 give box -4, so SUP_BOX rises by 4, supply EXPD_BND_BOX becomes 0 and
              // demand EXPD_BND_BOX becomes -2.
              if (supExpBndBox.abs().compareTo(dmdExpBndBox.abs()) >0){
                  box = dmdExpBndBox;
              }else{
                  box = supExpBndBox;
              }
              // SUP_BOX and DMD_BOX fall by the same box as the expected columns, and
              // BindingDeleteAction adds the same BOX back to both.
              supDataSet.setBigDecimal("SUP_BOX", supBox.subtract(box));
              supDataSet.setBigDecimal("EXPD_BND_BOX", supExpBndBox.subtract(box));
              dmdDataSet.setBigDecimal("DMD_BOX", dmdBox.subtract(box));
              dmdDataSet.setBigDecimal("EXPD_BND_BOX", dmdExpBndBox.subtract(box));
          } else {
              // Cooperating mode uses the EXPD_EXT_BOX pair and leaves EXPD_BND_BOX unchanged on
              // both rows.
              if (supExpBox.abs().compareTo(dmdExpdBox.abs()) >0){
                  box = dmdExpdBox;
              }else{
                  box = supExpBox;
              }
              supDataSet.setBigDecimal("SUP_BOX", supBox.subtract(box));
              supDataSet.setBigDecimal("EXPD_EXT_BOX", supExpBox.subtract(box));
			  dmdDataSet.setBigDecimal("DMD_BOX",dmdBox.subtract(box));
			  dmdDataSet.setBigDecimal("EXPD_EXT_BOX",dmdExpdBox.subtract(box));
          }
      }else{
            if (isBindingMode) {
                // Example: supply 5 and demand 3 give box 3, leaving supply at 2 and demand at 0;
                // a tie in absolute size takes the demand value.
                if (dmdExpBndBox.abs().compareTo(supExpBndBox.abs()) > 0){
                    box = supExpBndBox;
                }else{
                    box = dmdExpBndBox;
                }
                supDataSet.setBigDecimal("SUP_BOX", supBox.subtract(box));
                supDataSet.setBigDecimal("EXPD_BND_BOX", supExpBndBox.subtract(box));
                dmdDataSet.setBigDecimal("DMD_BOX", dmdBox.subtract(box));
                dmdDataSet.setBigDecimal("EXPD_BND_BOX", dmdExpBndBox.subtract(box));
            } else {
                if (dmdExpdBox.abs().compareTo(supExpBox.abs()) > 0){
                    box = supExpBox;
                }else{
                    box = dmdExpdBox;
                }
                supDataSet.setBigDecimal("SUP_BOX", supBox.subtract(box));
                supDataSet.setBigDecimal("EXPD_EXT_BOX", supExpBox.subtract(box));
                dmdDataSet.setBigDecimal("DMD_BOX",dmdBox.subtract(box));
                dmdDataSet.setBigDecimal("EXPD_EXT_BOX",dmdExpdBox.subtract(box));
            }
      }

      // Both rows must be positioned before this call, since every value is read from the current
      // rows of the two data sets.
      bindingDataSet.insertRow(false);
      // The binding row takes the supply row's unit; the demand row's unit is not read.
      bindingDataSet.setBigDecimal("UNIT_ID", supUnitId);
      bindingDataSet.setString("SUP_DOC_TYPE", supDocType);
      bindingDataSet.setString("SUP_DOC_NUM", supDocNum);
      bindingDataSet.setString("DMD_DOC_TYPE", dmdDocType);
      bindingDataSet.setString("DMD_DOC_NUM", dmdDocNum);
      // Product, color, edition, spec string, SAT and unit quantity are all copied from the supply
      // row; the demand row contributes only its document type and number.
      bindingDataSet.setBigDecimal("PROD_CLS_ID", supProdClsId);
      bindingDataSet.setString("PROD_CLS_CODE", supProdClsCode);
      bindingDataSet.setString("PROD_NAME", supProdClsName);
      bindingDataSet.setBigDecimal("COLOR_ID", supColorId);
      bindingDataSet.setString("EDITION", supColorCode);
      bindingDataSet.setString("EGN_STR", supEgnStr);
      bindingDataSet.setBigDecimal("SAT_ID", supSatId);
      bindingDataSet.setString("SAT_NUM", supSatNum);
      bindingDataSet.setBigDecimal("UNIT_QTY", supUnitQty);
      // The box goes in BOX; the mode flag is stored so a later delete knows which expected column
      // to credit.
      bindingDataSet.setBigDecimal("BOX",box);
      // BoolStr turns the flag into the string form that BindingDeleteAction reads back with
      // BoolStr.getBoolean.
      bindingDataSet.setString("IS_BINDIND_MODE", BoolStr.getString(isBindingMode));
  }

  /**
   * Builds the components, loads each filter panel's saved settings against its data set, then
   * packs the frame.
   */
  public SdMatchBxiFrame() {
    this.setBounds(0, 0, 800, 600);

    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Each filter panel's settings are stored under the class path plus the panel name, so the
    // three panels keep separate settings.
    this.supFilterPanel.loadConfig(
        this.supDataSet,
        this.getClass().getName().replace('.', '/')
        + "#"
        + this.supFilterPanel.getName());
    // Example key: com/jalratro/crosslink/sdbalance/balance/client/SdMatchBxiFrame#dmdFilterPanel,
    // from the class name with dots turned into slashes and the panel name set in initComponents.
    this.dmdFilterPanel.loadConfig(
        this.dmdDataSet,
        this.getClass().getName().replace('.', '/')
        + "#"
        + this.dmdFilterPanel.getName());
    // The product panel is bound to bindingDataSet, whose columns include the product fields.
    this.prodFilterPanel.loadConfig(
        this.bindingDataSet,
        this.getClass().getName().replace('.', '/')
        + "#"
        + this.prodFilterPanel.getName());
    // pack resizes the frame to its components' preferred sizes, replacing the 800 by 600 size set
    // above while the origin stays at 0, 0.
    this.pack();
  }

  /**
   * Runs inside the open worker and only gathers lookup data; the slot order must match the
   * indexes read in applyLoadedData, so a new entry belongs at the end.
   */
  private Object
      fetchLookups()
      throws Exception {
    Object[] results =
      new Object[] {
          ColorHelper.getRecordSet(),
          SpecHelper.getRecordSet(),
          SysCodeHelper.getRecordSet("DOC_TYPE"),
          SpecHelper.getSpecValues(),
          SpecHelper.getSpecCaptions(),
          SpecHelper.getDefaultSpecNumber(),
          SysCodeHelper.getRecordSet("EDITION")};
    return results;
  }

  /**
   * Runs in the open hook; it loads the lookup sets, sets the spec headers, configures tdDataSet,
   * then rebuilds the three row sets with the expanded spec columns.
   */
  private void applyLoadedData(Object results) {
    // Indexes follow fetchLookups: 0 colors, 1 specs, 2 document types, 3 spec values, 4 spec
    // captions, 5 default spec number, 6 editions.
    Object[] lrs = (Object[]) results;
    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) lrs[0]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) lrs[1]);
    DataSetHelper.loadFromRecordSet(this.codeDataSet, (RecordSet) lrs[2]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) lrs[6]);
    // All three tables get the same header settings, so the expanded spec columns are grouped by
    // SPEC_GRP_ID in each of them.
    this.supTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.supTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.supTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.supTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    this.dmdTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.dmdTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.dmdTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.dmdTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    this.bindingTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bindingTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.bindingTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bindingTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // The key and value strings are used as given; they name columns of expandDataSet such as
    // EDITION, SPEC_NUM, SPEC_GRP_ID and QTY.
    this.tdDataSet.setKeyColumns(
        new String[]{
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});

    this.tdDataSet.setValueColumns(new String[]{"QTY=#S"});
    this.tdDataSet.setEnabledValueColumns(new String[]{"QTY"});
    // Slots 3, 4 and 5 carry the spec values, captions and default spec number used to expand the
    // SPEC_NUM key.
    this.tdDataSet.setExpandedKeyValues((ArrayList) lrs[3]);
    this.tdDataSet.setExpandedKeyCaptions((HashMap) lrs[4]);
    this.tdDataSet.setExpandedKeyName("SPEC_NUM");
    this.tdDataSet.setDefaultExpandedKeyValue((Variant) lrs[5]);

    // The data sets are closed so the expanded spec columns can be added, then reopened.
    this.supDataSet.close();
    this.dmdDataSet.close();
    this.bindingDataSet.close();
    this.tdDataSet.close();

    for (int i = 0; i < this.tdDataSet.columnCount(); ++i) {
      // An ordinal of -1 leaves the added columns after the existing ones.
      this.tdDataSet.getColumn(i).setPreferredOrdinal(-1);
      // Each row set gets its own clone of the column rather than sharing one Column object with
      // the others.
      this.supDataSet.addColumn(this.tdDataSet.getColumn(i).cloneColumn());
      this.dmdDataSet.addColumn(this.tdDataSet.getColumn(i).cloneColumn());
      this.bindingDataSet.addColumn(this.tdDataSet.getColumn(i).cloneColumn());
    }

    // Setting the data set to null first makes each table rebuild its columns to include the new
    // spec columns.
    this.supTable.setDataSet(null);
    this.supTable.setDataSet(this.supDataSet);
    // Opened again after rebinding, with the added spec columns now in place.
    this.supDataSet.open();
    this.dmdTable.setDataSet(null);
    this.dmdTable.setDataSet(this.dmdDataSet);
    this.dmdDataSet.open();
    this.bindingTable.setDataSet(null);
    this.bindingTable.setDataSet(this.bindingDataSet);
    this.bindingDataSet.open();
  }

  /**
   * Match and bind actions need rows on both sides; save and cancel need binding rows and unsaved
   * changes.
   */
  private void updateButtonStates() {
    // Callers are the refresh, save and open hooks, Cancel, both radio listeners and the binding
    // change listener, so the enabled states follow each path that changes rows or dirty.
    if (this.dmdDataSet.getRowCount() > 0
        && this.supDataSet.getRowCount() > 0) {
      this.supMatchAction.setEnabled(true);
      this.supMatchAllAction.setEnabled(true);
      this.supBindAction.setEnabled(true);
      this.dmdMatchAction.setEnabled(true);
      this.dmdMatchAllAction.setEnabled(true);
      this.dmdBindAction.setEnabled(true);
    } else {
      this.supMatchAction.setEnabled(false);
      this.supMatchAllAction.setEnabled(false);
      this.supBindAction.setEnabled(false);
      this.dmdMatchAction.setEnabled(false);
      this.dmdMatchAllAction.setEnabled(false);
      this.dmdBindAction.setEnabled(false);
    }

    // Delete and clear need only binding rows, so they stay enabled after a save.
    if (this.bindingDataSet.getRowCount() > 0) {
      this.bindingDeleteAction.setEnabled(true);
      this.bindingClearAction.setEnabled(true);
      this.saveAction.setEnabled(this.dirty);
      // Cancel is enabled exactly when save is.
      this.cancelAction.setEnabled(this.saveAction.isEnabled());
    } else {
      this.bindingDeleteAction.setEnabled(false);
      this.bindingClearAction.setEnabled(false);
      this.saveAction.setEnabled(false);
      this.cancelAction.setEnabled(false);
    }
  }

  /**
   * Creates the lookup and row data sets before any column or table that refers to them, then lays
   * out the frame, and last links tdDataSet and the load row listeners.
   */
  private void initComponents()
      throws Exception {
    this.codeDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.supDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    Column column = new Column();
    column.setVisible(0);
    column.setModel("SUP_BXI.UNIT_ID");
    Column supUnitCodeColumn = new Column();
    supUnitCodeColumn.setVisible(0);
    supUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column supUnitNameColumn = new Column();
    supUnitNameColumn.setVisible(0);
    supUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column supDocTypeColumn = new Column();
    supDocTypeColumn.setVisible(0);
    supDocTypeColumn.setModel("SUP_BXI.SUP_DOC_TYPE");
    Column supDocTypeDescColumn = new Column();
    // The description is taken from codeDataSet's DESCRIPTION where its CODE equals the row's
    // SUP_DOC_TYPE; codeDataSet has no rows until applyLoadedData loads it.
    supDocTypeDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUP_DOC_TYPE"}, "DESCRIPTION", true));
    supDocTypeDescColumn.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    supDocTypeDescColumn.setEditable(false);
    Column supDocNumColumn = new Column();
    supDocNumColumn.setModel("SUP_BXI.SUP_DOC_NUM");
    supDocNumColumn.setEditable(false);
    Column supProdClsIdColumn = new Column();
    supProdClsIdColumn.setVisible(0);
    supProdClsIdColumn.setModel("SUP_BXI.PROD_CLS_ID");
    Column supProdClsCodeColumn = new Column();
    supProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    supProdClsCodeColumn.setEditable(false);
    Column supProdNameColumn = new Column();
    supProdNameColumn.setEditable(false);
    supProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column supColorIdColumn = new Column();
    supColorIdColumn.setVisible(0);
    supColorIdColumn.setModel("SUP_BXI.COLOR_ID");
    Column supColorCodeColumn = new Column();
    supColorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    supColorCodeColumn.setVisible(0);
    supColorCodeColumn.setModel("COLOR.COLOR_CODE");
    Column supColorNameColumn = new Column();
    supColorNameColumn.setEditable(false);
    // Only this color name column sets CalcType.LOOKUP explicitly; the other description columns
    // rely on their pick lists alone.
    supColorNameColumn.setCalcType(CalcType.LOOKUP);
    supColorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    supColorNameColumn.setModel("COLOR.COLOR_NAME");
    Column supEgnStrColumn = new Column();
    supEgnStrColumn.setVisible(0);
    supEgnStrColumn.setModel("SUP_BXI.EGN_STR");
    Column supSatIdColumn = new Column();
    supSatIdColumn.setVisible(0);
    supSatIdColumn.setModel("SUP_BXI.SAT_ID");
    Column supSatNumColumn = new Column();
    supSatNumColumn.setModel("SAT.SAT_NUM");
    supSatNumColumn.setEditable(false);
    Column supUnitQtyColumn = new Column();
    supUnitQtyColumn.setModel("SUP_BXI.UNIT_QTY");
    supUnitQtyColumn.setVisible(0);
    Column supBoxColumn = new Column();
    supBoxColumn.setModel("SUP_BXI.SUP_BOX");
    supBoxColumn.setEditable(false);
    Column supStkBoxColumn = new Column();
    supStkBoxColumn.setModel("SUP_BXI.STK_BOX");
    supStkBoxColumn.setEditable(false);
    Column supExpdExtBoxColumn = new Column();
    supExpdExtBoxColumn.setModel("SUP_BXI.EXPD_EXT_BOX");
    supExpdExtBoxColumn.setEditable(false);
    Column supExtBoxColumn = new Column();
    supExtBoxColumn.setModel("SUP_BXI.EXT_BOX");
    supExtBoxColumn.setEditable(false);
    Column supExpdBndBoxColumn = new Column();
    supExpdBndBoxColumn.setModel("SUP_BXI.EXPD_BND_BOX");
    supExpdBndBoxColumn.setEditable(false);
    Column supBndBoxColumn = new Column();
    supBndBoxColumn.setModel("SUP_BXI.BND_BOX");
    supBndBoxColumn.setEditable(false);
    Column supClosedColumn = new Column();
    supClosedColumn.setVisible(0);
    supClosedColumn.setModel("SUP_BXI.CLOSED");
    // Of these 23 columns, only SUP_BOX, EXPD_EXT_BOX and EXPD_BND_BOX are written by this class;
    // STK_BOX, EXT_BOX and BND_BOX are shown as loaded.
    this.supDataSet.setColumns(new Column[]{column, supUnitCodeColumn, supUnitNameColumn, supDocTypeColumn, supDocTypeDescColumn, supDocNumColumn, supProdClsIdColumn, supProdClsCodeColumn, supProdNameColumn, supColorIdColumn, supColorCodeColumn, supColorNameColumn, supEgnStrColumn, supSatIdColumn, supSatNumColumn, supUnitQtyColumn, supBoxColumn, supStkBoxColumn, supExpdExtBoxColumn, supExtBoxColumn, supExpdBndBoxColumn, supBndBoxColumn, supClosedColumn});
    // Opened empty so the table can bind to it now; applyLoadedData closes it, adds the spec
    // columns and opens it again.
    this.supDataSet.open();
    this.dmdDataSet = new StorageDataSet();
    Column dmdUnitIdColumn = new Column();
    dmdUnitIdColumn.setVisible(0);
    dmdUnitIdColumn.setModel("DMD_BXI.UNIT_ID");
    Column dmdUnitCodeColumn = new Column();
    dmdUnitCodeColumn.setVisible(0);
    dmdUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column dmdUnitNameColumn = new Column();
    dmdUnitNameColumn.setVisible(0);
    dmdUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column dmdDocTypeColumn = new Column();
    dmdDocTypeColumn.setVisible(0);
    dmdDocTypeColumn.setModel("DMD_BXI.DMD_DOC_TYPE");
    Column dmdDocTypeDescColumn = new Column();
    dmdDocTypeDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DMD_DOC_TYPE"}, "DESCRIPTION", true));
    dmdDocTypeDescColumn.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    dmdDocTypeDescColumn.setEditable(false);
    Column dmdDocNumColumn = new Column();
    dmdDocNumColumn.setModel("DMD_BXI.DMD_DOC_NUM");
    dmdDocNumColumn.setEditable(false);
    Column dmdProdClsIdColumn = new Column();
    dmdProdClsIdColumn.setVisible(0);
    dmdProdClsIdColumn.setModel("DMD_BXI.PROD_CLS_ID");
    Column dmdProdClsCodeColumn = new Column();
    dmdProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    dmdProdClsCodeColumn.setEditable(false);
    Column dmdProdNameColumn = new Column();
    dmdProdNameColumn.setEditable(false);
    dmdProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    dmdProdNameColumn.setEditable(false);
    Column dmdColorIdColumn = new Column();
    dmdColorIdColumn.setModel("DMD_BXI.COLOR_ID");
    dmdColorIdColumn.setVisible(0);
    Column dmdColorCodeColumn = new Column();
    dmdColorCodeColumn.setVisible(0);
    dmdColorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    dmdColorCodeColumn.setModel("COLOR.COLOR_CODE");
    dmdColorCodeColumn.setEditable(false);
    Column dmdColorNameColumn = new Column();
    dmdColorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    dmdColorNameColumn.setModel("COLOR.COLOR_NAME");
    dmdColorNameColumn.setEditable(false);
    Column dmdEgnStrColumn = new Column();
    dmdEgnStrColumn.setVisible(0);
    dmdEgnStrColumn.setModel("DMD_BXI.EGN_STR");
    Column dmdSatIdColumn = new Column();
    dmdSatIdColumn.setVisible(0);
    dmdSatIdColumn.setModel("DMD_BXI.SAT_ID");
    Column dmdSatNumColumn = new Column();
    dmdSatNumColumn.setModel("SAT.SAT_NUM");
    dmdSatNumColumn.setEditable(false);
    Column dmdUnitQtyColumn = new Column();
    dmdUnitQtyColumn.setModel("DMD_BXI.UNIT_QTY");
    dmdUnitQtyColumn.setVisible(0);
    Column dmdBoxColumn = new Column();
    dmdBoxColumn.setModel("DMD_BXI.DMD_BOX");
    dmdBoxColumn.setEditable(false);
    Column dmdStkBoxColumn = new Column();
    dmdStkBoxColumn.setModel("DMD_BXI.STK_BOX");
    Column dmdExpdExtBoxColumn = new Column();
    dmdExpdExtBoxColumn.setModel("DMD_BXI.EXPD_EXT_BOX");
    dmdExpdExtBoxColumn.setEditable(false);
    Column dmdExtBoxColumn = new Column();
    dmdExtBoxColumn.setModel("DMD_BXI.EXT_BOX");
    dmdExtBoxColumn.setEditable(false);
    Column dmdExpdBndBoxColumn = new Column();
    dmdExpdBndBoxColumn.setModel("DMD_BXI.EXPD_BND_BOX");
    dmdExpdBndBoxColumn.setEditable(false);
    Column dmdBndBoxColumn = new Column();
    dmdBndBoxColumn.setModel("DMD_BXI.BND_BOX");
    dmdBndBoxColumn.setEditable(false);
    Column dmdClosedColumn = new Column();
    dmdClosedColumn.setVisible(0);
    dmdClosedColumn.setModel("DMD_BXI.CLOSED");
    // Demand columns mirror the supply ones, 23 in all, with DMD_ names for the document and box
    // columns.
    this.dmdDataSet.setColumns(new Column[]{dmdUnitIdColumn, dmdUnitCodeColumn, dmdUnitNameColumn, dmdDocTypeColumn, dmdDocTypeDescColumn, dmdDocNumColumn, dmdProdClsIdColumn, dmdProdClsCodeColumn, dmdProdNameColumn, dmdColorIdColumn, dmdColorCodeColumn, dmdColorNameColumn, dmdEgnStrColumn, dmdSatIdColumn, dmdSatNumColumn, dmdUnitQtyColumn, dmdBoxColumn, dmdStkBoxColumn, dmdExpdExtBoxColumn, dmdExtBoxColumn, dmdExpdBndBoxColumn, dmdBndBoxColumn, dmdClosedColumn});
    this.dmdDataSet.open();
    this.bindingDataSet = new StorageDataSet();
    // This listener is the only place dirty is set to true, and it is attached before any row is
    // loaded.
    this.bindingDataSet.addDataChangeListener(new SDataSetDataChangeListener());
    Column bndUnitIdColumn = new Column();
    bndUnitIdColumn.setVisible(0);
    bndUnitIdColumn.setModel("SD_BND_BXI.UNIT_ID");
    Column bndUnitCodeColumn = new Column();
    bndUnitCodeColumn.setVisible(0);
    bndUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column bndUnitNameColumn = new Column();
    bndUnitNameColumn.setVisible(0);
    bndUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column bndSupDocTypeColumn = new Column();
    bndSupDocTypeColumn.setVisible(0);
    bndSupDocTypeColumn.setModel("SD_BND_BXI.SUP_DOC_TYPE");
    Column bndSupDocTypeDescColumn = new Column();
    bndSupDocTypeDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUP_DOC_TYPE"}, "DESCRIPTION", true));
    bndSupDocTypeDescColumn.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    bndSupDocTypeDescColumn.setEditable(false);
    Column bndSupDocNumColumn = new Column();
    bndSupDocNumColumn.setModel("SD_BND_BXI.SUP_DOC_NUM");
    bndSupDocNumColumn.setEditable(false);
    Column bndDmdDocTypeColumn = new Column();
    bndDmdDocTypeColumn.setVisible(0);
    bndDmdDocTypeColumn.setModel("SD_BND_BXI.DMD_DOC_TYPE");
    Column bndDmdDocTypeDescColumn = new Column();
    bndDmdDocTypeDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DMD_DOC_TYPE"}, "DESCRIPTION", true));
    bndDmdDocTypeDescColumn.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    bndDmdDocTypeDescColumn.setEditable(false);
    Column bndDmdDocNumColumn = new Column();
    bndDmdDocNumColumn.setModel("SD_BND_BXI.DMD_DOC_NUM");
    bndDmdDocNumColumn.setEditable(false);
    Column bndProdClsIdColumn = new Column();
    bndProdClsIdColumn.setVisible(0);
    bndProdClsIdColumn.setModel("SD_BND_BXI.PROD_CLS_ID");
    Column bndProdClsCodeColumn = new Column();
    bndProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    bndProdClsCodeColumn.setEditable(false);
    Column bndProdNameColumn = new Column();
    bndProdNameColumn.setEditable(false);
    bndProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    bndProdNameColumn.setEditable(false);
    Column bndColorIdColumn = new Column();
    bndColorIdColumn.setModel("SD_BND_BXI.COLOR_ID");
    bndColorIdColumn.setVisible(0);
    Column bndColorCodeColumn = new Column();
    bndColorCodeColumn.setVisible(0);
    bndColorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    bndColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bndColorCodeColumn.setEditable(false);
    Column bndColorNameColumn = new Column();
    bndColorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    bndColorNameColumn.setModel("COLOR.COLOR_NAME");
    bndColorNameColumn.setEditable(false);
    Column bndEgnStrColumn = new Column();
    bndEgnStrColumn.setVisible(0);
    bndEgnStrColumn.setModel("SD_BND_BXI.EGN_STR");
    Column bndSatIdColumn = new Column();
    bndSatIdColumn.setVisible(0);
    bndSatIdColumn.setModel("SD_BND_BXI.SAT_ID");
    Column bndSatNumColumn = new Column();
    bndSatNumColumn.setModel("SAT.SAT_NUM");
    bndSatNumColumn.setEditable(false);
    Column bndUnitQtyColumn = new Column();
    bndUnitQtyColumn.setModel("SD_BND_BXI.UNIT_QTY");
    bndUnitQtyColumn.setVisible(0);
    Column bndBoxColumn = new Column();
    bndBoxColumn.setModel("SD_BND_BXI.BOX");
    // Unlike the other columns this one is defined by name and type instead of a model, as a
    // one-character string holding the BoolStr form of the mode.
    Column bndModeColumn = new Column();
    bndModeColumn.setVisible(0);
    bndModeColumn.setDataType(Variant.STRING);
    bndModeColumn.setPrecision(1);
    bndModeColumn.setColumnName("IS_BINDIND_MODE");
    // 21 columns are declared here; applyLoadedData appends the expanded spec columns after them.
    this.bindingDataSet.setColumns(new Column[]{bndUnitIdColumn, bndUnitCodeColumn, bndUnitNameColumn, bndSupDocTypeColumn, bndSupDocTypeDescColumn, bndSupDocNumColumn, bndDmdDocTypeColumn, bndDmdDocTypeDescColumn, bndDmdDocNumColumn, bndProdClsIdColumn, bndProdClsCodeColumn, bndProdNameColumn, bndColorIdColumn, bndColorCodeColumn, bndColorNameColumn, bndEgnStrColumn, bndSatIdColumn, bndSatNumColumn, bndUnitQtyColumn, bndBoxColumn, bndModeColumn});
    this.bindingDataSet.open();
    // Template columns for tdDataSet: spec group, edition and its description, spec id, code,
    // number and name, and QTY; its pick lists read specDataSet and editionDataSet.
    this.expandDataSet = new StorageDataSet();
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    Column editionColumn = new Column();
    editionColumn.setModel("PROD_CLS.EDITION");
    editionColumn.setVisible(0);
    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setPickList(new PickListDescriptor(this.editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");
    Column specCodeColumn = new Column();
    specCodeColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setWidth(6);
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");
    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");
    Column specNameColumn = new Column();
    specNameColumn.setEditable(false);
    specNameColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");
    specNameColumn.setEditable(false);
    Column qtyColumn = new Column();
    qtyColumn.setModel("EGN_TBL_DTL.QTY");
    qtyColumn.setEditable(false);

    this.expandDataSet.setColumns(new Column[]{specGrpIdColumn, editionColumn, editionDescColumn, specIdColumn, specCodeColumn, specNumColumn, qtyColumn, specNameColumn});
    this.expandDataSet.open();
    this.getContentPane().setLayout(new BorderLayout());
    // The value 0 is DO_NOTHING_ON_CLOSE; closing is handled by the internal frame listener.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    this.setTitle(
        MessageFormat.format(
            DataModel.getDefault().getCaption("BALANCE_OUT_OF"),
            DataModel.getDefault().getCaption("SD_BXI")));
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, "North");
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Clearing the text after setAction drops the caption, so the button shows only the icon and
    // the action's ShortDescription serves as its tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText("");
    this.toolBar.add(this.refreshButton);
    this.toolBar.addSeparator();
    this.saveButton = new JButton();
    this.saveButton.setAction(this.saveAction);
    this.saveButton.setText("");
    this.toolBar.add(this.saveButton);
    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.cancelButton.setText("");
    this.toolBar.add(this.cancelButton);
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.centerPanel, "Center");
    this.northPanel = new JPanel();
    this.northPanel.setLayout(new BorderLayout());
    this.centerPanel.add(this.northPanel, "North");
    this.optionPanel = new JPanel();
    GridBagLayout optionLayout = new GridBagLayout();
    // Rows 1 and 3 and columns 0 and 2 get a 5-pixel minimum: the radios sit in rows 0 and 2 of
    // column 1 with a 5-pixel gap between them, and the outer columns act as side margins.
    int[] rowHeights = new int[4];
    rowHeights[1] = 5;
    rowHeights[3] = 5;
    optionLayout.rowHeights = rowHeights;
    int[] columnWidths = new int[3];
    columnWidths[0] = 5;
    columnWidths[2] = 5;
    optionLayout.columnWidths = columnWidths;
    this.optionPanel.setLayout(optionLayout);
    // In TitledBorder, 0 and 0 are the default justification and position, and the null border,
    // font and color fall back to the look and feel.
    this.optionPanel.setBorder(
        new TitledBorder(
            null,
            DataModel.getDefault().getCaption("OPTION"),
            0,
            0,
            null,
            null));
    this.northPanel.add(this.optionPanel, "West");
    // The group keeps at most one of the two radios selected, so the mode branches in the actions
    // see one mode at a time.
    ButtonGroup radioGroup = new ButtonGroup();
    this.bindingModeRadio = new JRadioButton();
    this.bindingModeRadio.addItemListener(new BindingModeRadioItemListener());
    this.optionPanel.add(
        this.bindingModeRadio,
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            1.0D,
            0.0D,
            GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    radioGroup.add(this.bindingModeRadio);
    this.bindingModeRadio.setText(DataModel.getDefault().getCaption("BINDING_MATCH"));
    // Selecting here fires BindingModeRadioItemListener, added above; it empties the three data
    // sets and runs updateButtonStates, so the frame starts with every action except Close and
    // Refresh disabled. This relies on the data sets and actions already existing.
    this.bindingModeRadio.setSelected(true);
    this.cooperatingRadio = new JRadioButton();
    this.cooperatingRadio.addItemListener(new CooperatingRadioItemListener());
    this.optionPanel.add(
        this.cooperatingRadio,
        new GridBagConstraints(
            1,
            2,
            1,
            1,
            1.0D,
            0.0D,
            GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    radioGroup.add(this.cooperatingRadio);
    this.cooperatingRadio.setText(DataModel.getDefault().getCaption("EXTERNAL_MATCH"));
    this.modePanel = new JPanel();
    this.modePanel.setLayout(new BorderLayout());
    // Nothing is added to modePanel here; with weighty 1 it takes the option panel's spare height
    // below the radios.
    this.optionPanel.add(
        this.modePanel,
        new GridBagConstraints(
            1,
            3,
            1,
            1,
            1.0D,
            1.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    this.filterPanel = new JPanel();
    this.northPanel.add(this.filterPanel, "Center");
    GridBagLayout filterLayout = new GridBagLayout();
    this.filterPanel.setLayout(filterLayout);
    // Demand and supply filters share row 0 side by side; the product filter spans both columns in
    // row 1 and takes the spare height.
    this.dmdFilterPanel = new DataSetFilterPanel();
    this.dmdFilterPanel.setName("dmdFilterPanel");
    this.dmdFilterPanel.setBorder(
        new TitledBorder(
            null,
            MessageFormat.format(
                DataModel.getDefault().getCaption("FILTER_CONDITIONS_OF"),
                DataModel.getDefault().getCaption("DMD")),
                0,
                0,
                null,
                null));
    this.filterPanel.add(
        this.dmdFilterPanel,
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            1.0D,
            0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    this.supFilterPanel = new DataSetFilterPanel();
    this.supFilterPanel.setName("supFilterPanel");
    this.supFilterPanel.setBorder(
        new TitledBorder(
            null,
            MessageFormat.format(
                DataModel.getDefault().getCaption("FILTER_CONDITIONS_OF"),
                DataModel.getDefault().getCaption("SUP")),
                0,
                0,
                null,
                null));
    this.filterPanel.add(
        this.supFilterPanel,
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            1.0D,
            0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    this.prodFilterPanel = new DataSetFilterPanel();
    this.prodFilterPanel.setName("prodFilterPanel");
    this.prodFilterPanel.setBorder(
        new TitledBorder(
            null,
            MessageFormat.format(
                DataModel.getDefault().getCaption("FILTER_CONDITIONS_OF"),
                DataModel.getDefault().getCaption("PRODUCT")),
                0,
                0,
                null,
                null));
    this.filterPanel.add(
        this.prodFilterPanel,
        new GridBagConstraints(
            0,
            1,
            2,
            1,
            1.0D,
            1.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
    this.tabPanel = new JPanel();
    this.tabPanel.setLayout(new BorderLayout());
    this.centerPanel.add(this.tabPanel, "Center");
    this.tabbedPane = new JTabbedPane();
    this.tabPanel.add(this.tabbedPane, "Center");
    this.supPanel = new JPanel();
    this.supPanel.setLayout(new BorderLayout());
    // Supply and demand share one tabbed pane, so one list is visible at a time, while the binding
    // result panel in the tab panel's south stays visible under both.
    this.tabbedPane.addTab(
        DataModel.getDefault().getCaption("SUP"),
        null,
        this.supPanel,
        null);
    this.supToolBar =
        new JToolBar(
            MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SUP")));
    this.supPanel.add(this.supToolBar, "North");
    this.supMatchButton = new JButton();
    this.supMatchButton.setAction(this.supMatchAction);
    this.supMatchButton.setText("");
    this.supToolBar.add(this.supMatchButton);
    this.supMatchAllButton = new JButton();
    this.supMatchAllButton.setAction(this.supMatchAllAction);
    this.supMatchAllButton.setText("");
    this.supToolBar.add(this.supMatchAllButton);
    this.supBindButton = new JButton();
    this.supBindButton.setAction(this.supBindAction);
    this.supBindButton.setText("");
    this.supToolBar.add(this.supBindButton);
    this.supScrollPane = new TableScrollPane();
    this.supPanel.add(this.supScrollPane);
    this.supTable = new JdbTable();
    this.supTable.setName("supTable");
    this.supTable.setDataSet(this.supDataSet);
    this.supScrollPane.setViewportView(this.supTable);
    // Sized in row heights: with a row height of 16 the pane prefers 640 by 128 pixels, which pack
    // then uses.
    this.supScrollPane.setPreferredSize(
        new Dimension(
            this.supTable.getRowHeight() * 40,
            this.supTable.getRowHeight() * 8));
    this.dmdPanel = new JPanel();
    this.dmdPanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab(
        DataModel.getDefault().getCaption("DMD"),
        null,
        this.dmdPanel,
        null);
    this.dmdToolBar =
        new JToolBar(
            MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("DMD")));
    this.dmdPanel.add(this.dmdToolBar, "North");
    this.dmdMatchButton = new JButton();
    this.dmdMatchButton.setAction(this.dmdMatchAction);
    this.dmdMatchButton.setText("");
    this.dmdToolBar.add(this.dmdMatchButton);
    this.dmdMatchAllButton = new JButton();
    this.dmdMatchAllButton.setAction(this.dmdMatchAllAction);
    this.dmdMatchAllButton.setText("");
    this.dmdToolBar.add(this.dmdMatchAllButton);
    this.dmdBindButton = new JButton();
    this.dmdBindButton.setAction(this.dmdBindAction);
    this.dmdBindButton.setText("");
    this.dmdToolBar.add(this.dmdBindButton);
    this.dmdScrollPane = new TableScrollPane();
    this.dmdPanel.add(this.dmdScrollPane);
    this.dmdTable = new JdbTable();
    this.dmdTable.setName("dmdTable");
    this.dmdTable.setDataSet(this.dmdDataSet);
    this.dmdScrollPane.setViewportView(this.dmdTable);
    this.dmdScrollPane.setPreferredSize(
        new Dimension(
            this.dmdTable.getRowHeight() * 40,
            this.dmdTable.getRowHeight() * 8));
    this.resultPanel = new JPanel();
    this.tabPanel.add(this.resultPanel, "South");
    this.resultPanel.setBorder(
        new TitledBorder(
            null,
            DataModel.getDefault().getCaption("RESULT"),
            0,
            0,
            null,
            null));
    this.resultPanel.setLayout(new BorderLayout());
    this.bindingToolBar =
        new JToolBar(
            MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("BINDING")));
    this.resultPanel.add(this.bindingToolBar, "North");
    this.bindingDeleteButton = new JButton();
    this.bindingDeleteButton.setAction(this.bindingDeleteAction);
    this.bindingDeleteButton.setText("");
    this.bindingToolBar.add(this.bindingDeleteButton);
    this.bindingClearButton = new JButton();
    this.bindingClearButton.setAction(this.bindingClearAction);
    this.bindingClearButton.setText("");
    this.bindingToolBar.add(this.bindingClearButton);
    this.bindingScrollPane = new TableScrollPane();
    this.resultPanel.add(this.bindingScrollPane);
    this.bindingTable = new JdbTable();
    this.bindingTable.setName("bindingTable");
    this.bindingTable.setDataSet(this.bindingDataSet);
    this.bindingScrollPane.setViewportView(this.bindingTable);
    this.bindingScrollPane.setPreferredSize(
        new Dimension(
            this.bindingTable.getRowHeight() * 40,
            this.bindingTable.getRowHeight() * 8));
    this.bottomPanel = new JPanel();
    this.bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.bottomPanel, "South");
    // tdDataSet is linked to expandDataSet here, but it is configured, and its columns copied,
    // only once lookups arrive in applyLoadedData.
    this.tdDataSet = new TdDataSet();
    this.tdDataSet.setDataSet(this.expandDataSet);
    // Three separate listener instances, one per data set; they share no state.
    this.supDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    this.dmdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    this.bindingDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
  }

  /**
   * Rebuilds supConditions as one AND of the supply filter, the product filter, CLOSED equal to F
   * and a nonzero test on the current mode's expected column.
   */
  private void buildSupConditions() {
    this.supConditions.clear();
    this.supConditions.setRoot(new ConditionJointNode("AND"));
    // The supply and product filters are combined under one AND with the fixed conditions.
    ConditionTree core = this.supFilterPanel.buildFilterTree();
    if (!core.isEmpty()) {
      this.supConditions.addChildFirst(
          this.supConditions.getRoot(),
          core,
          core.getRoot());
    }

    // addChildFirst puts the product tree ahead of the supply tree added above, so the root's
    // children are product, supply, then the fixed leaves; an empty tree is left out.
    core = this.prodFilterPanel.buildFilterTree();
    if (!core.isEmpty()) {
      this.supConditions.addChildFirst(
          this.supConditions.getRoot(),
          core,
          core.getRoot());
    }

    // Both lists exclude closed rows and rows with nothing outstanding in the current mode's
    // column.
    ConditionLeafNode closedLeaf = new ConditionLeafNode("CLOSED", 22, "=");
    // The CLOSED leaf is added in every case, and at most one mode leaf follows it, chosen by
    // whichever radio is selected.
    closedLeaf.setString("F");
    this.supConditions.addChildLast(this.supConditions.getRoot(), closedLeaf);
    if (this.bindingModeRadio.isSelected()) {
      ConditionLeafNode expBndLeaf = new ConditionLeafNode("EXPD_BND_BOX", 1, "!=");
      expBndLeaf.setNumber(BigDecimal.ZERO);
      this.supConditions.addChildLast(
          this.supConditions.getRoot(),
          expBndLeaf);
    } else if (this.cooperatingRadio.isSelected()) {
      ConditionLeafNode expExtLeaf = new ConditionLeafNode("EXPD_EXT_BOX", 1, "!=");
      expExtLeaf.setNumber(BigDecimal.ZERO);
      this.supConditions.addChildLast(
          this.supConditions.getRoot(),
          expExtLeaf);
    }
  }

  /**
   * Same shape as buildSupConditions with the demand panel; prodFilterPanel builds its tree a
   * second time here, so both lists get the same product filter.
   */
  private void buildDmdConditions() {
    this.dmdConditions.clear();
    this.dmdConditions.setRoot(new ConditionJointNode("AND"));
    // The demand and product filters are combined under one AND with the fixed conditions.
    ConditionTree core = this.dmdFilterPanel.buildFilterTree();
    if (!core.isEmpty()) {
      this.dmdConditions.addChildFirst(
          this.dmdConditions.getRoot(),
          core,
          core.getRoot());
    }

    core = this.prodFilterPanel.buildFilterTree();
    if (!core.isEmpty()) {
      this.dmdConditions.addChildFirst(
          this.dmdConditions.getRoot(),
          core,
          core.getRoot());
    }

    ConditionLeafNode closedLeaf = new ConditionLeafNode("CLOSED", 22, "=");
    closedLeaf.setString("F");
    this.dmdConditions.addChildLast(this.dmdConditions.getRoot(), closedLeaf);
    if (this.bindingModeRadio.isSelected()) {
      ConditionLeafNode expBndLeaf = new ConditionLeafNode("EXPD_BND_BOX", 1, "!=");
      expBndLeaf.setNumber(BigDecimal.ZERO);
      this.dmdConditions.addChildLast(
          this.dmdConditions.getRoot(),
          expBndLeaf);
    } else if (this.cooperatingRadio.isSelected()) {
      ConditionLeafNode expExtLeaf = new ConditionLeafNode("EXPD_EXT_BOX", 1, "!=");
      expExtLeaf.setNumber(BigDecimal.ZERO);
      this.dmdConditions.addChildLast(
          this.dmdConditions.getRoot(),
          expExtLeaf);
    }
  }

  /**
   * Called inside the open worker after fetchLookups; its verdict is left in permitted for the
   * hook to act on.
   */
  private void
      checkPermission()
      throws Exception {
    VariantHolder errorMessage = new VariantHolder();
    // The result is only read after loading, in the open hook.
    this.permitted =
      SysUserPaHelper.validate(
          null,
          "SD_MATCH_BXI",
          Global.UNKNOWN_ID,
          errorMessage);
  }
}
