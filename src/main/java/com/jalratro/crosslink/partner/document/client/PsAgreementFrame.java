/*
 * Builds an editing form for agreements between a vender unit and a vendee unit: a master row of
 * rates and references, plus three detail grids of discount, return-rate and tax lines. jbInit
 * defines the columns, pick lists and bound widgets. prepareData fetches the lookup lists and
 * feature switches, and prepared loads them, hiding columns, removing tabs and filtering category
 * lists by those switches. Change listeners turn typed or picked unit numbers and category ids
 * into ids and names through remote lookups; they share cached Record fields with the pickers and
 * a loading flag that silences nested edits. validateMaster, validateDetail and showRowStatus
 * apply the same switches and the owner's control of the row.
 */
package com.jalratro.crosslink.partner.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.partner.config.intf.RtcType;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PsAgreementFrame extends MasterDetailFrame {
	/**
	 * These eight actions are built by field initializers, so they exist before the constructor
	 * body runs jbInit and binds the toolbar buttons to them. The four Rtr actions serve the
	 * return-rate table and the four Tr actions serve the tax table. linkDetailDataSets files each
	 * one under its data set in the base frame's action maps, next to the actions of the inherited
	 * discount table.
	 */
	PsaRtrDetailNewAction psaRtrNewAction = new PsaRtrDetailNewAction();
	PsaRtrDetailBatchAction psaRtrBatchAction =
	    new PsaRtrDetailBatchAction();
	PsaRtrDetailDeleteAction psaRtrDeleteAction =
	    new PsaRtrDetailDeleteAction();
	PsaRtrDetailClearAction psaRtrClearAction =
	    new PsaRtrDetailClearAction();
	PsaTrDetailNewAction psaTrNewAction = new PsaTrDetailNewAction();
	PsaTrDetailBatchAction psaTrBatchAction = new PsaTrDetailBatchAction();
	PsaTrDetailDeleteAction psaTrDeleteAction =
	    new PsaTrDetailDeleteAction();
	PsaTrDetailClearAction psaTrClearAction = new PsaTrDetailClearAction();
	protected GridBagLayout masterPanelLayout;
	protected JdbButton rtPrlRefNumButton;
	protected JPanel rtPrlRefNumPanel;
	protected JdbButton slPrlRefNumButton;
	protected JPanel slPrlRefNumPanel;
	protected JdbButton puPrlRefNumButton;
	protected JdbButton tranUnitCodeButton;
	protected JPanel puPrlRefNumPanel;
	protected JPanel tranUnitCodePanel;
	protected JdbButton vendeeNumButton;
	protected JPanel vendeeNumPanel;
	protected JdbButton venderNumButton;
	protected JPanel venderNumPanel;
	protected JPanel chaPanelYPaddingPanel;
	protected JLabel psRtrDetailRowCountLabel;
	protected JLabel psRtrDetailRowCountPromptLabel;
	protected JPanel psRtrDetailSummaryFixedPanel;
	protected JPanel psRtrDetailFooterPanel;
	protected JdbTable psaRtrDetailTable;
	protected TableScrollPane psaRtrDetailTablePane;
	protected JButton psaRtrDetailClearButton;
	protected JButton psaRtrDetailDeleteButton;
	protected JButton psaRtrDetailBatchButton;
	protected JButton psaRtrNewButton;
	protected JToolBar psaRtrDetailToolBar;
	protected JPanel psaRtrDetailPanel;
	protected JLabel psTrDetailRowCountLabel;
	protected JLabel psTrDetailRowCountPromptLabel;
	protected JPanel psTrDetailSummaryFixedPanel;
	protected JPanel psTrDetailFooterPanel;
	protected JdbTable psaTrDetailTable;
	protected TableScrollPane psaTrDetailTablePane;
	protected JButton psaTrDetailClearButton;
	protected JButton psaTrDetailDeleteButton;
	protected JButton psaTrDetailBatchButton;
	protected JButton psaTrNewButton;
	protected JToolBar psaTrDetailToolBar;
	protected JPanel psaTrDetailPanel;
	protected JdbTextField stlDlyDaysField;
	protected JdbTextField licFeeField;
	protected JLabel stlDlyDaysLabel;
	protected JLabel licFeeLabel;
	protected JdbTextField psPrlRefNameField;
	protected JdbTextField rtPrlRefNumField;
	protected JLabel psPrlRefNamelabel;
	protected JLabel rtPrlRefNumLabel;
	protected JdbTextField authAreaField;
	protected JLabel authAreaLabel;
	protected JdbComboBox authModeCombo;
	protected JLabel authModeLabel;
	protected JdbComboBox manModeCombo;
	protected JLabel manModeLabel;
	protected JdbComboBox rtnCtrCombo;
	protected JdbTextField rtnAcRateField;
	protected JLabel rtnAcRateLabel;
	protected JLabel rtnCtrlLabel;
	protected JdbTextField dfltRtnaRateField;
	protected JdbTextField rwdEncRateField;
	protected JdbTextField dfltDiscRateField;
	protected JLabel dfltRtnaRateLabel;
	protected JLabel rwdEncRateLabel;
	protected JLabel dfltDiscRateLabel;
	protected JdbTextField dfltTaxRateField;
	protected JLabel dfltTaxRateLabel;
	protected JdbTextField slPrlRefNameField;
	protected JdbTextField tranUnitNameField;
	protected JdbComboBox dfltPscTypeCombo;
	protected JdbComboBox dfltRtcTypeCombo;
	protected JdbTextField slPrlRefNumField;
	protected JLabel slPrlRefNameLabel;
	protected JLabel tranUnitNameLabel;
	protected JLabel dfltPscTypeLabel;
	protected JLabel dfltRtcTypeLabel;
	protected JLabel slPrlRefNumLabel;
	protected JLabel tranUnitCodeLabel;
	protected JdbTextField puPrlRefNameField;
	protected JdbTextField tranUnitCodeField;
	protected JdbTextField puPrlRefNumField;
	protected JLabel puPrlRefNameLabel;
	protected JLabel tranUnitIdLabel;
	protected JLabel puPrlRefNumLabel;
	protected JdbDatePicker expdDatePicker;
	protected JdbDatePicker effDatePicker;
	protected JLabel expdDateLabel;
	protected JLabel effDateLabel;
	protected JdbTextField vdePsaNumField;
	protected JLabel vdePsaNumLabel;
	protected JdbTextField vdrPsaNumField;
	protected JLabel vdrPsaNumLabel;
	protected JPanel chaPanel;
	protected JPanel psaPanel;
	protected JdbTextField psaCtlrField;
	protected JLabel psaCtlrLabel;
	protected JdbTextField vendeeNameField;
	protected JLabel vendeeNameLabel;
	protected JdbTextField vendeeNumField;
	protected JLabel vendeeNumLabel;
	protected JdbTextField venderNameField;
	protected JLabel venderNameLabel;
	protected JdbTextField venderNumField;
	protected JLabel venderNumLabel;
	protected JLabel psDpstRateLabel;
	protected JdbTextField psDpstRateField;
	protected JLabel psGmRateLabel;
	protected JdbTextField psGmRateField;
	protected JLabel dfltIsCmsLabel;
	protected JdbComboBox dfltIsCmsCombo;
	private JdbTextField updTimeField;
	private JLabel updTimeLabel;
	private JdbLabel oprCodeLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JPanel formFooterOprPanel;
	/**
	 * Guard flag read at the start of every change listener's validate in this class; while it is
	 * true the listener returns at once, with no lookup and no writes. The vender and vendee
	 * listeners raise it while they write the opposite side's id, number and name. Writing
	 * VENDER_NUM or VENDEE_NUM there therefore does not start the other listener's remote lookup
	 * and its own owner swap.
	 */
	protected boolean loading = false;
	/**
	 * Each field carries one unit record from a column's custom edit picker to the change listener
	 * of the same column. customEdit stores the picked record, and the listener reuses it when its
	 * UNIT_NUM equals the incoming text (UNIT_CODE for tranUnitRecord). After copying the id and
	 * name, the listener sets the field back to null. psPrlRefRecord serves the RT_PRL_REF_NUM
	 * column.
	 */
	protected Record vendeeRecord = null,
	    venderRecord = null,
	    puPrlRefRecord = null,
	    slPrlRefRecord = null,
	    tranUnitRecord = null,
	    psPrlRefRecord = null;
	
	/**
	 * The two extra detail grids hold return-rate lines and tax lines. They sit beside the
	 * inherited detailDataSet, which holds the discount lines. jbInit gives both their columns and
	 * opens them, and linkDetailDataSets registers them with the base frame's maps.
	 */
	protected StorageDataSet psaRtrDetailDataSet;
	protected StorageDataSet psaTrDetailDataSet;
	/**
	 * These lookup sets back the pick lists. jbInit creates them empty so the PickListDescriptors
	 * can reference them, and prepared fills them from the record sets that prepareData gathered.
	 */
	protected StorageDataSet psaCtrlDataSet;
	protected StorageDataSet pscTypeDataSet;
	protected StorageDataSet rtnCtrlDataSet;
	protected StorageDataSet dfltIsCmsDataSet;
	protected StorageDataSet manModeDataSet;
	protected StorageDataSet authModeDataSet;
	protected StorageDataSet rtcTypeDataSet;
	/**
	 * pscTypeExtDataSet receives the PSC types plus each RTC type whose code is absent from the
	 * PSC list. The discount and tax type columns pick from it. The default PSC type combo and the
	 * return-rate type column use pscTypeDataSet instead.
	 */
	protected StorageDataSet pscTypeExtDataSet;
	/**
	 * These are the category pick-list sources. prodCatDrDataSet feeds the discount table,
	 * prodCatTrDataSet the return-rate table and prodCatRtrDataSet the tax table. In prepared,
	 * each is filtered by the definition of the table it feeds: discount, return-rate and tax
	 * respectively.
	 */
	protected StorageDataSet prodCatDrDataSet;
	protected StorageDataSet prodCatTrDataSet;
	protected StorageDataSet prodCatRtrDataSet;
	
	/**
	 * Feature switches read from system parameters. Six start true and drPriceScopeEnabled starts
	 * false, and prepareData overwrites all seven. prepared, validateMaster and validateDetail all
	 * read them, so changing one affects both which columns and tabs show and which values are
	 * demanded at save.
	 */
	private boolean drPscTypeEnabled = true,
	    drProdCatEnabled = true, rtrPscTypeEnabled = true,
	    rtrProdCatEnabled = true, trPscTypeEnabled = true,
	    trProdCatEnabled = true, drPriceScopeEnabled;
	/**
	 * Category definitions per tab, kept as raw parameter text that may be null. A null, empty or
	 * PROD_CAT_ID value keeps plain id entry. A value starting with PROD_CAT_ID@ filters the
	 * category list by id length and may carry a caption in braces. Any other value names a
	 * product attribute whose system code list replaces the category pick list.
	 */
	private String drProdCatDefinition, trProdCatDefinition,
	    rtrProdCatDefinition;
	
	/**
	 * Errors from building the layout are printed rather than thrown, so the frame still opens.
	 * The first tab is selected after pack(), once all tabs have been inserted.
	 */
	public PsAgreementFrame() {
		// These bounds are only a starting size, because pack() below resizes the frame to the
		// preferred sizes that jbInit sets on the panes and tables.
		this.setBounds(0, 0, 700, 675);
		
		try {
			this.jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.pack();
		// Index 0 is the BASIC tab, which jbInit inserts ahead of the inherited detail tab.
		// prepared removes only the discount, return-rate and tax tabs, never this one.
		this.detailPane.setSelectedIndex(0);
	}
	
	/**
	 * This builds the master, discount, return-rate and tax data sets with their columns and
	 * lookups, then lays out the form.
	 */
	private void jbInit() throws Exception {
		// Every lookup data set is created before any column is defined, because the
		// PickListDescriptor constructors below take these sets as arguments. They stay empty
		// until prepared loads them.
		this.psaCtrlDataSet = new StorageDataSet();
		this.authModeDataSet = new StorageDataSet();
		this.manModeDataSet = new StorageDataSet();
		this.rtnCtrlDataSet = new StorageDataSet();
		this.dfltIsCmsDataSet = new StorageDataSet();
		this.pscTypeDataSet = new StorageDataSet();
		this.rtcTypeDataSet = new StorageDataSet();
		this.pscTypeExtDataSet = new StorageDataSet();
		this.prodCatDrDataSet = new StorageDataSet();
		this.prodCatTrDataSet = new StorageDataSet();
		this.prodCatRtrDataSet = new StorageDataSet();
		
		// The id columns are hidden with setVisible(0). Each visible number column keeps its id
		// filled through its change listener.
		Column venderIdColumn = new Column();
		{
			venderIdColumn.setVisible(0);
			venderIdColumn.setModel("PSA.VENDER_ID");
		}
		
		// The vender number column has a custom edit listener, which opens the unit picker, and a
		// change listener. The change listener resolves the typed or picked number into VENDER_ID
		// and VENDER_NAME and makes the current owner the vendee.
		Column venderNumColumn = new Column();
		{
			venderNumColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.MasterDataSetVenderNumColumnCustomEditListener());
			venderNumColumn.setCustomEditable(true);
			venderNumColumn
			    .addColumnChangeListener(new PsAgreementFrame.MasterDataSetVenderNumColumnChangeListener());
			venderNumColumn.setModel("VENDER.VENDER_NUM");
			venderNumColumn.setColumnName("VENDER_NUM");
		}
		
		Column venderNameColumn = new Column();
		{
			venderNameColumn.setModel("VENDER.VENDER_NAME");
		}
		
		Column vendeeIdColumn = new Column();
		{
			vendeeIdColumn.setVisible(0);
			vendeeIdColumn.setModel("PSA.VENDEE_ID");
		}
		
		// This mirrors the vender column. The change listener resolves the vendee number into
		// VENDEE_ID and VENDEE_NAME, then makes the current owner the vender and sets PSA_CTLR to
		// R.
		Column vendeeNumColumn = new Column();
		{
			vendeeNumColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.MasterDataSetVendeeNumColumnCustomEditListener());
			vendeeNumColumn.setCustomEditable(true);
			vendeeNumColumn
			    .addColumnChangeListener(new PsAgreementFrame.MasterDataSetVendeeNumColumnChangeListener());
			vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
			vendeeNumColumn.setColumnName("VENDEE_NUM");
		}
		
		Column vendeeNameColumn = new Column();
		{
			vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
		}
		
		// PSA_CTLR is hidden. The vender and vendee change listeners write E or R into it,
		// prepareData makes it part of the master key, and showRowStatus compares it with the
		// owner. The form shows it only through the read-only description field.
		Column psaCtlrColumn = new Column();
		{
			psaCtlrColumn.setVisible(0);
			psaCtlrColumn.setModel("PSA.PSA_CTLR");
		}
		
		// The description column is backed by a pick list. Choosing a description writes the
		// matching CODE into PSA_CTLR.
		Column psaCtlrDescColumn = new Column();
		{
			psaCtlrDescColumn.setPickList(new PickListDescriptor(
			    this.psaCtrlDataSet,
			    new String[] { "CODE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "PSA_CTLR" }, "DESCRIPTION", true));
			psaCtlrDescColumn.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
		}
		
		Column vdrPsaNumColumn = new Column();
		{
			vdrPsaNumColumn.setModel("PSA.VDR_PSA_NUM");
		}
		
		Column vdePsaNumColumn = new Column();
		{
			vdePsaNumColumn.setModel("PSA.VDE_PSA_NUM");
		}
		
		Column effDateColumn = new Column();
		{
			effDateColumn.setModel("PSA.EFF_DATE");
		}
		
		Column expdDateColumn = new Column();
		{
			expdDateColumn.setModel("PSA.EXPD_DATE");
		}
		
		Column puPrlRefIdColumn = new Column();
		{
			puPrlRefIdColumn.setVisible(0);
			puPrlRefIdColumn.setModel("PSA.PU_PRL_REF_ID");
		}
		
		// For the PU reference number, the picker and the typed lookup are both scoped to the
		// row's VENDEE_ID with the VD prefix. The listener fills PU_PRL_REF_ID and
		// PU_PRL_REF_NAME, or clears both when the text is emptied.
		Column puPrlRefNumColumn = new Column();
		{
			puPrlRefNumColumn
			    .addColumnChangeListener(new PsAgreementFrame.MasterDataSetPuPrlRefNumColumnChangeListener());
			puPrlRefNumColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.MasterDataSetPuPrlRefNumColumnCustomEditListener());
			puPrlRefNumColumn.setCustomEditable(true);
			puPrlRefNumColumn.setModel("PU_PRL_REF.PU_PRL_REF_NUM");
		}
		
		Column puPrlRefNameColumn = new Column();
		{
			puPrlRefNameColumn.setModel("PU_PRL_REF.PU_PRL_REF_NAME");
		}
		
		Column slPrlRefIdColumn = new Column();
		{
			slPrlRefIdColumn.setVisible(0);
			slPrlRefIdColumn.setModel("PSA.SL_PRL_REF_ID");
		}
		
		// For the SL reference number, lookups are scoped to the row's VENDER_ID with the VE
		// prefix. They fill SL_PRL_REF_ID and SL_PRL_REF_NAME.
		Column slPrlRefNumColumn = new Column();
		{
			slPrlRefNumColumn
			    .addColumnChangeListener(new PsAgreementFrame.MasterDataSetSlPrlRefNumColumnChangeListener());
			slPrlRefNumColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.MasterDataSetSlPrlRefNumColumnCustomEditListener());
			slPrlRefNumColumn.setModel("SL_PRL_REF.SL_PRL_REF_NUM");
		}
		
		Column slPrlRefNameColumn = new Column();
		{
			slPrlRefNameColumn.setModel("SL_PRL_REF.SL_PRL_REF_NAME");
		}
		
		Column dfltDiscRateColumn = new Column();
		{
			dfltDiscRateColumn.setModel("PSA.DFLT_DISC_RATE");
		}
		
		Column dfltTaxRateColumn = new Column();
		{
			dfltTaxRateColumn.setModel("PSA.DFLT_TAX_RATE");
		}
		
		Column psDpstRateColumn = new Column();
		{
			psDpstRateColumn.setModel("PSA.PS_DPST_RATE");
		}
		
		Column psGmRateColumn = new Column();
		{
			psGmRateColumn.setModel("PSA.PS_GM_RATE");
		}
		
		// RTN_CTRL is hidden and is chosen through the RTN_CTRL_DESC pick list, which copies the
		// chosen CODE into it. validateMaster writes N into it when it is still null at save.
		Column rtnCtrlColumn = new Column();
		{
			rtnCtrlColumn.setVisible(0);
			rtnCtrlColumn.setModel("PSA.RTN_CTRL");
		}
		
		Column rtnCtrlDescColumn = new Column();
		{
			rtnCtrlDescColumn.setPickList(new PickListDescriptor(
			    this.rtnCtrlDataSet,
			    new String[] { "CODE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "RTN_CTRL" }, "DESCRIPTION", true));
			rtnCtrlDescColumn.setModel("SYS_CODE_DESC.RTN_CTRL_DESC");
		}
		
		// DFLT_IS_CMS is chosen through a pick list on dfltIsCmsDataSet. prepared fills that set
		// from a copy of the BOOLEAN codes and adds a row with a null CODE, so the combo can also
		// leave the value empty.
		Column dfltIsCmsColumn = new Column();
		{
			dfltIsCmsColumn.setVisible(0);
			dfltIsCmsColumn.setModel("PSA.DFLT_IS_CMS");
		}
		
		Column dfltIsCmsDescColumn = new Column();
		{
			dfltIsCmsDescColumn.setPickList(new PickListDescriptor(
			    this.dfltIsCmsDataSet,
			    new String[] { "CODE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "DFLT_IS_CMS" }, "DESCRIPTION", true));
			dfltIsCmsDescColumn.setModel("SYS_CODE_DESC.DFLT_IS_CMS_DESC");
		}
		
		Column dfltRtnaRateColumn = new Column();
		{
			dfltRtnaRateColumn.setModel("PSA.DFLT_RTNA_RATE");
		}
		
		Column rwdEncRateColumn = new Column();
		{
			rwdEncRateColumn.setModel("PSA.RWD_ENC_RATE");
		}
		
		Column rtnAccRateColumn = new Column();
		{
			rtnAccRateColumn.setModel("PSA.RTN_ACC_RATE");
		}
		
		Column tranUnitIdColumn = new Column();
		{
			tranUnitIdColumn.setModel("PSA.TRAN_UNIT_ID");
		}
		
		// The transport unit column holds a unit code rather than a unit number. Its listeners
		// compare, store and return UNIT_CODE, and they fill TRAN_UNIT_ID and TRAN_UNIT_NAME.
		Column tranUnitCodeColumn = new Column();
		{
			tranUnitCodeColumn
			    .addColumnChangeListener(new PsAgreementFrame.MasterDataSetTranUnitCodeColumnChangeListener());
			tranUnitCodeColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.MasterDataSetTranUnitCodeColumnCustomEditListener());
			tranUnitCodeColumn.setCustomEditable(true);
			tranUnitCodeColumn
			    .setModel("TRAN_UNIT.TRAN_UNIT_CODE");
		}
		
		Column tranUnitNameColumn = new Column();
		{
			tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
		}
		
		Column dfltPscTypeColumn = new Column();
		{
			dfltPscTypeColumn.setModel("PSA.DFLT_PSC_TYPE");
		}
		
		Column pscTypeDescColumn = new Column();
		{
			// Choosing a description copies the PSC_TYPE of the chosen row into DFLT_PSC_TYPE.
			// prepared puts a row with a null type first in pscTypeDataSet, so the combo can clear
			// the default. The RTC pick list below works the same way on rtcTypeDataSet.
			pscTypeDescColumn.setPickList(new PickListDescriptor(
			    this.pscTypeDataSet,
			    new String[] { "PSC_TYPE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "DFLT_PSC_TYPE" }, "DESCRIPTION", true));
			pscTypeDescColumn.setModel("PSC_TYPE.PSC_TYPE_DESC");
		}
		
		Column dfltRtcTypeColumn = new Column();
		{
			dfltRtcTypeColumn.setModel("PSA.DFLT_RTC_TYPE");
		}
		
		Column rtcTypeDescColumn = new Column();
		{
			rtcTypeDescColumn.setPickList(new PickListDescriptor(
			    this.rtcTypeDataSet,
			    new String[] { "RTC_TYPE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "DFLT_RTC_TYPE" }, "DESCRIPTION", true));
			rtcTypeDescColumn.setModel("RTC_TYPE.RTC_TYPE_DESC");
		}
		
		Column authModeColumn = new Column();
		{
			authModeColumn.setVisible(0);
			authModeColumn.setModel("CHA.AUTH_MODE");
		}
		
		Column authModeDescColumn = new Column();
		{
			authModeDescColumn.setPickList(new PickListDescriptor(
			    this.authModeDataSet,
			    new String[] { "CODE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "AUTH_MODE" }, "DESCRIPTION", true));
			authModeDescColumn.setModel("SYS_CODE_DESC.AUTH_MODE_DESC");
		}
		
		Column manModeColumn = new Column();
		{
			manModeColumn.setVisible(0);
			manModeColumn.setModel("CHA.MAN_MODE");
		}
		
		Column manModeDescColumn = new Column();
		{
			manModeDescColumn.setPickList(new PickListDescriptor(
			    this.manModeDataSet,
			    new String[] { "CODE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "MAN_MODE" }, "DESCRIPTION", true));
			manModeDescColumn.setModel("SYS_CODE_DESC.MAN_MODE_DESC");
		}
		
		Column authAreaColumn = new Column();
		{
			authAreaColumn.setModel("CHA.AUTH_AREA");
		}
		
		Column licFeeColumn = new Column();
		{
			licFeeColumn.setModel("CHA.LIC_FEE");
		}
		
		Column rtPrlRefIdColumn = new Column();
		{
			rtPrlRefIdColumn.setVisible(0);
			rtPrlRefIdColumn.setModel("CHA.RT_PRL_REF_ID");
		}
		
		// The RT reference number uses the listener classes named PsPrlRef. They write
		// RT_PRL_REF_ID and RT_PRL_REF_NAME, cache the picked unit in psPrlRefRecord and scope
		// both picker and lookup to VENDER_ID with the VE prefix.
		Column rtPrlRefNumColumn = new Column();
		{
			rtPrlRefNumColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.MasterDataSetPsPrlRefNumColumnCustomEditListener());
			rtPrlRefNumColumn.setCustomEditable(true);
			rtPrlRefNumColumn
			    .addColumnChangeListener(new PsAgreementFrame.MasterDataSetPsPrlRefNumColumnChangeListener());
			rtPrlRefNumColumn.setModel("RT_PRL_REF.RT_PRL_REF_NUM");
		}
		
		Column rtPrlRefNameColumn = new Column();
		{
			rtPrlRefNameColumn.setModel("RT_PRL_REF.RT_PRL_REF_NAME");
		}
		
		Column stlDlyDaysColumn = new Column();
		{
			stlDlyDaysColumn.setModel("CHA.STL_DLY_DAYS");
		}
		
		Column updTimeColumn = new Column();
		{
			updTimeColumn.setModel("PSA.UPD_TIME");
		}
		
		// The operator id is hidden. Its code and name are bound to the two JdbLabels in the form
		// footer, so they are displayed but never edited here.
		Column oprIdColumn = new Column();
		{
			oprIdColumn.setVisible(0);
			oprIdColumn.setModel("PSA.OPR_ID");
		}
		
		Column oprCodeColumn = new Column();
		{
			oprCodeColumn.setModel("OPR.OPR_CODE");
		}
		
		Column oprNameColumn = new Column();
		{
			oprNameColumn.setModel("OPR.OPR_NAME");
		}
		
		// The master data set gets its whole column set here, before masterDataSet is cached into
		// a local variable for the field bindings below.
		this.masterDataSet.setColumns(new Column[] { venderIdColumn,
		    venderNumColumn, venderNameColumn, vendeeIdColumn,
		    vendeeNumColumn, vendeeNameColumn, psaCtlrColumn,
		    psaCtlrDescColumn, vdrPsaNumColumn, vdePsaNumColumn,
		    effDateColumn, expdDateColumn, puPrlRefIdColumn,
		    puPrlRefNumColumn, puPrlRefNameColumn, slPrlRefIdColumn,
		    slPrlRefNumColumn, slPrlRefNameColumn, dfltDiscRateColumn,
		    dfltTaxRateColumn, psDpstRateColumn, psGmRateColumn,
		    rtnCtrlColumn, rtnCtrlDescColumn, dfltIsCmsColumn,
		    dfltIsCmsDescColumn, dfltRtnaRateColumn, rwdEncRateColumn,
		    rtnAccRateColumn, tranUnitIdColumn, tranUnitCodeColumn,
		    tranUnitNameColumn, dfltPscTypeColumn, pscTypeDescColumn,
		    dfltRtcTypeColumn, rtcTypeDescColumn, manModeColumn,
		    authModeColumn, authModeDescColumn, manModeDescColumn,
		    authAreaColumn, licFeeColumn, rtPrlRefIdColumn,
		    rtPrlRefNumColumn, rtPrlRefNameColumn, stlDlyDaysColumn,
		    updTimeColumn, oprIdColumn, oprCodeColumn, oprNameColumn });
		
		StorageDataSet masterDataSet = this.masterDataSet;
		
		// These are the discount-line columns. prepareData keys a discount line by PSC_TYPE,
		// PROD_CAT_ID, MIN_PRICE and MAX_PRICE together, so two lines may share type and category
		// when their price bounds differ.
		Column detPscTypeColumn = new Column();
		{
			detPscTypeColumn.setVisible(0);
			detPscTypeColumn.setModel("PSA_DR.PSC_TYPE");
		}
		
		// The discount and tax tables use the extended type list, which also holds RTC types. The
		// return-rate table uses the plain PSC type list.
		Column detPscTypeDescColumn = new Column();
		{
			detPscTypeDescColumn.setPickList(new PickListDescriptor(
			    this.pscTypeExtDataSet,
			    new String[] { "PSC_TYPE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "PSC_TYPE" }, "DESCRIPTION", true));
			detPscTypeDescColumn.setModel("PSC_TYPE.PSC_TYPE_DESC");
		}
		
		Column detProdCatIdColumn = new Column();
		{
			// Typed category ids are upper-cased before validation. The change listener then
			// normalizes them against the server record.
			detProdCatIdColumn.setCustomEditable(true);
			detProdCatIdColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.DataSetProdCatIdColumnCustomEditListener());
			detProdCatIdColumn
			    .setCharacterCase(CharacterCase.upperCase);
			detProdCatIdColumn
			    .addColumnChangeListener(new PsAgreementFrame.DataSetProdCatIdColumnChangeListener());
			detProdCatIdColumn.setModel("PSA_DR.PROD_CAT_ID");
		}
		
		// The name column shows the category name through a pick list on prodCatDrDataSet, keyed
		// by PROD_CAT_ID. It starts read-only. prepared makes it editable, and may swap its pick
		// list for a system code list, when the discount definition is not plain PROD_CAT_ID.
		Column detProdCatNameColumn = new Column();
		{
			detProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
			detProdCatNameColumn.setPickList(new PickListDescriptor(
			    this.prodCatDrDataSet,
			    new String[] { "PROD_CAT_ID" },
			    new String[] { "PROD_CAT_NAME" },
			    new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
			detProdCatNameColumn.setEditable(false);
		}
		
		Column detMinPriceColumn = new Column();
		{
			detMinPriceColumn.setModel("PSA_DR.MIN_PRICE");
			detMinPriceColumn.setCharacterCase(CharacterCase.upperCase);
		}
		
		Column detMaxPriceColumn = new Column();
		{
			detMaxPriceColumn.setModel("PSA_DR.MAX_PRICE");
			detMaxPriceColumn.setCharacterCase(CharacterCase.upperCase);
		}
		
		Column detDiscRateColumn = new Column();
		{
			detDiscRateColumn.setModel("PSA_DR.DISC_RATE");
		}
		
		this.detailDataSet
		    .setColumns(new Column[] { detPscTypeColumn,
		        detPscTypeDescColumn, detProdCatIdColumn,
		        detProdCatNameColumn, detMinPriceColumn,
		        detMaxPriceColumn, detDiscRateColumn });
		
		// The return-rate set is built like the discount set but has no price bounds. In
		// prepareData its key is PSC_TYPE and PROD_CAT_ID, so each type and category pair may
		// appear on one line only.
		this.psaRtrDetailDataSet = new StorageDataSet();
		
		Column rtrPscTypeColumn = new Column();
		{
			rtrPscTypeColumn.setVisible(0);
			rtrPscTypeColumn.setModel("PSA_RTR.PSC_TYPE");
		}
		
		// Return-rate types pick from pscTypeDataSet, not the extended list. RTC codes that are
		// absent from the PSC list are therefore not offered here, unlike on the discount and tax
		// tables.
		Column rtrPscTypeDescColumn = new Column();
		{
			rtrPscTypeDescColumn.setPickList(new PickListDescriptor(
			    this.pscTypeDataSet,
			    new String[] { "PSC_TYPE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "PSC_TYPE" }, "DESCRIPTION", true));
			rtrPscTypeDescColumn.setModel("PSC_TYPE.PSC_TYPE_DESC");
		}
		
		Column rtrProdCatIdColumn = new Column();
		{
			rtrProdCatIdColumn.setCustomEditable(true);
			rtrProdCatIdColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.DataSetProdCatIdColumnCustomEditListener());
			rtrProdCatIdColumn
			    .setCharacterCase(CharacterCase.upperCase);
			rtrProdCatIdColumn
			    .addColumnChangeListener(new PsAgreementFrame.DataSetProdCatIdColumnChangeListener());
			rtrProdCatIdColumn.setModel("PSA_RTR.PROD_CAT_ID");
		}
		
		Column rtrProdCatNameColumn = new Column();
		{
			rtrProdCatNameColumn.setEditable(false);
			rtrProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
			rtrProdCatNameColumn.setPickList(new PickListDescriptor(
			    this.prodCatTrDataSet,
			    new String[] { "PROD_CAT_ID" },
			    new String[] { "PROD_CAT_NAME" },
			    new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		}
		
		Column rtrRtnaRateColumn = new Column();
		{
			rtrRtnaRateColumn.setModel("PSA_RTR.RTNA_RATE");
		}
		
		this.psaRtrDetailDataSet.setColumns(new Column[] { rtrPscTypeColumn,
		    rtrPscTypeDescColumn, rtrProdCatIdColumn,
		    rtrProdCatNameColumn, rtrRtnaRateColumn });
		// The extra detail sets are opened here so their tables can bind. prepared() may later
		// close and reopen them to swap pick lists.
		this.psaRtrDetailDataSet.open();
		
		// The tax set repeats the return-rate layout with TAX_RATE as its value column. Its type
		// pick list uses the extended PSC list, and its category names come from
		// prodCatRtrDataSet.
		this.psaTrDetailDataSet = new StorageDataSet();
		
		Column trPscTypeColumn = new Column();
		{
			trPscTypeColumn.setVisible(0);
			trPscTypeColumn.setModel("PSA_TR.PSC_TYPE");
		}
		
		Column trPscTypeDescColumn = new Column();
		{
			trPscTypeDescColumn.setPickList(new PickListDescriptor(
			    this.pscTypeExtDataSet,
			    new String[] { "PSC_TYPE" },
			    new String[] { "DESCRIPTION" },
			    new String[] { "PSC_TYPE" }, "DESCRIPTION", true));
			trPscTypeDescColumn.setModel("PSC_TYPE.PSC_TYPE_DESC");
		}
		
		Column trProdCatIdColumn = new Column();
		{
			trProdCatIdColumn.setCustomEditable(true);
			trProdCatIdColumn
			    .addColumnCustomEditListener(new PsAgreementFrame.DataSetProdCatIdColumnCustomEditListener());
			trProdCatIdColumn
			    .setCharacterCase(CharacterCase.upperCase);
			trProdCatIdColumn
			    .addColumnChangeListener(new PsAgreementFrame.DataSetProdCatIdColumnChangeListener());
			trProdCatIdColumn.setModel("PSA_TR.PROD_CAT_ID");
		}
		
		Column trProdCatNameColumn = new Column();
		{
			trProdCatNameColumn.setEditable(false);
			trProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
			trProdCatNameColumn.setPickList(new PickListDescriptor(
			    this.prodCatRtrDataSet,
			    new String[] { "PROD_CAT_ID" },
			    new String[] { "PROD_CAT_NAME" },
			    new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		}
		
		Column trTaxRateColumn = new Column();
		{
			trTaxRateColumn.setModel("PSA_TR.TAX_RATE");
		}
		
		this.psaTrDetailDataSet.setColumns(new Column[] { trPscTypeColumn,
		    trPscTypeDescColumn, trProdCatIdColumn, trProdCatNameColumn,
		    trTaxRateColumn });
		this.psaTrDetailDataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("PSA"));
		// Pane sizes are derived from the table row height, so they follow the font. With a row
		// height of 16, the list pane asks for 160 by 240 pixels and the detail pane for 240 by
		// 160.
		this.listTablePane.setPreferredSize(new Dimension(
		    this.listTable.getRowHeight() * 10, this.listTable
		        .getRowHeight() * 15));
		this.detailTablePane.setPreferredSize(new Dimension(
		    this.detailTable.getRowHeight() * 15, this.detailTable
		        .getRowHeight() * 10));
		
		GridBagLayout masterLayout = new GridBagLayout();
		// Rows of width 0 hold components, and rows of 5 add spacing between them.
		masterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		// Columns 0, 3 and 6 are five-pixel gutters. Labels go in columns 1 and 4 and their
		// editors in columns 2 and 5, which gives two label-and-field pairs per row.
		masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.masterPanel.setLayout(masterLayout);
		
		this.venderNumLabel = new JLabel();
		this.venderNumLabel.setForeground(SystemColor.activeCaption);
		this.venderNumLabel.setText(DataModel.getDefault().getLabel(
		    "VENDER.VENDER_NUM"));
		
		this.masterPanel.add(this.venderNumLabel
		    , new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		// The number field and its find button share a BorderLayout panel, so the button sits at
		// the east edge and the field takes the rest of the cell. Each unit and reference number
		// below is laid out the same way.
		this.venderNumPanel = new JPanel();
		this.venderNumPanel.setLayout(new BorderLayout());
		
		// The weights 0.3 here and 0.7 on the name field split spare width between the two. For
		// example, 100 extra pixels give 30 to the number panel and 70 to the name field.
		this.masterPanel.add(this.venderNumPanel
		    , new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.venderNumField = new JdbTextField();
		this.venderNumPanel.add(this.venderNumField);
		
		this.venderNumField.setColumns(8);
		this.venderNumField.setDataSet(masterDataSet);
		this.venderNumField.setColumnName("VENDER_NUM");
		this.venderNumButton = new JdbButton();
		this.venderNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.venderNumButton.setIcon(new ImageIcon(this.getClass()
		    .getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		this.venderNumButton.setDataSet(masterDataSet);
		this.venderNumButton.setColumnName("VENDER_NUM");
		this.venderNumPanel.add(this.venderNumButton, "East");
		
		this.venderNameLabel = new JLabel();
		this.venderNameLabel.setText(DataModel.getDefault().getLabel(
		    "VENDER.VENDER_NAME"));
		
		this.masterPanel.add(this.venderNameLabel
		    , new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.venderNameField = new JdbTextField();
		this.venderNameField.setColumns(16);
		this.venderNameField.setDataSet(masterDataSet);
		this.venderNameField.setColumnName("VENDER_NAME");
		// Name fields are read-only because the change listeners fill them from the looked-up unit
		// record. A user edit here would not pass through any lookup.
		this.venderNameField.setEditable(false);
		this.masterPanel.add(this.venderNameField
		    , new GridBagConstraints(5, 0, 1, 1, 0.7, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vendeeNumLabel = new JLabel();
		this.vendeeNumLabel.setForeground(SystemColor.activeCaption);
		this.vendeeNumLabel.setText(DataModel.getDefault().getLabel(
		    "VENDEE.VENDEE_NUM"));
		
		this.masterPanel.add(this.vendeeNumLabel
		    , new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vendeeNumPanel = new JPanel();
		this.vendeeNumPanel.setLayout(new BorderLayout());
		
		this.masterPanel.add(this.vendeeNumPanel
		    , new GridBagConstraints(2, 2, 1, 1, 0.3, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vendeeNumField = new JdbTextField();
		this.vendeeNumField.setColumns(8);
		this.vendeeNumPanel.add(this.vendeeNumField);
		
		this.vendeeNumField.setDataSet(masterDataSet);
		this.vendeeNumField.setColumnName("VENDEE_NUM");
		this.vendeeNumButton = new JdbButton();
		this.vendeeNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.vendeeNumButton.setIcon(new ImageIcon(this.getClass()
		    .getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		this.vendeeNumButton.setDataSet(masterDataSet);
		this.vendeeNumButton.setColumnName("VENDEE_NUM");
		this.vendeeNumPanel.add(this.vendeeNumButton, "East");
		
		this.vendeeNameLabel = new JLabel();
		this.vendeeNameLabel.setText(DataModel.getDefault().getLabel(
		    "VENDEE.VENDEE_NAME"));
		
		this.masterPanel.add(this.vendeeNameLabel
		    , new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vendeeNameField = new JdbTextField();
		this.vendeeNameField.setColumns(16);
		this.vendeeNameField.setEditable(false);
		this.vendeeNameField.setDataSet(masterDataSet);
		this.vendeeNameField.setColumnName("VENDEE_NAME");
		this.masterPanel.add(this.vendeeNameField
		    , new GridBagConstraints(5, 2, 1, 1, 0.7, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psaCtlrLabel = new JLabel();
		// Labels in the activeCaption color are the required-field color. prepared applies the
		// same color to a default rate label when that rate becomes mandatory.
		this.psaCtlrLabel.setForeground(SystemColor.activeCaption);
		this.psaCtlrLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.PSA_CTLR"));
		
		this.masterPanel.add(this.psaCtlrLabel
		    , new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psaCtlrField = new JdbTextField();
		this.psaCtlrField.setEditable(false);
		this.psaCtlrField.setDataSet(masterDataSet);
		// The controller is shown through its description column and cannot be typed. It changes
		// only when a vender or vendee listener writes R or E into PSA_CTLR.
		this.psaCtlrField.setColumnName("PSA_CTLR_DESC");
		this.masterPanel.add(this.psaCtlrField
		    , new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psaPanel = new JPanel();
		GridBagLayout basicLayout = new GridBagLayout();
		// In the BASIC tab, even rows are five-pixel spacers and odd rows 1 to 21 hold fields. Row
		// 22 takes the filler panel with all the vertical weight.
		basicLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
		    0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
		this.psaPanel.setLayout(basicLayout);
		
		// insertTab at index 0 puts the BASIC tab ahead of the inherited detail tab. The CHA tab
		// is inserted at index 1 further down, and the two extra detail tabs are appended at the
		// end.
		this.detailPane.insertTab(
		    DataModel.getDefault().getCaption("BASIC"), null, this.psaPanel,
		    null, 0);
		
		this.vdrPsaNumLabel = new JLabel();
		this.vdrPsaNumLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.VDR_PSA_NUM"));
		
		this.psaPanel.add(this.vdrPsaNumLabel
		    , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vdrPsaNumField = new JdbTextField();
		this.vdrPsaNumField.setColumns(15);
		this.vdrPsaNumField.setDataSet(masterDataSet);
		this.vdrPsaNumField.setColumnName("VDR_PSA_NUM");
		this.psaPanel.add(this.vdrPsaNumField
		    , new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vdePsaNumLabel = new JLabel();
		this.vdePsaNumLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.VDE_PSA_NUM"));
		
		this.psaPanel.add(this.vdePsaNumLabel
		    , new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.vdePsaNumField = new JdbTextField();
		this.vdePsaNumField.setColumns(15);
		this.vdePsaNumField.setDataSet(masterDataSet);
		this.vdePsaNumField.setColumnName("VDE_PSA_NUM");
		this.psaPanel.add(this.vdePsaNumField
		    , new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.effDateLabel = new JLabel();
		this.effDateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.EFF_DATE"));
		
		this.psaPanel.add(this.effDateLabel
		    , new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		// Both date pickers write straight to EFF_DATE and EXPD_DATE. No listener in this class
		// checks the order of the two dates.
		this.effDatePicker = new JdbDatePicker();
		this.effDatePicker.setDataSet(masterDataSet);
		this.effDatePicker.setColumnName("EFF_DATE");
		this.psaPanel.add(this.effDatePicker
		    , new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.expdDateLabel = new JLabel();
		this.expdDateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.EXPD_DATE"));
		
		this.psaPanel.add(this.expdDateLabel
		    , new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.expdDatePicker = new JdbDatePicker();
		this.expdDatePicker.setDataSet(masterDataSet);
		this.expdDatePicker.setColumnName("EXPD_DATE");
		this.psaPanel.add(this.expdDatePicker
		    , new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.puPrlRefNumLabel = new JLabel();
		this.puPrlRefNumLabel.setText(DataModel.getDefault().getLabel(
		    "PU_PRL_REF.PU_PRL_REF_NUM"));
		
		this.psaPanel.add(this.puPrlRefNumLabel
		    , new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.puPrlRefNumPanel = new JPanel();
		this.puPrlRefNumPanel.setLayout(new BorderLayout());
		
		this.psaPanel.add(this.puPrlRefNumPanel
		    , new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.puPrlRefNumField = new JdbTextField();
		this.puPrlRefNumPanel.add(this.puPrlRefNumField);
		
		this.puPrlRefNumField.setDataSet(masterDataSet);
		this.puPrlRefNumField.setColumnName("PU_PRL_REF_NUM");
		this.puPrlRefNumButton = new JdbButton();
		this.puPrlRefNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.puPrlRefNumButton.setIcon(new ImageIcon(this.getClass()
		    .getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		this.puPrlRefNumButton.setDataSet(masterDataSet);
		this.puPrlRefNumButton.setColumnName("PU_PRL_REF_NUM");
		this.puPrlRefNumPanel.add(this.puPrlRefNumButton, "East");
		
		this.puPrlRefNameLabel = new JLabel();
		this.puPrlRefNameLabel.setText(DataModel.getDefault().getLabel(
		    "PU_PRL_REF.PU_PRL_REF_NAME"));
		
		this.psaPanel.add(this.puPrlRefNameLabel
		    , new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.puPrlRefNameField = new JdbTextField();
		this.puPrlRefNameField.setEditable(false);
		this.puPrlRefNameField.setDataSet(masterDataSet);
		this.puPrlRefNameField.setColumnName("PU_PRL_REF_NAME");
		this.psaPanel.add(this.puPrlRefNameField
		    , new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.slPrlRefNumLabel = new JLabel();
		this.slPrlRefNumLabel.setText(DataModel.getDefault().getLabel(
		    "SL_PRL_REF.SL_PRL_REF_NUM"));
		
		this.psaPanel.add(this.slPrlRefNumLabel
		    , new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.slPrlRefNumPanel = new JPanel();
		this.slPrlRefNumPanel.setLayout(new BorderLayout());
		
		this.psaPanel.add(this.slPrlRefNumPanel
		    , new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.slPrlRefNumField = new JdbTextField();
		this.slPrlRefNumPanel.add(this.slPrlRefNumField);
		
		this.slPrlRefNumField.setDataSet(masterDataSet);
		this.slPrlRefNumField.setColumnName("SL_PRL_REF_NUM");
		this.slPrlRefNumButton = new JdbButton();
		this.slPrlRefNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.slPrlRefNumButton.setIcon(new ImageIcon(this.getClass()
		    .getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		this.slPrlRefNumButton.setDataSet(masterDataSet);
		this.slPrlRefNumButton.setColumnName("SL_PRL_REF_NUM");
		this.slPrlRefNumPanel.add(this.slPrlRefNumButton, "East");
		
		this.slPrlRefNameLabel = new JLabel();
		this.slPrlRefNameLabel.setText(DataModel.getDefault().getLabel(
		    "SL_PRL_REF.SL_PRL_REF_NAME"));
		
		this.psaPanel.add(this.slPrlRefNameLabel
		    , new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.slPrlRefNameField = new JdbTextField();
		this.slPrlRefNameField.setEditable(false);
		this.slPrlRefNameField.setDataSet(masterDataSet);
		this.slPrlRefNameField.setColumnName("SL_PRL_REF_NAME");
		this.psaPanel.add(this.slPrlRefNameField
		    , new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltDiscRateLabel = new JLabel();
		this.dfltDiscRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.DFLT_DISC_RATE"));
		
		this.psaPanel.add(this.dfltDiscRateLabel
		    , new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltDiscRateField = new JdbTextField();
		this.dfltDiscRateField.setDataSet(masterDataSet);
		this.dfltDiscRateField.setColumnName("DFLT_DISC_RATE");
		this.psaPanel.add(this.dfltDiscRateField
		    , new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltRtnaRateLabel = new JLabel();
		this.dfltRtnaRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.DFLT_RTNA_RATE"));
		
		this.psaPanel.add(this.dfltRtnaRateLabel
		    , new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltRtnaRateField = new JdbTextField();
		this.dfltRtnaRateField.setDataSet(masterDataSet);
		this.dfltRtnaRateField.setColumnName("DFLT_RTNA_RATE");
		this.psaPanel.add(this.dfltRtnaRateField
		    , new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rwdEncRateLabel = new JLabel();
		this.rwdEncRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.RWD_ENC_RATE"));
		
		// The reward rate shares row 11 with the default tax rate, which is placed in columns 1
		// and 2 below. Field order in this code does not follow the on-screen order.
		this.psaPanel.add(this.rwdEncRateLabel
		    , new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rwdEncRateField = new JdbTextField();
		this.rwdEncRateField.setDataSet(masterDataSet);
		this.rwdEncRateField.setColumnName("RWD_ENC_RATE");
		this.psaPanel.add(this.rwdEncRateField
		    , new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltTaxRateLabel = new JLabel();
		this.dfltTaxRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.DFLT_TAX_RATE"));
		
		this.psaPanel.add(this.dfltTaxRateLabel
		    , new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltTaxRateField = new JdbTextField();
		this.dfltTaxRateField.setDataSet(masterDataSet);
		this.dfltTaxRateField.setColumnName("DFLT_TAX_RATE");
		this.psaPanel.add(this.dfltTaxRateField
		    , new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psDpstRateLabel = new JLabel();
		this.psDpstRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.PS_DPST_RATE"));
		
		this.psaPanel.add(this.psDpstRateLabel
		    , new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psDpstRateField = new JdbTextField();
		this.psDpstRateField.setDataSet(masterDataSet);
		this.psDpstRateField.setColumnName("PS_DPST_RATE");
		this.psaPanel.add(this.psDpstRateField
		    , new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psGmRateLabel = new JLabel();
		this.psGmRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.PS_GM_RATE"));
		
		this.psaPanel.add(this.psGmRateLabel
		    , new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psGmRateField = new JdbTextField();
		this.psGmRateField.setDataSet(masterDataSet);
		this.psGmRateField.setColumnName("PS_GM_RATE");
		this.psaPanel.add(this.psGmRateField
		    , new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rtnCtrlLabel = new JLabel();
		this.rtnCtrlLabel.setForeground(SystemColor.activeCaption);
		this.rtnCtrlLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.RTN_CTRL"));
		
		this.psaPanel.add(this.rtnCtrlLabel
		    , new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rtnCtrCombo = new JdbComboBox();
		this.rtnCtrCombo.setDataSet(masterDataSet);
		this.rtnCtrCombo.setColumnName("RTN_CTRL_DESC");
		// The negative internal padding of -50 shrinks the combo's width below its preferred size.
		// The combos for the default PSC type and the default CMS flag use the same padding.
		this.psaPanel.add(this.rtnCtrCombo
		    , new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), -50, 0));
		
		this.rtnAcRateLabel = new JLabel();
		this.rtnAcRateLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.RTN_ACC_RATE"));
		
		this.psaPanel.add(this.rtnAcRateLabel
		    , new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rtnAcRateField = new JdbTextField();
		this.rtnAcRateField.setDataSet(masterDataSet);
		this.rtnAcRateField.setColumnName("RTN_ACC_RATE");
		this.psaPanel.add(this.rtnAcRateField
		    , new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.tranUnitCodeLabel = new JLabel();
		this.tranUnitCodeLabel.setText(DataModel.getDefault().getLabel(
		    "TRAN_UNIT.TRAN_UNIT_CODE"));
		
		this.psaPanel.add(this.tranUnitCodeLabel
		    , new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.tranUnitCodePanel = new JPanel();
		this.tranUnitCodePanel.setLayout(new BorderLayout());
		
		this.psaPanel.add(this.tranUnitCodePanel
		    , new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.tranUnitCodeField = new JdbTextField();
		this.tranUnitCodePanel.add(this.tranUnitCodeField);
		
		this.tranUnitCodeField.setDataSet(masterDataSet);
		this.tranUnitCodeField.setColumnName("TRAN_UNIT_CODE");
		this.tranUnitCodeButton = new JdbButton();
		this.tranUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
		this.tranUnitCodeButton.setIcon(new ImageIcon(this.getClass()
		    .getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		this.tranUnitCodeButton.setDataSet(masterDataSet);
		this.tranUnitCodeButton.setColumnName("TRAN_UNIT_CODE");
		this.tranUnitCodePanel.add(this.tranUnitCodeButton, "East");
		
		this.tranUnitNameLabel = new JLabel();
		this.tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
		    "TRAN_UNIT.TRAN_UNIT_NAME"));
		
		this.psaPanel.add(this.tranUnitNameLabel
		    , new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.tranUnitNameField = new JdbTextField();
		this.tranUnitNameField.setEditable(false);
		this.tranUnitNameField.setDataSet(masterDataSet);
		this.tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
		this.psaPanel.add(this.tranUnitNameField
		    , new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltPscTypeLabel = new JLabel();
		this.dfltPscTypeLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.DFLT_PSC_TYPE"));
		
		this.psaPanel.add(this.dfltPscTypeLabel
		    , new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltPscTypeCombo = new JdbComboBox();
		this.dfltPscTypeCombo.setDataSet(masterDataSet);
		this.dfltPscTypeCombo.setColumnName("PSC_TYPE_DESC");
		this.psaPanel.add(this.dfltPscTypeCombo
		    , new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), -50, 0));
		
		this.dfltRtcTypeLabel = new JLabel();
		this.dfltRtcTypeLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.DFLT_RTC_TYPE"));
		
		this.psaPanel.add(this.dfltRtcTypeLabel
		    , new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltRtcTypeCombo = new JdbComboBox();
		this.dfltRtcTypeCombo.setDataSet(masterDataSet);
		this.dfltRtcTypeCombo.setColumnName("RTC_TYPE_DESC");
		this.psaPanel.add(this.dfltRtcTypeCombo
		    , new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltIsCmsLabel = new JLabel();
		this.dfltIsCmsLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.DFLT_IS_CMS"));
		
		// The default CMS combo and the read-only update time share row 21, the last content row
		// before the filler.
		this.psaPanel.add(this.dfltIsCmsLabel, new GridBagConstraints(1, 21,
		    1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.dfltIsCmsCombo = new JdbComboBox();
		this.dfltIsCmsCombo.setDataSet(masterDataSet);
		this.dfltIsCmsCombo.setColumnName("DFLT_IS_CMS_DESC");
		this.psaPanel.add(this.dfltIsCmsCombo, new GridBagConstraints(2, 21,
		    1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), -50, 0));
		
		this.updTimeLabel = new JLabel();
		this.updTimeLabel.setText(DataModel.getDefault().getLabel(
		    "PSA.UPD_TIME"));
		
		this.psaPanel.add(this.updTimeLabel
		    , new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.updTimeField = new JdbTextField();
		this.updTimeField.setDataSet(masterDataSet);
		this.updTimeField.setColumnName("UPD_TIME");
		this.updTimeField.setEditable(false);
		this.psaPanel.add(this.updTimeField
		    , new GridBagConstraints(5, 21, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		// This filler takes all the vertical weight, keeping the rows above packed at the top.
		this.psaPanel
		    .add(panel, new GridBagConstraints(1, 22, 5, 1, 0.0, 1.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.chaPanel = new JPanel();
		GridBagLayout chaLayout = new GridBagLayout();
		// In the CHA tab, content sits in rows 1, 3, 5 and 7, and row 8 holds the padding panel.
		// Column 4 has width 0 because it holds the second label of each row.
		chaLayout.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5, 5, 5 };
		chaLayout.columnWidths =
		    new int[] { 5, 5, 5, 5, 0, 5, 5 };
		this.chaPanel.setLayout(chaLayout);
		
		this.detailPane.insertTab(
		    DataModel.getDefault().getCaption("CHA"), null, this.chaPanel,
		    null, 1);
		
		this.authModeLabel = new JLabel();
		this.authModeLabel.setText(DataModel.getDefault().getLabel(
		    "CHA.AUTH_MODE"));
		
		this.chaPanel.add(this.authModeLabel
		    , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.authModeCombo = new JdbComboBox();
		// A prototype of ten characters fixes the combo width, independent of its longest
		// description.
		this.authModeCombo.setPrototypeDisplayValue(StringUtilities
		    .stringOfChar('A', 10));
		this.authModeCombo.setDataSet(masterDataSet);
		this.authModeCombo.setColumnName("AUTH_MODE_DESC");
		this.chaPanel.add(this.authModeCombo
		    , new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.manModeLabel = new JLabel();
		this.manModeLabel.setText(DataModel.getDefault().getLabel(
		    "CHA.MAN_MODE"));
		
		this.chaPanel.add(this.manModeLabel
		    , new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.manModeCombo = new JdbComboBox();
		// The man mode combo gets the same ten-character prototype as the auth mode combo, so the
		// two combos have equal widths.
		this.manModeCombo.setPrototypeDisplayValue(StringUtilities
		    .stringOfChar('A', 10));
		this.manModeCombo.setDataSet(masterDataSet);
		this.manModeCombo.setColumnName("MAN_MODE_DESC");
		this.chaPanel.add(this.manModeCombo
		    , new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.authAreaLabel = new JLabel();
		this.authAreaLabel.setText(DataModel.getDefault().getLabel(
		    "CHA.AUTH_AREA"));
		
		this.chaPanel.add(this.authAreaLabel
		    , new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.authAreaField = new JdbTextField();
		this.authAreaField.setDataSet(masterDataSet);
		this.authAreaField.setColumnName("AUTH_AREA");
		// The auth area field spans four grid columns, 2 to 5, so it takes the whole row to the
		// right of its label.
		this.chaPanel.add(this.authAreaField
		    , new GridBagConstraints(2, 3, 4, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rtPrlRefNumLabel = new JLabel();
		this.rtPrlRefNumLabel.setText(DataModel.getDefault().getLabel(
		    "RT_PRL_REF.RT_PRL_REF_NUM"));
		
		this.chaPanel.add(this.rtPrlRefNumLabel
		    , new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rtPrlRefNumPanel = new JPanel();
		this.rtPrlRefNumPanel.setLayout(new BorderLayout());
		
		this.chaPanel.add(this.rtPrlRefNumPanel
		    , new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.rtPrlRefNumField = new JdbTextField();
		this.rtPrlRefNumField.setColumns(10);
		this.rtPrlRefNumPanel.add(this.rtPrlRefNumField);
		
		this.rtPrlRefNumField.setDataSet(masterDataSet);
		this.rtPrlRefNumField.setColumnName("RT_PRL_REF_NUM");
		this.rtPrlRefNumButton = new JdbButton();
		this.rtPrlRefNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.rtPrlRefNumButton.setIcon(new ImageIcon(this.getClass()
		    .getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		this.rtPrlRefNumButton.setDataSet(masterDataSet);
		this.rtPrlRefNumButton.setColumnName("RT_PRL_REF_NUM");
		this.rtPrlRefNumPanel.add(this.rtPrlRefNumButton, "East");
		
		this.psPrlRefNamelabel = new JLabel();
		this.psPrlRefNamelabel.setText(DataModel.getDefault().getLabel(
		    "RT_PRL_REF.RT_PRL_REF_NAME"));
		
		this.chaPanel.add(this.psPrlRefNamelabel
		    , new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psPrlRefNameField = new JdbTextField();
		this.psPrlRefNameField.setColumns(16);
		this.psPrlRefNameField.setEditable(false);
		this.psPrlRefNameField.setDataSet(masterDataSet);
		this.psPrlRefNameField.setColumnName("RT_PRL_REF_NAME");
		this.chaPanel.add(this.psPrlRefNameField
		    , new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.licFeeLabel = new JLabel();
		this.licFeeLabel.setText(DataModel.getDefault().getLabel(
		    "CHA.LIC_FEE"));
		
		this.chaPanel.add(this.licFeeLabel
		    , new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.licFeeField = new JdbTextField();
		this.licFeeField.setDataSet(masterDataSet);
		this.licFeeField.setColumnName("LIC_FEE");
		this.chaPanel.add(this.licFeeField
		    , new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.stlDlyDaysLabel = new JLabel();
		this.stlDlyDaysLabel.setText(DataModel.getDefault().getLabel(
		    "CHA.STL_DLY_DAYS"));
		
		this.chaPanel.add(this.stlDlyDaysLabel
		    , new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.stlDlyDaysField = new JdbTextField();
		this.stlDlyDaysField.setDataSet(masterDataSet);
		this.stlDlyDaysField.setColumnName("STL_DLY_DAYS");
		this.chaPanel.add(this.stlDlyDaysField
		    , new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.chaPanelYPaddingPanel = new JPanel();
		// This padding panel carries all the vertical weight of the CHA tab, keeping rows 1 to 7
		// at the top when the tab grows.
		this.chaPanel.add(this.chaPanelYPaddingPanel
		    , new GridBagConstraints(1, 8, 5, 1, 0.0, 1.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		// The inherited detail tab is renamed to the discount-rate caption. The type tabs are
		// inserted ahead of it at indexes 0 and 1.
		this.detailPane.setTitleAt(this.detailPane
		    .indexOfComponent(this.detailPanel), DataModel.getDefault()
		    .getCaption("PSA_DR.DISC_RATE"));
		this.psaRtrDetailPanel = new JPanel();
		this.psaRtrDetailPanel.setLayout(new BorderLayout());
		
		this.detailPane.addTab(DataModel.getDefault().getCaption(
		    "PSA_RTR.RTNA_RATE"), null, this.psaRtrDetailPanel, null);
		
		// The toolbar title fills the TOOL_BAR_OF caption pattern with the PSA_RTR caption through
		// MessageFormat.
		this.psaRtrDetailToolBar = new JToolBar(MessageFormat.format(
		    DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
		        .getDefault().getCaption("PSA_RTR")));
		this.psaRtrDetailPanel.add(this.psaRtrDetailToolBar, "North");
		
		this.psaRtrNewButton = new JButton();
		this.psaRtrNewButton.setAction(this.psaRtrNewAction);
		// Clearing the text after setAction leaves an icon-only button. The tooltip still comes
		// from the action's ShortDescription.
		this.psaRtrNewButton.setText("");
		this.psaRtrDetailToolBar.add(this.psaRtrNewButton);
		
		this.psaRtrDetailBatchButton = new JButton();
		this.psaRtrDetailBatchButton.setAction(this.psaRtrBatchAction);
		this.psaRtrDetailBatchButton.setText("");
		this.psaRtrDetailToolBar.add(this.psaRtrDetailBatchButton);
		
		// The batch button is created for the action map but hidden from the toolbar.
		this.psaRtrDetailBatchButton.setVisible(false);
		this.psaRtrDetailDeleteButton = new JButton();
		this.psaRtrDetailDeleteButton.setAction(this.psaRtrDeleteAction);
		this.psaRtrDetailDeleteButton.setText("");
		this.psaRtrDetailToolBar.add(this.psaRtrDetailDeleteButton);
		
		this.psaRtrDetailClearButton = new JButton();
		this.psaRtrDetailClearButton.setAction(this.psaRtrClearAction);
		this.psaRtrDetailClearButton.setText("");
		this.psaRtrDetailToolBar.add(this.psaRtrDetailClearButton);
		
		this.psaRtrDetailTablePane = new TableScrollPane();
		this.psaRtrDetailPanel.add(this.psaRtrDetailTablePane, "Center");
		
		this.psaRtrDetailTable = new JdbTable();
		this.psaRtrDetailTable.setName("psaRtrDetailTable");
		this.psaRtrDetailTable.setDataSet(this.psaRtrDetailDataSet);
		// The return-rate pane is sized like the inherited detail pane: 15 row heights wide and 10
		// high.
		this.psaRtrDetailTablePane.setPreferredSize(new Dimension(
		    this.psaRtrDetailTable.getRowHeight() * 15, this.psaRtrDetailTable
		        .getRowHeight() * 10));
		this.psaRtrDetailTablePane.setViewportView(this.psaRtrDetailTable);
		
		// The footer sits south of the table, and its summary panel is pushed east. The count
		// label inside is registered in linkDetailDataSets, so the base frame can update it.
		this.psRtrDetailFooterPanel = new JPanel();
		this.psRtrDetailFooterPanel.setLayout(new BorderLayout());
		
		this.psaRtrDetailPanel.add(this.psRtrDetailFooterPanel, "South");
		
		this.psRtrDetailSummaryFixedPanel = new JPanel();
		GridBagLayout psRtrSummaryLayout = new GridBagLayout();
		psRtrSummaryLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		psRtrSummaryLayout.rowHeights = new int[] { 5, 0, 5 };
		this.psRtrDetailSummaryFixedPanel.setLayout(psRtrSummaryLayout);
		
		this.psRtrDetailFooterPanel
		    .add(this.psRtrDetailSummaryFixedPanel, "East");
		
		this.psRtrDetailRowCountPromptLabel = new JLabel();
		this.psRtrDetailRowCountPromptLabel.setText(DataModel.getDefault()
		    .getLabel("ROW_COUNT"));
		
		this.psRtrDetailSummaryFixedPanel
		    .add(this.psRtrDetailRowCountPromptLabel, new GridBagConstraints(1,
		        1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.psRtrDetailRowCountLabel = new JLabel();
		// The count starts at "0" and is only a placeholder until the base frame writes the real
		// row count through detailRowCountLabels.
		this.psRtrDetailRowCountLabel.setText("0");
		
		this.psRtrDetailSummaryFixedPanel.add(this.psRtrDetailRowCountLabel
		    , new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		this.psaTrDetailPanel = new JPanel();
		this.psaTrDetailPanel.setLayout(new BorderLayout());
		
		// The tax tab is appended after the return-rate tab. Tab order is therefore BASIC, CHA,
		// discount, return rate, tax, with prepared possibly removing the last three.
		this.detailPane.addTab(DataModel.getDefault().getCaption(
		    "PSA_TR.TAX_RATE"), null, this.psaTrDetailPanel, null);
		
		this.psaTrDetailToolBar = new JToolBar(MessageFormat.format(
		    DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
		        .getDefault().getCaption("PSA_RTR")));
		this.psaTrDetailPanel.add(this.psaTrDetailToolBar, "North");
		
		this.psaTrNewButton = new JButton();
		this.psaTrNewButton.setAction(this.psaTrNewAction);
		this.psaTrNewButton.setText("");
		this.psaTrDetailToolBar.add(this.psaTrNewButton);
		
		this.psaTrDetailBatchButton = new JButton();
		this.psaTrDetailBatchButton.setAction(this.psaTrBatchAction);
		this.psaTrDetailBatchButton.setText("");
		this.psaTrDetailToolBar.add(this.psaTrDetailBatchButton);
		
		// As on the return-rate toolbar, the tax batch button stays in the toolbar but is hidden.
		this.psaTrDetailBatchButton.setVisible(false);
		this.psaTrDetailDeleteButton = new JButton();
		this.psaTrDetailDeleteButton.setAction(this.psaTrDeleteAction);
		this.psaTrDetailDeleteButton.setText("");
		this.psaTrDetailToolBar.add(this.psaTrDetailDeleteButton);
		
		this.psaTrDetailClearButton = new JButton();
		this.psaTrDetailClearButton.setAction(this.psaTrClearAction);
		this.psaTrDetailClearButton.setText("");
		this.psaTrDetailToolBar.add(this.psaTrDetailClearButton);
		
		this.psaTrDetailTablePane = new TableScrollPane();
		this.psaTrDetailPanel.add(this.psaTrDetailTablePane, "Center");
		
		this.psaTrDetailTable = new JdbTable();
		this.psaTrDetailTable.setName("psaTrDetailTable");
		// The tax table is bound to psaTrDetailDataSet and sized the same way as the return-rate
		// table.
		this.psaTrDetailTable.setDataSet(this.psaTrDetailDataSet);
		this.psaTrDetailTablePane.setPreferredSize(new Dimension(
		    this.psaTrDetailTable.getRowHeight() * 15, this.psaTrDetailTable
		        .getRowHeight() * 10));
		this.psaTrDetailTablePane.setViewportView(this.psaTrDetailTable);
		
		this.psTrDetailFooterPanel = new JPanel();
		this.psTrDetailFooterPanel.setLayout(new BorderLayout());
		
		this.psaTrDetailPanel.add(this.psTrDetailFooterPanel, "South");
		
		this.psTrDetailSummaryFixedPanel = new JPanel();
		GridBagLayout psTrSummaryLayout = new GridBagLayout();
		psTrSummaryLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		psTrSummaryLayout.rowHeights = new int[] { 5, 0, 5 };
		this.psTrDetailSummaryFixedPanel.setLayout(psTrSummaryLayout);
		
		this.psTrDetailFooterPanel
		    .add(this.psTrDetailSummaryFixedPanel, "East");
		
		this.psTrDetailRowCountPromptLabel = new JLabel();
		this.psTrDetailRowCountPromptLabel.setText(DataModel.getDefault()
		    .getLabel("ROW_COUNT"));
		
		this.psTrDetailSummaryFixedPanel
		    .add(this.psTrDetailRowCountPromptLabel, new GridBagConstraints(1,
		        1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.psTrDetailRowCountLabel = new JLabel();
		this.psTrDetailRowCountLabel.setText("0");
		
		this.psTrDetailSummaryFixedPanel.add(this.psTrDetailRowCountLabel
		    , new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE,
		        new Insets(0, 0, 0, 0), 0, 0));
		
		// The operator panel is placed at the east of the inherited form footer. It shows a
		// caption label followed by the code and name bound to OPR_CODE and OPR_NAME.
		this.formFooterOprPanel = new JPanel();
		GridBagLayout formFooterLayout = new GridBagLayout();
		formFooterLayout.rowHeights = new int[] { 5, 0, 5 };
		formFooterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
		this.formFooterOprPanel.setLayout(formFooterLayout);
		
		this.formFooterPanel.add(this.formFooterOprPanel, "East");
		
		this.oprLabel = new JLabel();
		this.formFooterOprPanel.add(this.oprLabel, new GridBagConstraints(1, 1,
		    1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		
		this.oprCodeLabel = new JdbLabel();
		this.oprCodeLabel.setDataSet(masterDataSet);
		this.oprCodeLabel.setColumnName("OPR_CODE");
		this.formFooterOprPanel.add(this.oprCodeLabel, new GridBagConstraints(2,
		    1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.oprNameLabel = new JdbLabel();
		this.formFooterOprPanel.add(this.oprNameLabel, new GridBagConstraints(
		    4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
	}
	
	/**
	 * This runs before prepared(). It fixes the entity class and key columns, then gathers the
	 * lookup lists into an array with a fixed layout. Indexes 0 to 3 are system codes, 4 is the
	 * PSC types, 5 is the RTC types, 6 is BOOLEAN and 7 is the product categories. prepared()
	 * reads them by these indexes.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = PsAgreement.class;
		// A master row is identified by vender, vendee and controller together. The same pair of
		// units can therefore hold one agreement per controller value.
		this.keyColumns = new String[] { "VENDER_ID", "VENDEE_ID", "PSA_CTLR" };
		// Discount lines are keyed by type, category and both price bounds. This is why null
		// bounds are replaced with a placeholder before saving.
		this.detailKeyColumns.put(this.detailDataSet, new String[] {
		    "PSC_TYPE", "PROD_CAT_ID", "MIN_PRICE", "MAX_PRICE" });
		this.detailKeyColumns.put(this.psaRtrDetailDataSet, new String[] {
		    "PSC_TYPE", "PROD_CAT_ID" });
		this.detailKeyColumns.put(this.psaTrDetailDataSet, new String[] {
		    "PSC_TYPE", "PROD_CAT_ID" });
		// Slots 4 and 5 are filled from remote list calls and the rest from helper lookups.
		// Changing any slot number requires the same change in prepared.
		RecordSet[] sets = new RecordSet[8];
		VariantHolder pscTypeHolder = new VariantHolder();
		VariantHolder rtcTypeHolder = new VariantHolder();
		// The holders are given empty record sets before the remote call, to receive the result.
		// The second holder receives the error text.
		pscTypeHolder.value = new TransientRecordSet();
		rtcTypeHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		// Both stubs come from the default consumer's session. Each list call below returns a
		// success flag and reports through the holders rather than by return value.
		PscType pscTypeProxy =
		    new RMIProxy(Consumer.getDefaultConsumer()
		        .getSession()).newStub(PscType.class);
		RtcType rtcTypeProxy =
		    new RMIProxy(Consumer.getDefaultConsumer()
		        .getSession()).newStub(RtcType.class);
		sets[0] = SysCodeHelper.getRecordSet("PS_ROLE");
		sets[1] = SysCodeHelper.getRecordSet("RTN_CTRL");
		sets[2] = SysCodeHelper.getRecordSet("AUTH_MODE");
		sets[3] = SysCodeHelper.getRecordSet("MAN_MODE");
		// A false return from the remote list is turned into a RemoteException carrying the
		// server's message. This aborts the preparation.
		if (!pscTypeProxy.list(null, pscTypeHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		sets[4] = (RecordSet) pscTypeHolder.value;
		// The RTC list is fetched with the same pattern. A failure here stops preparation even
		// though the PSC list has already been loaded.
		if (!rtcTypeProxy.list(null, rtcTypeHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		sets[5] = (RecordSet) rtcTypeHolder.value;
		sets[6] = SysCodeHelper.getRecordSet("BOOLEAN");
		// Slot 7 is the full category list. prepared clones it three times so each detail tab can
		// filter its own copy.
		sets[7] = ProductCategoryHelper.getRecordSet();
		// These switches decide which detail columns and tabs appear, and which master rates
		// become required. They are read once per frame.
		this.drPscTypeEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_DR_PSC_TYPE_ENABLED"));
		this.drProdCatEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_DR_PROD_CAT_ENABLED"));
		this.rtrPscTypeEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_RTR_PSC_TYPE_ENABLED"));
		this.rtrProdCatEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_RTR_PROD_CAT_ENABLED"));
		this.trProdCatEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_TR_PROD_CAT_ENABLED"));
		this.trPscTypeEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_TR_PSC_TYPE_ENABLED"));
		this.drPriceScopeEnabled =
		    BoolStr.getBoolean(SysParameterHelper
		        .getValue("PSA_DR_PRICE_SCOPE_ENABLED"));
		
		// The definitions are kept as returned and may be null. prepared and the category change
		// listener test for null, empty and PROD_CAT_ID before using them.
		this.drProdCatDefinition =
		    SysParameterHelper.getValue("PSA_DR_PROD_CAT_DEFINITION");
		this.trProdCatDefinition =
		    SysParameterHelper.getValue("PSA_TR_PROD_CAT_DEFINITION");
		this.rtrProdCatDefinition =
		    SysParameterHelper.getValue("PSA_RTR_PROD_CAT_DEFINITION");
		return sets;
	}
	
	/**
	 * Reads its argument as the eight-slot array built by prepareData. It loads the lookup sets,
	 * extends and pads the type lists, then applies each detail tab's switches and category
	 * definition. It finishes by loading the three filtered category copies and deciding whether
	 * the detail area and the return-rate tab stay usable.
	 */
	protected void prepared(Object result) {
		RecordSet[] sets = (RecordSet[]) result;
		RecordSet pscTypeRecords = sets[4];
		RecordSet rtcTypeRecords = sets[5];
		DataSetHelper.loadFromRecordSet(this.psaCtrlDataSet, sets[0]);
		DataSetHelper.loadFromRecordSet(this.rtnCtrlDataSet, sets[1]);
		DataSetHelper.loadFromRecordSet(this.authModeDataSet, sets[2]);
		DataSetHelper.loadFromRecordSet(this.manModeDataSet, sets[3]);
		DataSetHelper.loadFromRecordSet(this.pscTypeDataSet, pscTypeRecords);
		DataSetHelper.loadFromRecordSet(this.rtcTypeDataSet, rtcTypeRecords);
		// dfltIsCmsDataSet gets a clone of the BOOLEAN record set because the next lines append a
		// row to it.
		DataSetHelper.loadFromRecordSet(this.dfltIsCmsDataSet,
		    (RecordSet) sets[6].clone());
		// An extra row with a null CODE gives the combo a selectable empty choice. The record set
		// is cloned first, so the shared BOOLEAN list is not changed by this row.
		this.dfltIsCmsDataSet.insertRow(false);
		this.dfltIsCmsDataSet.setAssignedNull("CODE");
		dfltIsCmsDataSet.post();
		
		// Extend the PSC types with the RTC types that are not among them
		DataSetHelper.loadFromRecordSet(this.pscTypeExtDataSet,
		    pscTypeRecords);
		// Each RTC type missing from the PSC type list by code is appended with its description.
		// This lets the discount and tax tables choose from both lists. pscTypeDataSet itself is
		// left unextended.
		for (int i = 0; i < rtcTypeRecords.recordCount(); i++) {
			// locate returns a negative value when no PSC_TYPE equals the RTC code. For example,
			// with PSC types A and B and RTC types B and C, only C is appended, leaving A, B and C
			// in the extended list.
			if (pscTypeRecords.locate(0,
			    "PSC_TYPE",
			    rtcTypeRecords.getRecord(i).getField("RTC_TYPE")
			        .getString(), 0) < 0) {
				this.pscTypeExtDataSet.insertRow(false);
				this.pscTypeExtDataSet.setString("PSC_TYPE",
				    rtcTypeRecords.getRecord(i).getField("RTC_TYPE")
				        .getString());
				this.pscTypeExtDataSet.setString("DESCRIPTION",
				    rtcTypeRecords.getRecord(i).getField("DESCRIPTION")
				        .getString());
				this.pscTypeExtDataSet.post();
			}
		}
		// After the appends the cursor is left on the last inserted row, so it is moved back to
		// the first row before the pick list is used.
		this.pscTypeExtDataSet.first();
		
		this.pscTypeDataSet.first();
		// insertRow(true) is called after first(), so the row with a null type goes in before the
		// first entry. The combo then offers "no default" at the top.
		this.pscTypeDataSet.insertRow(true);
		this.pscTypeDataSet.setAssignedNull("PSC_TYPE");
		this.pscTypeDataSet.post();
		
		this.rtcTypeDataSet.first();
		// This adds the same leading null entry for the default RTC type combo.
		this.rtcTypeDataSet.insertRow(true);
		this.rtcTypeDataSet.setAssignedNull("RTC_TYPE");
		this.rtcTypeDataSet.post();
		
		// Each variable refers to its own copy of the sets[7] record set.
		RecordSet prodCatDrRecords = (RecordSet) sets[7].clone();
		RecordSet prodCatTrRecords = (RecordSet) sets[7].clone();
		RecordSet prodCatRtrRecords = (RecordSet) sets[7].clone();
		
		// Product attribute name -> { table, system code, key column, description column }
		HashMap prodCatSysCodeMap = new HashMap();
		// The attribute map is only filled when at least one tab's definition names something
		// other than plain PROD_CAT_ID. When every definition is null, empty or "PROD_CAT_ID", the
		// map stays empty.
		if ((this.drProdCatDefinition != null
		    && this.drProdCatDefinition.length() > 0 && !this.drProdCatDefinition
		    .equals("PROD_CAT_ID"))
		    || (this.trProdCatDefinition != null
		        && this.trProdCatDefinition.length() > 0 && !this.trProdCatDefinition
		        .equals("PROD_CAT_ID"))
		    || (this.rtrProdCatDefinition != null
		        && this.rtrProdCatDefinition.length() > 0 && !this.rtrProdCatDefinition
		        .equals("PROD_CAT_ID"))) {
			// Each of the listed attributes is mapped to a system code list. Entries with a suffix
			// after the colon use that named list; the others use a list with the attribute's own
			// name.
			for (String specs :
			
		new String[] { "GENDER", "SUITE_PROP",
			            "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE", "UOM", "SEASON",
			            "MKT_GRD", "MKT_SORT", "MKT_TYPE", "SALES_CHNL", "PRC_LVL",
			            "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE",
			            "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN",
			            "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN",
			            "PROD_STATUS" }) {
				// Each entry is either "CODE" or "CODE:SYSCODE". "IS_SAMPLE:BOOLEAN" maps
				// attribute IS_SAMPLE to the BOOLEAN system code. "GENDER" maps GENDER to a system
				// code of the same name.
				String sysCodeName = null, code =
				    specs.split(":")[0];
				// The spec string is split again for each use. A one-part spec such as SEASON
				// gives a split of length 1, so the code and system code name are both SEASON.
				if (specs.split(":").length > 1) {
					sysCodeName = specs.split(":")[1];
				} else {
					sysCodeName = specs.split(":")[0];
				}
				// The map value layout is { table, system code name, key column, description
				// column }. Indexes 1 to 3 are read when the pick lists are built.
				prodCatSysCodeMap.put(code, new String[] { "SYS_CODE",
				    sysCodeName, "CODE", "DESCRIPTION" });
			}
		}
		// When the discount tab has no type, category or price-scope columns, the tab is removed
		// and the default discount rate label is shown in the required-field color. validateMaster
		// demands that rate when the type and category columns are both off.
		if (!this.drPscTypeEnabled && !this.drProdCatEnabled
		    && !this.drPriceScopeEnabled) {
			// The tab is removed by looking up the discount panel's current index, because earlier
			// insertions shifted it away from its inherited position.
			this.detailPane.removeTabAt(this.detailPane
			    .indexOfComponent(this.detailPanel));
			this.dfltDiscRateLabel.setForeground(SystemColor.activeCaption);
		} else {
			
			// Only the description column is hidden. The PSC_TYPE column is already invisible from
			// jbInit.
			if (!this.drPscTypeEnabled) {
				this.detailDataSet.getColumn("PSC_TYPE_DESC").setVisible(0);
			}
			
			if (this.drProdCatEnabled) {
				
				if (this.drProdCatDefinition != null
				    && this.drProdCatDefinition.length() > 0
				    && !this.drProdCatDefinition
				        .equals("PROD_CAT_ID")) {
					// For a definition other than PROD_CAT_ID, the raw id column is hidden and the
					// name column becomes the editable entry point. Its pick list writes back into
					// PROD_CAT_ID.
					this.detailDataSet.getColumn("PROD_CAT_ID")
					    .setVisible(0);
					// With the id column hidden, the editable name column becomes the only place
					// to choose a category. Its pick list writes the chosen key into PROD_CAT_ID.
					this.detailDataSet.getColumn("PROD_CAT_NAME")
					    .setEditable(true);
					// Format: PROD_CAT_ID@<code length>{<caption or $caption key$>}
					if (this.drProdCatDefinition.startsWith("PROD_CAT_ID@")) {
						if (this.drProdCatDefinition.contains("{")
						    && this.drProdCatDefinition.contains("}")) {
							// The caption is the text between the first "{" and the first "}".
							// When it is wrapped in "$", as in "{$KEY$}", the inner KEY is looked
							// up through DataModel. Otherwise the text is used literally.
							String caption =
							    this.drProdCatDefinition
							        .substring(
							            this.drProdCatDefinition
							                .indexOf("{") + 1,
							            this.drProdCatDefinition
							                .indexOf("}"));
							if (caption.startsWith("$")
							    && caption.endsWith("$")) {
								caption =
								    DataModel
								        .getDefault()
								        .getCaption(
								            caption.substring(
								                1,
								                caption
								                    .length() - 1));
							}
							// The caption is applied to the visible name column, which replaces
							// the hidden id column for the user.
							this.detailDataSet.getColumn("PROD_CAT_NAME")
							    .setCaption(caption);
						}
						// The code length is the text between "@" and "{", or between "@" and the
						// end of the string when there is no caption part. For
						// "PROD_CAT_ID@4{Cat}", the "@" is at index 11 and "{" at index 13, so
						// substring(12, 13) gives "4". A non-numeric length makes Integer.parseInt
						// throw a NumberFormatException out of prepared.
						int endIndex =
						    this.drProdCatDefinition.contains("{")
						        && this.drProdCatDefinition
						            .contains("}") ? this.drProdCatDefinition
						        .indexOf("{")
						        : this.drProdCatDefinition
						            .length();
						int codeLength =
						    Integer.parseInt(this.drProdCatDefinition
						        .substring(
						            this.drProdCatDefinition
						                .indexOf("@") + 1,
						            endIndex));
						// The loop runs from the last record to the first because delete(j) shifts
						// later records down. Walking forward would skip the record that slides
						// into slot j. Records whose PROD_CAT_ID length differs from codeLength
						// are removed. With codeLength 4, for example, an id of length 4 is kept
						// and one of length 6 is removed.
						for (int j = prodCatDrRecords
						    .recordCount() - 1; j >= 0; j--) {
							if (prodCatDrRecords.getRecord(j)
							    .getField("PROD_CAT_ID").getString()
							    .length() != codeLength) {
								prodCatDrRecords.delete(j);
							}
						}
						
					} else {
						// Any other definition names a product attribute from prodCatSysCodeMap.
						// Its system code list becomes the pick list, keyed by CODE and showing
						// DESCRIPTION. An attribute not in the map leaves the column's pick list
						// and caption unchanged.
						String[] sysCodeSpec =
						    (String[]) prodCatSysCodeMap
						        .get(this.drProdCatDefinition);
						// A definition that names no map entry leaves the name column editable,
						// with the original category pick list and caption.
						if (sysCodeSpec != null) {
							this.detailDataSet
							    .getColumn("PROD_CAT_NAME")
							    .setCaption(
							        DataModel
							            .getDefault()
							            .getCaption(
							                "SYS_CODE_DESC."
							                    + this.drProdCatDefinition
							                    + "_DESC"));
							// A fresh data set holds the attribute's system codes. For IS_SAMPLE,
							// for example, the BOOLEAN list is loaded and its CODE values become
							// what is written into PROD_CAT_ID.
							StorageDataSet sysCodeDataSet =
							    new StorageDataSet();
							DataSetHelper
							    .loadFromRecordSet(sysCodeDataSet,
							        SysCodeHelper
							            .getRecordSet(sysCodeSpec[1]));
							// The data set is closed while the pick list of its column is
							// replaced, then reopened after the change.
							detailDataSet.close();
							detailDataSet.getColumn("PROD_CAT_NAME")
							    .setPickList(
							        new PickListDescriptor(
							            sysCodeDataSet,
							            new String[] { sysCodeSpec[2] },
							            new String[] { sysCodeSpec[3] },
							            new String[] { "PROD_CAT_ID" },
							            sysCodeSpec[3], true));
							detailDataSet.open();
						}
					}
				}
			} else {
				// With category entry switched off, the id and name columns are both hidden.
				// validateDetail then does not demand PROD_CAT_ID for discount lines.
				this.detailDataSet.getColumn("PROD_CAT_ID").setVisible(0);
				this.detailDataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			}
			
			// When price scope is off, both bounds are hidden. validateDetail still fills them
			// with the GLOBAL_ID placeholder on save.
			if (!this.drPriceScopeEnabled) {
				this.detailDataSet.getColumn("MIN_PRICE").setVisible(0);
				this.detailDataSet.getColumn("MAX_PRICE").setVisible(0);
			}
		}
		// The discount pick list gets its copy here. The copy is filtered only when the definition
		// took the PROD_CAT_ID@ branch; otherwise it holds the full category list.
		DataSetHelper.loadFromRecordSet(this.prodCatDrDataSet,
		    prodCatDrRecords);
		
		// The return-rate tab follows the same rule as the discount tab. With neither type nor
		// category enabled, the tab is dropped and the default rate is marked required.
		if (!this.rtrPscTypeEnabled && !this.rtrProdCatEnabled) {
			// The return-rate tab is removed in the same way, by locating its panel's current
			// index.
			this.detailPane.removeTabAt(this.detailPane
			    .indexOfComponent(this.psaRtrDetailPanel));
			this.dfltRtnaRateLabel.setForeground(SystemColor.activeCaption);
		} else {
			if (!this.rtrPscTypeEnabled) {
				this.psaRtrDetailDataSet.getColumn("PSC_TYPE_DESC")
				    .setVisible(0);
			}
			if (this.rtrProdCatEnabled) {
				
				if (this.rtrProdCatDefinition != null
				    && this.rtrProdCatDefinition.length() > 0
				    && !this.rtrProdCatDefinition
				        .equals("PROD_CAT_ID")) {
					// As on the discount tab, a non-plain definition hides the id and makes the
					// name column the editable entry point.
					this.psaRtrDetailDataSet.getColumn("PROD_CAT_ID")
					    .setVisible(0);
					this.psaRtrDetailDataSet
					    .getColumn("PROD_CAT_NAME").setEditable(true);
					if (this.rtrProdCatDefinition.startsWith("PROD_CAT_ID@")) {
						if (this.rtrProdCatDefinition.contains("{")
						    && this.rtrProdCatDefinition.contains("}")) {
							String caption =
							    this.rtrProdCatDefinition
							        .substring(
							            this.rtrProdCatDefinition
							                .indexOf("{") + 1,
							            this.rtrProdCatDefinition
							                .indexOf("}"));
							if (caption.startsWith("$")
							    && caption.endsWith("$")) {
								caption =
								    DataModel
								        .getDefault()
								        .getCaption(
								            caption.substring(
								                1,
								                caption
								                    .length() - 1));
							}
							this.psaRtrDetailDataSet
							    .getColumn("PROD_CAT_NAME")
							    .setCaption(caption);
						}
						// This applies the same "@length{caption}" parsing as the discount tab.
						// Only ids whose length equals the parsed number stay in the record set.
						int endIndex =
						    this.rtrProdCatDefinition.contains("{")
						        && this.rtrProdCatDefinition
						            .contains("}") ? this.rtrProdCatDefinition
						        .indexOf("{")
						        : this.rtrProdCatDefinition
						            .length();
						int codeLength =
						    Integer.parseInt(this.rtrProdCatDefinition
						        .substring(
						            this.rtrProdCatDefinition
						                .indexOf("@") + 1,
						            endIndex));
						// The return-rate copy is filtered from the last record to the first, with
						// the same length test as the discount tab.
						for (int j =
						    prodCatTrRecords.recordCount() - 1; j >= 0; j--) {
							if (prodCatTrRecords.getRecord(j)
							    .getField("PROD_CAT_ID").getString()
							    .length() != codeLength) {
								prodCatTrRecords.delete(j);
							}
						}
						
					} else {
						String[] sysCodeSpec =
						    (String[]) prodCatSysCodeMap
						        .get(this.rtrProdCatDefinition);
						// An attribute found in the map swaps the return-rate name column to that
						// attribute's system code list and caption. An unknown name changes
						// nothing.
						if (sysCodeSpec != null) {
							this.psaRtrDetailDataSet
							    .getColumn("PROD_CAT_NAME")
							    .setCaption(
							        DataModel
							            .getDefault()
							            .getCaption(
							                "SYS_CODE_DESC."
							                    + this.rtrProdCatDefinition
							                    + "_DESC"));
							StorageDataSet sysCodeDataSet =
							    new StorageDataSet();
							DataSetHelper
							    .loadFromRecordSet(sysCodeDataSet,
							        SysCodeHelper
							            .getRecordSet(sysCodeSpec[1]));
							// The data set is closed around the pick list change, as on the
							// discount tab.
							psaRtrDetailDataSet.close();
							psaRtrDetailDataSet
							    .getColumn("PROD_CAT_NAME")
							    .setPickList(
							        new PickListDescriptor(
							            sysCodeDataSet,
							            new String[] { sysCodeSpec[2] },
							            new String[] { sysCodeSpec[3] },
							            new String[] { "PROD_CAT_ID" },
							            sysCodeSpec[3], true));
							psaRtrDetailDataSet.open();
						}
					}
				}
			} else {
				// With category entry switched off on the return-rate tab, both the id and the
				// name column are hidden.
				this.psaRtrDetailDataSet.getColumn("PROD_CAT_ID").setVisible(0);
				this.psaRtrDetailDataSet.getColumn("PROD_CAT_NAME").setVisible(
				    0);
			}
		}
		// The return-rate name column's pick list was built on prodCatTrDataSet in jbInit, so the
		// records filtered by the return-rate definition are loaded there.
		DataSetHelper.loadFromRecordSet(this.prodCatTrDataSet,
		    prodCatTrRecords);
		
		// The tax tab follows the same rule. With neither type nor category enabled, the tab goes
		// and the default tax rate becomes required.
		if (!this.trPscTypeEnabled && !this.trProdCatEnabled) {
			// The tax tab is removed in the same way, and its default rate label changes to the
			// required color.
			this.detailPane.removeTabAt(this.detailPane
			    .indexOfComponent(this.psaTrDetailPanel));
			this.dfltTaxRateLabel.setForeground(SystemColor.activeCaption);
		} else {
			if (!this.trPscTypeEnabled) {
				this.psaTrDetailDataSet.getColumn("PSC_TYPE_DESC")
				    .setVisible(0);
			}
			if (this.trProdCatEnabled) {
				
				if (this.trProdCatDefinition != null
				    && this.trProdCatDefinition.length() > 0
				    && !this.trProdCatDefinition
				        .equals("PROD_CAT_ID")) {
					// As on the other tabs, a non-plain definition hides the id column and routes
					// category entry through the editable name column.
					this.psaTrDetailDataSet.getColumn("PROD_CAT_ID")
					    .setVisible(0);
					this.psaTrDetailDataSet
					    .getColumn("PROD_CAT_NAME").setEditable(true);
					if (this.trProdCatDefinition.startsWith("PROD_CAT_ID@")) {
						if (this.trProdCatDefinition.contains("{")
						    && this.trProdCatDefinition.contains("}")) {
							// Here the braced text is used as the caption without any "$KEY$"
							// lookup.
							this.psaTrDetailDataSet.getColumn("PROD_CAT_NAME")
							    .setCaption(
							        this.trProdCatDefinition.substring(
							            this.trProdCatDefinition
							                .indexOf("{") + 1,
							            this.trProdCatDefinition
							                .indexOf("}")));
						}
						
						// The parsing is the same as for the other two tabs: the code length runs
						// from after "@" up to "{" or to the end of the string.
						int endIndex =
						    this.trProdCatDefinition.contains("{")
						        && this.trProdCatDefinition
						            .contains("}") ? this.trProdCatDefinition
						        .indexOf("{")
						        : this.trProdCatDefinition.length();
						// For example, "PROD_CAT_ID@6" has no braces, so endIndex is the length,
						// 13. The "@" is at index 11, so substring(12, 13) gives "6", and only
						// six-character ids are kept.
						int codeLength =
						    Integer.parseInt(this.trProdCatDefinition
						        .substring(
						            this.trProdCatDefinition
						                .indexOf("@") + 1,
						            endIndex));
						for (int j =
						    prodCatRtrRecords.recordCount() - 1; j >= 0; j--) {
							if (prodCatRtrRecords.getRecord(j)
							    .getField("PROD_CAT_ID").getString()
							    .length() != codeLength) {
								prodCatRtrRecords.delete(j);
							}
						}
					} else {
						String[] sysCodeSpec =
						    (String[]) prodCatSysCodeMap
						        .get(this.trProdCatDefinition);
						// The tax name column can switch to an attribute's system code list in the
						// same way as on the other two tabs.
						if (sysCodeSpec != null) {
							this.psaTrDetailDataSet
							    .getColumn("PROD_CAT_NAME")
							    .setCaption(
							        DataModel
							            .getDefault()
							            .getCaption(
							                "SYS_CODE_DESC."
							                    + this.trProdCatDefinition
							                    + "_DESC"));
							StorageDataSet sysCodeDataSet =
							    new StorageDataSet();
							DataSetHelper
							    .loadFromRecordSet(sysCodeDataSet,
							        SysCodeHelper
							            .getRecordSet(sysCodeSpec[1]));
							// The data set is closed around the pick list change, as on the
							// discount tab.
							psaTrDetailDataSet.close();
							psaTrDetailDataSet
							    .getColumn("PROD_CAT_NAME")
							    .setPickList(
							        new PickListDescriptor(
							            sysCodeDataSet,
							            new String[] { sysCodeSpec[2] },
							            new String[] { sysCodeSpec[3] },
							            new String[] { "PROD_CAT_ID" },
							            sysCodeSpec[3], true));
							psaTrDetailDataSet.open();
						}
					}
				}
			} else {
				// With category entry switched off, the tax id and name columns are both hidden.
				this.psaTrDetailDataSet.getColumn("PROD_CAT_ID").setVisible(0);
				this.psaTrDetailDataSet.getColumn("PROD_CAT_NAME").setVisible(
				    0);
			}
		}
		// The tax name column's pick list was built on prodCatRtrDataSet, so the copy filtered by
		// the tax definition is loaded there.
		DataSetHelper.loadFromRecordSet(this.prodCatRtrDataSet,
		    prodCatRtrRecords);
		
		// When every detail tab has lost all its key columns, the bottom of the form split is
		// replaced by an empty hidden panel.
		if (!this.drPscTypeEnabled && !this.drProdCatEnabled
		    && !this.rtrPscTypeEnabled && !this.rtrProdCatEnabled
		    && !this.trPscTypeEnabled && !this.trProdCatEnabled) {
			// The split pane's lower part is replaced by an empty panel and hidden, so no empty
			// tab area is shown.
			this.formPane.setBottomComponent(new JPanel());
			this.formPane.getBottomComponent().setVisible(false);
		}
		
		// The return-rate tab is enabled or disabled by its own system parameter, separately from
		// the column switches above.
		if (this.detailPane.indexOfComponent(this.psaRtrDetailPanel) >= 0) {
			this.detailPane
			    .setEnabledAt(
			        this.detailPane.indexOfComponent(this.psaRtrDetailPanel),
			        BoolStr
			            .getBoolean(SysParameterHelper
			                .getValue("PSA_RETURNABLE_RATE_ENABLED")));
		}
	}
	
	/**
	 * The two extra detail sets are registered with the base frame's maps. Its new, batch, delete
	 * and clear handling and its row counters then cover them as they cover the main detail set.
	 */
	@Override
	protected void linkDetailDataSets() {
		// super runs first so the base registrations for the main discount set are in place. The
		// two extra sets are then appended with their actions and count labels under the same
		// keys.
		super.linkDetailDataSets();
		this.detailDataSets.add(this.psaRtrDetailDataSet);
		this.detailNewActions.put(this.psaRtrDetailDataSet,
		    this.psaRtrNewAction);
		this.detailBatchActions.put(this.psaRtrDetailDataSet,
		    this.psaRtrBatchAction);
		this.detailDeleteActions.put(this.psaRtrDetailDataSet,
		    this.psaRtrDeleteAction);
		this.detailClearActions.put(this.psaRtrDetailDataSet,
		    this.psaRtrClearAction);
		this.detailRowCountLabels.put(this.psaRtrDetailDataSet,
		    this.psRtrDetailRowCountLabel);
		this.detailDataSets.add(this.psaTrDetailDataSet);
		this.detailNewActions.put(this.psaTrDetailDataSet,
		    this.psaTrNewAction);
		this.detailBatchActions.put(this.psaTrDetailDataSet,
		    this.psaTrBatchAction);
		this.detailDeleteActions.put(this.psaTrDetailDataSet,
		    this.psaTrDeleteAction);
		this.detailClearActions.put(this.psaTrDetailDataSet,
		    this.psaTrClearAction);
		this.detailRowCountLabels.put(this.psaTrDetailDataSet,
		    this.psTrDetailRowCountLabel);
	}
	
	/**
	 * Each flag comes from its own privilege code, checked against the unknown id. The same holder
	 * is reused for all four calls.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		// Each result is stored in the base frame's permission flags. The first argument is null
		// and the id is Global.UNKNOWN_ID for all four checks, so no single agreement is checked.
		this.canView =
		    SysUserPaHelper.validate(null, "PS_AGREEMENT_VIEW",
		        Global.UNKNOWN_ID, holder);
		this.canInsert =
		    SysUserPaHelper.validate(null, "PS_AGREEMENT_ADD",
		        Global.UNKNOWN_ID, holder);
		this.canModify =
		    SysUserPaHelper.validate(null, "PS_AGREEMENT_MODIFY",
		        Global.UNKNOWN_ID, holder);
		this.canDelete =
		    SysUserPaHelper.validate(null, "PS_AGREEMENT_DELETE",
		        Global.UNKNOWN_ID, holder);
	}
	
	/**
	 * Checks the master row at save. Each failure is thrown as a ColumnRequiredException that
	 * carries the column and the component to focus; the last step fills a default instead of
	 * failing.
	 */
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		
		// At least one of the two unit numbers must be filled. In both cases the error names the
		// VENDER_NUM column. The vender field gets focus when it is visible, otherwise the vendee
		// field does.
		if (row.getString("VENDER_NUM").length() == 0
		    && row.getString("VENDEE_NUM").length() == 0) {
			if (this.venderNumField.isVisible()) {
				throw new ColumnRequiredException(
				    row.getColumn("VENDER_NUM"), this.venderNumField);
			}
			throw new ColumnRequiredException(row.getColumn("VENDER_NUM"),
			    this.vendeeNumField);
		}
		
		// A default rate is required only when its detail tab carries neither type nor category.
		// Without detail lines, this default is the only rate. Price scope is not part of this
		// test.
		if (!this.drPscTypeEnabled && !this.drProdCatEnabled) {
			// For example, with both discount switches off the discount tab has no type or
			// category columns, so an empty DFLT_DISC_RATE blocks the save.
			if (row.isNull("DFLT_DISC_RATE")) {
				throw new ColumnRequiredException(
				    row.getColumn("DFLT_DISC_RATE"),
				    this.dfltDiscRateField);
			}
		}
		
		// The same rule applies to the return rate: with neither return-rate switch on,
		// DFLT_RTNA_RATE must be set.
		if (!this.rtrPscTypeEnabled && !this.rtrProdCatEnabled) {
			if (row.isNull("DFLT_RTNA_RATE")) {
				throw new ColumnRequiredException(
				    row.getColumn("DFLT_RTNA_RATE"),
				    this.dfltRtnaRateField);
			}
		}
		
		// The same rule applies to tax, with the two switches tested in the opposite order.
		// DFLT_TAX_RATE becomes mandatory only when both are off.
		if (!this.trProdCatEnabled && !this.trPscTypeEnabled) {
			if (row.isNull("DFLT_TAX_RATE")) {
				throw new ColumnRequiredException(
				    row.getColumn("DFLT_TAX_RATE"),
				    this.dfltTaxRateField);
			}
		}
		
		// A missing return control is stored as "N" rather than null.
		if (row.isNull("RTN_CTRL")) {
			row.setString("RTN_CTRL", "N");
		}
	}
	
	/**
	 * Picks the checks by the identity of the data set passed in. Each table reports its failure
	 * against its own grid. A set that is not one of the three passes without checks.
	 */
	@Override
	protected void validateDetail(DataSet set, ReadWriteRow row, ReadRow oldRow)
	    throws Exception {
		if (set == this.detailDataSet) {
			if (this.drPscTypeEnabled && row.isNull("PSC_TYPE")) {
				throw new ColumnRequiredException(row
				    .getColumn("PSC_TYPE"), this.detailTable);
			}
			
			if (this.drProdCatEnabled && row.isNull("PROD_CAT_ID")) {
				throw new ColumnRequiredException(row
				    .getColumn("PROD_CAT_ID"), this.detailTable);
			}
			
			// The discount rate is required on every discount line, whatever the switches are set
			// to.
			if (row.isNull("DISC_RATE")) {
				throw new ColumnRequiredException(row
				    .getColumn("DISC_RATE"), this.detailTable);
			}
			
			// A null bound is stored as the GLOBAL_ID value, which acts as "unbounded". The order
			// check below only applies when the minimum is a real value.
			if (row.isNull("MIN_PRICE")) {
				row.setBigDecimal("MIN_PRICE",
				    com.jalratro.workbench.types.Global.GLOBAL_ID);
			}
			
			if (row.isNull("MAX_PRICE")) {
				row.setBigDecimal("MAX_PRICE",
				    com.jalratro.workbench.types.Global.GLOBAL_ID);
			}
			
			// A set minimum must be strictly below the maximum. For example, min 100 with max 100
			// is rejected, and min 50 with max 100 passes.
			if (row.getBigDecimal("MIN_PRICE").compareTo(
			    com.jalratro.workbench.types.Global.GLOBAL_ID) != 0
			    && row.getBigDecimal("MIN_PRICE").compareTo(
			        row.getBigDecimal("MAX_PRICE")) >= 0) {
				// The message fills the sentence template with the MAX_PRICE caption first and the
				// MIN_PRICE caption second, matching the order of the check above.
				throw new Exception(MessageFormat.format(DataModel
				    .getDefault().getSentence(
				        "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
				    DataModel.getDefault().getCaption(
				        "PSA_DR.MAX_PRICE"), DataModel.getDefault()
				        .getCaption("PSA_DR.MIN_PRICE")));
			}
			
		} else if (set == this.psaRtrDetailDataSet) {
			// Type and category are required only when their columns are enabled. The rate itself
			// is always required.
			if (this.rtrPscTypeEnabled && row.isNull("PSC_TYPE")) {
				throw new ColumnRequiredException(row
				    .getColumn("PSC_TYPE"), this.psaRtrDetailTable);
			}
			
			if (this.rtrProdCatEnabled && row.isNull("PROD_CAT_ID")) {
				throw new ColumnRequiredException(row
				    .getColumn("PROD_CAT_ID"), this.psaRtrDetailTable);
			}
			
			if (row.isNull("RTNA_RATE")) {
				throw new ColumnRequiredException(row
				    .getColumn("RTNA_RATE"), this.psaRtrDetailTable);
			}
		} else if (set == this.psaTrDetailDataSet) {
			// The tax branch mirrors the return-rate branch: type and category are demanded only
			// when enabled, and TAX_RATE always is.
			if (this.trPscTypeEnabled && row.isNull("PSC_TYPE")) {
				throw new ColumnRequiredException(row
				    .getColumn("PSC_TYPE"), this.psaTrDetailTable);
			}
			
			if (this.trProdCatEnabled && row.isNull("PROD_CAT_ID")) {
				throw new ColumnRequiredException(row
				    .getColumn("PROD_CAT_ID"), this.psaTrDetailTable);
			}
			
			if (row.isNull("TAX_RATE")) {
				throw new ColumnRequiredException(row
				    .getColumn("TAX_RATE"), this.psaTrDetailTable);
			}
		}
	}
	
	/**
	 * This only acts on existing rows while updates are enabled. New rows are never locked here.
	 */
	protected void showRowStatus() {
		
		if (this.masterDataSet.isEnableUpdate()
		    && !this.masterDataSet.isEditingNewRow()) {
			// The owner id comes from the consumer's environment and is compared with the row's
			// unit ids below.
			BigDecimal env =
			    (BigDecimal) Consumer
			        .getDefaultConsumer().getEnv("OWNER_ID");
			
			// Lock the editors unless the current owner controls this agreement
			if (!(this.masterDataSet.getBigDecimal(
			    "VENDER_ID").equals(env) &&
			    this.masterDataSet.getString(
			        "PSA_CTLR").equals("R")) &&
			    !(this.masterDataSet.getBigDecimal(
			        "VENDEE_ID").equals(env) &&
			        this.masterDataSet.getString("PSA_CTLR")
			            .equals("E"))) {
				// For example, with owner id 7, a row with VENDER_ID 7 and PSA_CTLR R stays
				// editable. So does a row with VENDEE_ID 7 and PSA_CTLR E. A row with VENDER_ID 7
				// and PSA_CTLR E is locked, unless its VENDEE_ID is also 7.
				Iterator iter =
				    this.masterComponents.keySet()
				        .iterator();
				while (iter.hasNext()) {
					DataSetAware c = (DataSetAware) iter.next();
					// Only master components whose map entry is true are disabled. Components
					// registered with false are left as they are.
					if (this.masterComponents.get(c))
						DataSetHelper.enableDataAwareComponent(c,
						    false);
				}
				
				// The editors of every registered detail table are disabled too, including the two
				// extra tables added in linkDetailDataSets.
				iter = this.detailDataSets.iterator();
				while (iter.hasNext()) {
					StorageDataSet dataSet =
					    (StorageDataSet) iter.next();
					DataSetHelper.enableDataAwareComponents(
					    (HashMap) this.detailComponents
					        .get(dataSet), false);
				}
				// Returning here skips nothing further, since there is no code after the lock
				// block. Unlocked rows simply fall through.
				return;
			}
		}
	}
	
	/**
	 * Binds one picker callback to the five unit and reference conditions of the search form. The
	 * callback returns true and fills the holder only when something was chosen.
	 */
	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
		    "VENDER_NUM", "VENDEE_NUM", "PU_PRL_REF_NUM", "SL_PRL_REF_NUM",
		    "RT_PRL_REF_NUM" }, new ConditionValuePickable() {
			
			// Each of the listed conditions opens the unit picker with a prefix. Vender and PU
			// reference numbers use "VD"; vendee, SL and RT reference numbers use "VE". Several
			// selected units return an array of UNIT_NUM strings, one returns a single string, and
			// a cancelled dialog returns false with the holder untouched.
			public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
				String name = item.name;
				Object picked = null;
				// The owner id scopes the unit dialog, as it does for the vender and vendee column
				// pickers.
				BigDecimal env =
				    (BigDecimal) Consumer
				        .getDefaultConsumer().getEnv("OWNER_ID");
				
				if (name.equals("VENDER_NUM")
				    || name.equals("VENDEE_NUM")
				    || name.equals("PU_PRL_REF_NUM")
				    || name.equals("SL_PRL_REF_NUM")
				    || name.equals("RT_PRL_REF_NUM")) {
					String prefix = "";
					if (name.equals("VENDER_NUM")
					    || name.equals("PU_PRL_REF_NUM"))
						prefix = "VD";
					else if (name.equals("VENDEE_NUM")
					    || name.equals("SL_PRL_REF_NUM")
					    || name.equals("RT_PRL_REF_NUM"))
						prefix = "VE";
					// Unlike the column pickers, which pass false as the fifth argument and read
					// only the first record, this call passes true and reads every returned
					// record.
					RecordSet selected =
					    SysOwnerUnitSelectDialog.select(
					        PsAgreementFrame.this, env, prefix, null,
					        true, true);
					if (selected != null) {
						int recordCount = selected.recordCount();
						// A multi-selection becomes a String[]. A single selection stays a plain
						// String, so the condition gets a scalar.
						if (recordCount > 1) {
							// For example, picking three units yields a three-element array of
							// their UNIT_NUM values, while picking one yields that single string.
							String[] unitNums = new String[recordCount];
							for (int i = 0; i < recordCount; i++) {
								unitNums[i] = selected.getRecord(i)
								    .getField("UNIT_NUM").getString();
							}
							picked = unitNums;
						} else {
							picked = selected.getRecord(0)
							    .getField("UNIT_NUM").getString();
						}
					}
				}
				
				// The holder keeps its previous value when nothing was picked, and the false
				// return tells the caller no choice was made.
				if (picked != null) {
					holder.value = picked;
				}
				
				if (picked != null) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * One instance of this class is attached to each of the three detail PROD_CAT_ID columns. It
	 * tells the tables apart by comparing the data set passed in with the frame's fields.
	 */
	private class DataSetProdCatIdColumnChangeListener extends
	    ColumnChangeAdapter {
		
		/**
		 * This validates a typed category id. It is skipped while loading, and for tables whose
		 * definition binds the column to another attribute, because those values come from a
		 * system code pick list. An empty value clears both id and name.
		 */
		public void validate(DataSet set, Column column, Variant variant) {
			if (loading) {
				return;
			}
			// Columns bound to another product attribute are not looked up as categories
			if ((set == detailDataSet && drProdCatDefinition != null
			    && drProdCatDefinition.length() > 0 && !drProdCatDefinition
			    .equals("PROD_CAT_ID"))
			    || (set == psaTrDetailDataSet && trProdCatDefinition != null
			        && trProdCatDefinition.length() > 0 && !trProdCatDefinition
			        .equals("PROD_CAT_ID"))
			    || (set == psaRtrDetailDataSet && rtrProdCatDefinition != null
			        && rtrProdCatDefinition.length() > 0 && !rtrProdCatDefinition
			        .equals("PROD_CAT_ID"))) {
				return;
			}
			// An empty entry is turned into a null value, and the row's id and name are both
			// cleared, so no category name remains without an id.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				set.setAssignedNull("PROD_CAT_ID");
				set.setAssignedNull("PROD_CAT_NAME");
			} else {
				// A typed id is sent to the remote category service. Its result replaces both the
				// id and the name, so the stored id takes the server's form.
				ProductCategory category =
				    new RMIProxy(Consumer
				        .getDefaultConsumer().getSession())
				        .newStub(ProductCategory.class);
				VariantHolder holder = new VariantHolder();
				holder.value = new TransientRecordSet();
				VariantHolder holder1 = new VariantHolder();
				try {
					// The category is fetched remotely, and the first returned record supplies the
					// normalized id and name. Any failure becomes DataAwareException 1004,
					// attached to the table of the data set being edited so the error points at
					// the right grid.
					if (!category.get(variant.getString(),
					    holder,
					    holder1)) {
						throw new Exception((String) holder1.value);
					}
					// Only the first record of the result is used. Its PROD_CAT_ID and
					// PROD_CAT_NAME are written into the current row.
					RecordSet value = (RecordSet) holder.value;
					set.setString("PROD_CAT_ID", value.getRecord(0)
					    .getField("PROD_CAT_ID").getString());
					set.setString("PROD_CAT_NAME", value.getRecord(0)
					    .getField("PROD_CAT_NAME").getString());
				} catch (Exception e) {
					// The local variable holds the grid that matches the edited data set,
					// whichever of the three tables it is.
					JdbTable psaTrDetailTable = null;
					if (set == psaTrDetailDataSet)
						psaTrDetailTable = PsAgreementFrame.this.psaTrDetailTable;
					else if (set == psaRtrDetailDataSet)
						psaTrDetailTable =
						    PsAgreementFrame.this.psaRtrDetailTable;
					else
						psaTrDetailTable = detailTable;
					throw new DataAwareException(
					    1004, e.getMessage(),
					    column, psaTrDetailTable);
				}
			}
		}
	}
	
	/**
	 * One instance of this class is attached to each of the three detail PROD_CAT_ID columns. The
	 * id it returns then passes through the change listener above like a typed value.
	 */
	private class DataSetProdCatIdColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * This opens the category picker. The id of the first selected record is returned as a
		 * string Variant, or null if the dialog is cancelled so the cell stays unchanged.
		 */
		public Variant customEdit(DataSet set, Column column) {
			// The second and third arguments of select are true and false. Only the first returned
			// record is read.
			RecordSet selected = null;
			if ((selected =
			    new ProductCategoryFrame().select(PsAgreementFrame.this,
			        true, false)) != null) {
				Variant variant = new Variant(Variant.STRING);
				variant.setString(selected.getRecord(0)
				    .getField("PROD_CAT_ID").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Resolves a vendee number under the current owner with the VE prefix and fills VENDEE_ID and
	 * VENDEE_NAME. It then writes the owner in as vender, with "*" as the vender number, and marks
	 * the row as vender-controlled.
	 */
	private class MasterDataSetVendeeNumColumnChangeListener extends
	    ColumnChangeAdapter {
		
		public void validate(DataSet set, Column column, Variant variant)
		    throws Exception {
			if (loading) {
				return;
			}
			BigDecimal env =
			    (BigDecimal) Consumer
			        .getDefaultConsumer().getEnv("OWNER_ID");
			// An emptied number clears the id and name only when that side is not the current
			// owner. If the owner holds this side, the stored id and name are kept.
			if (variant.getString().length() == 0) {
				// For example, with owner id 7 and VENDEE_ID 7, emptying the number keeps id 7 and
				// its name. With VENDEE_ID 9, the id and name are cleared and the number becomes
				// null.
				if (!set.getBigDecimal("VENDEE_ID").equals(env)) {
					variant.setNull(1);
					set.setAssignedNull("VENDEE_ID");
					set.setAssignedNull("VENDEE_NAME");
				}
			} else {
				// The remote lookup is skipped when the picker dialog has just stored a record
				// whose UNIT_NUM equals the incoming value. Any other typed value is always looked
				// up again.
				if (PsAgreementFrame.this.vendeeRecord == null
				    || !PsAgreementFrame.this.vendeeRecord.getField(
				        "UNIT_NUM").getString().equals(
				        variant.getString())) {
					// The holder is given an empty record set to receive the lookup result.
					// holder1 receives the error text when the call returns false.
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder holder1 = new VariantHolder();
					try {
						// The lookup is scoped to the owner with the VE prefix. The typed text is
						// passed through variant.toString().
						if (!SysUnitHelper.get(env,
						    variant.toString(),
						    "VE", true,
						    PsAgreementFrame.this, holder,
						    holder1)) {
							throw new Exception((String) holder1.value);
						}
						PsAgreementFrame.this.vendeeRecord =
						    ((RecordSet) holder.value).getRecord(0);
						// The variant is replaced with the record's UNIT_NUM, so the column stores
						// the unit's canonical number rather than the raw input.
						variant.setString(
						    PsAgreementFrame.this.vendeeRecord.getField(
						        "UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
						    1004, e.getMessage(),
						    column, vendeeNumField);
					}
				}
				// At this point vendeeRecord holds either the picker's record or the one just
				// fetched. Its UNIT_ID and UNIT_NAME are copied into the row.
				set.setBigDecimal("VENDEE_ID", vendeeRecord.getField(
				    "UNIT_ID").getNumber());
				set.setString("VENDEE_NAME", vendeeRecord.getField(
				    "UNIT_NAME").getString());
				// The cached record is cleared after use. A later edit of this column then goes
				// through a fresh lookup instead of reusing a stale unit.
				PsAgreementFrame.this.vendeeRecord = null;
				// The current owner becomes the vender; suppress its own validation
				loading = true;
				// The try/finally resets the flag even when a setter throws, so later edits are
				// not silently skipped.
				try {
					set.setBigDecimal("VENDER_ID", env);
					set.setString("VENDER_NUM", "*");
					set.setString("VENDER_NAME",
					    (String) Consumer
					        .getDefaultConsumer()
					        .getEnv("OWNER_NAME"));
				} finally {
					loading = false;
				}
				// Picking a vendee makes the current owner the vender, so control is marked as
				// vender side ("R"). showRowStatus relies on this pairing to decide who may edit.
				set.setString("PSA_CTLR", "R");
			}
		}
	}
	
	/**
	 * Opens the owner's unit dialog with the VE prefix and caches the first selected record. The
	 * change listener can then fill the row without a second remote lookup.
	 */
	private class MasterDataSetVendeeNumColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * The picked record is cached in vendeeRecord before the value is returned. The change
		 * listener can then reuse it instead of looking the unit up again.
		 */
		public Variant customEdit(DataSet set, Column column) {
			RecordSet selected =
			    SysOwnerUnitSelectDialog.select(PsAgreementFrame.this,
			        (BigDecimal) Consumer.getDefaultConsumer()
			            .getEnv("OWNER_ID"), "VE", null, false, true);
			if (selected != null) {
				Variant variant = new Variant(Variant.STRING);
				PsAgreementFrame.this.vendeeRecord =
				    selected.getRecord(0);
				variant.setString(
				    PsAgreementFrame.this.vendeeRecord.getField(
				        "UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Mirrors the vendee listener: resolves a vender number with the VD prefix, fills VENDER_ID
	 * and VENDER_NAME, writes the owner in as vendee with "*" and marks the row as
	 * vendee-controlled.
	 */
	private class MasterDataSetVenderNumColumnChangeListener extends
	    ColumnChangeAdapter {
		
		public void validate(DataSet set, Column column, Variant variant)
		    throws Exception {
			if (loading) {
				return;
			}
			BigDecimal env =
			    (BigDecimal) Consumer
			        .getDefaultConsumer().getEnv("OWNER_ID");
			// As with the vendee side, clearing is refused when the vender is the current owner.
			// The owner's own id and name therefore survive an empty entry.
			if (variant.getString().length() == 0) {
				// For example, with owner id 7 and VENDER_ID 7, an emptied number leaves id and
				// name as they were. Any other vender id is cleared along with its name.
				if (!set.getBigDecimal("VENDER_ID").equals(env)) {
					variant.setNull(1);
					set.setAssignedNull("VENDER_ID");
					set.setAssignedNull("VENDER_NAME");
				}
			} else {
				if (PsAgreementFrame.this.venderRecord == null
				    || !PsAgreementFrame.this.venderRecord.getField(
				        "UNIT_NUM").getString().equals(
				        variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder holder1 = new VariantHolder();
					try {
						// The vender lookup uses the owner as scope and VD as the prefix, the
						// reverse of the vendee lookup.
						if (!SysUnitHelper.get(env,
						    variant.toString(),
						    "VD", true,
						    PsAgreementFrame.this, holder,
						    holder1)) {
							throw new Exception((String) holder1.value);
						}
						PsAgreementFrame.this.venderRecord =
						    ((RecordSet) holder.value).getRecord(0);
						variant.setString(
						    PsAgreementFrame.this.venderRecord.getField(
						        "UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
						    1004, e.getMessage(),
						    column, venderNumField);
					}
				}
				// The row is filled from whichever record the branch above left in venderRecord,
				// the picked one or the fetched one.
				set.setBigDecimal("VENDER_ID", venderRecord.getField(
				    "UNIT_ID").getNumber());
				set.setString("VENDER_NAME", venderRecord.getField(
				    "UNIT_NAME").getString());
				// The record is dropped once its id and name are copied. This keeps the next typed
				// vender number from matching an old picker result.
				PsAgreementFrame.this.venderRecord = null;
				// The current owner becomes the vendee; suppress its own validation
				loading = true;
				// While the owner is written in as vendee, the raised flag makes the vendee
				// listener return at once instead of looking up the "*" number.
				try {
					set.setBigDecimal("VENDEE_ID", env);
					set.setString("VENDEE_NUM", "*");
					set.setString("VENDEE_NAME",
					    (String) Consumer
					        .getDefaultConsumer()
					        .getEnv("OWNER_NAME"));
				} finally {
					loading = false;
				}
				// Picking a vender makes the current owner the vendee, so control is marked "E".
				// This is the combination showRowStatus accepts for a vendee-side owner.
				set.setString("PSA_CTLR", "E");
			}
		}
	}
	
	private class MasterDataSetVenderNumColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * The vender record is cached here for the same reason: the change listener skips its
		 * remote lookup when the number matches.
		 */
		public Variant customEdit(DataSet set, Column column) {
			// The picker uses the owner as scope with the VD prefix. Only the first selected
			// record is cached and returned.
			RecordSet selected =
			    SysOwnerUnitSelectDialog.select(PsAgreementFrame.this,
			        (BigDecimal) Consumer.getDefaultConsumer()
			            .getEnv("OWNER_ID"), "VD", null, false, true);
			if (selected != null) {
				Variant variant = new Variant(Variant.STRING);
				PsAgreementFrame.this.venderRecord =
				    selected.getRecord(0);
				variant.setString(
				    PsAgreementFrame.this.venderRecord.getField(
				        "UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Serves the RT reference number column. Lookups are scoped to the row's VENDER_ID, not the
	 * owner, and the result fills RT_PRL_REF_ID and RT_PRL_REF_NAME.
	 */
	private class MasterDataSetPsPrlRefNumColumnChangeListener extends
	    ColumnChangeAdapter {
		
		/**
		 * The RT reference unit is looked up under the agreement's vender with the "VE" prefix, so
		 * it depends on VENDER_ID already being set. Empty input clears the id and name.
		 */
		public void validate(DataSet set, Column column, Variant variant) {
			if (loading) {
				return;
			}
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				set.setAssignedNull("RT_PRL_REF_ID");
				set.setAssignedNull("RT_PRL_REF_NAME");
			} else {
				if (PsAgreementFrame.this.psPrlRefRecord == null
				    || !PsAgreementFrame.this.psPrlRefRecord.getField(
				        "UNIT_NUM").getString().equals(
				        variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder holder1 = new VariantHolder();
					try {
						// The scope is read from the row at the moment of validation. Changing the
						// vender afterwards does not revalidate this reference.
						if (!SysUnitHelper
						    .get(set.getBigDecimal("VENDER_ID"),
						        variant.toString(),
						        "VE", true,
						        PsAgreementFrame.this, holder,
						        holder1)) {
							throw new Exception((String) holder1.value);
						}
						PsAgreementFrame.this.psPrlRefRecord =
						    ((RecordSet) holder.value).getRecord(0);

						variant.setString(
						    PsAgreementFrame.this.psPrlRefRecord.getField(
						        "UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
						    1004, e.getMessage(),
						    column, rtPrlRefNumField);
					}
				}
				// psPrlRefRecord is used here whether it came from the picker or from the lookup
				// just made. It is then set to null.
				set.setBigDecimal("RT_PRL_REF_ID",
				    PsAgreementFrame.this.psPrlRefRecord.getField(
				        "UNIT_ID").getNumber());
				set.setString("RT_PRL_REF_NAME",
				    PsAgreementFrame.this.psPrlRefRecord.getField(
				        "UNIT_NAME").getString());
				PsAgreementFrame.this.psPrlRefRecord = null;
			}
		}
	}
	
	private class MasterDataSetPsPrlRefNumColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * The picker is scoped to the vender of the current row, matching the scope the change
		 * listener uses for typed values.
		 */
		public Variant customEdit(DataSet set, Column column) {
			RecordSet selected =
			    SysOwnerUnitSelectDialog.select(PsAgreementFrame.this,
			        set.getBigDecimal("VENDER_ID"), "VE", null, false,
			        true);
			if (selected != null) {
				PsAgreementFrame.this.psPrlRefRecord =
				    selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(
				    PsAgreementFrame.this.psPrlRefRecord.getField(
				        "UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Serves the PU reference column. It resolves the number under the row's VENDEE_ID with the VD
	 * prefix, and clears the id and name on empty input.
	 */
	private class MasterDataSetPuPrlRefNumColumnChangeListener extends
	    ColumnChangeAdapter {
		
		/**
		 * The PU reference unit is looked up under the agreement's vendee with the "VD" prefix.
		 */
		public void validate(DataSet set, Column column, Variant variant) {
			if (loading) {
				return;
			}
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				set.setAssignedNull("PU_PRL_REF_ID");
				set.setAssignedNull("PU_PRL_REF_NAME");
			} else {
				if (PsAgreementFrame.this.puPrlRefRecord == null
				    || !PsAgreementFrame.this.puPrlRefRecord.getField(
				        "UNIT_NUM").getString().equals(
				        variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder holder1 = new VariantHolder();
					try {
						// The scope is the row's VENDEE_ID, the vendee side, unlike the SL and RT
						// references, which use VENDER_ID.
						if (!SysUnitHelper
						    .get(set.getBigDecimal("VENDEE_ID"),
						        variant.toString(),
						        "VD", true,
						        PsAgreementFrame.this, holder,
						        holder1)) {
							throw new Exception((String) holder1.value);
						}
						PsAgreementFrame.this.puPrlRefRecord =
						    ((RecordSet) holder.value).getRecord(0);
						variant.setString(
						    PsAgreementFrame.this.puPrlRefRecord.getField(
						        "UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
						    1004, e.getMessage(),
						    column, puPrlRefNumField);
					}
				}
				// The cached or fetched record supplies PU_PRL_REF_ID and PU_PRL_REF_NAME. The
				// cache is then reset to null.
				set.setBigDecimal("PU_PRL_REF_ID",
				    PsAgreementFrame.this.puPrlRefRecord.getField(
				        "UNIT_ID").getNumber());
				set.setString("PU_PRL_REF_NAME",
				    PsAgreementFrame.this.puPrlRefRecord.getField(
				        "UNIT_NAME").getString());
				PsAgreementFrame.this.puPrlRefRecord = null;
			}
		}
	}
	
	/**
	 * Opens the unit dialog for the row's vendee with the VD prefix and caches the first selection
	 * in puPrlRefRecord.
	 */
	private class MasterDataSetPuPrlRefNumColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * The picker is scoped to the vendee of the current row, as the PU listener expects.
		 */
		public Variant customEdit(DataSet set, Column column) {
			RecordSet selected =
			    SysOwnerUnitSelectDialog.select(PsAgreementFrame.this,
			        set.getBigDecimal("VENDEE_ID"), "VD", null, false,
			        true);
			if (selected != null) {
				PsAgreementFrame.this.puPrlRefRecord =
				    selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(
				    PsAgreementFrame.this.puPrlRefRecord.getField(
				        "UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Serves the SL reference column with the same steps as the RT reference listener, writing
	 * SL_PRL_REF_ID and SL_PRL_REF_NAME.
	 */
	private class MasterDataSetSlPrlRefNumColumnChangeListener extends
	    ColumnChangeAdapter {
		
		/**
		 * The SL reference unit is looked up under the vender with "VE", the same scope as the RT
		 * reference.
		 */
		public void validate(DataSet set, Column column, Variant variant) {
			if (loading) {
				return;
			}
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				set.setAssignedNull("SL_PRL_REF_ID");
				set.setAssignedNull("SL_PRL_REF_NAME");
			} else {
				if (PsAgreementFrame.this.slPrlRefRecord == null
				    || !PsAgreementFrame.this.slPrlRefRecord.getField(
				        "UNIT_NUM").getString().equals(
				        variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder holder1 = new VariantHolder();
					try {
						// The SL lookup is scoped to VENDER_ID with the VE prefix.
						if (!SysUnitHelper.get(set
						    .getBigDecimal("VENDER_ID"),
						    variant.toString(),
						    "VE", true,
						    PsAgreementFrame.this, holder,
						    holder1)) {
							throw new Exception((String) holder1.value);
						}
						PsAgreementFrame.this.slPrlRefRecord =
						    ((RecordSet) holder.value).getRecord(0);
						variant.setString(
						    PsAgreementFrame.this.slPrlRefRecord.getField(
						        "UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
						    1004, e.getMessage(),
						    column, slPrlRefNumField);
					}
				}
				set.setBigDecimal("SL_PRL_REF_ID",
				    PsAgreementFrame.this.slPrlRefRecord.getField(
				        "UNIT_ID").getNumber());
				set.setString("SL_PRL_REF_NAME",
				    PsAgreementFrame.this.slPrlRefRecord.getField(
				        "UNIT_NAME").getString());
				PsAgreementFrame.this.slPrlRefRecord = null;
			}
		}
	}
	
	/**
	 * Opens the unit dialog for the row's vender with the VE prefix and caches the first selection
	 * in slPrlRefRecord.
	 */
	private class MasterDataSetSlPrlRefNumColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * The picker is scoped to the vender, matching the SL listener.
		 */
		public Variant customEdit(DataSet set, Column column) {
			RecordSet selected =
			    SysOwnerUnitSelectDialog.select(PsAgreementFrame.this,
			        set.getBigDecimal("VENDER_ID"), "VE", null, false,
			        true);
			if (selected != null) {
				PsAgreementFrame.this.slPrlRefRecord =
				    selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(
				    PsAgreementFrame.this.slPrlRefRecord.getField(
				        "UNIT_NUM").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Serves the transport unit code column. It caches and compares on UNIT_CODE, and writes
	 * TRAN_UNIT_ID and TRAN_UNIT_NAME.
	 */
	private class MasterDataSetTranUnitCodeColumnChangeListener extends
	    ColumnChangeAdapter {
		
		/**
		 * The transport unit is matched on UNIT_CODE instead of UNIT_NUM, and the lookup passes no
		 * owner and no prefix. Its picker still lists "PT" units of the current owner.
		 */
		public void validate(DataSet set, Column column, Variant variant) {
			if (loading) {
				return;
			}
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				set.setAssignedNull("TRAN_UNIT_ID");
				set.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				// The cached picker record is reused only when its UNIT_CODE equals the typed
				// code. Otherwise a fresh lookup runs.
				if (PsAgreementFrame.this.tranUnitRecord == null
				    || !PsAgreementFrame.this.tranUnitRecord.getField(
				        "UNIT_CODE").getString().equals(
				        variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder holder1 = new VariantHolder();
					try {
						// Scope and prefix are both passed as null here, while the picker below
						// passes the owner and PT.
						if (!SysUnitHelper.get(null,
						    variant.toString(),
						    null, true,
						    PsAgreementFrame.this, holder,
						    holder1)) {
							throw new Exception((String) holder1.value);
						}
						PsAgreementFrame.this.tranUnitRecord =
						    ((RecordSet) holder.value).getRecord(0);
						variant.setString(
						    PsAgreementFrame.this.tranUnitRecord.getField(
						        "UNIT_CODE").getString());
					} catch (Exception e) {
						throw new DataAwareException(
						    1004, e.getMessage(),
						    column, tranUnitCodeField);
					}
				}
				set.setBigDecimal("TRAN_UNIT_ID",
				    PsAgreementFrame.this.tranUnitRecord.getField(
				        "UNIT_ID").getNumber());
				set.setString("TRAN_UNIT_NAME",
				    PsAgreementFrame.this.tranUnitRecord.getField(
				        "UNIT_NAME").getString());
				PsAgreementFrame.this.tranUnitRecord = null;
			}
		}
	}
	
	private class MasterDataSetTranUnitCodeColumnCustomEditListener implements
	    ColumnCustomEditListener {
		
		/**
		 * The selected record is cached, and its UNIT_CODE, not UNIT_NUM, is returned, since this
		 * column holds codes.
		 */
		public Variant customEdit(DataSet set, Column column) {
			// The dialog lists the owner's units with the PT prefix. Only the first selected
			// record is used.
			RecordSet selected =
			    SysOwnerUnitSelectDialog.select(PsAgreementFrame.this,
			        (BigDecimal) Consumer.getDefaultConsumer()
			            .getEnv("OWNER_ID"), "PT", null, false, true);
			if (selected != null) {
				PsAgreementFrame.this.tranUnitRecord =
				    selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(
				    PsAgreementFrame.this.tranUnitRecord.getField(
				        "UNIT_CODE").getString());
				return variant;
			}
			return null;
		}
	}
	
	/**
	 * Backs the hidden batch button of the return-rate toolbar. linkDetailDataSets also registers
	 * it in the base frame's detailBatchActions map under the return-rate set.
	 */
	private class PsaRtrDetailBatchAction extends AbstractAction {
		
		PsaRtrDetailBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			// Icons are loaded only at run time, so a designer can build the action without the
			// image resources.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
			    "NEW_LINES"));
		}
		
		/**
		 * The cursor is moved to the last row before the shared batch routine runs. DataSet errors
		 * go to the registered exception listeners when there are any, otherwise they are
		 * rethrown.
		 */
		public void actionPerformed(ActionEvent event) {
			// Each action on the extra tables does nothing while its data set is closed, for
			// example when prepared has closed it to swap a pick list.
			if (!psaRtrDetailDataSet.isOpen()) {
				return;
			}
			// The rows are turned into internal row ids before anything is deleted. Each deletion
			// shifts the visible positions, so deleting by the selected table indexes directly
			// would hit the wrong rows after the first one. For example, with rows 2 and 5
			// selected, deleting row 2 first moves the old row 5 to position 4.
			psaRtrDetailDataSet.last();
			try {
				// The base routine is called with no argument. The cursor move above is the only
				// step here specific to the return-rate set.
				PsAgreementFrame.this.detailBatch();
			} catch (DataSetException e) {
				// The ExceptionEvent names the return-rate set and table as source, so a listener
				// can report the error against the right grid.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
					    new ExceptionEvent(psaRtrDetailDataSet,
					        psaRtrDetailTable, e));
				} else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Backs the return-rate Clear button. It empties the whole return-rate table in one call.
	 */
	private class PsaRtrDetailClearAction extends AbstractAction {
		
		PsaRtrDetailClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription",
			    DataModel.getDefault().getCaption("CLEAR_LINES"));
		}
		
		public void actionPerformed(ActionEvent event) {
			if (!psaRtrDetailDataSet.isOpen()) {
				return;
			}
			// An unposted new row counts as content, so Clear also discards a row that is only
			// being inserted.
			if (!psaRtrDetailDataSet.isEmpty()
			    || psaRtrDetailDataSet.isEditingNewRow()) {
				// deleteAllRows removes every return-rate line, including lines loaded from the
				// server.
				psaRtrDetailDataSet.deleteAllRows();
			}
		}
	}
	
	/**
	 * Backs the return-rate Delete button. It deletes every selected row, or only the current row
	 * when one row or none is selected.
	 */
	private class PsaRtrDetailDeleteAction extends AbstractAction {
		
		PsaRtrDetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
			    "DELETE_LINE"));
		}
		
		public void actionPerformed(ActionEvent event) {
			if (!psaRtrDetailDataSet.isOpen()) {
				return;
			}
			// This acts when the table has rows or an unposted new row. A multi-row selection
			// deletes every selected row, otherwise only the current row is deleted.
			if (!psaRtrDetailDataSet.isEmpty()
			    || psaRtrDetailDataSet.isEditingNewRow()) {
				// With more than one selected row, the rows are deleted in two passes. Internal
				// row ids are captured first, and then each row is reached again by its id.
				if (psaRtrDetailTable.getSelectedRowCount() > 1) {
					int[] selectedRows =
					    psaRtrDetailTable.getSelectedRows();
					long[] rows = new long[selectedRows.length];
					// This pass only records the internal ids. The deletions happen in the next
					// loop, once every id has been captured.
					for (int i = 0; i < selectedRows.length; i++) {
						// goToRow is given the table's selected index, so the table's row order is
						// taken to match the data set's.
						psaRtrDetailDataSet.goToRow(selectedRows[i]);
						rows[i] = psaRtrDetailDataSet.getInternalRow();
					}
					// Each row is reached again by its internal id, which stays fixed while
					// earlier deletions shift the row positions.
					for (long row : rows) {
						psaRtrDetailDataSet.goToInternalRow(row);
						psaRtrDetailDataSet.deleteRow();
					}
				} else {
					// With one row or none selected, the row under the data set cursor is deleted.
					psaRtrDetailDataSet.deleteRow();
				}
			}
		}
	}
	
	/**
	 * Backs the return-rate New button. It inserts one blank line, which validateDetail checks
	 * when it is posted.
	 */
	private class PsaRtrDetailNewAction extends AbstractAction {
		
		PsaRtrDetailNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
			    "NEW_LINE"));
		}
		
		/**
		 * A new line is inserted after the current row. DataSet errors are routed to the exception
		 * listeners when any are registered.
		 */
		public void actionPerformed(ActionEvent event) {
			if (!psaRtrDetailDataSet.isOpen()) {
				return;
			}
			try {
				// insertRow(false) puts the new row after the current one. prepared uses
				// insertRow(true) to place its null rows before the first entry.
				psaRtrDetailDataSet.insertRow(false);
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
					    new ExceptionEvent(psaRtrDetailDataSet,
					        psaRtrDetailTable, e));
				} else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Backs the hidden batch button of the tax toolbar, registered in linkDetailDataSets under the
	 * tax set.
	 */
	private class PsaTrDetailBatchAction extends AbstractAction {
		
		PsaTrDetailBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
			    "NEW_LINES"));
		}
		
		/**
		 * The tax table is positioned on its last row before the shared batch routine runs, with
		 * the same error routing as the other table.
		 */
		public void actionPerformed(ActionEvent event) {
			if (!psaTrDetailDataSet.isOpen()) {
				return;
			}
			// Only the tax set's cursor is moved before the base routine runs. The base routine is
			// not told which table is meant.
			psaTrDetailDataSet.last();
			try {
				PsAgreementFrame.this.detailBatch();
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
					    new ExceptionEvent(psaTrDetailDataSet,
					        psaTrDetailTable, e));
				} else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Backs the tax Clear button and empties the whole tax table.
	 */
	private class PsaTrDetailClearAction extends AbstractAction {
		
		PsaTrDetailClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription",
			    DataModel.getDefault().getCaption("CLEAR_LINES"));
		}
		
		public void actionPerformed(ActionEvent event) {
			if (!psaTrDetailDataSet.isOpen()) {
				return;
			}
			// As with the other table, an unposted new row is enough to trigger clearing.
			if (!psaTrDetailDataSet.isEmpty()
			    || psaTrDetailDataSet.isEditingNewRow()) {
				// This removes every tax line, including lines already saved.
				psaTrDetailDataSet.deleteAllRows();
			}
		}
	}
	
	/**
	 * Backs the tax Delete button. It deletes every selected tax row, or only the current row when
	 * one row or none is selected.
	 */
	private class PsaTrDetailDeleteAction extends AbstractAction {
		
		PsaTrDetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
			    "DELETE_LINE"));
		}
		
		public void actionPerformed(ActionEvent event) {
			if (!psaTrDetailDataSet.isOpen()) {
				return;
			}
			if (!psaTrDetailDataSet.isEmpty()
			    || psaTrDetailDataSet.isEditingNewRow()) {
				// With more than one selected row, only the delete path runs, in two passes as on
				// the return-rate table.
				if (psaTrDetailTable.getSelectedRowCount() > 1) {
					int[] selectedRows =
					    psaTrDetailTable.getSelectedRows();
					// This does the same two passes as the other detail table. Internal row ids
					// are collected first, because deleting by visual index would drift after each
					// removal.
					long[] rows = new long[selectedRows.length];
					for (int i = 0; i < selectedRows.length; i++) {
						psaTrDetailDataSet.goToRow(selectedRows[i]);
						rows[i] = psaTrDetailDataSet.getInternalRow();
					}
					// Rows are reached by internal id, so the positions that shift after each
					// deletion do not matter.
					for (long row : rows) {
						psaTrDetailDataSet.goToInternalRow(row);
						psaTrDetailDataSet.deleteRow();
					}
				} else {
					psaTrDetailDataSet.deleteRow();
				}
			}
		}
	}
	
	/**
	 * Backs the tax New button. It inserts one blank tax line, which validateDetail checks when it
	 * is posted.
	 */
	private class PsaTrDetailNewAction extends AbstractAction {
		
		PsaTrDetailNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
				    .getClassLoader().getResource(
				        "com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
			    "NEW_LINE"));
		}
		
		/**
		 * This inserts a new tax line. Errors go to the listeners when any are registered,
		 * otherwise they are rethrown.
		 */
		public void actionPerformed(ActionEvent event) {
			if (!psaTrDetailDataSet.isOpen()) {
				return;
			}
			try {
				// The new tax row goes after the current row. TAX_RATE must be filled before the
				// row can be posted.
				psaTrDetailDataSet.insertRow(false);
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
					    new ExceptionEvent(psaTrDetailDataSet,
					        psaTrDetailTable, e));
				} else {
					throw e;
				}
			}
		}
	}
}
