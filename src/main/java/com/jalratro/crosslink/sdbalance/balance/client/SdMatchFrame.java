/*
 * Builds a supply-and-demand matching window where the user loads open supply and demand rows from
 * the server, pairs them into binding lines, and saves those lines back. Three client datasets
 * hold the state: supSet and dmdSet carry each row's open quantities, and bindingSet collects the
 * lines produced by recordBinding. The match and bind actions move the dataset cursors, call
 * recordBinding to subtract the bound amount from both sides, and append a line; deleting a line
 * adds the amount back. Every remote call goes through the single wireWorker: a worker object does
 * the call, then a hook updates the datasets. The two radio buttons select which open column
 * (EXPD_BND_QTY or EXPD_EXT_QTY) drives matching, filtering and saving.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sdbalance.balance.intf.Demand;
import com.jalratro.crosslink.sdbalance.balance.intf.SdBinding;
import com.jalratro.crosslink.sdbalance.balance.intf.SdCooperating;
import com.jalratro.crosslink.sdbalance.balance.intf.Supply;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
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
 * The supply and demand matching frame.
 */
public class SdMatchFrame extends FunctionFrame {

  /**
   * The actions are created as field initializers, so they exist before the constructor's
   * buildComponents attaches them to buttons. Enabling or disabling an action in
   * updateActionStates also enables or disables every button that uses it.
   */
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SupBindAction supBindAction = new SupBindAction();
  private SupMatchAllAction supMatchAllAction = new SupMatchAllAction();
  private SupMatchAction supMatchAction = new SupMatchAction();
  private DmdBindAction dmdBindAction = new DmdBindAction();
  private DmdMatchAllAction dmdMatchAllAction = new DmdMatchAllAction();
  private DmdMatchAction dmdMatchAction = new DmdMatchAction();
  private BindingDeleteAction bindingDeleteAction = new BindingDeleteAction();
  private BindingClearAction bindingClearAction = new BindingClearAction();

  /**
   * Close routes through doDefaultCloseAction. Because the default close operation is
   * DO_NOTHING_ON_CLOSE, the actual work happens in the frame listener's internalFrameClosing
   * handler.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are loaded from the classpath only at run time. In a design-time environment the
      // action keeps just its caption and tooltip.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent arg0) {
      doDefaultCloseAction();
    }
  }

  /**
   * Empties the result list in one step. It does this through the delete logic rather than
   * bindingSet.empty(), so supply and demand quantities are restored line by line.
   */
  private class BindingClearAction extends AbstractAction {
    BindingClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Selects every line and reuses the delete action, so clearing restores quantities exactly as
     * single deletes do.
     */
    public void actionPerformed(ActionEvent e) {
      bindingTable.selectAll();
      // The delete action reads nothing from the event, so this synthetic event only has to be
      // well formed. After it returns, the deletes have emptied bindingSet, and updateActionStates
      // has disabled delete, clear, save and cancel.
      bindingDeleteAction.actionPerformed(new ActionEvent(bindingDeleteAction,
          0, (String)bindingDeleteAction
          .getValue(Action.ACTION_COMMAND_KEY)));
    }
  }

  /**
   * Each binding line carries the QTY it took from one supply row and one demand row. Removing the
   * line hands that QTY back to the same two rows, in the open column that matches the mode stored
   * on the line.
   */
  private class BindingDeleteAction extends AbstractAction {
    BindingDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Reverses recordBinding for each selected line by adding its QTY back to the supply and
     * demand rows it came from, then removes the line.
     */
    public void actionPerformed(ActionEvent e) {
      String isBindingMode;

      if (bindingSet.rowCount() < 0) {
        return;
      }

      // The selected table indexes are used directly as bindingSet row positions, because the
      // table is bound to that dataset.
      int[] rows = bindingTable.getSelectedRows();

      if (rows.length == 0) {
        return;
      }

      // Table row indexes shift as rows are deleted, so the stable internal row ids are collected
      // first and revisited afterwards.
      long[] ids = new long[rows.length];

      for (int i = 0; i < rows.length; i++) {
        bindingSet.goToRow(rows[i]);
        ids[i] = bindingSet.getInternalRow();
      }

      for (long i : ids) {
        bindingSet.goToInternalRow(i);
        // The flag is read before any locate or delete, while the cursor is still on this binding
        // line.
        isBindingMode = bindingSet.getString("IS_BINDIND_MODE");

        // A supply row is identified by the four values unit, document type, document number and
        // product. With Locate.FIRST, if several loaded rows share that key, only the first one
        // gets the quantity back. A successful locate also moves supSet's cursor to that row, and
        // the setBigDecimal calls below write to it.
        DataRow supRow = new DataRow(supSet, new String[] { "UNIT_ID", "SUP_DOC_TYPE",
            "SUP_DOC_NUM", "PROD_ID" });
        supRow.setBigDecimal("UNIT_ID", bindingSet.getBigDecimal("UNIT_ID"));
        supRow.setString("SUP_DOC_TYPE", bindingSet.getString("SUP_DOC_TYPE"));
        supRow.setString("SUP_DOC_NUM", bindingSet.getString("SUP_DOC_NUM"));
        supRow.setBigDecimal("PROD_ID", bindingSet.getBigDecimal("PROD_ID"));
        // If the supply row is no longer loaded, nothing is restored on that side, but the binding
        // line is still deleted.
        if (supSet.locate(supRow, Locate.FIRST)) {

          // The stored flag, not the current radio state, decides which open column gets the
          // quantity back.
          if (BoolStr.getBoolean(isBindingMode)) {
            // Worked example: supply left at SUP_QTY 18 and EXPD_BND_QTY 18 after a 12-unit bind.
            // Deleting that line brings both back to 30. For a negative line of -3, adding it
            // moves the values back down by 3.
            supSet.setBigDecimal("SUP_QTY",
                supSet.getBigDecimal("SUP_QTY").add(bindingSet.getBigDecimal("QTY")));
            supSet
                .setBigDecimal(
                    "EXPD_BND_QTY",
                    supSet.getBigDecimal("EXPD_BND_QTY").add(bindingSet.getBigDecimal("QTY")));
          } else {
            supSet.setBigDecimal("SUP_QTY",
                supSet.getBigDecimal("SUP_QTY").add(bindingSet.getBigDecimal("QTY")));
            supSet.setBigDecimal("EXPD_EXT_QTY",
                supSet.getBigDecimal("EXPD_EXT_QTY").add(bindingSet.getBigDecimal("QTY")));
          }
        }

        // The demand row is found with the demand document columns of the line, but with the
        // line's UNIT_ID and PROD_ID. recordBinding copied both from the supply row, so the lookup
        // finds a demand row only if it has the same unit and product.
        DataRow dmdRow = new DataRow(dmdSet, new String[] { "UNIT_ID", "DMD_DOC_TYPE",
            "DMD_DOC_NUM", "PROD_ID" });
        dmdRow.setBigDecimal("UNIT_ID", bindingSet.getBigDecimal("UNIT_ID"));
        dmdRow.setString("DMD_DOC_TYPE", bindingSet.getString("DMD_DOC_TYPE"));
        dmdRow.setString("DMD_DOC_NUM", bindingSet.getString("DMD_DOC_NUM"));
        dmdRow.setBigDecimal("PROD_ID", bindingSet.getBigDecimal("PROD_ID"));
        if (dmdSet.locate(dmdRow, Locate.FIRST)) {
          if (BoolStr.getBoolean(isBindingMode)) {
            dmdSet.setBigDecimal("DMD_QTY",
                dmdSet.getBigDecimal("DMD_QTY").add(bindingSet.getBigDecimal("QTY")));
            dmdSet
                .setBigDecimal(
                    "EXPD_BND_QTY",
                    dmdSet.getBigDecimal("EXPD_BND_QTY").add(bindingSet.getBigDecimal("QTY")));
          } else {
            dmdSet.setBigDecimal("DMD_QTY",
                dmdSet.getBigDecimal("DMD_QTY").add(bindingSet.getBigDecimal("QTY")));
            dmdSet.setBigDecimal("EXPD_EXT_QTY",
                dmdSet.getBigDecimal("EXPD_EXT_QTY").add(bindingSet.getBigDecimal("QTY")));
          }
        }

        // Deleting the row fires the data change listener. That sets dirty and re-evaluates the
        // actions, so removing the last line disables delete and clear.
        bindingSet.deleteRow();

      }
    }
  }

  /**
   * Flag indicate the first open.
   */
  private boolean firstOpen = true;

  /**
   * Worker running the remote calls in the background.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private JPanel optionPanel;
  private JPanel northPanel;
  private JPanel contentPanel;
  private JPanel supPanel;
  private TableScrollPane supScrollPane;
  private JdbTable supTable;
  private JTabbedPane tabbedPane;
  /**
   * Lookup set of document type codes. The supply, demand and binding pick-list columns all share
   * it, and it stays empty until loadLookupData fills it on the first open.
   */
  private StorageDataSet docTypeSet;
  private JRadioButton bindingModeRadio;
  private JRadioButton cooperatingRadio;
  private JPanel optionSpacerPanel;
  private JToolBar supToolBar;
  private JButton supMatchButton;
  private JButton supBindButton;
  private JButton dmdMatchButton;
  private JPanel dmdPanel;
  private JToolBar dmdToolBar;
  private JButton dmdBindButton;
  private TableScrollPane dmdScrollPane;
  private JdbTable dmdTable;
  private JPanel resultPanel;
  private JToolBar bindingToolBar;
  private JButton bindingDeleteButton;
  private JButton bindingClearButton;
  private TableScrollPane bindingScrollPane;
  private JdbTable bindingTable;
  private JButton dmdMatchAllButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JPanel filterHolderPanel;
  private DataSetFilterPanel dmdFilterPanel;
  private DataSetFilterPanel supFilterPanel;
  private DataSetFilterPanel prodFilterPanel;
  /**
   * Result lines waiting to be saved. Its data change listener maintains the dirty flag that save
   * and cancel depend on.
   */
  private StorageDataSet bindingSet;
  /**
   * Loaded supply rows. Matching lowers their SUP_QTY and their open quantity in place, so the
   * dataset holds unsaved changes until a save merges them or a cancel resets them.
   */
  private StorageDataSet supSet;
  private JToolBar mainToolBar;
  private StorageDataSet editionSet;
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  /**
   * Loaded demand rows. Matching changes them in place the same way it changes supSet, and save
   * merges them and cancel resets them together with supSet.
   */
  private StorageDataSet dmdSet;
  private JPanel centerPanel;
  private JButton refreshButton;
  private JPanel bottomPanel;
  private JButton closeButton;
  private AbstractButton supMatchAllButton;

