/*
 * Lets the user pick a source unit and a target unit, each with a hierarchy choice and a second
 * unit looked up under it, plus an optional customer-number prefix, and then sends the chosen IDs
 * to the server's CustomerOwnerChange.change call. Every input except the prefix is a column of
 * mainDataSet. Column change listeners resolve each typed or picked code against the server, fill
 * the matching ID and name columns, and clear the columns that depend on it. Custom edit listeners
 * open selection dialogs and park the chosen record in a field so that the next validate call can
 * reuse it instead of querying again. On first open a background worker loads the hierarchy lists
 * and checks access, closing the frame if either fails. The run action checks the required IDs and
 * then calls the server on that same worker.
 */
package com.jalratro.crosslink.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.document.intf.CustomerOwnerChange;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * All widgets, columns and listeners are created by buildLayout, called from the constructor. The
 * frame never closes by itself: every close request becomes an INTERNAL_FRAME_CLOSING event
 * handled by ThisInternalFrameListener.
 */
public class CustomerOwnerChangeFrame extends FunctionFrame {

    private JPanel toUnitCodePanel;
    private JdbTextField toUnitCodeField;
    private JPanel fromUnitCodePanel;
    private JdbTextField fromUnitCodeField;
    private JPanel fromSvUnitNumPanel;
    private JdbTextField fromSvUnitNumField;
    private JPanel toSvUnitNumPanel;
    private JdbTextField toSvUnitNumField;
    private JToolBar toolBar;
    private JPanel optionPanel;
    private JPanel spacerPanel;
    private JPanel southPanel;
    private JPanel centerPanel;
    private JTextField custNumPrefixField;
    private JButton changeButton;
    private JdbButton fromUnitFindButton;
    private JdbButton toUnitFindButton;
    private JdbButton fromSvUnitFindButton;
    private JdbButton toSvUnitFindButton;
    private JButton closeButton;
    private JdbLabel fromUnitCodeLabel;
    private JdbLabel fromHierLabel;
    private JdbTextField fromUnitNameField;
    private JdbLabel fromUnitNameLabel;
    private JdbTextField fromSvUnitNameField;
    private JdbLabel fromSvUnitNameLabel;
    private JdbTextField toUnitNameField;
    private JdbLabel toUnitCodeLabel;
    private JdbLabel toUnitNameLabel;
    private JdbComboBox fromHierCombo;
    private JdbLabel fromSvUnitNumLabel;
    private JdbLabel toHierLabel;
    private JdbComboBox toHierCombo;
    private JdbLabel toSvUnitNumLabel;
    private JdbTextField toSvUnitNameField;
    private JdbLabel toSvUnitNameLabel;
    private JLabel newValueLabel;
	/**
	 * Backs every bound text field, find button and combo. Its ID columns are what the run action
	 * sends; the code, number and name columns are there for input and display.
	 */
	private StorageDataSet mainDataSet;
    /**
     * Written by validateAccess on the worker thread and read by the load hook, which closes the
     * frame while it is false.
     */
    private boolean accessGranted = false;
    /**
     * Stays true until the first load hook runs, so later open events return early instead of
     * starting the load again.
     */
    private boolean loadPending = true;
    /**
     * Shared by the initial load and the run action; each use installs its own worker body and
     * hook before calling start.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Record chosen in the from-unit dialog and waiting for validate. It is compared by UNIT_CODE
	 * and set back to null after each accepted value, so an old pick is never reused for a later
	 * edit.
	 */
	private Record fromUnitRecord;
	/**
	 * Same hand-off as fromUnitRecord, for the target unit code.
	 */
	private Record toUnitRecord;
	/**
	 * Record chosen in a from second-unit dialog and waiting for validate, matched on UNIT_NUM and
	 * cleared after use.
	 */
	private Record fromSvUnitRecord;
	/**
	 * Same hand-off as fromSvUnitRecord, for the target second-unit number.
	 */
	private Record toSvUnitRecord;
	/**
	 * Each action is shared with its toolbar button, which shows the action's icon and tooltip.
	 */
	private CloseAction closeAction = new CloseAction();
	private ChangeAction changeAction = new ChangeAction();
	/**
	 * Pick-list source for FROM_UNIT_HIER_NAME. Its current row's UNIT_HIER_ID also decides which
	 * lookup and dialog the from second-unit listeners use.
	 */
	private StorageDataSet fromHierDataSet;
	/**
	 * Pick-list source for TO_UNIT_HIER_NAME, used by the to second-unit listeners in the same
	 * way.
	 */
	private StorageDataSet toHierDataSet;
	
    public CustomerOwnerChangeFrame() {
		// This is only a starting size; pack() at the end of the constructor replaces it with the
		// layout's preferred size.
		setBounds(0, 0, 400, 200);
		// With this setting the close box only fires the closing event, so
		// ThisInternalFrameListener can interrupt the worker before the frame is disposed.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		// A layout failure is printed and construction goes on.
		try {
			buildLayout();
		} catch (Exception x) {
			x.printStackTrace();
		}
        // Sets the spacer row's preferred height to the from-unit label's preferred width. This
        // sizes the empty area under the inputs before pack runs.
        spacerPanel.setPreferredSize(new Dimension(0,
                fromUnitCodeLabel.getPreferredSize().width));
		pack();
	}
    
