/*
 * Builds an internal frame that lists candidate documents matching a filter, lets the user confirm
 * selected candidates through the RegulationApplication remote service, and shows the resulting
 * RGA numbers in a side table. All server calls run through one shared VisibleWireWorker. Opening
 * the frame first loads the default day span and then initializes the filter panel. The refresh
 * action fills the candidate data set, and the import action confirms the selected GBA numbers and
 * moves them into the result data set. Each job installs its own hook, corrector, resumer or
 * cleaner, and each of these clears itself when it runs. refreshState recomputes the import action
 * and row-count label after every change to the data sets or the selection.
 */
package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RegulationApplicationImportFrame extends FunctionFrame {

	private JButton showRgaButton;

	private JPanel buttonPanel;

	private StorageDataSet resultDataSet;

	private JdbTable resultTable;

	private TableScrollPane resultScrollPane;

	private JPanel resultPanel;

	private JPanel centerPanel;

	private JLabel rowCountValue;

	private JLabel rowCountCaption;

	private JPanel summaryPanel;

	private StorageDataSet candidateDataSet;

	private JdbTable candidateTable;

	private TableScrollPane candidateScrollPane;

	private JPanel candidatePanel;

	private DataSetFilterPanel filterPanel;

	private JPanel desktopPanel;

	private JPanel bottomPanel;

	private JButton importButton;

	private JButton closeButton;

	private JButton refreshButton;

	private JToolBar toolBar;

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private ImportAction importAction = new ImportAction();

	private ShowRgaAction showRgaAction = new ShowRgaAction();

	/**
	 * Single worker shared by the open-time load, the refresh and the import jobs; whichever job
	 * starts next overwrites its worker, hook, corrector, resumer and cleaner slots.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Set inside the open-time background job by markFinished once the day span has been read, and
	 * checked by the open-time hook to choose between refreshing the state and closing the frame.
	 */
	private boolean workFinished = false;

	/**
	 * Day span used to prefill the document-date filter; it stays 1 when the system parameter
	 * cannot be read, and a value of zero or below leaves both dates unset.
	 */
	private int defaultDays = 1;

	public RegulationApplicationImportFrame() {
		super();
		setBounds(0, 0, 600, 400);
		// buildComponents must run first, because it creates filterPanel, candidateDataSet and the
		// tables used by the following lines.
		buildComponents();

		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;
		filterPanel.addLayoutListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {

			}
		});
		// The configuration key is the class name with dots replaced by slashes, then "#" and the
		// panel name, e.g.
		// com/jalratro/crosslink/sales/regulation/client/RegulationApplicationImportFrame#dataSetFilterPanel.
		filterPanel.loadConfig(candidateDataSet,
				RegulationApplicationImportFrame.this.getClass().getName().replace('.','/') + "#" + filterPanel.getName());

		pack();

		// The background load starts only when the frame is opened, and every close request
		// reaches internalFrameClosing here because the default close operation is set to do
		// nothing.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent e) {
				// The worker is given the frame title, the bottom desktop panel and the toolbar
				// and candidate scroll pane.
				worker.attachDesktop(getTitle(), 3, desktopPanel, new Component[] {
						toolBar, candidateScrollPane });
				// Runs after the open-time job succeeds; it first empties the hook, corrector and
				// resumer slots so later refresh and import jobs on the shared worker do not
				// trigger this open-time logic again.
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						boolean error = false;
						try {
							addPrivilegeVariable(result);

							// The initializer is installed before initializeFilter is called, so
							// the panel's filter data set receives the default dates computed by
							// initializeFilter below.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet dataSet) {
									initializeFilter(dataSet);
								}
							};
							
							filterPanel.initializeFilter();
						} catch (Exception e) {
							error = true;
							JOptionPane.showMessageDialog(
									RegulationApplicationImportFrame.this,
									ExceptionFormat.format(e), getTitle(),
									0);
						}
						// Any exception during filter setup closes the frame instead of leaving it
						// with a half-initialized filter.
						if (workFinished && !error) {
							refreshState();
						} else {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					}
				});
				// If the open-time job reports an exception, the slots are cleared and the frame
				// closes; the resumer below ends the same way.
				worker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable exception) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				worker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// Runs in the background: reads the day span, then sets workFinished, so the flag
				// is true only after loadDefaultDays has returned.
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = loadDefaultDays();
						markFinished();
						return result;
					}
				});
				worker.start();
			}

			public void internalFrameClosing(InternalFrameEvent e) {
				// The worker is interrupted before dispose so a running server call is asked to
				// stop while the frame goes away.
				worker.interrupt();
				dispose();
			}

			public void internalFrameClosed(InternalFrameEvent e) {
				// When the frame is shown in its own top-level window, that window is disposed
				// too, so no empty window stays open.
				Container topAncestor = toolBar.getTopLevelAncestor();

				if (topAncestor instanceof Window) {
					((Window) topAncestor).dispose();
				}
			}
		});
		// Any selection change re-evaluates whether import is allowed.
		candidateTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						refreshState();
					}
				});
	}

	/**
	 * Reads the DEFAULT_DAYS_IN_DOC_FILTER system parameter as an integer. Any failure, including
	 * a non-numeric value, is swallowed and leaves defaultDays at its previous value, so the
	 * open-time job still succeeds. The null it returns becomes the hook's result, which
	 * addPrivilegeVariable does not read.
	 */
	private Object loadDefaultDays()
			throws Exception {
		try {
			defaultDays = new Integer(SysParameterHelper.getValue(
					"DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Puts the PRIV_ROA variable into the filter panel's variable map; the info argument is not
	 * read.
	 */
	private void addPrivilegeVariable(Object info)
			throws Exception {
		filterPanel.getVariables().put("PRIV_ROA",
				"REGULATION_APPLICATION_VIEW");
	}

	/**
	 * Called by the filter panel through the initializer installed in the open-time hook. Each
	 * date is written only if the filter data set has that column.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		if (defaultDays > 0) {
			Calendar date = Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";

			if (filterDataSet.hasColumn(columnName) != null) {
				filterDataSet.setDate(columnName, new java.sql.Date(date
						.getTimeInMillis()));
			}
			columnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(columnName) != null) {
				// The calendar was already used for TO_DATE and is moved back here, so the order
				// of the two blocks matters. Subtracting defaultDays - 1 makes the range
				// inclusive: with defaultDays 3 and today the 10th, TO_DATE is the 10th and
				// FROM_DATE the 8th, three days in all; with 1 both are today.
				date.add(Calendar.DATE, -(defaultDays - 1));
				filterDataSet.setDate(columnName, new java.sql.Date(date
						.getTimeInMillis()));
			}
		}
	}

	private void markFinished()
			throws Exception {
		workFinished = true;
	}

	/**
	 * Import is enabled only when the candidate set is open and at least one table row is
	 * selected. The row-count label shows the candidate row count, or 0 while that set is closed.
	 * haveResult is true only when the result set is open and holds at least one row.
	 */
	private void refreshState() {
		boolean importEnabled = false;
		int rowCount = 0;
		boolean haveResult = false;

		if (candidateDataSet.isOpen()) {
			importEnabled = candidateTable.getSelectedRowCount() > 0;
			rowCount = candidateDataSet.getRowCount();
		}
		haveResult = resultDataSet.isOpen() && resultDataSet.getRowCount() > 0;
		importAction.setEnabled(importEnabled);
		rowCountValue.setText(Integer.toString(rowCount));
		showRgaAction.setEnabled(!haveResult);
		showRgaAction.setEnabled(haveResult);
	}

	/**
	 * Creates both data sets and the whole widget tree. Candidate columns take their models from
	 * GBA and the joined source unit, delivery warehouse, destination unit, receiving warehouse
	 * and transfer warehouse tables; each ID column is configured apart from its number and name
	 * columns. Both sets are opened here so the tables and refreshState can use them before any
	 * server data arrives.
	 */
	private void buildComponents() {
		candidateDataSet = new StorageDataSet();
		Column column;

		column = new Column();
		column.setModel("GBA.GBA_NUM");
		Column GBANumColumn = column;
		column = new Column();
		column.setModel("GBA.DOC_DATE");
		Column DOCDATEColumn = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("GBA.SRC_UNIT_ID");
		Column SRC_UNIT_IDColumn = column;
		column = new Column();
		column.setModel("SRC_UNIT.SRC_UNIT_NUM");
		Column SRC_UNIT_NUMColumn = column;
		column = new Column();
		column.setModel("SRC_UNIT.SRC_UNIT_NAME");
		Column SRC_UNIT_NAMEColumn = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("GBA.DELIV_WAREH_ID");
		Column DELIV_WAREH_IDColumn = column;
		column = new Column();
		column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		Column DELIV_WAREH_NUMColumn = column;
		column = new Column();
		column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column DELIV_WAREH_NAMEColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("GBA.DEST_UNIT_ID");
		Column DEST_UNIT_IDColumn = column;
		column = new Column();
		column.setModel("DEST_UNIT.DEST_UNIT_NUM");
		Column DEST_UNIT_NUMColumn = column;
		column = new Column();
		column.setModel("DEST_UNIT.DEST_UNIT_NAME");
		Column DEST_UNIT_NAMEColumn = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("GBA.RCV_WAREH_ID");
		Column RCV_WAREH_IDColumn = column;
		column = new Column();
		column.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column RCV_WAREH_NUMColumn = column;
		column = new Column();
		column.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column RCV_WAREH_NAMEColumn = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("GBA.TRAN_WAREH_ID");
		Column TRAN_WAREH_IDColumn = column;
		column = new Column();
		column.setCustomEditable(true);
		column.setModel("TRAN_WAREH.TRAN_WAREH_NUM");
		Column TRAN_WAREH_NUMColumn = column;
		column = new Column();
		column.setModel("TRAN_WAREH.TRAN_WAREH_NAME");
		Column TRAN_WAREH_NAMEColumn = column;
		column = new Column();
		column.setModel("GBA.TTL_QTY");
		Column TTL_QTYColumn = column;
		column = new Column();
		column.setModel("GBA.TTL_BOX");
		Column TTL_BOXColumn = column;
		column = new Column();
		column.setModel("GBA.REMARKS");
		Column REMARKSColumn = column;
		candidateDataSet.setColumns(new Column[] { GBANumColumn, DOCDATEColumn,
				SRC_UNIT_IDColumn, SRC_UNIT_NUMColumn, SRC_UNIT_NAMEColumn,
				DELIV_WAREH_IDColumn, DELIV_WAREH_NUMColumn,
				DELIV_WAREH_NAMEColumn, DEST_UNIT_IDColumn,
				DEST_UNIT_NUMColumn, DEST_UNIT_NAMEColumn,
				RCV_WAREH_IDColumn, RCV_WAREH_NUMColumn, RCV_WAREH_NAMEColumn,
				TRAN_WAREH_IDColumn, TRAN_WAREH_NUMColumn,
				TRAN_WAREH_NAMEColumn, TTL_QTYColumn, TTL_BOXColumn,
				REMARKSColumn });
		candidateDataSet.open();

		resultDataSet = new StorageDataSet();
		column = new Column();
		column.setModel("RGA.RGA_NUM");
		Column RGANumColumn = column;

		// The result set holds only RGA_NUM, filled by the import cleaner.
		resultDataSet.setColumns(new Column[] { RGANumColumn });
		resultDataSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"IMPORTER_OF"), DataModel.getDefault().getCaption("RGA")));
		// With closing left to the listener, the close box, CloseAction and the worker callbacks
		// all go through internalFrameClosing.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves the buttons with only the action's icon; the
		// action caption stays available as its tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);

		toolBar.addSeparator();
		importButton = new JButton();
		importButton.setAction(importAction);
		importButton.setText("");
		toolBar.add(importButton);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(bottomPanel, java.awt.BorderLayout.PAGE_END);

		// This panel is handed to the worker when the frame opens.
		desktopPanel = new JPanel();
		bottomPanel.add(desktopPanel);

		summaryPanel = new JPanel();
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		// Five-pixel spacer rows and columns surround the caption and value, which sit in grid
		// cells (1,1) and (2,1).
		summaryPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		summaryPanel.setLayout(summaryPanelLayout);
		bottomPanel.add(summaryPanel, java.awt.BorderLayout.EAST);

		rowCountCaption = new JLabel();
		rowCountCaption.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
		summaryPanel.add(rowCountCaption, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		rowCountValue = new JLabel();
		rowCountValue.setText("0");
		summaryPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0,0,0,0), 0, 0));

		centerPanel = new JPanel();
		centerPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel");
		TitledBorder filterPanelBorder = new TitledBorder(null, DataModel
				.getDefault().getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null);
		filterPanel.setBorder(filterPanelBorder);
		centerPanel.add(filterPanel, java.awt.BorderLayout.PAGE_START);

		candidatePanel = new JPanel();
		candidatePanel.setLayout(new java.awt.BorderLayout());
		TitledBorder candidatePanelBorder = new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption(
						"LIST_OF"), DataModel.getDefault().getCaption(
						"CANDIDATE")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null);
		candidatePanel.setBorder(candidatePanelBorder);
		centerPanel.add(candidatePanel, java.awt.BorderLayout.CENTER);

		candidateScrollPane = new TableScrollPane();
		candidatePanel.add(candidateScrollPane);

		candidateTable = new JdbTable();
		candidateTable.setName("listTable");
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateDataSet);
		candidateScrollPane.setViewportView(candidateTable);
		// The size scales with the row height: with 16-pixel rows the candidate pane asks for 640
		// by 288 pixels.
		candidateScrollPane.setPreferredSize(new Dimension(candidateTable
				.getRowHeight() * 40, candidateTable.getRowHeight() * 18));

		resultPanel = new JPanel();
		resultPanel.setLayout(new java.awt.BorderLayout());
		TitledBorder resultPanelBorder = new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("LIST_OF"),
						DataModel.getDefault().getCaption("RESULT")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null);
		resultPanel.setBorder(resultPanelBorder);
		centerPanel.add(resultPanel, java.awt.BorderLayout.EAST);

		resultScrollPane = new TableScrollPane();
		resultPanel.add(resultScrollPane, java.awt.BorderLayout.CENTER);

		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setEditable(false);
		resultTable.setDataSet(resultDataSet);
		resultScrollPane.setViewportView(resultTable);
		// The result pane is 6 row heights wide, e.g. 96 by 288 pixels with 16-pixel rows, so it
		// stays narrow beside the candidate list.
		resultScrollPane.setPreferredSize(new Dimension(resultTable
				.getRowHeight() * 6, resultTable.getRowHeight() * 18));

		buttonPanel = new JPanel();
		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(2);
		buttonPanel.setLayout(buttonPanelLayout);
		resultPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

		showRgaButton = new JButton();
		showRgaButton.setAction(showRgaAction);
		buttonPanel.add(showRgaButton);
	}

	/**
	 * Closes the frame by firing the same closing event as the title-bar button, so
	 * internalFrameClosing interrupts the worker and disposes the frame.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/close.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ImportAction extends AbstractAction {

		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/import.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		/**
		 * Confirms each selected candidate on the server in the background, then moves the
		 * confirmed rows from the candidate table into the result table.
		 */
		public void actionPerformed(ActionEvent e) {
			// Keys are the selected GBA numbers; values receive the confirmed RGA numbers.
			final HashMap candidateKeys = new HashMap();

			// A new remote stub is created for each run, and each key is confirmed in turn through
			// the session of the default consumer.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder info = new VariantHolder();
					VariantHolder message = new VariantHolder();
					RegulationApplication service = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(RegulationApplication.class);
					Iterator iter = candidateKeys.keySet().iterator();

					while (iter.hasNext()) {
						String gbaNum = (String) iter.next();

						// A false reply is rethrown with the server's message, which ends the
						// loop; keys not yet reached keep a null value.
						if (!service.confirmCandidate(gbaNum, info, message)) {
							throw new RemoteException((String) message.value);
						} else {
							// The RGA number is element 1 of the array the service places in info.
							String rgaNum = new String((String) ((Object[])info.value)[1]);

							candidateKeys.put(gbaNum, rgaNum);
						}
					}
					return null;
				}
			});
			// The cleaner clears its own slot first so a later job on the shared worker does not
			// repeat this row move.
			worker.setCleaner(new WireWorker.Cleaner() {
				public void clean() {
					worker.setCleaner(null);
					DataRow row = new DataRow(candidateDataSet,
							new String[] { "GBA_NUM" });
					Iterator iter = candidateKeys.keySet().iterator();

					while (iter.hasNext()) {
						String gbaNum = (String) iter.next();

						// Only keys with a recorded RGA number are moved: the candidate row with
						// that GBA number is located and deleted, and a new result row receives
						// the RGA number.
						if (candidateKeys.get(gbaNum) != null) {
							row.setString("GBA_NUM", gbaNum);
							if (candidateDataSet.locate(row, 32)) {
								candidateDataSet.deleteRow();
							}
							resultDataSet.insertRow(false);
							resultDataSet.setString("RGA_NUM", (String) candidateKeys.get(gbaNum));
							resultDataSet.post();
						}
					}
					refreshState();
				}
			});
			// With no selected row the job is not started.
			if (candidateTable.getSelectedRow() < 0) {
				return;
			}
			DataRow rowBuffer = new DataRow(candidateDataSet);
			int[] selectedRows = candidateTable.getSelectedRows();

			// Each selected row is read into one reusable buffer, and only its GBA number is kept.
			for (int rowIndex : selectedRows) {
				candidateTable.getDataSet().getDataRow(rowIndex, rowBuffer);
				candidateKeys.put(rowBuffer.getString("GBA_NUM"), null);
			}
			worker.start();
		}
	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
					.getResource(
							"com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		/**
		 * Both data sets are emptied before the idle check. When the worker is idle, a new job
		 * loads the candidates matching the current filter.
		 */
		public void actionPerformed(ActionEvent e) {
			candidateDataSet.empty();
			resultDataSet.empty();

			final HashMap filter = new HashMap();
			// The map passed to listCandidate carries the condition tree built from the filter
			// panel under the key "filter".
			filter.put("filter", filterPanel.buildFilterTree());

			if (!worker.isIdle()) {
				return;
			}
			// Calls listCandidate with the filter map; the service fills the TransientRecordSet
			// placed in records, or returns false with a message that is rethrown as a
			// RemoteException.
			class FilterWorker implements WireWorker.Worker {
				private Object filterMap;

				public FilterWorker(Object filterMap) {
					this.filterMap = filterMap;
				}

				public Object work() throws Throwable {
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					if (!new RMIProxy(
							Consumer.getDefaultConsumer()
									.getSession())
							.newStub(RegulationApplication.class)
							.listCandidate(filterMap, records, message)) {
						throw new RemoteException((String) message.value);
					}
					return records.value;
				}
			}
			worker.setWorker(new FilterWorker(filter));
			// Copies the returned record set into the candidate data set, moves to its first row
			// and updates the import action and row count.
			class RefreshHook implements WireWorker.Hook {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					DataSetHelper.loadFromRecordSet(candidateDataSet,
							(RecordSet) result);
					candidateDataSet.first();
					refreshState();
				}
			}
			worker.setHook(new RefreshHook());
			// On failure, the corrector and resumer only clear the slots and refresh the state, so
			// the emptied candidate set shows a row count of 0.
			class RefreshCorrector implements WireWorker.Corrector {
				public void correct(Throwable exception) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					refreshState();
				}
			}
			worker.setCorrector(new RefreshCorrector());
			class RefreshResumer implements WireWorker.Resumer {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					refreshState();
				}
			}
			worker.setResumer(new RefreshResumer());
			worker.start();
		}
	}

	/**
	 * Opens a RegulationApplicationFrame filtered to the RGA number in the result set's current
	 * row; it does nothing while the result set is empty.
	 */
	private class ShowRgaAction extends AbstractAction {

		ShowRgaAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (resultDataSet.isEmpty()) {
				return;
			}
			RegulationApplicationFrame frame = new RegulationApplicationFrame();
			// The filter tree has a single leaf comparing RGA_NUM with "=" against that number.
			ConditionTree filter = new ConditionTree();
			ConditionLeafNode condition = new ConditionLeafNode("RGA_NUM",
					22, "=");

			condition.setString(resultDataSet.getString("RGA_NUM"));
			filter.setRoot(condition);
			frame.show(RegulationApplicationImportFrame.this, filter);
		}
	}
}
