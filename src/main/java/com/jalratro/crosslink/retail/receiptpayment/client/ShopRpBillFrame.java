/*
 * Edits shop receipt and payment bills in a master-detail frame. Each master row is one bill, with
 * receive lines in srpRcvDataSet and pay lines in srpPayDataSet. prepareData fetches code tables,
 * currencies, SRP types and unit hierarchies, and prepared loads them into the lookup datasets
 * behind the pick lists built in initComponents. Column listeners resolve typed shop, account and
 * unit values through remote lookups, and they share cached records with the matching selection
 * dialogs. showRowStatus works out which workflow actions apply, and runAction calls the chosen
 * ShopRpBill operation by reflection for the selected rows, then reloads them.
 */
package com.jalratro.crosslink.retail.receiptpayment.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.retail.receiptpayment.intf.ShopRpBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Extends MasterDetailFrame and fills in and drives the members it inherits from it:
 * masterDataSet, masterPanel, detailPane, listTable, worker, masterLoading and the detail action
 * maps. The overridden hooks supply the column model, filter conditions, validation and row
 * status. The nested actions and listeners hold the bill-specific behaviour.
 */
public class ShopRpBillFrame extends MasterDetailFrame {

    private JPanel basicInfoPanel;

    private JPanel controlFillerPanel;

    private JPanel controlInfoPanel;

    private JdbTextArea remarksArea;

    private JScrollPane remarksScrollPane;

    private JPanel remarksPanel;

    /**
     * Boolean code descriptions from slot 0 of prepareData. This one dataset backs six pick lists:
     * REL_UNIT_REQD_DESC, SC_INV_DESC, HA_REQD_DESC, EFFECTIVE_DESC, SUSPENDED_DESC and
     * CANCELLED_DESC. Each list maps CODE to its own flag column.
     */
    private StorageDataSet booleanDataSet;

    private JPanel formFooterEastPanel;

    /**
     * Currency rows from slot 5. They back the CURR_NAME pick list, give prepared the default
     * currId, and supply EXCH_RATE when the CURR_ID listener locates a currency.
     */
    private StorageDataSet currencyDataSet;

    /**
     * Descriptions for PROGRESS codes from the SRP_PROG code table, shown through PROGRESS_DESC in
     * the status panel.
     */
    private StorageDataSet progressDataSet;

    private JLabel srpTypeLabel;

    private JdbComboBox srpTypeComboBox;

    private JLabel srpKindLabel;

    private JdbComboBox srpKindComboBox;

    private JLabel scInvLabel;

    private JdbComboBox scInvComboBox;

    private JLabel currNameLabel;

    private JdbComboBox currNameComboBox;

    private JLabel shopNumLabel;

    private JPanel shopNumPanel;

    private JdbTextField shopNumField;

    private JdbButton shopNumFindButton;

    private JLabel shopNameLabel;

    private JdbTextField shopNameField;

    private JLabel srpNumLabel;

    private JdbTextField srpNumField;

    private JLabel docDateLabel;

    private JdbTextField docDateField;

    private JLabel fsclDateLabel;

    private JdbDatePicker fsclDatePicker;

    private JLabel postTimeLabel;

    private JdbTextField postTimeField;

    private JPanel basicFillerPanel;

    private JLabel ttlRcvValLabel;

    private JLabel ttlPayValLabel;

    private JdbTextField ttlRcvValField;

    private JdbTextField ttlPayValField;

    private JLabel exchRateLabel;

    private JdbTextField exchRateField;

    private JLabel opTimeLabel;

    private JdbTextField opTimeField;

    private JLabel chkTimeLabel;

    private JdbTextField chkTimeField;

    /**
     * SRP_KIND codes from slot 2. The SRP_KIND_DESC pick list writes the chosen CODE into
     * SRP_KIND, and an SRP type change overwrites it with the type's default.
     */
    private StorageDataSet srpKindDataSet;

    /**
     * CF_CODE codes. The CF_CODE_DESC pick list writes the chosen CODE into CF_CODE, and an SRP
     * type change overwrites it with the type's default.
     */
    private StorageDataSet cfCodeDataSet;

    /**
     * SR_ITEM codes behind the SR_ITEM_DESC pick list of the receive lines.
     */
    private StorageDataSet srItemDataSet;

    /**
     * SP_ITEM codes behind the SP_ITEM_DESC pick list of the pay lines.
     */
    private StorageDataSet spItemDataSet;

    /**
     * SRP types from BusinessTypeHelper for document type SRP. Besides backing the SRP_TYPE_DESC
     * pick list, SrpTypeControl.load locates rows here to read each type's defaults and its ALT
     * and REQD flags. The insert listener preselects the type when this dataset holds exactly one
     * row.
     */
    private StorageDataSet srpTypeDataSet;

    /**
     * Receive lines of the current bill. RCV_VAL is summed into RCV_VAL_SUM for the income tab
     * footer, and linkDetailDataSets registers this dataset with its actions and row-count label.
     */
    private StorageDataSet srpRcvDataSet;

    /**
     * Pay lines of the current bill, mirroring srpRcvDataSet with PAY_VAL and PAY_VAL_SUM on the
     * outgo tab.
     */
    private StorageDataSet srpPayDataSet;

    /**
     * Written by both the custom edit listener and the validate listener of SHOP_NUM. When its
     * UNIT_NUM equals the entered value, validate skips the server lookup and fills SHOP_ID and
     * SHOP_NAME from this record.
     */
    private Record shopRecord;

    private JdbLabel chkrNameLabel;

    private JdbLabel oprNumLabel;

    private JPanel operatorPanel;

    private JPanel statusPanel;

    private JdbLabel progressDescLabel;

    private JLabel cancelLabel;

    private JLabel suspendLabel;

    private JMenuItem abolishMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem uncheckMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem confirmMenuItem;

    private JPanel detailSummaryPanel;

    private JLabel oprLabel;

    private JdbLabel oprNameLabel;

    private JLabel chkrLabel;

    private JMenuItem postMenuItem;

    private JMenuItem unpostMenuItem;

    private JdbLabel acckNameLabel;

    private JLabel acckLabel;

    private JPanel incomePanel;

    private JToolBar srpRcvToolBar;

    private JLabel srpRcvCountLabel;

    private JLabel lineCountLabel;

    private JPanel srpRcvSummaryPanel;

    private JPanel srpRcvTotalPanel;

    private JPanel srpRcvFooterPanel;

    private JdbTable srpRcvTable;

    private TableScrollPane srpRcvScrollPane;

    private JButton srpRcvClearButton;

    private JButton srpRcvDeleteButton;

    private JButton srpRcvNewButton;

    private JdbLabel rcvValSumLabel;

    private JLabel rcvTotalLabel;

    private JLabel haNumLabel;

    private JPanel haNumPanel;

    private JdbButton haNumFindButton;

    private JLabel cfCodeLabel;

    private JdbComboBox cfCodeComboBox;

    private JLabel relUnitCodeLabel;

    private JPanel relUnitCodePanel;

    private JdbTextField relUnitCodeField;

    private JdbButton relUnitCodeFindButton;

    private JLabel relUnitNameLabel;

    private JdbTextField relUnitNameField;

    private JPanel outgoPanel;

    private JToolBar srpPayToolBar;

    private JLabel srpPayCountLabel;

    private JLabel payLineCountLabel;

    private JPanel srpPaySummaryPanel;

    private JPanel srpPayTotalPanel;

    private JPanel srpPayFooterPanel;

    private JdbTable srpPayTable;

    private TableScrollPane srpPayScrollPane;

    private JButton srpPayClearButton;

    private JButton srpPayDeleteButton;

    private JButton srpPayNewButton;

    private JdbLabel payValSumLabel;

    private JLabel payTotalLabel;

    /**
     * Cash account record handed from the HA_NUM dialog to its validate step. Validate resets it
     * to null after a successful change, so the next typed number is looked up again.
     */
    private Record haRecord = null;

    /**
     * Related unit record handed the same way from the REL_UNIT_CODE dialog to its validate step,
     * and reset once REL_UNIT_ID and REL_UNIT_NAME are filled.
     */
    private Record relUnitRecord = null;

    private JdbTextField haNumField;

    private JLabel unitHierLabel;

    /**
     * The selected hierarchy sets the frame's mode. listEntity, the insert listener, both SHOP_NUM
     * listeners and the filter item listener all branch on whether the selected CodeValue has a
     * null code. showStatus locks this combo box while a row is being edited.
     */
    private JComboBox unitHierComboBox;

    private JPanel footerFillerPanel;

    private JdbLabel ttlRcvValSumLabel;

    private JLabel footerTtlRcvValLabel;

    private JdbLabel ttlPayValSumLabel;

    private JLabel footerTtlPayValLabel;

    /**
     * HOME_CURRENCY_CODE parameter, read in prepareData and matched against CURR_CODE in prepared
     * to choose currId.
     */
    private String homeCurrCode;

    /**
     * Currency id written into CURR_ID of every inserted bill. It stays null when a home code is
     * set but no currency row carries it.
     */
    private BigDecimal currId = null;

    /**
     * Length in days of the default document-date filter, parsed in prepareData and applied by
     * initializeFilter.
     */
    private int defaultDays = -1;

    /**
     * One shared instance holding the SRP type loaded last. showRowStatus and the SRP_TYPE
     * listener reload it. validateMaster and the CURR_ID listener read its flags as that latest
     * load left them, so it reflects the row shown most recently.
     */
    private SrpTypeControl srpTypeControl = new SrpTypeControl();

    /**
     * Each of the nine workflow actions is a single instance. runAction identifies the operation
     * by the class of the action it receives, and showRowStatus and showStatus enable or disable
     * these same objects.
     */
    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private PostAction postAction = new PostAction();

    private UnpostAction unpostAction = new UnpostAction();

    /**
     * The six line actions are registered per detail dataset in linkDetailDataSets and wired to
     * the toolbar buttons on the income and outgo tabs.
     */
    private SrpRcvNewAction srpRcvNewAction = new SrpRcvNewAction();

    private SrpRcvDeleteAction srpRcvDeleteAction = new SrpRcvDeleteAction();

    private SrpRcvClearAction srpRcvClearAction = new SrpRcvClearAction();

    private SrpPayNewAction srpPayNewAction = new SrpPayNewAction();

    private SrpPayDeleteAction srpPayDeleteAction = new SrpPayDeleteAction();

    private SrpPayClearAction srpPayClearAction = new SrpPayClearAction();

    /**
     * Builds the whole frame in a fixed order: initComponents creates the datasets, columns and
     * widgets, pack sizes the window, and the edit listener is attached last. An exception from
     * initComponents is printed and not rethrown, so construction goes on with whatever was built.
     */
    public ShopRpBillFrame() {
        super();

        // pack below resizes the frame to the preferred sizes of its contents, so these bounds
        // mainly fix the starting location at the top-left corner.
        this.setBounds(0, 0, 800, 500);

        // Initialize all visual components
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();

        // The listener fills the UNIT_* columns, CURR_ID and possibly SRP_TYPE on each master row
        // inserted from now on.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
    }

    /**
     * Presets the DOC_DATE range of the list filter. Each bound is written only when the filter
     * dataset has the matching column, so a filter without a DOC_DATE range is left untouched.
     */
    protected void initializeFilter(DataSet filter) {
        // Applies only when DEFAULT_DAYS_IN_DOC_FILTER parsed to a positive number; -1, the unset
        // default, leaves the filter alone.
        if (defaultDays > 0) {
            Calendar today = Calendar.getInstance();

            String lableDate = "DOC_DATE#TO_DATE";
            if (filter.hasColumn(lableDate) != null) {
                filter.setDate(lableDate, new Date(today
                        .getTimeInMillis()));
            }

            lableDate = "DOC_DATE#FROM_DATE";
            if (filter.hasColumn(lableDate) != null) {
                // The range counts today as one day. For example, defaultDays = 7 sets FROM_DATE
                // to six days before TO_DATE, a span of seven days. The shift happens only after
                // TO_DATE was set from the same calendar.
                today.add(Calendar.DATE, -(defaultDays - 1));
                filter.setDate(lableDate, new Date(today
                        .getTimeInMillis()));
            }
        }
    }

