/*
 * Builds a desktop internal frame that exports vouchers for a chosen set of units through a remote
 * VoucherExport service. When the frame first opens, a background worker checks the
 * VOUCHER_GENERATE permission and loads the unit hierarchies, the exporter list and the
 * VOUCHER_EXPORTERS parameter, then fills the two combos and sets both dates to the day before
 * today. Choosing a hierarchy reloads the selectable unit list from the server, while choosing
 * none pins the selection to the owner unit alone. Units move between the selectable and selected
 * data sets through four buttons or double-clicks. The chosen exporter decides whether a file path
 * must be typed per unit and whether results are saved locally, and list changes and path edits
 * re-run updateButtonStates to gate the run button.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.generalledger.intf.VoucherExport;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Holds the owner identity, the two unit lists and the exporter settings as instance state shared
 * by the listeners and actions below; the only static state is the exporter lookup and the unit
 * record layout, which every instance shares.
 */
public class VoucherExportFrame extends FunctionFrame {

	private JButton runButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private JPanel bottomPanel;

	private JPanel optionPanel;

	/**
	 * Single background runner shared by the initial load and every export run; each use installs
	 * its own work and hook before calling start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * True until the first open has loaded data; internalFrameOpened checks it so a later open
	 * event does not reload, and the load hook clears it.
	 */
	private boolean initPending = true;

	private JPanel centerPanel;

	private JLabel unitHierLabel;

	private JComboBox unitHierCombo;

	private JPanel mainPanel;

	private JPanel listsPanel;

	private JPanel unselectedPanel;

	private JPanel buttonPanel;

	private JPanel selectedPanel;

	private JdbTable unselectedTable;

	private TableScrollPane unselectedScrollPane;

	private TableScrollPane selectedScrollPane;

	private JdbTable selectedTable;

	private JButton selectGenButton;

	private JButton selectAllButton;

	private JButton delGenButton;

	private JButton delAllButton;

	private JLabel fromDateLabel;

	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JLabel exporterLabel;

	private JComboBox exporterCombo;

	private JPanel spacerPanel;

	private JPanel unselectedFooter;

	private JPanel unselectedFooterLeft;

	private JPanel unselectedFooterRight;

	private JLabel unselectedCountCaption;

	private JLabel unselectedCountLabel;

	private JPanel selectedFooter;

	private JPanel selectedFooterLeft;

	private JPanel selectedFooterRight;

	private JLabel selectedCountCaption;

	private JLabel selectedCountLabel;

	/**
	 * Value of the VOUCHER_EXPORTERS parameter, set by loadData on the worker thread and read by
	 * populateData; an exporter appears in the combo only when its VXP_ID equals this whole
	 * string.
	 */
	private String exporterIds;

	/**
	 * Result of the permission check; when it is false after loading, the load hook fires frame
	 * event 25550 instead of returning early.
	 */
	private boolean generatePermitted = false;

	/**
	 * True while no hierarchy is chosen and the owner unit is the only selected unit; it stops
	 * double-clicks from moving that unit back out.
	 */
	private boolean selectionLocked = false;

	/**
	 * Owner identity read once per frame from the default consumer's environment; it supplies the
	 * single row in owner-only mode and the first row of every hierarchy unit list.
	 */
	private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
	private String ownerCode = (String)Consumer.getDefaultConsumer().getEnv(
			"OWNER_CODE");
	private String ownerName = (String)Consumer.getDefaultConsumer().getEnv(
			"OWNER_NAME");

	/**
	 * Selectable units; editing in the table is off, so rows change only through the hierarchy
	 * listener and row moves.
	 */
	private StorageDataSet unselectedData;
	/**
	 * Units to export, with an extra FILE_PATH column; the run action walks its rows in order.
	 */
	private StorageDataSet selectedData;

	/**
	 * Scratch record set built by the hierarchy listener and dropped once it has been loaded into
	 * unselectedData.
	 */
	private RecordSet unitRecordSet;

	/**
	 * Taken from the chosen exporter's AUTO_PATH field; when true no per-unit path is needed and
	 * the server-returned file name is suggested when saving.
	 */
	private boolean autoPath = false;

	/**
	 * Path being validated for the current selectedData row; non-null only during the column
	 * change listener's validate call.
	 */
	private String pendingFilePath = null;

	/**
	 * FILE_HOST value of the chosen exporter; only "C" makes the run action write each result to a
	 * local file. It stays empty until an exporter is first chosen.
	 */
	private String fileHost = "";

	/**
	 * Per-exporter settings keyed by VXP_ID, each an array of the FILE_HOST then AUTO_PATH
	 * strings; filled by populateData and read by the exporter combo listener. Being static,
	 * entries put by one frame are visible to every later frame.
	 */
	private static HashMap<String, Object[]> exporterInfos = new HashMap<String, Object[]>();

	/**
	 * Three-field layout of unit id, code and name used to build the selectable unit list; built
	 * once in the static block below.
	 */
	private static RecordFormat unitRecordFormat;

