/*
 * Builds an internal frame that lists the products one settlement counterpart can settle and
 * submits a chosen subset for settlement. On first opening, a background worker checks the
 * function right and loads six lookup tables. Its hook then applies them, hides the option rows
 * the role does not use, and closes the frame if the right was refused. Refresh sends the
 * counterpart, mode, date range, unit ids and filter tree to listSettlable on CommissionSettle
 * (role "VD") or CommissionedSettle (any other role) and fills the selectable list. Rows move
 * between the selectable and selected lists by buttons or double clicks, and Run passes the
 * selected rows with the option values to freeSettle on the same service. The protected role field
 * is read with role.equals, so it must hold a value before the frame is opened.
 */
package com.jalratro.crosslink.partner.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.CommissionedSettle;
import com.jalratro.crosslink.sales.order.intf.CommissionSettle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame for one settlement side chosen by role. optionDataSet holds the single row of
 * header options, unselectedDataSet and selectedDataSet hold the product rows on either side of
 * the move buttons, and six lookup sets feed the pick lists of those data sets.
 */
public class ConsignmentSettleFrame extends FunctionFrame {
	/**
	 * Bound to the FSCL_DATE column of optionDataSet; Run sends this date only when it is not
	 * null.
	 */
	private JdbDatePicker fsclDatePicker;

	private JLabel fsclDateLabel;

	/**
	 * Shows or hides the vender unit, vendee unit and tran unit rows. Run adds unit ids, bridge
	 * modes and the tran unit to its condition only while this box is ticked.
	 */
	private JCheckBox advancedModeCheck;

	private JPanel toolBarFiller;

	/**
	 * This and the four spacer panels below have a preferred height of five pixels and fill the
	 * gap rows of the option grid. They are hidden together with the rows they precede, so a
	 * hidden row leaves no empty gap behind.
	 */
	private JPanel tranUnitSpacer;

	private JPanel vdeSpacer;

	private JPanel vdrSpacer;

	private JPanel venderSpacer;

	private JPanel vendeeSpacer;

	/**
	 * Enabled by updateControls only while the selected list has at least one row.
	 */
	private JButton runButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private JPanel southPanel;

	private JPanel optionPanel;

	private JLabel venderNumLabel;

	private JdbTextField venderNumField;

	private JPanel venderNumPanel;

	private JdbButton venderNumFindButton;

	private JLabel venderNameLabel;

	private JdbTextField venderNameField;

	private JLabel vdrUnitNumLabel;

	private JdbTextField vdrUnitNumField;

	private JPanel vdrUnitNumPanel;

	private JdbButton vdrUnitNumFindButton;

	private JLabel vdrUnitNameLabel;

	private JdbTextField vdrUnitNameField;

	private JLabel tranUnitNumLabel;

	private JPanel tranUnitNumPanel;

	private JdbTextField tranUnitNumField;

	private JdbButton tranUnitNumFindButton;

	private JLabel tranUnitNameLabel;

	private JdbTextField tranUnitNameField;

	private JLabel vdrBrdgModeLabel;

	private JdbComboBox vdrBrdgModeCombo;

	private JLabel vendeeNumLabel;

	private JdbTextField vendeeNumField;

	private JPanel vendeeNumPanel;

	private JdbButton vendeeNumFindButton;

	private JLabel vendeeNameLabel;

	private JdbTextField vendeeNameField;

	private JLabel vdeUnitNumLabel;

	private JPanel vdeUnitNumPanel;

	private JdbTextField vdeUnitNumField;

	private JdbButton vdeUnitNumFindButton;

	private JLabel vdeUnitNameLabel;

	private JdbTextField vdeUnitNameField;

	private JLabel vdeBrdgModeLabel;

	private JdbComboBox vdeBrdgModeCombo;

	private JPanel modePanel;

	private JLabel modeLabel;

	/**
	 * Keeps the four mode radios exclusive; the constructor selects the stock-difference radio as
	 * the starting mode.
	 */
	private ButtonGroup modeGroup;

	/**
	 * The mode radios map to the time-range codes STOCK, STK_DIFF, STB and RLB that Refresh sends.
	 * Only the STB and retail modes enable and send the date range.
	 */
	private JRadioButton stockRadio;

	private JRadioButton stkDiffRadio;

	private JRadioButton stbRadio;

	private JRadioButton retailRadio;

	private JPanel modeSpacerPanel;

	private JLabel fromDateLabel;

	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JPanel centerPanel;

	private JPanel bottomPanel;

	private JPanel unselectedPanel;

	private JSplitPane splitPane;

	private JPanel buttonPanel;

	private JPanel selectedPanel;

	private TableScrollPane unselectedScrollPane;

	private JdbTable unselectedTable;

	private JPanel unselectedFooterPanel;

	private JPanel unselectedFooterLeft;

	private JPanel unselectedCountPanel;

	private JLabel unselectedCountCaption;

	private JLabel unselectedCountLabel;

	private TableScrollPane selectedScrollPane;

	private JdbTable selectedTable;

	private JPanel selectedFooterPanel;

	private JPanel selectedFooterLeft;

	private JPanel selectedCountPanel;

	private JLabel selectedCountCaption;

	private JLabel selectedCountLabel;

	private JButton selectOneButton;

	private JButton selectAllButton;

	private JButton delOneButton;

	private JButton delAllButton;

	/**
	 * Its state is sent as CMP_CMS_MODE by both Refresh and Run. updateDateFields hides it in
	 * stock mode, but a hidden box keeps its last state and that state is still sent.
	 */
	private JCheckBox cmpCmsCheck;

	/**
	 * Products returned by the last Refresh that have not been chosen. The user cannot edit it;
	 * its rows come from Refresh loads and from rows moved back from the selected list.
	 */
	private StorageDataSet unselectedDataSet;

	/**
	 * Products chosen for settlement. Insert and delete are switched off and only moveSelectedRows
	 * turns them on for the duration of a move; Run submits this set and empties it on success.
	 */
	private StorageDataSet selectedDataSet;

	/**
	 * Single-row set holding the header options. The text fields, find buttons, combos and date
	 * picker are bound to its columns, and its column listeners resolve typed numbers into the
	 * hidden id columns and the read-only name columns.
	 */
	private StorageDataSet optionDataSet;

	private JButton refreshButton;

	/**
	 * Unit record picked in the tran unit dialog. It is held until validate sees the same number
	 * and can skip a server lookup, and is cleared after each successful validation.
	 */
	private Record tranUnitRecord;

	/**
	 * Shared by the vender-unit and vendee-unit listeners as the cache between their dialog and
	 * their validation. A dialog pick stores the record here and the validate that follows
	 * consumes it and sets it back to null.
	 */
	private Record fsclUnitRecord;

	/**
	 * This and the lookup sets below are created empty in initComponents so the pick list
	 * descriptors can reference them, and are filled once by applyLookups from the results of
	 * loadLookups.
	 */
	private StorageDataSet brdgModeDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet specGroupDataSet;

	private StorageDataSet editionDataSet;

	/**
	 * One worker instance is reused by the opening load, Refresh and Run. Each of them installs
	 * its own worker body and hook before calling start, so whatever a previous task left
	 * installed is replaced or cleared.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Guards internalFrameOpened so the permission check and lookup load run only on the first
	 * opening; the opening hook sets it to false.
	 */
	private boolean initialLoad = true;

	/**
	 * Record picked in the vendee dialog, kept until the vendee validate consumes it; the same
	 * caching pattern as fsclUnitRecord.
	 */
	private Record vendeeUnitRecord = null;

	/**
	 * Record picked in the vender dialog, kept until the vender validate consumes it and then
	 * reset to null.
	 */
	private Record venderUnitRecord = null;

	/**
	 * Result of the function-right check made by checkPermission; the opening hook closes the
	 * frame when it is false.
	 */
	private boolean validated = false;

	/**
	 * Optional filter conditions over unselectedDataSet, configured by loadConfig in the
	 * constructor. Refresh sends its condition tree only while the panel is visible.
	 */
	private DataSetFilterPanel filterPanel;

	/**
	 * Read once from the OWNER_ID environment value of the default consumer when the frame is
	 * built. The vender and vendee lookups search under it, and clearing either number keeps the
	 * id when that id equals this value.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Bundle named after this package plus ".Res", e.g.
	 * com.jalratro.crosslink.partner.order.client.Res; here it supplies the caption of the
	 * CMP_CMS_MODE box.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(ConsignmentSettleFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Settlement side. "VD" uses CommissionSettle with the vendee as counterpart; any other value
	 * uses CommissionedSettle with the vender, and some branches test "VE" explicitly. Every use
	 * calls role.equals, so a null role fails at the first use once the frame opens.
	 */
	protected String role;

