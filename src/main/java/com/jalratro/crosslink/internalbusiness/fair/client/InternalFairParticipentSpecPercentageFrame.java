/*
 * Maintains one participant's spec percentages within an internal trade fair. Each row holds a
 * best, maximum and minimum ratio, plus the default values of those three ratios, keyed by
 * participant group, product category, gender, spec scope and spec. `bindParent` or `showByNumber`
 * first sets the fair number and the checked, closed and order-type-control flags, then shows the
 * frame. `prepareData` fetches lookup record sets into a ten-slot array, which `prepared` reads
 * back by the same indexes to fill the pick-list data sets, configure the pivot view and apply the
 * factor parameter. The single-row `participantDataSet` carries the chosen participant and order
 * type, and `listEntity` and `flushEntity` send both to the server with the fair number. Column
 * listeners share `unitRecord`, `prodCatRecord`, `sumExceeded` and `updatingSpread` to pass picked
 * records along and to guard the best-ratio sum.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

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
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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
import javax.swing.Action;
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
 * 内部展会客商规格比例维护界面，以客商为基准。
 */

public class InternalFairParticipentSpecPercentageFrame extends
		SingleDataSetFrame {
	/**
	 * Copies the default ratios into the editable ratios of the selected rows; `showStatus`
	 * enables it only while the list has rows.
	 */
	private DeftAction defaultAction = new DeftAction();

	/**
	 * Double-clicking this read-only field opens the fair it shows.
	 */
	private javax.swing.JTextField tfrNameField;

	private javax.swing.JLabel tfrNameLabel;

	private javax.swing.JTextField tfrNumField;

	private javax.swing.JLabel tfrNumLabel;

	private javax.swing.JLabel ptpTypeLabel;

	/**
	 * Bound to PTP_TYPE_DESC, whose pick list writes the code into PTP_TYPE; `prepared` fixes the
	 * type to "SH" and disables this combo.
	 */
	private com.borland.dbswing.JdbComboBox ptpTypeCombo;

	private javax.swing.JLabel ptpNumLabel;

	private javax.swing.JPanel ptpNumPanel;

	/**
	 * Bound to the header row's PTP_NUM column, so typing here runs the PTP_NUM change listener
	 * that resolves the unit.
	 */
	private com.borland.dbswing.JdbTextField ptpNumField;

	private com.borland.dbswing.JdbButton ptpNumFindButton;

	private javax.swing.JLabel ptpNameLabel;

	private com.borland.dbswing.JdbTextField ptpNameField;

	private javax.swing.JLabel ordTypeLabel;

	/**
	 * Shown only when the fair's PTS_CTRL flag is true; otherwise ORD_TYPE is fixed to "*".
	 */
	private com.borland.dbswing.JdbComboBox ordTypeCombo;

	private javax.swing.JButton defaultButton;
	
	private javax.swing.JCheckBox spreadCheck;

	/**
	 * Holds only the participant groups whose PGP_TYPE is "SP"; it is the pick-list source for
	 * SPCT_PGP_NAME.
	 */
	private StorageDataSet pgpDataSet;

	private StorageDataSet prodCatDataSet;

	private StorageDataSet genderDataSet;

	private StorageDataSet specScopeDataSet;

	private StorageDataSet specDataSet;

	/**
	 * Single header row with the participant and order type; any update to it outside loading
	 * empties the list.
	 */
	private StorageDataSet participantDataSet;

	private StorageDataSet ptpTypeDataSet;

	private StorageDataSet ordTypeDataSet;
	
	/**
	 * Pivot view over `dataSet`, shown in place of the plain list while the spread check box is
	 * selected.
	 */
	private TdDataSet expandedDataSet;

	/**
	 * Category picked in the selection frame, handed from the custom editor to the PROD_CAT_ID
	 * change listener and cleared once it is used.
	 */
	private Record prodCatRecord = null;

	// 是否审核
	private boolean checked = false;

	// 是否关闭
	private boolean closed = false;

	// 审核或关闭后可修改的数据
	private String updatableData;
	
	/**
	 * Fair number set by `bindParent` or `showByNumber`; `prepareData`, `listEntity` and
	 * `flushEntity` all send it, so it must be set before any of them runs.
	 */
	private String tfrNum;

	/**
	 * True when the factor list has a bare "PROD_CAT_ID" entry.
	 */
	private boolean prodCatIdFilter = false;

	/**
	 * True when the factor list has a "PROD_CAT_ID@n" entry; category ids picked in the dialog are
	 * then cut to n characters.
	 */
	private boolean prodCatIdPrefixed = false;

	private boolean prodCatIdVisible = false;
	
	/**
	 * Set by the BEST_RTO listener when a group's best ratios add up to more than one;
	 * `beforeSave` refuses to save while it is true.
	 */
	private boolean sumExceeded = false;
	
	/**
	 * The n of "PROD_CAT_ID@n", used as the prefix length.
	 */
	private int prodCatIdLength = 0;

	/**
	 * Raw TRADE_FAIR_SPEC_PERCENTAGE_FACTORS value, read in `prepareData` and split on ";" into
	 * `factors` by `initFactorColumns`.
	 */
	private String factorsText;

	private ArrayList<String> factors = new ArrayList<String>();

	/**
	 * List of open frames that `bindParent` adds this frame to; the frame removes itself when it
	 * is closed.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	/**
	 * Owner id from the consumer environment, read once at construction and passed to the unit
	 * lookup and the unit selection dialog.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private boolean ptsCtrl = false;

	/**
	 * Unit chosen in the selection dialog, reused by the PTP_NUM change listener when its UNIT_NUM
	 * matches the new value, then cleared.
	 */
	private Record unitRecord;
	
	/**
	 * True while `DeftAction` writes ratios, so the BEST_RTO listener skips its per-change sum
	 * check.
	 */
	private boolean updatingSpread;

	/**
	 * Resource bundle named Res in this class's package; it supplies MSG_SPEC_NOT_FOUND_IN_SCOPE.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle(InternalFairParticipentSpecPercentageFrame.class
					.getPackage().getName()
					+ ".Res");

	/** Creates a new instance of InternalFairParticipentSpecPercentageFrame */
	public InternalFairParticipentSpecPercentageFrame() {
		super();
		setBounds(0, 0, 500, 375);
		// A failure while building components is only printed, so the frame is still created.
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Read before `checkPrivileges`, which splits this value on ";" to find the data types
		// that stay editable after checking.
		updatableData = SysParameterHelper.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");
		// Changing the participant or order type empties the current list, so rows belonging to
		// another participant are never shown under the new header; the inherited loading flag
		// bypasses this while data is loaded.
		participantDataSet.addEditListener(new EditAdapter() {
			// 当参考列更新时清空表格
			public void updating(DataSet dataSet, ReadWriteRow row,
					ReadRow newRow) throws Exception {
				if (loading) {
					return;
				}
				
				if (listTable.getRowCount() > 0) {
					listTable.getDataSet().deleteAllRows();
				}
			}
		});
		// Removes this frame from the list that `bindParent` registered it in.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);
				if (parentFrames != null) {
					parentFrames.remove(InternalFairParticipentSpecPercentageFrame.this);
				}
			}
		});
		pack();
		UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	private void initComponents() throws Exception {
		pgpDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		specScopeDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		participantDataSet = new StorageDataSet();
		ptpTypeDataSet = new StorageDataSet();
		ordTypeDataSet = new StorageDataSet();
		expandedDataSet = new TdDataSet();

		// Init columns of participantDataSet
		Column column1 = new Column();
		column1.setModel("TFR_PTP_SPCT.TFR_NUM");

		Column column2 = new Column();
		column2.setModel("TFR.TFR_NAME");

		Column column3 = new Column();
		column3.setModel("TFR_PTP_SPCT.PTP_TYPE");
		column3.setVisible(0);

		Column column4 = new Column();
		// Choosing a description copies that row's CODE into the hidden PTP_TYPE column; the pick
		// list draws from `ptpTypeDataSet`.
		column4.setPickList(new PickListDescriptor(ptpTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PTP_TYPE" }, "DESCRIPTION", true));
		column4.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");
		column4.setHeaderForeground(SystemColor.activeCaption);

		Column column5 = new Column();
		column5.setModel("TFR_PTP_SPCT.PTP_ID");

		Column column6 = new Column();
		column6.setModel("PARTICIPANT.PTP_CODE");
		column6.setVisible(0);

		Column column7 = new Column();
		column7.setModel("PARTICIPANT.PTP_NUM");
		// The change listener resolves the typed number to a unit, and the custom editor opens a
		// unit selection dialog.
		column7.addColumnChangeListener(new OptionDataSetPtpNumColumnChangeListner());
		column7
				.addColumnCustomEditListener(new OptionDataSetPtpNumColumnCustomEditListener());
		column7.setCustomEditable(true);
		column7.setHeaderForeground(SystemColor.activeCaption);

		Column column8 = new Column();
		column8.setModel("PARTICIPANT.PTP_NAME");
		column8.setEditable(false);

		Column column9 = new Column();
		column9.setModel("TFR_PTP_SPCT.ORD_TYPE");
		column9.setVisible(0);

		Column column10 = new Column();
		column10.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		column10.setPickList(new PickListDescriptor(ordTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ORD_TYPE" }, "DESCRIPTION", true));
		column10.setHeaderForeground(SystemColor.activeCaption);

		// Columns 1 through 10 build the single header row that the title panel's fields are bound
		// to.
		participantDataSet.setColumns(new Column[] { column1, column2, column3,
				column4, column5, column6, column7, column8, column9, column10 });
		participantDataSet.open();

		// Customize the edit and view for dataSet
		Column column11 = new Column();
		// The list's key code columns stay hidden; the user sees the name columns, which pick
		// lists fill from the lookup data sets.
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

		Column column15 = new Column();
		column15.setPickList(new PickListDescriptor(pgpDataSet,
				new String[] { "PGP_NUM" }, new String[] { "PGP_NAME" },
				new String[] { "SPCT_PGP_NUM" }, "PGP_NAME", true));
		column15.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");
		column15.setHeaderForeground(SystemColor.activeCaption);

		Column column16 = new Column();
		// Custom editable through the category selection frame; shown only when the factor
		// parameter names PROD_CAT_ID, as set in `initFactorColumns`.
		column16.setModel("TFR_SPCT.PROD_CAT_ID");
		column16.setCustomEditable(true);
		column16
				.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		column16.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		column16.setHeaderForeground(SystemColor.activeCaption);
		column16.setVisible(0);

		Column column17 = new Column();
		column17.setModel("PROD_CAT.PROD_CAT_NAME");
		column17.setPickList(new PickListDescriptor(prodCatDataSet,
				new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" },
				new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		column17.setEditable(false);
		column17.setVisible(0);

		Column column18 = new Column();
		column18.setModel("TFR_SPCT.GENDER");
		column18.setVisible(0);

		Column column19 = new Column();
		column19.setPickList(new PickListDescriptor(genderDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GENDER" }, "DESCRIPTION", true));
		column19.setModel("SYS_CODE_DESC.GENDER_DESC");
		column19.setHeaderForeground(SystemColor.activeCaption);
		column19.setVisible(0);

		Column column20 = new Column();
		column20.setModel("TFR_SPCT.SPEC_SCP_ID");
		column20.setVisible(0);
		column20.addColumnChangeListener(new DataSetSpecScpIdColumnChangeListener());

		Column column21 = new Column();
		column21.setPickList(new PickListDescriptor(specScopeDataSet,
				new String[] { "SPEC_SCP_ID" },
				new String[] { "SPEC_SCP_NAME" },
				new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
		column21.setModel("SPEC_SCP.SPEC_SCP_NAME");
		column21.setHeaderForeground(SystemColor.activeCaption);

		Column column22 = new Column();
		column22.setModel("PROD_CLS.SPEC_GRP_ID");
		// Takes SPEC_GRP_ID from the same scope row as SPEC_SCP_NAME; the table later uses this
		// column to group spec headers.
		column22.setPickList(new PickListDescriptor(specScopeDataSet,
				new String[] { "SPEC_SCP_ID" }, new String[] { "SPEC_GRP_ID" },
				new String[] { "SPEC_SCP_ID" }, "SPEC_GRP_ID", true));
		column22.setVisible(0);

		Column column23 = new Column();
		column23.setModel("TFR_SPCT.SPEC_ID");
		column23.addColumnChangeListener(new DataSetSpecIdColumnChangeListener());
		column23.setVisible(0);

		Column column24 = new Column();
		// The three pick lists on `specDataSet` fill SPEC_CODE, SPEC_NUM and SPEC_NAME from the
		// chosen SPEC_ID.
		column24.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column24.setModel("SPEC.SPEC_CODE");
		column24.setVisible(0);

		Column column25 = new Column();
		column25.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column25.setModel("SPEC.SPEC_NUM");
		column25.setVisible(0);

		Column column26 = new Column();
		column26.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column26.setModel("SPEC.SPEC_NAME");
		column26.setHeaderForeground(SystemColor.activeCaption);

		Column column27 = new Column();
		// Reuses the BEST_RTO model under the name DFLT_BEST_RTO, so the read-only default can sit
		// beside the editable ratio; its caption is the DEFAULT_VALUE pattern filled with the
		// ratio's caption.
		column27.setModel("TFR_SPCT.BEST_RTO");
		column27.setColumnName("DFLT_BEST_RTO");
		column27.setEditable(false);
		column27.setWidth(14);
		column27.setCaption(MessageFormat.format(DataModel.getDefault()
				.getCaption("DEFAULT_VALUE"), DataModel.getDefault().getCaption("TFR_PTP_SPCT.BEST_RTO")));

		Column column28 = new Column();
		column28.setModel("TFR_SPCT.MAX_RTO");
		column28.setColumnName("DFLT_MAX_RTO");
		column28.setEditable(false);
		column28.setWidth(14);
		column28.setCaption(MessageFormat.format(DataModel.getDefault()
				.getCaption("DEFAULT_VALUE"), DataModel.getDefault().getCaption("TFR_PTP_SPCT.MAX_RTO")));

		Column column29 = new Column();
		column29.setModel("TFR_SPCT.MIN_RTO");
		column29.setColumnName("DFLT_MIN_RTO");
		column29.setEditable(false);
		column29.setWidth(14);
		column29.setCaption(MessageFormat.format(DataModel.getDefault()
				.getCaption("DEFAULT_VALUE"), DataModel.getDefault().getCaption("TFR_PTP_SPCT.MIN_RTO")));

		Column column30 = new Column();
		column30.setModel("TFR_SPCT.BEST_RTO");
		// Rechecks the group sum of best ratios after each change.
		column30.addColumnChangeListener(new DataSetBestRtoColumnChangeListener());
		
		Column column31 = new Column();
		column31.setModel("TFR_SPCT.MAX_RTO");

		Column column32 = new Column();
		column32.setModel("TFR_SPCT.MIN_RTO");

		dataSet.setColumns(new Column[] { column11, column12, column13,
				column14, column15, column16, column17, column18, column19,
				column20, column21, column22, column23, column24, column25,
				column26, column27, column28, column29, column30, column31, column32 });
		
		// New rows get "*" for factors that are not in use.
		dataSet.addEditListener(new DataSetEditListener());

		// Customize the toolbar
		setTitle(DataModel.getDefault().getCaption("TFR_PTP_SPCT"));
		newButton.setVisible(false);
		mainToolBar.addSeparator();
		// The button carries only the action's icon, because its text is blanked.
		defaultButton = new JButton();
		defaultButton.setAction(defaultAction);
		defaultButton.setText("");
		mainToolBar.add(defaultButton);
		mainToolBar.addSeparator();
		spreadCheck = new JCheckBox();
		spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheck.addActionListener(new SpreadedCheckActionListener());
		spreadCheck.setSelected(false);
		mainToolBar.add(spreadCheck);

		// Sizes the list to 38 row heights wide and 15 row heights tall.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 38, listTable.getRowHeight() * 15));

		// Customize titlePanel
		titlePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		// 重设标题布局
		GridBagLayout titlePanelLayout = new GridBagLayout();
		// There are 19 grid columns: 5-pixel spacers at 0, 3, 6 … 18, labels at 1, 4, 7, 10, 13
		// and 16, and fields at 2, 5, 8, 11, 14 and 17, matching the six label and field pairs
		// added below.
		titlePanelLayout.rowHeights = new int[] { 0, 5 };
		titlePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(titlePanelLayout);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		tfrNumField = new JTextField();
		tfrNumField.setColumns(8);
		tfrNumField.setEditable(false);
		tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
		titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		tfrNameField = new JTextField();
		tfrNameField.setEditable(false);
		tfrNameField.setColumns(15);
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpTypeLabel = new JLabel();
		ptpTypeLabel.setText(DataModel.getDefault().getLabel("TFR_PTP.PTP_TYPE"));
		titlePanel.add(ptpTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		ptpTypeCombo = new JdbComboBox();
		ptpTypeCombo.setColumnName("PTP_TYPE_DESC");
		ptpTypeCombo.setDataSet(participantDataSet);
		titlePanel.add(ptpTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpNumLabel = new JLabel();
		ptpNumLabel.setText(DataModel.getDefault().getLabel("PARTICIPANT.PTP_NUM"));
		titlePanel.add(ptpNumLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		// Holds the number field and its find button side by side; both are bound to PTP_NUM.
		ptpNumPanel = new JPanel();
		ptpNumPanel.setLayout(new BorderLayout());
		titlePanel.add(ptpNumPanel, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		ptpNumField = new JdbTextField();
		ptpNumField.setColumns(10);
		ptpNumField.setColumnName("PTP_NUM");
		ptpNumField.setDataSet(participantDataSet);
		ptpNumPanel.add(ptpNumField, BorderLayout.CENTER);

		ptpNumFindButton = new JdbButton();
		ptpNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		ptpNumFindButton.setColumnName("PTP_NUM");
		ptpNumFindButton.setDataSet(participantDataSet);
		ptpNumFindButton.setIcon(new ImageIcon(
			getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		ptpNumPanel.add(ptpNumFindButton, BorderLayout.EAST);

		ptpNameLabel = new JLabel();
		ptpNameLabel.setText(DataModel.getDefault().getLabel("PARTICIPANT.PTP_NAME"));
		titlePanel.add(ptpNameLabel, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		ptpNameField = new JdbTextField();
		ptpNameField.setColumnName("PTP_NAME");
		ptpNameField.setDataSet(participantDataSet);
		ptpNameField.setEditable(false);
		ptpNameField.setColumns(15);
		titlePanel.add(ptpNameField, new GridBagConstraints(14, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ordTypeLabel = new JLabel();
		ordTypeLabel.setText(DataModel.getDefault().getLabel("TFR_PTP_SPCT.ORD_TYPE"));
		titlePanel.add(ordTypeLabel, new GridBagConstraints(16, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		ordTypeCombo = new JdbComboBox();
		ordTypeCombo.setColumnName("ORD_TYPE_DESC");
		ordTypeCombo.setDataSet(participantDataSet);
		titlePanel.add(ordTypeCombo, new GridBagConstraints(17, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Parses the factor parameter and sets the visibility and captions of the category and gender
	 * columns. For example, with "PROD_CAT_ID@4{Type};GENDER", `prodCatIdLength` becomes 4, the
	 * captions become "TypeID" and "Type", and the gender description is shown. A caption wrapped
	 * in "$…$" is looked up as a data model caption key instead.
	 */
	private void initFactorColumns() {
		if (factorsText != null && factorsText.length() > 0) {
			String[] arr = factorsText.split(";");
			for (String str : arr) {
				factors.add(str);
			}
		}

		String prodCatIdCaption = null;
		for (String str : factors) {
			if (str.startsWith("PROD_CAT_ID@")) {
				// The length text ends at "{" only when both braces are present; "PROD_CAT_ID@6"
				// gives 6 from the text up to the end of the string.
				int end = (str.contains("{") && str.contains("}")) ? str.indexOf("{")
						: str.length();
				prodCatIdLength = Integer.parseInt(str.substring(str
						.indexOf("@") + 1, end));
				prodCatIdCaption = str;
				// The caption is taken from between the braces only when the entry ends with "}";
				// otherwise the whole entry is used as the caption.
				if (prodCatIdCaption.contains("{")
						&& prodCatIdCaption.endsWith("}")) {
					prodCatIdCaption = prodCatIdCaption
							.substring(
									prodCatIdCaption.indexOf("{") + 1,
									prodCatIdCaption.length() - 1);
				}
				if (prodCatIdCaption.startsWith("$")
						&& prodCatIdCaption.endsWith("$")) {
					prodCatIdCaption = DataModel.getDefault().getCaption(
							prodCatIdCaption.substring(1, prodCatIdCaption
									.length() - 1));
				}
				prodCatIdPrefixed = true;
			} else if (str.equals("PROD_CAT_ID")) {
				prodCatIdFilter = true;
			}
		}
		prodCatIdVisible = prodCatIdFilter | prodCatIdPrefixed;
		if (prodCatIdPrefixed) {
			dataSet.getColumn("PROD_CAT_ID").setCaption(
					prodCatIdCaption + "ID");
			dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatIdCaption);
		}
		dataSet.getColumn("PROD_CAT_ID").setVisible(
				prodCatIdVisible ? 1 : 0);
		dataSet.getColumn("PROD_CAT_NAME").setVisible(
				prodCatIdVisible ? 1 : 0);
		dataSet.getColumn("GENDER_DESC").setVisible(
				factors.contains("GENDER") ? 1 : 0);

		// Detaching and reattaching the data set makes the table pick up the new column visibility
		// and captions.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	/**
	 * While there are unsaved changes, the participant number, its find button and the order type
	 * are locked, because changing the header would empty the list through the edit listener.
	 */
	protected void showStatus() {
		super.showStatus();
		boolean editing = isModified();
		ptpNumField.setEditable(!editing);
		ptpNumFindButton.setEnabled(!editing);
		ordTypeCombo.setEnabled(!editing);
		defaultAction.setEnabled(!dataSet.isEmpty());
	}
	
	/**
	 * Rejects a row missing any of the four required keys, in this order, and points at the column
	 * the user edits. Hidden category and gender values were already set to "*" on insert, so they
	 * pass.
	 */
	protected void validateData(ReadWriteRow loadingData,
			ReadRow originalData)
			throws Exception {
		if (loadingData.isNull("SPCT_PGP_NUM")) {
			throw new ColumnRequiredException(loadingData
					.getColumn("SPCT_PGP_NAME"), listTable);
		}
		if (loadingData.isNull("PROD_CAT_ID")) {
			throw new ColumnRequiredException(loadingData
					.getColumn("PROD_CAT_ID"), listTable);
		}
		if (loadingData.isNull("GENDER")) {
			throw new ColumnRequiredException(loadingData
					.getColumn("GENDER_DESC"), listTable);
		}
		if (loadingData.isNull("SPEC_ID")) {
			throw new ColumnRequiredException(loadingData
					.getColumn("SPEC_NAME"), listTable);
		}
	}

	/**
	 * Insertion is possible only while the fair is not closed. If TFR_SPCT is listed in the
	 * updatable data, a checked fair still allows it; if it is not listed, the fair must also be
	 * unchecked. For example, checked and not closed with "TFR_SPCT" in the list gives true, and
	 * the same case without it in the list gives false. Modify and delete follow insert.
	 */
	protected void checkPrivileges() throws Exception {
		boolean privAdd = false;
		// 读取审核之后可以修改的数据类型（CHECKED_TRADE_FAIR_UPDATABLE_DATA）
		String privDataType = updatableData;
		String[] temString = privDataType.split(";");
		ArrayList<String> privDataTypeArr = new ArrayList<String>();
		for (String s : temString) {
			privDataTypeArr.add(s);
		}
		if (privDataTypeArr != null && privDataTypeArr.contains("TFR_SPCT")) {
			if (checked) {
				privAdd = checked
						&& !closed && privDataTypeArr.contains("TFR_SPCT");
			} else {
				privAdd = !checked && !closed;
			}
		} else {
			privAdd = !checked && !closed;
		}
		VariantHolder outMessage = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "INTERNAL_FAIR_VIEW", Global.UNKNOWN_ID,
				outMessage);
		canInsert = privAdd && SysUserPaHelper.validate(null, "INTERNAL_FAIR_MODIFY",
				Global.UNKNOWN_ID, outMessage);
		canModify = canInsert;
		canDelete = canInsert;
	}

	/**
	 * Forces the filter on a hidden category or gender to "*", the same value that
	 * `DataSetEditListener` stores in new rows.
	 */
	protected void buildFilter() throws Exception {
		dataSetFilterPanel.buildFilterTree(filterTree);
		ArrayList<ConditionNode> nodes = filterTree.getNodes();
		for (int i = 0; i < nodes.size(); i++) {
			ConditionNode node = nodes.get(i);
			if (node instanceof ConditionLeafNode) {
				ConditionLeafNode leafNode = (ConditionLeafNode) node;
				if (leafNode.name.equals("PROD_CAT_ID") && !prodCatIdVisible) {
					leafNode.setString("*");
				}
				if (leafNode.name.equals("GENDER")
						&& !factors.contains("GENDER")) {
					leafNode.setString("*");
				}
			}
		}
	}

	protected Object prepareData() throws Exception {
		// The same five columns identify a row and must be unique together.
		keyColumns = new String[] { "SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
				"SPEC_SCP_ID", "SPEC_ID" };
		uniqueColumns = new String[] { "SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
				"SPEC_SCP_ID", "SPEC_ID" };

		factorsText = SysParameterHelper
				.getValue("TRADE_FAIR_SPEC_PERCENTAGE_FACTORS");

		// Slot order matters: `prepared` casts each slot by this index.
		Object[] dataSets = new Object[10];

		dataSets[0] = SysCodeHelper.getRecordSet("GENDER");
		dataSets[1] = ProductCategoryHelper.getRecordSet();
		dataSets[2] = SpecScopeHelper.getRecordSet();
		dataSets[3] = SpecHelper.getRecordSet();

		// 获取参展商品组件
		VariantHolder pgRecord = new VariantHolder();
		pgRecord.value = new TransientRecordSet();
		VariantHolder outMessage = new VariantHolder();
		// Loads the fair's participant groups for `tfrNum`; if the call fails, the server's
		// message is thrown as a RemoteException.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFair.class).listParticipantGroup(
				tfrNum, null, pgRecord,
				outMessage)) {
			throw new RemoteException((String) outMessage.value);
		}
		dataSets[4] = (RecordSet) pgRecord.value;

		dataSets[5] = SysCodeHelper.getRecordSet("PTP_TYPE");
		dataSets[6] = SysCodeHelper.getRecordSet("ORD_TYPE");
		dataSets[7] = SpecHelper.getSpecValues();
		dataSets[8] = SpecHelper.getSpecCaptions();
		dataSets[9] = SpecHelper.getDefaultSpecNumber();

		return dataSets;
	}

	protected void prepared(Object preparedData) throws Exception {

		// Unpacks the array built by `prepareData` by the same slot indexes.
		Object[] dataSets = (Object[]) preparedData;

		DataSetHelper.loadFromRecordSet(genderDataSet, (RecordSet) dataSets[0]);

		DataSetHelper
				.loadFromRecordSet(prodCatDataSet, (RecordSet) dataSets[1]);

		DataSetHelper.loadFromRecordSet(specScopeDataSet,
				(RecordSet) dataSets[2]);

		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) dataSets[3]);

		// 设置参展商品组件
		RecordSet pgRecordSet = (RecordSet) dataSets[4];
		DataSetHelper.loadMetaFromRecordFormat(pgpDataSet, pgRecordSet
				.getFormat());
		pgpDataSet.open();
		// Keeps only groups of type "SP", so other group types can't be picked.
		for (int i = 0; i < pgRecordSet.recordCount(); i++) {
			if (pgRecordSet.getRecord(i).getField("PGP_TYPE").getString()
					.equals("SP")) {
				pgpDataSet.insertRow(false);
				DataSetHelper
						.loadRowFromRecord(pgpDataSet, pgRecordSet.getRecord(i));
				pgpDataSet.post();
			}
		}

		DataSetHelper.loadFromRecordSet(ptpTypeDataSet, (RecordSet) dataSets[5]);

		DataSetHelper.loadFromRecordSet(ordTypeDataSet, (RecordSet) dataSets[6]);

		ordTypeLabel.setVisible(ptsCtrl);
		ordTypeCombo.setVisible(ptsCtrl);
		// Without order-type control, ORD_TYPE is fixed to "*", which satisfies `beforeRefresh`;
		// with control it starts null and must be chosen. PTP_TYPE is fixed to "SH".
		participantDataSet.setString("ORD_TYPE", ptsCtrl ? null : "*");
		participantDataSet.setString("PTP_TYPE", "SH");
		ptpTypeCombo.setEnabled(false);

		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

		listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());

		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		// The pivot's keys are the five row keys with their display columns, expanded by SPEC_NUM.
		// The six ratio columns are its values, and slots 7 to 9 give the expanded key values,
		// captions and default value.
		expandedDataSet.setKeyColumns(new String[] {
			"SPCT_PGP_NUM:=SPCT_PGP_NAME",
			"PROD_CAT_ID:*=PROD_CAT_NAME",
			"GENDER:#=GENDER_DESC",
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

		expandedDataSet.setExpandedKeyValues((ArrayList<Variant>) dataSets[7]);
		expandedDataSet.setExpandedKeyCaptions((HashMap) dataSets[8]);
		expandedDataSet.setExpandedKeyName("SPEC_NUM");
		expandedDataSet.setDefaultExpandedKeyValue((Variant) dataSets[9]);
		// Runs last, because it needs `factorsText` from `prepareData` and the list columns from
		// `initComponents`.
		initFactorColumns();
	}

	/**
	 * Fetches the rows for the fair, the header's PTP_ID and ORD_TYPE, and the given parameter; if
	 * the call fails, the server message is thrown.
	 */
	protected Object listEntity(Object parameter) throws Exception {
		VariantHolder outRecordSet = new VariantHolder();
		outRecordSet.value = new TransientRecordSet();
		VariantHolder outMessage = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFair.class)
				.listParticipantSpecPercentage(tfrNum, participantDataSet
						.getBigDecimal("PTP_ID"), participantDataSet
						.getString("ORD_TYPE"), parameter, outRecordSet,
						outMessage)) {
			throw new RemoteException((String) outMessage.value);
		}
		return outRecordSet.value;
	}

	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Stops a save while a group's best-ratio sum is above one, and reports it through the message
	 * that the best-ratio sum must equal 1.
	 */
	protected boolean beforeSave() {
		try {
			if (sumExceeded) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"), 
						new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO"))).
							append(DataModel.getDefault().getCaption("SUM")).toString(), 
						BigDecimal.ONE));
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(ExceptionFormat.format(e));
		}
	}
	
	/**
	 * Requires a participant type, a participant id and an order type before listing. Without
	 * order-type control, ORD_TYPE is already "*", so only the participant has to be chosen.
	 */
	protected boolean beforeRefresh() {
		if (participantDataSet.isNull("PTP_TYPE")
				|| participantDataSet.isNull("PTP_ID")
				|| participantDataSet.isNull("ORD_TYPE")) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("TFR_PTP")), getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Sends the pending changes with the same fair, participant and order type that were used to
	 * list them, and returns the server's record set.
	 */
	protected Object flushEntity(Object enitity) throws Exception {
		VariantHolder outRecordSet = new VariantHolder();
		VariantHolder outMessage = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFair.class)
				.flushParticipantSpecPercentage(tfrNum, participantDataSet
						.getBigDecimal("PTP_ID"), participantDataSet
						.getString("ORD_TYPE"), enitity, outRecordSet,
						outMessage)) {
			throw new RemoteException((String) outMessage.value);
		}
		return outRecordSet.value;
	}

	/**
	 * Reads the fair number, name and flags from the current row of the parent's fair data set
	 * before the frame is shown. It then registers the frame in `f` so that closing removes it.
	 */
	public void bindParent(ArrayList<JInternalFrame> f,
			StorageDataSet tfrDataSet) {
		tfrNum = tfrDataSet.getString("TFR_NUM");
		tfrNumField.setText(tfrNum);
		tfrNameField.setText(tfrDataSet.getString("TFR_NAME"));

		ptsCtrl = BoolStr.getBoolean(tfrDataSet.getString("PTS_CTRL"));

		checked = BoolStr.getBoolean(tfrDataSet.getString("CHECKED"));
		closed = BoolStr.getBoolean(tfrDataSet.getString("CLOSED"));

		f.add(this);
		parentFrames = f;
		Workbench.workArea.add(this);
		show();
	}

	/**
	 * "@" stands for the fair number in the DEFAULT_SALES_FAIR_NUMBER parameter. Flags and title
	 * fields come from the first returned record. Any failure is shown in a dialog and the frame
	 * is not added to the work area.
	 */
	public void showByNumber(String tfrNum) {
		if (tfrNum.equals("@")) {
			this.tfrNum = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
		} else {
			this.tfrNum = tfrNum;
		}
		VariantHolder tfrSet = new VariantHolder();
		tfrSet.value = new TransientRecordSet();
		VariantHolder outMessage = new VariantHolder();
		SalesFair tfrHandler = new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(SalesFair.class);
		try {
			if (!tfrHandler.get(this.tfrNum, tfrSet, outMessage)) {
				throw new Exception((String) outMessage.value);
			}

			RecordSet tfrRecordSet = (RecordSet) tfrSet.value;

			ptsCtrl = BoolStr.getBoolean(tfrRecordSet.getRecord(0).getField(
					"PTS_CTRL").getString());

			checked = BoolStr.getBoolean(tfrRecordSet.getRecord(0).getField(
					"CHECKED").getString());
			closed = BoolStr.getBoolean(tfrRecordSet.getRecord(0).getField(
					"CLOSED").getString());

			tfrNumField.setText(tfrRecordSet.getRecord(0).getField("TFR_NUM")
					.getString());
			tfrNameField.setText(tfrRecordSet.getRecord(0).getField("TFR_NAME")
					.getString());

			Workbench.workArea.add(this);
			show();
		} catch (Exception ex) {
			javax.swing.JOptionPane.showMessageDialog(null, ex.getMessage() != null ? ex.getMessage() : ex.toString(),
					getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Resolves a typed participant number into PTP_ID, PTP_CODE and PTP_NAME.
	 */
	private class OptionDataSetPtpNumColumnChangeListner extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// An empty number clears the three derived columns.
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("PTP_ID");
				dataSet.setAssignedNull("PTP_CODE");
				dataSet.setAssignedNull("PTP_NAME");
			} else {
				if (dataSet.isNull("PTP_TYPE")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PTP_TYPE"), listTable);
				}
				// A unit just picked in the dialog with the same number is reused; otherwise
				// SysUnitHelper looks the number up for the owner and type, and the looked-up
				// UNIT_NUM replaces the typed text.
				if (unitRecord == null
						|| !unitRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder outMessage = new VariantHolder();
					if (!SysUnitHelper.get(ownerId, newValue.toString(),
							dataSet.getString("PTP_TYPE"), true,
							InternalFairParticipentSpecPercentageFrame.this, unitHolder,
							outMessage)) {
						throw new Exception((String) outMessage.value);
					}
					unitRecord = ((RecordSet) unitHolder.value).getRecord(0);
					newValue.setString(unitRecord.getField("UNIT_NUM")
							.getString());
				}
				dataSet.setBigDecimal("PTP_ID", unitRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("PTP_CODE", unitRecord.getField("UNIT_CODE")
						.getString());
				dataSet.setString("PTP_NAME", unitRecord.getField("UNIT_NAME")
						.getString());
				// Cleared so that the next typed number is looked up again.
				unitRecord = null;
			}
		}
	}

	/**
	 * Opens the unit selection dialog for the owner and the current participant type, keeps the
	 * first chosen unit in `unitRecord` and returns its UNIT_NUM as the new value. Returning null
	 * when nothing is chosen leaves the field unchanged.
	 */
	private class OptionDataSetPtpNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
				Column column) {
			if (dataSet.isNull("PTP_TYPE")) {
				throw new ColumnRequiredException(dataSet.getColumn("PTP_TYPE"),
						listTable);
			}
			RecordSet unitSet = SysOwnerUnitSelectDialog.select(
					InternalFairParticipentSpecPercentageFrame.this, ownerId,
					dataSet.getString("PTP_TYPE"), null, false, true);
			if (unitSet != null && unitSet.recordCount() > 0) {
				unitRecord = unitSet.getRecord(0);
				Variant result = new Variant(16);
				result.setString(unitRecord.getField("UNIT_NUM").getString());
				return result;
			}
			return null;
		}
	}

	/**
	 * Clears the category name for an empty value or the "*" wildcard. Otherwise it stores the
	 * category's id and name, looking it up unless the record picked in the dialog has the same
	 * id. In prefix mode, a picked "010203" cut to "0102" doesn't match, so "0102" is looked up.
	 */
	private class DataSetProdCatIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.getString().toString().length() == 0
					|| newValue.getString().equals("*")) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(newValue.getString())) {
					prodCatRecord = ProductCategoryHelper.get(newValue
							.getString());
				}
				dataSet.setString("PROD_CAT_ID", prodCatRecord.getField(
						"PROD_CAT_ID").getString());
				dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
						"PROD_CAT_NAME").getString());
				prodCatRecord = null;
			}
		}
	}

	private class DataSetProdCatIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the category selection frame and returns the chosen id; with prefix length 4,
		 * "010203" becomes "0102".
		 */
		public com.borland.dx.dataset.Variant customEdit(DataSet dataset,
				Column column) {
			RecordSet prodCatSet = new ProductCategoryFrame().select(
					InternalFairParticipentSpecPercentageFrame.this, true, false);
			if (prodCatSet != null) {
				prodCatRecord = prodCatSet.getRecord(0);
				Variant result = new Variant(16);
				// In prefix mode only the first prodCatIdLength characters of the chosen id are
				// kept. An id shorter than that is kept whole.
				result
						.setString(prodCatIdPrefixed ? prodCatSet.getRecord(0)
								.getField("PROD_CAT_ID").getString().substring(
										0, Math.min(prodCatIdLength, prodCatSet.getRecord(0)
										.getField("PROD_CAT_ID").getString().length())) : prodCatSet
								.getRecord(0).getField("PROD_CAT_ID")
								.getString());
				return result;
			}
			return null;
		}
	}

	/**
	 * Clears the scope name and group for an empty scope. If a spec is already set, it checks that
	 * the spec belongs to the new scope and reports the scope and spec names if it doesn't.
	 */
	private class DataSetSpecScpIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("SPEC_SCP_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
			} else {
				if (!dataSet.isNull("SPEC_ID")) {
					RecordSet subDataSet = SpecScopeHelper
							.getDetailRecordSetByGroupId(newValue.getString());
					if (subDataSet.locate(0, "SPEC_ID", dataSet
							.getBigDecimal("SPEC_ID"), 0) < 0) {
						throw new Exception(MessageFormat.format(
								bundle.getString("MSG_SPEC_NOT_FOUND_IN_SCOPE"),
								SpecScopeHelper.getByScopeId(newValue.getString()).getField(
										"SPEC_SCP_NAME").getString(), SpecHelper
										.getBySpecId(
												dataSet.getBigDecimal("SPEC_ID")).getField(
												"SPEC_NAME").getString()));

					}
				}
			}
		}
	}

	/**
	 * Clears SPEC_NUM when the spec is removed. Otherwise it checks the spec against the row's
	 * current scope; in spread view, the pending edit is cancelled before the error is thrown.
	 */
	private class DataSetSpecIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.isNull()) {
				dataSet.setAssignedNull("SPEC_NUM");
			} else {
				RecordSet subDataSet = SpecScopeHelper
						.getDetailRecordSetByGroupId(dataSet
								.getString("SPEC_SCP_ID"));
				if (subDataSet
						.locate(0, "SPEC_ID", newValue.getBigDecimal(), 0) < 0) {
					if (spreadCheck.isSelected()) {
						dataSet.cancel();
					}
					throw new Exception(MessageFormat.format(bundle
							.getString("MSG_SPEC_NOT_FOUND_IN_SCOPE"),
							dataSet.getString("SPEC_SCP_NAME"), SpecHelper
									.getBySpecId(newValue.getBigDecimal())
									.getField("SPEC_NAME").getString()));
				}
			}
		}
	}

	private class DeftAction extends AbstractAction {
		public DeftAction() {
			super(DataModel.getDefault().getCaption("DEFAULT"), null);
			// The icon is loaded only outside design time.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(
					getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/complete.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DEFAULT"));
		}

		/**
		 * For each selected row, it sets BEST_RTO, MAX_RTO and MIN_RTO to their defaults and posts
		 * once after the loop. `updatingSpread` suppresses the per-change sum check during this.
		 * The flag is reset in finally even if a write fails.
		 */
		public void actionPerformed(ActionEvent e) {
			if (listTable.getSelectedRowCount() <= 0)
				return;
			DataSet ds = listTable.getDataSet();
			int[] selectedRows = listTable.getSelectedRows();
			updatingSpread = true;
			try {
				for (int row : selectedRows) {
					ds.goToRow(row);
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
				updatingSpread = false;
			}
			// `clearSelection` dropped the selection, so the same rows are selected again one by
			// one, in ascending order.
			Arrays.sort(selectedRows);
			for (int row : selectedRows) {
				listTable.addRowSelectionInterval(row, row);
			}
			showStatus();
		}
	}
	
	/**
	 * Fills "*" into category and gender on insert when those factors are hidden, so
	 * `validateData` and the filter built in `buildFilter` both accept the row.
	 */
	private class DataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			if (!prodCatIdVisible) {
				dataSet.setString("PROD_CAT_ID", "*");
			}
			if (!factors.contains("GENDER")) {
				dataSet.setString("GENDER", "*");
			}
		}
	}
	
	private class DataSetBestRtoColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Adds up BEST_RTO over every row with the same group, scope, category and gender as the
		 * edited row. For example, 0.5 and 0.3 with a new 0.4 reach 1.2 at the third row, which
		 * sets `sumExceeded`, shows the error and returns. Only a sum above one is reported; a
		 * null new value skips the check.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (updatingSpread) {
				return;
			}
			if (!newValue.isNull()) {
				sumExceeded = false;
				BigDecimal sum = BigDecimal.ZERO;
				String pgpNum = dataSet.getString("SPCT_PGP_NUM");
				String specSclId = dataSet.getString("SPEC_SCP_ID");
				String prodCatId = dataSet.getString("PROD_CAT_ID");
				String gender = dataSet.getString("GENDER");
				// This loop moves the data set cursor with goToRow and moves it back to the row
				// that was edited before it leaves.
				int current = dataSet.getRow();
				for (int row = 0; row < dataSet.rowCount(); row++) {
					dataSet.goToRow(row);
					if (dataSet.getString("SPCT_PGP_NUM").equals(pgpNum)
							&& dataSet.getString("SPEC_SCP_ID").equals(specSclId)
							&& dataSet.getString("PROD_CAT_ID").equals(prodCatId)
							&& dataSet.getString("GENDER").equals(gender)) {
						// A row in the group whose BEST_RTO is null counts as zero.
						sum = sum.add(dataSet.isNull("BEST_RTO") ? BigDecimal.ZERO
								: dataSet.getBigDecimal("BEST_RTO"));
						if (sum.compareTo(BigDecimal.ONE) > 0 || sumExceeded) {
							sumExceeded = true;
							JOptionPane.
								showMessageDialog(
									InternalFairParticipentSpecPercentageFrame.this,
									MessageFormat.format(
										DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
										new StringBuilder(String.valueOf(DataModel.getDefault()
												.getCaption("TFR_SPCT.BEST_RTO"))).
													append(DataModel.getDefault().getCaption("SUM")).toString(),
										BigDecimal.ONE),
									getTitle(),
									JOptionPane.ERROR_MESSAGE);
							dataSet.goToRow(current);
							return;
						}
						sumExceeded = false;
					}
				}
				dataSet.goToRow(current);
			}
		}
	}
	
	/**
	 * Posts any pending edit before switching views. If posting fails, the check box is set back
	 * and the error goes to the registered exception listeners, or is rethrown when none exist. On
	 * success, the pivot or the plain data set becomes both the inherited `tdDataSet` and the
	 * table's data set.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			DataSet dataSet = listTable.getDataSet();
			try {
				dataSet.post();
			} catch (DataSetException ex) {
				spreadCheck.setSelected(!spreadCheck.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(
							InternalFairParticipentSpecPercentageFrame.this.dataSet,
							listTable,
							ex));
				} else {
					throw ex;
				}
				return;
			}
			if (spreadCheck.isSelected()) {
				expandedDataSet.setDataSet(InternalFairParticipentSpecPercentageFrame.this.dataSet);
				tdDataSet = expandedDataSet;
				listTable.setDataSet(expandedDataSet);
			} else {
				tdDataSet = null;
				listTable.setDataSet(InternalFairParticipentSpecPercentageFrame.this.dataSet);
			}
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
			showStatus();
		}
	}
	
	/**
	 * A double-click on a non-blank fair number opens that fair in an InternalFairFrame, with this
	 * frame passed along.
	 */
	private class TfrNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && tfrNumField.getText().trim().length() != 0) {
				new InternalFairFrame().showByKey(
						InternalFairParticipentSpecPercentageFrame.this,
						tfrNumField.getText().trim());
			}
		}
	}
}