	private CloseAction closeAction = new CloseAction();

	private RunAction runAction = new RunAction();

	private SelectGenUnitAction selectGenAction = new SelectGenUnitAction();

	private SelectAllUnitAction selectAllAction = new SelectAllUnitAction();

	private DelUnitAction delGenAction = new DelUnitAction();

	private DelAllUnitAction delAllAction = new DelAllUnitAction();

	static {
		unitRecordFormat = new RecordFormat("@");
		unitRecordFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
		unitRecordFormat.appendField(new RecordFieldFormat(
				"SYS_UNIT.UNIT_CODE"));
		unitRecordFormat.appendField(new RecordFieldFormat(
				"SYS_UNIT.UNIT_NAME"));
	}

	/**
	 * Any exception from building the components is printed and swallowed, so the frame is still
	 * constructed even if only partly built. The pack call replaces the 600 by 1000 size with the
	 * layout's preferred size.
	 */
	public VoucherExportFrame() {
		setBounds(0, 0, 600, 1000);

		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();
	}

	/**
	 * Creates the two unit data sets and the Swing tree: the toolbar at the north, the option row
	 * and the three-part list area in the center, and an empty bottom panel that
	 * internalFrameOpened later hands to the worker.
	 */
	private void initComponents() throws Exception {
		setTitle(DataModel.getDefault().getCaption("VCH")
				+ DataModel.getDefault().getCaption("EXPORT"));
		// Closing is left to the frame listener, which interrupts the worker before disposing.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		addInternalFrameListener(new ThisInternalFrameListener());

		selectedData = new StorageDataSet();

		unselectedData = new StorageDataSet();

		// Both data sets use the same three unit column names, so moveSelectedRows can copy rows
		// between them with DataRow.copyTo.
		Column unitIdColumn = new Column();
		unitIdColumn.setModel("SYS_UNIT.UNIT_ID"); //$NON-NLS-1$
		unitIdColumn.setVisible(0);
		Column unitCodeColumn = new Column();
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE"); //$NON-NLS-1$
		unitCodeColumn.setCharacterCase(CharacterCase.upperCase);
		Column unitNameColumn = new Column();
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$

		unselectedData.setColumns(new com.borland.dx.dataset.Column[] { unitIdColumn,
				unitCodeColumn, unitNameColumn });
		unselectedData.open();
		// The load, store and edit listeners each just refresh the button states and row counts.
		unselectedData.addLoadListener(new UnSelUnitPrivDataSetLoadListener());
		unselectedData
				.addStoreListener(new UnSelUnitPrivDataSetStoreListener());
		unselectedData.addEditListener(new UnSelUnitPrivDataSetEditListener());
		unselectedData.setEditable(false);

		Column selUnitIdColumn = new Column();
		selUnitIdColumn.setModel("SYS_UNIT.UNIT_ID"); //$NON-NLS-1$
		selUnitIdColumn.setVisible(0);
		Column selUnitCodeColumn = new Column();
		selUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE"); //$NON-NLS-1$
		selUnitCodeColumn.setCharacterCase(CharacterCase.upperCase);
		selUnitCodeColumn.setEditable(false);
		Column selUnitNameColumn = new Column();
		selUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$
		selUnitNameColumn.setEditable(false);

		// Takes its model settings from the unit name column but is renamed FILE_PATH, the name
		// every other method uses to read and write it.
		Column filePathColumn = new Column();
		filePathColumn.setModel("SYS_UNIT.UNIT_NAME"); //$NON-NLS-1$
		filePathColumn.setColumnName("FILE_PATH");
		filePathColumn.setCaption(DataModel.getDefault().getCaption("PATH"));
		filePathColumn.setVisible(0);
		// Its validate hook lets updateButtonStates see a typed path before the value is stored.
		filePathColumn.addColumnChangeListener(new SelUnitDataSetFilePathColumnChangerLister());
		selectedData.setColumns(new com.borland.dx.dataset.Column[] { selUnitIdColumn,
				selUnitCodeColumn, selUnitNameColumn, filePathColumn });
		selectedData.open();
		// Only an edit listener is needed here; the added and deleted events from row moves
		// refresh the buttons.
		selectedData.addEditListener(new SelUnitPrivDataSetEditListener());

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(this.closeAction);
		closeButton.setText(""); //$NON-NLS-1$
		toolBar.add(closeButton);

		toolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(this.runAction);
		runButton.setText(""); //$NON-NLS-1$
		toolBar.add(runButton);

		centerPanel = new JPanel();
		centerPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		mainPanel = new JPanel();
		mainPanel.setLayout(new java.awt.BorderLayout());
		centerPanel.add(mainPanel, java.awt.BorderLayout.CENTER);

		optionPanel = new JPanel();
		optionPanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionLayout = new GridBagLayout();
		// The 5-pixel columns at 0, 3, 6 and 9 stay empty and act as gaps between the label and
		// control pairs placed in the other columns.
		optionLayout.rowHeights = new int[] { 0, 5 };
		optionLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5 };
		optionPanel.setLayout(optionLayout);

