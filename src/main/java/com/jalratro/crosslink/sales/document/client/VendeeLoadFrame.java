/*
 * Builds an in-memory grid of vendee rows and sends them all at once to the remote VendeeLoad
 * service's generate call. On first open, a background worker fetches the code lists, the sd
 * policy list and an optional template vendee, and checks the VENDEE_LOAD permission. Its hook
 * then fills the pick-list data sets, or closes the frame on failure or denial. Rows are typed in,
 * copied from the selected row, or imported through the table. Column listeners turn typed codes
 * into ids and names through server lookups, sharing cached records with the matching selection
 * dialogs. A suppressListeners flag stops those lookups while one listener copies a whole record
 * into the row.
 */
package com.jalratro.crosslink.sales.document.client;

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
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.partner.document.intf.Partner;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.document.intf.VendeeLoad;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame that owns one editable data set, listSet, plus the lookup data sets its pick
 * lists read from. All server calls go through the single VisibleWireWorker field or run directly
 * inside column listeners.
 */
public class VendeeLoadFrame extends FunctionFrame {
    /**
     * Holds every row the user is preparing. Its columns are built in buildLayout, it is shown by
     * listTable, and the generate worker sends its whole contents to the server.
     */
    private StorageDataSet listSet;
    /**
     * This and the eight sets after it start empty and are filled only by loadRecordSets after the
     * first-open worker succeeds. Until then their pick lists offer no choices.
     */
    private StorageDataSet sdPolicySet;
    private StorageDataSet psRoleSet;
    private StorageDataSet pcrLvlSet;
    private StorageDataSet delivMthdSet;
    private StorageDataSet ptnrStatusSet;
    private StorageDataSet vdeStatusSet;
    private StorageDataSet unitStatusSet;
    private StorageDataSet booleanSet;
    private StorageDataSet licTypeSet;
    private JToolBar toolBar;
    private JPanel listPanel;
    private JdbTable listTable;
    private JLabel lineCountLabel;
    private JLabel lineCountTitleLabel;
    private JPanel footerPanel;
    private TableScrollPane tableScrollPane;
    private JPanel southPanel;
    private JButton closeButton;
    private JButton newButton;
    private JButton dittoButton;
    private JButton importButton;
    private JButton removeButton;
    private JButton clearButton;
    private JButton generateButton;
    /**
     * Set to true while the vendee-code listener copies a looked-up record into the row. Every
     * column change listener returns at once while it is true, so copied values do not start their
     * own lookups.
     */
    private boolean suppressListeners = false;
    /**
     * Makes the setup fetch run only on the first open. The success hook sets it to false; the
     * error paths close the frame instead.
     */
    private boolean firstOpen = true;
    /**
     * One worker is reused by the first-open setup and by every Generate press. Each user resets
     * the worker, hook and related callbacks it needs before calling start.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Written on the worker thread by checkAuthorization and read in the setup hook, which closes
     * the frame when it is false.
     */
    private boolean authorized;
    /**
     * Handoff from DittoAction to NewAction. It holds a snapshot of the selected row until
     * fillNewRowFromPasted copies it into the new row and sets it back to null.
     */
    private Record pastedRecord = null;
    /**
     * This and the following ten Record fields each serve one lookup column. The custom-edit
     * dialog stores the chosen record here, and the column's validate method reuses it instead of
     * calling the server when its number matches the typed value. Validate then resets the field
     * to null.
     */
    private Record cpdSlWarehRecord = null;
    private Record cpdRsWarehRecord = null;
    private Record cmsWarehRecord = null;
    private Record dfltFwdrRecord = null;
    private Record dfltPuWarehRecord = null;
    private Record dfltRpWarehRecord = null;
    private Record dfltSlWarehRecord = null;
    private Record dfltRsWarehRecord = null;
    private Record dfltInfWarehRecord = null;
    private Record dfltTranWarehRecord = null;
    private Record lmRecord = null;
    /**
     * Vendee record fetched on first open from the TEMPLET_VENDEE_CODE parameter. When it is not
     * null, every new row takes its field values, apart from identity and operator fields.
     */
    private Record templateRecord = null;
    /**
     * The actions are created at field initialisation, before the constructor runs buildLayout, so
     * the toolbar buttons can be bound to them there.
     */
    private VendeeLoadFrame.CloseAction closeAction = new VendeeLoadFrame.CloseAction();
    private VendeeLoadFrame.ClearAction clearAction = new VendeeLoadFrame.ClearAction();
    private VendeeLoadFrame.NewAction newAction = new VendeeLoadFrame.NewAction();
    private VendeeLoadFrame.RemoveAction removeAction = new VendeeLoadFrame.RemoveAction();
    private VendeeLoadFrame.GenerateAction generateAction = new VendeeLoadFrame.GenerateAction();
    private VendeeLoadFrame.ImportAction importAction = new VendeeLoadFrame.ImportAction();
    private VendeeLoadFrame.DittoAction dittoAction = new VendeeLoadFrame.DittoAction();