    /**
     * Checks whether the current master row can be deleted or not.
     * <p>
     *
     * @return true if the current master row can be deleted.
     */
    protected boolean canDeleteRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));

        // Only rows in progress PG or CN that are neither suspended nor cancelled may be deleted.
        // Editing, in canModifyRow below, is narrower and allows PG only.
        return (progress.equals("PG") || progress.equals("CN")) && !suspended
                && !cancelled;
    }

    /**
     * Checks whether the current master row can be modified or not.
     * <p>
     *
     * @return true if the current master row can be modified.
     */
    @Override
    protected boolean canModifyRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));

        return progress.equals("PG") && !suspended && !cancelled;
    }

    /**
     * Sets the four inherited create, read, update and delete flags from bill-level privileges.
     * These are checked against Global.UNKNOWN_ID rather than a shop, unlike the workflow
     * privileges in showRowStatus, which pass each row's SHOP_ID. grantedPriv is an out holder
     * shared by the four calls and is not read here.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder grantedPriv = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "SHOP_RP_BILL_VIEW",
                Global.UNKNOWN_ID, grantedPriv);
        canInsert = SysUserPaHelper.validate(null, "SHOP_RP_BILL_ADD",
                Global.UNKNOWN_ID, grantedPriv);
        canModify = SysUserPaHelper.validate(null, "SHOP_RP_BILL_MODIFY",
                Global.UNKNOWN_ID, grantedPriv);
        canDelete = SysUserPaHelper.validate(null, "SHOP_RP_BILL_DELETE",
                Global.UNKNOWN_ID, grantedPriv);
    }

    /**
     * Declares the column model of the master dataset and both detail datasets and opens them. It
     * then builds the tabs, toolbars, menus and footers bound to those columns. Each dataset is
     * opened before any widget binds to it, and the lookup datasets stay empty until prepared
     * loads them.
     */
    private void initComponents() throws Exception {
        // Local alias of the inherited master dataset, used for the column setup and the widget
        // bindings below.
        StorageDataSet masterDataSet = this.masterDataSet;
        this.currencyDataSet = new StorageDataSet();
        this.booleanDataSet = new StorageDataSet();
        this.progressDataSet = new StorageDataSet();
        this.srpKindDataSet = new StorageDataSet();
        this.srItemDataSet = new StorageDataSet();
        this.spItemDataSet = new StorageDataSet();
        this.srpTypeDataSet = new StorageDataSet();
        this.cfCodeDataSet = new StorageDataSet();
        // Id and code columns are paired with display columns. Each *_DESC or name column either
        // has a pick list that writes back its code column or is filled by a column listener.
        Column srp_UNIT_ID = new Column();
        srp_UNIT_ID.setModel("SRP.UNIT_ID");
        srp_UNIT_ID.setVisible(0);
        Column sys_UNIT_UNIT_CODE = new Column();
        sys_UNIT_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
        sys_UNIT_UNIT_CODE.setVisible(0);
        Column sys_UNIT_UNIT_NAME = new Column();
        sys_UNIT_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
        sys_UNIT_UNIT_NAME.setVisible(0);
        Column srp_SRP_NUM = new Column();
        srp_SRP_NUM.setModel("SRP.SRP_NUM");
        Column srp_DOC_DATE = new Column();
        srp_DOC_DATE.setModel("SRP.DOC_DATE");
        Column srp_FSCL_DATE = new Column();
        srp_FSCL_DATE.setModel("SRP.FSCL_DATE");
        Column srp_SRP_TYPE = new Column();
        srp_SRP_TYPE.setModel("SRP.SRP_TYPE");
        // Changes of SRP_TYPE run the type listener, which copies the new type's defaults into the
        // row and refreshes the row status.
        srp_SRP_TYPE
                .addColumnChangeListener(new MasterDataSetSrpTypeColumnChangeListener());
        srp_SRP_TYPE.setVisible(0);
        Column srp_type_SRP_TYPE_DESC = new Column();
        srp_type_SRP_TYPE_DESC.setModel("SRP_TYPE.SRP_TYPE_DESC");
        // Picking a description copies that type's SRP_TYPE from srpTypeDataSet into the master
        // SRP_TYPE column, the column that carries the listener added above.
        srp_type_SRP_TYPE_DESC.setPickList(new PickListDescriptor(
                this.srpTypeDataSet, new String[] { "SRP_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "SRP_TYPE" },
                "DESCRIPTION", true));
        Column srp_SHOP_ID = new Column();
        srp_SHOP_ID.setModel("SRP.SHOP_ID");
        srp_SHOP_ID.setVisible(0);
        Column shop_SHOP_NUM = new Column();
        shop_SHOP_NUM.setModel("SHOP.SHOP_NUM");
        // SHOP_NUM has a custom editor that opens a selection dialog and a change listener that
        // resolves typed numbers to SHOP_ID and SHOP_NAME. Both work through shopRecord.
        shop_SHOP_NUM
                .addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
        shop_SHOP_NUM
                .addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        Column shop_SHOP_NAME = new Column();
        shop_SHOP_NAME.setModel("SHOP.SHOP_NAME");
        Column srp_SRP_KIND = new Column();
        srp_SRP_KIND.setModel("SRP.SRP_KIND");
        srp_SRP_KIND.setVisible(0);
        Column sys_code_desc_SRP_KIND_DESC = new Column();
        sys_code_desc_SRP_KIND_DESC.setModel("SYS_CODE_DESC.SRP_KIND_DESC");
        sys_code_desc_SRP_KIND_DESC.setPickList(new PickListDescriptor(
                this.srpKindDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SRP_KIND" },
                "DESCRIPTION", true));
        Column srp_CF_CODE = new Column();
        srp_CF_CODE.setModel("SRP.CF_CODE");
        srp_CF_CODE.setVisible(0);
        Column sys_code_desc_CF_CODE_DESC = new Column();
        sys_code_desc_CF_CODE_DESC.setModel("SYS_CODE_DESC.CF_CODE_DESC");
        sys_code_desc_CF_CODE_DESC.setPickList(new PickListDescriptor(
                this.cfCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CF_CODE" },
                "DESCRIPTION", true));
        Column srp_type_REL_UNIT_REQD = new Column();
        srp_type_REL_UNIT_REQD.setModel("SRP_TYPE.REL_UNIT_REQD");
        srp_type_REL_UNIT_REQD.setVisible(0);
        Column sys_code_desc_REL_UNIT_REQD_DESC = new Column();
        sys_code_desc_REL_UNIT_REQD_DESC
                .setModel("SYS_CODE_DESC.REL_UNIT_REQD_DESC");
        sys_code_desc_REL_UNIT_REQD_DESC.setPickList(new PickListDescriptor(
                this.booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "REL_UNIT_REQD" }, "DESCRIPTION", true));
        Column srp_REL_UNIT_ID = new Column();
        srp_REL_UNIT_ID.setModel("SRP.REL_UNIT_ID");
        srp_REL_UNIT_ID.setVisible(0);
        Column rel_unit_REL_UNIT_CODE = new Column();
        rel_unit_REL_UNIT_CODE.setModel("REL_UNIT.REL_UNIT_CODE");
        // REL_UNIT_CODE uses the same pairing of dialog editor and validating listener, sharing
        // relUnitRecord.
        rel_unit_REL_UNIT_CODE
                .addColumnCustomEditListener(new MasterDataSetRelUnitCodeColumnCustomEditListener());
        rel_unit_REL_UNIT_CODE
                .addColumnChangeListener(new MasterDataSetRelUnitCodeColumnChangeListener());
        Column rel_unit_REL_UNIT_NAME = new Column();
        rel_unit_REL_UNIT_NAME.setModel("REL_UNIT.REL_UNIT_NAME");
        Column srp_SC_INV = new Column();
        srp_SC_INV.setModel("SRP.SC_INV");
        // A change of SC_INV clears HA_NUM when the new value is true and refreshes the row
        // status.
        srp_SC_INV
                .addColumnChangeListener(new MasterDataSetScInvColumnChangeListener());
        srp_SC_INV.setVisible(0);
        Column sys_code_desc_SC_INV_DESC = new Column();
        sys_code_desc_SC_INV_DESC.setModel("SYS_CODE_DESC.SC_INV_DESC");
        sys_code_desc_SC_INV_DESC.setPickList(new PickListDescriptor(
                this.booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SC_INV" },
                "DESCRIPTION", true));

        Column srp_type_HA_REQD = new Column();
        srp_type_HA_REQD.setModel("SRP_TYPE.HA_REQD");
        srp_type_HA_REQD.setVisible(0);

        Column sys_code_desc_HA_REQD_DESC = new Column();
        sys_code_desc_HA_REQD_DESC.setModel("SYS_CODE_DESC.HA_REQD_DESC");
        sys_code_desc_HA_REQD_DESC.setPickList(new PickListDescriptor(
                this.booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "HA_REQD" },
                "DESCRIPTION", true));

        Column srp_HA_ID = new Column();
        srp_HA_ID.setModel("SRP.HA_ID");
        srp_HA_ID.setVisible(0);

        Column ha_HA_NUM = new Column();
        ha_HA_NUM.setModel("HA.HA_NUM");
        // HA_NUM pairs a cash account dialog with a validator, which also checks the account's
        // currency against the bill's CURR_ID.
        ha_HA_NUM
                .addColumnCustomEditListener(new MasterDataSetHaNumColumnCustomEditListener());
        ha_HA_NUM
                .addColumnChangeListener(new MasterDataSetHaNumColumnChangeListener());
        Column srp_CURR_ID = new Column();
        srp_CURR_ID.setModel("SRP.CURR_ID");
        srp_CURR_ID.setVisible(0);
        // Changes of CURR_ID refresh EXCH_RATE from currencyDataSet and may clear HA_NUM.
        srp_CURR_ID
                .addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());
        Column curr_type_CURR_NAME = new Column();
        curr_type_CURR_NAME.setModel("CURR_TYPE.CURR_NAME");
        // The currency pick list maps the displayed CURR_NAME back to CURR_ID.
        curr_type_CURR_NAME.setPickList(new PickListDescriptor(
                this.currencyDataSet, new String[] { "CURR_ID" },
                new String[] { "CURR_NAME" }, new String[] { "CURR_ID" },
                "CURR_NAME", true));
        Column srp_TTL_RCV_VAL = new Column();
        srp_TTL_RCV_VAL.setModel("SRP.TTL_RCV_VAL");
        Column srp_TTL_PAY_VAL = new Column();
        srp_TTL_PAY_VAL.setModel("SRP.TTL_PAY_VAL");
        Column srp_EXCH_RATE = new Column();
        srp_EXCH_RATE.setModel("SRP.EXCH_RATE");
        Column srp_OPR_ID = new Column();
        srp_OPR_ID.setModel("SRP.OPR_ID");
        srp_OPR_ID.setVisible(0);
        Column opr_OPR_NUM = new Column();
        opr_OPR_NUM.setModel("OPR.OPR_NUM");
        Column opr_OPR_NAME = new Column();
        opr_OPR_NAME.setModel("OPR.OPR_NAME");
        Column srp_OP_TIME = new Column();
        srp_OP_TIME.setModel("SRP.OP_TIME");
        Column srp_CHKR_ID = new Column();
        srp_CHKR_ID.setModel("SRP.CHKR_ID");
        srp_CHKR_ID.setVisible(0);
        Column chkr_CHKR_NUM = new Column();
        chkr_CHKR_NUM.setModel("CHKR.CHKR_NUM");
        Column chkr_CHKR_NAME = new Column();
        chkr_CHKR_NAME.setModel("CHKR.CHKR_NAME");
        Column srp_CHK_TIME = new Column();
        srp_CHK_TIME.setModel("SRP.CHK_TIME");
        Column srp_ACCK_ID = new Column();
        srp_ACCK_ID.setModel("SRP.ACCK_ID");
        srp_ACCK_ID.setVisible(0);
        Column acck_ACCK_NUM = new Column();
        acck_ACCK_NUM.setModel("ACCK.ACCK_NUM");
        Column acck_ACCK_NAME = new Column();
        acck_ACCK_NAME.setModel("ACCK.ACCK_NAME");
        Column srp_POST_TIME = new Column();
        srp_POST_TIME.setModel("SRP.POST_TIME");
        Column srp_EFFECTIVE = new Column();
        srp_EFFECTIVE.setModel("SRP.EFFECTIVE");
        srp_EFFECTIVE.setVisible(0);
        Column sys_code_desc_EFFECTIVE_DESC = new Column();
        sys_code_desc_EFFECTIVE_DESC.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        sys_code_desc_EFFECTIVE_DESC.setPickList(new PickListDescriptor(
                this.booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
                "DESCRIPTION", true));
        Column srp_PROGRESS = new Column();
        srp_PROGRESS.setModel("SRP.PROGRESS");
        srp_PROGRESS.setVisible(0);
        Column sys_code_desc_PROGRESS_DESC = new Column();
        sys_code_desc_PROGRESS_DESC.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        sys_code_desc_PROGRESS_DESC.setPickList(new PickListDescriptor(
                this.progressDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
                "DESCRIPTION", true));
        Column srp_SUSPENDED = new Column();
        srp_SUSPENDED.setModel("SRP.SUSPENDED");
        srp_SUSPENDED.setVisible(0);
        Column sys_code_desc_SUSPENDED_DESC = new Column();
        sys_code_desc_SUSPENDED_DESC.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        sys_code_desc_SUSPENDED_DESC.setPickList(new PickListDescriptor(
                this.booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
                "DESCRIPTION", true));
        Column srp_CANCELLED = new Column();
        srp_CANCELLED.setModel("SRP.CANCELLED");
        srp_CANCELLED.setVisible(0);
        Column sys_code_desc_CANCELLED_DESC = new Column();
        sys_code_desc_CANCELLED_DESC
                .setModel("SYS_CODE_DESC.CANCELLED_DESC");
        sys_code_desc_CANCELLED_DESC.setPickList(new PickListDescriptor(
                this.booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
                "DESCRIPTION", true));
        Column srp_REMARKS = new Column();
        srp_REMARKS.setModel("SRP.REMARKS");

        // An aggregate over TTL_RCV_VAL with no grouping columns, so it sums the value across
        // every master row in the list. ttlRcvValSumLabel shows it in the footer; for two listed
        // bills of 100 and 250 it reads 350.
        Column srp_TTL_RCV_VAL_SUM = new Column();
        srp_TTL_RCV_VAL_SUM.setModel("SRP.TTL_RCV_VAL");
        srp_TTL_RCV_VAL_SUM.setColumnName("TTL_RCV_VAL_SUM");
        srp_TTL_RCV_VAL_SUM.setAgg(new AggDescriptor(null, "TTL_RCV_VAL",
                new SumAggOperator()));
        srp_TTL_RCV_VAL_SUM.setCalcType(2);

        // The same whole-list sum for TTL_PAY_VAL, shown by ttlPayValSumLabel.
        Column srp_TTL_PAY_VAL_SUM = new Column();
        srp_TTL_PAY_VAL_SUM.setModel("SRP.TTL_PAY_VAL");
        srp_TTL_PAY_VAL_SUM.setColumnName("TTL_PAY_VAL_SUM");
        srp_TTL_PAY_VAL_SUM.setAgg(new AggDescriptor(null, "TTL_PAY_VAL",
                new SumAggOperator()));
        srp_TTL_PAY_VAL_SUM.setCalcType(2);
        // The array order fixes the column order of the master dataset, and so of any table that
        // shows it.
        masterDataSet.setColumns(new Column[] { srp_UNIT_ID, sys_UNIT_UNIT_CODE,
                sys_UNIT_UNIT_NAME, srp_SRP_NUM, srp_DOC_DATE, srp_FSCL_DATE,
                srp_SRP_TYPE, srp_type_SRP_TYPE_DESC, srp_SHOP_ID,
                shop_SHOP_NUM, shop_SHOP_NAME, srp_SRP_KIND,
                sys_code_desc_SRP_KIND_DESC, srp_CF_CODE,
                sys_code_desc_CF_CODE_DESC, srp_type_REL_UNIT_REQD,
                sys_code_desc_REL_UNIT_REQD_DESC, srp_REL_UNIT_ID,
                rel_unit_REL_UNIT_CODE, rel_unit_REL_UNIT_NAME, srp_SC_INV,
                sys_code_desc_SC_INV_DESC, srp_type_HA_REQD,
                sys_code_desc_HA_REQD_DESC, srp_HA_ID, ha_HA_NUM, srp_CURR_ID,
                curr_type_CURR_NAME, srp_TTL_RCV_VAL, srp_TTL_PAY_VAL,
                srp_EXCH_RATE, srp_OPR_ID, opr_OPR_NUM, opr_OPR_NAME,
                srp_OP_TIME, srp_CHKR_ID, chkr_CHKR_NUM, chkr_CHKR_NAME,
                srp_CHK_TIME, srp_ACCK_ID, acck_ACCK_NUM, acck_ACCK_NAME,
                srp_POST_TIME,
                srp_EFFECTIVE, sys_code_desc_EFFECTIVE_DESC, srp_PROGRESS,
                sys_code_desc_PROGRESS_DESC, srp_SUSPENDED,
                sys_code_desc_SUSPENDED_DESC, srp_CANCELLED,
                sys_code_desc_CANCELLED_DESC, srp_REMARKS,
                srp_TTL_RCV_VAL_SUM, srp_TTL_PAY_VAL_SUM });
        // Opened here so the widgets created below can bind to its columns.
        masterDataSet.open();
        this.srpRcvDataSet = new StorageDataSet();
        Column srp_rcv_SR_ITEM = new Column();
        srp_rcv_SR_ITEM.setModel("SRP_RCV.SR_ITEM");
        srp_rcv_SR_ITEM.setVisible(0);
        Column sys_code_desc_SR_ITEM_DESC = new Column();
        sys_code_desc_SR_ITEM_DESC.setModel("SYS_CODE_DESC.SR_ITEM_DESC");
        sys_code_desc_SR_ITEM_DESC.setPickList(new PickListDescriptor(
                this.srItemDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SR_ITEM" },
                "DESCRIPTION", true));
        Column srp_rcv_LINE_NUM = new Column();
        srp_rcv_LINE_NUM.setModel("SRP_RCV.LINE_NUM");
        srp_rcv_LINE_NUM.setVisible(0);
        Column srp_rcv_RCV_VAL = new Column();
        srp_rcv_RCV_VAL.setModel("SRP_RCV.RCV_VAL");
        Column srp_pay_REMARKS = new Column();
        srp_pay_REMARKS.setModel("SRP_PAY.REMARKS");
        // Sums RCV_VAL over the receive lines of the current bill for rcvValSumLabel; lines of 40
        // and 60 give 100.
        Column srp_rcv_RCV_VAL_SUM = new Column();
        srp_rcv_RCV_VAL_SUM.setModel("SRP_RCV.RCV_VAL");
        srp_rcv_RCV_VAL_SUM.setColumnName("RCV_VAL_SUM");
        srp_rcv_RCV_VAL_SUM.setAgg(new AggDescriptor(null, "RCV_VAL",
                new SumAggOperator()));
        srp_rcv_RCV_VAL_SUM.setCalcType(2);
        srp_rcv_RCV_VAL_SUM.setVisible(0);
        this.srpRcvDataSet.setColumns(new Column[] { srp_rcv_SR_ITEM,
                sys_code_desc_SR_ITEM_DESC, srp_rcv_LINE_NUM, srp_rcv_RCV_VAL,
                srp_pay_REMARKS, srp_rcv_RCV_VAL_SUM });
        this.srpRcvDataSet.open();
        this.srpPayDataSet = new StorageDataSet();
        Column srp_pay_SP_ITEM = new Column();
        srp_pay_SP_ITEM.setModel("SRP_PAY.SP_ITEM");
        srp_pay_SP_ITEM.setVisible(0);
        Column sys_code_desc_SP_ITEM_DESC = new Column();
        sys_code_desc_SP_ITEM_DESC.setModel("SYS_CODE_DESC.SP_ITEM_DESC");
        sys_code_desc_SP_ITEM_DESC.setPickList(new PickListDescriptor(
                this.spItemDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SP_ITEM" },
                "DESCRIPTION", true));
        Column srp_pay_LINE_NUM = new Column();
        srp_pay_LINE_NUM.setModel("SRP_PAY.LINE_NUM");
        srp_pay_LINE_NUM.setVisible(0);
        Column srp_pay_PAY_VAL = new Column();
        srp_pay_PAY_VAL.setModel("SRP_PAY.PAY_VAL");
        Column srp_pay_REMARKS1 = new Column();
        srp_pay_REMARKS1.setModel("SRP_PAY.REMARKS");
        // Sums PAY_VAL over the pay lines for payValSumLabel, the same way as RCV_VAL_SUM.
        Column srp_pay_PAY_VAL_SUM = new Column();
        srp_pay_PAY_VAL_SUM.setModel("SRP_PAY.PAY_VAL");
        srp_pay_PAY_VAL_SUM.setColumnName("PAY_VAL_SUM");
        srp_pay_PAY_VAL_SUM.setAgg(new AggDescriptor(null, "PAY_VAL",
                new SumAggOperator()));
        srp_pay_PAY_VAL_SUM.setCalcType(2);
        srp_pay_PAY_VAL_SUM.setVisible(0);
        this.srpPayDataSet.setColumns(new Column[] { srp_pay_SP_ITEM,
                sys_code_desc_SP_ITEM_DESC, srp_pay_LINE_NUM, srp_pay_PAY_VAL,
                srp_pay_REMARKS1, srp_pay_PAY_VAL_SUM });
        this.srpPayDataSet.open();

        //======== this ========
        this.setTitle(DataModel.getDefault().getCaption("SRP"));

        //======== masterPanel ========
        {
            // Columns 0, 3, 6 and 9 are 5-pixel gutters, which leaves three label-and-field pairs
            // at columns 1-2, 4-5 and 7-8. Rows 0, 2 and 4 hold fields, and rows 1, 3 and 5 are
            // 5-pixel spacers.
            masterPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) masterPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
            ((GridBagLayout) masterPanel.getLayout()).rowHeights = new int[] {
                    0, 5, 0, 5, 0, 5 };
        }
        // A resize weight of 0 gives the second component of the split pane all the extra space
        // when the frame is resized.
        formPane.setResizeWeight(0.0);

        //---- listTablePane ----
        listTablePane.setPreferredSize(new Dimension(this.listTable
                .getRowHeight() * 12, this.listTable.getRowHeight() * 10));

        //---- detailTablePane ----
        detailTablePane.setPreferredSize(new Dimension(this.detailTable
                .getRowHeight() * 25, this.detailTable.getRowHeight() * 13));

        // The inherited detail panel is removed, and the tabs added below take its place in
        // detailPane.
        detailPane.remove(detailPanel);

        //---- srpNumLabel ----
        this.srpNumLabel = new JLabel();
        this.srpNumLabel.setText(DataModel.getDefault().getLabel("SRP.SRP_NUM"));
        masterPanel.add(this.srpNumLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- srpNumField ----
        this.srpNumField = new JdbTextField();
        this.srpNumField.setDataSet(masterDataSet);
        // Starts read-only. prepareData then registers this field in masterComponents with a flag
        // taken from the DOC_NUMBER_EDITABLE parameter.
        this.srpNumField.setEditable(false);
        this.srpNumField.setColumnName("SRP_NUM");
        this.srpNumField.setColumns(10);
        masterPanel.add(this.srpNumField, new GridBagConstraints(2, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- docDateLabel ----
        this.docDateLabel = new JLabel();
        masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.docDateLabel.setText(DataModel.getDefault().getLabel("SRP.DOC_DATE"));

        //---- docDateField ----
        this.docDateField = new JdbTextField();
        this.docDateField.setEditable(false);
        this.docDateField.setColumns(10);
        masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        this.docDateField.setDataSet(masterDataSet);
        this.docDateField.setColumnName("DOC_DATE");

        //---- fsclDateLabel ----
        this.fsclDateLabel = new JLabel();
        masterPanel.add(this.fsclDateLabel, new GridBagConstraints(7, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.fsclDateLabel.setText(DataModel.getDefault().getLabel("SRP.FSCL_DATE"));

        //---- fsclDatePicker ----
        this.fsclDatePicker = new JdbDatePicker();
        masterPanel.add(this.fsclDatePicker, new GridBagConstraints(8, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        this.fsclDatePicker.setDataSet(masterDataSet);
        this.fsclDatePicker.setColumnName("FSCL_DATE");

        //---- shopNumLabel ----
        this.shopNumLabel = new JLabel();
        this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        // activeCaption is also the colour showRowStatus gives the HA_NUM and REL_UNIT_CODE labels
        // when those fields are required. The labels coloured this way here mark fields such as
        // SHOP_NUM, which validateMaster checks.
        this.shopNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //======== shopNumPanel ========
        this.shopNumPanel = new JPanel();
        {
            // BorderLayout lets the number field take the centre, with the find button on the east
            // edge.
            shopNumPanel.setLayout(new BorderLayout());
        }
        masterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 2, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- shopNumField ----
        this.shopNumField = new JdbTextField();
        this.shopNumField.setDataSet(masterDataSet);
        this.shopNumField.setColumnName("SHOP_NUM");
        shopNumPanel.add(this.shopNumField);

        //---- shopNumFindButton ----
        this.shopNumFindButton = new JdbButton();
        this.shopNumFindButton.setDataSet(masterDataSet);
        // The button is bound to SHOP_NUM, the column whose custom edit listener opens the shop
        // selection dialog.
        this.shopNumFindButton.setColumnName("SHOP_NUM");
        this.shopNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.shopNumFindButton.setIcon(new ImageIcon(this.getClass()
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        shopNumPanel.add(this.shopNumFindButton, BorderLayout.EAST);

        //---- shopNameLabel ----
        this.shopNameLabel = new JLabel();
        this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        masterPanel.add(this.shopNameLabel, new GridBagConstraints(4, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- shopNameField ----
        this.shopNameField = new JdbTextField();
        this.shopNameField.setDataSet(masterDataSet);
        this.shopNameField.setColumnName("SHOP_NAME");
        this.shopNameField.setEditable(false);
        // Spans four grid columns, 5 to 8, so the shop name uses the width of the second and third
        // field pairs.
        masterPanel.add(this.shopNameField, new GridBagConstraints(5, 2, 4,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- srpTypeLabel ----
        this.srpTypeLabel = new JLabel();
        this.srpTypeLabel.setForeground(SystemColor.activeCaption);
        this.srpTypeLabel.setText(DataModel.getDefault().getLabel("SRP.SRP_TYPE"));
        masterPanel.add(this.srpTypeLabel, new GridBagConstraints(1, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- srpTypeComboBox ----
        this.srpTypeComboBox = new JdbComboBox();
        this.srpTypeComboBox.setDataSet(masterDataSet);
        this.srpTypeComboBox.setColumnName("SRP_TYPE_DESC");
        // The prototype of eight 'A' characters fixes the combo box's preferred width instead of
        // sizing it to its longest description.
        this.srpTypeComboBox.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 8));
        masterPanel.add(this.srpTypeComboBox, new GridBagConstraints(2, 4,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //======== basicInfoPanel ========
        this.basicInfoPanel = new JPanel();
        {
            basicInfoPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) basicInfoPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
            ((GridBagLayout) basicInfoPanel.getLayout()).rowHeights = new int[] {
                    5, 0, 5, 0, 5 };
        }
        // First of the tabs in detailPane. buildReportDataSource later checks which tab is
        // selected.
        this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
                null, basicInfoPanel, null);

        //---- ttlRcvValLabel ----
        this.ttlRcvValLabel = new JLabel();
        this.ttlRcvValLabel.setText(DataModel.getDefault().getLabel("SRP.TTL_RCV_VAL"));
        basicInfoPanel.add(this.ttlRcvValLabel, new GridBagConstraints(1, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- ttlRcvValField ----
        this.ttlRcvValField = new JdbTextField();
        this.ttlRcvValField.setEditable(false);
        this.ttlRcvValField.setDataSet(masterDataSet);
        this.ttlRcvValField.setColumnName("TTL_RCV_VAL");
        basicInfoPanel.add(this.ttlRcvValField, new GridBagConstraints(2, 1,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- ttlPayValLabel ----
        this.ttlPayValLabel = new JLabel();
        this.ttlPayValLabel.setText(DataModel.getDefault().getLabel("SRP.TTL_PAY_VAL"));
        basicInfoPanel.add(this.ttlPayValLabel, new GridBagConstraints(4, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- ttlPayValField ----
        this.ttlPayValField = new JdbTextField();
        this.ttlPayValField.setEditable(false);
        this.ttlPayValField.setDataSet(masterDataSet);
        this.ttlPayValField.setColumnName("TTL_PAY_VAL");
        basicInfoPanel.add(this.ttlPayValField, new GridBagConstraints(5, 1,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- opTimeLabel ----
        this.opTimeLabel = new JLabel();
        this.opTimeLabel.setText(DataModel.getDefault().getLabel("SRP.OP_TIME"));
        basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 3, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- opTimeField ----
        this.opTimeField = new JdbTextField();
        this.opTimeField.setDataSet(masterDataSet);
        this.opTimeField.setColumnName("OP_TIME");
        this.opTimeField.setEditable(false);
        basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 3, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- chkTimeLabel ----
        this.chkTimeLabel = new JLabel();
        this.chkTimeLabel.setText(DataModel.getDefault().getLabel("SRP.CHK_TIME"));
        basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 3, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- chkTimeField ----
        this.chkTimeField = new JdbTextField();
        this.chkTimeField.setDataSet(masterDataSet);
        this.chkTimeField.setColumns(10);
        this.chkTimeField.setEditable(false);
        this.chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 3, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //---- postTimeLabel ----
        this.postTimeLabel = new JLabel();
        this.postTimeLabel.setText(DataModel.getDefault().getLabel("SRP.POST_TIME"));
        basicInfoPanel.add(this.postTimeLabel, new GridBagConstraints(7, 3,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- postTimeField ----
        this.postTimeField = new JdbTextField();
        this.postTimeField.setDataSet(masterDataSet);
        this.postTimeField.setColumns(10);
        this.postTimeField.setEditable(false);
        this.postTimeField.setColumnName("POST_TIME");
        basicInfoPanel.add(this.postTimeField, new GridBagConstraints(8, 3,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        //======== basicFillerPanel ========
        this.basicFillerPanel = new JPanel();
        // The filler spans all ten columns with vertical weight 1.0, so it takes the spare height
        // and keeps the field rows at the top.
        basicInfoPanel.add(this.basicFillerPanel, new GridBagConstraints(0,
                4, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //======== controlInfoPanel ========
        this.controlInfoPanel = new JPanel();
        {
            controlInfoPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) controlInfoPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
            ((GridBagLayout) controlInfoPanel.getLayout()).rowHeights = new int[] {
                    5, 0, 5, 0, 5, 0, 5 };
        }
        // Second tab. validateMaster switches to it before it reports a missing SRP_KIND, CURR_ID,
        // EXCH_RATE, HA_NUM or REL_UNIT_CODE.
        this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
                null, controlInfoPanel, null);

        //---- srpKindLabel ----
        this.srpKindLabel = new JLabel();
        this.srpKindLabel.setForeground(SystemColor.activeCaption);
        this.srpKindLabel.setText(DataModel.getDefault().getLabel("SRP.SRP_KIND"));
        controlInfoPanel.add(this.srpKindLabel, new GridBagConstraints(1, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- srpKindComboBox ----
        this.srpKindComboBox = new JdbComboBox();
        this.srpKindComboBox.setDataSet(masterDataSet);
        // Bound to the description column. showRowStatus enables it only when the SRP type marks
        // the kind as alterable.
        this.srpKindComboBox.setColumnName("SRP_KIND_DESC");
        this.srpKindComboBox.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 8));
        controlInfoPanel.add(this.srpKindComboBox, new GridBagConstraints(2,
                1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        //---- relUnitCodeLabel ----
        this.relUnitCodeLabel = new JLabel();
        this.relUnitCodeLabel.setText(DataModel.getDefault().getLabel("REL_UNIT.REL_UNIT_CODE"));
        controlInfoPanel.add(this.relUnitCodeLabel, new GridBagConstraints(4,
                1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- relUnitNameLabel ----
        this.relUnitNameLabel = new JLabel();
        this.relUnitNameLabel.setText(DataModel.getDefault().getLabel("REL_UNIT.REL_UNIT_NAME"));
        controlInfoPanel.add(this.relUnitNameLabel, new GridBagConstraints(7,
                1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- scInvLabel ----
        this.scInvLabel = new JLabel();
        this.scInvLabel.setForeground(SystemColor.activeCaption);
        this.scInvLabel.setText(DataModel.getDefault().getLabel("SRP.SC_INV"));
        controlInfoPanel.add(this.scInvLabel, new GridBagConstraints(1, 3, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- scInvComboBox ----
        this.scInvComboBox = new JdbComboBox();
        this.scInvComboBox.setDataSet(masterDataSet);
        // showRowStatus enables this combo box only when the SRP type lets SC_INV change.
        this.scInvComboBox.setColumnName("SC_INV_DESC");
        this.scInvComboBox.setPrototypeDisplayValue("");
        controlInfoPanel
                .add(this.scInvComboBox, new GridBagConstraints(2, 3, 1, 1,
                        0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                        0));

        //---- haNumLabel ----
        this.haNumLabel = new JLabel();
        this.haNumLabel.setText(DataModel.getDefault().getLabel("HA.HA_NUM"));
        controlInfoPanel.add(this.haNumLabel, new GridBagConstraints(4, 3, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //======== haNumPanel ========
        this.haNumPanel = new JPanel();
        {
            haNumPanel.setLayout(new BorderLayout());
        }

        controlInfoPanel
                .add(this.haNumPanel, new GridBagConstraints(5, 3, 1, 1,
                        1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));

        //---- haNumField ----
        this.haNumField = new JdbTextField();
        // showRowStatus makes this field and its find button editable only while SC_INV is false.
        this.haNumField.setDataSet(masterDataSet);
        this.haNumField.setColumnName("HA_NUM");
        haNumPanel.add(this.haNumField);

        //---- haNumFindButton ----
        this.haNumFindButton = new JdbButton();
        this.haNumFindButton.setDataSet(masterDataSet);
        this.haNumFindButton.setColumnName("HA_NUM");
        this.haNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.haNumFindButton.setIcon(new ImageIcon(this.getClass()
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        haNumPanel.add(this.haNumFindButton, BorderLayout.EAST);

        //---- cfCodeLabel ----
        this.cfCodeLabel = new JLabel();
        this.cfCodeLabel.setForeground(SystemColor.activeCaption);
        this.cfCodeLabel.setText(DataModel.getDefault().getLabel("SRP.CF_CODE"));
        controlInfoPanel.add(this.cfCodeLabel, new GridBagConstraints(7, 3,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- cfCodeComboBox ----
        this.cfCodeComboBox = new JdbComboBox();
        this.cfCodeComboBox.setDataSet(masterDataSet);
        // Enabled by showRowStatus only when the type marks CF_CODE as alterable.
        this.cfCodeComboBox.setColumnName("CF_CODE_DESC");
        this.cfCodeComboBox.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 8));
        controlInfoPanel.add(this.cfCodeComboBox, new GridBagConstraints(8,
                3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        //---- currNameLabel ----
        this.currNameLabel = new JLabel();
        this.currNameLabel.setForeground(SystemColor.activeCaption);
        this.currNameLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE.CURR_NAME"));
        controlInfoPanel.add(this.currNameLabel, new GridBagConstraints(1, 5,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- currNameComboBox ----
        this.currNameComboBox = new JdbComboBox();
        // Picking a name writes CURR_ID through the currency pick list. validateMaster points at
        // this combo box when CURR_ID is null.
        this.currNameComboBox.setDataSet(masterDataSet);
        this.currNameComboBox.setColumnName("CURR_NAME");
        this.currNameComboBox.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 8));
        controlInfoPanel.add(this.currNameComboBox, new GridBagConstraints(2,
                5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0,
                0));

        //======== relUnitCodePanel ========
        this.relUnitCodePanel = new JPanel();
        {
            relUnitCodePanel.setLayout(new BorderLayout());
        }
        controlInfoPanel.add(this.relUnitCodePanel, new GridBagConstraints(5,
                1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        //---- relUnitCodeField ----
        this.relUnitCodeField = new JdbTextField();
        this.relUnitCodeField.setColumns(8);
        this.relUnitCodeField.setDataSet(masterDataSet);
        // Editable only when the current SRP type requires a related unit.
        this.relUnitCodeField.setColumnName("REL_UNIT_CODE");
        relUnitCodePanel.add(this.relUnitCodeField);

        //---- relUnitCodeFindButton ----
        this.relUnitCodeFindButton = new JdbButton();
        this.relUnitCodeFindButton.setDataSet(masterDataSet);
        this.relUnitCodeFindButton.setColumnName("REL_UNIT_CODE");
        this.relUnitCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.relUnitCodeFindButton.setIcon(new ImageIcon(ShopRpBillFrame.class
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        relUnitCodePanel.add(this.relUnitCodeFindButton, BorderLayout.EAST);

        //---- exchRateLabel ----
        this.exchRateLabel = new JLabel();
        this.exchRateLabel.setForeground(SystemColor.activeCaption);
        this.exchRateLabel.setText(DataModel.getDefault().getLabel("SRP.EXCH_RATE"));
        controlInfoPanel.add(this.exchRateLabel, new GridBagConstraints(4, 5,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- exchRateField ----
        this.exchRateField = new JdbTextField();
        this.exchRateField.setDataSet(masterDataSet);
        // The CURR_ID listener fills this from the currency's EXCH_RATE, and the field stays
        // editable. validateMaster rejects a null rate.
        this.exchRateField.setColumnName("EXCH_RATE");
        controlInfoPanel.add(this.exchRateField, new GridBagConstraints(5, 5,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        //---- relUnitNameField ----
        this.relUnitNameField = new JdbTextField();
        this.relUnitNameField.setColumns(10);
        this.relUnitNameField.setDataSet(masterDataSet);
        this.relUnitNameField.setColumnName("REL_UNIT_NAME");
        // Read-only; the REL_UNIT_CODE listener fills the name after a successful lookup.
        this.relUnitNameField.setEditable(false);
        controlInfoPanel.add(this.relUnitNameField, new GridBagConstraints(8,
                1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        //======== controlFillerPanel ========
        this.controlFillerPanel = new JPanel();
        {
            controlFillerPanel.setLayout(new BorderLayout());
        }
        // Spans columns 1 to 8 in row 6 with both weights at 1.0, so it takes the space left below
        // the three field rows.
        controlInfoPanel.add(this.controlFillerPanel, new GridBagConstraints(
                1, 6, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //======== incomePanel ========
        this.incomePanel = new JPanel();
        {
            incomePanel.setLayout(new BorderLayout());
        }
        // The income tab holds the receive lines; while it is selected, buildReportDataSource
        // reports from srpRcvDataSet.
        this.detailPane.addTab(DataModel.getDefault().getCaption("INCOME"),
                null, incomePanel, null);

        //======== srpRcvToolBar ========
        this.srpRcvToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
                .getCaption("SRP_RCV")));
        {
            //---- srpRcvNewButton ----
            srpRcvNewButton = new JButton();
            srpRcvNewButton.setAction(this.srpRcvNewAction);
            // Clearing the text after setAction leaves an icon-only button, and the action's
            // SHORT_DESCRIPTION still serves as its tooltip.
            srpRcvNewButton.setText("");
            srpRcvToolBar.add(srpRcvNewButton);

            //---- srpRcvDeleteButton ----
            srpRcvDeleteButton = new JButton();
            srpRcvDeleteButton.setAction(this.srpRcvDeleteAction);
            srpRcvDeleteButton.setText("");
            srpRcvToolBar.add(srpRcvDeleteButton);

            //---- srpRcvClearButton ----
            srpRcvClearButton = new JButton();
            srpRcvClearButton.setAction(this.srpRcvClearAction);
            srpRcvClearButton.setText("");
            srpRcvToolBar.add(srpRcvClearButton);
        }
        incomePanel.add(this.srpRcvToolBar, BorderLayout.NORTH);

        //======== srpRcvScrollPane ========
        this.srpRcvScrollPane = new TableScrollPane();
        {

            //---- srpRcvTable ----
            srpRcvTable = new JdbTable();
            srpRcvTable.setName("srpRcvTable");
            this.srpRcvScrollPane.setViewportView(srpRcvTable);
        }
        incomePanel.add(this.srpRcvScrollPane);
        // Asks for 25 by 13 row heights, matching the preferred size of the inherited detail
        // table.
        this.srpRcvScrollPane.setPreferredSize(new Dimension(this.srpRcvTable
                .getRowHeight() * 25, this.srpRcvTable.getRowHeight() * 13));
        srpRcvTable.setDataSet(this.srpRcvDataSet);

        //======== srpRcvFooterPanel ========
        this.srpRcvFooterPanel = new JPanel();
        {
            srpRcvFooterPanel.setLayout(new BorderLayout());
            incomePanel.add(this.srpRcvFooterPanel, BorderLayout.SOUTH);

            //======== srpRcvTotalPanel ========
            this.srpRcvTotalPanel = new JPanel();
            {
                srpRcvTotalPanel.setLayout(new GridBagLayout());
                ((GridBagLayout) srpRcvTotalPanel.getLayout()).columnWidths = new int[] {
                        5, 0, 0, 5, 0, 0, 5 };
                ((GridBagLayout) srpRcvTotalPanel.getLayout()).rowHeights = new int[] {
                        5, 0, 5 };
            }
            srpRcvFooterPanel.add(this.srpRcvTotalPanel, BorderLayout.WEST);

            //---- rcvTotalLabel ----
            rcvTotalLabel = new JLabel();
            srpRcvTotalPanel.add(this.rcvTotalLabel, new GridBagConstraints(1,
                    1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            rcvTotalLabel.setText(DataModel.getDefault().getLabel("SRP.TTL_RCV_VAL"));

            //---- rcvValSumLabel ----
            rcvValSumLabel = new JdbLabel();
            // Bound to the RCV_VAL_SUM aggregate, the total of all receive lines of the bill.
            rcvValSumLabel.setDataSet(srpRcvDataSet);
            rcvValSumLabel.setColumnName("RCV_VAL_SUM");
            srpRcvTotalPanel.add(this.rcvValSumLabel, new GridBagConstraints(2,
                    1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            rcvValSumLabel.setText("0");
        }

        //======== srpRcvSummaryPanel ========
        this.srpRcvSummaryPanel = new JPanel();
        {
            srpRcvSummaryPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) srpRcvSummaryPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5 };
            ((GridBagLayout) srpRcvSummaryPanel.getLayout()).rowHeights = new int[] {
                    5, 0, 5 };
        }
        srpRcvFooterPanel.add(this.srpRcvSummaryPanel, BorderLayout.EAST);

        //---- lineCountLabel ----
        this.lineCountLabel = new JLabel();
        this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        srpRcvSummaryPanel.add(this.lineCountLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        //---- srpRcvCountLabel ----
        this.srpRcvCountLabel = new JLabel();
        // Registered in linkDetailDataSets as the row-count label of srpRcvDataSet; it starts at
        // "0".
        this.srpRcvCountLabel.setText("0");
        srpRcvSummaryPanel.add(this.srpRcvCountLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        //======== outgoPanel ========
        this.outgoPanel = new JPanel();
        {
            outgoPanel.setLayout(new BorderLayout());
        }
        // The outgo tab mirrors the income tab for pay lines; while it is selected,
        // buildReportDataSource returns srpPayDataSet.
        this.detailPane.addTab(DataModel.getDefault().getCaption("OUTGO"),
                null, outgoPanel, null);

        //======== srpPayToolBar ========
        this.srpPayToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
                .getCaption("SRP_PAY")));
        {
            //---- srpPayNewButton ----
            srpPayNewButton = new JButton();
            srpPayNewButton.setAction(this.srpPayNewAction);
            // Same icon-only treatment as the receive toolbar buttons.
            srpPayNewButton.setText("");
            srpPayToolBar.add(srpPayNewButton);

            //---- srpPayDeleteButton ----
            srpPayDeleteButton = new JButton();
            srpPayDeleteButton.setAction(this.srpPayDeleteAction);
            srpPayDeleteButton.setText("");
            srpPayToolBar.add(srpPayDeleteButton);

            //---- srpPayClearButton ----
            srpPayClearButton = new JButton();
            srpPayClearButton.setAction(this.srpPayClearAction);
            srpPayClearButton.setText("");
            srpPayToolBar.add(srpPayClearButton);
        }
        outgoPanel.add(this.srpPayToolBar, BorderLayout.NORTH);

        //======== srpPayScrollPane ========
        this.srpPayScrollPane = new TableScrollPane();
        {

            //---- srpPayTable ----
            srpPayTable = new JdbTable();
            srpPayTable.setName("srpPayTable");
            this.srpPayScrollPane.setViewportView(srpPayTable);
        }
        outgoPanel.add(this.srpPayScrollPane);
        this.srpPayScrollPane.setPreferredSize(new Dimension(this.srpPayTable
                .getRowHeight() * 25, srpPayTable.getRowHeight() * 13));
        srpPayTable.setDataSet(this.srpPayDataSet);

        //======== srpPayFooterPanel ========
        this.srpPayFooterPanel = new JPanel();
        {
            srpPayFooterPanel.setLayout(new BorderLayout());
            outgoPanel.add(this.srpPayFooterPanel, BorderLayout.SOUTH);

            //======== srpPayTotalPanel ========
            this.srpPayTotalPanel = new JPanel();
            {
                srpPayTotalPanel.setLayout(new GridBagLayout());
                ((GridBagLayout) srpPayTotalPanel.getLayout()).columnWidths = new int[] {
                        5, 0, 0, 5, 0, 0, 5 };
                ((GridBagLayout) srpPayTotalPanel.getLayout()).rowHeights = new int[] {
                        5, 0, 5 };
            }
            srpPayFooterPanel.add(this.srpPayTotalPanel, BorderLayout.WEST);

            //---- payTotalLabel ----
            payTotalLabel = new JLabel();
            srpPayTotalPanel.add(this.payTotalLabel, new GridBagConstraints(1,
                    1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            payTotalLabel.setText(DataModel.getDefault().getLabel("SRP.TTL_PAY_VAL"));

            //---- payValSumLabel ----
            payValSumLabel = new JdbLabel();
            // Bound to PAY_VAL_SUM, the total of all pay lines of the bill.
            payValSumLabel.setDataSet(srpPayDataSet);
            payValSumLabel.setColumnName("PAY_VAL_SUM");
            srpPayTotalPanel.add(this.payValSumLabel, new GridBagConstraints(2,
                    1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            payValSumLabel.setText("0");
        }

        //======== srpPaySummaryPanel ========
        this.srpPaySummaryPanel = new JPanel();
        {
            srpPaySummaryPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) srpPaySummaryPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5 };
            ((GridBagLayout) srpPaySummaryPanel.getLayout()).rowHeights = new int[] {
                    5, 0, 5 };
        }
        srpPayFooterPanel.add(this.srpPaySummaryPanel, BorderLayout.EAST);

        //---- payLineCountLabel ----
        this.payLineCountLabel = new JLabel();
        this.payLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        srpPaySummaryPanel.add(this.payLineCountLabel, new GridBagConstraints(
                1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //---- srpPayCountLabel ----
        this.srpPayCountLabel = new JLabel();
        // Registered in linkDetailDataSets as the row-count label of srpPayDataSet.
        this.srpPayCountLabel.setText("0");
        srpPaySummaryPanel.add(this.srpPayCountLabel, new GridBagConstraints(
                2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //======== remarksPanel ========
        this.remarksPanel = new JPanel();
        {
            remarksPanel.setLayout(new BorderLayout());
        }
        // Remarks tab; the text area edits the master REMARKS column directly.
        this.detailPane.addTab(DataModel.getDefault().getCaption("SRP.REMARKS"),
                null, remarksPanel, null);

        //======== remarksScrollPane ========
        this.remarksScrollPane = new JScrollPane();
        {

            //---- remarksArea ----
            remarksArea = new JdbTextArea();
            remarksArea.setDataSet(masterDataSet);
            remarksArea.setColumnName("REMARKS");
            this.remarksScrollPane.setViewportView(remarksArea);
        }
        remarksPanel.add(this.remarksScrollPane);

        //======== formFooterEastPanel ========
        this.formFooterEastPanel = new JPanel();
        {
            formFooterEastPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) formFooterEastPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 0, 5, 0, 0, 5 };
            ((GridBagLayout) formFooterEastPanel.getLayout()).rowHeights = new int[] {
                    5, 0, 5 };
        }
        this.formFooterPanel.add(this.formFooterEastPanel, BorderLayout.EAST);

        //---- confirmMenuItem ----
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction replaces the text set above with the action's NAME. That name is built from
        // the same CONFIRM caption, so the shown label does not change.
        confirmMenuItem.setAction(this.confirmAction);
        this.extOpMenu.add(confirmMenuItem);

        //---- redoMenuItem ----
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(this.redoAction);
        this.extOpMenu.add(redoMenuItem);
        // Separators split the menu into groups: confirm and redo, check and uncheck, suspend and
        // resume, abolish, and post and unpost.
        this.extOpMenu.addSeparator();

        //---- checkMenuItem ----
        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(this.checkAction);
        this.extOpMenu.add(checkMenuItem);

        //---- uncheckMenuItem ----
        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(this.uncheckAction);
        this.extOpMenu.add(uncheckMenuItem);
        this.extOpMenu.addSeparator();

        //---- suspendMenuItem ----
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(this.suspendAction);
        this.extOpMenu.add(suspendMenuItem);

        //---- resumeMenuItem ----
        resumeMenuItem = new JMenuItem();
        // Here setAction comes before setText, so the explicit caption is applied last; either way
        // it equals the action's NAME.
        resumeMenuItem.setAction(this.resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        this.extOpMenu.add(resumeMenuItem);
        this.extOpMenu.addSeparator();

        //---- abolishMenuItem ----
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(this.abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        this.extOpMenu.add(abolishMenuItem);
        this.extOpMenu.addSeparator();

        //---- postMenuItem ----
        postMenuItem = new JMenuItem();
        postMenuItem.setAction(this.postAction);
        postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
        this.extOpMenu.add(postMenuItem);

        //---- unpostMenuItem ----
        unpostMenuItem = new JMenuItem();
        unpostMenuItem.setAction(this.unpostAction);
        // The unpost caption is the REVERSE_ACTION pattern applied to the POST_ACCOUNT caption,
        // the same text UnpostAction uses as its name.
        unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("REVERSE_ACTION"), DataModel.getDefault()
                .getCaption("POST_ACCOUNT")));
        this.extOpMenu.add(unpostMenuItem);

        //======== statusPanel ========
        this.statusPanel = new JPanel();
        {
            //---- progressDescLabel ----
            this.progressDescLabel = new JdbLabel();
            // Shows PROGRESS_DESC of the current row. The suspend and cancel labels beside it are
            // hidden in prepared and shown by showRowStatus from SUSPENDED and CANCELLED.
            statusPanel.add(this.progressDescLabel);
            this.progressDescLabel.setDataSet(masterDataSet);
            this.progressDescLabel.setColumnName("PROGRESS_DESC");

            //---- suspendLabel ----
            suspendLabel = new JLabel();
            suspendLabel.setForeground(SystemColor.RED);
            statusPanel.add(suspendLabel);
            suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

            //---- cancelLabel ----
            cancelLabel = new JLabel();
            cancelLabel.setForeground(SystemColor.RED);
            statusPanel.add(cancelLabel);
            cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        }
        this.formFooterPanel.add(this.statusPanel, BorderLayout.WEST);

        //======== operatorPanel ========
        this.operatorPanel = new JPanel();
        {
            // 5-pixel gutters separate three groups. Each group places a caption, a number and a
            // name at columns 1, 2 and 4, then 6, 7 and 9, then 11, 12 and 14.
            operatorPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) operatorPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
            ((GridBagLayout) operatorPanel.getLayout()).rowHeights = new int[] {
                    5, 0, 5 };
        }
        this.formFooterPanel.add(this.operatorPanel, BorderLayout.EAST);

        //---- oprLabel ----
        oprLabel = new JLabel();
        this.operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        //---- oprNumLabel ----
        oprNumLabel = new JdbLabel();
        this.operatorPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");

        //---- oprNameLabel ----
        oprNameLabel = new JdbLabel();
        this.operatorPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        //---- chkrLabel ----
        chkrLabel = new JLabel();
        this.operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        //---- chkrNumLabel ----
        {
            // Kept as a local because nothing else refers to it; the label stays bound to
            // CHKR_NUM.
            JdbLabel chkrNumLabel = new JdbLabel();
            chkrNumLabel.setDataSet(masterDataSet);
            chkrNumLabel.setColumnName("CHKR_NUM");
            this.operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1,
                    1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        //---- chkrNameLabel ----
        chkrNameLabel = new JdbLabel();
        this.operatorPanel.add(this.chkrNameLabel, new GridBagConstraints(9,
                1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");

        //---- acckLabel ----
        acckLabel = new JLabel();
        this.operatorPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

        //---- accNumLabel ----
        {
            // Also kept local, bound to ACCK_NUM.
            JdbLabel accNumLabel = new JdbLabel();
            accNumLabel.setDataSet(masterDataSet);
            accNumLabel.setColumnName("ACCK_NUM");
            this.operatorPanel.add(accNumLabel, new GridBagConstraints(12, 1, 1,
                    1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        //---- acckNameLabel ----
        acckNameLabel = new JdbLabel();
        this.operatorPanel.add(this.acckNameLabel, new GridBagConstraints(14,
                1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        acckNameLabel.setDataSet(masterDataSet);
        acckNameLabel.setColumnName("ACCK_NAME");

        //======== detailSummaryPanel ========
        this.detailSummaryPanel = new JPanel();
        // An empty panel at column 6 of the inherited summary panel with horizontal weight 1.0,
        // taking the spare width.
        this.detailSummaryExtendedPanel.add(this.detailSummaryPanel,
                new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        mainToolBar.addSeparator();

        //---- unitHierLabel ----
        unitHierLabel = new JLabel();
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        mainToolBar.add(unitHierLabel);

        //---- unitHierComboBox ----
        unitHierComboBox = new JComboBox<Object>();
        unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 12));
        // The item listener switches the filter schema whenever the hierarchy selection changes;
        // prepared fills the items.
        unitHierComboBox
                .addItemListener(new UnitHierComboItemListener());
        mainToolBar.add(unitHierComboBox);

        //======== footerExtendedPanel ========
        {
            // This footer shows the TTL_RCV_VAL and TTL_PAY_VAL sums over all listed bills, with
            // 5-pixel gutters at columns 0, 3 and 6.
            footerExtendedPanel.setLayout(new GridBagLayout());
            ((GridBagLayout) footerExtendedPanel.getLayout()).columnWidths = new int[] {
                    5, 0, 0, 5, 0, 0, 5 };
        }

        //---- footerTtlRcvValLabel ----
        footerTtlRcvValLabel = new JLabel();
        footerTtlRcvValLabel.setText(DataModel.getDefault().getLabel(
                "SRP.TTL_RCV_VAL"));
        footerExtendedPanel.add(this.footerTtlRcvValLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        //---- ttlRcvValSumLabel ----
        ttlRcvValSumLabel = new JdbLabel();
        ttlRcvValSumLabel.setText("0");
        ttlRcvValSumLabel.setDataSet(masterDataSet);
        ttlRcvValSumLabel.setColumnName("TTL_RCV_VAL_SUM");
        footerExtendedPanel.add(this.ttlRcvValSumLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        //---- footerTtlPayValLabel ----
        footerTtlPayValLabel = new JLabel();
        footerTtlPayValLabel.setText(DataModel.getDefault().getLabel(
                "SRP.TTL_PAY_VAL"));
        footerExtendedPanel.add(this.footerTtlPayValLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        //---- ttlPayValSumLabel ----
        ttlPayValSumLabel = new JdbLabel();
        ttlPayValSumLabel.setText("0");
        ttlPayValSumLabel.setDataSet(masterDataSet);
        ttlPayValSumLabel.setColumnName("TTL_PAY_VAL_SUM");
        footerExtendedPanel.add(this.ttlPayValSumLabel,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        //======== footerFillerPanel ========
        this.footerFillerPanel = new JPanel();
        // The filler at column 6 has weightx 1.0, which keeps the totals pushed to the left.
        footerExtendedPanel.add(this.footerFillerPanel,
                new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                        0));
    }

    /**
     * Registers the receive-line dataset and then the pay-line dataset in the inherited maps, each
     * with its new, delete and clear actions and its row-count label. The base frame can then find
     * them by dataset.
     */
    @Override
    protected void linkDetailDataSets() {
        detailDataSets.add(srpRcvDataSet);
        detailNewActions.put(srpRcvDataSet, srpRcvNewAction);
        detailDeleteActions.put(srpRcvDataSet, srpRcvDeleteAction);
        detailClearActions.put(srpRcvDataSet, srpRcvClearAction);
        detailRowCountLabels.put(srpRcvDataSet, srpRcvCountLabel);

        detailDataSets.add(srpPayDataSet);
        detailNewActions.put(srpPayDataSet, srpPayNewAction);
        detailDeleteActions.put(srpPayDataSet, srpPayDeleteAction);
        detailClearActions.put(srpPayDataSet, srpPayClearAction);
        detailRowCountLabels.put(srpPayDataSet, srpPayCountLabel);
    }

    /**
     * Returns either the base frame's result or the RecordSet that listLower fills. A server
     * failure surfaces as RemoteException carrying the server's message.
     */
    @Override
    protected Object listEntity(Object key) throws Exception {
        // View whole records?
        if (((CodeValue) unitHierComboBox.getSelectedItem()).code == null) {
            return super.listEntity(key); // Yes
        }
        // No, view the records belonging to the lower organizations of the
        // current owner according to the node selected in the organization
        // hierarchy combo box.

        VariantHolder result = new VariantHolder();

        // Out-parameter holder, preallocated with an empty TransientRecordSet for listLower to
        // fill.
        result.value = new TransientRecordSet();

        VariantHolder message = new VariantHolder();

        // When a hierarchy is selected, records are listed by the server for units below the
        // current owner in that hierarchy. A false return is rethrown with the server's message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(ShopRpBill.class)
                .listLower(
                        (String) ((CodeValue) unitHierComboBox.getSelectedItem()).code,
                        key, result, message)) {
            throw new RemoteException((String) message.value);
        }

        return result.value;
    }

    /**
     * Runs the specified action on the remote server for every selected master row.
     * <p>
     *
     * @param action the action whose operation is run on the remote server.
     */
    private void runAction(Action action) {
        // The selection and cursor are captured before the worker starts, so both work() and the
        // hook use the same rows.
        int[] selectedRows = listTable.getSelectedRows();
        // Internal row id of the current record, used to put the cursor back after the row loops
        // in both work() and the hook.
        long currentRow = masterDataSet.getInternalRow();
        // Multi-row mode is used only when more than one list row is selected. The array holds the
        // internal row ids filled in by the worker, so the hook can find the same rows even if
        // ordinal positions have shifted.
        final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
                : null;

        // work() makes the remote calls and returns the reloaded entities, and the hook set below
        // receives that return value as its argument.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // Every caller passes one of the nine workflow actions, so one branch below always
                // assigns a method name.
                String action2 = "";

                if (action instanceof ConfirmAction) {
                    action2 = "confirm";
                } else if (action instanceof RedoAction) {
                    action2 = "redo";
                } else if (action instanceof CheckAction) {
                    action2 = "check";
                } else if (action instanceof UncheckAction) {
                    action2 = "uncheck";
                } else if (action instanceof SuspendAction) {
                    action2 = "suspend";
                } else if (action instanceof ResumeAction) {
                    action2 = "resume";
                } else if (action instanceof AbolishAction) {
                    action2 = "abolish";
                } else if (action instanceof PostAction) {
                    action2 = "post";
                } else if (action instanceof UnpostAction) {
                    action2 = "unpost";
                }

                // Every workflow operation of ShopRpBill is called by name with the signature
                // (Object key, VariantHolder, VariantHolder). The lowercase names above must match
                // those interface methods exactly.
                Method method = ShopRpBill.class.getMethod(
                        action2, new Class[] { Object.class,
                                VariantHolder.class, VariantHolder.class });
                // A fresh stub for each run, bound to the default consumer's session.
                ShopRpBill shopRpBill = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(
                        ShopRpBill.class);
                VariantHolder result = new VariantHolder();
                VariantHolder message = new VariantHolder();

                if (internalRows != null) {
                    // Setting masterLoading and disabling dataset events keeps the cursor moves
                    // from triggering row-change handling such as showRowStatus and detail
                    // reloads.
                    boolean notifySaved = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    // One slot per selected row, each filled with the TransientRecordSet array
                    // returned for that row.
                    Object[] entities = new Object[internalRows.length];

                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            // buildKey() below reads the row the cursor is on, so this move has to
                            // come before the remote call.
                            masterDataSet.goToRow(selectedRows[i]);
                            internalRows[i] = masterDataSet.getInternalRow();
                            // The second argument carries a preallocated three-slot RecordSet
                            // array in and the reloaded entity out. The third argument carries the
                            // error text when the call returns false.
                            message.value = new TransientRecordSet[] {
                                    new TransientRecordSet(), null, null };

                            if ((boolean) ((Boolean) method.invoke(shopRpBill,
                                    new Object[] { buildKey(), message, result }))) {
                                // message.value was replaced with a new array for this row, so
                                // each slot keeps its own result.
                                entities[i] = message.value;
                            } else {
                                // One failing row aborts the whole batch. Rows already processed
                                // on the server are not reloaded, because the hook never runs for
                                // this call.
                                throw new RemoteException((String) result.value);
                            }
                        }
                    } finally {
                        // Always restores the original cursor and the saved loading flag, even
                        // when a remote call throws.
                        masterDataSet.goToInternalRow(currentRow);
                        masterLoading = notifySaved;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    return entities;
                }
                // Single-row mode builds the key from the current row and uses the same in-out
                // convention as the loop above.
                message.value = new TransientRecordSet[] {
                        new TransientRecordSet(), null, null };

                if ((boolean) ((Boolean) method.invoke(shopRpBill,
                        new Object[] { buildKey(), message, result }))) {
                    return message.value;
                }
                throw new RemoteException((String) result.value);
            }
        });
        // The hook treats its argument as the value work() returned. In multi-row mode that is an
        // array of per-row entities; otherwise it is one RecordSet array.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object o) {
                // The hook removes itself so the shared worker does not reapply this reload after
                // the next, unrelated task.
                worker.setHook(null);

                if (internalRows != null) {
                    boolean notifySaved = masterLoading;

                    // Same quiet cursor handling as in work(), so loading each entity does not set
                    // off row-change handling.
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            // Internal ids rather than ordinals, so each result lands on the row
                            // it was fetched for.
                            masterDataSet.goToInternalRow(internalRows[i]);
                            // The i-th result belongs to the i-th internal row captured in work(),
                            // so both arrays must stay in the same order.
                            loadEntity(((RecordSet[]) ((Object[]) o)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(currentRow);
                        masterLoading = notifySaved;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // A single-row result is loaded into the row the cursor is on.
                    loadEntity(((RecordSet[]) o));
                }

                // Refreshes the frame status; in this class that also disables every workflow
                // action when the master dataset is empty.
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Attaches one value picker to six filter conditions: SHOP_NUM, REL_UNIT_CODE, HA_NUM,
     * OPR_NUM, CHKR_NUM and ACCK_NUM. Each branch opens the matching selection dialog and reads
     * UNIT_NUM, UNIT_CODE, HA_NUM or PRSNL_NUM from the chosen records. It returns one string for
     * a single pick and a string array for several.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "SHOP_NUM", "REL_UNIT_CODE", "HA_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem conditionItem,
                            VariantHolder<Object> value) {

                        Object result = null;
                        String field = conditionItem.name;
                        // The owner id from the session environment scopes the shop, account and
                        // personnel dialogs below to the logged-in owner.
                        BigDecimal ownerId = (BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID");

                        if (field.equals("SHOP_NUM")) {
                            RecordSet records = SysOwnerUnitSelectDialog
                                    .select(ShopRpBillFrame.this, ownerId,
                                            "SH", null, true, true);

                            if (records != null) {
                                int recordCount = records.recordCount();

                                // Worked case: picking three shops gives a String[3] of their
                                // UNIT_NUM values, while picking one gives a plain String.
                                if (recordCount > 1) {
                                    String[] unitNums = new String[recordCount];

                                    for (int i = 0; i < recordCount; i++) {
                                        unitNums[i] = records.getRecord(i).getField("UNIT_NUM")
                                                .getString();
                                    }

                                    result = unitNums;
                                } else {
                                    result = records.getRecord(0).getField("UNIT_NUM")
                                            .getString();
                                }
                            }
                        } else if (field.equals("REL_UNIT_CODE")) {
                            // Related units are chosen without a unit type filter; null is passed
                            // where the shop branch passes "SH".
                            RecordSet records = SysOwnerUnitSelectDialog
                                    .select(ShopRpBillFrame.this,
                                            (BigDecimal) Consumer
                                                    .getDefaultConsumer()
                                                    .getEnv("OWNER_ID"),
                                            null, false, true);

                            if (records != null) {
                                int recordCount = records.recordCount();

                                if (recordCount > 1) {
                                    String[] unitNums = new String[recordCount];

                                    for (int i = 0; i < recordCount; i++) {
                                        unitNums[i] = records.getRecord(i).getField("UNIT_CODE")
                                                .getString();
                                    }

                                    result = unitNums;
                                } else {
                                    result = records.getRecord(0).getField("UNIT_CODE")
                                            .getString();
                                }
                            }
                        } else if (field.equals("HA_NUM")) {
                            // Accounts are listed for the owner from the session, not for the
                            // UNIT_ID of any bill.
                            RecordSet records = CashAccountSelectDialog.select(
                                    ShopRpBillFrame.this, ownerId, null, true,
                                    true);

                            if (records != null) {
                                int recordCount = records.recordCount();

                                if (recordCount > 1) {
                                    String[] haNums = new String[recordCount];

                                    for (int i = 0; i < recordCount; i++) {
                                        haNums[i] = records.getRecord(i).getField("HA_NUM")
                                                .getString();
                                    }

                                    result = haNums;
                                } else {
                                    result = records.getRecord(0).getField("HA_NUM")
                                            .getString();
                                }
                            }
                        } else if (field.equals("OPR_NUM")
                                || field.equals("CHKR_NUM")
                                || field.equals("ACCK_NUM")) {
                            RecordSet records = SysOwnerPersonnelSelectDialog
                                    .select(ShopRpBillFrame.this, ownerId,
                                            "US", null, true, false);

                            if (records != null) {
                                int recordCount = records.recordCount();

                                if (recordCount > 1) {
                                    String[] prsnlNums = new String[recordCount];

                                    for (int i = 0; i < recordCount; i++) {
                                        prsnlNums[i] = records.getRecord(i)
                                                .getField("PRSNL_NUM")
                                                .getString();
                                    }

                                    result = prsnlNums;
                                } else {
                                    result = records.getRecord(0).getField("PRSNL_NUM")
                                            .getString();
                                }
                            }
                        }

                        // When no dialog returned records, value keeps its previous content, and
                        // the false return tells the caller nothing was picked.
                        if (result != null) {
                            value.value = result;
                        }

                        return result != null;
                    }

                });
    }

    /**
     * Loads the lookup datasets from the array prepareData returned, fills the hierarchy combo box
     * from slot 7, chooses the default currency and hides the status labels.
     */
    protected void prepared(Object data) {

        RecordSet[] dataSets = (RecordSet[]) data;

        DataSetHelper.loadFromRecordSet(this.booleanDataSet, dataSets[0]);
        DataSetHelper.loadFromRecordSet(this.progressDataSet, dataSets[1]);
        DataSetHelper.loadFromRecordSet(this.srpKindDataSet, dataSets[2]);
        DataSetHelper.loadFromRecordSet(this.srItemDataSet, dataSets[3]);
        DataSetHelper.loadFromRecordSet(this.spItemDataSet, dataSets[4]);
        DataSetHelper.loadFromRecordSet(this.currencyDataSet, dataSets[5]);
        DataSetHelper.loadFromRecordSet(this.srpTypeDataSet, dataSets[6]);
        DataSetHelper.loadFromRecordSet(this.cfCodeDataSet, dataSets[8]);

        Vector<CodeValue> comboItems = new Vector<CodeValue>();

        // The first entry has a null code and an empty caption. Throughout the frame, a null code
        // means no unit hierarchy is selected.
        comboItems.add(new CodeValue(null, ""));

        // Each hierarchy becomes a CodeValue with UNIT_HIER_ID as its code and UNIT_HIER_NAME as
        // its caption. The code is later passed to listLower, getNode and the filter variables.
        for (int i = 0; i < dataSets[7].recordCount(); i++) {
            comboItems.add(new CodeValue(dataSets[7].getRecord(i).getField("UNIT_HIER_ID")
                    .getString(), dataSets[7].getRecord(i).getField("UNIT_HIER_NAME")
                    .getString()));
        }

        // Index 0 is the entry added first, so the frame starts in the mode without a hierarchy.
        this.unitHierComboBox.setModel(new DefaultComboBoxModel<CodeValue>(comboItems));
        unitHierComboBox.setSelectedIndex(0);

        // Without a home currency code, the first currency row becomes the default for new bills.
        this.currencyDataSet.first();

        if (this.homeCurrCode == null || this.homeCurrCode.trim().length() == 0) {
            this.currId = this.currencyDataSet.getBigDecimal("CURR_ID");
        } else {
            // Rewinds before the scan, because the loop below steps with next() from the first
            // row.
            this.currencyDataSet.first();

            // Scans every currency row. If several rows share the home code, the last match wins.
            // If none match, currId stays null, and validateMaster later rejects the empty
            // CURR_ID.
            for (int i = 0; i < this.currencyDataSet.rowCount(); i++) {
                // Worked case: with rows A, B and C where only B carries the home code, currId
                // becomes B's CURR_ID, and the loop still visits C.
                if (this.currencyDataSet.getString("CURR_CODE").equals(
                        this.homeCurrCode)) {
                    this.currId = this.currencyDataSet.getBigDecimal("CURR_ID");
                }

                this.currencyDataSet.next();
            }
        }

        // Hidden until showRowStatus shows them for a suspended or cancelled row.
        this.suspendLabel.setVisible(false);
        this.cancelLabel.setVisible(false);
    }

    /**
     * Names the entity interface and key columns for the base frame and fetches nine record sets.
     * It also reads the parameters for the home currency, number editability and default filter
     * days. The returned array is what prepared casts and unpacks.
     */
    protected Object prepareData() throws Exception {

        this.entityClass = ShopRpBill.class;
        // These are the same two values prepareReport passes to DocPrintHelper.register for the
        // current bill.
        this.keyColumns = new String[] { "UNIT_ID", "SRP_NUM" };

        // The slot order here must match the indexes read back in prepared(). Slot 7 holds the
        // unit hierarchies for the combo box, not a lookup dataset, which is why slot 8, CF_CODE,
        // is loaded out of sequence there.
        Object[] result = new RecordSet[9];

        // Slots 0 to 4 and slot 8 come from SysCodeHelper code tables; slot 0 alone serves all six
        // boolean pick lists.
        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("SRP_PROG");
        result[2] = SysCodeHelper.getRecordSet("SRP_KIND");
        result[3] = SysCodeHelper.getRecordSet("SR_ITEM");
        result[4] = SysCodeHelper.getRecordSet("SP_ITEM");
        // Slot 5 holds currencies, whose CURR_ID, CURR_CODE, CURR_NAME and EXCH_RATE columns are
        // read by prepared, the pick list and the CURR_ID listener.
        result[5] = CurrencyHelper.getRecordSet();
        // SRP types come from BusinessTypeHelper for document type SRP rather than from the code
        // tables.
        result[6] = BusinessTypeHelper.getByUserDocType(null, "SRP");
        result[7] = SysUnitHierarchyHelper.getJoinedRecordSet();
        result[8] = SysCodeHelper.getRecordSet("CF_CODE");
        // Read here but used in prepared. A blank or missing value makes the first currency row
        // the default.
        this.homeCurrCode = SysParameterHelper.getValue("HOME_CURRENCY_CODE");

        // Whether the SRP number field is editable depends on the DOC_NUMBER_EDITABLE pattern
        // table looked up for document type SRP.
        this.masterComponents.put(this.srpNumField, BoolStr
                .getBoolean(
                        (new PatternedCodeTable(SysParameterHelper
                                .getValue("DOC_NUMBER_EDITABLE"))).get(
                                new String[] { "SRP" }, null)));

        // A missing or non-numeric parameter is ignored on purpose, so defaultDays stays -1 and no
        // default date range is applied.
        try {
            // A value of "0" or a negative number parses without error here, but initializeFilter
            // applies no range unless the value is positive.
            defaultDays = (new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Refreshes field states and workflow action enablement for the current row; the SRP_TYPE,
     * SC_INV and REL_UNIT_CODE listeners call it too. Field editability comes from the SRP type
     * flags and SC_INV. Workflow actions depend on status codes and per-shop privileges, and with
     * several list rows selected, on every selected row.
     */
    protected void showRowStatus() {
        // Loaded first, because every enablement decision below reads its flags.
        this.srpTypeControl.load(
                this.masterDataSet.getString("SRP_TYPE"),
                this.srpTypeDataSet);

        // Each of the three combo boxes is enabled only when the dataset allows updates and the
        // type marks that field as alterable. An unknown type leaves all three disabled.
        this.srpKindComboBox.setEnabled(this.masterDataSet.isEnableUpdate()
                && this.srpTypeControl.srpKindAlt);
        this.cfCodeComboBox.setEnabled(this.masterDataSet.isEnableUpdate()
                && this.srpTypeControl.cfCodeAlt);
        this.scInvComboBox.setEnabled(this.masterDataSet.isEnableUpdate()
                && this.srpTypeControl.scInvAlt);

        boolean srpReqd = BoolStr.getBoolean(this.srpTypeControl.haReqd);
        boolean scInv = BoolStr.getBoolean(this.masterDataSet
                .getString("SC_INV"));

        // Worked case: SC_INV false and HA_REQD true give the label activeCaption, and every other
        // combination resets its colour to null.
        this.haNumLabel.setForeground((!scInv && srpReqd) ? SystemColor.activeCaption
                : null);
        // Editability follows SC_INV alone, so HA_NUM stays editable while SC_INV is false even
        // when the type does not require it.
        this.haNumField.setEditable(this.masterDataSet.isEnableUpdate()
                && !scInv);
        this.haNumFindButton.setEnabled(this.masterDataSet.isEnableUpdate()
                && !scInv);

        boolean relUnitReqd = BoolStr
                .getBoolean(this.srpTypeControl.relUnitReqd);

        // REL_UNIT_CODE is editable only when the type requires it. A type without that flag
        // therefore locks the field the SRP_TYPE listener has just cleared.
        this.relUnitCodeLabel
                .setForeground(relUnitReqd ? SystemColor.activeCaption : null);
        this.relUnitCodeField.setEditable(this.masterDataSet.isEnableUpdate()
                && relUnitReqd);
        this.relUnitCodeFindButton.setEnabled(this.masterDataSet
                .isEnableUpdate()
                && relUnitReqd);

        // Values for the single-row case; the multi-row loop overwrites them row by row.
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));
        // Privileges below are checked against this shop, so a user may hold an action for one
        // shop's bills and not for another's.
        BigDecimal shopId = this.masterDataSet.getBigDecimal("SHOP_ID");

        this.suspendLabel.setVisible(suspended);
        this.cancelLabel.setVisible(cancelled);

        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canCheck = false;
        boolean canUncheck = false;
        boolean canSuspend = false;
        boolean canResume = false;
        boolean canAbolish = false;
        boolean canPost = false;
        boolean canUnpost = false;

        // One out holder reused for every privilege check below; its content is not read.
        VariantHolder grantedPriv = new VariantHolder();

        // While the current row has unsaved edits, every workflow action stays disabled, because
        // all the can* flags keep their false defaults.
        if (!isModified()) {
            // Multi-selection mode walks the cursor over each selected row with events switched
            // off, the same pattern runAction uses.
            if (listTable.getSelectedRowCount() > 1) {
                boolean notifySaved = masterLoading;

                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                
                // Remembers the ordinal cursor position so the loop over the selected rows can put
                // the cursor back in the finally block; events are off, so listeners never see the
                // moves.
                int currentRow = masterDataSet.getRow();
                try{
                    int[] selectedRows = listTable.getSelectedRows();

                    // Starting every flag at true lets each row only switch an action off. Worked
                    // case: for rows in PG and CN, canConfirm ends false at the CN row and canRedo
                    // ends false at the PG row.
                    canConfirm = true;
                    canRedo = true;
                    canCheck = true;
                    canUncheck = true;
                    canSuspend = true;
                    canResume = true;
                    canAbolish = true;
                    canPost = true;
                    canUnpost = true;

                    // An action is enabled only if it applies to every selected row
                    for (int row : selectedRows) {
                        masterDataSet.goToRow(row);

                        progress = masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(this.masterDataSet
                                .getString("SUSPENDED"));
                        cancelled = BoolStr.getBoolean(this.masterDataSet
                                .getString("CANCELLED"));
                        shopId = this.masterDataSet.getBigDecimal("SHOP_ID");
                        // The && chain stops at its first false term, so once a flag is false the
                        // privilege call is skipped for the remaining rows.
                        canConfirm = canConfirm
                                && progress.equals("PG")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_CONFIRM", shopId,
                                        grantedPriv);
                        canRedo = canRedo
                                && progress.equals("CN")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_REDO", shopId, grantedPriv);
                        canCheck = canCheck
                                && progress.equals("CN")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_CHECK", shopId,
                                        grantedPriv);
                        canUncheck = canUncheck
                                && progress.equals("CK")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_UNCHECK", shopId,
                                        grantedPriv);
                        // Suspend does not look at PROGRESS; any row that is neither suspended nor
                        // cancelled qualifies.
                        canSuspend = canSuspend
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_SUSPEND", shopId,
                                        grantedPriv);
                        canResume = canResume
                                && suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_RESUME", shopId,
                                        grantedPriv);
                        // Abolish ignores SUSPENDED, so a suspended row in PG, CN or CK can still
                        // be abolished.
                        canAbolish = canAbolish
                                && !cancelled
                                && (progress.equals("PG")
                                        || progress.equals("CN") || progress
                                        .equals("CK"))
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_ABOLISH", shopId,
                                        grantedPriv);
                        canPost = canPost
                                && progress.equals("CK")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_POST", shopId,
                                        grantedPriv);
                        canUnpost = canUnpost
                                && progress.equals("PS")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "SHOP_RP_BILL_UNPOST", shopId,
                                        grantedPriv);
                    }
                }finally{
                    // goToRow with the saved ordinal puts the cursor back; events stay off until
                    // after this move.
                    masterDataSet.goToRow(currentRow);
                    
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = notifySaved;
                }
                
            } else {
                
                // Same rules as in the multi-row loop, applied to the values read from the current
                // row above.
                canConfirm = progress.equals("PG")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_CONFIRM",
                                shopId, grantedPriv);
                canRedo = progress.equals("CN") && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_REDO",
                                shopId, grantedPriv);
                canCheck = progress.equals("CN") && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_CHECK",
                                shopId, grantedPriv);
                canUncheck = progress.equals("CK") && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_UNCHECK",
                                shopId, grantedPriv);
                canSuspend = !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_SUSPEND",
                                shopId, grantedPriv);
                canResume = suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_RESUME",
                                shopId, grantedPriv);
                canAbolish = !cancelled && (progress.equals("PG") || progress.equals("CN")||progress.equals("CK"))
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_ABOLISH",
                                shopId, grantedPriv);
                canPost = progress.equals("CK") && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_POST",
                                shopId, grantedPriv);
                canUnpost = progress.equals("PS") && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SHOP_RP_BILL_UNPOST",
                                shopId, grantedPriv);
            }
        }

        // Disable/enable actions depending the rights
        this.confirmAction.setEnabled(!(canConfirm));
        this.confirmAction.setEnabled(canConfirm);
        this.redoAction.setEnabled(!(canRedo));
        this.redoAction.setEnabled(canRedo);
        this.checkAction.setEnabled(!(canCheck));
        this.checkAction.setEnabled(canCheck);
        this.uncheckAction.setEnabled(!(canUncheck));
        this.uncheckAction.setEnabled(canUncheck);
        this.suspendAction.setEnabled(!(canSuspend));
        this.suspendAction.setEnabled(canSuspend);
        this.resumeAction.setEnabled(!(canResume));
        this.resumeAction.setEnabled(canResume);
        this.abolishAction.setEnabled(!(canAbolish));
        this.abolishAction.setEnabled(canAbolish);
        this.postAction.setEnabled(!(canPost));
        this.postAction.setEnabled(canPost);
        this.unpostAction.setEnabled(!(canUnpost));
        this.unpostAction.setEnabled(canUnpost);
    }

    /**
     * Extends the base status refresh. With no rows and no new row being edited, no workflow
     * action can apply, so all nine are disabled.
     */
    @Override
    protected void showStatus() {
        super.showStatus();

        if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.checkAction.setEnabled(false);
            this.uncheckAction.setEnabled(false);
            this.suspendAction.setEnabled(false);
            this.resumeAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
            this.postAction.setEnabled(false);
            this.unpostAction.setEnabled(false);
        }

        // The hierarchy combo box is locked while editing, because switching mode mid-edit would
        // change how UNIT_ID and SHOP_NUM are resolved for the row in the editor.
        unitHierComboBox.setEnabled(!this.masterDataSet.isEditing());
    }

    /**
     * Pre-handle for report operation.
     * <p>
     */
    protected void prepareReport() {
        // Register a report task to remote server
        VariantHolder message = new VariantHolder();

        // Registers the current bill by document type SRP, UNIT_ID and SRP_NUM. A false return
        // becomes an unchecked exception carrying the server's message.
        if (!DocPrintHelper.register(
                "SRP",
                this.masterDataSet.getBigDecimal("UNIT_ID"),
                this.masterDataSet.getString("SRP_NUM"),
                message)) {
            throw new RuntimeException((String) message.value);
        }
    }

    /**
     * The report data source follows the selected tab: receive lines for the income tab, pay lines
     * for the outgo tab, and null for any other tab.
     */
    protected Object buildReportDataSource(String reportName) {
        JPanel dataPanel = (JPanel) this.detailPane.getSelectedComponent();

        return dataPanel == this.incomePanel ? this.srpRcvDataSet
                : dataPanel == this.outgoPanel ? this.srpPayDataSet : null;
    }

    /**
     * Checks required master fields in a fixed order and throws ColumnRequiredException for the
     * first one missing, naming the column and the widget to focus. It also clears HA_NUM when
     * SC_INV is true, so it can change the row it checks.
     */
    protected void validateMaster(ReadWriteRow master, ReadRow indexKey)
            throws Exception {
        // SHOP_NUM and SRP_TYPE sit on masterPanel outside the tabs, so no tab switch comes before
        // these two checks.
        if (master.getString("SHOP_NUM").length() == 0) {
            throw new ColumnRequiredException(master.getColumn("SHOP_NUM"),
                    this.shopNumField);
        }

        if (master.getString("SRP_TYPE").length() == 0) {
            throw new ColumnRequiredException(master.getColumn("SRP_TYPE"),
                    this.srpTypeComboBox);
        }

        if (master.getString("SRP_KIND").length() == 0) {
            // Switches to the control info tab first, so the field that the exception points at is
            // visible.
            if (this.detailPane.getSelectedComponent() != controlInfoPanel) {
                detailPane.setSelectedComponent(controlInfoPanel);
            }

            throw new ColumnRequiredException(master.getColumn("SRP_KIND"),
                    this.srpKindComboBox);
        }

        // CURR_ID and EXCH_RATE are tested with isNull because they hold numbers, unlike the
        // string columns above, which are tested by length.
        if (master.isNull("CURR_ID")) {
            if (this.detailPane.getSelectedComponent() != controlInfoPanel) {
                detailPane.setSelectedComponent(controlInfoPanel);
            }

            throw new ColumnRequiredException(master.getColumn("CURR_ID"),
                    this.currNameComboBox);
        }

        if (master.isNull("EXCH_RATE")) {
            if (this.detailPane.getSelectedComponent() != controlInfoPanel) {
                detailPane.setSelectedComponent(controlInfoPanel);
            }

            throw new ColumnRequiredException(master.getColumn("EXCH_RATE"),
                    this.exchRateField);
        }

        // The handling account is required only when SC_INV is false and the SRP type's HA_REQD
        // flag is true.
        if (!(BoolStr.getBoolean(master.getString("SC_INV")) || !BoolStr.getBoolean(this.srpTypeControl.haReqd) || master
                .getString("HA_NUM").length() != 0)) {
            // Reached only when SC_INV is false, HA_REQD is true and HA_NUM is empty. If SC_INV is
            // true, or HA_REQD is false, or HA_NUM is filled, the check passes.
            if (this.detailPane.getSelectedComponent() != controlInfoPanel) {
                detailPane.setSelectedComponent(controlInfoPanel);
            }

            throw new ColumnRequiredException(master.getColumn("HA_NUM"),
                    this.haNumField);
        }

        // When SC_INV is set, any handling account number is cleared before saving, whether or not
        // it was required.
        if (BoolStr.getBoolean(master.getString("SC_INV"))) {
            // Runs after the required check, so a row with SC_INV true never fails on HA_NUM and
            // is saved without one.
            master.setAssignedNull("HA_NUM");
        }

        // relUnitReqd comes from srpTypeControl as its latest load left it, that is, the type last
        // loaded by showRowStatus or the SRP_TYPE listener.
        if (BoolStr.getBoolean(this.srpTypeControl.relUnitReqd)
                && master.getString("REL_UNIT_CODE").length() == 0) {
            if (this.detailPane.getSelectedComponent() != controlInfoPanel) {
                detailPane.setSelectedComponent(controlInfoPanel);
            }

            throw new ColumnRequiredException(
                    master.getColumn("REL_UNIT_CODE"), this.relUnitCodeField);
        }
    }

    /**
     * Asks for a yes-or-no confirmation before abolishing, the only workflow action here that
     * prompts; any answer other than yes cancels.
     */
    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane
                    .showConfirmDialog(
                            ShopRpBillFrame.this,
                            MessageFormat.format(DataModel.getDefault()
                                    .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                    new Object[] { DataModel.getDefault()
                                            .getCaption("SRP") }),
                            getTitle(),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            runAction(abolishAction);
        }

    }

    /**
     * Runs the remote check operation on the selected bills through runAction.
     */
    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }

    }

    /**
     * Runs the remote confirm operation on the selected bills through runAction.
     */
    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }

    }

    /**
     * Prefills each newly inserted master row with the owner unit, the default currency and, when
     * there is only one choice, the SRP type.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(final DataSet dataSet) {
            // Without a selected hierarchy, the bill belongs to the logged-in owner. With a
            // hierarchy selected, UNIT_ID is filled later from the chosen shop's owner in the
            // SHOP_NUM listener.
            if (((CodeValue) unitHierComboBox.getSelectedItem()).code == null) {
                dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                        .getDefaultConsumer().getEnv("OWNER_ID"));
                dataSet.setString("UNIT_CODE", (String) Consumer
                        .getDefaultConsumer().getEnv("OWNER_CODE"));
                dataSet.setString("UNIT_NAME", (String) Consumer
                        .getDefaultConsumer().getEnv("OWNER_NAME"));
            }

            // May write null when no currency matched the home code; validateMaster then stops the
            // save at CURR_ID.
            dataSet.setBigDecimal("CURR_ID", currId);

            // When only one SRP type exists, it is preselected. This is deferred to the event
            // queue so the value is set after the insert has finished, which lets the SRP_TYPE
            // change listener fill in the dependent fields.
            if (srpTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        dataSet.setString("SRP_TYPE", srpTypeDataSet
                                .getString("SRP_TYPE"));
                    }

                });
            }
        }
    }

    /**
     * Resolves a typed HA_NUM through the CashAccount server within the bill's UNIT_ID, checks the
     * account's currency against CURR_ID and fills HA_ID. Failures are raised as
     * DataAwareException against haNumField.
     */
    private class MasterDataSetHaNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant newVariant) {
            // An empty entry is stored as an assigned null, and the dependent id column is cleared
            // along with it.
            if (newVariant.getString().length() == 0) {
                newVariant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("HA_ID");
                dataSet.setAssignedNull("HA_NUM");
            } else {
                // The lookup is skipped when haRecord already matches the typed number, either
                // because customEdit just picked it or because it was validated before.
                if (haRecord == null
                        || !haRecord.getField("HA_NUM").getString().equals(
                                newVariant.getString())) {
                    CashAccount remoteServer = (new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()))
                            .newStub(CashAccount.class);
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();
                    // The key pairs the bill's UNIT_ID with the typed number, so the lookup is
                    // scoped to the bill's unit.
                    Object key = new Object[] { dataSet.getBigDecimal("UNIT_ID"),
                            newVariant.getString() };

                    try {
                        if ((remoteServer.get(key, result, message))) {
                            haRecord = ((RecordSet) result.value).getRecord(0);
                        } else {
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        // Both a false return and any exception from the call end up as one
                        // DataAwareException carrying the original message and pointing at
                        // haNumField.
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                e.getMessage(), column, haNumField);
                    }
                }

                // This local currId shadows the field and holds the account's currency, not the
                // frame's default.
                BigDecimal currId = haRecord.getField("CURR_ID").getNumber();

                // The handling account's currency must equal the bill's CURR_ID. If CURR_ID is
                // null or differs, the value is rejected.
                if (masterDataSet.isNull("CURR_ID")
                        || masterDataSet.getBigDecimal("CURR_ID").compareTo(currId) != 0) {
                    throw new DataAwareException(
                            DataAwareException.INVALID_VALUE,
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_UNMATCH_VALUES"),
                                    new Object[] { DataModel.getDefault()
                                            .getCaption("CURR_TYPE") }),
                            column, haNumField);

                }

                // Written only after the currency check passes, so a rejected account leaves HA_ID
                // as it was.
                dataSet.setBigDecimal("HA_ID", (haRecord.getField("HA_ID")
                        .getNumber()));
                dataSet.setString("HA_NUM", haRecord.getField("HA_NUM")
                        .getString());

                // Clearing the cache forces the next change to be looked up again rather than
                // reusing a stale account.
                haRecord = null;
            }
        }
    }

    /**
     * Opens the cash account dialog for the bill's UNIT_ID and offers the chosen HA_NUM as the new
     * value, leaving haRecord set so the validate listener can reuse it.
     */
    private class MasterDataSetHaNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records = CashAccountSelectDialog.select(ShopRpBillFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), null, false,
                    true);

            if (records != null) {
                // Only the first selected record is used. It is cached so the validate step that
                // follows can skip the server lookup.
                haRecord = records.getRecord(0);

                Variant newVariant = new Variant(Variant.STRING);

                newVariant.setString(haRecord.getField("HA_NUM").getString());

                return newVariant;
            }
            // Null when the dialog returned no records.
            return null;
        }

    }

    /**
     * Resolves a typed REL_UNIT_CODE through SysUnitHelper with no unit scope or type, then fills
     * REL_UNIT_ID and REL_UNIT_NAME. Unlike the HA_NUM listener, it refreshes the row status after
     * every change, clearing included.
     */
    private class MasterDataSetRelUnitCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant newVariant) {
            if (newVariant.getString().length() == 0) {
                newVariant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("REL_UNIT_ID");
                dataSet.setAssignedNull("REL_UNIT_NAME");
            } else {
                if (relUnitRecord == null
                        || !relUnitRecord.getField("UNIT_CODE").getString().equals(
                                newVariant.getString())) {
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(null, newVariant.toString(),
                                null, true, ShopRpBillFrame.this, result,
                                message)) {
                            throw new Exception((String) message.value);
                        }

                        // Only the first returned record is used.
                        relUnitRecord = ((RecordSet) result.value).getRecord(0);
                        // The code is replaced with the canonical value that the server returned.
                        newVariant.setString(relUnitRecord.getField("UNIT_CODE")
                                .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                e.getMessage(), column, relUnitCodeField);
                    }
                }

                dataSet.setBigDecimal("REL_UNIT_ID", relUnitRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("REL_UNIT_NAME", relUnitRecord.getField(
                        "UNIT_NAME").getString());

                relUnitRecord = null;
            }

            // Refreshes the enabled and editable states, since required-field styling depends on
            // the current row.
            showRowStatus();
        }
    }

    /**
     * Unit dialog for the related unit, scoped to the session owner rather than the bill's
     * UNIT_ID, with no unit type filter.
     */
    private class MasterDataSetRelUnitCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(ShopRpBillFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                            "OWNER_ID"), null, false, true);

            if (records != null) {
                relUnitRecord = records.getRecord(0);

                Variant newVariant = new Variant(Variant.STRING);

                newVariant.setString(relUnitRecord.getField("UNIT_CODE").getString());

                return newVariant;
            }
            return null;
        }

    }

    /**
     * When SC_INV becomes true, HA_NUM is cleared and showRowStatus then locks the HA_NUM field.
     * Turning it false only changes the field states.
     */
    private class MasterDataSetScInvColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newVariant) {
            if (BoolStr.getBoolean(dataSet.getString("SC_INV"))) {
                dataSet.setAssignedNull("HA_NUM");
            }

            showRowStatus();
        }
    }

    /**
     * Resolves a shop number in one of two ways, depending on the hierarchy combo box, then fills
     * SHOP_ID and SHOP_NAME. In hierarchy mode it also fills the bill's UNIT_* columns from the
     * shop's owner.
     */
    private class MasterDataSetShopNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant newVariant) {
            String unitHier = (String) ((CodeValue) unitHierComboBox
                    .getSelectedItem()).code;

            if (newVariant.getString().length() == 0) {
                newVariant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("SHOP_ID");
                dataSet.setAssignedNull("SHOP_NAME");

                // When the owner came from the hierarchy, clearing the shop also clears that owner
                // unit. With no hierarchy, the owner set on insert is kept.
                if (unitHier != null) {
                    dataSet.setAssignedNull("UNIT_ID");
                    dataSet.setAssignedNull("UNIT_CODE");
                    dataSet.setAssignedNull("UNIT_NAME");
                }
            } else {
                if (shopRecord == null
                        || !shopRecord.getField("UNIT_NUM").getString().equals(
                                newVariant.getString())) {
                    // With no hierarchy, the shop is looked up within the bill's own UNIT_ID. With
                    // a hierarchy, it is looked up as a node under the current owner, and the
                    // returned OWNER_* fields become the bill's unit.
                    if (unitHier == null) {
                        VariantHolder result = new VariantHolder();

                        result.value = new TransientRecordSet();

                        VariantHolder message = new VariantHolder();

                        try {
                            // Worked case without a hierarchy: the bill's UNIT_ID, the typed
                            // number and type "SH" go to SysUnitHelper.get, and on success the
                            // returned UNIT_NUM replaces what was typed.
                            if (!SysUnitHelper
                                    .get(
                                            dataSet
                                                    .getBigDecimal("UNIT_ID"),
                                            newVariant.toString(), "SH", true,
                                            ShopRpBillFrame.this, result, message)) {
                                throw new Exception((String) message.value);
                            }

                            shopRecord = ((RecordSet) result.value).getRecord(0);
                            newVariant.setString(shopRecord.getField("UNIT_NUM")
                                    .getString());
                        } catch (Exception e) {
                            throw new DataAwareException(
                                    DataAwareException.INVALID_VALUE, e.getMessage(),
                                    column, shopNumField);
                        }
                    } else {
                        SysUnitHierarchy remoteServer = (new RMIProxy(
                                Consumer.getDefaultConsumer().getSession()))
                                .newStub(SysUnitHierarchy.class);
                        VariantHolder records = new VariantHolder();

                        records.value = new TransientRecordSet();

                        VariantHolder message = new VariantHolder();

                        try {
                            // In hierarchy mode the lookup starts at the session owner, not at the
                            // row's UNIT_ID, because UNIT_ID is then taken from the result. Unlike
                            // the other branch, this one keeps the typed text as entered.
                            if (!remoteServer
                                    .getNode(
                                            unitHier,
                                            (BigDecimal) Consumer
                                                    .getDefaultConsumer()
                                                    .getEnv("OWNER_ID"),
                                            newVariant.getString(),
                                            new String[] { "SH" }, records,
                                            message)) {
                                throw new Exception((String) message.value);
                            }

                            // The first node returned supplies both the shop fields and the owner
                            // fields set below.
                            shopRecord = ((RecordSet) records.value).getRecord(0);
                        } catch (Exception e) {
                            throw new DataAwareException(
                                    DataAwareException.INVALID_VALUE, e.getMessage(),
                                    column, shopNumField);
                        }
                    }
                }

                if (unitHier != null) {
                    dataSet.setBigDecimal("UNIT_ID", shopRecord.getField(
                            "OWNER_ID").getNumber());
                    dataSet.setString("UNIT_CODE", shopRecord.getField(
                            "OWNER_CODE").getString());
                    dataSet.setString("UNIT_NAME", shopRecord.getField(
                            "OWNER_NAME").getString());
                }

                // shopRecord is not cleared afterwards, unlike the other lookup caches, so an
                // unchanged shop number is not fetched again.
                dataSet.setBigDecimal("SHOP_ID"
                        , shopRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("SHOP_NAME"
                        , shopRecord.getField("UNIT_NAME").getString());
            }
        }

    }

    /**
     * Opens a shop selection dialog that fits the current mode and passes the SHOP_RP_BILL_ADD
     * privilege to it. Without a hierarchy it lists shops under the bill's UNIT_ID; with one it
     * lists hierarchy nodes under the session owner.
     */
    private class MasterDataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            String unitHier = (String) ((CodeValue) unitHierComboBox
                    .getSelectedItem()).code;

            if (unitHier == null) {
                RecordSet records = SysOwnerUnitSelectDialog.select(ShopRpBillFrame.this,
                        dataSet.getBigDecimal("UNIT_ID"), "SH",
                        null, false, true, "SHOP_RP_BILL_ADD");

                if (records != null) {
                    shopRecord = records.getRecord(0);

                    Variant newVariant = new Variant(Variant.STRING);

                    newVariant.setString(shopRecord.getField("UNIT_NUM")
                            .getString());

                    return newVariant;
                }
            } else {
                // Shows VE and SH units of the chosen hierarchy while offering only SH units for
                // selection.
                RecordSet records = SysHierarchyUnitSelectDialog.select(
                        ShopRpBillFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
                                .getEnv("OWNER_ID"), unitHier, new String[] {
                                "VE", "SH" }, new String[] { "SH" }, false,
                        "SHOP_RP_BILL_ADD");

                if (records != null) {
                    Variant newVariant = new Variant(Variant.STRING);

                    // The hierarchy dialog can return an empty record set. That yields an empty
                    // string, which the validate step turns into cleared shop fields.
                    if (records.recordCount() > 0) {
                        shopRecord = records.getRecord(0);

                        newVariant.setString(shopRecord.getField("UNIT_NUM")
                                .getString());
                    } else {
                        newVariant.setString("");
                    }

                    return newVariant;
                }
            }
            // Reached when either dialog returns null, in which case no new value is offered.
            return null;
        }

    }

    /**
     * Runs after SRP_TYPE has changed, so the type loaded here is the new one and showRowStatus
     * sees flags that match it.
     */
    private class MasterDataSetSrpTypeColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newVariant) {
            // Changing the type copies its defaults into the row. The handling account is cleared
            // only when it is not required and SC_INV is set. The related unit is cleared whenever
            // the type does not require it.
            srpTypeControl.load(newVariant.getString(), srpTypeDataSet);

            // Each default overwrites the row's current value, including a kind, CF code or SC_INV
            // chosen by hand. An unknown type writes nulls, because load leaves every field at its
            // reset value.
            dataSet.setString("SRP_KIND"
                    , srpTypeControl.srpKind);
            dataSet.setString("CF_CODE"
                    , srpTypeControl.cfCode);
            dataSet.setString("SC_INV"
                    , srpTypeControl.scInv);
            dataSet.setString("REL_UNIT_REQD"
                    , srpTypeControl.relUnitReqd);
            dataSet.setString("HA_REQD"
                    , srpTypeControl.haReqd);

            boolean srpReqd = BoolStr.getBoolean(srpTypeControl.haReqd);
            boolean scInv = BoolStr.getBoolean(dataSet.getString("SC_INV"));

            if (!srpReqd && scInv) {
                dataSet.setAssignedNull("HA_NUM");
            }

            if (!BoolStr.getBoolean(srpTypeControl.relUnitReqd)) {
                dataSet.setAssignedNull("REL_UNIT_CODE");
            }

            showRowStatus();
        }
    }

    /**
     * Keeps EXCH_RATE in step with CURR_ID: a null currency clears the rate, and a currency found
     * in the lookup copies its rate.
     */
    private class PayDataSetCurrIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(final DataSet dataSet, Column column,
                Variant newVariant) {

            if (newVariant.isNull()) {
                dataSet.setAssignedNull("EXCH_RATE");
            } else {
                // A one-column DataRow on currencyDataSet serves as the locate key. A successful
                // locate moves the lookup cursor to the match, which getBigDecimal then reads.
                DataRow key = new DataRow(currencyDataSet,
                        new String[] { "CURR_ID" });

                key.setVariant("CURR_ID", newVariant);

                // When the currency is not found in the lookup, the previous EXCH_RATE is kept.
                if (currencyDataSet.locate(key, Locate.FIRST)) {
                    dataSet.setBigDecimal("EXCH_RATE", currencyDataSet
                            .getBigDecimal("EXCH_RATE"));
                }
            }

            // Changing the currency clears the handling account whenever the type requires one,
            // because the account's currency must match CURR_ID.
            if (BoolStr.getBoolean(srpTypeControl.haReqd)) {
                dataSet.setAssignedNull("HA_NUM");
            }
        }
    }

    /**
     * Runs the remote post operation on the selected bills through runAction.
     */
    private class PostAction extends AbstractAction {
        PostAction() {
            super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(postAction);
        }

    }

    /**
     * Runs the remote redo operation on the selected bills through runAction.
     */
    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }

    }

    /**
     * Runs the remote resume operation on the selected bills through runAction.
     */
    private class ResumeAction extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }

    }

    /**
     * Removes all pay lines of the current bill at once.
     */
    private class SrpPayClearAction extends AbstractAction {

        SrpPayClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            // Assign icon to button
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            // Assign tool tips to button
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            srpPayDataSet.deleteAllRows();
        }

    }

    /**
     * Deletes the selected pay lines, or only the current line when at most one row is selected.
     */
    private class SrpPayDeleteAction extends AbstractAction {

        SrpPayDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            // Assign icon to button
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            // Assign tool tips to button
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Only one detail row?
            if (srpPayTable.getSelectedRowCount() > 1) {
                // Worked case: with rows 1 and 3 selected, deleting row 1 first would move the old
                // row 3 to position 2. So the internal ids collected here drive the deletion
                // instead.
                int[] selectedRows = srpPayTable.getSelectedRows();
                long[] internalRows = new long[selectedRows.length];
                
                // Remember internal rows, since row indexes shift while deleting
                for (int i = 0; i < selectedRows.length; i++) {
                    srpPayDataSet.goToRow(selectedRows[i]);
                    internalRows[i] = srpPayDataSet.getInternalRow();
                }

                for (long i : internalRows) {
                    srpPayDataSet.goToInternalRow(i);
                    srpPayDataSet.deleteRow();
                }
            } else {
                // With one or no row selected, the dataset's current row is deleted.
                srpPayDataSet.deleteRow();
            }
        }
    }

    /**
     * Inserts a blank pay line into srpPayDataSet.
     */
    private class SrpPayNewAction extends AbstractAction {

        SrpPayNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            // Assign icon to button
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            // Assign tool tips to button
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The false argument inserts the new row after the current row rather than before
                // it.
                srpPayDataSet.insertRow(false);
            } catch (DataSetException exparts) {
                // Insert failures are routed to the registered dataset exception listeners so the
                // table can show them. The exception is rethrown only when no listener is
                // registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(srpPayDataSet, srpPayTable,
                                    exparts));
                } else {
                    throw exparts;
                }
            }
        }

    }

    /**
     * Removes all receive lines at once, like SrpPayClearAction does for pay lines.
     */
    private class SrpRcvClearAction extends AbstractAction {

        SrpRcvClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            // Assign icon to button
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            // Assign tool tips to button
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            srpRcvDataSet.deleteAllRows();
        }

    }

    /**
     * Deletes the selected receive lines using internal ids, the same way SrpPayDeleteAction does.
     */
    private class SrpRcvDeleteAction extends AbstractAction {

        SrpRcvDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            // Assign icon to button
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            // Assign tool tips to button
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Only one detail row?
            if (srpRcvTable.getSelectedRowCount() > 1) {
                int[] selectedRows = srpRcvTable.getSelectedRows();
                long[] internalRows = new long[selectedRows.length];

                // Remember internal rows, since row indexes shift while deleting
                for (int i = 0; i < selectedRows.length; i++) {
                    srpRcvDataSet.goToRow(selectedRows[i]);
                    internalRows[i] = srpRcvDataSet.getInternalRow();
                }

                for (long i : internalRows) {
                    srpRcvDataSet.goToInternalRow(i);
                    srpRcvDataSet.deleteRow();
                }
            } else {
                srpRcvDataSet.deleteRow();
            }
        }
    }

    /**
     * Inserts a blank receive line after the current one.
     */
    private class SrpRcvNewAction extends AbstractAction {

        SrpRcvNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            // Assign icon to button
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            // Assign tool tips to button
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                srpRcvDataSet.insertRow(false);
            } catch (DataSetException exparts) {

                // Insert failures go to the registered dataset exception listeners with
                // srpRcvTable as the source, or are rethrown when none is registered, as for pay
                // lines.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(srpRcvDataSet, srpRcvTable,
                                    exparts));
                } else {
                    throw exparts;
                }
            }
        }

    }

    /**
     * Holds the defaults and the "may be changed" flags of one SRP type, read from the SRP type
     * lookup dataset.
     */
    class SrpTypeControl {
        String srpType;

        String srpKind;

        /**
         * Whether showRowStatus may enable the SRP_KIND combo box for this type; false after
         * reset.
         */
        boolean srpKindAlt;

        /**
         * SC_INV default as a BoolStr string, copied into the row by the SRP_TYPE listener.
         */
        String scInv;

        boolean scInvAlt;

        String cfCode;

        boolean cfCodeAlt;

        /**
         * BoolStr string. When true, showRowStatus unlocks REL_UNIT_CODE and validateMaster
         * requires it.
         */
        String relUnitReqd;

        /**
         * BoolStr string. When true and SC_INV is false, validateMaster requires HA_NUM, and the
         * CURR_ID listener clears HA_NUM on any currency change while it is true.
         */
        String haReqd;

        /**
         * Starts from the reset state, so an instance that was never loaded reports nothing as
         * alterable or required.
         */
        SrpTypeControl() {
            reset();
        }

        /**
         * Copies the type's columns from srpTypeDataSet into the fields and moves that dataset's
         * cursor to the type's row when one is found.
         */
        void load(String srpType, DataSet srpTypeDataSet) {
            this.srpType = srpType;

            // reset() also clears srpType, which was just assigned, so srpType always ends up null
            // after load(). An unknown type leaves all other fields at their reset values, which
            // means not alterable and not required.
            reset();

            DataRow key = new DataRow(srpTypeDataSet, new String[] { "SRP_TYPE" });

            key.setString("SRP_TYPE", srpType);

            // Locate.FIRST stops at the first row whose SRP_TYPE equals the key, so any later rows
            // with the same type are ignored.
            if (srpTypeDataSet.locate(key, Locate.FIRST)) {
                cfCode = srpTypeDataSet.getString("CF_CODE");
                cfCodeAlt = BoolStr.getBoolean(srpTypeDataSet
                        .getString("CF_CODE_ALT"));
                srpKind = srpTypeDataSet.getString("SRP_KIND");
                srpKindAlt = BoolStr.getBoolean(srpTypeDataSet
                        .getString("SRP_KIND_ALT"));
                scInv = srpTypeDataSet.getString("SC_INV");
                scInvAlt = BoolStr.getBoolean(srpTypeDataSet
                        .getString("SC_INV_ALT"));
                relUnitReqd = srpTypeDataSet.getString("REL_UNIT_REQD");
                haReqd = srpTypeDataSet.getString("HA_REQD");
            }
        }

        void reset() {
            srpType = null;
            srpKind = null;
            scInv = null;
            cfCode = null;
            cfCodeAlt = false;
            srpKindAlt = false;
            scInvAlt = false;
            relUnitReqd = null;
            haReqd = null;
        }
    }

    /**
     * Runs the remote suspend operation on the selected bills through runAction.
     */
    private class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }

    }

    /**
     * Runs the remote uncheck operation on the selected bills through runAction.
     */
    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }

    }

    /**
     * Switches the filter panel between the NORMAL and LOWER schemas and fills the variables each
     * schema reads. Swing reports a selection change as a deselect event and a select event, so
     * this may run twice per change. Both runs read the current selection and end in the same
     * state.
     */
    private class UnitHierComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            String unitHier = (String) ((CodeValue) unitHierComboBox
                    .getSelectedItem()).code;

            // Each mode switches the filter schema. In hierarchy mode, the filter is limited to
            // the selected hierarchy, shows VE and SH units, and lets only SH units be selected.
            if (unitHier == null) {
                dataSetFilterPanel.getVariables().put(
                        "PRIV_SHOP_RP_BILL", "SHOP_RP_BILL_VIEW");

                dataSetFilterPanel.setSchema("NORMAL");
            } else {
                dataSetFilterPanel.getVariables().put(
                        "PRIV_SHOP_DR_BILL", "SHOP_RP_BILL_VIEW");
                dataSetFilterPanel.getVariables().put(
                        "UNIT_HIER_ID", unitHier);
                dataSetFilterPanel.getVariables().put(
                        "VISIBLE_UNIT_TYPE", "VE;SH");
                dataSetFilterPanel.getVariables().put(
                        "SELECTABLE_UNIT_TYPE", "SH");

                dataSetFilterPanel.setSchema("LOWER");
            }
        }

    }

    /**
     * Runs the remote unpost operation on the selected bills through runAction. Its name is the
     * REVERSE_ACTION pattern filled with POST_ACCOUNT.
     */
    private class UnpostAction extends AbstractAction {
        UnpostAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption(
                    "POST_ACCOUNT")), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(unpostAction);
        }

    }
}
