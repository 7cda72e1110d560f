/*
 * Shows and edits one company record, joined with its unit, contact, licence and default-warehouse
 * data, in a tabbed internal frame whose components are bound column by column to one
 * StorageDataSet. On the first open, a background worker loads four lookup record sets, three
 * address parameters and the user's rights. Its hook then fills the pick-list sets, locks address
 * components as the parameters and rights require, and, when viewing is allowed, refreshes the
 * record through ReadmeBean. Typed or picked warehouse numbers and personnel codes pass through
 * column validators that resolve them into hidden ids and read-only names, and each picker dialog
 * caches its chosen record in a field for the validator that runs next. The edit listener checks
 * the required columns and raises dataModified, which showStatus turns into the enabled state of
 * save, cancel and the bound components. Closing always goes through one handler that asks about
 * unsaved edits.
 */
package com.jalratro.crosslink.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.document.intf.Readme;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyJoinFrame;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Every listener and action is an inner class, so they all share this frame's flags, its cached
 * picker records and the one data set, unitDataSet, whose current row each bound component reads
 * and writes.
 */
public class ReadmeFrame extends FunctionFrame {
    /**
     * Records chosen in the pickers, each held only until the matching column validator consumes
     * it.
     */
    private Record purchaseWarehRecord = null;
    /**
     * Each cache pairs one picker with one validator. The picker's customEdit stores the first
     * chosen record, and the validator compares that record's number with the incoming value
     * before deciding whether it needs to call the server at all.
     */
    private Record rpWarehRecord = null;
    private Record slWarehRecord = null;
    private Record rsWarehRecord = null;
    private Record infWarehRecord = null;
    private Record tranWarehRecord = null;
    private Record repWarehRecord = null;
    private Record rhdWarehRecord = null;
    /**
     * lmRecord holds a personnel record rather than a warehouse, so its validator matches it on
     * PRSNL_CODE instead of UNIT_NUM.
     */
    private Record lmRecord = null;

    /**
     * Read from the ADDRESS_MANUAL_EDITING_DISABLED parameter in loadLookups on the worker thread.
     * When true, applyLookups locks the postcode-to-address fields, and the unit address dialog is
     * told not to offer manual text.
     */
    private boolean addressManualEditingDisabled = false;
    /**
     * Read from UNIT_MULTI_ADDRESS_ENABLED. When true, the address fields, the address finder and
     * the contact person are all locked, and it is also the only case in which the unit address
     * button stays visible and can be enabled.
     */
    private boolean multiAddressEnabled = false;
    /**
     * The privilege code read from UNIT_ADDRESS_PRIVILEGE, kept as a raw string. When it is null
     * or empty, loadPermissions treats address editing as needing no extra right.
     */
    private String addressPrivilege = null;
    
    /**
     * This one worker serves both the first-open load and later data set traffic, because the
     * provider and resolver built in initComponents are given this same instance. That sharing is
     * why the opening hook removes its own callbacks once it has run.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * True until the first open has started its background load.
     */
    private boolean pendingOpenLoad = true;
    /**
     * Set while address values are loaded straight into the row, so that validators and modify
     * tracking stay quiet.
     */
    private boolean suppressMasterEvents = false;
    /**
     * Set by loadPermissions from README_VIEW. Without it, the opening hook closes the frame
     * instead of refreshing the record.
     */
    private boolean viewAllowed = false;
    /**
     * Set from README_MODIFY. It gates save and cancel, the enabling of the bound components, and
     * whether the unit address dialog opens in editable mode.
     */
    private boolean modifyAllowed = false;
    /**
     * Computed in loadPermissions once addressPrivilege is known, and then read by applyLookups
     * and by UnitAddressAction.
     */
    private boolean addressEditAllowed;
    /**
     * Raised by the modifying listener and lowered by load, store and cancel. It drives showStatus
     * and the unsaved-changes prompt in internalFrameClosing, and the YES branch of that prompt
     * tests it again after the save has finished.
     */
    boolean dataModified = false;
    /**
     * Per-component enable overrides. Components mapped to false stay disabled regardless of
     * permissions.
     */
    private HashMap<DataSetAware, Boolean> dataAwareStates = new HashMap<>();

    /**
     * One instance acts as reader and writer for both the provider and the resolver, so refresh
     * and save go through the same remote Readme service.
     */
    private ReadmeBean readmeBean = new ReadmeBean();
    /**
     * Each action is shared with its toolbar button, so enabling or disabling the action in
     * showStatus enables or disables the button with it.
     */
    private CloseAction closeAction = new CloseAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
   	private HierarchyAction hierarchyAction = new HierarchyAction();
    private UnitAddressAction unitAddressAction = new UnitAddressAction();
    /**
     * These four lookup sets start out empty and are filled only in applyLookups. Until then the
     * description combos have no entries to pick from.
     */
    private StorageDataSet unitStatusSet;
    private StorageDataSet unitDataSet;
    private StorageDataSet licTypeSet;
    private StorageDataSet booleanSet;
    private JdbComboBox recruitableCombo;
    private JLabel recruitableLabel;
    private JPanel contactFillerPanel;
    private JdbTextField lmNameField;
    private JLabel lmNameLabel;
    private JdbButton lmCodeFindButton;
    private JdbTextField lmCodeField;
    private JPanel lmCodePanel;
    private JLabel lmCodeLabel;
    private JdbTextField addressField;
    private JdbTextField postcodeField;
    private JLabel postcodeLabel;
    private JdbTextField websiteField;
    private JLabel websiteLabel;
    private JdbTextField emailField;
    private JLabel emailLabel;
    private JdbTextField faxField;
    private JLabel faxLabel;
    private JdbTextField telField;
    private JLabel telLabel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private StorageDataSet sdPolicySet;
    private JdbComboBox sdPolicyCombo;
    private JLabel sdPolicyLabel;
    private JdbTextField bankAccountField;
    private JLabel bankAccountLabel;
    private JdbTextField bankField;
    private JLabel bankLabel;
    private JdbTextField regFundField;
    private JLabel regFundLabel;
    private JdbTextField locTaxNumField;
    private JLabel locTaxNumLabel;
    private JdbTextField natTaxNumField;
    private JLabel natTaxNumLabel;
    private JPanel headerPanel;
    private JPanel contentPanel;
    private JPanel remarksPanel;
    private JPanel contactPanel;
	private JButton hierarchyButton;
    private JPanel basicFillerPanel;
    private JdbLabel updTimeLabel;
    private JLabel updTimeTitleLabel;
    private JdbLabel oprNameLabel;
    private JdbLabel oprCodeLabel;
    private JdbComboBox unitStatusCombo;
    private JLabel unitStatusLabel;
    private JLabel oprLabel;
    private JPanel operatorPanel;
    private JPanel southLeftPanel;
    private JPanel southPanel;
    private JPanel companyFillerPanel;
	private JButton unitAddressButton;
    private JdbButton dfltInfWarehFindButton;
    private JdbTextField dfltInfWarehNumField;
    private JPanel dfltInfWarehPanel;
    private JdbTextField dfltRsWarehNameField;
    private JdbTextField dfltInfWarehNameField;
    private JdbButton dfltRsWarehFindButton;
    private JdbTextField dfltRsWarehNumField;
    private JPanel dfltRsWarehPanel;
    private JdbButton dfltSlWarehFindButton;
    private JdbTextField dfltSlWarehNumField;
    private JPanel dfltSlWarehPanel;
    private JdbTextField dfltSlWarehNameField;
    private JdbButton dfltRpWarehFindButton;
    private JdbTextField dfltRpWarehNumField;
    private JPanel dfltRpWarehPanel;
    private JdbTextField dfltRpWarehNameField;
    private JLabel dfltInfWarehNameLabel;
    private JLabel dfltInfWarehNumLabel;
    private JLabel dfltRsWarehNameLabel;
    private JLabel dfltRsWarehNumLabel;
    private JLabel dfltSlWarehNameLabel;
    private JLabel dfltSlWarehNumLabel;
    private JLabel dfltRpWarehNameLabel;
    private JLabel dfltRpWarehNumLabel;
    private JLabel dfltPuWarehNameLabel;
    private JdbTextField dfltPuWarehNameField;
    private JdbButton dfltPuWarehFindButton;
    private JdbTextField dfltPuWarehNumField;
    private JPanel dfltPuWarehPanel;
    private JLabel dfltPuWarehNumLabel;
    private JdbTextField seqNumField;
    private JLabel seqNumLabel;
    private JdbComboBox sharedCombo;
    private JLabel sharedLabel;
    private JdbTextField inputCodeField;
    private JLabel inputCodeLabel;
    private JdbTextField licNumField;
    private JLabel licNumLabel;
    private JdbComboBox licTypeCombo;
    private JLabel licTypeLabel;
    private JdbTextField ctrlUnitNameField;
    private JLabel ctrlUnitNameLabel;
    private JdbTextField ctrlUnitCodeField;
    private JLabel ctrlUnitCodeLabel;
    private JdbTextField companyCodeField;
    private JLabel companyCodeLabel;
    private JLabel companyNameLabel;
    private JdbTextField companyNameField;
    private JPanel basicInfoPanel;
    private JPanel companyInfoPanel;
    private JTabbedPane tabbedPane;
    private JButton cancelButton;
    private JButton saveButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel addressPanel;
    private JdbButton addressFindButton;
    private JLabel cityLabel;
    private JdbTextField cityField;
    private JLabel districtLabel;
    private JdbTextField districtField;
    private JLabel provinceLabel;
    private JdbTextField provinceField;
    private JLabel companyAddressLabel;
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
     * Builds the columns and components eagerly, but reads nothing from the server. The first load
     * waits until internalFrameOpened.
     */
    public ReadmeFrame() {
        // The initial size is overridden by pack below.
        setBounds(0, 0, 600, 500);

        // An exception from initComponents is only printed. The frame is still packed and
        // returned, holding whatever components were built before the failure.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
    }

    /**
     * The order of the steps matters. The columns are defined and the data set is opened first,
     * then the toolbar and south bar are built, and then each tab is laid out with components
     * bound by column names that must already exist in unitDataSet.
     */
    private void initComponents() throws Exception {
        unitStatusSet = new StorageDataSet();

        booleanSet = new StorageDataSet();

        licTypeSet = new StorageDataSet();

        sdPolicySet = new StorageDataSet();

        unitDataSet = new StorageDataSet();

        // Edit events feed the required-column checks and the modified flag, as handled in
        // DataSetEditListener.
        unitDataSet.addEditListener(new DataSetEditListener());
        // The store listener clears dataModified once saveChanges has written the pending changes
        // back.
        unitDataSet.addStoreListener(new DataSetStoreListener());
        // Rows are read and written through ReadmeBean on the shared worker.
        unitDataSet.setProvider(new RecordSetProvider(readmeBean, wireWorker));
        unitDataSet.setResolver(new DeltaRecordSetResolver(readmeBean,
                wireWorker));
        // The load listener fires after each refresh and resets the modified state, so a freshly
        // read row never counts as edited.
        unitDataSet.addLoadListener(new DataSetLoadListener());

        //---------- COMPANY.COMPANY_ID ----------
        Column companyIdColumn = new Column();

        // Hidden id and code columns sit behind the visible number, name and description columns.
        companyIdColumn.setVisible(0);
        // Later code refers to each column by the part of its model after the dot, for example
        // COMPANY_ID in the warehouse validators and in the unit address dialog call.
        companyIdColumn.setModel("COMPANY.COMPANY_ID");

        //---------- COMPANY.COMPANY_CODE ----------
        Column companyCodeColumn = new Column();

        // COMPANY_CODE and COMPANY_NAME are the two text columns that checkRequiredColumns
        // requires to be non-empty before any post.
        companyCodeColumn.setModel("COMPANY.COMPANY_CODE");

        //---------- COMPANY.COMPANY_NAME ----------
        Column companyNameColumn = new Column();

        companyNameColumn.setModel("COMPANY.COMPANY_NAME");

        //---------- SYS_UNIT.INPUT_CODE ----------
        Column inputCodeColumn = new Column();

        inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");

        //---------- SYS_UNIT.LIC_TYPE ----------
        Column licTypeColumn = new Column();

        // LIC_TYPE holds the code. The visible LIC_TYPE_DESC column below receives the description
        // shown in the licence combo.
        licTypeColumn.setVisible(0);
        licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");

        //---------- SYS_CODE_DESC.LIC_TYPE_DESC ----------
        Column licTypeDescColumn = new Column();

        licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
        // Picking a description copies its CODE into LIC_TYPE. The same pattern is used for
        // shared, recruitable, status and SD policy.
        licTypeDescColumn.setPickList(new PickListDescriptor(licTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "LIC_TYPE" }, "DESCRIPTION", true));

        //---------- SYS_UNIT.LIC_NUM ----------
        Column licNumColumn = new Column();

        licNumColumn.setModel("SYS_UNIT.LIC_NUM");

        //---------- SYS_UNIT.TEL_NUM ----------
        Column telNumColumn = new Column();

        telNumColumn.setModel("SYS_UNIT.TEL_NUM");

        //---------- SYS_UNIT.FAX_NUM ----------
        Column faxNumColumn = new Column();

        faxNumColumn.setModel("SYS_UNIT.FAX_NUM");

        //---------- SYS_UNIT.EMAIL_ADDR ----------
        Column emailAddrColumn = new Column();

        emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");

        //---------- SYS_UNIT.POSTCODE ----------
        Column postcodeColumn = new Column();

        postcodeColumn.setModel("SYS_UNIT.POSTCODE");

        //---------- SYS_UNIT.PROVINCE ----------
        Column provinceColumn = new Column();

