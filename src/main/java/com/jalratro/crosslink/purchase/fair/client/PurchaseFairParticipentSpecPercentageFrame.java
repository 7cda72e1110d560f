/*
 * An internal frame for reading and editing BEST_RTO, MAX_RTO and MIN_RTO rows of one participant
 * in a fair. Each row is keyed by SPCT_PGP_NUM, PROD_CAT_ID, GENDER, SPEC_SCP_ID and SPEC_ID.
 * bindParent or showByNumber sets fairNumber and the checked and closed flags, then shows the
 * frame. prepareData fetches the lookup record sets remotely, and prepared loads them into
 * pick-list datasets, seeds the one-row participantSet header and reads the factor options.
 * listEntity and flushEntity send fairNumber with the header's PTP_TYPE, PTP_ID and ORD_TYPE to
 * the remote PurchaseFair. Column listeners share the flags loading, defaulting and rtoSumExceeded
 * and the cached records prodCatRecord and unitRecord.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Builds on the inherited dataSet, listTable, loading, filterTree and privilege fields. It adds a
 * participant header, a default-copying action and a toggle that shows the rows spread out by
 * SPEC_NUM.
 */
public class PurchaseFairParticipentSpecPercentageFrame extends
		SingleDataSetFrame {

	private JTextField tfrNameField;

	private JLabel tfrNameLabel;

	private JTextField tfrNumField;

	private JLabel tfrNumLabel;

	private JLabel ptpTypeLabel;

	private JdbComboBox ptpTypeCombo;

	private JLabel ptpNumLabel;

	private JPanel ptpNumPanel;

	private JdbTextField ptpNumField;

	private JdbButton ptpFindButton;

	private JLabel ptpNameLabel;

	private JdbTextField ptpNameField;

	private JLabel ordTypeLabel;

	private JdbComboBox ordTypeCombo;

	/**
	 * Toolbar button bound to deftAction; its text is cleared in jbInit, so only the icon shows.
	 */
	private JButton deftButton;
	
	/**
	 * When selected, the list shows expandedDataSet spread over dataSet; when cleared, it shows
	 * dataSet directly.
	 */
	private JCheckBox spreadCheckBox;

	/**
	 * Holds only the participant groups whose PGP_TYPE is "SP", filled in prepared; it feeds the
	 * SPCT_PGP_NAME pick list.
	 */
	private StorageDataSet specPgpSet;

	/**
	 * Pick-list sources loaded in prepared from the record sets at fixed positions of the
	 * prepareData result.
	 */
	private StorageDataSet prodCatSet;

	private StorageDataSet genderSet;

	private StorageDataSet specScopeSet;

	private StorageDataSet specSet;

	/**
	 * One header row; its PTP_TYPE, PTP_ID and ORD_TYPE select which rows listEntity and
	 * flushEntity work on.
	 */
	private StorageDataSet participantSet;

	private StorageDataSet ptpTypeSet;

	private StorageDataSet ordTypeSet;

	/**
	 * Pivoted view over dataSet, configured in prepared and attached only while spreadCheckBox is
	 * selected.
	 */
	private TdDataSet expandedDataSet;

	private DeftAction deftAction = new DeftAction();

	/**
	 * Category chosen in the selection dialog, kept so the PROD_CAT_ID validate step can skip a
	 * lookup when the id matches; it is reset to null after use.
	 */
	private Record prodCatRecord = null;

	/**
	 * Set by bindParent or showByNumber from the fair's CHECKED and CLOSED values; checkPrivileges
	 * combines them with updatableDataParam.
	 */
	private boolean checked = false;

	private boolean closed = false;

	/**
	 * Semicolon-separated table names read once in the constructor; checkPrivileges looks for
	 * TFR_SPCT among them.
	 */
	private String updatableDataParam;

	/**
	 * Fair number passed to every remote call in prepareData, listEntity and flushEntity.
	 */
	private String fairNumber;

	/**
	 * The three product-category flags are derived in applyOptions: listed from a bare
	 * "PROD_CAT_ID" option, limited from a "PROD_CAT_ID@n" option, enabled when either holds.
	 */
	private boolean prodCatIdListed = false;

	private boolean prodCatIdLimited = false;

	private boolean prodCatEnabled = false;
	
	/**
	 * Set by the BEST_RTO change listener when some group's BEST_RTO total goes above one;
	 * beforeSave refuses to save while it is true.
	 */
	private boolean rtoSumExceeded = false;
	
	/**
	 * Truncation length taken from a "PROD_CAT_ID@n" option; customEdit cuts selected category ids
	 * to this many characters.
	 */
	private int prodCatIdLength = 0;

	private String factorsParam;

	/**
	 * Entries of factorsParam split on ";"; applyOptions appends to it, and the GENDER checks
	 * elsewhere test it for "GENDER".
	 */
	private ArrayList<String> options = new ArrayList<String>();

	/**
	 * List shared with the caller; bindParent adds this frame and the close listener removes it.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	/**
	 * Read from the consumer environment when the frame is built; used as the default participant
	 * id and as the owner in every unit lookup.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Taken from PTS_CTRL in bindParent; when false, the order-type widgets are hidden and
	 * ORD_TYPE is fixed to "*".
	 */
	private boolean ordTypeVisible = false;

	/**
	 * Null unless bindParent found a non-empty UNIT_HIER_ID. While null, the participant stays the
	 * owner and the header is locked; otherwise units are looked up in that hierarchy.
	 */
	private String unitHierId = null;

	/**
	 * Unit picked in a selection dialog, reused by the PTP_NUM validate step when its UNIT_NUM
	 * matches; it is cleared after use.
	 */
	private Record unitRecord;
	
	/**
	 * True while DeftAction copies defaults, so the BEST_RTO listener skips its sum check for
	 * those writes.
	 */
	private boolean defaulting;

	/**
	 * Bundle named after this package plus ".Res"; it supplies MSG_SPEC_NOT_FOUND_IN_SCOPE.
	 */
	private static ResourceBundle messages = ResourceBundle
			.getBundle(PurchaseFairParticipentSpecPercentageFrame.class
					.getPackage().getName() + ".Res");

	public PurchaseFairParticipentSpecPercentageFrame() {
		// pack() at the end of the constructor replaces this size with the preferred size; only
		// the origin position remains from this call.
		this.setBounds(0, 0, 500, 375);

		try {
			// If building the components fails, the stack trace is printed and construction
			// continues with whatever was built.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		updatableDataParam = SysParameterHelper
				.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

		// Any change to the header row empties the list, so rows fetched for the previous
		// participant or order type do not stay shown under the new one.
		participantSet.addEditListener(new com.borland.dx.dataset.EditAdapter() {
			public void updating(DataSet dataSet, ReadWriteRow row,
					ReadRow parama) throws Exception {
				// prepared sets loading while it seeds the owner as participant, so that seeding
				// leaves the list alone.
				if (loading) {
					return;
				}

				if (listTable.getRowCount() > 0) {
					listTable.getDataSet().deleteAllRows();
				}
			}
		});

		// On close, the frame takes itself out of the caller's list; the null check covers frames
		// opened through showByNumber, which never set parentFrames.
		this.addInternalFrameListener(new InternalFrameAdapter(){
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);

				if (parentFrames != null) {
					parentFrames.remove(PurchaseFairParticipentSpecPercentageFrame.this);
				}
			}
		});

		this.pack();

        // The linked label pairs with the double-click listener on tfrNumField, which opens the
        // fair itself.
        UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	private void jbInit() throws Exception {
		specPgpSet = new StorageDataSet();
		prodCatSet = new StorageDataSet();
		genderSet = new StorageDataSet();
		specScopeSet = new StorageDataSet();
		specSet = new StorageDataSet();
		participantSet = new StorageDataSet();
		ptpTypeSet = new StorageDataSet();
		ordTypeSet = new StorageDataSet();
		expandedDataSet = new TdDataSet();
		
		Column ptpTypeColumn = new Column();
		ptpTypeColumn.setModel("TFR_PTP_SPCT.TFR_NUM");

		Column ptpIdColumn = new Column();
		ptpIdColumn.setModel("TFR.TFR_NAME");

		// The hidden PTP_TYPE code is filled through the pick list below: choosing a DESCRIPTION
		// in ptpTypeSet writes its CODE here.
		Column ptp_PtpTypeColumn = new Column();
		ptp_PtpTypeColumn.setModel("TFR_PTP_SPCT.PTP_TYPE");
		ptp_PtpTypeColumn.setVisible(0);

		Column ptpTypeDescColumn = new Column();
		ptpTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				ptpTypeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PTP_TYPE" },
				"DESCRIPTION", true));
		ptpTypeDescColumn.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");
		ptpTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);

		Column ptpIdColumn1 = new Column();
		ptpIdColumn1.setModel("TFR_PTP_SPCT.PTP_ID");

		Column ptp_PtpCodeColumn = new Column();
		ptp_PtpCodeColumn.setModel("PARTICIPANT.PTP_CODE");
		ptp_PtpCodeColumn.setVisible(0);

		// Typing a number triggers the change listener's unit lookup; the custom editor opens a
		// unit selection dialog instead.
		Column ptpNumColumn = new Column();
		ptpNumColumn.setModel("PARTICIPANT.PTP_NUM");
		ptpNumColumn
				.addColumnChangeListener(new OptionDataSetPtpNumColumnChangeListner());
		ptpNumColumn
				.addColumnCustomEditListener(new OptionDataSetPtpNumColumnCustomEditListener());
		ptpNumColumn.setCustomEditable(true);
		ptpNumColumn.setHeaderForeground(SystemColor.activeCaption);

		// Read-only because the PTP_NUM validate step fills it from the resolved unit.
		Column ptpNameColumn = new Column();
		ptpNameColumn.setModel("PARTICIPANT.PTP_NAME");
		ptpNameColumn.setEditable(false);

		// Hidden code column; prepared writes "*" here when the order type is not shown, and the
		// description pick list fills it otherwise.
		Column ordType_OrdTypeColumn = new Column();
		ordType_OrdTypeColumn.setModel("TFR_PTP_SPCT.ORD_TYPE");
		ordType_OrdTypeColumn.setVisible(0);

		Column ordTypeDescColumn = new Column();
		ordTypeDescColumn.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		ordTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				ordTypeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ORD_TYPE" },
				"DESCRIPTION", true));
		ordTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);

		participantSet.setColumns(new Column[] { ptpTypeColumn, ptpIdColumn,
				ptp_PtpTypeColumn, ptpTypeDescColumn, ptpIdColumn1,
				ptp_PtpCodeColumn, ptpNumColumn, ptpNameColumn,
				ordType_OrdTypeColumn, ordTypeDescColumn });
		// Opened here because prepared writes header values into this set before any user edit.
		participantSet.open();

		Column tfrPtpSpctPtpTypeColumn = new Column();
		tfrPtpSpctPtpTypeColumn.setModel("TFR_PTP_SPCT.PTP_TYPE");
		tfrPtpSpctPtpTypeColumn.setVisible(0);

		Column tfrPtpSpctPtpIdColumn = new Column();
		tfrPtpSpctPtpIdColumn.setModel("TFR_PTP_SPCT.PTP_ID");
		tfrPtpSpctPtpIdColumn.setVisible(0);

		Column tfrPtpSpctOrdTypeColumn = new Column();
		tfrPtpSpctOrdTypeColumn.setModel("TFR_PTP_SPCT.ORD_TYPE");
		tfrPtpSpctOrdTypeColumn.setVisible(0);

		Column tfrSpctSpctPgpNumColumn = new Column();
		tfrSpctSpctPgpNumColumn.setModel("TFR_SPCT.SPCT_PGP_NUM");
		tfrSpctSpctPgpNumColumn.setVisible(0);

		// Shows the group name for SPCT_PGP_NUM from specPgpSet and is read-only, so the group is
		// chosen through this lookup, not typed.
		Column tfrSpctSpctPgpNameColumn = new Column();
		tfrSpctSpctPgpNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specPgpSet, new String[] { "PGP_NUM" },
				new String[] { "PGP_NAME" }, new String[] { "SPCT_PGP_NUM" },
				"PGP_NAME", true));
		tfrSpctSpctPgpNameColumn.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");
		tfrSpctSpctPgpNameColumn.setHeaderForeground(SystemColor.activeCaption);
		tfrSpctSpctPgpNameColumn.setEditable(false);

		// Visibility is decided later by applyOptions. The custom editor offers a category dialog,
		// and the change listener resolves the id and fills PROD_CAT_NAME.
		Column tfrSpctProdCatIdColumn = new Column();
		tfrSpctProdCatIdColumn.setModel("TFR_SPCT.PROD_CAT_ID");
		tfrSpctProdCatIdColumn.setCustomEditable(true);
		tfrSpctProdCatIdColumn
				.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		tfrSpctProdCatIdColumn
				.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		tfrSpctProdCatIdColumn.setHeaderForeground(SystemColor.activeCaption);
		tfrSpctProdCatIdColumn.setVisible(0);
		tfrSpctProdCatIdColumn.setEditable(false);

		Column prodCatProdCatNameColumn = new Column();
		prodCatProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
		prodCatProdCatNameColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						prodCatSet, new String[] { "PROD_CAT_ID" },
						new String[] { "PROD_CAT_NAME" },
						new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		prodCatProdCatNameColumn.setEditable(false);
		prodCatProdCatNameColumn.setVisible(0);

		// GENDER and GENDER_DESC stay hidden unless the options contain "GENDER"; when hidden,
		// inserted rows get "*".
		Column tfrSpctGenderColumn = new Column();
		tfrSpctGenderColumn.setModel("TFR_SPCT.GENDER");
		tfrSpctGenderColumn.setVisible(0);

		Column genderGenderDescColumn = new Column();
		genderGenderDescColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						genderSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "GENDER" }, "DESCRIPTION", true));
		genderGenderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
		genderGenderDescColumn.setHeaderForeground(SystemColor.activeCaption);
		genderGenderDescColumn.setVisible(0);
		genderGenderDescColumn.setEditable(false);

		// Its listener rejects a scope that does not contain the row's current SPEC_ID.
		Column tfrSpctSpecScpIdColumn = new Column();
		tfrSpctSpecScpIdColumn.setModel("TFR_SPCT.SPEC_SCP_ID");
		tfrSpctSpecScpIdColumn.setVisible(0);
		tfrSpctSpecScpIdColumn
				.addColumnChangeListener(new DataSetSpecScpIdColumnChangeListener());

		Column specScpSpecScpNameColumn = new Column();
		specScpSpecScpNameColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						specScopeSet, new String[] { "SPEC_SCP_ID" },
						new String[] { "SPEC_SCP_NAME" },
						new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
		specScpSpecScpNameColumn.setModel("SPEC_SCP.SPEC_SCP_NAME");
		specScpSpecScpNameColumn.setHeaderForeground(SystemColor.activeCaption);
		specScpSpecScpNameColumn.setEditable(false);

		// SPEC_GRP_ID is looked up from specScopeSet by SPEC_SCP_ID; prepared names it as the
		// list's header group column.
		Column prodClsSpecGrpIdColumn = new Column();
		prodClsSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		prodClsSpecGrpIdColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						specScopeSet, new String[] { "SPEC_SCP_ID" },
						new String[] { "SPEC_GRP_ID" },
						new String[] { "SPEC_SCP_ID" }, "SPEC_GRP_ID", true));
		prodClsSpecGrpIdColumn.setVisible(0);

		// Its listener rejects a spec that is not in the row's current scope.
		Column tfrSpctSpecIdColumn = new Column();
		tfrSpctSpecIdColumn.setModel("TFR_SPCT.SPEC_ID");
		tfrSpctSpecIdColumn
				.addColumnChangeListener(new DataSetSpecIdColumnChangeListener());
		tfrSpctSpecIdColumn.setVisible(0);

		// Code, number and name of the spec are all looked up from specSet by SPEC_ID; only the
		// name is shown.
		Column specSpecCodeColumn = new Column();
		specSpecCodeColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						specSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		specSpecCodeColumn.setVisible(0);

		Column specSpecNumColumn = new Column();
		specSpecNumColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						specSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
						"SPEC_NUM", true));
		specSpecNumColumn.setModel("SPEC.SPEC_NUM");
		specSpecNumColumn.setVisible(0);

		Column specSpecNameColumn = new Column();
		specSpecNameColumn
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						specSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specSpecNameColumn.setModel("SPEC.SPEC_NAME");
		specSpecNameColumn.setHeaderForeground(SystemColor.activeCaption);
		specSpecNameColumn.setEditable(false);

		// The three DFLT_ columns reuse the BEST, MAX and MIN models under new names and are
		// read-only; DeftAction copies them into the editable columns. Each caption fills the
		// DEFAULT_VALUE pattern with the matching field caption.
		Column tfrSpctDfltBestRtoColumn = new Column();
		tfrSpctDfltBestRtoColumn.setModel("TFR_SPCT.BEST_RTO");
		tfrSpctDfltBestRtoColumn.setColumnName("DFLT_BEST_RTO");
		tfrSpctDfltBestRtoColumn.setEditable(false);
		tfrSpctDfltBestRtoColumn.setWidth(14);
		tfrSpctDfltBestRtoColumn
				.setCaption(MessageFormat.format(DataModel.getDefault()
						.getCaption("DEFAULT_VALUE"),
						DataModel.getDefault().getCaption(
								"TFR_PTP_SPCT.BEST_RTO")));

		Column tfrSpctDfltMaxRtoColumn = new Column();
		tfrSpctDfltMaxRtoColumn.setModel("TFR_SPCT.MAX_RTO");
		tfrSpctDfltMaxRtoColumn.setColumnName("DFLT_MAX_RTO");
		tfrSpctDfltMaxRtoColumn.setEditable(false);
		tfrSpctDfltMaxRtoColumn.setWidth(14);
		tfrSpctDfltMaxRtoColumn
				.setCaption(MessageFormat.format(DataModel.getDefault()
						.getCaption("DEFAULT_VALUE"),
						DataModel.getDefault().getCaption(
								"TFR_PTP_SPCT.MAX_RTO")));

		Column tfrSpctDfltMinRtoColumn = new Column();
		tfrSpctDfltMinRtoColumn.setModel("TFR_SPCT.MIN_RTO");
		tfrSpctDfltMinRtoColumn.setColumnName("DFLT_MIN_RTO");
		tfrSpctDfltMinRtoColumn.setEditable(false);
		tfrSpctDfltMinRtoColumn.setWidth(14);
		tfrSpctDfltMinRtoColumn
				.setCaption(MessageFormat.format(DataModel.getDefault()
						.getCaption("DEFAULT_VALUE"),
						DataModel.getDefault().getCaption(
								"TFR_PTP_SPCT.MIN_RTO")));

		// Only BEST_RTO has a listener; MAX_RTO and MIN_RTO take values without any sum check.
		Column tfrSpctBestRtoColumn = new Column();
		tfrSpctBestRtoColumn.setModel("TFR_SPCT.BEST_RTO");
		tfrSpctBestRtoColumn
				.addColumnChangeListener(new DataSetBestRtoColumnChangeListener());

		Column tfrSpctMaxRtoColumn = new Column();
		tfrSpctMaxRtoColumn.setModel("TFR_SPCT.MAX_RTO");

		Column tfrSpctMinRtoColumn = new Column();
		tfrSpctMinRtoColumn.setModel("TFR_SPCT.MIN_RTO");

		// prepareData lists the five key columns of this set, and validateData requires four of
		// them.
		dataSet.setColumns(new Column[] { tfrPtpSpctPtpTypeColumn,
				tfrPtpSpctPtpIdColumn, tfrPtpSpctOrdTypeColumn,
				tfrSpctSpctPgpNumColumn, tfrSpctSpctPgpNameColumn,
				tfrSpctProdCatIdColumn, prodCatProdCatNameColumn,
				tfrSpctGenderColumn, genderGenderDescColumn,
				tfrSpctSpecScpIdColumn, specScpSpecScpNameColumn,
				prodClsSpecGrpIdColumn, tfrSpctSpecIdColumn,
				specSpecCodeColumn, specSpecNumColumn, specSpecNameColumn,
				tfrSpctDfltBestRtoColumn, tfrSpctDfltMaxRtoColumn,
				tfrSpctDfltMinRtoColumn, tfrSpctBestRtoColumn,
				tfrSpctMaxRtoColumn, tfrSpctMinRtoColumn });
		// Fills "*" into the factor columns that are switched off, so new rows still carry a
		// complete key.
		dataSet.addEditListener(new DataSetEditListener());

		this.setTitle(DataModel.getDefault().getCaption("TFR_PTP_SPCT"));

		newButton.setVisible(false);
		mainToolBar.addSeparator();
		// The action supplies icon and tooltip; the text is blanked to keep the toolbar compact.
		deftButton = new JButton();
		deftButton.setAction(deftAction);
		deftButton.setText("");
		mainToolBar.add(deftButton);
		mainToolBar.addSeparator();
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
		spreadCheckBox.setSelected(false);
		mainToolBar.add(spreadCheckBox);

		// The list area is sized in row heights, 38 wide by 15 high, so it scales with the table
		// font.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 38, listTable.getRowHeight() * 15));

		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Layout worked through: labels sit in grid columns 1, 4, 7, 10, 13 and 16 and fields in
		// 2, 5, 8, 11, 14 and 17, while columns 0, 3, 6, 9, 12, 15 and 18 are fixed 5-pixel gaps.
		gridBagLayout1.rowHeights = new int[] { 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(gridBagLayout1);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		// Read-only display of the fair number; a double click on it opens the fair through
		// TfrNumFieldMouseListener.
		tfrNumField = new JTextField();
		tfrNumField.setColumns(10);
		tfrNumField.setEditable(false);
		tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNameField = new JTextField();
		tfrNameField.setEditable(false);
		tfrNameField.setColumns(15);
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpTypeLabel = new JLabel();
		ptpTypeLabel.setText(DataModel.getDefault()
				.getLabel("TFR_PTP.PTP_TYPE"));
		titlePanel.add(ptpTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bound to the description column, so a pick writes the PTP_TYPE code through the pick
		// list; showStatus enables it only with a hierarchy and no unsaved edits.
		ptpTypeCombo = new JdbComboBox();
		ptpTypeCombo.setColumnName("PTP_TYPE_DESC");
		ptpTypeCombo.setDataSet(participantSet);
		titlePanel.add(ptpTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpNumLabel = new JLabel();
		ptpNumLabel.setText(DataModel.getDefault().getLabel("PARTICIPANT.PTP_NUM"));
		titlePanel.add(ptpNumLabel, new GridBagConstraints(10, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Holds the number field with the find button to its right.
		ptpNumPanel = new JPanel();
		ptpNumPanel.setLayout(new BorderLayout());
		titlePanel.add(ptpNumPanel, new GridBagConstraints(11, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpNumField = new JdbTextField();
		ptpNumField.setColumns(10);
		ptpNumField.setColumnName("PTP_NUM");
		ptpNumField.setDataSet(participantSet);
		ptpNumPanel.add(ptpNumField, BorderLayout.CENTER);

		// Bound to the same PTP_NUM column as the field beside it.
		ptpFindButton = new JdbButton();
		ptpFindButton.setMargin(new Insets(0, 0, 0, 0));
		ptpFindButton.setColumnName("PTP_NUM");
		ptpFindButton.setDataSet(participantSet);
		ptpFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		ptpNumPanel.add(ptpFindButton, BorderLayout.EAST);

		ptpNameLabel = new JLabel();
		ptpNameLabel.setText(DataModel.getDefault().getLabel("PARTICIPANT.PTP_NAME"));
		titlePanel.add(ptpNameLabel, new GridBagConstraints(13, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpNameField = new JdbTextField();
		ptpNameField.setColumnName("PTP_NAME");
		ptpNameField.setDataSet(participantSet);
		ptpNameField.setEditable(false);
		ptpNameField.setColumns(15);
		titlePanel.add(ptpNameField, new GridBagConstraints(14, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ordTypeLabel = new JLabel();
		ordTypeLabel.setText(DataModel.getDefault().getLabel("TFR_PTP_SPCT.ORD_TYPE"));
		titlePanel.add(ordTypeLabel, new GridBagConstraints(16, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Shown or hidden in prepared according to ordTypeVisible.
		ordTypeCombo = new JdbComboBox();
		ordTypeCombo.setColumnName("ORD_TYPE_DESC");
		ordTypeCombo.setDataSet(participantSet);
		titlePanel.add(ordTypeCombo, new GridBagConstraints(17, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Reads factorsParam and switches the product-category and gender columns. Example:
	 * "PROD_CAT_ID@4{Brand};GENDER" gives prodCatIdLength 4, captions "BrandID" and "Brand", and
	 * visible category and gender columns.
	 */
	private void applyOptions() {
		if (factorsParam != null && factorsParam.length() > 0) {
			for (String option : factorsParam.split(";")) {
				options.add(option); 
			}
		}

		String optionString = null;
		for (String option : options) {
			if (option.startsWith("PROD_CAT_ID@")) {
				// The length ends at "{" only when both braces are present; "PROD_CAT_ID@4" yields
				// "4", and "PROD_CAT_ID@4{X}" also yields "4".
				int end = option.contains("{") && option.contains("}") ? option.indexOf("{") : option.length();

				// A length that is not an integer makes parseInt throw, and applyOptions stops at
				// that point.
				prodCatIdLength = Integer.parseInt(option.substring(option
						.indexOf("@") + 1, end));
				// If several limited options appear, the last one sets the length and the caption
				// text.
				optionString = option;
				prodCatIdLimited = true;
			} else if (option.equals("PROD_CAT_ID")) {
				prodCatIdListed = true;
			}
		}
		prodCatEnabled = prodCatIdListed || prodCatIdLimited;
		// Captions change only for a limited option with a braced label; otherwise the model
		// captions stay.
		if (prodCatIdLimited && optionString.contains("{") && optionString.contains("}")) {
			dataSet.getColumn("PROD_CAT_ID")
					.setCaption(optionString.substring(optionString.indexOf("{") + 1, optionString.indexOf("}")) + "ID");
			dataSet.getColumn("PROD_CAT_NAME")
					.setCaption(optionString.substring(optionString.indexOf("{") + 1, optionString.indexOf("}")));
		}
		dataSet.getColumn("PROD_CAT_ID").setVisible(prodCatEnabled ? 1 : 0);
		dataSet.getColumn("PROD_CAT_NAME").setVisible(prodCatEnabled ? 1 : 0);
		dataSet.getColumn("GENDER_DESC").setVisible(options.contains("GENDER") ? 1 : 0);
		// Clearing and resetting the table's dataset makes it pick up the changed column
		// visibility and captions.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		boolean modified = this.isModified();

		// The participant can be changed only with a hierarchy and no unsaved edits, because
		// changing the header empties the list.
		ptpTypeCombo.setEnabled(unitHierId != null && !modified);
		ptpNumField.setEditable(unitHierId != null && !modified);
		ptpFindButton.setEnabled(unitHierId != null && !modified);
		ordTypeCombo.setEnabled(!modified);
		
		// Copying defaults needs at least one row.
		deftAction.setEnabled(!dataSet.isEmpty());
	}

	@Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// The code columns are hidden, so the errors point at their visible description columns;
		// PROD_CAT_ID points at itself. SPEC_SCP_ID is not checked here.
		if (row.isNull("SPCT_PGP_NUM")) {
			throw new ColumnRequiredException(row.getColumn("SPCT_PGP_NAME"),
					listTable);
		}
		if (row.isNull("PROD_CAT_ID")) {
			throw new ColumnRequiredException(row.getColumn("PROD_CAT_ID"),
					listTable);
		}
		if (row.isNull("GENDER")) {
			throw new ColumnRequiredException(row.getColumn("GENDER_DESC"),
					listTable);
		}
		if (row.isNull("SPEC_ID")) {
			throw new ColumnRequiredException(row.getColumn("SPEC_NAME"),
					listTable);
		}
	}

	@Override
	protected void checkPrivileges() throws Exception {
		String[] split = updatableDataParam.split(";");
		ArrayList<String> list = new ArrayList<String>();
		for (String dataTable : split) {
			list.add(dataTable);
		}

		// Worked cases: closed gives false; not checked and open gives true; checked and open
		// gives true only when TFR_SPCT is in the parameter list, e.g. "TFR_SPCT;X" yes, "X" no.
		boolean editable = false;
		if (list != null && list.contains("TFR_SPCT")) {
			if (checked) {
				editable = (checked && !closed && list.contains("TFR_SPCT"));
			} else {
				editable = (!checked && !closed);
			}
		} else {
			editable = (!checked && !closed);
		}

		VariantHolder ctrl = new VariantHolder();

		// Viewing depends only on the view privilege, while insert, modify and delete all need
		// both editable and the modify privilege.
		canView = (SysUserPaHelper.validate(null, "PURCHASE_FAIR_VIEW", Global.UNKNOWN_ID, ctrl));
		canInsert = editable && (SysUserPaHelper.validate(null, "PURCHASE_FAIR_MODIFY", Global.UNKNOWN_ID, ctrl));
		canModify = canInsert;
		canDelete = canInsert;
	}

	@Override
	protected Object prepareData() throws Exception {
		// The same five columns form both the key and the uniqueness rule, so two rows may not
		// share group, category, gender, scope and spec.
		keyColumns = new String[] { "SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
				"SPEC_SCP_ID", "SPEC_ID" };
		uniqueColumns = new String[] { "SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
				"SPEC_SCP_ID", "SPEC_ID" };

		factorsParam = SysParameterHelper.getValue("TRADE_FAIR_SPEC_PERCENTAGE_FACTORS");

		// The positions in this list are fixed and read by index in prepared: 0 gender codes, 1
		// categories, 2 scopes, 3 specs, 4 participant groups, 5 PTP_TYPE codes, 6 ORD_TYPE codes,
		// 7 to 9 spec values, captions and default.
		ArrayList<Object> rsList = new ArrayList<Object>();
		rsList.add(SysCodeHelper.getRecordSet("GENDER"));
		rsList.add(ProductCategoryHelper.getRecordSet());
		rsList.add(SpecScopeHelper.getRecordSet());
		rsList.add(SpecHelper.getRecordSet());

		VariantHolder partGroupsHolder = new VariantHolder();
		partGroupsHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();

		SalesFair fairIntf = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(SalesFair.class);

		// A false result means the remote call failed; its message is rethrown as RemoteException,
		// so nothing is loaded.
		if (!fairIntf.listParticipantGroup(fairNumber, null, partGroupsHolder,
				errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}

		RecordSet partGroups = (RecordSet) partGroupsHolder.value;
		rsList.add(partGroups);

		rsList.add(SysCodeHelper.getRecordSet("PTP_TYPE"));
		rsList.add(SysCodeHelper.getRecordSet("ORD_TYPE"));
		rsList.add(SpecHelper.getSpecValues());
		rsList.add(SpecHelper.getSpecCaptions());
		rsList.add(SpecHelper.getDefaultSpecNumber());

		return rsList.toArray();
	}

	@Override
	protected void prepared(Object data) throws Exception {
		Object[] fecthedObjects = (Object[]) data;
		DataSetHelper.loadFromRecordSet(genderSet, (RecordSet) fecthedObjects[0]);
		DataSetHelper.loadFromRecordSet(prodCatSet, (RecordSet) fecthedObjects[1]);
		DataSetHelper.loadFromRecordSet(specScopeSet,
				(RecordSet) fecthedObjects[2]);
		DataSetHelper.loadFromRecordSet(specSet, (RecordSet) fecthedObjects[3]);

		RecordSet partGroups = (RecordSet) fecthedObjects[4];
		// The group set takes its columns from the record format, then receives the rows whose
		// PGP_TYPE is "SP", inserted and posted one at a time.
		DataSetHelper.loadMetaFromRecordFormat(specPgpSet, partGroups.getFormat());
		specPgpSet.open();
		for (int index = 0; index < partGroups.recordCount(); index++) {
			if (partGroups.getRecord(index).getField("PGP_TYPE").getString()
					.equals("SP")) {
				specPgpSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(specPgpSet, partGroups
						.getRecord(index));
				specPgpSet.post();
			}
		}

		DataSetHelper.loadFromRecordSet(ptpTypeSet, (RecordSet) fecthedObjects[5]);
		DataSetHelper.loadFromRecordSet(ordTypeSet, (RecordSet) fecthedObjects[6]);

		ordTypeLabel.setVisible(ordTypeVisible);
		ordTypeCombo.setVisible(ordTypeVisible);
		// With the order type hidden, ORD_TYPE becomes "*"; when shown, it starts null, and
		// beforeRefresh then blocks listing until one is chosen.
		participantSet.setString("ORD_TYPE", ordTypeVisible ? null : "*");

		// Without a hierarchy the participant is fixed to the owner with type "VE". loading keeps
		// the edit listener and the PTP_NUM validate step from reacting to these writes.
		if (unitHierId == null) {
			loading = true;

			try {
				participantSet.setString("PTP_TYPE", "VE");
				participantSet.setBigDecimal("PTP_ID", ownerId);
				participantSet.setString("PTP_NUM",
						(String) Consumer.getDefaultConsumer().getEnv(
								"OWNER_CODE"));
				participantSet.setString("PTP_NAME",
						(String) Consumer.getDefaultConsumer().getEnv(
								"OWNER_NAME"));
			} finally {
				loading = false;
			}
		}

		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		// SPEC_NUM is the expanded key: the values, captions and default from positions 7 to 9
		// define the spread-out columns. The six ratio columns are the values shown under each.
		expandedDataSet.setKeyColumns(new String[] {
				"SPCT_PGP_NUM:=SPCT_PGP_NAME",
				"PROD_CAT_ID:*=PROD_CAT_NAME", "GENDER:#=GENDER_DESC",
				"SPEC_SCP_ID:#=SPEC_GRP_ID;SPEC_SCP_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
		expandedDataSet.setValueColumns(new String[] {
				"DFLT_BEST_RTO=#",
				"DFLT_MAX_RTO=#",
				"DFLT_MIN_RTO=#",
				"BEST_RTO=#",
				"MAX_RTO=#",
				"MIN_RTO=#" });
		expandedDataSet.setEnabledValueColumns(new String[] {
				"DFLT_BEST_RTO",
				"DFLT_MAX_RTO",
				"DFLT_MIN_RTO",
				"BEST_RTO",
				"MAX_RTO",
				"MIN_RTO" });
		expandedDataSet.setExpandedKeyValues((ArrayList) fecthedObjects[7]);
		expandedDataSet.setExpandedKeyCaptions((HashMap) fecthedObjects[8]);
		expandedDataSet.setExpandedKeyName("SPEC_NUM");
		expandedDataSet.setDefaultExpandedKeyValue((Variant) fecthedObjects[9]);
		
		// Run last because it changes dataSet's columns and rebinds the list table after
		// everything else is set.
		applyOptions();
	}

	@Override
	protected Object listEntity(Object filterRecordSet) throws Exception {
		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		// The remote list is scoped by fair number and header participant and order type, narrowed
		// by the filter; a false result rethrows the server message.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(PurchaseFair.class).listParticipantSpecPercentage(
				fairNumber, participantSet.getString("PTP_TYPE"),
				participantSet.getBigDecimal("PTP_ID"), participantSet
						.getString("ORD_TYPE"), filterRecordSet, recordSetHolder,
				errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		
		return recordSetHolder.value;
	}

	@Override
	protected boolean isEntityFlushable() {
		return true;
	}

	@Override
	protected boolean beforeSave() {
		try {
			// The flag is computed while editing, so saving is refused here without re-summing;
			// the exception is rethrown as RuntimeException carrying the formatted message.
			if (rtoSumExceeded) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"), 
							DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO") + 
								DataModel.getDefault().getCaption("SUM"), BigDecimal.ONE));
			}

			return true;
		} catch (Exception e) {
			throw new RuntimeException(ExceptionFormat.format(e));
		}
	}

	@Override
	protected boolean beforeRefresh() {
		// All three header values must be present; a missing one shows an error and cancels the
		// refresh.
		if (participantSet.isNull("PTP_TYPE")
				|| participantSet.isNull("PTP_ID")
				|| participantSet.isNull("ORD_TYPE")) {
			JOptionPane.showMessageDialog(
					this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"), DataModel
							.getDefault().getCaption("TFR_PTP")), getTitle(),
					JOptionPane.ERROR_MESSAGE);

			return false;
		}

		// With categories switched off, rows carry "*" in PROD_CAT_ID, so any filter on that
		// column is forced to "*" to match them.
		if (!prodCatEnabled) {			
			for (ConditionNode node : (ArrayList<ConditionNode>) (ArrayList) filterTree.getNodes()) {
				
				if (node instanceof ConditionLeafNode) {
					ConditionLeafNode left = (ConditionLeafNode) node;
					
					if (left.name.equals("PROD_CAT_ID")) {
						left.setString("*");
					}
				}
			}			
		}

		// Same rule for GENDER when the options do not contain "GENDER".
		if (!options.contains("GENDER")) {
			for (ConditionNode node : (ArrayList<ConditionNode>) (ArrayList) filterTree.getNodes()) {
				if (node instanceof ConditionLeafNode) {
					ConditionLeafNode left = (ConditionLeafNode) node;
					
					if (left.name.equals("GENDER")) {
						left.setString("*");
					}
				}
			}

			return true;
		}

		return true;
	}

	@Override
	protected Object flushEntity(Object updatableRecordSet) throws Exception {
		VariantHolder recordSetHolder = new VariantHolder();
		VariantHolder errorHolder = new VariantHolder();
		// Saves the changed rows for the same fair, participant and order type used to list them,
		// and returns the record set the server sends back.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(PurchaseFair.class).flushParticipantSpecPercentage(
				fairNumber, participantSet.getString("PTP_TYPE"),
				participantSet.getBigDecimal("PTP_ID"), participantSet
						.getString("ORD_TYPE"), updatableRecordSet,
				recordSetHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}

		return recordSetHolder.value;
	}

	public void bindParent(ArrayList<JInternalFrame> parentFrames,
			StorageDataSet dataSet) {
		// All fair values are read from the caller's current row, so that row must be positioned
		// on the fair before this call.
		fairNumber = dataSet.getString("TFR_NUM");
		tfrNumField.setText(fairNumber);
		tfrNameField.setText(dataSet.getString("TFR_NAME"));
		// An empty UNIT_HIER_ID counts as none and leaves unitHierId null, which keeps the
		// participant fixed to the owner.
		if (!dataSet.isNull("UNIT_HIER_ID")
				&& dataSet.getString("UNIT_HIER_ID").length() > 0) {
			unitHierId = dataSet.getString("UNIT_HIER_ID");
		}
		ordTypeVisible = BoolStr.getBoolean(dataSet.getString("PTS_CTRL"));
		checked = BoolStr.getBoolean(dataSet.getString("CHECKED"));
		closed = BoolStr.getBoolean(dataSet.getString("CLOSED"));

		// The frame joins the caller's list before being shown, and the close listener removes it
		// again.
		parentFrames.add(this);
		this.parentFrames = parentFrames;

		Workbench.workArea.add(this);
		this.show();
	}

	public void showByNumber(String fairNumber) {
		// "@" stands for the fair number stored in DEFAULT_SALES_FAIR_NUMBER.
		if (fairNumber.equals("@")) {
			this.fairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
		} else {
			this.fairNumber = fairNumber;
		}

		VariantHolder vh = new VariantHolder();

		vh.value = new TransientRecordSet();

		VariantHolder eh = new VariantHolder();

		SalesFair intf = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(SalesFair.class);

		try {
			// Only CHECKED, CLOSED and the labels are taken from the first record; unitHierId and
			// ordTypeVisible keep their defaults, so the owner is the participant and ORD_TYPE is
			// "*".
			if (!intf.get(this.fairNumber, vh, eh)) {
				throw new Exception((String) eh.value);
			}

			RecordSet rs = (RecordSet) vh.value;

			checked = BoolStr
					.getBoolean(rs.getRecord(0).getField("CHECKED").getString());
			closed = BoolStr
					.getBoolean(rs.getRecord(0).getField("CLOSED").getString());

			tfrNumField.setText(rs.getRecord(0).getField("TFR_NUM").getString());
			tfrNameField
					.setText(rs.getRecord(0).getField("TFR_NAME").getString());

            // Adding and showing happen inside the try, so on any failure the frame is neither
            // added nor shown.
            Workbench.workArea.add(this);
            this.show();
		} catch (Exception ex) {
		}
	}

	private class TfrNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click opens the fair in a PurchaseFairFrame, but only when the number field
			// is not blank.
			if (e.getClickCount() >= 2) {
				if (tfrNumField.getText().trim().length() != 0)
					new PurchaseFairFrame().showByKey(PurchaseFairParticipentSpecPercentageFrame.this, tfrNumField.getText().trim());
			}
		}
	}
	
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			try {
				// Pending edits are posted before switching views. If posting fails, the checkbox
				// reverts and the error goes to the registered exception listeners, or is rethrown
				// when there are none.
				listTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(dataSet, listTable, ex));
					return;
				} else
					throw ex;
			}
			if (spreadCheckBox.isSelected()) {            	
				// The inherited tdDataSet field tracks which view is active: expandedDataSet while
				// spread, null otherwise.
				expandedDataSet.setDataSet(dataSet);
				tdDataSet = expandedDataSet;

				listTable.setDataSet(expandedDataSet);
			} else {
				tdDataSet = null;
				listTable.setDataSet(dataSet);
			}
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
			showStatus();
		}
	}		

	private class DataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {			
			if (!prodCatEnabled) {
				dataSet.setString("PROD_CAT_ID", "*");
			}
			if (!options.contains("GENDER")) {
				dataSet.setString("GENDER", "*");
				
			}
		}
	}

	private class DataSetProdCatIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// An empty id or "*" means no category, so the name is cleared and no lookup happens.
			if (value.getString().toString().length() == 0
					|| value.getString().equals("*")) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {								
				// After a dialog pick cut to a limited length, the cached id no longer matches.
				// Example: chosen "ABCD12" with length 4 gives value "ABCD", so the category is
				// looked up again by "ABCD".
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(value.getString())) {
					prodCatRecord = ProductCategoryHelper.get(value
							.getString());
				}
				// This writes the looked-up id back into the value being validated, replacing
				// what was typed.
				value.setString(prodCatRecord.getField(
						"PROD_CAT_ID").getString());
				dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
						"PROD_CAT_NAME").getString());

				// Clearing the cache makes the next typed id go through a fresh lookup.
				prodCatRecord = null;
			}
		}
	}

	private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = new ProductCategoryFrame().select(
					PurchaseFairParticipentSpecPercentageFrame.this, true,
					false)) != null) {
				// The chosen record is cached for the change listener, which reuses it when the
				// returned id equals its PROD_CAT_ID.
				prodCatRecord = rs.getRecord(0);

				Variant var = new Variant(Variant.STRING);
				// With a limit, the id is cut to min(limit, length): limit 4 gives "ABCD" from
				// "ABCD12" and leaves "AB" as "AB".
				var
						.setString(prodCatIdLimited ? rs.getRecord(0).getField(
								"PROD_CAT_ID").getString().substring(0,
								Math.min(prodCatIdLength, rs.getRecord(0).getField(
								"PROD_CAT_ID").getString().length())) : rs.getRecord(0).getField(
								"PROD_CAT_ID").getString());
				// null is returned when the dialog gives no selection.
				return var;
			} else
				return null;
		}
	}

	private class DataSetSpecIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// A cleared spec also clears SPEC_NUM, the key used by the spread-out view.
			if (value.isNull()) {
				dataSet.setAssignedNull("SPEC_NUM");
			} else {
				// The spec must be in the detail record set of the row's scope; otherwise an error
				// names the scope and the spec.
				if (SpecScopeHelper.getDetailRecordSetByGroupId(
						dataSet.getString("SPEC_SCP_ID")).locate(0, "SPEC_ID",
						value.getBigDecimal(), 0) < 0) {
					// In the spread-out view the pending row edit is cancelled before the error is
					// raised.
					if (spreadCheckBox.isSelected()) {
						dataSet.cancel();
					}
					throw new Exception(MessageFormat.format(messages.getString("MSG_SPEC_NOT_FOUND_IN_SCOPE"), 
							dataSet.getString("SPEC_SCP_NAME"),
							SpecHelper.getBySpecId(value.getBigDecimal()).getField("SPEC_NAME").getString()));						
				}
			}
		}
	}
	
	private class DataSetBestRtoColumnChangeListener extends
		ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			// Defaults written by DeftAction skip the check, and a cleared value leaves
			// rtoSumExceeded as it was.
			if (defaulting) {
				return;
			}
			
			if (value.isNull()) {
				return;
			}
			
			rtoSumExceeded = false;
			
			BigDecimal sum = BigDecimal.ZERO;
			// These four values identify the edited row's group; the first loop sums BEST_RTO only
			// over rows matching all four.
			String spctPgpNum = dataSet.getString("SPCT_PGP_NUM");
			String specScpId = dataSet.getString("SPEC_SCP_ID");
			String prodCatId = dataSet.getString("PROD_CAT_ID");
			String gender = dataSet.getString("GENDER");
			
			// goToRow moves the cursor of the dataset being edited, so the row the user changed is
			// made current again after the loops.
			int currentRow = dataSet.getRow();
			for (int i = 0, count = dataSet.rowCount(); i < count; i++) {
				dataSet.goToRow(i);
				if (!dataSet.isNull("BEST_RTO")
						&& dataSet.getString("SPCT_PGP_NUM").equals(spctPgpNum)
						&& dataSet.getString("SPEC_SCP_ID").equals(specScpId)
						&& dataSet.getString("PROD_CAT_ID").equals(prodCatId)
						&& dataSet.getString("GENDER").equals(gender)) {
					// Rows without a BEST_RTO are skipped. The sum is
					// taken in row order and stops at the first row where it goes above one.
					sum = sum.add(dataSet.getBigDecimal("BEST_RTO"));
					// Example: group rows of 0.5, 0.3 and 0.4 give running sums 0.5, 0.8 and 1.2,
					// so the third row sets the flag, shows the error and ends the loop.
					if (sum.compareTo(BigDecimal.ONE) > 0
							|| rtoSumExceeded) {
						rtoSumExceeded = true;
						
						JOptionPane.showMessageDialog(
								PurchaseFairParticipentSpecPercentageFrame.this,
								MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"), 
									DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO") + 
										DataModel.getDefault().getCaption("SUM"), BigDecimal.ONE), 
								getTitle(), JOptionPane.ERROR_MESSAGE);
						
						break;
					}
					
					rtoSumExceeded = false;
				}	
			}			

			// Other groups are checked too, so the flag stays set while any group is over one.
			if (!rtoSumExceeded) {
				HashMap<String, BigDecimal> groupSums = new HashMap<String, BigDecimal>();
				for (int i = 0, count = dataSet.rowCount(); i < count && !rtoSumExceeded; i++) {
					dataSet.goToRow(i);
					if (dataSet.isNull("BEST_RTO")) {
						continue;
					}
					// Tab-joined key of the four group columns; for example, group A totalling 0.9
					// passes, while group B with 0.6 and 0.6 reaches 1.2, sets the flag and stops
					// the loop.
					String key = dataSet.getString("SPCT_PGP_NUM") + "\t"
							+ dataSet.getString("SPEC_SCP_ID") + "\t"
							+ dataSet.getString("PROD_CAT_ID") + "\t"
							+ dataSet.getString("GENDER");
					BigDecimal groupSum = dataSet.getBigDecimal("BEST_RTO");
					if (groupSums.containsKey(key)) {
						groupSum = groupSum.add(groupSums.get(key));
					}
					groupSums.put(key, groupSum);
					rtoSumExceeded = groupSum.compareTo(BigDecimal.ONE) > 0;
				}
			}

			// The cursor returns to the edited row.
			dataSet.goToRow(currentRow);
		}
	}

	private class DataSetSpecScpIdColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// An empty scope clears both the name and the group id looked up from it.
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("SPEC_SCP_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
			} else {
				// The membership check runs only when a spec is already set; otherwise any scope
				// is accepted.
				if (!dataSet.isNull("SPEC_ID")) {
					if (SpecScopeHelper.getDetailRecordSetByGroupId(value.getString()).locate(0,
							"SPEC_ID", dataSet.getBigDecimal("SPEC_ID"), 0) < 0) {
						throw new Exception(MessageFormat.format(messages.getString("MSG_SPEC_NOT_FOUND_IN_SCOPE"), 
								SpecScopeHelper.getByScopeId(value.getString()).getField("SPEC_SCP_NAME").getString(),
								SpecHelper.getBySpecId(dataSet.getBigDecimal("SPEC_ID")).getField("SPEC_NAME").getString()));
					}
				}
			}
		}
	}

	private class OptionDataSetPtpNumColumnChangeListner extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Header values seeded by prepared skip the lookup.
			if (loading) {
				return;
			}

			// An empty number clears the participant id, code and name together.
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("PTP_ID");
				dataSet.setAssignedNull("PTP_CODE");
				dataSet.setAssignedNull("PTP_NAME");
			} else {
				// A type must be chosen first, because both lookups filter units by PTP_TYPE.
				if (dataSet.isNull("PTP_TYPE")) {
					throw new ColumnRequiredException(
							dataSet.getColumn("PTP_TYPE"), listTable);
				}

				// The unit picked in the dialog is reused when its UNIT_NUM matches the value;
				// otherwise a lookup is made.
				if (unitRecord == null
						|| !unitRecord.getField("UNIT_NUM").getString().equals(
								value.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder eh = new VariantHolder();

					if (unitHierId == null) {
						// Without a hierarchy, the owner's unit is looked up by number and type,
						// and the value is replaced by the unit's UNIT_NUM.
						if (!SysUnitHelper.get(ownerId, value.toString(),
								dataSet.getString("PTP_TYPE"), true,
								PurchaseFairParticipentSpecPercentageFrame.this, vh, eh)) {
							throw new Exception((String) eh.value);
						}

						unitRecord = ((RecordSet) vh.value).getRecord(0);
						value.setString(unitRecord.getField("UNIT_NUM")
								.getString());
					} else {
						// With a hierarchy, the node is looked up in that hierarchy, allowing type
						// "VE" or the chosen type; the typed value is kept as entered.
						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class).getNode(unitHierId,
								ownerId, value.toString(), new String[] {
										"VE",
										dataSet.getString("PTP_TYPE") }, vh,
								eh)) {
							throw new Exception((String) eh.value);
						}

						unitRecord = ((RecordSet) vh.value).getRecord(0);
					}
				}

				// The id, code and name come from the resolved unit, and the cache is then cleared
				// so the next edit looks up again.
				dataSet.setBigDecimal("PTP_ID", unitRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("PTP_CODE", unitRecord.getField("UNIT_CODE")
						.getString());
				dataSet.setString("PTP_NAME", unitRecord.getField("UNIT_NAME")
						.getString());

				unitRecord = null;
			}
		}
	}

	private class OptionDataSetPtpNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// A type is required before the dialog opens, since both dialogs filter by it.
			if (dataSet.isNull("PTP_TYPE")) {
				throw new ColumnRequiredException(dataSet.getColumn("PTP_TYPE"),
						listTable);
			}

			RecordSet rs;
			// The owner's unit dialog is used without a hierarchy, and the hierarchy dialog under
			// the PURCHASE_FAIR_PARTICIPANT_VIEW privilege otherwise.
			if (unitHierId == null) {
				rs = SysOwnerUnitSelectDialog.select(PurchaseFairParticipentSpecPercentageFrame.this,
						ownerId, dataSet.getString("PTP_TYPE"), null, false,	true);
			} else {
				rs = SysHierarchyUnitSelectDialog.select(PurchaseFairParticipentSpecPercentageFrame.this,
						ownerId, unitHierId, new String[] {
								"VE",
								dataSet.getString("PTP_TYPE") }, new String[] {
								dataSet.getString("PTP_TYPE") }, false,
						"PURCHASE_FAIR_PARTICIPANT_VIEW");
			}

			// Only the first selected unit is used; it is cached for the validate step, and its
			// UNIT_NUM becomes the new value.
			if (rs != null && rs.recordCount() > 0) {
				unitRecord = rs.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(unitRecord.getField("UNIT_NUM").getString());
				return var;
			} else
				return null;
		}
	}
	
	private class DeftAction extends AbstractAction {
		public DeftAction() {
			super(DataModel.getDefault().getCaption("DEFAULT"), null);
			// The icon is loaded only outside design time.
			if (!Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/complete.png")));
			}
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DEFAULT"));
		}

		public void actionPerformed(ActionEvent e) {
			if (listTable.getSelectedRowCount() <= 0) {
				return;
			}

			DataSet ds = listTable.getDataSet();
			int[] idx = listTable.getSelectedRows();
			
			// defaulting keeps the BEST_RTO listener from checking sums, so rtoSumExceeded keeps
			// whatever value the last manual edit left.
			defaulting = true;
			try {
				// Each selected row gets its DFLT_ values copied into BEST_RTO, MAX_RTO and
				// MIN_RTO, null defaults included; one post follows the loop.
				for (int i : idx) {
					ds.goToRow(i);
					BigDecimal dfltBestRto = ds.getBigDecimal("DFLT_BEST_RTO");
					BigDecimal dfltMaxRto = ds.getBigDecimal("DFLT_MAX_RTO");
					BigDecimal dfltMinRto = ds.getBigDecimal("DFLT_MIN_RTO");
					ds.setBigDecimal("BEST_RTO", dfltBestRto);
					ds.setBigDecimal("MAX_RTO", dfltMaxRto);
					ds.setBigDecimal("MIN_RTO", dfltMinRto);
				}
				ds.post();

				listTable.clearSelection();
			} finally {
				// The flag is reset in finally, so a failed copy or post does not leave the sum
				// check switched off.
				defaulting = false;
			}
			
			// The selection cleared after posting is rebuilt from the saved row indices, one
			// single-row interval at a time.
			Arrays.sort(idx);
			for (int i : idx) {
				listTable.addRowSelectionInterval(i, i);
			}
			
			showStatus();
		}
	}
	
}
