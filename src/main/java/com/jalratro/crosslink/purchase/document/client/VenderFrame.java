/*
 * Runs the editing form for vender master records. The form has one master data set that mixes
 * vender, partner, company and unit columns, plus a detail data set of typed attributes.
 * prepareData fetches code tables, the SD_PLCY list, an optional template vender and configured
 * rules, and prepared loads them into pick lists, the property panel and label colours. Each
 * lookup column gets a validator that turns a typed number or code into an ID and a name, usually
 * paired with a picker that leaves its choice in a Record field for that validator. The shared
 * applyingRecord flag stops nested lookups while a found record is copied.
 */
package com.jalratro.crosslink.purchase.document.client;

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
import com.jalratro.crosslink.purchase.document.intf.Vender;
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
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class VenderFrame extends MasterDetailFrame {
  private JPanel venderFillerPanel;
  private JdbButton cpdRpWarehFindButton;
  private JdbTextField cpdRpWarehNumField;
  private JPanel cpdRpWarehPanel;
  private JdbButton cpdPuWarehFindButton;
  private JdbTextField cpdPuWarehNumField;
  private JPanel cpdPuWarehPanel;
  private JdbTextArea manCondArea;
  private JScrollPane manCondScrollPane;
  private JPanel manCondPanel;
  private JPanel venderInfoPanel;
  private JdbTextField venderNumField;
  private JLabel venderNumLabel;
  private JdbComboBox sdPlcyComboBox;
  private JLabel sdPlcyLabel;
  private JPanel partnerFillerPanel;
  private JdbComboBox vdrStatusComboBox;
  private JLabel vdrStatusLabel;
  private JdbTextField cmsdWarehNameField;
  private JLabel cmsdWarehNameLabel;
  private JLabel cmsdWarehNumLabel;
  private JPanel cmsdWarehPanel;
  private JdbTextField cmsdWarehNumField;
  private JdbButton cmsdWarehFindButton;
  private JdbTextField cpdRpWarehNameField;
  private JLabel cpdRpWarehNameLabel;
  private JLabel cpdRpWarehNumLabel;
  private JdbTextField cpdPuWarehNameField;
  private JLabel cpdPuWarehNameLabel;
  private JLabel cpdPuWarehNumLabel;
  private JdbTextField majorProdField;
  private JLabel majorProdLabel;
  private JdbComboBox psaCtlrComboBox;
  private JLabel psaCtlrLabel;
  private JPanel dfltFwdrPanel;
  private JPanel partnerInfoPanel;
  private JdbComboBox licTypeComboBox;
  /**
   * Pick-list source for UNIT_STATUS_DESC; prepared fills it from slot 4 of the prepared array.
   */
  private StorageDataSet unitStatusDataSet;
  private JdbButton dfltInfWarehFindButton;
  private JPanel dfltInfWarehPanel;
  private JdbButton dfltRsWarehFindButton;
  private JPanel dfltRsWarehPanel;
  private JdbButton dfltSlWarehFindButton;
  private JPanel dfltSlWarehPanel;
  private JdbButton dfltRpWarehFindButton;
  private JPanel dfltRpWarehPanel;
  private JdbButton dfltPuWarehFindButton;
  private JPanel dfltPuWarehPanel;
  private JLabel ctrlUnitNameLabel;
  private JdbTextField ctrlUnitNameField;
  private JdbTextField ctrlUnitCodeField;
  private JLabel ctrlUnitCodeLabel;
  private JLabel recruitableLabel;
  private JPanel contactFillerPanel;
  private JPanel basicFillerPanel;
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
  private JdbComboBox unitStatusComboBox;
  private JLabel unitStatusLabel;
  private JdbComboBox sharedComboBox;
  private JLabel sharedLabel;
  private JdbComboBox recruitableComboBox;
  /**
   * The lookup record is cleared once its ID and name are copied, so the next validation queries
   * the server again unless a picker has just stored a fresh selection.
   */
  private JdbTextField licNumField;
  private JLabel licNumLabel;
  private JLabel licTypeLabel;
  private JdbTextField seqNumField;
  private JLabel seqNumLabel;
  private JdbTextField inputCodeField;
  private JLabel inputCodeLabel;
  private JPanel basicInfoPanel;
  private JPanel contactInfoPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JdbButton venderCodeFindButton;
  private JPanel venderCodePanel;
  /**
   * One data set serves as the pick list for both RECRUITABLE_DESC and SHARED_DESC, so both combo
   * boxes offer the same code and description pairs.
   */
  private StorageDataSet booleanCodeDataSet;
  private StorageDataSet ptnrStatusDataSet;
  private StorageDataSet delivMthdDataSet;
  private StorageDataSet pcrLvlDataSet;
  private JLabel newObjectLabel;
  private JLabel extendObjectLabel;
  private JPanel footerBeforePanel;
  private JLabel updTimeLabel;
  private JdbLabel updTimeDbLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel oprCodeLabel;
  private JPanel footerPanel;
  private JPanel companyFillerPanel;
  private JdbTextField dfltInfWarehNameField;
  private JLabel dfltInfWarehNameLabel;
  private JdbTextField dfltRsWarehNameField;
  private JLabel dfltRsWarehNameLabel;
  private JdbTextField dfltSlWarehNameField;
  private JLabel dfltSlWarehNameLabel;
  private JdbTextField dfltRpWarehNameField;
  private JLabel dfltRpWarehNameLabel;
  private JdbTextField dfltPuWarehNameField;
  private JLabel dfltPuWarehNameLabel;
  private JdbTextField dfltInfWarehNumField;
  private JLabel dfltInfWarehNumLabel;
  private JdbTextField dfltRsWarehNumField;
  private JLabel dfltRsWarehNumLabel;
  private JdbTextField dfltSlWarehNumField;
  private JLabel dfltSlWarehNumLabel;
  private JdbTextField dfltRpWarehNumField;
  private JLabel dfltRpWarehNumLabel;
  private JdbTextField bankAcNumField;
  private JLabel bankAcNumLabel;
  private JdbTextField bankField;
  private JLabel bankLabel;
  private JdbTextField regFundField;
  private JLabel regFundLabel;
  private JdbTextField locTaxNumField;
  private JLabel locTaxNumLabel;
  private JdbTextField natTaxNumField;
  private JLabel natTaxNumLabel;
  private JPanel companyInfoPanel;
  private JTabbedPane infoTabs;
  private JdbComboBox pcrLvlComboBox;
  private JLabel pcrLvlLabel;
  private JdbComboBox dfltDelivMthdComboBox;
  private JLabel dfltDelivMthdLabel;
  private JdbTextField dfltFwdrNameField;
  private JLabel dfltFwdrNameLabel;
  private JdbButton dfltFwdrFindButton;
  private JdbTextField dfltFwdrNumField;
  private JLabel dfltFwdrNumLabel;
  private JdbComboBox ptnrStatusComboBox;
  private JLabel ptnrStatusLabel;
  private JdbTextField venderNameField;
  private JLabel venderNameLabel;
  private JdbTextField venderCodeField;
  private JLabel venderCodeLabel;
  private JLabel dfltPuWarehNumLabel;
  private JdbTextField dfltPuWarehNumField;
  private JPanel addressPanel;
  private JdbButton addressFindButton;
  private JLabel dfltTranWarehNumLabel;
  private JPanel dfltTranWarehPanel;
  private JdbTextField dfltTranWarehNumField;
  private JdbButton dfltTranWarehFindButton;
  private JLabel dfltTranWarehNameLabel;
  private JdbTextField dfltTranWarehNameField;
  private JLabel dfltRepWarehNumLabel;
  private JPanel dfltRepWarehPanel;
  private JdbTextField dfltRepWarehNumField;
  private JdbButton dfltRepWarehFindButton;
  private JLabel dfltRepWarehNameLabel;
  private JdbTextField dfltRepWarehNameField;
  private JLabel dfltRhdWarehNumLabel;
  private JPanel dfltRhdWarehPanel;
  private JdbTextField dfltRhdWarehNumField;
  private JdbButton dfltRhdWarehFindButton;
  private JLabel dfltRhdWarehNameLabel;
  private JdbTextField dfltRhdWarehNameField;
  /**
   * These code-table data sets are created empty in initComponents and are filled only in
   * prepared. The pick lists refer to them from the start, so the combo boxes have no entries
   * until prepared has run.
   */
  private StorageDataSet licTypeDataSet;
  private StorageDataSet psRoleDataSet;
  private StorageDataSet vdrStatusDataSet;
  private StorageDataSet sdPlcyDataSet;
  /**
   * Detail data set with ATTR_TYPE and ATTR_VAL columns. linkDetailDataSets registers it, its load
   * listener refills the property panel, and beforeSave rewrites its rows from the panel.
   */
  private StorageDataSet venderAttrDataSet;
  private JPanel venderAttrPanel;
  /**
   * Editors built from the attribute definitions. Its values reach the detail set only through
   * beforeSave, so the constructor listener is what marks the frame modified when they change.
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
   * Order matters here. The split pane is set up, initComponents creates every component, and only
   * then is attrListPanel configured and observed, because it is null until initComponents has
   * run. An exception from initComponents is only printed, so construction carries on with
   * whatever was built.
   */
  public VenderFrame() {
    setBounds(0, 0, 800, 600);
    // An empty panel becomes the lower half of the form split pane and is hidden, so the upper
    // form fills the whole area. initComponents also sets the divider size to zero and gives all
    // resize weight to the top.
    this.formPane.setBottomComponent(new JPanel());
    this.formPane.getBottomComponent().setVisible(false);
    this.formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Lays out two property editors per row. This has to come after initComponents, where the
    // panel is created.
    this.attrListPanel.propertiesPerRow = 2;
    this.pack();
    // Attribute edits happen in the property panel, not in a master column, so the data set never
    // reports them. This listener flags the frame as modified on every value change, so unsaved
    // attribute edits count like field edits.
    this.attrListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        VenderFrame.this.setModified(true);
      }
    });
  }

  @Override
  protected void linkDetailDataSets() {
    // Adds the attribute data set to detailDataSets, the list the base frame keeps for its detail
    // sets. VenderAttrDataSetLoadListener fills it and beforeSave writes to it.
    this.detailDataSets.add(this.venderAttrDataSet);
  }

  /**
   * Runs off the UI thread and returns the code tables in a fixed order; prepared() reads them by
   * index, so the array order must not change.
   */
  protected Object prepareData() throws Exception {
    // Tells the base frame which remote interface the records belong to. keyColumns pairs
    // VENDER_ID with OWNER_ID, the same order used for the template vender lookup below, and
    // VENDER_NUM is the single unique column.
    this.entityClass = com.jalratro.crosslink.purchase.document.intf.
        Vender.class;

    this.keyColumns = new String[] {"VENDER_ID", "OWNER_ID"};
    this.uniqueColumns = new String[] {"VENDER_NUM"};

    // Both holders are reused for every remote call in this method. outputData.value is reset to a
    // fresh TransientRecordSet before each call, so one result does not carry into the next.
    // errorCode receives the server message when a call returns false.
    VariantHolder<Object> outputData = new VariantHolder<Object>();
    VariantHolder<Object> errorCode = new VariantHolder<Object>();

    // Slot 8 stays null here and is filled from the SD_PLCY list below, and slot 9 holds the
    // attribute definitions. prepared reads slots 0 to 9 by number; for example, slot 4 feeds
    // unitStatusDataSet and slot 6 feeds vdrStatusDataSet. Inserting a code table anywhere in this
    // list shifts every later slot.
    RecordSet[] data = new RecordSet[] {
        SysCodeHelper.getRecordSet("DELIV_MTHD"),
        SysCodeHelper.getRecordSet("PCR_LVL"),
        SysCodeHelper.getRecordSet("PTNR_STATUS"),
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("UNIT_STATUS"),
        SysCodeHelper.getRecordSet("LIC_TYPE"),
        SysCodeHelper.getRecordSet("VDR_STATUS"),
        SysCodeHelper.getRecordSet("PS_ROLE"),
        null,
        VenderAttributeDefinitionHelper.getRecordSet()};

    outputData.value = new TransientRecordSet();

    // This is the one remote call here whose failure stops preparation. When list returns false,
    // the server text is thrown as a RemoteException. The domain, unit and vender lookups further
    // down just leave their results unset when they return false.
    SdPolicy sdPlcy = new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())
        .newStub(SdPolicy.class);
    if (!sdPlcy.list(null, outputData, (VariantHolder) errorCode)) {
      throw new RemoteException( (String) errorCode.value);
    }
    data[8] = (RecordSet) outputData.value;

    String templetVenderCode = SysParameterHelper.getValue(
        "TEMPLET_VENDER_CODE");
    // The template vender and the code and number rules are only loaded when a template code is
    // configured; otherwise both rules stay empty and code and number are not pattern-checked.
    if (templetVenderCode.length() > 0) {
      // The template vender is keyed by its unit ID plus an owner ID. The owner defaults to the
      // session's OWNER_ID and is replaced by the template domain's unit only when that domain can
      // be read.
      BigDecimal ctrlUnitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      String domainCode = SysParameterHelper.getValue(
          "TEMPLET_DOMAIN_ID");
      // With a template domain, the template is read under that domain's unit instead of the
      // current owner.
      if (domainCode.length() > 0) {
        // If the domain lookup returns false, ctrlUnitId keeps the session owner and no error is
        // raised.
        SysDomain sysDomain = new RMIProxy(Consumer.getDefaultConsumer().
            getSession()).newStub(SysDomain.class);
        outputData.value = new TransientRecordSet();
        if (sysDomain.get(domainCode, outputData, (VariantHolder) errorCode)) {
          ctrlUnitId = ( (RecordSet) outputData.value).getRecord(0).getField(
              "UNIT_ID").getNumber();
        }
      }

      outputData.value = new TransientRecordSet();
      SysUnit sysUnit = new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession())
          .newStub(SysUnit.class);
      // There are two lookups in sequence. The template code is resolved to a UNIT_ID, then the
      // vender is fetched with the key {unitId, ctrlUnitId}, which matches the keyColumns order
      // VENDER_ID, OWNER_ID. If either returns false, templetVenderRecord stays null and inserted
      // copies nothing into new rows.
      if (sysUnit.get(templetVenderCode, outputData, (VariantHolder) errorCode)) {
        BigDecimal unitId
            = ( (RecordSet) outputData.value).getRecord(0).getField("UNIT_ID").
            getNumber();

        Vender vder = new RMIProxy(Consumer.getDefaultConsumer().
                                            getSession())
            .newStub(Vender.class);
        outputData.value = new TransientRecordSet();
        if (vder.get(new Object[] {unitId, ctrlUnitId}, outputData,
                     (VariantHolder) errorCode)) {
          this.templetVenderRecord = ( (RecordSet) outputData.value).getRecord(
              0);
        }
      }

      // Stored as a raw regular expression. The vender code validator compiles it on each changed
      // value and requires the whole trimmed code to match.
      this.unitCodeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");

      // The numbering setting is a patterned table, and the entry for key VD is taken as the
      // regular expression for VENDER_NUM. The number validator tests this field for both null and
      // empty, so either one means that no numbering rule applies.
      PatternedCodeTable patternedCodeTable = new PatternedCodeTable(SysParameterHelper.getValue(
          "UNIT_NUMBER_MATCHING_RULE"));
      this.unitNumberRule = patternedCodeTable.get(new String[] {"VD"},
          null);
    }

    // Read whether or not a template code is configured. prepared later turns it into
    // restrictedFields according to the user's privileges.
    this.criticalFields = SysParameterHelper.getValue("VENDER_CRITICAL_FIELDS");

    // The deliverable types are looked up with the key "*". They restrict the DFLT_RP and DFLT_SL
    // warehouse validators and pickers.
    PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"));
    this.deliverableWarehouseTypes = patternedCodeTable.get(new String[] {
        "*"}, null);
    // Configured type lists use "|" as the separator, but the unit lookups expect ";", for example
    // "WH|DW" becomes "WH;DW"; an empty setting falls back to "WH".
    if (this.deliverableWarehouseTypes != null &&
        this.deliverableWarehouseTypes.length() > 0) {
      this.deliverableWarehouseTypes = this.deliverableWarehouseTypes.replaceAll(
          "\\|", ";");
    }
    else {
      this.deliverableWarehouseTypes = "WH";
    }

    // Same conversion as for the deliverable types, and an empty result also falls back to "WH".
    // The result restricts the DFLT_PU and DFLT_RS warehouse validators and pickers, for example
    // "WH;DW" after the separator swap.
    patternedCodeTable = new PatternedCodeTable(SysParameterHelper.getValue(
        "RECEIVABLE_WAREHOUSE_TYPES"));
    this.receivableWarehouseTypes = patternedCodeTable.get(new String[] {
        "*"}, null);
    if (this.receivableWarehouseTypes != null &&
        this.receivableWarehouseTypes.length() > 0) {
      this.receivableWarehouseTypes = this.receivableWarehouseTypes.replaceAll(
          "\\|", ";");
    }
    else {
      this.receivableWarehouseTypes = "WH";
    }

    // The entry for key VENDER decides whether the five address columns may be changed only
    // through the address dialog. BoolStr turns the stored text into the flag that prepared reads.
    patternedCodeTable = new PatternedCodeTable(SysParameterHelper.getValue(
        "ADDRESS_MANUAL_EDITING_DISABLED"));
    String defaultValue = patternedCodeTable.get(new String[] {
        "VENDER"}, null);
    this.addressEditingDisabled = BoolStr.getBoolean(defaultValue);

    // The array is the only value handed to prepared. The key columns, rules, template record and
    // type lists travel in fields set above.
    return data;
  }

  /**
   * Applies what prepareData fetched: pick-list data sets, the property panel and its snapshot,
   * extra label colours, restricted fields and the address lock. Slot numbers here must match the
   * order of the array built in prepareData exactly.
   */
  protected void prepared(Object preparedData) {
    RecordSet[] data = (RecordSet[]) preparedData;

    DataSetHelper.loadFromRecordSet(this.delivMthdDataSet, data[0]);
    DataSetHelper.loadFromRecordSet(this.pcrLvlDataSet, data[1]);
    DataSetHelper.loadFromRecordSet(this.ptnrStatusDataSet, data[2]);
    DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet, data[3]);
    DataSetHelper.loadFromRecordSet(this.unitStatusDataSet, data[4]);
    DataSetHelper.loadFromRecordSet(this.licTypeDataSet, data[5]);
    DataSetHelper.loadFromRecordSet(this.vdrStatusDataSet, data[6]);
    DataSetHelper.loadFromRecordSet(this.psRoleDataSet, data[7]);
    DataSetHelper.loadFromRecordSet(this.sdPlcyDataSet, data[8]);

    // Reads slot 9 through a second cast of the same array that data already refers to.
    RecordSet venderAttrDefnRecords = ( (RecordSet[]) preparedData)[9];
    // With no attribute definitions the property tab is removed instead of showing an empty panel.
    if (venderAttrDefnRecords.recordCount() == 0) {
      int tabIndex = this.infoTabs.indexOfComponent(this.venderAttrPanel);
      if (tabIndex >= 0) {
        this.infoTabs.removeTabAt(tabIndex);
      }
    }
    else {
      try {
        // build creates the editors from the definition records. Only after this do the panel's
        // children exist for the loop below.
        this.attrListPanel.build(venderAttrDefnRecords);
      }
      catch (Exception ex) {}
      // Snapshots the attribute data set into attrRecords. afterCancel reloads the panel from this
      // record set, and beforeSave reuses it.
      DataSetHelper.saveToRecordSet(this.venderAttrDataSet, this.attrRecords,
                                    true, null);
    }
    // The attribute editors are added to awareComponents so showStatus enables and disables them
    // with the rest of the form.
    for (int i = 0; i < this.attrListPanel.getComponentCount(); i++) {
      // Runs even when the property tab was removed. In that case the panel was never built, has
      // no children, and nothing is added.
      if (this.attrListPanel.getComponent(i) instanceof DataSetAware) {
        this.awareComponents.add( (DataSetAware) this.attrListPanel.
                                 getComponent(i));
      }
    }

    // A semicolon-separated list of master column names. For example, "TEL_NUM;LM_ID" colours
    // telLabel and lmCodeLabel here, and validateMaster then requires both columns to be filled.
    this.mandatoryFields = SysParameterHelper.getValue("VENDER_MANDATORY_FIELDS");
    // Labels of fields listed in VENDER_MANDATORY_FIELDS are coloured like the built-in required
    // fields; unknown names and empty entries from ";;" are ignored.
    if (this.mandatoryFields != null && this.mandatoryFields.length() > 0) {
      // Maps each master column to the label to colour. ID columns point at the label of the field
      // the user types into, so LM_ID marks the LM code label and CTRL_UNIT_ID the control unit
      // code label. A configured column missing from this table is still enforced by
      // validateMaster; only its label keeps the default colour.
      Object[][] columnMatrix = new Object[][] {
          {
          "PSA_CTLR", this.psaCtlrLabel},
          {
          "MAJOR_PROD", this.majorProdLabel},
          {
          "CPD_PU_WAREH_ID", this.cpdPuWarehNumLabel},
          {
          "CPD_RP_WAREH_ID", this.cpdRpWarehNumLabel},
          {
          "CMSD_WAREH_ID", this.cmsdWarehNumLabel},
          {
          "VDR_STATUS", this.vdrStatusLabel},
          {
          "PCR_LVL", this.pcrLvlLabel},
          {
          "DFLT_FWDR_ID", this.dfltFwdrNumLabel},
          {
          "DFLT_DELIV_MTHD", this.dfltDelivMthdLabel},
          {
          "PTNR_STATUS", this.ptnrStatusLabel},
          {
          "NAT_TAX_NUM", this.natTaxNumLabel},
          {
          "REG_FUND", this.regFundLabel},
          {
          "BANK", this.bankLabel},
          {
          "LOC_TAX_NUM", this.locTaxNumLabel},
          {
          "DFLT_RP_WAREH_ID", this.dfltRpWarehNumLabel},
          {
          "DFLT_PU_WAREH_ID", this.dfltPuWarehNumLabel},
          {
          "DFLT_SL_WAREH_ID", this.dfltSlWarehNumLabel},
          {
          "DFLT_RS_WAREH_ID", this.dfltRsWarehNumLabel},
          {
          "DFLT_INF_WAREH_ID", this.dfltInfWarehNumLabel},
          {"SD_PLCY_ID", this.sdPlcyLabel},
          {"BANK_AC_NUM", this.bankAcNumLabel},
          {"LIC_TYPE", this.licTypeLabel},
          {"TEL_NUM", this.telLabel},
          {"FAX_NUM", this.faxLabel},
          {"EMAIL_ADDR", this.emailLabel},
          {"WEBSITE", this.websiteLabel},
          {"POSTCODE", this.postcodeLabel},
          {"PROVINCE", this.provinceLabel},
          {"CITY", this.cityLabel},
          {"DISTRICT", this.districtLabel},
          {"ADDRESS", this.addressLabel},
          {"LM_ID", this.lmCodeLabel},
          {"CTRL_UNIT_ID", this.ctrlUnitCodeLabel},
          {"RECRUITABLE", this.recruitableLabel},
          {"SHARED", this.sharedLabel},
          {"INPUT_CODE", this.inputCodeLabel},
          {"SEQ_NUM", this.seqNumLabel},
          {"UNIT_STATUS", this.unitStatusLabel},
          {"LIC_NUM", this.licNumLabel}
      };

      HashMap<String, JLabel> columnLabelMap = new HashMap<String, JLabel> ();
      for (int i = 0; i < columnMatrix.length; i++) {
        columnLabelMap.put(columnMatrix[i][0].toString(),
                           (JLabel) columnMatrix[i][1]);
      }

      for (String fkName : this.mandatoryFields.split(";")) {
        if (fkName.length() == 0) {
          continue;
        }
        // activeCaption is the colour initComponents already gives the built-in required labels
        // such as VENDER_CODE and PTNR_STATUS, so configured fields look the same as built-in
        // ones.
        if (columnLabelMap.containsKey(fkName)) {
          ( (Component) columnLabelMap.get(fkName)).setForeground(
              SystemColor.activeCaption);
        }
      }
    }
    // Each entry has the form "FIELD1+FIELD2=PRIVILEGE"; when the user lacks the privilege, those
    // fields are marked restricted and are disabled in showRowStatus.
    if (this.criticalFields != null && this.criticalFields.length() > 0) {
      // Example: "BANK+BANK_AC_NUM=P1;LIC_TYPE=P2" gives two entries. If the user fails the check
      // for P1, BANK and BANK_AC_NUM go into restrictedFields; if P2 passes, LIC_TYPE stays
      // editable. Each privilege is checked against Global.GLOBAL_ID with one shared error holder.
      String[] datas = this.criticalFields.split(";");
      VariantHolder vadGlobal = new VariantHolder();
      for (String str : datas) {
        String[] pair = str.split("=");
        String[] fields = pair[0].split("\\+");
        if (!SysUserPaHelper.validate(null, pair[1], Global.GLOBAL_ID, vadGlobal)) {
          for (String fieldName : fields) {
            // Only the key matters: showRowStatus iterates restrictedFields.keySet and does not
            // read the stored false.
            this.restrictedFields.put(fieldName, false);
          }
        }
      }
    }

    // Marks the address parts as not editable, so updateComponentsEnabled leaves them alone and
    // only the address dialog changes them.
    if (this.addressEditingDisabled) {
      for (DataSetAware comp : new DataSetAware[] {this.postcodeField,
           this.provinceField, this.cityField,
           this.districtField, this.addressField}) {
        this.masterComponents.put(comp, false);
      }
    }

  }

  /**
   * Each flag comes from one privilege check against Global.UNKNOWN_ID, and a failed check leaves
   * that flag false. The four calls share one errorCode holder, so it keeps only the last message.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder errorCode = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "VENDER_VIEW",
                                            Global.UNKNOWN_ID,
                                            errorCode);
    this.canInsert = SysUserPaHelper.validate(null, "VENDER_ADD",
                                              Global.UNKNOWN_ID, errorCode);
    this.canModify = SysUserPaHelper.validate(null, "VENDER_MODIFY",
                                              Global.UNKNOWN_ID, errorCode);
    this.canDelete = SysUserPaHelper.validate(null, "VENDER_DELETE",
                                              Global.UNKNOWN_ID, errorCode);
  }

  /**
   * Called from showRowStatus. A master component is toggled only when masterComponents maps it to
   * true. Example: with CTRL_UNIT_ID 7 and OWNER_ID 3, ownUnit is false and every toggled
   * component is disabled except the vender-only fields skipped below.
   */
  private void updateComponentsEnabled() {
    // A vender with no control unit, or one whose control unit is the current owner, can be edited
    // here; venders controlled by another unit are read-only apart from the fields skipped below.
    boolean ownUnit
        = this.masterDataSet.isNull("CTRL_UNIT_ID") ||
        this.masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(
        Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

    // Iterates the base frame's component map. The skip list is checked by identity, so a new
    // vender-only field has to be added here by reference to stay editable.
    for (Object dataAwareObject : this.masterComponents.keySet()) {
      // These vender-only fields stay editable even for venders controlled by another unit.
      if (dataAwareObject == this.psaCtlrComboBox ||
          dataAwareObject == this.majorProdField ||
          dataAwareObject == this.cpdPuWarehNumField ||
          dataAwareObject == this.cpdPuWarehFindButton ||
          dataAwareObject == this.cpdRpWarehNumField ||
          dataAwareObject == this.cpdRpWarehFindButton ||
          dataAwareObject == this.cmsdWarehNumField ||
          dataAwareObject == this.cmsdWarehFindButton ||
          dataAwareObject == this.vdrStatusComboBox ||
          dataAwareObject == this.venderNumField) {
        continue;
      }
      if ( this.masterComponents.get(dataAwareObject)) {
        DataSetHelper.enableDataAwareComponent( (DataSetAware) dataAwareObject,
                                               ownUnit);
      }
    }

    // On a new row the code and its picker are always enabled, since choosing the code decides
    // whether an existing unit is extended.
    if (this.masterDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent( (DataSetAware) this.venderCodeField,
                                             true);
      DataSetHelper.enableDataAwareComponent( (DataSetAware) this.venderCodeFindButton,
                                             true);
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // On an empty set both footer labels are hidden here. showRowStatus sets them whenever there
    // is a current row.
    if (this.masterDataSet.isEmpty()) {
      this.extendObjectLabel.setVisible(false);
      this.newObjectLabel.setVisible(false);
    }

    // Both conditions are needed: a set that is empty but inserting its first row falls through to
    // canModifyRow, so the editors of a new first row can still be enabled.
    if (this.masterDataSet.isEmpty() &&
        !this.masterDataSet.isEditingNewRow()) {
      for (DataSetAware comp : this.awareComponents) {
        DataSetHelper.enableDataAwareComponent(comp, false);
      }
      return;
    }

    boolean canUpdate = this.canModifyRow();
    for (DataSetAware comp : this.awareComponents) {
      DataSetHelper.enableDataAwareComponent(comp, canUpdate);
    }
  }

  /**
   * Runs three passes in a fixed order: enable fields for the row's control unit, set the footer
   * labels, then disable restricted fields. Restrictions run last so they override what
   * updateComponentsEnabled just enabled. The first condition reads as (not empty and updatable)
   * or inserting, because && binds before ||.
   */
  @Override
  protected void showRowStatus() {
    // Status bit 4 marks a row being inserted.
    if (!this.masterDataSet.isEmpty() && this.masterDataSet.isEnableUpdate() ||
        (this.masterDataSet.getStatus() & 4) != 0) {
      this.updateComponentsEnabled();
    }

    // On an inserted row a filled VENDER_ID means an existing partner or unit is being extended;
    // otherwise a new object is created.
    if ( (this.masterDataSet.getStatus() & 4) != 0) {
      this.extendObjectLabel.setVisible(!this.masterDataSet.isNull("VENDER_ID"));
      this.newObjectLabel.setVisible(!this.extendObjectLabel.isVisible());
    }
    else {
      this.extendObjectLabel.setVisible(false);
      this.newObjectLabel.setVisible(false);
    }

    // For each restricted name, every master component is scanned. The comparison ignores case, so
    // "bank" in the setting still disables the component bound to BANK.
    if (this.restrictedFields.size() > 0) {
      for (String fieldName : this.restrictedFields.keySet()) {
        // When a description column is a lookup on the restricted field, the component is bound to
        // the _DESC column, so that one is disabled instead.
        if (this.masterDataSet.hasColumn(fieldName + "_DESC") != null) {
          if (this.masterDataSet.getColumn(fieldName + "_DESC").getCalcType() ==
              3) {
            // Example: a restricted LIC_TYPE becomes LIC_TYPE_DESC, because initComponents sets
            // calc type 3 on that column alone, so licTypeComboBox is the component disabled.
            fieldName = fieldName.concat("_DESC");
          }
        }
        for (Object component : this.masterComponents.keySet()) {
          if (component instanceof ColumnAware) {
            if ( ( (ColumnAware) component).getColumnName() != null &&
                ( (ColumnAware) component).getColumnName().equalsIgnoreCase(
                fieldName)) {
              DataSetHelper.enableDataAwareComponent( (DataSetAware) component,
                  false);
            }
          }
        }
      }
    }

  }

  /**
   * Checks the built-in required columns in a fixed order and throws ColumnRequiredException for
   * the first empty one, naming the column and the component to focus. The configured mandatory
   * columns are checked afterwards. The nine built-in columns are exactly those whose labels
   * initComponents colours with activeCaption.
   */
  protected void validateMaster(ReadWriteRow row,
                                ReadRow existingRow) throws Exception {
    // The built-in checks fail only when getString gives an empty string. The configured checks
    // below also fail on null and on strings that are blank after trimming.
    if (row.getString("PSA_CTLR").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PSA_CTLR"),
                                        this.psaCtlrComboBox);
    }
    if (row.getString("VDR_STATUS").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("VDR_STATUS"),
                                        this.vdrStatusComboBox);
    }
    if (row.getString("VENDER_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("VENDER_NAME"),
                                        this.venderNameField);
    }
    if (row.getString("VENDER_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("VENDER_CODE"),
                                        this.venderCodeField);
    }
    if (row.getString("PTNR_STATUS").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PTNR_STATUS"),
                                        this.ptnrStatusComboBox);
    }
    if (row.getString("RECRUITABLE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RECRUITABLE"),
                                        this.recruitableComboBox);
    }
    if (row.getString("SHARED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHARED"),
                                        this.sharedComboBox);
    }
    if (row.getString("UNIT_STATUS").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("UNIT_STATUS"),
                                        this.unitStatusComboBox);
    }
    if (row.getString("VENDER_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("VENDER_NUM"),
                                        this.venderNumField);
    }
    // Extra mandatory fields only apply to columns present in the master set; a null value or a
    // blank string fails, and the tab containing the first matching editor is selected before the
    // error is raised.
    if (this.mandatoryFields != null && this.mandatoryFields.length() > 0) {
      for (String fkName : this.mandatoryFields.split(";")) {
        if (fkName.length() == 0) {
          continue;
        }
        if (this.masterDataSet.hasColumn(fkName) == null) {
          continue;
        }
        // Example: SEQ_NUM null fails, a STRING value of two spaces fails after trim, and a
        // numeric 0 passes, because only STRING columns get the blank test.
        if (this.masterDataSet.isNull(fkName) ||
            this.masterDataSet.getColumn(fkName).getDataType() ==
            Variant.STRING &&
            this.masterDataSet.getString(fkName).trim().equals("")) {
          Component comp = null;
          // Looks for a master component bound to exactly this column name, compared with case. A
          // column typed through another column, such as LM_ID entered as LM_CODE, finds no
          // component, so no tab is switched and the exception carries a null component.
          for (Object component : this.masterComponents.keySet()) {
            if (component instanceof ColumnAware) {
              if ( ( (ColumnAware) component).getColumnName() != null &&
                  ( (ColumnAware) component).getColumnName().equals(
                  fkName) &&
                  component instanceof Component) {
                comp = (Component) component;
                break;
              }
            }
          }
          if (comp != null) {
            for (Component c : this.infoTabs.getComponents()) {
              if (c instanceof Container) {
                if ( ( (Container) c).isAncestorOf(comp)) {
                  this.infoTabs.setSelectedComponent(c);
                  break;
                }
              }
            }
          }
          throw new ColumnRequiredException(row.getColumn(fkName), comp);
        }
      }
    }
  }

  /**
   * When attributes were edited, existing rows are updated or deleted to match the panel, and
   * remaining panel entries with a value are inserted; empty values are never stored.
   */
  protected boolean beforeSave() {
    // Example: stored rows COLOR=red and SIZE=L, with panel values COLOR=blue, SIZE empty and
    // WEIGHT=5. The backward loop sets COLOR to blue, deletes SIZE, and removes both entries from
    // attrRecords. The insert loop then adds one row, WEIGHT=5.
    try {
      if (this.attrListPanel.isModified()) {
        // attrRecords is reused as scratch space here. It is emptied and refilled with the panel's
        // current entries, so the snapshot taken at load time is replaced.
        this.attrRecords.clear();
        this.attrListPanel.store(this.attrRecords);
        // Iterates backwards because deleteRow shifts later rows down.
        for (int i = this.venderAttrDataSet.rowCount() - 1; i >= 0; i--) {
          this.venderAttrDataSet.goToRow(i);
          // locate returns the index of the panel entry with the same ATTR_TYPE, or a negative
          // value when the panel holds no such type.
          int idx = this.attrRecords.locate(0, "ATTR_TYPE",
                                            this.venderAttrDataSet.getString(
              "ATTR_TYPE"), 0);
          if (idx >= 0) {
            String val = this.attrRecords.getRecord(idx).getField("ATTR_VAL").
                getString();
            if (val.length() > 0) {
              // Only a changed value is written, so an unchanged row is left as it was loaded.
              if (! this.venderAttrDataSet.getString("ATTR_VAL").equals(val)) {
                this.venderAttrDataSet.setString("ATTR_VAL", val);
              }
            }
            else {
              this.venderAttrDataSet.deleteRow();
            }
            // Removing a matched entry leaves only attributes that still need a new row for the
            // insert loop.
            this.attrRecords.delete(idx);
          }
          else {
            // A stored type that the panel no longer lists is removed from the detail set.
            this.venderAttrDataSet.deleteRow();
          }
        }

        // Only entries that matched no stored row remain at this point. Each one with a value
        // becomes a new row holding its type and value.
        for (int i = 0; i < this.attrRecords.recordCount(); i++) {
          String val = this.attrRecords.getRecord(i).getField("ATTR_VAL").
              getString();
          if (val.length() > 0) {
            this.venderAttrDataSet.insertRow(false);
            this.venderAttrDataSet.setString("ATTR_TYPE",
                                             this.attrRecords.getRecord(i).
                                             getField("ATTR_TYPE").getString());
            this.venderAttrDataSet.setString("ATTR_VAL", val);
            // post commits the inserted row before the next insertRow, so each entry becomes a
            // separate row.
            this.venderAttrDataSet.post();
          }
        }

      }
      else {
        // Unchanged attributes are still verified so a save is blocked by invalid existing values.
        this.attrListPanel.verify();
      }
    }
    catch (Exception e) {
      // Errors are rethrown unchecked after selecting the property tab so the user sees the field
      // at fault.
      this.infoTabs.setSelectedComponent(this.venderAttrPanel);
      throw new RuntimeException(e.getMessage());
    }

    // Returns true whenever no exception occurred. Failures leave through the RuntimeException
    // rather than a false result.
    return true;
  }

  @Override
  protected void afterCancel() {
    try {
      // Reloads the panel from the last saved attribute records, dropping unsaved edits.
      if (this.attrListPanel.isModified()) {
        this.attrListPanel.load(this.attrRecords);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Raw VENDER_MANDATORY_FIELDS setting, read in prepared and split again on every validateMaster
   * call.
   */
  private String mandatoryFields;
  /**
   * Raw VENDER_CRITICAL_FIELDS setting, set by prepareData and parsed once in prepared.
   */
  private String criticalFields;
  /**
   * Column names the user may not edit. prepared fills it once, and showRowStatus applies it every
   * time it runs.
   */
  HashMap<String, Boolean> restrictedFields = new HashMap<String, Boolean> ();

  /**
   * Defines every master column first, then builds the header, the eight tabs and the footer.
   * Columns are placed on masterDataSet before any component is bound to them by name.
   */
  private void initComponents() throws Exception {
    StorageDataSet set = this.masterDataSet;

    // The code-table data sets start empty and are loaded in prepared. The pick lists defined
    // below already refer to them.
    this.sdPlcyDataSet = new StorageDataSet();
    this.psRoleDataSet = new StorageDataSet();
    this.pcrLvlDataSet = new StorageDataSet();
    this.delivMthdDataSet = new StorageDataSet();
    this.ptnrStatusDataSet = new StorageDataSet();
    this.vdrStatusDataSet = new StorageDataSet();
    this.unitStatusDataSet = new StorageDataSet();
    this.booleanCodeDataSet = new StorageDataSet();
    this.licTypeDataSet = new StorageDataSet();
    // Most looked-up values use three columns: an ID column for the stored key, a number or code
    // column the user types, whose validator fills the ID, and a name column for display. The
    // model strings such as VENDER.VENDER_CODE are the same strings later passed to
    // DataModel.getLabel for the label texts.
    Column vender_OWNER_IDcolumn = new Column();
    vender_OWNER_IDcolumn.setVisible(0);
    vender_OWNER_IDcolumn.setModel("VENDER.OWNER_ID");
    Column vender_VENDER_IDcolumn = new Column();
    vender_VENDER_IDcolumn.setVisible(0);
    vender_VENDER_IDcolumn.setModel("VENDER.VENDER_ID");
    Column vender_VENDER_CODEcolumn = new Column();
    vender_VENDER_CODEcolumn.setModel("VENDER.VENDER_CODE");
    // The vender code column gets both a picker and a validator. The picker returns only a unit
    // code and leaves all resolving and copying to the validator.
    vender_VENDER_CODEcolumn.addColumnCustomEditListener(new
        MasterDataSetVdrCodeColumnCustomEditListener());
    vender_VENDER_CODEcolumn.addColumnChangeListener(new
        MasterDataSetVdrCodeColumnChangeListener());
    // The number column has a validator but no picker. Its validator only checks the numbering
    // rule and trims; it does not look anything up.
    Column vender_VENDER_NUMcolumn = new Column();
    vender_VENDER_NUMcolumn.addColumnChangeListener(new
        MasterDataSetVdrNumColumnChangeListener());
    vender_VENDER_NUMcolumn.setModel("VENDER.VENDER_NUM");
    Column vender_VENDER_NAMEcolumn = new Column();
    vender_VENDER_NAMEcolumn.setModel("VENDER.VENDER_NAME");
    Column vender_PSA_CTLRcolumn = new Column();
    vender_PSA_CTLRcolumn.setModel("VENDER.PSA_CTLR");
    vender_PSA_CTLRcolumn.setVisible(0);
    Column sysCodeDesc_PSA_CTLR_DESCcolumn = new Column();
    sysCodeDesc_PSA_CTLR_DESCcolumn.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
    // Choosing a description in PSA_CTLR_DESC copies the matching CODE from psRoleDataSet into
    // PSA_CTLR. The combo box binds to the description column, while validateMaster checks the
    // code column. The same pattern serves VDR_STATUS, PCR_LVL, DFLT_DELIV_MTHD, PTNR_STATUS,
    // LIC_TYPE, RECRUITABLE, SHARED and UNIT_STATUS.
    sysCodeDesc_PSA_CTLR_DESCcolumn.setPickList(new PickListDescriptor(this.
        psRoleDataSet,
        new String[] {
        "CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PSA_CTLR"},
                                                                       "DESCRIPTION", true));
    Column vender_MAJOR_PRODcolumn = new Column();
    vender_MAJOR_PRODcolumn.setModel("VENDER.MAJOR_PROD");
    Column vender_CPD_PU_WAREH_IDcolumn = new Column();
    vender_CPD_PU_WAREH_IDcolumn.setModel("VENDER.CPD_PU_WAREH_ID");
    vender_CPD_PU_WAREH_IDcolumn.setVisible(0);
    // The number column drives its ID and name columns through
    // MasterDataSetCpdPuWarehNumColumnChangeListener, and the custom edit listener opens the
    // matching picker. The same pair of listeners is attached to every warehouse and forwarder
    // number column below.
    Column cpdPuWareh_CPD_PU_WAREH_NUMcolumn = new Column();
    cpdPuWareh_CPD_PU_WAREH_NUMcolumn.setModel(
        "CPD_PU_WAREH.CPD_PU_WAREH_NUM");
    cpdPuWareh_CPD_PU_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetCpdPuWarehNumColumnChangeListener());
    cpdPuWareh_CPD_PU_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetCpdPuWarehNumColumnCustomEditListener());
    Column cpdPuWareh_CPD_PU_WAREH_NAMEcolumn = new Column();
    cpdPuWareh_CPD_PU_WAREH_NAMEcolumn.setModel(
        "CPD_PU_WAREH.CPD_PU_WAREH_NAME");
    Column vender_CPD_RP_WAREH_IDcolumn = new Column();
    vender_CPD_RP_WAREH_IDcolumn.setModel("VENDER.CPD_RP_WAREH_ID");
    vender_CPD_RP_WAREH_IDcolumn.setVisible(0);
    Column cpdRpWareh_CPD_RP_WAREH_NUMcolumn = new Column();
    cpdRpWareh_CPD_RP_WAREH_NUMcolumn.setModel(
        "CPD_RP_WAREH.CPD_RP_WAREH_NUM");
    cpdRpWareh_CPD_RP_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetCpdRpWarehNumColumnChangeListener());
    cpdRpWareh_CPD_RP_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetCpdRpWarehNumColumnCustomEditListener());
    Column cpdRpWareh_CPD_RP_WAREH_NAMEcolumn = new Column();
    cpdRpWareh_CPD_RP_WAREH_NAMEcolumn.setModel(
        "CPD_RP_WAREH.CPD_RP_WAREH_NAME");
    Column vender_CMSD_WAREH_IDcolumn = new Column();
    vender_CMSD_WAREH_IDcolumn.setModel("VENDER.CMSD_WAREH_ID");
    vender_CMSD_WAREH_IDcolumn.setVisible(0);
    Column cmsdWareh_CMSD_WAREH_NUMcolumn = new Column();
    cmsdWareh_CMSD_WAREH_NUMcolumn.setModel("CMSD_WAREH.CMSD_WAREH_NUM");
    cmsdWareh_CMSD_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetCmsdWarehNumColumnChangeListener());
    cmsdWareh_CMSD_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetCmsdWarehNumColumnCustomEditListener());
    Column cmsdWareh_CMSD_WAREH_NAMEcolumn = new Column();
    cmsdWareh_CMSD_WAREH_NAMEcolumn.setModel("CMSD_WAREH.CMSD_WAREH_NAME");
    Column vender_VDR_STATUScolumn = new Column();
    vender_VDR_STATUScolumn.setModel("VENDER.VDR_STATUS");
    vender_VDR_STATUScolumn.setVisible(0);
    Column sysCodeDesc_VDR_STATUS_DESCcolumn = new Column();
    sysCodeDesc_VDR_STATUS_DESCcolumn.setModel(
        "SYS_CODE_DESC.VDR_STATUS_DESC");
    sysCodeDesc_VDR_STATUS_DESCcolumn.setPickList(new PickListDescriptor(this.
        vdrStatusDataSet,
        new String[] {"CODE"},
        new String[] { "DESCRIPTION"},
        new String[] {
        "VDR_STATUS"}, "DESCRIPTION", true));
    // Partner-level columns are modelled on PARTNER, company-level ones on COMPANY and unit-level
    // ones on SYS_UNIT, yet all of them live in the single master row.
    Column partner_PCR_LVLcolumn = new Column();
    partner_PCR_LVLcolumn.setVisible(0);
    partner_PCR_LVLcolumn.setModel("PARTNER.PCR_LVL");
    Column sysCodeDesc_PCR_LVL_DESCcolumn = new Column();
    sysCodeDesc_PCR_LVL_DESCcolumn.setModel("SYS_CODE_DESC.PCR_LVL_DESC");
    sysCodeDesc_PCR_LVL_DESCcolumn.setPickList(new PickListDescriptor(this.
        pcrLvlDataSet,
        new String[] {"CODE"},
        new String[] { "DESCRIPTION"},
        new String[] {
        "PCR_LVL"}, "DESCRIPTION", true));
    Column partner_DFLT_FWDR_IDcolumn = new Column();
    partner_DFLT_FWDR_IDcolumn.setModel("PARTNER.DFLT_FWDR_ID");
    partner_DFLT_FWDR_IDcolumn.setVisible(0);
    Column dfltFwdr_DFLT_FWDR_NUMcolumn = new Column();
    dfltFwdr_DFLT_FWDR_NUMcolumn.setCustomEditable(true);
    dfltFwdr_DFLT_FWDR_NUMcolumn.setModel("DFLT_FWDR.DFLT_FWDR_NUM");
    dfltFwdr_DFLT_FWDR_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltFwdrNumColumnCustomEditListener());
    dfltFwdr_DFLT_FWDR_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltFwdrNumColumnChangeListener());
    Column dfltFwdr_DFLT_FWDR_NAMEcolumn = new Column();
    dfltFwdr_DFLT_FWDR_NAMEcolumn.setModel("DFLT_FWDR.DFLT_FWDR_NAME");
    Column partner_DFLT_DELIV_MTHDcolumn = new Column();
    partner_DFLT_DELIV_MTHDcolumn.setVisible(0);
    partner_DFLT_DELIV_MTHDcolumn.setModel("PARTNER.DFLT_DELIV_MTHD");
    Column sysCodeDesc_DFLT_DELIV_MTHD_DESCcolumn = new Column();
    sysCodeDesc_DFLT_DELIV_MTHD_DESCcolumn.setModel(
        "SYS_CODE_DESC.DFLT_DELIV_MTHD_DESC");
    sysCodeDesc_DFLT_DELIV_MTHD_DESCcolumn.setPickList(new PickListDescriptor(this.
        delivMthdDataSet, new String[] {"CODE"}
        , new String[] {"DESCRIPTION"}, new String[] {"DFLT_DELIV_MTHD"},
        "DESCRIPTION", true));
    Column vender_PTNR_STATUScolumn = new Column();
    vender_PTNR_STATUScolumn.setVisible(0);
    vender_PTNR_STATUScolumn.setModel("PARTNER.PTNR_STATUS");
    Column sysCodeDesc_PTNR_STATUS_DESCcolumn = new Column();
    sysCodeDesc_PTNR_STATUS_DESCcolumn.setPickList(new PickListDescriptor(this.
        ptnrStatusDataSet,
        new String[] {"CODE"},
        new String[] { "DESCRIPTION"},
        new String[] {
        "PTNR_STATUS"}, "DESCRIPTION", true));
    sysCodeDesc_PTNR_STATUS_DESCcolumn.setModel(
        "SYS_CODE_DESC.PTNR_STATUS_DESC");
    Column vender_NAT_TAX_NUMcolumn = new Column();
    vender_NAT_TAX_NUMcolumn.setModel("COMPANY.NAT_TAX_NUM");
    Column vender_LOC_TAX_NUMcolumn = new Column();
    vender_LOC_TAX_NUMcolumn.setModel("COMPANY.LOC_TAX_NUM");
    Column vender_REG_FUNDcolumn = new Column();
    vender_REG_FUNDcolumn.setModel("COMPANY.REG_FUND");
    Column vender_BANKcolumn = new Column();
    vender_BANKcolumn.setModel("COMPANY.BANK");
    Column vender_BANK_AC_NUMcolumn = new Column();
    vender_BANK_AC_NUMcolumn.setModel("COMPANY.BANK_AC_NUM");
    Column vender_SD_PLCY_IDcolumn = new Column();
    vender_SD_PLCY_IDcolumn.setModel("COMPANY.SD_PLCY_ID");
    vender_SD_PLCY_IDcolumn.setVisible(0);
    Column sdPlcy_SD_PLCY_NAMEcolumn = new Column();
    // Unlike the code-table pick lists, this one is keyed by SD_PLCY_ID from the list fetched in
    // prepareData and shows SD_PLCY_NAME. Picking a name writes the ID into SD_PLCY_ID.
    sdPlcy_SD_PLCY_NAMEcolumn.setPickList(new PickListDescriptor(this.
        sdPlcyDataSet,
        new String[] {"SD_PLCY_ID"},
        new String[] { "SD_PLCY_NAME"},
        new String[] {
        "SD_PLCY_ID"}, "SD_PLCY_NAME", true));
    sdPlcy_SD_PLCY_NAMEcolumn.setModel("SD_PLCY.SD_PLCY_NAME");
    Column vender_FSCL_UNIT_IDcolumn = new Column();
    vender_FSCL_UNIT_IDcolumn.setVisible(0);
    vender_FSCL_UNIT_IDcolumn.setModel("COMPANY.FSCL_UNIT_ID");
    Column vender_DFLT_PU_WAREH_IDcolumn = new Column();
    vender_DFLT_PU_WAREH_IDcolumn.setModel("COMPANY.DFLT_PU_WAREH_ID");
    vender_DFLT_PU_WAREH_IDcolumn.setVisible(0);
    Column dfltPuWareh_DFLT_PU_WAREH_NUMcolumn = new Column();
    dfltPuWareh_DFLT_PU_WAREH_NUMcolumn.setModel(
        "DFLT_PU_WAREH.DFLT_PU_WAREH_NUM");
    dfltPuWareh_DFLT_PU_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltPuWarehNumColumnChangeListener());
    dfltPuWareh_DFLT_PU_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltPuWarehNumColumnCustomEditListener());
    Column dfltPuWareh_DFLT_PU_WAREH_NAMEcolumn = new Column();
    dfltPuWareh_DFLT_PU_WAREH_NAMEcolumn.setModel(
        "DFLT_PU_WAREH.DFLT_PU_WAREH_NAME");
    Column vender_DFLT_RP_WAREH_IDcolumn = new Column();
    vender_DFLT_RP_WAREH_IDcolumn.setModel("COMPANY.DFLT_RP_WAREH_ID");
    vender_DFLT_RP_WAREH_IDcolumn.setVisible(0);
    Column dfltRpWareh_DFLT_RP_WAREH_NUMcolumn = new Column();
    dfltRpWareh_DFLT_RP_WAREH_NUMcolumn.setModel(
        "DFLT_RP_WAREH.DFLT_RP_WAREH_NUM");
    dfltRpWareh_DFLT_RP_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltRpWarehNumColumnChangeListener());
    dfltRpWareh_DFLT_RP_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltRpWarehNumColumnCustomEditListener());
    Column dfltRpWareh_DFLT_RP_WAREH_NAMEcolumn = new Column();
    dfltRpWareh_DFLT_RP_WAREH_NAMEcolumn.setModel(
        "DFLT_RP_WAREH.DFLT_RP_WAREH_NAME");
    Column vender_DFLT_SL_WAREH_IDcolumn = new Column();
    vender_DFLT_SL_WAREH_IDcolumn.setModel("COMPANY.DFLT_SL_WAREH_ID");
    vender_DFLT_SL_WAREH_IDcolumn.setVisible(0);
    Column dfltSlWareh_DFLT_SL_WAREH_NUMcolumn = new Column();
    dfltSlWareh_DFLT_SL_WAREH_NUMcolumn.setModel(
        "DFLT_SL_WAREH.DFLT_SL_WAREH_NUM");
    dfltSlWareh_DFLT_SL_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltSlWarehNumColumnChangeListener());
    dfltSlWareh_DFLT_SL_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltSlWarehNumColumnCustomEditListener());
    Column dfltSlWareh_DFLT_SL_WAREH_NAMEcolumn = new Column();
    dfltSlWareh_DFLT_SL_WAREH_NAMEcolumn.setModel(
        "DFLT_SL_WAREH.DFLT_SL_WAREH_NAME");
    Column vender_DFLT_RS_WAREH_IDcolumn = new Column();
    vender_DFLT_RS_WAREH_IDcolumn.setModel("COMPANY.DFLT_RS_WAREH_ID");
    vender_DFLT_RS_WAREH_IDcolumn.setVisible(0);
    Column dfltRsWareh_DFLT_RS_WAREH_NUMcolumn = new Column();
    dfltRsWareh_DFLT_RS_WAREH_NUMcolumn.setModel(
        "DFLT_RS_WAREH.DFLT_RS_WAREH_NUM");
    dfltRsWareh_DFLT_RS_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltRsWarehNumColumnChangeListener());
    dfltRsWareh_DFLT_RS_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltRsWarehNumColumnCustomEditListener());
    Column dfltRsWareh_DFLT_RS_WAREH_NAMEcolumn = new Column();
    dfltRsWareh_DFLT_RS_WAREH_NAMEcolumn.setModel(
        "DFLT_RS_WAREH.DFLT_RS_WAREH_NAME");
    Column vender_DFLT_INF_WAREH_IDcolumn = new Column();
    vender_DFLT_INF_WAREH_IDcolumn.setModel("COMPANY.DFLT_INF_WAREH_ID");
    vender_DFLT_INF_WAREH_IDcolumn.setVisible(0);
    Column dfltInfWareh_DFLT_INF_WAREH_NUMcolumn = new Column();
    dfltInfWareh_DFLT_INF_WAREH_NUMcolumn.setModel(
        "DFLT_INF_WAREH.DFLT_INF_WAREH_NUM");
    dfltInfWareh_DFLT_INF_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltInfWarehNumColumnChangeListener());
    dfltInfWareh_DFLT_INF_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltInfWarehNumColumnCustomEditListener());
    Column dfltInfWareh_DFLT_INF_WAREH_NAMEcolumn = new Column();
    dfltInfWareh_DFLT_INF_WAREH_NAMEcolumn.setModel(
        "DFLT_INF_WAREH.DFLT_INF_WAREH_NAME");
    Column vender_DFLT_TRAN_WAREH_IDcolumn = new Column();
    vender_DFLT_TRAN_WAREH_IDcolumn.setVisible(0);
    vender_DFLT_TRAN_WAREH_IDcolumn.setModel("COMPANY.DFLT_TRAN_WAREH_ID");
    Column dfltTranWareh_DFLT_TRAN_WAREH_NUMcolumn = new Column();
    dfltTranWareh_DFLT_TRAN_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltTranWarehNumColumnCustomEditListener());
    dfltTranWareh_DFLT_TRAN_WAREH_NUMcolumn.setCustomEditable(true);
    dfltTranWareh_DFLT_TRAN_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltTranWarehNumColumnChangeListener());
    dfltTranWareh_DFLT_TRAN_WAREH_NUMcolumn.setModel(
        "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM");
    Column dfltTranWareh_DFLT_TRAN_WAREH_NAMEcolumn = new Column();
    dfltTranWareh_DFLT_TRAN_WAREH_NAMEcolumn.setModel(
        "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME");
    Column vender_DFLT_REP_WAREH_IDcolumn = new Column();
    vender_DFLT_REP_WAREH_IDcolumn.setVisible(0);
    vender_DFLT_REP_WAREH_IDcolumn.setModel("COMPANY.DFLT_REP_WAREH_ID");
    Column dfltRepWareh_DFLT_REP_WAREH_NUMcolumn = new Column();
    dfltRepWareh_DFLT_REP_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltRepWarehNumColumnCustomEditListener());
    dfltRepWareh_DFLT_REP_WAREH_NUMcolumn.setCustomEditable(true);
    dfltRepWareh_DFLT_REP_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltRepWarehNumColumnChangeListener());
    dfltRepWareh_DFLT_REP_WAREH_NUMcolumn.setModel(
        "DFLT_REP_WAREH.DFLT_REP_WAREH_NUM");
    Column dfltRepWareh_DFLT_REP_WAREH_NAMEcolumn = new Column();
    dfltRepWareh_DFLT_REP_WAREH_NAMEcolumn.setModel(
        "DFLT_REP_WAREH.DFLT_REP_WAREH_NAME");
    Column vender_DFLT_RHD_WAREH_IDcolumn = new Column();
    vender_DFLT_RHD_WAREH_IDcolumn.setVisible(0);
    vender_DFLT_RHD_WAREH_IDcolumn.setModel("COMPANY.DFLT_RHD_WAREH_ID");
    Column dfltRhdWareh_DFLT_RHD_WAREH_NUMcolumn = new Column();
    dfltRhdWareh_DFLT_RHD_WAREH_NUMcolumn.addColumnCustomEditListener(new
        MasterDataSetDfltRhdWarehNumColumnCustomEditListener());
    dfltRhdWareh_DFLT_RHD_WAREH_NUMcolumn.setCustomEditable(true);
    dfltRhdWareh_DFLT_RHD_WAREH_NUMcolumn.addColumnChangeListener(new
        MasterDataSetDfltRhdWarehNumColumnChangeListener());
    dfltRhdWareh_DFLT_RHD_WAREH_NUMcolumn.setModel(
        "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM");
    Column dfltRhdWareh_DFLT_RHD_WAREH_NAMEcolumn = new Column();
    dfltRhdWareh_DFLT_RHD_WAREH_NAMEcolumn.setModel(
        "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME");
    Column sysUnit_LIC_TYPEcolumn = new Column();
    sysUnit_LIC_TYPEcolumn.setModel("SYS_UNIT.LIC_TYPE");
    sysUnit_LIC_TYPEcolumn.setVisible(0);
    Column sysCodeDesc_LIC_TYPE_DESCcolumn = new Column();
    sysCodeDesc_LIC_TYPE_DESCcolumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
    // LIC_TYPE_DESC is the only description column given calc type 3, and showRowStatus looks for
    // that value when it maps a restricted LIC_TYPE onto its description column.
    sysCodeDesc_LIC_TYPE_DESCcolumn.setCalcType(3);
    sysCodeDesc_LIC_TYPE_DESCcolumn.setPickList(new PickListDescriptor(this.
        licTypeDataSet,
        new String[] {"CODE"}, new String[] { "DESCRIPTION"}
        , new String[] {"LIC_TYPE"}, "DESCRIPTION", true));
    Column sysUnit_LIC_NUMcolumn = new Column();
    sysUnit_LIC_NUMcolumn.setModel("SYS_UNIT.LIC_NUM");
    Column sysUnit_TEL_NUMcolumn = new Column();
    sysUnit_TEL_NUMcolumn.setModel("SYS_UNIT.TEL_NUM");
    Column sysUnit_FAX_NUMcolumn = new Column();
    sysUnit_FAX_NUMcolumn.setModel("SYS_UNIT.FAX_NUM");
    Column sysUnit_EMAIL_ADDRcolumn = new Column();
    sysUnit_EMAIL_ADDRcolumn.setModel("SYS_UNIT.EMAIL_ADDR");
    Column sysUnit_WEBSITEcolumn = new Column();
    sysUnit_WEBSITEcolumn.setModel("SYS_UNIT.WEBSITE");
    Column sysUnit_POSTCODEcolumn = new Column();
    sysUnit_POSTCODEcolumn.setModel("SYS_UNIT.POSTCODE");
    Column sysUnit_PROVINCEcolumn = new Column();
    sysUnit_PROVINCEcolumn.setModel("SYS_UNIT.PROVINCE");
    Column sysUnit_CITYcolumn = new Column();
    sysUnit_CITYcolumn.setModel("SYS_UNIT.CITY");
    Column sysUnit_DISTRICTcolumn = new Column();
    sysUnit_DISTRICTcolumn.setModel("SYS_UNIT.DISTRICT");
    // The address column opens the address dialog. That dialog rewrites all five address parts,
    // not only ADDRESS.
    Column sysUnit_ADDRESScolumn = new Column();
    sysUnit_ADDRESScolumn.addColumnCustomEditListener(new
        MasterDataSetAddressColumnCustomEditListener());
    sysUnit_ADDRESScolumn.setCustomEditable(true);
    sysUnit_ADDRESScolumn.setModel("SYS_UNIT.ADDRESS");
    Column sysUnit_LM_IDcolumn = new Column();
    sysUnit_LM_IDcolumn.setModel("SYS_UNIT.LM_ID");
    sysUnit_LM_IDcolumn.setVisible(0);
    // LM_CODE is resolved through the personnel lookup. Its validator fills LM_ID and LM_NAME, and
    // its picker opens the personnel dialog.
    Column lm_LM_CODEcolumn = new Column();
    lm_LM_CODEcolumn.setModel("LM.LM_CODE");
    lm_LM_CODEcolumn.addColumnChangeListener(new
        MasterDataSetLmCodeColumnChangeListener());
    lm_LM_CODEcolumn.addColumnCustomEditListener(new
        MasterDataSetLmCodeColumnCustomEditListener());
    Column lm_LM_NAMEcolumn = new Column();
    lm_LM_NAMEcolumn.setModel("LM.LM_NAME");
    // The control unit columns have no listeners. Their values come from loaded rows or from a
    // record copied by the vender code validator, and updateComponentsEnabled compares
    // CTRL_UNIT_ID with the owner.
    Column sysUnit_CTRL_UNIT_IDcolumn = new Column();
    sysUnit_CTRL_UNIT_IDcolumn.setVisible(0);
    sysUnit_CTRL_UNIT_IDcolumn.setModel("SYS_UNIT.CTRL_UNIT_ID");
    Column ctrlUnit_CTRL_UNIT_CODEcolumn = new Column();
    ctrlUnit_CTRL_UNIT_CODEcolumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    Column ctrlUnit_CTRL_UNIT_NAMEcolumn = new Column();
    ctrlUnit_CTRL_UNIT_NAMEcolumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    Column sysUnit_RECRUITABLEcolumn = new Column();
    sysUnit_RECRUITABLEcolumn.setVisible(0);
    sysUnit_RECRUITABLEcolumn.setModel("SYS_UNIT.RECRUITABLE");
    Column sysCodeDesc_RECRUITABLE_DESCcolumn = new Column();
    sysCodeDesc_RECRUITABLE_DESCcolumn.setModel(
        "SYS_CODE_DESC.RECRUITABLE_DESC");
    sysCodeDesc_RECRUITABLE_DESCcolumn.setPickList(new PickListDescriptor(this.
        booleanCodeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}
        , new String[] {"RECRUITABLE"}, "DESCRIPTION", true));
    // SHARED and RECRUITABLE share booleanCodeDataSet as their pick-list source.
    Column sysUnit_SHAREDcolumn = new Column();
    sysUnit_SHAREDcolumn.setVisible(0);
    sysUnit_SHAREDcolumn.setModel("SYS_UNIT.SHARED");
    Column sysCodeDesc_SHARED_DESCcolumn = new Column();
    sysCodeDesc_SHARED_DESCcolumn.setModel("SYS_CODE_DESC.SHARED_DESC");
    sysCodeDesc_SHARED_DESCcolumn.setPickList(new PickListDescriptor(this.
        booleanCodeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}
        , new String[] {"SHARED"}, "DESCRIPTION", true));
    Column sysUnit_INPUT_CODEcolumn = new Column();
    sysUnit_INPUT_CODEcolumn.setModel("SYS_UNIT.INPUT_CODE");
    Column sysUnit_SEQ_NUMcolumn = new Column();
    sysUnit_SEQ_NUMcolumn.setModel("SYS_UNIT.SEQ_NUM");
    Column sysUnit_UNIT_STATUScolumn = new Column();
    sysUnit_UNIT_STATUScolumn.setVisible(0);
    sysUnit_UNIT_STATUScolumn.setModel("SYS_UNIT.UNIT_STATUS");
    Column sysCodeDesc_UNIT_STATUS_DESCcolumn = new Column();
    sysCodeDesc_UNIT_STATUS_DESCcolumn.setModel(
        "SYS_CODE_DESC.UNIT_STATUS_DESC");
    sysCodeDesc_UNIT_STATUS_DESCcolumn.setPickList(new PickListDescriptor(this.
        unitStatusDataSet,
        new String[] {"CODE"},
        new String[] { "DESCRIPTION"},
        new String[] {
        "UNIT_STATUS"}, "DESCRIPTION", true));
    Column partner_MAN_CONDcolumn = new Column();
    partner_MAN_CONDcolumn.setModel("PARTNER.MAN_COND");
    Column sysUnit_REMARKScolumn = new Column();
    sysUnit_REMARKScolumn.setModel("SYS_UNIT.REMARKS");
    Column vender_OPR_IDcolumn = new Column();
    vender_OPR_IDcolumn.setModel("VENDER.OPR_ID");
    vender_OPR_IDcolumn.setVisible(0);
    Column opr_OPR_CODEcolumn = new Column();
    opr_OPR_CODEcolumn.setModel("OPR.OPR_CODE");
    Column opr_OPR_NAMEcolumn = new Column();
    opr_OPR_NAMEcolumn.setModel("OPR.OPR_NAME");
    // The OPR columns and UPD_TIME feed only the footer labels. The template copy and all three
    // copies in the vender code validator skip them.
    Column vender_UPD_TIMEcolumn = new Column();
    vender_UPD_TIMEcolumn.setModel("VENDER.UPD_TIME");
    // The array order becomes the data set's column order. A column defined above but left out of
    // this list does not exist on masterDataSet.
    set.setColumns(new Column[] {vender_OWNER_IDcolumn,
                   vender_VENDER_IDcolumn, vender_VENDER_CODEcolumn,
                   vender_VENDER_NUMcolumn, vender_VENDER_NAMEcolumn,
                   vender_PSA_CTLRcolumn, sysCodeDesc_PSA_CTLR_DESCcolumn,
                   vender_MAJOR_PRODcolumn, vender_CPD_PU_WAREH_IDcolumn,
                   cpdPuWareh_CPD_PU_WAREH_NUMcolumn,
                   cpdPuWareh_CPD_PU_WAREH_NAMEcolumn,
                   vender_CPD_RP_WAREH_IDcolumn,
                   cpdRpWareh_CPD_RP_WAREH_NUMcolumn,
                   cpdRpWareh_CPD_RP_WAREH_NAMEcolumn, vender_CMSD_WAREH_IDcolumn,
                   cmsdWareh_CMSD_WAREH_NUMcolumn, cmsdWareh_CMSD_WAREH_NAMEcolumn,
                   vender_VDR_STATUScolumn, sysCodeDesc_VDR_STATUS_DESCcolumn,
                   partner_PCR_LVLcolumn, sysCodeDesc_PCR_LVL_DESCcolumn,
                   partner_DFLT_FWDR_IDcolumn, dfltFwdr_DFLT_FWDR_NUMcolumn,
                   dfltFwdr_DFLT_FWDR_NAMEcolumn, partner_DFLT_DELIV_MTHDcolumn,
                   sysCodeDesc_DFLT_DELIV_MTHD_DESCcolumn, vender_PTNR_STATUScolumn,
                   sysCodeDesc_PTNR_STATUS_DESCcolumn, vender_NAT_TAX_NUMcolumn,
                   vender_LOC_TAX_NUMcolumn, vender_REG_FUNDcolumn,
                   vender_BANKcolumn, vender_BANK_AC_NUMcolumn,
                   vender_SD_PLCY_IDcolumn, sdPlcy_SD_PLCY_NAMEcolumn,
                   vender_FSCL_UNIT_IDcolumn, vender_DFLT_PU_WAREH_IDcolumn,
                   dfltPuWareh_DFLT_PU_WAREH_NUMcolumn,
                   dfltPuWareh_DFLT_PU_WAREH_NAMEcolumn,
                   vender_DFLT_RP_WAREH_IDcolumn,
                   dfltRpWareh_DFLT_RP_WAREH_NUMcolumn,
                   dfltRpWareh_DFLT_RP_WAREH_NAMEcolumn,
                   vender_DFLT_SL_WAREH_IDcolumn,
                   dfltSlWareh_DFLT_SL_WAREH_NUMcolumn,
                   dfltSlWareh_DFLT_SL_WAREH_NAMEcolumn,
                   vender_DFLT_RS_WAREH_IDcolumn,
                   dfltRsWareh_DFLT_RS_WAREH_NUMcolumn,
                   dfltRsWareh_DFLT_RS_WAREH_NAMEcolumn,
                   vender_DFLT_INF_WAREH_IDcolumn,
                   dfltInfWareh_DFLT_INF_WAREH_NUMcolumn,
                   dfltInfWareh_DFLT_INF_WAREH_NAMEcolumn,
                   vender_DFLT_TRAN_WAREH_IDcolumn,
                   dfltTranWareh_DFLT_TRAN_WAREH_NUMcolumn,
                   dfltTranWareh_DFLT_TRAN_WAREH_NAMEcolumn,
                   vender_DFLT_REP_WAREH_IDcolumn,
                   dfltRepWareh_DFLT_REP_WAREH_NUMcolumn,
                   dfltRepWareh_DFLT_REP_WAREH_NAMEcolumn,
                   vender_DFLT_RHD_WAREH_IDcolumn,
                   dfltRhdWareh_DFLT_RHD_WAREH_NUMcolumn,
                   dfltRhdWareh_DFLT_RHD_WAREH_NAMEcolumn, sysUnit_LIC_TYPEcolumn,
                   sysCodeDesc_LIC_TYPE_DESCcolumn, sysUnit_LIC_NUMcolumn,
                   sysUnit_CTRL_UNIT_IDcolumn, ctrlUnit_CTRL_UNIT_CODEcolumn,
                   ctrlUnit_CTRL_UNIT_NAMEcolumn, sysUnit_RECRUITABLEcolumn,
                   sysCodeDesc_RECRUITABLE_DESCcolumn, sysUnit_SHAREDcolumn,
                   sysCodeDesc_SHARED_DESCcolumn, sysUnit_UNIT_STATUScolumn,
                   sysUnit_INPUT_CODEcolumn, sysUnit_SEQ_NUMcolumn,
                   sysCodeDesc_UNIT_STATUS_DESCcolumn,
                   sysUnit_TEL_NUMcolumn, sysUnit_FAX_NUMcolumn,
                   sysUnit_EMAIL_ADDRcolumn, sysUnit_WEBSITEcolumn,
                   sysUnit_POSTCODEcolumn, sysUnit_PROVINCEcolumn,
                   sysUnit_CITYcolumn, sysUnit_DISTRICTcolumn, sysUnit_ADDRESScolumn,
                   sysUnit_LM_IDcolumn, lm_LM_CODEcolumn, lm_LM_NAMEcolumn,
                   partner_MAN_CONDcolumn, sysUnit_REMARKScolumn,
                   vender_OPR_IDcolumn, opr_OPR_CODEcolumn, opr_OPR_NAMEcolumn,
                   vender_UPD_TIMEcolumn});
    // This listener's inserted method sets the defaults and applies the template to every new
    // master row.
    set.addEditListener(new MasterDataSetEditListener());

    // Master header grid: columns 0, 3, 6 and 9 are 5-pixel gaps, and the pairs 1-2, 4-5 and 7-8
    // hold label and field for code, number and name. Row 1 is a 5-pixel gap between the header in
    // row 0 and the tabs in row 2.
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.masterPanel.setLayout(gridBagLayout);

    // The list table asks for a width of 10 row heights and a height of 15. For example, a
    // 16-pixel row gives 160 by 240 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.
        getRowHeight() * 10, this.listTable.getRowHeight() * 15));
    // All extra height goes to the upper form, and a zero-size divider keeps the split from being
    // dragged or seen.
    this.formPane.setResizeWeight(1.0);
    this.formPane.setDividerSize(0);

    this.setTitle(DataModel.getDefault().getCaption("VENDER"));
    this.venderCodeLabel = new JLabel();
    this.venderCodeLabel.setForeground(SystemColor.activeCaption);
    this.venderCodeLabel.setText(DataModel.getDefault().
                                 getLabel("VENDER.VENDER_CODE"));
    this.masterPanel.add(this.venderCodeLabel,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.venderCodePanel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    this.venderCodePanel.setLayout(borderLayout2);

    // A weight of 1.0 on the code panel, the number field and the name field shares spare width
    // among them, while the labels keep their natural size.
    this.masterPanel.add(this.venderCodePanel,
                         new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

    // The code field and its find button share a BorderLayout panel with the button at the east
    // edge, and both are bound to VENDER_CODE. The same field-plus-button panel recurs for the
    // address, the LM code and every warehouse and forwarder number.
    this.venderCodeField = new JdbTextField();
    this.venderCodeField.setColumns(8);
    this.venderCodePanel.add(this.venderCodeField);
    this.venderCodeField.setDataSet(this.masterDataSet);
    this.venderCodeField.setColumnName("VENDER_CODE");

    this.venderCodeFindButton = new JdbButton();
    this.venderCodeFindButton.setDataSet(this.masterDataSet);
    this.venderCodeFindButton.setColumnName("VENDER_CODE");
    this.venderCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.venderCodeFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.venderCodePanel.add(this.venderCodeFindButton, BorderLayout.EAST);

    this.venderNumLabel = new JLabel();
    this.venderNumLabel.setText(DataModel.getDefault().
                                getLabel("VENDER.VENDER_NUM"));
    this.venderNumLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.venderNumLabel,
                         new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.venderNumField = new JdbTextField();
    this.venderNumField.setColumns(8);
    this.venderNumField.setDataSet(this.masterDataSet);
    this.venderNumField.setColumnName("VENDER_NUM");
    this.masterPanel.add(this.venderNumField,
                         new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.venderNameLabel = new JLabel();
    this.venderNameLabel.setForeground(SystemColor.activeCaption);
    this.venderNameLabel.setText(DataModel.getDefault().
                                 getLabel("VENDER.VENDER_NAME"));
    this.masterPanel.add(this.venderNameLabel,
                         new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.venderNameField = new JdbTextField();
    this.venderNameField.setColumns(16);
    this.venderNameField.setDataSet(this.masterDataSet);
    this.venderNameField.setColumnName("VENDER_NAME");
    this.masterPanel.add(this.venderNameField,
                         new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.
                                                HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));

    // The tab pane spans the eight header columns and takes all spare space. Tabs are added in the
    // order basic, contact, company, partner, vender, property, MAN_COND and remarks; prepared may
    // remove the property tab.
    this.infoTabs = new JTabbedPane();
    this.masterPanel.add(this.infoTabs,
                         new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));
    // Basic tab grid: 5-pixel gap rows and columns alternate with content rows 1, 3, 5, 7 and 9,
    // and the filler sits in row 10.
    this.basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.basicInfoPanel.setLayout(gridBagLayout1);

    this.infoTabs.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                         this.basicInfoPanel,
                         null);
    this.licTypeLabel = new JLabel();
    this.licTypeLabel.setText(DataModel.getDefault().
                              getLabel("SYS_UNIT.LIC_TYPE"));
    this.basicInfoPanel.add(this.licTypeLabel,
                            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    // Bound to LIC_TYPE_DESC, so a choice writes the code into LIC_TYPE through the pick list
    // defined in the column setup.
    this.licTypeComboBox = new JdbComboBox();
    this.licTypeComboBox.setDataSet(this.masterDataSet);
    this.licTypeComboBox.setColumnName("LIC_TYPE_DESC");
    this.basicInfoPanel.add(this.licTypeComboBox,
                            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.licNumLabel = new JLabel();
    this.licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
    this.basicInfoPanel.add(this.licNumLabel,
                            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.licNumField = new JdbTextField();
    this.licNumField.setDataSet(this.masterDataSet);
    this.licNumField.setColumnName("LIC_NUM");
    this.basicInfoPanel.add(this.licNumField,
                            new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.ctrlUnitCodeLabel = new JLabel();
    this.ctrlUnitCodeLabel.setText(DataModel.getDefault().
                                   getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
    this.basicInfoPanel.add(this.ctrlUnitCodeLabel,
                            new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.ctrlUnitCodeField = new JdbTextField();
    this.ctrlUnitCodeField.setColumns(10);
    // Control unit code and name are display-only. Their ID decides in updateComponentsEnabled
    // whether the rest of the row may be edited.
    this.ctrlUnitCodeField.setEditable(false);
    this.basicInfoPanel.add(this.ctrlUnitCodeField,
                            new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
    this.ctrlUnitCodeField.setDataSet(this.masterDataSet);
    this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");

    this.ctrlUnitNameLabel = new JLabel();
    this.ctrlUnitNameLabel.setText(DataModel.getDefault().
                                   getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
    this.basicInfoPanel.add(this.ctrlUnitNameLabel,
                            new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.ctrlUnitNameField = new JdbTextField();
    this.ctrlUnitNameField.setColumns(10);
    this.ctrlUnitNameField.setEditable(false);
    this.ctrlUnitNameField.setDataSet(this.masterDataSet);
    this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
    this.basicInfoPanel.add(this.ctrlUnitNameField,
                            new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.recruitableLabel = new JLabel();
    this.recruitableLabel.setForeground(SystemColor.activeCaption);
    this.recruitableLabel.setText(DataModel.getDefault().
                                  getLabel("SYS_UNIT.RECRUITABLE"));
    this.basicInfoPanel.add(this.recruitableLabel,
                            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.recruitableComboBox = new JdbComboBox();
    this.recruitableComboBox.setDataSet(this.masterDataSet);
    this.recruitableComboBox.setColumnName("RECRUITABLE_DESC");
    this.basicInfoPanel.add(this.recruitableComboBox,
                            new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.sharedLabel = new JLabel();
    this.sharedLabel.setForeground(SystemColor.activeCaption);
    this.sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
    this.basicInfoPanel.add(this.sharedLabel,
                            new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.sharedComboBox = new JdbComboBox();
    this.sharedComboBox.setDataSet(this.masterDataSet);
    this.sharedComboBox.setColumnName("SHARED_DESC");
    this.basicInfoPanel.add(this.sharedComboBox,
                            new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.inputCodeLabel = new JLabel();
    this.inputCodeLabel.setText(DataModel.getDefault().
                                getLabel("SYS_UNIT.INPUT_CODE"));
    this.basicInfoPanel.add(this.inputCodeLabel,
                            new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.inputCodeField = new JdbTextField();
    this.inputCodeField.setDataSet(this.masterDataSet);
    this.inputCodeField.setColumnName("INPUT_CODE");
    this.basicInfoPanel.add(this.inputCodeField,
                            new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.seqNumLabel = new JLabel();
    this.seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
    this.basicInfoPanel.add(this.seqNumLabel,
                            new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.seqNumField = new JdbTextField();
    this.seqNumField.setDataSet(this.masterDataSet);
    this.seqNumField.setColumnName("SEQ_NUM");
    this.basicInfoPanel.add(this.seqNumField,
                            new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.unitStatusLabel = new JLabel();
    this.unitStatusLabel.setForeground(SystemColor.activeCaption);
    this.unitStatusLabel.setText(DataModel.getDefault().
                                 getLabel("SYS_UNIT.UNIT_STATUS"));
    this.basicInfoPanel.add(this.unitStatusLabel,
                            new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.unitStatusComboBox = new JdbComboBox();
    this.unitStatusComboBox.setDataSet(this.masterDataSet);
    this.unitStatusComboBox.setColumnName("UNIT_STATUS_DESC");
    this.basicInfoPanel.add(this.unitStatusComboBox,
                            new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    // The filler takes the vertical weight so the fields stay at the top of the tab instead of
    // spreading out.
    this.basicFillerPanel = new JPanel();
    this.basicFillerPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.basicFillerPanel,
                            new GridBagConstraints(1, 10, 1, 1, 0.0, 1.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.
                                                   BOTH,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    this.contactInfoPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                             0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.contactInfoPanel.setLayout(gridBagLayout2);

    this.infoTabs.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"),
                         null, this.contactInfoPanel,
                         null);
    this.telLabel = new JLabel();
    this.telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
    this.contactInfoPanel.add(this.telLabel,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.
                                                     CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.telField = new JdbTextField();
    this.telField.setColumns(8);
    this.telField.setDataSet(this.masterDataSet);
    this.telField.setColumnName("TEL_NUM");
    this.contactInfoPanel.add(this.telField,
                              new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.faxLabel = new JLabel();
    this.faxLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
    this.contactInfoPanel.add(this.faxLabel,
                              new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.faxField = new JdbTextField();
    this.faxField.setColumns(8);
    this.faxField.setDataSet(this.masterDataSet);
    this.faxField.setColumnName("FAX_NUM");
    this.contactInfoPanel.add(this.faxField,
                              new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.emailLabel = new JLabel();
    this.emailLabel.setText(DataModel.getDefault().
                            getLabel("SYS_UNIT.EMAIL_ADDR"));
    this.contactInfoPanel.add(this.emailLabel,
                              new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.emailField = new JdbTextField();
    this.emailField.setDataSet(this.masterDataSet);
    this.emailField.setColumnName("EMAIL_ADDR");
    this.contactInfoPanel.add(this.emailField,
                              new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.websiteLabel = new JLabel();
    this.websiteLabel.setText(DataModel.getDefault().
                              getLabel("SYS_UNIT.WEBSITE"));
    this.contactInfoPanel.add(this.websiteLabel,
                              new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.websiteField = new JdbTextField();
    this.websiteField.setDataSet(this.masterDataSet);
    this.websiteField.setColumnName("WEBSITE");
    this.contactInfoPanel.add(this.websiteField,
                              new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.postcodeLabel = new JLabel();
    this.postcodeLabel.setText(DataModel.getDefault().
                               getLabel("SYS_UNIT.POSTCODE"));

    this.contactInfoPanel.add(this.postcodeLabel,
                              new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.postcodeField = new JdbTextField();
    this.postcodeField.setDataSet(this.masterDataSet);
    this.postcodeField.setColumnName("POSTCODE");
    this.contactInfoPanel.add(this.postcodeField,
                              new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.provinceLabel = new JLabel();
    this.provinceLabel.setText(DataModel.getDefault().
                               getLabel("SYS_PRSNL.PROVINCE"));
    this.contactInfoPanel.add(this.provinceLabel,
                              new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.provinceField = new JdbTextField();
    this.provinceField.setDataSet(this.masterDataSet);
    this.provinceField.setColumnName("PROVINCE");
    this.contactInfoPanel.add(this.provinceField,
                              new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.cityLabel = new JLabel();
    this.cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
    this.contactInfoPanel.add(this.cityLabel,
                              new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.cityField = new JdbTextField();
    this.cityField.setDataSet(this.masterDataSet);
    this.cityField.setColumnName("CITY");
    this.contactInfoPanel.add(this.cityField,
                              new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.districtLabel = new JLabel();
    this.districtLabel.setText(DataModel.getDefault().
                               getLabel("SYS_PRSNL.DISTRICT"));
    this.contactInfoPanel.add(this.districtLabel,
                              new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.districtField = new JdbTextField();
    this.districtField.setDataSet(this.masterDataSet);
    this.districtField.setColumnName("DISTRICT");
    this.contactInfoPanel.add(this.districtField,
                              new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.addressLabel = new JLabel();
    this.addressLabel.setText(DataModel.getDefault().
                              getLabel("SYS_UNIT.ADDRESS"));
    this.contactInfoPanel.add(this.addressLabel,
                              new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    // The address panel spans four grid columns, from the first field column through the second,
    // so it is wider than the other contact fields.
    this.addressPanel = new JPanel();
    this.addressPanel.setLayout(new BorderLayout());
    this.contactInfoPanel.add(this.addressPanel,
                              new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.addressField = new JdbTextField();
    this.addressField.setDataSet(this.masterDataSet);
    this.addressField.setColumnName("ADDRESS");
    this.addressPanel.add(this.addressField);

    // addressFindButton is not among the parts prepared locks when manual address editing is
    // disabled, so the dialog stays the way to change the address.
    this.addressFindButton = new JdbButton();
    this.addressFindButton.setDataSet(this.masterDataSet);
    this.addressFindButton.setColumnName("ADDRESS");
    this.addressFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.addressFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.addressPanel.add(this.addressFindButton, BorderLayout.EAST);

    this.lmCodeLabel = new JLabel();
    this.lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
    this.contactInfoPanel.add(this.lmCodeLabel,
                              new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.lmCodePanel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    this.lmCodePanel.setLayout(borderLayout1);
    this.contactInfoPanel.add(this.lmCodePanel,
                              new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.lmCodeField = new JdbTextField();
    this.lmCodeField.setDataSet(this.masterDataSet);
    this.lmCodeField.setColumnName("LM_CODE");
    this.lmCodePanel.add(this.lmCodeField);

    this.lmCodeFindButton = new JdbButton();
    this.lmCodeFindButton.setDataSet(this.masterDataSet);
    this.lmCodeFindButton.setColumnName("LM_CODE");
    this.lmCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.lmCodeFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.lmCodePanel.add(this.lmCodeFindButton, BorderLayout.EAST);

    this.lmNameLabel = new JLabel();
    this.lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
    this.contactInfoPanel.add(this.lmNameLabel,
                              new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.lmNameField = new JdbTextField();
    // The name is filled by the LM code validator and cannot be typed.
    this.lmNameField.setEditable(false);
    this.lmNameField.setDataSet(this.masterDataSet);
    this.lmNameField.setColumnName("LM_NAME");
    this.contactInfoPanel.add(this.lmNameField,
                              new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.contactFillerPanel = new JPanel();
    this.contactFillerPanel.setLayout(new BorderLayout());
    this.contactInfoPanel.add(this.contactFillerPanel,
                              new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    // Company tab: every row and column minimum is 5 pixels. The eight default warehouses take
    // rows 7 to 21 in steps of two, and the filler in row 22 takes the spare height.
    this.companyInfoPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                             5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    gridBagLayout3.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5};
    this.companyInfoPanel.setLayout(gridBagLayout3);

    // MessageFormat inserts the COMPANY caption into the INFO_OF caption pattern. The partner,
    // vender and property tabs and the two footer object labels get their titles the same way.
    this.infoTabs.addTab(MessageFormat.format(DataModel.getDefault().
        getCaption("INFO_OF"),
        DataModel.getDefault().
        getCaption("COMPANY")), null,
                         this.companyInfoPanel, null);
    this.natTaxNumLabel = new JLabel();
    this.natTaxNumLabel.setText(DataModel.getDefault().
                                getLabel("COMPANY.NAT_TAX_NUM"));
    this.companyInfoPanel.add(this.natTaxNumLabel,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.natTaxNumField = new JdbTextField();
    this.natTaxNumField.setColumns(8);
    this.natTaxNumField.setDataSet(this.masterDataSet);
    this.natTaxNumField.setColumnName("NAT_TAX_NUM");
    this.companyInfoPanel.add(this.natTaxNumField,
                              new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.locTaxNumLabel = new JLabel();
    this.locTaxNumLabel.setText(DataModel.getDefault().
                                getLabel("COMPANY.LOC_TAX_NUM"));
    this.companyInfoPanel.add(this.locTaxNumLabel,
                              new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.locTaxNumField = new JdbTextField();
    this.locTaxNumField.setColumns(8);
    this.locTaxNumField.setDataSet(this.masterDataSet);
    this.locTaxNumField.setColumnName("LOC_TAX_NUM");
    this.companyInfoPanel.add(this.locTaxNumField,
                              new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.bankLabel = new JLabel();
    this.bankLabel.setText(DataModel.getDefault().getLabel("COMPANY.BANK"));
    this.companyInfoPanel.add(this.bankLabel,
                              new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.bankField = new JdbTextField();
    this.bankField.setDataSet(this.masterDataSet);
    this.bankField.setColumnName("BANK");
    this.companyInfoPanel.add(this.bankField,
                              new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.bankAcNumLabel = new JLabel();
    this.bankAcNumLabel.setText(DataModel.getDefault().
                                getLabel("COMPANY.BANK_AC_NUM"));
    this.companyInfoPanel.add(this.bankAcNumLabel,
                              new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.bankAcNumField = new JdbTextField();
    this.bankAcNumField.setDataSet(this.masterDataSet);
    this.bankAcNumField.setColumnName("BANK_AC_NUM");
    this.companyInfoPanel.add(this.bankAcNumField,
                              new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.regFundLabel = new JLabel();
    this.regFundLabel.setText(DataModel.getDefault().
                              getLabel("COMPANY.REG_FUND"));
    this.companyInfoPanel.add(this.regFundLabel,
                              new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.regFundField = new JdbTextField();
    this.regFundField.setDataSet(this.masterDataSet);
    this.regFundField.setColumnName("REG_FUND");
    this.companyInfoPanel.add(this.regFundField,
                              new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.sdPlcyLabel = new JLabel();
    this.sdPlcyLabel.setText(DataModel.getDefault().getLabel("SD_PLCY"));
    this.companyInfoPanel.add(this.sdPlcyLabel,
                              new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.sdPlcyComboBox = new JdbComboBox();
    this.sdPlcyComboBox.setDataSet(this.masterDataSet);
    this.sdPlcyComboBox.setColumnName("SD_PLCY_NAME");
    this.companyInfoPanel.add(this.sdPlcyComboBox,
                              new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    // Each default warehouse repeats one layout: the number label, a panel holding the number
    // field and a find button bound to the same column, then a read-only name field that the
    // column's validator fills.
    this.dfltPuWarehNumLabel = new JLabel();
    this.dfltPuWarehNumLabel.setText(DataModel.getDefault().
                                     getLabel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltPuWarehNumLabel,
                              new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltPuWarehPanel = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    this.dfltPuWarehPanel.setLayout(borderLayout3);
    this.companyInfoPanel.add(this.dfltPuWarehPanel,
                              new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltPuWarehNumField = new JdbTextField();
    this.dfltPuWarehPanel.add(this.dfltPuWarehNumField);
    this.dfltPuWarehNumField.setDataSet(this.masterDataSet);
    this.dfltPuWarehNumField.setColumnName("DFLT_PU_WAREH_NUM");

    this.dfltPuWarehFindButton = new JdbButton();
    this.dfltPuWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltPuWarehFindButton.setColumnName("DFLT_PU_WAREH_NUM");
    this.dfltPuWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltPuWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.dfltPuWarehPanel.add(this.dfltPuWarehFindButton, BorderLayout.EAST);

    this.dfltPuWarehNameLabel = new JLabel();
    this.dfltPuWarehNameLabel.setText(DataModel.getDefault().
                                      getLabel(
        "DFLT_PU_WAREH.DFLT_PU_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltPuWarehNameLabel,
                              new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltPuWarehNameField = new JdbTextField();
    this.dfltPuWarehNameField.setEditable(false);
    this.dfltPuWarehNameField.setDataSet(this.masterDataSet);
    this.dfltPuWarehNameField.setColumnName("DFLT_PU_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltPuWarehNameField,
                              new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRpWarehNumLabel = new JLabel();
    this.dfltRpWarehNumLabel.setText(DataModel.getDefault().
                                     getLabel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltRpWarehNumLabel,
                              new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRpWarehPanel = new JPanel();
    BorderLayout borderLayout4 = new BorderLayout();
    this.dfltRpWarehPanel.setLayout(borderLayout4);
    this.companyInfoPanel.add(this.dfltRpWarehPanel,
                              new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.dfltRpWarehNumField = new JdbTextField();
    this.dfltRpWarehPanel.add(this.dfltRpWarehNumField);
    this.dfltRpWarehNumField.setDataSet(this.masterDataSet);
    this.dfltRpWarehNumField.setColumnName("DFLT_RP_WAREH_NUM");
    this.dfltRpWarehFindButton = new JdbButton();
    this.dfltRpWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltRpWarehFindButton.setColumnName("DFLT_RP_WAREH_NUM");
    this.dfltRpWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltRpWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.dfltRpWarehPanel.add(this.dfltRpWarehFindButton, BorderLayout.EAST);

    this.dfltRpWarehNameLabel = new JLabel();
    this.dfltRpWarehNameLabel.setText(DataModel.getDefault().
                                      getLabel(
        "DFLT_RP_WAREH.DFLT_RP_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltRpWarehNameLabel,
                              new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRpWarehNameField = new JdbTextField();
    this.dfltRpWarehNameField.setEditable(false);
    this.dfltRpWarehNameField.setDataSet(this.masterDataSet);
    this.dfltRpWarehNameField.setColumnName("DFLT_RP_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltRpWarehNameField,
                              new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltSlWarehNumLabel = new JLabel();
    this.dfltSlWarehNumLabel.setText(DataModel.getDefault().
                                     getLabel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltSlWarehNumLabel,
                              new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltSlWarehPanel = new JPanel();
    BorderLayout borderLayout5 = new BorderLayout();
    this.dfltSlWarehPanel.setLayout(borderLayout5);
    this.companyInfoPanel.add(this.dfltSlWarehPanel,
                              new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.dfltSlWarehNumField = new JdbTextField();
    this.dfltSlWarehPanel.add(this.dfltSlWarehNumField);
    this.dfltSlWarehNumField.setDataSet(this.masterDataSet);
    this.dfltSlWarehNumField.setColumnName("DFLT_SL_WAREH_NUM");
    this.dfltSlWarehFindButton = new JdbButton();
    this.dfltSlWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltSlWarehFindButton.setColumnName("DFLT_SL_WAREH_NUM");
    this.dfltSlWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltSlWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.dfltSlWarehPanel.add(this.dfltSlWarehFindButton, BorderLayout.EAST);

    this.dfltSlWarehNameLabel = new JLabel();
    this.dfltSlWarehNameLabel.setText(DataModel.getDefault().
                                      getLabel(
        "DFLT_SL_WAREH.DFLT_SL_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltSlWarehNameLabel,
                              new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltSlWarehNameField = new JdbTextField();
    this.dfltSlWarehNameField.setEditable(false);
    this.dfltSlWarehNameField.setDataSet(this.masterDataSet);
    this.dfltSlWarehNameField.setColumnName("DFLT_SL_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltSlWarehNameField,
                              new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRsWarehNumLabel = new JLabel();
    this.dfltRsWarehNumLabel.setText(DataModel.getDefault().
                                     getLabel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltRsWarehNumLabel,
                              new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRsWarehPanel = new JPanel();
    BorderLayout borderLayout6 = new BorderLayout();
    this.dfltRsWarehPanel.setLayout(borderLayout6);
    this.companyInfoPanel.add(this.dfltRsWarehPanel,
                              new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.dfltRsWarehNumField = new JdbTextField();
    this.dfltRsWarehPanel.add(this.dfltRsWarehNumField);
    this.dfltRsWarehNumField.setDataSet(this.masterDataSet);
    this.dfltRsWarehNumField.setColumnName("DFLT_RS_WAREH_NUM");
    this.dfltRsWarehFindButton = new JdbButton();
    this.dfltRsWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltRsWarehFindButton.setColumnName("DFLT_RS_WAREH_NUM");
    this.dfltRsWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltRsWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.dfltRsWarehPanel.add(this.dfltRsWarehFindButton, BorderLayout.EAST);

    this.dfltRsWarehNameLabel = new JLabel();
    this.dfltRsWarehNameLabel.setText(DataModel.getDefault().
                                      getLabel(
        "DFLT_RS_WAREH.DFLT_RS_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltRsWarehNameLabel,
                              new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRsWarehNameField = new JdbTextField();
    this.dfltRsWarehNameField.setEditable(false);
    this.dfltRsWarehNameField.setDataSet(this.masterDataSet);
    this.dfltRsWarehNameField.setColumnName("DFLT_RS_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltRsWarehNameField,
                              new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltInfWarehNumLabel = new JLabel();
    this.dfltInfWarehNumLabel.setText(DataModel.getDefault().
                                      getLabel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltInfWarehNumLabel,
                              new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltInfWarehPanel = new JPanel();
    BorderLayout borderLayout7 = new BorderLayout();
    this.dfltInfWarehPanel.setLayout(borderLayout7);
    this.companyInfoPanel.add(this.dfltInfWarehPanel,
                              new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.dfltInfWarehNumField = new JdbTextField();
    this.dfltInfWarehPanel.add(this.dfltInfWarehNumField);
    this.dfltInfWarehNumField.setDataSet(this.masterDataSet);
    this.dfltInfWarehNumField.setColumnName("DFLT_INF_WAREH_NUM");
    this.dfltInfWarehFindButton = new JdbButton();
    this.dfltInfWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltInfWarehFindButton.setColumnName("DFLT_INF_WAREH_NUM");
    this.dfltInfWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltInfWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.dfltInfWarehPanel.add(this.dfltInfWarehFindButton, BorderLayout.EAST);

    this.dfltInfWarehNameLabel = new JLabel();
    this.dfltInfWarehNameLabel.setText(DataModel.getDefault().
                                       getLabel(
        "DFLT_INF_WAREH.DFLT_INF_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltInfWarehNameLabel,
                              new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltInfWarehNameField = new JdbTextField();
    this.dfltInfWarehNameField.setEditable(false);
    this.dfltInfWarehNameField.setDataSet(this.masterDataSet);
    this.dfltInfWarehNameField.setColumnName("DFLT_INF_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltInfWarehNameField,
                              new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltTranWarehNumLabel = new JLabel();
    this.dfltTranWarehNumLabel.setText(DataModel.getDefault().
                                       getLabel(
        "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltTranWarehNumLabel,
                              new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltTranWarehPanel = new JPanel();
    this.dfltTranWarehPanel.setLayout(new BorderLayout());
    this.companyInfoPanel.add(this.dfltTranWarehPanel,
                              new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltTranWarehNumField = new JdbTextField();
    this.dfltTranWarehNumField.setDataSet(this.masterDataSet);
    this.dfltTranWarehNumField.setColumnName("DFLT_TRAN_WAREH_NUM");
    this.dfltTranWarehPanel.add(this.dfltTranWarehNumField);

    this.dfltTranWarehFindButton = new JdbButton();
    this.dfltTranWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltTranWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.dfltTranWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltTranWarehFindButton.setColumnName("DFLT_TRAN_WAREH_NUM");
    this.dfltTranWarehPanel.add(this.dfltTranWarehFindButton, BorderLayout.EAST);

    this.dfltTranWarehNameLabel = new JLabel();
    this.dfltTranWarehNameLabel.setText(DataModel.getDefault().
                                        getLabel(
        "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltTranWarehNameLabel,
                              new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltTranWarehNameField = new JdbTextField();
    this.dfltTranWarehNameField.setEditable(false);
    this.dfltTranWarehNameField.setDataSet(this.masterDataSet);
    this.dfltTranWarehNameField.setColumnName("DFLT_TRAN_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltTranWarehNameField,
                              new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRepWarehNumLabel = new JLabel();
    this.dfltRepWarehNumLabel.setText(DataModel.getDefault().
                                      getLabel(
        "DFLT_REP_WAREH.DFLT_REP_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltRepWarehNumLabel,
                              new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRepWarehPanel = new JPanel();
    this.dfltRepWarehPanel.setLayout(new BorderLayout());
    this.companyInfoPanel.add(this.dfltRepWarehPanel,
                              new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRepWarehNumField = new JdbTextField();
    this.dfltRepWarehNumField.setDataSet(this.masterDataSet);
    this.dfltRepWarehNumField.setColumnName("DFLT_REP_WAREH_NUM");
    this.dfltRepWarehPanel.add(this.dfltRepWarehNumField);

    this.dfltRepWarehFindButton = new JdbButton();
    this.dfltRepWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltRepWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.dfltRepWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltRepWarehFindButton.setColumnName("DFLT_REP_WAREH_NUM");
    this.dfltRepWarehPanel.add(this.dfltRepWarehFindButton, BorderLayout.EAST);

    this.dfltRepWarehNameLabel = new JLabel();
    this.dfltRepWarehNameLabel.setText(DataModel.getDefault().
                                       getLabel(
        "DFLT_REP_WAREH.DFLT_REP_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltRepWarehNameLabel,
                              new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRepWarehNameField = new JdbTextField();
    this.dfltRepWarehNameField.setEditable(false);
    this.dfltRepWarehNameField.setDataSet(this.masterDataSet);
    this.dfltRepWarehNameField.setColumnName("DFLT_REP_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltRepWarehNameField,
                              new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRhdWarehNumLabel = new JLabel();
    this.dfltRhdWarehNumLabel.setText(DataModel.getDefault().
                                      getLabel(
        "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM"));
    this.companyInfoPanel.add(this.dfltRhdWarehNumLabel,
                              new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRhdWarehPanel = new JPanel();
    this.dfltRhdWarehPanel.setLayout(new BorderLayout());
    this.companyInfoPanel.add(this.dfltRhdWarehPanel,
                              new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRhdWarehNumField = new JdbTextField();
    this.dfltRhdWarehNumField.setDataSet(this.masterDataSet);
    this.dfltRhdWarehNumField.setColumnName("DFLT_RHD_WAREH_NUM");
    this.dfltRhdWarehPanel.add(this.dfltRhdWarehNumField);

    this.dfltRhdWarehFindButton = new JdbButton();
    this.dfltRhdWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltRhdWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.dfltRhdWarehFindButton.setDataSet(this.masterDataSet);
    this.dfltRhdWarehFindButton.setColumnName("DFLT_RHD_WAREH_NUM");
    this.dfltRhdWarehPanel.add(this.dfltRhdWarehFindButton, BorderLayout.EAST);

    this.dfltRhdWarehNameLabel = new JLabel();
    this.dfltRhdWarehNameLabel.setText(DataModel.getDefault().
                                       getLabel(
        "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME"));
    this.companyInfoPanel.add(this.dfltRhdWarehNameLabel,
                              new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltRhdWarehNameField = new JdbTextField();
    this.dfltRhdWarehNameField.setEditable(false);
    this.dfltRhdWarehNameField.setDataSet(this.masterDataSet);
    this.dfltRhdWarehNameField.setColumnName("DFLT_RHD_WAREH_NAME");
    this.companyInfoPanel.add(this.dfltRhdWarehNameField,
                              new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.companyFillerPanel = new JPanel();
    this.companyInfoPanel.add(this.companyFillerPanel,
                              new GridBagConstraints(1, 22, 5, 1, 0.0, 1.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     BOTH,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    // Partner tab holds the PCR level, the default forwarder with its picker, the default delivery
    // method and the required PTNR_STATUS.
    this.partnerInfoPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.partnerInfoPanel.setLayout(gridBagLayout4);

    this.infoTabs.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
        "INFO_OF"),
        DataModel.getDefault().getCaption("PARTNER")), null,
                         this.partnerInfoPanel,
                         null);
    this.pcrLvlLabel = new JLabel();
    this.partnerInfoPanel.add(this.pcrLvlLabel,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.pcrLvlLabel.setText(DataModel.getDefault().getLabel("PARTNER.PCR_LVL"));

    this.pcrLvlComboBox = new JdbComboBox();
    this.partnerInfoPanel.add(this.pcrLvlComboBox,
                              new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.pcrLvlComboBox.setDataSet(this.masterDataSet);
    this.pcrLvlComboBox.setColumnName("PCR_LVL_DESC");

    this.dfltFwdrNumLabel = new JLabel();
    this.partnerInfoPanel.add(this.dfltFwdrNumLabel,
                              new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltFwdrNumLabel.setText(DataModel.getDefault().
                                  getLabel("DFLT_FWDR.DFLT_FWDR_NUM"));
    this.dfltFwdrPanel = new JPanel();
    BorderLayout borderLayout9 = new BorderLayout();
    this.dfltFwdrPanel.setLayout(borderLayout9);
    this.partnerInfoPanel.add(this.dfltFwdrPanel,
                              new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltFwdrNumField = new JdbTextField();
    this.dfltFwdrNumField.setColumns(8);
    this.dfltFwdrPanel.add(this.dfltFwdrNumField);
    this.dfltFwdrNumField.setDataSet(this.masterDataSet);
    this.dfltFwdrNumField.setColumnName("DFLT_FWDR_NUM");
    this.dfltFwdrFindButton = new JdbButton();
    this.dfltFwdrPanel.add(this.dfltFwdrFindButton, BorderLayout.EAST);
    this.dfltFwdrFindButton.setDataSet(this.masterDataSet);
    this.dfltFwdrFindButton.setColumnName("DFLT_FWDR_NUM");
    this.dfltFwdrFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dfltFwdrFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    this.dfltFwdrNameLabel = new JLabel();
    this.partnerInfoPanel.add(this.dfltFwdrNameLabel,
                              new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltFwdrNameLabel.setText(DataModel.getDefault().
                                   getLabel("DFLT_FWDR.DFLT_FWDR_NAME"));
    this.dfltFwdrNameField = new JdbTextField();
    this.dfltFwdrNameField.setColumns(10);
    this.dfltFwdrNameField.setEditable(false);
    this.partnerInfoPanel.add(this.dfltFwdrNameField,
                              new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.dfltFwdrNameField.setDataSet(this.masterDataSet);
    this.dfltFwdrNameField.setColumnName("DFLT_FWDR_NAME");

    this.dfltDelivMthdLabel = new JLabel();
    this.partnerInfoPanel.add(this.dfltDelivMthdLabel,
                              new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.dfltDelivMthdLabel.setText(DataModel.getDefault().
                                    getLabel("PARTNER.DFLT_DELIV_MTHD"));
    this.dfltDelivMthdComboBox = new JdbComboBox();
    this.partnerInfoPanel.add(this.dfltDelivMthdComboBox,
                              new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    this.dfltDelivMthdComboBox.setDataSet(this.masterDataSet);
    this.dfltDelivMthdComboBox.setColumnName("DFLT_DELIV_MTHD_DESC");

    this.ptnrStatusLabel = new JLabel();
    this.partnerInfoPanel.add(this.ptnrStatusLabel,
                              new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.ptnrStatusLabel.setForeground(SystemColor.activeCaption);
    this.ptnrStatusLabel.setText(DataModel.getDefault().
                                 getLabel("PARTNER.PTNR_STATUS"));
    this.ptnrStatusComboBox = new JdbComboBox();
    this.partnerInfoPanel.add(this.ptnrStatusComboBox,
                              new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    this.ptnrStatusComboBox.setDataSet(this.masterDataSet);
    this.ptnrStatusComboBox.setColumnName("PTNR_STATUS_DESC");

    this.partnerFillerPanel = new JPanel();
    this.partnerInfoPanel.add(this.partnerFillerPanel,
                              new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.
                                                     BOTH,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    // Vender tab. Apart from venderNumField in the header, its editors and find buttons are the
    // components updateComponentsEnabled leaves editable for venders controlled by another unit.
    this.venderInfoPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    gridBagLayout5.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                             0, 5};
    this.venderInfoPanel.setLayout(gridBagLayout5);

    this.infoTabs.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
        "INFO_OF"),
        DataModel.getDefault().getCaption("VENDER")), null,
                         this.venderInfoPanel, null);
    this.psaCtlrLabel = new JLabel();
    this.venderInfoPanel.add(this.psaCtlrLabel,
                             new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.psaCtlrLabel.setText(DataModel.getDefault().
                              getLabel("VENDER.PSA_CTLR"));
    this.psaCtlrLabel.setForeground(SystemColor.activeCaption);

    this.psaCtlrComboBox = new JdbComboBox();
    this.venderInfoPanel.add(this.psaCtlrComboBox,
                             new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.psaCtlrComboBox.setDataSet(this.masterDataSet);
    this.psaCtlrComboBox.setColumnName("PSA_CTLR_DESC");

    this.cpdPuWarehNumLabel = new JLabel();
    this.venderInfoPanel.add(this.cpdPuWarehNumLabel,
                             new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cpdPuWarehNumLabel.setText(DataModel.getDefault().
                                    getLabel(
        "CPD_PU_WAREH.CPD_PU_WAREH_NUM"));
    this.cpdPuWarehPanel = new JPanel();
    this.cpdPuWarehPanel.setLayout(new BorderLayout());
    this.venderInfoPanel.add(this.cpdPuWarehPanel,
                             new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cpdPuWarehNumField = new JdbTextField();
    this.cpdPuWarehNumField.setColumns(8);
    this.cpdPuWarehNumField.setDataSet(this.masterDataSet);
    this.cpdPuWarehNumField.setColumnName("CPD_PU_WAREH_NUM");
    this.cpdPuWarehPanel.add(this.cpdPuWarehNumField);

    this.cpdPuWarehFindButton = new JdbButton();
    this.cpdPuWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.cpdPuWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.cpdPuWarehFindButton.setDataSet(this.masterDataSet);
    this.cpdPuWarehFindButton.setColumnName("CPD_PU_WAREH_NUM");
    this.cpdPuWarehPanel.add(this.cpdPuWarehFindButton, BorderLayout.EAST);

    this.cpdPuWarehNameLabel = new JLabel();
    this.venderInfoPanel.add(this.cpdPuWarehNameLabel,
                             new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));

    this.cpdPuWarehNameLabel.setText(DataModel.getDefault().
                                     getLabel("CPD_PU_WAREH.CPD_PU_WAREH_NAME"));
    this.cpdPuWarehNameField = new JdbTextField();
    this.cpdPuWarehNameField.setEditable(false);
    this.cpdPuWarehNameField.setColumns(10);
    this.venderInfoPanel.add(this.cpdPuWarehNameField,
                             new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cpdPuWarehNameField.setDataSet(this.masterDataSet);
    this.cpdPuWarehNameField.setColumnName("CPD_PU_WAREH_NAME");

    this.cpdRpWarehNumLabel = new JLabel();
    this.venderInfoPanel.add(this.cpdRpWarehNumLabel,
                             new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cpdRpWarehNumLabel.setText(DataModel.getDefault().
                                    getLabel(
        "CPD_RP_WAREH.CPD_RP_WAREH_NUM"));
    this.cpdRpWarehPanel = new JPanel();
    this.cpdRpWarehPanel.setLayout(new BorderLayout());
    this.venderInfoPanel.add(this.cpdRpWarehPanel,
                             new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cpdRpWarehNumField = new JdbTextField();
    this.cpdRpWarehNumField.setDataSet(this.masterDataSet);
    this.cpdRpWarehNumField.setColumnName("CPD_RP_WAREH_NUM");
    this.cpdRpWarehPanel.add(this.cpdRpWarehNumField);

    this.cpdRpWarehFindButton = new JdbButton();
    this.cpdRpWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.cpdRpWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.cpdRpWarehFindButton.setDataSet(this.masterDataSet);
    this.cpdRpWarehFindButton.setColumnName("CPD_RP_WAREH_NUM");
    this.cpdRpWarehPanel.add(this.cpdRpWarehFindButton, BorderLayout.EAST);

    this.cpdRpWarehNameLabel = new JLabel();
    this.venderInfoPanel.add(this.cpdRpWarehNameLabel,
                             new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));

    this.cpdRpWarehNameLabel.setText(DataModel.getDefault().
                                     getLabel("CPD_RP_WAREH.CPD_RP_WAREH_NAME"));
    this.cpdRpWarehNameField = new JdbTextField();
    this.cpdRpWarehNameField.setEditable(false);
    this.venderInfoPanel.add(this.cpdRpWarehNameField,
                             new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cpdRpWarehNameField.setDataSet(this.masterDataSet);
    this.cpdRpWarehNameField.setColumnName("CPD_RP_WAREH_NAME");

    this.cmsdWarehNumLabel = new JLabel();
    this.venderInfoPanel.add(this.cmsdWarehNumLabel,
                             new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cmsdWarehNumLabel.setText(DataModel.getDefault().
                                   getLabel("CMSD_WAREH.CMSD_WAREH_NUM"));
    this.cmsdWarehPanel = new JPanel();
    this.cmsdWarehPanel.setLayout(new BorderLayout());
    this.venderInfoPanel.add(this.cmsdWarehPanel,
                             new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cmsdWarehNumField = new JdbTextField();
    this.cmsdWarehNumField.setDataSet(this.masterDataSet);
    this.cmsdWarehNumField.setColumnName("CMSD_WAREH_NUM");
    this.cmsdWarehPanel.add(this.cmsdWarehNumField);

    this.cmsdWarehFindButton = new JdbButton();
    this.cmsdWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.cmsdWarehFindButton.setIcon(new ImageIcon(this.getClass().
        getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    this.cmsdWarehFindButton.setDataSet(this.masterDataSet);
    this.cmsdWarehFindButton.setColumnName("CMSD_WAREH_NUM");
    this.cmsdWarehPanel.add(this.cmsdWarehFindButton, BorderLayout.EAST);

    this.cmsdWarehNameLabel = new JLabel();
    this.venderInfoPanel.add(this.cmsdWarehNameLabel,
                             new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));

    this.cmsdWarehNameLabel.setText(DataModel.getDefault().
                                    getLabel("CMSD_WAREH.CMSD_WAREH_NAME"));
    this.cmsdWarehNameField = new JdbTextField();
    this.cmsdWarehNameField.setEditable(false);
    this.venderInfoPanel.add(this.cmsdWarehNameField,
                             new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.cmsdWarehNameField.setDataSet(this.masterDataSet);
    this.cmsdWarehNameField.setColumnName("CMSD_WAREH_NAME");

    this.majorProdLabel = new JLabel();
    this.venderInfoPanel.add(this.majorProdLabel,
                             new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));

    this.majorProdLabel.setText(DataModel.getDefault().
                                getLabel("VENDER.MAJOR_PROD"));
    this.majorProdField = new JdbTextField();
    this.venderInfoPanel.add(this.majorProdField,
                             new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.majorProdField.setDataSet(this.masterDataSet);
    this.majorProdField.setColumnName("MAJOR_PROD");

    this.vdrStatusLabel = new JLabel();
    this.venderInfoPanel.add(this.vdrStatusLabel,
                             new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.vdrStatusLabel.setForeground(SystemColor.activeCaption);
    this.vdrStatusLabel.setText(DataModel.getDefault().
                                getLabel("VENDER.VDR_STATUS"));

    this.vdrStatusComboBox = new JdbComboBox();
    this.venderInfoPanel.add(this.vdrStatusComboBox,
                             new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.vdrStatusComboBox.setDataSet(this.masterDataSet);
    this.vdrStatusComboBox.setColumnName("VDR_STATUS_DESC");

    this.venderFillerPanel = new JPanel();
    this.venderFillerPanel.setLayout(new BorderLayout());
    this.venderInfoPanel.add(this.venderFillerPanel,
                             new GridBagConstraints(2, 12, 1, 1, 0.0, 1.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    NONE,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));

    // The load listener is attached before the data set is opened. ATTR_TYPE and ATTR_VAL are its
    // only columns, and beforeSave matches rows by ATTR_TYPE.
    this.venderAttrDataSet = new StorageDataSet();
    this.venderAttrDataSet.addLoadListener(new VenderAttrDataSetLoadListener());
    Column vdrAttr_ATTR_TYPEcolumn = new Column();
    vdrAttr_ATTR_TYPEcolumn.setModel("VDR_ATTR.ATTR_TYPE");
    Column vdrAttr_ATTR_VALcolumn = new Column();
    vdrAttr_ATTR_VALcolumn.setModel("VDR_ATTR.ATTR_VAL");
    this.venderAttrDataSet.setColumns(new Column[] {vdrAttr_ATTR_TYPEcolumn,
                                      vdrAttr_ATTR_VALcolumn});
    // Opened empty here. Rows arrive through master-detail loading and are mirrored into the panel
    // by the load listener.
    this.venderAttrDataSet.open();
    this.venderAttrPanel = new JPanel();
    this.venderAttrPanel.setName("venderAttrPanel");
    this.infoTabs.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
        "PROPERTY_OF"),
        DataModel.getDefault().getCaption("VENDER")), null,
                         this.venderAttrPanel, null);
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[] {5, 0, 5};
    gridBagLayout6.columnWidths = new int[] {5, 0, 5};
    this.venderAttrPanel.setLayout(gridBagLayout6);

    // The property panel sits in row 1 without vertical weight, and the filler in row 2 takes the
    // rest, so the editors stay at the top.
    this.attrListPanel = new PropertyListPanel();
    this.venderAttrPanel.add(this.attrListPanel,
                             new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    BOTH,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
    this.attrFillerPanel = new JPanel();
    this.venderAttrPanel.add(this.attrFillerPanel,
                             new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.
                                                    BOTH,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));

    this.manCondPanel = new JPanel();
    this.manCondPanel.setLayout(new BorderLayout());
    this.infoTabs.addTab(DataModel.getDefault().getCaption("PARTNER.MAN_COND"),
                         null, this.manCondPanel,
                         null);
    this.manCondScrollPane = new JScrollPane();
    this.manCondPanel.add(this.manCondScrollPane, BorderLayout.CENTER);

    this.manCondArea = new JdbTextArea();
    this.manCondArea.setDataSet(this.masterDataSet);
    this.manCondArea.setColumnName("MAN_COND");
    this.manCondScrollPane.setViewportView(this.manCondArea);

    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    this.infoTabs.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"),
                         null,
                         this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane, BorderLayout.CENTER);

    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);

    // Operator code, operator name and update time sit at the east end of the form footer, read
    // from masterDataSet.
    this.footerPanel = new JPanel();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.rowHeights = new int[] {5, 0, 5};
    gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
    this.footerPanel.setLayout(gridBagLayout7);
    this.formFooterPanel.add(this.footerPanel, BorderLayout.EAST);

    this.oprLabel = new JLabel();
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.footerPanel.add(this.oprLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.oprCodeLabel = new JdbLabel();
    this.oprCodeLabel.setDataSet(this.masterDataSet);
    this.oprCodeLabel.setColumnName("OPR_CODE");
    this.footerPanel.add(this.oprCodeLabel,
                         new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.oprNameLabel = new JdbLabel();
    this.oprNameLabel.setDataSet(this.masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.footerPanel.add(this.oprNameLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.updTimeLabel = new JLabel();
    this.updTimeLabel.setText(DataModel.getDefault().
                              getLabel("SYS_UNIT.UPD_TIME"));
    this.footerPanel.add(this.updTimeLabel,
                         new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.updTimeDbLabel = new JdbLabel();
    this.updTimeDbLabel.setDataSet(this.masterDataSet);
    this.updTimeDbLabel.setColumnName("UPD_TIME");
    this.footerPanel.add(this.updTimeDbLabel,
                         new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    // The west-side footer holds the two object labels that showRowStatus toggles. Both start
    // hidden.
    this.footerBeforePanel = new JPanel();
    this.formFooterPanel.add(this.footerBeforePanel, BorderLayout.BEFORE_LINE_BEGINS);

    this.extendObjectLabel = new JLabel();
    // The text is built from the EXTEND_OBJECT caption with the PARTNER caption inserted, and the
    // new-object label is built the same way from NEW_OBJECT.
    this.extendObjectLabel.setText(MessageFormat.format(DataModel.getDefault().
        getCaption("EXTEND_OBJECT"),
        DataModel.getDefault().
        getCaption("PARTNER")));
    this.extendObjectLabel.setVisible(false);
    this.footerBeforePanel.add(this.extendObjectLabel);

    this.newObjectLabel = new JLabel();
    this.newObjectLabel.setText(MessageFormat.format(DataModel.getDefault().
        getCaption("NEW_OBJECT"),
        DataModel.getDefault().
        getCaption("PARTNER")));
    this.newObjectLabel.setVisible(false);
    this.footerBeforePanel.add(this.newObjectLabel);

  }

  /**
   * Binds one picker to the query condition items listed here. pick chooses a dialog by item name,
   * allows several selections, and returns unit numbers, unit codes or personnel codes according
   * to the item.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
                                    "CPD_PU_WAREH_NUM", "CPD_RP_WAREH_NUM",
                                    "CMSD_WAREH_NUM", "DFLT_PU_WAREH_NUM",
                                    "DFLT_RP_WAREH_NUM", "DFLT_SL_WAREH_NUM",
                                    "DFLT_RS_WAREH_NUM", "DFLT_INF_WAREH_NUM",
                                    "DFLT_TRAN_WAREH_NUM",
                                    "DFLT_REP_WAREH_NUM", "DFLT_RHD_WAREH_NUM",
                                    "LM_CODE", "CTRL_UNIT_CODE",
                                    "DFLT_FWDR_NUM", "OPR_CODE", "VENDER_NUM",
                                    "VENDER_CODE"}, new ConditionValuePickable() {
      // Every picker returns one string for a single selection and a string array for several; a
      // cancelled dialog returns false and leaves the condition value unchanged.
      public boolean pick(ConditionItem item,
                          VariantHolder<Object> value) {
        Object values = null;
        String itemName = item.name;
        // Owner-based dialogs are scoped to the session's OWNER_ID, the same owner the CPD and
        // forwarder validators use.
        BigDecimal ctrlUnitId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");
        // Warehouse, forwarder and vender number items all open the owner unit dialog and differ
        // only in unit type: DFLT_FWDR_NUM gives FW, VENDER_NUM gives VD, and every other item in
        // this test gives WH.
        if (itemName.equals("CPD_PU_WAREH_NUM") ||
            itemName.equals("CPD_RP_WAREH_NUM") ||
            itemName.equals("CMSD_WAREH_NUM") ||
            itemName.equals("DFLT_PU_WAREH_NUM") ||
            itemName.equals("DFLT_RP_WAREH_NUM") ||
            itemName.equals("DFLT_SL_WAREH_NUM") ||
            itemName.equals("DFLT_RS_WAREH_NUM") ||
            itemName.equals("DFLT_INF_WAREH_NUM") ||
            itemName.equals("DFLT_TRAN_WAREH_NUM") ||
            item.name.equals("DFLT_REP_WAREH_NUM") ||
            item.name.equals("DFLT_RHD_WAREH_NUM") ||
            itemName.equals("DFLT_FWDR_NUM") ||
            itemName.equals("VENDER_NUM")) {
          String unitType = "WH";
          if (itemName.equals("DFLT_FWDR_NUM")) {
            unitType = "FW";
          }
          else if (itemName.equals("VENDER_NUM")) {
            unitType = "VD";
          }
          // Unlike the column pickers, which pass false as the first flag, the condition picker
          // passes true, which matches its handling of several returned records.
          RecordSet records = SysOwnerUnitSelectDialog.select(VenderFrame.this,
              ctrlUnitId, unitType, null, true, true);
          if (records != null) {
            if (records.recordCount() > 1) {
              String[] codes = new String[records.recordCount()];
              for (int i = 0; i < records.recordCount(); i++) {
                codes[i] = records.getRecord(i).getField("UNIT_NUM").getString();
              }
              values = codes;
            }
            else {
              values = records.getRecord(0).getField("UNIT_NUM").getString();
            }
          }

        }
        else if (itemName.equals("OPR_CODE")) {
          // Operator codes come from the owner's personnel of type US and are returned as
          // PRSNL_CODE values.
          RecordSet records = SysOwnerPersonnelSelectDialog.select(
              VenderFrame.this,
              ctrlUnitId, "US", null, true, true);
          if (records != null) {
            if (records.recordCount() > 1) {
              String[] codes = new String[records.recordCount()];
              for (int i = 0; i < records.recordCount(); i++) {
                codes[i] = records.getRecord(i).getField("PRSNL_CODE").getString();
              }
              values = codes;
            }
            else {
              values = records.getRecord(0).getField("PRSNL_CODE").getString();
            }
          }
        }
        else if (itemName.equals("CTRL_UNIT_CODE") ||
                 itemName.equals("VENDER_CODE")) {
          // CTRL_UNIT_CODE passes a null type and VENDER_CODE the type VD. Both return UNIT_CODE
          // rather than UNIT_NUM, because these conditions compare codes.
          String parentName = null;
          if (itemName.equals("VENDER_CODE")) {
            parentName = "VD";
          }
          RecordSet records = SysOwnerUnitSelectDialog.select(VenderFrame.this,
              ctrlUnitId, parentName, null, true, true);
          if (records != null) {
            if (records.recordCount() > 1) {
              String[] codes = new String[records.recordCount()];
              for (int i = 0; i < records.recordCount(); i++) {
                codes[i] = records.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
              values = codes;
            }
            else {
              values = records.getRecord(0).getField("UNIT_CODE").getString();
            }
          }

        }
        else if (itemName.equals("LM_CODE")) {
          // LM codes are chosen from all personnel, without the owner filter the other pickers
          // use.
          RecordSet records = SysPersonnelSelectDialog.select(VenderFrame.this,
              null, true, true);
          if (records != null) {
            if (records.recordCount() > 1) {
              String[] codes = new String[records.recordCount()];
              for (int i = 0; i < records.recordCount(); i++) {
                codes[i] = records.getRecord(i).getField("PRSNL_CODE").getString();
              }
              values = codes;
            }
            else {
              values = records.getRecord(0).getField("PRSNL_CODE").getString();
            }
          }

        }
        if (values != null) {
          value.value = values;
          return true;
        }
        return false;
      }
    });

  }

  /**
   * Components whose enabled state showStatus sets as one group. prepared adds the attribute
   * editors here.
   */
  private ArrayList<DataSetAware> awareComponents
      = new ArrayList<DataSetAware> ();

  /**
   * Edit listener on masterDataSet. Only inserted is overridden, so it acts on new rows alone.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Runs for each new master row. The fixed defaults are written with setString, and the
     * template values are then converted to each target column's type by getValueFromField before
     * setVariant.
     */
    public void inserted(DataSet ds) {
      // New rows start as active and shared with these codes; a template vender, if configured,
      // then overwrites the non-identity fields.
      ds.setString("VDR_STATUS", "A");
      ds.setString("PTNR_STATUS", "A");
      ds.setString("UNIT_STATUS", "A");
      ds.setString("SHARED", "T");
      ds.setString("RECRUITABLE", "T");
      ds.setString("PSA_CTLR", "E");

      if (templetVenderRecord != null) {
        // Walks the template's fields by format position, and a field is copied only when
        // masterDataSet has a column of that name. startsWith drops whole groups, for example
        // DFLT_PU_WAREH_ID, _NUM and _NAME. The DFLT_REP and DFLT_RHD warehouse fields and the CPD
        // and CMSD warehouse fields are still copied.
        for (int i=0;i<templetVenderRecord.fieldCount();i++) {
          String fieldName = templetVenderRecord.getFormat().getFields().get(i).getName();
          // Identity, audit, control-unit and most default-warehouse fields are never copied from
          // the template, so each new vender gets its own values for these.
          if (fieldName.equals("VENDER_ID") ||
              fieldName.equals("VENDER_CODE") ||
              fieldName.equals("VENDER_NUM") ||
              fieldName.equals("VENDER_NAME") ||
              fieldName.equals("OWNER_ID") ||
              fieldName.equals("OPR_ID") ||
              fieldName.equals("OPR_CODE") ||
              fieldName.equals("OPR_NAME") ||
              fieldName.equals("UPD_TIME") ||
              fieldName.startsWith("DFLT_PU_WAREH") ||
              fieldName.startsWith("DFLT_RP_WAREH") ||
              fieldName.startsWith("DFLT_SL_WAREH") ||
              fieldName.startsWith("DFLT_RS_WAREH") ||
              fieldName.startsWith("DFLT_INF_WAREH") ||
              fieldName.startsWith("DFLT_TRAN_WAREH") ||
              fieldName.equals("CTRL_UNIT_ID") ||
              fieldName.equals("CTRL_UNIT_CODE") ||
              fieldName.equals("CTRL_UNIT_NAME")
              ) {
            continue;
          }
          if (ds.hasColumn(fieldName) != null) {
            ds.setVariant(fieldName,DataSetHelper.getValueFromField(ds.getColumn(fieldName).getDataType(),templetVenderRecord.getField(fieldName)));
          }
        }
      }

      // An exception while clearing the panel is dropped so that the insert itself still goes
      // through.
      try {
        // Clears the property panel so a new row does not show the previous vender's attributes.
        attrListPanel.load(null);
      }
      catch (Exception ex) {
      }
    }

  }

  private class MasterDataSetLmCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Turns a typed personnel code into LM_ID and LM_NAME. The code returned by the lookup or
     * stored by the picker replaces the typed text, so the column holds the code exactly as the
     * personnel record has it.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      // An emptied code also clears the ID and name, so no stale key is left behind. The code
      // itself becomes an assigned null instead of an empty string.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("LM_ID");
        ds.setAssignedNull("LM_NAME");
      }
      else {
        if (lmRecord == null ||
            !lmRecord.getField("PRSNL_CODE").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysPersonnelHelper.get(null, newValue.toString(), null,
                                          true, VenderFrame.this, record,
                                          errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            lmRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(lmRecord.getField("PRSNL_CODE").getString());
          }
          catch (Exception e) {
            // Any failure of the lookup, including a false result, is rethrown as a
            // DataAwareException tied to this column and to lmCodeField, carrying the server's
            // message.
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         lmCodeField);
          }
        } // eof if
        ds.setBigDecimal("LM_ID",
                         lmRecord.getField("PRSNL_ID").getNumber());
        ds.setString("LM_NAME",
                     lmRecord.getField("FULL_NAME").getString());
        lmRecord = null;
      }
    }

  }

  private class MasterDataSetLmCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the personnel dialog for a single choice, keeps the chosen record in lmRecord and
     * returns its code as a string Variant. It returns null when no record set comes back.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysPersonnelSelectDialog.select(VenderFrame.this, null,
          false, true);
      if (res != null) {
        lmRecord = res.getRecord(0);
        Variant prsnlCode = new Variant(Variant.STRING);
        prsnlCode.setString(lmRecord.getField("PRSNL_CODE").getString());
        return prsnlCode;
      }
      return null;
    }
  }

  private class MasterDataSetVdrCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Checks the code rule and trims the value. On a new row it then resolves the code against
     * existing partners, companies and units and copies the first match into the row. Only this
     * lookup is guarded by applyingRecord; the rule check and trimming come before that guard.
     */
    public void validate(DataSet ds, Column column, Variant newValue) throws
        Exception {
      if (unitCodeRule != null && unitCodeRule.length() > 0) {
        // The pattern is only checked when the trimmed value differs from the stored code, so
        // re-entering an existing code never fails a rule that was added later.
        if (! masterDataSet.getString("VENDER_CODE").equals(newValue.getString().trim())) {
          // Compiled from unitCodeRule on each call and matched against the whole trimmed value.
          // For example, the rule [A-Z]{2}[0-9]{3} accepts "AB123" and rejects "AB12".
          venderCodePattern = Pattern.compile(unitCodeRule);
          if (!venderCodePattern.matcher(newValue.getString().trim()).matches()) {
            throw new Exception(java.text.MessageFormat.format(DataModel.
                getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                DataModel.getDefault().getCaption("VENDER.VENDER_CODE")));
          }
        }
      }
      // Stores the trimmed value, so " V01 " becomes "V01" before the lookup uses it.
      newValue.setString(newValue.getString().trim());

      if (applyingRecord) {
        return;
      }
      // Looking up an existing partner or company only applies to a row being inserted; on an
      // existing row a changed code is trimmed and checked against the pattern but not resolved.
      if (!ds.isEditingNewRow()) {
        return;
      }
      // On a new row, an emptied code also empties VENDER_ID. The showRowStatus call at the end
      // then shows the new-object label instead of the extend label.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("VENDER_ID");
      }
      else {
        VariantHolder record = new VariantHolder();
        record.value = new TransientRecordSet();
        VariantHolder errorCode = new VariantHolder();

        // The partner lookup is scoped to the session owner. The company and unit lookups below
        // take the code alone.
        BigDecimal ctrlUnitId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");
        try {
          // A partner is tried first, keyed by {code, owner}. Only when it returns false are the
          // company and then the general unit lookup tried.
          Partner ptnr = new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession())
              .newStub(Partner.class);
          // Resolution order is partner first, then company, then any system unit; the first
          // source that knows the code supplies VENDER_ID and the copied fields.
          if (ptnr.get(new Object[] {newValue.getString(), ctrlUnitId},
                       record, errorCode)) {
            Record newRecord = ((RecordSet) record.value).getRecord(0);

            // The flag is cleared in finally so a failed copy cannot leave every lookup validator
            // disabled.
            applyingRecord = true;
            try {
              for (int i = 0; i < newRecord.fieldCount(); i++) {
                String fieldName = newRecord.getFormat().
                                    getFields().get(i).getName();
                // The partner's own ID, code, name and number are renamed onto the vender columns;
                // operator and update-time fields are skipped so the row keeps its own audit
                // values.
                if (fieldName.equals("PTNR_ID")) {
                  // The partner's ID, code, name and number go to the vender columns.
                  // getValueFromField converts each field to the target column's data type.
                  ds.setVariant("VENDER_ID",
                                DataSetHelper.getValueFromField(ds.
                      getColumn("VENDER_ID").getDataType(),
                      newRecord.getField(fieldName)));
                }
                else if (fieldName.equals("PTNR_CODE")) {
                  ds.setVariant("VENDER_CODE",
                                DataSetHelper.getValueFromField(ds.
                      getColumn("VENDER_CODE").getDataType(),
                      newRecord.getField(fieldName)));
                }
                else if (fieldName.equals("PTNR_NAME")) {
                  ds.setVariant("VENDER_NAME",
                                DataSetHelper.getValueFromField(ds.
                      getColumn("VENDER_NAME").getDataType(),
                      newRecord.getField(fieldName)));
                }
                else if (fieldName.equals("PTNR_NUM")) {
                  ds.setVariant("VENDER_NUM",
                                DataSetHelper.getValueFromField(ds.
                      getColumn("VENDER_NUM").getDataType(),
                      newRecord.getField(fieldName)));
                }
                else if (fieldName.equals("OPR_ID") ||
                         fieldName.equals("OPR_CODE") ||
                         fieldName.equals("OPR_NAME") ||
                         fieldName.equals("UPD_TIME")) {
                  continue;
                }
                else if (ds.hasColumn(fieldName) != null) {
                  // Any other partner field is copied only when the master set has a column of the
                  // same name. Fields with no matching column are ignored.
                  ds.setVariant(fieldName,
                                DataSetHelper.getValueFromField(ds.getColumn(
                      fieldName).getDataType(), newRecord.getField(fieldName)));
                }
              }
            }
            finally {
              applyingRecord = false;
            }

          }
          else {
            // A company is tried only when no partner matched. Its COMPANY_ID becomes VENDER_ID,
            // and COMPANY_CODE and COMPANY_NAME fill the code and name.
            Company unit = new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession())
                .newStub(Company.class);

            if (unit.get(newValue.getString(), record, errorCode)) {
              Record newRecord = ((RecordSet) record.value).getRecord(0);

              applyingRecord = true;
              try {
                for (int i = 0; i < newRecord.fieldCount(); i++) {
                  String fieldName = newRecord.getFormat().
                                      getFields().get(i).getName();
                  if (fieldName.equals("COMPANY_ID")) {
                    ds.setVariant("VENDER_ID",
                                  DataSetHelper.getValueFromField(ds.
                        getColumn("VENDER_ID").getDataType(),
                        newRecord.getField(fieldName)));
                  }
                  else if (fieldName.equals("UNIT_ID")) {
                    // The company record's UNIT_ID is skipped so it cannot overwrite VENDER_ID,
                    // which comes from COMPANY_ID.
                    continue;
                  }
                  else if (fieldName.equals("COMPANY_CODE")) {
                    ds.setVariant("VENDER_CODE",
                                  DataSetHelper.getValueFromField(ds.
                        getColumn("VENDER_CODE").getDataType(),
                        newRecord.getField(fieldName)));
                  }
                  else if (fieldName.equals("COMPANY_NAME")) {
                    ds.setVariant("VENDER_NAME",
                                  DataSetHelper.getValueFromField(ds.
                        getColumn("VENDER_NAME").getDataType(),
                        newRecord.getField(fieldName)));
                  }
                  else if (fieldName.equals("OPR_ID") ||
                           fieldName.equals("OPR_CODE") ||
                           fieldName.equals("OPR_NAME") ||
                           fieldName.equals("UPD_TIME")) {
                    continue;
                  }

                  else if (ds.hasColumn(fieldName) != null) {
                    ds.setVariant(fieldName,
                                  DataSetHelper.getValueFromField(ds.getColumn(
                        fieldName).getDataType(), newRecord.getField(fieldName)));
                  }
                }
              }
              finally {
                applyingRecord = false;
              }
            }
            else if (SysUnitHelper.get(null, newValue.toString(), null, true,
                                       VenderFrame.this, record, errorCode)) {
              // The last source is any unit, with no owner or type filter. Its UNIT_CODE also
              // replaces the typed value, so the stored code matches the unit exactly.
              Record newRecord = ( (RecordSet) record.value).getRecord(0);
              newValue.setString(newRecord.getField("UNIT_CODE").getString());
              applyingRecord = true;
              try {
                for (int i = 0; i < newRecord.fieldCount(); i++) {
                  String fieldName
                      = newRecord.getFormat().getFields().
                         get(i).getName();
                  if (fieldName.equals("UNIT_CODE")) {
                    ds.setVariant("VENDER_CODE",
                                  DataSetHelper.getValueFromField(ds.
                        getColumn("VENDER_CODE").getDataType(),
                        newRecord.getField(fieldName)));
                  }
                  else if (fieldName.equals("UNIT_ID")) {
                    ds.setVariant("VENDER_ID",
                                  DataSetHelper.getValueFromField(ds.
                        getColumn("VENDER_ID").getDataType(),
                        newRecord.getField(fieldName)));
                  }
                  else if (fieldName.equals("UNIT_NAME")) {
                    ds.setVariant("VENDER_NAME",
                                  DataSetHelper.getValueFromField(ds.
                        getColumn("VENDER_NAME").getDataType(),
                        newRecord.getField(fieldName)));
                  }
                  else if (fieldName.equals("OPR_ID") ||
                           fieldName.equals("OPR_CODE") ||
                           fieldName.equals("OPR_NAME") ||
                           fieldName.equals("UPD_TIME")) {
                    continue;
                  }
                  else if (ds.hasColumn(fieldName) != null) {
                    ds.setVariant(fieldName,
                                  DataSetHelper.getValueFromField(ds.
                        getColumn(fieldName).getDataType(),
                        newRecord.getField(fieldName)));
                  }
                }
              }
              finally {
                applyingRecord = false;
              }
            }
            else {
              // With no match the code is kept, but ID and name are emptied, so the footer shows
              // the new-object label.
              ds.setAssignedNull("VENDER_ID");
              ds.setAssignedNull("VENDER_NAME");
            }
          }
        }
        catch (Exception e) {
          // Any exception from the remote lookups or the copies is reported against this column
          // and venderCodeField with the original message.
          throw new DataAwareException(10, e.getMessage(), column,
                                       venderCodeField);
        }
      }
      // Refreshes the enabled state and the new or extended object labels, which depend on whether
      // VENDER_ID was just filled.
      showRowStatus();
    }
  }

  private class MasterDataSetVdrCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the unit dialog without owner or type filter and returns only the chosen UNIT_CODE. No
     * record is cached, so on a new row the validator runs the full partner, company and unit
     * lookup for a picked code as well.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysUnitSelectDialog.select(VenderFrame.this,
                                              null, null, false, false);
      if (res != null) {
        Variant venderCode = new Variant(Variant.STRING);
        venderCode.setString(res.getRecord(0).getField("UNIT_CODE").getString());
        return venderCode;
      }
      return null;
    }
  }

  /**
   * Set while a looked-up record is copied into the row, so the column validators it triggers
   * return early and do not start nested lookups.
   */
  private boolean applyingRecord = false;

  private class MasterDataSetCpdRpWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a typed number among the current owner's WH units and fills CPD_RP_WAREH_ID and
     * CPD_RP_WAREH_NAME. The UNIT_NUM found replaces the typed text, and an empty value clears
     * both target columns.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("CPD_RP_WAREH_ID");
        ds.setAssignedNull("CPD_RP_WAREH_NAME");
      }
      else {
        if (cpdRpWarehRecord == null ||
            !cpdRpWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                     getEnv("OWNER_ID"), newValue.toString(),
                                     "WH", true, VenderFrame.this, record,
                                     errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            cpdRpWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(cpdRpWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         cpdRpWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("CPD_RP_WAREH_ID",
                         cpdRpWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("CPD_RP_WAREH_NAME",
                     cpdRpWarehRecord.getField("UNIT_NAME").getString());
        cpdRpWarehRecord = null;
      }
    }

  }

  private class MasterDataSetCpdRpWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // Single-choice dialog over the owner's WH units, the same scope as the validator, so a
      // picked number passes that validator unchanged.
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
          null, false, true);
      if (res != null) {
        cpdRpWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(cpdRpWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private Record dfltPuWarehRecord = null;
  private Record dfltRpWarehRecord = null;
  private Record dfltSlWarehRecord = null;
  private Record dfltRsWarehRecord = null;
  private Record dfltInfWarehRecord = null;
  private Record dfltTranWarehRecord = null;
  private Record cpdRpWarehRecord = null;
  private Record cmsdWarehRecord = null;
  /**
   * Each of these records holds a picker's selection from its customEdit until the matching
   * validate consumes it; validate skips the server lookup when the typed value equals the
   * record's number or code.
   */
  private Record cpdPuWarehRecord = null;
  private Record dfltFwdrRecord = null;
  private Record dfltRepWarehRecord = null;
  private Record dfltRhdWarehRecord = null;
  private Record lmRecord = null;
  /**
   * Set by prepareData when a template vender was found, otherwise null. inserted copies its
   * fields into every new row.
   */
  private Record templetVenderRecord = null;

  private class MasterDataSetCmsdWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Fills CMSD_WAREH_ID and CMSD_WAREH_NAME from the unit found among the current owner's units.
     * An empty number clears both.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("CMSD_WAREH_ID");
        ds.setAssignedNull("CMSD_WAREH_NAME");
      }
      else {
        if (cmsdWarehRecord == null ||
            !cmsdWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {

            // The consignment warehouse uses unit type DW, while the other CPD warehouses use WH.
            if (! (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                     getEnv("OWNER_ID"), newValue.toString(),
                                     "DW", true, VenderFrame.this, record,
                                     errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            cmsdWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(cmsdWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         cmsdWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("CMSD_WAREH_ID",
                         cmsdWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("CMSD_WAREH_NAME",
                     cmsdWarehRecord.getField("UNIT_NAME").getString());
        cmsdWarehRecord = null;
      }
    }

  }

  private class MasterDataSetCmsdWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Picker limited to the owner's DW units, matching the type its validator checks.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "DW",
          null, false, true);
      if (res != null) {
        cmsdWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(cmsdWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetCpdPuWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Owner-scoped WH lookup that fills CPD_PU_WAREH_ID and CPD_PU_WAREH_NAME. An empty number
     * clears both, and a found number replaces the typed one.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("CPD_PU_WAREH_ID");
        ds.setAssignedNull("CPD_PU_WAREH_NAME");
      }
      else {
        if (cpdPuWarehRecord == null ||
            !cpdPuWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                     getEnv("OWNER_ID"), newValue.toString(),
                                     "WH", true, VenderFrame.this, record,
                                     errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            cpdPuWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(cpdPuWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         cpdPuWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("CPD_PU_WAREH_ID",
                         cpdPuWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("CPD_PU_WAREH_NAME",
                     cpdPuWarehRecord.getField("UNIT_NAME").getString());
        cpdPuWarehRecord = null;
      }
    }

  }

  private class MasterDataSetCpdPuWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Picker for CPD_PU_WAREH_NUM with the same owner and WH type as its validator.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
          null, false, true);
      if (res != null) {
        cpdPuWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(cpdPuWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltFwdrNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Forwarders are the owner's units of type FW. The UNIT_ID and UNIT_NAME found become
     * DFLT_FWDR_ID and DFLT_FWDR_NAME.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_FWDR_ID");
        ds.setAssignedNull("DFLT_FWDR_NAME");
      }
      else {
        if (dfltFwdrRecord == null ||
            !dfltFwdrRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysUnitHelper.get( (BigDecimal) Consumer.getDefaultConsumer().
                                     getEnv("OWNER_ID"), newValue.toString(),
                                     "FW", true, VenderFrame.this, record,
                                     errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltFwdrRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltFwdrRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltFwdrNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_FWDR_ID",
                         dfltFwdrRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_FWDR_NAME",
                     dfltFwdrRecord.getField("UNIT_NAME").getString());
        dfltFwdrRecord = null;
      }
    }

  }

  private class MasterDataSetDfltFwdrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Forwarder picker with the same FW filter. prepareConditions also uses FW for the
     * DFLT_FWDR_NUM condition.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "FW",
          null, false, true);
      if (res != null) {
        dfltFwdrRecord = res.getRecord(0);
        Variant unitNum = new Variant(Variant.STRING);
        unitNum.setString(dfltFwdrRecord.getField("UNIT_NUM").getString());
        return unitNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltPuWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Fills DFLT_PU_WAREH_ID and DFLT_PU_WAREH_NAME. On a new row whose code matched no existing
     * object, VENDER_ID is null, and that null is what the lookup receives as its owner.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_PU_WAREH_ID");
        ds.setAssignedNull("DFLT_PU_WAREH_NAME");
      }
      else {
        if (dfltPuWarehRecord == null ||
            !dfltPuWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            // Purchase and return-receiving warehouses are looked up under the vender's own ID and
            // limited to the receivable warehouse types; the other default warehouses use the
            // deliverable types or plain warehouse type.
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(),
                                     receivableWarehouseTypes,
                                     true, VenderFrame.this, record, errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltPuWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltPuWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltPuWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_PU_WAREH_ID",
                         dfltPuWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_PU_WAREH_NAME",
                     dfltPuWarehRecord.getField("UNIT_NAME").getString());
        dfltPuWarehRecord = null;
      }
    }

  }

  /**
   * Semicolon-separated unit type lists built in prepareData, for example "WH;DW". Each falls back
   * to "WH" when its setting is empty.
   */
  private String deliverableWarehouseTypes;
  private String receivableWarehouseTypes;
  /**
   * Set from ADDRESS_MANUAL_EDITING_DISABLED in prepareData. prepared uses it to take the five
   * address fields out of updateComponentsEnabled.
   */
  private boolean addressEditingDisabled = false;

  private class MasterDataSetDfltPuWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Picker under the row's VENDER_ID with the receivable types, the same scope its validator
     * accepts.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"),
          receivableWarehouseTypes, null, false, true);
      if (res != null) {
        dfltPuWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltPuWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltRpWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * DFLT_RP_WAREH_NUM is resolved under the row's VENDER_ID with the deliverable types. The
     * result fills DFLT_RP_WAREH_ID and DFLT_RP_WAREH_NAME.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_RP_WAREH_ID");
        ds.setAssignedNull("DFLT_RP_WAREH_NAME");
      }
      else {
        if (dfltRpWarehRecord == null ||
            !dfltRpWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(),
                                     deliverableWarehouseTypes,
                                     true, VenderFrame.this, record, errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltRpWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltRpWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltRpWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_RP_WAREH_ID",
                         dfltRpWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_RP_WAREH_NAME",
                     dfltRpWarehRecord.getField("UNIT_NAME").getString());
        dfltRpWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltRpWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Deliverable-type picker under VENDER_ID for the DFLT_RP column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), deliverableWarehouseTypes,
          null, false, true);
      if (res != null) {
        dfltRpWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltRpWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltSlWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Same scope as the DFLT_RP lookup, deliverable types under VENDER_ID, writing the
     * DFLT_SL_WAREH columns.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_SL_WAREH_ID");
        ds.setAssignedNull("DFLT_SL_WAREH_NAME");
      }
      else {
        if (dfltSlWarehRecord == null ||
            !dfltSlWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(),
                                     deliverableWarehouseTypes,
                                     true, VenderFrame.this, record, errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltSlWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltSlWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltSlWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_SL_WAREH_ID",
                         dfltSlWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_SL_WAREH_NAME",
                     dfltSlWarehRecord.getField("UNIT_NAME").getString());
        dfltSlWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltSlWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Deliverable-type picker under VENDER_ID for the DFLT_SL column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), deliverableWarehouseTypes,
          null, false, true);
      if (res != null) {
        dfltSlWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltSlWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltRsWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Uses the receivable types under VENDER_ID, as DFLT_PU does, and fills the DFLT_RS_WAREH ID
     * and name.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_RS_WAREH_ID");
        ds.setAssignedNull("DFLT_RS_WAREH_NAME");
      }
      else {
        if (dfltRsWarehRecord == null ||
            !dfltRsWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();
          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(),
                                     receivableWarehouseTypes,
                                     true, VenderFrame.this, record, errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltRsWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltRsWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltRsWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_RS_WAREH_ID",
                         dfltRsWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_RS_WAREH_NAME",
                     dfltRsWarehRecord.getField("UNIT_NAME").getString());
        dfltRsWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltRsWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Receivable-type picker under VENDER_ID for the DFLT_RS column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), receivableWarehouseTypes,
          null, false, true);
      if (res != null) {
        dfltRsWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltRsWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltInfWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * The INF, TRAN, REP and RHD default warehouses use the fixed type WH under VENDER_ID instead
     * of the configured type lists. This one fills the DFLT_INF_WAREH columns.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_INF_WAREH_ID");
        ds.setAssignedNull("DFLT_INF_WAREH_NAME");
      }
      else {
        if (dfltInfWarehRecord == null ||
            !dfltInfWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();

          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(), "WH",
                                     true, VenderFrame.this, record, errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltInfWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltInfWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltInfWarehNumField);
          }
        } // eof if

        ds.setBigDecimal("DFLT_INF_WAREH_ID",
                         dfltInfWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_INF_WAREH_NAME",
                     dfltInfWarehRecord.getField("UNIT_NAME").getString());
        dfltInfWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltInfWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * WH picker under VENDER_ID for the DFLT_INF column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
      if (res != null) {
        dfltInfWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltInfWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltTranWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * WH lookup under VENDER_ID that fills DFLT_TRAN_WAREH_ID and DFLT_TRAN_WAREH_NAME. An empty
     * number clears both.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_TRAN_WAREH_ID");
        ds.setAssignedNull("DFLT_TRAN_WAREH_NAME");
      }
      else {
        if (dfltTranWarehRecord == null ||
            !dfltTranWarehRecord.getField("UNIT_NUM").getString().equals(
            newValue.getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();

          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(), "WH",
                                     true, VenderFrame.this, record, errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltTranWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltTranWarehRecord.getField("UNIT_NUM").
                               getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltTranWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_TRAN_WAREH_ID",
                         dfltTranWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_TRAN_WAREH_NAME",
                     dfltTranWarehRecord.getField("UNIT_NAME").getString());
        dfltTranWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltTranWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * WH picker under VENDER_ID for the DFLT_TRAN column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
      if (res != null) {
        dfltTranWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltTranWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltRepWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * WH lookup under VENDER_ID that fills DFLT_REP_WAREH_ID and DFLT_REP_WAREH_NAME. An empty
     * number clears both.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_REP_WAREH_ID");
        ds.setAssignedNull("DFLT_REP_WAREH_NAME");
      }
      else {
        if (dfltRepWarehRecord == null ||
            !dfltRepWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();

          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(),
                                     "WH", true, VenderFrame.this, record,
                                     errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltRepWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltRepWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltRepWarehNumField);
          }
        } // eof if

        ds.setBigDecimal("DFLT_REP_WAREH_ID",
                         dfltRepWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_REP_WAREH_NAME",
                     dfltRepWarehRecord.getField("UNIT_NAME").getString());
        dfltRepWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltRepWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * WH picker under VENDER_ID for the DFLT_REP column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
      if (res != null) {
        dfltRepWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltRepWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetDfltRhdWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * WH lookup under VENDER_ID that fills DFLT_RHD_WAREH_ID and DFLT_RHD_WAREH_NAME. An empty
     * number clears both.
     */
    public void validate(DataSet ds, Column column, Variant newValue) {
      if (applyingRecord) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("DFLT_RHD_WAREH_ID");
        ds.setAssignedNull("DFLT_RHD_WAREH_NAME");
      }
      else {
        if (dfltRhdWarehRecord == null ||
            !dfltRhdWarehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();

          try {
            if (! (SysUnitHelper.get( ds.getBigDecimal("VENDER_ID"),
                                     newValue.toString(),
                                     "WH", true, VenderFrame.this, record,
                                     errorCode))) {
              throw new Exception( (String) errorCode.value);
            }
            dfltRhdWarehRecord = ( (RecordSet) record.value).getRecord(0);
            newValue.setString(dfltRhdWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(), column,
                                         dfltRhdWarehNumField);
          }
        } // eof if
        ds.setBigDecimal("DFLT_RHD_WAREH_ID",
                         dfltRhdWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DFLT_RHD_WAREH_NAME",
                     dfltRhdWarehRecord.getField("UNIT_NAME").getString());
        dfltRhdWarehRecord = null;
      }
    }

  }

  private class MasterDataSetDfltRhdWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * WH picker under VENDER_ID for the DFLT_RHD column.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet res = SysOwnerUnitSelectDialog.select(VenderFrame.this,
          ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
      if (res != null) {
        dfltRhdWarehRecord = res.getRecord(0);
        Variant whNum = new Variant(Variant.STRING);
        whNum.setString(dfltRhdWarehRecord.getField("UNIT_NUM").getString());
        return whNum;
      }
      return null;
    }
  }

  private class MasterDataSetAddressColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // The address dialog edits all five parts together; the returned value is the rebuilt
      // address column so the field shows the composed text.
      String fieldPattern = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      // getAddress collects the current values named by the pattern. When edit returns null,
      // nothing is written and customEdit returns null as well.
      HashMap fields = AddressEditor.defaultEditor.edit(
          VenderFrame.this, "SYS_UNIT.ADDRESS",
          AddressEditor.getAddress(ds, fieldPattern));
      if (fields != null) {
        // setAddress writes every part back before the value is returned, so ADDRESS already holds
        // the composed text that customEdit hands back.
        AddressEditor.setAddress(ds, fieldPattern, fields);
        Variant addressValue = new Variant();
        addressValue.setString(ds.getString(column.getColumnName()));
        return addressValue;
      }
      return null;
    }
  }

  /**
   * The validators compile these strings again on each changed value and store the result in
   * venderCodePattern and venderNumPattern, so the pattern fields hold only the last one compiled.
   */
  private String unitCodeRule = "";
  private Pattern venderCodePattern;
  private String unitNumberRule = "";
  private Pattern venderNumPattern;

  private class MasterDataSetVdrNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Same rule handling as the vender code, with unitNumberRule taken from the VD entry, but no
     * lookup follows. For example, the rule VD[0-9]{4} accepts " VD0001 ", compared after trimming
     * and stored as "VD0001".
     */
    public void validate(DataSet ds, Column column, Variant newValue) throws
        Exception {
      if (unitNumberRule != null && unitNumberRule.length() > 0) {
        // As with the code, an unchanged number is accepted even if it no longer matches the
        // numbering rule.
        if (! masterDataSet.getString("VENDER_NUM").equals(newValue.getString().trim())) {
          venderNumPattern = Pattern.compile(unitNumberRule);
          if (!venderNumPattern.matcher(newValue.getString().trim()).matches()) {
            throw new Exception(java.text.MessageFormat.format(DataModel.
                getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                DataModel.getDefault().getCaption("VENDER.VENDER_NUM")));
          }
        }
      }
      newValue.setString(newValue.getString().trim());
    }

  }

  private class VenderAttrDataSetLoadListener implements LoadListener {
    /**
     * Refills the property panel whenever the attribute data set loads. Rows present are copied
     * into attrRecords and shown, and no rows clears the panel.
     */
    public void dataLoaded(LoadEvent e) {
      // The detail set is marked as loading while the panel is refilled, and the flag is cleared
      // in finally even when loading fails.
      detailLoadings.put(venderAttrDataSet, true);
      try {
        if (venderAttrDataSet.getRowCount() > 0) {
          attrRecords.clear();
          DataSetHelper.saveToRecordSet(venderAttrDataSet, attrRecords, true,
                                        null);
          attrListPanel.load(attrRecords);
        }
        else {
          attrListPanel.load(null);
        }
      }
      catch (Exception ex) {
        return;
      }
      finally {
        detailLoadings.put(venderAttrDataSet, false);
      }
    }

  }

  /**
   * Holds the last loaded attribute records, and afterCancel restores the panel from it.
   * beforeSave empties it, refills it with panel values and removes each entry that matched a
   * stored row.
   */
  private RecordSet attrRecords = new RecordSet();
}
