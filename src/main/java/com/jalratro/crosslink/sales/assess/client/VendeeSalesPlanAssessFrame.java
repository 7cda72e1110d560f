/*
 * Lets a user choose an ESP number, optionally narrow it by vendee numbers and product categories,
 * and run a remote VendeeSalesPlanAssess report whose rows fill a read-only table with summed
 * totals underneath. The first time the frame opens, one shared VisibleWireWorker runs prepareData
 * and checkPermission. Its hook then formats the vendee field and closes the frame when the
 * permission check or the formatting fails. The ESP number lives in espDataSet: a custom edit
 * listener picks a record and parks it in selectedRecord, and a change listener consumes it (or
 * fetches one remotely) to fill UNIT_ID, ESP_NUM and CSP_NAME. Refresh requires that number and
 * reloads resultDataSet, and double-clicks open the related documents.
 */
package com.jalratro.crosslink.sales.assess.client;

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
import com.jalratro.crosslink.sales.assess.intf.VendeeSalesPlan;
import com.jalratro.crosslink.sales.assess.intf.VendeeSalesPlanAssess;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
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
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class VendeeSalesPlanAssessFrame extends FunctionFrame {
	private JdbButton espNumFindButton;
	private JLabel vendeeNumLabel;
	private JButton vendeeNumFindButton;
	private JTextField vendeeNumField;
	private JLabel prodCatLabel;
	private JButton prodCatFindButton;
	private JTextField prodCatField;
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private JPanel bottomPanel;
	private JLabel espNumLabel;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;
	private StorageDataSet espDataSet;
	private JdbTextField espNumField;
	private StorageDataSet resultDataSet;
	private JPanel filterPanel;
	private JPanel centerPanel;
	/**
	 * Guards internalFrameOpened so the startup work runs once; the open hook sets it to false
	 * after the worker finishes.
	 */
	private boolean firstOpen = true;
	/**
	 * Hand-off between the custom edit listener, which stores the picked record, and the ESP
	 * number validator, which copies from it and then clears it back to null.
	 */
	private Record selectedRecord = null;
	/**
	 * One worker is shared by the startup work and every refresh; each run installs its own Worker
	 * and Hook before start, and each hook detaches itself when it fires.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	private JLabel cspNameLabel;
	private JdbTextField cspNameField;
	private JPanel optionPanel;
	private JPanel northPanel;
	private JPanel mainPanel;
	private JPanel resultPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable resultTable;
	private JPanel espNumPanel;
	private JPanel vendeeNumPanel;
	private JPanel prodCatPanel;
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
	 * Starts true and is overwritten by checkPermission on the worker; the open hook reads it only
	 * after that work has completed.
	 */
	private boolean authorized = true;

	/**
	 * Any exception from buildUi is printed and swallowed, so the frame still packs and is created
	 * even if part of the layout was not built.
	 */
	public VendeeSalesPlanAssessFrame() {
		super();
		setBounds(0, 0, 800, 400);

		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		UIHelper.enableHyperlink(espNumLabel, true);
	}

	/**
	 * Returns null, so the open hook passes null to applyVendeeNumFormat, which does not read its
	 * argument.
	 */
	private Object prepareData() throws Exception {
		return null;
	}

	/**
	 * Installs a fresh uppercase DBPlainDocument, so letters typed afterwards are upper-cased; any
	 * text already in the field is dropped with the old document. Runs from the open hook, not
	 * from buildUi.
	 */
	private void applyVendeeNumFormat(Object data) {
		DBPlainDocument doc = new DBPlainDocument(CharacterCase.upperCase, -1);
		this.vendeeNumField.setDocument(doc);
	}

	/**
	 * Stores the validation result for the function key in authorized; the message written into
	 * mHolder is not read here.
	 */
	private void checkPermission() throws Exception {
		VariantHolder mHolder = new VariantHolder();

		this.authorized = SysUserPaHelper.validate(null,
				"VENDEE_SALES_PLAN_ASSESS", Global.UNKNOWN_ID, mHolder);
	}

	private void buildUi() throws Exception {
		// instantiate data object
		Column colUnitId = new Column();
		colUnitId.setVisible(0);
		colUnitId.setModel("ESP_DTL.UNIT_ID");
		Column colEspNum = new Column();
		colEspNum.setVisible(0);
		colEspNum.setModel("ESP_DTL.ESP_NUM");
		Column colVendeeId = new Column();
		colVendeeId.setVisible(0);
		colVendeeId.setModel("ESP_DTL.VENDEE_ID");
		Column colVendeeNum = new Column();
		colVendeeNum.setModel("VENDEE.VENDEE_NUM");
		Column colVendeeName = new Column();
		colVendeeName.setModel("VENDEE.VENDEE_NAME");
		Column colQty = new Column();
		colQty.setModel("ESP_DTL.QTY");
		Column colVal = new Column();
		colVal.setModel("ESP_DTL.VAL");
		Column colFinQty = new Column();
		colFinQty.setModel("ESP_DTL.FIN_QTY");
		Column colFinVal = new Column();
		colFinVal.setModel("ESP_DTL.FIN_VAL");
		Column colQtyCprt = new Column();
		colQtyCprt.setModel("ESP_DTL.QTY_CPRT");
		Column colValCprt = new Column();
		colValCprt.setModel("ESP_DTL.VAL_CPRT");
		Column colRemarks = new Column();
		colRemarks.setModel("ESP_DTL.REMARKS");

		Column colTtlQty = new Column();
		colTtlQty.setModel("ESP_DTL.QTY");
		colTtlQty.setColumnName("TTL_QTY");
		// Each TTL column sums one detail column over the whole dataset (no group columns), so
		// every row carries the same total. For example, rows with QTY 10 and 15 give TTL_QTY 25
		// on both rows, which lets the summary fields show it whatever row is current.
		colTtlQty.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		colTtlQty.setCalcType(2);
		colTtlQty.setVisible(0);
		Column colTtlFinQty = new Column();
		colTtlFinQty.setModel("ESP_DTL.FIN_QTY");
		colTtlFinQty.setColumnName("TTL_FIN_QTY");
		colTtlFinQty.setAgg(new AggDescriptor(null, "FIN_QTY",
				new SumAggOperator()));
		colTtlFinQty.setCalcType(2);
		colTtlFinQty.setVisible(0);
		Column colTtlVal = new Column();
		colTtlVal.setModel("ESP_DTL.VAL");
		colTtlVal.setColumnName("TTL_VAL");
		colTtlVal.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		colTtlVal.setCalcType(2);
		colTtlVal.setVisible(0);
		Column colTtlFinVal = new Column();
		colTtlFinVal.setModel("ESP_DTL.FIN_VAL");
		colTtlFinVal.setColumnName("TTL_FIN_VAL");
		colTtlFinVal.setAgg(new AggDescriptor(null, "FIN_VAL",
				new SumAggOperator()));
		colTtlFinVal.setCalcType(2);
		colTtlFinVal.setVisible(0);

		resultDataSet = new StorageDataSet();
		resultDataSet
				.setColumns(new Column[] { colUnitId, colEspNum, colVendeeId,
						colVendeeNum, colVendeeName, colQty, colVal, colFinQty,
						colFinVal, colQtyCprt, colValCprt, colRemarks,
						colTtlQty, colTtlFinQty, colTtlVal, colTtlFinVal });
		resultDataSet.open();
		// The result set is filled only by the refresh hook; the user cannot edit rows in the
		// table.
		resultDataSet.setEditable(false);

		// The local variables are reused for new Column objects; the earlier ones now belong to
		// resultDataSet and must not be shared with espDataSet.
		colUnitId = new Column();
		colUnitId.setModel("ESP.UNIT_ID");
		colUnitId.setVisible(0);
		colEspNum = new Column();
		// The custom edit listener supplies a value from a document picker, and the change
		// listener validates every new ESP_NUM value, picked or typed, and fills the other
		// columns.
		colEspNum.addColumnCustomEditListener(new OptionDataSetEspNumColumnCustomEditListener());
		colEspNum.addColumnChangeListener(new OptionDataSetEspNumColumnChangeListener());
		colEspNum.setModel("ESP_DTL.ESP_NUM");
		Column colCspName = new Column();
		colCspName.setModel("ESP.CSP_NAME");

		espDataSet = new StorageDataSet();
		espDataSet.setColumns(new Column[] { colUnitId, colEspNum, colCspName });
		espDataSet.open();

		this.getContentPane().setLayout(new BorderLayout());
		// Closing does nothing by default; ThisInternalFrameListener handles the closing event,
		// interrupting the worker and disposing the frame.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"ASSESS_OF"), DataModel.getDefault().getCaption("ESP")));

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(this.closeAction);
		// Clears the action's caption so the button shows only the icon; the action's short
		// description still serves as the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		centerPanel.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(northPanel, BorderLayout.NORTH);

		optionPanel = new JPanel();
		GridBagLayout jPanel1Layout = new GridBagLayout();
		jPanel1Layout.rowHeights = new int[] { 0, 5 };
		// Columns 0, 3 and 6 are 5-pixel gutters, so the two label/field pairs sit at columns 1-2
		// and 4-5, matching the gridx values used below.
		jPanel1Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		optionPanel.setLayout(jPanel1Layout);
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		northPanel.add(optionPanel, BorderLayout.NORTH);

		espNumLabel = new JLabel();
		espNumLabel.setForeground(SystemColor.activeCaption);
		optionPanel.add(espNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		espNumLabel.setText(DataModel.getDefault().getLabel("ESP.ESP_NUM"));

		espNumPanel = new JPanel();
		espNumPanel.setLayout(new BorderLayout());
		optionPanel.add(espNumPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bound to espDataSet's ESP_NUM, so typed input passes through the column's change
		// listener, and a double-click opens the selected document.
		espNumField = new JdbTextField();
		espNumField.addMouseListener(new EspNumSearchFieldMouseListener());
		espNumField.setColumns(10);
		espNumField.setDataSet(espDataSet);
		espNumField.setColumnName("ESP_NUM");
		espNumPanel.add(espNumField);
		espNumFindButton = new JdbButton();
		// Bound to the same column as espNumField, so it acts on espDataSet's ESP_NUM value rather
		// than through an ActionListener of its own.
		espNumFindButton.setDataSet(espDataSet);
		espNumFindButton.setColumnName("ESP_NUM");
		espNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		espNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		espNumPanel.add(espNumFindButton, BorderLayout.EAST);

		cspNameLabel = new JLabel();
		cspNameLabel.setText(DataModel.getDefault().getLabel("ESP.CSP_NAME"));
		optionPanel.add(cspNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		cspNameField = new JdbTextField();
		// Read-only; it is filled only when the ESP_NUM validator writes CSP_NAME or clears it.
		cspNameField.setEditable(false);
		cspNameField.setDataSet(espDataSet);
		cspNameField.setColumnName("CSP_NAME");
		cspNameField.setColumns(20);
		optionPanel.add(cspNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		filterPanel = new JPanel();
		GridBagLayout jPanel3Layout = new GridBagLayout();
		jPanel3Layout.rowHeights = new int[] { 0, 5 };
		jPanel3Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		filterPanel.setLayout(jPanel3Layout);
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		northPanel.add(filterPanel, BorderLayout.CENTER);

		vendeeNumLabel = new JLabel();
		filterPanel.add(vendeeNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		vendeeNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NUM"));

		vendeeNumPanel = new JPanel();
		vendeeNumPanel.setLayout(new BorderLayout());
		filterPanel.add(vendeeNumPanel, new GridBagConstraints(2, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// A plain JTextField, not bound to a dataset; its text is sent as the VENDEE_NUM criterion
		// on refresh, and its uppercase document is installed by the open hook.
		vendeeNumField = new JTextField();
		vendeeNumField.setColumns(10);
		vendeeNumPanel.add(vendeeNumField);
		vendeeNumFindButton = new JButton();
		vendeeNumFindButton
				.addActionListener(new VendeeNumFilterButtonActionListener());
		vendeeNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		vendeeNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		vendeeNumPanel.add(vendeeNumFindButton, BorderLayout.EAST);

		prodCatLabel = new JLabel();
		prodCatLabel.setText(DataModel.getDefault().getLabel("PROD_CAT"));
		filterPanel
				.add(prodCatLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));

		prodCatPanel = new JPanel();
		prodCatPanel.setLayout(new BorderLayout());
		filterPanel
				.add(prodCatPanel, new GridBagConstraints(5, 0, 1, 1, 0.5, 0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 5), 0, 0));

		prodCatField = new javax.swing.JTextField();
		prodCatField.setColumns(8);
		// Uppercases typed product category text in the same way as the vendee field, but it is
		// installed here at build time.
		prodCatField
				.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		prodCatPanel.add(prodCatField);
		prodCatFindButton = new JButton();
		prodCatFindButton.addActionListener(new ProdCatFilterButtonActionListener());
		prodCatFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodCatFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		prodCatPanel.add(prodCatFindButton, BorderLayout.EAST);

		resultPanel = new JPanel();
		resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("RESULT_OF"),
				DataModel.getDefault().getCaption("ASSESS")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		resultPanel.setLayout(new BorderLayout());
		mainPanel.add(resultPanel, BorderLayout.CENTER);
		tableScrollPane = new TableScrollPane();
		resultPanel.add(tableScrollPane);
		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.addMouseListener(new EncashTableMouseListener());
		// The table shows resultDataSet directly, so the hidden columns stay out of view while the
		// double-click handler can still read UNIT_ID and ESP_NUM from the current row.
		resultTable.setDataSet(resultDataSet);
		tableScrollPane.setViewportView(resultTable);
		// The preferred size scales with the row height: for a row height of 16 the pane asks for
		// 480 by 240 pixels.
		tableScrollPane.setPreferredSize(new java.awt.Dimension(resultTable
				.getRowHeight() * 30, resultTable.getRowHeight() * 15));

		summaryPanel = new JPanel();
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		summaryPanelLayout.rowHeights = new int[] { 0, 5 };
		// Four label/field pairs at columns 1-2, 4-5, 7-8 and 10-11, separated by 5-pixel gutters
		// at columns 0, 3, 6, 9 and 12.
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5, 0, 0, 5 };
		summaryPanel.setLayout(summaryPanelLayout);
		summaryPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SUMMARY")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		mainPanel.add(summaryPanel, BorderLayout.SOUTH);

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_QTY"));
		summaryPanel.add(ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(10);
		// Shows the TTL_QTY aggregate of the current row, which holds the total of all rows.
		ttlQtyField.setDataSet(resultDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		summaryPanel.add(ttlQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlFinQtyLabel = new JLabel();
		ttlFinQtyLabel.setText(DataModel.getDefault().getLabel(
				"ESP.TTL_FIN_QTY"));
		summaryPanel.add(ttlFinQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		ttlFinQtyField = new JdbTextField();
		ttlFinQtyField.setEditable(false);
		ttlFinQtyField.setColumns(10);
		ttlFinQtyField.setDataSet(resultDataSet);
		ttlFinQtyField.setColumnName("TTL_FIN_QTY");
		summaryPanel.add(ttlFinQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_VAL"));
		summaryPanel.add(ttlValLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		ttlValField = new JdbTextField();
		ttlValField.setEditable(false);
		ttlValField.setColumns(10);
		ttlValField.setDataSet(resultDataSet);
		ttlValField.setColumnName("TTL_VAL");
		summaryPanel.add(ttlValField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlFinValLabel = new JLabel();
		ttlFinValLabel.setText(DataModel.getDefault().getLabel(
				"ESP.TTL_FIN_VAL"));
		summaryPanel.add(ttlFinValLabel, new GridBagConstraints(10, 0, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlFinValField = new JdbTextField();
		ttlFinValField.setEditable(false);
		ttlFinValField.setColumns(10);
		ttlFinValField.setDataSet(resultDataSet);
		ttlFinValField.setColumnName("TTL_FIN_VAL");
		summaryPanel.add(ttlFinValField, new GridBagConstraints(11, 0, 1, 1,
				1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Left empty here; the open handler passes it to worker.attachDesktop together with the
		// toolbar and the center panel.
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Opens the owner unit selector for the current OWNER_ID with type "VE" and replaces the
	 * vendee field with the chosen UNIT_NUM values joined by semicolons. For example, A01 and B02
	 * become "A01;B02". A null result (a cancelled dialog) leaves the field unchanged, and an
	 * empty record set clears it.
	 */
	private class VendeeNumFilterButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RecordSet vendeeRs;
			if ((vendeeRs = SysOwnerUnitSelectDialog.select(
					VendeeSalesPlanAssessFrame.this, (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"),
					"VE", null, true, true)) != null) {

				String sVendeeNum = "";
				for (int i = 0; i < vendeeRs.recordCount(); i++) {
					if (i == 0) {
						sVendeeNum = vendeeRs.getRecord(i).getField("UNIT_NUM")
								.getString();
					} else {
						sVendeeNum = sVendeeNum
								+ ";"
								+ vendeeRs.getRecord(i).getField("UNIT_NUM")
								.getString();
					}
				}

				vendeeNumField.setText(sVendeeNum);
			}
		}
	}

	/**
	 * Unlike the vendee picker, this adds to the existing text: the current field content seeds
	 * the ElementList, each chosen PROD_CAT_ID is added, and the list's string form is written
	 * back. A null selection leaves the field as it was.
	 */
	private class ProdCatFilterButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RecordSet prodCatRs;
			if ((prodCatRs = new ProductCategoryFrame().select(
					VendeeSalesPlanAssessFrame.this, false, true)) != null) {
				ElementList idList = new ElementList(prodCatField.getText());
				for (int i = 0; i < prodCatRs.recordCount(); i++) {
					idList.add(prodCatRs.getRecord(i).getField("PROD_CAT_ID")
							.getString());
				}

				prodCatField.setText(idList.toString());
			}
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			// The icon is loaded only outside design time; the caption and tooltip are set either
			// way.
			if (!Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		public void actionPerformed(ActionEvent ae) {
			// An ESP number is required: a blank or whitespace-only value shows the required-field
			// message and returns before any remote call.
			if (espNumField.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(
						VendeeSalesPlanAssessFrame.this, MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_FIELD_IS_REQUIRED"), DataModel
										.getDefault().getCaption("ESP.ESP_NUM")),
						VendeeSalesPlanAssessFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);

				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder mHolder;
					VariantHolder rsHolder;
					VendeeSalesPlanAssess bean;
					Object result;
					HashMap criteria;
					BigDecimal ownerId;

					result = null;
					// Blank filter fields are sent as empty strings, never as null, because the
					// trimmed text is always put into the map.
					criteria = new HashMap();
					ownerId = (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID");
					criteria.put("VENDEE_NUM", vendeeNumField.getText().trim());
					criteria.put("PROD_CAT_ID", prodCatField.getText()
							.trim());

					mHolder = new VariantHolder();
					rsHolder = new VariantHolder();
					// The holder is pre-filled with an empty TransientRecordSet for the report to
					// receive rows; whatever it holds afterwards becomes the hook's result.
					rsHolder.value = new TransientRecordSet();

					bean = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(VendeeSalesPlanAssess.class);

					// A false return means the report failed; its message comes back in mHolder
					// and is thrown as a RemoteException, so the hook receives no rows.
					if (!bean.report(ownerId, espNumField.getText().trim(),
							criteria, rsHolder, mHolder)) {
						throw new RemoteException((String) mHolder.value);
					}

					return rsHolder.value;
				}

			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook detaches itself first so it fires only for this run.
					worker.setHook(null);

					if (result != null) {
						// Emptying first makes a refresh replace the previous rows instead of
						// adding to them; a null result leaves the old rows and totals in place.
						resultDataSet.empty();
						DataSetHelper.loadFromRecordSet(resultDataSet,
								(RecordSet) result);
					}
				}

			});

			worker.start();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// doDefaultCloseAction raises the closing event, and because the default close
			// operation is DO_NOTHING_ON_CLOSE, the frame is disposed only by
			// internalFrameClosing.
			VendeeSalesPlanAssessFrame.this.doDefaultCloseAction();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Only the first open runs the startup work; later open events return at once.
			if (!firstOpen) {
				return;
			}

			// Registers the worker with the frame's title, the bottom panel and the toolbar and
			// center panel before any work runs here, so both startup and refresh use this setup.
			worker.attachDesktop(getTitle(), 3,
					bottomPanel, new Component[] { toolBar, centerPanel });

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object data;

					// prepareData runs before checkPermission, and both finish before the hook
					// runs, so authorized holds the check's result when the hook reads it.
					data = prepareData();
					checkPermission();

					return data;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					boolean success;

					worker.setHook(null);

					firstOpen = false;
					success = true;

					try {
						// Any exception here marks startup as failed and is shown to the user
						// instead of being thrown.
						applyVendeeNumFormat(result);
					} catch (Exception ex) {
						success = false;
						JOptionPane.showMessageDialog(
								VendeeSalesPlanAssessFrame.this, ExceptionFormat
										.format(ex), VendeeSalesPlanAssessFrame.this
										.getTitle(), JOptionPane.ERROR_MESSAGE);
					}

					// An unauthorized user or a formatting failure closes the frame at once by
					// firing the closing event, which interrupts the worker and disposes the
					// frame.
					if (!authorized || !success) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
				}
			});

			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Stops any startup or refresh work still running before the frame is disposed.
			worker.interrupt();
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// After disposal, the toolbar's top-level ancestor is disposed if it is a Window; when
			// no Window contains it, nothing further happens.
			Container desktopPane = toolBar.getTopLevelAncestor();
			if (desktopPane instanceof Window) {
				((Window) desktopPane).dispose();
			}
		}
	}

	private class EspNumSearchFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// On a double-click with a non-empty ESP number, opens that ESP document using the key
			// UNIT_ID plus ESP_NUM taken from espDataSet.
			if (e.getClickCount() >= 2) {
				if (!espDataSet.getString("ESP_NUM").equals("")) {
					Object[] primaryKey = new Object[] {
							espDataSet.getBigDecimal("UNIT_ID"),
							espDataSet.getString("ESP_NUM") };
					DocHelper.showByKey(VendeeSalesPlanAssessFrame.this, "ESP",
							primaryKey);
				}
			}
		}
	}

	private class OptionDataSetEspNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Builds the picker condition AND(OR(PROGRESS = CK, PROGRESS = AD), EFFECTIVE = T,
		 * SUSPENDED = F, CANCELLED = F) and lets the user choose an ESP document with it.
		 */
		public Variant customEdit(DataSet ds, Column column) {
			ConditionTree condTree1;
			ConditionJointNode jtNode1;
			ConditionLeafNode lfNode1;
			ConditionLeafNode lfNode2;
			RecordSet condRecordSet;

			condTree1 = new ConditionTree();
			condTree1.setRoot(new ConditionJointNode("AND"));
			jtNode1 = new ConditionJointNode("OR");
			condTree1.addChildLast(condTree1.getRoot(), jtNode1);

			lfNode1 = new ConditionLeafNode("PROGRESS", 22, "=");
			lfNode1.setString("CK");
			condTree1.addChildLast(jtNode1, lfNode1);
			lfNode2 = new ConditionLeafNode("PROGRESS", 22, "=");
			lfNode2.setString("AD");
			condTree1.addChildLast(jtNode1, lfNode2);

			lfNode1 = new ConditionLeafNode("EFFECTIVE", 22, "=");
			lfNode1.setString("T");
			condTree1.addChildLast(condTree1.getRoot(), lfNode1);
			lfNode1 = new ConditionLeafNode("SUSPENDED", 22, "=");
			lfNode1.setString("F");
			condTree1.addChildLast(condTree1.getRoot(), lfNode1);
			lfNode1 = new ConditionLeafNode("CANCELLED", 22, "=");
			lfNode1.setString("F");
			condTree1.addChildLast(condTree1.getRoot(), lfNode1);

			if ((condRecordSet = DocHelper.select(
					VendeeSalesPlanAssessFrame.this, "ESP", condTree1, false,
					true)) != null) {
				// Only the first selected record is used; it is stored in selectedRecord so the
				// validator can fill the other columns without a second remote call.
				selectedRecord = condRecordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(selectedRecord.getField("ESP_NUM")
						.getString());
				return value;
			} else {
				// A null return means the user cancelled the picker.
				return null;
			}
		}
	}

	private class OptionDataSetEspNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// An empty value is stored as null, and both ESP_NUM and CSP_NAME are cleared, which
			// also empties the CSP name field.
			if (value.getString().length() == 0) {
				value.setNull(1);
				espDataSet.setAssignedNull("ESP_NUM");
				espDataSet.setAssignedNull("CSP_NAME");
			} else {
				// if selectedRecord hasn't been set,then retrieve it with given
				// esp_num.
				if (selectedRecord == null
						|| !selectedRecord.getField("ESP_NUM").getString()
								.equals(value.getString())) {
					VariantHolder mHolder;
					VariantHolder rsHolder;
					RecordSet[] rsArray;
					VendeeSalesPlan bean;
					BigDecimal ownerId;

					ownerId = (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID");
					bean = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(VendeeSalesPlan.class);

					rsHolder = new VariantHolder();
					rsArray = new RecordSet[2];
					// The array has two slots, and only the first is pre-filled; only that first
					// record set is read back.
					rsArray[0] = new TransientRecordSet();
					rsHolder.value = rsArray;
					mHolder = new VariantHolder();

					try {
						if (!bean.get(new Object[] { ownerId,
								value.getString() }, rsHolder, mHolder)) {
							throw new Exception((String) mHolder.value);
						}

						selectedRecord = ((RecordSet[]) rsHolder.value)[0]
								.getRecord(0);
					} catch (Exception ex) {
						// Any lookup failure is rethrown as a DataAwareException with code 1004,
						// tied to this column and espNumField, so the new value is rejected with
						// the server's message.
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, ex
										.getMessage(), column, espNumField);
					}
				}

				espDataSet.setBigDecimal("UNIT_ID", selectedRecord.getField(
						"UNIT_ID").getNumber());
				espDataSet.setString("ESP_NUM", selectedRecord.getField(
						"ESP_NUM").getString());
				espDataSet.setString("CSP_NAME", selectedRecord.getField(
						"CSP_NAME").getString());

				// Cleared after the copy so the next value is never matched against a stale pick.
				selectedRecord = null;
			}
		}
	}

	private class EncashTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A double-click opens VendeeSalesPlanFrame for the current row's UNIT_ID and ESP_NUM.
			// An empty result set does nothing.
			if (e.getClickCount() >= 2) {
				if (resultDataSet.getRowCount() > 0) {
					Object[] primaryKey = new Object[] {
							resultDataSet.getBigDecimal("UNIT_ID"),
							resultDataSet.getString("ESP_NUM") };
					new VendeeSalesPlanFrame().showByKey(
							VendeeSalesPlanAssessFrame.this, primaryKey);
				}
			}
		}
	}
}
