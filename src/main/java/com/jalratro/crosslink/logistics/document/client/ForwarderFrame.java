/*
 * Edits forwarder master data in a single-record Swing form built on MasterDetailFrame. One master
 * data set is bound to fields spread over several tabs, and a detail set of attribute rows is
 * edited through a property list panel. prepareData reads code tables, the policy list, attribute
 * definitions, an optional template record and rule parameters from the server, and prepared loads
 * them into local pick-list data sets and applies the address settings. Column change listeners
 * resolve typed codes and numbers into hidden ID and name columns through server lookups. They
 * share the suppressEvents flag and one cached record per chooser column. showStatus and
 * showRowStatus lock or enable editors by owner and insert state, and beforeSave turns panel
 * values into inserts, updates and deletes on the detail set.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.logistics.config.client.ForwarderAttributeDefinitionHelper;
import com.jalratro.crosslink.logistics.document.intf.Forwarder;
import com.jalratro.crosslink.partner.document.intf.Partner;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Most behavior lives in overrides of base-frame hooks and in inner listener classes attached to
 * masterDataSet columns in jbInit. Columns are declared with TABLE.COLUMN model strings, and the
 * fields, listeners and pick lists refer to each column by the part after the dot. The inner
 * listeners read and write the frame's fields directly, so the record caches, the rule patterns
 * and suppressEvents are shared between them and the frame's own methods.
 */
public class ForwarderFrame extends MasterDetailFrame {

  private JdbComboBox sdPlcyNameBox;

  private JLabel sdPlcyLabel;

  private JPanel partnerTabSpacer;

  private JdbComboBox ptnrStatusBox;

  private JLabel ptnrStatusLabel;

  private JdbComboBox delivMthdBox;

  private JLabel delivMthdLabel;

  private JdbTextField dfltFwdrNameField;

  private JLabel dfltFwdrNameLabel;

  private JdbButton dfltFwdrFindButton;

  private JdbTextField dfltFwdrNumField;

  private JPanel dfltFwdrNumPanel;

  private JLabel dfltFwdrNumLabel;

  private JdbComboBox pcrLvlBox;

  private JLabel pcrLvlLabel;

  private JPanel partnerTabPanel;

  private JdbComboBox unitStatusBox;

  private JLabel unitStatusLabel;

  private JdbComboBox sharedBox;

  private JLabel sharedLabel;

  private JdbComboBox recruitableBox;

  private JLabel recruitableLabel;

  private JdbTextField fwdrNumField;

  private JLabel fwdrNumLabel;

  private JdbButton dfltInfWarehFindButton;

  private JPanel dfltInfWarehNumPanel;

  private JdbButton dfltRsWarehFindButton;

  private JPanel dfltRsWarehNumPanel;

  private JdbButton dfltSlWarehFindButton;

  private JPanel dfltSlWarehNumPanel;

  private JdbButton dfltRpWarehFindButton;

  private JPanel dfltRpWarehNumPanel;

  private JdbButton dfltPuWarehFindButton;

  private JPanel dfltPuWarehNumPanel;

  private JPanel forwarderTabSpacer;

  private JdbTextField fgtAblField;

  private JLabel fgtAblLabel;

  private JdbComboBox fwdrStatusBox;

  private JLabel fwdrStatusLabel;

  private JPanel forwarderTabPanel;

  private JLabel ctrlUnitNameLabel;

  private JdbTextField ctrlUnitNameField;

  private JdbTextField ctrlUnitCodeField;

  private JLabel ctrlUnitCodeLabel;

  private JPanel contactTabSpacer;

  private JPanel basicTabSpacer;

  private JdbTextField addressField;

  private JLabel addressLabel;

  private JdbTextField websiteField;

  private JLabel websiteLabel;

  private JdbButton lmCodeFindButton;

  private JdbTextField lmCodeField;

  private JPanel lmCodePanel;

  private JLabel lmCodeLabel;

  private JdbTextField lmNameField;

  private JLabel lmNameLabel;

  private JdbTextField postcodeField;

  private JLabel postcodeLabel;

  private JdbTextField emailField;

  private JLabel emailLabel;

  private JdbTextField faxField;

  private JLabel faxLabel;

  private JdbTextField telField;

  private JLabel telLabel;

  private JdbTextField licNumField;

  private JLabel licNumLabel;

  private JdbComboBox licTypeBox;

  private JLabel licTypeLabel;

  private JdbTextField seqNumField;

  private JLabel seqNumLabel;

  private JdbTextField inputCodeField;

  private JLabel inputCodeLabel;

  private JPanel basicTabPanel;

  private JPanel contactTabPanel;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScroll;

  private JPanel manCondPanel;

  private JScrollPane manCondScroll;

  private JdbTextArea manCondArea;

  private JPanel remarksPanel;

  private JdbButton fwdrCodeFindButton;

  private JPanel fwdrCodePanel;

  /**
   * One code table feeds two pick lists, RECRUITABLE_DESC and SHARED_DESC, so both combo boxes
   * offer the same choices and write the chosen CODE into their own hidden column.
   */
  private StorageDataSet booleanCodes;
  
  private StorageDataSet fwdrStatusCodes;

  /**
   * Shared by the PTNR_STATUS_DESC and UNIT_STATUS_DESC pick lists. The unit status combo box
   * therefore offers the same codes as the partner status box.
   */
  private StorageDataSet ptnrStatusCodes;

  private StorageDataSet delivMthdCodes;

  /**
   * Loaded from the server's policy list rather than from a SysCodeHelper code group. Its pick
   * list maps SD_PLCY_NAME to SD_PLCY_ID instead of DESCRIPTION to CODE.
   */
  private StorageDataSet sdPlcyDataSet;

  private StorageDataSet licTypeCodes;

  private StorageDataSet pcrLvlCodes;

  /**
   * Shown only while a new row is being inserted and its code did not resolve to an existing
   * object. showRowStatus keeps it the opposite of extendHintLabel during an insert, and both are
   * hidden otherwise.
   */
  private JLabel newHintLabel;

  private JLabel extendHintLabel;

  private JPanel hintPanel;
  
  private JLabel updTimeLabel;

  private JdbLabel updTimeValue;

  private JdbLabel oprNameValue;

  private JLabel oprLabel;

  private JdbLabel oprCodeValue;

  private JPanel footerPanel;

  private JPanel companyTabSpacer;

  private JdbTextField dfltInfWarehNameField;

  private JLabel dfltInfWarehNameLabel;

  private JdbTextField dfltRsWarehNameField;

  private JLabel dfltRsWarehNameLabel;

  private JdbTextField dfltSlWarehNameField;

  private JLabel dfltSlWarehNameLabel;

  private JdbTextField dfltRpWarehNameField;

  private JLabel dfltRpWarehNameLabel;

  private JdbTextField dfltPuWarehNameField;

  /**
   * jbInit assigns two labels to this field in turn, first the DFLT_PU_WAREH_NUM caption and then
   * the DFLT_PU_WAREH_NAME caption. After jbInit it refers to the name caption, and both labels
   * stay on the company tab.
   */
  private JLabel dfltPuWarehLabel;

  private JdbTextField dfltPuWarehNumField;

  /**
   * Carries the COMPANY.BANK caption, placed beside the field that edits the BANK column.
   */
  private JLabel dfltPuWarehNumLabel;

  private JdbTextField dfltRpWarehNumField;

  private JLabel dfltRpWarehNumLabel;

  private JdbTextField dfltSlWarehNumField;

  private JLabel dfltSlWarehNumLabel;

  private JdbTextField dfltRsWarehNumField;

  private JLabel dfltRsWarehNumLabel;

  private JdbTextField dfltInfWarehNumField;

  private JLabel dfltInfWarehNumLabel;

  /**
   * Edits the BANK column on the company tab. It sits in the same row as the field for
   * BANK_AC_NUM.
   */
  private JdbTextField dfltTranWarehNameField2;

  /**
   * Carries the COMPANY.BANK_AC_NUM caption.
   */
  private JLabel dfltPuWarehNameLabel;

  /**
   * Edits the BANK_AC_NUM column.
   */
  private JdbTextField dfltPuWarehNameField2;

  private JLabel dfltRegFundLabel;

  private JdbTextField dfltRegFundField;

  private JdbTextField natTaxNumField;

  private JLabel natTaxNumLabel;

  private JLabel locTaxNumLabel;

  private JdbTextField locTaxNumField;

  private JPanel companyTabPanel;

  private JTabbedPane tabbedPane;

  private JdbTextField fwdrNameField;

  private JLabel fwdrNameLabel;

  private JdbTextField fwdrCodeField;

  private JLabel fwdrCodeLabel;

  /**
   * Set to true only by the FWDR_CODE change listener, and only for the time it copies a looked-up
   * partner, company or unit record into the row. Every other change listener returns at once
   * while it is set, except the FWDR_NUM listener. Copied ID, number and name columns therefore go
   * in without new server lookups, but a copied FWDR_NUM still passes through the number rule.
   */
  private boolean suppressEvents = false;

  /**
   * One cached record exists per chooser-backed number column. The column's customEdit stores the
   * record picked in its dialog. The change listener that follows reuses it while its UNIT_NUM
   * equals the incoming text, then sets it back to null. While the cache is null, the listener
   * fetches the record from the server.
   */
  private Record dfltPuWarehRecord = null;

  private Record dfltRpWarehRecord = null;

  private Record dfltSlWarehRecord = null;

  private Record dfltRsWarehRecord = null;

  private Record dfltInfWarehRecord = null;

  private Record dfltTranWarehRecord = null;

  private Record dfltRepWarehRecord = null;

  private Record dfltRhdWarehRecord = null;
  
  /**
   * Filled by the DFLT_FWDR_NUM chooser and consumed by its change listener. Unlike the warehouse
   * caches, its records come from units of type FW under the session's OWNER_ID.
   */
  private Record dfltFwdrRecord = null;

  /**
   * Filled by the LM_CODE chooser and tested by the LM_CODE change listener against PRSNL_CODE,
   * then cleared after one use.
   */
  private Record lmRecord = null;

  /**
   * Set at most once, in prepareData, when TEMPLET_FORWARDER_CODE names a unit that has a
   * forwarder record for the chosen owner. The insert listener reads it for every new row. While
   * it is null, new rows get only the fixed status and flag defaults.
   */
  private Record templateRecord = null;

  /**
   * Regular expression read from UNIT_CODE_MATCHING_RULE. An empty value means FWDR_CODE is never
   * pattern-checked.
   */
  private String codeRule = "";

  /**
   * Recompiled from codeRule on each checked FWDR_CODE change, so it only holds the most recently
   * compiled pattern.
   */
  private Pattern codeRegex;

  /**
   * Can be null when the FW entry is missing from the rule table, because null is the default
   * passed to the table lookup. The FWDR_NUM listener treats null and empty alike and skips the
   * check.
   */
  private String numberRule = "";

  private Pattern numberRegex;

  /**
   * When true, prepared removes the five address text fields from the owner-based enabling, and
   * the address dialog receives false for manual editing.
   */
  private boolean addressEditDisabled = false;

  /**
   * When true, the toolbar address button stays visible, and the address text fields, the address
   * picker and the LM code editors are locked.
   */
  private boolean multiAddressEnabled = false;

  /**
   * Name of the privilege that gates address editing, read per unit type. checkPrivileges turns it
   * into hasAddressPrivilege.
   */
  private String addressPrivilege = null;

  private JLabel dfltTranWarehNameLabel;

  private JdbTextField dfltTranWarehNameField;

  private JdbTextField dfltTranWarehNumField;

  private JdbButton dfltTranWarehFindButton;

  private JPanel dfltTranWarehNumPanel;

  private JLabel dfltTranWarehNumLabel;

  private JLabel dfltRepWarehNumLabel;

  private JPanel dfltRepWarehNumPanel;

  private JdbTextField dfltRepWarehNumField;

  private JdbButton dfltRepWarehFindButton;

  private JLabel dfltRepWarehNameLabel;

  private JdbTextField dfltRepWarehNameField;

  private JLabel dfltRhdWarehNumLabel;

  private JPanel dfltRhdWarehNumPanel;

  private JdbTextField dfltRhdWarehNumField;

  private JdbButton dfltRhdWarehFindButton;

  private JLabel dfltRhdWarehNameLabel;

  private JdbTextField dfltRhdWarehNameField;

  private JPanel addressPanel;
  
  private JdbButton addressFindButton;
  
  /**
   * Derived in checkPrivileges from addressPrivilege. While addressPrivilege is still null it
   * evaluates to true, so the result depends on prepareData having run first.
   */
  private boolean hasAddressPrivilege;

  /**
   * Detail set with only the ATTR_TYPE and ATTR_VAL columns. linkDetailDataSets registers it, the
   * load listener mirrors it into the panel, and beforeSave writes panel values back into it.
   */
  private StorageDataSet attrDataSet;
  
  /**
   * Working copy of the attribute rows shared by three methods. The load listener snapshots loaded
   * rows here, afterCancel restores the panel from it, and beforeSave refills it from the panel
   * and consumes it while syncing. When beforeSave returns, it holds only the types that had no
   * detail row.
   */
  private RecordSet attrRecords = new RecordSet();
  
  private JPanel attrPanel;

  private JScrollPane attrScroll;

  private JPanel attrListContainer;

  /**
   * Builds one editor per attribute definition in prepared. Its editors, and those one panel level
   * below it, are gathered into awareComponents.
   */
  private PropertyListPanel attrListPanel;

  private JPanel attrFillerPanel;
  
  private JLabel provinceLabel;

  private JdbTextField provinceField;

  private JLabel cityLabel;

  private JdbTextField cityField;

  private JLabel districtLabel;

  private JdbTextField districtField;

  /**
   * Toolbar button driven by addressAction. prepared hides it, together with the separator added
   * before it, when multi-address is off.
   */
  private JButton addressButton;
  
  /**
   * Filled once in prepared with the attribute editors. showStatus and showRowStatus enable or
   * disable every entry together. Editors nested deeper than one panel below attrListPanel are not
   * collected.
   */
  private ArrayList<DataSetAware> awareComponents = new ArrayList<DataSetAware>();
  
