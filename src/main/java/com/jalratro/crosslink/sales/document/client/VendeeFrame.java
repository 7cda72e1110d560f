/*
 * Edits one vendee of the session's owner in a master dataset that joins vendee, partner, company
 * and unit columns. A VDE_ATTR detail dataset sits beside it and is shown through a property
 * panel. prepareData loads the code tables, the SD policy list, the attribute definitions, the
 * optional template vendee and several system parameters into fields; prepared then fills the
 * pick-list datasets and applies the mandatory, critical and address-editing settings to labels
 * and controls. Column listeners do the lookups: Lookup turns warehouse, forwarder and liaison
 * numbers into IDs and names, and CodeChangeListener copies an existing partner, company or unit
 * into a new row. applyingRecord and pickedRecords are the state the pickers, validators and copy
 * share, and showRowStatus works out the enabled controls and the footer labels again after each
 * change.
 */
package com.jalratro.crosslink.sales.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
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
import com.jalratro.crosslink.partner.document.intf.Partner;
import com.jalratro.crosslink.sales.document.intf.Vendee;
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
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * The vendee (customer) screen, the sales counterpart of the vender screen: one VENDEE row of the
 * current owner with the partner, company and unit data behind it ({VENDEE_ID, OWNER_ID}; record
 * sets {master, VDE_ATTR}). A new vendee either extends an existing partner, company or unit (its
 * code is looked up) or creates a new one.
 */
public class VendeeFrame extends MasterDetailFrame {
  /**
   * Pick-list sources for the description columns. prepared loads these nine sets in the same
   * order that prepareData builds its array (indexes 0 to 8), so the two lists must stay aligned.
   */
  private StorageDataSet delivMthdDataSet = new StorageDataSet();
  private StorageDataSet pcrLvlDataSet = new StorageDataSet();
  private StorageDataSet ptnrStatusDataSet = new StorageDataSet();
  private StorageDataSet booleanCodeDataSet = new StorageDataSet();
  private StorageDataSet unitStatusDataSet = new StorageDataSet();
  private StorageDataSet licTypeDataSet = new StorageDataSet();
  private StorageDataSet vdeStatusDataSet = new StorageDataSet();
  private StorageDataSet psRoleDataSet = new StorageDataSet();
  private StorageDataSet sdPlcyDataSet = new StorageDataSet();
  /**
   * The VDE_ATTR rows (ATTR_TYPE, ATTR_VAL). linkDetailDataSets registers this set as a detail,
   * its load listener refills the property panel, and beforeSave rewrites it from the panel.
   */
  private StorageDataSet vendeeAttrDataSet = new StorageDataSet();
  private JTabbedPane infoTabs = new JTabbedPane();
  private JPanel vendeeAttrPanel = new JPanel(new GridBagLayout());
  private PropertyListPanel attrListPanel = new PropertyListPanel();
  private JdbTextField vendeeCodeField;
  private JdbButton vendeeCodeFindButton;
  private JLabel newObjectLabel;
  private JLabel extendObjectLabel;

  /** The label and the editor of each stored master column the screen shows. */
  private HashMap<String, JLabel> columnLabels = new HashMap<String, JLabel>();
  /**
   * Several keys can point to one control. finder registers both the shown column and its stored
   * _ID column, and place keeps whichever editor was registered first for a key. Required-field
   * errors therefore point at the visible field.
   */
  private HashMap<String, Component> editors = new HashMap<String, Component>();
  /** The vendee's own controls, editable even for a vendee controlled by another unit. */
  private ArrayList<Component> vendeeComponents = new ArrayList<Component>();
  /** The attribute editors, enabled and disabled with the form. */
  private ArrayList<DataSetAware> awareComponents = new ArrayList<DataSetAware>();
  /** The record a picker chose for a lookup column, until that column's validation takes it. */
  private HashMap<String, Record> pickedRecords = new HashMap<String, Record>();

  /**
   * Stays null unless TEMPLET_VENDEE_CODE names a unit that has a vendee record under the chosen
   * control unit. inserted() copies it into new rows.
   */
  private Record templetVendeeRecord;
  /**
   * An empty rule skips the pattern check in the code and number validators. Both rules are set
   * only when a template code is configured.
   */
  private String unitCodeRule = "";
  private String unitNumberRule = "";
  /**
   * Semicolon-separated unit types. Lookups whose kinds are D or R pass these as warehouse types;
   * prepareData fills them from system parameters.
   */
  private String deliverableWarehouseTypes;
  private String receivableWarehouseTypes;
  private boolean addressEditingDisabled;
  /**
   * The semicolon list from VENDEE_MANDATORY_FIELDS, read in prepared. validateMaster treats a
   * null list as empty.
   */
  private String mandatoryFields;
  /**
   * Entries of the form FIELDS=PRIVILEGE from VENDEE_CRITICAL_FIELDS, read in prepareData and
   * resolved into restrictedFields in prepared.
   */
  private String criticalFields;
  /**
   * Names of fields the user lacks the privilege to edit. Only the keys are used, and every value
   * stored is false.
   */
  HashMap<String, Boolean> restrictedFields = new HashMap<String, Boolean>();
  /**
   * The attribute records as last loaded. afterCancel reloads the panel from them. beforeSave
   * clears this set, refills it from the panel and removes entries as they are matched, so after a
   * save it no longer mirrors the rows.
   */
  private RecordSet attrRecords = new RecordSet();
  /**
   * Set while a looked-up record is copied into the row, so the column validators it triggers
   * return early and do not start nested lookups.
   */
  private boolean applyingRecord = false;

  /**
   * The form's bottom component is an empty hidden panel, so the master panel takes the whole
   * form. An exception from initComponents is printed and construction goes on.
   */
  public VendeeFrame() {
    setBounds(0, 0, 800, 600);
    this.formPane.setBottomComponent(new JPanel());
    this.formPane.getBottomComponent().setVisible(false);
    this.formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Set after initComponents and before pack, so the attribute panel is laid out two properties
    // to a row.
    this.attrListPanel.propertiesPerRow = 2;
    this.pack();
    // Changing any attribute value flags the frame as modified, even though no master column
    // changed.
    this.attrListPanel.addPropertyChangeListener("propertyValue", e -> VendeeFrame.this.setModified(true));
  }

  @Override
  protected void linkDetailDataSets() {
    this.detailDataSets.add(this.vendeeAttrDataSet);
  }