	/**
	 * Builds the controls, loads the saved filter configuration and sets the starting mode. A
	 * failure while building or loading is printed to the error stream and the frame is still
	 * packed and shown.
	 */
	public ConsignmentSettleFrame() {

		// Starting bounds only; pack at the end resizes the frame to its preferred size.
		this.setBounds(0, 0, 600, 400);

		try {

			initComponents();

			// The configuration key is the class name in slash form plus "#" and the panel name,
			// e.g. com/jalratro/crosslink/partner/order/client/ConsignmentSettleFrame#filterPanel.
			filterPanel.loadConfig(
					unselectedDataSet,
					ConsignmentSettleFrame.class.getName().replace('.', '/')
							+ "#" + filterPanel.getName());

			filterPanel.setVisible(filterPanel.getComponentCount() > 0);

			// With no configured filter components the panel is hidden, and the split divider is
			// collapsed to zero width with no border, so the product lists take the whole split
			// area.
			if (filterPanel.getComponentCount() == 0) {

				splitPane.setDividerSize(0);

				splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

				splitPane.resetToPreferredSizes();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Selecting stock difference fires its item listener, which runs updateDateFields and
		// disables both date pickers. This has to follow initComponents, because the listener
		// reads every radio and picker.
		stkDiffRadio.setSelected(true);

		// The box starts unselected, so this fires no item event. The advanced rows are hidden
		// later by applyLookups, not here.
		advancedModeCheck.setSelected(false);

		pack();
	}

	/**
	 * Copies every selected row of the table's data set into dest, then deletes those rows from
	 * the source. Insert on dest and delete on the source are switched on for the move. Each add
	 * and delete fires the edit listeners, which refresh the buttons and counts.
	 */
	private void moveSelectedRows(JdbTable table, DataSet dest) {

		// No selected row means nothing to move, and the permissions are left untouched.
		if (table.getSelectedRow() < 0)
			return;

		// The current permissions are remembered so the finally block switches them off again only
		// when they were off before the move.
		boolean destEnableInsert = dest.isEnableInsert();

		boolean srcEnableDelete = table.getDataSet().isEnableDelete();

		dest.setEnableInsert(true);

		table.getDataSet().setEnableDelete(true);

		try {

			DataSet src = table.getDataSet();

			int[] selectedRows = table.getSelectedRows();

			// Two reusable row buffers: row is loaded from the source at each selected index and
			// copied into r, which has dest's columns.
			DataRow row = new DataRow(src);

			DataRow r = new DataRow(dest);

			long[] irows = new long[selectedRows.length];

			for (int i = 0; i < selectedRows.length; i++) {

				src.getDataRow(selectedRows[i], row);

				row.copyTo(r);

				// addRow followed by post commits each copied row at once instead of leaving it
				// pending.
				dest.addRow(r);

				dest.post();

				// The internal row id stays fixed while rows are deleted, but a visible index
				// shifts. With rows 1 and 3 selected, deleting row 1 first turns old row 3 into
				// row 2, so the ids are collected first.
				src.goToRow(selectedRows[i]);

				irows[i] = src.getInternalRow();
			}

			// Deletion starts only after every copy is done, so the copy loop reads each row at
			// its original index.
			for (int i = 0; i < irows.length; i++) {

				src.goToInternalRow(irows[i]);

				src.deleteRow();
			}

		} finally {

			// Restoring in finally means a failed copy or delete still puts back the permissions
			// that held before the move.
			if (!destEnableInsert)

				dest.setEnableInsert(false);

			if (!srcEnableDelete)

				table.getDataSet().setEnableDelete(false);
		}
	}

	/**
	 * Selects every row of the table and moves them all through moveSelectedRows; an empty table
	 * has no selected row, so nothing happens.
	 */
	private void moveAllRows(JdbTable table, DataSet dest) {

		table.selectAll();

		moveSelectedRows(table, dest);
	}

	// ////////////////////////Initialize /////////////////////////////////////
	private void checkPermission() throws Exception {

		VariantHolder functionRightHolder = new VariantHolder();

		// Called inside the opening worker. The right checked is COMMISSION_SETTLE for role "VD"
		// and COMMISSIONED_SETTLE otherwise, and the outcome is stored in validated for the
		// opening hook to read.
		validated = SysUserPaHelper.validate(null, role.equals("VD") ? "COMMISSION_SETTLE"
				: "COMMISSIONED_SETTLE", Global.UNKNOWN_ID,
				functionRightHolder);
	}

	/**
	 * Fetches the six lookup record sets inside the opening worker and returns them as the
	 * worker's result. The array order is fixed because applyLookups reads it back by index.
	 */
	private Object loadLookups() throws RemoteException {
		RecordSet[] lookups = new RecordSet[6];
		lookups[0] = SysCodeHelper.getRecordSet("BRDG_MODE");
		lookups[1] = ColorHelper.getRecordSet();
		lookups[2] = SpecHelper.getRecordSet();
		lookups[3] = BrandHelper.getRecordSet();
		lookups[4] = SpecGroupHelper.getRecordSet();
		lookups[5] = SysCodeHelper.getRecordSet("EDITION");

		return lookups;
	}

	/**
	 * Called from the opening hook with the array from loadLookups. It fills the lookup sets, sets
	 * both dates to yesterday, and hides the counterpart row the role does not use along with
	 * every unit and tran unit row.
	 */
	private void applyLookups(Object lookups) {
		// Indices must match loadLookups: 0 bridge mode, 1 color, 2 spec, 3 brand, 4 spec group, 5
		// edition.
		DataSetHelper.loadFromRecordSet(brdgModeDataSet, ((RecordSet[]) lookups)[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet, ((RecordSet[]) lookups)[1]);
		DataSetHelper.loadFromRecordSet(specDataSet, ((RecordSet[]) lookups)[2]);
		DataSetHelper.loadFromRecordSet(brandDataSet, ((RecordSet[]) lookups)[3]);
		DataSetHelper
				.loadFromRecordSet(specGroupDataSet, ((RecordSet[]) lookups)[4]);
		DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[]) lookups)[5]);

		Calendar calendar = Calendar.getInstance();

		// Calendar.add rolls over months and years, so on the 1st of a month both dates become the
		// last day of the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		toDatePicker.setDate(calendar.getTime());

		fromDatePicker.setDate(calendar.getTime());

		// For "VD" the vender row is hidden and the vendee row stays; for other roles it is the
		// reverse. The unit and tran unit rows are hidden in both cases, and only the
		// advanced-mode box shows them again.
		if (role.equals("VD"))

			for (Component component : new Component[] { venderSpacer,
					venderNameField, venderNameLabel, venderNumField,
					venderNumLabel, venderNumPanel, venderNumFindButton,
					vdrSpacer, vdrUnitNumLabel, vdrUnitNumPanel,
					vdrUnitNameLabel, vdrUnitNameField, vdrBrdgModeLabel,
					vdrBrdgModeCombo, vdeSpacer, vdeUnitNumLabel,
					vdeUnitNumPanel, vdeUnitNameLabel, vdeUnitNameField,
					vdeBrdgModeLabel, vdeBrdgModeCombo, tranUnitSpacer,
					tranUnitNumLabel, tranUnitNumPanel, tranUnitNameLabel,
					tranUnitNameField })

				component.setVisible(false);

		else

			for (Component component : new Component[] { vendeeSpacer,
					vendeeNameField, vendeeNameLabel, vendeeNumField,
					vendeeNumLabel, vendeeNumPanel, vendeeNumFindButton,
					vdeSpacer, vdeUnitNumLabel, vdeUnitNumPanel,
					vdeUnitNameLabel, vdeUnitNameField, vdeBrdgModeLabel,
					vdeBrdgModeCombo, vdrSpacer, vdrUnitNumLabel,
					vdrUnitNumPanel, vdrUnitNameLabel, vdrUnitNameField,
					vdrBrdgModeLabel, vdrBrdgModeCombo, tranUnitSpacer,
					tranUnitNumLabel, tranUnitNumPanel, tranUnitNameLabel,
					tranUnitNameField })

				component.setVisible(false);
	}

	/**
	 * Recomputes button states, row counts, the editability of the counterpart unit field and the
	 * enablement of both bridge mode combos. It reads the two product sets and optionDataSet, and
	 * is called after row moves, loads, Run and the option changes that affect these states.
	 */
	private void updateControls() {

		// Run and the two remove buttons need at least one selected row; the two select buttons
		// need at least one selectable row.
		runButton.setEnabled(selectedDataSet.getRowCount() > 0);

		delOneButton.setEnabled(selectedDataSet.getRowCount() > 0);

		delAllButton.setEnabled(selectedDataSet.getRowCount() > 0);

		selectOneButton.setEnabled(unselectedDataSet.getRowCount() > 0);

		selectAllButton.setEnabled(unselectedDataSet.getRowCount() > 0);

		unselectedCountLabel.setText(Integer.toString(unselectedDataSet
				.getRowCount()));

		selectedCountLabel.setText(Integer.toString(selectedDataSet
				.getRowCount()));

		// The unit field on the counterpart side (vendee unit for "VD", vender unit otherwise)
		// becomes editable only once the counterpart number is filled, because that unit's lookup
		// may search under the counterpart's id.
		if (role.equals("VD")) {

			if (optionDataSet.getString("VENDEE_NUM") != null
					&& optionDataSet.getString("VENDEE_NUM").length() > 0) {

				vdeUnitNumField.setEditable(true);

				vdeUnitNumPanel.setEnabled(true);

				vdeUnitNumFindButton.setEnabled(true);

			} else {

				vdeUnitNumField.setEditable(false);

				vdeUnitNumPanel.setEnabled(false);

				vdeUnitNumFindButton.setEnabled(false);
			}

		} else {

			if (optionDataSet.getString("VENDER_NUM") != null
					&& optionDataSet.getString("VENDER_NUM").length() > 0) {

				vdrUnitNumField.setEditable(true);

				vdrUnitNumPanel.setEnabled(true);

				vdrUnitNumFindButton.setEnabled(true);

			} else {

				vdrUnitNumField.setEditable(false);

				vdrUnitNumPanel.setEnabled(false);

				vdrUnitNumFindButton.setEnabled(false);
			}
		}

		// A bridge mode goes with a fiscal unit. With no vendee unit number the mode code is
		// cleared and its combo disabled, so no stale mode is left behind for Run's check.
		if (optionDataSet.getString("VDE_FSCL_UNIT_NUM").length() <= 0) {

			optionDataSet.setAssignedNull("VDE_BRDG_MODE");

			vdeBrdgModeCombo.setEnabled(false);

		} else {

			vdeBrdgModeCombo.setEnabled(true);
		}

		// The same rule for the vender side: no vender unit number clears VDR_BRDG_MODE and
		// disables its combo.
		if (optionDataSet.getString("VDR_FSCL_UNIT_NUM").length() <= 0) {

			optionDataSet.setAssignedNull("VDR_BRDG_MODE");

			vdrBrdgModeCombo.setEnabled(false);

		} else {

			vdrBrdgModeCombo.setEnabled(true);
		}
	}

	/**
	 * Enables the date range only in the STB and retail modes, because only those make Refresh
	 * send FROM_DATE and TO_DATE. The CMP_CMS_MODE box is hidden in stock mode and shown in the
	 * other three.
	 */
	private void updateDateFields() {

		if (stkDiffRadio.isSelected() || stockRadio.isSelected()) {

			fromDatePicker.setEnabled(false);

			toDatePicker.setEnabled(false);

		} else {

			fromDatePicker.setEnabled(true);

			toDatePicker.setEnabled(true);
		}

		cmpCmsCheck.setVisible(!stockRadio.isSelected());
	}