  public ForwarderFrame() {
    super();

    // Initial bounds only; pack below resizes the frame to its preferred size.
    this.setBounds(0, 0, 700, 500);

    // An empty, hidden bottom pane turns the master/detail split into a single form. The details
    // are edited through the attribute panel instead of a grid.
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    // An exception from jbInit is printed and not rethrown, so the constructor does not fail
    // because of it.
    try {
      this.jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    // Set after jbInit has created the panel and before pack, so the preferred size is computed
    // with two properties per row.
    attrListPanel.propertiesPerRow = 2;
    this.pack();
    
    // Any attribute value change marks the frame modified, because attribute edits do not touch
    // the master data set.
    attrListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        setModified(true);
      }      
    });
  }

  @Override
  protected void linkDetailDataSets() {
    // Registering the attribute set as a detail lets the base frame load and save it together with
    // the master row.
    this.detailDataSets.add(attrDataSet);
  }

  /**
   * Runs the remote calls and parameter reads the form needs before editing, and returns the
   * pick-list sources as one array. As side effects it sets entityClass, the key and unique
   * columns, templateRecord, the code and number rules and the address settings. prepared,
   * checkPrivileges and the column listeners read these later.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = Forwarder.class;
    // A forwarder is keyed by its ID together with the owner. FWDR_NUM must be unique across rows.
    this.keyColumns = new String[] { "FWDR_ID", "OWNER_ID" };
    this.uniqueColumns = new String[] { "FWDR_NUM" };

    // Both holders are reused by every remote call below. recordsHolder.value is replaced with a
    // fresh TransientRecordSet before each call, so rows from one call never show up in the next.
    VariantHolder recordsHolder = new VariantHolder();
    VariantHolder descHolder = new VariantHolder();

    // The array order is fixed: prepared() reads the same indexes, so a new entry must be added in
    // both places.
    RecordSet[] data = new RecordSet[8];

    // Each SysCodeHelper set is expected to carry the CODE and DESCRIPTION fields that the pick
    // lists in jbInit look up.
    data[0] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    data[1] = SysCodeHelper.getRecordSet("PCR_LVL");
    data[2] = SysCodeHelper.getRecordSet("PTNR_STATUS");
    data[3] = SysCodeHelper.getRecordSet("BOOLEAN");
    data[4] = SysCodeHelper.getRecordSet("LIC_TYPE");
    
    recordsHolder.value = new TransientRecordSet();
    // The policy list is a remote call. A false return throws with the server's description, so
    // the frame does not open with an empty policy pick list.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SdPolicy.class).list(null, recordsHolder, descHolder)) {
      throw new RemoteException(
          (String) descHolder.value);
    }

    data[5] = (RecordSet) recordsHolder.value;

    // FWDR_STATUS codes sit at index 6, after the policy list, and feed the FWDR_STATUS_DESC pick
    // list.
    data[6] = SysCodeHelper.getRecordSet("FWDR_STATUS");
    
    // Attribute definitions sit at index 7. An empty set makes prepared remove the attribute tab.
    data[7] = ForwarderAttributeDefinitionHelper.getRecordSet();

    // An empty parameter means there is no template, and new rows get only the fixed defaults.
    String value = SysParameterHelper.getValue("TEMPLET_FORWARDER_CODE");

    if (value.length() > 0) {
      // The session's owner is the default owner for the template forwarder lookup.
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");

      String domainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");

      // A template domain, when configured, replaces the current owner as the owner used to fetch
      // the template forwarder. If the domain lookup fails, the current owner is kept.
      if (domainId.length() > 0) {
        SysDomain sysDomain = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(SysDomain.class);

        recordsHolder.value = new TransientRecordSet();
        // On success only the first returned record is read, and its UNIT_ID becomes the template
        // owner.
        if (sysDomain.get(domainId, recordsHolder, descHolder)) {
          ownerId = ((RecordSet) recordsHolder.value).getRecord(0).getField(
              "UNIT_ID").getNumber();
        }
      }

      recordsHolder.value = new TransientRecordSet();
      // A missing template unit or forwarder leaves templateRecord null without raising an error.
      if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(SysUnit.class).get(value, recordsHolder, descHolder)) {
        // The template is found in two steps. The unit is fetched by the code from
        // TEMPLET_FORWARDER_CODE, and then the forwarder is fetched by the pair of unit ID and
        // owner ID, the same order as keyColumns.
        BigDecimal unitId = ((RecordSet) recordsHolder.value).getRecord(0)
            .getField("UNIT_ID").getNumber();

        Forwarder forwarder = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(Forwarder.class);

        recordsHolder.value = new TransientRecordSet();
        if (forwarder.get(new Object[] { unitId, ownerId }, recordsHolder,
            descHolder)) {
          templateRecord = ((RecordSet) recordsHolder.value).getRecord(0);
        }
      }
    }

    // Read as a plain value, unlike the number rule and the address settings, which are looked up
    // in a PatternedCodeTable.
    codeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");
    // The number rule table is looked up by the FW type code. A table with no entry gives the null
    // that the number listener checks for.
    numberRule = new PatternedCodeTable(SysParameterHelper
        .getValue("UNIT_NUMBER_MATCHING_RULE")).get(new String[] { "FW" }, null);

    // The address settings are per-type tables read with the FORWARDER key, so other unit types
    // may be configured differently.
    addressEditDisabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(
        new String[] { "FORWARDER" }, null));

    // With this flag set, prepared locks the address editors, and the address action becomes the
    // way to change addresses.
    multiAddressEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED")).get(
        new String[] { "FORWARDER" }, null));

    // An empty or absent entry means no extra privilege is needed for addresses.
    addressPrivilege = new PatternedCodeTable(SysParameterHelper
        .getValue("UNIT_ADDRESS_PRIVILEGE"))
        .get(new String[] { "FORWARDER" }, null);

    // Array order here must match the indexes read in prepared.
    return data;
  }

  /**
   * Runs with the array built by prepareData. Each code set is loaded into the local data set
   * behind its pick list. The method then removes or builds the attribute tab, gathers the
   * attribute editors, marks address editors that the owner-based enabling must skip, and hides
   * the address toolbar button when multi-address is off.
   */
  protected void prepared(Object data) {
    RecordSet[] sets = (RecordSet[]) data;

    // Each index goes to the data set whose pick list expects that code group. Swapping two
    // indexes would fill two combo boxes with each other's choices, with no error raised.
    DataSetHelper.loadFromRecordSet(delivMthdCodes, sets[0]);
    DataSetHelper.loadFromRecordSet(pcrLvlCodes, sets[1]);
    DataSetHelper.loadFromRecordSet(ptnrStatusCodes, sets[2]);
    DataSetHelper.loadFromRecordSet(booleanCodes, sets[3]);
    DataSetHelper.loadFromRecordSet(licTypeCodes, sets[4]);
    // Once loaded, the SD_PLCY_NAME pick list can translate a chosen name into SD_PLCY_ID.
    DataSetHelper.loadFromRecordSet(sdPlcyDataSet, sets[5]);
    DataSetHelper.loadFromRecordSet(fwdrStatusCodes, sets[6]);
    
    // The same argument is cast again to reach index 7, the attribute definitions.
    RecordSet attrDefs = ((RecordSet[]) data)[7];
    // No attribute definitions means the attribute tab is removed. The index check covers the tab
    // already being gone.
    if (attrDefs.recordCount()==0) {
      // The tab is looked up by component, not by position, so it is found even though it is not
      // the first tab.
      int index = tabbedPane.indexOfComponent(attrPanel);
      if (index>=0) {
        tabbedPane.removeTabAt(index);
      }
    } else {
      try {
        // A build failure is ignored. The tab stays, but the panel may be empty.
        attrListPanel.build(attrDefs);
      } catch (Exception e) {       
      }
      
      // Takes an initial snapshot of the still-empty attribute detail set into attrRecords.
      DataSetHelper.saveToRecordSet(attrDataSet, attrRecords, true, null);
    }
    
    // Collects the data-aware editors the attribute panel created, including those one panel level
    // down, so showStatus and showRowStatus can enable or disable them with the row.
    for (int i = 0; i < attrListPanel.getComponentCount(); i++) {
      // Only direct children and grandchildren of attrListPanel are examined. A DataSetAware child
      // is taken as is, and a JPanel child is searched one level further.
      if (attrListPanel.getComponent(i) instanceof DataSetAware)
        awareComponents.add((DataSetAware) attrListPanel.getComponent(i));
      else if (attrListPanel.getComponent(i) instanceof JPanel) {
        JPanel panel = (JPanel) attrListPanel.getComponent(i);
        for (int j = 0; j < panel.getComponentCount(); j++) {
          if (panel.getComponent(j) instanceof DataSetAware)
            awareComponents.add((DataSetAware) panel.getComponent(j));
        }
      }
    }

    // Address text fields become read-only when manual editing is off, when addresses are kept in
    // the multi-address dialog, or when the user lacks the address privilege. With multi-address
    // or without the privilege, the address picker and the LM fields are locked as well.
    if (addressEditDisabled || multiAddressEnabled || !hasAddressPrivilege) {
      for (DataSetAware comp : new DataSetAware[] {
          postcodeField, provinceField, cityField, districtField, addressField }) {
        // A false entry in masterComponents excludes the component from the owner-based enabling
        // in applyOwnerEditability.
        masterComponents.put(comp, false);
      }

      if (multiAddressEnabled || !hasAddressPrivilege) {
        masterComponents.put(addressFindButton, false);

        masterComponents.put(lmCodeField, false);
        masterComponents.put(lmCodeFindButton, false);
      }
    }
    
    // Without multi-address the toolbar button is hidden together with the separator added just
    // before it in jbInit. The separator is found by its position directly before the button.
    if (!multiAddressEnabled) {
      Component separator = mainToolBar.getComponentAtIndex(mainToolBar
          .getComponentIndex(addressButton)
          - 1);
      separator.setVisible(false);
      addressButton.setVisible(false);
    }
  }

  /**
   * Sets the base frame's four row rights from the fixed FORWARDER privilege names, each checked
   * with a null first argument and Global.UNKNOWN_ID. It then derives hasAddressPrivilege from
   * addressPrivilege, which prepareData sets.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder descHolder = new VariantHolder();

    // canView, canInsert, canModify and canDelete are base-frame fields. The address action also
    // reads canModify to decide whether its dialog may edit.
    canView = SysUserPaHelper.validate(null, "FORWARDER_VIEW",
        Global.UNKNOWN_ID, descHolder);

    canInsert = SysUserPaHelper.validate(null, "FORWARDER_ADD",
        Global.UNKNOWN_ID, descHolder);

    canModify = SysUserPaHelper.validate(null, "FORWARDER_MODIFY",
        Global.UNKNOWN_ID, descHolder);

    canDelete = SysUserPaHelper.validate(null, "FORWARDER_DELETE",
        Global.UNKNOWN_ID, descHolder);

    // An empty or missing privilege name means no extra right is required for addresses. Otherwise
    // the user must pass that privilege check.
    hasAddressPrivilege = addressPrivilege == null
        || addressPrivilege.length() == 0
        || SysUserPaHelper.validate(null, addressPrivilege, Global.UNKNOWN_ID,
            descHolder);
  }

  /**
   * A row whose controlling unit is empty or equals the current owner is fully editable. A row
   * controlled by another owner is read-only here, except for the freight capacity, forwarder
   * status and number fields.
   */
  private void applyOwnerEditability() {
    // The row's CTRL_UNIT_ID is compared with the session's OWNER_ID using BigDecimal.equals,
    // which also compares scale. For example, 5 and 5.0 are not equal and would make the row
    // read-only.
    boolean ownerEditable = masterDataSet.isNull("CTRL_UNIT_ID")
        || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(
            Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

    // Only entries whose map value is true are changed. prepared stores false for the address
    // editors to keep them out of this loop. The raw cast reads the base frame's map keys as
    // DataSetAware.
    for (DataSetAware comp : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
      if (comp != fgtAblField && comp != fwdrStatusBox
          && comp != fwdrNumField && masterComponents.get(comp)) {
        DataSetHelper.enableDataAwareComponent(comp, ownerEditable);
      }
    }

    // A new row must always be able to enter its code, because the code lookup is what links the
    // row to an existing unit.
    if (masterDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent(fwdrCodeField, true);
      DataSetHelper.enableDataAwareComponent(fwdrCodeFindButton, true);
    }
  }

  /**
   * Lets the base frame update its own state first, then adjusts the address action, clears stale
   * hints and sets every attribute editor. Attribute editors follow canModifyRow, because the
   * owner-based loop in applyOwnerEditability covers only masterComponents.
   */
  @Override
  protected void showStatus() {
    super.showStatus();

    // With multi-address enabled, a saved and unmodified row is the only state the address dialog
    // should act on. This value feeds the address action's enablement.
    boolean disabled = !masterDataSet.isEmpty() && !isModified()
        && multiAddressEnabled;
    addressAction.setEnabled(!disabled);
    addressAction.setEnabled(disabled);

    // Both hints are hidden when there is no row, so a hint from the last insert does not linger.
    if (masterDataSet.isEmpty()) {
      extendHintLabel.setVisible(false);
      newHintLabel.setVisible(false);
    }

    // The same rule as in showRowStatus applies here. With no row to show and no insert in
    // progress, every attribute editor is disabled and the rest of the method is skipped.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware comp : awareComponents) {
        DataSetHelper.enableDataAwareComponent(comp, false);
      }
      
      return;
    }

    // canModifyRow is the base frame's check for the current row. Its single result applies to all
    // attribute editors at once.
    boolean editable = canModifyRow();
    
    for (DataSetAware comp : awareComponents) {
      DataSetHelper.enableDataAwareComponent(comp, editable);
    }
  }

  /**
   * Re-applies owner editability, refreshes the extend and new hints, and enables the attribute
   * editors for the current row. Besides the base frame, the FWDR_CODE change listener calls it
   * directly in the middle of a column edit, right after copying a looked-up record.
   */
  @Override
  protected void showRowStatus() {
    // Bit 4 of the data-set status is tested here and below to detect a row being inserted. It
    // pairs with isEditingNewRow elsewhere in this frame.
    if ((!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate())
        || (masterDataSet.getStatus() & 4) != 0) {
      // This runs for a shown, updatable row or during an insert. An empty or read-only view keeps
      // the enabled states set elsewhere.
      applyOwnerEditability();
    }

    if ((masterDataSet.getStatus() & 4) != 0) {
      // While inserting, a non-null FWDR_ID means the code resolved to an existing partner,
      // company or unit, so the extend hint is shown. Otherwise the new-object hint is shown.
      extendHintLabel.setVisible(!masterDataSet.isNull("FWDR_ID"));
      newHintLabel.setVisible(!extendHintLabel.isVisible());
    } else {
      // Any status without the insert bit hides both hints, including edits of a saved row.
      extendHintLabel.setVisible(false);
      newHintLabel.setVisible(false);
    }

    // With no row and no insert in progress, attribute editors are disabled, because they have no
    // row to bind to.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware comp : awareComponents) {
        DataSetHelper.enableDataAwareComponent(comp, false);
      }
      
      return;
    }

    // Same editor rule as in showStatus, applied after the hints are refreshed.
    boolean editable = canModifyRow();
    
    for (DataSetAware comp : awareComponents) {
      DataSetHelper.enableDataAwareComponent(comp, editable);
    }
  }

  /**
   * Each check throws ColumnRequiredException with the column and its editor, so later columns are
   * checked only once the earlier one is filled. For example, a row with FWDR_NUM and FWDR_NAME
   * both empty reports FWDR_NUM on the first save and FWDR_NAME on the next.
   */
  @Override
  protected void validateMaster(ReadWriteRow dataSetRow,
      ReadRow defaultDataSetRow) throws Exception {
    // Required fields are checked in form order. The first empty field gets focus and the error,
    // so the user fixes one field at a time.
    if (dataSetRow.getString("FWDR_NUM").length() == 0) {
      this.fwdrNumField.requestFocusInWindow();
      throw new ColumnRequiredException(dataSetRow.getColumn("FWDR_NUM"),
          fwdrNumField);
    }
    if (dataSetRow.getString("FWDR_CODE").length() == 0) {
      this.fwdrCodeField.requestFocusInWindow();
      throw new ColumnRequiredException(dataSetRow.getColumn("FWDR_CODE"),
          fwdrCodeField);
    }
    if (dataSetRow.getString("FWDR_NAME").length() == 0) {
      this.fwdrNameField.requestFocusInWindow();
      throw new ColumnRequiredException(dataSetRow.getColumn("FWDR_NAME"),
          fwdrNameField);
    }
    // PTNR_STATUS is also hidden and edited through its description box. This check names
    // PTNR_STATUS itself, while the FWDR_STATUS check below names the description column.
    if (dataSetRow.getString("PTNR_STATUS").length() == 0) {
      this.ptnrStatusBox.requestFocusInWindow();
      throw new ColumnRequiredException(dataSetRow.getColumn("PTNR_STATUS"),
          ptnrStatusBox);
    }
    if (dataSetRow.getString("FWDR_STATUS").length()==0) {
      fwdrStatusBox.requestFocusInWindow();
      // The error names the description column, because FWDR_STATUS itself is hidden and the combo
      // box edits FWDR_STATUS_DESC.
      throw new ColumnRequiredException(dataSetRow
          .getColumn("FWDR_STATUS_DESC"), fwdrStatusBox);
    }
  }

  /**
   * Writes the attribute panel into attrDataSet before the master row is saved. It returns true on
   * success and throws on any failure, so the save is either allowed or cancelled and never
   * refused through a false return.
   */
  protected boolean beforeSave() {
    try {
      if (attrListPanel.isModified()) {
        // The panel's current values are copied into attrRecords, which is then used as a to-do
        // list: each match found in the detail set is removed from it.
        attrRecords.clear();
        attrListPanel.store(attrRecords);      
        
        // Walks backwards because deleteRow removes the current row, and going forward would skip
        // the row that moves into that index.
        for (int i=attrDataSet.rowCount()-1; i>=0; i--) {
          attrDataSet.goToRow(i);
          
          // Example: the detail set holds B=y and C=z, and the panel holds A=x and an empty B. C
          // has no panel entry and is deleted. B matches with an empty value, so its row is
          // deleted and its entry removed. A is left over and is inserted by the loop below, so
          // the detail set ends with the single row A=x.
          int index;
          // Matched by ATTR_TYPE. A non-empty value updates the row, written only when different
          // so an unchanged row is not marked modified. An empty value deletes the row. A type
          // that is no longer in the panel is deleted too.
          if ((index=attrRecords.locate(0, 
              "ATTR_TYPE", attrDataSet.getString("ATTR_TYPE"), 0))>=0) {
            String value = attrRecords.getRecord(index).getField("ATTR_VAL").getString();
            if (value.length()>0) {
              if (!attrDataSet.getString("ATTR_VAL").equals(value)) {
                attrDataSet.setString("ATTR_VAL", value);
              }
            } else {
              attrDataSet.deleteRow();
            }
            // Removing the matched entry means that a second detail row with the same ATTR_TYPE
            // finds no entry on its turn and is deleted, so at most one row per type survives.
            attrRecords.delete(index);
          } else {
            attrDataSet.deleteRow();
          }
        }
        
        // Whatever is left in attrRecords is a type the detail set did not have, so it is
        // inserted. Empty values are skipped, which matches the rule above that blank attributes
        // are not stored.
        for (int i=0; i<attrRecords.recordCount(); i++) {
          String value = attrRecords.getRecord(i).getField("ATTR_VAL").getString();
          if (value.length()>0) {
            // Each new row gets its type and value and is posted before the next type is inserted.
            attrDataSet.insertRow(false);
            attrDataSet.setString("ATTR_TYPE", 
                attrRecords.getRecord(i).getField("ATTR_TYPE").getString());
            attrDataSet.setString("ATTR_VAL", value);
            attrDataSet.post();
          }          
        }
      } else {
        // Nothing changed in the panel, but its values are still verified so invalid input stops
        // the save.
        attrListPanel.verify();
      }
      
      // Reached only when every update, delete and insert above succeeded.
      return true;
    } catch (Exception e) {
      // On failure the attribute tab is brought forward so the user sees the failing entry. The
      // exception is rethrown as unchecked so the save is cancelled.
      tabbedPane.setSelectedComponent(attrPanel);
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Restores only the attribute panel. Cancelling the master row's own edits is left to the base
   * frame.
   */
  @Override
  protected void afterCancel() {
    try {
      // attrRecords holds the last loaded or saved attributes, so an edited panel is reset from
      // it. Reload errors are ignored.
      if (attrListPanel.isModified()) {
        attrListPanel.load(attrRecords);
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Creates the local code-table data sets, defines every master column with its model, pick list
   * and listeners, and then lays out the header fields, the tabs, the attribute panel and the
   * footer. The columns are set on masterDataSet before any field is bound to them by name.
   */
  private void jbInit() throws Exception {
    // Short alias for masterDataSet, used for setColumns and the edit listener.
    StorageDataSet ds = masterDataSet;

    sdPlcyDataSet = new StorageDataSet();

    pcrLvlCodes = new StorageDataSet();

    licTypeCodes = new StorageDataSet();

    delivMthdCodes = new StorageDataSet();

    ptnrStatusCodes = new StorageDataSet();

    booleanCodes = new StorageDataSet();
    
    fwdrStatusCodes = new StorageDataSet();

    // Holds OWNER_ID, the second of the two key columns set in prepareData.
    Column companyIdColumn = new Column();

    companyIdColumn.setModel("FORWARDER.OWNER_ID");
    companyIdColumn.setVisible(0);

    Column fwdrIdColumn = new Column();
    fwdrIdColumn.setModel("FORWARDER.FWDR_ID");
    fwdrIdColumn.setVisible(0);

    Column fwdrCodeColumn = new Column();
    fwdrCodeColumn.setModel("FORWARDER.FWDR_CODE");
    // FWDR_CODE gets a chooser and a change listener. The chooser returns a unit code, and the
    // listener links a new row to the object with that code.
    fwdrCodeColumn
        .addColumnCustomEditListener(new MasterDataSetFwdrCodeColumnCustomEditListener());
    fwdrCodeColumn
        .addColumnChangeListener(new MasterDataSetFwdrCodeColumnChangeListener());

    Column fwdrNumColumn = new Column();
    // FWDR_NUM's listener enforces the configured number rule and stores trimmed text.
    fwdrNumColumn
        .addColumnChangeListener(new MasterDataSetPtnrNumColumnChangeListener());
    fwdrNumColumn.setModel("FORWARDER.FWDR_NUM");

    Column fwdrNameColumn = new Column();
    fwdrNameColumn.setModel("FORWARDER.FWDR_NAME");

    Column fgtAblColumn = new Column();
    fgtAblColumn.setModel("FORWARDER.FGT_ABL");

    Column fwdrStatusColumn = new Column();
    fwdrStatusColumn.setModel("FORWARDER.FWDR_STATUS");
    fwdrStatusColumn.setVisible(0);

    Column fwdrStatusDescColumn = new Column();
    fwdrStatusDescColumn.setModel("SYS_CODE_DESC.FWDR_STATUS_DESC");
    // Each *_DESC column is a pick list over a code table. Choosing a description writes the CODE
    // into the hidden code column named in the third array.
    fwdrStatusDescColumn.setPickList(new PickListDescriptor(fwdrStatusCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
    	new String[] { "FWDR_STATUS" }, "DESCRIPTION", true));
    
    Column pcrLvlColumn = new Column();
    pcrLvlColumn.setModel("PARTNER.PCR_LVL");
    pcrLvlColumn.setVisible(0);

    Column pcrLvlDescColumn = new Column();
    pcrLvlDescColumn.setModel("SYS_CODE_DESC.PCR_LVL_DESC");
    pcrLvlDescColumn
        .setPickList(new PickListDescriptor(pcrLvlCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PCR_LVL" },
        "DESCRIPTION", true));

    Column dfltFwdrIdColumn = new Column();
    dfltFwdrIdColumn.setModel("PARTNER.DFLT_FWDR_ID");
    dfltFwdrIdColumn.setVisible(0);

    Column dfltFwdrNumColumn = new Column();
    // A typed or picked default forwarder number resolves into DFLT_FWDR_ID and DFLT_FWDR_NAME,
    // both columns defined here.
    dfltFwdrNumColumn
        .addColumnChangeListener(new MasterDataSetDfltFwdrNumColumnChangeListener());
    dfltFwdrNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltFwdrNumColumnCustomEditListener());
    dfltFwdrNumColumn.setModel("DFLT_FWDR.DFLT_FWDR_NUM");
    dfltFwdrNumColumn.setVisible(0);

    Column dfltFwdrNameColumn = new Column();
    dfltFwdrNameColumn.setModel("DFLT_FWDR.DFLT_FWDR_NAME");
    dfltFwdrNameColumn.setVisible(0);

    Column dfltDelivMthdColumn = new Column();
    dfltDelivMthdColumn.setModel("PARTNER.DFLT_DELIV_MTHD");
    dfltDelivMthdColumn.setVisible(0);

    Column dfltDelivMthdDescColumn = new Column();
    dfltDelivMthdDescColumn.setModel("SYS_CODE_DESC.DFLT_DELIV_MTHD_DESC");
    dfltDelivMthdDescColumn.setPickList(new PickListDescriptor(delivMthdCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DFLT_DELIV_MTHD" }, "DESCRIPTION", true));

    Column ptnrStatusColumn = new Column();
    ptnrStatusColumn.setModel("PARTNER.PTNR_STATUS");
    ptnrStatusColumn.setVisible(0);

    Column ptnrStatusDescColumn = new Column();
    ptnrStatusDescColumn.setModel("SYS_CODE_DESC.PTNR_STATUS_DESC");
    ptnrStatusDescColumn.setPickList(new PickListDescriptor(ptnrStatusCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PTNR_STATUS" }, "DESCRIPTION", true));

    Column natTaxNumColumn = new Column();
    natTaxNumColumn.setModel("COMPANY.NAT_TAX_NUM");

    Column locTaxNumColumn = new Column();
    locTaxNumColumn.setModel("COMPANY.LOC_TAX_NUM");

    Column regFundColumn = new Column();
    regFundColumn.setModel("COMPANY.REG_FUND");

    Column bankColumn = new Column();
    bankColumn.setModel("COMPANY.BANK");

    Column bankAcNumColumn = new Column();
    bankAcNumColumn.setModel("COMPANY.BANK_AC_NUM");

    Column sdPlcyIdColumn = new Column();
    sdPlcyIdColumn.setModel("COMPANY.SD_PLCY_ID");

    Column sdPlcyNameColumn = new Column();
    sdPlcyNameColumn.setModel("SD_PLCY.SD_PLCY_NAME");
    // Here the lookup and target columns share the name SD_PLCY_ID. Choosing a name copies the
    // policy's SD_PLCY_ID into the row's COMPANY.SD_PLCY_ID column.
    sdPlcyNameColumn.setPickList(new PickListDescriptor(sdPlcyDataSet,
        new String[] { "SD_PLCY_ID" }, new String[] { "SD_PLCY_NAME" },
        new String[] { "SD_PLCY_ID" }, "SD_PLCY_NAME", true));

    Column dfltPuWarehIdColumn = new Column();
    dfltPuWarehIdColumn.setModel("COMPANY.DFLT_PU_WAREH_ID");
    dfltPuWarehIdColumn.setVisible(0);

    Column dfltPuWarehNumColumn = new Column();
    dfltPuWarehNumColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM");
    // Custom-editable number columns open the chooser from their find button. The change listener
    // then resolves the typed or picked number into the hidden ID and name columns.
    dfltPuWarehNumColumn.setCustomEditable(true);
    dfltPuWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltPuWarehNumColumnCustomEditListener());
    dfltPuWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltPuWarehNumColumnChangeListener());

    Column dfltPuWarehNameColumn = new Column();
    dfltPuWarehNameColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME");

    Column dfltRpWarehIdColumn = new Column();
    dfltRpWarehIdColumn.setModel("COMPANY.DFLT_RP_WAREH_ID");
    dfltRpWarehIdColumn.setVisible(0);

    Column dfltRpWarehNumColumn = new Column();
    dfltRpWarehNumColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM");
    dfltRpWarehNumColumn.setCustomEditable(true);
    dfltRpWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltRpWarehNumColumnCustomEditListener());
    dfltRpWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltRpWarehNumColumnChangeListener());

    Column dfltRpWarehNameColumn = new Column();
    dfltRpWarehNameColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME");

    Column dfltSlWarehIdColumn = new Column();
    dfltSlWarehIdColumn.setModel("COMPANY.DFLT_SL_WAREH_ID");
    dfltSlWarehIdColumn.setVisible(0);

    Column dfltSlWarehNumColumn = new Column();
    dfltSlWarehNumColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM");
    dfltSlWarehNumColumn.setCustomEditable(true);
    dfltSlWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltSlWarehNumColumnCustomEditListener());
    // Only the DFLT_SL_WAREH number column has its text forced to upper case. The other warehouse
    // numbers keep the case as typed.
    dfltSlWarehNumColumn.setCharacterCase(CharacterCase.upperCase);
    dfltSlWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltSlWarehNumColumnChangeListener());

    Column dfltSlWarehNameColumn = new Column();
    dfltSlWarehNameColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME");

    Column dfltRsWarehIdColumn = new Column();
    dfltRsWarehIdColumn.setModel("COMPANY.DFLT_RS_WAREH_ID");
    dfltRsWarehIdColumn.setVisible(0);

    Column dfltRsWarehNumColumn = new Column();
    dfltRsWarehNumColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM");
    dfltRsWarehNumColumn.setCustomEditable(true);
    dfltRsWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltRsWarehNumColumnCustomEditListener());
    dfltRsWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltRsWarehNumColumnChangeListener());

    Column dfltRsWarehNameColumn = new Column();
    dfltRsWarehNameColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME");

    Column dfltInfWarehIdColumn = new Column();
    dfltInfWarehIdColumn.setModel("COMPANY.DFLT_INF_WAREH_ID");
    dfltInfWarehIdColumn.setVisible(0);

    Column dfltInfWarehNumColumn = new Column();
    dfltInfWarehNumColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM");
    dfltInfWarehNumColumn.setCustomEditable(true);
    dfltInfWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltInfWarehNumColumnCustomEditListener());
    dfltInfWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltInfWarehNumColumnChangeListener());

    Column dfltInfWarehNameColumn = new Column();
    dfltInfWarehNameColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME");

    Column dfltTranWarehIdColumn = new Column();
    dfltTranWarehIdColumn.setVisible(0);
    dfltTranWarehIdColumn.setModel("COMPANY.DFLT_TRAN_WAREH_ID");

    Column dfltTranWarehNumColumn = new Column();
    dfltTranWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltTranWarehNumColumnCustomEditListener());
    dfltTranWarehNumColumn.setCustomEditable(true);
    dfltTranWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltTranWarehNumColumnChangeListener());
    dfltTranWarehNumColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM");

    Column dfltTranWarehNameColumn = new Column();
    dfltTranWarehNameColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME");

    Column dfltRepWarehIdColumn = new Column();
    dfltRepWarehIdColumn.setVisible(0);
    dfltRepWarehIdColumn.setModel("COMPANY.DFLT_REP_WAREH_ID");

    Column dfltRepWarehNumColumn = new Column();
    dfltRepWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltRepWarehNumColumnCustomEditListener());
    dfltRepWarehNumColumn.setCustomEditable(true);
    dfltRepWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltRepWarehNumColumnChangeListener());
    dfltRepWarehNumColumn.setModel("DFLT_REP_WAREH.DFLT_REP_WAREH_NUM");

    Column dfltRepWarehNameColumn = new Column();
    dfltRepWarehNameColumn.setModel("DFLT_REP_WAREH.DFLT_REP_WAREH_NAME");

    Column dfltRhdWarehIdColumn = new Column();
    dfltRhdWarehIdColumn.setVisible(0);
    dfltRhdWarehIdColumn.setModel("COMPANY.DFLT_RHD_WAREH_ID");

    Column dfltRhdWarehNumColumn = new Column();
    dfltRhdWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDfltRhdWarehNumColumnCustomEditListener());
    dfltRhdWarehNumColumn.setCustomEditable(true);
    dfltRhdWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDfltRhdWarehNumColumnChangeListener());
    dfltRhdWarehNumColumn.setModel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM");

    Column dfltRhdWarehNameColumn = new Column();
    dfltRhdWarehNameColumn.setModel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME");

    // No field on the form edits FSCL_UNIT_ID. Its value comes from loaded rows, from the template
    // copy, or from a code lookup whose record has a field of that name.
    Column fsclUnitIdColumn = new Column();
    fsclUnitIdColumn.setModel("COMPANY.FSCL_UNIT_ID");
    fsclUnitIdColumn.setVisible(0);

    Column licTypeColumn = new Column();
    licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");
    licTypeColumn.setVisible(0);

    Column licTypeDescColumn = new Column();
    licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
    licTypeDescColumn.setPickList(new PickListDescriptor(licTypeCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "LIC_TYPE" }, "DESCRIPTION", true));

    Column licNumColumn = new Column();
    licNumColumn.setModel("SYS_UNIT.LIC_NUM");

    Column telColumn = new Column();
    telColumn.setModel("SYS_UNIT.TEL_NUM");

    Column faxColumn = new Column();
    faxColumn.setModel("SYS_UNIT.FAX_NUM");

    Column emailColumn = new Column();
    emailColumn.setModel("SYS_UNIT.EMAIL_ADDR");

    Column websiteColumn = new Column();
    websiteColumn.setModel("SYS_UNIT.WEBSITE");

    Column postcodeColumn = new Column();
    postcodeColumn.setModel("SYS_UNIT.POSTCODE");

    Column provinceColumn = new Column();
    provinceColumn.setModel("SYS_UNIT.PROVINCE");

    Column cityColumn = new Column();
    cityColumn.setModel("SYS_UNIT.CITY");

    Column districtColumn = new Column();
    districtColumn.setModel("SYS_UNIT.DISTRICT");

    // ADDRESS opens the AddressEditor through its find button, and that editor writes all five
    // address parts, not only this column.
    Column addressColumn = new Column();
    addressColumn
        .addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
    addressColumn.setCustomEditable(true);
    addressColumn.setModel("SYS_UNIT.ADDRESS");

    // A typed or picked LM code resolves into LM_ID and LM_NAME through the LM change listener.
    Column lmCodeColumn = new Column();
    lmCodeColumn.setModel("LM.LM_CODE");
    lmCodeColumn
        .addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
    lmCodeColumn
        .addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());

    Column lmIdColumn = new Column();
    lmIdColumn.setModel("SYS_UNIT.LM_ID");
    lmIdColumn.setVisible(0);

    Column lmNameColumn = new Column();
    lmNameColumn.setModel("LM.LM_NAME");

    // applyOwnerEditability reads CTRL_UNIT_ID to decide whether the row can be edited by the
    // current owner.
    Column ctrlUnitIdColumn = new Column();
    ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");
    ctrlUnitIdColumn.setVisible(0);

    Column ctrlUnitCodeColumn = new Column();
    ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

    Column ctrlUnitNameColumn = new Column();
    ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

    Column recruitableColumn = new Column();
    recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");
    recruitableColumn.setVisible(0);

    Column recruitableDescColumn = new Column();
    recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
    recruitableDescColumn.setVisible(0);
    recruitableDescColumn.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RECRUITABLE" }, "DESCRIPTION", true));

    Column sharedColumn = new Column();
    sharedColumn.setModel("SYS_UNIT.SHARED");
    sharedColumn.setVisible(0);

    Column sharedDescColumn = new Column();
    sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
    sharedDescColumn.setVisible(0);
    sharedDescColumn.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SHARED" }, "DESCRIPTION", true));

    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");

    Column seqNumColumn = new Column();
    seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");

    Column unitStatusColumn = new Column();
    unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");
    unitStatusColumn.setVisible(0);

    Column unitStatusDescColumn = new Column();
    unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
    unitStatusDescColumn.setVisible(0);
    unitStatusDescColumn.setPickList(new PickListDescriptor(ptnrStatusCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "UNIT_STATUS" }, "DESCRIPTION", true));

    Column manCondColumn = new Column();
    manCondColumn.setModel("PARTNER.MAN_COND");

    Column remarksColumn = new Column();
    remarksColumn.setModel("SYS_UNIT.REMARKS");

    // The OPR and UPD_TIME columns are shown only in the footer. The template copy and all three
    // code lookups skip them, so a new row keeps its own values.
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("SYS_UNIT.OPR_ID");
    oprIdColumn.setVisible(0);

    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");

    Column updateTimeColumn = new Column();
    updateTimeColumn.setModel("SYS_UNIT.UPD_TIME");

    // Every column a listener or field refers to by name must be listed here. setVariant on a
    // missing name would fail during the copy in the code listener.
    ds.setColumns(new Column[] { companyIdColumn, fwdrIdColumn,
        fwdrNumColumn, fwdrCodeColumn, fwdrNameColumn, fgtAblColumn,
        fwdrStatusColumn, fwdrStatusDescColumn, pcrLvlColumn,
        pcrLvlDescColumn, dfltFwdrIdColumn, dfltFwdrNumColumn,
        dfltFwdrNameColumn, dfltDelivMthdColumn, dfltDelivMthdDescColumn,
        ptnrStatusColumn, natTaxNumColumn, locTaxNumColumn, regFundColumn,
        bankColumn, bankAcNumColumn, sdPlcyIdColumn, sdPlcyNameColumn,
        dfltPuWarehIdColumn, dfltPuWarehNumColumn, dfltPuWarehNameColumn,
        dfltRpWarehIdColumn, dfltRpWarehNumColumn, dfltRpWarehNameColumn,
        dfltSlWarehIdColumn, dfltSlWarehNumColumn, dfltSlWarehNameColumn,
        dfltRsWarehIdColumn, dfltRsWarehNumColumn, dfltRsWarehNameColumn,
        dfltInfWarehIdColumn, dfltInfWarehNumColumn, dfltInfWarehNameColumn,
        dfltTranWarehIdColumn, dfltTranWarehNumColumn, dfltTranWarehNameColumn,
        dfltRepWarehIdColumn, dfltRepWarehNumColumn, dfltRepWarehNameColumn,
        dfltRhdWarehIdColumn, dfltRhdWarehNumColumn, dfltRhdWarehNameColumn,
        ptnrStatusDescColumn, fsclUnitIdColumn, licTypeColumn,
        licTypeDescColumn, licNumColumn, telColumn, faxColumn, emailColumn,
        postcodeColumn, provinceColumn, cityColumn, districtColumn,
        websiteColumn, addressColumn, lmCodeColumn, lmIdColumn, lmNameColumn,
        ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn,
        recruitableColumn, recruitableDescColumn, sharedColumn,
        sharedDescColumn, inputCodeColumn, seqNumColumn, unitStatusColumn,
        unitStatusDescColumn, manCondColumn, remarksColumn, oprIdColumn,
        oprCodeColumn, oprNameColumn, updateTimeColumn });

    // The edit listener's inserted hook fills defaults and template values into each new master
    // row.
    ds.addEditListener(new MasterDataSetEditListener());
    
    // This separator is the component hidden with the address button in prepared(), so it must
    // stay directly before the button.
    mainToolBar.addSeparator();

    // The button takes its icon, tooltip and enabled state from addressAction.
    addressButton = new JButton();
    addressButton.setAction(addressAction);
    // The text is cleared so the toolbar shows only the action's icon.
    addressButton.setText("");
    mainToolBar.add(addressButton);

    // Sized in row heights: 10 rows wide and 15 rows tall. With a 20-pixel row, for example, the
    // list pane asks for 200 by 300 pixels.
    this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));

    GridBagLayout gridBagLayout7 = new GridBagLayout();
    // Columns alternate 5-pixel gaps with label and field pairs, giving pairs at columns 1–2, 4–5
    // and 7–8 for the code, number and name.
    gridBagLayout7.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    // Row 0 holds the header fields and row 2 holds the tabbed pane, with 5-pixel gaps at rows 1
    // and 3.
    gridBagLayout7.rowHeights = new int[] { 0, 5, 0, 5 };
    masterPanel.setLayout(gridBagLayout7);

    // The hidden bottom component gets no extra space and no visible divider, so the form fills
    // the split pane.
    formPane.setResizeWeight(1.0D);
    formPane.setDividerSize(0);
    this.setTitle(DataModel.getDefault().getCaption("FORWARDER"));

    fwdrCodeLabel = new JLabel();
    // Labels in SystemColor.activeCaption mark the code, number, name, status and flag fields.
    fwdrCodeLabel.setForeground(SystemColor.activeCaption);
    fwdrCodeLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_CODE"));

    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();

    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    masterPanel.add(fwdrCodeLabel, gridBagConstraints8);

    fwdrCodePanel = new JPanel();
    BorderLayout borderLayout11 = new BorderLayout();

    fwdrCodePanel.setLayout(borderLayout11);
    
    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    masterPanel.add(fwdrCodePanel, gridBagConstraints8);

    fwdrCodeField = new JdbTextField();
    fwdrCodeField.setColumns(8);
    // The field fills the panel's center and the find button sits at its east edge. Both are bound
    // to FWDR_CODE, so the button opens the column's chooser.
    fwdrCodePanel.add(fwdrCodeField);
    fwdrCodeField.setDataSet(masterDataSet);
    fwdrCodeField.setColumnName("FWDR_CODE");

    fwdrCodeFindButton = new JdbButton();
    fwdrCodeFindButton.setDataSet(masterDataSet);
    fwdrCodeFindButton.setColumnName("FWDR_CODE");
    fwdrCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
    fwdrCodeFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    fwdrCodePanel.add(fwdrCodeFindButton, BorderLayout.EAST);

    fwdrNumLabel = new JLabel();
    fwdrNumLabel.setForeground(SystemColor.activeCaption);
    fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));

    gridBagConstraints8 = new GridBagConstraints();

    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    masterPanel.add(fwdrNumLabel, gridBagConstraints8);

    fwdrNumField = new JdbTextField();
    fwdrNumField.setColumns(8);
    fwdrNumField.setDataSet(masterDataSet);
    fwdrNumField.setColumnName("FWDR_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    gridBagConstraints8.weightx = 1.0D;
    masterPanel.add(fwdrNumField, gridBagConstraints8);

    fwdrNameLabel = new JLabel();
    fwdrNameLabel.setForeground(SystemColor.activeCaption);
    fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 7;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    masterPanel.add(fwdrNameLabel, gridBagConstraints8);

    fwdrNameField = new JdbTextField();
    fwdrNameField.setColumns(16);
    fwdrNameField.setDataSet(masterDataSet);
    fwdrNameField.setColumnName("FWDR_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 8;
    gridBagConstraints8.gridy = 0;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    masterPanel.add(fwdrNameField, gridBagConstraints8);

    // The pane starts at column 1 in row 2 and spans 9 columns, through the last gap column.
    // Weights of 1 let it take all extra space.
    tabbedPane = new JTabbedPane();
    masterPanel.add(tabbedPane, new GridBagConstraints(1, 2, 9, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    basicTabPanel = new JPanel();
    GridBagLayout gridBagLayout11 = new GridBagLayout();

    gridBagLayout11.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout11.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    basicTabPanel.setLayout(gridBagLayout11);
    // Tabs are added in this order: basic, contact, company, partner, forwarder, forwarder
    // properties, MAN_COND and remarks. prepared removes the properties tab by component, so it is
    // found even if this order changes.
    tabbedPane.addTab(
    	DataModel.getDefault().getCaption("BASIC_INFO"), null, basicTabPanel, null);

    licTypeLabel = new JLabel();
    licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(licTypeLabel, gridBagConstraints8);

    licTypeBox = new JdbComboBox();
    // A prototype of five 'A' characters fixes the combo's preferred width regardless of the
    // longest description.
    licTypeBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    
    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    basicTabPanel.add(licTypeBox, gridBagConstraints8);
    licTypeBox.setDataSet(masterDataSet);
    licTypeBox.setColumnName("LIC_TYPE_DESC");

    licNumLabel = new JLabel();
    licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(licNumLabel, gridBagConstraints8);

    licNumField = new JdbTextField();
    licNumField.setDataSet(masterDataSet);
    licNumField.setColumnName("LIC_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(licNumField, gridBagConstraints8);

    ctrlUnitCodeLabel = new JLabel();
    ctrlUnitCodeLabel
        .setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(ctrlUnitCodeLabel, gridBagConstraints8);

    ctrlUnitCodeField = new JdbTextField();
    // The controlling unit's code and name are display-only. The code lookup or loaded rows fill
    // them, and CTRL_UNIT_ID decides editability.
    ctrlUnitCodeField.setEditable(false);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(ctrlUnitCodeField, gridBagConstraints8);
    ctrlUnitCodeField.setDataSet(masterDataSet);
    ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");

    ctrlUnitNameLabel = new JLabel();
    ctrlUnitNameLabel
        .setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(ctrlUnitNameLabel, gridBagConstraints8);

    ctrlUnitNameField = new JdbTextField();
    ctrlUnitNameField.setEditable(false);
    ctrlUnitNameField.setDataSet(masterDataSet);
    ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(ctrlUnitNameField, gridBagConstraints8);

    recruitableLabel = new JLabel();
    recruitableLabel.setForeground(SystemColor.activeCaption);
    recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(recruitableLabel, gridBagConstraints8);

    recruitableBox = new JdbComboBox();
    recruitableBox.setColumnName("RECRUITABLE_DESC");
    recruitableBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(recruitableBox, gridBagConstraints8);

    sharedLabel = new JLabel();
    sharedLabel.setForeground(SystemColor.activeCaption);
    sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(sharedLabel, gridBagConstraints8);

    sharedBox = new JdbComboBox();
    sharedBox.setColumnName("SHARED_DESC");
    sharedBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(sharedBox, gridBagConstraints8);

    inputCodeLabel = new JLabel();
    inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(inputCodeLabel, gridBagConstraints8);

    inputCodeField = new JdbTextField();
    inputCodeField.setDataSet(masterDataSet);
    inputCodeField.setColumnName("INPUT_CODE");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    basicTabPanel.add(inputCodeField, gridBagConstraints8);

    seqNumLabel = new JLabel();
    seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(seqNumLabel, gridBagConstraints8);

    seqNumField = new JdbTextField();
    seqNumField.setDataSet(masterDataSet);
    seqNumField.setColumnName("SEQ_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    basicTabPanel.add(seqNumField, gridBagConstraints8);

    unitStatusLabel = new JLabel();
    unitStatusLabel.setForeground(SystemColor.activeCaption);
    unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    basicTabPanel.add(unitStatusLabel, gridBagConstraints8);

    unitStatusBox = new JdbComboBox();
    unitStatusBox.setColumnName("UNIT_STATUS_DESC");
    unitStatusBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    basicTabPanel.add(unitStatusBox, gridBagConstraints8);

    basicTabSpacer = new JPanel();

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 10;
    gridBagConstraints8.fill = GridBagConstraints.BOTH;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weighty = 1.0D;
    // A weighty of 1 on the bottom spacer pushes the field rows to the top of the tab.
    basicTabPanel.add(basicTabSpacer, gridBagConstraints8);

    contactTabPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();

    gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout4.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    contactTabPanel.setLayout(gridBagLayout4);
    tabbedPane.addTab(
    		DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactTabPanel, null);

    telLabel = new JLabel();
    telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(telLabel, gridBagConstraints8);

    telField = new JdbTextField();
    telField.setDataSet(masterDataSet);
    telField.setColumnName("TEL_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    contactTabPanel.add(telField, gridBagConstraints8);

    faxLabel = new JLabel();
    faxLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(faxLabel, gridBagConstraints8);

    faxField = new JdbTextField();
    faxField.setDataSet(masterDataSet);
    faxField.setColumnName("FAX_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    contactTabPanel.add(faxField, gridBagConstraints8);

    emailLabel = new JLabel();
    emailLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(emailLabel, gridBagConstraints8);

    emailField = new JdbTextField();
    emailField.setDataSet(masterDataSet);
    emailField.setColumnName("EMAIL_ADDR");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(emailField, gridBagConstraints8);

    websiteLabel = new JLabel();
    websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(websiteLabel, gridBagConstraints8);

    websiteField = new JdbTextField();
    websiteField.setDataSet(masterDataSet);
    websiteField.setColumnName("WEBSITE");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(websiteField, gridBagConstraints8);

    postcodeLabel = new JLabel();
    postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(postcodeLabel, gridBagConstraints8); 

    postcodeField = new JdbTextField();
    postcodeField.setDataSet(masterDataSet);
    postcodeField.setColumnName("POSTCODE");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(postcodeField, gridBagConstraints8);
    
    provinceLabel = new JLabel();
    // The province, city and district captions are read from SYS_PRSNL labels, while the bound
    // columns are SYS_UNIT columns.
    provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
    
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(provinceLabel, gridBagConstraints8);    

    provinceField = new JdbTextField();
    provinceField.setDataSet(masterDataSet);
    provinceField.setColumnName("PROVINCE");
    
    gridBagConstraints8 = new GridBagConstraints();    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(provinceField, gridBagConstraints8);    

    cityLabel = new JLabel();
    cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
    
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(cityLabel, gridBagConstraints8);    

    cityField = new JdbTextField();
    cityField.setDataSet(masterDataSet);
    cityField.setColumnName("CITY");
    
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(cityField, gridBagConstraints8);    

    districtLabel = new JLabel();
    districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
    
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(districtLabel, gridBagConstraints8);    

    districtField = new JdbTextField();
    districtField.setDataSet(masterDataSet);
    districtField.setColumnName("DISTRICT");
    
    gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(districtField, gridBagConstraints8);    

    addressLabel = new JLabel();
    addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    	gridBagConstraints8.gridy = 9;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(addressLabel, gridBagConstraints8);

    addressPanel = new JPanel();
    addressPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 9;
    // Spans columns 2 through 5, so the address field and its find button take both pair widths.
    gridBagConstraints8.gridwidth = 4;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(addressPanel, gridBagConstraints8);

    addressField = new JdbTextField();
    addressField.setDataSet(masterDataSet);
    addressField.setColumnName("ADDRESS");
    addressPanel.add(addressField);
    
    addressFindButton = new JdbButton();
    addressFindButton.setDataSet(masterDataSet);
    addressFindButton.setColumnName("ADDRESS");
    addressFindButton.setMargin(new Insets(0, 0, 0, 0));
    addressFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    addressPanel.add(addressFindButton, BorderLayout.EAST);
    
    lmCodeLabel = new JLabel();
    lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(lmCodeLabel, gridBagConstraints8);

    lmCodePanel = new JPanel();
    BorderLayout borderLayout10 = new BorderLayout();

    lmCodePanel.setLayout(borderLayout10);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(lmCodePanel, gridBagConstraints8);

    lmCodeField = new JdbTextField();
    lmCodeField.setDataSet(masterDataSet);
    lmCodeField.setColumnName("LM_CODE");
    lmCodePanel.add(lmCodeField);

    lmCodeFindButton = new JdbButton();
    lmCodeFindButton.setDataSet(masterDataSet);
    lmCodeFindButton.setColumnName("LM_CODE");
    lmCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
    lmCodeFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    lmCodePanel.add(lmCodeFindButton, BorderLayout.EAST);

    lmNameLabel = new JLabel();
    lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    contactTabPanel.add(lmNameLabel, gridBagConstraints8);

    lmNameField = new JdbTextField();
    lmNameField.setDataSet(masterDataSet);
    lmNameField.setColumnName("LM_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    contactTabPanel.add(lmNameField, gridBagConstraints8);

    contactTabSpacer = new JPanel();

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 12;
    gridBagConstraints8.fill = GridBagConstraints.NONE;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weighty = 1.0D;
    contactTabPanel.add(contactTabSpacer, gridBagConstraints8);

    companyTabPanel = new JPanel();
    GridBagLayout gridBagLayout12 = new GridBagLayout();

    gridBagLayout12.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout12.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    companyTabPanel.setLayout(gridBagLayout12);
    // The tab caption is the INFO_OF pattern with the COMPANY caption as its first argument. The
    // partner and forwarder tabs below use the same pattern.
    tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("COMPANY") }), null, companyTabPanel, null);

    natTaxNumLabel = new JLabel();
    natTaxNumLabel.setText(DataModel.getDefault().getLabel("COMPANY.NAT_TAX_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(natTaxNumLabel, gridBagConstraints8);

    natTaxNumField = new JdbTextField();
    natTaxNumField.setColumns(8);
    natTaxNumField.setDataSet(masterDataSet);
    natTaxNumField.setColumnName("NAT_TAX_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    companyTabPanel.add(natTaxNumField, gridBagConstraints8);

    locTaxNumLabel = new JLabel();
    locTaxNumLabel.setText(DataModel.getDefault().getLabel("COMPANY.LOC_TAX_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(locTaxNumLabel, gridBagConstraints8);

    locTaxNumField = new JdbTextField();
    locTaxNumField.setColumns(8);
    locTaxNumField.setDataSet(masterDataSet);
    locTaxNumField.setColumnName("LOC_TAX_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    companyTabPanel.add(locTaxNumField, gridBagConstraints8);

    dfltPuWarehNumLabel = new JLabel();
    dfltPuWarehNumLabel.setText(DataModel.getDefault().getLabel("COMPANY.BANK"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltPuWarehNumLabel, gridBagConstraints8);

    dfltTranWarehNameField2 = new JdbTextField();
    dfltTranWarehNameField2.setDataSet(masterDataSet);
    dfltTranWarehNameField2.setColumnName("BANK");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltTranWarehNameField2, gridBagConstraints8);

    dfltPuWarehNameLabel = new JLabel();
    dfltPuWarehNameLabel
        .setText(DataModel.getDefault().getLabel("COMPANY.BANK_AC_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltPuWarehNameLabel, gridBagConstraints8);

    dfltPuWarehNameField2 = new JdbTextField();
    dfltPuWarehNameField2.setDataSet(masterDataSet);
    dfltPuWarehNameField2.setColumnName("BANK_AC_NUM");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltPuWarehNameField2, gridBagConstraints8);

    dfltRegFundLabel = new JLabel();
    dfltRegFundLabel.setText(DataModel.getDefault().getLabel("COMPANY.REG_FUND"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRegFundLabel, gridBagConstraints8);

    dfltRegFundField = new JdbTextField();
    dfltRegFundField.setDataSet(masterDataSet);
    dfltRegFundField.setColumnName("REG_FUND");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRegFundField, gridBagConstraints8);

    sdPlcyLabel = new JLabel();
    sdPlcyLabel.setText(DataModel.getDefault().getLabel("SD_PLCY"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(sdPlcyLabel, gridBagConstraints8);

    sdPlcyNameBox = new JdbComboBox();
    sdPlcyNameBox.setColumnName("SD_PLCY_NAME");
    sdPlcyNameBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(sdPlcyNameBox, gridBagConstraints8);

    dfltPuWarehLabel = new JLabel();
    dfltPuWarehLabel
        .setText(DataModel.getDefault().getLabel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltPuWarehLabel, gridBagConstraints8);

    dfltPuWarehNumPanel = new JPanel();
    dfltPuWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltPuWarehNumPanel, gridBagConstraints8);

    dfltPuWarehNumField = new JdbTextField();
    dfltPuWarehNumPanel.add(dfltPuWarehNumField);
    dfltPuWarehNumField.setDataSet(masterDataSet);
    dfltPuWarehNumField.setColumnName("DFLT_PU_WAREH_NUM");

    dfltPuWarehFindButton = new JdbButton();
    dfltPuWarehFindButton.setDataSet(masterDataSet);
    dfltPuWarehFindButton.setColumnName("DFLT_PU_WAREH_NUM");
    dfltPuWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltPuWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltPuWarehNumPanel.add(dfltPuWarehFindButton, BorderLayout.EAST);

    // The field is reassigned here, and the number caption added above stays on the panel.
    dfltPuWarehLabel = new JLabel();
    dfltPuWarehLabel
        .setText(DataModel.getDefault().getLabel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltPuWarehLabel, gridBagConstraints8);

    dfltPuWarehNameField = new JdbTextField();
    // The warehouse name fields are display-only. Each is written only by its number column's
    // change listener.
    dfltPuWarehNameField.setEditable(false);
    dfltPuWarehNameField.setDataSet(masterDataSet);
    dfltPuWarehNameField.setColumnName("DFLT_PU_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 7;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltPuWarehNameField, gridBagConstraints8);

    dfltRpWarehNumLabel = new JLabel();
    dfltRpWarehNumLabel
        .setText(DataModel.getDefault().getLabel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRpWarehNumLabel, gridBagConstraints8);

    dfltRpWarehNumPanel = new JPanel();
    dfltRpWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRpWarehNumPanel, gridBagConstraints8);

    dfltRpWarehNumField = new JdbTextField();
    dfltRpWarehNumPanel.add(dfltRpWarehNumField);
    dfltRpWarehNumField.setDataSet(masterDataSet);
    dfltRpWarehNumField.setColumnName("DFLT_RP_WAREH_NUM");

    dfltRpWarehFindButton = new JdbButton();
    dfltRpWarehFindButton.setDataSet(masterDataSet);
    dfltRpWarehFindButton.setColumnName("DFLT_RP_WAREH_NUM");
    dfltRpWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltRpWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltRpWarehNumPanel.add(dfltRpWarehFindButton, BorderLayout.EAST);

    dfltRpWarehNameLabel = new JLabel();
    dfltRpWarehNameLabel
        .setText(DataModel.getDefault().getLabel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRpWarehNameLabel, gridBagConstraints8);

    dfltRpWarehNameField = new JdbTextField();
    dfltRpWarehNameField.setEditable(false);
    dfltRpWarehNameField.setDataSet(masterDataSet);
    dfltRpWarehNameField.setColumnName("DFLT_RP_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRpWarehNameField, gridBagConstraints8);

    dfltSlWarehNumLabel = new JLabel();
    dfltSlWarehNumLabel
        .setText(DataModel.getDefault().getLabel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltSlWarehNumLabel, gridBagConstraints8);

    dfltSlWarehNumPanel = new JPanel();
    dfltSlWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltSlWarehNumPanel, gridBagConstraints8);

    dfltSlWarehNumField = new JdbTextField();
    dfltSlWarehNumPanel.add(dfltSlWarehNumField);
    dfltSlWarehNumField.setDataSet(masterDataSet);
    dfltSlWarehNumField.setColumnName("DFLT_SL_WAREH_NUM");

    dfltSlWarehFindButton = new JdbButton();
    dfltSlWarehFindButton.setDataSet(masterDataSet);
    dfltSlWarehFindButton.setColumnName("DFLT_SL_WAREH_NUM");
    dfltSlWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltSlWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltSlWarehNumPanel.add(dfltSlWarehFindButton, BorderLayout.EAST);

    dfltSlWarehNameLabel = new JLabel();
    dfltSlWarehNameLabel
        .setText(DataModel.getDefault().getLabel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltSlWarehNameLabel, gridBagConstraints8);

    dfltSlWarehNameField = new JdbTextField();
    dfltSlWarehNameField.setEditable(false);
    dfltSlWarehNameField.setDataSet(masterDataSet);
    dfltSlWarehNameField.setColumnName("DFLT_SL_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 11;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltSlWarehNameField, gridBagConstraints8);

    dfltRsWarehNumLabel = new JLabel();
    dfltRsWarehNumLabel
        .setText(DataModel.getDefault().getLabel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 13;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRsWarehNumLabel, gridBagConstraints8);

    dfltRsWarehNumPanel = new JPanel();
    dfltRsWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 13;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRsWarehNumPanel, gridBagConstraints8);

    dfltRsWarehNumField = new JdbTextField();
    dfltRsWarehNumPanel.add(dfltRsWarehNumField);
    dfltRsWarehNumField.setDataSet(masterDataSet);
    dfltRsWarehNumField.setColumnName("DFLT_RS_WAREH_NUM");

    dfltRsWarehFindButton = new JdbButton();
    dfltRsWarehFindButton.setDataSet(masterDataSet);
    dfltRsWarehFindButton.setColumnName("DFLT_RS_WAREH_NUM");
    dfltRsWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltRsWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltRsWarehNumPanel.add(dfltRsWarehFindButton, BorderLayout.EAST);

    dfltRsWarehNameLabel = new JLabel();
    dfltRsWarehNameLabel
        .setText(DataModel.getDefault().getLabel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 13;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRsWarehNameLabel, gridBagConstraints8);

    dfltRsWarehNameField = new JdbTextField();
    dfltRsWarehNameField.setEditable(false);
    dfltRsWarehNameField.setDataSet(masterDataSet);
    dfltRsWarehNameField.setColumnName("DFLT_RS_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 13;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRsWarehNameField, gridBagConstraints8);

    dfltInfWarehNumLabel = new JLabel();
    dfltInfWarehNumLabel
        .setText(DataModel.getDefault().getLabel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 15;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltInfWarehNumLabel, gridBagConstraints8);

    dfltInfWarehNumPanel = new JPanel();
    dfltInfWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 15;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltInfWarehNumPanel, gridBagConstraints8);

    dfltInfWarehNumField = new JdbTextField();
    dfltInfWarehNumPanel.add(dfltInfWarehNumField);
    dfltInfWarehNumField.setDataSet(masterDataSet);
    dfltInfWarehNumField.setColumnName("DFLT_INF_WAREH_NUM");

    dfltInfWarehFindButton = new JdbButton();
    dfltInfWarehFindButton.setDataSet(masterDataSet);
    dfltInfWarehFindButton.setColumnName("DFLT_INF_WAREH_NUM");
    dfltInfWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltInfWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltInfWarehNumPanel.add(dfltInfWarehFindButton, BorderLayout.EAST);

    dfltInfWarehNameLabel = new JLabel();
    dfltInfWarehNameLabel
        .setText(DataModel.getDefault().getLabel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 15;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltInfWarehNameLabel, gridBagConstraints8);

    dfltInfWarehNameField = new JdbTextField();
    dfltInfWarehNameField.setEditable(false);
    dfltInfWarehNameField.setDataSet(masterDataSet);
    dfltInfWarehNameField.setColumnName("DFLT_INF_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 15;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltInfWarehNameField, gridBagConstraints8);

    dfltTranWarehNumLabel = new JLabel();
    dfltTranWarehNumLabel
        .setText(DataModel.getDefault().getLabel(
        "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 17;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltTranWarehNumLabel, gridBagConstraints8);

    dfltTranWarehNumPanel = new JPanel();
    dfltTranWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 17;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltTranWarehNumPanel, gridBagConstraints8);

    dfltTranWarehNumField = new JdbTextField();
    dfltTranWarehNumField.setDataSet(masterDataSet);
    dfltTranWarehNumField.setColumnName("DFLT_TRAN_WAREH_NUM");
    dfltTranWarehNumPanel.add(dfltTranWarehNumField);

    dfltTranWarehFindButton = new JdbButton();
    dfltTranWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltTranWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltTranWarehFindButton.setDataSet(masterDataSet);
    dfltTranWarehFindButton.setColumnName("DFLT_TRAN_WAREH_NUM");
    dfltTranWarehNumPanel.add(dfltTranWarehFindButton, BorderLayout.EAST);

    dfltTranWarehNameLabel = new JLabel();
    dfltTranWarehNameLabel
        .setText(DataModel.getDefault().getLabel(
        "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 17;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltTranWarehNameLabel, gridBagConstraints8);

    dfltTranWarehNameField = new JdbTextField();
    dfltTranWarehNameField.setEditable(false);
    dfltTranWarehNameField.setDataSet(masterDataSet);
    dfltTranWarehNameField.setColumnName("DFLT_TRAN_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 17;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltTranWarehNameField, gridBagConstraints8);
    
    dfltRepWarehNumLabel = new JLabel();
    dfltRepWarehNumLabel
        .setText(DataModel.getDefault().getLabel(
            "DFLT_REP_WAREH.DFLT_REP_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 19;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRepWarehNumLabel, gridBagConstraints8);

    dfltRepWarehNumPanel = new JPanel();
    dfltRepWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 19;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRepWarehNumPanel, gridBagConstraints8);

    dfltRepWarehNumField = new JdbTextField();
    dfltRepWarehNumField.setDataSet(masterDataSet);
    dfltRepWarehNumField.setColumnName("DFLT_REP_WAREH_NUM");
    dfltRepWarehNumPanel.add(dfltRepWarehNumField);

    dfltRepWarehFindButton = new JdbButton();
    dfltRepWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltRepWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltRepWarehFindButton.setDataSet(masterDataSet);
    dfltRepWarehFindButton.setColumnName("DFLT_REP_WAREH_NUM");
    dfltRepWarehNumPanel.add(dfltRepWarehFindButton, BorderLayout.EAST);

    dfltRepWarehNameLabel = new JLabel();
    dfltRepWarehNameLabel
        .setText(DataModel.getDefault().getLabel(
            "DFLT_REP_WAREH.DFLT_REP_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 19;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRepWarehNameLabel, gridBagConstraints8);

    dfltRepWarehNameField = new JdbTextField();
    dfltRepWarehNameField.setEditable(false);
    dfltRepWarehNameField.setDataSet(masterDataSet);
    dfltRepWarehNameField.setColumnName("DFLT_REP_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 19;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRepWarehNameField, gridBagConstraints8);
    
    dfltRhdWarehNumLabel = new JLabel();
    dfltRhdWarehNumLabel
        .setText(DataModel.getDefault().getLabel(
            "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 21;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRhdWarehNumLabel, gridBagConstraints8);

    dfltRhdWarehNumPanel = new JPanel();
    dfltRhdWarehNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 21;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRhdWarehNumPanel, gridBagConstraints8);

    dfltRhdWarehNumField = new JdbTextField();
    dfltRhdWarehNumField.setDataSet(masterDataSet);
    dfltRhdWarehNumField.setColumnName("DFLT_RHD_WAREH_NUM");
    dfltRhdWarehNumPanel.add(dfltRhdWarehNumField);

    dfltRhdWarehFindButton = new JdbButton();
    dfltRhdWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltRhdWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltRhdWarehFindButton.setDataSet(masterDataSet);
    dfltRhdWarehFindButton.setColumnName("DFLT_RHD_WAREH_NUM");
    dfltRhdWarehNumPanel.add(dfltRhdWarehFindButton, BorderLayout.EAST);

    dfltRhdWarehNameLabel = new JLabel();
    dfltRhdWarehNameLabel
        .setText(DataModel.getDefault().getLabel(
            "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 21;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    companyTabPanel.add(dfltRhdWarehNameLabel, gridBagConstraints8);

    dfltRhdWarehNameField = new JdbTextField();
    dfltRhdWarehNameField.setEditable(false);
    dfltRhdWarehNameField.setDataSet(masterDataSet);
    dfltRhdWarehNameField.setColumnName("DFLT_RHD_WAREH_NAME");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 21;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    companyTabPanel.add(dfltRhdWarehNameField, gridBagConstraints8);

    companyTabSpacer = new JPanel();

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 22;
    gridBagConstraints8.fill = GridBagConstraints.BOTH;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    // The spacer spans the five content columns and takes all spare height, keeping the warehouse
    // rows at the top.
    gridBagConstraints8.gridwidth = 5;
    gridBagConstraints8.weighty = 1;
    companyTabPanel.add(companyTabSpacer, gridBagConstraints8);

    partnerTabPanel = new JPanel();
    GridBagLayout gridBagLayout = new GridBagLayout();

    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    partnerTabPanel.setLayout(gridBagLayout);
    tabbedPane.addTab(
    	MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("PARTNER") }), null, partnerTabPanel, null);

    pcrLvlLabel = new JLabel();
    pcrLvlLabel.setText(DataModel.getDefault().getLabel("PARTNER.PCR_LVL"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    partnerTabPanel.add(pcrLvlLabel, gridBagConstraints8);

    pcrLvlBox = new JdbComboBox();
    pcrLvlBox.setColumnName("PCR_LVL_DESC");
    pcrLvlBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    partnerTabPanel.add(pcrLvlBox, gridBagConstraints8);

    dfltFwdrNumPanel = new JPanel();
    dfltFwdrNumPanel.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    partnerTabPanel.add(dfltFwdrNumPanel, gridBagConstraints8);

    dfltFwdrNumField = new JdbTextField();
    dfltFwdrNumField.setColumnName("DFLT_FWDR_NUM");
    dfltFwdrNumField.setDataSet(masterDataSet);
    dfltFwdrNumPanel.add(dfltFwdrNumField);

    dfltFwdrFindButton = new JdbButton();
    dfltFwdrFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltFwdrFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltFwdrFindButton.setColumnName("DFLT_FWDR_NUM");
    dfltFwdrFindButton.setDataSet(masterDataSet);
    dfltFwdrNumPanel.add(dfltFwdrFindButton, BorderLayout.EAST);

    dfltFwdrNumLabel = new JLabel();
    dfltFwdrNumLabel
        .setText(DataModel.getDefault().getLabel("DFLT_FWDR.DFLT_FWDR_NUM"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    partnerTabPanel.add(dfltFwdrNumLabel, gridBagConstraints8);

    dfltFwdrNameLabel = new JLabel();
    dfltFwdrNameLabel
        .setText(DataModel.getDefault().getLabel("DFLT_FWDR.DFLT_FWDR_NAME"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    partnerTabPanel.add(dfltFwdrNameLabel, gridBagConstraints8);

    dfltFwdrNameField = new JdbTextField();
    dfltFwdrNameField.setEditable(false);
    dfltFwdrNameField.setColumnName("DFLT_FWDR_NAME");
    dfltFwdrNameField.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    partnerTabPanel.add(dfltFwdrNameField, gridBagConstraints8);

    delivMthdLabel = new JLabel();
    delivMthdLabel
        .setText(DataModel.getDefault().getLabel("PARTNER.DFLT_DELIV_MTHD"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    partnerTabPanel.add(delivMthdLabel, gridBagConstraints8);

    delivMthdBox = new JdbComboBox();
    delivMthdBox.setColumnName("DFLT_DELIV_MTHD_DESC");
    delivMthdBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    partnerTabPanel.add(delivMthdBox, gridBagConstraints8);

    ptnrStatusLabel = new JLabel();
    ptnrStatusLabel.setForeground(SystemColor.activeCaption);
    ptnrStatusLabel.setText(DataModel.getDefault().getLabel("PARTNER.PTNR_STATUS"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 4;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    partnerTabPanel.add(ptnrStatusLabel, gridBagConstraints8);

    ptnrStatusBox = new JdbComboBox();
    ptnrStatusBox.setColumnName("PTNR_STATUS_DESC");
    ptnrStatusBox.setDataSet(masterDataSet);

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 5;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    partnerTabPanel.add(ptnrStatusBox, gridBagConstraints8);

    partnerTabSpacer = new JPanel();
    partnerTabSpacer.setLayout(new BorderLayout());

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 6;
    gridBagConstraints8.fill = GridBagConstraints.NONE;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weighty = 1.0D;
    partnerTabPanel.add(partnerTabSpacer, gridBagConstraints8);

    forwarderTabPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 5 };
    forwarderTabPanel.setLayout(gridBagLayout2);
    tabbedPane.addTab(
    	MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("FORWARDER") }), null, forwarderTabPanel, null);

    fgtAblLabel = new JLabel();
    fgtAblLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FGT_ABL"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 1;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    forwarderTabPanel.add(fgtAblLabel, gridBagConstraints8);

    fgtAblField = new JdbTextField();
    fgtAblField.setDataSet(masterDataSet);
    fgtAblField.setColumnName("FGT_ABL");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 1;
    // FGT_ABL spans columns 2 and 3, which is wider than the status box under it.
    gridBagConstraints8.gridwidth = 2;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.weightx = 1.0D;
    forwarderTabPanel.add(fgtAblField, gridBagConstraints8);

    fwdrStatusLabel = new JLabel();
    fwdrStatusLabel.setForeground(SystemColor.activeCaption);
    fwdrStatusLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_STATUS"));

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.anchor = GridBagConstraints.WEST;
    forwarderTabPanel.add(fwdrStatusLabel, gridBagConstraints8);

    fwdrStatusBox = new JdbComboBox();
    fwdrStatusBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    fwdrStatusBox.setDataSet(masterDataSet);
    fwdrStatusBox.setColumnName("FWDR_STATUS_DESC");

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 2;
    gridBagConstraints8.gridy = 3;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    forwarderTabPanel.add(fwdrStatusBox, gridBagConstraints8);

    forwarderTabSpacer = new JPanel();

    gridBagConstraints8 = new GridBagConstraints();
    
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 4;
    gridBagConstraints8.fill = GridBagConstraints.NONE;
    gridBagConstraints8.anchor = GridBagConstraints.CENTER;
    gridBagConstraints8.gridwidth = 3;
    gridBagConstraints8.weighty = 1.0D;
    forwarderTabPanel.add(forwarderTabSpacer, gridBagConstraints8);
    
    attrDataSet = new StorageDataSet();
    attrDataSet.addLoadListener(new FwdrAttrDataSetLoadListener());
    Column attrTypeColumn = new Column();
    attrTypeColumn.setModel("FWDR_ATTR.ATTR_TYPE");
    Column attrValColumn = new Column();
    attrValColumn.setModel("FWDR_ATTR.ATTR_VAL");
    // ATTR_TYPE and ATTR_VAL are the only columns. beforeSave and the load listener refer to both
    // by name.
    attrDataSet.setColumns(new Column[]{attrTypeColumn,attrValColumn});
    // Opened empty, so the attribute columns exist before any detail load fires the load listener.
    attrDataSet.open();
    
    attrPanel = new JPanel();
    attrPanel.setName("fwdrAttrPanel");
    tabbedPane.addTab(
    	MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), new Object[] { DataModel.getDefault().getCaption("FORWARDER") }), null, attrPanel, null);
    attrPanel.setLayout(new BorderLayout());
    attrScroll = new JScrollPane();
    attrPanel.add(attrScroll, BorderLayout.CENTER);
    attrListContainer = new JPanel();
    attrScroll.setViewportView(attrListContainer);
    GridBagLayout gbl_attrListContainer = new GridBagLayout();
    gbl_attrListContainer.rowHeights = new int[] {5, 0, 5};
    gbl_attrListContainer.columnWidths = new int[] {5, 0, 5};
    attrListContainer.setLayout(gbl_attrListContainer);
    attrListPanel = new PropertyListPanel();
    // The property panel sits in row 1 with no vertical weight, and the filler in row 2 takes the
    // spare height, so the attributes stay at the top of the scroll view.
    attrListContainer.add(attrListPanel, new GridBagConstraints(1, 1, 1, 1, 1, 
        0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 
            0, 0, 0), 0, 0));
    attrFillerPanel = new JPanel();
    attrListContainer.add(attrFillerPanel, new GridBagConstraints(1, 2, 1, 1, 1, 1, 
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    manCondPanel = new JPanel();
    manCondPanel.setLayout(new BorderLayout());
    
    tabbedPane.addTab(
    	DataModel.getDefault().getCaption("PARTNER.MAN_COND"), null, manCondPanel, null);
    
    manCondScroll = new JScrollPane();

    manCondPanel.add(manCondScroll, BorderLayout.CENTER);

    manCondArea = new JdbTextArea();
    manCondArea.setDataSet(masterDataSet);
    manCondArea.setColumnName("MAN_COND");
    manCondScroll.setViewportView(manCondArea);

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(
    	DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, remarksPanel, null);

    remarksScroll = new JScrollPane();

    remarksPanel.add(remarksScroll);

    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScroll.setViewportView(remarksArea);

    footerPanel = new JPanel();
    GridBagLayout footerLayout = new GridBagLayout();

    footerLayout.rowHeights = new int[] { 5, 0, 5 };
    footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
    footerPanel.setLayout(footerLayout);
    // Operator code, operator name and update time sit at the footer's east edge, bound read-only
    // to the OPR_CODE, OPR_NAME and UPD_TIME columns.
    this.formFooterPanel.add(footerPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();

    gridBagConstraints7.gridx = 1;
    gridBagConstraints7.gridy = 1;
    gridBagConstraints7.anchor = GridBagConstraints.CENTER;
    footerPanel.add(oprLabel, gridBagConstraints7);

    oprCodeValue = new JdbLabel();
    oprCodeValue.setDataSet(masterDataSet);
    oprCodeValue.setColumnName("OPR_CODE");

    gridBagConstraints7 = new GridBagConstraints();
    
    gridBagConstraints7.gridx = 2;
    gridBagConstraints7.gridy = 1;
    gridBagConstraints7.anchor = GridBagConstraints.CENTER;
    footerPanel.add(oprCodeValue, gridBagConstraints7);

    oprNameValue = new JdbLabel();
    oprNameValue.setDataSet(masterDataSet);
    oprNameValue.setColumnName("OPR_NAME");

    gridBagConstraints7 = new GridBagConstraints();
    
    gridBagConstraints7.gridx = 4;
    gridBagConstraints7.gridy = 1;
    gridBagConstraints7.anchor = GridBagConstraints.CENTER;
    footerPanel.add(oprNameValue, gridBagConstraints7);

    updTimeLabel = new JLabel();
    updTimeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME"));

    gridBagConstraints7 = new GridBagConstraints();
    
    gridBagConstraints7.gridx = 6;
    gridBagConstraints7.gridy = 1;
    gridBagConstraints7.anchor = GridBagConstraints.CENTER;
    footerPanel.add(updTimeLabel, gridBagConstraints7);

    updTimeValue = new JdbLabel();
    updTimeValue.setDataSet(masterDataSet);
    updTimeValue.setColumnName("UPD_TIME");

    gridBagConstraints7 = new GridBagConstraints();
    
    gridBagConstraints7.gridx = 7;
    gridBagConstraints7.gridy = 1;
    gridBagConstraints7.anchor = GridBagConstraints.CENTER;
    footerPanel.add(updTimeValue, gridBagConstraints7);

    hintPanel = new JPanel();
    // The hint panel sits at the footer's leading edge, opposite the operator details.
    this.formFooterPanel.add(hintPanel, BorderLayout.BEFORE_LINE_BEGINS);

    extendHintLabel = new JLabel();
    // Each hint wraps a formatted caption in square brackets, with the PARTNER caption as the
    // pattern's first argument.
    extendHintLabel.setText("[" + MessageFormat.format(
        DataModel.getDefault().getCaption("EXTEND_OBJECT"),
        new Object[] { DataModel.getDefault().getCaption("PARTNER") })
        + "]");
    hintPanel.add(extendHintLabel);

    newHintLabel = new JLabel();
    newHintLabel.setText("[" + MessageFormat.format(
        DataModel.getDefault().getCaption("NEW_OBJECT"),
        new Object[] { DataModel.getDefault().getCaption("PARTNER") })
        + "]");
    hintPanel.add(newHintLabel);
  }

  /**
   * Attaches one picker to the listed query conditions. The picker opens the chooser that fits the
   * condition's name and hands the chosen code back through the holder.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "CTRL_UNIT_CODE", "DFLT_PU_WAREH_NUM", "DFLT_RP_WAREH_NUM",
        "DFLT_SL_WAREH_NUM", "DFLT_RS_WAREH_NUM", "DFLT_INF_WAREH_NUM",
        "DFLT_TRAN_WAREH_NUM", "DFLT_REP_WAREH_NUM", "DFLT_RHD_WAREH_NUM",
        "LM_CODE", "OPR_CODE" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;

        // CTRL_UNIT_CODE opens the unit chooser without a type filter and takes the first picked
        // code.
        if (item.name.equals("CTRL_UNIT_CODE")) {
          RecordSet result = SysUnitSelectDialog.select(ForwarderFrame.this,
              null, false, false);
          if (result != null) {
            value = result.getRecord(0).getField("UNIT_CODE").getString();
          }
        } else if (item.name.equals("DFLT_PU_WAREH_NUM")
            || item.name.equals("DFLT_RP_WAREH_NUM")
            || item.name.equals("DFLT_SL_WAREH_NUM")
            || item.name.equals("DFLT_RS_WAREH_NUM")
            || item.name.equals("DFLT_INF_WAREH_NUM")
            || item.name.equals("DFLT_TRAN_WAREH_NUM")
            || item.name.equals("DFLT_REP_WAREH_NUM")
            || item.name.equals("DFLT_RHD_WAREH_NUM")) {
          RecordSet result = SysUnitSelectDialog.select(ForwarderFrame.this,
              "WH", null, true, true);
          if (result != null) {
            // Warehouse conditions allow several picks and return an array of codes. All other
            // pickers return a single code.
            if (result.recordCount() > 1) {
              String[] codes = new String[result.recordCount()];
              for (int i = 0; i < result.recordCount(); i++) {
                codes[i] = result.getRecord(i).getField("UNIT_CODE").getString();
              }
              value = codes;
            } else {
              value = result.getRecord(0).getField("UNIT_CODE").getString();
            }
          }
        } else if (item.name.equals("LM_CODE")) {
          // LM_CODE picks from EM personnel without an owner, while OPR_CODE picks US personnel
          // under the session owner.
          RecordSet result = SysPersonnelSelectDialog.select(
              ForwarderFrame.this, "EM", null, false, true);
          if (result != null) {
            value = result.getRecord(0).getField("PRSNL_CODE").getString();
          }
        } else if (item.name.equals("OPR_CODE")) {
          RecordSet result = SysOwnerPersonnelSelectDialog.select(
              ForwarderFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
                  .getEnv("OWNER_ID"), "US", null, false, true);
          if (result != null) {
            value = result.getRecord(0).getField("PRSNL_CODE").getString();
          }
        }

        // Leaves the holder untouched and reports false when the dialog is cancelled, so the
        // condition keeps its previous value.
        if (value != null) {
          holder.value = value;
        }

        return value != null;
      }
    });
  }
  
  /**
   * Only the inserted hook is overridden, so it runs once for each new master row and not for
   * edits of saved rows.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // These defaults are written before the template copy, so a template holding these columns
      // overrides them.
      dataSet.setString("FWDR_STATUS", "A");
      dataSet.setString("PTNR_STATUS", "A");
      dataSet.setString("UNIT_STATUS", "A");
      dataSet.setString("SHARED", "T");
      dataSet.setString("RECRUITABLE", "T");

      // Example: a template holding FWDR_NAME, PTNR_STATUS and DFLT_REP_WAREH_ID copies the last
      // two. PTNR_STATUS then replaces the "A" written just above.
      if (templateRecord != null) {
        for (int i = 0; i < templateRecord.fieldCount(); i++) {
          // Field names come from the template record's format, in field order.
          String fieldName = templateRecord.getFormat()
              .getFields().get(i).getName();

          // The template supplies defaults for a new row. Identity fields (ID, code, number,
          // name), audit fields, the listed default-warehouse groups and the controlling unit are
          // left out, so a new forwarder does not inherit another unit's identity or ownership.
          // DFLT_REP_WAREH and DFLT_RHD_WAREH are not in this list and are copied from the
          // template.
          if (!(fieldName.equals("FWDR_ID") || fieldName.equals("FWDR_CODE")
              || fieldName.equals("FWDR_NUM") || fieldName.equals("FWDR_NAME")
              || fieldName.equals("OPR_ID") || fieldName.equals("OPR_CODE")
              || fieldName.equals("OPR_NAME") || fieldName.equals("UPD_TIME")
              || fieldName.startsWith("DFLT_PU_WAREH")
              || fieldName.startsWith("DFLT_RP_WAREH")
              || fieldName.startsWith("DFLT_SL_WAREH")
              || fieldName.startsWith("DFLT_RS_WAREH")
              || fieldName.startsWith("DFLT_INF_WAREH") 
              || fieldName.startsWith("DFLT_TRAN_WAREH")
              || fieldName.equals("CTRL_UNIT_ID")
              || fieldName.equals("CTRL_UNIT_CODE")
              || fieldName.equals("CTRL_UNIT_NAME")) && dataSet.hasColumn(fieldName) != null) {
            // Each value is converted to the target column's type, because the template record
            // comes from a separately fetched server record.
            dataSet.setVariant(fieldName, DataSetHelper.getValueFromField(
                dataSet.getColumn(fieldName).getDataType(), templateRecord
                    .getField(fieldName)));
          }
        }
      }
    }
  }

  /**
   * Opens the unit chooser with no type filter and returns the first picked UNIT_CODE. Returning
   * null leaves the column unchanged. Nothing is cached, so the FWDR_CODE change listener repeats
   * the lookup for the returned code.
   */
  private class MasterDataSetFwdrCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysUnitSelectDialog.select(ForwarderFrame.this, null, false,
          false);

      if (result == null) {
        return null;
      }

      Variant value = new Variant(Variant.STRING);

      value.setString(result.getRecord(0).getField("UNIT_CODE").getString());

      return value;
    }
  }

  /**
   * Validates FWDR_NUM. It has no suppressEvents check, so a number copied during a code lookup
   * also passes through the rule. Example: with rule \d{4} and input " 0012 ", the trimmed 0012
   * matches and is stored; "12" would be rejected with MSG_FIELD_IS_INVALID.
   */
  private class MasterDataSetPtnrNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // The number rule applies only when one is configured for the FW type and the value actually
      // changes. The value is trimmed before the match, so leading or trailing spaces do not fail
      // the rule.
      if (numberRule != null
          && numberRule.length() > 0
          && !masterDataSet.getString("FWDR_NUM").equals(
              newValue.getString().trim())) {
        // The pattern is compiled on every change, so an edited parameter takes effect once the
        // frame has reloaded it.
        numberRegex = Pattern.compile(numberRule);

        // matches() requires the whole trimmed number to fit the pattern, not just a part of it.
        if (!numberRegex.matcher(newValue.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault()
              .getCaption("FORWARDER.FWDR_NUM")));
        }
      }

      // The stored number is always the trimmed text, whether or not a rule is set.
      newValue.setString(newValue.getString().trim());
    }
  }

  /**
   * Resolves a FWDR_CODE typed or picked on a new row into an existing partner, company or unit
   * and copies that record into the row. On a saved row it only trims the code and checks the
   * pattern.
   */
  private class MasterDataSetFwdrCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Trims the incoming code before anything else, so the comparison below and the lookups all
     * see the trimmed text. The trim still happens while suppressEvents is set, because the early
     * return comes after it.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      newValue.setString(newValue.getString().trim());

      // This flag is true while a looked-up record is being copied into this row. Copying writes
      // FWDR_CODE again, and the flag stops that write from starting a second lookup from inside
      // the first.
      if (suppressEvents) {
        return;
      }

      // The pattern is checked only when a rule is configured and the code actually differs from
      // the stored one. Reloading an unchanged code that was saved before the rule existed
      // therefore still passes.
      if (codeRule != null
          && codeRule.length() > 0
          && !masterDataSet.getString("FWDR_CODE").equals(
              newValue.getString().trim())) {
        codeRegex = Pattern.compile(codeRule);

        if (!codeRegex.matcher(newValue.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault()
              .getCaption("FORWARDER.FWDR_CODE")));
        }
      }

      // 新建时将编码作为OBJECT ID
      if (!dataSet.isEditingNewRow()) {
        // Saved rows leave here, so their FWDR_ID is never changed by editing the code.
        return;
      }

      // An empty code becomes a true null and clears FWDR_ID. This keeps the row from holding an
      // ID that belonged to a code the user has erased.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("FWDR_ID");
      } else {
        VariantHolder recordsHolder = new VariantHolder();

        recordsHolder.value = new TransientRecordSet();

        VariantHolder descHolder = new VariantHolder();

        // The Partner lookup below is the only one that passes this owner.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

        // Lookup order matters: an existing partner with this code is tried first, then a company,
        // then a plain unit. The first match wins. Its fields are copied into the row, and FWDR_ID
        // takes that object's ID, so the forwarder is saved as an extension of it. The
        // extendHintLabel in showRowStatus shows this state.
        try {
          // Partner is keyed by code plus OWNER_ID, so a partner belonging to another owner does
          // not match here and the search falls through to Company.
          if (new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Partner.class).get(new Object[] {
              newValue.getString(), ownerId }, recordsHolder, descHolder)) {
            // Only the first record is used. The lookup is by a single code, so at most one match
            // is expected.
            Record sourceRecord = ((RecordSet) recordsHolder.value).getRecord(0);

            suppressEvents = true;

            try {
              for (int i = 0; i < sourceRecord.fieldCount(); i++) {
                String name = sourceRecord.getFormat()
                    .getFields().get(i).getName();

                // Partner field names are mapped onto forwarder columns. The operator and
                // update-time fields are skipped, so the row keeps this frame's own audit values
                // instead of the source object's.
                if (name.equals("PTNR_ID")) {
                  dataSet.setVariant("FWDR_ID", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_ID")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("PTNR_CODE")) {
                  dataSet.setVariant("FWDR_CODE", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_CODE")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("PTNR_NAME")) {
                  dataSet.setVariant("FWDR_NAME", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_NAME")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("PTNR_NUM")) {
                  dataSet.setVariant("FWDR_NUM", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_NUM")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("OPR_ID") || name.equals("OPR_CODE")
                    || name.equals("OPR_NAME") || name.equals("UPD_TIME")) {
                } else {
                  // Any other field is copied only when the master data set has a column of the
                  // same name. Extra fields in the partner record are dropped without an error.
                  if (dataSet.hasColumn(name) != null) {
                    dataSet.setVariant(name, DataSetHelper.getValueFromField(
                        dataSet.getColumn(name).getDataType(), sourceRecord
                            .getField(name)));
                  }
                }
              }
            } finally {
              // The flag is reset in finally, so a failed copy does not leave every column
              // listener on the frame silenced.
              suppressEvents = false;
            }
          } else if (new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Company.class).get(
              newValue.getString(), recordsHolder, descHolder)) {
            // Reached when no partner matched. The Company call takes only the code, unlike the
            // Partner call above.
            Record sourceRecord = ((RecordSet) recordsHolder.value).getRecord(0);

            suppressEvents = true;

            try {
              for (int i = 0; i < sourceRecord.fieldCount(); i++) {
                String name = sourceRecord.getFormat()
                    .getFields().get(i).getName();

                // UNIT_ID from a company record is ignored on purpose. The row takes its ID from
                // COMPANY_ID, and copying UNIT_ID through the generic branch would add a second
                // source for the key.
                if (name.equals("COMPANY_ID")) {
                  dataSet.setVariant("FWDR_ID", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_ID")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("UNIT_ID")) {
                } else if (name.equals("COMPANY_CODE")) {
                  dataSet.setVariant("FWDR_CODE", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_CODE")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("COMPANY_NAME")) {
                  dataSet.setVariant("FWDR_NAME", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_NAME")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("OPR_ID") || name.equals("OPR_CODE")
                    || name.equals("OPR_NAME") || name.equals("UPD_TIME")) {
                } else {
                  if (dataSet.hasColumn(name) != null) {
                    dataSet.setVariant(name, DataSetHelper.getValueFromField(
                        dataSet.getColumn(name).getDataType(), sourceRecord
                            .getField(name)));
                  }
                }
              }
            } finally {
              suppressEvents = false;
            }
          } else if (SysUnitHelper.get(null, newValue.toString(), null, true,
              ForwarderFrame.this, recordsHolder, descHolder)) {
            // Reached when neither a partner nor a company matched. The unit lookup passes no
            // owner and no type.
            Record sourceRecord = ((RecordSet) recordsHolder.value).getRecord(0);

            // The typed text is replaced with the canonical UNIT_CODE, so the column stores the
            // unit's code as the server has it.
            newValue.setString(sourceRecord.getField("UNIT_CODE").getString());

            suppressEvents = true;

            try {
              for (int i = 0; i < sourceRecord.fieldCount(); i++) {
                String name = sourceRecord.getFormat()
                    .getFields().get(i).getName();

                if (name.equals("UNIT_CODE")) {
                  dataSet.setVariant("FWDR_CODE", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_CODE")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("UNIT_ID")) {
                  dataSet.setVariant("FWDR_ID", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_ID")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("UNIT_NAME")) {
                  dataSet.setVariant("FWDR_NAME", DataSetHelper
                      .getValueFromField(dataSet.getColumn("FWDR_NAME")
                          .getDataType(), sourceRecord.getField(name)));
                } else if (name.equals("OPR_ID") || name.equals("OPR_CODE")
                    || name.equals("OPR_NAME") || name.equals("UPD_TIME")) {
                } else {
                  // As in the other two branches, a field is copied only when the master data set
                  // has a column of the same name. Other fields are dropped without an error.
                  if (dataSet.hasColumn(name) != null) {
                    dataSet.setVariant(name, DataSetHelper.getValueFromField(
                        dataSet.getColumn(name).getDataType(), sourceRecord
                            .getField(name)));
                  }
                }
              }
            } finally {
              suppressEvents = false;
            }
          } else {
            // With no match anywhere, the row keeps the typed code as a new object. FWDR_ID and
            // FWDR_NAME are nulled so that values from an earlier match on this row are not kept,
            // and showRowStatus then shows the new-object hint.
            dataSet.setAssignedNull("FWDR_ID");
            dataSet.setAssignedNull("FWDR_NAME");
          }
        } catch (Exception e) {
          // Any lookup failure is rethrown against the code field, so the data set rejects the
          // value and focus can return to that field.
          throw new DataAwareException(10, e.getMessage(),
              column, fwdrCodeField);
        }
      }

      // Refreshes the extend/new hints and editability right away. The copied values may include
      // CTRL_UNIT_ID, which decides whether the row is editable.
      showRowStatus();
    }
  }

  /**
   * Picks EM personnel scoped by FWDR_ID, caches the first record in lmRecord and returns its
   * PRSNL_NUM as the new LM_CODE text.
   */
  private class MasterDataSetLmCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      // The personnel chooser is scoped by the current FWDR_ID. On a new row whose code has not
      // yet resolved, FWDR_ID may still be null.
      result = SysOwnerPersonnelSelectDialog.select(ForwarderFrame.this,
          dataSet.getBigDecimal("FWDR_ID"), "EM", null,
          false, true);

      if (result == null) {
        return null;
      }

      lmRecord = result.getRecord(0);

      Variant ret = new Variant(Variant.STRING);

      // The dialog returns PRSNL_NUM, but the change listener compares the cache against
      // PRSNL_CODE. When those two differ, the cache misses and the value is looked up again.
      ret.setString(lmRecord.getField("PRSNL_NUM").getString());

      return ret;
    }
  }

  /**
   * Keeps LM_ID and LM_NAME in step with LM_CODE. Its server lookup passes no owner, while the
   * chooser is scoped by FWDR_ID.
   */
  private class MasterDataSetLmCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      // An empty code is stored as an assigned null and clears both linked columns, so no
      // personnel link remains.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("LM_ID");
        dataSet.setAssignedNull("LM_NAME");
      } else {
        // customEdit caches the record picked in the dialog. When the typed value still equals
        // that record's code, the server round trip is skipped. The cache is cleared after use, so
        // a later manual edit always looks the value up again.
        if (lmRecord == null
            || !lmRecord.getField("PRSNL_CODE").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            // A failed lookup throws with the server's description. The catch turns it into a
            // DataAwareException against the LM code field, which rejects the value.
            if (!SysPersonnelHelper.get(null, newValue.toString(), null, true,
                ForwarderFrame.this, recordsHolder, descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            lmRecord = ((RecordSet) recordsHolder.value).getRecord(0);

            // The typed text is replaced with the canonical PRSNL_CODE from the server.
            newValue.setString(lmRecord.getField("PRSNL_CODE").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, lmCodeField);
          }
        }

        dataSet.setBigDecimal("LM_ID", lmRecord.getField("PRSNL_ID")
            .getNumber());
        dataSet.setString("LM_NAME", lmRecord.getField("FULL_NAME")
            .getString());

        // The cache is cleared after each use, so it applies only to the one change that follows a
        // dialog pick.
        lmRecord = null;
      }
    }
  }

  /**
   * Lists FW units of the session owner, unlike the warehouse choosers, which are scoped by this
   * row's FWDR_ID.
   */
  private class MasterDataSetDfltFwdrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "FW",
          null, false, true);

      if (result == null) {
        return null;
      }

      dfltFwdrRecord = result.getRecord(0);

      Variant ret = new Variant(Variant.STRING);

      ret.setString(dfltFwdrRecord.getField("UNIT_NUM").getString());

      return ret;
    }
  }

  /**
   * Example: picking a unit whose UNIT_NUM is N1 caches that record and returns N1. The listener
   * sees N1 equal to the cache, skips the server and writes the unit's ID and name. Typing N2
   * later finds the cache null and looks N2 up under the owner.
   */
  private class MasterDataSetDfltFwdrNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_FWDR_ID");
        dataSet.setAssignedNull("DFLT_FWDR_NAME");
      } else {
        // Same cache rule as the other number columns: a value picked in the dialog is not looked
        // up a second time unless the text was edited afterwards.
        if (dfltFwdrRecord == null
            || !dfltFwdrRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            // The default forwarder must be a unit of type FW under the current owner. An unknown
            // number throws, and the change is rejected.
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID"), newValue.toString(), "FW", true, ForwarderFrame.this,
                recordsHolder, descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltFwdrRecord = ((RecordSet) recordsHolder.value).getRecord(0);

            newValue.setString(dfltFwdrRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltFwdrNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_FWDR_ID", dfltFwdrRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("DFLT_FWDR_NAME", dfltFwdrRecord.getField("UNIT_NAME")
            .getString());

        // Cleared so that a later typed number cannot reuse a stale pick.
        dfltFwdrRecord = null;
      }
    }
  }

  private class MasterDataSetDfltTranWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      // Warehouse choices are scoped by this forwarder's own FWDR_ID. For a new row, the code must
      // resolve to an ID first, or the chooser gets a null owner.
      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          (dataSet.getBigDecimal("FWDR_ID")), "WH", null,
          false, true);

      if (result == null) {
        return null;
      }

      dfltTranWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltTranWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_TRAN_WAREH_NUM into its hidden ID and read-only name. The PU, RP, SL, RS, INF,
   * REP and RHD warehouse listeners below follow the same steps, each with its own cache field,
   * columns and error field.
   */
  private class MasterDataSetDfltTranWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_TRAN_WAREH_ID");
        dataSet.setAssignedNull("DFLT_TRAN_WAREH_NAME");
      } else {
        // The cached pick is reused only when its UNIT_NUM equals the incoming text. Otherwise the
        // warehouse is fetched by number under FWDR_ID.
        if (dfltTranWarehRecord == null
            || !dfltTranWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            // The lookup is scoped by this row's FWDR_ID and type WH. On a new row whose code has
            // not yet resolved, FWDR_ID is null.
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltTranWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltTranWarehRecord.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltTranWarehNumField);
          }
        }

        // The hidden ID and the read-only name are set from the same record, so the pair always
        // describes one warehouse.
        dataSet.setBigDecimal("DFLT_TRAN_WAREH_ID", dfltTranWarehRecord
            .getField("UNIT_ID").getNumber());
        dataSet.setString("DFLT_TRAN_WAREH_NAME", dfltTranWarehRecord.getField(
            "UNIT_NAME").getString());

        // The cache is cleared so it covers only the change that came from the dialog.
        dfltTranWarehRecord = null;
      }
    }
  }

  /**
   * Same chooser as the DFLT_TRAN_WAREH one, filling dfltPuWarehRecord for the DFLT_PU_WAREH_NUM
   * listener.
   */
  private class MasterDataSetDfltPuWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          dataSet.getBigDecimal("FWDR_ID"), "WH", null, false,
          true);

      if (result == null) {
        return null;
      }

      dfltPuWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltPuWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_PU_WAREH_NUM into DFLT_PU_WAREH_ID and DFLT_PU_WAREH_NAME. An empty number nulls
   * both, and a failed lookup is reported on dfltPuWarehNumField.
   */
  private class MasterDataSetDfltPuWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_PU_WAREH_ID");
        dataSet.setAssignedNull("DFLT_PU_WAREH_NAME");
      } else {
        // Same pick-cache rule as the transfer warehouse: the dialog result is reused only while
        // the number is unchanged.
        if (dfltPuWarehRecord == null
            || !dfltPuWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltPuWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltPuWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltPuWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_PU_WAREH_ID", dfltPuWarehRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("DFLT_PU_WAREH_NAME", dfltPuWarehRecord.getField(
            "UNIT_NAME").getString());

        dfltPuWarehRecord = null;
      }
    }
  }

  /**
   * Chooser for DFLT_RP_WAREH_NUM. It lists WH units under this row's FWDR_ID and caches the pick
   * in dfltRpWarehRecord.
   */
  private class MasterDataSetDfltRpWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          dataSet.getBigDecimal("FWDR_ID"), "WH", null, false,
          true);

      if (result == null) {
        return null;
      }

      dfltRpWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltRpWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_RP_WAREH_NUM into DFLT_RP_WAREH_ID and DFLT_RP_WAREH_NAME, with failures
   * reported on dfltRpWarehNumField.
   */
  private class MasterDataSetDfltRpWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_RP_WAREH_ID");
        dataSet.setAssignedNull("DFLT_RP_WAREH_NAME");
      } else {
        // Same pick-cache rule as the other warehouse numbers.
        if (dfltRpWarehRecord == null
            || !dfltRpWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltRpWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltRpWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltRpWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_RP_WAREH_ID", dfltRpWarehRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("DFLT_RP_WAREH_NAME", dfltRpWarehRecord.getField(
            "UNIT_NAME").getString());

        dfltRpWarehRecord = null;
      }
    }
  }

  /**
   * Chooser for DFLT_SL_WAREH_NUM. It caches the pick in dfltSlWarehRecord and returns its
   * UNIT_NUM.
   */
  private class MasterDataSetDfltSlWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          dataSet.getBigDecimal("FWDR_ID"), "WH", null, false,
          true);

      if (result == null) {
        return null;
      }

      dfltSlWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltSlWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_SL_WAREH_NUM into DFLT_SL_WAREH_ID and DFLT_SL_WAREH_NAME, with failures
   * reported on dfltSlWarehNumField.
   */
  private class MasterDataSetDfltSlWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_SL_WAREH_ID");
        dataSet.setAssignedNull("DFLT_SL_WAREH_NAME");
      } else {
        // Same pick-cache rule. This column is also forced to upper case, so the comparison sees
        // upper-case text.
        if (dfltSlWarehRecord == null
            || !dfltSlWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltSlWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltSlWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltSlWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_SL_WAREH_ID", dfltSlWarehRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("DFLT_SL_WAREH_NAME", dfltSlWarehRecord.getField(
            "UNIT_NAME").getString());

        dfltSlWarehRecord = null;
      }
    }
  }

  /**
   * Chooser for DFLT_RS_WAREH_NUM. It caches the pick in dfltRsWarehRecord and returns its
   * UNIT_NUM.
   */
  private class MasterDataSetDfltRsWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          dataSet.getBigDecimal("FWDR_ID"), "WH", null, false,
          true);

      if (result == null) {
        return null;
      }

      dfltRsWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltRsWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_RS_WAREH_NUM into DFLT_RS_WAREH_ID and DFLT_RS_WAREH_NAME, with failures
   * reported on dfltRsWarehNumField.
   */
  private class MasterDataSetDfltRsWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_RS_WAREH_ID");
        dataSet.setAssignedNull("DFLT_RS_WAREH_NAME");
      } else {
        // Same pick-cache rule as the other warehouse numbers.
        if (dfltRsWarehRecord == null
            || !dfltRsWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltRsWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltRsWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltRsWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_RS_WAREH_ID", dfltRsWarehRecord.getField(
            "UNIT_ID").getNumber());
        dataSet.setString("DFLT_RS_WAREH_NAME", dfltRsWarehRecord.getField(
            "UNIT_NAME").getString());

        dfltRsWarehRecord = null;
      }
    }
  }

  /**
   * Chooser for DFLT_INF_WAREH_NUM. It caches the pick in dfltInfWarehRecord for the change
   * listener further below.
   */
  private class MasterDataSetDfltInfWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          dataSet.getBigDecimal("FWDR_ID"), "WH", null, false,
          true);

      if (result == null) {
        return null;
      }

      dfltInfWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltInfWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }
  
  /**
   * Opens the address editor for the ADDRESS column and writes every returned part back into the
   * row at once.
   */
  private class MasterDataSetAddressColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The same semicolon list is used to read the current address into the editor and to write
      // the result back, so the five columns stay in step.
      String fieldNames = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      
      // The editor is opened under the SYS_UNIT.ADDRESS key, with the row's current five parts as
      // its starting values.
      HashMap<String, String> result = AddressEditor.defaultEditor.edit(
          ForwarderFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(
          dataSet, fieldNames));

      // A cancelled editor returns null, which leaves the column unchanged.
      if (result == null) {
        return null;
      }

      // All address parts are written directly into the row. The returned Variant repeats only the
      // ADDRESS column, because that is the column being edited.
      AddressEditor.setAddress(dataSet, fieldNames, result);
      
      Variant variant = new Variant();
      // column is ADDRESS, so the returned Variant holds the address text that setAddress has just
      // written. The data set stores that same text as the edit result.
      variant.setString(dataSet.getString(column.getColumnName()));
      
      return variant;
    }
  }

  /**
   * Resolves DFLT_INF_WAREH_NUM into DFLT_INF_WAREH_ID and DFLT_INF_WAREH_NAME, with failures
   * reported on dfltInfWarehNumField.
   */
  private class MasterDataSetDfltInfWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_INF_WAREH_ID");
        dataSet.setAssignedNull("DFLT_INF_WAREH_NAME");
      } else {
        // Same pick-cache rule as the other warehouse numbers.
        if (dfltInfWarehRecord == null
            || !dfltInfWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltInfWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltInfWarehRecord.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltInfWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_INF_WAREH_ID", dfltInfWarehRecord
            .getField("UNIT_ID").getNumber());
        dataSet.setString("DFLT_INF_WAREH_NAME", dfltInfWarehRecord.getField(
            "UNIT_NAME").getString());

        dfltInfWarehRecord = null;
      }
    }
  }

  /**
   * Chooser for DFLT_REP_WAREH_NUM. It caches the pick in dfltRepWarehRecord and returns its
   * UNIT_NUM.
   */
  private class MasterDataSetDfltRepWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          (dataSet.getBigDecimal("FWDR_ID")), "WH", null,
          false, true);

      if (result == null) {
        return null;
      }

      dfltRepWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltRepWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_REP_WAREH_NUM into DFLT_REP_WAREH_ID and DFLT_REP_WAREH_NAME, with failures
   * reported on dfltRepWarehNumField.
   */
  private class MasterDataSetDfltRepWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_REP_WAREH_ID");
        dataSet.setAssignedNull("DFLT_REP_WAREH_NAME");
      } else {
        // Same pick-cache rule as the other warehouse numbers.
        if (dfltRepWarehRecord == null
            || !dfltRepWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltRepWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltRepWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltRepWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_REP_WAREH_ID", dfltRepWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DFLT_REP_WAREH_NAME", dfltRepWarehRecord.getField("UNIT_NAME").getString());

        dfltRepWarehRecord = null;
      }
    }
  }
  
  /**
   * Chooser for DFLT_RHD_WAREH_NUM. It caches the pick in dfltRhdWarehRecord and returns its
   * UNIT_NUM.
   */
  private class MasterDataSetDfltRhdWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      result = SysOwnerUnitSelectDialog.select(ForwarderFrame.this,
          (dataSet.getBigDecimal("FWDR_ID")), "WH", null,
          false, true);

      if (result == null) {
        return null;
      }

      dfltRhdWarehRecord = result.getRecord(0);

      Variant value = new Variant(Variant.STRING);

      value.setString(dfltRhdWarehRecord.getField("UNIT_NUM").getString());

      return value;
    }
  }

  /**
   * Resolves DFLT_RHD_WAREH_NUM into DFLT_RHD_WAREH_ID and DFLT_RHD_WAREH_NAME, with failures
   * reported on dfltRhdWarehNumField.
   */
  private class MasterDataSetDfltRhdWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_RHD_WAREH_ID");
        dataSet.setAssignedNull("DFLT_RHD_WAREH_NAME");
      } else {
        // Same pick-cache rule as the other warehouse numbers.
        if (dfltRhdWarehRecord == null
            || !dfltRhdWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder recordsHolder = new VariantHolder();

          recordsHolder.value = new TransientRecordSet();

          VariantHolder descHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("FWDR_ID"), newValue
                .toString(), "WH", true, ForwarderFrame.this, recordsHolder,
                descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            dfltRhdWarehRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);

            newValue.setString(dfltRhdWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, dfltRhdWarehNumField);
          }
        }

        dataSet.setBigDecimal("DFLT_RHD_WAREH_ID", dfltRhdWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("DFLT_RHD_WAREH_NAME", dfltRhdWarehRecord.getField("UNIT_NAME").getString());

        dfltRhdWarehRecord = null;
      }
    }
  }
  
  /**
   * Keeps attrListPanel and attrRecords in step with whatever rows are loaded into attrDataSet.
   */
  private class FwdrAttrDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent ev) {
      // The load is flagged while it runs, so code watching detailLoadings does not treat the
      // panel refresh as a user edit. The flag is cleared in finally, even when load fails.
      detailLoadings.put(attrDataSet, true);
      
      try {
        // An empty detail set clears the panel, so attributes from the previously shown forwarder
        // do not remain on screen.
        if (attrDataSet.getRowCount()>0) {
          attrRecords.clear();
          // attrRecords keeps a snapshot of the loaded attributes. afterCancel reloads the panel
          // from it, and beforeSave rebuilds it.
          DataSetHelper.saveToRecordSet(attrDataSet, attrRecords, true, null);
          
          // The panel is filled from the snapshot rather than from the data set, so panel and
          // snapshot start out identical.
          attrListPanel.load(attrRecords);
        } else {
          attrRecords.clear();
          attrListPanel.load(null);          
        }
      } catch (Exception e) {
        // A load failure leaves the panel as it was, without an error message. The finally block
        // still resets the loading flag.
        return;
      } finally {
        detailLoadings.put(attrDataSet, false);
      }
    }    
  }

  /**
   * Initialized with the other instance fields, before the constructor body runs jbInit and hands
   * it to addressButton.
   */
  private UnitAddressAction addressAction = new UnitAddressAction();
  
  /**
   * Toolbar action that opens the multi-address dialog for the current forwarder and loads the
   * values it returns into the row as already saved.
   */
  private class UnitAddressAction extends AbstractAction {
    UnitAddressAction() {
      // The pop-up text for SYS_UNIT.ADDRESS serves as both the action name and, further below,
      // its tooltip.
      super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"),
          null);

      // The icon is loaded only at run time, because the resource may not be reachable in a design
      // tool.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/link.png")));
      }

      putValue("ShortDescription", DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"));
    }

    public void actionPerformed(ActionEvent e) {
      // Addresses are keyed by FWDR_ID, so a new row with no ID yet passes null.
      HashMap<String, Object> addresses = SysUnitAddressDialog.edit(
          ForwarderFrame.this, masterDataSet.getBigDecimal("FWDR_ID"),
          canModify && hasAddressPrivilege, !addressEditDisabled);

      if (addresses == null) {
        return;
      }

      // The address dialog saves on the server, so the returned values are loaded into the row
      // with events off and masterLoading set. They are then merged as unchanged, so the frame
      // does not ask to save them again.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        Variant addressValue = new Variant();
        Variant columnValue = new Variant();
        
        // Example: the dialog returns POSTCODE and an unknown key. The unknown key is skipped, and
        // if POSTCODE already equals the row's value, modified stays false and no post or merge
        // runs.
        boolean modified = false;
        
        for (String key : addresses.keySet()) {
          // Keys with no matching column are skipped. The dialog may return more fields than this
          // row shows.
          if (masterDataSet.hasColumn(key)==null) {
            continue;
          }
          
          // Each value is converted to the column's type before comparison, so equal values of
          // different Java types do not count as a change.
          addressValue.setAsObject(addresses.get(key), masterDataSet.getColumn(key)
              .getDataType());
          
          masterDataSet.getVariant(key, columnValue);
          // Only values that differ are loaded, and post/merge runs only when something changed,
          // so an unchanged dialog leaves the row untouched.
          if (!addressValue.equals(columnValue)) {
            // loadValue sets the column as loaded data, and masterLoading is set meanwhile, so the
            // base frame does not count it as a user edit.
            masterDataSet.loadValue(key, addressValue);
            modified = true;
          }
        }
        
        if (modified) {
          masterDataSet.post();
          masterDataSet.mergeChanges(true);
        }
      } finally {
        // Both flags are restored in finally, so an exception cannot leave data-set events
        // disabled for the frame.
        masterLoading = false;
        masterDataSet.enableDataSetEvents(true);
      }
    }
  }  
}
