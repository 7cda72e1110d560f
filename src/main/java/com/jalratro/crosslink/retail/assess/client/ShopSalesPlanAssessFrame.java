/*
 * Builds a desktop internal frame that asks the server for a per-shop assessment of one sales
 * plan, chosen by its HSP number, and shows the rows with column totals. The chosen plan sits in
 * the one-row hspDataSet, which is filled either by a picker dialog or by a server lookup of a
 * typed number; both paths go through the HSP_NUM column's change listener. The shop and product
 * category filters are plain text fields, each filled by its own picker. The refresh action sends
 * the plan number and both filters to the report service through the shared worker and reloads
 * resultDataSet, whose sum columns feed the summary fields. On the first open the same worker
 * checks the user's permission.
 */
package com.jalratro.crosslink.retail.assess.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.retail.assess.intf.ShopSalesPlan;
import com.jalratro.crosslink.retail.assess.intf.ShopSalesPlanAssess;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopSalesPlanAssessFrame extends FunctionFrame {
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private JPanel bottomPanel;
	private JLabel hspNumLabel;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;
	/**
	 * One-row dataset bound to the plan number and name fields; its hidden UNIT_ID is kept so a
	 * double click can open the plan by its full key.
	 */
	private StorageDataSet hspDataSet;
	private JdbTextField hspNumField;
	private JPanel filterPanel;
	private JPanel mainPanel;
	private JLabel hspNameLabel;
	private JdbTextField hspNameField;
	private JPanel optionPanel;
	private JPanel headerPanel;
	private JPanel contentPanel;
	private JLabel shopNumLabel;
	private JTextField shopNumField;
	private JPanel listPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable resultTable;
	/**
	 * Read-only report rows shown in resultTable; its four hidden TTL_ columns sum the detail
	 * columns for the summary panel.
	 */
	private StorageDataSet resultDataSet;
	private JPanel hspNumPanel;
	private JdbButton hspNumSearchButton;
	private JPanel shopNumPanel;
	private JButton shopNumSearchButton;
	private JLabel prodCatLabel;
	private JPanel prodCatPanel;
	private JTextField prodCatField;
	private JButton prodCatSearchButton;
	private JPanel summaryPanel;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel ttlFinQtyLabel;
	private JdbTextField ttlFinQtyField;
	private JLabel ttlValLabel;
	private JdbTextField ttlValField;
	private JLabel ttlFinValLabel;
	private JdbTextField ttlFinValField;

	/**
	 * Set only by checkUserAccess and read in the first-open hook; it stays false until that check
	 * has run.
	 */
	private boolean accessGranted = false;
	/**
	 * Lets internalFrameOpened run the permission check once; it is cleared in the hook of that
	 * check.
	 */
	private boolean firstOpen = true;
	/**
	 * Hand-off from the picker in customEdit to the column validate: when the number placed here
	 * matches the new value, validate skips the server lookup, and it resets this to null after
	 * use.
	 */
	private Record selectedHsp = null;

	/**
	 * Shared by the refresh action and the first-open access check; each sets its own Worker and
	 * Hook before start, so whichever caller set them last decides what runs.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Any exception from initComponents is printed and swallowed, so the frame is still packed and
	 * returned even if part of the layout was not built.
	 */
	public ShopSalesPlanAssessFrame() {
		setBounds(0, 0, 800, 400);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		UIHelper.enableHyperlink(this.hspNumLabel, true);

		// Upper-cases typed shop numbers, the same way prodCatField is set up in initComponents.
		this.shopNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

		// Hands the worker the frame title, the bottom panel, and the toolbar and main panel;
		// internalFrameOpened repeats this call with the same arguments.
		this.worker.attachDesktop(this.getTitle(), 3, this.bottomPanel, new Component[] { this.toolBar, this.mainPanel });
	}

	/**
	 * Asks SysUserPaHelper whether the current user holds SHOP_SALES_PLAN_ASSESS and stores the
	 * answer in accessGranted; a thrown exception propagates to the worker and leaves the flag
	 * unchanged.
	 */
	private void checkUserAccess() throws Exception {
		VariantHolder holder = new VariantHolder();

		this.accessGranted = SysUserPaHelper.validate(null, "SHOP_SALES_PLAN_ASSESS", Global.UNKNOWN_ID, holder);
	}

	/**
	 * Builds both datasets before the widgets, because the text fields, table and summary fields
	 * bind to them by column name during layout. The content pane then gets the toolbar north, the
	 * main panel in the center and the bottom panel south.
	 */
	private void initComponents() throws Exception {
		this.resultDataSet = new StorageDataSet();

		Column shopIdColumn = new Column();
		shopIdColumn.setModel("HSP_DTL.SHOP_ID");
		shopIdColumn.setVisible(0);

		Column shopNumColumn = new Column();
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");

		Column qtyColumn = new Column();
		qtyColumn.setModel("HSP_DTL.QTY");

		Column valColumn = new Column();
		valColumn.setModel("HSP_DTL.VAL");

		Column finQtyColumn = new Column();
		finQtyColumn.setModel("HSP_DTL.FIN_QTY");

		Column finValColumn = new Column();
		finValColumn.setModel("HSP_DTL.FIN_VAL");

		Column qtyCprtColumn = new Column();
		qtyCprtColumn.setModel("HSP_DTL.QTY_CPRT");

		Column valCprtColumn = new Column();
		valCprtColumn.setModel("HSP_DTL.VAL_CPRT");

		Column remarksColumn = new Column();
		remarksColumn.setModel("HSP_DTL.REMARKS");

		// Each TTL_ column is a hidden aggregate. For example, two rows with QTY 10 and 15 make
		// TTL_QTY 25, and the summary field bound to it shows 25. The summed column is the one
		// named in the AggDescriptor.
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("HSP_DTL.QTY");
		ttlQtyColumn.setColumnName("TTL_QTY");
		ttlQtyColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		ttlQtyColumn.setCalcType(2);
		ttlQtyColumn.setVisible(0);

		Column ttlFinQtyColumn = new Column();
		// Sums FIN_QTY, the column named in its AggDescriptor.
		ttlFinQtyColumn.setModel("HSP_DTL.QTY");
		ttlFinQtyColumn.setColumnName("TTL_FIN_QTY");
		ttlFinQtyColumn.setAgg(new AggDescriptor(null, "FIN_QTY", new SumAggOperator()));
		ttlFinQtyColumn.setCalcType(2);
		ttlFinQtyColumn.setVisible(0);

		Column ttlValColumn = new Column();
		ttlValColumn.setModel("HSP_DTL.VAL");
		ttlValColumn.setColumnName("TTL_VAL");
		ttlValColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		ttlValColumn.setCalcType(2);
		ttlValColumn.setVisible(0);

		Column ttlFinValColumn = new Column();
		ttlFinValColumn.setModel("HSP_DTL.VAL");
		ttlFinValColumn.setColumnName("TTL_FIN_VAL");
		ttlFinValColumn.setAgg(new AggDescriptor(null, "FIN_VAL", new SumAggOperator()));
		ttlFinValColumn.setCalcType(2);
		ttlFinValColumn.setVisible(0);

		// This order is the order in which the visible columns appear in resultTable.
		this.resultDataSet.setColumns(new Column[] { shopIdColumn, shopNumColumn, shopNameColumn, qtyColumn, valColumn,
				finQtyColumn, finValColumn, qtyCprtColumn, valCprtColumn, remarksColumn, ttlQtyColumn, ttlFinQtyColumn,
				ttlValColumn, ttlFinValColumn });

		this.resultDataSet.open();
		// Set after open so the report grid cannot be edited; in this class its rows are only
		// replaced by the refresh hook.
		this.resultDataSet.setEditable(false);

		this.hspDataSet = new StorageDataSet();

		Column unitIdColumn = new Column();
		unitIdColumn.setModel("HSP.UNIT_ID");
		unitIdColumn.setVisible(0);

		Column hspNumColumn = new Column();
		hspNumColumn.setModel("HSP.HSP_NUM");
		// Custom editing ties the column to OptionDataSetHspNumColumnCustomEditListener, and the
		// change listener checks every new value, whether picked or typed.
		hspNumColumn.setCustomEditable(true);
		hspNumColumn.addColumnCustomEditListener(new OptionDataSetHspNumColumnCustomEditListener());
		hspNumColumn.addColumnChangeListener(new OptionDataSetHspNumColumnChangeListener());

		Column hspNameColumn = new Column();
		hspNameColumn.setModel("HSP.HSP_NAME");

		this.hspDataSet.setColumns(new Column[] { unitIdColumn, hspNumColumn, hspNameColumn });
		// hspDataSet stays editable, so the plan number field also accepts typed input.
		this.hspDataSet.open();

		getContentPane().setLayout(new BorderLayout());
		// 0 is DO_NOTHING_ON_CLOSE, so closing is carried out by
		// ThisInternalFrameListener.internalFrameClosing, which interrupts the worker before
		// disposing.
		setDefaultCloseOperation(0);
		addInternalFrameListener(new ThisInternalFrameListener());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ASSESS_OF"),
				new Object[] { DataModel.getDefault().getCaption("HSP") }));
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(this.toolBar, "North");
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.add(this.refreshButton);
		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		getContentPane().add(this.mainPanel, "Center");
		this.headerPanel = new JPanel();
		this.headerPanel.setLayout(new BorderLayout());
		this.contentPanel = new JPanel();
		this.contentPanel.setLayout(new BorderLayout());
		this.mainPanel.add(this.contentPanel, "Center");
		this.contentPanel.add(this.headerPanel, "North");
		this.optionPanel = new JPanel();
		GridBagLayout optionLayout = new GridBagLayout();
		// Seven grid columns with 5-pixel gaps at indices 0, 3 and 6 leave columns 1-2 for the
		// plan number label and field and 4-5 for the name; the second row is a 5-pixel spacer.
		int[] widths3 = new int[7];
		widths3[0] = 5;
		widths3[3] = 5;
		widths3[6] = 5;
		optionLayout.columnWidths = widths3;
		int[] heights3 = new int[2];
		heights3[1] = 5;
		optionLayout.rowHeights = heights3;
		this.optionPanel.setLayout(optionLayout);
		this.optionPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("OPTION"), 0, 0, null, null));
		this.headerPanel.add(this.optionPanel, "North");
		this.hspNumLabel = new JLabel();
		this.hspNumLabel.setForeground(SystemColor.activeCaption);
		// Anchor 17 is WEST and fill 0 is NONE, so labels sit left-aligned at natural size; the
		// field cells use CENTER (10) with HORIZONTAL fill (2).
		this.optionPanel.add(this.hspNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.hspNumLabel.setText(DataModel.getDefault().getLabel("HSP.HSP_NUM"));
		this.hspNumPanel = new JPanel();
		this.hspNumPanel.setLayout(new BorderLayout());
		this.optionPanel.add(this.hspNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.hspNumField = new JdbTextField();
		this.hspNumField.addMouseListener(new HspNumSearchFieldMouseListener());
		this.hspNumField.setColumns(10);
		this.hspNumField.setDataSet(this.hspDataSet);
		this.hspNumField.setColumnName("HSP_NUM");
		this.hspNumPanel.add(this.hspNumField);
		this.hspNumSearchButton = new JdbButton();
		this.hspNumSearchButton.setDataSet(this.hspDataSet);
		this.hspNumSearchButton.setColumnName("HSP_NUM");
		this.hspNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
		this.hspNumSearchButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		this.hspNumPanel.add(this.hspNumSearchButton, "East");
		this.hspNameLabel = new JLabel();
		this.hspNameLabel.setText(DataModel.getDefault().getLabel("HSP.HSP_NAME"));
		this.optionPanel.add(this.hspNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.hspNameField = new JdbTextField();
		this.hspNameField.setEditable(false);
		this.hspNameField.setDataSet(this.hspDataSet);
		this.hspNameField.setColumnName("HSP_NAME");
		this.hspNameField.setColumns(20);
		this.optionPanel.add(this.hspNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0,
				0, 0), 0, 0));
		this.filterPanel = new JPanel();
		GridBagLayout filterLayout = new GridBagLayout();
		// Same seven-column grid as the option panel: shop number in columns 1-2 and product
		// category in 4-5.
		int[] widths2 = new int[7];
		widths2[0] = 5;
		widths2[3] = 5;
		widths2[6] = 5;
		filterLayout.columnWidths = widths2;
		int[] heights2 = new int[2];
		heights2[1] = 5;
		filterLayout.rowHeights = heights2;
		this.filterPanel.setLayout(filterLayout);
		this.filterPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_CONDITIONS"), 0, 0, null, null));
		this.headerPanel.add(this.filterPanel, "South");
		this.shopNumLabel = new JLabel();
		this.filterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0,
				0, 0), 0, 0));
		this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		this.shopNumPanel = new JPanel();
		this.filterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0,
				0, 0), 0, 0));
		this.shopNumPanel.setLayout(new BorderLayout());
		this.shopNumField = new JTextField();
		this.shopNumPanel.add(this.shopNumField);
		this.shopNumSearchButton = new JButton();
		// The shop and category fields are plain JTextFields bound to no dataset; the refresh
		// worker reads their text directly.
		this.shopNumSearchButton.addActionListener(new ShopNumFilterButtonActionListener());
		this.shopNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopNumSearchButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		this.shopNumPanel.add(this.shopNumSearchButton, "East");
		this.prodCatLabel = new JLabel();
		this.prodCatLabel.setText(DataModel.getDefault().getLabel("PROD_CAT"));
		this.filterPanel.add(this.prodCatLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5,
				5, 0), 0, 0));
		this.prodCatPanel = new JPanel();
		this.prodCatPanel.setLayout(new BorderLayout());
		this.filterPanel.add(this.prodCatPanel, new GridBagConstraints(5, 0, 1, 1, 0.5D, 0.0D, 10, 2, new Insets(0, 0,
				5, 5), 0, 0));
		this.prodCatField = new JTextField();
		this.prodCatField.setColumns(8);
		this.prodCatField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		this.prodCatPanel.add(this.prodCatField);
		this.prodCatSearchButton = new JButton();
		this.prodCatSearchButton.addActionListener(new ProdCatFilterButtonActionListener());
		this.prodCatSearchButton.setMargin(new Insets(0, 0, 0, 0));
		this.prodCatSearchButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		this.prodCatPanel.add(this.prodCatSearchButton, "East");
		this.listPanel = new JPanel();
		this.listPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
		this.listPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.listPanel, "Center");
		this.tableScrollPane = new TableScrollPane();
		this.listPanel.add(this.tableScrollPane);
		this.resultTable = new JdbTable();
		this.resultTable.setName("resultTable");
		this.resultTable.setDataSet(this.resultDataSet);
		this.tableScrollPane.setViewportView(this.resultTable);
		// Preferred size is 30 by 15 row heights; for example, a 16-pixel row height gives 480 by
		// 240 pixels.
		this.tableScrollPane.setPreferredSize(new Dimension(this.resultTable.getRowHeight() * 30, this.resultTable
				.getRowHeight() * 15));
		this.summaryPanel = new JPanel();
		GridBagLayout summaryLayout = new GridBagLayout();
		// Thirteen columns with gaps at 0, 3, 6, 9 and 12 give four label-field pairs at 1-2, 4-5,
		// 7-8 and 10-11, one for each total.
		int[] widths1 = new int[13];
		widths1[0] = 5;
		widths1[3] = 5;
		widths1[6] = 5;
		widths1[9] = 5;
		widths1[12] = 5;
		summaryLayout.columnWidths = widths1;
		int[] heights1 = new int[2];
		heights1[1] = 5;
		summaryLayout.rowHeights = heights1;
		this.summaryPanel.setLayout(summaryLayout);
		this.summaryPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"), new Object[] { DataModel
						.getDefault().getCaption("SUMMARY") }), 0, 0, null, null));
		this.contentPanel.add(this.summaryPanel, "South");
		this.ttlQtyLabel = new JLabel();
		this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("HSP.TTL_QTY"));
		this.summaryPanel.add(this.ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0,
				0, 0), 0, 0));
		this.ttlQtyField = new JdbTextField();
		this.ttlQtyField.setEditable(false);
		this.ttlQtyField.setColumns(10);
		// Bound to the aggregate column, so the shown total follows resultDataSet each time the
		// refresh hook reloads it.
		this.ttlQtyField.setDataSet(this.resultDataSet);
		this.ttlQtyField.setColumnName("TTL_QTY");
		this.summaryPanel.add(this.ttlQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.ttlFinQtyLabel = new JLabel();
		this.ttlFinQtyLabel.setText(DataModel.getDefault().getLabel("HSP.TTL_FIN_QTY"));
		this.summaryPanel.add(this.ttlFinQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0,
				0, 0, 0), 0, 0));
		this.ttlFinQtyField = new JdbTextField();
		this.ttlFinQtyField.setEditable(false);
		this.ttlFinQtyField.setColumns(10);
		this.ttlFinQtyField.setDataSet(this.resultDataSet);
		this.ttlFinQtyField.setColumnName("TTL_FIN_QTY");
		this.summaryPanel.add(this.ttlFinQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0,
				0, 0, 0), 0, 0));
		this.ttlValLabel = new JLabel();
		this.ttlValLabel.setText(DataModel.getDefault().getLabel("HSP.TTL_VAL"));
		this.summaryPanel.add(this.ttlValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0,
				0, 0), 0, 0));
		this.ttlValField = new JdbTextField();
		this.ttlValField.setEditable(false);
		this.ttlValField.setColumns(10);
		this.ttlValField.setDataSet(this.resultDataSet);
		this.ttlValField.setColumnName("TTL_VAL");
		this.summaryPanel.add(this.ttlValField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0,
				0, 0), 0, 0));
		this.ttlFinValLabel = new JLabel();
		this.ttlFinValLabel.setText(DataModel.getDefault().getLabel("HSP.TTL_FIN_VAL"));
		this.summaryPanel.add(this.ttlFinValLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(
				0, 0, 0, 0), 0, 0));
		this.ttlFinValField = new JdbTextField();
		this.ttlFinValField.setEditable(false);
		this.ttlFinValField.setColumns(10);
		this.ttlFinValField.setDataSet(this.resultDataSet);
		this.ttlFinValField.setColumnName("TTL_FIN_VAL");
		this.summaryPanel.add(this.ttlFinValField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(
				0, 0, 0, 0), 0, 0));
		// Passed to the worker in the constructor and on first open; nothing else is added to it
		// here.
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(this.bottomPanel, "South");
	}

	/**
	 * Toolbar close action; the button shows only the icon because its text is blanked after
	 * setAction.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon resource is loaded only at run time, not in a GUI designer.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// doDefaultCloseAction fires the closing event, which ThisInternalFrameListener
			// handles.
			ShopSalesPlanAssessFrame.this.doDefaultCloseAction();
		}
	}

	/**
	 * A double click on the plan number field opens the chosen plan's document.
	 */
	private class HspNumSearchFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Single clicks are ignored, and with an empty number there is no plan to open.
			if (e.getClickCount() >= 2) {
				if (!ShopSalesPlanAssessFrame.this.hspDataSet.getString("HSP_NUM").equals("")) {
					// The plan is keyed by UNIT_ID plus HSP_NUM, which the change listener copies
					// into hspDataSet together.
					Object[] keys = { ShopSalesPlanAssessFrame.this.hspDataSet.getBigDecimal("UNIT_ID"),
							ShopSalesPlanAssessFrame.this.hspDataSet.getString("HSP_NUM") };

					DocHelper.showByKey(ShopSalesPlanAssessFrame.this, "HSP", keys);
				}
			}
		}
	}

	/**
	 * Checks each new HSP_NUM value and fills the rest of the row from the matching plan.
	 */
	private class OptionDataSetHspNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value) throws Exception {
			// Empty input clears the number and the name; UNIT_ID keeps its last value.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				ShopSalesPlanAssessFrame.this.hspDataSet.setAssignedNull("HSP_NUM");
				ShopSalesPlanAssessFrame.this.hspDataSet.setAssignedNull("HSP_NAME");
			} else {
				// A plan picked in customEdit carries the same number as the value, so the server
				// call is skipped. A typed number, or one that differs from the picked record, is
				// looked up by owner id and number.
				if ((ShopSalesPlanAssessFrame.this.selectedHsp == null)
						|| (!ShopSalesPlanAssessFrame.this.selectedHsp.getField("HSP_NUM").getString().equals(
								value.getString()))) {
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

					ShopSalesPlan stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(ShopSalesPlan.class);
					VariantHolder result = new VariantHolder();
					// The service fills the first slot of this two-slot array, and only record 0
					// of that first set is used.
					result.value = new TransientRecordSet[] { new TransientRecordSet(), null };
					VariantHolder errorCode = new VariantHolder();

					try {
						// A false return means the lookup failed, with the message in errorCode.
						// That message, or any other exception, becomes a DataAwareException tied
						// to hspNumField, which rejects the value.
						if (!stub.get(new Object[] { ownerId, value.getString() }, result, errorCode)) {
							throw new Exception((String) errorCode.value);
						}

						ShopSalesPlanAssessFrame.this.selectedHsp = ((RecordSet[]) result.value)[0].getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column,
								ShopSalesPlanAssessFrame.this.hspNumField);
					}
				}

				// Copies the full key and the name, so the double-click handler and the name field
				// refer to the same plan.
				ShopSalesPlanAssessFrame.this.hspDataSet.setBigDecimal("UNIT_ID", ShopSalesPlanAssessFrame.this.selectedHsp
						.getField("UNIT_ID").getNumber());
				ShopSalesPlanAssessFrame.this.hspDataSet.setString("HSP_NUM", ShopSalesPlanAssessFrame.this.selectedHsp
						.getField("HSP_NUM").getString());
				ShopSalesPlanAssessFrame.this.hspDataSet.setString("HSP_NAME", ShopSalesPlanAssessFrame.this.selectedHsp
						.getField("HSP_NAME").getString());

				// Reset so that a later edit to a different number does not reuse this record.
				ShopSalesPlanAssessFrame.this.selectedHsp = null;
			}
		}
	}

	/**
	 * Search-button handler: it opens the HSP picker limited by a condition tree and returns the
	 * chosen number as the new column value.
	 */
	private class OptionDataSetHspNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			// The tree reads (PROGRESS = CK OR PROGRESS = AD) AND EFFECTIVE = T AND SUSPENDED = F
			// AND CANCELLED = F, with the OR node as a child of the AND root.
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			ConditionJointNode orNode = new ConditionJointNode("OR");
			conditionTree.addChildLast(conditionTree.getRoot(), orNode);
			ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			leaf.setString("CK");
			conditionTree.addChildLast(orNode, leaf);
			leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			leaf.setString("AD");
			conditionTree.addChildLast(orNode, leaf);
			leaf = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
			leaf.setString("T");
			conditionTree.addChildLast(conditionTree.getRoot(), leaf);
			leaf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			leaf.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), leaf);
			leaf = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			leaf.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), leaf);

			RecordSet recordSet;
			// A null result means nothing was chosen and null is returned. Otherwise record 0 is
			// stored in selectedHsp before returning, so validate finds it there.
			if ((recordSet = DocHelper.select(ShopSalesPlanAssessFrame.this, "HSP", conditionTree, false, true)) != null) {
				ShopSalesPlanAssessFrame.this.selectedHsp = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);
				result.setString(ShopSalesPlanAssessFrame.this.selectedHsp.getField("HSP_NUM").getString());

				return result;
			}
			return null;
		}
	}

	/**
	 * Adds product category ids from the picker to the ones already in prodCatField.
	 */
	private class ProdCatFilterButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RecordSet recordSet;
			if ((recordSet = new ProductCategoryFrame().select(ShopSalesPlanAssessFrame.this, false, true)) != null) {
				// ElementList is seeded with the field's current text, so earlier entries are kept
				// and the picked ids are added to them.
				ElementList prodCatList = new ElementList(ShopSalesPlanAssessFrame.this.prodCatField.getText());

				for (int i = 0; i < recordSet.recordCount(); i++) {
					prodCatList.add(recordSet.getRecord(i).getField("PROD_CAT_ID").getString());
				}

				ShopSalesPlanAssessFrame.this.prodCatField.setText(prodCatList.toString());
			}
		}
	}

	/**
	 * Runs the assessment report for the plan number in hspNumField and reloads the grid.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// The plan number is required; blank or whitespace-only text stops here with an error
			// dialog and no server call.
			if (ShopSalesPlanAssessFrame.this.hspNumField.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(ShopSalesPlanAssessFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								new Object[] { DataModel.getDefault().getCaption("HSP.HSP_NUM") }),
						ShopSalesPlanAssessFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}

			ShopSalesPlanAssessFrame.this.worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object returnValue = null;

					// The filters are the trimmed text of the two fields, so an empty field sends
					// an empty string, not null.
					HashMap filters = new HashMap();
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
					filters.put("SHOP_NUM", ShopSalesPlanAssessFrame.this.shopNumField.getText().trim());
					filters.put("PROD_CAT_ID", ShopSalesPlanAssessFrame.this.prodCatField.getText().trim());

					VariantHolder returnCode = new VariantHolder();
					VariantHolder result = new VariantHolder();

					ShopSalesPlanAssess stub = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(ShopSalesPlanAssess.class);

					result.value = new TransientRecordSet();
					// The plan number comes from the field text, not from hspDataSet; a false
					// return throws a RemoteException with the message from returnCode.
					if (!stub.report(ownerId, ShopSalesPlanAssessFrame.this.hspNumField.getText().trim(), filters, result,
							returnCode)) {
						throw new RemoteException((String) returnCode.value);
					}

					returnValue = result.value;

					return returnValue;
				}
			});

			ShopSalesPlanAssessFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object returnValue) {
					// The hook clears itself so that a later start does not run it again for an
					// unrelated job.
					ShopSalesPlanAssessFrame.this.worker.setHook(null);

					// Only a non-null result replaces the rows; empty() runs first to remove the
					// previous report so rows do not pile up.
					if (returnValue != null) {
						ShopSalesPlanAssessFrame.this.resultDataSet.empty();

						DataSetHelper.loadFromRecordSet(ShopSalesPlanAssessFrame.this.resultDataSet, (RecordSet) returnValue);
					}
				}
			});

			ShopSalesPlanAssessFrame.this.worker.start();
		}
	}

	/**
	 * Fills shopNumField from the unit picker, replacing whatever was typed there.
	 */
	private class ShopNumFilterButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RecordSet recordSet;
			// The picker is scoped by the owner id from the session environment and the string
			// SS;SM; a null result leaves the field as it was.
			if ((recordSet = SysOwnerUnitSelectDialog.select(ShopSalesPlanAssessFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "SS;SM", null, true, true)) != null) {
				String numbers = "";

				// Joins the UNIT_NUM values with semicolons, for example A1 and B2 give A1;B2,
				// with no separator before the first value.
				for (int i = 0; i < recordSet.recordCount(); i++) {
					if (i == 0) {
						numbers = recordSet.getRecord(i).getField("UNIT_NUM").getString();
					} else {
						numbers = numbers + ";" + recordSet.getRecord(i).getField("UNIT_NUM").getString();
					}
				}

				// A non-null set with no records sets the field to an empty string.
				ShopSalesPlanAssessFrame.this.shopNumField.setText(numbers);
			}
		}
	}

	/**
	 * Runs the access check once on open and releases the worker and windows on close.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!ShopSalesPlanAssessFrame.this.firstOpen) {
				return;
			}

			// Attaches the worker before setting its job, with the same arguments the constructor
			// used.
			ShopSalesPlanAssessFrame.this.worker.attachDesktop(ShopSalesPlanAssessFrame.this.getTitle(), 3,
					ShopSalesPlanAssessFrame.this.bottomPanel, new Component[] { ShopSalesPlanAssessFrame.this.toolBar,
							ShopSalesPlanAssessFrame.this.mainPanel });

			ShopSalesPlanAssessFrame.this.worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					ShopSalesPlanAssessFrame.this.checkUserAccess();

					return null;
				}
			});

			ShopSalesPlanAssessFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object object) {
					ShopSalesPlanAssessFrame.this.worker.setHook(null);
					// Also clears the corrector and resumer, so nothing set up for this access job
					// carries into the next refresh.
					ShopSalesPlanAssessFrame.this.worker.setCorrector(null);
					ShopSalesPlanAssessFrame.this.worker.setResumer(null);

					// Marked done only here, after the check has returned.
					ShopSalesPlanAssessFrame.this.firstOpen = false;

					if (!ShopSalesPlanAssessFrame.this.accessGranted) {
						// Without access, fires an internal frame event with id 25550 and skips
						// the rest of the hook.
						ShopSalesPlanAssessFrame.this.fireInternalFrameEvent(25550);
						return;
					}
				}
			});

			ShopSalesPlanAssessFrame.this.worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Interrupts any running job first, then disposes the frame.
			ShopSalesPlanAssessFrame.this.worker.interrupt();

			ShopSalesPlanAssessFrame.this.dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// Disposes the window that holds the toolbar, but only if its top-level ancestor is a
			// Window.
			Container container = ShopSalesPlanAssessFrame.this.toolBar.getTopLevelAncestor();
			if ((container instanceof Window)) {
				((Window) container).dispose();
			}
		}
	}
}