	/**
	 * Defines the sixteen columns of mainDataSet together with their listeners and pick lists,
	 * opens the three data sets, and then builds the toolbar and a grid of label, field and
	 * find-button groups for the from unit, from second unit, to unit and to second unit, plus the
	 * prefix row. The columns exist before any field binds to them by name.
	 */
	private void buildLayout() throws Exception {
		mainDataSet = new StorageDataSet();
		fromHierDataSet = new StorageDataSet();
		toHierDataSet = new StorageDataSet();

		// The ID columns share models with other columns (SYS_UNIT.UNIT_ID for both unit IDs) and
		// are told apart only by the explicit column names set here.
		Column column_FROM_UNIT_ID = new Column();
		column_FROM_UNIT_ID.setModel("SYS_UNIT.UNIT_ID");
		column_FROM_UNIT_ID.setColumnName("FROM_UNIT_ID");
		Column column_FROM_UNIT_CODE = new Column();
		column_FROM_UNIT_CODE.setModel("FROM_UNIT.FROM_UNIT_CODE");
		// The code column gets a custom edit listener for the dialog and a change listener for
		// validation. A dialog pick returns a value that is then validated like typed text.
		column_FROM_UNIT_CODE
				.addColumnCustomEditListener(new DataSetFromUnitCodeColumnCustomEditListener());
		column_FROM_UNIT_CODE
				.addColumnChangeListener(new DataSetFromUnitCodeColumnChangeListener());
		Column column_FROM_UNIT_NAME = new Column();
		column_FROM_UNIT_NAME.setModel("FROM_UNIT.FROM_UNIT_NAME");
		Column column_TO_UNIT_ID = new Column();
		column_TO_UNIT_ID.setModel("SYS_UNIT.UNIT_ID");
		column_TO_UNIT_ID.setColumnName("TO_UNIT_ID");
		Column column_TO_UNIT_CODE = new Column();
		column_TO_UNIT_CODE.setModel("TO_UNIT.TO_UNIT_CODE");
		column_TO_UNIT_CODE
				.addColumnCustomEditListener(new DataSetToUnitCodeColumnCustomEditListener());
		column_TO_UNIT_CODE
				.addColumnChangeListener(new DataSetToUnitCodeColumnChangeListener());
		Column column_TO_UNIT_NAME = new Column();
		column_TO_UNIT_NAME.setModel("TO_UNIT.TO_UNIT_NAME");
		Column column_FROM_UNIT_HIER_ID = new Column();
		column_FROM_UNIT_HIER_ID.setModel("CUST.UNIT_HIER_ID");
		column_FROM_UNIT_HIER_ID.setColumnName("FROM_UNIT_HIER_ID");
		Column column_FROM_UNIT_HIER_NAME = new Column();
		// Through this pick list, choosing a UNIT_HIER_NAME from fromHierDataSet copies that row's
		// UNIT_HIER_ID into FROM_UNIT_HIER_ID. The final true makes the list strict.
		column_FROM_UNIT_HIER_NAME.setPickList(new PickListDescriptor(
				fromHierDataSet, new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" },
				new String[] { "FROM_UNIT_HIER_ID" }, "UNIT_HIER_NAME",
				true));
		// This column has no model, so its type and name are set directly.
		column_FROM_UNIT_HIER_NAME.setDataType(Variant.STRING);
		column_FROM_UNIT_HIER_NAME.setColumnName("FROM_UNIT_HIER_NAME");
		Column column_FROM_SV_UNIT_ID = new Column();
		column_FROM_SV_UNIT_ID.setModel("CUST.SV_UNIT_ID");
		column_FROM_SV_UNIT_ID.setColumnName("FROM_SV_UNIT_ID");
		Column column_FROM_SV_UNIT_NUM = new Column();
		column_FROM_SV_UNIT_NUM.setModel("FROM_SV_UNIT.FROM_SV_UNIT_NUM");
		column_FROM_SV_UNIT_NUM.setColumnName("FROM_SV_UNIT_NUM");
		// Like the unit code column, the second-unit number is resolved both from typing and from
		// a dialog.
		column_FROM_SV_UNIT_NUM
				.addColumnCustomEditListener(new DataSetFromSvUnitNumColumnCustomEditListener());
		column_FROM_SV_UNIT_NUM
				.addColumnChangeListener(new DataSetFromSvUnitNumColumnChangeListener());
		Column column_FROM_SV_UNIT_NAME = new Column();
		column_FROM_SV_UNIT_NAME.setModel("FROM_SV_UNIT.FROM_SV_UNIT_NAME");
		Column column_TO_UNIT_HIER_ID = new Column();
		column_TO_UNIT_HIER_ID.setModel("CUST.UNIT_HIER_ID");
		column_TO_UNIT_HIER_ID.setColumnName("TO_UNIT_HIER_ID");
		Column column_TO_UNIT_HIER_NAME = new Column();
		// Same pick-list wiring as the from side, writing into TO_UNIT_HIER_ID from toHierDataSet.
		column_TO_UNIT_HIER_NAME.setPickList(new PickListDescriptor(
				toHierDataSet, new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" },
				new String[] { "TO_UNIT_HIER_ID" }, "UNIT_HIER_NAME",
				true));
		column_TO_UNIT_HIER_NAME.setDataType(Variant.STRING);
		column_TO_UNIT_HIER_NAME.setColumnName("TO_UNIT_HIER_NAME");
		Column column_TO_SV_UNIT_ID = new Column();
		column_TO_SV_UNIT_ID.setModel("CUST.SV_UNIT_ID");
		column_TO_SV_UNIT_ID.setColumnName("TO_SV_UNIT_ID");
		Column column_TO_SV_UNIT_NUM = new Column();
		column_TO_SV_UNIT_NUM.setModel("TO_SV_UNIT.TO_SV_UNIT_NUM");
		column_TO_SV_UNIT_NUM.setColumnName("TO_SV_UNIT_NUM");
		column_TO_SV_UNIT_NUM
				.addColumnCustomEditListener(new DataSetToSvUnitNumColumnCustomEditListener());
		column_TO_SV_UNIT_NUM
				.addColumnChangeListener(new DataSetToSvUnitNumColumnChangeListener());
		Column column_TO_SV_UNIT_NAME = new Column();
		column_TO_SV_UNIT_NAME.setModel("TO_SV_UNIT.TO_SV_UNIT_NAME");
		// Every column name that the fields, listeners and run action use by string must be in
		// this array, or those lookups fail.
		mainDataSet.setColumns(new Column[] { column_FROM_UNIT_ID,
				column_FROM_UNIT_CODE, column_FROM_UNIT_NAME,
				column_TO_UNIT_ID, column_TO_UNIT_CODE,
				column_TO_UNIT_NAME, column_FROM_UNIT_HIER_ID,
				column_FROM_UNIT_HIER_NAME, column_FROM_SV_UNIT_ID,
				column_FROM_SV_UNIT_NUM, column_FROM_SV_UNIT_NAME,
				column_TO_UNIT_HIER_ID, column_TO_UNIT_HIER_NAME,
				column_TO_SV_UNIT_ID, column_TO_SV_UNIT_NUM,
				column_TO_SV_UNIT_NAME });

		// The data sets are opened before any widget binds to them below.
		mainDataSet.open();
		fromHierDataSet.open();
		toHierDataSet.open();

		setTitle(DataModel.getDefault().getCaption(
				"CUSTOMER_OWNER_CHANGE"));
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);
		{
			// The toolbar sits at the top and holds only the close and run buttons, split by a
			// separator.
			toolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			getContentPane().add(toolBar, BorderLayout.NORTH);
			{
				closeButton = new JButton();
				closeButton.setAction(closeAction);
				// Clearing the text after setAction leaves an icon-only button; its tooltip comes
				// from the action's SHORT_DESCRIPTION.
				closeButton.setText("");
				toolBar.add(closeButton);
			}
			toolBar.addSeparator();
			{
				changeButton = new JButton();
				changeButton.setAction(changeAction);
				changeButton.setText("");
				toolBar.add(changeButton);
			}
		}
		{
			centerPanel = new JPanel();
			BorderLayout ly_centerPanel = new BorderLayout();
			centerPanel.setLayout(ly_centerPanel);
			getContentPane().add(centerPanel, BorderLayout.CENTER);
			{
				optionPanel = new JPanel();
				GridBagLayout ly_optionPanel = new GridBagLayout();
				int[] columnWidths;
				{
					// Columns 0, 3, 6 and 9 are fixed 5-pixel gutters. Labels go in columns 1, 4
					// and 7 and inputs in 2, 5 and 8, so each label–input pair is separated from
					// the next by a gutter.
					int[] columnWidths0 = {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
					columnWidths = columnWidths0;
				}
				ly_optionPanel.columnWidths = columnWidths;
				int[] rowHeights;
				{
					// Odd rows are 5-pixel gaps, so inputs occupy rows 0, 2, 4, 6 and 8 and the
					// spacer sits at row 10.
					int[] rowHeights0 = {0, 5, 0, 5, 0, 5, 0, 5};
					rowHeights = rowHeights0;
				}
				ly_optionPanel.rowHeights = rowHeights;
				optionPanel.setLayout(ly_optionPanel);
				optionPanel.setBorder(new TitledBorder(null,
						DataModel.getDefault().getCaption("OPTION"),
						0, 0, null, null));
				centerPanel.add(optionPanel, BorderLayout.CENTER);
				{
					fromUnitCodeLabel = new JdbLabel();
					// Only the two unit-code labels get this color, and those are the two inputs
					// the run action requires.
					fromUnitCodeLabel
							.setForeground(SystemColor.activeCaption);
					fromUnitCodeLabel
							.setText(DataModel
									.getDefault()
									.getLabel(
											"FROM_UNIT.FROM_UNIT_CODE"));
					optionPanel.add(fromUnitCodeLabel,
							new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					fromUnitCodePanel = new JPanel();
					BorderLayout ly_fromUnitCodePanel = new BorderLayout();
					fromUnitCodePanel.setLayout(ly_fromUnitCodePanel);
					// The code field and its find button share one grid cell through this
					// BorderLayout panel. Weight 1.0 lets the cell take spare width.
					optionPanel.add(fromUnitCodePanel,
							new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					{
						fromUnitCodeField = new JdbTextField();
						fromUnitCodePanel.add(fromUnitCodeField);
						fromUnitCodeField.setColumns(10);
						fromUnitCodeField.setDataSet(mainDataSet);
						// Typed text flows into FROM_UNIT_CODE, which fires the change listener's
						// validate before the value is stored.
						fromUnitCodeField.setColumnName("FROM_UNIT_CODE");
					}
					{
						// The find button is bound to the same column as the text field beside it.
						fromUnitFindButton = new JdbButton();
						fromUnitCodePanel.add(fromUnitFindButton,
								BorderLayout.EAST);
						fromUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
						// The icon is loaded from the classpath; the same image is used by all
						// four find buttons.
						fromUnitFindButton
								.setIcon(new ImageIcon(
										this.getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/find.png")));
						fromUnitFindButton.setDataSet(mainDataSet);
						fromUnitFindButton
								.setColumnName("FROM_UNIT_CODE");
					}
				}
				{
					fromUnitNameLabel = new JdbLabel();
					fromUnitNameLabel
							.setText(DataModel
									.getDefault()
									.getLabel(
											"FROM_UNIT.FROM_UNIT_NAME"));
					optionPanel.add(fromUnitNameLabel,
							new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					fromUnitNameField = new JdbTextField();
					optionPanel.add(fromUnitNameField,
							new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					// Read-only: the name is filled only by the from-unit validate, from the
					// server record.
					fromUnitNameField.setEditable(false);
					fromUnitNameField.setColumns(20);
					fromUnitNameField.setDataSet(mainDataSet);
					fromUnitNameField.setColumnName("FROM_UNIT_NAME");
				}
				{
					fromHierLabel = new JdbLabel();
					fromHierLabel.setText(DataModel.getDefault()
							.getLabel("SYS_UNIT_HIER"));
					optionPanel.add(fromHierLabel,
							new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					// Bound to the pick-list column, so its entries come from fromHierDataSet.
					// Selecting an entry writes the hierarchy ID into FROM_UNIT_HIER_ID.
					fromHierCombo = new JdbComboBox();
					optionPanel.add(fromHierCombo,
							new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					// A prototype of ten 'A' characters fixes the combo's preferred width, so the
					// width does not change as lists are reloaded.
					fromHierCombo.setPrototypeDisplayValue(StringUtilities
							.stringOfChar('A', 10));
					fromHierCombo.setDataSet(mainDataSet);
					fromHierCombo.setColumnName("FROM_UNIT_HIER_NAME");
				}
				{
					fromSvUnitNumLabel = new JdbLabel();
					fromSvUnitNumLabel
							.setText(DataModel
									.getDefault()
									.getLabel(
											"FROM_SV_UNIT.FROM_SV_UNIT_NUM"));
					optionPanel.add(fromSvUnitNumLabel,
							new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					fromSvUnitNumPanel = new JPanel();
					BorderLayout ly_fromSvUnitNumPanel = new BorderLayout();
					fromSvUnitNumPanel.setLayout(ly_fromSvUnitNumPanel);
					optionPanel.add(fromSvUnitNumPanel,
							new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					{
						// Lookup of this number depends on FROM_UNIT_ID already being set, as the
						// listeners enforce.
						fromSvUnitNumField = new JdbTextField();
						fromSvUnitNumPanel.add(fromSvUnitNumField);
						fromSvUnitNumField.setColumns(10);
						fromSvUnitNumField.setDataSet(mainDataSet);
						fromSvUnitNumField
								.setColumnName("FROM_SV_UNIT_NUM");
					}
					{
						fromSvUnitFindButton = new JdbButton();
						fromSvUnitNumPanel.add(fromSvUnitFindButton,
								BorderLayout.EAST);
						fromSvUnitFindButton
								.setMargin(new Insets(0, 0, 0, 0));
						fromSvUnitFindButton
								.setIcon(new ImageIcon(
										this.getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/find.png")));
						fromSvUnitFindButton.setDataSet(mainDataSet);
						fromSvUnitFindButton
								.setColumnName("FROM_SV_UNIT_NUM");
					}
				}
				{
					fromSvUnitNameLabel = new JdbLabel();
					fromSvUnitNameLabel
							.setText(DataModel
									.getDefault()
									.getLabel(
											"FROM_SV_UNIT.FROM_SV_UNIT_NAME"));
					optionPanel.add(fromSvUnitNameLabel,
							new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					fromSvUnitNameField = new JdbTextField();
					optionPanel.add(fromSvUnitNameField,
							new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					// Filled only from the looked-up record's UNIT_NAME.
					fromSvUnitNameField.setEditable(false);
					fromSvUnitNameField.setColumns(20);
					fromSvUnitNameField.setDataSet(mainDataSet);
					fromSvUnitNameField
							.setColumnName("FROM_SV_UNIT_NAME");
				}
				{
					// Rows 4 and 6 repeat the from-side layout for the target unit and its second
					// unit.
					toUnitCodeLabel = new JdbLabel();
					toUnitCodeLabel.setForeground(SystemColor.activeCaption);
					toUnitCodeLabel.setText(DataModel.getDefault()
							.getLabel("TO_UNIT.TO_UNIT_CODE"));
					optionPanel.add(toUnitCodeLabel,
							new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					toUnitCodePanel = new JPanel();
					BorderLayout ly_toUnitCodePanel = new BorderLayout();
					toUnitCodePanel.setLayout(ly_toUnitCodePanel);
					optionPanel.add(toUnitCodePanel,
							new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					{
						toUnitCodeField = new JdbTextField();
						toUnitCodePanel.add(toUnitCodeField);
						// Binds to TO_UNIT_CODE, whose listeners mirror the from-unit ones.
						toUnitCodeField.setDataSet(mainDataSet);
						toUnitCodeField.setColumnName("TO_UNIT_CODE");
					}
					{
						toUnitFindButton = new JdbButton();
						toUnitCodePanel.add(toUnitFindButton,
								BorderLayout.EAST);
						toUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
						toUnitFindButton.setIcon(new ImageIcon(this
								.getClass().getClassLoader().getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
						toUnitFindButton.setDataSet(mainDataSet);
						toUnitFindButton.setColumnName("TO_UNIT_CODE");
					}
				}
				{
					toUnitNameLabel = new JdbLabel();
					toUnitNameLabel
							.setText(DataModel.getDefault().getLabel(
									"TO_UNIT.TO_UNIT_NAME"));
					optionPanel.add(toUnitNameLabel,
							new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					// Unlike its from-side twin, this name field has weightx 0.0 and no column
					// count.
					toUnitNameField = new JdbTextField();
					optionPanel.add(toUnitNameField,
							new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					toUnitNameField.setEditable(false);
					toUnitNameField.setDataSet(mainDataSet);
					toUnitNameField.setColumnName("TO_UNIT_NAME");
				}
				{
					toHierLabel = new JdbLabel();
					toHierLabel.setText(DataModel.getDefault().getLabel(
							"SYS_UNIT_HIER"));
					optionPanel.add(toHierLabel,
							new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					// Lists entries from toHierDataSet and writes the chosen ID into
					// TO_UNIT_HIER_ID.
					toHierCombo = new JdbComboBox();
					optionPanel.add(toHierCombo,
							new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					toHierCombo.setPrototypeDisplayValue(StringUtilities
							.stringOfChar('A', 10));
					toHierCombo.setDataSet(mainDataSet);
					toHierCombo.setColumnName("TO_UNIT_HIER_NAME");
				}
				{
					toSvUnitNumLabel = new JdbLabel();
					toSvUnitNumLabel
							.setText(DataModel
									.getDefault()
									.getLabel(
											"TO_SV_UNIT.TO_SV_UNIT_NUM"));
					optionPanel.add(toSvUnitNumLabel,
							new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					toSvUnitNumPanel = new JPanel();
					BorderLayout ly_toSvUnitNumPanel = new BorderLayout();
					toSvUnitNumPanel.setLayout(ly_toSvUnitNumPanel);
					optionPanel.add(toSvUnitNumPanel,
							new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					{
						// Bound to TO_SV_UNIT_NUM; its lookup needs TO_UNIT_ID to be set first.
						toSvUnitNumField = new JdbTextField();
						toSvUnitNumPanel.add(toSvUnitNumField);
						toSvUnitNumField.setColumns(10);
						toSvUnitNumField.setDataSet(mainDataSet);
						toSvUnitNumField.setColumnName("TO_SV_UNIT_NUM");
					}
					{
						toSvUnitFindButton = new JdbButton();
						toSvUnitNumPanel.add(toSvUnitFindButton,
								BorderLayout.EAST);
						toSvUnitFindButton
								.setMargin(new Insets(0, 0, 0, 0));
						toSvUnitFindButton
								.setIcon(new ImageIcon(this.getClass()
										.getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/find.png")));
						toSvUnitFindButton.setDataSet(mainDataSet);
						toSvUnitFindButton.setColumnName("TO_SV_UNIT_NUM");
					}
				}
				{
					toSvUnitNameLabel = new JdbLabel();
					toSvUnitNameLabel
							.setText(DataModel.getDefault().getLabel(
									"TO_SV_UNIT.TO_SV_UNIT_NAME"));
					optionPanel.add(toSvUnitNameLabel,
							new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					toSvUnitNameField = new JdbTextField();
					optionPanel.add(toSvUnitNameField,
							new GridBagConstraints(5, 6, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					// Filled only from the looked-up record's UNIT_NAME.
					toSvUnitNameField.setEditable(false);
					toSvUnitNameField.setColumns(20);
					toSvUnitNameField.setDataSet(mainDataSet);
					toSvUnitNameField.setColumnName("TO_SV_UNIT_NAME");
				}
				{
					newValueLabel = new JLabel();
					// Nested formatting: the CUST.CUST_NUM caption fills the PREFIX_OF pattern,
					// and that result fills the NEW_VALUE label pattern.
					newValueLabel
							.setText(MessageFormat.format(DataModel.getDefault().getLabel("NEW_VALUE"), //$NON-NLS-3$
									MessageFormat.format(DataModel.getDefault().getCaption("PREFIX_OF"), //$NON-NLS-2$
									DataModel.getDefault().getCaption("CUST.CUST_NUM")))); //$NON-NLS-1$
					optionPanel.add(newValueLabel, new GridBagConstraints(1,
							8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
							0, 0));
				}
				{
					// Not bound to mainDataSet. The run action reads its text directly.
					custNumPrefixField = new JTextField();
					optionPanel.add(custNumPrefixField,
							new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					// The only cell with vertical weight, so it takes up any extra height below
					// the input rows.
					spacerPanel = new JPanel();
					BorderLayout ly_spacerPanel = new BorderLayout();
					spacerPanel.setLayout(ly_spacerPanel);
					optionPanel.add(spacerPanel,
							new GridBagConstraints(1, 10, 1, 1, 1.0, 1.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}
		{
			// Empty at build time. internalFrameOpened hands it to worker.attachDesktop.
			southPanel = new JPanel();
			BorderLayout ly_southPanel = new BorderLayout();
			southPanel.setLayout(ly_southPanel);
			getContentPane().add(southPanel, BorderLayout.SOUTH);
		}
		// Upper-case documents convert typed text before it reaches the column listeners. Compare
		// with the server codes, which validate writes back as returned.
		fromUnitCodeField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		toUnitCodeField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		fromSvUnitNumField.setDocument(new DBPlainDocument(
                CharacterCase.upperCase, -1));
		custNumPrefixField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
	}
    
    /**
     * Runs on the worker thread. Only the boolean result is kept in accessGranted; the message
     * filled into the holder is not used here.
     */
    private void validateAccess() throws Exception {
        VariantHolder message = new VariantHolder();
        accessGranted = SysUserPaHelper.validate(null, "CUSTOMER_OWNER_CHANGE",//$NON-NLS-1$
            Global.UNKNOWN_ID,
            message);
    }
    
    /**
     * Wrapped in a one-element array so the result can travel through the worker's Object return
     * and be unwrapped in loadCustomerScopes.
     */
    private Object fetchCustomerScopes() throws Exception {
    	RecordSet[] customerScopes = new RecordSet[1];
        // A null unit is passed here, unlike the validate listeners, which pass the chosen unit's
        // UNIT_ID.
        customerScopes[0] = CustomerServiceScopeHelper.getRecordSet(null,
        		CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
    	return customerScopes;
    }
    
    /**
     * Runs in the load hook with the array from fetchCustomerScopes, loading the same record set
     * into both pick-list data sets.
     */
    private void loadCustomerScopes(Object result) throws Exception {
    	RecordSet[] customerScopes = (RecordSet[])result;
        DataSetHelper.loadFromRecordSet(fromHierDataSet, customerScopes[0]);
        DataSetHelper.loadFromRecordSet(toHierDataSet, customerScopes[0]);
        // The loaded rows are then removed, so neither combo offers a choice until a unit code
        // passes validation; that step refills the list for the chosen unit.
        fromHierDataSet.empty();
        fromHierDataSet.reset();
        toHierDataSet.empty();
        toHierDataSet.reset();
    }
    
    /**
     * Toolbar action that checks the inputs and runs the server-side change on the shared worker.
     */
    private class ChangeAction extends AbstractAction {
        ChangeAction() {
            super(DataModel.getDefault().getCaption("RUN"), //$NON-NLS-1$
                null);
            // The icon is skipped at design time, when the classpath resource may not be
            // reachable.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/run.png"))); //$NON-NLS-1$
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                .getCaption("RUN")); //$NON-NLS-1$
        }

        /**
         * Checks are made in this order: from unit set, to unit set, then the two units differ.
         * The first failure shows a message, moves focus to the field concerned and returns
         * without starting the worker.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if (mainDataSet.isNull("FROM_UNIT_ID")) { //$NON-NLS-1$
                JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption(
                            "FROM_UNIT.FROM_UNIT_CODE")), //$NON-NLS-1$
                    getTitle(), 0);
                fromUnitCodeField.requestFocusInWindow();
                return;
            } else if (mainDataSet.isNull("TO_UNIT_ID")) { //$NON-NLS-1$
                JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption(
                            "TO_UNIT.TO_UNIT_CODE")), //$NON-NLS-1$
                    getTitle(), 0);
                toUnitCodeField.requestFocusInWindow();
                return;
            } else if (mainDataSet.getBigDecimal("FROM_UNIT_ID").compareTo(
	  				  mainDataSet.getBigDecimal("TO_UNIT_ID")) == 0) {
              JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
            		  MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"), //$NON-NLS-1$
                  DataModel.getDefault().getCaption(
                  "FROM_UNIT.FROM_UNIT_CODE"), //$NON-NLS-1$
                  DataModel.getDefault().getCaption(
                  "TO_UNIT.TO_UNIT_CODE")), //$NON-NLS-1$
                  getTitle(), 0);
              toUnitCodeField.requestFocusInWindow();
              return;
            } 
            // The body runs on the worker thread and builds a new server stub from the default
            // consumer's session on each run.
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                	CustomerOwnerChange customerOwnerChange = new RMIProxy(Consumer.getDefaultConsumer().
                					getSession()).newStub(CustomerOwnerChange.class);
                    VariantHolder message = new VariantHolder();
                    // The keys match the column names. The hierarchy IDs are sent as strings and
                    // the unit IDs as BigDecimal.
                    HashMap params= new HashMap();
                    params.put("FROM_UNIT_ID", mainDataSet.getBigDecimal("FROM_UNIT_ID"));//$NON-NLS-1$ 
                    params.put("TO_UNIT_ID", mainDataSet.getBigDecimal("TO_UNIT_ID"));//$NON-NLS-1$ 
                    params.put("FROM_UNIT_HIER_ID", mainDataSet.getString("FROM_UNIT_HIER_ID"));//$NON-NLS-1$ 
                    params.put("TO_UNIT_HIER_ID", mainDataSet.getString("TO_UNIT_HIER_ID"));//$NON-NLS-1$ 
                    params.put("FROM_SV_UNIT_ID", mainDataSet.getBigDecimal("FROM_SV_UNIT_ID"));//$NON-NLS-1$ 
                    params.put("TO_SV_UNIT_ID", mainDataSet.getBigDecimal("TO_SV_UNIT_ID"));//$NON-NLS-1$ 
                    // The prefix is trimmed first: "  " adds no key, while " AB " sends "AB".
                    if (CustomerOwnerChangeFrame.this.custNumPrefixField.getText().trim().length() > 0) {
                        params.put("TO_CUST_NUM_PREFIX", CustomerOwnerChangeFrame.this.custNumPrefixField.getText().trim());//$NON-NLS-1$ 
                    }
                    VariantHolder paramsHolder = new VariantHolder();
                    paramsHolder.value = params;
                    // A false result becomes an exception carrying the server's message text.
                    if (!customerOwnerChange.change(paramsHolder, message)) {
                        throw new Exception((String)message.value);
                    }
                    return null;
                }
            });
            // Shows the done message after the work; the hook removes itself before showing it so
            // a later run must install its own.
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // All done
                    worker.setHook(null);
                    JOptionPane.showMessageDialog(
                            CustomerOwnerChangeFrame.this, DataModel
                                    .getDefault()
                                    .getSentence("MSG_DONE"), //$NON-NLS-1$
                            getTitle(), 1);
                }
            });
            worker.start();
        }
    }
	
    /**
     * Toolbar action that closes the frame through the same path as the close box.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), //$NON-NLS-1$
                null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/close.png"))); //$NON-NLS-1$
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                .getCaption("CLOSE")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Fired by hand because the default close operation does nothing;
            // ThisInternalFrameListener handles the event.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Validates a new FROM_UNIT_CODE, resolves it to a unit record, refills the hierarchy list for
     * that unit, writes FROM_UNIT_ID and FROM_UNIT_NAME, and clears the from second-unit columns
     * that depended on the previous unit.
     */
    private class DataSetFromUnitCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant newVal)
                throws Exception, DataSetException {
            if (newVal.getString().length() == 0) { // Accept: null
                // Clearing the code stores null and blanks every from-side column that depends on
                // it, hierarchy included.
                newVal.setNull(1);
                dataSet.setAssignedNull("FROM_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_UNIT_NAME"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_UNIT_HIER_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_UNIT_HIER_NAME"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NUM"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NAME"); //$NON-NLS-1$
            } else {
                VariantHolder recordSetHolder = new VariantHolder();
                VariantHolder messageHolder = new VariantHolder();
                // The server lookup is skipped only when the dialog left a record with the same
                // code. For example, picking code X in the dialog stores the record, and
                // validating X reuses it; typing Y instead queries SysUnitHelper.
                if (fromUnitRecord == null || 
                    !fromUnitRecord.getField("UNIT_CODE")//$NON-NLS-1$                        
                                        .getString().equals(newVal.getString())) {
                    recordSetHolder.value = new TransientRecordSet();
                    // A failed lookup throws with the helper's message, which rejects the new
                    // value.
                    if (!SysUnitHelper.get(null, newVal.toString(), null, true, 
                        CustomerOwnerChangeFrame.this, recordSetHolder, messageHolder)) {
                        throw new Exception((String)messageHolder.value);
                    } else {
                        // Takes the first returned record and replaces the typed value with that
                        // record's UNIT_CODE.
                        fromUnitRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
                        newVal.setString(fromUnitRecord.getField("UNIT_CODE").getString());//$NON-NLS-1$
                    } 
                }
                
                // Repopulate fromHierDataSet
                fromHierDataSet.empty();
                // Fetches the scope rows for the chosen unit; the loop then keeps only rows whose
                // ROOT_UNIT_ID equals that unit's ID.
                RecordSet customerScopes = CustomerServiceScopeHelper.getRecordSet(
                        fromUnitRecord.getField("UNIT_ID").getNumber(),//$NON-NLS-1$ 
                        CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
                // Deletion goes from the last index down, so removing a row never shifts a row not
                // yet checked. With three rows, deleting index 2 and then 1 leaves index 0 in
                // place.
                for (int i = customerScopes.recordCount() - 1; i >= 0; i--) {
                    if (customerScopes.getRecord(i).getField("ROOT_UNIT_ID").getNumber()//$NON-NLS-1$ 
                            .compareTo(fromUnitRecord.getField("UNIT_ID").getNumber()) != 0) {//$NON-NLS-1$ 
                        customerScopes.delete(i);
                    }
                }
                DataSetHelper.loadFromRecordSet(fromHierDataSet, customerScopes);
                
                // Read from the record before the field is cleared on the next line.
                dataSet.setBigDecimal("FROM_UNIT_ID", fromUnitRecord.getField("UNIT_ID").getNumber());//$NON-NLS-1$ 
                dataSet.setString("FROM_UNIT_NAME", fromUnitRecord.getField("UNIT_NAME").getString());//$NON-NLS-1$
                // Cleared so that a later edit with the same code queries the server again instead
                // of reusing this pick.
                fromUnitRecord = null;
                
                // Reset fromHierCombo
                if (fromHierDataSet.rowCount() > 0) {
                    // Selecting the first entry is deferred with invokeLater, so it runs on the
                    // event thread after this validate returns.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fromHierCombo.setSelectedIndex(0);
                        }
                    });
                }
                // The from second unit was resolved under the previous unit, so it is cleared
                // whenever the unit code is accepted.
                dataSet.setAssignedNull("FROM_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NUM"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NAME"); //$NON-NLS-1$
            }
            
        }
    }

    /**
     * Opens the unit selection dialog from the find button; the returned Variant becomes the new
     * FROM_UNIT_CODE and then goes through validate.
     */
    private class DataSetFromUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
        	RecordSet resultRecordSet;
        	if ((resultRecordSet = SysUnitSelectDialog.select(
        			                CustomerOwnerChangeFrame.this, "PT", null,
        			                false, true)) != null) {
        		// Stored so the validate call that follows can reuse the record instead of
        		// querying again.
        		fromUnitRecord = resultRecordSet.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(resultRecordSet.getRecord(0).getField("UNIT_CODE").getString());//$NON-NLS-1$
                // The second-unit columns are cleared here as well, before the new code is
                // validated.
                dataSet.setAssignedNull("FROM_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NUM"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NAME"); //$NON-NLS-1$
                return var;
        	}
        	// Returning null leaves the column unchanged when the dialog is cancelled.
        	return null;
        }
    }

    /**
     * Validates a new FROM_SV_UNIT_NUM under the chosen from unit. It resolves the number either
     * through SysUnitHelper or through the hierarchy service, depending on whether a hierarchy row
     * is current, and writes FROM_SV_UNIT_ID and FROM_SV_UNIT_NAME.
     */
    private class DataSetFromSvUnitNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant newVal)
                throws Exception, DataSetException {
            if (newVal.getString().length() == 0) { // Accept: null
                // An empty number stores null and clears only the ID and name of the second unit.
                newVal.setNull(1);
                dataSet.setAssignedNull("FROM_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("FROM_SV_UNIT_NAME"); //$NON-NLS-1$
            } else if (dataSet.isNull("FROM_UNIT_ID")) { //$NON-NLS-1$
                // Check FROM_UNIT_ID
                JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption(
                            "FROM_UNIT.FROM_UNIT_CODE")), //$NON-NLS-1$
                    getTitle(), 0);
                fromUnitCodeField.requestFocusInWindow();
                return;
            } else {
                VariantHolder recordSetHolder;
                VariantHolder messageHolder;
                // As with the unit code, a matching dialog pick skips the server call.
                if (fromSvUnitRecord == null || 
                    !fromSvUnitRecord.getField("UNIT_NUM")//$NON-NLS-1$                        
                                        .getString().equals(newVal.getString())) {
                    recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    messageHolder = new VariantHolder();
                    try {
                        // Read from the current row of fromHierDataSet rather than from
                        // mainDataSet. An empty list or a blank ID selects the plain unit lookup.
                        String hierId = fromHierDataSet.getString("UNIT_HIER_ID");//$NON-NLS-1$
                        if (hierId == null || hierId.length() <= 0) {
                            // The plain lookup searches under FROM_UNIT_ID with the "SH" argument.
                            if (!SysUnitHelper.get(dataSet.getBigDecimal(
                            		"FROM_UNIT_ID"), newVal.toString(), "SH", true, //$NON-NLS-1$
                            		CustomerOwnerChangeFrame.this, recordSetHolder, messageHolder)) {
                                throw new Exception((String)messageHolder.value);
                            }
                        } else {
                        	// With a hierarchy ID set, the node is looked up in that hierarchy
                        	// under FROM_UNIT_ID through a new stub on the current session.
                        	SysUnitHierarchy sysUnitHierarchy = new RMIProxy(Consumer.getDefaultConsumer().
                        					getSession()).newStub(SysUnitHierarchy.class);
                            if (!sysUnitHierarchy.getNode(hierId, dataSet.getBigDecimal(
                            		"FROM_UNIT_ID"), newVal.toString(), null, recordSetHolder, //$NON-NLS-1$
                            		messageHolder)) {
                                throw new Exception((String)messageHolder.value);
                            } 
                        }
                        // The first returned record wins, and its UNIT_NUM replaces the typed
                        // text.
                        fromSvUnitRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
                        newVal.setString(fromSvUnitRecord.getField("UNIT_NUM").getString());//$NON-NLS-1$
                    } catch (Exception e) {
                        // Any lookup failure, including the server messages thrown above, is
                        // rethrown as a DataAwareException that carries the message, the column
                        // and fromSvUnitNumField.
                        throw new DataAwareException(
                        		1004, 
                                e.getMessage(), col, fromSvUnitNumField);
                    }
                }
                // Written after the try block so that both a dialog pick and a fresh lookup end
                // here with the record in fromSvUnitRecord.
                dataSet.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitRecord.getField("UNIT_ID")//$NON-NLS-1$
                        .getNumber());
                dataSet.setString("FROM_SV_UNIT_NAME", fromSvUnitRecord.getField("UNIT_NAME")//$NON-NLS-1$
                        .getString());
                // Cleared so the next edit does a fresh lookup.
                fromSvUnitRecord = null;
            }
            
        }
    }

    /**
     * Opens one of two selection dialogs for the from second unit. It refuses, with a message,
     * when no from unit has been chosen.
     */
    private class DataSetFromSvUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            if (dataSet.isNull("FROM_UNIT_ID")) { //$NON-NLS-1$
                // Check FROM_UNIT_ID
            	JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption(
                            "FROM_UNIT.FROM_UNIT_CODE")), //$NON-NLS-1$
                    getTitle(), 0);
                fromUnitCodeField.requestFocusInWindow();
                return null;
            } else {
                RecordSet resultRecordSet;
                String hierId = fromHierDataSet.getString("UNIT_HIER_ID");//$NON-NLS-1$
                // A non-empty hierarchy ID in the current fromHierDataSet row selects the
                // hierarchy dialog; otherwise the owner-unit dialog limited to FROM_UNIT_ID is
                // used.
                if (hierId != null && hierId.length() > 0) {
                    if ((resultRecordSet = SysHierarchyUnitSelectDialog.select(
                    		CustomerOwnerChangeFrame.this, dataSet
                            .getBigDecimal("FROM_UNIT_ID"), hierId, //$NON-NLS-1$
            			new String[] { "SH" } , null, false, //$NON-NLS-1$
            			"CUSTOMER_OWNER_CHANGE")) != null) { //$NON-NLS-1$ 
                    	// Stored for the validate call that follows the returned value.
                    	fromSvUnitRecord = resultRecordSet.getRecord(0);
                        Variant var = new Variant(Variant.STRING);
                        var.setString(resultRecordSet.getRecord(0).getField(
                                "UNIT_NUM").getString()); //$NON-NLS-1$
                        return var;
                    }
                } else if ((resultRecordSet = SysOwnerUnitSelectDialog
                        .select(
                        		CustomerOwnerChangeFrame.this, dataSet
                                        .getBigDecimal("FROM_UNIT_ID"), //$NON-NLS-1$
                                "SH", //$NON-NLS-1$
                                null, false, true)) != null) {
                	fromSvUnitRecord = resultRecordSet.getRecord(0);
                    Variant var = new Variant(Variant.STRING);
                    var.setString(fromSvUnitRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
                    return var;
                }
                // Reached when the dialog in either branch is cancelled; null leaves the column
                // unchanged.
                return null;
            }
        }
    }

    /**
     * Same steps as the from-unit listener, applied to TO_UNIT_CODE, toUnitRecord, toHierDataSet,
     * toHierCombo and the TO_ columns.
     */
    private class DataSetToUnitCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant newVal)
                throws Exception, DataSetException {
            if (newVal.getString().length() == 0) { // Accept: null
                // Blanking the target code clears every target-side column, hierarchy and second
                // unit included.
                newVal.setNull(1);
                dataSet.setAssignedNull("TO_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_UNIT_NAME"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_UNIT_HIER_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_UNIT_HIER_NAME"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NUM"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NAME"); //$NON-NLS-1$
            } else {
                // The server lookup is skipped when the dialog left a record with the same
                // UNIT_CODE.
                if (toUnitRecord == null || 
                    !toUnitRecord.getField("UNIT_CODE")//$NON-NLS-1$                     
                                        .getString().equals(newVal.getString())) {
                	VariantHolder messageHolder = new VariantHolder();
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    if (!SysUnitHelper.get(null, newVal.toString(), 
                    		null, true, CustomerOwnerChangeFrame.this, 
                    		recordSetHolder, messageHolder)) {
                        throw new Exception((String)messageHolder.value);
                    } else {
                        toUnitRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
                        newVal.setString(toUnitRecord.getField("UNIT_CODE").getString());//$NON-NLS-1$
                    } 
                }
                
                // Repopulate toHierDataSet
                toHierDataSet.empty();
                // Scope rows for the target unit are kept only when their ROOT_UNIT_ID equals its
                // UNIT_ID, deleting from the last index down.
                RecordSet customerScopes = CustomerServiceScopeHelper.getRecordSet(
                		toUnitRecord.getField("UNIT_ID").getNumber(),//$NON-NLS-1$ 
                        CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
                for (int i = customerScopes.recordCount() - 1; i >= 0; i--) {
                    if (customerScopes.getRecord(i).getField("ROOT_UNIT_ID").getNumber()//$NON-NLS-1$ 
                            .compareTo(toUnitRecord.getField("UNIT_ID").getNumber()) != 0) {//$NON-NLS-1$ 
                        customerScopes.delete(i);
                    }
                }
                DataSetHelper.loadFromRecordSet(toHierDataSet, customerScopes);
                
                // The ID written here is the one the run action compares with FROM_UNIT_ID.
                dataSet.setBigDecimal("TO_UNIT_ID", toUnitRecord.getField("UNIT_ID").getNumber());//$NON-NLS-1$
                dataSet.setString("TO_UNIT_NAME", toUnitRecord.getField("UNIT_NAME").getString());//$NON-NLS-1$
                toUnitRecord = null;
                
                // Reset toHierCombo
                if (toHierDataSet.rowCount() > 0) {
                    // Deferred so the combo's first entry is selected after this validate
                    // completes.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            toHierCombo.setSelectedIndex(0);
                        }
                    });
                }
                // Cleared because the target second unit belonged to the previous target unit.
                dataSet.setAssignedNull("TO_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NUM"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NAME"); //$NON-NLS-1$
            }
            
        }
    }

    /**
     * Target-side twin of the from-unit dialog listener, storing toUnitRecord and clearing the
     * TO_SV_ columns.
     */
    private class DataSetToUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
        	RecordSet resultRecordSet;
        	if ((resultRecordSet = SysUnitSelectDialog.select(
        			CustomerOwnerChangeFrame.this, "PT", null, 
        			false, true)) != null) {
        		toUnitRecord = resultRecordSet.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(resultRecordSet.getRecord(0).getField("UNIT_CODE").getString());//$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NUM"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NAME"); //$NON-NLS-1$
                return var;
        	}
        	return null;
        }
    }

    /**
     * Target-side twin of the from second-unit validate, keyed on TO_UNIT_ID and toHierDataSet's
     * current UNIT_HIER_ID.
     */
    private class DataSetToSvUnitNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant newVal)
                throws Exception, DataSetException {
            if (newVal.getString().length() == 0) { // Accept: null
                newVal.setNull(1);
                dataSet.setAssignedNull("TO_SV_UNIT_ID"); //$NON-NLS-1$
                dataSet.setAssignedNull("TO_SV_UNIT_NAME"); //$NON-NLS-1$
            } else if (dataSet.isNull("TO_UNIT_ID")) { //$NON-NLS-1$
                // Check TO_UNIT_ID
                JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption(
                            "TO_UNIT.TO_UNIT_CODE")), //$NON-NLS-1$
                    getTitle(), 0);
                toUnitCodeField.requestFocusInWindow();
                return;
            } else {
                VariantHolder recordSetHolder;
                VariantHolder messageHolder;
                // A matching UNIT_NUM from a dialog pick skips the lookup.
                if (toSvUnitRecord == null || 
                    !toSvUnitRecord.getField("UNIT_NUM")//$NON-NLS-1$                        
                                        .getString().equals(newVal.getString())) {
                    recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    messageHolder = new VariantHolder();
                    try {
                        // A blank or missing hierarchy ID selects SysUnitHelper; otherwise the
                        // hierarchy service resolves the node.
                        String hierId = toHierDataSet.getString("UNIT_HIER_ID");//$NON-NLS-1$
                        if (hierId == null || hierId.length() <= 0) {
                            if (!SysUnitHelper.get(dataSet.getBigDecimal(
                            		"TO_UNIT_ID"), newVal.toString(), "SH", true,//$NON-NLS-1$
                            		CustomerOwnerChangeFrame.this, recordSetHolder, messageHolder)) {
                                throw new Exception((String)messageHolder.value);
                            }
                        } else {
                        	SysUnitHierarchy sysUnitHierarchy = new RMIProxy(Consumer.getDefaultConsumer().
                        					getSession()).newStub(SysUnitHierarchy.class);
                            if (!sysUnitHierarchy.getNode(hierId, dataSet.getBigDecimal(
                            		"TO_UNIT_ID"), newVal.toString(), null, recordSetHolder, //$NON-NLS-1$
                            		messageHolder)) {
                                throw new Exception((String)messageHolder.value);
                            } 
                        }
                        toSvUnitRecord = ((RecordSet)recordSetHolder.value).getRecord(0);
                        newVal.setString(toSvUnitRecord.getField("UNIT_NUM").getString());//$NON-NLS-1$
                    } catch (Exception e) {
                        // Failures surface as a DataAwareException tied to the column and
                        // toSvUnitNumField.
                        throw new DataAwareException(
                        		1004, 
                                e.getMessage(), col, toSvUnitNumField);
                    }
                }
                dataSet.setBigDecimal("TO_SV_UNIT_ID", toSvUnitRecord.getField("UNIT_ID")//$NON-NLS-1$
                        .getNumber());
                dataSet.setString("TO_SV_UNIT_NAME", toSvUnitRecord.getField("UNIT_NAME")//$NON-NLS-1$
                        .getString());
                // Cleared so the next edit does a fresh lookup.
                toSvUnitRecord = null;
            }
        }
    }
    
    /**
     * Target-side twin of the from second-unit dialog listener, which requires TO_UNIT_ID first.
     */
    private class DataSetToSvUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            if (dataSet.isNull("TO_UNIT_ID")) { //$NON-NLS-1$
                // Check TO_UNIT_ID
            	JOptionPane.showMessageDialog(CustomerOwnerChangeFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption(
                            "TO_UNIT.TO_UNIT_CODE")), //$NON-NLS-1$
                    getTitle(), 0);
                toUnitCodeField.requestFocusInWindow();
                return null;
            } else {
                RecordSet resultRecordSet;
                String hierId = toHierDataSet.getString("UNIT_HIER_ID");//$NON-NLS-1$
                // A non-empty hierarchy ID selects the hierarchy dialog under TO_UNIT_ID;
                // otherwise the owner-unit dialog is used.
                if (hierId != null && hierId.length() > 0) {
                    if ((resultRecordSet = SysHierarchyUnitSelectDialog.select(
                    		CustomerOwnerChangeFrame.this, 
                    		dataSet.getBigDecimal("TO_UNIT_ID"), hierId, //$NON-NLS-1$
            			new String[] { "SH" } , null, false, //$NON-NLS-1$
            			"CUSTOMER_OWNER_CHANGE")) != null) { //$NON-NLS-1$ 
                    	toSvUnitRecord = resultRecordSet.getRecord(0);
                        Variant var = new Variant(Variant.STRING);
                        var.setString(resultRecordSet.getRecord(0).getField(
                                "UNIT_NUM").getString()); //$NON-NLS-1$
                        return var;
                    }
                } else if ((resultRecordSet = SysOwnerUnitSelectDialog
                        .select(
                        		CustomerOwnerChangeFrame.this, 
                        		dataSet.getBigDecimal("TO_UNIT_ID"), //$NON-NLS-1$
                                "SH", //$NON-NLS-1$
                                null, false, true)) != null) {
                	toSvUnitRecord = resultRecordSet.getRecord(0);
                    Variant var = new Variant(Variant.STRING);
                    var.setString(toSvUnitRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
                    return var;
                }
                // Null from a cancelled dialog leaves TO_SV_UNIT_NUM unchanged.
                return null;
            }
        }
    }

    /**
     * Handles the frame's life cycle: the first open starts the load, and closing interrupts the
     * worker and disposes the frame.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosing(InternalFrameEvent event) {
        	// The worker is interrupted before dispose, so a running load or change does not keep
        	// going for a frame that is gone.
        	worker.interrupt();
            dispose();
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent event) {
            // Only the first open loads; loadPending becomes false in the load hook.
            if (!loadPending) {
                return;
            }

            // The worker is attached to the empty south panel and given optionPanel; this happens
            // on each load before the worker body is set.
            worker.attachDesktop(getTitle(), 3,
                    southPanel, new Component[] {optionPanel});
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Scopes are fetched before access is checked, both on the worker thread; the
                    // hook receives only the scopes, while the access result comes through
                    // accessGranted.
                    Object customerScopes = fetchCustomerScopes();
                    validateAccess();
                    return customerScopes;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null); // One-time hook
                    // The corrector and resumer are cleared as well, so none of the three load
                    // callbacks remain for the run action's later use of the worker.
                    worker.setCorrector(null);
                    worker.setResumer(null);
                    // Set before loading, so even a failed load does not start a second one.
                    loadPending = false;
                    boolean ok = true;
                    try {
                    	// A failure while loading the lists is shown to the user and marks the
                    	// load as failed.
                    	loadCustomerScopes(result);
                    } catch (Throwable x) {
                        ok = false;
                        JOptionPane.showMessageDialog(
                                CustomerOwnerChangeFrame.this, ExceptionFormat.format(x),
                                getTitle(), 0);
                    }
                   // Denied access or a failed list load closes the frame through the same closing
                   // event as the close button.
                   if (!accessGranted || !ok) {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                   }
                }
            });
            // Clears all three load callbacks and closes the frame, so the frame cannot stay open
            // without its lists.
            worker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Same clean-up as the corrector: the callbacks are removed and the frame closes.
            worker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // start runs the body registered above with the hook, corrector and resumer in place.
            worker.start();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent internalframeevent) {
            JToolBar bars[] = new JToolBar[] { toolBar };
            JToolBar toolBars[] = bars;
            int count = toolBars.length;
            for (int i = 0; i < count; i++) {
                Container container = toolBars[i].getTopLevelAncestor();
                if (container instanceof Window) {
                    ((Window) container).dispose();
                }
            }
        }
    }
}
