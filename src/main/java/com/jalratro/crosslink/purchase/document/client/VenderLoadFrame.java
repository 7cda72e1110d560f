/*
 * Lets a user key in many new venders as rows of one in-memory dataset and send them to the
 * VenderLoad service as a single batch. On first open a background job fetches the code lists, the
 * SD policy list and an optional template vender, and checks the VENDER_LOAD privilege; its hook
 * loads the lists into the picklist datasets or closes the frame. Each lookup column pairs a pick
 * dialog that caches the chosen record with a change listener that reuses that record or asks the
 * server, then fills a hidden id and a name. Ditto stores a snapshot in pendingRecord and clicks
 * New, whose insert applies defaults and template before the snapshot.
 */
package com.jalratro.crosslink.purchase.document.client;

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
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.document.intf.VenderLoad;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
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
 * Opening the frame starts the lookup job, and closing interrupts any running job before
 * disposing. All edit state lives in loadSet and the instance fields below, which the inner
 * listeners and actions share, so one instance serves one batch session.
 */
public class VenderLoadFrame extends FunctionFrame {
	/**
	 * The only editable dataset: each row is one vender to create, with columns drawn from VENDER,
	 * PARTNER, COMPANY and SYS_UNIT. Rows exist only on the client until Generate sends them all
	 * to the server in one call.
	 */
	private StorageDataSet loadSet;
	/**
	 * Picklist sources for the description columns. Each stays empty until the open-time hook runs
	 * applyLookupData, so no description can be picked or shown before then. booleanSet serves
	 * both the RECRUITABLE and the SHARED picklists.
	 */
	private StorageDataSet sdPolicySet;
	private StorageDataSet psaCtlrSet;
	private StorageDataSet pcrLvlSet;
	private StorageDataSet delivMthdSet;
	private StorageDataSet ptnrStatusSet;
	private StorageDataSet vdrStatusSet;
	private StorageDataSet unitStatusSet;
	private StorageDataSet booleanSet;
	private StorageDataSet licTypeSet;

	private JToolBar toolBar;
	private JPanel listPanel;
	private JdbTable table;
	/**
	 * Shows loadSet's row count as rewritten by refreshButtonStates, so a freshly inserted row
	 * that is still being edited is not counted until it posts.
	 */
	private JLabel countLabel;
	private JLabel lineCountCaption;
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
	 * True only inside the vender-code listener's copy loops. Every column change listener checks
	 * it first, so values copied from a partner, company or unit record are stored as they come,
	 * without triggering their own server lookups.
	 */
	private boolean updatingFromLookup = false;
	/**
	 * Guards internalFrameOpened so the worker setup, dataset registration and lookup job run only
	 * until one load has succeeded.
	 */
	private boolean firstOpen = true;