  /**
   * Initialize the frame.
   */
  public SdMatchFrame() {
    // The pack call at the end of the constructor resizes the frame to the layout's preferred
    // size, so only the origin of these bounds stays in effect.
    this.setBounds(0, 0, 800, 600);

    try {
      // Every dataset, panel and table is created here. The loadConfig calls below dereference the
      // filter panels this method creates.
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Filter configurations are keyed by class path plus panel name, so renaming a panel loses its
    // saved settings.
    supFilterPanel.loadConfig(
        supSet,
        this.getClass().getName().replace('.', '/') + "#"
            + supFilterPanel.getName());
    // For example, the demand panel's key is the class name with dots turned into slashes,
    // followed by "#dmdFilterPanel".
    dmdFilterPanel.loadConfig(
        dmdSet,
        this.getClass().getName().replace('.', '/') + "#"
            + dmdFilterPanel.getName());
    // The product filter panel is configured against bindingSet's columns, yet the tree it builds
    // is added to both the supply and the demand conditions during refresh.
    prodFilterPanel.loadConfig(
        bindingSet,
        this.getClass().getName().replace('.', '/') + "#"
            + prodFilterPanel.getName());

    // Uses the preferred sizes set on the scroll panes (40 by 8 table row heights each) to size
    // the frame.
    this.pack();
  }

  /**
   * Fetch lookup datas from server.
   *
   * @return Lookup data.
   */
  private Object fetchLookupData() throws Exception {
    // The array positions form a contract with loadLookupData: 0 color, 1 spec, 2 document type
    // codes, 3 edition codes. Reordering one side without the other loads the wrong set into a
    // lookup dataset.
    RecordSet[] lookupData = new RecordSet[4];

    lookupData[0] = ColorHelper.getRecordSet();
    lookupData[1] = SpecHelper.getRecordSet();
    // The same helper serves both code lists and is called once with each category name.
    lookupData[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
    lookupData[3] = SysCodeHelper.getRecordSet("EDITION");

    return lookupData;
  }

  /**
   * Load look up data.
   *
   * @param lookupData
   *          Lookup data.
   */
  private void loadLookupData(Object lookupData) {
    // The value is what the first-open worker returned. A cast failure or a load error is caught
    // by that hook's try block and reported in a dialog.
    RecordSet[] recordSets = (RecordSet[]) lookupData;

    // Filling the four lookup sets lets the pick-list columns of all three datasets show
    // descriptions for the codes and ids their rows hold.
    DataSetHelper.loadFromRecordSet(colorSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(specSet, recordSets[1]);
    DataSetHelper.loadFromRecordSet(docTypeSet, ((RecordSet[]) lookupData)[2]);
    DataSetHelper.loadFromRecordSet(editionSet, recordSets[3]);
  }

  /**
   * The method reset the state of the action and the command tool buttons to
   * the correct values.
   */
  private void updateActionStates() {
    // Matching and binding need both a supply and a demand row to be loaded.
    if (dmdSet.getRowCount() > 0 && supSet.getRowCount() > 0) {
      // Every match and bind action needs cursors on both datasets, so all six share this one
      // condition.
      supMatchAction.setEnabled(true);
      supMatchAllAction.setEnabled(true);
      supBindAction.setEnabled(true);
      dmdMatchAction.setEnabled(true);
      dmdMatchAllAction.setEnabled(true);
      dmdBindAction.setEnabled(true);
    } else {
      supMatchAction.setEnabled(false);
      supMatchAllAction.setEnabled(false);
      supBindAction.setEnabled(false);
      dmdMatchAction.setEnabled(false);
      dmdMatchAllAction.setEnabled(false);
      dmdBindAction.setEnabled(false);
    }

    // Delete and clear depend only on whether lines exist, not on the dirty flag.
    if (bindingSet.getRowCount() > 0) {
      bindingDeleteAction.setEnabled(true);
      bindingClearAction.setEnabled(true);
      // Save and cancel follow the dirty flag, and only while binding lines exist.
      saveAction.setEnabled(dirty);
      // Cancel mirrors save, so the two are always enabled or disabled together.
      cancelAction.setEnabled(saveAction.isEnabled());
    } else {
      bindingDeleteAction.setEnabled(false);
      bindingClearAction.setEnabled(false);
      saveAction.setEnabled(false);
      cancelAction.setEnabled(false);
    }
  }

  /**
   * If there are any records changes in the result dataset.
   */
  private boolean dirty = false;

  /**
   * The class listen to the data change in the binding dataset.
   */
  private class SDataSetDataChangeListener extends DataChangeAdapter {
    /**
     * Called for inserts, deletes and edits in bindingSet. This includes the changes made by
     * recordBinding and by the delete action.
     */
    public void dataChanged(DataChangeEvent e) {
      // Once dirty, further events with this id are ignored to avoid needless refreshes; any other
      // change still re-evaluates the actions.
      if (dirty && e.getID() == 3) {
        return;
      }

      // The flag is cleared only by a successful save, by cancel, and by a mode switch.
      dirty = true;
      updateActionStates();
    }
  }

  /**
   * Build components.
   */
  private void buildComponents() throws Exception {
    // --------------supply
    supSet = new StorageDataSet();
    // The column variables are configured one by one below. The supSet.setColumns call then
    // attaches them, and the order of that array is the order in which the table shows the
    // columns.
    Column sup_UNIT_ID = new Column();
    Column sup_UNIT_CODE = new Column();
    Column sup_UNIT_NAME = new Column();
    Column sup_SUP_DOC_TYPE = new Column();
    Column sup_SUP_DOC_TYPE_DESC = new Column();
    Column sup_SUP_DOC_NUM = new Column();
    Column sup_PROD_ID = new Column();
    Column sup_PROD_CODE = new Column();
    Column sup_PROD_NAME = new Column();
    Column sup_SPEC_GRP_ID = new Column();
    Column sup_COLOR_ID = new Column();
    Column sup_COLOR_CODE = new Column();
    Column sup_COLOR_NAME = new Column();
    Column sup_SPEC_ID = new Column();
    Column sup_SPEC_CODE = new Column();
    Column sup_SPEC_NUM = new Column();
    Column sup_SPEC_NAME = new Column();
    Column sup_EDITION = new Column();
    Column sup_EDITION_DESC = new Column();
    Column sup_SUP_QTY = new Column();
    Column sup_STK_QTY = new Column();
    Column sup_EXPD_EXT_QTY = new Column();
    Column sup_EXT_QTY = new Column();
    Column sup_EXPD_BND_QTY = new Column();
    Column sup_BND_QTY = new Column();
    Column sup_CLOSED = new Column();

    // The lookup sets are created before any column, because the pick-list descriptors built next
    // refer to them. The same instances are reused by the demand and binding columns.
    docTypeSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();

    // Hidden id and code columns still hold their values. The match, bind and delete code reads
    // UNIT_ID, SUP_DOC_TYPE and PROD_ID from them.
    sup_UNIT_ID.setVisible(0);
    sup_UNIT_ID.setModel("SUP.UNIT_ID");
    sup_UNIT_CODE.setVisible(0);
    sup_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
    sup_UNIT_NAME.setVisible(0);
    sup_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
    sup_SUP_DOC_TYPE.setVisible(0);
    sup_SUP_DOC_TYPE.setModel("SUP.SUP_DOC_TYPE");
    // Each pick list fills the description column by matching this row's SUP_DOC_TYPE against the
    // lookup set's CODE and displaying its DESCRIPTION. The same pattern is repeated for color,
    // spec and edition below.
    sup_SUP_DOC_TYPE_DESC.setPickList(new PickListDescriptor(docTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUP_DOC_TYPE" }, "DESCRIPTION", true));
    sup_SUP_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    sup_SUP_DOC_TYPE_DESC.setEditable(false);
    sup_SUP_DOC_NUM.setModel("SUP.SUP_DOC_NUM");
    sup_SUP_DOC_NUM.setEditable(false);
    sup_PROD_ID.setVisible(0);
    sup_PROD_ID.setModel("SUP.PROD_ID");
    sup_PROD_CODE.setModel("PRODUCT.PROD_CODE");
    sup_PROD_CODE.setEditable(false);
    sup_PROD_NAME.setEditable(false);
    sup_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
    sup_SPEC_GRP_ID.setVisible(0);
    sup_SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
    sup_COLOR_ID.setVisible(0);
    sup_COLOR_ID.setModel("PRODUCT.COLOR_ID");
    sup_COLOR_CODE.setVisible(0);
    // The color code stays hidden while the color name is shown. Both look up COLOR_ID in
    // colorSet.
    sup_COLOR_CODE.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    sup_COLOR_CODE.setModel("COLOR.COLOR_CODE");
    sup_COLOR_NAME.setEditable(false);
    sup_COLOR_NAME.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    sup_COLOR_NAME.setModel("COLOR.COLOR_NAME");
    sup_SPEC_ID.setVisible(0);
    sup_SPEC_ID.setModel("PRODUCT.SPEC_ID");
    // In the supply dataset, SPEC_ID is the one column given an explicit scale.
    sup_SPEC_ID.setScale(0);
    sup_SPEC_CODE.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    sup_SPEC_CODE.setVisible(0);
    sup_SPEC_CODE.setWidth(6);
    sup_SPEC_CODE.setModel("SPEC.SPEC_CODE");
    sup_SPEC_NUM.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    sup_SPEC_NUM.setVisible(0);
    sup_SPEC_NUM.setWidth(6);
    sup_SPEC_NUM.setModel("SPEC.SPEC_NUM");
    sup_SPEC_NAME.setEditable(false);
    sup_SPEC_NAME.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    sup_SPEC_NAME.setModel("SPEC.SPEC_NAME");

    sup_EDITION.setModel("PRODUCT.EDITION");
    sup_EDITION.setVisible(0);
    sup_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
    sup_EDITION_DESC.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    // Quantity columns are read-only in the table. They change only through recordBinding and the
    // binding delete action, which keeps the open quantities and the binding lines consistent.
    sup_SUP_QTY.setModel("SUP.SUP_QTY");
    sup_SUP_QTY.setEditable(false);
    sup_STK_QTY.setModel("SUP.STK_QTY");
    sup_STK_QTY.setEditable(false);
    sup_EXPD_EXT_QTY.setModel("SUP.EXPD_EXT_QTY");
    sup_EXPD_EXT_QTY.setEditable(false);
    sup_EXT_QTY.setModel("SUP.EXT_QTY");
    sup_EXT_QTY.setEditable(false);
    sup_EXPD_BND_QTY.setModel("SUP.EXPD_BND_QTY");
    sup_EXPD_BND_QTY.setEditable(false);
    sup_BND_QTY.setModel("SUP.BND_QTY");
    sup_BND_QTY.setEditable(false);
    sup_CLOSED.setEditable(false);
    sup_CLOSED.setVisible(0);
    sup_CLOSED.setModel("SUP.CLOSED");

    // The column array must list every configured column. A column left out of it would not exist
    // in the dataset, and getBigDecimal calls by name would fail.
    supSet.setColumns(new Column[] { sup_UNIT_ID, sup_UNIT_CODE, sup_UNIT_NAME,
        sup_SUP_DOC_TYPE, sup_SUP_DOC_TYPE_DESC, sup_SUP_DOC_NUM, sup_PROD_ID,
        sup_PROD_CODE, sup_PROD_NAME, sup_SPEC_GRP_ID, sup_COLOR_ID,
        sup_COLOR_CODE, sup_COLOR_NAME, sup_SPEC_ID, sup_SPEC_CODE,
        sup_SPEC_NUM, sup_SPEC_NAME, sup_EDITION, sup_EDITION_DESC,
        sup_SUP_QTY, sup_STK_QTY, sup_EXPD_EXT_QTY, sup_EXT_QTY,
        sup_EXPD_BND_QTY, sup_BND_QTY, sup_CLOSED });
    // The dataset is opened empty. Rows arrive only through the refresh hook.
    supSet.open();
    // --------------demand
    dmdSet = new StorageDataSet();
    // The demand columns mirror the supply ones, except that the document and quantity columns use
    // DMD names. The delete action and recordBinding rely on those names.
    Column dmd_UNIT_ID = new Column();
    Column dmd_UNIT_CODE = new Column();
    Column dmd_UNIT_NAME = new Column();
    Column dmd_DMD_DOC_TYPE = new Column();
    Column dmd_DMD_DOC_TYPE_DESC = new Column();
    Column dmd_DMD_DOC_NUM = new Column();
    Column dmd_PROD_ID = new Column();
    Column dmd_PROD_CODE = new Column();
    Column dmd_PROD_NAME = new Column();
    Column dmd_SPEC_GRP_ID = new Column();
    Column dmd_COLOR_ID = new Column();
    Column dmd_COLOR_CODE = new Column();
    Column dmd_COLOR_NAME = new Column();
    Column dmd_SPEC_ID = new Column();
    Column dmd_SPEC_CODE = new Column();
    Column dmd_SPEC_NUM = new Column();
    Column dmd_SPEC_NAME = new Column();
    Column dmd_EDITION = new Column();
    Column dmd_EDITION_DESC = new Column();
    Column dmd_DMD_QTY = new Column();
    Column dmd_STK_QTY = new Column();
    Column dmd_EXPD_EXT_QTY = new Column();
    Column dmd_EXT_QTY = new Column();
    Column dmd_EXPD_BND_QTY = new Column();
    Column dmd_BND_QTY = new Column();
    Column dmd_CLOSED = new Column();

    // The visibility rules match the supply dataset, so both tables show the same descriptive
    // columns.
    dmd_UNIT_ID.setVisible(0);
    dmd_UNIT_ID.setModel("DMD.UNIT_ID");
    dmd_UNIT_CODE.setVisible(0);
    dmd_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
    dmd_UNIT_NAME.setVisible(0);
    dmd_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
    dmd_DMD_DOC_TYPE.setVisible(0);
    dmd_DMD_DOC_TYPE.setModel("DMD.DMD_DOC_TYPE");
    dmd_DMD_DOC_TYPE_DESC.setPickList(new PickListDescriptor(docTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
    dmd_DMD_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    dmd_DMD_DOC_TYPE_DESC.setEditable(false);
    dmd_DMD_DOC_NUM.setModel("DMD.DMD_DOC_NUM");
    dmd_DMD_DOC_NUM.setEditable(false);
    dmd_PROD_ID.setVisible(0);
    dmd_PROD_ID.setModel("DMD.PROD_ID");
    dmd_PROD_CODE.setModel("PRODUCT.PROD_CODE");
    dmd_PROD_CODE.setEditable(false);
    dmd_PROD_NAME.setEditable(false);
    dmd_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
    dmd_SPEC_GRP_ID.setVisible(0);
    dmd_SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
    dmd_COLOR_ID.setVisible(0);
    dmd_COLOR_ID.setModel("PRODUCT.COLOR_ID");
    dmd_COLOR_CODE.setVisible(0);
    dmd_COLOR_CODE.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    dmd_COLOR_CODE.setModel("COLOR.COLOR_CODE");
    dmd_COLOR_NAME.setEditable(false);
    dmd_COLOR_NAME.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    dmd_COLOR_NAME.setModel("COLOR.COLOR_NAME");
    dmd_SPEC_ID.setVisible(0);
    dmd_SPEC_ID.setModel("PRODUCT.SPEC_ID");
    dmd_SPEC_CODE.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    dmd_SPEC_CODE.setVisible(0);
    dmd_SPEC_CODE.setModel("SPEC.SPEC_CODE");
    dmd_SPEC_NUM.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    dmd_SPEC_NUM.setWidth(6);
    dmd_SPEC_NUM.setVisible(0);
    dmd_SPEC_NUM.setModel("SPEC.SPEC_NUM");
    dmd_SPEC_NAME.setEditable(false);
    dmd_SPEC_NAME.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    dmd_SPEC_NAME.setModel("SPEC.SPEC_NAME");
    dmd_EDITION.setModel("PRODUCT.EDITION");
    dmd_EDITION.setVisible(0);
    dmd_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
    dmd_EDITION_DESC.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    // The demand open quantities are read-only and are changed only by recordBinding and the
    // delete action.
    dmd_DMD_QTY.setModel("DMD.DMD_QTY");
    dmd_DMD_QTY.setEditable(false);
    dmd_STK_QTY.setModel("DMD.STK_QTY");
    dmd_EXPD_EXT_QTY.setModel("DMD.EXPD_EXT_QTY");
    dmd_EXPD_EXT_QTY.setEditable(false);
    dmd_EXT_QTY.setModel("DMD.EXT_QTY");
    dmd_EXT_QTY.setEditable(false);
    dmd_EXPD_BND_QTY.setModel("DMD.EXPD_BND_QTY");
    dmd_EXPD_BND_QTY.setEditable(false);
    dmd_BND_QTY.setModel("DMD.BND_QTY");
    dmd_BND_QTY.setEditable(false);
    dmd_CLOSED.setEditable(false);
    dmd_CLOSED.setVisible(0);
    dmd_CLOSED.setModel("DMD.CLOSED");
    // Same column order as supply, so the two tabs line up visually.
    dmdSet.setColumns(new Column[] { dmd_UNIT_ID, dmd_UNIT_CODE, dmd_UNIT_NAME,
        dmd_DMD_DOC_TYPE, dmd_DMD_DOC_TYPE_DESC, dmd_DMD_DOC_NUM, dmd_PROD_ID,
        dmd_PROD_CODE, dmd_PROD_NAME, dmd_SPEC_GRP_ID, dmd_COLOR_ID,
        dmd_COLOR_CODE, dmd_COLOR_NAME, dmd_SPEC_ID, dmd_SPEC_CODE,
        dmd_SPEC_NUM, dmd_SPEC_NAME, dmd_EDITION, dmd_EDITION_DESC,
        dmd_DMD_QTY, dmd_STK_QTY, dmd_EXPD_EXT_QTY, dmd_EXT_QTY,
        dmd_EXPD_BND_QTY, dmd_BND_QTY, dmd_CLOSED });
    dmdSet.open();
    // --------------binding
    bindingSet = new StorageDataSet();
    // The listener is attached before the dataset is opened. Every later insert and delete,
    // including those from matching, therefore reaches the dirty flag.
    bindingSet.addDataChangeListener(new SDataSetDataChangeListener());
    Column SD_BND_UNIT_ID = new Column();
    Column SD_BND_UNIT_CODE = new Column();
    Column SD_BND_UNIT_NAME = new Column();
    Column SD_BND_SUP_DOC_TYPE = new Column();
    Column SD_BND_SUP_DOC_TYPE_DESC = new Column();
    Column SD_BND_SUP_DOC_NUM = new Column();
    Column SD_BND_DMD_DOC_TYPE = new Column();
    Column SD_BND_DMD_DOC_TYPE_DESC = new Column();
    Column SD_BND_DMD_DOC_NUM = new Column();
    Column SD_BND_PROD_ID = new Column();
    Column SD_BND_PROD_CODE = new Column();
    Column SD_BND_PROD_NAME = new Column();
    Column SD_BND_SPEC_GRP_ID = new Column();
    Column SD_BND_COLOR_ID = new Column();
    Column SD_BND_COLOR_CODE = new Column();
    Column SD_BND_COLOR_NAME = new Column();
    Column SD_BND_SPEC_ID = new Column();
    Column SD_BND_SPEC_CODE = new Column();
    Column SD_BND_SPEC_NUM = new Column();
    Column SD_BND_SPEC_NAME = new Column();
    Column SD_BND_EDITION = new Column();
    Column SD_BND_EDITION_DESC = new Column();
    Column SD_BND_QTY = new Column();
    // Client-side column that records which mode produced each line. It is configured by name and
    // data type rather than through a model mapping like the other columns.
    Column IS_BINDIND_MODE = new Column();

    SD_BND_UNIT_ID.setVisible(0);
    SD_BND_UNIT_ID.setModel("SD_BND.UNIT_ID");
    SD_BND_UNIT_CODE.setVisible(0);
    SD_BND_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
    SD_BND_UNIT_NAME.setVisible(0);
    SD_BND_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
    SD_BND_SUP_DOC_TYPE.setVisible(0);
    SD_BND_SUP_DOC_TYPE.setModel("SD_BND.SUP_DOC_TYPE");
    SD_BND_SUP_DOC_TYPE_DESC.setPickList(new PickListDescriptor(docTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUP_DOC_TYPE" }, "DESCRIPTION", true));
    SD_BND_SUP_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.SUP_DOC_TYPE_DESC");
    SD_BND_SUP_DOC_TYPE_DESC.setEditable(false);
    SD_BND_SUP_DOC_NUM.setModel("SD_BND.SUP_DOC_NUM");
    SD_BND_SUP_DOC_NUM.setEditable(false);
    SD_BND_DMD_DOC_TYPE.setVisible(0);
    SD_BND_DMD_DOC_TYPE.setModel("SD_BND.DMD_DOC_TYPE");
    SD_BND_DMD_DOC_TYPE_DESC.setPickList(new PickListDescriptor(docTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
    SD_BND_DMD_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
    SD_BND_DMD_DOC_TYPE_DESC.setEditable(false);
    SD_BND_DMD_DOC_NUM.setModel("SD_BND.DMD_DOC_NUM");
    SD_BND_DMD_DOC_NUM.setEditable(false);
    SD_BND_PROD_ID.setVisible(0);
    SD_BND_PROD_ID.setModel("SD_BND.PROD_ID");
    SD_BND_PROD_CODE.setModel("PRODUCT.PROD_CODE");
    SD_BND_PROD_CODE.setEditable(false);
    SD_BND_PROD_NAME.setEditable(false);
    SD_BND_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
    SD_BND_SPEC_GRP_ID.setVisible(0);
    SD_BND_SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
    SD_BND_COLOR_ID.setVisible(0);
    SD_BND_COLOR_ID.setModel("PRODUCT.COLOR_ID");
    SD_BND_COLOR_CODE.setVisible(0);
    SD_BND_COLOR_CODE.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    SD_BND_COLOR_CODE.setModel("COLOR.COLOR_CODE");
    SD_BND_COLOR_CODE.setEditable(false);
    SD_BND_COLOR_NAME.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    SD_BND_COLOR_NAME.setModel("COLOR.COLOR_NAME");
    SD_BND_COLOR_NAME.setEditable(false);
    SD_BND_SPEC_ID.setVisible(0);
    SD_BND_SPEC_ID.setModel("PRODUCT.SPEC_ID");
    SD_BND_SPEC_CODE.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    SD_BND_SPEC_CODE.setWidth(6);
    SD_BND_SPEC_CODE.setVisible(0);
    SD_BND_SPEC_CODE.setModel("SPEC.SPEC_CODE");
    SD_BND_SPEC_NUM.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    SD_BND_SPEC_NUM.setVisible(0);
    SD_BND_SPEC_NUM.setModel("SPEC.SPEC_NUM");
    SD_BND_SPEC_NAME.setEditable(false);
    SD_BND_SPEC_NAME.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    SD_BND_SPEC_NAME.setModel("SPEC.SPEC_NAME");
    SD_BND_SPEC_NAME.setEditable(false);
    SD_BND_EDITION.setModel("PRODUCT.EDITION");
    SD_BND_EDITION.setVisible(0);
    SD_BND_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
    SD_BND_EDITION_DESC.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    SD_BND_QTY.setModel("SD_BND.QTY");
    SD_BND_QTY.setEditable(false);
    IS_BINDIND_MODE.setVisible(0);
    // A one-character string holds the value that BoolStr.getString produces for the mode in
    // recordBinding. BoolStr.getBoolean converts it back in the delete action.
    IS_BINDIND_MODE.setDataType(Variant.STRING);
    IS_BINDIND_MODE.setPrecision(1);
    IS_BINDIND_MODE.setColumnName("IS_BINDIND_MODE");
    // The binding dataset's columns UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM,
    // PROD_ID and QTY are written by name in recordBinding. Renaming their model columns would
    // break those calls.
    bindingSet.setColumns(new Column[] { SD_BND_UNIT_ID, SD_BND_UNIT_CODE,
        SD_BND_UNIT_NAME, SD_BND_SUP_DOC_TYPE, SD_BND_SUP_DOC_TYPE_DESC,
        SD_BND_SUP_DOC_NUM, SD_BND_DMD_DOC_TYPE, SD_BND_DMD_DOC_TYPE_DESC,
        SD_BND_DMD_DOC_NUM, SD_BND_PROD_ID, SD_BND_PROD_CODE,
        SD_BND_PROD_NAME, SD_BND_SPEC_GRP_ID, SD_BND_COLOR_ID,
        SD_BND_COLOR_CODE, SD_BND_COLOR_NAME, SD_BND_SPEC_ID,
        SD_BND_SPEC_CODE, SD_BND_SPEC_NUM, SD_BND_SPEC_NAME, SD_BND_EDITION,
        SD_BND_EDITION_DESC, SD_BND_QTY, IS_BINDIND_MODE });
    bindingSet.open();

    // The layout has the main toolbar in NORTH, the option, filter, tab and result area in CENTER,
    // and the status area in SOUTH.
    getContentPane().setLayout(new BorderLayout());
    // Closing is handled by the frame listener, which stops the worker before disposing.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // The listener handles first-open loading, closing and toolbar cleanup.
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    // The caption "BALANCE_OUT_OF" is used as a MessageFormat pattern, with the "SD" caption as
    // its single argument.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "BALANCE_OUT_OF"), DataModel.getDefault().getCaption("SD")));

    {
      // Close, refresh, save and cancel share this toolbar, with separators between close, refresh
      // and the save/cancel pair.
      mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
      getContentPane().add(mainToolBar, java.awt.BorderLayout.NORTH);
      {
        closeButton = new JButton();
        mainToolBar.add(closeButton);
        closeButton.setAction(closeAction);
        // setAction copies the action's caption into the button text, so clearing it afterwards
        // leaves an icon-only button whose tooltip comes from SHORT_DESCRIPTION. The other buttons
        // follow the same pattern.
        closeButton.setText("");
      }
      {
        refreshButton = new JButton();
        mainToolBar.addSeparator();
        mainToolBar.add(refreshButton);
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
      }
      {
        saveButton = new JButton();
        mainToolBar.addSeparator();
        mainToolBar.add(saveButton);
        saveButton.setAction(saveAction);
        saveButton.setText("");
      }
      {
        cancelButton = new JButton();
        mainToolBar.add(cancelButton);
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
      }
    }
    {
      centerPanel = new JPanel();
      BorderLayout centerPanelLayout = new BorderLayout();
      centerPanel.setLayout(centerPanelLayout);
      getContentPane().add(centerPanel, BorderLayout.CENTER);
      {
        {
          northPanel = new JPanel();
          centerPanel.add(northPanel, java.awt.BorderLayout.NORTH);
          BorderLayout northPanelLayout = new BorderLayout();
          northPanel.setLayout(northPanelLayout);
          {
            optionPanel = new JPanel();
            GridBagLayout optionPanelLayout = new GridBagLayout();
            // Rows 1 and 3 and columns 0 and 2 are 5-pixel gaps. The radios sit in rows 0 and 2 of
            // the middle column.
            optionPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
            optionPanelLayout.columnWidths = new int[] { 5, 0, 5 };
            optionPanel.setLayout(optionPanelLayout);
            northPanel.add(optionPanel, java.awt.BorderLayout.WEST);
            optionPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("OPTION"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, null));

            // The group makes the two radios mutually exclusive. Each switch therefore deselects
            // one radio and selects the other, and both item listeners fire.
            ButtonGroup option = new ButtonGroup();

            bindingModeRadio = new JRadioButton();
            // The listener is attached before setSelected(true) below. That call fires it once
            // during construction, while the datasets are still empty, which leaves all actions
            // disabled.
            bindingModeRadio.addItemListener(new BindingModeRadioItemListener());
            optionPanel.add(bindingModeRadio, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
            option.add(bindingModeRadio);
            bindingModeRadio.setText(DataModel.getDefault().getCaption("BINDING_MATCH"));
            bindingModeRadio.setSelected(true);

            cooperatingRadio = new JRadioButton();
            cooperatingRadio.addItemListener(new CooperatingRadioItemListener());
            optionPanel.add(cooperatingRadio, new GridBagConstraints(1, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
            option.add(cooperatingRadio);
            cooperatingRadio
                .setText(DataModel.getDefault().getCaption("EXTERNAL_MATCH"));

            // The spacer in row 3 has vertical weight 1.0 and absorbs the extra height, keeping
            // the radios at the top of the option panel.
            optionSpacerPanel = new JPanel();
            BorderLayout jPanel1Layout = new BorderLayout();
            optionSpacerPanel.setLayout(jPanel1Layout);
            optionPanel.add(optionSpacerPanel, new GridBagConstraints(1, 3, 1, 1,
                0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

          }
          {
            filterHolderPanel = new JPanel();
            northPanel.add(filterHolderPanel, java.awt.BorderLayout.CENTER);
            GridBagLayout filterHolderPanelLayout = new GridBagLayout();
            filterHolderPanel.setLayout(filterHolderPanelLayout);
            {
              dmdFilterPanel = new DataSetFilterPanel();
              dmdFilterPanel.setName("dmdFilterPanel");
              // Demand filters sit at grid position 0,0 and supply filters at 1,0. The product
              // filter, below them, spans both columns.
              filterHolderPanel.add(dmdFilterPanel, new GridBagConstraints(0, 0,
                  1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
              dmdFilterPanel.setBorder(new TitledBorder(null, MessageFormat
                  .format(
                      DataModel.getDefault().getCaption("FILTER_CONDITIONS_OF"),
                      DataModel.getDefault().getCaption("DMD")),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                  null));
            }
            {
              supFilterPanel = new DataSetFilterPanel();
              supFilterPanel.setName("supFilterPanel");
              filterHolderPanel.add(supFilterPanel, new GridBagConstraints(1, 0,
                  1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
              supFilterPanel.setBorder(new TitledBorder(null, MessageFormat
                  .format(
                      DataModel.getDefault().getCaption("FILTER_CONDITIONS_OF"),
                      DataModel.getDefault().getCaption("SUP")),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                  null));
            }
            {
              prodFilterPanel = new DataSetFilterPanel();
              prodFilterPanel.setName("prodFilterPanel");
              // The product panel has both weights set to 1.0, so it takes the remaining vertical
              // space of the filter area.
              filterHolderPanel.add(prodFilterPanel, new GridBagConstraints(0, 1,
                  2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
              prodFilterPanel.setBorder(new TitledBorder(null, MessageFormat
                  .format(
                      DataModel.getDefault().getCaption("FILTER_CONDITIONS_OF"),
                      DataModel.getDefault().getCaption("PRODUCT")),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                  null));
            }
          }
        }
        {
          contentPanel = new JPanel();
          BorderLayout contentPanelLayout = new BorderLayout();
          contentPanel.setLayout(contentPanelLayout);
          centerPanel.add(contentPanel, java.awt.BorderLayout.CENTER);
          {
            // Supply and demand share a tabbed pane, so only one of the two tables is visible at a
            // time. The match actions still read the selection of both tables.
            tabbedPane = new JTabbedPane();
            contentPanel.add(tabbedPane, java.awt.BorderLayout.CENTER);
            {
              supPanel = new JPanel();
              BorderLayout supPanelLayout = new BorderLayout();
              supPanel.setLayout(supPanelLayout);
              tabbedPane.addTab(DataModel.getDefault().getCaption("SUP"), null,
                  supPanel, null);
              {
                supToolBar = new JToolBar(MessageFormat.format(
                    DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                    DataModel.getDefault().getCaption("SUP")));
                supPanel.add(supToolBar, java.awt.BorderLayout.NORTH);
                {
                  supMatchButton = new JButton();
                  supToolBar.add(supMatchButton);
                  supMatchButton.setAction(supMatchAction);
                  supMatchButton.setText("");
                }
                {
                  supMatchAllButton = new JButton();
                  supToolBar.add(supMatchAllButton);
                  supMatchAllButton.setAction(supMatchAllAction);
                  supMatchAllButton.setText("");
                }
                {
                  supBindButton = new JButton();
                  supToolBar.add(supBindButton);
                  supBindButton.setAction(supBindAction);
                  supBindButton.setText("");
                }
              }
              {
                supScrollPane = new TableScrollPane();
                supPanel.add(supScrollPane);
                {
                  supTable = new JdbTable();
                  supScrollPane.setViewportView(supTable);
                  supTable.setName("supTable");
                  // Binding the table to supSet links the table selection to the dataset cursor.
                  // Because of that link, the goToRow calls in the match loops disturb the
                  // selection.
                  supTable.setDataSet(supSet);
                }
                // The preferred size is 40 row heights wide and 8 row heights tall. pack() uses
                // these values when it sizes the frame.
                supScrollPane.setPreferredSize(new Dimension(40 * supTable
                    .getRowHeight(), 8 * supTable.getRowHeight()));
              }
            }
            {
              dmdPanel = new JPanel();
              tabbedPane.addTab(DataModel.getDefault().getCaption("DMD"), null,
                  dmdPanel, null);
              BorderLayout dmdPanelLayout = new BorderLayout();
              dmdPanel.setLayout(dmdPanelLayout);
              {
                dmdToolBar = new JToolBar(MessageFormat.format(
                    DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                    DataModel.getDefault().getCaption("DMD")));
                dmdPanel.add(dmdToolBar, java.awt.BorderLayout.NORTH);
                {
                  dmdMatchButton = new JButton();
                  dmdToolBar.add(dmdMatchButton);
                  dmdMatchButton.setAction(dmdMatchAction);
                  dmdMatchButton.setText("");
                }
                {
                  dmdMatchAllButton = new JButton();
                  dmdToolBar.add(dmdMatchAllButton);
                  dmdMatchAllButton.setAction(dmdMatchAllAction);
                  dmdMatchAllButton.setText("");
                }
                {
                  dmdBindButton = new JButton();
                  dmdToolBar.add(dmdBindButton);
                  dmdBindButton.setAction(dmdBindAction);
                  dmdBindButton.setText("");
                }
              }
              {
                dmdScrollPane = new TableScrollPane();
                dmdPanel.add(dmdScrollPane);
                {
                  dmdTable = new JdbTable();
                  dmdScrollPane.setViewportView(dmdTable);
                  dmdTable.setName("dmdTable");
                  dmdTable.setDataSet(dmdSet);
                }
                dmdScrollPane.setPreferredSize(new Dimension(40 * dmdTable
                    .getRowHeight(), 8 * dmdTable.getRowHeight()));
              }
            }
          }
        }
        {
          resultPanel = new JPanel();
          // The result area sits below the tabs, so the binding lines stay visible whichever tab
          // is showing.
          contentPanel.add(resultPanel, java.awt.BorderLayout.SOUTH);
          BorderLayout resultPanelLayout = new BorderLayout();
          resultPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
              .getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
          resultPanel.setLayout(resultPanelLayout);
          {
            bindingToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
                .getCaption("BINDING")));
            resultPanel.add(bindingToolBar, java.awt.BorderLayout.NORTH);
            {
              bindingDeleteButton = new JButton();
              bindingToolBar.add(bindingDeleteButton);
              bindingDeleteButton.setAction(bindingDeleteAction);
              bindingDeleteButton.setText("");
            }
            {
              bindingClearButton = new JButton();
              bindingToolBar.add(bindingClearButton);
              bindingClearButton.setAction(bindingClearAction);
              bindingClearButton.setText("");
            }
          }
          {
            bindingScrollPane = new TableScrollPane();
            resultPanel.add(bindingScrollPane);
            {
              bindingTable = new JdbTable();
              bindingScrollPane.setViewportView(bindingTable);
              bindingTable.setName("bindingTable");
              // The delete action uses this table's selection to choose the lines to remove.
              bindingTable.setDataSet(bindingSet);
            }
            bindingScrollPane.setPreferredSize(new Dimension(40 * bindingTable
                .getRowHeight(), 8 * bindingTable.getRowHeight()));
          }
        }
      }
    }

    {
      // The empty bottom panel is handed to the wire worker when the frame first opens.
      bottomPanel = new JPanel();
      BorderLayout bottomPanelLayout = new BorderLayout();
      bottomPanel.setLayout(bottomPanelLayout);
      getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }
  }

  private class BindingModeRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // The SELECTED check ensures that the datasets are emptied once per switch, by the listener
      // of the radio that becomes selected, and not by both listeners.
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }
      // Switching mode discards all loaded and unsaved data, because open quantities differ per
      // mode; the user must refresh again.
      supSet.empty();
      // Clearing dirty after emptying makes the action states reflect a fresh, unloaded frame.
      dmdSet.empty();
      bindingSet.empty();
      dirty = false;
      updateActionStates();
    }
  }

  private class CooperatingRadioItemListener implements ItemListener {
    /**
     * Mirror of the binding-mode listener for the external option, with the same reset of all
     * three datasets.
     */
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }
      supSet.empty();
      dmdSet.empty();
      bindingSet.empty();
      dirty = false;
      updateActionStates();
    }
  }

  /**
   * Sends the binding lines to the server call for the active mode in the background. Only when
   * that call succeeds are the local changes accepted.
   */
  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent arg0) {
      // Posts any pending edit so that it is included in the delta sent to the server.
      bindingSet.post();

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder proc_return = new VariantHolder();
          VariantHolder message = new VariantHolder();

          RecordSet match;
          RecordFormat recordFormat;
          recordFormat = new RecordFormat("@");
          // The outgoing record set is given bindingSet's own column layout, so the server
          // receives the same columns the lines were built with.
          DataSetHelper.saveMetaToRecordFormat(bindingSet, recordFormat);
          match = new RecordSet(recordFormat);

          DeltaRecordSet matchDeltaSet = new DeltaRecordSet();
          // The delta captures the rows changed since the last merge. After a successful save,
          // mergeChanges in the hook empties it, so the next save does not send the same lines
          // again.
          DataSetHelper.saveToDeltaRecordSet(bindingSet, matchDeltaSet);

          // Only the new image of each changed binding row is sent. The server call for the active
          // mode receives these rows as the match set.
          for (int i = 0; i < matchDeltaSet.recordCount(); i++) {
            match.append().copyFrom(matchDeltaSet.getNewRecord(i), null);
          }

          // A mode switch empties bindingSet, so every line sent here was recorded under the mode
          // that is currently selected.
          if (bindingModeRadio.isSelected()) {
            // A fresh stub is built from the default consumer's session for every save.
            SdBinding binding = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(SdBinding.class);

            // A false return is turned into an exception carrying the server's message, so the
            // hook below does not run and local changes remain pending.
            if (!binding.bind(match, message)) {
              throw new RemoteException((String) message.value);
            }
          } else if (cooperatingRadio.isSelected()) {
            SdCooperating binding = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(SdCooperating.class);

            if (!binding.cooperate(match, message)) {
              throw new RemoteException((String) message.value);
            }
          }

          return proc_return.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook clears itself first, so a later start of the shared worker does not rerun
          // this save hook.
          wireWorker.setHook(null);
          // After a successful save the local changes to all three datasets are accepted as the
          // new baseline, so a later cancel no longer reverts them.
          bindingSet.mergeChanges(true);
          supSet.mergeChanges(true);
          dmdSet.mergeChanges(true);
          dirty = false;
          updateActionStates();
        }
      });
      // start runs the worker in the background and then the hook. Between the two, the user can
      // keep interacting with the frame.
      wireWorker.start();
    }
  }

  /**
   * Reverts every unsaved match and delete at once, because all three datasets are reset together.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent arg0) {
      // Cancel first abandons any row being edited, then reset discards all unsaved changes,
      // restoring supply and demand quantities together with the binding lines.
      supSet.cancel();
      supSet.reset();
      dmdSet.cancel();
      dmdSet.reset();
      bindingSet.cancel();
      bindingSet.reset();
      dirty = false;
      updateActionStates();
    }
  }

  /**
   * Matches the selected demand rows against all supply rows.
   */
  private class SupMatchAction extends AbstractAction {
    SupMatchAction() {
      super(DataModel.getDefault().getCaption("BALANCING"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/match.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BALANCING"));
    }

    /**
     * For each selected demand row, the supply rows are scanned in dataset order and bound
     * greedily. Example in binding mode: demand 10 against supplies of 4 and 8 binds 4 (supply 0,
     * demand 6), then 6 (supply 2, demand 0), then the loop breaks.
     */
    public void actionPerformed(ActionEvent e) {
      if (supSet.rowCount() < 0) {
        return;
      }
      if (dmdSet.rowCount() < 0) {
        return;
      }
      // Nothing happens unless at least one demand row is selected.
      if (dmdTable.getSelectedRow() < 0) {
        return;
      }

      int[] rows = dmdTable.getSelectedRows();

      // Batch balancing when multiple selections.
      for (int d : rows) {
        // The demand cursor stays on this row for the whole inner loop, and recordBinding reads
        // and updates it through that cursor.
        dmdSet.goToRow(d);

        // Each call to recordBinding may bring the current supply row to zero. The sign checks
        // below then pass over it for later demand rows.
        for (int s = 0; s < supSet.rowCount(); s++) {
          supSet.goToRow(s);

          if (bindingModeRadio.isSelected()) {

            // Once the demand is fully matched, scanning further supply rows is skipped.
            if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            // Only pairs whose open quantities have the same sign are matched, so positive demand
            // pairs with positive supply and negative with negative. Mixed signs are passed over.
            if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0) {
              // Passing true makes recordBinding take the minimum from the supply point of view.
              // With equal quantities the supply's value is used, which is numerically the same
              // amount.
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            }
          } else if (cooperatingRadio.isSelected()) {

            if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            // Cooperating mode applies the same greedy rules to EXPD_EXT_QTY instead of
            // EXPD_BND_QTY.
            if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            }
          }
        }
      }

      // The matching loops move the dataset cursors, which can change the table selection; the
      // original selection is put back afterwards.
      Arrays.sort(rows);

      for (int d : rows) {
        dmdTable.addRowSelectionInterval(d, d);
      }
    }
  }

  /**
   * Matches the selected supply rows against all demand rows.
   */
  private class DmdMatchAction extends AbstractAction {
    DmdMatchAction() {
      super(DataModel.getDefault().getCaption("BALANCING"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/match.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BALANCING"));
    }

    /**
     * Mirror of the demand-driven match. Each selected supply row is matched against demand rows
     * in dataset order, and the loop stops once the supply's open quantity reaches zero.
     */
    public void actionPerformed(ActionEvent e) {
      if (supSet.rowCount() < 0) {
        return;
      }
      if (dmdSet.rowCount() < 0) {
        return;
      }
      if (supTable.getSelectedRow() < 0) {
        return;
      }

      int[] rows = supTable.getSelectedRows();

      // Batch balancing when multiple selections.
      for (int s : rows) {
        supSet.goToRow(s);

        // Example: supply 10 against demands of 6 and 7 binds 6, then 4, leaving the second demand
        // at 3.
        for (int d = 0; d < dmdSet.rowCount(); d++) {
          dmdSet.goToRow(d);

          if (bindingModeRadio.isSelected()) {

            if (supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0) {
              // false tells recordBinding to take the minimum from the demand point of view, which
              // matches this supply-driven loop.
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            }
          } else if (cooperatingRadio.isSelected()) {

            if (supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            }
          }
        }
      }

      Arrays.sort(rows);

      for (int s : rows) {
        supTable.addRowSelectionInterval(s, s);
      }
    }
  }

  /**
   * Matches all demand rows against all supply rows.
   */
  private class SupMatchAllAction extends AbstractAction {
    SupMatchAllAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("ALL_OF"),
          DataModel.getDefault().getCaption("BALANCING")), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/batchMatch.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel
          .getDefault().getCaption("ALL_OF"), DataModel.getDefault().getCaption(
          "BALANCING")));
    }

    /**
     * Same algorithm as the selected-row demand match, applied to every demand row.
     */
    public void actionPerformed(ActionEvent e) {
      if (supSet.rowCount() < 0) {
        return;
      }
      if (dmdSet.rowCount() < 0) {
        return;
      }

      // Matches every demand row by selecting them all first, so the result depends on the row
      // order shown in the table.
      dmdTable.selectAll();
      // After selectAll, the indexes run from 0 to the last row, so demand rows are processed in
      // table order.
      int[] rows = dmdTable.getSelectedRows();

      // Batch balancing when multiple selections.
      for (int d : rows) {
        dmdSet.goToRow(d);

        for (int s = 0; s < supSet.rowCount(); s++) {
          supSet.goToRow(s);

          if (bindingModeRadio.isSelected()) {

            if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            }
          } else if (cooperatingRadio.isSelected()) {

            if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
            }
          }
        }
      }

      Arrays.sort(rows);

      for (int d : rows) {
        dmdTable.addRowSelectionInterval(d, d);
      }
    }
  }

  /**
   * Matches all supply rows against all demand rows.
   */
  private class DmdMatchAllAction extends AbstractAction {
    DmdMatchAllAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("ALL_OF"),
          DataModel.getDefault().getCaption("BALANCING")), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/batchMatch.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel
          .getDefault().getCaption("ALL_OF"), DataModel.getDefault().getCaption(
          "BALANCING")));
    }

    /**
     * Same algorithm as the selected-row supply match, applied to every supply row.
     */
    public void actionPerformed(ActionEvent e) {
      if (supSet.rowCount() < 0) {
        return;
      }
      if (dmdSet.rowCount() < 0) {
        return;
      }

      // Matches every supply row, driven from the supply side, by selecting them all first.
      supTable.selectAll();
      // After selectAll, supply rows are processed from the first to the last table row.
      int[] rows = supTable.getSelectedRows();

      // Batch balancing when multiple selections.
      for (int s : rows) {
        supSet.goToRow(s);

        for (int d = 0; d < dmdSet.rowCount(); d++) {
          dmdSet.goToRow(d);

          if (bindingModeRadio.isSelected()) {

            if (supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) > 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            }
          } else if (cooperatingRadio.isSelected()) {

            if (supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) == 0) {
              break;
            }

            if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) > 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            } else if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0
                && supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) < 0) {
              recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
            }
          }
        }
      }

      Arrays.sort(rows);

      for (int s : rows) {
        supTable.addRowSelectionInterval(s, s);
      }
    }
  }

  /**
   * Reloads supply and demand from the server using the current filter panels and mode. A
   * successful reload discards any unsaved binding lines.
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent arg0) {
      // Filters are rebuilt on every refresh, combining the panel conditions with the fixed
      // conditions for the current mode.
      supTree.clear();
      buildSupplyCondition();

      // The server list calls receive the condition tree under the key "filter".
      final Map<String, Object> supFilter = new HashMap<String, Object>();
      supFilter.put("filter", supTree);

      dmdTree.clear();
      buildDemandCondition();

      final Map<String, Object> dmdFilter = new HashMap<String, Object>();
      dmdFilter.put("filter", dmdTree);

      // The local worker receives the two filter maps through its constructor and returns both
      // result sets together as one array.
      class SupplyDemandWorker implements WireWorker.Worker {
        private Object supFilter;
        private Object dmdFilter;

        /**
         * Initialize a newly created <code>SupplyDemandWorker</code> object.
         *
         * @param supFilter
         *            Supply filter.
         * @param dmdFilter
         *            Demand filter.
         */
        public SupplyDemandWorker(Object supFilter, Object dmdFilter) {
          this.supFilter = supFilter;
          this.dmdFilter = dmdFilter;
        }

        /**
         * {@inheritDoc}
         */
        public Object work() throws Throwable {
          // The placeholder sets are replaced by the server results before the array is returned.
          RecordSet[] data = new RecordSet[2];

          data[0] = new RecordSet();
          data[1] = new RecordSet();

          VariantHolder message = new VariantHolder();
          VariantHolder proc_return = new VariantHolder();

          // fetch supply
          proc_return.value = new TransientRecordSet();

          // proc_return is given a new TransientRecordSet before each call, so the demand call
          // does not receive the supply result in its holder.
          Supply supply = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Supply.class);

          // A failed supply list throws, so the demand list is never requested.
          if (!supply.list(supFilter, proc_return, message)) {
            throw new RemoteException((String) message.value);
          }

          data[0] = (RecordSet) proc_return.value;

          // fetch demand
          proc_return.value = new TransientRecordSet();

          Demand demand = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Demand.class);

          if (!demand.list(dmdFilter, proc_return, message)) {
            throw new RemoteException((String) message.value);
          }

          data[1] = (RecordSet) proc_return.value;

          return data;
        }
      }

      // The worker and hook are set before start, because start runs whatever is set at that
      // moment.
      wireWorker.setWorker(new SupplyDemandWorker(supFilter, dmdFilter));
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);

          // The loaded data is only replaced when both result sets came back; unsaved binding
          // lines are dropped at that point.
          if (((RecordSet[]) result).length == 2) {
            // The three datasets are emptied before loading, so no old row survives next to the
            // new ones.
            bindingSet.empty();
            supSet.empty();
            dmdSet.empty();
            DataSetHelper.loadFromRecordSet(supSet, ((RecordSet[]) result)[0]);
            DataSetHelper.loadFromRecordSet(dmdSet, ((RecordSet[]) result)[1]);
            // The cursors are placed on the first rows, so bind actions read defined rows if the
            // user has not yet moved them.
            supSet.first();
            dmdSet.first();
          }
          // Re-evaluated even when nothing was loaded, so the match actions follow the current row
          // counts.
          updateActionStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Binds the single supply row and single demand row under the dataset cursors, and only when
   * their open quantities match.
   */
  private class SupBindAction extends AbstractAction {
    SupBindAction() {
      super(DataModel.getDefault().getCaption("BIND"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/bind.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BIND"));
    }

    /**
     * Both tables need a selection, but the quantities are read from the dataset cursors, which
     * follow those selections.
     */
    public void actionPerformed(ActionEvent arg0) {
      if (supSet.rowCount() < 0) {
        return;
      }
      if (dmdSet.rowCount() < 0) {
        return;
      }
      if (supTable.getSelectedRow() < 0) {
        return;
      }
      if (dmdTable.getSelectedRow() < 0) {
        return;
      }

      // Example: demand 12 with supply 12 binds 12 and leaves both at 0. Demand 12 with supply 30
      // does nothing, so partial amounts need the match actions.
      if (bindingModeRadio.isSelected()) {

        // A fully matched demand row is rejected before the comparison. Equal zeros therefore
        // never create a zero-quantity line.
        if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) == 0) {
          return;
        }

        // A manual bind only happens when the two open quantities are exactly equal; otherwise the
        // click does nothing.
        if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(
            supSet.getBigDecimal("EXPD_BND_QTY")) == 0) {
          recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
        }
      } else if (cooperatingRadio.isSelected()) {

        if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) == 0) {
          return;
        }

        if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(
            supSet.getBigDecimal("EXPD_EXT_QTY")) == 0) {
          recordBinding(supSet, dmdSet, true, bindingModeRadio.isSelected());
        }
      }

    }
  }

  /**
   * Demand-side counterpart of the supply bind, with the same selection and equality rules.
   */
  private class DmdBindAction extends AbstractAction {
    DmdBindAction() {
      super(DataModel.getDefault().getCaption("BIND"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/sdbalance/balance/client/resources/buttons/bind.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BIND"));
    }

    public void actionPerformed(ActionEvent arg0) {
      if (supSet.rowCount() < 0) {
        return;
      }
      if (dmdSet.rowCount() < 0) {
        return;
      }
      if (supTable.getSelectedRow() < 0) {
        return;
      }
      if (dmdTable.getSelectedRow() < 0) {
        return;
      }

      if (bindingModeRadio.isSelected()) {

        // Here the supply row's zero quantity is the one rejected, mirroring the demand check of
        // the supply bind.
        if (supSet.getBigDecimal("EXPD_BND_QTY").compareTo(BigDecimal.ZERO) == 0) {
          return;
        }

        // Same equal-quantity rule as the supply bind, recorded from the demand side.
        if (dmdSet.getBigDecimal("EXPD_BND_QTY").compareTo(
            supSet.getBigDecimal("EXPD_BND_QTY")) == 0) {
          recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
        }
      } else if (cooperatingRadio.isSelected()) {

        if (supSet.getBigDecimal("EXPD_EXT_QTY").compareTo(BigDecimal.ZERO) == 0) {
          return;
        }

        if (dmdSet.getBigDecimal("EXPD_EXT_QTY").compareTo(
            supSet.getBigDecimal("EXPD_EXT_QTY")) == 0) {
          recordBinding(supSet, dmdSet, false, bindingModeRadio.isSelected());
        }
      }
    }
  }

  /**
   * Conduct binding, generate binding dataset.
   *
   * @param supData
   *            Supply dataset.
   * @param dmdData
   *            Demand dataset.
   * @param recordMode
   *            Binding record mode.
   * @param bindingMode
   *            Whether the binding match option is selected.
   */
  private void recordBinding(StorageDataSet supData, StorageDataSet dmdData,
      boolean recordMode, boolean bindingMode) {

    // Always called with the cursor of each dataset already on the pair being matched; every value
    // below is read from the current row, so callers must position supData and dmdData first.
    BigDecimal unitId = supData.getBigDecimal("UNIT_ID");
    // The key values copied here are what the delete action later uses to find this supply row
    // again.
    String supDocType = supData.getString("SUP_DOC_TYPE");
    String supDocNum = supData.getString("SUP_DOC_NUM");
    BigDecimal supQty = supData.getBigDecimal("SUP_QTY");
    BigDecimal supExtQty = supData.getBigDecimal("EXPD_EXT_QTY");
    BigDecimal supBndQty = supData.getBigDecimal("EXPD_BND_QTY");
    BigDecimal prodId = supData.getBigDecimal("PROD_ID");
    String prodCode = supData.getString("PROD_CODE");
    String prodName = supData.getString("PROD_NAME");
    BigDecimal colorId = supData.getBigDecimal("COLOR_ID");
    BigDecimal specId = supData.getBigDecimal("SPEC_ID");

    String dmdDocType = dmdData.getString("DMD_DOC_TYPE");
    String dmdDocNum = dmdData.getString("DMD_DOC_NUM");
    // Only the demand's document values and quantities are read. Unit and product come from the
    // supply row.
    BigDecimal dmdQty = dmdData.getBigDecimal("DMD_QTY");
    BigDecimal dmdExtQty = dmdData.getBigDecimal("EXPD_EXT_QTY");
    BigDecimal dmdBndQty = dmdData.getBigDecimal("EXPD_BND_QTY");

    // The bound quantity is the smaller of the two open quantities in the selected mode. For
    // example, supply 30 and demand 12 bind 12, leaving supply 18 and demand 0.
    BigDecimal bindingQty = null;

    // When true, ties go to the supply side's quantity. The false branch mirrors it from the
    // demand side and yields the same minimum, so only the caller's point of view differs.
    if (recordMode) {
      // if recordMode is true, means supply. Or if is false, means
      // demand.
      if (bindingMode) {
        // Comparing absolute values lets negative pairs work too. For example, supply -5 and
        // demand -3 bind -3, leaving supply -2 and demand 0.
        if (supBndQty.abs().compareTo(dmdBndQty.abs()) > 0) {
          bindingQty = dmdBndQty;
        } else {
          bindingQty = supBndQty;
        }
        // SUP_QTY and DMD_QTY shrink together with the open quantity of the active mode. Deleting
        // a binding line adds the same amount back to both, so the two stay in step.
        supData.setBigDecimal("SUP_QTY", supQty.subtract(bindingQty));
        supData.setBigDecimal("EXPD_BND_QTY", supBndQty.subtract(bindingQty));
        dmdData.setBigDecimal("DMD_QTY", dmdQty.subtract(bindingQty));
        dmdData
            .setBigDecimal("EXPD_BND_QTY", dmdBndQty.subtract(bindingQty));

      } else {
        // Same minimum rule on the external column. SUP_QTY and DMD_QTY shrink with it just as
        // they do in binding mode.
        if (supExtQty.abs().compareTo(dmdExtQty.abs()) > 0) {
          bindingQty = dmdExtQty;
        } else {
          bindingQty = supExtQty;
        }
        supData.setBigDecimal("SUP_QTY", supQty.subtract(bindingQty));
        supData.setBigDecimal("EXPD_EXT_QTY", supExtQty.subtract(bindingQty));
        dmdData.setBigDecimal("DMD_QTY", dmdQty.subtract(bindingQty));
        dmdData.setBigDecimal("EXPD_EXT_QTY", dmdExtQty.subtract(bindingQty));
      }
    } else {
      if (bindingMode) {
        // With equal magnitudes the demand's quantity is used, which gives the same amount as the
        // supply branch.
        if (dmdBndQty.abs().compareTo(supBndQty.abs()) > 0) {
          bindingQty = supBndQty;
        } else {
          bindingQty = dmdBndQty;
        }
        supData.setBigDecimal("SUP_QTY", supQty.subtract(bindingQty));
        supData.setBigDecimal("EXPD_BND_QTY", supBndQty.subtract(bindingQty));
        dmdData.setBigDecimal("DMD_QTY", dmdQty.subtract(bindingQty));
        dmdData
            .setBigDecimal("EXPD_BND_QTY", dmdBndQty.subtract(bindingQty));
      } else {
        if (dmdExtQty.abs().compareTo(supExtQty.abs()) > 0) {
          bindingQty = supExtQty;
        } else {
          bindingQty = dmdExtQty;
        }
        supData.setBigDecimal("SUP_QTY", supQty.subtract(bindingQty));
        supData.setBigDecimal("EXPD_EXT_QTY", supExtQty.subtract(bindingQty));
        dmdData.setBigDecimal("DMD_QTY", dmdQty.subtract(bindingQty));
        dmdData.setBigDecimal("EXPD_EXT_QTY", dmdExtQty.subtract(bindingQty));
      }
    }

    // One binding line is added per call; repeated matches of the same pair produce separate lines
    // rather than merging into one.
    bindingSet.insertRow(false);
    // The new line is inserted after the current bindingSet row. The descriptive color and spec
    // columns fill through their pick lists from the COLOR_ID and SPEC_ID set here.
    bindingSet.setBigDecimal("UNIT_ID", unitId);
    bindingSet.setString("SUP_DOC_TYPE", supDocType);
    bindingSet.setString("SUP_DOC_NUM", supDocNum);
    bindingSet.setString("DMD_DOC_TYPE", dmdDocType);
    bindingSet.setString("DMD_DOC_NUM", dmdDocNum);
    bindingSet.setBigDecimal("PROD_ID", prodId);
    bindingSet.setString("PROD_CODE", prodCode);
    bindingSet.setString("PROD_NAME", prodName);
    bindingSet.setBigDecimal("COLOR_ID", colorId);
    bindingSet.setBigDecimal("SPEC_ID", specId);
    // The quantity keeps its sign, so a negative pair produces a negative line. Deleting that line
    // adds the negative amount back.
    bindingSet.setBigDecimal("QTY", bindingQty);
    // The mode is stored on the line so that deleting it later restores the matching open column
    // (EXPD_BND_QTY or EXPD_EXT_QTY) even if the radio selection has changed since.
    bindingSet.setString("IS_BINDIND_MODE", BoolStr.getString(bindingMode));

  }

  /**
   * The condition tree for the supply filter panel.
   */
  private ConditionTree supTree = new ConditionTree();

  /**
   * The condition tree for demand filter panel.
   */
  private ConditionTree dmdTree = new ConditionTree();

  /**
   * Build supply condition tree based on the conditions specified in the
   * supFilterPanel and prodFilterPanel.
   */
  private void buildSupplyCondition() {
    // The tree is rebuilt from scratch on each refresh, so earlier conditions never accumulate.
    supTree.clear();
    // All parts are joined with AND, so a supply row must satisfy both filter panels and the fixed
    // conditions.
    supTree.setRoot(new ConditionJointNode("AND"));

    ConditionTree tree;
    tree = supFilterPanel.buildFilterTree();
    if (!tree.isEmpty()) {
      // Because each panel tree is inserted first, the product conditions end up ahead of the
      // supply panel conditions under the root. The fixed leaves come after both.
      supTree.addChildFirst(supTree.getRoot(), tree, tree.getRoot());
    }
    tree = prodFilterPanel.buildFilterTree();
    if (!tree.isEmpty()) {
      supTree.addChildFirst(supTree.getRoot(), tree, tree.getRoot());
    }

    ConditionLeafNode node;
    // Only open records are listed, and supply must have a nonzero open quantity in the active
    // mode; negative supply is allowed.
    node = new ConditionLeafNode("CLOSED", 22, "=");
    // The CLOSED condition compares against the string "F".
    node.setString("F");
    supTree.addChildLast(supTree.getRoot(), node);

    // The open-quantity condition uses the column of the active mode, so the loaded rows match
    // what the match actions will read.
    if (bindingModeRadio.isSelected()) {
      node = new ConditionLeafNode("EXPD_BND_QTY", 1, "!=");
      node.setNumber(BigDecimal.ZERO);
      supTree.addChildLast(supTree.getRoot(), node);
    } else if (cooperatingRadio.isSelected()) {
      node = new ConditionLeafNode("EXPD_EXT_QTY", 1, "!=");
      node.setNumber(BigDecimal.ZERO);
      supTree.addChildLast(supTree.getRoot(), node);
    }
  }

  /**
   * Build demand condition tree based on the conditions specified in the
   * dmdFilterPanel and prodFilterPanel.
   */
  private void buildDemandCondition() {
    dmdTree.clear();
    // The demand tree is built like the supply tree, with the demand panel in place of the supply
    // panel.
    dmdTree.setRoot(new ConditionJointNode("AND"));

    ConditionTree tree;
    tree = dmdFilterPanel.buildFilterTree();
    if (!tree.isEmpty()) {
      dmdTree.addChildFirst(dmdTree.getRoot(), tree, tree.getRoot());
    }
    tree = prodFilterPanel.buildFilterTree();
    if (!tree.isEmpty()) {
      dmdTree.addChildFirst(dmdTree.getRoot(), tree, tree.getRoot());
    }
    ConditionLeafNode node;
    // Demand rows are filtered on CLOSED exactly as supply rows are.
    node = new ConditionLeafNode("CLOSED", 22, "=");
    node.setString("F");
    dmdTree.addChildLast(dmdTree.getRoot(), node);
    if (bindingModeRadio.isSelected()) {
      // Demand is limited to positive open quantities, unlike supply, which also admits negative
      // values.
      node = new ConditionLeafNode("EXPD_BND_QTY", 1, ">");
      node.setNumber(BigDecimal.ZERO);
      dmdTree.addChildLast(dmdTree.getRoot(), node);
    } else if (cooperatingRadio.isSelected()) {
      node = new ConditionLeafNode("EXPD_EXT_QTY", 1, ">");
      node.setNumber(BigDecimal.ZERO);
      dmdTree.addChildLast(dmdTree.getRoot(), node);
    }
  }

  /**
   * If the functionality is permitted by the user.
   */
  private boolean permitted = true;

  /**
   * Stores the check's result in permitted, which the first-open hook reads. The reason text is
   * not used.
   */
  private void validatePermission() throws Exception {
    VariantHolder reason = new VariantHolder();

    // The check is made against the "SD_MATCH" function for the current user.
    permitted = SysUserPaHelper.validate(null, "SD_MATCH", Global.UNKNOWN_ID,
        reason);
  }

  /**
   * Drives the frame's life cycle: loading on the first open, stopping the worker and disposing on
   * close, and disposing floating toolbar windows once closed.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent arg0) {
      // The firstOpen guard keeps a later opened event from fetching the lookups and checking
      // permission again.
      if (!firstOpen) {
        return;
      }

      // Lookup data and the permission check are loaded only on the first open; a failure or a
      // denied permission closes the frame.
      wireWorker.attachDesktop(getTitle(), 3,
          bottomPanel, new Component[] { mainToolBar, centerPanel });

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Lookups are fetched before the permission check. If the fetch throws, the check is not
          // reached.
          Object lookupData = fetchLookupData();

          validatePermission();

          return lookupData;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          // The flag is cleared in the hook, so it stays set while the first load is still in
          // progress.
          firstOpen = false;

          boolean ok = true;

          // Only the load into the lookup sets is guarded. A permission denial is handled by the
          // check below.
          try {
            loadLookupData(result);
          } catch (Exception e) {
            ok = false;
            JOptionPane.showMessageDialog(SdMatchFrame.this,
                ExceptionFormat.format(e), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
          }

          // Actions stay disabled unless the user is permitted and the lookups loaded, and the
          // frame closes otherwise.
          if (permitted && ok) {
            updateActionStates();
          } else {
            // Closing goes through the closing event so the worker is interrupted and the frame
            // disposed the same way as a user close.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        }
      });
      wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent arg0) {
      // The worker is interrupted before disposal, so a running remote call does not later run a
      // hook against a disposed frame.
      wireWorker.interrupt();
      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent arg0) {
      // Toolbars dragged out into their own windows are disposed along with the frame.
      for (JToolBar bar : new JToolBar[] { mainToolBar, supToolBar,
          dmdToolBar, bindingToolBar }) {
        // A toolbar docked in the frame has the desktop's window as its top-level ancestor. A
        // floated one sits in its own window, which is what gets disposed here.
        Container window = bar.getTopLevelAncestor();

        if (window instanceof Window) {
          ((Window) window).dispose();
        }
      }
    }
  }
}
