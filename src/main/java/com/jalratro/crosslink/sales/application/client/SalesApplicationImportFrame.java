/*
 * Shows an internal frame for picking candidate records, fetched by filter from the remote
 * SalesApplication service, and turning each selected one into a sales application number. Every
 * remote call runs through the one VisibleWireWorker: an action registers its worker callback and
 * its result, failure and resume callbacks, then calls start. Refresh fills candidateDataSet from
 * a remote list. Import confirms the selected candidates one by one and moves each confirmed row
 * from candidateDataSet into resultDataSet as its new SLA number. Opening the frame first loads a
 * default day count that seeds the filter's document-date range, and closes the frame if that step
 * fails.
 */
package com.jalratro.crosslink.sales.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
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

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Importer that creates sales applications (SLA) from selected candidates.
 */
public class SalesApplicationImportFrame extends FunctionFrame {

	/**
	 * Close Action
	 * 
	 */
	private class CloseAction extends AbstractAction {

		/**
		 * Uses the same localized caption as the action name and as the tooltip; the icon comes
		 * from a classpath resource.
		 */
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			this.putValue(
					Action.SMALL_ICON,
					new ImageIcon(getClass().getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/close.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		/**
		 * Routes the button through the same INTERNAL_FRAME_CLOSING handling as the frame's close
		 * box, so the worker is interrupted before dispose.
		 */
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Import Action
	 * 
	 */
	private class ImportAction extends AbstractAction {

		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			this.putValue(
					Action.SMALL_ICON,
					new ImageIcon(getClass().getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/import.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("IMPORT"));

		}

		/**
		 * Registers the worker and cleaner before checking the selection, then fills the shared
		 * map from the selected rows and starts the worker.
		 */
		public void actionPerformed(ActionEvent e) {
			// Keys are the selected PSX_NUM values. Values start as null and are replaced by the
			// returned SLA number once that candidate is confirmed.
			final Map selected = new HashMap();
			wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder rs = new VariantHolder();
					VariantHolder errors = new VariantHolder();

					SalesApplication stub = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesApplication.class);

					// Confirms candidates in map order and stops at the first failure by throwing
					// the server's error text. Candidates confirmed before the failure keep their
					// SLA number in the map.
					for (Object ss : selected.keySet()) {
						String psxNum = (String) ss;
						if (stub.confirmCandidate(psxNum, rs, errors)) {
							// Element 1 of the returned array is taken as the new SLA number.
							Object[] razes = (Object[]) rs.value;

							String sla = new String((String) razes[1]);
							selected.put(psxNum, sla);
						} else
							throw new RemoteException((String) errors.value);
					}
					return null;
				}
			});

			wireWorker.setCleaner(new WireWorker.Cleaner() {

				public void clean() {
					// Removes itself first, so a later job on the same worker does not repeat this
					// move.
					wireWorker.setCleaner(null);
					// This row holds only PSX_NUM and serves as the key for locate.
					DataRow psx = new DataRow(candidateDataSet,
							new String[] { "PSX_NUM" });

					for (Object ss : selected.keySet()) {
						String psxNum = (String) ss;
						String slaNum = (String) selected.get(psxNum);
						// A null value means the candidate was never confirmed, so it stays in the
						// candidate list.
						if (slaNum != null) {
							psx.setString("PSX_NUM", psxNum);
							// If the candidate is no longer in the list, the result row is still
							// added.
							if (candidateDataSet
									.locate(psx, Locate.FIRST))
								candidateDataSet.deleteRow();

							resultDataSet.insertRow(false);
							resultDataSet
									.setString("SLA_NUM", slaNum);
							resultDataSet.post();
						}
					}
					// Recomputes button states, because the candidate rows and result rows have
					// just changed.
					updateState();
				}

			});

			// With nothing selected, returns without starting the worker.
			if (candidateTable.getSelectedRow() < 0)
				return;

			DataRow r = new DataRow(candidateDataSet);
			// Selected indexes are read through the table's data set. A PSX_NUM selected twice
			// collapses into one map key, so it is confirmed only once.
			for (int idx : candidateTable.getSelectedRows()) {
				candidateTable.getDataSet().getDataRow(idx, r);

				selected.put(r.getString("PSX_NUM"), null);
			}

