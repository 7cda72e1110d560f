/*
 * Shows a sales-plan assessment report in an internal frame. The user picks one plan number into a
 * small filter data set, optionally narrows by seller numbers and product categories, and presses
 * Refresh. Refresh runs a remote report call through the shared worker and loads the returned
 * records into a read-only result data set, whose summed columns feed the summary fields. On first
 * open the same worker checks the user's permission, and closes the frame if it is refused. The
 * plan picker and the plan-number validator share matchedRecord, so a picked plan is not looked up
 * remotely a second time.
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
import com.jalratro.crosslink.retail.assess.intf.SellerSalesPlan;
import com.jalratro.crosslink.retail.assess.intf.SellerSalesPlanAssess;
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
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame that ties the filter inputs, the remote report call and the result grid together;
 * all remote work goes through the single worker field.
 */
public class SellerSalesPlanAssessFrame extends FunctionFrame {
	//{{{Action declaration
	private Action closeAction = new CloseAction();
	private Action refreshAction = new RefreshAction();
	//}}}
	//{{{Bean property declaration
	private JPanel southPanel;
	private JLabel sspNumLabel;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;
	/**
	 * Holds the chosen plan's UNIT_ID, SSP_NUM and SSP_NAME. The plan-number field, its find
	 * button and the read-only name field are all bound to it.
	 */
	private StorageDataSet filterDataSet;
	private JdbTextField sspNumField;
	private JPanel filterPanel;
	private JPanel centerPanel;
	private JLabel sspNameLabel;
	private JdbTextField sspNameField;
	private JPanel optionPanel;
	private JPanel northPanel;
	private JPanel mainPanel;
	private JLabel sellerNumLabel;
	/**
	 * Not bound to any data set; Refresh reads its raw trimmed text, which the seller picker fills
	 * as semicolon-joined numbers.
	 */
	private JTextField sellerNumField;
	private JPanel listPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable resultTable;
	/**
	 * Receives the report rows in the Refresh hook; it is opened non-editable, so rows arrive only
	 * through DataSetHelper.loadFromRecordSet.
	 */
	private StorageDataSet resultDataSet;
	private JPanel sspNumPanel;
	private JdbButton sspNumFindButton;
	private JPanel sellerNumPanel;
	private JButton sellerNumFindButton;
	private JLabel prodCatLabel;
	private JPanel prodCatPanel;
	/**
	 * Free-text category list; the category picker merges its picks into the existing text through
	 * ElementList.
	 */
	private JTextField prodCatField;
	private JButton prodCatFindButton;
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
	 * Written by checkPermission inside the worker's work step and read by the hook that follows
	 * it; it stays false until a check succeeds.
	 */
	private boolean permitted = false;
	/**
	 * Guards the opened handler so attaching the worker and the permission check run only once,
	 * even if the open event fires again.
	 */
	private boolean firstOpen = true;
	/**
	 * Hand-off between the custom-edit picker, which stores the picked record, and the SSP_NUM
	 * validator, which uses it and then clears it.
	 */
	private Record matchedRecord = null;
	/**
	 * One worker is reused for the permission check and for every refresh, and each run replaces
	 * its Worker and Hook first.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	//}}}
	
	//{{{SellerSalesPlanAssessFrame() constructor
	public SellerSalesPlanAssessFrame() {
		// These are only starting bounds: pack() at the end of the constructor resizes the frame
		// to the layout's preferred size.
		this.setBounds(0, 0, 800, 400);
		
		// A failure while building the layout is only printed; construction still continues to the
		// lines below.
		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The label is styled through UIHelper; opening the plan itself is handled by
		// double-clicking sspNumField.
		UIHelper.enableHyperlink(this.sspNumLabel, true);
		// Forces upper case on the seller filter. It runs after buildLayout because the field is
		// created there.
		this.sellerNumField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		
		this.pack();
	}
	//}}}
	//{{{checkPermission() method
	private void checkPermission() throws Exception {
		// Filled by validate with the refusal reason; the outcome that matters is stored in
		// permitted.
		VariantHolder reason = new VariantHolder();

		// Checks the SELLER_SALES_PLAN_ASSESS function with Global.UNKNOWN_ID as the target id.
		this.permitted = SysUserPaHelper
				.validate(null,
						"SELLER_SALES_PLAN_ASSESS",
						Global.UNKNOWN_ID,
						reason);
	}
	//}}}
	//{{{buildLayout() method
	private void buildLayout() throws Exception {
		// The order in setColumns below sets the grid's column order. Each Column takes its
		// metadata from the TABLE.FIELD model, and bound fields and aggregates refer to it by the
		// field part, for example SSP_NUM or QTY.
		resultDataSet = new StorageDataSet();
		
		Column unitIdColumn = new Column();
		unitIdColumn.setModel("SSP.UNIT_ID");
		unitIdColumn.setVisible(0);
		
		Column sspNumColumn = new Column();
		sspNumColumn.setModel("SSP.SSP_NUM");
		sspNumColumn.setVisible(0);
		
		Column sellerIdColumn = new Column();
		sellerIdColumn.setModel("SSP_DTL.SELLER_ID");
		sellerIdColumn.setVisible(0);
		
		Column sellerNumColumn = new Column();
		sellerNumColumn.setModel("SELLER.SELLER_NUM");
		
		Column sellerNameColumn = new Column();
		sellerNameColumn.setModel("SELLER.SELLER_NAME");
		
		Column qtyColumn = new Column();
		qtyColumn.setModel("SSP_DTL.QTY");
		
		Column valColumn = new Column();
		valColumn.setModel("SSP_DTL.VAL");
		
		Column finQtyColumn = new Column();
		finQtyColumn.setModel("SSP_DTL.FIN_QTY");
		
		Column finValColumn = new Column();
		finValColumn.setModel("SSP_DTL.FIN_VAL");
		
		Column qtyCprtColumn = new Column();
		qtyCprtColumn.setModel("SSP_DTL.QTY_CPRT");
		
		Column valCprtColumn = new Column();
		valCprtColumn.setModel("SSP_DTL.VAL_CPRT");
		
		Column remarksColumn = new Column();
		remarksColumn.setModel("SSP_DTL.REMARKS");
		
		// Aggregated (summed) columns shown in the summary panel
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("HSP_DTL.QTY");
		// An explicit name keeps the four total columns apart from the QTY, FIN_QTY, VAL and
		// FIN_VAL columns they sum.
		ttlQtyColumn.setColumnName("TTL_QTY");
		ttlQtyColumn.setAgg(new AggDescriptor(null, "QTY",
                new SumAggOperator()));
		ttlQtyColumn.setCalcType(2);
		ttlQtyColumn.setVisible(0);
		
		Column ttlFinQtyColumn = new Column();
		ttlFinQtyColumn.setModel("HSP_DTL.QTY");
		ttlFinQtyColumn.setColumnName("TTL_FIN_QTY");
		ttlFinQtyColumn.setAgg(new AggDescriptor(null, "FIN_QTY",
                new SumAggOperator()));
		ttlFinQtyColumn.setCalcType(2);
		ttlFinQtyColumn.setVisible(0);
		
		Column ttlValColumn = new Column();
		ttlValColumn.setModel("SSP_DTL.VAL");
		ttlValColumn.setColumnName("TTL_VAL");
		ttlValColumn.setAgg(new AggDescriptor(null, "VAL",
                new SumAggOperator()));
		ttlValColumn.setCalcType(2);
		ttlValColumn.setVisible(0);
		
		Column ttlFinValColumn = new Column();
		ttlFinValColumn.setModel("SSP_DTL.VAL");
		ttlFinValColumn.setColumnName("TTL_FIN_VAL");
		ttlFinValColumn.setAgg(new AggDescriptor(null, "FIN_VAL",
                new SumAggOperator()));
		ttlFinValColumn.setCalcType(2);
		ttlFinValColumn.setVisible(0);
		
		resultDataSet.setColumns(new Column[] { unitIdColumn, sspNumColumn, sellerIdColumn,
				sellerNumColumn, sellerNameColumn, qtyColumn, valColumn, finQtyColumn, finValColumn,
				qtyCprtColumn, valCprtColumn, remarksColumn, ttlQtyColumn, ttlFinQtyColumn,
				ttlValColumn, ttlFinValColumn });
		// Opened empty; setEditable(false) stops grid edits, but rows can still be loaded by the
		// Refresh hook.
		resultDataSet.open();
		resultDataSet.setEditable(false);

		//OptionDataSet
		
		filterDataSet = new StorageDataSet();
		
		Column optionUnitIdColumn = new Column();
		optionUnitIdColumn.setModel("SSP.UNIT_ID");
		optionUnitIdColumn.setVisible(0);
		
		// Custom-editable so the bound JdbButton opens
		// OptionDataSetSspNumColumnCustomEditListener. The change listener then checks every new
		// value, whether typed or picked.
		Column optionSspNumColumn = new Column();
		optionSspNumColumn.setModel("SSP.SSP_NUM");
		optionSspNumColumn.setCustomEditable(true);
		optionSspNumColumn.addColumnCustomEditListener(
				new OptionDataSetSspNumColumnCustomEditListener());
		optionSspNumColumn.addColumnChangeListener(
				new OptionDataSetSspNumColumnChangeListener());
		
		Column optionSspNameColumn = new Column();
		optionSspNameColumn.setModel("SSP.SSP_NAME");
		
		filterDataSet.setColumns(new Column[] { optionUnitIdColumn, optionSspNumColumn,
				optionSspNameColumn });
		filterDataSet.open();
		
		//{{{ Adding components
		this.getContentPane().setLayout(new BorderLayout());
		// Closing is done by hand: the closing event reaches ThisInternalFrameListener, which
		// interrupts the worker and then disposes the frame.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		
		// The caption text for ASSESS_OF is used as a MessageFormat pattern, with the SSP caption
		// as its argument.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"ASSESS_OF"),
				DataModel.getDefault().getCaption("SSP")
				));
		
		//{{{toolBar
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);
		
		closeButton = new JButton();
		closeButton.setAction(this.closeAction);
		// Clearing the text after setAction leaves an icon-only button; the action's
		// SHORT_DESCRIPTION still gives the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);
		
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(this.refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		//}}}
		
		//{{{centerPanel
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);
		
		//{{{northPanel
		northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		//{{{mainPanel
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		centerPanel.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(northPanel, BorderLayout.NORTH);
		//{{{optionPanel
		optionPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gaps; labels go in columns 1 and 4, and inputs go in
		// columns 2 and 5.
		gridBagLayout1.rowHeights = new int[] { 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		optionPanel.setLayout(gridBagLayout1);
		optionPanel.setBorder(new TitledBorder(
				null, 
				DataModel.getDefault().getCaption("OPTION"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, 
				null));
		northPanel.add(optionPanel, BorderLayout.NORTH);
		sspNumLabel = new JLabel();
		sspNumLabel.setForeground(SystemColor.activeCaption);
		sspNumLabel.setText(DataModel.getDefault().getLabel("SSP.SSP_NUM"));
		optionPanel.add(sspNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		//{{{sspNumPanel
		sspNumPanel = new JPanel();
		sspNumPanel.setLayout(new BorderLayout());
		optionPanel.add(sspNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Bound to SSP_NUM, so a typed value passes through the change listener's validate. A
		// double-click opens the chosen plan.
		sspNumField = new JdbTextField();
		sspNumField.addMouseListener(new SspNumSearchFieldMouseListener());
		sspNumField.setColumns(10);
		sspNumField.setDataSet(filterDataSet);
		sspNumField.setColumnName("SSP_NUM");
		sspNumPanel.add(sspNumField, BorderLayout.CENTER);
		// Bound to the same custom-editable column, which is what makes a click run the plan
		// picker.
		sspNumFindButton = new JdbButton();
		sspNumFindButton.setDataSet(filterDataSet);
		sspNumFindButton.setColumnName("SSP_NUM");
		sspNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		sspNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		sspNumPanel.add(sspNumFindButton, BorderLayout.EAST);
		//}}}
		sspNameLabel = new JLabel();
		sspNameLabel.setText(DataModel.getDefault().getLabel("SSP.SSP_NAME"));
		optionPanel.add(sspNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		sspNameField = new JdbTextField();
		// Read-only: its value comes only from the validator copying SSP_NAME out of the matched
		// record.
		sspNameField.setEditable(false);
		sspNameField.setDataSet(filterDataSet);
		sspNameField.setColumnName("SSP_NAME");
		sspNameField.setColumns(20);
		optionPanel.add(sspNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		//}}}
		
		//{{{filterPanel
		filterPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		filterPanel.setLayout(gridBagLayout2);
		filterPanel.setBorder(new TitledBorder(
				null, 
				DataModel.getDefault().getCaption("FILTER_CONDITIONS"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, 
				null));
		northPanel.add(filterPanel, BorderLayout.SOUTH);
		sellerNumLabel = new JLabel();
		sellerNumLabel.setText(DataModel.getDefault().getLabel("SELLER.SELLER_NUM"));
		filterPanel.add(sellerNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		//{{{sellerNumPanel
		sellerNumPanel = new JPanel();
		sellerNumPanel.setLayout(new BorderLayout());
		filterPanel.add(sellerNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Plain field, so typed or picked seller numbers go through no validation before Refresh.
		sellerNumField = new JTextField();
		sellerNumField.setColumns(10);
		sellerNumPanel.add(sellerNumField, BorderLayout.CENTER);
		sellerNumFindButton = new JButton();
		sellerNumFindButton.addActionListener(new SellerNumFilterButtonActionListener());
		sellerNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		sellerNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		sellerNumPanel.add(sellerNumFindButton, BorderLayout.EAST);
		//}}}
		prodCatLabel = new JLabel();
		prodCatLabel.setText(DataModel.getDefault().getLabel("PROD_CAT"));
		filterPanel.add(prodCatLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 5, 5, 0), 0, 0));
		//{{{prodCatPanel
		prodCatPanel = new JPanel();
		prodCatPanel.setLayout(new BorderLayout());
		// Weight 0.5 here against 1.0 on the seller panel gives the seller input two thirds of the
		// extra width.
		filterPanel.add(prodCatPanel, new GridBagConstraints(5, 0, 1, 1, 0.5,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 5), 0, 0));
		prodCatField = new JTextField();
		prodCatField.setColumns(8);
		// Upper-cases category input, as the seller field does.
		prodCatField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		prodCatPanel.add(prodCatField, BorderLayout.CENTER);
		prodCatFindButton = new JButton();
		prodCatFindButton.addActionListener(new ProdCatFilterButtonActionListener());
		prodCatFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodCatFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		prodCatPanel.add(prodCatFindButton, BorderLayout.EAST);
		//}}}
		//}}}
		
		//{{{listPanel
		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(
				null, 
				DataModel.getDefault().getCaption("LIST"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, 
				null));
		listPanel.setLayout(new BorderLayout());
		mainPanel.add(listPanel, BorderLayout.CENTER);
		tableScrollPane = new TableScrollPane();
		listPanel.add(tableScrollPane, BorderLayout.CENTER);
		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setDataSet(resultDataSet);
		tableScrollPane.setViewportView(resultTable);
		
		// Preferred size is derived from row height, 30 rows wide and 15 rows tall: with a
		// 16-pixel row that is 480 by 240, and pack() uses it.
		tableScrollPane.setPreferredSize(new Dimension(
				resultTable.getRowHeight()*30,
				resultTable.getRowHeight()*15
				));
		//}}}
		//}}}
		
		//{{{summaryPanel
		summaryPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		gridBagLayout4.rowHeights = new int[] { 0, 5 };
		// Thirteen columns hold four label/field pairs at 1/2, 4/5, 7/8 and 10/11, with 5-pixel
		// gaps between them.
		gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		summaryPanel.setLayout(gridBagLayout4);
		summaryPanel.setBorder(new TitledBorder(
				null, 
				MessageFormat.format(
						DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, 
				null));
		mainPanel.add(summaryPanel, BorderLayout.SOUTH);
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_QTY"));
		summaryPanel.add(ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		ttlQtyField = new JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(10);
		// Bound to the aggregate column, so the field refreshes whenever rows are loaded and the
		// sum is recomputed.
		ttlQtyField.setDataSet(resultDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		summaryPanel.add(ttlQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlFinQtyLabel = new JLabel();
		ttlFinQtyLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_FIN_QTY"));
		summaryPanel.add(ttlFinQtyLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlFinQtyField = new JdbTextField();
		ttlFinQtyField.setEditable(false);
		ttlFinQtyField.setColumns(10);
		ttlFinQtyField.setDataSet(resultDataSet);
		ttlFinQtyField.setColumnName("TTL_FIN_QTY");
		summaryPanel.add(ttlFinQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_VAL"));
		summaryPanel.add(ttlValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		ttlValField = new JdbTextField();
		ttlValField.setEditable(false);
		ttlValField.setColumns(10);
		ttlValField.setDataSet(resultDataSet);
		ttlValField.setColumnName("TTL_VAL");
		summaryPanel.add(ttlValField, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlFinValLabel = new JLabel();
		ttlFinValLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_FIN_VAL"));
		summaryPanel.add(ttlFinValLabel, new GridBagConstraints(10, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlFinValField = new JdbTextField();
		ttlFinValField.setEditable(false);
		ttlFinValField.setColumns(10);
		ttlFinValField.setDataSet(resultDataSet);
		ttlFinValField.setColumnName("TTL_FIN_VAL");
		summaryPanel.add(ttlFinValField, new GridBagConstraints(11, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		//}}}
		
		//}}}
		
		//{{{southPanel
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
		//}}}
	}
	//}}}
	
	//{{{CloseAction inner class
	private class CloseAction extends AbstractAction {
		//{{{CloseAction() constructor
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// Skips loading the icon resource when a GUI builder instantiates the action.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}
		//}}}
		
		public void actionPerformed(ActionEvent e) {
			// With DO_NOTHING_ON_CLOSE, Swing only fires INTERNAL_FRAME_CLOSING here, so the frame
			// listener does the real dispose.
			SellerSalesPlanAssessFrame.this.doDefaultCloseAction();
		}
	}
	//}}}
	
	//{{{RefreshAction inner class
	private class RefreshAction extends AbstractAction {
		//{{{RefreshAction() constructor
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}
		//}}}
		
		public void actionPerformed(ActionEvent e) {
			// Requires a plan number. It checks the field's text, so blank or whitespace-only
			// input stops here before any remote call.
			if (sspNumField.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(
						SellerSalesPlanAssessFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence(
												"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"SSP.SSP_NUM")),
								SellerSalesPlanAssessFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
				return;
			}
			

			// work() reads the filter text, calls the report service and returns its record set;
			// the Hook set below receives that result.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Blank filters are sent as empty strings, not left out. The seller text may
					// be semicolon-joined, as the picker builds it.
					HashMap filters = new HashMap();
					// The owner id comes from the consumer environment and is passed as the
					// report's first argument.
					BigDecimal ownerID = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

					filters.put("SELLER_NUM", sellerNumField.getText().trim());
					filters.put("PROD_CAT_ID", prodCatField.getText().trim());

					VariantHolder data = new VariantHolder();
					VariantHolder reason = new VariantHolder();

					/*
					 * Get remote stub
					 */
					SellerSalesPlanAssess stub = (new RMIProxy(
							Consumer.getDefaultConsumer().getSession()))
							.newStub(SellerSalesPlanAssess.class);
					/*
					 * Perform remote invocation
					 */
					data.value = new TransientRecordSet();
					
