/*
 * Lets a user list candidate records from the remote MaterialReturnNote service, select some, and
 * confirm them into new notes whose numbers appear in a side table. The constructor builds two
 * in-memory datasets and the Swing layout, and then the frame-opened listener starts a background
 * load of a system parameter on the shared VisibleWireWorker. That load's hook sets up the filter
 * panel's date defaults and then either updates the actions or closes the frame. Refresh and
 * Import each install a worker plus callbacks on the same wireWorker before starting it.
 * updateState keeps button enablement and the row-count label in step with both datasets and the
 * table selection.
 */
package com.jalratro.crosslink.material.selfsupply.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialReturnNote;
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
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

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

public class MaterialReturnNoteImportFrame extends FunctionFrame {
	/**
	 * Order matters here: initComponents creates filterPanel and candidateDataSet, so it must run
	 * before loadConfig. The config key is the class name with dots turned into slashes, then '#'
	 * and the panel name, e.g.
	 * com/jalratro/crosslink/material/selfsupply/client/MaterialReturnNoteImportFrame#filterPanel.
	 */
	public MaterialReturnNoteImportFrame() {
		// This method is called to set the default configuration of this frame
		setBounds(0, 0, 600, 400);

		// This method is called to initialize the GUI
		initComponents();

		// Load parameters from configuration set store
		filterPanel.loadConfig(candidateDataSet,
				getClass().getName().replace('.', '/') + '#'
						+ filterPanel.getName());

		// pack replaces the 600x400 size from setBounds with the layout's preferred size, which
		// comes largely from the two scroll panes' row-height-based preferred sizes.
		pack();

		// Because the default close operation is DO_NOTHING_ON_CLOSE, the close button, the
		// corrector, the resumer and the hook's failure path all fire INTERNAL_FRAME_CLOSING to
		// reach internalFrameClosing below, which is where the frame is disposed.
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				// Open the visible wire worker
				wireWorker.attachDesktop(getTitle(), 3, desktopPanel, new Component[] { toolBar, candidateScrollPane });

				// The hook, corrector and resumer each clear all three callbacks first, so a later
				// refresh or import installs its own callbacks without stale ones firing.
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						// Tracks whether handleResult or the filter setup threw; a failure shows
						// the formatted exception and then closes the frame.
						boolean opened = true;

						try {
							handleResult(result);

							// The initializer is installed before initializeFilter so the panel's
							// dataset gets the default date range from applyDateFilter when it is
							// initialized.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet aDataSet) {
									applyDateFilter(aDataSet);
								}
							};
							filterPanel.initializeFilter();
						}
						catch (Exception ex) {
							opened = false;
							JOptionPane.showMessageDialog(MaterialReturnNoteImportFrame.this,
									ExceptionFormat.format(ex), 
									getTitle(), 
									JOptionPane.ERROR_MESSAGE);
						}

						// The frame stays open only if the worker reached markWorkDone and the
						// setup above did not throw; otherwise it is closed.
						if (workDone && opened) {
							updateState();
						}
						else {
							// Close this frame
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					}
				});

				// If the background load fails, the frame closes instead of staying open without
				// its parameter and filter defaults.
				wireWorker.setCorrector(new WireWorker.Corrector() {
					@Override
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						
						// Close this frame
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				
				// Resuming also closes the frame, so the hook is the only path that leaves the
				// importer open.
				wireWorker.setResumer(new WireWorker.Resumer() {
					@Override
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						// Close this frame
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				// markWorkDone runs only after loadParameters returns normally, so workDone is
				// what the hook checks to know the load completed.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = loadParameters();
						markWorkDone();
						return result;
					}
				});
				
				// Started only after every callback is in place, so the job cannot finish before
				// the hook, corrector or resumer is set.
				wireWorker.start();
			}
			
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				// The worker is interrupted before dispose so in-flight background work is stopped
				// as the frame goes away.
				wireWorker.interrupt();
				dispose();
			}
		});
		
		// Each selection change re-runs updateState, which enables Import only while at least one
		// candidate row is selected.
		candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateState();
			}
			
		});
	}

	/**
	 * Reads DEFAULT_DAYS_IN_DOC_FILTER into defaultDays; if the lookup or the integer parse
	 * throws, the exception is swallowed and defaultDays keeps -1, which turns off the date
	 * defaults. The null return becomes the hook's result.
	 */
	private Object loadParameters() throws Exception {
		try {
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		}
		catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Receives the worker's result, which is null from loadParameters; the body is empty, so in
	 * the hook's try block only the filter setup can throw.
	 */
	private void handleResult(Object aResult) throws Exception {
	}

	// Set the work done flag to true
	private void markWorkDone() throws Exception {
		workDone = true;
	}

	// Update the import/show actions and the row count
	private void updateState() {
		// With the candidate set open, Import needs a selected row and the label shows the
		// dataset's row count; a closed set disables Import and shows 0.
		if (candidateDataSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
			rowCountValue.setText(Integer.toString(candidateDataSet
					.getRowCount()));
		}
		else {
			importAction.setEnabled(false);
			rowCountValue.setText("0");
		}
		
		// Show-note is enabled only when the result dataset is open and holds at least one
		// confirmed note number.
		boolean enable = (mrnDataSet.isOpen() && mrnDataSet.getRowCount() > 0);
		showMrnAction.setEnabled(!enable);
		showMrnAction.setEnabled(enable);
	}
	
	private void applyDateFilter(DataSet aDataSet) {
		// Zero or negative days, including the -1 default, leaves the filter dates untouched.
		if (defaultDays > 0) {
			Calendar c = Calendar.getInstance();
			
			String toDate = "DOC_DATE#TO_DATE";
			// hasColumn returns null when the filter dataset lacks that column, so each bound is
			// set only if the panel defines it.
			if (aDataSet.hasColumn(toDate) != null) {
				aDataSet.setDate(toDate, new java.sql.Date(c.getTimeInMillis()));
			}
			
			String fromDate = "DOC_DATE#FROM_DATE";
			if (aDataSet.hasColumn(fromDate) != null) {
				// TO_DATE was already set from this same Calendar, so shifting it here changes
				// only FROM_DATE. For example, with defaultDays 7 it goes back 6 days, and today
				// counts as the seventh day of the range.
				c.add(Calendar.DATE, -(defaultDays - 1));
				aDataSet.setDate(fromDate, new java.sql.Date(c.getTimeInMillis()));
			}
		}
	}

	/**
	 * Builds the candidate and result datasets and the whole component tree; the action fields are
	 * already constructed by their field initializers when this runs.
	 */
	private void initComponents() {
		candidateDataSet = new StorageDataSet();
		// Each column's model names a source table and field; the three ID columns get
		// setVisible(0) so they stay in each row but are not shown in the table.
		com.borland.dx.dataset.Column MaterialReturnNote_MRM_NUM = new com.borland.dx.dataset.Column();
		MaterialReturnNote_MRM_NUM.setModel("MRM.MRM_NUM");
		com.borland.dx.dataset.Column MaterialReturnNote_DOC_DATE = new com.borland.dx.dataset.Column();
		MaterialReturnNote_DOC_DATE.setModel("MRM.DOC_DATE");
		com.borland.dx.dataset.Column DelivUnit_MRM_DELIV_UNIT_ID = new com.borland.dx.dataset.Column();
		DelivUnit_MRM_DELIV_UNIT_ID.setModel("MRM.DELIV_UNIT_ID");
		DelivUnit_MRM_DELIV_UNIT_ID.setVisible(0);
		com.borland.dx.dataset.Column DelivUnit_DELIV_UNIT_NUM = new com.borland.dx.dataset.Column();
		DelivUnit_DELIV_UNIT_NUM.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
		com.borland.dx.dataset.Column DelivUnit_DELIV_UNIT_NAME = new com.borland.dx.dataset.Column();
		DelivUnit_DELIV_UNIT_NAME.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
		com.borland.dx.dataset.Column DelivWareh_MRM_DELIV_WAREH_ID = new com.borland.dx.dataset.Column();
		DelivWareh_MRM_DELIV_WAREH_ID.setModel("MRM.DELIV_WAREH_ID");
		DelivWareh_MRM_DELIV_WAREH_ID.setVisible(0);
		com.borland.dx.dataset.Column DelivWareh_DELIV_WAREH_NUM = new com.borland.dx.dataset.Column();
		DelivWareh_DELIV_WAREH_NUM.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		com.borland.dx.dataset.Column DelivWareh_DELIV_WAREH_NAME = new com.borland.dx.dataset.Column();
		DelivWareh_DELIV_WAREH_NAME.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		com.borland.dx.dataset.Column RcvWareh_MRM_RCV_WAREH_ID = new com.borland.dx.dataset.Column();
		RcvWareh_MRM_RCV_WAREH_ID.setModel("MRM.RCV_WAREH_ID");
		RcvWareh_MRM_RCV_WAREH_ID.setVisible(0);
		com.borland.dx.dataset.Column RcvWareh_RCV_WAREH_NUM = new com.borland.dx.dataset.Column();
		RcvWareh_RCV_WAREH_NUM.setModel("RCV_WAREH.RCV_WAREH_NUM");
		com.borland.dx.dataset.Column RcvWareh_RCV_WAREH_NAME = new com.borland.dx.dataset.Column();
		RcvWareh_RCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");
		com.borland.dx.dataset.Column MaterialReturnNote_TTL_QTY = new com.borland.dx.dataset.Column();
		MaterialReturnNote_TTL_QTY.setModel("MRM.TTL_QTY");
		com.borland.dx.dataset.Column MaterialReturnNote_TTL_VAL = new com.borland.dx.dataset.Column();
		MaterialReturnNote_TTL_VAL.setModel("MRM.TTL_VAL");
		com.borland.dx.dataset.Column MaterialReturnNote_REMARKS = new com.borland.dx.dataset.Column();
		MaterialReturnNote_REMARKS.setModel("MRM.REMARKS");
		candidateDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				MaterialReturnNote_MRM_NUM, MaterialReturnNote_DOC_DATE,
				DelivUnit_MRM_DELIV_UNIT_ID, DelivUnit_DELIV_UNIT_NUM,
				DelivUnit_DELIV_UNIT_NAME, DelivWareh_MRM_DELIV_WAREH_ID,
				DelivWareh_DELIV_WAREH_NUM, DelivWareh_DELIV_WAREH_NAME,
				RcvWareh_MRM_RCV_WAREH_ID, RcvWareh_RCV_WAREH_NUM,
				RcvWareh_RCV_WAREH_NAME, MaterialReturnNote_TTL_QTY,
				MaterialReturnNote_TTL_VAL, MaterialReturnNote_REMARKS });
		// Both datasets are opened empty so the tables can bind to them and updateState sees them
		// as open before any refresh.
		candidateDataSet.open();
		// The result dataset has a single MRN_NUM column holding the note numbers returned by
		// confirmCandidate.
		mrnDataSet = new StorageDataSet();
		com.borland.dx.dataset.Column MaterialReturnNote_MRN_NUM = new com.borland.dx.dataset.Column();
		MaterialReturnNote_MRN_NUM.setModel("MRN.MRN_NUM");
		mrnDataSet.setColumns(new com.borland.dx.dataset.Column[] { MaterialReturnNote_MRN_NUM });
		mrnDataSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"IMPORTER_OF"), DataModel.getDefault().getCaption("MRN")));

		// Closing is routed through internalFrameClosing instead of the default behaviour, so the
		// wire worker is interrupted before disposal.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		// Closebutton
		closeButton = new JButton();
		// The button text is cleared so the toolbar shows only the action's icon, with the caption
		// left as the tooltip via SHORT_DESCRIPTION; the refresh and import buttons follow the
		// same pattern.
		closeButton.setAction(closeAction);
		closeButton.setText(""); // NOI18N
		toolBar.add(closeButton);

		toolBar.addSeparator();

		// Execute Refresh button
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText(""); // NOI18N
		toolBar.add(refreshButton);

		toolBar.addSeparator();

		importButton = new JButton();
		importButton.setAction(importAction);
		importButton.setText(""); // NOI18N
		toolBar.add(importButton);

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());

		// The south panel holds desktopPanel, which the opened listener passes to
		// wireWorker.attachDesktop, and the row-count label on its east side.
		getContentPane().add(southPanel, BorderLayout.PAGE_END);

		desktopPanel = new JPanel();
		southPanel.add(desktopPanel);

		rowCountPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// The outer 5-pixel rows and columns act as margins around the label at grid cell (1,1)
		// and the count at (2,1).
		gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
		rowCountPanel.setLayout(gridBagLayout1);
		southPanel.add(rowCountPanel, BorderLayout.EAST);

		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		rowCountPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0,
				0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		rowCountValue = new JLabel();
		rowCountValue.setText("0");
		rowCountPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0,
				0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		// The Center panel
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("filterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(filterPanel, BorderLayout.NORTH);

		candidatePanel = new JPanel();
		candidatePanel.setLayout(new BorderLayout());

		candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), DataModel
						.getDefault().getCaption("CANDIDATE")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		centerPanel.add(candidatePanel, BorderLayout.CENTER);

		candidateScrollPane = new TableScrollPane();
		candidatePanel.add(candidateScrollPane, BorderLayout.CENTER);

		candidateTable = new JdbTable();
		candidateTable.setName("listTable");
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateDataSet);
		candidateScrollPane.setViewportView(candidateTable);
		// The preferred size is 25 row heights wide by 15 high, so the candidate list scales with
		// the table's font.
		candidateScrollPane.setPreferredSize(new Dimension(candidateTable
				.getRowHeight() * 25, candidateTable.getRowHeight() * 15));

		generatePanel = new JPanel();
		generatePanel.setLayout(new BorderLayout());
		generatePanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), DataModel
						.getDefault().getCaption("GENERATE")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		centerPanel.add(generatePanel, BorderLayout.EAST);

		resultScrollPane = new TableScrollPane();
		generatePanel.add(resultScrollPane, BorderLayout.CENTER);

		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setEditable(false);
		resultTable.setDataSet(mrnDataSet);
		resultScrollPane.setViewportView(resultTable);
		// The result list is narrower, at 5 row heights wide by the same 15 high.
		resultScrollPane.setPreferredSize(new Dimension(resultTable
				.getRowHeight() * 5, resultTable.getRowHeight() * 15));

		buttonPanel = new JPanel();
		FlowLayout flowLayout1 = new FlowLayout();
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(flowLayout1);
		generatePanel.add(buttonPanel, BorderLayout.SOUTH);

		showMrnButton = new JButton();
		showMrnButton.setAction(showMrnAction);
		buttonPanel.add(showMrnButton);
	}

	/**
	 * Fires INTERNAL_FRAME_CLOSING rather than disposing directly, so the worker is interrupted
	 * first.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			putValue(
					SMALL_ICON,
					new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/close.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// close
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			this.putValue(
					SMALL_ICON,
					new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/import.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Maps each selected MRM_NUM to null until the worker confirms it and stores the new
			// note number; duplicate selections collapse to one key.
			final HashMap<String, String> selected = new HashMap<String, String>();

			wireWorker.setWorker(new WireWorker.Worker() {

				@Override
				public Object work() throws Throwable {
					VariantHolder mrnNum = new VariantHolder();
					VariantHolder reason = new VariantHolder();
					MaterialReturnNote mrn = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(MaterialReturnNote.class);
					// Keys are confirmed one by one; the first failure throws with the server's
					// reason, and keys confirmed before it keep their values. Replacing a value
					// for an existing key does not change the key set, so iterating keySet while
					// calling put is allowed.
					for (String key : selected.keySet()) {
						if (!mrn.confirmCandidate(key, mrnNum, reason)) {
							throw new RemoteException((String)reason.value);
						}
						else {
							// The new note number is taken from the second element of the Object
							// array that confirmCandidate puts in mrnNum.
							Object[] objs = (Object[])mrnNum.value;
							String value = new String((String)objs[1]);
							selected.put(key, value);
						}
					}
					return null;
				}
				
			});
			// The cleaner removes itself and then moves each key with a non-null value from the
			// candidate list to the result list. Keys still mapped to null were not confirmed and
			// stay as candidates.
			wireWorker.setCleaner(new WireWorker.Cleaner() {
				@Override
				public void clean() {
					wireWorker.setCleaner(null);
					// The DataRow holds only MRM_NUM, so locate matches candidates on that one
					// column.
					DataRow dr = new DataRow(candidateDataSet, new String[] { "MRM_NUM" });
					for (String key : selected.keySet()) {
						if (selected.get(key) != null) {
							dr.setString("MRM_NUM", key);
							// The candidate row is deleted only if it is found, but the note
							// number is added to the result list either way.
							if (candidateDataSet.locate(dr, Locate.FIRST)) {
								candidateDataSet.deleteRow();
							}
							mrnDataSet.insertRow(false);
							mrnDataSet.setString("MRN_NUM", selected.get(key));
							mrnDataSet.post();
						}
					}
					updateState();
				}
			});

			// With nothing selected the action returns without starting the job.
			if (candidateTable.getSelectedRow() < 0) {
				return;
			}
			
			// Reads each selected table row from the table's dataset and records its MRM_NUM as a
			// key awaiting confirmation.
			DataRow dr = new DataRow(candidateDataSet);
			for (int idx : candidateTable.getSelectedRows()) {
				candidateTable.getDataSet().getDataRow(idx, dr);
				selected.put(dr.getString("MRM_NUM"), null);
			}
			wireWorker.start();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			this.putValue(
					SMALL_ICON,
					new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/refresh.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Both lists are emptied before the running-job check, so a refresh pressed during a
			// busy job still clears them.
			candidateDataSet.empty();			
			mrnDataSet.empty();
			
			final HashMap<String, Object> params = new HashMap<String, Object>();
			// The panel's filter tree goes into a map under "filter", and that map is what
			// RefreshWorker passes to listCandidate.
			params.put("filter", filterPanel.buildFilterTree());

			// Only one job runs on the shared worker at a time; a busy worker makes refresh start
			// nothing.
			if (!wireWorker.isIdle()) {
				return;
			}
			
			class RefreshWorker implements WireWorker.Worker {
				private Object filter;
				public RefreshWorker(Object aFilter) {
					filter = aFilter;
				}

				@Override
				public Object work() throws Throwable {
					// The holder is given an empty TransientRecordSet for listCandidate to fill; a
					// false return throws with the server's reason, which sends control to the
					// corrector.
					VariantHolder candidates = new VariantHolder();
					candidates.value = new TransientRecordSet();
					VariantHolder reason = new VariantHolder();
					MaterialReturnNote mrn = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(MaterialReturnNote.class);
					if (!mrn.listCandidate(filter, candidates, reason)) {
						throw new RemoteException((String)reason.value);
					}
					return candidates.value;
				}
				
			};
			wireWorker.setWorker(new RefreshWorker(params));

			class RefreshHook implements WireWorker.Hook {
				@Override
				public void hook(Object aResult) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					
					// On success the record set is copied into the candidate dataset, the cursor
					// is moved to the first row, and the buttons and row count are updated.
					DataSetHelper.loadFromRecordSet(candidateDataSet, (RecordSet)aResult);
					candidateDataSet.first();
					updateState();
				}
			}
			wireWorker.setHook(new RefreshHook());

			// On failure the callbacks are cleared and state is updated, leaving both lists empty
			// as the action left them.
			class RefreshCorrector implements WireWorker.Corrector {
				@Override
				public void correct(Throwable throwable) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					updateState();
				}
				
			}
			wireWorker.setCorrector(new RefreshCorrector());

			class RefreshResumer implements WireWorker.Resumer {
				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					updateState();
				}
				
			}
			wireWorker.setResumer(new RefreshResumer());

			wireWorker.start();
		}
	}

	/**
	 * Opens a MaterialReturnNoteFrame limited to the note number in the result dataset's current
	 * row, using a single MRN_NUM equality condition.
	 */
	private class ShowMrnAction extends AbstractAction {
		ShowMrnAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// With no confirmed notes there is nothing to show, so the action does nothing.
			if (mrnDataSet.isEmpty()) {
				return;
			}
			
			MaterialReturnNoteFrame frame = new MaterialReturnNoteFrame();
			ConditionTree conditionTree = new ConditionTree();
			ConditionLeafNode conditionLeaf = new ConditionLeafNode("MRN_NUM", RecordFieldFormat.STRING, "=");
			conditionLeaf.setString(mrnDataSet.getString("MRN_NUM"));
			conditionTree.setRoot(conditionLeaf);
			frame.show(MaterialReturnNoteImportFrame.this, conditionTree);
		}
	}

	/**
	 * Shared by the initial parameter load, refresh and import; each job installs its own worker
	 * and callbacks before start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Set by the worker once loadParameters returns; the opened hook reads it to decide whether
	 * the frame stays open.
	 */
	private boolean workDone = false;
	private JdbTable candidateTable;
	private StorageDataSet candidateDataSet;
	private JLabel rowCountValue;
	private JLabel rowCountLabel;
	private JButton closeButton;
	private CloseAction closeAction = new CloseAction();
	private JToolBar toolBar;
	private JButton refreshButton;
	private RefreshAction refreshAction = new RefreshAction();
	private JButton importButton;
	private ImportAction importAction = new ImportAction();
	private JPanel desktopPanel;
	private JPanel southPanel;
	private JPanel generatePanel;
	private JPanel rowCountPanel;
	private DataSetFilterPanel filterPanel;
	private JPanel centerPanel;
	private TableScrollPane candidateScrollPane;
	private JPanel candidatePanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private StorageDataSet mrnDataSet;
	private JPanel buttonPanel;
	private JButton showMrnButton;
	private ShowMrnAction showMrnAction = new ShowMrnAction();
	
	/**
	 * Stays -1 unless the DEFAULT_DAYS_IN_DOC_FILTER parameter loads as a number, which leaves
	 * applyDateFilter inactive.
	 */
	private int defaultDays = -1;
}