        // Province, city and district are hidden column by column, yet the contact tab still binds
        // text fields to all three.
        provinceColumn.setVisible(0);
        provinceColumn.setModel("SYS_UNIT.PROVINCE");

        //---------- SYS_UNIT.CITY ----------
        Column cityColumn = new Column();

        cityColumn.setVisible(0);
        cityColumn.setModel("SYS_UNIT.CITY");

        //---------- SYS_UNIT.DISTRICT ----------
        Column districtColumn = new Column();

        districtColumn.setVisible(0);
        districtColumn.setModel("SYS_UNIT.DISTRICT");

        //---------- SYS_UNIT.ADDRESS ----------
        Column addressColumn = new Column();

        // The custom edit listener turns a request to edit ADDRESS into the address editor dialog,
        // whose result rewrites all five address columns at once rather than only this one.
        addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
        addressColumn.setCustomEditable(true);
        addressColumn.setModel("SYS_UNIT.ADDRESS");

        //---------- SYS_UNIT.WEBSITE ----------
        Column websiteColumn = new Column();

        websiteColumn.setModel("SYS_UNIT.WEBSITE");

        //---------- SYS_UNIT.LM_ID ----------
        Column lmIdColumn = new Column();

        // LM_ID is written only by the LM_CODE validator, which copies it from the resolved
        // person's PRSNL_ID.
        lmIdColumn.setVisible(0);
        lmIdColumn.setModel("SYS_UNIT.LM_ID");

        //---------- LM.LM_CODE ----------
        Column lmCodeColumn = new Column();

        lmCodeColumn.setModel("LM.LM_CODE");