					// A false return turns the server's reason text into the RemoteException
					// message, so work() fails instead of returning data.
					if (!stub.report(ownerID, sspNumField.getText().trim(), filters, data, reason)) {
						throw new RemoteException((String) reason.value);
					}
					
					return data.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook removes itself, so a later run of the shared worker cannot call it
					// again by mistake.
					worker.setHook(null);
					// A null result leaves the grid as it was; otherwise old rows are cleared
					// before the load, so results never pile up across refreshes.
					if (result != null) {
						resultDataSet.empty();
						DataSetHelper.loadFromRecordSet(resultDataSet, (RecordSet) result);
					}
				}
			});
			worker.start();
			
		}
	}
	//}}}
	
	//{{{ThisInternalFrameListener inner class
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Runs its body once; firstOpen is cleared only in the hook, after the check has finished.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen)
				return;
			
			// Attaches the worker to the frame with southPanel as its area; toolBar and
			// centerPanel are the components passed along with it.
			worker.attachDesktop(SellerSalesPlanAssessFrame.this.getTitle(),
					3, southPanel,
					new Component[] {
						toolBar,
						centerPanel}
			);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					checkPermission();
					
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					// Clears the corrector and resumer as well as the hook, leaving the shared
					// worker clean for Refresh.
					worker.setCorrector(null);
					worker.setResumer(null);
					firstOpen = false;
					
					// Close the frame when the user lacks permission
					if (!permitted) {
						SellerSalesPlanAssessFrame.this
								.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
				}
			});
			worker.start();
		}
		
		/**
		 * Interrupts any running work first, so it is told to stop before the frame is disposed.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			worker.interrupt();
			
			SellerSalesPlanAssessFrame.this.dispose();
		}
		
		public void internalFrameClosed(InternalFrameEvent e) {
			Container c = toolBar.getTopLevelAncestor();
			if (c instanceof Window) {
				((Window) c).dispose();
			}
		}
	}
	//}}}

	//{{{OptionDataSetSspNumColumnCustomEditListener inner class
	private class OptionDataSetSspNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Builds the picker filter: PROGRESS equal to CK or AD, and EFFECTIVE = T, SUSPENDED = F,
		 * CANCELLED = F, with the OR group ANDed with the three leaves.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant value = null;
			ConditionTree tree = new ConditionTree();
			
			tree.setRoot(new ConditionJointNode("AND"));
			ConditionJointNode node1 = new ConditionJointNode("OR");
			tree.addChildLast(tree.getRoot(), node1);
			ConditionLeafNode node11 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			node11.setString("CK");
			tree.addChildLast(node1, node11);
			ConditionLeafNode node12 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
			node12.setString("AD");
			tree.addChildLast(node1, node12);
			ConditionLeafNode node2 = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
			node2.setString("T");
			tree.addChildLast(tree.getRoot(), node2);
			ConditionLeafNode node3 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			node3.setString("F");
			tree.addChildLast(tree.getRoot(), node3);
			ConditionLeafNode node4 = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			node4.setString("F");
			tree.addChildLast(tree.getRoot(), node4);
			
			RecordSet select = null;
			
			// A null return leaves value null, which keeps the current column value. Otherwise
			// only the first selected record is used.
			select = DocHelper.select(SellerSalesPlanAssessFrame.this, "SSP", tree,
						false, true);
			if (select != null) {
				// Stored so that validate, which runs on the new value, finds the same number and
				// skips the remote lookup.
				matchedRecord = select.getRecord(0);
				value = new Variant(Variant.STRING);
				value.setString(matchedRecord.getField("SSP_NUM").getString());
			}
			
			return value;
		}
	}
	//}}}
	
	//{{{OptionDataSetSspNumColumnChangeListener inner class
	private class OptionDataSetSspNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// An emptied number sets SSP_NUM and SSP_NAME to assigned null; UNIT_ID is left as it
			// is.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				filterDataSet.setAssignedNull("SSP_NUM");
				filterDataSet.setAssignedNull("SSP_NAME");
				
				return;
			}
			
			// A remote lookup runs when the value was typed or differs from the picked record: for
			// example, picking A2 and then typing A1 fetches A1.
			if ((matchedRecord == null) || !matchedRecord.getField("SSP_NUM").getString().equals(value.getString())) {
				BigDecimal ownrId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				
				SellerSalesPlan stub = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
						.newStub(SellerSalesPlan.class);
				
				VariantHolder data = new VariantHolder();
				// The call fills the first slot, the only one read below.
				data.value = new TransientRecordSet[] {new TransientRecordSet(), null};
				VariantHolder reason = new VariantHolder();
				
				try {
					// The lookup key is the owner id plus the entered number; a false return
					// throws with the server's reason.
					if (!stub.get(new Object[] {ownrId, value.getString()}, data, reason)) {
						throw new Exception((String) reason.value);
					}
					else {
						matchedRecord = ((RecordSet[]) data.value)[0].getRecord(0);
					}
				}
				catch (Exception e) {
					// Any failure, including a lookup that finds no record, becomes an
					// INVALID_VALUE DataAwareException tied to the column and field, so the entry
					// is rejected.
					throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, sspNumField);
				}
			}
			
			// Copies all three fields from the matched record, so the stored SSP_NUM is the
			// record's value and not the raw typed text.
			filterDataSet.setBigDecimal("UNIT_ID",
					matchedRecord.getField("UNIT_ID").getNumber());
			filterDataSet.setString("SSP_NUM", 
					matchedRecord.getField("SSP_NUM").getString());
			filterDataSet.setString("SSP_NAME", 
					matchedRecord.getField("SSP_NAME").getString());
			
			// Cleared after every use, so the next edit does a fresh lookup unless the picker
			// supplies a new record.
			matchedRecord = null;
		}
	}
	//}}}
	
	//{{{SspNumSearchFieldMouseListener inner class
	private class SspNumSearchFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Acts only on a double-click while a plan number is set; a single click or an empty
			// number does nothing.
			if ((e.getClickCount() < 2) ||
					filterDataSet.getString("SSP_NUM").
					equals(""))
				return;
			
			// The plan key here is the UNIT_ID and SSP_NUM the validator copied into the filter
			// row.
			Object[] key = {
					filterDataSet.getBigDecimal("UNIT_ID") ,
					filterDataSet.getString("SSP_NUM") 
			};
			
			DocHelper.showByKey(
					SellerSalesPlanAssessFrame.this,
					"SSP",
					key);
		}
	}
	//}}}
	
	//{{{ProdCatFilterButtonActionListener inner class
	private class ProdCatFilterButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			RecordSet rs = null;
			
			// A null result means no selection and leaves the field unchanged. Otherwise each
			// picked PROD_CAT_ID is added to the list parsed from the current text.
			rs =  (new ProductCategoryFrame())
				.select(SellerSalesPlanAssessFrame.this, false, true);
			if (rs != null) {
				ElementList prodCats = new ElementList(prodCatField.getText());
				
				for (int i = 0; i < rs.recordCount(); i++) {
					prodCats.add(rs.getRecord(i).getField("PROD_CAT_ID").getString());
				}
				
				prodCatField.setText(prodCats.toString());
			}
		}
		
	}
	//}}}
	
	//{{{SellerNumFilterButtonActionListener inner class
	private class SellerNumFilterButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			RecordSet rs = null;
			
			// Lets the user pick several personnel records for the current owner, using the EM
			// code.
			rs = SysOwnerPersonnelSelectDialog.select(
					SellerSalesPlanAssessFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"EM",
					null,
					true,
					false);
			if (rs != null) {
				String sellerNumStr = "";
				// Joins the PRSNL_NUM values with semicolons and replaces the field text: picking
				// 101 and 205 gives 101;205.
				for (int i = 0; i < rs.recordCount(); i++) {
					if (i == 0) {
						sellerNumStr = rs.getRecord(i).getField("PRSNL_NUM").getString();
					}
					else {
						sellerNumStr += (";" + rs.getRecord(i).getField("PRSNL_NUM").getString());
					}
				}
				sellerNumField.setText(sellerNumStr);
			}
		}
		
	}
	//}}}
}
