/*
 * Presents departments as a tree beside a tabbed editor and saves changes to the remote Department
 * service. On first open a background job loads code lists, an optional template record, matching
 * rules and permissions, and its hook fills the pick lists. A refresh then reads departments
 * through DepartmentBean, and rebuildTree turns the rows into tree nodes. Selecting a node moves
 * deptDataSet to that row, and the navigation listener fetches that row's attributes into
 * deptAttrSet in the background. Edits set the shared modified flag, SaveAction sends both data
 * sets as deltas, and suppressEvents mutes the listeners whenever the code changes rows itself.
 */
package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.config.client.DepartmentAttributeDefinitionHelper;
import com.jalratro.crosslink.humanresource.document.intf.Department;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.document.intf.SysUnitOwner;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * One wireWorker serves every remote job, and each job installs its own worker and hook before
 * start, so callers check isIdle before starting another. Besides normal editing, the frame can
 * act as a picker through select, or show one department with the tree hidden through showByKey;
 * both reuse the same data sets, listeners and actions.
 */
public class DepartmentFrame extends FunctionFrame {
  /**
   * All nine actions are created as field initializers, which run before the constructor calls
   * buildComponents, so the toolbar buttons can be bound to them there. updateActionStates later
   * enables or disables them from the modified flag, the permissions and the current row.
   */
  private DepartmentFrame.SelectAction selectAction = new DepartmentFrame.SelectAction();
  private DepartmentFrame.CloseAction closeAction = new DepartmentFrame.CloseAction();
  private DepartmentFrame.RefreshAction refreshAction = new DepartmentFrame.RefreshAction();
  private DepartmentFrame.SaveAction saveAction = new DepartmentFrame.SaveAction();
  private DepartmentFrame.CancelAction cancelAction = new DepartmentFrame.CancelAction();
  private DepartmentFrame.NewItemAction newItemAction = new DepartmentFrame.NewItemAction();
  private DepartmentFrame.NewSubItemAction newSubItemAction = new DepartmentFrame.NewSubItemAction();
  private DepartmentFrame.DeleteItemAction deleteItemAction = new DepartmentFrame.DeleteItemAction();
  private DepartmentFrame.UnitAddressAction unitAddressAction = new DepartmentFrame.UnitAddressAction();
  /**
   * Holds one row per department, joining department, unit, manager, LM, controlling unit,
   * operator and code-description columns. Its current row follows the tree selection, and every
   * edit field in the right panel and the footer labels are bound to it.
   */
  private StorageDataSet deptDataSet;
  /**
   * The four code-list sets share the CODE and DESCRIPTION layout built in buildComponents.
   * applyInitialData fills each of them once, and the pick-list columns of deptDataSet read them
   * to turn a stored code into the description shown in a combo.
   */
  private StorageDataSet deptStatusSet;
  private StorageDataSet licTypeSet;
  private StorageDataSet unitStatusSet;
  private StorageDataSet booleanSet;
  private JdbTextField deptNumField;
  private JLabel deptNumLabel;
  private JdbLabel updTimeValueLabel;
  private JLabel updTimeLabel;
  private JdbLabel oprNameLabel;
  private JdbLabel oprCodeLabel;
  private JLabel oprLabel;
  private JPanel footerRightPanel;
  private JPanel footerCenterPanel;
  private JLabel newObjectLabel;
  private JPanel footerLeftPanel;
  private JPanel footerPanel;
  private JLabel extendObjectLabel;
  private JdbTextArea deptBizArea;
  private JLabel manNameLabel;
  private JdbTextField manNameField;
  private JdbTextField manNumField;
  private JLabel manNumLabel;
  private JdbTextField deptLvlField;
  private JLabel deptLvlLabel;
  private JdbComboBox deptStatusCombo;
  private JLabel deptStatusLabel;
  private JPanel basicFillerPanel;
  private JdbTextArea remarksArea;
  private JPanel remarksPanel;
  private JPanel lmPanelFiller;
  private JdbTextField lmNameField;
  private JdbButton lmFindButton;
  private JdbTextField lmCodeField;
  private JPanel lmCodePanel;
  private JdbTextField postcodeField;
  private JLabel provinceLabel;
  private JdbTextField provinceField;
  private JLabel cityLabel;
  private JdbTextField cityField;
  private JLabel districtLabel;
  private JdbTextField districtField;
  private JdbTextField addressField;
  private JdbTextField websiteField;
  private JdbTextField emailField;
  private JdbTextField faxField;
  private JLabel lmNameLabel;
  private JLabel lmCodeLabel;
  private JLabel postcodeLabel;
  private JLabel addressLabel;
  private JLabel websiteLabel;
  private JLabel emailLabel;
  private JLabel faxLabel;
  private JdbTextField telField;
  private JLabel telLabel;
  private JPanel contactPanel;
  private JdbComboBox recruitableCombo;
  private JdbComboBox unitStatusCombo;
  private JdbComboBox sharedCombo;
  private JdbComboBox licTypeCombo;
  private JdbTextField licNumField;
  private JLabel unitStatusLabel;
  private JLabel licNumLabel;
  private JLabel seqNumLabel;
  private JdbTextField seqNumField;
  private JdbTextField inputCodeField;
  private JLabel recruitableLabel;
  private JLabel sharedLabel;
  private JLabel licTypeLabel;
  private JLabel inputCodeLabel;
  private JPanel basicInfoPanel;
  private JTabbedPane tabbedPane;
  private JdbTextField ctrlUnitNameField;
  private JdbTextField deptNameField;
  private JLabel ctrlUnitNameLabel;
  private JLabel deptNameLabel;
  private JdbTextField ctrlUnitCodeField;
  private JdbTextField deptCodeField;
  private JPanel deptCodePanel;
  private JdbButton deptCodeFindButton;
  private JLabel ctrlUnitCodeLabel;
  private JLabel deptCodeLabel;
  private JPanel contentPanel;
  private JPanel rightPanel;
  private JTree deptTree;
  private JScrollPane treeScrollPane;
  private JPanel leftPanel;
  private JSplitPane splitPane;
  private JButton deleteItemButton;
  private JButton newSubItemButton;
  private JButton newItemButton;
  private JButton cancelButton;
  private JButton saveButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JButton selectButton;
  private JToolBar toolBar;
  private JScrollPane bizScrollPane;
  private JPanel managerPanel;
  private JPanel bizPanel;
  private JPanel managerFillerPanel;
  private JdbButton manFindButton;
  private JPanel manPanel;
  private JPanel addressPanel;
  private JdbButton addressFindButton;
  private JPanel propertyPanel;
  private JScrollPane propertyScrollPane;
  private JPanel propertyInnerPanel;
  private PropertyListPanel propertyList;
  private JPanel propertyFillerPanel;
  private JButton unitAddressButton;
  /**
   * Holds only the attribute rows of the current department. The navigation listener empties it on
   * each row change and refills it from the server, and SaveAction sends its changes as the second
   * delta set.
   */
  private StorageDataSet deptAttrSet;
  /**
   * Scratch record set used by saveAttributes and the attribute load listener, which clear it
   * before filling it. applyInitialData first saves deptAttrSet into it so it carries the
   * attribute layout before either of them runs.
   */
  private RecordSet deptAttrRecords = new RecordSet();
  /**
   * Data-aware editors found inside propertyList by applyInitialData. updateActionStates enables
   * them all when a department row exists and disables them all when there is none, without
   * looking at the permissions.
   */
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList();
  /**
   * NodeInfo of the row most recently added by addNewNode. The department-code validator writes
   * the id of a matching existing unit into its nodeId, so the tree node follows the row's new
   * identity.
   */
  private DepartmentFrame.NodeInfo currentNode;
  private DepartmentFrame.DepartmentBean deptBean = new DepartmentFrame.DepartmentBean();
  /**
   * Single background worker used for the first-open load, for attribute fetches and for saving.
   * Each use sets its own worker and hook before start, which is why the navigation listener and
   * SaveAction both check isIdle before starting a job.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private boolean firstOpen = true;
  private boolean selectMode = false;
  private boolean leafOnlySelect = true;
  /**
   * Set to true around every change the code makes to rows or to the tree by itself, so the
   * column, edit, navigation and selection listeners skip their user-driven work. Each place that
   * sets it resets it in a finally block so an exception cannot leave the listeners muted.
   */
  private boolean suppressEvents = false;
  /**
   * Together with a non-null filterKey, makes DepartmentBean read only the department matching
   * that key instead of the unfiltered list.
   */
  private boolean treeHidden = false;
  private Border savedSplitBorder;
  /**
   * Set by showByKey and read by DepartmentBean as an Object array holding a department number
   * string at index 0 and an owner id BigDecimal at index 1; another shape fails with a
   * ClassCastException when the data is read.
   */
  private Object filterKey = null;
  /**
   * Permission flags filled by loadPermissions on the worker thread and read on the event thread
   * once the first-open hook has run. Until then all four are false, which keeps the add, sub-item
   * and delete actions off and blocks updates to saved rows.
   */
  private boolean canView = false;
  private boolean canAdd = false;
  private boolean canModify = false;
  private boolean canDelete = false;
  /**
   * Package-private and written directly in many places as well as through setModified. While it
   * is true the tree is disabled, refresh and the new-item actions are off and save and cancel are
   * on, so the user must save or cancel before moving to another department.
   */
  boolean modified = false;
  /**
   * Maps each data-aware component bound to deptDataSet to whether it may be edited.
   * internalFrameOpened fills it first, and applyInitialData, which runs later in the worker hook,
   * overrides the address entries with false, so those overrides win.
   */
  private HashMap<DataSetAware, Boolean> deptEditableMap = new HashMap();
  private HashMap<DataSetAware, Boolean> deptAttrEditableMap = new HashMap();
  // New rows get negative temporary ids until they are saved.
  private int tempIdCounter = -1;
  /**
   * Maps a department id to its tree node, with the hidden root stored under zero. Keys are made
   * as new BigDecimal values from intValue, giving scale zero, because BigDecimal.equals also
   * compares scale and 5 and 5.0 would otherwise be different keys.
   */
  private HashMap<BigDecimal, DefaultMutableTreeNode> treeNodeMap = new HashMap();
  /**
   * Filled by SaveAction just before a save with each inserted row's temporary id and internal row
   * number, then read and cleared by the store listener, which rekeys the tree nodes to the ids
   * the rows hold after storing.
   */
  private HashMap<BigDecimal, Long> newRowIdMap = new HashMap();
  /**
   * Result handed back by select. SelectAction replaces it only when at least one tree path is
   * selected, so it stays null if the frame closes without that.
   */
  private RecordSet selectedRecords;
  /**
   * Department record fetched in loadInitialData when a template code is configured; addNewNode
   * copies its fields into each new row. It stays null when no template code is set or when the
   * unit or department lookup returns false.
   */
  private Record templetRecord = null;
  /**
   * Regular expression that a changed department code must match; an empty rule means no check.
   * The code validator compiles it into deptCodePattern on each check, so the stored pattern is
   * only a cache of the last compile.
   */
  private String unitCodeRule = "";
  private Pattern deptCodePattern;
  /**
   * Numbering rule for department numbers, looked up with the key DP; the number validator
   * compiles it into deptNumPattern whenever a changed number is checked, and an empty rule
   * disables the check.
   */
  private String unitNumberRule = "";
  private Pattern deptNumPattern;
  /**
   * The manual-editing and multi-address settings, the privilege name and its granted flag decide
   * which address fields applyInitialData leaves editable, whether the unit address button shows,
   * and how the unit address dialog is opened.
   */
  private boolean addressManualDisabled = false;
  private boolean multiAddressEnabled = false;
  private String addressPrivilege = null;
  private boolean addressPrivilegeGranted;
  /**
   * Internal row seen by the navigation listener last time, so events that stay on the same row do
   * not refetch its attributes. Long.MAX_VALUE marks a new row being edited, so the next move
   * always triggers a fetch.
   */
  private long lastInternalRow = -1L;

  /**
   * Builds a tree label from the current row of deptDataSet, not from a given node, so callers
   * must make the node's row current first. For number 01 and name Sales the label is "[01]
   * Sales"; with an empty number it is "[] Sales".
   */
  private String formatNodeLabel() {
    return new StringBuilder("[").append(this.deptDataSet.getString("DEPT_NUM")).append("] ")
        .append(this.deptDataSet.getString("DEPT_NAME")).toString();
  }

  /**
   * Adds the node and then each child subtree in turn, giving a pre-order list in which every
   * parent precedes its descendants. DeleteItemAction walks that list, so a parent row is removed
   * on the server before any of its children.
   */
  private void collectSubtree(DefaultMutableTreeNode node, ArrayList<DefaultMutableTreeNode> collector) {
    collector.add(node);
    for (int i = 0; i < node.getChildCount(); ++i) {
      this.collectSubtree((DefaultMutableTreeNode) node.getChildAt(i), collector);
    }
  }