  /**
   * Runs off the UI thread and returns the code tables in a fixed order; prepared() reads them by
   * index.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = Vendee.class;
    this.keyColumns = new String[] {"VENDEE_ID", "OWNER_ID"};
    // VENDEE_NUM is declared unique in addition to the two-part key.
    this.uniqueColumns = new String[] {"VENDEE_NUM"};

    VariantHolder<Object> outputData = new VariantHolder<Object>();
    VariantHolder<Object> errorCode = new VariantHolder<Object>();
    // Slot 8 starts null and is filled below from the SD policy list. Slot 9 holds the attribute
    // definitions, which prepared reads apart from the nine pick-list sets.
    RecordSet[] data = new RecordSet[] {
        SysCodeHelper.getRecordSet("DELIV_MTHD"), SysCodeHelper.getRecordSet("PCR_LVL"),
        SysCodeHelper.getRecordSet("PTNR_STATUS"), SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("UNIT_STATUS"), SysCodeHelper.getRecordSet("LIC_TYPE"),
        SysCodeHelper.getRecordSet("VDE_STATUS"), SysCodeHelper.getRecordSet("PS_ROLE"), null,
        VendeeAttributeDefinitionHelper.getRecordSet()};

    outputData.value = new TransientRecordSet();
    SdPolicy sdPlcy = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SdPolicy.class);
    // A failed policy list aborts preparation with the server's message.
    if (!sdPlcy.list(null, outputData, (VariantHolder) errorCode)) {
      throw new RemoteException((String) errorCode.value);
    }
    data[8] = (RecordSet) outputData.value;

    String templetVendeeCode = SysParameterHelper.getValue("TEMPLET_VENDEE_CODE");
    // As on the vender screen, the template vendee and the code and number rules are only loaded
    // when a template code is configured.
    if (templetVendeeCode.length() > 0) {
      // The template vendee is read under the session's OWNER_ID unless a template domain gives
      // another unit.
      BigDecimal ctrlUnitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      String domainCode = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
      // With a template domain, the template is read under that domain's unit.
      if (domainCode.length() > 0) {
        SysDomain sysDomain = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(SysDomain.class);
        outputData.value = new TransientRecordSet();
        // If the domain lookup fails, the owner ID is kept and no error is raised.
        if (sysDomain.get(domainCode, outputData, (VariantHolder) errorCode)) {
          ctrlUnitId = ((RecordSet) outputData.value).getRecord(0).getField("UNIT_ID").getNumber();
        }
      }
      outputData.value = new TransientRecordSet();
      SysUnit sysUnit = new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(SysUnit.class);
      // The template is the vendee row keyed {unit ID, control unit ID} for the unit whose code is
      // TEMPLET_VENDEE_CODE. A failure at either lookup leaves templetVendeeRecord null.
      if (sysUnit.get(templetVendeeCode, outputData, (VariantHolder) errorCode)) {
        BigDecimal unitId = ((RecordSet) outputData.value).getRecord(0).getField("UNIT_ID").getNumber();
        Vendee vendee = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(Vendee.class);
        outputData.value = new TransientRecordSet();
        if (vendee.get(new Object[] {unitId, ctrlUnitId}, outputData, (VariantHolder) errorCode)) {
          this.templetVendeeRecord = ((RecordSet) outputData.value).getRecord(0);
        }
      }
      this.unitCodeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");
      // The number rule is the pattern the matching-rule table gives for the key VE; the code rule
      // is used as the parameter stands.
      this.unitNumberRule = new PatternedCodeTable(SysParameterHelper.getValue(
          "UNIT_NUMBER_MATCHING_RULE")).get(new String[] {"VE"}, null);
    }

    this.criticalFields = SysParameterHelper.getValue("VENDEE_CRITICAL_FIELDS");
    this.deliverableWarehouseTypes = warehouseTypes("DELIVERABLE_WAREHOUSE_TYPES");
    this.receivableWarehouseTypes = warehouseTypes("RECEIVABLE_WAREHOUSE_TYPES");
    // Manual address editing is disabled when the ADDRESS_MANUAL_EDITING_DISABLED table's entry
    // for VENDEE reads as true.
    this.addressEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {"VENDEE"}, null));
    return data;
  }

  /**
   * The warehouse types a system parameter lists ("WH|DW" becomes "WH;DW", the form the unit
   * lookups take); "WH" when it lists none.
   */
  private static String warehouseTypes(String parameter) {
    String types = new PatternedCodeTable(SysParameterHelper.getValue(parameter)).get(
        new String[] {"*"}, null);
    return types != null && types.length() > 0 ? types.replaceAll("\\|", ";") : "WH";
  }

  protected void prepared(Object preparedData) {
    // preparedData is the array from prepareData. Every index used here depends on the order in
    // which it was built.
    RecordSet[] data = (RecordSet[]) preparedData;
    StorageDataSet[] codes = {this.delivMthdDataSet, this.pcrLvlDataSet, this.ptnrStatusDataSet,
        this.booleanCodeDataSet, this.unitStatusDataSet, this.licTypeDataSet, this.vdeStatusDataSet,
        this.psRoleDataSet, this.sdPlcyDataSet};
    for (int i = 0; i < codes.length; i++) {
      DataSetHelper.loadFromRecordSet(codes[i], data[i]);
    }

    // With no attribute definitions the property tab is removed instead of showing an empty panel.
    if (data[9].recordCount() == 0) {
      int tabIndex = this.infoTabs.indexOfComponent(this.vendeeAttrPanel);
      if (tabIndex >= 0) {
        this.infoTabs.removeTabAt(tabIndex);
      }
    } else {
      try {
        this.attrListPanel.build(data[9]);
      } catch (Exception ex) {
      }
      // Copies the attribute dataset's current rows into attrRecords, the set that afterCancel
      // reloads the panel from.
      DataSetHelper.saveToRecordSet(this.vendeeAttrDataSet, this.attrRecords, true, null);
    }
    // The panel's data-aware children are collected so that showStatus enables and disables them
    // together with the form.
    for (int i = 0; i < this.attrListPanel.getComponentCount(); i++) {
      if (this.attrListPanel.getComponent(i) instanceof DataSetAware) {
        this.awareComponents.add((DataSetAware) this.attrListPanel.getComponent(i));
      }
    }

    // Labels of the fields VENDEE_MANDATORY_FIELDS lists are coloured like the built-in required
    // fields; unknown names and empty entries are ignored.
    this.mandatoryFields = SysParameterHelper.getValue("VENDEE_MANDATORY_FIELDS");
    for (String fkName : this.mandatoryFields.split(";")) {
      if (this.columnLabels.containsKey(fkName)) {
        this.columnLabels.get(fkName).setForeground(SystemColor.activeCaption);
      }
    }
    // Each entry has the form "FIELD1+FIELD2=PRIVILEGE"; without the privilege those fields are
    // restricted and disabled in showRowStatus.
    if (this.criticalFields != null && this.criticalFields.length() > 0) {
      VariantHolder vadGlobal = new VariantHolder();
      // For example, the entry "BANK+BANK_AC_NUM=P" restricts both BANK and BANK_AC_NUM when
      // privilege P fails under Global.GLOBAL_ID.
      for (String str : this.criticalFields.split(";")) {
        String[] pair = str.split("=");
        if (!SysUserPaHelper.validate(null, pair[1], Global.GLOBAL_ID, vadGlobal)) {
          for (String fieldName : pair[0].split("\\+")) {
            this.restrictedFields.put(fieldName, false);
          }
        }
      }
    }
    // The address parts are then changed through the address dialog only.
    if (this.addressEditingDisabled) {
      for (String column : new String[] {"POSTCODE", "PROVINCE", "CITY", "DISTRICT", "ADDRESS"}) {
        // Setting these controls to false in masterComponents keeps them out of
        // updateComponentsEnabled, which enables only components whose entry is true.
        this.masterComponents.put((DataSetAware) this.editors.get(column), false);
      }
    }
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder errorCode = new VariantHolder();
    // All four checks share one holder for the error message, and its contents are not read.
    this.canView = SysUserPaHelper.validate(null, "VENDEE_VIEW", Global.UNKNOWN_ID, errorCode);
    this.canInsert = SysUserPaHelper.validate(null, "VENDEE_ADD", Global.UNKNOWN_ID, errorCode);
    this.canModify = SysUserPaHelper.validate(null, "VENDEE_MODIFY", Global.UNKNOWN_ID, errorCode);
    this.canDelete = SysUserPaHelper.validate(null, "VENDEE_DELETE", Global.UNKNOWN_ID, errorCode);
  }