        // The change listener validates both typed and picked codes, and the custom edit listener
        // opens the personnel picker. The picker caches its record in lmRecord so the validator
        // can skip a second lookup.
        lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
        lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());

        //---------- LM.LM_NAME ----------
        Column lmNameColumn = new Column();

        lmNameColumn.setModel("LM.LM_NAME");

        //---------- SYS_UNIT.SHARED ----------
        Column sharedColumn = new Column();

        // SHARED must be non-null before a post, as checkRequiredColumns tests. The user sets it
        // only through SHARED_DESC.
        sharedColumn.setVisible(0);
        sharedColumn.setModel("SYS_UNIT.SHARED");

        //---------- SYS_CODE_DESC.SHARED_DESC ----------
        Column sharedDescColumn = new Column();

        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
        // booleanSet feeds both this list and the recruitable list below, so one lookup load
        // serves two columns.
        sharedDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SHARED" }, "DESCRIPTION", true));

        //---------- SYS_UNIT.RECRUITABLE ----------
        Column recruitableColumn = new Column();

        recruitableColumn.setVisible(0);
        recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");

        //---------- SYS_CODE_DESC.RECRUITABLE_DESC ----------
        Column recruitableDescColumn = new Column();

        recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
        recruitableDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RECRUITABLE" }, "DESCRIPTION", true));

        //---------- SYS_UNIT.CTRL_UNIT_ID ----------
        Column ctrlUnitIdColumn = new Column();

        // CTRL_UNIT_ID has no bound field. The control unit code and name beside it are shown
        // read-only in the basic tab.
        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");

        //---------- CTRL_UNIT.CTRL_UNIT_CODE ----------
        Column ctrlUnitCodeColumn = new Column();

        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

        //---------- CTRL_UNIT.CTRL_UNIT_NAME ----------
        Column ctrlUnitNameColumn = new Column();

        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

        //---------- SYS_UNIT.SEQ_NUM ----------
        Column seqNumColumn = new Column();

        seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");

        //---------- SYS_UNIT.UNIT_STATUS ----------
        Column unitStatusColumn = new Column();

        // UNIT_STATUS is the second code column that checkRequiredColumns insists on, set through
        // UNIT_STATUS_DESC.
        unitStatusColumn.setVisible(0);
        unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");

        //---------- SYS_CODE_DESC.UNIT_STATUS_DESC ----------
        Column unitStatusDescColumn = new Column();

        unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
        unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "UNIT_STATUS" }, "DESCRIPTION", true));

        //---------- COMPANY.FSCL_UNIT_ID ----------
        Column companyCompanyIdColumn = new Column();

        companyCompanyIdColumn.setVisible(0);
        companyCompanyIdColumn.setModel("COMPANY.FSCL_UNIT_ID");

        //---------- COMPANY.OPR_ID ----------
        Column oprIdColumn = new Column();

        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("COMPANY.OPR_ID");

        //---------- OPR.OPR_CODE ----------
        Column oprCodeColumn = new Column();

        // OPR_CODE, OPR_NAME and UPD_TIME appear only in the read-only labels of the south bar.
        oprCodeColumn.setModel("OPR.OPR_CODE");

        //---------- OPR.OPR_NAME ----------
        Column oprNameColumn = new Column();

        oprNameColumn.setModel("OPR.OPR_NAME");

        //---------- COMPANY.UPD_TIME ----------
        Column updTimeColumn = new Column();

        updTimeColumn.setModel("COMPANY.UPD_TIME");

        //---------- SYS_UNIT.REMARKS ----------
        Column remarksColumn = new Column();

        remarksColumn.setModel("SYS_UNIT.REMARKS");

        //---------- COMPANY.NAT_TAX_NUM ----------
        Column natTaxNumColumn = new Column();

        natTaxNumColumn.setModel("COMPANY.NAT_TAX_NUM");

        //---------- COMPANY.LOC_TAX_NUM ----------
        Column locTaxNumColumn = new Column();

        locTaxNumColumn.setModel("COMPANY.LOC_TAX_NUM");

        //---------- COMPANY.REG_FUND ----------
        Column regFundColumn = new Column();

        regFundColumn.setModel("COMPANY.REG_FUND");

        //---------- COMPANY.BANK ----------
        Column bankColumn = new Column();

        bankColumn.setModel("COMPANY.BANK");

        //---------- COMPANY.BANK_AC_NUM ----------
        Column bankAcNumColumn = new Column();

        bankAcNumColumn.setModel("COMPANY.BANK_AC_NUM");

        //---------- COMPANY.SD_PLCY_ID ----------
        Column sdPolicyIdColumn = new Column();

        // SD_PLCY_ID is the column the policy pick list writes into.
        sdPolicyIdColumn.setVisible(0);
        sdPolicyIdColumn.setModel("COMPANY.SD_PLCY_ID");

        //---------- SD_PLCY.SD_PLCY_NAME ----------
        Column sdPolicyNameColumn = new Column();

        sdPolicyNameColumn.setModel("SD_PLCY.SD_PLCY_NAME");
        // Unlike the code lists, this list matches and copies the SD_PLCY_ID column of sdPolicySet
        // and displays SD_PLCY_NAME instead of CODE and DESCRIPTION.
        sdPolicyNameColumn.setPickList(new PickListDescriptor(sdPolicySet,
                new String[] { "SD_PLCY_ID" }, new String[] { "SD_PLCY_NAME" },
                new String[] { "SD_PLCY_ID" }, "SD_PLCY_NAME", true));

        //---------- COMPANY.DFLT_PU_WAREH_ID ----------
        Column dfltPuWarehIdColumn = new Column();

        // Each default warehouse uses three columns: a hidden id, an editable number with a picker
        // and a validator, and a name that only the validator fills in.
        dfltPuWarehIdColumn.setVisible(0);
        dfltPuWarehIdColumn.setModel("COMPANY.DFLT_PU_WAREH_ID");

        //---------- DFLT_PU_WAREH.DFLT_PU_WAREH_NUM ----------
        Column dfltPuWarehNumColumn = new Column();

        // The number column is made custom-editable so that its custom edit listener can supply a
        // value picked from SysOwnerUnitSelectDialog.
        dfltPuWarehNumColumn.setCustomEditable(true);
        dfltPuWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltPuWarehNumColumnCustomEditListener());
        // The change listener runs whether the number was typed or picked, and it fills the hidden
        // id and the name from the resolved warehouse.
        dfltPuWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltPuWarehNumColumnChangeListener());
        dfltPuWarehNumColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM");

        //---------- DFLT_PU_WAREH.DFLT_PU_WAREH_NAME ----------
        Column dfltPuWarehNameColumn = new Column();

        dfltPuWarehNameColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME");

        //---------- COMPANY.DFLT_RP_WAREH_ID ----------
        Column dfltRpWarehIdColumn = new Column();

        dfltRpWarehIdColumn.setVisible(0);
        dfltRpWarehIdColumn.setModel("COMPANY.DFLT_RP_WAREH_ID");

        //---------- DFLT_RP_WAREH.DFLT_RP_WAREH_NUM ----------
        Column dfltRpWarehNumColumn = new Column();

        dfltRpWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRpWarehNumColumnCustomEditListener());
        dfltRpWarehNumColumn.setCustomEditable(true);
        dfltRpWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRpWarehNumColumnChangeListener());
        dfltRpWarehNumColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM");

        //---------- DFLT_RP_WAREH.DFLT_RP_WAREH_NAME ----------
        Column dfltRpWarehNameColumn = new Column();

        dfltRpWarehNameColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME");

        //---------- COMPANY.DFLT_SL_WAREH_ID ----------
        Column dfltSlWarehIdColumn = new Column();

        dfltSlWarehIdColumn.setVisible(0);
        dfltSlWarehIdColumn.setModel("COMPANY.DFLT_SL_WAREH_ID");

        //---------- DFLT_SL_WAREH.DFLT_SL_WAREH_NUM ----------
        Column dfltSlWarehNumColumn = new Column();

        dfltSlWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltSlWarehNumColumnCustomEditListener());
        dfltSlWarehNumColumn.setCustomEditable(true);
        dfltSlWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltSlWarehNumColumnChangeListener());
        dfltSlWarehNumColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM");

        //---------- DFLT_SL_WAREH.DFLT_SL_WAREH_NAME ----------
        Column dfltSlWarehNameColumn = new Column();

        dfltSlWarehNameColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME");

        //---------- COMPANY.DFLT_RS_WAREH_ID ----------
        Column dfltRsWarehIdColumn = new Column();

        dfltRsWarehIdColumn.setVisible(0);
        dfltRsWarehIdColumn.setModel("COMPANY.DFLT_RS_WAREH_ID");

        //---------- DFLT_RS_WAREH.DFLT_RS_WAREH_NUM ----------
        Column dfltRsWarehNumColumn = new Column();

        dfltRsWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRsWarehNumColumnCustomEditListener());
        dfltRsWarehNumColumn.setCustomEditable(true);
        dfltRsWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRsWarehNumColumnChangeListener());
        // This number column alone is given a precision of 15. The other warehouse number columns
        // keep their default.
        dfltRsWarehNumColumn.setPrecision(15);
        dfltRsWarehNumColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM");

        //---------- DFLT_RS_WAREH.DFLT_RS_WAREH_NAME ----------
        Column dfltRsWarehNameColumn = new Column();

        dfltRsWarehNameColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME");

        //---------- COMPANY.DFLT_INF_WAREH_ID ----------
        Column dfltInfWarehIdColumn = new Column();

        dfltInfWarehIdColumn.setVisible(0);
        dfltInfWarehIdColumn.setModel("COMPANY.DFLT_INF_WAREH_ID");

        //---------- DFLT_INF_WAREH.DFLT_INF_WAREH_NUM ----------
        Column dfltInfWarehNumColumn = new Column();

        dfltInfWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltInfWarehNumColumnCustomEditListener());
        dfltInfWarehNumColumn.setCustomEditable(true);
        dfltInfWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltInfWarehNumColumnChangeListener());
        dfltInfWarehNumColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM");

        //---------- DFLT_INF_WAREH.DFLT_INF_WAREH_NAME ----------
        Column dfltInfWarehNameColumn = new Column();

        dfltInfWarehNameColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME");

        //---------- COMPANY.DFLT_TRAN_WAREH_ID ----------
        Column dfltTranWarehIdColumn = new Column();

        dfltTranWarehIdColumn.setVisible(0);
        dfltTranWarehIdColumn.setModel("COMPANY.DFLT_TRAN_WAREH_ID");

        //---------- DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM ----------
        Column dfltTranWarehNumColumn = new Column();

        dfltTranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltTranWarehNumColumnCustomEditListener());
        dfltTranWarehNumColumn.setCustomEditable(true);
        dfltTranWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltTranWarehNumColumnChangeListener());
        dfltTranWarehNumColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM");

        //---------- DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME ----------
        Column dfltTranWarehNameColumn = new Column();

        dfltTranWarehNameColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME");

        //---------- COMPANY.DFLT_REP_WAREH_ID ----------
        Column dfltRepWarehIdColumn = new Column();

        dfltRepWarehIdColumn.setVisible(0);
        dfltRepWarehIdColumn.setModel("COMPANY.DFLT_REP_WAREH_ID");

        //---------- DFLT_REP_WAREH.DFLT_REP_WAREH_NUM ----------
        Column dfltRepWarehNumColumn = new Column();

        dfltRepWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRepWarehNumColumnCustomEditListener());
        dfltRepWarehNumColumn.setCustomEditable(true);
        dfltRepWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRepWarehNumColumnChangeListener());
        dfltRepWarehNumColumn.setModel("DFLT_REP_WAREH.DFLT_REP_WAREH_NUM");

        //---------- DFLT_REP_WAREH.DFLT_REP_WAREH_NAME ----------
        Column dfltRepWarehNameColumn = new Column();

        dfltRepWarehNameColumn.setModel("DFLT_REP_WAREH.DFLT_REP_WAREH_NAME");

        //---------- COMPANY.DFLT_RHD_WAREH_ID ----------
        Column dfltRhdWarehIdColumn = new Column();

        dfltRhdWarehIdColumn.setVisible(0);
        dfltRhdWarehIdColumn.setModel("COMPANY.DFLT_RHD_WAREH_ID");

        //---------- DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM ----------
        Column dfltRhdWarehNumColumn = new Column();

        dfltRhdWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRhdWarehNumColumnCustomEditListener());
        dfltRhdWarehNumColumn.setCustomEditable(true);
        dfltRhdWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRhdWarehNumColumnChangeListener());
        dfltRhdWarehNumColumn.setModel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM");

        //---------- DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME ----------
        Column dfltRhdWarehNameColumn = new Column();

        dfltRhdWarehNameColumn.setModel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME");


        // The array order is the data set's column order. Every column name used later by the
        // components, the validators, checkRequiredColumns and the unit address action appears
        // here.
        unitDataSet.setColumns(new Column[] { companyIdColumn, companyCodeColumn,
        		companyNameColumn, natTaxNumColumn, locTaxNumColumn, regFundColumn, bankColumn, bankAcNumColumn, sdPolicyIdColumn, sdPolicyNameColumn, dfltPuWarehIdColumn, dfltPuWarehNumColumn,
        		dfltPuWarehNameColumn, dfltRpWarehIdColumn, dfltRpWarehNumColumn, dfltRpWarehNameColumn, dfltSlWarehIdColumn, dfltSlWarehNumColumn,dfltSlWarehNameColumn, dfltRsWarehIdColumn, dfltRsWarehNumColumn, dfltRsWarehNameColumn,
        		dfltInfWarehIdColumn, dfltInfWarehNumColumn, dfltInfWarehNameColumn, dfltTranWarehIdColumn, dfltTranWarehNumColumn, dfltTranWarehNameColumn, 
        		dfltRepWarehIdColumn, dfltRepWarehNumColumn, dfltRepWarehNameColumn, dfltRhdWarehIdColumn, dfltRhdWarehNumColumn, dfltRhdWarehNameColumn, 
        		ctrlUnitCodeColumn, ctrlUnitNameColumn, sharedColumn, sharedDescColumn, recruitableColumn, recruitableDescColumn, inputCodeColumn, 
        		seqNumColumn, unitStatusColumn, unitStatusDescColumn, licTypeColumn, licTypeDescColumn,
                licNumColumn, telNumColumn, faxNumColumn, emailAddrColumn, websiteColumn, postcodeColumn,
                provinceColumn, cityColumn, districtColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn,
                ctrlUnitIdColumn, remarksColumn, companyCompanyIdColumn, oprIdColumn,
                oprCodeColumn, oprNameColumn, updTimeColumn });

        // Opened before any field binds to it.
        unitDataSet.open();

        getContentPane().setLayout(new BorderLayout());

        // The title set here is reused as the label for the worker's desktop and as the title of
        // the message and confirm dialogs.
        setTitle(DataModel.getDefault().getCaption("README"));
        // The frame never closes by itself. internalFrameClosing decides whether to dispose.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        // This listener handles open, closing and closed. The opening handler is what starts the
        // first load.
        addInternalFrameListener(new ThisInternalFrameListener());
        setIconifiable(true);
        setClosable(true);
        setResizable(true);
        setMaximizable(true);

        // The toolbar order is close, separator, save, cancel, separator, unit address, separator,
        // hierarchy. applyLookups depends on the separator that sits just before the unit address
        // button.
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, BorderLayout.NORTH);

        closeButton = new JButton();

        closeButton.setAction(closeAction);
        // Clearing the text leaves an icon-only button, and the action's SHORT_DESCRIPTION still
        // provides the tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);

        toolBar.addSeparator();

        saveButton = new JButton();

        saveButton.setAction(saveAction);
        saveButton.setText("");
        toolBar.add(saveButton);

        cancelButton = new JButton();

        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
        // This separator belongs with the unit address button that follows it. applyLookups hides
        // both together when multiple addresses are disabled.
        toolBar.addSeparator();

        unitAddressButton = new JButton();

        unitAddressButton.setAction(unitAddressAction);
        unitAddressButton.setText("");
        toolBar.add(unitAddressButton); 
        toolBar.addSeparator(); 
        // The hierarchy button comes after its own separator, so hiding the address pair still
        // leaves exactly one separator between cancel and hierarchy.
        hierarchyButton = new JButton();

        hierarchyButton.setAction(hierarchyAction);
        hierarchyButton.setText("");
        toolBar.add(hierarchyButton);

        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        // southLeftPanel stays empty here. internalFrameOpened hands it to the worker as its
        // status area.
        southLeftPanel = new JPanel();
        southPanel.add(southLeftPanel,BorderLayout.CENTER);

        // The operator panel shows OPR_CODE, OPR_NAME and UPD_TIME of the current row, each next
        // to its caption.
        operatorPanel = new JPanel();
        southPanel.add(operatorPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        operatorPanel.add(oprLabel);

        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(unitDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        operatorPanel.add(oprCodeLabel);

        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(unitDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        operatorPanel.add(oprNameLabel);

        updTimeTitleLabel = new JLabel();
        updTimeTitleLabel.setText(DataModel.getDefault()
                                           .getLabel("COMPANY.UPD_TIME"));
        operatorPanel.add(updTimeTitleLabel);

        updTimeLabel = new JdbLabel();
        updTimeLabel.setDataSet(unitDataSet);
        updTimeLabel.setColumnName("UPD_TIME");
        operatorPanel.add(updTimeLabel);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel);

        tabbedPane = new JTabbedPane();
        contentPanel.add(tabbedPane);

        basicInfoPanel = new JPanel();

        GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
        // Even rows and columns 0, 3 and 6 are fixed 5-pixel gaps, and the fields sit in the odd
        // cells between them.
        gbl_basicInfoPanel.rowHeights = new int[11];        
        gbl_basicInfoPanel.rowHeights[0] = 5;
        gbl_basicInfoPanel.rowHeights[2] = 5;
        gbl_basicInfoPanel.rowHeights[4] = 5;
        gbl_basicInfoPanel.rowHeights[6] = 5;
        gbl_basicInfoPanel.rowHeights[8] = 5;
        gbl_basicInfoPanel.rowHeights[10] = 5;
        gbl_basicInfoPanel.columnWidths = new int[7];
        gbl_basicInfoPanel.columnWidths[0] = 5;
        gbl_basicInfoPanel.columnWidths[3] = 5;
        gbl_basicInfoPanel.columnWidths[6] = 5;
        // The five field rows are 1, 3, 5, 7 and 9. Labels go in columns 1 and 4 and fields in
        // columns 2 and 5, so each row holds two label-field pairs.
        basicInfoPanel.setLayout(gbl_basicInfoPanel);
        // Tabs are added in the order basic, contact, company, remarks, so the basic tab is the
        // one selected when the frame first shows.
        tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        
        
        // Every constraint in these tabs has zero insets and zero padding, so all spacing comes
        // from the five-pixel gap rows and columns of the grid.
        final GridBagConstraints gbc_licTypeLabel = new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        
        final GridBagConstraints gbc_licTypeCombo = new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);


        final GridBagConstraints gbc_licNumLabel = new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        
        final GridBagConstraints gbc_licNumField = new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_ctrlUnitCodeLabel = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        // Only the two control unit fields carry weightx 1.0 in this tab, so any spare width goes
        // to columns 2 and 5.
        final GridBagConstraints gbc_ctrlUnitCodeField =new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_ctrlUnitNameLabel = new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_ctrlUnitNameField = new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_sharedLabel= new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        
        final GridBagConstraints gbc_sharedCombo= new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_recruitableLabel= new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

       
        final GridBagConstraints gbc_recruitableCombo= new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_inputcodeLabel= new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_inputcodeField= new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_seqNumLabel= new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

               final GridBagConstraints gbc_seqNumField= new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_unitStatusLabel= new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_unitStatusCombo = new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        licTypeLabel = new JLabel();
        licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));
        basicInfoPanel.add(licTypeLabel, gbc_licTypeLabel);

        licTypeCombo = new JdbComboBox();
        // An empty prototype value keeps the combo's preferred width from depending on its item
        // texts. The HORIZONTAL fill then lets the grid cell set the actual width.
        licTypeCombo.setPrototypeDisplayValue("");
        licTypeCombo.setDataSet(unitDataSet);
        // The combo edits the description column, and the pick list then writes the matching code
        // into LIC_TYPE.
        licTypeCombo.setColumnName("LIC_TYPE_DESC");
        basicInfoPanel.add(licTypeCombo, gbc_licTypeCombo);

        licNumLabel = new JLabel();
        licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
        basicInfoPanel.add(licNumLabel, gbc_licNumLabel);

        licNumField = new JdbTextField();
        licNumField.setDataSet(unitDataSet);
        licNumField.setColumnName("LIC_NUM");
        basicInfoPanel.add(licNumField, gbc_licNumField);

        ctrlUnitCodeLabel = new JLabel();
        ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
        basicInfoPanel.add(ctrlUnitCodeLabel, gbc_ctrlUnitCodeLabel);

        ctrlUnitCodeField = new JdbTextField();
        ctrlUnitCodeField.setColumns(15);
        // The control unit code and name are display only, and no listener in this frame writes
        // them.
        ctrlUnitCodeField.setEditable(false);
        ctrlUnitCodeField.setDataSet(unitDataSet);
        ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
        basicInfoPanel.add(ctrlUnitCodeField, gbc_ctrlUnitCodeField);

        ctrlUnitNameLabel = new JLabel();
        ctrlUnitNameLabel.setText(DataModel
                .getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
        basicInfoPanel.add(ctrlUnitNameLabel, gbc_ctrlUnitNameLabel);

        ctrlUnitNameField = new JdbTextField();
        ctrlUnitNameField.setColumns(15);
        ctrlUnitNameField.setEditable(false);
        ctrlUnitNameField.setDataSet(unitDataSet);
        ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
        basicInfoPanel.add(ctrlUnitNameField, gbc_ctrlUnitNameField);

        sharedLabel = new JLabel();
        // The shared, recruitable and status captions use the active caption colour, as do the
        // company code and name captions in the header.
        sharedLabel.setForeground(SystemColor.activeCaption);
        sharedLabel.setText(DataModel.getDefault()
                                     .getLabel("SYS_CODE_DESC.SHARED_DESC"));
        basicInfoPanel.add(sharedLabel, gbc_sharedLabel);

        
        sharedCombo = new JdbComboBox();
        sharedCombo.setPrototypeDisplayValue("");
        sharedCombo.setDataSet(unitDataSet);
        sharedCombo.setColumnName("SHARED_DESC");
        basicInfoPanel.add(sharedCombo, gbc_sharedCombo);
        

        recruitableLabel = new JLabel();
        recruitableLabel.setForeground(SystemColor.activeCaption);
        recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.RECRUITABLE_DESC"));
        basicInfoPanel.add(recruitableLabel, gbc_recruitableLabel);

        recruitableCombo = new JdbComboBox();
        recruitableCombo.setPrototypeDisplayValue("");
        recruitableCombo.setDataSet(unitDataSet);
        recruitableCombo.setColumnName("RECRUITABLE_DESC");
        basicInfoPanel.add(recruitableCombo, gbc_recruitableCombo);

        inputCodeLabel = new JLabel();
        inputCodeLabel.setText(DataModel.getDefault()
                                        .getLabel("SYS_UNIT.INPUT_CODE"));
        basicInfoPanel.add(inputCodeLabel, gbc_inputcodeLabel);

        inputCodeField = new JdbTextField();
        inputCodeField.setDataSet(unitDataSet);
        inputCodeField.setColumnName("INPUT_CODE");
        basicInfoPanel.add(inputCodeField, gbc_inputcodeField);

        seqNumLabel = new JLabel();
        seqNumLabel.setText(DataModel
                            .getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
        basicInfoPanel.add(seqNumLabel, gbc_seqNumLabel);

        seqNumField = new JdbTextField();
        seqNumField.setDataSet(unitDataSet);
        seqNumField.setColumnName("SEQ_NUM");
        basicInfoPanel.add(seqNumField, gbc_seqNumField);

        unitStatusLabel = new JLabel();
        unitStatusLabel.setForeground(SystemColor.activeCaption);
        unitStatusLabel.setText(DataModel.getDefault()
                                         .getLabel("SYS_CODE_DESC.UNIT_STATUS_DESC"));
        basicInfoPanel.add(unitStatusLabel, gbc_unitStatusLabel);

        unitStatusCombo = new JdbComboBox();
        unitStatusCombo.setPrototypeDisplayValue("");
        unitStatusCombo.setDataSet(unitDataSet);
        unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
        basicInfoPanel.add(unitStatusCombo, gbc_unitStatusCombo);
 
        // Contact Info Tab
        contactPanel = new JPanel();
        // This tab uses the same grid as the basic tab for rows 1 to 9. The contact person row 11
        // and the filler row 12 lie beyond the eleven preset heights, so the layout adds them with
        // no preset minimum.
        GridBagLayout gbl_contactPanel = new GridBagLayout();
        gbl_contactPanel.rowHeights = new int[11];
        gbl_contactPanel.rowHeights[0] = 5;
        gbl_contactPanel.rowHeights[2] = 5;
        gbl_contactPanel.rowHeights[4] = 5;
        gbl_contactPanel.rowHeights[6] = 5;
        gbl_contactPanel.rowHeights[8] = 5;
        gbl_contactPanel.rowHeights[10] = 5;
        gbl_contactPanel.columnWidths = new int[7];
        gbl_contactPanel.columnWidths[0] = 5;
        gbl_contactPanel.columnWidths[3] = 5;
        gbl_contactPanel.columnWidths[6] = 5;
        contactPanel.setLayout(gbl_contactPanel);
        tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactPanel, null);

        final GridBagConstraints gbc_telLabel= new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        
        final GridBagConstraints gbc_telField= new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_faxLabel= new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_faxField= new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_emailLabel= new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        // Email and website are the only contact fields with weightx 1.0, so they take the spare
        // width of this tab.
        final GridBagConstraints gbc_emailField= new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_websiteLabel= new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        final GridBagConstraints gbc_websiteField= new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        final GridBagConstraints gbc_postcodeLabel= new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        final GridBagConstraints gbc_postcodeField= new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_provinceLabel= new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_provinceField= new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_cityLabel= new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        
        final GridBagConstraints gbc_cityField= new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_districtLabel= new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        final GridBagConstraints gbc_districtField= new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_addressLabel = new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        // The address cell spans four columns, 2 to 5, so it also covers the gap column and the
        // right-hand pair.
        final GridBagConstraints gbc_addressField = new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        final GridBagConstraints gbc_lmCodeLabel= new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        
        final GridBagConstraints gbc_lmCodeField= new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_lmNameLabel= new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_lmNameField= new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        telLabel = new JLabel();
        telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
        contactPanel.add(telLabel, gbc_telLabel);

        telField = new JdbTextField();
        telField.setDataSet(unitDataSet);
        telField.setColumnName("TEL_NUM");
        contactPanel.add(telField, gbc_telField);

        faxLabel = new JLabel();
        faxLabel.setText(DataModel.getDefault()
                                   .getLabel("SYS_UNIT.FAX_NUM"));
        contactPanel.add(faxLabel, gbc_faxLabel);

        faxField = new JdbTextField();
        faxField.setDataSet(unitDataSet);
        faxField.setColumnName("FAX_NUM");
        contactPanel.add(faxField, gbc_faxField);

        emailLabel = new JLabel();
        emailLabel.setText(DataModel.getDefault()
                                      .getLabel("SYS_UNIT.EMAIL_ADDR"));
        contactPanel.add(emailLabel, gbc_emailLabel);

        emailField = new JdbTextField();
        emailField.setColumns(15);
        emailField.setDataSet(unitDataSet);
        emailField.setColumnName("EMAIL_ADDR");
        contactPanel.add(emailField, gbc_emailField);

        websiteLabel = new JLabel();
        websiteLabel.setText(DataModel.getDefault()
                                         .getLabel("SYS_UNIT.WEBSITE"));
        contactPanel.add(websiteLabel, gbc_websiteLabel);

        websiteField = new JdbTextField();
        websiteField.setColumns(15);
        websiteField.setDataSet(unitDataSet);
        websiteField.setColumnName("WEBSITE");
        contactPanel.add(websiteField, gbc_websiteField);

        postcodeLabel = new JLabel();
        postcodeLabel.setText(DataModel.getDefault()
                                         .getLabel("SYS_UNIT.POSTCODE"));
        contactPanel.add(postcodeLabel, gbc_postcodeLabel);

        postcodeField = new JdbTextField();
        postcodeField.setDataSet(unitDataSet); 
        postcodeField.setColumnName("POSTCODE");
        contactPanel.add(postcodeField, gbc_postcodeField);

        
        provinceLabel = new JLabel();
        // The caption key comes from SYS_PRSNL, while the field binds to the PROVINCE column of
        // this row. City and district below follow the same pattern.
        provinceLabel.setText(DataModel.getDefault()
                                           .getLabel("SYS_PRSNL.PROVINCE"));
        contactPanel.add(provinceLabel, gbc_provinceLabel);

        provinceField = new JdbTextField();
        provinceField.setDataSet(unitDataSet);
        provinceField.setColumnName("PROVINCE");
        contactPanel.add(provinceField, gbc_provinceField);

        cityLabel = new JLabel();
        cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
        contactPanel.add(cityLabel, gbc_cityLabel);

        cityField = new JdbTextField();
        cityField.setDataSet(unitDataSet);
        cityField.setColumnName("CITY");
        contactPanel.add(cityField, gbc_cityField);

        districtLabel = new JLabel();
        districtLabel.setText(DataModel.getDefault()
                                       .getLabel("SYS_PRSNL.DISTRICT"));
        contactPanel.add(districtLabel, gbc_districtLabel);

        districtField = new JdbTextField();
        districtField.setDataSet(unitDataSet);
        districtField.setColumnName("DISTRICT");
        contactPanel.add(districtField, gbc_districtField);

        companyAddressLabel = new JLabel();
        companyAddressLabel.setText(DataModel.getDefault()
                                      .getLabel("SYS_UNIT.ADDRESS"));
        contactPanel.add(companyAddressLabel, gbc_addressLabel);

        // The address field and its find button share one grid cell through a BorderLayout panel,
        // with the button at the east edge.
        addressPanel = new JPanel();
        addressPanel.setLayout(new BorderLayout());
        contactPanel.add(addressPanel, gbc_addressField);

        addressField = new JdbTextField();
        addressField.setDataSet(unitDataSet);
        addressField.setColumnName("ADDRESS");
        addressPanel.add(addressField);

        // The find button is bound to ADDRESS, like the field, and it is one of the components
        // applyLookups can lock through dataAwareStates.
        addressFindButton = new JdbButton();
        addressFindButton.setDataSet(unitDataSet);
        addressFindButton.setColumnName("ADDRESS");
        addressFindButton.setMargin(new Insets(0, 0, 0, 0));
        addressFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        addressPanel.add(addressFindButton, BorderLayout.EAST);

        lmCodeLabel = new JLabel();
        lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
        contactPanel.add(lmCodeLabel, gbc_lmCodeLabel);

        lmCodePanel = new JPanel();
        lmCodePanel.setLayout(new BorderLayout());
        contactPanel.add(lmCodePanel, gbc_lmCodeField);

        // A typed code is checked by the LM_CODE validator. An unknown code raises error 1004
        // against this field, and the value is rejected.
        lmCodeField = new JdbTextField();
        lmCodeField.setDataSet(unitDataSet);
        lmCodeField.setColumnName("LM_CODE");
        lmCodePanel.add(lmCodeField);

        lmCodeFindButton = new JdbButton();
        lmCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
        lmCodeFindButton.setDataSet(unitDataSet);
        lmCodeFindButton.setColumnName("LM_CODE");
        lmCodeFindButton.setIcon(new ImageIcon(getClass()
                                                    .getClassLoader()
                                                    .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        lmCodePanel.add(lmCodeFindButton, BorderLayout.EAST);

        lmNameLabel = new JLabel();
        lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
        contactPanel.add(lmNameLabel, gbc_lmNameLabel);

        lmNameField = new JdbTextField();
        lmNameField.setDataSet(unitDataSet);
        // Read-only. The validator fills it from FULL_NAME of the resolved person, and it is
        // cleared whenever the code is emptied.
        lmNameField.setEditable(false);
        lmNameField.setColumnName("LM_NAME");
        contactPanel.add(lmNameField, gbc_lmNameField);

        contactFillerPanel = new JPanel();
        contactFillerPanel.setLayout(new BorderLayout());
        
        // Its vertical weight takes the spare height, keeping the rows above pinned to the top.
        final GridBagConstraints gbc_contactFillerPanel= new GridBagConstraints(0, 12, 7, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        
        contactPanel.add(contactFillerPanel, gbc_contactFillerPanel);

        basicFillerPanel = new JPanel();
        basicFillerPanel.setLayout(new BorderLayout());
        
        // In the basic tab, the filler sits at row 10, column 2. It fills in both directions and
        // takes all the spare height.
        final GridBagConstraints gbc_basicFillerPanel= new GridBagConstraints(2, 10, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

        
        basicInfoPanel.add(basicFillerPanel, gbc_basicFillerPanel);

        
        companyInfoPanel = new JPanel();
        GridBagLayout gbl_companyInfoPanel = new GridBagLayout();
        // Twenty-three rows give eleven field rows at 1, 3 and onward up to 21, with the filler in
        // gap row 22.
        gbl_companyInfoPanel.rowHeights = new int[23];
        gbl_companyInfoPanel.rowHeights[0] = 5;
        gbl_companyInfoPanel.rowHeights[2] = 5;
        gbl_companyInfoPanel.rowHeights[4] = 5;
        gbl_companyInfoPanel.rowHeights[6] = 5;
        gbl_companyInfoPanel.rowHeights[8] = 5;
        gbl_companyInfoPanel.rowHeights[10] = 5;
        gbl_companyInfoPanel.rowHeights[12] = 5;
        gbl_companyInfoPanel.rowHeights[14] = 5;
        gbl_companyInfoPanel.rowHeights[16] = 5;
        gbl_companyInfoPanel.rowHeights[18] = 5;
        gbl_companyInfoPanel.rowHeights[20] = 5;
        gbl_companyInfoPanel.rowHeights[22] = 5;
        gbl_companyInfoPanel.columnWidths = new int[7];
        gbl_companyInfoPanel.columnWidths[0] = 5;
        gbl_companyInfoPanel.columnWidths[3] = 5;
        gbl_companyInfoPanel.columnWidths[6] = 5;
        companyInfoPanel.setLayout(gbl_companyInfoPanel);
        // The tab title is made by formatting the INFO_OF caption with the COMPANY caption as its
        // single argument.
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("COMPANY")), null, companyInfoPanel, null);
        
        
        final GridBagConstraints gbc_natTaxNumLabel= new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        // The two tax numbers and the registered fund carry weightx 1.0, so columns 2 and 5
        // stretch in this tab.
        final GridBagConstraints gbc_natTaxNumField= new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

                final GridBagConstraints gbc_locTaxNumLabel= new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_locTaxNumField= new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_bankLabel= new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_bankField= new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_bankAccountLabel= new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_bankAccountField= new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_regFundLabel= new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_regFundField= new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_sdPolicyLabel= new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_sdPolicyCombo= new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltPuWarehNumLabel= new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        // Each warehouse number cell holds a panel rather than the field itself, so the number
        // field and its find button can share the cell.
        final GridBagConstraints gbc_dfltPuWarehPanel= new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltPuWarehNameLabel= new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltPuWarehNameField= new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRpWarehNumLabel= new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRpWarehPanel= new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRpWarehNameLabel= new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRpWarehNameField= new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltSlWarehNumLabe= new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltSlWarehPanel= new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltSlWarehNameLabel= new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltSlWarehNameField= new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRsWarehNumLabel= new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRsWarehPanel= new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRsWarehNameLabel= new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRsWarehNameField= new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltInfWarehNumLabel= new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltInfWarehPanel= new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltInfWarehNameLabel= new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltInfWarehNameField= new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltTranWarehNumLabel= new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltTranWarehPanel= new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltTranWarehNameLabel= new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltTranWarehNameField= new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRepWarehNumLabel= new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRepWarehPanel= new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRepWarehNameLabel= new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRepWarehNameField= new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRhdWarehNumLabel= new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRhdWarehPanel= new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRhdWarehNameLabel= new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        final GridBagConstraints gbc_dfltRhdWarehNameField= new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        natTaxNumLabel = new JLabel();
        natTaxNumLabel.setText(DataModel.getDefault()
                                       .getLabel("COMPANY.NAT_TAX_NUM"));
        companyInfoPanel.add(natTaxNumLabel, gbc_natTaxNumLabel);

        natTaxNumField = new JdbTextField();
        natTaxNumField.setColumns(15);
        natTaxNumField.setDataSet(unitDataSet);
        natTaxNumField.setColumnName("NAT_TAX_NUM");
        companyInfoPanel.add(natTaxNumField,gbc_natTaxNumField);

        locTaxNumLabel = new JLabel();
        locTaxNumLabel.setText(DataModel.getDefault()
                                       .getLabel("COMPANY.LOC_TAX_NUM"));
        companyInfoPanel.add(locTaxNumLabel,gbc_locTaxNumLabel);

        locTaxNumField = new JdbTextField();
        locTaxNumField.setColumns(15);
        locTaxNumField.setDataSet(unitDataSet);
        locTaxNumField.setColumnName("LOC_TAX_NUM");
        companyInfoPanel.add(locTaxNumField, gbc_locTaxNumField);

        bankLabel = new JLabel();
        bankLabel.setText(DataModel.getDefault().getLabel("COMPANY.BANK"));
        companyInfoPanel.add(bankLabel, gbc_bankLabel);

        bankField = new JdbTextField();
        bankField.setDataSet(unitDataSet);
        bankField.setColumnName("BANK");
        companyInfoPanel.add(bankField, gbc_bankField);

        bankAccountLabel = new JLabel();
        bankAccountLabel.setText(DataModel.getDefault()
                                          .getLabel("COMPANY.BANK_AC_NUM"));
        companyInfoPanel.add(bankAccountLabel, gbc_bankAccountLabel);

        bankAccountField = new JdbTextField();
        bankAccountField.setDataSet(unitDataSet);
        bankAccountField.setColumnName("BANK_AC_NUM");
        companyInfoPanel.add(bankAccountField, gbc_bankAccountField);

        regFundLabel = new JLabel();
        regFundLabel.setText(DataModel.getDefault()
                                      .getLabel("COMPANY.REG_FUND"));
        companyInfoPanel.add(regFundLabel,gbc_regFundLabel);

        regFundField = new JdbTextField();
        regFundField.setDataSet(unitDataSet);
        regFundField.setColumnName("REG_FUND");
        companyInfoPanel.add(regFundField, gbc_regFundField);

        sdPolicyLabel = new JLabel();
        sdPolicyLabel.setText(DataModel.getDefault().getLabel("SD_PLCY.SD_PLCY_NAME"));
        companyInfoPanel.add(sdPolicyLabel, gbc_sdPolicyLabel);

        sdPolicyCombo = new JdbComboBox();
        sdPolicyCombo.setPrototypeDisplayValue("");
        sdPolicyCombo.setDataSet(unitDataSet);
        sdPolicyCombo.setColumnName("SD_PLCY_NAME");
        companyInfoPanel.add(sdPolicyCombo, gbc_sdPolicyCombo);
        
        dfltPuWarehNumLabel = new JLabel();
        dfltPuWarehNumLabel.setText(DataModel.getDefault()
                                       .getLabel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM"));
        companyInfoPanel.add(dfltPuWarehNumLabel, gbc_dfltPuWarehNumLabel);

        dfltPuWarehPanel = new JPanel();
        dfltPuWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltPuWarehPanel, gbc_dfltPuWarehPanel);

        // A typed number goes through the PU validator, and a picked number arrives from
        // SysOwnerUnitSelectDialog through the custom edit listener.
        dfltPuWarehNumField = new JdbTextField();
        dfltPuWarehNumField.setDataSet(unitDataSet);
        dfltPuWarehNumField.setColumnName("DFLT_PU_WAREH_NUM");
        dfltPuWarehPanel.add(dfltPuWarehNumField);

        dfltPuWarehFindButton = new JdbButton();
        dfltPuWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltPuWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltPuWarehFindButton.setDataSet(unitDataSet);
        dfltPuWarehFindButton.setColumnName("DFLT_PU_WAREH_NUM");
        dfltPuWarehPanel.add(dfltPuWarehFindButton, BorderLayout.EAST);

        dfltPuWarehNameLabel = new JLabel();
        dfltPuWarehNameLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_PU_WAREH.DFLT_PU_WAREH_NAME"));
        companyInfoPanel.add(dfltPuWarehNameLabel,gbc_dfltPuWarehNameLabel);

        dfltPuWarehNameField = new JdbTextField();
        // Read-only. The PU validator writes DFLT_PU_WAREH_NAME when the number resolves, and
        // assigns it null when the number is emptied.
        dfltPuWarehNameField.setEditable(false);
        dfltPuWarehNameField.setDataSet(unitDataSet);
        dfltPuWarehNameField.setColumnName("DFLT_PU_WAREH_NAME");
        companyInfoPanel.add(dfltPuWarehNameField, gbc_dfltPuWarehNameField);

        dfltRpWarehNumLabel = new JLabel();
        dfltRpWarehNumLabel.setText(DataModel.getDefault()
                                             .getLabel(
                "DFLT_RP_WAREH.DFLT_RP_WAREH_NUM"));
        companyInfoPanel.add(dfltRpWarehNumLabel, gbc_dfltRpWarehNumLabel);

        dfltRpWarehPanel = new JPanel();
        dfltRpWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltRpWarehPanel, gbc_dfltRpWarehPanel);

        dfltRpWarehNumField = new JdbTextField();
        dfltRpWarehNumField.setDataSet(unitDataSet);
        dfltRpWarehNumField.setColumnName("DFLT_RP_WAREH_NUM");
        dfltRpWarehPanel.add(dfltRpWarehNumField);

        dfltRpWarehFindButton = new JdbButton();
        dfltRpWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltRpWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltRpWarehFindButton.setDataSet(unitDataSet);
        dfltRpWarehFindButton.setColumnName("DFLT_RP_WAREH_NUM");
        dfltRpWarehPanel.add(dfltRpWarehFindButton, BorderLayout.EAST);

        dfltRpWarehNameLabel = new JLabel();
        dfltRpWarehNameLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_RP_WAREH.DFLT_RP_WAREH_NAME"));
        companyInfoPanel.add(dfltRpWarehNameLabel,gbc_dfltRpWarehNameLabel);

        dfltRpWarehNameField = new JdbTextField();
        // The RP name is shown only. It changes when the RP number validates, or when the number
        // is cleared.
        dfltRpWarehNameField.setEditable(false);
        dfltRpWarehNameField.setDataSet(unitDataSet);
        dfltRpWarehNameField.setColumnName("DFLT_RP_WAREH_NAME");
        companyInfoPanel.add(dfltRpWarehNameField, gbc_dfltRpWarehNameField);

        
        dfltSlWarehNumLabel = new JLabel();
        dfltSlWarehNumLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_SL_WAREH.DFLT_SL_WAREH_NUM"));
        companyInfoPanel.add(dfltSlWarehNumLabel, gbc_dfltSlWarehNumLabe);

        dfltSlWarehPanel = new JPanel();
        dfltSlWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltSlWarehPanel, gbc_dfltSlWarehPanel);

        dfltSlWarehNumField = new JdbTextField();
        dfltSlWarehNumField.setDataSet(unitDataSet);
        dfltSlWarehNumField.setColumnName("DFLT_SL_WAREH_NUM");
        dfltSlWarehPanel.add(dfltSlWarehNumField);

        dfltSlWarehFindButton = new JdbButton();
        dfltSlWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltSlWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltSlWarehFindButton.setDataSet(unitDataSet);
        dfltSlWarehFindButton.setColumnName("DFLT_SL_WAREH_NUM");
        dfltSlWarehPanel.add(dfltSlWarehFindButton, BorderLayout.EAST);

        dfltSlWarehNameLabel = new JLabel();
        dfltSlWarehNameLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_SL_WAREH.DFLT_SL_WAREH_NAME"));
        companyInfoPanel.add(dfltSlWarehNameLabel,gbc_dfltSlWarehNameLabel);

        dfltSlWarehNameField = new JdbTextField();
        // The SL name mirrors the SL number's resolved warehouse and is never typed directly.
        dfltSlWarehNameField.setEditable(false);
        dfltSlWarehNameField.setDataSet(unitDataSet);
        dfltSlWarehNameField.setColumnName("DFLT_SL_WAREH_NAME");
        companyInfoPanel.add(dfltSlWarehNameField, gbc_dfltSlWarehNameField);

        
        dfltRsWarehNumLabel = new JLabel();
        dfltRsWarehNumLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_RS_WAREH.DFLT_RS_WAREH_NUM"));
        companyInfoPanel.add(dfltRsWarehNumLabel, gbc_dfltRsWarehNumLabel);

        dfltRsWarehPanel = new JPanel();
        dfltRsWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltRsWarehPanel, gbc_dfltRsWarehPanel);

        dfltRsWarehNumField = new JdbTextField();
        dfltRsWarehNumField.setDataSet(unitDataSet);
        dfltRsWarehNumField.setColumnName("DFLT_RS_WAREH_NUM");
        dfltRsWarehPanel.add(dfltRsWarehNumField);

        dfltRsWarehFindButton = new JdbButton();
        dfltRsWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltRsWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltRsWarehFindButton.setDataSet(unitDataSet);
        dfltRsWarehFindButton.setColumnName("DFLT_RS_WAREH_NUM");
        dfltRsWarehPanel.add(dfltRsWarehFindButton, BorderLayout.EAST);

        dfltRsWarehNameLabel = new JLabel();
        dfltRsWarehNameLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_RS_WAREH.DFLT_RS_WAREH_NAME"));
        companyInfoPanel.add(dfltRsWarehNameLabel,gbc_dfltRsWarehNameLabel);

        dfltRsWarehNameField = new JdbTextField();
        // The RS name field is filled by the RS validator alongside the hidden DFLT_RS_WAREH_ID.
        dfltRsWarehNameField.setEditable(false);
        dfltRsWarehNameField.setDataSet(unitDataSet);
        dfltRsWarehNameField.setColumnName("DFLT_RS_WAREH_NAME");
        companyInfoPanel.add(dfltRsWarehNameField, gbc_dfltRsWarehNameField);

        dfltInfWarehNumLabel = new JLabel();
        dfltInfWarehNumLabel.setText(DataModel.getDefault()
                                              .getLabel(
                "DFLT_INF_WAREH.DFLT_INF_WAREH_NUM"));
        companyInfoPanel.add(dfltInfWarehNumLabel, gbc_dfltInfWarehNumLabel);

        dfltInfWarehPanel = new JPanel();
        dfltInfWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltInfWarehPanel, gbc_dfltInfWarehPanel);

        dfltInfWarehNumField = new JdbTextField();
        dfltInfWarehNumField.setDataSet(unitDataSet);
        dfltInfWarehNumField.setColumnName("DFLT_INF_WAREH_NUM");
        dfltInfWarehPanel.add(dfltInfWarehNumField);

        dfltInfWarehFindButton = new JdbButton();
        dfltInfWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltInfWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltInfWarehFindButton.setDataSet(unitDataSet);
        dfltInfWarehFindButton.setColumnName("DFLT_INF_WAREH_NUM");
        dfltInfWarehPanel.add(dfltInfWarehFindButton, BorderLayout.EAST);

        dfltInfWarehNameLabel = new JLabel();
        dfltInfWarehNameLabel.setText(DataModel.getDefault()
                                         .getLabel(
                "DFLT_INF_WAREH.DFLT_INF_WAREH_NAME"));
        companyInfoPanel.add(dfltInfWarehNameLabel,gbc_dfltInfWarehNameLabel);

        dfltInfWarehNameField = new JdbTextField();
        // The INF name comes from UNIT_NAME of whichever record the INF validator resolved,
        // whether picked or fetched.
        dfltInfWarehNameField.setEditable(false);
        dfltInfWarehNameField.setDataSet(unitDataSet);
        dfltInfWarehNameField.setColumnName("DFLT_INF_WAREH_NAME");
        companyInfoPanel.add(dfltInfWarehNameField, gbc_dfltInfWarehNameField);

        dfltTranWarehNumLabel = new JLabel();
        dfltTranWarehNumLabel.setText(DataModel.getDefault()
                                               .getLabel(
                "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM"));
        companyInfoPanel.add(dfltTranWarehNumLabel, gbc_dfltTranWarehNumLabel);

        dfltTranWarehPanel = new JPanel();
        dfltTranWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltTranWarehPanel, gbc_dfltTranWarehPanel);

        dfltTranWarehNumField = new JdbTextField();
        dfltTranWarehNumField.setDataSet(unitDataSet);
        dfltTranWarehNumField.setColumnName("DFLT_TRAN_WAREH_NUM");
        dfltTranWarehPanel.add(dfltTranWarehNumField);

        dfltTranWarehFindButton = new JdbButton();
        dfltTranWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltTranWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltTranWarehFindButton.setDataSet(unitDataSet);
        dfltTranWarehFindButton.setColumnName("DFLT_TRAN_WAREH_NUM");
        dfltTranWarehPanel.add(dfltTranWarehFindButton, BorderLayout.EAST);

        dfltTranWarehNameLabel = new JLabel();
        dfltTranWarehNameLabel.setText(DataModel.getDefault()
                                          .getLabel(
                "DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME"));
        companyInfoPanel.add(dfltTranWarehNameLabel,gbc_dfltTranWarehNameLabel);

        dfltTranWarehNameField = new JdbTextField();
        // The TRAN name is filled or cleared only by the TRAN validator.
        dfltTranWarehNameField.setEditable(false);
        dfltTranWarehNameField.setDataSet(unitDataSet);
        dfltTranWarehNameField.setColumnName("DFLT_TRAN_WAREH_NAME");
        companyInfoPanel.add(dfltTranWarehNameField, gbc_dfltTranWarehNameField);

        dfltRepWarehNumLabel = new JLabel();
        dfltRepWarehNumLabel.setText(DataModel.getDefault()
                                              .getLabel(
                "DFLT_REP_WAREH.DFLT_REP_WAREH_NUM"));
        companyInfoPanel.add(dfltRepWarehNumLabel, gbc_dfltRepWarehNumLabel);

        dfltRepWarehPanel = new JPanel();
        dfltRepWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltRepWarehPanel, gbc_dfltRepWarehPanel);

        dfltRepWarehNumField = new JdbTextField();
        dfltRepWarehNumField.setDataSet(unitDataSet);
        dfltRepWarehNumField.setColumnName("DFLT_REP_WAREH_NUM");
        dfltRepWarehPanel.add(dfltRepWarehNumField);

        dfltRepWarehFindButton = new JdbButton();
        dfltRepWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltRepWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltRepWarehFindButton.setDataSet(unitDataSet);
        dfltRepWarehFindButton.setColumnName("DFLT_REP_WAREH_NUM");
        dfltRepWarehPanel.add(dfltRepWarehFindButton, BorderLayout.EAST);

        dfltRepWarehNameLabel = new JLabel();
        dfltRepWarehNameLabel.setText(DataModel.getDefault()
                                         .getLabel(
                "DFLT_REP_WAREH.DFLT_REP_WAREH_NAME"));
        companyInfoPanel.add(dfltRepWarehNameLabel,gbc_dfltRepWarehNameLabel);

        dfltRepWarehNameField = new JdbTextField();
        // The REP name is filled or cleared only by the REP validator.
        dfltRepWarehNameField.setEditable(false);
        dfltRepWarehNameField.setDataSet(unitDataSet);
        dfltRepWarehNameField.setColumnName("DFLT_REP_WAREH_NAME");
        companyInfoPanel.add(dfltRepWarehNameField, gbc_dfltRepWarehNameField);

        dfltRhdWarehNumLabel = new JLabel();
        dfltRhdWarehNumLabel.setText(DataModel.getDefault()
                                              .getLabel(
                "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM"));
        companyInfoPanel.add(dfltRhdWarehNumLabel, gbc_dfltRhdWarehNumLabel);

        dfltRhdWarehPanel = new JPanel();
        dfltRhdWarehPanel.setLayout(new BorderLayout());
        companyInfoPanel.add(dfltRhdWarehPanel, gbc_dfltRhdWarehPanel);

        dfltRhdWarehNumField = new JdbTextField();
        dfltRhdWarehNumField.setDataSet(unitDataSet);
        dfltRhdWarehNumField.setColumnName("DFLT_RHD_WAREH_NUM");
        dfltRhdWarehPanel.add(dfltRhdWarehNumField);

        dfltRhdWarehFindButton = new JdbButton();
        dfltRhdWarehFindButton.setMargin(new Insets(0,0,0,0));
        dfltRhdWarehFindButton.setIcon(new ImageIcon(getClass()
                                                   .getClassLoader()
                                                   .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        dfltRhdWarehFindButton.setDataSet(unitDataSet);
        dfltRhdWarehFindButton.setColumnName("DFLT_RHD_WAREH_NUM");
        dfltRhdWarehPanel.add(dfltRhdWarehFindButton, BorderLayout.EAST);

        dfltRhdWarehNameLabel = new JLabel();
        dfltRhdWarehNameLabel.setText(DataModel.getDefault()
                                         .getLabel(
                "DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME"));
        companyInfoPanel.add(dfltRhdWarehNameLabel,gbc_dfltRhdWarehNameLabel);

        dfltRhdWarehNameField = new JdbTextField();
        // The RHD name is filled or cleared only by the RHD validator, on the last warehouse row,
        // row 21.
        dfltRhdWarehNameField.setEditable(false);
        dfltRhdWarehNameField.setDataSet(unitDataSet);
        dfltRhdWarehNameField.setColumnName("DFLT_RHD_WAREH_NAME");
        companyInfoPanel.add(dfltRhdWarehNameField, gbc_dfltRhdWarehNameField);

        companyFillerPanel = new JPanel();
        
        
        // The filler spans columns 1 to 5 of row 22 and takes the spare height, so the warehouse
        // rows stay at the top.
        final GridBagConstraints gbc_companyFillerPanel= new GridBagConstraints(1, 22, 5, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        companyInfoPanel.add(companyFillerPanel, gbc_companyFillerPanel);

        //Remarks Tab
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, remarksPanel, null);
        

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        // The remarks area fills the whole tab through the scroll pane. Five rows sets only its
        // preferred height, which pack uses.
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(unitDataSet);
        remarksArea.setRows(5);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        headerPanel = new JPanel();

        // The header grid has three rows, with code and name in row 1. It sits north of the tabs
        // inside the content panel, so it stays visible whichever tab is chosen.
        GridBagLayout gbl_headerPanel = new GridBagLayout();
        gbl_headerPanel.rowHeights = new int[3];        
        gbl_headerPanel.rowHeights[0] = 5;
        gbl_headerPanel.rowHeights[2] = 5;
        gbl_headerPanel.columnWidths = new int[7];
        gbl_headerPanel.columnWidths[0] = 5;
        gbl_headerPanel.columnWidths[3] = 5;
        gbl_headerPanel.columnWidths[6] = 5;
        headerPanel.setLayout(gbl_headerPanel);
        contentPanel.add(headerPanel, BorderLayout.NORTH);

        
        final GridBagConstraints gbc_companyCodeLabel= new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        companyCodeLabel = new JLabel();
        headerPanel.add(companyCodeLabel,gbc_companyCodeLabel);
        companyCodeLabel.setForeground(SystemColor.activeCaption);
        companyCodeLabel.setText(DataModel.getDefault()
                                            .getLabel("COMPANY.COMPANY_CODE"));

        
        final GridBagConstraints gbc_companyCodeField= new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        companyCodeField = new JdbTextField();
        // The code field is narrower than the name field, eight columns against sixteen, and only
        // the name field takes extra width.
        companyCodeField.setColumns(8);
        headerPanel.add(companyCodeField,gbc_companyCodeField);
        companyCodeField.setDataSet(unitDataSet);
        companyCodeField.setColumnName("COMPANY_CODE");

        
        final GridBagConstraints gbc_companyNameLabel= new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        
        companyNameLabel = new JLabel();
        headerPanel.add(companyNameLabel,gbc_companyNameLabel);
        companyNameLabel.setForeground(SystemColor.activeCaption);
        companyNameLabel.setText(DataModel.getDefault()
                                            .getLabel(
                "COMPANY.COMPANY_NAME"));

        
        final GridBagConstraints gbc_companyNameField= new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

        
        companyNameField = new JdbTextField();
        companyNameField.setColumns(16);
        headerPanel.add(companyNameField,gbc_companyNameField);
        companyNameField.setDataSet(unitDataSet);
        companyNameField.setColumnName("COMPANY_NAME");
    }

    /**
     * Called only from the worker, before loadPermissions. It returns a four-slot array and, as a
     * side effect, sets the three address parameter fields. Any exception here propagates out of
     * work().
     */
    private Object loadLookups() throws Exception {
        // The slot order must match the casts in applyLookups: boolean, unit status, licence type,
        // then SD policy.
        Object[] result = new Object[4];
        // Each code set is fetched by its code type name, and the result is passed untouched to
        // applyLookups.
        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("UNIT_STATUS");
        result[2] = SysCodeHelper.getRecordSet("LIC_TYPE");
        VariantHolder recordsHolder = new VariantHolder();
        VariantHolder errorMessageHolder = new VariantHolder();
        recordsHolder.value = new TransientRecordSet();
        // A failed policy listing aborts the whole load with the server's message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SdPolicy.class).list(null, recordsHolder, errorMessageHolder))
        { throw new RemoteException((String)errorMessageHolder.value); }
        // The policy list is called with a null first argument, and its rows are read back from
        // recordsHolder after the call.
        result[3] = (RecordSet)recordsHolder.value;
        // Each parameter is a pattern table read with the key COMPANY.
        addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[]{"COMPANY"},null));
        // Both flags are parsed by BoolStr from the string the pattern table returns for the key
        // COMPANY.
        multiAddressEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED")).get(new String[]{"COMPANY"},null));
        // Kept as a raw string. loadPermissions checks it as a privilege code only when it is
        // non-empty.
        addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE")).get(new String[]{"COMPANY"},null);

        return result;
    }

    /**
     * Runs from the worker's hook after both loadLookups and loadPermissions, so
     * addressEditAllowed is already set when this method reads it. An exception thrown here makes
     * the hook show an error and close the frame.
     */
    private void applyLookups(Object result) throws Exception {
        // The slots are cast in the same order in which loadLookups filled them.
        Object[] r = (Object[]) result;
        // Loading booleanSet serves both the shared and the recruitable description lists.
        DataSetHelper.loadFromRecordSet(booleanSet,
            (RecordSet)r[0]);
        DataSetHelper.loadFromRecordSet(unitStatusSet,
            (RecordSet)r[1]);
        DataSetHelper.loadFromRecordSet(licTypeSet,
            (RecordSet)r[2]);
        DataSetHelper.loadFromRecordSet(sdPolicySet,
                (RecordSet)r[3]);

        // Address fields are locked when manual address editing is disabled, when addresses are
        // kept per unit elsewhere, or when the user lacks the address privilege.
        if (addressManualEditingDisabled || multiAddressEnabled || !addressEditAllowed) {
            // Example: with manual editing disabled, multiple addresses off and the privilege
            // held, only these five components are locked, and the finder and contact person stay
            // usable.
            for (DataSetAware aware : new DataSetAware[] { postcodeField, provinceField, cityField, districtField, addressField }) {
                // A false entry keeps the component disabled whatever showStatus later passes to
                // enableDataAwareComponents.
                dataAwareStates.put(aware, false);
            }
            // The address finder and the contact person fields are also locked in the
            // multi-address and no-privilege cases. Only disabled manual editing leaves them
            // usable.
            if (multiAddressEnabled || !addressEditAllowed) {
                ((HashMap) dataAwareStates).put(addressFindButton, false);
                dataAwareStates.put(lmCodeField, false);
                ((HashMap) dataAwareStates).put(lmCodeFindButton, false);
            }
        }
        // With multiple addresses off, the unit address pair stays hidden for the life of the
        // frame. showStatus would keep the action disabled in that case anyway.
        if (!multiAddressEnabled) {
			// The component just before the address button is the separator added ahead of it, so
			// both are hidden together and no double separator is left behind. Reordering the
			// toolbar would hide the wrong component.
			toolBar.getComponentAtIndex(toolBar.getComponentIndex(unitAddressButton) - 1).setVisible(false);
			unitAddressButton.setVisible(false);
        }
    }

    /**
     * Called by the edit listener before a row is posted. The rules are checked in the order code,
     * name, shared, status, and the first failure throws and aborts the post. Example: a row with
     * code "C1", an empty name and a null SHARED fails on the name.
     */
    private void checkRequiredColumns(ReadWriteRow row, ReadRow oldRow)
        throws Exception {
            // Company code and name must be non-empty. Shared and status must have a code. Each
            // failure names the description column and the field to focus.
            if (row.getString("COMPANY_CODE").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("COMPANY_CODE"),
                    companyCodeField);
            }
            if (row.getString("COMPANY_NAME").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("COMPANY_NAME"),
                    companyNameField);
            }
            // The check is on the hidden code column, while the error points at the visible
            // description combo that sets it.
            if (row.isNull("SHARED")) {
            	throw new ColumnRequiredException(row.getColumn("SHARED_DESC"), sharedCombo);
            }
            if (row.isNull("UNIT_STATUS")) {
            	throw new ColumnRequiredException(row.getColumn("UNIT_STATUS_DESC"), unitStatusCombo);
            }
    }
    
    /**
     * Runs on the worker right after loadLookups. Each validate call checks one privilege code,
     * with a null first argument and Global.UNKNOWN_ID.
     */
    private void loadPermissions() throws Exception {
    	VariantHolder descriptionHolder = new VariantHolder();
    	// Description text is collected but not used. Only the boolean results matter.
    	viewAllowed = SysUserPaHelper.validate(null, "README_VIEW", Global.UNKNOWN_ID, descriptionHolder);
    	modifyAllowed = SysUserPaHelper.validate(null, "README_MODIFY", Global.UNKNOWN_ID, descriptionHolder);
        // With no address privilege configured, address editing needs no extra right.
        addressEditAllowed = addressPrivilege == null || addressPrivilege.length() == 0 || SysUserPaHelper.validate(null, addressPrivilege, Global.UNKNOWN_ID, descriptionHolder);
    }
   
    /**
     * Recomputes what is enabled from dataModified, modifyAllowed, multiAddressEnabled and whether
     * the data set is empty. It is called after each change to those. Example: an unmodified
     * loaded row with modify rights leaves save and cancel off and the components on.
     */
    protected void showStatus() {
        // Calls from the worker thread are ignored. Actions and components are touched only on the
        // event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }
        // Save and cancel need both pending edits and modify permission.
        saveAction.setEnabled(dataModified && modifyAllowed);
        cancelAction.setEnabled(dataModified && modifyAllowed);
        // Components are enabled for a non-empty set, or for a new row being edited, and only with
        // modify rights. Example: before the first refresh the set is empty and no new row exists,
        // so every bound component stays disabled.
        DataSetHelper.enableDataAwareComponents(dataAwareStates,
        		(!unitDataSet.isEmpty() || unitDataSet.isEditingNewRow()) && modifyAllowed);
        // The address action is available only for a loaded row with no unsaved edits, and only
        // when multiple addresses are enabled. The dialog works on the stored COMPANY_ID.
        boolean uaEnabled = !unitDataSet.isEmpty() && !dataModified && multiAddressEnabled;
        unitAddressAction.setEnabled(!uaEnabled);
        // This last call sets the action's final state.
        unitAddressAction.setEnabled(uaEnabled);
    }
    /**
     * Throws away every change since the last load or save and returns the frame to the unmodified
     * state.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            // Design-time tools skip the icon lookup. At run time the icon is loaded from the
            // class path.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader()
                                            .getResource(
                        "com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            putValue(Action.SHORT_DESCRIPTION,
                DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent ev) {
            // Discards the edit in progress, then resets the data set to its last loaded or saved
            // state.
            unitDataSet.cancel();
            unitDataSet.reset();
            // The flag is cleared here directly, and showStatus then disables save and cancel
            // again.
            dataModified = false;
            showStatus();
        }
    }

    /**
     * Routes the toolbar close button into the same closing handler as the frame's own close
     * control.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader()
                                            .getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(Action.SHORT_DESCRIPTION,
                DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent ev) {
            // Closing goes through the closing event, so the unsaved-changes prompt always
            // applies.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }    

    
    /**
     * Hooks the data set's edit events. updating and adding veto posts that fail
     * checkRequiredColumns, and modifying marks the frame dirty.
     */
    private class DataSetEditListener extends EditAdapter {
        public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
            throws Exception {
            // Edits loaded by the address dialog skip the required checks.
            if (suppressMasterEvents) {
                return;
            }
            // Throwing here stops the post of an existing row and leaves the edit in place.
            checkRequiredColumns(row, oldRow);
        }
        
        public void adding(DataSet dataSet, ReadWriteRow row)
            throws Exception {
            if (suppressMasterEvents) {
                return;
            }
            // A new row has no old values, so null is passed as oldRow.
            checkRequiredColumns(row, null);
        }


        /**
         * Any edit in the dirty row marks the frame as modified, except changes loaded by the
         * address dialog.
         */
        public void modifying(DataSet dataSet) {
            if (suppressMasterEvents) {
                return;
            }
            // One change in a bound field is enough to enable save and cancel, provided modify
            // rights are held.
            dataModified = true;
            showStatus();
        }
    }

    private class DataSetLoadListener implements LoadListener {
        /**
         * A fresh load or a successful store both mean no pending changes.
         */
        public void dataLoaded(LoadEvent ev) {
            dataModified = false;
            showStatus();
        }
    }
   
    /**
     * After saveChanges has stored the changes, this listener clears the flag that the closing
     * cleaner tests before disposing.
     */
    private class DataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent ev) {
            dataModified = false;
            showStatus();
        }
    }
    
    /**
     * Opens the unit hierarchy frame. It uses none of this frame's data.
     */
    private class HierarchyAction extends AbstractAction {
        HierarchyAction() {
            super(DataModel.getDefault()
                                   .getCaption("SYS_UNIT_HIER"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader()
                                            .getResource(
                        "com/jalratro/workbench/document/client/resources/buttons/hierarchy.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                                                        .getPopUp(
                    "SYS_UNIT_HIER"));
        }

        public void actionPerformed(ActionEvent ev) {
            // A new frame is created on each click, so several copies can be open at the same
            // time.
            JInternalFrame frame = new SysUnitHierarchyJoinFrame();

            // The new frame is added to the workbench's shared work area, not inside this frame.
            Workbench.workArea.add(frame);
            frame.show();
        }
    }
    
    /**
     * Serves as the custom editor of the ADDRESS column.
     */
    private class MasterDataSetAddressColumnCustomEditListener
        implements ColumnCustomEditListener {
            /**
             * Opens the address editor over postcode, province, city, district and address. It
             * returns the new ADDRESS text, or null to leave the column unchanged when the user
             * cancels.
             */
            public Variant customEdit(DataSet dataSet, Column paramColumn) {
                // The five names are joined with semicolons. The same string is used both to read
                // the current values and to write the edited ones back.
                String addColumnNames = "POSTCODE;" + "PROVINCE;" + "CITY;" +
                    "DISTRICT;" + "ADDRESS";
                // The editor receives the current values of these columns under the
                // SYS_UNIT.ADDRESS key. A null map means it was cancelled.
                HashMap newValue = AddressEditor.defaultEditor.edit(ReadmeFrame.this,
                	"SYS_UNIT.ADDRESS",
                    AddressEditor.getAddress(dataSet, addColumnNames));

                if (newValue != null) {
                    // All five columns are written from the editor's map before the address value
                    // is returned.
                    AddressEditor.setAddress(dataSet, addColumnNames, newValue);

                    Variant v = new Variant();

                    // The returned value is read back from the row after setAddress, so it matches
                    // what setAddress stored in the edited column.
                    v.setString(dataSet.getString(paramColumn.getColumnName()));
                    return v;
                } else {
                    return null;
                }
            }
        }
    
    /**
     * Keeps the INF number, its hidden id and its read-only name consistent. Example: typing "A1"
     * with nothing cached calls SysUnitHelper.get; if the server returns a record with UNIT_NUM
     * "A1", the column stores that number and the id and name come from the same record.
     */
    private class MasterDataSetDfltInfWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                // While the unit address dialog is loading values, validation is skipped entirely,
                // and the id and name are left alone.
                if (suppressMasterEvents)
                    return;
                
                // Runs on every change to the number, including values set by the picker.
                if (newVal.getString().length() == 0) {
                    // An empty number becomes null, and the hidden id and the displayed name are
                    // cleared with it, so no stale warehouse stays linked.
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_INF_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_INF_WAREH_NAME");

                    return;
                }

                // A record left by the selection dialog is reused when its UNIT_NUM equals the
                // value being validated, so a picked warehouse is not looked up a second time. For
                // a typed value, or a value that differs from the picked one, the warehouse is
                // fetched from the server within COMPANY_ID.
                if ((infWarehRecord == null) ||
                        !infWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // The lookup uses the row's COMPANY_ID, the entered text and the unit type
                        // WH, and passes this frame along to the helper.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            // The server's message becomes the exception text, which the catch
                            // below wraps.
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        // Only the first returned record is used, even if the server sends more
                        // than one.
                        infWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        // The entered text is replaced with the UNIT_NUM the server returned, so
                        // the column holds that stored form of the number.
                        newVal.setString(
                            infWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Any lookup failure, including an empty server message, is reported
                        // against this column and its field with code 1004. This rejects the new
                        // value.
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltInfWarehNumField);
                    }
                }

                // The id and name are written only after the number has been resolved. A failed
                // lookup throws first and leaves both columns unchanged.
                dataSet.setBigDecimal("DFLT_INF_WAREH_ID",
                    infWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_INF_WAREH_NAME",
                    infWarehRecord.getField("UNIT_NAME").getString());
                // The cached record is cleared after use. The next validation then does a fresh
                // lookup unless the dialog has just stored a new record.
                infWarehRecord = null;
            }
        }

    /**
     * Supplies a picked number for the INF column. When the dialog returns null, null is returned
     * here too, so no new value is offered.
     */
    private class MasterDataSetDfltInfWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column c) {
                // The picker lists warehouses of the session OWNER_ID. The chosen record is cached
                // for the validator that runs next.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // Only the first selected record is used, and it stays cached until the INF
                    // validator consumes it.
                    infWarehRecord = recordSet.getRecord(0);

                    // The string value carries only UNIT_NUM. The id and name follow from the
                    // cached record when validate runs.
                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        infWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }
    
    /**
     * Example: clearing the PU field to "" stores null in the number and assigns null to
     * DFLT_PU_WAREH_ID and DFLT_PU_WAREH_NAME, with no server call.
     */
    private class MasterDataSetDfltPuWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_PU_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_PU_WAREH_NAME");

                    return;
                }

                // Same pattern as the other warehouse number listeners: a record cached by the
                // picker is reused when its number matches, and otherwise a server lookup by
                // COMPANY_ID is made.
                if ((purchaseWarehRecord == null) ||
                        !purchaseWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // When this lookup fails, purchaseWarehRecord keeps its earlier value,
                        // because the assignment below is never reached.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        purchaseWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            purchaseWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Error 1004 carries the lookup message and names dfltPuWarehNumField as
                        // the component for the error.
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltPuWarehNumField);
                    }
                }

                // Example: a record with UNIT_ID 17 and UNIT_NAME "Main" sets DFLT_PU_WAREH_ID to
                // 17 and DFLT_PU_WAREH_NAME to "Main".
                dataSet.setBigDecimal("DFLT_PU_WAREH_ID",
                    purchaseWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_PU_WAREH_NAME",
                    purchaseWarehRecord.getField("UNIT_NAME").getString());
                // The cache is cleared so that later typed edits are always checked against the
                // server.
                purchaseWarehRecord = null;
            }
        }

    private class MasterDataSetDfltPuWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            /**
             * The dialog arguments after the owner id are WH, null, false and true, the same for
             * every warehouse picker in this frame.
             */
            public Variant customEdit(DataSet dataSet, Column c) {
                // Lists warehouses of the session OWNER_ID and caches the choice for the
                // validator.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The first record becomes the cache that the PU validator reads.
                    purchaseWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        purchaseWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }

    /**
     * Validates the REP default warehouse number. Both this validator and its picker use the row's
     * COMPANY_ID.
     */
    private class MasterDataSetDfltRepWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_REP_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_REP_WAREH_NAME");

                    return;
                }

                // A picked record is reused only while its UNIT_NUM matches the incoming value.
                if ((repWarehRecord == null) ||
                        !repWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // Example: a typed "B7" with repWarehRecord null goes to the server, while
                        // a picked "B7" that matches the cache does not.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        repWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            repWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltRepWarehNumField);
                    }
                }

                // The id is taken as a number from UNIT_ID and the name as text from UNIT_NAME of
                // the same record.
                dataSet.setBigDecimal("DFLT_REP_WAREH_ID",
                    repWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_REP_WAREH_NAME",
                    repWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after each successful validation, as in the other listeners.
                repWarehRecord = null;
            }
        }

    private class MasterDataSetDfltRepWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column c) {
                // This picker lists warehouses of the row's COMPANY_ID.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        dataSet.getBigDecimal("COMPANY_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The cached record is read by the REP validator once the returned number
                    // reaches it.
                    repWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        repWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }

    /**
     * Validates the RHD number. On a failed lookup, rhdWarehRecord keeps its earlier value and the
     * DataAwareException rejects the entry.
     */
    private class MasterDataSetDfltRhdWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                // Example: an empty entry nulls the number and assigns null to DFLT_RHD_WAREH_ID
                // and DFLT_RHD_WAREH_NAME.
                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_RHD_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_RHD_WAREH_NAME");

                    return;
                }

                // A picked record is reused only while its UNIT_NUM matches the incoming value.
                if ((rhdWarehRecord == null) ||
                        !rhdWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // Both typed numbers and numbers that differ from the cached pick reach
                        // this call.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        rhdWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            rhdWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltRhdWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_RHD_WAREH_ID",
                    rhdWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_RHD_WAREH_NAME",
                    rhdWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after each successful validation.
                rhdWarehRecord = null;
            }
        }

    private class MasterDataSetDfltRhdWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column c) {
                // This picker lists warehouses of the row's COMPANY_ID.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        dataSet.getBigDecimal("COMPANY_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The first chosen record is cached for the RHD validator.
                    rhdWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        rhdWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }

    /**
     * Validates the RP default warehouse number, filling DFLT_RP_WAREH_ID and DFLT_RP_WAREH_NAME.
     */
    private class MasterDataSetDfltRpWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_RP_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_RP_WAREH_NAME");

                    return;
                }

                // A picked record is reused only while its UNIT_NUM matches the incoming value.
                if ((rpWarehRecord == null) ||
                        !rpWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // The helper signals failure by returning false with a message. That
                        // message is rethrown so the catch can report it as error 1004.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        rpWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            rpWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltRpWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_RP_WAREH_ID",
                    rpWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_RP_WAREH_NAME",
                    rpWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after each successful validation.
                rpWarehRecord = null;
            }
        }

    private class MasterDataSetDfltRpWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            /**
             * OWNER_ID comes from the default consumer's environment and is cast to BigDecimal
             * before it is passed to the dialog.
             */
            public Variant customEdit(DataSet dataSet, Column c) {
                // Lists warehouses of the session OWNER_ID and caches the choice for the
                // validator.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The picked record stays in rpWarehRecord until the RP validator compares it
                    // and then clears it.
                    rpWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        rpWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }
    
    /**
     * Validates the RS default warehouse number, the one number column set up with a precision of
     * 15.
     */
    private class MasterDataSetDfltRsWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_RS_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_RS_WAREH_NAME");

                    return;
                }

                // A picked record is reused only while its UNIT_NUM matches the incoming value.
                if ((rsWarehRecord == null) ||
                        !rsWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // Example: with rsWarehRecord holding "C2" and the incoming value "C3",
                        // the numbers differ, so the server is asked for "C3".
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        rsWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            rsWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltRsWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_RS_WAREH_ID",
                    rsWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_RS_WAREH_NAME",
                    rsWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after each successful validation.
                rsWarehRecord = null;
            }
        }

    private class MasterDataSetDfltRsWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column c) {
                // Lists warehouses of the session OWNER_ID and caches the choice for the
                // validator.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The first chosen record is cached for the RS validator.
                    rsWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        rsWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }
    
    /**
     * Validates the SL default warehouse number, filling DFLT_SL_WAREH_ID and DFLT_SL_WAREH_NAME.
     */
    private class MasterDataSetDfltSlWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_SL_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_SL_WAREH_NAME");

                    return;
                }

                // A picked record is reused only while its UNIT_NUM matches the incoming value.
                if ((slWarehRecord == null) ||
                        !slWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // A matching cached pick skips this call. Anything else is resolved within
                        // the row's COMPANY_ID.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        slWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            slWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltSlWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_SL_WAREH_ID",
                    slWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_SL_WAREH_NAME",
                    slWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after each successful validation.
                slWarehRecord = null;
            }
        }

    private class MasterDataSetDfltSlWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column c) {
                // Lists warehouses of the session OWNER_ID and caches the choice for the
                // validator.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The first chosen record is cached for the SL validator.
                    slWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        slWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }
    
    /**
     * Validates the TRAN default warehouse number, filling DFLT_TRAN_WAREH_ID and
     * DFLT_TRAN_WAREH_NAME.
     */
    private class MasterDataSetDfltTranWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("DFLT_TRAN_WAREH_ID");
                    dataSet.setAssignedNull("DFLT_TRAN_WAREH_NAME");

                    return;
                }

                // A picked record is reused only while its UNIT_NUM matches the incoming value.
                if ((tranWarehRecord == null) ||
                        !tranWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // Failure here leaves tranWarehRecord unchanged and rejects the entry with
                        // error 1004 on dfltTranWarehNumField.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("COMPANY_ID"),
                                newVal.toString(), "WH",
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        tranWarehRecord = ((RecordSet) recordsHolder.value)
                            .getRecord(0);
                        newVal.setString(
                            tranWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column,
                            dfltTranWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_TRAN_WAREH_ID",
                    tranWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_TRAN_WAREH_NAME",
                    tranWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after each successful validation.
                tranWarehRecord = null;
            }
        }

    private class MasterDataSetDfltTranWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
            public Variant customEdit(DataSet dataSet, Column c) {
                // Lists warehouses of the session OWNER_ID and caches the choice for the
                // validator.
                RecordSet recordSet = SysOwnerUnitSelectDialog.select(ReadmeFrame.this,
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "WH", null, false, true);

                if (recordSet != null) {
                    // The first chosen record is cached for the TRAN validator.
                    tranWarehRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        tranWarehRecord.getField("UNIT_NUM").getString());

                    return newVal;
                }

                return null;
            }
        }
    
    /**
     * Resolves LM_CODE to a person and fills LM_ID and LM_NAME. The picker behind lmCodeFindButton
     * supplies lmRecord ahead of time.
     */
    private class MasterDataSetLmCodeColumnChangeListener
        extends ColumnChangeAdapter {
            public void validate(DataSet dataSet, Column column, Variant newVal) {
                if (suppressMasterEvents)
                    return;

                // An empty code clears the linked personnel id and name and stores null.
                if (newVal.getString().length() == 0) {
                    newVal.setNull(1);
                    dataSet.setAssignedNull("LM_ID");
                    dataSet.setAssignedNull("LM_NAME");

                    return;
                }

                // A personnel record picked in the dialog is reused when its PRSNL_CODE matches.
                // Otherwise the code is looked up with SysPersonnelHelper.
                if ((lmRecord == null) ||
                        !lmRecord.getField("PRSNL_CODE").getString().equals(newVal.getString())) {
                    VariantHolder recordsHolder = new VariantHolder();
                    VariantHolder err_mesg_hold = new VariantHolder();

                    recordsHolder.value = new TransientRecordSet();

                    try {
                        // Only the code is passed, with null in the first and third positions.
                        if (!SysPersonnelHelper.get(null, newVal.toString(), null,
                                true, ReadmeFrame.this, recordsHolder,
                                err_mesg_hold)) {
                            throw new Exception((String) err_mesg_hold.value);
                        }

                        lmRecord = ((RecordSet) recordsHolder.value).getRecord(0);
                        newVal.setString(
                            lmRecord.getField("PRSNL_CODE").getString());
                    } catch (Exception e) {
                        // Error 1004 is reported against lmCodeField with the lookup message.
                        throw new DataAwareException(1004,
                            e.getMessage(), column, lmCodeField);
                    }
                }

                // LM_ID and LM_NAME are filled from PRSNL_ID and FULL_NAME of the resolved
                // personnel record.
                dataSet.setBigDecimal("LM_ID",
                        lmRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("LM_NAME",
                		lmRecord.getField("FULL_NAME").getString());
                // Cleared so that a later typed code is looked up again.
                lmRecord = null;
            }
        }

    private class MasterDataSetLmCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
            /**
             * The dialog is called with null, false and true after the frame, and only the first
             * record of its result is used.
             */
            public Variant customEdit(DataSet dataSet, Column c) {
                // The chosen person is cached so that validation of the code does not look it up
                // again.
                RecordSet recordSet = SysPersonnelSelectDialog.select(ReadmeFrame.this, null,
                        false, true);

                if (recordSet != null) {
                    lmRecord = recordSet.getRecord(0);

                    Variant newVal = new Variant(Variant.STRING);

                    newVal.setString(
                        lmRecord.getField("PRSNL_CODE").getString());

                    return newVal;
                }

                return null;
            }
        }

    /**
     * Reads and writes the single README record through the remote Readme service. A false result
     * becomes a RemoteException carrying the server's message.
     */
    private class ReadmeBean implements RecordSetReader, DeltaRecordSetWriter {
        /**
         * Called through the RecordSetProvider when the data set refreshes. A fresh Readme stub is
         * made from the current session for each call.
         */
        public RecordSet read() throws InterruptedException, RemoteException {
            VariantHolder recordsHolder = new VariantHolder();
            VariantHolder errMesgHolder = new VariantHolder();

            recordsHolder.value = new TransientRecordSet();

            // refresh takes no key from this frame, so which record comes back is decided on the
            // server.
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Readme.class).refresh(recordsHolder,
                    errMesgHolder)) {
                throw new RemoteException((String) errMesgHolder.value);
            }

            return (RecordSet) recordsHolder.value;
        }

        /**
         * Called through the resolver with the pending changes. A false store result throws before
         * anything is returned.
         */
        public DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
                throws InterruptedException, RemoteException {
            VariantHolder errMesgHolder = new VariantHolder();
            VariantHolder recordsHolder = new VariantHolder();

            recordsHolder.value = new TransientRecordSet();

            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Readme.class).store(deltaRecordSet,
                    recordsHolder, errMesgHolder)) {
                throw new RemoteException((String) errMesgHolder.value);
            }

            // The server's resulting delta is returned to the resolver so that the data set can
            // take in the stored values.
            return (DeltaRecordSet) recordsHolder.value;
        }
    }
    
    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader()
                                            .getResource(
                        "com/jalratro/workbench/resources/buttons/save.png")));
            }

            putValue(Action.SHORT_DESCRIPTION,
                DataModel.getDefault().getCaption("SAVE"));
        }

        /**
         * Saves in two steps: post the edited row, then send the changes.
         */
        public void actionPerformed(ActionEvent ev) {
            try {
                // The edit row is posted first, so the required-column checks run before anything
                // is sent to the server.
                unitDataSet.post();
            } catch (DataSetException ex) {
                // A posting error goes to the registered exception listeners, and the save stops.
                // It is rethrown only when no listener exists.
                if (DataSetException.getExceptionListeners() != null) {
                    // The event carries the data set and no component.
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(unitDataSet, null, ex));

                    return;
                }

                throw ex;
            }

            // Sends the pending changes through the resolver, which calls ReadmeBean.write.
            unitDataSet.saveChanges();
        }
    }
 
    /**
     * Drives the frame's lifetime. Opened starts the one-time load, closing asks about unsaved
     * edits, and closed releases what opening registered.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent ev) {
            // The frame may be reopened. Setup and loading happen only the first time.
            if (!pendingOpenLoad) {
                return;
            }

            // The worker is attached to the frame's status area, and the toolbar and tabs are
            // passed to it as the components it works with.
            wireWorker.attachDesktop(getTitle(),
                3, southLeftPanel,
                new Component[] { toolBar, tabbedPane });
            ((RecordSetProvider) unitDataSet.getProvider()).setEnabled(true);
            
            // The map links unitDataSet to dataAwareStates, the same map that showStatus later
            // passes to enableDataAwareComponents.
            HashMap relations = new HashMap();
            relations.put(unitDataSet, dataAwareStates);
            // The data-aware components are collected into dataAwareStates here, before the worker
            // starts. The hook then runs applyLookups, whose false entries mark components inside
            // this already-filled map.
            DataSetHelper.listDataAwareComponents(getContentPane(), relations);
            // Registers unitDataSet with the default exception adapter for this frame.
            // internalFrameClosed deregisters it.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[] { unitDataSet }, ReadmeFrame.this);

            // The hook runs once the background load succeeds. It detaches all callbacks, so a
            // later use of the shared worker, such as a save, does not rerun open logic.
            wireWorker.setHook(new WireWorker.Hook() {
                    // Receives the array returned by work().
                    public void hook(Object result) {
                    ReadmeFrame.this.wireWorker.setHook(null);
                    ReadmeFrame.this.wireWorker.setCorrector(null);
                    ReadmeFrame.this.wireWorker.setResumer(null);
                    // Cleared so that the load runs only on the first opening of the frame.
                    pendingOpenLoad = false;
                    // Stays true only if applyLookups finishes without an exception.
                    boolean lookupsLoaded = true;

                    try {
                    ReadmeFrame.this.applyLookups(result);
                    } catch (Exception ex) {
                    lookupsLoaded = false;
                    // The error is shown before the frame closes below.
                    JOptionPane.showMessageDialog(ReadmeFrame.this,
						ExceptionFormat.format(ex), ReadmeFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
                    }

                    // The record is fetched only with view permission and with all lookup sets
                    // applied. Otherwise the frame closes itself.
                    if (viewAllowed && lookupsLoaded) {
                        // The refresh is deferred so that it starts after the hook has returned
                        // control to the worker.
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                unitDataSet.refresh();
                                }
                                });
                        return;
                    }
                    // Reached without view rights or after failed lookups. dataModified is still
                    // false, so the closing handler disposes at once.
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
            });
            // A failed load closes the frame.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                    // As in the hook, all three callbacks are removed before the frame is closed.
                    public void correct(Throwable error) {
                    ReadmeFrame.this.wireWorker.setHook(null);
                    ReadmeFrame.this.wireWorker.setCorrector(null);
                    ReadmeFrame.this.wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
            });
            // A resumed (abandoned) load also closes the frame; the callbacks are detached first.
            wireWorker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                    ReadmeFrame.this.wireWorker.setHook(null);
                    ReadmeFrame.this.wireWorker.setCorrector(null);
                    ReadmeFrame.this.wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
            });
            // Runs off the event dispatch thread. Its result array is passed to the hook.
            wireWorker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                     // Both calls reach the server. Their results are kept in fields and in the
                     // returned array.
                     Object result = loadLookups();
                     // The order matters here. loadLookups sets addressPrivilege, and
                     // loadPermissions reads it to work out addressEditAllowed. If the two calls
                     // were swapped, the address privilege would still be null when it is checked,
                     // so address editing would always be allowed.
                     loadPermissions();
                     return result;
                    }
            });
            // Starts the load. Everything after this happens in the callbacks set above.
            wireWorker.start();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent ev) {
            // With unsaved edits the user chooses. YES saves and closes once the save has cleared
            // dataModified. NO discards and closes. CANCEL keeps the frame open. Dismissing the
            // dialog keeps the frame open, the same as CANCEL.
            if (dataModified) {
                switch (JOptionPane.showConfirmDialog(ReadmeFrame.this,
                            DataModel.getDefault()
                                     .getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                            getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    // The cleaner runs after the save work ends. dataModified is reset by the
                    // store listener only after a successful store, so a failed save keeps the
                    // frame open with the edits.
                    wireWorker.setCleaner(new WireWorker.Cleaner() {
                            public void clean() {
                            ReadmeFrame.this.wireWorker.setCleaner(null);

                            if (!dataModified) {
                            dispose();
                            }
                            }
                            });
                    // The save runs directly through the action. If posting fails, it returns
                    // before saveChanges and dataModified stays true.
                    saveAction.actionPerformed(new ActionEvent(saveAction, 0,
                            (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));

                    break;

                case JOptionPane.NO_OPTION:
                    // Any running background call is interrupted before the frame goes away.
                    wireWorker.interrupt();
                    dispose();

                    break;

                case JOptionPane.CANCEL_OPTION:
                    break;

                default:
                    break;
                }
            } else {
                // With no edits there is nothing to ask, so any background call is interrupted and
                // the frame is disposed.
                wireWorker.interrupt();
                dispose();
            }
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent ev) {
            // The toolbar's top-level ancestor is a separate Window only when the toolbar has been
            // floated out of the frame.
            Container c = toolBar.getTopLevelAncestor();

            // If the toolbar was dragged out into its own window, that window is disposed with the
            // frame.
            if (c instanceof Window) {
                ((Window) c).dispose();
            }

            // Undoes the registration made when the frame opened.
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                new DataSet[] { unitDataSet });
        }
    }
 
    /**
     * Opens the unit address dialog for the stored COMPANY_ID and writes the returned values into
     * the row as its saved state.
     */
    private class UnitAddressAction extends AbstractAction {
        UnitAddressAction() {
            // The caption and tooltip both come from the pop-up text for SYS_UNIT.ADDRESS.
            super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);

            if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/link.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"));
        }

        public void actionPerformed(ActionEvent ev) {
        	// The dialog is editable only with both README_MODIFY and the address privilege.
        	// Manual address text is offered only when the parameter does not disable it.
        	HashMap map = SysUnitAddressDialog.edit(ReadmeFrame.this, unitDataSet.getBigDecimal("COMPANY_ID"), 
        			modifyAllowed && addressEditAllowed, !addressManualEditingDisabled);
        	// A null map means the dialog returned no values, and the row is left as it is.
        	if (map == null) return;
        	// The values from the address dialog are loaded with events suppressed. That way the
        	// column validators and the modifying listener do not run, and dataModified stays
        	// false.
        	suppressMasterEvents = true;
        	// Data set events are turned off as well as the flag, so the loaded values do not
        	// raise edit events column by column.
        	unitDataSet.enableDataSetEvents(false);
        	try {
                Variant newValue = new Variant();
                Variant oldValue = new Variant();
                // Records whether any column actually differed. If none did, there is no post.
                boolean assigned = false;
                for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
                    String columnName = i.next();
                    // Keys from the dialog that are not columns of this data set are skipped.
                    if (unitDataSet.hasColumn(columnName) == null) continue;
                    // Each value is converted to the column's own data type before comparing, so
                    // equal values of different Java types do not count as changes.
                    newValue.setAsObject(map.get(columnName), unitDataSet.getColumn(columnName).getDataType());
                    // oldValue is reused for every column, and getVariant overwrites it each time.
                    unitDataSet.getVariant(columnName, oldValue);
                    // Example: a POSTCODE that comes back equal to the stored value is skipped,
                    // while a changed ADDRESS is loaded.
                    if (!newValue.equals(oldValue)) {
                    	unitDataSet.loadValue(columnName, newValue);
                    	assigned = true;
                    }
                }
                // Post and mergeChanges(true) run only when at least one column really changed.
                // This makes the loaded values the row's saved state instead of pending edits.
                if (assigned) {
                	unitDataSet.post();
                    unitDataSet.mergeChanges(true);
                }
        	} finally {
                // The finally block restores the flag and the events even if a conversion or load
                // throws, so later edits are validated again.
                suppressMasterEvents = false;
                unitDataSet.enableDataSetEvents(true);
        	}
        }
    }

}