			wireWorker.start();
		}
	}

	/**
	 * Refresh Action
	 * 
	 */
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			this.putValue(
					Action.SMALL_ICON,
					new ImageIcon(getClass().getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/refresh.png")));
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		/**
		 * Clears both lists, then reloads candidates matching the current filter conditions.
		 */
		public void actionPerformed(ActionEvent e) {
			candidateDataSet.empty();
			resultDataSet.empty();
			final Map parms = new HashMap();
			// The filter tree is built here, before the worker starts.
			parms.put("filter", filterPanel.buildFilterTree());

			if (!wireWorker.isIdle()) {
				return;
			}

			wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder lines = new VariantHolder();
					// Pre-sets an empty record set in the holder for listCandidate to fill.
					lines.value = new TransientRecordSet();
					VariantHolder errors = new VariantHolder();

					SalesApplication stub = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesApplication.class);

					if (stub.listCandidate(parms,
							lines, errors)) {

						// The filled record set becomes the result passed to the hook.
						return lines.value;
					} else
						throw new RemoteException((String) errors.value);
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					// Clears all three callbacks so they do not carry over to the next job on this
					// shared worker.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// Loads the returned rows into candidateDataSet and moves to the first row
					// before refreshing button states.
					DataSetHelper.loadFromRecordSet(candidateDataSet,
							(RecordSet) result);

					candidateDataSet.first();
					updateState();
				}

			});

			wireWorker.setCorrector(new WireWorker.Corrector() {

				// On failure, only resets the callbacks and button states. The candidate list
				// stays empty because it was cleared at the start.
				public void correct(Throwable tx) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					updateState();
				}
			});

			wireWorker.setResumer(new WireWorker.Resumer() {

				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					updateState();
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * ShowDetail Action
	 * 
	 */
	private class ShowSliAction extends AbstractAction {

		ShowSliAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		/**
		 * Acts only on the current result row, and does nothing when there are no results.
		 */
		public void actionPerformed(ActionEvent e) {
			if (resultDataSet.isEmpty())
				return;

			SalesApplicationFrame frame = new SalesApplicationFrame();

			ConditionTree ct = new ConditionTree();
			// Builds a filter of the form SLA_NUM = the current row's SLA number, to open
			// SalesApplicationFrame on that one record.
			ConditionLeafNode cln = new ConditionLeafNode("SLA_NUM", 22, "=");
			cln.setString(resultDataSet.getString("SLA_NUM"));
			ct.setRoot(cln);

			frame.show(SalesApplicationImportFrame.this, ct);
		}
	}

	/**
	 * Number of days the document-date filter spans by default. It is replaced by the system
	 * parameter when that loads.
	 */
	private int defaultDays = 1; // default in registry

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ImportAction importAction = new ImportAction();
	private ShowSliAction showSliAction = new ShowSliAction();

	/**
	 * Shared by the opening load, refresh and import. Each job must set its callbacks before
	 * start, and each job's own callbacks clear them afterwards.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Set by the opening worker once loadDefaults has returned. The opening hook keeps the frame
	 * open only when this is true.
	 */
	private boolean pendingRefresh = false;
	private JPanel bottomContentPanel;
	private JPanel bottomPanel;
	private JButton closeButton;
	private JPanel centerPanel;
	private DataSetFilterPanel filterPanel;
	private JPanel candidatePanel;
	private TableScrollPane candidateScrollPane;
	private JdbTable candidateTable;
	private JLabel rowCountLabel;
	private JLabel rowCountValue;
	private StorageDataSet candidateDataSet;
	private JPanel resultPanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private StorageDataSet resultDataSet;
	private JButton showSliButton;
	private JPanel buttonPanel;
	private JPanel summaryPanel;
	private JButton importButton;
	private JButton refreshButton;
	private JToolBar toolBar;

	/**
	 * buildUi must run first, because the filter panel, tables and data sets used below are
	 * created there.
	 */
	public SalesApplicationImportFrame() {
		setBounds(0, 0, 600, 400);

		buildUi();

		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;

		filterPanel.addLayoutListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pf) {
			}
		});

		// The config key is the class name with slashes, then "#", then the panel name, as in
		// "com/jalratro/crosslink/sales/application/client/SalesApplicationImportFrame#dataSetFilterPanel".
		filterPanel.loadConfig(candidateDataSet, this.getClass().getName()
				.replace('.', '/')
				+ "#" + filterPanel.getName());

		pack();

		// The opening sequence is wired here: the load runs only after the frame is shown, because
		// the worker is attached to the frame's own panels.
		addInternalFrameListener(new InternalFrameAdapter() {

			public void internalFrameOpened(InternalFrameEvent e) {
				// Ties the worker's visible progress to bottomContentPanel and passes it the
				// toolbar and the candidate list.
				wireWorker.attachDesktop(getTitle(), 3, bottomContentPanel,
						new Component[] { toolBar, candidateScrollPane });

				// After the defaults load, installs the initializer that sets the date range and
				// applies it to the filter panel.
				wireWorker.setHook(new WireWorker.Hook() {

					public void hook(Object result) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						// Turns false if the result or the filter setup throws. The error is shown
						// and the frame then closes.
						boolean applied = true;

						try {
							applyResult(result);
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {

								public void initialize(DataSet parms) {
									initializeFilter(parms);
								}
							};

							filterPanel.initializeFilter();
						} catch (Exception ex) {
							applied = false;
							JOptionPane.showMessageDialog(
									SalesApplicationImportFrame.this,
									ExceptionFormat.format(ex), getTitle(),
									javax.swing.JOptionPane.ERROR_MESSAGE);
						}

						// Stays open only when the worker ran to markPending and the setup
						// succeeded. Any other outcome falls through to close.
						if (pendingRefresh && applied) {
							updateState();
							return;
						}

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				// A failure in the opening load closes the frame.
				wireWorker.setCorrector(new WireWorker.Corrector() {

					public void correct(Throwable tx) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				// The resume path closes the frame as well.
				wireWorker.setResumer(new WireWorker.Resumer() {

					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				wireWorker.setWorker(new WireWorker.Worker() {

					public Object work() throws Throwable {
						// Runs through the worker so that reading the system parameter happens
						// inside the shown frame's worker job.
						Object work = loadDefaults();

						markPending();

						return work;
					}
				});

				wireWorker.start();
			}

			// Interrupts any running remote job before disposing, whether closing came from the
			// close box or from CloseAction.
			public void internalFrameClosing(InternalFrameEvent e) {
				wireWorker.interrupt();
				dispose();
			}

			// If the toolbar's top-level ancestor is a separate Window, that window is disposed as
			// well.
			public void internalFrameClosed(InternalFrameEvent e) {
				Container container = toolBar.getTopLevelAncestor();
				if (container instanceof Window) {
					((Window) container).dispose();
				}
			}
		});

		// Every selection change in the candidate table updates the enabled state of Import.
		candidateTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					public void valueChanged(ListSelectionEvent e) {
						updateState();
					}
				});
	}

	/**
	 * Reads DEFAULT_DAYS_IN_DOC_FILTER. Any exception, such as a missing or non-numeric value, is
	 * swallowed and defaultDays keeps its current value.
	 */
	private Object loadDefaults() throws Exception {
		try {
			defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception ex) {
		}

		return null; // nothing to result
	}

	private void applyResult(Object result) throws Exception {
	}

	/**
	 * Fills the filter panel's date columns with today as the upper bound and today minus
	 * (defaultDays − 1) as the lower bound. For example, 7 gives the last six days plus today, and
	 * 1 gives today only. Zero or negative sets no dates.
	 */
	protected void initializeFilter(DataSet parms) {
		if (defaultDays > 0) {
			Calendar now = Calendar.getInstance();

			String docDateToFILTERKEY = "DOC_DATE#TO_DATE";
			// A column is set only if the filter panel defines it; hasColumn returns null
			// otherwise.
			if (parms.hasColumn(docDateToFILTERKEY) != null)
				parms.setDate(docDateToFILTERKEY, new java.sql.Date(now
						.getTimeInMillis()));

			String docDateFromFILTERKEY = "DOC_DATE#FROM_DATE";
			if (parms.hasColumn(docDateFromFILTERKEY) != null) {
				// Runs after TO_DATE is set, because it moves the same Calendar backwards.
				now.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));

				parms.setDate(docDateFromFILTERKEY, new java.sql.Date(now
						.getTimeInMillis()));
			}
		}
	}

	private void markPending() throws Exception {
		pendingRefresh = true;
	}

	/**
	 * Import needs an open candidate list and at least one selected row. The row count label shows
	 * the candidate count, or "0" when the list is closed.
	 */
	private void updateState() {
		if (candidateDataSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);

			rowCountValue.setText(Integer
					.toString(candidateDataSet.getRowCount()));
		} else {
			importAction.setEnabled(false);

			rowCountValue.setText("0");
		}

		// Detail is enabled only when the result list is open and holds at least one row.
		boolean enabled = resultDataSet.isOpen() && resultDataSet.getRowCount() > 0;
		
		showSliAction.setEnabled(!enabled);
		showSliAction.setEnabled(enabled);
	}

	/**
	 * Creates both data sets before any widget, because the tables and the filter panel bind to
	 * them.
	 */
	private void buildUi() {
		candidateDataSet = new StorageDataSet();

		// Each column takes its properties from a model name of the form TABLE.COLUMN; the
		// candidate list draws on PSX, VENDEE and two warehouse tables.
		Column PSXnum = new Column();
		PSXnum.setModel("PSX.PSX_NUM");
		Column docDate = new Column();
		docDate.setModel("PSX.DOC_DATE");

		Column vendeeId = new Column();
		// Id columns stay in the data set but are hidden from the table.
		vendeeId.setVisible(0);
		vendeeId.setModel("PSX.VENDEE_ID");
		Column vendeeNum = new Column();
		vendeeNum.setModel("VENDEE.VENDEE_NUM");
		Column vendeeName = new Column();
		vendeeName.setModel("VENDEE.VENDEE_NAME");

		Column receivingWareh_id = new Column();
		receivingWareh_id
				.setVisible(0);
		receivingWareh_id.setModel("PSX.RCV_WAREH_ID");
		Column receivingWareh_num = new Column();
		receivingWareh_num.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column receivingWareh_name = new Column();
		receivingWareh_name.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column deliverWareh_id = new Column();
		deliverWareh_id
				.setVisible(0);
		deliverWareh_id.setModel("PSX.DELIV_WAREH_ID");
		Column deliverWareh_num = new Column();
		deliverWareh_num.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		Column deliverWareh_name = new Column();
		deliverWareh_name.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column ttlQty = new Column();
		ttlQty.setModel("PSX.TTL_QTY");
		Column ttlBox = new Column();
		ttlBox.setModel("PSX.TTL_BOX");
		Column ttlVal = new Column();
		ttlVal.setModel("PSX.TTL_VAL");
		Column ttlMkv = new Column();
		ttlMkv.setModel("PSX.TTL_MKV");

		Column remarks = new Column();
		remarks.setModel("PSX.REMARKS");

		// Candidate rows are located by PSX_NUM during import, so that column is required.
		candidateDataSet.setColumns(new Column[] { PSXnum, docDate, vendeeId,
				vendeeNum, vendeeName, receivingWareh_id, receivingWareh_num,
				receivingWareh_name, deliverWareh_id, deliverWareh_num,
				deliverWareh_name, ttlQty, ttlBox, ttlVal, ttlMkv, remarks });

		candidateDataSet.open();

		resultDataSet = new StorageDataSet();
		Column sLAnum = new Column();
		sLAnum.setModel("SLA.SLA_NUM");

		// The result list has only the SLA_NUM column, which import and detail read.
		resultDataSet.setColumns(new Column[] { sLAnum });
		resultDataSet.open();

		// beginning of construction

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"IMPORTER_OF"), DataModel.getDefault().getCaption("SLA")));

		// The close box does nothing on its own; closing goes through internalFrameClosing.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		
		toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(toolBar,
				java.awt.BorderLayout.NORTH);
		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		// Clears the text that setAction copied from the action, leaving only the icon and the
		// tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		refreshButton = new javax.swing.JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);

		toolBar.addSeparator();

		importButton = new javax.swing.JButton();
		importButton.setAction(importAction);
		importButton.setText("");
		toolBar.add(importButton);
		
		bottomPanel = new javax.swing.JPanel();
		bottomPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(bottomPanel,
				java.awt.BorderLayout.PAGE_END);
		bottomContentPanel = new javax.swing.JPanel();
		bottomPanel.add(bottomContentPanel);
		
		summaryPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout summaryPanelLayout = new java.awt.GridBagLayout();
		// The outer 5-pixel rows and columns pad the label at cell (1,1) and the count at cell
		// (2,1).
		summaryPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		summaryPanel.setLayout(summaryPanelLayout);
		bottomPanel.add(summaryPanel, java.awt.BorderLayout.EAST);

		rowCountLabel = new javax.swing.JLabel();
		rowCountLabel.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
		summaryPanel.add(rowCountLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(
						0, 0, 0, 0), 0, 0));

		rowCountValue = new javax.swing.JLabel();
		rowCountValue.setText("0");
		summaryPanel.add(rowCountValue, new java.awt.GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		
		centerPanel = new javax.swing.JPanel();
		centerPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(centerPanel,
				java.awt.BorderLayout.CENTER);
		
		filterPanel = new com.jalratro.workbench.panelbase.DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel");
		filterPanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(filterPanel, java.awt.BorderLayout.PAGE_START);
		
		candidatePanel = new javax.swing.JPanel();
		candidatePanel.setLayout(new java.awt.BorderLayout());
		candidatePanel.setBorder(new javax.swing.border.TitledBorder(null,
				java.text.MessageFormat.format(DataModel.getDefault()
						.getCaption("LIST_OF"), DataModel.getDefault()
						.getCaption("CANDIDATE")),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel
				.add(candidatePanel, java.awt.BorderLayout.CENTER);
		
		candidateScrollPane = new com.borland.dbswing.TableScrollPane();
		candidatePanel.add(candidateScrollPane);
		
		candidateTable = new com.borland.dbswing.JdbTable();
		candidateTable.setName("listTable");
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateDataSet);
		candidateScrollPane.setViewportView(candidateTable);
		// Preferred size is given in row heights: 30 wide by 18 tall.
		candidateScrollPane.setPreferredSize(new java.awt.Dimension(
				30 * candidateTable.getRowHeight(), 18 * candidateTable.getRowHeight()));

		resultPanel = new javax.swing.JPanel();
		resultPanel.setLayout(new java.awt.BorderLayout());
		resultPanel.setBorder(new javax.swing.border.TitledBorder(null,
				java.text.MessageFormat.format(DataModel.getDefault()
						.getCaption("LIST_OF"), DataModel.getDefault()
						.getCaption("RESULT")),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(resultPanel, java.awt.BorderLayout.EAST);
		
		resultScrollPane = new com.borland.dbswing.TableScrollPane();
		resultPanel.add(resultScrollPane, java.awt.BorderLayout.CENTER);
		
		resultTable = new com.borland.dbswing.JdbTable();
		resultTable.setName("resultTable");
		resultTable.setEditable(false);
		resultTable.setDataSet(resultDataSet);
		resultScrollPane.setViewportView(resultTable);
		// The result list is 6 row heights wide, narrow enough for its one SLA_NUM column.
		resultScrollPane.setPreferredSize(new java.awt.Dimension(
				6 * resultTable.getRowHeight(), 18 * resultTable.getRowHeight()));
		
		buttonPanel = new javax.swing.JPanel();
		java.awt.FlowLayout buttonPanelLayout = new java.awt.FlowLayout();
		buttonPanelLayout.setAlignment(java.awt.FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelLayout);
		resultPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

		// Unlike the toolbar buttons, this one keeps its caption text.
		showSliButton = new javax.swing.JButton();
		showSliButton.setAction(showSliAction);
		buttonPanel.add(showSliButton);
		
	}
}