	/**
	 * Errors while building the components are printed and swallowed, so the frame is still packed
	 * and returned, possibly with a partial layout; the server lookups happen later, when the
	 * frame is first opened, not here.
	 */
	public VenderLoadFrame() {
		super();
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * One worker serves both the open-time lookup job and Generate. Each start runs whatever
	 * worker, hook, corrector and resumer are installed on it at that moment, which is why the
	 * open-time callbacks clear themselves.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Written on the worker thread by checkUserPrivilege and read by the open-time hook; false
	 * there closes the frame.
	 */
	private boolean canEdit;

	/**
	 * Row snapshot taken by the ditto action; applyPendingRecord consumes and clears it, so it
	 * prefills at most one inserted row.
	 */
	private Record pendingRecord = null;

	/**
	 * Each is the record last chosen in the matching pick dialog. The column's change listener
	 * reuses it when the new value equals its UNIT_NUM (PRSNL_CODE for lmRecord), replaces it with
	 * a server result otherwise, and sets it back to null once the id and name are written.
	 */
	private Record cpdPuWarehRecord = null;
	private Record cpdRpWarehRecord = null;
	private Record cmsdWarehRecord = null;
	private Record dfltFwdrRecord = null;
	private Record dfltPuWarehRecord = null;
	private Record dfltRpWarehRecord = null;
	private Record dfltSlWarehRecord = null;
	private Record dfltRsWarehRecord = null;
	private Record dfltInfWarehRecord = null;
	private Record dfltTranWarehRecord = null;
	private Record lmRecord = null;

	/**
	 * Vender record fetched on the worker when TEMPLET_VENDER_CODE is set; the inserted listener
	 * copies its fields into every new row.
	 */
	private Record venderTemplate = null;

	/**
	 * Each action is created once and bound to one toolbar button, so enabling or disabling an
	 * action in refreshButtonStates also changes its button.
	 */
	private CloseAction closeAction = new CloseAction();
	private ClearAction clearAction = new ClearAction();
	private NewAction newAction = new NewAction();
	private RemoveAction removeAction = new RemoveAction();
	private GenerateAction generateAction = new GenerateAction();
	private ImportAction importAction = new ImportAction();
	private DittoAction dittoAction = new DittoAction();

	/**
	 * Builds the loadSet columns and wires their listeners, lays out toolbar, table and footer,
	 * then opens loadSet. Each coded value is a hidden column holding the code or id, with a
	 * visible companion column for its description, number or name, so users edit what they can
	 * read while the row keeps the keys.
	 */
	private void initComponents() throws Exception {
		loadSet = new StorageDataSet();
		sdPolicySet = new StorageDataSet();
		psaCtlrSet = new StorageDataSet();
		pcrLvlSet = new StorageDataSet();
		delivMthdSet = new StorageDataSet();
		ptnrStatusSet = new StorageDataSet();
		vdrStatusSet = new StorageDataSet();
		unitStatusSet = new StorageDataSet();
		booleanSet = new StorageDataSet();
		licTypeSet = new StorageDataSet();

		// Hidden columns with no listener, like this one, get values only by copying: a field of
		// the same name in the template or in a looked-up partner, company or unit record.
		Column ownerIdColumn = new Column();
		ownerIdColumn.setVisible(0);
		ownerIdColumn.setModel("VENDER.OWNER_ID");

		// Filled by the vender-code lookup from PTNR_ID, COMPANY_ID or UNIT_ID, and used as the
		// owner scope by the six default-warehouse pickers and their server lookups.
		Column venderIdColumn = new Column();
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("VENDER.VENDER_ID");

		// Custom editing lets the cell open the owner-unit picker; the change listener then
		// resolves the code and, for a new row, copies the matched record into the other columns.
		Column venderCodeColumn = new Column();
		venderCodeColumn.setCustomEditable(true);
		// The highlighted headers match what checkRequiredColumns demands: VENDER_CODE, VENDER_NUM
		// and VENDER_NAME directly, and the PSA_CTLR, status, RECRUITABLE and SHARED codes through
		// their description columns.
		venderCodeColumn.setHeaderForeground(SystemColor.activeCaption);
		venderCodeColumn.setModel("VENDER.VENDER_CODE");
		venderCodeColumn.addColumnCustomEditListener(new MasterDataSetVdrCodeColumnCustomEditListener());
		venderCodeColumn.addColumnChangeListener(new MasterDataSetVdrCodeColumnChangeListener());

		Column venderNumColumn = new Column();
		venderNumColumn.setHeaderForeground(SystemColor.activeCaption);
		venderNumColumn.setModel("VENDER.VENDER_NUM");

		Column venderNameColumn = new Column();
		venderNameColumn.setHeaderForeground(SystemColor.activeCaption);
		venderNameColumn.setModel("VENDER.VENDER_NAME");

		Column psaCtlrColumn = new Column();
		psaCtlrColumn.setModel("VENDER.PSA_CTLR");
		psaCtlrColumn.setVisible(0);

		Column psaCtlrDescColumn = new Column();
		psaCtlrDescColumn.setHeaderForeground(SystemColor.activeCaption);
		psaCtlrDescColumn.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
		// CODE of the picked psaCtlrSet row is written into PSA_CTLR and DESCRIPTION is what the
		// column shows; the final true asks the picklist to enforce integrity, so only listed
		// codes are accepted. The other description columns follow the same pattern with their own
		// sets.
		psaCtlrDescColumn.setPickList(new PickListDescriptor(psaCtlrSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PSA_CTLR" }, "DESCRIPTION", true));

		// Free text with no listener or validation; a copied record field of the same name can
		// also fill it.
		Column majorProdColumn = new Column();
		majorProdColumn.setModel("VENDER.MAJOR_PROD");

		// Each warehouse is a hidden id, an editable number and a display name. Only the number is
		// edited, and its change listener writes the id and name, or nulls both when the number is
		// emptied.
		Column cpdPuWarehIdColumn = new Column();
		cpdPuWarehIdColumn.setModel("VENDER.CPD_PU_WAREH_ID");
		cpdPuWarehIdColumn.setVisible(0);

		Column cpdPuWarehNumColumn = new Column();
		cpdPuWarehNumColumn.setCustomEditable(true);
		cpdPuWarehNumColumn.setModel("CPD_PU_WAREH.CPD_PU_WAREH_NUM");
		cpdPuWarehNumColumn.addColumnChangeListener(new MasterDataSetCpdPuWarehNumColumnChangeListener());
		cpdPuWarehNumColumn.addColumnCustomEditListener(new MasterDataSetCpdPuWarehNumColumnCustomEditListener());

		Column cpdPuWarehNameColumn = new Column();
		cpdPuWarehNameColumn.setModel("CPD_PU_WAREH.CPD_PU_WAREH_NAME");

		Column cpdRpWarehIdColumn = new Column();
		cpdRpWarehIdColumn.setModel("VENDER.CPD_RP_WAREH_ID");
		cpdRpWarehIdColumn.setVisible(0);

		Column cpdRpWarehNumColumn = new Column();
		cpdRpWarehNumColumn.setCustomEditable(true);
		cpdRpWarehNumColumn.setModel("CPD_RP_WAREH.CPD_RP_WAREH_NUM");
		cpdRpWarehNumColumn.addColumnChangeListener(new MasterDataSetCpdRpWarehNumColumnChangeListener());
		cpdRpWarehNumColumn.addColumnCustomEditListener(new MasterDataSetCpdRpWarehNumColumnCustomEditListener());

		Column cpdRpWarehNameColumn = new Column();
		cpdRpWarehNameColumn.setModel("CPD_RP_WAREH.CPD_RP_WAREH_NAME");

		Column cmsdWarehIdColumn = new Column();
		cmsdWarehIdColumn.setModel("VENDER.CMSD_WAREH_ID");
		cmsdWarehIdColumn.setVisible(0);

		// The consignment warehouse uses the same id, number and name triple as the others; its
		// listeners write CMSD_WAREH_ID and CMSD_WAREH_NAME.
		Column cmsdWarehNumColumn = new Column();
		cmsdWarehNumColumn.setCustomEditable(true);
		cmsdWarehNumColumn.setModel("CMSD_WAREH.CMSD_WAREH_NUM");
		cmsdWarehNumColumn.addColumnChangeListener(new MasterDataSetCmsdWarehNumColumnChangeListener());
		cmsdWarehNumColumn.addColumnCustomEditListener(new MasterDataSetCmsdWarehNumColumnCustomEditListener());

		Column cmsdWarehNameColumn = new Column();
		cmsdWarehNameColumn.setModel("CMSD_WAREH.CMSD_WAREH_NAME");

		// VDR_STATUS is required and defaults to A on insert; the description column below shows
		// it through vdrStatusSet, loaded from the VDR_STATUS code list.
		Column vdrStatusColumn = new Column();
		vdrStatusColumn.setModel("VENDER.VDR_STATUS");
		vdrStatusColumn.setVisible(0);

		Column vdrStatusDescColumn = new Column();
		vdrStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
		vdrStatusDescColumn.setModel("SYS_CODE_DESC.VDR_STATUS_DESC");
		vdrStatusDescColumn.setPickList(new PickListDescriptor(vdrStatusSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "VDR_STATUS" }, "DESCRIPTION", true));

		// PCR_LVL has no default and is not among the required columns, so a row can post with it
		// empty; its picklist draws on the PCR_LVL code list.
		Column pcrLvlColumn = new Column();
		pcrLvlColumn.setVisible(0);
		pcrLvlColumn.setModel("PARTNER.PCR_LVL");

		Column pcrLvlDescColumn = new Column();
		pcrLvlDescColumn.setModel("SYS_CODE_DESC.PCR_LVL_DESC");
		pcrLvlDescColumn.setPickList(new PickListDescriptor(pcrLvlSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PCR_LVL" }, "DESCRIPTION", true));

		// dfltFwdr
		Column dfltFwdrIdColumn = new Column();
		// The forwarder triple: numbers are picked and looked up among FW units of the logged-in
		// owner, and the listener fills DFLT_FWDR_ID and DFLT_FWDR_NAME.
		dfltFwdrIdColumn.setModel("PARTNER.DFLT_FWDR_ID");
		dfltFwdrIdColumn.setVisible(0);

		Column dfltFwdrNumColumn = new Column();
		dfltFwdrNumColumn.setCustomEditable(true);
		dfltFwdrNumColumn.setCustomEditable(true);
		dfltFwdrNumColumn.setModel("DFLT_FWDR.DFLT_FWDR_NUM");
		dfltFwdrNumColumn.addColumnCustomEditListener(new MasterDataSetDfltFwdrNumColumnCustomEditListener());
		dfltFwdrNumColumn.addColumnChangeListener(new MasterDataSetDfltFwdrNumColumnChangeListener());

		Column dfltFwdrNameColumn = new Column();
		dfltFwdrNameColumn.setModel("DFLT_FWDR.DFLT_FWDR_NAME");

		// Optional delivery method, chosen through the DELIV_MTHD code list held in delivMthdSet.
		Column dfltDelivMthdColumn = new Column();
		dfltDelivMthdColumn.setVisible(0);
		dfltDelivMthdColumn.setModel("PARTNER.DFLT_DELIV_MTHD");

		Column dfltDelivMthdDescColumn = new Column();
		dfltDelivMthdDescColumn.setModel("SYS_CODE_DESC.DFLT_DELIV_MTHD_DESC");
		dfltDelivMthdDescColumn.setPickList(new PickListDescriptor(delivMthdSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DFLT_DELIV_MTHD" }, "DESCRIPTION", true));

		// ptnrStatus
		Column ptnrStatusColumn = new Column();
		ptnrStatusColumn.setVisible(0);
		ptnrStatusColumn.setModel("PARTNER.PTNR_STATUS");

		// PTNR_STATUS is required and defaults to A; this column shows it through ptnrStatusSet,
		// loaded from the PTNR_STATUS code list.
		Column ptnrStatusDescColumn = new Column();
		ptnrStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
		ptnrStatusDescColumn.setPickList(new PickListDescriptor(ptnrStatusSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PTNR_STATUS" }, "DESCRIPTION", true));
		ptnrStatusDescColumn.setModel("SYS_CODE_DESC.PTNR_STATUS_DESC");

		// The COMPANY columns are typed freely with no listeners; a lookup record or the template
		// fills them when it carries fields of the same names.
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

		// fsclUnitId
		Column fsclUnitIdColumn = new Column();
		fsclUnitIdColumn.setVisible(0);
		fsclUnitIdColumn.setModel("COMPANY.FSCL_UNIT_ID");

		// dfltPuWarehId
		Column dfltPuWarehIdColumn = new Column();
		// Unlike the purchase, return and consignment warehouses above, the six default warehouses
		// from here on are picked and looked up under the row's VENDER_ID rather than the
		// logged-in OWNER_ID, so the units offered follow whichever vender the row's code resolved
		// to.
		dfltPuWarehIdColumn.setModel("COMPANY.DFLT_PU_WAREH_ID");
		dfltPuWarehIdColumn.setVisible(0);

		Column dfltPuWarehNumColumn = new Column();
		dfltPuWarehNumColumn.setCustomEditable(true);
		dfltPuWarehNumColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM");
		dfltPuWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltPuWarehNumColumnChangeListener());
		dfltPuWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltPuWarehNumColumnCustomEditListener());

		Column dfltPuWarehNameColumn = new Column();
		dfltPuWarehNameColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME");

		// dfltRpWarehId
		Column dfltRpWarehIdColumn = new Column();
		dfltRpWarehIdColumn.setModel("COMPANY.DFLT_RP_WAREH_ID");
		dfltRpWarehIdColumn.setVisible(0);

		Column dfltRpWarehNumColumn = new Column();
		dfltRpWarehNumColumn.setCustomEditable(true);
		dfltRpWarehNumColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM");
		dfltRpWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRpWarehNumColumnChangeListener());
		dfltRpWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRpWarehNumColumnCustomEditListener());

		Column dfltRpWarehNameColumn = new Column();
		dfltRpWarehNameColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME");

		// dfltSlWarehId
		Column dfltSlWarehIdColumn = new Column();
		dfltSlWarehIdColumn.setModel("COMPANY.DFLT_SL_WAREH_ID");
		dfltSlWarehIdColumn.setVisible(0);

		Column dfltSlWarehNumColumn = new Column();
		dfltSlWarehNumColumn.setCustomEditable(true);
		dfltSlWarehNumColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM");
		dfltSlWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltSlWarehNumColumnChangeListener());
		dfltSlWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltSlWarehNumColumnCustomEditListener());

		Column dfltSlWarehNameColumn = new Column();
		dfltSlWarehNameColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME");

		// dfltRsWarehId
		Column dfltRsWarehIdColumn = new Column();
		dfltRsWarehIdColumn.setModel("COMPANY.DFLT_RS_WAREH_ID");
		dfltRsWarehIdColumn.setVisible(0);

		Column dfltRsWarehNumColumn = new Column();
		dfltRsWarehNumColumn.setCustomEditable(true);
		dfltRsWarehNumColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM");
		dfltRsWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRsWarehNumColumnChangeListener());
		dfltRsWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRsWarehNumColumnCustomEditListener());

		Column dfltRsWarehNameColumn = new Column();
		dfltRsWarehNameColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME");

		// dfltInfWarehId
		Column dfltInfWarehIdColumn = new Column();
		dfltInfWarehIdColumn.setModel("COMPANY.DFLT_INF_WAREH_ID");
		dfltInfWarehIdColumn.setVisible(0);

		Column dfltInfWarehNumColumn = new Column();
		dfltInfWarehNumColumn.setCustomEditable(true);
		dfltInfWarehNumColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM");
		dfltInfWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltInfWarehNumColumnChangeListener());
		dfltInfWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltInfWarehNumColumnCustomEditListener());

		Column dfltInfWarehNameColumn = new Column();
		dfltInfWarehNameColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME");

		// dfltTranWarehId
		Column dfltTranWarehIdColumn = new Column();
		dfltTranWarehIdColumn.setVisible(0);
		dfltTranWarehIdColumn.setModel("COMPANY.DFLT_TRAN_WAREH_ID");

		Column dfltTranWarehNumColumn = new Column();
		dfltTranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltTranWarehNumColumnCustomEditListener());
		dfltTranWarehNumColumn.setCustomEditable(true);
		dfltTranWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltTranWarehNumColumnChangeListener());
		dfltTranWarehNumColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM");

		Column dfltTranWarehNameColumn = new Column();
		dfltTranWarehNameColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME");

		// The SD policy picklist maps SD_PLCY_ID onto itself and displays SD_PLCY_NAME, drawing on
		// the list fetched from the SdPolicy service.
		Column sdPlcyIdColumn = new Column();
		sdPlcyIdColumn.setModel("COMPANY.SD_PLCY_ID");
		sdPlcyIdColumn.setVisible(0);

		Column sdPlcyNameColumn = new Column();
		sdPlcyNameColumn.setPickList(new PickListDescriptor(sdPolicySet,
				new String[] { "SD_PLCY_ID" }, new String[] { "SD_PLCY_NAME" },
				new String[] { "SD_PLCY_ID" }, "SD_PLCY_NAME", true));
		sdPlcyNameColumn.setModel("SD_PLCY.SD_PLCY_NAME");

		// LIC_TYPE code, optional, shown through the description column below and the LIC_TYPE
		// code list in licTypeSet.
		Column licTypeColumn = new Column();
		licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");
		licTypeColumn.setVisible(0);

		Column licTypeDescColumn = new Column();
		licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
		// The non-zero calc type keeps this description out of the ditto copy in
		// applyPendingRecord.
		licTypeDescColumn.setCalcType(3);
		licTypeDescColumn.setPickList(new PickListDescriptor(licTypeSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "LIC_TYPE" }, "DESCRIPTION", true));

		Column licNumColumn = new Column();
		licNumColumn.setModel("SYS_UNIT.LIC_NUM");

		// ctrlUnitId
		Column ctrlUnitIdColumn = new Column();
		// Control unit id, code and name have no listeners; each is typed or copied on its own,
		// independently of the other two.
		ctrlUnitIdColumn.setVisible(0);
		ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");

		// ctrlUnitCode
		Column ctrlUnitCodeColumn = new Column();
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

		// ctrlUnitName
		Column ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

		// recruitable
		Column recruitableColumn = new Column();
		// RECRUITABLE and SHARED hold BOOLEAN codes, default to T on insert and are required; both
		// description columns read from the single booleanSet.
		recruitableColumn.setVisible(0);
		recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");

		Column recruitableDescColumn = new Column();
		recruitableDescColumn.setHeaderForeground(SystemColor.activeCaption);
		recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
		recruitableDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RECRUITABLE" }, "DESCRIPTION", true));

		// shared
		Column sharedColumn = new Column();
		sharedColumn.setVisible(0);
		sharedColumn.setModel("SYS_UNIT.SHARED");

		Column sharedDescColumn = new Column();
		sharedDescColumn.setHeaderForeground(SystemColor.activeCaption);
		sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
		sharedDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SHARED" }, "DESCRIPTION", true));

		// Input code and sequence number are optional free fields with no listener.
		Column inputCodeColumn = new Column();
		inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");

		Column seqNumColumn = new Column();
		seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");

		// unitStatus
		Column unitStatusColumn = new Column();
		// UNIT_STATUS is required, defaults to A, and is shown through unitStatusSet.
		unitStatusColumn.setVisible(0);
		unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");

		Column unitStatusDescColumn = new Column();
		unitStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
		unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
		unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UNIT_STATUS" }, "DESCRIPTION", true));

		// sysUnit
		Column telNumColumn = new Column();
		// Contact columns are plain text; POSTCODE, with PROVINCE, CITY, DISTRICT and ADDRESS
		// below, is also written as a group by the address editor.
		telNumColumn.setModel("SYS_UNIT.TEL_NUM");

		Column faxNumColumn = new Column();
		faxNumColumn.setModel("SYS_UNIT.FAX_NUM");

		Column emailAddrColumn = new Column();
		emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");

		Column postcodeColumn = new Column();
		postcodeColumn.setModel("SYS_UNIT.POSTCODE");

		Column provinceColumn = new Column();
		provinceColumn.setModel("SYS_PRSNL.PROVINCE");

		Column cityColumn = new Column();
		cityColumn.setModel("SYS_PRSNL.CITY");

		Column districtColumn = new Column();
		districtColumn.setModel("SYS_PRSNL.DISTRICT");
		
		Column websiteColumn = new Column();
		websiteColumn.setModel("SYS_UNIT.WEBSITE");

		// Custom editing replaces the text cell with the address editor, so one edit can change
		// all five address columns at once.
		Column addressColumn = new Column();
		addressColumn.setCustomEditable(true);
		addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
		addressColumn.setCustomEditable(true);
		addressColumn.setModel("SYS_UNIT.ADDRESS");

		// lmId
		Column lmIdColumn = new Column();
		// The LM triple is resolved against personnel, not units: the code column's listener fills
		// LM_ID and LM_NAME from the chosen or looked-up personnel record.
		lmIdColumn.setModel("SYS_UNIT.LM_ID");
		lmIdColumn.setVisible(0);

		// lmCode
		Column lmCodeColumn = new Column();
		lmCodeColumn.setCustomEditable(true);
		lmCodeColumn.setModel("LM.LM_CODE");
		lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
		lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());

		// lm name
		Column lmNameColumn = new Column();
		lmNameColumn.setModel("LM.LM_NAME");

		// manCond
		Column manCondColumn = new Column();
		// Free text, copied from a lookup record or the template when it has a field of this name.
		manCondColumn.setModel("PARTNER.MAN_COND");

		// remarks
		Column remarksColumn = new Column();
		remarksColumn.setModel("SYS_UNIT.REMARKS");

		// Column names must match the field names used by the lookup listeners and the template
		// copy. A field with no matching column is skipped there, not reported.
		loadSet.setColumns(new Column[] { ownerIdColumn, venderIdColumn,
				venderCodeColumn, venderNumColumn, venderNameColumn,
				psaCtlrColumn, psaCtlrDescColumn, majorProdColumn,
				cpdPuWarehIdColumn, cpdPuWarehNumColumn, cpdPuWarehNameColumn,
				cpdRpWarehIdColumn, cpdRpWarehNumColumn, cpdRpWarehNameColumn,
				cmsdWarehIdColumn, cmsdWarehNumColumn, cmsdWarehNameColumn,
				vdrStatusColumn, vdrStatusDescColumn, pcrLvlColumn,
				pcrLvlDescColumn, dfltFwdrIdColumn, dfltFwdrNumColumn,
				dfltFwdrNameColumn, dfltDelivMthdColumn,
				dfltDelivMthdDescColumn, ptnrStatusColumn,
				ptnrStatusDescColumn, natTaxNumColumn, locTaxNumColumn,
				regFundColumn, bankColumn, bankAcNumColumn, sdPlcyIdColumn,
				sdPlcyNameColumn, fsclUnitIdColumn, dfltPuWarehIdColumn,
				dfltPuWarehNumColumn, dfltPuWarehNameColumn,
				dfltRpWarehIdColumn, dfltRpWarehNumColumn,
				dfltRpWarehNameColumn, dfltSlWarehIdColumn,
				dfltSlWarehNumColumn, dfltSlWarehNameColumn,
				dfltRsWarehIdColumn, dfltRsWarehNumColumn,
				dfltRsWarehNameColumn, dfltInfWarehIdColumn,
				dfltInfWarehNumColumn, dfltInfWarehNameColumn,
				dfltTranWarehIdColumn, dfltTranWarehNumColumn,
				dfltTranWarehNameColumn, licTypeColumn, licTypeDescColumn,
				licNumColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn,
				ctrlUnitNameColumn, recruitableColumn, recruitableDescColumn,
				sharedColumn, sharedDescColumn, unitStatusColumn,
				inputCodeColumn, seqNumColumn, unitStatusDescColumn,
				telNumColumn, faxNumColumn, emailAddrColumn, websiteColumn,
				postcodeColumn, provinceColumn, cityColumn, districtColumn,
				addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn,
				manCondColumn, remarksColumn });
		// The change listener keeps buttons and count current; the edit listener applies new-row
		// defaults and enforces the required columns on every add and update.
		loadSet.addDataChangeListener(new MasterDataSetChangeListener());
		loadSet.addEditListener(new MasterDataSetEditListener());

		// The title is the LOADER_OF caption pattern filled with the VENDER caption; it is reused
		// as the title of message boxes and passed to the worker on first open.
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"LOADER_OF"), DataModel.getDefault().getCaption("VENDER")));
		getContentPane().setLayout(new BorderLayout());
		// The close box does nothing by itself; the internal-frame listener handles closing so
		// that a running job is interrupted first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);

		// Toolbar order is Close, then New, Ditto and Import, then Remove and Clear, then
		// Generate, with separators between the groups.
		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
				"VENDER")));
		this.getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves an icon-only button; the action still supplies
		// the icon and the tooltip. The same is done for every button below.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		newButton = new JButton();
		newButton.setAction(newAction);
		newButton.setText("");
		toolBar.add(newButton);

		dittoButton = new JButton();
		dittoButton.setAction(dittoAction);
		dittoButton.setText("");
		toolBar.add(dittoButton);

		importButton = new JButton();
		importButton.setAction(importAction);
		importButton.setText("");
		toolBar.add(importButton);
		toolBar.addSeparator();

		removeButton = new JButton();
		removeButton.setAction(removeAction);
		removeButton.setText("");
		toolBar.add(removeButton);
		clearButton = new JButton();
		clearButton.setAction(clearAction);
		clearButton.setText("");
		toolBar.add(clearButton);
		toolBar.addSeparator();

		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		toolBar.add(generateButton);

		toolBar.addSeparator();

		// Holds the table and the row-count footer, and is one of the components handed to the
		// worker on first open.
		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.setLayout(new BorderLayout());
		this.getContentPane().add(listPanel, java.awt.BorderLayout.CENTER);
		table = new JdbTable();
		table.setName("listTable");
		// The table is bound before loadSet opens, so the grid shows the columns defined above as
		// soon as the frame appears.
		table.setDataSet(loadSet);
		// Opened during construction, so the table is bound before the lookups arrive. The
		// picklist sets stay empty until the hook applies them.
		loadSet.open();
		tableScrollPane = new TableScrollPane();

		// The preferred viewport is 35 row heights wide by 20 high; with a 16-pixel row height
		// that is 560 by 320 pixels.
		tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight()
				* (35), table.getRowHeight() * (20)));
		tableScrollPane.setViewportView(table);
		listPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);
		footerPanel = new JPanel();
		FlowLayout panelLayout = new FlowLayout();
		panelLayout.setAlignment(FlowLayout.RIGHT);
		footerPanel.setLayout(panelLayout);
		listPanel.add(footerPanel, java.awt.BorderLayout.SOUTH);
		lineCountCaption = new JLabel();
		lineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		footerPanel.add(lineCountCaption);
		countLabel = new JLabel();
		// Starts at 0, matching the empty dataset, until refreshButtonStates first runs in the
		// open-time hook.
		countLabel.setText(new Integer(0).toString());
		footerPanel.add(countLabel);
		// Empty at build time; it is passed to wireWorker.attachDesktop on first open.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
	}

	/**
	 * Runs on the worker thread. The order of the first nine RecordSets is a contract with
	 * applyLookupData, which reads them back by position; adding, removing or reordering a lookup
	 * must change both methods together.
	 */
	private Object fetchLookupData() throws Exception {
		// vh receives each result set from the services, and emh receives the error message text
		// when a call reports failure.
		VariantHolder vh = new VariantHolder();
		RecordSet[] lookupData = new RecordSet[9];
		int dataIndex = 0;
		vh.value = new TransientRecordSet[2];
		((TransientRecordSet[]) vh.value)[1] = new TransientRecordSet();
		VariantHolder emh = new VariantHolder();
		// Each code list comes from SysCodeHelper by its code type; the trailing comments name the
		// picklist each slot feeds.
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("DELIV_MTHD"); // delivMthd
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("PCR_LVL"); // pcrLvl
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("PTNR_STATUS"); // ptnrStatus
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("BOOLEAN"); // recruitable
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("UNIT_STATUS"); // unit status
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("LIC_TYPE"); // license type
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("VDR_STATUS"); // VENDER status
		// The PS_ROLE codes are the picklist for PSA_CTLR, which is why applyLookupData loads this
		// slot into psaCtlrSet.
		lookupData[dataIndex++] = SysCodeHelper
				.getRecordSet("PS_ROLE"); // PS_ROLE

		// SD Policy
		vh.value = new TransientRecordSet();
		// Like every other service stub in this frame, it talks to the server through the default
		// consumer's session.
		SdPolicy sdPolicySession = new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(SdPolicy.class);
		// A failed policy list aborts the whole load. The worker's corrector then closes the
		// frame.
		if (!sdPolicySession.list(null, vh, emh))
			throw new RemoteException((String) emh.value);
		lookupData[dataIndex++] = (RecordSet) vh.value;

		// The template is optional. When TEMPLET_VENDER_CODE is blank, venderTemplate stays null
		// and new rows get only the fixed defaults.
		String venderId = SysParameterHelper
				.getValue("TEMPLET_VENDER_CODE");
		// A blank or whitespace-only setting counts as unset; trim is used only for this test, so
		// the code passed to the lookup keeps any surrounding spaces.
		if (venderId != null && venderId.trim().length() > 0) {
			// By default the template vender is looked up under the logged-in user's owner id.
			BigDecimal company_id = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			String domainId = SysParameterHelper
					.getValue("TEMPLET_DOMAIN_ID");
			// When a template domain is configured, the template vender is looked up under that
			// domain's unit instead of the user's OWNER_ID. A failed domain lookup silently keeps
			// OWNER_ID.
			if (domainId.length() > 0) {
				SysDomain sysDoamin = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysDomain.class);
				vh.value = new TransientRecordSet();
				// Only the first returned record's UNIT_ID is taken as the owner for the vender
				// lookup below.
				if (sysDoamin.get(domainId, vh, emh))
					company_id = ((RecordSet) vh.value).getRecord(0).getField(
							"UNIT_ID").getNumber();
			}

			vh.value = new TransientRecordSet();
			SysUnit sysUnit = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysUnit.class);
			// Template lookups that find nothing are not errors; they just leave venderTemplate
			// null.
			if (sysUnit.get(venderId, vh, emh)) {
				// The configured code is first resolved to a unit, whose UNIT_ID together with the
				// owner id forms the two-part key for Vender.get. Example: a code resolving to
				// unit 12 under owner 3 asks for vender {12, 3}.
				BigDecimal venderId1 = ((RecordSet) vh.value).getRecord(0)
						.getField("UNIT_ID").getNumber();

				Vender vender = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vender.class);
				vh.value = new TransientRecordSet();
				if (vender.get(new Object[] { venderId1, company_id }, vh, emh))
					venderTemplate = ((RecordSet) vh.value).getRecord(0);
			}
		}

		// Only the nine picklist sets are returned; the template was written straight into
		// venderTemplate during this job.
		return lookupData;
	}

	/**
	 * Runs on the UI thread, in the hook. Each slot is read in exactly the order fetchLookupData
	 * filled it.
	 */
	private void applyLookupData(Object lookupResult) throws Exception {
		// A shorter or reordered array would load the wrong codes into a picklist or fail with an
		// index error, which the hook reports before closing the frame.
		RecordSet[] rsa = (RecordSet[]) lookupResult;

		int i = 0;

		DataSetHelper.loadFromRecordSet(delivMthdSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(pcrLvlSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(ptnrStatusSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(booleanSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(unitStatusSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(licTypeSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(vdrStatusSet, rsa[i++]);
		DataSetHelper.loadFromRecordSet(psaCtlrSet, rsa[i++]);

		// The ninth slot, the SD policy list, comes last, after the eight code lists, exactly as
		// fetchLookupData stored it.
		DataSetHelper.loadFromRecordSet(sdPolicySet, rsa[i++]);
	}

	/**
	 * Asks SysUserPaHelper whether the user holds VENDER_LOAD, with Global.UNKNOWN_ID as the
	 * target. The error holder is never read, so a refusal shows no message here and only leaves
	 * canEdit false.
	 */
	private void checkUserPrivilege() throws Exception {
		VariantHolder e = new VariantHolder();
		canEdit = SysUserPaHelper.validate(null, "VENDER_LOAD",
				Global.UNKNOWN_ID, e);
	}

	/**
	 * Remove, Clear and Ditto need a posted row or a new row being edited; Generate needs at least
	 * one posted row. The count label shows posted rows only.
	 */
	private void refreshButtonStates() {
		// New stays enabled in every state; its handler itself ignores clicks while loadSet is
		// closed.
		newAction.setEnabled(true);
		// Example: no posted rows but a new row being edited gives Remove, Clear and Ditto enabled
		// and Generate disabled, with the count still showing 0.
		removeAction.setEnabled(loadSet.getRowCount() > 0
				|| loadSet.isEditingNewRow());
		clearAction.setEnabled(removeAction.isEnabled());
		dittoAction.setEnabled(removeAction.isEnabled());
		generateAction.setEnabled(loadSet.getRowCount() > 0);
		countLabel.setText(Integer.toString(loadSet.getRowCount()));
	}

	/**
	 * A row cannot be added or updated while any of these code columns is an empty string. The
	 * first empty column found is the one reported.
	 */
	private void checkRequiredColumns(DataSet ds, ReadWriteRow newRow,
			ReadRow oldRow) throws Exception {

		// Checks run in this order and stop at the first failure, so with both VENDER_NUM and
		// VENDER_CODE blank only VENDER_NUM is reported.
		if (newRow.getString("VENDER_NUM").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("VENDER_NUM"));
		}
		if (newRow.getString("VENDER_CODE").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("VENDER_CODE"));
		}
		if (newRow.getString("VENDER_NAME").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("VENDER_NAME"));
		}
		if (newRow.getString("PSA_CTLR").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("PSA_CTLR"));
		}
		if (newRow.getString("VDR_STATUS").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("VDR_STATUS"));
		}
		if (newRow.getString("PTNR_STATUS").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("PTNR_STATUS"));
		}
		if (newRow.getString("RECRUITABLE").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("RECRUITABLE"));
		}
		if (newRow.getString("SHARED").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("SHARED"));
		}
		if (newRow.getString("UNIT_STATUS").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("UNIT_STATUS"));
		}
	}

	/**
	 * Fills the row that insertRow just created from a row snapshot taken by the ditto action. The
	 * inserted listener has already run by now, so these copied values override the fixed defaults
	 * and the template.
	 */
	private void applyPendingRecord() {
		// Without a ditto snapshot, a plain New leaves the row as the inserted listener filled it.
		if (pendingRecord == null)
			return;

		// copy only non-calculated columns from the row being duplicated
		for (int i = 0; i < loadSet.getColumnCount(); ++i) {
			// Calculated columns, such as the picklist description with a non-zero calc type, are
			// skipped; they are derived from the code columns that are copied.
			if (loadSet.getColumn(i).getCalcType() != 0)
				continue;

			// Columns are matched by name; the snapshot's format was built from loadSet's own
			// metadata, so each non-calculated column finds its field.
			Variant v = new Variant();
			DataSetHelper.loadValueFromField(0, v, pendingRecord.getField(loadSet.getColumn(i).getColumnName()));
			// Writing by column index targets the newly inserted row, which is the current row
			// right after insertRow.
			loadSet.setVariant(i, v);
		}

		// Cleared so that only the one insert following a ditto is prefilled; a plain New gets a
		// blank row.
		pendingRecord = null;
	}

	/**
	 * Drives the frame's lifecycle: first open starts the load, closing interrupts it and
	 * disposes, and closed releases what open registered.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Setup runs only on the first open. Lookups and the privilege check run on the worker;
		 * the frame becomes usable only after the hook succeeds.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen)
				return;

			// Before any job starts, the worker receives the frame title, the south panel, and the
			// toolbar, list and footer components.
			wireWorker.attachDesktop(getTitle(), 3,
					southPanel, new Component[] { toolBar, listPanel,
							footerPanel });
			// loadSet is registered against this frame before the job starts, so the registration
			// is already in place when rows can first be edited.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { loadSet }, VenderLoadFrame.this);
			// The privilege check runs after the lookups, so a lookup failure skips it; both
			// results are ready by the time the hook runs.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object lookupData = fetchLookupData();
					checkUserPrivilege();
					return lookupData;
				}
			});
			// If the worker fails or is cancelled, the listeners are detached and the frame
			// closes, because the picklists would be empty.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable t) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// The resumer path does exactly what the corrector does: clear all three callbacks and
			// close the frame.
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The callbacks are cleared first because Generate later installs only a
					// worker and a hook; a leftover open-time corrector or resumer would otherwise
					// close the frame on those paths of a Generate job.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// firstOpen is cleared only on success, before applying the data, so later
					// open events never restart the load.
					firstOpen = false;
					boolean ok = true;
					try {
						applyLookupData(result);
					} catch (Exception e) {
						ok = false;
						// The error is shown before the close below, so the user sees why the
						// frame went away.
						JOptionPane.showMessageDialog(VenderLoadFrame.this,
								ExceptionFormat.format(e), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					// Without the VENDER_LOAD privilege, or when the lookup data could not be
					// applied, the frame closes instead of allowing edits.
					if (!canEdit || !ok)
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					else {
						refreshButtonStates();
					}
				}
			});
			wireWorker.start();
		}

		/**
		 * The load is interrupted before dispose so that a late hook does not touch a disposed
		 * frame.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			wireWorker.interrupt();
			dispose();
		}

		/**
		 * Also disposes a floating toolbar window, if the toolbar was dragged out, and releases
		 * the dataset's exception registration made on open.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container w = toolBar.getTopLevelAncestor();
			if (w instanceof Window)
				((Window) w).dispose();

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { loadSet });
		}
	}

	/**
	 * Keeps the toolbar and count in step with loadSet and stops posting into a closed dataset.
	 */
	private class MasterDataSetChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			// Events with ID 3 are ignored, so they do not refresh the buttons.
			if (e.getID() == 3)
				return;
			refreshButtonStates();
		}

		/**
		 * Posting is skipped once the dataset is closed, for example while the frame is being torn
		 * down.
		 */
		public void postRow(DataChangeEvent e) throws Exception {
			// The dataset checked is the one the table currently shows, falling back to loadSet
			// when the table has none.
			DataSet ds = table.getDataSet();
			if (ds == null)
				ds = loadSet;
			if (!ds.isOpen())
				return;

			super.postRow(e);
		}
	}

	/**
	 * Applies new-row defaults and the template on insert, and enforces the required columns on
	 * every add and update.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * Every new row starts with status "A", shared and recruitable "T", and PSA_CTLR "E".
		 * These values satisfy checkRequiredColumns for those columns.
		 */
		public void inserted(DataSet ds) {
			ds.setString("VDR_STATUS", "A");
			ds.setString("PTNR_STATUS", "A");
			ds.setString("UNIT_STATUS", "A");
			ds.setString("SHARED", "T"); // New Vender as Shared by Default
			ds.setString("RECRUITABLE", "T"); // New Vender as Recruitable by
			// Default
			ds.setString("PSA_CTLR", "E"); // New Vender is by Default the PS
			// Role code of E

			if (venderTemplate != null) {
				// Template values are applied after the fixed defaults, so a template that carries
				// VDR_STATUS, SHARED or another defaulted field replaces the default. The names
				// skipped below keep the identity, the required code, number and name, and the
				// audit fields out of the copy, leaving those to the user or a lookup.
				for (int i = 0; i < venderTemplate.fieldCount(); ++i) {
					String fn = venderTemplate
							.getFormat().getFields().get(i).getName();

					if (fn.equals("VENDER_ID"))
						continue;

					if (fn.equals("VENDER_CODE"))
						continue;

					if (fn.equals("VENDER_NUM"))
						continue;

					if (fn.equals("VENDER_NAME"))
						continue;

					if (fn.equals("OPR_ID"))
						continue;

					if (fn.equals("OPR_CODE"))
						continue;

					if (fn.equals("OPR_NAME"))
						continue;

					if (fn.equals("UPD_TIME"))
						continue;

					// Template fields with no matching column in loadSet are ignored.
					if (ds.hasColumn(fn) == null)
						continue;

					ds.setVariant(
							fn,
							DataSetHelper.getValueFromField(ds.getColumn(fn)
									.getDataType(), venderTemplate
									.getField(fn)));
				}
			}

			// Refreshed here because the new row is being edited but not yet posted, which is what
			// enables Remove, Clear and Ditto.
			refreshButtonStates();
		}

		/**
		 * Validation runs on both add and update, so a row can never be posted with a required
		 * column blank.
		 */
		public void adding(DataSet ds, ReadWriteRow insertRow) throws Exception {
			checkRequiredColumns(ds, insertRow, null);
		}

		public void updating(DataSet ds, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			checkRequiredColumns(ds, newRow, oldRow);
		}
	}

	private class MasterDataSetAddressColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * The address editor edits POSTCODE, PROVINCE, CITY, DISTRICT and ADDRESS together. The
		 * returned variant is the column's value after all five are written; a cancelled edit
		 * returns null and changes nothing.
		 */
		public Variant customEdit(DataSet ds, Column col) {
			// The semicolon-separated list is used both to read the current values and to write
			// the edited ones, so the editor reads and writes the same five columns.
			String columns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
			HashMap address = AddressEditor.defaultEditor.edit(
					VenderLoadFrame.this, "SYS_UNIT.ADDRESS", AddressEditor
							.getAddress(ds, columns));
			if (address != null) {
				AddressEditor.setAddress(ds, columns, address);
				Variant v = new Variant();
				// The value returned is whatever the edited column holds in the row after
				// setAddress has written it.
				v.setString(ds.getString(col.getColumnName()));
				return v;
			} else
				return null;
		}
	}

	/**
	 * Opens the unit picker for "WH" units of the logged-in OWNER_ID. The chosen record is kept so
	 * the change listener can use it without a second server call.
	 */
	private class MasterDataSetCpdPuWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				// Only the first selected record is used; it is cached for the change listener.
				cpdPuWarehRecord = rs.getRecord(0);
				v.setString(cpdPuWarehRecord.getField("UNIT_NUM")
								.getString());
			}
			// A cancelled dialog returns null, which leaves the cell as it was.
			return v;
		}
	}

	private class MasterDataSetCpdPuWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			// Skipped while the vender-code lookup is copying a whole record into the row, so
			// copied values are not looked up a second time.
			if (updatingFromLookup)
				return;

			// An emptied number also clears the hidden id and the name, so the row never keeps an
			// id for a warehouse it no longer shows.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("CPD_PU_WAREH_ID");
				ds.setAssignedNull("CPD_PU_WAREH_NAME");
			} else {
				// The server lookup is skipped only when the pick dialog has just chosen this same
				// number. A typed or changed number always goes to the server, limited to "WH"
				// units of the current OWNER_ID.
				if (cpdPuWarehRecord == null
						|| !cpdPuWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						// A failed lookup rethrows the server's message; the catch wraps any
						// exception as a data-aware error on this column, which rejects the new
						// value.
						if (!SysUnitHelper.get(((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")),
								newValue.toString(), "WH", true,
								VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						// Only the first match is used, and the number written back is the
						// server's UNIT_NUM, so the row stores the unit's exact number.
						cpdPuWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(cpdPuWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				// Both paths meet here with a record in hand, picked or looked up; its UNIT_ID and
				// UNIT_NAME fill the hidden id and the display name.
				ds.setBigDecimal("CPD_PU_WAREH_ID", cpdPuWarehRecord.getField(
						"UNIT_ID").getNumber());
				ds.setString("CPD_PU_WAREH_NAME", cpdPuWarehRecord.getField(
						"UNIT_NAME").getString());
				// Clearing the cached pick means the next edit of this column is checked against
				// the server again, not against an older selection.
				cpdPuWarehRecord = null;
			}
		}
	}

	/**
	 * Return-warehouse picker with the same OWNER_ID scope and WH filter as the purchase
	 * warehouse, caching its pick in cpdRpWarehRecord.
	 */
	private class MasterDataSetCpdRpWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				cpdRpWarehRecord = rs.getRecord(0);
				v.setString(cpdRpWarehRecord.getField("UNIT_NUM")
								.getString());
			}

			return v;
		}
	}

	/**
	 * Same rules as the purchase-warehouse listener, for CPD_RP_WAREH_ID and CPD_RP_WAREH_NAME:
	 * skip during copies, null all three on empty, reuse the pick or ask the server, then write id
	 * and name and drop the cache.
	 */
	private class MasterDataSetCpdRpWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("CPD_RP_WAREH_ID");
				ds.setAssignedNull("CPD_RP_WAREH_NAME");
			} else {
				// Example: picking the unit whose UNIT_NUM is W01 puts W01 in the cell and makes
				// no server call; typing W02 instead sends W02 to SysUnitHelper under the owner.
				if (cpdRpWarehRecord == null
						|| !cpdRpWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")),
								newValue.toString(), "WH", true,
								VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						cpdRpWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(cpdRpWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("CPD_RP_WAREH_ID", cpdRpWarehRecord.getField(
						"UNIT_ID").getNumber());
				ds.setString("CPD_RP_WAREH_NAME", cpdRpWarehRecord.getField(
						"UNIT_NAME").getString());
				cpdRpWarehRecord = null;
			}
		}
	}

	private class MasterDataSetCmsdWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			// Consignment warehouses are picked among "DW" units, not "WH" units, and validated
			// against the same type below.
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")), "DW", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				cmsdWarehRecord = rs.getRecord(0);
				v.setString(cmsdWarehRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * A typed consignment number is looked up only among DW units of the logged-in owner, the same
	 * type its picker offers.
	 */
	private class MasterDataSetCmsdWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("CMSD_WAREH_ID");
				ds.setAssignedNull("CMSD_WAREH_NAME");
			} else {
				if (cmsdWarehRecord == null
						|| !cmsdWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")),
								newValue.toString(), "DW", true,
								VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						cmsdWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(cmsdWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("CMSD_WAREH_ID", cmsdWarehRecord.getField(
						"UNIT_ID").getNumber());
				ds.setString("CMSD_WAREH_NAME", cmsdWarehRecord.getField(
						"UNIT_NAME").getString());
				cmsdWarehRecord = null;
			}
		}
	}

	/**
	 * Forwarder picker for DFLT_FWDR_NUM; the pick is cached in dfltFwdrRecord for the change
	 * listener.
	 */
	private class MasterDataSetDfltFwdrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			// Forwarders are picked among "FW" units of the logged-in owner.
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")), "FW", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltFwdrRecord = rs.getRecord(0);
				v.setString(dfltFwdrRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * Looks up typed forwarder numbers among FW units of the logged-in owner and fills
	 * DFLT_FWDR_ID and DFLT_FWDR_NAME, or nulls both when the number is emptied.
	 */
	private class MasterDataSetDfltFwdrNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_FWDR_ID");
				ds.setAssignedNull("DFLT_FWDR_NAME");
			} else {
				if (dfltFwdrRecord == null
						|| !dfltFwdrRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")),
								newValue.toString(), "FW", true,
								VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltFwdrRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(dfltFwdrRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_FWDR_ID", dfltFwdrRecord.getField(
						"UNIT_ID").getNumber());
				ds.setString("DFLT_FWDR_NAME", dfltFwdrRecord.getField(
						"UNIT_NAME").getString());
				dfltFwdrRecord = null;
			}
		}
	}

	/**
	 * Default purchase-warehouse picker; it offers WH units owned by the row's VENDER_ID and
	 * caches the pick in dfltPuWarehRecord.
	 */
	private class MasterDataSetDfltPuWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltPuWarehRecord = rs.getRecord(0);
				v.setString(dfltPuWarehRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * Fills DFLT_PU_WAREH_ID and DFLT_PU_WAREH_NAME from the cached pick or a server lookup, or
	 * nulls both when the number is emptied.
	 */
	private class MasterDataSetDfltPuWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_PU_WAREH_ID");
				ds.setAssignedNull("DFLT_PU_WAREH_NAME");
			} else {
				if (dfltPuWarehRecord == null
						|| !dfltPuWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						// The owner is the row's VENDER_ID, the same scope the picker uses, so
						// typed and picked numbers are checked against one set of units.
						if (!SysUnitHelper.get(
										ds
												.getBigDecimal("VENDER_ID"),
										newValue.toString(), "WH", true,
										VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltPuWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(dfltPuWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_PU_WAREH_ID", dfltPuWarehRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("DFLT_PU_WAREH_NAME", dfltPuWarehRecord.getField(
						"UNIT_NAME").getString());
				dfltPuWarehRecord = null;
			}
		}
	}

	/**
	 * Default return-warehouse picker, scoped like the other default warehouses by the row's
	 * VENDER_ID, caching into dfltRpWarehRecord.
	 */
	private class MasterDataSetDfltRpWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltRpWarehRecord = rs.getRecord(0);
				v.setString(dfltRpWarehRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * Same pick-or-lookup rule as the other warehouse listeners, writing DFLT_RP_WAREH_ID and
	 * DFLT_RP_WAREH_NAME under the row's VENDER_ID.
	 */
	private class MasterDataSetDfltRpWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_RP_WAREH_ID");
				ds.setAssignedNull("DFLT_RP_WAREH_NAME");
			} else {
				if (dfltRpWarehRecord == null
						|| !dfltRpWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
										ds
												.getBigDecimal("VENDER_ID"),
										newValue.toString(), "WH", true,
										VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltRpWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(dfltRpWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_RP_WAREH_ID", dfltRpWarehRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("DFLT_RP_WAREH_NAME", dfltRpWarehRecord.getField(
						"UNIT_NAME").getString());
				dfltRpWarehRecord = null;
			}
		}
	}

	/**
	 * Default sales-warehouse picker under the row's VENDER_ID; the pick is cached in
	 * dfltSlWarehRecord.
	 */
	private class MasterDataSetDfltSlWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltSlWarehRecord = rs.getRecord(0);
				v.setString(dfltSlWarehRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * Writes DFLT_SL_WAREH_ID and DFLT_SL_WAREH_NAME from the cached pick or from a WH lookup
	 * under the row's VENDER_ID.
	 */
	private class MasterDataSetDfltSlWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_SL_WAREH_ID");
				ds.setAssignedNull("DFLT_SL_WAREH_NAME");
			} else {
				if (dfltSlWarehRecord == null
						|| !dfltSlWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
										ds
												.getBigDecimal("VENDER_ID"),
										newValue.toString(), "WH", true,
										VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltSlWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(dfltSlWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_SL_WAREH_ID", dfltSlWarehRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("DFLT_SL_WAREH_NAME", dfltSlWarehRecord.getField(
						"UNIT_NAME").getString());
				dfltSlWarehRecord = null;
			}
		}
	}

	/**
	 * Picker for DFLT_RS_WAREH_NUM under the row's VENDER_ID; the pick is cached in
	 * dfltRsWarehRecord.
	 */
	private class MasterDataSetDfltRsWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltRsWarehRecord = rs.getRecord(0);
				v.setString(dfltRsWarehRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * Writes DFLT_RS_WAREH_ID and DFLT_RS_WAREH_NAME, following the same empty, cache and lookup
	 * rules as the other warehouse listeners.
	 */
	private class MasterDataSetDfltRsWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_RS_WAREH_ID");
				ds.setAssignedNull("DFLT_RS_WAREH_NAME");
			} else {
				if (dfltRsWarehRecord == null
						|| !dfltRsWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								ds.getBigDecimal("VENDER_ID"),
								newValue.toString(), "WH", true,
								VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltRsWarehRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(dfltRsWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_RS_WAREH_ID", dfltRsWarehRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("DFLT_RS_WAREH_NAME", dfltRsWarehRecord.getField(
						"UNIT_NAME").getString());
				dfltRsWarehRecord = null;
			}
		}
	}

	/**
	 * Picker for DFLT_INF_WAREH_NUM under the row's VENDER_ID; the pick is cached in
	 * dfltInfWarehRecord.
	 */
	private class MasterDataSetDfltInfWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltInfWarehRecord = rs.getRecord(0);
				v.setString(dfltInfWarehRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}
	}

	/**
	 * Writes DFLT_INF_WAREH_ID and DFLT_INF_WAREH_NAME from the cached pick or a WH lookup under
	 * the row's VENDER_ID.
	 */
	private class MasterDataSetDfltInfWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_INF_WAREH_ID");
				ds.setAssignedNull("DFLT_INF_WAREH_NAME");
			} else {
				if (dfltInfWarehRecord == null
						|| !dfltInfWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								ds.getBigDecimal("VENDER_ID"),
										newValue.toString(), "WH", true,
										VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltInfWarehRecord = ((RecordSet) vh.value)
								.getRecord(0);

						newValue.setString(dfltInfWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_INF_WAREH_ID", dfltInfWarehRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("DFLT_INF_WAREH_NAME", dfltInfWarehRecord.getField(
						"UNIT_NAME").getString());
				dfltInfWarehRecord = null;
			}
		}
	}

	/**
	 * Picker for DFLT_TRAN_WAREH_NUM under the row's VENDER_ID; the pick is cached in
	 * dfltTranWarehRecord.
	 */
	private class MasterDataSetDfltTranWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ds.getBigDecimal("VENDER_ID"), "WH", null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				dfltTranWarehRecord = rs.getRecord(0);
				v.setString(dfltTranWarehRecord.getField("UNIT_NUM")
						.getString());
			}

			return v;
		}
	}

	/**
	 * Writes DFLT_TRAN_WAREH_ID and DFLT_TRAN_WAREH_NAME; the last of the six default-warehouse
	 * listeners, all scoped by the row's VENDER_ID.
	 */
	private class MasterDataSetDfltTranWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("DFLT_TRAN_WAREH_ID");
				ds.setAssignedNull("DFLT_TRAN_WAREH_NAME");
			} else {
				if (dfltTranWarehRecord == null
						|| !dfltTranWarehRecord.getField("UNIT_NUM")
								.getString().equals(newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
										ds
												.getBigDecimal("VENDER_ID"),
										newValue.toString(), "WH", true,
										VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						dfltTranWarehRecord = ((RecordSet) vh.value)
								.getRecord(0);

						newValue.setString(dfltTranWarehRecord.getField(
								"UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				ds.setBigDecimal("DFLT_TRAN_WAREH_ID", dfltTranWarehRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("DFLT_TRAN_WAREH_NAME", dfltTranWarehRecord
						.getField("UNIT_NAME").getString());
				dfltTranWarehRecord = null;
			}
		}
	}

	/**
	 * Lets the user pick any unit of the current owner, with no type filter. Only its UNIT_CODE is
	 * returned, and the change listener then resolves it fully.
	 */
	private class MasterDataSetVdrCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			Variant v = null;
			RecordSet rs = SysOwnerUnitSelectDialog.select(VenderLoadFrame.this,
					ownerId, null, null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				// The code returned is UNIT_CODE, the value the change listener then tries as a
				// partner, company and unit code in turn.
				v.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
			}
			return v;
		}
	}

	/**
	 * Resolves a vender code typed or picked into a new row by trying three sources in turn and
	 * copying the first match's fields into the row.
	 */
	private class MasterDataSetVdrCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			// The vender code is resolved only while a new row is being edited. On rows that were
			// already posted, changing the code copies nothing.
			if (!ds.isEditingNewRow())
				return;

			if (newValue.getString().length() == 0) {
				// Emptying the code clears VENDER_ID but keeps VENDER_NAME and any other copied
				// fields, unlike the not-found branch below, which clears the name too.
				newValue.setNull(1);
				ds.setAssignedNull("VENDER_ID");
			} else {
				VariantHolder vh = new VariantHolder();
				vh.value = new TransientRecordSet();
				VariantHolder emh = new VariantHolder();

				BigDecimal ownerId = (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");

				// look the code up as a partner, then as a company, then as a unit
				try {
					// The partner is looked up under the code together with the logged-in owner
					// id.
					Partner partner = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Partner.class);
					if (partner.get(
							new Object[] { newValue.getString(), ownerId }, vh,
							emh)) {
						Record r = ((RecordSet) vh.value).getRecord(0);

						// Set before copying so that column listeners, such as the warehouse and
						// LM ones, return at once. It is reset in finally so that a failed copy
						// cannot leave validation switched off.
						updatingFromLookup = true;
						try {
							for (int i = 0; i < r.fieldCount(); ++i) {
								String fn = r.getFormat()
										.getFields().get(i).getName();

								// PTNR_ID, PTNR_CODE, PTNR_NAME and PTNR_NUM are renamed onto
								// VENDER_ID, VENDER_CODE, VENDER_NAME and VENDER_NUM; audit fields
								// are skipped; any other field fills a column of the same name, so
								// a PTNR_STATUS field, for example, replaces the A default.
								if (fn.equals("PTNR_ID")) {
									ds.setVariant(
											"VENDER_ID",
											DataSetHelper.getValueFromField(ds
													.getColumn("VENDER_ID")
													.getDataType(), r
													.getField(fn)));
								} else if (fn.equals("PTNR_CODE")) {
									ds
											.setVariant("VENDER_CODE",
													DataSetHelper
															.getValueFromField(
																	ds
																			.getColumn(
																					"VENDER_CODE")
																			.getDataType(),
																	r
																			.getField(fn)));
								} else if (fn.equals("PTNR_NAME")) {
									ds
											.setVariant("VENDER_NAME",
													DataSetHelper
															.getValueFromField(
																	ds
																			.getColumn(
																					"VENDER_NAME")
																			.getDataType(),
																	r
																			.getField(fn)));
								} else if (fn.equals("PTNR_NUM")) {
									ds.setVariant(
											"VENDER_NUM",
											DataSetHelper.getValueFromField(ds
													.getColumn("VENDER_NUM")
													.getDataType(), r
													.getField(fn)));
								} else if (fn.equals("OPR_ID"))
									continue;
								else if (fn.equals("OPR_CODE"))
									continue;
								else if (fn.equals("OPR_NAME"))
									continue;
								else if (fn.equals("UPD_TIME"))
									continue;
								else if (ds.hasColumn(fn) != null)
									ds.setVariant(fn, DataSetHelper
											.getValueFromField(ds.getColumn(fn)
													.getDataType(), r
													.getField(fn)));
							}
						} finally {
							updatingFromLookup = false;
						}
					} else {
						// Only when no partner matches is the code tried as a company, keyed by
						// the code alone without the owner.
						Company company = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Company.class);
						if (company.get(newValue.getString(), vh, emh)) {
							Record r = ((RecordSet) vh.value).getRecord(0);

							updatingFromLookup = true;
							try {
								for (int i = 0; i < r.fieldCount(); ++i) {
									String fn = r
											.getFormat().getFields().get(i)
											.getName();

									// COMPANY_ID becomes VENDER_ID and the company's UNIT_ID is
									// skipped so it cannot land in a column; COMPANY_CODE and
									// COMPANY_NAME fill the vender code and name, and no rename
									// fills VENDER_NUM, so it keeps its current value.
									if (fn.equals("COMPANY_ID")) {
										ds
												.setVariant(
														"VENDER_ID",
														DataSetHelper
																.getValueFromField(
																		ds
																				.getColumn(
																						"VENDER_ID")
																				.getDataType(),
																		r
																				.getField(fn)));
									} else if (fn.equals("UNIT_ID"))
										continue;
									else if (fn.equals("COMPANY_CODE")) {
										ds
												.setVariant(
														"VENDER_CODE",
														DataSetHelper
																.getValueFromField(
																		ds
																				.getColumn(
																						"VENDER_CODE")
																				.getDataType(),
																		r
																				.getField(fn)));
									} else if (fn.equals("COMPANY_NAME")) {
										ds
												.setVariant(
														"VENDER_NAME",
														DataSetHelper
																.getValueFromField(
																		ds
																				.getColumn(
																						"VENDER_NAME")
																				.getDataType(),
																		r
																				.getField(fn)));
									} else if (fn.equals("OPR_ID"))
										continue;
									else if (fn.equals("OPR_CODE"))
										continue;
									else if (fn.equals("OPR_NAME"))
										continue;
									else if (fn.equals("UPD_TIME"))
										continue;
									else if (ds.hasColumn(fn) != null)
										ds
												.setVariant(
														fn,
														DataSetHelper
																.getValueFromField(
																		ds
																				.getColumn(
																						fn)
																				.getDataType(),
																		r
																				.getField(fn)));
								}
							} finally {
								updatingFromLookup = false;
							}
						} else {
							// The last fallback is a unit lookup by code, with the owner and type
							// arguments left null, unlike the warehouse lookups.
							if (SysUnitHelper.get(
											null,
											newValue.toString(),
											null,
											true, VenderLoadFrame.this, vh, emh)) {
								Record r = ((RecordSet) vh.value).getRecord(0);
								// The typed value is replaced by the unit's own UNIT_CODE, so the
								// stored code matches the server's form even if the lookup matched
								// it loosely.
								newValue.setString(r.getField("UNIT_CODE")
										.getString());

								updatingFromLookup = true;
								try {
									for (int i = 0; i < r.fieldCount(); ++i) {
										String fn = r
												.getFormat().getFields().get(i)
												.getName();

										// UNIT_CODE, UNIT_ID and UNIT_NAME fill the vender code,
										// id and name; again no renamed field fills VENDER_NUM.
										if (fn.equals("UNIT_CODE"))
											ds.setVariant("VENDER_CODE",
															DataSetHelper.getValueFromField(
																			ds.getColumn("VENDER_CODE")
																			.getDataType(),
																			r.getField(fn)));
										else if (fn.equals("UNIT_ID"))
											ds.setVariant(
													"VENDER_ID",
													DataSetHelper
															.getValueFromField(
																	ds
																			.getColumn(
																					"VENDER_ID")
																			.getDataType(),
																	r
																			.getField(fn)));
										else if (fn.equals("UNIT_NAME"))
											ds
													.setVariant(
															"VENDER_NAME",
															DataSetHelper
																	.getValueFromField(
																			ds
																					.getColumn(
																							"VENDER_NAME")
																					.getDataType(),
																			r
																					.getField(fn)));
										else if (fn.equals("OPR_ID"))
											continue;
										else if (fn.equals("OPR_CODE"))
											continue;
										else if (fn.equals("OPR_NAME"))
											continue;
										else if (fn.equals("UPD_TIME"))
											continue;
										else if (ds.hasColumn(fn) != null)
											ds
													.setVariant(
															fn,
															DataSetHelper
																	.getValueFromField(
																			ds
																					.getColumn(
																							fn)
																					.getDataType(),
																			r
																					.getField(fn)));
									}
								} finally {
									updatingFromLookup = false;
								}
							} else {
								// No source knows the code. The code stays as typed, but the id
								// and name are cleared so no earlier lookup result is left behind.
								ds.setAssignedNull("VENDER_ID");
								ds.setAssignedNull("VENDER_NAME");
							}
						}
					}
				} catch (Exception e) {
					// Lookup errors on the vender code are reported with code 10, not the 1004 the
					// other lookup columns use.
					throw new DataAwareException(
							10, e
									.getMessage(), col);
				}
			}

			// Refreshed after every resolution because filling VENDER_ID can change what the
			// toolbar should allow.
			refreshButtonStates();
		}
	}

	/**
	 * Personnel picker for LM_CODE; the chosen record is cached in lmRecord so the change listener
	 * can skip its server lookup.
	 */
	private class MasterDataSetLmCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			Variant v = null;
			RecordSet rs = SysPersonnelSelectDialog.select(
					VenderLoadFrame.this, null, false, true);
			if (rs != null) {
				v = new Variant(Variant.STRING);
				lmRecord = rs.getRecord(0);
				v
						.setString(lmRecord.getField("PRSNL_CODE")
								.getString());
			}

			return v;
		}
	}

	/**
	 * Resolves the LM code through the cached pick or SysPersonnelHelper, then writes LM_ID and
	 * LM_NAME, or nulls both when the code is emptied.
	 */
	private class MasterDataSetLmCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newValue)
				throws Exception {
			if (updatingFromLookup)
				return;

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("LM_ID");
				ds.setAssignedNull("LM_NAME");
			} else {
				// Same caching rule as the warehouses: the lookup is skipped only when the
				// personnel picker has just chosen this exact PRSNL_CODE.
				if (lmRecord == null
						|| !lmRecord.getField("PRSNL_CODE").getString().equals(
								newValue.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder emh = new VariantHolder();

					try {
						// Typed codes are checked with SysPersonnelHelper; a failure is reported
						// on this column with code 1004, like the warehouse lookups.
						if (!SysPersonnelHelper.get(null, newValue.toString(),
								null, true, VenderLoadFrame.this, vh, emh))
							throw new Exception((String) emh.value);

						lmRecord = ((RecordSet) vh.value).getRecord(0);

						newValue.setString(lmRecord.getField("PRSNL_CODE")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col);
					}
				}

				// LM_ID and LM_NAME come from PRSNL_ID and FULL_NAME of the personnel record, not
				// from fields named like the columns.
				ds.setBigDecimal("LM_ID", lmRecord.getField("PRSNL_ID")
						.getNumber());
				ds.setString("LM_NAME", lmRecord.getField("FULL_NAME")
						.getString());
				lmRecord = null;
			}
		}
	}

	/**
	 * Toolbar action that empties loadSet in one step.
	 */
	private class ClearAction extends AbstractAction {
		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime())
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every row, including ones not yet generated, without asking.
			loadSet.deleteAllRows();
		}
	}

	/**
	 * Close fires the same INTERNAL_FRAME_CLOSING event as the close box, so the running job is
	 * interrupted before dispose.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Duplicates the selected row into a new one through pendingRecord and the New action.
	 */
	private class DittoAction extends AbstractAction {
		DittoAction() {
			super(DataModel.getDefault().getCaption("DITTO"),null);
    		if (!Beans.isDesignTime())
    			putValue(AbstractAction.SMALL_ICON,
    					new ImageIcon(getClass().getClassLoader().getResource(
    							"com/jalratro/workbench/resources/buttons/copy.png")));
    		putValue(AbstractAction.SHORT_DESCRIPTION,
    				DataModel.getDefault().getCaption("DITTO"));
		}

		/**
		 * Copies the selected row into a Record, then clicks New, so the new row goes through
		 * insertRow and the inserted defaults before the copy is applied. Nothing happens without
		 * a selection.
		 */
		public void actionPerformed(ActionEvent e) {
			if (table.getSelectedRowCount() <= 0)
				return;

			// The table's selected row index is used as the loadSet row to copy.
			DataRow sourceRow = new DataRow(loadSet);
			loadSet.getDataRow(table.getSelectedRow(), sourceRow);

			// A record format built from loadSet's metadata gives the snapshot one field per
			// column, with the names applyPendingRecord reads back.
			RecordFormat recordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(loadSet, recordFormat);
			pendingRecord = new Record(recordFormat);
			DataSetHelper.saveRowToRecord(sourceRow, pendingRecord);

			// If loadSet is closed, NewAction returns early, so the snapshot stays in
			// pendingRecord and prefills the next successful New instead.
			newButton.doClick();
		}

	}
	/**
	 * Import is delegated entirely to the table; this frame adds no file parsing or column mapping
	 * of its own.
	 */
	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime())
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/import.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			table.loadFromFile();
		}
	}

	/**
	 * Sends the whole batch to the VenderLoad service on the shared worker, then clears the rows
	 * and confirms.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime())
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/generate.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("GENERATE"));
		}

		/**
		 * The edit in progress is posted first so it is included. An empty set sends nothing and
		 * still reaches the hook, which clears the set.
		 */
		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					if (loadSet.isEditing())
						loadSet.post();

					if (loadSet.getRowCount() <= 0)
						return null;

					VariantHolder vh = new VariantHolder();
					RecordSet p = new RecordSet();
					// All rows are sent in one call; the server either generates the whole batch
					// or returns an error message in vh.
					DataSetHelper.saveToRecordSet(loadSet, p, true, null);

					VenderLoad venderLoad = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(VenderLoad.class);
					// The service reports failure through its return value and puts its message
					// text in vh, which becomes the exception.
					if (!venderLoad.generate(null, p, vh))
						throw new Exception((String) vh.value);

					// The hook ignores its argument, so nothing needs to be returned.
					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Rows are cleared only after a successful generate, so a failed call leaves
					// them in place for correction.
					loadSet.deleteAllRows();
					table.setDataSet(loadSet);
					// MSG_DONE is shown only on this success path, after the rows are gone.
					JOptionPane.showMessageDialog(VenderLoadFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Inserts a row, and after a ditto fills it from the snapshot.
	 */
	private class NewAction extends AbstractAction {
		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime())
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW"));
		}

		/**
		 * Does nothing before the dataset is opened. Otherwise it inserts a row, and after a ditto
		 * it prefills that row.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!loadSet.isOpen())
				return;

			// insertRow(false) inserts after the current row and fires the inserted listener,
			// which applies defaults and the template before applyPendingRecord runs.
			loadSet.insertRow(false);

			applyPendingRecord();
		}
	}

	/**
	 * Deletes loadSet's current row, the one under the dataset cursor, with no confirmation.
	 */
	private class RemoveAction extends AbstractAction {
		RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime())
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			loadSet.deleteRow();
		}
	}
}