  /**
   * Runs on the worker thread during the first open and returns five record sets in a fixed order:
   * the boolean, unit status, licence type and department status code lists, then the attribute
   * definitions. applyInitialData reads them back by the same indexes, so adding or moving a set
   * means changing both methods.
   */
  private Object loadInitialData() throws Exception {
    RecordSet[] results = new RecordSet[5];
    results[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    results[1] = SysCodeHelper.getRecordSet("UNIT_STATUS");
    results[2] = SysCodeHelper.getRecordSet("LIC_TYPE");
    results[3] = SysCodeHelper.getRecordSet("DEPT_STATUS");
    results[4] = DepartmentAttributeDefinitionHelper.getRecordSet();
    // The template lookup runs only when a template code is configured. An optional domain id
    // replaces the session owner id with that domain's unit id; the template code is then resolved
    // to a unit id, and the department is fetched with the key pair unit id and owner id.
    String templetCode = SysParameterHelper.getValue("TEMPLET_DEPARTMENT_CODE");
    if (templetCode.length() > 0) {
      // ownerIdHolder is reused as the output holder for all three remote calls, and it is given a
      // fresh empty result container before each one, so results never mix. messageHolder receives
      // any server message but is not read here.
      VariantHolder ownerIdHolder = new VariantHolder();
      VariantHolder messageHolder = new VariantHolder();
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      String templetDomainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
      if (templetDomainId.length() > 0) {
        SysDomain domainRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
            .newStub(SysDomain.class);
        ownerIdHolder.value = new TransientRecordSet();
        if (domainRef.get(templetDomainId, ownerIdHolder, messageHolder)) {
          ownerId = ((RecordSet) ownerIdHolder.value).getRecord(0).getField("UNIT_ID").getNumber();
        }
      }

      ownerIdHolder.value = new TransientRecordSet();
      SysUnit unitRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnit.class);
      if (unitRef.get(templetCode, ownerIdHolder, messageHolder)) {
        BigDecimal unitId = ((RecordSet) ownerIdHolder.value).getRecord(0).getField("UNIT_ID").getNumber();
        Department deptRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
            .newStub(Department.class);
        // Department.get fills two record sets, the department rows first and its attribute rows
        // second; only the first record of the first set is kept as the template, and the
        // attribute rows are not used.
        ownerIdHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
        if (deptRef.get(new Object[] {unitId, ownerId}, ownerIdHolder, messageHolder)) {
          RecordSet[] recordSets = (RecordSet[]) ownerIdHolder.value;
          this.templetRecord = recordSets[0].getRecord(0);
        }
      }
    }

    // Apart from the code rule, each setting is looked up in a PatternedCodeTable with a
    // one-element key, DP for the number rule and DEPARTMENT for the address settings. BoolStr
    // turns the address flags into booleans. A null or empty addressPrivilege later makes
    // loadPermissions grant address rights without a server check.
    this.unitCodeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");
    this.unitNumberRule = (new PatternedCodeTable(SysParameterHelper.getValue("UNIT_NUMBER_MATCHING_RULE")))
        .get(new String[] { "DP" }, null);
    this.addressManualDisabled = BoolStr
        .getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")))
            .get(new String[] { "DEPARTMENT" }, null));
    this.multiAddressEnabled = BoolStr
        .getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED")))
            .get(new String[] { "DEPARTMENT" }, null));
    this.addressPrivilege = (new PatternedCodeTable(SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE")))
        .get(new String[] { "DEPARTMENT" }, null);
    return results;
  }

  /**
   * Runs on the event thread inside the first-open hook with the array from loadInitialData. It
   * fills the four code lists, builds or removes the attribute tab, collects the attribute editors
   * and applies the address settings to deptEditableMap; an exception here makes the hook report
   * it and close the frame.
   */
  private void applyInitialData(Object initialData) throws Exception {
    RecordSet booleanRecords = ((RecordSet[]) initialData)[0];
    RecordSet unitStatusRecords = ((RecordSet[]) initialData)[1];
    RecordSet licTypeRecords = ((RecordSet[]) initialData)[2];
    RecordSet deptStatusRecords = ((RecordSet[]) initialData)[3];
    DataSetHelper.loadFromRecordSet(this.booleanSet, booleanRecords);
    DataSetHelper.loadFromRecordSet(this.unitStatusSet, unitStatusRecords);
    DataSetHelper.loadFromRecordSet(this.licTypeSet, licTypeRecords);
    DataSetHelper.loadFromRecordSet(this.deptStatusSet, deptStatusRecords);
    RecordSet attrDefinitionRecords = ((RecordSet[]) initialData)[4];
    // With no attribute definitions the attribute tab is removed entirely. Otherwise the property
    // list builds its editors from the definitions, and deptAttrSet is saved into deptAttrRecords
    // so that record set has the attribute layout before saveAttributes or the load listener use
    // it. A build failure is only printed.
    if (attrDefinitionRecords.recordCount() == 0) {
      this.tabbedPane.removeTabAt(this.tabbedPane.indexOfComponent(this.propertyPanel));
    } else {
      try {
        this.propertyList.build(attrDefinitionRecords);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      DataSetHelper.saveToRecordSet(this.deptAttrSet, this.deptAttrRecords, true, null);
    }

    // Only direct children of propertyList and the children of panels one level down are searched,
    // so an editor nested deeper would not be enabled or disabled together with the others in
    // updateActionStates.
    for (int i = 0; i < this.propertyList.getComponentCount(); ++i) {
      if (this.propertyList.getComponent(i) instanceof DataSetAware) {
        this.dataAwareComponents.add((DataSetAware) this.propertyList.getComponent(i));
      } else if (this.propertyList.getComponent(i) instanceof JPanel) {
        JPanel panel = (JPanel) this.propertyList.getComponent(i);

        for (int j = 0; j < panel.getComponentCount(); ++j) {
          if (panel.getComponent(j) instanceof DataSetAware) {
            this.dataAwareComponents.add((DataSetAware) panel.getComponent(j));
          }
        }
      }
    }

    // Any one of the three conditions locks the five typed address fields. Disabled manual editing
    // alone leaves the address find button and the LM code field and button usable, so the address
    // can still change through the address editor; multi-address mode or a missing privilege locks
    // those as well.
    if (this.addressManualDisabled || this.multiAddressEnabled || !this.addressPrivilegeGranted) {
      DataSetAware[] addressAwares = new DataSetAware[] { this.addressField, this.provinceField, this.cityField,
          this.districtField, this.postcodeField };
      int count = addressAwares.length;

      for (int j = 0; j < count; ++j) {
        DataSetAware aware = addressAwares[j];
        this.deptEditableMap.put(aware, false);
      }

      if (this.multiAddressEnabled || !this.addressPrivilegeGranted) {
        this.deptEditableMap.put(this.addressFindButton, false);
        this.deptEditableMap.put(this.lmCodeField, false);
        this.deptEditableMap.put(this.lmFindButton, false);
      }
    }

    // Without multi-address mode the unit address button is hidden together with the component
    // just before it on the toolbar, which is the separator buildComponents adds ahead of that
    // button.
    if (!this.multiAddressEnabled) {
      this.toolBar.getComponentAtIndex(this.toolBar.getComponentIndex(this.unitAddressButton) - 1).setVisible(false);
      this.unitAddressButton.setVisible(false);
    }

  }

  /**
   * Copies the property list's values into deptAttrSet so the attribute rows match what the user
   * entered. If the list is unchanged it only runs verify. Any failure switches to the attribute
   * tab and is rethrown as a RuntimeException carrying only the original message, so whenever the
   * method returns it returns true.
   */
  private boolean saveAttributes() {
    try {
      if (this.propertyList.isModified()) {
        this.deptAttrRecords.clear();
        this.propertyList.store(this.deptAttrRecords);

        int i;
        int index;
        String text;
        // Rows are walked backwards so deleteRow cannot shift rows that are still to be visited. A
        // row whose type is still listed keeps or updates its trimmed value, or is deleted when
        // the value is blank; a row whose type is no longer listed is deleted. Matched records are
        // removed so only new types remain.
        for (i = this.deptAttrSet.rowCount() - 1; i >= 0; --i) {
          this.deptAttrSet.goToRow(i);
          if ((index = this.deptAttrRecords.locate(0, "ATTR_TYPE", this.deptAttrSet.getString("ATTR_TYPE"),
              0)) >= 0) {
            text = this.deptAttrRecords.getRecord(index).getField("ATTR_VAL").getString().trim();
            if (text.length() > 0) {
              if (!this.deptAttrSet.getString("ATTR_VAL").equals(text)) {
                this.deptAttrSet.setString("ATTR_VAL", text);
              }
            } else {
              this.deptAttrSet.deleteRow();
            }

            this.deptAttrRecords.delete(index);
          } else {
            this.deptAttrSet.deleteRow();
          }
        }

        // Example: stored rows A=x and B=y, list values A="x ", B="" and C=z. The backward pass
        // leaves A unchanged because the trimmed value equals x, deletes B because its value is
        // blank, and removes both records, so this loop inserts only C=z. Blank values of new
        // types are skipped, never inserted.
        for (i = 0; i < this.deptAttrRecords.recordCount(); ++i) {
          text = this.deptAttrRecords.getRecord(i).getField("ATTR_VAL").getString().trim();
          if (text.length() > 0) {
            this.deptAttrSet.insertRow(false);
            this.deptAttrSet.setString("ATTR_TYPE",
                this.deptAttrRecords.getRecord(i).getField("ATTR_TYPE").getString());
            this.deptAttrSet.setString("ATTR_VAL", text);
            this.deptAttrSet.post();
          }
        }

        return true;
      } else {
        this.propertyList.verify();
        return true;
      }
    } catch (Exception ex) {
      this.tabbedPane.setSelectedComponent(this.propertyPanel);
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Reads the DEPT_ID key from the given internal row, or from the current row when the argument
   * is negative, as every caller here passes -1. With one key field it returns the bare value
   * instead of a one-element array, and that value is what the remote get, add and modify calls
   * receive.
   */
  protected Object buildKey(long internalRow) {
    String[] keyFields = new String[] { "DEPT_ID" };
    if (keyFields != null && keyFields.length != 0) {
      Object[] val = new Object[keyFields.length];
      Variant v = new Variant();

      for (int i = 0; i < keyFields.length; ++i) {
        if (internalRow >= 0L) {
          this.deptDataSet.getVariant(keyFields[i], internalRow, v);
        } else {
          this.deptDataSet.getVariant(keyFields[i], v);
        }

        val[i] = v.getAsObject();
      }

      if (keyFields.length > 1) {
        return val;
      } else {
        return val[0];
      }
    } else {
      return null;
    }
  }

  /**
   * Hides or shows the tree pane only when the state actually changes, and does nothing to the
   * layout at design time. Hiding saves the split pane border before replacing it with an empty
   * one and sets the divider to zero; showing restores the default divider size of a new
   * JSplitPane and the saved border, then the frame is packed.
   */
  private void setTreeHidden(boolean hidden) {
    if (this.treeHidden != hidden) {
      this.treeHidden = hidden;
      if (!Beans.isDesignTime()) {
        if (hidden) {
          this.splitPane.setLeftComponent(null);
          this.savedSplitBorder = this.splitPane.getBorder();
          this.splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
          this.splitPane.setDividerSize(0);
        } else {
          this.splitPane.setLeftComponent(this.treeScrollPane);
          this.splitPane.setDividerSize((new JSplitPane()).getDividerSize());
          if (this.savedSplitBorder != null) {
            this.splitPane.setBorder(this.savedSplitBorder);
          }
        }

        this.pack();
      }

    }
  }

  /**
   * Turns the frame into a picker. multiSelect chooses discontiguous selection (TreeSelectionModel
   * mode 4) over single selection (mode 1), and leafOnly limits what SelectAction copies. The
   * result is read after showAsDialog returns, so it is whatever SelectAction stored, or null when
   * it stored nothing.
   */
  public RecordSet select(Component parent, boolean leafOnly, boolean multiSelect) {
    this.selectMode = true;
    this.leafOnlySelect = leafOnly;
    this.deptTree.getSelectionModel().setSelectionMode(multiSelect ? 4 : 1);
    this.selectedRecords = null;
    JInternalDialog.showAsDialog(parent, this);
    return this.selectedRecords;
  }

  /**
   * Hides the tree and stores the key before the frame is shown, so the refresh started on first
   * open reads only the matching department. A desktop parent gets the frame added directly, after
   * it is detached from any earlier parent; a null parent only makes it visible, and any other
   * parent shows it as a dialog.
   */
  public void showByKey(Component parent, Object key) {
    this.setTreeHidden(true);
    this.filterKey = key;

    if (parent == null) {
      this.setVisible(true);
    } else if (parent instanceof JDesktopPane) {
      if (this.getParent() != null) {
        this.getParent().remove(this);
      }

      ((JDesktopPane) parent).add(this);
      this.setVisible(true);
    } else {
      JInternalDialog.showAsDialog(parent, this);
    }

  }

  /**
   * Runs on the worker thread right after loadInitialData, which must come first because it sets
   * addressPrivilege. Each permission is checked separately against the server; a null or empty
   * privilege name grants address rights without asking.
   */
  private void loadPermissions() throws Exception {
    VariantHolder reasonHolder = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "DEPARTMENT_VIEW", Global.UNKNOWN_ID, reasonHolder);
    this.canAdd = SysUserPaHelper.validate(null, "DEPARTMENT_ADD", Global.UNKNOWN_ID, reasonHolder);
    this.canModify = SysUserPaHelper.validate(null, "DEPARTMENT_MODIFY", Global.UNKNOWN_ID, reasonHolder);
    this.canDelete = SysUserPaHelper.validate(null, "DEPARTMENT_DELETE", Global.UNKNOWN_ID, reasonHolder);
    this.addressPrivilegeGranted = this.addressPrivilege == null || this.addressPrivilege.length() == 0 || SysUserPaHelper
        .validate(null, this.addressPrivilege, Global.UNKNOWN_ID, reasonHolder);
  }

  /**
   * Checks required columns in a fixed order and throws for the first missing one, so only one
   * problem is reported per post. Text columns count as missing when empty and code columns when
   * null; for the code columns the exception names the description column the combo shows, and
   * focus moves to that combo first.
   */
  private void validateRequiredColumns(ReadWriteRow row, ReadRow originalRow) throws Exception {
    if (row.getString("DEPT_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DEPT_CODE"), this.deptCodeField);
    } else if (row.getString("DEPT_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DEPT_NUM"), this.deptNumField);
    } else if (row.getString("DEPT_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DEPT_NAME"), this.deptNameField);
    } else if (row.isNull("RECRUITABLE")) {
      this.recruitableCombo.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("RECRUITABLE_DESC"), this.recruitableCombo);
    } else if (row.isNull("SHARED")) {
      this.sharedCombo.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("SHARED_DESC"), this.sharedCombo);
    } else if (row.isNull("UNIT_STATUS")) {
      this.unitStatusCombo.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("UNIT_STATUS_DESC"), this.unitStatusCombo);
    } else if (row.isNull("DEPT_STATUS")) {
      this.deptStatusCombo.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("DEPT_STATUS_DESC"), this.deptStatusCombo);
    }
  }

  /**
   * Rebuilds the whole tree from deptDataSet with data set events off and suppressEvents set.
   * Sorting by level, parent and code puts every parent row before its children, so a single pass
   * can attach each row to a node already in treeNodeMap; afterwards the sort returns to DEPT_ID
   * order.
   */
  private void rebuildTree() {
    this.suppressEvents = true;
    this.deptDataSet.enableDataSetEvents(false);

    try {
      this.deptDataSet.setSort(new SortDescriptor("IDX_TREE$", new String[] { "DEPT_LVL", "SUP_DEPT_ID", "DEPT_CODE" },
          new boolean[1], Locale.getDefault().toString(), 1));
      this.treeNodeMap.clear();
      DepartmentFrame.NodeInfo rootInfo = new DepartmentFrame.NodeInfo();
      rootInfo.nodeId = BigDecimal.ZERO;
      rootInfo.nodeLabel = DataModel.getDefault().getCaption("DEPARTMENT");
      DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootInfo, true);
      this.treeNodeMap.put(rootInfo.nodeId, rootNode);
      this.deptTree.setModel(new DefaultTreeModel(rootNode, true));
      DefaultMutableTreeNode parentNode = rootNode;
      BigDecimal lastParentId = rootInfo.nodeId;
      this.deptDataSet.first();

      // Example: rows 10 with no parent, 20 and 21 with parent 10, and 30 with parent 99, which is
      // not loaded. Row 10 goes under the root, row 20 looks up node 10, row 21 reuses the cached
      // parent, and row 30 finds no parent and is left out; lastParentId then becomes null, so the
      // next row looks its parent up again.
      for (int i = 0; i < this.deptDataSet.getRowCount(); ++i) {
        DepartmentFrame.NodeInfo nodeInfo = new DepartmentFrame.NodeInfo();
        nodeInfo.nodeId = new BigDecimal(this.deptDataSet.getBigDecimal("DEPT_ID").intValue());
        nodeInfo.nodeLabel = this.formatNodeLabel();
        // A null parent is read as 0, the id given to the root, so top-level departments hang
        // directly under the root and reuse the cached root parent without a map lookup.
        BigDecimal supDeptId = new BigDecimal(
            this.deptDataSet.isNull("SUP_DEPT_ID") ? 0 : this.deptDataSet.getBigDecimal("SUP_DEPT_ID").intValue());
        if (!supDeptId.equals(lastParentId)) {
          parentNode = this.treeNodeMap.get(supDeptId);
          if (parentNode != null) {
            lastParentId = supDeptId;
            this.deptTree.expandPath(new TreePath(parentNode.getPath()));
          }
        }

        if (parentNode == null) {
          lastParentId = null;
        } else {
          DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(nodeInfo, true);
          parentNode.insert(currentNode, parentNode.getChildCount());
          this.treeNodeMap.put(nodeInfo.nodeId, currentNode);
        }

        this.deptDataSet.next();
      }

      ((DefaultTreeModel) this.deptTree.getModel()).reload();
      this.deptDataSet.setSort(new SortDescriptor("PK$", new String[] { "DEPT_ID" }, new boolean[1],
          Locale.getDefault().toString(), 3));
    } finally {
      this.suppressEvents = false;
      this.deptDataSet.enableDataSetEvents(true);
    }

    // Selecting the first row fires the selection listener, which locates that row and so triggers
    // the attribute fetch; with no rows no selection event fires, so the action states are
    // refreshed here instead.
    if (this.deptTree.getRowCount() > 0) {
      this.deptTree.setSelectionRow(0);
      this.deptTree.expandPath(this.deptTree.getPathForRow(0));
    } else {
      this.updateActionStates();
    }

  }

  /**
   * Adds an unsaved department row under parentNode together with its tree node. Any open edit is
   * posted first; if posting fails the error goes to the registered exception listeners, or is
   * rethrown when there are none, and nothing is added.
   */
  private void addNewNode(DefaultMutableTreeNode parentNode) {
    if (this.deptDataSet.isEditing()) {
      try {
        this.deptDataSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(this.deptDataSet, null, ex));
          return;
        }

        throw ex;
      }
    }

    // A root parent means a new top-level department. Otherwise the parent node is selected first,
    // unless it already is, so the selection listener makes its row current, because the new row's
    // level is read from that row.
    boolean newMainDept = parentNode.isRoot();
    if (!newMainDept && (this.deptTree.getSelectionPath() == null
        || this.deptTree.getSelectionPath().getLastPathComponent() != parentNode)) {
      this.deptTree.setSelectionPath(new TreePath(parentNode.getPath()));
    }

    // From here suppressEvents keeps the selection and column listeners from reacting while the
    // row and its node are built; it is cleared in the finally block.
    this.suppressEvents = true;

    try {
      // The level is the parent's level plus one, or 1 for a top-level department: a parent at
      // level 2 gives a child at level 3.
      BigDecimal deptLvl = BigDecimal.ZERO;
      if (!newMainDept) {
        deptLvl = new BigDecimal(this.deptDataSet.getBigDecimal("DEPT_LVL").intValue());
      }

      this.deptDataSet.insertRow(false);
      // Temporary ids count down from -1 as -1, -2 and so on, so they stay apart from the
      // non-negative ids that updateStatusLabels treats as existing units and that the store
      // listener later replaces.
      this.deptDataSet.setBigDecimal("DEPT_ID", new BigDecimal(this.tempIdCounter--));
      if (!newMainDept) {
        this.deptDataSet.setBigDecimal("SUP_DEPT_ID", ((DepartmentFrame.NodeInfo) parentNode.getUserObject()).nodeId);
      }

      this.deptDataSet.setBigDecimal("DEPT_LVL", deptLvl.add(new BigDecimal(1)));
      this.deptDataSet.setString("DEPT_NAME", MessageFormat
          .format(DataModel.getDefault().getCaption("NEW_VALUE"), DataModel.getDefault().getCaption("DEPARTMENT")));
      DepartmentFrame.NodeInfo unusedInfo = new DepartmentFrame.NodeInfo();
      this.currentNode = new DepartmentFrame.NodeInfo();
      this.currentNode.nodeId = this.deptDataSet.getBigDecimal("DEPT_ID");
      this.currentNode.nodeLabel = this.formatNodeLabel();
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(this.currentNode, true);
      parentNode.insert(node, parentNode.getChildCount());
      ((DefaultTreeModel) this.deptTree.getModel()).reload(parentNode);
      this.treeNodeMap.put(this.currentNode.nodeId, node);
      // Selecting the new node while suppressEvents is set leaves the data set on the new row
      // instead of letting the selection listener locate another row.
      this.deptTree.setSelectionPath(new TreePath(node.getPath()));
      // Copies every template field that deptDataSet also has, except the identity, code, name,
      // number, hierarchy, operator and update-time fields, converting each to the column's data
      // type; those excluded fields keep the values set above.
      if (this.templetRecord != null) {
        for (int i = 0; i < this.templetRecord.fieldCount(); ++i) {
          String fieldName = this.templetRecord.getFormat().getFields().get(i).getName();
          if (!fieldName.equals("DEPT_ID") && !fieldName.equals("DEPT_CODE") && !fieldName.equals("DEPT_NAME")
              && !fieldName.equals("DEPT_NUM") && !fieldName.equals("SUP_DEPT_ID") && !fieldName.equals("DEPT_LVL")
              && !fieldName.equals("OPR_ID") && !fieldName.equals("OPR_CODE") && !fieldName.equals("OPR_NAME")
              && !fieldName.equals("UPD_TIME") && this.deptDataSet.hasColumn(fieldName) != null) {
            this.deptDataSet.setVariant(fieldName, DataSetHelper.getValueFromField(
                this.deptDataSet.getColumn(fieldName).getDataType(), this.templetRecord.getField(fieldName)));
          }
        }
      }

      // The frame is marked modified directly, which disables the tree and the new-item actions
      // until the row is saved or cancelled.
      this.modified = true;
      this.updateActionStates();
    } finally {
      this.suppressEvents = false;
    }

  }

  /**
   * Recomputes toolbar actions, update permissions and editor enablement from the modified flag,
   * the permissions and the current row. It returns at once off the event thread, so calls made
   * during worker code have no effect and the states are recomputed by a later call.
   */
  private void updateActionStates() {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }
    // The select button and the separator added right after it show only in select mode.
    this.selectButton.setVisible(this.selectMode);
    this.toolBar.getComponent(this.toolBar.getComponentIndex(this.selectButton) + 1).setVisible(this.selectMode);
    // Each action is set to the opposite state first, so the final call always changes it.
    boolean canSelect = this.selectMode && !this.deptDataSet.isEmpty() && !this.modified;
    this.selectAction.setEnabled(!canSelect);
    this.selectAction.setEnabled(canSelect);
    boolean canRefresh = !this.modified;
    this.refreshAction.setEnabled(!canRefresh);
    this.refreshAction.setEnabled(canRefresh);
    // Updates stay allowed on a new row even without modify permission, so a user who may only add
    // can still fill in the new department before saving.
    this.deptDataSet.setEnableUpdate(this.canModify || this.deptDataSet.isEditingNewRow());
    this.deptAttrSet.setEnableUpdate(this.canModify || this.deptDataSet.isEditingNewRow());
    // Adding a sibling needs only add permission, while adding a sub-item also needs a row to hang
    // it under; delete needs a row but, unlike the others, is allowed while modified.
    boolean canNewItem = this.canAdd && !this.modified;
    boolean canNewSubItem = this.canAdd && (!this.deptDataSet.isEmpty() || this.deptDataSet.isEditingNewRow())
        && !this.modified;
    boolean canSave = this.modified;
    boolean canCancel = this.modified;
    boolean canDeleteItem = this.canDelete && (!this.deptDataSet.isEmpty() || this.deptDataSet.isEditingNewRow());
    this.newItemAction.setEnabled(!canNewItem);
    this.newSubItemAction.setEnabled(!canNewSubItem);
    this.saveAction.setEnabled(!canSave);
    this.cancelAction.setEnabled(!canCancel);
    this.deleteItemAction.setEnabled(!canDeleteItem);
    this.newItemAction.setEnabled(canNewItem);
    this.newSubItemAction.setEnabled(canNewSubItem);
    this.saveAction.setEnabled(canSave);
    this.cancelAction.setEnabled(canCancel);
    this.deleteItemAction.setEnabled(canDeleteItem);
    // Disabling the tree while modified forces save or cancel before the user can move to another
    // department.
    this.deptTree.setEnabled(!this.modified);
    this.updateStatusLabels();
    // The unit address action needs rows, no pending changes and multi-address mode, because it
    // writes its results straight into the current row.
    boolean canEditAddress = !this.deptDataSet.isEmpty() && !this.modified && this.multiAddressEnabled;
    this.unitAddressAction.setEnabled(!canEditAddress);
    this.unitAddressAction.setEnabled(canEditAddress);
    // Editors are editable with modify permission or on a new row, and only when a row exists; the
    // maps hold each component's own limit, which enableDataAwareComponents applies on top of this
    // flag.
    boolean editable = (this.canModify || this.deptDataSet.isEditingNewRow())
        && (!this.deptDataSet.isEmpty() || this.deptDataSet.isEditingNewRow());
    DataSetHelper.enableDataAwareComponents(this.deptEditableMap, editable);
    DataSetHelper.enableDataAwareComponents(this.deptAttrEditableMap, editable);
    // The attribute editors follow only whether a row exists, independent of the permissions.
    if (this.deptDataSet.isEmpty() && !this.deptDataSet.isEditingNewRow()) {
      for (DataSetAware comp : this.dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(comp, false);
      }
    } else {
      boolean enabled = true;
      for (DataSetAware comp : this.dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(comp, enabled);
      }
    }
  }

  /**
   * Relabels the selected node from the current row and reloads just that node, so it assumes the
   * selected node belongs to the current row.
   */
  private void refreshSelectedNodeLabel() {
    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) this.deptTree
        .getLastSelectedPathComponent();
    if (selectedNode != null) {
      ((DepartmentFrame.NodeInfo) selectedNode.getUserObject()).nodeLabel = this.formatNodeLabel();
      ((DefaultTreeModel) this.deptTree.getModel()).reload(selectedNode);
    }
  }

  /**
   * ownedUnit is 1 when the unit has no controlling unit or is controlled by the session owner,
   * and 0 otherwise. For units of another owner every mapped editor is disabled except the five
   * listed below, which keep the state updateActionStates gave them; the code field and its find
   * button are editable only on a new row.
   */
  private void updateFieldEditStates() {
    int ownedUnit = !this.deptDataSet.isNull("CTRL_UNIT_ID")
        && !this.deptDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID")) ?
            0 :
            1;

    for (DataSetAware aware : this.deptEditableMap.keySet()) {
      if (aware != this.deptBizArea && aware != this.manNumField && aware != this.manFindButton
          && aware != this.deptStatusCombo && aware != this.deptNumField) {
        DataSetHelper.enableDataAwareComponent(aware,
            this.deptEditableMap.get(aware).booleanValue() && ownedUnit != 0);
      }
    }

    for (DataSetAware aware : this.deptAttrEditableMap.keySet()) {
      DataSetHelper.enableDataAwareComponent(aware,
          this.deptAttrEditableMap.get(aware).booleanValue() && ownedUnit != 0);
    }

    if (this.deptDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent(this.deptCodeField, true);
      DataSetHelper.enableDataAwareComponent(this.deptCodeFindButton, true);
    } else {
      DataSetHelper.enableDataAwareComponent(this.deptCodeField, false);
      DataSetHelper.enableDataAwareComponent(this.deptCodeFindButton, false);
    }

  }

  /**
   * Field edit states are recomputed only for rows that may be updated or have status bit 4, the
   * bit SaveAction uses to choose add over modify. The footer labels show only for such bit-4
   * rows.
   */
  private void updateStatusLabels() {
    if ((!this.deptDataSet.isEmpty() && this.deptDataSet.isEnableUpdate()) || (this.deptDataSet.getStatus() & 4) != 0) {
      this.updateFieldEditStates();
    }

    // A non-negative DEPT_ID on such a row means the row took over an existing unit through the
    // code field, so the extend label shows; a null or negative temporary id shows the new label.
    // For example -3 after addNewNode gives the new label, and 57 after picking unit 57 gives the
    // extend label.
    if ((this.deptDataSet.getStatus() & 4) != 0) {
      this.extendObjectLabel.setVisible(!this.deptDataSet.isNull("DEPT_ID")
          && this.deptDataSet.getBigDecimal("DEPT_ID").compareTo(BigDecimal.ZERO) != -1);
      this.newObjectLabel.setVisible(!this.extendObjectLabel.isVisible());
    } else {
      this.extendObjectLabel.setVisible(false);
      this.newObjectLabel.setVisible(false);
    }

  }

  /**
   * Builds the components, starts with an empty tree model and lets any attribute value change
   * mark the frame modified through setModified. Loading data waits for the first
   * internalFrameOpened event.
   */
  public DepartmentFrame() {
    this.setBounds(0, 0, 600, 420);
    // 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so closing is left to the internalFrameClosing
    // handler and its unsaved-changes prompt.
    this.setDefaultCloseOperation(0);

    try {
      // A failure while building is only printed, so the fields used below must already exist for
      // the constructor to finish.
      this.buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.deptTree.setModel(new DefaultTreeModel(null, true));
    this.propertyList.propertiesPerRow = 2;
    this.propertyList.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        DepartmentFrame.this.setModified(true);
      }
    });
    this.pack();
  }

  /**
   * Changes the flag only on a real change. Clearing it first merges the pending changes of both
   * data sets so they count as the saved state; setting it only refreshes the action states.
   */
  private void setModified(boolean modified) {
    if (this.modified != modified) {
      if (!modified) {
        if (this.deptDataSet.changesPending()) {
          this.deptDataSet.mergeChanges(true);
        }

        if (this.deptAttrSet.changesPending()) {
          this.deptAttrSet.mergeChanges(true);
        }
      }

      this.modified = modified;
      this.updateActionStates();
    }
  }

  /**
   * Creates the data sets and the whole component tree. Columns get only a model string, and the
   * code reads them by the part after the dot, such as DEPT_CODE, so renaming a model field means
   * renaming every getString, setString and setColumnName that uses it.
   */
  private void buildComponents() throws Exception {
    this.booleanSet = new StorageDataSet();
    Column booleanSetCodeCol = new Column();
    booleanSetCodeCol.setModel("SYS_CODE_DTL.CODE");
    Column booleanSetDescCol = new Column();
    booleanSetDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
    this.booleanSet.setColumns(new Column[] { booleanSetCodeCol, booleanSetDescCol });
    this.booleanSet.open();
    this.unitStatusSet = new StorageDataSet();
    Column unitStatusSetCodeCol = new Column();
    unitStatusSetCodeCol.setModel("SYS_CODE_DTL.CODE");
    Column unitStatusSetDescCol = new Column();
    unitStatusSetDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
    this.unitStatusSet.setColumns(new Column[] { unitStatusSetCodeCol, unitStatusSetDescCol });
    this.unitStatusSet.open();
    this.licTypeSet = new StorageDataSet();
    Column licTypeSetCodeCol = new Column();
    licTypeSetCodeCol.setModel("SYS_CODE_DTL.CODE");
    Column licTypeSetDescCol = new Column();
    licTypeSetDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
    this.licTypeSet.setColumns(new Column[] { licTypeSetCodeCol, licTypeSetDescCol });
    this.licTypeSet.open();
    this.deptStatusSet = new StorageDataSet();
    Column deptStatusSetCodeCol = new Column();
    deptStatusSetCodeCol.setModel("SYS_CODE_DTL.CODE");
    Column deptStatusSetDescCol = new Column();
    deptStatusSetDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
    this.deptStatusSet.setColumns(new Column[] { deptStatusSetCodeCol, deptStatusSetDescCol });
    this.deptStatusSet.open();
    // deptDataSet gets its listeners and its provider before its columns. The provider reads
    // through deptBean on wireWorker, and internalFrameOpened enables it on first open.
    this.deptDataSet = new StorageDataSet();
    this.deptDataSet.addEditListener(new DepartmentFrame.DataSetEditListener());
    this.deptDataSet.addStoreListener(new DepartmentFrame.DataSetStoreListener());
    this.deptDataSet.setProvider(new RecordSetProvider(this.deptBean, this.wireWorker));
    this.deptDataSet.addLoadListener(new DepartmentFrame.DataSetLoadListener());
    this.deptDataSet.addNavigationListener(new DepartmentFrame.DataSetNavigationListener());
    Column ownerIdColumn = new Column();
    ownerIdColumn.setVisible(0);
    ownerIdColumn.setModel("SYS_UNIT_OWNER.OWNER_ID");
    Column column_1 = new Column();
    column_1.setVisible(0);
    column_1.setModel("DEPARTMENT.DEPT_ID");
    Column column_2 = new Column();
    // The code column has both a validator, which resolves existing units on new rows, and a
    // custom editor, which opens the unit picker.
    column_2.addColumnChangeListener(new DepartmentFrame.DataSetDeptCodeColumnChangeListener());
    column_2.addColumnCustomEditListener(new DepartmentFrame.DataSetDeptCodeColumnCustomEditListener());
    column_2.setModel("DEPARTMENT.DEPT_CODE");
    Column column_3 = new Column();
    column_3.addColumnChangeListener(new DepartmentFrame.DataSetDeptNumColumnChangeListener());
    column_3.setModel("DEPARTMENT.DEPT_NUM");
    Column column_4 = new Column();
    column_4.addColumnChangeListener(new DepartmentFrame.DataSetDeptNameColumnChangeListener());
    column_4.setModel("DEPARTMENT.DEPT_NAME");
    Column column_5 = new Column();
    column_5.setVisible(0);
    column_5.setModel("DEPARTMENT.SUP_DEPT_ID");
    Column column_6 = new Column();
    column_6.setModel("SUP_DEPT.SUP_DEPT_NUM");
    Column column_7 = new Column();
    column_7.setModel("SUP_DEPT.SUP_DEPT_NAME");
    Column column_8 = new Column();
    column_8.setModel("DEPARTMENT.DEPT_LVL");
    Column column_9 = new Column();
    column_9.setModel("DEPARTMENT.DEPT_BIZ");
    Column column_10 = new Column();
    column_10.setVisible(0);
    column_10.setModel("DEPARTMENT.MAN_ID");
    Column column_11 = new Column();
    column_11.addColumnCustomEditListener(new DepartmentFrame.DataSetSupManNumColumnCustomEditListener());
    column_11.addColumnChangeListener(new DepartmentFrame.DataSetSupManNumColumnChangeListener());
    column_11.setModel("MAN.MAN_NUM");
    Column column_12 = new Column();
    column_12.setModel("MAN.MAN_NAME");
    Column column_13 = new Column();
    column_13.setVisible(0);
    column_13.setModel("DEPARTMENT.DEPT_STATUS");
    // Each pick-list column shows DESCRIPTION from a code list and writes the matching CODE into
    // the column named in the third array, here DEPT_STATUS; the combo is bound to the description
    // column, and validateRequiredColumns checks the code column.
    Column column_14 = new Column();
    column_14
        .setPickList(new PickListDescriptor(this.deptStatusSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "DEPT_STATUS" }, "DESCRIPTION", true));
    column_14.setModel("SYS_CODE_DESC.DEPT_STATUS_DESC");
    Column column_15 = new Column();
    column_15.setVisible(0);
    column_15.setModel("DEPARTMENT.OPR_ID");
    Column column_16 = new Column();
    column_16.setModel("OPR.OPR_CODE");
    Column column_17 = new Column();
    column_17.setModel("OPR.OPR_NAME");
    Column column_18 = new Column();
    column_18.setModel("DEPARTMENT.UPD_TIME");
    Column column_19 = new Column();
    column_19.setVisible(0);
    column_19.setModel("SYS_UNIT.LIC_TYPE");
    Column column_20 = new Column();
    column_20
        .setPickList(new PickListDescriptor(this.licTypeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "LIC_TYPE" }, "DESCRIPTION", true));
    column_20.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
    Column column_21 = new Column();
    column_21.setVisible(0);
    column_21.setModel("SYS_UNIT.LIC_NUM");
    Column column_22 = new Column();
    column_22.setModel("SYS_UNIT.TEL_NUM");
    Column column_23 = new Column();
    column_23.setModel("SYS_UNIT.FAX_NUM");
    Column column_24 = new Column();
    column_24.setModel("SYS_UNIT.EMAIL_ADDR");
    Column column_25 = new Column();
    column_25.setVisible(0);
    column_25.setModel("SYS_UNIT.POSTCODE");
    Column column_26 = new Column();
    column_26.setModel("SYS_UNIT.PROVINCE");
    Column column_27 = new Column();
    column_27.setModel("SYS_UNIT.CITY");
    Column column_28 = new Column();
    column_28.setModel("SYS_UNIT.DISTRICT");
    Column column_29 = new Column();
    column_29.setVisible(0);
    // The address column is custom-editable through MasterDataSetAddressColumnCustomEditListener,
    // which may rewrite all five address columns at once.
    column_29.addColumnCustomEditListener(new DepartmentFrame.MasterDataSetAddressColumnCustomEditListener());
    column_29.setCustomEditable(true);
    column_29.setModel("SYS_UNIT.ADDRESS");
    Column column_30 = new Column();
    column_30.setModel("SYS_UNIT.WEBSITE");
    Column column_31 = new Column();
    column_31.setVisible(0);
    column_31.setModel("SYS_UNIT.LM_ID");
    Column column_32 = new Column();
    column_32.addColumnCustomEditListener(new DepartmentFrame.DataSetLmCodeColumnCustomEditListener());
    column_32.setCustomEditable(true);
    column_32.addColumnChangeListener(new DepartmentFrame.DataSetLmCodeColumnChangeListener());
    column_32.setModel("LM.LM_CODE");
    Column column_33 = new Column();
    column_33.setModel("LM.LM_NAME");
    Column column_34 = new Column();
    column_34.setVisible(0);
    column_34.setModel("SYS_UNIT.CTRL_UNIT_ID");
    Column column_35 = new Column();
    column_35.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    Column column_36 = new Column();
    column_36.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    Column column_37 = new Column();
    column_37.setVisible(0);
    column_37.setModel("SYS_UNIT.RECRUITABLE");
    Column column_38 = new Column();
    column_38
        .setPickList(new PickListDescriptor(this.booleanSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "RECRUITABLE" }, "DESCRIPTION", true));
    column_38.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
    Column column_39 = new Column();
    column_39.setVisible(0);
    column_39.setModel("SYS_UNIT.SHARED");
    Column column_40 = new Column();
    column_40
        .setPickList(new PickListDescriptor(this.booleanSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "SHARED" }, "DESCRIPTION", true));
    column_40.setModel("SYS_CODE_DESC.SHARED_DESC");
    Column column_41 = new Column();
    column_41.setModel("SYS_UNIT.INPUT_CODE");
    Column column_42 = new Column();
    column_42.setModel("SYS_UNIT.SEQ_NUM");
    Column column_43 = new Column();
    column_43.setVisible(0);
    column_43.setModel("SYS_UNIT.UNIT_STATUS");
    Column column_44 = new Column();
    column_44
        .setPickList(new PickListDescriptor(this.unitStatusSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "UNIT_STATUS" }, "DESCRIPTION", true));
    column_44.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
    Column column_45 = new Column();
    column_45.setModel("SYS_UNIT.REMARKS");
    // The code reads columns by name, so this order affects only the data set's own column order
    // and the records built from its metadata, such as those SelectAction returns.
    this.deptDataSet
        .setColumns(new Column[] { ownerIdColumn, column_1, column_2, column_3, column_4, column_5, column_6, column_7,
            column_8, column_9, column_10, column_11, column_12, column_13, column_14, column_19, column_20, column_21,
            column_22, column_23, column_24, column_25, column_26, column_27, column_28, column_29, column_30, column_31,
            column_32, column_33, column_39, column_40, column_34, column_35, column_36, column_37, column_38,
            column_41, column_42, column_43, column_44, column_15, column_16, column_17, column_18, column_45});
    this.deptDataSet.open();
    // deptAttrSet has only the attribute type and value columns; its load listener feeds the
    // loaded rows to the property list.
    this.deptAttrSet = new StorageDataSet();
    this.deptAttrSet.addLoadListener(new DepartmentFrame.DeptAttrDataSetLoadListener());
    Column column_46 = new Column();
    column_46.setModel("DEPT_ATTR.ATTR_TYPE");
    Column column_47 = new Column();
    column_47.setModel("DEPT_ATTR.ATTR_VAL");
    this.deptAttrSet.setColumns(new Column[] { column_46, column_47 });
    this.deptAttrSet.open();
    this.setTitle(DataModel.getDefault().getCaption("DEPARTMENT"));
    this.addInternalFrameListener(new DepartmentFrame.ThisInternalFrameListener());
    this.setIconifiable(true);
    this.setClosable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    this.getContentPane().setLayout(new BorderLayout());
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    // Toolbar order matters: updateActionStates shows or hides the component right after the
    // select button, and applyInitialData hides the one right before the unit address button; both
    // are separators added here.
    this.getContentPane().add(this.toolBar, "North");
    this.selectButton = new JButton();
    this.selectButton.setAction(this.selectAction);
    this.selectButton.setText("");
    this.toolBar.add(this.selectButton);
    this.toolBar.addSeparator();
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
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
    this.toolBar.addSeparator();
    this.newItemButton = new JButton();
    this.newItemButton.setAction(this.newItemAction);
    this.newItemButton.setText("");
    this.toolBar.add(this.newItemButton);
    this.newSubItemButton = new JButton();
    this.newSubItemButton.setAction(this.newSubItemAction);
    this.newSubItemButton.setText("");
    this.toolBar.add(this.newSubItemButton);
    this.deleteItemButton = new JButton();
    this.deleteItemButton.setAction(this.deleteItemAction);
    this.deleteItemButton.setText("");
    this.toolBar.add(this.deleteItemButton);
    this.toolBar.addSeparator();
    this.unitAddressButton = new JButton();
    this.unitAddressButton.setAction(this.unitAddressAction);
    this.unitAddressButton.setText("");
    this.toolBar.add(this.unitAddressButton);
    this.splitPane = new JSplitPane();
    this.getContentPane().add(this.splitPane, "Center");
    this.leftPanel = new JPanel();
    this.leftPanel.setBorder(
        new TitledBorder(null, DataModel.getDefault().getCaption("STRUCTURE"), 0, 0, null, null));
    this.leftPanel.setLayout(new BorderLayout());
    this.splitPane.setLeftComponent(this.leftPanel);
    this.treeScrollPane = new JScrollPane();
    this.leftPanel.add(this.treeScrollPane);
    // The root node stays hidden, so top-level departments appear as the first level of the tree.
    this.deptTree = new JTree();
    this.deptTree.addTreeSelectionListener(new DepartmentFrame.ListTreeTreeSelectionListener());
    this.deptTree.setRootVisible(false);
    this.deptTree.setVisibleRowCount(5);
    this.treeScrollPane.setViewportView(this.deptTree);
    // The pane's preferred size comes from the tree's viewport height, twice it wide and four
    // times it high, and the tree shows five rows.
    this.treeScrollPane.setPreferredSize(
        new Dimension(this.deptTree.getPreferredScrollableViewportSize().height * 2,
            this.deptTree.getPreferredScrollableViewportSize().height * 4));
    this.rightPanel = new JPanel();
    this.rightPanel.setLayout(new BorderLayout());
    this.splitPane.setRightComponent(this.rightPanel);
    this.contentPanel = new JPanel();
    this.contentPanel.setBorder(
        new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), 0, 0, null, null));
    // In these grid layouts the 5-pixel columns and rows are gaps and the unset ones take the
    // components. Constraints use anchor 17 (WEST) for labels and 10 (CENTER) with fill 2
    // (HORIZONTAL) for fields.
    GridBagLayout contentLayout = new GridBagLayout();
    int[] contentColumnWidths = new int[10];
    contentColumnWidths[0] = 5;
    contentColumnWidths[3] = 5;
    contentColumnWidths[6] = 5;
    contentColumnWidths[9] = 5;
    contentLayout.columnWidths = contentColumnWidths;
    contentLayout.rowHeights = new int[] { 5, 5, 5, 5 };
    this.contentPanel.setLayout(contentLayout);
    this.rightPanel.add(this.contentPanel);
    this.deptCodeLabel = new JLabel();
    this.deptCodeLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_CODE"));
    this.contentPanel
        .add(this.deptCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.deptCodePanel = new JPanel();
    this.deptCodePanel.setLayout(new BorderLayout());
    this.contentPanel.add(this.deptCodePanel,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.deptCodeFindButton = new JdbButton();
    this.deptCodeFindButton.setDataSet(this.deptDataSet);
    this.deptCodeFindButton.setColumnName("DEPT_CODE");
    this.deptCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.deptCodeFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.deptCodePanel.add(this.deptCodeFindButton, "East");
    this.deptCodeField = new JdbTextField();
    this.deptCodeField.setColumns(8);
    this.deptCodeField.setDataSet(this.deptDataSet);
    this.deptCodeField.setColumnName("DEPT_CODE");
    this.deptCodePanel.add(this.deptCodeField);
    this.deptNumLabel = new JLabel();
    this.deptNumLabel.setForeground(SystemColor.activeCaption);
    this.deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
    this.contentPanel
        .add(this.deptNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.deptNumField = new JdbTextField();
    this.deptNumField.setColumns(8);
    this.deptNumField.setDataSet(this.deptDataSet);
    this.deptNumField.setColumnName("DEPT_NUM");
    this.contentPanel.add(this.deptNumField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.deptNameLabel = new JLabel();
    this.deptNameLabel.setForeground(SystemColor.activeCaption);
    this.deptNameLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
    this.contentPanel
        .add(this.deptNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.deptNameField = new JdbTextField();
    this.deptNameField.setColumns(16);
    this.deptNameField.setDataSet(this.deptDataSet);
    this.deptNameField.setColumnName("DEPT_NAME");
    this.contentPanel.add(this.deptNameField,
        new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.tabbedPane = new JTabbedPane();
    this.contentPanel.add(this.tabbedPane,
        new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
    this.basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    int[] basicInfoColumnWidths = new int[7];
    basicInfoColumnWidths[0] = 5;
    basicInfoColumnWidths[3] = 5;
    basicInfoColumnWidths[6] = 5;
    basicInfoLayout.columnWidths = basicInfoColumnWidths;
    int[] basicInfoRowHeights = new int[11];
    basicInfoRowHeights[0] = 5;
    basicInfoRowHeights[2] = 5;
    basicInfoRowHeights[4] = 5;
    basicInfoRowHeights[6] = 5;
    basicInfoRowHeights[8] = 5;
    basicInfoRowHeights[10] = 5;
    basicInfoLayout.rowHeights = basicInfoRowHeights;
    this.basicInfoPanel.setLayout(basicInfoLayout);
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel,
        null);
    this.licTypeLabel = new JLabel();
    this.licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.LIC_TYPE_DESC"));
    this.basicInfoPanel
        .add(this.licTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.licTypeCombo = new JdbComboBox();
    this.licTypeCombo.setDataSet(this.deptDataSet);
    this.licTypeCombo.setColumnName("LIC_TYPE_DESC");
    this.licTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.basicInfoPanel.add(this.licTypeCombo,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.licNumLabel = new JLabel();
    this.licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
    this.basicInfoPanel
        .add(this.licNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.licNumField = new JdbTextField();
    this.licNumField.setDataSet(this.deptDataSet);
    this.licNumField.setColumnName("LIC_NUM");
    this.basicInfoPanel.add(this.licNumField,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitCodeLabel = new JLabel();
    this.basicInfoPanel
        .add(this.ctrlUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
    this.ctrlUnitCodeField = new JdbTextField();
    this.basicInfoPanel.add(this.ctrlUnitCodeField,
        new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // Controlling unit code and name are display-only text fields.
    this.ctrlUnitCodeField.setEditable(false);
    this.ctrlUnitCodeField.setDataSet(this.deptDataSet);
    this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
    this.ctrlUnitNameLabel = new JLabel();
    this.basicInfoPanel
        .add(this.ctrlUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
    this.ctrlUnitNameField = new JdbTextField();
    this.basicInfoPanel.add(this.ctrlUnitNameField,
        new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitNameField.setEditable(false);
    this.ctrlUnitNameField.setDataSet(this.deptDataSet);
    this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
    this.recruitableLabel = new JLabel();
    this.recruitableLabel.setForeground(SystemColor.activeCaption);
    this.recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.RECRUITABLE_DESC"));
    this.basicInfoPanel.add(this.recruitableLabel,
        new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.recruitableCombo = new JdbComboBox();
    this.recruitableCombo.setDataSet(this.deptDataSet);
    this.recruitableCombo.setColumnName("RECRUITABLE_DESC");
    this.recruitableCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.basicInfoPanel.add(this.recruitableCombo,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.sharedLabel = new JLabel();
    this.sharedLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.SHARED_DESC"));
    this.sharedLabel.setForeground(SystemColor.activeCaption);
    this.basicInfoPanel
        .add(this.sharedLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.sharedCombo = new JdbComboBox();
    this.sharedCombo.setDataSet(this.deptDataSet);
    this.sharedCombo.setColumnName("SHARED_DESC");
    this.sharedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.basicInfoPanel.add(this.sharedCombo,
        new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.inputCodeLabel = new JLabel();
    this.inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
    this.basicInfoPanel
        .add(this.inputCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.inputCodeField = new JdbTextField();
    this.inputCodeField.setColumns(8);
    this.inputCodeField.setDataSet(this.deptDataSet);
    this.inputCodeField.setColumnName("INPUT_CODE");
    this.basicInfoPanel.add(this.inputCodeField,
        new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.seqNumLabel = new JLabel();
    this.seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
    this.basicInfoPanel
        .add(this.seqNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.seqNumField = new JdbTextField();
    this.seqNumField.setColumns(8);
    this.seqNumField.setDataSet(this.deptDataSet);
    this.seqNumField.setColumnName("SEQ_NUM");
    this.basicInfoPanel.add(this.seqNumField,
        new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.unitStatusLabel = new JLabel();
    this.unitStatusLabel.setForeground(SystemColor.activeCaption);
    this.unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.UNIT_STATUS_DESC"));
    this.basicInfoPanel.add(this.unitStatusLabel,
        new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.unitStatusCombo = new JdbComboBox();
    this.unitStatusCombo.setDataSet(this.deptDataSet);
    this.unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
    this.unitStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.basicInfoPanel.add(this.unitStatusCombo,
        new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // Filler panels with vertical weight 1 take the spare height so the fields above stay packed
    // at the top of each tab.
    this.basicFillerPanel = new JPanel();
    this.basicFillerPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.basicFillerPanel,
        new GridBagConstraints(1, 10, 5, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    this.contactPanel = new JPanel();
    GridBagLayout contactLayout = new GridBagLayout();
    int[] contactRowHeights = new int[13];
    contactRowHeights[0] = 5;
    contactRowHeights[2] = 5;
    contactRowHeights[4] = 5;
    contactRowHeights[6] = 5;
    contactRowHeights[8] = 5;
    contactRowHeights[10] = 5;
    contactRowHeights[12] = 5;
    contactLayout.rowHeights = contactRowHeights;
    int[] contactColumnWidths = new int[7];
    contactColumnWidths[0] = 5;
    contactColumnWidths[3] = 5;
    contactColumnWidths[6] = 5;
    contactLayout.columnWidths = contactColumnWidths;
    this.contactPanel.setLayout(contactLayout);
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, this.contactPanel,
        null);
    this.telLabel = new JLabel();
    this.telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
    this.contactPanel
        .add(this.telLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.telField = new JdbTextField();
    this.telField.setDataSet(this.deptDataSet);
    this.telField.setColumnName("TEL_NUM");
    this.telField.setColumns(8);
    this.contactPanel
        .add(this.telField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.faxLabel = new JLabel();
    this.faxLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
    this.contactPanel
        .add(this.faxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.faxField = new JdbTextField();
    this.faxField.setDataSet(this.deptDataSet);
    this.faxField.setColumnName("FAX_NUM");
    this.faxField.setColumns(8);
    this.contactPanel
        .add(this.faxField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.emailLabel = new JLabel();
    this.emailLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
    this.contactPanel
        .add(this.emailLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.emailField = new JdbTextField();
    this.emailField.setDataSet(this.deptDataSet);
    this.emailField.setColumnName("EMAIL_ADDR");
    this.contactPanel.add(this.emailField,
        new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.websiteLabel = new JLabel();
    this.websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
    this.contactPanel
        .add(this.websiteLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.websiteField = new JdbTextField();
    this.websiteField.setDataSet(this.deptDataSet);
    this.websiteField.setColumnName("WEBSITE");
    this.contactPanel.add(this.websiteField,
        new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.provinceLabel = new JLabel();
    this.provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
    this.contactPanel
        .add(this.provinceLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.provinceField = new JdbTextField();
    this.provinceField.setDataSet(this.deptDataSet);
    this.provinceField.setColumnName("PROVINCE");
    this.contactPanel.add(this.provinceField,
        new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.cityLabel = new JLabel();
    this.cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
    this.contactPanel
        .add(this.cityLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.cityField = new JdbTextField();
    this.cityField.setDataSet(this.deptDataSet);
    this.cityField.setColumnName("CITY");
    this.contactPanel.add(this.cityField,
        new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.districtLabel = new JLabel();
    this.districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
    this.contactPanel
        .add(this.districtLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.districtField = new JdbTextField();
    this.districtField.setDataSet(this.deptDataSet);
    this.districtField.setColumnName("DISTRICT");
    this.contactPanel.add(this.districtField,
        new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.addressLabel = new JLabel();
    this.addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
    this.contactPanel
        .add(this.addressLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.addressPanel = new JPanel();
    this.addressPanel.setLayout(new BorderLayout());
    this.contactPanel.add(this.addressPanel,
        new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.addressField = new JdbTextField();
    this.addressField.setDataSet(this.deptDataSet);
    this.addressField.setColumnName("ADDRESS");
    this.addressPanel.add(this.addressField);
    this.addressFindButton = new JdbButton();
    this.addressFindButton.setDataSet(this.deptDataSet);
    this.addressFindButton.setColumnName("ADDRESS");
    this.addressFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.addressFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.addressPanel.add(this.addressFindButton, "East");
    this.postcodeLabel = new JLabel();
    this.postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
    this.contactPanel
        .add(this.postcodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.postcodeField = new JdbTextField();
    this.postcodeField.setDataSet(this.deptDataSet);
    this.postcodeField.setColumnName("POSTCODE");
    this.contactPanel.add(this.postcodeField,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodeLabel = new JLabel();
    this.lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
    this.contactPanel
        .add(this.lmCodeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodePanel = new JPanel();
    this.lmCodePanel.setLayout(new BorderLayout());
    this.contactPanel.add(this.lmCodePanel,
        new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodeField = new JdbTextField();
    this.lmCodeField.setDataSet(this.deptDataSet);
    this.lmCodeField.setColumnName("LM_CODE");
    this.lmCodePanel.add(this.lmCodeField);
    this.lmFindButton = new JdbButton();
    this.lmFindButton.setDataSet(this.deptDataSet);
    this.lmFindButton.setColumnName("LM_CODE");
    this.lmFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.lmFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.lmCodePanel.add(this.lmFindButton, "East");
    this.lmNameLabel = new JLabel();
    this.lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
    this.contactPanel
        .add(this.lmNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.lmNameField = new JdbTextField();
    this.lmNameField.setEditable(false);
    this.lmNameField.setDataSet(this.deptDataSet);
    this.lmNameField.setColumnName("LM_NAME");
    this.contactPanel.add(this.lmNameField,
        new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.lmPanelFiller = new JPanel();
    this.lmPanelFiller.setLayout(new BorderLayout());
    this.contactPanel.add(this.lmPanelFiller,
        new GridBagConstraints(1, 12, 5, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    this.managerPanel = new JPanel();
    GridBagLayout managerLayout = new GridBagLayout();
    int[] managerRowHeights = new int[5];
    managerRowHeights[0] = 5;
    managerRowHeights[2] = 5;
    managerRowHeights[4] = 5;
    managerLayout.rowHeights = managerRowHeights;
    int[] managerColumnWidths = new int[7];
    managerColumnWidths[0] = 5;
    managerColumnWidths[3] = 5;
    managerColumnWidths[6] = 5;
    managerLayout.columnWidths = managerColumnWidths;
    this.managerPanel.setLayout(managerLayout);
    this.tabbedPane.addTab(
        MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("DEPARTMENT")),
        null, this.managerPanel, null);
    this.deptStatusLabel = new JLabel();
    this.deptStatusLabel.setForeground(SystemColor.activeCaption);
    this.deptStatusLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.DEPT_STATUS_DESC"));
    this.managerPanel
        .add(this.deptStatusLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.deptStatusCombo = new JdbComboBox();
    this.deptStatusCombo.setDataSet(this.deptDataSet);
    this.deptStatusCombo.setColumnName("DEPT_STATUS_DESC");
    this.deptStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.managerPanel.add(this.deptStatusCombo,
        new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.deptLvlLabel = new JLabel();
    this.deptLvlLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_LVL"));
    this.managerPanel
        .add(this.deptLvlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.deptLvlField = new JdbTextField();
    this.deptLvlField.setColumns(8);
    this.deptLvlField.setEditable(false);
    this.deptLvlField.setDataSet(this.deptDataSet);
    this.deptLvlField.setColumnName("DEPT_LVL");
    this.managerPanel.add(this.deptLvlField,
        new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.manNumLabel = new JLabel();
    this.manNumLabel.setText(DataModel.getDefault().getLabel("MAN.MAN_NUM"));
    this.managerPanel
        .add(this.manNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.manPanel = new JPanel();
    this.manPanel.setLayout(new BorderLayout());
    this.managerPanel.add(this.manPanel,
        new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.manNumField = new JdbTextField();
    this.manPanel.add(this.manNumField);
    this.manNumField.setDataSet(this.deptDataSet);
    this.manNumField.setColumnName("MAN_NUM");
    this.manFindButton = new JdbButton();
    this.manFindButton.setColumnName("MAN_NUM");
    this.manFindButton.setDataSet(this.deptDataSet);
    this.manFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.manFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    // The manager find button uses BorderLayout's "After" constraint, the orientation-aware
    // line-end position.
    this.manPanel.add(this.manFindButton, "After");
    this.manNameLabel = new JLabel();
    this.manNameLabel.setText(DataModel.getDefault().getLabel("MAN.MAN_NAME"));
    this.managerPanel
        .add(this.manNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.manNameField = new JdbTextField();
    this.manNameField.setColumns(8);
    this.manNameField.setEditable(false);
    this.manNameField.setDataSet(this.deptDataSet);
    this.manNameField.setColumnName("MAN_NAME");
    this.managerPanel.add(this.manNameField,
        new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.managerFillerPanel = new JPanel();
    this.managerPanel.add(this.managerFillerPanel,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.bizPanel = new JPanel();
    this.bizPanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("DEPARTMENT.DEPT_BIZ"), null, this.bizPanel,
        null);
    this.bizScrollPane = new JScrollPane();
    this.bizPanel.add(this.bizScrollPane);
    this.deptBizArea = new JdbTextArea();
    this.bizScrollPane.setViewportView(this.deptBizArea);
    this.deptBizArea.setDataSet(this.deptDataSet);
    this.deptBizArea.setColumnName("DEPT_BIZ");
    this.deptBizArea.setRows(3);
    // The attribute tab is added here unconditionally; applyInitialData removes it again when no
    // attribute definitions exist.
    this.propertyPanel = new JPanel();
    this.tabbedPane.addTab(
        MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), DataModel.getDefault().getCaption("DEPARTMENT")),
        null, this.propertyPanel, null);
    this.propertyPanel.setLayout(new BorderLayout());
    this.propertyScrollPane = new JScrollPane();
    this.propertyPanel.add(this.propertyScrollPane, "Center");
    this.propertyInnerPanel = new JPanel();
    this.propertyScrollPane.setViewportView(this.propertyInnerPanel);
    GridBagLayout propertyLayout = new GridBagLayout();
    int[] propertyRowHeights = new int[3];
    propertyRowHeights[0] = 5;
    propertyRowHeights[2] = 5;
    propertyLayout.rowHeights = propertyRowHeights;
    int[] propertyColumnWidths = new int[3];
    propertyColumnWidths[0] = 5;
    propertyColumnWidths[2] = 5;
    propertyLayout.columnWidths = propertyColumnWidths;
    this.propertyInnerPanel.setLayout(propertyLayout);
    this.propertyList = new PropertyListPanel();
    this.propertyInnerPanel.add(this.propertyList,
        new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    this.propertyFillerPanel = new JPanel();
    this.propertyInnerPanel.add(this.propertyFillerPanel,
        new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("DEPARTMENT.REMARKS"), null, this.remarksPanel,
        null);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setColumnName("REMARKS");
    this.remarksArea.setDataSet(this.deptDataSet);
    this.remarksPanel.add(this.remarksArea);
    // The footer shows the new or extend label on the left, the centre panel handed to
    // wireWorker.attachDesktop, and the operator and update time of the current row on the right.
    this.footerPanel = new JPanel();
    this.footerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.footerPanel, "South");
    this.footerLeftPanel = new JPanel();
    this.footerPanel.add(this.footerLeftPanel, "West");
    this.extendObjectLabel = new JLabel();
    this.extendObjectLabel.setText(MessageFormat
        .format(DataModel.getDefault().getCaption("EXTEND_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT")));
    this.footerLeftPanel.add(this.extendObjectLabel);
    this.newObjectLabel = new JLabel();
    this.newObjectLabel.setText(MessageFormat
        .format(DataModel.getDefault().getCaption("NEW_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT")));
    this.footerLeftPanel.add(this.newObjectLabel);
    this.footerCenterPanel = new JPanel();
    this.footerPanel.add(this.footerCenterPanel);
    this.footerRightPanel = new JPanel();
    GridBagLayout footerRightLayout = new GridBagLayout();
    int[] footerRightRowHeights = new int[3];
    footerRightRowHeights[0] = 5;
    footerRightRowHeights[2] = 5;
    footerRightLayout.rowHeights = footerRightRowHeights;
    int[] footerRightColumnWidths = new int[9];
    footerRightColumnWidths[0] = 5;
    footerRightColumnWidths[3] = 5;
    footerRightColumnWidths[5] = 5;
    footerRightColumnWidths[8] = 5;
    footerRightLayout.columnWidths = footerRightColumnWidths;
    this.footerRightPanel.setLayout(footerRightLayout);
    this.footerPanel.add(this.footerRightPanel, "East");
    this.oprLabel = new JLabel();
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.footerRightPanel.add(this.oprLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.oprCodeLabel = new JdbLabel();
    this.oprCodeLabel.setDataSet(this.deptDataSet);
    this.oprCodeLabel.setColumnName("OPR_CODE");
    this.footerRightPanel.add(this.oprCodeLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel = new JdbLabel();
    this.oprNameLabel.setDataSet(this.deptDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.footerRightPanel.add(this.oprNameLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.updTimeLabel = new JLabel();
    this.updTimeLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.UPD_TIME"));
    this.footerRightPanel.add(this.updTimeLabel,
        new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.updTimeValueLabel = new JdbLabel();
    this.updTimeValueLabel.setDataSet(this.deptDataSet);
    this.updTimeValueLabel.setColumnName("UPD_TIME");
    this.footerRightPanel.add(this.updTimeValueLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Drops every unsaved change. A row still being added has its tree node removed first, with
     * the selection moved to the next sibling, else the previous one, else the parent; then the
     * open edit is cancelled, reset is called on the data set and the tree is rebuilt from the
     * rows left.
     */
    public void actionPerformed(ActionEvent event) {
      if (DepartmentFrame.this.deptDataSet.isEditingNewRow()) {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) DepartmentFrame.this.deptTree
            .getLastSelectedPathComponent();
        if (selectedNode == null) {
          return;
        }

        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode.getParent();
        if (parentNode == null) {
          return;
        }

        DefaultMutableTreeNode siblingNode = selectedNode.getNextSibling();
        if (siblingNode == null) {
          siblingNode = selectedNode.getPreviousSibling();
        }

        parentNode.remove(selectedNode);
        ((DefaultTreeModel) DepartmentFrame.this.deptTree.getModel()).reload();
        if (siblingNode != null) {
          DepartmentFrame.this.deptTree.setSelectionPath(new TreePath(siblingNode.getPath()));
        } else {
          DepartmentFrame.this.deptTree.setSelectionPath(new TreePath(parentNode.getPath()));
        }
      }

      DepartmentFrame.this.deptDataSet.cancel();
      DepartmentFrame.this.deptDataSet.reset();
      DepartmentFrame.this.rebuildTree();
      // The flag is cleared directly instead of through setModified, so nothing is merged here.
      DepartmentFrame.this.modified = false;
      DepartmentFrame.this.updateActionStates();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * 25550 is InternalFrameEvent.INTERNAL_FRAME_CLOSING, so closing goes through
     * internalFrameClosing and its unsaved-changes prompt, the same path SelectAction and the
     * first-open failure handlers use.
     */
    public void actionPerformed(ActionEvent event) {
      DepartmentFrame.this.fireInternalFrameEvent(25550);
    }
  }

  private class DataSetDeptCodeColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Validates a typed department code. The value is trimmed first; a changed code must then
     * match the code rule when one is set, and the unit lookup runs only for a new row. Both are
     * skipped under suppressEvents.
     */
    public void validate(DataSet dataset, Column column, Variant value) throws Exception {
      value.setString(value.getString().trim());
      if (!DepartmentFrame.this.suppressEvents) {
        if (DepartmentFrame.this.unitCodeRule != null && DepartmentFrame.this.unitCodeRule.length() > 0
            && !dataset.getString("DEPT_CODE").equals(value.getString().trim())) {
          // The pattern is recompiled on every check, and matches requires the whole code to fit:
          // with a rule such as [A-Z]{2}[0-9]{3}, AB123 passes and AB12 throws the invalid-field
          // message.
          DepartmentFrame.this.deptCodePattern = Pattern.compile(DepartmentFrame.this.unitCodeRule);

          if (!DepartmentFrame.this.deptCodePattern.matcher(value.getString().trim()).matches()) {
            throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                DataModel.getDefault().getCaption("DEPARTMENT.DEPT_CODE")));
          }
        }

        if (!dataset.isEditingNewRow()) {
          return;
        }

        // An empty code becomes null and also sets DEPT_ID to null, so the new row loses its
        // temporary id until a code is entered.
        if (value.getString().length() == 0) {
          value.setNull(1);
          dataset.setAssignedNull("DEPT_ID");
        } else {
          VariantHolder recordsHolder = new VariantHolder();
          recordsHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();

          try {
            // An existing unit with this code turns the new row into that unit: the value becomes
            // the stored UNIT_CODE, DEPT_ID and name come from the unit, and other same-named
            // fields are copied over. When no unit is found nothing is changed.
            if (SysUnitHelper.get(null, value.toString(), null, true, DepartmentFrame.this,
                recordsHolder, messageHolder)) {
              Record record = ((RecordSet) recordsHolder.value).getRecord(0);
              value.setString(record.getField("UNIT_CODE").getString());
              // suppressEvents keeps the name and number listeners from refreshing the node label
              // while fields are copied; the label is refreshed once at the end.
              DepartmentFrame.this.suppressEvents = true;

              try {
                dataset.setBigDecimal("DEPT_ID", record.getField("UNIT_ID").getNumber());
                dataset.setString("DEPT_NAME", record.getField("UNIT_NAME").getString());
                DepartmentFrame.this.currentNode.nodeId = record.getField("UNIT_ID").getNumber();

                for (int i = 0; i < record.fieldCount(); ++i) {
                  String fieldName = record.getFormat().getFields().get(i).getName();
                  if (!fieldName.equals("UNIT_ID") && !fieldName.equals("UNIT_CODE")
                      && !fieldName.equals("UNIT_NAME") && dataset.hasColumn(fieldName) != null) {
                    dataset.setVariant(fieldName, DataSetHelper.getValueFromField(
                        dataset.getColumn(fieldName).getDataType(), record.getField(fieldName)));
                  }
                }

                // The unit's department number for the session owner comes from SysUnitOwner; when
                // none is returned DEPT_NUM keeps its value.
                SysUnitOwner unitOwnerRef = (new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession())).newStub(SysUnitOwner.class);
                VariantHolder supUnitNumHolder = new VariantHolder();
                if (unitOwnerRef.getNumber(dataset.getBigDecimal("DEPT_ID"), (BigDecimal) Consumer
                    .getDefaultConsumer().getEnv("OWNER_ID"), supUnitNumHolder, messageHolder)) {
                  dataset.setString("DEPT_NUM", (String) supUnitNumHolder.value);
                }
              } finally {
                DepartmentFrame.this.suppressEvents = false;
              }
            }

          } catch (Exception ex) {
            // Any failure in the lookup becomes a DataAwareException tied to deptCodeField, so the
            // error can point at that field.
            throw new DataAwareException(1004, ex.getMessage(), column, DepartmentFrame.this.deptCodeField);
          }
        }

        DepartmentFrame.this.updateStatusLabels();
        DepartmentFrame.this.refreshSelectedNodeLabel();
      }
    }
  }

  private class DataSetDeptCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the unit picker for the session owner and returns the first chosen UNIT_CODE, which
     * then goes through the validator above; null is returned when the dialog gives no records,
     * leaving the value unchanged.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet records = SysOwnerUnitSelectDialog.select(DepartmentFrame.this, ownerId, null, null, false, true);
      if (records != null) {
        Variant resultValue = new Variant(Variant.STRING);
        resultValue.setString(records.getRecord(0).getField("UNIT_CODE").getString());
        return resultValue;
      } else {
        return null;
      }
    }
  }

  private class DataSetDeptNameColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Refreshes the node label after a user change to the name; changes made under suppressEvents
     * skip it.
     */
    public void changed(DataSet dataset, Column column, Variant value) {
      if (!DepartmentFrame.this.suppressEvents) {
        DepartmentFrame.this.refreshSelectedNodeLabel();
      }

    }
  }

  private class DataSetDeptNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Unlike the code check, the number rule is applied even under suppressEvents, so a number set
     * by the code lookup must match it too. The comparison and the match use the trimmed value,
     * and the value is trimmed before it is stored.
     */
    public void validate(DataSet dataset, Column column, Variant value) throws Exception {
      if (DepartmentFrame.this.unitNumberRule != null && DepartmentFrame.this.unitNumberRule.length() > 0
          && !dataset.getString("DEPT_NUM").equals(value.getString().trim())) {
        DepartmentFrame.this.deptNumPattern = Pattern.compile(DepartmentFrame.this.unitNumberRule);

        if (!DepartmentFrame.this.deptNumPattern.matcher(value.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
              DataModel.getDefault().getCaption("DEPARTMENT.DEPT_NUM")));
        }
      }

      value.setString(value.getString().trim());
      if (!DepartmentFrame.this.suppressEvents) {
        DepartmentFrame.this.refreshSelectedNodeLabel();
      }

    }
  }

  private class DataSetEditListener extends EditAdapter {
    /**
     * Required columns are checked before a row is updated or added, except while suppressEvents
     * is set, as during the post in the tree selection listener and SaveAction's second post.
     */
    public void updating(DataSet dataset, ReadWriteRow row, ReadRow oldRow) throws Exception {
      if (!DepartmentFrame.this.suppressEvents) {
        DepartmentFrame.this.validateRequiredColumns(row, oldRow);
      }

    }

    public void adding(DataSet dataset, ReadWriteRow row) throws Exception {
      if (!DepartmentFrame.this.suppressEvents) {
        DepartmentFrame.this.validateRequiredColumns(row, null);
      }

    }

    /**
     * Marks the frame modified as soon as the user starts editing, which disables the tree and
     * enables save and cancel.
     */
    public void modifying(DataSet dataset) {
      if (!DepartmentFrame.this.suppressEvents) {
        DepartmentFrame.this.modified = true;
        DepartmentFrame.this.updateActionStates();
      }

    }

    /**
     * Runs for each inserted row, before addNewNode sets its id: the four required code columns
     * get fixed defaults so validateRequiredColumns passes for them, and the property list is
     * cleared for the new row.
     */
    public void inserted(DataSet dataset) {
      dataset.setString("RECRUITABLE", "F");
      dataset.setString("SHARED", "F");
      dataset.setString("UNIT_STATUS", "A");
      dataset.setString("DEPT_STATUS", "A");

      try {
        DepartmentFrame.this.propertyList.load(null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    }
  }

  private class DataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
    /**
     * An empty value clears the LM id and name. Otherwise the personnel lookup must succeed, and
     * its failure message becomes a DataAwareException on lmCodeField; on success the id and name
     * are filled in and the value becomes the stored PRSNL_CODE.
     */
    public void validate(DataSet dataset, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataset.setAssignedNull("LM_ID");
        dataset.setAssignedNull("LM_NAME");
      } else {
        VariantHolder recordsHolder = new VariantHolder();
        recordsHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();

        try {
          if (!SysPersonnelHelper.get(null, value.toString(), null, true, DepartmentFrame.this,
              recordsHolder, messageHolder)) {
            throw new Exception((String) messageHolder.value);
          }

          RecordSet records = (RecordSet) recordsHolder.value;
          dataset.setBigDecimal("LM_ID", records.getRecord(0).getField("PRSNL_ID").getNumber());
          dataset.setString("LM_NAME", records.getRecord(0).getField("FULL_NAME").getString());
          value.setString(records.getRecord(0).getField("PRSNL_CODE").getString());
        } catch (Exception ex) {
          throw new DataAwareException(1004, ex.getMessage(), column, DepartmentFrame.this.lmCodeField);
        }
      }

    }
  }

  private class DataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the personnel picker and returns the chosen PRSNL_CODE for the validator above, or
     * null when the dialog gives no records.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      RecordSet records = SysPersonnelSelectDialog.select(DepartmentFrame.this, null, false, true);
      if (records != null) {
        Variant resultValue = new Variant(Variant.STRING);
        resultValue.setString(records.getRecord(0).getField("PRSNL_CODE").getString());
        return resultValue;
      } else {
        return null;
      }
    }
  }

  private class DataSetLoadListener implements LoadListener {
    /**
     * Each load through the provider, as after a refresh, discards the modified state and rebuilds
     * the tree from the fresh rows.
     */
    public void dataLoaded(LoadEvent event) {
      DepartmentFrame.this.modified = false;
      DepartmentFrame.this.rebuildTree();
      DepartmentFrame.this.updateActionStates();
    }
  }

  private class DataSetNavigationListener implements NavigationListener {
    /**
     * Fetches the attribute rows whenever the current department changes. Rows with status bit 4
     * get no fetch: one no longer being edited is recorded and skipped, and one still being edited
     * sets lastInternalRow to Long.MAX_VALUE so the next move always fetches.
     */
    public void navigated(NavigationEvent event) {
      if (!DepartmentFrame.this.suppressEvents) {
        if ((DepartmentFrame.this.deptDataSet.getStatus() & 4) != 0) {
          if (!DepartmentFrame.this.deptDataSet.isEditingNewRow()) {
            DepartmentFrame.this.lastInternalRow = DepartmentFrame.this.deptDataSet.getInternalRow();
            return;
          }

          DepartmentFrame.this.lastInternalRow = Long.MAX_VALUE;
        } else {
          // Events that stay on the same row return early, so the same row's attributes are not
          // fetched twice.
          long currentInternalRow = DepartmentFrame.this.deptDataSet.getInternalRow();
          if (DepartmentFrame.this.lastInternalRow == currentInternalRow) {
            return;
          }

          DepartmentFrame.this.lastInternalRow = currentInternalRow;
        }

        // The attribute rows are cleared before any fetch, so deptAttrSet never holds another
        // department's values.
        DepartmentFrame.this.deptAttrSet.empty();
        if (!DepartmentFrame.this.deptDataSet.isEmpty() && (DepartmentFrame.this.deptDataSet.getStatus() & 4) == 0) {
          // While the worker is busy no fetch starts; the empty attribute set is posted, and the
          // row keeps no attributes until it is navigated to again.
          if (!DepartmentFrame.this.wireWorker.isIdle()) {
            DepartmentFrame.this.deptAttrSet.post();
            DepartmentFrame.this.updateActionStates();
            return;
          }

          class LoadDetailWorker implements WireWorker.Worker {
            private Object key;

            public LoadDetailWorker(Object key) {
              this.key = key;
            }

            /**
             * Runs on the worker thread and returns the two record sets from Department.get,
             * department rows and attribute rows; a false result becomes a RemoteException
             * carrying the server's message.
             */
            public Object work() throws Throwable {
              VariantHolder resultHolder = new VariantHolder();
              resultHolder.value = new RecordSet[] {new RecordSet(), new RecordSet()};
              VariantHolder messageHolder = new VariantHolder();
              Department departmentRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                  .newStub(Department.class);
              if (departmentRef.get(this.key, resultHolder, messageHolder)) {
                return resultHolder.value;
              } else {
                throw new RemoteException((String) messageHolder.value);
              }
            }
          }

          DepartmentFrame.this.wireWorker.setWorker(new LoadDetailWorker(DepartmentFrame.this.buildKey(-1L)));

          class LoadDetailHook implements WireWorker.Hook {
            /**
             * Runs after the fetch; it unhooks itself first, then replaces deptAttrSet with the
             * second record set, the attribute rows.
             */
            public void hook(Object result) {
              DepartmentFrame.this.wireWorker.setHook(null);
              RecordSet deptAttrRecords = ((RecordSet[]) result)[1];
              DepartmentFrame.this.deptAttrSet.empty();
              DataSetHelper.loadFromRecordSet(DepartmentFrame.this.deptAttrSet, deptAttrRecords, true, null);
              DepartmentFrame.this.updateActionStates();
            }
          }

          DepartmentFrame.this.wireWorker.setHook(new LoadDetailHook());
          DepartmentFrame.this.wireWorker.start();
        } else if ((DepartmentFrame.this.deptDataSet.getStatus() & 4) == 0) {
          DepartmentFrame.this.updateActionStates();
        }

      }
    }
  }

  private class DataSetStoreListener implements StoreListener {
    /**
     * Runs after the data set is stored. For each row recorded by SaveAction it goes to that
     * internal row, reads the id now held there and rekeys the tree node from the temporary id to
     * it; events are off so moving the cursor does not trigger the navigation listener.
     */
    public void dataStored(StoreEvent event) {
      DepartmentFrame.this.deptDataSet.enableDataSetEvents(false);

      try {
        for (BigDecimal tempRowId : DepartmentFrame.this.newRowIdMap.keySet()) {
          Long rowNumber = DepartmentFrame.this.newRowIdMap.get(tempRowId);
          DepartmentFrame.this.deptDataSet.goToInternalRow(rowNumber.longValue());
          BigDecimal newRowId = new BigDecimal(
              DepartmentFrame.this.deptDataSet.getBigDecimal("DEPT_ID").intValue());
          DefaultMutableTreeNode node = DepartmentFrame.this.treeNodeMap
              .get(tempRowId);
          if (node != null) {
            ((DepartmentFrame.NodeInfo) node.getUserObject()).nodeId = newRowId;
            DepartmentFrame.this.treeNodeMap.remove(tempRowId);
            DepartmentFrame.this.treeNodeMap.put(newRowId, node);
          }
        }
        DepartmentFrame.this.newRowIdMap.clear();
      } finally {
        DepartmentFrame.this.deptDataSet.enableDataSetEvents(true);
      }

      // The map is cleared and modified reset, so the next save starts from an empty map.
      DepartmentFrame.this.modified = false;
      DepartmentFrame.this.updateActionStates();
    }
  }

  private class DataSetSupManNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Looks up the manager by number among the session owner's personnel with the EM filter; an
     * empty value clears MAN_ID and MAN_NAME. On success the value becomes the stored PRSNL_NUM,
     * and a failure is reported as a DataAwareException on manNumField.
     */
    public void validate(DataSet dataset, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataset.setAssignedNull("MAN_ID");
        dataset.setAssignedNull("MAN_NAME");
      } else {
        VariantHolder recordsHolder = new VariantHolder();
        recordsHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();

        try {
          if (!SysPersonnelHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              value.toString(), "EM", true, DepartmentFrame.this, recordsHolder, messageHolder)) {
            throw new Exception((String) messageHolder.value);
          }

          RecordSet records = (RecordSet) recordsHolder.value;
          dataset.setBigDecimal("MAN_ID", records.getRecord(0).getField("PRSNL_ID").getNumber());
          dataset.setString("MAN_NAME", records.getRecord(0).getField("FULL_NAME").getString());
          value.setString(records.getRecord(0).getField("PRSNL_NUM").getString());
        } catch (Exception ex) {
          throw new DataAwareException(1004, ex.getMessage(), column, DepartmentFrame.this.manNumField);
        }
      }

    }
  }

  private class DataSetSupManNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the owner's personnel picker with the same EM filter and returns the chosen PRSNL_NUM
     * for the validator above, or null when the dialog gives no records.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet records = SysOwnerPersonnelSelectDialog.select(DepartmentFrame.this, ownerId, "EM",
          null, false, true);
      if (records != null) {
        Variant resultValue = new Variant(Variant.STRING);
        resultValue.setString(records.getRecord(0).getField("PRSNL_NUM").getString());
        return resultValue;
      } else {
        return null;
      }
    }
  }

  private class DeleteItemAction extends AbstractAction {
    DeleteItemAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/deleteItem.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE"));
    }

    /**
     * Deletes the selected department and its whole subtree after confirmation, a dialog result of
     * 0. Each row is removed on the server first and then from deptDataSet; the hidden root is
     * never deleted because it has no parent node.
     */
    public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) DepartmentFrame.this.deptTree
          .getLastSelectedPathComponent();
      if (node != null) {
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
        if (parentNode != null) {
          if (JOptionPane.showConfirmDialog(DepartmentFrame.this,
              DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"), DepartmentFrame.this.getTitle(),
              0, 3) == 0) {
            ArrayList<DefaultMutableTreeNode> deleteNodes = new ArrayList();
            DepartmentFrame.this.collectSubtree(node, deleteNodes);
            DepartmentFrame.this.suppressEvents = true;
            DepartmentFrame.this.deptDataSet.enableDataSetEvents(false);

            try {
              // A row still being added is cancelled first, so its temporary id is no longer found
              // by locate and it is only dropped from treeNodeMap, with no server call.
              if (DepartmentFrame.this.deptDataSet.isEditingNewRow()) {
                DepartmentFrame.this.deptDataSet.cancel();
              }

              DataRow deleteRow = new DataRow(DepartmentFrame.this.deptDataSet, "DEPT_ID");

              for (DefaultMutableTreeNode deleteNode : deleteNodes) {
                BigDecimal dataId = ((DepartmentFrame.NodeInfo) deleteNode.getUserObject()).nodeId;
                deleteRow.setBigDecimal("DEPT_ID", dataId);
                if (DepartmentFrame.this.deptDataSet.locate(deleteRow, Locate.FIRST)) {
                  BigDecimal deptId = dataId;
                  VariantHolder messageHolder = new VariantHolder();
                  Department departmentRef = (new RMIProxy(Consumer.getDefaultConsumer()
                      .getSession())).newStub(Department.class);

                  try {
                    if (!departmentRef.remove(new Object[] { deptId,
                        Consumer.getDefaultConsumer().getSession().getContext().getTopic("OWNER_ID") },
                        messageHolder)) {
                      throw new RemoteException((String) messageHolder.value);
                    }
                  } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DepartmentFrame.this, ex.getMessage(),
                        DepartmentFrame.this.getTitle(), 0);
                    return;
                  }
                  DepartmentFrame.this.deptDataSet.deleteRow();
                }

                DepartmentFrame.this.treeNodeMap.remove(dataId);
              }
            } finally {
              DepartmentFrame.this.suppressEvents = false;
              DepartmentFrame.this.deptDataSet.enableDataSetEvents(true);
            }

            // The selection then moves to the next sibling, else the previous one, else the
            // parent, which makes the selection listener locate that row.
            DefaultMutableTreeNode siblingNode = node.getNextSibling();
            if (siblingNode == null) {
              siblingNode = node.getPreviousSibling();
            }

            parentNode.remove(node);
            ((DefaultTreeModel) DepartmentFrame.this.deptTree.getModel()).reload();
            if (siblingNode != null) {
              DepartmentFrame.this.deptTree
                  .setSelectionPath(new TreePath(siblingNode.getPath()));
            } else {
              DepartmentFrame.this.deptTree.setSelectionPath(new TreePath(parentNode.getPath()));
            }

            // mergeChanges accepts the deletions locally, since the server has already removed the
            // rows, and the frame is no longer modified.
            DepartmentFrame.this.deptDataSet.mergeChanges(false);
            DepartmentFrame.this.modified = false;
            DepartmentFrame.this.updateActionStates();
          }

        }
      }
    }
  }

  private class DepartmentBean implements RecordSetReader {
    /**
     * Called through RecordSetProvider when deptDataSet is refreshed, and lists departments from
     * the server. Normally the condition tree has no conditions; with the tree hidden and a key
     * set it keeps only the row whose DEPT_NUM equals the key's first entry and OWNER_ID its
     * second.
     */
    public RecordSet read() throws InterruptedException, RemoteException {
      VariantHolder resultHolder = new VariantHolder();
      resultHolder.value = new TransientRecordSet();
      VariantHolder messageHolder = new VariantHolder();
      Department departmentRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
          .newStub(Department.class);
      ConditionTree departmentFilter = new ConditionTree();
      if (DepartmentFrame.this.treeHidden && DepartmentFrame.this.filterKey != null) {
        ConditionJointNode rootNode = new ConditionJointNode("AND");
        departmentFilter.setRoot(rootNode);
        ConditionLeafNode leaf1 = new ConditionLeafNode("DEPT_NUM", 22, "=");
        leaf1.setString((String) ((Object[]) DepartmentFrame.this.filterKey)[0]);
        departmentFilter.addChildFirst(rootNode, leaf1);
        ConditionLeafNode leaf2 = new ConditionLeafNode("OWNER_ID", 1, "=");
        leaf2.setNumber((BigDecimal) ((Object[]) DepartmentFrame.this.filterKey)[1]);
        departmentFilter.addChildFirst(rootNode, leaf2);
      }

      HashMap inputParams = new HashMap();
      inputParams.put("filter", departmentFilter);
      if (departmentRef.list(inputParams, resultHolder, messageHolder)) {
        return (RecordSet) resultHolder.value;
      } else {
        throw new RemoteException((String) messageHolder.value);
      }
    }
  }

  private class DeptAttrDataSetLoadListener implements LoadListener {
    /**
     * Copies loaded attribute rows into deptAttrRecords and loads them into the property list;
     * with no rows the list is loaded with null. Errors are dropped, leaving the list as it was.
     */
    public void dataLoaded(LoadEvent event) {
      try {
        if (DepartmentFrame.this.deptAttrSet.getRowCount() > 0) {
          DepartmentFrame.this.deptAttrRecords.clear();
          DataSetHelper.saveToRecordSet(DepartmentFrame.this.deptAttrSet, DepartmentFrame.this.deptAttrRecords,
              true, null);
          DepartmentFrame.this.propertyList.load(DepartmentFrame.this.deptAttrRecords);
        } else {
          DepartmentFrame.this.propertyList.load(null);
        }
      } catch (Exception ignored) {
      }

    }
  }

  private class ListTreeTreeSelectionListener implements TreeSelectionListener {
    /**
     * Makes the selected node's row current. An open edit is posted first with suppressEvents set,
     * so the edit listener skips validateRequiredColumns and the modified handling for that post,
     * and the old node's label is refreshed from the posted row.
     */
    public void valueChanged(TreeSelectionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) DepartmentFrame.this.deptTree
          .getLastSelectedPathComponent();
      if (node != null) {
        if (!DepartmentFrame.this.suppressEvents) {
          if (DepartmentFrame.this.deptDataSet.isEditing()) {
            try {
              DepartmentFrame.this.suppressEvents = true;

              try {
                DepartmentFrame.this.deptDataSet.post();
                if (event.getOldLeadSelectionPath() != null) {
                  ((DepartmentFrame.NodeInfo) ((DefaultMutableTreeNode) event.getOldLeadSelectionPath()
                      .getLastPathComponent()).getUserObject()).nodeLabel = DepartmentFrame.this.formatNodeLabel();
                }
              } finally {
                DepartmentFrame.this.suppressEvents = false;
              }
            } catch (DataSetException ex) {
              if (event.getOldLeadSelectionPath() != null) {
                DepartmentFrame.this.suppressEvents = true;

                try {
                  DepartmentFrame.this.deptTree.setSelectionPath(event.getOldLeadSelectionPath());
                } finally {
                  DepartmentFrame.this.suppressEvents = false;
                }
              }

              if (DataSetException.getExceptionListeners() != null) {
                DataSetException.getExceptionListeners()
                    .dispatch(new ExceptionEvent(DepartmentFrame.this.deptDataSet, null, ex));
                return;
              }

              throw ex;
            }
          }

          // Locating by DEPT_ID moves the current row, which fires the navigation listener and
          // starts the attribute fetch.
          BigDecimal nodeId = ((DepartmentFrame.NodeInfo) node.getUserObject()).nodeId;
          DataRow row = new DataRow(DepartmentFrame.this.deptDataSet, "DEPT_ID");
          row.setBigDecimal("DEPT_ID", nodeId);
          DepartmentFrame.this.deptDataSet.locate(row, Locate.FIRST);
        }

      }
    }
  }

  private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the address editor on the five address columns. On OK all five are written back and
     * the address column's new value is returned; null leaves them untouched.
     */
    public Variant customEdit(DataSet dataset, Column column) {
      String addressFields = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      HashMap addressMap = AddressEditor.defaultEditor.edit(DepartmentFrame.this, "SYS_UNIT.ADDRESS",
          AddressEditor.getAddress(dataset, addressFields));
      if (addressMap != null) {
        AddressEditor.setAddress(dataset, addressFields, addressMap);
        Variant resultValue = new Variant();
        resultValue.setString(dataset.getString(column.getColumnName()));
        return resultValue;
      } else {
        return null;
      }
    }
  }

  private class NewItemAction extends AbstractAction {
    NewItemAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
          DataModel.getDefault().getCaption("ITEM")), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/addItem.png")));
      }

      this.putValue("ShortDescription", MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
          DataModel.getDefault().getCaption("ITEM")));
    }

    /**
     * Adds a sibling of the selected department under the selected node's parent. With a top-level
     * node selected the parent is the root, giving a new top-level department; with nothing
     * selected a node is added under the root only when the tree is empty.
     */
    public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) DepartmentFrame.this.deptTree
          .getLastSelectedPathComponent();
      if (node != null) {
        node = (DefaultMutableTreeNode) node.getParent();
      }

      if (node == null) {
        if (DepartmentFrame.this.deptTree.getRowCount() != 0) {
          return;
        }

        node = (DefaultMutableTreeNode) DepartmentFrame.this.deptTree.getModel().getRoot();
      }

      DepartmentFrame.this.addNewNode(node);
    }
  }

  private class NewSubItemAction extends AbstractAction {
    NewSubItemAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
          DataModel.getDefault().getCaption("SUB_ITEM")), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/addSubItem.png")));
      }

      this.putValue("ShortDescription", MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
          DataModel.getDefault().getCaption("SUB_ITEM")));
    }

    /**
     * Adds a child under the selected node; nothing happens without a selection.
     */
    public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) DepartmentFrame.this.deptTree
          .getLastSelectedPathComponent();
      if (node != null) {
        DepartmentFrame.this.addNewNode(node);
      }
    }
  }

  /**
   * User object of each tree node; JTree shows it through toString, so nodeLabel is the text the
   * user sees and nodeId links the node to its DEPT_ID row.
   */
  private class NodeInfo {
    BigDecimal nodeId;
    String nodeLabel;

    @Override
    public String toString() {
      return this.nodeLabel;
    }
  }

  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Reloads departments through the provider; the load listener then rebuilds the tree.
     */
    public void actionPerformed(ActionEvent event) {
      DepartmentFrame.this.deptDataSet.refresh();
    }
  }

  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("SAVE"));
    }

    /**
     * Saves the current department and its attributes. The edit is posted, temporary ids of
     * inserted rows are recorded for the store listener, and then, only if the frame is modified,
     * has a row and the worker is idle, both data sets are sent as deltas on the worker thread.
     */
    public void actionPerformed(ActionEvent event) {
      try {
        DepartmentFrame.this.deptDataSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(DepartmentFrame.this.deptDataSet, null, ex));
          return;
        }

        throw ex;
      }

      DepartmentFrame.this.newRowIdMap.clear();
      DataSetView insertedRowSet = new DataSetView();
      DepartmentFrame.this.deptDataSet.getInsertedRows(insertedRowSet);
      int insertedRowCount = insertedRowSet.getRowCount();
      DataRow insertedRow;
      if (insertedRowCount > 0) {
        insertedRow = new DataRow(insertedRowSet);
        insertedRowSet.first();

        do {
          // Rows whose status has bit 1 set are skipped; each other inserted row maps its
          // temporary id to its internal row number.
          if ((insertedRowSet.getStatus() & 1) == 0) {
            insertedRowSet.getDataRow(insertedRow);
            DepartmentFrame.this.newRowIdMap.put(new BigDecimal(
                insertedRow.getBigDecimal("DEPT_ID").intValue()), insertedRowSet.getInternalRow());
          }
        } while (insertedRowSet.next());
      }

      if (DepartmentFrame.this.deptDataSet.isOpen() && DepartmentFrame.this.modified
          && (!DepartmentFrame.this.deptDataSet.isEmpty() || DepartmentFrame.this.deptDataSet.isEditingNewRow())
          && DepartmentFrame.this.wireWorker.isIdle()) {
        try {
          DepartmentFrame.this.deptAttrSet.post();
        } catch (DataSetException ex) {
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners()
                .dispatch(new ExceptionEvent(DepartmentFrame.this.deptAttrSet, null, ex));
            return;
          }

          throw ex;
        }

        // saveAttributes either returns true or throws, so a failed attribute check ends the save
        // with an exception rather than through this return.
        if (!DepartmentFrame.this.saveAttributes()) {
          return;
        }

        // An edit still open is posted again with suppressEvents set, so the required-column check
        // does not run a second time.
        if (DepartmentFrame.this.deptDataSet.isEditing()) {
          DepartmentFrame.this.suppressEvents = true;

          try {
            DepartmentFrame.this.deptDataSet.post();
          } finally {
            DepartmentFrame.this.suppressEvents = false;
          }
        }

        DepartmentFrame.this.deptAttrSet.post();
        DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[2];

        for (int i = 0; i < deltaRecordSets.length; ++i) {
          deltaRecordSets[i] = new DeltaRecordSet();
        }

        // Delta set 0 holds the department changes and set 1 the attribute changes; the server
        // receives both together in one call.
        DataSetHelper.saveToDeltaRecordSet(DepartmentFrame.this.deptDataSet, deltaRecordSets[0], false,
            false);
        // With no pending change, the current row is still sent so the server gets the key.
        if (deltaRecordSets[0].recordCount() == 0) {
          deltaRecordSets[0].setTrace(false);
          Record selectedUnitRecord = new Record(deltaRecordSets[0].getFormat());
          insertedRow = new DataRow(DepartmentFrame.this.deptDataSet);
          DepartmentFrame.this.deptDataSet.getDataRow(insertedRow);
          DataSetHelper.saveRowToRecord(insertedRow, selectedUnitRecord);
          deltaRecordSets[0].append((int) DepartmentFrame.this.deptDataSet.getInternalRow(), 2, selectedUnitRecord,
              (Record) selectedUnitRecord.clone());
          deltaRecordSets[0].setTrace(true);
        }

        DataSetHelper.saveToDeltaRecordSet(DepartmentFrame.this.deptAttrSet, deltaRecordSets[1], false,
            false);
        Object saveData = deltaRecordSets;
        // The array always has two entries here, so the whole array is what gets sent.
        if (deltaRecordSets.length == 1) {
          saveData = deltaRecordSets[0];
        }

        // Status bit 4 on the current row chooses add, for a row not yet on the server, over
        // modify; both workers send the key from buildKey.
        if ((DepartmentFrame.this.deptDataSet.getStatus() & 4) != 0) {
          class InsertWorker implements WireWorker.Worker {
            private Object key;
            private Object data;

            public InsertWorker(Object key, Object data) {
              this.key = key;
              this.data = data;
            }

            public Object work() throws Throwable {
              VariantHolder generatedKeysHolder = new VariantHolder();
              VariantHolder resultHolder = new VariantHolder();
              VariantHolder messageHolder = new VariantHolder();
              Department departmentRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                  .newStub(Department.class);
              // add receives the key with an empty second part and returns its result holder.
              if (departmentRef.add(new Object[] { this.key, ""}, this.data, generatedKeysHolder,
                  resultHolder, messageHolder)) {
                return resultHolder.value;
              } else {
                throw new RemoteException((String) messageHolder.value);
              }
            }
          }

          DepartmentFrame.this.wireWorker.setWorker(new InsertWorker(DepartmentFrame.this.buildKey(-1L), saveData));
        } else {
          class ModifyWorker implements WireWorker.Worker {
            private Object key;
            private Object data;

            public ModifyWorker(Object key, Object data) {
              this.key = key;
              this.data = data;
            }

            public Object work() throws Throwable {
              VariantHolder resultHolder = new VariantHolder();
              VariantHolder effectHolder = new VariantHolder();
              VariantHolder messageHolder = new VariantHolder();
              Department departmentRef = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                  .newStub(Department.class);
              // modify receives the key with the owner id from the session context and returns the
              // effect holder.
              if (departmentRef.modify(new Object[] { this.key, (BigDecimal) Consumer.getDefaultConsumer().getSession()
                  .getContext().getTopic("OWNER_ID") }, this.data, resultHolder, effectHolder,
                      messageHolder)) {
                return effectHolder.value;
              } else {
                throw new RemoteException((String) messageHolder.value);
              }
            }
          }

          DepartmentFrame.this.wireWorker.setWorker(new ModifyWorker(DepartmentFrame.this.buildKey(-1L), saveData));
        }

        class SaveHook implements WireWorker.Hook {
          /**
           * Runs after the server call. The result is read as two delta sets whose server values
           * are backfilled into the two data sets; changes are then merged as saved, each cursor
           * is moved back to its current row and the modified flag is cleared.
           */
          public void hook(Object result) {
            DepartmentFrame.this.wireWorker.setHook(null);
            DepartmentFrame.this.wireWorker.setCorrector(null);
            DepartmentFrame.this.wireWorker.setResumer(null);
            DeltaRecordSet deltaRecords = (DeltaRecordSet) ((Object[]) result)[0];
            if (deltaRecords != null) {
              DataSetHelper.backfillFromDeltaRecordSet(DepartmentFrame.this.deptDataSet, deltaRecords);
            }

            deltaRecords = (DeltaRecordSet) ((Object[]) result)[1];
            if (deltaRecords != null) {
              DataSetHelper.backfillFromDeltaRecordSet(DepartmentFrame.this.deptAttrSet, deltaRecords);
            }

            DepartmentFrame.this.deptDataSet.mergeChanges(false);
            DepartmentFrame.this.deptDataSet.goToRow(DepartmentFrame.this.deptDataSet.getLongRow());
            DepartmentFrame.this.deptAttrSet.mergeChanges(false);
            DepartmentFrame.this.deptAttrSet.goToRow(DepartmentFrame.this.deptAttrSet.getLongRow());
            DepartmentFrame.this.modified = false;
            DepartmentFrame.this.updateActionStates();
          }
        }

        DepartmentFrame.this.wireWorker.setHook(new SaveHook());
        DepartmentFrame.this.wireWorker.start();
      }

    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/select.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("SELECT"));
    }

    /**
     * Builds selectedRecords from the selected nodes, keeping only leaves when leafOnlySelect is
     * set. Each path is selected alone so the listener makes its row current before it is copied,
     * which leaves only the last path selected; the frame closes only if something was copied.
     */
    public void actionPerformed(ActionEvent event) {
      if (DepartmentFrame.this.deptTree.getSelectionCount() > 0) {
        // The record format copies deptDataSet's column metadata, so each result record carries
        // every column of the row.
        RecordFormat recordFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(DepartmentFrame.this.deptDataSet, recordFormat);
        DepartmentFrame.this.selectedRecords = new RecordSet(recordFormat);
        DepartmentFrame.this.selectedRecords.setTrace(false);
        DataRow row = new DataRow(DepartmentFrame.this.deptDataSet);
        TreePath[] selectionPaths = DepartmentFrame.this.deptTree.getSelectionPaths();
        TreePath[] paths = selectionPaths;
        int pathCount = selectionPaths.length;

        for (int i = 0; i < pathCount; ++i) {
          TreePath selectedPath = paths[i];
          if (!DepartmentFrame.this.leafOnlySelect
              || ((DefaultMutableTreeNode) selectedPath.getLastPathComponent()).isLeaf()) {
            DepartmentFrame.this.deptTree.setSelectionPath(selectedPath);
            DepartmentFrame.this.deptDataSet.getDataRow(row);
            Record record = new Record(recordFormat);
            DataSetHelper.saveRowToRecord(row, record);
            DepartmentFrame.this.selectedRecords.append(record);
          }
        }

        if (DepartmentFrame.this.selectedRecords.recordCount() > 0) {
          DepartmentFrame.this.fireInternalFrameEvent(25550);
        }
      }

    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent event) {
      // Only the first open does setup: the worker is attached to the footer, the provider is
      // enabled, the editable maps are filled, the data set is registered for error reports, and
      // the background load of code lists and permissions starts.
      if (DepartmentFrame.this.firstOpen) {
        DepartmentFrame.this.wireWorker.attachDesktop(DepartmentFrame.this.getTitle(), 3,
            DepartmentFrame.this.footerCenterPanel,
            new Component[] { DepartmentFrame.this.toolBar, DepartmentFrame.this.splitPane });
        ((RecordSetProvider) DepartmentFrame.this.deptDataSet.getProvider()).setEnabled(true);
        HashMap hashMap = new HashMap();
        hashMap.put(DepartmentFrame.this.deptDataSet, DepartmentFrame.this.deptEditableMap);
        DataSetHelper.listDataAwareComponents(DepartmentFrame.this.getContentPane(), hashMap);
        hashMap = new HashMap();
        hashMap.put(DepartmentFrame.this.deptAttrSet, DepartmentFrame.this.deptAttrEditableMap);
        DataSetHelper.listDataAwareComponents(DepartmentFrame.this.getContentPane(), hashMap);
        DataSetExceptionAdapter.getDefaultAdapter()
            .registerDataSets(new DataSet[] { DepartmentFrame.this.deptDataSet }, DepartmentFrame.this);
        // On success the hook applies the initial data; with view permission it queues a refresh,
        // otherwise or after an error it closes the frame. The corrector and resumer also close
        // it, and each callback removes all three callbacks first so later jobs start clean.
        DepartmentFrame.this.wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            DepartmentFrame.this.wireWorker.setHook(null);
            DepartmentFrame.this.wireWorker.setCorrector(null);
            DepartmentFrame.this.wireWorker.setResumer(null);
            DepartmentFrame.this.firstOpen = false;
            boolean okay = true;

            try {
              DepartmentFrame.this.applyInitialData(result);
            } catch (Exception ex) {
              okay = false;
              JOptionPane.showMessageDialog(DepartmentFrame.this, ExceptionFormat.format(ex),
                  DepartmentFrame.this.getTitle(), 0);
            }

            if (DepartmentFrame.this.canView && okay) {
              // The refresh is queued with invokeLater, so it starts only after this hook has
              // returned.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  DepartmentFrame.this.refreshAction.actionPerformed(
                      new ActionEvent(DepartmentFrame.this.refreshAction, 0,
                          (String) DepartmentFrame.this.refreshAction.getValue("ActionCommandKey")));
                }
              });
              DepartmentFrame.this.updateActionStates();
            } else {
              DepartmentFrame.this.fireInternalFrameEvent(25550);
            }

          }
        });
        DepartmentFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {
            DepartmentFrame.this.wireWorker.setHook(null);
            DepartmentFrame.this.wireWorker.setCorrector(null);
            DepartmentFrame.this.wireWorker.setResumer(null);
            DepartmentFrame.this.fireInternalFrameEvent(25550);
          }
        });
        DepartmentFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            DepartmentFrame.this.wireWorker.setHook(null);
            DepartmentFrame.this.wireWorker.setCorrector(null);
            DepartmentFrame.this.wireWorker.setResumer(null);
            DepartmentFrame.this.fireInternalFrameEvent(25550);
          }
        });
        DepartmentFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object initialData = DepartmentFrame.this.loadInitialData();
            DepartmentFrame.this.loadPermissions();
            return initialData;
          }
        });
        DepartmentFrame.this.wireWorker.start();
      }
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent event) {
      // With unsaved changes the prompt decides: 0 saves and disposes only if the save cleared the
      // modified flag, 1 interrupts the worker and discards, and 2 keeps the frame open.
      if (DepartmentFrame.this.modified) {
        switch (JOptionPane.showConfirmDialog(DepartmentFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), DepartmentFrame.this.getTitle(),
            1, 3)) {
          case 0:
            // The cleaner set here removes itself when called and disposes only when modified is
            // false, so a save that leaves changes unsaved keeps the frame open.
            DepartmentFrame.this.wireWorker.setCleaner(new WireWorker.Cleaner() {
              public void clean() {
                DepartmentFrame.this.wireWorker.setCleaner(null);
                if (!DepartmentFrame.this.modified) {
                  DepartmentFrame.this.dispose();
                }

              }
            });
            DepartmentFrame.this.saveAction.actionPerformed(
                new ActionEvent(DepartmentFrame.this.saveAction, 0,
                    (String) DepartmentFrame.this.saveAction.getValue("ActionCommandKey")));
            break;
          case 1:
            DepartmentFrame.this.wireWorker.interrupt();
            DepartmentFrame.this.dispose();
            break;
          case 2:
            break;
          // Closing the prompt without choosing is treated like Cancel.
          default:
            break;
        }
      } else {
        DepartmentFrame.this.wireWorker.interrupt();
        DepartmentFrame.this.dispose();
      }

    }

    @Override
    public void internalFrameClosed(InternalFrameEvent event) {
      Container ancestor = DepartmentFrame.this.toolBar.getTopLevelAncestor();
      if (ancestor instanceof Window) {
        ((Window) ancestor).dispose();
      }

      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[] { DepartmentFrame.this.deptDataSet });
    }
  }

  private class UnitAddressAction extends AbstractAction {
    UnitAddressAction() {
      super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
            new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/link.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"));
    }

    /**
     * Opens the unit's address list; it is editable with modify permission and address rights, and
     * manual entry follows the manual-editing setting. Returned values that differ from the row
     * are loaded into it with events off, then posted and merged as saved, so the frame does not
     * become modified.
     */
    public void actionPerformed(ActionEvent event) {
      HashMap unitAddressMap = SysUnitAddressDialog.edit(DepartmentFrame.this,
          DepartmentFrame.this.deptDataSet.getBigDecimal("DEPT_ID"),
          DepartmentFrame.this.canModify && DepartmentFrame.this.addressPrivilegeGranted,
          !DepartmentFrame.this.addressManualDisabled);
      if (unitAddressMap != null) {
        DepartmentFrame.this.suppressEvents = true;
        DepartmentFrame.this.deptDataSet.enableDataSetEvents(false);

        try {
          Variant unitAddressValue = new Variant();
          Variant oldAddressValue = new Variant();
          boolean changed = false;

          for (String unitAddressKey : (Set<String>) unitAddressMap.keySet()) {
            if (DepartmentFrame.this.deptDataSet.hasColumn(unitAddressKey) != null) {
              // Keys without a matching column are ignored, and each value is converted to the
              // column's type before the comparison.
              unitAddressValue.setAsObject(unitAddressMap.get(unitAddressKey),
                  DepartmentFrame.this.deptDataSet.getColumn(unitAddressKey).getDataType());
              DepartmentFrame.this.deptDataSet.getVariant(unitAddressKey, oldAddressValue);
              if (!unitAddressValue.equals(oldAddressValue)) {
                DepartmentFrame.this.deptDataSet.loadValue(unitAddressKey, unitAddressValue);
                changed = true;
              }
            }
          }

          if (changed) {
            DepartmentFrame.this.deptDataSet.post();
            DepartmentFrame.this.deptDataSet.mergeChanges(true);
          }
        } finally {
          DepartmentFrame.this.suppressEvents = false;
          DepartmentFrame.this.deptDataSet.enableDataSetEvents(true);
        }

      }
    }
  }
}