	/**
	 * Creates the option and product data sets with their columns, pick lists and listeners, then
	 * lays out the toolbar, option grid, filter split and the two lists with their move buttons.
	 * The data sets come first because the controls bind to them.
	 */
	private void initComponents() throws Exception {

		// Closing is handled by ThisInternalFrameListener.internalFrameClosing, which interrupts
		// the worker before disposing the frame.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

		setClosable(true);

		setResizable(true);

		setIconifiable(true);

		setMaximizable(true);

		addInternalFrameListener(new ThisInternalFrameListener());

		optionDataSet = new StorageDataSet();
		brdgModeDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		specGroupDataSet = new StorageDataSet();

		// Option columns: each number column has a custom edit listener that feeds its find button
		// and a change listener that resolves the typed number into the id and name columns. Id
		// and code columns are hidden with setVisible(0).
		Column optionDataSetFSCL_DATE = new Column();
		optionDataSetFSCL_DATE.setModel("STB.FSCL_DATE");
		Column optionDataSetVENDER_ID = new Column();
		optionDataSetVENDER_ID.setVisible(0);
		optionDataSetVENDER_ID.setModel("VENDER.VENDER_ID");
		Column optionDataSetVENDER_NUM = new Column();
		// The custom edit listener supplies a number chosen in the unit dialog, and that value
		// then passes through the same validate as typed input.
		optionDataSetVENDER_NUM.addColumnCustomEditListener(new OptionsDataSetVenderNumColumnCustomEditListener());
		optionDataSetVENDER_NUM.setCustomEditable(true);
		optionDataSetVENDER_NUM.addColumnChangeListener(new OptionsDataSetVenderNumColumnChangeListener());
		optionDataSetVENDER_NUM.setModel("VENDER.VENDER_NUM");
		Column optionDataSetVENDER_NAME = new Column();
		optionDataSetVENDER_NAME.setModel("VENDER.VENDER_NAME");
		Column optionDataSetVENDEE_ID = new Column();
		optionDataSetVENDEE_ID.setVisible(0);
		optionDataSetVENDEE_ID.setModel("VENDEE.VENDEE_ID");
		Column optionDataSetVENDEE_NUM = new Column();
		optionDataSetVENDEE_NUM.addColumnCustomEditListener(new OptionsDataSetVendeeNumColumnCustomEditListener());
		optionDataSetVENDEE_NUM.setCustomEditable(true);
		optionDataSetVENDEE_NUM.addColumnChangeListener(new OptionsDataSetVendeeNumColumnChangeListener());
		optionDataSetVENDEE_NUM.setModel("VENDEE.VENDEE_NUM");
		Column optionDataSetVENDEE_NAME = new Column();
		optionDataSetVENDEE_NAME.setModel("VENDEE.VENDEE_NAME");
		Column optionDataSetVDR_FSCL_UNIT_ID = new Column();
		optionDataSetVDR_FSCL_UNIT_ID.setVisible(0);
		optionDataSetVDR_FSCL_UNIT_ID.setModel("PSC.VDR_FSCL_UNIT_ID");
		Column optionDataSetVDR_FSCL_UNIT_NUM = new Column();
		optionDataSetVDR_FSCL_UNIT_NUM.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NUM");
		// Unit numbers are upper-cased as they are typed, so the exact comparison in validate is
		// made against upper-case input.
		optionDataSetVDR_FSCL_UNIT_NUM.setCharacterCase(CharacterCase.upperCase);
		optionDataSetVDR_FSCL_UNIT_NUM.addColumnChangeListener(new OptionsDataSetVdrFsclUnitNumColumnChangeListener());
		optionDataSetVDR_FSCL_UNIT_NUM.addColumnCustomEditListener(new OptionsDataSetVdrFsclUnitNumColumnCustomEditListener());
		optionDataSetVDR_FSCL_UNIT_NUM.setCustomEditable(true);
		Column optionDataSetVDR_FSCL_UNIT_NAME = new Column();
		optionDataSetVDR_FSCL_UNIT_NAME.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME");
		// The hidden VDR_BRDG_MODE column holds the code. The visible description column picks
		// from brdgModeDataSet and copies the chosen CODE into VDR_BRDG_MODE. The vendee pair uses
		// the same models, so setColumnName keeps the two pairs apart.
		Column optionDataSetVDR_BRDG_MODE = new Column();
		optionDataSetVDR_BRDG_MODE.setVisible(0);
		optionDataSetVDR_BRDG_MODE.setModel("STB.BRDG_MODE");
		optionDataSetVDR_BRDG_MODE.setColumnName("VDR_BRDG_MODE");
		Column optionDataSetVDR_BRDG_MODE_DESC = new Column();
		optionDataSetVDR_BRDG_MODE_DESC.setPickList(new PickListDescriptor(brdgModeDataSet,new String[]{"CODE"}, new String[]{"DESCRIPTION"},new String[]{"VDR_BRDG_MODE"}, "DESCRIPTION", true));
		optionDataSetVDR_BRDG_MODE_DESC.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");
		optionDataSetVDR_BRDG_MODE_DESC.setColumnName("VDR_BRDG_MODE_DESC");
		Column optionDataSetVDE_FSCL_UNIT_ID = new Column();
		optionDataSetVDE_FSCL_UNIT_ID.setVisible(0);
		optionDataSetVDE_FSCL_UNIT_ID.setModel("PSC.VDE_FSCL_UNIT_ID");
		Column optionDataSetVDE_FSCL_UNIT_NUM = new Column();
		optionDataSetVDE_FSCL_UNIT_NUM.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NUM");
		optionDataSetVDE_FSCL_UNIT_NUM.setCharacterCase(CharacterCase.upperCase);
		optionDataSetVDE_FSCL_UNIT_NUM.addColumnChangeListener(new OptionsDataSetVdeFsclUnitNumColumnChangeListener());
		optionDataSetVDE_FSCL_UNIT_NUM.addColumnCustomEditListener(new OptionsDataSetVdeFsclUnitNumColumnCustomEditListener());
		optionDataSetVDE_FSCL_UNIT_NUM.setCustomEditable(true);
		Column optionDataSetVDE_FSCL_UNIT_NAME = new Column();
		optionDataSetVDE_FSCL_UNIT_NAME.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME");
		// The same code and description pair for the vendee side, writing the chosen code into
		// VDE_BRDG_MODE.
		Column optionDataSetVDE_BRDG_MODE = new Column();
		optionDataSetVDE_BRDG_MODE.setVisible(0);
		optionDataSetVDE_BRDG_MODE.setModel("STB.BRDG_MODE");
		optionDataSetVDE_BRDG_MODE.setColumnName("VDE_BRDG_MODE");
		Column optionDataSetVDE_BRDG_MODE_DESC = new Column();
		optionDataSetVDE_BRDG_MODE_DESC.setPickList(new PickListDescriptor(brdgModeDataSet,new String[]{"CODE"}, new String[]{"DESCRIPTION"},new String[]{"VDE_BRDG_MODE"}, "DESCRIPTION", true));
		optionDataSetVDE_BRDG_MODE_DESC.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");
		optionDataSetVDE_BRDG_MODE_DESC.setColumnName("VDE_BRDG_MODE_DESC");
		// Tran unit columns. Its change listener has no changed override, so editing the tran unit
		// does not call updateControls.
		Column optionDataSetTRAN_UNIT_ID = new Column();
		optionDataSetTRAN_UNIT_ID.setModel("STB.TRAN_UNIT_ID");
		Column optionDataSetTRAN_UNIT_NUM = new Column();
		optionDataSetTRAN_UNIT_NUM.addColumnChangeListener(new OptionsDataSetTranUnitNumColumnChangeListener());
		optionDataSetTRAN_UNIT_NUM.addColumnCustomEditListener(new OptionsDataSetTranUnitNumColumnCustomEditListener());
		optionDataSetTRAN_UNIT_NUM.setCustomEditable(true);
		optionDataSetTRAN_UNIT_NUM.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
		optionDataSetTRAN_UNIT_NUM.setCharacterCase(CharacterCase.upperCase);
		Column optionDataSetTRAN_UNIT_NAME = new Column();
		optionDataSetTRAN_UNIT_NAME.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
		// The order of this array sets the data set's column order; the controls find their
		// columns by the names set above.
		optionDataSet.setColumns(new Column[] { optionDataSetFSCL_DATE,
				optionDataSetVENDER_ID, optionDataSetVENDER_NUM,
				optionDataSetVENDER_NAME, optionDataSetVDR_FSCL_UNIT_ID,
				optionDataSetVDR_FSCL_UNIT_NUM, optionDataSetVDR_FSCL_UNIT_NAME,
				optionDataSetVDR_BRDG_MODE, optionDataSetVDR_BRDG_MODE_DESC,
				optionDataSetVENDEE_ID, optionDataSetVENDEE_NUM,
				optionDataSetVENDEE_NAME,
				optionDataSetVDE_FSCL_UNIT_ID, optionDataSetVDE_FSCL_UNIT_NUM,
				optionDataSetVDE_FSCL_UNIT_NAME, optionDataSetVDE_BRDG_MODE,
				optionDataSetVDE_BRDG_MODE_DESC, optionDataSetTRAN_UNIT_ID,
				optionDataSetTRAN_UNIT_NUM, optionDataSetTRAN_UNIT_NAME });

		// With insert and delete off, the selected table cannot add or remove rows by itself;
		// moveSelectedRows switches them on only while a move runs.
		selectedDataSet = new StorageDataSet();
		selectedDataSet.setEnableInsert(false);
		selectedDataSet.setEnableDelete(false);
		selectedDataSet.addEditListener(new SelDataSetVendeeEditListener());
		// The selected and unselected sets declare the same 21 column models in different orders.
		// Rows are copied between them in moveSelectedRows, so a column added to one belongs in
		// the other as well.
		Column selectedDataSetPROD_ID = new Column();
		selectedDataSetPROD_ID.setVisible(0);
		selectedDataSetPROD_ID.setModel("PRODUCT.PROD_ID");
		Column selectedDataSetPROD_CODE = new Column();
		selectedDataSetPROD_CODE.setVisible(0);
		selectedDataSetPROD_CODE.setModel("PROD_CLS.PROD_CLS_ID");
		Column selectedDataSetDataColumn71 = new Column();
		selectedDataSetDataColumn71.setVisible(0);
		selectedDataSetDataColumn71.setModel("PROD_CLS.PROD_CLS_CODE");
		Column selectedDataSetDataColumn7165 = new Column();
		selectedDataSetDataColumn7165.setModel("PRODUCT.PROD_CODE");
		Column selectedDataSetDataColumn7166 = new Column();
		selectedDataSetDataColumn7166.setModel("PROD_CLS.PROD_NAME");
		// Name and lookup columns are read-only in the selected list, leaving the product code and
		// the quantity editable.
		selectedDataSetDataColumn7166.setEditable(false);
		Column selectedDataSetBRAND_ID = new Column();
		selectedDataSetBRAND_ID.setVisible(0);
		selectedDataSetBRAND_ID.setModel("PROD_CLS.BRAND_ID");
		Column selectedDataSetBRAND_NAME = new Column();
		// Pick list over brandDataSet: the row's BRAND_ID is matched against the lookup BRAND_ID,
		// and the matching BRAND_NAME is displayed.
		selectedDataSetBRAND_NAME.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		selectedDataSetBRAND_NAME.setModel("BRAND.BRAND_NAME");
		selectedDataSetBRAND_NAME.setEditable(false);
		Column selectedDataSetPROD_CAT_ID = new Column();
		selectedDataSetPROD_CAT_ID.setVisible(0);
		selectedDataSetPROD_CAT_ID.setModel("PROD_CLS.PROD_CAT_ID");
		Column selectedDataSetCOLOR_ID = new Column();
		selectedDataSetCOLOR_ID.setVisible(0);
		selectedDataSetCOLOR_ID.setModel("COLOR.COLOR_ID");
		Column selectedDataSetCOLOR_CODE = new Column();
		selectedDataSetCOLOR_CODE.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		selectedDataSetCOLOR_CODE.setModel("COLOR.COLOR_CODE");
		selectedDataSetCOLOR_CODE.setEditable(false);
		Column selectedDataSetCOLOR_NAME = new Column();
		selectedDataSetCOLOR_NAME.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		selectedDataSetCOLOR_NAME.setModel("COLOR.COLOR_NAME");
		selectedDataSetCOLOR_NAME.setEditable(false);
		Column selectedDataSetEDITION = new Column();
		selectedDataSetEDITION.setVisible(0);
		selectedDataSetEDITION.setModel("PRODUCT.EDITION");
		Column selectedDataSetEDITION_DESC = new Column();
		selectedDataSetEDITION_DESC.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		selectedDataSetEDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
		selectedDataSetEDITION_DESC.setEditable(false);
		Column selectedDataSetSPEC_GRP_ID = new Column();
		selectedDataSetSPEC_GRP_ID.setVisible(0);
		selectedDataSetSPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
		Column selectedDataSetSPEC_GRP_NAME = new Column();
		selectedDataSetSPEC_GRP_NAME.setPickList(new PickListDescriptor(specGroupDataSet,
				new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" }, new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		selectedDataSetSPEC_GRP_NAME.setModel("SPEC_GRP.SPEC_GRP_NAME");
		selectedDataSetSPEC_GRP_NAME.setEditable(false);
		Column selectedDataSetSPEC_ID = new Column();
		selectedDataSetSPEC_ID.setVisible(0);
		selectedDataSetSPEC_ID.setModel("SPEC.SPEC_ID");
		Column selectedDataSetSPEC_CODE = new Column();
		selectedDataSetSPEC_CODE.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		selectedDataSetSPEC_CODE.setModel("SPEC.SPEC_CODE");
		selectedDataSetSPEC_CODE.setEditable(false);
		Column selectedDataSetSPEC_NAME = new Column();
		selectedDataSetSPEC_NAME.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		selectedDataSetSPEC_NAME.setModel("SPEC.SPEC_NAME");
		selectedDataSetSPEC_NAME.setEditable(false);
		Column selectedDataSetYEAR_VAL = new Column();
		selectedDataSetYEAR_VAL.setModel("PROD_CLS.YEAR_VAL");
		selectedDataSetYEAR_VAL.setVisible(0);
		Column selectedDataSetSEASON = new Column();
		selectedDataSetSEASON.setModel("PROD_CLS.SEASON");
		selectedDataSetSEASON.setVisible(0);
		// STB_DTL.QTY keeps its default editability, so the quantity sent by Run can be changed
		// after a row is chosen.
		Column selectedDataSetQTY = new Column();
		selectedDataSetQTY.setModel("STB_DTL.QTY");
		selectedDataSet.setColumns(new Column[] { selectedDataSetPROD_ID,
				selectedDataSetDataColumn7165, selectedDataSetDataColumn7166,
				selectedDataSetPROD_CODE, selectedDataSetDataColumn71,
				selectedDataSetBRAND_ID, selectedDataSetBRAND_NAME,
				selectedDataSetPROD_CAT_ID, selectedDataSetCOLOR_ID,
				selectedDataSetCOLOR_CODE, selectedDataSetCOLOR_NAME,
				selectedDataSetEDITION, selectedDataSetEDITION_DESC,
				selectedDataSetSPEC_GRP_ID, selectedDataSetSPEC_GRP_NAME,
				selectedDataSetSPEC_ID, selectedDataSetSPEC_CODE,
				selectedDataSetSPEC_NAME, selectedDataSetYEAR_VAL,
				selectedDataSetSEASON, selectedDataSetQTY });
		// Opened empty. Refresh only empties it; rows arrive only through moves from the
		// selectable list.
		selectedDataSet.open();
		unselectedDataSet = new StorageDataSet();
		// Not editable by the user; its rows change only through Refresh loads and moves.
		unselectedDataSet.addEditListener(new UnselDataSetVendeeEditListener());
		unselectedDataSet.setEditable(false);
		Column unselectedDataSetPROD_ID = new Column();
		unselectedDataSetPROD_ID.setVisible(0);
		unselectedDataSetPROD_ID.setModel("PRODUCT.PROD_ID");
		Column unselectedDataSetDataColumn711111 = new Column();
		unselectedDataSetDataColumn711111.setModel("PRODUCT.PROD_CODE");
		Column unselectedDataSetDataColumn711112 = new Column();
		unselectedDataSetDataColumn711112.setModel("PROD_CLS.PROD_NAME");
		Column unselectedDataSetDataColumn7111121 = new Column();
		unselectedDataSetDataColumn7111121.setVisible(0);
		unselectedDataSetDataColumn7111121.setModel("PROD_CLS.PROD_CLS_ID");
		Column unselectedDataSetDataColumn71111211 = new Column();
		unselectedDataSetDataColumn71111211.setVisible(0);
		unselectedDataSetDataColumn71111211.setModel("PROD_CLS.PROD_CLS_CODE");
		Column unselectedDataSetBRAND_ID = new Column();
		unselectedDataSetBRAND_ID.setVisible(0);
		unselectedDataSetBRAND_ID.setModel("PROD_CLS.BRAND_ID");
		Column unselectedDataSetBRAND_NAME = new Column();
		unselectedDataSetBRAND_NAME.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		unselectedDataSetBRAND_NAME.setModel("BRAND.BRAND_NAME");
		Column unselectedDataSetPROD_CAT_ID = new Column();
		unselectedDataSetPROD_CAT_ID.setVisible(0);
		unselectedDataSetPROD_CAT_ID.setModel("PROD_CLS.PROD_CAT_ID");
		Column unselectedDataSetCOLOR_ID = new Column();
		unselectedDataSetCOLOR_ID.setVisible(0);
		unselectedDataSetCOLOR_ID.setModel("COLOR.COLOR_ID");
		Column unselectedDataSetCOLOR_CODE = new Column();
		unselectedDataSetCOLOR_CODE.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		unselectedDataSetCOLOR_CODE.setModel("COLOR.COLOR_CODE");
		Column unselectedDataSetCOLOR_NAME = new Column();
		unselectedDataSetCOLOR_NAME.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		unselectedDataSetCOLOR_NAME.setModel("COLOR.COLOR_NAME");
		Column unselectedDataSetEDITION = new Column();
		unselectedDataSetEDITION.setVisible(0);
		unselectedDataSetEDITION.setModel("PRODUCT.EDITION");
		Column unselectedDataSetEDITION_DESC = new Column();
		unselectedDataSetEDITION_DESC.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		unselectedDataSetEDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column unselectedDataSetSPEC_GRP_ID = new Column();
		unselectedDataSetSPEC_GRP_ID.setVisible(0);
		unselectedDataSetSPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
		Column unselectedDataSetSPEC_GRP_NAME = new Column();
		unselectedDataSetSPEC_GRP_NAME.setPickList(new PickListDescriptor(specGroupDataSet,
				new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" }, new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		unselectedDataSetSPEC_GRP_NAME.setModel("SPEC_GRP.SPEC_GRP_NAME");
		Column unselectedDataSetSPEC_ID = new Column();
		unselectedDataSetSPEC_ID.setVisible(0);
		unselectedDataSetSPEC_ID.setModel("SPEC.SPEC_ID");
		Column unselectedDataSetSPEC_CODE = new Column();
		unselectedDataSetSPEC_CODE.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		unselectedDataSetSPEC_CODE.setModel("SPEC.SPEC_CODE");
		Column unselectedDataSetSPEC_NAME = new Column();
		unselectedDataSetSPEC_NAME.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		unselectedDataSetSPEC_NAME.setModel("SPEC.SPEC_NAME");
		Column unselectedDataSetYEAR_VAL = new Column();
		unselectedDataSetYEAR_VAL.setModel("PROD_CLS.YEAR_VAL");
		unselectedDataSetYEAR_VAL.setVisible(0);
		Column unselectedDataSetSEASON = new Column();
		unselectedDataSetSEASON.setModel("PROD_CLS.SEASON");
		unselectedDataSetSEASON.setVisible(0);
		Column unselectedDataSetQTY = new Column();
		unselectedDataSetQTY.setModel("STB_DTL.QTY");
		unselectedDataSet.setColumns(new Column[] { unselectedDataSetPROD_ID,
				unselectedDataSetDataColumn711111,
				unselectedDataSetDataColumn7111121,
				unselectedDataSetDataColumn71111211,
				unselectedDataSetDataColumn711112, unselectedDataSetCOLOR_ID,
				unselectedDataSetBRAND_ID, unselectedDataSetBRAND_NAME,
				unselectedDataSetPROD_CAT_ID, unselectedDataSetCOLOR_CODE,
				unselectedDataSetCOLOR_NAME, unselectedDataSetEDITION,
				unselectedDataSetEDITION_DESC, unselectedDataSetSPEC_GRP_ID,
				unselectedDataSetSPEC_GRP_NAME, unselectedDataSetSPEC_ID,
				unselectedDataSetSPEC_CODE, unselectedDataSetSPEC_NAME,
				unselectedDataSetYEAR_VAL, unselectedDataSetSEASON,
				unselectedDataSetQTY });
		unselectedDataSet.open();

		modeGroup = new ButtonGroup();

		toolBar = new JToolBar(
				DataModel.getDefault().getCaption("TOOL_BAR"));

		this.getContentPane().add(toolBar, BorderLayout.NORTH);

		// Toolbar buttons clear their text so only the action's icon shows, while the caption
		// remains as the tooltip through SHORT_DESCRIPTION.
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		toolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		toolBar.add(runButton);

		// The filler panel takes the space between Run and the advanced-mode box.
		toolBarFiller = new JPanel();
		toolBar.add(toolBarFiller);

		advancedModeCheck = new JCheckBox();
		advancedModeCheck.addItemListener(new AdvancedModeCheckItemListener());
		advancedModeCheck.setText(DataModel.getDefault().getCaption(
				"ADVANCED_MODE"));
		toolBar.add(advancedModeCheck);

		centerPanel = new JPanel();

		this.getContentPane().add(centerPanel, BorderLayout.CENTER);

		centerPanel.setLayout(new BorderLayout());

		optionPanel = new JPanel();

		centerPanel.add(optionPanel, BorderLayout.NORTH);

		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout optionPanelLayout = new GridBagLayout();

		// Option grid: rows 1 and 13 and columns 0, 3, 6 and 9 are fixed five-pixel gaps. Labels
		// sit in columns 1, 4 and 7 with their fields in 2, 5 and 8, and rows 3, 5, 7, 9 and 11
		// hold the hideable spacer panels.
		optionPanelLayout.rowHeights = new int[] { 0, 5, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 5 };

		optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };

		optionPanel.setLayout(optionPanelLayout);

		modeLabel = new JLabel();

		modeLabel.setText(DataModel.getDefault().getLabel("MODE"));

		optionPanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		modePanel = new JPanel();

		optionPanel.add(modePanel, new GridBagConstraints(2, 0, 7, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Only column 4, the spacer panel, takes extra width, which pushes the CMP_CMS_MODE box to
		// the right end of the mode row.
		GridBagLayout bridgeModePanelLayout1 = new GridBagLayout();

		bridgeModePanelLayout1.rowWeights = new double[] { 1.0 };

		bridgeModePanelLayout1.columnWeights = new double[] { 0.0, 0.0, 0.0,
				0.0, 1.0, 0.0 };

		modePanel.setLayout(bridgeModePanelLayout1);

		retailRadio = new JRadioButton();

		retailRadio.addItemListener(new ByRlbRadioItemListener());
		
		stockRadio = new JRadioButton();

		stockRadio.addItemListener(new ByStockRadioItemListener());
		// Radio captions fill the BY_OBJECT pattern with an object caption; the stock-difference
		// caption nests a DIFFERENCE_OF pattern inside it.
		stockRadio.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"STOCK")));
		modeGroup.add(stockRadio);

		modePanel.add(stockRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		stbRadio = new JRadioButton();

		stbRadio.addItemListener(new ByStbRadioItemListener());
		stkDiffRadio = new JRadioButton();

		stkDiffRadio.addItemListener(new ByStkDiffRadioItemListener());
		stkDiffRadio.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), MessageFormat.format(DataModel
				.getDefault().getCaption("DIFFERENCE_OF"), DataModel
				.getDefault().getCaption("STOCK"))));
		modeGroup.add(stkDiffRadio);

		modePanel.add(stkDiffRadio, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		stbRadio.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"STB")));
		modeGroup.add(stbRadio);

		modePanel.add(stbRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		retailRadio.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"RETAIL")));
		modeGroup.add(retailRadio);

		modePanel.add(retailRadio, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		modeSpacerPanel = new JPanel();

		modePanel.add(modeSpacerPanel, new GridBagConstraints(4, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		modeSpacerPanel.setLayout(new BorderLayout(0, 0));
		
		cmpCmsCheck = new JCheckBox();
		cmpCmsCheck.setText(resources.getString("CMP_CMS_MODE"));
		modePanel.add(cmpCmsCheck, new GridBagConstraints(5, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		fromDateLabel = new JLabel();

		fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

		optionPanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		fromDatePicker = new JDatePicker();

		optionPanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		toDateLabel = new JLabel();

		toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

		optionPanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		toDatePicker = new JDatePicker();

		optionPanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		fsclDateLabel = new JLabel();

		fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));

		optionPanel.add(fsclDateLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		fsclDatePicker = new JdbDatePicker();

		optionPanel.add(fsclDatePicker, new GridBagConstraints(8, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bound to FSCL_DATE in optionDataSet; Run copies it into a java.util.Date when it is set.
		fsclDatePicker.setDataSet(optionDataSet);

		fsclDatePicker.setColumnName("FSCL_DATE");

		venderNumLabel = new JLabel();

		venderNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NUM"));

		optionPanel.add(venderNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		venderNumPanel = new JPanel();
		venderNumPanel.setLayout(new BorderLayout());

		optionPanel.add(venderNumPanel, new GridBagConstraints(2, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		venderNumField = new JdbTextField();

		venderNumPanel.add(venderNumField);

		venderNumField.setDataSet(optionDataSet);

		venderNumField.setColumnName("VENDER_NUM");

		// The find button is bound to the same column as the field beside it, and the column's
		// custom edit listener supplies the picked number.
		venderNumFindButton = new JdbButton();
		venderNumFindButton.setMargin(new Insets(0, 0, 0, 0));

		venderNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));

		venderNumFindButton.setDataSet(optionDataSet);

		venderNumFindButton.setColumnName("VENDER_NUM");
		venderNumPanel.add(venderNumFindButton, BorderLayout.EAST);

		venderNameLabel = new JLabel();

		venderNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NAME"));

		optionPanel.add(venderNameLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		venderNameField = new JdbTextField();

		venderNameField.setDataSet(optionDataSet);

		venderNameField.setColumnName("VENDER_NAME");

		// Name fields are read-only; the change listeners fill them from the looked-up unit
		// record.
		venderNameField.setEditable(false);

		optionPanel.add(venderNameField, new GridBagConstraints(5, 4, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		venderSpacer = new JPanel();

		venderSpacer.setPreferredSize(new Dimension(0, 5));

		venderSpacer.setLayout(new BorderLayout());

		optionPanel.add(venderSpacer, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeSpacer = new JPanel();

		vendeeSpacer.setPreferredSize(new Dimension(0, 5));

		vendeeSpacer.setLayout(new BorderLayout());

		optionPanel.add(vendeeSpacer, new GridBagConstraints(1, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumLabel = new JLabel();

		vendeeNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NUM"));

		optionPanel.add(vendeeNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumPanel = new JPanel();
		vendeeNumPanel.setLayout(new BorderLayout());

		optionPanel.add(vendeeNumPanel, new GridBagConstraints(2, 6, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumField = new JdbTextField();

		vendeeNumPanel.add(vendeeNumField);

		vendeeNumField.setDataSet(optionDataSet);

		vendeeNumField.setColumnName("VENDEE_NUM");

		vendeeNumFindButton = new JdbButton();
		vendeeNumFindButton.setMargin(new Insets(0, 0, 0, 0));

		vendeeNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));

		vendeeNumFindButton.setDataSet(optionDataSet);

		vendeeNumFindButton.setColumnName("VENDEE_NUM");
		vendeeNumPanel.add(vendeeNumFindButton, BorderLayout.EAST);

		vendeeNameLabel = new JLabel();

		vendeeNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NAME"));

		optionPanel.add(vendeeNameLabel, new GridBagConstraints(4, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeNameField = new JdbTextField();

		vendeeNameField.setEditable(false);

		vendeeNameField.setDataSet(optionDataSet);

		vendeeNameField.setColumnName("VENDEE_NAME");

		optionPanel.add(vendeeNameField, new GridBagConstraints(5, 6, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrSpacer = new JPanel();

		vdrSpacer.setPreferredSize(new Dimension(0, 5));

		vdrSpacer.setLayout(new BorderLayout());

		optionPanel.add(vdrSpacer, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrUnitNumLabel = new JLabel();

		vdrUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"VDR_FSCL_UNIT.VDR_FSCL_UNIT_NUM"));

		optionPanel.add(vdrUnitNumLabel, new GridBagConstraints(1, 8, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrUnitNumPanel = new JPanel();
		vdrUnitNumPanel.setLayout(new BorderLayout());

		optionPanel.add(vdrUnitNumPanel, new GridBagConstraints(2, 8, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrUnitNumField = new JdbTextField();

		vdrUnitNumPanel.add(vdrUnitNumField);

		vdrUnitNumField.setDataSet(optionDataSet);

		vdrUnitNumField.setColumnName("VDR_FSCL_UNIT_NUM");

		vdrUnitNumFindButton = new JdbButton();
		vdrUnitNumFindButton.setMargin(new Insets(0, 0, 0, 0));

		vdrUnitNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));

		vdrUnitNumFindButton.setDataSet(optionDataSet);

		vdrUnitNumFindButton.setColumnName("VDR_FSCL_UNIT_NUM");
		vdrUnitNumPanel.add(vdrUnitNumFindButton, BorderLayout.EAST);

		vdrUnitNameLabel = new JLabel();

		vdrUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME"));

		optionPanel.add(vdrUnitNameLabel, new GridBagConstraints(4, 8, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrUnitNameField = new JdbTextField();

		vdrUnitNameField.setDataSet(optionDataSet);

		vdrUnitNameField.setColumnName("VDR_FSCL_UNIT_NAME");

		vdrUnitNameField.setEditable(false);

		optionPanel.add(vdrUnitNameField, new GridBagConstraints(5, 8, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrBrdgModeLabel = new JLabel();

		vdrBrdgModeLabel.setText(DataModel.getDefault().getLabel(
				"STB.BRDG_MODE"));

		optionPanel.add(vdrBrdgModeLabel, new GridBagConstraints(7, 8, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrBrdgModeCombo = new JdbComboBox();

		vdrBrdgModeCombo.setDataSet(optionDataSet);

		vdrBrdgModeCombo.setColumnName("VDR_BRDG_MODE_DESC");

		// An eight-letter prototype sets the combo's preferred width regardless of the loaded
		// descriptions.
		vdrBrdgModeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));

		// Starts disabled; updateControls enables it once a vender fiscal unit number is set.
		vdrBrdgModeCombo.setEnabled(false);

		optionPanel.add(vdrBrdgModeCombo, new GridBagConstraints(8, 8, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeSpacer = new JPanel();

		vdeSpacer.setPreferredSize(new Dimension(0, 5));

		vdeSpacer.setLayout(new BorderLayout());

		optionPanel.add(vdeSpacer, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeUnitNumLabel = new JLabel();

		vdeUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"VDE_FSCL_UNIT.VDE_FSCL_UNIT_NUM"));

		optionPanel.add(vdeUnitNumLabel, new GridBagConstraints(1, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeUnitNumPanel = new JPanel();
		vdeUnitNumPanel.setLayout(new BorderLayout());

		optionPanel.add(vdeUnitNumPanel, new GridBagConstraints(2, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeUnitNumField = new JdbTextField();

		vdeUnitNumPanel.add(vdeUnitNumField);

		vdeUnitNumField.setDataSet(optionDataSet);

		vdeUnitNumField.setColumnName("VDE_FSCL_UNIT_NUM");

		vdeUnitNumFindButton = new JdbButton();
		vdeUnitNumFindButton.setMargin(new Insets(0, 0, 0, 0));

		vdeUnitNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));

		vdeUnitNumFindButton.setDataSet(optionDataSet);

		vdeUnitNumFindButton.setColumnName("VDE_FSCL_UNIT_NUM");
		vdeUnitNumPanel.add(vdeUnitNumFindButton, BorderLayout.EAST);

		vdeUnitNameLabel = new JLabel();

		vdeUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME"));

		optionPanel.add(vdeUnitNameLabel, new GridBagConstraints(4, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeUnitNameField = new JdbTextField();

		vdeUnitNameField.setDataSet(optionDataSet);

		vdeUnitNameField.setColumnName("VDE_FSCL_UNIT_NAME");

		vdeUnitNameField.setEditable(false);

		optionPanel.add(vdeUnitNameField, new GridBagConstraints(5, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeBrdgModeLabel = new JLabel();

		vdeBrdgModeLabel.setText(DataModel.getDefault().getLabel(
				"STB.BRDG_MODE"));

		optionPanel.add(vdeBrdgModeLabel, new GridBagConstraints(7, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeBrdgModeCombo = new JdbComboBox();

		vdeBrdgModeCombo.setDataSet(optionDataSet);

		vdeBrdgModeCombo.setColumnName("VDE_BRDG_MODE_DESC");

		vdeBrdgModeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));

		// Starts disabled; updateControls enables it once a vendee fiscal unit number is set.
		vdeBrdgModeCombo.setEnabled(false);

		optionPanel.add(vdeBrdgModeCombo, new GridBagConstraints(8, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitSpacer = new JPanel();

		tranUnitSpacer.setPreferredSize(new Dimension(0, 5));

		tranUnitSpacer.setLayout(new BorderLayout());

		optionPanel.add(tranUnitSpacer, new GridBagConstraints(1, 11, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNumLabel = new JLabel();

		tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NUM"));

		optionPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 12, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNumPanel = new JPanel();
		tranUnitNumPanel.setLayout(new BorderLayout());

		optionPanel.add(tranUnitNumPanel, new GridBagConstraints(2, 12, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNumField = new JdbTextField();

		tranUnitNumPanel.add(tranUnitNumField);

		tranUnitNumField.setDataSet(optionDataSet);

		tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

		tranUnitNumFindButton = new JdbButton();
		tranUnitNumFindButton.setMargin(new Insets(0, 0, 0, 0));

		tranUnitNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));

		tranUnitNumFindButton.setDataSet(optionDataSet);

		tranUnitNumFindButton.setColumnName("TRAN_UNIT_NUM");
		tranUnitNumPanel.add(tranUnitNumFindButton, BorderLayout.EAST);

		tranUnitNameLabel = new JLabel();

		tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NAME"));

		optionPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 12, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNameField = new JdbTextField();

		tranUnitNameField.setDataSet(optionDataSet);

		tranUnitNameField.setColumnName("TRAN_UNIT_NAME");

		tranUnitNameField.setEditable(false);

		optionPanel.add(tranUnitNameField, new GridBagConstraints(5, 12, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		splitPane = new JSplitPane();

		splitPane.setOneTouchExpandable(true);

		// The filter panel goes on top and the product lists below; when no filter is configured,
		// the constructor collapses the divider.
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		centerPanel.add(splitPane);

		// Its content comes from loadConfig in the constructor; with nothing configured it stays
		// hidden.
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("filterPanel");

		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		splitPane.setTopComponent(filterPanel);
		bottomPanel = new JPanel();

		splitPane.setBottomComponent(bottomPanel);

		GridBagLayout centerPanelLayout = new GridBagLayout();

		// Four narrow minimum columns: the lists sit in columns 1 and 3 with weights of 0.5 each,
		// and the move buttons sit in column 2.
		centerPanelLayout.columnWidths = new int[] { 5, 5, 5, 5 };

		bottomPanel.setLayout(centerPanelLayout);

		unselectedPanel = new JPanel();
		unselectedPanel.setLayout(new BorderLayout());

		unselectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
				DataModel.getDefault().getCaption("PRODUCT")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		bottomPanel.add(unselectedPanel, new GridBagConstraints(1, 0, 1, 1,
				0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();

		GridBagLayout buttonPanelLayout = new GridBagLayout();

		// The buttons occupy rows 0, 2, 4 and 6, with five-pixel gaps between them.
		buttonPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };

		buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };

		buttonPanel.setLayout(buttonPanelLayout);

		bottomPanel.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		selectedPanel = new JPanel();

		selectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("SELECTED_LIST_OF"), DataModel.getDefault().getCaption("PRODUCT")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		bottomPanel.add(selectedPanel, new GridBagConstraints(3, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		selectedFooterPanel = new JPanel();

		unselectedScrollPane = new TableScrollPane();
		unselectedPanel.add(unselectedScrollPane, BorderLayout.CENTER);
		unselectedTable = new JdbTable();
		unselectedTable.setEditable(false);
		unselectedTable.setName("unselectedTable");

		unselectedTable.setDataSet(unselectedDataSet);

		unselectedTable
				.addMouseListener(new unselectedTableMouseListener());

		unselectedScrollPane.setViewportView(unselectedTable);

		// Preferred size in row-height units, 18 wide by 10 high; with a 16-pixel row height that
		// is 288 by 160 pixels.
		unselectedScrollPane.setPreferredSize(new Dimension(unselectedTable
				.getRowHeight()
				* 18, unselectedTable.getRowHeight() * 10));

		unselectedFooterPanel = new JPanel();
		unselectedFooterPanel.setLayout(new BorderLayout());
		unselectedPanel.add(unselectedFooterPanel, BorderLayout.SOUTH);
		unselectedFooterLeft = new JPanel();
		unselectedFooterPanel.add(unselectedFooterLeft);
		unselectedCountPanel = new JPanel();
		unselectedFooterPanel.add(unselectedCountPanel, BorderLayout.EAST);
		unselectedCountCaption = new JLabel();
		unselectedCountCaption.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		unselectedCountPanel.add(unselectedCountCaption);
		unselectedCountLabel = new JLabel();
		unselectedCountPanel.add(unselectedCountLabel);
		// Counts start at zero, and updateControls keeps them current.
		unselectedCountLabel.setText("0");
		selectedPanel.setLayout(new BorderLayout());

		selectedScrollPane = new TableScrollPane();

		selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
		selectedTable = new JdbTable();
		selectedTable.setName("selectedTable");

		selectedTable.setDataSet(selectedDataSet);

		selectedTable
				.addMouseListener(new selectedTableMouseListener());
		// Same sizing rule as the selectable list, so both lists ask for equal space.
		selectedScrollPane.setPreferredSize(new Dimension(selectedTable
				.getRowHeight()
				* 18, selectedTable.getRowHeight() * 10));

		selectedScrollPane.setViewportView(selectedTable);
		selectedPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
		selectedFooterLeft = new JPanel();
		selectedFooterPanel.setLayout(new BorderLayout());
		selectedFooterPanel.add(selectedFooterLeft);
		selectedCountPanel = new JPanel();
		selectedFooterPanel.add(selectedCountPanel, BorderLayout.EAST);
		selectedCountCaption = new JLabel();
		selectedCountPanel.add(selectedCountCaption);
		selectedCountCaption.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		selectedCountLabel = new JLabel();
		selectedCountPanel.add(selectedCountLabel);
		selectedCountLabel.setText("0");
		selectOneButton = new JButton();

		buttonPanel.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		selectOneButton.setAction(selectOneAction);

		selectAllButton = new JButton();

		buttonPanel.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		selectAllButton.setAction(selectAllAction);

		delOneButton = new JButton();

		buttonPanel.add(delOneButton, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		delOneButton.setAction(delOneAction);

		delAllButton = new JButton();

		buttonPanel.add(delAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		delAllButton.setAction(delAllAction);

		// Empty here; internalFrameOpened passes it to the worker's attachDesktop.
		southPanel = new JPanel();

		southPanel.setLayout(new BorderLayout());

		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Drives the frame's life cycle: the first-open load through the worker, closing by
	 * interrupting the worker, and disposing a hosting Window once the frame is closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {

			// Later openings skip the load; initialLoad is cleared in the hook.
			if (!initialLoad)
				return;

			// Attaches the worker to this frame's title, south panel, center panel and toolbar
			// before the first task starts.
			worker.attachDesktop(getTitle(), 3, southPanel, new Component[] { centerPanel, toolBar });

			worker.setWorker(new WireWorker.Worker() {

				// Both calls run inside the worker: the permission check sets validated, then the
				// lookup array becomes the result handed to the hook.
				public Object work() throws Throwable {

					checkPermission();

					return loadLookups();
				}
			});

			worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {

					// The hook, corrector and resumer are cleared first, so later Refresh and Run
					// tasks do not inherit this load's handlers, which close the frame.
					worker.setHook(null);

					worker.setCorrector(null);

					worker.setResumer(null);

					initialLoad = false;

					boolean rightGranted = true;

					// applyLookups runs first, then updateControls sets the buttons, counts and
					// field states for the still empty lists.
					applyLookups(result);

					updateControls();

					// Close the frame unless the function right was granted

					if (!validated || !rightGranted)

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			// A failure of the opening load closes the frame instead of leaving it without its
			// right check and lookups.
			worker.setCorrector(new WireWorker.Corrector() {

				public void correct(Throwable exception) {

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			// The resumer of the opening load also closes the frame.
			worker.setResumer(new WireWorker.Resumer() {

				public void resume() {

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			worker.start();
		}

		/**
		 * The default close operation does nothing, so closing happens here: the running task is
		 * interrupted before the frame is disposed.
		 */
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {

			worker.interrupt();

			dispose();
		}

		/**
		 * If the toolbar's top-level ancestor is a Window, that window is disposed as well.
		 */
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {

			Container top = toolBar.getTopLevelAncestor();

			if (top instanceof Window)
				((Window) top).dispose();
		}
	}

	/**
	 * Shows or hides the vender unit, vendee unit and tran unit rows with their spacers to match
	 * the box. The counterpart rows keep the visibility applyLookups gave them.
	 */
	private class AdvancedModeCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {

			if (role.equals("VE"))

				for (Component component : new Component[] { vdrSpacer,
						vdrUnitNumLabel, vdrUnitNumPanel, vdrUnitNameLabel,
						vdrUnitNameField, vdrBrdgModeLabel, vdrBrdgModeCombo,
						vdeSpacer, vdeUnitNumLabel, vdeUnitNumPanel,
						vdeUnitNameLabel, vdeUnitNameField, vdeBrdgModeLabel,
						vdeBrdgModeCombo, tranUnitSpacer, tranUnitNumLabel,
						tranUnitNumPanel, tranUnitNameLabel, tranUnitNameField })

					component.setVisible(advancedModeCheck.isSelected());

			else

				for (Component component : new Component[] { vdrSpacer,
						vdrUnitNumLabel, vdrUnitNumPanel, vdrUnitNameLabel,
						vdrUnitNameField, vdrBrdgModeLabel, vdrBrdgModeCombo,
						vdeSpacer, vdeUnitNumLabel, vdeUnitNumPanel,
						vdeUnitNameLabel, vdeUnitNameField, vdeBrdgModeLabel,
						vdeBrdgModeCombo, tranUnitSpacer, tranUnitNumLabel,
						tranUnitNumPanel, tranUnitNameLabel, tranUnitNameField })
					
						component.setVisible(advancedModeCheck.isSelected());
		}
	}

	/**
	 * Resolves the vender fiscal unit number into VDR_FSCL_UNIT_ID and VDR_FSCL_UNIT_NAME, and
	 * refreshes the controls after a change.
	 */
	private class OptionsDataSetVdrFsclUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column,
				Variant newValue) {

			// An empty number clears the unit: the value becomes null, and the id and name are
			// cleared with it.
			if (newValue.getString().length() == 0) {

				newValue.setNull(1);

				dataSet.setAssignedNull("VDR_FSCL_UNIT_ID");

				dataSet.setAssignedNull("VDR_FSCL_UNIT_NAME");

			} else {

				// A server lookup is needed unless the dialog has just cached a record with
				// exactly this number. Picking unit A01 in the dialog stores its record and
				// returns A01, so validate finds the numbers equal and skips the call.
				if (fsclUnitRecord == null
						|| !fsclUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {

					VariantHolder fsclUnitRH = new VariantHolder();

					fsclUnitRH.value = new TransientRecordSet();

					VariantHolder errorInfoH = new VariantHolder();

					try {

						// In the "VE" role the search runs under the chosen vender's id; in other
						// roles it runs under the consumer's OWNER_ID. A false result becomes an
						// exception carrying the returned message.
						if (!SysUnitHelper.get(role.equals("VE") ?
								optionDataSet.getBigDecimal("VENDER_ID") :
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"), newValue
										.toString(), "VD", true, ConsignmentSettleFrame.this,
									fsclUnitRH, errorInfoH))

							throw new Exception((String) errorInfoH.value);

						// The first returned record is taken, and the typed value is replaced by
						// that record's number.
						fsclUnitRecord = ((RecordSet) fsclUnitRH.value)
								.getRecord(0);

						newValue.setString(fsclUnitRecord.getField("UNIT_NUM")
								.getString());

					} catch (Exception e) {

						// Any lookup failure is reported as a data-aware error tied to the vender
						// unit field.
						throw new DataAwareException(
								1004, e
										.getMessage(), column, vdrUnitNumField);
					}
				}

				dataSet.setBigDecimal("VDR_FSCL_UNIT_ID", fsclUnitRecord
						.getField("UNIT_ID").getNumber());

				dataSet.setString("VDR_FSCL_UNIT_NUM", newValue.getString());

				dataSet.setString("VDR_FSCL_UNIT_NAME", fsclUnitRecord
						.getField("UNIT_NAME").getString());

				// Clearing the cache means a later edit, even to the same number, is looked up
				// again.
				fsclUnitRecord = null;
			}
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {

			// updateControls enables or disables the vender bridge mode combo to match the new
			// number.
			updateControls();
		}
	}

	private class OptionsDataSetVdrFsclUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		/**
		 * Opens the unit selection dialog under the same owner rule as validate. A picked record
		 * is cached in fsclUnitRecord and its number returned; a null result from the dialog
		 * returns null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					ConsignmentSettleFrame.this, role.equals("VE") ?
												optionDataSet
													.getBigDecimal("VENDER_ID") :
													(BigDecimal) Consumer
													.getDefaultConsumer().getEnv("OWNER_ID"),
												"VD", null, false, true)) != null) {

				fsclUnitRecord = rs.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(fsclUnitRecord.getField("UNIT_NUM")
						.getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Mirror of the vender-unit listener for the vendee fiscal unit. It searches unit type VE and,
	 * in the "VD" role, under the chosen vendee's id.
	 */
	private class OptionsDataSetVdeFsclUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column,
				Variant newValue) {

			if (newValue.getString().length() == 0) {

				newValue.setNull(1);

				dataSet.setAssignedNull("VDE_FSCL_UNIT_ID");

				dataSet.setAssignedNull("VDE_FSCL_UNIT_NAME");

			} else {

				// Shares fsclUnitRecord with the vender-unit listener; a cached record is reused
				// only when its number equals the value being validated.
				if (fsclUnitRecord == null
						|| !fsclUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {

					VariantHolder fsclUnitRH = new VariantHolder();

					fsclUnitRH.value = new TransientRecordSet();

					VariantHolder errorInfoH = new VariantHolder();

					try {

						if (!SysUnitHelper.get(role.equals("VD") ?
								optionDataSet.getBigDecimal("VENDEE_ID") :
									(BigDecimal) Consumer.getDefaultConsumer()
												.getEnv("OWNER_ID"),
											newValue.toString(), "VE", true,
											ConsignmentSettleFrame.this,
											fsclUnitRH, errorInfoH))

							throw new Exception((String) errorInfoH.value);

						fsclUnitRecord = ((RecordSet) fsclUnitRH.value)
								.getRecord(0);

						newValue.setString(fsclUnitRecord.getField("UNIT_NUM")
								.getString());

					} catch (Exception e) {

						throw new DataAwareException(
								1004, e
										.getMessage(), column, vdeUnitNumField);
					}
				}

				// Id, number and name are written together so the bound fields show the resolved
				// unit.
				dataSet.setBigDecimal("VDE_FSCL_UNIT_ID", fsclUnitRecord
						.getField("UNIT_ID").getNumber());

				dataSet.setString("VDE_FSCL_UNIT_NUM", newValue.getString());

				dataSet.setString("VDE_FSCL_UNIT_NAME", fsclUnitRecord
						.getField("UNIT_NAME").getString());

				fsclUnitRecord = null;
			}
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {

			// updateControls enables or disables the vendee bridge mode combo to match.
			updateControls();
		}
	}

	private class OptionsDataSetVdeFsclUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		/**
		 * Opens the dialog with unit type VE and the same owner rule as validate; the picked
		 * record is cached in fsclUnitRecord.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					ConsignmentSettleFrame.this, role.equals("VD") ?
												optionDataSet
													.getBigDecimal("VENDEE_ID") :
													(BigDecimal) Consumer
													.getDefaultConsumer().getEnv("OWNER_ID"),
												"VE", null, false, true)) != null) {

				fsclUnitRecord = rs.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(fsclUnitRecord.getField("UNIT_NUM")
						.getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Resolves the vender number into VENDER_ID and VENDER_NAME by searching unit type VD under
	 * ownerId. Any change clears the vender fiscal unit, which may have been looked up under the
	 * old vender.
	 */
	private class OptionsDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column,
				Variant newValue) throws Exception {

			if (newValue.getString().length() == 0) {

				// Clearing the number nulls the id and name only when the current id differs from
				// ownerId; when the vender is the owner itself, its id and name are kept.
				if (!dataSet.getBigDecimal("VENDER_ID").equals(ownerId)) {

					newValue.setNull(1);

					dataSet.setAssignedNull("VENDER_ID");

					dataSet.setAssignedNull("VENDER_NAME");
				}

			} else {

				// Lookup is skipped only when venderUnitRecord, cached by the dialog, carries
				// exactly this number.
				if (venderUnitRecord == null
						|| !venderUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {

					VariantHolder venderUnitRH = new VariantHolder();

					venderUnitRH.value = new TransientRecordSet();

					VariantHolder errorInfoH = new VariantHolder();

					try {

						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"VD", true, ConsignmentSettleFrame.this,
								venderUnitRH, errorInfoH))

							throw new Exception((String) errorInfoH.value);

						venderUnitRecord = ((RecordSet) venderUnitRH.value)
								.getRecord(0);

						newValue.setString(venderUnitRecord.getField("UNIT_NUM")
								.getString());

					} catch (Exception e) {

						throw new DataAwareException(
								1004, e
										.getMessage(), column, venderNumField);
					}
				}

				// Id, number and name are written together from the resolved record.
				dataSet.setBigDecimal("VENDER_ID", venderUnitRecord.getField(
						"UNIT_ID").getNumber());

				dataSet.setString("VENDER_NUM", venderUnitRecord.getField(
						"UNIT_NUM").getString());

				dataSet.setString("VENDER_NAME", venderUnitRecord.getField(
						"UNIT_NAME").getString());

				venderUnitRecord = null;
			}
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {

			// The vender fiscal unit depends on the vender (in the "VE" role it is looked up under
			// VENDER_ID), so any vender change clears it. updateControls then also clears its
			// bridge mode.
			dataSet.setAssignedNull("VDR_FSCL_UNIT_ID");

			dataSet.setAssignedNull("VDR_FSCL_UNIT_NUM");

			dataSet.setAssignedNull("VDR_FSCL_UNIT_NAME");

			updateControls();
		}
	}

	private class OptionsDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Always searches under OWNER_ID with unit type VD, the same scope validate uses through
		 * ownerId.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					ConsignmentSettleFrame.this, 
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"VD", null, false, true)) != null) {

				Variant newValue = new Variant(Variant.STRING);

				venderUnitRecord = rs.getRecord(0);

				newValue.setString(venderUnitRecord.getField("UNIT_NUM")
						.getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Resolves the vendee number into VENDEE_ID and VENDEE_NAME by searching unit type VE under
	 * ownerId. Any change clears the vendee fiscal unit, which in the "VD" role is looked up under
	 * VENDEE_ID.
	 */
	private class OptionsDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column,
				Variant newValue) throws Exception {

			if (newValue.getString().length() == 0) {

				// As on the vender side, clearing keeps the id and name when the vendee id equals
				// ownerId.
				if (!dataSet.getBigDecimal("VENDEE_ID").equals(ownerId)) {

					newValue.setNull(1);

					dataSet.setAssignedNull("VENDEE_ID");

					dataSet.setAssignedNull("VENDEE_NAME");
				}

			} else {

				if (vendeeUnitRecord == null
						|| !vendeeUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {

					VariantHolder vendeeUnitRH = new VariantHolder();

					vendeeUnitRH.value = new TransientRecordSet();

					VariantHolder errorInfoH = new VariantHolder();

					try {

						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"VE", true, ConsignmentSettleFrame.this,
								vendeeUnitRH, errorInfoH))

							throw new Exception((String) errorInfoH.value);

						vendeeUnitRecord = ((RecordSet) vendeeUnitRH.value)
								.getRecord(0);

						newValue.setString(vendeeUnitRecord.getField("UNIT_NUM")
								.getString());

					} catch (Exception e) {

						throw new DataAwareException(
								1004, e
										.getMessage(), column,
								vendeeNumField);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID", vendeeUnitRecord.getField(
						"UNIT_ID").getNumber());

				dataSet.setString("VENDEE_NUM", vendeeUnitRecord.getField(
						"UNIT_NUM").getString());

				dataSet.setString("VENDEE_NAME", vendeeUnitRecord.getField(
						"UNIT_NAME").getString());

				vendeeUnitRecord = null;
			}
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {

			// The dependent vendee fiscal unit is cleared; updateControls then clears its bridge
			// mode and locks the unit field when the number is empty.
			dataSet.setAssignedNull("VDE_FSCL_UNIT_ID");

			dataSet.setAssignedNull("VDE_FSCL_UNIT_NUM");

			dataSet.setAssignedNull("VDE_FSCL_UNIT_NAME");

			updateControls();
		}
	}

	private class OptionsDataSetVendeeNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Always searches under OWNER_ID with unit type VE; the picked record is cached in
		 * vendeeUnitRecord for validate.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					ConsignmentSettleFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
					null, false, true)) != null) {

				Variant newValue = new Variant(Variant.STRING);

				vendeeUnitRecord = rs.getRecord(0);

				newValue.setString(vendeeUnitRecord.getField("UNIT_NUM")
						.getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Resolves the tran unit number under OWNER_ID with the unit type opposite to the role: VE for
	 * "VD", VD otherwise. It writes only the id and name; the number column keeps the validated
	 * value.
	 */
	private class OptionsDataSetTranUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column,
				Variant newValue) {

			if (newValue.getString().length() == 0) {

				newValue.setNull(1);

				dataSet.setAssignedNull("TRAN_UNIT_ID");

				dataSet.setAssignedNull("TRAN_UNIT_NAME");

			} else {

				if (tranUnitRecord == null
						|| !tranUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {

					VariantHolder tranUnitRH = new VariantHolder();

					tranUnitRH.value = new TransientRecordSet();

					VariantHolder errorInfoH = new VariantHolder();

					try {

						// For role "VD", typing a tran unit number searches VE units under
						// OWNER_ID; for any other role it searches VD units.
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), role.equals("VD") ? "VE"
										: "VD", true,
								ConsignmentSettleFrame.this, tranUnitRH,
								errorInfoH))

							throw new Exception((String) errorInfoH.value);

						tranUnitRecord = ((RecordSet) tranUnitRH.value)
								.getRecord(0);

						newValue.setString(tranUnitRecord.getField("UNIT_NUM")
								.getString());

					} catch (Exception e) {

						throw new DataAwareException(
								1004, e
										.getMessage(), column, tranUnitNumField);
					}
				}

				dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField(
						"UNIT_ID").getNumber());

				dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField(
						"UNIT_NAME").getString());

				// The cache is cleared so the next edit is looked up afresh.
				tranUnitRecord = null;
			}
		}
	}

	private class OptionsDataSetTranUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Uses the same owner and opposite unit type as validate; the picked record is cached in
		 * tranUnitRecord.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					ConsignmentSettleFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), role
							.equals("VD") ? "VE" : "VD", null, false, true)) != null) {

				tranUnitRecord = rs.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(tranUnitRecord.getField("UNIT_NUM")
						.getString());

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Instance field initializers run before the constructor body whatever their position, so
	 * every action exists when initComponents assigns it to a button.
	 */
	private Action closeAction = new CloseAction();

	/**
	 * Disposes the frame directly. JInternalFrame.dispose fires the closed event, so
	 * internalFrameClosed still disposes a hosting Window.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is loaded only outside design time, and the caption doubles as the tooltip.
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {

			dispose();
		}
	}

	private Action refreshAction = new RefreshAction();

	/**
	 * Checks the counterpart and dates, then asks the server for settlable products and replaces
	 * both lists with the result.
	 */
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "refresh.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {

			// The counterpart number must be filled: the vendee for "VD", the vender for "VE". The
			// exception names the column and the selected table.
			if (role.equals("VD") && optionDataSet.isNull("VENDEE_NUM"))

				throw new ColumnRequiredException(optionDataSet
						.getColumn("VENDEE_NUM"), selectedTable);

			if (role.equals("VE") && optionDataSet.isNull("VENDER_NUM"))

				throw new ColumnRequiredException(optionDataSet
						.getColumn("VENDER_NUM"), selectedTable);

			// Dates are required only in the STB and retail modes; focus moves to the empty picker
			// before the error is raised.
			if (!stkDiffRadio.isSelected() && !stockRadio.isSelected()) {

				if (fromDatePicker.getDate() == null) {
					fromDatePicker.requestFocusInWindow();
					throw new RuntimeException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("FROM_DATE")));
				}

				if (toDatePicker.getDate() == null) {
					toDatePicker.requestFocusInWindow();
					throw new RuntimeException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("TO_DATE")));
				}
			}

			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {

					// The bound tree is sent empty, and the filter tree is added only while the
					// filter panel is shown.
					ConditionTree mustMatch = new ConditionTree();

					HashMap<String, ConditionTree> ctree = new HashMap<String, ConditionTree>();

					ctree.put("bound", mustMatch);

					if (filterPanel.isVisible())
						ctree.put("filter", filterPanel.buildFilterTree());

					String timeRange = "";

					// Mode codes are STOCK, STK_DIFF, STB and RLB; with no radio selected the
					// empty string is sent.
					if (stockRadio.isSelected())
						timeRange = "STOCK";
					else if (stkDiffRadio.isSelected())
						timeRange = "STK_DIFF";
					else if (stbRadio.isSelected())
						timeRange = "STB";
					else if (retailRadio.isSelected())
						timeRange = "RLB";

					HashMap<String, Object> condition = new HashMap<String, Object>();

					condition.put("CMP_CMS_MODE", cmpCmsCheck.isSelected());

					// Dates go only with the range modes, matching what updateDateFields enables.
					if (!stkDiffRadio.isSelected()
							&& !stockRadio.isSelected()) {

						condition.put("FROM_DATE", fromDatePicker.getDate());

						condition.put("TO_DATE", toDatePicker.getDate());
					}

					// A unit id is sent only when its number is filled and is null otherwise, e.g.
					// an empty VDR_FSCL_UNIT_NUM sends null whatever VDR_FSCL_UNIT_ID holds.
					// Unlike Run, this does not depend on advanced mode.
					condition.put("VDR_FSCL_UNIT_ID", optionDataSet.getString(
							"VDR_FSCL_UNIT_NUM").length() <= 0 ? null
							: optionDataSet.getBigDecimal("VDR_FSCL_UNIT_ID"));

					condition.put("VDE_FSCL_UNIT_ID", optionDataSet.getString(
							"VDE_FSCL_UNIT_NUM").length() <= 0 ? null
							: optionDataSet.getBigDecimal("VDE_FSCL_UNIT_ID"));

					VariantHolder dataHolder = new VariantHolder();

					dataHolder.value = new TransientRecordSet();

					VariantHolder errorInfoH = new VariantHolder();

					// The "VD" side lists against the vendee through CommissionSettle, and every
					// other role against the vender through CommissionedSettle. A false result is
					// raised as a RemoteException with the server message.
					if (role.equals("VD")) {

						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(CommissionSettle.class)
								.listSettlable(optionDataSet
										.getBigDecimal("VENDEE_ID"),
										timeRange, condition, ctree,
										dataHolder, errorInfoH))

							throw new RemoteException((String) errorInfoH.value);

					} else {

						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(CommissionedSettle.class)
								.listSettlable(optionDataSet
										.getBigDecimal("VENDER_ID"),
										timeRange, condition, ctree,
										dataHolder, errorInfoH))

							throw new RemoteException((String) errorInfoH.value);
					}

					return dataHolder.value;
				}
			});

			worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {

					// The hook clears itself so the next task does not reuse it by accident.
					worker.setHook(null);

					// A result replaces both lists, so rows already moved to the selected list are
					// dropped; the cursor is set on the first loaded row.
					if (result != null) {

						unselectedDataSet.empty();

						selectedDataSet.empty();

						DataSetHelper.loadFromRecordSet(unselectedDataSet,
								(RecordSet) result);

						unselectedDataSet.first();
					}

					// Counts and buttons are refreshed even when no result came back.
					updateControls();
				}
			});

			worker.start();
		}
	}

	private Action runAction = new RunAction();

	/**
	 * Checks the counterpart and bridge modes, submits the selected rows with the option values to
	 * freeSettle, and empties the selected list on success.
	 */
	private class RunAction extends AbstractAction {

		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "run.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {

			// Unlike Refresh, this checks the resolved id rather than the typed number.
			if (role.equals("VD")) {
				
				if (optionDataSet.isNull("VENDEE_ID"))

				throw new ColumnRequiredException(optionDataSet
						.getColumn("VENDEE_NUM"), selectedTable);
				
			} else {
				
				if (optionDataSet.isNull("VENDER_ID"))

				throw new ColumnRequiredException(optionDataSet
						.getColumn("VENDER_NUM"), selectedTable);
				
			}

			// A fiscal unit without a bridge mode is refused on either side, even when advanced
			// mode is off.
			if (!optionDataSet.isNull("VDE_FSCL_UNIT_ID")
					&& optionDataSet.isNull("VDE_BRDG_MODE"))

				throw new ColumnRequiredException(optionDataSet
						.getColumn("VDE_BRDG_MODE"), selectedTable);

			if (!optionDataSet.isNull("VDR_FSCL_UNIT_ID")
					&& optionDataSet.isNull("VDR_BRDG_MODE"))

				throw new ColumnRequiredException(optionDataSet
						.getColumn("VDR_BRDG_MODE"), selectedTable);

			worker.setWorker(new WireWorker.Worker() {

				@SuppressWarnings("unchecked")
				public Object work() throws Throwable {

					HashMap condition = new HashMap();

					condition.put("CMP_CMS_MODE", cmpCmsCheck.isSelected());

					// Unit ids, bridge modes and the tran unit are sent only in advanced mode.
					// Only the counterpart side's unit goes with them: the vendee unit for "VD",
					// the vender unit otherwise.
					if (advancedModeCheck.isSelected()) {

						if (role.equals("VD")) {

							if (!optionDataSet.isNull("VDE_FSCL_UNIT_ID")) {

								condition.put("VDE_FSCL_UNIT_ID",
										optionDataSet
												.getBigDecimal("VDE_FSCL_UNIT_ID"));

								condition.put("VDE_BRDG_MODE",
										optionDataSet.getString("VDE_BRDG_MODE"));
							}

						} else {

							if (!optionDataSet.isNull("VDR_FSCL_UNIT_ID")) {

								condition.put("VDR_FSCL_UNIT_ID",
										optionDataSet
												.getBigDecimal("VDR_FSCL_UNIT_ID"));

								condition.put("VDR_BRDG_MODE",
										optionDataSet.getString("VDR_BRDG_MODE"));
							}
						}

						if (!optionDataSet.isNull("TRAN_UNIT_ID"))

							condition.put("TRAN_UNIT_ID", optionDataSet
									.getBigDecimal("TRAN_UNIT_ID"));
					}

					// DataSet.getDate returns a java.sql.Date, and the value is copied into a
					// plain java.util.Date for the condition map.
					if (!optionDataSet.isNull("FSCL_DATE"))

						condition.put("FSCL_DATE", new Date(
								optionDataSet.getDate("FSCL_DATE")
										.getTime()));

					// Every row of the selected list is saved into the record set sent to the
					// server.
					RecordSet selRS = new RecordSet();

					DataSetHelper
							.saveToRecordSet(selectedDataSet, selRS, true, null);

					VariantHolder errorInfoH = new VariantHolder();

					// The same role split as Refresh: CommissionSettle with VENDEE_ID for "VD",
					// CommissionedSettle with VENDER_ID otherwise; a false result raises the
					// server message.
					if (role.equals("VD")) {

						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(CommissionSettle.class).freeSettle(
								optionDataSet.getBigDecimal("VENDEE_ID"),
								condition, selRS, errorInfoH))

							throw new RemoteException((String) errorInfoH.value);

					} else {

						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(CommissionedSettle.class)
								.freeSettle(optionDataSet
										.getBigDecimal("VENDER_ID"), condition,
										selRS, errorInfoH))

							throw new RemoteException((String) errorInfoH.value);
					}

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {

					// On success the submitted rows are cleared from the selected list; rows still
					// in the selectable list stay until the next Refresh.
					selectedDataSet.empty();

					updateControls();

					// A plain confirmation titled with the frame title.
					JOptionPane.showMessageDialog(ConsignmentSettleFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});

			worker.start();
		}
	}

	private Action selectOneAction = new SelectOneAction();

	/**
	 * Moves the rows selected in the selectable table to the selected list; the button shows the
	 * action name ">".
	 */
	private class SelectOneAction extends AbstractAction {

		SelectOneAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveSelectedRows(unselectedTable, selectedDataSet);
		}
	}

	private Action selectAllAction = new SelectAllAction();

	/**
	 * Moves every row of the selectable list to the selected list.
	 */
	private class SelectAllAction extends AbstractAction {

		SelectAllAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveAllRows(unselectedTable, selectedDataSet);
		}
	}

	private Action delOneAction = new DelOneAction();

	/**
	 * Moves the rows selected in the selected table back to the selectable list.
	 */
	private class DelOneAction extends AbstractAction {

		DelOneAction() {
			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveSelectedRows(selectedTable, unselectedDataSet);
		}
	}

	private Action delAllAction = new DelAllAction();

	/**
	 * Moves every row of the selected list back to the selectable list.
	 */
	private class DelAllAction extends AbstractAction {

		DelAllAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveAllRows(selectedTable, unselectedDataSet);
		}
	}

	/**
	 * A double click on the selected table moves its selected rows back to the selectable list; an
	 * empty list is skipped.
	 */
	private class selectedTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {

			if (e.getClickCount() >= 2
					&& selectedDataSet.getRowCount() > 0)

				moveSelectedRows(selectedTable, unselectedDataSet);
		}
	}

	/**
	 * A double click on the selectable table moves its selected rows to the selected list; an
	 * empty list is skipped.
	 */
	private class unselectedTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {

			if (e.getClickCount() >= 2 
					&& unselectedDataSet.getRowCount() > 0) {

				moveSelectedRows(unselectedTable, selectedDataSet);
			}
		}
	}

	/**
	 * Keeps the buttons and counts current as rows are added to or deleted from the selected list,
	 * once for each row of a move.
	 */
	private class SelDataSetVendeeEditListener extends EditAdapter {

		@Override
		public void added(DataSet dataSet) {

			updateControls();
		}

		@Override
		public void deleted(DataSet dataSet) {

			updateControls();
		}
	}

	/**
	 * Keeps the buttons and counts current as rows are added to or deleted from the selectable
	 * list.
	 */
	private class UnselDataSetVendeeEditListener extends EditAdapter {

		@Override
		public void deleted(DataSet dataSet) {

			updateControls();
		}

		@Override
		public void added(DataSet dataSet) {

			updateControls();
		}
	}

	/**
	 * Each mode radio reruns updateDateFields on both selection and deselection; this is harmless
	 * because it reads only the current radio states.
	 */
	private class ByStockRadioItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {

			updateDateFields();
		}
	}

	/**
	 * Stock-difference mode disables the date range.
	 */
	private class ByStkDiffRadioItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {

			updateDateFields();
		}
	}

	/**
	 * STB mode enables the date range.
	 */
	private class ByStbRadioItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {

			updateDateFields();
		}
	}

	/**
	 * Retail mode enables the date range.
	 */
	private class ByRlbRadioItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {

			updateDateFields();
		}
	}
}
