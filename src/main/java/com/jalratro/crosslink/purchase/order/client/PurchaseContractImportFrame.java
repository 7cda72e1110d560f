/*
 * Lists purchase contract candidates fetched from the server, confirms the ones the user selects
 * into new contracts, and lists the resulting contract numbers. Opening the frame runs a
 * background job on the shared wireWorker that reads a default day span and the add permission;
 * its hook then prefills the filter, or closes the frame if permission is denied or setup fails.
 * Refresh queries candidates through a remote stub and loads them into candidateDataSet. Import
 * confirms each selected PSC_NUM remotely, and its cleaner moves confirmed rows from
 * candidateDataSet into pucDataSet. refreshState keeps the import and detail actions and the row
 * count in step with both datasets and the table selection.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Internal frame whose two StorageDataSets back the candidate table and the result table; every
 * remote stub in this class is created and called inside a wireWorker worker, never on the event
 * thread.
 */
public class PurchaseContractImportFrame extends FunctionFrame {

	private JButton importButton;

	private JPanel resultButtonPanel;

	/**
	 * Holds one PUC_NUM row per confirmed contract; the import cleaner fills it, refresh empties
	 * it and ShowPucAction reads its current row.
	 */
	private StorageDataSet pucDataSet;

	private JdbTable resultTable;

	private TableScrollPane resultScrollPane;

	private JPanel resultPanel;

	/**
	 * Rows from the last refresh, minus those the import cleaner has removed after confirmation.
	 */
	private StorageDataSet candidateDataSet;

	/**
	 * Shows candidateDataSet's row count, or 0 while it is closed; set by refreshState.
	 */
	private JLabel rowCountValueLabel;

	private JLabel rowCountLabel;

	private JdbTable candidateTable;

	/**
	 * Passed together with toolBar to wireWorker.attachDesktop when the frame opens.
	 */
	private TableScrollPane candidateScrollPane;

	private JPanel candidatePanel;

	private DataSetFilterPanel filterPanel;

	private JPanel centerPanel;

	private JPanel rowCountPanel;

	/**
	 * Handed to wireWorker.attachDesktop on open; it fills the bottom strip to the left of the row
	 * count.
	 */
	private JPanel desktopContentPanel;

	private JPanel layoutPanel;

	/**
	 * Toolbar button for importAction; the field importButton is the result-panel button, which
	 * runs showPucAction instead.
	 */
	private JButton importButton2;

	private JButton refreshButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new PurchaseContractImportFrame.RefreshAction();

	private ImportAction importAction = new PurchaseContractImportFrame.ImportAction();

	private ShowPucAction showPucAction = new PurchaseContractImportFrame.ShowPucAction();

	/**
	 * Single background runner shared by the open, refresh and import flows; callbacks set for one
	 * run stay in place until cleared, which is why each callback nulls them before doing its
	 * work.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Stays true until checkAddPermission runs in the opening job; false makes the opening hook
	 * close the frame.
	 */
	private boolean canAddContract = true;

	/**
	 * Day span for the filter's date range; -1, kept when the parameter cannot be read or parsed,
	 * disables prefilling, as does any value of 0 or less.
	 */
	private int defaultDaysInFilter = -1;