		mainPanel.add(optionPanel, java.awt.BorderLayout.NORTH);

		listsPanel = new JPanel();
		GridBagLayout listsLayout = new GridBagLayout();
		listsPanel.setLayout(listsLayout);

		mainPanel.add(listsPanel, java.awt.BorderLayout.CENTER);

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER")); //$NON-NLS-1$

		optionPanel.add(unitHierLabel, new GridBagConstraints(1, // gridx
				0, // gridy
				1, // gridwidth
				1, // gridheight
				0.0d, // weightx
				0.0d, // weighty
				GridBagConstraints.WEST, // anchor
				GridBagConstraints.NONE, // fill
				new Insets(0, 0, 0, 0), //insets
				0, // ipadx
				0)); // ipady )

		unitHierCombo = new JComboBox();
		unitHierCombo.addItemListener(new UnitHierComboItemListener());
		// A twelve-character prototype fixes the combo width so it does not resize with the item
		// text.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 12));

		optionPanel
				.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 0.0d,
						0.0d, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0,
								0), 0, 0));

		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

		optionPanel
				.add(fromDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0d,
						0.0d, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0,
								0), 0, 0));

		fromDatePicker = new JDatePicker();
		// Dates start empty and are set once loading finishes in populateData.
		fromDatePicker.setDate(null);

		optionPanel
				.add(fromDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0d,
						0.0d, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0,
								0), 0, 0));

		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE")); //$NON-NLS-1$

		optionPanel
				.add(toDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0d,
						0.0d, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0,
								0), 0, 0));

		toDatePicker = new JDatePicker();
		toDatePicker.setDate(null);

		optionPanel
				.add(toDatePicker, new GridBagConstraints(8, 0, 1, 1, 0.0d,
						0.0d, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0,
								0), 0, 0));

		exporterLabel = new JLabel();
		exporterLabel.setText(DataModel.getDefault().getLabel("EXPORTER"));

		optionPanel
				.add(exporterLabel, new GridBagConstraints(10, 0, 1, 1, 0.0d,
						0.0d, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		exporterCombo = new JComboBox();
		exporterCombo.addItemListener(new ExporterComboItemListener());
		exporterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 12));

		optionPanel.add(exporterCombo, new java.awt.GridBagConstraints(11, 0,
				1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();

		// Only this spacer has horizontal weight, so it takes the spare width and keeps the option
		// controls packed to the left.
		optionPanel.add(spacerPanel, new java.awt.GridBagConstraints(12, 0, 1,
				1, 1.0d, 0.0d, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE,
				new java.awt.Insets(0, 0, 0, 0), 10, 0));

		unselectedPanel = new JPanel();
		unselectedPanel
				.setBorder(new javax.swing.border.TitledBorder(
						null,
						MessageFormat
								.format(
										DataModel.getDefault().getCaption(
												"SELECTABLE_LIST_OF"),
										new Object[] { DataModel.getDefault()
												.getCaption("SYS_UNIT") }),
						TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
						null));

		// The two lists get weight 1 in both directions while the button column gets none, so
		// resizing grows only the lists.
		listsPanel.add(unselectedPanel, new java.awt.GridBagConstraints(0, 0,
				1, 1, 1.0d, 1.0d, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		GridBagLayout buttonLayout = new GridBagLayout();
		// Buttons sit in rows 0, 2, 4 and 6, with 5-pixel rows between them.
		buttonLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		buttonLayout.columnWidths = new int[] { 5, 0, 5 };

		buttonPanel.setLayout(buttonLayout);

		listsPanel.add(buttonPanel, new java.awt.GridBagConstraints(1, 0, 1, 1,
				0.0d, 0.0d, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		selectedPanel = new JPanel();
		selectedPanel
				.setBorder(new javax.swing.border.TitledBorder(
						null,
						MessageFormat
								.format(
										DataModel.getDefault().getCaption(
												"SELECTED_LIST_OF"),
										new Object[] { DataModel.getDefault()
												.getCaption("SYS_UNIT") }),
						TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
						null));

		listsPanel.add(selectedPanel, new java.awt.GridBagConstraints(2, 0, 1,
				1, 1.0d, 1.0d, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));

		unselectedPanel.setLayout(new java.awt.BorderLayout());

		unselectedScrollPane = new com.borland.dbswing.TableScrollPane();
		unselectedPanel.add(unselectedScrollPane, java.awt.BorderLayout.CENTER);

		unselectedTable = new com.borland.dbswing.JdbTable();
		unselectedTable.setName("unselectedUnitTable");
		unselectedTable.setDataSet(unselectedData);
		unselectedTable
				.addMouseListener(new UnSelUnitTableMouseListener());
		unselectedScrollPane.setViewportView(unselectedTable);
		// Preferred size is 10 row heights wide by 18 tall; with a 16-pixel row height that is 160
		// by 288 pixels, and the selected list uses the same size so both lists balance.
		unselectedScrollPane
				.setPreferredSize(new java.awt.Dimension(unselectedTable
						.getRowHeight() * 10, unselectedTable.getRowHeight()
						* 18));

		unselectedFooter = new JPanel();
		unselectedFooter.setLayout(new java.awt.BorderLayout());

		unselectedPanel.add(unselectedFooter, java.awt.BorderLayout.SOUTH);

		unselectedFooterLeft = new JPanel();

		unselectedFooter.add(unselectedFooterLeft);

		unselectedFooterRight = new JPanel();

		unselectedFooter.add(unselectedFooterRight, java.awt.BorderLayout.EAST);

		unselectedCountCaption = new JLabel();
		unselectedCountCaption.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));

		unselectedFooterRight.add(unselectedCountCaption);

		unselectedCountLabel = new JLabel();

		unselectedFooterRight.add(unselectedCountLabel);

		unselectedCountLabel.setText("0");

		selectedPanel.setLayout(new java.awt.BorderLayout());

		selectedScrollPane = new com.borland.dbswing.TableScrollPane();
		selectedPanel.add(selectedScrollPane, java.awt.BorderLayout.CENTER);

		selectedTable = new com.borland.dbswing.JdbTable();
		selectedTable.setName("selectedUnitTable");
		selectedTable.setDataSet(selectedData);
		selectedTable
				.addMouseListener(new SelUnitTableMouseListener());
		selectedScrollPane
				.setPreferredSize(new java.awt.Dimension(selectedTable
						.getRowHeight() * 10, selectedTable.getRowHeight()
						* 18));
		selectedScrollPane.setViewportView(selectedTable);

		selectedFooter = new JPanel();
		selectedFooter.setLayout(new java.awt.BorderLayout());

		selectedPanel.add(selectedFooter, java.awt.BorderLayout.SOUTH);

		selectedFooterLeft = new JPanel();

		selectedFooter.add(selectedFooterLeft);

		selectedFooterRight = new JPanel();

		selectedFooter.add(selectedFooterRight, java.awt.BorderLayout.EAST);

		selectedCountCaption = new JLabel();
		selectedCountCaption.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));

		selectedFooterRight.add(selectedCountCaption);

		selectedCountLabel = new JLabel();

		selectedFooterRight.add(selectedCountLabel);

		selectedCountLabel.setText("0");

		selectGenButton = new JButton();

		buttonPanel.add(selectGenButton, new java.awt.GridBagConstraints(1, 0,
				1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		selectGenButton.setAction(this.selectGenAction);

		selectAllButton = new JButton();

		buttonPanel.add(selectAllButton, new java.awt.GridBagConstraints(1, 2,
				1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		selectAllButton.setAction(this.selectAllAction);

		delGenButton = new JButton();

		buttonPanel.add(delGenButton, new java.awt.GridBagConstraints(1, 4, 1,
				1, 0.0d, 0.0d, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delGenButton.setAction(this.delGenAction);

		delAllButton = new JButton();

		buttonPanel.add(delAllButton, new java.awt.GridBagConstraints(1, 6, 1,
				1, 0.0d, 0.0d, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		delAllButton.setAction(this.delAllAction);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new java.awt.BorderLayout());

		getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
	}

	/**
	 * Runs on the worker thread during the initial load; it checks the current user for
	 * VOUCHER_GENERATE with Global.UNKNOWN_ID and stores the boolean for the load hook to act on.
	 */
	private void checkGeneratePermission() throws Exception {
		VariantHolder holder = new VariantHolder();
		this.generatePermitted = SysUserPaHelper.validate(null,
				"VOUCHER_GENERATE", Global.UNKNOWN_ID, holder);
	}

	/**
	 * Runs on the worker thread. Returns a two-element array, hierarchies at 0 and exporters at 1,
	 * in the order populateData unpacks it, and sets exporterIds as a side effect, so it must
	 * finish before populateData runs. A failed listExporter call becomes a RemoteException
	 * carrying the server message, ending the load with an error.
	 */
	private Object loadData() throws RemoteException {
		RecordSet sets[] = new RecordSet[2];
		sets[0] = SysUnitHierarchyHelper.getJoinedRecordSet();
		VoucherExport export = (new RMIProxy(Consumer
				.getDefaultConsumer().getSession())).newStub(VoucherExport.class);
		VariantHolder resultHolder = new VariantHolder();
		resultHolder.value = new TransientRecordSet();
		VariantHolder messageHolder = new VariantHolder();
		if (!export.listExporter(resultHolder, messageHolder)) { // failed
			throw new RemoteException((String)(messageHolder.value));
		} else {
			sets[1] = (RecordSet)(resultHolder.value);
		}
		exporterIds = SysParameterHelper.getValue("VOUCHER_EXPORTERS");

		return sets;
	}

	/**
	 * Runs in the load hook with the array from loadData.
	 */
	private void populateData(Object data) {
		RecordSet sets[] = (RecordSet[])data;

		Vector hierItems = new Vector();
		// A blank first entry lets the user choose no hierarchy.
		hierItems.add(new CodeValue("", ""));
		for (int i = 0; i < sets[0].recordCount(); i++) {
			hierItems.add(new CodeValue(sets[0].getRecord(i).getField("UNIT_HIER_ID")
					.getString(), sets[0].getRecord(i).getField("UNIT_HIER_NAME")
					.getString()));
		}
		unitHierCombo.setModel(new DefaultComboBoxModel(hierItems));
		// Clearing the selection leaves no hierarchy chosen, which the hierarchy listener treats
		// as the owner-only case.
		unitHierCombo.setSelectedIndex(-1);

		RecordSet exporters = sets[1];
		Vector exporterItems = new Vector();
		exporterItems.add(new CodeValue("", ""));
		// Only an exporter whose VXP_ID equals the whole parameter value is listed; for example,
		// with the parameter V1 and exporters V1 and V2, the combo holds the blank entry and V1.
		if (!this.exporterIds.isEmpty()) {
			for (int i = 0; i < exporters.recordCount(); i++) {
				if (this.exporterIds.equals(exporters.getRecord(i).getField("VXP_ID")
						.getString())) {
					Record record = exporters.getRecord(i);
					// Its FILE_HOST and AUTO_PATH strings are kept for the exporter listener,
					// which needs them once this entry is chosen.
					exporterInfos.put(record.getField("VXP_ID").getString(),
							new Object[] { record.getField("FILE_HOST").getString(),
									record.getField("AUTO_PATH").getString() });

					exporterItems
							.add(new CodeValue(this.exporterIds, exporters.getRecord(i)
									.getField("VXP_NAME").getString()));
				}
			}
		}
		exporterCombo.setModel(new DefaultComboBoxModel(exporterItems));

		// Both pickers get the day before today, giving a one-day range by default.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		fromDatePicker.setDate(yesterday.getTime());

		toDatePicker.setDate(yesterday.getTime());
	}

	/**
	 * Recomputes which buttons are enabled and both row counts; it is called from the data set
	 * listeners, the exporter listener, the load hook and the path validate hook.
	 */
	private void updateButtonStates() {
		boolean allPathsSet = true;
		// With an auto-path exporter no typed path is needed, so allPathsSet stays true.
		if (!this.autoPath) {
			DataRow pathRow = new DataRow(selectedData);
			for (int i = 0; i < selectedData.rowCount(); i++) {
				// Rows are read without moving the cursor of selectedData; the current row may
				// hold a path still being entered.
				String path;
				if (pendingFilePath != null && i == selectedData.getRow()) {
					path = pendingFilePath;
				} else {
					selectedData.getDataRow(i, pathRow);
					path = pathRow.getString("FILE_PATH");
				}
				// A single empty path disables running; for example, with three selected units and
				// one blank path, allPathsSet ends false.
				allPathsSet = allPathsSet && (!path.isEmpty());
			}
		}

		// Running also needs at least one selected unit.
		runButton.setEnabled((selectedData.getRowCount() > 0) && allPathsSet);

		selectGenButton.setEnabled(unselectedData.getRowCount() > 0);
		selectAllButton.setEnabled(unselectedData.getRowCount() > 0);
		delGenButton.setEnabled(selectedData.getRowCount() > 0);
		delAllButton.setEnabled(selectedData.getRowCount() > 0);
		unselectedCountLabel
				.setText(Integer.toString(unselectedData.getRowCount()));
		selectedCountLabel.setText(Integer.toString(selectedData.getRowCount()));
	}

	/**
	 * Moves the table's highlighted rows from its data set into target in two passes. The first
	 * pass copies each row by its selected index and records its internal row id; the second
	 * deletes by those ids, because deleting by index inside the first loop would shift later
	 * indices. For example, with rows 1 and 3 selected, deleting row 1 first would turn old row 3
	 * into row 2. Returns at once when nothing is highlighted.
	 */
	private void moveSelectedRows(JdbTable table, DataSet target) {
		if (table.getSelectedRow() < 0) {
			return;
		}

		DataSet source = table.getDataSet();
		int selectedRows[] = table.getSelectedRows();

		DataRow sourceRow = new DataRow(source);

		DataRow targetRow = new DataRow(target);
		long internalRows[] = new long[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			// getDataRow reads without moving the cursor; goToRow below moves it only to fetch the
			// internal id.
			source.getDataRow(selectedRows[i], sourceRow);
			sourceRow.copyTo(targetRow);
			target.addRow(targetRow);
			// Posting commits each new row before the next one is added.
			target.post();
			source.goToRow(selectedRows[i]);
			internalRows[i] = source.getInternalRow();
			target.last();
		}

		for (int i = 0; i < internalRows.length; i++) {
			source.goToInternalRow(internalRows[i]);
			// Each delete fires the source's deleted event, refreshing buttons and counts.
			source.deleteRow();
			source.last();
		}
	}

	/**
	 * Highlights every row and reuses moveSelectedRows; an empty table has no highlighted row, so
	 * nothing moves.
	 */
	private void moveAllRows(JdbTable table, DataSet target) {
		table.selectAll();
		this.moveSelectedRows(table, target);
	}

	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), //$NON-NLS-1$
					null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/close.png"))); //$NON-NLS-1$
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE")); //$NON-NLS-1$
		}

		/**
		 * Disposes the frame; internalFrameClosed then runs.
		 */
		public void actionPerformed(ActionEvent event) {
			VoucherExportFrame.this.dispose();
		}

	}

	private class RunAction extends AbstractAction {

		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), //$NON-NLS-1$
					null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/run.png"))); //$NON-NLS-1$
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN")); //$NON-NLS-1$
		}

		/**
		 * Reads both dates on the event thread into params, then exports each selected unit on the
		 * worker. Without a chosen exporter the work returns at once and nothing is exported.
		 */
		public void actionPerformed(ActionEvent event) {
			final HashMap params = new HashMap();
			params.put("FROM_DATE", fromDatePicker.getDate());
			params.put("TO_DATE", toDatePicker.getDate());

			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder contentHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					VariantHolder filePathHolder = new VariantHolder();
					VoucherExport export = (new RMIProxy(Consumer
							.getDefaultConsumer().getSession())).newStub(VoucherExport.class);

					String exporterId = "";

					// The blank combo entry has an empty code, which is treated the same as no
					// selection.
					if (exporterCombo.getSelectedItem() != null) {
						exporterId = ((CodeValue)exporterCombo.getSelectedItem()).code
								.toString();
					}

					if (exporterId.length() > 0) {
						Object result = null;

						// The loop walks selectedData from its first row and moves the cursor with
						// next after each successful export, so the row reads below refer to the
						// unit being exported.
						selectedData.first();

						for (int i = 0; i < selectedData.rowCount(); i++) {
							BigDecimal unitId = selectedData.getBigDecimal("UNIT_ID");
							// The path holder works both ways: it carries the row's typed path in
							// and the server's file name back.
							filePathHolder.value = selectedData.getString("FILE_PATH");

							if (!export.export(unitId, exporterId, params, filePathHolder, contentHolder, messageHolder)) {
								// A failed export stops the remaining units; the message comes
								// from the server.
								throw new Exception((String)(messageHolder.value));
							} else {
								String fileName = (String)(filePathHolder.value);
								byte[] content = (byte[])(contentHolder.value);
								// "C": the file is saved on the client side
								if (fileHost.equals("C")) {
									JFileChooser chooser = new JFileChooser();
									// The suggested file is the returned name for auto-path
									// exporters, otherwise the row's typed path.
									chooser.setSelectedFile(new File(autoPath ? fileName
											: selectedData.getString("FILE_PATH")));
									int option = chooser.showSaveDialog(VoucherExportFrame.this);
									// Zero is JFileChooser.APPROVE_OPTION; cancelling skips the
									// write for this unit, but the loop still moves on to the next
									// one.
									if (option == 0) {
										String path = chooser.getSelectedFile().getPath();
										File file = new File(path);
										FileOutputStream stream = null;
										try {
											if (!file.exists()) {
												file.createNewFile();
											}

											// An existing file is overwritten from the start,
											// since FileOutputStream opens it without append.
											stream = new FileOutputStream(file);
											stream.write(content, 0, content.length);
										} catch (Exception ex) {
											// A write failure ends the whole run with the
											// exception's message.
											throw new RuntimeException(ex
													.getMessage());
										} finally {
											// Close errors are swallowed so a successful write is
											// not turned into a failure.
											try {
												if (stream != null) {
													stream.close();
												}
											} catch (IOException e) {

											}
										}
									}
								}

								selectedData.next();
							}
						}

						return null;
					} else {
						return null;
					}
				}

			});

			// The export needs no result handling, so this hook does nothing; it takes the place
			// of the load hook, which removed itself.
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
				}

			});

			worker.start();
		}

	}

	// "<"
	private class DelUnitAction extends AbstractAction {

		DelUnitAction() {
			super("<", null);
		}

		/**
		 * Moves the highlighted selected units back to the selectable list. No selectionLocked
		 * check is needed because the button panel is hidden while the selection is locked.
		 */
		public void actionPerformed(ActionEvent event) {
			moveSelectedRows(VoucherExportFrame.this.selectedTable, unselectedData);
		}

	}

	// "<<"
	private class DelAllUnitAction extends AbstractAction {

		DelAllUnitAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent event) {
			// Returns every selected unit to the selectable list.
			moveAllRows(VoucherExportFrame.this.selectedTable, unselectedData);
		}

	}

	// ">>"
	private class SelectAllUnitAction extends AbstractAction {

		SelectAllUnitAction() {
			super(">>", null);
		}

		/**
		 * Moves every selectable unit into the selected list.
		 */
		public void actionPerformed(ActionEvent event) {
			moveAllRows(unselectedTable, selectedData);
		}

	}

	// ">"
	private class SelectGenUnitAction extends AbstractAction {

		SelectGenUnitAction() {
			super(">", null);
		}

		/**
		 * Moves the highlighted selectable units into the selected list.
		 */
		public void actionPerformed(ActionEvent event) {
			moveSelectedRows(unselectedTable, selectedData);
		}

	}

	private class UnSelUnitPrivDataSetEditListener extends EditAdapter {

		/**
		 * Row moves into or out of the selectable list refresh the buttons and counts.
		 */
		public void added(DataSet dataSet) {
			updateButtonStates();
		}

		public void deleted(DataSet dataSet) {
			updateButtonStates();
		}

	}

	private class SelUnitPrivDataSetEditListener extends EditAdapter {

		public void deleted(DataSet dataSet) {
			updateButtonStates();
		}

		public void added(DataSet dataSet) {
			updateButtonStates();
		}

	}

	private class UnSelUnitTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() >= 2) {
				// A double-click moves the highlighted selectable units; moveSelectedRows also
				// returns when nothing is highlighted.
				if ((unselectedData.getRowCount() > 0)) {
					moveSelectedRows(unselectedTable, selectedData);
				}
			}
		}

	}

	private class SelUnitTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() >= 2) {
				if (selectedData.getRowCount() > 0) {
					// In owner-only mode the single owner row must stay, so double-clicks are
					// ignored.
					if (!selectionLocked) {
						moveSelectedRows(selectedTable, unselectedData);
					}
				}
			}
		}

	}

	private class UnSelUnitPrivDataSetLoadListener implements LoadListener {

		/**
		 * Bulk loads and stores also refresh the buttons and counts.
		 */
		public void dataLoaded(LoadEvent event) {
			updateButtonStates();
		}

	}

	private class UnSelUnitPrivDataSetStoreListener implements StoreListener {

		public void dataStored(StoreEvent event) {
			updateButtonStates();
		}

	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {

		/**
		 * Runs the initial load once: a background worker checks permission and loads data, then
		 * the hook fills the form. Event 25550 is fired when permission is missing, when the load
		 * fails, and from the resumer.
		 */
		public void internalFrameOpened(InternalFrameEvent event) {
			if (!initPending) {
				return;
			}

			worker.attachDesktop(VoucherExportFrame.this.getTitle(),
					3, bottomPanel,
					new Component[] { centerPanel, toolBar }
					);
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					// Permission is checked before loading, so generatePermitted is set by the
					// time the hook reads it.
					checkGeneratePermission();

					return loadData();
				}

			});

			worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					// The load-only hook, corrector and resumer are removed so they do not stay
					// attached to the worker that the run action reuses.
					worker.setHook(null); // Unhook
					worker.setCorrector(null);
					worker.setResumer(null);

					initPending = false;

					boolean ok = true;

					// Data is filled in even without permission, before event 25550 is fired.
					populateData(result);

					updateButtonStates();

					if (generatePermitted && ok) {
						return; // Ok
					}

					fireInternalFrameEvent(25550);
				}

			});

			worker.setCorrector(new WireWorker.Corrector() {

				public void correct(Throwable t) {
					// A failed initial load fires the same event as a missing permission.
					fireInternalFrameEvent(25550);
				}

			});

			worker.setResumer(new WireWorker.Resumer() {

				public void resume() {
					fireInternalFrameEvent(25550);
				}

			});

			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent event) {
			// Interrupts any running load or export before disposing, since DO_NOTHING_ON_CLOSE
			// leaves closing to this listener.
			worker.interrupt();

			VoucherExportFrame.this.dispose();
		}

		public void internalFrameClosed(InternalFrameEvent event) {
			// If the toolbar's top-level ancestor is a window, that whole window is disposed along
			// with the frame.
			Container topLevelAncestor = toolBar.getTopLevelAncestor();

			if (topLevelAncestor instanceof Window) {
				((Window)topLevelAncestor).dispose();
			}
		}

	}

	// combo listeners
	private class UnitHierComboItemListener implements ItemListener {

		/**
		 * Rebuilds both lists whenever the hierarchy choice changes. It does not check the event's
		 * state change, so one change of selection runs it for both the deselect and the select
		 * event; each run first empties both lists, so the last run decides the result.
		 */
		public void itemStateChanged(ItemEvent event) {
			boolean hierarchySelected = (unitHierCombo.getSelectedItem() != null)
					&& !(((CodeValue)unitHierCombo.getSelectedItem()).code
							.toString().equals(""));

			// Emptying the selected list also drops any typed paths.
			unselectedData.empty();
			selectedData.empty();

			if (!hierarchySelected) { // no hierarchy: only the owner unit is exported
				selectionLocked = true;

				// The owner row goes straight into selectedData, and the selectable list and move
				// buttons are hidden.
				selectedData.insertRow(false);
				selectedData.setBigDecimal("UNIT_ID", ownerId);
				selectedData.setString("UNIT_CODE", ownerCode);
				selectedData.setString("UNIT_NAME", ownerName);
				selectedData.post();

				unselectedPanel.setVisible(false);
				buttonPanel.setVisible(false);
			} else {
				try {
					unitRecordSet = new RecordSet(unitRecordFormat);

					String hierId = ((CodeValue)unitHierCombo.getSelectedItem()).code
							.toString();

					selectionLocked = false;
					unselectedPanel.setVisible(true);
					buttonPanel.setVisible(true);

					VariantHolder resultHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					resultHolder.value = new TransientRecordSet();
					// Asks the server for the units recruited into this hierarchy for the owner;
					// on a false return both lists stay empty and no message is shown.
					if ((new RMIProxy(Consumer
							.getDefaultConsumer().getSession()))
							.newStub(SysUnitHierarchy.class).listRecruited(hierId,
							ownerId, resultHolder, messageHolder)) {
						RecordSet units = (RecordSet)(resultHolder.value);
						// The owner unit comes first in the selectable list, ahead of the server's
						// units.
						Record ownerRecord = unitRecordSet.append();
						ownerRecord.getField("UNIT_ID").setNumber(ownerId);
						ownerRecord.getField("UNIT_CODE").setString(ownerCode);
						ownerRecord.getField("UNIT_NAME").setString(ownerName);
						ownerRecord.post();

						for (int i = 0; i < units.recordCount(); i++) {
							Record unit = units.getRecord(i);
							// Only units whose UNIT_TYPE is exactly CM are offered; all others are
							// dropped.
							if (unit.getField("UNIT_TYPE").getString()
									.equals("CM")) {
								Record record = unitRecordSet.append();
								record.getField("UNIT_ID").setNumber(
										unit.getField("UNIT_ID").getNumber());
								record.getField("UNIT_NAME").setString(
										unit.getField("UNIT_NAME").getString());
								record.getField("UNIT_CODE").setString(
										unit.getField("UNIT_CODE").getString());

								unitRecordSet.post();
							}
						}

						// Only here does the selectable list get filled for a chosen hierarchy.
						DataSetHelper
								.loadFromRecordSet(unselectedData, unitRecordSet);

						unitRecordSet = null;
					}
				} catch (RemoteException ex) {
					// A remote failure is reported in a confirm dialog, and the lists stay empty.
					JOptionPane.showConfirmDialog(VoucherExportFrame.this, ex
							.getMessage());
				}
			}
		}

	}

	private class ExporterComboItemListener implements ItemListener {

		/**
		 * Applies the chosen exporter's settings: fileHost and autoPath come from exporterInfos.
		 * The FILE_PATH column's visibility flag and selectedData's editability are then set
		 * together: 1 and editable when paths must be typed, 0 and read-only otherwise or when no
		 * exporter is chosen.
		 */
		public void itemStateChanged(ItemEvent event) {
			boolean selected = (exporterCombo.getSelectedItem() != null)
					&& !(((CodeValue)exporterCombo.getSelectedItem()).code
							.toString().equals(""));

			String exporterId = "";
			if (selected) {
				exporterId = ((CodeValue)exporterCombo.getSelectedItem()).code
						.toString();

				fileHost = (String)exporterInfos.get(exporterId)[0];
				// BoolStr.getBoolean turns the stored AUTO_PATH string into the flag.
				autoPath = BoolStr.getBoolean(((String)exporterInfos.get(exporterId)[1]));

				if (!autoPath) {
					selectedData.getColumn("FILE_PATH").setVisible(1);
					selectedData.setEditable(true);
				} else {
					selectedData.getColumn("FILE_PATH").setVisible(0);
					selectedData.setEditable(false);
				}
			} else {
				selectedData.getColumn("FILE_PATH").setVisible(0);
				selectedData.setEditable(false);
			}

			// reattach the data set so the table shows the changed columns
			selectedTable.setDataSet(null);
			selectedTable.setDataSet(selectedData);
			// The path rule in updateButtonStates depends on autoPath, so the buttons are
			// refreshed after each exporter change.
			updateButtonStates();
		}

	}

	/**
	 * Attached to the FILE_PATH column only, so typing a path re-evaluates the run button while
	 * the value is validated.
	 */
	private class SelUnitDataSetFilePathColumnChangerLister extends
			ColumnChangeAdapter {

		/**
		 * Each new path value is handed to updateButtonStates before it is stored, so it already
		 * sees it when it checks the paths.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// value is the path about to be stored; holding it here lets the current row's check
			// use it instead of the old stored value.
			pendingFilePath = value.getString();
			try {
				updateButtonStates();
			} finally {
				// Cleared even if the refresh throws, so later refreshes read stored paths only.
				pendingFilePath = null;
			}
		}

	}

}
