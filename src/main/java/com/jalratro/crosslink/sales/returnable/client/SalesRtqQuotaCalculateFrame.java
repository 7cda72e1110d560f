/*
 * Collects a date range, an expiry date, two calculation switches and editable lists of vendees
 * and product classes, then runs a remote quota calculation once per listed vendee. Each list is a
 * sorted StorageDataSet shown in its own grid. Typed or picked codes are checked against the
 * server by column validators, which fill in the hidden ids and the names. The vendeeRecord and
 * prodClsRecord fields pass records from the pickers to those validators. One VisibleWireWorker
 * does both background jobs: the permission check when the frame first opens, and the calculation
 * run. It locks the toolbar and lists while it works.
 */
package com.jalratro.crosslink.sales.returnable.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtqQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * All action fields below are set by their field initializers, which run before the constructor
 * body, so initComponents can bind buttons to them even though they are declared later in the
 * class.
 */
public class SalesRtqQuotaCalculateFrame extends FunctionFrame {

	private JPanel bottomPanel;
	private JButton runButton;
	private JButton closeButton;
	private JToolBar mainToolBar;

	private JLabel fromDateLabel;
	private JPanel statusPanel;
	private JPanel optionPanel;

	/**
	 * Shared by the opening load and every calculation run; each job replaces the worker and hook
	 * before calling start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	/**
	 * True until the opening hook has run once; internalFrameOpened returns at once when it is
	 * false, so reopening the frame does not repeat setup.
	 */
	private boolean pendingOpen = true;

	private JPanel listsPanel;

	private JPanel contentPanel;

	private JCheckBox calcQuotaCheck;

	private JPanel checkBoxPanel;

	private JCheckBox calcUsedQtyCheck;

	/**
	 * Columns VENDEE_ID, VENDEE_NUM, VENDEE_NAME and PSA_CTLR; only the number is edited by the
	 * user, and the validator fills the rest.
	 */
	private StorageDataSet vendeeDataSet;

	/**
	 * Columns PROD_CLS_ID, PROD_CLS_CODE and PROD_NAME; the calculation run reads only PROD_CLS_ID
	 * from it.
	 */
	private StorageDataSet prodClsDataSet;

	private JLabel expdDateLabel;

	private JDatePicker expdDatePicker;

	private JPanel vendeePanel;

	private JToolBar vendeeToolBar;

	private JButton vendeeNewButton;

	private JButton vendeeDeleteButton;

	private JButton vendeeClearButton;

	private TableScrollPane vendeeScrollPane;

	private JdbTable vendeeTable;

	private JPanel prodClsPanel;

	private JToolBar prodClsToolBar;

	private JButton prodClsNewButton;

	private AbstractButton prodClsDeleteButton;

	private JButton prodClsClearButton;

	private TableScrollPane prodClsScrollPane;

	private JdbTable prodClsTable;

	private JButton prodClsBatchButton;

	private JButton vendeeBatchButton;

	/**
	 * Written by the batch action and by the vendee number validator; the validator sets it to
	 * null after copying its fields into the row.
	 */
	private Record vendeeRecord = null;

	/**
	 * Carries a picked record from the class picker or batch action to the code validator; the
	 * validator always sets it to null after a non-empty code is handled.
	 */
	private Record prodClsRecord = null;

	/**
	 * Written by checkPermission on the worker and read by the opening hook; if the opening work
	 * throws before checkPermission runs, it stays false.
	 */
	private boolean permitted = false;

	/**
	 * New and batch stay enabled at all times; delete and clear are enabled only while the grid
	 * has rows.
	 */
	private void updateActionStates() {
		if (vendeeDataSet.getRowCount() > 0) {
			vendeeNewAction.setEnabled(true);
			vendeeBatchAction.setEnabled(true);
			// Inside this branch the row count is already positive, so delete ends up enabled
			// here.
			vendeeDeleteAction.setEnabled(vendeeDataSet.getRowCount() > 0
					|| vendeeDataSet.isEditingNewRow());
			// Clear follows delete, so both buttons switch on and off together.
			vendeeClearAction.setEnabled(vendeeDeleteAction.isEnabled());
		} else {
			vendeeNewAction.setEnabled(true);
			vendeeBatchAction.setEnabled(true);
			vendeeDeleteAction.setEnabled(false);
			vendeeClearAction.setEnabled(false);
		}
		// The product-class grid follows the same rules as the vendee grid, checked on its own row
		// count.
		if (prodClsDataSet.getRowCount() > 0) {
			prodClsNewAction.setEnabled(true);
			prodClsBatchAction.setEnabled(true);
			prodClsDeleteAction.setEnabled(prodClsDataSet.getRowCount() > 0
					|| prodClsDataSet.isEditingNewRow());
			prodClsClearAction.setEnabled(prodClsDeleteAction.isEnabled());
		} else {
			prodClsNewAction.setEnabled(true);
			prodClsBatchAction.setEnabled(true);
			prodClsDeleteAction.setEnabled(false);
			prodClsClearAction.setEnabled(false);
		}
	}

