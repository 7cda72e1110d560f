/*
 * Edits, for one sales fair and one participant, the best, maximum and minimum ratios for each
 * participant group, product category, gender, spec scope and spec, shown beside read-only default
 * ratios. The header row in participantDataSet holds the participant type, participant and order
 * type. listEntity and flushEntity send those values with the fair number to the SalesFair remote
 * service, and editing the header empties the listed rows. prepareData fetches lookup sets and a
 * factor parameter, which prepared loads into pick-list datasets, the spread-out pivot and the
 * factor-driven column visibility. bindParent or showByNumber supplies the fair number and its
 * checked and closed flags, which checkPrivileges turns into edit rights, and a best-ratio sum
 * check sets sumExceeded, which blocks saving.
 */
package com.jalratro.crosslink.sales.fair.client;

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
import com.borland.dx.dataset.PickListDescriptor;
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

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SalesFairParticipantSpecPercentageFrame
	extends SingleDataSetFrame
{
	/**
	 * Shared by the toolbar default button; showStatus enables it only while the main dataset has
	 * rows.
	 */
	private DeftAction defaultAction = new DeftAction();
		 
	private JTextField tfrNameField;
	private JLabel tfrNameLabel;
	private JTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JLabel ptpTypeLabel;
	private JdbComboBox ptpTypeCombo;
	private JLabel ptpNumLabel;
	private JPanel ptpNumPanel;
	private JdbTextField ptpNumField;
	private JdbButton ptpNumButton;
	private JLabel ptpNameLabel;
	private JdbTextField ptpNameField;
	private JLabel ordTypeLabel;
	private JdbComboBox ordTypeCombo;
	private JButton defaultButton;
	/**
	 * Pick-list source for participant group names; prepared fills it only with groups whose
	 * PGP_TYPE is "SP".
	 */
	private StorageDataSet pgpDataSet;
	private StorageDataSet prodCatDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet specScopeDataSet;
	private StorageDataSet specDataSet;
	/**
	 * Holds the header values (participant type, participant id and order type) that listEntity
	 * and flushEntity pass to the server; the rows listed below belong to these values.
	 */
	private StorageDataSet participantDataSet;
	private StorageDataSet ptpTypeDataSet;
	private StorageDataSet ordTypeDataSet;
	
	/**
	 * Pivot view over dataSet with one column set per spec number; listTable shows it only while
	 * the spread-out box is checked.
	 */
	private TdDataSet expandedDataSet;
	/**
	 * Category chosen in the category dialog, kept so the PROD_CAT_ID change listener can skip a
	 * second lookup when the value matches; that listener clears it after use.
	 */
	private Record prodCatRecord = null;
	/**
	 * Fair state from bindParent or showByNumber; checkPrivileges combines it with
	 * updatableDataParam to decide whether rows may be changed.
	 */
	private boolean checked = false;
	private boolean closed = false;
	/**
	 * Semicolon-separated list read from CHECKED_TRADE_FAIR_UPDATABLE_DATA in the constructor;
	 * checkPrivileges looks for "TFR_SPCT" in it.
	 */
	private String updatableDataParam;
	/**
	 * Fair number passed to every remote call in this frame; set by bindParent or showByNumber.
	 */
	private String tfrNum;
	/**
	 * Taken from the fair's PTS_CTRL flag in bindParent; when false, prepared hides the order type
	 * controls and sets ORD_TYPE to "*".
	 */
	private boolean ptsControlled = false;
	private boolean prodCatIdTruncated = false;//主参数后@,设定前带PRODUCT_CATEGORY_ID显示
	private boolean prodCatVisible = false;//显示主参数或设定前带PRODUCT_CATEGORY_ID
	/**
	 * Set by the best-ratio sum check when matching rows add up to more than one; beforeSave
	 * refuses to save while it is set.
	 */
	private boolean sumExceeded = false;
	/**
	 * Number of leading id characters kept when a truncated category factor is configured; parsed
	 * by applyFactorSettings.
	 */
	private int prodCatIdLength = 0;
	/**
	 * Raw TRADE_FAIR_SPEC_PERCENTAGE_FACTORS value, read in prepareData and parsed in
	 * applyFactorSettings.
	 */
	private String factorsParam;
	/**
	 * Factors parsed from factorsParam; "GENDER" in it shows the gender column, otherwise new rows
	 * and refresh filters use "*" for gender.
	 */
	private ArrayList<String> factorNames = new ArrayList<String>();
	/**
	 * List owned by the opening frame; this frame adds itself in bindParent and removes itself
	 * when closed.
	 */
	private ArrayList<JInternalFrame> parentFrames;
	/**
	 * Owner id from the consumer environment, passed to every participant lookup and selection
	 * dialog.
	 */
	private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
		getEnv("OWNER_ID");
	/**
	 * True when the plain "PROD_CAT_ID" factor is configured, without a length.
	 */
	private boolean prodCatIdFactor = false;
	/**
	 * Unit hierarchy of the fair; null means participants are looked up among the owner's units,
	 * otherwise within this hierarchy.
	 */
	private String unitHierId = null;	
	/**
	 * Unit chosen in the participant dialog, kept so the PTP_NUM change listener can reuse it
	 * instead of fetching it again; cleared after each use.
	 */
	private Record ptpRecord;
	/**
	 * True while the default action copies default ratios, so the best-ratio sum check does not
	 * run for each copied value.
	 */
	private boolean applyingDefault;
	/**
	 * Switches the table between dataSet and the spread-out pivot; its listener posts pending
	 * edits first.
	 */
	private JCheckBox spreadCheckBox;	
	
	/**
	 * Messages from the Res bundle of this class's package; supplies MSG_SPEC_NOT_FOUND_IN_SCOPE.
	 */
	private static java.util.ResourceBundle messages =
	    java.util.ResourceBundle.getBundle(SalesFairParticipantSpecPercentageFrame.
	        class.getPackage().getName().concat(".Res"));
	
	public SalesFairParticipantSpecPercentageFrame() {
		super();
		this.setBounds(0, 0, 500, 375);
		
		// An exception from buildComponents is only printed; construction carries on with whatever
		// was built.
		try {
			this.buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.updatableDataParam = SysParameterHelper
			.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");
		// Any update to the header row while loading is false empties the listed rows, so the
		// table never shows ratios of a participant other than the one in the header.
		this.participantDataSet.addEditListener(new EditAdapter() {
			public void updating(DataSet set, ReadWriteRow row,
			ReadRow previousRow) throws Exception {
				if (loading) {
					return;
				}
				
				if (listTable.getRowCount() > 0) {
					listTable.getDataSet().deleteAllRows();
				}
			}
		});
		// Removes this frame from the list handed in by bindParent; the list stays null when the
		// frame was opened through showByNumber.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);
				
				if (parentFrames != null) {
					parentFrames.remove(SalesFairParticipantSpecPercentageFrame.this);
				}
			}
		});
		this.pack();
		
		// The fair number label looks like a link; a double click on the number field opens the
		// fair through TfrNumFieldMouseListener.
		UIHelper.enableHyperlink(this.tfrNumLabel, true);
	}

	/**
	 * Creates the datasets and column definitions for the header and the list, then the toolbar
	 * items and the header panel. Code columns such as PTP_TYPE, ORD_TYPE, SPEC_SCP_ID and SPEC_ID
	 * are hidden and are shown through pick lists on description columns.
	 */
	private void buildComponents() throws Exception {
		pgpDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		specScopeDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		participantDataSet = new StorageDataSet();
		ptpTypeDataSet = new StorageDataSet();
		ordTypeDataSet = new StorageDataSet();
		expandedDataSet = new TdDataSet();
		
		Column column1 = new Column();
		column1.setModel("TFR_PTP_SPCT.TFR_NUM");
		Column column2 = new Column();
		column2.setModel("TFR.TFR_NAME");
		Column column3 = new Column();
		column3.setModel("TFR_PTP_SPCT.PTP_TYPE");
		column3.setVisible(0);
		// Picking a DESCRIPTION from ptpTypeDataSet writes the matching CODE into PTP_TYPE; the
		// descriptor lists source dataset, matched columns, display columns, destination columns
		// and the shown column.
		Column column4 = new Column();
		column4.setPickList(new PickListDescriptor(ptpTypeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"PTP_TYPE"}, "DESCRIPTION", true));
		column4.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");
		column4.setHeaderForeground(java.awt.SystemColor.activeCaption);
		Column column5 = new Column();
		column5.setModel("TFR_PTP_SPCT.PTP_ID");
		Column column6 = new Column();
		column6.setModel("PARTICIPANT.PTP_CODE");
		column6.setVisible(0);
		// Participant number typed or chosen in a dialog; its change listener resolves it to
		// PTP_ID, PTP_CODE and PTP_NAME, and its custom-edit listener opens the unit selection
		// dialog.
		Column column7 = new Column();
		column7.setModel("PARTICIPANT.PTP_NUM");
		column7
			.addColumnChangeListener(new OptionDataSetPtpNumColumnChangeListner());
		column7
			.addColumnCustomEditListener(new OptionDataSetPtpNumColumnCustomEditListener());
		column7.setCustomEditable(true);
		column7.setHeaderForeground(java.awt.SystemColor.activeCaption);
		Column column8 = new Column();
		column8.setModel("PARTICIPANT.PTP_NAME");
		column8.setEditable(false);
		Column column9 = new Column();
		column9.setModel("TFR_PTP_SPCT.ORD_TYPE");
		column9.setVisible(0);
		// Same pattern as the participant type column: a DESCRIPTION picked from ordTypeDataSet
		// writes its CODE into ORD_TYPE.
		Column column10 = new Column();
		column10.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		column10.setPickList(new PickListDescriptor(ordTypeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"ORD_TYPE"}, "DESCRIPTION", true));
		column10.setHeaderForeground(java.awt.SystemColor.activeCaption);
		
		participantDataSet.setColumns(new Column[] {column1, column2, column3,
			column4, column5, column6, column7, column8, column9, column10});
		// Opened with its columns only; no row is inserted here.
		participantDataSet.open();
		
		// The first three list columns repeat the header keys and stay hidden.
		Column column11 = new Column();
		column11.setModel("TFR_PTP_SPCT.PTP_TYPE");
		column11.setVisible(0);
		Column column12 = new Column();
		column12.setModel("TFR_PTP_SPCT.PTP_ID");
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setModel("TFR_PTP_SPCT.ORD_TYPE");
		column13.setVisible(0);
		Column column14 = new Column();
		column14.setModel("TFR_SPCT.SPCT_PGP_NUM");
		column14.setVisible(0);
		// Group name looked up from pgpDataSet by SPCT_PGP_NUM; not editable in the grid.
		Column column15 = new Column();
		column15.setPickList(new PickListDescriptor(pgpDataSet,
			new String[] {"PGP_NUM"}, new String[] {"PGP_NAME"},
			new String[] {"SPCT_PGP_NUM"}, "PGP_NAME", true));
		column15.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");
		column15.setHeaderForeground(java.awt.SystemColor.activeCaption);
		column15.setEditable(false);
		// Category id; hidden here and shown by applyFactorSettings when a category factor is set;
		// its custom editor opens the category dialog and its change listener fills the name.
		Column column16 = new Column();
		column16.setModel("TFR_SPCT.PROD_CAT_ID");
		column16.setCustomEditable(true);
		column16
			.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		column16.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		column16.setHeaderForeground(java.awt.SystemColor.activeCaption);
		column16.setVisible(0);
		column16.setEditable(false);
		Column column17 = new Column();
		column17.setModel("PROD_CAT.PROD_CAT_NAME");
		column17.setPickList(new PickListDescriptor(prodCatDataSet,
			new String[] {"PROD_CAT_ID"}, new String[] {"PROD_CAT_NAME"},
			new String[] {"PROD_CAT_ID"}, "PROD_CAT_NAME", true));
		column17.setEditable(false);
		column17.setVisible(0);
		// Gender code, "*" on new rows when gender is not a factor.
		Column column18 = new Column();
		column18.setModel("TFR_SPCT.GENDER");
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setPickList(new PickListDescriptor(genderDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"GENDER"}, "DESCRIPTION", true));
		column19.setModel("SYS_CODE_DESC.GENDER_DESC");
		column19.setHeaderForeground(java.awt.SystemColor.activeCaption);
		column19.setVisible(0);
		column19.setEditable(false);
		// Spec scope id; its change listener rejects a scope that does not contain the row's
		// current spec.
		Column column20 = new Column();
		column20.setModel("TFR_SPCT.SPEC_SCP_ID");
		column20.setVisible(0);
		column20
			.addColumnChangeListener(new DataSetSpecScpIdColumnChangeListener());
		Column column21 = new Column();
		column21.setPickList(new PickListDescriptor(specScopeDataSet,
			new String[] {"SPEC_SCP_ID"}, new String[] {"SPEC_SCP_NAME"},
			new String[] {"SPEC_SCP_ID"}, "SPEC_SCP_NAME", true));
		column21.setModel("SPEC_SCP.SPEC_SCP_NAME");
		column21.setHeaderForeground(java.awt.SystemColor.activeCaption);
		column21.setEditable(false);
		// Group id of the row's scope; prepared uses SPEC_GRP_ID as the table's header group
		// column.
		Column column22 = new Column();
		column22.setModel("PROD_CLS.SPEC_GRP_ID");
		column22.setPickList(new PickListDescriptor(specScopeDataSet,
			new String[] {"SPEC_SCP_ID"}, new String[] {"SPEC_GRP_ID"},
			new String[] {"SPEC_SCP_ID"}, "SPEC_GRP_ID", true));
		column22.setVisible(0);
		// Spec id; its change listener rejects a spec outside the row's scope.
		Column column23 = new Column();
		column23.setModel("TFR_SPCT.SPEC_ID");
		column23
			.addColumnChangeListener(new DataSetSpecIdColumnChangeListener());
		column23.setVisible(0);
		Column column24 = new Column();
		column24.setPickList(new PickListDescriptor(specDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
			new String[] {"SPEC_ID"}, "SPEC_CODE", true));
		column24.setModel("SPEC.SPEC_CODE");
		column24.setVisible(0);
		column24.setEditable(false);
		Column column25 = new Column();
		column25.setPickList(new PickListDescriptor(specDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
			new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		column25.setModel("SPEC.SPEC_NUM");
		column25.setVisible(0);
		Column column26 = new Column();
		column26.setPickList(new PickListDescriptor(specDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
			new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		column26.setModel("SPEC.SPEC_NAME");
		column26.setHeaderForeground(java.awt.SystemColor.activeCaption);
		column26.setEditable(false);
		// Same model as the editable BEST_RTO column but renamed DFLT_BEST_RTO so both can exist
		// in one dataset; read-only, captioned by formatting DEFAULT_VALUE with the ratio caption.
		// The default action copies these defaults into the editable columns.
		Column column27 = new Column();
		column27.setModel("TFR_SPCT.BEST_RTO");
		column27.setColumnName("DFLT_BEST_RTO");
		column27.setEditable(false);
		column27.setWidth(14);
		column27.setCaption(MessageFormat.format(
			DataModel.getDefault().getCaption("DEFAULT_VALUE"), DataModel
				.getDefault().getCaption("TFR_PTP_SPCT.BEST_RTO")));
		Column column28 = new Column();
		column28.setModel("TFR_SPCT.MAX_RTO");
		column28.setColumnName("DFLT_MAX_RTO");
		column28.setEditable(false);
		column28.setWidth(14);
		column28.setCaption(MessageFormat.format(
			DataModel.getDefault().getCaption("DEFAULT_VALUE"), DataModel
				.getDefault().getCaption("TFR_PTP_SPCT.MAX_RTO")));
		Column column29 = new Column();
		column29.setModel("TFR_SPCT.MIN_RTO");
		column29.setColumnName("DFLT_MIN_RTO");
		column29.setEditable(false);
		column29.setWidth(14);
		column29.setCaption(MessageFormat.format(
			DataModel.getDefault().getCaption("DEFAULT_VALUE"), DataModel
				.getDefault().getCaption("TFR_PTP_SPCT.MIN_RTO")));
		// Editable ratios; only BEST_RTO carries the sum check.
		Column column30 = new Column();
		column30.setModel("TFR_SPCT.BEST_RTO");
		column30.addColumnChangeListener(new DataSetBestRtoColumnChangeListener());
		Column column31 = new Column();
		column31.setModel("TFR_SPCT.MAX_RTO");
		Column column32 = new Column();
		column32.setModel("TFR_SPCT.MIN_RTO");
		this.dataSet.setColumns(new Column[] {column11, column12, column13,
			column14, column15, column16, column17, column18, column19,
			column20, column21, column22, column23, column24, column25,
			column26, column27, column28, column29, column30, column31,
			column32});
		// Fills "*" into hidden factor columns of each inserted row.
		this.dataSet.addEditListener(new DataSetEditListener());
		this.setTitle(DataModel.getDefault().getCaption("TFR_PTP_SPCT"));
		this.newButton.setVisible(false);
		this.mainToolBar.addSeparator();
		this.defaultButton = new JButton();
		this.defaultButton.setAction(this.defaultAction);
		// Clears the text the action supplied, so the button shows only its icon.
		this.defaultButton.setText(""); 
		this.mainToolBar.add(this.defaultButton);
		this.mainToolBar.addSeparator();
		this.spreadCheckBox = new JCheckBox();
		this.spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
		this.spreadCheckBox.setSelected(false);
		this.mainToolBar.add(this.spreadCheckBox);
		// Preferred size measured in row heights: 38 wide and 15 high.
		this.listTablePane
			.setPreferredSize(new java.awt.Dimension(listTable.getRowHeight() * 38,
				listTable.getRowHeight() * 15));
		this.titlePanel.setBorder(new javax.swing.border.TitledBorder(null,
			DataModel.getDefault().getCaption("INFO"),
			javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
			javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		// Widths alternate a 5-pixel spacer with a label and a field column, giving six label and
		// field pairs at grid x 1-2, 4-5, 7-8, 10-11, 13-14 and 16-17.
		java.awt.GridBagLayout layout1 = new java.awt.GridBagLayout();
		layout1.rowHeights = new int[] {0, 5};
		layout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
			0, 0, 5, 0, 0, 5};
		titlePanel.setLayout(layout1);
		this.tfrNumLabel = new JLabel();
		this.tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(this.tfrNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1,
			0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.tfrNumField = new JTextField();
		this.tfrNumField.setColumns(10);
		this.tfrNumField.setEditable(false);
		this.tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(this.tfrNumField, new java.awt.GridBagConstraints(2, 0, 1, 1,
			1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
			0, 0));
		this.tfrNameLabel = new JLabel();
		this.tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(this.tfrNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1,
			0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.tfrNameField = new JTextField();
		this.tfrNameField.setEditable(false);
		this.tfrNameField.setColumns(15);
		titlePanel.add(this.tfrNameField, new java.awt.GridBagConstraints(5, 0, 1, 1,
			1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
			0, 0));
		this.ptpTypeLabel = new JLabel();
		this.ptpTypeLabel.setText(DataModel.getDefault().getLabel(
			"TFR_PTP.PTP_TYPE"));
		titlePanel.add(this.ptpTypeLabel, new java.awt.GridBagConstraints(7, 0, 1, 1,
			0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.ptpTypeCombo = new JdbComboBox();
		this.ptpTypeCombo.setColumnName("PTP_TYPE_DESC");
		this.ptpTypeCombo.setDataSet(participantDataSet);
		titlePanel.add(this.ptpTypeCombo, new java.awt.GridBagConstraints(8, 0, 1, 1,
			1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
			0, 0));
		this.ptpNumLabel = new JLabel();
		this.ptpNumLabel.setText(DataModel.getDefault().getLabel(
			"PARTICIPANT.PTP_NUM"));
		titlePanel.add(this.ptpNumLabel, new java.awt.GridBagConstraints(10, 0, 1, 1,
			0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// Panel that places the participant number field and its find button together in grid cell
		// 11.
		this.ptpNumPanel = new JPanel();
		this.ptpNumPanel.setLayout(new BorderLayout());
		titlePanel.add(this.ptpNumPanel, new java.awt.GridBagConstraints(11, 0, 1, 1,
			1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
			0, 0));
		this.ptpNumField = new JdbTextField();
		this.ptpNumField.setColumns(10);
		this.ptpNumField.setColumnName("PTP_NUM");
		this.ptpNumField.setDataSet(participantDataSet);
		ptpNumPanel.add(this.ptpNumField, BorderLayout.CENTER);
		// Bound to the same PTP_NUM column as the field beside it.
		this.ptpNumButton = new JdbButton();
		this.ptpNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		this.ptpNumButton.setColumnName("PTP_NUM");
		this.ptpNumButton.setDataSet(participantDataSet);
		this.ptpNumButton
			.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		ptpNumPanel.add(this.ptpNumButton, BorderLayout.EAST);
		this.ptpNameLabel = new JLabel();
		this.ptpNameLabel.setText(DataModel.getDefault().getLabel(
			"PARTICIPANT.PTP_NAME"));
		titlePanel.add(this.ptpNameLabel, new java.awt.GridBagConstraints(13, 0, 1,
			1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.ptpNameField = new JdbTextField();
		this.ptpNameField.setColumns(15);
		this.ptpNameField.setColumnName("PTP_NAME");
		this.ptpNameField.setDataSet(participantDataSet);
		this.ptpNameField.setEditable(false);
		titlePanel.add(this.ptpNameField, new java.awt.GridBagConstraints(14, 0, 1,
			1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
			0, 0));
		this.ordTypeLabel = new JLabel();
		this.ordTypeLabel.setText(DataModel.getDefault().getLabel(
			"TFR_PTP_SPCT.ORD_TYPE"));
		titlePanel.add(this.ordTypeLabel, new java.awt.GridBagConstraints(16, 0, 1,
			1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
			java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// prepared shows or hides this combo and its label according to ptsControlled.
		this.ordTypeCombo = new JdbComboBox();
		this.ordTypeCombo.setColumnName("ORD_TYPE_DESC");
		this.ordTypeCombo.setDataSet(participantDataSet);
		titlePanel.add(this.ordTypeCombo, new java.awt.GridBagConstraints(17, 0, 1,
			1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
			java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
			0, 0));
	}

	/**
	 * Parses factorsParam into factorNames and sets category and gender column visibility and
	 * captions. For example, "GENDER;PROD_CAT_ID@2{$CAT$}" gives prodCatIdLength 2, a caption read
	 * under key CAT, category columns captioned with that caption plus "ID" and with the caption
	 * alone, and a visible gender column.
	 */
	private void applyFactorSettings()
	{
		if (this.factorsParam != null && this.factorsParam.length() > 0) {
			String[] factors = this.factorsParam.split(";");
			for (String factor : factors) {
				this.factorNames.add(factor);
			}
		}
		
		String factorCaption = null;
		for(String factorName : this.factorNames) {
			if (factorName.startsWith("PROD_CAT_ID@")) {
				// Format: PROD_CAT_ID@<length>{<caption>}, a caption in $...$ is a caption key
				int start;
				// Without both braces the length runs to the end of the text: "PROD_CAT_ID@3"
				// gives 3, and factorCaption remains the whole factor text; a non-numeric length
				// makes parseInt throw.
				if (factorName.indexOf("{") == -1 || factorName.indexOf("}") == -1) {
					start = factorName.length();
				} else {
					start = factorName.indexOf("{");
				}
				
				this.prodCatIdLength = Integer.parseInt(factorName.substring
					(factorName.indexOf("@") + 1, start));
				factorCaption = factorName;
				// For "PROD_CAT_ID@2{Class}" the caption becomes "Class"; a later $...$ check
				// turns "$CAT$" into the caption stored under CAT.
				if (factorCaption.contains("{") && factorCaption.endsWith("}")) {
					factorCaption = factorCaption.substring(factorCaption.
						indexOf("{") + 1, factorCaption.length() - 1);
				}
				if (factorCaption.startsWith("$") && factorCaption.endsWith("$")) {
					factorCaption = DataModel.getDefault().getCaption(
						factorCaption.substring(1, factorCaption.length() - 1));
				}
				prodCatIdTruncated = true;
				continue;
			} else if (factorName.equals("PROD_CAT_ID")) {
				prodCatIdFactor = true;
				continue;
			}
		}
		// Category columns show for either form of the category factor.
		this.prodCatVisible = this.prodCatIdFactor || this.prodCatIdTruncated;
		if (this.prodCatIdTruncated) {
			// factorCaption is set only by a truncated factor; when several are listed, the last
			// one wins.
			this.dataSet.getColumn("PROD_CAT_ID").setCaption(factorCaption + "ID");
			this.dataSet.getColumn("PROD_CAT_NAME").setCaption(factorCaption);
		}
		this.dataSet.getColumn("PROD_CAT_ID").setVisible(this.prodCatVisible ? 1 : 0);
		this.dataSet.getColumn("PROD_CAT_NAME").setVisible(this.prodCatVisible ? 1 : 0);
		this.dataSet.getColumn("GENDER_DESC").setVisible(
			this.factorNames.contains("GENDER") ? 1 : 0);
		// Detaching and reattaching the dataset makes the table rebuild its columns from the
		// changed visibility and captions.
		this.listTable.setDataSet(null);
		this.listTable.setDataSet(this.dataSet);
	}
	
	/**
	 * While the list has unsaved changes, the header controls are locked, because a header edit
	 * would empty the list through the participant edit listener.
	 */
	protected void showStatus() {
		super.showStatus();
		
		boolean editing = this.isModified();
		this.ptpTypeCombo.setEnabled(!editing);
		this.ptpNumField.setEditable(!editing);
		this.ptpNumButton.setEnabled(!editing);
		this.ordTypeCombo.setEnabled(!editing);
		this.defaultAction.setEnabled(!this.dataSet.isEmpty());
	}
	
	/**
	 * Requires group, category, gender and spec on each row; errors point at the visible
	 * description column, except for PROD_CAT_ID, which is reported on itself. SPEC_SCP_ID is not
	 * checked here.
	 */
	protected void validateData(ReadWriteRow row, ReadRow original)
		throws Exception
	{
		if (row.isNull("SPCT_PGP_NUM")) {
			throw new ColumnRequiredException(
				row.getColumn("SPCT_PGP_NAME"), this.listTable);
		}
		if (row.isNull("PROD_CAT_ID")) {
			throw new ColumnRequiredException(
					row.getColumn("PROD_CAT_ID"), this.listTable);
		} 
		if (row.isNull("GENDER")) {
			throw new ColumnRequiredException(
				row.getColumn("GENDER_DESC"), this.listTable);
		}
		if (row.isNull("SPEC_ID")) {
			throw new ColumnRequiredException(
				row.getColumn("SPEC_NAME"), this.listTable);
		}
	}
	
	/**
	 * canFlush works out to: with "TFR_SPCT" listed, true when the fair is not closed, checked or
	 * not; without it, true only when the fair is neither checked nor closed. Insert, modify and
	 * delete all need canFlush plus the SALES_FAIR_MODIFY right.
	 */
	protected void checkPrivileges() throws Exception {
		boolean canFlush = true;
		String[] strArray = this.updatableDataParam.split(";");
		ArrayList<String> updatableData = new ArrayList<String>();
		
		for (String str : strArray) {
			updatableData.add(str);
		}
		
		if (updatableData != null && updatableData.contains("TFR_SPCT")) {
			//允许修改数据
			if (this.checked) {
				if (this.checked && !this.closed && updatableData.contains("TFR_SPCT")) {
					canFlush = true;
				} else {
					canFlush = false;
				}
			} else {
				if (!this.checked && !this.closed) {
					canFlush = true;
				} else {
					canFlush = false;
				}
			}
		} else {
			//不允许修改数据
			if (!this.checked && !this.closed) {
				canFlush = true;
			} else {
				canFlush = false;
			}
		}
		
		// Viewing depends only on the SALES_FAIR_VIEW right, not on the fair state.
		VariantHolder errorHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW",
			Global.UNKNOWN_ID, errorHolder);
		this.canInsert = canFlush && SysUserPaHelper.validate(null, 
			"SALES_FAIR_MODIFY", Global.UNKNOWN_ID, errorHolder);
		this.canModify = this.canInsert;
		this.canDelete = this.canInsert;
	}
	
	protected Object prepareData() throws Exception {
		// The five factor columns together identify a row and must be unique.
		this.keyColumns = new String[] {"SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
			"SPEC_SCP_ID", "SPEC_ID"};
		this.uniqueColumns = new String[] {"SPCT_PGP_NUM", "PROD_CAT_ID",
			"GENDER", "SPEC_SCP_ID", "SPEC_ID"};
		this.factorsParam = SysParameterHelper.
				getValue("TRADE_FAIR_SPEC_PERCENTAGE_FACTORS");

		// The order of the ten entries is the index contract with prepared: gender, categories,
		// scopes, specs, participant groups, participant types, order types, spec values, spec
		// captions and default spec number.
		return new Object[] {SysCodeHelper.getRecordSet("GENDER"),
		     ProductCategoryHelper.getRecordSet(), SpecScopeHelper.getRecordSet(),
		     SpecHelper.getRecordSet(), getParticipantGroupRecordSet(),
		     SysCodeHelper.getRecordSet("PTP_TYPE"),
		     SysCodeHelper.getRecordSet("ORD_TYPE"),
		     SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
		     SpecHelper.getDefaultSpecNumber()};
	}
	
	protected void prepared(Object obj) throws Exception {
		Object[] objArray = (Object[])obj;
		RecordSet recordSet;
		DataSetHelper.loadFromRecordSet(genderDataSet, (RecordSet)objArray[0]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet)objArray[1]);
		DataSetHelper.loadFromRecordSet(specScopeDataSet, (RecordSet)objArray[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)objArray[3]);
		recordSet = (RecordSet)objArray[4];
		DataSetHelper.loadMetaFromRecordFormat(pgpDataSet, recordSet.getFormat());
		this.pgpDataSet.open();
		// Only groups whose PGP_TYPE is "SP" are copied; others never appear in the group pick
		// list.
		for (int i = 0; i < recordSet.recordCount(); i++) {
			if (recordSet.getRecord(i).getField("PGP_TYPE").getString().
				equals("SP")) {
				this.pgpDataSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(this.pgpDataSet,
					recordSet.getRecord(i));
				this.pgpDataSet.post();
			}
		}
		DataSetHelper.loadFromRecordSet(ptpTypeDataSet, (RecordSet)objArray[5]);
		DataSetHelper.loadFromRecordSet(ordTypeDataSet, (RecordSet)objArray[6]);
		this.ordTypeLabel.setVisible(this.ptsControlled);
		this.ordTypeCombo.setVisible(this.ptsControlled);
		// When order type is not controlled, ORD_TYPE gets "*", so beforeRefresh's required check
		// passes and the same value reaches the server.
		this.participantDataSet
			.setString("ORD_TYPE", this.ptsControlled ? null : "*");
		// Spec column headers are grouped by SPEC_GRP_ID, using the mode, line count and group map
		// from SpecHelper.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		// Configure expandedDataSet
		this.expandedDataSet.setKeyColumns(new String[] {
			"SPCT_PGP_NUM:=SPCT_PGP_NAME",
			"PROD_CAT_ID:*=PROD_CAT_NAME",
			"GENDER:#=GENDER_DESC",
			"SPEC_SCP_ID:#=SPEC_GRP_ID;SPEC_SCP_NAME",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
		});
		// The six ratio columns become the values of the pivot; SPEC_NUM is expanded using the
		// spec values, captions and default spec number from entries 7 to 9.
		this.expandedDataSet.setValueColumns(new String[] {"DFLT_BEST_RTO=#",
		    "DFLT_MAX_RTO=#", "DFLT_MIN_RTO=#", "BEST_RTO=#", "MAX_RTO=#",
		    "MIN_RTO=#"});
		this.expandedDataSet.setEnabledValueColumns(new String[] {"DFLT_BEST_RTO",
		    "DFLT_MAX_RTO", "DFLT_MIN_RTO", "BEST_RTO", "MAX_RTO",
		    "MIN_RTO"});
		this.expandedDataSet.setExpandedKeyValues((ArrayList)objArray[7]);
		this.expandedDataSet.setExpandedKeyCaptions((HashMap)objArray[8]);
		this.expandedDataSet.setExpandedKeyName("SPEC_NUM");
		this.expandedDataSet.setDefaultExpandedKeyValue((Variant)objArray[9]);
    
		// Runs last, after the lookups are loaded and after prepareData has read factorsParam.
		applyFactorSettings();
	}
	
	/**
	 * Lists rows for the fair and the header participant; a false return from the service becomes
	 * a RemoteException carrying its error text.
	 */
	protected Object listEntity(Object arg) throws Exception {
		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
				newStub(SalesFair.class).listParticipantSpecPercentage(this.tfrNum,
					participantDataSet.getString("PTP_TYPE"), participantDataSet.getBigDecimal("PTP_ID"),
					participantDataSet.getString("ORD_TYPE"), arg, recordSetHolder, errorHolder)) {
			throw new RemoteException((String)errorHolder.value);
		}
		return recordSetHolder.value;
	}
	
	/**
	 * Flushing is always allowed here; edit rights come from checkPrivileges.
	 */
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Blocks saving while the last sum check found best ratios above one; the message is formatted
	 * by ExceptionFormat and thrown unchecked.
	 */
	protected boolean beforeSave() {
		try {
			if (this.sumExceeded) {
				throw(new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
						DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO") +
						DataModel.getDefault().getCaption("SUM"), BigDecimal.ONE)));
			}
		} catch(Exception e) {
			throw new RuntimeException(ExceptionFormat.format(e));
		}
		
		return true;
	}
	
	/**
	 * Refuses to refresh until participant type, participant and order type are all set, showing a
	 * required-field message.
	 */
	protected boolean beforeRefresh() {
		if (participantDataSet.isNull("PTP_TYPE")
			|| participantDataSet.isNull("PTP_ID") 
			|| participantDataSet.isNull("ORD_TYPE")) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.
				getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.
				getDefault().getCaption("TFR_PTP")), this.getTitle(),
				javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Rows of hidden factors carry "*" (see DataSetEditListener), so the filter value for
		// those columns is forced to "*" to match them.
		if (!this.prodCatVisible) {
			for (ConditionNode cn : (ArrayList<ConditionNode>)(ArrayList)this.filterTree.getNodes()) {
				if (cn instanceof ConditionLeafNode) {
					if (((ConditionLeafNode)cn).name.equals("PROD_CAT_ID")) {
						((ConditionLeafNode)cn).setString("*");
					}
				}
			}
		}
		if (!this.factorNames.contains("GENDER")) {
			for (ConditionNode cn : (ArrayList<ConditionNode>)(ArrayList)this.filterTree.getNodes()) {
				if (cn instanceof ConditionLeafNode) {
					if (((ConditionLeafNode)cn).name.equals("GENDER")) {
						((ConditionLeafNode)cn).setString("*");
					}
				}
			}
		}
    
		return true;
	}
	
	/**
	 * Saves with the same header keys as listEntity, so changes are stored under the participant
	 * shown in the header.
	 */
	protected Object flushEntity(Object arg) throws Exception {
		VariantHolder recordSetHolder = new VariantHolder();
		VariantHolder errorHolder = new VariantHolder();
		if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
				newStub(SalesFair.class).flushParticipantSpecPercentage(this.tfrNum,
					this.participantDataSet.getString("PTP_TYPE"), participantDataSet.getBigDecimal("PTP_ID"),
					this.participantDataSet.getString("ORD_TYPE"), arg, recordSetHolder, errorHolder)) {
			throw new RemoteException((String)errorHolder.value);
		}
		return recordSetHolder.value;
	}

	/**
	 * Lists participant groups of the fair with tfrNum as it stands when prepareData runs; a false
	 * return becomes a RemoteException.
	 */
	private RecordSet getParticipantGroupRecordSet() throws Exception {
		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).
				newStub(SalesFair.class).listParticipantGroup(this.tfrNum, null,
					recordSetHolder, errorHolder)) {
			throw new RemoteException((String)errorHolder.value);
		}
		return (RecordSet)recordSetHolder.value;
	}

	/**
	 * Opens the frame for a fair number, where "@" means the number in DEFAULT_SALES_FAIR_NUMBER.
	 * Unlike bindParent it leaves ptsControlled false and unitHierId null, so the order type stays
	 * hidden and participants are looked up among owner units.
	 */
	public void showByNumber(String tfrNum) {
		if (tfrNum.equals("@")) {
			this.tfrNum = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
		} else {
			this.tfrNum = tfrNum;
		}
		//取Meta数据
		RecordSet record = null;
		VariantHolder recordSetHolder = new VariantHolder();
		recordSetHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		SalesFair salesFair = ( new RMIProxy( Consumer.getDefaultConsumer().getSession()) ).newStub( SalesFair.class );
		try{
			if (!salesFair.get(this.tfrNum, recordSetHolder, errorHolder)) {
				throw new Exception((String)errorHolder.value);
			}
			record = (RecordSet)recordSetHolder.value;
			// Flags and texts come from the first record returned; any failure is shown in a
			// dialog and the frame is not shown.
			this.checked = BoolStr.getBoolean(record.getRecord(0).getField("CHECKED").getString());
			this.closed = BoolStr.getBoolean(record.getRecord(0).getField("CLOSED").getString());
			this.tfrNumField.setText(record.getRecord(0).getField("TFR_NUM").getString());
			this.tfrNameField.setText(record.getRecord(0).getField("TFR_NAME").getString());
    
			Workbench.workArea.add(this);
			this.show();
		}catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Opens the frame from a parent fair dataset, copying its number, name, unit hierarchy,
	 * PTS_CTRL, CHECKED and CLOSED values, and registers the frame in parentFrames.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet salesFair)
	{
		this.tfrNum = salesFair.getString("TFR_NUM");
		this.tfrNumField.setText(this.tfrNum);
		this.tfrNameField.setText(salesFair.getString("TFR_NAME"));
		// An empty UNIT_HIER_ID leaves unitHierId null, so owner units are used.
		if (!salesFair.isNull("UNIT_HIER_ID")
			&& salesFair.getString("UNIT_HIER_ID").length() > 0) {
			this.unitHierId = salesFair.getString("UNIT_HIER_ID");
		}
		this.ptsControlled = BoolStr.getBoolean(salesFair.getString("PTS_CTRL"));
		this.checked = BoolStr.getBoolean(salesFair.getString("CHECKED"));
		this.closed = BoolStr.getBoolean(salesFair.getString("CLOSED"));
    
		parentFrames.add(this);
		this.parentFrames = parentFrames;
		Workbench.workArea.add(this);
		this.show();
	}
	
	/**
	 * Resolves a typed or chosen participant number to its id, code and name, and clears all three
	 * when the number is emptied.
	 */
	private class OptionDataSetPtpNumColumnChangeListner
		extends ColumnChangeAdapter
	{
		public void validate(DataSet ds, Column column, Variant value)
			throws Exception {
			if (value.getString().length() == 0) {
				ds.setAssignedNull("PTP_ID");
				ds.setAssignedNull("PTP_CODE");
				ds.setAssignedNull("PTP_NAME");
			} else {
				// A participant type is needed before any lookup, since both lookups filter by it.
				if (ds.isNull("PTP_TYPE")) {
					throw new ColumnRequiredException(ds.getColumn("PTP_TYPE"),
						listTable);
				}
				// Skips the remote lookup when the dialog already supplied the unit with this
				// number.
				if (ptpRecord == null
					|| !ptpRecord.getField("UNIT_NUM").getString().equals(
						value.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();
					// Owner-unit lookup; the typed value is then replaced by the unit's own
					// UNIT_NUM.
					if (unitHierId == null) {
						if (!SysUnitHelper.get(ownerId, value
							.toString(), ds.getString("PTP_TYPE"), true,
							SalesFairParticipantSpecPercentageFrame.this, recordSetHolder,
							errorHolder)) {
							throw new Exception((String)errorHolder.value);
						}
						ptpRecord = ((RecordSet)recordSetHolder.value)
							.getRecord(0);
						value.setString(ptpRecord.getField("UNIT_NUM")
							.getString());
					} else {
						// Hierarchy lookup restricted to the types "VE" and the current
						// participant type.
						if (!( new RMIProxy(Consumer.getDefaultConsumer().getSession()) ).newStub(SysUnitHierarchy.class)
							.getNode(unitHierId, ownerId,
								value.toString(), new String[] {
									"VE", ds
										.getString("PTP_TYPE")}, recordSetHolder,
								errorHolder)) {
							throw new Exception((String)errorHolder.value);
						}
						ptpRecord = ((RecordSet)recordSetHolder.value)
							.getRecord(0);
					}
				}
				ds.setBigDecimal("PTP_ID", ptpRecord.getField("UNIT_ID")
					.getNumber());
				ds.setString("PTP_CODE", ptpRecord.getField("UNIT_CODE")
					.getString());
				ds.setString("PTP_NAME", ptpRecord.getField("UNIT_NAME")
					.getString());
	
				// Cleared so the next edit looks the number up again.
				ptpRecord = null;
			}
		}
	}
	
	/**
	 * Opens the unit selection dialog for the current participant type and returns the chosen
	 * UNIT_NUM; the change listener then fills id, code and name.
	 */
	private class OptionDataSetPtpNumColumnCustomEditListener
		implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet ds, Column column) {
			if (ds.isNull("PTP_TYPE")) {
				throw new ColumnRequiredException(ds.getColumn("PTP_TYPE"),
					listTable);
			}
			RecordSet recordSet;
			if (unitHierId == null) {
				recordSet = SysOwnerUnitSelectDialog.select(
					SalesFairParticipantSpecPercentageFrame.this, ownerId, ds.getString("PTP_TYPE"), null,
					false, true);
			} else {
				recordSet = SysHierarchyUnitSelectDialog.select(
					SalesFairParticipantSpecPercentageFrame.this, ownerId, unitHierId,
					new String[] {"VE",
						ds.getString("PTP_TYPE")}, new String[] {ds
					.getString("PTP_TYPE")}, false,
					"SALES_FAIR_PARTICIPANT_VIEW");
			}
			// A cancelled or empty selection returns null.
			if (recordSet == null || recordSet.recordCount() <= 0) {
				return null;
			}
			// Kept for the change listener, which reuses it when the numbers match.
			ptpRecord = recordSet.getRecord(0);
			Variant v = new Variant(16);
			v.setString(ptpRecord.getField("UNIT_NUM").getString());
			return v;
		}
	}
	
	/**
	 * Opens the category dialog and returns the chosen id. When truncated, the returned "01" no
	 * longer matches the stored record's "0103", so the change listener looks up "01" itself.
	 */
	private class DataSetProdCatIdColumnCustomEditListener
		implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet;
			if ((recordSet = (new ProductCategoryFrame()).select(
				SalesFairParticipantSpecPercentageFrame.this, true, false)) != null) {
				prodCatRecord = recordSet.getRecord(0);
				Variant v = new Variant(16);
				// With a truncated factor, only the first prodCatIdLength characters of the chosen
				// id are used. For example, with a length of 2 the id "0103" becomes "01". A
				// shorter id is used whole.
				v
					.setString(prodCatIdTruncated ? recordSet.getRecord(0)
						.getField("PROD_CAT_ID").getString().substring(0,
							Math.min(prodCatIdLength, recordSet.getRecord(0)
							.getField("PROD_CAT_ID").getString().length())) : recordSet.getRecord(0)
						.getField("PROD_CAT_ID").getString());
				return v;
			}
			return null;
		}
	
	}
	
	private class DataSetProdCatIdColumnChangeListener
		extends ColumnChangeAdapter
	{
		public void validate(DataSet ds, Column column, Variant value)
			throws Exception, DataSetException {
			// An empty value or the "*" placeholder clears the name.
			if (value.getString().toString().length() == 0
				|| value.getString().equals("*")) {
				ds.setAssignedNull("PROD_CAT_NAME");
			} else {
				// Reuses the dialog's record only when its id equals the value; otherwise the
				// category is fetched by id.
				if (prodCatRecord == null
					|| !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
						value.getString())) {
					prodCatRecord = ProductCategoryHelper.get(value.getString());
				}
				ds.setString("PROD_CAT_ID", prodCatRecord.getField(
					"PROD_CAT_ID").getString());
				ds.setString("PROD_CAT_NAME", prodCatRecord
					.getField("PROD_CAT_NAME").getString());
				prodCatRecord = null;
			}
		}
	
	}
	
	/**
	 * Clears name and group when the scope is emptied, and rejects a scope that does not contain
	 * the row's current spec.
	 */
	private class DataSetSpecScpIdColumnChangeListener
		extends ColumnChangeAdapter
	{
		public void validate(DataSet ds, Column column, Variant value)
			throws Exception, DataSetException {
			if (value.getString().length() == 0) {
				ds.setAssignedNull("SPEC_SCP_NAME");
				ds.setAssignedNull("SPEC_GRP_ID");
			} else if (!ds.isNull("SPEC_ID")
				&& SpecScopeHelper.getDetailRecordSetByGroupId(
					value.getString()).locate(0, "SPEC_ID",
					ds.getBigDecimal("SPEC_ID"), 0) < 0) {
				// The message names the new scope and the row's spec.
				throw new Exception(MessageFormat.format(messages
					.getString("MSG_SPEC_NOT_FOUND_IN_SCOPE"), SpecScopeHelper
					.getByScopeId(value.getString()).getField("SPEC_SCP_NAME")
					.getString(), SpecHelper.getBySpecId(
					ds.getBigDecimal("SPEC_ID")).getField("SPEC_NAME")
					.getString()));
			}
		}
	
	}
	
	/**
	 * Clears SPEC_NUM when the spec is emptied, and rejects a spec that is not in the row's
	 * current scope.
	 */
	private class DataSetSpecIdColumnChangeListener
		extends ColumnChangeAdapter
	{
		public void validate(DataSet ds, Column column, Variant value)
			throws Exception, DataSetException {
			if (value.isNull()) {
				ds.setAssignedNull("SPEC_NUM");
			} else {
				// Looks the spec id up among the details of the row's SPEC_SCP_ID; a result below
				// zero means not found.
				if (SpecScopeHelper.getDetailRecordSetByGroupId(
					ds.getString("SPEC_SCP_ID")).locate(0, "SPEC_ID",
					value.getBigDecimal(), 0) < 0) {
					if (spreadCheckBox.isSelected()) {
						// discard the pending row edit in spread-out mode
						ds.cancel();
					}
					throw new Exception(MessageFormat.format(SalesFairParticipantSpecPercentageFrame.messages
						.getString("MSG_SPEC_NOT_FOUND_IN_SCOPE"), ds
						.getString("SPEC_SCP_NAME"), SpecHelper
						.getBySpecId(value.getBigDecimal()).getField(
							"SPEC_NAME").getString()));
				}
			}
		}
	
	}
	
	/**
	 * New rows get "*" for category and gender when those factors are hidden, which satisfies
	 * validateData and the unique key.
	 */
	private class DataSetEditListener
		extends EditAdapter
	{
		public void inserted(DataSet ds) {
			if (!prodCatVisible) {
				ds.setString("PROD_CAT_ID", "*");
			}
			if (!factorNames.contains("GENDER")) {
				ds.setString("GENDER", "*");
			}
		}
	}
	
	/**
	 * After a best ratio changes, sums BEST_RTO over all rows sharing the edited row's group,
	 * scope, category and gender, and reports a sum above one.
	 */
	private class DataSetBestRtoColumnChangeListener
	 extends ColumnChangeAdapter
	{
		public void changed(DataSet ds, Column column, Variant value) {
			if (applyingDefault) {
				return;
			}
			
			//proceed only when the value is not null
			if (!value.isNull()) {
				String pgpNum;
				String prodCatId;
				String gender;
				String specScpId;
				BigDecimal bestRtoSum;
				int i;
				
				// Reset so that only this pass decides whether saving is blocked.
				sumExceeded = false;
				bestRtoSum = BigDecimal.ZERO;
				pgpNum = ds.getString("SPCT_PGP_NUM");
				specScpId = ds.getString("SPEC_SCP_ID");
				prodCatId = ds.getString("PROD_CAT_ID");
				gender = ds.getString("GENDER");
				// Saved so the edited row can be made current again after the scan.
				int savedRow = ds.getRow();
				for (i = 0; i < ds.rowCount(); i++) {
					// goToRow moves the cursor of the dataset being edited, so the row that fired
					// the change is made current again after the loop.
					ds.goToRow(i);
					if (ds.getString("SPCT_PGP_NUM").equals(pgpNum)
						&& ds.getString("SPEC_SCP_ID").equals(specScpId)
						&& ds.getString("PROD_CAT_ID").equals(prodCatId)
						&& ds.getString("GENDER").equals(gender)) {
						// A null ratio counts as zero.
						bestRtoSum = bestRtoSum.add(ds.isNull("BEST_RTO")
							? BigDecimal.ZERO : ds.getBigDecimal("BEST_RTO"));
					} else {
						continue;
					}
					// Only a running sum above one counts, because sumExceeded is false whenever
					// this is reached. With matching ratios 0.5, 0.3 and 0.4 the sum goes 0.5,
					// 0.8, 1.2, so the third row shows the message and stops the scan; sums below
					// one are not flagged.
					if (bestRtoSum.compareTo(BigDecimal.ONE) > 0 || sumExceeded) {
						sumExceeded = true;
						JOptionPane.showMessageDialog(SalesFairParticipantSpecPercentageFrame.this, 
								MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
								DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO")
								+ DataModel.getDefault().getCaption("SUM"),
								BigDecimal.ONE),
							SalesFairParticipantSpecPercentageFrame.this.getTitle(),
							javax.swing.JOptionPane.ERROR_MESSAGE);
						break;
					} else {
						sumExceeded = false;
						continue;
					}
				}
				ds.goToRow(savedRow);
			}
		}
	}
	
	/**
	 * Toolbar action that copies the default ratios into the editable ratios of each selected row.
	 */
	private class DeftAction
 		extends AbstractAction
	{
 		public DeftAction( ) {
  			super( DataModel.getDefault().getCaption( "DEFAULT" ), null );
  			if( !Beans.isDesignTime() ) {
    			this.putValue( SMALL_ICON, new ImageIcon( this.getClass().getClassLoader 
    			  ().getResource( "com/jalratro/workbench/resources/buttons/complete.png" ) ) );
  			}
  			this.putValue( SHORT_DESCRIPTION, DataModel.getDefault().getCaption( "DEFAULT" ) );
 		}
 		
 		public void actionPerformed( ActionEvent e ) {
  			// Does nothing without a selection.
  			if (listTable.getSelectedRowCount() <= 0) {
  				return;
  			}
  			// Works on whichever dataset the table shows, plain or spread out.
  			DataSet ds = listTable.getDataSet();
  			int[] rows = listTable.getSelectedRows();
  			
  			// Reset in finally, so a failing post cannot leave the sum check switched off.
  			applyingDefault = true;
  			try {
  				for( int row : rows) {
  					ds.goToRow( row );
    				BigDecimal bestRto = ds.getBigDecimal("DFLT_BEST_RTO");
    				BigDecimal maxRto = ds.getBigDecimal("DFLT_MAX_RTO");
    				BigDecimal minRto = ds.getBigDecimal("DFLT_MIN_RTO");
    				ds.setBigDecimal( "BEST_RTO", bestRto);
    			    ds.setBigDecimal( "MAX_RTO", maxRto);
    			    ds.setBigDecimal( "MIN_RTO", minRto);
  				}
  				// One post after all copies; it may raise the dataset's validation errors.
  				ds.post();
  				listTable.clearSelection();
  			} finally {
  	  			applyingDefault = false;
  	  		}
  			// The selection is cleared after posting, so the same rows are selected again in
  			// ascending order.
  			Arrays.sort(rows);
  			for (int row : rows) {
  				listTable.addRowSelectionInterval(row, row);
  			}
  			// Refreshes toolbar and header state after the edit.
  			showStatus();
 		}
	}
	
	private class TfrNumFieldMouseListener
		extends MouseAdapter
	{
		/**
		 * A double click on a non-empty fair number opens that fair in SalesFairFrame.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2
				&& tfrNumField.getText().trim().length() != 0) {
				(new SalesFairFrame())
					.showByKey(SalesFairParticipantSpecPercentageFrame.this, tfrNumField.getText().trim());
			}
		}
	}
	
	/**
	 * Switches the table between the plain dataset and the spread-out pivot.
	 */
	private class SpreadedCheckActionListener
		implements ActionListener
	{
		public void actionPerformed(ActionEvent e) {
			try
			{
				// Pending edits are posted first, so no unposted change is left in the view being
				// switched away from.
				listTable.getDataSet().post();
			}
			catch (DataSetException exception)
			{
				// On a failed post the checkbox goes back to its previous state and the error goes
				// to the dataset exception listeners, or is rethrown when there are none.
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null)
				{
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(dataSet, listTable, exception));
				}
				else
				{
					throw exception;
				}
				return;
			}
			
			if (spreadCheckBox.isSelected()) {
				// The pivot is attached to dataSet and registered in tdDataSet before the table
				// shows it.
				expandedDataSet.setDataSet(dataSet);
				tdDataSet = expandedDataSet;
				listTable.setDataSet(expandedDataSet);
			} else {
				tdDataSet = null;
				listTable.setDataSet(dataSet);
			}
			// Moves the new dataset to its own current row so the table and the dataset agree.
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
			SalesFairParticipantSpecPercentageFrame.this.showStatus();
		}
	}
}