  private void updateComponentsEnabled() {
    // A vendee with no control unit, or controlled by the current owner, is edited here in full;
    // of a vendee controlled by another unit only the vendee's own fields.
    boolean ownUnit = this.masterDataSet.isNull("CTRL_UNIT_ID") || this.masterDataSet.getBigDecimal(
        "CTRL_UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    // Only components still marked true in masterComponents, and not among the vendee's own,
    // follow ownUnit; this loop leaves the vendee components as they are.
    for (DataSetAware dataAwareObject : this.masterComponents.keySet()) {
      if (!this.vendeeComponents.contains(dataAwareObject) && this.masterComponents.get(dataAwareObject)) {
        DataSetHelper.enableDataAwareComponent(dataAwareObject, ownUnit);
      }
    }
    // On a new row the code and its picker are always enabled, since choosing the code decides
    // whether an existing unit is extended.
    if (this.masterDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent(this.vendeeCodeField, true);
      DataSetHelper.enableDataAwareComponent(this.vendeeCodeFindButton, true);
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();
    // With no row, both footer labels are hidden; while a row is shown, showRowStatus sets them.
    if (this.masterDataSet.isEmpty()) {
      this.extendObjectLabel.setVisible(false);
      this.newObjectLabel.setVisible(false);
    }
    // The attribute editors are enabled when a row exists, or a new row is being edited, and
    // canModifyRow allows it. canInsert and canModify are not consulted here.
    boolean canUpdate = (!this.masterDataSet.isEmpty() || this.masterDataSet.isEditingNewRow())
        && this.canModifyRow();
    for (DataSetAware comp : this.awareComponents) {
      DataSetHelper.enableDataAwareComponent(comp, canUpdate);
    }
  }

  @Override
  protected void showRowStatus() {
    super.showRowStatus();
    // Status bit 4 marks a row being inserted.
    boolean inserting = (this.masterDataSet.getStatus() & 4) != 0;
    // An inserted row needs only the insert privilege. An existing row needs a current row,
    // canModify and canModifyRow.
    boolean editable = inserting ? this.canInsert
        : !this.masterDataSet.isEmpty() && this.canModify && this.canModifyRow();
    // updateComponentsEnabled runs only for an editable row that either allows updates or is being
    // inserted.
    if (editable && (this.masterDataSet.isEnableUpdate() || inserting)) {
      this.updateComponentsEnabled();
    }
    // On an inserted row a filled VENDEE_ID means an existing partner or unit is being extended.
    this.extendObjectLabel.setVisible(inserting && !this.masterDataSet.isNull("VENDEE_ID"));
    this.newObjectLabel.setVisible(inserting && this.masterDataSet.isNull("VENDEE_ID"));

    // This runs after the enabling above, so a restricted field always ends up disabled, even on a
    // row that is otherwise editable.
    for (String fieldName : this.restrictedFields.keySet()) {
      // When a description column looks the restricted field up, its control is bound to the
      // _DESC column, so that one is disabled instead.
      if (this.masterDataSet.hasColumn(fieldName + "_DESC") != null
          && this.masterDataSet.getColumn(fieldName + "_DESC").getCalcType() == 3) {
        // For example, a restricted LIC_TYPE has LIC_TYPE_DESC with calc type 3 (set in
        // initComponents), so the combo bound to LIC_TYPE_DESC is the control that gets disabled.
        fieldName = fieldName.concat("_DESC");
      }
      for (DataSetAware component : this.masterComponents.keySet()) {
        // The component's column name is compared without regard to case.
        if (component instanceof ColumnAware && fieldName.equalsIgnoreCase(
            ((ColumnAware) component).getColumnName())) {
          DataSetHelper.enableDataAwareComponent(component, false);
        }
      }
    }
  }

  protected void validateMaster(ReadWriteRow row, ReadRow existingRow) throws Exception {
    // These nine columns are always required. The first empty one raises the exception, which
    // carries that column's editor from editors.
    for (String column : new String[] {"PSA_CTLR", "VDE_STATUS", "VENDEE_NAME", "VENDEE_CODE",
        "PTNR_STATUS", "RECRUITABLE", "SHARED", "UNIT_STATUS", "VENDEE_NUM"}) {
      if (row.getString(column).length() == 0) {
        throw new ColumnRequiredException(row.getColumn(column), this.editors.get(column));
      }
    }
    // Extra mandatory fields: a null value or a blank string fails, after the tab of its editor
    // is selected.
    for (String fkName : this.mandatoryFields == null ? new String[0] : this.mandatoryFields.split(";")) {
      // Blank entries and names that match no master column are skipped, so a misspelled entry in
      // the parameter has no effect.
      if (fkName.length() == 0 || this.masterDataSet.hasColumn(fkName) == null) {
        continue;
      }
      if (this.masterDataSet.isNull(fkName) || this.masterDataSet.getColumn(fkName).getDataType()
          == Variant.STRING && this.masterDataSet.getString(fkName).trim().equals("")) {
        Component comp = this.editors.get(fkName);
        // Selects the tab that contains the editor; with a null editor no tab is selected.
        for (Component c : this.infoTabs.getComponents()) {
          if (comp != null && c instanceof Container && ((Container) c).isAncestorOf(comp)) {
            this.infoTabs.setSelectedComponent(c);
          }
        }
        throw new ColumnRequiredException(row.getColumn(fkName), comp);
      }
    }
  }

  /**
   * When attributes were edited, the attribute rows are made to match the panel: changed values
   * updated, emptied ones deleted, new non-empty ones inserted.
   */
  protected boolean beforeSave() {
    try {
      if (this.attrListPanel.isModified()) {
        // attrRecords is reused as scratch space. It is refilled from the panel, then each dataset
        // row is matched by ATTR_TYPE and its record removed, so the records that remain are types
        // that have no row yet.
        this.attrRecords.clear();
        this.attrListPanel.store(this.attrRecords);
        // Backwards, because deleteRow shifts later rows down.
        for (int i = this.vendeeAttrDataSet.rowCount() - 1; i >= 0; i--) {
          this.vendeeAttrDataSet.goToRow(i);
          // For example, with rows {COLOR=red, SIZE=L} and panel values {COLOR=blue, SIZE="",
          // WEIGHT=5}: SIZE's row is deleted, COLOR's is set to blue, and WEIGHT is inserted by
          // the loop below.
          int idx = this.attrRecords.locate(0, "ATTR_TYPE", this.vendeeAttrDataSet.getString("ATTR_TYPE"), 0);
          // A row whose type the panel no longer returns gets an empty value and is therefore
          // deleted.
          String val = idx >= 0 ? this.attrRecords.getRecord(idx).getField("ATTR_VAL").getString() : "";
          if (val.length() == 0) {
            this.vendeeAttrDataSet.deleteRow();
          } else if (!this.vendeeAttrDataSet.getString("ATTR_VAL").equals(val)) {
            this.vendeeAttrDataSet.setString("ATTR_VAL", val);
          }
          if (idx >= 0) {
            this.attrRecords.delete(idx);
          }
        }
        for (int i = 0; i < this.attrRecords.recordCount(); i++) {
          String val = this.attrRecords.getRecord(i).getField("ATTR_VAL").getString();
          // Only non-empty values become new rows, so clearing a value that was never saved adds
          // nothing.
          if (val.length() > 0) {
            this.vendeeAttrDataSet.insertRow(false);
            this.vendeeAttrDataSet.setString("ATTR_TYPE",
                this.attrRecords.getRecord(i).getField("ATTR_TYPE").getString());
            this.vendeeAttrDataSet.setString("ATTR_VAL", val);
            this.vendeeAttrDataSet.post();
          }
        }
      } else {
        // Unchanged attributes are still verified, so invalid stored values block a save.
        this.attrListPanel.verify();
      }
    } catch (Exception e) {
      // Any failure, including a failed verify, selects the attribute tab and is rethrown
      // unchecked with only its message, which stops the save.
      this.infoTabs.setSelectedComponent(this.vendeeAttrPanel);
      throw new RuntimeException(e.getMessage());
    }
    return true;
  }

  @Override
  protected void afterCancel() {
    try {
      // Reloads the panel from the last saved attribute records, dropping unsaved edits.
      if (this.attrListPanel.isModified()) {
        this.attrListPanel.load(this.attrRecords);
      }
    } catch (Exception e) {
    }
  }

  protected void prepareConditions() {
    // The warehouse names are kept as a list because the picker below tests membership in it to
    // choose the unit type.
    final List<String> warehouses = Arrays.asList("CPD_SL_WAREH_NUM", "CPD_RS_WAREH_NUM",
        "CMS_WAREH_NUM", "DFLT_PU_WAREH_NUM", "DFLT_RP_WAREH_NUM", "DFLT_SL_WAREH_NUM",
        "DFLT_RS_WAREH_NUM", "DFLT_INF_WAREH_NUM", "DFLT_TRAN_WAREH_NUM", "DFLT_REP_WAREH_NUM",
        "DFLT_RHD_WAREH_NUM");
    ArrayList<String> names = new ArrayList<String>(warehouses);
    names.addAll(Arrays.asList("LM_CODE", "CTRL_UNIT_CODE", "DFLT_FWDR_NUM", "OPR_CODE", "VENDEE_NUM",
        "VENDEE_CODE"));
    // One picker serves every named condition item and branches on the item's name.
    ConditionItemsHelper.bindPicker(this.conditionItems, names.toArray(new String[0]),
        new ConditionValuePickable() {
      // A picker gives one string for a single selection and a string array for several; a
      // cancelled dialog leaves the condition value unchanged.
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        String itemName = item.name;
        BigDecimal ctrlUnitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        RecordSet records;
        String field;
        if (warehouses.contains(itemName) || itemName.equals("DFLT_FWDR_NUM") || itemName.equals("VENDEE_NUM")) {
          // DFLT_FWDR_NUM picks FW units, VENDEE_NUM VE units, CMS_WAREH_NUM CW units and every
          // other warehouse item WH units. All are owned by the session owner, and their UNIT_NUM
          // is returned.
          String unitType = itemName.equals("DFLT_FWDR_NUM") ? "FW" : itemName.equals("VENDEE_NUM") ? "VE"
              : itemName.equals("CMS_WAREH_NUM") ? "CW" : "WH";
          records = SysOwnerUnitSelectDialog.select(VendeeFrame.this, ctrlUnitId, unitType, null, true, true);
          field = "UNIT_NUM";
        } else if (itemName.equals("OPR_CODE")) {
          records = SysOwnerPersonnelSelectDialog.select(VendeeFrame.this, ctrlUnitId, "US", null, true, true);
          field = "PRSNL_CODE";
        } else if (itemName.equals("LM_CODE")) {
          records = SysPersonnelSelectDialog.select(VendeeFrame.this, null, true, true);
          field = "PRSNL_CODE";
        } else {
          // The items left, CTRL_UNIT_CODE and VENDEE_CODE, pick owner units by UNIT_CODE; only
          // VENDEE_CODE limits the type to VE.
          records = SysOwnerUnitSelectDialog.select(VendeeFrame.this, ctrlUnitId,
              itemName.equals("VENDEE_CODE") ? "VE" : null, null, true, true);
          field = "UNIT_CODE";
        }
        if (records == null) {
          return false;
        }
        String[] codes = new String[records.recordCount()];
        for (int i = 0; i < codes.length; i++) {
          codes[i] = records.getRecord(i).getField(field).getString();
        }
        value.value = codes.length > 1 ? codes : codes[0];
        return true;
      }
    });
  }

  // ------------------------------------------------------------------ columns and layout

  private void initComponents() throws Exception {
    // The CPD and CMS warehouse lookups and the forwarder lookup are owned by the session owner.
    // LM has null kinds, so it looks up personnel by code instead of units.
    Lookup cpdSl = new Lookup("CPD_SL_WAREH", false, "WH");
    Lookup cpdRs = new Lookup("CPD_RS_WAREH", false, "WH");
    Lookup cms = new Lookup("CMS_WAREH", false, "CW");
    Lookup fwdr = new Lookup("DFLT_FWDR", false, "FW");
    Lookup lm = new Lookup("LM", false, null);
    // The code column gets both a unit picker and a validator that, on a new row, copies a
    // matching partner, company or unit into the row.
    Column codeColumn = column("VENDEE.VENDEE_CODE", true);
    codeColumn.addColumnCustomEditListener(new CodeCustomEditListener());
    codeColumn.addColumnChangeListener(new CodeChangeListener());
    Column numColumn = column("VENDEE.VENDEE_NUM", true);
    numColumn.addColumnChangeListener(new NumChangeListener());
    Column addressColumn = column("SYS_UNIT.ADDRESS", true);
    // Custom editing makes the address finder button open the address dialog through
    // AddressCustomEditListener.
    addressColumn.setCustomEditable(true);
    addressColumn.addColumnCustomEditListener(new AddressCustomEditListener());
    Column licTypeDesc = pick("SYS_CODE_DESC.LIC_TYPE_DESC", this.licTypeDataSet, "CODE", "DESCRIPTION", "LIC_TYPE");
    // Calc type 3 is what showRowStatus tests to move a restriction on LIC_TYPE over to this
    // description column.
    licTypeDesc.setCalcType(3);

    // The master dataset takes its column order from this list. Each Lookup.columns call appends
    // the prefix's _ID column (in the named table), its number and its name.
    ArrayList<Column> columns = new ArrayList<Column>(Arrays.asList(column("VENDEE.OWNER_ID", false),
        column("VENDEE.VENDEE_ID", false), codeColumn, numColumn, column("VENDEE.VENDEE_NAME", true),
        column("VENDEE.PSA_CTLR", false),
        pick("SYS_CODE_DESC.PSA_CTLR_DESC", this.psRoleDataSet, "CODE", "DESCRIPTION", "PSA_CTLR")));
    columns.addAll(cpdSl.columns("VENDEE"));
    columns.addAll(cpdRs.columns("VENDEE"));
    columns.addAll(cms.columns("VENDEE"));
    columns.addAll(Arrays.asList(column("VENDEE.ADM_WGT", true), column("VENDEE.VDE_STATUS", false),
        pick("SYS_CODE_DESC.VDE_STATUS_DESC", this.vdeStatusDataSet, "CODE", "DESCRIPTION", "VDE_STATUS"),
        column("PARTNER.PCR_LVL", false),
        pick("SYS_CODE_DESC.PCR_LVL_DESC", this.pcrLvlDataSet, "CODE", "DESCRIPTION", "PCR_LVL")));
    columns.addAll(fwdr.columns("PARTNER"));
    columns.addAll(Arrays.asList(column("PARTNER.DFLT_DELIV_MTHD", false),
        pick("SYS_CODE_DESC.DFLT_DELIV_MTHD_DESC", this.delivMthdDataSet, "CODE", "DESCRIPTION", "DFLT_DELIV_MTHD"),
        column("PARTNER.PTNR_STATUS", false),
        pick("SYS_CODE_DESC.PTNR_STATUS_DESC", this.ptnrStatusDataSet, "CODE", "DESCRIPTION", "PTNR_STATUS"),
        column("COMPANY.NAT_TAX_NUM", true), column("COMPANY.LOC_TAX_NUM", true), column("COMPANY.REG_FUND", true),
        column("COMPANY.BANK", true), column("COMPANY.BANK_AC_NUM", true), column("COMPANY.SD_PLCY_ID", false),
        pick("SD_PLCY.SD_PLCY_NAME", this.sdPlcyDataSet, "SD_PLCY_ID", "SD_PLCY_NAME", "SD_PLCY_ID"),
        column("COMPANY.FSCL_UNIT_ID", false)));
    // The company's default warehouses belong to the vendee itself.
    Lookup[] companyWarehouses = {new Lookup("DFLT_PU_WAREH", true, "R"), new Lookup("DFLT_RP_WAREH", true, "D"),
        new Lookup("DFLT_SL_WAREH", true, "D"), new Lookup("DFLT_RS_WAREH", true, "R"),
        new Lookup("DFLT_INF_WAREH", true, "WH"), new Lookup("DFLT_TRAN_WAREH", true, "WH"),
        new Lookup("DFLT_REP_WAREH", true, "WH"), new Lookup("DFLT_RHD_WAREH", true, "WH")};
    // These lookups are owned by the vendee, so their units are looked up under the row's
    // VENDEE_ID. D and R stand for the deliverable and receivable type lists read in prepareData.
    for (Lookup lookup : companyWarehouses) {
      columns.addAll(lookup.columns("COMPANY"));
    }
    columns.addAll(Arrays.asList(column("SYS_UNIT.LIC_TYPE", false), licTypeDesc, column("SYS_UNIT.LIC_NUM", true),
        column("SYS_UNIT.CTRL_UNIT_ID", false), column("CTRL_UNIT.CTRL_UNIT_CODE", true),
        column("CTRL_UNIT.CTRL_UNIT_NAME", true), column("SYS_UNIT.RECRUITABLE", false),
        pick("SYS_CODE_DESC.RECRUITABLE_DESC", this.booleanCodeDataSet, "CODE", "DESCRIPTION", "RECRUITABLE"),
        column("SYS_UNIT.SHARED", false),
        pick("SYS_CODE_DESC.SHARED_DESC", this.booleanCodeDataSet, "CODE", "DESCRIPTION", "SHARED"),
        column("SYS_UNIT.UNIT_STATUS", false), column("SYS_UNIT.INPUT_CODE", true), column("SYS_UNIT.SEQ_NUM", true),
        pick("SYS_CODE_DESC.UNIT_STATUS_DESC", this.unitStatusDataSet, "CODE", "DESCRIPTION", "UNIT_STATUS"),
        column("SYS_UNIT.TEL_NUM", true), column("SYS_UNIT.FAX_NUM", true), column("SYS_UNIT.EMAIL_ADDR", true),
        column("SYS_UNIT.WEBSITE", true), column("SYS_UNIT.POSTCODE", true), column("SYS_UNIT.PROVINCE", true),
        column("SYS_UNIT.CITY", true), column("SYS_UNIT.DISTRICT", true), addressColumn,
        column("SYS_UNIT.LM_ID", false)));
    // columns(null) adds no _ID column for LM, because SYS_UNIT.LM_ID was added just before.
    columns.addAll(lm.columns(null));
    columns.addAll(Arrays.asList(column("PARTNER.MAN_COND", true), column("SYS_UNIT.REMARKS", true),
        column("VENDEE.OPR_ID", false), column("OPR.OPR_CODE", true), column("OPR.OPR_NAME", true),
        column("VENDEE.UPD_TIME", true)));
    this.masterDataSet.setColumns(columns.toArray(new Column[0]));
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Every load of attribute rows refills the property panel through this listener.
    this.vendeeAttrDataSet.addLoadListener(new VendeeAttrDataSetLoadListener());
    this.vendeeAttrDataSet.setColumns(new Column[] {column("VDE_ATTR.ATTR_TYPE", true),
        column("VDE_ATTR.ATTR_VAL", true)});
    this.vendeeAttrDataSet.open();

    this.formPane.setResizeWeight(1.0);
    this.formPane.setDividerSize(0);
    this.setTitle(DataModel.getDefault().getCaption("VENDEE"));

    // The head: code (with the unit picker), number and name.
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Spacer columns of width 5 at grid x 0, 3, 6 and 9 separate up to three pairs. place puts the
    // labels at x 1, 4 and 7 and the fields at x + 1.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.masterPanel.setLayout(gridBagLayout);
    JPanel codePanel = finder("VENDEE_CODE", null);
    // finder adds the text field first and the button second, so these indexes depend on it.
    this.vendeeCodeField = (JdbTextField) codePanel.getComponent(0);
    this.vendeeCodeFindButton = (JdbButton) codePanel.getComponent(1);
    required(place(this.masterPanel, 1, 0, "VENDEE.VENDEE_CODE", codePanel, 1, "VENDEE_CODE"));
    // Wrapping the field in vendee() keeps it out of the control-unit check in
    // updateComponentsEnabled.
    required(place(this.masterPanel, 4, 0, "VENDEE.VENDEE_NUM", vendee(text("VENDEE_NUM")), 1, "VENDEE_NUM"));
    required(place(this.masterPanel, 7, 0, "VENDEE.VENDEE_NAME", text("VENDEE_NAME"), 1, "VENDEE_NAME"));
    this.masterPanel.add(this.infoTabs, new GridBagConstraints(1, 1, 8, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

    JPanel basic = tab(DataModel.getDefault().getCaption("BASIC_INFO"));
    place(basic, 1, 0, "SYS_UNIT.LIC_TYPE", combo("LIC_TYPE_DESC"), 1, "LIC_TYPE");
    place(basic, 4, 0, "SYS_UNIT.LIC_NUM", text("LIC_NUM"), 1, "LIC_NUM");
    // The read-only control-unit code is registered under CTRL_UNIT_ID, so that column can be
    // coloured as mandatory and found by validation.
    place(basic, 1, 1, "CTRL_UNIT.CTRL_UNIT_CODE", readOnly(text("CTRL_UNIT_CODE")), 1, "CTRL_UNIT_ID");
    place(basic, 4, 1, "CTRL_UNIT.CTRL_UNIT_NAME", readOnly(text("CTRL_UNIT_NAME")), 1, null);
    required(place(basic, 1, 2, "SYS_UNIT.RECRUITABLE", combo("RECRUITABLE_DESC"), 1, "RECRUITABLE"));
    required(place(basic, 4, 2, "SYS_UNIT.SHARED", combo("SHARED_DESC"), 1, "SHARED"));
    place(basic, 1, 3, "SYS_UNIT.INPUT_CODE", text("INPUT_CODE"), 1, "INPUT_CODE");
    place(basic, 4, 3, "SYS_UNIT.SEQ_NUM", text("SEQ_NUM"), 1, "SEQ_NUM");
    required(place(basic, 1, 4, "SYS_UNIT.UNIT_STATUS", combo("UNIT_STATUS_DESC"), 1, "UNIT_STATUS"));
    filler(basic, 5);

    JPanel contact = tab(DataModel.getDefault().getCaption("CONTACT_INFO"));
    place(contact, 1, 0, "SYS_UNIT.TEL_NUM", text("TEL_NUM"), 1, "TEL_NUM");
    place(contact, 4, 0, "SYS_UNIT.FAX_NUM", text("FAX_NUM"), 1, "FAX_NUM");
    place(contact, 1, 1, "SYS_UNIT.EMAIL_ADDR", text("EMAIL_ADDR"), 1, "EMAIL_ADDR");
    place(contact, 4, 1, "SYS_UNIT.WEBSITE", text("WEBSITE"), 1, "WEBSITE");
    place(contact, 1, 2, "SYS_UNIT.POSTCODE", text("POSTCODE"), 1, "POSTCODE");
    place(contact, 4, 2, "SYS_PRSNL.PROVINCE", text("PROVINCE"), 1, "PROVINCE");
    place(contact, 1, 3, "SYS_PRSNL.CITY", text("CITY"), 1, "CITY");
    place(contact, 4, 3, "SYS_PRSNL.DISTRICT", text("DISTRICT"), 1, "DISTRICT");
    // The address finder spans 4 grid columns. With stored null, ADDRESS gets no entry in
    // columnLabels, so listing it as mandatory does not colour its label, although validateMaster
    // still finds its editor.
    place(contact, 1, 4, "SYS_UNIT.ADDRESS", finder("ADDRESS", "ADDRESS"), 4, null);
    place(contact, 1, 5, "LM.LM_CODE", finder("LM_CODE", "LM_ID"), 1, "LM_ID");
    place(contact, 4, 5, "LM.LM_NAME", readOnly(text("LM_NAME")), 1, null);
    filler(contact, 6);

    JPanel company = tab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("COMPANY")));
    place(company, 1, 0, "COMPANY.NAT_TAX_NUM", text("NAT_TAX_NUM"), 1, "NAT_TAX_NUM");
    place(company, 4, 0, "COMPANY.LOC_TAX_NUM", text("LOC_TAX_NUM"), 1, "LOC_TAX_NUM");
    place(company, 1, 1, "COMPANY.BANK", text("BANK"), 1, "BANK");
    place(company, 4, 1, "COMPANY.BANK_AC_NUM", text("BANK_AC_NUM"), 1, "BANK_AC_NUM");
    place(company, 1, 2, "COMPANY.REG_FUND", text("REG_FUND"), 1, "REG_FUND");
    place(company, 4, 2, "SD_PLCY", combo("SD_PLCY_NAME"), 1, "SD_PLCY_ID");
    // The company warehouses start at row 3, after three rows of company fields. With eight
    // lookups they fill rows 3 to 10, and the filler goes on row 11.
    for (int i = 0; i < companyWarehouses.length; i++) {
      companyWarehouses[i].place(company, 3 + i, false);
    }
    filler(company, 3 + companyWarehouses.length);

    JPanel partner = tab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("PARTNER")));
    place(partner, 1, 0, "PARTNER.PCR_LVL", combo("PCR_LVL_DESC"), 1, "PCR_LVL");
    // The forwarder goes on row 1 and is not marked as the vendee's own, so it follows the
    // control-unit check.
    fwdr.place(partner, 1, false);
    place(partner, 1, 2, "PARTNER.DFLT_DELIV_MTHD", combo("DFLT_DELIV_MTHD_DESC"), 1, "DFLT_DELIV_MTHD");
    required(place(partner, 4, 2, "PARTNER.PTNR_STATUS", combo("PTNR_STATUS_DESC"), 1, "PTNR_STATUS"));
    filler(partner, 3);