    /**
     * If building the layout fails, the stack trace is printed and the frame is still packed, so a
     * half-built frame can appear.
     */
    public VendeeLoadFrame() {
        try {
            this.buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Defines listSet's columns, their lookup wiring and pick lists, then lays out the toolbar,
     * the table and the footer. Code elsewhere reads each column by the part of its model after
     * the dot, such as VENDEE_CODE. Hidden id columns sit beside the visible number and name
     * columns that the lookup listeners keep in step.
     */
    private void buildLayout() throws Exception {
        this.listSet = new StorageDataSet();
        this.sdPolicySet = new StorageDataSet();
        this.psRoleSet = new StorageDataSet();
        this.pcrLvlSet = new StorageDataSet();
        this.delivMthdSet = new StorageDataSet();
        this.ptnrStatusSet = new StorageDataSet();
        this.vdeStatusSet = new StorageDataSet();
        this.unitStatusSet = new StorageDataSet();
        this.booleanSet = new StorageDataSet();
        this.licTypeSet = new StorageDataSet();
        // Declared final though nothing later reassigns it. Owner and vendee ids are hidden;
        // VENDEE_ID is filled by the vendee-code lookup and then scopes the company default
        // warehouse lookups.
        final Column ownerIdColumn = new Column();
        ownerIdColumn.setVisible(0);
        ownerIdColumn.setModel("VENDEE.OWNER_ID");
        Column vendeeIdColumn = new Column();
        vendeeIdColumn.setVisible(0);
        vendeeIdColumn.setModel("VENDEE.VENDEE_ID");
        Column vendeeCodeColumn = new Column();
        // Custom-editable: the button opens SysOwnerUnitSelectDialog, and any new value runs
        // MasterDataSetVdeCodeColumnChangeListener. On a new row, that listener fills most of the
        // row from a partner, company or unit record.
        vendeeCodeColumn.setCustomEditable(true);
        vendeeCodeColumn.setHeaderForeground(SystemColor.activeCaption);
        vendeeCodeColumn.setModel("VENDEE.VENDEE_CODE");
        vendeeCodeColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetVdeCodeColumnCustomEditListener());
        vendeeCodeColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetVdeCodeColumnChangeListener());
        Column vendeeNumColumn = new Column();
        vendeeNumColumn.setHeaderForeground(SystemColor.activeCaption);
        vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
        Column vendeeNameColumn = new Column();
        vendeeNameColumn.setHeaderForeground(SystemColor.activeCaption);
        vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
        Column psaCtlrColumn = new Column();
        psaCtlrColumn.setModel("VENDEE.PSA_CTLR");
        psaCtlrColumn.setVisible(0);
        Column psaCtlrDescColumn = new Column();
        psaCtlrDescColumn.setHeaderForeground(SystemColor.activeCaption);
        psaCtlrDescColumn.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
        // Description column backed by psRoleSet. Picking a DESCRIPTION writes the matching CODE
        // into the hidden PSA_CTLR column, which validateRow requires to be non-empty. The other
        // code/description pairs below follow the same pattern with their own sets.
        psaCtlrDescColumn.setPickList(new PickListDescriptor(this.psRoleSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PSA_CTLR"}, "DESCRIPTION", true));
        Column admWgtColumn = new Column();
        admWgtColumn.setModel("VENDEE.ADM_WGT");
        Column cpdSlWarehIdColumn = new Column();
        cpdSlWarehIdColumn.setModel("VENDEE.CPD_SL_WAREH_ID");
        cpdSlWarehIdColumn.setVisible(0);
        // Each warehouse-like field comes as three columns: a hidden id, a custom-editable number
        // wired to a change listener and a dialog listener, and a name. The listener keeps the id
        // and name matched to the number, or clears both when the number is emptied.
        Column cpdSlWarehNumColumn = new Column();
        cpdSlWarehNumColumn.setCustomEditable(true);
        cpdSlWarehNumColumn.setModel("CPD_SL_WAREH.CPD_SL_WAREH_NUM");
        cpdSlWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetCpdSlWarehNumColumnChangeListener());
        cpdSlWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetCpdSlWarehNumColumnCustomEditListener());
        Column cpdSlWarehNameColumn = new Column();
        cpdSlWarehNameColumn.setModel("CPD_SL_WAREH.CPD_SL_WAREH_NAME");
        Column cpdRsWarehIdColumn = new Column();
        cpdRsWarehIdColumn.setModel("VENDEE.CPD_RS_WAREH_ID");
        cpdRsWarehIdColumn.setVisible(0);
        Column cpdRsWarehNumColumn = new Column();
        cpdRsWarehNumColumn.setCustomEditable(true);
        cpdRsWarehNumColumn.setModel("CPD_RS_WAREH.CPD_RS_WAREH_NUM");
        cpdRsWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetCpdRsWarehNumColumnChangeListener());
        cpdRsWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetCpdRsWarehNumColumnCustomEditListener());
        Column cpdRsWarehNameColumn = new Column();
        cpdRsWarehNameColumn.setModel("CPD_RS_WAREH.CPD_RS_WAREH_NAME");
        Column cmsWarehIdColumn = new Column();
        cmsWarehIdColumn.setModel("VENDEE.CMS_WAREH_ID");
        cmsWarehIdColumn.setVisible(0);
        Column cmsWarehNumColumn = new Column();
        cmsWarehNumColumn.setCustomEditable(true);
        cmsWarehNumColumn.setModel("CMS_WAREH.CMS_WAREH_NUM");
        cmsWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetCmsWarehNumColumnChangeListener());
        cmsWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetCmsWarehNumColumnCustomEditListener());
        Column cmsWarehNameColumn = new Column();
        cmsWarehNameColumn.setModel("CMS_WAREH.CMS_WAREH_NAME");
        Column vdeStatusColumn = new Column();
        vdeStatusColumn.setModel("VENDEE.VDE_STATUS");
        vdeStatusColumn.setVisible(0);
        Column vdeStatusDescColumn = new Column();
        vdeStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
        vdeStatusDescColumn.setModel("SYS_CODE_DESC.VDE_STATUS_DESC");
        // VDE_STATUS is required by validateRow and starts as code A on every inserted row, so
        // this pick list mainly changes an existing value.
        vdeStatusDescColumn.setPickList(new PickListDescriptor(this.vdeStatusSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"VDE_STATUS"}, "DESCRIPTION", true));
        Column pcrLvlColumn = new Column();
        pcrLvlColumn.setVisible(0);
        pcrLvlColumn.setModel("PARTNER.PCR_LVL");
        Column pcrLvlDescColumn = new Column();
        pcrLvlDescColumn.setModel("SYS_CODE_DESC.PCR_LVL_DESC");
        pcrLvlDescColumn.setPickList(new PickListDescriptor(this.pcrLvlSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PCR_LVL"}, "DESCRIPTION", true));
        Column dfltFwdrIdColumn = new Column();
        dfltFwdrIdColumn.setModel("PARTNER.DFLT_FWDR_ID");
        dfltFwdrIdColumn.setVisible(0);
        // The default forwarder number looks up units of type FW under the session's OWNER_ID, not
        // warehouses.
        Column dfltFwdrNumColumn = new Column();
        dfltFwdrNumColumn.setCustomEditable(true);
        dfltFwdrNumColumn.setCustomEditable(true);
        dfltFwdrNumColumn.setModel("DFLT_FWDR.DFLT_FWDR_NUM");
        dfltFwdrNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltFwdrNumColumnCustomEditListener());
        dfltFwdrNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltFwdrNumColumnChangeListener());
        Column dfltFwdrNameColumn = new Column();
        dfltFwdrNameColumn.setModel("DFLT_FWDR.DFLT_FWDR_NAME");
        Column delivMthdColumn = new Column();
        delivMthdColumn.setVisible(0);
        delivMthdColumn.setModel("PARTNER.DFLT_DELIV_MTHD");
        Column delivMthdDescColumn = new Column();
        delivMthdDescColumn.setModel("SYS_CODE_DESC.DFLT_DELIV_MTHD_DESC");
        delivMthdDescColumn.setPickList(new PickListDescriptor(this.delivMthdSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DFLT_DELIV_MTHD"}, "DESCRIPTION", true));
        Column ptnrStatusColumn = new Column();
        ptnrStatusColumn.setVisible(0);
        ptnrStatusColumn.setModel("PARTNER.PTNR_STATUS");
        Column ptnrStatusDescColumn = new Column();
        ptnrStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // The pick list is set before the model here, the reverse of most columns; the resulting
        // column is the same either way.
        ptnrStatusDescColumn.setPickList(new PickListDescriptor(this.ptnrStatusSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PTNR_STATUS"}, "DESCRIPTION", true));
        ptnrStatusDescColumn.setModel("SYS_CODE_DESC.PTNR_STATUS_DESC");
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
        Column fiscalUnitIdColumn = new Column();
        fiscalUnitIdColumn.setVisible(0);
        fiscalUnitIdColumn.setModel("COMPANY.FSCL_UNIT_ID");
        // The six company default warehouse number columns from here on look up units scoped by
        // the row's own VENDEE_ID, not the session owner id. The vendee code should therefore be
        // resolved before these are filled.
        Column dfltPuWarehIdColumn = new Column();
        dfltPuWarehIdColumn.setModel("COMPANY.DFLT_PU_WAREH_ID");
        dfltPuWarehIdColumn.setVisible(0);
        Column dfltPuWarehNumColumn = new Column();
        dfltPuWarehNumColumn.setCustomEditable(true);
        dfltPuWarehNumColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM");
        dfltPuWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltPuWarehNumColumnChangeListener());
        dfltPuWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltPuWarehNumColumnCustomEditListener());
        Column dfltPuWarehNameColumn = new Column();
        dfltPuWarehNameColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME");
        Column dfltRpWarehIdColumn = new Column();
        dfltRpWarehIdColumn.setModel("COMPANY.DFLT_RP_WAREH_ID");
        dfltRpWarehIdColumn.setVisible(0);
        Column dfltRpWarehNumColumn = new Column();
        dfltRpWarehNumColumn.setCustomEditable(true);
        dfltRpWarehNumColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM");
        dfltRpWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltRpWarehNumColumnChangeListener());
        dfltRpWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltRpWarehNumColumnCustomEditListener());
        Column dfltRpWarehNameColumn = new Column();
        dfltRpWarehNameColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME");
        Column dfltSlWarehIdColumn = new Column();
        dfltSlWarehIdColumn.setModel("COMPANY.DFLT_SL_WAREH_ID");
        dfltSlWarehIdColumn.setVisible(0);
        Column dfltSlWarehNumColumn = new Column();
        dfltSlWarehNumColumn.setCustomEditable(true);
        dfltSlWarehNumColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM");
        dfltSlWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltSlWarehNumColumnChangeListener());
        dfltSlWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltSlWarehNumColumnCustomEditListener());
        Column dfltSlWarehNameColumn = new Column();
        dfltSlWarehNameColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME");
        Column dfltRsWarehIdColumn = new Column();
        dfltRsWarehIdColumn.setModel("COMPANY.DFLT_RS_WAREH_ID");
        dfltRsWarehIdColumn.setVisible(0);
        Column dfltRsWarehNumColumn = new Column();
        dfltRsWarehNumColumn.setCustomEditable(true);
        dfltRsWarehNumColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM");
        dfltRsWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltRsWarehNumColumnChangeListener());
        dfltRsWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltRsWarehNumColumnCustomEditListener());
        Column dfltRsWarehNameColumn = new Column();
        dfltRsWarehNameColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME");
        Column dfltInfWarehIdColumn = new Column();
        dfltInfWarehIdColumn.setModel("COMPANY.DFLT_INF_WAREH_ID");
        dfltInfWarehIdColumn.setVisible(0);
        Column dfltInfWarehNumColumn = new Column();
        dfltInfWarehNumColumn.setCustomEditable(true);
        dfltInfWarehNumColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM");
        dfltInfWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltInfWarehNumColumnChangeListener());
        dfltInfWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltInfWarehNumColumnCustomEditListener());
        Column dfltInfWarehNameColumn = new Column();
        dfltInfWarehNameColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME");
        Column dfltTranWarehIdColumn = new Column();
        dfltTranWarehIdColumn.setVisible(0);
        dfltTranWarehIdColumn.setModel("COMPANY.DFLT_TRAN_WAREH_ID");
        Column dfltTranWarehNumColumn = new Column();
        dfltTranWarehNumColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetDfltTranWarehNumColumnCustomEditListener());
        dfltTranWarehNumColumn.setCustomEditable(true);
        dfltTranWarehNumColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetDfltTranWarehNumColumnChangeListener());
        dfltTranWarehNumColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM");
        Column dfltTranWarehNameColumn = new Column();
        dfltTranWarehNameColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME");
        Column sdPlcyIdColumn = new Column();
        sdPlcyIdColumn.setModel("COMPANY.SD_PLCY_ID");
        sdPlcyIdColumn.setVisible(0);
        Column sdPlcyNameColumn = new Column();
        // Unlike the code lists, the sd policy pick list is keyed by SD_PLCY_ID itself: picking a
        // name copies the policy's id into the hidden SD_PLCY_ID column.
        sdPlcyNameColumn.setPickList(new PickListDescriptor(this.sdPolicySet, new String[]{"SD_PLCY_ID"}, new String[]{"SD_PLCY_NAME"}, new String[]{"SD_PLCY_ID"}, "SD_PLCY_NAME", true));
        sdPlcyNameColumn.setModel("SD_PLCY.SD_PLCY_NAME");
        Column licTypeColumn = new Column();
        licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");
        licTypeColumn.setVisible(0);
        Column licTypeDescColumn = new Column();
        licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
        // This is the only column given calc type 3. fillNewRowFromPasted copies only columns
        // whose calc type is 0, so Ditto skips this one.
        licTypeDescColumn.setCalcType(3);
        licTypeDescColumn.setPickList(new PickListDescriptor(this.licTypeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"LIC_TYPE"}, "DESCRIPTION", true));
        Column licNumColumn = new Column();
        licNumColumn.setModel("SYS_UNIT.LIC_NUM");
        Column telNumColumn = new Column();
        telNumColumn.setModel("SYS_UNIT.TEL_NUM");
        Column faxNumColumn = new Column();
        faxNumColumn.setModel("SYS_UNIT.FAX_NUM");
        Column emailAddrColumn = new Column();
        emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");
        Column websiteColumn = new Column();
        websiteColumn.setModel("SYS_UNIT.WEBSITE");
        Column postcodeColumn = new Column();
        postcodeColumn.setModel("SYS_UNIT.POSTCODE");
        Column provinceColumn = new Column();
        provinceColumn.setModel("SYS_PRSNL.PROVINCE");
        Column cityColumn = new Column();
        cityColumn.setModel("SYS_PRSNL.CITY");
        Column districtColumn = new Column();
        districtColumn.setModel("SYS_PRSNL.DISTRICT");
        Column addressColumn = new Column();
        addressColumn.setModel("SYS_UNIT.ADDRESS");
        // The address button edits POSTCODE, PROVINCE, CITY, DISTRICT and ADDRESS together through
        // AddressEditor, even though it sits on the ADDRESS column alone.
        addressColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetAddressColumnCustomEditListener());
        addressColumn.setCustomEditable(true);
        Column lmIdColumn = new Column();
        lmIdColumn.setModel("SYS_UNIT.LM_ID");
        lmIdColumn.setVisible(0);
        // The LM code column resolves personnel, not units: its listener stores PRSNL_ID into
        // LM_ID and FULL_NAME into LM_NAME.
        Column lmCodeColumn = new Column();
        lmCodeColumn.setCustomEditable(true);
        lmCodeColumn.setModel("LM.LM_CODE");
        lmCodeColumn.addColumnChangeListener(new VendeeLoadFrame.MasterDataSetLmCodeColumnChangeListener());
        lmCodeColumn.addColumnCustomEditListener(new VendeeLoadFrame.MasterDataSetLmCodeColumnCustomEditListener());
        Column lmNameColumn = new Column();
        lmNameColumn.setModel("LM.LM_NAME");
        Column ctrlUnitIdColumn = new Column();
        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");
        Column ctrlUnitCodeColumn = new Column();
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
        Column ctrlUnitNameColumn = new Column();
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
        Column recruitableColumn = new Column();
        recruitableColumn.setVisible(0);
        recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");
        Column recruitableDescColumn = new Column();
        recruitableDescColumn.setHeaderForeground(SystemColor.activeCaption);
        recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
        // RECRUITABLE and SHARED both pick from booleanSet. New rows start both at code T.
        recruitableDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RECRUITABLE"}, "DESCRIPTION", true));
        Column sharedColumn = new Column();
        sharedColumn.setVisible(0);
        sharedColumn.setModel("SYS_UNIT.SHARED");
        Column sharedDescColumn = new Column();
        sharedDescColumn.setHeaderForeground(SystemColor.activeCaption);
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
        sharedDescColumn.setPickList(new PickListDescriptor(this.booleanSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SHARED"}, "DESCRIPTION", true));
        Column inputCodeColumn = new Column();
        inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");
        Column seqNumColumn = new Column();
        seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");
        Column unitStatusColumn = new Column();
        unitStatusColumn.setVisible(0);
        unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");
        Column unitStatusDescColumn = new Column();
        unitStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
        unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
        unitStatusDescColumn.setPickList(new PickListDescriptor(this.unitStatusSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UNIT_STATUS"}, "DESCRIPTION", true));
        Column manCondColumn = new Column();
        manCondColumn.setModel("PARTNER.MAN_COND");
        Column remarksColumn = new Column();
        remarksColumn.setModel("SYS_UNIT.REMARKS");
        // This array order is the column order listSet shows in the grid. It is also the order
        // fillNewRowFromPasted walks by index.
        this.listSet.setColumns(new Column[]{ownerIdColumn, vendeeIdColumn, vendeeCodeColumn, vendeeNumColumn, vendeeNameColumn, psaCtlrColumn, psaCtlrDescColumn, admWgtColumn, cpdSlWarehIdColumn, cpdSlWarehNumColumn, cpdSlWarehNameColumn, cpdRsWarehIdColumn, cpdRsWarehNumColumn, cpdRsWarehNameColumn, cmsWarehIdColumn, cmsWarehNumColumn, cmsWarehNameColumn, vdeStatusColumn, vdeStatusDescColumn, pcrLvlColumn, pcrLvlDescColumn, dfltFwdrIdColumn, dfltFwdrNumColumn, dfltFwdrNameColumn, delivMthdColumn, delivMthdDescColumn, ptnrStatusColumn, ptnrStatusDescColumn, natTaxNumColumn, locTaxNumColumn, regFundColumn, bankColumn, bankAcNumColumn, sdPlcyIdColumn, sdPlcyNameColumn, fiscalUnitIdColumn, dfltPuWarehIdColumn, dfltPuWarehNumColumn, dfltPuWarehNameColumn, dfltRpWarehIdColumn, dfltRpWarehNumColumn, dfltRpWarehNameColumn, dfltSlWarehIdColumn, dfltSlWarehNumColumn, dfltSlWarehNameColumn, dfltRsWarehIdColumn, dfltRsWarehNumColumn, dfltRsWarehNameColumn, dfltInfWarehIdColumn, dfltInfWarehNumColumn, dfltInfWarehNameColumn, dfltTranWarehIdColumn, dfltTranWarehNumColumn, dfltTranWarehNameColumn, licTypeColumn, licTypeDescColumn, licNumColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn, recruitableColumn, recruitableDescColumn, sharedColumn, sharedDescColumn, unitStatusColumn, inputCodeColumn, seqNumColumn, unitStatusDescColumn, telNumColumn, faxNumColumn, emailAddrColumn, websiteColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn, manCondColumn, remarksColumn});
        // The change listener refreshes the buttons after row changes. The edit listener applies
        // defaults on insert and runs validateRow before each add or update.
        this.listSet.addDataChangeListener(new VendeeLoadFrame.MasterDataSetChangeListener());
        this.listSet.addEditListener(new VendeeLoadFrame.MasterDataSetEditListener());
        // The title and toolbar name come from the caption table: the LOADER_OF pattern formatted
        // with the VENDEE caption.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("LOADER_OF"), DataModel.getDefault().getCaption("VENDEE")));
        this.getContentPane().setLayout(new BorderLayout());
        // 0 is the Swing do-nothing close operation, so the frame neither hides nor disposes
        // itself. internalFrameClosing in ThisInternalFrameListener does the dispose.
        this.setDefaultCloseOperation(0);
        this.addInternalFrameListener(new VendeeLoadFrame.ThisInternalFrameListener());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        this.toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("VENDEE")));
        this.getContentPane().add(this.toolBar, "North");
        this.closeButton = new JButton();
        this.closeButton.setAction(this.closeAction);
        // The text is cleared after binding the action, so the buttons show only the action's
        // icon, with its ShortDescription as the tooltip.
        this.closeButton.setText("");
        this.toolBar.add(this.closeButton);
        this.toolBar.addSeparator();
        this.newButton = new JButton();
        this.newButton.setAction(this.newAction);
        this.newButton.setText("");
        this.toolBar.add(this.newButton);
        this.dittoButton = new JButton();
        this.dittoButton.setAction(this.dittoAction);
        this.dittoButton.setText("");
        this.toolBar.add(this.dittoButton);
        this.importButton = new JButton();
        this.importButton.setAction(this.importAction);
        this.importButton.setText("");
        this.toolBar.add(this.importButton);
        this.toolBar.addSeparator();
        this.removeButton = new JButton();
        this.removeButton.setAction(this.removeAction);
        this.removeButton.setText("");
        this.toolBar.add(this.removeButton);
        this.clearButton = new JButton();
        this.clearButton.setAction(this.clearAction);
        this.clearButton.setText("");
        this.toolBar.add(this.clearButton);
        this.toolBar.addSeparator();
        this.generateButton = new JButton();
        this.generateButton.setAction(this.generateAction);
        this.generateButton.setText("");
        this.toolBar.add(this.generateButton);
        this.toolBar.addSeparator();
        this.listPanel = new JPanel();
        this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
        this.listPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.listPanel, "Center");
        this.listTable = new JdbTable();
        this.listTable.setName("listTable");
        this.listTable.setDataSet(this.listSet);
        // listSet is opened right after the table is bound, so NewAction's isOpen check passes
        // from the start. The pick-list sets are loaded later.
        this.listSet.open();
        this.tableScrollPane = new TableScrollPane();
        // The preferred size scales with the table's row height: 35 rows wide by 20 rows tall. For
        // example, a row height of 16 gives 560 by 320 pixels.
        this.tableScrollPane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 20));
        this.tableScrollPane.setViewportView(this.listTable);
        this.listPanel.add(this.tableScrollPane, "Center");
        this.footerPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        // 2 is FlowLayout.RIGHT, which puts the line count label at the right edge of the footer.
        flowLayout.setAlignment(2);
        this.footerPanel.setLayout(flowLayout);
        this.listPanel.add(this.footerPanel, "South");
        this.lineCountTitleLabel = new JLabel();
        this.lineCountTitleLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        this.footerPanel.add(this.lineCountTitleLabel);
        this.lineCountLabel = new JLabel();
        // Shows the row count. updateControlStates rewrites it after each data change.
        this.lineCountLabel.setText("0");
        this.footerPanel.add(this.lineCountLabel);
        // Left empty here. On first open it is handed to wireWorker.attachDesktop along with the
        // toolbar, list panel and footer.
        this.southPanel = new JPanel();
        this.southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.southPanel, "South");
    }

    /**
     * Runs on the worker thread during first open and returns a nine-element RecordSet array. Its
     * index order must match loadRecordSets: delivery method, PCR level, partner status, boolean,
     * unit status, licence type, vendee status, PS role, then sd policies. Template lookups that
     * fail leave templateRecord null without an error. A failed sd policy list throws.
     */
    private Object fetchSetupData() throws Exception {
        VariantHolder holder = new VariantHolder();
        holder.value = new TransientRecordSet[2];
        ((TransientRecordSet[])holder.value)[1] = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        RecordSet[] rs = new RecordSet[9];
        rs[0] = SysCodeHelper.getRecordSet("DELIV_MTHD");
        rs[1] = SysCodeHelper.getRecordSet("PCR_LVL");
        rs[2] = SysCodeHelper.getRecordSet("PTNR_STATUS");
        rs[3] = SysCodeHelper.getRecordSet("BOOLEAN");
        rs[4] = SysCodeHelper.getRecordSet("UNIT_STATUS");
        rs[5] = SysCodeHelper.getRecordSet("LIC_TYPE");
        rs[6] = SysCodeHelper.getRecordSet("VDE_STATUS");
        rs[7] = SysCodeHelper.getRecordSet("PS_ROLE");
        // The same holder is reused for every remote call. It gets a fresh TransientRecordSet
        // before each call, so one result never lands in the previous set.
        holder.value = new TransientRecordSet();
        SdPolicy sdPolicy = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SdPolicy.class);
        // A false return from the sd policy list aborts setup with the server's message. The
        // worker then runs the corrector, which closes the frame.
        if (!sdPolicy.list(null, holder, message)) {
            throw new RemoteException((String)message.value);
        } else {
            rs[8] = (RecordSet)holder.value;
            String frameCode = SysParameterHelper.getValue("TEMPLET_VENDEE_CODE");
            // An empty TEMPLET_VENDEE_CODE parameter skips the template fetch, so new rows get
            // only the fixed defaults from the edit listener.
            if (frameCode.length() > 0) {
                // The template vendee is read under the session's OWNER_ID, unless
                // TEMPLET_DOMAIN_ID names a domain that can be fetched. In that case that domain's
                // UNIT_ID is used; a domain lookup that fails keeps OWNER_ID.
                BigDecimal frameDomainId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                String frameDomainCode = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
                if (frameDomainCode.length() > 0) {
                    SysDomain sysDomain = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysDomain.class);
                    holder.value = new TransientRecordSet();
                    if (sysDomain.get(frameDomainCode, holder, message)) {
                        frameDomainId = ((RecordSet)holder.value).getRecord(0).getField("UNIT_ID").getNumber();
                    }
                }

                holder.value = new TransientRecordSet();
                // The template code is first resolved to a unit id. The vendee is then fetched
                // with the key pair of unit id and domain id, and its first record becomes the
                // template.
                if ((new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnit.class).get(frameCode, holder, message)) {
                    BigDecimal frameId = ((RecordSet)holder.value).getRecord(0).getField("UNIT_ID").getNumber();
                    Vendee vendee = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Vendee.class);
                    holder.value = new TransientRecordSet();
                    if (vendee.get(new Object[]{frameId, frameDomainId}, holder, message)) {
                        this.templateRecord = ((RecordSet)holder.value).getRecord(0);
                    }
                }
            }

            // This array becomes the data argument of the setup hook, which passes it to
            // loadRecordSets.
            return rs;
        }
    }

    /**
     * Called from the setup hook after the worker finishes. It copies each fetched RecordSet into
     * its pick-list data set by index, using the order set by fetchSetupData. An exception here
     * makes the hook show the error and close the frame.
     */
    private void loadRecordSets(Object result) throws Exception {
        RecordSet[] recordSets = (RecordSet[])result;
        DataSetHelper.loadFromRecordSet(this.delivMthdSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(this.pcrLvlSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(this.ptnrStatusSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(this.booleanSet, recordSets[3]);
        DataSetHelper.loadFromRecordSet(this.unitStatusSet, recordSets[4]);
        DataSetHelper.loadFromRecordSet(this.licTypeSet, recordSets[5]);
        DataSetHelper.loadFromRecordSet(this.vdeStatusSet, recordSets[6]);
        DataSetHelper.loadFromRecordSet(this.psRoleSet, recordSets[7]);
        DataSetHelper.loadFromRecordSet(this.sdPolicySet, recordSets[8]);
    }

    /**
     * Checks the VENDEE_LOAD permission with the unknown-id placeholder and stores the result. It
     * runs after fetchSetupData inside the same worker, so a fetch failure skips it.
     */
    private void checkAuthorization() throws Exception {
        VariantHolder denialReasonH = new VariantHolder();
        this.authorized = SysUserPaHelper.validate(null, "VENDEE_LOAD", Global.UNKNOWN_ID, denialReasonH);
    }

    /**
     * Recomputes which actions are usable from listSet's state. New is always enabled. Remove,
     * Clear and Ditto need at least one row or a new row still being edited. Generate needs
     * getRowCount above zero. The label shows getRowCount.
     */
    private void updateControlStates() {
        this.newAction.setEnabled(true);
        this.removeAction.setEnabled(this.listSet.getRowCount() > 0 || this.listSet.isEditingNewRow());
        this.clearAction.setEnabled(this.removeAction.isEnabled());
        this.dittoAction.setEnabled(this.removeAction.isEnabled());
        this.generateAction.setEnabled(this.listSet.getRowCount() > 0);
        this.lineCountLabel.setText(Integer.toString(this.listSet.getRowCount()));
    }

    /**
     * Called by the edit listener before a row is added or updated. The checks run in a fixed
     * order and the first empty one throws ColumnRequiredException naming that column. For
     * example, with VENDEE_NUM set to V1 and VENDEE_CODE empty, the row fails on VENDEE_CODE and
     * VENDEE_NAME is not checked yet.
     */
    private void validateRow(DataSet theSet, ReadWriteRow theRow, ReadRow ds) throws Exception {
        if (theRow.getString("VENDEE_NUM").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("VENDEE_NUM"));
        } else if (theRow.getString("VENDEE_CODE").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("VENDEE_CODE"));
        } else if (theRow.getString("VENDEE_NAME").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("VENDEE_NAME"));
        } else if (theRow.getString("PSA_CTLR").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("PSA_CTLR"));
        } else if (theRow.getString("VDE_STATUS").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("VDE_STATUS"));
        } else if (theRow.getString("PTNR_STATUS").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("PTNR_STATUS"));
        } else if (theRow.getString("RECRUITABLE").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("RECRUITABLE"));
        } else if (theRow.getString("SHARED").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("SHARED"));
        } else if (theRow.getString("UNIT_STATUS").length() == 0) {
            throw new ColumnRequiredException(theRow.getColumn("UNIT_STATUS"));
        }
    }

    /**
     * Copies the Ditto snapshot into the row NewAction has just inserted, column by column by
     * name. Only columns with calc type 0 are copied. It runs after the inserted handler, so
     * copied values replace the defaults and template values. Clearing pastedRecord makes the copy
     * happen once; a later New press gives a normal new row.
     */
    private void fillNewRowFromPasted() {
        if (this.pastedRecord != null) {
            for(int i = 0; i < this.listSet.getColumnCount(); ++i) {
                if (this.listSet.getColumn(i).getCalcType() == 0) {
                    Variant value = new Variant();
                    // The field is looked up by the column's name in a record built from listSet's
                    // own metadata, so every column name has a matching field.
                    DataSetHelper.loadValueFromField(0, value, this.pastedRecord.getField(this.listSet.getColumn(i).getColumnName()));
                    this.listSet.setVariant(i, value);
                }
            }

            this.pastedRecord = null;
        }
    }

    /**
     * Each toolbar action loads its icon only outside design time and uses the same caption for
     * its name and tooltip.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent event) {
            // Fires internal frame event 25550, the same event the setup corrector, resumer and
            // hook use to close the frame.
            VendeeLoadFrame.this.fireInternalFrameEvent(25550);
        }
    }

    private class ClearAction extends AbstractAction {
        ClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR"));
        }

        /**
         * Removes every row. The data change listener then refreshes the buttons, which disables
         * Remove, Clear, Ditto and Generate.
         */
        public void actionPerformed(ActionEvent event) {
            VendeeLoadFrame.this.listSet.deleteAllRows();
        }
    }

    private class DittoAction extends AbstractAction {
        DittoAction() {
            super(DataModel.getDefault().getCaption("DITTO"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/copy.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DITTO"));
        }

        /**
         * With nothing selected this does nothing. Otherwise it snapshots the first selected row
         * into a Record whose format comes from listSet's metadata, then presses New. NewAction
         * inserts a row and fillNewRowFromPasted copies the snapshot into it.
         */
        public void actionPerformed(ActionEvent event) {
            if (VendeeLoadFrame.this.listTable.getSelectedRowCount() > 0) {
                DataRow pasted = new DataRow(VendeeLoadFrame.this.listSet);
                // Uses the table's selected row index directly as the data set row index.
                VendeeLoadFrame.this.listSet.getDataRow(VendeeLoadFrame.this.listTable.getSelectedRow(), pasted);
                RecordFormat format = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(VendeeLoadFrame.this.listSet, format);
                VendeeLoadFrame.this.pastedRecord = new Record(format);
                DataSetHelper.saveRowToRecord(pasted, VendeeLoadFrame.this.pastedRecord);
                // Goes through the button rather than calling NewAction directly, so the copy
                // happens exactly as a New click would.
                VendeeLoadFrame.this.newButton.doClick();
            }

        }
    }

    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("GENERATE"));
        }

        /**
         * Sends every row to the server in one call on the worker thread. The hook clears the grid
         * and reports success. This replaces whatever worker and hook the setup left on the shared
         * worker.
         */
        public void actionPerformed(ActionEvent event) {
            VendeeLoadFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Posting the row being edited first runs validateRow on it and makes it count
                    // in getRowCount. A required-field error here ends the work with that
                    // exception.
                    if (VendeeLoadFrame.this.listSet.isEditing()) {
                        VendeeLoadFrame.this.listSet.post();
                    }

                    // An empty grid makes no remote call. The hook still runs and shows the done
                    // message.
                    if (VendeeLoadFrame.this.listSet.getRowCount() <= 0) {
                        return null;
                    } else {
                        VariantHolder errorMsgH = new VariantHolder();
                        RecordSet rows = new RecordSet();
                        // Serialises all of listSet into one RecordSet, which generate receives in
                        // a single call. A false return becomes an exception carrying the server's
                        // message, and the grid is left as it was.
                        DataSetHelper.saveToRecordSet(VendeeLoadFrame.this.listSet, rows, true, null);
                        VendeeLoad vendeeLoad = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(VendeeLoad.class);
                        if (!vendeeLoad.generate(null, rows, errorMsgH)) {
                            throw new Exception((String)errorMsgH.value);
                        } else {
                            return null;
                        }
                    }
                }
            });
            VendeeLoadFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    // Runs after a successful generate. It empties the grid, rebinds the table to
                    // the emptied set, and shows the done message with the frame title.
                    VendeeLoadFrame.this.listSet.deleteAllRows();
                    VendeeLoadFrame.this.listTable.setDataSet(VendeeLoadFrame.this.listSet);
                    JOptionPane.showMessageDialog(VendeeLoadFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), VendeeLoadFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            });
            VendeeLoadFrame.this.wireWorker.start();
        }
    }

    private class ImportAction extends AbstractAction {
        ImportAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent event) {
            // Import is handled entirely by the table's own loadFromFile; nothing in this frame
            // reads the file.
            VendeeLoadFrame.this.listTable.loadFromFile();
        }
    }

    private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetAddressColumnCustomEditListener() {
        }

        /**
         * Opens the shared address editor on the current values of the five address columns, given
         * as one semicolon-separated list. When the editor returns a map, all five columns are
         * written and the new ADDRESS text is returned as the cell's value. Returns null when the
         * editor gives no result.
         */
        public Variant customEdit(DataSet set, Column column) {
            String columnName = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
            HashMap result = AddressEditor.defaultEditor.edit(VendeeLoadFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(set, columnName));
            if (result != null) {
                AddressEditor.setAddress(set, columnName, result);
                Variant value = new Variant();
                value.setString(set.getString(column.getColumnName()));
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetChangeListener extends DataChangeAdapter {
        private MasterDataSetChangeListener() {
        }

        /**
         * Refreshes the buttons and row count for every data change except events with id 3.
         */
        public void dataChanged(DataChangeEvent event) {
            if (event.getID() != 3) {
                VendeeLoadFrame.this.updateControlStates();
            }

        }

        @Override
        public void postRow(DataChangeEvent event) throws Exception {
            DataSet currentSet = VendeeLoadFrame.this.listTable.getDataSet();
            if (currentSet == null) {
                currentSet = VendeeLoadFrame.this.listSet;
            }

            DataSet set = currentSet;
            if (set.isOpen()) {
                super.postRow(event);
            }
        }
    }

    private class MasterDataSetCmsWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetCmsWarehNumColumnChangeListener() {
        }

        /**
         * Resolves a typed commission warehouse number to a unit of type CW under the session's
         * OWNER_ID. An empty value becomes null and clears the id and name. The server is called
         * only when no record is cached or the cached UNIT_NUM differs from the value. On success,
         * the value is replaced by the record's UNIT_NUM and the id and name are written. Any
         * failure becomes DataAwareException 1004, which rejects the edit.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("CMS_WAREH_ID");
                set.setAssignedNull("CMS_WAREH_NAME");
            } else {
                // Example: choosing unit W01 in the dialog caches its record and returns W01, so
                // this check matches and no server call is made. Typing W02 while the cache still
                // holds W01 forces a fresh lookup.
                if (VendeeLoadFrame.this.cmsWarehRecord == null || !VendeeLoadFrame.this.cmsWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "CW", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.cmsWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        // The canonical number from the record replaces what was typed, so the
                        // cell always shows the number exactly as stored on the server.
                        value.setString(VendeeLoadFrame.this.cmsWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("CMS_WAREH_ID", VendeeLoadFrame.this.cmsWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("CMS_WAREH_NAME", VendeeLoadFrame.this.cmsWarehRecord.getField("UNIT_NAME").getString());
                // Clearing the cache here means the next edit of this column looks the unit up
                // again, unless the dialog has just set a new record.
                VendeeLoadFrame.this.cmsWarehRecord = null;
            }

        }
    }

    private class MasterDataSetCmsWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetCmsWarehNumColumnCustomEditListener() {
        }

        /**
         * Lets the user pick a CW unit under the session owner. The first chosen record is cached
         * for the validate method, and its UNIT_NUM is returned as a string Variant. Returns null
         * when nothing is chosen.
         */
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, ownerId, "CW", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.cmsWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.cmsWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetCpdRsWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetCpdRsWarehNumColumnChangeListener() {
        }

        /**
         * Same flow as the commission warehouse listener, for the CPD RS warehouse: it looks up
         * type WH under the session's OWNER_ID and writes CPD_RS_WAREH_ID and CPD_RS_WAREH_NAME
         * from the record's UNIT_ID and UNIT_NAME.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("CPD_RS_WAREH_ID");
                set.setAssignedNull("CPD_RS_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.cpdRsWarehRecord == null || !VendeeLoadFrame.this.cpdRsWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.cpdRsWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.cpdRsWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("CPD_RS_WAREH_ID", VendeeLoadFrame.this.cpdRsWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("CPD_RS_WAREH_NAME", VendeeLoadFrame.this.cpdRsWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.cpdRsWarehRecord = null;
            }

        }
    }

    private class MasterDataSetCpdRsWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetCpdRsWarehNumColumnCustomEditListener() {
        }

        /**
         * Dialog for the CPD RS warehouse, limited to WH units of the session owner. It caches the
         * choice in cpdRsWarehRecord so validate can skip the server call.
         */
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, ownerId, "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.cpdRsWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.cpdRsWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetCpdSlWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetCpdSlWarehNumColumnChangeListener() {
        }

        /**
         * Same flow for the CPD SL warehouse: a WH unit under the session's OWNER_ID, with the
         * result written into CPD_SL_WAREH_ID and CPD_SL_WAREH_NAME. Cache mismatch, missing unit
         * and server failure all raise DataAwareException 1004 on this column.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("CPD_SL_WAREH_ID");
                set.setAssignedNull("CPD_SL_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.cpdSlWarehRecord == null || !VendeeLoadFrame.this.cpdSlWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.cpdSlWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.cpdSlWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("CPD_SL_WAREH_ID", VendeeLoadFrame.this.cpdSlWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("CPD_SL_WAREH_NAME", VendeeLoadFrame.this.cpdSlWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.cpdSlWarehRecord = null;
            }

        }
    }

    private class MasterDataSetCpdSlWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetCpdSlWarehNumColumnCustomEditListener() {
        }

        /**
         * Dialog for the CPD SL warehouse, limited to WH units of the session owner. It returns
         * the chosen UNIT_NUM, which then flows into the validate method above.
         */
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, ownerId, "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.cpdSlWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.cpdSlWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltFwdrNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltFwdrNumColumnChangeListener() {
        }

        /**
         * Resolves the default forwarder number to a unit of type FW under the session owner. The
         * record's UNIT_ID and UNIT_NAME fill DFLT_FWDR_ID and DFLT_FWDR_NAME, and an empty value
         * clears both.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_FWDR_ID");
                set.setAssignedNull("DFLT_FWDR_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltFwdrRecord == null || !VendeeLoadFrame.this.dfltFwdrRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "FW", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltFwdrRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltFwdrRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_FWDR_ID", VendeeLoadFrame.this.dfltFwdrRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_FWDR_NAME", VendeeLoadFrame.this.dfltFwdrRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltFwdrRecord = null;
            }

        }
    }

    private class MasterDataSetDfltFwdrNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltFwdrNumColumnCustomEditListener() {
        }

        /**
         * Forwarder picker: it lists FW units of the session owner and caches the first chosen
         * record in dfltFwdrRecord.
         */
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, ownerId, "FW", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltFwdrRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltFwdrRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltInfWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltInfWarehNumColumnChangeListener() {
        }

        /**
         * Same lookup flow, but scoped by the row's VENDEE_ID instead of the session owner. The
         * available WH units therefore depend on which vendee the row was resolved to. With
         * VENDEE_ID still null, null is passed as the scope.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_INF_WAREH_ID");
                set.setAssignedNull("DFLT_INF_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltInfWarehRecord == null || !VendeeLoadFrame.this.dfltInfWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("VENDEE_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltInfWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltInfWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_INF_WAREH_ID", VendeeLoadFrame.this.dfltInfWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_INF_WAREH_NAME", VendeeLoadFrame.this.dfltInfWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltInfWarehRecord = null;
            }

        }
    }

    private class MasterDataSetDfltInfWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltInfWarehNumColumnCustomEditListener() {
        }

        /**
         * Picker scoped to the row's VENDEE_ID. A unit chosen here is checked again under the same
         * scope when validate runs.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, set.getBigDecimal("VENDEE_ID"), "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltInfWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltInfWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltPuWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltPuWarehNumColumnChangeListener() {
        }

        /**
         * Default PU warehouse lookup: a WH unit under the row's VENDEE_ID, written into
         * DFLT_PU_WAREH_ID and DFLT_PU_WAREH_NAME.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_PU_WAREH_ID");
                set.setAssignedNull("DFLT_PU_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltPuWarehRecord == null || !VendeeLoadFrame.this.dfltPuWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("VENDEE_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltPuWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltPuWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_PU_WAREH_ID", VendeeLoadFrame.this.dfltPuWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_PU_WAREH_NAME", VendeeLoadFrame.this.dfltPuWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltPuWarehRecord = null;
            }

        }
    }

    private class MasterDataSetDfltPuWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltPuWarehNumColumnCustomEditListener() {
        }

        /**
         * Default PU warehouse picker, scoped to the row's VENDEE_ID like its validate method.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, set.getBigDecimal("VENDEE_ID"), "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltPuWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltPuWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltRpWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltRpWarehNumColumnChangeListener() {
        }

        /**
         * Default RP warehouse lookup: a WH unit under the row's VENDEE_ID, filling
         * DFLT_RP_WAREH_ID and DFLT_RP_WAREH_NAME or clearing both on an empty value.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_RP_WAREH_ID");
                set.setAssignedNull("DFLT_RP_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltRpWarehRecord == null || !VendeeLoadFrame.this.dfltRpWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("VENDEE_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltRpWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltRpWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_RP_WAREH_ID", VendeeLoadFrame.this.dfltRpWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_RP_WAREH_NAME", VendeeLoadFrame.this.dfltRpWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltRpWarehRecord = null;
            }

        }
    }

    private class MasterDataSetDfltRpWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltRpWarehNumColumnCustomEditListener() {
        }

        /**
         * Default RP warehouse picker, scoped to the row's VENDEE_ID and caching into
         * dfltRpWarehRecord.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, set.getBigDecimal("VENDEE_ID"), "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltRpWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltRpWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltRsWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltRsWarehNumColumnChangeListener() {
        }

        /**
         * Default RS warehouse lookup: a WH unit under the row's VENDEE_ID, filling
         * DFLT_RS_WAREH_ID and DFLT_RS_WAREH_NAME.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_RS_WAREH_ID");
                set.setAssignedNull("DFLT_RS_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltRsWarehRecord == null || !VendeeLoadFrame.this.dfltRsWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("VENDEE_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltRsWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltRsWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_RS_WAREH_ID", VendeeLoadFrame.this.dfltRsWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_RS_WAREH_NAME", VendeeLoadFrame.this.dfltRsWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltRsWarehRecord = null;
            }

        }
    }

    private class MasterDataSetDfltRsWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltRsWarehNumColumnCustomEditListener() {
        }

        /**
         * Default RS warehouse picker, scoped to the row's VENDEE_ID and caching into
         * dfltRsWarehRecord.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, set.getBigDecimal("VENDEE_ID"), "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltRsWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltRsWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltSlWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltSlWarehNumColumnChangeListener() {
        }

        /**
         * Default SL warehouse lookup: a WH unit under the row's VENDEE_ID, filling
         * DFLT_SL_WAREH_ID and DFLT_SL_WAREH_NAME.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_SL_WAREH_ID");
                set.setAssignedNull("DFLT_SL_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltSlWarehRecord == null || !VendeeLoadFrame.this.dfltSlWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("VENDEE_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltSlWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltSlWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_SL_WAREH_ID", VendeeLoadFrame.this.dfltSlWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_SL_WAREH_NAME", VendeeLoadFrame.this.dfltSlWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltSlWarehRecord = null;
            }

        }
    }

    private class MasterDataSetDfltSlWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltSlWarehNumColumnCustomEditListener() {
        }

        /**
         * Default SL warehouse picker, scoped to the row's VENDEE_ID and caching into
         * dfltSlWarehRecord.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, set.getBigDecimal("VENDEE_ID"), "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltSlWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltSlWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDfltTranWarehNumColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetDfltTranWarehNumColumnChangeListener() {
        }

        /**
         * Default transfer warehouse lookup: a WH unit under the row's VENDEE_ID, filling
         * DFLT_TRAN_WAREH_ID and DFLT_TRAN_WAREH_NAME.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("DFLT_TRAN_WAREH_ID");
                set.setAssignedNull("DFLT_TRAN_WAREH_NAME");
            } else {
                if (VendeeLoadFrame.this.dfltTranWarehRecord == null || !VendeeLoadFrame.this.dfltTranWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(set.getBigDecimal("VENDEE_ID"), value.toString(), "WH", true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.dfltTranWarehRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.dfltTranWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("DFLT_TRAN_WAREH_ID", VendeeLoadFrame.this.dfltTranWarehRecord.getField("UNIT_ID").getNumber());
                set.setString("DFLT_TRAN_WAREH_NAME", VendeeLoadFrame.this.dfltTranWarehRecord.getField("UNIT_NAME").getString());
                VendeeLoadFrame.this.dfltTranWarehRecord = null;
            }

        }
    }

    private class MasterDataSetDfltTranWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetDfltTranWarehNumColumnCustomEditListener() {
        }

        /**
         * Default transfer warehouse picker, scoped to the row's VENDEE_ID and caching into
         * dfltTranWarehRecord.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, set.getBigDecimal("VENDEE_ID"), "WH", null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.dfltTranWarehRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.dfltTranWarehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        private MasterDataSetEditListener() {
        }

        /**
         * Runs on each inserted row before NewAction's paste step. It first sets the six required
         * code columns to fixed codes (A, T and R). Then, if a template was fetched, it copies the
         * template's matching fields over them. The template therefore overrides these defaults,
         * and a Ditto paste overrides both.
         */
        public void inserted(DataSet set) {
            set.setString("VDE_STATUS", "A");
            set.setString("PTNR_STATUS", "A");
            set.setString("UNIT_STATUS", "A");
            set.setString("SHARED", "T");
            set.setString("RECRUITABLE", "T");
            set.setString("PSA_CTLR", "R");
            if (VendeeLoadFrame.this.templateRecord != null) {
                for(int i = 0; i < VendeeLoadFrame.this.templateRecord.fieldCount(); ++i) {
                    String fname = VendeeLoadFrame.this.templateRecord.getFormat().getFields().get(i).getName();
                    // The template never supplies identity or name fields, such as VENDEE_ID,
                    // VENDEE_CODE, VENDEE_NUM and VENDEE_NAME, or operator and update-time fields.
                    // Fields with no matching column in listSet are skipped.
                    if (!fname.equals("VENDEE_ID") && !fname.equals("VENDEE_CODE") && !fname.equals("VENDEE_NUM") && !fname.equals("VENDEE_NAME") && !fname.equals("OPR_ID") && !fname.equals("OPR_CODE") && !fname.equals("OPR_NAME") && !fname.equals("UPD_TIME") && set.hasColumn(fname) != null) {
                        set.setVariant(fname, DataSetHelper.getValueFromField(set.getColumn(fname).getDataType(), VendeeLoadFrame.this.templateRecord.getField(fname)));
                    }
                }
            }

            // Called here because the new unposted row makes Remove, Clear and Ditto usable before
            // any data change event reaches the change listener.
            VendeeLoadFrame.this.updateControlStates();
        }

        /**
         * Both add and update go through validateRow, so no row can be posted to listSet with a
         * required column empty. Generate relies on this when it posts the row being edited.
         */
        public void adding(DataSet theSet, ReadWriteRow theRow) throws Exception {
            VendeeLoadFrame.this.validateRow(theSet, theRow, (ReadRow)null);
        }

        public void updating(DataSet theSet, ReadWriteRow theRow, ReadRow ds) throws Exception {
            VendeeLoadFrame.this.validateRow(theSet, theRow, ds);
        }
    }

    private class MasterDataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetLmCodeColumnChangeListener() {
        }

        /**
         * Resolves the LM code to a personnel record with no owner scope. The record's PRSNL_ID
         * and FULL_NAME go into LM_ID and LM_NAME. It follows the same cache, normalise and clear
         * steps as the unit lookups, but compares and normalises on PRSNL_CODE.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (VendeeLoadFrame.this.suppressListeners) {
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                set.setAssignedNull("LM_ID");
                set.setAssignedNull("LM_NAME");
            } else {
                if (VendeeLoadFrame.this.lmRecord == null || !VendeeLoadFrame.this.lmRecord.getField("PRSNL_CODE").getString().equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysPersonnelHelper.get(null, value.toString(), null, true, VendeeLoadFrame.this, holder, message)) {
                            throw new Exception((String)message.value);
                        }

                        VendeeLoadFrame.this.lmRecord = ((RecordSet)holder.value).getRecord(0);
                        value.setString(VendeeLoadFrame.this.lmRecord.getField("PRSNL_CODE").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column);
                    }
                }

                set.setBigDecimal("LM_ID", VendeeLoadFrame.this.lmRecord.getField("PRSNL_ID").getNumber());
                set.setString("LM_NAME", VendeeLoadFrame.this.lmRecord.getField("FULL_NAME").getString());
                VendeeLoadFrame.this.lmRecord = null;
            }

        }
    }

    private class MasterDataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetLmCodeColumnCustomEditListener() {
        }

        /**
         * Opens the personnel picker with no scope, caches the first chosen record in lmRecord,
         * and returns its PRSNL_CODE.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet records = SysPersonnelSelectDialog.select(VendeeLoadFrame.this, null, false, true);
            if (records != null) {
                VendeeLoadFrame.this.lmRecord = records.getRecord(0);
                Variant value = new Variant(16);
                value.setString(VendeeLoadFrame.this.lmRecord.getField("PRSNL_CODE").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetVdeCodeColumnChangeListener extends ColumnChangeAdapter {
        private MasterDataSetVdeCodeColumnChangeListener() {
        }

        /**
         * Acts only on new rows; changing the code on an already posted row does no lookup. An
         * empty value nulls VENDEE_ID but leaves the name. Otherwise the code is tried as a
         * partner of the session owner, then as a company, then as any unit. The first match fills
         * the row, and the button states are then refreshed.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (!VendeeLoadFrame.this.suppressListeners) {
                if (set.isEditingNewRow()) {
                    if (value.getString().length() == 0) {
                        value.setNull(1);
                        set.setAssignedNull("VENDEE_ID");
                    } else {
                        VariantHolder holder = new VariantHolder();
                        holder.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

                        try {
                            // Look the code up as a partner first, then as a company, then as a plain unit.
                            if ((new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Partner.class).get(new Object[]{value.getString(), ownerId}, holder, message)) {
                                RecordSet rs = (RecordSet)holder.value;
                                Record r = rs.getRecord(0);
                                // Raised before copying so that setting VENDEE_CODE and the lookup
                                // number columns from the record does not re-enter this listener
                                // or start the other columns' lookups. The finally block lowers it
                                // even if a copy throws.
                                VendeeLoadFrame.this.suppressListeners = true;

                                try {
                                    for(int i = 0; i < r.fieldCount(); ++i) {
                                        RecordFieldFormat ff = r.getFormat().getFields().get(i);
                                        String fn = ff.getName();
                                        // Partner field names map onto vendee columns: PTNR_ID,
                                        // PTNR_CODE, PTNR_NAME and PTNR_NUM become VENDEE_ID,
                                        // VENDEE_CODE, VENDEE_NAME and VENDEE_NUM. Other fields
                                        // are copied by identical name when listSet has that
                                        // column.
                                        if (fn.equals("PTNR_ID")) {
                                            set.setVariant("VENDEE_ID", DataSetHelper.getValueFromField(set.getColumn("VENDEE_ID").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("PTNR_CODE")) {
                                            set.setVariant("VENDEE_CODE", DataSetHelper.getValueFromField(set.getColumn("VENDEE_CODE").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("PTNR_NAME")) {
                                            set.setVariant("VENDEE_NAME", DataSetHelper.getValueFromField(set.getColumn("VENDEE_NAME").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("PTNR_NUM")) {
                                            set.setVariant("VENDEE_NUM", DataSetHelper.getValueFromField(set.getColumn("VENDEE_NUM").getDataType(), r.getField(fn)));
                                        } else if (!fn.equals("OPR_ID") && !fn.equals("OPR_CODE") && !fn.equals("OPR_NAME") && !fn.equals("UPD_TIME") && set.hasColumn(fn) != null) {
                                            set.setVariant(fn, DataSetHelper.getValueFromField(set.getColumn(fn).getDataType(), r.getField(fn)));
                                        }
                                    }
                                } finally {
                                    VendeeLoadFrame.this.suppressListeners = false;
                                }
                            } else if ((new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Company.class).get(value.getString(), holder, message)) {
                                RecordSet rs = (RecordSet)holder.value;
                                Record r = rs.getRecord(0);
                                VendeeLoadFrame.this.suppressListeners = true;

                                try {
                                    for(int i = 0; i < r.fieldCount(); ++i) {
                                        RecordFieldFormat ff = r.getFormat().getFields().get(i);
                                        String fn = ff.getName();
                                        // Company records map COMPANY_ID, COMPANY_CODE and
                                        // COMPANY_NAME onto the vendee columns. No company field
                                        // maps to VENDEE_NUM, so the user must still fill it for
                                        // validateRow to pass.
                                        if (fn.equals("COMPANY_ID")) {
                                            set.setVariant("VENDEE_ID", DataSetHelper.getValueFromField(set.getColumn("VENDEE_ID").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("UNIT_ID")) {
                                            // the company id already gives the vendee id
                                        } else if (fn.equals("COMPANY_CODE")) {
                                            set.setVariant("VENDEE_CODE", DataSetHelper.getValueFromField(set.getColumn("VENDEE_CODE").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("COMPANY_NAME")) {
                                            set.setVariant("VENDEE_NAME", DataSetHelper.getValueFromField(set.getColumn("VENDEE_NAME").getDataType(), r.getField(fn)));
                                        } else if (!fn.equals("OPR_ID") && !fn.equals("OPR_CODE") && !fn.equals("OPR_NAME") && !fn.equals("UPD_TIME") && set.hasColumn(fn) != null) {
                                            set.setVariant(fn, DataSetHelper.getValueFromField(set.getColumn(fn).getDataType(), r.getField(fn)));
                                        }
                                    }
                                } finally {
                                    VendeeLoadFrame.this.suppressListeners = false;
                                }
                            } else if (SysUnitHelper.get(null, value.toString(), null, true, VendeeLoadFrame.this, holder, message)) {
                                RecordSet rs = (RecordSet)holder.value;
                                Record r = rs.getRecord(0);
                                // The value is normalised to the unit's stored UNIT_CODE before
                                // copying. This branch maps UNIT_CODE, UNIT_ID and UNIT_NAME onto
                                // the vendee columns.
                                value.setString(r.getField("UNIT_CODE").getString());
                                VendeeLoadFrame.this.suppressListeners = true;

                                try {
                                    for(int i = 0; i < r.fieldCount(); ++i) {
                                        RecordFieldFormat ff = r.getFormat().getFields().get(i);
                                        String fn = ff.getName();
                                        if (fn.equals("UNIT_CODE")) {
                                            set.setVariant("VENDEE_CODE", DataSetHelper.getValueFromField(set.getColumn("VENDEE_CODE").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("UNIT_ID")) {
                                            set.setVariant("VENDEE_ID", DataSetHelper.getValueFromField(set.getColumn("VENDEE_ID").getDataType(), r.getField(fn)));
                                        } else if (fn.equals("UNIT_NAME")) {
                                            set.setVariant("VENDEE_NAME", DataSetHelper.getValueFromField(set.getColumn("VENDEE_NAME").getDataType(), r.getField(fn)));
                                        } else if (!fn.equals("OPR_ID") && !fn.equals("OPR_CODE") && !fn.equals("OPR_NAME") && !fn.equals("UPD_TIME") && set.hasColumn(fn) != null) {
                                            set.setVariant(fn, DataSetHelper.getValueFromField(set.getColumn(fn).getDataType(), r.getField(fn)));
                                        }
                                    }
                                } finally {
                                    VendeeLoadFrame.this.suppressListeners = false;
                                }
                            } else {
                                // When no partner, company or unit matches, the typed code is kept
                                // and the id and name are cleared, so the row cannot pass
                                // validateRow until a name is entered.
                                set.setAssignedNull("VENDEE_ID");
                                set.setAssignedNull("VENDEE_NAME");
                            }
                        } catch (Exception e) {
                            // Any lookup or copy failure rejects the edit with DataAwareException
                            // 10 and the exception's message. The suppress flag has already been
                            // reset by the finally blocks.
                            throw new DataAwareException(10, e.getMessage(), column);
                        }
                    }

                    VendeeLoadFrame.this.updateControlStates();
                }

            }
        }
    }

    private class MasterDataSetVdeCodeColumnCustomEditListener implements ColumnCustomEditListener {
        private MasterDataSetVdeCodeColumnCustomEditListener() {
        }

        /**
         * Lets the user pick a unit of any type under the session owner and returns its UNIT_CODE.
         * Nothing is cached, so the returned code goes through the full partner, company and unit
         * lookup chain in the change listener.
         */
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet records = null;
            records = SysOwnerUnitSelectDialog.select(VendeeLoadFrame.this, ownerId, null, null, false, true);
            if (records != null) {
                Variant value = new Variant(16);
                value.setString(records.getRecord(0).getField("UNIT_CODE").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class NewAction extends AbstractAction {
        public NewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW"));
        }

        /**
         * The insert fires the edit listener's inserted handler, which applies the defaults and
         * template. Only after that does fillNewRowFromPasted lay a pending Ditto snapshot over
         * the row.
         */
        public void actionPerformed(ActionEvent event) {
            if (VendeeLoadFrame.this.listSet.isOpen()) {
                VendeeLoadFrame.this.listSet.insertRow(false);
                VendeeLoadFrame.this.fillNewRowFromPasted();
            }
        }
    }

    private class RemoveAction extends AbstractAction {
        RemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE"));
        }

        /**
         * Deletes listSet's current row. The change listener then updates the buttons and the line
         * count.
         */
        public void actionPerformed(ActionEvent event) {
            VendeeLoadFrame.this.listSet.deleteRow();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        private ThisInternalFrameListener() {
        }

        /**
         * Runs setup only on the first open. It attaches the worker's progress display to
         * southPanel and registers listSet for data set error reporting. It then runs
         * fetchSetupData and checkAuthorization off the event thread. The corrector, resumer and
         * hook each clear all three callbacks first, so a later Generate run on the same worker
         * does not repeat setup handling.
         */
        @Override
        public void internalFrameOpened(InternalFrameEvent event) {
            if (VendeeLoadFrame.this.firstOpen) {
                VendeeLoadFrame.this.wireWorker.attachDesktop(VendeeLoadFrame.this.getTitle(), 3, VendeeLoadFrame.this.southPanel, new Component[]{VendeeLoadFrame.this.toolBar, VendeeLoadFrame.this.listPanel, VendeeLoadFrame.this.footerPanel});
                DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[]{VendeeLoadFrame.this.listSet}, VendeeLoadFrame.this);
                VendeeLoadFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        Object result = VendeeLoadFrame.this.fetchSetupData();
                        VendeeLoadFrame.this.checkAuthorization();
                        return result;
                    }
                });
                // The worker calls this when setup fails; the frame closes rather than staying
                // open without its pick-list data.
                VendeeLoadFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
                    public void correct(Throwable cause) {
                        VendeeLoadFrame.this.wireWorker.setHook((WireWorker.Hook)null);
                        VendeeLoadFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
                        VendeeLoadFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
                        VendeeLoadFrame.this.fireInternalFrameEvent(25550);
                    }
                });
                // This path also closes the frame, so setup has no outcome that leaves the frame
                // open without loaded lookup data.
                VendeeLoadFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                        VendeeLoadFrame.this.wireWorker.setHook((WireWorker.Hook)null);
                        VendeeLoadFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
                        VendeeLoadFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
                        VendeeLoadFrame.this.fireInternalFrameEvent(25550);
                    }
                });
                VendeeLoadFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                    public void hook(Object data) {
                        VendeeLoadFrame.this.wireWorker.setHook((WireWorker.Hook)null);
                        VendeeLoadFrame.this.wireWorker.setCorrector((WireWorker.Corrector)null);
                        VendeeLoadFrame.this.wireWorker.setResumer((WireWorker.Resumer)null);
                        // Set before loading, so a failure in loadRecordSets still stops setup
                        // from running again if the frame were reopened. The frame is closed in
                        // that case anyway.
                        VendeeLoadFrame.this.firstOpen = false;
                        boolean success = true;

                        try {
                            VendeeLoadFrame.this.loadRecordSets(data);
                        } catch (Exception e) {
                            success = false;
                            JOptionPane.showMessageDialog(VendeeLoadFrame.this, ExceptionFormat.format(e), VendeeLoadFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                        }

                        // The frame closes when permission was denied or loading failed. Only the
                        // success path enables the actions through updateControlStates.
                        if (!VendeeLoadFrame.this.authorized || !success) {
                            VendeeLoadFrame.this.fireInternalFrameEvent(25550);
                        } else {
                            VendeeLoadFrame.this.updateControlStates();
                        }
                    }
                });
                VendeeLoadFrame.this.wireWorker.start();
            }

        }

        @Override
        public void internalFrameClosing(InternalFrameEvent event) {
            // Stops any running setup or generate work before disposing. With the do-nothing close
            // operation, this is where the frame is disposed.
            VendeeLoadFrame.this.wireWorker.interrupt();
            VendeeLoadFrame.this.dispose();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent event) {
            // If the toolbar's top-level ancestor is a Window, that window is disposed too. The
            // data sets registered on first open are then deregistered.
            Container parent = VendeeLoadFrame.this.toolBar.getTopLevelAncestor();
            if (parent instanceof Window) {
                ((Window)parent).dispose();
            }

            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[]{VendeeLoadFrame.this.listSet});
        }
    }
}