	public PurchaseContractImportFrame() {
		// Bounds are set before the components exist; pack() below then resizes the frame to the
		// components' preferred sizes.
		this.setBounds(0, 0, 600, 400);
		this.buildComponents();

		// Gaps and config are applied here because filterPanel is only created inside
		// buildComponents.
		this.filterPanel.topGap = 0;
		this.filterPanel.bottomGap = 1;
		this.filterPanel.leftGap = 1;
		this.filterPanel.rightGap = 1;
		this.filterPanel.addLayoutListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
			}
		});
		// The config key joins the class name, dots turned to slashes, with the panel name, e.g.
		// com/jalratro/crosslink/purchase/order/client/PurchaseContractImportFrame#dataSetFilterPanel,
		// and ties the saved filter settings to candidateDataSet.
		this.filterPanel.loadConfig(this.candidateDataSet, this.getClass().getName().replace('.', '/') + "#"
				+ this.filterPanel.getName());

		this.pack();

		this.addInternalFrameListener(new InternalFrameAdapter() {

			@Override
			public void internalFrameOpened(InternalFrameEvent event) {
				// All callbacks are set before start() so the job's outcome finds them in place.
				PurchaseContractImportFrame.this.wireWorker.attachDesktop(PurchaseContractImportFrame.this.getTitle(), 3,
						PurchaseContractImportFrame.this.desktopContentPanel, new Component[] { PurchaseContractImportFrame.this.toolBar,
								PurchaseContractImportFrame.this.candidateScrollPane });
				PurchaseContractImportFrame.this.wireWorker.setHook(new WireWorker.Hook() {

					public void hook(Object result) {
						// Clearing hook, corrector and resumer first keeps a later refresh or
						// import on the shared worker from rerunning this setup or closing the
						// frame.
						PurchaseContractImportFrame.this.wireWorker.setHook(null);
						PurchaseContractImportFrame.this.wireWorker.setCorrector(null);
						PurchaseContractImportFrame.this.wireWorker.setResumer(null);

						boolean workerOk = true;

						// The filter initializer is installed only now, after loadDefaultDays has
						// set defaultDaysInFilter, so initializeFilter sees the loaded span.
						try {
							PurchaseContractImportFrame.this.handleResult(result);
							PurchaseContractImportFrame.this.filterPanel.initializer = new DataSetFilterPanel.Initializer() {

								public void initialize(DataSet filterDataSet) {
									PurchaseContractImportFrame.this.initializeFilter(filterDataSet);
								}
							};
							PurchaseContractImportFrame.this.filterPanel.initializeFilter();
						} catch (Exception e) {
							workerOk = false;
							JOptionPane.showMessageDialog(PurchaseContractImportFrame.this, ExceptionFormat.format(e), PurchaseContractImportFrame.this
									.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
						// A denied add permission or any exception above closes the frame through
						// the same closing event as the close button; otherwise the actions are
						// set to match the still empty lists.
						if (!PurchaseContractImportFrame.this.canAddContract || !workerOk) {
							PurchaseContractImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						} else {
							PurchaseContractImportFrame.this.refreshState();
						}
					}
				});
				PurchaseContractImportFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {

					// A failed opening job closes the frame, and so does the resumer below.
					public void correct(Throwable throwable) {
						PurchaseContractImportFrame.this.wireWorker.setHook(null);
						PurchaseContractImportFrame.this.wireWorker.setCorrector(null);
						PurchaseContractImportFrame.this.wireWorker.setResumer(null);
						PurchaseContractImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				PurchaseContractImportFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {

					public void resume() {
						PurchaseContractImportFrame.this.wireWorker.setHook(null);
						PurchaseContractImportFrame.this.wireWorker.setCorrector(null);
						PurchaseContractImportFrame.this.wireWorker.setResumer(null);
						PurchaseContractImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				PurchaseContractImportFrame.this.wireWorker.setWorker(new WireWorker.Worker() {

					public Object work() throws Throwable {
						// Runs off the event thread; loadDefaultDays catches its own exceptions,
						// so a failure here comes from the permission check and reaches the
						// corrector.
						Object ret = PurchaseContractImportFrame.this.loadDefaultDays();
						PurchaseContractImportFrame.this.checkAddPermission();
						return ret;
					}
				});
				PurchaseContractImportFrame.this.wireWorker.start();
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent event) {
				// The frame uses DO_NOTHING_ON_CLOSE, so this listener does the closing: stop any
				// running job, then dispose.
				PurchaseContractImportFrame.this.wireWorker.interrupt();
				PurchaseContractImportFrame.this.dispose();
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent event) {
				// Disposes the toolbar's top-level ancestor only if it is a Window at this point;
				// with any other ancestor or none, nothing happens.
				Container ancestor = PurchaseContractImportFrame.this.toolBar.getTopLevelAncestor();

				if (ancestor instanceof Window) {
					((Window) ancestor).dispose();
				}
			}

		});

		// Keeps importAction's enabled state in step with the candidate table's selection.
		this.candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent event) {
				PurchaseContractImportFrame.this.refreshState();
			}

		});
	}

	/**
	 * Parses DEFAULT_DAYS_IN_DOC_FILTER as an integer into defaultDaysInFilter; a missing or
	 * non-numeric value leaves the field at -1. Returns null, which becomes the opening hook's
	 * result.
	 */
	private Object loadDefaultDays() throws Exception {
		try {
			this.defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// Do nothing
		}
		return null;
	}

	private void handleResult(Object result) throws Exception {
		// Do nothing
	}

	/**
	 * Prefills a date range that ends today and spans defaultDaysInFilter days, today included;
	 * with 7, TO_DATE is today and FROM_DATE is six days earlier. Each key is set only if
	 * filterDataSet has that column.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		if (this.defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String toDateKey = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(toDateKey) != null) {
				// TO_DATE is taken before the calendar is moved back, so both dates come from one
				// instant; reversing the two blocks would make TO_DATE the earlier date.
				filterDataSet.setDate(toDateKey, new Date(calendar.getTimeInMillis()));
			}
			String fromDateKey = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromDateKey) != null) {
				// Subtracting days minus one counts today as the first day; with a span of 1,
				// FROM_DATE equals TO_DATE.
				calendar.add(Calendar.DAY_OF_MONTH, -(this.defaultDaysInFilter - 1));
				filterDataSet.setDate(fromDateKey, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Asks for the PURCHASE_CONTRACT_ADD right while on the worker thread; only the opening hook
	 * acts on the stored result.
	 */
	private void checkAddPermission() throws Exception {
		VariantHolder helpUri = new VariantHolder();
		this.canAddContract = SysUserPaHelper.validate(null, "PURCHASE_CONTRACT_ADD", Global.UNKNOWN_ID, helpUri);
	}

	/**
	 * Import needs an open candidate list and at least one selected row; the detail action needs
	 * an open result list with at least one row.
	 */
	private void refreshState() {
		if (this.candidateDataSet.isOpen()) {
			this.importAction.setEnabled(this.candidateTable.getSelectedRowCount() > 0);
			this.rowCountValueLabel.setText(Integer.toString(this.candidateDataSet.getRowCount()));
		} else {
			this.importAction.setEnabled(false);
			this.rowCountValueLabel.setText("0");
		}
		boolean enabled = this.pucDataSet.isOpen() && this.pucDataSet.getRowCount() > 0;
		// AbstractAction fires a change only when the value differs, so setting the opposite first
		// makes the final call always fire an enabled change to listeners.
		this.showPucAction.setEnabled(!enabled);
		this.showPucAction.setEnabled(enabled);
	}

	private void buildComponents() {
		// Both datasets get their columns and are opened here, before the tables or refreshState
		// use them.
		this.candidateDataSet = new StorageDataSet();

		// ImportAction and its cleaner read and locate rows by the name PSC_NUM, so this column
		// must answer to that name.
		Column PSC_NUM = new Column();
		PSC_NUM.setModel("PSC.PSC_NUM");

		Column DOC_DATE = new Column();
		DOC_DATE.setModel("PSC.DOC_DATE");

		Column VENDER_ID = new Column();
		VENDER_ID.setVisible(0);
		VENDER_ID.setModel("PSC.VENDER_ID");

		Column VENDER_NUM = new Column();
		VENDER_NUM.setModel("VENDER.VENDER_NUM");

		Column VENDER_NAME = new Column();
		VENDER_NAME.setModel("VENDER.VENDER_NAME");

		Column VDE_WAREH_ID = new Column();
		VDE_WAREH_ID.setVisible(0);
		VDE_WAREH_ID.setModel("PSC.VDE_WAREH_ID");

		Column VDE_WAREH_NUM = new Column();
		VDE_WAREH_NUM.setModel("VDE_WAREH.VDE_WAREH_NUM");

		Column VDE_WAREH_NAME = new Column();
		VDE_WAREH_NAME.setModel("VDE_WAREH.VDE_WAREH_NAME");

		Column VDR_WAREH_ID = new Column();
		VDR_WAREH_ID.setVisible(0);
		VDR_WAREH_ID.setModel("PSC.VDR_WAREH_ID");

		Column VDR_WAREH_NUM = new Column();
		VDR_WAREH_NUM.setModel("VDR_WAREH.VDR_WAREH_NUM");

		Column VDR_WAREH_NAME = new Column();
		VDR_WAREH_NAME.setModel("VDR_WAREH.VDR_WAREH_NAME");

		Column TTL_QTY = new Column();
		TTL_QTY.setModel("PSC.TTL_QTY");

		Column TTL_BOX = new Column();
		TTL_BOX.setModel("PSC.TTL_BOX");

		Column TTL_VAL = new Column();
		TTL_VAL.setModel("PSC.TTL_VAL");

		Column TTL_TAX = new Column();
		TTL_TAX.setModel("PSC.TTL_TAX");

		Column TTL_MKV = new Column();
		TTL_MKV.setModel("PSC.TTL_MKV");
		Column REMARKS = new Column();
		REMARKS.setModel("PSC.REMARKS");

		this.candidateDataSet.setColumns(new Column[] { PSC_NUM, DOC_DATE, VENDER_ID, VENDER_NUM, VENDER_NAME, VDE_WAREH_ID, VDE_WAREH_NUM,
				VDE_WAREH_NAME, VDR_WAREH_ID, VDR_WAREH_NUM, VDR_WAREH_NAME, TTL_QTY, TTL_BOX, TTL_VAL, TTL_TAX, TTL_MKV, REMARKS });

		this.candidateDataSet.open();

		this.pucDataSet = new StorageDataSet();

		// The result list's only column; ShowPucAction reads it as the filter value.
		Column PUC_NUM = new Column();
		PUC_NUM.setModel("PUC.PUC_NUM");

		this.pucDataSet.setColumns(new Column[] { PUC_NUM });

		this.pucDataSet.open();

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("IMPORTER_OF"), DataModel.getDefault().getCaption("PUC")));
		// Closing is left to the internalFrameClosing listener so the running job is interrupted
		// before disposal.
		this.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.setClosable(true);

		this.setResizable(true);

		this.setIconifiable(true);

		this.setMaximizable(true);

		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);

		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text after setAction leaves only the icon, with the action's short
		// description as tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);

		this.toolBar.addSeparator();

		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.add(this.refreshButton);

		this.toolBar.addSeparator();

		this.importButton2 = new JButton();
		this.importButton2.setAction(this.importAction);
		this.importButton2.setText("");
		this.toolBar.add(this.importButton2);

		this.layoutPanel = new JPanel();
		this.layoutPanel.setLayout(new BorderLayout());

		// Bottom strip: desktopContentPanel fills it and the row-count panel sits at its east
		// edge.
		this.getContentPane().add(this.layoutPanel, BorderLayout.PAGE_END);

		this.desktopContentPanel = new JPanel();
		this.layoutPanel.add(this.desktopContentPanel);

		this.rowCountPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Rows 0 and 2 and columns 0 and 3 are fixed 5-pixel margins; the two labels sit in cells
		// (1,1) and (2,1) between them.
		gridBagLayout1.rowHeights = new int[3];
		gridBagLayout1.rowHeights[0] = 5;
		gridBagLayout1.rowHeights[2] = 5;
		gridBagLayout1.columnWidths = new int[4];
		gridBagLayout1.columnWidths[0] = 5;
		gridBagLayout1.columnWidths[3] = 5;
		this.rowCountPanel.setLayout(gridBagLayout1);

		this.layoutPanel.add(this.rowCountPanel, BorderLayout.EAST);

		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.rowCountValueLabel = new JLabel();
		this.rowCountValueLabel.setText("0");
		this.rowCountPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new BorderLayout());

		this.getContentPane().add(this.centerPanel, java.awt.BorderLayout.CENTER);

		// The name set here becomes part of the config key used in the constructor.
		this.filterPanel = new DataSetFilterPanel();
		this.filterPanel.setName("dataSetFilterPanel");
		this.filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		this.centerPanel.add(this.filterPanel, BorderLayout.PAGE_START);

		this.candidatePanel = new JPanel();
		this.candidatePanel.setLayout(new BorderLayout());
		this.candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault()
				.getCaption("CANDIDATE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		this.centerPanel.add(this.candidatePanel, BorderLayout.CENTER);

		this.candidateScrollPane = new TableScrollPane();

		this.candidatePanel.add(this.candidateScrollPane);

		this.candidateTable = new JdbTable();
		this.candidateTable.setName("listTable");
		this.candidateTable.setEditable(false);
		this.candidateTable.setDataSet(this.candidateDataSet);

		this.candidateScrollPane.setViewportView(this.candidateTable);
		// Preferred size is 30 by 18 row heights; the result pane below is 6 by 18, so pack()
		// gives the candidate list most of the width.
		this.candidateScrollPane.setPreferredSize(new Dimension(this.candidateTable.getRowHeight() * 30, this.candidateTable.getRowHeight() * 18));

		this.resultPanel = new JPanel();
		this.resultPanel.setLayout(new BorderLayout());
		this.resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault()
				.getCaption("RESULT")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		this.centerPanel.add(this.resultPanel, BorderLayout.EAST);

		this.resultScrollPane = new TableScrollPane();

		this.resultPanel.add(this.resultScrollPane, BorderLayout.CENTER);

		this.resultTable = new JdbTable();
		this.resultTable.setName("resultTable");
		this.resultTable.setEditable(false);
		this.resultTable.setDataSet(this.pucDataSet);

		this.resultScrollPane.setViewportView(this.resultTable);
		this.resultScrollPane.setPreferredSize(new Dimension(this.resultTable.getRowHeight() * 6, this.resultTable.getRowHeight() * 18));

		this.resultButtonPanel = new JPanel();
		FlowLayout resultButtonPanelFlowLayout = new FlowLayout();
		resultButtonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		this.resultButtonPanel.setLayout(resultButtonPanelFlowLayout);

		this.resultPanel.add(this.resultButtonPanel, BorderLayout.SOUTH);

		this.importButton = new JButton();
		// This button runs showPucAction, opening the contract for the result list's current row.
		this.importButton.setAction(this.showPucAction);

		this.resultButtonPanel.add(this.importButton);
	}

	/**
	 * Fires the closing event, so the close button follows the title-bar path: interrupt the
	 * worker, then dispose.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			this.putValue(Action.SMALL_ICON,
					new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent event) {
			PurchaseContractImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ImportAction extends AbstractAction {

		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			this.putValue(Action.SMALL_ICON,
					new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		/**
		 * Collects the PSC_NUM of each selected row as a map key with a null value, then confirms
		 * them in the background; a key gets its PUC number only after a successful confirmation.
		 */
		public void actionPerformed(ActionEvent event) {
			final Map selected = new HashMap();

			// With no row selected, no job is started.
			if (PurchaseContractImportFrame.this.candidateTable.getSelectedRow() < 0) {
				return;
			}

			DataRow row = new DataRow(PurchaseContractImportFrame.this.candidateDataSet);
			// Duplicate PSC numbers collapse into one map key, so each number is confirmed once.
			for (int rowIndex : PurchaseContractImportFrame.this.candidateTable.getSelectedRows()) {
				PurchaseContractImportFrame.this.candidateTable.getDataSet().getDataRow(rowIndex, row);
				selected.put(row.getString("PSC_NUM"), null);
			}

			PurchaseContractImportFrame.this.wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder pscNums = new VariantHolder();
					VariantHolder helpUri = new VariantHolder();

					PurchaseContract iface = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseContract.class);
					// The loop stops at the first refused confirmation, throwing the helpUri text;
					// keys already confirmed keep their PUC numbers, the rest stay null.
					for (String pscNum : (Set<String>) selected.keySet()) {
						if (!iface.confirmCandidate(pscNum, pscNums, helpUri)) {
							throw new RemoteException((String) helpUri.value);
						}
						// The new contract number is read from element 1 of the array returned in
						// pscNums.
						String pucNum = new String((String) ((Object[]) pscNums.value)[1]);
						selected.put(pscNum, pucNum);
					}

					return null;
				}
			});
			PurchaseContractImportFrame.this.wireWorker.setCleaner(new WireWorker.Cleaner() {

				public void clean() {
					// Clears itself first so a later job on the shared worker does not run this
					// cleanup again.
					PurchaseContractImportFrame.this.wireWorker.setCleaner(null);

					DataRow row = new DataRow(PurchaseContractImportFrame.this.candidateDataSet, new String[] { "PSC_NUM" });
					for (String pscNum : (Set<String>) selected.keySet()) {
						// A null value marks a PSC number that was not confirmed; its candidate
						// row stays in the list.
						if (selected.get(pscNum) == null) {
							continue;
						}
						row.setString("PSC_NUM", pscNum);
						// The candidate row is deleted only if it is still found, but the PUC row
						// is added either way.
						if (PurchaseContractImportFrame.this.candidateDataSet.locate(row, Locate.FIRST)) {
							PurchaseContractImportFrame.this.candidateDataSet.deleteRow();
						}
						PurchaseContractImportFrame.this.pucDataSet.insertRow(false);
						PurchaseContractImportFrame.this.pucDataSet.setString("PUC_NUM", (String) selected.get(pscNum));
						PurchaseContractImportFrame.this.pucDataSet.post();
					}
					// Runs after the moves so the import action follows the shrunken selection and
					// the label shows the new row count.
					PurchaseContractImportFrame.this.refreshState();
				}
			});
			PurchaseContractImportFrame.this.wireWorker.start();
		}
	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			this.putValue(Action.SMALL_ICON,
					new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Empties both lists, builds a query map with the filter tree under the key filter, and
		 * starts a candidate query only if the worker is idle.
		 */
		public void actionPerformed(ActionEvent event) {
			PurchaseContractImportFrame.this.candidateDataSet.empty();

			PurchaseContractImportFrame.this.pucDataSet.empty();

			Map query = new HashMap();
			query.put("filter", PurchaseContractImportFrame.this.filterPanel.buildFilterTree());

			// With a busy worker the lists have already been emptied above, but no query is
			// started.
			if (!PurchaseContractImportFrame.this.wireWorker.isIdle()) {
				return;
			}

			class CandidateWorker implements WireWorker.Worker {

				private Object filter;

				public CandidateWorker(Object filter) {
					this.filter = filter;
				}

				/**
				 * recordSet starts as an empty TransientRecordSet for listCandidate to fill; a
				 * false reply turns the helpUri text into a RemoteException, which reaches
				 * ListCorrector.
				 */
				public Object work() throws Throwable {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder helpUri = new VariantHolder();

					PurchaseContract iface = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseContract.class);
					if (iface.listCandidate(this.filter, recordSet, helpUri)) {
						return recordSet.value;
					} else {
						throw new RemoteException((String) helpUri.value);
					}
				}
			}
			PurchaseContractImportFrame.this.wireWorker.setWorker(new CandidateWorker(query));

			class ListHook implements WireWorker.Hook {

				public void hook(Object result) {
					PurchaseContractImportFrame.this.wireWorker.setHook(null);
					PurchaseContractImportFrame.this.wireWorker.setCorrector(null);
					PurchaseContractImportFrame.this.wireWorker.setResumer(null);

					// Replaces the candidate rows with the returned record set and moves to the
					// first row before updating the actions and count.
					DataSetHelper.loadFromRecordSet(PurchaseContractImportFrame.this.candidateDataSet, (RecordSet) result);

					PurchaseContractImportFrame.this.candidateDataSet.first();
					PurchaseContractImportFrame.this.refreshState();
				}
			}
			PurchaseContractImportFrame.this.wireWorker.setHook(new ListHook());

			class ListCorrector implements WireWorker.Corrector {

				/**
				 * Unlike the opening job, a failed or resumed query leaves the frame open and only
				 * updates the action state.
				 */
				public void correct(Throwable throwable) {
					PurchaseContractImportFrame.this.wireWorker.setHook(null);
					PurchaseContractImportFrame.this.wireWorker.setCorrector(null);
					PurchaseContractImportFrame.this.wireWorker.setResumer(null);
					PurchaseContractImportFrame.this.refreshState();
				}
			}
			PurchaseContractImportFrame.this.wireWorker.setCorrector(new ListCorrector());

			class ListResumer implements WireWorker.Resumer {

				public void resume() {
					PurchaseContractImportFrame.this.wireWorker.setHook(null);
					PurchaseContractImportFrame.this.wireWorker.setCorrector(null);
					PurchaseContractImportFrame.this.wireWorker.setResumer(null);
					PurchaseContractImportFrame.this.refreshState();
				}
			}
			PurchaseContractImportFrame.this.wireWorker.setResumer(new ListResumer());

			PurchaseContractImportFrame.this.wireWorker.start();
		}
	}

	/**
	 * Opens a PurchaseContractFrame filtered to the PUC_NUM of pucDataSet's current row, and does
	 * nothing while the result list is empty.
	 */
	private class ShowPucAction extends AbstractAction {

		ShowPucAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		public void actionPerformed(ActionEvent event) {
			if (PurchaseContractImportFrame.this.pucDataSet.isEmpty()) {
				return;
			}
			PurchaseContractFrame frame = new PurchaseContractFrame();
			ConditionTree conditionTree = new ConditionTree();
			// This single equality leaf on PUC_NUM forms the whole condition tree passed to the
			// new frame.
			ConditionLeafNode condition = new ConditionLeafNode("PUC_NUM", RecordFieldFormat.STRING, "=");
			condition.setString(PurchaseContractImportFrame.this.pucDataSet.getString("PUC_NUM"));
			conditionTree.setRoot(condition);
			frame.show(PurchaseContractImportFrame.this, conditionTree);

		}
	}

}