    JPanel vendee = tab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("VENDEE")));
    required(place(vendee, 1, 0, "VENDEE.PSA_CTLR", vendee(combo("PSA_CTLR_DESC")), 1, "PSA_CTLR"));
    // own = true marks the finder panel, its field and its button as the vendee's own.
    cpdSl.place(vendee, 1, true);
    cpdRs.place(vendee, 2, true);
    cms.place(vendee, 3, true);
    place(vendee, 1, 4, "VENDEE.ADM_WGT", vendee(text("ADM_WGT")), 1, "ADM_WGT");
    required(place(vendee, 1, 5, "VENDEE.VDE_STATUS", vendee(combo("VDE_STATUS_DESC")), 1, "VDE_STATUS"));
    filler(vendee, 6);

    this.vendeeAttrPanel.setName("vendeeAttrPanel");
    this.infoTabs.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
        DataModel.getDefault().getCaption("VENDEE")), null, this.vendeeAttrPanel, null);
    this.vendeeAttrPanel.add(this.attrListPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    filler(this.vendeeAttrPanel, 1);

    // Each text area gets its own tab and is registered in editors, so a mandatory-field error can
    // select its tab.
    for (String[] area : new String[][] {{"PARTNER.MAN_COND", "MAN_COND"}, {"SYS_UNIT.REMARKS", "REMARKS"}}) {
      JdbTextArea textArea = new JdbTextArea();
      textArea.setDataSet(this.masterDataSet);
      textArea.setColumnName(area[1]);
      this.editors.put(area[1], textArea);
      this.infoTabs.addTab(DataModel.getDefault().getCaption(area[0]), null, new JScrollPane(textArea), null);
    }

    // The footer: operator and update time; on a new row whether a partner is extended or made.
    JPanel footerPanel = new JPanel();
    footerPanel.add(new JLabel(DataModel.getDefault().getLabel("OPR")));
    // The null entry puts the update-time caption between the operator's name and the update time.
    for (String column : new String[] {"OPR_CODE", "OPR_NAME", null, "UPD_TIME"}) {
      if (column == null) {
        footerPanel.add(new JLabel(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME")));
        continue;
      }
      JdbLabel label = new JdbLabel();
      label.setDataSet(this.masterDataSet);
      label.setColumnName(column);
      footerPanel.add(label);
    }
    this.formFooterPanel.add(footerPanel, BorderLayout.EAST);
    JPanel footerBeforePanel = new JPanel();
    this.extendObjectLabel = new JLabel(MessageFormat.format(DataModel.getDefault().getCaption(
        "EXTEND_OBJECT"), DataModel.getDefault().getCaption("PARTNER")));
    this.newObjectLabel = new JLabel(MessageFormat.format(DataModel.getDefault().getCaption(
        "NEW_OBJECT"), DataModel.getDefault().getCaption("PARTNER")));
    // Both labels start hidden; showRowStatus shows at most one of them, and only on an inserted
    // row.
    for (JLabel label : new JLabel[] {this.extendObjectLabel, this.newObjectLabel}) {
      label.setVisible(false);
      footerBeforePanel.add(label);
    }
    this.formFooterPanel.add(footerBeforePanel, BorderLayout.BEFORE_LINE_BEGINS);
  }

  /**
   * Hidden columns get setVisible(0); visible ones keep the column's default.
   */
  private static Column column(String model, boolean visible) {
    Column column = new Column();
    column.setModel(model);
    if (!visible) {
      column.setVisible(0);
    }
    return column;
  }

  /** A description column picked from codes (key -> display), writing the key into target. */
  private static Column pick(String model, StorageDataSet codes, String key, String display, String target) {
    Column column = column(model, true);
    // For example, pick(..., licTypeDataSet, "CODE", "DESCRIPTION", "LIC_TYPE") lets the
    // LIC_TYPE_DESC combo show a description while it stores CODE into LIC_TYPE.
    column.setPickList(new PickListDescriptor(codes, new String[] {key}, new String[] {display},
        new String[] {target}, display, true));
    return column;
  }

  private JdbTextField text(String column) {
    JdbTextField field = new JdbTextField();
    field.setColumns(8);
    field.setDataSet(this.masterDataSet);
    field.setColumnName(column);
    return field;
  }

  private JdbComboBox combo(String column) {
    JdbComboBox comboBox = new JdbComboBox();
    comboBox.setDataSet(this.masterDataSet);
    comboBox.setColumnName(column);
    return comboBox;
  }

  private static JdbTextField readOnly(JdbTextField field) {
    field.setEditable(false);
    return field;
  }

  /** Marks a control (or the controls of a panel) as the vendee's own. */
  private <T extends Component> T vendee(T component) {
    // For a panel, the children it has at this point are added as well, so a finder passed here
    // adds its field and its button.
    this.vendeeComponents.add(component);
    if (component instanceof JPanel) {
      this.vendeeComponents.addAll(Arrays.asList(((JPanel) component).getComponents()));
    }
    return component;
  }

  private static void required(JLabel label) {
    label.setForeground(SystemColor.activeCaption);
  }

  /** A text field on column with a find button that runs the column's custom edit. */
  private JPanel finder(String column, String stored) {
    JPanel panel = new JPanel(new BorderLayout());
    JdbTextField field = text(column);
    panel.add(field);
    JdbButton button = new JdbButton();
    button.setDataSet(this.masterDataSet);
    button.setColumnName(column);
    button.setMargin(new Insets(0, 0, 0, 0));
    // The button's icon is loaded from the classpath resource find.png.
    button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    panel.add(button, BorderLayout.EAST);
    // Both the shown column and the stored one map to the field, so an error on an _ID column
    // points at the number field.
    this.editors.put(column, field);
    if (stored != null) {
      this.editors.put(stored, field);
    }
    return panel;
  }

  private JPanel tab(String title) {
    JPanel panel = new JPanel(new GridBagLayout());
    this.infoTabs.addTab(title, null, panel, null);
    return panel;
  }

  private static void filler(JPanel panel, int y) {
    panel.add(new JPanel(), new GridBagConstraints(0, y, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Adds the label of labelKey at (x, y) of panel and comp beside it over width columns; stored
   * names the master column the pair shows (for required fields and mandatory-field labels).
   */
  private JLabel place(JPanel panel, int x, int y, String labelKey, Component comp, int width, String stored) {
    JLabel label = new JLabel(DataModel.getDefault().getLabel(labelKey));
    panel.add(label, new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    panel.add(comp, new GridBagConstraints(x + 1, y, width, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
    if (stored != null) {
      this.columnLabels.put(stored, label);
      // putIfAbsent keeps an earlier registration, such as finder's. For a panel, its first child
      // is taken as the editor.
      this.editors.putIfAbsent(stored, comp instanceof JPanel ? ((JPanel) comp).getComponent(0) : comp);
    }
    return label;
  }

  // ------------------------------------------------------------------ listeners

  /**
   * A number column that names a unit (a warehouse or forwarder, owned by the session owner or by
   * the vendee itself) or a person (the liaison man), filling the prefix's _ID and _NAME columns.
   */
  private class Lookup extends ColumnChangeAdapter implements ColumnCustomEditListener {
    private final String prefix;
    private final boolean ownedByVendee;
    /** Unit types; "D"/"R" the deliverable/receivable warehouse types; null a person. */
    private final String kinds;

    Lookup(String prefix, boolean ownedByVendee, String kinds) {
      this.prefix = prefix;
      this.ownedByVendee = ownedByVendee;
      this.kinds = kinds;
    }

    /**
     * Personnel are matched by PRSNL_CODE and units by UNIT_NUM.
     */
    private String numField() {
      return this.kinds == null ? "PRSNL_CODE" : "UNIT_NUM";
    }

    /**
     * For example, kinds D with DELIVERABLE_WAREHOUSE_TYPES "WH|DW" gives "WH;DW", and with no
     * entry gives WH. Any other kinds value is used as it stands.
     */
    private String types() {
      return "D".equals(this.kinds) ? deliverableWarehouseTypes : "R".equals(this.kinds)
          ? receivableWarehouseTypes : this.kinds;
    }

    /**
     * A vendee-owned lookup searches under the current row's VENDEE_ID; the others search under
     * the session's OWNER_ID.
     */
    private BigDecimal owner(DataSet ds) {
      return this.ownedByVendee ? ds.getBigDecimal("VENDEE_ID")
          : (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    }

    /** The _ID column in table (none for a person: its LM_ID is a unit column), number, name. */
    List<Column> columns(String table) {
      ArrayList<Column> list = new ArrayList<Column>();
      if (table != null) {
        list.add(column(table + "." + this.prefix + "_ID", false));
      }
      // For example, prefix LM gives LM.LM_CODE, and prefix CMS_WAREH gives
      // CMS_WAREH.CMS_WAREH_NUM.
      String number = this.prefix + (this.kinds == null ? "_CODE" : "_NUM");
      Column numColumn = column(this.prefix + "." + number, true);
      numColumn.setCustomEditable(true);
      numColumn.addColumnChangeListener(this);
      numColumn.addColumnCustomEditListener(this);
      list.add(numColumn);
      list.add(column(this.prefix + "." + this.prefix + "_NAME", true));
      return list;
    }

    /** Places the number (with its finder) and the name on row y of panel. */
    void place(JPanel panel, int y, boolean own) {
      // finder maps both prefix_NUM and prefix_ID to the number field.
      JPanel finder = finder(this.prefix + "_NUM", this.prefix + "_ID");
      VendeeFrame.this.place(panel, 1, y, this.prefix + "." + this.prefix + "_NUM",
          own ? vendee(finder) : finder, 1, this.prefix + "_ID");
      VendeeFrame.this.place(panel, 4, y, this.prefix + "." + this.prefix + "_NAME",
          readOnly(text(this.prefix + "_NAME")), 1, null);
    }

    public void validate(DataSet ds, Column column, Variant newValue) {
      // While a record is being copied, the copy writes the _ID and _NAME columns itself, so no
      // lookup runs.
      if (applyingRecord) {
        return;
      }
      // Clearing the number also clears the _ID and _NAME columns.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull(this.prefix + "_ID");
        ds.setAssignedNull(this.prefix + "_NAME");
        return;
      }
      // A record the picker just chose is taken as it is; anything else is looked up.
      Record record = pickedRecords.remove(column.getColumnName());
      // The picked record is always removed, so it is never used again. It is used only if its
      // number still equals the value being set; otherwise, for example after typing, the value is
      // looked up, and the found record's number replaces the typed text.
      if (record == null || !record.getField(numField()).getString().equals(newValue.getString())) {
        VariantHolder holder = new VariantHolder();
        holder.value = new TransientRecordSet();
        VariantHolder errorCode = new VariantHolder();
        try {
          if (!(this.kinds == null ? SysPersonnelHelper.get(null, newValue.toString(), null, true,
              VendeeFrame.this, holder, errorCode) : SysUnitHelper.get(owner(ds), newValue.toString(),
              types(), true, VendeeFrame.this, holder, errorCode))) {
            throw new Exception((String) errorCode.value);
          }
          record = ((RecordSet) holder.value).getRecord(0);
          newValue.setString(record.getField(numField()).getString());
        } catch (Exception e) {
          // Any lookup failure becomes a DataAwareException that carries the column's editor, and
          // the value is rejected.
          throw new DataAwareException(1004, e.getMessage(), column, editors.get(column.getColumnName()));
        }
      }
      // Personnel records give PRSNL_ID and FULL_NAME; unit records give UNIT_ID and UNIT_NAME.
      ds.setBigDecimal(this.prefix + "_ID", record.getField(this.kinds == null ? "PRSNL_ID" : "UNIT_ID").getNumber());
      ds.setString(this.prefix + "_NAME", record.getField(this.kinds == null ? "FULL_NAME" : "UNIT_NAME").getString());
    }

    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = this.kinds == null ? SysPersonnelSelectDialog.select(VendeeFrame.this, null, false, true)
          : SysOwnerUnitSelectDialog.select(VendeeFrame.this, owner(ds), types(), null, false, true);
      if (res == null) {
        return null;
      }
      // The chosen record is kept under the column name, so the next validate of the same number
      // reuses it instead of making a second lookup.
      pickedRecords.put(column.getColumnName(), res.getRecord(0));
      Variant value = new Variant(Variant.STRING);
      value.setString(res.getRecord(0).getField(numField()).getString());
      return value;
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet ds) {
      // New rows start active and shared; a template vendee, if configured, then gives the fields
      // that are not the new vendee's own.
      ds.setString("VDE_STATUS", "A");
      ds.setString("PTNR_STATUS", "A");
      ds.setString("UNIT_STATUS", "A");
      ds.setString("SHARED", "T");
      ds.setString("RECRUITABLE", "T");
      ds.setString("PSA_CTLR", "R");
      if (templetVendeeRecord != null) {
        // The new vendee's identity and control-unit fields are never taken from the template.
        List<String> own = Arrays.asList("VENDEE_ID", "VENDEE_CODE", "VENDEE_NUM", "VENDEE_NAME", "OWNER_ID",
            "CTRL_UNIT_ID", "CTRL_UNIT_CODE", "CTRL_UNIT_NAME");
        // The pattern also skips every column of the eight company default warehouses, such as
        // DFLT_SL_WAREH_ID and DFLT_SL_WAREH_NUM.
        copy(ds, templetVendeeRecord, new HashMap<String, String>(), name -> own.contains(name)
            || name.matches("DFLT_(PU|RP|SL|RS|INF|TRAN|REP|RHD)_WAREH.*"));
      }
      try {
        // Clears the property panel so a new row does not show the previous vendee's attributes.
        attrListPanel.load(null);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Copies the fields of source into the current row (renamed through renames), leaving out the
   * operator and update time and the fields skip names.
   */
  private void copy(DataSet ds, Record source, Map<String, String> renames,
      java.util.function.Predicate<String> skip) {
    // Fields map by name unless renames gives another target. A null target, a skipped name, the
    // operator or update-time fields, or a target column that does not exist are passed over. For
    // example, with PTNR_ID renamed to VENDEE_ID, the partner's PTNR_ID sets VENDEE_ID and its
    // OPR_NAME is ignored.
    for (int i = 0; i < source.fieldCount(); i++) {
      String fieldName = source.getFormat().getFields().get(i).getName();
      String target = renames.containsKey(fieldName) ? renames.get(fieldName) : fieldName;
      if (target == null || skip.test(fieldName) || fieldName.matches("OPR_(ID|CODE|NAME)|UPD_TIME")
          || ds.hasColumn(target) == null) {
        continue;
      }
      // The field's value is converted to the target column's data type before it is set.
      ds.setVariant(target, DataSetHelper.getValueFromField(ds.getColumn(target).getDataType(),
          source.getField(fieldName)));
    }
  }

  /** Renames of the lookup sources' identity fields onto the vendee's (null: not copied). */
  private static Map<String, String> renames(String... pairs) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    // Reads the arguments two at a time; for example, ("UNIT_ID", null) maps UNIT_ID to null, so
    // copy leaves it out.
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  private class CodeChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
      // The rule is only checked when the code changes, so re-entering an existing code never
      // fails a rule added later.
      if (unitCodeRule != null && unitCodeRule.length() > 0
          && !masterDataSet.getString("VENDEE_CODE").equals(newValue.getString().trim())
          && !Pattern.compile(unitCodeRule).matcher(newValue.getString().trim()).matches()) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
            DataModel.getDefault().getCaption("VENDEE.VENDEE_CODE")));
      }
      // The trimmed value is what gets stored, for example " VC01 " becomes "VC01".
      newValue.setString(newValue.getString().trim());
      // Only a row being inserted looks an existing partner, company or unit up by its code.
      if (applyingRecord || !ds.isEditingNewRow()) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        // Clearing the code clears VENDEE_ID, so the row goes back to creating a new partner.
        ds.setAssignedNull("VENDEE_ID");
      } else {
        VariantHolder record = new VariantHolder();
        record.value = new TransientRecordSet();
        VariantHolder errorCode = new VariantHolder();
        BigDecimal ctrlUnitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        // The flag is set before any copy, so the column validators that setVariant triggers
        // return early; finally clears it even when a lookup fails.
        applyingRecord = true;
        try {
          // Partner first, then company, then any unit: the first that knows the code gives
          // VENDEE_ID and the fields copied.
          Partner ptnr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Partner.class);
          Company unit = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Company.class);
          // The partner is looked up by {code, owner ID}, the company by code alone, and any unit
          // through SysUnitHelper with no owner or type.
          if (ptnr.get(new Object[] {newValue.getString(), ctrlUnitId}, record, errorCode)) {
            copy(ds, ((RecordSet) record.value).getRecord(0), renames("PTNR_ID", "VENDEE_ID", "PTNR_CODE",
                "VENDEE_CODE", "PTNR_NAME", "VENDEE_NAME", "PTNR_NUM", "VENDEE_NUM"), name -> false);
          } else if (unit.get(newValue.getString(), record, errorCode)) {
            copy(ds, ((RecordSet) record.value).getRecord(0), renames("COMPANY_ID", "VENDEE_ID", "UNIT_ID", null,
                "COMPANY_CODE", "VENDEE_CODE", "COMPANY_NAME", "VENDEE_NAME"), name -> false);
          } else if (SysUnitHelper.get(null, newValue.toString(), null, true, VendeeFrame.this, record, errorCode)) {
            Record newRecord = ((RecordSet) record.value).getRecord(0);
            newValue.setString(newRecord.getField("UNIT_CODE").getString());
            copy(ds, newRecord, renames("UNIT_CODE", "VENDEE_CODE", "UNIT_ID", "VENDEE_ID", "UNIT_NAME",
                "VENDEE_NAME"), name -> false);
          } else {
            // When nothing matches, VENDEE_ID and VENDEE_NAME are left null, and showRowStatus
            // then shows the new-object label.
            ds.setAssignedNull("VENDEE_ID");
            ds.setAssignedNull("VENDEE_NAME");
          }
        } catch (Exception e) {
          // Any failure rejects the code with a DataAwareException that carries the code field.
          throw new DataAwareException(10, e.getMessage(), column, vendeeCodeField);
        } finally {
          applyingRecord = false;
        }
      }
      // The enabled state and the new/extended object labels depend on whether VENDEE_ID is set.
      showRowStatus();
    }
  }

  private class CodeCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // Any unit can be picked, with no owner or type limit. Its UNIT_CODE is returned as the new
      // code, or null when the dialog is cancelled.
      RecordSet res = SysUnitSelectDialog.select(VendeeFrame.this, null, false, false);
      if (res == null) {
        return null;
      }
      Variant vendeeCode = new Variant(Variant.STRING);
      vendeeCode.setString(res.getRecord(0).getField("UNIT_CODE").getString());
      return vendeeCode;
    }
  }

  private class NumChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
      // As with the code, an unchanged number is accepted even if it no longer matches the rule.
      if (unitNumberRule != null && unitNumberRule.length() > 0
          && !masterDataSet.getString("VENDEE_NUM").equals(newValue.getString().trim())
          && !Pattern.compile(unitNumberRule).matcher(newValue.getString().trim()).matches()) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
            DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
      }
      // The trimmed number is what gets stored.
      newValue.setString(newValue.getString().trim());
    }
  }

  private class AddressCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // The address dialog edits the five parts together; the composed address is returned.
      String fieldPattern = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      // edit receives the current five parts and returns null when cancelled. Otherwise setAddress
      // writes each part into the row, and the column's resulting value is returned.
      HashMap fields = AddressEditor.defaultEditor.edit(VendeeFrame.this, "SYS_UNIT.ADDRESS",
          AddressEditor.getAddress(ds, fieldPattern));
      if (fields == null) {
        return null;
      }
      AddressEditor.setAddress(ds, fieldPattern, fields);
      Variant addressValue = new Variant();
      addressValue.setString(ds.getString(column.getColumnName()));
      return addressValue;
    }
  }

  private class VendeeAttrDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      // The attribute set is marked as loading while the panel is refilled.
      detailLoadings.put(vendeeAttrDataSet, true);
      try {
        // With rows, attrRecords is rebuilt from the dataset, so a later cancel restores this
        // state; with none, the panel is cleared.
        if (vendeeAttrDataSet.getRowCount() > 0) {
          attrRecords.clear();
          DataSetHelper.saveToRecordSet(vendeeAttrDataSet, attrRecords, true, null);
          attrListPanel.load(attrRecords);
        } else {
          attrListPanel.load(null);
        }
      } catch (Exception ex) {
        // Even on this early return, finally still clears the loading mark.
        return;
      } finally {
        detailLoadings.put(vendeeAttrDataSet, false);
      }
    }
  }
}