	/**
	 * Runs first in the opening work; its return value reaches the opening hook as _retVal, which
	 * passes it on to setDefaultFromDate.
	 */
	private Object loadInitialData() throws RemoteException {
		return null;
	}

	/**
	 * Sets permitted from the SALES_RTQ_QUOTA_CALCULATE right; the open hook closes the frame when
	 * it is false.
	 */
	private void checkPermission() throws Exception {
		VariantHolder psa = new VariantHolder();
		// Runs on the worker, so the remote rights check happens off the caller; the result is
		// stored for the opening hook to read.
		permitted = SysUserPaHelper.validate(null, "SALES_RTQ_QUOTA_CALCULATE",
				Global.UNKNOWN_ID, psa);
	}

	/**
	 * Defaults the start date to January 1 of the current year, e.g. 2024-01-01 when run during
	 * 2024; the argument is not used.
	 */
	private void setDefaultFromDate(Object initialData) {
		// The year comes from the default calendar, so it follows the machine's clock and time
		// zone.
		int s_year = Calendar.getInstance().get(Calendar.YEAR);

		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String str = s_year + "-" + "01" + "-" + "01";
		try {
			// A ParseException is only printed, so the picker keeps the null date set in
			// initComponents.
			fromDatePicker.setDate(simpleDateFormat.parse(str));
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
	}

	public SalesRtqQuotaCalculateFrame() {
		// pack below resizes the frame to its preferred size, so only the 0,0 position set here
		// lasts.
		setBounds(0, 0, 800, 400);
		try {
			// If building the components fails, the error is printed and construction goes on, so
			// later fields may still be null.
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();
	}

	private void initComponents() throws Exception {
		// The CALCULATOR_OF caption is a pattern, and the SL_RTQ_QTA caption is filled into its
		// first placeholder.
		setTitle(MessageFormat.format(
				DataModel.getDefault().getCaption("CALCULATOR_OF"), DataModel
						.getDefault().getCaption("SL_RTQ_QTA")));
		// Closing goes through the frame listener, which stops the worker before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		// The listener handles the first open, the close request and the cleanup after disposal.
		addInternalFrameListener(new ThisInternalFrameListener());

		vendeeDataSet = new StorageDataSet();
		// Both listeners call updateActionStates, so the vendee buttons follow row edits and row
		// changes.
		vendeeDataSet.addEditListener(new VendeeDataSetEditListener());
		vendeeDataSet.addDataChangeListener(new VendeeDataSetDataChangeListener());
		Column vendeeIdColumn = new Column();
		// A hidden column is not shown in the grid but keeps its value, which the run reads by
		// name.
		vendeeIdColumn.setVisible(0);
		vendeeIdColumn.setModel("VENDEE.VENDEE_ID");
		Column vendeeNumColumn = new Column();
		vendeeNumColumn.setHeaderForeground(SystemColor.activeCaption);
		// Custom editing lets the grid call the listener below, which opens the vendee picker and
		// returns the chosen number.
		vendeeNumColumn.setCustomEditable(true);
		vendeeNumColumn.addColumnCustomEditListener(new VendeeDataSetVendeeNumColumnCustomEditListener());
		// Every new number goes through this validator, which fetches the matching vendee from the
		// server.
		vendeeNumColumn.addColumnChangeListener(new VendeeDataSetVendeeNumColumnChangeListener());
		vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
		Column vendeeNameColumn = new Column();
		vendeeNameColumn.setEditable(false);
		vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
		Column psaColumn = new Column();
		psaColumn.setVisible(0);
		psaColumn.setModel("VENDEE.PSA_CTLR");
		// VENDEE_NUM is listed twice in this column array.
		vendeeDataSet.setColumns(new Column[] { vendeeIdColumn, vendeeNumColumn,
				vendeeNumColumn, vendeeNameColumn, psaColumn });
		vendeeDataSet.open();

		prodClsDataSet = new StorageDataSet();
		// The class grid has no edit listener, so its buttons change only on data-change events
		// and not when a row starts being edited.
		prodClsDataSet.addDataChangeListener(new ProdClsDataSetDataChangeListener());
		Column prodClsidColumn = new Column();
		prodClsidColumn.setVisible(0);
		prodClsidColumn.setModel("PROD_CLS.PROD_CLS_ID");
		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setHeaderForeground(SystemColor.activeCaption);
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn.addColumnCustomEditListener(new ProdClsDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.addColumnChangeListener(new ProdClsDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodClsNameColumn = new Column();
		prodClsNameColumn.setEditable(false);
		// The name column is PROD_NAME, which is the field name the code validator writes.
		prodClsNameColumn.setModel("PROD_CLS.PROD_NAME");
		prodClsDataSet.setColumns(new Column[] { prodClsidColumn,
				prodClsCodeColumn, prodClsNameColumn });

		prodClsDataSet.open();

		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);

		// The close button comes first, then a separator, then run.
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text leaves an icon-only button; the tooltip comes from the action's
		// SHORT_DESCRIPTION.
		closeButton.setText("");
		mainToolBar.add(closeButton);

		mainToolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		mainToolBar.add(runButton);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		getContentPane().add(contentPanel, BorderLayout.CENTER);

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Rows 1, 3 and 5 and columns 0, 3 and 6 are 5-pixel spacers between the option fields.
		gridBagLayout.rowHeights = new int[6];
		gridBagLayout.rowHeights[1] = 5;
		gridBagLayout.rowHeights[3] = 5;
		gridBagLayout.rowHeights[5] = 5;

		gridBagLayout.columnWidths = new int[7];
		gridBagLayout.columnWidths[0] = 5;
		gridBagLayout.columnWidths[3] = 5;
		gridBagLayout.columnWidths[6] = 5;

		optionPanel.setLayout(gridBagLayout);
		contentPanel.add(optionPanel, BorderLayout.NORTH);

		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_PERD.FROM_DATE"));
		// Option grid: the from-date pair takes columns 1 and 2 of row 0, the to-date pair columns
		// 4 and 5, and the expiry pair columns 1 and 2 of row 2.
		optionPanel.add(fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		fromDatePicker = new JDatePicker();
		fromDatePicker.setDate(null);
		// A weightx of 1.0 lets the date pickers take any extra width, while the labels keep their
		// natural size.
		optionPanel.add(fromDatePicker, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault()
				.getLabel("FSCL_PERD.TO_DATE"));
		optionPanel.add(toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		toDatePicker = new JDatePicker();
		optionPanel.add(toDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		expdDateLabel = new JLabel();
		expdDateLabel.setText(DataModel.getDefault().getLabel(
				"RTQ_QTA.EXPD_DATE"));
		optionPanel.add(expdDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		expdDatePicker = new JDatePicker();
		expdDatePicker.setDate(null);
		optionPanel.add(expdDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		checkBoxPanel = new JPanel();
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		// Each of the three check-box columns has a minimum width of 5 pixels.
		gridBagLayout_1.columnWidths = new int[] { 5, 5, 5 };
		checkBoxPanel.setLayout(gridBagLayout_1);
		// The check boxes sit on row 4 and span columns 1 through 4.
		optionPanel.add(checkBoxPanel, new GridBagConstraints(1, 4, 4, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		calcQuotaCheck = new JCheckBox();
		checkBoxPanel.add(calcQuotaCheck, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		calcQuotaCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("CALCULATE_FOR"), DataModel.getDefault().getCaption(
				"RTQ_QTA.RTQ_QTA")));
		// Both boxes start selected; their states are sent as CALC_RTQ_QTA and CALC_USED_QTY.
		calcQuotaCheck.setSelected(true);

		calcUsedQtyCheck = new JCheckBox();
		checkBoxPanel.add(calcUsedQtyCheck, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		calcUsedQtyCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("CALCULATE_FOR"), DataModel.getDefault().getCaption(
				"RTQ_QTA.USED_QTY")));
		calcUsedQtyCheck.setSelected(true);

		checkBoxFiller = new JPanel();
		// The filler has weightx 1.0 and takes the spare width, which keeps both boxes to the
		// left.
		checkBoxPanel.add(checkBoxFiller, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		// With weighty 1.0, this empty panel on row 5 takes the extra height of the option panel.
		optionPanel.add(bottomPanel, new GridBagConstraints(2, 5, 4, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		listsPanel = new JPanel();
		listsPanel.setLayout(new BorderLayout());
		contentPanel.add(listsPanel, BorderLayout.CENTER);

		vendeePanel = new JPanel();
		// The vendee grid sits in CENTER, so it gets the extra height when the frame grows; the
		// class grid in SOUTH keeps its preferred height.
		listsPanel.add(vendeePanel, BorderLayout.CENTER);
		vendeePanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("VENDEE"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		vendeePanel.setLayout(new BorderLayout());

		vendeeToolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
				.getCaption("VENDEE")));
		vendeePanel.add(vendeeToolBar, BorderLayout.NORTH);

		vendeeNewButton = new JButton();
		vendeeNewButton.setAction(vendeeNewAction);
		vendeeNewButton.setText("");
		vendeeToolBar.add(vendeeNewButton);

		vendeeBatchButton = new JButton();
		vendeeBatchButton.setAction(vendeeBatchAction);
		vendeeBatchButton.setText("");
		vendeeToolBar.add(vendeeBatchButton);

		vendeeDeleteButton = new JButton();
		vendeeDeleteButton.setAction(vendeeDeleteAction);
		vendeeDeleteButton.setText("");
		vendeeToolBar.add(vendeeDeleteButton);

		vendeeClearButton = new JButton();
		vendeeClearButton.setAction(vendeeClearAction);
		vendeeClearButton.setText("");
		vendeeToolBar.add(vendeeClearButton);

		vendeeScrollPane = new TableScrollPane();
		vendeePanel.add(vendeeScrollPane);

		vendeeTable = new JdbTable();
		vendeeTable.setName("vendeeTable");
		vendeeTable.setDataSet(vendeeDataSet);
		vendeeScrollPane.setViewportView(vendeeTable);
		// The preferred size is 10 row heights wide and 5 tall; with 16-pixel rows that is 160 by
		// 80 pixels.
		vendeeScrollPane.setPreferredSize(new Dimension(vendeeTable
				.getRowHeight() * 10, vendeeTable.getRowHeight() * 5));

		prodClsPanel = new JPanel();
		listsPanel.add(prodClsPanel, BorderLayout.SOUTH);
		prodClsPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("PROD_CLS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		prodClsPanel.setLayout(new BorderLayout());

		prodClsToolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
				.getCaption("PROD_CLS")));
		prodClsPanel.add(prodClsToolBar, BorderLayout.NORTH);

		prodClsNewButton = new JButton();
		prodClsNewButton.setAction(prodClsNewAction);
		prodClsNewButton.setText("");
		prodClsToolBar.add(prodClsNewButton);

		prodClsBatchButton = new JButton();
		prodClsBatchButton.setAction(prodClsBatchAction);
		prodClsBatchButton.setText("");
		prodClsToolBar.add(prodClsBatchButton);

		prodClsDeleteButton = new JButton();
		prodClsDeleteButton.setAction(prodClsDeleteAction);
		prodClsDeleteButton.setText("");
		prodClsToolBar.add(prodClsDeleteButton);

		prodClsClearButton = new JButton();
		prodClsClearButton.setAction(prodClsClearAction);
		prodClsClearButton.setText("");
		prodClsToolBar.add(prodClsClearButton);

		prodClsScrollPane = new TableScrollPane();
		prodClsPanel.add(prodClsScrollPane);

		prodClsTable = new JdbTable();
		prodClsTable.setName("prodClsTable");
		prodClsTable.setDataSet(prodClsDataSet);
		prodClsScrollPane.setViewportView(prodClsTable);
		prodClsScrollPane.setPreferredSize(new Dimension(prodClsTable
				.getRowHeight() * 10, prodClsTable.getRowHeight() * 5));

		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		// The worker is tied to this panel in internalFrameOpened, and it reports progress here.
		getContentPane().add(statusPanel, BorderLayout.SOUTH);
	}

	private CloseAction closeAction = new CloseAction();

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is loaded from the class path only outside design time; the close caption
			// is used as both name and tooltip.
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		/**
		 * Fires the closing event rather than disposing directly, so the same cleanup as the
		 * title-bar close runs.
		 */
		public void actionPerformed(ActionEvent _evt) {
			// The closing event goes to internalFrameClosing, which stops the worker and disposes
			// the frame.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private RunAction runAction = new RunAction();

	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("CALCULATE"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/run.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CALCULATE"));
		}

		/**
		 * Posts both grids first so a row still being edited is committed and included in the id
		 * lists built below; without this the last typed vendee or class would be left out.
		 */
		public void actionPerformed(ActionEvent _evt) {
			vendeeDataSet.post();
			prodClsDataSet.post();

			// Reads through a cloned view so moving row by row does not move the cursor of the
			// grid the user sees.
			DataSetView vendeeDataSetView = vendeeDataSet.cloneDataSetView();

			// ids and nums are filled in parallel, so index i names the same vendee in both the
			// call and the progress text.
			final BigDecimal[] ids = new BigDecimal[vendeeDataSetView
					.rowCount()];
			final String[] nums = new String[vendeeDataSetView.rowCount()];

			for (int i = 0; i < vendeeDataSetView.rowCount(); i++) {
				vendeeDataSetView.goToRow(i);
				// A row whose number was cleared has a null VENDEE_ID, and that null is sent as it
				// is.
				ids[i] = vendeeDataSetView.getBigDecimal("VENDEE_ID");
				nums[i] = vendeeDataSetView.getString("VENDEE_NUM");
			}
			// The parameters are read from the pickers before the worker starts, so changing them
			// during a run does not affect it; the same map is sent with every vendee.
			final HashMap params = new HashMap();
			// Any date picker left blank gives null, and the null goes into the map.
			Date fromDate = fromDatePicker.getDate();
			Date toDate = toDatePicker.getDate();
			Date expdDate = expdDatePicker.getDate();
			// Boxes each check box state so it can be stored in the parameter map.
			Boolean calcRtqQta = calcQuotaCheck.isSelected() ? true : false;
			Boolean calcUsedQty = calcUsedQtyCheck.isSelected() ? true : false;
			// The size comes from the data set and the loop from its cloned view; both count the
			// same rows.
			BigDecimal[] prodClsList = new BigDecimal[prodClsDataSet
					.rowCount()];
			DataSetView prodClsDataSetView = prodClsDataSet.cloneDataSetView();
			for (int i = 0; i < prodClsDataSetView.rowCount(); i++) {
				prodClsDataSetView.goToRow(i);
				prodClsList[i] = prodClsDataSetView
						.getBigDecimal("PROD_CLS_ID");
			}
			// An empty product-class list is sent as null rather than a zero-length array, so the
			// server sees "no class filter" instead of "match no class".
			if (prodClsDataSet.rowCount() == 0) {
				prodClsList = null;
			}

			// These keys are the names the server-side calculate call receives in its parameter
			// map.
			params.put("FROM_DATE", fromDate);
			params.put("TO_DATE", toDate);
			params.put("CALC_RTQ_QTA", calcRtqQta);
			params.put("CALC_USED_QTY", calcUsedQty);
			params.put("EXPD_DATE", expdDate);
			params.put("PROD_CLS_LIST", prodClsList);

			// Runs one remote calculate call per vendee, in grid order; the first call that
			// returns false stops the loop, and vendees already processed are not undone.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The server puts its failure message in memo, and that text becomes the
					// exception message.
					VariantHolder memo = new VariantHolder();
					// One stub is made per run and reused for every vendee in the loop.
					SalesRtqQuota sales_rtq_quota = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesRtqQuota.class);

					for (int i = 0; i < ids.length; i++) {
						// Shows the vendee number being processed as the current step in the
						// status panel.
						wireWorker.stepInto(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_PROCESSING_OBJECT"), nums[i]));

						if (!sales_rtq_quota.calculate(ids[i], params, memo))
							throw new Exception((String) memo.value);
					}

					return null;
				}
			});
			// The done message appears only after every vendee has been processed; a thrown
			// exception stops the loop before this hook runs.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object _retVal) {

					JOptionPane.showMessageDialog(SalesRtqQuotaCalculateFrame.this,
							DataModel.getDefault().getSentence(
									"MSG_DONE"),
							SalesRtqQuotaCalculateFrame.this.getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
			// The worker runs work(), then runs the hook with its return value if it finishes.
			wireWorker.start();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Runs setup only on the first open; pendingOpen is cleared in the hook once loading
		 * finishes.
		 */
		public void internalFrameOpened(InternalFrameEvent _evt) {
			if (!pendingOpen)
				return;
			// Keeps each grid sorted by its visible code column.
			vendeeDataSet.setSort(new SortDescriptor("UIDX$",
					new String[] { "VENDEE_NUM" }, new boolean[1], Locale
							.getDefault().toString(), 3));
			prodClsDataSet.setSort(new SortDescriptor("UIDX$",
					new String[] { "PROD_CLS_CODE" }, new boolean[1], Locale
							.getDefault().toString(), 3));

			// While the worker runs, the main toolbar and both lists are tied to the status panel,
			// so the user cannot start edits or a second run mid-load.
			wireWorker.attachDesktop(getTitle(), 3, statusPanel, new Component[] {
					mainToolBar, listsPanel });
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// loadInitialData runs before checkPermission; if it throws, the rights check
					// never runs and permitted stays false.
					Object initialData = loadInitialData();
					checkPermission();
					return initialData;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object _retVal) {
					// Removes this hook so a later worker run does not repeat the opening steps.
					wireWorker.setHook(null);
					// The flag is cleared before the default date is set, so a failure below still
					// keeps later opened events from rerunning setup.
					pendingOpen = false;

					boolean procede = true;

					try {
						// setDefaultFromDate deals with ParseException itself, so this catch only
						// sees other runtime failures.
						setDefaultFromDate(_retVal);
					} catch (Exception ex) {
						procede = false;
						JOptionPane.showMessageDialog(SalesRtqQuotaCalculateFrame.this,
								ExceptionFormat.format(ex), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}

					// Closes the frame when the user lacks the permission or the default date
					// could not be set; the action states are set only on a successful open.
					if (!permitted || !procede)
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					else
						updateActionStates();
				}
			});
			wireWorker.start();
		}

		/**
		 * Stops any running load or calculation before the frame is disposed.
		 */
		public void internalFrameClosing(InternalFrameEvent _evt) {
			// The worker is interrupted before dispose, so a load or calculation that is still
			// running is asked to stop first.
			wireWorker.interrupt();
			dispose();
		}

		/**
		 * Disposes any floating window a toolbar was dragged into, since those windows are not
		 * children of this frame.
		 */
		public void internalFrameClosed(InternalFrameEvent _evt) {
			// The main toolbar and both list toolbars can each be dragged out into their own
			// window.
			JToolBar[] toolBars = new JToolBar[] { mainToolBar, vendeeToolBar,
					prodClsToolBar };

			for (int i = 0, n = toolBars.length; i < n; i++) {
				Container topLevelAncestor = toolBars[i]
						.getTopLevelAncestor();
				// dispose removes the frame from its parent before the closed event, so a docked
				// toolbar has no Window ancestor here; only a floating toolbar's window matches
				// and is disposed.
				if (topLevelAncestor instanceof Window)
					((Window) topLevelAncestor).dispose();
			}
		}
	}

	private VendeeNewAction vendeeNewAction = new VendeeNewAction();

	private class VendeeNewAction extends AbstractAction {
		VendeeNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent _evt) {
			// false inserts after the current row; once the row is posted, the sort moves it into
			// number order.
			vendeeDataSet.insertRow(false);
		}
	}

	private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();

	private class VendeeBatchAction extends AbstractAction {
		VendeeBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/batch.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent _evt) {
			RecordSet sysOwnerUnitRs;

			// Opens the owner-unit picker in multi-select mode for units of type "VE" under the
			// current owner.
			if ((sysOwnerUnitRs = SysOwnerUnitSelectDialog.select(
					SalesRtqQuotaCalculateFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VE", null, true, true)) != null) {
				// Commits any row still being edited before the picked units are added below it.
				vendeeDataSet.post();
				for (int i = 0; i < sysOwnerUnitRs.recordCount(); i++) {
					// Each picked unit is added as its own posted row; setting VENDEE_NUM fires
					// the column validator, which fills id and name from the server.
					vendeeRecord = sysOwnerUnitRs.getRecord(i);
					vendeeDataSet.insertRow(false);
					vendeeDataSet.setString("VENDEE_NUM", vendeeRecord
							.getField("UNIT_NUM").getString());
					vendeeDataSet.post();
				}
			}
		}
	}

	private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();

	private class VendeeDeleteAction extends AbstractAction {
		VendeeDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent _evt) {
			// Removes the current row; the data-change listener then updates the buttons,
			// disabling delete when the last row goes.
			vendeeDataSet.deleteRow();
		}
	}

	private VendeeClearAction vendeeClearAction = new VendeeClearAction();

	private class VendeeClearAction extends AbstractAction {
		VendeeClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent _evt) {
			// Empties the grid, which leaves delete and clear disabled through the data-change
			// listener.
			vendeeDataSet.deleteAllRows();
		}
	}

	private class VendeeDataSetVendeeNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet _ds, Column _column) {
			final RecordSet vendee_rs;

			// The same picker as the batch action, but single-select.
			if ((vendee_rs = SysOwnerUnitSelectDialog
					.select(SalesRtqQuotaCalculateFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "VE", null,
							false, true)) != null) {
				final Variant v = new Variant(Variant.STRING);

				// Only the first record is used, since the dialog is opened in single-select mode
				// here.
				v.setString(vendee_rs.getRecord(0).getField("UNIT_NUM")
						.getString());

				return v;
			}

			// Returning null when the picker is cancelled leaves the cell as it was.
			return null;
		}
	}

	private class VendeeDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet _ds, Column _column, Variant v) {
			// An empty number clears the row's id and name, so a blanked row carries no stale
			// vendee.
			if (v.getString().length() == 0) {
				v.setNull(1);
				// Id and name are set to assigned null so the run reads null for this row rather
				// than values from an earlier vendee.
				_ds.setAssignedNull("VENDEE_ID");
				_ds.setAssignedNull("VENDEE_NAME");
			} else {
				// A new stub is made for each validated number.
				Vendee theVendee = new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(
						Vendee.class);
				VariantHolder rs_holder = new VariantHolder();

				rs_holder.value = new TransientRecordSet();

				// The lookup key is the typed number with the current owner id, so a number that
				// exists only under another owner is not found.
				Object[] key = new Object[] {
						v.getString(),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID") };
				VariantHolder memo = new VariantHolder();

				try {
					// A false return becomes an exception carrying the server's message, which the
					// catch below turns into a column error.
					if (!theVendee.get(key, rs_holder, memo))
						throw new Exception((String) memo.value);

					// Only the first returned record is used; its PSA_CTLR, id and name are copied
					// into the row, and the shared field is cleared again.
					vendeeRecord = ((RecordSet) rs_holder.value).getRecord(0);
					_ds.setString("PSA_CTLR", vendeeRecord.getField("PSA_CTLR")
							.getString());
					_ds.setBigDecimal("VENDEE_ID", vendeeRecord.getField(
							"VENDEE_ID").getNumber());
					_ds.setString("VENDEE_NAME", vendeeRecord.getField(
							"VENDEE_NAME").getString());
					vendeeRecord = null;
				} catch (Exception ex) {
					// Any failure, including a false return from the server, is rethrown as a
					// DataAwareException on this column, so the typed number is refused.
					throw new DataAwareException(
							1004, ex
									.getMessage(), _column, null);
				}
			}
		}
	}

	private class VendeeDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent _evt) {
			// Events with id 3 are skipped so they do not cause an action-state refresh.
			if (_evt.getID() == 3)
				return;
			// Any other row change refreshes the buttons of both grids.
			updateActionStates();
		}
	}

	private class VendeeDataSetEditListener extends EditAdapter {
		public void adding(DataSet _ds, ReadWriteRow _row) {
		}

		public void updating(DataSet _ds, ReadWriteRow _row1, ReadRow _row2) {
		}

		/**
		 * Refreshes action states as soon as a row starts being edited, so delete is available for
		 * a new unposted row.
		 */
		public void modifying(DataSet _ds) {
			updateActionStates();
		}
	}

	private ProdClsNewAction prodClsNewAction = new ProdClsNewAction();

	private class ProdClsNewAction extends AbstractAction {
		ProdClsNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent _evt) {
			// Same insert as for vendees: the row goes after the current row and is sorted by code
			// once posted.
			prodClsDataSet.insertRow(false);
		}
	}

	private ProdClsBatchAction prodClsBatchAction = new ProdClsBatchAction();

	private class ProdClsBatchAction extends AbstractAction {
		ProdClsBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/batch.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINES"));

		}

		public void actionPerformed(ActionEvent _evt) {
			RecordSet prod_cls_rs;

			// Opens the product-class picker in multi-select mode.
			if ((prod_cls_rs = ProductClassSelectDialog.select(
					SalesRtqQuotaCalculateFrame.this, null, true, false)) != null) {
				// Commits any pending row before the batch inserts begin.
				prodClsDataSet.post();
				for (int i = 0; i < prod_cls_rs.recordCount(); i++) {
					// Keeping the record in the shared field lets the code validator skip a second
					// server lookup for this row.
					prodClsRecord = prod_cls_rs.getRecord(i);
					prodClsDataSet.insertRow(false);
					// Setting the code runs the validator, which matches prodClsRecord by code and
					// fills id and name without a server call.
					prodClsDataSet.setString("PROD_CLS_CODE", prodClsRecord
							.getField("PROD_CLS_CODE").getString());
					prodClsDataSet.post();
				}
			}
		}
	}

	private ProdClsDeleteAction prodClsDeleteAction = new ProdClsDeleteAction();

	private class ProdClsDeleteAction extends AbstractAction {
		ProdClsDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent _evt) {
			prodClsDataSet.deleteRow();
		}
	}

	private ProdClsClearAction prodClsClearAction = new ProdClsClearAction();

	private class ProdClsClearAction extends AbstractAction {
		ProdClsClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent _evt) {
			prodClsDataSet.deleteAllRows();
		}
	}

	private class ProdClsDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet _ds, Column _column) {
			final RecordSet prod_cls_rs;

			// Single-select picker; the code is checked again by the validator when the grid
			// stores the returned value.
			if ((prod_cls_rs = ProductClassSelectDialog.select(
					SalesRtqQuotaCalculateFrame.this, null, false, false)) != null) {
				// Keeps the picked record so the code validator can reuse it instead of querying
				// again.
				prodClsRecord = prod_cls_rs.getRecord(0);

				final Variant v = new Variant(Variant.STRING);

				v.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return v;
			}

			return null;
		}
	}

	private class ProdClsDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet _ds, Column _column, Variant v)
				throws Exception {
			String prodClsCode;

			// An empty code clears id and name, the same as the vendee grid does.
			if ((prodClsCode = v.getString()).length() == 0) {
				_ds.setAssignedNull("PROD_CLS_ID");
				_ds.setAssignedNull("PROD_NAME");
			} else {
				// A record left by the picker or batch action is reused only when its code matches
				// the typed value; otherwise the class is looked up again by code, so typed and
				// picked entries both end with id and name filled.
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE")
								.getString().equals(prodClsCode)) {
					final VariantHolder prod_cls_rs_holder = new VariantHolder();

					// The helper receives an array of two record sets with only the first slot
					// filled, and the result is read from that first slot.
					TransientRecordSet[] prodClsRecordSets = new TransientRecordSet[2];
					prodClsRecordSets[0] = new TransientRecordSet();
					prod_cls_rs_holder.value = prodClsRecordSets;

					final VariantHolder memo = new VariantHolder();

					// The helper call is given this frame along with the code, and a false return
					// becomes an exception with its message, which refuses the code.
					if (!ProductClassHelper.get(prodClsCode, true,
							SalesRtqQuotaCalculateFrame.this, prod_cls_rs_holder, memo))
						throw new Exception((String) memo.value);

					// Only the first record of the result is used for the row.
					prodClsRecord = ((RecordSet[]) prod_cls_rs_holder.value)[0]
							.getRecord(0);
					// Writes back the code as stored, so a typed value is replaced by the form the
					// lookup returned.
					v.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				// Id and name always come from prodClsRecord, which is either the picked record
				// whose code matched or the one just looked up.
				_ds.setBigDecimal("PROD_CLS_ID",
						prodClsRecord.getField("PROD_CLS_ID").getNumber());
				_ds.setString("PROD_NAME",
						prodClsRecord.getField("PROD_NAME").getString());

				// Cleared after use so a later hand-typed code is never matched against a stale
				// record.
				prodClsRecord = null;
			}
		}
	}

	private class ProdClsDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent _evt) {
			// Same skip of id 3 events as for the vendee grid.
			if (_evt.getID() == 3)
				return;
			// Refreshes both grids' buttons after any class row change other than the skipped id.
			updateActionStates();
		}
	}
	/**
	 * Declared last but assigned in initComponents, where it fills the spare width in the
	 * check-box row.
	 */
	private JPanel checkBoxFiller;
}
